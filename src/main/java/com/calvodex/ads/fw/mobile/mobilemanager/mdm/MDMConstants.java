/*
 * Holds shared constants for the MDM module: table names, column and property keys, certificate
 * file names and directories, the server configuration type, and the link and module names used
 * for creator forms and reports. IOSOperations reads MANAGED_APP_CONFIG, DNS_NAME and PORT from
 * the properties returned by DeviceEnrollHandler. The certificate directory is computed once, when
 * the class loads.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import java.io.File;
import java.util.logging.Logger;

public class MDMConstants {
	private static Logger logger = Logger.getLogger(MDMConstants.class.getName());
	/**
	 * These are database table names, one per stored entity.
	 */
	public static final String UNIQUEID_TABLE = "ADSMPMProperties";
	public static final String APP_TABLE = "ADSMPMApplications";
	public static final String USER_TABLE = "AaaLogin";
	public static final String NOTIFIED_TABLE = "ADSMPMNotifiedUsers";
	public static final String DEVICE_TABLE = "ADSMPMEnrolledDevices";
	public static final String DEVICE_VS_APP_TABLE = "ADSMPMDeviceVsApp";
	public static final String TASK_TABLE = "ADSMPMPendingTasks";
	public static final String AUDIT_TABLE = "ADSMPMTaskAuditing";
	public static final String APNS_INFO="ADSMPMAPNsDetails";
	public static final String RESTRICTED_DEVICES_TABLE = "ADSMPMRestrictedDevices";

	/**
	 * These are column or key names used when reading user and device records.
	 */
	public static final String USER_NAME = "NAME";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String DOMAIN_NAME = "DOMAINNAME";
	public static final String OBJECT_GUID = "OBJECT_GUID";
	public static final String CSR_UNIQUE_ID = "CSR_UNIQUE_ID";
	
	//Managed application configuration
	public static final String MANAGED_APP_CONFIG = "MANAGED_APP_CONFIG";
	/**
	 * Together with MANAGED_APP_CONFIG, these key the server name and port that pushApp puts into
	 * the managed app configuration.
	 */
	public static final String PORT = "PORT";
	public static final String DNS_NAME = "DNS_NAME";
	
	// Certificates
	public static final String MDM_CERTS_DIR = System.getProperty("server.home") +File.separator+"MPM"+File.separator+"Certificates"+File.separator;
	/**
	 * This path is relative to the working directory's parent, in contrast to MDM_CERTS_DIR. If
	 * the server.home property is unset when MDM_CERTS_DIR is built, string concatenation makes
	 * that path start with "null".
	 */
	public static final String MDM_CERTS_DIR_REL_PATH = ".." +File.separator+"MPM"+File.separator+"Certificates"+File.separator;
	
	// Certificates
	public static final String CA_CERT_FILE = "certnew.cer";
	/**
	 * These file names are resolved inside the certificate directories above.
	 */
	public static final String CSR_FILE = "identity.csr";
	public static final String PRIVATE_KEY_FILE = "identity.key";
	public static final String DER_CSR_FILE = "customer.der";
	public static final String PLIST_FILE = "VendorSignedCSR.plist";
	public static final String PEM_FILE = "MDM_ Sample Vendor_Certificate.pem";
	public static final String P12_KEYSTORE_FILE = "PushCert.p12";
	public static final String PROFILE_FILE = "Enroll.mobileconfig";
	public static final String USER_PROFILE_FILE = "EnrollUser.mobileconfig";
	public static final String EXTERNEL_MDM_SUFFIX = "ExternalMDM";

	//Mdm server configuration
	public enum MPM_CONFIGURATION_TYPE{
		/**
		 * These values distinguish an external MPM server from the built-in one.
		 */
		EXTERNAL_MPM,
		IN_BUILT_MPM
	}



	///CREATOR KEYS
	public static final String MPM_CREATOR_MODULE = "MDM";
	/**
	 * These are keys identifying the owner and application when calling creator.
	 */
	public static final String MPM_CREATOR_OWNER_NAME = "OWNER_NAME";
	public static final String MPM_CREATOR_APP_LINK_NAME = "APP_LINK_NAME";
	//Form and View LINK NAME
	public static final String MPM_CREATOR_ORG_FORM_LINK_NAME = "ADSMPMOrganizationReg";
	public static final String MPM_CREATOR_ORG_REPORT_LINK_NAME = "ADSMPMOrganizationReg_Report";
	/**
	 * Generic name to identify the server response in creator.
	 */
	public static final String MPM_CREATOR_SERVER_RESPONSE = "MPMServerResponse";
	/**
	 * Each form link name is paired with a report link name that has the same name plus _Report.
	 */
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

	/**
	 * Status field for tasks in creator.
	 */
	public static final String MPM_ENROLLMENT_STATUS = "EnrollmentStatus";
	/**
	 * These are the status field names used for tasks in creator.
	 */
	public static final String MPM_INSTALLATION_STATUS = "InstallationStatus";
	public static final String MPM_SYNC_APP_STATUS = "SyncAppStatus";

	/**
	 *	Modules created in creator.
	 */
	public static final String MPM_CREATOR_MODULE_AUTO_CSR_SIGN = "MPM_AUTO_CSR_SIGN";
	/**
	 * These are the identifiers of the modules created in creator.
	 */
	public static final String MPM_CREATOR_MODULE_ORG_REG = "MPM_ORG_REG";
	public static final String MPM_CREATOR_MODULE_USER_REG = "MPM_USER_REG";
	public static final String MPM_CREATOR_MODULE_APP_INSTALL = "MPM_APP_INSTALL";
	public static final String MPM_CREATOR_MODULE_DEVICE_STATUS_CHECK = "MPM_DEVICE_STATUS_CHECK";
	public static final String MPM_CREATOR_MODULE_USER_AUTH = "MPM_USER_AUTH";	
}
