/*
 * Holds the string keys, operation names, module names, table and column names and integer
 * time-type codes that the export and export-schedule classes share, grouped into nested static
 * classes so callers can import just one group. ClientTableExportScheduleHandler reads request
 * fields and saved schedule rows through ExportColumnNameConstants, ExportTableNameConstants and
 * ScheduleConstants, so changing a value there changes which JSON key or column is read. Every
 * value is a compile-time constant, which Java inlines into the classes that use it, so those
 * classes must be recompiled after a change.
 */
package com.calvodex.ads.fw.onpremise.export.constants;

/**
 * Constants of Export functionality's support classes
 */
public class ExportConstants {

/********************************
 * Export Strings
 *******************************/
public static class Strings
{
    public static final String EXPORT_MODULE="EXPORT_MODULE";
    public static final String EXPORT_MODE="EXPORT_MODE";
    public static final String COMPLETED_ENTRIES="COMPLETED_ENTRIES";
    public static final String TOTAL_ENTRIES="TOTAL_ENTRIES";
    /**
     * Same value as ExportColumnNameConstants.EXPORT_ID, so both constants name the same key.
     */
    public static final String EXPORT_ID="EXPORT_ID";
    public static final String EXPORT_OPERATION="EXPORT_OPERATION";
    public static final String EXPORT_STATUS="EXPORT_STATUS";
    public static final String GET_STATUS_OPERATION="GET_STATUS";
    public static final String EXPORT_LINK="EXPORT_LINK";
    public static final String EXPORT_NAME="EXPORT_NAME";
    public static final String FORMAT="FORMAT";
    /**
     * The value equals Request.EXPORT_HISTORY_OPERATION, not the table name in
     * ExportTableNameConstants.EXPORT_SCHEDULE_HISTORY, so the two same-named constants are not
     * interchangeable.
     */
    public static final String EXPORT_SCHEDULE_HISTORY="EXPORT_HISTORY";
    public static final String PERCENTAGE_COMPLETED="PERCENTAGE_COMPLETED";
    public static final String IS_STARTED="IS_STARTED";
    public static final String IS_COMPLETED="IS_COMPLETED";
    public static final String IS_SCHEDULED="IS_SCHEDULED";
    public static final String IS_ERROR_OCCURRED="IS_ERROR_OCCURRED";
    /**
     * Mixed case, unlike the other keys in this group, so any lookup must use exactly this
     * spelling.
     */
    public static final String TIME_ZONE="Timezone";
    public static final String EXPORTED_FILES="EXPORTED_FILES";
    public static final String IS_EMPTY_REPORT = "IS_EMPTY_REPORT";
}

public static class ExportModules
{
    public static final String COMPLIANCE="COMPLIANCE";
    public static final String REPORT="REPORT";
    public static final String COMPLIANCE_ANALYZER="COMPLIANCE_ANALYZER";
}

/********************************
 * Export Time Type Values
 *******************************/
public static class ExportTimeType
{
    /**
     * Codes 0 to 7 pair a PREVIOUS and a LAST value for each unit. Even codes are PREVIOUS and odd
     * codes are LAST, and the unit changes every two codes: hour 0-1, day 2-3, week 4-5, month
     * 6-7.
     */
    public static final int PREVIOUS_HOUR=0;
    public static final int LAST_HOUR=1;
    public static final int PREVIOUS_DAY=2;
    public static final int LAST_DAY=3;
    public static final int PREVIOUS_WEEK=4;
    public static final int LAST_WEEK=5;
    public static final int PREVIOUS_MONTH=6;
    public static final int LAST_MONTH=7;
}

public static class ExportReportType
{
    public static final String EXPORT_REPORT_TYPE="EXPORT_TYPE";
    public static final String REPORT_DETAILS="REPORT_DETAILS";
    public static final String REPORT_SUMMARY="REPORT_SUMMARY";
    public static final String EXPORTED_REPORTS="EXPORTED_REPORTS";
}

/********************************
 * Request Strings
 *******************************/
public static class Request
{
    public static final String REQUEST_PARAMETER="params";
    public static final String REQUEST_OPERATION="mTCall";
    public static final String EXPORT_REPORT_OPERATION="EXPORT_REPORT";
    public static final String EXPORT_HISTORY_OPERATION="EXPORT_HISTORY";
    public static final String REMOVE_EXPORT_OPERATION="REMOVE_EXPORT";
    public static final String REMOVE_ALL_EXPORT_OPERATION="REMOVE_ALL_EXPORT";
    public static final String DOWNLOAD_EXPORT_FILE="DOWNLOAD_EXPORT";
}

/********************************
 * Schedule Strings
 *******************************/
public static class ScheduleConstants
{
    public static final String SCHEDULE_REQUEST_PARAMS="SCHEDULE_REQUEST_PARAMS";
    public static final String EMAIL_ADDRESS="EMAIL_ADDRESS";
    public static final String EMAIL_SUBJECT="EMAIL_SUBJECT";
    public static final String UNIQUE_ID="UNIQUE_ID";
}

/********************************
 * Table Name Constants
 *******************************/
public static class ExportTableNameConstants
{
    /**
     * Passed to DataObject.getRow in ClientTableExportScheduleHandler to pick the saved schedule
     * row out of the built DataObject.
     */
    public static final String EXPORT_SCHEDULE_CONFIGURATIONS="ExportScheduleConfigurations";
    public static final String EXPORT_SCHEDULE_HISTORY="ExportScheduleHistory";
}


public static class ExportColumnNameConstants
{
    /**
     * Used both as a request field, giving the schedule to update or check, and as the column
     * whose value is returned after a save.
     */
    public static final String EXPORT_ID="EXPORT_ID";
    public static final String ADDITIONAL_PARAMS="ADDITIONAL_PARAMS";
    public static final String EXPORT_FREQUENCY="EXPORT_FREQUENCY";
    public static final String EXPORT_TIME_TYPE="EXPORT_TIME_TYPE";
    public static final String EXPORT_FORMAT="EXPORT_FORMAT";
    public static final String HISTORY_ID="HISTORY_ID";
    public static final String DOWNLOAD_PATH="DOWNLOAD_PATH";
    public static final String EXPORT_START_TIME="EXPORT_START_TIME";
    public static final String EXPORT_END_TIME="EXPORT_END_TIME";
}

}
