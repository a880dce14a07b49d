/*
 * Shared key names and values for mail settings: JSON and response keys, the SMTP and API setting
 * types, authentication types, and cache and sync names.
 */
package com.calvodex.ads.fw.mail;

public class MailSettingConstants {

    /**
     * Prefixed to a random UUID to form the cache key under which MailSettingsAPI stores pending
     * server settings.
     */
    public static final String MAIL_SETTING_CACHE_PREFIX = "OAUTH_MAIL_SETTING_";

    public static final String MAIL_MESSAGE = "MESSAGE";
    public static final String MAIL_STATUS = "STATUS";
    public static final String TENANT_ID = "TENANT_ID";

    //Mail Setting Type
    public static final String MAIL_SETTING_TYPE = "MAIL_SETTING_TYPE";
    public static final String MAIL_SETTING_TYPE_SMTP = "SMTP";
    public static final String MAIL_SETTING_TYPE_API = "API";

    // Authentication Type Value
    public static final String AUTH_TYPE_OAUTH2 = "OAUTH2";
    public static final String AUTH_TYPE_GOOGLE_CERT = "GOOGLE_CERT_AUTH";

    // Mail Setting Key
    public static final String MODERN_MAIL_SETTING = "MODERN_MAIL_SETTING";

    //DBSync key
    public static final String DBSYNC_MODULE_NAME = "ADSMailSettings";
}
