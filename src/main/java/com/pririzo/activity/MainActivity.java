/*
 * Hosts the app's single screen: onCreate restores stored IDs, wires up the loading view, in-app
 * billing, movie and BGM controllers, optional Adwares tracking and the AteamId wrapper, then
 * plays the opening movie. The title fragment, the push-notification prompt and the Facebook
 * session are all deferred until that movie completes or fails. Billing runs as an asynchronous
 * chain: setup, then an inventory query that keeps only this player's purchases in
 * mNeedConsumePurchases, then a consume pass whose results are reported through DarknessBilling on
 * a background thread. Media is paused on pause/stop and resumed only once the window has focus.
 * Activity results, menu items and the back key are routed to fragments found by tag or container
 * id.
 */
package com.pririzo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.pririzo.Config;
import com.pririzo.PreferenceManager;
import com.pririzo.api.AteamIdProviderWrapper;
import com.pririzo.api.DarknessApiClient;
import com.pririzo.api.DarknessApiException;
import com.pririzo.api.NewAteamIdProvider;
import com.pririzo.controller.BgmController;
import com.pririzo.controller.LoadingViewController;
import com.pririzo.controller.MovieController;
import com.pririzo.fragment.MainFragment;
import com.pririzo.fragment.PurchaseFragment;
import com.pririzo.fragment.TitleFragment;
import com.pririzo.fragment.WebViewFragment;
import com.pririzo.listener.MovieListener;
import com.pririzo.purchase.CompleteSavedAllPurchaseTask;
import com.pririzo.purchase.DarknessBilling;
import com.pririzo.resource.PurchaseItem;
import com.pririzo.resource.ResourceManager;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import jp.co.evbelio.android.provider.AteamIdProvider;
import jp.co.evbelio.jakomo.OAuth;
import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.sdk.adware.Adwares;
import jp.co.evbelio.util.ApplicationUtil;
import jp.co.evbelio.util.LogUtil;
import jp.pririzo.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FragmentActivity so getSupportFragmentManager is available; the result, menu and
 * back-key handlers all find their fragments through it.
 */
public class MainActivity extends FragmentActivity {
	protected static final String TAG = "MainActivity";

	/**
	 * Currency passed to Adwares: JPY only when the package equals jp_package_name, USD for every
	 * other package.
	 */
	private static final String CURRENCY_ISO_USA = "USD";
	private static final String CURRENCY_ISO_JAPAN = "JPY";

	/**
	 * Menu ids must stay distinct, because onOptionsItemSelected switches on them and throws for
	 * any id it does not match.
	 */
	private static final int MENU_ID_SHOW_UUID = 5;
	private static final int MENU_ID_APP_DETAIL = 2;
	private static final int MENU_ID_NOTIFICATION = 10;
	private static final int MENU_ID_APP_VER = 11;
	private static final int MENU_ID_UNIQUE_ID = 12;
	private static final int MENU_ID_GFX_MODE = 13;

	private static final int MENU_ID_MEDIATION_TEST_SUITE = 14;

	/**
	 * Stays null when initializeBilling returns early for the two excluded package names, and is
	 * set back to null in onDestroy after dispose.
	 */
	private IabHelper mInAppBillingHelper;
	/**
	 * Written by the inventory-query callback and taken (then nulled) by
	 * consumePurchaseInventoryIfNeed. Null means nothing is pending or the list was already handed
	 * off; an empty list means the query succeeded with nothing to consume, which instead triggers
	 * a resend of saved purchases.
	 */
	private List<Purchase> mNeedConsumePurchases;

	// Media is only resumed from onResume once the window has had focus.
	private boolean mHasFocus = false;

	/**
	 * Non-null only in promotion mode, so every call on it is guarded by a null check.
	 */
	private Adwares mAdwares;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		LogUtil.d("savedInstanceState = " + (savedInstanceState == null ? "null" : "not null") );
		super.onCreate(savedInstanceState);
		LogUtil.d();
		
