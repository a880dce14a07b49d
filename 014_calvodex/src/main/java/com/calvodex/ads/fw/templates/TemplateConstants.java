/*
 * Holds the shared names that the template code uses as persistence table names, column names and
 * JSON keys. Some values name tables, such as ADS_TEMPLATES, whose rows TemplateHandler deletes by
 * TEMPLATE_ID, and TEMPLATE_VALUE_MAP and TEMPLATE_FIELD_VALS, which it fills with saved values.
 * Several others, LABEL and VALUE for instance, serve both as a column read from a row and as the
 * key written into component JSON. Implementing the interface, as TemplateHandler does, lets these
 * names be used unqualified; each field is implicitly public static final.
 */
package com.calvodex.ads.fw.templates;

/**
 * Template Constants
 */
public interface TemplateConstants {

    /**
     * Written as a JSON key by toJSON; it and FIELD_ID both carry the component's unique id.
     */
    public final String COMPONENT_GROUP_ID = "COMPONENT_GROUP_ID";
    public final String PARENT_GROUP_ID = "PARENT_GROUP_ID";
    public final String LABEL = "LABEL";
    public final String IS_ENABLED = "IS_ENABLED";
    public final String PRIORITY = "PRIORITY";
    public final String INPUT_FIELDS = "INPUT_FIELDS";
    public final String CHILD_GROUPS = "CHILD_GROUPS";
    public final String HTML_TAG_NAME = "HTML_TAG_NAME";
    public final String STYLE_CLASSES = "STYLE_CLASSES";
    /**
     * The constant's name and its string differ, and only the string reaches the data, so code
     * must refer to the constant.
     */
    public final String IS_READ_ONLY = "IS_READONLY";
    public final String HELP_TEXT = "HELP_TEXT";
    /**
     * EMBER_COMPONENT reads the UI-component column whose name is COMPONENT.
     */
    public final String EMBER_COMPONENT = "COMPONENT";
    public final String COMPONENT_HANDLER = "COMPONENT_HANDLER";
    public final String DATA_TABLE = "DATA_TABLE";
    public final String COMPONENT_ID = "COMPONENT_ID";
    /**
     * PARM_NAME and PARAM_NAME are separate strings; the component code reads PARAM_NAME.
     */
    public final String PARM_NAME = "PARM_NAME";
    public final String IS_VISIBLE = "IS_VISIBLE";
    public final String IS_MANDATORY = "IS_MANDATORY";
    public final String REGEX = "REGEX";
    public final String VALUE = "VALUE";
    public final String WIDTH = "WIDTH";
    public final String MSG_IF_WRONG = "MSG_IF_WRONG";
    public final String SERVER_VALUE = "SERVER_VALUE";
    public final String CLIENT_VALUE = "CLIENT_VALUE";
    public final String TOOL_TIP = "TOOL_TIP";
    public final String TRIGGER_COMPONENT_ID = "TRIGGER_COMPONENT_ID";
    public final String TARGET_COMPONENT_ID = "TARGET_COMPONENT_ID";
    public final String ACTION = "ACTION";
    public final String SUCCESS_ACTION = "SUCCESS_ACTION";
    public final String FAILURE_ACTION = "FAILURE_ACTION";
    public final String LAYOUT_CONSTRAINS = "LAYOUT_CONSTRAINS";
    public final String CONDITION = "CONDITION";
    public final String COMPONENT_NAME = "COMPONENT_NAME";
    public final String INPUT_FIELD_TYPE = "INPUT_FIELD_TYPE";
    public final String DATA_TYPE = "DATA_TYPE";
    public final String PLACE_HOLDER_TEXT = "PLACE_HOLDER_TEXT";
    public final String EXTENDED_PROPERTIES = "EXTENDED_PROPERTIES";
    public final String PARAM_DISPLAY_NAME = "PARAM_DISPLAY_NAME";
    public final String PARAM_DISPLAY_VALUE = "PARAM_DISPLAY_VALUE";
    public final String MACROS = "MACROS";
    public final String TAB_TYPES = "ADSUITabs";
    public final String TEMPLATE_TYPE = "ADSUITemplateTypes";
    public final String ADS_TEMPLATES = "ADSUITemplates";
    public final String TEMPLATE_TABS = "ADSUITemplateVsTabs";
    public final String TAB_GROUPS = "ADSTemplateTabGroups";
    public final String GROUP_COMPS = "ADSTemplateTabGroupComps";
    public final String TEMPLATE_COMPS = "ADSTemplateComponents";
    public final String UI_COMPS = "ADSUIComponents";
    /**
     * Component-definition table; its rows form a tree through PARENT_ID holding another row's
     * UNIQUE_ID.
     */
    public final String COMP_DEFINITION = "ADSTemplateCompDefinition";
    public final String COMP_MAPPING = "ADSTemplateCompMapping";
    public final String TEMPLATE_ID = "TEMPLATE_ID";
    public final String TEMPLATE_TYPE_ID = "TEMPLATE_TYPE_ID";
    public final String UNIQUE_ID = "UNIQUE_ID";
    public final String TEMPLATE_COMPONENT_ID = "TEMPLATE_COMPONENT_ID";
    /**
     * Column in the field-values table that links a saved value to a component's UNIQUE_ID; its
     * string is shorter than the constant name.
     */
    public final String TEMPLATE_COMPONENT_UNIQUE_ID = "TEMPLATE_COMP_UNIQUE_ID";
    public final String TEMPLATE_TAB_GRP_ID = "TEMPLATE_TAB_GRP_ID";
    public final String TEMPLATE_TAB_ID = "TEMPLATE_TAB_ID";
    public final String TAB_ID="TAB_ID";
    public final String TEMPLATE_NAME = "TEMPLATE_NAME";
    public final String TAB_NAME = "TAB_NAME";
    public final String GROUPS_NAME = "GROUP_NAME";
    public final String COLUMNS = "COLUMNS";
    public final String PARENT_TAB_ID = "PARENT_TAB_ID";
    public final String DISPLAY_NAME = "DISPLAY_NAME";
    public final String CHILD_TABS = "CHILD_TABS";
    public final String COLUMN = "COLUMN";
    public final String NAME = "NAME";
    public final String MARGIN = "MARGIN";
    public final String PADDING = "PADDING";
    public final String BORDER = "BORDER";
    public final String INLINE_STYLES = "INLINE_STYLES";
    public final String PARAM_NAME = "PARAM_NAME";
    public final String COMP_DEFAULT_VALUES = "ADSTemplateCompDefaultValues";
    /**
     * Saved-value table; each row pairs FIELD_VALUE_MAP_ID and TEMPLATE_COMP_UNIQUE_ID with a
     * VALUE.
     */
    public final String TEMPLATE_FIELD_VALS = "ADSTemplateFieldValues";
    public final String UI_COMPONENT_ID = "UI_COMPONENT_ID";
    public final String PARENT_ID = "PARENT_ID";
    /**
     * Written as a JSON key by toJSON and read by TemplateHandler from each input element to find
     * the component a value belongs to.
     */
    public final String FIELD_ID = "FIELD_ID";
    public final String COMP_CONSTRAINTS = "ADSTemplateCompConstraints";
    public final String PARM_DISPLAY_NAME = "PARM_DISPLAY_NAME";
    public final String DATA_TABLE_NAME = "DATA_TABLE_NAME";
    /**
     * Links value rows to their value-map row; TemplateHandler copies it from the map row into
     * every value row it adds.
     */
    public final String FIELD_VALUE_MAP_ID = "FIELD_VALUE_MAP_ID";
    public final String TEMPLATE_VALUE_MAP = "ADSTemplateValueMap";
    /**
     * The constant maps to the column FIELD_VALUES_ID, which saveValue returns.
     */
    public final String FIELD_VALS_ID = "FIELD_VALUES_ID";
    public final String COMPONENT_EXT = "ADSTemplateCompExtended";
    public final String TEMPLATE_RULES = "ADSTemplateRules";
    public final String TEMPLATE_RULE_MAPPING = "ADSTemplateRuleMapping";
    public final String RULE_INPUT_DETAILS = "ADSTemplateRuleInputDetails";
    public final String RULE_COMPONENTS = "ADSTemplateRuleComponents";
}
