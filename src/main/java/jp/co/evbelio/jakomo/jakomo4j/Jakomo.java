package jp.co.evbelio.jakomo.jakomo4j;

import java.net.HttpURLConnection;

import jp.co.evbelio.jakomo.jakomo4j.http.AccessToken;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpClient;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpParameter;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpResponse;
import jp.co.evbelio.jakomo.jakomo4j.http.OAuthAuthorization;
import jp.co.evbelio.jakomo.jakomo4j.http.RequestMethod;

/**
 * ログイン中の AteamID 会員の API クライアントです。<br>
 * API 呼び出しは {@link OAuthAuthorization} で署名します。
 */
public class Jakomo {
	private static final String PATH_ME = "/people/@me";

	private final String mSiteUrl;
	private final OAuthAuthorization mOAuthAuthorization;
	private String mMemberId;

	/**
	 * コンストラクタ
	 *
	 * @param siteUrl AteamID サイトのベース URL (会員ページの親)
	 * @param consumerKey コンシューマーキー
	 * @param consumerSecret コンシューマーシークレット
	 * @param accessToken 会員のアクセストークン
	 */
	public Jakomo(String siteUrl, String consumerKey, String consumerSecret, AccessToken accessToken) {
		mSiteUrl = siteUrl;
		mOAuthAuthorization = new OAuthAuthorization(consumerKey, consumerSecret, accessToken);
	}

	public OAuthAuthorization getOAuthAuthorization() {
		return mOAuthAuthorization;
	}

	/**
	 * 署名付きの OAuth パラメータをクエリ文字列にします。
	 *
	 * @param params 署名に含める追加パラメータ (null 可)
	 * @return "name=value&..." の文字列
	 */
	public String createOAuthParameterString(RequestMethod method, String url, HttpParameter[] params) {
		return HttpClient.encodeParameters(mOAuthAuthorization.getOauthParameters(method, url, params));
	}

	/**
	 * ログイン中の会員のプロフィールを取得します。
	 */
	public People getMe() throws JakomoException {
		return getMe(false);
	}

	/**
	 * ログイン中の会員のプロフィールを取得します。
	 *
	 * @param isExtra true の場合は追加項目も取得
	 */
	public People getMe(boolean isExtra) throws JakomoException {
		HttpParameter[] params = isExtra
				? new HttpParameter[] { new HttpParameter("extra", "true") }
				: new HttpParameter[0];
		String url = Configuration.getInstance().getApiUrl() + PATH_ME;
		HttpResponse response = HttpClient.request(RequestMethod.GET, url, params, mOAuthAuthorization);
		if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new JakomoException("people/@me answered " + response.getResponseCode());
		}
		People me = People.fromJson(response.asString());
		mMemberId = me.get("id");
		return me;
	}

	/**
	 * @return 会員 ID (未取得の場合はプロフィールを取得)
	 */
	public String getMemberId() throws JakomoException {
		if (mMemberId == null) {
			getMe();
		}
		return mMemberId;
	}

	/**
	 * @return 会員情報ページの URL
	 */
	public String getProfileUrl() {
		return mSiteUrl + "/profile";
	}

	/**
	 * @return 退会ページの URL
	 */
	public String getQuitUrl() {
		return mSiteUrl + "/quit";
	}

	/**
	 * @return AteamID のホームページの URL
	 */
	public String getHomeUrl() {
		return mSiteUrl + "/home";
	}

	/**
	 * @param billingType 課金の種類
	 * @return 課金ページの URL
	 */
	public String getBillingUrl(int billingType) {
		return mSiteUrl + "/billing?type=" + billingType;
	}
}
