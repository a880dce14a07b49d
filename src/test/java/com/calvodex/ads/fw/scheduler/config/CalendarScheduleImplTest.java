package com.calvodex.ads.fw.scheduler.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A monthly schedule on day 31 (stored as offset 0 counted back from the month's end) gets a first
 * run time at the end of a month.
 */
class CalendarScheduleImplTest {

	@Test
	void monthlyScheduleOnDay31GetsAnInitialTime() {
		CalendarScheduleImpl schedule = new CalendarScheduleImpl("Monthly report", "com.example.Task");
		schedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.MONTHLY);
		schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.SECONDS);
		// 3600 seconds is 01:00 in the day.
		schedule.setTimeOfDay(3600);
		schedule.setDateOfMonth(31);

		Date initial = schedule.getInitialScheduleTime();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(initial);
		// Not every month has day 31, so any day from 28 on counts as the month's end.
		assertTrue(calendar.get(Calendar.DAY_OF_MONTH) >= 28, initial.toString());
		// The 60-second slack lets a time computed just before this check still pass.
		assertTrue(initial.getTime() >= System.currentTimeMillis() - 60_000L, initial.toString());
	}
}
