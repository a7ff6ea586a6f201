/*
 * Keeps the signed-in member's token pair in a private preferences file and starts the login flow
 * when none is stored. doOAuth either builds an API client from the saved tokens or opens the
 * login page in OAuthActivity. On a successful callback that activity calls saveAccessToken, and
 * the caller learns the outcome through onActivityResult with REQUEST_CODE. isActive, hasOAuthed
 * and getOAuthedAt all read the same file, which logout clears.
 */
package jp.co.evbelio.jakomo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.Jakomo;
import jp.co.evbelio.jakomo.jakomo4j.http.AccessToken;
import jp.co.evbelio.jakomo.jakomo4j.http.OAuthAuthorization;

/**
 * AteamID の OAuth ログインです。<br>
 * ログイン中の会員のトークンの組を SharedPreferences に保存し、
 * ログイン画面などは SDK の簡易ブラウザ ({@link OAuthActivity}) で開きます。
 */
public final class OAuth {
	/** 簡易ブラウザの requestCode */
	public static final int REQUEST_CODE = 0;
	/** 簡易ブラウザの結果: キャンセル (戻るキーなど) */
	public static final int RESULT_CANCELED = 0;
	/** 簡易ブラウザの結果: ログイン完了 */
	public static final int RESULT_LOGIN = 1;
	/** 簡易ブラウザの結果: 課金完了 */
	public static final int RESULT_BILLING_COMPLETED = 3;

	/**
	 * These keys all live in one preferences file; logout clears the whole file, so every key here
	 * is removed together.
	 */
	private static final String PREFERENCES_NAME = "jakomo_oauth";
	private static final String KEY_TOKEN = "oauth_token";
	private static final String KEY_TOKEN_SECRET = "oauth_token_secret";
	private static final String KEY_ACTIVE = "active";
	private static final String KEY_OAUTHED_AT = "oauthed_at";

	private static final String PATH_LOGIN = "/oauth/login";

	private OAuth() {
	}

	/**
	 * 保存済みのトークンがあれば API クライアントを返し、無ければログイン画面を開きます。
	 *
	 * @param loginUrl AteamID サイトのベース URL
	 * @param isRequire ログイン必須 (ログイン画面でスキップできない)
	 * @param trialEnabled 仮会員 (ゲスト) での利用を許す
	 * @param isSilent true の場合、ログイン必須でなければログイン画面を開かない (保存済みトークンの復元のみ)
	 * @return API クライアント、トークンが無い場合は null
	 */
	public static Jakomo doOAuth(Activity activity, String loginUrl, String consumerKey, String consumerSecret,
			boolean isRequire, boolean trialEnabled, boolean isSilent) {
		// A stored token short-circuits the flow; no page is opened and no request is sent here.
		AccessToken token = getAccessToken(activity);
		if (token != null) {
			return new Jakomo(loginUrl, consumerKey, consumerSecret, token);
		}
		// The page opens unless the call is silent and login is optional; e.g. isSilent true with
		// isRequire false returns null without any UI.
		if (!isSilent || isRequire) {
			// Builds e.g.
			// <loginUrl>/oauth/login?oauth_consumer_key=K&oauth_callback=C&require=1&trial=0 with
			// the key and callback URL-encoded; the callback is the same one OAuthActivity watches
			// for.
			StringBuilder url = new StringBuilder(loginUrl).append(PATH_LOGIN)
					.append("?oauth_consumer_key=").append(OAuthAuthorization.tryUrlEncode(consumerKey))
					.append("&oauth_callback=")
					.append(OAuthAuthorization.tryUrlEncode(Configuration.getInstance().getCallbackUrl()))
					.append("&require=").append(isRequire ? 1 : 0)
					.append("&trial=").append(trialEnabled ? 1 : 0);
			openBrowser(activity, url.toString(), null);
		}
		// Also null when the page was opened, since the result arrives later through
		// onActivityResult.
		return null;
	}

	/**
	 * ログアウトします (保存したトークンを消します)。
	 *
	 * @return 消せた場合 true
	 */
	public static boolean logout(Activity activity, Jakomo jakomo) {
		if (jakomo != null) {
			// Clears the token on the passed client as well as in storage.
			jakomo.getOAuthAuthorization().setAccessToken(null);
		}
		// commit writes synchronously and reports whether the clear reached storage.
		return getPreferences(activity).edit().clear().commit();
	}

	/**
	 * SDK の簡易ブラウザで URL を開きます。結果は onActivityResult (requestCode 0) に返ります。
	 *
	 * @param jakomo null でなければ、会員の OAuth 署名を付けてページを開きます
	 */
	public static void openBrowser(Activity activity, String url, Jakomo jakomo) {
		Intent intent = new Intent(activity, OAuthActivity.class);
		intent.putExtra(OAuthActivity.EXTRA_URL, url);
		if (jakomo != null) {
			intent.putExtra(OAuthActivity.EXTRA_AUTHORIZATION, jakomo.getOAuthAuthorization());
		}
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * @return 本会員 (仮会員ではない) としてログインしている場合 true
	 */
	public static boolean isActive(Context context) {
		// A stored token is required as well, so a leftover active flag alone never counts.
		return hasOAuthed(context) && getPreferences(context).getBoolean(KEY_ACTIVE, false);
	}

	/**
	 * @return OAuth のトークンを保存している場合 true
	 */
	public static boolean hasOAuthed(Context context) {
		return getAccessToken(context) != null;
	}

	/**
	 * @return 保存しているトークンの組、無い場合は null
	 */
	public static AccessToken getAccessToken(Context context) {
		SharedPreferences preferences = getPreferences(context);
		String token = preferences.getString(KEY_TOKEN, null);
		String tokenSecret = preferences.getString(KEY_TOKEN_SECRET, null);
		// Empty strings are treated like missing ones, so a half-saved pair yields null.
		if (token == null || token.length() == 0 || tokenSecret == null || tokenSecret.length() == 0) {
			return null;
		}
		return new AccessToken(token, tokenSecret);
	}

	/**
	 * @return トークンを保存した時刻 (エポックミリ秒)、無い場合は 0
	 */
	public static long getOAuthedAt(Context context) {
		return getPreferences(context).getLong(KEY_OAUTHED_AT, 0L);
	}

	/**
	 * ログイン完了時のトークンの組を保存します。
	 */
	static void saveAccessToken(Context context, String token, String tokenSecret, boolean active) {
		// commit is synchronous, so the tokens are stored before OAuthActivity finishes and the
		// caller reads them in onActivityResult.
		getPreferences(context).edit()
				.putString(KEY_TOKEN, token)
				.putString(KEY_TOKEN_SECRET, tokenSecret)
				.putBoolean(KEY_ACTIVE, active)
				.putLong(KEY_OAUTHED_AT, System.currentTimeMillis())
				.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
