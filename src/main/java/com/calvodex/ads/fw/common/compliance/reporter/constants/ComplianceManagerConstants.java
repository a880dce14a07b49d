/*
 * String keys and action names for the compliance manager: an ACTION key, the action values for
 * enabling or disabling, loading for add, creating, editing, updating and deleting a compliance
 * entry, and the keys for the data passed with them.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ComplianceManagerConstants {
    public static final String ACTION = "ACTION";
    public static final String ENABLE_OR_DISABLE = "ENABLE_OR_DISABLE";
    /**
     * The value is LOAD_ADD_COMPLIANCE, without the FOR_ in the constant's name.
     */
    public static final String LOAD_FOR_ADD_COMPLIANCE = "LOAD_ADD_COMPLIANCE";
    public static final String CREATE_COMPLIANCE = "CREATE_COMPLIANCE";
    public static final String EDIT_COMPLIANCE ="EDIT_COMPLIANCE";
    public static final String UPDATE_COMPLIANCE ="UPDATE_COMPLIANCE";
    public static final String DELETE_COMPLIANCE ="DELETE_COMPLIANCE";
    public static final String REQUIRED_DATA = "REQUIRED_DATA";
    public static final String COMP_DATA = "COMP_DATA";
    public static final String TAB_CRITERIA = "TAB_CRITERIA";
    /**
     * Same text as ComplianceColumnNameConstants.REPORT_CRITERIA.
     */
    public static final String REPORT_CRITERIA = "REPORT_CRITERIA";
    public static final String REPORT_GROUP_LIST ="REPORT_GROUP_LIST";
    public static final String RULE_DATA ="RULE_DATA";
    /**
     * From here on the values are camelCase rather than upper snake case, so matching on them must
     * use this exact casing.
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
