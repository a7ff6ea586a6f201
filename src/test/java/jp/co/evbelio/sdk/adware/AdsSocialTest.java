/*
 * Robolectric tests that launch MainActivity through AppDriver and check ad SDK setup, reward
 * videos started from the JavaScript bridge, install-referrer handling, and Facebook login,
 * posting and logout. setUp clears the static state of the ad SDKs and sends Facebook's executor
 * tasks into a list that nothing runs. tearDown puts the previous executor back and stops the
 * driver. Server-side effects are read from the requests that driver.gameServer recorded.
 */
package jp.co.evbelio.sdk.adware;

import static com.pririzo.AppDriver.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.*;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.pririzo.AppDriver;
import com.pririzo.PreferenceManager;
import com.pririzo.activity.MainActivity;
import com.pririzo.fragment.JavascriptBridge;
import com.pririzo.fragment.WebViewFragment;
import com.pririzo.receiver.MdotmReceiver;
import com.pririzo.stub.GameServerStub;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.Executor;

import jp.co.evbelio.sdk.social.*;
import jp.pririzo.R;
import net.metaps.sdk.Factory;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdsSocialTest {

	private final AppDriver driver = new AppDriver();
	/**
	 * Collects the tasks the Facebook SDK hands to its executor; they are only collected, never
	 * run.
	 */
	private final List<Runnable> fbTasks = new ArrayList<>();
	/**
	 * Holds the executor that was in place before setUp so tearDown can restore it; otherwise
	 * later tests would keep the list-adding executor.
	 */
	private Executor fbExecutor;

	@Before
	public void setUp() throws Exception {
		// The SDKs keep static counters, so they are cleared before each test;
		// adwaresInitialiseSdks expects exactly one preload.
		AppLovinSdk.reset();
		Factory.reset();
		RewardedAd.reset();
		fbExecutor = Settings.getExecutor();
		Settings.setExecutor(fbTasks::add);
		AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
		// Clears any active session an earlier test left behind.
		Session.setActiveSession(null);
		driver.start();
	}

	@After
	public void tearDown() {
		Settings.setExecutor(fbExecutor);
		driver.stop();
	}

	/**
	 * Throws if the fragment is absent, so the main screen must already be open.
	 */
	private static JavascriptBridge bridge(MainActivity a) {
		WebViewFragment f = (WebViewFragment) a.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
		return (JavascriptBridge) shadowOf(f.getWebView()).getJavascriptInterface(JavascriptBridge.NAME);
	}

	/**
	 * Looks only at fields declared on the object's own class, not its superclasses. A null value
	 * leaves the field unchanged and just reads it.
	 */
	private static Object swap(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(o);
		if (value != null) f.set(o, value);
		return old;
	}

	/**
	 * Each call removes the next started activity from the queue; it returns null when no activity
	 * is queued.
	 */
	private static String startedLogin(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** MainActivity's onCreate reaches each Adware's SDK; Metaps only in the JP package. */
	@Test
	public void adwaresInitialiseSdks() {
		MainActivity a = AppDriver.launch();
		AppLovinIncentivizedInterstitial in = AppLovinIncentivizedInterstitial.getLastCreated();
		assertTrue(AppLovinSdk.isInitialized());
		assertEquals(PreferenceManager.getInstance().getUuid(a), in.getUserIdentifier());
		assertEquals(1, in.getPreloadCount());
		assertEquals(a.getString(R.string.metaps_appid), Factory.getAppId());
		assertTrue(Factory.isInstallReported());
		assertEquals(1, RewardedAd.deliverPendingLoads());
		// Clears the Metaps app id, then builds Adwares for an activity that reports the com
		// package; onCreate then leaves the app id null.
		Factory.reset();
		Adwares.getInstance(ActivityController.of(new Activity() {
			public String getPackageName() { return "com.pririzo"; }
		}).create().get()).onCreate(null);
		assertNull(Factory.getAppId());
	}

	/** The bridge's reward videos; an earned AdMob reward posts reward/complete. */
	@Test
	public void bridgeRewardVideos() {
		MainActivity a = AppDriver.openMainScreen();
		JavascriptBridge b = bridge(a);
		// No load has been delivered yet, so nothing is shown.
		b.showVideo("videoReward");
		idle();
		assertNull(RewardedAd.getShowing());
		assertEquals(1, RewardedAd.deliverPendingLoads());
		b.setVideoRewardVerifier("v9");
		b.showVideo("videoReward");
		idle();
		RewardedAd ad = RewardedAd.getShowing();
		ad.earnReward();
		AppDriver.waitFor(() -> driver.gameServer.getRequests("/reward/complete").size() == 1
				&& driver.gameServer.getRequests("/reward/complete").get(0).status != 0);
		GameServerStub.RecordedRequest r = driver.gameServer.getRequests("/reward/complete").get(0);
		assertEquals(200, r.status);
		assertEquals("videoReward", r.params.get("reward_type"));
		assertEquals(PreferenceManager.getInstance().getUuid(a), r.params.get("app_user_id"));
		assertEquals(36, r.params.get("transaction_id").length());
		assertEquals("1", r.params.get("reward_point"));
		assertEquals("v9", r.params.get("verifier"));
		// After dismissing, the ad is used up, so the next showVideo shows nothing.
		ad.dismiss();
		b.showVideo("videoReward");
		idle();
		assertNull(RewardedAd.getShowing());

		AppLovinIncentivizedInterstitial in = AppLovinIncentivizedInterstitial.getLastCreated();
		b.showRewardVideo("applovin");
		idle();
		// The ad is not ready, so nothing is shown and one more preload is made, taking the count
		// from 1 to 2.
		assertEquals(0, in.getShowCount());
		assertEquals(2, in.getPreloadCount());
		in.makeAdReady();
		b.showRewardVideo("applovin");
		idle();
		assertEquals(1, in.getShowCount());
		// Hiding triggers another preload, making 3.
		in.hide();
		assertEquals(3, in.getPreloadCount());
	}

	/** INSTALL_REFERRER does nothing in this package; in the com package it builds and sends the MdotM postback. */
	@Test
	public void installReferrer() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The space, '=' and '&' let the test check encoding: the expected URL has '+', %3D and
		// %26.
		Intent i = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a b&x=1");
		BroadcastReceiver r = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(i).get(0);
		// Null value: only reads the MdotmReceiver inside the registered receiver.
		MdotmReceiver m = (MdotmReceiver) swap(r, "mMdotmReceiver", null);
		Thread t = new Thread();
		Thread post = (Thread) swap(m, "makePostBack", t);
		c.sendBroadcast(i);
		idle();
		assertEquals("", m.postBackUrl);
		assertEquals(Thread.State.NEW, t.getState());

		// "id/1" and "35 6" check that '/' becomes %2F and a space becomes '+'.
		Secure.putString(c.getContentResolver(), Secure.ANDROID_ID, "id/1");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35 6");
		// This context reports the com package name, which appears as package=com.pririzo.
		r.onReceive(new ContextWrapper(c) {
			@Override
			public String getPackageName() {
				return getString(R.string.com_package_name);
			}
		}, i);
		// The replacement thread has an empty body; TERMINATED proves onReceive started it.
		t.join();
		assertEquals(Thread.State.TERMINATED, t.getState());
		assertEquals("https://ads.mdotm.com/ads/receiver.php?referrer=utm_source%3Da+b%26x%3D1&package=com.pririzo"
				+ "&deviceid=35+6&androidid=id%2F1", m.postBackUrl);
		m.postBackUrl = GameServerStub.BASE_URL + "/mdotm";
		post.start();
		post.join();
		assertEquals("GET", driver.gameServer.getRequests("/mdotm").get(0).method);
	}

	/** Facebook login from the bridge opens a session through LoginActivity; results reach the session; login reopens. */
	@Test
	public void bridgeFacebookLogin() throws Exception {
		MainActivity a = AppDriver.openMainScreen();
		JavascriptBridge b = bridge(a);
		// An array so the anonymous listener can increment it.
		int[] done = {0};
		FacebookController.getInstance().setSocialListener(new OnSocialListener() {
			public void onAuthComplete() { done[0]++; }
			public void onFailed(String m) { }
			public void onFailed(Throwable e) { }
		});
		b.loginFacebook();
		idle();
		Session s = Session.getActiveSession();
		assertEquals(SessionState.OPENING, s.getState());
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A cancelled result closes the session as failed without calling onAuthComplete.
		shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, s.getState());
		assertEquals(0, done[0]);
		// The second login builds a new session and starts LoginActivity again; the listener has
		// fired once by this point.
		b.loginFacebook();
		idle();
		assertNotSame(s, Session.getActiveSession());
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
		assertEquals(LoginActivity.class.getName(), startedLogin(a));
		assertEquals(1, done[0]);
	}

	/** Post asks for publish permission, or sends with it; logout closes; a stored token opens the session at start. */
	@Test
	public void bridgeFacebookPostAndLogout() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Stored before launch so the session opens from this token when the app starts.
		c.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE).edit().putString("access_token", "tok").commit();
		MainActivity a = AppDriver.openMainScreen();
		JavascriptBridge b = bridge(a);
		Session s = Session.getActiveSession();
		assertTrue(s.isOpened());
		assertEquals("tok", s.getAccessToken());
		b.loginFacebook();
		idle();
		List<Runnable> posts = new ArrayList<>();
		// Queues AsyncTasks instead of running them; the list size shows whether a post was sent.
		ShadowPausedAsyncTask.overrideExecutor(posts::add);
		// The stored token has no publish_actions, so posting starts LoginActivity and queues
		// nothing.
		b.postFacebook("hi");
		idle();
		assertEquals(LoginActivity.class.getName(), startedLogin(a));
		assertTrue(posts.isEmpty());
		s = new Session(a);
		// A session granted publish_actions, so the next post is queued and no login starts.
		s.open(AccessToken.createFromExistingAccessToken("tok", null, null, null, Arrays.asList("publish_actions")), null);
		Session.setActiveSession(s);
		b.postFacebook("hi");
		idle();
		assertEquals(1, posts.size());
		assertNull(startedLogin(a));
		FacebookController.getInstance().logout();
		assertTrue(s.isClosed());
		assertFalse(FacebookController.getInstance().isAuthed());
	}
}
