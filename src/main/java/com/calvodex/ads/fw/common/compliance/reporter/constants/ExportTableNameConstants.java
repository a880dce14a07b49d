/*
 * Names of the two tables that hold export schedule configurations and their export history.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ExportTableNameConstants {
    public static final String EXPORT_SCHEDULE_CONFIGURATIONS = "ExportScheduleConfigurations";
    public static final String EXPORT_SCHEDULE_HISTORY = "ExportScheduleHistory";
}
