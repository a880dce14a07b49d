/*
 * Collects the string and integer constants of the reports module in one interface. They cover
 * Fw-prefixed table names, upper-case column keys, and operation keys in both an upper-case GET_
 * style and a camel-case style. They also hold lower-case report-type codes and upper-case
 * view-type codes, cache and adapter keys, default limits and a small enum of audit actions.
 * Interface fields are implicitly public, static and final, so any class reads them as
 * ReportsConstants.X, and an implementing class sees them unqualified. Matching with equals is
 * case-sensitive, so each value's exact spelling matters more than the constant's name.
 */
package com.calvodex.ads.fw.common.reports;

/**
 * Every String and int here is a constant expression, so its value is copied into each class that
 * uses it; a changed value reaches those classes only after they are rebuilt.
 */
public interface ReportsConstants {

    public static final String USE_SESSION = "USE_SESSION";

    // Limits
    public static final String FAVOURITES_LIMIT = "FAVOURITES_LIMIT";
    /**
     * Only key strings are held here; integer defaults with similar names are declared further
     * down as plain ints.
     */
    public static final String VIEW_TAB_LIMIT = "VIEW_TAB_LIMIT";

    // Properties
    public static final String VIEW_FIELD_ROWS = "VIEW_FIELD_ROWS";

    //Tables
    public static final String REPORTS_PROPERTIES = "FwReportsProperties";
    /**
     * Values in this block are Fw-prefixed camel-case table names, and a constant's name does not
     * always spell its value, for example REPORTS_VS_FIELDS holds FwReportsVsADSFields and
     * REPORTS_VS_USER_FIELDS holds FwReportsUserFields.
     */
    public static final String REPORTS_HANDLERS = "FwReportsHandlers";
    public static final String REPORTS_MODULES = "FwReportsModules";
    public static final String REPORTS_CATEGORIES = "FwReportsCategories";
    public static final String REPORTS_GROUPS = "FwReportsGroups";
    public static final String REPORTS_TYPES = "FwReportsTypes";
    public static final String REPORTS = "FwReports";
    public static final String REPORTS_VS_FIELDS = "FwReportsVsADSFields";
    /**
     * Sits among the table names, yet its value is upper case with no Fw prefix, in the style of
     * the column keys.
     */
    public static final String REPORT_STATUS = "REPORT_STATUS";
    public static final String REPORTS_VS_USER_FIELDS = "FwReportsUserFields";
    public static final String REPORTS_VIEWS_TYPES = "FwReportsViewsTypes";
    public static final String REPORTS_VIEWS = "FwReportsViews";
    public static final String REPORTS_VIEWS_ROWS = "FwReportsViewsRows";
    public static final String REPORTS_VIEWS_DATA = "FwReportsViewsData";
    public static final String REPORTS_VIEWS_ROW_VALUES = "FwReportsViewsRowValues";
    public static final String REPORTS_VIEWS_COLUMNS = "FwReportsViewsColumns";
    public static final String REPORTS_VIEWS_COLUMN_VALUES = "FwReportsViewsColumnValues";
    public static final String REPORTS_VIEWS_DATA_REP = "FwReportsViewsDataRep";
    public static final String MULTIREPORT_MAPPING = "FwMultiReportMapping";
    public static final String REPORTS_CATEGORIES_VS_USERS = "FwReportsCategoriesVsUsers";
    public static final String REPORTS_GROUPS_VS_USERS = "FwReportsGroupsVsUsers";
    public static final String REPORTS_VS_USERS = "FwReportsVsUsers";
    public static final String USER_REPORTS_FAVOURITES = "FwUserFavouriteReports";
    public static final String USER_REPORTS_DEFAULTS = "FwUserDefaultReports";
    //AdsTable
    public static final String REPORTS_VS_ADSTABLE = "FwReportsVsUITable";
    /**
     * The value reverses the name's word order: EXPORT_SCHEDULE_TO_REPORTS holds
     * FwReportsVsExportSchedule, and REPORTS_VS_ADSTABLE just above holds FwReportsVsUITable.
     */
    public static final String EXPORT_SCHEDULE_TO_REPORTS = "FwReportsVsExportSchedule";
    public static final String REPORTS_FIELD_CONFIG = "FwReportsFieldConfig";

