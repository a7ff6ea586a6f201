/*
 * Robolectric tests of A-Team ID sign-in, player binding, the daily access post, signed member
 * pages and reward calls, run against AteamIdServerStub and GameServerStub, which AppDriver starts
 * for each test. Most tests call main to reach the main screen with auth cleared, then start a
 * flow through the page's JavascriptBridge. browse plays the SDK's OAuthActivity for the started
 * request and returns its result code, and login feeds that code back into MainActivity.
 * Afterwards the requests recorded by both servers are checked for the ids, tokens, digests and
 * signatures the client sent.
 */
package com.pririzo.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pririzo.AppDriver;
import com.pririzo.PreferenceManager;
import com.pririzo.activity.MainActivity;
import com.pririzo.fragment.JavascriptBridge;
import com.pririzo.fragment.WebViewFragment;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evbelio.android.provider.AteamIdProvider;
import jp.co.evbelio.jakomo.OAuth;
import jp.co.evbelio.jakomo.OAuthActivity;
import jp.co.evbelio.jakomo.jakomo4j.http.AccessToken;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpParameter;
import jp.co.evbelio.jakomo.jakomo4j.http.OAuthAuthorization;
import jp.co.evbelio.jakomo.jakomo4j.http.RequestMethod;
import jp.co.evbelio.sdk.ateamid.Preferences;
import jp.co.evbelio.stub.AteamIdServerStub;
import jp.pririzo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AteamIdTest {
	/**
	 * CB is the OAuth callback the SDK login page returns to, REG the register callback sent as
	 * redirect_uri, and LOGIN the prefix of the SDK login page.
	 */
	static final String SITE = AteamIdServerStub.BASE_URL, CB = "pririzo://ateamid/oauth",
			REG = "pririzo://ateamid/register", LOGIN = SITE + "/oauth/login?";
	final AppDriver d = new AppDriver();
	/**
	 * Per-test state shared by the helpers: the controller, its activity, and the last URL loaded
	 * by browse.
	 */
	ActivityController<MainActivity> c;
	MainActivity a;
	String url;

	@Before
	public void setUp() throws Exception {
		// The servers start before the app is built, so its first requests find them.
		d.start();
	}

	@After
	public void tearDown() {
		d.stop();
	}

	void main() {
		// build keeps the controller, which the tests need for newIntent, pause and resume.
		c = AppDriver.build();
		AppDriver.pressBack(c.get());
		a = AppDriver.openMainScreenFrom(c.get());
		// Clears stored auth after start-up, so each test begins signed out.
		NewAteamIdProvider.getInstance().clearAuthInfo();
	}

	WebView web() {
		return ((WebViewFragment) a.getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG)).getWebView();
	}

	JavascriptBridge bridge() {
		return (JavascriptBridge) shadowOf(web()).getJavascriptInterface(JavascriptBridge.NAME);
	}

	/** Runs the next SDK browser page (request code 0): checks its URL and signer, follows next (null: Back). */
	int browse(String page, String token, String next) {
		// Takes the next activity started for a result; the SDK must use OAuth.REQUEST_CODE.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(OAuth.REQUEST_CODE, r.requestCode);
		// The SDK browser is built from the exact intent the app sent, so that intent's extras
		// decide which page loads.
		OAuthActivity b = Robolectric.buildActivity(OAuthActivity.class, r.intent).setup().get();
		WebView w = b.findViewById(R.id.ateamid_browser);
		url = shadowOf(w).getLastLoadedUrl();
		assertTrue(url, url.startsWith(page));
		Map<String, String> h = shadowOf(w).getLastAdditionalHttpHeaders();
		// Member pages must send an Authorization header naming the token; for a null token the
		// check expects false, as when no extra headers are sent.
		assertEquals(token != null, h != null && h.get("Authorization").contains("oauth_token=\"" + token + "\""));
		if (next == null) {
			b.onBackPressed();
		} else {
			// The SDK's WebViewClient must intercept the next URL; doing so finishes the activity
			// with a result.
			assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, next));
		}
		assertTrue(b.isFinishing());
		// For example OAuth.RESULT_LOGIN (1) for a member callback, or OAuth.RESULT_CANCELED (0)
		// after Back.
		return shadowOf(b).getResultCode();
	}

	void login(String next) {
		bridge().loginAteamId();
		// Hands the result code to MainActivity as onActivityResult would, with no data intent.
		shadowOf(a).callOnActivityResult(OAuth.REQUEST_CODE, browse(LOGIN, null, next), null);
	}

	static String member(long id) {
		// Callback URL with tokens for the member id; the flag sets whether the account is active,
		// and false gives the inactive guest accounts used below.
		return AteamIdServerStub.oauthCallbackUrl(CB, id, true);
	}

	static Intent view(String base, long id, long age) {
		// Subtracting age seconds backdates the login; 2 * 86400 makes it two days old.
		long now = System.currentTimeMillis() / 1000 - age;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(AteamIdServerStub.loginRedirectUrl(base, id, now)));
	}

	static <T> T last(List<T> list) {
		// Newest recorded request; throws on an empty list.
		return list.get(list.size() - 1);
	}

	/** Member login from the page bridge opens the SDK login page; tokens end it with 1, Back with 0. */
	@Test
	public void memberLoginOpensSdkBrowser() {
		main();
		bridge().loginAteamId();
		assertEquals(OAuth.RESULT_CANCELED, browse(LOGIN, null, null));
		// The login page is given the callback through oauth_callback.
		assertEquals(CB, Uri.parse(url).getQueryParameter("oauth_callback"));
		assertFalse(OAuth.hasOAuthed(a));
		bridge().loginAteamId();
		assertEquals(OAuth.RESULT_LOGIN, browse(LOGIN, null, member(5)));
		assertTrue(OAuth.isActive(a));
	}

	/** Result 1 reads the member (signed people/@me), binds the player and reloads the page. */
	@Test
	public void loginResultBindsPlayer() {
		main();
		// The count is taken first, so exactly the one reload after binding is counted.
		int reloads = shadowOf(web()).getReloadInvocations();
		login(member(5));
		AteamIdServerStub.RecordedRequest me = last(d.ateamIdServer.getRequests("/api/people/@me"));
		assertTrue(me.authorization.contains("oauth_token=\"member-5\""));
		assertTrue(me.authorization.contains("oauth_signature="));
		assertEquals("true", me.params.get("extra"));
		// The game server receives the member id as ateam_id.
		assertEquals("5", d.gameServer.getRequests("/ateamid/bind").get(0).params.get("ateam_id"));
		assertTrue(PreferenceManager.getInstance().hasAteamIdPermissionActivated(a));
		assertEquals(5, AteamIdProvider.getInstance().getAteamIdIdentifier());
		assertEquals(reloads + 1, shadowOf(web()).getReloadInvocations());
	}

	/** Another player's member, a refused token and a game server error each log out; a guest stays. */
	@Test
	public void loginResultErrorsLogOut() {
		main();
		login(member(5));
		// logout returns true while a member is signed in, so that the next login can be a
		// different member.
		assertTrue(AteamIdProvider.getInstance().logout());
		login(member(6));
		// Member 6 is not the member bound for this player, so the app shows the another-player
		// message and signs out.
		assertEquals(a.getString(R.string.option_platform_ateamid_another_player_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(OAuth.hasOAuthed(a));
		// A token the server refuses also ends signed out.
		login(CB + "?oauth_token=bad&oauth_token_secret=x&active=1");
		assertFalse(OAuth.hasOAuthed(a));
		// In maintenance the game server fails the bind, which signs out as well.
		d.gameServer.setMaintenance(true);
		login(member(5));
		assertFalse(OAuth.hasOAuthed(a));
		// An inactive account keeps its OAuth tokens but doesn't count as active.
		login(AteamIdServerStub.oauthCallbackUrl(CB, 7, false));
		assertTrue(OAuth.hasOAuthed(a) && !OAuth.isActive(a));
	}

	/** The OAuth base string percent-encodes each name and value (RFC 5849 3.4.1, 3.6). */
	@Test
	public void signatureEncodesEachValue() throws Exception {
		String api = SITE + "/api/people/@me";
		// Consumer key and secret ck/cs, token t/ts; the value mixes a space, &, =, * and ~ to
		// cover each encoding rule.
		HttpParameter[] all = new OAuthAuthorization("ck", "cs", new AccessToken("t", "ts"))
				.getOauthParameters(RequestMethod.GET, api, new HttpParameter[] { new HttpParameter("q", "a b&c=d*~") });
		StringBuilder params = new StringBuilder();
		String signature = null;
		for (HttpParameter p : all) {
			if (p.getName().equals("oauth_signature")) {
				signature = p.getValue();
			} else {
				// Every parameter except the signature goes into the normalized string, each name
				// and value percent-encoded.
				params.append(params.length() == 0 ? "" : "&").append(enc(p.getName())).append('=').append(enc(p.getValue()));
			}
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		// The HMAC-SHA1 key is the consumer secret and the token secret joined by &.
		mac.init(new SecretKeySpec("cs&ts".getBytes("UTF-8"), "HmacSHA1"));
		byte[] expected = mac.doFinal(("GET&" + enc(api) + "&" + enc(params.toString())).getBytes("UTF-8"));
		// The expected signature is percent-encoded before comparing, matching the client's form.
		assertEquals(enc(Base64.getEncoder().encodeToString(expected)), signature);
	}

	static String enc(String value) throws Exception {
		// URLEncoder does form encoding; the replacements make it RFC 3986: space becomes %20
		// instead of +, * becomes %2A, and ~ stays literal. For example "a b&c=d*~" becomes
		// a%20b%26c%3Dd%2A~.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** The register callback given to onNewIntent is saved and registers the player. */
	@Test
	public void registerCallbackRegistersPlayer() {
		main();
		NewAteamIdProvider p = NewAteamIdProvider.getInstance();
		// Registration opens the external login page with startActivity (not for a result), with
		// redirect_uri REG.
		bridge().registerAteamId();
		Uri login = shadowOf(a).getNextStartedActivity().getData();
		assertTrue(login.toString().startsWith(SITE + "/login?"));
		assertEquals(REG, login.getQueryParameter("redirect_uri"));
		// The page's return comes as a new VIEW intent to the running activity.
		c.newIntent(view(REG, 7, 0));
		// Registration finishes in the background, so the test waits until number 7 is saved.
		AppDriver.waitFor(() -> PreferenceManager.getInstance().getAteamIdNumber(a) == 7);
		assertTrue(PreferenceManager.getInstance().hasAteamIdPermissionActivated(a));
		assertEquals("7", d.gameServer.getRequests("/ateamid/bind").get(0).params.get("ateam_id"));
		assertTrue(p.isLoggedIn());
		p.openHome();
		// Signed in, openHome opens the home page with a dummy query.
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith(SITE + "/home?dummy="));
	}

	/** Bad callbacks are refused; an old SDK member counts and registers; a new token replaces it; expiry. */
	@Test
	public void callbackRules() {
		main();
		NewAteamIdProvider p = NewAteamIdProvider.getInstance();
		// A callback with another scheme is refused.
		assertFalse(p.onLoginSuccess(view("other://ateamid/register", 7, 0)));
		// Both hand-made fragments are refused, and the player stays logged out.
		assertFalse(p.onLoginSuccess(new Intent(Intent.ACTION_VIEW, Uri.parse(REG + "#access_token=t"))));
		assertFalse(p.onLoginSuccess(new Intent(Intent.ACTION_VIEW, Uri.parse(REG + "#access_token=t&id_token=e30"))));
		assertFalse(p.isLoggedIn());
		bridge().loginAteamId();
		// A member signed in through the older SDK counts as logged in for this provider.
		browse(LOGIN, null, member(9));
		assertTrue(p.isLoggedIn());
		p.registerPlayer();
		AppDriver.waitFor(() -> PreferenceManager.getInstance().hasAteamIdPermissionActivated(a));
		assertEquals("9", d.gameServer.getRequests("/ateamid/bind").get(0).params.get("ateam_id"));
		// A two-day-old callback is accepted as an intent but signs out: neither the old SDK
		// tokens nor the new login remain.
		assertTrue(p.onLoginSuccess(view("pririzo://ateamid/login", 8, 2 * 86400)));
		assertFalse(OAuth.hasOAuthed(a));
		assertFalse(p.isLoggedIn());
		p.openHome();
		// Logged out, openHome goes to the login page with REG as its redirect.
		assertEquals(REG, shadowOf(a).getNextStartedActivity().getData().getQueryParameter("redirect_uri"));
		// The same callback issued now signs in member 8.
		assertTrue(p.onLoginSuccess(view("pririzo://ateamid/login", 8, 0)));
		assertEquals(8, p.getAccountInfo().ateamId);
		assertTrue(p.isLoggedIn());
	}

	/** Resuming posts the daily access once a day and records its time. */
	@Test
	public void resumePostsDailyAccess() {
		// main isn't used: start-up alone must post the daily access.
		c = AppDriver.build();
		Preferences s = new Preferences(c.get());
		// Waits until the time of the post has been recorded.
		AppDriver.waitFor(() -> s.getLastAccessed() > 0);
		List<AteamIdServerStub.RecordedRequest> dau = d.ateamIdServer.getRequests("/dau");
		// The post is a POST with app=pririzo.
		assertEquals("POST pririzo", last(dau).method + " " + last(dau).params.get("app"));
		// A resume on the same day sends nothing more.
		c.pause().resume();
		// Moving the recorded time back one day (86 400 000 ms) makes the next resume post again.
		long yesterday = s.getLastAccessed() - 86400000L;
		s.setLastAccessed(yesterday);
		c.pause().resume();
		AppDriver.waitFor(() -> s.getLastAccessed() > yesterday);
		// Exactly one more request, so the first pause and resume added none.
		assertEquals(dau.size() + 1, d.ateamIdServer.getRequests("/dau").size());
	}

	/** Member pages open signed in the SDK browser; reward calls carry the digest; logout; guests. */
	@Test
	public void memberPagesAndRewards() throws Exception {
		main();
		login(member(5));
		AteamIdProvider p = AteamIdProvider.getInstance();
		p.openProfilePage();
		// Member pages load with the member's token in the Authorization header; Back cancels
		// them.
		assertEquals(OAuth.RESULT_CANCELED, browse(SITE + "/profile", "member-5", null));
		p.openQuitPage();
		browse(SITE + "/quit", "member-5", null);
		p.openHomePage();
		browse(SITE + "/home", "member-5", null);
		p.openBillingPage(2);
		// Following the billing-complete URL ends the page with result code 3.
		assertEquals(3, browse(SITE + "/billing?type=2", "member-5", AteamIdServerStub.BILLING_COMPLETE_URL));
		p.startTracking(9);
		AteamIdServerStub.RecordedRequest t = last(d.ateamIdServer.getRequests("/reward/tracker/start"));
		assertEquals(200, t.status);
		// Tracking sends user id 5, ad id 9 and the digest of "5" and "1", and the server answers
		// 200.
		assertEquals("5 9 " + AteamIdServerStub.digest("5", "1"),
				t.params.get("user_id") + " " + t.params.get("ad_id") + " " + t.params.get("digest"));
		assertTrue(p.notifyConversion(3, 1001));
		String[] got = new String[1];
		// The listener receives status and body; the body must name drop item type 3.
		p.claimReward((code, body) -> got[0] = code + body);
		assertTrue(got[0], got[0].startsWith("200") && got[0].contains("\"drop_item_type_id\":\"3\""));
		assertTrue(p.logout());
		// After logout the identifier is 0 and conversions are no longer sent.
		assertEquals(0, p.getAteamIdIdentifier());
		assertFalse(p.notifyConversion(3, 1001));
		bridge().loginAteamId();
		// Inactive guest account 900001 signs in.
		browse(LOGIN, null, AteamIdServerStub.oauthCallbackUrl(CB, 900001, false));
		bridge().loginAteamId();
		p.openQuitPage();
		// For a guest, neither a second login call nor the quit page starts an SDK page for a
		// result.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		p.openHomePage();
		// The home page still opens, signed with the guest's own token.
		browse(SITE + "/home", "guest-900001", null);
	}
}
