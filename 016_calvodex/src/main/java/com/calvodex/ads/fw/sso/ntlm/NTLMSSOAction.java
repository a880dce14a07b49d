/*
 * Serves the NTLM single sign-on admin screens through Struts dispatch handlers. Apart from
 * unspecified, each handler writes JSON text to the response with CommonUtil.setResponseText
 * instead of rendering a page. Enabling and saving take two steps. First
 * NTLMSSOSettings.setSSOProperties stores the settings for one domain. Only if that returns
 * "success" are the product settings in the CONFIGURED_PRODUCTS request value synced through
 * syncSSOSettings. Disabling skips the domain step and syncs the products with every one switched
 * off. ssoConfiguration applies several domains at once and syncs the products if at least one
 * domain succeeded.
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

/**
 * DispatchAction picks the handler by the value of the request parameter named in the action
 * mapping; none of the handlers reads the form.
 */
public class NTLMSSOAction extends DispatchAction {
    @Override
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Runs when the dispatch parameter is absent or empty. It is the only handler that
        // forwards to a named page.
        return mapping.findForward("NTLMSSOSettings");
    }

    /**
     *
     * Method to enable the NTLM SSO feature for a domain
     *
     * @param mapping action mapping
     * @param form action form
     * @param request servlet request
     * @param response servlet response
     * @throws java.lang.Exception
     */
    public ActionForward enableSettings(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The bundle is used only to turn error keys into localized text for the STATUS value.
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        // Starts empty so that STATUS can still be added when an exception fires before
        // syncSSOSettings supplies the real result.
        JSONObject result = new JSONObject();
        try {
            JSONObject requestParams = JSONUtil.convertRequestToJSON(request);
            String loginDomainName = request.getParameter("DOMAIN_NAME");
            // autoCreate is true only when no computerAccount parameter is sent at all; any value
            // for it, even an empty one, leaves it false.
            boolean autoCreate = Boolean.FALSE;
            if(request.getParameter("computerAccount") == null) {
                autoCreate = Boolean.TRUE;
            }
            // Returns "success" or a resource key; here the domain comes from the DOMAIN_NAME
            // parameter.
            status = NTLMSSOSettings.setSSOProperties(request, loginDomainName, autoCreate);
            // Any other value is treated as a bundle key and replaced by its text, so the success
            // test below fails and the product sync is skipped.
            if(status != null && !status.equals("success")) {
                status=rb.getString(status);
            }
            if(status.equalsIgnoreCase("success")) {
                // CONFIGURED_PRODUCTS arrives as a JSON string and is parsed again; if it is
                // missing, getString throws and the catch reports the enable error.
                JSONObject configuredProductsJson = new JSONObject(requestParams.getString("CONFIGURED_PRODUCTS"));
                result = NTLMSSOSettings.syncSSOSettings(configuredProductsJson);
                // The sync result becomes the response body; the presence of a
                // SAVE_SETTINGS_FAILED key alone sets the literal, unlocalized status "failed".
                if(result.has("SAVE_SETTINGS_FAILED")) {
                    status = "failed";
                }
            }
        } catch (Exception e) {
            status=rb.getString("ads.admin.product_settings.general.sso.ntlm_enable_error");
            e.printStackTrace();
        }
        // STATUS is put last, so it replaces any STATUS key the sync result already held.
        result.put("STATUS", status);
        CommonUtil.setResponseText(response, result.toString());
        // The body is already written by setResponseText before this forward is looked up.
        return mapping.findForward(null);
    }

    /**
     *
     * Method to disable the NTLM SSO feature for a domain
     *
     * @param mapping action mapping
     * @param form action form
     * @param request servlet request
     * @param response servlet response
     * @throws java.lang.Exception
     */
    public ActionForward disableSettings(ActionMapping mapping, ActionForm form,
                                         HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();
        try {
            JSONObject requestParams = JSONUtil.convertRequestToJSON(request);
            // For each product, IS_ENABLED is set to false and every other detail is kept; for
            // example {"P":{"IS_ENABLED":true,"X":1}} becomes {"P":{"IS_ENABLED":false,"X":1}}.
            JSONObject configuredProductsJson = new JSONObject(requestParams.getString("CONFIGURED_PRODUCTS"));
            Iterator it = configuredProductsJson.keys();
            while (it.hasNext()) {
                String product = (String) it.next();
                JSONObject productDetailsJson = configuredProductsJson.getJSONObject(product);
                productDetailsJson.put("IS_ENABLED", false);
                configuredProductsJson.put(product, productDetailsJson);
            }
            // No domain properties are changed here; only the product settings are synced, with
            // each product switched off.
            result = NTLMSSOSettings.syncSSOSettings(configuredProductsJson);
            if(result.has("SAVE_SETTINGS_FAILED")) {
                status = "failed";
            }
        } catch (Exception e) {
            status=rb.getString("ads.admin.product_settings.general.sso.ntlm_disable_error");
            e.printStackTrace();
        }
        result.put("STATUS", status);
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    /**
     * Method to save the NTLM SSO settings
     *
     * @param mapping action mapping
     * @param form action form
     * @param request servlet request
     * @param response servlet response
     *
     * @throws java.lang.Exception
     */
    public ActionForward saveSettings(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        String status = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();
        try {
            JSONObject requestParams = JSONUtil.convertRequestToJSON(request);
            // Here the domain is read from "domainName", while enableSettings reads "DOMAIN_NAME".
            String loginDomainName = request.getParameter("domainName");
            // Passing false means saving never asks setSSOProperties to create an account
            // automatically.
            status = NTLMSSOSettings.setSSOProperties(request, loginDomainName, Boolean.FALSE);
            if(status != null && !status.equals("success")) {
                status=rb.getString(status);
            }
            if(status.equalsIgnoreCase("success")) {
                JSONObject configuredProductsJson = new JSONObject(requestParams.getString("CONFIGURED_PRODUCTS"));
                result = NTLMSSOSettings.syncSSOSettings(configuredProductsJson);
                if(result.has("SAVE_SETTINGS_FAILED")) {
                    status = "failed";
                }
            }
        } catch (Exception e) {
            // Any exception in this handler, including a parse error, is reported with the
            // computer-creation error text.
            status=rb.getString("ads.admin.product_settings.general.sso.ntlm_computer_creation_error");
            e.printStackTrace();
        }
        result.put("STATUS", status);
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    /**
     * Method to fetch the NTLM parameters
     *
     * @param mapping action mapping
     * @param form action form
     * @param request servlet request
     * @param response servlet response
     *
     * @throws java.lang.Exception
     */
    public ActionForward getSSOInputs(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // On failure only a stack trace is printed and nothing is written, so the client
            // receives an empty body.
            JSONObject ssoInputs = new JSONObject(NTLMSSOSettings.getSSOProperties(request.getParameter("DOMAIN_NAME")));
            CommonUtil.setResponseText(response, ssoInputs.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Method to fetch the NTLM SSO settings
     *
     * @param mapping action mapping
     * @param form action form
     * @param request servlet request
     * @param response servlet response
     *
     * @throws java.lang.Exception
     */
    public ActionForward getSSOSettings(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject ssoSettingsDetails = new JSONObject();
            // The same domain array is returned as DOMAIN_LIST and also passed to getSSOSettings
            // to build SSO_SETTINGS.
            JSONArray domainNameArray = ADSDomainHandler.getAllDomainDetails();
            ssoSettingsDetails.put("DOMAIN_LIST", domainNameArray);
            ssoSettingsDetails.put("SSO_SETTINGS", NTLMSSOSettings.getSSOSettings(domainNameArray));
            ssoSettingsDetails.put("PRODUCTS_DETAILS", NTLMSSOUtil.getNTLMConfiguredProducts());
            ssoSettingsDetails.put("IS_ENABLED", NTLMSSOUtil.getSSOStatus());
            CommonUtil.setResponseText(response, ssoSettingsDetails.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     *
     * To Enable or Disable SSO for specific domains
     * Set SSO settings for those domains
     *
     * @param mapping action mapping
     * @param form action form
     * @param request servlet request
     * @param response servlet response
     * @throws java.lang.Exception
     */
    public ActionForward ssoConfiguration(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject ssoConfiguration = new JSONObject();
        try {
            JSONObject requestParams=JSONUtil.convertRequestToJSON(request);
            // DOMAIN_SSO_CONFIG maps each domain name to its config. Only the values are kept, in
            // the object's key order, to form the array that setSSOConfiguration takes.
            JSONObject domain_sso_config = new JSONObject(requestParams.getString("DOMAIN_SSO_CONFIG"));
            Iterator<String> iterator = domain_sso_config.keys();
            JSONArray ssoSettingsData = new JSONArray();
            while (iterator.hasNext()) {
                String domainName = iterator.next();
                ssoSettingsData.put(domain_sso_config.get(domainName));
            }
            NTLMSSOSettings ntlmSSO = new NTLMSSOSettings();
            try {
                JSONObject NTLMSSOConfiguration = ntlmSSO.setSSOConfiguration(ssoSettingsData);
                ssoConfiguration.put("NTLM_SSO_CONFIGURATION", NTLMSSOConfiguration);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Each entry is keyed by its domain twice, outside and inside. For example,
            // {"a":{"a":"success"},"b":{"b":"failed"}} leaves isAtleastSuccess true and
            // isAllSuccess false, so the products are synced and SAVE_PARTIALLY is set. An empty
            // result leaves isAtleastSuccess false, so no sync runs.
            boolean isAtleastSuccess = false;
            boolean isAllSuccess = true;
            JSONObject NTLMSSOConfiguration = ssoConfiguration.getJSONObject("NTLM_SSO_CONFIGURATION");
            iterator = NTLMSSOConfiguration.keys();
            while (iterator.hasNext()) {
                String domainToAuthenticate = iterator.next();
                JSONObject statusJson = NTLMSSOConfiguration.getJSONObject(domainToAuthenticate);
                // Once a flag has reached its final value, its check is skipped for the remaining
                // domains.
                if (!isAtleastSuccess) {
                    isAtleastSuccess = statusJson.getString(domainToAuthenticate).equalsIgnoreCase("success");
                }
                if (isAllSuccess) {
                    isAllSuccess = statusJson.getString(domainToAuthenticate).equalsIgnoreCase("success");
                }
            }
            if (isAtleastSuccess) {
                JSONObject configuredProductsJson = new JSONObject(requestParams.getString("CONFIGURED_PRODUCTS"));
                JSONObject ssoInputs = NTLMSSOSettings.syncSSOSettings(configuredProductsJson);
                // SYNC_STATUS is passed on only when the sync result carries it.
                if(ssoInputs.has("SYNC_STATUS")) {
                    ssoConfiguration.put("SYNC_STATUS", ssoInputs.get("SYNC_STATUS"));
                }
                if(ssoInputs.has("SAVE_SETTINGS_FAILED")) {
                    ssoConfiguration.put("SAVE_SETTINGS", false);
                } else {
                    ssoConfiguration.put("SAVE_SETTINGS", true);
                }
                if(!isAllSuccess) {
                    ssoConfiguration.put("SAVE_PARTIALLY", true);
                }
            } else {
                ssoConfiguration.put("SAVE_SETTINGS", false);
            }
        } catch (Exception ex) {
            ssoConfiguration.put("SAVE_SETTINGS", false);
            ex.printStackTrace();
        }
        CommonUtil.setResponseText(response, ssoConfiguration.toString());
        return mapping.findForward(null);
    }
}
