/*
 * Exposes methods that page script in the WebView can call under the name in NAME; WebViewFragment
 * registers one instance per created view, passing its activity. JavaScript-interface methods run
 * on a WebView background thread, so most calls post a Runnable to the activity's main thread with
 * runOnUiThread and hand the argument to a singleton controller there. The movie check and the
 * promotion-mode checks run on the calling thread before posting, so nothing is queued when a
 * check fails. setLocalNotifications and loginAteamId call straight through on the bridge thread.
 * The bridge keeps no state of its own apart from the activity.
 */
package com.pririzo.fragment;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;

import com.pririzo.Config;
import com.pririzo.api.NewAteamIdProvider;
import com.pririzo.controller.BgmController;
import com.pririzo.controller.MovieController;
import com.pririzo.controller.ScrollingController;
import com.pririzo.controller.SoundEffectController;
import com.pririzo.fcm.LocalNotifications;

import jp.co.evbelio.android.provider.AteamIdProvider;
import jp.co.evbelio.sdk.adware.Adwares;
import jp.co.evbelio.sdk.social.FacebookController;
import jp.co.evbelio.sdk.social.SocialPlatformException;
import jp.co.evbelio.util.LogUtil;

/**
 * ページ (JavaScript) から呼び出されるブリッジです。<br>
 * 各メソッドは既存の処理に渡すだけです。ブリッジのスレッドで呼ばれるため、画面やメディアの処理はメインスレッドで行います。
 */
public class JavascriptBridge {

	/** ページから参照するオブジェクト名 */
	public static final String NAME = "nativeApp";

	/**
	 * The activity is used for main-thread posting, resource lookup and the fragment manager, and
	 * is the context for the ad and login calls.
	 */
	private final FragmentActivity mActivity;

	/**
	 * Package-private, so only code in this package creates a bridge.
	 */
	JavascriptBridge(FragmentActivity activity) {
		mActivity = activity;
	}

	/**
	 * BGM を再生します。
	 * @param name raw リソース名 (例: bgm_game)
	 */
	@JavascriptInterface
	public void playBgm(final String name) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// getIdentifier turns the raw resource name into an id. A name with no matching
				// resource yields 0, and that value goes to play unchanged.
				BgmController.getInstance().play(mActivity.getResources().getIdentifier(name, "raw", mActivity.getPackageName()));
			}
		});
	}

	/** BGM を停止します。 */
	@JavascriptInterface
	public void stopBgm() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BgmController.getInstance().stop();
			}
		});
	}

	/** 効果音を準備します。 */
	@JavascriptInterface
	public void prepareSoundEffect(final String url) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SoundEffectController.getInstance().prepare(url);
			}
		});
	}

	/** 効果音を再生します。 */
	@JavascriptInterface
	public void playSoundEffect(final String url) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SoundEffectController.getInstance().play(url);
			}
		});
	}

	/**
	 * ムービーが有効な場合に再生します。
	 * @param type ムービーの種類 (summon / fusion)
	 * @param url ムービーの URL
	 */
	@JavascriptInterface
	public void playMovie(final String type, final String url) {
		// The enabled check runs on the bridge thread, so a disabled movie type posts nothing to
		// the main thread.
		if (MovieController.getInstance().isMovieEnabled(type)) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The URL string is parsed only here, on the main thread, when the Runnable
					// runs.
					MovieController.getInstance().play(Uri.parse(url));
				}
			});
		}
	}

	/** 縦スクロールの有効/無効を設定します。 */
	@JavascriptInterface
	public void setVerticalScrollEnabled(final boolean enabled) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ScrollingController.getInstance().setVerticalScrollEnabled(enabled);
			}
		});
	}

	/** 横スクロールの有効/無効を設定します。 */
	@JavascriptInterface
	public void setHorizontalScrollEnabled(final boolean enabled) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ScrollingController.getInstance().setHorizontalScrollEnabled(enabled);
			}
		});
	}

	/** リワード動画を表示します (type: applovin)。 */
	@JavascriptInterface
	public void showRewardVideo(final String type) {
		// Reward videos, videos and the verifier key are forwarded only in promotion mode.
		// Otherwise the call returns with nothing posted and no signal to the page.
		if (Config.isPromotionMode()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Adwares.getInstance(mActivity).showRewardVideo(type);
				}
			});
		}
	}

	/** 動画を表示します (type: videoReward)。 */
	@JavascriptInterface
	public void showVideo(final String type) {
		if (Config.isPromotionMode()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Adwares.getInstance(mActivity).showVideo(type);
				}
			});
		}
	}

	/** 動画リワードの検証キーを設定します。 */
	@JavascriptInterface
	public void setVideoRewardVerifier(final String key) {
		if (Config.isPromotionMode()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Adwares.getInstance(mActivity).setVideoRewardVerifier(key);
				}
			});
		}
	}

	/** ショップ (課金画面) を開きます。 */
	@JavascriptInterface
	public void openShop() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// openPurchase replaces the main screen with a new shop fragment and adds the
				// change to the back stack. The sub-menu shop button reaches the same screen this
				// way.
				SubMenuButtonFragment.openPurchase(mActivity.getSupportFragmentManager());
			}
		});
	}

	/**
	 * ローカル通知を設定します。
	 * @param json [{"categoryId": int, "message": String, "when": long}, ...]
	 */
	@JavascriptInterface
	public void setLocalNotifications(final String json) {
		// The JSON goes to LocalNotifications.save directly on the bridge thread, without a
		// main-thread hop.
		LocalNotifications.save(mActivity, json);
	}

	/** Facebook にログインします。 */
	@JavascriptInterface
	public void loginFacebook() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// SocialPlatformException is caught and logged inside the Runnable, so the page
				// gets no error back for a failed login. postFacebook handles a failed post the
				// same way.
				try {
					FacebookController.getInstance().login(mActivity);
				} catch (SocialPlatformException e) {
					LogUtil.e(e);
				}
			}
		});
	}

	/** Facebook に投稿します。 */
	@JavascriptInterface
	public void postFacebook(final String message) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					FacebookController.getInstance().post(message);
				} catch (SocialPlatformException e) {
					LogUtil.e(e);
				}
			}
		});
	}

	/** A-Team ID の会員ログインを行います (通信を伴うためブリッジのスレッドで実行)。 */
	@JavascriptInterface
	public void loginAteamId() {
		// The page's call returns only when memberLogin returns, and no result is passed back to
		// the page.
		AteamIdProvider.getInstance().memberLogin();
	}

	/** A-Team ID にプレイヤーを登録します (ログイン画面を開くことがあるためメインスレッドで実行)。 */
	@JavascriptInterface
	public void registerAteamId() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NewAteamIdProvider.getInstance().registerPlayer();
			}
		});
	}
}
