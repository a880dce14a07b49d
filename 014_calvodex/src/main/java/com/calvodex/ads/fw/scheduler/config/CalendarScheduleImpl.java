/*
 * Calendar-based schedule. getConfigRow writes the repeat frequency, time of day and the day,
 * week, date and month fields into a Calendar row. getInitialScheduleTime turns the same fields
 * into the first run time that the base class stores. Both need a repeat frequency and a unit of
 * time; without them getConfigRow throws status 7427 and the start time falls back to now.
 */
package com.calvodex.ads.fw.scheduler.config;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.response.BaseStatusCode;

import java.util.Date;

import org.joda.time.DateTime;

public class CalendarScheduleImpl extends BaseScheduleImpl {

	private RepeatFrequency repeatFrequency = null;
	private int dayOfWeek = -1;
	private int dateOfMonth = -1;
	private int monthOfYear = -1;
	private int yearOfDecade = -1;
	/**
	 * Counted in the unit from getUnitsOfTime; for example 9 with HOURS means 09:00.
	 */
	private long timeOfDay = 0;
	private long week = -1;
	private boolean useDateInReverse = false;
	
	public static enum RepeatFrequency
    {
    	DAILY("DAILY"),
    	WEEKLY("WEEKLY"),
    	MONTHLY("MONTHLY");
    	
    	String frequency = null;
    	RepeatFrequency(String type)
    	{
    		this.frequency = type;
    	}
    	public String getFrequency()
    	{
    		return frequency;
    	}
    }
	/**
	 * 
	 * @param scheduleName
	 * @param className
	 */
	public CalendarScheduleImpl(String scheduleName, String className) {
		this(scheduleName, className, "No description");
	}
	/**
	 * 
	 * @param scheduleName
	 * @param className
	 * @param scheduleDescription
	 */
	public CalendarScheduleImpl(String scheduleName, String className, String scheduleDescription) {
		
		super(scheduleName, className, scheduleDescription);
	}

	@Override
	public Row getConfigRow() throws BaseStatusCode {
		
		if (validate()) {
			
			Row row = new Row("Calendar");
	    	row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
	    	row.set("REPEAT_FREQUENCY", getRepeatFrequency().getFrequency());
	    	
	    	row.set("TIME_OF_DAY", getTimeOfDay());
	    	row.set("UNIT_OF_TIME", getUnitsOfTime().getCondnString());
	    	row.set("DAY_OF_WEEK", getDayOfWeek());
	    	row.set("WEEK", getWeek());
	    	row.set("DATE_OF_MONTH", getDateOfMonth());
	    	row.set("MONTH_OF_YEAR", getMonthOfYear());
	    	row.set("YEAR_OF_DECADE", getYearOfDecade());
	    	
	    	row.set("USE_DATE_IN_REVERSE", useDateInReverse());
	    	return row;
		}
		
		throw BaseStatusCode.getBaseStatusCode(7427);
	}
	
	public void setRepeatFrequency(RepeatFrequency frequency)
	{
		 this.repeatFrequency = frequency;
	}
	
	public RepeatFrequency getRepeatFrequency()
	{
		return repeatFrequency;
	}

