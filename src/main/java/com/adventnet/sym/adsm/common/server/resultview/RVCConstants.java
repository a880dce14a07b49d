/*
 * Holds the shared names and numeric ids of the result-view code: persistence table names, column
 * and query keys, trim sizes, view and custom-view ids, and management action ids. Every field is
 * public static and not final, so an assignment anywhere changes the value for all readers. The
 * ids mix int, Integer and Long types, and the type matters when they are compared, since a Long
 * never equals an Integer.
 */
package com.adventnet.sym.adsm.common.server.resultview;

public class RVCConstants {

	/**
	 * The first ten names are shared with rvTableModelColumnList1; this 13-name list then adds
	 * TRANSFORMER_CLASS, IAMAPP_ID and DATA_HANDLER_TYPE. These are the same attribute keys that
	 * RVHandler writes into each column's JSON.
	 */
	public static String[] rvTableModelColumnList = { "ATTRIB_DISP_NAME",
			"ATTRIB_COLUMN_NAME", "ATTRIB_LDAP_NAME", "RELATIONAL_TYPE",
			"ATTRIB_ID", "TABLE_NAME", "IS_SORT", "SHOW_SEARCH", "TRIM_SIZE",
			"ONCLICK_SCRIPT", "TRANSFORMER_CLASS","IAMAPP_ID", "DATA_HANDLER_TYPE" };

	/**
	 * This 11-name variant ends with COLUMN_ALIAS_NAME in place of the transformer, app and
	 * handler-type entries, so code indexing by position must not mix the two lists.
	 */
	public static String[] rvTableModelColumnList1 = { "ATTRIB_DISP_NAME",
			"ATTRIB_COLUMN_NAME", "ATTRIB_LDAP_NAME", "RELATIONAL_TYPE",
			"ATTRIB_ID", "TABLE_NAME", "IS_SORT", "SHOW_SEARCH", "TRIM_SIZE",
			"ONCLICK_SCRIPT","COLUMN_ALIAS_NAME"};

	/**
	 * RVHandler names ADSMRVSubTabConfiguration, ADSMSummaryFilter and ADSMRVToQueryMapping with
	 * its own string literals rather than these fields. Changing a value here therefore does not
	 * redirect those lookups.
	 */
	public static String RVCONFIG_TABLE = "ADSMRVConfiguration";
	public static String RVSUBTABCONFIG_TABLE = "ADSMRVSubTabConfiguration";
	public static String RVSUMMARYFILTER_TABLE = "ADSMSummaryFilter";
	public static String RVMENUDETAILS_TABLE = "ADSMRVMenuDetails";
	public static String RVCOMMONATTRIMAPPING_TABLE = "ADSMSubTabAttributeMapping";
	public static String RVTOQUERYMAPPING_TABLE = "ADSMRVToQueryMapping";
	public static String RVTOOBJECTMAPPING_TABLE = "ADSMRVToObjectTypeMapping";
	public static String RVTOMENUMAPPING_TABLE = "ADSMRVToMenuMapping";
	public static String RVTOVIEWCOLUMNS_TABLE = "ADSMRVToViewColumns";
	public static String SELECTSQLSTRING_TABLE = "SelectSQLString";

	public static String FILTER_ID = "FILTER_ID";
	public static String ATTRIB_ID = "ATTRIB_ID";
	public static String OBJECT_ID = "OBJECT_ID";
	public static String IS_UNION = "IS_UNION";
	public static String COLUMN_ALIAS_NAME = "COLUMN_ALIAS_NAME";
	public static String UNIQUE_ATTRIB_ID = "UNIQUE_ATTRIB_ID";
	public static String RV_MENU_ID = "RV_MENU_ID";
	public static String QUERY_ID = "QUERY_ID";
	public static String QUERY_KEY = "QUERY_KEY";
	/**
	 * The field name and its value differ: the stored key is REPORT_GENERATION_ID.
	 */
	public static String GENERATION_ID = "REPORT_GENERATION_ID";
	public static String UNION_INNER_QUERY_KEY = "All_Union_Query";
	public static String SUMMARY_VIEW_COUNT_QUERY_KEY = "SUMMARYVIEW_COUNT_QUERY";
	public static String TAB_COUNT_QUERY = "Tab_Count_Query";

	/**
	 * These are plain character or item counts, and RVHandler does not read them. Its
	 * WAADUserStatus column branch writes a fixed TRIM_SIZE of 30 instead.
	 */
	public static int RVC_COLUMN_LIMIT_SIZE = 5;
	public static int RVC_OP_FILTERS_LIST_TRIM_SIZE = 15;
	public static int RVC_OP_FILTERS_TEXT_TRIM_SIZE = 32;
	public static int RVC_MEMBER_OF_VALUE_TRIM_SIZE = 15;

	public static int ADV_SCHEDULER_HISTORY_VIEW_ID = 113;

