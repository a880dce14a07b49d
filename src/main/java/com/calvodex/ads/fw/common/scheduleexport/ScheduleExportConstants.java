/*
 * Holds the request keys, table and column names, configurable history limits and position-indexed
 * enums used by the schedule-export code. The camelCase request keys are filled in by
 * ScheduleExportAPI. ColumnNameConstants names database columns used in queries and in response
 * row keys. The enum lookups map an integer back to a constant by declaration position, and each
 * constant carries a string key.
 */
package com.calvodex.ads.fw.common.scheduleexport;

import com.calvodex.ads.fw.common.util.ObjectFactory;

public class ScheduleExportConstants {

    public static final String SCHEDULE_EXPORT_IMPL_CLASS           = "SCHEDULE_EXPORT_IMPL_CLASS"; //No I18N

    /**
     * ExportHistoryTableModel.postAction compares this with the TABLE_NAME request value, ignoring
     * case. A match caps that reply at five rows.
     */
    public static final String SCHEDULE_HISTORY_TABLE = "SCHEDULE_HISTORY_TABLE";

    public static final String FEATURE_SCHEDULE_EXPORT = "SCHEDULE_EXPORT";

    /**
     * Read once at class initialization. A missing property gives Integer.MAX_VALUE. A non-numeric
     * value makes parseInt throw during initialization, so the class fails to initialize and every
     * later use of it fails too.
     */
    public static final int MAX_SCHEDULE_EXPORT_HISTORY_LIMIT = Integer.parseInt(ObjectFactory.getServiceProperty("ads.schedule_export.history.max_limit",String.valueOf(Integer.MAX_VALUE)));

    /**
     * Follows the same defaulting and parsing rules as the limit above, but reads its own
     * property.
     */
    public static final int MAX_SCHEDULE_EXPORT_HISTORY_LIMIT_PER_FREQUENCY = Integer.parseInt(ObjectFactory.getServiceProperty("ads.schedule_export.history.max_limit_per_frequency",String.valueOf(Integer.MAX_VALUE)));

    public static final String SCHEDULE_IDS                         = "SCHEDULE_IDS"; //No I18N
    /**
     * These camelCase keys name fields in the request JSON set by ScheduleExportAPI. They are
     * separate from the upper-case USER_ID and UNIQUE_ID column names below.
     */
    public static final String USER_ID                  			= "userId"; //No I18N
    public static final String UNIQUE_ID                   			= "uniqueId"; //No I18N
    public static final String LOCALE                 				= "locale"; //No I18N
    public static final String STATUS                               = "STATUS";
    public static final String SCHEDULE_CONFIGURATION_PARAMS        = "SCHEDULE_CONFIGURATION_PARAMS";
    public static final String SCHEDULE_EXPORT_PARAMS               = "SCHEDULE_EXPORT_PARAMS";
    public static final String NEXT_SCHEDULE                        = "NEXT_SCHEDULE";
    public static final String MODULE                               = "MODULE";
    public static final String SERVER_VALUE                         = "SERVER_VALUE";
    public static final String CLIENT_VALUE                         = "CLIENT_VALUE";
    public static final String SCHEDULE_AT                          = "SCHEDULE_AT";
    /**
     * The servlet parameter whose value ScheduleExportRequestHandler parses as JSON.
     */
    public static final String REQUEST                              = "request";


    /**
     * ExportHistoryTableModel spells these table names as literals, so renaming a constant here
     * does not change its query.
     */
    public static class TableNameConstants{
        public static final String EXPORT_SCHEDULE_PARAMS               = "ExportScheduleParams";
        public static final String EXPORT_SCHEDULE_CONFIGURATIONS       = "ExportScheduleConfigurations";
        public static final String EXPORT_SCHEDULE_HISTORY              = "ExportScheduleHistory";
        public static final String SCHEDULE_VS_NOTIFICATION             = "ExportScheduleVsNotificationTemplates";
    }

