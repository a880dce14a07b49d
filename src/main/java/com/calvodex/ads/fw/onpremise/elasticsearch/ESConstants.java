/*
 * Collects the fixed values shared by the on-premise Elasticsearch node management code: error and
 * status keys, command strings, fragments of command output, table names, REST path pieces and
 * file paths. The ErrorCodes enum pairs each constant with a dotted key string read through
 * getError, and DataAction names two data operations. The only mutable state is the shard count,
 * read and written through static accessors and shared by every caller in the JVM. The path
 * constants are built from ESUtils values while this class initializes, so any later change in
 * what ESUtils returns is not reflected in them.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.File;

/**
 * 
 * Hold all the elastic search constants
 * 
 *
 */
public class ESConstants {

	/**
	 * Each constant carries one dotted key string, set once in the constructor and returned
	 * unchanged by getError; the enum's own name and ordinal are separate from that key.
	 */
	public enum ErrorCodes {
		//Node installation failure error codes
		PORT_NOT_AVAILABLE("ads.elasticsearch.node.connection.port_not_available"),
		/**
		 * The keys from here through ERROR_STARTING_SERVICE share the ads.elasticsearch.node
		 * prefix, followed by a segment for the step: connection, file_create, file_copy or
		 * startup.
		 */
		ERROR_BUILDING_CONFIG_FILE("ads.elasticsearch.node.file_create.failed_error_building_configfile"),
		ERROR_BUILDING_JVM_CONFIG_FILE("ads.elasticsearch.node.file_create.failed_error_building_jvmconfigfile"),
		ERROR_COPYING_FILES_INVALID_DIR("ads.elasticsearch.node.file_copy.invalid_dir"),
		/**
		 * Several keys end in a suffix such as _retry, _restart or _revert; that text is part of
		 * the key itself, so a lookup has to use the string exactly as written, suffix included.
		 */
		INSUFFICIENT_SPACE("ads.elasticsearch.node.file_copy.notEnoughSpaceToCopy_retry"),
		ERROR_COPYING_FILES("ads.elasticsearch.node.file_copy.failed_errorcopyingfolder_retry"),
		ERROR_COPYING_CONFIG_FILES("ads.elasticsearch.node.file_copy.failed_errorcopyingconfigfile_retry"),
		ERROR_COPYING_JRE_FILES("ads.elasticsearch.node.file_copy.failed_errorcopyingjrefolder_retry"),
		ERROR_INVALID_JAVA_HOME("ads.elasticsearch.node.startup.failed_invalidjavahome_retry"),
		SERVICE_MARKED_FOR_DELETION("ads.elasticsearch.node.startup.installationFailed_serviceMarkedForDeletion_revert"),
		ERROR_INSTALLING_SERVICE("ads.elasticsearch.node.startup.failed_error_installingESservice"),
		ERROR_STARTING_SERVICE_RESTART("ads.elasticsearch.node.startup.failed_errorstartingservice_restart"),
		ERROR_STARTING_SERVICE_INSUFFICIENT_HEAP("ads.elasticsearch.node.startup.failed_errorstartingservice_retry_insufficientheap"),
		ERROR_STARTING_SERVICE("ads.elasticsearch.node.startup.failed_errorstartingservice_retry"),
		
		//Node deletion error codes
		ERROR_DELETING_NODE("ads.elasticsearch.node.failed_error_deleteingnode"),
		/**
		 * This key is ERROR_DELETING_NODE's key with _from_database appended, so a prefix test on
		 * the shorter key would also match this one.
		 */
		ERROR_DELETE_DATABASE("ads.elasticsearch.node.failed_error_deleteingnode_from_database"),

