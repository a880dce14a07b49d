/*
 * Shared string constants for dashboard layout errors: eight-digit error codes, plus
 * resource-bundle keys that ADSLayoutErrorHandler resolves to localized text when it builds an
 * error component for a widget.
 */
package com.calvodex.ads.fw.dashboard.errorhandling;

public class ADSLayoutErrorConstants {

    /**
     * The value of ERROR_CODE matches the parameter name that getErrorComponent reads from its
     * input JSON and the column name it reads from the ADSLayoutErrorDetails table.
     */
    public static final String ERROR_KEY = "ERROR_KEY";
    public static final String ERROR_CODE = "ERROR_CODE";

    /**
     * Codes are strings, not numbers, so "00000001" and "1" are different values, and any string
     * lookup must keep all eight digits with their leading zeros.
     */
    public static final String PRODUCT_DISINTEGRATION_ERROR_CODE = "00000001";
    public static final String COMPONENT_DOWN_ERROR_CODE = "00000002";
    public static final String ACCOUNT_NOT_CONFIGURED = "00000013";
    public static final String PRODUCT_NOT_ACTIVATED = "00000014";
    public static final String CLOUD_ACCOUNT_NOT_FOUND = "00000013";
    public static final String NO_USER_FOUND = "00000004";
    public static final String INCOMPATIBLE_BUILD = "00000012";
    public static final String CONNECTION_ERROR = "00000016";
    public static final String COMPONENT_NOT_AVAILABLE = "00000017";


    /**
     * Each message constant is a bundle key, not the displayed text. USER_NOT_FOUND_SUB_MESSAGE
     * and the other sub-message keys are resolved with handleGetObject, which gets the product
     * display name as its single argument.
     */
    public static final String USER_NOT_FOUND_MESSAGE = "ads.dashboard.accountnotconfigured.errorhandler.text1";
    public static final String USER_NOT_FOUND_SUB_MESSAGE = "ads.dashboard.accountnotconfigured.errorhandler.text2";

    public static final String PRODUCT_DISINTEGRATED_MESSAGE = "ads.home.employee_search.component_notintegrated";
    public static final String PRODUCT_DISINTEGRATED_SUB_MESSAGE = "ads.dashboard.componentnotintegrated.errormessage.text";
    /**
     * The handler uses the resolved text of this key only as a prefix and appends the raw product
     * display name to it. With resolved text "U" and name "Alpha", the link becomes "UAlpha".
     */
    public static final String PRODUCT_DISINTEGRATED_LINK_URL = "ads.dashboard.integratenow.url";
    public static final String PRODUCT_DISINTEGRATED_LINK_DESC = "ads.admin.integration_settings.button.integrate_now";

    public static final String API_NOT_FOUND = "ads.dashboard.error.api_not_found";

    public static final String COMPONENT_DOWN_MESSAGE = "ads.admin.reverseproxy.component_down";
    public static final String COMPONENT_DOWN_SUB_MESSAGE = "ads.dashboard.componentdown.errorhandler.text1";
    /**
     * Both component-down link keys are resolved through the request's RESOURCE_BUNDLE, unlike the
     * disintegration link keys, which go through the global I18N bundle.
     */
    public static final String COMPONENT_DOWN_LINK_URL = "ads.dashboard.troubleshooting.url";
    public static final String COMPONENT_DOWN_LINK_DESC = "ads.dashboard.troubleshoot.errormessage.text";

    public static final String PRODUCT_INACTIVATION_MESSAGE = "ads.dashboard.product.inactivation.text";
    public static final String PRODUCT_INACTIVATION_SUB_MESSAGE = "ads.dashboard.product.inactivation.text1";
    public static final String PRODUCT_INACTIVATION_TITLE = "ads.dashboard.activate.errormessage.text";

    /**
     * Resolved with handleGetObject, with the product display name as its argument.
     */
    public static final String WIDGET_DELETED = "ads.dashboard.widget_deleted";


    public static final String CONNECTION_ERROR_MESSAGE = "ads.dashboard.widget.connection_error";
    public static final String INCOMPATIBLE_WIDGET_MESSAGE = "ads.dashboard.widget.incompatible_product_version";
    public static final String USER_IS_DISABLED = "ads.restapi.error.user_is_disabled";
    public static final String API_IS_NOT_AUTHORIZED = "ads.restapi.error.api_not_authorized";

    /**
     * Resolved against the request bundle with the product display name as argument, to sit under
     * INCOMPATIBLE_WIDGET_MESSAGE.
     */
    public static final String INCOMPWIDGET_SUB_MESSAGE = "ads.dashboard.widget.incomp.sub_message";


    public static final String COMPONENT_TEMPORARILY_UNAVAILABLE = "ads.home.layout.dashboard.component_unavailable";
    public static final String PRODUCT_NOT_INTEGRATED = "ads.restapi.error.product_not_integrated";

    public static final String WIDGETS_TEMPORARILY_UNAVAILABLE = "ads.home.layout.dashboard.widget_unavailable";
    public static final String COMPONENT_NOT_AVAILABLE_MESSAGE = "ads.dashboard.component_not_available.message";
}
