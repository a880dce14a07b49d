/*
 * Turns a high-availability status code into entries on a JSON status object that the caller can
 * return or merge. The one-argument form passes null to the two-argument form, which then starts
 * from a new JSONObject; otherwise the caller's object is filled in place and handed back. Codes
 * are matched ignoring case, and each known code is written back as its own message under one of
 * three key pairs (CLUSTER_*, NOTIFY_* or STATUS/MESSAGE) with a success, warning or error status.
 * Any code not matched falls back to a generic error message.
 */
package com.calvodex.ads.fw.ha;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HAErrorHandler extends HAConstants{
	
	/**
	 * Logger.getLogger returns the same named logger to every caller in the JVM, so these messages
	 * go wherever other code sends "ADSLogger" output.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public HAErrorHandler() {
	}
	
	/**
	 * Passing null makes the two-argument form build and return a fresh JSONObject, so callers of
	 * this form never share state.
	 */
	public static JSONObject getStatusMsg(String aErrorCode){
		return getStatusMsg(null, aErrorCode);
	}
	
	/**
	 * The object passed in is changed in place and is the one returned. Because the key pairs
	 * differ, one object can collect several results: a call with a cluster code and then a call
	 * with the notify code leaves both CLUSTER_* and NOTIFY_* keys, while two calls that write the
	 * same pair keep only the later values, since put replaces an existing key.
	 */
	public static JSONObject getStatusMsg(JSONObject aStatus, String aErrorCode){
		
		JSONObject lStatus = aStatus;

		if(lStatus == null){
			lStatus = new JSONObject();
		}
		// The code is logged before any matching, so unknown codes and null values also show up in
		// the log.
		logger.log(Level.INFO,"HAErrorHandler.getStatusMsg() - > "+aErrorCode);
		// A null code makes the first equalsIgnoreCase throw; the catch below logs it and the
		// object comes back with no keys added by this call.
		try{
			// Matching ignores case, so "ADS_ADMIN_PRODUCT_SETTINGS_HA_ENABLED" takes this branch,
			// but the message stored is always the lowercase literal, not the caller's spelling.
			if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_enabled")){
				// Only the enabled and disabled cluster codes report success; every other
				// CLUSTER_MESSAGE branch below sets CLUSTER_STATUS to error.
				lStatus.put("CLUSTER_STATUS", "success");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_enabled");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_disabled")){
				lStatus.put("CLUSTER_STATUS", "success");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_disabled");
			}			
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_not_supported_master")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_not_supported_master");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_not_supported_slave")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_not_supported_slave");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_not_running_as_service")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_not_running_as_service");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_not_running_as_service")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_not_running_as_service");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_down")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_down");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_down")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_down");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_master_same")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_master_same");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_wrong_product")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_wrong_product");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_version_error")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_version_error");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_architecture_error")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_architecture_error");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_invalid_credential")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_invalid_credential");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_already_used")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_already_used");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_same_as_master")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_same_as_master");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_same_as_slave")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_same_as_slave");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_master_range_error")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_master_range_error");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_slave_range_error")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_slave_range_error");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_slave_domain_error")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_slave_domain_error");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_cluster_exists")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_cluster_exists");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_cluster_exists")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_cluster_exists");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_cluster_exception")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_cluster_exception");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_mssql_native_client_not_installed")){
				lStatus.put("CLUSTER_STATUS", "error");
				lStatus.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_mssql_native_client_not_installed");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_child_notification_failed")){
				// This is the only branch that writes NOTIFY_* keys and a warning status, so it
				// can be added next to an earlier CLUSTER_* result without overwriting it.
				lStatus.put("NOTIFY_STATUS", "warning");
				lStatus.put("NOTIFY_MESSAGE", "ads_admin_product_settings_ha_master_child_notification_failed");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_disabled")){
				// The settings codes use the plain STATUS/MESSAGE pair, the same keys as the
				// fallback branch, so a later unmatched code on the same object would replace this
				// result.
				lStatus.put("STATUS", "success");
				lStatus.put("MESSAGE", "ads_admin_product_settings_ha_settings_disabled");
			}			
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_not_disabled")){
				lStatus.put("STATUS", "error");
				lStatus.put("MESSAGE", "ads_admin_product_settings_ha_settings_not_disabled");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_already_disabled")){
				lStatus.put("STATUS", "error");
				lStatus.put("MESSAGE", "ads_admin_product_settings_ha_settings_already_disabled");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_configured")){
				lStatus.put("STATUS", "success");
				lStatus.put("MESSAGE", "ads_admin_product_settings_ha_settings_configured");
			}			
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_not_configured")){
				lStatus.put("STATUS", "error");
				lStatus.put("MESSAGE", "ads_admin_product_settings_ha_settings_not_configured");
			}
			else if(aErrorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_already_configured")){
				lStatus.put("STATUS", "error");
				lStatus.put("MESSAGE", "ads_admin_product_settings_ha_settings_already_configured");
			}
			else{
				lStatus.put("STATUS", "error");
				lStatus.put("MESSAGE", "ads_admin_product_settings_ha_exception");
			}
		}
		catch(Exception e){
			// Only the exception message is logged, at SEVERE, and the method still returns the
			// object with whatever keys were set before the failure.
			logger.log(Level.SEVERE,e.getMessage());
		}
		// The return value is the caller's own instance when one was given, so the caller may use
		// either it or the returned reference.
		return lStatus;
	}
	
}
