/*
 * Holds the shared string and number constants of the reports framework, plus one small enum, so
 * callers compare and look up the same keys instead of repeating literals. Every field of an
 * interface is implicitly public, static and final, and the string and int fields here are
 * compile-time constants that Java copies into each class reading them, so a changed value only
 * takes effect in classes compiled again. Most keys spell their own constant names, but several do
 * not, and those are the ones to check before reusing a key by its name.
 */
package com.calvodex.ads.fw.common.reports;

public interface ReportsConstants
{
    /**
     * The values in these four lines equal their constant names, the pattern most keys below
     * follow.
     */
    String USE_SESSION = "USE_SESSION";
    String FAVOURITES_LIMIT = "FAVOURITES_LIMIT";
    String VIEW_TAB_LIMIT = "VIEW_TAB_LIMIT";
    String VIEW_FIELD_ROWS = "VIEW_FIELD_ROWS";
    /**
     * From here to SHARED_REPORTS_NOTIFICATION the values are Fw-prefixed names whose spelling
     * does not track the constant, e.g. REPORTS_VS_ADSTABLE holds FwReportsVsUITable, so search by
     * value rather than by constant name when tracing a use; REPORT_STATUS, in the middle, is the
     * one plain key among them.
     */
    String REPORTS_PROPERTIES = "FwReportsProperties";
    String REPORTS_HANDLERS = "FwReportsHandlers";
    String REPORTS_MODULES = "FwReportsModules";
    String REPORTS_CATEGORIES = "FwReportsCategories";
    String REPORTS_GROUPS = "FwReportsGroups";
    String REPORTS_TYPES = "FwReportsTypes";
    String REPORTS = "FwReports";
    String REPORTS_VS_FIELDS = "FwReportsVsADSFields";
    String REPORT_STATUS = "REPORT_STATUS";
    String REPORTS_VS_USER_FIELDS = "FwReportsUserFields";
    String REPORTS_VIEWS_TYPES = "FwReportsViewsTypes";
    String REPORTS_VIEWS = "FwReportsViews";
    String REPORTS_VIEWS_ROWS = "FwReportsViewsRows";
    String REPORTS_VIEWS_DATA = "FwReportsViewsData";
    String REPORTS_VIEWS_ROW_VALUES = "FwReportsViewsRowValues";
    String REPORTS_VIEWS_COLUMNS = "FwReportsViewsColumns";
    String REPORTS_VIEWS_COLUMN_VALUES = "FwReportsViewsColumnValues";
    String REPORTS_VIEWS_DATA_REP = "FwReportsViewsDataRep";
    String MULTIREPORT_MAPPING = "FwMultiReportMapping";
    String REPORTS_CATEGORIES_VS_USERS = "FwReportsCategoriesVsUsers";
    String REPORTS_GROUPS_VS_USERS = "FwReportsGroupsVsUsers";
    String REPORTS_VS_USERS = "FwReportsVsUsers";
    String USER_REPORTS_FAVOURITES = "FwUserFavouriteReports";
    String USER_REPORTS_DEFAULTS = "FwUserDefaultReports";
    String REPORTS_VS_ADSTABLE = "FwReportsVsUITable";
    String EXPORT_SCHEDULE_TO_REPORTS = "FwReportsVsExportSchedule";
    String REPORTS_FIELD_CONFIG = "FwReportsFieldConfig";
    String REPORTS_VS_DATAFETCH_HANDLER = "FwReportsVsDataFetchHandler";
    /**
     * The _TABLE constant holds an Fw name and the next three hold keys that go with it; its
     * PRIORITY key has the same value as the plain PRIORITY constant below, so the two compare
     * equal.
     */
    String FWREPORTSTOCOMPONENTMAPPING_TABLE = "FwReportsToComponentMapping";
    String FWREPORTSTOCOMPONENTMAPPING_ID = "ID";
    String FWREPORTSTOCOMPONENTMAPPING_COMPONENT_ID = "COMPONENT_ID";
    String FWREPORTSTOCOMPONENTMAPPING_PRIORITY = "PRIORITY";
    String REPORTS_GROUP_REPORT_MAPPING = "FwReportsGroupReportMapping";
    String SHARED_REPORTS_NOTIFICATION = "FwSharedReportsNotification";
    /**
     * Identifier keys start here, each an upper-case value identical to its constant name, so
     * QL_REFERENCE_REPORT_ID, REFERENCE_REPORT_ID and REFERENCE_UNIQUE_ID are distinct keys, not
     * aliases of REPORT_ID or UNIQUE_ID.
     */
    String MODULE_ID = "MODULE_ID";
    String CATEGORY_ID = "CATEGORY_ID";
    String GROUP_ID = "GROUP_ID";
    String REPORT_ID = "REPORT_ID";
    String UNIQUE_KEY = "UNIQUE_KEY";
    String QL_REFERENCE_REPORT_ID = "QL_REFERENCE_REPORT_ID";
    String REFERENCE_REPORT_ID = "REFERENCE_REPORT_ID";
    String VIEW_ID = "VIEW_ID";
    String ROW_ID = "ROW_ID";
    String COLUMN_ID = "COLUMN_ID";
    String COLUMN_VALUE_ID = "COLUMN_VALUE_ID";
    String REPORT_TYPE_ID = "REPORT_TYPE_ID";
    String VIEW_TYPE_ID = "VIEW_TYPE_ID";
    String USER_ID = "USER_ID";
    String FIELD_ID = "FIELD_ID";
    String FIELD_VALUE = "FIELD_VALUE";
    String UNIQUE_ID = "UNIQUE_ID";
    String REFERENCE_UNIQUE_ID = "REFERENCE_UNIQUE_ID";
    String TYPE = "TYPE";
    String SHOW_PERCENTAGE = "SHOW_PERCENTAGE";
    String COLOR_CODE = "COLOR_CODE";
    String SHARE_ID = "SHARE_ID";
    String ACTION_DETAILS = "ACTION_DETAILS";
    String MODULE_NAME = "MODULE_NAME";
    String CATEGORY_NAME = "CATEGORY_NAME";
    String GROUP_NAME = "GROUP_NAME";
    String REPORT_NAME = "REPORT_NAME";
    String VIEW_NAME = "VIEW_NAME";
    String ROW_NAME = "ROW_NAME";
    String COLUMN_NAME = "COLUMN_NAME";
    String COLUMN_VALUE_NAME = "COLUMN_VALUE_NAME";
    String DISPLAY_NAME = "DISPLAY_NAME";
    String DESCRIPTION = "DESCRIPTION";
    String ANNOTATION = "ANNOTATION";
    String IS_NEW_REPORT = "IS_NEW_REPORT";
    String IS_PINNED_RANGE = "IS_PINNED_RANGE";
    String CHART_TYPE = "CHART_TYPE";
    String WIDGET_TYPE = "WIDGET_TYPE";
    String CHART_COLOR = "CHART_COLOR";
    /**
     * CHART_TYPE_LINE is lower case, unlike the keys around it, so under String.equals it matches
     * only a lower-case "line".
     */
    String CHART_TYPE_LINE = "line";

