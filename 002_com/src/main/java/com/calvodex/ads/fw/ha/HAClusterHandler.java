/*
 * Sets up and tears down a two-server high-availability cluster by calling servlets on the master
 * and slave servers through RestAPIUtil and reading the STATUS field of each JSON reply. The
 * shared settings JSONObject carries state between calls. isServerUp stores <SERVER>_SERVER_URL,
 * which most other helpers read, so it must run for a server before those helpers are called for
 * it. createCluster for MASTER stores DB_CONF, and isSameDomain and isPublicIpInSameNetwork store
 * domain and local IP details; later requests send these because they serialize the whole settings
 * object. enableCluster validates and then creates the cluster on the master and then the slave,
 * and disableCluster deletes it from both; results are reported as message keys that
 * HAErrorHandler adds to a status object.
 */
package com.calvodex.ads.fw.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.db.changedb.ChangeDBHandler;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is the backend and helper for HASettings.
 *
 */
public class HAClusterHandler extends HAConstants {

    /**
     * Shared by every method here. Most helpers catch their own exceptions, log only the message
     * and return a default such as false, null or an empty object instead of throwing.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * This method will enable the ha cluster
     */
    public static JSONObject enableCluster(JSONObject settings) throws Exception {
        // statusMsg starts empty and is handed to each step, so the returned object carries the
        // key of the first step that failed, or the enabled key when every step passes.
        JSONObject statusMsg = new JSONObject();
        // Validation must come first: its isServerUp calls store MASTER_SERVER_URL and
        // SLAVE_SERVER_URL, which createCluster reads, and its network and domain checks add
        // details to settings that the create requests then send.
        if (validateClusterSettings(settings, statusMsg)) {
            logger.log(Level.INFO, "HAClusterHandler.enableCluster(Settings) -> validateClusterSettings passed");
            // The master is created before the slave because a successful MASTER call stores the
            // master's DB_CONF in settings, and that value goes out inside the slave's
            // CLUSTER_SETTINGS.
            if (createCluster("MASTER", settings, statusMsg)) {
                logger.log(Level.INFO, "HAClusterHandler.enableCluster(Settings) -> createCluster for master passed");
                if (createCluster("SLAVE", settings, statusMsg)) {
                    logger.log(Level.INFO, "HAClusterHandler.enableCluster(Settings) -> createCluster for slave passed");
                    statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_enabled");
                    // A failed notification does not undo the cluster; it only adds a second key
                    // to the already successful status.
                    if(!notifyChildProducts("MASTER", "ads_admin_product_settings_ha_enabled", settings)) {
                        statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_child_notification_failed");
                    }
                } else {
                    // The rollback gets its own status object, so any messages from deleting the
                    // master cannot hide the slave-creation error already in statusMsg.
                    JSONObject dStatus = new JSONObject();
                    deleteCluster("MASTER", settings, dStatus);
                }
            }
        }
        return statusMsg;
    }

    /**
     * This method will disable the ha cluster
     */
    public static JSONObject disableCluster(JSONObject settings) throws Exception {
        // The generic cluster-exception status is the default result, returned unchanged if
        // neither delete succeeds.
        JSONObject statusMsg = HAErrorHandler.getStatusMsg("ads_admin_product_settings_ha_cluster_exception");
        // Stays true only when the master delete fails, so that child products are notified
        // through the slave just in the case where the master could not notify them.
        Boolean masterDown = true;
        // A reachable slave is required before anything is deleted. This call also refreshes
        // SLAVE_SERVER_URL.
        if(!isServerUp("SLAVE", settings)) {
            statusMsg = HAErrorHandler.getStatusMsg("ads_admin_product_settings_ha_settings_not_disabled");
            return HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_down");
        }
        // deleteCluster probes the server itself and adds a down or exception key to statusMsg
        // when it fails.
        if (deleteCluster("MASTER", settings, statusMsg)) {
            masterDown = false;
            logger.log(Level.INFO, "HAClusterHandler.disableCluster(Settings) -> deleteCluster for master passed");
            statusMsg = HAErrorHandler.getStatusMsg("ads_admin_product_settings_ha_disabled");
            if(!notifyChildProducts("MASTER", "ads_admin_product_settings_ha_disabled", settings)) {
                statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_child_notification_failed");
            }
        }
        // The slave is cleaned up even when the master delete failed. On success statusMsg is
        // rebuilt from the disabled key, so an earlier master failure key is not part of the
        // result. For example, with the master down and the slave up, the master delete adds
        // master_down and returns false, the slave delete succeeds, the status becomes disabled,
        // and because masterDown is still true the slave notifies child products.
        if (deleteCluster("SLAVE", settings, statusMsg)) {
            logger.log(Level.INFO, "HAClusterHandler.disableCluster(Settings) -> deleteCluster for slave passed");
            statusMsg = HAErrorHandler.getStatusMsg("ads_admin_product_settings_ha_disabled");
            if(masterDown) {
                if(!notifyChildProducts("SLAVE", "ads_admin_product_settings_ha_disabled", settings)) {
                    statusMsg = HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_child_notification_failed");
                }
            }
        }
        return statusMsg;
    }

