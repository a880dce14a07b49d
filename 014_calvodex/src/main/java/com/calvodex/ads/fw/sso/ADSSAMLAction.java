/*
 * Serves the SAML single sign-on settings screen as a Struts dispatch action, and each method
 * writes a JSON reply straight to the response. getSAMLSettings reads the stored login
 * configuration, the list of known identity providers and the login and logout paths. It fills
 * blanks for a first setup and builds the full login and logout URLs from the server address and a
 * URL configuration ID. saveSAMLConfig takes the same fields back as one JSON parameter, stores an
 * uploaded logo for a custom provider, saves the settings and then turns SAML on. The remaining
 * methods turn SAML off or stream the service provider metadata and X.509 certificate.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;

import java.io.File;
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
 * Struts DispatchAction picks which public method runs from a request parameter named in the
 * action mapping, so each method's name is part of the request contract.
 */
public class ADSSAMLAction extends DispatchAction {
    /**
     * Builds the JSON the settings form loads; the URL_CONFIG_ID it returns is the value
     * saveSAMLConfig expects to get back.
     */
    public ActionForward getSAMLSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject responseObj = new JSONObject();
         //Is SAML enabled ? 
        boolean isSAMLEnabled = SAMLIDPAuthHandler.isSAMLEnabled();
        responseObj.put("isSAMLEnabled", isSAMLEnabled);
         //supported SAML Idp's list
        JSONArray samlProviderList = SAMLIDPAuthHandler.getSAMLIdpAuthenticators();
        responseObj.put("SAMLIDPDetails", samlProviderList);
         //login path
        String samlLoginPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
        String samlLogoutPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGOUT_URL");
         //SAML config path & SAML_SSO params
        JSONObject samlConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH");
        String urlConfigId = "";
        JSONObject samlSSOProps = new JSONObject();
        samlConfigurations.keys();
        // When several configurations exist, each pass overwrites samlSSOProps, so only the entry
        // read last is returned, and org.json does not fix the key order.
        if (samlConfigurations != null && samlConfigurations.length() > 0) {
            for (Iterator it = samlConfigurations.keys(); it.hasNext();) {
                samlSSOProps = samlConfigurations.getJSONObject(it.next().toString());
            }
        }
        if (samlSSOProps != null && samlSSOProps.length() > 0) {
            urlConfigId = samlSSOProps.getString("URL_CONFIG_ID");
            //if Custom SAML Provider ?
            String providerName = samlSSOProps.getString("IDP_PROVIDER_NAME");
            samlSSOProps.getString("IDP_AUTHENTICATOR_ID");
            Boolean isNormalConfigured = Boolean.FALSE;
            // A stored provider name counts as a known provider when it equals the localized label
            // of any listed provider's CLIENT_VALUE; otherwise it is treated as custom.
            for (int i = 0; (samlProviderList != null) && (i < samlProviderList.length()); i++) {
                JSONObject currProvider = (JSONObject)samlProviderList.get(i);
                if (providerName.equals(rb.getString(currProvider.getString("CLIENT_VALUE")))) {
                    isNormalConfigured = Boolean.TRUE;
                }
            }
            if (isNormalConfigured)
                ;
            else {
                // For a custom provider the stored name is also copied into customissuerurl, the
                // field saveSAMLConfig reads to rebuild the custom provider name.
                samlSSOProps.put("IDP_PROVIDER_NAME", providerName);
                samlSSOProps.put("customissuerurl", providerName);
            }
        }
        else {
            // With no saved configuration, blank and zero defaults give the form every field;
            // AUTH_CONFIG_ID 0 is the value saveSAMLConfig drops, so a new record is created.
            samlSSOProps.put("AUTH_CONFIG_ID", 0);
            samlSSOProps.put("ISSUER_URL", "");
            samlSSOProps.put("LOGIN_URL", "");
            samlSSOProps.put("IDP_PROVIDER_NAME", "");
            samlSSOProps.put("LOGOUT_URL", "");
            samlSSOProps.put("PUBLIC_KEY", "");
            samlSSOProps.put("IDP_AUTHENTICATOR_ID", 0);
            samlSSOProps.put("customissuerurl", "");
            samlSSOProps.put("SAML_LOGOUT_REQ_SIGNED", false);
            samlSSOProps.put("SAML_LOGOUT_RES_SIGNED", false);
        }
        