    //Report Vs Data Fetch Handler Mapping
    public static final String REPORTS_VS_DATAFETCH_HANDLER = "FwReportsVsDataFetchHandler";

    /**
     * One table name followed by its three column keys; those keys are short generic words, so ID
     * and PRIORITY can equal other constants by value.
     */
    public static final String FWREPORTSTOCOMPONENTMAPPING_TABLE = "FwReportsToComponentMapping";

    public static final String FWREPORTSTOCOMPONENTMAPPING_ID = "ID";

    public static final String FWREPORTSTOCOMPONENTMAPPING_COMPONENT_ID = "COMPONENT_ID";

    /**
     * Equal in value to PRIORITY further down, so either constant matches the same column text.
     */
    public static final String FWREPORTSTOCOMPONENTMAPPING_PRIORITY = "PRIORITY";

    public static final String REPORTS_GROUP_REPORT_MAPPING = "FwReportsGroupReportMapping";

    // Shared Reports Entry Table
    public static final String SHARED_REPORTS_NOTIFICATION = "FwSharedReportsNotification";

    // Columns
    public static final String MODULE_ID = "MODULE_ID";
    /**
     * Comparison is exact, so REPORT_ID, REPORTID and REP_ID elsewhere in this interface are three
     * distinct keys.
     */
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String REPORT_ID = "REPORT_ID";
    public static final String UNIQUE_KEY = "UNIQUE_KEY";
    public static final String QL_REFERENCE_REPORT_ID = "QL_REFERENCE_REPORT_ID";
    public static final String REFERENCE_REPORT_ID = "REFERENCE_REPORT_ID";
    public static final String VIEW_ID = "VIEW_ID";
    public static final String ROW_ID = "ROW_ID";
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String COLUMN_VALUE_ID = "COLUMN_VALUE_ID";
    public static final String REPORT_TYPE_ID = "REPORT_TYPE_ID";
    public static final String VIEW_TYPE_ID = "VIEW_TYPE_ID";
    public static final String USER_ID = "USER_ID";
    public static final String FIELD_ID = "FIELD_ID";
    public static final String FIELD_VALUE = "FIELD_VALUE";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String REFERENCE_UNIQUE_ID = "REFERENCE_UNIQUE_ID";
    public static final String TYPE = "TYPE";
    public static final String SHOW_PERCENTAGE = "SHOW_PERCENTAGE";
    public static final String COLOR_CODE = "COLOR_CODE";
    public static final String SHARE_ID = "SHARE_ID";
    public static final String ACTION_DETAILS = "ACTION_DETAILS";
    