		//Node functionalities
		ERROR_STOPPING_SERVICE("ads.elasticsearch.node.failed_error_stopingservice"),
		AUTHENTICATION_FAILED("ads.elasticsearch.node.failed_authenticationfailed"),
		ERROR_CHANGING_DIR("ads.elasticsearch.node.failed_errorchangingDir"),
		FAILED_INSTALLING_NEW_LOCATION("ads.elasticsearch.node.error_failedtoinstallESinNewLocation"),
		FAILED_STARTING_NEW_LOCATION("ads.elasticsearch.node.error_failedtostartESinNewLocation"),
		JRE_NOT_COMPATIBLE("ads.elasticsearch.node.failed_java_notcompatible"),
		ERROR_COPYING_JVM_CONFIG_FILES("ads.elasticsearch.node.failed_error_copying_jvmconfigfile"),
		FILES_PRESENT_ALREADY("ads.elasticsearch.node.failed.filespresentAlready"),
		ACCESS_DENIED_FOR_DIR("ads.elasticsearch.node.accessdeniedfordir"),
		ERROR_DISPLAY_INVALID_DIR("ads.elasticsearch.node.failed_errorcopyingfolder_invalid_dir"),
		ERROR_STOPPING_SERVICE_INVALID_JAVA_HOME("ads.elasticsearch.node.failed_errorstoppingESservice_invalidjavahome_retry"),
		FAILED_TO_ACCESS("ads.elasticsearch.node.failedtoAccessMachine"),
		LOCALHOST_NOT_ALLOWED("ads.elasticsearch.node.enterhost_notLocalhost"),
		DUPLICATE_HOST("ads.elasticsearch.node.hostAlreadyAdded"),
		SIZE_DETAILS_NOT_AVAILABLE("ads.elasticsearch.node.sizeDetailsNotAvailable"),

		NOT_ENOUGH_SPACE_ANY_NODE("ads.elasticsearch.node.notEnoughSpaceAnyNode"),
		UNKNOWN_NODE("ads.elasticsearch.node.unknownnode"),
		HOST_NOT_REACHABLE("ads.elasticsearch.node.hostNotReachable"),
		ERROR_ADDING_TO_DATABASE("ads.elasticsearch.node.failed_errorAddingtoDatabase_retry"),

		ERROR_REMOVING_DATA("ads.elasticsearch.node.removing.data_troubleshoot"),

		ALERT_NOT_ACTIVATED("ads.elasticsearch.node.alert_not_activated"),
		FAILED_TO_CONNECT("ads.elasticsearch.node.didnotConnect_troubleshoot"),
		/**
		 * This key and the last three constants use the ads.admin.serchenginemgmt prefix instead
		 * of ads.elasticsearch, so the keys in this enum do not all share one namespace.
		 */
		FAILED_APPLY_SETTINGS("ads.admin.serchenginemgmt.display.failedtoapplysettings"),

		/**
		 * Archive keys use the ads.elasticsearch.archive prefix, one key each for the day
		 * criteria, split, reindex, file, index settings and index creation cases.
		 */
		ARCHIVE_DAYS_CRITERIA_NOT_MEET("ads.elasticsearch.archive.days_criteria_not_meet"),
		ARCHIVE_INDEX_SPLIT_FAIL("ads.elasticsearch.archive.index_split_fail"),
		ARCHIVE_REINDEX_FAIL("ads.elasticsearch.archive.reindex_fail"),
		ARCHIVE_FAIL_TO_CREATE_FILE("ads.elasticsearch.archive.fail_to_create_file"),
		ARCHIVE_INDEX_SETTINGS_CREATE_FAIL("ads.elasticsearch.archive.fail_to_create_index_settings"),
		ARCHIVE_FAIL_TO_CREATE_INDEX("ads.elasticsearch.archive.fail_to_create_index"),

		REMOTE_ES_NOT_CONNECTED("ads.admin.serchenginemgmt.display.failed.remoteESNotConnected"),
		NOT_ENOUGH_SPACE_PARENT("ads.admin.serchenginemgmt.display.failed.notEnoughSpaceParent"),
		NOT_ENOUGH_SPACE_MASTER("ads.admin.serchenginemgmt.display.failed.notEnoughSpaceMaster");
		
		
		/**
		 * Holds the key passed to the constructor; getError returns it as is, with no lookup or
		 * formatting.
		 */
		String error;
		ErrorCodes(String error){
			this.error = error;
		}
		public String getError() {
			return this.error;
		}
	}

	/**
	 * Has no fields, so callers can tell the two operations apart only by the constant itself.
	 */
	public enum DataAction {		
		ARCHIVE, RESTORE
	}

	/**
	 * Starts at 1 and is shared by every caller in the JVM; a call to the setter changes the value
	 * seen by all later readers of getNumberOfshards.
	 */
	private static int numberOfshards = 1;

	public static int getNumberOfshards() {
		return numberOfshards;
	}

