/*
 * Wraps android.util.Log so that each call site gets its tag and message prefix without passing
 * them. Each public method first finds the first stack frame outside LogUtil, then uses that
 * frame's simple class name as the tag and puts its method name before the message. No setup is
 * needed before use.
 */
package jp.co.evbelio.util;

import android.util.Log;

/**
 * ログ出力ユーティリティです。<br>
 * タグには呼び出し元のクラス名、メッセージの先頭には呼び出し元のメソッド名を使います。
 */
public final class LogUtil {

	private LogUtil() {
	}

	/**
	 * 呼び出し元のメソッド名だけを出力します。
	 */
	public static void d() {
		StackTraceElement caller = caller();
		Log.d(tag(caller), caller.getMethodName());
	}

	public static void d(String message) {
		StackTraceElement caller = caller();
		Log.d(tag(caller), caller.getMethodName() + ": " + message);
	}

	public static void w(String message) {
		StackTraceElement caller = caller();
		Log.w(tag(caller), caller.getMethodName() + ": " + message);
	}

	public static void w(String message, Exception e) {
		StackTraceElement caller = caller();
		Log.w(tag(caller), caller.getMethodName() + ": " + message, e);
	}

	public static void e(String message) {
		StackTraceElement caller = caller();
		Log.e(tag(caller), caller.getMethodName() + ": " + message);
	}

	public static void e(Throwable e) {
		StackTraceElement caller = caller();
		Log.e(tag(caller), caller.getMethodName() + ": " + e, e);
	}

	public static void e(String message, Exception e) {
		StackTraceElement caller = caller();
		Log.e(tag(caller), caller.getMethodName() + ": " + message, e);
	}

	/**
	 * LogUtil の外で最初に見つかるスタックフレームです。
	 */
	private static StackTraceElement caller() {
		// The stack starts inside caller() and the public method that called it, both LogUtil
		// frames, so skipping frames by class name lands on the calling code.
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			if (!element.getClassName().equals(LogUtil.class.getName())) {
				return element;
			}
		}
		// Reached only if every frame belongs to LogUtil; the tag is then "LogUtil" and the prefix
		// "unknown".
		return new StackTraceElement("LogUtil", "unknown", null, 0);
	}

	private static String tag(StackTraceElement caller) {
		String className = caller.getClassName();
		// For example, com.pririzo.activity.MainActivity gives "MainActivity"; a name without a
		// dot stays whole, because lastIndexOf returns -1.
		return className.substring(className.lastIndexOf('.') + 1);
	}
}
