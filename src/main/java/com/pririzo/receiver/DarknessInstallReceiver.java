/*
 * Receives the install broadcast and, only in promotion mode and only when the running package
 * matches the com_package_name resource, passes it to an MdotmReceiver created in the constructor.
 */
package com.pririzo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririzo.Config;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * インストールレシーバ
 * MdotmReceiverを利用してアプリの計測を行なう
 */
public class DarknessInstallReceiver extends BroadcastReceiver
{

	/**
	 * Stays null when promotion mode is off at construction; onReceive checks the same flag before
	 * using it.
	 */
	private MdotmReceiver mMdotmReceiver;

	/**
	 * コンストラクタ
	 *  プロモーションモードじゃないときは初期化しない
	 */
    public DarknessInstallReceiver()
    {
        LogUtil.d("constructing DarknessInstallReceiver...");
        if (!Config.isPromotionMode())
        {
            return;
        }
		mMdotmReceiver = new MdotmReceiver ();
    }

	@Override
    public void onReceive(Context context, Intent intent)
    {
        // The referrer extra is read only for this log line, before the promotion-mode check.
        LogUtil.d("executing onReceive. package : " + context.getPackageName() + ", referrer : " + intent.getExtras().getString("referrer"));

        if (!Config.isPromotionMode())
        {
            return;
        }

        // 呼び出し先パッケージで判断
        // プロモーションSDK経由での計測
        if (context.getString (R.string.com_package_name).equals (context.getPackageName ())) 
        {
            LogUtil.d("promotion sdk MdotM Receiver");
				// The same Intent is passed on unchanged.
				mMdotmReceiver.onReceive(context, intent);
        }
    }
    
}
