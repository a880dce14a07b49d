/*
 * Handles the HTTP calls that save, remove, show or hide, synchronize and list integrations with
 * other product servers, and writes each result to the response as a JSON status. save and remove
 * share one flow. They load a listener class named by a product parameter and mark the product
 * enabled. preIntegrationSettings then rebuilds the static productSettings and checks connection
 * and credentials, and the listener's pre hook runs. updateProductDetails posts this server's
 * details to the other server, JumpTo settings are stored or dropped, and the post hook runs.
 * Failures carry a JSON STATUS_MESSAGE in the exception text, and the callers turn it into
 * eSTATUS.
 */
package com.calvodex.ads.fw.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.ServerHandler;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationSettingsAPI implements IntegrationConstants
{
    public static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Built anew by each preIntegrationSettings call and then read and changed by
     * updateProductDetails, save and remove in the same request; the synchronized save and remove
     * share the one instance's lock while using it.
     */
    private static JSONObject productSettings;
    /**
     * Volatile, so a thread that skips the synchronized block in getInstance still sees a fully
     * built instance.
     */
    private static volatile IntegrationSettingsAPI instance = null;

    private IntegrationSettingsAPI()
    {

    }

    public static IntegrationSettingsAPI getInstance()
    {
        // Double-checked locking: the outer test avoids the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        if (instance == null)
        {
            synchronized (IntegrationSettingsAPI.class)
            {
                if (instance == null)
                {
                    instance = new IntegrationSettingsAPI();
                }
            }
        }

        return instance;
    }

    /**
     * Always returns null; the result is the status JSON written to the response. The inner catch
     * turns integration failures into eSTATUS. The outer catch only prints the stack trace, for
     * example when the listener class fails to load, and then the response body is "{}".
     */
    public synchronized String save(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject statusObj = new JSONObject();
        try
        {
            String className = CommonUtil.getProductParamValue("INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL");
            // The class name comes from product parameters; newInstance needs a public no-argument
            // constructor and fails otherwise, which lands in the outer catch.
            Class<?> cc = Class.forName(className);
            IntegrationSettingsChangeListener integ = (IntegrationSettingsChangeListener) cc.newInstance();
            try
            {
                Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
                // The status is set to enabled before any checks run, so it stays enabled even
                // when a later step throws.
                IntegrationHandler.updateProductStatus(productId, true);
                // Short-circuit order matters: preUpdate must see productSettings only after
                // preIntegrationSettings has rebuilt it. A false from either side leaves statusObj
                // empty and the response is "{}".
                if (preIntegrationSettings(request) && integ.preUpdate(productSettings))
                {

                    String protocol = productSettings.optString("PROTOCOL", null);

                    // updateProductDetails may replace HOST for HTTPS, so the trusted URL below is
                    // built from the verified host name.
                    updateProductDetails(request);

                    if (protocol.equalsIgnoreCase("HTTPS"))
                    {
                        TrustStoreUtil.trustProductURL(CommonUtil.constructURL(productSettings).toString());
                    }

                    // Credentials are dropped here, so the version lookup, JumpTo storage and
                    // postUpdate all get settings without USERNAME or PASSWORD.
                    if (productSettings.has("USERNAME"))
                    {
                        productSettings.remove("USERNAME");
                    }
                    if (productSettings.has("PASSWORD"))
                    {
                        productSettings.remove("PASSWORD");
                    }

                    String url = CommonUtil.constructURL(productSettings).toString();

                    // PRODUCT_SEQ_NO from the version reply becomes SEQUENCE_ID. When it is
                    // missing, the settings are still saved without it and only a log line records
                    // that.
                    JSONObject versionDetails = VersionManager.getProductVersion(productId, new StringBuilder(url));

                    if (versionDetails != null && versionDetails.has("PRODUCT_SEQ_NO"))
                    {
                        productSettings.put("SEQUENCE_ID", versionDetails.optString("PRODUCT_SEQ_NO", null));
                    }
                    else
                    {
                        logger.log(Level.INFO, "Product seqNumber Not found  : " + versionDetails);
                    }

                    JumpToHandler.updateSettings(productSettings);
                    statusObj.put("sSTATUS", "ads.admin.integration_settings.message.success");

                    integ.postUpdate(productSettings);
                }
            }
            catch (Exception e)
            {
                String errorStatus = null;
                try
                {
                    // Exceptions from the checks carry JSON text such as
                    // {"STATUS_MESSAGE":"ads.admin.integration_settings.message.authentication_required"},
                    // so the key is taken from it. Non-JSON text makes the constructor throw and
                    // leads to the fallback below.
                    errorStatus = new JSONObject(e.getMessage()).optString("STATUS_MESSAGE", null);
                }
                catch (Exception ex)
                {
                    // Fallback for plain messages: the REST error handler maps the text to
                    // properties with a STATUS_MESSAGE. If it gives none, the raw message is sent
                    // as eSTATUS.
                    Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(e.getMessage());
                    errorStatus = (errorProperties != null) ? errorProperties.getProperty("STATUS_MESSAGE") : e.getMessage();

                }
                statusObj.put("eSTATUS", errorStatus);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, statusObj.toString());
        return null;
    }

    /**
     * Same flow and response contract as save, but with the preRemove and postRemove hooks and no
     * trust store or version steps. It also lets removal finish locally when the other server
     * cannot be reached.
     */
    public synchronized String remove(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject statusObj = new JSONObject();
        try
        {
            String className = CommonUtil.getProductParamValue("INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL");
            Class<?> cc = Class.forName(className);
            IntegrationSettingsChangeListener integ = (IntegrationSettingsChangeListener) cc.newInstance();
            try
            {
                Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
                IntegrationHandler.updateProductStatus(productId, true);
                if (preIntegrationSettings(request) && integ.preRemove(productSettings))
                {
                    try
                    {
                        updateProductDetails(request);
                    }
                    catch (Exception e)
                    {
                        // Only refusals and connect timeouts are tolerated: the JumpTo settings
                        // are still removed even though the other server was never told. Any other
                        // failure goes to the catch below and becomes eSTATUS.
                        if (e.getMessage().contains("Connection refused") || e.getMessage().contains("connect timed out"))
                        {
                            logger.log(Level.INFO, "Product ID - " + productSettings.getLong("PRODUCT_ID") + " is down , So details of AD360 will not be completely removed from this component.  Exception :" + e.getMessage());
                        }
                        else
                        {
                            throw e;
                        }
                    }
                    JumpToHandler.removeSettings(productId);
                    statusObj.put("sSTATUS", "ads.admin.integration_settings.message.remove_success");

                    integ.postRemove(productSettings);

                }
            }
            catch (Exception e)
            {
                String errorStatus = null;
                try
                {
                    errorStatus = new JSONObject(e.getMessage()).optString("STATUS_MESSAGE", null);
                }
                catch (Exception ex)
                {
                    Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(e.getMessage());
                    errorStatus = (errorProperties != null) ? errorProperties.getProperty("STATUS_MESSAGE") : e.getMessage();

                }
                statusObj.put("eSTATUS", errorStatus);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, statusObj.toString());
        return null;
    }

    /**
     * Shows or hides a product on the dashboard. Hiding is refused for an integrated product, and
     * also when the enabled-products query finds at most one row. Each refusal reaches the
     * response as an eSTATUS i18n key.
     */
    public String enableDisable(HttpServletRequest request, HttpServletResponse response) throws JSONException
    {
        JSONObject statusObj = new JSONObject();

        try
        {
            Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
            // Any value other than "true" (any case), including a missing parameter, means hide.
            boolean isEnabled = "true".equalsIgnoreCase(request.getParameter("IS_ENABLED"));

            if (!isEnabled)
            {
                if (CommonUtil.isProductIntegrated(productId))
                {
                    throw new Exception("ads.admin.integration_settings.message.cannot_disable_integrated_product");
                }
                // The query filters ADSProducts on PRODUCT_ID compared with this product's own id
                // and on IS_ENABLED equal to "true".
                Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);

                criteria = criteria.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), "true", 0));

                JSONArray enabledProducts = JSONUtil.getTableDataAsJSON("ADSProducts", criteria);

                if (enabledProducts.length() <= 1)
                {
                    throw new Exception("ads.admin.integration_settings.message.disable_fail");
                }
            }

            IntegrationHandler.updateProductStatus(productId, isEnabled);

            // For example, hiding gives
            // "ads.admin.integration_settings.message.dashboard_hidden_success" and showing gives
            // "..._visible_success".
            statusObj.put("sSTATUS", "ads.admin.integration_settings.message.dashboard_" + (!isEnabled ? "hidden_success" : "visible_success"));
        }
        catch (Exception e)
        {
            // The thrown i18n key is sent as is; a non-numeric PRODUCT_ID sends the
            // NumberFormatException text instead.
            statusObj.put("eSTATUS", e.getMessage());
        }

        CommonUtil.setResponseText(response, statusObj.toString());

        return null;
    }

    /**
     * The synchronized product list is written only on success; on failure the stack trace is
     * printed and nothing is written.
     */
    public String synchronizeNow(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONArray synchronizedProducts = IntegrationHandler.synchronizeNow(request);
            CommonUtil.setResponseText(response, synchronizedProducts.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * No try block here, so any failure while fetching or sorting passes to the caller.
     */
    public String getIntegrationSettings(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject integrationSettings = JumpToHandler.getProductSettingsWOPC();
        CommonUtil.setResponseText(response, JSONUtil.sortJSONArray(integrationSettings).toString());
        return null;

    }

    /**
     * Each sorted product gets PROMOTIONAL_DETAILS and CONTEXT added, with an empty string when no
     * default context is configured. The list is wrapped under PRIMARY_PRODUCTS; on failure
     * nothing is written.
     */
    public String getIntegratedProducts(HttpServletRequest request, HttpServletResponse response)
    {
        JSONArray integratedProductsArray = null;
        JSONObject integratedProducts = new JSONObject();
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));

            for (int i = 0; i < integratedProductsArray.length(); i++)
            {
                JSONObject json = integratedProductsArray.getJSONObject(i);
                json.put("PROMOTIONAL_DETAILS", IntegrationHandler.getProductsPromotionalDetails(rb, json.getLong("PRODUCT_ID")));
                String context = CommonUtil.getProductInfoDetails(json.getLong("PRODUCT_ID"), "DEFAULT_CONTEXT");
                context = (context != null) ? context : "";
                json.put("CONTEXT", context);
                integratedProductsArray.put(i, json);
            }

            integratedProducts.put("PRIMARY_PRODUCTS", integratedProductsArray);

            CommonUtil.setResponseText(response, integratedProducts.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Like getIntegratedProducts, but entries that have an IS_INTEGRATED key, whatever its value,
     * also get a live SERVER_STATUS.
     */
    public String getIntegratedProductsStatus(HttpServletRequest request, HttpServletResponse response)
    {
        JSONArray integratedProductsArray = null;
        JSONObject integratedProducts = new JSONObject();
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));

            String arrowClass = null;

            for (int i = 0; i < integratedProductsArray.length(); i++)
            {
                JSONObject json = integratedProductsArray.getJSONObject(i);
                if (json.has("IS_INTEGRATED"))
                {
                    try
                    {
                        // The return value is ignored: returning normally counts as "up" and any
                        // exception as "down".
                        JumpToHandler.testConnection(json, false);
                        arrowClass = "up";
                    }
                    catch (Exception e)
                    {
                        arrowClass = "down";
                    }
                    json.put("SERVER_STATUS", arrowClass);
                    // Rewrites TARGET as a string. When TARGET is absent, put with a null value
                    // removes the key in org.json, so no TARGET appears.
                    json.put("TARGET", json.optString("TARGET", null));

                }
                String context = CommonUtil.getProductInfoDetails(json.getLong("PRODUCT_ID"), "DEFAULT_CONTEXT");
                context = ((context != null) ? context : "");
                json.put("CONTEXT", context);
                json.put("PROMOTIONAL_DETAILS", IntegrationHandler.getProductsPromotionalDetails(rb, json.getLong("PRODUCT_ID")));
                integratedProductsArray.put(i, json);
            }
            integratedProducts.put("PRIMARY_PRODUCTS", integratedProductsArray);

            CommonUtil.setResponseText(response, integratedProducts.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This method initiates the integration by sending necessary details to
     * product using REST API
     *
     * @param request The request carrying the update type and this server's details
     * @throws Exception
     */
    private void updateProductDetails(HttpServletRequest request) throws Exception
    {
        try
        {
            // getLong and getInt throw when PRODUCT_ID or PORT is missing from the settings built
            // by preIntegrationSettings.
            Long productId = productSettings.getLong("PRODUCT_ID");
            String protocol = productSettings.optString("PROTOCOL", null);
            String host = productSettings.optString("HOST", null);
            int port = productSettings.getInt("PORT");
            String context = productSettings.optString("CONTEXT", null);

            String updateType = request.getParameter("UPDATE_TYPE");

            String localHostName = java.net.InetAddress.getLocalHost().getHostName();

            String localHostCN = java.net.InetAddress.getLocalHost().getCanonicalHostName();

            // The other server counts as remote when its canonical name differs from this
            // machine's canonical name. A host that cannot be resolved throws here and becomes the
            // rethrown message.
            boolean isRemotelyHosted = !(InetAddress.getByName(host).getCanonicalHostName().equalsIgnoreCase(localHostCN));

            productSettings.put("IS_REMOTELY_HOSTED", isRemotelyHosted);

            // For HTTPS the host is swapped for the name HostVerifier returns and written back, so
            // the caller's trust and URL steps use it.
            if (protocol.equalsIgnoreCase("HTTPS"))
            {
                host = HostVerifier.getValidHostName(protocol, host, port, context);
                productSettings.put("HOST", host);
            }

            StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, port, context, "/servlet/UpdateProductDetails");

            String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");

            String productActivationUrl = CommonUtil.getProductParamValue("PARENT_ACTIVATION_URL");

            // These parameters describe this server as the browser reached it: scheme, server port
            // and context path come from the incoming request. HOST starts as the local host name
            // but is overwritten below.
            Properties params = new Properties();
            params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
            params.put("PROTOCOL", request.getScheme());

            params.put("HOST", localHostName);

            params.put("SERVER_NAME", request.getServerName());

            // Stored as an Integer, which the cast in the host verification call below relies on.
            params.put("PORT", request.getServerPort());
            params.put("CONTEXT", request.getContextPath());
            params.put("UPDATE_TYPE", updateType);

            params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());

            params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());

            // Both keys carry the same current sequence number.
            params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());

            if (CommonUtil.isParentProduct())
            {
                params.put("PRODUCT_ACTIVATION_DETAILS", ProductActivationHandler.getProductActivationDetail());
            }

            if (productSettings.has("USERNAME"))
            {
                params.put("USERNAME", productSettings.optString("USERNAME", null));
            }

            if (productSettings.has("PASSWORD"))
            {
                // The password is URL-encoded in UTF-8, so "a b&c" is sent as "a+b%26c"; the user
                // name is sent unencoded. A missing key adds nothing.
                params.put("PASSWORD", URLEncoder.encode(productSettings.optString("PASSWORD", null), "UTF-8"));
            }

            params.put("PARENT_APP", CommonUtil.getProductName());
            if (integrationUrl != null)
            {
                params.put("PARENT_JUMPTO_URL", URLEncoder.encode(integrationUrl, "UTF-8"));
            }
            if (productActivationUrl != null)
            {
                params.put("PARENT_ACTIVATION_URL", URLEncoder.encode(productActivationUrl, "UTF-8"));
            }

            // HOST is chosen in this order: the web server bind address when non-empty, otherwise
            // the verified host name. An enabled HA virtual host name overrides both.
            String bindAddress = ServerHandler.getWebServerAddress(null);

            if (bindAddress != null && !"".equals(bindAddress))
            {
                params.put("HOST", bindAddress);
            }
            else
            {

                params.put("HOST", HostVerifier.getValidHostName((String) params.get("PROTOCOL"), (String) params.get("HOST"), (Integer) params.get("PORT"), (String) params.get("CONTEXT")));

                System.setProperty("java.net.preferIPv4Stack", "true");
                JSONArray hostNames = new JSONArray();

                // Three entries per resolved address (host name, canonical name, IP text), so a
                // host with two addresses gives six entries.
                for (InetAddress hostAddress : InetAddress.getAllByName((String) params.get("HOST")))
                {
                    hostNames.put(hostAddress.getHostName());
                    hostNames.put(hostAddress.getCanonicalHostName());
                    hostNames.put(hostAddress.getHostAddress());
                }

                params.put("HOST_NAMES", hostNames);
            }

            if (HAHandler.isHAEnabled(CommonUtil.getProductName()))
            {
                params.put("HOST", HAHandler.getVirtualHostName(CommonUtil.getProductName()));
            }

            RestAPIKey.getInstance();
            // The handshake key goes with the request for the other server to check.
            params.put("HANDSHAKE_KEY", RestAPIKey.getKey());

            Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");

            RestAPI api = new RestAPI();
            api.execute(apiId, apiUrl, params);

            String responseText = api.getResponseText();
            // A reply of "success" (any case) continues. "failed" throws the generic
            // failed_integrate key. Any other text is turned by ADSErrorHandler into the JSON that
            // save and remove read STATUS_MESSAGE from.
            if (!responseText.equalsIgnoreCase("success"))
            {
                if (!responseText.equalsIgnoreCase("failed"))
                {
                    throw new Exception(ADSErrorHandler.getErrorObject(responseText).toString());
                }
                else
                {
                    throw new Exception(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString());
                }
            }
            // store the subscription details and publish the existing data
            DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
            // Subscription details are stored for every update type, but existing data is
            // published only when UPDATE_TYPE is absent or not "remove".
            if (updateType == null || !updateType.equalsIgnoreCase("remove"))
            {
                DBSyncModulesContainer.publishExistingData(productId);
            }
            // Runs only after a successful exchange, so a failed call leaves this product's auth
            // tokens in place.
            ADSAuthTokenHandler.removeAllTokens(productId, null);
        }
        catch (Exception e)
        {
            // Only the message is kept, which is enough because callers read only that text; a
            // null message stays null.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Rebuilds productSettings from request parameters and checks it. It returns true for remove,
     * or when the connection test passes, and false only when a non-remove connection test returns
     * false. Every rule failure throws an exception whose message is JSON with STATUS_MESSAGE.
     */
    private static boolean preIntegrationSettings(HttpServletRequest request) throws Exception
    {
        String host = request.getParameter("HOST");
        String protocol = request.getParameter("PROTOCOL");
        // A missing or non-numeric PORT or PRODUCT_ID throws before productSettings is replaced,
        // so the earlier settings are left as they were.
        int port = Integer.parseInt(request.getParameter("PORT"));
        String context = request.getParameter("CONTEXT");
        Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));

        String userName = request.getParameter("USERNAME");
        String password = request.getParameter("PASSWORD");

        // a loopback name for this machine is replaced by the local host name
        if (CommonUtil.isSameHost(host) && ("localhost".equalsIgnoreCase(host) || host.equals(InetAddress.getLoopbackAddress().getHostAddress())))
        {
            host = InetAddress.getLocalHost().getHostName();
        }

        // org.json removes a key when put is given null, so a missing USERNAME or PASSWORD
        // parameter leaves no key. The has checks in save and updateProductDetails rely on this.
        productSettings = new JSONObject();
        productSettings.put("HOST", host);
        productSettings.put("PORT", port);
        productSettings.put("PROTOCOL", protocol);
        productSettings.put("CONTEXT", context);
        productSettings.put("PRODUCT_ID", productId);
        productSettings.put("IS_ENABLED", request.getParameter("IS_ENABLED"));
        productSettings.put("USERNAME", userName);
        productSettings.put("PASSWORD", password);
        productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
        // The mTCall parameter chooses the remove rules instead of the save rules.
        String operation = request.getParameter("mTCall");
        try
        {
            // For remove, the connection test is skipped at this point and tried again inside,
            // where failures are only logged. This lets an unreachable product be removed.
            if ("remove".equalsIgnoreCase(operation) || JumpToHandler.testConnection(productSettings, true))
            {
                if ("remove".equalsIgnoreCase(operation))
                {
                    boolean isComponentRunning = false;
                    try
                    {
                        isComponentRunning = JumpToHandler.testConnection(productSettings, true);
                    }
                    catch (Exception ex)
                    {
                        logger.log(Level.INFO, "", ex);
                    }
                    // Credentials are needed only when the other server responds. On the same host
                    // they are needed unless this server is the HA master; on another host they
                    // are always needed. Null and empty strings both count as missing.
                    if (isComponentRunning)
                    {
                        // component running, check authentication
                        Boolean isSameHost = CommonUtil.isSameHost(host);
                        if (isSameHost && !HAHandler.isMasterServer() && (userName == null || userName.equalsIgnoreCase("") || password == null || password.equalsIgnoreCase("")))
                        {

                            // The request is marked with IS_AUTH_REQUIRED before the
                            // authentication error is thrown.
                            request.setAttribute("IS_AUTH_REQUIRED", true);
                            String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.authentication_required").toString();
                            throw new Exception(failureMsg);
                        }
                        else if (!isSameHost && (userName == null || userName.equalsIgnoreCase("") || password == null || password.equalsIgnoreCase("")))
                        {

                            request.setAttribute("IS_AUTH_REQUIRED", true);
                            String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.authentication_required").toString();
                            throw new Exception(failureMsg);
                        }

                    }

                    // For removal the stored settings must match, or the wrong_component key is
                    // thrown.
                    if (!IntegrationUtil.validateProductSettings(productSettings))
                    {
                        String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.wrong_component").toString();
                        throw new Exception(failureMsg);
                    }

                }
                else
                {
                    // Saving applies the same credential rules. The product must then pass
                    // isIntegratedProduct, and no custom product configuration may already exist
                    // for it.
                    Boolean isSameHost = CommonUtil.isSameHost(host);
                    if (isSameHost && !HAHandler.isMasterServer() && (userName == null || userName.equalsIgnoreCase("") || password == null || password.equalsIgnoreCase("")))
                    {

                        request.setAttribute("IS_AUTH_REQUIRED", true);
                        String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.authentication_required").toString();
                        throw new Exception(failureMsg);
                    }
                    else if (!isSameHost && (userName == null || userName.equalsIgnoreCase("") || password == null || password.equalsIgnoreCase("")))
                    {

                        request.setAttribute("IS_AUTH_REQUIRED", true);
                        String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.authentication_required").toString();
                        throw new Exception(failureMsg);
                    }

                    if (!IntegrationUtil.isIntegratedProduct(productSettings))
                    {
                        String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.invalid_product_details").toString();
                        throw new Exception(failureMsg);
                    }
                    if (IntegrationHandler.isCustomProductConfigurationExists(productSettings))
                    {
                        String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.integration_error_custom_app_present").toString();
                        throw new Exception(failureMsg);
                    }

                }

                return true;
            }

            return false;
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Reads multipart parameters and the "logoimage" file. The file comes from the parsed
     * REQUEST_ITEMS list when present, otherwise straight from the request. The handler's status
     * JSON is written out, or eSTATUS with the exception message on any failure.
     */
    public void saveCustomProduct(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject requestParams = null;
            JSONObject fileJson = null;
            JSONObject statusObj = null;
            requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
            fileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "logoimage") : FileUtil.getFileFromRequest(request, "logoimage");
            statusObj = IntegrationHandler.saveCustomProduct(requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
            CommonUtil.setResponseText(response, statusObj.toString());

        }
        catch (Exception e)
        {
            e.printStackTrace();
            CommonUtil.setResponseText(response, new JSONObject().put("eSTATUS", e.getMessage()).toString());
        }

    }

}
