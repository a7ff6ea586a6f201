/*
 * Adapts BaseAteamIdProvider to this app: settings come from string resources, a login made with
 * the older SDK's OAuth is handed over as an access token, and player registration goes through
 * the game server. init replaces the single static instance each time an activity is created, and
 * getInstance returns that instance or null. After login, doRegisterPlayer takes the account info
 * and authorized URL on the calling thread, then a background thread asks DarknessApiClient which
 * player owns the ID and binds it if needed. Success saves the permission and ID in
 * PreferenceManager and reloads the WebViewFragment on the UI thread; failure clears the auth info
 * and may show a dialog.
 */
package com.pririzo.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pririzo.PreferenceManager;
import com.pririzo.fragment.WebViewFragment;
import com.pririzo.resource.PlayerRef;

import java.nio.charset.StandardCharsets;

import jp.co.evbelio.android.provider.AteamIdProvider;
import jp.co.evbelio.jakomo.OAuth;
import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.jakomo.jakomo4j.People;
import jp.co.evbelio.sdk.ateamid.AccessToken;
import jp.co.evbelio.sdk.ateamid.AccountInfo;
import jp.co.evbelio.sdk.ateamid.AteamIdConfigs;
import jp.co.evbelio.sdk.ateamid.BaseAteamIdProvider;
import jp.co.evbelio.sdk.ateamid.Preferences;
import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * A-Team ID (ブラウザでログインし、コールバック URL でトークンを受け取る方式) のプロバイダです。<br>
 * 旧 SDK (jakomo) でログイン済みの本会員のトークンは「旧トークン」として引き継ぎます。
 * プレイヤー登録では、ゲームサーバ上のプレイヤーに A-Team ID を紐付けます。
 */
public class NewAteamIdProvider extends BaseAteamIdProvider {

	/** 旧トークン (OAuth 1.0) には有効期限が無いため、期限切れにならない値を使います (秒) */
	private static final long NO_EXPIRY = Long.MAX_VALUE / 1000;

	/**
	 * Guarded by the class lock through the synchronized init and getInstance.
	 */
	private static NewAteamIdProvider sInstance;

	private NewAteamIdProvider(Activity activity) {
		// Preferences gets the application context, while mActivity keeps the activity itself for
		// UI work.
		super(activity, new Preferences(activity.getApplicationContext()));
		// Resource strings are read once here; a later change of configuration needs a new
		// instance through init.
		setConfigs(new ResourceConfigs(activity));
	}

	/**
	 * 初期化します。アクティビティが作り直されるたびに呼び、インスタンスを置き換えます。
	 */
	public static synchronized void init(Activity activity) {
		// The previous instance is dropped, so later callers work with the newest activity.
		sInstance = new NewAteamIdProvider(activity);
	}

	/**
	 * @return インスタンス (例外は投げません。init 前は null)
	 */
	public static synchronized NewAteamIdProvider getInstance() {
		if (sInstance == null) {
			LogUtil.w("NewAteamIdProvider is not initialized yet.");
		}
		return sInstance;
	}

	/**
	 * 旧 SDK でログインしている本会員のトークンを返します。
	 */
	@Override
	protected AccessToken getOldAccessToken() {
		// Null when the older SDK has no active login.
		if (!OAuth.isActive(mActivity)) {
			return null;
		}
		// The login time is divided by 1000, turning it into seconds to match the seconds unit of
		// NO_EXPIRY.
		return new AccessToken(OAuth.getAccessToken(mActivity).getToken(),
				OAuth.getOAuthedAt(mActivity) / 1000, NO_EXPIRY);
	}

	/**
	 * 旧 SDK のトークンを消します (ログアウト)。
	 */
	@Override
	protected void clearOldAccessToken() {
		// Logs out of the older SDK without a callback.
		OAuth.logout(mActivity, null);
	}

