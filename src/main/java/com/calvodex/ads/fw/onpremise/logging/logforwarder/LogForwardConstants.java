/*
 * Holds string keys shared by the forwarder code: names of config and message map entries, table
 * names, fully qualified forwarder class names, and a list of per-forwarder parameter keys.
 * Several values equal literals that SyslogForwarder and SyslogForwardFileConfigHandler read
 * directly, such as "HOST", "PORT", "version", "protocol" and "severity". Changing a value here
 * without changing those literals would make the two disagree.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder;

public class LogForwardConstants {
	public static final String HAS_FILTER = "HAS_FILTER";
	public static final String IS_ENABLED = "IS_ENABLED";
	public static final String STATUS = "STATUS";
	public static final String CONFIG_ID="CONFIG_ID";
	public static final String FORWARDER_NAME="FORWARDER_NAME";
	public static final String FORWARDER_CLASS="FORWARDER_CLASS";
	public static final String HOST="HOST";
	public static final String PORT="PORT";
	public static final String IS_DEFAULT="IS_DEFAULT";
	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String PARAM_VALUE = "PARAM_VALUE";
	public static final String PARAMS = "PARAMS";
	public static final String CONFIG_TABLE_NAME="ADSLogForwardConfig";
	public static final String CONFIG_PARAMS_TABLE_NAME="ADSLogForwardConfigParams";
	public static final String TYPE = "TYPE";
	public static final String SAVE_AS_FILE = "SAVE_AS_FILE";
	/**
	 * Matches SyslogForwarder's package and class name; the file handler loads FORWARDER_CLASS
	 * values with Class.forName, so such a string must match the class exactly.
	 */
	public static final String DEFAULT_SYSLOG_FORWARDER = "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SyslogForwarder";
	public static final String SYSLOG_FORWARDER_CLASS = "SYSLOG_FORWARDER_CLASS"; 
	/**
	 * Forwarder names become prefixes of property keys in the file handler, so this name would
	 * give keys such as "syslogForward_HOST".
	 */
	public static final String SYSLOG_FORWARDER_NAME = "syslogForward"; 
	public static final String SYSLOG_TYPE = "syslog"; 
	public static final String HOST_NAME_SEPARATOR = "hostNameSeparator";
	public static final String VALUE_SUFFIX = "valueSuffix";
	public static final String KEY_PREFIX = "keyPrefix";
	public static final String SEVERITY = "severity";
	public static final String KEY_VALUE_SEPARATOR = "keyValueSeparator";
	public static final String VERSION = "version";
	public static final String PROTOCOL = "protocol";
	public static final String CATEGORIES = "CATEGORIES";
	public static final String DEFAULT_SPLUNK_FORWARDER = "com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SplunkForwarder";
	public static final String SPLUNK_FORWARDER_CLASS = "SPLUNK_FORWARDER_CLASS"; 
	public static final String SPLUNK_FORWARDER_NAME = "splunkForward"; 
	public static final String SPLUNK_TYPE = "splunk";
	public static final String AUTHENTICATION_TOKEN = "authenticationToken";
	public static final String IS_SSL_ENABLED = "SSLEnabled";
	public static final String IS_UPDATE = "IS_UPDATE";
	public static final String POST_URL = "postURL";
	public static final String CENTRALIZED_LOGFORWARD_CONFIG = "CENTRALIZED_LOGFORWARD_CONFIG";
	public static final String FEATURE_NAME = "FEATURE_NAME";
	public static final String ADSFEATURES_TABLE_NAME="ADSFeatures";
	public static final String ADSPRODUCTS_TABLE_NAME="ADSProducts";
	public static final String CONFIG_PARAMS = "CONFIG_PARAMS";
	public static final String PRODUCT_NAME = "PRODUCT_NAME";
	public static final String PRODUCT_ID = "PRODUCT_ID";
	public static final String IS_EMBER = "IS_EMBER";
	public static final String TAG_NAME = "TAG_NAME";
	public static final String DO_ENABLE = "DO_ENABLE";
	public static final String ACCESS_LOGS = "ACCESS_LOGS";
	public static final String DEBUG_LOGS = "DEBUG_LOGS";
	public static final String FORWARDERS = "FORWARDERS";
    /**
     * tcpSend reads this key; the value "true" adds a one-second pause before reconnecting.
     */
    public static final String LOGFORWARDER_WAIT_ON_SOCKET_ERROR = "LOGFORWARDER_WAIT_ON_SOCKET_ERROR";
	
	/**
	 * The last six entries are the CEF header keys read by formatMessageToCEF.
	 * SyslogForwardFileConfigHandler uses its own key list, which has none of them.
	 */
	public static final String[] CONFIG_PARAMS_KEYS = {VALUE_SUFFIX, HOST_NAME_SEPARATOR, POST_URL, CATEGORIES, VERSION, KEY_VALUE_SEPARATOR, SEVERITY, KEY_PREFIX, IS_SSL_ENABLED, AUTHENTICATION_TOKEN, PROTOCOL, PRODUCT_NAME, "cefVersion", "cefDeviceVendor", "cefDeviceVersion", "cefDeviceEventClassId", "cefSeverity", "cefEventDescription"};

}
