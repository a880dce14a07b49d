/*
 * Collects the string keys, table and column names, and numeric codes that the compliance
 * reporting code shares, so that code filling request and response maps, reading tables, exporting
 * and scheduling all use the same literals. The nested holders only group related values and keep
 * no state. The one piece of logic is the OnDemandReportStatus enum, which pairs each status with
 * a message key and turns a status name back into a constant. Several holders carry the same
 * literal under different constants, so a map written through one is read through the other.
 * Changing a value changes every key, lookup or table reference that uses it.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

/**
 * Every member is a compile-time String or int constant, so the Java compiler copies these values
 * into the classes that use them; after a value changes, each of those classes must be recompiled
 * to pick it up.
 */
public final class ComplianceConstants {
    public static final String COMPLIANCE_TABLE_DATA = "ComplianceTableData";
    /**
     * Relative path with forward slashes and no base directory, so it resolves against whatever
     * root the loading code uses.
     */
    public static final String COMPLIANCE_DB_POPULATION_XML_PATH = "conf/adsf/common/compliance/ComplianceDBEntries.xml";

    /**
     * Request constants used in complianceRequest map
     */
    public static class RequestConstants {

        /**
         * Most keys here equal their constant names, but some differ, such as TIMEZONE holding
         * "TIME_ZONE" and IS_DATA_EXISTS holding "DATA_EXISTS"; refer to the constant rather than
         * retyping the string.
         */
        public static final String SELECTED_POLICY = "SELECTED_POLICY";

        /**
         * An API name rather than a map key; the literal "GET_COMPLIANCE_DATA" does not match the
         * constant name, so search by the literal when tracing callers.
         */
        public static final String GET_DATA_API_NAME = "GET_COMPLIANCE_DATA";

        public static final String IS_ADVANCED_CONFIGURATION = "IS_ADVANCED_CONFIGURATION";

        public static final String PRODUCT_LIST = "PRODUCT_LIST";
        
        public static final String COMPLIANCE_EXPORT_API_NAME = "COMPLIANCE_EXPORT";
        
        /**
         * A mixed-case literal, like the camelCase MTCALL_ values below, so matching is
         * case-sensitive under equals or a string switch: "MTCALL" or "mtcall" would not match it.
         */
        public static final String COMPLIANCE_REQUEST_OPERATION = "mTCall";
        
        public static final String STATUS_MSG = "STATUS_MESSAGE";

        public static final String STATUS = "STATUS";
        /**
         * These three values are lower camel case, unlike the upper-case keys around them, so code
         * that upper-cases a name before looking it up would miss them.
         */
        public static final String REQUEST_PARAMETER_NAME = "params";
        public static final String REST_API_REQUEST_PARAMETER_NAME = "request";
        public static final String INCLUDE_RESPONSE_HEADERS = "includeHeaders";

        public static final String IS_DATA_EXISTS = "DATA_EXISTS";

        public static final String RESPONSE_DATA = "RESPONSE_DATA";

        public static final String REPORT_LIST = "REPORT_LIST";

        /**
         * A color value rather than a key, written as # and six hexadecimal digits, the RGB form
         * CSS accepts.
         */
        public static final String GRAPH_DEFAULT_COLOR = "#47a6dc";

        public static final String GRAPH_DATA = "GRAPH_DATA";

        public static final String VIEW_FIELDS = "VIEW_FIELDS";

        public static final String GET_CRITERIA = "GET_CRITERIA";

        public static final String GET_ENABLED_REPORTS = "GET_ENABLED_REPORTS";

        public static final String COUNT = "COUNT";
        public static final String COLUMN = "COLUMN";
        /**
         * Same literal as ResponseConstants.COLUMNS, so either constant reaches the same map
         * entry.
         */
        public static final String COLUMNS = "COLUMNS";
        public static final String GET_GRAPH_DATA = "GET_GRAPH_DATA";

        /**
         * DATE is upper case, but "criteria", "startDate" and "endDate" are camelCase, so a key
         * built by upper-casing one of those names would not match.
         */
        public static final String DATE = "DATE";
        public static final String CRITERIA = "criteria";
        public static final String START_DATE = "startDate";
        public static final String END_DATE = "endDate";

