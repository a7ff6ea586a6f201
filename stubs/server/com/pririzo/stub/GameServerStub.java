/*
 * Stand-in for the game's server (not served here), for tests and the start example only.
 * JDK HttpServer on 127.0.0.1:18080: init, RSA shared-key exchange, auth with a session cookie,
 * resources, ping, purchases, A-Team ID player look-up and bind, reward complete, tiny pages and
 * files. Every answer is computed from the request; a switch puts it into maintenance.
 */
package com.pririzo.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game server's stand-in.
 */
public class GameServerStub extends LoopbackServer<GameServerStub.RecordedRequest> {

	public static final int PORT = 18080;
	public static final String BASE_URL = "http://" + HOST + ":" + PORT;
	public static final String SESSION_COOKIE = "darkness_session";

	/** URL keys of the pages in the resource JSON (each is served by /page/&lt;key&gt;). */
	public static final List<String> PAGE_KEYS = Collections.unmodifiableList(Arrays.asList(
			"home", "mission", "battle", "summon", "deck", "awake_point", "monster", "storage",
			"sacrifice", "evolution", "ex_evolution", "divine_evolution", "inherit_skill",
			"wrath_skill_change", "pawn_slot", "limit_break", "friend", "present", "help"));

	/** URL keys of the purchase API in the resource JSON. */
	public static final List<String> PURCHASE_KEYS = Collections.unmodifiableList(Arrays.asList(
			"purchase.request", "purchase.log", "purchase.process", "purchase.complete"));

	/** Products of the shop: product id, name, display price. */
	public static final String[][] PURCHASE_ITEMS = {
			{"stone_1", "1 Stone", "¥120"},
			{"stone_5", "5 Stones", "¥600"},
			{"stone_12", "12 Stones", "¥1,200"},
	};

	/** One request as the stand-in saw it. */
	public static class RecordedRequest extends LoopbackServer.Request {
		/** Value of the session cookie the request carried, or null. */
		public final String sessionCookie;
		/** The session the answer opened (only /auth), or null. */
		public volatile String issuedSession;

		RecordedRequest(HttpExchange exchange) throws IOException {
			super(exchange);
			sessionCookie = findCookie(exchange.getRequestHeaders().get("Cookie"), SESSION_COOKIE);
		}
	}

	private final SecureRandom mRandom = new SecureRandom();
	/** device id -> shared key handed out by /rsa and not yet used by /auth */
	private final Map<String, String> mPendingKeys = new ConcurrentHashMap<String, String>();
	/** device id -> player id */
	private final Map<String, Long> mPlayers = new ConcurrentHashMap<String, Long>();
	/** session id -> player id */
	private final Map<String, Long> mSessions = new ConcurrentHashMap<String, Long>();
	/** player id -> bound A-Team ID */
	private final Map<Long, Long> mAteamIds = new ConcurrentHashMap<Long, Long>();
	/** "player:product" -> last sequence id handed out by purchase/request */
	private final Map<String, String> mSequences = new ConcurrentHashMap<String, String>();
	private final Set<String> mCompletedOrders = Collections.synchronizedSet(new HashSet<String>());
	private final AtomicLong mNextPlayerId = new AtomicLong(1001);
	private final AtomicLong mNextSequenceId = new AtomicLong(1);

	private volatile boolean mMaintenance = false;

	public GameServerStub() {
		super(PORT);
	}

	/** While on, /init says so and every other API call answers 503. */
	public void setMaintenance(boolean maintenance) {
		mMaintenance = maintenance;
	}

	/** The player of an open session, or null. */
	public Long getPlayerOfSession(String sessionId) {
		return sessionId == null ? null : mSessions.get(sessionId);
	}

	/** The A-Team ID bound to a player, 0 if none. */
	public long getBoundAteamId(long playerId) {
		Long ateamId = mAteamIds.get(playerId);
		return ateamId == null ? 0 : ateamId;
	}

