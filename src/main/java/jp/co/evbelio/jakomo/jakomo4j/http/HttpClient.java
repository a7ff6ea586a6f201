/*
 * Sends GET or POST requests with HttpURLConnection and returns the status and body without
 * judging the status. When an OAuthAuthorization is given, request first builds the header through
 * createAuthorizationHeader over the caller's parameters. It then sends those parameters through
 * encodeParameters, as the query string for GET or as a form body for POST.
 */
package jp.co.evbelio.jakomo.jakomo4j.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.evbelio.jakomo.jakomo4j.JakomoException;

/**
 * AteamID API の HTTP 通信です。<br>
 * OAuth 署名を付ける場合、署名パラメータは Authorization ヘッダに、
 * 呼び出し元のパラメータはクエリ (GET) または本文 (POST) に入れます。
 */
public final class HttpClient {
	private static final int TIMEOUT_MILLIS = 15000;
	private static final String SIGNATURE = "oauth_signature";

	private HttpClient() {
	}

	/**
	 * 署名なしで POST します。
	 *
	 * @return レスポンス (ステータスコードに関わらず返します)
	 * @throws JakomoException 通信できない場合
	 */
	public static HttpResponse post(String url, HttpParameter[] params) throws JakomoException {
		return request(RequestMethod.POST, url, params, null);
	}

	/**
	 * リクエストを送ります。
	 *
	 * @param authorization null でなければ OAuth 署名を Authorization ヘッダに付けます
	 * @return レスポンス (ステータスコードに関わらず返します)
	 * @throws JakomoException 通信できない場合
	 */
	public static HttpResponse request(RequestMethod method, String url, HttpParameter[] params,
			OAuthAuthorization authorization) throws JakomoException {
		// A null array is treated as no parameters, so encoding and signing never see null.
		HttpParameter[] own = (params == null) ? new HttpParameter[0] : params;
		String header = null;
		if (authorization != null) {
			header = createAuthorizationHeader(authorization, method, url, own);
		}
		String encoded = encodeParameters(own);
		String target = url;
		if (method == RequestMethod.GET && encoded.length() > 0) {
			target = url + (url.indexOf('?') < 0 ? "?" : "&") + encoded;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A 3xx answer comes back to the caller as a response instead of being followed.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(method.getName());
			if (header != null) {
				connection.setRequestProperty("Authorization", header);
			}
			if (method == RequestMethod.POST) {
				byte[] body = encoded.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = connection.getResponseCode();
			// For 400 and above getInputStream would throw, so the error body is read instead;
			// read turns a missing error stream into an empty body.
			InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
			return new HttpResponse(code, read(in));
		} catch (IOException e) {
			// Timeouts, connection errors and body I/O failures all become JakomoException, naming
			// the URL without the appended query.
			throw new JakomoException("Request failed: " + method.getName() + " " + url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * OAuth の Authorization ヘッダ値を作ります。<br>
	 * params (クエリや本文で送るもの) を含めて署名し、署名側で加わったパラメータをヘッダに並べます。
	 */
	public static String createAuthorizationHeader(OAuthAuthorization authorization, RequestMethod method,
			String url, HttpParameter[] params) {
		// These are the names the caller sends in the query or body; they take part in the
		// signature but are left out of the header so they are not sent twice.
		Set<String> own = new HashSet<String>();
		if (params != null) {
			for (HttpParameter param : params) {
				own.add(param.getName());
			}
		}
		StringBuilder header = new StringBuilder("OAuth ");
		boolean first = true;
		for (HttpParameter param : authorization.getOauthParameters(method, url, params)) {
			if (own.contains(param.getName())) {
				continue;
			}
			if (!first) {
				header.append(", ");
			}
			// Each entry is name="value", joined by a comma and a space, e.g. OAuth a="1", b="2".
			header.append(param.getName()).append("=\"").append(encodeValue(param)).append('"');
			first = false;
		}
		return header.toString();
	}

	/**
	 * パラメータを "name=value&..." の形にします (値は URL エンコード)。
	 */
	public static String encodeParameters(HttpParameter[] params) {
		List<String> pairs = new ArrayList<String>();
		if (params != null) {
			for (HttpParameter param : params) {
				// Pairs keep array order and are joined by &, e.g. a=1 and b=2 give a=1&b=2; an
				// empty or null array gives an empty string.
				pairs.add(OAuthAuthorization.tryUrlEncode(param.getName()) + "=" + encodeValue(param));
			}
		}
		StringBuilder result = new StringBuilder();
		for (String pair : pairs) {
			if (result.length() > 0) {
				result.append('&');
			}
			result.append(pair);
		}
		return result.toString();
	}

	/**
	 * oauth_signature は OAuthAuthorization がエンコード済みなのでそのまま、他は URL エンコードします。
	 */
	private static String encodeValue(HttpParameter param) {
		if (SIGNATURE.equals(param.getName())) {
			return param.getValue();
		}
		return OAuthAuthorization.tryUrlEncode(param.getValue());
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			// Reads until end of stream; the body is decoded as UTF-8 whatever charset the server
			// declares.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
