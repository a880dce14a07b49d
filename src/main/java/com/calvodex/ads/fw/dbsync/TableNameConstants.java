/*
 * String names of the sync tables and their columns, grouped by table in nested classes, so
 * queries and Row objects in the sync code share one spelling. IS_ENABLED and BATCH_UPDATE are
 * top-level names, and SubscriberImpl passes BATCH_UPDATE to FeatureUtil to choose between
 * in-memory and batch-stored events.
 */
package com.calvodex.ads.fw.dbsync;

public class TableNameConstants {
	public static final String IS_ENABLED = "IS_ENABLED";
	public static final String BATCH_UPDATE = "BATCH_UPDATE";
	public final static class ADSDBSyncSubscription {
		public final static String TABLE = "ADSDBSyncSubscription";
		public final static String SUBSCRIPTION_ID = "SUBSCRIPTION_ID";
		public final static String PRODUCT_ID = "PRODUCT_ID";
		public final static String LAST_EVENT_ID = "LAST_EVENT_ID";
	}
	/**
	 * Names the same table as ADSDBSyncDistribution below, but with only its id column.
	 */
	public final static class ADSDBSYNCDISTRIBUTION {
		public final static String TABLE = "ADSDBSyncDistribution";
		public final static String DISTRIBUTION_ID = "DISTRIBUTION_ID";
	}
	public final static class ADSDBSyncDistribution {
		public final static String TABLE = "ADSDBSyncDistribution";
		public final static String DISTRIBUTION_ID = "DISTRIBUTION_ID";
		public final static String PRODUCT_ID = "PRODUCT_ID";
		public final static String LAST_EVENT_ID = "LAST_EVENT_ID";
	}
	public final class ADSDBSYNCEVENTS {
		public final static String TABLE = "ADSDBSyncEvents";
		public final static String EVENT_ID = "EVENT_ID";
		public final static String EVENT = "EVENT";
		/**
		 * Column holding one event row as JSON text, which getBatchEventsToExecute parses back
		 * into ROWS.
		 */
		public final static String ROW = "ROW";
		public final static String ROW_ID = "ROW_ID";
	}
	public final class ADSDBSYNCROWUNIQUECOLUMNS {
		public final static String TABLE = "ADSDBSyncRowUniqueColumns";
		public final static String PARAM_NAME = "PARAM_NAME";
		public final static String PARAM_VALUE = "PARAM_VALUE";
		/**
		 * Links a unique-column entry to its ADSDBSyncEvents row.
		 */
		public final static String ROW_ID = "ROW_ID"; 
	}
	public final class ADSDBSYNCPARAMS {
		public static final String TABLE = "ADSDBSYNCPARAMS";
		public static final String BATCH_SYNC_EVENT_COUNT = "BATCH_SYNC_EVENT_COUNT";
		public static final String BATCH_SYNC_ROW_COUNT = "BATCH_SYNC_ROW_COUNT";
		public static final String BATCH_SYNC_MODULES = "BATCH_SYNC_MODULES";
	}
	
}
