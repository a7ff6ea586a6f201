/*
 * Replaces the stored list of local notifications with one given as a JSON array and starts
 * LocalNotificationService to schedule alarms for it, and loads the stored list back sorted by
 * time. Items are kept in their own preferences file, one key per item, through
 * LocalNotificationsSerializer.
 */
package com.pririzo.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import jp.co.evbelio.util.LogUtil;

/**
 * 予約したいローカル通知の一覧です.
 * ページから渡された一覧を保存し、LocalNotificationServiceにアラームを掛け直させます.
 */
public final class LocalNotifications {

	private static final String PREF_NAME = "LocalNotifications";

	private LocalNotifications() {}

	/**
	 * 保存されている一覧を返します（空のときは空のリスト）.
	 */
	public static ArrayList<LocalNotificationItem> load(Context context) {
		return LocalNotificationsSerializer.deserialize(getPreferences(context));
	}

	/**
	 * 一覧を置き換えて保存し、LocalNotificationServiceを起動します.
	 *
	 * @param json {"categoryId": int, "message": String, "when": エポックミリ秒} のJSON配列
	 */
	public static void save(Context context, String json) {
		// The whole array is parsed before anything is written, so a single bad element aborts the
		// save and leaves the old list and alarms as they were.
		ArrayList<LocalNotificationItem> items = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				items.add(LocalNotificationsSerializer.fromJson(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			LogUtil.e("invalid local notifications: " + json, e);
			return;
		}

		SharedPreferences pref = getPreferences(context);
		// Clearing first drops items that are missing from the new list; for example, stored {A,
		// B} and new [B, C] leave {B, C}.
		pref.edit().clear().commit();
		LocalNotificationsSerializer.serialize(pref, items);

		// The service is started only after both commits, so it reads the new list.
		context.startService(new Intent(context, LocalNotificationService.class));
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
