/*
 * Stand-in for com.applovin.sdk.AppLovinSdk of the AppLovin SDK (not served by the registries).
 * It contacts no server; it only records that the app initialised it.
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * SDK entry point: initialisation only.
 */
public final class AppLovinSdk {

	private static boolean sInitialized;

	private AppLovinSdk() {
	}

	/**
	 * Records the initialisation.
	 */
	public static void initializeSdk(Context context) {
		Log.d("AppLovinSdk", "stand-in initialised for " + context.getPackageName());
		sInitialized = true;
	}

	/**
	 * For tests (no such member in the real SDK): whether initializeSdk was called.
	 */
	public static boolean isInitialized() {
		return sInitialized;
	}

	/**
	 * For tests (no such member in the real SDK): forgets the initialisation.
	 */
	public static void reset() {
		sInitialized = false;
	}
}
