package com.calvodex.ads.fw.license;

/**
 * Fields in an interface are implicitly public, static and final. Several names share one value:
 * LOG_ANALYZER and EVENTLOG_ANALYZER, CLOUD_SECURITY and CLOUD_SECURITY_PLUS, LOG360_UEBA and
 * LOG360UEBA. A string match can't tell these pairs apart.
 */
public interface LicenseConstants {
String AD_MANAGEMENT = "AD Management"; //NO I18N
String AD_AUDITING = "AD Auditing"; //NO I18N
String EXCHANGE_AUDITING = "Exchange Auditing"; //NO I18N
String PASSWORD_SELFSERVICE = "Password SelfService"; //NO I18N
String O365_MANAGEMENT = "O365 Management"; //NO I18N
String AD_BACKUP_AND_RECOVERY = "AD Backup and Recovery"; //NO I18N
String LOG_ANALYZER = "EventLog Analyzer"; //No I18N
String CLOUD_SECURITY = "Cloud Security Plus"; //No I18N
String DATA_SECURITY= "DataSecurity"; //No I18N
String LOG360_UEBA = "Log360UEBA"; //No I18N

String  ME_AD360                        = "CalvoDex AD360";         //No i18n
String  ME_LOG360                       = "CalvoDex Log360";        //No i18n
String ME_ADMANAGER_PLUS                = "CalvoDex ADManager Plus"; // No I18N
String ME_ADAUDIT_PLUS                  = "CalvoDex ADAudit Plus";  // No I18N
String ME_ADSELFSERVICE_PLUS            = "CalvoDex ADSelfService Plus";  // No I18N
String ME_EXCHANGE_REPORTER_PLUS        = "CalvoDex Exchange Reporter Plus"; // No I18N
String ME_O365_MANAGER_PLUS             = "CalvoDex Office365 Manager Plus";//No I18N
String ME_SERVICE_DESK_PLUS             = "CalvoDex ServiceDesk Plus";//No I18N
String ME_RECOVERY_MANAGER_PLUS         = "CalvoDex RecoveryManager Plus";//No I18N
String ME_EVENTLOG_ANALYZER             = "CalvoDex EventLog Analyzer";//No I18N
String ME_CLOUD_SECURITY_PLUS           = "CalvoDex Cloud Security Plus";//No I18N
String ME_DATASECURITY_PLUS             = "CalvoDex DataSecurity Plus";//No I18N
String ME_LOG360_UEBA                   = "CalvoDex Log360 UEBA"; // NO I18N
String ME_PASSWORD_MANAGER_PRO          = "CalvoDex PasswordManager Pro"; // NO I18N 
String ME_FILEAUDIT_PLUS                = "CalvoDex FileAudit Plus"; // NO I18N



String AD360 = "AD360"; // No I18N
String LOG360 ="Log360"; //No I18N
String ADMANAGER_PLUS = "ADManager Plus"; // No I18N
String ADAUDIT_PLUS = "ADAudit Plus"; // No I18N
String ADSELFSERVICE_PLUS="ADSelfService Plus"; // No I18N
String EXCHANGE_REPORTER_PLUS="Exchange Reporter Plus"; // No I18N
/**
 * Differs from NEW_O365_MANAGER_PLUS, so a string compare against one never matches the other.
 */
String O365_MANAGER_PLUS = "Office365 Manager Plus";//No I18N
String SERVICE_DESK_PLUS = "ServiceDesk Plus";//No I18N
String SERVICE_NOW ="ServiceNow";//No I18N
String RECOVERY_MANAGER_PLUS  = "RecoveryManager Plus"; //No I18N
String NEW_O365_MANAGER_PLUS = "O365 Manager Plus";//No I18N
String EVENTLOG_ANALYZER = "EventLog Analyzer";//No I18N
String CLOUD_SECURITY_PLUS = "Cloud Security Plus";//No I18N
String DATASECURITY_PLUS = "DataSecurity Plus";//No I18N

String LOG360UEBA = "Log360UEBA";//No I18N





/**
 * These codes are strings so the leading zeros survive; parsing one as a number would turn
 * 00000101 into 101.
 */
String INVALID_LICENSE_FILE = "00000101";
String PRODUCT_NOT_FOUND = "00000102";
String COMPONENT_NOT_FOUND="00000103";  
}
