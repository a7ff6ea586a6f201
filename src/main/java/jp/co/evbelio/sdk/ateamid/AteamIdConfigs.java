package jp.co.evbelio.sdk.ateamid;

/**
 * A-Team ID の設定値です。
 */
public interface AteamIdConfigs {

    /** @return 「プレイヤー登録」のコールバック URL (この URL で始まるログイン結果で登録します) */
    String registerCallbackUrl();

    /** @return コールバック URL のスキーム */
    String callbackUrlScheme();

    /** @return A-Team ID のホームページ */
    String homeUrl();

    /** @return ログイン結果のコールバック URL に共通の先頭部分 */
    String callbackBaseUrl();

    /** @return ログインページ (redirect_uri を付けて開きます) */
    String loginUrl();

    /** @return 日次アクセス (DAU) の送信先、null の場合は送信しない */
    String dauUrl();
}
