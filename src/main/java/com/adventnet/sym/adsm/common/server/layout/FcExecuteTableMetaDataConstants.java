/*
 * Names two metadata tables and their columns as string constants; as interface fields they are
 * implicitly public, static and final, so every user reads one fixed set of names.
 */
package com.adventnet.sym.adsm.common.server.layout;

/**
 * Execute Table Metadata Constants.
 * 
 * 
 */

public interface FcExecuteTableMetaDataConstants {

	/**
	 * Each value spells its own field name letter for letter.
	 */
	public static String FcFieldToAttributes = "FcFieldToAttributes";
	public static String FcTemplateCategoryToFields = "FcTemplateCategoryToFields";

	/**
	 * Each column constant's value is its name without the _COL suffix, so ATTRIB_ID_COL is
	 * "ATTRIB_ID".
	 */
	public static String ATTRIB_ID_COL = "ATTRIB_ID";
	public static String ATTRIB_COLUMN_NAME_COL = "ATTRIB_COLUMN_NAME";
	public static String ATTRIB_LDAP_NAME_COL = "ATTRIB_LDAP_NAME";
	public static String ATTRIB_DISP_NAME_COL = "ATTRIB_DISP_NAME";
	public static String ATTRIB_DATA_TYPE_COL = "ATTRIB_DATA_TYPE";
	public static String DATA_HANDLER_TYPE_COL = "DATA_HANDLER_TYPE";
	public static String ATTRIB_VALUE_COUNT_COL = "ATTRIB_VALUE_COUNT";
	public static String RELATIONAL_TYPE_COL = "RELATIONAL_TYPE";
	public static String HELP_TEXT_COL = "HELP_TEXT";
	public static String SHOW_SEARCH_COL = "SHOW_SEARCH";
	public static String ACTION_ID_COL = "ACTION_ID";
	public static String MODIFY_ID_COL = "MODIFY_ID";
	public static String ON_MOUSE_HELP_COL = "ON_MOUSE_HELP";
	public static String AJAX_SUPPORT_COL = "AJAX_SUPPORT";
	public static String WAAD_ATTRIB_NAME_COL = "WAAD_ATTRIB_NAME";
	public static String BULK_LAYOUT_TABLE_NAME_COL = "BULK_LAYOUT_TABLE_NAME";
}
