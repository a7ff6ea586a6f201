package com.pririzo.resource;

/**
 * サーバ上のプレイヤーと、それに紐付いた AteamID です。
 */
public class PlayerRef {

	/** 紐付いている AteamID (未紐付けは 0) */
	public final long ateamId;

	/** サーバ上のプレイヤーID (未定義は 0) */
	public final long playerId;

	public PlayerRef(long ateamId, long playerId) {
		this.ateamId = ateamId;
		this.playerId = playerId;
	}
}
