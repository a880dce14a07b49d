/*
 * Serves reverse proxy setup requests: it configures, updates, syncs and removes a standalone
 * reverse proxy for this product, mostly by delegating to ReverseProxyHandler. Methods that take
 * an auth_token check it with the installation key. Methods that take an access_key check it
 * against a proxy id. A failed check raises a LoginException, whose message becomes the error code
 * passed to ReverseProxyErrorHandler. The String-returning methods write their JSON into the
 * servlet response and always return null. The void methods log exceptions and write nothing more.
 * configureReverseProxy also moves the cluster away from a same-subnet or load-balancing access
 * mode before storing the proxy.
 */
package com.calvodex.ads.fw.clustering.reverseproxy.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.clustering.AccessModeHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyProvider;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseProxyConfigurationAPI
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	private static ReverseProxyErrorHandler errorHandler = new ReverseProxyErrorHandler();
	
	/**
	 * volatile is needed for the double-checked locking in getInstance, so that no thread can see
	 * a reference to a partly built instance.
	 */
	private static volatile ReverseProxyConfigurationAPI instance  = null;
	
	public static ReverseProxyConfigurationAPI getInstance()
	{
		if ( instance == null )
		{
			synchronized ( ReverseProxyConfigurationAPI.class )
			{
				// The second null check inside the lock stops two threads that both passed the
				// first check from each creating an instance.
				if ( instance == null )
				{
					instance = new ReverseProxyConfigurationAPI();
				}
			}
		}
		return instance;
	}
	
	private ReverseProxyConfigurationAPI()
	{
	}
	
	/**
	 * Method to process the reverse proxy configuration request. 
	 */
	public String configureReverseProxy(HttpServletRequest request, HttpServletResponse response)
	{
	    JSONObject responseJSON = new JSONObject();
		// unBindIPInThread is set only on the serving node of a same-subnet cluster. In that case
		// the virtual IP is unbound in a background thread, after the response has been written.
		boolean isAccessModeConfigured = false, unBindIPInThread = false;
	    
		try
		{
		    String authToken = request.getParameter("auth_token");
		    // The return value is ignored, so only an exception stops the request here. A missing
		    // auth_token makes URLDecoder.decode throw a NullPointerException, which ends as
		    // EXCEPTION_OCCURRED.
		    ReverseProxyHandler.isInstallationKeyAuthenticated(URLDecoder.decode(authToken, "UTF-8"), request.getHeader("agc-date"), request.getMethod());
		    
			// Validate and extract proxy details from request
			JSONObject configJSON = new JSONObject(request.getParameter("proxy_details"));
			
			// if another access mode is already configured, make sure the proxy target host is not the virtual IP
			if ( ClusterUtil.getAccessMode() != null && !ClusterUtil.getAccessMode().equals("REVERSE_PROXY") )
			{
				// Set only when a mode other than REVERSE_PROXY is active. It gates both the
				// virtual IP check and the mode switch below.
				isAccessModeConfigured = true;
				if ( ClusterUtil.getAccessMode().equals("SAME_SUBNET") )
				{
					String virtualIp = StartupUtil.getProductDetails("VIRTUAL_IP");
					// This rejection happens before preCheck and before any cluster state is
					// changed. A target host equal to the virtual IP therefore leaves the current
					// mode untouched.
					if ( virtualIp.equals(configJSON.optString("target_host")) )
					{
						CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse(ReverseProxyErrorHandler.VIRTUAL_IP_RESTRICTED));
						return null;
					}
				}
			}
			
			// Perform pre-checks and send the failure response if any check fails
			JSONObject preCheckData = ReverseProxyHandler.preCheck(configJSON, false);
			// preCheck signals success only by including sSTATUS. Any other result is sent as it
			// stands as the failure body.
			if ( !preCheckData.has("sSTATUS") )
			{
				CommonUtil.setResponseJSON(response, preCheckData);
				return null;
			}
			
			// if access mode is already configured and reverse proxy not enabled, switch by: unbinding ip if same subnet, stop balancer if load balancing, clear balancer ports
			if ( isAccessModeConfigured && !ClusterUtil.getAccessMode().equals("REVERSE_PROXY") )
			{
				logger.log(Level.INFO,"Switching Access Mode from {0} to Reverse Proxy", ClusterUtil.getAccessMode());
				
				if ( ClusterUtil.getAccessMode().equals("SAME_SUBNET" ) )
				{
					// A node that is not serving unbinds at once. The serving node defers the
					// unbind so that the response below can still be written first.
					if( !ClusterUtil.isServingNode() )
					{
						AccessModeHandler.unBindIpInNode();
					}
					else
					{
						unBindIPInThread = true;
					}					
				}
				if ( ClusterUtil.getClusteringType().equals("LOAD_BALANCING") )
				{
					AccessModeHandler.stopBalancerInNode();
					DBUtil.deleteRows("ADSClusterFosDetails", null); 
				}
				
				// Virtual access config and BALANCER_PORT are cleared on every mode switch,
				// whether the old mode was same subnet or load balancing. This happens before the
				// FOS details are repopulated for the new mode.
				DBUtil.deleteRows("ADSClusterVirtualAccessConfig", null);
				StartupUtil.removeProductDetails("BALANCER_PORT");
				ClusterHandler.repopulateFOSDetailsForModeSwitch();
			}
			
			// Add Proxy details, configure access mode, update node access URL with proxy and post reverse proxy config
			JSONObject proxyDetails = new JSONObject(request.getParameter("proxy_details"));
			// proxy_details is parsed again into a separate object. Whatever
			// addStandaloneProxyDetails does to it does not reach configJSON, which is read again
			// below.
			ReverseProxyHandler.addStandaloneProxyDetails(proxyDetails);
			ClusterUtil.configureNodeDetailsForReverseProxy();
			// USE_SINGLE_RP_ACCESS_URL defaults to true. Unless it is turned off, the product
			// access URL becomes the proxy's protocol, host and port, and optInt yields 0 when
			// proxy_port is absent.
			if ( ClusterHandler.getClusterParam("USE_SINGLE_RP_ACCESS_URL", Boolean.valueOf(true)) )
			{
				CommonUtil.addProductAccessUrl(configJSON.optString("proxy_protocol"), configJSON.optString("proxy_host"), configJSON.optInt("proxy_port"));
				ClusterHandler.updateParentProduct();
			}
			ClusterHandler.getLBPrePostConfigInterface().postReverseProxyConfig();
			
			
			// The proxy's config is the base of the response, and the success status and the
			// secure tokens for proxy_id are added to it.
			responseJSON = ReverseProxyHandler.getConfig(configJSON.optString("proxy_host"), configJSON.optString("proxy_id"));
			responseJSON.put("sSTATUS", "ads.common.text.success");
			JSONObject secureTokens = ReverseProxyHandler.retrieveSecureTokens(configJSON.optString("proxy_id"));
			responseJSON.put("access_key", secureTokens.optString("access_key"));
			responseJSON.put("encryption_key", secureTokens.optString("encryption_key"));
			
			// Configs are sorted by the checks below. Disabled configs are skipped. An enabled
			// port-based config is kept only when the PRODUCT_NAME of its first PRODUCT_CONFIG is
			// another product. An enabled context-based config replaces contextBasedConfig, so the
			// last one listed wins.
			JSONArray configArray = com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler.getAllConfig(null, null);
			JSONArray portBasedConfig = new JSONArray();
			JSONObject contextBasedConfig = new JSONObject();
			JSONObject connectionDetails = new JSONObject();
			for ( int i = 0; i < configArray.length(); i++ )
			{
				JSONObject config = configArray.getJSONObject(i);
				if( config.getBoolean("IS_ENABLED") && !config.getBoolean("IS_CONTEXT_BASED") && !config.getJSONArray("PRODUCT_CONFIG").getJSONObject(0).getString("PRODUCT_NAME").equals(CommonUtil.getProductName()))
				{
					portBasedConfig.put(config);
				}
				else if( config.getBoolean("IS_ENABLED") && config.getBoolean("IS_CONTEXT_BASED"))
				{
					contextBasedConfig = config;
				}
			}
			// Routers are stopped and connection details fetched only when at least one config was
			// kept. Otherwise connection_details goes out as an empty object.
			if(portBasedConfig.length() > 0 || contextBasedConfig.length() > 0)
			{
				ReverseProxyProvider.stopAllRouters();
				connectionDetails = ReverseProxyHandler.getConnectionDetails();
				
			}
			responseJSON.put("port_based_config", portBasedConfig);
			responseJSON.put("context_based_config", contextBasedConfig);
			responseJSON.put("connection_details", connectionDetails);

			logger.log(Level.INFO,"Configured Reverse Proxy from Access Gateway Cluster");
		}
		catch ( LoginException loginException )
		{
			// The exception message is used as the error code. A message that matches no known
			// code gets the generic error_occurred description.
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch ( Exception e )
		{
			logger.log(Level.INFO,"Exception in configureReverseProxy()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		// Written on both success and failure. The early returns above write their own body and
		// also skip the unbind thread.
		CommonUtil.setResponseJSON(response, responseJSON);
		
		// The thread starts only after the response is set, then waits 5000 ms before unbinding
		// the virtual IP. Its exceptions are only logged.
		if ( unBindIPInThread )
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(5000);
						logger.log(Level.INFO,"Going to Unbinding Virtual Ip in Current Node");
						AccessModeHandler.unBindVirtualIP();
					}
					catch (Exception e)
					{
						logger.log(Level.INFO,"Exception in unBindIPInThread()", e);
					}
				}
			}.start();	
		}
		return null;
	}
	
	public String updateConfig(HttpServletRequest request, HttpServletResponse response)
	{
	    // Stays empty unless the access host changed, and the isEmpty check below depends on that.
	    JSONObject responseJSON = new JSONObject();
	    
		try
		{
		    String authToken = request.getParameter("auth_token");
            ReverseProxyHandler.isInstallationKeyAuthenticated(URLDecoder.decode(authToken, "UTF-8"), request.getHeader("agc-date"), request.getMethod());
		    
			// Validate and extract proxy details from request
			JSONObject configJSON = new JSONObject(request.getParameter("proxy_details"));
			
			// Perform pre-checks and send the failure response if any check fails
			JSONObject preCheckData = ReverseProxyHandler.preCheck(configJSON, true);
			if ( !preCheckData.has("sSTATUS") )
			{
				CommonUtil.setResponseJSON(response, preCheckData);
				return null;
			}
			
			boolean isAccessHostChanged = false;
			SSLInterface sslHandler = ADSObjectBuilder.getInstance().getSSLImpl();
			// The host is compared case-insensitively with the stored access host before
			// updateReverseProxyDetails runs, so the comparison is against the value from before
			// this update. A host change counts only when SSL is enabled.
			if( !configJSON.optString("proxy_host").equalsIgnoreCase(ReverseProxyHandler.getAccessHost(configJSON.optString("proxy_id"))) && sslHandler.isSSLEnabled() )
			{
				isAccessHostChanged = true;
			}
			
			ReverseProxyHandler.updateReverseProxyDetails(configJSON, true);
			
			Criteria criteria = new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID"), configJSON.optString("proxy_id"), 0);
			// The match check runs after the update is stored, and its negation tells the
			// post-update hook whether the access URL moved.
			boolean isAccessUrlModified = !ReverseProxyHandler.isAccessUrlMatched(configJSON, criteria);
			ClusterHandler.getLBPrePostConfigInterface().postUpdateReverseProxyConfig(isAccessUrlModified);
			if ( ClusterHandler.getClusterParam("USE_SINGLE_RP_ACCESS_URL", Boolean.valueOf(true)) )
			{
				CommonUtil.addProductAccessUrl(configJSON.optString("proxy_protocol"), configJSON.optString("proxy_host"), configJSON.optInt("proxy_port"));
				ClusterHandler.updateParentProduct();
			}
			
			if( isAccessHostChanged )
			{
				// When the host changed, the response is rebuilt from the certificates for the new
				// host, and the success status is added to it.
				responseJSON = ReverseProxyHandler.getCertificates(sslHandler, configJSON.optString("proxy_host"), configJSON.optString("proxy_id"));
				responseJSON.put("sSTATUS", "ads.common.text.success");
			}
			// Covers the case where the host did not change. The response then holds only the
			// success status before the tokens and configs are added.
			if(responseJSON.isEmpty())
			{
				responseJSON.put("sSTATUS", "ads.common.text.success");
			}
			
			JSONObject secureTokens = ReverseProxyHandler.retrieveSecureTokens(configJSON.optString("proxy_id"));
			responseJSON.put("access_key", secureTokens.optString("access_key"));
			responseJSON.put("encryption_key", secureTokens.optString("encryption_key"));
			
			JSONArray configArray = com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler.getAllConfig(null, null);
			JSONArray portBasedConfig = new JSONArray();
			JSONObject contextBasedConfig = new JSONObject();
			JSONObject connectionDetails = new JSONObject();
			for ( int i = 0; i < configArray.length(); i++ )
			{
				JSONObject config = configArray.getJSONObject(i);
				// As in configureReverseProxy, port-based entries exclude configs whose first
				// product is this product.
				if( config.getBoolean("IS_ENABLED") && !config.getBoolean("IS_CONTEXT_BASED") && !config.getJSONArray("PRODUCT_CONFIG").getJSONObject(0).getString("PRODUCT_NAME").equals(CommonUtil.getProductName()))
				{
					portBasedConfig.put(config);
				}
				else if( config.getBoolean("IS_ENABLED") && config.getBoolean("IS_CONTEXT_BASED"))
				{
					contextBasedConfig = config;
				}
			}
			// Same rule as in configureReverseProxy: routers are stopped only when some enabled
			// config was kept.
			if(portBasedConfig.length() > 0 || contextBasedConfig.length() > 0)
			{
				ReverseProxyProvider.stopAllRouters();
				connectionDetails = ReverseProxyHandler.getConnectionDetails();
				
			}
			responseJSON.put("port_based_config", portBasedConfig);
			responseJSON.put("context_based_config", contextBasedConfig);
			responseJSON.put("connection_details", connectionDetails);
		}
		catch ( LoginException loginException )
		{
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch ( Exception e )
		{
			logger.log(Level.INFO,"Exception in updateConfig()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}

	public String removeConfig(HttpServletRequest request, HttpServletResponse response)
	{
	    JSONObject responseJSON = new JSONObject();
		try
		{
			String accessKey = request.getParameter("access_key");
			ReverseProxyHandler.isAccessKeyAuthenticated(accessKey, request.getParameter("proxy_id"));
			// Read before removeProxyConfig runs, so it reflects whether the node was configured
			// before the removal.
			boolean isProxyConfigured = ReverseProxyHandler.isProxyNodeConfigured(request.getParameter("proxy_id"));
			responseJSON = ReverseProxyHandler.removeProxyConfig(request.getParameter("proxy_id"));
			// Context- and port-based proxies are disabled only when the removal succeeded and the
			// node had been configured.
			if( responseJSON.has("sSTATUS") && isProxyConfigured )
			{
				ReverseProxyHandler.disableContextAndPortBasedReverseProxies();
			}
			logger.log(Level.INFO,"Removed Reverse Proxy from Access Gateway Cluster");
		}
		catch ( LoginException loginException )
		{
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch ( Exception e )
		{
			logger.log(Level.INFO,"Exception in removeConfig()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}

	public String sync(HttpServletRequest request, HttpServletResponse response)
	{
	    JSONObject responseJSON = new JSONObject();
		try
		{
			// Validate and extract proxy details from request object
			JSONObject configJSON = new JSONObject(request.getParameter("proxy_details"));

			String accessKey = request.getParameter("access_key");
			// proxy_details is parsed before the key is checked, so malformed JSON ends as
			// EXCEPTION_OCCURRED rather than as an auth error.
			ReverseProxyHandler.isAccessKeyAuthenticated(accessKey, configJSON.optString("proxy_id"));
			
			// Perform pre-checks and send the failure response if any check fails
			JSONObject preCheckData = ReverseProxyHandler.preCheck(configJSON, true);
			if ( !preCheckData.has("sSTATUS") )
			{
				CommonUtil.setResponseJSON(response, preCheckData);
				return null;
			}
			
			// Same flow as updateConfig, except for the false flag, the lack of certificate, URL
			// and access-URL handling, and a response built from getConfig.
			ReverseProxyHandler.updateReverseProxyDetails(configJSON, false);
			responseJSON = ReverseProxyHandler.getConfig(configJSON.optString("proxy_host"), configJSON.optString("proxy_id"));
			responseJSON.put("sSTATUS", "ads.common.text.success");
		}
		catch ( LoginException loginException )
		{
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch ( Exception e )
		{
			logger.log(Level.INFO,"Exception in sync()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}
	
	public String preStartUpCheck(HttpServletRequest request, HttpServletResponse response)
	{
	    JSONObject responseJSON = new JSONObject();
		try
		{
			String accessKey = request.getParameter("access_key");
			ReverseProxyHandler.isAccessKeyAuthenticated(accessKey, request.getParameter("proxy_id"));
			// Success means only that the access key was accepted for proxy_id.
			responseJSON.put("sSTATUS", "ads.common.text.success");
		}
		catch ( LoginException loginException )
		{
			responseJSON = errorHandler.getErrorResponse(loginException.getMessage());
		}
		catch ( Exception e )
		{
			logger.log(Level.INFO,"Exception in preStartUpCheck()", e);
			responseJSON = errorHandler.getErrorResponse(ReverseProxyErrorHandler.EXCEPTION_OCCURRED);
		}
		CommonUtil.setResponseJSON(response, responseJSON);
		return null;
	}
	
	public void generateReverseProxyAuthToken(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject jsonResponse = new JSONObject();
			// A token is issued only on the primary node and only when there is no accessGateway
			// header. Otherwise a localized warning is returned under eSTATUS.
			if (ClusterUtil.isPrimaryNode() && request.getHeader("accessGateway")==null)
			{
				String token = ReverseProxyHandler.generateAndStoreNewToken();
				jsonResponse.put("auth_token", token);
			}
			else
			{
				jsonResponse.put("eSTATUS", rb.getString("ads.cluster.regenerate_warn"));	
			}
			CommonUtil.setResponseJSON(response, jsonResponse.toString());
		}
		catch( Exception e )
		{
			logger.log(Level.INFO,"", e);
		}
	}
	
	public void toggleSync(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			// putOpt adds the header only when it is present. The handler receives it together
			// with the resource bundle inside the request JSON.
			reqJSON.putOpt("accessGateway", request.getHeader("accessGateway"));
			reqJSON.put("RESOURCE_BUNDLE", rb);
			CommonUtil.setResponseJSON(response, ReverseProxyHandler.toggleSync(reqJSON).toString());
		}
		catch( Exception e )
		{
			logger.log(Level.INFO,"", e);
		}
	}
	
	public void removeReverseProxyConfig(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// Only the primary node handles removals that arrive without an accessGateway header.
			// Otherwise the response is a plain localized string, not JSON.
			if ( request.getHeader("accessGateway")==null && ClusterUtil.isPrimaryNode() )
			{
				JSONObject responseJson = ReverseProxyHandler.removeStandAloneReverseProxy(rb);
				CommonUtil.setResponseJSON(response, responseJson.toString());
				// The response is written before the proxies are disabled, and the disabling
				// happens only when the removal reported sSTATUS.
				if( responseJson.has("sSTATUS") )
				{
					ReverseProxyHandler.disableContextAndPortBasedReverseProxies();
				}
			}
			else
			{
				CommonUtil.setResponseJSON(response, rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
			}
		}
		catch( Exception e )
		{
			logger.log(Level.INFO,"", e);
		}
	}
	
	public void syncFromProduct(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			// The request parameters are passed as JSON to ReverseProxyHandler.sync, and its
			// result is written as it is.
			CommonUtil.setResponseJSON(response, ReverseProxyHandler.sync(reqJSON, rb).toString());
		}
		catch( Exception e )
		{
			logger.log(Level.INFO,"", e);
		}
	}
	
	public void forceRemoveReverseProxyNode(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject reqJSON = JSONUtil.convertRequestToJSON(request);
			reqJSON.putOpt("accessGateway", request.getHeader("accessGateway"));
			reqJSON.put("RESOURCE_BUNDLE", rb);
			JSONObject responseJson = ReverseProxyHandler.forceRemoveReverseProxyNode(reqJSON);
			CommonUtil.setResponseJSON(response, responseJson.toString());
			// As in removeReverseProxyConfig, the proxies are disabled only after a successful
			// removal whose response is already written.
			if( responseJson.has("sSTATUS") )
			{
				ReverseProxyHandler.disableContextAndPortBasedReverseProxies();
			}
		}
		catch( Exception e )
		{
			logger.log(Level.INFO,"", e);
		}
	}
	
	/**
	 * Unlike the other methods, this one writes no response body, and exceptions, including a
	 * failed access key check, propagate to the caller.
	 */
	public void setClientRemoteIp(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    JSONObject configJSON = new JSONObject(request.getParameter("IP_VS_UUID"));
	    
	    String accessKey = request.getParameter("access_key");
        ReverseProxyHandler.isAccessKeyAuthenticated(accessKey, configJSON.optString("proxy_id"));
        logger.log(Level.INFO, "Access Key authenticated for setting ClientRemoteIp.");
        
        // The access key is checked even for an empty payload, where proxy_id is then the empty
        // string. An empty payload stores nothing.
        if ( !configJSON.isEmpty() )
        {
            String clientUUID = configJSON.optString("CLIENT_UNIQUE_ID");
            String rpClientIp = configJSON.optString("CLIENT_IP");
            
            if ( clientUUID != null && rpClientIp != null )
            {
                // Stores the client IP under the client's unique id in ReverseProxyHandler's map.
                com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler.setRPClientIP(clientUUID, rpClientIp);
                logger.log(Level.INFO, "CLIENT_IP Vs UUID is saved in ReverseProxyHandler's rpClientIp map.");
            }
        }
	}
}
