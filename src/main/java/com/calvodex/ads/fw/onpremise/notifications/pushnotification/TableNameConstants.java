/*
 * Names of the audit table and its columns, used to build queries and rows for push-notification
 * audit records.
 */
package com.calvodex.ads.fw.onpremise.notifications.pushnotification;

public class TableNameConstants {

    public static final class ADSPUSHNOTIFICATIONAUDIT 
    {
    	public static final String TABLE_NAME = "ADSPushNotificationAudit";
        public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
        public static final String USER_ID = "USER_ID";
        public static final String STATUS_FLAG = "STATUS_FLAG";
        public static final String SEVERITY = "SEVERITY";
    }
}
