/*
 * Column names shared by the JSON objects and the database rows, plus the two table names. Because
 * the same string serves as a JSON key and a row column, the handler builds JSON from rows without
 * renaming. HAS_FILTER and STATUS are not used by the shown classes.
 */
package com.calvodex.ads.fw.logforward;

public class LogForwardConstants {
	public static final String HAS_FILTER="HAS_FILTER";
	public static final String IS_ENABLED="IS_ENABLED";
	public static final String STATUS="STATUS";
	public static final String CONFIG_ID="CONFIG_ID";
	public static final String FORWARDER_NAME="FORWARDER_NAME";
	public static final String FORWARDER_CLASS="FORWARDER_CLASS";
	public static final String HOST="HOST";
	public static final String PORT="PORT";
	public static final String IS_DEFAULT="IS_DEFAULT";
	public static final String PARAM_NAME="PARAM_NAME";
	public static final String PARAM_VALUE="PARAM_VALUE";
	public static final String PARAMS="PARAMS";
	public static final String CONFIG_TABLE_NAME="ADSLogForwardConfig";
	public static final String CONFIG_PARAMS_TABLE_NAME="ADSLogForwardConfigParams";
	public static final String TYPE="TYPE";
}
