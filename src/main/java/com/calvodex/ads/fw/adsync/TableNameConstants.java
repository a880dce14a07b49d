/*
 * Holds table and column name strings for the AD sync tables, with one nested class per table. In
 * each class TABLE is the table name, and every other field is a column name whose value equals
 * the field name.
 */
package com.calvodex.ads.fw.adsync;

public class TableNameConstants
{
	/**
	 * Columns of the sync settings table.
	 */
	public final class ADSADSYNCSETTINGS
	{
		public static final String TABLE = "ADSADSyncSettings";
		public static final String FULL_REFRESH_INTERVAL = "FULL_REFRESH_INTERVAL";
		public static final String LISTENER_IMPL_CLASS_NAME = "LISTENER_IMPL_CLASS_NAME";
		public static final String SYNC_RETRIEVAL_METHOD = "SYNC_RETRIEVAL_METHOD";
	}
	
	/**
	 * Names the ADSADSyncTables table with two of its columns.
	 */
	public final class ADSADSYNCTABLES
	{
		public static final String TABLE = "ADSADSyncTables";
		public static final String OBJECT_TYPE = "OBJECT_TYPE";
		public static final String TABLE_NAME = "TABLE_NAME";
	}
	
	/**
	 * Columns of ADSADSyncObjects, which include the owning domain, object type, search settings
	 * and enable flags.
	 */
	public final class ADSADSYNCOBJECTS
	{
		public static final String TABLE = "ADSADSyncObjects";
		public static final String OBJECT_ID = "OBJECT_ID";
		public static final String DOMAIN_ID = "DOMAIN_ID";
		public static final String OBJECT_TYPE = "OBJECT_TYPE";
		public static final String SEARCH_STRING = "SEARCH_STRING";
		public static final String IS_ENABLED = "IS_ENABLED";
		public static final String IS_FULL_REFRESEH_ENABLED = "IS_FULL_REFRESEH_ENABLED";
		public static final String IS_FUNCTIONAL_LEVEL_BASED = "IS_FUNCTIONAL_LEVEL_BASED";
		public static final String PRIORITY_ID = "PRIORITY_ID";
		public static final String BASE_DN = "BASE_DN";
    	public static final String SEARCH_PREFERENCE = "SEARCH_PREFERENCE";
    	public static final String EXCLUDE_SUBTREE_SEARCH = "EXCLUDE_SUBTREE_SEARCH";
	}
	
	public final class ADSADSYNCOBJATTRIBUTES
	{
		public static final String TABLE = "ADSADSyncObjAttributes";
		public static final String OBJECT_ID = "OBJECT_ID";
		public static final String ATTRIB_LDAP_NAME = "ATTRIB_LDAP_NAME";
	}
	
	/**
	 * Also names ADSADSyncTables and adds UNIQUE_ID to the columns listed in ADSADSYNCTABLES, so
	 * either class resolves to the same table string.
	 */
	public final class ADSADSYCTABLES
	{
		public static final String TABLE = "ADSADSyncTables";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String TABLE_NAME = "TABLE_NAME";
		public static final String OBJECT_TYPE = "OBJECT_TYPE";
	}
	
	/**
	 * Columns of ADSADSyncTableColumns, mapping a column name to an LDAP name under a table ID.
	 */
	public final class ADSADSYNCTABLECOLUMNS
	{
		public static final String TABLE = "ADSADSyncTableColumns";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String TABLE_ID = "TABLE_ID";
		public static final String COLUMN_NAME = "COLUMN_NAME";
		public static final String LDAP_NAME = "LDAP_NAME";
		public static final String IS_UNIQUE = "IS_UNIQUE";
	}
}