    /**
     * This method will validate master and slave server to create ha cluster
     */
    public static boolean validateClusterSettings(JSONObject settings, JSONObject statusMsg) throws Exception {
        // Runs a fixed chain of checks and returns false at the first one that fails, after adding
        // that check's key to statusMsg. The two isServerUp checks must come before the remaining
        // calls because they store the server URLs that isSameHost, getServerDetails and the
        // others read.
        if (HAHandler.isPublicIpUsed(settings.getString("PUBLIC_IP"))) {
            HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_pip_already_used");
            return false;
        } else if(!isServerUp("MASTER", settings)) {
            HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_down");
            return false;
        } else if(!isServerUp("SLAVE", settings)) {
            HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_down");
            return false;
        } else if (isSameHost("MASTER", settings.getString("SLAVE_SERVER_NAME"), settings)) {
            HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_master_same");
            return false;
        } else {
            JSONObject masterDetails = getServerDetails("MASTER", settings);
            logger.log(Level.INFO, "HAMaster details : " + masterDetails);
            JSONObject slaveDetails = getServerDetails("SLAVE", settings);
            logger.log(Level.INFO, "HASlave details : " + slaveDetails);
            // HA_SUPPORTED is read as a string and parsed with Boolean.valueOf, so any value other
            // than a case-insensitive "true" fails. A null details object means the
            // product-version call failed.
            if (masterDetails == null || !masterDetails.has("HA_SUPPORTED") || !Boolean.valueOf(masterDetails.getString("HA_SUPPORTED"))) {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_not_supported_master");
                return false;
            } else if (slaveDetails == null || !slaveDetails.has("HA_SUPPORTED") || !Boolean.valueOf(slaveDetails.getString("HA_SUPPORTED"))) {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_not_supported_slave");
                return false;
            } else if (!slaveDetails.getString("PRODUCT_NAME").equalsIgnoreCase(masterDetails.getString("PRODUCT_NAME"))) {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_wrong_product");
                return false;
            } else if (!slaveDetails.getString("BUILD_NUMBER").equalsIgnoreCase(masterDetails.getString("BUILD_NUMBER"))) {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_version_error");
                return false;
            } else if (!slaveDetails.getString("BUILD_ARCHITECTURE").equalsIgnoreCase(masterDetails.getString("BUILD_ARCHITECTURE"))) {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_architecture_error");
                return false;
            }
            // When the master reports that it is not installed as a service, the slave's encrypted
            // service credentials are used to install it. A missing INSTALLED_AS_SERVICE key skips
            // this block.
            if (masterDetails.has("INSTALLED_AS_SERVICE") && !masterDetails.getBoolean("INSTALLED_AS_SERVICE")) {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_service_not_installed");
                // If neither server is installed as a service, there are no credentials to borrow,
                // so validation stops here.
                if (slaveDetails.has("INSTALLED_AS_SERVICE") && !slaveDetails.getBoolean("INSTALLED_AS_SERVICE")) {
                    HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_service_not_installed");
                    return false;
                } else {
                    // Without SERVICE_DETAILS the method returns false with only the
                    // master-not-installed key added above.
                    if(!slaveDetails.has("SERVICE_DETAILS")) {
                    	return false;
                    }
                    // SERVICE_DETAILS is decrypted with CipherUtil into a JSON string, and its
                    // SERVICE_CREDENTIAL object is merged into settings through
                    // JSONUtil.appendJSON before being sent to the master's install call.
                    JSONObject serviceCred = new JSONObject(CipherUtil.decrypt(slaveDetails.getString("SERVICE_DETAILS"))).getJSONObject("SERVICE_CREDENTIAL");
                    installService("MASTER", JSONUtil.appendJSON(settings, serviceCred));
                }
            }
            // Mirror of the master case: a slave that is not installed as a service is installed
            // using the master's decrypted service credentials.
            if (slaveDetails.has("INSTALLED_AS_SERVICE") && !slaveDetails.getBoolean("INSTALLED_AS_SERVICE")) {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_service_not_installed");
                if(!masterDetails.has("SERVICE_DETAILS")) {
                	return false;
                }
                JSONObject serviceCred = new JSONObject(CipherUtil.decrypt(masterDetails.getString("SERVICE_DETAILS"))).getJSONObject("SERVICE_CREDENTIAL");
                installService("SLAVE", JSONUtil.appendJSON(settings, serviceCred));
            }
            // Both servers must report RUNNING_AS_SERVICE as true. A missing key on either side
            // takes the matching not-running branch below.
            if (masterDetails.has("RUNNING_AS_SERVICE") && masterDetails.getBoolean("RUNNING_AS_SERVICE")) {
                if(slaveDetails.has("RUNNING_AS_SERVICE") && slaveDetails.getBoolean("RUNNING_AS_SERVICE")) {
                    // The native-client probe runs only when the master's DB_TYPE is mssql and the
                    // slave reports a different DB_TYPE. If either side lacks DB_TYPE, the probe
                    // is skipped.
                    if(masterDetails.has("DB_TYPE") && masterDetails.getString("DB_TYPE").equalsIgnoreCase("mssql") && slaveDetails.has("DB_TYPE") && !slaveDetails.getString("DB_TYPE").equalsIgnoreCase("mssql")) {
                        logger.log(Level.INFO, "Master running in MSSQL but Slave is not So need to check SQL Server Native Client");
                        if(!isNativeClientInstalled("SLAVE", settings)) {
                            HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_mssql_native_client_not_installed");
                            return false;
                        }
                    }
                    // Only the slave's admin credentials are checked against that server.
                    if(!validateCredentials("SLAVE", settings)) {
                        HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_invalid_credential");
                        return false;
                    } else if (isClusterExists("MASTER", settings)) {
                        HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_cluster_exists");
                        return false;
                    } else if (isClusterExists("SLAVE", settings)) {
                        HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_cluster_exists");
                        return false;
                    } else if(isSameHost("MASTER", settings.getString("PUBLIC_IP"), settings)) {
                        HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_pip_same_as_master");
                        return false;
                    } else if(isSameHost("SLAVE", settings.getString("PUBLIC_IP"), settings)) {
                        HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_pip_same_as_slave");
                        return false;
                    } else if(!(isPublicIpInSameNetwork("MASTER", settings) && isPublicIpInSameNetwork("SLAVE", settings))) {
                        HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_pip_range_error");
                        return false;
                    } else if (!isSameDomain("MASTER", "SLAVE", settings)) {
                        HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_slave_domain_error");
                        return false;
                    }
                } else {
                    HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_not_running_as_service");
                    return false;
                }
            } else {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_not_running_as_service");
                return false;
            }
        }
        // Reached only when every check in the chain has passed.
        return true;
    }

