/*
 * Groups the compliance feature's fixed values into nested holder classes by role: request keys,
 * response keys, manager actions, column names, table names, criteria data sources, export modes
 * and report-field keys, plus an enum of on-demand report states. Every field except the enum's
 * message is a static final literal, so Java inlines these values into the classes that compile
 * against them, and changing one means recompiling those classes too. The enum's lookup method is
 * the only logic here; it maps a status name to a constant and falls back to NOT_STARTED.
 */
package com.calvodex.ads.fw.compliance.constants;

public final class ComplianceConstants
{
    /**
     * Sits at the top level rather than in a nested holder, so it is reached as
     * ComplianceConstants.COMPLIANCE_TABLE_DATA.
     */
    public static final String COMPLIANCE_TABLE_DATA = "ComplianceTableData";

    /**
     * String keys under the request role; some values are upper case and some are camel case
     * (criteria, startDate, Timezone), and the strings are compared exactly, so keep each value as
     * written.
     */
    public static class RequestConstants
    {
        public static final String SELECTED_POLICY = "SELECTED_POLICY";
        public static final String GET_DATA_API_NAME = "GET_COMPLIANCE_DATA";
        public static final String COMPLIANCE_EXPORT_API_NAME = "COMPLIANCE_EXPORT";
        /**
         * Shares the literal "mTCall" with no other constant here, while MTCALL_NAME and
         * MTCALL_VALUE below hold "operation" and "getComplianceData"; each is a separate literal,
         * so renaming one does not change the others.
         */
        public static final String COMPLIANCE_REQUEST_OPERATION = "mTCall";
        public static final String STATUS_MSG = "STATUS_MESSAGE";
        public static final String STATUS = "STATUS";
        public static final String REQUEST_PARAMETER_NAME = "params";
        public static final String REST_API_REQUEST_PARAMETER_NAME = "request";
        public static final String INCLUDE_RESPONSE_HEADERS = "includeHeaders";
        public static final String MTCALL_VALUE = "getComplianceData";
        public static final String MTCALL_NAME = "operation";
        public static final String IS_DATA_EXISTS = "DATA_EXISTS";
        public static final String RESPONSE_DATA = "RESPONSE_DATA";
        public static final String REPORT_LIST = "REPORT_LIST";
        /**
         * A six-digit hex RGB colour in CSS notation, including the leading '#'.
         */
        public static final String GRAPH_DEFAULT_COLOR = "#47a6dc";
        public static final String GRAPH_DATA = "GRAPH_DATA";
        public static final String VIEW_FIELDS = "VIEW_FIELDS";
        public static final String GET_CRITERIA = "GET_CRITERIA";
        public static final String GET_ENABLED_REPORTS = "GET_ENABLED_REPORTS";
        public static final String COUNT = "COUNT";
        public static final String COLUMN = "COLUMN";
        public static final String GET_GRAPH_DATA = "GET_GRAPH_DATA";
        public static final String DATE = "DATE";
        public static final String CRITERIA = "criteria";
        public static final String START_DATE = "startDate";
        public static final String END_DATE = "endDate";
        public static final String STARTFROM = "STARTFROM";
        public static final String LIMIT = "LIMIT";
        public static final String LINE_GRAPH_LINE_NAME = "DATA_NAME";
        public static final String LINE_GRAPH_XAXIS = "LINE_X_AXIS";
        public static final String LINE_GRAPH_VALUE = "LINE_GRAPH_RESPONSE";
        /**
         * Has the same value as ResponseConstants.SELECTED_ELEMENTS, so a map keyed by either
         * holds one entry for both.
         */
        public static final String SELECTED_ELEMENTS = "SELECTED_ELEMENTS";
        public static final String IS_GRAPH_FORMAT_REQUIRED = "IS_GRAPH_FORMAT_REQUIRED";
        public static final String REST_API_REQUEST_PARAMETERS = "REST_API_REQUEST_PARAMETERS";
        public static final String REPORT_IDS = "REPORT_IDS";
        public static final String TAB_IDS = "TAB_IDS";
        /**
         * Has the same value as ComplianceManagerConstants.ACTION; the two are interchangeable
         * wherever only the string is compared.
         */
        public static final String ACTION = "ACTION";
        public static final String GET_ADDITIONAL_CRITERIA = "GET_ADDITIONAL_CRITERIA";
        public static final String TIMEZONE = "Timezone";
    }