    public static final String MODULE_NAME = "MODULE_NAME";
    public static final String CATEGORY_NAME = "CATEGORY_NAME";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String REPORT_NAME = "REPORT_NAME";
    public static final String VIEW_NAME = "VIEW_NAME";
    public static final String ROW_NAME = "ROW_NAME";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_VALUE_NAME = "COLUMN_VALUE_NAME";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String ANNOTATION = "ANNOTATION";
    public static final String IS_NEW_REPORT = "IS_NEW_REPORT";
    public static final String IS_PINNED_RANGE = "IS_PINNED_RANGE";
	/**
	 * CHART_TYPE_LINE below is a lower-case value, line, not an upper-case key name like its
	 * neighbours.
	 */
	public static final String CHART_TYPE = "CHART_TYPE";
	public static final String WIDGET_TYPE = "WIDGET_TYPE";
	public static final String CHART_COLOR = "CHART_COLOR";
	public static final String CHART_TYPE_LINE = "line";
    public static final String SHOW_NEW_STAMP = "SHOW_NEW_STAMP";
    public static final String SHARED_TO_ALL = "SHARED_TO_ALL";
    public static final String DEFAULT_SORT_BY = "DEFAULT_SORT_BY";
    public static final String INDEX_TYPE = "INDEX_TYPE";
    /**
     * SORT_BY and SORTBY differ only by the underscore and are not interchangeable; SORT_TYPE
     * further down likewise holds SORTTYPE.
     */
    public static final String SORT_BY = "SORT_BY";
    public static final String SORTBY = "SORTBY";
    public static final String SIZE = "SIZE";
    public static final String DEFAULT_SIZE = "DEFAULT_SIZE";
    public static final String REP_ID = "REP_ID";
    public static final String DATA_ID = "DATA_ID";
    public static final String IMAGE = "IMAGE";
	public static final String CONDITION_TYPE = "CONDITION_TYPE";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String SOURCE = "SOURCE";
    public static final String DEFAULT_IS_ENABLED = "DEFAULT_IS_ENABLED";
    public static final String IS_VISIBLE = "IS_VISIBLE";
    public static final String IS_PREDEFINED = "IS_PREDEFINED";
    public static final String IS_EXCLUDED_IN_EXPORT = "IS_EXCLUDED_IN_EXPORT";
    public static final String IS_SEARCHABLE = "IS_SEARCHABLE";
    public static final String IS_HIDDEN = "IS_HIDDEN";
    public static final String FETCH_ALWAYS = "FETCH_ALWAYS";
    /**
     * Names and values of CUSTOM_EXPRESSION and CUSTOMEXPRESSION are crossed: this one holds
     * CUSTOMEXPRESSION and the other holds CUSTOM_EXPRESSION, so pick by the string needed, not by
     * the constant's spelling.
     */
    public static final String CUSTOM_EXPRESSION = "CUSTOMEXPRESSION";
    public static final String HAS_VIEWS = "HAS_VIEWS";
    public static final String IS_REDIRECTION_ALLOWED = "IS_REDIRECTION_ALLOWED";
    public static final String IS_OWNER = "IS_OWNER";
    public static final String IS_COMPARISON_ENABLED = "IS_COMPARISON_ENABLED";
    public static final String COMPARISON_RANGE = "COMPARISON_RANGE";
    public static final String CRITERIA = "CRITERIA";
    public static final String CRITERIA_LEVEL = "CRITERIA_LEVEL";
    public static final String PRIORITY = "PRIORITY";
    public static final String DEFAULT_PRIORITY = "DEFAULT_PRIORITY";
    public static final String REPORT_TYPE = "REPORT_TYPE";
    public static final String VIEW_TYPE = "VIEW_TYPE";
    public static final String ICON = "ICON";
    /**
     * The value drops the NAME suffix: HANDLER_CLASS_NAME holds HANDLER_CLASS.
     */
    public static final String HANDLER_CLASS_NAME = "HANDLER_CLASS";
    public static final String VALUE = "VALUE";
    public static final String KEY = "KEY";
    public static final String LIMIT = "LIMIT";
    /**
     * A readable label containing a space, not an upper-case key, so it must be matched with that
     * exact spacing and capitalisation.
     */
    public static final String DEFAULT_GROUP = "Default Group";
    public static final String IS_USER_REPORT = "IS_USER_REPORT";
    
    
    
    public static final String MAPPING_ID = "MAPPING_ID";
    /**
     * Holds the underscored form; see CUSTOM_EXPRESSION above for the crossed pair.
     */
    public static final String CUSTOMEXPRESSION = "CUSTOM_EXPRESSION";

    public static final String IS_CLICKABLE = "IS_CLICKABLE";
    public static final String IS_SORTABLE = "IS_SORTABLE";
    public static final String IS_AGGREGATABLE = "IS_AGGREGATABLE";
    public static final String ROW_VALUE_ID = "ROW_VALUE_ID";
    public static final String ICON_STYLE = "ICON_STYLE";
    public static final String COLOR_STYLE = "COLOR_STYLE";
    public static final String REDIRECTING_REPORT = "REDIRECTING_REPORT";

