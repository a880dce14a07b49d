/*
 * Holds shared values for the update processors: numeric status, error and step codes, system
 * property names, STATUS_MESSAGE texts and process names. In the processors here,
 * STATUS_BACKUP_FAILED selects the revert path in BackupProcessor, the UPDATE_* names and step
 * values sort a failed PPM install, PATCH_LOCATION places the JCE jar temp area, and MESSAGE_*
 * strings become STATUS_MESSAGE values.
 */
package com.calvodex.ads.fw.roboupdate.process;

/**
 * Constants for Roboupdater feature.
 */
public class RoboUpdateConstants
{

	public static final long STATUS_NEW=0L;

	/**
	 * From STATUS_BACKUP_COMPLETED to STATUS_REVERT_PRE_INSTALL_FAILED each value is double the
	 * previous one, 2 through 16384, with STATUS_NEW at 0.
	 */
	public static final long STATUS_BACKUP_COMPLETED=2L;
	/**
	 * BackupProcessor.revert compares its processStatus to this value and skips the database
	 * restore on a match.
	 */
	public static final long STATUS_BACKUP_FAILED=4L;
	public static final long STATUS_RESTORE_SUCCESS=8L;
	public static final long STATUS_RESTORE_FAILED=16L;
	public static final long STATUS_INSTALL_SUCCESS=32L;
	public static final long STATUS_INSTALL_FAILED=64L;
	public static final long STATUS_RUNNING=128L;
	public static final long STATUS_NEW_INSTALLER=256L;
	public static final long STATUS_UPDATE_ON_NEXT_RESTART=512L;
	public static final long STATUS_READY_FOR_UPDATE=1024L;
	public static final long STATUS_ROBO_PRE_INSTALL_SUCCESS=2048L;
	public static final long STATUS_ROBO_PRE_INSTALL_FAILED=4096L;
	public static final long STATUS_REVERT_PRE_INSTALL_SUCCESS=8192L;
	public static final long STATUS_REVERT_PRE_INSTALL_FAILED=16384L;
	public static final long STATUS_COPY_PPM_LIB_SUCCESS = 32764L;
	public static final long STATUS_COPY_PPM_LIB_INSTALL_FAILED = 65528L;
	public static final long STATUS_SKIP_UPDATE = 131056L;
	public static final long STATUS_JRE_UPDATE_FAILED = 262144L;

	/**
	 * Error categories spaced in hundreds from 100 to 1200; PPMInstaller writes codes into
	 * ERROR_CODE as decimal strings, so 1200 appears as the text 1200 and must be parsed to
	 * compare with ERROR_INVALID_PPM.
	 */
	public static final int ERROR_PRE_INSTALL = 100;
	public static final int ERROR_POST_INSTALL = 200;
	public static final int ERROR_SERVER_BACKUP = 300;
	public static final int ERROR_FILE_SYSTEM_UPDATE = 400;
	public static final int ERROR_INSUFFICIENT_PRIVILEGE = 700;
	public static final int ERROR_SERVICE_PACK_ALREADY_INSTALLED = 900;
	public static final int ERROR_IN_COMPATAIABLE_PRODUCT = 1000;
	public static final int ERROR_IN_COMPATAIABLE_PPM = 1100;
	public static final int ERROR_INVALID_PPM =          1200;

	/**
	 * Steps of an update run, matched against the UPDATE_STEP system property; PPMInstaller treats
	 * a step of 8 or more as a patch failure and 0, 2 or 4 as a pre-update failure or restart.
	 */
	public static final long UPDATE_STEP_PREINVOKE_ENTERED = 0L;
	public static final long UPDATE_STEP_PREINVOKE_SUCCESS = 2L;
	public static final long UPDATE_STEP_PREPROCESSOR_ENTERED = 4L;
	public static final long UPDATE_STEP_PREPROCESSOR_SUCCESS = 8L;
	public static final long UPDATE_STEP_POSTPROCESSOR_ENTERED = 16L;
	public static final long UPDATE_STEP_POSTPROCESSOR_SUCCESS = 32L;
	/**
	 * Shares the value 0 with UPDATE_STEP_PREINVOKE_ENTERED, but PPMInstaller compares it only
	 * with the UPDATE_MESSAGE property, so the two are never confused.
	 */
	public static final long UPDATE_MESSAGE_RESTART_REQUIRED = 0L;

	/**
	 * Centralized update states: SUCCESS is 0 and the rest double from 2 up to 1024.
	 */
	public static final long CENTRALIZED_RU_MESSAGE_SUCCESS           = 0L;
	public static final long CENTRALIZED_RU_MESSAGE_FAILED            = 2L;
	public static final long CENTRALIZED_RU_MESSAGE_IN_PROGRESS       = 4L;
	public static final long CENTRALIZED_RU_MESSAGE_ABORTED           = 8L;
	public static final long CENTRALIZED_RU_PPM_DOWNLOADING           = 16L;
	public static final long CENTRALIZED_RU_PPM_APPLYING              = 32L;
	public static final long CENTRALIZED_RU_TIMED_OUT                 = 64L;
	public static final long CENTRALIZED_RU_PPM_ABORTED               = 128L;
	public static final long CENTRALIZED_RU_FETECHING_FAILED          = 256L;
	public static final long CENTRALIZED_RU_COMMUNICATION_FAILED      = 512L;
	public static final long CENTRALIZED_RU_UPDATE_DENIED             = 1024L;

