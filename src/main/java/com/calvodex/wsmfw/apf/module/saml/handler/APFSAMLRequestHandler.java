/*
 * Decides whether an incoming HTTP request is a SAML single sign-on login the module should serve,
 * and turns SAML AuthnRequest XML into a small JSON of issuer properties. A static block
 * initializes OpenSAML when the class loads, before any unmarshalling. isValidToSAMLLogin reads an
 * app name and a config id from the path after the servlet path and checks through APFSAMLHandler
 * that the module is enabled. It then copies SAML parameters into the caller's JSON via
 * setRequestAttribs, stores that JSON and puts the returned id on the request. parseAuthnRequest
 * parses and unmarshals the XML and returns its ID, issuer and consumer service URL.
 */
package com.calvodex.wsmfw.apf.module.saml.handler;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.module.saml.APFSAMLConstants;
import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLUtil;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.opensaml.core.config.InitializationException;
import com.calvodex.wsmfw.apf.module.saml.util.APFOpenSAMLInitializer;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class handles the incoming SAML SSO requests
 */
public class APFSAMLRequestHandler extends APFSAMLConstants {

    private static final Logger LOGGER = Logger.getLogger(APFSAMLRequestHandler.class.getName());

    /**
     * Initializes OpenSAML once for this class
     */
    static {
        try {
            // Runs once per class load. A failure is only logged, so the class still loads, while
            // parseAuthnRequest relies on the unmarshaller registry this call sets up.
            APFOpenSAMLInitializer.initialize();
        } catch (InitializationException e) {
            LOGGER.log(Level.SEVERE, "OpenSAML Initialization Failed", e);
        }
    }

