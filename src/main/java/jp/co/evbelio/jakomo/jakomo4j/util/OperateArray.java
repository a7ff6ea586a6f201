/*
 * Joins two arrays into a new one typed like the first, e.g. [a,b] and [c] give [a,b,c].
 */
package jp.co.evbelio.jakomo.jakomo4j.util;

import java.util.Arrays;

/**
 * 配列操作です。
 */
public final class OperateArray {

	private OperateArray() {
	}

	/**
	 * 2 つの配列をつなげます。
	 *
	 * @return first の後ろに second を並べた新しい配列
	 */
	public static <T> T[] merge(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
