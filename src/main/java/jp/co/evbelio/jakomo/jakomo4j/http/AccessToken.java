package jp.co.evbelio.jakomo.jakomo4j.http;

import java.io.Serializable;

/**
 * OAuth のアクセストークン (トークンとシークレットの組) です。
 */
public class AccessToken implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mToken;
	private final String mTokenSecret;

	/**
	 * コンストラクタ
	 *
	 * @param token oauth_token
	 * @param tokenSecret oauth_token_secret
	 */
	public AccessToken(String token, String tokenSecret) {
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}
}
