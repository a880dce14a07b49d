package com.adventnet.sym.adsm.common.server.formats;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The %rand% token of a naming format, with a "[start-end]" range. */
class FormatUtilRandomNumberTest {

	/** "%rand%[100-200]" gives a number from the range, not a plain five-digit number. */
	@Test
	void rangeRightAfterToken() {
		String format = "%rand%[100-200]";
		// The position of the token's closing '%', which is 5 in "%rand%[100-200]".
		int nextIndex = format.indexOf('%', 1);
		String count = FormatUtil.getNoOfLetters(format, nextIndex, format.length());
		// Fifty draws make an out-of-range value likely to show; 200 itself counts as out of
		// range.
		for (int i = 0; i < 50; i++) {
			long n = Long.parseLong(FormatUtil.getRandomNumber(count, format, nextIndex));
			assertTrue(n >= 100 && n < 200, "out of range: " + n);
		}
	}

	/** "%rand%4[100-1000]" ends: no value below 1000 has four digits, so nothing is drawn. */
	@Test
	void countAsWideAsRangeEnd() {
		String format = "%rand%4[100-1000]";
		int nextIndex = format.indexOf('%', 1);
		String count = FormatUtil.getNoOfLetters(format, nextIndex, format.length());
		// Preemptive timeout so a draw loop that never finds a four-digit value fails the test
		// instead of hanging it.
		String r = assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> FormatUtil.getRandomNumber(count, format, nextIndex));
		assertEquals("", r);
	}
}
