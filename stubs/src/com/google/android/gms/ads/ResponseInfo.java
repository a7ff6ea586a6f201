/*
 * Stand-in for com.google.android.gms.ads.ResponseInfo of the Google Mobile Ads SDK (not served by the
 * registries).
 */
package com.google.android.gms.ads;

/**
 * Information on the response that served an ad.
 */
public class ResponseInfo {

	private final String mMediationAdapterClassName;

	public ResponseInfo(String mediationAdapterClassName) {
		mMediationAdapterClassName = mediationAdapterClassName;
	}

	/**
	 * The class name of the adapter that served the ad.
	 */
	public String getMediationAdapterClassName() {
		return mMediationAdapterClassName;
	}
}
