/*
 * Shared string constants for primary-source handling: a profile name, a table name, key names for
 * user, role, schedule and thread-pool settings, and one role value.
 */
package com.calvodex.wsmfw.apf.applications.primarysource;

public class APFPrimarySourceConstants {
    public  static final String PRIMARY_SRC_PROFILE_NAME = "PRIMARY_SOURCE_RULES";
    public  static final String AAA_USER_TABLE = "AaaUser";
    public  static final String IS_PRIMARY_CHANGED_MANUALLY = "IS_PRIMARY_CHANGED_MANUALLY";
    public  static final String PRIMARY_APP_CONFIG_ID = "PRIMARY_APP_CONFIG_ID";
    public  static final String USER_ID = "USER_ID";
    public  static final String ZUID = "ZUID";
    public  static final String ROLE = "ROLE";
    /**
     * Unlike its neighbours, this holds a role value to compare against, not a key name.
     */
    public  static final  String SUPER_ADMIN = "Super Admin";
    public  static final  String SCHEDULE_NAME = "SCHEDULE_NAME";
    public static final String SCHEDULE_CLASS="SCHEDULE_CLASS";
    public static final String MODULE="MODULE";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String THREAD_POOL = "THREAD_POOL";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String IS_PRIMARY_SOURCE_UPDATE_SCHEDULED = "ÏS_PRIMARY_SOURCE_UPDATE_SCHEDULED";
}