        public static final String STARTFROM = "STARTFROM";
        public static final String LIMIT = "LIMIT";

        /**
         * Names and values differ for these three: LINE_GRAPH_LINE_NAME holds "DATA_NAME" and
         * LINE_GRAPH_VALUE holds "LINE_GRAPH_RESPONSE", so a search by value must use the literal.
         */
        public static final String LINE_GRAPH_LINE_NAME = "DATA_NAME";
        public static final String LINE_GRAPH_XAXIS = "LINE_X_AXIS";
        public static final String LINE_GRAPH_VALUE = "LINE_GRAPH_RESPONSE";

        /**
         * Same literal as ResponseConstants.SELECTED_ELEMENTS, so a map can be filled through one
         * constant and read through the other.
         */
        public static final String SELECTED_ELEMENTS = "SELECTED_ELEMENTS";

        public static final String IS_GRAPH_FORMAT_REQUIRED = "IS_GRAPH_FORMAT_REQUIRED";
        public static final String REST_API_REQUEST_PARAMETERS = "REST_API_REQUEST_PARAMETERS";

        public static final String REPORT_IDS = "REPORT_IDS";
        public static final String TAB_IDS = "TAB_IDS";
        /**
         * Same literal as ComplianceManagerConstants.ACTION, so one key serves both holders.
         */
        public static final String ACTION = "ACTION";

        public static final String GET_ADDITIONAL_CRITERIA = "GET_ADDITIONAL_CRITERIA";

        /**
         * The constant name has no underscore but its value does, so a hand-typed "TIMEZONE" key
         * would not find an entry stored under this constant.
         */
        public static final String TIMEZONE = "TIME_ZONE";
        public static final String USER_ID = "USER_ID";
        public static final String LOCALE = "LOCALE";

        public static final String GET_CRITERIA_SELECTION = "GET_CRITERIA_SELECTION";

        public static final String EXPORT_MODES = "EXPORT_MODES";

        public static final String GET_EXPORT_OVERVIEW_DATA = "GET_EXPORT_OVERVIEW_DATA";

        public static final String CUSTOM_MESSAGE = "CUSTOM_MESSAGE";

        public static final String IS_SCHEDULED = "IS_SCHEDULED";
        public static final String SELECTED_COMPONENT = "SELECTED_COMPONENT";

        public static final String PRODUCT_ID = "PRODUCT_ID";

        public static final String BUSINESS_HOUR_DETAILS = "BUSINESS_HOUR_DETAILS";
        
        public static final String DETAIL_REQUIRED = "DETAIL_REQUIRED";
        
        public static final String UNIQUE_ID = "UNIQUE_ID";
        
        /**
         * Operation names in camelCase, kept apart from the upper-case keys; nothing in this
         * holder ties them to COMPLIANCE_REQUEST_OPERATION other than their prefix.
         */
        public static final String MTCALL_EXPORT_DATA = "exportData";
        public static final String MTCALL_GET_RULE_ANALYSIS_RESULTS = "getRuleAnalysisResults";
        public static final String MTCALL_COMPLIANCE_OVERVIEW_LEFT_PANE = "complianceOverviewLeftPane";
        public static final String MTCALL_RUN_ANALYSIS = "runAnalysis";
        
        /**
         * Shares its literal with ResponseConstants.GROUP_ID and
         * ComplianceColumnNameConstants.GROUP_ID, so request maps, response maps and column
         * lookups all use one string.
         */
        public static final String GROUP_ID = "GROUP_ID";


    }

    /**
     * Export Constants used in export
     */
    public static class ExportConstants {
        /**
         * Same literal as ExportColumnNameConstants.EXPORT_ID.
         */
        public static final String EXPORT_ID = "EXPORT_ID";
        public static final String FORMAT = "FORMAT";
        public static final String EXPORT_OPERATION = "EXPORT_OPERATION";
        public static final String EXPORT_REPORT_OPERATION = "EXPORT_REPORT";
        public static final String GET_STATUS_OPERATION = "GET_STATUS";
        /**
         * Same constant name as ExportTableNameConstants.EXPORT_SCHEDULE_HISTORY but a different
         * literal, "EXPORT_HISTORY" against "ExportScheduleHistory"; statically importing both
         * holders' members makes the simple name ambiguous, so qualify it by its holder.
         */
        public static final String EXPORT_SCHEDULE_HISTORY = "EXPORT_HISTORY";
        public static final String EXPORT_STATUS = "EXPORT_STATUS";
        public static final String EXPORT_PASSWORD = "EXPORT_PASSWORD";
    }

