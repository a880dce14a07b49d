/*
 * String constants for license handling: component names, product names with and without the
 * company prefix, three eight-digit status codes and a few key names.
 */
package com.calvodex.ads.fw.license;

public interface LicenseConstants {

/**
 * Component names; LOG_ANALYZER and CLOUD_SECURITY hold the same text as EVENTLOG_ANALYZER and
 * CLOUD_SECURITY_PLUS below, so a string comparison cannot tell them apart.
 */
String AD_MANAGEMENT="AD Management";
String AD_AUDITING="AD Auditing";
String EXCHANGE_AUDITING="Exchange Auditing";
String PASSWORD_SELFSERVICE="Password SelfService";
String O365_MANAGEMENT="O365 Management";
String AD_BACKUP_AND_RECOVERY="AD Backup and Recovery";
String LOG_ANALYZER="EventLog Analyzer";
String CLOUD_SECURITY="Cloud Security Plus";
String DATA_SECURITY="DataSecurity";
String LOG360_UEBA="Log360UEBA";
/**
 * Product names carrying the company prefix; the same products without the prefix are listed
 * further down.
 */
String ME_AD360="CalvoDex AD360";
String ME_LOG360="CalvoDex Log360";
String ME_ADMANAGER_PLUS="CalvoDex ADManager Plus";
String ME_ADAUDIT_PLUS="CalvoDex ADAudit Plus";
String ME_ADSELFSERVICE_PLUS="CalvoDex ADSelfService Plus";
String ME_EXCHANGE_REPORTER_PLUS="CalvoDex Exchange Reporter Plus";
String ME_O365_MANAGER_PLUS="CalvoDex Office365 Manager Plus";
String ME_SERVICE_DESK_PLUS="CalvoDex ServiceDesk Plus";
String ME_RECOVERY_MANAGER_PLUS="CalvoDex RecoveryManager Plus";
String ME_EVENTLOG_ANALYZER="CalvoDex EventLog Analyzer";
String ME_CLOUD_SECURITY_PLUS="CalvoDex Cloud Security Plus";
String ME_DATASECURITY_PLUS="CalvoDex DataSecurity Plus";
String ME_LOG360_UEBA="CalvoDex Log360 UEBA";

String ME_PASSWORD_MANAGER_PRO="CalvoDex PasswordManager Pro";
String ME_FILEAUDIT_PLUS="CalvoDex FileAudit Plus";

String AD360="AD360";
String LOG360="Log360";
String ADMANAGER_PLUS="ADManager Plus";
String ADAUDIT_PLUS="ADAudit Plus";
String ADSELFSERVICE_PLUS="ADSelfService Plus";
String EXCHANGE_REPORTER_PLUS="Exchange Reporter Plus";
String O365_MANAGER_PLUS="Office365 Manager Plus";
String SERVICE_DESK_PLUS="ServiceDesk Plus";

String SERVICE_NOW="ServiceNow";
String RECOVERY_MANAGER_PLUS="RecoveryManager Plus";

/**
 * A second spelling of the O365 product name next to O365_MANAGER_PLUS; LOG360UEBA holds the same
 * text as LOG360_UEBA above.
 */
String NEW_O365_MANAGER_PLUS="O365 Manager Plus";
String EVENTLOG_ANALYZER="EventLog Analyzer";
String CLOUD_SECURITY_PLUS="Cloud Security Plus";
String DATASECURITY_PLUS="DataSecurity Plus";
String LOG360UEBA="Log360UEBA";

/**
 * The codes are kept as strings, so their leading zeros survive and they must be compared as text,
 * not as numbers.
 */
String INVALID_LICENSE_FILE="00000101";
String PRODUCT_NOT_FOUND="00000102";
String COMPONENT_NOT_FOUND="00000103";

/**
 * Plain key and value strings, not product names.
 */
String SUPPORT_TYPE="SupportType";
String TYPE="Type";
String PREMIUM="Premium";
}
