package jp.co.evbelio.sdk.social;

import android.app.Activity;

import jp.co.evbelio.util.LogUtil;

/**
 * SNS抽象クラス.
 *
 */
public abstract class SocialPlatformController {
    /** SocialListenerインスタンス */
    private OnSocialListener mSocialListener;

    /**
     * ローカルのリスナーオブジェクトを設定します.
     *
     * @param listener リスナーオブジェクト
     */
    public void setSocialListener(OnSocialListener listener) {
        mSocialListener = listener;
    }

    /**
     * 認証処理が完了した時に呼ばれます.
     */
    public void onAuthComplete() {
        LogUtil.d();
        if (mSocialListener != null) {
            mSocialListener.onAuthComplete();
        }
    }

    /**
     * 認証処理が失敗した時に呼ばれます.
     *
     * @param message 失敗時メッセージ
     */
    public void onFailed(String message) {
        LogUtil.d();
        if (mSocialListener != null) {
            mSocialListener.onFailed(message);
        }
    }

    /**
     * 認証処理が失敗した時に呼ばれます.
     *
     * @param ex 失敗時の例外
     */
    public void onFailed(Throwable ex) {
        LogUtil.d();
        if (mSocialListener != null) {
            mSocialListener.onFailed(ex);
        }
    }

    /**
     * 初期化をします.
     */
    public abstract void prepare();

    /**
     * ログインしているかをチェックします.
     *
     * @return Trueはログイン
     */
    public abstract boolean isAuthed();

    /**
     * ログインします.
     *
     * @param activity コンテキスト
     * @throws SocialPlatformException 認証に失敗した場合
     */
    public abstract void login(Activity activity) throws SocialPlatformException;

    /**
     * ログアウトします.
     */
    public abstract void logout();

    /**
     * メッセージをポストします.
     *
     * @param message 送信のメッセージ
     * @throws SocialPlatformException 送信時にエラー発生した場合
     */
    public abstract void post(String message) throws SocialPlatformException;
}