    public static class ExportReportType {
        /**
         * The literal is "EXPORT_TYPE", shorter than the constant name.
         */
        public static final String EXPORT_REPORT_TYPE = "EXPORT_TYPE";
        public static final String REPORT_DETAILS = "REPORT_DETAILS";
        public static final String REPORT_SUMMARY = "REPORT_SUMMARY";

    }

    /**
     * Response constants used in complianceResponse map
     */
    public static class ResponseConstants {
        /**
         * Several keys here share literals with other holders: GROUP_ID, GROUP_NAME, CRITERIA_NAME
         * and REPORT_ID match ComplianceColumnNameConstants, and COLUMNS and SELECTED_ELEMENTS
         * match RequestConstants, so a value read under a column name can go into a response map
         * under the same key.
         */
        public static final String VALUE = "VALUE";
        public static final String REPORT_DATA = "REPORT_DATA";
        public static final String ROWS = "ROWS";
        public static final String KEY = "KEY";
        public static final String FIELD = "FIELD";
        public static final String GROUP_DATA = "GROUP_DATA";
        public static final String GROUP_ID = "GROUP_ID";
        public static final String GROUP_NAME = "GROUP_NAME";

        public static final String ELEMENTS = "ELEMENTS"; //Field used in response for Get Criteria Data
        public static final String ELEMENT_ID = "ELEMENT_ID";
        public static final String ELEMENT_BACKUP_ID = "ELEMENT_BACKUP_ID";
        public static final String ELEMENT_DISPLAY_NAME = "ELEMENT_DISPLAY_NAME";
        public static final String WARNINGS = "WARNINGS";
        public static final String ELEMENT_IMAGE = "ELEMENT_IMAGE";

        public static final String TOTAL_COUNT = "TOTAL_COUNT";
        public static final String SELECTED = "SELECTED";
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
        public static final String IS_REPORT_EXISTS = "IS_REPORT_EXISTS";
        public static final String REPORT_ID = "REPORT_ID";

        public static final String SERVER_VALUE = "SERVER_VALUE";
        public static final String CLIENT_VALUE = "CLIENT_VALUE";

        public static final String OVERWRITE_CRITERIA = "OVERWRITE_CRITERIA";

        public static final String SELECT_ALL_ELEMENTS = "SELECT_ALL_ELEMENTS";

        public static final String GROUP_DATA_REQUEST = "GROUP_DATA_REQUEST";
        public static final String DATA = "DATA";

        public static final String PERCENT = "PERCENT";

        public static final String PRODUCT_NAME = "PRODUCT_NAME";
        public static final String IS_SERVER_DOWN = "IS_SERVER_DOWN";
        public static final String ERROR_CODE = "ERROR_CODE";

        public static final String COLUMNS = "COLUMNS";
        public static final String COMPLIANCE_DETAILS = "COMPLIANCE_DETAILS";
        public static final String DETAILS = "DETAILS";
        public static final String COMPLIANCE_POLICIES = "COMPLIANCE_POLICIES";
        public static final String GAP_ANALYSIS_DETAILS = "GAP_ANALYSIS_DETAILS";
        public static final String ICON_DETAILS = "ICON_DETAILS";
        public static final String ICON_DATA = "ICON_DATA";
    }

    /**
     * Constants used in complianceManager map
     */
    public static class ComplianceManagerConstants {

        public static final String ACTION = "ACTION";
        public static final String ENABLE_OR_DISABLE = "ENABLE_OR_DISABLE";

        /**
         * Action Constants
         */
        public static final String LOAD_FOR_ADD_COMPLIANCE = "LOAD_ADD_COMPLIANCE";
        /**
         * These action values equal their constant names, except LOAD_FOR_ADD_COMPLIANCE just
         * above, whose literal "LOAD_ADD_COMPLIANCE" drops the FOR.
         */
        public static final String CREATE_COMPLIANCE = "CREATE_COMPLIANCE";
        public static final String EDIT_COMPLIANCE = "EDIT_COMPLIANCE";
        public static final String UPDATE_COMPLIANCE = "UPDATE_COMPLIANCE";
        public static final String DELETE_COMPLIANCE = "DELETE_COMPLIANCE";


