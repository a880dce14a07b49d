/*
 * Runs the cluster lifecycle for this product: creating a cluster, adding and removing nodes,
 * promoting a new primary and tearing everything down, with matching handlers that run on
 * secondaries. Primary-side methods reach other nodes in two ways: maps keyed by OPERATION sent
 * through the cluster instance, or a form POST to a secondary's REST endpoint. They gather
 * per-node failures into HTML list items and throw them as a ClusterException. The public entry
 * points catch these and reply with sSTATUS on success or eSTATUS on failure. Failed creates and
 * adds run undo steps that revert DB and customer config. One static Timer field stops a cluster
 * instance that joined but was never configured.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.clustering.config.ClusterConfigInterface;
import com.calvodex.ads.fw.clustering.config.ExternalDBHandler;
import com.calvodex.ads.fw.clustering.file.FileWatcher;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.JGEncrypt;
import com.calvodex.ads.fw.clustering.reverseproxy.config.ReverseProxyHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.util.ThreadUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.wrapper.WrapperHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.SuspectedException;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class ClusterConfigurationUtil {

	/**
	 * Shared logger for every method here, including the timer tasks and the per-node callables.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	private static final String ENABLE_CLUSTER_API_ENDPOINT = "/RestAPI/Clustering/startClusterInSecondary";
	/**
	 * Holds the timer from the latest invokeStopClusterInstanceTimer call, or null before the
	 * first call. That method cancels the old timer before making a new one, so at most one stop
	 * task is pending. enableClustering cancels it so the instance is not stopped while a cluster
	 * is being created.
	 */
	private static Timer stopClusterInstancePreConfiguration = null;
	/**
	 * Once prepared data is received by primary , creates cluster, invokes the
	 * secondaries and move on to other operations. TRANSAC
	 * 
	 * @param request
	 * @return
	 */
	public static synchronized JSONObject enableClustering(JSONObject request) {
		// The resource bundle is only used on the failure path, to build the eSTATUS text.
		ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
		JSONObject response = new JSONObject();
		JSONArray secNodes = new JSONArray();
		boolean isStandAloneReverseProxyEnabled = false;
		String configType = null;
		boolean isExternalDB = false;
		// Reverse-proxy state is read before anything changes. If creation fails, the catch block
		// can then restore the standalone reverse-proxy config type that was active before this
		// attempt.
		if (ClusterUtil.isAccessModeEnabled()) {
			isStandAloneReverseProxyEnabled = ClusterUtil.isStandAloneReverseProxyEnabled();
			configType = ClusterUtil.getClusteringType();
		}
		try {
			// Cancels a pending five-minute stop. Otherwise a cluster instance started earlier
			// could be stopped while this create is still running.
			cancelStopClusterInstanceTimer();
			// CONFIG arrives as JSON text. When it is absent, the empty-object default parses to
			// {}, and getJSONArray("SECONDARIES") then throws into the catch block.
			JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
			JSONObject configDetails = config.optJSONObject("CLUSTER_CONF");
			// IS_ENABLED is cleared on every config-type row first, and then
			// enableClusterConfigType receives the CLUSTER_CONF details from the request.
			DBUtil.updateRows("ADSClusterConfigType", null, "IS_ENABLED", "false");
			ClusterHandler.enableClusterConfigType(configDetails);
			// secNodes is filled before the implementation runs, so the undo in the catch block
			// knows which secondaries to message. A failure before this line leaves it empty, and
			// the undo then addresses no secondary names.
			secNodes = config.getJSONArray("SECONDARIES");
			// Recorded for undoCreateCluster, which skips the bundled PostgreSQL cleanup when the
			// database is external.
			isExternalDB = !RelationalAPI.getInstance().getDBAdapter().isBundledDB();
			// The implementation class named by the cluster params does the actual creation. Its
			// reply decides whether a restart follows.
			ClusterConfigInterface impl = (ClusterConfigInterface) Class.forName(ClusterHandler.getClusterImpl())
					.newInstance();
			response = impl.enableClustering(request);
			// The post-create hook, the first-restart flag and the restart happen only when the
			// reply has sSTATUS. A reply without it is returned as is, and no undo runs, because
			// undo only runs on an exception.
			if (response.has("sSTATUS")) {
				ClusterHandler.getLBPrePostConfigInterface().postCreateCluster();
				logger.log(Level.INFO, "Restarting after enable Clustering");
				ClusterUtil.setFirstRestartAfterSetup("true");
				WrapperHandler.restartAndReturn();
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred in ClusterConfigurationUtil.enableClustering: ", e);
			// resolveException turns the exception into message text, with the localized DB-config
			// error as the fallback.
			String message = ClusterUtil.resolveException(e,
					rb.getString("ads.cluster.externaldb.error_fetching_db_config"));
			try {
				// eSTATUS is set before any undo step, so the caller still sees the failure if a
				// revert step throws into the inner catch.
				response.put("eSTATUS", rb.getString("ads.cluster.common.create_failed") + message);
				// Reverts the secondaries and local config, then deletes ADSClusterFosDetails rows
				// without a criteria.
				undoCreateCluster(secNodes, isExternalDB);
				DBUtil.deleteRow("ADSClusterFosDetails", null);
				// For access modes other than REVERSE_PROXY, the whole access mode is removed,
				// including the standalone reverse-proxy detail rows (the flag is true).
				if (!ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) {
					removeAccessMode(rb, true);
				}
				// In REVERSE_PROXY mode, config types are disabled again. The reverse-proxy
				// config-type details are re-added only if the node was a standalone reverse proxy
				// of that type before this attempt.
				if (ClusterUtil.isAccessModeEnabled() && ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) {
					DBUtil.updateRows("ADSClusterConfigType", null, "IS_ENABLED", "false");
					if (isStandAloneReverseProxyEnabled && configType.equalsIgnoreCase("REVERSE_PROXY")) {
						ClusterHandler.addClusterConfigDetailsForReverseProxy();
					}
				}
			} catch (Exception e1) {
				// Errors while reverting are only logged. The response keeps the eSTATUS already
				// set.
				logger.log(Level.INFO, "Exception in reverting ClusterConfigurationUtil.enableClustering: ", e1);
			}
		}
		return response;
	}

	/**
	 * Prepares and sends the DB properties from primary to be configured in
	 * Secondaries.
	 * 
	 * @param nodesToBeConfigured
	 * @param dbProperties
	 * @throws Exception
	 */
	public static void configureSecondaries(List<Address> nodesToBeConfigured, Properties dbProperties,
			String isExternalDB, Properties customerConfigProperties, ADSResourceBundle rb)
			throws ClusterException, Exception {
		// Builds the CONFIGURE_SECONDARY message. The DB password is encrypted before sending, and
		// the customer config goes as a Properties object. configureSecondary below answers with
		// the Success, Error, HOST_NAME and keystore keys this loop reads.
		HashMap<String, Object> dbPropsData = new HashMap<String, Object>();
		dbPropsData.put("OPERATION", "CONFIGURE_SECONDARY");
		dbPropsData.put("ALL_DB_CONFIG_DATA", ClusterUtil.encryptDBPassword(dbProperties));
		dbPropsData.put("DB_TYPE", RelationalAPI.getInstance().getDBAdapter().getDBType());
		dbPropsData.put("IS_EXTERNAL_DB", isExternalDB);
		dbPropsData.put("ALL_CUST_CONFIG_DATA", customerConfigProperties);
		// Waits up to 30000 ms. The reply list is walked one Rsp per target node.
		RspList<Object> rspList = ClusterUtil.getClusterInstance().sendMessage(dbPropsData, nodesToBeConfigured, 30000L);
		Iterator<Rsp<Object>> configDBResultIter = rspList.iterator();
		StringBuffer errMsg = new StringBuffer();
		while (configDBResultIter.hasNext()) {
			Rsp<Object> response = configDBResultIter.next();
			String nodeName = ClusterUtil.getClusterInstance().getName(response.getSender());
			// A reply that carries an exception becomes a generic error item. Otherwise the
			// message buffer is deserialized and its RESPONSE_DATA JSON is read.
			if (!response.hasException()) {
				Message retMsg = (Message) response.getValue();
				Map<String, Object> result = SerializationUtil
						.deserailize(retMsg.getBuffer());
				JSONObject jsonObject = (JSONObject) result.get("RESPONSE_DATA");
				logger.log(Level.INFO, "Cluster configuration in node: " + nodeName + " - Response : " + jsonObject);
				// On Success, the node's host name is recorded as a server status and its keystore
				// password details are stored. Otherwise the Error value is used as a resource
				// key, with a generic key when Error is missing.
				if (jsonObject.has("Success")) {
					ClusterHandler.addServerStatus(jsonObject.optString("HOST_NAME"));
					ClusterUtil.addKeyStorePassDetails(jsonObject, nodeName);
				} else {
					errMsg.append("<li style=\"margin-left: 10px;\">").append(nodeName).append(": ")
							.append(rb.getString(jsonObject.optString("Error",
									"ads.cluster.externaldb.error_fetching_db_config")))
							.append("</li>");
				}
			} else {
				errMsg.append("<li style=\"margin-left: 10px;\">").append(nodeName).append(": ")
						.append(rb.getString("ads.cluster.externaldb.error_fetching_db_config")).append("</li>");
			}
		}

		// Errors build up across all nodes and are thrown together only after every reply is
		// processed. For example, with two targets where one fails: the good node's status and
		// keystore details are already stored, and the exception lists one <li> item.
		if (!errMsg.toString().isEmpty()) {
			throw new ClusterException(errMsg.toString());
		}
	}

	/**
	 * Configures data in Secondary nodes after cluster is enabled in Primary.
	 * 
	 * @param dbProps
	 * @param dbName
	 * @param isExternalDB
	 * @param customerConfigProperties
	 * @return
	 */
	public static JSONObject configureSecondary(Properties dbProps, String dbName, String isExternalDB,
			Properties customerConfigProperties) {
		JSONObject response = new JSONObject();
		// Returns an error for null or empty properties before any local config is touched.
		if (dbProps == null || dbProps.isEmpty()) {
			response.put("Error", "Illegal properties");
			return response;
		}
		try {
			// For an external DB, the password is decrypted with the CryptTag held in the
			// CONFIG_VALUES map of the customer config. Connectivity is checked with the plain
			// password before anything is written, so a failed check throws and leaves this node's
			// config unchanged.
			if ("true".equalsIgnoreCase(isExternalDB)) {
				String unencryptedPassword = CryptoUtil.decrypt(dbProps.getProperty("password"),
						(String) ((HashMap<String, Object>) customerConfigProperties.get("CONFIG_VALUES"))
								.get("CryptTag"));
				ExternalDBHandler.doDBConnectivityCheck(dbName, dbProps, unencryptedPassword);
			}
			// The current DB config is backed up before updateCustomerConfig and storeDBConfig
			// overwrite it.
			ClusterUtil.backupDBConfig();
			// dbName is passed to updateCustomerConfig for both name arguments, and the DB server
			// start flag is false.
			String startDBServer = "false";
			ClusterUtil.updateCustomerConfig(customerConfigProperties, dbName, dbName, startDBServer, true);
			ClusterUtil.storeDBConfig(dbProps);
			SSLInterface ssl = ADSObjectBuilder.getInstance().getSSLImpl();
			// Success is put first and the keystore fields next. These are what
			// configureSecondaries stores through addKeyStorePassDetails.
			response.put("Success", "Secondary configuration successful");
			response.put("KEYSTORE_PASSWORD", ssl.getEncryptedKeystorePass());
			response.put("IS_KEYSTORE_ENCRYPTION_ENABLED", ssl.isKeystoreEncryptionEnabled());
			response.put("HOST_NAME", InetAddress.getLocalHost().getHostName());
			logger.log(Level.INFO, "Secondary configuration successful");
		} catch (UnknownHostException e) {
			logger.log(Level.INFO, "", e);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in configureSecondary: ", e);
			response.put("Error", ClusterUtil.resolveException(e, "Unknown error occurred"));
		}
		return response;
	}

	/**
	 * Receives data from client to modify cluster nodes and initiates the flow to
	 * prepare those data to be sent across Cluster
	 * 
	 * @param request
	 * @return
	 */
	public static JSONObject modifyClustering(JSONObject request) {
		ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
		JSONObject status = new JSONObject();
		try {
			// The class starts as the DEFAULT_CLUSTER_IMPL param, or BaseClusterConfigImpl when
			// that param is unset. A non-null getClusterImpl value replaces it. Unlike
			// enableClustering and updateSchedulerNode, this method is not synchronized.
			Class className = Class.forName(ClusterHandler.getClusterParam("DEFAULT_CLUSTER_IMPL",
					"com.calvodex.ads.fw.clustering.config.BaseClusterConfigImpl"));
			String clusterImpl = ClusterHandler.getClusterImpl();
			if (clusterImpl != null) {
				className = Class.forName(clusterImpl);
			}
			ClusterConfigInterface impl = (ClusterConfigInterface) className.newInstance();
			status = impl.modifyClustering(request);
			logger.log(Level.INFO, "Cluster modify response: " + status);
		} catch (Exception e) {
			// Only the exception's string form is logged, with no stack trace. The eSTATUS text is
			// the modify_failed prefix followed by the resolved message.
			logger.log(Level.SEVERE, "Exception in ClusterConfigurationUtil.modifyClustering : " + e);
			String message = ClusterUtil.resolveException(e, rb.getString("ads.cluster.modify.error"));
			status.put("eSTATUS", rb.getString("ads.cluster.common.modify_failed") + message);
		}
		return status;
	}

	/**
	 * Updates the scheduler node configuration.
	 *
	 * @param request
	 * @return
	 */
	public static synchronized JSONObject updateSchedulerNode(JSONObject request) {
		ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
		JSONObject resp = new JSONObject();
		try {
			// There is no default class here. If getClusterImpl returns null, Class.forName
			// throws, and the catch block replies with the retry-later message.
			String clusterImpl = ClusterHandler.getClusterImpl();
			Class className = Class.forName(clusterImpl);
			ClusterConfigInterface impl = (ClusterConfigInterface) className.newInstance();
			resp = impl.updateSchedulerNode(request);
		} catch (Exception e) {
			resp.put("eSTATUS", rb.getString("ads.cluster.scheduler.update_failed_retry_later"));
			logger.log(Level.INFO, "", e);
		}
		return resp;
	}

	/**
	 * In case of failure in adding new node, new node details should be removed
	 * from everywhere
	 * 
	 * @param newNodeDetails
	 *            - list of Map containing node details
	 */
	private static void undoAddNewNode(List<Map> newNodeDetails) {
		// Does nothing unless the cluster instance is active. It sends UNDO_ADD_NODE to the new
		// nodes with a 10000 ms timeout, then deletes each node's record by product id and
		// NODE_NAME. Any exception stops the remaining deletions and is only logged.
		try {
			if (ClusterUtil.getClusterInstance().isActive()) {
				List<String> nodeNames = ClusterHandler.getNodeNames(newNodeDetails);
				List<Address> addresses = ClusterUtil.getClusterInstance().getAddrOfNodes(nodeNames);
				HashMap<String, Object> data = ClusterUtil.constructData("UNDO_ADD_NODE");
				ClusterUtil.getClusterInstance().sendMessage(data, addresses, 10000);
				for (int i = 0; i < newNodeDetails.size(); i++) {
					Map<String, Object> temp = new HashMap<String, Object>();
					temp.put("PRODUCT_ID", CommonUtil.getProductId());
					temp.put("NODE_NAME", newNodeDetails.get(i).get("NODE_NAME"));
					ClusterUtil.removeNode(temp);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}

	}

	/**
	 * Remove Node that exists in the Cluster. TRANSAC
	 * 
	 * @param nodeName
	 *            - NODE_NAME of the node to be removed
	 * @param rb
	 * @return
	 */
	public static synchronized JSONObject removeNode(String nodeName, ADSResourceBundle rb) {
		JSONObject response = new JSONObject();
		try {
			// Throws unless this node is the primary and the target is not the primary itself.
			preRemoveCheck(nodeName);
			Map<String, Object> nodeDetails = ClusterHandler.getNodeDetails(nodeName);
			logger.log(Level.INFO, "Going to remove secondary node : ", nodeName);
			// With the bundled DB, the node's DB access is revoked before it is told to drop
			// clustering.
			if (ClusterUtil.isBundledDB()) {
				BundledDBHandler.removeAccessToDB(nodeDetails); // Revoke access for this node in primary
				BundledDBHandler.cleanUpHostAccess(); // Removes access given for this server before from current node
			}
			// A node that is already shut down raises SuspectedException. This and any other
			// failure to reach the node are logged, and removal continues, so a dead node can
			// still be removed.
			try {
				removeClusteringInSecondary((String) nodeDetails.get("NODE_NAME"));
				logger.log(Level.INFO, "Remove clustering in secondary invoked for: ", nodeName);
			} catch (SuspectedException e) {
				logger.log(Level.INFO, "Suspected Exception since node is shutdown ", e);
			} catch (Exception e) {
				logger.log(Level.INFO, "" + e.getMessage(), e);
			}

			// If the removed node was the file-watcher node, the IS_FILE_WATCHER_NODE flag is set
			// on the primary's row.
			String fileWatcherNodeName = (String) FileWatcher.getFileWatcherNodeDetails().get("NODE_NAME");
			if (fileWatcherNodeName.equals(nodeName)) {
				ClusterHandler.updateRowsWithBooleanValue("ADSClusterNodeDetails", "IS_FILE_WATCHER_NODE", true,
						ClusterUtil.getPrimaryNodeName());
			}
			// The node's cluster params, its node row and its disk-space entry are deleted. Steps
			// already done are not rolled back if a later step throws.
			ClusterHandler.removeClusterParams(nodeName);
			ClusterUtil.removeNode(nodeDetails);
			DiskSpaceHandler.removeClusterNode((Long) nodeDetails.get("NODE_ID"));
			logger.log(Level.INFO, "Secondary node removed successfully for: ", nodeName);

			// With one node or none left, the cluster is dismantled: the disk-space node id is
			// reset, this node's row and the access-mode mapping are removed, then disableCluster
			// runs. For example, removing the only secondary of a two-node cluster takes this
			// branch. Removing one of three nodes instead runs the post-remove hook.
			if (ClusterUtil.getAllNodeDetails().size() <= 1) {
				DiskSpaceHandler.resetClusterNodeID(ClusterUtil.getCurrNodeID());
				ClusterUtil.removeNode(ClusterUtil.getCurrentNodeDetails());
				ClusterUtil.removeClusterConfigVsAccessMode();
				ClusterUtil.removeClusterParam("SKIP_TAKEOVER_FAILURE_MAIL");
				disableCluster();
				ClusterHandler.setClusterParam("IS_PPM_APPLIED", "false");
			} else {
				ClusterHandler.getLBPrePostConfigInterface().postRemoveNode(nodeName);
			}
			// The balancer is reloaded with the new node set only while clustering is still
			// enabled and the balancer is running.
			if (ClusterUtil.isClusteringEnabled()) {
				if (AccessModeHandler.getLoadBalancerInstance().isRunning()) {
					logger.log(Level.INFO, "Going to reload balancer instance");
					AccessModeHandler.getLoadBalancerInstance()
							.reload(AccessModeHandler.getConfigForLoadBalancer());
					AccessModeHandler.updateLoadBalancerStatus();
				}
			}
			response.put("sSTATUS", rb.getString("ads.cluster.remove_node.success"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in ClusterConfigurationUtil.removeNode: ", e);
			// The failure reply uses the resolved exception text, with the localized remove-node
			// error as the fallback.
			response.put("eSTATUS", ClusterUtil.resolveException(e, rb.getString("ads.cluster.remove_node.error")));
		}
		return response;
	}

	/**
	 * Undoes cluster configuration in secondary.
	 */
	public static void undoClusterConfigInSecondary() {
		// Runs on a secondary. It purges the bundled PostgreSQL config, reverts DB and customer
		// config, and marks the product as unclustered last. The first failure skips the remaining
		// steps and is only logged.
		try {
			BundledDBHandler.purgePGSQLExtConfig();
			ClusterUtil.revertDBConfig();
			ClusterUtil.revertCustomerConfig();
			StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "false");
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
	}

	/**
	 * 
	 * Deletes DB rows and removes services that are added during cluster enabling.
	 * 
	 * @param nodeDetails
	 *            - configured Node details in List format.
	 * @throws Exception
	 */
	private static void undoCreateCluster(JSONArray nodeDetails, boolean isExternalDB) throws Exception {
		// The virtual IP is unbound in SAME_SUBNET mode whether or not the cluster instance is
		// active.
		if (ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
			AccessModeHandler.unBindVirtualIP();
		}
		// The remaining undo runs only when the cluster instance is active. Otherwise no node rows
		// are removed and no config is reverted here.
		if (ClusterUtil.getClusterInstance().isActive()) {
			List<String> nodeNames = ClusterHandler.getValues(nodeDetails, "NODE_NAME");
			List<Address> addresses = ClusterUtil.getClusterInstance().getAddrOfNodes(nodeNames);
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("OPERATION", "UNDO_CREATE_CLUSTER");
			// A failed UNDO_CREATE_CLUSTER send is logged and ignored, so the local revert still
			// runs.
			try {
				ClusterUtil.getClusterInstance().sendMessage(data, addresses, 10000l);
			} catch (Exception e) {
				logger.log(Level.INFO, "", e);
			}
			// Only the bundled DB has its PostgreSQL extension config, service and DB config
			// reverted. External DB settings are left as they are.
			if (!isExternalDB) {
				BundledDBHandler.purgePGSQLExtConfig();
				ClusterUtil.removePostgresService(ClusterUtil.getPGSQLServiceName());
				ClusterUtil.revertDBConfig();
			}
			ClusterUtil.revertCustomerConfig();
			// Each secondary's row is deleted by product id and NODE_NAME, using the same key
			// shape as undoAddNewNode.
			for (int i = 0; i < nodeDetails.length(); i++) {
				Map<String, Object> temp = new HashMap<String, Object>();
				temp.put("PRODUCT_ID", CommonUtil.getProductId());
				temp.put("NODE_NAME", nodeDetails.getJSONObject(i).get("NODE_NAME"));
				ClusterUtil.removeNode(temp);
			}
			ClusterHandler.setClusterParam("IS_CLUSTER_ENABLED", "false");
			ClusterHandler.setClusterParam("IS_EXTERNAL_DB", null);
			StartupUtil.setProductDetails("IS_CLUSTER_PRIMARY", "false");
			StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "false");
			// Other nodes are told through the still-running instance before stop() on the last
			// line. The post-remove hook gets the primary's name.
			setProductDetailsInOtherNodes("IS_CLUSTER_ENABLED", "false");
			LoadBalancerPrePostConfig lbPrePostConfigInterface = ClusterHandler.getLBPrePostConfigInterface();
			lbPrePostConfigInterface.postRemoveCluster(ClusterUtil.getPrimaryNodeName());
			ClusterUtil.getClusterInstance().stop();
		}
	}

	/**
	 * Update product details in other nodes.
	 * 
	 * @param key
	 *            - product details column name
	 * @param value
	 *            - value of the product details column
	 */
	public static void setProductDetailsInOtherNodes(String key, String value) {
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("OPERATION", "SET_PRODUCT_DETAILS");
			data.put("KEY", key);
			data.put("VALUE", value);
			// The null target is cast to List<Address> to pick this sendMessage overload;
			// removeClusteringInSecondary uses the form that takes a single Address. Failures are
			// logged and not rethrown, so callers carry on.
			ClusterUtil.getClusterInstance().sendMessage(data, (List<Address>) null, 5000);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in setProductDetailsInOtherNodes() ", e);
		}
	}

	/**
	 * Joins the newly added Nodes with the Cluster and starts Clustering in them.
	 * 
	 * @param nodeDetails
	 *            - List of newly added nodes
	 * @param additionalDetails
	 *            - additional details required for startCluster API
	 * @param rb
	 *            - ADSResourceBundle
	 * @throws ClusterException
	 * @throws Exception
	 */
	public static void startClusteringInNodes(List<String> allNodeHostNames, JSONArray nodeDetails,
			final JSONObject additionalDetails, final ADSResourceBundle rb) throws ClusterException, Exception {
		// Both arguments are dereferenced inside the callables and the result loop, so null is
		// rejected up front.
		if (nodeDetails == null || additionalDetails == null) {
			throw new IllegalArgumentException("Node details or additionalDetails are null");
		}
		// Read once and captured by every callable, so all nodes get the same CLUSTERING_TYPE.
		final String clusteringType = ClusterUtil.getClusteringType();
		List<Callable<JSONObject>> callables = new ArrayList<Callable<JSONObject>>();
		for (int i = 0; i < nodeDetails.length(); i++) {
			// Builds one callable per node; ThreadUtil.executeTask runs them. The result loop
			// pairs futures.get(i) with nodeDetails index i, so it depends on the futures coming
			// back in submission order.
			final JSONObject node = nodeDetails.getJSONObject(i);
			callables.add(new Callable<JSONObject>() {
				@Override
				public JSONObject call() throws Exception {
					String host = node.optString("NODE_IP", null);
					String port = node.optString("NODE_PORT", null);
					String nodeName = node.optString("NODE_NAME", null);
					String username = node.optString("USERNAME", "");
					String password = node.optString("PASSWORD", "");
					String context = additionalDetails.optString("CONTEXT");

					String url = new StringBuilder().append(node.optString("NODE_PROTOCOL", null)).append("://")
							.append(host).append(":").append(port).append(context).append(ENABLE_CLUSTER_API_ENDPOINT)
							.toString();
					// The form body that startClusterInSecondary reads on the secondary. Every
					// value except mTCall and CLUSTERING_TYPE is URL-encoded.
					StringBuilder params = new StringBuilder();
					params.append("mTCall=").append("startClusterInSecondary");
					params.append("&NODE_NAME=").append(URLEncoder.encode(nodeName));
					// A fresh auth key is generated for each node's call. The secondary stores it
					// as CLUSTER_AUTH_VALUE together with the JGRP secret key.
					params.append("&ClusterInitialAuthKey=")
							.append(URLEncoder.encode(ClusterUtil.generateAuthKey(false)));
					JGEncrypt.getSecretKey();
					params.append("&JGRP_SECRET_KEY=").append(
							URLEncoder.encode(ClusterHandler.getClusterParam("JGRP_SECRET_KEY")));
					params.append("&").append("NODE_IP").append("=").append(URLEncoder.encode(host));
					params.append("&MEMBER_HOST_NAMES=").append(
							URLEncoder.encode(JSONUtil.convertListToJSONArray(allNodeHostNames).toString()));
					params.append("&PRODUCT_VERSION=").append(URLEncoder.encode(CommonUtil.getBuildNumber()));
					params.append("&USERNAME=").append(URLEncoder.encode(username));
					params.append("&PASSWORD=").append(URLEncoder.encode(password));
					params.append("&PRIMARY_URL=").append(URLEncoder.encode(additionalDetails.optString("PRIMARY_URL")));
					params.append("&CLUSTERING_TYPE=").append(clusteringType);
					// DOMAINNAME is sent only when the current thread has a user credential.
					if (AuthUtil.getUserCredential() != null) {
						Credential userCredential = AuthUtil.getUserCredential();
						params.append("&DOMAINNAME=").append(URLEncoder.encode(userCredential.getDomainName()));
					}
					JSONObject respJsonObj = new JSONObject();
					// NODE_NAME is put first, and the secondary's JSON reply is merged into it.
					// Any connection or parse failure becomes a cannot_start_cluster Error, so the
					// callable never throws.
					try {
						respJsonObj.put("NODE_NAME", nodeName);
						// The read timeout is 65000 ms. The reply body comes back as bytes under
						// the data key.
						JSONObject connData = RestAPIUtil.getConnectionData(url, params.toString(), false, 65000);
						byte[] temp = (byte[]) (byte[]) connData.opt("data");
						respJsonObj = JSONUtil.appendJSON(respJsonObj, new JSONObject(new String(temp)));
					} catch (Exception e) {
						logger.log(Level.INFO, "Error in startClusteringInSecondaryNodes: " + e.getMessage(), e);
						respJsonObj.put("Error", rb.getString("ads.cluster.clustering.cannot_start_cluster"));
					}
					return respJsonObj;
				}
			});
		}
		List<Future<JSONObject>> futures = ThreadUtil.executeTask(callables);
		int joinedCount = 0;
		StringBuffer errorMsg = new StringBuffer();
		for (int i = 0; i < futures.size(); i++) {
			Future<JSONObject> future = futures.get(i);
			// Blocks until this node's REST call has finished.
			JSONObject resp = future.get();
			int tries = 0;
			// JOIN_TIMEOUT, 20000 ms by default, is the pause between membership checks.
			Long timeout = Long.valueOf(Long.parseLong(ClusterHandler.getClusterParam("JOIN_TIMEOUT", "20000")));
			String nodeName = nodeDetails.getJSONObject(i).optString("NODE_NAME");
			String nodeDisplayName = nodeDetails.getJSONObject(i).optString("NODE_DISPLAY_NAME");
			logger.log(Level.INFO, "Start clustering in secondary: " + nodeName + " - response : " + resp);
			if (resp.has("Success")) {
				// The port the secondary reported, 7800 if missing, is shown together with the
				// local transport port when the node fails to join.
				int bindPort = resp.optInt("BIND_PORT", 7800);
				// Traced with the defaults: check, sleep 20 s, tries=1; check, sleep 20 s,
				// tries=2; check, and if still absent the node is reported. That is three checks
				// over about 40 s, and a join seen on any check counts.
				while (true) {
					boolean isJoined = ClusterUtil.getClusterInstance().getAddress(nodeName) != null;
					if (!(isJoined) && tries > 1) {
						logger.log(Level.INFO, "Node not joined after 2 tries: " + nodeDisplayName);
						errorMsg.append("<li style=\"margin-left: 10px;\">").append(nodeDisplayName).append(" : ")
								.append(MessageFormat.format(rb.getString("ads.cluster.common.check_comm_btn_nodes"),
										String.valueOf(bindPort),
										String.valueOf(ClusterUtil.getClusterInstance().getTransportBindPort())))
								.append("</li>");
						break;
					}
					if (isJoined) {
						joinedCount++;
						break;
					}
					Thread.sleep(timeout.longValue());
					tries++;
				}
			} else {
				// When the reply has ERROR_CODE, a generic REST API problem message naming the
				// product is used. Otherwise the node's own Error text is used.
				errorMsg.append("<li style=\"margin-left: 10px;\">").append(nodeDisplayName).append(" : ")
						.append(resp.has("ERROR_CODE")
								? MessageFormat.format(rb.getString("ads.cluster.common.problem_in_restapi"),
										CommonUtil.getProductName())
								: resp.optString("Error", null))
						.append("</li>");
			}
		}
		// Throws unless every node joined. Nodes that did join are not reverted here; addNewNodes
		// undoes them.
		if (nodeDetails.length() != joinedCount) {
			throw new ClusterException(errorMsg.toString());
		}
	}

	/**
	 * Stops the balancer instance, unbinds the virtual IP and reverts the cluster
	 * configuration in this node.
	 */
	static void disableCluster() {
		// Called from removeNode on the primary when it is the last node left. The balancer is
		// stopped only when a virtual access config exists, and its errors are ignored.
		ClusterHandler.updateParentProductWithProductHost();
		if (ClusterHandler.getVirtualAccessConfig().length() > 0) {
			try {
				logger.log(Level.INFO, "Going to stop balancer instance");
				AccessModeHandler.getLoadBalancerInstance().stop();
			} catch (Exception e) {
				logger.log(Level.INFO, "Error in disable cluster", e);
			}
		}
		// This node's name is handed to postRemoveCluster as the primary's name.
		String primaryNodeName = ClusterUtil.getCurrNodeName();
		AccessModeHandler.unBindVirtualIP();
		ClusterHandler.setClusterParam("IS_CLUSTER_ENABLED", "false");
		ClusterUtil.removeProductConfigClusterDetails();
		ClusterUtil.revertCustomerConfigData();
		FileWatcher.resetClusterFileHistory();
		LoadBalancerPrePostConfig lbPrePostConfigInterface = ClusterHandler.getLBPrePostConfigInterface();
		lbPrePostConfigInterface.postRemoveCluster(primaryNodeName);
		try {
			// Only the bundled DB has its PostgreSQL service removed. A failure there is logged
			// and does not affect the steps already done.
			if (ClusterUtil.isBundledDB()) {
				ClusterUtil.removePostgresService(ClusterUtil.getPGSQLServiceName());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in disableCluster: ", e);
		}
	}

	/**
	 * Adds new nodes to the existing Cluster. TRANSAC
	 * 
	 * @param newNodes
	 *            - details of the nodes to be added
	 * @param additionalDetails
	 * @param rb
	 * @return
	 */
	public static synchronized JSONObject addNewNodes(JSONArray newNodes, JSONObject additionalDetails,
			ADSResourceBundle rb) {
		JSONObject response = new JSONObject();
		// Filled by getNodeDetails before any node is contacted, so undoAddNewNode always has the
		// list if a later step throws.
		List<Map> newNodeDetails = new ArrayList<Map>();
		try {
			// Validation runs before any network call, so a rejected request changes nothing.
			addNewNodesPreCheck(newNodes, rb);
			boolean isExternalDB = Boolean
					.parseBoolean(ClusterHandler.getClusterParam("IS_EXTERNAL_DB", "false"));
			ClusterUtil.getNodeDetails(newNodeDetails, newNodes);
			Properties dbProps = new Properties();
			// The new nodes join over REST first. Only then are their rows and FOS details saved,
			// because configureSecondaries needs their cluster addresses.
			startClusteringInNodes(ClusterUtil.getAllNodeHostNames(), newNodes, additionalDetails, rb);
			logger.log(Level.INFO, "startClusterInSecondary invoked successfully");
			ClusterUtil.saveNodeDetails(newNodes);
			ClusterHandler.addFOSDetails(newNodes);
			// Bundled DB: the primary's config is prepared and PostgreSQL access is granted to the
			// new IPs. External DB: MSSQL first copies its bcp files to the new nodes, then the
			// external config is prepared.
			if (!isExternalDB) {
				dbProps.putAll(BundledDBHandler.prepareConfig());
				BundledDBHandler.grantPostgresAccessForHosts(ClusterHandler.getValues(newNodes, "NODE_IP"));
			} else {
				if (DBUtil.isMSSQL()) {
					ExternalDBHandler.copyBcpFilesToSecondaries(ClusterHandler.getValues(newNodes, "NODE_NAME"));
				}
				dbProps.putAll(ExternalDBHandler.prepareConfigurationForExternalDB());
			}
			Properties customerConfigData = ClusterHandler.getCustomerConfigData();
			configureSecondaries(ClusterUtil.getClusterInstance().getAddrOfNodes(ClusterHandler.getValues(newNodes, "NODE_NAME")),
					dbProps, String.valueOf(isExternalDB), customerConfigData, rb);
			logger.log(Level.INFO, "CONFIGURE_SECONDARY invoked successfully");
			// Broadcasts IS_CLUSTER_ENABLED=true, then runs the add-nodes hook and reloads the
			// balancer before restarting the new nodes.
			setProductDetailsInOtherNodes("IS_CLUSTER_ENABLED", "true");
			ClusterHandler.getLBPrePostConfigInterface().postAddNewNodes(newNodes);
			if (AccessModeHandler.getLoadBalancerInstance().isRunning()) {
				logger.log(Level.INFO, "Going to reload balancer instance");
				AccessModeHandler.getLoadBalancerInstance().reload(AccessModeHandler.getConfigForLoadBalancer());
				AccessModeHandler.updateLoadBalancerStatus();
			}
			// Only the newly added nodes are restarted.
			ClusterUtil.restartSecondaries(ClusterUtil.getClusterInstance().getAddrOfNodes(ClusterHandler.getValues(newNodes, "NODE_NAME")));
			logger.log(Level.INFO, "Restart secondary after adding new nodes invoked");
			response.put("sSTATUS", rb.getString("ads.cluster.add_new_node.success_restarting"));
		} catch (Exception e) {
			// Any failure replies with eSTATUS and runs undoAddNewNode. That undo acts only while
			// the cluster instance is active.
			logger.log(Level.INFO, "Exception in ClusterConfigurationUtil.addNewNodes: ", e);
			response.put("eSTATUS",
					ClusterUtil.resolveException(e, "Problem while adding new nodes. Please try again"));
			undoAddNewNode(newNodeDetails);
		}
		return response;
	}

	public static JSONObject removeAccessMode(ADSResourceBundle rb, boolean removeReverseProxyDetails) {
		JSONObject responseObject = new JSONObject();
		try {
			// When clustering is enabled, every secondary is removed and that result is returned.
			// removeNode also removes the access-mode mapping once the last node goes. The
			// restart-after-removal flag is set only when the removal reported sSTATUS.
			if (ClusterUtil.isClusteringEnabled()) {
				JSONObject removeStatus = removeAllNodes(rb);
				// Passing false keeps the standalone reverse-proxy rows, as
				// removeClusteringWithConfiguration needs them until the proxy itself is removed.
				if (removeReverseProxyDetails) {
					DBUtil.deleteRow("ADSStandaloneReverseProxyDetails", null);
				}
				ClusterHandler.removeProxyClusterParams();
				if (removeStatus.has("sSTATUS")) {
					ClusterUtil.setFirstRestartAfterClusterRemoval("true");
				}
				return removeStatus;
			} else if (ClusterUtil.isStandAloneReverseProxyEnabled()) {
				DBUtil.deleteRow("ADSStandaloneReverseProxyDetails", null);
				ClusterHandler.removeProxyClusterParams();
			}
			ClusterUtil.removeClusterConfigVsAccessMode();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeAccessMode: ", e);
		}
		// This access_mode_remove reply is reached only on the non-clustered path or after a
		// logged exception.
		responseObject.put("sSTATUS", rb.getString("ads.cluster.client.access_mode_remove"));
		return responseObject;
	}

	private static void preCheckForPromoteAsPrimaryNode(String newPrimaryNode) throws Exception {
		// The checks run in a fixed order: the old primary must be down, the target must exist,
		// must not already be primary, must be up, and the DB must be external. Each failure
		// throws a ClusterException whose message is a resource key.
		Map<String, Object> oldPrimaryNodeDetails = ClusterUtil.getPrimaryNodeDetails();
		Map<String, Object> newPrimaryNodeDetails = ClusterHandler.getNodeDetails(newPrimaryNode);
		if (ClusterUtil.isNodeActive((String) oldPrimaryNodeDetails.get("NODE_NAME"))) {
			throw new ClusterException("ads.cluster.precheck.active_lb_is_up");
		}

		if (newPrimaryNode == null || newPrimaryNodeDetails.size() == 0) {
			throw new ClusterException("ads.cluster.precheck.invalid_node_name");
		}

		if (((Boolean) newPrimaryNodeDetails.get("IS_PRIMARY"))) {
			throw new ClusterException("ads.cluster.precheck.already_primary");
		}

		if (!ClusterUtil.isNodeActive(newPrimaryNode)) {
			throw new ClusterException("ads.cluster.precheck.node_down");
		}
		if (ClusterUtil.isBundledDB()) {
			throw new ClusterException("ads.cluster.precheck.external_db_req_to_promote");
		}
	}

	public static JSONObject promoteAsPrimaryNode(JSONObject request) {
		ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
		JSONObject responseObject = new JSONObject();
		// Read before any row changes, so the old primary can still be demoted and reported to the
		// hook.
		String oldPrimaryNode = ClusterUtil.getPrimaryNodeName();
		logger.log(Level.INFO, "Current primary node: " + oldPrimaryNode);
		JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
		String nodeName = (String) config.get("NODE_NAME");
		try {
			preCheckForPromoteAsPrimaryNode(nodeName);
			// If the target is this node, the primary flag is set locally. Otherwise
			// CHANGE_AS_PRIMARY is sent to it. A failed send is only logged, and the DB rows are
			// still switched.
			if (nodeName.equals(ClusterUtil.getCurrNodeName())) {
				logger.log(Level.INFO, "Going to promote node as primary node");
				StartupUtil.setProductDetails("IS_CLUSTER_PRIMARY", "true");
			} else {
				try {
					logger.log(Level.INFO, "CHANGE_AS_PRIMARY operation invoked for: " + nodeName);
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("OPERATION", "CHANGE_AS_PRIMARY");
					ClusterUtil.getClusterInstance().sendMessage(data,
							ClusterUtil.getClusterInstance().getAddress(nodeName), 10000L);
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception in sending message via jgroups ", e);
				}
			}
			// The old primary is cleared before the new one is set. Both rows are keyed by node
			// name.
			ClusterHandler.updateRowsWithBooleanValue("ADSClusterNodeDetails", "IS_PRIMARY", false,
					oldPrimaryNode);
			ClusterHandler.updateRowsWithBooleanValue("ADSClusterNodeDetails", "IS_PRIMARY", true,
					nodeName);

			// For load balancing without a reverse proxy, a FOS row with IS_SERVING false is added
			// when the new primary has none.
			if (ClusterUtil.getClusteringType().equals("LOAD_BALANCING")
					&& !ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) {
				if (ClusterHandler.getNodeDetails(nodeName).get("IS_SERVING") == null) {
					ClusterHandler.addRowWithBooleanValue("ADSClusterFosDetails", "IS_SERVING", false,
							nodeName);
				}
			}
			// FOS priorities are reset after the switch. Reverse-proxy nodes are synced only when
			// syncing is enabled.
			ClusterHandler.resetFOSDetailsPriority();
			if (ClusterUtil.getAccessMode().equals("REVERSE_PROXY") && ReverseProxyHandler.isSyncEnabled()) {
				ReverseProxyHandler.syncAllNodes();
			}
			responseObject.put("sSTATUS",
					MessageFormat.format(rb.getString("ads.cluster.promoted_as_primary"),
							ClusterUtil.getDisplayNameFromNodeName(nodeName)));
			// The build number is updated after the success text is built. The hook then gets
			// OLD_PRIMARY_NODE and NEW_PRIMARY_NODE.
			ClusterUtil.updateBuildNumber();
			JSONObject primaryNodeDetails = new JSONObject();
			primaryNodeDetails.put("OLD_PRIMARY_NODE", oldPrimaryNode);
			primaryNodeDetails.put("NEW_PRIMARY_NODE", nodeName);
			ClusterHandler.getLBPrePostConfigInterface().postPromoteAsPrimaryAction(primaryNodeDetails);
		} catch (Exception e) {
			responseObject.put("eSTATUS",
					ClusterUtil.resolveException(e, rb.getString("ads.cluster.primary_promote.error")));
			logger.log(Level.INFO, "Exception in ClusterConfigurationUtil.promoteAsPrimaryNode: ", e);
		}
		return responseObject;
	}

	public static JSONObject removeClusteringWithConfiguration(ADSResourceBundle rb, boolean isBalancerURL,
			boolean isVirtualURL) {
		boolean isReverseProxyEnabled = false;
		JSONObject status = new JSONObject();
		try {
			// When clustering is not enabled, status stays empty and {} is returned with no
			// restart.
			if (ClusterUtil.isClusteringEnabled()) {
				// Refused unless this is the primary and the request did not come through the
				// balancer or virtual URL.
				if (!ClusterUtil.isPrimaryNode() || isBalancerURL || isVirtualURL) {
					status.put("eSTATUS", rb.getString("ads.cluster.precheck.node_update_primary"));
				} else {
					// Each reverse proxy is synced by its ID before removal. The first sync error
					// returns the eSTATUS value force_remove before any node is removed.
					if (ClusterUtil.isAccessModeEnabled() && ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) {
						isReverseProxyEnabled = true;
						JSONArray revProxyDetails = ClusterHandler.getReverseProxyDetails(null);
						for (int i = 0; i < revProxyDetails.length(); i++) {
							JSONObject node = revProxyDetails.getJSONObject(i);
							JSONObject syncConfig = new JSONObject();
							JSONObject id = new JSONObject();
							id.put("ID", node.get("ID").toString());
							syncConfig.put("CONFIG", id);
							JSONObject syncStatus = ReverseProxyHandler.sync(syncConfig, rb);
							logger.log(Level.INFO, "Sync status in removeClusteringWithConfiguration : " + syncStatus
									+ " id :" + id);
							if (syncStatus.has("eSTATUS")) {
								// For forcefully removing the stand alone reverse proxy configuration.
								JSONObject forceRemove = new JSONObject();
								forceRemove.put("eSTATUS", "force_remove");
								return forceRemove;
							}
						}
					}
					// removeAccessMode gets false, so the standalone reverse-proxy rows remain.
					// They are deleted only after removeStandAloneReverseProxy reports sSTATUS.
					// Otherwise force_remove is returned and the rows stay.
					status = removeAccessMode(rb, false);
					if (isReverseProxyEnabled) {
						JSONObject removeSecureStatus = ReverseProxyHandler.removeStandAloneReverseProxy(rb);
						logger.log(Level.INFO, "Remove reverse proxy status: " + removeSecureStatus);
						if (!removeSecureStatus.has("sSTATUS")) {
							// For forcefully removing the stand alone reverse proxy configuration.
							JSONObject forceRemove = new JSONObject();
							forceRemove.put("eSTATUS", "force_remove");
							return forceRemove;
						}
						DBUtil.deleteRow("ADSStandaloneReverseProxyDetails", null);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeClusteringWithConfiguration", e);
		}
		// On success the product restarts only if clustering is now off, and the success text
		// becomes removed_successfully.
		if (status.has("sSTATUS")) {
			if (!ClusterUtil.isClusteringEnabled()) {
				logger.log(Level.INFO, "Going to restart the product after removing clustering");
				WrapperHandler.restartAndReturn();
			}
			status.put("sSTATUS", rb.getString("ads.cluster.removed_successfully"));
		}
		return status;
	}

	public static JSONObject removeAllNodes(ADSResourceBundle rb) {
		JSONObject status = new JSONObject();
		try {
			// Secondaries are removed one at a time through removeNode, stopping at the first
			// eSTATUS. Nodes removed before that stay removed. With no secondaries, success is
			// returned at once. An exception returns an empty object.
			List<Map<String, Object>> allNodesNames = ClusterUtil.getSecondaryNodeDetails();
			for (int i = 0; i < allNodesNames.size(); i++) {
				JSONObject removeStatus = removeNode((String) allNodesNames.get(i).get("NODE_NAME"), rb);
				if (removeStatus.has("eSTATUS")) {
					status.put("eSTATUS", removeStatus.optString("eSTATUS", null));
					return status;
				}
			}
			status.put("sSTATUS", rb.getString("ads.cluster.client_force_remove_success"));
			return status;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in ClusterConfigurationUtil.removeAllNodes: ", e);
		}
		return status;
	}

	/**
	 * Validates the incoming data of the nodes to be added before contacting them.
	 * Checks if it was invoked from Primary and if the new nodes clash with the
	 * existing ones.
	 * 
	 * @throws ClusterException
	 *             - Pre-Check error.
	 */
	public static void addNewNodesPreCheck(JSONArray newNodes, ADSResourceBundle rb) throws Exception {
		// Only the primary may add nodes. Some checks below throw resource keys and others throw
		// resolved text.
		if (!ClusterUtil.isPrimaryNode()) {
			throw new ClusterException("ads.cluster.precheck.node_update_primary");
		}
		List<Map<String, Object>> existingNodes = ClusterUtil.getAllNodeDetails();
		List<String> existingNodeNames = new ArrayList<String>();
		List<String> existingNodeDisplayNames = new ArrayList<String>();
		List<String> existingNodeIps = new ArrayList<String>();
		// Collects names, display names and IPs of every existing node for the duplicate checks
		// below.
		for (int i = 0; i < existingNodes.size(); i++) {
			Map<String, Object> temp = existingNodes.get(i);
			existingNodeNames.add((String) temp.get("NODE_NAME"));
			existingNodeDisplayNames.add((String) temp.get("NODE_DISPLAY_NAME"));
			existingNodeIps.add((String) temp.get("NODE_IP"));
		}
		for (int i = 0; i < newNodes.length(); i++) {
			JSONObject nodeData = newNodes.getJSONObject(i);
			// In SAME_SUBNET mode a host name is first resolved to an IP. getValidLocalIp must
			// then report LOCAL_IP, or the node is rejected as outside the subnet.
			if (ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
				String ip2 = nodeData.optString("NODE_IP");
				if (!ClusterUtil.isIPAddress(ip2)) {
					ip2 = CommonUtil.getIPAddress(ip2);
				}
				JSONObject secIp = new JSONObject();
				secIp.put("VIRTUAL_IP", ip2);
				JSONObject ipDetails = AccessModeHandler.getValidLocalIp(secIp);
				if (!ipDetails.has("LOCAL_IP")) {
					throw new ClusterException(rb.getString("ads.cluster.same_subnet_error"));
				}
			}
			// The new node must use the same protocol as the primary.
			if (!nodeData.optString("NODE_PROTOCOL")
					.equals(ClusterUtil.getPrimaryNodeDetails().get("NODE_PROTOCOL"))) {
				throw new ClusterException("ads.cluster.precheck.sec_protocol_different");
			}
			if (nodeData.optBoolean("IS_PRIMARY")) {
				throw new ClusterException("ads.cluster.externaldb.error_fetching_db_config");
			}
			String nodeName = nodeData.optString("NODE_NAME");
			if (existingNodeNames.contains(nodeName)) {
				throw new ClusterException("ads.cluster.externaldb.error_fetching_db_config");
			}
			// Display-name and IP clashes are checked with case-sensitive contains, unlike the
			// equalsIgnoreCase checks in updatePreCheck.
			if (existingNodeDisplayNames.contains(nodeData.optString("NODE_DISPLAY_NAME"))
					|| existingNodeIps.contains(nodeData.optString("NODE_IP"))) {
				throw new ClusterException("ads.cluster.precheck.node.already_exist");
			}
			// A load-balancing failover node is rejected if a connection to the virtual access
			// PORT on its IP succeeds within 3000 ms, since that port is already taken there.
			if (ClusterUtil.getClusteringType().equals("LOAD_BALANCING")
					&& !ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) {
				if (nodeData.optBoolean("IS_LB_FAILOVER_NODE")
						&& JumpToHandler.quickTestConnection(nodeData.optString("NODE_IP"),
								ClusterHandler.getVirtualAccessConfig().optInt("PORT"), 3000)) {
					throw new ClusterException(MessageFormat.format(
							rb.getString("ads.cluster.balancer.port_occupied_in"), nodeData.optString("NODE_IP")));
				}
			}
		}
	}

	/**
	 * During updating Input data from Client is validate through this method run in
	 * Primary.
	 * 
	 * @param updatedNodeDetails
	 *            - data from client
	 * @throws ClusterException
	 *             - Pre-Check error
	 */
	protected static void updatePreCheck(JSONObject updatedNodeDetails) throws ClusterException {
		// existingNodeNames holds display names here, not NODE_NAME values.
		List<Map<String, Object>> existingNodes = ClusterUtil.getAllNodeDetails();
		List<String> existingNodeNames = new ArrayList<String>();
		List<String> existingNodeIps = new ArrayList<String>();
		for (Map<String, Object> temp : existingNodes) {
			existingNodeNames.add((String) temp.get("NODE_DISPLAY_NAME"));
			existingNodeIps.add((String) temp.get("NODE_IP"));
		}
		String newDisplayName = updatedNodeDetails.optString("NODE_DISPLAY_NAME", null);
		String currentDisplayName = (String) ClusterHandler
				.getNodeDetails(updatedNodeDetails.optString("NODE_NAME", null))
				.get("NODE_DISPLAY_NAME");
		// Only a changed display name is checked. The comparison ignores case and includes this
		// node's stored name, so renaming Node1 to node1 matches its own entry and throws.
		if (!newDisplayName.equals(currentDisplayName)) {
			for (String existingNodeName : existingNodeNames) {
				if (existingNodeName.equalsIgnoreCase(newDisplayName)) {
					throw new ClusterException("ads.cluster.node.display_name_exist");
				}
			}
		}
		String newNodeIp = updatedNodeDetails.optString("NODE_IP", null);
		String currentNodeIp = (String) ClusterHandler
				.getNodeDetails(updatedNodeDetails.optString("NODE_NAME", null))
				.get("NODE_IP");
		// Only a changed IP is checked, case-insensitively, against every stored IP, this node's
		// own included.
		if (!newNodeIp.equals(currentNodeIp)) {
			for (String existingNodeIp : existingNodeIps) {
				if (existingNodeIp.equalsIgnoreCase(newNodeIp)) {
					throw new ClusterException("ads.cluster.node.already_exist");
				}
			}
		}
	}

	/**
	 * During removing Nodes , Validations are made here with incoming data, so
	 * removeNode operation is stopped before contacting secondary node.
	 * 
	 * @param nodeName
	 * @throws Exception
	 */
	public static void preRemoveCheck(String nodeName) throws Exception {
		// Runs before removeNode contacts anything. Only the primary may remove nodes, and never
		// itself.
		if (!ClusterUtil.isPrimaryNode()) {
			throw new ClusterException("ads.cluster.precheck.node_update_primary");
		}
		if (ClusterUtil.getPrimaryNodeDetails().get("NODE_NAME").equals(nodeName)) {
			throw new ClusterException("ads.cluster.externaldb.error_fetching_db_config");
		}
	}

	/**
	 * Removes Clustering in the Node whose NODE_NAME is passed.
	 * 
	 * @param nodeName
	 *            - NODE_NAME of the Secondary Node
	 * @throws Exception
	 */
	private static void removeClusteringInSecondary(String nodeName) throws Exception {
		// Sends REMOVE_CLUSTERING to one node with a 10000 ms timeout. Exceptions, including
		// SuspectedException for a node that is gone, reach removeNode's inner catch.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("OPERATION", "REMOVE_CLUSTERING");
		ClusterUtil.getClusterInstance().sendMessage(data,
				ClusterUtil.getClusterInstance().getAddress(nodeName), 10000l);
	}

	/**
	 * Invoked by the Primary to add self to cluster. TRANSAC
	 * 
	 * @param data
	 *            - JSONObject containing required data to start cluster
	 * @return
	 */
	public static JSONObject startClusterInSecondary(JSONObject data) {
		// Runs on a secondary when the primary's REST call arrives. Each check returns an Error
		// before any state changes: same build, service install and launch when required, not
		// already clustered, same protocol as PRIMARY_URL, same port for FAILOVER, and PRIMARY_URL
		// reachable.
		JSONObject response = new JSONObject();
		String name = null;
		try {
			logger.log(Level.INFO, "startClusterInSecondary invoked from primary");
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String productVersion = data.optString("PRODUCT_VERSION", "");
			if (!productVersion.equals(CommonUtil.getBuildNumber())) {
				response.put("Error", rb.getString("ads.cluster.version_check.not_same"));
				return response;
			}
			// FORCE_INSTALL_AS_SERVICE defaults to false, which skips both service checks.
			if (ClusterHandler.getClusterParam("FORCE_INSTALL_AS_SERVICE", Boolean.valueOf(false)).booleanValue()) {
				if (!WrapperUtil.isInstalledAsService()) {
					response.put("Error", rb.getString("ads.cluster.precheck.install_as_service"));
					return response;
				}
				if (!WrapperManager.isLaunchedAsService()) {
					response.put("Error", rb.getString("ads.cluster.precheck.launch_as_service"));
					return response;
				}
			}
			if ("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED"))
					|| ClusterUtil.isClusteringEnabled()) {
				response.put("Error", rb.getString("ads.cluster.node.already_exist"));
				return response;
			}
			URL primaryURL = new URL(data.optString("PRIMARY_URL"));
			URL currentServerURL = new URL(CommonUtil.getProductAccessUrl(true));
			if(!primaryURL.getProtocol()
					.equalsIgnoreCase(currentServerURL.getProtocol())) {
				response.put("Error", rb.getString("ads.cluster.precheck.sec_protocol_different"));
				return response;
			}
			if(data.optString("CLUSTERING_TYPE").equals("FAILOVER") && primaryURL.getPort() != currentServerURL.getPort()) {
				response.put("Error", rb.getString("ads.cluster.network.ha_port_check_failed"));
				return response;
			}
			if (!JumpToHandler.testConnection(data.optString("PRIMARY_URL"))) {
				response.put("Error", rb.getString("ads.cluster.precheck.node_cannot_contact_primary"));
				return response;
			}
			name = data.optString("NODE_NAME", null);
			// startClusteringInNodes sends this as JSON array text. When it is absent, the
			// instance starts with an empty member list.
			JSONArray memberHostNames = new JSONArray(
					data.optString("MEMBER_HOST_NAMES", new JSONArray().toString()));

			String clusterInitialAuthKey = data.optString("ClusterInitialAuthKey", null);
			String jgrpEncKey = data.optString("JGRP_SECRET_KEY", null);
			// The auth key and JGRP secret key are stored only when the auth key was sent. The
			// JGRP key is stored even if it is null.
			if (clusterInitialAuthKey != null) {
				ClusterHandler.setClusterParam("CLUSTER_AUTH_VALUE", clusterInitialAuthKey);
				ClusterHandler.setClusterParam("JGRP_SECRET_KEY", jgrpEncKey);
			}
			ClusterUtil.getClusterInstance().startCluster(JSONUtil.convertJSONArrayToList(memberHostNames),
					data.optString("NODE_IP", null), name);
			// The stop timer starts after the instance is up. If clustering is not enabled within
			// five minutes, the instance is stopped.
			invokeStopClusterInstanceTimer();
			StartupUtil.setProductDetails("NODE_NAME", name);
			ClusterHandler.getLBPrePostConfigInterface().postClusterConfigInSecondary(data);
			response.put("Success", "Clustering started successfully");
			// The primary uses BIND_PORT in its message when this node does not join.
			response.put("BIND_PORT", ClusterUtil.getClusterInstance().getTransportBindPort());
			logger.log(Level.INFO, "" + "Clustering started successfully in secondary node: " + name);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
			response.put("Error", ClusterUtil.resolveException(e, "Error while joining cluster"));
		}
		return response;
	}

	private static void invokeStopClusterInstanceTimer() {
		try {
			// Cancelling first keeps only one stop task pending. Each call creates a new Timer
			// with its own thread.
			cancelStopClusterInstanceTimer();
			stopClusterInstancePreConfiguration = new Timer();
			stopClusterInstancePreConfiguration.schedule(new TimerTask() {
				@Override
				public void run() {
					// Clustering is checked when the timer fires, so a node configured within the
					// 300000 ms window keeps its instance.
					if (!ClusterUtil.isClusteringEnabled()) {
						ClusterUtil.getClusterInstance().stop();
					}
				}
			}, 300000l);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in invokeStopClusterInstanceThread", e);
		}
	}

	private static void cancelStopClusterInstanceTimer() {
		// Cancelling discards the pending task. The field is not cleared, and cancelling an
		// already cancelled Timer has no effect.
		if (stopClusterInstancePreConfiguration != null) {
			stopClusterInstancePreConfiguration.cancel();
		}
	}

	/**
	 * Registers to periodically clear the sticky cookie details of each active user in Load Balancing.
	 *
	 */
	public static void startClearingClusterStickyCookie() {
		// The first run is immediate, then with a fixed delay of STICKY_COOKIE_CLEARANCE_TIMER
		// minutes, 10 by default, which is 600000 ms. Each call creates another Timer, so two
		// calls run two clearing tasks.
		Timer timer = new Timer();
		TimerTask task = new ClusterStickyCookieClearTask();
		timer.schedule(task, 0L, ClusterHandler.getClusterParam("STICKY_COOKIE_CLEARANCE_TIMER", 10) * 60000L);
	}

	private static class ClusterStickyCookieClearTask extends TimerTask {
		@Override
		public void run() {
			// Each run asks the current load balancer instance to delete expired sticky sessions.
			AccessModeHandler.getLoadBalancerInstance().deleteExpiredClusterStickySessions();
		}
	}

	/**
	 * Undoes the cluster configuration made in a secondary node and stops the service.
	 * 
	 */
	public static void decommissionSecondaryNode() {
		try {
			// Does nothing on the primary. On a secondary, the reverted DB properties are stored
			// before the node is marked unclustered and the service stops.
			if (!ClusterUtil.isPrimaryNode()) {
				Properties dbProps = ExternalDBHandler.revertDBProperties();
				ClusterUtil.storeDBConfig(dbProps);
				// Set before WrapperHandler.stop, so the flag is already in place while the
				// service shuts down.
				System.setProperty("skipDownTimeAlarm", "true");
				StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "false");
				// Removes this node's build-number param. For example, node NODE2 removes
				// NODE2_BUILD_NO.
				ClusterUtil.removeClusterParam(new StringBuilder().append(ClusterUtil.getCurrNodeName()).append("_BUILD_NO").toString());
				logger.log(Level.INFO, "Clustering in secondary node removed and stop service...");
				WrapperHandler.stop();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ClusterConfigurationUtil.decommissionSecondaryNode", e);
		}
	}
}
