/*
 * Static helpers that let each server node in a cluster read and change shared cluster state and
 * its local config files. The shared state is node rows in ADSClusterNodeDetails, cluster params,
 * and the access-mode, serving-node and scheduler tables; the files are database_params.conf and
 * customer-config.xml. Role checks for primary, serving and scheduler nodes query node rows
 * through ClusterHandler and compare them with the current node, whose name and id are cached in
 * static fields after the first lookup. Work on other nodes is sent as HashMaps whose "OPERATION"
 * key names the action, through the JGroups-backed instance from getClusterInstance, and replies
 * are read from the RspList. startClustering starts a heartbeat timer, joins the group on a
 * background task, then runs the primary, serving-node and first-restart steps in a fixed order.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.clustering.file.FileWatcher;
import com.calvodex.ads.fw.clustering.impl.ClusteringInterface;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.clustering.jgroups.JGroupsClustering;
import com.calvodex.ads.fw.clustering.persistence.ADSCacheRepoImpl;
import com.calvodex.ads.fw.clustering.persistence.ADSClusterMetaDataListener;
import com.calvodex.ads.fw.clustering.persistence.IntegerSequenceGenerator;
import com.calvodex.ads.fw.clustering.persistence.LongSequenceGenerator;
import com.calvodex.ads.fw.clustering.reverseproxy.config.ReverseProxyHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.changedb.ChangeDBHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.onpremise.util.ThreadUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClusterUtil {

	/**
	 * Heartbeat value written by the timer task. It rises by one on each tick and resets to 0 on
	 * reaching limit, so stored values stay within 0 to 9999.
	 */
	private static Long counter = 0l;
	private static Long limit = 10000l;
	/**
	 * Cached id of this node, filled by the first successful getCurrNodeID call and never cleared.
	 */
	private static Long currentNodeId = null;
	/**
	 * Cached name of this node, read from product details by getCurrNodeName.
	 */
	private static String currentNodeName = null;
	/**
	 * Timer running the heartbeat task; startFOSCounter replaces it, and stopFOSCounter or the
	 * task itself cancels it.
	 */
	public static Timer timer;

	/**
	 * Set by registerPersistenceCacheRepo and returned unchanged by getAdsCacheRepoImpl.
	 */
	private static ADSCacheRepoImpl adsCacheRepository = null;

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Holds the last result of isClusteringEnabled(boolean) computed while the load-balancing
	 * feature was on; nothing in this class reads it back.
	 */
	public static Boolean isClusteringEnabled = null;

	/**
	 * Created lazily on the first getClusterInstance call and reused afterwards.
	 */
	public static JGroupsClustering clusteringInstance;

	public static ClusteringInterface getClusterInstance() {
		// Builds the clustering implementation from ClusterHandler on first use and returns its
		// getInstance() result; later calls reuse the stored object. Errors during creation are
		// logged, not thrown.
		try {
			if (clusteringInstance == null) {
				clusteringInstance = (JGroupsClustering)ClusterHandler.getClusterClassImpl();
				return clusteringInstance.getInstance();
			}
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "error in getClusterInstance ", e);
		}
		return clusteringInstance.getInstance();
	}
	
	public static String getSchedulerNode() {
		// Returns the first node with IS_SCHEDULER_NODE true; with no such row, get(0) throws to
		// the caller.
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_SCHEDULER_NODE"),true,0);
		Map<String,Object> map = ClusterHandler.getNodeDetailsForPPM(criteria).get(0);
		return (String)map.get("NODE_NAME");
	}

	public static boolean isStandAloneReverseProxyEnabled(){
		// True only when an access mode row exists and at least one reverse proxy node is
		// registered, whatever the access mode. isAccessModeEnabled requires a node count only for
		// REVERSE_PROXY.
		if(isAccessModeEnabled()){
			Long nodeCount = ReverseProxyHandler.getNodeCount();
			return nodeCount!=null && nodeCount>0;
		}
		return false;
	}

	public static boolean isEntryInClusterConfigVsAccessModeTable() {
		// Only the first row of the mapping table is checked; a row whose ACCESS_MODE_ID is null
		// counts as no entry.
		Row rp = DBUtil.getFirstRow("ADSClusterConfigVsAccessMode", null, false);
		if (rp != null) {
			return rp.get("ACCESS_MODE_ID") != null;
		} else {
			return false;
		}
	}

	public static boolean isAccessModeEnabled() {
		// Example: SAME_SUBNET with a mapping row returns true at once; REVERSE_PROXY with a null
		// or zero proxy node count returns false.
		if (isEntryInClusterConfigVsAccessModeTable()) {
			if(getAccessMode().equals("REVERSE_PROXY")){
				Long nodeCount = ReverseProxyHandler.getNodeCount();
				return nodeCount!=null && nodeCount>0;
			}
			return true;
		}
		return false;
	}

	public static void startReverseProxyScheduler() {
		try {
			// Passed to changeStatus to enable the schedule before its rows are rebuilt.
			final String ENABLE = "1";
			Long scheduleID = SchedulerUtil.getScheduleID("ReverseProxyScheduler");
			com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(scheduleID, ENABLE);
			Properties schedulerDetails = new Properties();
			// Interval comes from cluster param REVERSE_PROXY_SCHEDULE_TIMER, default 60, with
			// UNIT_OF_TIME set to minutes.
			String timePeriod = ClusterHandler.getClusterParam("REVERSE_PROXY_SCHEDULE_TIMER", "60");
			schedulerDetails.put("REPEAT_FREQUENCY", "Hourly");
			schedulerDetails.put("TIME_PERIOD", timePeriod);
			schedulerDetails.put("UNIT_OF_TIME", "Minutes");
			schedulerDetails.put("EXECUTE_IMMEDIATELY", "false");
			// The schedule row is deleted before the schedule, periodic and task rows are created
			// again, so a repeated call rebuilds the schedule from the current param.
			SchedulerUtil.deleteScheduleRow(scheduleID);
			SchedulerUtil.createScheduleRow(scheduleID, "ReverseProxyScheduler", "Scheduler for Reverse proxy");
			SchedulerUtil.createPeriodicRow(scheduleID, schedulerDetails);
			SchedulerUtil.createScheduledTaskRow("ReverseProxyScheduler", "ReverseProxySchedulerTask");
			SchedulerUtil.updateScheduledTask(scheduleID);
			logger.log(Level.INFO, "Start Reverse proxy scheduler");
		} catch (Exception e) {
			// Failures are logged and not rethrown, so callers cannot tell whether the scheduler
			// was set up.
			logger.log(Level.INFO, "Exception in startReverseProxyScheduler", e);
		}
	}

	public static void configureNodeDetailsForReverseProxy()
			throws Exception {
		// The first configuration inserts the mapping row; otherwise the existing rows are updated
		// without a filter to point at the REVERSE_PROXY mode id.
		if (!isEntryInClusterConfigVsAccessModeTable()) {
			ClusterHandler.addClusterConfigDetailsForReverseProxy();
		} else {
			DBUtil.updateColumn("ADSClusterConfigVsAccessMode", null, "ACCESS_MODE_ID", ClusterHandler.getAccessModeId("REVERSE_PROXY"));
		}
		Long NodeCount = ReverseProxyHandler.getNodeCount();
		// Primary setup and the scheduler run only while at most one proxy node is registered. For
		// example, a count of 1 runs them, while a count of 2 or a null count skips them.
		if (NodeCount != null && NodeCount <= 1) {
			ClusterHandler.configurePrimaryNodeDetails();
			ClusterHandler.addAccessModeVsReverseProxyDetails();
			startReverseProxyScheduler();
		}
	}

	public static void applyCertificate(String keystoreFile,String keystorePassword,String keystoreType) throws Exception{
		SSLInterface sslHandler = ADSObjectBuilder.getInstance().getSSLImpl();
		// Applies the keystore to this node's SSL handler, then stores the password, encrypted
		// with CipherUtil, as product param KEYSTORE_PASS_<node name>, so each node has its own
		// entry.
		sslHandler.initalize(keystoreFile, keystorePassword, keystoreType,true);
		sslHandler.setSSLConfiguration();
		CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "KEYSTORE_PASS_"+getCurrNodeName(),CipherUtil.encrypt(keystorePassword));
	}

	public static JSONObject copyAndApplyKeyStoreInOtherNodes() {
		// Targets every registered node except this one.
		return copyAndApplyKeyStoreInOtherNodes(getAllNodeNamesExceptCurrentNode());
	}

	public static JSONObject copyAndApplyKeyStoreInOtherNodes(List<String> nodeNames) {
		FileInputStream fis = null;
		JSONObject status = new JSONObject();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			SSLInterface sslHandler = ADSObjectBuilder.getInstance().getSSLImpl();
			// With SSL off nothing is sent, and the method falls through to a Success status.
			if(sslHandler.isSSLEnabled()){
				HashMap<String, Object> keyStoreDetails = new HashMap<String, Object>();
				keyStoreDetails.put("KEYSTORE_FILE", sslHandler.getKeystoreFile());
				keyStoreDetails.put("KEYSTORE_PASSWORD", sslHandler.getKeystorePass());
				keyStoreDetails.put("KEYSTORE_TYPE", sslHandler.getKeystoreType());
				keyStoreDetails.put("RESTART_NEEDED", "true");
				keyStoreDetails.put("OPERATION", "APPLY_CERT");
				// The keystore path is resolved against server.home; if the file is missing, the
				// message goes out without the "cert" bytes.
				File cert = new File(System.getProperty("server.home")+File.separator+sslHandler.getKeystoreFile());
				if(cert.exists()){
					fis = new FileInputStream(cert);
					// available() is taken as the file size, and a single read fills the array.
					byte[] bytes = new byte[fis.available()];
					fis.read(bytes);
					keyStoreDetails.put("cert",bytes);
				}
				// The failure list starts with every node whose STATUS is INACTIVE, even if it is
				// not in nodeNames, so those nodes are reported without being contacted.
				List<String> nodeNames1 = new ArrayList<String>();
				List<Map<String, Object>> allNodes = getAllNodeDetails();
				for(int i=0;i<allNodes.size();i++){
					if(allNodes.get(i).get("STATUS").equals("INACTIVE")){
						nodeNames1.add((String)allNodes.get(i).get("NODE_NAME"));
					}
				}
				RspList<Object> rsps = ClusterUtil.getClusterInstance().sendMessage(keyStoreDetails,nodeNames);
				Iterator<Rsp<Object>> resultIter = rsps.iterator();
				while (resultIter.hasNext()) {
					Rsp<Object> response = resultIter.next();
					// Replies are named by the sender's JGroups address string, and that string is
					// what appears in the failure message.
					String nodeName = response.getSender().toString();
					if (!response.hasException()) {
						Message retMsg = (Message) response.getValue();
						Map<String, Object> message = SerializationUtil.deserailize(retMsg.getBuffer());
						Object msg = message.get("RESPONSE_DATA");
						// RESPONSE_DATA must be a Boolean. A false value, or an exception
						// response, adds the sender to the failure list.
						if(!(Boolean)msg){
							nodeNames1.add(nodeName);
						}
					}
					else{
						nodeNames1.add(nodeName);
					}
				}
				StringJoiner failedNodes = new StringJoiner(", ");
				if(!nodeNames1.isEmpty()){
					for (String str : nodeNames1) {
						failedNodes.add(str);
					}
					// Example: failed nodes "n2" and "n3" fill the bundle message with "n2, n3".
					status.put("eSTATUS",MessageFormat.format(rb.getString("ads.cluster.server.ssl_error_message"), failedNodes ));
				}  
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in applying certificate", e);
			// Any exception replaces the status with a fixed English error text.
			status.put("eSTATUS", "Exception in applying certificate");
		}
		finally{
			CommonUtil.closeSilently(fis);
		}
		// sSTATUS is added only when no eSTATUS was set, so exactly one of the two keys is
		// present.
		if(!status.has("eSTATUS")){
			status.put("sSTATUS","Success");
		}
		return status;
	}

	public static void revertProductAccessUrl() {
		try {
			Properties props = getIPPort();
			// If getIPPort could not resolve the host it returns empty properties; parseInt then
			// throws, and the revert is skipped after logging.
			int port =  Integer.parseInt(props.getProperty("port"));
			String ip = props.getProperty("host");
			String protocol = props.getProperty("protocol");   

			// Rebuilds the product access URL from this node's own host, port and protocol, then
			// pushes it to the parent product.
			CommonUtil.addProductAccessUrl(protocol, ip , port);
			ClusterHandler.updateParentProduct();
		} 
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in revertProductAccessUrl()",e);
		}
	}

	public static void removeClusterConfigVsAccessMode() {
		try {
			// Every config type is marked disabled before the access mode rows are deleted.
			DBUtil.updateRows("ADSClusterConfigType", null, "IS_ENABLED", "false");
			DBUtil.deleteRow("ADSClusterConfigVsAccessMode",(Criteria)null);
		} 
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in removeClusterConfigVsAccessMode()",e);
		}

	}

	public static String getNodeNameFromDisplayName(String displayName) {
		// Returns null when no node has that display name; with duplicates, the first returned row
		// wins.
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_DISPLAY_NAME"), displayName, 0);
		ArrayList<Map<String, Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria);
		return !nodeDetails.isEmpty() ? (String) nodeDetails.get(0).get("NODE_NAME") : null;
	}
	
	public static String getDisplayNameFromNodeName(String nodeName) {
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeName, 0);
		ArrayList<Map<String, Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria);
		return !nodeDetails.isEmpty() ? (String) nodeDetails.get(0).get("NODE_DISPLAY_NAME") : null;
	}

	public static boolean isPassiveLoadBalancerNode() {
		boolean isPassiveLoadBalancerNode = false;
		try {
			Map<String,Object> currNodeDetails = getCurrentNodeDetails();
			// A missing IS_LB_FAILOVER_NODE counts as false. If this node has no row, the null map
			// raises an exception, which is logged, and false is returned.
			isPassiveLoadBalancerNode =  (Boolean) (currNodeDetails.get("IS_LB_FAILOVER_NODE") != null ? 	currNodeDetails.get("IS_LB_FAILOVER_NODE"):false);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception in isPassiveLoadBalancerNode()",e);
		}
		return isPassiveLoadBalancerNode;
	}

	public static Map<String, Object> getServingNodeDetails() {
		Map<String, Object> servingNodeDetails = null;
		try {
			// IS_SERVING is read from ADSClusterFosDetails; only the first match is returned, or
			// null when none matches.
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "IS_SERVING"),true,0);
			ArrayList<Map<String,Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria);
			servingNodeDetails = !nodeDetails.isEmpty() ? nodeDetails.get(0) : null; 
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error in getServingNodeDetails",e);
		}
		return servingNodeDetails;
	}

	public static Boolean isPrimaryNode() {
		return isPrimaryNode(false);
	}

	public static Boolean isPrimaryNode(boolean useCachedPersistence) {
		boolean isPrimary;
		try {
			Map<String, Object> primaryNodeDetails = getPrimaryNodeDetails(useCachedPersistence,false);
			Map<String, Object> currNodeDetails = getCurrentNodeDetails(useCachedPersistence,false);
			if(primaryNodeDetails != null && currNodeDetails != null) {
				int primaryNodePort = (int)primaryNodeDetails.get("NODE_PORT");
				int currentNodePort = (int)currNodeDetails.get("NODE_PORT");
				String primaryNodeHost = (String)primaryNodeDetails.get("NODE_IP");
				String currHost = (String)currNodeDetails.get("NODE_IP");
				isPrimary = primaryNodePort == currentNodePort && currHost.equalsIgnoreCase(primaryNodeHost);
			}
			else {
				isPrimary = false;
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error in isPrimaryNode",e);
			isPrimary = false;
		}
		return isPrimary;
	}

	public static Boolean isServingNode() {
		try {
			Map<String, Object> servingNodeDetails = null;
			// Serving rows are consulted only in SAME_SUBNET or DIFFERENT_SUBNET access modes or
			// in FAILOVER clustering; otherwise servingNodeDetails stays null and the result is
			// false.
			if(getAccessMode().equals("SAME_SUBNET") || getAccessMode().equals("DIFFERENT_SUBNET") || getClusteringType().equals("FAILOVER")) {
				servingNodeDetails = getServingNodeDetails();
			}
			Map<String, Object> currNodeDetails = getCurrentNodeDetails();
			if(servingNodeDetails != null && currNodeDetails != null) {
				int servingNodePort = (int)servingNodeDetails.get("NODE_PORT");
				int currentNodePort = (int)currNodeDetails.get("NODE_PORT");
				String servingNodeHost = (String)servingNodeDetails.get("NODE_IP");
				String currHost = (String)currNodeDetails.get("NODE_IP");
				// Uses the same port and case-insensitive IP comparison as isPrimaryNode.
				return servingNodePort == currentNodePort && currHost.equalsIgnoreCase(servingNodeHost);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error in isServing",e);
		}
		return false;
	}
	
	public static Map<String, Object> getPrimaryNodeDetails() {
		// The no-argument form bypasses cached persistence and asks ClusterHandler for the
		// clustering details too.
		return getPrimaryNodeDetails(false,true);
	}

	public static Map<String, Object> getPrimaryNodeDetails(boolean useCachedPersistence, boolean getClusteringDetails) {
		Map<String, Object> primaryNodeDetails = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_PRIMARY"),true,0);
			ArrayList<Map<String,Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria, useCachedPersistence, getClusteringDetails);
			primaryNodeDetails = !nodeDetails.isEmpty() ? nodeDetails.get(0) : null;
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception in getPrimaryNodeDetails",e);
		}
		return primaryNodeDetails;
	}

	public static Map<String, Object> getCurrentNodeDetails() {
		return getCurrentNodeDetails(false,true);
	}

	public static Map<String, Object> getCurrentNodeDetails(boolean useCachedPersistence, boolean includeNodeDetails) {
		Map<String, Object> currNodeDetails = new HashMap<String, Object>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"),getCurrNodeName(),0);
			ArrayList<Map<String, Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria, useCachedPersistence, includeNodeDetails);
			// Returns null when no row matches this node's name, but an empty map when the query
			// itself throws.
			currNodeDetails = !nodeDetails.isEmpty() ? nodeDetails.get(0) : null;
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception in getCurrentNodeDetails",e);
		}
		return currNodeDetails;
	}

	public static boolean isClusteringEnabled() {
		return isClusteringEnabled(true);
	}

	public static boolean isClusteringEnabled(boolean useCachedData) {
		// With the FAILOVER_LB_RP feature off, the method returns false without touching the
		// static field.
		if(!isLoadBalancingFeatureEnabled()) {
			return false;
		}
		String isEnabled = ClusterHandler.getClusterParam(useCachedData,"IS_CLUSTER_ENABLED");
		// Only the exact string "true" enables clustering; null or any other value gives false.
		isClusteringEnabled = Objects.equals(isEnabled,"true");
		return isClusteringEnabled;
		
	}

	public static boolean isLoadBalancingFeatureEnabled() {
		return FeatureUtil.getFeatureDetails("FAILOVER_LB_RP").optBoolean("IS_ENABLED");
	}

	public static boolean isClusteringEnabledAndActive() {	
		try {
			// Short-circuits, so the cluster instance is not created when clustering is disabled.
			return isClusteringEnabled() && getClusterInstance().isActive();
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception in isClusteringEnabledAndActive",e);
		}
		return false;
	}
	
	public static boolean isClusteringActive() {	
		try {
			return getClusterInstance().isActive();
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception in isClusteringActive",e);
		}
		return false;
	}
	
	public static List<Map<String, Object>> getAllNodeDetails() {
		return getAllNodeDetails(false,true);
	}

	public static List<Map<String, Object>> getAllNodeDetails(boolean useCachedPersistence,boolean includeNodeDetails) {
		List<Map<String, Object>> allNodeDetails = new ArrayList<Map<String, Object>>();
		try {
			// A null criteria fetches every node row; on error an empty list is returned rather
			// than null.
			allNodeDetails = ClusterHandler.getNodeDetails((Criteria)null,useCachedPersistence,includeNodeDetails);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error in getAllNodeDetails",e);
		}
		return allNodeDetails;
	}

	public static void removeCacheOnOtherNodes(Object data) {
		try {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			// REMOVE_CACHE and CLEAR_CACHE messages differ only in OPERATION. Both are sent
			// asynchronously with a null target list, and send failures are only logged.
			hashMap.put("OPERATION", "REMOVE_CACHE");
			hashMap.put("DATA", data);
			getClusterInstance().sendMessageAsync(hashMap, null);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Error while sending cache changes",e);
		}
	}

	public static void clearCacheOnOtherNodes(Object data) {
		try {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("OPERATION", "CLEAR_CACHE");
			hashMap.put("DATA", data);
			getClusterInstance().sendMessageAsync(hashMap, null);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Error while sending cache changes",e);
		}
	}

	public static void reInitLogForwarderInCluster() {
		try {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("OPERATION", "REINIT_LOGFORWARDER");
			getClusterInstance().sendMessageAsync(hashMap, null);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception while reinitializing log forwarder in cluster");
		}
	}

	public static void saveNodeDetails(JSONArray nodes) throws DataAccessException, JSONException {
		// A null array is rejected up front. Each entry is added as a node and given a
		// <NODE_NAME>_BUILD_NO param set to this server's build number.
		if(nodes==null) {
			throw new IllegalArgumentException("Invalid node details");
		}
		for(int i=0 ; i< nodes.length(); i++) {
			JSONObject details = nodes.getJSONObject(i);
			ClusterHandler.addNode(details);
			ClusterHandler.setClusterParam ( details.getString("NODE_NAME") + "_BUILD_NO", CommonUtil.getBuildNumber());
		}
	}

	public static long getNodeId(String nodeName) {
		// Unboxes NODE_ID from the row for that name, so an unknown node ends in an exception.
		return (Long) ClusterHandler.getNodeDetails(nodeName).get("NODE_ID");
	}

	public static List<Long> getNodeIds(List<String> nodeNames) {
		List<Long> nodeIds = new ArrayList<Long>();
		// Runs one lookup per name, keeping the input order.
		for (String nodeName: nodeNames) {
			nodeIds.add(getNodeId(nodeName));
		}
		return nodeIds;
	}

	public static String  getNodeName(Long nodeId){
		// Throws when no node has that id, since get(0) is called on the result.
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_ID"),nodeId,0);
		return (String)  ClusterHandler.getNodeDetails(criteria).get(0).get("NODE_NAME") ;
	}

	public static ArrayList<String>  getNodeNames(List<Long> nodeIds){
		ArrayList<String> nodeNames = new ArrayList<String>();
		// Fetches all ids in one query. The names follow the order of the returned rows, not of
		// nodeIds, and unknown ids are simply absent.
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_ID"),nodeIds.toArray(),8);
		ArrayList<Map<String, Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria, false, false);
		for(Map<String,Object> node : nodeDetails) {
			nodeNames.add((String) node.get("NODE_NAME"));
		}
		return nodeNames;
	}

	public static void removeNode(Map<String, Object> nodeToRemove) {
		// Only NODE_NAME is read from the map; deletion errors are logged, not thrown.
		if (nodeToRemove == null) {
			throw new IllegalArgumentException("nodeToRemove cannot be null");
		}
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Criteria nodeCriteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeToRemove.get("NODE_NAME"), 0);
			persistence.delete(nodeCriteria);
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while deleting node details in removeNode ", e);
		}
	}


	public static String getCurrNodeDisplayName(){
		// Same lookup as getDisplayNameFromNodeName, applied to this node's name; returns null
		// when this node has no row.
		String nodeName = getCurrNodeName();
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeName, 0);
		ArrayList<Map<String, Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria);
		return !nodeDetails.isEmpty() ? (String) nodeDetails.get(0).get("NODE_DISPLAY_NAME") : null;
	}

	public static String getCurrNodeName(){
		// Read from product details; a null result leaves the field null, so the lookup runs again
		// next time.
		if(currentNodeName==null) {
			currentNodeName = StartupUtil.getProductDetails("NODE_NAME",null);
		}
		return currentNodeName;
	}

	public static Long getCurrNodeID(){
		// Resolved through getNodeId and kept for the life of the process; a missing row throws on
		// each call until the row exists.
		if(currentNodeId==null) {
			currentNodeId = getNodeId(getCurrNodeName());
		}
		return currentNodeId;
	}
	
	public static List<Map<String, Object>> getSecondaryNodeDetails(){
		try {
			// Selects nodes whose IS_PRIMARY is false; on error it returns null rather than an
			// empty list.
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_PRIMARY"),Boolean.FALSE,0);
			return ClusterHandler.getNodeDetails(criteria);
		} 
		catch(Exception e) {
			logger.log(Level.INFO,"Error in getSecondaryNodeDetails",e);
		}
		return null;
	}

	public static String getClusteringType() {
		// Both this and getAccessMode read ClusterHandler.getClusterConfig() afresh on each call.
		return (String)ClusterHandler.getClusterConfig().get("CONFIG_TYPE");
	}

	public static String getAccessMode() {
		return (String)ClusterHandler.getClusterConfig().get("ACCESS_MODE");
	}

	public static int  getHighestPriority(){
		// Returns the largest PRIORITY, counting a missing value as 0 and never going below 0.
		// Example: priorities 3, null and 7 give 7; no nodes give 0.
		List<Map<String, Object>> nodes = getAllNodeDetails();
		int priority = 0;
		for(int i=0;i<nodes.size();i++){
			int nodePriority = (Integer)(nodes.get(i).get("PRIORITY")!=null ? nodes.get(i).get("PRIORITY"):0);
			if(nodePriority > priority){
				priority = nodePriority;
			}
		}
		return priority;
	}

	public static List<String> getAllNodeHostNames() {
		return getAllNodeHostNames(false);
	}

	public static List<String> getAllNodeHostNames(boolean skipCurrent) {
		List<String> hostNames = new ArrayList<String>();
		List<Map<String,Object>> allNodeDetails = getAllNodeDetails();
		for(Map<String,Object> nodeData : allNodeDetails) {
			// Collects NODE_IP values; with skipCurrent, the entry whose NODE_NAME equals this
			// node's name is left out.
			if(!skipCurrent || !nodeData.get("NODE_NAME").equals(getCurrNodeName()))
				hostNames.add((String)nodeData.get("NODE_IP"));
		}
		return hostNames;
	}
	
	public static List<String> getAllNodeNames() {
		List<Map<String,Object>> allNodeDetails = getAllNodeDetails();
		List<String> hostNames = new ArrayList<String>();
		for(Map nodeData : allNodeDetails) {
			hostNames.add((String)nodeData.get("NODE_NAME"));
		}
		return hostNames;
	}

	public static List<String> getAllNodeNamesExceptCurrentNode() {
		List<Map<String,Object>> allNodeDetails = getAllNodeDetails();
		List<String> hostNames = new ArrayList<String>();
		for(Map nodeData : allNodeDetails) {
			// Despite the variable name, node names are collected, not hosts.
			if(!nodeData.get("NODE_NAME").equals(ClusterUtil.getCurrNodeName()))
				hostNames.add((String)nodeData.get("NODE_NAME"));
		}
		return hostNames;
	}
	
	public static Map<String, String> getAllNodeNamesVSDisplayNames(){
		List<Map<String,Object>> allNodeDetails = getAllNodeDetails();
		Map<String, String> nodeNamesVSDisplayNames = new HashMap<String, String>();
		for(Map<String,Object> nodeData : allNodeDetails) {
			// A later duplicate NODE_NAME overwrites the earlier display name.
			nodeNamesVSDisplayNames.put((String) nodeData.get("NODE_NAME"), (String) nodeData.get("NODE_DISPLAY_NAME"));
		}
		return nodeNamesVSDisplayNames;
	}

	public static void updateBuildNumber() {
		String buildNo = CommonUtil.getBuildNumber();
		// Records this node's build number as PRIMARY_BUILD_NO; startClustering calls this on the
		// primary.
		ClusterHandler.setClusterParam("PRIMARY_BUILD_NO",buildNo);
	}

	public static JSONObject authenticate(String userName,String password,String domainName) {
		JSONObject status = new JSONObject();
		try {
			// A null domain falls back to the application's domain name.
			domainName = domainName != null ? domainName : CommonUtil.getApplicationDomainName();
			status.put("STATUS","error");
			ADSProductAuthenticator authenticator;
			String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
			// The authenticator can be replaced through product param
			// PRODUCT_AUTHENTICATION_CLASS, loaded by reflection with its no-argument constructor;
			// otherwise the default authenticator is used.
			authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator) Class.forName(authenticatorClass).newInstance();
			// Only a positive super-admin check sets success; any other outcome or an exception
			// leaves STATUS as "error".
			if(authenticator.isSuperAdmin(userName, password, domainName, false)){
				status.put("STATUS","success");
			}
		}
		catch (Exception e) {
			status.put("STATUS","error");
			logger.log(Level.SEVERE, "Exception in authenticate() -> {0}", e.getMessage());
		}
		return status;
	}

	public static Boolean isBundledDB() throws ClusterException{
		// With the default "false", a missing IS_EXTERNAL_DB param counts as a bundled DB.
		return "false".equals(ClusterHandler.getClusterParam("IS_EXTERNAL_DB","false"));
	}
	
	public static boolean isSchedulerNode() {
		// A missing IS_SCHEDULER_NODE counts as false. The current node row is fetched twice, and
		// a missing row raises a NullPointerException to the caller.
		return (Boolean)(getCurrentNodeDetails().get("IS_SCHEDULER_NODE")!=null ? getCurrentNodeDetails().get("IS_SCHEDULER_NODE"):false);
	}
	
	public static Map<String,Object> getSchedulerNodeDetails() {
		Map<String,Object> currNodeDetails = new HashMap<String, Object>();
		try{
			// Reads IS_SERVING from ADSClusterSchedulerConfig. When no row matches, get(0) throws,
			// the error is logged, and an empty map is returned.
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"),true,0);
			currNodeDetails = ClusterHandler.getNodeDetails(criteria).get(0);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Error in getSchedulerNodeDetails",e);
		}
		return currNodeDetails;
	}

	public static void removePostgresService(String serviceName) {
		try {
			logger.info("Trying to remove postgres service - " + serviceName);
			// Steps run in order: remove the service's prelaunch lines from the wrapper conf, stop
			// the service with net, then delete it with sc. Only a non-zero sc exit code is logged
			// as an error.
			ArrayList<String> wrapperCommands = getPGServiceWrapperEntries(serviceName);
			FileUtil.removeLinesFromFile(new File(ClusterConstants.WRAPPER_CONF_PATH), wrapperCommands);
			ProcessUtil.execute(true, "net", " stop " + serviceName);
			HashMap output = ProcessUtil.executeAndGetOutputAndExitCode(true, "sc", " delete " + serviceName);
			int errorCode = (Integer) output.get("exitCode");
			if(errorCode != 0) {
				logger.log(Level.SEVERE, "removePostgresService() -> errorCode : {0}", errorCode);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removePostgresService", e);
		}
	}

	private static ArrayList<String> getPGServiceWrapperEntries(String serviceName) {
		// The header appears at both ends of the block, and each string is removed as a line from
		// the wrapper conf by FileUtil.removeLinesFromFile.
		String header = "# CLUSTER PGSQL SERVICE";
		ArrayList<String> wrapperCommands = new ArrayList<String>();
		wrapperCommands.add(System.lineSeparator()+header);
		wrapperCommands.add("#properties.on_overwrite.loglevel=DEBUG");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.1=.."+ File.separator + "bin" + File.separator + "RunAsAdmin.exe");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.2=\"net\"");
		// The service name is embedded in the start argument, so the block matches only lines
		// written for that same name.
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.3=\"start " + serviceName+"\"");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.block=TRUE");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
		wrapperCommands.add(System.lineSeparator()+header);
		return wrapperCommands;
	}

	public static String getPGSQLServiceName() {
		// Example: product name "My Product" gives the default "MyProductPostgresService" unless
		// PGSQL_SERVICE_NAME is set.
		return ClusterHandler.getClusterParam("PGSQL_SERVICE_NAME", CommonUtil.getProductName().replace(" ", "") + "PostgresService");
	}

	public static boolean isPrimaryNodeAPI(String requestURI) {
		String primaryAPIPattern = ClusterHandler.getClusterParam("PRIMARY_NODE_API_PATTERN","/servlet/UpdateProductDetails.*|/RestAPI/Synchronize.*|/RestAPI/FetchEvents/*");
		// String.matches needs the whole URI to match. With the default pattern,
		// "/RestAPI/Synchronize/all" matches, while the FetchEvents alternative accepts only that
		// path followed by slashes.
		return requestURI.matches(primaryAPIPattern);
	}

	public static boolean isPrimaryNodeActive() {
		boolean result=false;
		try {
			// A missing primary row throws inside the try, and the method returns false.
			String name = (String) ClusterUtil.getPrimaryNodeDetails().get("NODE_NAME");
			// A node counts as active when the cluster instance has an address for its name.
			if(getClusterInstance().getAddress(name)!=null) {
				result = true;
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return result;
	}

	public static Boolean isServingNodeActive(){
		boolean result=false;
		try {
			Map<String, Object> servingNode = getServingNodeDetails();
			if(servingNode==null) {
				return result;
			}
			String name = (String) servingNode.get("NODE_NAME");
			if(getClusterInstance().getAddress(name)!=null) {
				result = true;
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return result;
	}

	public static boolean isFileUpdateAllowed() {
		// File updates are allowed on a standalone server, or in a cluster only while the file
		// watcher node is active.
		return !ClusterUtil.isClusteringEnabled() || FileWatcher.isFileWatcherNodeActive();
	}
	
	public static HashMap<String, Object> constructData(String operation){
		// Builds the OPERATION-keyed message map that the cluster messages in this class use.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("OPERATION", operation);
		return data;
	}
		
	public static HashMap<String, Object> constructData(String operation,Object data){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("OPERATION", operation);
		map.put("DATA",data);
		return map;
	}
	
	// DB utils	

	static void backupDBConfig() {
		// Copies database_params.conf to a .clusterbkp sibling, replacing any older backup; errors
		// are only logged.
		try {
			File file = new File(getDBParamsConfPath());
			File bkpFile =  new File(getDBParamsConfPath()+".clusterbkp");
			bkpFile.getAbsoluteFile().createNewFile();
			Files.copy(file.toPath(), bkpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
	}
	
	public static void revertDBConfig() {
		try {
			File file = new File(getDBParamsConfPath());
			File bkpFile = new File(getDBParamsConfPath() + ".clusterbkp");                
			// Restores only when a backup exists, and keeps the backup afterwards, unlike
			// revertCustomerConfig.
			if(bkpFile.exists()) {
				Files.copy(bkpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} 
		catch (Exception e) {
			logger.log(Level.INFO,"Error logged in revertDBConfig()",e);
		}
	}
	
	public static String getUpdatedDBConnUrl(String origUrl, String replaceHost,String replacePort)throws ClusterException {
		if(origUrl.contains("postgresql")) {
			// The .* is greedy, so the replaced span runs to the last ":digits/" in the URL.
			return origUrl.replaceAll("://(.*):(\\d+)/", "://" + replaceHost + ":" + replacePort + "/");
		}
		else if(origUrl.contains("sqlserver")) {
			return origUrl.replaceAll("://(.*):(\\d+);", "://" + replaceHost + ":" + replacePort + ";");
		}
		else if(origUrl.contains("mysql")) {
			return origUrl.replaceAll("://(.*):(\\d+)/", "://" + replaceHost + ":" + replacePort + "/");
		}
		else {
			throw new ClusterException("ads.cluster.invalid_database_url");
		}
	}
	
	public static void updateCurrentNodeDetails(Properties props) {
		try{	
			// A null props means port and protocol are read from this server's own connection
			// settings.
			if(props==null) {
				props = getIPPort();	
			}
			String port= props.getProperty("port");
			String protocol= props.getProperty("protocol");
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), getCurrNodeName(), 0);
			// Only port and protocol are updated on this node's row; NODE_IP is left as is.
			DBUtil.updateColumn("ADSClusterNodeDetails", criteria, "NODE_PORT", port);
			DBUtil.updateColumn("ADSClusterNodeDetails", criteria, "NODE_PROTOCOL", protocol);
			ClusterHandler.setClusterParam( getCurrNodeName() + "_BUILD_NO", CommonUtil.getBuildNumber());
		}
		catch (Exception e){
			logger.log(Level.INFO,"Error in updateCurrentNodeDetails",e);
		}
	}
	
	public static Properties getIPPort() {
		Properties props = new Properties();
		try{
			JSONObject connSettings = new XMLHandler("server.xml").getConnectionSettings();
			// The host comes from product detail HOST when set, otherwise from the machine's host
			// name.
			String hostName = StartupUtil.getProductDetails("HOST",null);
			if(hostName==null) {
				hostName = InetAddress.getLocalHost().getHostName();
			}
			String port = "";
			// SSL "TRUE" selects https with the HTTPS port (default 443). Otherwise http with the
			// HTTP port (default 80) is used, also when server.xml gave no settings.
			if(connSettings != null && connSettings.optString("SSL","").equals("TRUE")){
				port = connSettings.optString("HTTPS","443");
				props.put("protocol", "https");
			}
			else{
				port = connSettings != null ? connSettings.optString("HTTP","80") : "80";
				props.put("protocol", "http");
			}
			props.put("host", hostName);
			props.put("port", port);   
		}
		catch (UnknownHostException e){
			// If the local host name cannot be resolved, nothing has been put yet, so empty
			// properties are returned.
			logger.log(Level.INFO,"Error while getting hostname",e);
		}
		return props;
	}
	
	//customer config
	
	public static void backupCustomerConfig() {
		// Makes sure customer-config.xml exists so there is something to back up, then replaces
		// any earlier .clusterbkp with a fresh copy.
		try {
			createCustomerConfigIfNotFound();
			String filePath = System.getProperty("server.home")+File.separator +"conf"+ File.separator + "customer-config.xml";
			File file = new File(filePath);
			File bkpFile = new File(filePath + ".clusterbkp");                
			if(bkpFile.exists()) {
				bkpFile.delete();
			}
			bkpFile.getAbsoluteFile().createNewFile();
			Files.copy(file.toPath(), bkpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
	}

	public static void revertCustomerConfig() {
		try {
			String filePath = System.getProperty("server.home")+File.separator +"conf"+ File.separator + "customer-config.xml";
			File file = new File(filePath);
			File bkpFile = new File(filePath + ".clusterbkp");                
			if(bkpFile.exists()) {
				Files.copy(bkpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The backup is deleted after restoring, so a second revert does nothing.
				Files.delete(bkpFile.toPath());
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Error logged in revertCustomerConfig",e);
		}
	}

	public static boolean writeToFile(String fullPath, byte[] fileContent, Long lastModified) throws IOException {
		File file = new File(fullPath);
		// Parent directories and the file are created first, so the existence check below always
		// holds and a new file hashes as empty content.
		file.getParentFile().mkdirs();
		file.getAbsoluteFile().createNewFile();
		String existingChecksum = null;
		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				existingChecksum = DigestUtils.sha256Hex(fis);
			} catch(Exception e) {
				logger.log(Level.INFO, "Error calculating existing file checksum", e);
			}
		}
		// Content is written only when its SHA-256 differs from the file's current hash; unchanged
		// content returns false and leaves the modification time alone.
		String newChecksum = DigestUtils.sha256Hex(fileContent);
		boolean writeFile = true;
		if(newChecksum.equals(existingChecksum)) {
			writeFile = false;
		}
		if(writeFile) {
			try(FileOutputStream fos = new FileOutputStream(file)){
				fos.write(fileContent);
				// A given lastModified is applied after the bytes are written.
				if(lastModified != null) {
					file.setLastModified(lastModified);
				}
				// True means the file was rewritten; false covers both unchanged content and write
				// errors.
				return true;
			}catch(Exception e){
				logger.log(Level.INFO,"Error writing to file",e);
			}
		}
		return false;
	}
	
	public static String getPrimaryUrl(){
		try {
			Map<String, Object> primary = getPrimaryNodeDetails();
			return primary.get("NODE_PROTOCOL") +"://"+ primary.get("NODE_IP")+":"+ primary.get("NODE_PORT")+ "/";
		} 
		catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return "";
	}	
	
	public static String getPrimaryNodeName() {
		try {
			return (String) getPrimaryNodeDetails().get("NODE_NAME");
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return null;
    }

	// FOS
	
	public static void startFOSCounter() {
		// Each call creates a new Timer whose task runs at once and then every
		// ads.cluster.db_heart_rate_timer seconds (default 5), turned into milliseconds by the
		// *1000.
		timer = new Timer();
		TimerTask task = new incrementCounter();
		timer.schedule(task, 0, Long.parseLong(ObjectFactory.getServiceProperty("ads.cluster.db_heart_rate_timer","5"))*1000);
	}
	
	public static void stopFOSCounter() {
		if(timer !=null) {
			timer.cancel();
			timer=null;
		}
	}
	/**
	 * Timer task behind startFOSCounter; it shares the static counter, limit and timer fields.
	 */
	private static class incrementCounter extends TimerTask {
		@Override
		public void run() {
			// Example: counter 9999 becomes 10000, reaches limit and is reset, so 0 is written.
			// When clustering is found disabled, the shared timer is cancelled instead of writing.
			counter++;
			if(counter >= limit) {
				counter = 0l;
			}
			if(isClusteringEnabled()) {
				ClusterHandler.updateRowsWithLongValue("ADSClusterFosDetails", "COUNTER", counter, getCurrNodeID());
			}
			else {
				timer.cancel();
			}
		}
	}

	// Cluster
	public static void startClustering() {
		// The heartbeat starts before anything else. Balancer config is refreshed and
		// BALANCER_PORT stored only on a serving node with the balancer enabled.
		startFOSCounter();
		if(isServingNode() &&  AccessModeHandler.isBalancerEnabled()){
			AccessModeHandler.updateVirtualAccessConfig();
			StartupUtil.setProductDetails("BALANCER_PORT",ClusterHandler.getVirtualAccessConfig().optString("PORT"));
		}	
		// The metadata listener is registered on the calling thread before the group is joined.
		DataAccess.registerForMetaDataChanges(new ADSClusterMetaDataListener());
		// Joining the cluster and every step that depends on membership run on a background task,
		// so the caller does not wait through the sleeps below.
		ThreadUtil.executeTask(new Runnable() {
			@Override
			public void run() {
				try{
					// Initial hosts are the other nodes' IPs plus any BIND_ADDR_<node> params;
					// this node binds to its own NODE_IP under its own name.
					List<String> initialHosts = ClusterUtil.getAllNodeHostNames(true);
					initialHosts.addAll(ClusterUtil.getAllNodeBindAddr(true));
					getClusterInstance().startCluster(initialHosts,(String)getCurrentNodeDetails().get("NODE_IP"),getCurrNodeName());
					if(ClusterUtil.isPrimaryNode()) {
						updateBuildNumber();
						// Making the primary the serving node happens only when it is not already
						// serving and cluster param UPDATE_PRIMARY_AS_SERVING_NODE is true.
						if(!isServingNode() && ClusterHandler.getClusterParam("UPDATE_PRIMARY_AS_SERVING_NODE",false)) {
							try {
								logger.log(Level.INFO, "Primary is not serving node. Updating primary as serving node");
								String currentAccessMode = getAccessMode();
								if(currentAccessMode.equals("SAME_SUBNET")) {
									// In SAME_SUBNET the switch can be blocked by
									// DISABLE_UPDATE_PRIMARY_AS_SERVING_NODE_WITH_VIRTUAL_IP; the
									// thrown exception just ends the switch and is logged.
									if(ClusterHandler.getClusterParam("DISABLE_UPDATE_PRIMARY_AS_SERVING_NODE_WITH_VIRTUAL_IP",false)) {
										throw new Exception("Switch not allowed in SameSubnet access mode");
									}
								}
								String currentConfigType = getClusteringType();
								String servingNode = (String) getServingNodeDetails().get("NODE_NAME");
								int count = 0;
								// Waits up to 5 tries of 6 seconds, 30 seconds in all, for the
								// current serving node to appear in the group.
								while(getClusterInstance().getAddress(servingNode)==null && count < 5) {
									Thread.sleep(6000);
									count++;
								}
								if(getClusterInstance().getAddress(servingNode)==null) {
									throw new Exception("Serving node is not active. Hence switch not allowed");
								}
								// The balancer is stopped and, in SAME_SUBNET, the virtual IP is
								// unbound before this node binds it and is recorded as serving. A
								// failure at either step throws before updatePrimaryAsServingNode,
								// so the serving row stays unchanged.
								if(!currentAccessMode.equals("REVERSE_PROXY") && currentConfigType.equals("LOAD_BALANCING")) {
									if(!AccessModeHandler.stopBalancerInNode()) {
										throw new Exception("Unable to stop balancer in node");
									}
								}
								if(currentAccessMode.equals("SAME_SUBNET")) {
									if(!AccessModeHandler.unBindIpInNode()) {
										throw new Exception("Unable to unbind virtual ip in node");
									}
									JSONObject virtualConf = new JSONObject();
									virtualConf.put("VIRTUAL_IP", ClusterHandler.getVirtualAccessConfig().get("VIRTUAL_IP"));
									AccessModeHandler.bindVirtualIp(virtualConf);
								}
		
								ClusterHandler.updatePrimaryAsServingNode();
								
								String currentSchedulerNode = (String) getSchedulerNodeDetails().get("NODE_NAME");
								// In FAILOVER the scheduler moves too: the old scheduler node is
								// stopped, all scheduler config rows are replaced by one for this
								// node, and the scheduler starts here.
								if(currentConfigType.equals("FAILOVER") && !currentSchedulerNode.equals(getCurrNodeName())) {
									if(!ClusterSchedulerUtil.stopSchedulerInOtherNode(currentSchedulerNode)) {
										throw new Exception("Unable to stop scheduler in other node");
									}
									DBUtil.deleteRows("ADSClusterSchedulerConfig", null);
									JSONObject schedulerNode = new JSONObject();
									schedulerNode.put("NODE_NAME", getCurrNodeName());
									schedulerNode.put("IS_PRIMARY",true);
									ClusterSchedulerUtil.addSchedulerDetails(schedulerNode);
									ClusterSchedulerUtil.startScheduler();
								}
							}
	                        catch (Exception e) {
	                            logger.log(Level.INFO, "Error in updating primary as serving node",e);
	                        }
					   }
					}
					// On the serving node, the balancer starts if enabled and not running, and in
					// SAME_SUBNET the virtual IP is bound unless already in use. Non-serving nodes
					// in SAME_SUBNET unbind it.
					if(ClusterUtil.isServingNode()) {
						if(AccessModeHandler.isBalancerEnabled() && !AccessModeHandler.getLoadBalancerInstance().isRunning()) {
							try {
								AccessModeHandler.getLoadBalancerInstance().init(AccessModeHandler.getConfigForLoadBalancer());
								AccessModeHandler.updateLoadBalancerStatus();
							} catch(Exception e) {
								logger.log(Level.INFO, e.getMessage());
							}
						} else {
							logger.log(Level.INFO, "Balancer is not enabled.Hence not started");
						}
						if(ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
							JSONObject virtualConf = new JSONObject();
							String virtualIp = ClusterHandler.getVirtualAccessConfig().optString("VIRTUAL_IP");
							virtualConf.put("VIRTUAL_IP", virtualIp);
							if(!AccessModeHandler.isVirtualIpUsed(virtualIp)){
								AccessModeHandler.bindVirtualIp(virtualConf);
							}
						}
					}
					else {
						if(ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
							AccessModeHandler.unBindVirtualIP();
						}
					}
	
					// After a fresh setup, this waits for each node to join, asks the nodes to
					// restart, syncs DB subscribers, updates the parent product, and clears the
					// flag so the sequence runs once.
					if(isFirstRestartAfterSetup()) {
						List<String> allNodeNames = getAllNodeNames();
						// Per-node wait budget, in 6-second tries, that halves whenever a node
						// needed more than one try. Example: the first node takes 3 tries and the
						// budget drops from 10 to 5; later slow nodes drop it to 2, then 1, where
						// it stays.
						int countStart = 10;
						for (String nodeName : allNodeNames) {
							int count=0;
							while(getClusterInstance().getAddress(nodeName)==null && count < countStart) {
								Thread.sleep(6000);
								count++;
							}
							if(count > 1 && countStart > 1) {
								countStart /= 2;
							}
						}
						restartSecondaries(null);
						DBSynchronizer.syncWithSubscribers();
						ClusterHandler.updateParentProduct();
						setFirstRestartAfterSetup("false");
	                }
					
					// The primary turns CENTRALIZED_SSL off on every start where it is enabled.
					if(isPrimaryNode() && FeatureUtil.isFeatureEnabled("CENTRALIZED_SSL")) {
						FeatureUtil.disableFeature("CENTRALIZED_SSL");
					}
					
					// Runs the same wait-and-restart sequence after an SSL change, without the DB
					// sync or parent product update.
					if(isFirstRestartAfterSSl()) {
						List<String> allNodeNames = getAllNodeNames();
						int countStart = 10;
						for (String nodeName : allNodeNames) {
							int count=0;
							while(getClusterInstance().getAddress(nodeName)==null && count < countStart) {
								Thread.sleep(6000);
								count++;
							}
							if(count > 1 && countStart > 1) {
								countStart /= 2;
							}
						}
						restartSecondaries(null);
						setFirstRestartAfterSSL("false");
	                }
					
					// A non-watcher node waits up to 2 tries of 3 seconds for the file watcher
					// node and, if it has joined, copies files from it before watching starts.
					if(!FileWatcher.isFileWatcherNode()) {
						Map<String, Object> fileWatcherNode = FileWatcher.getFileWatcherNodeDetails();
						String fileWatcherNodeName = null;
						if(fileWatcherNode!=null){
							fileWatcherNodeName = (String) fileWatcherNode.get("NODE_NAME");
						}
						int count = 0;
                        while(getClusterInstance().getAddress(fileWatcherNodeName)==null && count < 2) {
                            try {
                                Thread.sleep(3000);
                            }
                            catch (InterruptedException e) {
                                logger.log(Level.INFO, "", e);
                            }
                            count++;
                        }
						if(getClusterInstance().getAddress(fileWatcherNodeName)!=null) {
							FileWatcher.copyFiles(Arrays.asList(new String[] {fileWatcherNodeName}), true, false);
						}
					}
					ThreadUtil.executeTask(new Runnable() {
	                    @Override
	                    public void run() {
							FileWatcher.startWatchingFiles();
						}
	                });
					logger.log(Level.INFO,"Clustering started...");
					// Runs last, after the group is joined and roles are settled.
					stopBundledDBInSecondary();
				}
				catch (Exception e) {
				    logger.log(Level.INFO,"Exception in startClustering", e);
				}
			}
		});
		// Runs on the calling thread, so sticky-cookie clearing can start before the background
		// join finishes.
		if(getClusteringType().equals("LOAD_BALANCING") && isServingNode()) {
			ClusterConfigurationUtil.startClearingClusterStickyCookie();
		}
	}

	public static void stopBundledDBInSecondary() {
		try {
			// Acts only when BUNDLED_DB_PORT is recorded. The script matches the OS, and the port
			// entry is removed afterwards, so later calls do nothing.
			String bundledDBPort = StartupUtil.getProductDetails("BUNDLED_DB_PORT");
			if (bundledDBPort != null) {
				String scriptFileName = "StopBundledDB" + (CommonUtil.isWindows() ? ".bat" : ".sh");
				ProcessUtil.executeAdsfScriptFile(scriptFileName, bundledDBPort, false);
				StartupUtil.removeProductDetails("BUNDLED_DB_PORT");
			}
		}catch(Exception e){
			logger.log(java.util.logging.Level.SEVERE,"Exception during stop bundled DB in secondary server after failover config: ",e);
		}

	}

	public static void stopClustering() throws Exception {
		// Nothing is stopped when clustering is disabled; otherwise the heartbeat stops before the
		// node leaves the group.
		if(isClusteringEnabled()) {
			stopFOSCounter();
			getClusterInstance().stop();
		}
	}
	
	public static void setSchedulerStatus() {
		// Only clustered nodes that are not scheduler nodes get ignore.scheduler=true; other
		// servers leave the property unset.
		if(ClusterUtil.isClusteringEnabled() && !ClusterUtil.isSchedulerNode()){
			System.setProperty("ignore.scheduler","true");
		}
	}
	
	public static boolean isNodeActive(String nodeName) {
		try {
			return getClusterInstance().getAddress(nodeName) != null;
		}
		catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return false;
	}

	public static String generateAuthKey(boolean regenerate) {
		String value = ClusterHandler.getClusterParam("CLUSTER_AUTH_VALUE");
		try{
			// Reuses the stored CLUSTER_AUTH_VALUE unless it is missing or regenerate is true. In
			// that case 24 SecureRandom bytes are Base64-encoded into 32 characters and saved; if
			// saving fails, the new value is still returned.
			if(value == null || regenerate){
				SecureRandom secureRandom = new SecureRandom();
				byte[] randomBytes = new byte[24];//192 bits
				secureRandom.nextBytes(randomBytes);
				value = Base64.encodeBase64String(randomBytes);
				ClusterHandler.setClusterParam("CLUSTER_AUTH_VALUE", value);
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Error while generating Initial Auth Key for cluster");
		}
		return value;
	}
	
	public static JSONObject getMETrackAudit() {
		JSONObject data = new JSONObject();
		try {
			// Counts, config type, access mode and proxy node count are added one by one, so an
			// error keeps the keys added before it.
			data.put("CLUSTERING_NODES_COUNT",getAllNodeDetails().size());
			data.put("CLUSTERING_CONFIG_TYPE",getClusteringType());
			data.put("CLUSTERING_ACCESS_MODE",getAccessMode());
			data.put("CLUSTERED_PROXY_NODE_COUNT",ReverseProxyHandler.getNodeCount());
		}
		catch(Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return data;
	}
	
	public static List<? extends String> getAllNodeBindAddr(boolean skipCurrent) {
		// Collects BIND_ADDR_<node name> params per node, skipping nodes without one and, when
		// asked, the current node.
		List<String> addrs = new ArrayList<>();
		try {
			List<Map<String, Object>> allNodeDetails = getAllNodeDetails();
			for (Map<String, Object> allNodeDetail : allNodeDetails) {
				String nodeName = (String) allNodeDetail.get("NODE_NAME");
				if(skipCurrent && nodeName.equals(getCurrNodeName())){
					continue;
				}
				String addr = ClusterHandler.getClusterParam("BIND_ADDR_" + nodeName);
				if(addr!=null) {
					addrs.add(addr);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return addrs;
	}

	// Utils
	public static synchronized boolean isFirstRestartAfterSetup(){
		// Each flag is a cluster param holding "true" or "false", and a missing param reads as
		// false. The setters store the given string as is.
		String isFirstStartup = ClusterHandler.getClusterParam("IS_FIRST_RESTART_AFTER_SETUP","false");
		return Objects.equals(isFirstStartup,"true");
	}
	
	public static void setFirstRestartAfterSetup(String value){
		ClusterHandler.setClusterParam("IS_FIRST_RESTART_AFTER_SETUP", value);
	}
	
	public static synchronized boolean isFirstRestartAfterSSl(){
		String isFirstStartup = ClusterHandler.getClusterParam("IS_FIRST_RESTART_AFTER_SSL","false");
		return Objects.equals(isFirstStartup,"true");
	}
	
	public static void setFirstRestartAfterSSL(String value){
		ClusterHandler.setClusterParam("IS_FIRST_RESTART_AFTER_SSL", value);
	}

	public static synchronized boolean isFirstRestartAfterClusterRemoval(){
		String isFirstStartup = ClusterHandler.getClusterParam("IS_FIRST_RESTART_AFTER_REMOVAL","false");
		return Objects.equals(isFirstStartup,"true");
	}
	
	public static void setFirstRestartAfterClusterRemoval(String value){
		ClusterHandler.setClusterParam("IS_FIRST_RESTART_AFTER_REMOVAL", value);
	}

	//File utils
	
	static boolean createCustomerConfigIfNotFound() {
		// Writes a minimal XML document with an empty extended-configurations root, and only when
		// the file does not exist; returns whether a file was created.
		FileWriter writer=null;
		boolean isCreated = false;
		try {
			String customerConfig = System.getProperty("server.home")+File.separator +"conf"+ File.separator + "customer-config.xml";
			File customerConfigFile = new File(customerConfig);
			if(!customerConfigFile.getAbsoluteFile().exists()){
				isCreated = customerConfigFile.getAbsoluteFile().createNewFile();
				writer = new FileWriter(customerConfigFile);
				writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><extended-configurations></extended-configurations>");
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		finally {
			CommonUtil.closeSilently(writer);
		}
		return isCreated;
	}

	public static String getDBParamsConfPath(){
		// System property databaseparams.file overrides the default path under server.home/conf.
		return System.getProperty("databaseparams.file", System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
	}

	public static boolean isAnyLoadBalancingNode(HttpServletRequest request) {
		boolean isMatches = false;
		// Standalone servers return false. Otherwise the client address, taken from the proxy
		// header if present or else from the socket, is checked against every node's IP.
		if(!isClusteringEnabled()){
			return isMatches;
		}
		String addr = IPRestrictionFilter.getProxyHeader(request);
		addr = addr != null ? addr : request.getRemoteAddr();
		isMatches = isAnyIpMatches(addr,getAllNodeHostNames());
		return isMatches;
	}

	private static boolean isAnyIpMatches(String addr, List<String> nodeHosts) {
		// Each host is resolved through DNS, and every resulting address is compared with addr
		// ignoring case. Unresolvable hosts are skipped, and a null addr gives false.
		boolean isAnyMatch = false;
		if(addr != null) {
			for (int i = 0; i < nodeHosts.size(); i++) {
				String nodeIp = nodeHosts.get(i);
				InetAddress[] addresses = null;
				try {
					addresses = InetAddress.getAllByName(nodeIp);
				} catch (UnknownHostException e) {
					logger.log(Level.INFO, e.getMessage());
				}
				if (addresses != null) {
					for (int j = 0; j < addresses.length; j++) {
						InetAddress ip = addresses[j];
						if (addr.equalsIgnoreCase(ip.getHostAddress())) {
							isAnyMatch = true;
							break;
						}
					}
				}
			}
		}
		return isAnyMatch;
	}

	public static boolean isAnyProxyServerNode(HttpServletRequest request) {
		String addr = IPRestrictionFilter.getProxyHeader(request);
		addr = addr != null ? addr : request.getRemoteAddr();
		// Does the same matching against proxy server hosts, whatever the clustering state.
		return isAnyIpMatches(addr, ClusterHandler.getAllProxyServerHostNames());
	}

	public static boolean isRequestFromLoadBalancer(HttpServletRequest request) {
		// True when the accessGateway header equals the balancer header value or names a
		// registered standalone reverse proxy node id.
		String headerValFromRequest =request==null?null:request.getHeader("accessGateway");
		return AccessModeHandler.getBalancerHeaderValue().equals(headerValFromRequest) || DBUtil.getFirstRow("ADSStandaloneReverseProxyNodes",new Criteria(Column.getColumn("ADSStandaloneReverseProxyNodes","PROXY_NODE_ID"),headerValFromRequest,0))!=null;
	}

	public static String getSchedulerRunningNode() {
		return ClusterHandler.getSchedulerNodeName();
	}
	
	public static Boolean isSchedulerRunningNode() {
		String scheduler = getSchedulerRunningNode();
		return (scheduler!=null && scheduler.equals(ClusterUtil.getCurrNodeName()));
	}

	public static String getRemoteAddr(HttpServletRequest request) {
		if(ClusterUtil.isClusteringEnabled() && isRequestFromLoadBalancer(request)){
			String forwardedIPsStr = request.getHeader("X-Forwarded-For");
			if(forwardedIPsStr==null){
				return request.getRemoteAddr();
			}
			String[] forwardedIPs = forwardedIPsStr.split(",");
			return forwardedIPs[forwardedIPs.length - 1];
		}
		return request.getRemoteAddr();
	}

	public static void removeClusterParam(String paramName) {
		try {
			DBUtil.deleteRow("ADSClusterParams",new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), paramName, 0)); 
		} 
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in removeClusterParam",e);
		}
	}

	public static boolean isIPAddress(final String ipString) throws UnknownHostException {
		try {
			final InetAddress address = InetAddress.getByName(ipString);
			return address.getHostAddress().equals(ipString);
		} catch (UnknownHostException unknownHostException) {
			return false;
		}
	}


	/**
	 * Disables features which are not compatible with cluster.
	 */
	public static void disableUnsupportedFeatures() {
		try {
			FeatureUtil.disableFeature("HIGH_AVAILABILITY");
			FeatureUtil.disableFeature("CENTRALIZED_SCA");
			if(SmartCardHandler.isAnySmartCardConfigEnabled()) {
				SmartCardHandler.disableSmartCard();
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "", e);
		}
	}

	//handler
	
	protected static String resolveException(Exception e, String defaultMessage) {
		String message;
		// A ClusterException returns its localized message and logs its cause when present; any
		// other exception yields defaultMessage.
		if (e instanceof ClusterException) {
			message = e.getLocalizedMessage();
			Throwable exc = (e.getCause() == null) ? e : e.getCause();
			logger.log(Level.INFO, exc.getMessage(), exc);
		} else {
			message = defaultMessage;
			logger.log(Level.INFO,e.getMessage(), e);
		}
		return message;
	}

	protected static Properties encryptDBPassword(Properties dbProperties) {
		// Replaces the password with its encrypted form in place and returns the same Properties
		// object.
		dbProperties.setProperty("password", ChangeDBHandler.getEncryptedPassword(dbProperties.getProperty("password")));
		return dbProperties;
	}

	protected static void addKeyStorePassDetails(JSONObject jsonObject, String nodeName) {
		try {
			// The password and flag params are stored only when keystore encryption is enabled for
			// that node.
			boolean isEnabled = jsonObject.optBoolean("IS_KEYSTORE_ENCRYPTION_ENABLED");
			if(isEnabled) {
				ClusterHandler.setClusterParam("KEYSTORE_PASSWORD_"+nodeName, jsonObject.optString("KEYSTORE_PASSWORD"));
				ClusterHandler.setClusterParam("IS_KEYSTORE_ENCRYPTION_ENABLED_"+nodeName, "true");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
	}
	
	public static JSONObject getReverseProxyAuthToken() throws Exception {
		JSONObject response = new JSONObject();
		response.put("AUTH_TOKEN", ReverseProxyHandler.getAuthToken());
		return response;
	}

	//others
	
	static void getNodeDetails(List<Map> nodeDetails, JSONArray jsonArray) throws JSONException {
		// Converts each JSON object's top-level keys into a map appended to nodeDetails; nested
		// values stay JSON objects.
		for(int i= 0 ; i< jsonArray.length(); i++){
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Iterator<String> iterator = jsonObject.keys();
			Map map = new HashMap();
			while(iterator.hasNext()) {
				String key = iterator.next();
				map.put(key,jsonObject.get(key));
			}
			nodeDetails.add(map);
		}
	}

	public static JSONObject getCurrNodeDetails(JSONObject primary) throws Exception {
		// Returns the primary details unchanged only when their NODE_PORT equals this server's
		// port from getIPPort, for example "8443" and "8443"; otherwise it throws.
		String port = primary.optString("NODE_PORT",null);
		Properties props = getIPPort();
		if(port.equals(props.get("port"))) {
			return primary;
		}else {
			logger.log(Level.INFO, "",props.toString());
			throw new IllegalArgumentException("Primary node details not found");
		}
	}

	public static void storeDBConfig(Properties dbProps) throws IOException{
		// Overwrites the file with one key=value line per property, in Properties enumeration
		// order.
		File confFile = new File(getDBParamsConfPath());
		confFile.getAbsoluteFile().createNewFile();
		try(FileWriter writer = new FileWriter(confFile)){
			Enumeration<Object> keys = dbProps.keys();
			while(keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String val = dbProps.getProperty(key);
				writer.write(key + "=" + val+"\n");
			}
		}
	}

	public static void updateCustomerConfig(Properties defaultConfigs, String dbType, String dbName, String startDBServer, boolean backupConfig) throws Exception {
		// The maps inside defaultConfigs are changed in place, and a null dbType, dbName or
		// startDBServer keeps the existing value. Cache repo and sequence generator classes come
		// from cluster params, with the cluster implementations as defaults.
		if(backupConfig) {
			backupCustomerConfig();
		}
  		HashMap<String, String> nameVsValue = (HashMap<String, String>) defaultConfigs.get("CONFIG_VALUES");
      	HashMap<String, Properties> nameVProps = (HashMap<String, Properties>) defaultConfigs.get("CONFIG_PROPS");
      	if(dbType != null){
      		nameVsValue.put("DSAdapter", dbType);
      	}
      	if(dbName != null){
      		nameVsValue.put("DBName", dbName);
      	}  
      	if(startDBServer != null){
      		nameVsValue.put("StartDBServer", startDBServer);
      	} 
		nameVsValue.put("CacheRepository", ClusterHandler.getClusterParam("CACHE_REPO_IMPL", ADSCacheRepoImpl.class.getName()));
		// The sequence generator mapping travels in CONFIG_PROPS, and the value entry under the
		// same key is left empty.
		nameVsValue.put("SeqGenTypeVsClass", "");
		Properties props = new Properties();
		props.setProperty("INTEGER", ClusterHandler.getClusterParam("INTEGER_SEQGEN", IntegerSequenceGenerator.class.getName()));
		props.setProperty("BIGINT", ClusterHandler.getClusterParam("BIGINT_SEQGEN", LongSequenceGenerator.class.getName()));
		nameVProps.put("SeqGenTypeVsClass", props);
			
		ConfigurationParser.writeExtendedPersistenceConfFile(nameVsValue, nameVProps, null, null);
	}

	public static void revertCustomerConfigData(){
		File customerConfigXml = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml");
		File customerConfigXmlBackup = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml.bkp");
		try {
			// The current file is renamed to .bkp, and the cluster entries are removed from the
			// stored configuration before it is written again. The .bkp is deleted when a new file
			// exists, or renamed back otherwise, and the .clusterbkp copy is removed.
			Properties customerConfigData = ClusterHandler.getCustomerConfigData();
			customerConfigXml.renameTo(customerConfigXmlBackup);
			HashMap<String, String> nameVsValue = (HashMap<String, String>) customerConfigData.get("CONFIG_VALUES");
			HashMap<String, Properties> nameVProps = (HashMap<String, Properties>) customerConfigData.get("CONFIG_PROPS");
			nameVsValue.remove("CacheRepository");
			nameVsValue.remove("SeqGenTypeVsClass");
			nameVProps.remove("SeqGenTypeVsClass");
			// StartDBServer is forced to true when IS_PPM_APPLIED is set and the DB is bundled.
			if(ClusterHandler.getClusterParam("IS_PPM_APPLIED", false) &&  ClusterUtil.isBundledDB()){
				nameVsValue.put("StartDBServer", "true");
			}
			ConfigurationParser.writeExtendedPersistenceConfFile(nameVsValue, nameVProps, null, null);
			if (customerConfigXml.exists()) {
				customerConfigXmlBackup.delete();
			} 
			else {
				customerConfigXmlBackup.renameTo(customerConfigXml);
			}
			File clusterBackup = new File(System.getProperty("server.home") + File.separator+"conf"+File.separator+"customer-config.xml.clusterbkp");
			clusterBackup.delete();
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"",e);
			// On error the renamed file is moved back only if nothing was written in its place.
			if (!customerConfigXml.exists()) {
				customerConfigXmlBackup.renameTo(customerConfigXml);
			}
		}
	}
	
	public static void registerPersistenceCacheRepo(ADSCacheRepoImpl adsCacheRepo) {
		adsCacheRepository = adsCacheRepo;
	}
	
	public static ADSCacheRepoImpl getAdsCacheRepoImpl() {
		return adsCacheRepository;
	}
	
	public static void restartSecondaries(List<Address> addresses) {
		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("OPERATION", "RESTART");
		try {
			// The restart message waits up to 15000 ms for replies, and addresses is passed
			// through unchanged.
			getClusterInstance().sendMessage(hashMap, addresses, 15000L);
			logger.log(Level.INFO, "Restarting secondary nodes: " + addresses);
		} 
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in restartSecondaries", e);
		}
	}

	public static boolean isDeploymentModeAvailable(String deploymentMode){
		JSONArray deploymentModes = ClusterHandler.getAvailableDeploymentModes();
		for (int i = 0; i < deploymentModes.length(); i++) {
			if(deploymentModes.getString(i).equals(deploymentMode)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isVirtualURL(String serverName){
		try{
			String accessMode = getAccessMode();
			// Only FAILOVER with SAME_SUBNET or DIFFERENT_SUBNET is checked. The server name must
			// equal the virtual host name or, in SAME_SUBNET, the VIRTUAL_IP product detail.
			if(accessMode != null && ((accessMode.equals("SAME_SUBNET") || accessMode.equals("DIFFERENT_SUBNET")) && getClusteringType().equals("FAILOVER"))){
				String virtualHostName = (String)ClusterHandler.getVirtualAccessConfig().get("VIRTUAL_HOST_NAME");
				String virtualIP = accessMode.equals("SAME_SUBNET") ? StartupUtil.getProductDetails("VIRTUAL_IP") : "";
				if(serverName.equals(virtualIP) || serverName.equals(virtualHostName)) {
					return true;
				}
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in isVirtualURL()", e);
		}
		return false;
	}
	
	public static void removeProductConfigClusterDetails(){
		try {
			// Removes these cluster keys from product details one by one; an error stops at the
			// failing key and is logged.
			String[] paramKeys = new String[]{"NODE_NAME", "VIRTUAL_IP", "BALANCER_PORT", "IS_CLUSTER_PRIMARY", "IS_CLUSTER_ENABLED"};
			for (String key : paramKeys) {
				StartupUtil.removeProductDetails(key);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Error in removeProductConfigClusterDetails", e);
		}
	}
	
	public static Map<String, Object> sendMessageToAllNodes(HashMap<String, Object> data, boolean needResponses ) throws Exception {
		Map<String, Object> returnResponses = new HashMap<String, Object>();
		
		// A null target list is passed. Each reply without an exception and with a payload adds
		// sender address to RESPONSE_DATA, and failed replies are left out.
		RspList<Object> responses = getClusterInstance().sendMessage(data, (List) null);
		
		if(needResponses || responses != null) {
			for (Iterator iterator = responses.iterator(); iterator.hasNext();) {
				Rsp<Object> response = (Rsp<Object>) iterator.next();
				Map<String, Object> message;
				if(!response.hasException() && (message = SerializationUtil.deserailize(((Message) response.getValue()).getBuffer())) != null) {
					returnResponses.put(response.getSender().toString(), message.get("RESPONSE_DATA"));
				}
			}
		}
		
		return returnResponses;
	}

	public static boolean isAllNodeAlive() {
		// A standalone server counts as all alive. Otherwise the check stops with false at the
		// first node that has no group address.
		if(!isClusteringEnabled()) {
			return true;
		}
		boolean allAlive = true;
		try{
			List<String> allNodeNames = getAllNodeNames();
			for (String nodeName : allNodeNames) {
				if(!isNodeActive(nodeName)){
					allAlive = false;
					break;
				}
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in isAllNodeAlive", e);
			allAlive = false;
		}
		return allAlive;
	}
	
}
