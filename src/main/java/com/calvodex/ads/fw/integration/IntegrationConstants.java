/*
 * Shared constants for the integration layer: database table names, key names, a logo folder and
 * length limit, and resource keys for sync-error messages. IntegrationErrorHandler implements this
 * interface so it can use the message keys without qualification, and its getStatusMessage returns
 * one of the sync-error keys for each ERROR_CODE it reads from a JSON status. Every field is
 * implicitly public, static and final.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.common.util.CommonUtil;

public interface IntegrationConstants
{
    public static final String ADSPRODUCTS_TABLE = "ADSProducts";
    public static final String ADSPRODUCTSDETAILS_TABLE = "ADSProductDetails";
    public static final String ADSDBSYNCSUBSCRIPTION_TABLE = "ADSDBSyncSubscription";
    public static final String ADSPRODUCTPROMOTION_TABLE = "ADSProductPromotions";
    public static final String ADSPRODUCTPROMOTIONLINKS_TABLE = "ADSProductPromotionLinks";
    public static final String ADSPRODUCTINFOS_TABLE = "ADSProductInfos";
    
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String PROMOTION_ID = "PROMOTION_ID";
    
    /**
     * Unlike the other fields, this is not a compile-time constant: CommonUtil.getProductName()
     * runs once, when the interface is first initialized, and its result stays fixed after that.
     */
    public static final String INTEGRATED_PRODUCT_NAME = CommonUtil.getProductName();
    
    public static final String CUSTOM_LOGO_LOCATION = "images/custom_logos/";
    public static final String PRIORITY_ID = "PRIORITY_ID";
    
    public static final String DEFAULT_CUSTOM_ICON_STYLE = "myapp";
    
    public static final String DEFAULT_CONTEXT = "DEFAULT_CONTEXT";
    public static final String CONTEXT = "CONTEXT";
    public static final Integer MAX_LOGO_LENGTH = 250;
    
    // Sync errors
    public static final String ERROR_NO_PRODUCT_CONFIGURED    = "ads.admin.integration_settings.sync_now.no_product_configured";
    /**
     * getStatusMessage maps ERROR_CODE values "00000001" through "00000011", compared ignoring
     * case, to these keys in order; for example "00000003" gives ERROR_HSKEY_AUTHFAILED, and any
     * unmatched code gives ERROR_SYNC_NOW_UNEXPECTED.
     */
    public static final String ERROR_SERVICE_UNAVAILABLE      = "ads.admin.integration_settings.sync_now.service_unavailable";
    public static final String ERROR_HSKEY_AUTHFAILED         = "ads.admin.integration_settings.sync_now.hskey_auth_failed";
    public static final String ERROR_NO_USER_FOUND            = "ads.admin.integration_settings.sync_now.no_user_found";
    public static final String ERROR_NO_DOMAIN_ACCESS         = "ads.admin.integration_settings.sync_now.no_domain_access";
    public static final String ERROR_API_NOT_FOUND            = "ads.admin.integration_settings.sync_now.api_not_found";
    public static final String ERROR_API_INVALID_PARAMS       = "ads.admin.integration_settings.sync_now.invalid_params";
    public static final String ERROR_USER_NOT_AUTHORIZED      = "ads.admin.integration_settings.sync_now.user_not_authorized";
    public static final String ERROR_API_NOT_AUTHORIZED       = "ads.admin.integration_settings.sync_now.api_not_authorized";
    public static final String ERROR_DOMAIN_NOT_FOUND         = "ads.admin.integration_settings.sync_now.domain_not_found";
    public static final String ERROR_CONNECTION_TIMEOUT       = "ads.admin.integration_settings.sync_now.connection_problem";
    public static final String ERROR_SYNC_NOW_UNEXPECTED      = "ads.admin.integration_settings.sync_now.unexpected_error";
    /**
     * Holds the same key as ERROR_CONNECTION_TIMEOUT, so a status that cannot be parsed or has no
     * ERROR_CODE shows the same message as code "00000011".
     */
    public static final String ERROR_NETWORK_ERROR            = "ads.admin.integration_settings.sync_now.connection_problem";
    public static final String ERROR_INTEGRATION_FAILED       = "ads.admin.integration_settings.message.failed_integrate";
    
}
