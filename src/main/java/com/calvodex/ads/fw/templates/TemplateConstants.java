/*
 * Holds the string names used by the template code: property keys first, then persistence table
 * names, then column names. As interface fields, they are implicitly public static final, and any
 * implementing type can refer to them unqualified. A few constants hold a value that differs from
 * their own name, so compare by value when matching stored columns or JSON keys.
 */
package com.calvodex.ads.fw.templates;

public interface TemplateConstants {

    /**
     * From here through MACROS, every value equals its constant's name except IS_READ_ONLY and
     * EMBER_COMPONENT.
     */
    public static final String COMPONENT_GROUP_ID = "COMPONENT_GROUP_ID";
    public static final String PARENT_GROUP_ID = "PARENT_GROUP_ID";
    public static final String LABEL = "LABEL";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String PRIORITY = "PRIORITY";
    public static final String INPUT_FIELDS = "INPUT_FIELDS";
    public static final String CHILD_GROUPS = "CHILD_GROUPS";
    public static final String HTML_TAG_NAME = "HTML_TAG_NAME";
    public static final String STYLE_CLASSES = "STYLE_CLASSES";
    /**
     * The value has no underscore between READ and ONLY, so it matches "IS_READONLY", not
     * "IS_READ_ONLY".
     */
    public static final String IS_READ_ONLY = "IS_READONLY";
    public static final String HELP_TEXT = "HELP_TEXT";
    /**
     * The value is just "COMPONENT", so this is the column name to read for the component.
     */
    public static final String EMBER_COMPONENT = "COMPONENT";
    public static final String COMPONENT_HANDLER = "COMPONENT_HANDLER";
    /**
     * This is a separate string from DATA_TABLE_NAME further down; the two are not
     * interchangeable.
     */
    public static final String DATA_TABLE = "DATA_TABLE";
    public static final String COMPONENT_ID = "COMPONENT_ID";
    /**
     * "PARM_NAME" differs from PARAM_NAME's "PARAM_NAME", and a lookup using one will not find
     * data stored under the other.
     */
    public static final String PARM_NAME = "PARM_NAME";
    public static final String IS_VISIBLE = "IS_VISIBLE";
    public static final String IS_MANDATORY = "IS_MANDATORY";
    public static final String REGEX = "REGEX";
    public static final String VALUE = "VALUE";
    public static final String WIDTH = "WIDTH";
    public static final String MSG_IF_WRONG = "MSG_IF_WRONG";
    public static final String SERVER_VALUE = "SERVER_VALUE";
    public static final String CLIENT_VALUE = "CLIENT_VALUE";
    public static final String TOOL_TIP = "TOOL_TIP";
    public static final String TRIGGER_COMPONENT_ID = "TRIGGER_COMPONENT_ID";
    public static final String TARGET_COMPONENT_ID = "TARGET_COMPONENT_ID";
    public static final String ACTION = "ACTION";
    public static final String SUCCESS_ACTION = "SUCCESS_ACTION";
    public static final String FAILURE_ACTION = "FAILURE_ACTION";
    public static final String LAYOUT_CONSTRAINS = "LAYOUT_CONSTRAINS";
    public static final String CONDITION = "CONDITION";
    public static final String COMPONENT_NAME = "COMPONENT_NAME";
    public static final String INPUT_FIELD_TYPE = "INPUT_FIELD_TYPE";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String PLACE_HOLDER_TEXT = "PLACE_HOLDER_TEXT";
    public static final String EXTENDED_PROPERTIES = "EXTENDED_PROPERTIES";
    public static final String PARAM_DISPLAY_NAME = "PARAM_DISPLAY_NAME";
    public static final String PARAM_DISPLAY_VALUE="PARAM_DISPLAY_VALUE";
    public static final String MACROS = "MACROS";

    
    //Table constants
    public static final String TAB_TYPES = "ADSUITabs";
    /**
     * Each table value starts with the ADS prefix and differs from its constant name; for example,
     * TEMPLATE_TYPE names a table, while TEMPLATE_TYPE_ID below names a column.
     */
    public static final String TEMPLATE_TYPE = "ADSUITemplateTypes";
    public static final String ADS_TEMPLATES = "ADSUITemplates";
    public static final String TEMPLATE_TABS = "ADSUITemplateVsTabs";
    public static final String TAB_GROUPS = "ADSTemplateTabGroups";
    public static final String GROUP_COMPS = "ADSTemplateTabGroupComps";
    public static final String TEMPLATE_COMPS = "ADSTemplateComponents";
    public static final String UI_COMPS = "ADSUIComponents";
    public static final String COMP_DEFINITION = "ADSTemplateCompDefinition";
    public static final String COMP_MAPPING = "ADSTemplateCompMapping";

