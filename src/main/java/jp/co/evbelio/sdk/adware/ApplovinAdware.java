/*
 * Drives an AppLovin incentivized interstitial. onCreate initializes the SDK, creates the ad,
 * starts a preload and sets the user identifier to the stored UUID. playRewarded shows the ad when
 * it is ready and otherwise starts a preload, and a new preload also begins once a shown ad is
 * hidden. The reward callbacks and the other lifecycle hooks do nothing, and playRewarded and
 * isAdReadyToDisplay rely on onCreate having created the ad first.
 */
package jp.co.evbelio.sdk.adware;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinSdk;
import com.pririzo.PreferenceManager;

import java.util.Map;

import jp.co.evbelio.util.LogUtil;

/**
 * AppLovinの広告コンポーネントです。
 */
public final class ApplovinAdware implements Adware, AppLovinAdRewardListener {

	private Activity mainActivity;
	private AppLovinIncentivizedInterstitial myIncent;

	public ApplovinAdware() {

	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mainActivity = activity;
		// Any exception during setup is only logged, leaving myIncent unset if the failure came
		// before or at its creation.
		try {
			AppLovinSdk.initializeSdk(mainActivity);
			myIncent = AppLovinIncentivizedInterstitial.create(mainActivity);
			//先読み
			myIncent.preload(null);
			// Tags requests with the UUID that VideoRewardAdware also sends as app_user_id.
			String userId = PreferenceManager.getInstance().getUuid(mainActivity);
			myIncent.setUserIdentifier(userId);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onWebViewCreate(Activity activity) {

	}

	@Override
	public void onPurchaseCompleted(Activity activity, String orderId, float price, String currency) {

	}

	public void playRewarded() {
		if (myIncent.isAdReadyToDisplay()) {
			// This object receives the reward verification callbacks, and the display listener
			// only reacts when the ad is hidden.
			myIncent.show(mainActivity, this, null, new AppLovinAdDisplayListener() {
				@Override
				public void adDisplayed(AppLovinAd appLovinAd) {

				}

				@Override
				public void adHidden(AppLovinAd appLovinAd) {
					// Starts loading the next ad as soon as the current one closes, so a later
					// playRewarded can usually show immediately.
					myIncent.preload(null);
				}
			});
		} else {
			// When no ad is ready, nothing is shown and the call only starts a load for a later
			// attempt.
			myIncent.preload(null);
		}
	}

	public boolean isAdReadyToDisplay() {
		return myIncent.isAdReadyToDisplay();
	}

	@Override
	public void userRewardVerified(AppLovinAd appLovinAd, Map map) {

	}

	@Override
	public void userOverQuota(AppLovinAd appLovinAd, Map map) {

	}

	@Override
	public void userRewardRejected(AppLovinAd appLovinAd, Map map) {

	}

	@Override
	public void validationRequestFailed(AppLovinAd appLovinAd, int i) {

	}

	@Override
	public void userDeclinedToViewAd(AppLovinAd appLovinAd) {

	}
}
