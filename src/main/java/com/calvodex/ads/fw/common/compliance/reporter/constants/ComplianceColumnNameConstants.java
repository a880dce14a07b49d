/*
 * String constants giving the column keys for compliance policies, acts, report groups and their
 * categories, reports and their graphs, report fields, criteria components, additional criteria,
 * export modes and view tabs. Each value is the key text as written, and in most cases it matches
 * the constant's name, so the few that differ are noted where they appear. Several constants share
 * one value, and looking up either name then reads the same key.
 */
package com.calvodex.ads.fw.common.compliance.reporter.constants;

public class ComplianceColumnNameConstants {

    public static final String POLICY_ID = "POLICY_ID";
    public static final String POLICY_NAME = "POLICY_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";

    public static final String IS_PREDEFINED = "IS_PREDEFINED";
    public static final String IS_SECURITY_POSTURE = "IS_SECURITY_POSTURE";
    public static final String IS_ANALYSIS_SUPPORTED = "IS_ANALYSIS_SUPPORTED";
    public static final String IS_PROMOTION_REQUIRED = "IS_PROMOTION_REQUIRED";
    public static final String IS_ENABLED= "IS_ENABLED";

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
     * The value ends in _NAME, so this key is SUB_HEAD_NAME, not SUB_HEAD.
     */
    public static final String SUB_HEAD = "SUB_HEAD_NAME";

    // criteria fields
    public static final String CRITERIA_NAME = "CRITERIA_NAME";
    public static final String CRITERIA_COMPONENT = "CRITERIA_COMPONENT";

    // report fields

    public static final String REPORT_ID = "REPORT_ID";
    public static final String REPORT_NAME = "REPORT_NAME";
    public static final String PRODUCT_REPORT_NAME = "PRODUCT_REPORT_NAME";
    /**
     * Holds the same text as ComplianceManagerConstants.REPORT_CRITERIA, so both constants address
     * one key.
     */
    public static final String REPORT_CRITERIA = "REPORT_CRITERIA";
    public static final String SCHEDULED_EXPORT_CRITERIA_TYPE = "SCHEDULED_EXPORT_CRITERIA_TYPE";
    public static final String GRAPH_COLOUR = "GRAPH_COLOUR";

    public static final String REPORT_TYPE = "REPORT_TYPE";
    public static final String REPORT_GRAPH_TYPE = "REPORT_GRAPH_TYPE";
    /**
     * The graph axis keys drop the GRAPH_ prefix: the stored values are X_COLUMN and Y_COLUMN.
     */
    public static final String GRAPH_X_COLUMN = "X_COLUMN";
    public static final String GRAPH_Y_COLUMN = "Y_COLUMN";
    public static final String IS_REPORT_GRAPH_AVAILABLE = "IS_REPORT_GRAPH_AVAILABLE";

    // field related fields
    public static final String FIELD_ID = "FIELD_ID";
    public static final String FIELD_NAME = "FIELD_NAME";
    /**
     * Shared with EXPORT_MODE_NAME below, so changing this value changes that key too.
     */
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String IS_SELECTED = "IS_SELECTED";
    public static final String IS_VIEW_FIELD = "IS_VIEW_FIELD";

    // criteria columns
    public static final String CRITERIA_COMPONENT_ID = "CRITERIA_COMPONENT_ID";
    public static final String CRITERIA_MULTI_GROUP_NAME = "CRITERIA_MULTI_GROUP_NAME";
    public static final String CRITERIA_UI_COMPONENT_TYPE = "CRITERIA_UI_COMPONENT_TYPE";
    public static final String CRITERIA_COMPONENT_NAME = "CRITERIA_COMPONENT_NAME";

    public static final String CRITERIA_FIELD_ID = "CRITERIA_FIELD_ID";


    // Columns
    public static final String ID_COLUMN = "ID_COLUMN";

    // additional criteria fields
    public static final String IS_SEARCHABLE = "IS_SEARCHABLE";
    public static final String ADDITIONAL_REQUEST_PARAMETERS = "ADDITIONAL_REQUEST_PARAMETERS";
    /**
     * The value lacks the ADDITIONAL_ prefix, so this key reads CRITERIA_DATA_SOURCE.
     */
    public static final String ADDITIONAL_CRITERIA_DATA_SOURCE = "CRITERIA_DATA_SOURCE";
    public static final String SOURCE_SELECTION = "SOURCE_SELECTION";
    /**
     * The value adds _NAME, giving SELECTOR_DISPLAY_NAME.
     */
    public static final String SELECTOR_DISPLAY = "SELECTOR_DISPLAY_NAME";
    public static final String PARENT_COMPONENT_NAME = "PARENT_COMPONENT_NAME";
    public static final String ADSFIELD_ID = "ADSFIELD_ID";
    public static final String MAP_ID = "MAP_ID";
    public static final String COMPONENT_ID = "COMPONENT_ID";
    public static final String EXPORT_MODE = "EXPORT_MODE";

    //export mode fields
    public static final String EXPORT_MODE_NAME = "DISPLAY_NAME";
    public static final String EXPORT_MODE_ORDER = "ORDER";

    //view fields
    public static final String TAB_NAME = "TAB_NAME";
    public static final String TAB_ID = "TAB_ID";
    public static final String IS_CHECKED = "IS_CHECKED";
    public static final String PRIORITY_ID= "PRIORITY_ID";

}
