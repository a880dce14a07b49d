/*
 * Defines the shared status codes and string keys used by agent installation and remote execution:
 * integer results for install, uninstall, upgrade, restart and execution outcomes, error codes
 * grouped by remote executor, operation and platform names, table and column names, and wait and
 * sleep times. The numeric status codes cover every value from 0 to 79 exactly once, so a single
 * int identifies one outcome without ambiguity.
 */
package com.calvodex.ads.fw.agent.installation;

/**
 * Fields declared in an interface are implicitly public, static and final, so any class that
 * implements it can use these names without qualifying them.
 */
public interface AgentConstants {
	/**
	 * Codes 0 through 21 are consecutive with no gaps, so a new general status must take a value
	 * above 79 to stay unique.
	 */
	public static final int STOP_FURTHER_INSTALLATION = 0;
	public static final int PREACTION_FAILED = 1;
	public static final int PREACTION_SUCCESS = 2;
	public static final int POSTACTION_FAILED = 3;
	public static final int INSTALLATION_SUCCESSFUL = 4;
	public static final int INSTALLATION_FAILED = 5;
	public static final int UNINSTALLATION_SUCCESSFUL = 6;
	public static final int UNINSTALLATION_FAILED = 7;
	public static final int UPGRADATION_SUCCESSFUL = 8;
	public static final int UPGRADATION_FAILED = 9;
	public static final int RESTART_FAILED = 10;
	public static final int RESTART_DOWN_FAILED = 11;
	public static final int RESTART_UP_FAILED = 12;
	public static final int RESTART_SUCCESSFUL = 13;
	public static final int EXECUTION_CANCELLED = 14;
	public static final int EXECUTION_NOT_STARTED = 15;
	public static final int EXECUTION_SUCCESSFUL = 16;
	public static final int NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS = 17;
	public static final int AGENT_ALREADY_INSTALLED = 18;
	public static final int EXECUTION_FAILED = 19;
	public static final int AGENT_NOT_INSTALLED_FOR_UNINSTALLATION = 20;
	public static final int TIME_EXCEEDED = 21;

	/**
	 * The copy-result pair sits apart from the general block: 70 lies between the REMCOM and
	 * DcomExtn groups below, and 79 follows the last PAEXEC code at 78.
	 */
	public static final int AGENT_COPY_FAILED = 70;
	public static final int AGENT_COPY_SUCCESS = 79;

	/**
	 * Value 64 sits directly after the last installer error code (63) and before the WMI group (65
	 * to 67).
	 */
	public static final int CONNECTION_ALREADY_EXISTS = 64;
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//ERROR CODES(return statuses) FROM MSI Installers for remcom and paexec.
	public static final int ERROR_SUCCESS_REBOOT_REQUIRED = 22;
	public static final int ERROR_INVALID_DATA = 23;
	public static final int ERROR_INVALID_PARAMETER = 24;
	public static final int ERROR_INSTALL_SERVICE_FAILURE = 25;
	public static final int ERROR_INSTALL_USEREXIT = 26;
	public static final int ERROR_INSTALL_FAILURE = 27;
	public static final int ERROR_INSTALL_SUSPEND = 28;
	public static final int ERROR_UNKNOWN_FEATURE = 29;
	public static final int ERROR_UNKNOWN_COMPONENT = 30;
	public static final int ERROR_UNKNOWN_PROPERTY = 31;
	public static final int ERROR_INVALID_HANDLE_STATE = 32;
	public static final int ERROR_BAD_CONFIGURATION = 33;
	public static final int ERROR_INDEX_ABSENT = 34;
	public static final int ERROR_INSTALL_SOURCE_ABSENT = 35;
	public static final int ERROR_INSTALL_PACKAGE_VERSION = 36;
	public static final int ERROR_PRODUCT_UNINSTALLED = 37;
	public static final int ERROR_BAD_QUERY_SYNTAX = 38;
	public static final int ERROR_INVALID_FIELD = 39;
	public static final int ERROR_INSTALL_ALREADY_RUNNING = 40;
	public static final int ERROR_INSTALL_PACKAGE_OPEN_FAILED = 41;
	public static final int ERROR_INSTALL_PACKAGE_INVALID = 42;
	public static final int ERROR_INSTALL_UI_FAILURE = 43;
	public static final int ERROR_INSTALL_LOG_FAILURE = 44;
	public static final int ERROR_INSTALL_LANGUAGE_UNSUPPORTED = 45;
	public static final int ERROR_INSTALL_TRANSFORM_FAILURE = 46;
	public static final int ERROR_INSTALL_PACKAGE_REJECTED = 47;
	public static final int ERROR_FUNCTION_NOT_CALLED = 48;
	public static final int ERROR_FUNCTION_FAILED = 49;
	public static final int ERROR_INVALID_TABLE = 50;
	public static final int ERROR_DATATYPE_MISMATCH = 51;
	public static final int ERROR_UNSUPPORTED_TYPE = 52;
	public static final int ERROR_CREATE_FAILED = 53;
	public static final int ERROR_INSTALL_TEMP_UNWRITABLE = 54;
	public static final int ERROR_INSTALL_PLATFORM_UNSUPPORTED = 55;
	public static final int ERROR_INSTALL_NOTUSED = 56;
	public static final int ERROR_PATCH_PACKAGE_OPEN_FAILED = 57;
	public static final int ERROR_PATCH_PACKAGE_INVALID = 58;
	public static final int ERROR_PATCH_PACKAGE_UNSUPPORTED = 59;
	public static final int ERROR_INVALID_COMMAND_LINE = 60;
	public static final int ERROR_INSTALL_REMOTE_DISALLOWED = 61;
	public static final int ERROR_SUCCESS_REBOOT_INITIATED = 62;
	public static final int ERROR_PATCH_TARGET_NOT_FOUND = 63;

