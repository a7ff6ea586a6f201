/*
 * Stand-in for com.applovin.sdk.AppLovinAdRewardListener of the AppLovin SDK before 11.0
 * (not served by the registries; 11.0 dropped userDeclinedToViewAd, which the app overrides).
 */
package com.applovin.sdk;

import java.util.Map;

/**
 * Told the outcome of a rewarded ad's reward validation.
 */
public interface AppLovinAdRewardListener {

	void userRewardVerified(AppLovinAd ad, Map<String, String> response);

	void userOverQuota(AppLovinAd ad, Map<String, String> response);

	void userRewardRejected(AppLovinAd ad, Map<String, String> response);

	void validationRequestFailed(AppLovinAd ad, int errorCode);

	void userDeclinedToViewAd(AppLovinAd ad);
}
