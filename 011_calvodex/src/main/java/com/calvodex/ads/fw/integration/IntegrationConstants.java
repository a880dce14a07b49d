/*
 * Shared names for the integration code: database table names, JSON and settings keys, status
 * markers, update-type values and resource bundle keys for sync-now errors. Fields in an interface
 * are implicitly public static final and nested classes implicitly public static, so implementers
 * such as IntegrationErrorHandler use the keys without qualification. Several values must match
 * literals used elsewhere, for example the eSTATUS and sSTATUS keys written by ClusteringUpdateAPI
 * and the BUILD_NUMBER key in the version details.
 */
package com.calvodex.ads.fw.integration;

public interface IntegrationConstants {

	String ADSPRODUCTS_TABLE = "ADSProducts";
	String ADSDBSYNCSUBSCRIPTION_TABLE = "ADSDBSyncSubscription";
	String ADSPRODUCTSDETAILS_TABLE = "ADSProductDetails";
	String ADSPRODUCTPROMOTION_TABLE = "ADSProductPromotions";
	String ADSPRODUCTPROMOTIONLINKS_TABLE = "ADSProductPromotionLinks";
	String ADSPRODUCTINFOS_TABLE = "ADSProductInfos";
	
	
	String PRODUCT_ID = "PRODUCT_ID";
	String IS_REMOTELY_HOSTED = "IS_REMOTELY_HOSTED";
	String IS_SINGLE_EXE = "IS_SINGLE_EXE";
	String PARENT_JUMPTO_URL = "PARENT_JUMPTO_URL";
	String PARENT_ACTIVATION_URL = "PARENT_ACTIVATION_URL";
	
	String PARENT_APP = "PARENT_APP";
	String PARENT_APP_SEQNO = "PARENT_APP_SEQNO";
	String PARENT_APP_LOCALE = "PARENT_APP_LOCALE";	
	String PROMOTION_ID = "PROMOTION_ID";
	String INTEGRATED_PRODUCT_NAME = "INTEGRATED_PRODUCT_NAME";
	/**
	 * Ends in a slash, so appending a file name such as logo.png gives
	 * images/custom_logos/logo.png.
	 */
	String CUSTOM_LOGO_LOCATION = "images/custom_logos/";


	String PRIORITY_ID = "PRIORITY_ID";
	String DEFAULT_CUSTOM_ICON_STYLE = "myapp";
	
	String DEFAULT_CONTEXT = "DEFAULT_CONTEXT";	
	String CONTEXT = "CONTEXT";	
	String PRODUCT_NAME = "PRODUCT_NAME";
	String IS_PRIMARY_PRODUCT = "IS_PRIMARY_PRODUCT";
	String IS_CUSTOM_APP = "IS_CUSTOM_APP";
	
	/**
	 * Boxed Integer rather than int, so although the field is final it is not a compile-time
	 * constant and is not inlined into callers.
	 */
	Integer MAX_LOGO_LENGTH = 250;
	

	String REMIND_LATER = "REMIND_LATER";
	
	String DO_NOT_RECOMMEND = "DO_NOT_RECOMMEND";
	
	String DEFAULT_USERNAME = "admin";
	String DEFAULT_PASSWORD = "admin";
	
