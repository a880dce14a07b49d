package com.adventnet.sym.adsm.common.server.reports.customreport;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

/** The LDAP time filters a custom report builds from a date criterion. */
class CustomReportUtilTest {

	/** Criterion 34 (next month) covers the 1st to the last day of next month. */
	@Test
	void nextMonthIsNextMonth() {
		HashMap<String, String> period = new HashMap<>();
		period.put("dateCriteriaId", "34");
		// Criterion 34 is expected to ignore these dates and work from today's month, so any fixed
		// date will do here.
		period.put("startDate", "01-Jan-2024");
		period.put("endDate", "01-Jan-2024");
		LocalDate first = LocalDate.now().plusMonths(1).withDayOfMonth(1);
		ZoneId zone = ZoneId.systemDefault();
		// Both bounds are local midnights in the system zone, turned into file time the same way
		// the product builds the filter.
		long start = DateTimeUtil.getFileTime(first.atStartOfDay(zone).toInstant().toEpochMilli());
		// The end bound is one second before the first of the month after. For example, a run in
		// May covers June 1 00:00:00 to June 30 23:59:59.
		long end = DateTimeUtil.getFileTime(first.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1000);
		assertEquals("(&(accountExpires>=" + start + ")(accountExpires<=" + end + "))",
				CustomReportUtil.getFutureTimebasedLDAPQuery(period, "accountExpires", 0, null));
	}

	/** On a server east of UTC, "today" for whenCreated starts at local midnight written in UTC. */
	@Test
	void whenCreatedBoundsAreUtc() {
		TimeZone server = TimeZone.getDefault();
		// Kolkata is UTC+5:30, so local midnight falls on the previous UTC day. The finally block
		// puts back the server zone so later tests are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			ZoneId zone = ZoneId.of("Asia/Kolkata");
			DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
			LocalDate today = LocalDate.now(zone);
			// Example: today 2024-03-10 in Kolkata gives a start of 20240309183000.0Z and an end
			// of 20240310182959.0Z.
			String start = utc.format(today.atStartOfDay(zone)) + ".0Z";
			String end = utc.format(today.atTime(23, 59, 59).atZone(zone)) + ".0Z";
			// Criterion 20 is expected to use today's local day and ignore the given dates.
			assertEquals("(&(whenCreated>=" + start + ")(whenCreated<=" + end + "))",
					CustomReportUtil.getFormatBasedLdapQuery(20, "2024-01-01", "2024-01-01", null, "whenCreated", null));
		} finally {
			TimeZone.setDefault(server);
		}
	}
}
