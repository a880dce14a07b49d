/*
 * Static helpers that let each server in a load-balanced cluster read and update the shared
 * cluster state kept in database tables: node records with their joined status rows, key/value
 * cluster parameters scoped by product id, and per-file modification history linked to nodes. Most
 * node lookups go through the private criteria-based getNodeDetails, which reads the joined node
 * and status tables and returns them sorted by node name. Callers then take the first entry or
 * match on name, port and host. Messages to other nodes go through the ClusterManager singleton as
 * maps keyed by OPERATION. The remaining helpers back up and restore config files, register a
 * Postgres service, and map IP/port settings onto JDBC URLs. Most methods log and swallow
 * failures, so callers usually get null, an empty collection, a default or -1 instead of an
 * exception.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.TaskEngineService;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;

import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.util.ProcessUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClusterUtil {
	/**
	 * Every helper here writes to one shared logger, and most failures are only logged at INFO.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Lazily computed by isPrimaryNode and never cleared in this class. The first result,
	 * including the false stored after an error, is returned for the life of the JVM.
	 */
	private static Boolean isPrimary = null;
	/**
	 * Holds the primary node map from the last successful read. A failed later read returns this
	 * older value, or null if no read has ever succeeded.
	 */
	private static Map<String,Object> primaryNodeDetails = null;
	/**
	 * Starts true and changes only through allowToServeRequests.
	 */
	private static Boolean isAllowedToServeRequests = true;
	/**
	 * Overwritten with the latest result on every isClusteringEnabled call.
	 */
	private static Boolean isClusteringEnabled = null;

	/**
	 * Compares the primary node's port and host with this node's own record. For example, both on
	 * port 8443 with hosts "Node1" and "node1" gives true, because the host compare ignores case.
	 * If either map is empty, unboxing the missing port throws, and the catch stores false.
	 */
	public static Boolean isPrimaryNode() {
		try {
			if (isPrimary == null) {
				Map<String, Object> primaryNodeDetails = getPrimaryNodeDetails();
				Map<String, Object> currNodeDetails = getCurrentNodeDetails();
				int primaryNodePort = ((Integer)primaryNodeDetails.get("NODE_PORT"));
				int currentNodePort = (Integer)currNodeDetails.get("NODE_PORT");
				String primaryNodeHost = (String)primaryNodeDetails.get("NODE_IP");
				String currHost = (String)currNodeDetails.get("NODE_IP");
				isPrimary = primaryNodePort == currentNodePort && currHost.equalsIgnoreCase(primaryNodeHost);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in ClusterUtil.isPrimaryNode ", e);
			isPrimary = false;
		}
		return isPrimary;
	}

	/**
	 * Takes the first row flagged IS_PRIMARY, which is the lowest node name if several are
	 * flagged. When no row matches, get(0) throws inside the try and the previous static value is
	 * returned.
	 */
	public static Map<String,Object> getPrimaryNodeDetails() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_PRIMARY"), Boolean.TRUE, 0);
			primaryNodeDetails = getNodeDetails(criteria).get(0);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getPrimaryNodeDetails", e);
		}
		return primaryNodeDetails;
	}

	/**
	 * Looks this node up by the NODE_NAME from startup product details. Callers get an empty map,
	 * never null, when the row is missing or the query fails.
	 */
	public static Map<String,Object> getCurrentNodeDetails() {
		Map<String,Object> currNodeDetails = new HashMap<String,Object>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), getCurrNodeName(), 0);
			currNodeDetails = getNodeDetails(criteria).get(0);
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil.getCurrentNodeDetails", e);
		}
		return currNodeDetails;
	}

	/**
	 * The LOAD_BALANCING feature flag is checked first. After that the IS_CLUSTER_ENABLED
	 * parameter must be exactly the string "true", so "TRUE" or a missing value gives false.
	 * Nothing is cached, and every call reads the parameter again.
	 */
	public static boolean isClusteringEnabled() {
		if(!isLoadBalancingFeatureEnabled()){
			return false;
		}
		String isEnabled = getClusterParam("IS_CLUSTER_ENABLED");
		isClusteringEnabled = Objects.equals(isEnabled, "true");
		return isClusteringEnabled;
	}

	public static boolean isLoadBalancingFeatureEnabled() {
		return FeatureUtil.getFeatureDetails("LOAD_BALANCING").optBoolean("IS_ENABLED");
	}

	/**
	 * Needs both the stored setting and a live ClusterManager. A node configured for clustering
	 * but not yet joined reports false.
	 */
	public static boolean isClusteringEnabledAndActive()
	{
		return isClusteringEnabled() && ClusterManager.getInstance().isActive();
	}

	/**
	 * Null criteria means no filter, so all node rows of every product come back, sorted by name.
	 */
	public static List<Map<String,Object>> getAllNodeDetails() {
		List<Map<String,Object>> allNodeDetails = new ArrayList<>();
		try{
			allNodeDetails = getNodeDetails((Criteria) null);
		}catch(Exception e){
			logger.log(Level.INFO, "Error in ClusterUtil.getAllNodeDetails", e);
		}
		return allNodeDetails;
	}

	/**
	 * Sends a REMOVE_CACHE message carrying the caller's data, without waiting. Delivery errors
	 * are only logged, so the local caller cannot tell whether the other nodes received it.
	 */
	public static void removeCacheOnOtherNodes(Object data)
	{
		try{
			HashMap<String,Object> hashMap = new HashMap<>();
			hashMap.put("OPERATION", "REMOVE_CACHE");
			hashMap.put("DATA",data);
			ClusterManager.getInstance().sendMessageAsync(hashMap, null);
		}
		catch (Exception e){
			logger.log(Level.INFO, "Error while sending cache changes",e);
		}
	}

	/**
	 * Same shape as removeCacheOnOtherNodes, but the OPERATION is CLEAR_CACHE.
	 */
	public static void clearCacheOnOtherNodes(Object data)
	{
		try{
			HashMap<String,Object> hashMap = new HashMap<>();
			hashMap.put("OPERATION", "CLEAR_CACHE");
			hashMap.put("DATA",data);
			ClusterManager.getInstance().sendMessageAsync(hashMap, null);
		}
		catch (Exception e){
			logger.log(Level.INFO, "Error while sending cache changes",e);
		}
	}

	/**
	 * The message carries only an OPERATION key with no DATA. A failure is logged without the
	 * exception.
	 */
	public static void reInitLogForwarderInCluster() {
		try {
			HashMap<String,Object> hashMap = new HashMap<>();
			hashMap.put("OPERATION", "REINIT_LOGFORWARDER");
			ClusterManager.getInstance().sendMessageAsync(hashMap, null);
		}
		catch (Exception e){
			logger.log(Level.INFO, "Exception while reinitializing log forwarder in cluster");
		}
	}

	/**
	 * Each array element goes through addNode in order. An error partway through leaves the
	 * earlier nodes already saved.
	 */
	public static void saveNodeDetails(JSONArray nodes) throws DataAccessException, JSONException {
		if (nodes == null) {
			throw new IllegalArgumentException("Invalid node details");
		}
		for(int i=0;i<nodes.length();i++){
			JSONObject details = nodes.getJSONObject(i);
			addNode(details);
		}
	}

	/**
	 * Inserts the node only when no row with this product id and NODE_NAME exists. A duplicate
	 * name is silently skipped, and its stored values are not changed. NODE_PORT, IS_PRIMARY and
	 * IS_SCHEDULER_NODE use the strict JSON getters, so a missing key throws JSONException before
	 * anything is written.
	 */
	public static void addNode(JSONObject nodeDetails)throws DataAccessException, JSONException {
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"),nodeDetails.optString("NODE_NAME",null),0));
		DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
		if (clusterDetailsDO.isEmpty()) {
			Row row = new Row("ADSClusterNodeDetails");
			row.set("PRODUCT_ID", CommonUtil.getProductId());
			row.set("NODE_NAME", nodeDetails.optString("NODE_NAME",null));
			row.set("NODE_PORT", Integer.valueOf(nodeDetails.getInt("NODE_PORT")));
			row.set("NODE_IP", nodeDetails.optString("NODE_IP",null));
			row.set("NODE_PROTOCOL", nodeDetails.optString("NODE_PROTOCOL", null));
			row.set("IS_PRIMARY", Boolean.valueOf(nodeDetails.getBoolean("IS_PRIMARY")));
			row.set("IS_SCHEDULER_NODE", Boolean.valueOf(nodeDetails.getBoolean("IS_SCHEDULER_NODE")));
			clusterDetailsDO.addRow(row);
			CommonUtil.getPersistence().add(clusterDetailsDO);
			// Each newly added node also gets a status row, starting as INACTIVE with an empty
			// description.
			updateStatus((String) nodeDetails.get("NODE_NAME"), "INACTIVE", "");
		}
	}

	/**
	 * Rewrites every field except the name of the existing row matched by product id and
	 * NODE_NAME. Values are stored exactly as found in the map, so a missing key sets that column
	 * to null.
	 */
	public static void updateNodeDetails(Map<String, Object> nodeDetails)throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "PRODUCT_ID"),CommonUtil.getProductId(), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"),nodeDetails.get("NODE_NAME"),0));
		DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
		Row row = clusterDetailsDO.getRow("ADSClusterNodeDetails", criteria);
		row.set("NODE_PORT", nodeDetails.get("NODE_PORT"));
		row.set("NODE_IP", nodeDetails.get("NODE_IP"));
		row.set("NODE_PROTOCOL", nodeDetails.get("NODE_PROTOCOL"));
		row.set("IS_PRIMARY",nodeDetails.get("IS_PRIMARY"));
		row.set("IS_SCHEDULER_NODE",nodeDetails.get("IS_SCHEDULER_NODE"));
		clusterDetailsDO.updateRow(row);
		CommonUtil.getPersistence().update(clusterDetailsDO);
	}

	/**
	 * Upserts the single status row keyed by node id. It adds a row the first time and overwrites
	 * STATUS and DESCRIPTION after that.
	 */
	public static void updateStatus(String nodeName, String status, String description) throws DataAccessException {
		Long nodeId = getNodeId(nodeName);
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeStatus", "NODE_ID"), nodeId, 0);
		DataObject statusDO = CommonUtil.getPersistence().get("ADSClusterNodeStatus", criteria);
		if (statusDO.isEmpty()) {
			Row row = new Row("ADSClusterNodeStatus");
			row.set("NODE_ID", nodeId);
			row.set("STATUS", status);
			row.set("DESCRIPTION", description);
			statusDO.addRow(row);
			CommonUtil.getPersistence().add(statusDO);
		} else {
			Row row = statusDO.getRow("ADSClusterNodeStatus");
			row.set("STATUS", status);
			row.set("DESCRIPTION", description);
			statusDO.updateRow(row);
			CommonUtil.getPersistence().update(statusDO);
		}
	}

	/**
	 * A node with no status row reports "INACTIVE", the same value addNode writes at first.
	 */
	public static String getStatus(String nodeName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeStatus", "NODE_ID"), Long.valueOf(getNodeId(nodeName)), 0);
		DataObject statusDO = CommonUtil.getPersistence().get("ADSClusterNodeStatus", criteria);
		if (!statusDO.isEmpty()) {
			return (String) statusDO.getFirstValue("ADSClusterNodeStatus", "STATUS");
		}
		return "INACTIVE";
	}

	/**
	 * The NODE_ID comes from the name-based map lookup. An unknown name yields an empty map, and
	 * unboxing the null Long then throws NullPointerException.
	 */
	private static long getNodeId(String nodeName) {
		Map<String, Object> nodeDetails = getNodeDetails(nodeName);
		return (Long)nodeDetails.get("NODE_ID");
	}

	/**
	 * Resolves names one by one and keeps their order. One unknown name throws and no list is
	 * returned.
	 */
	public static List<Long> getNodeIds(List<String> nodeNames) {
		List<Long> nodeIds = new ArrayList<>();
		for (int i = 0; i < nodeNames.size(); i++) {
			nodeIds.add(Long.valueOf(getNodeId(nodeNames.get(i))));
		}
		return nodeIds;
	}

	/**
	 * Throws IndexOutOfBoundsException when no row has this id, because the empty result list is
	 * indexed directly.
	 */
	public static String getNodename(Long nodeId) {
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_ID"), nodeId, 0);
		return (String)getNodeDetails(criteria).get(0).get("NODE_NAME");
	}

	public static Map<String, Object> getNodeDetails(String nodeName) {
		return getNodeDetails(CommonUtil.getProductId().toString(), nodeName);
	}

	/**
	 * Reads the raw node table row without the status join. It copies every column into the map
	 * using the column names as keys. Any failure, including no match, leaves the map empty rather
	 * than null.
	 */
	public static Map<String, Object> getNodeDetails(String productId, String nodeName) {
		Map<String, Object> map = new HashMap<String, Object>();
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "PRODUCT_ID"), productId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeName, 0));
			DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
			Row row = clusterDetailsDO.getRow("ADSClusterNodeDetails", criteria);
			List columns = row.getColumns();
			Iterator iter = columns.iterator();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				map.put(key, row.get(key));
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in getNodeDetails", e);
		}
		return map;
	}

	/**
	 * Deletes rows matching the map's PRODUCT_ID and NODE_NAME. The status row is not touched
	 * here, and errors are only logged.
	 */
	public static void removeNode(Map<String, Object> nodeToRemove) {
		if (nodeToRemove == null) {
			throw new IllegalArgumentException("nodeToRemove cannot be null");
		}
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "PRODUCT_ID"), nodeToRemove.get("PRODUCT_ID"), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeToRemove.get("NODE_NAME"), 0));
			CommonUtil.getPersistence().delete(criteria);
		}catch (Exception e){
			logger.log(Level.INFO,"Exception while deleting node details in ClusterUtil.removeNode ", e);
		}
	}

	public static String getCurrNodeName(){
		return StartupUtil.getProductDetails("NODE_NAME", null);
	}

	/**
	 * Upserts one parameter for the current product. Both branches are saved with update, which
	 * persists the added row as well as the changed one.
	 */
	public static void setClusterParam(String key, String value) {
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterParams", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
		Criteria criteria1 = new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), key, 0);
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterParams", criteria.and(criteria1));
			Row row = null;
			if (dataObject.isEmpty()) {
				row = new Row("ADSClusterParams");
				row.set("PRODUCT_ID", CommonUtil.getProductId());
				row.set("PARAM_NAME", key);
				row.set("PARAM_VALUE", value);
				dataObject.addRow(row);
			} else {
				row = dataObject.getFirstRow("ADSClusterParams");
				row.set("PARAM_VALUE", value);
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (DataAccessException e) {
			logger.log(Level.INFO,"Exception in setClusterParam",e);
		}
	}

	/**
	 * Reads through the cached persistence, so a value just written with setClusterParam may be
	 * served from cache. Returns null both when the key is absent and when the read fails.
	 */
	public static String getClusterParam(String key) {
		try {
			ReadOnlyPersistence pers = CommonUtil.getCachedPersistence();
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterParams", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
			Criteria criteria1 = new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), key, 0);
			DataObject dataObject = pers.get("ADSClusterParams", criteria.and(criteria1));
			if (dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow("ADSClusterParams");
			return (String)row.get("PARAM_VALUE");
		} catch (Exception e) {
			logger.log(Level.INFO,"Error in ClusterUtil.getClusterParam", e);
		}
		return null;
	}

	public static String getClusterParam(String key, String defaultValue) {
		String val = getClusterParam(key);
		return val != null ? val : defaultValue;
	}

	/**
	 * Only a value that parses as a long overrides the default. For example, "30" gives 30, while
	 * "abc" or a missing key gives defaultValue.
	 */
	public static Long getClusterParam(String key, Long defaultValue) {
		Long val = null;
		try{
			String param = getClusterParam(key);
			if(param != null){
				val = Long.parseLong(param);
			}
		}
		catch (Exception e)
		{
			logger.info("Parsing exception while fetching cluster param" + e.getMessage());
		}
		return val != null ? val : defaultValue;
	}

	/**
	 * Any stored text replaces the default, and only "true" in any case maps to true. For example,
	 * "yes" gives false, while a missing key gives defaultValue.
	 */
	public static Boolean getClusterParam(String key, Boolean defaultValue) {
		String param = getClusterParam(key);
		Boolean val = param != null ? Boolean.valueOf(Boolean.parseBoolean(param)) : null;
		return val != null ? val : defaultValue;
	}

	/**
	 * Returns every row flagged as not primary, sorted by name. Null comes back only if an
	 * exception escapes, which is separate from an empty list.
	 */
	public static List<Map<String,Object>> getSecondaryNodeDetails() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_PRIMARY"), Boolean.FALSE, 0);
			return getNodeDetails(criteria);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil.getSecondaryNodeDetails");
		}
		return null;
	}

	/**
	 * The caller's current transaction is suspended first, so this read runs on its own connection
	 * outside it. The finally block closes the connection and data set and then resumes the
	 * transaction, ignoring any resume error. Rows are joined to the status table on NODE_ID and
	 * sorted by NODE_NAME ascending, which fixes which row callers get with get(0). A query error
	 * is logged and leaves whatever rows were read so far.
	 */
	private static ArrayList<Map<String,Object>> getNodeDetails(Criteria criteria){
		ArrayList<Map<String,Object>> nodeDetails = new ArrayList<>();
		Connection conn = null;
		DataSet ds = null;
		Transaction tx = null;
		try{
			tx = DataAccess.getTransactionManager().suspend();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));
			Join join = new Join("ADSClusterNodeDetails", "ADSClusterNodeStatus", new String[]{"NODE_ID"}, new String[]{"NODE_ID"}, 2);
			selectQuery.addSortColumn(new SortColumn("ADSClusterNodeDetails" , "NODE_NAME", true));
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn(null , "*"));
			// Null criteria leaves the query unfiltered, which getAllNodeDetails relies on.
			if(criteria != null){
				selectQuery.setCriteria(criteria);
			}
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(selectQuery,conn);
			while(ds.next()) {
				HashMap<String,Object> node = new HashMap<>();
				node.put("NODE_NAME", ds.getValue("NODE_NAME"));
				node.put("NODE_PROTOCOL", ds.getValue("NODE_PROTOCOL"));
				node.put("NODE_IP", ds.getValue("NODE_IP"));
				node.put("NODE_PORT", ds.getValue("NODE_PORT"));
				node.put("IS_SCHEDULER_NODE",ds.getValue("IS_SCHEDULER_NODE"));
				node.put("IS_PRIMARY",ds.getValue("IS_PRIMARY"));
				node.put("STATUS", ds.getValue("STATUS"));
				node.put("DESCRIPTION", ds.getValue("DESCRIPTION"));
				node.put("PRODUCT_ID", ds.getValue("PRODUCT_ID"));
				nodeDetails.add(node);
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage());
		}
		finally {
			CommonUtil.closeSilently(conn,ds);
			try {
				if (tx != null) {
					DataAccess.getTransactionManager().resume(tx);
				}
			}
			catch (Exception e){

			}
		}
		return nodeDetails;
	}

	/**
	 * Returns NODE_IP values, which may be host names as well as addresses, in node-name order.
	 */
	public static List<String> getAllNodeHostNames(){
		List<Map<String, Object>> allNodeDetails = getAllNodeDetails();
		List<String> hostNames = new ArrayList<>();
		for(Map nodeData : allNodeDetails){
			hostNames.add((String)nodeData.get("NODE_IP"));
		}
		return hostNames;
	}

	/**
	 * Records this node's build number under PRIMARY_BUILD_NO for the current product.
	 */
	public static void updateBuildNumber() {
		String buildNo = CommonUtil.getBuildNumber();
		setClusterParam("PRIMARY_BUILD_NO", buildNo);
	}

	public static void allowToServeRequests(boolean allow) {
		isAllowedToServeRequests = allow;
	}

	public static boolean isIsAllowedToServeRequests() {
		return isAllowedToServeRequests;
	}

	/**
	 * Starts with STATUS "error" and changes it to "success" only when the authenticator confirms
	 * a product super admin. When PRODUCT_AUTHENTICATION_CLASS is set, that class is loaded by
	 * reflection and must extend ADSProductAuthenticator and have a no-arg constructor. A load or
	 * cast failure is logged and reported as "error".
	 */
	public static JSONObject authenticate(String userName, String password) throws Exception {
		JSONObject status = new JSONObject();
		try {
			status.put("STATUS", "error");
			String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
			ADSProductAuthenticator authenticator = (authenticatorClass == null) ? new ADSProductAuthenticator() : (ADSProductAuthenticator)Class.forName(authenticatorClass).newInstance();
			if (authenticator.isProductSuperAdmin(userName, password)){
				status.put("STATUS","success");
			}
		}
		catch (Exception e){
			status.put("STATUS", "error");
			logger.log(Level.SEVERE, "Exception in ClusterUtil.authenticate() -> " + e.getMessage());
		}
		return status;
	}

	/**
	 * A missing IS_EXTERNAL_DB defaults to "false", which counts as bundled. Only the exact text
	 * "false" gives true, so "FALSE" counts as external.
	 */
	public static Boolean isBundledDB() throws ClusterException {
		return "false".equals(getClusterParam("IS_EXTERNAL_DB", "false"));
	}

	/**
	 * Throws NullPointerException when this node's record can't be read, because the empty map's
	 * missing flag is unboxed.
	 */
	public static boolean isSchedulerNode() {
		return(Boolean)getCurrentNodeDetails().get("IS_SCHEDULER_NODE");
	}

	/**
	 * The default removes spaces from the product name. For example, "My App" gives
	 * "MyAppPostgresService".
	 */
	public static String getPGSQLServiceName() {
		return getClusterParam("PGSQL_SERVICE_NAME", CommonUtil.getProductName().replace(" ", "") + "PostgresService");
	}

	/**
	 * Any existing service and wrapper entries with this name are removed first, so registering
	 * again starts clean. The pg_ctl path is relative to the working directory, and the data
	 * directory is an absolute path under its parent. For example, port "5433" becomes the option
	 * -o '-p5433'. A non-zero exit code is logged, but the wrapper entries are still appended.
	 */
	public static void installPostgresAsService(String serviceName,String port) {
		try {
			ClusterUtil.removePostgresService(serviceName);
			logger.log(Level.INFO, "ClusterUtil.installPostgresService(port) -> serviceName : " + serviceName);
			String path = new File(new File("").getAbsolutePath()).getParent();
			logger.log(Level.INFO, "ClusterUtil.installPostgresService(port) -> path : " + path);
			String pgServiceCmd = (".." + File.separator + "pgsql" + File.separator + "bin" + File.separator + "pg_ctl.exe");
			String pgServiceCmdParams = ("register -N " + serviceName + " -D " + "'" + path + "" + File.separator + "pgsql" + File.separator + "data'" + " -o " + "'-p" + port + "'");
			HashMap output = ProcessUtil.executeAndGetOutputAndExitCode(true, pgServiceCmd, pgServiceCmdParams);
			int errorCode = (Integer)output.get("exitCode");
			if (errorCode != 0) {
				logger.log(Level.SEVERE, "ClusterUtil.installPostgresService(port) -> errorCode : " + errorCode);
			}
			ArrayList<String> wrapperCommands = ClusterUtil.getPGServiceWrapperEntries(serviceName);
			FileUtil.writeLines(new File(ClusterConstants.WRAPPER_CONF_PATH), Charset.defaultCharset(), wrapperCommands, null, true);
		}
		catch (Exception e){
			logger.log(Level.INFO, "Error in installPostgresAsService", e);
		}
	}

	/**
	 * Strips the wrapper entries before stopping and deleting the service. Only the exit code of
	 * the delete command is checked, and the stop is fire-and-forget.
	 */
	public static void removePostgresService(String serviceName) {
		try {
			logger.info("Trying to remove postgres service - " + serviceName);
			ArrayList<String> wrapperCommands = ClusterUtil.getPGServiceWrapperEntries(serviceName);
			FileUtil.removeLinesFromFile(new File(ClusterConstants.WRAPPER_CONF_PATH), wrapperCommands);
			ProcessUtil.execute(Boolean.valueOf(true), "net"," stop " + serviceName);
			HashMap output = ProcessUtil.executeAndGetOutputAndExitCode(true, "sc", " delete " + serviceName);
			int errorCode = (Integer)output.get("exitCode");
			if (errorCode != 0) {
				logger.log(Level.SEVERE, "ClusterUtil.removePostgresService() -> errorCode : " + errorCode);
			}
		}
		catch (Exception e){
			logger.log(Level.SEVERE, "Exception in ClusterUtil.removePostgresService",e);
		}
	}

	/**
	 * Builds the lines that make the wrapper start the Postgres service through RunAsAdmin before
	 * the JVM launches. The block waits for the command and continues on any exit code. The same
	 * header line, with a leading line separator, opens and closes the block. Writing and removal
	 * both use this method, so the text always matches.
	 */
	private static ArrayList<String> getPGServiceWrapperEntries(String serviceName) {
		String header = "# CLUSTER PGSQL SERVICE";
		ArrayList<String> wrapperCommands = new ArrayList<>();
		wrapperCommands.add(System.lineSeparator() + header);
		wrapperCommands.add("#properties.on_overwrite.loglevel=DEBUG");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.1=.." + File.separator + "bin" + File.separator + "RunAsAdmin.exe");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.2=\"net\"");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.argv.3=\"start " + serviceName + "\"");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.block=TRUE");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
		wrapperCommands.add("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
		wrapperCommands.add(System.lineSeparator() + header);
		return wrapperCommands;
	}

	/**
	 * String.matches needs the whole URI to match one alternative. For example,
	 * "/RestAPI/Synchronize/all" matches the default pattern, but "/app/RestAPI/Synchronize" does
	 * not.
	 */
	public static boolean isPrimaryNodeAPI(String requestURI) {
		String primaryAPIPattern = ClusterUtil.getClusterParam("PRIMARY_NODE_API_PATTERN", "/servlet/UpdateProductDetails.*|/RestAPI/Synchronize.*|/RestAPI/FetchEvents/*");
		return requestURI.matches(primaryAPIPattern);
	}

	/**
	 * The primary counts as active when ClusterManager currently knows an address for its node
	 * name. Any lookup error gives false.
	 */
	public static boolean isPrimaryNodeActive() {
		boolean result = false;
		try {
			String name = (String)getPrimaryNodeDetails().get("NODE_NAME");
			if (ClusterManager.getInstance().getAddress(name) != null) {
				result = true;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return result;
	}

	/**
	 * Without clustering, file updates are always allowed. In a cluster they are allowed only
	 * while the primary is reachable.
	 */
	public static boolean isFileUpdateAllowed() {
		return !isClusteringEnabled() || isPrimaryNodeActive();
	}
	
	/**
	 * Creates the OPERATION-keyed message map that the cluster send helpers expect.
	 */
	public static HashMap<String, Object> constructData(String operation) {
		HashMap<String,Object> data = new HashMap<>();
		data.put("OPERATION", operation);
		return data;
	}

	/**
	 * Copies the database params file to the same path with ".clusterbkp" appended, replacing any
	 * earlier backup so revertDBConfig can restore it.
	 */
	static void backupDBConfig()
	{
		try{
			File file = new File(getDBParamsConfPath());
			File bkpFile = new File(getDBParamsConfPath() + ".clusterbkp");
			bkpFile.getAbsoluteFile().createNewFile();
			Files.copy(file.toPath(), bkpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e){
			logger.log(Level.INFO, "", e);
		}
	}

	/**
	 * Restores the file from the ".clusterbkp" copy. If no backup was made, the copy fails, the
	 * error is logged, and the file is left as is.
	 */
	static void revertDBConfig()
	{
		try{
			File file = new File(getDBParamsConfPath());
			File bkpFile = new File(getDBParamsConfPath() + ".clusterbkp");
			Files.copy(bkpFile.toPath(), file.toPath(),StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e){
			logger.log(Level.INFO, "Error logged in revertDBConfig()" + e.getMessage(), e);
		}
	}

	public static String getUpdatedDBConnUrl(String origUrl,String replaceHost,String replacePort) throws ClusterException {
		if(origUrl.contains("postgresql")){
			return origUrl.replaceAll("://(.*):(\\d+)/","://"+replaceHost+":"+replacePort+"/");
		}else if(origUrl.contains("sqlserver")){
			return origUrl.replaceAll("://(.*):(\\d+);","://"+replaceHost+":"+replacePort+";");
		}else if(origUrl.contains("mysql")){
			return origUrl.replaceAll("://(.*):(\\d+)/","://"+replaceHost+":"+replacePort+"/");
		}
		else {
			throw new ClusterException("ads.cluster.invalid_database_url");
		}
	}

	/**
	 * Reads host, port and protocol from the server config and writes them over this node's stored
	 * record. The port is stored as the string from Properties. If getIPPort caught an
	 * unknown-host error, these values are null.
	 */
	public static void updateCurrentNodeDetails(){
		try{
			Properties props = getIPPort();
			String port = props.getProperty("port");
			String ip = props.getProperty("host");
			String protocol = props.getProperty("protocol");
			Map<String, Object> currNodeDetails = getCurrentNodeDetails();
			currNodeDetails.put("NODE_IP",ip);
			currNodeDetails.put("NODE_PORT",port);
			currNodeDetails.put("NODE_PROTOCOL",protocol);
			updateNodeDetails(currNodeDetails);
		}catch(Exception e){
			logger.log(Level.INFO, "Error in updateCurrentNodeDetails", e);
		}
	}

	/**
	 * HTTPS is chosen only when the SSL setting is exactly "TRUE", with port 443 if none is given.
	 * Otherwise HTTP is used, with port 80 when there are no settings. The host comes from the
	 * HOST product detail and falls back to the local host name. If that lookup fails, the
	 * returned Properties is empty.
	 */
	public static Properties getIPPort(){
		Properties props = new Properties();
		try{
			JSONObject connSettings = new XMLHandler("server.xml").getConnectionSettings();
			String hostName = StartupUtil.getProductDetails("HOST", null);
			if(hostName == null) {
				hostName = InetAddress.getLocalHost().getHostName();
			}
			String port = "";
			if(connSettings != null && connSettings.optString("SSL","").equals("TRUE")){
				port = connSettings.optString("HTTPS", "443");
				props.put("protocol","https");
			}else{
				port = connSettings != null ? connSettings.optString("HTTP","80") : "80";
				props.put("protocol","http");
			}
			props.put("host", hostName);
			props.put("port", port);
		}catch(UnknownHostException e){
			logger.log(Level.INFO, "Error while getting hostname", e);
		}
		return props;
	}

	/**
	 * Ensures the customer config file exists so the copy has a source. It then replaces the
	 * ".clusterbkp" backup with a fresh copy.
	 */
	public static void backupCustomerConfig() {
		try{
			createCustomerConfigIfNotFound();
			String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
			File file = new File(filePath);
			File bkpFile = new File(filePath + ".clusterbkp");
			if(bkpFile.exists()){
				bkpFile.delete();
			}
			bkpFile.getAbsoluteFile().createNewFile();
			Files.copy(file.toPath(), bkpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e){
			logger.log(Level.INFO, "", e);
		}
	}

	/**
	 * Restores customer-config.xml from its ".clusterbkp" copy. Errors, including a missing
	 * backup, are only logged.
	 */
	public static void revertCustomerConfig()
	{
		try{
			String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
			File file = new File(filePath);
			File bkpFile = new File(filePath + ".clusterbkp");
			Files.copy(bkpFile.toPath(), file.toPath(),StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e){
			logger.log(Level.INFO, "Error logged in revertCustomerConfig" + e.getMessage(), e);
		}
	}

	/**
	 * Creates the parent directories, then overwrites the file with the given bytes. A non-null
	 * lastModified then sets the file's timestamp. Errors while opening or writing are logged, not
	 * thrown.
	 */
	public static void writeToFile(String fullPath, byte[] fileContent, Long lastModified) throws IOException {
		File file = new File(fullPath);
		file.getParentFile().mkdirs();
		file.getAbsoluteFile().createNewFile();
		try(FileOutputStream fis = new FileOutputStream(file)){
			fis.write(fileContent);
			if(lastModified != null){
				file.setLastModified(lastModified);
			}
		}catch (Exception exception){
			logger.log(Level.INFO, "", exception);
		}
	}

	public static String getPrimaryUrl(){
		try {
			Map<String, Object> primary = getPrimaryNodeDetails();
			return primary.get("NODE_PROTOCOL") + "://" + primary.get("NODE_IP") + ":" + primary.get("NODE_PORT") + "/";
		}
		catch (Exception e){
			logger.log(Level.INFO, "", e);
		}
		return "";
	}

	public static String getPrimaryNodeName()
	{
		try{
			return (String)getPrimaryNodeDetails().get("NODE_NAME");
		}
		catch (Exception e){
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Counts node rows across all products. Returns -1 only when the read fails, so 0 means the
	 * table is empty.
	 */
	public static int getClusterSize()
	{
		try {
			return CommonUtil.getPersistence().get("ADSClusterNodeDetails", (Criteria) null).size("ADSClusterNodeDetails");
		}
		catch (DataAccessException e){
			logger.log(Level.INFO, "", e);
		}
		return -1;
	}

	/**
	 * Upserts the stored last-modified time for a file path. The path alone is the key.
	 */
	public static void setFileLastModifiedTime(String file, Long lastModTime)  {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), file, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterFileHistory", criteria);
			if (dataObject.isEmpty()) {
				Row row = new Row("ADSClusterFileHistory");
				row.set("FILE_PATH", file);
				row.set("LAST_MODIFIED_TIME", lastModTime);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				Row row = dataObject.getFirstRow("ADSClusterFileHistory");
				row.set("LAST_MODIFIED_TIME", lastModTime);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e){
			logger.log(Level.INFO, "", e);
		}
	}

	/**
	 * Returns null both when the path has no history row and when the read fails.
	 */
	public static Long getFileLastModified(String file) {
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), file, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterFileHistory", criteria);
			if(dataObject.isEmpty()){
				return null;
			}
			return (Long) dataObject.getFirstValue("ADSClusterFileHistory","LAST_MODIFIED_TIME");
		}
		catch (Exception e){
			logger.log(Level.INFO, "", e);
		}
		return null;
	}

	/**
	 * Checks only whether ClusterManager currently has an address for the name. Nothing in the
	 * database is read.
	 */
	public static boolean isNodeActive(String nodeName) {
		return ClusterManager.getInstance().getAddress(nodeName) != null;
	}
	
	/**
	 * Deletes every file history row, with no filter.
	 */
	public static void resetClusterFileHistory(){
		try {
			DeleteQuery query = new DeleteQueryImpl("ADSClusterFileHistory");
			CommonUtil.getPersistence().delete(query);
		}
		catch (Exception e){
			logger.log(Level.INFO,"",e);
		}
	}

	/**
	 * Unlike the other lookups, this has no catch. If no node is flagged as scheduler, the
	 * IndexOutOfBoundsException reaches the caller.
	 */
	public static String getSchedulerNode(){
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_SCHEDULER_NODE"), Boolean.TRUE, 0);
		Map<String, Object> schedulerNode = getNodeDetails(criteria).get(0);
		return (String)schedulerNode.get("NODE_NAME");
	}

	/**
	 * Links a file's history row to a node, once. The history row for the path must already exist,
	 * because its ID is the link key. An existing link is left unchanged.
	 */
	public static void addFileVsNode(String filePath, String nodeName) {
		try {
			Criteria criteria = new Criteria(
					Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), filePath,
					0);
			DataObject historyDO = CommonUtil.getPersistence().get("ADSClusterFileHistory", criteria);
			Long id = (Long) historyDO.getFirstValue("ADSClusterFileHistory",
					"ID");
			Criteria fileVsNode = new Criteria(
					Column.getColumn("ADSClusterFileVsNode", "FILE_HISTORY_ID"), id,
					0);
			fileVsNode = fileVsNode.and(new Criteria(Column.getColumn("ADSClusterFileVsNode", "NODE_ID"), Long.valueOf(getNodeId(nodeName)), 0));
			DataObject fileVsNodeDO = CommonUtil.getPersistence().get("ADSClusterFileVsNode", fileVsNode);
			if (fileVsNodeDO.isEmpty()) {
				Row row = new Row("ADSClusterFileVsNode");
				row.set("FILE_HISTORY_ID", id);
				row.set("NODE_ID", Long.valueOf(getNodeId(nodeName)));
				fileVsNodeDO.addRow(row);
				CommonUtil.getPersistence().add(fileVsNodeDO);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in addFileVsNode --- Msg:" + e.getMessage());
		}
	}

	/**
	 * Loads the history row and its link rows for the path. It drops only this node's link in
	 * memory, and update then persists the deletion. The history row itself is kept.
	 */
	public static void removeFileVsNode(String filePath,String nodeName) {
		try {
			List<String> tables = new ArrayList<>();
			tables.add("ADSClusterFileHistory");
			tables.add("ADSClusterFileVsNode");
			Criteria fileHistCriteria = new Criteria(Column.getColumn("ADSClusterFileHistory", "FILE_PATH"), filePath, 0);
			DataObject dO = CommonUtil.getPersistence().get(tables, fileHistCriteria);
			dO.deleteRows("ADSClusterFileVsNode", new Criteria(Column.getColumn("ADSClusterFileVsNode","NODE_ID"),Long.valueOf(getNodeId(nodeName)),0));
			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception e){
			logger.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * The scheduler service is stopped first. The ignore.scheduler system property is then set so
	 * later checks in this JVM skip the scheduler.
	 */
	public static void stopAndIgnoreScheduler() throws Exception {
		logger.log(Level.INFO, "Inside stopAndIgnoreScheduler...");
		TaskEngineService service = (TaskEngineService) ServiceUtil.lookup("TaskEngineService");
		service.stop();
		System.setProperty("ignore.scheduler", "true");
	}

	/**
	 * Returns a JSON string of cluster usage facts. When clustering is off, each detail is "NA".
	 * An error partway through keeps the keys already put.
	 */
	public static String getMETrackAudit() {
		JSONObject data = new JSONObject();
		try {
			data.put("IS_LOADBALANCING_ENABLED", ClusterUtil.isClusteringEnabled());
			if (isClusteringEnabled()) {
				data.put("LOAD_BALANCING_NODES", getAllNodeDetails().size());
				data.put("DB_NAME",RelationalAPI.getInstance().getDBAdapter().getDBType());
				data.put("IS_BUNDLED_DB", ClusterUtil.isBundledDB());
				data.put("SCHEDULER_NODE_NAME", getSchedulerNode());
			}
			else {
				data.put("LOAD_BALANCING_NODES", "NA");
				data.put("DB_NAME","NA");
				data.put("IS_BUNDLED_DB", "NA");
				data.put("SCHEDULER_NODE_NAME", "NA");
			}
		}
		catch (Exception e){
			logger.log(Level.INFO , "", e);
		}
		return data.toString();
	}

	/**
	 * Collects the BIND_ADDR_<node name> parameter of each node. For example, node "node1" is read
	 * from "BIND_ADDR_node1". Nodes without the parameter are skipped.
	 */
	public static List<? extends String> getAllNodeBindAddr() {
		List<String> addrs = new ArrayList<>();
		try {
			List<Map<String, Object>> allNodeDetails = getAllNodeDetails();
			for (int i = 0; i < allNodeDetails.size(); i++) {
				String nodeName = (String)allNodeDetails.get(i).get("NODE_NAME");
				String addr = ClusterUtil.getClusterParam("BIND_ADDR_" + nodeName);
				if(addr != null){
					addrs.add(addr);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return addrs;
	}

	/**
	 * The flag is stored as text, so only the exact value "true" counts. A missing value defaults
	 * to false.
	 */
	public synchronized static boolean isFirstRestartAfterSetup()
	{
		String isFirstStartup = getClusterParam("IS_FIRST_RESTART_AFTER_SETUP", "false");
		return Objects.equals(isFirstStartup, "true");
	}

	public static void setFirstRestartAfterSetup(String value)
	{
		setClusterParam("IS_FIRST_RESTART_AFTER_SETUP", value);
	}

	/**
	 * Same text check as the setup flag, using IS_FIRST_RESTART_AFTER_REMOVAL.
	 */
	public synchronized static boolean isFirstRestartAfterClusterRemoval()
	{
		String isFirstStartup = getClusterParam("IS_FIRST_RESTART_AFTER_REMOVAL", "false");
		return Objects.equals(isFirstStartup, "true");
	}

	public static void setFirstRestartAfterClusterRemoval(String value)
	{
		setClusterParam("IS_FIRST_RESTART_AFTER_REMOVAL", value);
	}

	/**
	 * Writes a minimal XML document with an empty extended-configurations root, but only when the
	 * file is missing. Returns true only if this call created the file.
	 */
	static boolean createCustomerConfigIfNotFound()
	{
		FileWriter writer = null;
		boolean isCreated = false;
		try{
			String customerConfig = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
			File customerConfigFile = new File(customerConfig);
			if (!customerConfigFile.getAbsoluteFile().exists()) {
				isCreated = customerConfigFile.getAbsoluteFile().createNewFile();
				writer = new FileWriter(customerConfigFile);
				writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><extended-configurations></extended-configurations>");
			}
		}
		catch (Exception e){
			logger.log(Level.INFO , "");
		}
		finally {
			CommonUtil.closeSilently(writer);
		}
		return isCreated;
	}

	/**
	 * The databaseparams.file system property takes priority. Otherwise the path is
	 * conf/database_params.conf under server.home.
	 */
	public static String getDBParamsConfPath() {
		return System.getProperty("databaseparams.file",System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
	}

	/**
	 * Always false when clustering is off, so no name lookups happen in that case.
	 */
	public static boolean isAnyLoadBalancingNode(HttpServletRequest request) {
		boolean isMatches = false;
		if (!isClusteringEnabled()) {
			return isMatches;
		}
		String addr = request.getRemoteAddr();
		isMatches = isAnyLoadBalancingNodeIp(addr);
		return isMatches;
	}

	/**
	 * Resolves each stored node host to all its addresses and compares their text form with the
	 * request's remote address, ignoring case. A host that can't be resolved is logged and
	 * skipped. A match sets the result true, and later hosts cannot reset it.
	 */
	private static boolean isAnyLoadBalancingNodeIp(String addr) {
		boolean isAnyMatch = false;
		if (addr != null) {
			List<String> nodeHosts = getAllNodeHostNames();
			for (int i = 0; i < nodeHosts.size(); i++) {
				String nodeIp = nodeHosts.get(i);
				InetAddress[] addresses = null;
				try {
					addresses = InetAddress.getAllByName(nodeIp);
				} catch (UnknownHostException e) {
					logger.log(Level.INFO, e.getMessage());
				}
				if(addresses != null) {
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

	/**
	 * Acts only when startup product details mark this node as both cluster enabled and primary.
	 * The row is matched by parameter name alone and written straight through DataAccess.
	 */
	public static void setClusterPrimaryUpdatedBuildNo(int buildNo) throws DataAccessException {
		if ("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED", null)) && "true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY", null))) {
			logger.log(Level.INFO,"Since this is a primary node, updating latest build number"+buildNo);
			DataObject dataObject = DataAccess.get("ADSClusterParams", new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), "CLUSTER_PRIMARY_UPDATED_BUILD_NO", 0));
			if (dataObject.isEmpty()) {
				Row row = new Row("ADSClusterParams");
				row.set("PRODUCT_ID", CommonUtil.getProductId());
				row.set("PARAM_NAME", "CLUSTER_PRIMARY_UPDATED_BUILD_NO");
				row.set("PARAM_VALUE", String.valueOf(buildNo));
				dataObject.addRow(row);
			} else {
				Row row = dataObject.getRow("ADSClusterParams");
				row.set("PARAM_VALUE", String.valueOf(buildNo));
				dataObject.updateRow(row);
			}
			DataAccess.update(dataObject);
		}
	}

	/**
	 * Returns 0 when the parameter is missing or its value is not a valid integer.
	 */
	public static int getClusterPrimaryUpdatedBuildNumber(){
		int buildNo = 0 ;
		try {
			DataObject dataObject = DataAccess.get("ADSClusterParams", new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), "CLUSTER_PRIMARY_UPDATED_BUILD_NO", 0));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getRow("ADSClusterParams");
				buildNo = Integer.valueOf((String) row.get("PARAM_VALUE"));
			}
		}
		catch (Exception e){
			logger.log(Level.INFO, "", e);
		}
		return buildNo;
	}

	/**
	 * Only the presence of a "balancer" header matters, not its value. A null request gives false.
	 */
	public static boolean isRequestFromLoadBalancer(HttpServletRequest request)
	{
		return request != null && request.getHeader("balancer") != null;
	}

	/**
	 * In a cluster, non-scheduler nodes set ignore.scheduler. The scheduler node instead records
	 * its own name under SCHEDULER_STARTED_AFTER_NODE_CHANGE.
	 */
	public static void setSchedulerStatus()
	{
		if (isClusteringEnabled() ) {
			if (!isSchedulerNode()) {
				System.setProperty("ignore.scheduler", "true");
			}
			else
			{
				setClusterParam("SCHEDULER_STARTED_AFTER_NODE_CHANGE", ClusterUtil.getCurrNodeName());
			}
		}
	}
}
