package com.calvodex.ads.fw.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Uploads stored one after another in the same millisecond get temp files of their own. */
class CommonUtilTest {

	@Test
	void tempFileNamesDoNotRepeat() {
		Set<String> names = new HashSet<>();
		// Many of these 100 calls land in the same millisecond, so any repeated name shrinks the
		// set below 100.
		for (int i = 0; i < 100; i++) {
			names.add(CommonUtil.getTempFileName());
		}
		assertEquals(100, names.size());
	}
}
