/*
 * Collects the string keys, operation names, table and column names and time-range codes that the
 * export schedule handler, the scheduled task and the history model share. They are grouped in
 * nested holder classes so that each value is spelled in one place. Code that reads a stored
 * schedule row or builds an export request depends on these exact strings matching the database
 * schema and the request JSON.
 */
package com.calvodex.ads.fw.onpremise.export.constants;

public class ExportConstants
{
    public static class ExportModules
    {
        public static final String COMPLIANCE = "COMPLIANCE";
    }

    public static class Strings
    {
        public static final String EXPORT_MODULE = "EXPORT_MODULE";
        public static final String EXPORT_MODE = "EXPORT_MODE";
        public static final String COMPLETED_ENTRIES = "COMPLETED_ENTRIES";
        public static final String TOTAL_ENTRIES = "TOTAL_ENTRIES";
        public static final String EXPORT_ID = "EXPORT_ID";
        public static final String EXPORT_OPERATION = "EXPORT_OPERATION";
        public static final String EXPORT_STATUS = "EXPORT_STATUS";
        public static final String GET_STATUS_OPERATION = "GET_STATUS";
        public static final String EXPORT_LINK = "EXPORT_LINK";
        public static final String EXPORT_NAME = "EXPORT_NAME";
        public static final String FORMAT = "FORMAT";
        /**
         * The constant name differs from its value, which is the same string as
         * Request.EXPORT_HISTORY_OPERATION.
         */
        public static final String EXPORT_SCHEDULE_HISTORY = "EXPORT_HISTORY";
        public static final String PERCENTAGE_COMPLETED = "PERCENTAGE_COMPLETED";
        public static final String IS_STARTED = "IS_STARTED";
        public static final String IS_COMPLETED = "IS_COMPLETED";
        public static final String IS_SCHEDULED = "IS_SCHEDULED";
        public static final String IS_ERROR_OCCURRED = "IS_ERROR_OCCURRED";
        /**
         * Unlike the other keys, this value is mixed case, so it does not equal the TIME_ZONE key
         * that the scheduled task writes into its request.
         */
        public static final String TIME_ZONE = "Timezone";
    }

    public static class ExportReportType
    {
        public static final String EXPORT_REPORT_TYPE = "EXPORT_TYPE";
        public static final String REPORT_DETAILS = "REPORT_DETAILS";
        public static final String REPORT_SUMMARY = "REPORT_SUMMARY";
    }

    /**
     * Codes stored in the EXPORT_TIME_TYPE column and switched on by the scheduled task. Each
     * PREVIOUS_ value selects the whole calendar hour, day, Sunday-to-Saturday week or month
     * before the run. Each LAST_ value selects a rolling window of that length ending at the run
     * minute.
     */
    public static class ExportTimeType
    {
        public static final int PREVIOUS_HOUR = 0;
        public static final int LAST_HOUR = 1;
        public static final int PREVIOUS_DAY = 2;
        public static final int LAST_DAY = 3;
        public static final int PREVIOUS_WEEK = 4;
        public static final int LAST_WEEK = 5;
        public static final int PREVIOUS_MONTH = 6;
        public static final int LAST_MONTH = 7;
    }
    
    public static class Request
    {
        public static final String REQUEST_PARAMETER = "params";
        public static final String REQUEST_OPERATION = "mTCall";
        public static final String EXPORT_REPORT_OPERATION = "EXPORT_REPORT";
        public static final String EXPORT_HISTORY_OPERATION = "EXPORT_HISTORY";
        public static final String REMOVE_EXPORT_OPERATION = "REMOVE_EXPORT";
        public static final String REMOVE_ALL_EXPORT_OPERATION = "REMOVE_ALL_EXPORT";
        public static final String DOWNLOAD_EXPORT_FILE = "DOWNLOAD_EXPORT";
    }

    public static class ScheduleConstants
    {
        public static final String SCHEDULE_REQUEST_PARAMS = "SCHEDULE_REQUEST_PARAMS";
    }

    public static class ExportTableNameConstants
    {
        /**
         * Used both to build queries and to look up rows in the returned DataObjects, so both
         * names must match the schema exactly.
         */
        public static final String EXPORT_SCHEDULE_CONFIGURATIONS = "ExportScheduleConfigurations";
        public static final String EXPORT_SCHEDULE_HISTORY = "ExportScheduleHistory";
    }

    public static class ExportColumnNameConstants
    {
        /**
         * Same string as Strings.EXPORT_ID, so a value stored under either constant is found under
         * the other.
         */
        public static final String EXPORT_ID = "EXPORT_ID";
        public static final String ADDITIONAL_PARAMS = "ADDITIONAL_PARAMS";
        public static final String EXPORT_FREQUENCY = "EXPORT_FREQUENCY";
        public static final String EXPORT_TIME_TYPE = "EXPORT_TIME_TYPE";
        public static final String EXPORT_FORMAT = "EXPORT_FORMAT";
        public static final String HISTORY_ID = "HISTORY_ID";
        public static final String DOWNLOAD_PATH = "DOWNLOAD_PATH";
    }
}
