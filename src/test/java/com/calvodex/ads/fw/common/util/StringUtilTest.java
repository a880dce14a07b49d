package com.calvodex.ads.fw.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Converting large longs in an array keeps each element in its place and adds none. */
class StringUtilTest {

	@Test
	void nestedCollectionsAreConvertedInPlace() {
		JSONArray array = new JSONArray();
		// The cast to Object stores the raw Map and List instead of letting put wrap them.
		// 9007199254740993 is 2^53 + 1, which a double cannot hold exactly.
		array.put((Object) Collections.singletonMap("id", 9007199254740993L));
		array.put((Object) Arrays.asList(9007199254740993L));

		StringUtil.convertLongToString(array);

		// A length of 2 shows that the converted elements replaced the originals and were not
		// appended.
		assertEquals(2, array.length());
		assertEquals("9007199254740993", ((JSONObject) array.get(0)).get("id"));
		assertEquals("9007199254740993", ((JSONArray) array.get(1)).get(0));
	}
}
