/*
 * String constants shared by the license code, which classes pick up by implementing this
 * interface, as LicenseComponents does. Values come in groups: short component labels, full
 * product display names that share one prefix, short product names, and three eight-digit code
 * strings. Several groups reuse identical strings, so lookups by value cannot tell those constants
 * apart.
 */
package com.calvodex.ads.fw.license;

public interface LicenseConstants {

    /*
    Product specific
     */
    public static final String AD_MANAGEMENT = "AD Management";
    public static final String AD_AUDITING = "AD Auditing";
    public static final String EXCHANGE_AUDITING = "Exchange Auditing";
    public static final String PASSWORD_SELFSERVICE = "Password SelfService";
    public static final String O365_MANAGEMENT = "O365 Management";
    public static final String AD_BACKUP_AND_RECOVERY = "AD Backup and Recovery";
    public static final String LOG_ANALYZER = "EventLog Analyzer";
    public static final String CLOUD_SECURITY="Cloud Security Plus";
    public static final String DATA_SECURITY = "DataSecurity";
    public static final String LOG360_UEBA = "Log360UEBA";


    /**
     * Full display names, each being a short product name below with a common prefix added. The
     * constant names use a different form from the short-name group, for example ME_ADMANAGER_PLUS
     * beside ADMANAGER_PLUS.
     */
    public static final String ME_AD360 = "CalvoDex AD360";

    public static final String ME_LOG360 = "CalvoDex Log360";
    public static final String ME_ADMANAGER_PLUS = "CalvoDex ADManager Plus";
    public static final String ME_ADAUDIT_PLUS = "CalvoDex ADAudit Plus";
    public static final String ME_ADSELFSERVICE_PLUS = "CalvoDex ADSelfService Plus";

    public static final String ME_EXCHANGE_REPORTER_PLUS = "CalvoDex Exchange Reporter Plus";
    public static final String ME_O365_MANAGER_PLUS = "CalvoDex Office365 Manager Plus";
    public static final String ME_SERVICE_DESK_PLUS = "CalvoDex ServiceDesk Plus";
    public static final String ME_RECOVERY_MANAGER_PLUS = "CalvoDex RecoveryManager Plus";
    public static final String ME_EVENTLOG_ANALYZER = "CalvoDex EventLog Analyzer";
    public static final String ME_CLOUD_SECURITY_PLUS = "CalvoDex Cloud Security Plus";
    public static final String ME_DATASECURITY_PLUS = "CalvoDex DataSecurity Plus";
    public static final String ME_LOG360_UEBA = "CalvoDex Log360 UEBA";
    public static final String ME_FILEAUDIT_PLUS = "CalvoDex FileAudit Plus";

    /**
     * Short product names. Some repeat component labels above exactly: EVENTLOG_ANALYZER equals
     * LOG_ANALYZER, CLOUD_SECURITY_PLUS equals CLOUD_SECURITY, and LOG360UEBA equals LOG360_UEBA.
     */
    public static final String AD360 = "AD360";
    public static final String LOG360 = "Log360";
    public static final String ADMANAGER_PLUS = "ADManager Plus";
    public static final String ADAUDIT_PLUS = "ADAudit Plus";
    public static final String ADSELFSERVICE_PLUS = "ADSelfService Plus";
    public static final String EXCHANGE_REPORTER_PLUS = "Exchange Reporter Plus";
    public static final String O365_MANAGER_PLUS = "Office365 Manager Plus";
    public static final String SERVICE_DESK_PLUS = "ServiceDesk Plus";
    public static final String SERVICE_NOW = "ServiceNow";
    public static final String RECOVERY_MANAGER_PLUS = "RecoveryManager Plus";
    /**
     * Differs in value from O365_MANAGER_PLUS ("Office365 Manager Plus"), so both spellings of
     * that product's name are available for matching.
     */
    public static final String NEW_O365_MANAGER_PLUS = "O365 Manager Plus";
    public static final String EVENTLOG_ANALYZER = "EventLog Analyzer";
    public static final String CLOUD_SECURITY_PLUS = "Cloud Security Plus";
    public static final String DATASECURITY_PLUS = "DataSecurity Plus";
    public static final String LOG360UEBA = "Log360UEBA";

    /**
     * Kept as strings so the leading zeros survive, which means they must be compared as text, not
     * parsed as numbers.
     */
    public static final String INVALID_LICENSE_FILE = "00000101";
    public static final String PRODUCT_NOT_FOUND = "00000102";
    public static final String COMPONENT_NOT_FOUND = "00000103";

}
