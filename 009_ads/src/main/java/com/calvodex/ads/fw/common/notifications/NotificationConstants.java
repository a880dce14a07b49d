/*
 * Shared names for the notification code: message keys, table names, column names, and the names
 * of methods invoked reflectively on notification implementation classes. NotificationHandler and
 * NotificationThread implement this interface so they can use the constants unqualified.
 */
package com.calvodex.ads.fw.common.notifications;

public interface NotificationConstants {

    enum Priority{LOW,NORMAL,HIGH}
    enum Icon{NORMAL,WARNING,CRITICAL}
    String  NOTIFICATION_MESSAGE = "MESSAGE";
    String  NOTIFICATION_ICON = "ICON";
    String  NOTIFICATION_ICON_URL = "ICON_URL";
    String  NOTIFICATION_ACTION_TEXT = "ACTION_TEXT";
    String  NOTIFICATION_ACTION = "ACTION";
    String  NOTIFICATION_IS_DISMISSABLE = "IS_DISMISSABLE";
    
    // TABLE NAMES
    String  MAIL_SETTINGS = "ADSMailSettings";
    /**
     * The disk space constant names the ADSProductParams table, and its threshold column is the
     * TRESHOLD_VALUE constant below.
     */
    String  DISKSPACE_CONFIGURATION = "ADSProductParams";
    String  NOTIFICATION_CENTER = "ADSNotificationCenter";
    String  USER_MAPPING = "ADSUserVsNotification";
    String  ROLE_MAPPING = "ADSRoleVsNotification";
    String  USER_ROLE_MAPPING = "ADSUserRoleVsNotification";
    String  ADS_ACTION_NOTIFICATION_MAPPING = "ADSActionVsNotification";
    String  ADS_ROLES = "ADSRoles";
    String  ADS_ROLE_VS_ACTIONS = "ADSRoleVsActions";
    String  RUMTABLE = "ADSRUMPatchDetails";
    String  ADS_NOTIFICATION_ICON_INFO = "ADSNotificationIconInfo";
    
    // Icon info columns
    String  ICON_ID = "ICON_ID";
    String  ICON_URL = "ICON_URL";
    
    // TABLE CONSTANS
    String  ICON_TYPE = "ICON_TYPE";        
    String  IS_BROWSER_NOTIFICATION_ENABLED = "IS_BROWSER_NOTIFICATION_ENABLED";
    String  USER_ID = "USER_ID";
    String  ROLE_ID = "ROLE_ID";
    String  ACTION_ID = "ACTION_ID";
    /**
     * NOTIFICATION_ID joins the notification center table with the user, role, user-role and
     * action mapping tables.
     */
    String  NOTIFICATION_ID = "NOTIFICATION_ID";
    String  PRODUCT_ID = "PRODUCT_ID";
    String  DOWN_STATUS = "DOWN_STATUS";
    String  TRESHOLD_VALUE = "DISK_SPACE_THRESHOLD_VALUE";
    /**
     * NotificationHandler reads mapping rows through this IS_ENABLED column. A false value
     * excludes the notification even when another mapping enables it.
     */
    String  ENABLE_STATUS = "IS_ENABLED";
    String  IS_CRITICAL = "IS_CRITICAL";
    String  NOTIFICATION_NAME = "NOTIFICATION_NAME";
    /**
     * Holds a fully qualified class name, which NotificationHandler loads with Class.forName.
     */
    String  IMPLEMENTATION_CLASS = "IMPL_CLASS";
    String  SYSTEM_NOTIFICATION = "SYSTEM_NOTIFICATION";
    String  ACTION_MTCALL = "ACTION_MTCALL";
    String  NOTIFICATION_HEADER = "NOTIFICATION_HEADER";
    String  HTTP_SESSION = "HTTP_SESSION";
    String  LAST_SHOWN_DOWNTIME_NOTIFICATION = "LAST_SHOWN_DOWNTIME_NOTIFICATION";
    /**
     * This string and the ones after it are method names. NotificationHandler passes three of them
     * to the notification adapter, so those three must match method names on the implementation
     * classes.
     */
    String  IS_NOTIFICATION_AVAILABLE = "isNotificationAvailable";
    String  GET_NOTIFICATION = "getNotification";
    String  SET_NOTIFICATION = "setNotification";
    String  NOTIFICATION_ACTION_METHOD = "notificationAction";
    String  INSTANCE_METHOD = "getInstance";
}
