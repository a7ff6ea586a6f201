/*
 * Checked exception carrying a message and the underlying cause of a cryptographic failure.
 */
package com.pririzo.util.crypto;

/**
 * 共有鍵交換の暗号処理エラーです。
 */
public class DarknessCryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public DarknessCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
