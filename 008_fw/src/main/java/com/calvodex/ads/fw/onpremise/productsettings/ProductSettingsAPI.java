/*
 * Handles admin requests for product settings and privacy settings through one lazily created
 * shared instance. The methods delegate to ProductHandler or ADSBackupPasswordProvider and add the
 * single sign-out, single console and custom SSO values kept outside the settings row. They map
 * ProductHandler's status keys to sSTATUS for success, wSTATUS for sync warnings and eSTATUS for
 * errors. unspecified and update store data as request attributes and return the view name
 * "productSettings"; the other methods write JSON to the response and return null.
 */
package com.calvodex.ads.fw.onpremise.productsettings;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.backup.ADSBackupPasswordProvider;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSettingsAPI {
	private Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile ProductSettingsAPI instance = null;

	private ProductSettingsAPI(){}

	public static ProductSettingsAPI getInstance(){
		if(instance == null){
			synchronized (ProductSettingsAPI.class) {
				if(instance == null){
					instance = new ProductSettingsAPI();
				}
			}
		}

		return instance;
	}

	public String unspecified(HttpServletRequest request, HttpServletResponse response){
		String isSingleConsoleEnabled = null;
		try{
			JSONObject productSettings = ProductHandler.getSettings(request);
			// The attribute holds the same object, so the keys added below still show up in it.
			request.setAttribute("PRODUCT_SETTINGS", productSettings);
			productSettings.put("ENABLE_SINGLE_SIGNOUT",String.valueOf(SSOutHandler.isSSOutEnabled()));
			// Normalised, so a null or unexpected central value shows as "false".
			isSingleConsoleEnabled= "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE"))? "true":"false";
			productSettings.put("ENABLE_SINGLE_CONSOLE",isSingleConsoleEnabled);
			logger.log(Level.INFO, "Product settings fetched from XML and DB successfully");
		}catch (Exception e) {
			e.printStackTrace();
		} 

		return "productSettings";
	}

	public String update(HttpServletRequest request, HttpServletResponse response){
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject result = ProductHandler.updateSettings(request);
			// Every branch stores the bundle text for the key; only the success key goes to
			// sSTATUS, and every other key goes to eSTATUS. unspecified then reloads the stored
			// settings for the page.
			String status =result.optString("STATUS",null);
			if(status.equalsIgnoreCase("ads.admin.product_settings.successful_updated")){
				request.setAttribute("sSTATUS", rb.getString(status));
			} else if (status.equalsIgnoreCase("ads.admin.product_settings.connection.select_protocol.http_used")){
				request.setAttribute("eSTATUS",rb.getString(status));
			} else if(status.equalsIgnoreCase("ads.admin.product_settings.single_sign_out_and_single_console_not_updated")){
				request.setAttribute("eSTATUS",rb.getString(status));
			} else if(status.equalsIgnoreCase("ads.admin.product_settings.single_sign_out_not_updated")){
				request.setAttribute("eSTATUS",rb.getString(status));
			} else if(status.equalsIgnoreCase("ads.admin.product_settings.single_console_not_updated")){
				request.setAttribute("eSTATUS",rb.getString(status));
			}else {
				request.setAttribute("eSTATUS",rb.getString(status));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return unspecified(request,response);

	}

	public String getProductSettings(HttpServletRequest request, HttpServletResponse response) {
		String isSingleConsoleEnabled = null;
		String isCustomSSOEnabled = null;
		boolean showSingleSignOn = false;
		try{
			JSONObject productSettings = ProductHandler.getSettings(request);
			productSettings.put("ENABLE_SINGLE_SIGNOUT", String.valueOf(SSOutHandler.isSSOutEnabled()));
			isSingleConsoleEnabled = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE"))? "true":"false";
			productSettings.put("ENABLE_SINGLE_CONSOLE", isSingleConsoleEnabled);
			isCustomSSOEnabled = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("CUSTOM_SSO"))?"true":"false";
			productSettings.put("ENABLE_SINGLE_SIGNON", isCustomSSOEnabled);
			// This is the same test ProductHandler.updateSettings uses, so the page offers sign-on
			// only when an update would handle it.
			showSingleSignOn	 = (CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON") != null && CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON").equalsIgnoreCase("true"))? true:false;
			productSettings.put("SHOW_SINGLE_SIGNON", showSingleSignOn);
			CommonUtil.setResponseText(response, productSettings.toString());
			logger.log(Level.INFO, "Product settings fetched from XML and DB successfully");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	public String updateSettings(HttpServletRequest request, HttpServletResponse response)throws JSONException{
		JSONObject responseStatus = new JSONObject();
		JSONObject result ;
		try {
			result = ProductHandler.updateSettings(request);
			String status = result.optString("STATUS",null);
			// Sync failures are forwarded whenever present, whatever the status.
			JSONArray syncResult = result.has("SYNC_STATUS")?result.getJSONArray("SYNC_STATUS"):new JSONArray();
			if(syncResult.length() > 0){
				responseStatus.put("SYNC_STATUS", syncResult);
			}
			// The combined sync failure key goes to wSTATUS, while the general sync_failure key
			// set by ProductHandler reaches the final branch and lands in eSTATUS.
			if(status.equalsIgnoreCase("ads.admin.product_settings.successful_updated")){ 
				responseStatus.put("sSTATUS", status);
			} else if (status.equalsIgnoreCase("ads.admin.product_settings.single_sign_out_and_single_console_sync_failure")){
				responseStatus.put("wSTATUS",status);
			}
			else if (status.equalsIgnoreCase("ads.admin.product_settings.single_sign_out_sync_failure")){
				responseStatus.put("wSTATUS",status);
			}
			else if (status.equalsIgnoreCase("ads.admin.product_settings.single_console_sync_failure")){
				responseStatus.put("wSTATUS",status);
			} else if (status.equals("ads.admin.product_settings.connection.incorrect_keystore_password")){
				responseStatus.put("eSTATUS", status);
			} else {
				responseStatus.put("eSTATUS",status);
			} 
		} catch (Exception e) {
			// The response is still written below, with this text as the error.
			responseStatus.put("eSTATUS", "Failed to save the settings");
			e.printStackTrace();
		}

		CommonUtil.setResponseText(response, responseStatus.toString());
		return null;
	}
	
	public String getPrivacySettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject jsonResponse = new JSONObject();
		try {
			
			String defaultPassword = ADSBackupPasswordProvider.getDefaultPassword();
			String currentPassword = ADSBackupPasswordProvider.getPassword();
			boolean isBackupPwdChanged = false;
			// Only whether the password differs from the default is reported; neither password is
			// put in the response.
			if(!defaultPassword.equals(currentPassword)) {
				isBackupPwdChanged = true;
			}
			
			jsonResponse.put("IS_DB_BACKUP_PASSWORD_CHANGED", isBackupPwdChanged);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		CommonUtil.setResponseJSON(response, jsonResponse);
		return null;
	}
	
	
	public String updatePrivacySettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject jsonResponse = new JSONObject();
		
		try {
			// Boolean.parseBoolean gives false for an absent parameter, so the custom password
			// branch runs then.
			boolean useDefaultBackupPwd = Boolean.parseBoolean(request.getParameter("USE_DEFAULT_DB_BACKUP_PWD"));
			
			if(useDefaultBackupPwd) {
				ADSBackupPasswordProvider.setPassword(ADSBackupPasswordProvider.getDefaultPassword());
				jsonResponse.put("sSTATUS", "ads.admin.privacy_settings.success");
			} else {
				String password = request.getParameter("DB_BACKUP_PASSWORD");
				// A custom password needs at least 8 characters; e.g. "abc12345" is stored, while
				// "abc1234" gets the invalid key and nothing is stored.
				if (password != null && password.length() >= 8) {
					ADSBackupPasswordProvider.setPassword(password);
					jsonResponse.put("sSTATUS", "ads.admin.privacy_settings.success");
				}else {
					jsonResponse.put("eSTATUS", "ads.admin.privacy_settings.invalid_db_bkp_password");
				}
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "", e);
			jsonResponse.put("eSTATUS", "ads.admin.privacy_settings.error");
		}
		
		CommonUtil.setResponseJSON(response, jsonResponse);
		return null;
	}

}
