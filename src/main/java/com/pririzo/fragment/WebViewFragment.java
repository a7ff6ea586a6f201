/*
 * Hosts the game's WebView. On view creation it initialises scrolling, hands the view to the
 * activity, copies the API client's session cookies into the WebView cookie store, attaches the
 * script bridge and a page-load client, and then loads the last URL. mUrl remembers the latest
 * non-null URL, so a URL given before the view exists is loaded once the view is created. Page
 * start and finish show or hide the loading view, and disable or enable MainFragment's main
 * button.
 */
package com.pririzo.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pririzo.Config;
import com.pririzo.activity.MainActivity;
import com.pririzo.api.DarknessApiClient;
import com.pririzo.controller.LoadingViewController;
import com.pririzo.controller.ScrollingController;
import com.pririzo.view.MainWebView;

import org.apache.http.cookie.Cookie;

import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * ゲーム画面を表示する WebView のフラグメントです。<br>
 * WebViewController から URL を受け取り、読み込み中はローディング画面を表示してメインボタンを無効にします。
 */
public class WebViewFragment extends Fragment {

	/** フラグメントのタグ */
	public static final String TAG = "WebViewFragment";

	private MainWebView mWebView;

	/** 最後に指定された URL (ビュー生成時に読み込む URL) */
	private String mUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d();
		return inflater.inflate(R.layout.fragment_web_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.d();

		mWebView = (MainWebView) view.findViewById(R.id.browser);

		ScrollingController.init(getActivity());
		((MainActivity) getActivity()).onWebViewCreate(mWebView);
		// Cookies are copied before loadUrl(null) below, so the first page request already carries
		// the session.
		refreshSession();

		// Added before any page loads; page script reaches the bridge under JavascriptBridge.NAME.
		mWebView.addJavascriptInterface(new JavascriptBridge(getActivity()), JavascriptBridge.NAME);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				setLoading(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setLoading(false);
			}
		});

		// null keeps mUrl, so a URL recorded earlier is loaded now; if none was recorded, nothing
		// loads.
		loadUrl(null);
	}

	/**
	 * 読み込み中はローディング画面を表示し、メインボタンを無効にします。
	 */
	private void setLoading(boolean loading) {
		if (loading) {
			LoadingViewController.getInstance().visible();
		} else {
			LoadingViewController.getInstance().invisible();
		}

		// The loading view is updated even when the fragment is detached; only the button step
		// needs the activity.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
		// Only a MainFragment in R.id.fragment gets the button change; any other fragment there is
		// left alone.
		if (fragment instanceof MainFragment) {
			((MainFragment) fragment).setMainButtonEnabled(!loading);
		}
	}

	/**
	 * ゲームサーバとのセッション (DarknessApiClient の Cookie) を WebView の CookieManager にコピーします。
	 */
	public void refreshSession() {
		String url = Config.getInitialUrl(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		for (Cookie cookie : DarknessApiClient.getCookies()) {
			// A cookie with no path is set for "/". For example, a cookie named sid with value abc
			// becomes "sid=abc; path=/", set for the initial URL.
			String path = (cookie.getPath() == null) ? "/" : cookie.getPath();
			cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; path=" + path);
		}
		// flush writes the cookies to persistent storage.
		cookieManager.flush();
	}

	/**
	 * @return このフラグメントの WebView (ビュー生成前は null)
	 */
	public MainWebView getWebView() {
		return mWebView;
	}

	/**
	 * ビュー生成時に読み込む URL を設定します。
	 *
	 * @param url URL (null の場合は最後の URL のまま)
	 */
	public void setUrl(String url) {
		if (url != null) {
			mUrl = url;
		}
	}

	/**
	 * URL を読み込みます。
	 *
	 * @param url URL (null の場合は最後の URL)
	 */
	public void loadUrl(String url) {
		setUrl(url);
		// Before onViewCreated, mWebView is null, so this only records the URL through setUrl.
		if (mWebView != null && mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
	}

	/**
	 * 一つ前の画面に戻ります。履歴が無い場合は最後の URL を読み込みます。
	 */
	public void loadBackUrl() {
		// With no back history, the last URL is reloaded instead.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			loadUrl(null);
		}
	}

	/**
	 * 旧 WebView (Android 4.4 未満) ではビューポートを個別に設定します。
	 *
	 * @return true : ビューポートを個別に設定する
	 */
	public static boolean needResizeViewportManually() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Android 4.0 系の WebView はページの viewport 指定だけに従います (wide viewport を使わない)。
	 *
	 * @return true : viewport 指定に依存する
	 */
	public static boolean isViewportDependent() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}
}
