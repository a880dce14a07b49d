/*
 * Takes directory form fields from an HTTP request, hands them as a JSON object to
 * APFAzureConfigurationHandler, and writes a JSON reply. The add and update methods share one
 * flow. Each collects the parameters and calls the handler with an update flag. It then looks up
 * the returned message key in the resource bundle and builds the ERROR and STATUS fields.
 */
package com.calvodex.wsmfw.apf.directory.client.azure;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.directory.server.azure.APFAzureConfigurationHandler;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APFAzureDirectoryAPI {

    private static final Logger LOGGER = Logger.getLogger(APFAzureDirectoryAPI.class.getName());
    /**
     * Created lazily by getInstance, whose synchronized lock ensures concurrent first calls build
     * only one instance.
     */
    private static APFAzureDirectoryAPI instance = null;

    public static synchronized APFAzureDirectoryAPI getInstance() {
        if (instance == null) {
            instance = new APFAzureDirectoryAPI();
        }
        return instance;
    }

    public void addDirectory(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resp = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject directoryDetails = new JSONObject();
        // A parameter absent from the request gives null, and org.json's put removes the key on a
        // null value, so missing fields are left out of directoryDetails.
        directoryDetails.put("APP_ID", request.getParameter("APP_ID"));
        directoryDetails.put("APPLICATION_ID", request.getParameter("APPLICATION_ID"));
        directoryDetails.put("TENANT_NAME", request.getParameter("TENANT_NAME"));
        directoryDetails.put("ENVIRONMENT", request.getParameter("ENVIRONMENT"));
        directoryDetails.put("APPLICATION_SECRET", request.getParameter("APPLICATION_SECRET"));
        // false selects the add path, while updateDirectory passes true.
        JSONObject status = APFAzureConfigurationHandler.checkAndAddOrUpdateDirectory(directoryDetails, false);
        // The handler returns a bundle key, not display text, so it is translated here before
        // being sent.
        constructStatusMessage(status.getBoolean("isSuccess"), rb.getString(status.getString("message")), resp);
        CommonUtil.setResponseJSON(response, resp.toString());
    }

    public static void updateDirectory(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resp = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject directoryDetails = new JSONObject();
        directoryDetails.put("APP_ID", request.getParameter("APP_ID"));
        // Update names the existing entry by APP_CONFIG_ID and does not send TENANT_NAME or
        // ENVIRONMENT.
        directoryDetails.put("APP_CONFIG_ID", request.getParameter("APP_CONFIG_ID"));
        directoryDetails.put("APPLICATION_ID", request.getParameter("APPLICATION_ID"));
        directoryDetails.put("APPLICATION_SECRET", request.getParameter("APPLICATION_SECRET"));
        JSONObject status = APFAzureConfigurationHandler.checkAndAddOrUpdateDirectory(directoryDetails, true);
        constructStatusMessage(status.getBoolean("isSuccess"), rb.getString(status.getString("message")), resp);
        CommonUtil.setResponseJSON(response, resp.toString());
    }

    private static void constructStatusMessage(boolean isSuccess, String message, JSONObject resp) {
        // ERROR is the inverse of isSuccess, so a successful call yields ERROR false with the
        // translated message in STATUS.
        resp.put("ERROR", !isSuccess);
        resp.put("STATUS", message);
    }
}
