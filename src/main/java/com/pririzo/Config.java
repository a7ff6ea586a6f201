package com.pririzo;

import android.content.Context;

import jp.pririzo.R;

/**
 * ビルドごとの設定値です。
 */
public final class Config {

	/**
	 * プロモーション (広告計測) コードを有効にするビルドかどうか。
	 */
	private static final boolean PROMOTION_MODE = true;

	private Config() {
	}

	/**
	 * @return 広告計測を行う場合 true
	 */
	public static boolean isPromotionMode() {
		return PROMOTION_MODE;
	}

	/**
	 * @return ゲームサーバの初期化 API の URL ( ".../init" )
	 */
	public static String getInitialUrl(Context context) {
		return context.getString(R.string.initial_url);
	}
}
