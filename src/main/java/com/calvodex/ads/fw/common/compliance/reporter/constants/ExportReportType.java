/*
 * A key named EXPORT_TYPE and two report type strings, one for report details and one for a report
 * summary.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ExportReportType {
    public static final String EXPORT_REPORT_TYPE = "EXPORT_TYPE";
    public static final String REPORT_DETAILS = "REPORT_DETAILS";
    public static final String REPORT_SUMMARY = "REPORT_SUMMARY";
}
