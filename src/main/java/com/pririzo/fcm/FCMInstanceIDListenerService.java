/*
 * Handles Firebase token refreshes by passing each new token to the base class and then logging it
 * under the web view fragment's log tag.
 */
package com.pririzo.fcm;

import android.util.Log;

import com.pririzo.fragment.WebViewFragment;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FCMInstanceIDListenerService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		Log.d(WebViewFragment.TAG, "Refreshed token: " + token);
	}
}