    // Common Constants
    public static final String REPORTS_NODATA_CACHE_HANDLER_KEY = "REPORTS_NODATA_CACHE_HANDLER_KEY";
    /**
     * Operation keys come in two spellings, the upper-case GET_ forms in this block, such as
     * OUTER_FRAME_DATA holding GET_OUTER_FRAME_DATA, and the camel-case OPERATION_ forms below,
     * such as getOuterFrameData; the two never compare equal.
     */
    public static final String NODATA_RESPONSE = "NODATA_RESPONSE";
    public static final String OPERATION = "OPERATION";
    public static final String OUTER_FRAME_QUERY = "OUTER_FRAME_QUERY";
    public static final String OUTER_FRAME_DATAOBJECT = "OUTER_FRAME_DATAOBJECT";
    public static final String OUTER_FRAME_DATA = "GET_OUTER_FRAME_DATA";
    public static final String INNER_FRAME_DATA = "GET_INNER_FRAME_DATA";
    public static final String NO_DATA_RESPONSE_ADAPTER = "NO_DATA_RESPONSE_ADAPTER";
    public static final String VIEW_TAB_DATA = "GET_VIEW_TAB_DATA";
    public static final String VIEW_TAB_ID = "VIEW_TAB_ID";
    public static final String TOP_LEAST_DATA = "GET_TOP_LEAST_DATA";
    /**
     * TOP_DATA and LEAST_DATA use the camel-case style of the OPERATION_ block although they sit
     * among upper-case keys.
     */
    public static final String TOP_DATA = "getTopData";
    public static final String LEAST_DATA = "getLeastData";
    public static final String GET_FILTER_FIELDS = "GET_FILTER_FIELDS";
    public static final String GET_CRITERIA_FIELDS = "GET_CRITERIA_FIELDS";
    public static final String GET_PIN_TO_DASHBOARD_DETAILS = "GET_PIN_TO_DASHBOARD_DETAILS";
    public static final String PIN_TO_DASHBOARD = "PIN_TO_DASHBOARD";
    public static final String GET_FIELDS = "GET_FIELDS";
    public static final String ADD_REMOVE_FIELDS = "ADD_REMOVE_FIELDS";
    public static final String SAVE_FIELDS = "SAVE_FIELDS";
    public static final String SAVE_USER_FIELDS = "SAVE_USER_FIELDS";
    public static final String FAV_DEF_STATUS = "GET_FAV_DEF_STATUS";
    public static final String GET_FAVORITES = "GET_FAVORITES";
    public static final String ADD_FAVORITE = "ADD_FAVORITE";
    public static final String REMOVE_FAVORITE = "REMOVE_FAVORITE";
    public static final String SET_DEFAULT = "SET_DEFAULT";
    public static final String REMOVE_DEFAULT = "REMOVE_DEFAULT";
    /**
     * Short lower-case tags v1 and v2; a check against them fails for V1.
     */
    public static final String OUTER_FRAME_VERSION_1 = "v1";
    public static final String OUTER_FRAME_VERSION_2 = "v2";

    /**
     * Not every upper-case key above has a camel-case partner here; the favourite and default
     * keys, for example, have none.
     */
    public static final String OPERATION_OUTER_FRAME_DATA = "getOuterFrameData";
    public static final String OPERATION_INNER_FRAME_DATA = "getInnerFrameData";
    public static final String OPERATION_VIEW_TAB_DATA = "getViewTabData";
    public static final String OPERATION_TOP_LEAST_DATA = "getTopLeastData";
    public static final String OPERATION_GET_FILTER_FIELDS = "getFilterFields";
    public static final String OPERATION_GET_PIN_TO_DASHBOARD_DETAILS = "getPinToDashboardDetails";
    public static final String OPERATION_PIN_TO_DASHBOARD = "pinToDashboard";
    public static final String OPERATION_GET_FIELDS = "getFields";
    public static final String OPERATION_SAVE_FIELDS = "saveFields";

