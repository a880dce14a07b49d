package com.calvodex.adap.dataengine.commons.datarepository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The time blocks that a search from one time to another reads.
 */
class DRBlockUtilTest {

	@Test
	void theHourBlockHoldingTheEndTimeIsListed() {
		// Times are epoch seconds built in the default time zone.
		long from = new DateTime(2024, 3, 5, 10, 30).getMillis() / 1000;
		long to = new DateTime(2024, 3, 5, 12, 10).getMillis() / 1000;
		// From 10:30 to 12:10 covers three hour blocks: 10, 11, and the partly covered 12.
		assertEquals(Arrays.asList("idx_2024.03.05.10", "idx_2024.03.05.11", "idx_2024.03.05.12"),
				DRBlockUtil.getBlockList(from, to, "idx", DRBlockRotationType.TIME_HOUR));
	}

	@Test
	void theMonthBlockHoldingTheEndTimeIsListed() {
		long from = new DateTime(2024, 1, 31, 12, 0).getMillis() / 1000;
		long to = new DateTime(2024, 2, 10, 12, 0).getMillis() / 1000;
		// Jan 31 to Feb 10 crosses one month boundary, which gives two blocks. Stepping from the
		// 31st must not skip February.
		assertEquals(Arrays.asList("idx_2024.01", "idx_2024.02"),
				DRBlockUtil.getBlockList(from, to, "idx", DRBlockRotationType.TIME_MONTH));
	}
}
