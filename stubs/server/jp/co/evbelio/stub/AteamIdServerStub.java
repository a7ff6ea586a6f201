/*
 * Stand-in for the A-Team ID sign-in server (not served here), for tests and the start example only.
 * JDK HttpServer on 127.0.0.1:18081: the SDK browser's login page (OAuth token pair on the callback),
 * the browser login page of the new provider (access_token and id_token on the redirect), people/@me,
 * the member pages, the reward API (tracker start, action complete, reward) and the daily access.
 * Every answer is computed from the request (member ids, tokens, digests); requests are recorded.
 */
package jp.co.evbelio.stub;

import com.pririzo.stub.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The A-Team ID server's stand-in.
 */
public class AteamIdServerStub extends LoopbackServer<AteamIdServerStub.RecordedRequest> {

	public static final int PORT = 18081;
	public static final String BASE_URL = "http://" + HOST + ":" + PORT;
	/** Same value as the app's string resource ateamid_sitekey. */
	public static final String SITE_KEY = "loopback-site-key";
	/** Same value as the app's string resource ateamid_billing_complete_url. */
	public static final String BILLING_COMPLETE_URL = "pririzo://ateamid/billing/complete";
	/** Lifetime of the new provider's access token, in seconds. */
	public static final long TOKEN_LIFETIME_SECONDS = 24 * 60 * 60;

	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final Pattern MEMBER_TOKEN = Pattern.compile("(member|guest)-(\\d+)");
	private static final long FIRST_GUEST_ID = 900001;

	/** One request as the stand-in saw it. */
	public static class RecordedRequest extends LoopbackServer.Request {
		/** The Authorization header, or null. */
		public final String authorization;

		RecordedRequest(HttpExchange exchange) throws IOException {
			super(exchange);
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
		}
	}

	/** A signed-in member, read from a token. */
	private static class Member {
		final long id;
		final boolean active;

		Member(long id, boolean active) {
			this.id = id;
			this.active = active;
		}
	}

	/** A-Team ID -> conversions (action complete) not yet claimed by /reward/reward */
	private final Map<String, List<JSONObject>> mConversions = new ConcurrentHashMap<String, List<JSONObject>>();
	/** Members who quit on the quit page. */
	private final Set<Long> mQuitMembers = Collections.synchronizedSet(new HashSet<Long>());
	private final AtomicLong mNextGuestId = new AtomicLong(FIRST_GUEST_ID);

	public AteamIdServerStub() {
		super(PORT);
	}

	/** The SDK browser's login callback URL that the login page leads to for a member. */
	public static String oauthCallbackUrl(String callback, long memberId, boolean active) {
		String kind = active ? "member" : "guest";
		return callback + (callback.indexOf('?') < 0 ? "?" : "&")
				+ "oauth_token=" + kind + "-" + memberId
				+ "&oauth_token_secret=secret-" + memberId
				+ "&active=" + (active ? 1 : 0);
	}

