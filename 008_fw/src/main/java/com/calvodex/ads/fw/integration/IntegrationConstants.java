/*
 * Gathers the string keys shared by the integration code: database table names, request-parameter
 * and JSON keys, i18n message keys for sync and integration failures, and keys for status and
 * health replies. IntegrationSettingsAPI implements the interface so it can use the top-level
 * names unqualified. The nested classes group keys by purpose and are reached as
 * ProductSettings.HOST, STATUS.ERROR_STATUS and so on; member classes of an interface are
 * implicitly public and static.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.common.util.CommonUtil;

public interface IntegrationConstants {
	/**
	 * Names of the persistence tables holding product, promotion, product-info and
	 * sync-subscription rows.
	 */
	public static final String ADSPRODUCTSDETAILS_TABLE = "ADSProductDetails";
	public static final String ADSPRODUCTS_TABLE = "ADSProducts";
	public static final String ADSPRODUCTPROMOTION_TABLE = "ADSProductPromotions";
	public static final String ADSPRODUCTPROMOTIONLINKS_TABLE = "ADSProductPromotionLinks";
	public static final String ADSPRODUCTINFOS_TABLE = "ADSProductInfos";
	public static final String ADSDBSYNCSUBSCRIPTION_TABLE = "ADSDBSyncSubscription";
	public static final String PRODUCT_ID = "PRODUCT_ID";
	public static final String PROMOTION_ID = "PROMOTION_ID";
	/**
	 * Unlike the literals around it, this value comes from a method call, so it is not a
	 * compile-time constant inlined into callers but is fixed once when the interface is
	 * initialized.
	 */
	public static final String INTEGRATED_PRODUCT_NAME = CommonUtil.getProductName();
	public static final String CUSTOM_LOGO_LOCATION = "images/custom_logos/";
	public static final String PRIORITY_ID = "PRIORITY_ID";
	public static final String DEFAULT_CUSTOM_ICON_STYLE = "myapp";
	public static final String DEFAULT_CONTEXT = "DEFAULT_CONTEXT";
	public static final String CONTEXT = "CONTEXT";
	public static final Integer MAX_LOGO_LENGTH = 250;
	
	/**
	 * Each value is an i18n message key in the same dotted form the API classes pass to
	 * rb.getString, not display text.
	 */
	public static final String ERROR_NO_PRODUCT_CONFIGURED="ads.admin.integration_settings.sync_now.no_product_configured";
    public static final String ERROR_SERVICE_UNAVAILABLE="ads.admin.integration_settings.sync_now.service_unavailable";
    public static final String ERROR_HSKEY_AUTHFAILED="ads.admin.integration_settings.sync_now.hskey_auth_failed";
    public static final String ERROR_NO_USER_FOUND="ads.admin.integration_settings.sync_now.no_user_found";
    public static final String ERROR_NO_DOMAIN_ACCESS="ads.admin.integration_settings.sync_now.no_domain_access";
    public static final String ERROR_API_NOT_FOUND="ads.admin.integration_settings.sync_now.api_not_found";
    public static final String ERROR_API_INVALID_PARAMS="ads.admin.integration_settings.sync_now.invalid_params";
    public static final String ERROR_USER_NOT_AUTHORIZED="ads.admin.integration_settings.sync_now.user_not_authorized";
    public static final String ERROR_API_NOT_AUTHORIZED="ads.admin.integration_settings.sync_now.api_not_authorized";
    public static final String ERROR_DOMAIN_NOT_FOUND="ads.admin.integration_settings.sync_now.domain_not_found";
    public static final String ERROR_CONNECTION_TIMEOUT="ads.admin.integration_settings.sync_now.connection_problem";
    public static final String ERROR_SYNC_NOW_UNEXPECTED="ads.admin.integration_settings.sync_now.unexpected_error";
    /**
     * Holds the same key as ERROR_CONNECTION_TIMEOUT, so both resolve to one message.
     */
    public static final String ERROR_NETWORK_ERROR="ads.admin.integration_settings.sync_now.connection_problem";
    public static final String ERROR_INTEGRATION_FAILED="ads.admin.integration_settings.message.failed_integrate";

	/**
	 * Keys of the settings JSON built by IntegrationSettingsAPI.processProductSettingsParams; most
	 * are also the request-parameter names read to fill them. Here CONTEXT and
	 * INTEGRATED_PRODUCT_NAME hide the top-level fields of the same name, and
	 * INTEGRATED_PRODUCT_NAME is only a key whose value is supplied by CommonUtil.getProductName()
	 * at call time.
	 */
	public final class ProductSettings {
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
		public static final String MTCALL = "mTCall";
		public static final String VERSION_DETAILS="VERSION_DETAILS";
		public static final String SEQUENCE_ID="SEQUENCE_ID";
		public static final String ADDITIONAL_PARAMS="ADDITIONAL_PARAMS";
	}

	/**
	 * Keys of the status JSON written to responses; the shown callers put one of ERROR_STATUS or
	 * SUCCESS_STATUS, holding a message or message key.
	 */
	public final class STATUS {
		public static final String ERROR_STATUS = "eSTATUS";
		public static final String SUCCESS_STATUS = "sSTATUS";
		public static final String MESSAGE = "STATUS_MESSAGE";
	}

	/**
	 * Values of the UPDATE_TYPE setting, which save and remove requests pass through unchanged
	 * from the request parameter.
	 */
	public final class UPDATE_TYPE {
		public static final String SAVE = "save";
		public static final String UDPATE = "update";
		public static final String REMOVE = "remove";
	}

	/**
	 * Keys of health-data entries; ERROR_BUILD_NO differs in being a value, a single dash, rather
	 * than a key name.
	 */
	public final class HEALTH_DATA {
		public static final String BUILD_NO = "BUILD_NUMBER";
		public static final String ERROR_BUILD_NO = "-";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String PRODUCT_NAME = "PRODUCT_NAME";
		public static final String STATUS = "STATUS";

		public static final class COMPONENT_STATUS {
			public static final String UP = "UP";
			public static final String DOWN = "DOWN";
		}
	}
}
