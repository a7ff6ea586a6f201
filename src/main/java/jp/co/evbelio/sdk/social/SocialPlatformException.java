/*
 * Checked exception for SNS sign-in and send failures; adds nothing.
 */
package jp.co.evbelio.sdk.social;

/**
 * SNSの認証・送信処理の例外.
 *
 */
public class SocialPlatformException extends Exception {

    private static final long serialVersionUID = 1L;
}