        /**
         * Required Data Constants
         */

        public static final String REQUIRED_DATA = "REQUIRED_DATA";

        public static final String COMP_DATA = "COMP_DATA";

        public static final String TAB_CRITERIA = "TAB_CRITERIA";

        public static final String REPORT_CRITERIA = "REPORT_CRITERIA";

        public static final String REPORT_GROUP_LIST = "REPORT_GROUP_LIST";

        public static final String RULE_DATA = "RULE_DATA";

        /**
         * From here on the values are camelCase, so they cannot stand in for the upper-case keys
         * above even where the words overlap, as ENABLE_OR_DISABLE does with
         * "enableOrDisableSchedule".
         */
        public static final String ADD_UPDATE_SCHEDULE = "addUpdateSchedule";

        public static final String DELETE_SCHEDULE = "deleteSchedule";

        public static final String ENABLE_OR_DISABLE_SCHEDULE = "enableOrDisableSchedule";

        public static final String PRODUCT_IDS_FOR_REPORT = "productIdsForReport";
        public static final String PRODUCT_IDS_FOR_ANALYSIS = "productIdsForAnalysis";

        public static final String DEVICE_NOT_AVAILABLE = "deviceNotAvailable";
        public static final String DISPLAY_TEXT = "displayText";
        public static final String REMOVE_NOT_AVAILABLE_MESSAGE = "removeNotAvailableMessage";

    }

    /**
     * Constants which denotes the column name in CompliancePolicyDetails Column
     */
    public static class ComplianceColumnNameConstants {

        /**
         * Compliance Policy Table Column definitions
         */
        public static final String POLICY_ID = "POLICY_ID";
        /**
         * Per the holder's doc comment these literals are column names, so renaming a constant is
         * harmless but changing its value changes which column is named.
         */
        public static final String POLICY_NAME = "POLICY_NAME";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String IS_PREDEFINED = "IS_PREDEFINED";
        public static final String IS_SECURITY_POSTURE = "IS_SECURITY_POSTURE";
        public static final String IS_ANALYSIS_SUPPORTED = "IS_ANALYSIS_SUPPORTED";
        public static final String IS_PROMOTION_REQUIRED = "IS_PROMOTION_REQUIRED";
        public static final String IS_ENABLED = "IS_ENABLED";

        /**
         * Compliance Policy Act
         */
        public static final String ACT_ID = "ACT_ID";
        public static final String ACT_NAME = "ACT_NAME";
        /**
         * Compliance Report Group
         */
        public static final String GROUP_ID = "GROUP_ID";

        public static final String GROUP_CATEGORY_ID = "GROUP_CATEGORY_ID";
        public static final String GROUP_CATEGORY_NAME = "GROUP_CATEGORY_NAME";

        public static final String ORDER = "ORDER";

        /**
         * Compliance Report Group To Policy Column Defintiions
         */
        public static final String PRODUCT_ID = "PRODUCT_ID";

        public static final String GROUP_NAME = "GROUP_NAME";

        /**
         * Compliance Report Details Column Definitions
         */

        public static final String GRAPH_TYPE = "GRAPH_TYPE";

        /**
         * The literal "SUB_HEAD_NAME" is longer than the constant name.
         */
        public static final String SUB_HEAD = "SUB_HEAD_NAME";

        public static final String CRITERIA_NAME = "CRITERIA_NAME";

        public static final String CRITERIA_COMPONENT = "CRITERIA_COMPONENT";
        /**
         * Compliance Report field details
         */
        public static final String REPORT_ID = "REPORT_ID";
        public static final String REPORT_NAME = "REPORT_NAME";
        public static final String PRODUCT_REPORT_NAME = "PRODUCT_REPORT_NAME";
        public static final String REPORT_CRITERIA = "REPORT_CRITERIA";
        public static final String SCHEDULED_EXPORT_CRITERIA_TYPE = "SCHEDULED_EXPORT_CRITERIA_TYPE";
        /**
         * Graph Details
         */
        public static final String GRAPH_COLOUR = "GRAPH_COLOUR";

