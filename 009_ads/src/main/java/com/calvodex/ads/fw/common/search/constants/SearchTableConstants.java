/*
 * Names the database tables and columns for saved searches and per-user field choices; each nested
 * class gives one table's name followed by its column names.
 */
package com.calvodex.ads.fw.common.search.constants;

public class SearchTableConstants
{
	public final class ADSSAVEDSEARCHES
	{ 
			public static final String TABLE 		= "ADSSavedSearches";
			/**
			 * SAVEDSEARCH_ID is the column name shared by all three saved-search tables, so rows
			 * in the two child tables carry the id of their saved search.
			 */
			public static final String SID 			= "SAVEDSEARCH_ID";
			public static final String USER_ID		= "USER_ID";
			public static final String SEARCH_NAME 	= "SEARCH_NAME";
			public static final String CRITERIA_TYPE= "CRITERIA_TYPE";
			public static final String CRITERIA		= "CRITERIA";
	}
	
	public final class ADSSAVEDSEARCHLOGTYPESVSFIELDS
	{ 
			public static final String TABLE 		= "ADSSavedSearchLogTypesVsFields";
			public static final String ID 			= "SS_VS_FIELD_ID";
			public static final String SID	 		= "SAVEDSEARCH_ID";
			public static final String MAP_ID		= "MAP_ID";
			/**
			 * ORDER maps to the column PRIORITY, here and in ADSLOGTYPEVSFIELDVSUSER.
			 */
			public static final String ORDER		= "PRIORITY";
	}
	public final class ADSSAVEDSEARCHLOGTYPES
	{ 
			public static final String TABLE 		= "ADSSavedSearchLogTypes";
			public static final String ID 			= "SS_VS_LOGTYPE_ID";
			public static final String SID	 		= "SAVEDSEARCH_ID";
			public static final String LOGTYPE_ID		= "LOGTYPE_ID";
	}
	public final class ADSLOGTYPEVSFIELDVSUSER
	{ 
			public static final String TABLE 		= "ADSLogTypeVsFieldVsUser";
			public static final String ID 			= "ID";
			public static final String USER_ID	 	= "USER_ID";
			/**
			 * MAP_ID is also a column of ADSSAVEDSEARCHLOGTYPESVSFIELDS, so both field tables
			 * refer to fields by the same column name.
			 */
			public static final String MAP_ID		= "MAP_ID";
			public static final String ORDER		= "PRIORITY";
	}	
}
