/*
 * Serves the SAML single sign-on settings screen and its downloads for a servlet application.
 * getSAMLSettings builds the form data from SAMLIDPAuthHandler lookups and the caller's domain
 * list, and joins a server URL, a login or logout path and a URL config id into the endpoint
 * addresses. The two-argument saveSAMLConfig parses a multipart form and hands it to the
 * four-argument overload. That overload turns the form into one configuration object, may store an
 * uploaded logo, persists it, then updates product parameters and switches SAML on. The class is a
 * lazily created singleton with no instance state, and every handler writes its own reply to the
 * response and returns null.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSSAMLAPI {
    /**
     * Shared logger, used only by updateSAMLSettings and downloadEncSelfSignedCert; the other
     * handlers print stack traces instead.
     */
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile ADSSAMLAPI instance = null;

    /**
     * Initializing ADSSAMLAPI
     * This method returns the single shared instance of ADSSAMLAPI, creating it on first use.
     *
     * @return
     */
    public static ADSSAMLAPI getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (ADSSAMLAPI.class) {
                if (instance == null) {
                    instance = new ADSSAMLAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Initializing ADSSAMLAPI
     * This is default constructor for ADSSAMLAPI.
     */
    private ADSSAMLAPI() {
    }

    /**
     * Getting all managed domain list
     * This method is used to get the domain details.
     *
     * @param loginId
     * @return JSONArray
     * @throws Exception
     */
    public JSONArray domainListForAttributes(Long loginId) throws Exception {
        // Turns each managed domain into an option pair. The domains [a, b] give [{SERVER_VALUE 0,
        // CLIENT_VALUE a}, {SERVER_VALUE 1, CLIENT_VALUE b}].
        JSONArray domainNameList = new JSONArray();
        JSONArray domainList = ADSDomainHandler.getAllDomainDetails(loginId);
        JSONObject responseObj = null;
        for (int i = 0; i < domainList.length(); i++) {
            responseObj = new JSONObject();
            JSONObject temp = domainList.getJSONObject(i);
            // The value is the domain's position in the list, not a stored id, so getSAMLSettings
            // maps a saved domain name back to its index and relies on the list order staying
            // stable.
            responseObj.put("SERVER_VALUE", i);
            responseObj.put("CLIENT_VALUE", temp.get("DOMAIN_NAME"));
            domainNameList.put(responseObj);
        }
        return domainNameList;
    }

    /**
     * Getting SAML settings
     * This method is used to retrieve the SAML settings from the data store.
     * If a SAML configuration is available, it is retrieved from the data store and shown to the user.
     * If the SAML configuration is currently absent, default values are returned.
     *
     * @param request
     * @param response
     * @return String
     * @throws Exception
     */
    public String getSAMLSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Used to translate each listed provider's CLIENT_VALUE key into the label that a stored
        // IDP_PROVIDER_NAME is compared with.
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject responseObj = new JSONObject();
        boolean isSAMLEnabled = SAMLIDPAuthHandler.isSAMLEnabled();
        responseObj.put("isSAMLEnabled", isSAMLEnabled);
        JSONArray samlProviderList = SAMLIDPAuthHandler.getSAMLIdpAuthenticators();
        responseObj.put("SAMLIDPDetails", samlProviderList);
        JSONArray mappingAttributeDetails = SAMLIDPAuthHandler.mappingAttribueList();
        responseObj.put("mappingAttributeDetails", mappingAttributeDetails);

        // The session's login id decides which domains are listed, so this call needs a session
        // carrying ADS_SESSION_LOGIN_ID.
        Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
        JSONArray domainDetails = domainListForAttributes(loginId);
        responseObj.put("domainDetails", domainDetails);
        // These path parts are joined further down with the server URL and the URL config id to
        // form the login and logout addresses.
        String samlLoginPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
        String samlLogoutPath = SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGOUT_URL");
        JSONObject samlConfigurations = SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH");
        String urlConfigId = "";
        JSONObject samlSSOProps = new JSONObject();

        samlConfigurations.keys();
        // If more than one LOGIN_AUTH configuration is returned, the loop keeps whichever the
        // iterator yields last, and only that one is shown.
        if (samlConfigurations != null && samlConfigurations.length() > 0) {
            Iterator it = samlConfigurations.keys();
            while (it.hasNext()) {
                samlSSOProps = samlConfigurations.getJSONObject(it.next().toString());
            }
        }

        // A stored configuration is reshaped into form fields here; the else branch fills an empty
        // form with defaults instead.
        if (samlSSOProps != null && samlSSOProps.length() > 0) {
            urlConfigId = samlSSOProps.optString("URL_CONFIG_ID", null);
            String providerName = samlSSOProps.optString("IDP_PROVIDER_NAME", null);
            Boolean isNormalConfigured = Boolean.FALSE;
            // A provider counts as built in when its stored name equals the translated label of
            // any listed provider. Otherwise it is shown as a custom issuer, so the name is copied
            // into customissuerurl. A stored name "X" that matches no label gives customissuerurl
            // "X".
            for (int i = 0; samlProviderList != null && i < samlProviderList.length(); i++) {
                JSONObject currProvider = (JSONObject) samlProviderList.get(i);
                if (providerName.equals(rb.getString(currProvider.optString("CLIENT_VALUE", null)))) {
                    isNormalConfigured = Boolean.TRUE;
                }
            }
            if (!isNormalConfigured) {
                samlSSOProps.put("IDP_PROVIDER_NAME", providerName);
                samlSSOProps.put("customissuerurl", providerName);
            }
            // Maps the stored attribute name to the SERVER_VALUE of the matching attribute entry
            // so the form can preselect it.
            if (samlSSOProps.optString("MAP_PARAM_NAME") != null && !samlSSOProps.optString("MAP_PARAM_NAME").equals("")) {
                String currentMappingAttribute = samlSSOProps.getString("MAP_PARAM_NAME");
                for (int i = 0; mappingAttributeDetails != null && i < mappingAttributeDetails.length(); i++) {
                    JSONObject currMappingAttributeObj = (JSONObject) mappingAttributeDetails.get(i);
                    if (currentMappingAttribute.equals(currMappingAttributeObj.getString("CLIENT_VALUE"))) {
                        samlSSOProps.put("IDP_MAPPING_ATTRIBUTE_ID", currMappingAttributeObj.get("SERVER_VALUE"));
                    }
                }
                // Inside this branch the domain id starts at 0, the first listed domain's index,
                // and the loop below overwrites it when a domain name matches.
                samlSSOProps.put("IDP_MAPPING_ATTRIBUTE_DOMAIN_ID", 0);
            }
            // optString returns "" for a missing key, so the comparison below cannot hit null. A
            // name that matches no domain leaves the id at 0 or unset.
            String currentMappingAttributeDomainName = samlSSOProps.optString("MAP_PARAM_DOMAIN_NAME");
            for (int i = 0; domainDetails != null && i < domainDetails.length(); i++) {
                JSONObject currMappingAttributeDomainObj = (JSONObject) domainDetails.get(i);
                if (currentMappingAttributeDomainName.equals(currMappingAttributeDomainObj.getString("CLIENT_VALUE"))) {
                    samlSSOProps.put("IDP_MAPPING_ATTRIBUTE_DOMAIN_ID", currMappingAttributeDomainObj.get("SERVER_VALUE"));
                }
            }

        } else {
            // Zero ids mark a configuration that has not been saved yet; saveSAMLConfig treats an
            // AUTH_CONFIG_ID of "0" as absent.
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
            samlSSOProps.put("MAP_PARAM_NAME", "");
            samlSSOProps.put("MAP_PARAM_DOMAIN_NAME", "");
        }
        // A fresh id is generated when none is stored, so the URLs shown before the first save
        // already carry one. saveSAMLConfig reuses it when the form sends it back as
        // URL_CONFIG_ID.
        if (urlConfigId.equals("")) {
            urlConfigId = ProductUniqueSeqGenerator.generateUniqueIdentifier();
        }
        samlSSOProps.put("URL_CONFIG_ID", urlConfigId);
        samlSSOProps.put("FORCE_SAML_LOGIN", SAMLIDPAuthHandler.isForceSAMLLogin());
        responseObj.put("SAMLSSOProps", samlSSOProps);
        String accessURL = "";
        String logoutURL = "";
        int port = request.getServerPort();
        boolean isSecure = request.isSecure();
        String serverURL = null;
        // The server URL comes from the SAML_IMPL_CLASS implementation when that product parameter
        // is set, and from the default data provider otherwise.
        if (CommonUtil.getProductParamValue("SAML_IMPL_CLASS") != null) {
            SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
            serverURL = samlAuthClass.getProductAccessUrl();
        } else {
            serverURL = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl();
        }
        // A configured custom URL replaces the server URL. customUrlProps also gets path-only
        // login and logout forms for the page.
        if (CommonUtil.getProductParamValue("SAML_CUSTOM_URL") != null) {
            JSONObject customUrlProps = SAMLIDPAuthHandler.getCustomServerUrl();
            serverURL = customUrlProps.optString("serverURL", null);
            customUrlProps.put("urlConfig", samlLoginPath + "/" + urlConfigId);
            customUrlProps.put("logoutUrlConfig", samlLogoutPath + "/" + urlConfigId);
            responseObj.put("customUrlProps", customUrlProps);
        }
        // With server URL S, login path P and id U, accessURL is S + P + "/" + U. The logout
        // address is built the same way from the logout path.
        accessURL = serverURL + samlLoginPath + "/" + urlConfigId;
        logoutURL = serverURL + samlLogoutPath + "/" + urlConfigId;
        responseObj.put("accessURL", accessURL);
        responseObj.put("logoutURL", logoutURL);
        responseObj.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
        // The JSON is delivered by writing it to the response, and the return value is always
        // null.
        CommonUtil.setResponseText(response, responseObj.toString());
        return null;
    }

    /**
     * Saving SAML configuration
     * This method is used to store the SAML IDP settings in the data store.
     *
     * @param request
     * @param response
     */
    public void saveSAMLConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The parsed result holds REQUEST_PARAMS and, when parsed items exist, REQUEST_ITEMS.
            // The logo field "logoimage" is read from those items or, failing that, straight from
            // the request.
            JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
            JSONObject fileJson = null;
            if (requestParams.has("REQUEST_ITEMS")) {
                fileJson = FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "logoimage");
            } else {
                fileJson = FileUtil.getFileFromRequest(request, "logoimage");
            }

            saveSAMLConfig(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To store the SAML IDP settings in data store
     * This method is used to store the SAML IDP settings in the data store.
     *
     * @param request
     * @param response
     * @param requestParams
     * @param fileJson
     * @return
     * @throws Exception
     */
    public String saveSAMLConfig(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject fileJson) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        JSONObject result = new JSONObject();
        JSONObject samlConfigDetails = new JSONObject();
        String message = "";
        String messageType = "";
        boolean isCustom = Boolean.FALSE;
        try {
            // LOGONPARAMS carries the whole form as a JSON string. Each key missing from it falls
            // back to "" or false below.
            String logonParams = requestParams.optString("LOGONPARAMS", (String) null);
            JSONObject jsonParam = new JSONObject(logonParams);
            String providerName = (String) (jsonParam.has("IDP_PROVIDER_NAME") ? jsonParam.get("IDP_PROVIDER_NAME") : "");
            String issuerURL = (String) (jsonParam.has("ISSUER_URL") ? jsonParam.get("ISSUER_URL") : "");
            String loginURL = (String) (jsonParam.has("LOGIN_URL") ? jsonParam.get("LOGIN_URL") : "");
            String logoutURL = (String) (jsonParam.has("LOGOUT_URL") ? jsonParam.get("LOGOUT_URL") : "");
            // The value is turned into a string before parsing, so both a JSON boolean and the
            // text "true" (any case) give true, and anything else gives false.
            boolean signLogoutReq = jsonParam.has("SAML_LOGOUT_REQ_SIGNED") && Boolean.valueOf(String.valueOf(jsonParam.get("SAML_LOGOUT_REQ_SIGNED")));
            boolean signLogoutResp = jsonParam.has("SAML_LOGOUT_RES_SIGNED") && Boolean.valueOf(String.valueOf(jsonParam.get("SAML_LOGOUT_RES_SIGNED")));
            String forceSAMLLogin = jsonParam.has("FORCE_SAML_LOGIN") ? String.valueOf(jsonParam.get("FORCE_SAML_LOGIN")) : "false";
            String publicKey = (String) (jsonParam.has("PUBLIC_KEY") ? jsonParam.get("PUBLIC_KEY") : "");
            String customissurl = (String) (jsonParam.has("customissuerurl") ? jsonParam.get("customissuerurl") : "");
            // AUTH_CONFIG_ID and IDP_AUTHENTICATOR_ID must be JSON integers; any other type fails
            // the cast and is reported through the outer catch as "failed".
            String samlConfigId = jsonParam.has("AUTH_CONFIG_ID") ? String.valueOf((Integer) jsonParam.get("AUTH_CONFIG_ID")) : "";
            String idpAuthenticatorId = jsonParam.has("IDP_AUTHENTICATOR_ID") ? String.valueOf((Integer) jsonParam.get("IDP_AUTHENTICATOR_ID")) : "";
            String urlConfigId = jsonParam.has("URL_CONFIG_ID") ? (String) jsonParam.get("URL_CONFIG_ID") : "";
            String assertionType = (String) (jsonParam.has("isAssertionSignForced") ? jsonParam.get("isAssertionSignForced") : "false");
            String customServerUrl = (String) (jsonParam.has("customServerUrl") ? jsonParam.get("customServerUrl") : "");
            boolean isCustomIDP = jsonParam.has("isCustomIDP") && jsonParam.getBoolean("isCustomIDP");
            String mappingAttributeName = (String) (jsonParam.has("MAP_PARAM_NAME") ? jsonParam.get("MAP_PARAM_NAME") : "");
            String mappingAttributeDomainName = (String) (jsonParam.has("MAP_PARAM_DOMAIN_NAME") ? jsonParam.get("MAP_PARAM_DOMAIN_NAME") : "");
            // && binds tighter than ||. The provider is custom when the custom-SAML label was
            // chosen with a non-empty issuer, or whenever isCustomIDP is true. In both cases the
            // issuer name replaces the provider name, which getSAMLSettings later shows back as a
            // custom issuer.
            if (providerName.equals(rb.getString("ads.saml.config.form.idp.custom_saml")) && !customissurl.equals("") || isCustomIDP) {
                providerName = customissurl;
                isCustom = Boolean.TRUE;
            }

            samlConfigDetails.put("ISSUER_URL", issuerURL);
            samlConfigDetails.put("LOGIN_URL", loginURL);
            samlConfigDetails.put("LOGOUT_URL", logoutURL);
            samlConfigDetails.put("PUBLIC_KEY", publicKey);
            samlConfigDetails.put("SAML_LOGOUT_REQ_SIGNED", signLogoutReq);
            samlConfigDetails.put("SAML_LOGOUT_RES_SIGNED", signLogoutResp);
            // The auth class saved with the configuration is the product's SAML_IMPL_CLASS when
            // set, and ADSSAMLImpl otherwise.
            if (CommonUtil.getProductParamValue("SAML_IMPL_CLASS") != null) {
                samlConfigDetails.put("SAML_AUTH_CLASS", CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
            } else {
                samlConfigDetails.put("SAML_AUTH_CLASS", "com.calvodex.ads.fw.sso.ADSSAMLImpl");
            }
            samlConfigDetails.put("IS_SAML_LOGOUT_DISABLED", false);
            samlConfigDetails.put("AUTH_MODE_NAME", "LOGIN_AUTH");
            samlConfigDetails.put("IDP_PROVIDER_NAME", providerName);
            samlConfigDetails.put("IDP_AUTHENTICATOR_ID", idpAuthenticatorId);
            samlConfigDetails.put("IS_ASSERTION_SIGNED_FORCED", assertionType);
            samlConfigDetails.put("MAP_PARAM_NAME", mappingAttributeName);
            samlConfigDetails.put("MAP_PARAM_DOMAIN_NAME", mappingAttributeDomainName);
            // An empty or "0" id is left out, so only a real existing id is passed on to the save.
            if (!samlConfigId.equals("") && !samlConfigId.equals("0")) {
                samlConfigDetails.put("AUTH_CONFIG_ID", samlConfigId);
            }

            // Same rule as in getSAMLSettings: a missing URL config id is replaced by a newly
            // generated one.
            if (urlConfigId.equals("")) {
                samlConfigDetails.put("URL_CONFIG_ID", ProductUniqueSeqGenerator.generateUniqueIdentifier());
            } else {
                samlConfigDetails.put("URL_CONFIG_ID", urlConfigId);
            }
            boolean isSAMLConfigured = true;
            // A logo is handled only for custom providers; built-in ones keep no logo path here.
            if (isCustom) {
                String idpLogoName = null;
                String idpLogoPath = null;
                if (fileJson != null) {
                    idpLogoName = fileJson.has("FILE_NAME") ? (String) fileJson.get("FILE_NAME") : null;
                }

                // The base is SAML_LOGO_LOCATION with '/' turned into the platform separator, or
                // else "webapps" plus the docbase parameter (default separator + "ads"). It is
                // resolved under server.home and ends in images/saml_logos/.
                String path = CommonUtil.getProductParamValue("SAML_LOGO_LOCATION");
                if (path == null) {
                    path = "webapps" + CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE", File.separator + "ads");
                } else {
                    path = path.replace("/", File.separator);
                }
                String dir = System.getProperty("server.home") + File.separator + path + File.separator + "images/saml_logos/";
                boolean isValidfileExtension = com.calvodex.ads.fw.common.util.FileUtil.validateImageFileExtension(idpLogoName, 5000L);
                // The file is stored only when its name is non-empty, has an accepted image
                // extension and resolves directly inside dir. Names such as "../x.png" or
                // "sub/x.png" are therefore skipped.
                if (idpLogoName != null && !idpLogoName.equals("") && isValidfileExtension && isDirectChildOf(dir, idpLogoName)) {
                    try {
                        // A storage failure is only printed, and the logo path below is still put
                        // into the configuration.
                        idpLogoPath = FileUtil.storeFile((File) fileJson.opt("FILE"), idpLogoName, dir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The stored path is relative to the web docbase, not the full directory on
                    // disk.
                    samlConfigDetails.put("IDP_PROVIDER_LOGO_PATH", "images/saml_logos/" + idpLogoName);
                }
            }
            // The save result decides whether the product parameters and the SAML status are
            // updated.
            isSAMLConfigured = SAMLIDPAuthHandler.saveSAMLIDPSettings(samlConfigDetails);
            if (isSAMLConfigured) {
                // message is still "" at this point on every path that reaches it, so a successful
                // save always takes this branch.
                if (message.equals("")) {
                    message = "ads.common.text.saml_saved_success";
                    messageType = "success";
                    // Product parameters are keyed by product id. The SSO flag is set, the
                    // force-login choice is stored as the string received, and the custom server
                    // URL is written only when non-empty, so an empty field leaves an earlier
                    // value in place.
                    CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "isSSOEnabled", String.valueOf(true));
                    CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "FORCE_SAML_LOGIN", forceSAMLLogin);
                    if (!customServerUrl.equals("")) {
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "SAML_CUSTOM_URL", customServerUrl);
                    }
                }
                // SAML is switched on and tracked only once the settings are saved.
                SAMLIDPAuthHandler.setSAMLStatus(true);
                SAMLIDPAuthHandler.addMETrackEntry(providerName);
            } else {
                // On a false result, message stays "" and only the "failed" type tells the client.
                messageType = "failed";
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
            messageType = "failed";
        }

        // Both outcomes reply with the same two keys. The message is an i18n key on success and
        // the exception text on failure.
        result.put("samlMessage", message);
        result.put("samlMessageType", messageType);
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    /**
     * Canonicalizes the base and base/fileName, which resolves "." and ".." and symbolic links,
     * then requires the target's parent to be exactly the base. With dir D, "x.png" passes, while
     * "../x.png" has D's parent as its parent and fails. Throws IOException when canonicalization
     * fails.
     */
    private static boolean isDirectChildOf(String dir, String fileName) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return base.equals(target.getParentFile());
    }

    /**
     * Disabling Authentication Configuration of SSO
     * This method will be called when a user disables the Authentication Configuration of SSO.
     *
     * @param request
     * @param response
     * @return
     * @throws JSONException
     */
    public String disableSSO(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        // Starts as "failed" and is replaced by the success key or by the exception text.
        String status = "failed";
        String messageType = "success";
        response.setContentType("text/html");
        JSONObject result = new JSONObject();
        try {
            // Turns SAML off and records a tracking entry with a null provider. The isSSOEnabled
            // product parameter set by saveSAMLConfig is not touched here.
            SAMLIDPAuthHandler.setSAMLStatus(false);
            SAMLIDPAuthHandler.addMETrackEntry(null);
            status = "ads.common.text.success_update";
            messageType = "success";
        } catch (Exception e) {
            e.printStackTrace();
            status = e.getMessage();
            messageType = "failed";
        }

        result.put("samlMessage", status);
        result.put("samlMessageType", messageType);
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    /**
     * Downloading a Product Metadata XML.
     * This method is used for downloading the Metafile.
     *
     * @param request
     * @param response
     * @return
     */
    public String downloadSPMetadata(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The id is passed to the metadata generator unchanged, and it is null when the
            // parameter is absent.
            String uniqueId = request.getParameter("uniqueId");
            String accessURL = "";
            boolean isSecure = request.isSecure();
            int port = request.getServerPort();
            // The server URL is chosen as in getSAMLSettings, except that the default provider is
            // called with true. A custom URL again overrides it.
            if (CommonUtil.getProductParamValue("SAML_IMPL_CLASS") != null) {
                SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS"));
                accessURL = samlAuthClass.getProductAccessUrl();
            } else {
                accessURL = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl(true);
            }

            if (CommonUtil.getProductParamValue("SAML_CUSTOM_URL") != null) {
                JSONObject customUrlProps = SAMLIDPAuthHandler.getCustomServerUrl();
                accessURL = customUrlProps.optString("serverURL", null);
            }
            // The handler writes the metadata file into the response itself.
            SAMLIDPAuthHandler.downloadSPMetadata(uniqueId, accessURL, response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Downloading SP's X509Cert of Requested Algorithm
     * This method is used for downloading the certificate of Service Provider.
     *
     * @param request
     * @param response
     * @return
     */
    public String downloadSPX509Cert(HttpServletRequest request, HttpServletResponse response) {
        try {
            // SHA256 is used when no shaMethod parameter is given.
            String shaMethod = request.getParameter("shaMethod") != null ? request.getParameter("shaMethod") : "SHA256";
            SAMLIDPAuthHandler.downloadSPX509Cert(shaMethod, response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String updateSAMLSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Status 0 is the starting value, and the catch switches it to -1.
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        String status;
        String messageType;
        response.setContentType("application/json");
        try {
            // parseBoolean gives false for a missing parameter or anything but "true" (any case),
            // so a request without IS_SSO_ENABLED turns SAML off.
            boolean isSamlEnabled = Boolean.parseBoolean(request.getParameter("IS_SSO_ENABLED"));
            SAMLIDPAuthHandler.setSAMLStatus(isSamlEnabled);
            // The response-cache scheduler follows the new status as "1" for on and "0" for off.
            SAMLIDPAuthHandler.changeSamlRespCacheSchedulerStatus(isSamlEnabled ? "1" : "0");
            SAMLIDPAuthHandler.addMETrackEntry(null);
            status = "ads.admin.logon_settings.saved_succesfully";
            messageType = "success";
            // Runs after the status change, so if it throws, SAML is already switched and the
            // reply still reports failure.
            SSOUtil.disableOtherLogins(SSOUtil.SSOType.SAML);
        } catch (Exception e) {
            out.log(Level.SEVERE, ":: Exception in updateSAMLSettings :: " + e.getMessage(), e);
            status = e.getMessage();
            messageType = "failed";
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(-1));
        }
        // The same status text goes both into the custom status message and into samlMessage.
        responseBuilder.setCustomStatusMsg(status);
        responseBuilder.addKeyPair("samlMessage", status);
        responseBuilder.addKeyPair("samlMessageType", messageType);
        CommonUtil.setResponseJSON(response, responseBuilder.getResponseJson());
        return null;
    }

    public String downloadEncSelfSignedCert(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Errors are logged at SEVERE and not rethrown, although the method declares
            // Exception.
            SAMLIDPAuthHandler.downloadEncSelfSignedCert(response);
        } catch (Exception e) {
            out.log(Level.SEVERE, ":: Exception in downloadEncSelfSignedCert :: " + e.getMessage(), e);
        }
        return null;
    }

    public String regenerateSPX509Cert(HttpServletRequest request, HttpServletResponse response) {
        // The handler writes the whole reply, and nothing here catches its exceptions.
        SAMLIDPAuthHandler.regenerateSAMLSPCert(request, response);
        return null;
    }
}
