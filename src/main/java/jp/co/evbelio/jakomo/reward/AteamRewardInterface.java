package jp.co.evbelio.jakomo.reward;

/**
 * 成果報酬の受け取り結果を受け取るリスナーです。
 */
public interface AteamRewardInterface {

	/**
	 * 報酬 API の応答があったときに呼ばれます。
	 *
	 * @param statusCode HTTP ステータスコード (200 で成功)
	 * @param response 応答の本文 (JSON)
	 */
	void onStatusUpdate(int statusCode, String response);
}
