/*
 * Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK (play-services-ads is not
 * served by the registries). It carries nothing.
 */
package com.google.android.gms.ads;

/**
 * An ad request.
 */
public class AdRequest {

	private AdRequest() {
	}

	/**
	 * Builds an AdRequest.
	 */
	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
