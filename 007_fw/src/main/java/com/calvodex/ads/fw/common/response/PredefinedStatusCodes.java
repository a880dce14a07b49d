/*
 * Holds int status codes grouped by area, used by BaseStatusCode as lookup keys and shown in hex
 * by its getStatusCode. The framework itself uses UNDEFINED as the fallback and SUCCESS as the
 * default status of a new ResponseBuilder.
 */
package com.calvodex.ads.fw.common.response;

public final class PredefinedStatusCodes {

	/*Undefined error code*/
	public static final int UNDEFINED = 0xFFFF;

	/**
	 * Zero renders as hex "0" in STATUS_CODE.
	 */
	public static final int SUCCESS = 0x0000;

	//General error code
	public static final int ACCESS_DENIED = 0x1D02;

	public static final int INVALID_PARAMETERS = 0x1D03;
	public static final int REST_API_FAILED = 0x1D04;

	public static final int SQL_PROBLEM = 0x1D05;
	public static final int SQL_NO_ROWS = 0x1D06;
	public static final int UNABLE_TO_ADD = 0x1D07;
	public static final int UNABLE_TO_UPDATE = 0x1D08;
	public static final int UNABLE_TO_DELETE = 0x1D09;
	public static final int FILE_NOT_FOUND = 0x1388;

	//Integration error Code
	public static final int NOT_INTEGRATED = 0x03E8;
	public static final int NO_PRODUCTS_RUNNING = 0x03E9;
	public static final int UN_SUPPORTED_VERSION = 0x03EA;

	//Duplication error Code

	public static final int DUPLICATE_ENTRY = 0x07D0;
	public static final int SCHEDULE_TIME_LESSER_THAN_SERVER = 0x07D1;
}
