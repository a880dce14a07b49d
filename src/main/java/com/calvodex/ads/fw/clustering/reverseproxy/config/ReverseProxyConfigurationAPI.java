/*
 * Exposes reverse proxy configuration as servlet handlers for two callers: the access gateway, and
 * the product's own UI on the primary node. Gateway calls first authenticate, with an installation
 * key on configure and update or with a per-proxy access key on the rest. They then run
 * ReverseProxyHandler.preCheck, apply the change through ReverseProxyHandler, ClusterUtil and
 * CommonUtil, and write a JSON reply directly to the response. Any failure becomes an error JSON
 * from the shared ReverseProxyErrorHandler. Most methods return null because the reply is already
 * written; the UI handlers log exceptions without writing a reply.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.config;

import com.calvodex.ads.fw.clustering.AccessModeHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ReverseProxyConfigurationAPI {
	/**
	 * Shared by every request; the error handler holds no state, so one instance serves all
	 * threads.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger"); //No I18N
	private static ReverseProxyErrorHandler errorHandler = new ReverseProxyErrorHandler();
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private volatile static ReverseProxyConfigurationAPI instance = null;

	
	public static ReverseProxyConfigurationAPI getInstance() {
		if(instance == null) {
			synchronized (ReverseProxyConfigurationAPI.class) {
				if(instance == null) {
					instance = new ReverseProxyConfigurationAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Private so getInstance is the only way to obtain the object.
	 */
	private ReverseProxyConfigurationAPI() {
	}
	
	/**
	 * Gateway call that switches this product to reverse proxy access mode and returns the proxy
	 * config plus secure tokens. A missing auth_token makes URLDecoder.decode throw
	 * NullPointerException, which ends in the generic catch as EXCEPTION_OCCURRED. A failed key
	 * check is expected to throw LoginException, whose message is then used as the error code.
	 */
	public String configureReverseProxy(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseJSON = new JSONObject();
		boolean isAccessModeConfigured = false;
		boolean unBindIPInThread = false;
		try {
			String authToken = request.getParameter("auth_token");
			ReverseProxyHandler.isInstallationKeyAuthenticated(URLDecoder.decode(authToken,"UTF-8"),request.getHeader("agc-date"),request.getMethod()); //No I18N
			
			JSONObject configJSON = new JSONObject(request.getParameter("proxy_details")); //No I18N
			
			//To Check current Node's Virtual Ip and target host are same..
			if(ClusterUtil.getAccessMode() != null && !ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) { //No I18N
				// Set whenever some other access mode is active, so the switch-over block below
				// knows configurations must be cleared.
				isAccessModeConfigured = true;
				if(ClusterUtil.getAccessMode().equals("SAME_SUBNET")) { //No I18N
					String virtualIp = StartupUtil.getProductDetails("VIRTUAL_IP"); //No I18N
					// Rejects the case where the proxy would target this node's own virtual IP,
					// which the mode switch below would unbind.
					if(virtualIp.equals(configJSON.optString("target_host"))) { //No I18N
						CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse(ReverseProxyErrorHandler.VIRTUAL_IP_RESTRICTED));
						return null;
					}
				}
			}
			
			JSONObject preCheckData = ReverseProxyHandler.preCheck(configJSON, false);
			// preCheck signals success by including sSTATUS; any result without it is sent back
			// unchanged as the failure reply.
			if(!preCheckData.has("sSTATUS")) { //No I18N
				CommonUtil.setResponseJSON(response, preCheckData);
				return null;
			}
			
			//Switch access mode [remove current access mode configurations]
			if(isAccessModeConfigured && !ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) { //No I18N
				logger.log(Level.INFO, "Switching Access Mode from {0} to Reverse Proxy",ClusterUtil.getAccessMode()); //No I18N
				
				//[SAME_SUBNET]
				if(ClusterUtil.getAccessMode().equals("SAME_SUBNET")) { //No I18N
					// A non-serving node can drop the IP at once; the serving node defers it until
					// after the reply is written, because the reply travels through that IP.
					if(!ClusterUtil.isServingNode()) {
						AccessModeHandler.unBindIpInNode();
					}
					else {
						unBindIPInThread = true;
					}	
				}
				//[LOAD_BALANCING]
				if(ClusterUtil.getClusteringType().equals("LOAD_BALANCING")) {			//No I18N
					AccessModeHandler.stopBalancerInNode();
					// Both delete calls pass null, which here stands for every row of the table,
					// so the old mode's failover and virtual access settings are cleared before
					// the new mode's details are repopulated.
					DBUtil.deleteRows("ADSClusterFosDetails", null); //No I18N
				}
				DBUtil.deleteRows("ADSClusterVirtualAccessConfig", null); //No I18N
				StartupUtil.removeProductDetails("BALANCER_PORT"); //No I18N
				
				//Repopulate FOS details for the new access mode
				ClusterHandler.repopulateFOSDetailsForModeSwitch();
			}
			
			
			// Parses proxy_details a second time, so the stored proxy details come from a separate
			// object from configJSON, which is still read below.
			JSONObject proxyDetails = new JSONObject(request.getParameter("proxy_details")); //No I18N
			ReverseProxyHandler.addStandaloneProxyDetails(proxyDetails);
			ClusterUtil.configureNodeDetailsForReverseProxy();
			
			
			//update access url 
			CommonUtil.addProductAccessUrl(configJSON.optString("proxy_protocol"), configJSON.optString("proxy_host"), configJSON.optInt("proxy_port")); //No I18N
			ClusterHandler.getLBPrePostConfigInterface().postReverseProxyConfig();
			ClusterHandler.updateParentProduct();
			
			responseJSON = ReverseProxyHandler.getConfig(configJSON.optString("proxy_host"), configJSON.optString("proxy_id")); //No I18N
			responseJSON.put("sSTATUS", "ads.common.text.success"); //No I18N
			
			// The keys returned here are what the gateway later sends as access_key to
			// removeConfig, sync and preStartUpCheck.
			JSONObject secureTokens = ReverseProxyHandler.retrieveSecureTokens(configJSON.optString("proxy_id")); //No I18N
			responseJSON.put("access_key", secureTokens.optString("access_key")); //No I18N
			responseJSON.put("encryption_key", secureTokens.optString("encryption_key")); //No I18N
			
			logger.log(Level.INFO, "Configured Reverse Proxy from Access Gateway Cluster");
		}
		catch (LoginException loginException) {
			// The exception message is treated as an RP error code; a message that matches no code
			// is mapped to the generic error text.
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in configureReverseProxy()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);		
		}
		// The reply is written before the unbind thread starts, so the gateway gets its answer
		// first.
		CommonUtil.setResponseJSON(response, responseJSON);
		
		if(unBindIPInThread) {
			new Thread() {
				@Override
				public void run() {
					
					try {
						// The 5 second wait gives the reply time to leave over the virtual IP
						// before it is unbound; failures are only logged, since the reply has
						// already been sent.
						Thread.sleep(5000);
						logger.log(Level.INFO, "Going to Unbinding Virtual Ip in Current Node");
						AccessModeHandler.unBindVirtualIP();
					}
					catch (Exception e) {
						logger.log(Level.INFO, "Exception in unBindIPInThread()", e);
					}
				}
			}.start();
		}
		
		return null;
	}
	
	/**
	 * Gateway call that updates an existing proxy's details and access URL, adding certificates to
	 * the reply when the access host changes under SSL.
	 */
	public String updateConfig(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseJSON = new JSONObject();
		try {
			String authToken = request.getParameter("auth_token");
			ReverseProxyHandler.isInstallationKeyAuthenticated(URLDecoder.decode(authToken,"UTF-8"),request.getHeader("agc-date"),request.getMethod()); //No I18N
			
			JSONObject configJSON = new JSONObject(request.getParameter("proxy_details")); //No I18N
			
			JSONObject preCheckData = ReverseProxyHandler.preCheck(configJSON, true);
			if(!preCheckData.has("sSTATUS")) {
				CommonUtil.setResponseJSON(response, preCheckData);
				return null;
			}
			
			boolean isAccessHostChanged = false;
			SSLInterface sslHandler = ADSObjectBuilder.getInstance().getSSLImpl();
			// Compared against the stored access host before updateReverseProxyDetails runs; the
			// check is case-insensitive, so "GW1" against stored "gw1" counts as unchanged. It
			// also counts as unchanged when SSL is off, whatever the host.
			if(!configJSON.optString("proxy_host").equalsIgnoreCase(ReverseProxyHandler.getAccessHost()) && sslHandler.isSSLEnabled()) { //No I18N
				isAccessHostChanged = true;
			}
			ReverseProxyHandler.updateReverseProxyDetails(configJSON,true);
			
			//update access url and note whether it changed
			JSONObject oldAccessUrl = CommonUtil.getAccessUrlAsJSON();
			// True if protocol, host or port differs from the stored access URL; e.g. https, same
			// host, port 8443 against a stored 443 gives true, while "HTTPS" against "https" alone
			// does not.
			boolean isAccessUrlModified = !configJSON.optString("proxy_protocol").equalsIgnoreCase(oldAccessUrl.optString("PROTOCOL")) || !configJSON.optString("proxy_host").equalsIgnoreCase(oldAccessUrl.optString("SERVER_NAME")) || configJSON.optInt("proxy_port") != oldAccessUrl.optInt("PORT"); //No I18N;
			CommonUtil.addProductAccessUrl(configJSON.optString("proxy_protocol"), configJSON.optString("proxy_host"), configJSON.optInt("proxy_port")); //No I18N
			ClusterHandler.getLBPrePostConfigInterface().postUpdateReverseProxyConfig(isAccessUrlModified);
			ClusterHandler.updateParentProduct();
			
			//Send certificates when access host changed
			if(isAccessHostChanged) {
				responseJSON = ReverseProxyHandler.getCertificates(sslHandler, configJSON.optString("proxy_host"), configJSON.optString("proxy_id")); //No I18N
				responseJSON.put("sSTATUS", "ads.common.text.success"); //No I18N
			}
			
			// Still empty only when no certificates were fetched, so a plain success status is
			// added instead.
			if(responseJSON.isEmpty()) {
				responseJSON.put("sSTATUS", "ads.common.text.success"); //No I18N
			}
			
			JSONObject secureTokens = ReverseProxyHandler.retrieveSecureTokens(configJSON.optString("proxy_id")); //No I18N
			responseJSON.put("access_key", secureTokens.optString("access_key")); //No I18N
			responseJSON.put("encryption_key", secureTokens.optString("encryption_key")); //No I18N
		}
		catch (LoginException loginException) {
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in updateConfig()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}
	
	/**
	 * Gateway call that removes a proxy; the access key must match the given proxy_id, and
	 * removeProxyConfig's result is the reply as-is.
	 */
	public String removeConfig(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseJSON = new JSONObject();
		try {
			String accessKey = request.getParameter("access_key");
			ReverseProxyHandler.isAccessKeyAuthenticated(accessKey,request.getParameter("proxy_id"));

			responseJSON = ReverseProxyHandler.removeProxyConfig(request.getParameter("proxy_id"));
			logger.log(Level.INFO, "Removed Reverse Proxy from Access Gateway Cluster");
		}
		catch (LoginException loginException) {
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in removeConfig()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}
	
	/**
	 * Gateway call that re-applies proxy details; unlike updateConfig it passes false to
	 * updateReverseProxyDetails and leaves the access URL and parent product untouched.
	 */
	public String sync(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseJSON = new JSONObject();
		try {
			// Parsed before authentication because the proxy_id used for the key check is inside
			// proxy_details.
			JSONObject configJSON = new JSONObject(request.getParameter("proxy_details")); //No I18N
			
			String accessKey = request.getParameter("access_key");
			ReverseProxyHandler.isAccessKeyAuthenticated(accessKey,configJSON.optString("proxy_id")); //No I18N
			
			JSONObject preCheckData = ReverseProxyHandler.preCheck(configJSON, true);
			if(!preCheckData.has("sSTATUS")) { //No I18N
				CommonUtil.setResponseJSON(response, preCheckData);
				return null;
			}
			
			ReverseProxyHandler.updateReverseProxyDetails(configJSON,false);
			
			responseJSON = ReverseProxyHandler.getConfig(configJSON.optString("proxy_host"), configJSON.optString("proxy_id")); //No I18N
			responseJSON.put("sSTATUS", "ads.common.text.success"); //No I18N
		}
		catch (LoginException loginException) {
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in sync()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}
	
	/**
	 * Lets the gateway confirm its stored access key is still accepted for proxy_id before it
	 * starts.
	 */
	public String preStartUpCheck(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseJSON = new JSONObject();
		try {
			String accessKey = request.getParameter("access_key");
			ReverseProxyHandler.isAccessKeyAuthenticated(accessKey,request.getParameter("proxy_id"));
			
			//If no exception occurred we send SUCCESS
			responseJSON.put("sSTATUS", "ads.common.text.success"); //No I18N
		}
		catch (LoginException loginException) {
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in preStartUpCheck()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}
	
	/**
	 * UI call that issues a new auth token, allowed only on the primary node and only when the
	 * request lacks the accessGateway header; otherwise it replies with a localized warning under
	 * eSTATUS.
	 */
	public void generateReverseProxyAuthToken(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			
			JSONObject jsonResponse = new JSONObject();
            if (ClusterUtil.isPrimaryNode() && request.getHeader("accessGateway") == null) {
            	String token = ReverseProxyHandler.generateAndStoreNewToken();
                jsonResponse.put("auth_token", token); //no_i18n
            }
            else {
                jsonResponse.put("eSTATUS", rb.getString("ads.cluster.regenerate_warn")); //no_i18n
			}
			CommonUtil.setResponseJSON(response, jsonResponse.toString());

		}
		catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
	}
	
	public void toggleSync(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			// putOpt skips a missing header, so the handler sees the key only for
			// gateway-originated requests.
			reqJSON.putOpt("accessGateway", request.getHeader("accessGateway")); //No i18N
			// The bundle object travels inside the JSON so ReverseProxyHandler can localize its
			// reply.
			reqJSON.put("RESOURCE_BUNDLE", rb); //no_i18n
			
			CommonUtil.setResponseJSON(response, ReverseProxyHandler.toggleSync(reqJSON).toString());
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
	}
	
	public void removeReverseProxyConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			
			//only allowed on the primary node and not from the access gateway
			if(request.getHeader("accessGateway") == null && ClusterUtil.isPrimaryNode()) {
                CommonUtil.setResponseJSON(response, ReverseProxyHandler.removeStandAloneReverseProxy(rb).toString());
            }
			else {
				// This rejection is a plain localized string, not a JSON object like the success
				// reply.
				CommonUtil.setResponseJSON(response, rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
	}
	
	/**
	 * Unlike toggleSync, the accessGateway header is not added here, and the bundle is passed as a
	 * separate argument.
	 */
	public void syncFromProduct(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			CommonUtil.setResponseJSON(response, ReverseProxyHandler.sync(reqJSON, rb).toString());
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
	}
	
	/**
	 * Same request preparation as toggleSync, handed to the forced node removal.
	 */
	public void forceRemoveReverseProxyNode(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			reqJSON.putOpt("accessGateway", request.getHeader("accessGateway")); //No i18N
			reqJSON.put("RESOURCE_BUNDLE", rb); //no_i18n
			
			CommonUtil.setResponseJSON(response, ReverseProxyHandler.forceRemoveReverseProxyNode(reqJSON).toString());
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
	}
	
}
