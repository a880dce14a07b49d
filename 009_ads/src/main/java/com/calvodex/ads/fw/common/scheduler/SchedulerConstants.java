/*
 * String constants shared by scheduler code: keys used in schedule description JSON, the token
 * values those keys can carry, and attribute names for a schedule's job, retry and thread
 * settings.
 */
package com.calvodex.ads.fw.common.scheduler;

public class SchedulerConstants {
    public static final String END_DATE = "END_DATE";
    public static final String START_DATE = "START_DATE";
    public static final String TIME_PERIOD = "TIME_PERIOD";
    public static final String EXECUTE_IMMEDIATELY = "EXECUTE_IMMEDIATELY";
    public static final String INITIAL_SCHEDULE_TIME = "INITIAL_SCHEDULE_TIME";
    public static final String SKIP_MISSED_SCHEDULE = "SKIP_MISSED_SCHEDULE";
    public static final String UNITS_OF_TIME = "UNITS_OF_TIME";
    public static final String DEPENDENT_DO = "DEPENDENT_DO";//depended schedule param
    public static final String FREQUENCY = "FREQUENCY";//composite scheduler param
    public static final String REPETITION_TYPE = "REPETITION_TYPE";
    public static final String TIME = "TIME";

    /**
     * Token values rather than keys: four time-unit names and the two repetition kinds, PERIODIC
     * and CALENDER (spelled as given), which mirror the periodic and calendar schedule kinds of
     * the scheduler adapter.
     */
    public static final String SECONDS = "SECONDS";
    public static final String MINUTES = "MINUTES";
    public static final String HOUR = "HOUR";
    public static final String DAY = "DAY";
    public static final String PERIODIC = "PERIODIC";
    public static final String CALENDER = "CALENDER";

    /**
     * Names for a schedule's own attributes, such as its class, thread pool, retry settings and
     * failure limit, as opposed to the timing keys above.
     */
    public static final String SCHEDULE_NAME = "SCHEDULE_NAME";
    public static final String SCHEDULE_CLASS = "SCHEDULE_CLASS";
    public static final String SCHEDULE_TIME = "SCHEDULE_TIME";
    public static final String TRANSACTION_TIME = "TRANSACTION_TIME";
    public static final String REPETITION_NAME = "REPETITION_NAME";
    public static final String RETRY_REPETITION_NAME = "RETRY_REPETITION_NAME";
    public static final String RETRY_TIME = "RETRY_TIME";
    public static final String FAIL_MAX_COUNT = "FAIL_MAX_COUNT";
    public static final String THREAD_POOL = "THREAD_POOL";
    public static final String MODULE = "MODULE";
}
