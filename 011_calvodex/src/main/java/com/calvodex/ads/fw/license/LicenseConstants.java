/*
 * Shared string constants for license handling: short component labels, full prefixed product
 * names, shorter product names, three error codes and three property keys or values.
 * LicenseXMLParser implements this interface and passes the error codes to getErrorObject. Its
 * getComponentNode compares these kinds of names either exactly or by substring, so which group a
 * caller passes decides what can match.
 */
package com.calvodex.ads.fw.license;

public interface LicenseConstants {

	/**
	 * Component labels. LOG_ANALYZER, CLOUD_SECURITY and LOG360_UEBA hold the same values as
	 * EVENTLOG_ANALYZER, CLOUD_SECURITY_PLUS and LOG360UEBA below, so a comparison by value cannot
	 * tell which of a pair was meant.
	 */
	static final String AD_MANAGEMENT = "AD Management";
	static final String AD_AUDITING = "AD Auditing";
	static final String EXCHANGE_AUDITING = "Exchange Auditing";
	static final String PASSWORD_SELFSERVICE = "Password SelfService";
	static final String O365_MANAGEMENT = "O365 Management";
	static final String AD_BACKUP_AND_RECOVERY = "AD Backup and Recovery";
	static final String LOG_ANALYZER = "EventLog Analyzer";
	static final String CLOUD_SECURITY = "Cloud Security Plus";
	static final String DATA_SECURITY = "DataSecurity";
	static final String LOG360_UEBA = "Log360UEBA";

	/**
	 * Prefixed product names. Most of them contain a short name from the group below, which lets
	 * getComponentNode's substring fallback pair the two. LOG360 is contained in both ME_LOG360
	 * and ME_LOG360_UEBA, so that fallback returns whichever element comes first in the file.
	 */
	static final String ME_AD360 = "CalvoDex AD360"; // NO I18N
	static final String ME_LOG360 = "CalvoDex Log360"; // NO I18N
	static final String ME_ADMANAGER_PLUS = "CalvoDex ADManager Plus"; // NO I18N
	static final String ME_ADAUDIT_PLUS = "CalvoDex ADAudit Plus"; // NO I18N
	static final String ME_ADSELFSERVICE_PLUS = "CalvoDex ADSelfService Plus"; // NO I18N
	static final String ME_EXCHANGE_REPORTER_PLUS = "CalvoDex Exchange Reporter Plus"; // NO I18N
	static final String ME_O365_MANAGER_PLUS = "CalvoDex Office365 Manager Plus"; // NO I18N
	static final String ME_SERVICE_DESK_PLUS = "CalvoDex ServiceDesk Plus"; // NO I18N
	static final String ME_RECOVERY_MANAGER_PLUS = "CalvoDex RecoveryManager Plus"; // NO I18N
	static final String ME_EVENTLOG_ANALYZER = "CalvoDex EventLog Analyzer"; // NO I18N
	static final String ME_CLOUD_SECURITY_PLUS = "CalvoDex Cloud Security Plus"; // NO I18N
	static final String ME_DATASECURITY_PLUS = "CalvoDex DataSecurity Plus"; // NO I18N
	static final String ME_LOG360_UEBA = "CalvoDex Log360 UEBA"; // NO I18N
	static final String ME_PASSWORD_MANAGER_PRO = "CalvoDex PasswordManager Pro"; // NO I18N
	static final String ME_PAM360 = "CalvoDex PAM360"; // NO I18N
	static final String ME_FILEAUDIT_PLUS = "CalvoDex FileAudit Plus"; // NO I18N

	
	/**
	 * Short product names. O365_MANAGER_PLUS and NEW_O365_MANAGER_PLUS are two spellings, and
	 * neither contains the other, so substring matching never pairs them.
	 */
	static final String AD360 = "AD360";
	static final String LOG360 = "Log360";
	static final String ADMANAGER_PLUS = "ADManager Plus";
	static final String ADAUDIT_PLUS = "ADAudit Plus";
	static final String ADSELFSERVICE_PLUS = "ADSelfService Plus";
	static final String EXCHANGE_REPORTER_PLUS = "Exchange Reporter Plus";
	static final String O365_MANAGER_PLUS = "Office365 Manager Plus";
	static final String SERVICE_DESK_PLUS = "ServiceDesk Plus";
	static final String SERVICE_NOW = "ServiceNow";
	static final String RECOVERY_MANAGER_PLUS = "RecoveryManager Plus";
	static final String NEW_O365_MANAGER_PLUS = "O365 Manager Plus";
	static final String EVENTLOG_ANALYZER = "EventLog Analyzer";
	static final String CLOUD_SECURITY_PLUS = "Cloud Security Plus";
	static final String DATASECURITY_PLUS = "DataSecurity Plus";
	static final String LOG360UEBA = "Log360UEBA";

	/**
	 * Error codes that getErrorObject stores under ERROR_CODE. Only these three are recognised
	 * there; any other code yields null.
	 */
	static final String INVALID_LICENSE_FILE = "00000101";
	static final String PRODUCT_NOT_FOUND = "00000102";
	static final String COMPONENT_NOT_FOUND = "00000103";

	static final String SUPPORT_TYPE = "SupportType";
	static final String TYPE = "Type";
	static final String PREMIUM = "Premium";

}
