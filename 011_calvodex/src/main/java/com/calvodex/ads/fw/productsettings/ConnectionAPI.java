/*
 * Handles the connection settings screen: each public method takes the servlet request, writes a
 * JSON reply into the response through CommonUtil.setResponseText and returns null. getSettings
 * assembles ports, protocol, each domain's LDAP SSL flag, cluster and reverse-proxy state, and
 * optional sections chosen by request parameters. updateSettings passes the request through a
 * chain of guards, each of which writes an eSTATUS message key and returns early. After the
 * guards, ConnectionHandler applies the change, and then cluster nodes and the module change
 * listener are told. Exceptions are logged at INFO and not rethrown.
 */
package com.calvodex.ads.fw.productsettings;

import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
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

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object.
     */
    private static volatile ConnectionAPI instance = null;

    private ConnectionAPI() {

    }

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
     * The reply is written only at the end, so any exception on the way leaves the response
     * without a body.
     */
    public String getSettings(HttpServletRequest request, HttpServletResponse response) {
        JSONObject connectionSettings = null;
        try {
            connectionSettings = new XMLHandler("server.xml").getConnectionSettings();
            connectionSettings.put("KEYSTORE_ENCRYPTION", new SSLImpl().isKeystoreEncryptionEnabled());
            // Only the presence of the parameter matters; any value, even an empty one, includes
            // the section.
            if (request.getParameter("INCLUDE_SESSION_EXPIRY") != null) {
                connectionSettings.put("SESSION_EXPIRY_TIME", new XMLHandler("web.xml").getSessionSettings());
            }
            
            JSONArray domainList = ADSDomainHandler.getAllDomainDetails();
            JSONArray ldapDomains = new JSONArray();
            
            // Each domain becomes an entry that uses its DNS name as both label and id. getBoolean
            // throws when IS_LDAP_SSL_ENABLED is missing, which aborts the whole reply.
            for(int i =0;i<domainList.length();i++){
                JSONObject domain = new JSONObject();
                domain.put("DISPLAY_NAME", domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME", null));
                domain.put("ID", domainList.getJSONObject(i).optString("DOMAIN_DNS_NAME", null));
                domain.put("IS_ENABLED", domainList.getJSONObject(i).getBoolean("IS_LDAP_SSL_ENABLED"));
                ldapDomains.put(domain);
            }
            
            connectionSettings.put("DOMAIN_LIST", ldapDomains);
            
            connectionSettings.put("IS_HA_ENABLED",HAHandler.isHAEnabled());

            connectionSettings.put("SHOW_REVERSE_PROXY_WARNING", (ReverseProxyHandler.isReverseProxyConfigured() && CommonUtil.getServerDetails().optString("PROTOCOL").equals("HTTP")));
            
            // The key is set only when true, so clients must treat its absence as false.
            if(SAMLIDPAuthHandler.canDisableSaml())
                connectionSettings.put("SHOW_SAML_WARNING", true);

            // True only for a parent product that is not yet integrated.
            connectionSettings.put("IS_PARENT_PRODUCT", CommonUtil.isParentProduct() && !CommonUtil.isParentProductIntegrated());
            
            if (request.getParameter("INCLUDE_ADVANCED_SETTINGS") != null) {
                HttpSession session  = request.getSession();
                connectionSettings.put("ADVANCED_SETTINGS", ConnectionHandler.getSettings(session));

            }
            
            if (request.getParameter("INCLUDE_URI_PROPERTIES") != null) {
                // The nested IP flag is also presence-based: any INCLUDE_IP_ADDRESSES value passes
                // true.
                connectionSettings.put("URI_PROPERTIES", ConnectionHandler.getURIProperties(request.getParameter("INCLUDE_IP_ADDRESSES") != null));
            }
            
            ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
            // A null adapter counts as no gateway reverse proxy.
            boolean isAccessGatewayReverseProxyEnabled = clusterAdapter != null && clusterAdapter.isReverseProxyEnabled();
            // This is the value the reply carries. The warning shows only when a reverse proxy is
            // configured, the server protocol is HTTP and the gateway reverse proxy is off.
            connectionSettings.put("SHOW_REVERSE_PROXY_WARNING", (ReverseProxyHandler.isReverseProxyConfigured() && CommonUtil.getServerDetails().optString("PROTOCOL").equals("HTTP") && ! isAccessGatewayReverseProxyEnabled));
            
            if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")){
                connectionSettings.put("IS_CLUSTERING_ENABLED", true);
                connectionSettings.put("IS_CLUSTER_PRIMARY", clusterAdapter.isPrimaryNode());
                connectionSettings.put("IS_REVERSE_PROXY", isAccessGatewayReverseProxyEnabled);
                connectionSettings.put("IS_FAILOVER", clusterAdapter.isFailoverClusteringType());
                connectionSettings.put("IS_PROXY_SERVER", clusterAdapter.isProxyServer(request));
                
            }else{
                connectionSettings.put("IS_REVERSE_PROXY", isAccessGatewayReverseProxyEnabled);
                connectionSettings.put("IS_CLUSTERING_ENABLED", false);
            }
            JSONObject isProtocolChangeRestricted = ADSObjectBuilder.getInstance().getProductDataProviderImpl().shouldRestrictProductProtocolChange();
            // A missing or false shouldRestrict lets protocol changes through. When restricted,
            // the provider's message key is passed on, or an empty string if it gives none.
            if( isProtocolChangeRestricted.optBoolean("shouldRestrict",false)){
                connectionSettings.put("PROTOCOL_SETTINGS_CHANGE_RESTRICTED", true);
                connectionSettings.put("PROTOCOL_SETTINGS_CHANGE_RESTRICTED_MSG", isProtocolChangeRestricted.optString("i18nRestrictMessageKey", ""));
            }else{
                connectionSettings.put("PROTOCOL_SETTINGS_CHANGE_RESTRICTED", false);
            }
            
            CommonUtil.setResponseText(response, connectionSettings.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    /**
     * Guards run in this order: FIPS, load balancer origin, provider protocol restriction, cluster
     * node rules, then port and protocol validation. The first that fails writes its eSTATUS and
     * returns before anything is saved.
     */
    public String updateSettings(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject result = new JSONObject();
        try {
        String ssl = request.getParameter("SSL");
        ConnectionHandler.hasPortProtocolChange(request);
        // With FIPS mode on, any SSL value other than TRUE (case-insensitive) is refused.
        if (!(ssl.equalsIgnoreCase("TRUE")) && CommonUtil.isFIPSModeEnabled()) {
            result.put("eSTATUS", "ads.admin.product_settings.connection.fips.restrict_http");
            CommonUtil.setResponseText(response, result.toString());
            return null;
        }
        ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
        // True when the clustering feature is configured or the gateway reverse proxy is on.
        boolean isLBConfigured = FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") || (clusterAdapter != null && clusterAdapter.isReverseProxyEnabled());
        if (isLBConfigured) {
            // A request arriving through the load balancer is refused, so the change must be made
            // on the node directly.
            boolean isRequestFromLoadBalancer = clusterAdapter.isRequestFromLoadBalancer(request);
            if (isRequestFromLoadBalancer) {
                result.put("eSTATUS", "ads.cluster.client.cannot_change_port_or_protocol");
                CommonUtil.setResponseText(response, result.toString());
                return null;
            }
        }
        XMLHandler serverXML = new XMLHandler("server.xml");
        JSONObject connectionDetails = serverXML.getConnectionDetails();
        Boolean isSSLEnabledAlready = connectionDetails.getBoolean("IS_SSL_ENABLED");
        String httpPort = request.getParameter("HTTP");
        String httpsPort = request.getParameter("HTTPS");
        String oldHTTPPort = connectionDetails.optString("HTTP_PORT");
         String oldHTTPSPort = connectionDetails.optString("HTTPS_PORT");
        // Only the port of the protocol currently in use is compared. For example, with SSL
        // already on, old HTTPS port 8443 and HTTPS=8443 in the request, isPortChanged is false
        // even if HTTP changed.
        String existingPort = isSSLEnabledAlready ? oldHTTPSPort : oldHTTPPort;
        String updatedPort = isSSLEnabledAlready ? httpsPort : httpPort;
        boolean isPortChanged = !existingPort.equalsIgnoreCase(updatedPort);

        JSONObject isProtocolChangeRestricted = ADSObjectBuilder.getInstance().getProductDataProviderImpl().shouldRestrictProductProtocolChange();
            // Refused only when the request switches protocol; port changes still pass this check.
            if( isProtocolChangeRestricted.optBoolean("shouldRestrict",false) && (isSSLEnabledAlready != ssl.equalsIgnoreCase("TRUE"))){
                result.put("eSTATUS", isProtocolChangeRestricted.optString("i18nRestrictMessageKey", ""));
                CommonUtil.setResponseText(response, result.toString());
                return null;
            }
        
        if (isLBConfigured && clusterAdapter.isClusteringEnabled()) {
            // The primary node may turn SSL on but not off.
            if (clusterAdapter.isPrimaryNode()) {
                if (isSSLEnabledAlready && !(ssl.equalsIgnoreCase("TRUE"))) {
                    result.put("eSTATUS", "ads.cluster.client.cannot_change_protocol");
                    CommonUtil.setResponseText(response, result.toString());
                    return null;
                }
            } else {
                // Non-primary nodes may not change protocol in either direction. Under failover
                // clustering outside reverse-proxy access mode, they may not change the port
                // either.
                if (isSSLEnabledAlready != (ssl.equalsIgnoreCase("TRUE"))) {
                    result.put("eSTATUS", "ads.cluster.client.cannot_change_protocol");
                    CommonUtil.setResponseText(response, result.toString());
                    return null;
                }
                if (clusterAdapter.isFailoverClusteringType() && ! clusterAdapter.isReverseProxyAccessMode() && isPortChanged) {
                    result.put("eSTATUS", "ads.cluster.client.cannot_change_port");
                    CommonUtil.setResponseText(response, result.toString());
                    return null;
                }
            }
        }
        String portStatus = ConnectionHandler.validatePortAndProtocol(request);
        if (portStatus != null) {
            result.put("eSTATUS", portStatus);
            CommonUtil.setResponseText(response, result.toString());
            return null;
        }
            // Success is signalled by an sSTATUS key. It is removed here and written again below
            // only after the follow-up steps.
            result = ConnectionHandler.updateConnectionSettings(JSONUtil.convertRequestToJSON(request));
            if (result.has("sSTATUS")) {
                result.remove("sSTATUS");
                // DOMAIN_LIST must be a JSON array string. A parse error reaches the outer catch
                // after the connection settings are already saved.
                if(request.getParameter("DOMAIN_LIST") !=null)
                {
                    JSONArray domains = new JSONArray(request.getParameter("DOMAIN_LIST"));
                    ADSDomainHandler.updateLDAPSSL(domains);
                }
                boolean allowAccessUrlUpdate = true;
                // In an active cluster the access URL is left alone, and only BIND_IP from
                // URI_PROPERTIES is written to server.xml.
                if (isLBConfigured && clusterAdapter.isClusteringEnabled()) {
                    allowAccessUrlUpdate = false;
                }
                String uriProperties = request.getParameter("URI_PROPERTIES");
                if(uriProperties!=null)
                {
                    JSONObject uriSettings = new JSONObject(uriProperties);

                    if(allowAccessUrlUpdate) {
                    String errorStatus = ConnectionHandler.updateURIProperties(uriSettings);
                    if(errorStatus != null){
                        result.put("eSTATUS", errorStatus);
                        CommonUtil.setResponseText(response, result.toString());
                        return null;
                    }
                    }
                    else {
                        new XMLHandler("server.xml").updateBindAddress(uriSettings.getString("BIND_IP"));
                    }
                }else if(allowAccessUrlUpdate){
                       CommonUtil.deleteProductAccessURL();
                    }
                if (isLBConfigured) {
                    boolean isClusteringEnabled = clusterAdapter.isClusteringEnabled();
                    // Boolean.valueOf accepts only "true" (case-insensitive), so a missing
                    // parameter means no copy to other nodes.
                    if (isClusteringEnabled && clusterAdapter.isPrimaryNode() && Boolean.valueOf(request.getParameter("copyToOtherNodes"))) {
                        JSONObject resp = clusterAdapter.updateConnectionSettingsInNodes(JSONUtil.convertRequestToJSON(request));
                        if (resp.has("eSTATUS")) {
                            result.put("eSTATUS", resp.getString("eSTATUS"));
                        } else {
                            result.put("sSTATUS", "ads.admin.product_settings.successful_updated");
                        }
                    } else {
                        result.put("sSTATUS", "ads.admin.product_settings.successful_updated");
                    }

                    // Carries the old and requested protocol plus the port outcome to the adapter
                    // after the local save, whether or not the copy to other nodes succeeded.
                    JSONObject postUpdateData = new JSONObject();
                    postUpdateData.put("IS_SSL_ENABLED_ALREADY", isSSLEnabledAlready);
                    postUpdateData.put("SSL", ssl);
                    postUpdateData.put("IS_PORT_CHANGED", isPortChanged);
                    postUpdateData.put("UPDATED_PORT", updatedPort);
                    clusterAdapter.postConnectionSettingsUpdate(postUpdateData);
                } else {
                    result.put("sSTATUS", "ads.admin.product_settings.successful_updated");
                }

            }
            // Also reached when updateConnectionSettings returned no sSTATUS; its result is then
            // sent as it is.
            CommonUtil.setResponseText(response, result.toString());
            // The listener is notified whenever the guards passed and nothing threw, even if the
            // update reported an error.
            ModuleChangeListener listener = ADSObjectBuilder.getInstance().getModuleChangeListenerImpl();
            listener.postUpdate("CONNECTION_SETTINGS_CONFIG",null);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    
    public String getServerIPAddresses(HttpServletRequest request, HttpServletResponse response) {
         
        // JSONObject.put returns the same object, which allows the chained construction.
        JSONObject serverIPAddresses = new JSONObject()
                .put("SERVER_IPADDRESSES", ConnectionHandler.getIPAddresses());
         
        CommonUtil.setResponseText(response, serverIPAddresses.toString());
        return null;
    }
     
    /**
     * Applies the same port and protocol validation as updateSettings, then requires
     * ConnectionHandler.isLocalHost to accept URL_HOST. The reply is written even after an
     * exception, possibly as an empty object.
     */
    public String verifyAccessURL(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            String host = request.getParameter("URL_HOST");
            String portStatus = ConnectionHandler.validatePortAndProtocol(request);
             
            if (portStatus != null) {
                result.put("eSTATUS", portStatus);
            }
            else if (!ConnectionHandler.isLocalHost(host)) {
                result.put("eSTATUS", "ads.admin.product_settings.connection.uri_settings.access_url_unknown_device");
            }
            else {
                result.put("sSTATUS", "ads.admin.product_settings.successful_updated");
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
         
        CommonUtil.setResponseText(response, result.toString());
        return null;
    }
}
