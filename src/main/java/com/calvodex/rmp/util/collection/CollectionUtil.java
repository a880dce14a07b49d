package com.calvodex.rmp.util.collection;

import java.util.HashMap;

public class CollectionUtil
{
	/** A HashMap that holds expectedSize entries without resizing. */
	public static <K, V> HashMap<K, V> newHashMapWithExpectedSize(int expectedSize)
	{
		// The expected size is divided by HashMap's default load factor. For example, 100 entries
		// give ceil(133.3) = 134, which HashMap rounds up to 256 buckets. A negative size makes
		// HashMap throw IllegalArgumentException.
		return new HashMap<>((int) Math.ceil(expectedSize / 0.75));
	}
}