	public long getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(long timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public Long getWeek() {
		return week;
	}

	public void setWeek(long week) {
		this.week = week;
	}

	public int getDateOfMonth() {
		return dateOfMonth;
	}

	/**
	 * Values of 29 and up are stored counted back from the month's end. For example, 30 becomes 1
	 * with the reverse flag set, which getInitialScheduleTime resolves to the last day of the
	 * month (30 in April, 31 in May). 29 becomes 2, the day before the last.
	 */
	public void setDateOfMonth(int dateOfMonth) {
		
		if (dateOfMonth >= 29) {
			
			dateOfMonth = 31 - dateOfMonth;
			setUseDateInReverse(true);
			
		}
		else {
			
			setUseDateInReverse(false);
		}
		this.dateOfMonth = dateOfMonth;
	}
	public int getMonthOfYear() {
		return monthOfYear;
	}

	public void setMonthOfYear(int monthOfYear) {
		this.monthOfYear = monthOfYear;
	}

	public int getYearOfDecade() {
		return yearOfDecade;
	}

	public void setYearOfDecade(int yearOfDecade) {
		this.yearOfDecade = yearOfDecade;
	}

	public boolean useDateInReverse() {
		return useDateInReverse;
	}

	public void setUseDateInReverse(boolean useDateInReverse) {
		this.useDateInReverse = useDateInReverse;
	}
	
	/**
	 * Adjusts the current moment step by step: time of day first, then day of week, week-based
	 * year, day of month and month. The day, date and month steps each move the result one week,
	 * month or year ahead when it has fallen before now. With only a time of day set, the result
	 * can be earlier today.
	 */
	@Override
	public Date getInitialScheduleTime() {
		
		Date currentDate = new Date();
		
		if (!validate()) {
			
			return currentDate;
		}
		
		Long currentMillis = System.currentTimeMillis();
		DateTime date = new DateTime(currentDate);
		
		switch (getUnitsOfTime()) {
		
		case HOURS:
			
			// Replaces the time of day; for example timeOfDay 9 in HOURS gives 9*60*60*1000 =
			// 32,400,000 ms, which is 09:00:00.000.
			date = date.withMillisOfDay((new Long(getTimeOfDay()).intValue())*60*60*1000);
			break;
		case MINUTES:
			date = date.withMillisOfDay((new Long(getTimeOfDay()).intValue())*60*1000);
			break;
		case SECONDS:
			date = date.withMillisOfDay((new Long(getTimeOfDay()).intValue())*1000);
			break;
		default:
			break;
		}

		if (getDayOfWeek() > 0) {
			
			// The stored day uses 1 for Sunday and 2 to 7 for Monday to Saturday, while Joda
			// numbers Monday 1 to Sunday 7. So 1 maps to 7 here, and the other values map to day -
			// 1 below.
			if (getDayOfWeek() == 1) {
				
				date = date.withDayOfWeek(7);
			}
			else if (getDayOfWeek() >= 8) {
				
				// values of 8 and above are a bit mask of several week days
				int[] daysOfWeekArray = CalendarRowConfig.decodeDaysOfWeekMask(getDayOfWeek());
				int currentDayOfWeek = date.getDayOfWeek();
				
				// Shifts the Joda day down by one, wrapping Monday to 7, to compare it with the
				// decoded values. A decoded value v is mapped back to Joda day v + 1, with 7
				// wrapping to Monday.
				if (currentDayOfWeek == 1) {
					
					currentDayOfWeek = 7;
				}
				else {
					
					currentDayOfWeek --;
				}
				
				int i = 0;
				
				// Takes the first decoded day, not earlier than today, whose date in this week is
				// not before now.
				for (i=0; i<daysOfWeekArray.length; i++) {
					
					if (currentDayOfWeek <= daysOfWeekArray[i]) {
						
						DateTime datecheck = null;
						
						if (daysOfWeekArray[i] + 1 == 8) {
							
							datecheck = date.withDayOfWeek(1);
						}
						else {
							
							datecheck = date.withDayOfWeek(daysOfWeekArray[i] + 1);
						}
						
						if (datecheck.getMillis() >= currentMillis) {
							
							date = date.withDayOfWeek(datecheck.getDayOfWeek());
							break;
						}
						
					}
				}
				
				// When no day qualified this week, the first decoded day is taken; the check below
				// adds a week if that date has passed.
				if (i == daysOfWeekArray.length) {
					
					if (daysOfWeekArray[0] + 1 == 8) {
						
						date = date.withDayOfWeek(1);
					}
					else {
						
						date = date.withDayOfWeek(daysOfWeekArray[0] + 1);
					}
					
				}
				
				
				
			}
			else {
				
				int day = getDayOfWeek() - 1;
				date = date.withDayOfWeek(day);
			}
			
			if (date.getMillis() < currentMillis) {
				
				date = date.plusWeeks(1);
			}
		}
		
		if (getWeek() > -1) {
			
			// The week value is applied with withWeekyear, which sets the week-based year and
			// keeps the week of year and day of week.
			date = date.withWeekyear((int)(long)getWeek());
		}
		if (getDateOfMonth() > -1) {
			
			if (useDateInReverse()) {
				
				// Uses the length of the current month, so the result follows whether that month
				// has 28, 29, 30 or 31 days.
				date = date.withDayOfMonth(date.getChronology().dayOfMonth().getMaximumValue(date.getMillis()) - (getDateOfMonth() - 1));
			}
			else {
				
				date = date.withDayOfMonth(getDateOfMonth());
			}
			
			if (date.getMillis() < currentMillis) {
				
				// Joda clamps the day to the next month's length when needed.
				date = date.plusMonths(1);
			}
		}
		if (getMonthOfYear() > -1) {
			
			// The value is passed straight through as Joda's month, 1 for January to 12 for
			// December.
			date = date.withMonthOfYear(getMonthOfYear());
			
			if (date.getMillis() < currentMillis) {
				
				date = date.plusYears(1);
			}
		}
		
		return date.toDate();
	}

	/**
	 * getInitialScheduleTime uses this check too, returning now instead of computing a date.
	 */
	private boolean validate() {
		
		return getRepeatFrequency() != null && getUnitsOfTime() != null;
	}
}
