/*
 * String keys for compliance response data: report rows and values, group and element lists with
 * selection counts, criteria and additional criteria, on-demand report state, server status and
 * error code, and compliance, gap analysis and icon details. Every value is upper snake case and
 * equals its constant's name, so the key text can be read from the name.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ResponseConstants {

    public static final String VALUE = "VALUE";
    public static final String REPORT_DATA = "REPORT_DATA";
    public static final String ROWS = "ROWS";
    public static final String KEY = "KEY";
    public static final String FIELD = "FIELD";
    public static final String GROUP_DATA = "GROUP_DATA";
    /**
     * Same text as RequestConstants.GROUP_ID and ComplianceColumnNameConstants.GROUP_ID, so all
     * three address one key.
     */
    public static final String GROUP_ID = "GROUP_ID";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String ELEMENTS = "ELEMENTS";
    public static final String ELEMENT_ID = "ELEMENT_ID";
    public static final String ELEMENT_BACKUP_ID = "ELEMENT_BACKUP_ID";
    public static final String ELEMENT_DISPLAY_NAME = "ELEMENT_DISPLAY_NAME";
    public static final String WARNINGS = "WARNINGS";
    public static final String ELEMENT_IMAGE = "ELEMENT_IMAGE";
    public static final String TOTAL_COUNT = "TOTAL_COUNT";
    public static final String SELECTED = "SELECTED";
    public static final String SELECTED_COUNT = "SELECTED_COUNT";
    /**
     * Same text as RequestConstants.SELECTED_ELEMENTS.
     */
    public static final String SELECTED_ELEMENTS = "SELECTED_ELEMENTS";
    public static final String SELECTED_GROUPS = "SELECTED_GROUPS";
    /**
     * Same text as ComplianceColumnNameConstants.CRITERIA_NAME.
     */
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
    /**
     * Same text as ComplianceColumnNameConstants.REPORT_ID.
     */
    public static final String REPORT_ID = "REPORT_ID";
    /**
     * SERVER_VALUE and CLIENT_VALUE are separate keys, so one entry can carry a value under each.
     */
    public static final String SERVER_VALUE = "SERVER_VALUE";
    public static final String CLIENT_VALUE = "CLIENT_VALUE";
    public static final String OVERWRITE_CRITERIA = "OVERWRITE_CRITERIA";
    public static final String SELECT_ALL_ELEMENTS = "SELECT_ALL_ELEMENTS";
    public static final String GROUP_DATA_REQUEST = "GROUP_DATA_REQUEST";
    public static final String DATA = "DATA";
    public static final String PERCENT ="PERCENT";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String IS_SERVER_DOWN ="IS_SERVER_DOWN";
    public static final String ERROR_CODE ="ERROR_CODE";
    /**
     * Same text as RequestConstants.COLUMNS.
     */
    public static final String COLUMNS = "COLUMNS";
    public static final String COMPLIANCE_DETAILS = "COMPLIANCE_DETAILS";
    public static final String DETAILS = "DETAILS";
    public static final String COMPLIANCE_POLICIES = "COMPLIANCE_POLICIES";
    public static final String GAP_ANALYSIS_DETAILS = "GAP_ANALYSIS_DETAILS";
    public static final String ICON_DETAILS = "ICON_DETAILS";
    public static final String ICON_DATA = "ICON_DATA";



}
