/*
 * Holds the integer status codes passed to BaseStatusCode.getBaseStatusCode. They are written in
 * hexadecimal, matching how getStatusCode reports them, so 0X03e8 appears as "3e8" and 0X1D05 as
 * "1d05".
 */
package com.calvodex.ads.fw.response;

public final class PredefinedStatusCodes {

	/**
	 * Default for the no-argument BaseStatusCode.getBaseStatusCode() and the fallback code when a
	 * database lookup fails.
	 */
	public static final int    UNDEFINED                    = 0XFFFF;
	public static final int    SUCCESS                      = 0X0000;
	public static final int    ACCESS_DENIED                = 0X1D02;
	public static final int    INVALID_PARAMETERS           = 0X1D03;
	public static final int    REST_API_FAILED              = 0X1D04;
	public static final int    SQL_PROBLEM                  = 0X1D05;
	public static final int    SQL_NO_ROWS                  = 0X1D06;
	public static final int    UNABLE_TO_ADD                = 0X1D07;
	public static final int    UNABLE_TO_UPDATE             = 0X1D08;
	public static final int    UNABLE_TO_DELETE             = 0X1D09;
	
	public static final int    FILE_NOT_FOUND               = 0X1388;

	public static final int	   NOT_INTEGRATED				= 0X03e8;
	public static final int	   NO_PRODUCTS_RUNNING			= 0X03e9;
	public static final int	   UN_SUPPORTED_VERSION			= 0X03ea;

	public static final int    DUPLICATE_ENTRY				= 0X07D0;
	public static final int    SCHEDULE_TIME_LESSER_THAN_SERVER = 0x07D1;

}
