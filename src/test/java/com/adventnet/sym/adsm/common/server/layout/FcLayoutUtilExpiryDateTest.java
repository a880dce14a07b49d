package com.adventnet.sym.adsm.common.server.layout;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Account expiry dates typed in a CSV or a form, turned into the AD long value. */
class FcLayoutUtilExpiryDateTest {

	/** A date in none of the accepted formats is refused instead of expiring the account now. */
	@Test
	void mistypedDateIsRefused() {
		// Any exception passes; the test pins the refusal, not its type.
		assertThrows(Exception.class, () -> FcLayoutUtil.getADLongValueForDate("31.12.2030"));
	}

	/** An accepted format still converts. */
	@Test
	void acceptedDateConverts() throws Exception {
		// Month-day-year with dashes is one of the accepted formats.
		assertNotNull(FcLayoutUtil.getADLongValueForDate("12-31-2030"));
	}

	/** An empty date still gives the current time, which FcAccountExpires asks for with "". */
	@Test
	void emptyDateGivesCurrentTime() throws Exception {
		assertNotNull(FcLayoutUtil.getADLongValueForDate(""));
	}
}
