/*
 * Shared push-notification constants: the numeric status flags a client sends, and string keys for
 * request parameters, session attributes, reports and notification fields.
 */
package com.calvodex.ads.fw.onpremise.notifications.pushnotification;

public final class PushNotificationConstants{
    
    /**
     * PushNotificationAPI compares these boxed Long values with equals on a parsed Long. A flag of
     * 1 also bumps the view count, and 3 skips the audit.
     */
    public static final Long STATUS_VIEWED = 1L; 
    public static final Long STATUS_CLOSED = 2L; 
    public static final Long STATUS_REMIND = 3L; 
    public static final String PUSH_NOTIFICATION_REPORT = "All_Push_Notifications";
    public static final String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    public static final String SEVERITY_OPTIONS_CONFIGURED = "SEVERITY_OPTIONS_CONFIGURED";
    public static final String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";
    public static final String NOTIFICATION_CONTENT_SUBFORM = "NOTIFICATION_CONTENT_SUBFORM";
    public static final String SUBFORM_DISPLAY_VALUE = "display_value";
    public static final String REDIRECT_URL = "REDIRECT_URL";
    public static final String CONTENT_SUBFORM_CUSTOM_DELIMITER = "::::";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String SEVERITY = "SEVERITY";
    public static final String IMPORTANT = "IMPORTANT";
    public static final String STATUS_FLAG = "STATUS_FLAG";
    public static final String PUSH_NOTIFICATION_CLOSED = "PUSH_NOTIFICATION_CLOSED";
}