	/**
	 * Stores the value as given, with no range check, so zero or a negative count is kept and
	 * returned by later getNumberOfshards calls.
	 */
	public static void setNumberOfshards(int numberOfshards) {
		ESConstants.numberOfshards = numberOfshards;
	}

	/**
	 * Four upper-case field names, kept in the order listed.
	 */
	public static final String[] DEFAULT_MESSAGE_FIELDS = {"MESSAGE", "MSGFIELD", "RAWLOG", "FIELD"};
	
	public static final String UNBUNDLE_FILENAME = "Unbundle.xml";
	
	public static final String BUNDLE_FILENAME = "Bundled.xml";
	
	public static final String FAILED = "Failed";

	public static final String INIT_FILENAME = "initES.sh";
	
	public static final String SUCCESS = "Success";
	
	public static final String VALUE = "VALUE";

	/**
	 * The trailing underscore is part of the value, so used as a prefix it gives, for example,
	 * "int_" + "node1" = "int_node1".
	 */
	public static final String INTEGRATED_NODEPREFIX = "int_";
	
	public static final String AUTH_FAILED = "Auth fail";
	
	/**
	 * java -version prints the JVM's version banner, which for a HotSpot server JVM contains the
	 * "Server VM" text held in the next constant.
	 */
	public static final String JAVA_CHECK = "java -version";
	
	public static final String JAVA_CHECK_WINDOWS_SERVER_VM = "Server VM";

	/**
	 * In Elasticsearch request paths, _all addresses every index at once.
	 */
	public static final String ALL_INDEX = "_all";

	public static final String INDICES = "indices";

	/**
	 * The value starts with a space, so appending it directly after another token keeps the two
	 * apart; getconf LONG_BIT prints 32 or 64.
	 */
	public static final String LINUX_ARCHITECTURE = " getconf LONG_BIT";

	/**
	 * Return codes for a reachability check: 0 success, 1 failure, 2 unknown host. The value 2 is
	 * also used by NODE_WARNING and ES_WATERMARK_LOW, so an int alone does not say which group it
	 * came from.
	 */
	public static final int PING_SUCCESS = 0;

	public static final int PING_FAIL = 1;

	public static final int PING_UNKNOWN_HOST = 2;

	/**
	 * Built at class initialization from ESUtils.PRODUCT_FOLDER_PATH and the platform separator;
	 * for example, a product folder "/opt/p" on Linux gives "/opt/p/jre".
	 */
	public static final String JRE_FOLDER_PATH = ESUtils.PRODUCT_FOLDER_PATH + File.separator + "jre";

	//for node information
	public static final int NODE_RUNNING = -1;

	/**
	 * Node states run from -1 to 7 with one value each, and NODE_RUNNING is the only value below
	 * zero in the group.
	 */
	public static final int NODE_FAILED = 0;

	public static final int NODE_SUCCESSFUL = 1;

	public static final int NODE_WARNING = 2;

	public static final int NODE_RETRY = 3;

	public static final int NODE_START = 4;

	public static final int NODE_STOP = 5;

	public static final int NODE_RESTART = 6;

	public static final int NODE_UPGRADE_ES_RETRY = 7;

	public static final int ES_WATERMARK_LOW = 2;

	public static final int CLUSTER_STATUS_TIMEOUT = 5;

	/**
	 * Action names are plain strings whose casing differs: most are upper case, but
	 * updateStaticSetting, startCluster, stopCluster and the alert names are camelCase, so any
	 * exact comparison has to keep each spelling.
	 */
	public static final String ADD_NODE = "ADDNODE";

	public static final String DELETE = "DELETENODE";

	public static final String START = "STARTSERVER";

	public static final String STOP = "STOPSERVER";

	public static final String UPDATE_STATIC_SETTING = "updateStaticSetting";

	public static final String EDIT_CONFIGRATION = "EDITCONFIGURATION";

	public static final String RETRY = "RETRY";

	public static final String RESTART = "RESTART";

	public static final String DELETE_NOW = "DELETENOW";

	public static final String VERIFY_CREDENTIALS = "VERIFY_CREDENTIALS";

	public static final String START_CLUSTER = "startCluster";

	public static final String RESTARTES = "RESTARTES";

	public static final String REVERT = "REVERT";