    String SHOW_NEW_STAMP = "SHOW_NEW_STAMP";
    String SHARED_TO_ALL = "SHARED_TO_ALL";
    String DEFAULT_SORT_BY = "DEFAULT_SORT_BY";
    String INDEX_TYPE = "INDEX_TYPE";
    String SORT_BY = "SORT_BY";
    /**
     * SORT_BY and SORTBY are different strings, as are REPORT_TYPE ("REPORT_TYPE") and REPORTTYPE
     * ("reportType"); pick the one whose exact value the other side uses, since case and
     * underscores both matter to equals.
     */
    String SORTBY = "SORTBY";
    String SIZE = "SIZE";
    String DEFAULT_SIZE = "DEFAULT_SIZE";
    String REP_ID = "REP_ID";
    String DATA_ID = "DATA_ID";
    String IMAGE = "IMAGE";
    String CONDITION_TYPE = "CONDITION_TYPE";
    String IS_ENABLED = "IS_ENABLED";
    String SOURCE = "SOURCE";
    String DEFAULT_IS_ENABLED = "DEFAULT_IS_ENABLED";
    String IS_VISIBLE = "IS_VISIBLE";
    String IS_PREDEFINED = "IS_PREDEFINED";
    String IS_EXCLUDED_IN_EXPORT = "IS_EXCLUDED_IN_EXPORT";
    String IS_SEARCHABLE = "IS_SEARCHABLE";
    String IS_HIDDEN = "IS_HIDDEN";
    String FETCH_ALWAYS = "FETCH_ALWAYS";
    /**
     * CUSTOM_EXPRESSION holds "CUSTOMEXPRESSION" while CUSTOMEXPRESSION further down holds
     * "CUSTOM_EXPRESSION", so each constant carries the other's spelling and swapping them changes
     * which key is read or written.
     */
    String CUSTOM_EXPRESSION = "CUSTOMEXPRESSION";
    String HAS_VIEWS = "HAS_VIEWS";
    String IS_REDIRECTION_ALLOWED = "IS_REDIRECTION_ALLOWED";
    String IS_OWNER = "IS_OWNER";
    String IS_COMPARISON_ENABLED = "IS_COMPARISON_ENABLED";
    String COMPARISON_RANGE = "COMPARISON_RANGE";
    String CRITERIA = "CRITERIA";
    String CRITERIA_LEVEL = "CRITERIA_LEVEL";
    String PRIORITY = "PRIORITY";
    String DEFAULT_PRIORITY = "DEFAULT_PRIORITY";
    String REPORT_TYPE = "REPORT_TYPE";
    String VIEW_TYPE = "VIEW_TYPE";
    String ICON = "ICON";
    /**
     * The value drops the _NAME suffix of the constant: it is "HANDLER_CLASS".
     */
    String HANDLER_CLASS_NAME = "HANDLER_CLASS";
    String VALUE = "VALUE";
    String KEY = "KEY";
    String LIMIT = "LIMIT";
    /**
     * DEFAULT_GROUP, like CUSTOM_REPORTS below, holds spaced text rather than an upper-case key.
     */
    String DEFAULT_GROUP = "Default Group";
    String IS_USER_REPORT = "IS_USER_REPORT";
    String MAPPING_ID = "MAPPING_ID";
    String CUSTOMEXPRESSION = "CUSTOM_EXPRESSION";
    String IS_CLICKABLE = "IS_CLICKABLE";
    String IS_SORTABLE = "IS_SORTABLE";
    String IS_AGGREGATABLE = "IS_AGGREGATABLE";
    String ROW_VALUE_ID = "ROW_VALUE_ID";
    String ICON_STYLE = "ICON_STYLE";
    String COLOR_STYLE = "COLOR_STYLE";
    String REDIRECTING_REPORT = "REDIRECTING_REPORT";
    String OPERATION = "OPERATION";
    String OUTER_FRAME_QUERY = "OUTER_FRAME_QUERY";
    String OUTER_FRAME_DATAOBJECT = "OUTER_FRAME_DATAOBJECT";
    /**
     * Frame and view-tab operations have two spellings: the upper-case GET_ values here, e.g.
     * OUTER_FRAME_DATA is "GET_OUTER_FRAME_DATA", and the camel-case OPERATION_ values below, e.g.
     * "getOuterFrameData"; the two never compare equal, so code matching one set will not match
     * the other.
     */
    String OUTER_FRAME_DATA = "GET_OUTER_FRAME_DATA";
    String INNER_FRAME_DATA = "GET_INNER_FRAME_DATA";
    String VIEW_TAB_DATA = "GET_VIEW_TAB_DATA";
    String VIEW_TAB_ID = "VIEW_TAB_ID";
    String TOP_LEAST_DATA = "GET_TOP_LEAST_DATA";
    /**
     * TOP_DATA and LEAST_DATA are camel case like the OPERATION_ values, not upper case like
     * TOP_LEAST_DATA just above.
     */
    String TOP_DATA = "getTopData";
    String LEAST_DATA = "getLeastData";
    String GET_FILTER_FIELDS = "GET_FILTER_FIELDS";
    String GET_CRITERIA_FIELDS = "GET_CRITERIA_FIELDS";
    String GET_PIN_TO_DASHBOARD_DETAILS = "GET_PIN_TO_DASHBOARD_DETAILS";
    String PIN_TO_DASHBOARD = "PIN_TO_DASHBOARD";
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
    String OUTER_FRAME_VERSION_1 = "v1";
    String OUTER_FRAME_VERSION_2 = "v2";
    String OPERATION_OUTER_FRAME_DATA = "getOuterFrameData";
    String OPERATION_INNER_FRAME_DATA = "getInnerFrameData";
    String OPERATION_VIEW_TAB_DATA = "getViewTabData";
    String OPERATION_TOP_LEAST_DATA = "getTopLeastData";
    String OPERATION_GET_FILTER_FIELDS = "getFilterFields";
    String OPERATION_GET_PIN_TO_DASHBOARD_DETAILS = "getPinToDashboardDetails";
    String OPERATION_PIN_TO_DASHBOARD = "pinToDashboard";
    String OPERATION_GET_FIELDS = "getFields";
    String OPERATION_SAVE_FIELDS = "saveFields";
    String REPORTS_FIELD_INFO = "REPORTS_FIELD_INFO";
    String REPORTS_VALUE_INFO = "REPORTS_VALUE_INFO";
    String GET_ALL_REPORT_FORMATS = "GET_ALL_REPORT_FORMATS";
    String GET_REPORTLIST_FOR_CATEGORY = "GET_REPORTLIST_FOR_CATEGORY";
    String REPORT_SCHEDULE_DATA = "REPORT_SCHEDULE_DATA";
    String ADD_VIEW_TAB = "ADD_VIEW_TAB";
    String UPDATE_VIEW_TAB = "UPDATE_VIEW_TAB";
    String DELETE_VIEW_TAB = "DELETE_VIEW_TAB";
    String REORDER_VIEW_TABS = "REORDER_VIEW_TABS";
    String UPDATE_VIEW_CUSTOMIZATION = "UPDATE_VIEW_CUSTOMIZATION";
    String REPORTS_VIEWS_ADAPTER = "REPORTS_VIEWS_ADAPTER";
    String GET_PREDEFINED_REPORT_MODULES = "GET_PREDEFINED_REPORT_MODULES";
    String GET_ALL_REPORT_CATEGORIES = "GET_ALL_REPORT_CATEGORIES";
    String GET_REPORT_GROUPS_REPORTS = "GET_REPORT_GROUPS_REPORTS";
    String ENABLE_DISABLE_REPORT_CATEGORIES = "ENABLE_DISABLE_REPORT_CATEGORIES";
    String ENABLE_DISABLE_REPORT_GROUPS = "ENABLE_DISABLE_REPORT_GROUPS";
    String ENABLE_DISABLE_REPORTS = "ENABLE_DISABLE_REPORTS";
    String REPORT_CATEGORY_REORDER = "REPORT_CATEGORY_REORDER";
    String REPORT_GROUP_REORDER = "REPORT_GROUP_REORDER";
    String REPORT_REORDER = "REPORT_REORDER";
    String PREDEFINED_REPORT_FILTER = "PREDEFINED_REPORT_FILTER";
    String REPORTS_ADAPTER = "REPORTS_ADAPTER";
    String CUSTOM_REPORTS_ADAPTER = "CUSTOM_REPORTS_ADAPTER";
    String REPORTS_CONSUMER_ADAPTER = "REPORTS_CONSUMER_ADAPTER";
    /**
     * Report type values (RT_) are lower case while view type values (VT_) are upper case, so
     * "MATRIX" equals VT_MATRIX but not RT_MATRIX.
     */
    String RT_NORMAL = "normal";
    String RT_MATRIX = "matrix";
    String RT_SUMMARY = "summary";
    String RT_MULTI = "multi";
    String RT_CUSTOM_WIDGET = "custom_widget";
    String RT_QUICKLINK = "quicklink";
    String RT_GROUP = "group";
    String RT_DB_REPORT = "dbreport";
    String RT_DB_NORMAL_REPORT = "dbnormalreport";
    String VT_MATRIX = "MATRIX";
    String VT_SUMMARY = "SUMMARY";
    String VT_TOP_LEAST = "TOPLEAST";
    String VT_ANOMALY = "ANOMALY";

