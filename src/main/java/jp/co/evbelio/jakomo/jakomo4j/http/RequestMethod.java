package jp.co.evbelio.jakomo.jakomo4j.http;

/**
 * HTTP リクエストメソッドです。
 */
public enum RequestMethod {
	GET("GET"),
	POST("POST");

	private final String mName;

	RequestMethod(String name) {
		mName = name;
	}

	/**
	 * @return OAuth 署名ベース文字列に使うメソッド名 ("GET" など)
	 */
	public String getName() {
		return mName;
	}
}
