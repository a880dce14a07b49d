/*
 * Servlet handlers for integration settings: they read request parameters, call
 * IntegrationHandler, and those returning String return null after putting their JSON reply, when
 * there is one, on the response through CommonUtil.setResponseJSON. save and remove first turn the
 * request into a settings object with processProductSettingsParams, and any failure is mapped to
 * an eSTATUS object by handleIntegrationFailure. setNotifierStatus and getAvailableProductDetails
 * share the session attribute HIDE_LOCAL_INTEGRATION_NOTIFIER: the first sets it on REMIND_LATER,
 * and while it is true the second leaves out discovered products. Instances come from getInstance,
 * but getAvailableProductDetails is static.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has exposed the API to perform operations on integration settings
 */

public class IntegrationSettingsAPI implements IntegrationConstants {
    /**
     * Static so that the static getAvailableProductDetails can log through it as well as the
     * instance handlers.
     */
    public static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value also sees a fully constructed object.
     */
    private static volatile IntegrationSettingsAPI instance = null;
    
    public static IntegrationSettingsAPI getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (IntegrationSettingsAPI.class) {
                if (instance == null) {
                    instance = new IntegrationSettingsAPI();
                }
            }
        }
        return instance;
    }
    
    /*
     * This will get all the settings of product provided by the request and save the record in database.
     */
    public String save(HttpServletRequest request, HttpServletResponse response) {
        // Starts as an empty object so handleIntegrationFailure still gets a non-null object when
        // processProductSettingsParams throws before assigning it.
        JSONObject productSettings = new JSONObject();
        JSONObject statusObj;
        try {
            productSettings = processProductSettingsParams(request);            
            statusObj = IntegrationHandler.save(productSettings);
        } catch (Exception exception) {
            // For example, a missing PORT throws NumberFormatException, whose message is not JSON,
            // so handleIntegrationFailure takes its fallback path.
            statusObj = handleIntegrationFailure(exception, productSettings);
        }
        CommonUtil.setResponseJSON(response, statusObj);
        return null;
    }
    
    /*
     * This will remove product settings.
     */
    public String remove(HttpServletRequest request, HttpServletResponse response) {
        JSONObject productSettings = new JSONObject();
        JSONObject statusObj;
        try {
            productSettings = processProductSettingsParams(request);
            statusObj = IntegrationHandler.remove(productSettings);
            // getSession() creates a session if there is none. A null attribute leaves the key
            // out, because org.json's put removes a key whose value is null.
            statusObj.put("APPSPANE_PRODUCT_NAME", request.getSession().getAttribute("APPSPANE_PRODUCT_NAME"));
        } catch (Exception exception) {
            statusObj = handleIntegrationFailure(exception, productSettings);
        }
        CommonUtil.setResponseJSON(response, statusObj);
        return null;
    }
    
    /*
     * This will enable or disable the product integration based on parameter IS_ENABLED.
     */
    public String enableDisable(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        // Created up front so the catch block has an object to write eSTATUS into. If the handler
        // call throws, the reply is this otherwise empty object.
        JSONObject statusObj = new JSONObject();
        try {
            // A missing or non-numeric PRODUCT_ID throws NumberFormatException, and its message
            // becomes the eSTATUS text.
            Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
            // Only "true", in any letter case, enables the integration. An absent or any other
            // value disables it.
            boolean isEnabled = "true".equalsIgnoreCase(request.getParameter("IS_ENABLED"));
            statusObj = IntegrationHandler.enableDisable(productId, isEnabled);
        } catch (Exception e) {
            statusObj.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseJSON(response, statusObj);
        return null;
    }
    
    /*
     * This will synchronize the integration with the other products and return the synchronized products.
     */
    public String synchronizeNow(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONArray synchronizedProducts = IntegrationHandler.synchronize(rb);
            // On failure the exception is only logged and no body is written, unlike
            // getIntegrationSettings, which still writes its default.
            CommonUtil.setResponseJSON(response, synchronizedProducts.toString());
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception occurred in Integration synchronizeNow()", e);
        }
        return null;
    }
    
    /*
     * This will return all configured product details
     */
    public String getIntegrationSettings(HttpServletRequest request, HttpServletResponse response) {
        // Empty default so a failing lookup still replies with "[]".
        JSONArray integrationSettings = new JSONArray();
        try {
            integrationSettings = IntegrationHandler.getIntegrationSettings();
        }catch(Exception ex){
             logger.log(Level.SEVERE, "Exception occured in getIntegrationSettings()" ,ex);
        }
        CommonUtil.setResponseJSON(response, integrationSettings.toString());
        return null;
    }
    
    /*
     * This method returns all the configured product information from product settings.
     */
    public String getIntegratedProducts(HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject integratedProducts = IntegrationHandler.getIntegratedProducts(JumpToHandler.getProductSettingsWOP(request,false), rb);
            // If anything above throws, nothing is written to the response.
            CommonUtil.setResponseJSON(response, integratedProducts);
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception occurred in Integration getIntegratedProducts().", e);
        }
        return null;
    }
    
    /*
     * This method returns the status of each product. 
     */
    public String getIntegratedProductsStatus(HttpServletRequest request, HttpServletResponse response) {
        // Empty default so a failing lookup still replies with "{}".
        JSONObject integratedProducts = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            integratedProducts = IntegrationHandler.getIntegratedProductStatus(JumpToHandler.getProductSettingsWOP(request,false), rb);
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception occurred in Integration getIntegratedProductStatus().", e);
        }
        CommonUtil.setResponseJSON(response, integratedProducts);
        return null;
    }  
    
    public void saveCustomProduct(HttpServletRequest request, HttpServletResponse response) {
        try{
            JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
            JSONObject fileJson;
            // With parsed multipart items, the "logoimage" file is taken from REQUEST_ITEMS.
            // Otherwise it is read directly from the request.
            if(requestParams.has("REQUEST_ITEMS")) {
                fileJson = FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"),"logoimage");
            } else {
                fileJson = FileUtil.getFileFromRequest(request,"logoimage");
            }
            // REQUEST_PARAMS must be present, or getJSONObject throws and the failure is logged
            // and returned as an eSTATUS object.
            JSONObject statusObj = IntegrationHandler.saveCustomProduct(requestParams.getJSONObject("REQUEST_PARAMS"),fileJson);
            CommonUtil.setResponseJSON(response, statusObj);
        }catch(Exception e){
            logger.log(Level.INFO,"Exception occurred in Integration saveCustomProducts().", e);
            // Any failure, including the multipart parsing itself, is answered with the exception
            // message as eSTATUS.
            JSONObject statusObj = new JSONObject();
            statusObj.put("eSTATUS", e.getMessage());
            CommonUtil.setResponseJSON(response, statusObj);
        }
    }

    /**
     * A PORT that is missing or not an integer throws NumberFormatException to the caller. An
     * empty or missing PRODUCT_ID becomes null, so org.json leaves that key out. The REQUEST_*
     * values record this server's scheme, name, port and context as the incoming request saw them.
     */
    public JSONObject processProductSettingsParams(HttpServletRequest request) throws Exception {
        JSONObject productSettings = new JSONObject();
        int port = Integer.parseInt(request.getParameter("PORT"));
        String updateType = request.getParameter("UPDATE_TYPE");
        String username = request.getParameter("USERNAME");
        String password = request.getParameter("PASSWORD");
        Long productId = StringUtil.isNullOrEmpty(request.getParameter("PRODUCT_ID")) ? null : Long.parseLong(request.getParameter("PRODUCT_ID"));
        
        productSettings.put("HOST", request.getParameter("HOST"));
        productSettings.put("PORT", port);
        productSettings.put("UPDATE_TYPE", updateType);
        productSettings.put("PROTOCOL", request.getParameter("PROTOCOL"));
        productSettings.put("CONTEXT", request.getParameter("CONTEXT"));
        productSettings.put("IS_ENABLED", request.getParameter("IS_ENABLED"));
        productSettings.put("USERNAME", username);
        productSettings.put("PASSWORD", password); //Not encrypting
        productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
        productSettings.put("mTCall", request.getParameter("mTCall"));        
        productSettings.put("REQUEST_SCHEME", request.getScheme());
        productSettings.put("REQUEST_SERVER_NAME", request.getServerName());
        productSettings.put("REQUEST_PORT", request.getServerPort());
        // replace strips every slash, not just the leading one: "/ads" becomes "ads", "/a/b"
        // becomes "ab", and a root context "" stays "".
        productSettings.put("REQUEST_CONTEXT", request.getContextPath().contains("/") ? request.getContextPath().replace("/", "") : request.getContextPath());
        productSettings.put("PRODUCT_ID", productId);
        JSONObject parentProductSettings = new JSONObject();
        parentProductSettings.put("PARENT_PROTOCOL", request.getScheme());
        productSettings.put("PARENT_PRODUCT_DETAILS", parentProductSettings);
        
        return productSettings;
    }
    
    /*
     * This method is used to return the specific integration error message.
     */
    public JSONObject handleIntegrationFailure(Exception integrationException, JSONObject productSettings) {
        String errorStatus;
        try {
            JSONObject errorStatusObject = new JSONObject(integrationException.getMessage());
            if (errorStatusObject.optString("ERROR_CODE").equals("00001000")) {
                errorStatus = "ads.admin.integration_settings.message.super_admin_credential";
            } else if (errorStatusObject.optString("ERROR_CODE").equals("00000001")) {
                errorStatus = "ads.admin.integration_settings.message.socket_exception";
            } else {
                // If STATUS_MESSAGE is absent, errorStatus is null and org.json's put drops
                // eSTATUS, so the reply is "{}".
                errorStatus = errorStatusObject.optString("STATUS_MESSAGE", null);
            }
        } catch (Exception exception) {                       
            // Reached when the message is not valid JSON. The message is looked up as REST error
            // properties, and if none are found the raw exception message is used.
            Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(integrationException.getMessage());
            errorStatus = (errorProperties != null) ? errorProperties.getProperty("STATUS_MESSAGE") : integrationException.getMessage();
        }
        JSONObject statusObj = new JSONObject();
        statusObj.put("eSTATUS", errorStatus);
        return statusObj;
    }
    
    /**
     * Only DO_NOT_RECOMMEND and REMIND_LATER change anything. Other values are ignored, and this
     * handler writes no response.
     */
    public void setNotifierStatus(HttpServletRequest request, HttpServletResponse response){
        String selectedStatus=request.getParameter("SELECTED_STATUS");
        if(selectedStatus.equals("DO_NOT_RECOMMEND")){
            // Turns the notifier off for the current user, one setUserSpecificNotifierDetails call
            // with false for each discovered product.
            JSONArray availableProducts = IntegrationHandler.getDiscoveredProductDetails();
            for (int i = 0; i < availableProducts.length(); i++) {
                JSONObject currentProduct = availableProducts.getJSONObject(i);
                long productID = currentProduct.getLong("PRODUCT_ID");
                IntegrationHandler.setUserSpecificNotifierDetails(UserHandler.getUserId(), productID, false);
            }
        } else if (selectedStatus.equals("REMIND_LATER")){
            HttpSession session = request.getSession();
            // This choice lasts only for the session. getAvailableProductDetails checks it before
            // listing products.
            session.setAttribute("HIDE_LOCAL_INTEGRATION_NOTIFIER", true);
        }
    }
    
    public static String getAvailableProductDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try{
            HttpSession session = request.getSession();
            // The null check comes before the Boolean cast because unboxing a missing attribute
            // would throw NullPointerException.
            boolean hideLocalIntegrationNotifier =  session.getAttribute("HIDE_LOCAL_INTEGRATION_NOTIFIER") != null && (Boolean) session.getAttribute("HIDE_LOCAL_INTEGRATION_NOTIFIER");
            // Non-admin users, and sessions that chose REMIND_LATER, get an empty "{}" reply.
            if(UserHandler.isAdmin() && !hideLocalIntegrationNotifier){
                JSONArray availableProducts = IntegrationHandler.getDiscoveredProductDetails();
                result.put("AVAILABLE_PRODUCTS", availableProducts);
            }
        } catch(Exception e){
           logger.log(Level.SEVERE, "Exception in getAvailableProductDetails ", e);
        }
        CommonUtil.setResponseJSON(response, result);
        return null;
    }
}
