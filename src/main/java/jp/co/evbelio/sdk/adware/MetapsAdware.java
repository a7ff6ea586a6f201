/*
 * Initializes the Metaps SDK with the app ID resource and sends its install report when the
 * component is created, and every other hook does nothing. Adwares adds this component only for
 * the jp package.
 */
package jp.co.evbelio.sdk.adware;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import jp.co.evbelio.util.ApplicationUtil;
import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

import net.metaps.sdk.Factory;

/**
 * Metapsの広告コンポーネントです。
 */
public class MetapsAdware implements Adware {

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		// FROYO is API level 8, so on devices at that level or below nothing is initialized.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			// Android2.2以下は何もせず終了
			return;
		}

		LogUtil.d(" BEGIN.");

		try {
			boolean isDebugMode = ApplicationUtil.isDebuggable(activity);
			// The last argument is 1 for a debuggable build and 0 otherwise. Failures here or in
			// the install report are only logged.
			Factory.initialize(activity, null, activity.getString(R.string.metaps_appid), isDebugMode ? 1 : 0);

			Factory.runInstallReport();
		} catch (Exception e) {
			LogUtil.e(e);
		}

		LogUtil.d(" END.");
	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onWebViewCreate(Activity activity) {

	}

	@Override
	public void onPurchaseCompleted(Activity activity, String orderId, float price,
	                                String currency) {
	}
}