    public static final String REPORTS_FIELD_INFO = "REPORTS_FIELD_INFO";
    public static final String REPORTS_VALUE_INFO = "REPORTS_VALUE_INFO";
    public static final String GET_ALL_REPORT_FORMATS = "GET_ALL_REPORT_FORMATS";
    public static final String GET_REPORTLIST_FOR_CATEGORY = "GET_REPORTLIST_FOR_CATEGORY";
    public static final String REPORT_SCHEDULE_DATA = "REPORT_SCHEDULE_DATA";
    public static final String ADD_VIEW_TAB = "ADD_VIEW_TAB";
    public static final String UPDATE_VIEW_TAB = "UPDATE_VIEW_TAB";
    public static final String DELETE_VIEW_TAB = "DELETE_VIEW_TAB";
    public static final String REORDER_VIEW_TABS = "REORDER_VIEW_TABS";
    public static final String UPDATE_VIEW_CUSTOMIZATION = "UPDATE_VIEW_CUSTOMIZATION";
    public static final String REPORTS_VIEWS_ADAPTER = "REPORTS_VIEWS_ADAPTER";
    public static final String GET_PREDEFINED_REPORT_MODULES = "GET_PREDEFINED_REPORT_MODULES";
    public static final String GET_ALL_REPORT_CATEGORIES = "GET_ALL_REPORT_CATEGORIES";
    public static final String GET_REPORT_GROUPS_REPORTS = "GET_REPORT_GROUPS_REPORTS";
    public static final String ENABLE_DISABLE_REPORT_CATEGORIES = "ENABLE_DISABLE_REPORT_CATEGORIES";
    public static final String ENABLE_DISABLE_REPORT_GROUPS = "ENABLE_DISABLE_REPORT_GROUPS";
    public static final String ENABLE_DISABLE_REPORTS = "ENABLE_DISABLE_REPORTS";
    public static final String REPORT_CATEGORY_REORDER = "REPORT_CATEGORY_REORDER";
    public static final String REPORT_GROUP_REORDER = "REPORT_GROUP_REORDER";
    public static final String REPORT_REORDER = "REPORT_REORDER";
    public static final String PREDEFINED_REPORT_FILTER = "PREDEFINED_REPORT_FILTER";
    public static final String REPORTS_ADAPTER = "REPORTS_ADAPTER";
    public static final String CUSTOM_REPORTS_ADAPTER = "CUSTOM_REPORTS_ADAPTER";
    public static final String REPORTS_CONSUMER_ADAPTER = "REPORTS_CONSUMER_ADAPTER";

    /**
     * Report-type codes are lower case while the VT_ view-type codes below are upper case, so
     * RT_MATRIX (matrix) and VT_MATRIX (MATRIX) are unequal under equals and equal only under
     * equalsIgnoreCase.
     */
    public static final String RT_NORMAL = "normal";
    public static final String RT_MATRIX = "matrix";
    public static final String RT_SUMMARY = "summary";
    public static final String RT_MULTI = "multi";
    public static final String RT_CUSTOM_WIDGET = "custom_widget";
    public static final String RT_QUICKLINK = "quicklink";
    public static final String RT_GROUP = "group";
    public static final String RT_DB_REPORT = "dbreport";
    public static final String RT_DB_NORMAL_REPORT = "dbnormalreport";
    public static final String RT_SESSION = "session";
    /**
     * Differs from the view type VT_DETECTION in more than case: detection against DETECTIONVIEW.
     */
    public static final String RT_DETECTION = "detection";

    // View Types
    public static final String VT_MATRIX = "MATRIX";
    public static final String VT_SUMMARY = "SUMMARY";
    /**
     * The value has no underscore even though the name does: VT_TOP_LEAST holds TOPLEAST.
     */
    public static final String VT_TOP_LEAST = "TOPLEAST";
    public static final String VT_DETECTION = "DETECTIONVIEW";
    public static final String VT_ANOMALY = "ANOMALY";

    // GET_TABLE from UI
    public static final String GET_TABLE_REPORT = "GET_TABLE_REPORT";
    // REPORT FILTER ALL Value
    public static final String ALL = "*";
    // Reports Module Constant
    public static final String CUSTOM_REPORTS = "Custom Reports";

    public static final String FIELDS = "FIELDS";
    public static final String VIEW_ROWS = "VIEW_ROWS";
    public static final String REPORTID = "REPORTID";
    
    /**
     * Declared without modifiers, yet as an interface field it is still public, static and final,
     * like the two limits below.
     */
    int DEFAULT_FAVORITES_LIMIT = 20;
    
    /**
     * Two separate defaults, 5 for enabled view tabs and 10 in total; nothing here links them, so
     * changing one leaves the other as it is.
     */
    public int DEFAULT_ENABLED_VIEW_TAB_LIMIT = 5;
    public int DEFAULT_TOTAL_VIEW_TAB_LIMIT = 10;
    
