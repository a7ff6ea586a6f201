/*
 * Robolectric tests of sign-in from the title screen, and of the client, billing and cache code it
 * relies on, run against GameServerStub. The stub records each request, so tests can check which
 * paths were hit and in what order. A tap on the title runs /init, /rsa, /auth and /resources off
 * the main thread and then swaps in the main screen, while maintenance or an unreachable server
 * leave the title in place with a toast. Other tests drive DarknessBilling, ResourceManager's file
 * cache, the session cookie and the client's error returns directly.
 */
package com.pririzo.fragment;

import static com.pririzo.stub.GameServerStub.BASE_URL;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;

import androidx.fragment.app.FragmentManager;

import com.pririzo.AppDriver;
import com.pririzo.PreferenceManager;
import com.pririzo.activity.MainActivity;
import com.pririzo.api.DarknessApiClient;
import com.pririzo.purchase.DarknessBilling;
import com.pririzo.resource.ResourceManager;
import com.pririzo.stub.GameServerStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jp.pririzo.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TitleLoginTest {

	private final AppDriver driver = new AppDriver();
	private GameServerStub server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		// start returns the driver; its gameServer field is the stub these tests inspect, switch
		// into maintenance, stop and restart.
		server = driver.start().gameServer;
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	private List<String> paths() {
		// Request paths in arrival order, compared against asList sequences.
		return server.getRequests().stream().map(r -> r.path).collect(Collectors.toList());
	}

	private static String order(String id) throws JSONException {
		// A minimal purchase JSON; order("b1") yields orderId b1, productId stone_1 and
		// purchaseToken tb1.
		return new JSONObject().put("orderId", id).put("productId", "stone_1").put("purchaseToken", "t" + id).toString();
	}

	private static FragmentManager fm(MainActivity a) {
		return a.getSupportFragmentManager();
	}

	/**
	 * Taps the title and waits for the given message as the latest toast, then checks the title
	 * stayed and the loading view is hidden again.
	 */
	private static void tapFor(MainActivity a, int message) {
		a.findViewById(R.id.title_screen).performClick();
		AppDriver.waitFor(() -> a.getString(message).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(fm(a).findFragmentById(R.id.fragment) instanceof TitleFragment);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.loadingView).getVisibility());
	}

	/** A tap signs in off the main thread and opens the main screen on home. */
	@Test
	public void tapSignsInAndOpensHome() throws Exception {
		MainActivity a = AppDriver.openTitle();
		// Right after the tap the loading view shows and the title is still in place, so sign-in
		// is not finished within the click itself.
		a.findViewById(R.id.title_screen).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.loadingView).getVisibility());
		assertTrue(fm(a).findFragmentById(R.id.fragment) instanceof TitleFragment);
		AppDriver.waitFor(() -> fm(a).findFragmentByTag(WebViewFragment.TAG) != null);
		assertTrue(fm(a).findFragmentById(R.id.fragment) instanceof MainFragment);
		// indexOfSubList requires these four calls adjacent and in this order somewhere in the
		// log.
		assertTrue(Collections.indexOfSubList(paths(), asList("/init", "/rsa", "/auth", "/resources")) >= 0);
		assertEquals(DarknessApiClient.getDarknessDeviceId(app), server.getRequests("/rsa").get(0).params.get("device_id"));
		assertEquals(200, server.getRequests("/auth").get(0).status);
		// The shared key stored after sign-in must be 32 lowercase hex characters.
		assertTrue(PreferenceManager.getInstance().getSharedKey(app).matches("[0-9a-f]{32}"));
		assertTrue(fm(a).findFragmentById(R.id.fragment_main_button) instanceof MainButtonFragment);
		assertTrue(fm(a).findFragmentById(R.id.fragment_sub_menu_button) instanceof SubMenuButtonFragment);
		assertTrue(fm(a).findFragmentById(R.id.fragment_monster_button) instanceof MonsterButtonFragment);
		WebViewFragment web = (WebViewFragment) fm(a).findFragmentByTag(WebViewFragment.TAG);
		// The WebViewFragment found by tag is the one held in the main screen container.
		assertSame(web, fm(a).findFragmentById(R.id.fragment_main_screen));
		assertEquals(BASE_URL + "/page/home", shadowOf(web.getWebView()).getLastLoadedUrl());
		assertEquals(BASE_URL + "/page/home", ResourceManager.getInstance().getUrl("home"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.loadingView).getVisibility());
	}

	/** In maintenance or with the server unreachable the title shows a message and stays; a later tap retries. */
	@Test
	public void maintenanceAndUnreachableStayOnTitle() throws Exception {
		server.setMaintenance(true);
		MainActivity a = AppDriver.openTitle();
		// In maintenance the tap stops before any /rsa request.
		tapFor(a, R.string.title_maintenance_message);
		assertTrue(server.getRequests("/rsa").isEmpty());
		server.setMaintenance(false);
		// With the stub stopped the next tap cannot connect; after restart a further tap reaches
		// the main screen.
		server.stop();
		tapFor(a, R.string.title_connection_error_message);
		server.start();
		AppDriver.openMainScreenFrom(a);
	}

	/** completePurchase pings; after a failed ping it signs in again, re-inits the resources and completes. */
	@Test
	public void billingRefreshesResources() throws Exception {
		// Only purchase.complete is set, to /gone; the recorded calls show a ping, a full sign-in
		// and resource load, then /purchase/complete, so the reloaded resources replace /gone.
		ResourceManager.init(app, new JSONObject().put("urls", new JSONObject().put("purchase.complete", BASE_URL + "/gone")));
		DarknessBilling billing = new DarknessBilling(app);
		assertTrue(billing.completePurchase(order("b1"), "sig"));
		assertEquals(asList("/ping", "/init", "/rsa", "/auth", "/resources", "/purchase/complete"), paths());
		assertEquals(BASE_URL + "/page/home", ResourceManager.getInstance().getUrl("home"));
		assertFalse(DarknessBilling.hasSavedPurchase(app));
		// For the second purchase the resources are current, so only the ping and the complete are
		// sent.
		server.clearRequests();
		assertTrue(billing.completePurchase(order("b2"), "sig"));
		assertEquals(asList("/ping", "/purchase/complete"), paths());
	}

	/** Files are cached in the app's cache folder and found again; a .zip is unpacked there, never outside. */
	@Test
	public void cacheFilesAndZips() throws Exception {
		ResourceManager.init(app, GameServerStub.resources());
		ResourceManager r = ResourceManager.getInstance();
		String url = BASE_URL + "/files/se/a.ogg";
		assertNull(r.findPathForCacheFile(url));
		// Downloads the URL into a file under the cache folder; the stub answers with the path
		// after /files/, so a.ogg holds "se/a.ogg".
		File file = r.writeCacheFile(url);
		assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
		assertEquals(file.getAbsolutePath(), r.findPathForCacheFile(url));
		assertEquals("se/a.ogg", Files.readString(file.toPath()));
		// The entries query makes the stub serve a zip with those names, each holding its own
		// name; each unpacked entry is then found by its /files/ URL.
		r.writeCacheFile(BASE_URL + "/files/p.zip?entries=x/b.txt,c.txt");
		assertEquals("x/b.txt", Files.readString(new File(r.findPathForCacheFile(BASE_URL + "/files/x/b.txt")).toPath()));
		assertNotNull(r.findPathForCacheFile(BASE_URL + "/files/c.txt"));
		try {
			// An entry name that climbs out with ../ must throw IOException, and no evil.txt may
			// appear in the cache folder.
			r.writeCacheFile(BASE_URL + "/files/e.zip?entries=../../../evil.txt");
			fail();
		} catch (IOException expected) {
			assertFalse(new File(app.getCacheDir(), "evil.txt").exists());
		}
	}

	/** The session that auth opens is sent by later calls and copied into the web view's cookies. */
	@Test
	public void sessionReachesLaterCallsAndWebView() throws Exception {
		MainActivity a = AppDriver.openMainScreen();
		// issuedSession is the session id the stub handed out at /auth; later calls must send it
		// back as the session cookie.
		String cookie = GameServerStub.SESSION_COOKIE + "=" + server.getRequests("/auth").get(0).issuedSession;
		assertNotNull(new DarknessApiClient(a).getPingInfo());
		assertEquals(cookie, GameServerStub.SESSION_COOKIE + "=" + server.getRequests("/ping").get(0).sessionCookie);
		CookieManager cookies = CookieManager.getInstance();
		assertTrue(cookies.getCookie(BASE_URL).contains(cookie));
		// After every cookie is cleared, refreshSession copies the session into the web view's
		// cookie store again.
		cookies.removeAllCookies(null);
		((WebViewFragment) fm(a).findFragmentByTag(WebViewFragment.TAG)).refreshSession();
		assertTrue(cookies.getCookie(BASE_URL).contains(cookie));
	}

	/** Error paths: HTML where JSON is due, and maintenance keeps a purchase on the device for later. */
	@Test
	public void errorPaths() throws Exception {
		DarknessApiClient client = new DarknessApiClient(app);
		try {
			// A URL that serves HTML makes the resource call throw JSONException instead of
			// returning.
			client.getResourceInfo(BASE_URL + "/page/home");
			fail();
		} catch (JSONException expected) {
		}
		server.setMaintenance(true);
		// Under maintenance the ping answers null.
		assertNull(client.getPingInfo());
		ResourceManager.init(app, GameServerStub.resources());
		// The failed complete leaves the purchase saved; the log shows two pings and an /init, the
		// renewed sign-in stopping at /init under maintenance.
		assertFalse(new DarknessBilling(app).completePurchase(order("m1"), "sig"));
		assertTrue(DarknessBilling.hasSavedPurchase(app));
		assertEquals(asList("/page/home", "/ping", "/ping", "/init"), paths());
	}
}
