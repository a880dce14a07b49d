/*
 * Holds string keys and small integer codes shared by the anomaly detection code, with no behavior
 * of its own. Every field is a compile-time constant, so Java copies each value into the classes
 * that use it, and changing a value means recompiling those classes too.
 */
package com.calvodex.ads.fw.anomalydetection.constants;

public class AnomalyDetectionConstants 
{
	/**
	 * The values beginning with ADS differ in form from the upper-case keys around them, and keys
	 * are grouped beneath the ADS value they follow.
	 */
	public static final String ANOMALY_DETECTION_SOURCE = "ADSAnomalyDetectionSource";
	/**
	 * Most keys have a value identical to their constant name; the ADS-prefixed values and the
	 * ones noted below are the exceptions.
	 */
	public static final String ANOMALY_DETECTION_SOURCE_ID = "ANOMALY_DETECTION_SOURCE_ID";
	
	public static final String SOURCE_TYPE_ID = "SOURCE_TYPE_ID";
	public static final String SOURCE_CRITERIA = "SOURCE_CRITERIA";
	public static final String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
	public static final String IS_ENABLED = "IS_ENABLED";
	public static final String IS_REAL_TIME_CONFIGURED = "IS_REAL_TIME_CONFIGURED";
	
	public static final String ANOMALY_DETECTION_MODEL_TABLE = "ADSAnomalyDetectionModelTable";
	public static final String BASE_MODEL_ID = "BASE_MODEL_ID";
	public static final String MODEL_CONFIG_ID = "MODEL_CONFIG_ID";
	public static final String ENTITY_MAPPING = "ENTITY_MAPPING";
	public static final String FEATURE_LIST = "FEATURE_LIST";
	
	public static final String ACTION_VS_AD_CONFIG_MAPPING = "ADSDetectionRuleActionVsADConfigMapping";
	public static final String MAPPING_ID = "MAPPING_ID";
	public static final String RULE_VS_ACTIONS = "ADSDetectionRuleVsActions";
	public static final String ACTION_ID = "ACTION_ID";
	public static final String ACTION_FIELD_ID = "ACTION_FIELD_ID";
	public static final String UNIQUE_ID = "UNIQUE_ID";
	public static final String RULE_ID = "RULE_ID";
	
	public static final String ANOMALY_DETECTION_UNIQUE_ENTITIES = "ADSAnomalyDetectionUniqueEntities";
	public static final String ENTITY_ID = "ENTITY_ID";
	public static final String ENTITY_TYPE = "ENTITY_TYPE";
	public static final String ENTITY_NAME = "ENTITY_NAME";
	public static final String DOMAIN_ID = "DOMAIN_ID";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String SOURCE = "SOURCE";
	public static final String ACTION_SOURCE_MAPPING = "ADSActionSourceMapping";

	public static final String FIELD_ID = "FIELD_ID";
	public static final String FIELDS = "ADSFields";
	public static final String PIVOT_TYPE_ID = "PIVOT_TYPE_ID";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";

	public static final String ANOMALY_DETECTION_SOURCE_VS_ALERT = "ADSAnomalyDetectionSourceVsAlert";
	public static final String ALERT_ID = "ALERT_ID";
	
	public static final String ANOMALY_DETECTION_SYSTEM_PARAMS = "ADSAnomalyDetectionSystemParams";
	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String PARAM_VALUE = "PARAM_VALUE";
	public static final String TABLE_COL = "TABLE_COL";
	public static final String COL_VALUE = "COL_VALUE";
	public static final String LOG_COL = "LOG_COL";
	public static final String QUERY_CONSTANT = "QUERY_CONSTANT";
	
	/**
	 * Lower-case, unlike the keys around it, so a comparison against it must match that case
	 * unless the caller ignores case.
	 */
	public static final String ENTITY_TYPE_DOMAIN = "domain";
	public static final String SOURCE_ID = "SOURCE_ID";
	public static final String TIME_CONVERSION = "timeConversion";
	public static final String DOMAIN = "DOMAIN";
	public static final String START = "START";
	public static final String END = "END";
	public static final String SCROLL_ID = "SCROLL_ID";
	public static final String EVENTS = "EVENTS";
	
	public static final String HOSTNAME = "HOSTNAME";
	public static final String USERNAME = "USERNAME";
	/**
	 * The three user-name keys hold different values ("USERNAME", "cs_username", "User Name"), so
	 * they are not interchangeable: an entry stored under one is not found under another.
	 */
	public static final String CS_USERNAME= "cs_username";
	public static final String USER_NAME = "User Name";
	public static final String EVENT = "EVENT";
	public static final String KEY = "KEY";
	public static final String DUMP_DATA = "DUMP_DATA";
	
	public static final String START_TIME = "START_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String SIZE = "SIZE";
	public static final String CRITERIA = "CRITERIA";
	public static final String FROM_VALUE = "FROM_VALUE";
	
	public static final String USER_FIELD	= "USER_FIELD";
	public static final String HOST_FIELD = "HOST_FIELD";
	public static final String ADDITIONAL_CONFIG = "ADDITIONAL_CONFIG";
	
	/**
	 * From here most keys drop their underscores, so ENTITYID and ENTITY_ID, ENTITYTYPE and
	 * ENTITY_TYPE, or ANOMALYID and a similar underscored name are distinct keys that never match
	 * each other.
	 */
	public static final String ANOMALY_DETECTION_INNER_MODEL="ANOMALY_DETECTION_INNER_MODEL";
	public static final String SCORE = "SCORE";
	public static final String ANOMALYTIME="ANOMALYTIME";
	public static final String ACTIONID="ACTIONID";
	public static final String BASEMODELID="BASEMODELID";
	public static final String ANOMALYTYPE="ANOMALYTYPE";
	public static final String ENTITYID="ENTITYID";
	public static final String ENTITYTYPE="ENTITYTYPE";
	public static final String ENTITYNAME="ENTITYNAME";
	/**
	 * ZONE_ID, AGGREGATION_INTERVAL and SCORE also appear in MLConstants with the same values, so
	 * code reading either class's constant gets the same key.
	 */
	public static final String ZONE_ID = "ZONE_ID";
	public static final String TIMEZONE_ID = "TIMEZONE_ID";
	public static final String EXPECTEDVALUE="EXPECTEDVALUE";
	public static final String CONVERSIONFIELDS="CONVERSIONFIELDS";
	public static final String OBTAINEDFIELD="OBTAINEDFIELD";
	public static final String FIELDLIST="FIELDLIST";
	public static final String ACTUALVALUE="ACTUALVALUE";
	public static final String PERIOD_TYPE="PERIOD_TYPE";
	public static final String DOC_ID = "DOC_ID";
	public static final String DOC_TYPE="DOC_TYPE";
	public static final String HISTORYACCESSPATTERNS="HISTORYACCESSPATTERNS";
	public static final String ANOMALYID="ANOMALYID";
	public static final String AGGREGATION_INTERVAL = "AGGREGATION_INTERVAL";
	public static final String ANOMALY_INTERVAL = "ANOMALY_INTERVAL";

	
	/**
	 * The two pairs reuse the values 1 and 2, so RULE equals USER and ALERT equals HOST; a bare
	 * int cannot show which pair it came from, and the caller must know from context which one
	 * applies.
	 */
	public static final int RULE = 1;
	public static final int ALERT = 2;
	public static final int USER=1;
	public static final int HOST=2;
	
	
}
