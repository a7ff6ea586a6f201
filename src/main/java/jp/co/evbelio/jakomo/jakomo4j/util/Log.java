/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package jp.co.evbelio.jakomo.jakomo4j.util;

/**
 * jakomo4j のデバッグログです。
 */
public final class Log {
	private static final String TAG = "jakomo4j";

	private Log() {
	}

	/**
	 * デバッグログを出力します。
	 */
	public static void println(String message) {
		android.util.Log.d(TAG, message);
	}
}
