/*
 * Stand-in for android.support.v4.content.LocalBroadcastManager of the support-v4 library (not served by the
 * registries), which the Facebook SDK 3.23.1 calls. It hands every call on to
 * androidx.localbroadcastmanager.content.LocalBroadcastManager.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Broadcasts inside the process, through androidx's LocalBroadcastManager.
 */
public final class LocalBroadcastManager {

	private final androidx.localbroadcastmanager.content.LocalBroadcastManager mManager;

	private LocalBroadcastManager(androidx.localbroadcastmanager.content.LocalBroadcastManager manager) {
		mManager = manager;
	}

	public static LocalBroadcastManager getInstance(Context context) {
		return new LocalBroadcastManager(
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context));
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		mManager.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		mManager.unregisterReceiver(receiver);
	}

	public boolean sendBroadcast(Intent intent) {
		return mManager.sendBroadcast(intent);
	}
}
