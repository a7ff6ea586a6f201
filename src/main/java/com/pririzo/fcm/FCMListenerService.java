/*
 * Turns each incoming Firebase data message into a status-bar notification that opens the main
 * activity when tapped. It extends the token-logging service, so one service class handles both
 * token refreshes and messages. The text comes from the data payload's message key. On Android O
 * and later, the notification channel is created again for every message before posting.
 */
package com.pririzo.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pririzo.activity.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import jp.pririzo.R;

public class FCMListenerService extends FCMInstanceIDListenerService {

	/**
	 * メッセージ受信.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);

		// A payload without a message key yields null here, which is replaced by empty text below.
		String messageBody = message.getData().get("message");

		// オレオでは通知チャンネルが必要
		String channelId = this.getString(R.string.default_notification_channel_id);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = this.getString(R.string.default_notification_channel_name);
			NotificationManager manager = getSystemService(NotificationManager.class);
			// Creating a channel whose id already exists does not add a second channel, so
			// repeating this for every message is harmless.
			manager.createNotificationChannel(
				new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
		}

		// 通知バーに通知
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle("Dark Summoner");
		if (messageBody == null) {
			messageBody = "";
		}
		builder.setContentText(messageBody);
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setAutoCancel(true);
		// Android S and later require an explicit mutability flag. FLAG_UPDATE_CURRENT reuses the
		// one pending intent for request code 0 instead of creating another.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		// Because the id is constant, a new message replaces the notification already shown
		// instead of adding another one.
		final int notificationId = 0x15A;
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		notificationManager.notify(notificationId, builder.build());
	}
}
