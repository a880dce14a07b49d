/*
 * Serves the integration-settings screens: each public handler reads servlet parameters, delegates
 * to IntegrationHandler, writes the result as JSON through CommonUtil.setResponseJSON and returns
 * null, so the response body is the only output. save and remove share one path:
 * processProductSettingsParams turns the request into a settings JSON, and any exception from
 * parsing or from the handler becomes an ERROR_STATUS reply via handleIntegrationFailure. The
 * read-only handlers differ on failure: some still write an empty array or object, others only log
 * and write nothing.
 */
package com.calvodex.ads.fw.integration;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationSettingsAPI implements IntegrationConstants {

	public static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * volatile so a thread that sees a non-null instance in getInstance also sees it fully
	 * constructed.
	 */
	private static volatile IntegrationSettingsAPI instance = null;

	/**
	 * Double-checked locking: the unsynchronized first test skips the lock once the instance
	 * exists, and the second test inside the lock stops two racing threads from each creating one.
	 */
	public static IntegrationSettingsAPI getInstance() {
		if (instance == null) {
			synchronized (IntegrationSettingsAPI.class) {
				if (instance == null) {
					instance = new IntegrationSettingsAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * This method will save integration input as JSON Object and call integration
	 * handler with the JSON
	 * 
	 * @param request
	 * @param response
	 * @return String
	 */

	public String save(HttpServletRequest request, HttpServletResponse response) {
		JSONObject productSettings = new JSONObject();
		JSONObject statusObj = null;
		try {
			productSettings = processProductSettingsParams(request);
			statusObj = IntegrationHandler.save(productSettings);
		} catch (Exception e) {
			// Covers both bad input, such as a non-numeric PORT, and handler failures; the reply
			// then carries only the ERROR_STATUS entry.
			statusObj = handleIntegrationFailure(e,productSettings);
		}
		CommonUtil.setResponseJSON(response, statusObj);
		return null;
	}

	/**
	 * This method will remove integration and call integration handler
	 * 
	 * @param request
	 * @param response
	 * @return String
	 */
	public String remove(HttpServletRequest request, HttpServletResponse response) {
		JSONObject productSettings = new JSONObject();
		JSONObject statusObj = null;
		try {
			productSettings = processProductSettingsParams(request);
			statusObj = IntegrationHandler.remove(productSettings);
		} catch (Exception e) {
			statusObj = handleIntegrationFailure(e, productSettings);
		}
		CommonUtil.setResponseJSON(response, statusObj);
		return null;
	}

	/**
	 * This method will Enable/disable integration and call integration handler
	 * 
	 * @param request
	 * @param response
	 * @return String
	 * @throws JSONException
	 */
	public String enableDisable(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject statusObj = new JSONObject();
		try {
			// A missing or non-numeric PRODUCT_ID throws NumberFormatException here, and its
			// message becomes the ERROR_STATUS text.
			Long productId = Long.parseLong(request.getParameter("PRODUCT_ID"));
			// Any value other than "true" in any case, including an absent parameter, disables the
			// integration.
			boolean isEnabled = "true".equalsIgnoreCase(request.getParameter("IS_ENABLED"));
			statusObj = IntegrationHandler.enableDisable(productId, isEnabled);
		} catch (Exception e) {
			// The raw exception message is used here, not a message key as in
			// handleIntegrationFailure.
			statusObj.put(IntegrationConstants.STATUS.ERROR_STATUS, e.getMessage());
		}
		CommonUtil.setResponseJSON(response, statusObj);
		return null;
	}

	/**
	 * This method will call Integration handler to synchronize now
	 * 
	 * @param request
	 * @param response
	 * @return String
	 */
	public String synchronizeNow(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONArray synchronizedProducts = IntegrationHandler.synchronize(rb);
			CommonUtil.setResponseJSON(response, synchronizedProducts.toString());
		} catch (Exception e) {
			// On failure nothing is written, so the client gets an empty body rather than a JSON
			// error.
			logger.log(Level.INFO, "Exception occurred in Integration synchronizeNow()", e);
		}
		return null;
	}

	/**
	 * This method will return the getIntegrationSettings()
	 * 
	 * @param request
	 * @param response
	 * @return String
	 */
	public String getIntegrationSettings(HttpServletRequest request, HttpServletResponse response) {
		// Pre-set to an empty array so that a handler failure still writes "[]".
		JSONArray integrationSettings = new JSONArray();
		try {
			integrationSettings = IntegrationHandler.getIntegrationSettings();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occured in getIntegrationSettings()", ex);
		}
		CommonUtil.setResponseJSON(response, integrationSettings.toString());
		return null;
	}

	/**
	 * This method will return the getIntegratedProducts()
	 * 
	 * @param request
	 * @param response
	 * @return String
	 */
	public String getIntegratedProducts(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject integratedProducts = IntegrationHandler
					.getIntegratedProducts(JumpToHandler.getProductSettingsWOP(request, false), rb);
			CommonUtil.setResponseJSON(response, integratedProducts);
		} catch (Exception e) {
			// As in synchronizeNow, a failure is only logged and leaves the response body empty.
			logger.log(Level.INFO, "Exception occurred in Integration getIntegratedProducts().", e);
		}
		return null;
	}

	/**
	 * This method will return the getIntegratedProductsStatus()
	 * 
	 * @param request
	 * @param response
	 * @return String
	 */
	public String getIntegratedProductsStatus(HttpServletRequest request, HttpServletResponse response) {
		// Starts empty so that, unlike getIntegratedProducts, a failure still writes "{}".
		JSONObject integratedProducts = new JSONObject();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			integratedProducts = IntegrationHandler
					.getIntegratedProductStatus(JumpToHandler.getProductSettingsWOP(request, false), rb);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred in Integration getIntegratedProductStatus().", e);
		}
		CommonUtil.setResponseJSON(response, integratedProducts);
		return null;
	}
	
    public void saveCustomProduct(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
            // When the multipart result has a REQUEST_ITEMS list, the logo is taken from its
            // "logoimage" item; otherwise it is read from the raw request under the same name.
            JSONObject fileJson = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List) requestParams.get("REQUEST_ITEMS"), "logoimage") : FileUtil.getFileFromRequest(request, "logoimage");
            // Only the REQUEST_PARAMS sub-object goes to the handler; getJSONObject throws if it
            // is missing, which lands in the catch below.
            JSONObject statusObj = IntegrationHandler.saveCustomProduct(requestParams.getJSONObject("REQUEST_PARAMS"),fileJson);
            CommonUtil.setResponseJSON(response, statusObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred in Integration saveCustomProducts().", e);
            JSONObject errorObj = new JSONObject();
            errorObj.put(IntegrationConstants.STATUS.ERROR_STATUS, e.getMessage());
            CommonUtil.setResponseJSON(response, errorObj);
        }
    }
	
	
	/**
	 * Returns the productSettings with parameters needed for
	 * integration/uninstallation etc
	 * 
	 * @param request
	 * @return productSettings
	 * @throws Exception
	 */
	public JSONObject processProductSettingsParams(HttpServletRequest request) throws Exception {
		JSONObject productSettings = new JSONObject();
		// PORT is required: a missing or non-numeric value makes Integer.parseInt throw, and save
		// and remove pass that exception to handleIntegrationFailure.
		int port = Integer.parseInt(request.getParameter("PORT"));
        String updateType = (String) request.getParameter(ProductSettings.UPDATE_TYPE);
        String username = request.getParameter("USERNAME");
        String password = request.getParameter("PASSWORD");
        // A blank PRODUCT_ID becomes null; org.json's put removes a key given null, so the
        // settings then have no PRODUCT_ID entry.
        Long productId = StringUtil.isNullOrEmpty(request.getParameter(PRODUCT_ID)) ? null : Long.parseLong(request.getParameter(PRODUCT_ID));        
		
		productSettings.put(ProductSettings.HOST, request.getParameter(ProductSettings.HOST));
		productSettings.put(ProductSettings.PORT, port);
		productSettings.put(ProductSettings.UPDATE_TYPE, updateType);
		productSettings.put(ProductSettings.PROTOCOL, request.getParameter(ProductSettings.PROTOCOL));
		productSettings.put(ProductSettings.CONTEXT, request.getParameter(ProductSettings.CONTEXT));
		productSettings.put(ProductSettings.IS_ENABLED, request.getParameter(ProductSettings.IS_ENABLED));
		productSettings.put(ProductSettings.USERNAME, username);
		productSettings.put(ProductSettings.PASSWORD, password);
		productSettings.put(ProductSettings.INTEGRATED_PRODUCT_NAME, CommonUtil.getProductName());
		productSettings.put(ProductSettings.MTCALL, request.getParameter(ProductSettings.MTCALL));
		// These four entries describe how this server was reached, taken from the request itself
		// rather than from form parameters like HOST, PORT, PROTOCOL and CONTEXT.
		productSettings.put(ProductSettings.REQUEST_SCHEME, request.getScheme());
		productSettings.put(ProductSettings.REQUEST_SERVER_NAME, request.getServerName());
		productSettings.put(ProductSettings.REQUEST_PORT, request.getServerPort());
		productSettings.put(ProductSettings.REQUEST_CONTEXT, request.getContextPath());
		productSettings.put(ProductSettings.PRODUCT_ID,productId);
		return productSettings;
	}
	
	/**
	 * Turns an exception into a status JSON whose ERROR_STATUS holds a message key or text. The
	 * message is first parsed as JSON: ERROR_CODE "00001000" maps to the super-admin credential
	 * key, otherwise STATUS_MESSAGE is used, so a JSON message with neither field gives null and
	 * the returned object has no ERROR_STATUS entry. A plain message, e.g. For input string: "x",
	 * fails parsing and takes the catch path.
	 */
	public  JSONObject  handleIntegrationFailure(Exception e,JSONObject productSettings){
		
		String error_code=null;
		Properties errorprop =null;
		try
		{
			JSONObject obj=new JSONObject(e.getMessage());
			if(obj.optString("ERROR_CODE").equals("00001000"))
					error_code="ads.admin.integration_settings.message.super_admin_credential";
			else
					error_code = obj.optString("STATUS_MESSAGE",null);
		}
		catch(Exception ex)
		{
			// The failure message is not JSON; look it up as an error code instead
			errorprop = new RestAPIErrorHandlerImpl().getErrorProperties(e.getMessage());
			// With no properties found for the message, the raw message itself becomes the
			// ERROR_STATUS value.
			error_code =errorprop!=null? errorprop.getProperty("STATUS_MESSAGE"):e.getMessage();
		}
		JSONObject statusObj=new JSONObject();
		statusObj.put(STATUS.ERROR_STATUS, error_code); 
		return statusObj;
	}

}
