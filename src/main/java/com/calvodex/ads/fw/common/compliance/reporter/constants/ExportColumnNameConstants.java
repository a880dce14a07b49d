/*
 * Column keys for export schedule configurations and their history rows, such as frequency, time
 * type, format and download path; EXPORT_ID has the same text as ExportConstants.EXPORT_ID.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ExportColumnNameConstants {
    public static final String EXPORT_ID = "EXPORT_ID";
    public static final String ADDITIONAL_PARAMS = "ADDITIONAL_PARAMS";
    public static final String EXPORT_FREQUENCY = "EXPORT_FREQUENCY";
    public static final String EXPORT_TIME_TYPE = "EXPORT_TIME_TYPE";
    public static final String EXPORT_FORMAT = "EXPORT_FORMAT";
    public static final String HISTORY_ID = "HISTORY_ID";
    public static final String DOWNLOAD_PATH ="DOWNLOAD_PATH";

}
