/*
 * Stand-in for net.metaps.sdk.Factory of the Metaps SDK (not served by the registries).
 * It contacts no server; it only records what the app asked for.
 */
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * SDK entry point: initialisation and the install report.
 */
public final class Factory {

	private static String sAppId;
	private static boolean sInstallReported;

	private Factory() {
	}

	/**
	 * Records the app id. The receiver (an SDK listener type in the real SDK) is not used.
	 */
	public static void initialize(Activity activity, Object receiver, String appId, int debugMode) {
		sAppId = appId;
	}

	/**
	 * Records that the install report was asked for; nothing is sent.
	 */
	public static void runInstallReport() {
		Log.d("Factory", "stand-in install report for app id " + sAppId);
		sInstallReported = true;
	}

	/**
	 * For tests (no such member in the real SDK): the app id given to initialize, or null.
	 */
	public static String getAppId() {
		return sAppId;
	}

	/**
	 * For tests: whether runInstallReport was called.
	 */
	public static boolean isInstallReported() {
		return sInstallReported;
	}

	/**
	 * For tests: forgets everything recorded.
	 */
	public static void reset() {
		sAppId = null;
		sInstallReported = false;
	}
}
