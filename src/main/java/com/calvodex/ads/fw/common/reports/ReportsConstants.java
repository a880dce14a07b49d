/*
 * Gathers the string keys, values and operation names shared across the reports code in one place,
 * so every class compares against the same literals. The constants fall into runs: values starting
 * with "Fw", upper-case column-style keys, upper-case action names with matching camelCase
 * operation names, report and view type names, promotion keys, two int defaults and a small audit
 * enum. Many values equal their constant names, but several do not, so anything matched against
 * stored or sent data must use the value. Nothing here holds state or runs code.
 */
package com.calvodex.ads.fw.common.reports;

/**
 * Fields declared in an interface are implicitly public static final, and these are compile-time
 * constants, so their values are copied into each class that reads them; changing a value takes
 * effect there only once those classes are recompiled.
 */
public interface ReportsConstants {

    String USE_SESSION="USE_SESSION";
    String FAVOURITES_LIMIT="FAVOURITES_LIMIT";
    String VIEW_TAB_LIMIT="VIEW_TAB_LIMIT";

    String REPORTS_PROPERTIES="FwReportsProperties";

    String REPORTS_HANDLERS="FwReportsHandlers";

    String REPORTS_MODULES="FwReportsModules";
    String REPORTS_CATEGORIES="FwReportsCategories";
    String REPORTS_GROUPS="FwReportsGroups";
    String REPORTS_TYPES="FwReportsTypes";
    String REPORTS="FwReports";

    /**
     * In this run some values differ from the names: REPORTS_VS_FIELDS holds
     * "FwReportsVsADSFields", REPORTS_VS_USER_FIELDS holds "FwReportsUserFields" and
     * REPORTS_VS_ADSTABLE holds "FwReportsVsUITable", so search by value when tracing where one is
     * used.
     */
    String REPORTS_VS_FIELDS="FwReportsVsADSFields";
    String REPORTS_VS_USER_FIELDS="FwReportsUserFields";
    String REPORTS_VIEWS_TYPES="FwReportsViewsTypes";
    String REPORTS_VIEWS="FwReportsViews";
    String REPORTS_VIEWS_ROWS="FwReportsViewsRows";
    String REPORTS_VIEWS_DATA="FwReportsViewsData";
    String REPORTS_VIEWS_COLUMNS="FwReportsViewsColumns";
    String REPORTS_VIEWS_COLUMN_VALUES="FwReportsViewsColumnValues";
    String REPORTS_VIEWS_DATA_REP="FwReportsViewsDataRep";
    String MULTIREPORT_MAPPING = "FwMultiReportMapping";
    String REPORTS_CATEGORIES_VS_USERS = "FwReportsCategoriesVsUsers";
    String REPORTS_GROUPS_VS_USERS = "FwReportsGroupsVsUsers";
    String REPORTS_VS_USERS="FwReportsVsUsers";
    String USER_REPORTS_FAVOURITES="FwUserFavouriteReports";
    String USER_REPORTS_DEFAULTS="FwUserDefaultReports";
    String REPORTS_VS_ADSTABLE="FwReportsVsUITable";
    String EXPORT_SCHEDULE_TO_REPORTS="FwReportsVsExportSchedule";
    String REPORTS_FIELD_CONFIG="FwReportsFieldConfig";


    String MODULE_ID="MODULE_ID";
    String CATEGORY_ID="CATEGORY_ID";
    String GROUP_ID="GROUP_ID";
    String REPORT_ID="REPORT_ID";
    String UNIQUE_KEY="UNIQUE_KEY";
    String QL_REFERENCE_REPORT_ID="QL_REFERENCE_REPORT_ID";
    String REFERENCE_REPORT_ID="REFERENCE_REPORT_ID";
    String VIEW_ID="VIEW_ID";
    String ROW_ID="ROW_ID";
    String COLUMN_ID="COLUMN_ID";
    String COLUMN_VALUE_ID="COLUMN_VALUE_ID";
    String REPORT_TYPE_ID="REPORT_TYPE_ID";
    String VIEW_TYPE_ID="VIEW_TYPE_ID";
    String USER_ID="USER_ID";
    String FIELD_ID="FIELD_ID";
    String FIELD_VALUE="FIELD_VALUE";
    String UNIQUE_ID="UNIQUE_ID";
    String REFERENCE_UNIQUE_ID="REFERENCE_UNIQUE_ID";
    String TYPE="TYPE";
    String SHOW_PERCENTAGE="SHOW_PERCENTAGE";


