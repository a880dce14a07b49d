/*
 * Holds map keys, model file names and numeric codes for the model-based anomaly code. Two fields
 * are computed from the running JVM when the class initializes; the rest are literals.
 */
package com.calvodex.ads.fw.anomalydetection.constants;

import java.io.File;
import java.time.ZoneId;

public class MLConstants 
{
	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static fields.
	 */
	private MLConstants() {}
	
	public static final String TIME = "TIME";
	public static final String COUNT = "COUNT";
	public static final String PATTERN = "PATTERN";
	public static final String SEASONAL_COUNT = "SEASONAL_COUNT";
	public static final String SMART_THRESHOLD = "SMART_THRESHOLD";
	
	/**
	 * Read once at class initialization from the JVM default zone, so a later change to the
	 * default zone leaves this value unchanged.
	 */
	public static final String PRODUCT_ZONE_ID = ZoneId.systemDefault().getId();
	/**
	 * Built from the server.home system property at class initialization: with server.home set to
	 * /srv on a Unix system it is /srv/store/model, and if the property is unset, string
	 * concatenation starts the path with "null".
	 */
	public static final String ML_STORE_PATH = System.getProperty("server.home") + File.separator + "store" + File.separator + "model";
	public static final String IS_QUERY = "IS_QUERY";
	public static final String SAMPLE_EVENT = "SAMPLE_EVENT";
	
	/**
	 * The five tags are file names sharing the .kryo suffix, one for each model kind named by the
	 * keys above.
	 */
	public static final String TIME_MODEL_TAG = "time.kryo";
	public static final String COUNT_MODEL_TAG = "count.kryo";
	public static final String SEASONAL_MODEL_TAG = "seasonal_count.kryo";
	public static final String SMART_THRESHOLD_MODEL_TAG = "smart_threshold.kryo";
	public static final String PATTERN_MODEL_TAG = "pattern.kryo";
	
	public static final String ACTUAL = "ACTUAL";
	public static final String EXPECTED = "EXPECTED";
	public static final String AGGREGATION_FIELD = "AGGREGATION_FIELD";
	public static final String TOP_N_EVENTS = "TOP_N_EVENTS";
	public static final String HAS_MODEL = "HAS_MODEL";

	public static final String IS_BUSINESS_HOURS = "IS_BUSINESS_HOURS";
	public static final String QUERY_TIMESTAMP = "QUERY_TIMESTAMP";
	/**
	 * HOLIDAYS here and LAST_DAY below have the same values as the system parameter names read in
	 * AnomalyDetectionConfigConstants.
	 */
	public static final String HOLIDAYS = "HOLIDAYS";
	public static final String CURRENT_ANOMALY_INTERVAL_START = "CURRENT_ANOMALY_INTERVAL_START";
	
	public static final String PERIODTYPE=	"PERIODTYPE";
	public static final String TYPE_OF_ANOMALY = "TYPE_OF_ANOMALY";
	
	public static final String LOWER 				=	"LOWER";
	public static final String INTERVAL 			=	"INTERVAL";			
	public static final double MINIMUM_SCORE 	= 	0.2;
	public static final String FIRST_DAY = "FIRST_DAY";
	
	public static final String FIELD_LIST = "FIELD_LIST";
	public static final String TIME_FIELD = "TIME_FIELD";
	public static final String TIMESTAMP_PATTERN = "TIMESTAMP_PATTERN";
	public static final String ZONE_ID = "ZONE_ID";
	public static final String AGGREGATION_INTERVAL = "AGGREGATION_INTERVAL";
	public static final String WINDOW = "WINDOW";
	public static final String LAST_DAY = "LAST_DAY";
	public static final String SCORE = "SCORE";
	public static final String TIME_FRAMES = "TIME_FRAMES";
	public static final String AGGREGATION_TYPE = "AGGREGATION_TYPE";
	public static final String NO_OF_STDS = "NO_OF_STDS";
	public static final String NO_OF_POINTS = "NO_OF_POINTS";
	
	public static final String DATA = "DATA";
	public static final String INDEX = "INDEX";
	public static final String QUERY_TYPE = "QUERY_TYPE";
	public static final String MODEL_TYPE = "MODEL_TYPE";
	public static final String INTERVAL_HANDLING = "INTERVAL_HANDLING";
	public static final String FILTER_BELOW = "FILTER_BELOW";
	/**
	 * Lookups use the value "NO_OF_FIELDS", not the spelling of the constant's name.
	 */
	public static final String NO_OF_FILEDS= "NO_OF_FIELDS";
	public static final String THRESHOLD_TYPE = "THRESHOLD_TYPE";
	
	/**
	 * The four anomaly type codes are distinct from each other but overlap with the 1 and 2 codes
	 * in AnomalyDetectionConstants, so a code's meaning depends on which set the caller is using.
	 */
	public static final int TIME_BASED_ANOMALY = 1;
	public static final int COUNT_BASED_ANOMALY = 2;
	public static final int PATTERN_BASED_ANOMALY = 3;
	public static final int SEASONAL_COUNT_BASED_ANOMALY = 4;
	
}
