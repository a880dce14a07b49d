/*
 * Maps unit names to Joda-Time helpers. For each unit, field gives the ISO-chronology field in a
 * given zone, format gives a display pattern, and period gives a span of n units. For example,
 * HOUR.period(3) is three hours. Callers look a constant up by name with get and then use these
 * three methods on it.
 */
package com.calvodex.adap.dataengine.commons.utils;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.chrono.ISOChronology;

public enum DateTimeUnit
{
	YEAR("year")
		{
			@Override
			public DateTimeField field(DateTimeZone tz)
			{
				return ISOChronology.getInstance(tz).yearOfCentury();
			}

			@Override
			public String format()
			{
				return "yyyy";
			}

			@Override
			public Period period(int val)
			{
				return Period.years(val);
			}

		},
	MONTH("month")
		{
			@Override
			public DateTimeField field(DateTimeZone tz)
			{
				return ISOChronology.getInstance(tz).monthOfYear();
			}

			@Override
			public String format()
			{
				return "MMM yyyy";
			}

			@Override
			public Period period(int val)
			{
				return Period.months(val);
			}

		},
	WEEK("week")
		{
			@Override
			public DateTimeField field(DateTimeZone tz)
			{
				return ISOChronology.getInstance(tz).weekOfWeekyear();
			}

			@Override
			public String format()
			{
				return "xxxx-ww";
			}

			@Override
			public Period period(int val)
			{
				return Period.weeks(val);
			}

		},
	DAY("day")
		{
			@Override
			public DateTimeField field(DateTimeZone tz)
			{
				return ISOChronology.getInstance(tz).dayOfMonth();
			}

			@Override
			public String format()
			{
				return "dd MMM";
			}

			@Override
			public Period period(int val)
			{
				return Period.days(val);
			}

		},
	HOUR("hour")
		{
			@Override
			public DateTimeField field(DateTimeZone tz)
			{
				return ISOChronology.getInstance(tz).hourOfDay();
			}

			@Override
			public String format()
			{
				return "dd, HH:mm";
			}

			@Override
			public Period period(int val)
			{
				return Period.hours(val);
			}

		},
	MINUTE("minute")
		{
			@Override
			public DateTimeField field(DateTimeZone tz)
			{
				return ISOChronology.getInstance(tz).minuteOfHour();
			}

			@Override
			public String format()
			{
				return "HH-mm";
			}

			@Override
			public Period period(int val)
			{
				return Period.minutes(val);
			}

		},
	SECOND("second")
		{
			@Override
			public DateTimeField field(DateTimeZone tz)
			{
				return ISOChronology.getInstance(tz).secondOfMinute();
			}

			@Override
			public String format()
			{
				return "HH-mm-ss";
			}

			@Override
			public Period period(int val)
			{
				return Period.seconds(val);
			}
		};

	/**
	 * The name that get compares against.
	 */
	private String unitName;

	DateTimeUnit(String unitName)
	{
		this.unitName = unitName;
	}

	/**
	 * Case-insensitive lookup by unit name, so "Day" and "DAY" both give DAY; an unknown or null
	 * name returns null.
	 */
	public static DateTimeUnit get(final String unit)
	{
		for(DateTimeUnit dateTimeUnit : values())
		{
			if(dateTimeUnit.unitName.equalsIgnoreCase(unit))
			{
				return dateTimeUnit;
			}
		}
		return null;
	}

	/**
	 * Builds the field from ISOChronology.getInstance(tz), so field values are computed in that
	 * zone.
	 */
	public abstract DateTimeField field(DateTimeZone tz);

	/**
	 * Joda pattern for showing a time at this unit's granularity.
	 */
	public abstract String format();

	/**
	 * val may be negative to step backwards. Period keeps the count as given, so MONTH.period(13)
	 * stays 13 months.
	 */
	public abstract Period period(int val);
}
