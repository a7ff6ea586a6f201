/*
 * Pairs an account's numeric ID with its access token and builds the pair from a login callback
 * URL. parse reads access_token and id_token from the URL's query, Base64-decodes the id_token as
 * URL-safe text, and reads the sub, iat and exp fields of the resulting JSON as ID, creation and
 * expiry times. A missing parameter or bad input yields null rather than an exception, and
 * failures are logged only when the app is debuggable.
 */
package jp.co.evbelio.sdk.ateamid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountInfo {
    /** A-Team ID. */
    public final long ateamId;

    /** Access token. */
    public final AccessToken accessToken;

    /** Log tag. */
    private static final String TAG = "AteamId";

    public AccountInfo(long ateamId, AccessToken accessToken) {
        this.ateamId = ateamId;
        this.accessToken = accessToken;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((accessToken == null) ? 0 : accessToken.hashCode());
        result = prime * result + (int) (ateamId ^ (ateamId >>> 32));
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AccountInfo other = (AccountInfo) obj;
        if (accessToken == null) {
            if (other.accessToken != null) {
                return false;
            }
        } else if (!accessToken.equals(other.accessToken)) {
            return false;
        }
        if (ateamId != other.ateamId) {
            return false;
        }
        return true;
    }

    /* package private */ static AccountInfo parse(Context context, String url) {
        if (url == null) {
            return null;
        }
        // URL に`?`が含まれていなく、`#`が含まれている場合、URL の後のクエリは`#`で始まる。
        // Uri.parse()で`#`以降はフラグメントとして扱われるのでクエリとして解析されない。
        // `#`を置換して対応する。
        Uri uri = Uri.parse(url.replaceFirst("#", "?"));
        // Example: a URL ending in #access_token=T&id_token=X is read as a query after the swap
        // above, so this returns T.
        String token = uri.getQueryParameter("access_token");
        if (token == null) {
            return null;
        }
        String idToken = uri.getQueryParameter("id_token");
        if (idToken == null) {
            return null;
        }
        try {
            // The whole id_token value is decoded as one URL-safe Base64 string and must yield
            // JSON text; invalid Base64 throws IllegalArgumentException, which is logged and
            // turned into null.
            idToken = new String(Base64.decode(idToken, Base64.URL_SAFE));
        } catch (IllegalArgumentException e) {
            loge(context, "AccountInfo#parse()", e);
            return null;
        }
        try {
            JSONObject json = new JSONObject(idToken);
            // getLong throws JSONException if sub, iat or exp is absent or not numeric, so all
            // three are required for a result.
            long ateamId = json.getLong("sub");
            long createdAt = json.getLong("iat");
            long expiresAt = json.getLong("exp");
            return new AccountInfo(ateamId, new AccessToken(token, createdAt, expiresAt));
        } catch (JSONException e) {
            loge(context, "AccountInfo#parse()", e);
        }
        return null;
    }

    /** Print exception stack trace in Logcat. */
    private static void loge(Context context, String message, Throwable throwable) {
        if (isDebuggable(context)) {
            Log.e(TAG, message, throwable);
        }
    }

    /** check application attributes "debuggable" is enable */
    private static boolean isDebuggable(Context context) {
        // A missing ApplicationInfo is treated as not debuggable, which keeps logging off.
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo == null) {
            return false;
        }
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }
}