    /**
     * This method will restart ha master and ha slave server
     */
    public static void restartServer(JSONObject settings) throws Exception {
        // Sends the restart call, with the full settings attached, to each server that is flagged
        // for restart and reachable.
        String mTCall = "restart";
        try {
        	// Stays true when no restart request was sent, either because neither RESTART flag is
        	// true or because the flagged servers did not answer. In that case the method throws.
        	boolean serverDown = true;	
            // Because of short-circuit evaluation, the server is probed only when its flag is
            // true, and that probe stores the MASTER_SERVER_URL read on the next line.
            if (settings.has("RESTART_MASTER") && settings.getBoolean("RESTART_MASTER") && isServerUp("MASTER", settings)) {
            	serverDown = false;
                String url = settings.getString("MASTER_SERVER_URL") + "/servlet/ADSHACluster";
                // The whole settings object is serialized and encoded with
                // HAClusterUtil.encodeBase64Param, the same way as the other cluster calls that
                // send CLUSTER_SETTINGS.
                String params = "MTCALL=" + mTCall + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
                // The reply body is not checked; only exceptions from the call count as failure.
                RestAPIUtil.getConnectionResult(url, params);
            }
            if (settings.has("RESTART_SLAVE") && settings.getBoolean("RESTART_SLAVE") && isServerUp("SLAVE", settings)) {
            	serverDown = false;
                String url = settings.getString("SLAVE_SERVER_URL") + "/servlet/ADSHACluster";
                String params = "MTCALL=" + mTCall + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
                RestAPIUtil.getConnectionResult(url, params);
            }
            if(serverDown) {
            	throw new Exception("HA_SERVER : Seems Down");
            }
        } catch (Exception e) {
            // The exception is logged and rethrown, so the caller still sees the failure,
            // including the servers-down case.
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.restartServer(settings) -> " + e.getMessage());
            throw e;
        }
    }

