package com.pririzo.listener;

/**
 * ムービー再生の状態通知リスナーです。
 */
public interface MovieListener {

	/**
	 * 再生に失敗しました。
	 */
	void onError(int what, int extra);

	/**
	 * 再生の準備ができました。
	 */
	void onPrepared();

	/**
	 * 再生が終了しました (スキップを含む)。
	 */
	void onCompletion();
}