	/** The resource JSON that /resources serves. */
	public static JSONObject resources() {
		try {
			JSONObject urls = new JSONObject();
			for (String key : PAGE_KEYS) {
				urls.put(key, BASE_URL + "/page/" + key);
			}
			for (String key : PURCHASE_KEYS) {
				urls.put(key, BASE_URL + "/" + key.replace('.', '/'));
			}
			JSONArray items = new JSONArray();
			for (String[] item : PURCHASE_ITEMS) {
				items.put(new JSONObject().put("product_id", item[0]).put("name", item[1]).put("amount", item[2]));
			}
			return new JSONObject().put("urls", urls).put("purchase_items", items);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------------------------------

	/** One answer: status, content type, body and an optional Set-Cookie. */
	private static class Answer {
		final int status;
		final String contentType;
		final byte[] body;
		String setCookie;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Answer json(int status, Object json) {
			return new Answer(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Answer error(int status, String message) {
			try {
				return json(status, new JSONObject().put("error", message));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	protected void serve(HttpExchange exchange) throws IOException {
		try {
			RecordedRequest request = record(new RecordedRequest(exchange));

			Answer answer;
			try {
				answer = dispatch(request);
			} catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
				answer = Answer.error(400, e.toString());
			}
			request.status = answer.status;

			if (answer.setCookie != null) {
				exchange.getResponseHeaders().add("Set-Cookie", answer.setCookie);
			}
			exchange.getResponseHeaders().set("Content-Type", answer.contentType);
			exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
			if (answer.body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(answer.body);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	private Answer dispatch(RecordedRequest request) throws JSONException, GeneralSecurityException {
		String path = request.path;
		if (path.equals("/init")) {
			return Answer.json(200, new JSONObject()
					.put("is_maintenance", mMaintenance)
					.put("initial_url", BASE_URL + "/rsa"));
		}
		if (path.startsWith("/page/")) {
			return page(request, path.substring("/page/".length()));
		}
		if (path.startsWith("/files/")) {
			return file(request, path.substring("/files/".length()));
		}
		if (mMaintenance) {
			return Answer.error(503, "maintenance");
		}
		if (path.equals("/rsa")) {
			return rsa(request);
		}
		if (path.equals("/auth")) {
			return auth(request);
		}

		Long playerId = getPlayerOfSession(request.sessionCookie);
		if (!isKnownPath(path)) {
			return Answer.error(404, "not found");
		}
		if (playerId == null) {
			return Answer.error(401, "no session");
		}
		switch (path) {
		case "/resources":
			return Answer.json(200, resources());
		case "/ping":
			return Answer.json(200, new JSONObject().put("status", "ok").put("time", System.currentTimeMillis() / 1000));
		case "/purchase/request":
			return purchaseRequest(request, playerId);
		case "/purchase/complete":
			return purchaseComplete(request, playerId);
		case "/purchase/log":
		case "/purchase/process":
			return Answer.json(200, new JSONObject().put("result", "ok"));
		case "/ateamid/player":
			return Answer.json(200, new JSONObject()
					.put("player_id", playerId)
					.put("ateam_id", getBoundAteamId(playerId)));
		case "/ateamid/bind":
			return Answer.json(200, new JSONObject().put("result", bind(playerId, Long.parseLong(required(request, "ateam_id")))));
		case "/reward/complete":
			required(request, "transaction_id");
			return Answer.json(200, new JSONObject()
					.put("result", "ok")
					.put("reward_point", Integer.parseInt(required(request, "reward_point"))));
		default:
			return Answer.error(404, "not found");
		}
	}

	private static boolean isKnownPath(String path) {
		return Arrays.asList("/resources", "/ping", "/purchase/request", "/purchase/complete",
				"/purchase/log", "/purchase/process", "/ateamid/player", "/ateamid/bind",
				"/reward/complete").contains(path);
	}

	/** Encrypts a fresh shared key with the posted public key. */
	private Answer rsa(RecordedRequest request) throws JSONException, GeneralSecurityException {
		String deviceId = required(request, "device_id");
		byte[] encodedKey = Base64.getMimeDecoder().decode(required(request, "public_key"));
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));

		String sharedKey = randomHex(16);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		String hash = Base64.getEncoder().encodeToString(cipher.doFinal(sharedKey.getBytes(StandardCharsets.UTF_8)));
		mPendingKeys.put(deviceId, sharedKey);

		return Answer.json(200, new JSONObject().put("url", BASE_URL + "/auth").put("hash", hash));
	}

	/** Checks the HMAC-SHA256 of the device id under the shared key and opens a session. */
	private Answer auth(RecordedRequest request) throws JSONException, GeneralSecurityException {
		String deviceId = required(request, "device_id");
		String signature = required(request, "signature");
		String sharedKey = mPendingKeys.get(deviceId);
		if (sharedKey == null) {
			return Answer.error(403, "no shared key for this device");
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(sharedKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String expected = toHex(mac.doFinal(deviceId.getBytes(StandardCharsets.UTF_8)));
		if (!expected.equalsIgnoreCase(signature)) {
			return Answer.error(403, "bad signature");
		}
		mPendingKeys.remove(deviceId);

		Long playerId = mPlayers.get(deviceId);
		if (playerId == null) {
			playerId = mNextPlayerId.getAndIncrement();
			mPlayers.put(deviceId, playerId);
		}
		String session = randomHex(16);
		mSessions.put(session, playerId);
		request.issuedSession = session;

		Answer answer = Answer.json(200, new JSONObject()
				.put("resources", BASE_URL + "/resources")
				.put("player_id", playerId));
		answer.setCookie = SESSION_COOKIE + "=" + session + "; Path=/";
		return answer;
	}

	private Answer purchaseRequest(RecordedRequest request, long playerId) throws JSONException {
		String productId = required(request, "pdid");
		String sequenceId = Long.toString(mNextSequenceId.getAndIncrement());
		mSequences.put(playerId + ":" + productId, sequenceId);
		return Answer.json(200, new JSONObject().put("sequence_id", sequenceId));
	}

	/** Answers the array of completed purchases: one entry for a new order, none for a repeat. */
	private Answer purchaseComplete(RecordedRequest request, long playerId) throws JSONException {
		JSONObject signedData = new JSONObject(required(request, "inapp_signed_data"));
		required(request, "inapp_signature");
		String orderId = signedData.getString("orderId");
		String productId = signedData.getString("productId");

		JSONArray result = new JSONArray();
		if (mCompletedOrders.add(orderId)) {
			String sequenceId = mSequences.remove(playerId + ":" + productId);
			if (sequenceId == null) {
				sequenceId = Long.toString(mNextSequenceId.getAndIncrement());
			}
			result.put(new JSONObject()
					.put("sequence_id", sequenceId)
					.put("product_id", productId)
					.put("transaction_id", orderId)
					.put("purchase_at", Long.toString(signedData.optLong("purchaseTime", System.currentTimeMillis()))));
		}
		return Answer.json(200, result);
	}

	/** Binds the A-Team ID to the player unless either is already bound to another. */
	private synchronized boolean bind(long playerId, long ateamId) {
		Long current = mAteamIds.get(playerId);
		if (current != null) {
			return current == ateamId;
		}
		for (Long bound : mAteamIds.values()) {
			if (bound == ateamId) {
				return false;
			}
		}
		mAteamIds.put(playerId, ateamId);
		return true;
	}

	/** A tiny HTML page naming the key and the session's player. */
	private Answer page(RecordedRequest request, String key) {
		if (!PAGE_KEYS.contains(key)) {
			return new Answer(404, "text/html; charset=utf-8", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		Long playerId = getPlayerOfSession(request.sessionCookie);
		String who = (playerId == null) ? "Not signed in" : "Player " + playerId;
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
				+ "<h1>" + key + "</h1><p>" + who + "</p></body></html>";
		return new Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A resource file. A name ending in .zip is a zip archive of the entries named in the query
	 * parameter "entries" (comma-separated), each holding its own name; any other file holds its
	 * own path.
	 */
	private Answer file(RecordedRequest request, String name) {
		if (!name.endsWith(".zip")) {
			return new Answer(200, "application/octet-stream", name.getBytes(StandardCharsets.UTF_8));
		}
		String entries = request.params.get("entries");
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			if (entries != null) {
				for (String entry : entries.split(",")) {
					zip.putNextEntry(new ZipEntry(entry));
					zip.write(entry.getBytes(StandardCharsets.UTF_8));
					zip.closeEntry();
				}
			}
			zip.close();
			return new Answer(200, "application/zip", bytes.toByteArray());
		} catch (IOException e) {
			return Answer.error(500, e.toString());
		}
	}

	// ------------------------------------------------------------------------------------------

	private static String required(RecordedRequest request, String name) {
		String value = request.params.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("missing parameter " + name);
		}
		return value;
	}

	private static String findCookie(List<String> headers, String name) {
		if (headers == null) {
			return null;
		}
		for (String header : headers) {
			for (String part : header.split(";")) {
				String cookie = part.trim();
				if (cookie.startsWith(name + "=")) {
					return cookie.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private String randomHex(int bytes) {
		byte[] value = new byte[bytes];
		mRandom.nextBytes(value);
		return toHex(value);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
