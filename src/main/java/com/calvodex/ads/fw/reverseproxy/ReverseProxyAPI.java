/*
 * Servlet-facing entry points for reverse proxy configuration. Each public method writes its
 * result as text through CommonUtil.setResponseText and returns null. Reads go straight to
 * ReverseProxyHandler. Writes first reject any request carrying a ReverseProxy header, then ask
 * the module auth provider for WRITE permission, and after the change trigger a DB sync when the
 * ReverseProxyConfig module is configured. Failures are reported by writing the exception message
 * as the response body, and a single shared instance comes from getInstance.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.calvodex.ads.fw.authorization.ModuleAuthProvider;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.ha.HAAPI;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseProxyAPI {

	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Volatile is required for the double-checked locking in getInstance, so that other threads
	 * never see a partly constructed instance.
	 */
	private static volatile ReverseProxyAPI forwardingServer_APIInstance = null;
	
	//Singleton pattern that ensure only one instance is used
	public static ReverseProxyAPI getInstance() 
	{
		
		if (forwardingServer_APIInstance == null) {
			// Locks on HAAPI.class, so it contends with any other code synchronizing on that
			// class. The second null check stops two threads that passed the first check from both
			// constructing an instance.
			synchronized(HAAPI.class)
			{
				if(forwardingServer_APIInstance == null)
					forwardingServer_APIInstance = new ReverseProxyAPI();
			}
		}
		return forwardingServer_APIInstance;
	}

	/**
	 * A private constructor makes getInstance the only way to obtain an instance.
	 */
	private ReverseProxyAPI()
	{
		
	}
	
	/**
	 * Returns null because the response body has already been written.
	 */
	public String getContextBasedConfig(HttpServletRequest request, HttpServletResponse response) {
		CommonUtil.setResponseText(response, ReverseProxyHandler.getContextBasedConfig().toString());
		return null;
	}
	
	public String getPortBasedConfig(HttpServletRequest request, HttpServletResponse response) {
		CommonUtil.setResponseText(response, ReverseProxyHandler.getPortBasedConfig().toString());
		return null;
	}
	
	/**
	 * Combines both configurations under CONTEXT_CONFIG and PORT_CONFIG. If either lookup fails,
	 * only the exception message is sent.
	 */
	public String getForwardingServerConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject fsConfig = new JSONObject();
			fsConfig.put("CONTEXT_CONFIG",ReverseProxyHandler.getContextBasedConfig());
			fsConfig.put("PORT_CONFIG",ReverseProxyHandler.getPortBasedConfig());
			
			CommonUtil.setResponseText(response,fsConfig.toString());
		}
		catch(Exception e) {
			CommonUtil.setResponseText(response, e.getMessage());
		}
		return null;
	}
	
	/**
	 * The order is header check, permission check, save, then sync. An IS_PORT_BASED of "true" in
	 * any case parses CONFIG as a JSONArray, and any other value, including none, parses it as a
	 * JSONObject. Malformed JSON is caught and its message is returned.
	 */
	public String saveConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			checkIsRequestFromReverseProxy(request);
			ModuleAuthProvider authProvider = ADSObjectBuilder.getInstance().getModuleAuthProviderImpl();
			if(authProvider.isReverseProxyConfigAllowed(request, "WRITE")) {
				String isPortBased = request.getParameter("IS_PORT_BASED");
				if(isPortBased != null && isPortBased.equalsIgnoreCase("true")) {
					JSONArray configArray = new JSONArray(request.getParameter("CONFIG"));
					CommonUtil.setResponseText(response, ReverseProxyHandler.savePortBasedConfig(configArray).toString());
				}			
				else {
					JSONObject config = new JSONObject(request.getParameter("CONFIG"));
					CommonUtil.setResponseText(response, ReverseProxyHandler.saveConfig(config).toString());
				}
				// Runs only after a permitted save has succeeded, pushing the change to other
				// synchronized nodes right away.
				if(DBSyncModulesContainer.isDBSyncModuleConfigured("ReverseProxyConfig")) {
					DBSyncModulesContainer.synchronizeNow();
				}
			}
			else {
				handleError( response);
			}
		}
		catch(Exception e) {
			CommonUtil.setResponseText(response, e.getMessage());
		}
		return null;
	}
	
	public String getReverseProxyDetails(HttpServletRequest request, HttpServletResponse response) {
		
		JSONObject reverseProxyDetails = new JSONObject();
		// This parse sits outside the try block, so a malformed params value escapes to the caller
		// instead of being written as a message.
		JSONObject requestParams = new JSONObject(request.getParameter("params"));
		try {
			String originProductName = requestParams.optString("ORIGIN_PRODUCT_NAME");
			String reverseProxyTag = requestParams.optString("REVERSE_PROXY_TAG",null);
			String accessProductName = requestParams.optString("ACCESS_PRODUCT_NAME");
			// optString without a default returns "" for a missing key, while the tag defaults to
			// null. If any of the three values is non-empty, URL details are looked up by tag and
			// access product and the tag is recorded. Otherwise only the context-based CONFIG
			// object is returned.
			if(!StringUtil.isNullOrEmpty(reverseProxyTag) || !StringUtil.isNullOrEmpty(accessProductName) || !StringUtil.isNullOrEmpty(originProductName)) {
				reverseProxyDetails = ReverseProxyHandler.getReverseProxyURLDetails(reverseProxyTag,accessProductName);
				ReverseProxyHandler.setReverseProxyTag(accessProductName,originProductName,reverseProxyTag);
			}
			else {
				reverseProxyDetails.put("CONTEXT_BASED_CONFIG",ReverseProxyHandler.getContextBasedConfig().getJSONObject("CONFIG"));
			}
			CommonUtil.setResponseText(response, reverseProxyDetails.toString());
		}
		catch(Exception e) {
			CommonUtil.setResponseText(response, e.getMessage());
		}
		return null;
	}
	
	public String getReverseProxyClientIP(HttpServletRequest request, HttpServletResponse response) {
		String clientIP = null;
		String clientUniqueId = request.getParameter("CLIENT_UNIQUE_ID");
		try {
			clientIP = ReverseProxyHandler.getRPClientIP(clientUniqueId);
			CommonUtil.setResponseText(response, clientIP);
		}
		catch(Exception e) {
			CommonUtil.setResponseText(response, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Uses the same guard sequence as saveConfig, then branches on whether a standalone reverse
	 * proxy is in use.
	 */
	public String setEnabled(HttpServletRequest request, HttpServletResponse response) {
		try {
			
			JSONObject responseJSON = new JSONObject();
			checkIsRequestFromReverseProxy(request);
			ModuleAuthProvider authProvider = ADSObjectBuilder.getInstance().getModuleAuthProviderImpl();
			if(authProvider.isReverseProxyConfigAllowed(request, "WRITE") ) {
				String isPortBased = request.getParameter("IS_PORT_BASED");
				// parseBoolean gives true only for "true" in any case, so an absent IS_ENABLED
				// means disable.
				Boolean isEnabled = Boolean.parseBoolean(request.getParameter("IS_ENABLED"));
				
				// In standalone mode only context-based requests update a config flag, passing
				// false as the third argument. Port-based requests skip the update, and both kinds
				// reply with the result of syncing the standalone proxies.
				if(ReverseProxyHandler.isStandAloneReverseProxyEnabled()) {
					if(isPortBased == null || isPortBased.equalsIgnoreCase("false")) {
						String configId = request.getParameter("CONFIG_ID");
						ReverseProxyHandler.setEnabled(configId,isEnabled,false);
					}
					 
					CommonUtil.setResponseText(response, ReverseProxyHandler.syncStandAloneReverseProxies().toString());
				}
				
				else {
					// Otherwise a port-based request starts or stops all port-based servers
					// together, and a context-based one toggles the single config named by
					// CONFIG_ID.
					if(isPortBased != null && isPortBased.equalsIgnoreCase("true")) {
						responseJSON = ((isEnabled)?ReverseProxyHandler.startPortBasedServers():ReverseProxyHandler.stopPortBasedServers());
						CommonUtil.setResponseText(response, responseJSON.toString());
					}			
					else {					
						String configId = request.getParameter("CONFIG_ID");
						CommonUtil.setResponseText(response, ReverseProxyHandler.setEnabled(configId,isEnabled).toString());
					}
				}
				if(DBSyncModulesContainer.isDBSyncModuleConfigured("ReverseProxyConfig")) {
					DBSyncModulesContainer.synchronizeNow();
				}
			}
			else {
				handleError( response);
			}
		}
		catch(Exception e) {
			CommonUtil.setResponseText(response, e.getMessage());
		}
		return null;
	}
	
	/**
	 * In standalone mode IS_PORT_BASED and CONFIG_ID are ignored and only a sync is done. No DB
	 * sync follows in either mode.
	 */
	public String startServer(HttpServletRequest request, HttpServletResponse response) {
		try {
			checkIsRequestFromReverseProxy(request);
			ModuleAuthProvider authProvider = ADSObjectBuilder.getInstance().getModuleAuthProviderImpl();
			if(authProvider.isReverseProxyConfigAllowed(request, "WRITE")) {
				if(ReverseProxyHandler.isStandAloneReverseProxyEnabled()) {
					CommonUtil.setResponseText(response, ReverseProxyHandler.syncStandAloneReverseProxies().toString());
				}
				else {
					String isPortBased = request.getParameter("IS_PORT_BASED");
					if(isPortBased != null && isPortBased.equalsIgnoreCase("true")) {
						CommonUtil.setResponseText(response, ReverseProxyHandler.startPortBasedServers().toString());
					}			
					else {					
						String configId = request.getParameter("CONFIG_ID");
						CommonUtil.setResponseText(response, ReverseProxyHandler.startServer(configId).toString());
					}
					
				}
			}
			else {
				handleError( response);
			}
		
		}
		catch(Exception e) {
			CommonUtil.setResponseText(response, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Runs only the header check and then saves CONFIG as a context-based configuration, through
	 * the same handler call used by saveConfig.
	 */
	public String stopServer(HttpServletRequest request, HttpServletResponse response) {
		try {
			checkIsRequestFromReverseProxy(request);
			JSONObject config = new JSONObject(request.getParameter("CONFIG"));
			CommonUtil.setResponseText(response, ReverseProxyHandler.saveConfig(config).toString());
		}
		catch(Exception e) {
			CommonUtil.setResponseText(response, e.getMessage());
		}
		return null;
	}
	
	/**
	 * Any value of the ReverseProxy header, even an empty one, causes a throw. The message is a
	 * JSON object whose DATA holds scheme, server name and local port, for example
	 * ["https","host",8443]. Callers write that message out, so the client receives the JSON.
	 */
	private void checkIsRequestFromReverseProxy(HttpServletRequest request) throws Exception{
		if(request.getHeader("ReverseProxy")!=null) {
			JSONArray data = new JSONArray();
			data.put(request.getScheme());
			data.put(request.getServerName());
			data.put(request.getLocalPort());

			JSONObject result =  new JSONObject();
			result.put("STATUS", "ERROR");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.operation_not_allowed_from_reverseproxy");
			result.put("DATA",data);

			throw new Exception(result.toString());

		}

	}
	
	/**
	 * Sends 401, then writes a JSON body with STATUS ERROR and the auth_error message key.
	 */
	private void handleError(HttpServletResponse response) throws Exception{
		JSONObject result =  new JSONObject();
		result.put("STATUS", "ERROR");
		result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.auth_error");

		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);		
		CommonUtil.setResponseText(response, result.toString());
	}
	
}
