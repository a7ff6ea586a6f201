/*
 * Stores each LocalNotificationItem as a JSON string under a key built from its contents, so
 * identical items collapse into one entry and an item can be removed by computing its key again.
 * deserialize treats every entry in the file as an item, skips entries that are not JSON objects,
 * and returns the items ordered by time.
 */
package com.pririzo.fcm;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.util.LogUtil;

/**
 * ローカル通知をSharedPreferencesに1件1キーで保存・復元します.
 */
final class LocalNotificationsSerializer {

	static final String KEY_CATEGORY_ID = "categoryId";
	static final String KEY_MESSAGE = "message";
	static final String KEY_WHEN = "when";

	private LocalNotificationsSerializer() {}

	/**
	 * 保存されている全件を時刻順で読み出します.
	 */
	static ArrayList<LocalNotificationItem> deserialize(SharedPreferences pref) {
		ArrayList<LocalNotificationItem> items = new ArrayList<>();
		// Every entry in the file is read as an item; String.valueOf turns non-string values into
		// text, and entries that do not parse are logged and skipped.
		for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
			try {
				items.add(fromJson(new JSONObject(String.valueOf(entry.getValue()))));
			} catch (JSONException e) {
				LogUtil.w("broken entry: " + entry.getKey(), e);
			}
		}
		Collections.sort(items, new Comparator<LocalNotificationItem>() {
			@Override
			public int compare(LocalNotificationItem a, LocalNotificationItem b) {
				// Long.compare keeps the sign correct even for times far apart, where subtracting
				// could overflow an int.
				return Long.compare(a.when, b.when);
			}
		});
		return items;
	}

	/**
	 * 各項目をそのキーで書き込みます.
	 */
	static void serialize(SharedPreferences pref, List<LocalNotificationItem> items) {
		SharedPreferences.Editor editor = pref.edit();
		for (LocalNotificationItem item : items) {
			editor.putString(generateKey(item), toJson(item).toString());
		}
		// One commit writes all items together.
		editor.commit();
	}

	/**
	 * 各項目をそのキーで削除します.
	 */
	static void removeAll(SharedPreferences pref, List<LocalNotificationItem> items) {
		SharedPreferences.Editor editor = pref.edit();
		for (LocalNotificationItem item : items) {
			// The key is computed again from the item's fields, so only an item with exactly the
			// same ID, time and message removes the stored entry.
			editor.remove(generateKey(item));
		}
		editor.commit();
	}

	/**
	 * 項目ごとに一意なキーを作ります（カテゴリID、時刻、本文のUTF-8の16進表記から）.
	 * IntentのtypeにもなるのでMIMEタイプの形にします.
	 */
	static String generateKey(LocalNotificationItem item) {
		StringBuilder key = new StringBuilder("notification/");
		key.append(item.categoryId).append('-').append(item.when).append('-');
		// The message is hex-encoded so the key holds only characters allowed in a MIME type; for
		// example, ID 3, time 1000 and message "Hi" give "notification/3-1000-4869".
		for (byte b : item.message.getBytes(StandardCharsets.UTF_8)) {
			key.append(String.format("%02x", b & 0xff));
		}
		return key.toString();
	}

	/**
	 * JSONオブジェクト（categoryId, message, when）から項目を作ります.
	 */
	static LocalNotificationItem fromJson(JSONObject json) throws JSONException {
		// A missing or wrongly typed field throws JSONException; in save this aborts the whole
		// list, while in deserialize only that entry is skipped.
		return new LocalNotificationItem(
			json.getInt(KEY_CATEGORY_ID), json.getString(KEY_MESSAGE), json.getLong(KEY_WHEN));
	}

	private static JSONObject toJson(LocalNotificationItem item) {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_CATEGORY_ID, item.categoryId);
			json.put(KEY_MESSAGE, item.message);
			json.put(KEY_WHEN, item.when);
		} catch (JSONException e) {
			// put with a non-null String key and these value types does not throw.
			LogUtil.e(e);
		}
		return json;
	}
}