        public static final String REPORT_TYPE = "REPORT_TYPE";

        public static final String REPORT_GRAPH_TYPE = "REPORT_GRAPH_TYPE";

        /**
         * The axis constants drop the GRAPH_ prefix in their literals, "X_COLUMN" and "Y_COLUMN".
         */
        public static final String GRAPH_X_COLUMN = "X_COLUMN";

        public static final String GRAPH_Y_COLUMN = "Y_COLUMN";

        public static final String IS_REPORT_GRAPH_AVAILABLE = "IS_REPORT_GRAPH_AVAILABLE";

        /**
         * Product VS Fields Tables
         */
        public static final String FIELD_ID = "FIELD_ID";
        public static final String FIELD_NAME = "FIELD_NAME";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String IS_SELECTED = "IS_SELECTED";

        public static final String IS_VIEW_FIELD = "IS_VIEW_FIELD";

        /**
         * Category Report Group and Criteria Component Relationship
         */
        public static final String CRITERIA_COMPONENT_ID = "CRITERIA_COMPONENT_ID";
        public static final String CRITERIA_MULTI_GROUP_NAME = "CRITERIA_MULTI_GROUP_NAME";
        public static final String CRITERIA_UI_COMPONENT_TYPE = "CRITERIA_UI_COMPONENT_TYPE";
        public static final String CRITERIA_COMPONENT_NAME = "CRITERIA_COMPONENT_NAME";
        public static final String CRITERIA_FIELD_ID = "CRITERIA_FIELD_ID";

        public static final String ID_COLUMN = "ID_COLUMN";

        public static final String IS_SEARCHABLE = "IS_SEARCHABLE";

        public static final String ADDITIONAL_REQUEST_PARAMETERS = "ADDITIONAL_REQUEST_PARAMETERS";

        /**
         * The literal leaves out ADDITIONAL_ and is "CRITERIA_DATA_SOURCE".
         */
        public static final String ADDITIONAL_CRITERIA_DATA_SOURCE = "CRITERIA_DATA_SOURCE";

        public static final String SOURCE_SELECTION = "SOURCE_SELECTION";

        /**
         * The literal "SELECTOR_DISPLAY_NAME" is longer than the constant name.
         */
        public static final String SELECTOR_DISPLAY = "SELECTOR_DISPLAY_NAME";

        public static final String PARENT_COMPONENT_NAME = "PARENT_COMPONENT_NAME";

        public static final String ADSFIELD_ID = "ADSFIELD_ID";

        public static final String MAP_ID = "MAP_ID";
        public static final String COMPONENT_ID = "COMPONENT_ID";

        public static final String EXPORT_MODE = "EXPORT_MODE";
        /**
         * Same literal as DISPLAY_NAME above, and EXPORT_MODE_ORDER next matches ORDER, so the
         * export-mode names reach the same column names.
         */
        public static final String EXPORT_MODE_NAME = "DISPLAY_NAME";
        public static final String EXPORT_MODE_ORDER = "ORDER";

        public static final String TAB_NAME = "TAB_NAME";
        public static final String TAB_ID = "TAB_ID";

        public static final String IS_CHECKED = "IS_CHECKED";

        public static final String PRIORITY_ID = "PRIORITY_ID";

    }