    String MODULE_NAME="MODULE_NAME";
    String CATEGORY_NAME="CATEGORY_NAME";
    String GROUP_NAME="GROUP_NAME";
    String REPORT_NAME="REPORT_NAME";
    String VIEW_NAME="VIEW_NAME";
    String ROW_NAME="ROW_NAME";
    String COLUMN_NAME="COLUMN_NAME";
    String COLUMN_VALUE_NAME="COLUMN_VALUE_NAME";
    String DISPLAY_NAME="DISPLAY_NAME";
    String DESCRIPTION="DESCRIPTION";
    String SHARED_TO_ALL="SHARED_TO_ALL";
    String SORT_BY="SORT_BY";
    /**
     * SORT_BY and SORTBY differ by one underscore and both exist; a lookup matches only if it uses
     * the exact spelling the other side wrote.
     */
    String SORTBY="SORTBY";
    String SIZE="SIZE";
    String DATA_ID="DATA_ID";

    String IMAGE="IMAGE";
    String CONDITION_TYPE="CONDITION_TYPE";
    String IS_ENABLED="IS_ENABLED";
    String IS_VISIBLE="IS_VISIBLE";
    String IS_PREDEFINED="IS_PREDEFINED";
    String IS_EXCLUDED_IN_EXPORT="IS_EXCLUDED_IN_EXPORT";
    String IS_SEARCHABLE="IS_SEARCHABLE";
    String IS_HIDDEN="IS_HIDDEN";
    String FETCH_ALWAYS="FETCH_ALWAYS";
    /**
     * The underscores are crossed between name and value: CUSTOM_EXPRESSION holds
     * "CUSTOMEXPRESSION", while CUSTOMEXPRESSION below holds "CUSTOM_EXPRESSION".
     */
    String CUSTOM_EXPRESSION="CUSTOMEXPRESSION";
    String HAS_VIEWS="HAS_VIEWS";
    String IS_REDIRECTION_ALLOWED="IS_REDIRECTION_ALLOWED";
    String IS_OWNER="IS_OWNER";
    String IS_COMPARISON_ENABLED="IS_COMPARISON_ENABLED";
    String COMPARISON_RANGE="COMPARISON_RANGE";
    String CRITERIA="CRITERIA";
    String CRITERIA_LEVEL="CRITERIA_LEVEL";
    String PRIORITY="PRIORITY";

    String REPORT_TYPE="REPORT_TYPE";
    String VIEW_TYPE="VIEW_TYPE";
    String ICON="ICON";
    /**
     * The value is "HANDLER_CLASS", without the "_NAME" suffix of the constant.
     */
    String HANDLER_CLASS_NAME="HANDLER_CLASS";

    String VALUE = "VALUE";
    String KEY = "KEY";
    String LIMIT = "LIMIT";


    String IS_USER_REPORT="IS_USER_REPORT";


    String MAPPING_ID="MAPPING_ID";
    /**
     * Holds "CUSTOM_EXPRESSION", the underscored spelling, unlike CUSTOM_EXPRESSION above.
     */
    String CUSTOMEXPRESSION="CUSTOM_EXPRESSION";

    String IS_CLICKABLE= "IS_CLICKABLE";
    String IS_SORTABLE= "IS_SORTABLE";
    String OPERATION = "OPERATION";

    String OUTER_FRAME_QUERY = "OUTER_FRAME_QUERY";
    String OUTER_FRAME_DATAOBJECT = "OUTER_FRAME_DATAOBJECT";