	public static final String STOP_CLUSTER = "stopCluster";

	public static final String SETTING_NAME = "SETTING_NAME";

	public static final String ALERT_FOR_NODE_STATUS = "alertForNodeStatus";

	public static final String ALERT_FOR_NODE_STORAGE = "alertForNodeStorage";
	
	public static final String STORAGE_VALUE_ALERT = "StorageValueForAlert";
	/**
	 * Values of the form ads.elasticsearch.node.* from here on are keys in the same dotted style
	 * as the ErrorCodes keys, not the text itself.
	 */
	public static final String LOADING_INITIATED = "ads.elasticsearch.node.loading_initiated";

	/**
	 * Both temp paths point into a temp folder under the product folder; for example, a product
	 * folder "/opt/p" on Linux gives "/opt/p/temp/elasticsearch.yml". JVM_FILE_PATH instead sits
	 * directly in the product folder.
	 */
	public static final String CONFIG_TEMP_FILE_PATH = ESUtils.PRODUCT_FOLDER_PATH + File.separator + "temp" + File.separator +"elasticsearch.yml";
	
	public static final String JVM_TEMP_FILE_PATH = ESUtils.PRODUCT_FOLDER_PATH + File.separator + "temp" + File.separator +"jvm.options";

	public static final String JVM_FILE_PATH = ESUtils.PRODUCT_FOLDER_PATH + File.separator + "jvm.options";

	/**
	 * ESUtils.getESPath() is called once, while this class initializes, and its result is fixed in
	 * the string; any later change in what that method returns is not seen here.
	 */
	public static final String NODE_SETTINGS_FILE_PATH = ESUtils.getESPath()+File.separator+"config"+File.separator+"nodeSettings.conf";

	public static final String COPYING_FOLDER = "ads.elasticsearch.node.copying_esfolder";

	/**
	 * Unlike the dotted keys, this and similar constants are plain fragments of command output, so
	 * a substring test against captured output has to match their exact wording and case.
	 */
	public static final String SYSTEM_53_ERROR = "System error 53 has occurred";

	public static final String INSUFFICIENT_SPACE = "Insufficient disk space";

	public static final String COPYING_CONFIG_FILE = "ads.elasticsearch.node.copying_config_file";

	public static final String COPYING_JRE_FOLDER = "ads.elasticsearch.node.copying_jre_folder";

	public static final String INSTALLING_SERVICE = "ads.elasticsearch.node.loading_installingESservice";

	/**
	 * setx -m writes JAVA_HOME to the machine-wide Windows environment; SET_JAVA_HOME_SUCCESS is
	 * the line setx prints once the value is saved.
	 */
	public static final String SET_JAVA_HOME = "setx -m JAVA_HOME";
	
	public static final String SET_JAVA_HOME_SUCCESS = "SUCCESS: Specified value was saved.";

	public static final String INVALIDJAVAHOME = "Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME";

	public static final String SERVICE_MARKED_FOR_DELETION = "The specified service has been marked for deletion";

	/**
	 * Upper-case service state words; a test with equals or contains on them is case-sensitive.
	 */
	public static final String SERVICE_STOPPED = "STOPPED";

	public static final String SERVICE_RUNNING = "RUNNING";

	public static final String SERVICE_START_PENDING = "START_PENDING";

	public static final String SERVICE_NOT_INSTALLED = "The specified service does not exists as an installed service";

	public static final String SERVICE_UNKNOWN_STATUS = "The specified service does not exists as an installed service";

	public static final String STARTING_SERVICE = "ads.elasticsearch.node.starting_esservice";

	public static final String WAITING_FOR_NODE = "ads.elasticsearch.node.waiting_fornode_tobelive";

	public static final String INSUFFICIENT_HEAP = "Could not reserve enough space for object heap";

	public static final String STOPPING_SERVICE = "ads.elasticsearch.node.loading_stopingesservice";

	public static final String WAITING_TO_STOP = "ads.elasticsearch.node.waiting_fornode_tostop";

	public static final String CHANGING_PORT = "ads.elasticsearch.node.loading_changingport";

	public static final String NOTHING_CHANGED = "ads.elasticsearch.node.nothingtochange";

	public static final String CONNECTION_REFUSED = "ads.elasticsearch.node.failed.connectionRefused";

