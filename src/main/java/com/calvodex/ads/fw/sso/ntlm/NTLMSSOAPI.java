/*
 * Handles the servlet requests that read and change NTLM single sign-on settings. Each public
 * method takes request parameters or a JSON form of the request and passes the storage and product
 * work to NTLMSSOSettings and NTLMSSOUtil. It writes a JSON result into the response and returns
 * null. The save, enable and configuration paths first check that the NTLM library jar is present
 * and answer with an eSTATUS message if it is not. After properties are written, syncSSOSettings
 * runs over the CONFIGURED_PRODUCTS array, and a SAVE_SETTINGS_FAILED key in its result turns the
 * outcome into a failure.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTLMSSOAPI {
    
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile NTLMSSOAPI instance = null;

    /**
     * Creates the single shared instance on first use; the second null check inside the class lock
     * stops two threads that both saw null from each building one.
     */
    public static NTLMSSOAPI getInstance()
    {
        if(instance == null)
        {
            synchronized(NTLMSSOAPI.class)
            {
                if(instance == null)
                {
                    instance = new NTLMSSOAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Private, so instances come only through getInstance.
     */
    private NTLMSSOAPI()
    {
        
    }
    
    /**
     * Saves NTLM properties for the domain in the domainName parameter with automatic computer
     * account creation turned off, then syncs the configured products.
     */
    public String saveSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();
        try {
            // Without the jar, the response carries only the localized eSTATUS message and no
            // settings are touched.
            if(!NTLMSSOUtil.isNTLMJarPresent()){
                result.put("eSTATUS", rb.getString("ads.admin.ntlm_settings.jespajar.undefined"));
                CommonUtil.setResponseJSON(response, result);
                return null;
            }
            
            JSONObject params = JSONUtil.convertRequestToJSON(request);
            String domainName = request.getParameter("domainName");
            // Any returned value other than "success" is treated as a resource key and replaced by
            // its localized text.
            status = NTLMSSOSettings.setSSOProperties(request, domainName, false);
            if(status!=null && !status.equals("success"))
            {
                status = rb.getString(status);
            }
            // Products are synced only on success; the sync result replaces result, so its keys
            // are sent along with STATUS.
            if(status.equalsIgnoreCase("success")){
                // CONFIGURED_PRODUCTS arrives as a JSON array string; when the field is absent it
                // becomes "[]", so the sync receives an empty object.
                JSONArray configureProducts = new JSONArray(params.optString("CONFIGURED_PRODUCTS", new JSONArray().toString()));
                JSONObject products = JSONUtil.convertToJSONObject(configureProducts);
                result =  NTLMSSOSettings.syncSSOSettings(products);
                if (result.has("SAVE_SETTINGS_FAILED")) {
                    status = "failed";
                }
            }
        } catch (Exception e) {
            // Any failure, including one inside the sync, is reported with the computer-creation
            // error message.
            status = rb.getString("ads.admin.product_settings.general.sso.ntlm_computer_creation_error");
            
            e.printStackTrace();
        }
        // STATUS is added last, so it overwrites any STATUS key that the sync result may carry.
        result.put("STATUS",status);
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    /**
     * Follows the same flow as saveSettings, but reads DOMAIN_NAME and lets the request decide
     * automatic computer account creation.
     */
    public String enableSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();
        try {
            if(!NTLMSSOUtil.isNTLMJarPresent()){
                result.put("eSTATUS", rb.getString("ads.admin.ntlm_settings.jespajar.undefined"));
                CommonUtil.setResponseJSON(response, result);
                return null;
            }
            JSONObject params = JSONUtil.convertRequestToJSON(request);
            String domainName = request.getParameter("DOMAIN_NAME");
            boolean autoCreate = false;
            // autoCreate is true when the computerAccount parameter is absent; any value, even an
            // empty one, keeps it false.
            if(request.getParameter("computerAccount")==null)
            {
                autoCreate = true;
            }
            status = NTLMSSOSettings.setSSOProperties(request, domainName, autoCreate);
            if (status != null && !status.equals("success")) {
                status = rb.getString(status);
            }
            if (status.equalsIgnoreCase("success")) {
                JSONArray configureProducts = new JSONArray(params.optString("CONFIGURED_PRODUCTS", new JSONArray().toString()));
                JSONObject products = JSONUtil.convertToJSONObject(configureProducts);
                result =  NTLMSSOSettings.syncSSOSettings(products);
                    if (result.has("SAVE_SETTINGS_FAILED")) {
                    status = "failed";
                }
            }
        } catch (Exception e) {
            status = rb.getString("ads.admin.product_settings.general.sso.ntlm_enable_error");
            e.printStackTrace();
        }
        result.put("STATUS",status);
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    /**
     * Turns NTLM SSO off for the configured products and syncs them; no jar check is made on this
     * path.
     */
    public String disableSettings(HttpServletRequest request, HttpServletResponse response)throws Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();
        try {
            JSONObject data = JSONUtil.convertRequestToJSON(request);
            JSONArray configureProducts = new JSONArray(data.optString("CONFIGURED_PRODUCTS", new JSONArray().toString()));
            JSONObject products = JSONUtil.convertToJSONObject(configureProducts);
            // With SAML enabled, only the product flagged SAME_PRODUCT is switched off and synced
            // on its own; otherwise every product's IS_ENABLED becomes false.
            boolean isSAMLEnabled = data.optBoolean("IS_SAML_ENABLED", false);
            Iterator it = products.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                JSONObject details = products.getJSONObject(key);
                // Example: for products A and B where only B has SAME_PRODUCT, products is
                // replaced by {B: {..., IS_ENABLED: false}} and the loop stops, so A is left
                // unchanged; if no product has the flag, all are synced unchanged.
                if (isSAMLEnabled) {
                    if (details.has("SAME_PRODUCT")) {
                        details.put("IS_ENABLED", false);
                        products = new JSONObject();
                        products.put(key, details);
                        break;
                    }
                } else {
                    details.put("IS_ENABLED", false);
                }
                products.put(key, details);
            }
            result =  NTLMSSOSettings.syncSSOSettings(products);
            if (result.has("SAVE_SETTINGS_FAILED")) {
                status = "failed";
            }
        } catch (Exception e) {
            status = rb.getString("ads.admin.product_settings.general.sso.ntlm_disable_error");
            e.printStackTrace();
        }
        result.put("STATUS",status);
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }
    
    /**
     * Returns the stored properties for the DOMAIN_NAME domain as JSON; on failure the exception
     * is only printed and nothing is written to the response.
     */
    public String getSSOInputs(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            JSONObject ssoSettings = new JSONObject(NTLMSSOSettings.getSSOProperties(request.getParameter("DOMAIN_NAME")));
            CommonUtil.setResponseText(response, ssoSettings.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the settings page data: the domains visible to the session's login id, the SSO
     * settings for each domain, the configured products, the global enabled flag and whether the
     * jar is present.
     */
    public String getSSOSettings(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            JSONObject ssoSettings = new JSONObject();
            // The session attribute must be a Long; any other type raises ClassCastException,
            // which is caught and leaves the response unwritten.
            Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
            JSONArray domainList = com.calvodex.ads.fw.common.domain.ADSDomainHandler.getAllDomainDetails(loginId);
            ssoSettings.put("DOMAIN_LIST", domainList);
            ssoSettings.put("SSO_SETTINGS", NTLMSSOSettings.getSSOSettings(domainList));
            ssoSettings.put("PRODUCTS_DETAILS", NTLMSSOUtil.getNTLMConfiguredProducts());
            ssoSettings.put("IS_ENABLED", NTLMSSOUtil.getSSOStatus());
            ssoSettings.put("IS_JESPA_PRESENT",NTLMSSOUtil.isNTLMJarPresent());
            CommonUtil.setResponseText(response, "application/json", ssoSettings.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Applies SSO configuration to several domains in one call and reports SAVE_SETTINGS, plus
     * SAVE_PARTIALLY when only some domains succeeded.
     */
    public String ssoConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject result = new JSONObject();
        try{
            if (!NTLMSSOUtil.isNTLMJarPresent()) {
                result.put("eSTATUS", rb.getString("ads.admin.ntlm_settings.jespajar.undefined"));
                CommonUtil.setResponseJSON(response, result);
                return null;
            }
            JSONObject data = JSONUtil.convertRequestToJSON(request);
            // DOMAIN_SSO_CONFIG entries are folded into an object and its values gathered back
            // into an array, so the configuration call gets one entry per key.
            JSONArray domainConfig = new JSONArray(data.optString("DOMAIN_SSO_CONFIG",new JSONArray().toString()));
            JSONObject config = JSONUtil.convertToJSONObject(domainConfig);
            Iterator it = config.keys();
            JSONArray domainSSOCOnfig = new JSONArray();
            while(it.hasNext()){
                String key = (String) it.next();
                domainSSOCOnfig.put(config.get(key));
            }
            NTLMSSOSettings settings = new NTLMSSOSettings();
            try {
                JSONObject ssoConfig = settings.setSSOConfiguration(domainSSOCOnfig);
                result.put("NTLM_SSO_CONFIGURATION", ssoConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each domain's status object holds its result under the domain name;
            // atleastOneSuccess becomes true at the first success and stays true, and allSuccess
            // becomes false at the first non-success and stays false.
            boolean atleastOneSuccess = false;
            boolean allSuccess = true;
            JSONObject ntlmSSOConfiguration = result.getJSONObject("NTLM_SSO_CONFIGURATION");
            it = ntlmSSOConfiguration.keys();
            while (it.hasNext()) {
                String domainName = (String) it.next();
                JSONObject status = ntlmSSOConfiguration.getJSONObject(domainName);
                if (!atleastOneSuccess) {
                    atleastOneSuccess = status.optString(domainName).equalsIgnoreCase("success");
                }
                if (allSuccess) {
                    allSuccess = status.optString(domainName).equalsIgnoreCase("success");
                }
            }
            // Example: with domain a succeeding and domain b failing, atleastOneSuccess is true
            // and allSuccess is false, so the products are synced and SAVE_PARTIALLY is set.
            if (atleastOneSuccess) {
                JSONArray configureProducts = new JSONArray(data.optString("CONFIGURED_PRODUCTS", new JSONArray().toString()));
                JSONObject products = JSONUtil.convertToJSONObject(configureProducts);
                JSONObject configResult = NTLMSSOSettings.syncSSOSettings(products);
                // SYNC_STATUS from the sync is passed through only when it is present.
                if(configResult.has("SYNC_STATUS")){
                    result.put("SYNC_STATUS", configResult.get("SYNC_STATUS"));
                }
                if (configResult.has("SAVE_SETTINGS_FAILED")) {
                    result.put("SAVE_SETTINGS", false);
                } else {
                    result.put("SAVE_SETTINGS", true);
                }
                if (!allSuccess) {
                    result.put("SAVE_PARTIALLY", true);
                }
            } else {
                result.put("SAVE_SETTINGS", false);
            }
        } catch (Exception e) {
            result.put("SAVE_SETTINGS", false);
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, "application/json",result.toString());
        return null;
    }
}
