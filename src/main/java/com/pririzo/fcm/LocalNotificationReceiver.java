/*
 * Handles the broadcast for one local notification. It ignores any action other than
 * ACTION_NOTIFY, reads the ID, message and time from the extras, builds the notification with
 * NotificationFactory and posts it under that ID. On Android 8.0 and later it first creates the
 * default channel with low importance and rebuilds the notification with that channel's ID.
 */
package com.pririzo.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * LocalNotificationServiceが予約したアラームを受けて、ステータスバーに通知を出します.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!LocalNotificationService.ACTION_NOTIFY.equals(intent.getAction())) {
			return;
		}
		// A missing ID extra defaults to 0, so such notifications share ID 0 and replace one
		// another.
		int id = intent.getIntExtra(LocalNotificationService.EXTRA_NOTIFY_ID, 0);
		String message = intent.getStringExtra(LocalNotificationService.EXTRA_NOTIFY_MESSAGE);
		long when = intent.getLongExtra(LocalNotificationService.EXTRA_NOTIFY_WHEN, 0);
		LogUtil.d("id : " + id + ", when : " + when);

		Notification notification = NotificationFactory.create(context, message, when);
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// オレオ以降は通知チャンネルが必要（FCMListenerServiceと同じチャンネル）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = context.getString(R.string.default_notification_channel_id);
			// This runs on every broadcast; creating a channel whose ID already exists keeps the
			// existing channel.
			manager.createNotificationChannel(new NotificationChannel(channelId,
				context.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
			// recoverBuilder rebuilds a builder from the finished notification, so the channel can
			// be set without changing NotificationFactory.
			notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build();
		}
		// Posting with an ID that is already shown replaces that notification.
		manager.notify(id, notification);
	}
}