	//WMI specific statuses
	public static final int ERROR_WMI_ACCESS_DENIED = 65;
	public static final int ERROR_WMI_OBJ_NOT_FOUND = 66;
	public static final int ERROR_WMI_INVALID_PARAMETER = 67;

	//REMCOM specific statuses
	public static final int ERROR_SERVICE_START_DUE_TO_OVERLAPPED_IO = 68;
	public static final int ERROR_UNKNOWN_PRODUCT = 69;

	//PAEXEC specific statuses
	public static final int PAEXE_COPY_FAILED = 76;
	public static final int PAEXE_TIMEOUT = 77;
	public static final int PAEXE_SERVICE_INSTALL_OR_START_FAILED = 78;

	//DcomExtn specific statuses
	public static final int ERROR_RPC_SERVER_UNAVAILABLE = 71;
	public static final int ERROR_LOGON_SESSION_EXISTS = 72;
	public static final int ERROR_PATH_NOT_FOUND = 73;
	public static final int ERROR_WMI_SERVER_UNAVAILABLE = 74;
	public static final int ERROR_ACCESS_DENIED = 75;


	/**
	 * Operation names are lowercase strings, so any comparison against them has to match the case
	 * exactly.
	 */
	public static final String INSTALL="install";
	public static final String UNINSTALL="uninstall";
	public static final String UPGRADE="upgrade";

	//OS based constants
	public static final String WINDOWS_OS = "windows";
	public static final String MAC_OS = "mac";
	public static final String LINUX_OS = "linux";

	//Column names for remote executions
	public static final String REMOTE_EXEC_NAME = "REMOTE_EXEC_NAME";
	public static final String REMOTE_EXEC_ID = "REMOTE_EXEC_ID";
	public static final String EXECUTION_STATUS = "EXECUTION_STATUS";
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final String OUTPUT_MESSAGE = "OUTPUT_MESSAGE";
	public static final String SUCCESS = "SUCCESS";
	public static final String EXECUTOR = "EXECUTOR";
	public static final String EXECUTOR_NAME = "EXECUTOR_NAME";
	public static final String EXECUTION_TRACERT = "EXECUTION_TRACERT";

	//to store types of remote executions supported
	public static final String REMCOM = "REMCOM";
	public static final String WMI = "WMI";
	public static final String PAEXEC = "PAExec";

	//ADSAgentRemoteExecutors
	public static final String AGENT_ID = "AGENT_ID";
	public static final String IS_ENABLED = "IS_ENABLED";
	public static final String MACHINE_PLATFORM = "MACHINE_PLATFORM";
	public static final String PRIORITY = "PRIORITY";
	/**
	 * These two hold table names; every other constant in this group names a column.
	 */
	public static final String REMOTE_EXECUTORS_TABLE = "ADSAgentRemoteExecutors";
	public static final String AGENT_VS_REMOTE_EXECUTORS_TABLE = "ADSAgentVsRemoteExecutors";

	/**
	 * More column names, each again spelled the same as its constant.
	 */
	public static final String REM_EXEC_IMPL_CLASS = "REM_EXEC_IMPL_CLASS";
	public static final String REMOTE_EXECUTOR_ID = "REMOTE_EXECUTOR_ID";
	public static final String REMOTE_EXECUTOR_NAME = "REMOTE_EXECUTOR_NAME";

	//Remote executor wait and sleep times
	public static final int REMCOM_WAIT_TIME = 600000;//10 minutes
	public static final int PAEXEC_WAIT_TIME = 600000;//10 minutes
	public static final int WMI_WAIT_TIME = 600000;//10 minutes
	/**
	 * Sleep times are also in milliseconds, so 3000 ms is 3 seconds, and each wait time is 200
	 * times its sleep time (600000 / 3000).
	 */
	public static final int REMCOM_SLEEP_TIME = 3000;//3 seconds
	public static final int PAEXEC_SLEEP_TIME = 3000;//3 seconds
	public static final int WMI_SLEEP_TIME = 3000;//3 seconds
}
