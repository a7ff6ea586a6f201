/*
 * Stand-in for com.applovin.adview.AppLovinIncentivizedInterstitial of the AppLovin SDK (not served by the
 * registries). It loads nothing and shows nothing: an ad becomes ready only when a test calls makeAdReady(),
 * and no reward is ever verified.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

/**
 * A rewarded (incentivized) interstitial.
 */
public class AppLovinIncentivizedInterstitial {

	private static AppLovinIncentivizedInterstitial sLastCreated;

	private String mUserIdentifier;
	private int mPreloadCount;
	private int mShowCount;
	private AppLovinAd mReadyAd;
	private AppLovinAd mShownAd;
	private AppLovinAdDisplayListener mDisplayListener;

	private AppLovinIncentivizedInterstitial() {
	}

	/**
	 * Makes a new interstitial.
	 */
	public static AppLovinIncentivizedInterstitial create(Context context) {
		sLastCreated = new AppLovinIncentivizedInterstitial();
		return sLastCreated;
	}

	/**
	 * Asks for an ad. The stand-in only counts the request.
	 */
	public void preload(AppLovinAdLoadListener listener) {
		mPreloadCount++;
	}

	public void setUserIdentifier(String userIdentifier) {
		mUserIdentifier = userIdentifier;
	}

	public boolean isAdReadyToDisplay() {
		return mReadyAd != null;
	}

	/**
	 * Shows the ready ad, if there is one: it becomes the shown ad and the display listener hears adDisplayed.
	 */
	public void show(Context context, AppLovinAdRewardListener rewardListener,
			AppLovinAdVideoPlaybackListener videoPlaybackListener, AppLovinAdDisplayListener displayListener) {
		if (mReadyAd == null) {
			return;
		}
		mShownAd = mReadyAd;
		mReadyAd = null;
		mShowCount++;
		mDisplayListener = displayListener;
		if (displayListener != null) {
			displayListener.adDisplayed(mShownAd);
		}
	}

	/**
	 * For tests (no such member in the real SDK): the last interstitial made by create().
	 */
	public static AppLovinIncentivizedInterstitial getLastCreated() {
		return sLastCreated;
	}

	/**
	 * For tests: an ad arrives and is ready to display.
	 */
	public void makeAdReady() {
		mReadyAd = new AppLovinAd() {
		};
	}

	/**
	 * For tests: the user closes the shown ad; the display listener hears adHidden.
	 */
	public void hide() {
		AppLovinAd ad = mShownAd;
		mShownAd = null;
		if (ad != null && mDisplayListener != null) {
			mDisplayListener.adHidden(ad);
		}
	}

	/**
	 * For tests: the user id set by the app.
	 */
	public String getUserIdentifier() {
		return mUserIdentifier;
	}

	/**
	 * For tests: how many times preload() was called.
	 */
	public int getPreloadCount() {
		return mPreloadCount;
	}

	/**
	 * For tests: how many times an ad was shown.
	 */
	public int getShowCount() {
		return mShowCount;
	}
}
