/*
 * Struts dispatch action that links this product with other components and lists them, answering
 * each call with JSON text written straight to the response. save and remove first fill the shared
 * static productSettings from request parameters through preIntegrationSettings. They then post
 * this server's own address and state to the target's /servlet/UpdateProductDetails through
 * updateProductDetails, and store or drop the jump-to settings. Both call a listener before and
 * after, whose class name comes from a product parameter. Success is reported under sSTATUS and
 * failure under eSTATUS as i18n message keys.
 */
package com.calvodex.ads.fw.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.ServerHandler;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSettings extends DispatchAction implements IntegrationConstants
{
	public static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Holds the settings of the component being saved or removed. preIntegrationSettings replaces
	 * it on each call, and updateProductDetails and the listener read it. It is one object shared
	 * by all requests, so save and remove touch it only inside
	 * synchronized(IntegrationSettings.class).
	 */
	private static JSONObject productSettings;
	
	public ActionForward save(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject statusObj = new JSONObject();
		try
		{
			// If the parameter names a missing class, or a class that is not a listener, the outer
			// catch only prints the trace and the response is "{}".
			String className = CommonUtil.getProductParamValue("INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL");
			Class<?> cc = Class.forName(className);
			IntegrationSettingsChangeListener integ = (IntegrationSettingsChangeListener)cc.newInstance();
			
			// Lock on the class so that two concurrent saves or removes cannot overwrite each
			// other's productSettings mid-flow.
			synchronized(IntegrationSettings.class)
			{
			try
			{
				Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
				// The product is marked enabled before any validation, so it stays enabled even
				// when the save later fails.
				IntegrationHandler.updateProductStatus(productId, true);
				// preUpdate runs only after preIntegrationSettings returns true. If either returns
				// false, neither status key is set and the response is "{}".
				if(preIntegrationSettings(request) && integ.preUpdate(productSettings))  // To validate productSettings
				{
					String protocol = productSettings.getString("PROTOCOL");				
					// Must run before the USERNAME and PASSWORD keys are removed below, because it
					// forwards those credentials to the target. It may also replace HOST with a
					// validated name for HTTPS.
					updateProductDetails(request);
					if(protocol.equalsIgnoreCase("HTTPS"))
					{
						// Trusts the URL built after updateProductDetails, so it uses the host
						// name that HostVerifier validated.
						TrustStoreUtil.trustProductURL(CommonUtil.constructURL(productSettings).toString());
					}
					// Reset User Credentials
					if(productSettings.has("USERNAME")){ productSettings.remove("USERNAME");  }
					// Credentials are removed before the settings reach VersionManager,
					// JumpToHandler.updateSettings and postUpdate.
					if(productSettings.has("PASSWORD")){ productSettings.remove("PASSWORD");  }
					// Get Product Seq Number 
					String url = CommonUtil.constructURL(productSettings).toString();
					// SEQUENCE_ID is set only when the version reply carries PRODUCT_SEQ_NO. A
					// null reply or one without it is just logged.
					JSONObject versionDetails = VersionManager.getProductVersion( productId, new StringBuilder(url) );
					if( (versionDetails != null) && versionDetails.has("PRODUCT_SEQ_NO") )
					{
						productSettings.put("SEQUENCE_ID", versionDetails.getString("PRODUCT_SEQ_NO"));
					}
					else
					{ logger.log(Level.INFO, "Product seqNumber Not found  : "+versionDetails); }
					
					JumpToHandler.updateSettings(productSettings);
					
					statusObj.put("sSTATUS", "ads.admin.integration_settings.message.success"); // No I18n
					integ.postUpdate(productSettings);
					
				}
			}
			catch(Exception e)
			{
				String errorStatus = null;
				// Helper failures carry a JSON string as their message. For example,
				// {"STATUS_MESSAGE":"ads.admin.integration_settings.message.failed_integrate"}
				// yields that key. Other messages go through RestAPIErrorHandlerImpl, and if it
				// finds no properties the raw message is sent.
				try	{ errorStatus = new JSONObject(e.getMessage()).getString("STATUS_MESSAGE"); }
				catch(Exception ex)
				{
					Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(e.getMessage());
					errorStatus = (errorProperties != null) ? errorProperties.getProperty("STATUS_MESSAGE") : e.getMessage();
				}
				statusObj.put("eSTATUS", errorStatus);		
			}
			}
		}
	    catch(Exception e)
	    { 
	    	e.printStackTrace();
		}
		CommonUtil.setResponseText(response, statusObj.toString());
		return null;
	}
	
	public ActionForward remove(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject statusObj = new JSONObject();
		try
		{
			String className = CommonUtil.getProductParamValue("INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL");
			Class<?> cc = Class.forName(className);
			IntegrationSettingsChangeListener integ = (IntegrationSettingsChangeListener)cc.newInstance();
			
			synchronized(IntegrationSettings.class)
			{
			try
			{
				Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
				// As in save, the product is marked enabled before the removal is validated.
				IntegrationHandler.updateProductStatus(productId, true);
				if(preIntegrationSettings(request) && integ.preRemove(productSettings))
				{
					try
					{		
						// A failure to reach the target is only logged, so the local jump-to
						// settings are still removed while the component is down.
						updateProductDetails(request);
					}
					catch(Exception e)
					{
						logger.log(Level.INFO,"Product ID - " + productSettings.getLong("PRODUCT_ID") + " is down , So details of AD360 will not be completely removed from this component. "+" Exception :"+e.getMessage() );
					}
					JumpToHandler.removeSettings(productId);
					statusObj.put("sSTATUS", "ads.admin.integration_settings.message.remove_success"); // No I18n
					integ.postRemove(productSettings);
				}
			}
			catch(Exception e)
			{
				String errorStatus = null;
				try	{ errorStatus = new JSONObject(e.getMessage()).getString("STATUS_MESSAGE"); }
				catch(Exception ex)
				{
					Properties errorProperties = new RestAPIErrorHandlerImpl().getErrorProperties(e.getMessage());
					errorStatus = (errorProperties != null) ? errorProperties.getProperty("STATUS_MESSAGE") : e.getMessage();
				}
				statusObj.put("eSTATUS", errorStatus);		
			}
			}
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, statusObj.toString());
		return null;
	}
	
	
	/**
	 * Shows or hides a product on the dashboard. Disabling is refused for an integrated product,
	 * and also when it would leave no enabled product.
	 */
	public ActionForward enableDisable(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject statusObj = new JSONObject();
		try
		{
			Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
			boolean isEnabled = "true".equalsIgnoreCase(request.getParameter("IS_ENABLED"));
			// Only disabling is checked; enabling always goes through to updateProductStatus.
			if(isEnabled == false)
			{
				if(CommonUtil.isProductIntegrated(productId))
				{
					throw new Exception("ads.admin.integration_settings.message.cannot_disable_integrated_product");
				}
				else
				{
					// 1 = not equal, 0 = equal
					Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
					// Counts enabled products other than the one from CommonUtil.getProductId().
					// Say products A and B are enabled and A is being disabled: the count is 2 and
					// the call passes. If only A is enabled, the count is 1 and the call fails.
					criteria = criteria.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), "true", 0));
					JSONArray enabledProducts = JSONUtil.getTableDataAsJSON("ADSProducts", criteria);
					if( enabledProducts.length() <= 1 )
					{
						throw new Exception("ads.admin.integration_settings.message.disable_fail");//No I18n
					}
				}
			}
			IntegrationHandler.updateProductStatus(productId, isEnabled);
			// The key ends in hidden_success or visible_success, depending on IS_ENABLED.
			statusObj.put("sSTATUS", "ads.admin.integration_settings.message.dashboard_"+(isEnabled == false ? "hidden_success" : "visible_success")); // No I18n
		}
		catch(Exception e)
		{ 
			statusObj.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseText(response, statusObj.toString());
		return null;
	}
	
	public ActionForward synchronizeNow(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		try
		{
			JSONArray synchronizedProducts = IntegrationHandler.synchronizeNow(request);
			CommonUtil.setResponseText(response, synchronizedProducts.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Posts this server's connection details to the target component and then starts data sync.
	 * Any failure is rethrown as an exception carrying only the message, which save and remove
	 * parse as JSON.
	 */
	private void updateProductDetails(HttpServletRequest request) throws Exception
	{	
		try
		{
			Long productId = productSettings.getLong("PRODUCT_ID");
			String protocol = productSettings.getString("PROTOCOL");	
			String host = productSettings.getString("HOST");
			int port = productSettings.getInt("PORT");	
			String context = productSettings.getString("CONTEXT");	
			String updateType = request.getParameter("UPDATE_TYPE");
			String localHostName = InetAddress.getLocalHost().getHostName();
			String localHostCN = InetAddress.getLocalHost().getCanonicalHostName();
			// The target is treated as local when its resolved canonical name matches this
			// machine's canonical name, ignoring case.
			boolean isRemotelyHosted = !(InetAddress.getByName(host).getCanonicalHostName().equalsIgnoreCase( localHostCN ));
			productSettings.put("IS_REMOTELY_HOSTED", isRemotelyHosted);
			if(protocol.equalsIgnoreCase("HTTPS"))
			{
				host = HostVerifier.getValidHostName(protocol, host, port, context);
				productSettings.put("HOST", host);
			}
			
			StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, port, context, "/servlet/UpdateProductDetails");
			String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
			
			Properties params = new Properties();
			params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
			// PROTOCOL, SERVER_NAME, PORT and CONTEXT describe this server as the incoming request
			// reached it, not the target.
			params.put("PROTOCOL", request.getScheme());
			params.put("HOST", localHostName );
			params.put("SERVER_NAME", request.getServerName() );
			// Stored as an Integer, which the (Integer) cast in the host validation below relies
			// on.
			params.put("PORT", request.getServerPort());	
			params.put("CONTEXT", request.getContextPath());
			params.put("UPDATE_TYPE", updateType );
			params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex() );
			params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber() );
			params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber() );
			if(productSettings.has("USERNAME")) { params.put("USERNAME", productSettings.getString("USERNAME")); }
			// The password is URL-encoded before it is sent; USERNAME is sent as is.
			if(productSettings.has("PASSWORD")) { params.put("PASSWORD", URLEncoder.encode(productSettings.getString("PASSWORD"), "UTF-8")); }
			
			params.put("PARENT_APP", CommonUtil.getProductName());
			
			if( integrationUrl != null )
			{
				params.put("PARENT_JUMPTO_URL", URLEncoder.encode(integrationUrl, "UTF-8"));
			}
			
			// Use the web server bind address if one is configured
			String bindAddress = ServerHandler.getWebServerAddress(null);
			if((bindAddress != null) && !bindAddress.isEmpty())
			{
				params.put("HOST", bindAddress);
			}
			else
			{
				// Replace the host with a validated host name
				params.put("HOST", HostVerifier.getValidHostName((String)params.get("PROTOCOL"), (String)params.get("HOST"), (Integer)params.get("PORT"), (String)params.get("CONTEXT")));
				
				// Prefer IPv4 addresses when resolving the host names
				System.setProperty("java.net.preferIPv4Stack" , "true");
				
				JSONArray hostNames = new JSONArray();  
				// Each resolved address adds three entries: host name, canonical name and literal
				// address.
				for(InetAddress hostAddress : InetAddress.getAllByName((String)params.get("HOST")))
				{
					hostNames.put(hostAddress.getHostName());
					hostNames.put(hostAddress.getCanonicalHostName());
					hostNames.put(hostAddress.getHostAddress());
				}
				params.put("HOST_NAMES", hostNames);
			}
			
			if(HAHandler.isHAEnabled(CommonUtil.getProductName()))
			{
				params.put("HOST", HAHandler.getVirtualHostName(CommonUtil.getProductName()));
			}
			
			// To Pass Handshake Key
			params.put("HANDSHAKE_KEY", RestAPIKey.getInstance().getKey());
			
			Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");// NO I18N
			RestAPI api = new RestAPI();
			api.execute(apiId, apiUrl, params);
			
			String responseText = api.getResponseText();
			// The reply is compared ignoring case. "success" continues; "failed" becomes the
			// generic failed_integrate key; any other text is turned into an error object by
			// ADSErrorHandler.
			if(!responseText.equalsIgnoreCase("success"))
			{
				if(!responseText.equalsIgnoreCase("failed"))
				{
					throw new Exception( ADSErrorHandler.getErrorObject(responseText).toString() );
				}
				else
				{
					throw new Exception( new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.failed_integrate").toString() ); 
				}
			}
			
			// The subscription is stored with "0". Existing data is published afterwards unless
			// UPDATE_TYPE is "remove"; a null UPDATE_TYPE counts as an update.
			DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
			if( (updateType == null) || !updateType.equalsIgnoreCase("remove") )
			{
				DBSyncModulesContainer.publishExistingData(productId);
			}
		}
		catch(Exception e)
		{
			// Rewrapping drops the original type and stack trace. Only the message, usually a JSON
			// string, reaches the caller.
			throw new Exception(e.getMessage());
		}	
	}
	
	/**
	 * Builds productSettings from the request and checks that the target is usable. It returns
	 * true on success, throws with a JSON STATUS_MESSAGE on a rule failure, and returns false only
	 * when testConnection returns false.
	 */
	private static boolean preIntegrationSettings(HttpServletRequest request) throws Exception
	{
		
		String host = request.getParameter("HOST");
		String protocol = request.getParameter("PROTOCOL");
		// A missing or non-numeric PORT or PRODUCT_ID throws NumberFormatException here, before
		// productSettings is replaced.
		int port = Integer.parseInt(request.getParameter("PORT"));
		String context = request.getParameter("CONTEXT");
		Long productId = Long.parseLong(request.getParameter("PRODUCT_ID")); 
		String userName = request.getParameter("USERNAME");
		String password = request.getParameter("PASSWORD");
		
		// A loopback entry ("localhost" or the loopback address) for this same machine is replaced
		// by the real host name.
		if(CommonUtil.isSameHost(host) && ("localhost".equalsIgnoreCase(host) || host.equals(InetAddress.getLoopbackAddress().getHostAddress())))
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		
		productSettings = new JSONObject();
		productSettings.put("HOST", host);
		productSettings.put("PORT", port);
		productSettings.put("PROTOCOL", protocol);
		productSettings.put("CONTEXT", context);
		productSettings.put("PRODUCT_ID", productId);
		productSettings.put("IS_ENABLED", request.getParameter("IS_ENABLED"));
		productSettings.put("USERNAME",userName);
		productSettings.put("PASSWORD",password);
		productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
		String operation = request.getParameter("mTCall");
		
		try
		{
			// Removal only checks the settings against the stored component. Any other operation
			// must first pass a live connection test.
			if( "remove".equalsIgnoreCase(operation) )
			{
				if(IntegrationUtil.validateProductSettings(productSettings))
				{
					return true;
				}
				else
				{
					String failureMsg = new JSONObject().put("STATUS_MESSAGE" , "ads.admin.integration_settings.message.wrong_component").toString();
						throw new Exception(failureMsg);
				}
			}
			else
			{
				if(JumpToHandler.testConnection(productSettings, true))
				{
					Boolean isSameHost = CommonUtil.isSameHost(host);
					// Request for UserName and Password both are Available
					if((isSameHost) && !HAHandler.isMasterServer() && ((userName == null) || (userName.equalsIgnoreCase("")) || (password == null) || (password.equalsIgnoreCase(""))))
					{
						// The attribute is set for the request before the exception is thrown.
						request.setAttribute("IS_AUTH_REQUIRED", true);
						String failureMsg = new JSONObject().put("STATUS_MESSAGE" , "ads.admin.integration_settings.message.authentication_required").toString();
						throw new Exception(failureMsg);
					}
					else if(!(isSameHost) && ((userName == null) || (userName.equalsIgnoreCase("")) || (password == null) || (password.equalsIgnoreCase(""))))
					{
						request.setAttribute("IS_AUTH_REQUIRED", true);
						String failureMsg = new JSONObject().put("STATUS_MESSAGE" , "ads.admin.integration_settings.message.authentication_required").toString();
						throw new Exception(failureMsg);
					}
					
					// Even with valid credentials, the target must be recognised as an integrated
					// product, or invalid_product_details is thrown.
					if(IntegrationUtil.isIntegratedProduct(productSettings))
					{    return true;
					}
					else
					{
						String failureMsg = new JSONObject().put("STATUS_MESSAGE" , "ads.admin.integration_settings.message.invalid_product_details").toString();
							throw new Exception(failureMsg);
					}
				}
			}
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
		return false;
	}
	
	public ActionForward getIntegrationSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Returns the stored product settings as JSON sorted by JSONUtil.sortJSONArray, with no
		// live checks.
		JSONObject integrationSettings = JumpToHandler.getProductSettingsWOPC();
		CommonUtil.setResponseText(response, JSONUtil.sortJSONArray(integrationSettings).toString());
		return null;
	}
	
	public ActionForward getIntegratedProducts(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONArray integratedProductsArray = null;
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
			for(int i=0; i <integratedProductsArray.length() ; i++ )
			{
				JSONObject json = integratedProductsArray.getJSONObject(i);
				// Only products without IS_INTEGRATED get promotional details; integrated entries
				// are returned unchanged.
				if(!json.has("IS_INTEGRATED"))
				{
					json.put("PROMOTIONAL_DETAILS", (IntegrationHandler.getProductsPromotionalDetails(rb, Long.valueOf(json.getLong("PRODUCT_ID")))));
					integratedProductsArray.put(i, json);
				}
			}
			CommonUtil.setResponseText(response, integratedProductsArray.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Unlike the other actions, this returns mapping.findForward(null) after writing the
		// response.
		return mapping.findForward(null);
	}
	
	public ActionForward getIntegratedProductsStatus(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONArray integratedProductsArray = null;
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
			String arrowClass = null;
			for(int i=0; i <integratedProductsArray.length() ; i++ )
			{
				JSONObject json = integratedProductsArray.getJSONObject(i);
				if(json.has("IS_INTEGRATED"))
				{
					try
					{
						// Each integrated product is probed in turn. Any exception from the probe
						// marks it "down" instead of failing the whole list.
						JumpToHandler.testConnection(json, false);
						arrowClass = "up";
					}
					catch (Exception e) 
					{
						arrowClass = "down";
					}
					json.put("SERVER_STATUS",arrowClass);
					json.put("TARGET",json.getString("TARGET"));
				}
				else
				{
					// Products not yet integrated get promotional details in place of a server
					// status.
					json.put("PROMOTIONAL_DETAILS", (IntegrationHandler.getProductsPromotionalDetails(rb, Long.valueOf(json.getLong("PRODUCT_ID")))));
				}
				integratedProductsArray.put(i, json);
			}
			CommonUtil.setResponseText(response, integratedProductsArray.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
}
