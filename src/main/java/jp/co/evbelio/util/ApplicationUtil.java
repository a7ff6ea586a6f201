/*
 * Static helpers that read the app's debuggable flag and its manifest version name through a
 * Context; the private constructor keeps the class from being instantiated.
 */
package jp.co.evbelio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * アプリケーション情報のユーティリティです。
 */
public final class ApplicationUtil {

	private ApplicationUtil() {
	}

	/**
	 * @return デバッグ可能なビルドの場合 true
	 */
	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * @return マニフェストの versionName (取得できない場合は空文字)
	 */
	public static String getAppVersionName(Context context) {
		try {
			String versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			// A null versionName and a missing package both give "", so callers never receive
			// null.
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(e);
			return "";
		}
	}
}