    /**
     * Most values are UpperCamel table names, but COMPLIANCE_POLICY_TO_GROUP holds
     * "ComplianceReportGroupToPolicy" and COMPLIANCE_USER_SELECTED_REPORT_FIELD_DETAILS holds
     * "ComplianceReportUserSelectedFields", so the constant name does not predict the literal.
     */
    public static class ComplianceTableNameConstants {
        public static final String COMPLIANCE_POLICY = "CompliancePolicy";
        public static final String COMPLIANCE_POLICY_ACT = "CompliancePolicyAct";
        public static final String COMPLIANCE_POLICY_ACT_TO_GROUP = "CompliancePolicyActToGroup";
        public static final String COMPLIANCE_POLICY_TO_GROUP = "ComplianceReportGroupToPolicy";
        public static final String COMPLIANCE_REPORT_GROUP = "ComplianceReportGroup";
        public static final String COMPLIANCE_REPORT_GROUP_VS_TAB = "ComplianceReportGroupVsTab";
        public static final String COMPLIANCE_TABS = "ComplianceTabs";
        public static final String COMPLIANCE_TAB_VS_PRODUCTS = "ComplianceTabVsProducts";
        public static final String COMPLIANCE_REPORT_GROUP_CRITERIA = "ComplianceReportGroupCriteria";
        public static final String COMPLIANCE_REPORT_DETAILS = "ComplianceReportDetails";
        public static final String COMPLIANCE_REPORT_GRAPH_DETAILS = "ComplianceReportGraphDetails";
        public static final String COMPLIANCE_REPORT_VS_FIELDS = "ComplianceReportVsFields";
        public static final String COMPLIANCE_REPORT_FIELD_DETAILS = "ComplianceReportFieldDetails";
        public static final String COMPLIANCE_USER_SELECTED_REPORT_FIELD_DETAILS = "ComplianceReportUserSelectedFields";
        public static final String COMPLIANCE_CATEGORY_CRITERIA = "ComplianceCategoryCriteria";
        public static final String COMPLIANCE_REPORT_GROUP_VS_CRITERIA_COMPONENT = "ComplianceReportGroupVsCriteriaComponent";
        public static final String COMPLIANCE_ADDITIONAL_CRITERIA_COMPONENT = "ComplianceAdditionalCriteriaComponent";
        public static final String COMPLIANCE_ADDITIONAL_CRITERIA_FIELDS = "ComplianceAdditionalCriteriaFields";

        /**
         * "MANAGE_COMPLIANCE" and "COMPLIANCE_SCHEDULE" are upper-case snake literals, unlike the
         * UpperCamel names above and the two ADS-prefixed names below; keep each one exactly as
         * written.
         */
        public static final String MANAGE_COMPLIANCE_TABLE = "MANAGE_COMPLIANCE";

        public static final String COMPLIANCE_SCHEDULE_TABLE = "COMPLIANCE_SCHEDULE";

        public static final String COMPLIANCE_EXPORT_MODES_TABLE = "ADSComplianceExportModes";

        public static final String COMPLIANCE_COUNTRY_MAPPING = "ADSComplianceVsCountry";
    }

    /**
     * Each literal equals its constant name, so text read back, such as "TABLE_MODEL", can be
     * compared with equals against these constants.
     */
    public static class ComplianceCriteriaComponentDataSource {
        public static final String DATABASE = "DATABASE";
        public static final String USER_INPUT = "USER_INPUT";
        public static final String TABLE_MODEL = "TABLE_MODEL";
        public static final String PRODUCT_REQUEST = "PRODUCT_REQUEST";
    }

    /**
     * This class contains the Export ordering modes of Compliance Policy
     */
    public static class ExportModes {

        /**
         * The eight modes are consecutive ints from 0 to 7 with no repeats, so a switch over them
         * has distinct case labels; a new mode needs an unused number such as 8.
         */
        public static final int POLICY_OVERVIEW_MODE = 0;
        public static final int CATEGORY_OVERVIEW_MODE = 1;
        public static final int GROUP_OVERVIEW_MODE = 2;
        public static final int INDIVIDUAL_REPORT_MODE = 3;
        public static final int ALL_OVERVIEW_MODE = 4;
        public static final int CATEGORY_OVERVIEW_ONLY_MODE = 5;
        public static final int SECURITY_POSTURE_SUMMARY_MODE = 6;
        public static final int SECURITY_POSTURE_SUMMARY_DETAILS_MODE = 7;
    }

    public static class ScheduleConstants {
        public static final String SCHEDULE_REQUEST_PARAMS = "SCHEDULE_REQUEST_PARAMS";
        public static final String SCHEDULE_ID = "SCHEDULE_ID";
    }

    public static class ExportTableNameConstants {
        public static final String EXPORT_SCHEDULE_CONFIGURATIONS = "ExportScheduleConfigurations";
        public static final String EXPORT_SCHEDULE_HISTORY = "ExportScheduleHistory";
    }

