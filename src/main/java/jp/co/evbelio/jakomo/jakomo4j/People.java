/*
 * Builds a member profile from a response string by keeping only the first parsed map, dropping
 * null values and turning every key and value into a string. Parse errors and empty results both
 * surface as JakomoException.
 */
package jp.co.evbelio.jakomo.jakomo4j;

import java.util.HashMap;
import java.util.Map;

import jp.co.evbelio.jakomo.jakomo4j.base.Status;

/**
 * AteamID 会員のプロフィールです。<br>
 * "originalJson" にはレスポンスの JSON がそのまま入ります。
 */
public class People extends Status {

	People(Map<String, String> map) {
		super(map);
	}

	/**
	 * people API の JSON レスポンスから最初の会員を作ります。
	 *
	 * @throws JakomoException JSON を解析できない場合
	 */
	static People fromJson(String json) throws JakomoException {
		Map[] maps;
		try {
			maps = parseJson(json);
		} catch (RuntimeException e) {
			// entry が無い、型が違うなど
			throw new JakomoException("Invalid people response.", e);
		}
		if (maps == null || maps.length == 0) {
			throw new JakomoException("Invalid people response.");
		}
		Map<String, String> values = new HashMap<String, String>();
		// Later parsed entries are ignored.
		for (Object entry : maps[0].entrySet()) {
			Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
			if (pair.getValue() != null) {
				values.put(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
			}
		}
		return new People(values);
	}
}