    public static class ColumnNameConstants{
        public static final String HISTORY_ID                           = "HISTORY_ID";
        public static final String EXPORT_START_TIME                    = "EXPORT_START_TIME";
        public static final String EXPORT_END_TIME                      = "EXPORT_END_TIME";
        public static final String DOWNLOAD_PATH                        = "DOWNLOAD_PATH";
        public static final String EXPORT_ID                            = "EXPORT_ID";
        public static final String SCHEDULE_ID                          = "SCHEDULE_ID";
        public static final String SCHEDULE_DISPLAY_NAME                = "SCHEDULE_DISPLAY_NAME";
        public static final String EXPORT_FREQUENCY                     = "EXPORT_FREQUENCY";
        public static final String EXPORT_TIME_TYPE                     = "EXPORT_TIME_TYPE";
        public static final String TABLE_NAME                           = "TABLE_NAME";
        public static final String REQ_UNIQUE_ID                        = "REQ_UNIQUE_ID";
        public static final String EXPORT_FORMAT                        = "EXPORT_FORMAT";
        public static final String ADDITIONAL_PARAMS                    = "ADDITIONAL_PARAMS";
        /**
         * Used in the history criteria against ExportScheduleConfigurations to limit non-admin
         * users to their own schedules.
         */
        public static final String USER_ID                              = "USER_ID";
        public static final String KEY                                  = "KEY";
        public static final String VALUE                                = "VALUE";
        public static final String NOTIFICATION_TEMPLATE_ID             = "NOTIFICATION_TEMPLATE_ID";
        public static final String REPORT_ID                            = "REPORT_ID";
        public static final String NOTIF_STATUS                         = "NOTIFICATION_STATUS";
        /**
         * Also forms part of a row key: postAction writes to ExportScheduleHistory_ plus this
         * value.
         */
        public static final String EXPORT_STATUS                        = "EXPORT_STATUS";
        public static final String EXPORT_DETAILS                       = "EXPORT_DETAILS";
        public static final String PARAM_ID                             = "PARAM_ID";
        public static final String UNIQUE_ID                            = "UNIQUE_ID";
    }
    /**
     * Looked up by declaration position: getReadableExportFrequency(2) returns DAILY. Inserting or
     * reordering constants changes what each integer maps to.
     */
    public enum ExportFrequency{
        ONLY_ONCE("ads.schedule_export.frequency.once"),
        HOURLY("ads.schedule_export.frequency.hourly"),
        DAILY("ads.schedule_export.frequency.daily"),
        WEEKLY("ads.schedule_export.frequency.weekly"),
        MONTHLY("ads.schedule_export.frequency.monthly");

        public final String frequency;

        ExportFrequency(String exportFrequency){
            this.frequency = exportFrequency;
        }

        /**
         * Scans every constant. Any order outside 0 to 4, including a negative one, returns null,
         * so callers must handle null.
         */
        public static ExportFrequency getReadableExportFrequency(int order){
            for(ExportFrequency exportFrequency : ExportFrequency.values()){
                if(exportFrequency.ordinal() == order){
                    return exportFrequency;
                }
            }
            return null;
        }

    }
    /**
     * Eight constants at positions 0 to 7, looked up by position the same way: 3 gives
     * LAST_24_HOURS.
     */
    public enum ExportTimeRange {
        PREVIOUS_HOUR("ads.schedule_export.timerange.previous_hour"),
        LAST_1_HOUR("ads.schedule_export.timerange.last_one_hour"),
        PREVIOUS_DAY("ads.schedule_export.timerange.previous_day"),
        LAST_24_HOURS("ads.schedule_export.timerange.last_24_hours"),
        PREVIOUS_WEEK("ads.schedule_export.timerange.previous_week"),
        LAST_7_DAYS("ads.schedule_export.timerange.last_7_days"),
        PREVIOUS_MONTH("ads.schedule_export.timerange.previous_month"),
        LAST_30_DAYS("ads.schedule_export.timerange.last_30_days");

        public final String exportTimeRange;

        ExportTimeRange(String exportTimeRange){
            this.exportTimeRange = exportTimeRange;
        }

        /**
         * Returns null for any order outside 0 to 7.
         */
        public static ExportTimeRange getExportTimeType(int order){
            for(ExportTimeRange exportTimeType : ExportTimeRange.values()){
                if(exportTimeType.ordinal() == order){
                    return exportTimeType;
                }
            }
            return null;
        }
    }



    /**
     * SUNDAY is declared first, so its ordinal is 0 and SATURDAY's is 6. No lookup method is
     * defined here.
     */
    public enum Days {
        SUNDAY("ads.common.text.sunday"),
        MONDAY("ads.common.text.monday"),
        TUESDAY("ads.common.text.tuesday"),
        WEDNESDAY("ads.common.text.wednesday"),
        THURSDAY("ads.common.text.thursday"),
        FRIDAY("ads.common.text.friday"),
        SATURDAY("ads.common.text.saturday");

        public final String day;

        Days(String day){
            this.day = day;
        }

    }

    /**
     * Maps the numeric EXPORT_STATUS of history rows by position: 0 is INPROGRESS, 1 COMPLETED, 2
     * FAILED.
     */
    public enum ExportStatus{
        INPROGRESS("ads_schedule_export_export_status_in_progress"),
        COMPLETED("ads_schedule_export_export_status_completed"),
        FAILED("ads_schedule_export_export_status_failed");

        public final String exportStatus;

        ExportStatus(String exportStatus){
            this.exportStatus = exportStatus;
        }

        /**
         * Takes a long so history values can be compared directly with the int ordinal, which is
         * widened. A value such as 5 returns null.
         */
        public static ExportStatus getExportStatus(long order){
            for(ExportStatus exportStatus: ExportStatus.values()){
                if(exportStatus.ordinal() == order){
                    return exportStatus;
                }
            }
            return null;
        }
    }

    /**
     * Two formats with their string keys. No lookup by position is defined for this enum.
     */
    public enum ExportFormat {
        PDF("ads.pdf"),
        CSV("ads.csv");

        public final String format;

        ExportFormat(String format){
            this.format = format;
        }
    }

}
