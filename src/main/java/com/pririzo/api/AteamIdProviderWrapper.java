package com.pririzo.api;

import android.app.Activity;

import jp.co.evbelio.android.provider.AteamIdProvider;
import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.util.ApplicationUtil;

/**
 * A-Team ID の 2 つのプロバイダ (旧 SDK の {@link AteamIdProvider} と {@link NewAteamIdProvider}) をまとめて扱います。
 */
public final class AteamIdProviderWrapper {

	private AteamIdProviderWrapper() {
	}

	/**
	 * 両方のプロバイダを初期化します (MainActivity.onCreate から)。<br>
	 * デバッグ可能なビルドでは Staging に接続します。
	 */
	public static void init(Activity activity) {
		Configuration.init(activity.getApplicationContext());
		AteamIdProvider.init(activity, AteamIdProvider.ATEAM_ID_REQUIRE_FALSE, ApplicationUtil.isDebuggable(activity));
		NewAteamIdProvider.init(activity);
	}

	/**
	 * 日次アクセス (DAU) を必要なら送ります (MainActivity.onResume から)。
	 */
	public static void notifyAccessIfNeed() {
		NewAteamIdProvider provider = NewAteamIdProvider.getInstance();
		if (provider != null) {
			provider.notifyAccessIfNeed();
		}
	}
}
