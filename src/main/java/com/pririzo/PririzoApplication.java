/*
 * Starts the application-wide BGM, sound-effect and Facebook controllers once per process in
 * onCreate, before any activity is created.
 */
package com.pririzo;

import android.app.Application;

import com.pririzo.controller.BgmController;
import com.pririzo.controller.SoundEffectController;

import jp.co.evbelio.sdk.social.FacebookController;

/**
 * アプリケーションクラスです。<br>
 * アクティビティより先に、アプリケーション単位のコントローラを初期化します。
 */
public class PririzoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		BgmController.init(this);
		SoundEffectController.init(this);
		FacebookController.init(this);
	}
}
