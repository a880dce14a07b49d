/*
 * Sets up, tears down and maintains a two-node high-availability pair from the admin side. It
 * sends MTCALL requests to each node's cluster servlet and reads the STATUS field of the JSON
 * replies. One settings JSONObject is passed through the calls and also serves as shared state:
 * isServerUp writes each node's base URL into it, and later checks add domain details, local IPs,
 * DB properties, DB_CONF and wrapper properties, which later requests forward as base64-encoded
 * CLUSTER_SETTINGS. So isServerUp must run for a node before any helper that looks up that node's
 * _SERVER_URL. enableCluster validates both nodes, creates the cluster on the master and then the
 * slave, and removes the master's cluster again if the slave fails; disableCluster deletes in the
 * same order.
 */
package com.calvodex.ads.fw.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HAClusterHandler extends HAConstants {
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Maps a product name to the servlet path that carries that product's base64 credential query.
	 * setHACredential fills it and constructURL(url, productName) reads it. It is a static
	 * Hashtable, so entries last for the life of the class and single put and get calls are
	 * synchronized.
	 */
	public static Hashtable clusterApiHash = new Hashtable();
	
	/**
	 * 
	 * This method is used to enable cluster between two products.
	 * @param settings -> Contains HA settings send by Admin
	 * @return statusMsg -> Contains the status of enabling operation.
	 * @throws Exception
	 */

	public static JSONObject enableCluster(JSONObject settings) throws Exception {
		// Collects the keys reported by a failing validation or creation step; the caller gets it
		// back when any step fails.
		JSONObject statusMsg = new JSONObject();

		if (validateClusterSettings(settings, statusMsg)) {
			logger.log(Level.INFO, "HAClusterHandler.enableCluster(Settings) -> validateClusterSettings passed");
			// The master goes first because its successful reply stores DB_CONF into settings.
			// settings is serialized again for the slave's request, so the slave receives the
			// master's DB configuration.
			if (createCluster("MASTER", settings, statusMsg)) {
				logger.log(Level.INFO, "HAClusterHandler.enableCluster(Settings) -> createCluster for master passed");
				// Wrapper properties are read from the master after its cluster exists and added
				// to settings before the slave request, so the slave is created with them; if the
				// read fails, an empty object is stored.
				settings.put("WRAPPER_PROPS", getWrapperProperties("MASTER", settings));
				if (createCluster("SLAVE", settings, statusMsg)) {
					logger.log(Level.INFO, "HAClusterHandler.enableCluster(Settings) -> createCluster for slave passed");
					statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_enabled");
					// The handshake key is sent only after both nodes succeeded. Its errors are
					// only logged, so they never change the returned status.
					setHandshakeKey(settings);
					if(!notifyChildProducts("MASTER", "ads_admin_product_settings_ha_enabled", settings)) {
						statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_child_notification_failed");
					}
				} else {
					// The master's delete reply goes into a separate object so that statusMsg
					// keeps the error that the slave's creation reported.
					JSONObject dStatus = new JSONObject();
					deleteCluster("MASTER", settings, dStatus);
				}
			} /*
			 * End OF createClusterFor MASTER
			 */
		}
		/*
		 * End of ValidateSettings
		 */
		return statusMsg;
	}

	/**
	 * Disables the cluster on master and slave.
	 * 
	 * @param settings
	 * @return status of the disabling operation
	 * @throws Exception 
	 */
	public static JSONObject disableCluster(JSONObject settings) throws Exception {
		// Starts from the generic cluster exception key, which stays only if no branch below
		// replaces it.
		JSONObject statusMsg = HAErrorHandler.getStatusMsg("ads_admin_product_settings_ha_cluster_exception");
		// Stays true unless the master delete reports success. It then decides which node notifies
		// the child products: the master when its delete succeeded, otherwise the slave.
		Boolean masterDown = true;
		JSONObject status = null;
		// Nothing is deleted unless the slave answers; the check also refreshes SLAVE_SERVER_URL
		// in settings.
		if(isServerUp("SLAVE", settings)){
			// When the master is reachable, deleteCluster returns the master's own reply, so
			// STATUS here is its answer. When the master is down, it returns statusMsg carrying
			// the master-down key, which has no success STATUS.
			status = deleteCluster("MASTER", settings, statusMsg);
			if(status.has("STATUS") && status.getString("STATUS").equalsIgnoreCase("success")) {
				masterDown = false;
				logger.log(Level.INFO,"HAClusterHandler.disableCluster(Settings) -> deleteCluster for master passed");
				statusMsg = HAErrorHandler.getStatusMsg("ads_admin_product_settings_ha_disabled");
				if(!notifyChildProducts("MASTER", "ads_admin_product_settings_ha_disabled", settings)) {
					statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_child_notification_failed");
				}
			}
			// The slave delete runs whether or not the master delete succeeded, so an unreachable
			// master does not keep the slave clustered.
			status = deleteCluster("SLAVE", settings, statusMsg);
			if(status.has("STATUS") && status.getString("STATUS").equalsIgnoreCase("success")) {
				logger.log(Level.INFO,"HAClusterHandler.disableCluster(Settings) -> deleteCluster for slave passed");
				statusMsg = HAErrorHandler.getStatusMsg("ads_admin_product_settings_ha_disabled");
				if(masterDown && !notifyChildProducts("SLAVE", "ads_admin_product_settings_ha_disabled", settings)) {
					statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_child_notification_failed");
				}
			} else {
				statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_cluster_exception");
			}
			// AUTH_ERROR is read only from the slave's reply, the last value held in status.
			if(status.has("AUTH_ERROR")){
				statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_config_auth_error");
			}
		} else {
			// With the slave down the cluster is left as it is. The message then tells whether
			// only the slave or both nodes are unreachable.
			statusMsg = HAErrorHandler.getStatusMsg("ads_admin_product_settings_ha_settings_not_disabled");
			if(isServerUp("MASTER", settings)){
				return HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_down");
			} else {
				return HAErrorHandler.getStatusMsg(statusMsg,"ads_admin_product_settings_ha_master_slave_down");
			}
		}
		return statusMsg;
	}

	/**
	 * This function will validate all the given details from settings provided for
	 * cluster creation
	 * 
	 * @param settings
	 * @return true-> All details are valid. false-> details are not valid use
	 *         statusMsg to determine the status details
	 * @throws Exception
	 */
	public static boolean validateClusterSettings(JSONObject settings, JSONObject statusMsg) throws Exception {
		// Checks run in a fixed order. The first one that fails reports its key through
		// HAErrorHandler.getStatusMsg on the caller's statusMsg and returns false. The isServerUp
		// calls must come first because they store MASTER_SERVER_URL and SLAVE_SERVER_URL, which
		// every later remote check uses.
		if (!isServerUp("MASTER", settings)) {
			/*
			 * Check if the server and port combination is up
			 */
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_down");
			return false;
		} else if (!isServerUp("SLAVE", settings)) {
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_down");
			return false;
		} else if (!isSameContext("MASTER", "SLAVE", settings)) {
			/*
			 * If the context name of Master and Slave are same?
			 */
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_slave_context_error");
			return false;
		} else if (isBindAddressConfigured("MASTER", settings)) {
			if (isBindAddressConfigured("SLAVE", settings)) {
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_slave_bindaddress_error");
			} else {
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_bindaddress_error");
			}
			return false;
		} else if (isBindAddressConfigured("SLAVE", settings)) {
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_bindaddress_error");
			return false;
		} else if (isSameHost("MASTER", settings.optString("SLAVE_SERVER_NAME"), settings)) {
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_master_same");
			return false;
		} else if (!validateCredentials("SLAVE", settings) && !validateCredentials("MASTER", settings)) {
			/*
			 * If the admin details is correct for master and slave
			 */
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_both_invalid_credential");
			return false;
		} else if (!validateCredentials("SLAVE", settings) || !validateCredentials("MASTER", settings)) {
			/*
			 * Only one of master and slave accepts the given credentials
			 */
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_invalid_credential");
			return false;
		} else if (!isSameDomain("MASTER", "SLAVE", settings)) {
			/*
			 * Check if both product belongs to same domain
			 */
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_slave_domain_error");
			return false;
		} else if (!isPublicIpInSameNetwork("MASTER", settings) || !isPublicIpInSameNetwork("SLAVE", settings)) {
			/*
			 * Check if Public IP is in same network
			 */
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_pip_range_error");
			return false;
		} else {
			// getServerDetails returns null when the node's version servlet cannot be read or
			// parsed, and that is reported as a node that does not support HA.
			JSONObject masterDetails = getServerDetails("MASTER", settings);
			if (masterDetails == null) {
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_not_supported_master");
				return false;
			}
			// When present, SERVICE_DETAILS is an encrypted JSON string that is decrypted and
			// parsed. Otherwise the service fields are read from the details object itself.
			JSONObject masterServiceDetails = masterDetails.has("SERVICE_DETAILS") ? new JSONObject(CipherUtil.decrypt(masterDetails.getString("SERVICE_DETAILS"))) : masterDetails;
			logger.log(Level.INFO,"HAMaster details : "+masterDetails);
			JSONObject slaveDetails = getServerDetails("SLAVE", settings);
			if (slaveDetails == null) {
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_not_supported_slave");
				return false;
			}
			JSONObject slaveServiceDetails = slaveDetails.has("SERVICE_DETAILS") ? new JSONObject(CipherUtil.decrypt(slaveDetails.getString("SERVICE_DETAILS"))) : slaveDetails;
			logger.log(Level.INFO,"HASlave details : "+slaveDetails);
			 
           // A bundled database must be Postgres. For example, IS_BUNDLED_DB "true" with DB_TYPE
           // "mssql" fails here, while a missing DB_TYPE passes.
           if(masterDetails.optString("IS_BUNDLED_DB").equalsIgnoreCase("true") && masterDetails.has("DB_TYPE") && !masterDetails.getString("DB_TYPE").equalsIgnoreCase("Postgres") ) {
        	   HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_inbuilt_db_mismatch_error");
        	   return false;
           } else if ( !slaveDetails.getString("PRODUCT_NAME").equalsIgnoreCase(masterDetails.getString("PRODUCT_NAME")) ) {
				/*
				 * Salve belongs to valid product
				 */
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_wrong_product");
				return false;
			} else if (masterDetails == null || (!masterDetails.has("HA_SUPPORTED"))
					|| !Boolean.valueOf(masterDetails.getString("HA_SUPPORTED"))) {
				/*
				 * Check whether Master supports HA
				 */
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_not_supported_master");
				return false;
			} else if (slaveDetails == null || (!slaveDetails.has("HA_SUPPORTED"))
					|| !Boolean.valueOf(slaveDetails.getString("HA_SUPPORTED"))) {
				/*
				 * Check whether Slave supports HA
				 */
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_not_supported_slave");
				return false;
			} else if (!slaveDetails.getString("BUILD_NUMBER").equalsIgnoreCase(masterDetails.getString("BUILD_NUMBER"))) {
				/*
				 * Build number of Master and Salve are same
				 */
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_version_error");
				return false;
			} else if (!slaveDetails.getString("BUILD_ARCHITECTURE").equalsIgnoreCase(masterDetails.getString("BUILD_ARCHITECTURE"))) {
				/*
				 * Build Architecture of Master and Salve are same
				 */
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_architecture_error");
				return false;
			} else if (!masterDetails.optBoolean("INSTALLED_AS_SERVICE")) {
				/*
				 * Check whether Master is installed as service
				 */
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_service_not_installed");
				if (!slaveDetails.optBoolean("INSTALLED_AS_SERVICE")) {
					/*
					 * Check whether Slave is installed as service
					 */
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_service_not_installed");
					return false;
				} else {
					// When only the master lacks the service, it is installed there using the
					// slave's SERVICE_CREDENTIAL merged into settings. installService reads
					// DOMAIN_NAME, USER_NAME and PASSWORD from the object it is given. Without
					// that credential the method returns false, with the master-not-installed key
					// already reported.
					if(slaveServiceDetails.has("SERVICE_CREDENTIAL")){
						JSONObject serviceCred = slaveServiceDetails.getJSONObject("SERVICE_CREDENTIAL");
						installService("MASTER",JSONUtil.appendJSON(settings, serviceCred));
					} else {
						return false;
					}
				}
			} else if (!slaveDetails.optBoolean("INSTALLED_AS_SERVICE")) {
				/*
				 * Master is installed as service Check whether Slave is installed as service
				 */
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_service_not_installed");
				// This mirrors the case above: the master's SERVICE_CREDENTIAL is used to install
				// the service on the slave, and false is returned when the master has none.
				if(masterServiceDetails.has("SERVICE_CREDENTIAL")){
					JSONObject serviceCred = masterServiceDetails.getJSONObject("SERVICE_CREDENTIAL");
					installService("SLAVE",JSONUtil.appendJSON(settings, serviceCred));
				} else {
					return false;
				}
			}
			// RUNNING_AS_SERVICE is read from the decrypted service details. When the master is
			// not running as a service the result is false either way; the slave check only
			// decides whether the combined key is added.
			if (!masterServiceDetails.optBoolean("RUNNING_AS_SERVICE")) {
				/*
				 * Check whether master is running as service
				 */
				HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_not_running_as_service");
				if (!slaveServiceDetails.optBoolean("RUNNING_AS_SERVICE")) {
					/*
					 * Check whether sslave is running as service
					 */
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_not_running_as_service");
					return false;
				} else {
					return false;
				}
			} else {
				/*
				 * Check if Master serviced is running with admin privilege
				 */
				Boolean servicePrivileged = masterServiceDetails.optBoolean("SERVICE_ACCOUNT_PRIVILEGED",true);
				if (!servicePrivileged) {
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_service_not_privileged");
					servicePrivileged  = slaveServiceDetails.optBoolean("SERVICE_ACCOUNT_PRIVILEGED",true);
					if (!servicePrivileged) {
						HAErrorHandler.getStatusMsg(statusMsg,"ads_admin_product_settings_ha_service_not_privileged");
					}
					return false;
				} else if (!slaveServiceDetails.optBoolean("RUNNING_AS_SERVICE")) {
					/*
					 * Check whether slave is running as service
					 */
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_not_running_as_service");
					return false;
				} 
				/*
				 * Check if Slave service is running as admin
				 */
				else if (!slaveServiceDetails.optBoolean("SERVICE_ACCOUNT_PRIVILEGED",true)) {
					HAErrorHandler.getStatusMsg(statusMsg,"ads_admin_product_settings_ha_slave_service_not_privileged");
					return false;
				}
				/*
				 * Is Master Running Over MSSQL and slave not running over MSSQL???
				 */
				if(masterDetails.has("DB_TYPE") && masterDetails.getString("DB_TYPE").equalsIgnoreCase("mssql") && 
						slaveDetails.has("DB_TYPE") && !slaveDetails.getString("DB_TYPE").equalsIgnoreCase("mssql") ){
					/*
					 * Check For SQL Server Native Client
					 */
					logger.log(Level.INFO,"Master running in MSSQL but Slave is not So need to check SQL Server Native Client");
					if(!isNativeClientInstalled("SLAVE", settings)){
						HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_mssql_native_client_not_installed");
						return false;
					}
				}
				// For an external non-Postgres database, the slave must be able to connect to it
				if(masterDetails.optString("IS_BUNDLED_DB").equalsIgnoreCase("false") && masterDetails.has("DB_TYPE") && !masterDetails.getString("DB_TYPE").equalsIgnoreCase("Postgres")) {
					// optString gives an empty string when IS_BUNDLED_DB is absent, which skips
					// this block. checkSlaveDBConnection relies on MASTER_LOCAL_IP stored by the
					// network check above, and it leaves DB_PROP in settings.
					if(!checkSlaveDBConnection(settings)) {
						HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_db_connection_error");
						return false;
					}
				}
				
				/*
				 * If cluster is already created
				 */
				if(isClusterExists("MASTER", settings)){
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_cluster_exists");
					return false;
				} else if(isClusterExists("SLAVE", settings)){
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_cluster_exists");
					return false;
				} else if(isSameHost("MASTER", settings.getString("PUBLIC_IP"), settings)){
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_pip_same_as_master");
					return false;					
				} else if(isSameHost("SLAVE", settings.getString("PUBLIC_IP"), settings)){
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_pip_same_as_slave");
					return false;					
				} else if(HAHandler.isPublicIpUsed(settings.getString("PUBLIC_IP"))){
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_pip_already_used");
					return false;					
				}else if(!settings.optString("VIRTUAL_HOST_NAME").equals("") && isSameHost("MASTER", settings.optString("VIRTUAL_HOST_NAME"), settings)) {
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_virtual_master_same");
					return false;					
				}else if(!settings.optString("VIRTUAL_HOST_NAME").equals("") && isSameHost("SLAVE", settings.optString("VIRTUAL_HOST_NAME"), settings)) {
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_virtual_slave_same");
					return false;					
				}
				else {				
					return true;
				}

			}
		}
	}

	/**
	 * Restart the server
	 * 
	 * @param settings
	 * @throws Exception 
	 */
	public static void restartServer(JSONObject settings) throws Exception {
		String mTCall = "restart";
		try {

			// Stays true unless at least one flagged node is reachable and gets a request. For
			// example, RESTART_MASTER true, RESTART_SLAVE false and an unreachable master throws
			// "Seems Down", while a down slave does not throw when the master was restarted.
			boolean serverDown = true;
			// isServerUp in the condition also stores MASTER_SERVER_URL, which constructURL reads
			// on the next line.
			if (settings.optBoolean("RESTART_MASTER") && isServerUp("MASTER", settings)) {
				serverDown = false;
				String url = constructURL("MASTER_SERVER_URL", settings);
				Properties params = new Properties();
				params.put("method", "post");
				params.put("MTCALL", mTCall);
				// The handshake key is fetched from the master for each request. If the fetch
				// fails, it is an empty string and the request is still sent.
				params.put("HS_KEY", getHandshakeKey(settings));
				// Unlike the other calls, the parameters go as Properties with method post, and
				// the whole settings object is base64-encoded as CLUSTER_SETTINGS.
				params.put("CLUSTER_SETTINGS", HAClusterUtil.encodeBase64Param(settings.toString()));
				RestAPIUtil.getConnectionResult(url, params);
			}
			if (settings.optBoolean("RESTART_SLAVE") && isServerUp("SLAVE", settings)) {
				serverDown = false;
				String url = constructURL("SLAVE_SERVER_URL", settings);
				Properties params = new Properties();
				params.put("method", "post");
				params.put("MTCALL", mTCall);
				params.put("HS_KEY", getHandshakeKey(settings));
				params.put("CLUSTER_SETTINGS", HAClusterUtil.encodeBase64Param(settings.toString()));
				RestAPIUtil.getConnectionResult(url, params);
			}
			if (serverDown) {
				throw new Exception("HA_SERVER : Seems Down");
			}
		} catch (Exception e) {
			// Any failure, including the "Seems Down" exception and request errors, is logged and
			// rethrown to the caller.
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.restartServer -> " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Stores the auth key sent with the cluster URL on the master and the standby server as their
	 * restart and removal keys, so later restart / removal calls between them are accepted.
	 * @param settings
	 */
	public static void storeAuthKey(JSONObject settings) {
		// Makes up to four requests, one for each node URL and store call pair. A failure for one
		// pair is logged and the loop moves on to the next.
		String[] servers = { "MASTER_SERVER_URL", "SLAVE_SERVER_URL" };
		String[] mTCalls = { "storeHARestartAuthKey", "storeHARemovalAuthKey" };
		for (String server : servers) {
			for (String mTCall : mTCalls) {
				try {
					// constructURL appends haAuthKey only when HAHandler reports HA enabled for
					// the product, so before that every pair is skipped.
					String url = constructURL(server, settings);
					// The stored key is the haAuthKey the URL carries; without one there is nothing to store.
					if (!url.contains("haAuthKey=")) {
						continue;
					}
					RestAPIUtil.getConnectionResult(url, "MTCALL=" + mTCall);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in HAClusterHandler.storeAuthKey -> " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Used to set Handshake key in master
	 * @param settings
	 */
	public static void setHandshakeKey(JSONObject settings) {
		String mTCall = "setHandshakeKey";
		try {
			String url = constructURL("MASTER_SERVER_URL", settings);
			RestAPIKey.getInstance();
			// The key comes from RestAPIKey on this side and is sent to the master as plain query
			// text. Errors are only logged.
			String hsKey = RestAPIKey.getKey();
			String params = "MTCALL=" + mTCall + "&HS_KEY=" + hsKey;
			RestAPIUtil.getConnectionResult(url, params);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.setHandshakeKey -> " + e.getMessage());
		}
	}

	/**
	 * Used to get Handshake key from master
	 * @param settings
	 * @return
	 */
	public static String getHandshakeKey(JSONObject settings) {
		String mTCall = "getHandshakeKey";
		// Stays empty when MASTER_SERVER_URL is missing, the request fails, or the reply lacks
		// HS_KEY, because every such case is caught.
		String hsKey = "";
		try {
			// Fails early when the master URL is not set
			settings.getString("MASTER_SERVER_URL");
			String url = constructURL("MASTER_SERVER_URL", settings);
			String params = "MTCALL=" + mTCall + "&HANDSHAKE=false";
			String result = RestAPIUtil.getConnectionResult(url, params);
			JSONObject response = new JSONObject(result);
			hsKey = response.getString("HS_KEY");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.getHandshakeKey -> " + e.getMessage());
		}
		return hsKey;
	}

	/**
	 * Used to check if master and slave are configured in the same context.
	 * @param haMaster
	 * @param haSlave
	 * @param settings
	 * @return
	 */
	public static boolean isSameContext(String haMaster, String haSlave, JSONObject settings) {
		// Starts as true. Only a FileNotFoundException from either getDomain request turns it
		// false; every other exception leaves it true.
		boolean sameContext = true;
		String mTCall = "getDomain";
		try {
			String url = constructURL(haMaster + "_SERVER_URL", settings);
			String params = "MTCALL=" + mTCall;
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			url = constructURL(haSlave + "_SERVER_URL", settings);
			response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
		} catch (FileNotFoundException fne) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.isSameContext -> " + fne.getMessage());
			sameContext = false;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.isSameContext -> " + e.getMessage());
		}
		return sameContext;
	}

	/**
	 * Used to check master and slave are configured in te same domain
	 * @param haMaster
	 * @param haSlave
	 * @param settings
	 * @return
	 */
	public static boolean isSameDomain(String haMaster, String haSlave, JSONObject settings) {
		boolean sameDomain = false;
		try {
			JSONObject masterDomainInfo = getDomainDetails(haMaster, settings);
			JSONObject slaveDomainInfo = getDomainDetails(haSlave, settings);
			// getDomainDetails returns an empty object on failure, so getString throws here and
			// the catch leaves sameDomain false. The details are stored only on a match, under
			// keys built from the role strings, such as MASTER_DOMAIN_DETAILS.
			if (masterDomainInfo.getString("DOMAIN_NAME").equalsIgnoreCase(slaveDomainInfo.getString("DOMAIN_NAME"))) {
				sameDomain = true;
				settings.put(haMaster + "_DOMAIN_DETAILS", masterDomainInfo);
				settings.put(haSlave + "_DOMAIN_DETAILS", slaveDomainInfo);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.isSameDomain(haMaster,haSlave,settings) -> " + e.getMessage());
		}
		return sameDomain;
	}

	/**
	 * To get the domain info
	 * 
	 * @param server
	 * @param settings
	 * @return
	 */
	public static JSONObject getDomainDetails(String server, JSONObject settings) {
		JSONObject domainDetails = new JSONObject();
		String mTCall = "getDomain";
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			String params = "MTCALL=" + mTCall;
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			// Only a success STATUS fills the result; any other reply or an error gives an empty
			// object.
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				domainDetails = response.getJSONObject("DOMAIN_DETAILS");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.isSameHost(server,hostName,settings) -> " + e.getMessage());
		}
		return domainDetails;
	}

	/**
	 * Check whether the given host name refers to the host of the given server.
	 * 
	 * @param server
	 * @param hostName
	 * @param settings
	 * @return
	 */
	public static boolean isSameHost(String server, String hostName, JSONObject settings) {
		boolean sameHost = false;
		String mTCall = "samehost";
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			// The host name is base64-encoded before sending. A success reply means a match, and
			// any error counts as not the same host.
			String params = "MTCALL=" + mTCall + "&HOST_NAME=" + HAClusterUtil.encodeBase64Param(hostName);
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				sameHost = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.isSameHost(server,hostName,settings) -> " + e.getMessage());
		}
		return sameHost;
	}

	/**
	 * Whether HA is already enabled for the given server
	 * 
	 * @param server
	 * @param settings
	 * @return
	 */
	public static boolean isClusterExists(String server, JSONObject settings) {
		boolean clusterExists = false;
		String mTCall = "exists";
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			String params = "MTCALL=" + mTCall;
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			// A node that cannot be reached or sends an unreadable reply counts as having no
			// cluster.
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				clusterExists = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.isClusterExists(" + server + ",settings) -> " + e.getMessage());
		}
		return clusterExists;
	}

	/**
	 * Gets server detail from called server
	 * @param server
	 * @param settings
	 * @return
	 */
	public static JSONObject getServerDetails(String server, JSONObject settings) {
		JSONObject details = null;
		String responseText = "";
		try {
			// Reads the _SERVER_URL key directly, so isServerUp must have stored it first. It uses
			// the version servlet with no parameters instead of constructURL.
			String url = settings.getString(server + "_SERVER_URL") + "/servlet/GetProductVersion";
			String params = "";
			responseText = RestAPIUtil.getConnectionResult(url, params);
			details = new JSONObject(responseText);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.getServerDetails(" + server
					+ "settings) -> " + e.getMessage());
		}
		return details;
	}

	/**
	 * Check whether sever and port combination is valid
	 * @param server
	 * @param settings
	 * @return
	 */
	public static boolean isServerUp(String server, JSONObject settings) {
		boolean isUp = false;
		try {
			String url;
			url = settings.getString(server + "_SERVER_PROTOCOL") + "://"
					+ settings.getString(server + "_SERVER_NAME") + ":" + settings.get(server + "_SERVER_PORT");
			String context = settings.optString("SERVER_CONTEXT_PATH",null);
			if(context != null){
				url = url + "/" + context; 
			}
			isUp = JumpToHandler.testConnection(url);
			// The connection is tested before the product check. For one specific HA_PRODUCT
			// value, "/exchange" is added only to the stored URL.
			String productName = settings.getString("HA_PRODUCT");
			if(productName.equalsIgnoreCase("CalvoDex Exchange Reporter Plus")){
				url = url+"/exchange";
			}
			// The URL is stored even when the test fails, so later calls still have a base URL. If
			// HA_PRODUCT is missing, getString throws first, nothing is stored, and the isUp
			// already computed is still returned.
			settings.put(server + "_SERVER_URL", url);
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.isServerUp(" + server + ",settings) -> " + e.getMessage());
		}
		return isUp;
	}

	/**
	 * Are the credential are valid
	 * @param server
	 * @param settings
	 * @return
	 */
	public static boolean validateCredentials(String server, JSONObject settings) {
		boolean isAuthenticated = false;
		String mTCall = "authenticate";
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			// The keys are built from the role, such as MASTER_ADMIN_NAME. The user name is sent
			// as is and only the password is base64-encoded.
			String params = "MTCALL=" + mTCall + "&USER_NAME=" + settings.getString(server + "_ADMIN_NAME")
					+ "&PASSWORD="
					+ HAClusterUtil.encodeBase64Param(settings.getString(server + "_ADMIN_PASSWORD"));
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				isAuthenticated = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.validateCredentials(" + server + ",settings) -> " + e.getMessage());
		}
		return isAuthenticated;
	}

	/**
	 * To check slave DB connection is valid
	 * @param settings
	 * @return
	 */
	public static boolean checkSlaveDBConnection(JSONObject settings) {
		boolean dbConnection = false;
		String mTCall = "checkDBConnection";
		try {
			// Builds the slave base URL from its parts instead of SLAVE_SERVER_URL, then appends
			// only the servlet path, because constructURL with a null key uses an empty base. The
			// product suffix added by isServerUp is therefore not part of this URL.
			String url = settings.getString("SLAVE_SERVER_PROTOCOL") + "://"	+ settings.getString("SLAVE_SERVER_NAME") + ":" + settings.get("SLAVE_SERVER_PORT");
			String context = settings.optString("SERVER_CONTEXT_PATH",null);
			if(context != null){
				url = url + "/" + context; 				
			}
			url = url + constructURL(null, settings); 
			String params = null;
			JSONObject dbProps = new JSONObject();
			if(CommonUtil.getProductName().equalsIgnoreCase(settings.optString("HA_PRODUCT"))){
				Properties dbProp = PersistenceInitializer.getDBProps(getFilePath(HA_DB_PARAMS));
				dbProp.setProperty("url", dbProp.getProperty("url").replace("localhost",settings.getJSONObject("MASTER_LOCAL_IP").getString("LOCAL_IP")));
				dbProps = JSONUtil.getJSONObject(dbProp);
			} else{
				dbProps = getDBProps(settings);
			}
			// DB_PROP stays in settings after this call, so later serializations of settings, such
			// as in createCluster, also carry it.
			settings.put("DB_PROP", dbProps);
			params = "MTCALL=" + mTCall + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				dbConnection = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.checkSlaveDBConnection(SLAVE ,settings) - > " + e.getMessage());
		}
		return dbConnection;
	}
	
	/**
	 * Gets DB Props from server
	 * @param settings
	 * @return
	 */
	public static JSONObject getDBProps(JSONObject settings) {
		JSONObject dbProps = new JSONObject();
		String mTCall = "getDBProps";
		try {
			// Uses the same URL construction as checkSlaveDBConnection, but aimed at the master.
			String url = settings.getString("MASTER_SERVER_PROTOCOL") + "://"	+ settings.getString("MASTER_SERVER_NAME") + ":" + settings.get("MASTER_SERVER_PORT");
			String context = settings.optString("SERVER_CONTEXT_PATH",null);
			if(context != null){
				url = url + "/" + context; 				
			}
			url = url + constructURL(null, settings);
			String params = "MTCALL=" + mTCall;
			dbProps = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			// If the request fails, the empty object is returned. If only this rewrite fails, the
			// raw reply is returned without the rewrite, because dbProps was already assigned.
			dbProps.put("url",dbProps.getString("url").replace("localhost",settings.getJSONObject("MASTER_LOCAL_IP").getString("LOCAL_IP")) );
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.checkSlaveDBConnection(SLAVE ,settings) - > " + e.getMessage());
		}
		return dbProps;
	}

	/**
	 * Installs the service
	 * @param server
	 * @param settings
	 * @return
	 */
	public static boolean installService(String server, JSONObject settings) {
		boolean isServiceInstalled = false;
		String mTCall = "installService";
		try {
			String url = settings.getString(server + "_SERVER_PROTOCOL") + "://" + settings.getString(server + "_SERVER_NAME") + ":" + settings.get(server + "_SERVER_PORT");
			String context = settings.optString("SERVER_CONTEXT_PATH",null);
			if(context != null){
				url = url + "/" + context; 				
			}
			url = url + constructURL(null, settings); 
			String params = "MTCALL=" + mTCall;
			// Without DOMAIN_NAME only the MTCALL is sent. With it, the user name and password are
			// base64-encoded and the domain is sent plain; a missing USER_NAME or PASSWORD then
			// throws and gives false.
			if(settings.has("DOMAIN_NAME")){
				params = "MTCALL=" + mTCall + "&USER_NAME="	+ HAClusterUtil.encodeBase64Param(settings.getString("USER_NAME")) + "&DOMAIN=" + settings.getString("DOMAIN_NAME")	+ "&PASSWORD=" + HAClusterUtil.encodeBase64Param(settings.getString("PASSWORD"));
			}
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				isServiceInstalled = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.installService(" + server + ",settings) - > " + e.getMessage());
		}
		return isServiceInstalled;
	}

	/**
	 * Adds the credential for service
	 * @param server
	 * @param settings
	 * @return
	 */
	public static boolean updateServiceCredentials(String server, JSONObject settings) {
		boolean isServicePrivileged = false;
		String mTCall = "updateServiceCredentials";
		try {
			// Sends a request of the same shape as installService, under its own MTCALL; only a
			// success STATUS gives true.
			String url = settings.getString(server + "_SERVER_PROTOCOL") + "://" + settings.getString(server + "_SERVER_NAME") + ":" + settings.get(server + "_SERVER_PORT");
			String context = settings.optString("SERVER_CONTEXT_PATH",null);
			if(context != null){
				url = url + "/" + context; 				
			}
			url = url + constructURL(null, settings); 
			String params = "MTCALL=" + mTCall;
			if(settings.has("DOMAIN_NAME")){
				params = "MTCALL=" + mTCall + "&USER_NAME="	+ HAClusterUtil.encodeBase64Param(settings.getString("USER_NAME")) + "&DOMAIN=" + settings.getString("DOMAIN_NAME")	+ "&PASSWORD=" + HAClusterUtil.encodeBase64Param(settings.getString("PASSWORD"));
			}
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url,params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				isServicePrivileged = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.updateServiceCredentials(" + server + ",settings) - > " + e.getMessage());
		}
		return isServicePrivileged;
	}

	/**
	 * Check whether the public IP is in the same network as the given server.
	 * @param server
	 * @param settings
	 * @return
	 */
	public static boolean isPublicIpInSameNetwork(String server, JSONObject settings) {
		boolean isSameNetwork = false;
		String mTCall = "ipRange";
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			// The whole settings object, including PUBLIC_IP, is sent. On success, the node's
			// LOCAL_IP_DETAILS is stored under the role name, such as SLAVE_LOCAL_IP.
			String params = "MTCALL=" + mTCall + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url,params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				isSameNetwork = true;
				settings.put(server + "_LOCAL_IP", response.getJSONObject("LOCAL_IP_DETAILS"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in HAClusterHandler.isPublicIpInSameNetwork(" + server + ",settings) -> " + e.getMessage());
		}
		return isSameNetwork;
	}

	/**
	 * Create the cluster between the products
	 * @param server
	 * @param settings
	 * @param statusMsg
	 * @return
	 */
	public static boolean createCluster(String server, JSONObject settings, JSONObject statusMsg) {
		String mTCall = "createCluster";
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			// The role string is passed as SERVER together with the full settings, which by the
			// slave's turn include the master's DB_CONF.
			String params = "MTCALL=" + mTCall + "&SERVER=" + server + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				if(server.equalsIgnoreCase("MASTER")) {
					// Only the master's DB_CONF is kept, so it can travel to the slave in the next
					// request.
					settings.put("DB_CONF", response.getJSONObject("DB_CONF"));
				}
				return true;
			}
			// A reply without success adds the exception key. A thrown exception is only logged
			// and adds no key, so the caller may get false with no new key.
			HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_cluster_exception");
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception in HAClusterHandler.createCluster(" + server + ",settings,statusMsg) -> " + e.getMessage());
		}
		return false;
	}

	/**
	 * Delete existing cluster.
	 * @param server
	 * @param settings
	 * @param statusMsg
	 * @return
	 */
	public static JSONObject deleteCluster(String server, JSONObject settings, JSONObject statusMsg) {
		String mTCall = "deleteCluster";
		try {
			// Also refreshes the node's URL in settings before the request.
			if (isServerUp(server, settings)) {
				String url = constructURL(server + "_SERVER_URL", settings);
				String params = "MTCALL=" + mTCall + "&SERVER=" + server + "&CLUSTER_SETTINGS="	+ HAClusterUtil.encodeBase64Param(settings.toString());
				// The reply replaces only the local reference. The caller's object is unchanged on
				// this path, so callers must use the returned value.
				statusMsg = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			} else {
				if (server.equalsIgnoreCase("MASTER")) {
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_down");
					return statusMsg;
				} else {
					HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_down");
					return statusMsg;					
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.deleteCluster(" + server + ",settings,statusMsg) -> " + e.getMessage());
		}
		return statusMsg;
	}
	
	/**
	 * Sends the given message key plain as MESSAGE, together with the encoded settings, to one
	 * node. It returns true only for a success STATUS; any error gives false.
	 */
	public static boolean notifyChildProducts(String server, String message, JSONObject settings) {
		String mTCall = "notify";
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			String params = "MTCALL=" + mTCall + "&MESSAGE=" + message + "&CLUSTER_SETTINGS="	+ HAClusterUtil.encodeBase64Param(settings.toString());
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				return true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.notifyChildProducts(" + server + ",settings) -> " + e.getMessage());
		}
		return false;
	}

	/**
	 * Sends the updated HA settings to the available server
	 * @param settings
	 * @throws Exception
	 */
	public static void updateHASettings(JSONObject settings) throws Exception{
		String server = null;
		// Prefers the master; the slave is used only when the master is unreachable.
		if(isServerUp("MASTER", settings)){
			server = "MASTER";
		}else if(isServerUp("SLAVE", settings)){
			server = "SLAVE";
		}
		String mTCall = "update";
		String url = constructURL(server + "_SERVER_URL", settings);
		String params = "MTCALL="+mTCall+"&CLUSTER_SETTINGS="+HAClusterUtil.encodeBase64Param(settings.toString());
		JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
		// A reply without success throws, so the caller learns the save did not happen.
		if(!response.getString("STATUS").equalsIgnoreCase("success")){
			throw new Exception("Unable to save the settings.");
		}
	}
	
	/**
	 * Remove ha settings
	 * @param settings
	 * @throws Exception
	 */
	public static void removeHASettings(JSONObject settings) throws Exception{
		// Acts only on the slave; when the slave is down the method returns quietly and nothing is
		// removed.
		if(isServerUp("SLAVE", settings)){
			String mTCall = "remove";
			String url = constructURL("SLAVE_SERVER_URL", settings);
			String params = "MTCALL="+mTCall+"&CLUSTER_SETTINGS="+HAClusterUtil.encodeBase64Param(settings.toString());
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if(!response.getString("STATUS").equalsIgnoreCase("success")){
				throw new Exception("Unable to remove the settings.");
			}
		}
	}
	
	/**
	 * A success reply means the client is present. Any error gives false, which
	 * validateClusterSettings reports as not installed.
	 */
	public static boolean isNativeClientInstalled(String server, JSONObject settings) {
		boolean nativeClient = false;
		String mTCall = "nativeClient";
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			String params = "MTCALL="+mTCall;
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if(response.getString("STATUS").equalsIgnoreCase("success")) {
				nativeClient = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.isNativeClientInstalled(" + server + ",settings) -> " + e.getMessage());
		}
		return nativeClient;
	}
	
	public static void notifyParent(JSONObject settings,boolean status){
		try{
			// With status true the master's name is the host, otherwise PUBLIC_IP; port and
			// protocol are always the master's.
			String host =(status)?settings.getString("MASTER_SERVER_NAME"):settings.getString("PUBLIC_IP");
			int port =settings.getInt("MASTER_SERVER_PORT");
			String protocol =settings.getString("MASTER_SERVER_PROTOCOL");
			String context = settings.optString("SERVER_CONTEXT_PATH", null);
			// The last part comes from constructURL with a null key, which yields only the servlet
			// path and its query, so CommonUtil supplies the base.
			String url = CommonUtil.constructURL(protocol, host, port, context,HAClusterHandler.constructURL(null, settings)).toString();
			String params="MTCALL="+"notifyParentProduct";
			params=params+"&PRODUCT_NAME="+settings.getString("HA_PRODUCT");
			params=params+"&STATUS="+String.valueOf(status) ;
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				// Both outcomes are logged at SEVERE, and an exception is logged without its
				// message.
				logger.log(Level.SEVERE, "Parent Product Table Updated Successfully" );
			}else {
				logger.log(Level.SEVERE, "Parent Product Not updated");
			}

		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception Occured while notifying parent product");  
		}


	}
	
	/**
	 * Reads every FOSNodeDetails row and reports the STATUS of the rows whose IP matches the
	 * master's and the slave's resolved addresses, as MASTER_SERVER_STATUS and
	 * SLAVE_SERVER_STATUS. An empty table or a missing server name gives an empty object.
	 */
	public static JSONObject getFOSNodeDetails(JSONObject settings) {
		JSONObject status = new JSONObject();
		try {
			
			JSONObject haSettings = settings.getJSONObject("HA_SETTINGS");
			DataObject dObj = CommonUtil.getPersistence().get("FOSNodeDetails", (Criteria)null);
			if (!dObj.isEmpty() && haSettings.has("MASTER_SERVER_NAME") && haSettings.has("SLAVE_SERVER_NAME")) {
				// The table is matched by IP, so both names are resolved through InetAddress
				// first, which may do a DNS lookup.
				InetAddress masterHost = InetAddress.getByName(haSettings.getString("MASTER_SERVER_NAME"));
				InetAddress slaveHost = InetAddress.getByName(haSettings.getString("SLAVE_SERVER_NAME"));
				
				Row row = dObj.getRow("FOSNodeDetails", new Criteria(Column.getColumn("FOSNodeDetails", "IP"), masterHost.getHostAddress(), QueryConstants.EQUAL));
				status.put("MASTER_SERVER_STATUS", row.get("STATUS"));
				
				row = dObj.getRow("FOSNodeDetails", new Criteria(Column.getColumn("FOSNodeDetails", "IP"), slaveHost.getHostAddress(), QueryConstants.EQUAL));
				status.put("SLAVE_SERVER_STATUS", row.get("STATUS"));
			}
			
		} catch (Exception e) {
			// Any failure, including name resolution, leaves status with whatever was put in
			// before it.
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Returns wrapper property values in JSON format
	 * @param haMaster
	 * @param settings
	 * @return
	 */
	public static JSONObject getWrapperProperties(String haMaster, JSONObject settings) {
		JSONObject wrapperProp = new JSONObject();
		try {
			// Returns an empty object when the request or the parsing fails, and enableCluster
			// stores that as WRAPPER_PROPS.
			String url = constructURL(haMaster + "_SERVER_URL", settings);
			String params = "MTCALL=getWrapperProperties";
			String responseText = RestAPIUtil.getConnectionResult(url, params);
			wrapperProp = new JSONObject(responseText);
			logger.log(Level.INFO,"HAClusterHandler.getWrapperProperties -> "+wrapperProp);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in HAClusterHandler.getWrapperProperties -> " + e.getMessage()); 
		}
		return wrapperProp;
	}

	/**
	 * used to check the bind address is configured for the server
	 * @param server
	 * @param settings
	 * @return
	 */
	public static boolean isBindAddressConfigured(String server, JSONObject settings) {
		boolean result = false;
		try {
			String url = constructURL(server + "_SERVER_URL", settings);
			String params = "MTCALL=isBindAddressConfigured";
			JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
			// A success reply means a bind address is set, which blocks cluster creation; any
			// error gives false, so the check passes.
			if (response.getString("STATUS").equalsIgnoreCase("success")) {
				result = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in HAClusterHandler.isSameContext -> " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Puts the name and password into a JSON object, base64-encodes it into a credential query on
	 * the servlet path, and caches that path per product, replacing any earlier entry. Errors are
	 * only printed.
	 */
	public static void setHACredential(String userName, String password, String productName) {
		try {
			JSONObject credentialObjs = new JSONObject();
			credentialObjs.put("TECHNICIAN_NAME", userName);
			credentialObjs.put("TECHNICIAN_PASSWORD", password);
			String credential = credentialObjs.toString();
			String haClusterApi = "/servlet/ADSHACluster?credential=" + HAClusterUtil.encodeBase64Param(credential);
			
			clusterApiHash.put(productName, haClusterApi);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String constructURL(String param, JSONObject settings) {
		String haClusterApi = "/servlet/ADSHACluster";
		String url = "";
		try {
			String productName;
			// If HA_PRODUCT is missing, settings.get throws and the catch returns the bare
			// "/servlet/ADSHACluster" with no base URL.
			if (settings.get("HA_PRODUCT") != null) {
				productName = settings.getString("HA_PRODUCT");
			} else {
				productName = CommonUtil.getProductName();
			}
			// A null key or a key absent from settings leaves the base empty, so callers that need
			// a full URL prepend their own.
			if (param != null && settings.has(param)) {
				url = settings.getString(param);
			}

			haClusterApi = constructURL(url, productName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return haClusterApi;

	}
	
	public static String constructURL(String url, String productName) {
		String haClusterApi = "/servlet/ADSHACluster";
		JSONObject credentials = null;
		String hsKey = null;
		try {
			// For a different product, the credentials are read again and cached on every call, so
			// the cached path follows the latest stored credentials.
			if(!CommonUtil.isSameProduct(productName)) {
				credentials = HAHandler.getCredentials(productName);
				if(credentials != null) {
					setHACredential(credentials.getString("TECHNICIAN_NAME"), credentials.getString("TECHNICIAN_PASSWORD"), productName);
				}
			}
			if(clusterApiHash.containsKey(productName)) {
				haClusterApi = (String) clusterApiHash.get(productName);
			}
			
			boolean isHAEnabled = HAHandler.isHAEnabled(productName);
			// When HA is enabled, a fresh key from RestAPIKey is saved as the product's
			// HA_AUTH_KEY and appended. A cached "/servlet/ADSHACluster?credential=X" gets
			// "&haAuthKey=K&productName=P", while the bare path gets "?haAuthKey=K&productName=P".
			// A path matching neither case gets nothing appended.
			if (isHAEnabled) {
				RestAPIKey.getInstance();
				hsKey = RestAPIKey.getKey();
				CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId(productName)), "HA_AUTH_KEY", hsKey);
				if (haClusterApi.contains("credential")) {
					haClusterApi = haClusterApi + "&haAuthKey=" + hsKey + "&productName="+HAClusterUtil.encodeBase64Param(productName);
				} else if (haClusterApi.endsWith("ADSHACluster")) {
					haClusterApi = haClusterApi + "?haAuthKey=" + hsKey + "&productName="+HAClusterUtil.encodeBase64Param(productName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On an exception, the path built so far is still appended to url.
		return url + haClusterApi;
	}
}
