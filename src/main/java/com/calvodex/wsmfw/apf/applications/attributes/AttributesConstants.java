/*
 * Shared string constants for the attribute module. They hold the query table aliases used to join
 * parent, property and data type tables for the UD and linked directory attribute sources. They
 * also hold the JSON keys for the UD attribute, the target app attribute, and the universal and
 * linked attribute groups.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

public class AttributesConstants {
	
	public static final String UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS = "UD_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS";
	public static final String LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS = "LINKED_DIR_ATTRIBUTE_DATA_TYPE_TABLE_ALIAS";

	public static final String UD_ATTRIBUTE_KEY = "udAttribute";
	public static final String TARGET_APP_ATTRIBUTE_KEY = "targetAppAttribute";
	
	public static final String APF_ATTRIBUTES_UD_TABLE_ALIAS = "UD_ATTR_TABLE";
	public static final String APF_ATTRIBUTES_LINKED_DIR_TABLE_ALIAS = "LINKED_DIRECTORY_ATTR_TABLE";

	public static final String UNIVERSAL_ATTRIBUTES = "universalAttributes";
	public static final String LINKED_ATTRIBUTES = "linkedAttributes";
	
	public static final String ATTRIBUTES_PARENT_TABLE_ALIAS = "PARENT_ATTRIBUTE_TABLE";
	public static final String ATTRIBUTES_PROPS_PARENT_TABLE_ALIAS = "PARENT_ATTRIBUTES_PROPS_TABLE";
	public static final String ATTRIBUTES_DATA_TYPES_PARENT_TABLE_ALIAS = "PARENT_ATTRIBUTES_DATA_TYPES_TABLE";
}