    String GET_TABLE_REPORT = "GET_TABLE_REPORT";
    String ALL = "*";
    String CUSTOM_REPORTS = "Custom Reports";
    String FIELDS = "FIELDS";
    String VIEW_ROWS = "VIEW_ROWS";
    String REPORTID = "REPORTID";

    /**
     * DEFAULT_FAVORITES_LIMIT is 20; of the two view tab figures the enabled one, 5, is half the
     * total one, 10.
     */
    int DEFAULT_FAVORITES_LIMIT = 20;
    int DEFAULT_ENABLED_VIEW_TAB_LIMIT = 5;
    int DEFAULT_TOTAL_VIEW_TAB_LIMIT = 10;
    String LAST_VIEWED_REPORT = "LAST_VIEWED_REPORT";
    String ACTION = "ACTION";

    String NAME = "NAME";
    String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";

    /**
     * SORT_TYPE's value has no underscore: it is "SORTTYPE".
     */
    String SORT_TYPE = "SORTTYPE";
    String REPORTTYPE = "reportType";
    String FIELD_UNIT = "FIELD_UNIT";
    String FIELD_UNIT_ID = "FIELD_UNIT_ID";
    String FIELD_UNIT_DISPLAY_NAME = "FIELD_UNIT_DISPLAY_NAME";