	/**
	 * These custom-view ids are Long. RVC_VIEW_DELAYED_TASK_ALL_CV_ID (226L) has the same number
	 * as O365_CRT_USER_RVC_ID (226), but equals() keeps them apart because the types differ.
	 */
	public static Long RVC_VIEW_SCHEDULE_CV_ID = 21L;
	public static Long RVC_VIEW_ADV_SCHEDULE_CV_ID = 31L;
	public static Long RVC_VIEW_SCHEDULE_HISTORY_CV_ID = 22L;
	public static Long RVC_VIEW_ADV_SCHEDULE_HISTORY_CV_ID = 32L;
	public static Long RVC_VIEW_MGMT_AUTOMATION_CV_ID = 35L;
	public static Long RVC_VIEW_AUTOMATION_POLICY_CV_ID = 36L;

	public static Long RVC_VIEW_DELAYED_TASK_ALL_CV_ID = 226L;
	public static Long RVC_VIEW_DELAYED_TASK_FAILED_CV_ID = 238L;
	public static Long RVC_VIEW_DELAYED_TASK_CV_ID = 239L;

	public static Integer NORMAL_SCHEDULER_RVC_ID = 101;
	public static Integer DETAILED_SCHEDULER_RVC_ID = 102;
	public static Integer MGMT_AUTOMATION_RVC_ID = 111;
	public static Integer AUTOMATION_POLICY_RVC_ID = 112;
	public static Integer MGMT_AUTOMATION_VIEW_ID = 121;
	/**
	 * The value 102 is also used by DETAILED_SCHEDULER_RVC_ID, so code that matches on the number
	 * alone cannot tell the two apart.
	 */
	public static Integer AUTOMATION_POLICY_RV_TAB_ID = 102;
	public static Integer FILE_SERVER_MGMT_RVC_ID = 151;
	public static Integer FSM_PERMISSION_PREVIEW_RVC_ID = 150;

	public static int OUTPUT_FILTER_QUERY_RANGE = 8;
	
	public static Integer FC_BUC_RVC_ID = 201;
	public static Integer FC_BOC_RVC_ID = 202;
	public static Integer FC_BCC_RVC_ID = 204;
	public static Integer FC_BGC_RVC_ID = 205;
	public static Integer FC_BCPC_RVC_ID = 206;
	public static Integer FC_BUM_RVC_ID = 207;
	public static Integer FC_BSMC_RVC_ID = 208;

	public static Integer O365_LIC_MGMT_RVC_ID = 222;
	public static Integer O365_LIC_MGMT_RESULT_RVC_ID = 223;
	public static Integer O365_CRT_USER_RVC_ID = 226;
	public static Integer O365_CRT_USER_RESULT_RVC_ID = 227;
	public static Integer O365_REMOTE_USER_RVC_ID = 228;
	public static Integer O365_REMOTE_USER_RESULT_RVC_ID = 229;
	public static Integer O365_MAILBOX_DELE_RVC_ID = 230;
	public static Integer O365_MAILBOX_DELE_RESULT_RVC_ID = 231;
	public static Integer O365_HIDE_LISTS_RVC_ID = 232;
	public static Integer O365_HIDE_LISTS_RESULT_RVC_ID = 233;
	public static Integer O365_EMAIL_STR_LIMITS_RVC_ID = 234;
	public static Integer O365_EMAIL_STR_LIMITS_RESULT_RVC_ID = 235;
	public static Integer O365_LIT_HOLD_RVC_ID = 239;
	public static Integer O365_LIT_HOLD_RESULT_RVC_ID = 240;
	public static Integer O365_PROXY_ADDRESSES_RVC_ID = 241;
	public static Integer O365_PROXY_ADDRESSES_RESULT_RVC_ID = 242;
	
	public static Integer O365_IN_PLACE_ARCHIVE_RVC_ID = 243;
	public static Integer O365_IN_PLACE_ARCHIVE_RESULT_RVC_ID = 244;

	public static Integer DELAYED_TASK_ALL_RVC_ID = 245;
	public static Integer DELAYED_TASK_FAILED_RVC_ID = 246;
	public static Integer DELAYED_TASK_RVC_ID = 247;

	public static Integer O365_LIC_USER_REPORT_UNIQUE_ID=158;
	public static Integer O365_INACTIVE_USERS_RVC_ID=162;
	// Requester
	// 0.User
	public static Long RV_MGMT_DELETEUSER_ID = 1L;
	/**
	 * Delete, disable and enable IDs are Long, as the management inputs that carry them are
	 * parsed; request IDs are Integer. Keep each type when you compare them.
	 */
	public static Long RV_MGMT_DISABLEUSER_ID = 3L;
	/**
	 * The enable id is 4, one above disable. The computer ids below reverse this order, with
	 * enable 9 and disable 10.
	 */
	public static Long RV_MGMT_ENABLEUSER_ID = 4L;
	public static Integer RV_USER_REQUEST_ID = 6;

	// 1.Computer
	public static Long RV_MGMT_DELETECOMPUTER_ID = 8L;
	/**
	 * Disable is 10 and enable is 9, the reverse of the user ids 3 and 4, so neither can be
	 * derived from the other by a fixed offset.
	 */
	public static Long RV_MGMT_DISABLECOMPUTER_ID = 10L;
	public static Long RV_MGMT_ENABLECOMPUTER_ID = 9L;
	public static Integer RV_COMPUTER_REQUEST_ID = 12;

}
