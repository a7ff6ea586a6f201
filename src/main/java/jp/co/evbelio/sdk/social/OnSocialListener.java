package jp.co.evbelio.sdk.social;

/**
 * SNS認証の結果を受け取るリスナー.
 *
 */
public interface OnSocialListener {

    /**
     * 認証処理が完了した時に呼ばれます.
     */
    void onAuthComplete();

    /**
     * 認証処理が失敗した時に呼ばれます.
     *
     * @param message 失敗時メッセージ
     */
    void onFailed(String message);

    /**
     * 認証処理が失敗した時に呼ばれます.
     *
     * @param ex 失敗時の例外
     */
    void onFailed(Throwable ex);
}