    /**
     * This method will check master server and slave server running in same domain
     */
    public static boolean isSameDomain(String haMaster, String haSlave, JSONObject settings) {
        // Returns true only when both servers report the same DOMAIN_NAME. getDomainDetails
        // returns an empty object on failure, so reading DOMAIN_NAME from it throws, and the catch
        // turns that into false.
        boolean sameDomain = false;
        try {
            JSONObject masterDomainInfo = getDomainDetails(haMaster, settings);
            JSONObject slaveDomainInfo = getDomainDetails(haSlave, settings);
            if (masterDomainInfo.getString("DOMAIN_NAME").equalsIgnoreCase(slaveDomainInfo.getString("DOMAIN_NAME"))) {
                sameDomain = true;
                // Keys are built from the role names passed in, for example MASTER_DOMAIN_DETAILS
                // and SLAVE_DOMAIN_DETAILS. They are stored only on a match and then travel with
                // later requests that send the settings.
                settings.put(haMaster + "_DOMAIN_DETAILS", masterDomainInfo);
                settings.put(haSlave + "_DOMAIN_DETAILS", slaveDomainInfo);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.isSameDomain(haMaster,haSlave,settings) -> " + e.getMessage());
        }
        return sameDomain;
    }

    /**
     * This method will get Ha domain details
     */
    public static JSONObject getDomainDetails(String server, JSONObject settings) {
        // Never returns null: a non-success reply or any exception leaves the empty object. The
        // server's URL must already be in settings from isServerUp.
        JSONObject domainDetails = new JSONObject();
        String mTCall = "getDomain";
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall;
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (response.getString("STATUS").equalsIgnoreCase("success")) {
                domainDetails = response.getJSONObject("DOMAIN_DETAILS");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.isSameHost(server,hostName,settings) -> " + e.getMessage());
        }
        return domainDetails;
    }

    /**
     * This method will check whether the given host name is the same host as the given server.
     */
    public static boolean isSameHost(String server, String hostName, JSONObject settings) {
        // Sends the host name, base64-encoded, to the given server and returns true only on a
        // success reply. Any error returns false, so a failed call reads as different hosts.
        boolean sameHost = false;
        String mTCall = "samehost";
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall + "&HOST_NAME=" + HAClusterUtil.encodeBase64Param(hostName);
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (response.getString("STATUS").equalsIgnoreCase("success")) {
                sameHost = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.isSameHost(server,hostName,settings) -> " + e.getMessage());
        }
        return sameHost;
    }

    /**
     * This method will check master server or slave server HA cluster exist or
     * not
     */
    public static boolean isClusterExists(String server, JSONObject settings) {
        // True only when the server replies success to the exists call. Errors return false, so an
        // unreachable server does not block validation at this step.
        boolean clusterExists = false;
        String mTCall = "exists";
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall;
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (response.getString("STATUS").equalsIgnoreCase("success")) {
                clusterExists = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.isClusterExists(" + server + ",settings) -> " + e.getMessage());
        }
        return clusterExists;
    }

    /**
     * This method will get Ha server details.
     */
    public static JSONObject getServerDetails(String server, JSONObject settings) {
        // Uses the GetProductVersion servlet with empty parameters and parses the raw reply. It
        // returns null on any failure, which validateClusterSettings checks for before reading
        // HA_SUPPORTED and the other fields.
        JSONObject details = null;
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/GetProductVersion";
            String params = "";
            String responseText = RestAPIUtil.getConnectionResult(url, params);
            details = new JSONObject(responseText);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.getServerDetails(" + server + "settings) -> " + e.getMessage());
        }
        return details;
    }

