/*
 * Holds the key names used in schedule parameter JSON and the mapping between stored interval type
 * codes and APFScheduleIntervalType values.
 */
package com.calvodex.wsmfw.apf.scheduler;

import java.util.HashMap;
import java.util.Map;

public class SchedulerConstants {

    /**
     * Keys of the top-level parameter object that SchedulerUtil and APFScheduleManager pass to the
     * scheduler adapter.
     */
    public static final String THREAD_POOL = "THREAD_POOL";
    public static final String RETRY_REPETITION_NAME = "RETRY_REPETITION_NAME";
    public static final String REPETITION_NAME = "REPETITION_NAME";
    public static final String RETRY_TIME = "RETRY_TIME";
    public static final String FAIL_MAX_COUNT = "FAIL_MAX_COUNT";
    public static final String SCHEDULE_CLASS = "SCHEDULE_CLASS";
    public static final String SCHEDULE_NAME = "SCHEDULE_NAME";

    /**
     * HOUR, MINUTES, DAY_OF_WEEK and DATE_OF_MONTH are also the keys of the nested TIME object
     * that SchedulerUtil builds.
     */
    public static final String TIME = "TIME";
    public static final String MINUTES = "MINUTES";
    public static final String MODULE = "MODULE";
    public static final String DAY = "DAY";
    public static final String DAY_OF_WEEK = "DAY_OF_WEEK";
    public static final String DATE_OF_MONTH = "DATE_OF_MONTH";
    public static final String HOUR = "HOUR";
    public static final String IS_COMMON_REPETITION = "IS_COMMON_REPETITION";
    public static final String REPETITION_TYPE = "REPETITION_TYPE";


    public static final String ENTITY_TYPE_IDS = "ENTITY_TYPE_IDS";
    public static final String HOURLY = "HOURLY";
    public static final String DAILY = "DAILY";
    public static final String WEEKLY = "WEEKLY";
    public static final String MONTHLY = "MONTHLY";
    public static final String YEARLY = "YEARLY";
    public static final String PERIODIC = "PERIODIC";
    public static final String START_DATE = "START_DATE";
    public static final String EXECUTION_TIME = "EXECUTION_TIME";
    public static final String JOB_SOURCE_CLASS = "JOB_SOURCE_CLASS";
    public static final String JOB_ID = "JOB_ID";

    /**
     * Codes 0 to 4 are the intervalType values read from schedule settings; SchedulerUtil treats
     * only HOURLY as periodic and sends the rest to calendar repetition.
     */
    public enum APFScheduleIntervalType {
        HOURLY(0), DAILY(1), WEEKLY(2), MONTHLY(3), YEARLY(4);

        private int intervalType;

        APFScheduleIntervalType(int scheduleFrequencyId) {
            this.intervalType = scheduleFrequencyId;
        }

        public int getIntervalType() {
            return intervalType;
        }

        /**
         * Reverse index from code to constant, filled once in the static block below from
         * values().
         */
        private static final Map<Integer, APFScheduleIntervalType> LOOKUP = new HashMap();

        static {
            for (APFScheduleIntervalType intervalType : APFScheduleIntervalType.values()) {
                LOOKUP.put(intervalType.getIntervalType(), intervalType);
            }
        }

        /**
         * Example: 2 returns WEEKLY; any code outside 0 to 4, such as 5, throws a RuntimeException
         * even though the signature declares Exception.
         */
        public static APFScheduleIntervalType getIntervalType(int value) throws Exception {
            APFScheduleIntervalType scheduleIntervalType = LOOKUP.get(value);
            if (scheduleIntervalType == null) {
                throw new RuntimeException("Invalid Interval Type");
            }
            return scheduleIntervalType;
        }
    }

}
