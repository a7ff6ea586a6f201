/*
 * Robolectric tests of MainActivity's start-up and title screen: the opening movie, the order in
 * which Back is handled, the one-time notification prompt, restoring a saved Facebook token, and
 * the options menu in release and debuggable builds. Each test launches through AppDriver and
 * drives the UI with the private helpers at the end of the class. Those helpers dispatch events
 * and then idle the main looper, so posted work has run before anything is asserted. reset clears
 * the static Facebook session, its cached token and the debuggable flag, because these outlive a
 * single activity.
 */
package com.pririzo.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.facebook.Session;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.pririzo.AppDriver;
import com.pririzo.PreferenceManager;
import com.pririzo.api.DarknessApiClient;
import com.pririzo.controller.LoadingViewController;
import com.pririzo.fragment.TitleFragment;

import jp.co.evbelio.util.ApplicationUtil;
import jp.pririzo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Menu item id of the graphics-boost toggle; the other ids (2, 5, 11, 12, 14) are written
	 * inline.
	 */
	private static final int GFX = 13;
	/**
	 * App-wide settings store; tests read the notification, hardware-acceleration and UUID values
	 * back from it.
	 */
	private final PreferenceManager pm = PreferenceManager.getInstance();

	/**
	 * Runs both before and after each test, so a failing test can't leave the session or the flag
	 * set by debuggableMenuAddsTestItems for the next one.
	 */
	@Before
	@After
	public void reset() {
		Session.setActiveSession(null);
		new Session(RuntimeEnvironment.getApplication()).closeAndClearTokenInformation();
		RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
	}

	/** The opening movie plays at launch; Back stops it and the title and prompt show. */
	@Test
	public void launchPlaysOpeningMovieAndBackOpensTitle() {
		// launch leaves the movie on screen, so there is no TitleFragment and no dialog yet.
		MainActivity a = AppDriver.launch();
		VideoView v = a.findViewById(R.id.videoView);
		assertEquals(View.VISIBLE, a.findViewById(R.id.movieView).getVisibility());
		assertTrue(shadowOf(v).getVideoURIString().endsWith("jp.pririzo/raw/mov_op"));
		assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
		assertTrue(a.findViewById(R.id.loadingImage).getBackground() instanceof AnimationDrawable);
		assertFalse(title(a));
		assertNull(dialog());
		// back returns whether the down event was handled; true here means the movie screen
		// consumed it.
		assertTrue(back(a));
		assertEquals(View.GONE, a.findViewById(R.id.movieView).getVisibility());
		assertEquals(ShadowVideoView.STOP, shadowOf(v).getCurrentVideoState());
		assertTrue(title(a));
		// The dialog that now appears is the first-launch notification prompt.
		assertNotNull(dialog());
	}

	/** A tap on the prepared movie, its end or a playback error opens the title. */
	@Test
	public void movieTapEndOrErrorOpensTitle() {
		MainActivity a = AppDriver.launch();
		VideoView v = a.findViewById(R.id.videoView);
		// A tap before the video is prepared is ignored, so the title must not open yet.
		tap(v);
		assertFalse(title(a));
		// Calling the captured listener directly makes the player count as ready.
		shadowOf(v).getOnPreparedListener().onPrepared(null);
		tap(v);
		assertTrue(title(a));
		// Each exit path starts from a fresh launch, so it is checked from the movie state.
		a = AppDriver.launch();
		video(a).getOnCompletionListener().onCompletion(null);
		AppDriver.idle();
		assertTrue(title(a));
		a = AppDriver.launch();
		// Returning true tells VideoView that the error is handled by the app.
		assertTrue(video(a).getOnErrorListener().onError(null, 1, 0));
		AppDriver.idle();
		assertTrue(title(a));
		assertEquals(View.GONE, a.findViewById(R.id.movieView).getVisibility());
	}

	/** The first launch asks about notifications; "yes" is saved and not asked again. */
	@Test
	public void firstLaunchAsksNotificationsOnce() {
		MainActivity a = AppDriver.openTitle();
		AlertDialog d = dialog();
		assertEquals(a.getString(R.string.notification_confirmation_message), msg());
		// Not cancelable, so the user has to answer yes or no.
		assertFalse(shadowOf(d).isCancelable());
		click(BUTTON_POSITIVE);
		assertTrue(pm.isNotificationEnabled(a));
		// Reaching the title again shows no new dialog; the latest dialog is still the same
		// instance.
		AppDriver.openTitle();
		assertSame(d, dialog());
		assertTrue(pm.isNotificationEnabled(a));
	}

	/** "No" is saved off and not asked again. */
	@Test
	public void declinedNotificationsStayOff() {
		MainActivity a = AppDriver.openTitle();
		AlertDialog d = dialog();
		click(BUTTON_NEGATIVE);
		// needNotificationSetting false means the answer is recorded, so the prompt is skipped
		// from now on.
		assertFalse(pm.needNotificationSetting(a));
		AppDriver.openTitle();
		assertSame(d, dialog());
		assertFalse(pm.isNotificationEnabled(a));
	}

	/** With no saved token the title opens no Facebook session. */
	@Test
	public void titleWithoutSavedTokenOpensNoSession() {
		assertTrue(title(AppDriver.openTitle()));
		assertNull(Session.getActiveSession());
	}

	/** A saved token opens the session and is removed; an open session leaves a new token be. */
	@Test
	public void savedTokenOpensSessionAndIsRemoved() {
		MainActivity a = AppDriver.launch();
		// The token goes into the activity's own private preferences before Back opens the title,
		// where it is read.
		SharedPreferences p = a.getPreferences(Context.MODE_PRIVATE);
		p.edit().putString("access_token", "tok1").commit();
		back(a);
		Session s = Session.getActiveSession();
		assertTrue(s.isOpened());
		assertEquals("tok1", s.getAccessToken());
		// The key is removed once applied, so the token is restored only once.
		assertFalse(p.contains("access_token"));
		a = AppDriver.launch();
		a.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "tok2").commit();
		back(a);
		// With a session already open, the second token is not used: the active session is the
		// same object and tok2 stays stored.
		assertSame(s, Session.getActiveSession());
		assertEquals("tok2", a.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
	}

	/** Release menu: graphics boost off at once / on after yes, version and user hash. */
	@Test
	public void optionsMenuGraphicsVersionAndUserHash() {
		MainActivity a = AppDriver.openTitle();
		Menu m = menu(a);
		// Release build: three items, ids 11, 12 and GFX.
		assertEquals(3, m.size());
		select(a, m, GFX);
		// The first toggle asks with the gfxboost_on text; No turns acceleration off, and Yes on
		// the next toggle turns it back on.
		assertEquals(a.getString(R.string.title_menu_gfxboost_on), msg());
		click(BUTTON_NEGATIVE);
		assertFalse(pm.isHardwareAccelerated(a));
		select(a, m, GFX);
		click(BUTTON_POSITIVE);
		assertTrue(pm.isHardwareAccelerated(a));
		// webView inflates a fresh fragment_web_view, so its layer type shows how a new page is
		// set up from the saved choice.
		assertEquals(View.LAYER_TYPE_HARDWARE, webView(a).getLayerType());
		// When acceleration is on, the toggle turns it off at once; the message only reports the
		// change.
		select(a, m, GFX);
		assertEquals(a.getString(R.string.title_menu_gfxboost_off), msg());
		assertEquals(View.LAYER_TYPE_SOFTWARE, webView(a).getLayerType());
		select(a, m, 11);
		assertEquals(ApplicationUtil.getAppVersionName(a), msg());
		select(a, m, 12);
		assertEquals(DarknessApiClient.getDarknessDeviceId(a), msg());
		// The user hash is 64 lowercase hex characters, i.e. 32 bytes.
		assertTrue(msg().matches("[0-9a-f]{64}"));
	}

	/** A debuggable build adds App Detail, UUID and the test suite, and tags the version. */
	@Test
	public void debuggableMenuAddsTestItems() {
		MainActivity a = AppDriver.openTitle();
		// Setting the flag after launch still counts, because onCreateOptionsMenu reads it each
		// time it is called.
		a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Menu m = menu(a);
		// The debuggable build adds ids 2, 5 and 14 to the three release items.
		assertEquals(6, m.size());
		select(a, m, 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		// Opens the system app-details screen for this package.
		assertEquals("package:jp.pririzo", i.getDataString());
		select(a, m, 5);
		assertEquals(pm.getUuid(a), msg());
		select(a, m, 11);
		// Debuggable builds put "JP " in front of the version.
		assertEquals("JP " + ApplicationUtil.getAppVersionName(a), msg());
		int n = MediationTestSuite.getLaunchCount();
		select(a, m, 14);
		// The test-suite item is checked by its launch count rising by exactly one.
		assertEquals(n + 1, MediationTestSuite.getLaunchCount());
		// An id that isn't in the menu makes onOptionsItemSelected throw instead of returning
		// false.
		assertThrows(IllegalArgumentException.class, () -> a.onOptionsItemSelected(new RoboMenuItem(99)));
	}

	/** Back is swallowed by the loading view, then stops the movie, then goes to the system. */
	@Test
	public void backOrderLoadingMovieSystem() {
		MainActivity a = AppDriver.launch();
		// While the loading view shows, Back is consumed and the movie keeps playing.
		LoadingViewController.getInstance().visible();
		assertTrue(back(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.movieView).getVisibility());
		LoadingViewController.getInstance().invisible();
		assertTrue(back(a));
		assertTrue(title(a));
		// On the title screen Back is left to the system, so the next press finishes the activity.
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	/**
	 * Sends down and then up, like a real key press; only the down event's handled flag is
	 * returned, unlike AppDriver.pressBack, which sends down only.
	 */
	private static boolean back(MainActivity a) {
		boolean handled = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
		return handled;
	}

	private static boolean title(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof TitleFragment;
	}

	private static ShadowVideoView video(MainActivity a) {
		return shadowOf((VideoView) a.findViewById(R.id.videoView));
	}

	private static void tap(View v) {
		// A single ACTION_UP at (0, 0) is the tap; time and meta-state values are zero.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		AppDriver.idle();
	}

	private static AlertDialog dialog() {
		// Robolectric keeps the latest AlertDialog across activities, which lets tests compare
		// instances after a relaunch.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String msg() {
		// valueOf turns a null message into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	private static void click(int which) {
		dialog().getButton(which).performClick();
		AppDriver.idle();
	}

	private static Menu menu(MainActivity a) {
		// RoboMenu lets the test build the menu without an action bar; onCreateOptionsMenu fills
		// it as it would at runtime.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	private static void select(MainActivity a, Menu m, int id) {
		assertTrue(a.onOptionsItemSelected(m.findItem(id)));
		AppDriver.idle();
	}

	private static View webView(MainActivity a) {
		// Inflated with no parent, so it reflects only what the layout and its setup give a new
		// view.
		return LayoutInflater.from(a).inflate(R.layout.fragment_web_view, null).findViewById(R.id.browser);
	}
}
