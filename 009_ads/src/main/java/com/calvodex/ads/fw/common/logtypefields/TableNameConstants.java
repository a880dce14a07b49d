/*
 * Holds table and column names for the log type schema, with one nested class per table: a TABLE
 * name followed by that table's column names. LogtypeFieldUtil builds its queries, criteria and
 * joins from these strings, so each value here must match the schema it queries.
 */
package com.calvodex.ads.fw.common.logtypefields;

public class TableNameConstants {

	
	/**
	 * These column names are also the JSON keys that formatLogtypeDetails writes, since it reads
	 * the row by the same literal strings.
	 */
	public final class ADSLOGTYPES
	{
		public static final String TABLE = "ADSLogTypes";

		public static final String LOGTYPE_ID = "LOGTYPE_ID";
		public static final String NAME = "NAME";
		public static final String IS_PREDEFINED = "IS_PREDEFINED";
		public static final String PRIORITY = "PRIORITY";
		public static final String SERVER_VALUE = "SERVER_VALUE";
	}

	/**
	 * The mapping table links a log type to a field. LOGTYPE_ID and FIELD_ID are the keys joined
	 * against ADSLogTypes and ADSFields.
	 */
	public final class ADSLOGTYPEVSFIELDS
	{
		public static final String TABLE = "ADSLogTypeVsFields";

		public static final String MAP_ID = "MAP_ID";        //NO I18N
		public static final String LOGTYPE_ID = "LOGTYPE_ID";        //NO I18N
		public static final String FIELD_ID = "FIELD_ID";        //NO I18N
		public static final String LOG_FIELD_ID = "LOG_FIELD_ID";
		public static final String IS_VIEW_FIELD = "IS_VIEW_FIELD";  //NO I18N
		public static final String PRIORITY = "PRIORITY";            //NO I18N
		public static final String IS_INDEXED_FIELD = "IS_INDEXED_FIELD";
		
	}

	public final class ADSFIELDS
	{
		public static final String TABLE = "ADSFields";              //NO I18N

		public static final String FIELD_ID = "FIELD_ID";            //NO I18N
		public static final String NAME = "NAME";
		public static final String IS_PREDEFINED = "IS_PREDEFINED";
		public static final String FIELD_TYPE = "FIELD_TYPE";
		public static final String RUN_TIME_TYPE = "RUN_TIME_TYPE";
	}

    public final class ADSLOGTYPEFIELDVALUEOPTIONS
    {
        public static final String TABLE = "ADSLogTypeFieldValueOptions";     //NO I18N

        public static final String MAP_ID = "MAP_ID";     //NO I18N  
        public static final String INDEX_VALUE = "INDEX_VALUE";     //NO I18N  
        public static final String VIEW_VALUE = "VIEW_VALUE";     //NO I18N  
        public static final String PRIORITY = "PRIORITY";     //NO I18N 
                
    }
}
