/*
 * Groups string constants: operation names exchanged between cluster nodes, and the table and
 * column names of three cluster tables. Each value spells out its own identifier. Nodes and the
 * database match on these strings, so changing a value breaks agreement with anything that already
 * uses the old text. The nested classes are inner classes, but their static final String fields
 * are compile-time constants and are read without any instance.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

/**
 * Cluster Constants for ADMP
 *
 */
public class ADMPClusterConstants {

	/**
	 * Class Represents the Cluster Operations
	 */
	public final class ClusterOperations {

		/**
		 * Compile-time constants are copied into the classes that use them, so changing a value
		 * here needs those classes recompiled too.
		 */
		public static final String ADMP_ADD_DOMAIN_CACHE = "ADMP_ADD_DOMAIN_CACHE";

		public static final String RELOAD_PRODUCT_MODULES = "RELOAD_PRODUCT_MODULES";

		public static final String ADMP_DELETE_DOMAIN_CACHE = "ADMP_DELETE_DOMAIN_CACHE";

		public static final String ADMP_UPDATE_DOMAIN_CACHE = "ADMP_UPDATE_DOMAIN_CACHE";

		public static final String ADMP_START_DOMAIN_PROCESS = "ADMP_START_DOMAIN_PROCESS";

		public static final String ADMP_FINISH_DOMAIN_PROCESS = "ADMP_FINISH_DOMAIN_PROCESS";

		public static final String ADMP_GET_DOMAIN_PROCESS_ACTIONS = "ADMP_GET_DOMAIN_PROCESS_ACTIONS";

		public static final String APPLY_LICENSE = "APPLY_LICENSE";

		public static final String RELOAD_LOCALE = "RELOAD_LOCALE";

		public static final String ADMP_UPDATE_SCHEDULE = "ADMP_UPDATE_SCHEDULE";

		public static final String ADMP_UPDATE_SCHEDULE_STATUS = "ADMP_UPDATE_SCHEDULE_STATUS";

		public static final String ADMP_UPDATE_OBJECT_UVH_CACHE = "ADMP_UPDATE_OBJECT_UVH_CACHE";

		public static final String ADMP_UPDATE_USER_PREFERENCE_CACHE = "ADMP_UPDATE_USER_PREFERENCE_CACHE";

		public static final String ADMP_GET_NEW_UNIQUEID = "ADMP_GET_NEW_UNIQUEID";

		public static final String ADMP_UPDATE_OBJECT_CACHE_IN_DB = "ADMP_UPDATE_OBJECT_CACHE_IN_DB";

		public static final String ADMP_UPDATE_LOG_LEVELS = "ADMP_UPDATE_LOG_LEVELS";

		public static final String ADMP_SIGNOUT_TECHINICAN = "ADMP_SIGNOUT_TECHINICAN";

		/**
		 * ClusterUtil sends this to the primary or scheduler node. It casts the reply to String
		 * and keeps it as that node's product home path.
		 */
		public static final String ADMP_GET_NODE_HOME_PATH = "ADMP_GET_NODE_HOME_PATH";

		public static final String ADMP_EXECUTE_DISK_SPACE_ANALYSIS = "ADMP_EXECUTE_DISK_SPACE_ANALYSIS";

		public static final String ADMP_UPDATE_FILES = "ADMP_UPDATE_FILES";

		public static final String ADMP_UPDATE_MOBILE_LOGIN_CACHE = "ADMP_UPDATE_MOBILE_LOGIN_CACHE";
	}

	/**
	 * Class represents the Columns in ADMPClusterCache
	 */
	public final class ADMPClusterCacheTable {

		/**
		 * ADMPClusterHandler.removeUnUpdatedNodeCache deletes rows of this table by matching
		 * NODE_NAME against the current node name.
		 */
		public static final String TABLE = "ADMPClusterCache";

		public static final String NODE_NAME = "NODE_NAME";

		public static final String OPERATION = "OPERATION";

		public static final String ADDED_TIME = "ADDED_TIME";

		/**
		 * Same text as the "DATA" key that ADMPClusterCacheProcessor puts its payload list under,
		 * although that code uses a literal rather than this constant.
		 */
		public static final String DATA = "DATA";
	}

	/**
	 * Class represents the Columns in ADMPClusterFilesToWatch
	 */
	public final class ADMPClusterFilesToWatch {

		public static final String TABLE = "ADMPClusterFilesToWatch";

		public static final String DIRECTORY = "DIRECTORY";

		public static final String FILE_NAMES = "FILE_NAMES";

		public static final String SUB_FOLDER_DEPTH = "SUB_FOLDER_DEPTH";

		public static final String COPY_FILES_ON_CHANGE = "COPY_FILES_ON_CHANGE";
	}

	/**
	 * Class represents the Columns in ADMPClusterFileWatchHistory
	 */
	public final class ADMPClusterFileWatchHistory {

		public static final String TABLE = "ADMPClusterFileWatchHistory";

		public static final String FILE = "FILE";

		public static final String FILEHASH = "FILEHASH";

		public static final String ACTION = "ACTION";

		public static final String NODE = "NODE";

		public static final String IS_FOLDER = "IS_FOLDER";

		public static final String UPDATED_TIME = "UPDATED_TIME";
	}
}
