/*
 * Stand-in for com.google.android.gms.ads.OnUserEarnedRewardListener of the Google Mobile Ads SDK (not served
 * by the registries).
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Told when the user earns the reward of a rewarded ad.
 */
public interface OnUserEarnedRewardListener {

	void onUserEarnedReward(RewardItem rewardItem);
}
