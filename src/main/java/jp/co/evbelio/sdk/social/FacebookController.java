/*
 * Wraps the Facebook SDK's session for login, logout, checking login state and posting a message
 * to the user's feed, reporting login completion to the listener kept by the base class. A single
 * instance is created by init with the application and fetched with getInstance. Login opens or
 * reuses the active session; the status callback then fetches the current user and caches the
 * access token in mToken, which isAuthed and post read. Posting needs the publish_actions
 * permission; without it, post asks for the permission instead of sending.
 */
package jp.co.evbelio.sdk.social;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FacebookのコントローラーClass.
 *
 */
public class FacebookController extends SocialPlatformController {
    /** graph path for posting. */
    private static final String POST_URL = "me/feed";
    /** permission. */
    private static final List<String> PERMISSIONS_PUBLISH = Arrays.asList("publish_actions");
    /** Instance. */
    private static FacebookController instance;
    /** SessionStatusCallback. */
    private SessionStatusCallback loginCallback = new SessionStatusCallback();
    /** context. */
    private final Context mContext;
    /** access token. */
    private String mToken;
    /** activity. */
    private Activity mActivity;

    /**
     * コンストラクタ.
     */
    private FacebookController(Application app) {
        mContext = app;
    }

    /**
     * インスタンスを返します.
     *
     * @return インスタンス
     */
    public static FacebookController getInstance() {
        // getInstance throws until init has run; each init call replaces the instance, losing its
        // cached token and activity.
        if (instance == null) {
            throw new RuntimeException("call init() before getInstance.");
        }
        return instance;
    }

    /**
     * 初期化処理.
     *
     * @param app Applicationオブジェクト
     */
    public static void init(Application app) {
        instance = new FacebookController(app);
    }

    /**
     * ログイン処理を行います.
     *
     * @throws SocialPlatformException 認証処理が失敗した場合
     */
    @Override
    public void login(final Activity activity) throws SocialPlatformException {
        LogUtil.d();
        // FacebookのActiveSessionチェック
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(activity);
        }
        Session.setActiveSession(session);
        // A session built from a cached token starts in CREATED_TOKEN_LOADED and is opened for
        // read with the login callback right away.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            LogUtil.d("FB: Created token has been loaded. Attempting to open a session...");
            session.openForRead(new Session.OpenRequest(activity).setCallback(loginCallback));
        }
        if (session.isOpened() || session.isClosed()) {
            LogUtil.d("FB:  Attempting to open active session...");
            Session.openActiveSession(activity, true, loginCallback);
            // onAuthComplete is signalled here without waiting for the session callback, and the
            // callback can signal it again after fetching the user, so listeners may see it more
            // than once.
            onAuthComplete();
        } else {
            LogUtil.d("FB: Session neither opened nor closed. Attempting to open a session...");
            session.openForRead(new Session.OpenRequest(activity).setCallback(loginCallback));
        }
        // The activity is kept for post, which uses it to request publish permission.
        mActivity = activity;
    }

    @Override
    public void prepare() {
        // 何もしない
    }

    @Override
    public boolean isAuthed() {
        LogUtil.d();
        Session session = Session.getActiveSession();
        // Either a token cached by the callback or by post, or an open active session, counts as
        // logged in.
        return !TextUtils.isEmpty(mToken) || session != null && session.isOpened();
    }

    @Override
    public void logout() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }
        // The cached token is cleared even when no session was open.
        mToken = null;
    }

    @Override
    public void post(String message) throws SocialPlatformException {
        Session session = Session.getActiveSession();
        // When no token is cached, it is taken from an open session; if it is still empty the
        // message is dropped with only a log line.
        if (TextUtils.isEmpty(mToken)) {
            if (session != null && session.isOpened()) {
                mToken = session.getAccessToken();
            }
            if (TextUtils.isEmpty(mToken)) {
                // 取得出来ない場合
                LogUtil.d("FB: Token is empty.");
                return;
            }
        }
        if (session != null) {
            // The post carries the app's name from resources as name and the caller's text as
            // message, and is sent on a background task.
            if (session.getPermissions().contains("publish_actions")) {
                Bundle postParams = new Bundle();
                // タイトル
                postParams.putString("name", mContext.getResources().getString(R.string.app_name));
                postParams.putString("message", message);
                Request request = new Request(session, POST_URL, postParams,
                        HttpMethod.POST, new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                FacebookRequestError error = response.getError();
                                // On failure the SDK's error message is shown as a short toast; on
                                // success the new post's id is read from the graph response and
                                // only logged.
                                if (error != null) {
                                    Toast.makeText(mContext,
                                            error.getErrorMessage(),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    JSONObject graphResponse = response
                                            .getGraphObject()
                                            .getInnerJSONObject();
                                    String postId = null;
                                    try {
                                        postId = graphResponse.getString("id");
                                        LogUtil.d(
                                                String.format(
                                                        "FB.cb: Post %s successful!",
                                                        postId));
                                    } catch (JSONException e) {
                                        LogUtil.e(e);
                                    }
                                }
                            }
                        });
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
            } else {
                // Without the permission the message is not posted; only a permission request is
                // made, so post must be called again once it is granted.
                session.requestNewPublishPermissions(
                        new Session.NewPermissionsRequest(mActivity,
                                PERMISSIONS_PUBLISH));
            }
        }
    }

    /**
     * ログインコールバッククラス.
     */
    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(final Session session,
                SessionState state, Exception exception) {
            LogUtil.d("FB.cb: Session State: " + state.toString());
            if (state.isOpened()) {
                // OPENED_TOKEN_UPDATED is ignored, so a token refresh, such as after a permission
                // grant, does not refetch the user or signal login again.
                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    return;
                }
                // ユーザー情報を取得してトークンを保持する
                Request request = Request.newMeRequest(session,
                        new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(
                                    GraphUser user, Response response) {
                                // The token is read from the session active at callback time, not
                                // from the session passed to call.
                                mToken = Session.getActiveSession().getAccessToken();
                                LogUtil.d("FB.cb: Token obtained successfully!");
                                onAuthComplete();
                            }
                        });

                Request.executeBatchAsync(request);
            }
        }

    }
}
