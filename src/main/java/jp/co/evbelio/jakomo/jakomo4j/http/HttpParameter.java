/*
 * Immutable name/value pair whose value is stored as text; ordering compares names first, then
 * values.
 */
package jp.co.evbelio.jakomo.jakomo4j.http;

/**
 * リクエストパラメータ (名前と値) です。<br>
 * OAuth 署名ベース文字列のため、名前、値の順に並べ替えられます。
 */
public class HttpParameter implements Comparable<HttpParameter> {
	private final String mName;
	private final String mValue;

	/**
	 * コンストラクタ
	 *
	 * @param name パラメータ名
	 * @param value 値 (文字列に変換して保持します)
	 */
	public HttpParameter(String name, Object value) {
		mName = name;
		// A null value becomes the string "null", so mValue itself is never null.
		mValue = String.valueOf(value);
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public int compareTo(HttpParameter another) {
		int result = mName.compareTo(another.mName);
		if (result != 0) {
			return result;
		}
		// Equal names fall back to value order, e.g. a=1 sorts before a=2.
		return mValue.compareTo(another.mValue);
	}
}
