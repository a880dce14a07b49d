/*
 * Holds the table and column names for tags and their notes, together with the JSON keys,
 * comparison operators and criteria keys used when tags are requested and returned.
 */
package com.calvodex.ads.fw.common.search.constants;

public class TagConstants 
{
	public final class ADSTAGDETAIL
	{
		public static final String TABLE              = "ADSTagDetails";
		public static final String TAGID              = "TAGID";
		public static final String TAG_NAME           = "TAG_NAME";
		public static final String TAG_CRITERIA       = "TAG_CRITERIA";
		public static final String USER_ID            = "USER_ID";
	}
	
	public final class ADSTAGNOTE
	{
		/**
		 * TAGID and USER_ID repeat the column names of ADSTagDetails, so notes share the tag's id
		 * and user columns under the same names.
		 */
		public static final String TABLE              = "ADSTagNote";
		public static final String NOTE_ID            = "NOTE_ID";
		public static final String TAG_NOTE           = "TAG_NOTE";
		public static final String ADDED_BY           = "ADDED_BY";
		public static final String ADDED_ON           = "ADDED_ON";
		public static final String TAGID              = "TAGID";
		public static final String USER_ID            = "USER_ID";
	}
	
	/**
	 * Response keys; these are upper case except where they share a value with the request keys,
	 * such as NAME, NOTE and ID.
	 */
	public final class RESPONSE
	{
		public static final String NAME               = "NAME";
		public static final String ID                 = "ID";
		public static final String IS_EDITABLE        = "IS_EDITABLE";
		public static final String TAG_NAME           = "TAG_NAME";
		public static final String NOTES              = "NOTES";
		public static final String NOTE               = "NOTE";
		public static final String USER               = "USER";
		public static final String NOTE_ID            = "NOTE_ID";
		public static final String CRITERIA           = "CRITERIA";
		public static final String FIELD              = "FIELD";
		public static final String COMPARATOR         = "COMPARATOR";
		public static final String NOTE_DETAILS       = "NOTE_DETAILS";
		public static final String TAG                = "TAG";
		public static final String TAGS               = "TAGS";
		public static final String TAG_ALL_TAGS       = "ALL_TAGS";

	}
	
	/**
	 * The request names a tag as TAG_ID, while the table column is TAGID; the two strings differ,
	 * so the value must be moved between them explicitly.
	 */
	public final class REQUEST
	{
		public static final String REQUEST            = "REQUEST";
		public static final String OPERATION          = "OPERATION";
		public static final String CIRTERIA           = "CRITERIA";
		public static final String TABLE_NAME         = "TABLE_NAME";
		public static final String COLUMN_NAME        = "COLUMN_NAME";
		public static final String VALUE              = "VALUE";
		public static final String NAME               = "NAME";
		public static final String NOTE               = "NOTE";
		public static final String USER_INFO          = "USER_INFO";
		public static final String TAG_ID             = "TAG_ID";
		public static final String FIELD_NAME         = "FIELD_NAME";
		public static final String FIELD_VALUE        = "FIELD_VALUE";
		public static final String COMPARATOR         = "COMPARATOR";
		public static final String ID                 = "ID";
	}
	
	/**
	 * Comparator strings: four are symbols and two are phrases containing a space, for example
	 * "starts with", so any match must compare the whole string.
	 */
	public final class OPERATORS{
		public static final String EQUALS      = "=";
		public static final String NOT_EQUALS  = "!=";
		public static final String GREATER_THAN= ">";
		public static final String LESS_THAN   = "<";
		public static final String STARTS_WITH = "starts with";
		public static final String ENDS_WITH   = "ends with";
	}
	
	/**
	 * Keys for a criteria JSON structure, shortened in lower or camel case, for example "isArr"
	 * and "condi"; they must be used exactly as written.
	 */
	public final class CriteriaConstants
	{
		public static final String LOGIC       = "logic";
		public static final String IS_ARRAY    = "isArr";
		public static final String CRITERIA    = "crit";
		public static final String KEY         = "key";
		public static final String VALUE       = "value";
		public static final String CONDITION   = "condi";
	}
}
