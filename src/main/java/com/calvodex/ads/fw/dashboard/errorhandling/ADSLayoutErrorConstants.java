/*
 * Eight-digit error code strings and the resource-bundle message keys that the dashboard error
 * handler turns into user-facing text. Codes are plain strings compared exactly. Each handler
 * looks its message keys up either in the bundle passed with the request or in the global I18N
 * bundle.
 */
package com.calvodex.ads.fw.dashboard.errorhandling;

public class ADSLayoutErrorConstants
{
    /**
     * ERROR_CODE names both the field read from the error parameters and the column read from the
     * ADSLayoutErrorDetails table.
     */
    public static final String ERROR_KEY = "ERROR_KEY";
    public static final String ERROR_CODE = "ERROR_CODE";

    /*ERROR CODES*/
    public static final String PRODUCT_DISINTEGRATION_ERROR_CODE = "00000001";
    public static final String COMPONENT_DOWN_ERROR_CODE         = "00000002";
    public static final String ACCOUNT_NOT_CONFIGURED            = "00000013";
    public static final String PRODUCT_NOT_ACTIVATED             = "00000014";
    public static final String CLOUD_ACCOUNT_NOT_FOUND           = "00000013";
    public static final String NO_USER_FOUND                     = "00000004";
    public static final String INCOMPATIBLE_BUILD                = "00000012";
    public static final String CONNECTION_ERROR                  = "00000016";

    /*ERROR MESSAGES*/
    public static final String USER_NOT_FOUND_MESSAGE            = "ads.dashboard.accountnotconfigured.errorhandler.text1";
    public static final String USER_NOT_FOUND_SUB_MESSAGE        = "ads.dashboard.accountnotconfigured.errorhandler.text2";
    public static final String PRODUCT_DISINTEGRATED_MESSAGE     = "ads.home.employee_search.component_notintegrated";
    public static final String PRODUCT_DISINTEGRATED_SUB_MESSAGE = "ads.dashboard.componentnotintegrated.errormessage.text";
    /**
     * The product display name is appended to the text this key resolves to, and the result
     * becomes LINK.
     */
    public static final String PRODUCT_DISINTEGRATED_LINK_URL    = "ads.dashboard.integratenow.url";
    public static final String PRODUCT_DISINTEGRATED_LINK_DESC   = "ads.admin.integration_settings.button.integrate_now";
    public static final String API_NOT_FOUND                     = "ads.dashboard.error.api_not_found";

    public static final String COMPONENT_DOWN_MESSAGE            = "ads.admin.reverseproxy.component_down";
    public static final String COMPONENT_DOWN_SUB_MESSAGE        = "ads.dashboard.componentdown.errorhandler.text1";
    /**
     * This key is resolved from the request bundle and used as LINK unchanged, without the product
     * name.
     */
    public static final String COMPONENT_DOWN_LINK_URL           = "ads.dashboard.troubleshooting.url";
    public static final String COMPONENT_DOWN_LINK_DESC          = "ads.dashboard.troubleshoot.errormessage.text";

    public static final String PRODUCT_INACTIVATION_MESSAGE      = "ads.dashboard.product.inactivation.text";
    public static final String PRODUCT_INACTIVATION_SUB_MESSAGE  = "ads.dashboard.product.inactivation.text1";
    public static final String PRODUCT_INACTIVATION_TITLE        = "ads.dashboard.activate.errormessage.text";

    /**
     * Resolved from the global bundle with the product display name as its argument.
     */
    public static final String WIDGET_DELETED                    = "ads.dashboard.widget_deleted";
    public static final String CONNECTION_ERROR_MESSAGE          = "ads.dashboard.widget.connection_error";
    public static final String INCOMPATIBLE_WIDGET_MESSAGE       = "ads.dashboard.widget.incompatible_product_version";
    public static final String USER_IS_DISABLED                  = "ads.restapi.error.user_is_disabled";
    public static final String API_IS_NOT_AUTHORIZED             = "ads.restapi.error.api_not_authorized";
    /**
     * Used as the SUB_MESSAGE of incompatibleWidgetErrorHandler, filled with the display name.
     */
    public static final String INCOMPWIDGET_SUB_MESSAGE          = "ads.dashboard.widget.incomp.sub_message";
    /**
     * The message for any code that has no handler in the cache; used by unableToLoadComponent.
     */
    public static final String COMPONENT_TEMPORARILY_UNAVAILABLE = "ads.home.layout.dashboard.component_unavailable";
}