	/**
	 * ゲームサーバ上の現在のプレイヤーに A-Team ID を紐付けます (通信はバックグラウンドで行います)。
	 */
	@Override
	protected void doRegisterPlayer() {
		// Account info and the authorized URL are read on the calling thread, so the worker uses
		// these values even if the store changes later.
		final AccountInfo info = getAccountInfo();
		final String authorizedUrl = mStore.getAuthorizedUrl();
		// Runs on a named thread, so doRegisterPlayer returns at once and the network calls stay
		// off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				registerOnServer(info, authorizedUrl);
			}
		}, "AteamIdRegister").start();
	}

	private void registerOnServer(AccountInfo info, String authorizedUrl) {
		try {
			final int ateamId;
			String json;
			if (info != null) {
				// The account ID is narrowed to int because the server API takes an int.
				ateamId = (int) info.ateamId;
				// With new-style login, the JSON sent to the server is the decoded id_token from
				// the callback URL.
				json = readIdToken(authorizedUrl);
			} else {
				// 旧 SDK のログイン: 会員情報を取得し直す
				AteamIdProvider provider = AteamIdProvider.getInstance();
				// refresh and getMyData do network work on this background thread; failures
				// surface as JakomoException, which is caught below.
				provider.refresh();
				People me = provider.getMyData(true);
				if (me == null) {
					LogUtil.w("AteamId: no member to register.");
					return;
				}
				// A non-numeric "id" throws NumberFormatException, which is caught below and
				// clears the auth info.
				ateamId = Integer.parseInt(me.get("id"));
				json = me.get("originalJson");
			}
			DarknessApiClient client = new DarknessApiClient(mActivity);
			PlayerRef player = client.getPlayerInfoWithAteamId(ateamId, json);
			// Decision order: null (404) shows the not-found dialog; a player already bound to
			// this same ID succeeds without binding again; a player bound to another nonzero ID
			// shows the another-player dialog; player ID 0 is only logged; otherwise the ID is
			// bound. For example, a server answer of ateam_id 0 with player_id 5 reaches the bind
			// call.
			if (player == null) {
				fail(R.string.option_platform_ateamid_not_found_title,
						R.string.option_platform_ateamid_not_found_message,
						R.string.option_platform_ateamid_not_found_ok);
			} else if (player.ateamId == ateamId) {
				succeed(ateamId);
			} else if (player.ateamId != 0) {
				fail(R.string.option_platform_ateamid_another_player_title,
						R.string.option_platform_ateamid_another_player_message,
						R.string.option_platform_ateamid_another_player_ok);
			} else if (player.playerId == 0) {
				// In this case no dialog is shown and the auth info is kept.
				LogUtil.w("AteamId: Undefined AteamId and PlayerId are 0");
			} else if (client.bindAteamIdInfo(ateamId, json)) {
				succeed(ateamId);
			} else {
				fail(R.string.option_platform_ateamid_another_player_title,
						R.string.option_platform_ateamid_another_player_message,
						R.string.option_platform_ateamid_another_player_ok);
			}
		} catch (DarknessApiException e) {
			// Network errors clear the auth info without showing a dialog, so the user has to log
			// in again.
			LogUtil.w("AteamId: Darkness API error. Probably network error.", e);
			clearAuthInfo();
		} catch (JakomoException e) {
			LogUtil.e("AteamId: Error with ateamid refresh.", e);
			clearAuthInfo();
		} catch (NumberFormatException e) {
			LogUtil.e("AteamId: invalid member id.", e);
			clearAuthInfo();
		}
	}

	/** 紐付け完了: 許可を保存し、Web ビューのセッションを更新して読み込み直します。 */
	private void succeed(final int ateamId) {
		// The preferences are written on the background thread before the UI work is posted.
		PreferenceManager.getInstance().ateamIdPermissionActivate(mActivity, true);
		PreferenceManager.getInstance().setAteamIdNumber(mActivity, ateamId);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment can only be looked up through a FragmentActivity; for other
				// activities the session is not refreshed.
				if (!(mActivity instanceof FragmentActivity)) {
					return;
				}
				Fragment fragment = ((FragmentActivity) mActivity).getSupportFragmentManager()
						.findFragmentByTag(WebViewFragment.TAG);
				if (fragment instanceof WebViewFragment) {
					WebViewFragment webViewFragment = (WebViewFragment) fragment;
					// The session is refreshed before the reload, so the reloaded page uses the
					// session that carries the new binding.
					webViewFragment.refreshSession();
					webViewFragment.getWebView().reload();
				}
			}
		});
	}

	/** 紐付けできない: ログアウトしてダイアログを出します。 */
	private void fail(final int title, final int message, final int button) {
		// Auth info is cleared right away on the background thread; only the dialog waits for the
		// UI thread.
		clearAuthInfo();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No dialog is shown once the activity is finishing.
				if (mActivity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(mActivity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(button, null)
						.show();
			}
		});
	}

	/**
	 * コールバック URL の id_token (Base64 URL safe の JSON) を文字列で返します。
	 */
	private static String readIdToken(String authorizedUrl) {
		// The token comes after '#', so the first '#' is turned into '?' to let Uri read it as a
		// query parameter; for example "cb#id_token=abc" becomes "cb?id_token=abc".
		Uri uri = Uri.parse(authorizedUrl.replaceFirst("#", "?"));
		// The token is decoded with the URL-safe Base64 alphabet, which uses '-' and '_' instead
		// of '+' and '/'.
		byte[] json = Base64.decode(uri.getQueryParameter("id_token"), Base64.URL_SAFE);
		return new String(json, StandardCharsets.UTF_8);
	}

	/**
	 * 文字列リソースから読む A-Team ID の設定値です。
	 */
	private static class ResourceConfigs implements AteamIdConfigs {
		/**
		 * All values are read once from resources and returned unchanged by the getters below.
		 */
		private final String mRegisterCallbackUrl;
		private final String mCallbackUrlScheme;
		private final String mHomeUrl;
		private final String mCallbackBaseUrl;
		private final String mLoginUrl;
		private final String mDauUrl;

		ResourceConfigs(Context context) {
			mRegisterCallbackUrl = context.getString(R.string.ateamid_register_callback_url);
			mCallbackUrlScheme = context.getString(R.string.ateamid_callback_scheme);
			mHomeUrl = context.getString(R.string.ateamid_home_url);
			mCallbackBaseUrl = context.getString(R.string.ateamid_callback_base_url);
			mLoginUrl = context.getString(R.string.ateamid_login_url);
			String dauUrl = context.getString(R.string.ateamid_dau_url);
			// An empty resource string is reported as null instead of "".
			mDauUrl = dauUrl.length() == 0 ? null : dauUrl;
		}

		@Override
		public String registerCallbackUrl() {
			return mRegisterCallbackUrl;
		}

		@Override
		public String callbackUrlScheme() {
			return mCallbackUrlScheme;
		}

		@Override
		public String homeUrl() {
			return mHomeUrl;
		}

		@Override
		public String callbackBaseUrl() {
			return mCallbackBaseUrl;
		}

		@Override
		public String loginUrl() {
			return mLoginUrl;
		}

		@Override
		public String dauUrl() {
			return mDauUrl;
		}
	}
}
