/*
 * Immutable value for one local notification: category ID, message text and time in epoch
 * milliseconds; LocalNotificationsSerializer stores and restores it.
 */
package com.pririzo.fcm;

/**
 * ローカル通知1件分の値です。
 */
public final class LocalNotificationItem {

	/** 通知ID（カテゴリID）. */
	public final int categoryId;
	/** 通知の本文. */
	public final String message;
	/** 通知する時刻（エポックミリ秒）. */
	public final long when;

	public LocalNotificationItem(int categoryId, String message, long when) {
		this.categoryId = categoryId;
		this.message = message;
		this.when = when;
	}
}