	/** The new provider's callback URL that the login page leads to for a member. */
	public static String loginRedirectUrl(String redirectUri, long memberId, long nowSeconds) {
		String idToken = "{\"sub\":" + memberId + ",\"iat\":" + nowSeconds + ",\"exp\":"
				+ (nowSeconds + TOKEN_LIFETIME_SECONDS) + "}";
		return redirectUri + "#access_token=at-" + memberId + "-" + nowSeconds
				+ "&id_token=" + Base64.getUrlEncoder().withoutPadding()
						.encodeToString(idToken.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5 hex of "id;mediaId;SITE_KEY", the digest the reward API expects. */
	public static String digest(String id, String mediaId) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5")
					.digest((id + ";" + mediaId + ";" + SITE_KEY).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void serve(HttpExchange exchange) throws IOException {
		RecordedRequest recorded = record(new RecordedRequest(exchange));
		String path = recorded.path;
		Map<String, String> params = recorded.params;
		try {
			switch (path) {
			case "/oauth/login":
				oauthLogin(exchange, recorded);
				break;
			case "/login":
				login(exchange, recorded);
				break;
			case "/api/people/@me":
				me(exchange, recorded);
				break;
			case "/profile":
			case "/home":
				page(exchange, recorded, path.substring(1), "");
				break;
			case "/quit":
				quit(exchange, recorded);
				break;
			case "/billing":
				page(exchange, recorded, "billing", "<p><a href=\"" + BILLING_COMPLETE_URL + "?type="
						+ escape(params.get("type")) + "\">Buy</a></p>");
				break;
			case "/reward/tracker/start":
				trackerStart(exchange, recorded);
				break;
			case "/reward/action/complete":
				actionComplete(exchange, recorded);
				break;
			case "/reward/reward":
				reward(exchange, recorded);
				break;
			case "/dau":
				json(exchange, recorded, 200, new JSONObject().put("result", "ok").put("app", params.get("app")));
				break;
			default:
				text(exchange, recorded, 404, "text/plain", "not found: " + path);
				break;
			}
		} catch (JSONException e) {
			text(exchange, recorded, 500, "text/plain", e.toString());
		}
	}

	/** The SDK browser's login page: a form, then a redirect to the callback with the token pair. */
	private void oauthLogin(HttpExchange exchange, RecordedRequest request) throws IOException {
		String callback = request.params.get("oauth_callback");
		if (callback == null || callback.length() == 0) {
			text(exchange, request, 400, "text/plain", "oauth_callback is missing");
			return;
		}
		if ("1".equals(request.params.get("guest"))) {
			redirect(exchange, request, oauthCallbackUrl(callback, mNextGuestId.getAndIncrement(), false));
			return;
		}
		Long memberId = parseId(request.params.get("member_id"));
		if (memberId != null) {
			redirect(exchange, request, oauthCallbackUrl(callback, memberId, true));
			return;
		}
		StringBuilder body = new StringBuilder("<h1>A-Team ID</h1>")
				.append("<form method=\"get\" action=\"/oauth/login\">")
				.append(hidden("oauth_callback", callback))
				.append(hidden("oauth_consumer_key", request.params.get("oauth_consumer_key")))
				.append("<p>Member number <input name=\"member_id\" inputmode=\"numeric\"></p>")
				.append("<p><button type=\"submit\">Log in</button></p></form>");
		if ("1".equals(request.params.get("trial"))) {
			body.append("<p><a href=\"/oauth/login?guest=1&amp;oauth_callback=")
					.append(escape(encode(callback))).append("\">Play as a guest</a></p>");
		}
		text(exchange, request, 200, "text/html; charset=UTF-8", html("Log in", body.toString()));
	}

	/** The new provider's login page: a form, then a redirect to redirect_uri with the tokens. */
	private void login(HttpExchange exchange, RecordedRequest request) throws IOException {
		String redirectUri = request.params.get("redirect_uri");
		if (redirectUri == null || redirectUri.length() == 0) {
			text(exchange, request, 400, "text/plain", "redirect_uri is missing");
			return;
		}
		Long memberId = parseId(request.params.get("member_id"));
		if (memberId != null) {
			redirect(exchange, request, loginRedirectUrl(redirectUri, memberId, System.currentTimeMillis() / 1000));
			return;
		}
		String body = "<h1>A-Team ID</h1><form method=\"get\" action=\"/login\">"
				+ hidden("redirect_uri", redirectUri)
				+ "<p>Member number <input name=\"member_id\" inputmode=\"numeric\"></p>"
				+ "<p><button type=\"submit\">Log in</button></p></form>";
		text(exchange, request, 200, "text/html; charset=UTF-8", html("Log in", body));
	}

	/** people/@me: the member of the OAuth token in the Authorization header. */
	private void me(HttpExchange exchange, RecordedRequest request) throws IOException, JSONException {
		if (request.authorization == null || !request.authorization.startsWith("OAuth ")) {
			json(exchange, request, 401, new JSONObject().put("error", "OAuth Authorization header is missing"));
			return;
		}
		Matcher token = OAUTH_TOKEN.matcher(request.authorization);
		// Only the token's text counts here: any token of the form member-N or guest-N signs in
		// member N, and neither oauth_signature nor the token secret is checked, whereas an OAuth
		// 1.0 server accepts the token only after it verifies the request's signature with the
		// consumer and token secrets.
		Member member = token.find() ? memberOf(URLDecoder.decode(token.group(1), "UTF-8")) : null;
		if (member == null || mQuitMembers.contains(member.id)) {
			json(exchange, request, 401, new JSONObject().put("error", "invalid oauth_token"));
			return;
		}
		JSONObject entry = new JSONObject()
				.put("id", Long.toString(member.id))
				.put("displayName", (member.active ? "Member " : "Guest ") + member.id)
				.put("isActive", Boolean.toString(member.active));
		if ("true".equals(request.params.get("extra"))) {
			entry.put("profileUrl", BASE_URL + "/profile")
					.put("thumbnailUrl", BASE_URL + "/thumbnail/" + member.id + ".png");
		}
		json(exchange, request, 200, new JSONObject().put("entry", entry));
	}

	/** The quit page; with confirm=1 the member quits (people/@me answers 401 afterwards). */
	private void quit(HttpExchange exchange, RecordedRequest request) throws IOException {
		Member member = memberOfRequest(request);
		if (member != null && "1".equals(request.params.get("confirm"))) {
			mQuitMembers.add(member.id);
			page(exchange, request, "quit", "<p>Done.</p>");
			return;
		}
		String confirm = member == null ? ""
				: "<p><a href=\"/quit?confirm=1&amp;oauth_token=" + (member.active ? "member-" : "guest-")
						+ member.id + "\">Quit</a></p>";
		page(exchange, request, "quit", confirm);
	}

	private void trackerStart(HttpExchange exchange, RecordedRequest request) throws IOException, JSONException {
		Map<String, String> p = request.params;
		if (!checkDigest(exchange, request, p.get("user_id"))) {
			return;
		}
		json(exchange, request, 200, new JSONObject().put("result", "ok")
				.put("user_id", p.get("user_id")).put("ad_id", p.get("ad_id"))
				.put("ad_type", p.get("ad_type")));
	}

	private void actionComplete(HttpExchange exchange, RecordedRequest request) throws IOException, JSONException {
		Map<String, String> p = request.params;
		String ateamId = p.get("ateam_id");
		if (!checkDigest(exchange, request, ateamId)) {
			return;
		}
		JSONObject conversion = new JSONObject()
				.put("drop_item_type_id", p.get("drop_item_type_id"))
				.put("player_id", p.get("player_id"));
		List<JSONObject> list = mConversions.get(ateamId);
		if (list == null) {
			list = Collections.synchronizedList(new ArrayList<JSONObject>());
			mConversions.put(ateamId, list);
		}
		list.add(conversion);
		json(exchange, request, 200, new JSONObject().put("result", "ok").put("ateam_id", ateamId));
	}

	/** Hands out (and forgets) the conversions reported for the A-Team ID so far. */
	private void reward(HttpExchange exchange, RecordedRequest request) throws IOException, JSONException {
		String ateamId = request.params.get("ateam_id");
		if (!checkDigest(exchange, request, ateamId)) {
			return;
		}
		JSONArray rewards = new JSONArray();
		List<JSONObject> list = mConversions.remove(ateamId);
		if (list != null) {
			for (JSONObject conversion : list) {
				rewards.put(conversion);
			}
		}
		json(exchange, request, 200, new JSONObject().put("result", "ok").put("ateam_id", ateamId)
				.put("rewards", rewards));
	}

	private boolean checkDigest(HttpExchange exchange, RecordedRequest request, String id)
			throws IOException, JSONException {
		String mediaId = request.params.get("media_id");
		if (id == null || mediaId == null || !digest(id, mediaId).equals(request.params.get("digest"))) {
			json(exchange, request, 403, new JSONObject().put("result", "invalid digest"));
			return false;
		}
		return true;
	}

	private void page(HttpExchange exchange, RecordedRequest request, String name, String extra) throws IOException {
		Member member = memberOfRequest(request);
		String who = member == null ? "Not signed in" : (member.active ? "Member " : "Guest ") + member.id;
		text(exchange, request, 200, "text/html; charset=UTF-8",
				html(name, "<h1>A-Team ID " + escape(name) + "</h1><p>" + escape(who) + "</p>" + extra));
	}

	/** The member of the request: the OAuth header's token, else the oauth_token parameter. */
	private Member memberOfRequest(RecordedRequest request) throws IOException {
		if (request.authorization != null) {
			Matcher token = OAUTH_TOKEN.matcher(request.authorization);
			if (token.find()) {
				return memberOf(URLDecoder.decode(token.group(1), "UTF-8"));
			}
		}
		String token = request.params.get("oauth_token");
		return token == null ? null : memberOf(token);
	}

	private static Member memberOf(String token) {
		Matcher matcher = MEMBER_TOKEN.matcher(token);
		if (!matcher.matches()) {
			return null;
		}
		return new Member(Long.parseLong(matcher.group(2)), "member".equals(matcher.group(1)));
	}

	private static Long parseId(String value) {
		if (value == null || !value.matches("\\d{1,9}") || Long.parseLong(value) == 0) {
			return null;
		}
		return Long.parseLong(value);
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title)
				+ "</title></head><body>" + body + "</body></html>";
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">";
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private void redirect(HttpExchange exchange, RecordedRequest request, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		text(exchange, request, 302, "text/plain", location);
	}

	private void json(HttpExchange exchange, RecordedRequest request, int status, JSONObject body)
			throws IOException {
		text(exchange, request, status, "application/json; charset=UTF-8", body.toString());
	}

	private void text(HttpExchange exchange, RecordedRequest request, int status, String contentType, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		request.status = status;
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
