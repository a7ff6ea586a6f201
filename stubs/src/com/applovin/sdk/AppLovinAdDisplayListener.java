/*
 * Stand-in for com.applovin.sdk.AppLovinAdDisplayListener of the AppLovin SDK (not served by the registries).
 */
package com.applovin.sdk;

/**
 * Told when an ad is displayed and hidden.
 */
public interface AppLovinAdDisplayListener {

	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}
