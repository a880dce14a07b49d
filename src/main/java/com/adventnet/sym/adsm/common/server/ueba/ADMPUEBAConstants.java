/*
 * Holds the table names, numeric attribute ids and column-name lists shared by the UEBA report and
 * anomaly code of this package; it has no methods or state beyond these static fields.
 */
package com.adventnet.sym.adsm.common.server.ueba;

public class ADMPUEBAConstants {

    public static final String ANOMALY_REPORT_TABLE = "ADMPUEBAAnomalyReport";
    public static final String MODEL_VS_CATEGORY_TABLE = "UEBAModelvsCategory";
    public static final String LOGON_AUDIT_TABLE = "ADMPHDTLogonAudit";
    public static final String AUDIT_DETAILS_TABLE = "ADSMAuditDetails";
    public static final String AUTOMATION_DETAILS_TABLE = "ADSMReqMonitorTask";
    public static final String IMPORT_EXPORT_AUDIT_TABLE = "ADSMImportExportAudit";

    /**
     * These are boxed Integers above the small-integer cache, so compare them with equals or after
     * unboxing; == with another boxed 19050 can be false.
     */
    public static final Integer TECHNICIAN_ATTRIB_ID = 19050;
    public static final Integer EVENT_CATEGORY_ATTRIB_ID = 19051;
    public static final Integer AUDIT_TIME_ATTRIB_ID = 19053;
    public static final Integer MESSAGE_ATTRIB_ID = 19054;
    public static final Integer ANOMALY_ID = 19055;
    public static final Integer UEBA_ACTUAL_VALUE = 19056;
    public static final Integer UEBA_EXPECTED_VALUE = 19057;
    public static final Integer ANOMALY_TYPE_ATTRIB_ID = 19058;

    /**
     * The column arrays are protected and not final, so this package or a subclass can reassign or
     * edit them.
     */
    protected static String[] LOGON_REPORT_COLUMNS = { "SESSION_KEY", "LOGIN_TIME", "DOMAIN_NAME", "MESSAGE", "APPLICATION_HOST", "TECHNICIAN_NAME", "USER_HOST_NAME", "AUTHENTICATION_METHOD" };
    protected static String[] AUDIT_DETAILS_COLUMNS = { "AUDIT_ID", "AUDIT_TIME", "TECHNICIAN_NAME", "CLIENT_ID", "ACTION_NAME", "ACTION_CATEGORY", "MODULE_NAME", "LOGIN_ID" };
    protected static String[] IMPORT_EXPORT_COLUMNS = { "AUDIT_ID", "AUDIT_TIME", "TECHNICIAN_NAME", "HOST_NAME", "MODULE_NAME", "ACTION_CATEGORY", "FILE_NAME", "FILE_TYPE", "LOCATION", "MAIL_IDS", "RECORD_COUNT", "LOGIN_ID" };
    protected static String[] AUTOMATION_COLUMNS = { "REQ_MONITOR_TASK_ID", "REQUEST_ACTION", "CREATION_TIME", "EXECUTION_FINISH_TIME", "EXECUTION_START_TIME" };
}
