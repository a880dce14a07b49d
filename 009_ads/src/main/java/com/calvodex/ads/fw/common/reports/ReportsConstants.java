/*
 * Shared names for the report classes: database table and column names, request operation keys and
 * values, the report and view type strings that Reports.init switches on, and a few fixed values.
 * Classes use them by statically importing the interface, as BaseReports and Reports do. Every
 * field here is implicitly public, static and final.
 */
package com.calvodex.ads.fw.common.reports;

public interface ReportsConstants {

    //Tables
    String REPORTS_HANDLERS = "FwReportsHandlers";
    String REPORTS_MODULES = "FwReportsModules";
    String REPORTS_CATEGORIES = "FwReportsCategories";
    String REPORTS_GROUPS = "FwReportsGroups";
    String REPORTS_TYPES = "FwReportsTypes";
    /**
     * REPORTS holds one row per report and is read by report id in BaseReports.init.
     * MULTIREPORT_MAPPING links a multi report to the reports it references, and
     * Reports.multiReport reads it.
     */
    String REPORTS = "FwReports";
    String REPORTS_VS_FIELDS = "FwReportsVsADSFields";
    String REPORTS_VS_USER_FIELDS = "FwReportsUserFields";
    String REPORTS_VIEWS_TYPES = "FwReportsViewsTypes";
    String REPORTS_VIEWS = "FwReportsViews";
    String REPORTS_VIEWS_ROWS = "FwReportsViewsRows";
    String REPORTS_VIEWS_COLUMNS = "FwReportsViewsColumns";
    String REPORTS_VIEWS_COLUMN_VALUES = "FwReportsViewsColumnValues";
    String MULTIREPORT_MAPPING = "FwMultiReportMapping";
    String REPORTS_CATEGORIES_VS_USERS = "FwReportsCategoriesVsUsers";
    String REPORTS_GROUPS_VS_USERS = "FwReportsGroupsVsUsers";
    String REPORTS_VS_USERS = "FwReportsVsUsers";
    String USER_REPORTS_FAVOURITES = "FwUserFavouriteReports";
    String USER_REPORTS_DEFAULTS = "FwUserDefaultReports";

    String REPORTS_VS_ADSTABLE = "FwReportsVsUITable";

    //Common Columns
    String MODULE_ID = "MODULE_ID";
    String CATEGORY_ID = "CATEGORY_ID";
    String GROUP_ID = "GROUP_ID";
    /**
     * Used as the lookup column both in the reports table and in the multi report mapping table,
     * so both tables must name the column identically.
     */
    String REPORT_ID = "REPORT_ID";
    String REFERENCE_REPORT_ID = "REFERENCE_REPORT_ID";
    String VIEW_ID = "VIEW_ID";
    String ROW_ID = "ROW_ID";
    String COLUMN_ID = "COLUMN_ID";
    String COLUMN_VALUE_ID = "COLUMN_VALUE_ID";
    String REPORT_TYPE_ID = "REPORT_TYPE_ID";
    String VIEW_TYPE_ID = "VIEW_TYPE_ID";
    String USER_ID = "USER_ID";
    String IS_REDIRECTION_ALLOWED = "IS_REDIRECTION_ALLOWED";

    String MODULE_NAME = "MODULE_NAME";
    String CATEGORY_NAME = "CATEGORY_NAME";
    String GROUP_NAME = "GROUP_NAME";
    String REPORT_NAME = "REPORT_NAME";
    String VIEW_NAME = "VIEW_NAME";
    String ROW_NAME = "ROW_NAME";
    String COLUMN_NAME = "COLUMN_NAME";
    String COLUMN_VALUE_NAME = "COLUMN_VALUE_NAME";
    /**
     * Read both from the report row and from each multi report mapping row.
     */
    String DISPLAY_NAME = "DISPLAY_NAME";
    String IS_ENABLED = "IS_ENABLED";
    String IS_VISIBLE = "IS_VISIBLE";
    String IS_PREDEFINED = "IS_PREDEFINED";
    String HAS_VIEWS = "HAS_VIEWS";
    String CRITERIA = "CRITERIA";
    String PRIORITY = "PRIORITY";
    String REPORT_TYPE = "REPORT_TYPE";
    String VIEW_TYPE = "VIEW_TYPE";
    String ICON = "ICON";
    /**
     * The constant's name differs from its value; the column text actually used is HANDLER_CLASS.
     */
    String HANDLER_CLASS_NAME = "HANDLER_CLASS";
    String VALUE = "VALUE";
    String KEY = "KEY";
    /**
     * Also used as a key into view tab JSON data. When that key is absent, the report's limit
     * stays null.
     */
    String LIMIT = "LIMIT";
    String UNIQUE_ID = "UNIQUE_ID";

