/*
 * Implements the Adware hooks without calling any ad network. onCreate only logs begin and end
 * markers, and the other hooks are empty.
 */
package jp.co.evbelio.sdk.adware;

import android.app.Activity;
import android.os.Bundle;

import jp.co.evbelio.util.LogUtil;

/**
 * PartyTrackの広告コンポーネントです。
 */
public class PartyTrackAdware implements Adware {

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		LogUtil.d(" BEGIN.");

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
