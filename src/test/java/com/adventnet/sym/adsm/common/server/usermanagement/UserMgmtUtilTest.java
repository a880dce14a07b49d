package com.adventnet.sym.adsm.common.server.usermanagement;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** getFormatValue with a format that holds a single, unclosed '%'. */
class UserMgmtUtilTest {

	/** "ab%c" has no placeholder, so it comes back as is instead of recursing forever. */
	@Test
	void singleUnclosedPercent() {
		// The Hashtable holds no values, so the test passes only if the format comes back
		// unchanged.
		assertEquals("ab%c", UserMgmtUtil.getFormatValue("test.local", "ab%c", new Hashtable()));
	}
}
