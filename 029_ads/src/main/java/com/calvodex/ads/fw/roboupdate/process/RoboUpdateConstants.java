/*
 * Shared constants for the backup, restore and patch-install flow: status and update-step codes as
 * longs, error codes as ints, names of system properties, and the status texts placed in results.
 * UpdatePatch compares step and message codes against system properties that the update run leaves
 * behind.
 */
package com.calvodex.ads.fw.roboupdate.process;

public class RoboUpdateConstants {

    /**
     * Apart from STATUS_NEW (0), each status is a distinct power of two from 2 to 1024, so every
     * status has its own bit.
     */
    public static final long STATUS_NEW = 0;
    public static final long STATUS_BACKUP_COMPLETED = 2;
    public static final long STATUS_BACKUP_FAILED = 4;
    public static final long STATUS_RESTORE_SUCCESS = 8;
    public static final long STATUS_RESTORE_FAILED = 16;
    public static final long STATUS_INSTALL_SUCCESS = 32;
    public static final long STATUS_INSTALL_FAILED = 64;
    public static final long STATUS_RUNNING = 128;
    public static final long STATUS_NEW_INSTALLER = 256;
    public static final long STATUS_UPDATE_ON_NEXT_RESTART = 512;
    public static final long STATUS_READY_FOR_UPDATE = 1024;
    /**
     * Error codes are spaced in hundreds and are ints, unlike the long status and step codes.
     */
    public static final int ERROR_PRE_INSTALL=100;
    public static final int ERROR_POST_INSTALL=200;
    public static final int ERROR_SERVER_BACKUP=300;
    public static final int ERROR_FILE_SYSTEM_UPDATE=400;
    public static final int ERROR_INSUFFICIENT_PRIVILEGE=700;
    public static final int ERROR_SERVICE_PACK_ALREADY_INSTALLED = 900;
    public static final int ERROR_IN_COMPATAIABLE_PRODUCT  = 1000;
    public static final int ERROR_IN_COMPATAIABLE_PPM  = 1100;
    public static final int ERROR_INVALID_PPM = 1200;
    
    
    /**
     * Steps have ascending values and are compared numerically. UpdatePatch treats any parsed
     * UPDATE_STEP below PREPROCESSOR_SUCCESS (8) as a pre-update failure. For example, 4 means the
     * preprocessor was entered but did not succeed.
     */
    public static final long UPDATE_STEP_PREINVOKE_ENTERED = 0;
    public static final long UPDATE_STEP_PREINVOKE_SUCCESS = 2;
    public static final long UPDATE_STEP_PREPROCESSOR_ENTERED = 4;
    public static final long UPDATE_STEP_PREPROCESSOR_SUCCESS = 8;
    public static final long UPDATE_STEP_POSTPROCESSOR_ENTERED = 16;
    public static final long UPDATE_STEP_POSTPROCESSOR_SUCCESS = 32;
    
    /**
     * Compared with the parsed UPDATE_MESSAGE system property. A value of 0 makes UpdatePatch
     * report MESSAGE_RESTART_FOR_NEW_INSTALLER.
     */
    public static final long UPDATE_MESSAGE_RESTART_REQUIRED = 0;
    
    /**
     * These are property names, not values. UpdatePatch reads them with System.getProperty and
     * expects UPDATE_STEP and UPDATE_MESSAGE to hold decimal numbers that Long.parseLong accepts.
     */
    public static final String UPDATE_STEP = "UPDATE_STEP";
    public static final String UPDATE_MESSAGE = "UPDATE_MESSAGE";
    public static final String UPDATE_FAILURE_MESSAGE = "UPDATE_FAILURE_MESSAGE";

    public static final String MESSAGE_RESTART_SERVER = "RESTART SERVER";
    public static final String MESSAGE_RESTART_FOR_UPDATE = "RESTART FOR UPDATE";

    /**
     * DisasterHandler prints and returns these same texts as its own literals, so editing them
     * here does not change its output.
     */
    public static final String MESSAGE_BACKUP_SUCCESS = "BACKUP SUCCESS";
    public static final String MESSAGE_BACKUP_FAILED = "BACKUP FAILED";

    /**
     * Values that UpdatePatch places under STATUS_MESSAGE in its JSON result.
     */
    public static final String MESSAGE_PATCH_APPLIED = "PATCH APPLIED";
    public static final String MESSAGE_PATCH_FAILED = "PATCH FAILED";
    public static final String MESSAGE_PATCH_PREUPDATE_FAILED = "PATCH PREUPDATE FAILED";
    
    public static final String MESSAGE_RESTORE_SUCCESS = "RESTORE SUCCESS";
    public static final String MESSAGE_RESTORE_FAILED = "RESTORE FAILED";
    public static final String MESSAGE_RESTART_FOR_NEW_INSTALLER = "RESTART FOR NEW INSTALLER";
    public static final String MESSAGE_PATCH_INSTALL_FAILED = "SERVICE PACK INSTALLATION FAILED";
    
    public static final String PATCH_LOCATION = "/Patch/Roboupdate";
}
