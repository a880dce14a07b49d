/*
 * Holds the shared string constants for the MDM code: table names, column names, session and
 * user-filter keys, and the keys read from the MDM properties JSON.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

/**
 * This class contains Constants used by the MDM code, including
 * the names of its tables in the database
 */
public class MDMConstants {

    //---------------------------------- TABLES ---------------------------------
    public static final String USER_TABLE = "AaaLogin";
    /**
     * Column names used with the login table above.
     */
    public static final String USER_NAME = "NAME";
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String DOMAIN_NAME = "DOMAINNAME";
    public static final String DEVICE_TABLE = "ADSMPMEnrolledDevices";
    public static final String APP_TABLE = "ADSMPMApplications";
    public static final String DEVICE_VS_APP_TABLE = "ADSMPMDeviceVsApp";
    public static final String TASK_TABLE = "ADSMPMPendingTasks";
    public static final String AUDIT_TABLE = "ADSMPMTaskAuditing";
    public static final String NOTIFIED_TABLE = "ADSMPMNotifiedUsers";
    /**
     * The properties table is referenced under the UNIQUEID_TABLE name.
     */
    public static final String UNIQUEID_TABLE = "ADSMPMProperties";

    public static final String OBJECT_GUID = "OBJECT_GUID";
    public static final String KEYSTORE_FILE = "keystoreFile";
    /**
     * A literal string in ${...} placeholder form, held exactly as written.
     */
    public static final String KEYSTORE_PASS_ENCRYPTED = "${adssp.keystorePass}";
    public static final String ALL_USER= "ALL_USERS";
    public static final String NOTIFIED_USER = "NOTIFIED_USERS";
    public static final String NOT_NOTIFIED_USER = "NOT_NOTIFIED_USERS";
    public static final String CSR_UNIQUE_ID = "CSR_UNIQUE_ID";
    /**
     * pushApp reads this flag and the DNS_NAME and PORT keys below from the MDM properties to
     * build the managed app configuration.
     */
    public static final String MANAGED_APP_CONFIG = "MANAGED_APP_CONFIG";
    public static final String PORT = "PORT";
    public static final String DNS_NAME = "DNS_NAME";
}