	public static final String CENTRALIZED_RU_FEATURE_NAME = "CENTRALIZED_ROBO_UPDATER";

	/**
	 * Names of system properties, not their values: PPMInstaller passes these to
	 * System.getProperty to learn how far an update got.
	 */
	public static final String UPDATE_STEP = "UPDATE_STEP";
	public static final String UPDATE_MESSAGE = "UPDATE_MESSAGE";
	public static final String UPDATE_FAILURE_MESSAGE = "UPDATE_FAILURE_MESSAGE";
	public static final String MESSAGE_RESTART_SERVER = "RESTART SERVER";

	public static final String MESSAGE_RESTART_FOR_UPDATE = "RESTART FOR UPDATE";

	/**
	 * BackupProcessor compares returned backup and restore statuses with these ignoring case, so
	 * only the letters must match.
	 */
	public static final String MESSAGE_BACKUP_SUCCESS = "BACKUP SUCCESS";
	public static final String MESSAGE_BACKUP_FAILED = "BACKUP FAILED";
	public static final String MESSAGE_BACKUP_SKIPPED = "BACKUP SKIPPED";
	public static final String MESSAGE_SUCCESS = "SUCCESS";
	public static final String MESSAGE_FAILED = "FAILED";
	public static final String MESSAGE_ALREADY_UPDATED = "ALREADY UPDATED";
	public static final String MESSAGE_PATCH_UNAVAILABLE = "PATCH NOT AVAILABLE";
	public static final String MESSAGE_HA_ENABLED = "HA NOT SUPPORTED";
	public static final String MESSAGE_DB_NOT_SUPPORTED = "DB NOT SUPPORTED";
	public static final String MESSAGE_PATCH_APPLIED = "PATCH APPLIED";
	public static final String MESSAGE_PATCH_FAILED = "PATCH FAILED";
	public static final String MESSAGE_PATCH_PREUPDATE_FAILED = "PATCH PREUPDATE FAILED";
	public static final String MESSAGE_RESTORE_SUCCESS = "RESTORE SUCCESS";
	public static final String MESSAGE_RESTORE_FAILED = "RESTORE FAILED";
	public static final String MESSAGE_BACKUP_REVERT_SUCCESS = "BACKUP REVERT SUCCESS";
	public static final String MESSAGE_RESTART_FOR_NEW_INSTALLER = "RESTART FOR NEW INSTALLER";
	public static final String MESSAGE_PATCH_INSTALL_FAILED = "SERVICE PACK INSTALLATION FAILED";
	public static final String MESSAGE_PRE_INSTALL_SUCCESS = "PRE PROCESSOR SUCCESS";
	public static final String MESSAGE_PRE_INSTALL_FAILED = "PRE PROCESSOR FAILED";
	public static final String MESSAGE_REVERT_PRE_INSTALL_SUCCESS = "REVERT PRE PROCESSOR SUCCESS";
	public static final String MESSAGE_REVERT_PRE_INSTALL_FAILED = "REVERT PRE PROCESSOR FAILED";
	/**
	 * Appended directly to a home path by copyJCEJars, so it starts with a separator, and the temp
	 * folder for JCE jars sits beneath it.
	 */
	public static final String PATCH_LOCATION = "/Patch/Roboupdate";
	public static final String FEATURES = "Features";
	public static final String NEW_FEATURES = "New Feature";
	public static final String FIXES = "Fixes";
	public static final String ENHANCEMENTS = "Enhancements";

	public static final int ENHANCEMENTS_ADD_LIMIT = 10;
	public static final int FIXES_ADD_LIMIT = 5;
	public static final int MAIL_CONTENT_LIMIT = 4;

	/**
	 * Action names for the four ProcessorInterface phases that BackupProcessor and PPMInstaller
	 * implement.
	 */
	public static final String ACTION_NAME_PREINSTALL = "PREINSTALL";
	public static final String ACTION_NAME_INSTALL = "INSTALL";
	public static final String ACTION_NAME_POSTINSTALL = "POSTINSTALL";
	public static final String ACTION_NAME_REVERT = "REVERT";

	public static final String PROCESS_NAME_JREUPDATER = "JREUpdater";
	/**
	 * BackupProcessor.install audits a backup under this name and passes the same text as a
	 * literal process key to getProcessInfo; restore audits use RestoreDB instead.
	 */
	public static final String PROCESS_NAME_BACKUP = "BackUpRestore";
	public static final String PROCESS_NAME_INSTALLPPM = "InstallPatch";
	public static final String PROCESS_NAME_ROBOUPDATER = "Roboupdater";
}
