/*
 * Serves the proxy settings endpoints: reading returns the stored settings minus two internal
 * fields, and updating parses the PROXY_SETTINGS JSON, validates and normalizes it, tests the
 * connection when the proxy is enabled, then saves it via ProxyHandler. A successful save starts a
 * background thread that republishes the ADSProxySettings module and syncs subscribers while the
 * SUCCESS reply is written. Each failing stage answers with its own error code and returns early,
 * so nothing is saved unless every earlier stage passed.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.proxy.ProxySettings;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the API operations related to proxy settings such as updating and retrieving the settings.
 * 
 * 
 */
public class ADSProxyAPI {
    private static ADSProxyAPIErrorHandler errorHandler = new ADSProxyAPIErrorHandler();
    private static Logger logger = Logger.getLogger(ADSProxyAPI.class.getName());

    private static volatile ADSProxyAPI instance = null;

    public static ADSProxyAPI getInstance() {
        if (instance == null) {
            synchronized (ADSProxyAPI.class) {
                if (instance == null) {
                    instance = new ADSProxyAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Retrieves the proxy settings.
     * 
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse.
     * @throws Exception
     */
    public void getSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject proxySettings = ProxySettings.getSettings();
        // UNIQUE_ID and USE_IN_RESTAPI are stripped from the reply; with no try block here, a
        // failure in getSettings propagates to the caller.
        proxySettings.remove("UNIQUE_ID");
        proxySettings.remove("USE_IN_RESTAPI");

        CommonUtil.setResponseJSON(response, proxySettings.toString());
    }

    /**
     * Updates the proxy settings.
     * 
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse.
     * @throws Exception
     */
    public void updateSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A PROXY_SETTINGS value that is not a JSON object throws JSONException out of this method
        // before any response is written.
        JSONObject params = parseDetails(request);

        try {
            validateUpdateParams(params);
        }
        catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
            CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse(ex.getMessage()).toString());
            return;
        }

        // Boolean.valueOf ignores case, so "TRUE" also triggers the test; validation has already
        // limited the value to true or false.
        if (Boolean.valueOf(params.optString("ENABLE_PROXY", "false"))) {
            try {
                ProxyHandler.testConnection(params);
            }
            catch (Exception e) {
                logger.log(Level.INFO, " ", e);

                if (e instanceof IllegalArgumentException) {
                    // An IllegalArgumentException with no message answers PS001 and one with a
                    // message answers CE003; every other failure answers PS002.
                    boolean isAuthRequired = (e.getMessage() == null);

                    CommonUtil.setResponseJSON(response,
                            isAuthRequired ? errorHandler.getErrorResponse("PS001").toString() : errorHandler.getErrorResponse("CE003").toString());
                }
                else {
                    CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse("PS002").toString());
                }
                return;
            }
        }

        try {
            ProxyHandler.setProxySettings(params);

            JSONObject result = new JSONObject();
            result.put("STATUS", "SUCCESS");

            // Started only after setProxySettings returns; the thread is never joined, so its
            // failures are only logged and do not change the reply.
            Thread dbSyncThread = new Thread() {
                @Override
                public void run() {
                    try {
                        
                        String moduleName = "ADSProxySettings";
                        DBSyncModulesContainer.publishExistingData(moduleName);
                        DBSynchronizer.syncWithSubscribers();
                    }
                    catch (Exception ex) {
                        logger.log(Level.INFO, "Unable to perform DBSync ", ex);
                    }
                }
            };

            dbSyncThread.start();

            CommonUtil.setResponseJSON(response, result.toString());
        }
        catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse("PS003").toString());
            return;
        }
    }

    /**
     * Validates the update parameters for proxy settings.
     * 
     * @param proxySettings The proxy settings received from the request.
     * @throws Exception If the update parameters are invalid.
     */
    private static void validateUpdateParams(JSONObject proxySettings) throws Exception {
        String enable = proxySettings.optString("ENABLE_PROXY", "");
        // Anything other than true or false, in any case, becomes empty and fails the check below
        // with CE001; a missing PROXY_SETTINGS parameter ends here too, since parseDetails then
        // yields an empty object.
        enable = (enable.equalsIgnoreCase("true") || enable.equalsIgnoreCase("false")) ? enable : "";
        String port = proxySettings.optString("PORT", "");
        String serverName = proxySettings.optString("SERVER_NAME", "");

        if ((enable.isEmpty())  || (enable.equalsIgnoreCase("true") && (serverName.isEmpty() || port.isEmpty()))) {
            throw new Exception("CE001");
        }

        // Disabling clears server and port, and missing credentials are stored as empty strings,
        // so every saved object carries all four keys.
        if (enable.equalsIgnoreCase("false")) {
            proxySettings.put("SERVER_NAME", "");
            proxySettings.put("PORT", "");
        }

        if (!proxySettings.has("USER_NAME")) {
            proxySettings.put("USER_NAME", "");
        }
        if (!proxySettings.has("PASSWORD")) {
            proxySettings.put("PASSWORD", "");
        }
    }

    private static JSONObject parseDetails(HttpServletRequest request) throws JSONException {
        JSONObject params = new JSONObject();
        if (request.getParameter("PROXY_SETTINGS") != null) {
            params = new JSONObject(request.getParameter("PROXY_SETTINGS"));
        }

        return params;
    }
}
