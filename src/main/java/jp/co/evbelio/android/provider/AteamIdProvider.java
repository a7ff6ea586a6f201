/*
 * A process-wide singleton that keeps one Jakomo session and the logged-in user's identifier and
 * nickname; init must run before getInstance. activate and memberLogin obtain the session through
 * OAuth.doOAuth, and updateAteamIdUserInfo then copies the identifier and nickname from it. The
 * identifier is also stored in PreferenceManager so that getAteamIdIdentifier can fall back to the
 * stored value. onLoginSuccess matches the logged-in account against the game player through
 * DarknessApiClient and either binds it, grants permission, or logs out and shows a dialog. Other
 * methods open the service's pages, post tracking and conversion requests, claim rewards and
 * report a read-once billing state.
 */
package jp.co.evbelio.android.provider;

import android.app.Activity;
import android.app.AlertDialog;

import com.pririzo.PreferenceManager;
import com.pririzo.api.DarknessApiClient;
import com.pririzo.api.DarknessApiException;
import com.pririzo.resource.PlayerRef;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.evbelio.jakomo.OAuth;
import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.Jakomo;
import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.jakomo.jakomo4j.People;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpClient;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpParameter;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpResponse;
import jp.co.evbelio.jakomo.jakomo4j.http.RequestMethod;
import jp.co.evbelio.jakomo.reward.AteamRewardClient;
import jp.co.evbelio.jakomo.reward.AteamRewardInterface;
import jp.co.evbelio.util.LogUtil;
import jp.co.atm.android.provider.AteamIdProviderNativeInterface;
import jp.pririzo.R;

public class AteamIdProvider {

    /**
     * 0 means that no identifier is known; resetAteamIdUserInfo also writes this value into
     * preferences.
     */
    public static final int ATEAMID_IDENTIFIER_UNKNOWN = 0;
    public static final boolean ATEAM_ID_REQUIRE_FALSE = false;
    private static final boolean TRIAL_ENABLED_TRUE = true;
    private static final boolean TRIAL_ENABLED_FALSE = false;
    private static final boolean ATEAM_ID_API_DEBUGGABLE = false;

    /**
     * openBillingPage sets RUNNING; getBillingState reports OK or CANCEL once and then falls back
     * to WAITING.
     */
    private static final int BILLING_STATE_WAITING = 0;
    private static final int BILLING_STATE_RUNNING = 1;
    private static final int BILLING_STATE_OK = 2;
    private static final int BILLING_STATE_CANCEL = 3;

    private static final String ATEAM_ID_REQUEST_API_START = "tracker/start";

    private static String JAKOMO_LIB_VER = "2.2.0";

    private static AteamIdProvider instance;

    private Activity mActivity;
    private boolean isAteamIdRequire = ATEAM_ID_REQUIRE_FALSE;
    /**
     * Defaults to true until init sets it; it selects the login URL and the consumer key and
     * secret.
     */
    private boolean isStaging = true;
    private Jakomo mAteamID = null;
    private int mAteamIdIdentifier = ATEAMID_IDENTIFIER_UNKNOWN;
    private String mNickname = null;
    private boolean isBillingSupported = true;
    private int mBillingState = BILLING_STATE_WAITING;

    /**
     * Every call replaces the previous instance, so any earlier session, identifier and billing
     * state are dropped.
     */
    public static void init(Activity activity, boolean isRequiredLogin, boolean isStaging) {
        instance = new AteamIdProvider();
        instance.setActivity(activity);
        instance.setIsAteamIdRequire(isRequiredLogin);
        instance.setIsStaging(isStaging);
    }

    /**
     * singleton実装のAteamIdProviderが存在するかどうかを返す
     */
    public static boolean hasInstance() {
        return instance != null;
    }


    /**
     * singleton実装のAteamIdProviderを取得する.
     *
     * @return singleton実装のAteamIdProviderのインスタンス.
     * @throws RuntimeException 初期化前にアクセスされた場合にthrow.
     */
    public static AteamIdProvider getInstance() {
        if (instance == null) {
            throw new RuntimeException("Instance not yet initialized. Call init() first.");
        }
        return instance;
    }

    /**
     * Uses the login-required flag from init with trial disabled and a final argument of true. The
     * result is stored even when it is null, so a failed call clears any previous session.
     */
    public Jakomo activate() {


        mAteamID = OAuth.doOAuth(
                mActivity,
                getLoginUrl(),
                getConsumerKey(),
                getConsumerSecret(),
                isAteamIdRequire,
                TRIAL_ENABLED_FALSE,
                true);
        return mAteamID;
    }

