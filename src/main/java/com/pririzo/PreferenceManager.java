/*
 * Keeps the user's settings and identifiers in one private SharedPreferences file, reached through
 * a single instance that is created on first use. Each getter reads the file again and each setter
 * writes with commit(), so values survive restarts. Only the device UUID is also cached in memory,
 * after the first restoreUuid or getUuid call. Defaults differ by setting: the audio and movie
 * switches default to true; notification, hardware acceleration and permission default to false;
 * numeric IDs default to 0; the shared key defaults to null.
 */
package com.pririzo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * ユーザ設定を保存するクラスです。<br>
 * 値は SharedPreferences に保存します。
 */
public class PreferenceManager {

	/**
	 * Every key below lives in this one file, so renaming it would make every stored value read as
	 * unset.
	 */
	private static final String PREFERENCES_NAME = "pririzo_preferences";

	private static final String KEY_UUID = "uuid";
	private static final String KEY_NOTIFICATION_ENABLED = "notification_enabled";
	private static final String KEY_HARDWARE_ACCELERATED = "hardware_accelerated";
	private static final String KEY_BGM_ENABLED = "bgm_enabled";
	private static final String KEY_SE_ENABLED = "se_enabled";
	private static final String KEY_SUMMON_MOVIE_ENABLED = "summon_movie_enabled";
	private static final String KEY_SACRIFICE_MOVIE_ENABLED = "sacrifice_movie_enabled";
	private static final String KEY_PLAYER_ID = "player_id";
	private static final String KEY_SHARED_KEY = "shared_key";
	private static final String KEY_ATEAMID_NUMBER = "ateamid_number";
	private static final String KEY_ATEAMID_PERMISSION = "ateamid_permission";

	/**
	 * Created lazily by getInstance and never replaced, so all callers share the cached UUID.
	 */
	private static PreferenceManager instance;

	/**
	 * Cached copy of the stored UUID; null until restoreUuid has run in this process.
	 */
	private String mUuid;

	private PreferenceManager() {
	}

	/**
	 * @return インスタンス
	 */
	public static synchronized PreferenceManager getInstance() {
		// getInstance is synchronized, so two threads calling it for the first time still get the
		// same instance.
		if (instance == null) {
			instance = new PreferenceManager();
		}
		return instance;
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 端末の UUID を読み込みます。無い場合は作成して保存します。
	 */
	public void restoreUuid(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// A null result means no UUID has ever been saved, for example on first launch or after
		// the app's data was cleared.
		String uuid = preferences.getString(KEY_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit() writes synchronously, so the new UUID is on disk before it is cached and
			// later launches reuse it.
			preferences.edit().putString(KEY_UUID, uuid).commit();
		}
		mUuid = uuid;
	}

	public String getUuid(Context context) {
		// Loads or creates the UUID on first use, so callers need not call restoreUuid first.
		if (mUuid == null) {
			restoreUuid(context);
		}
		return mUuid;
	}

	public boolean hasAteamIdPermissionActivated(Context context) {
		return getPreferences(context).getBoolean(KEY_ATEAMID_PERMISSION, false);
	}

	public void ateamIdPermissionActivate(Context context, boolean activated) {
		getPreferences(context).edit().putBoolean(KEY_ATEAMID_PERMISSION, activated).commit();
	}

	public void setNotificationEnabled(Context context, boolean enabled) {
		getPreferences(context).edit().putBoolean(KEY_NOTIFICATION_ENABLED, enabled).commit();
	}

	public boolean isNotificationEnabled(Context context) {
		return getPreferences(context).getBoolean(KEY_NOTIFICATION_ENABLED, false);
	}

	/**
	 * @return 通知の受信可否をまだ選んでいない場合 true
	 */
	public boolean needNotificationSetting(Context context) {
		// Checks whether the key exists instead of reading it, because getBoolean would return
		// false both for "never chosen" and for "turned off".
		return !getPreferences(context).contains(KEY_NOTIFICATION_ENABLED);
	}

	public boolean isHardwareAccelerated(Context context) {
		return getPreferences(context).getBoolean(KEY_HARDWARE_ACCELERATED, false);
	}

	public void setHardwareAccelerated(Context context, boolean accelerated) {
		getPreferences(context).edit().putBoolean(KEY_HARDWARE_ACCELERATED, accelerated).commit();
	}

	/**
	 * @return 保存されたプレイヤーID (未保存の場合は 0)
	 */
	public long getPlayerId(Context context) {
		// 0 means no player ID has been saved yet; postAuth in DarknessApiClient stores one when
		// the server sends player_id.
		return getPreferences(context).getLong(KEY_PLAYER_ID, 0);
	}

	public void setPlayerId(Context context, long playerId) {
		getPreferences(context).edit().putLong(KEY_PLAYER_ID, playerId).commit();
	}

	public void setSharedKey(String key, Context context) {
		getPreferences(context).edit().putString(KEY_SHARED_KEY, key).commit();
	}

	public String getSharedKey(Context context) {
		// Null until a shared key has been saved; DarknessApiClient.postAuth throws if it finds
		// null here.
		return getPreferences(context).getString(KEY_SHARED_KEY, null);
	}

	public boolean isBgmEnabled(Context context) {
		// The sound and movie switches all default to true, so they stay on until they are saved
		// as false.
		return getPreferences(context).getBoolean(KEY_BGM_ENABLED, true);
	}

	public boolean isSeEnabled(Context context) {
		return getPreferences(context).getBoolean(KEY_SE_ENABLED, true);
	}

	public boolean isSummonMovieEnabled(Context context) {
		return getPreferences(context).getBoolean(KEY_SUMMON_MOVIE_ENABLED, true);
	}

	public boolean isSacrificeMovieEnabled(Context context) {
		return getPreferences(context).getBoolean(KEY_SACRIFICE_MOVIE_ENABLED, true);
	}

	/**
	 * @return 保存された AteamID (不明の場合は 0)
	 */
	public int getAteamIdNumber(Context context) {
		return getPreferences(context).getInt(KEY_ATEAMID_NUMBER, 0);
	}

	public void setAteamIdNumber(Context context, int ateamId) {
		getPreferences(context).edit().putInt(KEY_ATEAMID_NUMBER, ateamId).commit();
	}
}
