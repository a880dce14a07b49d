package com.calvodex.ads.fw.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** An address check on an entry that has no dot. */
class ConnectionUtilTest {

	@Test
	void digitsWithoutADotAreNotAnIP() {
		// Both overloads must reject a dotless digit string, even though it is a plain number.
		assertFalse(ConnectionUtil.isValidIP("1234"));
		assertFalse(ConnectionUtil.isValidIP("1234", true));
	}
}