    /**
     * This method is used to validate the SAML request
     *
     * @param request request object
     * @param samlSSOAttribs json object
     * @param isSSOLogout logout request or not
     * @return true/false
     */
    public static Boolean isValidToSAMLLogin(HttpServletRequest request, JSONObject samlSSOAttribs, boolean isSSOLogout) {
        try {
            String servletPath = (request != null) ? request.getServletPath() : null;
            String contextPath = (request != null) ? request.getContextPath() : null;
            if (servletPath != null && !servletPath.equals("")) {
                String uri = request.getRequestURI();
                // Strips the context and servlet prefix, then splits the rest. With context
                // "/app", servlet "/sso" and URI "/app/sso/myapp/42", the rest is "myapp/42",
                // giving app name "myapp" and config id "42". A path with no second segment throws
                // ArrayIndexOutOfBoundsException, which the outer catch turns into the generic
                // error.
                String iamAppLocatePath = uri.replace(contextPath + servletPath + "/", "");
                String[] iamAppPathLocation = iamAppLocatePath.split("/");
                String iamAppName = iamAppPathLocation[0]; // IAM App name
                String iamURLConfigId = iamAppPathLocation[1]; // configured id

                LOGGER.log(Level.INFO, "SAMLSSO Login for {0} of configuration {1}", new String[]{iamAppName, iamURLConfigId});
                if (iamAppName != null && !iamAppName.equals("")) { // if IAM app name is present
                    // Escaping happens after the log line and before the name is stored under
                    // APP_NAME.
                    iamAppName = StringUtil.htmlEscape(iamAppName);
                    if (APFSAMLHandler.isSSOModuleEnabledForSamlApp(iamURLConfigId)) {
                        // A logout returns here, before anything is copied into the JSON or
                        // stored.
                        if (isSSOLogout) { // SSO logout
                            return true;
                        }

                        // A config id that is not numeric makes parseLong throw
                        // NumberFormatException, which ends in the generic error.
                        Long appConfigId = Long.parseLong(APFSAMLHandler.getAppConfigIdForSSOApp(iamURLConfigId));
                        setRequestAttribs(request, samlSSOAttribs);
                        String authMethod = "idpInitiatedSSO";

                        String samlRequest = request.getParameter("SAMLRequest");
                        // The request counts as SP-initiated when a SAMLRequest parameter is
                        // present or the app does not allow IdP-initiated login. The decoded text
                        // is only checked for emptiness here. The raw parameter was already copied
                        // into the JSON under SAMLRequest by setRequestAttribs.
                        if (samlRequest != null || !APFSAMLHandler.isIDPInitiateSSO(appConfigId)) {
                            authMethod = "spInitiatedSSO";
                            String decodedSAMLRequest = APFSSOSAMLUtil.decode(samlRequest);
                            if (decodedSAMLRequest.equals("")) {
                                request.setAttribute("saml_error", "idmf.iamapps.sso.saml.error.sso_request_invalid");
                                return false;
                            }
                        }

                        samlSSOAttribs.put("APP_NAME", iamAppName);
                        samlSSOAttribs.put("APP_CONFIG_ID", appConfigId);
                        samlSSOAttribs.put("CONFIG_IDENTIFIER", iamURLConfigId);
                        samlSSOAttribs.put("AUTHENTICATION_METHOD", authMethod);
                        samlSSOAttribs.put("SAML_SSO_LOGIN", true);

                        // The id returned by the store is exposed as SAML_REQ_ID so later steps
                        // can look the stored attributes up.
                        String samlReqID = APFSAMLHandler.storeRequestData(samlSSOAttribs);
                        request.setAttribute("SAML_REQ_ID", samlReqID);
                        return true;
                    } else {
                        request.setAttribute("saml_error", "idmf.iamapps.sso.saml.error.sso_app_not_enabled");
                        return false;
                    }
                } else {
                    LOGGER.log(Level.INFO, "SAMLSSOLogin is not enable for this provider");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking valid SAML login or not :: " + e.getMessage(), e);
        }

        // Reached after any caught exception, a blank servlet path or an empty app name.
        request.setAttribute("saml_error", "idmf.iamapps.sso.saml.error.unable_to_process_sso_req"); // NO I18N
        return false;
    }

    /**
     * This method is used to set the request attributes
     *
     * @param request request object
     * @param samlSSOAttribs json object
     */
    public static void setRequestAttribs(HttpServletRequest request, JSONObject samlSSOAttribs) {
        try {
            // Holds pairs: each even index is a request parameter name and the next entry is the
            // JSON key it is copied to. That is why the loop steps by two, so a RelayState
            // parameter ends up under RELAY_STATE.
            String[] requestParams = {"SAMLRequest", "SAML_RESPONSE", "RelayState", "RELAY_STATE"};//NO I18N
            for (int i = 0; i < requestParams.length; i = i + 2) {
                String requestKey = requestParams[i];
                String requestValue = request.getParameter(requestKey) != null ? request.getParameter(requestKey) : null;
                if (requestValue != null) {
                    // Parameters that are absent leave any existing value for that key in the JSON
                    // untouched.
                    samlSSOAttribs.put(requestParams[i + 1], requestValue);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);//NO I18N
        }
    }

    /**
     * Expects the request as XML text, already decoded. It returns ID, plus Audience when the
     * issuer is non-empty and AssertionConsumerServiceURL when present, and also sets SERVICE_URL
     * on the request.
     */
    public static JSONObject parseAuthnRequest(String samlRequest, HttpServletRequest request, Long appConfigId) throws Exception {
        JSONObject issuerProps = new JSONObject();
        try {
            String assertionConsumerServiceUrl = null;
            String requestId = null;
            String audienceRestriction = null;
            // AuthnRequest parse
            ByteArrayInputStream is = new ByteArrayInputStream(samlRequest.getBytes());
            DocumentBuilder docBuilder = CommonUtil.getSecurityDocumentBuilder();
            Document document = docBuilder.parse(is);
            Element element = document.getDocumentElement();
            UnmarshallerFactory unmarshallerFactory = XMLObjectProviderRegistrySupport.getUnmarshallerFactory();
            Unmarshaller unmarshaller = unmarshallerFactory.getUnmarshaller(element);
            XMLObject responseXmlObj = unmarshaller.unmarshall(element);
            // The cast throws ClassCastException if the root element unmarshals to another SAML
            // type. That exception is logged and rethrown below.
            AuthnRequest samlRequestObject = (AuthnRequest) responseXmlObj;
            requestId = samlRequestObject.getID();
            RequestAbstractType reqAbstType = (RequestAbstractType) responseXmlObj;
            // A request without an Issuer element makes getIssuer return null, so this line throws
            // NullPointerException.
            audienceRestriction = reqAbstType.getIssuer().getValue();
            if (audienceRestriction != null && !audienceRestriction.equals("")) {
                issuerProps.put("Audience", audienceRestriction);
            }

            assertionConsumerServiceUrl = samlRequestObject.getAssertionConsumerServiceURL();
            if (assertionConsumerServiceUrl != null) {
                assertionConsumerServiceUrl = assertionConsumerServiceUrl.replaceAll(",", ""); //replace any incorrectly included comma in the URL provided
                request.setAttribute("SERVICE_URL", assertionConsumerServiceUrl);
                issuerProps.put("AssertionConsumerServiceURL", assertionConsumerServiceUrl);
            }
            issuerProps.put("ID", requestId);

            LOGGER.log(Level.INFO, "Audience_restriction : {0} Consumer_service : {1}", new String[]{audienceRestriction, assertionConsumerServiceUrl});
        } catch (SecurityException se) {
            // Rethrown as a plain Exception carrying only the message, without being logged and
            // without the original cause.
            throw new Exception(se.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while parsing AuthnRequest :: ", e);
            throw e;
        }
        return issuerProps;
    }
}
