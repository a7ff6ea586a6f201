/*
 * Builds the OAuth 1.0 HMAC-SHA1 parameters for a request. getOauthParameters first adds the
 * protocol parameters (consumer key, nonce, signature method, timestamp, version, sdk_version and,
 * when a token is present, oauth_token) to the caller's parameters and sorts them. It then builds
 * the base string as method&encodedUrl&encodedParams and signs it with the key
 * consumerSecret&tokenSecret. The sorted list is returned with oauth_signature appended last. The
 * Configuration singleton may supply a fixed nonce or timestamp, and the access token can be
 * replaced through setAccessToken between calls.
 */
package jp.co.evbelio.jakomo.jakomo4j.http;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.util.Base64;
import jp.co.evbelio.jakomo.jakomo4j.util.Log;
import jp.co.evbelio.jakomo.jakomo4j.util.OperateArray;

public class OAuthAuthorization implements Serializable {
	private static final long serialVersionUID = -406133168126672833L;
	private static final String ALGORITHM = "HmacSHA1";
	private static final String SIGNATURE_METHOD = "HMAC-SHA1";
	private static final String OAUTH_VERSION = "1.0";

	/**
	 * When this is null, or its secret is null, the signing key ends with a bare "&". When this is
	 * null, or its token is null, no oauth_token parameter is sent.
	 */
	private AccessToken mAccessToken = null;
	private String mConsumerKey = null;
	private String mConsumerSecret = null;

	/**
	 * コンストラクタ
	 *
	 * @param consumerKey  コンシューマーキー
	 * @param consumerSecret  コンシューマーシークレット
	 */
	public OAuthAuthorization(String consumerKey, String consumerSecret) {
		init(consumerKey, consumerSecret);
	}

	/**
	 * コンストラクタ
	 *
	 * @param consumerKey  コンシューマーキー
	 * @param consumerSecret  コンシューマーシークレット
	 * @param accessToken アクセストークン
	 */
	public OAuthAuthorization(String consumerKey, String consumerSecret, AccessToken accessToken) {
		init(consumerKey, consumerSecret, accessToken);
	}

