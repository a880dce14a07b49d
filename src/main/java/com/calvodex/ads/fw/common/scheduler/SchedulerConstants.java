/*
 * Collects the string keys and values used to describe scheduled jobs, each constant's value being
 * its own name. They fall into groups: the schedule's date range, repetition settings, time units,
 * the two repetition kinds, and fields of a stored schedule.
 */
package com.calvodex.ads.fw.common.scheduler;

public class SchedulerConstants
{
	public static final String END_DATE = "END_DATE";
	public static final String START_DATE = "START_DATE";

	public static final String TIME_PERIOD = "TIME_PERIOD";
	public static final String EXECUTE_IMMEDIATELY = "EXECUTE_IMMEDIATELY";
	public static final String INITIAL_SCHEDULE_TIME = "INITIAL_SCHEDULE_TIME";
	public static final String SKIP_MISSED_SCHEDULE = "SKIP_MISSED_SCHEDULE";
	public static final String UNITS_OF_TIME = "UNITS_OF_TIME";
	public static final String DEPENDENT_DO = "DEPENDENT_DO";
	public static final String FREQUENCY = "FREQUENCY";

	public static final String REPETITION_TYPE = "REPETITION_TYPE";

	public static final String TIME = "TIME";
	public static final String SECONDS = "SECONDS";
	public static final String MINUTES = "MINUTES";
	public static final String HOUR = "HOUR";
	public static final String DAY = "DAY";
	public static final String DATE = "DATE";

	/**
	 * Repetition kinds matching the Periodic and Calender method names of SchedulerAdapter;
	 * String.equals comparisons against them need this exact spelling.
	 */
	public static final String PERIODIC = "PERIODIC";
	public static final String CALENDER = "CALENDER";

	/**
	 * Because each value equals its name, a stored key such as "SCHEDULE_TIME" matches both the
	 * constant and the plain literal.
	 */
	public static final String SCHEDULE_NAME = "SCHEDULE_NAME";
	public static final String SCHEDULE_CLASS = "SCHEDULE_CLASS";
	public static final String SCHEDULE_TIME = "SCHEDULE_TIME";
	public static final String TRANSACTION_TIME = "TRANSACTION_TIME";
	public static final String EXECUTION_TIME = "EXECUTION_TIME";
	public static final String REPETITION_NAME = "REPETITION_NAME";
	public static final String RETRY_REPETITION_NAME = "RETRY_REPETITION_NAME";
	public static final String RETRY_TIME = "RETRY_TIME";
	public static final String FAIL_MAX_COUNT = "FAIL_MAX_COUNT";
	public static final String THREAD_POOL = "THREAD_POOL";
	public static final String MODULE = "MODULE";
	public static final String DAY_OF_WEEK = "DAY_OF_WEEK";
	public static final String DATE_OF_MONTH = "DATE_OF_MONTH";
	public static final String TIME_ZONE = "TIME_ZONE";
}
