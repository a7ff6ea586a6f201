/*
 * Stand-in for com.google.android.ads.mediationtestsuite.MediationTestSuite of Google's mediation test suite
 * (not served by the registries). It opens nothing; it logs and counts the launches.
 */
package com.google.android.ads.mediationtestsuite;

import android.content.Context;
import android.util.Log;

/**
 * The mediation test suite's entry point.
 */
public final class MediationTestSuite {

	private static int sLaunchCount;

	private MediationTestSuite() {
	}

	/**
	 * Logs and counts the launch.
	 */
	public static void launch(Context context) {
		sLaunchCount++;
		Log.d("MediationTestSuite", "stand-in launch from " + context.getPackageName());
	}

	/**
	 * For tests (no such member in the real library): how many times launch was called.
	 */
	public static int getLaunchCount() {
		return sLaunchCount;
	}
}
