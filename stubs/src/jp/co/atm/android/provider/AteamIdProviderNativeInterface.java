/*
 * Stand-in for the A-Team ID native library (JNI) that keeps the OAuth consumer key and secret
 * hidden inside the app. The library is not available here, so this stand-in holds no key:
 * it returns empty strings for both environments. No key is made up and nothing is decoded.
 */
package jp.co.atm.android.provider;

/**
 * OAuth のコンシューマーキー/シークレット (スタンドイン: 空文字を返します)。
 */
public final class AteamIdProviderNativeInterface {

	private AteamIdProviderNativeInterface() {
	}

	/**
	 * @param isStaging true: Staging, false: Production
	 * @return コンシューマーキー (スタンドインでは空文字)
	 */
	public static String getConsumerKey(boolean isStaging) {
		return "";
	}

	/**
	 * @param isStaging true: Staging, false: Production
	 * @return コンシューマーシークレット (スタンドインでは空文字)
	 */
	public static String getConsumerSecret(boolean isStaging) {
		return "";
	}
}
