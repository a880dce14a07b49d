/*
 * Holds the JSON key names read from search requests, saved-search inputs and the field selector.
 */
package com.calvodex.ads.fw.common.search.constants;

public class SearchRequestConstants {
	/**
	 * SearchRequest reads START_TIME and END_TIME from the nested DATE object and the other keys
	 * from the top level of the request.
	 */
	public static final String REQUEST="request",OPERATION="OPERATION",START_FROM="FROM",LIMIT="LIMIT",QUERY="QUERY",
			RANGE="RANGE",TIMEZONE="TIMEZONE",DATE="DATE",START_TIME="startTime",END_TIME="endTime",IS_TOP_DATA="IS_TOP_DATA",
	VIEW_FIELD="VIEWFIELD";
	
	/**
	 * Constants for saved search.
	 */
	public static final String SS_INPUTS="INPUTS",SS_SID="SID",SS_SEARCH_NAME="SEARCH_NAME",
			SS_CRITERIA_TYPE="CRITERIA_TYPE",SS_BASIC_CRITERIA="BASIC_CRITERIA",SS_SELECTED_LOGTYPES="LOGTYPE",
			SS_ADVFORMATTED_CRITERIA="ADV_FORMATTED_CRITERIA",SS_SELECTED_FIELDS="SELECTED_FIELDS",
			SS_ALL_LOGTYPES="ALL_LOGTYPES";
	
	/**
	 * Constants for fieldselector.
	 */
	
	public static final String FS_SELECTED_FIELDS="SELECTED_FIELDS";
	
	/**
	 * Read from the nested DATE object, like START_TIME and END_TIME.
	 */
	public static final String DATE_TIME_FILTER="dateTimeFilter";
}
