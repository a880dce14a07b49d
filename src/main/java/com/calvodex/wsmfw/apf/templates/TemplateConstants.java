/*
 * Holds shared string constants: table names, such as the application-field and attribute-field
 * tables and the template category tables, along with column and JSON key names used by template
 * code.
 */
package com.calvodex.wsmfw.apf.templates;

public final class TemplateConstants {

    /**
     * Also passed as a table name, marked optional, in the multi-directory field tray fetch.
     */
    public static final String APP_COMPONENT_MAP = "APFTemplateApplicationFields";
    public static final String APPLICATION_FIELD_ID = "APPLICATION_FIELD_ID";

    public static final String TEMPLATE_COMP_DEFINITION_ID = "TEMPLATE_COMP_DEFINITION_ID";
    /**
     * Read as the id column of APFAttributes rows when native attribute values are resolved.
     */
    public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";

    public static final String DATA_HANDLER_CLASS = "DATA_HANDLER_CLASS";

    public static final String ADS_ATTRIBUTE_FIELDS = "APFTemplateAttributeFields";

    public static final String ADS_TEMPLATE_CATEGORY = "ADSTemplateCategory";
    public static final String TEMPLATE_CATEGORY_ID = "TEMPLATE_CATEGORY_ID";
	public static final String CATEGORY_NAME = "CATEGORY_NAME";
    public static final String CATEGORY_ID = "CATEGORY_ID";
    public static final String CATEGORY_LIST = "CATEGORY_LIST";
    public static final String CATEGORY_MAPPING = "ADSTemplateCategoryMapping";
    public static final String CATEGORY_DETAILS = "CATEGORY_DETAILS";

}
