package com.calvodex.ads.fw.criteriabuilder.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.ads.fw.criteriabuilder.constants.Operator;

/** Date ranges that criteria operators stand for. */
class CriteriaDateUtilTest {

	@Test
	void thisWeekEndsOnLastDayOfLocaleWeek() {
		// The default locale decides the first day of the week, so it is set here and restored in
		// finally for later tests.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE); // week starts on Monday
		try {
			JSONObject range = CriteriaDateUtil.getDateValue(Operator.THIS_WEEK, null, false);

			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(range.getLong("startDate"));
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(range.getLong("endDate"));
			// With a Monday start, the week must end on the Sunday six days later.
			assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
			assertEquals(Calendar.SUNDAY, end.get(Calendar.DAY_OF_WEEK));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
