/*
 * Holds the numeric codes passed to the BaseStatusCode factories. Each one selects a row of the
 * ADSResponseStatusCodes table by value, and ResponseBuilder sends it to clients as a lowercase
 * hex string. UNDEFINED is the fallback used when a table lookup fails or a custom status message
 * is null. The codes are grouped in ranges such as 0x1D0x, 0x03Ex, 0x07Dx and 0xEA6x, while the
 * auto-allocation block uses small values starting at zero.
 */
package com.calvodex.ads.fw.common.response;

/**
 * Used for assigning status codes throughout the application.
 */
public class PredefinedStatusCodes {

	/**
	 * 65535 - 0xFFFF
	 */
	public static final int UNDEFINED = 0xFFFF;

	/**
	 * This is the default status set by the ResponseBuilder constructor, and it is rendered as
	 * STATUS_CODE "0".
	 */
	public static final int SUCCESS = 0x0000;

	/**
	 * 7425 - 1D01 | Base Status Code
	 */
	public static final int PARTIAL_SUCCESS = 0x1D01;

	/**
	 * 7426 - 1D02 | Base Status Code
	 */
	public static final int ACCESS_DENIED = 0x1D02;

	/**
	 * 7427 - 1D03
	 */
	public static final int INVALID_PARAMETERS = 0x1D03;

	/**
	 * 7428 - 1D04
	 */
	public static final int REST_API_FAILED = 0x1D04;
	
	/**
	 * 7429 - 1D05
	 */
	public static final int SQL_PROBLEM = 0x1D05;

	/**
	 * 7430 - 1D06 
	 */
	public static final int SQL_NO_ROWS = 0x1D06;

	/**
	 * 7431 - 1D07
	 */
	public static final int UNABLE_TO_ADD = 0x1D07;

	/**
	 * 7432 - 1D08
	 */
	public static final int UNABLE_TO_UPDATE = 0x1D08;

	/**
	 * 7433 - 1D09
	 */
	public static final int UNABLE_TO_DELETE = 0x1D09;

	/**
	 * 5000 - 1388
	 */
	public static final int FILE_NOT_FOUND = 0x1388;

	/**
	 * 5001 - 1389
	 */
	public static final int NO_DRIVE_SPACE = 0x1389;

	/**
	 * 1000 - 03E8
	 */
	public static final int NOT_INTEGRATED = 0x03E8;

	/**
	 * 1001 - 03E9
	 */
	public static final int NO_PRODUCTS_RUNNING = 0x03E9;

	/**
	 * 1002 - 03EA
	 */
	public static final int UN_SUPPORTED_VERSION = 0x03EA;

	/**
	 * 1003 - 03EB
	 */
	public static final int RESOURCE_MISSING = 0x03EB;

	/**
	 * 2000 - 07D0
	 */
	public static final int DUPLICATE_ENTRY = 0x07D0;

	/**
	 * 2001 - 07D1
	 */
	public static final int SCHEDULE_TIME_LESSER_THAN_SERVER = 0x07D1;

	/**
	 * 10000 - 2710
	 */
	public static final int WIDGET_LIMIT_EXCEEDED = 0x2710;
	
	/**
	 * 20000 - 4E20
	 */
	public static final int URL_THROTTLE_LIMIT_EXCEED = 0x4E20;
	
	/**
	 * 9000 - 2328
	 */
	public static final int FAVOURITES_LIMIT_EXCEED = 0x2328;

	/* AutoAllocation Specific Status Code start */
	public static final long ALLOCATED = 0x0000;
	/**
	 * These are long and so reach the Long factory overloads. Their values 0x0000 to 0x0012 are
	 * equal to small codes elsewhere; ALLOCATED equals SUCCESS, for example. Looking up equal
	 * values hits the same cache entry and table row.
	 */
	public static final long ALLOCATING = 0x0001;
	public static final long DISABLED = 0x0002;
	public static final long NEED_TO_ALLOCATE = 0x0003;
	public static final long DID_NOT_MATCH_POLICY = 0x0004;
	public static final long DEVICE_COUNT_LIMIT_EXCEEDED = 0x0005;
	public static final long STORAGE_LIMIT_EXCEEDED = 0x0006;
	public static final long CANNOT_RUN_AA_ON_DEL_DEVICE = 0x0007;
	public static final long SERVICE_UNAVAILABLE = 0x0008;
	public static final long AUTHENTICATION_FAILED = 0x0009;
	public static final long UNABLE_TO_REACH_DEVICE = 0x000A;
	public static final long SA_ELA_NOT_FOUND = 0x000B;
	public static final long COMPONENT_NOT_FOUND = 0x000C;
	public static final long AUTO_ALLOC_POLICY_NOT_DEFINED = 0x000D;
	public static final long AUTO_ALLOC_TASK_NOT_RAN_FOR_DEVICE = 0x000E;
	public static final long UNABLE_TO_TRIGGER_AUTO_ALLOC = 0x000F;
	public static final long DEVICE_NOT_FOUND = 0x0010;
    public static final long NO_DOMAIN_AND_WORKGROUP_FOUND = 0x0011;
	public static final long COMPONENT_NOT_ACTIVATED = 0x0012;
	/* AutoAllocation Specific Status Code end */



	public static final int MANAGED_SERVER_DOWN = 0xEA61;//60001

	public static final int DOMAIN_NOT_CONFIG_IN_MS = 0xEA62;//60002
	
	public static final int WKG_NOT_CONFIG_IN_MS = 0xEA63;//60003
	
	public static final int UNREACHABLE_SERVER =  0xEA64; //60004
	 
	public static final int MANAGED_SERVER_NOT_FOUND = 0xEA65;//60005
	
	public static final int NO_MANAGED_SERVER_FOUND = 0xEA66;//60006
	
	public static final int UNABLE_TO_ADD_DEVICE_IN_MS = 0xEA67;//60007

	/**
	 * INVALID_DOMAIN and the two license mismatch codes sit apart from the other ranges, in 0x1Bxx
	 * and 0x1F4x.
	 */
	public static final int INVALID_DOMAIN = 0x1B01;//6913
	
	public static final int SS_ELA_LICENSE_PRODUCT_CATEGORY_MISMATCH = 0x1F43; //8003

	public static final int DS_ELA_LICENSE_PRODUCT_CATEGORY_MISMATCH = 0x1F44; //8004
}