	/**
	 * コンストラクタ初期化
	 *
	 * @param consumerKey  コンシューマーキー
	 * @param consumerSecret  コンシューマーシークレット
	 * @param accessToken アクセストークン
	 */
	private void init(String consumerKey, String consumerSecret, AccessToken accessToken) {
		this.mConsumerKey = consumerKey;
		this.mConsumerSecret = consumerSecret;
		this.mAccessToken = accessToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.mAccessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public String getConsumerKey() {
		return mConsumerKey;
	}

	public String getConsumerSecret() {
		return mConsumerSecret;
	}

	/**
	 * コンストラクタ初期化
	 *
	 * @param consumerKey  コンシューマーキー
	 * @param consumerSecret  コンシューマーシークレット
	 */
	private void init(String consumerKey, String consumerSecret) {
		init(consumerKey, consumerSecret, null);
	}

	/**
	 * OAuth署名ベース文字列(Signature Base String)を作成
	 *
	 * @param method リクエストメソッド
	 * @param url  URL
	 * @param parameters パラメータ
	 * @return OAuth署名ベース文字列
	 */
	private static String generateBaseString(RequestMethod method,
											 String url, HttpParameter[] parameters) {
		StringBuilder base = new StringBuilder();

		// パラメータを組み立て
		StringBuilder params = new StringBuilder();
		// An empty array gives an empty parameter string, and the base string then ends with "&".
		int count = parameters.length;
		for (int i = 0; i < count; i++) {
			params.append(tryUrlEncode(parameters[i].getName()) + "=");
			params.append(tryUrlEncode(parameters[i].getValue()));
			if (i != count - 1) {
				params.append("&");
			}
		}

		// ベース文字列のフォーマットに従って組み立て
		base.append(method.getName()).append("&").append(tryUrlEncode(url)).append("&");
		base.append(tryUrlEncode(params.toString()));

		return base.toString();
	}

	/**
	 * OAuth署名文字列の取得
	 */
	private static String generateSignature(String baseString, String keyString) {
		// Computes HMAC-SHA1 over the base string with the key string, using the platform default
		// charset for both. The Base64 digest is URL-encoded, so "+", "/" and "=" become %2B, %2F
		// and %3D.
		SecretKeySpec key = null;
		byte[] bytes = null;

		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			key = new SecretKeySpec(keyString.getBytes(), ALGORITHM);
			mac.init(key);

			bytes = mac.doFinal(baseString.getBytes());

			return tryUrlEncode(Base64.encodeBytes(bytes));
		} catch (NoSuchAlgorithmException e) {
			// should never happen
			throw new RuntimeException(e.getMessage(), e);
		} catch (InvalidKeyException e) {
			// should never happen
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * OAuth署名文字列生成キーの取得
	 */
	private String getKeyString() {
		StringBuilder result = new StringBuilder();

		// コンシューマーシークレットを生成
		result.append(tryUrlEncode(mConsumerSecret)).append("&");

		// アクセストークンがある場合はシークレットを追加
		if (mAccessToken != null && mAccessToken.getTokenSecret() != null) {
			result.append(tryUrlEncode(mAccessToken.getTokenSecret()));
		}

		return result.toString();
	}

	/**
	 * URLエンコードを実施 (OAuth の RFC 3986 形式: 空白は %20、* は %2A、~ はそのまま)
	 */
	public static String tryUrlEncode(String value) {
		try {
			// URLEncoder produces form encoding, so these replacements convert it to the OAuth
			// form. A space turns from "+" into %20, "*" is escaped as %2A, and "~" is restored
			// from %7E. For example, "a b*~" becomes "a%20b%2A~".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// should never happen
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 使い捨てランダム値を任意の長さで生成
	 */
	private static String generateNonce(int length) {
		// Each character is drawn independently from the 62 ASCII letters and digits, so the
		// length equals the argument (10 as called below).
		SecureRandom rand = new SecureRandom();

		StringBuilder nonce = new StringBuilder(length);
		final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < length; i++) {
			int pos = rand.nextInt(chars.length());
			nonce.append(chars.charAt(pos));
		}
		return nonce.toString();
	}

	/**
	 * リクエストパラメータに指定のOAuthパラメータを付与
	 */
	private HttpParameter[] getParameters(HttpParameter[] params) {
		List<HttpParameter> lstParams = null;
		// A null array starts an empty list. Otherwise the elements are copied into a new
		// ArrayList, so the caller's array is not changed by the additions or the sort.
		if (params == null) {
			lstParams = new ArrayList<HttpParameter>();
		} else {
			lstParams = new ArrayList<HttpParameter>(Arrays.asList(params));
		}

		// 認証パラメータを作成
		Configuration config = Configuration.getInstance();

		//一応必須パラメータ
		lstParams.add(new HttpParameter("oauth_consumer_key", mConsumerKey));
		// ランダム値生成
		lstParams.add(new HttpParameter("oauth_nonce", (config.getNonce() == null) ? generateNonce(10) : config.getNonce()));
		// 署名方式
		lstParams.add(new HttpParameter("oauth_signature_method", SIGNATURE_METHOD));
		// タイムスタンプ
		lstParams.add(new HttpParameter("oauth_timestamp", (config.getTimestamp() == null) ? System.currentTimeMillis() / 1000 : config.getTimestamp()));
		// バージョンは1.0固定
		lstParams.add(new HttpParameter("oauth_version", OAUTH_VERSION));

		//SDKのバージョンを渡す
		lstParams.add(new HttpParameter("sdk_version", "2.2.2"));


		// アクセストークンを任意で追加
		if (mAccessToken != null && mAccessToken.getToken() != null) {
			lstParams.add(new HttpParameter("oauth_token", mAccessToken.getToken()));
		}

		// ソート
		Collections.sort(lstParams);

		return lstParams.toArray(new HttpParameter[0]);
	}

	/**
	 * OAuthパラメータを取得
	 */
	public HttpParameter[] getOauthParameters(RequestMethod method,
			String url, HttpParameter[] params) {
		HttpParameter[] allParams = getParameters(params);
		String baseString = generateBaseString(method, url, allParams);
		String keyString = getKeyString();

		// The base string is written to the log on every call.
		Log.println("BaseString = " + baseString);

		String signatureString = generateSignature(baseString, keyString);

		HttpParameter[] sigParam = new HttpParameter[1];
		sigParam[0] = new HttpParameter("oauth_signature", signatureString);

		// The signature is appended after sorting, so it is not part of the string it signs.
		return OperateArray.merge(allParams, sigParam);
	}

	/**
	 * OAuthパラメータを取得
	 */
	public HttpParameter[] getOauthParameters(RequestMethod method, String url) {
		// A null parameter array means only the OAuth parameters are signed and returned.
		return getOauthParameters(method, url, null);
	}
}
