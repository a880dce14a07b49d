/*
 * Shared string constants: table-name prefixes that get an id appended, as MultiDCHandler does
 * with the recently-changed prefix, and two cache key names for object-class data.
 */
package com.calvodex.ads.fw.onpremise.adsync.contants;

public class OnPremADSyncConstants {
	public static final String MULTIDC_RESULT_TABLE = "MDC_";
	public static final String MULTIDC_FINALLY_PROCESSED_TABLE = "MultiDCResultTemp_";
	public static final String MULTIDC_RECENTLY_CHANGED_UVH_TABLE = "MultiDC_";
	public static final String MULTIDC_DC_RESULT_TABLE = "MULTI_DC_";
	public static final String UVH_TEMP = "UVHTempTable_";
	public static final String ADS_OBJECTS_CACHE = "ADS_OBJECTS_CACHE";
	public static final String ADS_OBJECTS_LIST = "ADS_OBJECTS_LIST";
}
