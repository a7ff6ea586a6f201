/*
 * Talks to the game server over Apache HttpClient, and every instance shares one static cookie
 * store, so the session that authentication opens is reused by later calls and can be handed to a
 * WebView. The handshake runs in order: getInitInfo fetches the init URL from resources;
 * postRsaPublicKey sends a fresh RSA public key with the device ID and decrypts the shared key
 * that comes back; postAuth signs the device ID with HMAC-SHA256 using the shared key stored in
 * PreferenceManager. The caller must therefore save the returned "hash" with setSharedKey between
 * those two calls. Every request passes through executeBuffered, which reads the whole body before
 * returning. readJson turns a non-200 status into DarknessApiException, while post and getPingInfo
 * return null in that case.
 */
package com.pririzo.api;

import android.content.Context;
import android.util.Base64;

import com.pririzo.Config;
import com.pririzo.PreferenceManager;
import com.pririzo.resource.PlayerRef;
import com.pririzo.util.crypto.DarknessCryptoException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evbelio.util.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲームサーバ API のクライアントです。<br>
 * クッキーはすべてのインスタンスで共有するため、認証で開いたセッションが以後の通信と WebView で使われます。
 */
public class DarknessApiClient {

	/**
	 * Connect timeout of 10 s and read timeout of 30 s; going past either raises an IOException,
	 * which execute wraps in DarknessApiException.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 10000;
	private static final int SOCKET_TIMEOUT_MS = 30000;

	/**
	 * The key size and padding must match how the server encrypts the shared key; a 2048-bit key
	 * gives 256-byte ciphertexts.
	 */
	private static final String RSA_KEY_ALGORITHM = "RSA";
	private static final int RSA_KEY_SIZE = 2048;
	private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";
	private static final String HMAC_ALGORITHM = "HmacSHA256";

	private static final String INIT_PATH = "/init";
	private static final String PING_PATH = "/ping";
	private static final String ATEAMID_PLAYER_PATH = "/ateamid/player";
	private static final String ATEAMID_BIND_PATH = "/ateamid/bind";

	/**
	 * 全インスタンス共通のクッキー (セッション) です。
	 */
	private static final CookieStore sCookieStore = new BasicCookieStore();

	/**
	 * The application context is kept so that a long-lived client does not hold on to an activity.
	 */
	private final Context mContext;
	private final DefaultHttpClient mHttpClient;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public DarknessApiClient(Context context) {
		// Falls back to the given context when getApplicationContext() returns null.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mHttpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), SOCKET_TIMEOUT_MS);
		// Attaching the static store means cookies set by any earlier client, such as the session
		// from postAuth, are sent on this client's requests.
		mHttpClient.setCookieStore(sCookieStore);
	}

	/**
	 * @return ゲームサーバから受け取ったクッキー (WebView へのセッション引き継ぎ用)
	 */
	public static List<Cookie> getCookies() {
		return sCookieStore.getCookies();
	}

	/**
	 * 端末ごとのユーザハッシュを返します。
	 * @param context コンテキスト
	 * @return インストール時の UUID の SHA-256 (16 進数)
	 */
	public static String getDarknessDeviceId(Context context) {
		// Creates and saves the UUID on first call, so the device ID stays the same for the life
		// of the install.
		String uuid = PreferenceManager.getInstance().getUuid(context);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// A SHA-256 digest is 32 bytes, so the ID is always 64 lowercase hex characters, and
			// the UUID itself is never sent.
			return toHex(digest.digest(uuid.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Wrapped as an unchecked exception so that the method declares no checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 初期化情報を取得します。
	 * @return is_maintenance と initial_url (鍵交換の URL) を持つ JSON
	 */
	public JSONObject getInitInfo() throws DarknessApiException, JSONException {
		// The init URL comes from a string resource; a non-200 answer or an unreadable body
		// surfaces as DarknessApiException from readJson.
		return getJson(Config.getInitialUrl(mContext));
	}

	/**
	 * RSA 公開鍵を送り、サーバが暗号化した共有鍵を受け取って復号します。
	 * @param url 鍵交換の URL
	 * @return url (認証 URL) と hash (復号した共有鍵) を持つ JSON
	 */
	public JSONObject postRsaPublicKey(String url)
			throws DarknessApiException, DarknessCryptoException, JSONException {
		KeyPair keyPair;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA_KEY_ALGORITHM);
			// A new key pair is made on every call and the private key lives only in this local
			// variable, so the answer must be decrypted within the same call.
			generator.initialize(RSA_KEY_SIZE);
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new DarknessCryptoException("RSA key generation failed.", e);
		}

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("device_id", getDarknessDeviceId(mContext)));
		// The X.509-encoded public key is sent as Base64 with NO_WRAP, so the form field holds a
		// single line without line breaks.
		params.add(new BasicNameValuePair("public_key",
				Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP)));
		JSONObject answer = postJson(url, params);

