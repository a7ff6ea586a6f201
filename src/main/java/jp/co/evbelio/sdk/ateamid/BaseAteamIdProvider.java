/*
 * Drives login, player registration, home page opening and a once-a-day access report for the
 * account service, leaving legacy token storage and the registration call to subclasses. Login
 * state lives in Preferences as the callback URL last accepted by onLoginSuccess, and each token
 * check re-parses that URL through AccountInfo.parse. Actions that need a login open the login
 * page in a browser with a redirect to the register callback; when that callback reaches
 * onLoginSuccess the URL is saved and doRegisterPlayer runs. Every public action except the token
 * getters does nothing until setConfigs has supplied a configuration.
 */
package jp.co.evbelio.sdk.ateamid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * A-Team ID Provider.
 *
 */
public abstract class BaseAteamIdProvider {
    /** request queue for using Volley. */
    protected final RequestQueue mRequestQueue;

    /** A-Team ID settings. */
    protected AteamIdConfigs mConfigs;

    /** The activity. */
    protected final Activity mActivity;

    /** The key-value storage. */
    protected final Preferences mStore;

    /** Is authentication error (401 or 403)? */
    protected static boolean isAuthError(VolleyError error) {
        // With no HTTP response, such as on a connection failure, the error never counts as an
        // authentication error.
        if (error.networkResponse == null) {
            return false;
        }
        int code = error.networkResponse.statusCode;
        if (code == 401 || code == 403) {
            return true;
        }
        return false;
    }

    /**
     * Creates a new instance.
     * @param activity The activity
     * @param store The key-value storage
     */
    public BaseAteamIdProvider(Activity activity, Preferences store) {
        mActivity = activity;
        mStore = store;
        // The queue is built on the application context, so it does not hold the activity itself.
        mRequestQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
    }

    /** Sets configuration settings. */
    public final void setConfigs(AteamIdConfigs configs) {
        mConfigs = configs;
    }

    /** Register player. */
    public final void registerPlayer() {
        if (mConfigs == null) {
            return;
        }
        AccessToken token = getAccessToken();
        if (token == null || !token.isAvailable()) {
            // After the login page redirects to the register callback, onLoginSuccess calls
            // doRegisterPlayer, so registration continues once the user signs in.
            openLoginPage(mConfigs.registerCallbackUrl());
        } else {
            doRegisterPlayer();
        }
    }

    /** Open home page. */
    public final void openHome() {
        if (mConfigs == null) {
            return;
        }
        AccessToken token = getAccessToken();
        if (token == null || !token.isAvailable()) {
            // Login here also redirects to the register callback, so a successful login leads to
            // registration rather than opening the home page.
            openLoginPage(mConfigs.registerCallbackUrl());
        } else {
            StringBuilder url = new StringBuilder(mConfigs.homeUrl());
            // Appends with '&' if the configured URL already has a query and '?' otherwise; the
            // current time in ms makes each opened URL differ.
            url.append(url.indexOf("?") < 0 ? '?' : '&')
                    .append("dummy=")
                    .append(System.currentTimeMillis());
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
        }
    }

    /** Returns access token. */
    public final AccessToken getAccessToken() {
        // A token held by the subclass's older storage takes priority over the saved callback URL.
        AccessToken token = getOldAccessToken();
        if (token != null) {
            return token;
        }
        String url = mStore.getAuthorizedUrl();
        if (url == null || url.length() == 0) {
            return null;
        }
        AccountInfo info = AccountInfo.parse(mActivity, url);
        return info != null ? info.accessToken : null;
    }

    /** Returns account info. */
    public final AccountInfo getAccountInfo() {
        // Unlike getAccessToken, this ignores any older stored token and returns null when no
        // callback URL is saved or it cannot be parsed.
        return AccountInfo.parse(mActivity, mStore.getAuthorizedUrl());
    }

    /** Clears authorization information. */
    public final void clearAuthInfo() {
        clearOldAccessToken();
        mStore.clearAuthorizedUrl();
    }

    /** Is the user logged in? */
    public final boolean isLoggedIn() {
        AccessToken token = getAccessToken();
        return token != null && token.isAvailable();
    }

    /** Called when login success. */
    public boolean onLoginSuccess(Intent intent) {
        if (intent == null || intent.getData() == null || mConfigs == null) {
            return false;
        }
        String url = intent.getData().toString();
        // Only intents whose data begins with the configured callback base are handled; all others
        // return false.
        if (!url.startsWith(mConfigs.callbackBaseUrl())) {
            return false;
        }
        AccountInfo info = AccountInfo.parse(mActivity, url);
        if (info == null) {
            return false;
        }
        if (info.accessToken == null) {
            return false;
        }
        // Old token storage is cleared before saving, so getAccessToken, which checks it first,
        // reads the new URL from now on.
        clearOldAccessToken();
        mStore.saveAuthorizedUrl(url);
        if (url.startsWith(mConfigs.registerCallbackUrl())) {
            doRegisterPlayer();
        }
        return true;
    }

    /** Returns access token. */
    protected abstract AccessToken getOldAccessToken();

    /** Clears old access token. */
    protected abstract void clearOldAccessToken();

    /** Do register player. */
    protected abstract void doRegisterPlayer();

    /** Open login page. */
    private void openLoginPage(String callbackUrl) {
        if (mConfigs == null) {
            return;
        }
        String callback;
        try {
            // The callback is percent-encoded so its own '?' and '&' cannot mix with the login
            // URL's query.
            callback = URLEncoder.encode(callbackUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        StringBuilder url = new StringBuilder(mConfigs.loginUrl());
        url.append(url.indexOf("?") < 0 ? '?' : '&')
                .append("redirect_uri=")
                .append(callback)
                .append("&dummy=")
                .append(System.currentTimeMillis());
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
    }

    /** Send DAU to server if need. */
    public void notifyAccessIfNeed() {
        if (mConfigs == null || mConfigs.dauUrl() == null) {
            return;
        }
        // UNIX TIME、日次アクセス
        final long now = System.currentTimeMillis();
        Date current = new Date(now);
        Date last = new Date(mStore.getLastAccessed());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // The day strings are fixed-width digits, so string order matches calendar order; a report
        // is sent only when today is later than the day of the last successful one.
        if (format.format(current).compareTo(format.format(last)) <= 0) {
            return;
        }
        // クエリストリングの解析
        String url = mConfigs.dauUrl();
        final Map<String, String> params = new HashMap<String, String>();
        int index = url.indexOf('?');
        if (index >= 0) {
            try {
                // Example: a dauUrl of "path?a=1&b=2" is posted to "path" with form fields a=1 and
                // b=2; a repeated name keeps its last value.
                List<NameValuePair> query = URLEncodedUtils.parse(new URI(url), "UTF-8");
                url = url.substring(0, index);
                for (NameValuePair param : query) {
                    params.put(param.getName(), param.getValue());
                }
            } catch (URISyntaxException e) {
                // 解析できない場合は URL をそのまま使う
            }
        }
        // The last access time is stored only on a successful response, so a failed post is
        // retried on the next call; no error listener is set.
        mRequestQueue.add(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mStore.setLastAccessed(now);
                    }
                },
                null) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        });
    }
}
