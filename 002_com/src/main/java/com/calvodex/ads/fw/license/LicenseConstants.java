/*
 * Holds string constants shared by the license package: display names of licensable components,
 * product names with and without the vendor prefix, and string error codes for license lookups. As
 * interface fields they are implicitly public, static and final, so any class can read them
 * through the interface without creating anything.
 */
package com.calvodex.ads.fw.license;

/**
 * Interface to keep the license specific constants used across package
 *
 */
public interface LicenseConstants {

    // component names
    String AD_MANAGEMENT = "AD Management";
    String AD_AUDITING = "AD Auditing";
    String EXCHANGE_AUDITING = "Exchange Auditing";
    String PASSWORD_SELFSERVICE = "Password SelfService";
    String O365_MANAGEMENT = "O365 Management";
    String AD_BACKUP_AND_RECOVERY = "AD Backup and Recovery";

    // ME AD apps
    String ME_AD360 = "CalvoDex AD360";
    String ME_ADMANAGER_PLUS = "CalvoDex ADManager Plus";
    String ME_ADAUDIT_PLUS = "CalvoDex ADAudit Plus";
    String ME_ADSELFSERVICE_PLUS = "CalvoDex ADSelfService Plus";
    String ME_EXCHANGE_REPORTER_PLUS = "CalvoDex Exchange Reporter Plus";
    String ME_O365_MANAGER_PLUS = "CalvoDex Office365 Manager Plus";
    String ME_SERVICE_DESK_PLUS = "CalvoDex ServiceDesk Plus";
    String ME_RECOVERY_MANAGER_PLUS = "CalvoDex RecoveryManager Plus";

    // ME AD apps without CalvoDex
    String AD360 = "AD360";
    String ADMANAGER_PLUS = "ADManager Plus";
    String ADAUDIT_PLUS = "ADAudit Plus";
    String ADSELFSERVICE_PLUS = "ADSelfService Plus";
    String EXCHANGE_REPORTER_PLUS = "Exchange Reporter Plus";
    String O365_MANAGER_PLUS = "Office365 Manager Plus";
    String SERVICE_DESK_PLUS = "ServiceDesk Plus";
    /**
     * ServiceNow is the only name in this group without a prefixed counterpart in the group above.
     */
    String SERVICE_NOW = "ServiceNow";
    String RECOVERY_MANAGER_PLUS = "RecoveryManager Plus";

    /**
     * These codes are strings, so compare them with equals; kept as text, their leading zeros stay
     * intact.
     */
    String INVALID_LICENSE_FILE = "00000101";
    String PRODUCT_NOT_FOUND = "00000102";
    String COMPONENT_NOT_FOUND = "00000103";
}
