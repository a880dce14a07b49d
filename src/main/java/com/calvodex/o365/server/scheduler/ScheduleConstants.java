/*
 * Holds the shared names for scheduling: the table names and JSON keys used by the scheduler code,
 * plus enums for modules, run types, schedule types, statuses, stages, notification and share
 * types. Every enum that carries an integer code builds a static LOOKUP map from code to constant
 * once, when the enum class is initialised. Its static getter uses that map to turn a stored code
 * back into a constant and returns null for an unknown code. Module also carries the key column
 * and table names, so callers can pick the right mapping, parameter and column tables from the
 * module alone.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.o365.server.common.CommonConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Extending CommonConstants makes its constants reachable through this class as well.
 */
public class ScheduleConstants extends CommonConstants {

    /**
     * These three are table names, while the strings that follow are mostly keys for JSON and
     * column names.
     */
    public static final String SCHEDULE_REPORTS_TABLE = "O365ScheduleReports";
    public static final String SCHEDULE_AUDIT_TABLE = "O365ScheduleAuditStatus";
    public static final String SCHEDULE_REPORT_AUDIT_TABLE = "O365ScheduleReportAudit";


    public static final String SCHEDULE_REPORT_ID = "SCHEDULE_REPORT_ID";
    public static final String SCHEDULE_LIST = "SCHEDULE_LIST";
    public static final String SCHEDULE_HISTORY = "SCHEDULE_HISTORY";
    public static final String SCHEDULE_HISTORY_DETAILS = "SCHEDULE_HISTORY_DETAILS";
    public static final String PRODUCT_SCHEDULERS = "PRODUCT_SCHEDULERS";
    public static final String PRODUCT_SCHEDULERS_HISTORY = "PRODUCT_SCHEDULERS_HISTORY";
    public static final String PRODUCT_SCHEDULERS_HISTORY_DETAILS = "PRODUCT_SCHEDULERS_HISTORY_DETAILS";
    public static final String COLUMN_ARRAY = "COLUMN_ARRAY";
    public static final String SCHEDULE_SHARE_TABLE = "O365ScheduleShare";
    public static final String SCHEDULE_NOTIFICATION_TEMPLATE_TABLE = "O365ScheduleReportVsNotificationTemplates";
    public static final String COLUMN_ID_MAP = "COLUMN_ID_MAP";
    public static final String SHARE_TO_USER = "SHARE_TO_USER";
    public static final String AUDIT_ID = "AUDIT_ID";


    /**
     * The codes run from 0 to 3. AUDIT and ALERT share the same profile key column and tables and
     * differ only in their code, REPORT uses the report-id tables, and MONITOR has its own.
     */
    public enum Module {

        REPORT(0, "REPORT_ID", "O365ScheduleReportIDs", "SCHEDULE_REPORT_MAPPING_ID", "O365ScheduleReportParams", "O365ScheduleReportColumns"),
        AUDIT(1, "REPORT_PROFILE_ID", "O365ScheduleReportProfileIDs", "SCHEDULE_PROFILE_MAPPING_ID", "O365ScheduleReportProfileParams", "O365ScheduleReportProfileColumns"),
        ALERT(2, "REPORT_PROFILE_ID", "O365ScheduleReportProfileIDs", "SCHEDULE_PROFILE_MAPPING_ID", "O365ScheduleReportProfileParams", "O365ScheduleReportProfileColumns"),
        MONITOR(3, "MONITOR_REPORT_PROFILE_ID", "O365ScheduleMonitorProfileIDs", "SCHEDULE_MONITOR_MAPPING_ID", "O365ScheduleMonitorProfileParams", "O365ScheduleMonitorProfileColumns");

        private int value;
        private String keyColumn;
        private String mappingTable;
        private String mappingColumn;
        private String paramTable;
        private String customColumnsTable;

        /**
         * The static block fills this map after all the constants exist, so values() is complete.
         * Since the codes are distinct, no entry overwrites another.
         */
        private static final Map<Integer, Module> LOOKUP = new HashMap<>();

        static {
            for (Module module : Module.values()) {
                LOOKUP.put(module.getValue(), module);
            }
        }

        Module(int value, String keyColumn, String mappingTable, String mappingColumn, String paramTable, String customColumnsTable) {
            this.value = value;
            this.keyColumn = keyColumn;
            this.mappingTable = mappingTable;
            this.mappingColumn = mappingColumn;
            this.paramTable = paramTable;
            this.customColumnsTable = customColumnsTable;
        }

        public int getValue() {
            return value;
        }

        public String getKeyColumn() {
            return keyColumn;
        }

