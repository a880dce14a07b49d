/*
 * Defines the numeric status codes that callers pass to BaseStatusCode.getBaseStatusCode, which
 * reads each code's text from the ADSResponseStatusCodes table and renders it for ResponseBuilder.
 * Codes are grouped by numeric range. The int groups and the long group reuse small numbers, so a
 * value only has meaning together with the field it came from.
 */
package com.calvodex.ads.fw.common.response;

public class PredefinedStatusCodes
{

	/**
	 * BaseStatusCode falls back to this same value, 65535, when a code has no table row or its
	 * lookup fails, so an unknown code and an explicit UNDEFINED produce the same undefined entry.
	 */
	public static final int UNDEFINED = 65535;
	/**
	 * ResponseBuilder.isSuccess compares the rendered code with "0". That holds for both hex and
	 * decimal rendering, because zero prints as "0" either way.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILED = -1;
	public static final int PARTIAL_SUCCESS = 7425;
	public static final int ACCESS_DENIED = 7426;
	public static final int INVALID_PARAMETERS = 7427;
	/**
	 * Numbers in this group are not declared in ascending order: this one sits between 7427 and
	 * 7428 in the list but takes 7434, so check the whole group before picking a new value.
	 */
	public static final int RESTRICTED_FILEPATH_ACCESS = 7434;
	public static final int REST_API_FAILED = 7428;
	public static final int SQL_PROBLEM = 7429;
	public static final int SQL_NO_ROWS = 7430;
	public static final int UNABLE_TO_ADD = 7431;
	public static final int UNABLE_TO_UPDATE = 7432;
	public static final int UNABLE_TO_DELETE = 7433;
	public static final int METHOD_INVOCATION_EXCEPTION = 7435;

	public static final int FILE_NOT_FOUND = 5000;
	public static final int NO_DRIVE_SPACE = 5001;

	public static final int NOT_INTEGRATED = 1000;
	public static final int NO_PRODUCTS_RUNNING = 1001;
	public static final int UN_SUPPORTED_VERSION = 1002;
	public static final int RESOURCE_MISSING = 1003;

	public static final int DUPLICATE_ENTRY = 2000;
	public static final int SCHEDULE_TIME_LESSER_THAN_SERVER = 2001;
	public static final int TECHNICIAN_DUPLICATE_ENTRY = 2002;

	public static final int WIDGET_LIMIT_EXCEEDED = 10000;
	public static final int URL_THROTTLE_LIMIT_EXCEED = 20000;
	public static final int FAVOURITES_LIMIT_EXCEED = 11061;
	public static final int VIEW_TAB_LIMIT_EXCEED = 11062;
	public static final int REPORT_CATEGORY_ALTEASTONE = 11000;
	public static final int REPORT_DISABLED = 11063;
	public static final int REPORTS_VIEWS_ATLEASTONE = 11064;
	public static final int REPORTS_INVALID_CONFIGURATION = 11065;

	public final static int INVALID_WIDGET_DATA = 4000;
	public final static int UNABLE_TO_ADD_WIDGET = 4001;
	public final static int UNABLE_TO_EDIT_WIDGET = 4002;
	public final static int WIDGET_CANNOT_BE_UPDATED = 4003;
	public final static int INVALID_HEADER_DATA = 4004;
	public final static int INVALID_CHART_PARAMS = 4005;

	/**
	 * These are long rather than int and run from 0 to 18 in steps of one; ALLOCATED shares the
	 * value 0 with SUCCESS, so the two can only be told apart by which field was used.
	 */
	public static final long ALLOCATED = 0;
	public static final long ALLOCATING = 1;
	public static final long DISABLED = 2;
	public static final long NEED_TO_ALLOCATE = 3;
	public static final long DID_NOT_MATCH_POLICY = 4;
	public static final long DEVICE_COUNT_LIMIT_EXCEEDED = 5;
	public static final long STORAGE_LIMIT_EXCEEDED = 6;
	public static final long CANNOT_RUN_AA_ON_DEL_DEVICE = 7;
	public static final long SERVICE_UNAVAILABLE = 8;
	public static final long AUTHENTICATION_FAILED = 9;
	public static final long UNABLE_TO_REACH_DEVICE = 10;
	public static final long SA_ELA_NOT_FOUND = 11;
	public static final long COMPONENT_NOT_FOUND = 12;
	public static final long AUTO_ALLOC_POLICY_NOT_DEFINED = 13;
	public static final long AUTO_ALLOC_TASK_NOT_RAN_FOR_DEVICE = 14;
	public static final long UNABLE_TO_TRIGGER_AUTO_ALLOC = 15;
	public static final long DEVICE_NOT_FOUND = 16;
	public static final long NO_DOMAIN_AND_WORKGROUP_FOUND = 17;
	public static final long COMPONENT_NOT_ACTIVATED = 18;

	public static final int MANAGED_SERVER_DOWN = 60001;
	public static final int DOMAIN_NOT_CONFIG_IN_MS = 60002;
	public static final int WKG_NOT_CONFIG_IN_MS = 60003;
	public static final int UNREACHABLE_SERVER = 60004;
	public static final int MANAGED_SERVER_NOT_FOUND = 60005;
	public static final int NO_MANAGED_SERVER_FOUND = 60006;
	public static final int UNABLE_TO_ADD_DEVICE_IN_MS = 60007;
	/**
	 * Unlike its neighbours in the 60001 to 60007 run, this code sits well below that range.
	 */
	public static final int INVALID_DOMAIN = 6913;

	public static final int SS_ELA_LICENSE_PRODUCT_CATEGORY_MISMATCH = 8003;
	public static final int DS_ELA_LICENSE_PRODUCT_CATEGORY_MISMATCH = 8004;
	public static final int UNABLE_TO_UPDATE_DEFAULT_ADMIN = 9001;
	public static final int UNKNOWN_ERROR_OCCURED = 9002;
	public static final int UNABLE_TO_UPDATE_LOGGED_IN_USER = 9004;
	public static final int INVALID_TECHNICIAN_PASSWORD = 9005;

}
