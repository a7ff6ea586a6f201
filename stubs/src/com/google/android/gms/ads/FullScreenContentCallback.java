/*
 * Stand-in for com.google.android.gms.ads.FullScreenContentCallback of the Google Mobile Ads SDK (not served
 * by the registries). As in the SDK, the callbacks do nothing unless overridden.
 */
package com.google.android.gms.ads;

/**
 * Told when full-screen content is shown, fails to show or is dismissed.
 */
public abstract class FullScreenContentCallback {

	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	public void onAdShowedFullScreenContent() {
	}
}
