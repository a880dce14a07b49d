/*
 * Shared table, column and JSON key names for the push-notification code. Interface fields are
 * implicitly public static final, and PNHandler implements this interface so it can use them
 * unqualified.
 */
package com.calvodex.ads.fw.mobile.mpns;

public interface PNConstants {

    /* Table Constants */
    static String ADS_MPNS_SETTINGS="ADSMPNSSettings";
    static String ADS_MPNS_PLATFORM_DETAILS="ADSMPNSPlatformDetails";
    static String ADS_MOBILE_APPLICATIONS="ADSMobileApplications";
    
    /* Column Constants */
    static String MPNS_PLATFORM_ID="MPNS_PLATFORM_ID";
	/**
	 * Compared in fetchKeys against the text after the last hyphen of an app configuration ID.
	 */
	static String MPNS_PLATFORM="MPNS_PLATFORM";
	static String MPNS_IMPL_CLASS="MPNS_IMPL_CLASS";
	static String MAPP_ID="MAPP_ID";
	static String MAPP_BUNDLE_ID="MAPP_BUNDLE_ID";
        static String MAPP_PROJECT_ID="MAPP_PROJECT_ID";
	static String MAPP_PLATFORM="MAPP_PLATFORM";
	static String MAPP_NAME="MAPP_NAME";
	/**
	 * Holds Base64 text of encrypted bytes, which fetchKeys decrypts through decryptParams.
	 */
	static String MAPP_SECURITY_KEY="MAPP_SECURITY_KEY";
	static String MAPP_CERTIFICATE_DIR="MAPP_CERTIFICATE_DIR";
	/**
	 * getThreadLimit writes the DEVICE_TOKEN_COUNT setting under this JSON key, while
	 * THREAD_POOL_SIZE names both the settings column and its JSON key.
	 */
	static String DEVICE_TOKEN_LIMIT="DEVICE_TOKEN_LIMIT";
	static String DEVICE_TOKEN_COUNT="DEVICE_TOKEN_COUNT";
	static String THREAD_POOL_SIZE="THREAD_POOL_SIZE";
	static String LICENSE_DETAILS="LICENSE_DETAILS";
	static String SECRET_CODE="SECRET_CODE";
	
	/* Common Constants */
	static String PROVIDER_BASED_DATA = "PROVIDER_BASED_DATA";
    static String MESSAGE_BODY = "MESSAGE_BODY";
	static String MAPP_TOKEN="MAPP_TOKEN";
	static String DEVICE_COUNT="DEVICE_COUNT";
	static String PARAMS="PARAMS";
	static String EXPIRED_DEVICES="EXPIRED_DEVICES";
	static String SUCCESSFUL_DEVICES="SUCCESSFUL_DEVICES";
	static String FAILURE_DEVICES="FAILURE_DEVICES";

}
