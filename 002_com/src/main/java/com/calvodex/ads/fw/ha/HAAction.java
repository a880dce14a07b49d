/*
 * Serves high-availability configuration requests as a Struts dispatch action, where each public
 * method handles one request and reads the target product from the HA_PRODUCT parameter. Most
 * handlers call getMasterSettings to find the protocol, host and port of the master server. They
 * merge those values with settings stored by HAHandler or with request parameters, then pass the
 * result to HAHandler or HAClusterHandler. The page handler publishes its data as request
 * attributes and forwards to a view, while the other handlers write JSON or plain text straight to
 * the response. The only state kept on the instance is the logger.
 */
package com.calvodex.ads.fw.ha;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HAAction extends DispatchAction {

    private Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Handles a request that names no dispatch method, falling back to the running product when
     * HA_PRODUCT is absent. Any failure is only logged, so the haconfig view still renders with
     * whatever attributes were set before the error.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
            String productName = request.getParameter("HA_PRODUCT");
            if(productName == null){
                productName = CommonUtil.getProductName();
            }
            JSONObject settings = HAHandler.getHASettings(productName);
            request.setAttribute("HA_SETTINGS", settings);

            JSONArray HAProducts = HAHandler.getIntegratedProducts();
            request.setAttribute("HA_PRODUCTS", HAProducts);

            JSONObject masterSettings = getMasterSettings(request, productName);
            request.setAttribute("HA_MASTER_SETTINGS", masterSettings);
        } catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAAction.unspecified() -> "+e);
        }
        return mapping.findForward("haconfig");
    }

    /**
     * HA_PRODUCT is not defaulted here, and getMasterSettings calls equalsIgnoreCase on it, so a
     * request without the parameter ends in the "error" reply.
     */
    public ActionForward restart(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        try{
            String productName = request.getParameter("HA_PRODUCT");
            JSONObject settings = HAHandler.getSettings(productName);
            // The restart receives the stored settings plus this flag and the master's port and
            // protocol; the caller only learns the outcome as the plain text "success" or "error".
            settings.put("RESTART_MASTER", true);
            JSONObject masterSettings = getMasterSettings(request, productName);
            // The cast needs PORT to be held as an Integer, which getMasterSettings ensures only
            // for the running product, where it stores request.getServerPort().
            settings.put("MASTER_SERVER_PORT", (Integer)masterSettings.get("PORT"));
            settings.put("MASTER_SERVER_PROTOCOL", (String)masterSettings.get("PROTOCOL"));
            HAClusterHandler.restartServer(settings);
            CommonUtil.setResponseText(response, "success");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAAction.restart() -> " + e);
            CommonUtil.setResponseText(response, "error");
        }
        return mapping.findForward("null");
    }

    /**
     * Builds the settings either from the request or from stored values, fills in the master's
     * connection details, and replies with the JSON returned by saveSettings as text/plain.
     */
    public ActionForward save(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String productName = request.getParameter("HA_PRODUCT");
        if(productName == null){
            productName = CommonUtil.getProductName();
        }
        JSONObject settingObj = null;
        // This runs before the try, so if it fails, save ends without this method logging
        // anything.
        JSONObject masterSettings = getMasterSettings(request, productName);
        try{
            String oldStatus = request.getParameter("STATUS");
            // Any case of "true", such as "TRUE", takes the fresh path that copies the slave
            // fields from the request. Any other value, including a missing parameter, reloads the
            // stored settings for the product.
            if("true".equalsIgnoreCase(oldStatus)){
                settingObj = new JSONObject();
                settingObj.put("MASTER_SERVER_NAME", (String)masterSettings.get("HOST"));
                settingObj.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
                settingObj.put("SLAVE_ADMIN_NAME", request.getParameter("SLAVE_ADMIN_NAME"));
                settingObj.put("SLAVE_ADMIN_PASSWORD", request.getParameter("SLAVE_ADMIN_PASSWORD"));
                settingObj.put("PUBLIC_IP", request.getParameter("PUBLIC_IP"));
                // The key is added only when the parameter was sent, so a request without it
                // leaves VIRTUAL_HOST_NAME out of the settings entirely.
                if(request.getParameter("VIRTUAL_HOST_NAME") != null) {
                    settingObj.put("VIRTUAL_HOST_NAME", request.getParameter("VIRTUAL_HOST_NAME"));
                }
            }else{
                settingObj = HAHandler.getSettings(productName);
            }
            settingObj.put("MASTER_SERVER_PORT", (Integer)masterSettings.get("PORT"));
            settingObj.put("MASTER_SERVER_PROTOCOL", (String)masterSettings.get("PROTOCOL"));
            // The slave's port and protocol are copied from the master's, so both nodes are always
            // recorded with the same port and scheme.
            settingObj.put("SLAVE_SERVER_PORT", (Integer)masterSettings.get("PORT"));
            settingObj.put("SLAVE_SERVER_PROTOCOL", (String)masterSettings.get("PROTOCOL"));
            // The raw parameter string is stored, not a boolean.
            settingObj.put("STATUS", oldStatus);
            settingObj.put("HA_PRODUCT", productName);
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in HAAction.save() -> "+e);
            // Rethrowing after logging lets Struts see the failure, and no reply body is written
            // by this method.
            throw e;
        }
        // This call is outside the try and is only reached once the fields above were all
        // filled, since a failure there propagates out of save.
        JSONObject statusObj=HAHandler.saveSettings(settingObj);
        response.setContentType("text/plain");
        response.getWriter().write(statusObj.toString());
        return mapping.findForward(null);
    }

    /**
     * Takes the entry stored under the last key that JumpToHandler's settings iterator returns.
     * With one product that is simply its only entry, but with several the choice follows
     * JSONObject key order, which is unspecified. productName must not be null, because it is
     * compared with equalsIgnoreCase.
     */
    private JSONObject getMasterSettings(HttpServletRequest request, String productName) throws Exception {
        JSONObject masterSettings = null, productDetails = null;
        productDetails = JumpToHandler.getProductSettings(productName, request, false, false);
        Iterator it = productDetails.keys();
        String key = null;
        while ((it.hasNext())) {
            key = (String) it.next();
        }
        masterSettings = productDetails.getJSONObject(key);
        // For the running product, the values come from the current request. For example, a
        // request over https to port 8443 gives PROTOCOL "https" and PORT 8443, stored as an
        // Integer.
        if(productName.equalsIgnoreCase(CommonUtil.getProductName())){
            masterSettings.put("PROTOCOL", request.getScheme());
            masterSettings.put("HOST" , request.getServerName());
            masterSettings.put("PORT" , request.getServerPort());
        }
        String masterHost = (String) masterSettings.get("HOST");
        if(masterHost.equalsIgnoreCase("localhost") || masterHost.equalsIgnoreCase("127.0.0.1")){
            masterHost = InetAddress.getLocalHost().getHostName();
        }
        masterSettings.put("HOST", masterHost);
        return masterSettings;
    }

    /**
     * Returns the same three items as unspecified in one JSON object under HA_SETTINGS,
     * HA_PRODUCTS and HA_MASTER_SETTINGS. The null return means no forward follows, and on an
     * exception nothing is written here.
     */
    public ActionForward getHADetails(ActionMapping mapping, ActionForm actionform,HttpServletRequest request, HttpServletResponse response) throws Exception{
        try{
            String productName = request.getParameter("HA_PRODUCT");
            if(productName == null) productName = CommonUtil.getProductName();
            JSONObject HADetails = new JSONObject();

            JSONObject settings = HAHandler.getHASettings(productName);
            HADetails.put("HA_SETTINGS", settings);

            JSONArray HAProducts = HAHandler.getIntegratedProducts();
            HADetails.put("HA_PRODUCTS", HAProducts);

            JSONObject masterSettings = getMasterSettings(request, productName);
            HADetails.put("HA_MASTER_SETTINGS", masterSettings);

            CommonUtil.setResponseText(response, HADetails.toString());
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAAction.getHADetails() -> " + e);
        }
        return null;
    }

    /**
     * Builds one JSON object keyed by PRODUCT_ID, covering the parent application first and then
     * each integrated product. Each entry is extended with a feature flag, HA settings, master
     * settings and node status, and a later product with the same PRODUCT_ID replaces an earlier
     * one.
     */
    public ActionForward getHASettings(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)  throws Exception {
        try{
            JSONObject HAObj = new JSONObject();
            JSONArray HAProducts=new JSONArray();
            // The parent application's master settings object itself becomes the first entry, so
            // it must carry PRODUCT_NAME and PRODUCT_ID for the loop below.
            HAProducts  = HAProducts.put(getMasterSettings(request, CommonUtil.getParentAppName()));
            JSONArray integratedProducts=HAHandler.getIntegratedProducts();
            HAProducts=JSONUtil.concatJSONArray(HAProducts, integratedProducts);
            JSONObject HAFeature= FeatureUtil.getFeatures("HIGH_AVAILABILITY");
            // Any exception inside the loop abandons the whole reply, so one failing product means
            // nothing is written for any product.
            for(int i=0; i<HAProducts.length(); i++) {
                JSONObject productObj = HAProducts.getJSONObject(i);
                String productName = productObj.getString("PRODUCT_NAME");
                String productID = productObj.getString("PRODUCT_ID");
                // IS_FEATURE_ENABLED is set to "true" only when the HIGH_AVAILABILITY features
                // list this product ID; otherwise the key is absent rather than "false".
                if(HAFeature.has(productID)) { productObj.put("IS_FEATURE_ENABLED", "true");}
                JSONObject settings = HAHandler.getHASettings(productName);
                productObj.put("HA_SETTINGS", settings);
                productObj.put("HA_MASTER_SETTINGS", getMasterSettings(request, productName));
                productObj.put("HA_SERVER_STATUS", HAHandler.getFOSNodeStatus(productObj));
                HAObj.put(productID, productObj);
            }
            CommonUtil.setResponseText(response, HAObj.toString());
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAAction.getHASettings() -> "+e);
        }
        return null;
    }

    /**
     * Performs the same steps as restart but answers with JSON, either {"status":"success"} or
     * {"status":"error"}. Its log message names restart().
     */
    public ActionForward restartServer(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject statusObj=new JSONObject();
        try{
            String productName = request.getParameter("HA_PRODUCT");
            JSONObject settings = HAHandler.getSettings(productName);
            settings.put("RESTART_MASTER", true);
            JSONObject masterSettings = getMasterSettings(request, productName);
            settings.put("MASTER_SERVER_PORT", (Integer)masterSettings.get("PORT"));
            settings.put("MASTER_SERVER_PROTOCOL", (String)masterSettings.get("PROTOCOL"));
            HAClusterHandler.restartServer(settings);
            statusObj.put("status", "success");
            CommonUtil.setResponseText(response, statusObj.toString());
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception in HAAction.restart() -> "+e);
            statusObj.put("status", "error");
            CommonUtil.setResponseText(response, statusObj.toString());
        }
        return mapping.findForward("null");
    }

    /**
     * Assembles installation settings from the master settings and the request, mapping
     * ACCOUNT_NAME to USER_NAME and DOMAIN to DOMAIN_NAME. The slave's port and protocol mirror
     * the master's, and the JSON returned by HAHandler.installService is written back as text.
     */
    public ActionForward installService(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        try{
            String productName = request.getParameter("HA_PRODUCT");
            if(productName == null){
                productName = CommonUtil.getProductName();
            }
            JSONObject masterSettings = getMasterSettings(request, productName);
            JSONObject settingsJSON=new JSONObject();
            settingsJSON.put("HA_PRODUCT", productName);
            settingsJSON.put("MASTER_SERVER_NAME", (String)masterSettings.get("HOST"));
            settingsJSON.put("SLAVE_SERVER_NAME", request.getParameter("SLAVE_SERVER_NAME"));
            settingsJSON.put("MASTER_SERVER_PORT", (Integer)masterSettings.get("PORT"));
            settingsJSON.put("MASTER_SERVER_PROTOCOL", (String)masterSettings.get("PROTOCOL"));
            settingsJSON.put("SLAVE_SERVER_PORT", (Integer)masterSettings.get("PORT"));
            settingsJSON.put("SLAVE_SERVER_PROTOCOL", (String)masterSettings.get("PROTOCOL"));
            settingsJSON.put("USER_NAME", request.getParameter("ACCOUNT_NAME"));
            settingsJSON.put("DOMAIN_NAME", request.getParameter("DOMAIN"));
            settingsJSON.put("PASSWORD", request.getParameter("PASSWORD"));
            settingsJSON.put("SERVER_TYPE", request.getParameter("SERVER_TYPE"));
            JSONObject jsonObj = HAHandler.installService(settingsJSON);
            CommonUtil.setResponseText(response, jsonObj.toString());
        }catch(Exception e){
            // Only the exception message is logged and no reply is written, so a failed install
            // returns an empty response.
            logger.log(Level.SEVERE, "Exception in HAAction.installService() - > "+e.getMessage());
        }
        return mapping.findForward(null);
    }
}
