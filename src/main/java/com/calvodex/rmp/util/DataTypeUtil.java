package com.calvodex.rmp.util;

import java.util.List;

/**
 * Conversions between collection and array types.
 */
public class DataTypeUtil {

	/**
	 * The values of the list as an int array, in list order.
	 */
	public static int[] getArrayListAsIntArray(List<Integer> list) {
		int[] values = new int[list.size()];
		for (int i = 0; i < values.length; i++) {
			// A null element throws NullPointerException on unboxing, and a null list throws too.
			values[i] = list.get(i);
		}
		return values;
	}
}
