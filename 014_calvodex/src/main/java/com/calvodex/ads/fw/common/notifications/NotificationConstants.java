/*
 * Collects the shared names used across the notification code: table and column names for
 * persistence queries, JSON keys for notification entries, and the method names dispatched to
 * notifier classes. NotificationHandler and the notifier implementations implement this interface
 * so they can use these names unqualified.
 */
package com.calvodex.ads.fw.common.notifications;

public interface NotificationConstants {
    /**
     * Interface fields are implicitly public, static and final, so these lines without final are
     * constants too.
     */
    public static String NOTIFICATION_MESSAGE = "MESSAGE";
    public static String NOTIFICATION_ICON = "ICON";
    public static String NOTIFICATION_ACTION_TEXT = "ACTION_TEXT";
    public static String NOTIFICATION_ACTION = "ACTION";
    public static String NOTIFICATION_IS_DISMISSABLE = "IS_DISMISSABLE";
    public static String MAIL_SETTINGS = "ADSMailSettings";
    public static final String DISKSPACE_CONFIGURATION = "ADSProductParams";
    public static final String NOTIFICATION_CENTER = "ADSNotificationCenter";
    public static final String USER_MAPPING = "ADSUserVsNotification";
    public static final String ROLE_MAPPING = "ADSRoleVsNotification";
    public static final String RUMTABLE = "ADSRUMPatchDetails";
    public static final String USER_ID = "USER_ID";
    public static final String ROLE_ID = "ROLE_ID";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String DOWN_STATUS = "DOWN_STATUS";
    public static final String TRESHOLD_VALUE = "DISK_SPACE_THRESHOLD_VALUE";
    public static final String ENABLE_STATUS = "IS_ENABLED";
    public static final String IS_CRITICAL = "IS_CRITICAL";
    /**
     * These lines also lack public, but interface members are always public, so implementers can
     * still see them.
     */
    static final String NOTIFICATION_NAME = "NOTIFICATION_NAME";
    static final String IMPLEMENTATION_CLASS = "IMPL_CLASS";
    static final String SYSTEM_NOTIFICATION = "SYSTEM_NOTIFICATION";
    static final String ACTION_MTCALL = "ACTION_MTCALL";
    
    /**
     * Method names that NotificationHandler passes to NotificationAdapter.executeMethod to run on
     * a notifier class; each must match a method of NotificationInterface.
     */
    static final String IS_NOTIFICATION_AVAILABLE = "isNotificationAvailable";
    static final String GET_NOTIFICATION = "getNotification";
    static final String SET_NOTIFICATION = "setNotification";
    static final String NOTIFICATION_ACTION_METHOD = "notificationAction";
    static final String INSTANCE_METHOD = "getInstance";

    public enum Priority {
        LOW, NORMAL, HIGH
    }

    /**
     * Icon levels; LicenseExpiryNotifier stores CRITICAL under the ICON key.
     */
    public enum Icon {
        NORMAL, WARNING, CRITICAL
    }
    
}
