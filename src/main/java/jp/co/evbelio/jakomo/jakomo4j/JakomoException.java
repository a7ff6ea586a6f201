/*
 * Checked exception thrown for configuration, parsing and request failures, with or without an
 * underlying cause.
 */
package jp.co.evbelio.jakomo.jakomo4j;

/**
 * AteamID API の呼び出しに失敗したことを表す例外です。
 */
public class JakomoException extends Exception {
	private static final long serialVersionUID = 1L;

	public JakomoException(String message) {
		super(message);
	}

	public JakomoException(String message, Throwable cause) {
		super(message, cause);
	}
}
