/*
 * Holds string constants for export column names, each equal to its own constant name: one group
 * for the export definition (id, extra parameters, frequency, time type, format) and one for
 * export history rows (id, download path, start and end time, extra criteria).
 */
package com.calvodex.ads.fw.onpremise.export.constants;

public class ExportColumnNameConstants
{
	//Export Data columns
	public static final String EXPORT_ID = "EXPORT_ID";
    public static final String ADDITIONAL_PARAMS = "ADDITIONAL_PARAMS";
	public static final String EXPORT_FREQUENCY = "EXPORT_FREQUENCY";
	public static final String EXPORT_TIME_TYPE     =    "EXPORT_TIME_TYPE";
	public static final String   EXPORT_FORMAT  =   "EXPORT_FORMAT";
	
	//Export History Starts Here
	public static final String HISTORY_ID            =    "HISTORY_ID";
	public static final String DOWNLOAD_PATH        =   "DOWNLOAD_PATH";
	public static final String EXPORT_START_TIME           =    "EXPORT_START_TIME";
	public static final String EXPORT_END_TIME      =   "EXPORT_END_TIME";
	public static final String ADDITIONAL_CRITERIA     =    "ADDITIONAL_CRITERIA";
	//ends here
}
