/*
 * Serves the connection settings screen. It reads port, protocol, SSL and per-domain LDAP SSL
 * state into one JSON reply, and validates and applies changes to them. It also lists server IP
 * addresses and checks an access URL. Each handler writes its JSON straight to the response
 * through CommonUtil.setResponseText and returns null. Reads come from server.xml and web.xml
 * through XMLHandler, and writes go through ConnectionHandler. When a ClusterAdapter exists, it is
 * consulted to refuse protocol or port changes that cluster nodes or load-balanced requests may
 * not make. Three of the four handlers log exceptions at INFO and do not rethrow them.
 */
package com.calvodex.ads.fw.productsettings;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.onpremise.adapter.ClusterAdapter;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionAPI {
	private static Logger logger= Logger.getLogger("ADSLogger");
	/**
	 * Volatile is what makes the double-checked locking below correct: without it another thread
	 * could see a reference to a partly constructed object.
	 */
	private static volatile ConnectionAPI instance = null;

	private ConnectionAPI() {
	}

	/**
	 * The outer null check avoids taking the lock after the first call, and the inner one stops
	 * two threads that both passed the outer check from each creating an instance.
	 */
	public static ConnectionAPI getInstance() {
		if (instance == null) {
			synchronized (ConnectionAPI.class) {
				if (instance == null) {
					instance = new ConnectionAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Optional sections are switched on by the mere presence of a request parameter, whatever its
	 * value. If any step throws, nothing is written to the response.
	 */
	public String getSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject connectionSettings = null;
		try {
			connectionSettings = new XMLHandler("server.xml").getConnectionSettings();//No I18N
			connectionSettings.put("KEYSTORE_ENCRYPTION", new SSLImpl().isKeystoreEncryptionEnabled());
			if(request.getParameter("INCLUDE_SESSION_EXPIRY")!=null) {
			    connectionSettings.put("SESSION_EXPIRY_TIME", new XMLHandler("web.xml").getSessionSettings());//No I18N
			}
			JSONArray domainList = ADSDomainHandler.getAllDomainDetails();
			JSONArray ldapDomains = new JSONArray();
			// The DNS name serves as both display name and id. getBoolean throws when
			// IS_LDAP_SSL_ENABLED is missing, which aborts the whole reply.
			for (int i = 0; i < domainList.length(); i++) {
				JSONObject domain = new JSONObject();
				domain.put("DISPLAY_NAME", domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME", null));//No I18N
				domain.put("ID", domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME", null));//No I18N
				domain.put("IS_ENABLED", domainList.getJSONObject(i).getBoolean("IS_LDAP_SSL_ENABLED"));//No I18N
				ldapDomains.put(domain);
			}
			connectionSettings.put("DOMAIN_LIST", ldapDomains);//No I18N
			connectionSettings.put("IS_HA_ENABLED", HAHandler.isHAEnabled());//No I18N
			if (SAMLIDPAuthHandler.canDisableSaml()) {
				connectionSettings.put("SHOW_SAML_WARNING", true);//No I18N
			}
			connectionSettings.put("IS_PARENT_PRODUCT", CommonUtil.isParentProduct() && !CommonUtil.isParentProductIntegrated());//No I18N
			if (request.getParameter("INCLUDE_ADVANCED_SETTINGS") != null) {			//No I18N
				HttpSession session = request.getSession();
				connectionSettings.put("ADVANCED_SETTINGS", ConnectionHandler.getSettings(session));//No I18N
			}
			if (request.getParameter("INCLUDE_URI_PROPERTIES") != null) {			//No I18N
				// The IP address flag is likewise presence-based, passed on as a boolean.
				connectionSettings.put("URI_PROPERTIES", ConnectionHandler.getURIProperties(request.getParameter("INCLUDE_IP_ADDRESSES") != null));//No I18N
			}
			ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
			boolean isAccessGatewayReverseProxyEnabled = clusterAdapter != null && clusterAdapter.isReverseProxyEnabled();
			// True only when a reverse proxy is configured, the server protocol is exactly "HTTP"
			// (case-sensitive), and the cluster adapter has no reverse proxy. A configured proxy
			// with protocol "HTTPS" gives false.
			connectionSettings.put("SHOW_REVERSE_PROXY_WARNING",ReverseProxyHandler.isReverseProxyConfigured() && CommonUtil.getServerDetails().optString("PROTOCOL").equals("HTTP") && !isAccessGatewayReverseProxyEnabled);//No I18N
			// Outside this branch IS_CLUSTER_PRIMARY and IS_FAILOVER are left out entirely, while
			// IS_REVERSE_PROXY is still reported.
			if (clusterAdapter != null && clusterAdapter.isClusteringEnabled() && clusterAdapter.isClusterConnSettingsUpdateEnabled()) {
				connectionSettings.put("IS_CLUSTERING_ENABLED", true);//No I18N
				connectionSettings.put("IS_CLUSTER_PRIMARY", clusterAdapter.isPrimaryNode());//No I18N
				connectionSettings.put("IS_REVERSE_PROXY", isAccessGatewayReverseProxyEnabled);//No I18N
				connectionSettings.put("IS_FAILOVER", clusterAdapter.isFailoverClusteringType());//No I18N
				connectionSettings.put("IS_PROXY_SERVER", clusterAdapter.isProxyServer(request));//No I18N
			} else {
				connectionSettings.put("IS_REVERSE_PROXY", isAccessGatewayReverseProxyEnabled);//No I18N
				connectionSettings.put("IS_CLUSTERING_ENABLED", false);//No I18N
				connectionSettings.put("IS_PROXY_SERVER", false);//No I18N
			}
			CommonUtil.setResponseText(response, connectionSettings.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);//No I18N
		}
		return null;
	}

	/**
	 * Checks run in a fixed order: FIPS, load-balancer origin, cluster protocol and port rules,
	 * then port validation. Each rejection writes an eSTATUS and returns before any setting is
	 * saved.
	 */
	public String updateSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			String ssl = request.getParameter("SSL");//No I18N
			// The return value is ignored here.
			ConnectionHandler.hasPortProtocolChange(request);
			// A missing SSL parameter throws NullPointerException, which is caught and logged, so
			// no reply is written. Any value other than "TRUE", ignoring case, counts as plain
			// HTTP.
			if (!ssl.equalsIgnoreCase("TRUE") && CommonUtil.isFIPSModeEnabled()) {//No I18N
				result.put("eSTATUS", "ads.admin.product_settings.connection.fips.restrict_http");//No I18N
				CommonUtil.setResponseText(response, result.toString());
				return null;
			}
			ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
			// An adapter is required, plus either the FAILOVER_LB_RP feature or an adapter-side
			// reverse proxy.
			boolean isLBConfigured = clusterAdapter != null && (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") || clusterAdapter.isReverseProxyEnabled());

			if (isLBConfigured) {
				boolean isRequestFromLoadBalancer = clusterAdapter.isRequestFromLoadBalancer(request);
				
				if (isRequestFromLoadBalancer) {
					result.put("eSTATUS", "ads.cluster.client.cannot_change_port_or_protocol");//No I18N
					CommonUtil.setResponseText(response, result.toString());
					return null;
				}
			}

			boolean isClusterConnSettingsUpdateEnabled = clusterAdapter != null && clusterAdapter.isClusterConnSettingsUpdateEnabled();
			XMLHandler serverXML = new XMLHandler("server.xml");//No I18N
			JSONObject connectionDetails = serverXML.getConnectionDetails();
			Boolean isSSLEnabledAlready = connectionDetails.getBoolean("IS_SSL_ENABLED");//No I18N
			String httpPort = request.getParameter("HTTP");//No I18N
			String httpsPort = request.getParameter("HTTPS");//No I18N
			String oldHTTPPort = connectionDetails.optString("HTTP_PORT");//No I18N
			String oldHTTPSPort = connectionDetails.optString("HTTPS_PORT");//No I18N
			// Only the port of the currently active protocol is compared. With SSL on and
			// HTTPS_PORT 8443, a request with HTTPS=8443 and HTTP=9090 gives isPortChanged false.
			// A missing new port makes equalsIgnoreCase return false, so it counts as changed.
			String existingPort = isSSLEnabledAlready ? oldHTTPSPort : oldHTTPPort;
			String updatedPort = isSSLEnabledAlready ? httpsPort : httpPort;
			boolean isPortChanged = !existingPort.equalsIgnoreCase(updatedPort);
			if (isLBConfigured && clusterAdapter.isClusteringEnabled() && isClusterConnSettingsUpdateEnabled) {
				// The primary node may enable SSL but not disable it; other nodes may not change the protocol,
				// nor the port in failover clustering without reverse proxy access mode.
				if (clusterAdapter.isPrimaryNode()) {
					if(isSSLEnabledAlready && !ssl.equalsIgnoreCase("TRUE")) {
						result.put("eSTATUS", "ads.cluster.client.cannot_change_protocol");//No I18N
						CommonUtil.setResponseText(response, result.toString());
						return null;
					}
				} else if (isSSLEnabledAlready != (ssl.equalsIgnoreCase("TRUE"))) {
					result.put("eSTATUS", "ads.cluster.client.cannot_change_protocol");//No I18N
					CommonUtil.setResponseText(response, result.toString());
					return null;
				} else if (clusterAdapter.isFailoverClusteringType() && !clusterAdapter.isReverseProxyAccessMode() && isPortChanged) {
					result.put("eSTATUS", "ads.cluster.client.cannot_change_port");//No I18N
					CommonUtil.setResponseText(response, result.toString());
					return null;
				}
			}

			String portStatus = ConnectionHandler.validatePortAndProtocol(request);
			if (portStatus != null) {
				result.put("eSTATUS", portStatus);//No I18N
				CommonUtil.setResponseText(response, result.toString());
				return null;
			}
			// Success is signalled by an sSTATUS key. Without one, the handler's result is sent as
			// is and the follow-up steps below are skipped.
			result = ConnectionHandler.updateConnectionSettings(JSONUtil.convertRequestToJSON(request));
			if (result.has("sSTATUS")) {//No I18N
				if(request.getParameter("DOMAIN_LIST")!=null) {//NO I18N
					JSONArray domains = new JSONArray(request.getParameter("DOMAIN_LIST"));//NO I18N
					ADSDomainHandler.updateLDAPSSL(domains);
				}
				// Access URL changes are allowed unless this node is clustered with cluster
				// connection updates enabled. In that case only the bind address from
				// URI_PROPERTIES is saved.
				boolean allowAccessUrlUpdate = !isLBConfigured || !clusterAdapter.isClusteringEnabled()|| !isClusterConnSettingsUpdateEnabled;
				String uriProperties = request.getParameter("URI_PROPERTIES");		//No I18N
				if (uriProperties!=null){
					JSONObject uriSettings = new JSONObject(uriProperties);
					if(allowAccessUrlUpdate){
						String errorStatus = ConnectionHandler.updateURIProperties(uriSettings);
						if (errorStatus != null) {
							result.put("eSTATUS", errorStatus);
							CommonUtil.setResponseText(response, result.toString());
							return null;
						}
					} else {
						new XMLHandler("server.xml").updateBindAddress(uriSettings.getString("BIND_IP"));   //No I18N
					}
				} else if(allowAccessUrlUpdate) {
					// When no URI properties are sent, the stored product access URL is removed.
					CommonUtil.deleteProductAccessURL();
				}
				if (isLBConfigured && isClusterConnSettingsUpdateEnabled) {
					boolean isClusteringEnabled = clusterAdapter.isClusteringEnabled();
					// parseBoolean yields true only for "true" in any case; a missing parameter
					// means no copy to other nodes.
					if (isClusteringEnabled && clusterAdapter.isPrimaryNode() && Boolean.parseBoolean(request.getParameter("copyToOtherNodes"))) {
						JSONObject resp = clusterAdapter.updateConnectionSettingsInNodes(JSONUtil.convertRequestToJSON(request));
						if(resp.has("eSTATUS")) {
							// The node update error is added to the result, which still holds the
							// sSTATUS from the local update.
							result.put("eSTATUS", resp.getString("eSTATUS"));
						} else {
							result.put("sSTATUS", "ads.admin.product_settings.successful_updated");//No I18N
						}
					} else {
						result.put("sSTATUS", "ads.admin.product_settings.successful_updated");//No I18N
					}
					// This gives the adapter the SSL state before the update, the requested SSL
					// value and the port change. It is sent even when copying to other nodes
					// failed.
					JSONObject postUpdateData = new JSONObject();
					postUpdateData.put("IS_SSL_ENABLED_ALREADY", isSSLEnabledAlready);//NO I18N
					postUpdateData.put("SSL", ssl);//NO I18N
					postUpdateData.put("IS_PORT_CHANGED", isPortChanged);//NO I18N
					postUpdateData.put("UPDATED_PORT", updatedPort);//NO I18N
					clusterAdapter.postConnectionSettingsUpdate(postUpdateData);
				} else {
					result.put("sSTATUS", "ads.admin.product_settings.successful_updated");//No I18N
				}
			}
			CommonUtil.setResponseText(response, result.toString());
			// The listener runs whenever no early return happened, including when the local update
			// produced no sSTATUS. It runs after the reply has already been written.
			ModuleChangeListener listener = ADSObjectBuilder.getInstance().getModuleChangeListenerImpl();
			listener.postUpdate("CONNECTION_SETTINGS_CONFIG", null);//No I18N
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);//No I18N
		}
		return null;
	}

	/**
	 * There is no try block here, so exceptions reach the caller.
	 */
	public String getServerIPAddresses(HttpServletRequest request, HttpServletResponse response) {
		JSONObject serverIPAddresses = new JSONObject().put("SERVER_IPADDRESSES", ConnectionHandler.getIPAddresses());//No I18N
		CommonUtil.setResponseText(response, serverIPAddresses.toString());
		return null;
	}
	/**
	 * Validates without saving anything. Port and protocol are checked first; only if they pass
	 * must the host be recognised as this machine by isLocalHost. Success reuses the "updated"
	 * message key.
	 */
	public String verifyAccessURL(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			String host = request.getParameter("URL_HOST");//No I18N
			String portStatus = ConnectionHandler.validatePortAndProtocol(request);
			if (portStatus != null) {
				result.put("eSTATUS", portStatus);//No I18N
			} else if(!ConnectionHandler.isLocalHost(host)) {
				result.put("eSTATUS", "ads.admin.product_settings.connection.uri_settings.access_url_unknown_device");//No I18N
			} else {
				result.put("sSTATUS", "ads.admin.product_settings.successful_updated");//No I18N
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);//No I18N
		}
		// This runs even after an exception, so the reply may be an empty JSON object.
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
}