    //Column constants
    public static final String TEMPLATE_ID = "TEMPLATE_ID";
    public static final String TEMPLATE_TYPE_ID = "TEMPLATE_TYPE_ID";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String TEMPLATE_COMPONENT_ID = "TEMPLATE_COMPONENT_ID";
    /**
     * The value is shortened to "TEMPLATE_COMP_UNIQUE_ID", so it does not match the constant name.
     */
    public static final String TEMPLATE_COMPONENT_UNIQUE_ID = "TEMPLATE_COMP_UNIQUE_ID";
    public static final String TEMPLATE_TAB_GRP_ID = "TEMPLATE_TAB_GRP_ID";
    public static final String TEMPLATE_TAB_ID = "TEMPLATE_TAB_ID";
    public static final String TAB_ID = "TAB_ID";
    public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
    public static final String TAB_NAME = "TAB_NAME";
    /**
     * The constant name is plural, but the value is singular: "GROUP_NAME".
     */
    public static final String GROUPS_NAME = "GROUP_NAME";
    public static final String COLUMNS = "COLUMNS";
    public static final String PARENT_TAB_ID = "PARENT_TAB_ID";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String CHILD_TABS = "CHILD_TABS";
    public static final String COLUMN = "COLUMN";
    public static final String NAME = "NAME";
    public static final String MARGIN = "MARGIN";
    public static final String PADDING = "PADDING";
    public static final String BORDER = "BORDER";
    public static final String INLINE_STYLES = "INLINE_STYLES";
    public static final String PARAM_NAME = "PARAM_NAME";
    /**
     * Although it sits among the columns, this value follows the ADS-prefixed table form. The same
     * holds for TEMPLATE_FIELD_VALS, COMP_CONSTRAINTS, TEMPLATE_VALUE_MAP, COMPONENT_EXT, the four
     * rule constants and TECHNICIAN_DEFAULT_TEMPLATES.
     */
    public static final String COMP_DEFAULT_VALUES = "ADSTemplateCompDefaultValues";
    public static final String TEMPLATE_FIELD_VALS = "ADSTemplateFieldValues";
    public static final String UI_COMPONENT_ID = "UI_COMPONENT_ID";
    public static final String PARENT_ID = "PARENT_ID";
    public static final String FIELD_ID = "FIELD_ID";
    public static final String COMP_CONSTRAINTS = "ADSTemplateCompConstraints";
    /**
     * "PARM_DISPLAY_NAME" is distinct from PARAM_DISPLAY_NAME's "PARAM_DISPLAY_NAME"; pick the one
     * that matches the stored data.
     */
    public static final String PARM_DISPLAY_NAME = "PARM_DISPLAY_NAME";
    public static final String DATA_TABLE_NAME = "DATA_TABLE_NAME";
    public static final String FIELD_VALUE_MAP_ID = "FIELD_VALUE_MAP_ID";
    public static final String TEMPLATE_VALUE_MAP = "ADSTemplateValueMap";
    /**
     * The value spells out "FIELD_VALUES_ID", unlike the abbreviated constant name.
     */
    public static final String FIELD_VALS_ID = "FIELD_VALUES_ID";
    public static final String COMPONENT_EXT = "ADSTemplateCompExtended";
    public static final String TEMPLATE_RULES="ADSTemplateRules";
    public static final String TEMPLATE_RULE_MAPPING="ADSTemplateRuleMapping";
    public static final String RULE_INPUT_DETAILS="ADSTemplateRuleInputDetails";
    public static final String RULE_COMPONENTS="ADSTemplateRuleComponents";
    public static final String EXISTING_VALUE="EXISTING_VALUE";
    public static final String TECHNICIAN_DEFAULT_TEMPLATES="ADSTechnicianDefaultTemplates";
}
