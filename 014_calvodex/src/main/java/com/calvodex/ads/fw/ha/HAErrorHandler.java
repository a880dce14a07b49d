/*
 * Turns a high-availability result code into a small JSON status object that callers can return or
 * merge into a larger reply. The one-argument form starts from a fresh object. The two-argument
 * form writes into the object it is given and returns that same instance, so several results can
 * be collected in one object. Each recognised code sets a status word (success, error or warning)
 * and echoes the code as the message under one of three key pairs. Any unrecognised code becomes a
 * generic error.
 */
package com.calvodex.ads.fw.ha;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds only static members and keeps no per-call state, so callers use it without creating an
 * instance.
 */
public class HAErrorHandler extends HAConstants 
{
	/**
	 * Looked up by name, so it is the same logger that any other code asking for "ADSLogger" gets.
	 * Every call writes one INFO line here, and caught failures go to SEVERE.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Same as passing a null status, so the result is a new object holding only the keys for
	 * errorCode. For example, "ads_admin_product_settings_ha_disabled" gives CLUSTER_STATUS
	 * success and CLUSTER_MESSAGE ads_admin_product_settings_ha_disabled.
	 */
	public static JSONObject getStatusMsg(String errorCode )
	{
		return getStatusMsg(null, errorCode);
	}
	
