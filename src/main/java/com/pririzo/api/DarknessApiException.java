/*
 * Checked exception for failed game-server calls: an unreachable server, a non-200 status, a bad
 * URL or an unreadable answer.
 */
package com.pririzo.api;

/**
 * ゲームサーバとの通信エラー (接続できない、不正な応答) です。
 */
public class DarknessApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public DarknessApiException(String message) {
		super(message);
	}

	public DarknessApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