    /**
     * This method will check master server or slave server is running
     */
    public static boolean isServerUp(String server, JSONObject settings) {
        boolean isUp = false;
        try {
            String url = settings.getString(server + "_SERVER_PROTOCOL") + "://" + settings.getString(server + "_SERVER_NAME") + ":" + settings.get(server + "_SERVER_PORT");
            isUp = JumpToHandler.testConnection(url);
            // For one particular HA_PRODUCT value, "/exchange" is appended after the test, so the
            // stored URL differs from the one tested.
            String productName = settings.getString("HA_PRODUCT");
            if(productName.equalsIgnoreCase("CalvoDex Exchange Reporter Plus")) {
                url = url + "/exchange";
            }
            // The URL is stored whether or not the server answered, unless an exception occurred
            // earlier. Every later call that reads <SERVER>_SERVER_URL depends on this.
            settings.put(server + "_SERVER_URL", url);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.isServerUp(" + server + ",settings) -> " + e.getMessage());
        }
        return isUp;
    }

    /**
     * This method will validate the server's admin credential on that server
     */
    public static boolean validateCredentials(String server, JSONObject settings) {
        // The admin name is sent as it is, while the password is base64-encoded with
        // HAClusterUtil. The method returns true only on a success reply, and false on any error.
        boolean isAuthenticated = false;
        String mTCall = "authenticate";
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall + "&USER_NAME=" + settings.getString(server + "_ADMIN_NAME")
                    + "&PASSWORD=" + HAClusterUtil.encodeBase64Param(settings.getString(server + "_ADMIN_PASSWORD"));
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (response.getString("STATUS").equalsIgnoreCase("success")) {
                isAuthenticated = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.validateCredentials(" + server + ",settings) -> " + e.getMessage());
        }
        return isAuthenticated;
    }

