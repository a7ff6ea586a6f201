/*
 * Robolectric tests of the main screen after sign-in. Each setUp starts the app driver and opens
 * MainActivity on the main screen, and helpers reach the WebViewFragment's MainWebView, its shadow
 * and the JavaScript bridge registered on it. Button tests click and compare the URL last loaded
 * with the stub server's base URL plus /page/ and a key. Other tests drive the bridge as page
 * script would to check BGM, sound effects, movies and scrolling, along with the loading state,
 * back handling and the web view's settings. Each click is followed by AppDriver.idle, so work
 * posted to the main looper is done before the asserts.
 */
package com.pririzo.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.view.View;
import android.webkit.WebSettings;

import com.pririzo.AppDriver;
import com.pririzo.PreferenceManager;
import com.pririzo.activity.MainActivity;
import com.pririzo.controller.BgmController;
import com.pririzo.controller.SoundEffectController;
import com.pririzo.controller.WebViewController;
import com.pririzo.resource.ResourceManager;
import com.pririzo.stub.GameServerStub;
import com.pririzo.view.MainWebView;

import java.util.ArrayList;
import java.util.List;

import jp.pririzo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * One driver per test instance; start in setUp and stop in tearDown bracket every test.
	 */
	private final AppDriver driver = new AppDriver();
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		driver.start();
		a = AppDriver.openMainScreen();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	private MainWebView wv() {
		// Looked up again on every call, so a test that swaps the main fragment out and back still
		// reaches the current web view.
		return ((WebViewFragment) a.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG)).getWebView();
	}

	private ShadowWebView sw() {
		return shadowOf(wv());
	}

	private JavascriptBridge bridge() {
		return (JavascriptBridge) sw().getJavascriptInterface(JavascriptBridge.NAME);
	}

	/**
	 * url("home") gives BASE_URL + "/page/home", the form every page button is checked against.
	 */
	private static String url(String key) {
		return GameServerStub.BASE_URL + "/page/" + key;
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	private void click(int id) {
		v(id).performClick();
		// idle runs what the click posted to the main looper, so fragment changes and page loads
		// are done before any assert.
		AppDriver.idle();
	}

	private View panel(int id) {
		// Returns the view of the fragment held in the given container; the monster and sub-menu
		// panels are shown and hidden through this view.
		return a.getSupportFragmentManager().findFragmentById(id).getView();
	}

	private void clickLoads(int id, String key) {
		click(id);
		assertEquals(url(key), sw().getLastLoadedUrl());
	}

	private void prefs(String key, boolean on) {
		// Writes straight to the preferences file the app reads, with commit so the value is
		// stored before the next bridge call.
		a.getSharedPreferences("pririzo_preferences", Context.MODE_PRIVATE).edit().putBoolean(key, on).commit();
	}

	/** Page buttons load their URLs; monster and menu toggle one panel at a time. */
	@Test
	public void mainButtons() {
		// The main screen opens on the home page before any click.
		assertEquals(url("home"), sw().getLastLoadedUrl());
		clickLoads(R.id.main_mission, "mission");
		clickLoads(R.id.main_battle, "battle");
		clickLoads(R.id.main_summon, "summon");
		clickLoads(R.id.main_home, "home");
		View monster = panel(R.id.fragment_monster_button), menu = panel(R.id.fragment_sub_menu_button);
		assertEquals(View.GONE, monster.getVisibility());
		assertEquals(View.GONE, menu.getVisibility());
		// Opening the monster panel selects its button; opening the menu then closes the monster
		// panel, so at most one panel is visible, and a second menu click closes the menu.
		click(R.id.main_monster);
		assertEquals(View.VISIBLE, monster.getVisibility());
		assertTrue(v(R.id.main_monster).isSelected());
		click(R.id.main_menu);
		assertEquals(View.GONE, monster.getVisibility());
		assertFalse(v(R.id.main_monster).isSelected());
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertTrue(v(R.id.main_menu).isSelected());
		click(R.id.main_menu);
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(v(R.id.main_menu).isSelected());
	}

	/** Each monster and sub-menu button loads its key; shop opens PurchaseFragment, a page button returns. */
	@Test
	public void panelButtons() {
		// ids and keys are parallel arrays: button i must load /page/ plus keys[i], so sub_synergy
		// loads awake_point and sub_sell loads monster.
		int[] ids = {R.id.sub_deck, R.id.sub_synergy, R.id.sub_sell, R.id.sub_storage, R.id.sub_sacrifice,
				R.id.sub_evolution, R.id.sub_ex_evolution, R.id.sub_divine_evolution, R.id.sub_inherit_skill,
				R.id.sub_wrath_skill_change, R.id.sub_pawn_slot, R.id.sub_limit_break,
				R.id.sub_menu_friend, R.id.sub_menu_present, R.id.sub_menu_help};
		String[] keys = {"deck", "awake_point", "monster", "storage", "sacrifice", "evolution", "ex_evolution",
				"divine_evolution", "inherit_skill", "wrath_skill_change", "pawn_slot", "limit_break",
				"friend", "present", "help"};
		click(R.id.main_monster);
		for (int i = 0; i < ids.length; i++) {
			// The first twelve buttons are on the monster panel opened above; from index 12 on
			// they are on the sub menu, which is opened once here.
			if (i == 12) click(R.id.main_menu);
			clickLoads(ids[i], keys[i]);
		}
		// The shop button swaps the main screen fragment instead of loading a page; a page button
		// then puts WebViewFragment back and loads its URL.
		click(R.id.sub_menu_shop);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_main_screen) instanceof PurchaseFragment);
		click(R.id.main_battle);
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_main_screen) instanceof WebViewFragment);
		assertEquals(url("battle"), sw().getLastLoadedUrl());
	}

	/** While a page loads the loading view shows and the main buttons are disabled. */
	@Test
	public void loading() {
		// Calls the web view client's callbacks directly to simulate a page load without any
		// network.
		sw().getWebViewClient().onPageStarted(wv(), url("home"), null);
		assertEquals(View.VISIBLE, v(R.id.loadingView).getVisibility());
		assertFalse(v(R.id.main_home).isEnabled());
		assertFalse(v(R.id.main_menu).isEnabled());
		sw().getWebViewClient().onPageFinished(wv(), url("home"));
		// Checks only that the loading view is no longer visible, whichever hidden state it takes.
		assertNotEquals(View.VISIBLE, v(R.id.loadingView).getVisibility());
		assertTrue(v(R.id.main_home).isEnabled());
		assertTrue(v(R.id.main_menu).isEnabled());
	}

	/** Back hides the announcement, then goes back in history, else reloads the last URL. */
	@Test
	public void back() {
		click(R.id.main_mission);
		// Back first hides a shown announcement and consumes the press without going back in
		// history.
		v(R.id.announceView).setVisibility(View.VISIBLE);
		assertTrue(AppDriver.pressBack(a));
		assertEquals(View.GONE, v(R.id.announceView).getVisibility());
		assertEquals(0, sw().getGoBackInvocations());
		sw().setCanGoBack(true);
		assertTrue(AppDriver.pressBack(a));
		assertEquals(1, sw().getGoBackInvocations());
		// With no history, back reloads the last page URL, here mission; the about:blank loaded
		// directly does not replace that remembered URL.
		sw().setCanGoBack(false);
		wv().loadUrl("about:blank");
		assertTrue(AppDriver.pressBack(a));
		assertEquals(url("mission"), sw().getLastLoadedUrl());
		wv().loadUrl("about:blank");
		// loadLastUrl on the controller singleton gives the same result as the back fallback.
		WebViewController.getInstance().loadLastUrl(a.getSupportFragmentManager());
		assertEquals(url("mission"), sw().getLastLoadedUrl());
	}

	/** The page plays BGM only when allowed and enabled, and stops it. */
	@Test
	public void bgm() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each created player's shadow is captured; the info provider lets any data source prepare
		// without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
		// No player is created while playback is disallowed or the preference is off; both must be
		// on.
		BgmController.getInstance().setCanPlay(false);
		bridge().playBgm("bgm_game");
		BgmController.getInstance().setCanPlay(true);
		prefs("bgm_enabled", false);
		bridge().playBgm("bgm_game");
		assertEquals(0, players.size());
		prefs("bgm_enabled", true);
		bridge().playBgm("bgm_game");
		assertEquals(1, players.size());
		ShadowMediaPlayer p = players.get(0);
		assertEquals(R.raw.bgm_game, p.getSourceResId());
		// The player is started at volume 0.75 on the left channel, the only channel checked.
		assertEquals(0.75f, p.getLeftVolume(), 0);
		assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
		bridge().stopBgm();
		assertEquals(ShadowMediaPlayer.State.STOPPED, p.getState());
	}

	/** A sound effect is downloaded, loaded in SoundPool and played once loaded. */
	@Test
	public void soundEffect() {
		String u = GameServerStub.BASE_URL + "/files/se/tap.ogg";
		// A play asked for before the download ends does not play; the file must first be cached
		// and then loaded by the pool.
		bridge().prepareSoundEffect(u);
		bridge().playSoundEffect(u);
		// Reads the pool from the controller's private field by reflection to reach its shadow.
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SoundEffectController.getInstance(), "mSoundPool"));
		AppDriver.waitFor(() -> ResourceManager.getInstance().findPathForCacheFile(u) != null);
		String path = ResourceManager.getInstance().findPathForCacheFile(u);
		assertFalse(pool.wasPathPlayed(path));
		// Repeats the load notice until a play is recorded, rather than relying on the notice
		// arriving after the pool's load request.
		AppDriver.waitFor(() -> {
			pool.notifyPathLoaded(path, true);
			return pool.wasPathPlayed(path);
		});
		// Once loaded, a play happens at once, giving two playbacks of the same path.
		bridge().playSoundEffect(u);
		assertEquals(2, pool.getPathPlaybacks(path).size());
	}

	/** A movie plays only when its type is enabled. */
	@Test
	public void movie() {
		// Only summon movies are disabled; the fusion type stays enabled, so its video is shown
		// with the given URL.
		prefs("summon_movie_enabled", false);
		bridge().playMovie("summon", url("summon"));
		assertEquals(View.GONE, v(R.id.movieView).getVisibility());
		bridge().playMovie("fusion", url("help"));
		assertEquals(View.VISIBLE, v(R.id.movieView).getVisibility());
		assertEquals(url("help"), shadowOf((android.widget.VideoView) v(R.id.videoView)).getVideoURIString());
	}

	/** The page switches vertical and horizontal scrolling off and on. */
	@Test
	public void scrolling() {
		MainWebView w = wv();
		// With vertical scrolling off, scrollTo keeps x and holds y at 0; with horizontal off, the
		// reverse.
		bridge().setVerticalScrollEnabled(false);
		w.scrollTo(30, 40);
		assertEquals(30, w.getScrollX());
		assertEquals(0, w.getScrollY());
		bridge().setVerticalScrollEnabled(true);
		bridge().setHorizontalScrollEnabled(false);
		w.scrollTo(30, 40);
		assertEquals(0, w.getScrollX());
		assertEquals(40, w.getScrollY());
		bridge().setHorizontalScrollEnabled(true);
		w.scrollTo(30, 40);
		assertEquals(30, w.getScrollX());
	}

	/** The web view's settings, with the hardware layer only under graphics boost. */
	@Test
	public void webViewSettings() {
		// Under Robolectric getSettings returns a RoboWebSettings, which keeps each set value so
		// it can be read back.
		RoboWebSettings s = (RoboWebSettings) wv().getSettings();
		String data = "/data/data/" + a.getPackageName();
		assertTrue(s.getJavaScriptEnabled() && s.getGeolocationEnabled() && s.getJavaScriptCanOpenWindowsAutomatically());
		assertTrue(s.getLoadsImagesAutomatically() && s.getLightTouchEnabled() && s.getSupportZoom());
		assertTrue(s.getDatabaseEnabled() && s.getDomStorageEnabled() && s.getAppCacheEnabled() && s.getAllowFileAccess());
		assertEquals(data + "/databases", s.getDatabasePath());
		assertEquals(data + "/cache", s.getAppCachePath());
		// The app cache limit is 8 << 20 bytes, that is 8 MiB.
		assertEquals(8 << 20, s.getAppCacheMaxSize());
		assertTrue(s.getUseWideViewPort() && s.getLoadWithOverviewMode());
		assertEquals(WebSettings.LOAD_NORMAL, s.getCacheMode());
		assertFalse(wv().isHorizontalScrollBarEnabled());
		assertNotNull(sw().getWebChromeClient());
		// The default is the software layer; after hardware acceleration is enabled in
		// preferences, only a newly built MainWebView gets the hardware layer, so the choice is
		// read at construction.
		assertEquals(View.LAYER_TYPE_SOFTWARE, wv().getLayerType());
		PreferenceManager.getInstance().setHardwareAccelerated(a, true);
		assertEquals(View.LAYER_TYPE_HARDWARE, new MainWebView(a, null).getLayerType());
	}
}
