package jp.co.evbelio.jakomo.jakomo4j;

import android.content.Context;

import jp.pririzo.R;

/**
 * AteamID API の接続設定です。<br>
 * URL はアプリの文字列リソースから読み込みます ({@link #init(Context)})。
 */
public class Configuration {
	private static Configuration sInstance;

	private String mApiUrl;
	private String mRewardApiUrl;
	private String mCallbackUrl;
	private String mBillingCompleteUrl;
	private String mSiteKey;

	private Configuration() {
	}

	/**
	 * @return singleton のインスタンス
	 */
	public static synchronized Configuration getInstance() {
		if (sInstance == null) {
			sInstance = new Configuration();
		}
		return sInstance;
	}

	/**
	 * 文字列リソースから URL などを読み込みます。
	 */
	public static void init(Context context) {
		Configuration config = getInstance();
		config.mApiUrl = context.getString(R.string.ateamid_api_url);
		config.mRewardApiUrl = context.getString(R.string.ateamid_reward_api_url);
		config.mCallbackUrl = context.getString(R.string.ateamid_oauth_callback_url);
		config.mBillingCompleteUrl = context.getString(R.string.ateamid_billing_complete_url);
		config.mSiteKey = context.getString(R.string.ateamid_sitekey);
	}

	/**
	 * @return API のベース URL (例: people/@me の親)
	 * @throws JakomoException 未設定の場合
	 */
	public String getApiUrl() throws JakomoException {
		return require(mApiUrl);
	}

	/**
	 * @return 成果報酬 API のベース URL
	 * @throws JakomoException 未設定の場合
	 */
	public String getRewardApiUrl() throws JakomoException {
		return require(mRewardApiUrl);
	}

	/**
	 * @return 成果報酬 API のダイジェストに使うサイトキー
	 * @throws JakomoException 未設定の場合
	 */
	public String getSiteKey() throws JakomoException {
		return require(mSiteKey);
	}

	/**
	 * @return ログイン完了時にトークンを受け取るコールバック URL (未設定は null)
	 */
	public String getCallbackUrl() {
		return mCallbackUrl;
	}

	/**
	 * @return 課金完了を知らせるコールバック URL (未設定は null)
	 */
	public String getBillingCompleteUrl() {
		return mBillingCompleteUrl;
	}

	/**
	 * @return 固定の oauth_nonce (設定しないため null: 毎回生成)
	 */
	public String getNonce() {
		return null;
	}

	/**
	 * @return 固定の oauth_timestamp (設定しないため null: 現在時刻)
	 */
	public Long getTimestamp() {
		return null;
	}

	private static String require(String value) throws JakomoException {
		if (value == null || value.length() == 0) {
			throw new JakomoException("AteamID configuration is not initialized.");
		}
		return value;
	}
}
