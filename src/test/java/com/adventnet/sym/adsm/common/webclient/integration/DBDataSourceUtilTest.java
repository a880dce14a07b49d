package com.adventnet.sym.adsm.common.webclient.integration;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Date filters of the SQL Server / Oracle data source turned into WHERE text. */
class DBDataSourceUtilTest {

	/** "This week" in a Monday-first locale runs from this week's Monday and holds today. */
	@Test
	void thisWeekStartsOnMondayAndHoldsToday() throws Exception {
		// The first day of the week follows the default locale, and the UK starts weeks on Monday.
		// The old default is restored so other tests keep it.
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.UK);
			// 16 selects "this week".
			String where = DBDataSourceUtil.getProcessedWhereCriteria("hireDate", "", 16, "mssql");
			// The first two dates in the text are taken as the start and the end of the range.
			Matcher m = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})").matcher(where);
			assertTrue(m.find(), where);
			Date start = new SimpleDateFormat("yyyy-MM-dd").parse(m.group(1));
			assertTrue(m.find(), where);
			Date end = new SimpleDateFormat("yyyy-MM-dd").parse(m.group(1));
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(start);
			assertEquals(Calendar.MONDAY, startCal.get(Calendar.DAY_OF_WEEK), where);
			// Formatting and parsing today drops the time, so today compares by date with the
			// parsed bounds.
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			Date todayDate = new SimpleDateFormat("yyyy-MM-dd").parse(today);
			assertFalse(todayDate.before(start) || todayDate.after(end), where);
		} finally {
			Locale.setDefault(saved);
		}
	}

	/** "This month" on SQL Server matches the current year only, not the same month of every year. */
	@Test
	void thisMonthOnSqlServerChecksTheYear() {
		String where = DBDataSourceUtil.getProcessedWhereCriteria("hireDate", "", 15, "mssql");
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		// The column name appears lower-cased in the generated text, hence "hiredate".
		assertTrue(where.contains("YEAR(hiredate) = '" + year + "'"), where);
	}
}