	public static final String RETRYING_INSTALLATION = "ads.elasticsearch.node.loading_retrying_installation";

	public static final String COPYING_JVMCONFIG_FILE = "ads.elasticsearch.node.copying_jvmconfigfile";

	public static final String CHECKING_JRE = "ads.elasticsearch.node.checking_java";

	/**
	 * The leading and trailing spaces are part of the value, so it can sit between other tokens of
	 * a command line; -XshowSettings:properties makes the JVM print its system properties along
	 * with the version.
	 */
	public static final String JAVA_CHECK_WINDOWS = " java -XshowSettings:properties -version ";

	/**
	 * wmic prints a header line and then the architecture value, such as 64-bit, on its own line.
	 */
	public static final String WINDOW_SEARCH_COMMAND = "wmic os get osarchitecture";

	public static final String PATH_NOT_FOUND = "The system cannot find the path specified";

	public static final String ACCESS_DENIED = "Access is denied";
	
	public static final String CREDENTIALS_VERIFIED = "ads.elasticsearch.node.credentials_verified";
	
	public static final String INITIATED = "ads.elasticsearch.node.initiated";
	
	public static final String REMOVING_DATA_FROM_NODE = "ads.elasticsearch.node.loading_removingdatafromselectednode";
	
	public static final String INACTIVE = "ads.elasticsearch.node.inactive";
	
	public static final String ACTIVE = "ads.elasticsearch.node.active";

	public static final String ACTIVE_MASTER = "ads.elasticsearch.node.active.master"; 

	public static final String ES_SERVER_DOWN = "ES_NOT_CONNECTED";

	public static final String ES_IP_CHANGED = "ES_IP_CHANGED";
	//alert subject and message constants
	public static final String REPLICA_NOT_ALLOWED = "ads.admin.serchenginemgmt.display.tooltip.ReplicaSettingNotAllowed";

	/**
	 * Mail texts come as subject and body key pairs; the shared-storage body below is split into
	 * two keys, PART1 and PART2.
	 */
	public static final String MAILNODEDOWNSUBJECT_ESNOTCONNECTED = "ads.elasticsearch.node.esnotconnected.subject";

	public static final String MAILNODEDOWNMESSAGE_ESNOTCONNECTED = "ads.elasticsearch.node.esnotconnected.body";

	public static final String MAIL_NODE_DOWN_SUBJECT = "ads.elasticsearch.node.mailnodedownsubject";

	public static final String MAIL_NODE_DOWN_MESSAGE = "ads.elasticsearch.node.mailnodedownmessage";

	public static final String MAILSTORAGESUBJECT = "ads.elasticsearch.node.mailstoragesubject";

	public static final String MAILSTORAGEMESSAGE = "ads.elasticsearch.node.mailstoragemessage";

	public static final String MAIL_ES_IP_CHANGE_MESSAGE = "ads.elasticsearch.node.esipchange.body";

	public static final String MAIL_ES_IP_CHANGE_SUBJECT = "ads.elasticsearch.node.esipchange.subject";

	/**
	 * The comma and space before the 0 matter: ", 0% packet loss" is not found inside "100% packet
	 * loss", while a bare "0% packet loss" would be.
	 */
	public static final String ALL_PACKETS_RECEIVED = " Lost = 0";

	public static final String ALL_PACKETS_RECEIVED_LINUX = ", 0% packet loss";

	public static final String DESTINATION_NOT_REACHABLE = "Destination host unreachable";

	public static final String NOT_LOOKING_FOR_CORRECT_IP = "ads.elasticsearch.node.destination_not_looking_for_correct_ip_retry";

	public static final String COMMAND_EXECUTED_SUCCESSFULLY = "Remote command returned 0(0x0)";

	public static final String HOSTNAME = "hostname";

	public static final String WINDOWS = "WINDOWS";

	/**
	 * The value includes the dot, so appending it to an index name such as "logs-1" gives
	 * "logs-1.zip" without adding a separator.
	 */
	public static final String INDEX_ARCHIVE_SUFFIX = ".zip";

	/**
	 * path.data is the Elasticsearch setting in elasticsearch.yml that lists the data directories.
	 */
	public static final String PATH_DATA = "path.data";

	public static final String ES_USER = "elasticsearch";

