/*
 * String keys, operation names and fixed values for compliance data requests: the API and
 * operation names, request parameter names, keys for criteria, dates, paging, graph data,
 * selections and user context, and the mTCall call names. Most values are upper snake case, but
 * the request parameter names, the criteria and date keys and the call names are camelCase or
 * lowercase, so they must be matched exactly as written.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class RequestConstants {

    public static final String SELECTED_POLICY = "SELECTED_POLICY";

    public static final String GET_DATA_API_NAME = "GET_COMPLIANCE_DATA";
    public static final String IS_ADVANCED_CONFIGURATION = "IS_ADVANCED_CONFIGURATION";
    public static final String PRODUCT_LIST = "PRODUCT_LIST";
    public static final String COMPLIANCE_EXPORT_API_NAME = "COMPLIANCE_EXPORT";
    /**
     * The value is mTCall, with an upper-case T.
     */
    public static final String COMPLIANCE_REQUEST_OPERATION = "mTCall";
    public static final String STATUS_MSG = "STATUS_MESSAGE";
    public static final String STATUS = "STATUS";

    //request setting
    public static final String REQUEST_PARAMETER_NAME = "params";
    public static final String REST_API_REQUEST_PARAMETER_NAME = "request";
    public static final String INCLUDE_RESPONSE_HEADERS = "includeHeaders";

    //request
    public static final String IS_DATA_EXISTS = "DATA_EXISTS";
    public static final String RESPONSE_DATA = "RESPONSE_DATA";
    public static final String REPORT_LIST = "REPORT_LIST";
    /**
     * Unlike the other constants this is a hex colour value rather than a key name.
     */
    public static final String GRAPH_DEFAULT_COLOR = "#47a6dc";
    public static final String GRAPH_DATA = "GRAPH_DATA";
    public static final String VIEW_FIELDS = "VIEW_FIELDS";
    public static final String GET_CRITERIA = "GET_CRITERIA";
    public static final String GET_ENABLED_REPORTS = "GET_ENABLED_REPORTS";
    public static final String COUNT = "COUNT";
    public static final String COLUMN = "COLUMN";
    public static final String COLUMNS = "COLUMNS";
    public static final String GET_GRAPH_DATA = "GET_GRAPH_DATA";
    public static final String DATE = "DATE";
    /**
     * These three keys are camelCase: criteria, startDate and endDate.
     */
    public static final String CRITERIA = "criteria";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String STARTFROM = "STARTFROM";
    public static final String LIMIT = "LIMIT";
    public static final String LINE_GRAPH_LINE_NAME = "DATA_NAME";
    public static final String LINE_GRAPH_XAXIS = "LINE_X_AXIS";
    public static final String LINE_GRAPH_VALUE = "LINE_GRAPH_RESPONSE";
    /**
     * Same text as ResponseConstants.SELECTED_ELEMENTS, so a request and a response use one key
     * for selected elements.
     */
    public static final String SELECTED_ELEMENTS = "SELECTED_ELEMENTS";
    public static final String IS_GRAPH_FORMAT_REQUIRED ="IS_GRAPH_FORMAT_REQUIRED";
    public static final String REST_API_REQUEST_PARAMETERS ="REST_API_REQUEST_PARAMETERS";
    public static final String REPORT_IDS ="REPORT_IDS";
    public static final String TAB_IDS = "TAB_IDS";
    /**
     * Same text as ComplianceManagerConstants.ACTION.
     */
    public static final String ACTION = "ACTION";
    public static final String GET_ADDITIONAL_CRITERIA= "GET_ADDITIONAL_CRITERIA";
    /**
     * The value has an underscore, TIME_ZONE, that the constant name lacks.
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




    //MtCall Call Names
    public static final String MTCALL_EXPORT_DATA = "exportData";
    public static final String MTCALL_GET_RULE_ANALYSIS_RESULTS = "getRuleAnalysisResults";
    public static final String MTCALL_COMPLIANCE_OVERVIEW_LEFT_PANE = "complianceOverviewLeftPane";
    public static final String MTCALL_RUN_ANALYSIS = "runAnalysis";


    /**
     * Same text as ResponseConstants.GROUP_ID.
     */
    public static final String  GROUP_ID = "GROUP_ID";

}
