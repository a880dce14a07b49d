/*
 * Serves the connection-settings screen: it reads and writes the port and SSL settings in
 * server.xml, the session timeout and confidential settings in web.xml, the LDAP SSL flag of each
 * domain, keystore password encryption and URI properties, and answers in JSON. Every handler
 * writes its JSON reply through CommonUtil.setResponseText and returns null. An update runs in a
 * fixed order: validate, rewrite the XML files, flag the change, then apply the optional parts,
 * each of which can end the request early. One shared instance comes from getInstance.
 */
package com.calvodex.ads.fw.productsettings;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;
import com.calvodex.ads.startup.util.ServerHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionAPI
{
    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private ConnectionAPI() {

    }

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Volatile, so a thread that passes the unlocked null check in getInstance sees a fully built
     * object.
     */
    private static volatile ConnectionAPI instance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static ConnectionAPI getInstance() {
        if (instance == null)
            synchronized (ConnectionAPI.class) {
                if (instance == null) {
                    ConnectionAPI tempInstance = new ConnectionAPI();
                    instance = tempInstance;
                }
            }
        return instance;
    }

    /**
     * If any step throws, the exception is logged at INFO and no response text is written at all,
     * not even a partial object.
     */
    public String getSettings(HttpServletRequest request, HttpServletResponse response) {
        JSONObject connectionSettings = null;
        try {
            connectionSettings = new XMLHandler("server.xml").getConnectionSettings();
            connectionSettings.put("KEYSTORE_ENCRYPTION",new SSLImpl().isKeystoreEncryptionEnabled());
            // The optional sections depend only on whether a parameter is present; any value, even
            // an empty one, turns them on.
            if (request.getParameter("INCLUDE_SESSION_EXPIRY") != null) {
                connectionSettings.put("SESSION_EXPIRY_TIME", new XMLHandler("web.xml").getSessionSettings());
            }
            JSONArray domainList = ADSDomainHandler.getAllDomainDetails();
            JSONArray ldapDomains = new JSONArray();
            // Both DISPLAY_NAME and ID come from DOMAIN_DNS_NAME. getBoolean throws if a domain
            // lacks IS_LDAP_SSL_ENABLED, and that drops the whole reply through the catch.
            for (int i = 0; i < domainList.length(); i++) {
                JSONObject domain = new JSONObject();
                domain.put("DISPLAY_NAME", domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME", null));
                domain.put("ID", domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME", null));
                domain.put("IS_ENABLED", domainList.getJSONObject(i).getBoolean("IS_LDAP_SSL_ENABLED"));
                ldapDomains.put(domain);
            }
            connectionSettings.put("DOMAIN_LIST", ldapDomains);
            connectionSettings.put("IS_HA_ENABLED", HAHandler.isHAEnabled());

            if (request.getParameter("INCLUDE_ADVANCED_SETTINGS") != null) {
                HttpSession session = request.getSession();
                connectionSettings.put("ADVANCED_SETTINGS", ConnectionHandler.getSettings(session));
            }

            if(request.getParameter("INCLUDE_URI_PROPERTIES") != null){
                // The IP list is included only when INCLUDE_IP_ADDRESSES is also present.
                connectionSettings.put("URI_PROPERTIES", ConnectionHandler.getURIProperties((request.getParameter("INCLUDE_IP_ADDRESSES") != null) ? true : false));
            }

            CommonUtil.setResponseText(response, connectionSettings.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * If port and protocol validation fails, only its error key is returned and nothing is
     * written. Later early returns come after the XML files, the domain flags and the keystore
     * state have already been saved, so a failed step does not undo the earlier ones.
     */
    public String updateSettings(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            String ssl = request.getParameter("SSL");
            String portStatus = ConnectionHandler.validatePortAndProtocol(request);
            if(portStatus != null){
                result.put("eSTATUS", portStatus);
                CommonUtil.setResponseText(response, result.toString());
                return null;
            }
            new XMLHandler("server.xml").updateConnectionSettings(request);
            new XMLHandler("web.xml").updateConfidential(request);

        // After both XML files are rewritten, sets the NOTIFY_CONNECTION_CHANGE product parameter
        // and resets ServerHandler's root element.
        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()),"NOTIFY_CONNECTION_CHANGE","true");
            ServerHandler.resetRootElement();
            String isKeystoreEncryptionEnabled = request.getParameter("IS_KEYSTORE_ENCRYPT_ENABLED");
            String keystorePassword = request.getParameter("KEYSTORE_PASS");
            // DOMAIN_LIST is a JSON array passed straight to ADSDomainHandler.updateLDAPSSL.
            if(request.getParameter("DOMAIN_LIST") != null){
                JSONArray domains = new JSONArray(request.getParameter("DOMAIN_LIST"));
                ADSDomainHandler.updateLDAPSSL(domains);
            }
            SSLImpl sslImpl = new SSLImpl();
            // Turns encryption off only when the request says "false" and encryption is currently
            // on. The keystore macro is removed only when SSL is "TRUE", but the status is set to
            // false in either case.
            if(isKeystoreEncryptionEnabled.equalsIgnoreCase("false") && sslImpl.isKeystoreEncryptionEnabled()){
                if(ssl.equalsIgnoreCase("TRUE") && sslImpl.removeKeystoreMacro()){
                    logger.log(Level.INFO,"Keystore password encryption successfully disabled");
                }
                sslImpl.setKeystoreEncryptionStatus(false);
            }
            // A supplied password is checked with verifyKeystorePass before the macro, the
            // encrypted password and the status are written. On failure an error reply is written
            // and the method carries on.
            if(keystorePassword != null){
                sslImpl.initalize(null,keystorePassword, null,null);
                if (sslImpl.verifyKeystorePass()) {
                     sslImpl.setKeystoreMacro();
                     sslImpl.setEncryptedKeystorePass();
                     sslImpl.setKeystoreEncryptionStatus(true);
                    logger.log(Level.INFO,"Keystore password encryption successfully enabled");
                } else {
                    result.put("eSTATUS","ads.admin.product_settings.connection.incorrect_keystore_password");
                    logger.log(Level.INFO,"Error occurred while encrypting Keystore password");
                    CommonUtil.setResponseText(response, result.toString());
                }

            }

            String sessionTimeout = request.getParameter("SESSION_EXPIRY_TIME");
            String oldSessionTimeout = (String) new XMLHandler("web.xml").getSessionSettings();
            // Rewrites web.xml only when the value changes. For example, "30" sent while "30" is
            // stored skips the write.
            if (sessionTimeout != null && !sessionTimeout.equals(oldSessionTimeout)) {
                new XMLHandler("web.xml").updateSessionSettings(sessionTimeout);
            }

            // Advanced settings are applied only when SSL is "TRUE". The parameter must parse as a
            // JSON object, otherwise the outer catch ends the request.
            if (request.getParameter("ADVANCED_SETTINGS") != null && ssl.equalsIgnoreCase("TRUE")) {
                String advancedSettingsParams = request.getParameter("ADVANCED_SETTINGS");
                // The parameter arrives HTML-escaped; restore the quotes before parsing it as JSON
                advancedSettingsParams = advancedSettingsParams.replaceAll("&quot;", "\"");
                JSONObject advancedSettings = new JSONObject(advancedSettingsParams);

                if (advancedSettings != null) {
                    boolean updated = false;
                    updated = new XMLHandler("server.xml").updateAdvancedConnectionSettings(advancedSettings);
                    if(!updated){
                        result.put("eSTATUS", "ads.admin.advanced_product_settings.update_cipher_failed");
                        logger.log(Level.INFO,"Error occurred while updating cipher");
                        CommonUtil.setResponseText(response, result.toString());
                        return null;
                    }
                    // The cast needs IS_RESPONSE_HEADERS_ENABLED to hold a real Boolean. A string
                    // "true" throws and is caught by the outer handler. responseHeaders and
                    // ALLOWED_URLS are read only in this branch.
                    if((Boolean) advancedSettings.get("IS_RESPONSE_HEADERS_ENABLED")) {
                        boolean updatedResponseHeaders = false;
                        JSONArray responseHeaders = new JSONArray(advancedSettings.get("responseHeaders").toString());
                        updatedResponseHeaders = com.calvodex.ads.fw.security.SecurityManager.updateResponseHeaders(responseHeaders, (String)advancedSettings.get("ALLOWED_URLS"));
                        if(!updatedResponseHeaders){
                            result.put("eSTATUS", "ads.admin.advanced_product_settings.update_response_headers_failed");
                            logger.log(Level.INFO,"Error occurred while updating response headers");
                            CommonUtil.setResponseText(response, result.toString());
                            return null;
                        }
                    }
                }
            }

            // When URI_PROPERTIES is absent, the stored product access URL is deleted instead of
            // being kept.
            String uriProperties = request.getParameter("URI_PROPERTIES");
            if(uriProperties != null){
                JSONObject uriSettings = new JSONObject(uriProperties);
                String errorStatus = ConnectionHandler.updateURIProperties(uriSettings);
                if(errorStatus != null) {
                    result.put("eSTATUS",  errorStatus);
                    CommonUtil.setResponseText(response, result.toString());
                    return null;
                }
            }else{
                CommonUtil.deleteProductAccessURL();
            }

           // The success reply is written before listeners receive the CONNECTION_SETTINGS_CONFIG
           // update.
           result.put("sSTATUS", "ads.admin.product_settings.successful_updated");
            CommonUtil.setResponseText(response, result.toString());
            ModuleChangeListener listener = ADSObjectBuilder.getInstance().getModuleChangeListenerImpl();
            listener.postUpdate("CONNECTION_SETTINGS_CONFIG",null);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Has no try block, so an exception from ConnectionHandler.getIPAddresses reaches the caller.
     */
    public String getServerIPAddresses(HttpServletRequest request, HttpServletResponse response){
        JSONObject serverIPAddresses = new JSONObject();
        serverIPAddresses.put("SERVER_IPADDRESSES", ConnectionHandler.getIPAddresses());
        CommonUtil.setResponseText(response, serverIPAddresses.toString());
        return null;
    }

    /**
     * Gives one of three outcomes: a port/protocol error, an unknown-device error when the host is
     * not local, or success. The reply is written even after an exception, in which case it is an
     * empty JSON object.
     */
    public String verifyAccessURL(HttpServletRequest request, HttpServletResponse response){
        JSONObject result = new JSONObject();
        try {
            String host = request.getParameter("URL_HOST");
            String portStatus = ConnectionHandler.validatePortAndProtocol(request);
            if(portStatus != null){
                result.put("eSTATUS", portStatus);
            }else if(!ConnectionHandler.isLocalHost(host)) {
                result.put("eSTATUS", "ads.admin.product_settings.connection.uri_settings.access_url_unknown_device");
            }else{
            result.put("sSTATUS", "ads.admin.product_settings.successful_updated");
            }
        }catch(Exception ex){
            logger.log(Level.INFO, "", ex);
        }
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }
}
