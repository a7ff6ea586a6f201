/*
 * Stand-in for com.google.android.gms.ads.rewarded.RewardedAd of the Google Mobile Ads SDK (not served by the
 * registries). It contacts no ad server and shows nothing: load() only waits, an ad arrives only when a test
 * calls deliverPendingLoads(), and a reward is earned only when a test calls earnReward().
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A rewarded ad.
 */
public class RewardedAd {

	private static final List<RewardedAdLoadCallback> sPendingLoads = new ArrayList<>();
	private static RewardedAd sShowing;

	private final ResponseInfo mResponseInfo = new ResponseInfo(RewardedAd.class.getName());
	private FullScreenContentCallback mFullScreenContentCallback;
	private OnUserEarnedRewardListener mRewardListener;

	private RewardedAd() {
	}

	/**
	 * Asks for an ad; the callback waits until a test delivers one.
	 */
	public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
		sPendingLoads.add(callback);
	}

	public ResponseInfo getResponseInfo() {
		return mResponseInfo;
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		mFullScreenContentCallback = callback;
	}

	/**
	 * Marks this ad as the one on screen (nothing is drawn) and tells the content callback.
	 */
	public void show(Activity activity, OnUserEarnedRewardListener listener) {
		sShowing = this;
		mRewardListener = listener;
		if (mFullScreenContentCallback != null) {
			mFullScreenContentCallback.onAdShowedFullScreenContent();
		}
	}

	/**
	 * For tests (no such member in the real SDK): each waiting load receives a new ad.
	 *
	 * @return how many loads were answered
	 */
	public static int deliverPendingLoads() {
		List<RewardedAdLoadCallback> callbacks = new ArrayList<>(sPendingLoads);
		sPendingLoads.clear();
		for (RewardedAdLoadCallback callback : callbacks) {
			callback.onAdLoaded(new RewardedAd());
		}
		return callbacks.size();
	}

	/**
	 * For tests: the ad on screen, or null.
	 */
	public static RewardedAd getShowing() {
		return sShowing;
	}

	/**
	 * For tests: the user earns the reward of this ad.
	 */
	public void earnReward() {
		if (mRewardListener != null) {
			mRewardListener.onUserEarnedReward(new RewardItem() {
			});
		}
	}

	/**
	 * For tests: the user closes this ad.
	 */
	public void dismiss() {
		if (sShowing == this) {
			sShowing = null;
		}
		if (mFullScreenContentCallback != null) {
			mFullScreenContentCallback.onAdDismissedFullScreenContent();
		}
	}

	/**
	 * For tests: forgets waiting loads and the ad on screen.
	 */
	public static void reset() {
		sPendingLoads.clear();
		sShowing = null;
	}
}
