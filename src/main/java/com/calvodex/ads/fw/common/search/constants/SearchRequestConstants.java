/*
 * Names the JSON keys and values used in search requests: paging, sorting, time range and grouping
 * for a query, fields of a saved-search request, field selection, REST and bulk markers, and REST
 * paths. The keys mix upper case, camelCase and snake_case, and org.json lookups are
 * case-sensitive, so each must be read through its constant.
 */
package com.calvodex.ads.fw.common.search.constants;

public class SearchRequestConstants
{

	public static final String REQUEST 					= "request";

	/**
	 * The value is FROM, not START_FROM, so a request must carry the key FROM.
	 */
	public static final String START_FROM 				= "FROM";

	public static final String LIMIT 					= "LIMIT";

	public static final String SORT_TYPE 				= "SORT_TYPE";

	public static final String QUERY 					= "QUERY";

	public static final String TIMEZONE 				= "TIMEZONE";

	public static final String DATE 					= "DATE";

	/**
	 * The start and end times use camelCase keys, while the neighbouring paging and query keys are
	 * upper case.
	 */
	public static final String START_TIME 				= "startTime";

	public static final String END_TIME 				= "endTime";

	public static final String IS_TOP_DATA 				= "IS_TOP_DATA";

	public static final String VIEW_FIELD 				= "VIEWFIELD";

	public static final String INTERVAL 				= "interval";

	public static final String IS_LIMIT_RESTRICTED 		= "isLimitRestricted";

	public static final String USER_ID 					= "USER_ID";

	public static final String TIME_FORMAT 				= "TIME_FORMAT";

	/**
	 * The group_by and sort_field keys are snake_case, so they differ from both the upper-case and
	 * the camelCase keys in this class.
	 */
	public static final String GROUP_BY 				= "group_by";

	public static final String SORT_FIELD 				= "sort_field";



	/**
	 * Key Names which is used in Save Search RequestJSONObject
	 */

	public static final String SS_INPUTS 						= "INPUTS";

	public static final String SS_SID 							= "SID";

	public static final String SS_SEARCH_NAME 					= "SEARCH_NAME";

	public static final String SS_CRITERIA_TYPE 				= "CRITERIA_TYPE";

	public static final String SS_BASIC_CRITERIA 				= "BASIC_CRITERIA";

	/**
	 * The selected log types are stored under the singular key LOGTYPE.
	 */
	public static final String SS_SELECTED_LOGTYPES             = "LOGTYPE";

	public static final String SS_ADVFORMATTED_CRITERIA         = "ADV_FORMATTED_CRITERIA";

	public static final String SS_ALL_LOGTYPES                  = "ALL_LOGTYPES";

	public static final String SS_TYPE                      	= "TYPE";

	public static final String SS_SHARED_BY                     = "SHARED_BY";

	public static final String SS_USERS                      	= "USERS";

	public static final String SS_ROLES                      	= "ROLES";

	public static final String SS_SEND_MAIL_NOTIF               = "SEND_MAIL_NOTIF";



	/**
	 * Key Names which is used in Field Selection RequestJSONObject
	 */

	public static final String FS_SELECTED_FIELDS               = "SELECTED_FIELDS";

	public static final String DATE_TIME_FILTER                 = "dateTimeFilter";

	public static final String REST_SEARCH               		= "REST_SEARCH";

	public static final String BULK_SEARCH               		= "BULK_SEARCH";

	public static final String RESPONSE_TYPE               		= "response_type";

	public static final String CLIENT               		    = "client";

	//Bulk search related keys
    public static final String BULK_SEARCH_REQ_ID              = "REQUEST_ID";

    //REST API
    public static final String PATH_REST_EXPORT_SEARCH_API = "/searchRestExport";
    /**
     * Both REST paths begin with a slash and differ in case style: searchRestApi against
     * searchRestExport.
     */
    public static final String PATH_SEARCH_REST_API = "/searchRestApi";

    //ERROR CODE
    public static final String ERROR_CODE = "ErrorCode";

}
