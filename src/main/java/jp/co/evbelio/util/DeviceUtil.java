/*
 * Reads the device IMEI through TelephonyManager, giving null instead of throwing when it can't.
 */
package jp.co.evbelio.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 端末情報のユーティリティです。
 */
public final class DeviceUtil {

	private DeviceUtil() {
	}

	/**
	 * @return 端末の IMEI (電話機能が無い、または権限が無い場合は null)
	 */
	@SuppressWarnings("deprecation")
	public static String getImei(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			return null;
		}
		// getDeviceId throws SecurityException without the phone-state permission; the error is
		// logged and null returned.
		try {
			return manager.getDeviceId();
		} catch (SecurityException e) {
			LogUtil.e(e);
			return null;
		}
	}
}
