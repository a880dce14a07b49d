/*
 * Struts dispatch handlers behind the NTLM single sign-on settings page. Each handler writes a
 * JSON body with CommonUtil.setResponseText and returns the null forward, except unspecified,
 * which forwards to "NTLMSSOSettings". saveSettings and enableSettings first apply domain
 * properties through NTLMSSOSettings.setSSOProperties and sync the CONFIGURED_PRODUCTS map with
 * syncSSOSettings only when that returns "success". disableSettings marks products disabled before
 * syncing, and ssoConfiguration saves per-domain configuration before syncing. Failures are
 * reported as a localized STATUS message or a false SAVE_SETTINGS value rather than thrown.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class NTLMSSOAction extends  DispatchAction {

    /**
     * Takes the domain from the "domainName" parameter and never asks for automatic
     * computer-account creation.
     */
    public ActionForward saveSettings(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();

        try
        {
            JSONObject params = JSONUtil.convertRequestToJSON(request);
            String domainName = request.getParameter("domainName");

            status = NTLMSSOSettings.setSSOProperties(request,domainName,false);
            // Any status other than "success" is treated as a resource-bundle key and replaced by
            // its localized text, so the check below fails for it and no sync happens.
            if(status != null && !status.equals("success"))
            {
                status = rb.getString(status);
            }
            if(status.equalsIgnoreCase("success"))
            {
                JSONObject products = new JSONObject(params.getString("CONFIGURED_PRODUCTS"));
                result = NTLMSSOSettings.syncSSOSettings(products);
                // A sync that reports SAVE_SETTINGS_FAILED marks the request "failed" but still
                // returns the other sync details in the body.
                if(result.has("SAVE_SETTINGS_FAILED")){
                    status = "failed";
                }
            }
        }
        catch (Exception e) {
            status = rb.getString("ads.admin.product_settings.general.sso.ntlm_computer_creation_error");
            e.printStackTrace();
        }
        // STATUS is added to whatever the sync returned, or to an empty object when no sync ran.
        result.put("STATUS",status);
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }


    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response) throws Exception {
        return mapping.findForward("NTLMSSOSettings");
    }


    /**
     * Same flow as saveSettings, but the domain comes from "DOMAIN_NAME" and failures use the
     * enable error message.
     */
    public ActionForward enableSettings(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();

        try
        {
            JSONObject params = JSONUtil.convertRequestToJSON(request);
            String domainName = request.getParameter("DOMAIN_NAME");

            boolean autoCreate = false;
            // Automatic creation is requested only when the computerAccount parameter is absent;
            // any value, even an empty one, turns it off.
            if(request.getParameter("computerAccount") == null){
                autoCreate = true;
            }
            status = NTLMSSOSettings.setSSOProperties(request,domainName,autoCreate);
            if(status != null && !status.equals("success"))
            {
                status = rb.getString(status);
            }
            if(status.equalsIgnoreCase("success"))
            {
                JSONObject products = new JSONObject(params.getString("CONFIGURED_PRODUCTS"));
                result = NTLMSSOSettings.syncSSOSettings(products);
                if(result.has("SAVE_SETTINGS_FAILED")){
                    status = "failed";
                }
            }
        }
        catch (Exception e) {
            status = rb.getString("ads.admin.product_settings.general.sso.ntlm_enable_error");
            e.printStackTrace();
        }
        result.put("STATUS",status);
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }


    /**
     * CONFIGURED_PRODUCTS here is an object whose values are product entries of the kind built by
     * NTLMSSOUtil.getNTLMConfiguredProducts.
     */
    public ActionForward disableSettings(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();

        try
        {
            JSONObject data = JSONUtil.convertRequestToJSON(request);
            JSONObject products = new JSONObject(data.getString("CONFIGURED_PRODUCTS"));
            boolean isSAMLEnabled = data.optBoolean("IS_SAML_ENABLED",false);
            Iterator it = products.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                JSONObject details = products.getJSONObject(key);
                // With SAML on, the loop stops at the first entry that has SAME_PRODUCT and
                // replaces the map with only that disabled entry. If no entry has SAME_PRODUCT,
                // the map is synced unchanged.
                if(isSAMLEnabled){
                    // With SAML enabled, only the current product's entry is disabled and synced
                    if(details.has("SAME_PRODUCT")){
                        details.put("IS_ENABLED",false);
                        products = new JSONObject();
                        products.put(key,details);
                        break;
                    }
                }
                else{
                    details.put("IS_ENABLED",false);
                }
                products.put(key,details);
            }
            result = NTLMSSOSettings.syncSSOSettings(products);
            if(result.has("SAVE_SETTINGS_FAILED")){
                status = "failed";
            }
        }
        catch (Exception e) {
            status = rb.getString("ads.admin.product_settings.general.sso.ntlm_disable_error");
            e.printStackTrace();
        }
        result.put("STATUS",status);
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }

     /**
      * Returns the NTLMSSOSettings properties for the DOMAIN_NAME domain; on failure nothing is
      * written to the response.
      */
     public ActionForward getSSOInputs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {

         try
         {
             JSONObject ssoSettings = new JSONObject(NTLMSSOSettings.getSSOProperties(request.getParameter("DOMAIN_NAME")));
             CommonUtil.setResponseText(response, ssoSettings.toString());
         }
         catch (Exception ex)
         {
             ex.printStackTrace();
         }
        return mapping.findForward(null);
    }

    public ActionForward getSSOSettings(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response) throws Exception {
        try
        {
            JSONObject ssoSettings = new JSONObject();
            // The login ID stored in the session limits which domains ADSDomainHandler returns,
            // and the same list drives the SSO_SETTINGS lookup.
            Long loginId = (Long)request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
            JSONArray domainList = ADSDomainHandler.getAllDomainDetails(loginId);
            ssoSettings.put("DOMAIN_LIST", domainList);
            ssoSettings.put("SSO_SETTINGS",NTLMSSOSettings.getSSOSettings(domainList));
            ssoSettings.put("PRODUCTS_DETAILS",NTLMSSOUtil.getNTLMConfiguredProducts());
            ssoSettings.put("IS_ENABLED",NTLMSSOUtil.getSSOStatus());
            CommonUtil.setResponseText(response, ssoSettings.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return mapping.findForward(null);
    }


    /**
     * Saves the per-domain configuration and syncs the product map only if at least one domain
     * succeeded, reporting SAVE_SETTINGS, an optional SAVE_PARTIALLY and any SYNC_STATUS.
     */
    public ActionForward ssoConfiguration(ActionMapping mapping,ActionForm form,
                                          HttpServletRequest request,HttpServletResponse response) throws Exception {

        JSONObject result = new JSONObject();
        try
        {
            JSONObject data = JSONUtil.convertRequestToJSON(request);
            JSONObject config = new JSONObject(data.getString("DOMAIN_SSO_CONFIG"));

            Iterator it = config.keys();
            JSONArray domainSSOCOnfig = new JSONArray();
            // The outer domain keys are dropped; only the configuration objects are passed on as
            // an array.
            while (it.hasNext()) {
                String key = (String) it.next();
                domainSSOCOnfig.put(config.get(key));
            }

            NTLMSSOSettings settings = new NTLMSSOSettings();

            // If this call throws, NTLM_SSO_CONFIGURATION is never set, so reading it below throws
            // and the outer catch reports SAVE_SETTINGS false.
            try
            {
                JSONObject ssoConfig = settings.setSSOConfiguration(domainSSOCOnfig);
                result.put("NTLM_SSO_CONFIGURATION",ssoConfig);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            boolean atleastOneSuccess =false;
            boolean allSuccess = true;
            JSONObject ntlmSSOConfiguration = result.getJSONObject("NTLM_SSO_CONFIGURATION");
            it = ntlmSSOConfiguration.keys();
            // Each result is an object that holds its own status under the domain name again. For
            // example, {"a":{"a":"success"},"b":{"b":"failed"}} leaves atleastOneSuccess true and
            // allSuccess false, which leads to SAVE_PARTIALLY.
            while (it.hasNext())
            {
                String domainName = (String)it.next();
                JSONObject status = ntlmSSOConfiguration.getJSONObject(domainName);
                if(!atleastOneSuccess){
                    atleastOneSuccess = status.getString(domainName).equalsIgnoreCase("success");
                }
                if(allSuccess){
                    allSuccess = status.getString(domainName).equalsIgnoreCase("success");
                }
            }

            // With no successful domain, the product map is not synced at all.
            if(atleastOneSuccess){
                JSONObject products = new JSONObject(data.getString("CONFIGURED_PRODUCTS"));
                JSONObject configResult = NTLMSSOSettings.syncSSOSettings(products);
                if(configResult.has("SYNC_STATUS")){
                    result.put("SYNC_STATUS",configResult.get("SYNC_STATUS"));
                }
                if (configResult.has("SAVE_SETTINGS_FAILED")) {
                    result.put("SAVE_SETTINGS",false);
                }
                else{
                    result.put("SAVE_SETTINGS",true);
                }
                if(!allSuccess){
                    result.put("SAVE_PARTIALLY",true);
                }
            }
            else{
                result.put("SAVE_SETTINGS",false);
            }
        }
        catch (Exception ex)
        {
            result.put("SAVE_SETTINGS",false);
            ex.printStackTrace();
        }
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }
}