    //Favorites and Defaults
    String IS_USER_REPORT = "IS_USER_REPORT";
    String MAPPING_ID = "MAPPING_ID";

    String OPERATION = "OPERATION";

    //Others
    String OUTER_FRAME_QUERY = "OUTER_FRAME_QUERY";

    //Existing Operations
    String OUTER_FRAME_DATA = "GET_OUTER_FRAME_DATA";
    String INNER_FRAME_DATA = "GET_INNER_FRAME_DATA";
    String VIEW_TAB_DATA = "GET_VIEW_TAB_DATA";
    String TOP_LEAST_DATA = "GET_TOP_LEAST_DATA";
    String GET_FILTER_FIELDS = "GET_FILTER_FIELDS";
    String GET_PIN_TO_DASHBOARD_DETAILS = "GET_PIN_TO_DASHBOARD_DETAILS";
    String PIN_TO_DASHBOARD = "PIN_TO_DASHBOARD";

    String GET_FIELDS = "GET_FIELDS";
    String SAVE_FIELDS = "SAVE_FIELDS";
    String SAVE_USER_FIELDS = "SAVE_USER_FIELDS";
    String FAV_DEF_STATUS = "GET_FAV_DEF_STATUS";
    String GET_FAVORITES = "GET_FAVORITES";
    String ADD_FAVORITE = "ADD_FAVORITE";
    String REMOVE_FAVORITE = "REMOVE_FAVORITE";
    String SET_DEFAULT = "SET_DEFAULT";
    String REMOVE_DEFAULT = "REMOVE_DEFAULT";

    //Operation Values
    String OPERATION_OUTER_FRAME_DATA = "getOuterFrameData";
    String OPERATION_INNER_FRAME_DATA = "getInnerFrameData";
    String OPERATION_VIEW_TAB_DATA = "getViewTabData";
    String OPERATION_TOP_LEAST_DATA = "getTopLeastData";
    String OPERATION_GET_FILTER_FIELDS = "getFilterFields";
    String OPERATION_GET_PIN_TO_DASHBOARD_DETAILS = "getPinToDashboardDetails";
    String OPERATION_PIN_TO_DASHBOARD = "pinToDashboard";
    String OPERATION_GET_FIELDS = "getFields";
    String OPERATION_SAVE_FIELDS = "saveFields";

    //ReportsFieldInfo Wrapper
    String REPORTS_FIELD_INFO = "REPORTS_FIELD_INFO";

    //Report Types
    String RT_NORMAL = "normal";
    /**
     * Matched case-sensitively against reportType in Reports.init. Matrix and quicklink have no
     * case of their own there and reach customReport.
     */
    String RT_MATRIX = "matrix";
    String RT_SUMMARY = "summary";
    String RT_MULTI = "multi";
    String RT_QUICKLINK = "quicklink";

    //View Types
    String VT_MATRIX = "MATRIX";
    /**
     * View types are uppercase while report types are lowercase, so a value valid for one list
     * never matches the other.
     */
    String VT_SUMMARY = "SUMMARY";
    String VT_TOP_LEAST = "TOPLEAST";

    //Common Values
    String ALL= "*";
    String CUSTOM_REPORTS="Custom Reports";

    int REPORTS_FAVORITE_LIMIT = 20;

    String FIELDS = "FIELDS";

    String REPORTID = "REPORTID";
}
