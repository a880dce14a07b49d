/*
 * Two keys, REPORT_FIELDS and VISIBLE, for report field data.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ReportFieldConstants {

    public static final String REPORT_FIELDS = "REPORT_FIELDS";
    public static final String VISIBLE = "VISIBLE";

}
