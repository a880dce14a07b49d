/*
 * Implements the cluster configuration operations: enabling clustering from the current node,
 * reporting the current configuration, changing the scheduler nodes, and adding, updating or
 * removing nodes. Each request is a JSONObject that carries an ADSResourceBundle under
 * RESOURCE_BUNDLE and, for configuration changes, a CONFIG value holding JSON text.
 * enableClustering and modifyClustering each run a private precheck first, and that precheck
 * throws ClusterException before any state changes. The work itself is passed to static helpers in
 * ClusterUtil, ClusterHandler, ClusterConfigurationUtil and ClusterSchedulerUtil, so no cluster
 * state is held in this class. Responses put a success message under sSTATUS and an error message
 * under eSTATUS.
 */
package com.calvodex.ads.fw.clustering.config;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.clustering.AccessModeHandler;
import com.calvodex.ads.fw.clustering.ClusterConfigurationUtil;
import com.calvodex.ads.fw.clustering.ClusterException;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterSchedulerUtil;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.LoadBalancerPreCheck;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.clustering.reverseproxy.config.ReverseProxyHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class BaseClusterConfigImpl implements ClusterConfigInterface {
	
	/**
	 * Shared named logger used by every method here, for progress and failure messages.
	 */
	public static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Steps run in a fixed order: precheck, auth key and build numbers, start the cluster here and
	 * in the secondaries, save node and scheduler details, prepare external DB settings, configure
	 * the secondaries, update the customer config, and set the enable flags last. The method has
	 * no catch, so an exception from any step propagates after the earlier steps have already run.
	 */
	@Override
	public JSONObject enableClustering(JSONObject request) throws Exception {
		ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
		JSONObject response = new JSONObject();
		preCheckForEnableClustering(request);

		logger.log(Level.FINE, "Pre check completed successfully for enable clustering");
		JSONObject additionalDetails = new JSONObject();
		additionalDetails.put("CONTEXT", request.optString("CONTEXT"));
		// CONFIG holds JSON text, and a missing value parses as an empty object. The precheck has
		// already parsed the same text and thrown unless SECONDARIES and PRIMARY were present, so
		// the getJSONArray call here finds its key.
		JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
		JSONArray secNodes = config.getJSONArray("SECONDARIES");
		// The precheck rejects a bundled DB, so this evaluates to true by the time it is stored as
		// IS_EXTERNAL_DB and passed as a string to configureSecondaries.
		boolean isExternalDB = !RelationalAPI.getInstance().getDBAdapter().isBundledDB();
		JSONObject primary = ClusterUtil.getCurrNodeDetails(config.getJSONObject("PRIMARY"));
		additionalDetails.put("PRIMARY_URL", primary.optString("NODE_PROTOCOL")
				+ "://" + primary.optString("NODE_IP") + ":" + primary.optString("NODE_PORT"));
		ClusterUtil.generateAuthKey(false);
		StartupUtil.setProductDetails("NODE_NAME", primary.optString("NODE_NAME",null));
		ClusterUtil.updateBuildNumber();
		// The build number is stored under a key made from the current node name plus "_BUILD_NO",
		// so a node named Node1 gets "Node1_BUILD_NO". It is also stored under
		// CONFIGURED_BUILD_NUMBER.
		ClusterHandler.setClusterParam(ClusterUtil.getCurrNodeName() + "_BUILD_NO", CommonUtil.getBuildNumber());
		ClusterHandler.setClusterParam("CONFIGURED_BUILD_NUMBER", CommonUtil.getBuildNumber());

		List<String> nodeHostNames = new ArrayList<String>();
		// The list is empty when handed to startCluster, and the primary IP is appended only
		// afterwards. startClusteringInNodes therefore receives it with the primary IP as the last
		// entry.
		ClusterUtil.getClusterInstance().startCluster(nodeHostNames, primary.optString("NODE_IP",null), primary.optString("NODE_NAME",null));
		logger.log(Level.INFO, "startCluster invoked successfully");
		nodeHostNames.add(primary.optString("NODE_IP",null));
		ClusterConfigurationUtil.startClusteringInNodes(nodeHostNames, secNodes, additionalDetails, rb);
		logger.log(Level.INFO, "startClusterInSecondary invoked successfully");
		ClusterUtil.saveNodeDetails(secNodes);
		ClusterHandler.addNode(primary);
		ClusterSchedulerUtil.addSchedulerDetails(primary);
		Properties dbProps = new Properties();
		String dbType = RelationalAPI.getInstance().getDBAdapter().getDBType();
		// The BCP files are copied to the secondaries only for MSSQL, and this happens before the
		// external DB properties are prepared.
		if(DBUtil.isMSSQL()) {
			ExternalDBHandler.copyBcpFilesToSecondaries(ClusterHandler.getValues(secNodes, "NODE_NAME"));
			logger.log(Level.FINE, "copyBcpFilesToSecondaries invoked successfully");
		}
		dbProps.putAll(ExternalDBHandler.prepareConfigurationForExternalDB());
		Properties customerConfigData = ClusterHandler.getCustomerConfigData();
		List<String> nodeNames = ClusterHandler.getValues(secNodes, "NODE_NAME");
		// Secondary node names are turned into addresses by the running cluster instance, so this
		// step relies on startCluster and startClusteringInNodes having already run.
		ClusterConfigurationUtil.configureSecondaries(ClusterUtil.getClusterInstance().getAddrOfNodes(nodeNames),
													  dbProps,
													  String.valueOf(isExternalDB),
													  customerConfigData, rb);
		logger.log(Level.INFO, "configureSecondaries invoked successfully");
		// The same dbType is passed for both DB type arguments, together with the string "false"
		// and true.
		ClusterUtil.updateCustomerConfig(customerConfigData, dbType, dbType, String.valueOf(false), true);
		logger.log(Level.FINE, "customer-config.xml updated successfully");

		// The enable flags are written only after every earlier step has succeeded, so a failure
		// part way through leaves IS_CLUSTER_ENABLED unset here and in the other nodes' product
		// details.
		ClusterHandler.setClusterParam("IS_EXTERNAL_DB", String.valueOf(isExternalDB));
		ClusterHandler.setClusterParam("IS_CLUSTER_ENABLED", String.valueOf(true));
		ClusterHandler.setClusterParam("CONFIGURED_PRIMARY_NODE", ClusterUtil.getPrimaryNodeName());
		StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", String.valueOf(true));
		ClusterConfigurationUtil.setProductDetailsInOtherNodes("IS_CLUSTER_ENABLED", String.valueOf(true));
		StartupUtil.setProductDetails("IS_CLUSTER_PRIMARY", String.valueOf(true));
		ClusterUtil.disableUnsupportedFeatures();
		response.put("sSTATUS", rb.getString("ads.cluster.create_setup_success"));
		return response;
	}
	
	/**
	 * This method will be used to prepare getClusterConfiguration details.
	 * @return JSONObject
	 */
	@Override
	public JSONObject getClusterConfigDetails() {
		// Any exception is logged at INFO and swallowed, so callers can receive a partly filled
		// object that holds only the keys put before the failure.
		JSONObject config = new JSONObject();
		try {
			config.put("IS_ENABLED", ClusterUtil.isClusteringEnabled());
			config.put("IS_PRIMARY", ClusterUtil.isPrimaryNode());
			config.put("ACCESS_URL", CommonUtil.getAccessUrlAsString());
			config.put("IS_PPM_APPLIED", Boolean.parseBoolean(ClusterHandler.getClusterParam("IS_PPM_APPLIED")));
			config.put("AVAILABLE_DEPLOYMENT_MODES", ClusterHandler.getAvailableDeploymentModes());
			config.put("AVAILABLE_ACCESS_MODES", ClusterHandler.getAvailableAccessModes());
			config.put("IS_EXTERNAL_DB_CONFIGURED", !RelationalAPI.getInstance().getDBAdapter().isBundledDB());
			// IS_BUNDLED_DB is added only when the IS_PPM_APPLIED cluster param parses as true;
			// otherwise the key is absent.
			if(Boolean.parseBoolean(ClusterHandler.getClusterParam("IS_PPM_APPLIED"))) {
				config.put("IS_BUNDLED_DB", ClusterUtil.isBundledDB());
			}
			config.put("IS_STANDALONE_REVERSE_PROXY_ENABLED", ClusterUtil.isStandAloneReverseProxyEnabled());
			// With clustering off, a single primary entry is built from this server: its host
			// name, the port and protocol from getIPPort, the fixed name Node1, and both the
			// primary and scheduler flags set. NODE_NUMBER is 1.
			if(!ClusterUtil.isClusteringEnabled()) {
				JSONObject currNodeData = new JSONObject();
				currNodeData.put("NODE_IP", CommonUtil.getServerDetails().optString("HOST_NAME",null));
				currNodeData.put("NODE_PORT", ClusterUtil.getIPPort().getProperty("port"));
				currNodeData.put("NODE_PROTOCOL", ClusterUtil.getIPPort().getProperty("protocol"));
				currNodeData.put("NODE_NAME", "Node1");
				currNodeData.put("NODE_DISPLAY_NAME", CommonUtil.getServerDetails().optString("HOST_NAME"));
				currNodeData.put("IS_PRIMARY", true);
				currNodeData.put("IS_SCHEDULER_NODE", true);
				config.put("PRIMARY", currNodeData);
				config.put("ACCESS_CONFIG", ClusterHandler.getVirtualAccessConfig());
				config.put("NODE_NUMBER",1);
				// Reverse proxy details and the minimal cluster config are included only when a
				// standalone reverse proxy is enabled or an access mode entry already exists.
				if(ClusterUtil.isStandAloneReverseProxyEnabled() || ClusterUtil.isEntryInClusterConfigVsAccessModeTable()) {
					config.put("REVERSE_PROXY_DETAILS", ClusterHandler.getMinimalReverseProxyDetails(null));
					config.put("CLUSTER_CONF", ClusterHandler.getMinimalClusterConfig());
				}
				// For MySQL, an i18n key is returned under INCOMPATIBLE_DB_ERROR rather than
				// resolved text, which leaves resolving the message to the receiver.
				if(DBUtil.isMySQL()) {
					config.put("INCOMPATIBLE_DB_ERROR", "ads.cluster.client.mysql_notsupported");
				}
			}
			else {
				String accessMode = ClusterUtil.getAccessMode();
				config.put("SECONDARIES", new JSONArray(ClusterUtil.getSecondaryNodeDetails()));
				config.putOpt("PRIMARY", ClusterUtil.getPrimaryNodeDetails());
				config.put("SCHEDULER_CONFIG", ClusterSchedulerUtil.getSchedulerConfig());
				config.put("NODE_NUMBER",ClusterHandler.getLastNodeNumber());
				config.put("CLUSTER_CONF", ClusterHandler.getMinimalClusterConfig());
				// Reverse proxy details are sent only when an access mode is enabled and the mode
				// is REVERSE_PROXY or EXTERNAL_CONFIGURATION.
				if(ClusterUtil.isAccessModeEnabled() && (accessMode.equals("REVERSE_PROXY") || accessMode.equals("EXTERNAL_CONFIGURATION"))) {
					config.put("REVERSE_PROXY_DETAILS", ClusterHandler.getMinimalReverseProxyDetails(null));
				}
				// Only for load balancing without a reverse proxy: the serving node's display name
				// is reported, falling back to the current node's display name when no serving
				// node is known.
				if(ClusterUtil.getClusteringType().equals("LOAD_BALANCING") && !accessMode.equals("REVERSE_PROXY")) {
					String servingServerName;
					if(ClusterUtil.getServingNodeDetails() != null) {
						servingServerName = (String) ClusterUtil.getServingNodeDetails().get("NODE_DISPLAY_NAME");
					}
					else {
						servingServerName = (String) ClusterUtil.getCurrentNodeDetails().get("NODE_DISPLAY_NAME");
					}
					config.put("LB_SERVING_SERVER_NAME", servingServerName);
					config.put("IS_MODIFY_LB_FAILOVER_ENABLED", ClusterHandler.getClusterParam("IS_MODIFY_LB_FAILOVER_ENABLED", false));
				}
				config.put("ACCESS_CONFIG", ClusterHandler.getVirtualAccessConfig());
			}
	 	}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in BaseClusterConfigImpl.getClusterConfigDetails: ", e);
		}
		return config;
	}

	/**
	 * This method will be used to update scheduler node
	 * @param request
	 * @return JSON response
	 * @throws Exception 
	 */
	@Override
	public JSONObject updateSchedulerNode(JSONObject request) throws Exception {
		ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
		// SCHEDULER_CONFIG holds JSON text. Each of the two keys may be absent, and then the
		// corresponding new node name is looked up from a null display name.
		JSONObject config = new JSONObject(request.optString("SCHEDULER_CONFIG", new JSONObject().toString()));
		JSONObject resp = new JSONObject();
		String newActiveScheduleNodeDisplayName = config.optString("NEW_ACTIVE_SCHEDULER_NODE", null);
		String newPassiveScheduleNodeDisplayName = config.optString("NEW_SCHEDULER_FAILOVER_NODE", null);
		String newActiveScheduleNodeName = ClusterUtil.getNodeNameFromDisplayName(newActiveScheduleNodeDisplayName);
		String newPassiveScheduleNodeName = ClusterUtil.getNodeNameFromDisplayName(newPassiveScheduleNodeDisplayName);
		String currentSchedulerName = ClusterHandler.getSchedulerNodeName();
		String currentPassiveSchedulerName = ClusterHandler.getFailOverSchedulerNode();
		// && binds tighter than ||, so the error is returned when either requested node is named
		// and inactive. A node that is not requested is never checked.
		if (newActiveScheduleNodeName != null && !ClusterUtil.isNodeActive(newActiveScheduleNodeName) || newPassiveScheduleNodeName != null && !ClusterUtil.isNodeActive(newPassiveScheduleNodeName)) {
			resp.put("eSTATUS", rb.getString("ads.cluster.scheduler.node_down"));
		} else if (newActiveScheduleNodeName != null && newActiveScheduleNodeName.equals(newPassiveScheduleNodeName)) {
			resp.put("eSTATUS", rb.getString("ads.cluster.scheduler_and_fos_should_not_be_same"));
		} else {
			// A node is reconfigured only when it differs from the current one. For example, if
			// Node1 is the current scheduler and Node2 is requested,
			// configureActiveSchedulerNode(Node2, Node1) runs; requesting Node1 again makes no
			// call. The success message is still returned when nothing changed.
			if (newActiveScheduleNodeName != null && !newActiveScheduleNodeName.equals(currentSchedulerName)) {
				ClusterSchedulerUtil.configureActiveSchedulerNode(newActiveScheduleNodeName, currentSchedulerName);
			}

			if (newPassiveScheduleNodeName != null && !newPassiveScheduleNodeName.equals(currentPassiveSchedulerName)) {
				ClusterSchedulerUtil.configurePassiveSchedulerNode(newPassiveScheduleNodeName);
			}
			resp.put("sSTATUS", rb.getString("ads.cluster.scheduler.update_sucess"));
		}
		return resp;
	}

	/**
	 * This method will be used to modify cluster details. 
	 * @param request
	 * @return JSON response
	 * @throws Exception 
	 */
	@Override
	public JSONObject modifyClustering(JSONObject request) throws Exception {
		// Secondary changes are handled in a fixed order: NEW, then UPDATED, then REMOVED. The
		// UPDATED and REMOVED branches return, so removals run only when no UPDATED entries exist,
		// and PRIMARY is handled only when neither of them is present.
		ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
		JSONObject status = new JSONObject();
		JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
		JSONObject additionalDetails = new JSONObject();
		additionalDetails.put("CONTEXT", request.optString("CONTEXT"));
		// Throws a single ClusterException that lists every failed check, before any node is
		// touched.
		modifyPreCheck(config, rb, request.optString("accessGateway", null), request.optBoolean("IS_VIRTUAL_URL"));
		if(config.has("SECONDARIES")) {
			JSONArray newNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"),"STATE","NEW");
			if(!JSONUtil.isNullOrEmpty(newNodes)) {
				logger.log(Level.INFO, "Going to add new secondary node in clustering");
				additionalDetails.put("PRIMARY_URL",ClusterUtil.getPrimaryUrl());
				JSONObject addStatus = ClusterConfigurationUtil.addNewNodes(newNodes, additionalDetails, rb);
				// A failure to add nodes is thrown rather than returned in eSTATUS, unlike the
				// update and remove paths below.
				if(addStatus.has("eSTATUS")) {
					throw new ClusterException(addStatus.optString("eSTATUS", null));
				}
				status.put("sSTATUS", rb.getString("ads.cluster.sec_addded_success"));
				// With a reverse proxy that has sync enabled, all nodes are synced after new nodes
				// are added.
				if(ClusterUtil.getAccessMode().equals("REVERSE_PROXY") && ReverseProxyHandler.isSyncEnabled()) {
					ReverseProxyHandler.syncAllNodes();
				}
				status.put("CATEGORY", "NODE_ADDED");
			}
			JSONArray updatedNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"),"STATE","UPDATED");
			if(!JSONUtil.isNullOrEmpty(updatedNodes)) {
				for(int i = 0; i < updatedNodes.length(); i++) {
					JSONObject updateStatus;
					// An entry with both USERNAME and PASSWORD empty is treated as a display name
					// change only. If either is given, the full node details are updated.
					if(updatedNodes.getJSONObject(i).optString("USERNAME").isEmpty() && updatedNodes.getJSONObject(i).optString("PASSWORD").isEmpty()) { 
						logger.log(Level.INFO, "Going to update secondary node display name in clustering");
						updateStatus = ClusterHandler.updateSecondaryDisplayName(updatedNodes.getJSONObject(i), rb);
					} else {
						logger.log(Level.INFO, "Going to update secondary node details in clustering");
						updateStatus = ClusterHandler.updateNodeDetails(updatedNodes.getJSONObject(i), rb);
					}
					// Nodes are updated in order and the loop stops at the first error. Nodes
					// updated before that stay updated.
					if(updateStatus.has("eSTATUS")) {
						status.put("eSTATUS", updateStatus.optString("eSTATUS", null));
						return status;
					}
				}
				status.put("sSTATUS", rb.getString("ads.cluster.sec_update_success"));
				return status;
			}
			JSONArray deletedNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"),"STATE","REMOVED");
			if(!JSONUtil.isNullOrEmpty(deletedNodes)) {
				for(int i = 0; i < deletedNodes.length(); i++) {
					String nodeName = deletedNodes.getJSONObject(i).optString("NODE_NAME", null);
					// Outside REVERSE_PROXY mode, the node currently serving traffic cannot be
					// removed, and the request returns before any removal from that node onward.
					if(!ClusterUtil.getAccessMode().equals("REVERSE_PROXY")) {
						if(ClusterUtil.getServingNodeDetails() != null && ClusterUtil.getServingNodeDetails().get("NODE_NAME").equals(nodeName)) {
							status.put("eSTATUS",rb.getString("ads.cluster.client.serving_node_removal_warn"));
							return status;
						}
					}
					// Removals run one at a time. A failure returns its error while earlier nodes
					// remain removed.
					JSONObject removeStatus = ClusterConfigurationUtil.removeNode(nodeName, rb);
					if(removeStatus.has("eSTATUS")) {
						status.put("eSTATUS", removeStatus.optString("eSTATUS", null));
						return status;
					}
				}
				// Clustering is checked again after the removals to tell whether the whole cluster
				// has gone, which is reported as CLUSTERING_REMOVED, or only some nodes, reported
				// as NODE_REMOVED.
				if(!ClusterUtil.isClusteringEnabled()) {
					status.put("CATEGORY","CLUSTERING_REMOVED");
					status.put("sSTATUS", rb.getString("ads.cluster.removed_successfully"));
				}
				else {					
				status.put("CATEGORY","NODE_REMOVED");
				status.put("sSTATUS", rb.getString("ads.cluster.sec_removed_success"));
				}
				return status;
			}
		}
		if(config.has("PRIMARY")) {
			// The primary is updated only when its display name differs. When the name is equal,
			// the same success message is set without a change, and it replaces any sSTATUS put
			// while adding nodes.
			if(!ClusterUtil.getPrimaryNodeDetails().get("NODE_DISPLAY_NAME").equals(config.optJSONObject("PRIMARY").get("NODE_DISPLAY_NAME"))) {
				logger.log(Level.INFO, "Going to update primary node display name in clustering");
				JSONObject updateStatus =  ClusterHandler.updateNodeDetails(config.optJSONObject("PRIMARY"), rb);
				if(updateStatus.has("eSTATUS")) {
					status.put("eSTATUS",updateStatus.optString("eSTATUS",null));
				}
				else {
					status.put("sSTATUS", rb.getString("ads.cluster.update_primary_name"));
				}
				return status;
			}
			else {
				status.put("sSTATUS", rb.getString("ads.cluster.update_primary_name"));
			}
		}
		return status;
	}

	/**
	 * This method will be used to verify prechecks for enable clustering
	 * @param request
	 * @throws Exception
	 */
	private void preCheckForEnableClustering(JSONObject request) throws Exception {
		// Checks run in order and the first failure throws. Most checks throw an i18n key as the
		// message, while a few throw text already resolved from rb.
		ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
		// Enabling is refused when the request came through an access gateway.
		if(request.optString("accessGateway",null) != null) {
			throw new ClusterException("ads.cluster.precheck.cluster_modify_only_primary");
		}
		if(ClusterUtil.isClusteringEnabled()) {
			throw new ClusterException("ads.cluster.prechecks.cluster_already_enabled");
		}
		LoadBalancerPreCheck lbPreCheckInterface = ClusterHandler.getLBPrecheckInterface();
		// The load balancer precheck runs before the HA and DB checks.
		lbPreCheckInterface.createClusterPreCheck();
		if(HAHandler.isHAEnabled()) {
			throw new ClusterException("ads.cluster.precheck.ha_enabled");
		}
		if (RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
			throw new ClusterException("ads.cluster.precheck.configure_external_db");
		}
		// The service checks apply only when the FORCE_INSTALL_AS_SERVICE cluster param is true.
		// Installation is checked before launch.
		if(ClusterHandler.getClusterParam("FORCE_INSTALL_AS_SERVICE", false))
		{
			if (!WrapperUtil.isInstalledAsService()) {
				throw new ClusterException("ads.cluster.precheck.install_as_service");
			}
			if (!WrapperManager.isLaunchedAsService()) {
				throw new ClusterException("ads.cluster.precheck.launch_as_service");
			}
		}
		if(ClusterUtil.getAccessMode().equals("REVERSE_PROXY") && !ClusterUtil.isStandAloneReverseProxyEnabled()){
			throw new ClusterException("ads.cluster.client.enable_reverseproxy_enable_clustering");
		}
		JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
		// In load balancing without a reverse proxy, the balancer port from ACCESS_CONFIG must be
		// free on this machine.
		if(ClusterUtil.getClusteringType().equalsIgnoreCase("LOAD_BALANCING") 
				&& !ClusterUtil.getAccessMode().equalsIgnoreCase("REVERSE_PROXY")
				&& !AccessModeHandler.isBalancerPortAvailable(config.getJSONObject("ACCESS_CONFIG"),false)) 
		{
			throw new ClusterException(rb.getString("ads.cluster.balancer.port_occupied"));
		}
		String host = StartupUtil.getProductDetails("HOST", null);
		// The host from product details must be set, must not be a loopback address and must not
		// be "localhost". Otherwise the else branch throws.
		if (host != null && !CommonUtil.isLoopbackAddress(host) && !host.equals("localhost")) {
			// Any JSONException from missing or mistyped node fields is reported as invalid node
			// details.
			try {
				JSONArray secondaries = config.getJSONArray("SECONDARIES");
				JSONObject primary = config.getJSONObject("PRIMARY");
				primary = ClusterUtil.getCurrNodeDetails(primary);
				// The resolved PRIMARY entry must describe this node as primary.
				if (primary.getBoolean("IS_PRIMARY") == false) {
					throw new ClusterException("ads.cluster.precheck.only_curr_node_primary");
				}
				String protocol = primary.optString("NODE_PROTOCOL", null);
				for (int i = 0; i < secondaries.length(); i++) {
					// Every secondary must use the same protocol as the primary.
					if (!secondaries.getJSONObject(i).get("NODE_PROTOCOL").equals(protocol)) {
						throw new ClusterException("ads.cluster.precheck.sec_protocol_different");
					}
					if(ClusterUtil.getClusteringType().equals("LOAD_BALANCING") && !ClusterUtil.getAccessMode().equals("REVERSE_PROXY") && secondaries.getJSONObject(i).optBoolean("IS_LB_FAILOVER_NODE")){
						String ip = (String) secondaries.getJSONObject(i).get("NODE_IP"); 
						// For a load balancing failover node, a successful test connection to its
						// IP on the access port, with a 3000 timeout, means that port is already
						// taken there.
						if(JumpToHandler.quickTestConnection(ip,config.getJSONObject("ACCESS_CONFIG").optInt("PORT"),3000)) {
							throw new ClusterException(MessageFormat.format(rb.getString("ads.cluster.balancer.port_occupied_in"), ip));
						}
					}
					// In SAME_SUBNET mode, each secondary's host name is resolved to an IP, and a
					// local IP must be found for it, or the enable is refused.
					if(ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
						String ip = (String) secondaries.getJSONObject(i).get("NODE_IP");
						if(!ClusterUtil.isIPAddress(ip)) {
							ip = CommonUtil.getIPAddress(ip);
						}
						JSONObject secIp = new JSONObject();
						secIp.put("VIRTUAL_IP", ip);
						JSONObject ipDetails = AccessModeHandler.getValidLocalIp(secIp);
						if(!ipDetails.has("LOCAL_IP")) {
							throw new ClusterException(rb.getString("ads.cluster.same_subnet_error"));
						}
					}
				}
				List<String> nodeNames = new ArrayList<String>();
				for (int i = 0; i < secondaries.length(); i++) {
					JSONObject node = secondaries.getJSONObject(i);
					String nodeName = node.optString("NODE_NAME", null);
					// Node names must be unique. Two entries without NODE_NAME both yield null,
					// and contains(null) then also throws.
					if (nodeNames.contains(nodeName)) {
						throw new ClusterException("ads.cluster.precheck.node_name_unique");
					}
					nodeNames.add(nodeName);
				}

				for (int i = 0; i < secondaries.length(); i++) {
					JSONObject node = secondaries.getJSONObject(i);
					// No secondary may be marked as primary.
					if (node.optBoolean("IS_PRIMARY")) {
						throw new ClusterException("ads.cluster.precheck.invalid_node_details");
					}
				}
				Set<String> uniqueDisplayNames = new HashSet<String>();
				uniqueDisplayNames.add(primary.optString("NODE_DISPLAY_NAME", null));
				for (int i = 0; i < secondaries.length(); i++) {
					int count = 0;
					JSONObject node = secondaries.getJSONObject(i);
					uniqueDisplayNames.add(node.optString("NODE_DISPLAY_NAME"));
					String secondaryNodeIp = node.optString("NODE_IP");
					String primaryNodeIp = primary.optString("NODE_IP");
					if (!ConnectionUtil.isValidIP(secondaryNodeIp)) {
						secondaryNodeIp = CommonUtil.getIPAddress(secondaryNodeIp);
					}
					if (!ConnectionUtil.isValidIP(primaryNodeIp)) {
						primaryNodeIp = CommonUtil.getIPAddress(primaryNodeIp);
					}
					if (secondaryNodeIp.equalsIgnoreCase(primaryNodeIp) && node.optString("NODE_PORT").equalsIgnoreCase(primary.optString("NODE_PORT"))) {
						count++;
					}
					for (int j = 0; j < secondaries.length(); j++) {
						JSONObject sec = secondaries.getJSONObject(j);
						String secNodeIp = sec.optString("NODE_IP");
						if (!ConnectionUtil.isValidIP(secNodeIp)) {
							secNodeIp = CommonUtil.getIPAddress(secNodeIp);
						}
						if (secondaryNodeIp.equalsIgnoreCase(secNodeIp) && node.optString("NODE_PORT").equalsIgnoreCase(sec.optString("NODE_PORT"))) {
							count++;
						}
					}
					if (count > 1) {
						throw new ClusterException("ads.cluster.precheck.same_node_not_allowed");
					}
				}
				// The primary's name is in the set from the start, so any repeated display name
				// among all nodes makes the set smaller than the number of secondaries plus one.
				if (uniqueDisplayNames.size() != secondaries.length() + 1) {
					throw new ClusterException("ads.cluster.node.display_name_exist");
				}
				if(ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
					JSONObject virtualIpDetails = config.getJSONObject("ACCESS_CONFIG");
					String publicIp = virtualIpDetails.optString("VIRTUAL_IP", null);
					JSONObject ipDetails = AccessModeHandler.getValidLocalIp(virtualIpDetails);
					// The virtual IP is validated against the adapter found for it before the
					// check that a local IP was found.
					AccessModeHandler.validateVirtualIp(publicIp,ipDetails.optString("LOCAL_IP_ADAPTER_NAME"));
					if(!ipDetails.has("LOCAL_IP")) {
						throw new ClusterException(rb.getString("ads.cluster.network.unable_to_fetch_ip"));
					}
					
				}
				
			} 
			catch (JSONException e) {
				throw new ClusterException("ads.cluster.precheck.invalid_node_details");
			}
		}
		else {
			throw new ClusterException("ads.cluster.prechecks.check_primary_ip_for_non_loopback");
		}
	}
	
	/**
	 * Unlike the enable precheck, this collects every error and then throws once. Add and remove
	 * need the primary node, credential updates need the same, and each updated node must be
	 * active and use the primary's protocol.
	 */
	private void modifyPreCheck(JSONObject config, ADSResourceBundle rb, String accessGateway, boolean isVirtualURL) throws ClusterException, JSONException {
		JSONArray errArray = new JSONArray();
		if(config.has("SECONDARIES")) {
			JSONArray newNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"),"STATE","NEW");
			JSONArray removeNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"),"STATE","REMOVED");
			// Adding or removing nodes is refused unless this is the primary node, no access
			// gateway was used and the request did not come through a virtual URL.
			if(!JSONUtil.isNullOrEmpty(newNodes) || !JSONUtil.isNullOrEmpty(removeNodes)) {
				if(!ClusterUtil.isPrimaryNode() || accessGateway != null || isVirtualURL) {
					errArray.put(rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
				}
				// The service checks apply only when nodes are added. Because of else if, at most
				// one of the two messages is recorded.
				if(!JSONUtil.isNullOrEmpty(newNodes) && ClusterHandler.getClusterParam("FORCE_INSTALL_AS_SERVICE",(Boolean)false)) {
					if (!WrapperUtil.isInstalledAsService()) {
						errArray.put(rb.getString("ads.cluster.precheck.install_as_service"));
					}
					else if (!WrapperManager.isLaunchedAsService()) {
						errArray.put(rb.getString("ads.cluster.precheck.launch_as_service"));
					}
				}
			}
			JSONArray updatedNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"),"STATE","UPDATED");
			for(int i = 0; i < updatedNodes.length(); i++) {
				JSONObject node = updatedNodes.getJSONObject(i);
				// A credential change needs the same primary conditions as add and remove. A
				// display name change alone does not.
				if(!node.optString("USERNAME").isEmpty() || !node.optString("PASSWORD").isEmpty()) {
					if(!ClusterUtil.isPrimaryNode() || accessGateway != null || isVirtualURL) {
						errArray.put(rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
					}
				}
				String nodeName = node.optString("NODE_NAME", null);
				// Inactive nodes are reported and skipped. Active nodes are compared with the
				// primary's protocol, and only when the protocols match are credentials verified.
				if(!ClusterUtil.isNodeActive(nodeName)) {
					errArray.put(nodeName+" : "+rb.getString("ads.cluster.precheck.node_inactive_cannot_modify"));
				} else {
					String protocol = (String) ClusterHandler.getNodeDetails(nodeName).get("NODE_PROTOCOL");
					String primaryProtocol = (String) ClusterUtil.getPrimaryNodeDetails().get("NODE_PROTOCOL");
					if(!protocol.equalsIgnoreCase(primaryProtocol)) {
						errArray.put(nodeName + " : " + rb.getString("ads.cluster.update_node_details.protocol_mismatch"));
					} else if(!node.optString("USERNAME").isEmpty() || !node.optString("PASSWORD").isEmpty()) {
						// The current user's domain name, when a credential exists, is added to
						// the node JSON before it is sent for verification.
						if(AuthUtil.getUserCredential()!=null) {
							Credential userCredential = AuthUtil.getUserCredential();
							String domainName = userCredential.getDomainName();
							node.put("DOMAINNAME", domainName);
						}
						HashMap<String,Object> data = ClusterUtil.constructData("VERIFY_SEC_DETAILS");
						logger.log(Level.INFO, "Verify Secondary Node Details invoked for node : "+nodeName);
						data.put("NODE_DETAILS",node);
						try {
							// VERIFY_SEC_DETAILS is sent to the target node through the cluster
							// instance. The reply buffer is deserialized, and an eSTATUS in its
							// RESPONSE_DATA becomes an error for that node.
							org.jgroups.Message msg = ClusterUtil.getClusterInstance().sendMessage(data, nodeName);
							Map<String, Object> response = SerializationUtil.deserailize(msg.getBuffer());
							JSONObject resp = (JSONObject) (response.get("RESPONSE_DATA"));
							if(resp.has("eSTATUS")) {
								errArray.put(nodeName + " : " + resp.optString("eSTATUS",null));
							}
						} catch (Exception e) {
							errArray.put(nodeName + " : " + rb.getString("ads.cluster.update_node_details.error"));
						}
					}
				}
			}
		}
		if(errArray.length() >= 1) {
			StringBuilder msg = new StringBuilder();
			for(int i =0; i<errArray.length(); i++) {
				// Each error becomes an HTML list item in one message. For example, two errors
				// give two li elements joined with nothing between them.
				msg.append("<li style=\"margin-left: 10px;\">").append(errArray.optString(i, null)).append("</li>");
			}
			throw new ClusterException(msg.toString());
		}
	}

}