    /**
     * String keys under the response role; GROUP_ID and GROUP_NAME have the same values as the
     * matching column-name constants.
     */
    public static class ResponseConstants
    {
        public static final String VALUE = "VALUE";
        public static final String REPORT_DATA = "REPORT_DATA";
        public static final String ROWS = "ROWS";
        public static final String KEY = "KEY";
        public static final String FIELD = "FIELD";
        public static final String GROUP_DATA = "GROUP_DATA";
        public static final String GROUP_ID = "GROUP_ID";
        public static final String GROUP_NAME = "GROUP_NAME";
        public static final String ELEMENTS = "ELEMENTS";
        public static final String ELEMENT_ID = "ELEMENT_ID";
        public static final String ELEMENT_BACKUP_ID = "ELEMENT_BACKUP_ID";
        public static final String ELEMENT_DISPLAY_NAME = "ELEMENT_DISPLAY_NAME";
        public static final String TOTAL_COUNT = "TOTAL_COUNT";
        public static final String SELECTED_COUNT = "SELECTED_COUNT";
        public static final String SELECTED_ELEMENTS = "SELECTED_ELEMENTS";
        public static final String SELECTED_GROUPS = "SELECTED_GROUPS";
        public static final String CRITERIA_NAME = "CRITERIA_NAME";
        public static final String CRITERIA_FIELDS = "CRITERIA_FIELDS";
        public static final String ADDITIONAL_CRITERIA = "ADDITIONAL_CRITERIA";
        public static final String IS_ON_DEMAND_REPORT_GENERATED = "IS_ON_DEMAND_REPORT_GENERATED";
        public static final String CHECK_FOR_COMPLETION = "CHECK_FOR_COMPLETION";
        public static final String CHECK_INTERVAL = "CHECK_INTERVAL";
        public static final String GENERATE_NOW = "GENERATE_NOW";
        public static final String IS_ON_DEMAND_REPORT = "IS_ON_DEMAND_REPORT";
        public static final String REPORT_STATUS = "REPORT_STATUS";
    }

    /**
     * Action names and data keys under the manager role; the value of LOAD_FOR_ADD_COMPLIANCE is
     * "LOAD_ADD_COMPLIANCE", which is shorter than the field name.
     */
    public static class ComplianceManagerConstants
    {
        public static final String ACTION = "ACTION";
        public static final String ENABLE_OR_DISABLE = "ENABLE_OR_DISABLE";
        public static final String LOAD_FOR_ADD_COMPLIANCE = "LOAD_ADD_COMPLIANCE";
        public static final String CREATE_COMPLIANCE = "CREATE_COMPLIANCE";
        public static final String EDIT_COMPLIANCE = "EDIT_COMPLIANCE";
        public static final String UPDATE_COMPLIANCE = "UPDATE_COMPLIANCE";
        public static final String DELETE_COMPLIANCE = "DELETE_COMPLIANCE";
        public static final String REQUIRED_DATA = "REQUIRED_DATA";
        public static final String COMP_DATA = "COMP_DATA";
        public static final String TAB_CRITERIA = "TAB_CRITERIA";
        public static final String REPORT_CRITERIA = "REPORT_CRITERIA";
        public static final String REPORT_GROUP_LIST = "REPORT_GROUP_LIST";
    }

