/*
 * Gathers the string keys and integer codes that the export code shares: the request parameter
 * names and operation values that ExportServlet reads, database table and column names, JSON keys,
 * time-window codes and report types. They sit in nested static classes so a caller can import one
 * group, as the servlet does with Request and Strings. No class here holds state or behavior, so
 * only the constant values matter at runtime.
 */
package com.calvodex.ads.fw.export.constants;

/**
 * Constants for Export.
 */
public class ExportConstants {

    public static class Request {

        /**
         * These name the HTTP request parameters. The servlet parses the params value as a JSON
         * object and reads the operation name from mTCall.
         */
        public static final String REQUEST_PARAMETER = "params";
        public static final String REQUEST_OPERATION = "mTCall";
        /**
         * The servlet matches the POST operations with an exact, case-sensitive switch, so
         * changing a value changes what clients must send. DOWNLOAD_EXPORT below is instead
         * matched without regard to case on GET.
         */
        public static final String EXPORT_REPORT_OPERATION = "EXPORT_REPORT";
        public static final String EXPORT_HISTORY_OPERATION = "EXPORT_HISTORY";
        public static final String REMOVE_EXPORT_OPERATION = "REMOVE_EXPORT";
        public static final String REMOVE_ALL_EXPORT_OPERATION = "REMOVE_ALL_EXPORT";
        public static final String DOWNLOAD_EXPORT_FILE = "DOWNLOAD_EXPORT";
    }

    public static class ExportTableNameConstants {

        public static final String EXPORT_SCHEDULE_CONFIGURATIONS = "ExportScheduleConfigurations";
        public static final String EXPORT_SCHEDULE_HISTORY = "ExportScheduleHistory";
    }

    public static class ExportColumnNameConstants {

        public static final String EXPORT_ID = "EXPORT_ID";
        public static final String ADDITIONAL_PARAMS = "ADDITIONAL_PARAMS";
        public static final String EXPORT_FREQUENCY = "EXPORT_FREQUENCY";
        public static final String EXPORT_TIME_TYPE = "EXPORT_TIME_TYPE";
        public static final String EXPORT_FORMAT = "EXPORT_FORMAT";
        public static final String HISTORY_ID = "HISTORY_ID";
        public static final String DOWNLOAD_PATH = "DOWNLOAD_PATH";
    }

    public static class ScheduleConstants {

        public static final String SCHEDULE_REQUEST_PARAMS = "SCHEDULE_REQUEST_PARAMS";
    }

    public static class Strings {

        public static final String EXPORT_MODULE = "EXPORT_MODULE";
        public static final String EXPORT_MODE = "EXPORT_MODE";
        public static final String COMPLETED_ENTRIES = "COMPLETED_ENTRIES";
        public static final String TOTAL_ENTRIES = "TOTAL_ENTRIES";
        /**
         * This has the same string value as the column constant EXPORT_ID, so code using either
         * constant refers to the same key.
         */
        public static final String EXPORT_ID = "EXPORT_ID";
        public static final String EXPORT_OPERATION = "EXPORT_OPERATION";
        public static final String EXPORT_STATUS = "EXPORT_STATUS";
        public static final String GET_STATUS_OPERATION = "GET_STATUS";
        public static final String EXPORT_LINK = "EXPORT_LINK";
        public static final String EXPORT_NAME = "EXPORT_NAME";
        public static final String FORMAT = "FORMAT";
        /**
         * Its value is EXPORT_HISTORY, not the table name ExportScheduleHistory. The servlet uses
         * it as the response key for the history array returned by the history and remove
         * operations.
         */
        public static final String EXPORT_SCHEDULE_HISTORY = "EXPORT_HISTORY";
        public static final String PERCENTAGE_COMPLETED = "PERCENTAGE_COMPLETED";
        public static final String IS_STARTED = "IS_STARTED";
        public static final String IS_COMPLETED = "IS_COMPLETED";
        public static final String IS_SCHEDULED = "IS_SCHEDULED";
        public static final String IS_ERROR_OCCURRED = "IS_ERROR_OCCURRED";
        /**
         * The servlet stores the requester's time zone under this key in the POST params object
         * before handing that object on.
         */
        public static final String TIME_ZONE = "Timezone";
    }

    public static class ExportTimeType {

        /**
         * There are eight codes, 0 to 7, with one PREVIOUS and one LAST variant each for hour,
         * day, week and month, in that order. The even codes are the PREVIOUS variants.
         */
        public static final int PREVIOUS_HOUR = 0;
        public static final int LAST_HOUR = 1;
        public static final int PREVIOUS_DAY = 2;
        public static final int LAST_DAY = 3;
        public static final int PREVIOUS_WEEK = 4;
        public static final int LAST_WEEK = 5;
        public static final int PREVIOUS_MONTH = 6;
        public static final int LAST_MONTH = 7;
    }

    public static class ExportReportType {

        public static final String EXPORT_REPORT_TYPE = "EXPORT_TYPE";
        public static final String REPORT_DETAILS = "REPORT_DETAILS";
        public static final String REPORT_SUMMARY = "REPORT_SUMMARY";
    }

    public static class ExportModules {

        public static final String COMPLIANCE = "COMPLIANCE";
    }
}
