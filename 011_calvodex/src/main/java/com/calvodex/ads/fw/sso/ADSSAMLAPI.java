/*
 * Serves the admin HTTP endpoints for SAML single sign-on. It reads the current SAML settings as
 * JSON, saves an identity-provider configuration together with optional uploaded certificate and
 * logo files, and switches SAML on or off. It also streams service-provider metadata and
 * certificates. One lazily created shared instance handles every call, and it keeps no per-request
 * state. Each endpoint writes its own reply into the servlet response and returns null. A save
 * goes from the multipart entry point to the four-argument overload, which parses, enriches,
 * validates and persists the configuration, then updates product parameters and turns off other
 * SSO logins.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPUtil;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSSAMLAPI {
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * The field must be volatile so that a thread skipping the lock in getInstance never sees a
     * partly constructed object.
     */
    private static volatile ADSSAMLAPI instance = null;

    public static ADSSAMLAPI getInstance() {
        // Double-checked locking: the outer check avoids the lock once the instance exists, and
        // the inner check stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ADSSAMLAPI.class) {
                if (instance == null) {
                    instance = new ADSSAMLAPI();
                }
            }
        }
        return instance;
    }

    private ADSSAMLAPI() {
    }

    /**
     * Gathers every setting the SAML page needs into one JSON object and writes it to the
     * response; the session login id is needed for the mapping-attribute details.
     */
    public String getSAMLSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        I18N.getInstance().getBundle();
        Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
        JSONObject responseObj = new JSONObject();
        boolean isSAMLEnabled = SAMLIDPAuthHandler.isSAMLEnabled();
        // This is true when at least one LOGIN_AUTH configuration exists; a zero-length result
        // gives false.
        responseObj.put("IS_SAML_CONFIGURED", SAMLIDPAuthHandler.getSAMLConfigurations("LOGIN_AUTH").length() > 0);
        responseObj.put("isSAMLEnabled", isSAMLEnabled);
        responseObj.put("NO_DOMAIN_CONFIGURED", ADSDomainHandler.getAllDomainDetails().isEmpty());
        // The same properties object feeds the SP, IdP, mapping and certificate helpers below, so
        // every section of the reply comes from a single read.
        JSONObject samlSSOProps = SAMLIDPAuthHandler.getSAMLSSOProperties();
        JSONArray samlIDPList = SAMLIDPAuthHandler.getSAMLIdpAuthenticators();
        responseObj.put("SAML_IDP_LIST", samlIDPList);
        JSONObject samlSPDetails = SAMLIDPAuthHandler.getSPDetails(samlSSOProps, request);
        responseObj.put("SAML_SP_CONFIG", samlSPDetails);
        JSONObject samlIDPConfig = SAMLIDPAuthHandler.parseSAMLIDPConfiguration(samlSSOProps, false);
        responseObj.put("SAML_IDP_CONFIG", samlIDPConfig);
        JSONObject samlMappingAttrDetails = SAMLIDPAuthHandler.getSAMLMappingAttrDetails(samlSSOProps, loginId);
        responseObj.put("SAML_MAPPING_ATTR_DETAILS", samlMappingAttrDetails);
        responseObj.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
        responseObj.put("FORCE_SAML_LOGIN", SAMLIDPAuthHandler.isForceSAMLLogin());
        responseObj.put("SAML_CERT_DETAILS", SAMLIDPAuthHandler.getSAMLCertificateDetails(samlSSOProps));
        CommonUtil.setResponseJSON(response, responseObj);
        return null;
    }

    /**
     * Handles a multipart form post by extracting three optional files, storing them under the
     * keys the overload reads, and delegating. Any exception is only logged here, so a parse
     * failure writes no JSON reply.
     */
    public void saveSAMLConfig(HttpServletRequest request, HttpServletResponse response) {

        try {
            JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
            // If parsing already produced REQUEST_ITEMS, the file is taken from that item list;
            // otherwise it is read from the request directly. The next two lines make the same
            // choice for the certificate files.
            JSONObject logofileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "logoimage") : FileUtil.getFileFromRequest(request, "logoimage");
            JSONObject caPublicKeyFileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "uploadCASignedPublicCert") : FileUtil.getFileFromRequest(request, "uploadCASignedPublicCert");
            JSONObject caPrivateKeyFileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "uploadCASignedPrivateCert") : FileUtil.getFileFromRequest(request, "uploadCASignedPrivateCert");
            JSONObject uploadedFiles = new JSONObject();
            uploadedFiles.put("logoFileJSON", logofileJson);
            uploadedFiles.put("caPublicKeyFileJson", caPublicKeyFileJson);
            uploadedFiles.put("caPrivateKeyFileJson", caPrivateKeyFileJson);
            // getJSONObject throws when REQUEST_PARAMS is absent, and the catch below handles it.
            saveSAMLConfig(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), uploadedFiles);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in saveSAMLConfig :: " + e.getMessage(), e);
        }
    }

    /**
     * The status starts as code 0 and becomes -1 only in the catch. A validation failure keeps
     * status 0 but reports messageType "failed" along with the validator's message.
     */
    public String saveSAMLConfig(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject uploadedFiles) throws Exception {
        JSONObject samlConfigDetails = new JSONObject();
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        String message = "";
        String messageType = "";
        JSONObject samlMappingAttrValue = new JSONObject();
        boolean isCustomIDP = false;
        try {
            // LOGONPARAMS carries the whole configuration as a JSON string; if it is missing, the
            // parse fails and control jumps to the catch.
            String logonParams = requestParams.optString("LOGONPARAMS", null);
            JSONObject samlConfiguration = new JSONObject(logonParams);
            JSONObject samlIdpConfig = samlConfiguration.getJSONObject("SAML_IDP_CONFIG");
            String forceSAMLLogin = samlConfiguration.optString("FORCE_SAML_LOGIN");
            samlMappingAttrValue = samlConfiguration.has("SAML_MAPPING_ATTR_VALUE") ? samlConfiguration.getJSONObject("SAML_MAPPING_ATTR_VALUE") : null;
            String providerName = samlIdpConfig.has("IDP_AUTHENTICATOR") ? (String) samlIdpConfig.get("IDP_AUTHENTICATOR") : "";
            // For a custom IdP, the display name comes from IDP_PROVIDER_NAME and is written back
            // into the config. For example, authenticator "Custom SAML" with provider "MyIdP"
            // gives providerName "MyIdP", which is later passed to addMETrackEntry.
            if (providerName.equals("Custom SAML")) {
                isCustomIDP = true;
                providerName = samlIdpConfig.has("IDP_PROVIDER_NAME") ? (String) samlIdpConfig.get("IDP_PROVIDER_NAME") : "";
                samlIdpConfig.put("IDP_PROVIDER_NAME", providerName);
            }
            String customServerUrl = samlConfiguration.optString("SAML_SP_CUSTOM_SERVER_URL", null);
            String mappingAttributeName = "";
            String mappingAttributeDomainName = "";
            samlConfigDetails = SAMLIDPAuthHandler.parseSAMLIDPConfiguration(samlIdpConfig, true);
            // The implementation class is a product parameter that defaults to ADSSAMLImpl; the
            // logo step below instantiates this same class name.
            samlConfigDetails.put("SAML_AUTH_CLASS", CommonUtil.getProductParamValue("SAML_IMPL_CLASS", "com.calvodex.ads.fw.sso.ADSSAMLImpl"));
            samlConfigDetails.put("AUTH_MODE_NAME", "LOGIN_AUTH");
            // When relay state is enabled it is marked mandatory; otherwise any RELAY_STATE value
            // is removed so that it is not persisted.
            if (SAMLIDPAuthHandler.isRelayStateEnabled()) {
                samlConfigDetails.put("IS_RELAY_STATE_MAND", "true");
            } else {
                if (samlConfigDetails.has("RELAY_STATE")) {
                    samlConfigDetails.remove("RELAY_STATE");
                }
            }
            samlConfigDetails.put("SAML_REQ_BINDING", "GET");
            // Both mapping keys are always written, as empty strings when no
            // SAML_MAPPING_ATTR_VALUE object was sent.
            if (samlMappingAttrValue != null) {
                mappingAttributeName = samlMappingAttrValue.optString("MAP_PARAM_NAME", "");
                mappingAttributeDomainName = samlMappingAttrValue.optString("MAP_PARAM_DOMAIN_NAME", "");
            }
            samlConfigDetails.put("MAP_PARAM_NAME", mappingAttributeName);
            samlConfigDetails.put("MAP_PARAM_DOMAIN_NAME", mappingAttributeDomainName);
            // An existing URL_CONFIG_ID from the request is kept, so editing a configuration keeps
            // its id; the generated identifier is stored only when none was supplied.
            String urlConfigId = samlIdpConfig.optString("URL_CONFIG_ID", ProductUniqueSeqGenerator.generateUniqueIdentifier());
            samlConfigDetails.put("URL_CONFIG_ID", urlConfigId);
            // Uploaded CA-signed keys are read only when assertion encryption is on and CA_SIGNED
            // is selected, compared without case. Each key is stored only when its file is
            // present, as the string returned by the validator.
            if (samlConfigDetails.optBoolean("SAML_ASSERTION_ENCRYPTED") && samlConfigDetails.optString("ENCRYPTION_CERT_SELECTED").equalsIgnoreCase("CA_SIGNED")) {
                JSONObject caPublicKeyFileJson = uploadedFiles.optJSONObject("caPublicKeyFileJson");
                File caPublicKey = (File) caPublicKeyFileJson.opt("FILE");
                if (caPublicKey != null) {
                    String caPublicKeyStr = SAMLIDPAuthHandler.validateCAPublicKey(caPublicKey);
                    samlConfigDetails.put("CA_SIGNED_PUBLIC_KEY", caPublicKeyStr);
                }
                JSONObject caPrivateKeyFileJson = uploadedFiles.optJSONObject("caPrivateKeyFileJson");
                File caPrivateKey = (File) caPrivateKeyFileJson.opt("FILE");
                if (caPrivateKey != null) {
                    String caPrivateKeyStr = SAMLIDPAuthHandler.validateCAPrivateKey(caPrivateKey);
                    samlConfigDetails.put("CA_SIGNED_PRIVATE_KEY", caPrivateKeyStr);
                }
            }
            // Only custom IdPs get an uploaded logo. The path is recorded only when storeSAMLLogo
            // returns true, so a failed store leaves IDP_PROVIDER_LOGO_PATH unset. For example,
            // "logo.png" becomes "images/saml_logos/logo.png".
            if (isCustomIDP) {
                JSONObject logoFileJSON = uploadedFiles.optJSONObject("logoFileJSON");
                String idpLogoName = null;
                if (logoFileJSON != null) {
                    idpLogoName = logoFileJSON.has("FILE_NAME") ? (String) logoFileJSON.get("FILE_NAME") : null;
                    File file = (File) logoFileJSON.opt("FILE");
                    SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(samlConfigDetails.optString("SAML_AUTH_CLASS", null));
                    boolean status = samlAuthClass.storeSAMLLogo(idpLogoName, file);
                    if (status) {
                        samlConfigDetails.put("IDP_PROVIDER_LOGO_PATH", "images/saml_logos/" + idpLogoName);
                    }
                }
            }
            boolean isSAMLConfigured = true;
            // A null result means the configuration is valid; any other value is the message to
            // show the user.
            String errorMsg = SAMLIDPAuthHandler.validateSAMLConfigParams(samlConfigDetails);
            if (errorMsg == null) {
                isSAMLConfigured = SAMLIDPAuthHandler.saveSAMLIDPSettings(samlConfigDetails);
                if (isSAMLConfigured) {
                    message = "ads.common.text.saml_saved_success";
                    messageType = "success";
                    // The SP encryption certificate is generated only after a successful save with
                    // SELF_SIGNED chosen and SAML_ASSERTION_ENCRYPTED equal to the string "true".
                    if(samlConfigDetails.get("ENCRYPTION_CERT_SELECTED").equals("SELF_SIGNED") && samlConfigDetails.get("SAML_ASSERTION_ENCRYPTED").equals("true")) {
                        SAMLIDPUtil.generateSPEncCertificate();
                    }
                    CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "isSSOEnabled", String.valueOf(true));
                    CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "FORCE_SAML_LOGIN", forceSAMLLogin);
                    // A blank custom server URL writes nothing, so any earlier SAML_CUSTOM_URL
                    // value is kept.
                    if (!StrUtil.isEmpty(customServerUrl)) {
                        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "SAML_CUSTOM_URL", customServerUrl);
                    }
                }
                // These four calls run whenever validation passes, even when saveSAMLIDPSettings
                // returned false. They enable SAML, start the response-cache scheduler with "1",
                // record the provider and turn off the other SSO login types.
                SAMLIDPAuthHandler.setSAMLStatus(true);
                SAMLIDPAuthHandler.changeSamlRespCacheSchedulerStatus("1");
                SAMLIDPAuthHandler.addMETrackEntry(providerName);
                SSOUtil.disableOtherLogins(SSOUtil.SSOType.SAML);
            } else {
                message = errorMsg;
                messageType = "failed";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in saveSAMLConfig :: " + e.getMessage(), e);
            // The message prefers STATUS_MESSAGE from the error object that ADSErrorHandler builds
            // from the exception message, and falls back to the raw exception message.
            message = ADSErrorHandler.getErrorObject(e.getMessage()).has("STATUS_MESSAGE") ? ADSErrorHandler.getErrorObject(e.getMessage()).optString("STATUS_MESSAGE", null) : e.getMessage();
            messageType = "failed";
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(-1));
        }
        // The same text serves as the custom status message and as samlMessage, and the page reads
        // samlMessageType to show success or failure.
        responseBuilder.setCustomStatusMsg(message);
        responseBuilder.addKeyPair("samlMessage", message);
        responseBuilder.addKeyPair("samlMessageType", messageType);
        CommonUtil.setResponseJSON(response, responseBuilder.getResponseJson());
        return null;
    }

    /**
     * Boolean.parseBoolean treats a missing parameter, or any value other than "true" in any case,
     * as false, so this request disables SAML and sends "0" to the cache scheduler.
     * disableOtherLogins runs in both the enable and the disable case.
     */
    public String updateSAMLSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        String status;
        String messageType;
        response.setContentType("application/json");
        try {
            boolean isSamlEnabled = Boolean.parseBoolean(request.getParameter("IS_SSO_ENABLED"));
            SAMLIDPAuthHandler.setSAMLStatus(isSamlEnabled);
            SAMLIDPAuthHandler.changeSamlRespCacheSchedulerStatus(isSamlEnabled ? "1" : "0");
            SAMLIDPAuthHandler.addMETrackEntry(null);
            status = "ads.admin.logon_settings.saved_succesfully";
            messageType = "success";
            SSOUtil.disableOtherLogins(SSOUtil.SSOType.SAML);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in updateSAMLSettings :: " + e.getMessage(), e);
            status = e.getMessage();
            messageType = "failed";
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(-1));
        }
        responseBuilder.setCustomStatusMsg(status);
        responseBuilder.addKeyPair("samlMessage", status);
        responseBuilder.addKeyPair("samlMessageType", messageType);
        CommonUtil.setResponseJSON(response, responseBuilder.getResponseJson());
        return null;
    }

    /**
     * Encryption key info is added to the metadata only when SAML_ASSERTION_ENCRYPTED is exactly
     * "true", compared with case. The handler writes the metadata into the response, and failures
     * are only logged.
     */
    public String downloadSPMetadata(HttpServletRequest request, HttpServletResponse response) {
        String urlConfigId = null;
        try {
            urlConfigId = request.getParameter("URL_CONFIG_ID");
            SAMLInterface samlAuthClass = (SAMLInterface) AuthUtil.createInstance(CommonUtil.getProductParamValue("SAML_IMPL_CLASS", "com.calvodex.ads.fw.sso.ADSSAMLImpl"));
            String accessURL = samlAuthClass.getProductAccessUrl(request);
            String samlAssertionEncrypted = request.getParameter("SAML_ASSERTION_ENCRYPTED");
            JSONObject spMetadata = new JSONObject();
            if("true".equals(samlAssertionEncrypted)) {
                spMetadata.put("REQUIRE_ASSERTION_ENC_KEYINFO", true);
                spMetadata.put("SP_ENC_PUBLIC_KEY", SAMLIDPAuthHandler.getEncPublicKeyInfo(urlConfigId));
            }
            SAMLIDPAuthHandler.downloadSPMetadata(urlConfigId, accessURL, response, spMetadata);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in downloadSPMetadata :: " + e.getMessage(), e);
        }
        return null;
    }

    public String downloadSPX509Cert(HttpServletRequest request, HttpServletResponse response) {
        try {
            // SHA256 is used when no SHA_METHOD parameter is given.
            String shaMethod = request.getParameter("SHA_METHOD") != null ? request.getParameter("SHA_METHOD") : "SHA256";
            SAMLIDPAuthHandler.downloadSPX509Cert(shaMethod, response);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in downloadSPX509Cert :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Every exception from the handler is caught and logged, so nothing is thrown in practice
     * despite the throws clause.
     */
    public String downloadEncSelfSignedCert(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            SAMLIDPAuthHandler.downloadEncSelfSignedCert(response);
        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in downloadEncSelfSignedCert :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * This endpoint has no catch, so any runtime exception from the handler reaches the caller.
     */
    public String regenerateSPX509Cert(HttpServletRequest request, HttpServletResponse response) {
        SAMLIDPAuthHandler.regenerateSAMLSPCert(request, response);
        return null;
    }
}
