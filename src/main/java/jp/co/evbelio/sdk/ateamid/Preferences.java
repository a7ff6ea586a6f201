/*
 * Keeps two A-Team ID values in the private "ateamid" SharedPreferences file: the callback URL
 * saved after a login, and the time the daily access was last sent. Each setter uses commit(), so
 * the value is on disk before the call returns, and a read straight after sees it.
 */
package jp.co.evbelio.sdk.ateamid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A-Team ID の保存領域 (SharedPreferences) です。
 */
public class Preferences {
    private static final String PREFERENCES_NAME = "ateamid";
    private static final String KEY_AUTHORIZED_URL = "authorized_url";
    private static final String KEY_LAST_ACCESSED = "last_accessed";

    private final SharedPreferences mPreferences;

    public Preferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** @return アクセストークンを含むコールバック URL、無い場合は null */
    public String getAuthorizedUrl() {
        return mPreferences.getString(KEY_AUTHORIZED_URL, null);
    }

    public void clearAuthorizedUrl() {
        mPreferences.edit().remove(KEY_AUTHORIZED_URL).commit();
    }

    /**
     * commit() also returns whether the write succeeded; that flag is dropped here.
     */
    public void saveAuthorizedUrl(String url) {
        mPreferences.edit().putString(KEY_AUTHORIZED_URL, url).commit();
    }

    /** @return 最後に日次アクセスを送った時刻 (エポックミリ秒)、未送信は 0 */
    public long getLastAccessed() {
        // The default of 0 also covers a file that was never written.
        return mPreferences.getLong(KEY_LAST_ACCESSED, 0L);
    }

    public void setLastAccessed(long time) {
        mPreferences.edit().putLong(KEY_LAST_ACCESSED, time).commit();
    }
}
