package jp.co.evbelio.jakomo.jakomo4j.http;

/**
 * HTTP レスポンス (ステータスコードと本文) です。
 */
public class HttpResponse {
	private final int mResponseCode;
	private final String mBody;

	HttpResponse(int responseCode, String body) {
		mResponseCode = responseCode;
		mBody = body;
	}

	/**
	 * @return HTTP ステータスコード
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * @return レスポンス本文
	 */
	public String asString() {
		return mBody;
	}
}
