/*
 * Handles the connection settings requests from servlets. getSettings collects the protocol and
 * port settings from server.xml, the optional session expiry from web.xml, the keystore encryption
 * state, LDAP SSL per domain, the HA state and optionally the advanced settings, and writes them
 * to the response as JSON. updateSettings checks port changes, rewrites server.xml and web.xml,
 * updates LDAP SSL for domains, keystore encryption, the session timeout and the advanced
 * settings. It reports the first failure under an eSTATUS key or success under sSTATUS. Both
 * methods return null and put their result in the response body. An exception is only logged, and
 * earlier writes in the same call stay applied.
 */
package com.calvodex.ads.fw.productsettings;

import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionAPI {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a partly built instance.
	 */
	private static volatile ConnectionAPI instance = null;

	private ConnectionAPI(){}

	/**
	 * This method is to get the singleton instance
	 * @return --> Singleton instance of ConnectionAPI.
	 */
	public static ConnectionAPI getInstance() {
		if(instance == null) {
			synchronized (ConnectionAPI.class) {
				if (instance == null) {
					instance = new ConnectionAPI();
				}
			}
		}
		return instance;
	}

	public String getSettings(HttpServletRequest request, HttpServletResponse response) {

		JSONObject connectionSettings = null;
		try {
			connectionSettings = new XMLHandler("server.xml").getConnectionSettings();
			connectionSettings.put("KEYSTORE_ENCRYPTION", new SSLImpl().isKeystoreEncryptionEnabled());
			// Only the presence of the parameter matters; any value, even an empty one, adds the
			// session expiry.
			if(request.getParameter("INCLUDE_SESSION_EXPIRY") != null) {
				connectionSettings.put("SESSION_EXPIRY_TIME", new XMLHandler("web.xml").getSessionSettings());
			}
			JSONArray domainList = ADSDomainHandler.getAllDomainDetails();
			JSONArray ldapDomains = new JSONArray();
			// Each domain becomes {DISPLAY_NAME, ID, IS_ENABLED}, with the DNS name used as both
			// the display name and the ID. getBoolean throws if IS_LDAP_SSL_ENABLED is missing,
			// which sends the whole call to the catch with no response text written.
			for(int i=0; i<domainList.length(); i++) {
				JSONObject domain = new JSONObject();
				domain.put("DISPLAY_NAME", domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME", null));
				domain.put("ID", domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME", null));
				domain.put("IS_ENABLED", domainList.getJSONObject(i).getBoolean("IS_LDAP_SSL_ENABLED"));
				ldapDomains.put(domain);
			}
			connectionSettings.put("DOMAIN_LIST", ldapDomains);
			connectionSettings.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
			if(request.getParameter("INCLUDE_ADVANCED_SETTINGS") != null) {
				connectionSettings.put("ADVANCED_SETTINGS", ConnectionHandler.getSettings());
			}
			CommonUtil.setResponseText(response, connectionSettings.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	public String updateSettings(HttpServletRequest request, HttpServletResponse response) {

		JSONObject result = new JSONObject();
		new XMLHandler("web.xml");
		try {
			String ssl = request.getParameter("SSL");
			// parseInt throws when any of the four port parameters is missing or not numeric, so
			// nothing is changed and only a log entry is made.
			int old_https = Integer.parseInt(request.getParameter("OLD_HTTPS"));
			int https = Integer.parseInt(request.getParameter("HTTPS"));
			int old_http = Integer.parseInt(request.getParameter("OLD_HTTP"));
			int http = Integer.parseInt(request.getParameter("HTTP"));
			JSONObject existingSettings = new XMLHandler("server.xml").getConnectionSettings();
			String oldSSL = (String) existingSettings.get("SSL");

			// The connection files are rewritten only if the protocol changed or the port of the
			// chosen protocol changed. For example, with SSL staying TRUE and HTTPS going from
			// 8443 to 8444 the block is entered, but with SSL staying FALSE and only HTTPS
			// changing it is skipped.
			if(!oldSSL.equalsIgnoreCase(ssl) || (ssl.equalsIgnoreCase("FALSE") && http != old_http) ||
					(ssl.equalsIgnoreCase("TRUE") && https != old_https)) {
				if(ssl.equalsIgnoreCase("FALSE") && http != old_http && !PersistenceUtil.isPortFree(http)) {
					result.put("eSTATUS", "ads.admin.product_settings.connection.select_protocol.http_used");
					CommonUtil.setResponseText(response, result.toString());
					return null;
				}
				else if(ssl.equalsIgnoreCase("TRUE")) {
					// Precedence groups this as (changed and busy) or equal. A new HTTPS port must
					// be free, and HTTPS must never equal HTTP even when neither changed. For
					// example, HTTPS 8080 with HTTP 8080 is rejected.
					if (https != old_https && !PersistenceUtil.isPortFree(https)|| https == http) {
						result.put("eSTATUS", "ads.admin.product_settings.connection.select_protocol.https_used");
						CommonUtil.setResponseText(response, result.toString());
						return null;
					}
					else if(http != old_http && !PersistenceUtil.isPortFree(http)) {
						result.put("eSTATUS", "ads.admin.product_settings.connection.select_protocol.https_notused_http_used");
						CommonUtil.setResponseText(response, result.toString());
						return null;
					}
				}
				if(HAHandler.isHAEnabled())
				{
					int port = ssl.equalsIgnoreCase("TRUE") ? http : https ;
					HAHandler.getOtherNodeDetails().getProperty("NODE_IP");
				}
				// server.xml is written before web.xml, and then the NOTIFY_CONNECTION_CHANGE
				// product parameter is set to "true".
				new XMLHandler("server.xml").updateConnectionSettings(request);
				new XMLHandler("web.xml").updateConfidential(request);
				CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "NOTIFY_CONNECTION_CHANGE", "true"); //NO I18n
			}

			String isKeystoreEncryptionEnabled = request.getParameter("IS_KEYSTORE_ENCRYPT_ENABLED");
			String keystorePassword = request.getParameter("KEYSTORE_PASS");

			// Domain list updating...
			if(request.getParameter("DOMAIN_LIST") != null) {
				JSONArray domains = new JSONArray(request.getParameter("DOMAIN_LIST"));
				ADSDomainHandler.updateLDAPSSL(domains);
			}

			SSLImpl sslImpl = new SSLImpl();
			// Disabling only happens when the request asks for false and encryption is currently
			// on. The macro is removed only under SSL, but the stored status is cleared either
			// way.
			if(isKeystoreEncryptionEnabled.equalsIgnoreCase("false") && sslImpl.isKeystoreEncryptionEnabled()) {
				if(ssl.equalsIgnoreCase("TRUE") && sslImpl.removeKeystoreMacro()) {
					logger.log(Level.INFO, "Keystore password encryption successfully disabled");
				}
				sslImpl.setKeystoreEncryptionStatus(false);
			}

			// Any supplied keystore password is verified before the macro, the encrypted password
			// and the status are written. A wrong password returns an error after the port, domain
			// and disabling changes above have already been saved.
			if(keystorePassword != null) {
				sslImpl.initalize(null, keystorePassword, null, null);
				if (sslImpl.verifyKeystorePass()) {
					sslImpl.setKeystoreMacro();
					sslImpl.setEncryptedKeystorePass();
					sslImpl.setKeystoreEncryptionStatus(true);
					logger.log(Level.INFO, "Keystore password encryption successfully enabled");
				} else {
					result.put("eSTATUS", "ads.admin.product_settings.connection.incorrect_keystore_password");
					logger.log(Level.INFO, "Error occurred while encrypting Keystore password");
					CommonUtil.setResponseText(response, result.toString());
					return null;
				}
			}

			// Session timeout updating...
			String sessionTimeout = request.getParameter("SESSION_EXPIRY_TIME");
			// The timeout is written only when one is supplied and it differs from the current
			// web.xml value.
			String oldSessionTimeout = new XMLHandler("web.xml").getSessionSettings();
			if(sessionTimeout != null && !sessionTimeout.equals(oldSessionTimeout))
			{
				new XMLHandler("web.xml").updateSessionSettings(sessionTimeout);
			}

			// Advanced settings apply only when SSL is on. &quot; entities are turned back into
			// quotes so the text parses as JSON.
			if(request.getParameter("ADVANCED_SETTINGS") != null && ssl.equalsIgnoreCase("TRUE")) {
				String advancedSettingsParams = request.getParameter("ADVANCED_SETTINGS");
				advancedSettingsParams = advancedSettingsParams.replaceAll("&quot;", "\"");
				JSONObject advancedSettings = new JSONObject(advancedSettingsParams);
				if(advancedSettings != null) {
					boolean updated = false;
					// A false result stops with the cipher error. The settings written earlier in
					// this call remain in place.
					updated = new XMLHandler("server.xml").updateAdvancedConnectionSettings(advancedSettings);
					if(!updated){
						result.put("eSTATUS", "ads.admin.advanced_product_settings.update_cipher_failed");
						logger.log(Level.INFO, "Error occurred while updating cipher");
						CommonUtil.setResponseText(response, result.toString());
						return null;
					}
				}
			}

			// Clients tell the outcome by key name: sSTATUS for success, eSTATUS for the error
			// messages above.
			result.put("sSTATUS", "ads.admin.product_settings.successful_updated");
			CommonUtil.setResponseText(response, result.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
	}
}
