/*
 * Calls two reward endpoints with unsigned form POSTs through HttpClient.post, under the base URL
 * from Configuration. Both attach a digest built from the member id, the media id and the
 * configured site key. Configuration must be initialised first, or the calls fail with
 * JakomoException.
 */
package jp.co.evbelio.jakomo.reward;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpClient;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpParameter;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpResponse;
import jp.pririzo.R;

/**
 * AteamID の成果報酬 API のクライアントです。<br>
 * 各リクエストには "ateamId;mediaId;siteKey" の MD5 ダイジェストを付けます。
 */
public final class AteamRewardClient {
	private static final String PATH_ACTION_COMPLETE = "/action/complete";
	private static final String PATH_REWARD = "/reward";

	private AteamRewardClient() {
	}

	/**
	 * 成果 (アクション完了) を通知します。
	 *
	 * @return 応答 (200 で成功)
	 */
	public static HttpResponse actionComplete(Activity activity, String ateamId, int dropItemTypeId, int playerId)
			throws JakomoException {
		// Here the media id comes from an app integer resource, while getReward takes it from its
		// caller.
		int mediaId = activity.getResources().getInteger(R.integer.ateamid_mediaid);
		HttpParameter[] params = new HttpParameter[] {
				new HttpParameter("ateam_id", ateamId),
				new HttpParameter("media_id", mediaId),
				new HttpParameter("drop_item_type_id", dropItemTypeId),
				new HttpParameter("player_id", playerId),
				new HttpParameter("digest", digest(ateamId, mediaId)),
		};
		return HttpClient.post(Configuration.getInstance().getRewardApiUrl() + PATH_ACTION_COMPLETE, params);
	}

	/**
	 * 報酬を受け取り、結果を listener に渡します。
	 */
	public static void getReward(AteamRewardInterface listener, String ateamId, int mediaId) throws JakomoException {
		HttpParameter[] params = new HttpParameter[] {
				new HttpParameter("ateam_id", ateamId),
				new HttpParameter("media_id", mediaId),
				new HttpParameter("digest", digest(ateamId, mediaId)),
		};
		HttpResponse response = HttpClient.post(Configuration.getInstance().getRewardApiUrl() + PATH_REWARD, params);
		if (listener != null) {
			// Status and body are passed on whatever the status; with a null listener the response
			// is dropped.
			listener.onStatusUpdate(response.getResponseCode(), response.asString());
		}
	}

	private static String digest(String ateamId, int mediaId) throws JakomoException {
		// E.g. id "abc", media 5 and site key K hash the text "abc;5;K".
		String source = ateamId + ";" + mediaId + ";" + Configuration.getInstance().getSiteKey();
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff maps each byte to 0 through 255, so byte -1 prints ff and byte
				// 10 prints 0a; the result is 32 lowercase hex characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new JakomoException("MD5 is not available.", e);
		}
	}
}
