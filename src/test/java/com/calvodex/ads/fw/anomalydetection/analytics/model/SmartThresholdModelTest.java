package com.calvodex.ads.fw.anomalydetection.analytics.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Business hours that wrap past midnight (22 to 6). */
class SmartThresholdModelTest {

	@Test
	void queryTimeWithinBusinessHoursPastMidnight() {
		ZoneId utc = ZoneId.of("UTC");
		// 23:00 on Jan 1 lies inside 22 to 6. The expected query time is the next midnight, Jan 2
		// 00:00 UTC.
		long query = SmartThresholdModel.computeQueryTimestamp(LocalDateTime.of(2024, 1, 1, 23, 0), 22, 6, utc, Collections.emptyList(), 15);
		assertEquals(SmartThresholdModel.localDateTimeToTimestamp(LocalDateTime.of(2024, 1, 2, 0, 0), utc), query);
	}
}