        // A fresh ID is generated but not stored here; it persists only if the form sends it back
        // as URL_CONFIG_ID on save.
        if (urlConfigId.equals("")) {
            urlConfigId = ProductUniqueSeqGenerator.generateUniqueIdentifier();
        }
        samlSSOProps.put("URL_CONFIG_ID", urlConfigId);
        samlSSOProps.put("FORCE_SAML_LOGIN", SAMLIDPAuthHandler.isForceSAMLLogin());
        responseObj.put("SAMLSSOProps", samlSSOProps);
        String accessURL = "";
        String logoutURL = "";
        request.getServerPort();
        request.isSecure();
        String serverURL = null;
        // SAML_IMPL_CLASS, when set, names a SAMLInterface class that supplies the server address;
        // saveSAMLConfig stores the same class name as SAML_AUTH_CLASS.
        if(CommonUtil.getProductParamValue("SAML_IMPL_CLASS") != null) {
        	SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
            serverURL = samlAuthClass.getProductAccessUrl();
        } else {
        	serverURL = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl();
        }
         //custom server ?
        if(CommonUtil.getProductParamValue("SAML_CUSTOM_URL") != null) {
        	JSONObject customUrlProps = SAMLIDPAuthHandler.getCustomServerUrl();
        	serverURL = customUrlProps.getString("serverURL");
            customUrlProps.put("urlConfig", samlLoginPath + "/" + urlConfigId);
            customUrlProps.put("logoutUrlConfig", samlLogoutPath + "/" + urlConfigId);
            responseObj.put("customUrlProps", customUrlProps);
        }        
        accessURL = serverURL + samlLoginPath + "/" + urlConfigId;
        logoutURL = serverURL + samlLogoutPath + "/" + urlConfigId;

