package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.proxy.ProxySettings;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST entry point for reading and updating proxy settings; a lazily created singleton.
 */
public class ADSProxyAPI {
	
	private static ADSProxyAPIErrorHandler errorHandler = new ADSProxyAPIErrorHandler();
	private static Logger logger = Logger.getLogger(ADSProxyAPI.class.getName());
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile ADSProxyAPI instance = null;
	
	public static ADSProxyAPI getInstance(){
		if(instance == null){
			synchronized(ADSProxyAPI.class){
				if(instance == null){
					instance = new ADSProxyAPI();
				}
			}
		}
		return instance;
	}
	
	public void getSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			// Internal columns are stripped before the settings are returned to the client.
			proxySettings.remove("UNIQUE_ID"); //No i18N
			proxySettings.remove("USE_IN_RESTAPI"); //No i18N
			CommonUtil.setResponseJSON(response, proxySettings.toString());
	}
	
	/**
	 * This method is used to update the proxy details. <br>
	 * 
	 * @param request
	 * @param response The response of the update request.
	 * On success, STATUS as SUCCESS will be sent on response. On failure, error will be sent on response.
	 * @throws Exception Exception while updating proxy details.
	 * */
	public void updateSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject params = parseDetails(request);
		try {
			// Validation errors carry the error code as the exception message, which is passed
			// straight to the error handler.
			validateUpdateParams(params);
		} catch(Exception ex) {
			logger.log(Level.INFO, " ", ex); //No i18N
			CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse(ex.getMessage()).toString());
			return;
		}	
		
		// The connection is tested only when the proxy is being enabled; disabling skips the test.
		if(Boolean.valueOf(params.getString("ENABLE_PROXY"))){ // No I18N
			try{
				ProxyHandler.testConnection(params);
			}catch(Exception e){
				logger.log(Level.INFO, " ", e); //No i18N
				if(e instanceof IllegalArgumentException){
					// A null message from an IllegalArgumentException is read as no credentials
					// given; any other message means wrong credentials.
					boolean isAuthRequired = (e.getMessage() == null);
					CommonUtil.setResponseJSON(response, isAuthRequired ? errorHandler.getErrorResponse(ADSProxyAPIErrorHandler.AUTHENTICATION_REQUIRED).toString() : errorHandler.getErrorResponse(ADSProxyAPIErrorHandler.INVALID_AUTHENTICATION).toString());
				}else{
					CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse(ADSProxyAPIErrorHandler.PROXY_SERVER_DOWN).toString());	
				}
				return;
			}
		}
		try{	
			ProxyHandler.setProxySettings(params);		
			JSONObject result = new JSONObject();
			result.put("STATUS","SUCCESS"); //No I18N
			// Sync to subscribers runs on a separate thread, so the SUCCESS response does not wait
			// for it and sync failures are only logged.
			Thread dbSyncThread = new Thread() {
				public void run(){
					try {
						String moduleName = "ADSProxySettings";	//No I18N
						DBSyncModulesContainer.publishExistingData(moduleName);
						DBSynchronizer.syncWithSubscribers();
					} catch(Exception ex) {
						logger.log(Level.INFO, "Unable to perform DBSync ", ex); //No i18N
					}
				}
			};
			dbSyncThread.start();
			CommonUtil.setResponseJSON(response, result.toString());
		}	catch(Exception e){
				logger.log(Level.INFO, " ", e); //No i18N
				CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse(ADSProxyAPIErrorHandler.UPDATE_FAILED).toString());
				return;
			}
	}
	
	/**
	 * Accepts ENABLE_PROXY only as true or false, ignoring case; anything else, or a missing
	 * value, is INVALID_PARAMETERS. Enabling requires SERVER_NAME and PORT. Disabling blanks them,
	 * and missing credentials default to empty strings.
	 */
	private static void validateUpdateParams(JSONObject proxySettings) throws Exception{
		String enable = (proxySettings.has("ENABLE_PROXY") ? proxySettings.getString("ENABLE_PROXY"):"");// No I18N
		enable = (!enable.equalsIgnoreCase("true")&&!enable.equalsIgnoreCase("false")) ? "" : enable; 
		String port = (proxySettings.has("PORT") ? proxySettings.getString("PORT"):"");// No I18N 
		String serverName = (proxySettings.has("SERVER_NAME") ? proxySettings.getString("SERVER_NAME"):"");// No I18N
		if(enable.isEmpty() || (enable.equalsIgnoreCase("true") && (serverName.isEmpty()||port.isEmpty()))){					//No I18N
			throw new Exception(ADSProxyAPIErrorHandler.INVALID_PARAMETERS);
		}
		if(enable.equalsIgnoreCase("false")){//No I18N
			proxySettings.put("SERVER_NAME","");//No I18N
			proxySettings.put("PORT","");//No I18N
		}	
		if(!proxySettings.has("USER_NAME"))//No I18N
			proxySettings.put("USER_NAME", "");//No I18N
		if(!proxySettings.has("PASSWORD"))//No I18N
			proxySettings.put("PASSWORD", "");//No I18N
	}
	
	/**
	 * This method is used to parse the proxy settings in request object into JSONObject.
	 * @param request HttpServletRequest
	 * @return Details in JSONObject.
	 * @throws JSONException JSONException while parsing details.
	 * */
	private static JSONObject parseDetails(HttpServletRequest request) throws JSONException {
		// With no PROXY_SETTINGS parameter an empty object is returned, which then fails
		// validation.
		JSONObject params = new JSONObject();
		if(request.getParameter("PROXY_SETTINGS") != null) {		
			params = new JSONObject(request.getParameter("PROXY_SETTINGS")); //No I18N		
		}	
		return params;
	}

}
