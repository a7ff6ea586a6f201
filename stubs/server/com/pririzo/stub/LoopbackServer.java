/*
 * Base of the two server stand-ins (the game's server and the A-Team ID sign-in server), for tests and the start
 * example only: the JDK HttpServer on 127.0.0.1, every request recorded with its query and form parameters.
 */
package com.pririzo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in server on loopback. {@link #start()} / {@link #stop()} from a test; every request is recorded
 * ({@link #getRequests(String)}).
 */
public abstract class LoopbackServer<R extends LoopbackServer.Request> {

	public static final String HOST = "127.0.0.1";

	/** One request as the stand-in saw it. */
	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		/** Query and form parameters together. */
		public final Map<String, String> params;
		public volatile int status;

		protected Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(query, params);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			if ("POST".equals(method)
					&& (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
				parseForm(body, params);
			}
			this.params = Collections.unmodifiableMap(params);
		}

		@Override
		public String toString() {
			return method + " " + path + " " + params + " -> " + status;
		}
	}

	private final int mPort;
	private final List<R> mRequests = Collections.synchronizedList(new ArrayList<R>());
	private HttpServer mServer;
	private ExecutorService mExecutor;

	protected LoopbackServer(int port) {
		mPort = port;
	}

	/** Answers one request; implementations record it with {@link #record}. */
	protected abstract void serve(HttpExchange exchange) throws IOException;

	/** Starts listening on 127.0.0.1 at the stand-in's port. */
	public synchronized void start() throws IOException {
		if (mServer != null) {
			return;
		}
		mServer = HttpServer.create(new InetSocketAddress(HOST, mPort), 0);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	/** Stops listening. */
	public synchronized void stop() {
		if (mServer == null) {
			return;
		}
		mServer.stop(0);
		mExecutor.shutdownNow();
		mServer = null;
		mExecutor = null;
	}

	protected R record(R request) {
		mRequests.add(request);
		return request;
	}

	/** Every request so far, oldest first. */
	public List<R> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<R>(mRequests);
		}
	}

	/** The requests to one path (e.g. "/auth"), oldest first. */
	public List<R> getRequests(String path) {
		List<R> result = new ArrayList<R>();
		for (R request : getRequests()) {
			if (request.path.equals(path)) {
				result.add(request);
			}
		}
		return result;
	}

	public void clearRequests() {
		mRequests.clear();
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = (eq < 0) ? pair : pair.substring(0, eq);
			String value = (eq < 0) ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	protected static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
