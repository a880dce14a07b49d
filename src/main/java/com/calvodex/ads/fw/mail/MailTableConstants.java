/*
 * Table and column names for the mail settings database table, grouped in a nested class so
 * callers write ADSMailSettings.PORT and the like.
 */
package com.calvodex.ads.fw.mail;

public class MailTableConstants {

    /**
     * Each constant's value equals its own name; TABLE gives the table name and the rest give its
     * column names.
     */
    public final class ADSMailSettings {
        public static final String TABLE = "ADSMailSettings";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String SERVER_NAME = "SERVER_NAME";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public static final String USER_NAME = "USER_NAME";
        public static final String CONNECTION_SECURITY_ID = "CONNECTION_SECURITY_ID";
        public static final String PASSWORD = "PASSWORD";
        public static final String PORT = "PORT";
        public static final String FROM_MAIL_ID = "FROM_MAIL_ID";
        public static final String ADMIN_MAIL_ID = "ADMIN_MAIL_ID";
        public static final String ENABLE_HTML_FORMAT = "ENABLE_HTML_FORMAT";
        public static final String MAIL_SETTING_TYPE = "MAIL_SETTING_TYPE";
        public static final String IS_MODERN_SMTP_AUTH = "IS_MODERN_SMTP_AUTH";
        public static final String MAIL_PROVIDER = "MAIL_PROVIDER";
        public static final String ENVIRONMENT = "ENVIRONMENT";
        public static final String ADDITIONAL_PARAMS = "ADDITIONAL_PARAMS";
    }
}
