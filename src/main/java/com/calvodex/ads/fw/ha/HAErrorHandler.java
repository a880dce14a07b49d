/*
 * Turns an HA message key into a status JSON object that the caller can return. The one-argument
 * form starts from a new empty object; the two-argument form writes into the object the caller
 * passes in and returns that same object. A case-insensitive if/else chain picks the keys to set:
 * cluster setup keys fill CLUSTER_STATUS and CLUSTER_MESSAGE, the child-notification key fills
 * NOTIFY_STATUS and NOTIFY_MESSAGE, the disable and configure keys fill STATUS and MESSAGE, and
 * any other key gives STATUS "error" with MESSAGE "ads_admin_product_settings_ha_exception".
 */
package com.calvodex.ads.fw.ha;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HAErrorHandler extends HAConstants{
	
	/**
	 * One logger, named "ADSLogger", shared by every call; it logs each key received at INFO and
	 * any exception at SEVERE.
	 */
	private static Logger logger=Logger.getLogger("ADSLogger");
	
	/**
	 * Passes null as the status so the two-argument method starts from a new empty JSONObject.
	 */
	public static JSONObject getStatusMsg(String errorCode) {
		return getStatusMsg(null,errorCode);
	}	
	
	/**
	 * Puts at most two keys into the object and leaves the rest as they are; a key that is already
	 * there is replaced. Because the groups use different key names, one object can gather several
	 * results: calling first with "ads_admin_product_settings_ha_master_down" and then with
	 * "ads_admin_product_settings_ha_master_child_notification_failed" leaves CLUSTER_STATUS
	 * "error" and NOTIFY_STATUS "warning" side by side.
	 */
	public static JSONObject getStatusMsg(JSONObject status,String errorCode){
		// A null status gives a fresh object; otherwise the caller's own object is changed, so the
		// caller sees these changes even if it ignores the return value.
		JSONObject statusMsg = (status==null) ? new JSONObject():status;
		logger.log(Level.INFO,"HAErrorHandler.getStatusMsg() - > "+errorCode);		
		// A null errorCode fails the first equalsIgnoreCase call with a NullPointerException,
		// which the catch below logs, so the object comes back without changes.
		try{						
			// The match ignores case, but the stored message is always the lowercase literal:
			// "ADS_ADMIN_PRODUCT_SETTINGS_HA_ENABLED" matches here and puts
			// "ads_admin_product_settings_ha_enabled".
			if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_enabled"))
			{
				statusMsg.put("CLUSTER_STATUS", "success");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_enabled");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_disabled"))
			{
				statusMsg.put("CLUSTER_STATUS", "success");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_disabled");
			}			
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_not_supported_master"))
			{
				// From here on, the cluster keys put CLUSTER_STATUS "error" and echo the key in
				// lowercase as CLUSTER_MESSAGE; only the enabled and disabled keys above give
				// "success".
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_not_supported_master");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_not_supported_slave"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_not_supported_slave");
			}					
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_service_not_installed"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_service_not_installed");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_service_not_installed"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_service_not_installed");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_not_running_as_service"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_not_running_as_service");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_service_not_installed"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_service_not_installed");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_not_running_as_service"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_not_running_as_service");
			}			
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_down"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_down");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_down"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_down");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_master_same"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_master_same");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_wrong_product"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_wrong_product");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_version_error"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_version_error");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_architecture_error"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_architecture_error");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_invalid_credential"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_invalid_credential");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_already_used"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_already_used");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_same_as_master"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_same_as_master");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_same_as_slave"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_same_as_slave");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_range_error"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_range_error");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_slave_domain_error"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_slave_domain_error");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_cluster_exists"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_cluster_exists");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_cluster_exists"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_cluster_exists");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_cluster_exception"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_cluster_exception");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_mssql_native_client_not_installed"))
			{
				statusMsg.put("CLUSTER_STATUS", "error");
				statusMsg.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_mssql_native_client_not_installed");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_child_notification_failed"))
			{
				// The only branch that gives "warning", and it uses the NOTIFY_ keys, so it can
				// sit next to a CLUSTER_ result in the same object without overwriting it.
				statusMsg.put("NOTIFY_STATUS", "warning");
				statusMsg.put("NOTIFY_MESSAGE", "ads_admin_product_settings_ha_master_child_notification_failed");
			}			
			/*for Disabling settings*/
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_disabled"))
			{
				// The disable and configure results use the plain STATUS and MESSAGE keys; only
				// "settings_disabled" and "settings_configured" are "success", and their "not" and
				// "already" forms are "error".
				statusMsg.put("STATUS", "success");
				statusMsg.put("MESSAGE", "ads_admin_product_settings_ha_settings_disabled");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_not_disabled"))
			{
				statusMsg.put("STATUS", "error");
				statusMsg.put("MESSAGE", "ads_admin_product_settings_ha_settings_not_disabled");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_already_disabled"))
			{
				statusMsg.put("STATUS", "error");
				statusMsg.put("MESSAGE", "ads_admin_product_settings_ha_settings_already_disabled");
			}
			/*for Configuring settings*/
			
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_configured"))
			{
				statusMsg.put("STATUS", "success");
				statusMsg.put("MESSAGE", "ads_admin_product_settings_ha_settings_configured");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_not_configured"))
			{
				statusMsg.put("STATUS", "error");
				statusMsg.put("MESSAGE", "ads_admin_product_settings_ha_settings_not_configured");
			}
			else if(errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_already_configured"))
			{
				statusMsg.put("STATUS", "error");
				statusMsg.put("MESSAGE", "ads_admin_product_settings_ha_settings_already_configured");
			}
			else
			{
				// Any key not matched above, including an empty string, ends here with the general
				// exception message, so STATUS is always filled when no branch matches.
				statusMsg.put("STATUS", "error");
				statusMsg.put("MESSAGE", "ads_admin_product_settings_ha_exception");
			}
		}catch(Exception e){
			// Only the exception message is logged; the caller still gets the object, holding
			// whatever was put before the failure.
			logger.log(Level.SEVERE,e.getMessage());
		}
		// The returned object is the one passed in when status was not null, or the new one made
		// at the start.
		return statusMsg;
	}
}