	public static final String RESTARTING_ES = "ads.admin.serchenginemgmt.display.loading.restarting";

	public static final String MAIL_SHARED_STORAGE_SUBJECT = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_SUBJECT";

	public static final String MAIL_SHARED_STORAGE_MESSAGE_PART1 = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART1";

	public static final String MAIL_SHARED_STORAGE_MESSAGE_PART2 = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART2";

	/**
	 * Differs from REMOVING_DATA_FROM_NODE only in its prefix (ads.admin.serchenginemgmt.display
	 * instead of ads.elasticsearch.node), so the two are distinct keys.
	 */
	public static final String REMOVING_DATAFROM_NODE = "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode";

	public static final String ACCESS_DENIED_LINUX = "Permission denied";

	/**
	 * Node details table name
	 */
	public static final String NODE_DETAILS_TABLE = "ADSESNodeDetails";

	/**
	 * ES Cluster settings table detail mapping.
	 */
	public static final String ESCLUSTER_SETTINGS_TABLE = "ADSESClusterSettings"; 
	
	
	/**
	 * Archive table names sit beside the node and cluster settings tables above, one each for
	 * archive settings, per-index settings, split policies, split records and archive records.
	 */
	public static final String ARCHIVE_CONFIG_TABLE = "ADSESArchiveConfiguration";
	
	public static final String ARCHIVE_INDEX_CONFIG_TABLE = "ADSESArchiveIndexConfiguration";
	
	public static final String ARCHIVE_INDEX_SPLIT_POLICY_TABLE = "ADSESIndexSplittingPolicy";

	public static final String ARCHIVE_INDEX_SPLIT_DETAILS_TABLE = "ADSESIndexSplitting";

	public static final String ARCHIVE_DETAILS_TABLE = "ADSESArchiveDetails";

	public static final String ARCHIVE_FOLDER_NAME = "archive";
	
	
	/**
	 * Small int codes come in pairs: index kind 1 or 2, archive format 1 snapshot or 2 CSV, index
	 * state 1 archived or 2 restored, and split state 0 created or 1 split. The groups reuse
	 * values, so each code must be read against its own group.
	 */
	public static final int ARCHIVE_DATE_INDEX = 1;
	public static final int ARCHIVE_SINGLE_INDEX = 2;
	
	public static final int SNAPSHOT_ARCHIVE = 1;
	public static final int CSV_ARCHIVE = 2;
	
	public static final int INDEX_ARCHIVED = 1;
	public static final int INDEX_RESTORED = 2;
	
	public static final int INDEX_SPLITTING_CREATED = 0;
	public static final int INDEX_SPLITTING_SPLITTED = 1;
	
	public static final String ESCOMPONENT_DETAILS_TABLE = "ADSESComponentDetails";
	
	public static final long DEFAULT_ES_RECOVERY_POLL_INTERVAL = 10000;
	
	public static final String SHARE_NAME = "snapshotShare";
	
	/**
	 * GET HTTP request method
	 */
	public static final String METHOD_GET = "GET";
	
	/**
	 * POST HTTP request method
	 */
	public static final String METHOD_POST = "POST";
	
	/**
	 * DELETE HTTP request method
	 */
	public static final String METHOD_DELETE = "DELETE";
	
	/**
	 * PUT HTTP request method
	 */
	public static final String METHOD_PUT = "PUT";
	
	/**
	 * Elasticsearch REST path segments; with the separators below, a path joins as "logs" + "/" +
	 * "_reindex" + "?" + "wait_for_completion=true", giving
	 * "logs/_reindex?wait_for_completion=true".
	 */
	public static final String REINDEX_API = "_reindex";
	public static final String STATS_API = "_stats";
	public static final String TASKS_API = "_tasks";
	public static final String TEMPLATE_API = "_template";
	
	
	public static final String WAIT_FOR_COMPLETION = "wait_for_completion";
	/**
	 * .tasks is the Elasticsearch index that stores the results of tasks started with
	 * wait_for_completion=false, as documents of type task.
	 */
	public static final String TASKS_INDEX = ".tasks";
	public static final String TASKS_DOC_TYPE = "task";
	public static final String DELETE_BY_QUERY_API = "_delete_by_query";
	
	public static final String URL_SEPARATOR = "/";
	public static final String QUERY_SEPARATOR = "?";
}