	/**
	 * Mutates status in place and returns it. Codes match case-insensitively but otherwise
	 * exactly, so at most one branch runs. put replaces any earlier value under the same key and
	 * leaves other keys alone. The stored message is always the lowercase literal from the branch,
	 * not the caller's spelling: "ADS_ADMIN_PRODUCT_SETTINGS_HA_MASTER_DOWN" stores
	 * "ads_admin_product_settings_ha_master_down".
	 */
	public static JSONObject getStatusMsg(JSONObject status, String errorCode )
	{
		// Lets callers pass null instead of an object. Without this, the first put would throw,
		// the catch would swallow it, and null would be returned.
		if( status == null )
		{
			status=new JSONObject();
		}

		// Runs before any check, so even a null or unknown code is logged. String concatenation
		// turns null into the text null rather than failing.
		logger.log( Level.INFO, "HAErrorHandler.getStatusMsg() - > "+errorCode);
		
		// A null errorCode throws NullPointerException at the first equalsIgnoreCase. That lands
		// in the catch below, so the caller gets back status with no keys added rather than an
		// exception.
		try
		{
			// Codes from here through the native-client check share the CLUSTER_STATUS and
			// CLUSTER_MESSAGE pair. Among them, only the enabled and disabled results count as
			// success.
			if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_enabled") )
			{
						status.put("CLUSTER_STATUS", "success" );
						status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_enabled" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_disabled") )
			{
				// Disabled also reports success in the cluster pair. This differs from the
				// settings_disabled code further down, which writes STATUS and MESSAGE instead.
				status.put("CLUSTER_STATUS", "success" );
				status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_disabled" );
			
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_not_supported_master") )
			{
							// Every cluster branch from here on reports error, and only the
							// message tells the cases apart. A code with no branch of its own
							// falls through to the generic error at the end.
							status.put("CLUSTER_STATUS", "error" );
							status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_not_supported_master");
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_not_supported_slave") )
			{
						status.put("CLUSTER_STATUS", "error" );
						status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_not_supported_slave" );
			}
			
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_service_not_installed") )
			{
						status.put("CLUSTER_STATUS", "error" );
						status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_service_not_installed" );
					
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_service_not_installed") )
			{
						status.put("CLUSTER_STATUS", "error" );
						status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_service_not_installed" );

			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_not_running_as_service") )
			{
					status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_not_running_as_service" );
			

			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_not_running_as_service") )
			{
						status.put("CLUSTER_STATUS", "error" );
						status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_not_running_as_service" );
					
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_service_not_installed") )
			{
						status.put("CLUSTER_STATUS", "error" );
						status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_service_not_installed" );
					
			}

			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_not_running_as_service") )
			{
				status.put("CLUSTER_STATUS", "error" );
				status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_not_running_as_service" );
			
			}
			
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_service_not_privileged") )
			{
					status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_service_not_privileged" );
				
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_service_not_privileged") )
			{
				status.put("CLUSTER_STATUS", "error" );
				status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_service_not_privileged" );
	
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_service_not_privileged") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_service_not_privileged" );
				
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_down") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_down" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_down") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_down" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_slave_down") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_slave_down" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_master_same") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_master_same" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_virtual_master_same") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_virtual_master_same" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_virtual_slave_same") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_virtual_slave_same" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_wrong_product") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_wrong_product" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_version_error") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_version_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_architecture_error") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_architecture_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_invalid_credential") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_invalid_credential" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_invalid_credential") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_invalid_credential" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_both_invalid_credential") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_both_invalid_credential" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_already_used") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_already_used" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_same_as_master") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_same_as_master" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_same_as_slave") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_same_as_slave" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_pip_range_error") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_pip_range_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_slave_domain_error") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_slave_domain_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_cluster_exists") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_cluster_exists" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_cluster_exists") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_cluster_exists" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_cluster_exception") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_cluster_exception" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_db_connection_error") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_db_connection_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_mssql_native_client_not_installed") )
			{
								status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_mssql_native_client_not_installed" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_child_notification_failed") )
			{
								// This is the only branch that uses NOTIFY_STATUS and
								// NOTIFY_MESSAGE, and the only warning. Because these keys differ
								// from the cluster pair, a caller reusing one status object can
								// hold a cluster result and this notice side by side.
								status.put("NOTIFY_STATUS", "warning" );
					status.put("NOTIFY_MESSAGE", "ads_admin_product_settings_ha_master_child_notification_failed" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_disabled") )
			{
								// Settings results use the plain STATUS and MESSAGE pair. The
								// disabled and configured codes report success, while their not
								// and already variants report error.
								status.put("STATUS", "success" );
					status.put("MESSAGE", "ads_admin_product_settings_ha_settings_disabled" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_not_disabled") )
			{
								status.put("STATUS", "error" );
					status.put("MESSAGE", "ads_admin_product_settings_ha_settings_not_disabled" );
			}	
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_already_disabled") )
			{
								status.put("STATUS", "error" );
					status.put("MESSAGE", "ads_admin_product_settings_ha_settings_already_disabled" );
			}	
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_configured") )
			{
								status.put("STATUS", "success" );
					status.put("MESSAGE", "ads_admin_product_settings_ha_settings_configured" );
			}	
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_not_configured") )
			{
				status.put("STATUS", "error" );
				status.put("MESSAGE", "ads_admin_product_settings_ha_settings_not_configured" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_settings_already_configured") )
			{
								status.put("STATUS", "error" );
					status.put("MESSAGE", "ads_admin_product_settings_ha_settings_already_configured" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_slave_context_error") )
			{
							// Back to the CLUSTER pair: the context, bind-address, inbuilt
							// database and auth codes all report error.
							status.put("CLUSTER_STATUS", "error" );
					status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_slave_context_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_slave_bindaddress_error") )
			{
				status.put("CLUSTER_STATUS", "error" );
				status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_slave_bindaddress_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_bindaddress_error") )
			{
				status.put("CLUSTER_STATUS", "error" );
				status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_bindaddress_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_slave_bindaddress_error") )
			{
				status.put("CLUSTER_STATUS", "error" );
				status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_slave_bindaddress_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_master_inbuilt_db_mismatch_error") )
			{
				status.put("CLUSTER_STATUS", "error" );
				status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_master_inbuilt_db_mismatch_error" );
			}
			else if( errorCode.equalsIgnoreCase("ads_admin_product_settings_ha_config_auth_error") )
			{
				status.put("CLUSTER_STATUS", "error" );
				status.put("CLUSTER_MESSAGE", "ads_admin_product_settings_ha_config_auth_error" );
			}
			else
			{
							// Any code that no branch matched gets the generic exception message
							// under STATUS and MESSAGE. This overwrites whatever those keys held
							// in a passed-in object.
							status.put("STATUS", "error" );
					status.put("MESSAGE", "ads_admin_product_settings_ha_exception" );
			}
		}
		catch( Exception e )
		{
			// Only the exception message is logged, not the stack trace. The method still returns
			// normally, with status as it stood when the exception was raised.
			logger.log(Level.SEVERE, e.getMessage() );
		}

		// Returns the same instance that was passed in, or the one created above, so the caller's
		// own reference already shows the new keys.
		return status;
	}

}
