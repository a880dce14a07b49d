/*
 * Collects the request keys, table names, status words and integer codes used by report
 * generation, and extends the shared constants class so callers reach both sets through one type.
 * The report pool reads GENERATION_ID, GENERATION_TYPE, PARENT_REPORT_NAME and REPORT_NAME as
 * request keys and writes STOPPED as a generation status.
 */
package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.common.CommonConstants;

public class ReportConstants extends CommonConstants {
	public static final String REPORT_GENERATION_ID = "REPORT_GENERATION_ID";
	public static final String GENERATION_ID = "GENERATION_ID";
	public static final String HASH_ID = "HASH_ID";
	public static final String MANAGED = "MANAGED";
	public static final String REPORT_GENERATION_VERSION = "REPORT_GENERATION_VERSION";
	public static final String GENERATION_TYPE = "GENERATION_TYPE";
	public static final String SUCCESS = "SUCCESS";
	/**
	 * Unlike SUCCESS and STOPPED, this value is mixed case, so a case-sensitive comparison matches
	 * only the exact spelling "Started".
	 */
	public static final String STARTED = "Started";
	public static final String STOPPED = "STOPPED";
	public static final String PREV_REPORT_AVAILABLE="PREV_REPORT_AVAILABLE";
	public static final String PARENT_REPORT_NAME = "PARENT_REPORT_NAME";
	public static final String PROXY_REPORT_NAME="PROXY_REPORT_NAME";
	public static final String REPORT_NAME="REPORT_NAME";
	public static final String COMPONENT_TYPE="COMPONENT_TYPE";
	public static final String TIME_PERIOD="TIME_PERIOD";

	/**
	 * These hold plain mixed-case names, not upper-case keys, so they must be used exactly as
	 * spelled.
	 */
	public static final String O365_REPORT_PROFILES = "O365ReportProfiles";
	public static final String O365_MAILBOXES = "O365Mailboxes";
	public static final String O365_REPORTS = "O365Reports";
	public static final String O365_NESTED_GROUP_MEMBERS = "O365NestedGroupMembers";
	public static final String O365_REPORT_UI_COMPONENTS = "O365ReportUIComponents";
	public static final String O365_GROUPS = "O365Groups";
	public static final String O365_USERS = "O365Users";
	public static final String OBJECT_ID = "OBJECT_ID";
	public static final String O365_GROUP_MEMBERS = "O365GroupMembers";

	public static final String MEMBERS_COUNT = "MEMBERS_COUNT";
	public static final String GUEST_COUNT = "GUEST_COUNT";
	public static final String USER_COUNT = "USER_COUNT";
	public static final String GROUP_COUNT = "GROUP_COUNT";

	public static final String IS_DELETED = "IS_DELETED";
	
	/**
	 * Changing the version number only needs this one value changed.
	 */
	public static final int REPORT_GENERATION_CURRENT_VERSION = 1;
	
	/**
	 * Each generation type has its own distinct code, from 1 to 3.
	 */
	public static final int NORMAL_GENERATION = 1;
	public static final int DELTA_GENERATION = 2;
	public static final int UPDATE_SKIPPED_GENERATION = 3;
	
	/**
	 * These two codes are 1 and 4, so the gap between them must not be read as a range.
	 */
	public static final int SOURCE_FOR_REPORT_GENERATION = 1;
	public static final int REPORT_TO_AUDIT_GENERATION = 4;
	
	
}
