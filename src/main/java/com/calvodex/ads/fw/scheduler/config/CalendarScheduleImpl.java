package com.calvodex.ads.fw.scheduler.config;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Calendar-based schedule that repeats daily, weekly or monthly at a time of day given in
 * unitsOfTime.
 */
public class CalendarScheduleImpl extends BaseScheduleImpl {

	/**
	 * This field defines the Units of Repetition for the Schedule.
	 * The valid values are Daily, Weekly and Monthly.
	 */
	private RepeatFrequency repeatFrequency = null;

	/**
	 * This field defines the either the day of week(1 - 7) or
	 * Days of Week mask (to represent multiple days of week).
	 * Required only when repeatFrequency is WEEKLY.
	 * Values of 8 and above are decoded as a days of week mask.
	 */
	private int dayOfWeek = -1;

	/**
	 * This field defines
	 * the day of month on which the schedule should run.
	 * Required only when repeatFrequency is MONTHLY.
	 */
	private int dateOfMonth = -1;

	/**
	 * This field defines
	 * the month of year on which the schedule should run.
	 */
	private int monthOfYear = -1;

	/**
	 * This field defines
	 * the year of decade on which the schedule should run.
	 */
	private int yearOfDecade = -1;

	/**
	 * This field defines the Time when the schedule should run
	 * It is represented in terms of the unit of Time
	 */
	private long timeOfDay = 0;

	/**
	 * This field defines the week-based year when the schedule should run
	 */
	private long week = -1;
	
	 /**
	 * This field is used for
	 * identifying the date based on the number of days
	 * in reverse order, counted back from the last day of the month.
	 */
	private boolean useDateInReverse = false;

	public enum RepeatFrequency
	{
		DAILY("DAILY"), WEEKLY("WEEKLY"), MONTHLY("MONTHLY");
		String frequency = null;
		RepeatFrequency(String type)
		{
			frequency = type;
		}
		public String getFrequency(){
			return this.frequency;
		}
	}

	public CalendarScheduleImpl(String scheduleName, String className) {
		this(scheduleName, className, "No description");
	}

	public CalendarScheduleImpl(String scheduleName, String className, String scheduleDescription) {
		super(scheduleName, className, scheduleDescription);
	}

	/**
	 * Writes every field, including unset -1 values; throws 7427 unless both repeatFrequency and
	 * unitsOfTime are set.
	 */
	@Override
	public Row getConfigRow() throws BaseStatusCode {
		/* Build the Calendar config row */
		if(this.validate()){
			Row row = new Row("Calendar");
			row.set("SCHEDULE_ID", this.scheduleRow.get("SCHEDULE_ID"));
			row.set("REPEAT_FREQUENCY", this.getRepeatFrequency().getFrequency());
			row.set("TIME_OF_DAY", this.getTimeOfDay());
			row.set("UNIT_OF_TIME", this.getUnitsOfTime().getCondnString());
			row.set("DAY_OF_WEEK", this.getDayOfWeek());
			row.set("WEEK", this.getWeek());
			row.set("DATE_OF_MONTH", this.getDateOfMonth());
			row.set("MONTH_OF_YEAR", this.getMonthOfYear());
			row.set("YEAR_OF_DECADE", this.getYearOfDecade());
			row.set("USE_DATE_IN_REVERSE", this.useDateInReverse());
			
			return row;
		}
		throw BaseStatusCode.getBaseStatusCode(7427);
	}

	public void setRepeatFrequency(RepeatFrequency frequency) {
		this.repeatFrequency = frequency;
	}

	public RepeatFrequency getRepeatFrequency(){
		return this.repeatFrequency;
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
		return this.week;
	}


	public void setWeek(long week) {
		this.week = week;
	}

	public int getDateOfMonth() {
		return dateOfMonth;
	}

