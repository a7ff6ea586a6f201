/*
 * Fans out activity lifecycle events, WebView creation and completed purchases to a fixed list of
 * ad network components, calling each in list order. The list is AppLovin, video reward and
 * PartyTrack, with Metaps added only for the jp package name. getInstance keeps one instance per
 * Activity reference, and a different Activity replaces it with freshly built components that need
 * onCreate again. The show methods, setVideoRewardVerifier and getOf pick components by their
 * class.
 */
package jp.co.evbelio.sdk.adware;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

public final class Adwares {

	/**
	 * インスタンスです。
	 */
	private static Adwares instance = null;

	/**
	 * 広告コンポーネントです。
	 */
	private final Activity mActivity;
	private final Adware[] mAdwares;

	private Adwares(Activity activity) {
		mActivity = activity;

		List<Adware> components = new ArrayList<Adware>();
		components.add(new ApplovinAdware());
		components.add(new VideoRewardAdware());
		components.add(new PartyTrackAdware());

	    // Metaps is added only when the running package name equals the jp_package_name string
	    // resource.
	    String packageName = activity.getPackageName();
	    // jp版のパッケージ名の場合のみMetapsを追加
	    if (packageName.equals(activity.getString(R.string.jp_package_name))) {
		    components.add(new MetapsAdware());
	    }

		// The array is fixed here, and every hook iterates it in the order the components were
		// added.
		mAdwares = components.toArray(new Adware[components.size()]);
	}

	/**
	 * 生成された際に呼び出されます。
	 */
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(" BEGIN.");

		for (Adware adware : mAdwares) {
			adware.onCreate(mActivity, savedInstanceState);
		}

		LogUtil.d(" END.");
	}

	/**
	 * 破棄された際に呼び出されます。
	 */
	public void onDestroy() {
		LogUtil.d(" BEGIN.");

		for (Adware adware : mAdwares) {
			adware.onDestroy(mActivity);
		}

		LogUtil.d(" END.");
	}

	/**
	 * 再開された際に呼び出されます。
	 */
	public void onResume() {
		LogUtil.d(" BEGIN.");

		for (Adware adware : mAdwares) {
			adware.onResume(mActivity);
		}

		LogUtil.d(" END.");
	}

	/**
	 * 一時停止された際に呼び出されます。
	 */
	public void onPause() {
		LogUtil.d(" BEGIN.");

		for (Adware adware : mAdwares) {
			adware.onPause(mActivity);
		}

		LogUtil.d(" END.");
	}

	/**
	 * WebViewの生成時に呼び出されます。
	 */
	public void onWebViewCreate() {
		LogUtil.d(" BEGIN.");

		for (Adware adware : mAdwares) {
			adware.onWebViewCreate(mActivity);
		}

		LogUtil.d(" END.");
	}

	/**
	 * 課金終了時に呼び出されます。
	 *
	 * @param orderId   注文ID
	 * @param price     価格
	 * @param currency  通貨単位
	 */
	public void onPurchaseCompleted(String orderId, float price,
									String currency) {
		LogUtil.d(" BEGIN.");

		for (Adware adware : mAdwares) {
			adware.onPurchaseCompleted(mActivity, orderId, price, currency);
		}

		LogUtil.d(" END.");
	}

	/**
	 * Only the key "applovin" has any effect; any other value, including null, does nothing.
	 */
	public void showRewardVideo(String type) {
		if("applovin".equals(type)){
			for (Adware adware : mAdwares) {
				if(adware instanceof ApplovinAdware) {
					((ApplovinAdware)adware).playRewarded();
				}
			}
		}
	}

	/**
	 * Only the key "videoReward" has any effect, and it reaches the VideoRewardAdware component.
	 */
	public void showVideo(String type) {
		if("videoReward".equals(type)){
			for (Adware adware : mAdwares) {
				if(adware instanceof VideoRewardAdware) {
					((VideoRewardAdware)adware).playRewarded();
				}
			}
		}
	}

	public void setVideoRewardVerifier(String key){
		for (Adware adware : mAdwares) {
			if(adware instanceof VideoRewardAdware) {
				((VideoRewardAdware)adware).setVideoRewardVerifier(key);
			}
		}
	}


	/**
	 * Returns the first component matching "applovin" or "videoReward". Any other key, including
	 * null, returns null.
	 */
	public Adware getOf(String network) {
		for (Adware adware : mAdwares) {
			if ("applovin".equals(network) && adware instanceof ApplovinAdware) {
				return adware;
			}
			if ("videoReward".equals(network) && adware instanceof VideoRewardAdware) {
				return adware;
			}
		}
		return null;
	}

	/**
	 * このクラスのインスタンスを取得します。
	 *
	 * @return このクラスのインスタンス
	 */
	public static Adwares getInstance(Activity activity) {
		// The Activity is compared by reference, so a recreated Activity always gets a new
		// instance with new components.
		if (instance == null || instance.mActivity != activity) {
			instance = new Adwares(activity);
		}

		return instance;
	}
}
