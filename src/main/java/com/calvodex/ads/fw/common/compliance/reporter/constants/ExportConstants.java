/*
 * Keys and operation names for export requests: the export and status-check operations, the
 * schedule history, status and password keys.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ExportConstants {
    public static final String EXPORT_ID = "EXPORT_ID";
    public static final String FORMAT = "FORMAT";
    public static final String EXPORT_OPERATION = "EXPORT_OPERATION";
    /**
     * The value is EXPORT_REPORT, not EXPORT_REPORT_OPERATION.
     */
    public static final String EXPORT_REPORT_OPERATION = "EXPORT_REPORT";
    public static final String GET_STATUS_OPERATION = "GET_STATUS";
    public static final String EXPORT_SCHEDULE_HISTORY = "EXPORT_HISTORY";
    public static final String EXPORT_STATUS = "EXPORT_STATUS";
    public static final String EXPORT_PASSWORD = "EXPORT_PASSWORD";
}
