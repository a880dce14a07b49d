/*
 * Names shared by the notification code through implementing this interface: database table and
 * column names, other string keys, method names handed to the notification adapter, two enums, and
 * the number that marks global notifications.
 */
package com.calvodex.ads.fw.common.notifications;

public interface NotificationConstants {
    String NOTIFICATION_MESSAGE = "MESSAGE";
    String NOTIFICATION_ICON = "ICON";
    String NOTIFICATION_ICON_URL = "ICON_URL";
    String NOTIFICATION_ACTION_TEXT = "ACTION_TEXT";
    String NOTIFICATION_ACTION = "ACTION";
    String NOTIFICATION_ACTION_PARAM = "PARAM";
    String NOTIFICATION_PARAMS = "NOTIFICATION_PARAMS";
    String NOTIFICATION_DISABLE_IF_EXIST = "DISABLE_IF_EXIST";
    String NOTIFICATION_IS_DISMISSABLE = "IS_DISMISSABLE";
    String NOTIFICATION_DISABLE_MESSAGE_ENCODE = "DISABLE_MSG_ENCODE";
    String MAIL_SETTINGS = "ADSMailSettings";
    /**
     * This and ADSPRODUCTPARAMS hold the same table name.
     */
    String DISKSPACE_CONFIGURATION = "ADSProductParams";
    String ADSPRODUCTPARAMS = "ADSProductParams";
    /**
     * Table names passed to Persistence.get by NotificationHandler; changing a value here changes
     * which table is read.
     */
    String NOTIFICATION_CENTER = "ADSNotificationCenter";
    String USER_MAPPING = "ADSUserVsNotification";
    String ROLE_MAPPING = "ADSRoleVsNotification";
    String USER_ROLE_MAPPING = "ADSUserRoleVsNotification";
    String ADS_ACTION_NOTIFICATION_MAPPING = "ADSActionVsNotification";
    String ADS_ROLES = "ADSRoles";
    String ADS_ROLE_VS_ACTIONS = "ADSRoleVsActions";
    String RUMTABLE = "ADSRUMPatchDetails";

    // ADS constants
    String ADS_NOTIFICATION_ICON_INFO = "ADSNotificationIconInfo";

    // ADSNotificationIconInfo Parameters
    String ICON_ID = "ICON_ID";
    String ICON_URL = "ICON_URL";
    String ICON_TYPE = "ICON_TYPE";

    // ADS USER PARAMS
    String TYPE = "TYPE";
    String IS_BROWSER_NOTIFICATION_ENABLED = "IS_BROWSER_NOTIFICATION_ENABLED";
    String USER_ID = "USER_ID";
    String ROLE_ID = "ROLE_ID";
    String ACTION_ID = "ACTION_ID";
    String NOTIFICATION_ID = "NOTIFICATION_ID";
    String PRODUCT_ID = "PRODUCT_ID";
    String DOWN_STATUS = "DOWN_STATUS";
    String TRESHOLD_VALUE = "DISK_SPACE_THRESHOLD_VALUE";
    /**
     * Column read as a Boolean in addNotificationToLists; a false value makes that source disable
     * the notification for the user.
     */
    String ENABLE_STATUS = "IS_ENABLED";
    String IS_CRITICAL = "IS_CRITICAL";
    String NOTIFICATION_NAME = "NOTIFICATION_NAME";

    /**
     * Holds a class name that NotificationHandler loads with Class.forName.
     */
    String IMPLEMENTATION_CLASS = "IMPL_CLASS";
    String SYSTEM_NOTIFICATION = "SYSTEM_NOTIFICATION";
    String ACTION_MTCALL = "ACTION_MTCALL";
    String NOTIFICATION_HEADER = "NOTIFICATION_HEADER";
    String HTTP_SESSION = "HTTP_SESSION";
    String LAST_SHOWN_DOWNTIME_NOTIFICATION = "LAST_SHOWN_DOWNTIME_NOTIFICATION";
    /**
     * This, GET_NOTIFICATION and NOTIFICATION_ACTION_METHOD are passed by NotificationHandler to
     * the notification adapter as the method to call on an implementation class.
     */
    String IS_NOTIFICATION_AVAILABLE = "isNotificationAvailable";
    String GET_NOTIFICATION = "getNotification";
    String SET_NOTIFICATION = "setNotification";
    String NOTIFICATION_ACTION_METHOD = "notificationAction";
    String INSTANCE_METHOD = "getInstance";

    enum Icon {
        NORMAL,
        WARNING,
        CRITICAL
    }

    enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    /**
     * Compared with the TYPE column of NOTIFICATION_CENTER; rows with this value are offered to
     * every user, subject to their own enable flag and any disabled mapping.
     */
    int GLOBAL_NOTIFICATION_TYPE = 1;
}