        public String getMappingTable() {
            return mappingTable;
        }

        public String getMappingColumn() {
            return mappingColumn;
        }

        public String getParamTable() {
            return paramTable;
        }

        public String getCustomColumnsTable() {
            return customColumnsTable;
        }

        /**
         * The int is boxed to look up the map: getModule(1) returns AUDIT, and getModule(7)
         * returns null.
         */
        public static Module getModule(int value) {
            return LOOKUP.get(value);
        }
    }

    /**
     * Pairs a stored code with a resource key describing who triggered a run; for example,
     * getRunType(2) returns SHARED_USER.
     */
    public enum RunType {
        AUTOMATIC(0, "o365.sch.run_type.auto"),
        OWNER(1, "o365.sch.run_type.run_by_owner"),
        SHARED_USER(2, "o365.sch.run_type.run_by_shared"),
        SUPER_ADMIN(3, "o365.sch.run_type.run_by_administrator");


        private String key;
        private int value;

        private static final Map<Integer, RunType> LOOKUP = new HashMap<>();

        static {
            for (RunType runType : RunType.values()) {
                LOOKUP.put(runType.getValue(), runType);
            }
        }

        RunType(int value, String key) {
            this.value = value;
            this.key = key;
        }


        public String getKey() {
            return this.key;
        }

        public int getValue() {
            return this.value;
        }

        public static RunType getRunType(int value) {
            return LOOKUP.get(value);
        }
    }

    /**
     * Codes 0 to 3 select whether a schedule generates a report, exports it, or both.
     */
    public enum ScheduleType {
        RUN_AND_EXPORT(0),
        EXPORT_ONLY(1),
        RUN_ONLY(2),
        DELTA_REPORT_FULL_SYNC(3);

        private int value;

        public int getValue() {
            return value;
        }

        private static final Map<Integer, ScheduleType> LOOKUP = new HashMap<>();

        static {
            for (ScheduleType scheduleType : ScheduleType.values()) {
                LOOKUP.put(scheduleType.getValue(), scheduleType);
            }
        }

        ScheduleType(int value) {
            this.value = value;
        }

        /**
         * DELTA_REPORT_FULL_SYNC counts as run-only along with RUN_ONLY, and a null type returns
         * false.
         */
        public static boolean isRunOnly(ScheduleType type) {
            return type == RUN_ONLY || type == DELTA_REPORT_FULL_SYNC;
        }

        public static ScheduleType getScheduleType(int value) {
            return LOOKUP.get(value);
        }
    }

    /**
     * These have no codes; the executor passes RUNNING before an export and FAILURE when the
     * export throws.
     */
    public enum ScheduleStatus {
        RUNNING, SUCCESS, PARTIAL_SUCCESS, FAILURE
    }

    /**
     * Each stage carries a resource key, and ReportProfile.addStatus files its timing and message
     * entries under a stage.
     */
    public enum ScheduleStage {
        GENERATION("o365.admin.schedule_reports.generation"),
        EXPORT("o365.common.text.export"),
        NOTIFICATION("o365.common.text.notification");

        private String key;

        ScheduleStage(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Codes start at 1, so getNotificationType(0) returns null.
     */
    public enum NotificationType {
        DONT_NOTIFY(1),
        NOTIFY_ONCE(2),
        NOTIFY_ALL(3);

        private int value;

        public int getValue() {
            return value;
        }

        private static final Map<Integer, NotificationType> LOOKUP = new HashMap<>();

        static {
            for (NotificationType notificationType : NotificationType.values()) {
                LOOKUP.put(notificationType.getValue(), notificationType);
            }
        }

        NotificationType(int value) {
            this.value = value;
        }

        public static NotificationType getNotificationType(int value) {
            return LOOKUP.get(value);
        }
    }

    /**
     * Codes 1 to 3 are each paired with a resource key for display.
     */
    public enum ShareType {
        NONE(1, "o365.common.text.none"),
        ALL(2, "o365.common.text.all"),
        RESTRICTED(3, "o365.common.text.specific_technicians");

        int value;
        String key;
        private static final Map<Integer, ShareType> LOOKUP = new HashMap<>();

        static {
            for (ShareType shareType : ShareType.values()) {
                LOOKUP.put(shareType.getValue(), shareType);
            }
        }

        ShareType(int value, String key) {
            this.value = value;
            this.key = key;
        }

        public static ShareType getShareType(int value) {
            return LOOKUP.get(value);
        }

        public int getValue() {
            return this.value;
        }

        public String getKey() {
            return this.key;
        }
    }
}
