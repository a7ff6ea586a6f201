/*
 * Keeps, in a private SharedPreferences file of its own, the items whose alarms have been set, so
 * a later run can cancel exactly those. The storage format is left to
 * LocalNotificationsSerializer; this class only chooses the preferences file.
 */
package com.pririzo.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

final class RegisteredLocalNotifications {

	private static final String PREF_NAME = "LocalNotificationsRegistered";

	private RegisteredLocalNotifications() {}

	public static ArrayList<LocalNotificationItem> load(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return LocalNotificationsSerializer.deserialize(pref);
	}

	public static void addAll(Context context, ArrayList<LocalNotificationItem> targets) {
		// A null or empty list returns before the preferences are opened, so nothing is written.
		if (targets == null || targets.size() == 0) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		LocalNotificationsSerializer.serialize(pref, targets);
	}

	public static void removeAll(Context context, ArrayList<LocalNotificationItem> targets) {
		// Same early return as addAll, so an empty list leaves the stored entries untouched.
		if (targets == null || targets.size() == 0) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		LocalNotificationsSerializer.removeAll(pref, targets);
	}
}
