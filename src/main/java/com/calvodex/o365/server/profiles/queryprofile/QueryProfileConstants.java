/*
 * Names the configuration tables and the row column keys that describe a query profile. It also
 * defines the integer codes for query type and column role. QueryProfileHandler and
 * QueryProfileUtil use these strings in Row.get calls and in Criteria, so each one must match the
 * schema name exactly.
 */
package com.calvodex.o365.server.profiles.queryprofile;

import com.calvodex.o365.server.common.CommonConstants;

/**
 * Extending CommonConstants lets callers reach the shared constants through this class as well.
 */
public class QueryProfileConstants extends CommonConstants {
    /**
     * A profile links to its queries through QUERY_PROFILE_VS_QUERY_TABLE. Each query has source
     * columns, and each source column has select columns. Each query also has post-operations, and
     * each operation has input select columns and output columns. PROFILE_COLUMNS_TABLE supplies
     * the table name, column name and type for every source column.
     */
    public static final String QUERY_PROFILE_TABLE= "O365QueryProfiles";
    public static final String QUERY_PROFILE_VS_QUERY_TABLE= "O365QueryProfileVsQuery";
    public static final String QUERY_TABLE= "O365Query";
    public static final String QUERY_VS_SOURCE_COLUMN_TABLE= "O365QueryVsSourceColumns";
    public static final String SOURCE_VS_SELECT_COLUMN_TABLE= "O365QueryVsSelectColumns";
    public static final String QUERY_VS_OPERATION_TABLE= "O365QueryVsPostOperation";
    public static final String SELECT_COLUMN_VS_OPERATION_TABLE= "O365OperationVsSelectColumns";
    public static final String OPERATION_VS_OUTPUT_COLUMN_TABLE= "O365OperationVsOutputColumns";
    public static final String QUERY_VS_OUTPUT_COLUMNS="O365QueryOutputColumns";
    public static final String PROFILE_COLUMNS_TABLE= "O365ProfileColumnDetails";


    /**
     * These are column keys, not table names. OPERATION_CLASS_NAME maps to the stored column
     * "CLASS_NAME", so the constant name and the key differ. ORDER and ACTION_ORDER set the
     * sequence of operations and of their input columns.
     */
    public static final String QUERY_PROFILE_ID = "QUERY_PROFILE_ID";
    public static final String QUERY_ID = "QUERY_ID";
    public static final String QUERY_CONSTANT = "QUERY_CONSTANT";
    public static final String QUERY_RULE_ID = "QUERY_RULE_ID";
    public static final String QUERY_TYPE = "QUERY_TYPE";
    public static final String QUERY_ORDER = "QUERY_ORDER";
    public static final String BASE_TABLE_NAME = "BASE_TABLE_NAME";
    public static final String IS_GROUP_BY="IS_GROUP_BY";
    public static final String GROUP_BY_ORDER="GROUP_BY_ORDER";
    public static final String SOURCE_COLUMN_ID="SOURCE_COLUMN_ID";
    public static final String COLUMN_FUNCTION="COLUMN_FUNCTION";
    public static final String SORT_ORDER = "SORT_ORDER";
    public static final String OPERATION_ID = "OPERATION_ID";
    public static final String OPERATION_CLASS_NAME = "CLASS_NAME";
    public static final String OPERATION_CODE = "OPERATION_CODE";
    public static final String OUTPUT_COLUMN_ID = "OUTPUT_COLUMN_ID";
    public static final String SELECT_COLUMN_ID = "SELECT_COLUMN_ID";
    public static final String COLUMN_ACTION = "COLUMN_ACTION";
    public static final String OPERATION_TYPE = "OPERATION_TYPE";
    public static final String OUTPUT_COLUMN_NAME = "OUTPUT_COLUMN_NAME";
    public static final String COLUMN_TYPE = "COLUMN_TYPE";
    public static final String IS_UNIQUE_COLUMN = "IS_UNIQUE_COLUMN";
    public static final String QUERY_NAME = "QUERY_NAME";
    public static final String ALIAS = "ALIAS";
    public static final String CUSTOM_PARAMS = "CUSTOM_PARAMS";
    public static final String ACTION_ORDER = "ACTION_ORDER";
    public static final String ORDER = "ORDER";

    /**
     * ProfileQuery and QueryProfileUtil compare only against ES_QUERY. A stored QUERY_TYPE of 2,
     * or of any other value besides 1, is handled as a DB query.
     */
    public static final int ES_QUERY = 1;
    public static final int SQL_QUERY = 2;
    /**
     * These are column-role codes. They reuse the values 1 and 2 but are a separate set from the
     * query-type codes above.
     */
    public static final int ANCHOR_COLUMN = 1;
    public static final int ACTION_COLUMN = 2;


}