    /**
     * Column names; in several of them the value differs from the field name, so look up the
     * value, not the field name, when matching against stored columns.
     */
    public static class ComplianceColumnNameConstants
    {
        public static final String POLICY_ID = "POLICY_ID";
        public static final String POLICY_NAME = "POLICY_NAME";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String IS_PREDEFINED = "IS_PREDEFINED";
        public static final String IS_ENABLED = "IS_ENABLED";
        public static final String ACT_ID = "ACT_ID";
        public static final String ACT_NAME = "ACT_NAME";
        public static final String GROUP_ID = "GROUP_ID";
        public static final String GROUP_CATEGORY_ID = "GROUP_CATEGORY_ID";
        public static final String GROUP_CATEGORY_NAME = "GROUP_CATEGORY_NAME";
        public static final String ORDER = "ORDER";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String GROUP_NAME = "GROUP_NAME";
        public static final String GRAPH_TYPE = "GRAPH_TYPE";
        /**
         * The value carries a "_NAME" suffix that the field name lacks.
         */
        public static final String SUB_HEAD = "SUB_HEAD_NAME";
        public static final String CRITERIA_NAME = "CRITERIA_NAME";
        public static final String CRITERIA_COMPONENT = "CRITERIA_COMPONENT";
        public static final String REPORT_ID = "REPORT_ID";
        public static final String REPORT_NAME = "REPORT_NAME";
        public static final String PRODUCT_REPORT_NAME = "PRODUCT_REPORT_NAME";
        public static final String REPORT_CRITERIA = "REPORT_CRITERIA";
        public static final String SCHEDULED_EXPORT_CRITERIA_TYPE = "SCHEDULED_EXPORT_CRITERIA_TYPE";
        public static final String GRAPH_COLOUR = "GRAPH_COLOUR";
        public static final String REPORT_TYPE = "REPORT_TYPE";
        public static final String REPORT_GRAPH_TYPE = "REPORT_GRAPH_TYPE";
        /**
         * This and GRAPH_Y_COLUMN drop the "GRAPH_" prefix in their values ("X_COLUMN",
         * "Y_COLUMN").
         */
        public static final String GRAPH_X_COLUMN = "X_COLUMN";
        public static final String GRAPH_Y_COLUMN = "Y_COLUMN";
        public static final String IS_REPORT_GRAPH_AVAILABLE = "IS_REPORT_GRAPH_AVAILABLE";
        public static final String FIELD_ID = "FIELD_ID";
        public static final String FIELD_NAME = "FIELD_NAME";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String IS_SELECTED = "IS_SELECTED";
        public static final String IS_VIEW_FIELD = "IS_VIEW_FIELD";
        public static final String CRITERIA_COMPONENT_ID = "CRITERIA_COMPONENT_ID";
        public static final String CRITERIA_MULTI_GROUP_NAME = "CRITERIA_MULTI_GROUP_NAME";
        public static final String CRITERIA_UI_COMPONENT_TYPE = "CRITERIA_UI_COMPONENT_TYPE";
        public static final String CRITERIA_COMPONENT_NAME = "CRITERIA_COMPONENT_NAME";
        public static final String CRITERIA_FIELD_ID = "CRITERIA_FIELD_ID";
        public static final String ID_COLUMN = "ID_COLUMN";
        public static final String IS_SEARCHABLE = "IS_SEARCHABLE";
        public static final String ADDITIONAL_REQUEST_PARAMETERS = "ADDITIONAL_REQUEST_PARAMETERS";
        /**
         * The value is "CRITERIA_DATA_SOURCE", without the "ADDITIONAL_" prefix of the field name.
         */
        public static final String ADDITIONAL_CRITERIA_DATA_SOURCE = "CRITERIA_DATA_SOURCE";
    }

    /**
     * Table names in mixed case, followed by two upper-case names set apart from the rest.
     */
    public static class ComplianceTableNameConstants
    {
        public static final String COMPLIANCE_POLICY = "CompliancePolicy";
        public static final String COMPLIANCE_POLICY_ACT = "CompliancePolicyAct";
        public static final String COMPLIANCE_POLICY_ACT_TO_GROUP = "CompliancePolicyActToGroup";
        /**
         * The value orders its words as ReportGroupToPolicy, the reverse of the field name, and
         * sits between the ActToGroup and ReportGroup entries.
         */
        public static final String COMPLIANCE_POLICY_TO_GROUP = "ComplianceReportGroupToPolicy";
        public static final String COMPLIANCE_REPORT_GROUP = "ComplianceReportGroup";
        public static final String COMPLIANCE_REPORT_GROUP_VS_TAB = "ComplianceReportGroupVsTab";
        public static final String COMPLIANCE_TABS = "ComplianceTabs";
        public static final String COMPLIANCE_REPORT_GROUP_CRITERIA = "ComplianceReportGroupCriteria";
        public static final String COMPLIANCE_REPORT_DETAILS = "ComplianceReportDetails";
        public static final String COMPLIANCE_REPORT_GRAPH_DETAILS = "ComplianceReportGraphDetails";
        public static final String COMPLIANCE_REPORT_FIELD_DETAILS = "ComplianceReportFieldDetails";
        public static final String COMPLIANCE_USER_SELECTED_REPORT_FIELD_DETAILS = "ComplianceReportUserSelectedFields";
        public static final String COMPLIANCE_CATEGORY_CRITERIA = "ComplianceCategoryCriteria";
        public static final String COMPLIANCE_REPORT_GROUP_VS_CRITERIA_COMPONENT = "ComplianceReportGroupVsCriteriaComponent";
        public static final String COMPLIANCE_ADDITIONAL_CRITERIA_COMPONENT = "ComplianceAdditionalCriteriaComponent";
        public static final String COMPLIANCE_ADDITIONAL_CRITERIA_FIELDS = "ComplianceAdditionalCriteriaFields";

