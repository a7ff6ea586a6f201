package jp.co.evbelio.sdk.adware;

import android.app.Activity;
import android.os.Bundle;

/**
 * 広告コンポーネントです。Adwaresからアクティビティの状態を受け取ります。
 */
public interface Adware {

	/**
	 * 生成された際に呼び出されます。SDKを初期化します。
	 */
	void onCreate(Activity activity, Bundle savedInstanceState);

	/**
	 * 破棄された際に呼び出されます。
	 */
	void onDestroy(Activity activity);

	/**
	 * 再開された際に呼び出されます。
	 */
	void onResume(Activity activity);

	/**
	 * 一時停止された際に呼び出されます。
	 */
	void onPause(Activity activity);

	/**
	 * WebViewの生成時に呼び出されます。
	 */
	void onWebViewCreate(Activity activity);

	/**
	 * 課金終了時に呼び出されます。
	 *
	 * @param orderId   注文ID
	 * @param price     価格
	 * @param currency  通貨単位
	 */
	void onPurchaseCompleted(Activity activity, String orderId, float price, String currency);
}
