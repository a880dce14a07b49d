package com.calvodex.ads.fw.mobile.mpns;

public interface PNConstants {

	/*
	 * ADS_MPNS_SETTINGS contains the details of requested push notification
	 * providers
	 */
	public String ADS_MPNS_SETTINGS = "ADSMPNSSettings";

	/*
	 * ADS_MPNS_PLATFORM_DETAILS holds the details about supported platforms by
	 * the push notification provider
	 */
	public String ADS_MPNS_PLATFORM_DETAILS = "ADSMPNSPlatformDetails";

	/*
	 * ADS_MOBILE_APPLICATIONS contains the details of applications that have
	 * been already submitted push provider details
	 */
	public String ADS_MOBILE_APPLICATIONS = "ADSMobileApplications";

	/* Columns from ADS_MPNS_SETTINGS */
	public String MPNS_PLATFORM_ID = "MPNS_PLATFORM_ID";
	/**
	 * These strings are keys and column names shared across the push code; changing a value breaks
	 * lookups in stored data and in configData.
	 */
	public String MPNS_PLATFORM = "MPNS_PLATFORM";
	public String MPNS_IMPL_CLASS = "MPNS_IMPL_CLASS";

	/* Columns from ADS_MOBILE_APPLICATIONS */
	public String MAPP_ID = "MAPP_ID";
	public String MAPP_BUNDLE_ID = "MAPP_BUNDLE_ID";
	public String MAPP_PLATFORM = "MAPP_PLATFORM";
	public String MAPP_NAME = "MAPP_NAME";
	public String MAPP_SECURITY_KEY = "MAPP_SECURITY_KEY";
	public String MAPP_CERTIFICATE_DIR = "MAPP_CERTIFICATE_DIR";
	public String DEVICE_TOKEN_LIMIT = "DEVICE_TOKEN_LIMIT";
	public String DEVICE_TOKEN_COUNT = "DEVICE_TOKEN_COUNT";
	public String THREAD_POOL_SIZE = "THREAD_POOL_SIZE";
	public String LICENSE_DETAILS = "LICENSE_DETAILS";
	public String SECRET_CODE = "SECRET_CODE";

	public String PROVIDER_BASED_DATA = "PROVIDER_BASED_DATA";
	/**
	 * Each per-device entry used when DEVICE_TOKEN_LIMIT is 1 carries its token under MAPP_TOKEN
	 * and its message under MESSAGE_BODY.
	 */
	public String MESSAGE_BODY = "MESSAGE_BODY";
	public String MAPP_TOKEN = "MAPP_TOKEN";
	public String DEVICE_COUNT = "DEVICE_COUNT";
	public String PARAMS = "PARAMS";

	/* Push Notification Response Objects */
	public String EXPIRED_DEVICES = "EXPIRED_DEVICES";
	public String SUCCESSFUL_DEVICES = "SUCCESSFUL_DEVICES";
	public String FAILURE_DEVICES = "FAILURE_DEVICES";

}