    /**
     * These action values carry a "GET_" prefix that the names lack, for example OUTER_FRAME_DATA
     * is "GET_OUTER_FRAME_DATA"; TOP_DATA and LEAST_DATA instead use camelCase like the OPERATION_
     * run.
     */
    String OUTER_FRAME_DATA = "GET_OUTER_FRAME_DATA";
    String INNER_FRAME_DATA = "GET_INNER_FRAME_DATA";
    String VIEW_TAB_DATA = "GET_VIEW_TAB_DATA";
    String TOP_LEAST_DATA = "GET_TOP_LEAST_DATA";
    String TOP_DATA = "getTopData";
    String LEAST_DATA = "getLeastData";
    String GET_FILTER_FIELDS = "GET_FILTER_FIELDS";
    String GET_CRITERIA_FIELDS = "GET_CRITERIA_FIELDS";
    String GET_PIN_TO_DASHBOARD_DETAILS = "GET_PIN_TO_DASHBOARD_DETAILS";
    String PIN_TO_DASHBOARD ="PIN_TO_DASHBOARD";
    String GET_FIELDS = "GET_FIELDS";
    String ADD_REMOVE_FIELDS = "ADD_REMOVE_FIELDS";
    String SAVE_FIELDS = "SAVE_FIELDS";
    String SAVE_USER_FIELDS = "SAVE_USER_FIELDS";
    String FAV_DEF_STATUS = "GET_FAV_DEF_STATUS";
    String GET_FAVORITES = "GET_FAVORITES";
    String ADD_FAVORITE = "ADD_FAVORITE";
    String REMOVE_FAVORITE = "REMOVE_FAVORITE";
    String SET_DEFAULT = "SET_DEFAULT";
    String REMOVE_DEFAULT = "REMOVE_DEFAULT";




    /**
     * These are camelCase partners of the upper-case actions above; String.equals is
     * case-sensitive, so "getOuterFrameData" never equals "GET_OUTER_FRAME_DATA", and code must
     * pick the set its input uses.
     */
    String OPERATION_OUTER_FRAME_DATA = "getOuterFrameData";
    String OPERATION_INNER_FRAME_DATA = "getInnerFrameData";
    String OPERATION_VIEW_TAB_DATA = "getViewTabData";
    String OPERATION_TOP_LEAST_DATA = "getTopLeastData";
    String OPERATION_GET_FILTER_FIELDS = "getFilterFields";
    String OPERATION_GET_PIN_TO_DASHBOARD_DETAILS = "getPinToDashboardDetails";
    String OPERATION_PIN_TO_DASHBOARD ="pinToDashboard";
    String OPERATION_GET_FIELDS = "getFields";
    String OPERATION_SAVE_FIELDS = "saveFields";

    String REPORTS_FIELD_INFO="REPORTS_FIELD_INFO";
    String REPORTS_VALUE_INFO = "REPORTS_VALUE_INFO";
    String GET_ALL_REPORT_FORMATS = "GET_ALL_REPORT_FORMATS";
    String GET_REPORTLIST_FOR_CATEGORY = "GET_REPORTLIST_FOR_CATEGORY";
    String REPORT_SCHEDULE_DATA = "REPORT_SCHEDULE_DATA";
    String ADD_VIEW_TAB = "ADD_VIEW_TAB";
    String UPDATE_VIEW_TAB = "UPDATE_VIEW_TAB";
    String DELETE_VIEW_TAB = "DELETE_VIEW_TAB";
    String REORDER_VIEW_TABS = "REORDER_VIEW_TABS";
    String ENABLE_DISABLE_VIEW_TAB = "ENABLE_DISABLE_VIEW_TAB";
    String GET_VIEW_FIELDS = "GET_VIEW_FIELDS";