    public static final String LAST_VIEWED_REPORT = "LAST_VIEWED_REPORT";
    public static final String ACTION = "ACTION";
    public static final String NAME = "NAME";
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String SORT_TYPE = "SORTTYPE";
    /**
     * Camel case, so reportType is a different key from REPORT_TYPE above.
     */
    public static final String REPORTTYPE = "reportType";
    public static final String FIELD_UNIT = "FIELD_UNIT";
    public static final String FIELD_UNIT_ID = "FIELD_UNIT_ID";
    public static final String FIELD_UNIT_DISPLAY_NAME = "FIELD_UNIT_DISPLAY_NAME";
    /**
     * A single colon; joining a, this separator and b gives a:b.
     */
    public static final String COLON_SEPARATOR = ":";
    public static final String REPORT_SELECTION_MAX_LIMIT = "REPORT_SELECTION_MAX_LIMIT";

    public static final String USER_NAME = "USER_NAME";
    public static final String USER_DISPLAY_NAME = "USER_DISPLAY_NAME";
    public static final String USER_MAIL = "USER_MAIL";

    public static final String REPORTS_PROPERTY_CACHE = "REPORTS_PROPERTY_CACHE";

    /**
     * The five constants have ordinals 0 to 4 in declaration order, ENABLED first and MODIFIED
     * last; reordering or inserting one changes ordinal() and compareTo, while name() and valueOf
     * use the identifier text.
     */
    public enum AuditConstants {
        ENABLED, DISABLED, ADDED, DELETED, MODIFIED;
    }
    /**
     * MODULE_TO_PROMOTION_MAPPING below names modules but holds FwCategoriesToPromotionMapping.
     */
    public static final String PROMOTION_DETAILS = "FwPromotionDetails";
    public static final String MODULE_TO_PROMOTION_MAPPING = "FwCategoriesToPromotionMapping";

    /**
     * Values in this block mostly shorten PROMOTION to PROMO, for example IS_PROMO_NEEDED and
     * PROMO_LINKURL, while PROMOTION_ID and PROMOTION_ADAPTER keep the full word.
     */
    public static final String IS_PROMOTION_NEEDED = "IS_PROMO_NEEDED";
    public static final String PROMOTION_ICON_CLASS = "PROMO_ICON_CLASS";
    public static final String PROMOTION_TEXT = "PROMO_TEXT";
    public static final String PROMOTION_ANCHORTAG = "PROMO_ANCHORTAG";
    public static final String PROMOTION_LINK = "PROMO_LINKURL";
    public static final String PROMOTION_ID = "PROMOTION_ID";
    public static final String PROMOTION_ADAPTER = "PROMOTION_ADAPTER";
    public static final String MAPPING_CRITERIA = "MAPPING_CRITERIA";
    // Cache
    public static final String REPORT_VS_DATA_FETCH_HANDLER_CACHE = "REPORT_VS_DATA_FETCH_HANDLER";
    
    /**
     * Unlike the other table names this value has no Fw prefix: ReportsRawLogsTable.
     */
    public static final String REPORTSRAWLOGTABLE = "ReportsRawLogsTable";
    
    public static final String OUTER_FRAME_HANDLER = "OUTER_FRAME_HANDLER";
    public static final String INNER_FRAME_HANDLER = "INNER_FRAME_HANDLER";
    public static final String DISABLE_EDIT = "DISABLE_EDIT";
    /**
     * Ends with an underscore, so appending 42 gives CUSTOM_REPORTS_42.
     */
    public static final String CUSTOM_REPORT_PREFIX = "CUSTOM_REPORTS_";
    
    public static final String IS_MANDATORY = "IS_MANDATORY";
    public static final String IS_FILTERABLE = "IS_FILTERABLE";

    /**
     * Dotted lower-case text, unlike the upper-case keys around it.
     */
    public static final String DEFAULT_ANNOTATION_PREFIX = "ads.reports.default.annotation.prefix";
    
    /**
     * This value and REPORTS_PROPERTY_CACHE keep CACHE in the string, while
     * REPORT_VS_DATA_FETCH_HANDLER_CACHE holds REPORT_VS_DATA_FETCH_HANDLER without it.
     */
    public static final String PROMOTION_CACHE = "PROMOTION_CACHE";
}