    /**
     * This method will install service master server in slave and vice versa
     */
    public static boolean installService(String server, JSONObject settings) {
        // Builds its own URL from protocol, name and port instead of reading <SERVER>_SERVER_URL,
        // so it does not depend on an earlier isServerUp call. It applies the same
        // product-specific "/exchange" prefix.
        boolean isServiceInstalled = false;
        String mTCall = "installService";
        try {
            String productName = settings.getString("HA_PRODUCT");
            String url;
            if(productName.equalsIgnoreCase("CalvoDex Exchange Reporter Plus")) {
                url = settings.getString(server + "_SERVER_PROTOCOL") + "://" + settings.getString(server + "_SERVER_NAME") + ":" + settings.get(server + "_SERVER_PORT") + "/exchange" + "/servlet/ADSHACluster";
            } else {
                url = settings.getString(server + "_SERVER_PROTOCOL") + "://" + settings.getString(server + "_SERVER_NAME") + ":" + settings.get(server + "_SERVER_PORT") + "/servlet/ADSHACluster";
            }
            String params = "MTCALL=" + mTCall;
            // Credentials are added only when settings has DOMAIN_NAME, which is a key the
            // caller's merged service credential may bring. User name and password are
            // base64-encoded, while the domain is sent as it is.
            if (settings.has("DOMAIN_NAME")) {
                params = "MTCALL=" + mTCall + "&USER_NAME=" + HAClusterUtil.encodeBase64Param(settings.getString("USER_NAME"))
                        + "&DOMAIN=" + settings.getString("DOMAIN_NAME") + "&PASSWORD=" + HAClusterUtil.encodeBase64Param(settings.getString("PASSWORD"));
            }
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (response.getString("STATUS").equalsIgnoreCase("success")) {
                isServiceInstalled = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.installService(" + server + ",settings) - > " + e.getMessage());
        }
        return isServiceInstalled;
    }

    /**
     * This method will check master server public ip and slave server public ip
     * in same network
     */
    public static boolean isPublicIpInSameNetwork(String server, JSONObject settings) {
        // Sends the whole settings, including PUBLIC_IP, so the server can judge the IP range. On
        // success the reply's LOCAL_IP_DETAILS is stored as <SERVER>_LOCAL_IP, for example
        // MASTER_LOCAL_IP.
        boolean isSameNetwork = false;
        String mTCall = "ipRange";
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (response.getString("STATUS").equalsIgnoreCase("success")) {
                isSameNetwork = true;
                settings.put(server + "_LOCAL_IP", response.getJSONObject("LOCAL_IP_DETAILS"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.isPublicIpInSameNetwork(" + server + ",settings) -> " + e.getMessage());
        }
        return isSameNetwork;
    }

    /**
     * This method will create ha cluster in master server and slave server
     */
    public static boolean createCluster(String server, JSONObject settings, JSONObject statusMsg) {
        // The SERVER parameter tells the remote side which role to take. A non-success reply adds
        // the cluster-exception key and returns false, while an exception only logs and returns
        // false, with no key added.
        String mTCall = "createCluster";
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall + "&SERVER=" + server + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
            // On failure the cluster error is recorded in the caller's statusMsg object.
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (!response.getString("STATUS").equalsIgnoreCase("success")) {
                HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_cluster_exception");
                return false;
            }
            // Only the master's reply is read for DB_CONF. If that reply lacks DB_CONF,
            // getJSONObject throws and the method returns false even though the remote side
            // reported success.
            if(server.equalsIgnoreCase("MASTER")) {
                settings.put("DB_CONF", response.getJSONObject("DB_CONF"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.createCluster(" + server + ",settings,statusMsg) -> " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * This method will delete ha cluster in master server and slave server
     */
    public static boolean deleteCluster(String server, JSONObject settings, JSONObject statusMsg) {
        // Probes the server first, which also refreshes its stored URL. The delete request carries
        // the role and the full settings.
        String mTCall = "deleteCluster";
        try {
            if(isServerUp(server, settings)) {
                String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
                String params = "MTCALL=" + mTCall + "&SERVER=" + server + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
                JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
                if (!response.getString("STATUS").equalsIgnoreCase("success")) {
                    HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_cluster_exception");
                    return false;
                }
            } else {
               // An unreachable server adds a role-specific down key: master_down for MASTER and
               // slave_down for any other role.
               if(server.equalsIgnoreCase("MASTER")) {
                   HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_master_down");
                   return false;
               }
               HAErrorHandler.getStatusMsg(statusMsg, "ads_admin_product_settings_ha_slave_down");
               return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.deleteCluster(" + server + ",settings,statusMsg) -> " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * This method will notify the child products of the given server with the given message.
     */
    public static boolean notifyChildProducts(String server, String message, JSONObject settings) {
        // The message key is sent unencoded as MESSAGE. The method returns false on a non-success
        // reply or an exception without touching any status object, and callers add the
        // notification-failed key themselves.
        String mTCall = "notify";
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall + "&MESSAGE=" + message + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (!response.getString("STATUS").equalsIgnoreCase("success")) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.notifyChildProducts(" + server + ",settings) -> " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * This method will update the HA settings on the master server, or on the
     * slave server if the master is down
     */
    public static void updateHASettings(JSONObject settings) throws Exception {
        // The master is preferred; the slave receives the update only when the master does not
        // answer the probe.
        String server = null;
        if(isServerUp("MASTER", settings)) {
            server = "MASTER";
        } else if(isServerUp("SLAVE", settings)) {
            server = "SLAVE";
        }
        String mTCall = "update";
        String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
        String params = "MTCALL=" + mTCall + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
        JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
        // A non-success reply is turned into an exception so the caller can report that the save
        // failed.
        if (!response.getString("STATUS").equalsIgnoreCase("success")) {
            throw new Exception("Unable to save the settings.");
        }
    }

    /**
     * This method will remove HA settings from the slave server
     */
    public static void removeHASettings(JSONObject settings) throws Exception {
        // Does nothing when the slave is unreachable. It throws only when a reachable slave
        // replies with a non-success status.
        if (isServerUp("SLAVE", settings)) {
            String mTCall = "remove";
            String url = settings.getString("SLAVE_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall + "&CLUSTER_SETTINGS=" + HAClusterUtil.encodeBase64Param(settings.toString());
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (!response.getString("STATUS").equalsIgnoreCase("success")) {
                throw new Exception("Unable to remove the settings.");
            }
        }
    }

    /**
     * This method will check SQLSERVER Native client installed or Not
     */
    public static boolean isNativeClientInstalled(String server, JSONObject settings) {
        // Reads two files whose paths come from getFilePath with the HA_BCP_EXE and HA_BCP_RLL
        // constants, using ChangeDBHandler.readBinaryFile, and appends their content as BCP_EXE
        // and BCP_RLL. It returns true only when the server replies success, and false on any
        // error.
        boolean nativeClient = false;
        String mTCall = "nativeClient";
        try {
            String url = settings.getString(server + "_SERVER_URL") + "/servlet/ADSHACluster";
            String params = "MTCALL=" + mTCall;
            params += "&BCP_EXE=" + ChangeDBHandler.readBinaryFile(HAClusterHandler.getFilePath(HA_BCP_EXE));
            params += "&BCP_RLL=" + ChangeDBHandler.readBinaryFile(HAClusterHandler.getFilePath(HA_BCP_RLL));
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if (response.getString("STATUS").equalsIgnoreCase("success")) {
                nativeClient = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in HAClusterHandler.isNativeClientInstalled(" + server + ",settings) -> " + e.getMessage());
        }
        return nativeClient;
    }

    /**
     * This method will notify the parent product about this product's HA status.
     */
    public static void notifyParent(JSONObject settings, boolean status) {
        // With status true the master's server name is the host; with false the PUBLIC_IP is the
        // host. Both use the master's port and protocol.
        try {
            String host = status ? settings.getString("MASTER_SERVER_NAME") : settings.getString("PUBLIC_IP");
            int port = settings.getInt("MASTER_SERVER_PORT");
            String protocol = settings.getString("MASTER_SERVER_PROTOCOL");
            // CommonUtil.constructURL gets a null context path by default, and "exchange" for the
            // one product whose URLs carry that prefix.
            String url = CommonUtil.constructURL(protocol, host, port, null, "/servlet/ADSHACluster").toString();
            if(settings.getString("HA_PRODUCT").equalsIgnoreCase("CalvoDex Exchange Reporter Plus")) {
                url = CommonUtil.constructURL(protocol, host, port, "exchange", "/servlet/ADSHACluster").toString();
            }
            String params = "MTCALL=notifyParentProduct";
            params += "&PRODUCT_NAME=" + settings.getString("HA_PRODUCT");
            params += "&STATUS=" + String.valueOf(status);
            // The reply is only logged, and all exceptions are swallowed, so the caller is never
            // told whether the parent was updated.
            JSONObject response = new JSONObject(RestAPIUtil.getConnectionResult(url, params));
            if(response.getString("STATUS").equalsIgnoreCase("success")) {
                logger.log(Level.SEVERE, "Parent Product Table Updated Successfully");
            } else {
            	logger.log(Level.SEVERE, "Parent Product Not updated");
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception Occured while notifying parent product");
        }
    }

    /**
     * This method will get the FOS Cluster server status.
     */
    public static JSONObject getFOSNodeDetails(JSONObject settings) {
        // Reads every FOSNodeDetails row with a null criteria and returns an empty object when the
        // table is empty or either server name is missing from HA_SETTINGS.
        JSONObject status = new JSONObject();
        try {
            JSONObject haSettings = settings.getJSONObject("HA_SETTINGS");
            DataObject dObj = CommonUtil.getPersistence().get("FOSNodeDetails", (Criteria) null);
            if (!dObj.isEmpty() && haSettings.has("MASTER_SERVER_NAME") && haSettings.has("SLAVE_SERVER_NAME")) {
                // Host names are resolved with InetAddress so that they can be matched against the
                // IP column, which is compared with the resolved address strings.
                InetAddress masterHost = InetAddress.getByName(haSettings.getString("MASTER_SERVER_NAME"));
                InetAddress slaveHost = InetAddress.getByName(haSettings.getString("SLAVE_SERVER_NAME"));
                Criteria cri = new Criteria(Column.getColumn("FOSNodeDetails", "IP"), masterHost.getHostAddress(), 0);
                Row row = dObj.getRow("FOSNodeDetails", cri);
                // The master status is put before the slave lookup runs, so if the slave lookup
                // throws, the result holds only MASTER_SERVER_STATUS.
                status.put("MASTER_SERVER_STATUS", row.get("STATUS"));
                cri = new Criteria(Column.getColumn("FOSNodeDetails", "IP"), slaveHost.getHostAddress(), 0);
                row = dObj.getRow("FOSNodeDetails", cri);
                status.put("SLAVE_SERVER_STATUS", row.get("STATUS"));
            }
        } catch (Exception e) {
            // Errors are printed to standard error rather than the shared logger, and whatever was
            // collected so far is still returned.
            e.printStackTrace();
        }
        return status;
    }
}
