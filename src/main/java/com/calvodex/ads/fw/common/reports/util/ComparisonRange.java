/*
 * Computes how far back a report's comparison period lies from its current period. Each constant
 * carries an int code, and the two lookups map a code or a constant name back to a constant,
 * throwing IllegalArgumentException when none matches. A third lookup picks a constant from a
 * span's length. getOffSetInMillis turns a constant into a millisecond offset: fixed day and week
 * lengths, zero for AUTO, and, for CUSTOM_RANGE, a month-based shift worked out in the given time
 * zone.
 */
package com.calvodex.ads.fw.common.reports.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

public enum ComparisonRange
{
	AUTO(0),
	PREVIOUS_DAY(1),
	PREVIOUS_WEEK(2),
	CUSTOM_RANGE(3);

	private int value;

	ComparisonRange(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public static ComparisonRange getComparisonRange(int value)
	{
		for (ComparisonRange range : ComparisonRange.class.getEnumConstants())
		{
			if (range.getValue() == value)
			{
				return range;
			}
		}
		throw new IllegalArgumentException("No comparison range found for given value.");
	}

	public static ComparisonRange getComparisonRange(String value)
	{
		for (ComparisonRange range : ComparisonRange.class.getEnumConstants())
		{
			if (range.name().equals(value))
			{
				return range;
			}
		}
		throw new IllegalArgumentException("No comparison range found for given value.");
	}

	/**
	 * The time zone is read only for CUSTOM_RANGE, so the other constants ignore all the time
	 * arguments. The result is the millisecond gap between the given instant and its counterpart
	 * in the comparison period: 86,400,000 for a day and 604,800,000 for a week.
	 */
	public Long getOffSetInMillis(Long startTime, Long endTime, TimeZone timeZone, boolean isStartTime)
	{
		switch (this)
		{
			case PREVIOUS_DAY:
				return (long) 1000 * 60 * 60 * 24;
			case PREVIOUS_WEEK:
				return (long) 1000 * 60 * 60 * 24 * 7;
			case CUSTOM_RANGE:
				return getOffSetForCustomRange(startTime, endTime, timeZone.toZoneId(), isStartTime);
			default:
				return 0L;
		}
	}

	/**
	 * A span under 86,400,000 ms gives PREVIOUS_DAY, and one under 604,800,000 ms gives
	 * PREVIOUS_WEEK, so three days gives PREVIOUS_WEEK. A week or more gives CUSTOM_RANGE, and
	 * AUTO is never returned.
	 */
	public static ComparisonRange getComparisonRange(Long startTime, Long endTime)
	{
		long difference = endTime - startTime;
		if (difference < 1000 * 60 * 60 * 24)
		{
			return ComparisonRange.PREVIOUS_DAY;
		}
		else if (difference < 1000 * 60 * 60 * 24 * 7)
		{
			return ComparisonRange.PREVIOUS_WEEK;
		}
		return ComparisonRange.CUSTOM_RANGE;
	}

	private static long getOffSetForCustomRange(Long startTime, Long endTime, ZoneId zoneId, boolean isStartTime)
	{
		LocalDateTime startDateTime = Instant.ofEpochMilli(startTime).atZone(zoneId).toLocalDateTime();
		YearMonth startYearMonth = YearMonth.from(startDateTime);
		LocalDateTime endDateTime = Instant.ofEpochMilli(endTime).atZone(zoneId).toLocalDateTime();
		YearMonth endYearMonth = YearMonth.from(endDateTime);
		// Counts the calendar months the range touches, inclusive, so 15 Jan to 10 Mar gives 2 + 1
		// = 3; it is at least 1.
		long interval = Math.abs(ChronoUnit.MONTHS.between(startYearMonth, endYearMonth)) + 1;

		// If time is set to custom range period 1st of startTime to end of month of endTime
		if (startTime.equals(startYearMonth.atDay(1).atStartOfDay(zoneId).toInstant().toEpochMilli()) && (Long.valueOf(endTime / 1000 * 1000))
		        .equals(endYearMonth.atDay(endYearMonth.lengthOfMonth()).atStartOfDay(zoneId).plusDays(1).toInstant().minusSeconds(1).toEpochMilli()))
		{
			// A range from local midnight on the 1st to 23:59:59 on a month's last day shifts back
			// by its month count. For 1 Jan to 31 Mar, interval is 3, giving 1 Oct to 31 Dec.
			// Sub-second millis dropped by the end check stay in the offset.
			if (isStartTime)
			{
				return startTime - startYearMonth.minusMonths(interval).atDay(1).atStartOfDay(zoneId).toInstant().toEpochMilli();
			}
			YearMonth exactPrevEndYearMonth = (endYearMonth.minusMonths(interval));
			return endTime - exactPrevEndYearMonth.atDay(exactPrevEndYearMonth.lengthOfMonth()).atStartOfDay(zoneId).plusDays(1).toInstant().minusSeconds(1).toEpochMilli();
		}
		YearMonth prevEndYearMonth;
		YearMonth prevStartYearMonth;
		// When the end's day and time fall before the start's, one fewer month is shifted. 20 Jan
		// to 10 Feb has interval 2 but maps to 20 Dec to 10 Jan, while 5 Jan to 10 Feb moves back
		// 2 months.
		if (startDateTime.getDayOfMonth() > endDateTime.getDayOfMonth() || (startDateTime.getDayOfMonth() == endDateTime.getDayOfMonth() && startDateTime.toLocalTime().isAfter(endDateTime.toLocalTime())))
		{
			prevEndYearMonth = (endYearMonth.minusMonths(interval - 1));
			prevStartYearMonth = (startYearMonth.minusMonths(interval - 1));
		}
		else
		{
			prevEndYearMonth = (endYearMonth.minusMonths(interval));
			prevStartYearMonth = (startYearMonth.minusMonths(interval));
		}
		if (isStartTime)
		{
			long millisToAdd = startTime - startYearMonth.atDay(startDateTime.getDayOfMonth()).atStartOfDay(zoneId).toInstant().toEpochMilli();
			// Keeps the time of day and clamps the day to the target month's length, so the 31st
			// moved into a 30-day month lands on the 30th.
			int validDay = prevStartYearMonth.isValidDay(startDateTime.getDayOfMonth()) ? startDateTime.getDayOfMonth() : prevStartYearMonth.lengthOfMonth();
			return startTime - prevStartYearMonth.atDay(validDay).atStartOfDay(zoneId).toInstant().plusMillis(millisToAdd).toEpochMilli();
		}
		long millisToAdd = endTime - endYearMonth.atDay(endDateTime.getDayOfMonth()).atStartOfDay(zoneId).toInstant().toEpochMilli();
		int validDay = prevEndYearMonth.isValidDay(endDateTime.getDayOfMonth()) ? endDateTime.getDayOfMonth() : prevEndYearMonth.lengthOfMonth();
		return endTime - prevEndYearMonth.atDay(validDay).atStartOfDay(zoneId).toInstant().plusMillis(millisToAdd).toEpochMilli();
	}
}