    /**
     * Unlike activate, this keeps the existing session when doOAuth returns null, and it refreshes
     * the user info only when a new session is obtained.
     */
    public Jakomo memberLogin() {

        Jakomo tmpAteamID = OAuth.doOAuth(
                mActivity,
                getLoginUrl(),
                getConsumerKey(),
                getConsumerSecret(),
                ATEAM_ID_REQUIRE_FALSE,
                TRIAL_ENABLED_FALSE,
                false);
        if (tmpAteamID != null) {
            this.mAteamID = tmpAteamID;
            updateAteamIdUserInfo();
        }
        return mAteamID;
    }

    /**
     * There are three cases. If the user is logged in and a session exists, the id is parsed: a
     * value of 0 is replaced by the stored id, and any other value, such as 12345, is saved to
     * preferences. If the user is logged in but no session exists, the stored id is loaded. If the
     * user is not logged in, everything is reset. A Jakomo failure or an id that is not a number
     * also resets everything.
     */
    protected void updateAteamIdUserInfo() {
        if (isRegisteredUserLoggedIn()) {
            if (mAteamID != null) {
                try {
                    mAteamIdIdentifier = Integer.parseInt(mAteamID.getMe().get("id"));
                    if (mAteamIdIdentifier == ATEAMID_IDENTIFIER_UNKNOWN) {
                        mAteamIdIdentifier = PreferenceManager.getInstance().getAteamIdNumber(mActivity);
                    } else {
                        PreferenceManager.getInstance().setAteamIdNumber(mActivity, mAteamIdIdentifier);
                    }
                    mNickname = mAteamID.getMe().get("displayName");
                } catch (JakomoException | NumberFormatException e) {
                    resetAteamIdUserInfo();
                    LogUtil.e(e);
                }
            } else {
                mAteamIdIdentifier = PreferenceManager.getInstance().getAteamIdNumber(mActivity);
            }
        } else {
            resetAteamIdUserInfo();
        }
    }

    /**
     * Clears both the in-memory values and the stored value, so the fallback in
     * getAteamIdIdentifier cannot bring back the old id.
     */
    private void resetAteamIdUserInfo() {
        mAteamIdIdentifier = ATEAMID_IDENTIFIER_UNKNOWN;
        PreferenceManager.getInstance().setAteamIdNumber(mActivity, ATEAMID_IDENTIFIER_UNKNOWN);
        mNickname = null;
    }

