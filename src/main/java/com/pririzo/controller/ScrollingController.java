package com.pririzo.controller;

import android.app.Activity;
import android.view.View;

import com.pririzo.view.MainWebView;

import jp.pririzo.R;

/**
 * WebView上の画面スクロール処理を制御するクラスです。<br>
 * ビューに対する処理なので注意して処理を行って下さい。<br>
 *
 */
public class ScrollingController {

	/** スクロール制御管理クラスのインスタンス */
	private static ScrollingController instance;

	/** WebViewクラスのビューオブジェクト */
	private MainWebView mWebView;

	/**
	 * コンストラクタ.
	 *
	 * 初期化メソッドで使用されるため頻繁に生成は行なわれません
	 *
	 * @param webview WebViewオブジェクト
	 */
	private ScrollingController(final MainWebView webview) {
		setWebView(webview);
	}

	/**
	 * 初期化メソッド
	 * @param activity WebViewを持つアクティビティ
	 */
	public static void init(final Activity activity) {
		final View view = activity.findViewById(R.id.browser);
		// Fails at init instead of on the first scroll call when the browser view is missing or is
		// not a MainWebView.
		if (view == null) {
			throw new RuntimeException("Browser View is null.");
		}

		if ((view instanceof MainWebView) == false) {
			throw new RuntimeException("View entity is not a MainWebView.");
		}

		final MainWebView webview = (MainWebView) view;

		// Keeps one instance across activities; later init() calls only re-target it to the new
		// view.
		if (ScrollingController.instance == null) {
			ScrollingController.instance = new ScrollingController(webview);
		} else {
			ScrollingController.instance.setWebView(webview);
		}
	}

	/**
	 * スクロール制御の対象WebViewをセットします。<br>
	 * フラグメント切り替え時等にはこのメソッドで対象WebViewをセットしなおして下さい。
	 *
	 * @param view 表示されているWebViewオブジェクト
	 */
	void setWebView(final MainWebView view) {
		// Package-private: only code in this package can re-target the controller without init().
		mWebView = view;
	}

	/**
	 * @return コントローラのインスタンス
	 */
	public static ScrollingController getInstance() {
		if (ScrollingController.instance == null) {
			throw new RuntimeException("Resource is not instantiate yet.");
		} else {
			return ScrollingController.instance;
		}
	}

	/**
	 * 縦方向のスクロールバーが有効か否かを取得します。<br>
	 * @return true:スクロールバーが表示されている / false:スクロールバーが表示されていない
	 */
	public boolean isVerticalScrollBarEnabled() {
		// Every accessor acts on the view from the most recent init() or setWebView().
		return mWebView.isVerticalScrollBarEnabled();
	}

	/**
	 * 横方向のスクロールバーが有効か否かを取得します。<br>
	 * @return true:スクロールバーが表示されている / false:スクロールバーが表示されていない
	 */
	public boolean isHorizontalScrollBarEnabled() {
		return mWebView.isHorizontalScrollBarEnabled();
	}

	/**
	 * 横方向のスクロールバーを表示・非表示設定します。<br>
	 * <b>注</b><br>
	 * この設定はフラグメントを切り替えて復帰した場合は元に戻ります。
	 * @param flag true : スクロールバー表示 / false : スクロールバー非表示
	 */
	public void setHorizontalScrollBarEnabled(final boolean flag) {
		mWebView.setHorizontalScrollBarEnabled(flag);
	}

	/**
	 * 縦方向のスクロールバーを表示・非表示設定します。<br>
	 * <b>注</b><br>
	 * この設定はフラグメントを切り替えて復帰した場合は元に戻ります。
	 * @param flag true : スクロールバー表示 / false : スクロールバー非表示
	 */
	public void setVerticalScrollBarEnabled(final boolean flag) {
		mWebView.setVerticalScrollBarEnabled(flag);
	}

	/**
	 * 横方向のスクロールが許可されているか否かを取得します。
	 *
	 * @return true：有効 / false：無効
	 */
	public boolean isHorizontalScrollEnabled() {
		return mWebView.isHorizontalScrollEnabled();
	}

	/**
	 * 縦方向のスクロールが許可されているか否かを取得します。
	 *
	 * @return true：有効 / false：無効
	 */
	public boolean isVerticalScrollEnabled() {
		return mWebView.isVerticalScrollEnabled();
	}

	/**
	 * 横スクロール設定を行います。
	 *
	 * @param enabled スクロールを有効にするか / true : スクロール有効 / false : スクロール無効
	 */
	public void setHorizontalScrollEnabled(final boolean enabled) {
		mWebView.setHorizontalScrollEnabled(enabled);
	}

	/**
	 * 縦スクロール設定を行います。
	 *
	 * @param enabled スクロールを有効にするか / true：スクロール有効 / false：スクロール無効
	 */
	public void setVerticalScrollEnabled(final boolean enabled) {
		mWebView.setVerticalScrollEnabled(enabled);
	}

	/**
	 * 指定のスクリプトを実行します。<br>
	 *
	 * @param script 実行するスクリプト（javascript）
	 */
	public void script(final String script) {
		// The script runs in the current page through a javascript: URL. The text is appended
		// unchanged, so "alert(1)" becomes "javascript:alert(1)".
		final String js = "javascript:" + script;
		mWebView.loadUrl(js);
	}

}
