/*
 * Holds table and column name strings for building queries. Each nested class covers one table,
 * with TABLE giving the table name and the other fields its columns. UNIQUE_ID sits at top level;
 * APFUserUtil, for example, uses it as a column of the per-application user base table.
 */
package com.calvodex.wsmfw.apf.common.util;

public class TableNameConstants 
{
	public static final String UNIQUE_ID = "UNIQUE_ID";
	/**
	 * Unlike the two classes below, this one is declared static, so it may hold any kind of static
	 * member; its constants are read as TableNameConstants.AAAUSER.X.
	 */
	public static final class AAAUSER
    {

        public static final String USER_ID = "USER_ID";
        public static final String TABLE = "AaaUser";
        public static final String USER_NAME = "USER_NAME";
        public static final String FIRST_NAME = "FIRST_NAME";
        public static final String LAST_NAME = "LAST_NAME";
        public static final String MOBILE = "MOBILE";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String COUNTRY = "COUNTRY";
        public static final String EMAIL = "EMAIL";
        public static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
        public static final String CREATED_TIME = "CREATED_TIME";
        public static final String STATUS = "STATUS";
        public static final String LOGIN_NAME = "LOGIN_NAME";
        public static final String DEPARTMENT = "DEPARTMENT";
        public static final String ADDRESS = "ADDRESS";
        public static final String EMPLOYEE_ID = "EMPLOYEE_ID";
        public static final String TITLE = "TITLE";
        public static final String IS_DELETED = "IS_DELETED";
        public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
        public static final String IS_USER_LICENSED = "IS_USER_LICENSED";
        public static final String ROLE = "ROLE";
        public static final String ZUID = "ZUID";
        public static final String CREATED_BY = "CREATED_BY";
        public static final String PRIMARY_APP_CONFIG_ID="PRIMARY_APP_CONFIG_ID";
        public static final String USER_STATUS="USER_STATUS";
    }

	/**
	 * An inner (non-static) class, but its fields are compile-time constants, which inner classes
	 * may declare as static, so they are read as TableNameConstants.NamingFormat.TABLE with no
	 * enclosing instance. Adding a non-constant static member here would need Java 16 or later.
	 */
	public final class NamingFormat
	{
	 public static final String TABLE = "APFNamingFormat";
	 public static final String ID = "FORMAT_ID";
	 public static final String DISPLAY_NAME = "FORMAT_DISPLAY_NAME";
	 public static final String VALUE = "FORMAT_VALUE";
	 public static final String RESTRICTED_LENGTH = "RESTRICTED_LENGTH";
	 public static final String REMOVE_UMLAUTS = "REMOVE_UMLAUTS";
	 public static final String REMOVE_CHARACTERS = "REMOVE_CHARACTERS";
	 public static final String REMOVAL_CHARACTERS = "REMOVAL_CHARACTERS";
     public static final String EXAMPLE_VALUE = "EXAMPLE_VALUE";
	}

	/**
	 * Also an inner class holding only String constants, so it falls under the same rule as
	 * NamingFormat.
	 */
	public final class APFATTRIBUTESPROPS
	{
	 public static final String TABLE = "APFAttributesProps";
	 public static final String ATTRIBUTE_ID= "ATTRIBUTE_ID";
	 public static final String INBOUND_CONVERSION_METHOD = "INBOUND_CONVERSION_METHOD";
	 public static final String APP_DEFAULT_VALUE = "APP_DEFAULT_VALUE";
	 public static final String OUTBOUND_CONVERSION_METHOD = "OUTBOUND_CONVERSION_METHOD";
	 public static final String INBOUND_ATTRIBUTE_MODEL = "INBOUND_ATTRIBUTE_MODEL";

}
}
