/*
 * Builds a plain Notification titled with the app name and showing the given message. Tapping it
 * reopens MainActivity, clearing activities above it and reusing an existing top instance. It uses
 * the deprecated Notification constructor and sets the title and text through the extras bundle.
 */
package com.pririzo.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pririzo.activity.MainActivity;

import jp.pririzo.R;

@SuppressWarnings("deprecation")
final class NotificationFactory {

	/**
	 * 現在時間を指定したNotificationを作成.
	 */
	static Notification create(Context context, String message) {
		return create(context, message, System.currentTimeMillis());
	}

	/**
	 * timeで指定した時間にステータスバーに表示されるNotificationを作成.
	 */
	static Notification create(Context context, String message, long time) {
		// A time of zero or less falls back to now, so passing 0 shows the current time. The
		// message is also used as ticker text.
		Notification notification = new Notification(
			R.drawable.ic_launcher, message, (time <= 0 ? System.currentTimeMillis() : time));

		String contentTitle = context.getString(R.string.app_name);
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
		// content intent.
		PendingIntent contentIntent = PendingIntent.getActivity(
			context,
			0,
			intent,
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT
		);

		notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, message);
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}
}