	/**
	 * Health Statuses
	 */
	final class STATUS {
		/**
		 * These are JSON keys, not values: ClusteringUpdateAPI writes sSTATUS or eSTATUS with
		 * SUCCESS or ERROR as the value.
		 */
		public static final String ERROR_STATUS = "eSTATUS";
		public static final String SUCCESS_STATUS = "sSTATUS";
		/**
		 * MESSAGE and ERROR_CODE are the keys IntegrationErrorHandler writes into a status object,
		 * and ERROR_CODE is the one it reads back when parsing a status string.
		 */
		public static final String MESSAGE = "STATUS_MESSAGE";
		public static final String ERROR_CODE = "ERROR_CODE";
	}
	/**
	 * Health Data
	 */
	final class HEALTH_DATA {
		public static final String BUILD_NO = "BUILD_NUMBER";
		/**
		 * A value rather than a key, unlike the other members of this class.
		 */
		public static final String ERROR_BUILD_NO = "-";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		/**
		 * Same text as the top-level PRODUCT_NAME; GetProductVersionAPI uses this one as the
		 * product name key.
		 */
		public static final String PRODUCT_NAME = "PRODUCT_NAME";
		public static final String STATUS = "STATUS";
		public static final class COMPONENT_STATUS{
			public static final String UP = "UP";
			public static final String DOWN = "DOWN";
		}
	}
	/**
	 * Product Settings Parameters
	 */
	final class ProductSettings {
		public static final String HOST = "HOST";
		public static final String PORT = "PORT";
		public static final String PROTOCOL = "PROTOCOL";
		public static final String CONTEXT = "CONTEXT";
		public static final String UPDATE_TYPE = "UPDATE_TYPE";
		public static final String IS_ENABLED = "IS_ENABLED";
		public static final String USERNAME = "USERNAME";
		public static final String PASSWORD = "PASSWORD";
		public static final String INTEGRATED_PRODUCT_NAME = "INTEGRATED_PRODUCT_NAME";
		public static final String REQUEST_SCHEME = "REQUEST_SCHEME";
		public static final String REQUEST_PORT = "REQUEST_PORT";
		public static final String REQUEST_SERVER_NAME = "REQUEST_SERVER_NAME";
		public static final String REQUEST_CONTEXT = "REQUEST_CONTEXT";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		/**
		 * The value is the mixed-case mTCall, unlike the upper-case values around it, so callers
		 * must match that exact spelling.
		 */
		public static final String MTCALL = "mTCall";
		public static final String VERSION_DETAILS = "VERSION_DETAILS";
		public static final String SEQUENCE_ID = "SEQUENCE_ID";
		public static final String RESET_DB_SYNC_LOG = "RESET_DB_SYNC_LOG";
		public static final String ADDITIONAL_PARAMS = "ADDITIONAL_PARAMS";
		public static final String IS_WINDOWS = "IS_WINDOWS";
		public static final String SKIP_VERSION_COMPATIBILITY_CHECK = "SKIP_VERSION_COMPATIBILITY_CHECK";
	}
	
	final class UPDATE_TYPE {
		public static final String SAVE = "save";
		public static final String UDPATE = "update";
		public static final String REMOVE = "remove";
	}
	
	
	
	/**
	 * Following are properties for Sync Now Status properties displayed on Integration Settings page.
	 */
	String ERROR_NO_PRODUCT_CONFIGURED="ads.admin.integration_settings.sync_now.no_product_configured";
	/**
	 * Bundle keys that IntegrationErrorHandler.getStatusMessage chooses by the error code of a
	 * remote status and resolves through an ADSResourceBundle.
	 */
	String ERROR_SERVICE_UNAVAILABLE="ads.admin.integration_settings.sync_now.service_unavailable";
	String ERROR_HSKEY_AUTHFAILED="ads.admin.integration_settings.sync_now.hskey_auth_failed";
	String ERROR_NO_USER_FOUND="ads.admin.integration_settings.sync_now.no_user_found";
	String ERROR_NO_DOMAIN_ACCESS="ads.admin.integration_settings.sync_now.no_domain_access";
	String ERROR_API_NOT_FOUND="ads.admin.integration_settings.sync_now.api_not_found";
	String ERROR_API_INVALID_PARAMS="ads.admin.integration_settings.sync_now.invalid_params";
	String ERROR_USER_NOT_AUTHORIZED="ads.admin.integration_settings.sync_now.user_not_authorized";
	String ERROR_API_NOT_AUTHORIZED="ads.admin.integration_settings.sync_now.api_not_authorized";
	String ERROR_DOMAIN_NOT_FOUND="ads.admin.integration_settings.sync_now.domain_not_found";
	/**
	 * Shares its key with ERROR_NETWORK_ERROR, so a timeout code and a status string that cannot
	 * be parsed both produce the same connection-problem text.
	 */
	String ERROR_CONNECTION_TIMEOUT="ads.admin.integration_settings.sync_now.connection_problem";
	String ERROR_SYNC_NOW_UNEXPECTED="ads.admin.integration_settings.sync_now.unexpected_error";
	String ERROR_NETWORK_ERROR="ads.admin.integration_settings.sync_now.connection_problem";
	
	String ERROR_INTEGRATION_FAILED="ads.admin.integration_settings.message.failed_integrate";
		
}
