/*
 * Shows a WebView for the login and billing pages and turns navigation to a configured URL into an
 * activity result. Every navigation passes through handleUrl. A callback URL carrying both tokens
 * is stored through OAuth.saveAccessToken, and a billing-complete URL ends the activity with its
 * own result. Any other URL loads normally.
 */
package jp.co.evbelio.jakomo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpClient;
import jp.co.evbelio.jakomo.jakomo4j.http.OAuthAuthorization;
import jp.co.evbelio.jakomo.jakomo4j.http.RequestMethod;
import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

/**
 * AteamID の簡易ブラウザです。<br>
 * ログインのコールバック URL にトークンがあれば保存して結果 1、
 * 課金完了の URL で結果 3、戻るキーやトークンの無いコールバックでは結果 0 で終わります。
 */
public class OAuthActivity extends Activity {
	/** 開く URL */
	static final String EXTRA_URL = "jp.co.evbelio.jakomo.extra.URL";
	/** 署名に使う OAuthAuthorization (任意) */
	static final String EXTRA_AUTHORIZATION = "jp.co.evbelio.jakomo.extra.AUTHORIZATION";

	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the callback and billing URLs that handleUrl compares against, so it must run
		// before the first page loads.
		Configuration.init(getApplicationContext());
		// Default result, so any finish that handleUrl did not set, including a missing URL,
		// reports a cancel.
		setResult(OAuth.RESULT_CANCELED);

		mWebView = new WebView(this);
		mWebView.setId(R.id.ateamid_browser);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The String overload serves older Android versions and the WebResourceRequest one serves
		// newer ones; both route to handleUrl, and returning true keeps the WebView from loading
		// the URL.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(request.getUrl().toString());
			}
		});
		setContentView(mWebView);

		String url = getIntent().getStringExtra(EXTRA_URL);
		if (url == null) {
			finish();
			return;
		}
		OAuthAuthorization authorization =
				(OAuthAuthorization) getIntent().getSerializableExtra(EXTRA_AUTHORIZATION);
		if (authorization != null) {
			Map<String, String> headers = new HashMap<String, String>();
			// The signature covers a GET of this exact URL with no extra parameters, and the
			// header goes only with this first load, not with later navigations.
			headers.put("Authorization",
					HttpClient.createAuthorizationHeader(authorization, RequestMethod.GET, url, null));
			mWebView.loadUrl(url, headers);
		} else {
			mWebView.loadUrl(url);
		}
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		setResult(OAuth.RESULT_CANCELED);
		finish();
	}

	/**
	 * コールバック URL を処理します。
	 *
	 * @return 処理した (WebView で読み込まない) 場合 true
	 */
	boolean handleUrl(String url) {
		Configuration config = Configuration.getInstance();
		String callback = config.getCallbackUrl();
		// This is a prefix match, so query parameters after the callback URL still match; it runs
		// before the billing check.
		if (callback != null && url.startsWith(callback)) {
			Uri uri = Uri.parse(url);
			String token = uri.getQueryParameter("oauth_token");
			String tokenSecret = uri.getQueryParameter("oauth_token_secret");
			if (token != null && token.length() > 0 && tokenSecret != null && tokenSecret.length() > 0) {
				// The active flag is true only when the parameter is exactly "1".
				OAuth.saveAccessToken(this, token, tokenSecret, "1".equals(uri.getQueryParameter("active")));
				setResult(OAuth.RESULT_LOGIN);
			} else {
				LogUtil.w("Login callback without tokens.");
				setResult(OAuth.RESULT_CANCELED);
			}
			finish();
			return true;
		}
		String billingComplete = config.getBillingCompleteUrl();
		if (billingComplete != null && url.startsWith(billingComplete)) {
			setResult(OAuth.RESULT_BILLING_COMPLETED);
			finish();
			return true;
		}
		return false;
	}
}