    /**
     * Returns false when there is no session; local state is cleared only when OAuth.logout
     * reports success.
     */
    public boolean logout() {
        if (mAteamID == null) {
            return false;
        }
        if (OAuth.logout(mActivity, mAteamID)) {
            resetAteamIdUserInfo();
            mAteamID = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * AteamID@SNS 簡易ブラウザ表示(isOAuthの場合はoauth_token_secretを付与する)
     */
    public void openBrowser(String url, boolean isOAuth) {
        // When isOAuth is true, the signed parameter string, including oauth_token_secret, is
        // appended after a '?'; this throws if there is no session. Without isOAuth, mAteamID is
        // passed as it is, even when it is null.
        String requestUrl = url;
        if (isOAuth) {
            if (mAteamID == null) {
                throw new IllegalArgumentException("cannot create oauth request without AteamID created.");
            }
            String token = mAteamID.getOAuthAuthorization().getAccessToken().getTokenSecret();
            HttpParameter[] params = new HttpParameter[1];
            params[0] = new HttpParameter("oauth_token_secret", token);
            requestUrl = url + "?" + mAteamID.createOAuthParameterString(RequestMethod.GET, requestUrl, params);
        }
        OAuth.openBrowser(mActivity, requestUrl, mAteamID);
    }

    /**
     * (ログイン状態の場合のみ)ユーザー登録情報を表示する.
     */
    public void openProfilePage() {
        if (mAteamID != null) {
            OAuth.openBrowser(mActivity, mAteamID.getProfileUrl(), mAteamID);
        }
    }

    /**
     * (アクティブな場合のみ)退会ページを表示する.
     */
    public void openQuitPage() {
        // Requires both an active OAuth state and an existing session; otherwise nothing happens.
        if (!OAuth.isActive(mActivity)) {
            return;
        }
        if (mAteamID != null) {
            OAuth.openBrowser(mActivity, mAteamID.getQuitUrl(), mAteamID);
        }
    }

    /**
     * AteamID@SNSサイト.
     */
    public void openHomePage() {
        if (mAteamID != null) {
            OAuth.openBrowser(mActivity, mAteamID.getHomeUrl(), mAteamID);
        }
    }

    /**
     * AteamID@SNS 課金ページ表示
     */
    public void openBillingPage(int billingType) {
        LogUtil.d();
        if (mAteamID != null) {
            // The state becomes RUNNING only when a session exists, just before the billing page
            // is opened.
            mBillingState = BILLING_STATE_RUNNING;
            OAuth.openBrowser(mActivity, mAteamID.getBillingUrl(billingType), mAteamID);
        }
    }

    /**
     * Jakomo ライブラリのバージョン取得
     */
    public String getVersion() {
        return JAKOMO_LIB_VER;
    }

    /**
     * 自分自身のデータを取得
     */
    public People getMyData(boolean isExtra) throws JakomoException {
        // Returns null unless the user is a registered logged-in user and a session exists.
        if(isRegisteredUserLoggedIn() && mAteamID != null ) {
            return mAteamID.getMe(isExtra);
        }else{
            return null;
        }
    }


    /**
     * ログインURLを返す
     */
    public String getLoginUrl() {
        if (isStaging) {
            return mActivity.getString(R.string.ateamid_site_url_staging);
        } else {
            return mActivity.getString(R.string.ateamid_site_url);
        }
    }

    /**
     * consumer keyを返す.
     */
    protected String getConsumerKey() {
        return AteamIdProviderNativeInterface.getConsumerKey(isStaging);
    }

    /**
     * consumer secretを返す.
     */
    protected String getConsumerSecret() {
        return AteamIdProviderNativeInterface.getConsumerSecret(isStaging);
    }

    /**
     * 接続環境を返す(Staging/Productionの判定）true=Staging/false=Production
     */
    public boolean isStaging() {
        return isStaging;
    }

    private void setIsAteamIdRequire(boolean require) {
        isAteamIdRequire = require;
    }

    private void setIsStaging(boolean staging) {
        this.isStaging = staging;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void firstActivate() throws JakomoException {
        refresh();
    }

    /**
     * The user info is refreshed only when activate produced a session; a failed activate leaves
     * the old identifier and nickname in place.
     */
    public void refresh() throws JakomoException {
        activate();
        if (mAteamID != null) {
            updateAteamIdUserInfo();
        }
    }


    public int getAteamIdIdentifier() {
        // When the in-memory id is 0, the value stored in PreferenceManager is returned instead.
        return (mAteamIdIdentifier == ATEAMID_IDENTIFIER_UNKNOWN) ? PreferenceManager.getInstance().getAteamIdNumber(mActivity) : mAteamIdIdentifier;
    }

    public String getNickname() {
        return mNickname;
    }

    public boolean hasAuthed() {
        return OAuth.hasOAuthed(mActivity);
    }

    public int getBillingState() {
        // The state is read and then reset: after OK is returned once, the next call returns
        // WAITING. RUNNING and WAITING are left as they are.
        int state = mBillingState;
        if (BILLING_STATE_OK == mBillingState
                || BILLING_STATE_CANCEL == mBillingState) {
            mBillingState = BILLING_STATE_WAITING;
        }
        return state;
    }

    public boolean isRegisteredUserLoggedIn() {
        // A user counts as logged in only when both checks hold.
        return OAuth.hasOAuthed(mActivity) && OAuth.isActive(mActivity);
    }

    protected boolean isBillingSupported() {
        return isBillingSupported;
    }

    /**
     * AteamIDの成果報酬トラッキングを開始する.
     */
    public void startTracking(int adId) throws JakomoException, IllegalStateException {
        String url = "";
        // The precondition checks the in-memory field rather than getAteamIdIdentifier, so an id
        // that exists only in preferences is not enough, and the method throws
        // IllegalStateException.
        if (isRegisteredUserLoggedIn() && mAteamIdIdentifier != ATEAMID_IDENTIFIER_UNKNOWN && mAteamID != null) {
            url = Configuration.getInstance().getRewardApiUrl() + "/" + ATEAM_ID_REQUEST_API_START;
        } else {
            throw new IllegalStateException("User not logged in to AteamID.");
        }

        int mediaId = mActivity.getResources().getInteger(R.integer.ateamid_mediaid);
        String siteKey = mActivity.getResources().getString(R.string.ateamid_sitekey);
        // The digest input joins three values with ';', memberId;mediaId;siteKey; for example,
        // member m1 with media 5 gives "m1;5;" followed by the site key.
        StringBuilder sb = new StringBuilder();
        sb.append(mAteamID.getMemberId());
        sb.append(";");
        sb.append(mediaId);
        sb.append(";");
        sb.append(siteKey);

        HttpParameter[] params = new HttpParameter[5];
        params[0] = new HttpParameter("user_id", mAteamID.getMemberId());
        params[1] = new HttpParameter("media_id", mediaId);
        params[2] = new HttpParameter("ad_id", adId);
        params[3] = new HttpParameter("digest", digestMD5(sb.toString()));
        params[4] = new HttpParameter("ad_type", mActivity.getResources().getInteger(R.integer.ateamid_ad_type));


        // The response from the post is not examined, so only an exception signals failure.
        HttpClient.post(url, params);
    }

    public void onLoginSuccess() throws JakomoException, DarknessApiException {
        // The identifier from before refresh is captured only so that the log line below can show
        // the change.
        int prevIdentifier = getAteamIdIdentifier();
        refresh();
        DarknessApiClient client = new DarknessApiClient(mActivity);

        People me = getMyData(true);
        if (me == null) {
            // 本会員のログインでない場合 (仮会員など) は照合する会員データが無い
            return;
        }
        int newIdentifier;
        try {
            // An id that is not a number becomes 0, and the lookup below still runs with that
            // value.
            newIdentifier = Integer.parseInt(me.get("id"));
        } catch (NumberFormatException e) {
            newIdentifier = 0;
        }
        LogUtil.d(String.format("AteamID: %d -> %d", prevIdentifier, newIdentifier));


        PlayerRef playerRef = client.getPlayerInfoWithAteamId(newIdentifier, me.get("originalJson"));
        // When no player is found, the session is logged out and a not-found dialog is shown.
        if (playerRef == null) {
            logout();
            showDialog(R.string.option_platform_ateamid_not_found_title,
                    R.string.option_platform_ateamid_not_found_message,
                    R.string.option_platform_ateamid_not_found_ok);
            return;
        }

        long infoAteamId = playerRef.ateamId;
        long infoPlayerId = playerRef.playerId;
        // If the server reports no bound id and no player, only a warning is logged. If there is
        // no bound id but a player exists, a bind is attempted, and a failed bind leads to logout
        // and a dialog. If the bound id matches newIdentifier, permission is granted. Any other
        // bound id means the account belongs to a different player, which leads to logout and a
        // dialog.
        if (infoAteamId == 0) {
            if (infoPlayerId == 0) {
                LogUtil.w("AteamId: Undefined AteamId and PlayerId are 0");
            } else if (client.bindAteamIdInfo(newIdentifier, me.get("originalJson"))) {
                PreferenceManager.getInstance().ateamIdPermissionActivate(mActivity, true);
            } else {
                logout();
                showDialog(R.string.option_platform_ateamid_another_player_title,
                        R.string.option_platform_ateamid_another_player_message,
                        R.string.option_platform_ateamid_another_player_ok);
            }
        } else if (infoAteamId == newIdentifier) {
            PreferenceManager.getInstance().ateamIdPermissionActivate(mActivity, true);
        } else {
            logout();
            showDialog(R.string.option_platform_ateamid_another_player_title,
                    R.string.option_platform_ateamid_another_player_message,
                    R.string.option_platform_ateamid_another_player_ok);
        }
    }

    public boolean notifyConversion(int dropItemTypeId, int playerId) throws JakomoException {
        // Returns true only for an HTTP 200 response; a null response, any other status, or a
        // missing identifier all give false.
        if (isRegisteredUserLoggedIn() && getAteamIdIdentifier() != ATEAMID_IDENTIFIER_UNKNOWN) {
            HttpResponse res = AteamRewardClient.actionComplete(mActivity, Integer.toString(getAteamIdIdentifier()),
                    dropItemTypeId, playerId);
            if (res != null && res.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        }
        return false;
    }

    public void claimReward(AteamRewardInterface onStatusUpdateListener) throws JakomoException {
        // There is no login check here, so an unknown identifier is sent as "0".
        AteamRewardClient.getReward(onStatusUpdateListener, Integer.toString(getAteamIdIdentifier()),
                mActivity.getResources().getInteger(R.integer.ateamid_mediaid));
    }


    private void showDialog(int title, int message, int button) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null).show();
    }

    /**
     * Each byte is masked to 0 to 255 and padded to two hex digits, so 0x0A becomes "0a", and a
     * 16-byte digest gives 32 characters. getBytes uses the platform default charset. If MD5 is
     * unavailable, an empty string is returned.
     */
    private static final String digestMD5(String input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input.getBytes());
            byte[] data = md5.digest();
            StringBuffer hex_value = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                int value = data[i] & 0xff;
                String str = Integer.toHexString(value);

                while (str.length() < 2) {
                    str = "0" + str;
                }
                hex_value.append(str);
            }
            return hex_value.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