    String GET_PREDEFINED_REPORT_MODULES = "GET_PREDEFINED_REPORT_MODULES";
    String GET_ALL_REPORT_CATEGORIES = "GET_ALL_REPORT_CATEGORIES";
    String GET_REPORT_GROUPS_REPORTS = "GET_REPORT_GROUPS_REPORTS";
    String ENABLE_DISABLE_REPORT_CATEGORIES = "ENABLE_DISABLE_REPORT_CATEGORIES";
    String ENABLE_DISABLE_REPORT_GROUPS = "ENABLE_DISABLE_REPORT_GROUPS";
    String ENABLE_DISABLE_REPORTS = "ENABLE_DISABLE_REPORTS";
    String REPORT_CATEGORY_REORDER = "REPORT_CATEGORY_REORDER";
    String REPORT_GROUP_REORDER = "REPORT_GROUP_REORDER";
    String REPORT_REORDER = "REPORT_REORDER";

    String PREDEFINED_REPORT_FILTER="PREDEFINED_REPORT_FILTER";

    String REPORTS_ADAPTER="REPORTS_ADAPTER";

    /**
     * Report type values are lower case while view type values are upper case, so
     * "matrix".equals("MATRIX") is false; only equalsIgnoreCase treats RT_MATRIX and VT_MATRIX as
     * the same.
     */
    String RT_NORMAL="normal";
    String RT_MATRIX="matrix";
    String RT_SUMMARY="summary";
    String RT_MULTI="multi";
    String RT_QUICKLINK="quicklink";
    String VT_MATRIX="MATRIX";
    String VT_SUMMARY="SUMMARY";
    String VT_TOP_LEAST="TOPLEAST";
    String GET_TABLE_REPORT ="GET_TABLE_REPORT";

    /**
     * Holds the single character "*".
     */
    String ALL = "*";

    String CUSTOM_REPORTS = "Custom Reports";


    String FIELDS="FIELDS";
    String REPORTID = "REPORTID";

    /**
     * An enum nested in an interface is implicitly static; name() gives the text such as
     * "MODIFIED", and ordinal() follows declaration order (ENABLED 0 through MODIFIED 4), so
     * reordering changes any stored ordinals.
     */
    enum AuditConstants{ENABLED,DISABLED,ADDED, DELETED,MODIFIED};

    // default limit for favorites
    int DEFAULT_FAVORITES_LIMIT = 20;

    // default limit for view tabs
    int DEFAULT_VIEW_TAB_LIMIT = 5;

    String LAST_VIEWED_REPORT = "LAST_VIEWED_REPORT";

    String ACTION="ACTION";
    String NAME="NAME";
    String FIELD_DISPLAY_NAME="FIELD_DISPLAY_NAME";
    /**
     * The value "SORTTYPE" has no underscore, though the name has one.
     */
    String SORT_TYPE="SORTTYPE";
    /**
     * Mixed-case "reportType", distinct from REPORT_TYPE's "REPORT_TYPE".
     */
    String REPORTTYPE="reportType";


    String REPORTS_PROPERTY_CACHE="REPORTS_PROPERTY_CACHE";


    String PROMOTION_DETAILS = "FwPromotionDetails";
    String MODULE_TO_PROMOTION_MAPPING = "FwCategoriesToPromotionMapping";
    /**
     * Several promotion values shorten "PROMOTION" to "PROMO", for example PROMOTION_LINK is
     * "PROMO_LINKURL".
     */
    String IS_PROMOTION_NEEDED = "IS_PROMO_NEEDED";
    String PROMOTION_ICON_CLASS = "PROMO_ICON_CLASS";
    String PROMOTION_TEXT = "PROMO_TEXT";
    String PROMOTION_ANCHORTAG = "PROMO_ANCHORTAG";
    String PROMOTION_LINK = "PROMO_LINKURL";
    String PROMOTION_ID = "PROMOTION_ID";
    String PROMOTION_ADAPTER = "PROMOTION_ADAPTER";
    String MAPPING_CRITERIA = "MAPPING_CRITERIA";
    /**
     * Unlike the other values here that name Fw-prefixed entries, this one has no "Fw" prefix.
     */
    String REPORTSRAWLOGTABLE = "ReportsRawLogsTable";
}