    public static class ExportColumnNameConstants {
        public static final String EXPORT_ID = "EXPORT_ID";
        public static final String ADDITIONAL_PARAMS = "ADDITIONAL_PARAMS";
        public static final String EXPORT_FREQUENCY = "EXPORT_FREQUENCY";
        public static final String EXPORT_TIME_TYPE = "EXPORT_TIME_TYPE";
        public static final String EXPORT_FORMAT = "EXPORT_FORMAT";
        public static final String HISTORY_ID = "HISTORY_ID";
        public static final String DOWNLOAD_PATH = "DOWNLOAD_PATH";

    }

    public static class ReportFieldConstants {
        public static final String REPORT_FIELDS = "REPORT_FIELDS";
        public static final String VISIBLE = "VISIBLE";
    }

    public static class SourceDataConstants {
        public static final String HAS_SOURCE_DATA = "HAS_SOURCE_DATA";
        public static final String SOURCE_DATA = "SOURCE_DATA";
        public static final String SOURCE_DATA_HEADERS = "SOURCE_DATA_HEADERS";
        /**
         * The literal is "VIEWDATA", with no underscore.
         */
        public static final String VIEW_DATA = "VIEWDATA";
    }

    /**
     * Status codes for compliance on demand report
     */
    public enum OnDemandReportStatus {
        /**
         * Declaration order sets ordinal(): NOT_STARTED 0, STARTED 1, FAILED 2, COMPLETED 3,
         * RUNNING 4. That order also drives compareTo and EnumSet or EnumMap iteration, so
         * reordering the constants changes them for any code that relies on them.
         */
        NOT_STARTED("ads.compliance.on_demand_report.not_started"),//No report requested
        STARTED("ads.compliance.on_demand_report.started"), //Report requested, waiting for generation to start.
        FAILED("ads.compliance.on_demand_report.failed"), //Report generation failed
        COMPLETED("ads.compliance.on_demand_report.completed"), //Report generation completed
        RUNNING("ads.compliance.on_demand_report.running"); //Report generation currently running.

        /**
         * Holds the dotted key string given in each constant's declaration; getMessageString
         * returns it unchanged.
         */
        String message;

        OnDemandReportStatus(String message) {
            this.message = message;
        }

        public String getMessageString() {
            return message;
        }

        /**
         * Matches the exact, case-sensitive constant name as valueOf does, but returns NOT_STARTED
         * instead of throwing on unknown text: "RUNNING" gives RUNNING, while "Running" gives
         * NOT_STARTED. A null value throws NullPointerException, as any switch on a null String
         * does.
         */
        public static OnDemandReportStatus getOnDemandReportStatus(String value) {

            switch (value) {
                case "NOT_STARTED":
                    return OnDemandReportStatus.NOT_STARTED;
                case "COMPLETED":
                    return OnDemandReportStatus.COMPLETED;
                case "RUNNING":
                    return OnDemandReportStatus.RUNNING;
                case "STARTED":
                    return OnDemandReportStatus.STARTED;
                case "FAILED":
                    return OnDemandReportStatus.FAILED;
                // Unknown names and other casings land here, so a caller cannot tell a stored
                // "NOT_STARTED" from text that matched nothing.
                default:
                    return NOT_STARTED;
            }

        }
    }

    /**
     * Interface fields are implicitly public static final, so these act like the class constants
     * above.
     */
    public interface Extension {

    	String FW_INSTALLED_EXTENSIONS_TABLE = "FwInstalledExtensions";
        
    	String DISPLAY_NAME = "DISPLAY_NAME";
    	
        String EXTENSION_ID = "EXTENSION_ID";
        
        String IS_EXTENSION = "IS_EXTENSION";
        
        String UID = "UID";
        
    }
    
    /**
     * POLICY_ID here holds the same literal as ComplianceColumnNameConstants.POLICY_ID, and
     * UNIQUE_ID the same as RequestConstants.UNIQUE_ID.
     */
    public interface FwComplianceVsInstalledExtension {

    	String TABLE = "FwComplianceVsInstalledExtension";
        
        String UNIQUE_ID = "UNIQUE_ID";
        
        String POLICY_ID = "POLICY_ID";
        
        String EXTENSION_UID = "EXTENSION_UID";
        
        String POLICY_UUID="POLICY_UUID";
        
        String ICON_FILE_NAME = "ICON_FILE_NAME";
        
    }

}