		String sharedKey;
		try {
			Cipher cipher = Cipher.getInstance(RSA_CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			// The "hash" field holds Base64 RSA ciphertext; a missing field raises JSONException
			// before any decryption happens.
			byte[] plain = cipher.doFinal(Base64.decode(answer.getString("hash"), Base64.DEFAULT));
			// The decrypted bytes are read as UTF-8 text, and that string is the shared key
			// postAuth later uses as the HMAC key.
			sharedKey = new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new DarknessCryptoException("Shared key decryption failed.", e);
		} catch (IllegalArgumentException e) {
			// Base64 として読めない値
			throw new DarknessCryptoException("Shared key is not Base64.", e);
		}

		// A new object is built so the caller gets the plaintext key in "hash" instead of the
		// ciphertext; any other fields in the answer are dropped.
		JSONObject result = new JSONObject();
		result.put("url", answer.getString("url"));
		result.put("hash", sharedKey);
		return result;
	}

	/**
	 * 端末 ID と共有鍵による署名を送って認証します。成功するとセッションのクッキーが保存されます。
	 * @param url 認証 URL
	 * @return resources (リソース情報の URL) を持つ JSON
	 */
	public JSONObject postAuth(String url)
			throws DarknessApiException, DarknessCryptoException, JSONException {
		String deviceId = getDarknessDeviceId(mContext);
		String sharedKey = PreferenceManager.getInstance().getSharedKey(mContext);
		// Precondition: setSharedKey must have been called with the key from postRsaPublicKey.
		if (sharedKey == null) {
			throw new DarknessCryptoException("No shared key.", null);
		}

		String signature;
		try {
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			// The HMAC key is the shared key's UTF-8 bytes and the message is the hex device ID,
			// so the signature is 64 hex characters.
			mac.init(new SecretKeySpec(sharedKey.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
			signature = toHex(mac.doFinal(deviceId.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new DarknessCryptoException("Signing failed.", e);
		}

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("device_id", deviceId));
		params.add(new BasicNameValuePair("signature", signature));
		JSONObject answer = postJson(url, params);

		// player_id is optional in the answer; when it is present it is saved so that getPlayerId
		// returns it afterwards.
		if (answer.has("player_id")) {
			PreferenceManager.getInstance().setPlayerId(mContext, answer.getLong("player_id"));
		}
		return answer;
	}

	/**
	 * リソース情報 (URL 一覧と課金アイテム) を取得します。
	 * @param url リソース情報の URL
	 */
	public JSONObject getResourceInfo(String url) throws DarknessApiException, JSONException {
		return getJson(url);
	}

	/**
	 * サーバへの疎通を確認します。
	 * @return 応答の JSON、サーバが要求を受け付けない場合は null
	 */
	public JSONObject getPingInfo() throws DarknessApiException {
		// Calls execute directly instead of getJson, so a non-200 status gives null instead of an
		// exception; network failures still throw.
		HttpResponse response = execute(createGet(getApiUrl(PING_PATH)));
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			LogUtil.w("ping status = " + response.getStatusLine().getStatusCode());
			return null;
		}
		try {
			// The body was already buffered by executeBuffered, so reading it here does not touch
			// the network.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (JSONException e) {
			LogUtil.w("ping answer is not JSON.", e);
			return null;
		} catch (IOException e) {
			throw new DarknessApiException("ping failed.", e);
		}
	}

	/**
	 * フォームを POST します。
	 * @param url 送信先 (クエリ文字列を含んでもよい)
	 * @param params 送信するパラメータ (null は空)
	 * @return 応答 (本文は読込済み)、通信できなかった場合やエラー応答の場合は null
	 * @throws DarknessApiException URL が不正な場合
	 */
	public HttpResponse post(String url, List<BasicNameValuePair> params) throws DarknessApiException {
		// A null or malformed URL still throws from createPost; only network failures and non-200
		// statuses are turned into a logged null.
		HttpPost request = createPost(url, params);
		try {
			HttpResponse response = executeBuffered(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				LogUtil.w("post " + url + " status = " + status);
				return null;
			}
			return response;
		} catch (IOException e) {
			LogUtil.w("post " + url + " failed.", e);
			return null;
		}
	}

	/**
	 * AteamID に対応するサーバ上のプレイヤーを取得します。
	 * @param ateamId AteamID
	 * @param originalJson AteamID のユーザ情報 JSON
	 * @return プレイヤー、見つからない場合は null
	 */
	public PlayerRef getPlayerInfoWithAteamId(int ateamId, String originalJson) throws DarknessApiException {
		// 404 means no player is registered for this ID and gives null; any other non-200 status
		// makes readJson throw.
		HttpResponse response = execute(createPost(getApiUrl(ATEAMID_PLAYER_PATH), ateamIdParams(ateamId, originalJson)));
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_NOT_FOUND) {
			return null;
		}
		try {
			JSONObject json = readJson(response);
			// Both IDs are read as long, and a missing or non-numeric field becomes
			// DarknessApiException.
			return new PlayerRef(json.getLong("ateam_id"), json.getLong("player_id"));
		} catch (JSONException e) {
			throw new DarknessApiException("Invalid player info.", e);
		}
	}

	/**
	 * AteamID を現在のプレイヤーに紐付けます。
	 * @return true:紐付けた false:別のプレイヤーに紐付いているなどで紐付けられない
	 */
	public boolean bindAteamIdInfo(int ateamId, String originalJson) throws DarknessApiException {
		HttpResponse response = execute(createPost(getApiUrl(ATEAMID_BIND_PATH), ateamIdParams(ateamId, originalJson)));
		try {
			// A missing or non-boolean "result" field raises JSONException, which is reported as
			// DarknessApiException.
			return readJson(response).getBoolean("result");
		} catch (JSONException e) {
			throw new DarknessApiException("Invalid bind answer.", e);
		}
	}

	private ArrayList<BasicNameValuePair> ateamIdParams(int ateamId, String originalJson) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ateam_id", Integer.toString(ateamId)));
		params.add(new BasicNameValuePair("original_json", originalJson));
		return params;
	}