    /**
     * A nested enum in an interface is implicitly public and static, and name() on each constant
     * gives its upper-case word, e.g. AuditConstants.ADDED.name() is "ADDED".
     */
    enum AuditConstants {ENABLED, DISABLED, ADDED, DELETED, MODIFIED}

    String COLON_SEPARATOR = ":";
    String REPORT_SELECTION_MAX_LIMIT = "REPORT_SELECTION_MAX_LIMIT";
    String USER_NAME = "USER_NAME";
    String USER_DISPLAY_NAME = "USER_DISPLAY_NAME";
    String USER_MAIL = "USER_MAIL";
    String REPORTS_PROPERTY_CACHE = "REPORTS_PROPERTY_CACHE";

    String PROMOTION_DETAILS = "FwPromotionDetails";
    String MODULE_TO_PROMOTION_MAPPING = "FwCategoriesToPromotionMapping";
    /**
     * The promotion values shorten PROMOTION to PROMO, e.g. IS_PROMOTION_NEEDED is
     * "IS_PROMO_NEEDED" and PROMOTION_LINK is "PROMO_LINKURL".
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
     * This value, "REPORT_VS_DATA_FETCH_HANDLER", is distinct from REPORTS_VS_DATAFETCH_HANDLER
     * above, which holds the Fw-prefixed name.
     */
    String REPORT_VS_DATA_FETCH_HANDLER_CACHE = "REPORT_VS_DATA_FETCH_HANDLER";
    String REPORTSRAWLOGTABLE = "ReportsRawLogsTable";
    String OUTER_FRAME_HANDLER = "OUTER_FRAME_HANDLER";
    String INNER_FRAME_HANDLER = "INNER_FRAME_HANDLER";
    String DISABLE_EDIT = "DISABLE_EDIT";
    String CUSTOM_REPORT_PREFIX = "CUSTOM_REPORTS_";
    String IS_MANDATORY = "IS_MANDATORY";
    String IS_FILTERABLE = "IS_FILTERABLE";
    /**
     * The only dotted lower-case value in this interface.
     */
    String DEFAULT_ANNOTATION_PREFIX = "ads.reports.default.annotation.prefix";
}
