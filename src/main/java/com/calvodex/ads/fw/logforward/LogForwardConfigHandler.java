/*
 * Handles log-forwarding configuration in two roles. One group of methods relays save, fetch and
 * enable/disable requests to another product through RestAPI, addressed by the product id that
 * CommonUtil resolves from a product name. The other group, the ones named with "Product", acts on
 * this product's own forwarder profiles through LogForwardHandler. Results are JSONObjects whose
 * status and statusMsg pairs are turned into localized text by setStatusMessage and getMessage.
 * Which products count as supported comes from ADSProducts and ADSFeatures rows, and a per-product
 * audit row counts successful saves by forwarder type.
 */
package com.calvodex.ads.fw.logforward;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and no state is kept between calls apart from the shared logger, so the
 * methods can be called in any order.
 */
public class LogForwardConfigHandler {

    /**
     * Every diagnostic, including caught exceptions, is written at INFO level to this named
     * logger.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Relative admin route that a product display name is appended to, giving the link passed as
     * the second message parameter for the not-integrated error; for a display name "X" the link
     * is "#/admin?productName=X".
     */
    private static final String INTEGRATIONTABENDPOINT = "#/admin?productName=";
    

    /**
     * Relays a save request to the product named by PRODUCT_NAME. Request fields are read with
     * optString(key, null), so an absent key becomes null. On success the product's own JSON
     * response is returned with its status localized and the audit count for the type raised. On
     * an API error code or an exception, a fresh object carrying only a localized eStatus entry is
     * returned.
     */
    public static JSONObject saveConfig(JSONObject requestObj) {
        logger.log(Level.INFO,"Inside saveConfig");

        JSONObject result = new JSONObject();
        try {
            String id = requestObj.optString("CONFIG_ID", null);
            String serverAddress = requestObj.optString("HOST", null);
            String port = requestObj.optString("PORT", null);
            String type = requestObj.optString("TYPE", null);
            String productName = requestObj.optString("PRODUCT_NAME", null);
            String isEnabled = requestObj.optString("IS_ENABLED", null);
            String isEmber = requestObj.optString("IS_EMBER", null);
            String forwarderName = requestObj.optString("FORWARDER_NAME", null);
            String configParamsString = requestObj.optString("PARAMS", null);
            String logCategories = requestObj.optString("CATEGORIES", null);
            String isMultipleConfigEnabled = requestObj.optString("isMultipleConfigEnabled", null);

            Properties params = new Properties();
            // This parse runs before the required-field check, so a missing or malformed PARAMS
            // value throws here and is reported through the catch below.
            JSONObject configParams = new JSONObject(configParamsString);

            // TYPE and FORWARDER_NAME are the only fields checked up front; without either,
            // nothing is sent and the result holds the save_config_error text under eStatus.
            if (type == null || forwarderName == null) {
                setStatusMessage(result, "eStatus", "ads.admin.logforwarderconfig.error.save_config_error");
                return result;
            }
            // CONFIG_ID is left out rather than set, because Properties, like any Hashtable,
            // rejects null values. The same rule means a missing HOST, PORT, IS_ENABLED or
            // isMultipleConfigEnabled throws on the lines below and ends in the catch.
            if (id != null) {
                params.setProperty("CONFIG_ID", id);
            }
            params.setProperty("HOST", serverAddress);
            params.setProperty("PORT", port);
            params.setProperty("TYPE", type);
            params.setProperty("IS_ENABLED", isEnabled);
            params.setProperty("FORWARDER_NAME", forwarderName);
            params.setProperty("isMultipleConfigEnabled", isMultipleConfigEnabled);
            // The nested PARAMS JSON is re-serialised and URL-encoded, so it travels as a single
            // parameter value.
            params.setProperty("PARAMS", URLEncoder.encode(configParams.toString()));
            if (logCategories != null) {
                params.setProperty("CATEGORIES", logCategories.toString());
            }
            // Fixed request options: the profile is always sent as default, by POST, with the
            // response asked for as JSON and without headers.
            params.setProperty("IS_DEFAULT", "true");
            params.setProperty("includeheaders", "false");
            params.setProperty("method", "post");
            params.setProperty("RESPONSE_TYPE", "json");

            RestAPI restAPI = new RestAPI();
            // The product name is resolved to a product id, and the action name picks the remote
            // operation to run.
            restAPI.execute(CommonUtil.getProductId(productName), "SAVE_PRODUCT_LOGFORWARD_CONFIG", params);
            logger.log(Level.INFO, "API Call executed");
            logger.log(Level.INFO, restAPI.getResponseText());
            JSONObject apiResponse = restAPI.getResponseJSON();

            // An ERROR_CODE key marks a failed call. The code itself is passed as the message so
            // that setStatusMessage can match it to a known error text.
            if (apiResponse.has("ERROR_CODE")) {
                setStatusMessage(result, "eStatus", apiResponse.optString("ERROR_CODE", null));
            } else {
                result = apiResponse;
                // setStatusMessage stores localized text under the key named by the status value.
                // For a response
                // {"status":"sStatus","statusMsg":"ads.admin.logforwarderconfig.status.save_success"},
                // the result gains an "sStatus" entry holding the save-success text, formatted
                // with productDisplayName.
                setStatusMessage(result, result.optString("status", null), result.optString("statusMsg", null), result.optString("productDisplayName"));
                // The audit is updated only after a successful save, and it never throws, so it
                // cannot change the returned result.
                updateAudit(CommonUtil.getProductId(productName), type, forwarderName);
            }

            logger.log(Level.INFO, result.toString());
        } catch (Exception e) {
            // The exception text decides the message chosen; for example, a text containing
            // "Connection refused" becomes the service-unavailable message.
            setStatusMessage(result, "eStatus", e.getMessage());
            logger.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * Saves a forwarder profile on this product: it builds the profile from the request, picks the
     * forwarder class, checks that the destination answers, optionally disables the other
     * forwarders and then stores the profile. The result holds raw message keys under status and
     * statusMsg, not localized text; that is the pair saveConfig's setStatusMessage call reads
     * from an API response.
     */
    public static JSONObject saveProductConfig(JSONObject requestObj) {
        logger.log(Level.INFO,"Inside saveProductConfig");
        JSONObject result = new JSONObject();
        try {
            JSONObject config = new JSONObject();
            String type = null;
            JSONObject configParams = new JSONObject();
            LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();

            // An empty CONFIG_ID is treated like an absent one, so the profile is stored without
            // an id.
            if (requestObj.optString("CONFIG_ID", null) != null && !requestObj.optString("CONFIG_ID").equals("")) {
                config.put("CONFIG_ID", requestObj.optString("CONFIG_ID", null));
            }
            type = requestObj.optString("TYPE", null);
            config.put("HOST", requestObj.optString("HOST", null));
            config.put("PORT", requestObj.optString("PORT", null));
            config.put("TYPE", type);
            config.put("IS_DEFAULT", requestObj.optString("IS_DEFAULT", null));
            config.put("IS_ENABLED", requestObj.optString("IS_ENABLED", null));
            config.put("FORWARDER_NAME", requestObj.optString("FORWARDER_NAME", null));
            String forwarderClass = null;
            // A missing TYPE is null here and throws, which ends in the catch. A product parameter
            // can override the default class name for each of the two recognised types, and any
            // other type is stored with no FORWARDER_CLASS at all.
            if (type.equals("syslog")) {
                forwarderClass = CommonUtil.getProductParamValue("SYSLOG_FORWARDER_CLASS");
                if (forwarderClass != null) {
                    config.put("FORWARDER_CLASS", forwarderClass);
                } else {
                    config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SyslogForwarder");
                }
            } else if (type.equals("splunk")) {
                forwarderClass = CommonUtil.getProductParamValue("SPLUNK_FORWARDER_CLASS");
                if (forwarderClass != null) {
                    config.put("FORWARDER_CLASS", forwarderClass);
                } else {
                    config.put("FORWARDER_CLASS", "com.calvodex.ads.fw.logforward.impl.SplunkForwarder");
                }
            }
            // PARAMS defaults to an empty JSON object when it is absent, so the protocol check
            // below sees no protocol and takes the TCP path.
            configParams = new JSONObject(requestObj.optString("PARAMS", new JSONObject().toString()));
            config.put("PARAMS", configParams);
            // This check throws on any failure, before other forwarders are disabled or anything
            // is stored, so an unreachable destination leaves all existing profiles unchanged.
            isValidLogForwarderProfile(config.optString("HOST", null), config.optString("PORT", null), configParams);
            // Only an explicit "false" disables the other forwarders. An absent flag or any other
            // value keeps them enabled. The disabling happens before the new profile is saved.
            if (requestObj.has("isMultipleConfigEnabled") && requestObj.optString("isMultipleConfigEnabled").equals("false")) {
                disableAllOtherForwarders((String) config.get("FORWARDER_NAME"));
            }
            logForwardHandler.setLogForwarderProfile(config);
            result.put("status", "sStatus");
            result.put("statusMsg", "ads.admin.logforwarderconfig.status.save_success");
            result.put("productDisplayName", CommonUtil.getProductDisplayName());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            // JSONObject.put declares JSONException, so filling in the error status needs its own
            // try block.
            try {
                result.put("status", "eStatus");
                result.put("statusMsg", e.getMessage());
            } catch (JSONException je) {
                logger.log(Level.INFO, "", je);
            }
        }
        return result;
    }

    /**
     * Gathers the enabled forwarder configs of every supported product into one flat array. Each
     * product is asked through FETCH_PRODUCT_LOGFORWARD_CONFIG, and each returned entry is tagged
     * with that product's name, display name and tag name. A failure for one product becomes an
     * error entry in the array instead of stopping the loop.
     */
    public static JSONObject getAllProductEnabledConfig() {
        logger.log(Level.INFO,"Inside getAllProductEnabledConfig");
        JSONObject result = new JSONObject();
        try {
            JSONArray allLogForwardConfigs = new JSONArray();
            JSONArray supportedProducts = getSupportedProducts();
            // With no supported product, the result is a success-status "not found" message. It
            // also carries isUnsupported=true and, under configs, the product versions that would
            // support the feature.
            if (supportedProducts.length() == 0) {
                setStatusMessage(result, "sStatus", "ads.admin.logforwarderconfig.error.no_supported_products_found");
                result.put("isUnsupported", true);
                result.put("configs", getSupportedProductVersions());
                return result;
            }

            JSONArray productConfigs = null;
            for (int i = 0; i < supportedProducts.length(); i++) {
                // The array is recreated for each product so that entries from one product are
                // never tagged with the next product's names.
                productConfigs = new JSONArray();
                JSONObject productConfig = new JSONObject();
                Properties params = new Properties();
                params.put("method", "get");
                params.put("RESPONSE_TYPE", "json");
                // put is used instead of setProperty, so this value is stored as a Boolean object
                // rather than a String.
                params.put("GET_ENABLED_ONLY", Boolean.TRUE);
                try {
                    RestAPI restAPI = new RestAPI();
                    restAPI.execute(CommonUtil.getProductId((String) ((JSONObject) supportedProducts.get(i)).get("PRODUCT_NAME")), "FETCH_PRODUCT_LOGFORWARD_CONFIG", params);
                    String apiResponse = restAPI.getResponseText();
                    JSONObject jsonAPIResponse = new JSONObject(apiResponse);
                    if (jsonAPIResponse.has("ERROR_CODE")) {
                        setStatusMessage(productConfig, "eStatus", jsonAPIResponse.optString("ERROR_CODE", null));
                        productConfigs.put(productConfig);
                    } else {
                        // On success the product's configs array replaces the empty array, and the
                        // tagging loop below edits those objects in place.
                        productConfigs = jsonAPIResponse.getJSONArray("configs");
                    }
                } catch (Exception e) {
                    setStatusMessage(productConfig, "eStatus", e.getMessage());
                    productConfigs.put(productConfig);
                }

                for (int j = 0; j < productConfigs.length(); j++) {
                    JSONObject temp = productConfigs.getJSONObject(j);
                    temp.put("PRODUCT_NAME", ((JSONObject) supportedProducts.get(i)).get("PRODUCT_NAME"));
                    temp.put("DISPLAY_NAME", ((JSONObject) supportedProducts.get(i)).get("DISPLAY_NAME"));
                    temp.put("TAG_NAME", ((JSONObject) supportedProducts.get(i)).get("TAG_NAME"));
                    // The flag reflects how many entries this product returned. Two enabled
                    // forwarders mark both entries true, while a single config or a single error
                    // entry gives false.
                    if (productConfigs.length() > 1) {
                        temp.put("isMultipleConfigEnabled", true);
                    } else {
                        temp.put("isMultipleConfigEnabled", false);
                    }
                    // Only entries that carry both status and statusMsg are localized. Error
                    // entries built above already hold an eStatus text and lack these keys, so
                    // they are skipped.
                    if (temp.has("status") && temp.has("statusMsg")) {
                        setStatusMessage(temp, temp.optString("status"), temp.optString("statusMsg"));
                    }
                    allLogForwardConfigs.put(temp);
                }

            }
            result.put("configs", allLogForwardConfigs);
        } catch (Exception e) {
            // An outer failure, such as getSupportedProducts throwing, returns an object with
            // neither configs nor status.
            logger.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * Returns this product's forwarder configs for display. With GET_ENABLED_ONLY it returns the
     * enabled profiles, or the default one if none are enabled; otherwise it returns the single
     * profile named by FORWARDER_NAME. Each config has authenticationToken removed and gains
     * isConfigured, support flags and a status pair. The status pairs are left as message keys,
     * and any outer failure yields an empty object.
     */
    public static JSONObject fetchProductConfig(JSONObject requestObj) {
        logger.log(Level.INFO,"Inside fetchProductConfig");

        try {
            JSONArray configs = new JSONArray();
            JSONObject response = new JSONObject();
            JSONObject config = new JSONObject();
            String isCEFSupported = null;
            String isRawLogSupported = null;
            String forwarderName = requestObj.optString("FORWARDER_NAME", null);
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
            // read as false and take the named-lookup path.
            boolean getEnabledOnly = requestObj.optString("GET_ENABLED_ONLY", null) != null ? Boolean.parseBoolean(requestObj.optString("GET_ENABLED_ONLY", null)) : false;
            LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
            boolean isConfigAllowed;
            String isLogForwardConfigAllowed = CommonUtil.getProductParamValue("IS_LOGFORWARD_CONFIG_ALLOWED");
            // Configuration is allowed only when the product parameter is set and not "false". Any
            // other value, such as "yes", allows it.
            isConfigAllowed = isLogForwardConfigAllowed == null || isLogForwardConfigAllowed.equalsIgnoreCase("false") ? false : true;

            if (getEnabledOnly) {
                configs = getEnabledConfig();
                if (configs.length() == 0) {
                    // Falls back to getDefaultConfig when no profile is enabled, so the caller
                    // still receives one profile when one can be chosen.
                    configs = getDefaultConfig();
                }
            } else {
                if (forwarderName == null) {
                    // Without a name the thrown exception reaches the outer catch and an empty
                    // object is returned. An unknown name instead gives one empty config, which is
                    // then reported with isConfigured=false.
                    throw new Exception("NoForwarderFoundException");
                }
                configs = new JSONArray().put(getConfigByName(forwarderName));
            }
            JSONObject configParams = null;

            for (int i = 0; i < configs.length(); i++) {
                config = (JSONObject) configs.get(i);
                configParams = config.optJSONObject("PARAMS");
                try {
                    if (configParams != null) {
                        // The token is removed from the PARAMS object before it is written back
                        // into the config, so it is left out of the returned response.
                        if (configParams.has("authenticationToken")) {
                            configParams.remove("authenticationToken");
                        }
                    }

                    config.put("PARAMS", configParams);
                    // isConfigured needs both the HOST and PORT keys and configuration to be
                    // allowed; a profile with host and port is still reported unconfigured when
                    // the product parameter forbids configuration.
                    if (isLogForwarderConfigured(config) && isConfigAllowed) {
                        config.put("isConfigured", Boolean.TRUE);
                    } else {
                        config.put("isConfigured", Boolean.FALSE);
                    }

                    isCEFSupported = CommonUtil.getProductParamValue("LOGFORWARD_SYSLOG_CEF_SUPPORT");
                    isRawLogSupported = CommonUtil.getProductParamValue("LOGFORWARD_SYSLOG_RAWLOG_SUPPORT");
                    // An unset product parameter becomes the string "false", so both flags are
                    // always present as strings, never as booleans.
                    isCEFSupported = isCEFSupported != null ? isCEFSupported : "false";
                    isRawLogSupported = isRawLogSupported != null ? isRawLogSupported : "false";
                    config.put("isCEFSupported", isCEFSupported);
                    config.put("isRawLogSupported", isRawLogSupported);

                    if (!isConfigAllowed) {
                        config.put("status", "eStatus");
                        config.put("statusMsg", "ads.admin.logforwarderconfig.error.config_not_allowed");
                    } else {
                        config.put("status", "sStatus");
                        config.put("statusMsg", "ads.admin.logforwarderconfig.status.success");
                    }
                } catch (Exception e) {
                    // A failure on one config marks only that entry with the generic error key,
                    // and the loop goes on with the next.
                    logger.log(Level.INFO, "", e);
                    config.put("status", "eStatus");
                    config.put("statusMsg", "ads.admin.logforwarderconfig.error.error_occured");
                }
                // The edited config is written back at the same index, so the array length and
                // order stay as they were fetched.
                configs.put(i, config);
            }
            logger.log(Level.INFO, configs.toString());
            response.put("configs", configs);
            // The top-level status repeats the allowed or not-allowed decision, so the caller gets
            // one overall status even when configs is empty.
            if (!isConfigAllowed) {
                response.put("status", "eStatus");
                response.put("statusMsg", "ads.admin.logforwarderconfig.error.config_not_allowed");
            } else {
                response.put("status", "sStatus");
                response.put("statusMsg", "ads.admin.logforwarderconfig.status.success");
            }
            return response;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return new JSONObject();
    }

    /**
     * Relays a config fetch to the product named by PRODUCT_NAME, optionally narrowed by
     * FORWARDER_NAME or GET_ENABLED_ONLY. The returned array goes under "config", with each
     * entry's status localized, and the response's own status pair is localized as well.
     */
    public static JSONObject fetchConfig(JSONObject requestObj) {
        logger.log(Level.INFO,"Inside fetchConfig");
        JSONObject response = new JSONObject();
        try {
            String productName = requestObj.optString("PRODUCT_NAME", null);
            String forwarderName = requestObj.optString("FORWARDER_NAME", null);
            String getEnabledOnly = requestObj.optString("GET_ENABLED_ONLY", null);

            Properties params = null;
            RestAPI restAPI = null;
            JSONArray productConfigs = new JSONArray();
            JSONArray supportedProducts = null;
            Long productId = null;
            String isLogForwardConfigAllowed = null;
            supportedProducts = getSupportedProducts();
            productId = CommonUtil.getProductId(productName);
            // The guard looks at the whole supported-products list, not at this product alone.
            // When the list is empty, it reports not-integrated with the display name and admin
            // link, or not-supported with the display name and the service pack URL.
            if (supportedProducts.length() == 0) {
                if (!CommonUtil.isProductIntegrated(productName)) {
                    setStatusMessage(response, "eStatus", "ads.admin.logforwarderconfig.error.component_not_integrated", CommonUtil.getProductDisplayName(productId), INTEGRATIONTABENDPOINT + CommonUtil.getProductDisplayName(productId));
                    return response;
                } else {
                    setStatusMessage(response, "eStatus", "ads.admin.logforwarderconfig.error.component_not_supported", CommonUtil.getProductDisplayName(productId), CommonUtil.getServicePackUrl(productId));
                    return response;
                }
            }
            // Without PRODUCT_NAME no request is made and the response comes back empty.
            if (productName != null) {
                try {
                    params = new Properties();
                    restAPI = new RestAPI();
                    if (forwarderName != null) {
                        params.setProperty("FORWARDER_NAME", forwarderName);
                    }
                    if (getEnabledOnly != null) {
                        params.setProperty("GET_ENABLED_ONLY", getEnabledOnly);
                    }
                    restAPI.execute(CommonUtil.getProductId(productName), "FETCH_PRODUCT_LOGFORWARD_CONFIG", params);
                    JSONObject apiResponse = restAPI.getResponseJSON();
                    if (apiResponse.has("ERROR_CODE")) {
                        setStatusMessage(response, "eStatus", apiResponse.optString("ERROR_CODE", null));
                    } else {
                        JSONObject temp;
                        productConfigs = apiResponse.getJSONArray("configs");
                        for (int i = 0; i < productConfigs.length(); i++) {
                            temp = productConfigs.getJSONObject(i);
                            // Each config stores its localized text under the key named by its own
                            // status value, for example "sStatus", and the object is written back
                            // at the same index.
                            setStatusMessage(temp, temp.optString("status", null), temp.optString("statusMsg", null));
                            productConfigs.put(i, temp);
                        }
                        isLogForwardConfigAllowed = apiResponse.optString("isLogForwardConfigAllowed", null);
                        response.put("config", productConfigs);
                        setStatusMessage(response, apiResponse.optString("status"), apiResponse.optString("statusMsg"));
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "", e);
                    setStatusMessage(response, "eStatus", e.getMessage());
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return response;
    }

    /**
     * Relays an enable or disable request for one forwarder to the product named by PRODUCT_NAME.
     * It uses the same empty-supported-list guard as fetchConfig, and on success it returns the
     * product's response with its status localized.
     */
    public static JSONObject doEnableDisable(JSONObject requestObj) {
        logger.log(Level.INFO,"Inside doEnableDisable");
        JSONObject response = new JSONObject();
        try {
            String forwarderName = requestObj.optString("FORWARDER_NAME", null);
            String productName = requestObj.optString("PRODUCT_NAME", null);
            String doEnable = requestObj.optString("DO_ENABLE", null);
            Properties params = null;
            RestAPI restAPI = null;
            JSONArray supportedProducts = null;
            Long productId = null;
            supportedProducts = getSupportedProducts();
            productId = CommonUtil.getProductId(productName);
            if (supportedProducts.length() == 0) {
                if (!CommonUtil.isProductIntegrated(productName)) {
                    setStatusMessage(response, "eStatus", "ads.admin.logforwarderconfig.error.component_not_integrated", CommonUtil.getProductDisplayName(productId), INTEGRATIONTABENDPOINT + CommonUtil.getProductDisplayName(productId));
                    return response;
                } else {
                    setStatusMessage(response, "eStatus", "ads.admin.logforwarderconfig.error.component_not_supported", CommonUtil.getProductDisplayName(productId), CommonUtil.getServicePackUrl(productId));
                    return response;
                }
            }

            response = new JSONObject();
            params = new Properties();
            restAPI = new RestAPI();
            // FORWARDER_NAME and DO_ENABLE are both required here, because a null value makes
            // setProperty throw. The catch then reports the exception text under eStatus.
            params.setProperty("FORWARDER_NAME", forwarderName);
            params.setProperty("DO_ENABLE", doEnable);
            params.setProperty("RESPONSE_TYPE", "json");
            restAPI.execute(CommonUtil.getProductId(productName), "PRODUCT_LOGFORWARD_ENABLE_DISABLE", params);
            JSONObject apiResponse = restAPI.getResponseJSON();
            if (apiResponse.has("ERROR_CODE")) {
                setStatusMessage(response, "eStatus", apiResponse.optString("ERROR_CODE", null));
            } else {
                // On success the product's own response replaces the local object, keeping any
                // extra fields it carries.
                response = apiResponse;
                setStatusMessage(response, response.optString("status"), response.optString("statusMsg"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            setStatusMessage(response, "eStatus", e.getMessage());
        }
        return response;
    }

    /**
     * Enables or disables one of this product's forwarders by name, unless the product parameter
     * forbids configuration. DO_ENABLE is read with Boolean.parseBoolean, so an absent or
     * non-"true" value disables. The status pair is returned as message keys, not localized text.
     */
    public static JSONObject doProductEnableDisable(JSONObject requestObj) {
        logger.log(Level.INFO,"Inside doProductEnableDisable");
        JSONObject response = new JSONObject();
        String isLogForwardConfigAllowed=null;
        try {
        	isLogForwardConfigAllowed = CommonUtil.getProductParamValue("IS_LOGFORWARD_CONFIG_ALLOWED");
    		if(isLogForwardConfigAllowed == null || isLogForwardConfigAllowed.equalsIgnoreCase("false"))
    		{
    			setStatusMessage(response, "eStatus", "ads.admin.logforwarderconfig.error.config_not_allowed");
    			return response;
    		}
            String forwarderName = requestObj.optString("FORWARDER_NAME", null);
            boolean doEnable = Boolean.parseBoolean(requestObj.optString("DO_ENABLE", null));
            LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
            logForwardHandler.enableDisableProfiles(new String[]{forwarderName}, doEnable);
            response.put("status", "sStatus");
            response.put("statusMsg", "ads.admin.logforwarderconfig.status.success");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            try {
                response.put("status", "eStatus");
                response.put("statusMsg", "ads.admin.logforwarderconfig.error.error_occured");
            } catch (Exception je) {
                logger.log(Level.INFO, "", je);
            }
        }
        return response;
    }

    /**
     * Lists the products that currently offer centralized log-forward configuration, ordered by
     * ascending PRODUCT_ID. A product is kept when its feature row is enabled, it is integrated or
     * is this product, and it is activated. Each entry holds PRODUCT_NAME, PRODUCT_ID, TAG_NAME
     * and DISPLAY_NAME. Failures are logged and rethrown as a plain Exception that carries only
     * the original message.
     */
    public static JSONArray getSupportedProducts() throws Exception {
    	
        logger.log(Level.INFO,"Inside getSupportedProducts");
        try {
            JSONArray supportedProducts = new JSONArray();
            List<String> tables = new ArrayList<String>();
            Persistence persistence = CommonUtil.getPersistence();
            tables.add("ADSProducts");
            tables.add("ADSFeatures");
            // A null criteria loads every row of both tables, and the feature filter and join are
            // then applied in memory by getRows below.
            DataObject dO = persistence.get(tables, (Criteria) null);

            Criteria criteria = new Criteria(new Column("ADSFeatures", "IS_ENABLED"), true, 0);
            criteria = criteria.and(new Column("ADSFeatures", "FEATURE_NAME"), "CENTRALIZED_LOGFORWARD_CONFIG", 0);
            Join join = new Join("ADSFeatures", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1);

            // Sorting before iteration is what gives the returned array its ascending PRODUCT_ID
            // order.
            dO.sortRows("ADSProducts", new SortColumn[]{
                        new SortColumn("ADSProducts", "PRODUCT_ID", true)
                    });
            
            Iterator iterator = dO.getRows("ADSProducts", criteria, join);
            
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                // Keep products that are integrated (or are this product) and activated
                if ((CommonUtil.isProductIntegrated((String) r.get("PRODUCT_NAME")) || ((String) r.get("PRODUCT_NAME")).equals(CommonUtil.getProductName())) && CommonUtil.isProductActivated((Long) r.get("PRODUCT_ID"))) {
                    JSONObject productDetails = new JSONObject();
                    logger.log(Level.INFO,"Product name : " + (String) r.get("PRODUCT_NAME"));
                    logger.log(Level.INFO,"Product name : " + r.get("PRODUCT_ID"));
                    productDetails.put("PRODUCT_NAME", r.get("PRODUCT_NAME"));
                    productDetails.put("PRODUCT_ID", r.get("PRODUCT_ID"));
                    productDetails.put("TAG_NAME", r.get("TAG_NAME"));
                    productDetails.put("DISPLAY_NAME", r.get("DISPLAY_NAME"));
                    supportedProducts.put(productDetails);
                }

            }
           
            return supportedProducts;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Stores localized text in result under the key statusName, so the status value itself, such
     * as "eStatus" or "sStatus", becomes the field name. The message is tested with contains()
     * against the codes and keys below in order, and the first match wins; params are passed to
     * getMessage for formatting. For example, statusName "eStatus" with message
     * "java.net.ConnectException: Connection refused" stores the service-unavailable text under
     * "eStatus". Failures are only logged.
     */
    public static void setStatusMessage(JSONObject result, String statusName, String message, String... params) {
        logger.log(Level.INFO,"Inside setStatusMessage");
        try {
            if (result == null) {
                result = new JSONObject();
            }
            // A null message, such as an exception without a message, gets the generic error text
            // with no parameters.
            if (message == null) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.error_occured"));
                return;
            }
            // The numeric codes are tested before the message keys, and because contains() is
            // used, any longer message that embeds one of these codes matches too.
            if (message.contains("00000006")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.unsupported_version", params));
            } else if (message.contains("00000002")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.service_unavailable", params));
            } else if (message.contains("00000012")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.ssl_handshake_exception", params));
            } else if (message.contains("00000011")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.connection_timed_out", params));
            } else if (message.contains("00000003")) {
                // This code gets a different shape: "-" under statusName, plus a localized
                // DESCRIPTION and the code itself under ERROR_CODE, so callers receive extra
                // fields instead of one text.
                result.put(statusName, "-");
                result.put("DESCRIPTION", getMessage("ads.restapi.error.hskey_auth_failed_description"));
                result.put("ERROR_CODE", "00000003");
            } else if (message.contains("ads.admin.logforwarderconfig.error.save_config_error")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.save_config_error", params));
            } else if (message.contains("ads.admin.logforwarderconfig.error.no_supported_products_found")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.no_supported_products_found", params));
            } else if (message.contains("ads.admin.logforwarderconfig.error.no_integrated_products_found")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.no_integrated_products_found", params));
            } else if (message.contains("Connection refused")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.service_unavailable", params));
            } else if (message.contains("ads.admin.logforwarderconfig.status.success")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.status.success", params));
            } else if (message.contains("ads.admin.logforwarderconfig.error.fetch_config_error")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.fetch_config_error", params));
            } else if (message.contains("ads.admin.logforwarderconfig.status.save_success")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.status.save_success", params));
            } else if (message.contains("HostNotFoundException")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.host_not_reachable", params));
            } else if (message.contains("ads.admin.logforwarderconfig.error.component_not_integrated")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.component_not_integrated", params));
                logger.log(Level.INFO,result.optString(statusName, null));
            } else if (message.contains("ads.admin.logforwarderconfig.error.component_not_supported")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.component_not_supported", params));
                // This branch reads params[0] and params[1], so it expects at least two
                // parameters; the fetchConfig and doEnableDisable calls pass the display name and
                // the service pack URL.
                logger.log(Level.INFO,result.optString(statusName, null) + params[0] + params[1]);
            } else if (message.contains("ads.admin.logforwarderconfig.error.config_not_allowed")) {
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.config_not_allowed", params));
            } else {
                // Any unrecognised message falls back to the generic error text, and params are
                // not used.
                result.put(statusName, getMessage("ads.admin.logforwarderconfig.error.error_occured"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Looks up key in the active I18N bundle, formatted with params. If the lookup throws, the key
     * itself is returned, so the caller still receives a string.
     */
    public static String getMessage(String key, String... params) {
        String value = null;

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            value = rb.handleGetObject(key, params);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            value = key;
        }
        return value;
    }

    /**
     * Treats a profile as configured when both the HOST and PORT keys are present. Their values
     * are not checked, so a key holding an empty string still counts.
     */
    public static boolean isLogForwarderConfigured(JSONObject config) {
        logger.log(Level.INFO,"Inside isLogForwarderConfigured");
        try {
            if (!config.has("HOST") || !config.has("PORT")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return false;
    }

    /**
     * Returns the profiles from LogForwardHandler whose IS_ENABLED reads as true, in their stored
     * order, or an empty array when none are enabled. getBoolean throws for a missing or
     * non-boolean IS_ENABLED, and that exception propagates to the caller.
     */
    public static JSONArray getEnabledConfig() throws Exception {
        logger.log(Level.INFO,"Inside getEnabledConfig");
        LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
        JSONArray allConfigs = logForwardHandler.getAllConfigs();
        JSONArray configs = new JSONArray();
        JSONObject temp = null;
        boolean isConfigFound = false;
        for (int i = 0; i < allConfigs.length(); i++) {
            temp = (JSONObject) allConfigs.get(i);
            if (temp.getBoolean("IS_ENABLED") == Boolean.TRUE) {
                configs.put(temp);
                isConfigFound = true;
            }
        }
        logger.log(Level.INFO,"Enabled configs count :" + configs.length());
        if (!isConfigFound) {
            return new JSONArray();
        } else {
            return configs;
        }
    }

    /**
     * Picks the profile to show when none is enabled. If exactly one profile has HOST and PORT,
     * that profile is returned; with zero or several, the profile named "syslogForward" is
     * returned, or an empty object if none has that name. For example, three profiles of which two
     * are configured give tempCount 2, and the result is the syslogForward profile. The returned
     * array always holds one element.
     */
    public static JSONArray getDefaultConfig() throws Exception {
        LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
        JSONArray allConfigs = logForwardHandler.getAllConfigs();
        JSONArray configs = new JSONArray();
        JSONObject temp = null;
        int tempCount = 0;
        int index = 0;
        for (int i = 0; i < allConfigs.length(); i++) {
            temp = (JSONObject) allConfigs.get(i);
            if (isLogForwarderConfigured(temp)) {
                tempCount += 1;
                // index keeps the last configured position, which matters only when tempCount ends
                // at exactly one.
                index = i;
            }
        }
        if (tempCount == 1) {
            configs.put(allConfigs.getJSONObject(index));
        } else {
            configs.put(getConfigByName("syslogForward"));
        }
        return configs;
    }

    /**
     * Linear search returning the first profile whose FORWARDER_NAME equals the given name. An
     * empty JSONObject is returned when nothing matches, including when the name is null. A
     * profile without FORWARDER_NAME makes get() throw.
     */
    public static JSONObject getConfigByName(String forwarderName) throws Exception {
        logger.log(Level.INFO,"Inside getConfigByName");
        logger.log(Level.INFO,"Forwarder Name -- >" + forwarderName);
        LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
        JSONArray allConfigs = logForwardHandler.getAllConfigs();
        JSONObject config = new JSONObject();
        boolean isConfigFound = false;

        for (int i = 0; i < allConfigs.length(); i++) {
            config = (JSONObject) allConfigs.get(i);
            if (config.get("FORWARDER_NAME").equals(forwarderName)) {
                isConfigFound = true;
                break;
            }
        }
        if (!isConfigFound) {
            return new JSONObject();
        }
        return config;

    }

    /**
     * Disables, in one LogForwardHandler call, every enabled profile whose FORWARDER_NAME differs
     * from the given name, leaving the named profile as it was. When no other profile is enabled,
     * the call is made with an empty array.
     */
    public static void disableAllOtherForwarders(String forwarderName) throws Exception {
        logger.log(Level.INFO,"Inside disableAllOtherForwarders");
        logger.log(Level.INFO,"Forwarder Name -- >" + forwarderName);
        LogForwardHandler logForwardHandler = LogForwardHandler.getInstance();
        JSONArray allConfigs = logForwardHandler.getAllConfigs();
        JSONObject config = new JSONObject();
        boolean isEnabled = false;
        ArrayList<String> tempList = new ArrayList<String>();

        for (int i = 0; i < allConfigs.length(); i++) {
            config = (JSONObject) allConfigs.get(i);
            if (!forwarderName.equals((String) config.get("FORWARDER_NAME"))) {
                isEnabled = config.getBoolean("IS_ENABLED");
                if (isEnabled == true) {
                    tempList.add((String) config.get("FORWARDER_NAME"));
                }
            }
        }
        // toArray fills the pre-sized array, so enabledForwarders holds exactly the collected
        // names.
        String enabledForwarders[] = new String[tempList.size()];
        logForwardHandler.enableDisableProfiles(tempList.toArray(enabledForwarders), false);
    }

    /**
     * Checks that a forwarder destination answers, and returns normally only on success. Every
     * failure, whether name resolution, a non-numeric port, a refused connection or an unreachable
     * UDP host, is replaced by an Exception with the message "HostNotFoundException", which
     * setStatusMessage maps to the host-not-reachable text. A missing protocol reads as "" and
     * takes the TCP path; "UDP" in any letter case takes the reachability path.
     */
    public static void isValidLogForwarderProfile(String serverAddress, String port, JSONObject configParams) throws Exception {
        try {
            InetAddress serverIpAddress = InetAddress.getByName(serverAddress);
            // Non-UDP: try a TCP connection; UDP: only check that the host is reachable
            if (!configParams.optString("protocol").equalsIgnoreCase("udp")) {
                int portNumber = Integer.parseInt(port);
                // Opening and immediately closing a socket only proves that the port accepts a TCP
                // connection; no data is sent.
                Socket s = new Socket(serverIpAddress, portNumber);
                s.close();
            } else {
                // isReachable takes its timeout in milliseconds, so the host has 10 seconds to
                // answer.
                if (!serverIpAddress.isReachable(10000)) {
                    throw new Exception("DestinationUnreachable");
                }
            }
        } catch (Exception e) {
            throw new Exception("HostNotFoundException");
        }
    }

    /**
     * Lists the feature-version rows for centralized log-forward configuration, sorted by
     * ascending PRODUCT_ID, fetched alongside the enabled primary products. Each entry carries the
     * product id, the supported build number, the product name and display name, and "-" under
     * eStatus. getAllProductEnabledConfig returns this list when no product currently supports the
     * feature. Failures are rethrown with only the message.
     */
    private static JSONArray getSupportedProductVersions() throws Exception {
        logger.log(Level.INFO,"Inside getSupportedProductVersions");
        JSONObject config = null;
        JSONArray configs = new JSONArray();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            List<String> tablesList = new ArrayList<String>();
            tablesList.add("ADSProducts");
            tablesList.add("ADSFeatureVersions");

            Row r = null;
            DataObject dO = persistence.get(tablesList, new Criteria(new Column("ADSProducts", "IS_ENABLED"), true, 0).and(new Column("ADSProducts", "IS_PRIMARY_PRODUCT"), true, 0));
            Criteria criteria = new Criteria(new Column("ADSFeatureVersions", "FEATURE_NAME"), "CENTRALIZED_LOGFORWARD_CONFIG", 0);
            dO.sortRows("ADSFeatureVersions", new SortColumn[]{
                        new SortColumn("ADSFeatureVersions", "PRODUCT_ID", true)
                    });
            Iterator iterator = dO.getRows("ADSFeatureVersions", criteria);
            while (iterator.hasNext()) {
                r = (Row) iterator.next();
                config = new JSONObject();
                config.put("PRODUCT_ID", r.get("PRODUCT_ID"));
                config.put("eStatus", "-");
                config.put("SUPPORTED_BUILD_NO", r.get("SUPPORTED_BUILD_NO"));
                // PRODUCT_ID is read back as a string for the name lookup and as a long for the
                // display-name lookup.
                config.put("PRODUCT_NAME", CommonUtil.getProductName(config.optString("PRODUCT_ID", null)));
                config.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(Long.valueOf(config.getLong("PRODUCT_ID"))));
                configs.put(config);
            }

            return configs;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Answers "true" when at least one product supports the feature now or a supported-version row
     * exists, and "false" otherwise; the values are strings, not booleans. If either lookup
     * throws, the response has no canShowSIEM key at all.
     */
    public static JSONObject canShowSIEM() {
        JSONObject response = new JSONObject();
        try {
            JSONArray supportedProductVersion = getSupportedProductVersions();
            JSONArray supportedProducts = getSupportedProducts();
            if (supportedProducts.length() > 0 || supportedProductVersion.length() > 0) {
                response.put("canShowSIEM", "true");
            } else {
                response.put("canShowSIEM", "false");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return response;
    }

    /**
     * Keeps one audit row per product, whose AUDIT_VALUE is a JSON array of {TYPE, USAGE_COUNT}
     * entries, and records one save of the given type. An existing TYPE, matched exactly and
     * case-sensitively, has its count raised; a new type is appended with count 1. For example,
     * [{"TYPE":"syslog","USAGE_COUNT":2}] becomes a count of 3 after a syslog save. Errors are
     * logged and never propagated.
     */
    public static void updateAudit(Long productId, String type, String forwarderName) {
        JSONArray allTypeAudit = null;
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSLogForwardConfigAudit", new Criteria(new Column("ADSLogForwardConfigAudit", "PRODUCT_ID"), productId, 0));
            // Only the first row for the product is read and updated; a product with no row falls
            // to the branch that adds one.
            Row r = dO.getRow("ADSLogForwardConfigAudit");
            if (r != null) {
                JSONObject audit = null;
                Boolean isTypeExist = false;
                allTypeAudit = new JSONArray((String) r.get("AUDIT_VALUE"));
                for (int i = 0; i < allTypeAudit.length(); i++) {
                    audit = allTypeAudit.getJSONObject(i);
                    if (type.equals(audit.optString("TYPE", null))) {
                        Long count = audit.getLong("USAGE_COUNT");
                        logger.log(Level.INFO,"Count Before : " + count);
                        count += 1;
                        audit.put("USAGE_COUNT", count);
                        logger.log(Level.INFO,"Count After : " + audit.get("USAGE_COUNT"));
                        allTypeAudit.put(i, audit);
                        isTypeExist = true;
                        break;
                    }
                }
                if (!isTypeExist) {
                    audit = new JSONObject();
                    audit.put("TYPE", type);
                    audit.put("USAGE_COUNT", 1L);
                    allTypeAudit.put(audit);
                }
                // The whole array is serialised back into AUDIT_VALUE, replacing the stored text.
                r.set("AUDIT_VALUE", allTypeAudit.toString());
                dO.updateRow(r);
            } else {
                JSONObject audit = null;
                allTypeAudit = new JSONArray();
                audit = new JSONObject();
                audit.put("TYPE", type);
                audit.put("USAGE_COUNT", 1L);
                r = new Row("ADSLogForwardConfigAudit");
                allTypeAudit.put(audit);
                r.set("PRODUCT_ID", productId);
                r.set("AUDIT_VALUE", allTypeAudit.toString());
                dO.addRow(r);
            }
            // One persistence update writes either the changed row or the newly added row.
            CommonUtil.getPersistence().update(dO);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e.getMessage());
        }

    }

    /**
     * Builds a JSON object that maps each product's tag name to its audit array, stored as a JSON
     * string inside the object. It returns "NA" when the audit table has no rows, and the empty
     * string when any step throws.
     */
    public static String getTrackingAudit() {
        JSONObject allProductAudit = new JSONObject();
        String response = "";
        try {
            // Any exception thrown by getSupportedProducts aborts before the audit table is read,
            // so the method returns the empty string.
            getSupportedProducts();
            DataObject dO = CommonUtil.getPersistence().get("ADSLogForwardConfigAudit", (Criteria) null);
            Row r = null;
            Iterator it = dO.getRows("ADSLogForwardConfigAudit");
            while (it.hasNext()) {
                r = (Row) it.next();
                String productTagName = CommonUtil.getProductTagName((Long) r.get("PRODUCT_ID"));
                JSONArray audit = new JSONArray((String) r.get("AUDIT_VALUE"));
                // Two rows that resolve to the same tag name share one key, so the later row
                // overwrites the earlier one.
                allProductAudit.put(productTagName, audit.toString());
            }
            if(allProductAudit.length() > 0)
                response = allProductAudit.toString();
            else
                response = "NA";
            logger.log(Level.INFO,"LOG FORWARD CONFIG AUDIT: " + allProductAudit.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e.getMessage());
        }
        return response;
    }
}
