/*
 * Shared string constants for the template layout components. They name JSON keys, database
 * columns and tables. Several values, such as RADIO_FIELDS, SELECT_FIELDS, DATA_TYPE and
 * TEMPLATE_COMP_UNIQUE_ID, are the same literals the component classes use inline. Changing a
 * value therefore changes the key or table name that every user of the constant reads and writes.
 */
package com.calvodex.o365.server.templates.components;

/**
 * Declared final and holds only static constants.
 */
public final class LayoutConstants {
    public static final String PRIORITY = "PRIORITY";

    public static final String COMPONENT_ID = "COMPONENT_ID";

    public static final String SERVER_VALUE = "SERVER_VALUE";

    public static final String DEFAULT_VALUE_ID = "DEFAULT_VALUE_ID";
    public static final String CLIENT_VALUE = "CLIENT_VALUE";
    public static final String RADIO_FIELDS = "RADIO_FIELDS";
    public static final String SELECT_FIELDS = "SELECT_FIELDS";
    public static final String LICENSE_DETAILS = "LICENSE_DETAILS";

    public static final String PARM_VALUE = "PARM_VALUE";
    public static final String IS_CHECKED = "IS_CHECKED";
    public static final String SELECTED = "SELECTED";
    public static final String SERVICE_DETAILS = "SERVICE_DETAILS";
    public static final String SERVICES = "SERVICES";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String REPORT_DEPENDENCY = "REPORT_DEPENDENCY";
    /**
     * Values from here onward are table names rather than keys, except the id column names mixed
     * in.
     */
    public static final String O365_COMPONENTS_VS_REPORT = "O365TemplateCompsVsReport";
    /**
     * Same column name that the components use when matching rows in ADSTemplateFieldValues.
     */
    public static final String TEMPLATE_COMPONENT_UNIQUE_ID = "TEMPLATE_COMP_UNIQUE_ID";
    public static final String COLUMNS = "COLUMNS";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String NAME = "NAME";
    public static final String TASK_TEMPLATES = "O365MgmtTaskVsTemplates";
    public static final String SKU_ID ="SKU_ID";


    /**
     * Tables and id columns for the left-hand template tabs and their groups.
     */
    public static final String TEMPLATE_LHS_TABS = "ADSTemplateLHSTabs";
    public static final String TEMPLATE_LHS_TAB_GROUPS = "ADSTemplateLHSTabsGroups";
    public static final String TEMPLATE_TYPE_COMPS = "ADSUITemplateTypeComps";
    public static final String TAB_GROUP_ID = "TAB_GROUP_ID";
    public static final String TAB_ID = "TAB_ID";
    public static final String PARENT_TAB_ID = "PARENT_TAB_ID";
}
