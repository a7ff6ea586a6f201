package jp.co.evbelio.jakomo.jakomo4j.util;

/**
 * Base64 エンコードです。
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * @param source バイト列
	 * @return 標準の Base64 文字列 (パディング付き)
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