        public static final String MANAGE_COMPLIANCE_TABLE = "MANAGE_COMPLIANCE";
        public static final String COMPLIANCE_SCHEDULE_TABLE = "COMPLIANCE_SCHEDULE";
    }

    /**
     * Four data-source names, each value spelled the same as its field name.
     */
    public static class ComplianceCriteriaComponentDataSource
    {
        public static final String DATABASE = "DATABASE";
        public static final String USER_INPUT = "USER_INPUT";
        public static final String TABLE_MODEL = "TABLE_MODEL";
        public static final String PRODUCT_REQUEST = "PRODUCT_REQUEST";
    }

    /**
     * Plain int codes from 0 to 3 rather than an enum, so nothing checks that a passed mode lies
     * in this range; a new mode needs its own distinct number.
     */
    public static class ExportModes
    {
        public static final int POLICY_OVERVIEW_MODE = 0;
        public static final int CATEGORY_OVERVIEW_MODE = 1;
        public static final int GROUP_OVERVIEW_MODE = 2;
        public static final int INDIVIDUAL_REPORT_MODE = 3;
    }

    /**
     * String keys for report fields and their visibility.
     */
    public static class ReportFieldConstants
    {
        public static final String REPORT_FIELDS = "REPORT_FIELDS";
        public static final String VISIBLE = "VISIBLE";
    }

    /**
     * States of an on-demand report, each carrying a dotted message key; the order of the
     * constants here (NOT_STARTED, STARTED, FAILED, COMPLETED, RUNNING) fixes their ordinal
     * values, which differs from the order of the cases in the lookup below.
     */
    public enum OnDemandReportStatus
    {
        NOT_STARTED("ads.compliance.on_demand_report.not_started"),
        STARTED("ads.compliance.on_demand_report.started"),
        FAILED("ads.compliance.on_demand_report.failed"),
        COMPLETED("ads.compliance.on_demand_report.completed"),
        RUNNING("ads.compliance.on_demand_report.running");

        /**
         * Package-private and not final, but only the constructor assigns it, once per constant.
         */
        String message;

        OnDemandReportStatus(String message)
        {
            this.message = message;
        }

        /**
         * Returns the dotted key given to the constant, for example
         * "ads.compliance.on_demand_report.failed" for FAILED, not a finished sentence.
         */
        public String getMessageString()
        {
            return this.message;
        }

        /**
         * Maps a status name to its constant by exact, case-sensitive match; any other string,
         * including "completed" in lower case or an empty string, yields NOT_STARTED instead of an
         * error, unlike Enum.valueOf. A null value throws NullPointerException, because a Java
         * switch on a null String does so.
         */
        public static OnDemandReportStatus getOnDemandReportStatus(String value)
        {
            // Each case string equals its constant's name(), so for the five known names the
            // result matches valueOf; a new constant must also get a case here, or its name will
            // map to NOT_STARTED.
            switch(value)
            {
                case "NOT_STARTED":
                    return NOT_STARTED;
                case "COMPLETED":
                    return COMPLETED;
                case "RUNNING":
                    return RUNNING;
                case "STARTED":
                    return STARTED;
                case "FAILED":
                    return FAILED;
                // The fallback is the same constant as the explicit NOT_STARTED case, so callers
                // cannot tell an unknown name from a real NOT_STARTED.
                default:
                    return NOT_STARTED;
            }
        }
    }
}