		// Created but never executed.
	  	new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
	  	};

		PreferenceManager.getInstance().restoreUuid(this.getApplicationContext());

		// The layout must be inflated before initLoadingView, which looks up loadingImage by id.
		setContentView(R.layout.main);

		// Portrait, following the sensor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		initLoadingView();
		// Only starts setup; the inventory query and consumption happen later in the setup
		// listener.
		initializeBilling();

		MovieController.init(this);
		BgmController.getInstance().refresh();
		
		if (Config.isPromotionMode()) {
			mAdwares = Adwares.getInstance(this);
			// Forwards the saved state so Adwares can restore its own state on recreation.
			mAdwares.onCreate( savedInstanceState );
		}

		AteamIdProviderWrapper.init( this );
		// Runs last: the title fragment and the later prompts are started from the movie listener,
		// not from here.
		playOpeningMovie();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d();
		// dispose can throw IllegalArgumentException; it is logged so destruction carries on.
		try {
			if (mInAppBillingHelper != null) {
				mInAppBillingHelper.dispose();
				mInAppBillingHelper = null;
			}
		} catch (IllegalArgumentException e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.d();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.d();
		// pauseMedia runs from both onPause and onStop.
		pauseMedia();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d();
		LogUtil.d("Request Code: " + requestCode);

		switch (requestCode) {
		// Only when handleActivityResult reports that the helper handled the result is the order
		// processed, either by the visible PurchaseFragment or by re-querying inventory.
		case PurchaseFragment.REQUEST_CODE_PURCHASE:
			// In-app billing v3 purchase result.
			if (mInAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
				PurchaseFragment purchaseFragment = (PurchaseFragment) getSupportFragmentManager()
						.findFragmentByTag(PurchaseFragment.TAG);
				if (purchaseFragment != null){
					purchaseFragment.processRecentOrder();
				} else {
					// No PurchaseFragment: consume the inventory directly.
					consumePurchaseInventory();
				}

				LogUtil.d("Purchase handled by IABv3.");
			}

			break;

		// resultCode holds one value, so at most one of the login, billing-completed and canceled
		// branches below runs.
		case OAuth.REQUEST_CODE:
			// AteamID OAuth result.
			if (OAuth.RESULT_LOGIN == resultCode) {
				LogUtil.d("oauth success.");

				try {
					// Either failure logs the user out instead of leaving a half-refreshed login.
					AteamIdProvider.getInstance().onLoginSuccess();
				} catch (JakomoException e) {
					LogUtil.e("AteamId: Error with ateamid refresh.", e);
					// log out in case ateamuid is borked.
					AteamIdProvider.getInstance().logout();
				} catch (DarknessApiException e) {
					LogUtil.w("AteamId: Darkness API error. Probably network error.", e);
					// log out in case ateamuid is borked.
					AteamIdProvider.getInstance().logout();
				}

				// make sure we're reloading
				WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager()
						.findFragmentByTag(WebViewFragment.TAG);
				if (webViewFragment != null){
					webViewFragment.refreshSession();
					webViewFragment.getWebView().reload();
				}
			}

			// 課金も行われている場合
			if (OAuth.RESULT_BILLING_COMPLETED == resultCode) {
				LogUtil.d("OAuth Billing Completed");

				PurchaseFragment purchaseFragment = (PurchaseFragment) getSupportFragmentManager()
						.findFragmentByTag(PurchaseFragment.TAG);
				if(purchaseFragment != null){
					purchaseFragment.processRecentOrder();
				}

				// The completion dialog is shown even when no PurchaseFragment is present.
				showButtonDialog( getString( R.string.purchase_complete_title ), getString( R.string.purchase_complete_message ) );
				LogUtil.d("Purchase handled by AteamID.");
			}
			else if (OAuth.RESULT_CANCELED == resultCode) {
				LogUtil.d("oauth canceled.");

				// ATEAMIDパーミッションが有効になっていない
				if( !PreferenceManager.getInstance().hasAteamIdPermissionActivated(this) ) {
					return;
				}
				// ATEAMID未インスタンス化
				if( !AteamIdProvider.hasInstance() ) {
					return;
				}
				// 仮ユーザ(non-registered user)
				if(!AteamIdProvider.getInstance().isRegisteredUserLoggedIn()) {
					return;
				}

				// Reached only for a registered AteamId user with the permission active; the
				// pending order is then dropped.
				PurchaseFragment purchaseFragment = (PurchaseFragment) getSupportFragmentManager()
						.findFragmentByTag(PurchaseFragment.TAG);
				if(purchaseFragment != null){
					purchaseFragment.clearLastOrder();
				}
			}

			break;

		default:
			// Request codes not handled above go to the framework and then to the active Facebook
			// session, if one exists.
			super.onActivityResult(requestCode, resultCode, data);
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			}
			break;
		}
	}

	/**
	 * Only writes the enabled flag to PreferenceManager; any exception is logged and swallowed so
	 * the menu and dialog handlers calling this cannot crash.
	 */
	void registRemoteNotification() {
		try {
			PreferenceManager.getInstance().setNotificationEnabled(this, true);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Mirror of registRemoteNotification, writing false.
	 */
	void unregistRemoteNotification() {
		try {
			PreferenceManager.getInstance().setNotificationEnabled(this, false);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**********************************************************************************
	 * START SETUP CODE
	 **********************************************************************************/
	private void initLoadingView() {
		ImageView imageView = (ImageView) findViewById(R.id.loadingImage);
		imageView.setImageResource(R.drawable.loading_img);
		imageView.setBackgroundResource(R.drawable.loading_img);

		LoadingViewController.init(this);
	}

	private void initTitleFragment() {
		// replace removes whatever fragment currently sits in R.id.fragment.
		final TitleFragment fragment = new TitleFragment();

		FragmentTransaction trans = getSupportFragmentManager()
				.beginTransaction();
		trans.replace(R.id.fragment, fragment);

		try {
			// Under commitAllowingStateLoss the replacement is not recorded in saved state, so it
			// can be lost if the activity is recreated.
			trans.commit();
		} catch (IllegalStateException e) {
			// Fall back when the state has already been saved.
			trans.commitAllowingStateLoss();
		}
	}

	/**********************************************************************************
	 * Initialize Movie
	 **********************************************************************************/
	private void playOpeningMovie() {
		// The listener is set before play so completion or error is not missed; both paths run the
		// same three steps, and onPrepared does nothing.
		MovieController.getInstance().setMovieListener(new MovieListener() {
			@Override
			public void onError(int what, int extra) {
				//Bad video
				initTitleFragment();
				confirmReceiveNotifications();
				LogUtil.d( "AteamID checkpoint" );
				prepareFacebook();
			}

			@Override
			public void onPrepared() {

			}

			@Override
			public void onCompletion() {
				// Movie is done, open up the Title Screen
				initTitleFragment();
				confirmReceiveNotifications();
				LogUtil.d( "AteamID checkpoint" );
				prepareFacebook();
			}
		});

		String filename = "mov_op";
		String path = "android.resource://" + getPackageName() + "/raw/"
				+ filename;
		MovieController.getInstance().play(Uri.parse(path));
	}

	/**********************************************************************************
	 * Options Menu
	 **********************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The two version checks split at API 16, so exactly one of the notification and graphics
		// items appears; the version and user-hash items always appear.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			menu.add(0, MENU_ID_NOTIFICATION, 0, getString(R.string.title_menu_notification_text));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			menu.add(0, MENU_ID_GFX_MODE, 0, getString(R.string.title_menu_gfxboost_text));
		}
		menu.add(0, MENU_ID_APP_VER, 0, getString(R.string.title_menu_version_text));
		menu.add(0, MENU_ID_UNIQUE_ID, 0, getString(R.string.title_menu_userhash_text));

		// Debug-only items, shown when the build is debuggable.
		if (isTestingMode()) {
			menu.add(0, MENU_ID_APP_DETAIL, 0, "App Detail");
			menu.add(0, MENU_ID_SHOW_UUID, 0, "UUID");
			menu.add(0, MENU_ID_MEDIATION_TEST_SUITE, 0, "Mediation Test Suite");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_APP_DETAIL: {
			String packageName = this.getPackageName();
			Intent intent = new Intent();

			int sdkVersion = Build.VERSION.SDK_INT;
			// API 9 and later open the settings screen through a package: URI. Older versions
			// launch InstalledAppDetails directly, and the extra key is "pkg" on API 8 and
			// "com.android.settings.ApplicationPkgName" below that.
			if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:" + packageName));
			} else {
				final String appPkgName = (sdkVersion == Build.VERSION_CODES.FROYO ? "pkg"
						: "com.android.settings.ApplicationPkgName");
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClassName("com.android.settings",
						"com.android.settings.InstalledAppDetails");
				intent.putExtra(appPkgName, packageName);
			}

			this.startActivity(intent);
		}
			return true;
		case MENU_ID_NOTIFICATION: {
			try {
				// Flips the stored flag and shows a dialog describing the new state: enabled
				// becomes off, disabled becomes on.
				boolean isEnable = PreferenceManager.getInstance().isNotificationEnabled(this);
				if( isEnable ) {
					unregistRemoteNotification();
					showButtonDialog(
							getString(R.string.title_menu_notification_text),
							getString(R.string.title_menu_notification_off)
							);
				} else {
					registRemoteNotification();
					showButtonDialog(
							getString(R.string.title_menu_notification_text),
							getString(R.string.title_menu_notification_on)
							);
				}

			} catch (NullPointerException e) {
				LogUtil.e(e);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
			return true;
		case MENU_ID_APP_VER: {
			String packageName = this.getPackageName();
			String versionName = ApplicationUtil.getAppVersionName(this);
			// The region prefix appears only in debuggable builds. For example, a package matching
			// kr_package_name shows "KR " followed by the version name, and an unmatched package
			// shows "Unknown ".
			if (ApplicationUtil.isDebuggable(this)) {
				if(this.getString(R.string.jp_package_name).equals(packageName)) {
					versionName = "JP " + versionName;
				} else if(this.getString(R.string.jp_kddi_package_name).equals(packageName)) {
					versionName = "JP-KDDI " + versionName;
				} else if(this.getString(R.string.com_package_name).equals(packageName)) {
					versionName = "EN " + versionName;
				} else if(this.getString(R.string.kr_package_name).equals(packageName)) {
					versionName = "KR " + versionName;
				} else if(this.getString(R.string.kr_skm_package_name).equals(packageName)) {
					versionName = "KR-SKM " + versionName;
				} else {
					versionName = "Unknown " + versionName;
				}
			}
			showButtonDialog(getString(R.string.title_menu_version_text),
					 versionName);
		}
			return true;
		case MENU_ID_UNIQUE_ID:
			showButtonDialog(getString(R.string.title_menu_userhash_text),
							 DarknessApiClient.getDarknessDeviceId(this));
			return true;
		case MENU_ID_GFX_MODE:
			// Turning acceleration off applies at once with a dialog; turning it on goes through
			// showConfirmGraphicsSwitchDialog.
			if (PreferenceManager.getInstance().isHardwareAccelerated(this)) {
				PreferenceManager.getInstance().setHardwareAccelerated(this, false);
				String graphicsAppendix = "";
				// The relaunch note is added only while a WebViewFragment fills
				// fragment_main_screen, giving "<off text>\n<relaunch text>".
				if ( getSupportFragmentManager().findFragmentById(R.id.fragment_main_screen) instanceof WebViewFragment ) {
					graphicsAppendix = String.format("\n%s", getString(R.string.generic_apply_on_relaunch));
				}
				showButtonDialog(
						getString(R.string.title_menu_gfxboost_text),
						String.format(
								"%s%s",
								getString(R.string.title_menu_gfxboost_off),
								graphicsAppendix
								)
						);
			} else {
				showConfirmGraphicsSwitchDialog();
			}
			return true;
		case MENU_ID_SHOW_UUID: {
			PreferenceManager preferenceManager = PreferenceManager.getInstance();
			String uuid = preferenceManager.getUuid( this.getApplicationContext() );
			showButtonDialog("UUID info", uuid);
		}
			return true;
		case MENU_ID_MEDIATION_TEST_SUITE:
			MediationTestSuite.launch(this);
			return true;
		}

		// Any id not matched above throws instead of being passed to super.
		throw new IllegalArgumentException("unknown menu id : " + item.getItemId());
	}

	/**********************************************************************************
	 * Permission
	 **********************************************************************************/

	/**
	 * ユーザにPUSH通知受信の許可を取る
	 */
	private void confirmReceiveNotifications() {
		// Asks the user only when PreferenceManager says a choice is still needed; otherwise it
		// re-applies an existing enabled setting.
		PreferenceManager pm = PreferenceManager.getInstance();
		if (pm.needNotificationSetting(this)) {
			showConfirmNotificationsDialog();
		} else {
			if( pm.isNotificationEnabled(this) ) {
				registRemoteNotification();
			}
		}
	}

	/**
	 * 通知するか確認ダイアログを表示する
	 */
	private void showConfirmNotificationsDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.notification_confirmation_message);
		alert.setPositiveButton(R.string.notification_confirmation_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						registRemoteNotification();
					}
				});
		alert.setNegativeButton(R.string.notification_confirmation_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unregistRemoteNotification();
					}
				});
		// Not cancelable, so the user must pick yes or no, and both buttons write the preference.
		alert.setCancelable(false);
		alert.create().show();
	}

	private void showConfirmGraphicsSwitchDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.title_menu_gfxboost_text);
		alert.setMessage(R.string.title_menu_gfxboost_on);

		// Captured because inside the listener `this` refers to the click listener, not the
		// activity.
		final Context context = this;
		alert.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				PreferenceManager.getInstance().setHardwareAccelerated(context, true);

				Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_main_screen);
				if (mainFragment instanceof WebViewFragment) {
					showButtonDialog(
							getString(R.string.title_menu_gfxboost_text),
							getString(R.string.generic_apply_on_relaunch)
					);
				}
			}
		});
		// No only dismisses the dialog and leaves the stored setting unchanged.
		alert.setNegativeButton(R.string.generic_no, null);

		alert.setCancelable(false);
		alert.create().show();
	}

	/**
	 * Plain one-button dialog; OK has no listener and just dismisses.
	 */
	private void showButtonDialog(String title, String message) {
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}

	/**********************************************************************************
	 * RESUME/PAUSE: Application Life Cycle
	 **********************************************************************************/
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d();

		pauseMedia();

		// Adwares is paused after media, and only in promotion mode.
		if(mAdwares != null) mAdwares.onPause();
	}

	private void pauseMedia() {
		MovieController.getInstance().pause();
		BgmController.getInstance().stop();
		// Clears the can-play flag, which resumeMedia sets again before calling play.
		BgmController.getInstance().setCanPlay(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d();

		if(mAdwares != null) mAdwares.onResume();

		// Check if access denied
		AteamIdProviderWrapper.notifyAccessIfNeed();

		// If the window has no focus yet, onWindowFocusChanged resumes media when focus arrives.
		if (mHasFocus) {
			resumeMedia();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LogUtil.d();
		// Recorded on every change so onResume knows whether the window is already focused.
		mHasFocus = hasFocus;

		if (hasFocus) {
			resumeMedia();
			// Force full screen on API levels 9 and 10.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Passes the incoming intent to NewAteamIdProvider as a login result.
	 * @param newIntent
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// The new intent is handed over as a login result, then stored so later getIntent calls
		// return it instead of the launch intent.
		NewAteamIdProvider.getInstance().onLoginSuccess(newIntent);
		setIntent(newIntent);
	}

	private boolean isTestingMode() {
		return ApplicationUtil.isDebuggable(this);
	}

	private void resumeMedia() {
		// The can-play flag is set before play, because pauseMedia cleared it.
		BgmController.getInstance().setCanPlay(true);
		BgmController.getInstance().play();
		MovieController.getInstance().resume();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a back-key down is offered to onClickBackButton; if that returns true the event is
		// consumed, and up events and other keys go to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& this.onClickBackButton()) {
			return true;
		}

		try {
			return super.dispatchKeyEvent(event);
		} catch (IllegalArgumentException e) {
			// The object used in the key event does not exist.
			LogUtil.e(e);
			// Reports the event as handled after logging, so the exception does not propagate.
			return true;
		}
	}

	/**
	 * May return null; see mInAppBillingHelper.
	 */
	public IabHelper getInAppBillingHelper() {
		return mInAppBillingHelper;
	}

	private void initializeBilling() {
		// These two package builds skip in-app billing entirely, leaving the helper null.
		if (this.getString(R.string.jp_kddi_package_name).equals(this.getPackageName()) ||
				this.getString(R.string.kr_skm_package_name).equals(this.getPackageName())) {
			return;
		}

		mInAppBillingHelper = new IabHelper(getApplicationContext(), "");

		mInAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {

				LogUtil.d("IAB Setup finished.");

				// 3: billing unavailable
				if (result.getResponse() == 3) {
					LogUtil.w("IABilling v3 Unavailable.");
					return;
				}

				consumePurchaseInventory();
			}
		});
	}

	/**
	 * Called from the inventory callback and publicly. It does nothing until both a pending list
	 * and a ResourceManager instance exist, so the list stays stored for a later call.
	 */
	public void consumePurchaseInventoryIfNeed() {
		if (mNeedConsumePurchases == null)
			return;

		if (!ResourceManager.hasInstance())
			return;


		// The field is cleared before consuming so a repeat call cannot consume the same purchases
		// twice.
		final List<Purchase> purchases = mNeedConsumePurchases;
		mNeedConsumePurchases = null;

		if (purchases.size() > 0) {
			LogUtil.d("There are " + purchases.size() + " unconsumed item(s).");
			try {
				mInAppBillingHelper.consumeAsync(purchases,
						new IabHelper.OnConsumeMultiFinishedListener() {
					@Override
					public void onConsumeMultiFinished(final List<Purchase> purchases,
							final List<IabResult> results) {

						LogUtil.d( "Item Consumption processing finished." );
						// The DarknessBilling calls run on a background thread rather than in the
						// consume callback.
						new AsyncTask<String,Integer,String>() {
							@Override
							protected String doInBackground(String... params) {
								// Walks purchases and results in step, relying on one result per
								// purchase in the same order.
								ListIterator<Purchase> purchaseIt = purchases.listIterator();
								ListIterator<IabResult> resultIt = results.listIterator();
								int failCount = 0;
								DarknessBilling billing = new DarknessBilling( getApplicationContext() );

								while(purchaseIt.hasNext()) {
									Purchase purchase = purchaseIt.next();
									IabResult result = resultIt.next();

									// A failed consume is reported with its response code and
									// order id and skipped; a successful one is completed with its
									// original JSON and signature.
									if (result.isFailure()) {
										LogUtil.w("Error while consuming item order #" + purchase.getOrderId() + ". Reason: " + result.getMessage());
										++ failCount;
										billing.notifyConsumeFailed(result.getResponse(), purchase.getOrderId());
										continue;
									}

									billing.completePurchase(purchase.getOriginalJson(), purchase.getSignature());
								}

								if (failCount > 0) {
									LogUtil.d("Failed to consume " + failCount + " out of " + purchases.size() + " pending item(s).");
								}

								LogUtil.d("End consumption flow.");
								return null;
							}
						}.execute();
					}
				});
			} catch (IllegalStateException e) {
				// The pending list has already been cleared, so these purchases are retried only
				// after a new inventory query.
				LogUtil.e(e);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		} else {
			// When nothing needs consuming, purchases already saved by DarknessBilling are resent
			// instead; a false result only logs a warning.
			if(DarknessBilling.hasSavedPurchase(this)) {
				new CompleteSavedAllPurchaseTask(getApplicationContext()) {
					@Override
					protected void onPostExecute(Boolean result) {
						if(!result) {
							LogUtil.w("Billing: Send unsent billing was failed.");
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Consume the Purchase Inventory.
	 * Used to initialize on first launch or to consume pending payments on
	 * later launches
	 */
	private void consumePurchaseInventory() {
		// On query failure it returns and leaves mNeedConsumePurchases unchanged. On success it
		// replaces the field with the filtered list and calls consumePurchaseInventoryIfNeed,
		// which may still defer.
		LogUtil.d("Setup successful. Querying inventory.");

		try {
			mInAppBillingHelper
					.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							LogUtil.d();

							if (result.isFailure()) {
								LogUtil.w("Failed to query inventory. Reason: " + result.getMessage());
								return;
							}

							LogUtil.d("Query inventory was successful.");

							List<Purchase> purchaseInventory = new ArrayList<Purchase>();
							// Saved player id used to filter the inventory; 0 disables filtering
							// in shouldConsumePurchase.
							long savedPlayerId = PreferenceManager.getInstance().getPlayerId(getApplicationContext());
							for (Purchase purchase : inventory.getAllPurchases()) {
								if(shouldConsumePurchase(purchase, savedPlayerId)) {
									purchaseInventory.add(purchase);
								}
							}

							mNeedConsumePurchases = purchaseInventory;

							LogUtil.d("Pending Inventory: "
									+ mNeedConsumePurchases.size());

							consumePurchaseInventoryIfNeed();
						}

					});
		} catch (IllegalStateException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Examples: saved id 0 gives true; an empty or null payload gives true; payload
	 * {"playerId":42} gives true with saved id 42 and false with saved id 7. A payload that is not
	 * JSON, or has no numeric playerId, makes getLong or the constructor throw JSONException and
	 * gives true.
	 */
	private static boolean shouldConsumePurchase(Purchase purchase, long savedPlayerId) {

		if(savedPlayerId == 0) return true;

		// Skip purchases whose developer payload names another player.
		String developerPayload = purchase.getDeveloperPayload();
		if(developerPayload == null || developerPayload.length() == 0) return true;

		try {
			JSONObject purchaseJson = new JSONObject( developerPayload );
			long playerId = purchaseJson.getLong("playerId");
			return playerId == savedPlayerId;
		} catch (JSONException e) {
			// always return true in case anything goes wrong.
			return true;
		}
	}

	/**********************************************************************************
	 * Handle Activity Events
	 **********************************************************************************/

	private boolean onClickBackButton() {
		// Checks run in priority order, and each one that applies consumes the key. A visible
		// loading view swallows back, a visible movie is stopped, a visible announce view is
		// hidden, and a WebViewFragment inside MainFragment goes back a page. False lets the
		// default back behaviour run.
		View loadingView = findViewById(R.id.loadingView);
		if (loadingView.getVisibility() == View.VISIBLE) {
			return true;
		}

		View movieView = findViewById(R.id.movieView);
		if (movieView.getVisibility() == View.VISIBLE) {
			MovieController.getInstance().stop();
			return true;
		}

		View announceView = findViewById(R.id.announceView);
		// The null check lets this run on layouts without an announceView.
		if( announceView != null && announceView.getVisibility() == View.VISIBLE ) {
			announceView.setVisibility(View.GONE);
			return true;
		}

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (fragment instanceof MainFragment) {
			Fragment main = getSupportFragmentManager().findFragmentById(R.id.fragment_main_screen);
			if (main instanceof WebViewFragment) {
				WebViewFragment webFragment = (WebViewFragment) main;
				webFragment.loadBackUrl();
				return true;
			}
		}

		return false;
	}

	public void onWebViewCreate(WebView webView) {
		// Forwarded only in promotion mode; the WebView itself is not passed on.
		if(mAdwares != null) mAdwares.onWebViewCreate();
	}
	
	public void notifyMediaPurchasePoint(String productId) {
		if(mAdwares == null) return;

		// The amount comes from the matching purchase item's text, and the currency follows the
		// same package rule as CURRENCY_ISO_JAPAN.
		float purchaseAmount = getPurchaseAmount(productId);
		String currency = (getPackageName().equals(getString(R.string.jp_package_name)) ? CURRENCY_ISO_JAPAN : CURRENCY_ISO_USA);
		
		mAdwares.onPurchaseCompleted(productId, purchaseAmount, currency);
	}
	
	private float getPurchaseAmount(String productId) {
		// Scans the purchase items for the product id. The first match has every character except
		// digits and dots stripped, so "¥1,200" parses to 1200.0 and "$4.99" to 4.99. Text that
		// still fails to parse, such as "1.2.3", gives 0, and so does a product id with no match.
		for( PurchaseItem item : ResourceManager.getInstance().getPurchaseItems() ) {
			if(productId.equals(item.getmProductId())) {
				try {
					return Float.parseFloat(item.getmAmount().replaceAll("[^\\d\\.]", ""));
				} catch(Exception e) {
					LogUtil.e(e);
					return 0;
				}
			}
		}
		return 0;
	}

    private void prepareFacebook() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String facebookToken = preferences.getString("access_token", null);
        // Runs only when no Facebook session is active yet.
        if (Session.getActiveSession() == null) {
            Session session = new Session(this);
            if (facebookToken != null) {
                // The stored token is cleared before use so this migration happens once. commit
                // writes synchronously before the session opens.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("access_token", null);
                editor.commit();
                // Builds a session from the saved token string alone, with the other token fields
                // null, and makes it the active session.
                AccessToken accessToken = AccessToken.createFromExistingAccessToken(facebookToken, null, null, null, null);
                session.open(accessToken, new Session.StatusCallback() {

                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        LogUtil.d(String.format("Facebook post-migration session state: %s", state.toString()));
                    }
                });
                Session.setActiveSession(session);
            } else {
                // false tells the SDK not to show login UI, so a session opens only if one can be
                // restored without the user.
                Session.openActiveSession(this, false, new Session.StatusCallback() {

                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        LogUtil.d(String.format("Current Facebook session state: %s", state.toString()));
                    }
                });
            }
        }
    }
}