        responseObj.put("accessURL", accessURL);
        responseObj.put("logoutURL", logoutURL);
        responseObj.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
        CommonUtil.setResponseText(response, responseObj.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Saves the form posted as the LOGONPARAMS JSON and replies with an i18n message key and
     * success or failed. Any exception, including a failed cast of a field to String or Integer,
     * lands in the outer catch and gives failed with the exception message.
     */
    public ActionForward saveSAMLConfig(ActionMapping actionmapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject result = new JSONObject();
        JSONObject samlConfigDetails = new JSONObject();
        String message = "";
        String messageType = "";
        boolean isCustom = Boolean.FALSE; 
        try {
            String logonParams = request.getParameter("LOGONPARAMS");
            JSONObject jsonParam = new JSONObject(logonParams);
            String providerName = jsonParam.has("IDP_PROVIDER_NAME") ? (String) jsonParam.get("IDP_PROVIDER_NAME") : "";
            String issuerURL = jsonParam.has("ISSUER_URL") ? (String) jsonParam.get("ISSUER_URL") : "";
            String loginURL =jsonParam.has("LOGIN_URL") ? (String) jsonParam.get("LOGIN_URL") : "";
            String logoutURL = jsonParam.has("LOGOUT_URL") ? (String) jsonParam.get("LOGOUT_URL") : "";
            // Boolean fields accept either a JSON boolean or its text, because the value goes
            // through String.valueOf before parsing; anything other than "true", ignoring case,
            // gives false.
            boolean signLogoutReq = jsonParam.has("SAML_LOGOUT_REQ_SIGNED")?Boolean.valueOf(String.valueOf(jsonParam.get("SAML_LOGOUT_REQ_SIGNED"))):false;
            boolean signLogoutResp = jsonParam.has("SAML_LOGOUT_RES_SIGNED")?Boolean.valueOf(String.valueOf(jsonParam.get("SAML_LOGOUT_RES_SIGNED"))):false;
            String forceSAMLLogin = jsonParam.has("FORCE_SAML_LOGIN")?String.valueOf(jsonParam.get("FORCE_SAML_LOGIN")):"false";
            String publicKey =jsonParam.has("PUBLIC_KEY") ? (String) jsonParam.get("PUBLIC_KEY") : "";
            String customissurl = jsonParam.has("customissuerurl") ?(String) jsonParam.get("customissuerurl") : "";
            String samlConfigId = jsonParam.has("AUTH_CONFIG_ID") ?String.valueOf((Integer) jsonParam.get("AUTH_CONFIG_ID")) : "";
            String idpAuthenticatorId = jsonParam.has("IDP_AUTHENTICATOR_ID")?String.valueOf((Integer) jsonParam.get("IDP_AUTHENTICATOR_ID")):"";
            String urlConfigId = jsonParam.has("URL_CONFIG_ID")?(String)jsonParam.get("URL_CONFIG_ID"):"";
            String assertionType = jsonParam.has("isAssertionSignForced")?(String)jsonParam.get("isAssertionSignForced"):"false";
            String customServerUrl = jsonParam.has("customServerUrl")?(String)jsonParam.get("customServerUrl"):"";
            // Choosing the custom provider label counts as custom only when a custom issuer was
            // typed; that text then becomes the stored provider name and the logo upload is
            // processed.
            if(providerName.equals(rb.getString("ads.saml.config.form.idp.custom_saml")) && !customissurl.equals("")){
            	providerName = customissurl;
                isCustom = Boolean.TRUE;
            }
            samlConfigDetails.put("ISSUER_URL", issuerURL);
            samlConfigDetails.put("LOGIN_URL", loginURL);
            samlConfigDetails.put("LOGOUT_URL", logoutURL);
            samlConfigDetails.put("PUBLIC_KEY", publicKey);
            samlConfigDetails.put("SAML_LOGOUT_REQ_SIGNED", signLogoutReq);
            samlConfigDetails.put("SAML_LOGOUT_RES_SIGNED", signLogoutResp);
            // The authentication class saved with the settings matches the one getSAMLSettings and
            // downloadSPMetadata use for the access URL: the configured SAML_IMPL_CLASS or
            // ADSSAMLImpl.
            if(CommonUtil.getProductParamValue("SAML_IMPL_CLASS") != null) {
            	samlConfigDetails.put("SAML_AUTH_CLASS", CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
            } else {
            	samlConfigDetails.put("SAML_AUTH_CLASS", "com.calvodex.ads.fw.sso.ADSSAMLImpl");
            }
            samlConfigDetails.put("IS_SAML_LOGOUT_DISABLED", false);
            samlConfigDetails.put("AUTH_MODE_NAME", "LOGIN_AUTH");
            samlConfigDetails.put("IDP_PROVIDER_NAME", providerName);
            samlConfigDetails.put("IDP_AUTHENTICATOR_ID", idpAuthenticatorId);
            samlConfigDetails.put("IS_ASSERTION_SIGNED_FORCED", assertionType);
            // An empty or 0 ID, as sent for a first setup, leaves AUTH_CONFIG_ID out of the saved
            // settings.
            if(!samlConfigId.equals("") && !samlConfigId.equals("0")){
            	samlConfigDetails.put("AUTH_CONFIG_ID", samlConfigId);
            }
            if(urlConfigId.equals("")){
                samlConfigDetails.put("URL_CONFIG_ID", ProductUniqueSeqGenerator.generateUniqueIdentifier());
            }else{
            	samlConfigDetails.put("URL_CONFIG_ID", urlConfigId);
            } 
             //store file if provider is custom
            boolean isSAMLConfigured = true;
            if (isCustom) {
                String idpLogoName = null;
                String idpLogoPath = null;
                // The file comes from the logoimage form field; with no upload, idpLogoName stays
                // null and no logo is stored or recorded.
                JSONObject fileJson = FileUtil.getFileFromRequest(request, form, "logoimage");
                if (fileJson != null) {
                    idpLogoName = fileJson.has("FILE_NAME")?(String)fileJson.get("FILE_NAME") : null;
                }
                // Reduces the client-supplied name to its last path segment before it is joined
                // with dir.
                idpLogoName = getBaseFileName(idpLogoName);
                String path = CommonUtil.getProductParamValue("SAML_LOGO_LOCATION");
                if (path == null) {
                    // Without SAML_LOGO_LOCATION the base is webapps plus the docbase parameter,
                    // which is File.separator + "ads" when unset, so logos land under
                    // server.home/webapps/ads/images/saml_logos/.
                    path = "webapps" + CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE", File.separator + "ads");
                } else {
                    path = path.replace("/", File.separator);
                }
                String dir = System.getProperty("server.home")  + File.separator + path + File.separator + "images/saml_logos/";
                if ((idpLogoName != null) && (!idpLogoName.equals(""))) {
                    try {
                        // A storage failure is only printed, and the logo path below is still
                        // recorded.
                        idpLogoPath = FileUtil.storeFile((File)fileJson.opt("FILE"), idpLogoName, dir);
                    } 
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    samlConfigDetails.put("IDP_PROVIDER_LOGO_PATH", "images/saml_logos/" + idpLogoName);
                }
            }
            // The save result decides everything after it; product parameters and the SAML status
            // change only when it returns true.
            isSAMLConfigured = SAMLIDPAuthHandler.saveSAMLIDPSettings(samlConfigDetails);
            if (isSAMLConfigured && message.equals("")) {
                 //saved successfully
                message = "ads.common.text.saml_saved_success";
                messageType = "success";
                // FORCE_SAML_LOGIN is written on every successful save, while SAML_CUSTOM_URL is
                // written only when non-empty, so a blank field keeps the previous custom server.
                CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "FORCE_SAML_LOGIN", forceSAMLLogin);
                if(!customServerUrl.equals("")){
                	CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "SAML_CUSTOM_URL", customServerUrl);
                }
                // SAML is switched on and the tracking entry made only once the settings are saved.
                SAMLIDPAuthHandler.setSAMLStatus(true);
                SAMLIDPAuthHandler.addMETrackEntry(providerName);
            } else {
                messageType = "failed";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
            messageType = "failed";
        }
        result.put("samlMessage", message);
        result.put("samlMessageType", messageType);
        CommonUtil.setResponseText(response, result.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Keeps what follows the last slash or backslash, so "C:\img\logo.png" and "../x/logo.png"
     * both give "logo.png". "." and ".." give "", which the caller treats like no file, and null
     * passes through.
     */
    private static String getBaseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    /**
     * Turns SAML off and records a tracking entry with no provider; the reply uses the same
     * samlMessage and samlMessageType keys as saveSAMLConfig.
     */
    public ActionForward disableSSO(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String status = "failed";
        String messageType = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();
        try {
            SAMLIDPAuthHandler.setSAMLStatus(false);
            SAMLIDPAuthHandler.addMETrackEntry(null);
            status = "ads.common.text.success_update";
            messageType = "success";
        }
        catch (Exception e) {
            e.printStackTrace();
            status = e.getMessage();
            messageType = "failed";
        }
        result.put("samlMessage", status);
        result.put("samlMessageType", messageType);
        CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    /**
     * Streams the service provider metadata for the uniqueId parameter, taking the access URL from
     * getProductAccessUrl(true) rather than the no-argument form that getSAMLSettings uses.
     * Exceptions are only printed, so a failure leaves whatever was already written.
     */
    public ActionForward downloadSPMetadata(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  {
        try {
            String uniqueId = request.getParameter("uniqueId");
            String accessURL = "";
            request.isSecure();
            request.getServerPort();
            if(CommonUtil.getProductParamValue("SAML_IMPL_CLASS") != null) {
            	SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
                accessURL = samlAuthClass.getProductAccessUrl();
            } else {
            	accessURL = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl(true);
            }
            SAMLIDPAuthHandler.downloadSPMetadata(uniqueId, accessURL, response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    public ActionForward downloadSPX509Cert(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // A missing shaMethod parameter defaults to SHA256; any other value is passed to the
            // handler as given.
            String shaMethod = request.getParameter("shaMethod") != null? request.getParameter("shaMethod"):"SHA256";
            SAMLIDPAuthHandler.downloadSPX509Cert(shaMethod, response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
}
