/*
 * Routes URL loads to the fragment tagged WebViewFragment.TAG through a lazily created singleton.
 * When that fragment is not resumed, loadUrl hands it the URL and commits a transaction that
 * replaces the main screen container with it. When it is resumed, the URL is loaded directly.
 * loadLastUrl takes the same path with a null URL.
 */
package com.pririzo.controller;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririzo.fragment.WebViewFragment;

import jp.pririzo.R;

public class WebViewController {

	private static WebViewController sInstance;

	private WebViewController() {
	}

	/**
	 * @return インスタンス
	 */
	public static WebViewController getInstance() {
		if (sInstance == null) sInstance = new WebViewController();
		return sInstance;
	}

	/**
	 * 引数で指定したURLでWebViewを起動します
	 *
	 * @param manager FragmentManager
	 * @param url 表示するURL
	 */
	public void loadUrl(final FragmentManager manager, final String url) {
		if(manager == null) throw new IllegalArgumentException("manager cannot be empty.");

		// The fragment must already be in the manager under this tag; the lookup does not create
		// one.
		WebViewFragment fragment = (WebViewFragment) manager.findFragmentByTag(WebViewFragment.TAG);
		if (!fragment.isResumed()) {
			// フラグメントが表示されていないため、ここでフラグメントを起動する
			fragment.setUrl(url);

			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.fragment_main_screen, fragment, WebViewFragment.TAG);
			transaction.commit();
		} else {
			// 既にwebviewが起動しているためロードだけする
			fragment.loadUrl(url);
		}
	}

	/**
	 * ひとつ前の画面を開きます。<br>
	 *
	 * @param manager FragmentManager
	 */
	public void loadLastUrl(final FragmentManager manager) {
		loadUrl(manager, null);
	}

}
