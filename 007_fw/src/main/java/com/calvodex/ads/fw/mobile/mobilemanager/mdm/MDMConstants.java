/*
 * Collects fixed names that the mobile management code shares: database tables and columns,
 * certificate directories and file names, form and report link names, status keys and the two
 * configuration types. All are static constants, so their values are set once when the class
 * loads.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import java.io.File;
import java.util.logging.Logger;

/**
 * Constants used in Mobile Device Management
 *
 */
public class MDMConstants {
	
	private static Logger out = Logger.getLogger(MDMConstants.class.getName());
	
	/**
	 * Names of the database tables for properties, applications, logins, notified users, enrolled
	 * devices, device-to-app links, pending tasks, task audits, push service details and
	 * restricted devices.
	 */
	public static final String UNIQUEID_TABLE = "ADSMPMProperties";
	public static final String APP_TABLE = "ADSMPMApplications";	
	public static final String USER_TABLE = "AaaLogin";	
	public static final String NOTIFIED_TABLE="ADSMPMNotifiedUsers";	
	public static final String DEVICE_TABLE="ADSMPMEnrolledDevices";	
	public static final String DEVICE_VS_APP_TABLE="ADSMPMDeviceVsApp";	
	public static final String TASK_TABLE="ADSMPMPendingTasks";	
	public static final String AUDIT_TABLE="ADSMPMTaskAuditing";
	public static final String APNS_INFO = "ADSMPMAPNsDetails";	
	public static final String RESTRICTED_DEVICES_TABLE="ADSMPMRestrictedDevices";	
	
	/* ADS User table column names */
	public static final String USER_NAME = "NAME";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String DOMAIN_NAME = "DOMAINNAME";
	public static final String OBJECT_GUID = "OBJECT_GUID";
	
	/* UNIQUE ID TABLE column name*/
	public static final String CSR_UNIQUE_ID = "CSR_UNIQUE_ID";
	/**
	 * MANAGED_APP_CONFIG, PORT and DNS_NAME match the keys that pushApp reads from the properties
	 * JSON to build an app's server configuration.
	 */
	public static final String MANAGED_APP_CONFIG="MANAGED_APP_CONFIG";
	public static final String PORT = "PORT";
	public static final String DNS_NAME = "DNS_NAME";
	
	/* CERTIFICATES PATH*/
	public static final String MDM_CERTS_DIR = System.getProperty("server.home")+File.separator
			+"MPM"+File.separator+"Certificates"+File.separator;
	
	/**
	 * MDM_CERTS_DIR is read from the server.home system property at class load, so later changes
	 * to the property are not seen, and an unset property makes the path start with the text null.
	 * This relative form resolves against the working directory, one level up. Both end with a
	 * separator, so a file name can be appended directly.
	 */
	public static final String MDM_CERTS_DIR_REL_PATH = ".."+File.separator+"MPM"+File.separator+"Certificates"+File.separator;
	
	/* MDM CERTS FILE NAME*/
	public static final String CA_CERT_FILE = "certnew.cer";
	
	/**
	 * File names for the CA certificate, signing request, private key, plist, PEM, keystore and
	 * enrollment profiles, meant to be appended to a certificate directory.
	 */
	public static final String CSR_FILE = "identity.csr";
	
	public static final String PRIVATE_KEY_FILE = "identity.key";
	
	public static final String DER_CSR_FILE = "customer.der";
	
	public static final String PLIST_FILE = "VendorSignedCSR.plist";
	
	public static final String PEM_FILE = "MDM_ Zoho Corporation_Certificate.pem";
	
	public static final String P12_KEYSTORE_FILE = "PushCert.p12";
	
	public static final String PROFILE_FILE = "Enroll.mobileconfig";
	
	public static final String USER_PROFILE_FILE = "EnrollUser.mobileconfig";
	
	public static final String EXTERNEL_MDM_SUFFIX = "ExternalMDM";
	
	/* MPM CREATOR VARIABLES*/
	public static final String MPM_CREATOR_MODULE = "MDM";
	/**
	 * Keys and form and report link names grouped under the MDM module, followed by status keys
	 * for enrollment, installation and app sync.
	 */
	public static final String MPM_CREATOR_AUTH_TOKEN = "AUTH_TOKEN";
	public static final String MPM_CREATOR_OWNER_NAME = "OWNER_NAME";
	public static final String MPM_CREATOR_APP_LINK_NAME = "APP_LINK_NAME";
	public static final String MPM_CREATOR_ORG_FORM_LINK_NAME = "ADSMPMOrganizationReg";
	public static final String MPM_CREATOR_ORG_REPORT_LINK_NAME = "ADSMPMOrganizationReg_Report";
	public static final String MPM_CREATOR_SERVER_RESPONSE = "MPMServerResponse";
	public static final String MPM_CREATOR_USER_REG_FORM_LINK_NAME = "ADSMPMUserReg";
	public static final String MPM_CREATOR_USER_REG_REPORT_LINK_NAME = "ADSMPMUserReg_Report";
	public static final String MPM_CREATOR_USER_AUTH_FORM_LINK_NAME = "ADSMPMUserAuth";
	public static final String MPM_CREATOR_USER_AUTH_REPORT_LINK_NAME = "ADSMPMUserAuth_Report";
	public static final String MPM_CREATOR_STATUS_FORM_LINK_NAME = "ADSMPMStatusCheck";
	public static final String MPM_CREATOR_STATUS_REPORT_LINK_NAME = "ADSMPMStatusCheck_Report";
	public static final String MPM_CREATOR_APP_INSTALL_FORM_LINK_NAME = "ADSMPMAppInstallation";
	public static final String MPM_CREATOR_APP_INSTALL_REPORT_LINK_NAME = "ADSMPMAppInstallation_Report";
	public static final String MPM_CREATOR_APP_CSR_SIGN_FORM_LINK_NAME = "ADSMPMAutoCSRSign";
	public static final String MPM_CREATOR_APP_CSR_SIGN_REPORT_LINK_NAME = "ADSMPMAutoCSRSign_Report";
	public static final String MPM_ENROLLMENT_STATUS = "EnrollmentStatus";
	public static final String MPM_INSTALLATION_STATUS = "InstallationStatus";
	public static final String MPM_SYNC_APP_STATUS = "SyncAppStatus";
	public static enum MPM_CONFIGURATION_TYPE{EXTERNAL_MPM,IN_BUILT_MPM}; 
}
