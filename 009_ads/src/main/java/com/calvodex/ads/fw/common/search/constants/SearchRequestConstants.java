/*
 * Holds the JSON key strings used to read a search request; each value is the literal key, so
 * changing a value changes what callers must send.
 */
package com.calvodex.ads.fw.common.search.constants;

public class SearchRequestConstants
{
	public static final String REQUEST           = "request";
	public static final String OPERATION         = "OPERATION";
	/**
	 * START_FROM reads the key FROM, and START_TIME and END_TIME use camel-case keys unlike their
	 * upper-case neighbours; JSON keys are case-sensitive, so these must match exactly.
	 */
	public static final String START_FROM        = "FROM";
	public static final String LIMIT             = "LIMIT";
	public static final String QUERY             = "QUERY";
	public static final String RANGE             = "RANGE";
	public static final String TIMEZONE          = "TIMEZONE";
	public static final String DATE              = "DATE";
	public static final String START_TIME        = "startDate";
	public static final String END_TIME          = "endDate";
	public static final String IS_TOP_DATA       = "IS_TOP_DATA";
	public static final String VIEW_FIELD        = "VIEWFIELD";

	/**
	 * Saved-search keys; SS_SELECTED_FIELDS and FS_SELECTED_FIELDS share the value
	 * SELECTED_FIELDS, so one JSON object cannot hold both separately.
	 */
	public static final String SS_INPUTS                  = "INPUTS";
	public static final String SS_SID                     = "SID";
	public static final String SS_SEARCH_NAME             = "SEARCH_NAME";
	public static final String SS_CRITERIA_TYPE           = "CRITERIA_TYPE";
	public static final String SS_BASIC_CRITERIA          = "BASIC_CRITERIA";
	/**
	 * The selected log types of a saved search are read from the key LOGTYPE.
	 */
	public static final String SS_SELECTED_LOGTYPES       = "LOGTYPE";
	public static final String SS_ADVFORMATTED_CRITERIA   = "ADV_FORMATTED_CRITERIA";
	public static final String SS_SELECTED_FIELDS         = "SELECTED_FIELDS";
	public static final String SS_ALL_LOGTYPES            = "ALL_LOGTYPES";
	
	public static final String FS_SELECTED_FIELDS         = "SELECTED_FIELDS";
}
