/*
 * Holds the six-character module prefixes that the error enums put in front of their two-digit
 * codes. ADSError uses COMMON_ERRORS and ADSInternalError uses INTERNAL_ERRORS. The combined code
 * is eight characters, so keep new prefixes at six characters and unique, or codes from different
 * modules can clash.
 */
package com.calvodex.ads.fw.common.exception;

public interface ErrorModules {
	public static final String INTERNAL_ERRORS = "000000";
	public static final String COMMON_ERRORS = "000001";
	public static final String ZAPP_ERRORS= "000010";
	public static final String APF_COMMON_ERRORS = "000101";
	public static final String PM_COMMON_ERRORS = "000201";
	
	public static final String ID360_COMMON_ERRORS = "090000";
	public static final String LOG360CLOUD_COMMON_ERRORS = "100010";
	public static final String ELA_COMMON_ERRORS = "070011";
	public static final String ADS_TOOLKIT_COMMON_ERRORS = "000400";
	public static final String ADS_TOOLKIT_LEGO_META_ERRORS = "000401";
	public static final String ADS_TOOLKIT_LEGO_DATA_ERRORS = "000402";
	
	/**
	 * Holds four-character product id strings, kept apart from the module prefixes above.
	 */
	public interface ProductIds {
		public static final String ADS_MAIN = "0000";
		public static final String ADS_APF = "0001";
		public static final String ADS_PM = "0002";
		public static final String ADS_IDSAUTHN = "0003";
		public static final String ADS_TOOLKIT = "0004";
		public static final String ID360 = "0900";
		//Log360-Cloud Errors
		public static final String LOG360_CLOUD = "1000";
		//ELA Errors
		public static final String ELA = "0700";
	}
}