	/**
	 * 初期化 URL と同じサーバの API の URL を返します。
	 */
	private String getApiUrl(String path) {
		String initialUrl = Config.getInitialUrl(mContext);
		// Strips a trailing "/init" so API paths sit next to it; for example "x/init" with
		// PING_PATH becomes "x/ping". A URL without that suffix gets the path appended to the
		// whole string.
		if (initialUrl.endsWith(INIT_PATH)) {
			initialUrl = initialUrl.substring(0, initialUrl.length() - INIT_PATH.length());
		}
		return initialUrl + path;
	}

	private JSONObject getJson(String url) throws DarknessApiException, JSONException {
		return readJson(execute(createGet(url)));
	}

	private JSONObject postJson(String url, List<BasicNameValuePair> params)
			throws DarknessApiException, JSONException {
		return readJson(execute(createPost(url, params)));
	}

	private HttpGet createGet(String url) throws DarknessApiException {
		// A null URL, for example from an absent value passed through by a caller, is reported as
		// DarknessApiException instead of a NullPointerException.
		if (url == null) {
			throw new DarknessApiException("No URL.");
		}
		try {
			return new HttpGet(url);
		} catch (IllegalArgumentException e) {
			throw new DarknessApiException("Invalid URL: " + url, e);
		}
	}

	private HttpPost createPost(String url, List<BasicNameValuePair> params) throws DarknessApiException {
		if (url == null) {
			throw new DarknessApiException("No URL.");
		}
		HttpPost request;
		try {
			request = new HttpPost(url);
		} catch (IllegalArgumentException e) {
			throw new DarknessApiException("Invalid URL: " + url, e);
		}
		try {
			// Null params give an empty form body; values are form-encoded as UTF-8.
			request.setEntity(new UrlEncodedFormEntity(
					params != null ? params : new ArrayList<BasicNameValuePair>(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new DarknessApiException("Encoding failed.", e);
		}
		return request;
	}

	/**
	 * 通信します。通信できなかった場合は DarknessApiException になります。
	 */
	private HttpResponse execute(HttpUriRequest request) throws DarknessApiException {
		try {
			return executeBuffered(request);
		} catch (IOException e) {
			// The message names the method and URI so that logs show which call failed.
			throw new DarknessApiException(request.getMethod() + " " + request.getURI() + " failed.", e);
		}
	}

	/**
	 * 本文を読み込んでから応答を返します (接続はここで解放されます)。
	 */
	private HttpResponse executeBuffered(HttpUriRequest request) throws IOException {
		LogUtil.d(request.getMethod() + " " + request.getURI());
		HttpResponse response = mHttpClient.execute(request);
		// BufferedHttpEntity copies the body into memory, and consume() then closes the original
		// stream so the connection is released; the response can still be read afterwards.
		if (response.getEntity() != null) {
			BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
			EntityUtils.consume(response.getEntity());
			response.setEntity(entity);
		}
		return response;
	}

	private JSONObject readJson(HttpResponse response) throws DarknessApiException, JSONException {
		int status = response.getStatusLine().getStatusCode();
		// Any status other than 200 is an error here, even when the body holds JSON.
		if (status != HttpStatus.SC_OK) {
			throw new DarknessApiException("Server answered " + status + ".");
		}
		if (response.getEntity() == null) {
			throw new DarknessApiException("Empty answer.");
		}
		try {
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (IOException e) {
			throw new DarknessApiException("Reading the answer failed.", e);
		}
	}

	private static String toHex(byte[] bytes) {
		// Masking with 0xff keeps each byte as 0 to 255, so it prints as two digits; for example
		// byte -1 becomes 255 and then "ff" instead of "ffffffff".
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
