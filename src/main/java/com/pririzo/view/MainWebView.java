/*
 * A WebView subclass that configures itself fully in its constructor. It sets up scrollbars, a
 * chrome client that logs console output and shows or cancels JavaScript alerts depending on the
 * debuggable flag, web settings for JavaScript, storage, caching and viewport, a long-click
 * handler, and a background and layer type. Two flags can lock horizontal or vertical scrolling;
 * onScrollChanged then pushes the locked axis back to 0. It also holds a reward listener that
 * other code can set and read back.
 */
package com.pririzo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pririzo.PreferenceManager;
import com.pririzo.fragment.WebViewFragment;

import jp.co.evbelio.android.listener.AteamIdRewardListener;
import jp.co.evbelio.util.ApplicationUtil;
import jp.co.evbelio.util.LogUtil;

public class MainWebView extends WebView implements View.OnLongClickListener {

    private AteamIdRewardListener mAteamRewardListener;
    /**
     * Both axes start unlocked; setting either flag to false makes onScrollChanged hold that axis
     * at 0.
     */
    private boolean mVerticalScrollEnabled = true;
    private boolean mHorizontalScrollEnabled = true;

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     */
    public MainWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Configuration runs once here, so every instance inflated from a layout gets the same
        // settings before any page is loaded.
        initWebView();
    }

    /**
     * Webviewの初期化
     */
    private void initWebView() {
        // 横スクロールバーの表示/非表示を設定
        setVerticalScrollbarOverlay(true);
        setHorizontalScrollBarEnabled(false);

        // WebView初期値の設定
        setVisibility(View.VISIBLE);

        //WebChromeClientの設定
        setWebChromeClient(createWebChromeClient());

        // プロファイルの初期化
        initWebSettings();

        // 長押しイベント登録
        setOnLongClickListener(this);

        //背景の透過
        setBackgroundTransparent();
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundTransparent() {
        LogUtil.d("MODEL = " + Build.MODEL);
        // P-01Dの透過表示対応
        final String MODEL_TRANSPARENT_P01D = "P-01D";

        // One specific device model gets a faint black overlay, alpha 16 out of 255 (about 6.25%),
        // instead of full transparency.
        if (MODEL_TRANSPARENT_P01D.equals(Build.MODEL)) {
            // ARGB：6.25%の黒を重ねる(暗めのグレー)
            setBackgroundColor(Color.argb(16, 0, 0, 0));
        } else {
            // 透過
            setBackgroundColor(Color.TRANSPARENT);
        }

        // ハードウェアレイヤーが対応している場合は有効化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The hardware layer is used only on API 16 or later when the preference allows it;
            // all other devices on API 11 or later get a software layer, and older versions are
            // left with the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (PreferenceManager.getInstance().isHardwareAccelerated(getContext()))) {
                setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            } else {
                setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    /**
     * WebChromeClientを作成する
     *
     * @return WebChromeClient
     */
    private WebChromeClient createWebChromeClient() {
        // The debuggable flag is read once when the client is created, so the chosen alert
        // behaviour stays fixed for the life of this view.
        final boolean isDebug = ApplicationUtil.isDebuggable(getContext());
        return new WebChromeClient() {
            // log
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.d(consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                // Returning true marks the console message as handled after it has been logged.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {

                // リリースバイナリではJavascriptのalert()をキャンセルする
                if (isDebug) {
                    new AlertDialog.Builder(view.getContext())
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show();
                    // 開発（デバック）バイナリの場合、JavaScriptのalert()を表示
                    result.confirm();
                } else {
                    result.cancel();
                }

                return true;
            }
        };
    }

    /**
     * webview設定の初期化
     */
    private void initWebSettings() {
        WebSettings webViewSettings = getSettings();

        // JavaScriptの有効化
        webViewSettings.setJavaScriptEnabled(true);

        // 位置情報利用の許可
        webViewSettings.setGeolocationEnabled(true);

        // JavaScriptによる新しいウィンドウの許可
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Imageは読み込む
        webViewSettings.setLoadsImagesAutomatically(true);

        // 選択されたときもクリックイベントが利用される設定
        webViewSettings.setLightTouchEnabled(true);

        // ブラウザ標準ズーム機能をサポート
        webViewSettings.setSupportZoom(true);

        webViewSettings.setDatabaseEnabled(true);
        // The database path and the app-cache path are built from the package name under the app's
        // private data directory.
        webViewSettings.setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases");

        webViewSettings.setDomStorageEnabled(true);
        // Application APIs Cache を有効にする(AppCacheを利用するサイトのみ)
        webViewSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = "/data/data/" + getContext().getPackageName() + "/cache";
        webViewSettings.setAppCachePath(appCachePath);
        webViewSettings.setAppCacheEnabled(true);

        // ファイルアクセスをSDCardから許可
        webViewSettings.setAllowFileAccess(true);

        webViewSettings.setCacheMode(WebSettings.LOAD_NORMAL);

        // When the fragment asks for manual viewport resizing, a wide viewport is enabled only on
        // API 14 or later and only when the fragment does not depend on the viewport, and overview
        // mode only on API 16 or later. Otherwise the page uses initial scale 1 together with both
        // a wide viewport and overview mode.
        if (WebViewFragment.needResizeViewportManually()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !WebViewFragment.isViewportDependent()) {
                webViewSettings.setUseWideViewPort(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webViewSettings.setLoadWithOverviewMode(true);
            }
        } else {
            // setInitialScale takes a percentage, so 1 requests the smallest possible scale;
            // overview mode then fits the page to the view's width.
            setInitialScale(1);
            webViewSettings.setUseWideViewPort(true);
            webViewSettings.setLoadWithOverviewMode(true);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // For example, with horizontal scrolling locked, a scroll to (120, 300) becomes
        // scrollTo(0, 300).
        int scrollToX = mHorizontalScrollEnabled ? l : 0;
        int scrollToY = mVerticalScrollEnabled ? t : 0;

        if (!(mHorizontalScrollEnabled && mVerticalScrollEnabled)) {
            try {
                // scrollTo calls back into this method; on that call the locked axis is already 0.
                // Any StackOverflowError from the repeated calls is logged rather than propagated.
                scrollTo(scrollToX, scrollToY);
            } catch (StackOverflowError e) {
                LogUtil.e(e.getMessage());
            }
        }

        // super always receives the original offsets, not the corrected ones.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public boolean isHorizontalScrollEnabled() {
        return mHorizontalScrollEnabled;
    }

    public boolean isVerticalScrollEnabled() {
        return mVerticalScrollEnabled;
    }

    public void setHorizontalScrollEnabled(boolean enable) {
        mHorizontalScrollEnabled = enable;
    }

    public void setVerticalScrollEnabled(boolean enable) {
        mVerticalScrollEnabled = enable;
    }

    @Override
    public boolean onLongClick(View v) {
        LogUtil.d();

        // Android 4.1未満では長押しを消費する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 16, returning true consumes the long press so the WebView's default
            // long-press handling does not run; on API 16 and later, returning false lets it run.
            return true;
        } else {
            return false;
        }
    }

    public void setAteamRewardListener(AteamIdRewardListener listener) {
        this.mAteamRewardListener = listener;
    }

    public AteamIdRewardListener getAteamRewardListener() {
        return mAteamRewardListener;
    }
}
