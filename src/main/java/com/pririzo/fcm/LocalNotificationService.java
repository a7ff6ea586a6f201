/*
 * Reschedules local notification alarms each time the service is started. It first cancels every
 * alarm recorded as registered and drops those records. It then sets an alarm for each stored item
 * whose time has not passed and records those items. Each alarm is a broadcast to
 * LocalNotificationReceiver whose intent type is the item's serializer key, so the same item
 * always maps to the same PendingIntent. The clear step must run first: if scheduling came first,
 * the fresh alarms would be found in the registered list and cancelled along with the old ones.
 */
package com.pririzo.fcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public final class LocalNotificationService extends IntentService {

	public static final String ACTION_NOTIFY = "com.pririzo.action.NOTIFY";
	public static final String EXTRA_NOTIFY_ID = "id";
	public static final String EXTRA_NOTIFY_MESSAGE = "message";
	public static final String EXTRA_NOTIFY_WHEN = "when";

	public LocalNotificationService() {
		super("DarknessNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		clearNotifications();
		scheduleNotifications();
	}

	/**
	 * すでに登録されている予約を消す.
	 */
	private void clearNotifications() {
		Context context = getApplicationContext();
		AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);

		ArrayList<LocalNotificationItem> targets = RegisteredLocalNotifications.load(context);
		for (int i = 0; i < targets.size(); i++) {
			// Passing null extras still yields a matching PendingIntent, because action, category
			// and type are equal and extras are not compared. That match is what lets cancel find
			// the alarm that was set with extras.
			PendingIntent intent = createNotificationPendingIntent(targets.get(i), null);
			if (intent != null) {
				am.cancel(intent);
			}
		}

		// 保存済みのIDも削除する
		RegisteredLocalNotifications.removeAll(context, targets);
	}

	/**
	 * リストの予定の登録に従って予約を入れる.
	 */
	private void scheduleNotifications() {
		Context context = getApplicationContext();
		ArrayList<LocalNotificationItem> items = LocalNotifications.load(context);
		// With no stored items, nothing is scheduled and nothing new is recorded.
		if (items.size() == 0) {
			return;
		}

		// 現在の時間以降のものに絞り込み
		ArrayList<LocalNotificationItem> targets = new ArrayList<>();
		long now_time = System.currentTimeMillis();

		for (LocalNotificationItem item : items) {
			// An item due at exactly the current millisecond still counts. Earlier items are
			// neither scheduled nor recorded, so they will not be cancelled later either.
			if (item.when >= now_time) {
				// 登録
				scheduleNotification(item, item.when);
				targets.add(item);
			}
		}

		// 登録したもののIDを保存しておく
		RegisteredLocalNotifications.addAll(context, targets);
	}

	/**
	 * 通知の予約.
	 */
	private void scheduleNotification(LocalNotificationItem item, long time) {
		Context context = getApplicationContext();

		// 準備
		Bundle extras = new Bundle();
		// The receiver gets the category id, the text and the time through these extras.
		extras.putInt(EXTRA_NOTIFY_ID, item.categoryId);
		extras.putString(EXTRA_NOTIFY_MESSAGE, item.message);
		extras.putLong(EXTRA_NOTIFY_WHEN, time);
		PendingIntent intent = createNotificationPendingIntent(item, extras);

		// 予約
		AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds, the same clock used for the filtering above,
		// and wakes the device when the alarm fires. The system may deliver an alarm set this way
		// somewhat late.
		am.set(AlarmManager.RTC_WAKEUP, time, intent);
	}

	/**
	 * 通知のイベントを送信するPendingIntentを作成.
	 * ※イベントを登録時にExtrasを指定しなければ、破棄のときに必要なIDのみが設定される.
	 */
	private PendingIntent createNotificationPendingIntent(
		LocalNotificationItem item, Bundle extras) {

		Context context = getApplicationContext();

		// PendingIntentの作成
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.setAction(ACTION_NOTIFY);
		// 通知が同じなら同じIntent（同じPendingIntent）になるように
		intent.addCategory(context.getPackageName());
		// Items are told apart by the type, since the request code below is always 0. Two items
		// with the same key share one PendingIntent, so the later alarm replaces the earlier one.
		intent.setType(LocalNotificationsSerializer.generateKey(item));
		if (extras != null) {
			intent.putExtras(extras);
		}

		// FLAG_UPDATE_CURRENT swaps in the new extras when a matching PendingIntent already
		// exists.
		return PendingIntent.getBroadcast(context, 0, intent,
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT );
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; work arrives only through onHandleIntent.
		return null;
	}
}