	/**
	 * Days 29 and above are stored as an offset from the month's end: 29 becomes 2, 30 becomes 1,
	 * 31 becomes 0, with useDateInReverse set to true.
	 */
	public void setDateOfMonth(int dateOfMonth) {
		if(dateOfMonth >= 29){
			dateOfMonth = 31 - dateOfMonth;
			this.setUseDateInReverse(true);
		}
		else{
			this.setUseDateInReverse(false);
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
	 * Computes the next run from now; returns now when the settings are incomplete.
	 */
	@Override
	public Date getInitialScheduleTime(){
		Date currentDate = new Date();
		if(!this.validate())
			return currentDate;

		Long currentMillis = System.currentTimeMillis();
		DateTime date = new DateTime(currentDate);

		// Set Time
		switch (this.getUnitsOfTime()) {
			case HOURS:
				// Converts with int arithmetic, e.g. 9 hours = 32,400,000 ms; values that are too
				// large overflow or make Joda reject the time.
				date = date.withMillisOfDay(new Long(this.getTimeOfDay()).intValue() * 60 * 60 * 1000);
				break;
			case MINUTES:
				date = date.withMillisOfDay(new Long(this.getTimeOfDay()).intValue() * 60 * 1000);
				break;
			case SECONDS:
				date = date.withMillisOfDay(new Long(this.getTimeOfDay()).intValue() * 1000);
				break;
			default:
				break;
		}

		// Set day of week. JodaTime has days of week starting from 1 (Monday) to 7 (Sunday)
		if(this.getDayOfWeek() > 0){
			// In this field 1 is Sunday and 2 to 7 are Monday to Saturday, so each value maps to
			// Joda's day minus 1 and Sunday maps to 7.
			if(this.getDayOfWeek() == 1){
				date = date.withDayOfWeek(7);
			}
			else if(this.getDayOfWeek() >= 8){//daysOfWeek Mask

				// The mask is decoded into day numbers, assumed ascending and in the same 1 =
				// Sunday numbering.
				int[] daysOfWeekArray = CalendarRowConfig.decodeDaysOfWeekMask(this.getDayOfWeek());
				int currentDayOfWeek = date.getDayOfWeek();
				// Converts Joda's day, where 1 is Monday, into this field's numbering; the result
				// is not Joda's original value.
				if(currentDayOfWeek ==1){
					currentDayOfWeek = 7;
				}
				else{
					currentDayOfWeek = currentDayOfWeek - 1;
				}

				int i;
				for(i =0; i<daysOfWeekArray.length; i++){

					if(currentDayOfWeek <= daysOfWeekArray[i]){

						DateTime datecheck = null;
						// Mask day 7 (Saturday) gives 8 after the +1, which is out of Joda's
						// range, so it is wrapped to 1 (Monday).
						if((daysOfWeekArray[i] + 1) == 8){
							datecheck = date.withDayOfWeek(1);
						}
						else{
							datecheck = date.withDayOfWeek(daysOfWeekArray[i] + 1);
						}

						if(datecheck.getMillis() >= currentMillis){
							date = date.withDayOfWeek(datecheck.getDayOfWeek());
							break;
						}
					}
				}
				// No remaining day of the mask in this week; fall back to the first one
				if(i==daysOfWeekArray.length){
					if((daysOfWeekArray[0] + 1) == 8){
						date = date.withDayOfWeek(1);
					}
					else{
						date = date.withDayOfWeek(daysOfWeekArray[0] + 1);
					}
				}
			}
			else{
				date = date.withDayOfWeek(this.getDayOfWeek() - 1);
			}
			// If the day is already the past, then the schedule should run the following week
			if(date.getMillis() < currentMillis){
				date = date.plusWeeks(1);
			}
		}

		// Set the week-based year
		if(this.getWeek() > -1 ){
			// Replaces the week-based year; the value is narrowed to int.
			date = date.withWeekyear(this.getWeek().intValue());
		}

		// Set date of month. JodaTime has date starting from 1 (1st day of the month) to 31 (31st day of the month)
		if(this.getDateOfMonth() > -1){
			// If date is to be taken in reverse, count back from the last date of the month
			if(useDateInReverse()){
				// Stored offset 0 maps to the last day of the month.
				date = date.withDayOfMonth(date.getChronology().dayOfMonth().getMaximumValue(date.getMillis()) -
				                           getDateOfMonth());
			}
			else{
				date = date.withDayOfMonth(this.getDateOfMonth());
			}
			
			// If the day is already the past, then the schedule should run the following month
			if(date.getMillis() < currentMillis){
				date = date.plusMonths(1);
			}
		}

		// JodaTime has month starting from January (1st month of the year) to 12 (December)
		if(this.getMonthOfYear() > -1){
			date = date.withMonthOfYear(this.getMonthOfYear());

			// If the month is already the past, then the schedule should run the following year
			if(date.getMillis() < currentMillis){
				date = date.plusYears(1);
			}
		}

		return date.toDate();
	}

	private boolean validate() {
		if((this.getRepeatFrequency() != null) &&
		   (this.getUnitsOfTime() != null))
			return true;
		return false;
	}
}
