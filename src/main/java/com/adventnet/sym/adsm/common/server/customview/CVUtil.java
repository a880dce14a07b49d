/*
 * Holds shared table names, column name lists and visibility codes for custom views; it has no
 * logic of its own.
 */
package com.adventnet.sym.adsm.common.server.customview;

public class CVUtil {

	public static final String COLUMN_DEFINITION_TABLE = "ColumnDefinition";
	public static final String COLUMN_MODULEMAPPING_TABLE = "ColumnModuleMapping";
	public static final String VIEWID_TABLE = "ViewIdDetails";
	public static final String MODULE_CV_MAPPING_TABLE = "ModuleCustomViewMapping";
	public static final String DEFAULT_CVMAPPING_TABLE = "DefaultCustomViewMapping";
	public static final String COLUMN_CVMAPPING_TABLE = "ColumnCustomViewMapping";

	/**
	 * Column names read for each custom view column definition; the list also includes relational
	 * type.
	 */
	public static final String[] COLUMNNAMES = new String[]{"COLUMN_ID","COLUMN_NAME","DISPLAY_NAME","TABLE_NAME","IS_SORT","TRANSFORMER_CLASS","COLUMN_VISIBLE_SIZE","RELATIONAL_TYPE"};
	/**
	 * Attribute column names used for the REST API form of the column list, including LDAP name
	 * and data handler type.
	 */
	public static final String [] BUC_REST_API_COLUMNNAMES = new String [] { "ATTRIB_ID", "ATTRIB_COLUMN_NAME", "ATTRIB_LDAP_NAME", "ATTRIB_DISP_NAME", "TABLE_NAME", "IS_SORT" , "TRANSFORMER_CLASS","RELATIONAL_TYPE", "ATTRIB_DATA_TYPE" , "DATA_HANDLER_TYPE"};
    public static final String IS_UNIQUE_VALUE_COLUMN = "IS_UNIQUE_VALUE_COLUMN";
    public static final String IS_UNIQUE_DISPLAY_COLUMN = "IS_UNIQUE_DISPLAY_COLUMN";
    
    /**
     * Holds the values of EXTRA_VISIBLE and DEFAULT_VISIBLE, so a column with code 3 or 4 is not
     * in this list.
     */
    public static final int[] VISIBLE_LIST = {1,2};
	public static final int EXTRA_VISIBLE = 1;
	public static final int DEFAULT_VISIBLE = 2;
	public static final int DEFAULT_INVISIBLE = 3;
	public static final int MANDATORY_VISIBLE = 4;
}
