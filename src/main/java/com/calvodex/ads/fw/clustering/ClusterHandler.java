/*
 * Reads and writes the cluster tables: node details, node status, failover (FOS) rows, scheduler
 * rows, the single config-type/access-mode mapping, virtual access settings and free-form cluster
 * params. Many methods are static wrappers over the persistence layer that log and swallow errors,
 * returning null, an empty result or an error status instead of throwing. Reads go one of three
 * ways: through the cached persistence, through the regular persistence, or on a direct connection
 * with the current transaction suspended. Higher-level flows such as modifyDeploymentMode,
 * switchDeploymentMode and migrateLoadBalancingToUpdatedFlow chain these helpers in a fixed order.
 * Pluggable implementations are created by reflection and kept in a shared static cache.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.clustering.config.ClusterConfigInterface;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterMessageListener;
import com.calvodex.ads.fw.clustering.impl.ClusteringInterface;
import com.calvodex.ads.fw.clustering.reverseproxy.config.ReverseProxyHandler;
import com.calvodex.ads.fw.clustering.reverseproxy.membrane.strategy.ADSCustomDispatchStrategy;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.ha.HAAPI;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.wrapper.WrapperHandler;
import com.calvodex.ads.startup.util.StartupUtil;
import com.predic8.membrane.core.interceptor.balancer.DispatchingStrategy;

import java.io.File;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Handles the operation for cluster in ME Products.
 * Updates and retrieves cluster configuration from the database.
 */
public class ClusterHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Shared by every caller of getObject and keyed by product param name; it holds one instance
     * per key for the life of the class.
     */
    private static JSONObject objCache = new JSONObject();

    /**
     * Adds the status of the server for the specified server name.
     * 
     * @param serverName the name of the server.
     */
    public static void addServerStatus(String serverName) {
        // Reads the ServerStatus row for the name and, only when none exists, adds one with status
        // code 2. pers.add is called with the DataObject either way, holding the fetched rows or
        // the new one. Errors are logged at INFO and never reach the caller, so a failed insert
        // leaves nothing but a log entry.
        try {
            Persistence pers = CommonUtil.getPersistence();
            DataObject dO = pers.get("ServerStatus", new Criteria(Column.getColumn("ServerStatus", "SERVERNAME"), serverName, 0));
            if (dO.isEmpty()) {
                Row row = new Row("ServerStatus");
                row.set("SERVERNAME", serverName);
                row.set("STATUS", 2);
                dO.addRow(row);
            }
            pers.add(dO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in addServerStatus", e);
        }
    }

    /**
     * Retrieves the cluster configuration details.
     * 
     * @return the cluster configuration details.
     * @throws Exception 
     */
    public static JSONObject getClusterDetails() throws Exception {
        // Resolves the config class in two steps. First it loads the DEFAULT_CLUSTER_IMPL cluster
        // param, falling back to BaseClusterConfigImpl. It then replaces that class with the
        // CONFIG_IMPL of the first enabled config type, when getClusterImpl finds one. The default
        // is loaded before the override is checked, so the default class name must be loadable
        // even when an enabled type exists; a ClassNotFoundException propagates.
        Class className = Class.forName(ClusterHandler.getClusterParam("DEFAULT_CLUSTER_IMPL", "com.calvodex.ads.fw.clustering.config.BaseClusterConfigImpl"));
        String clusterImpl = getClusterImpl();
        if (clusterImpl != null) {
            className = Class.forName(clusterImpl);
        }
        // The chosen class needs a public no-argument constructor and must implement
        // ClusterConfigInterface; otherwise instantiation or the cast throws to the caller.
        ClusterConfigInterface impl = (ClusterConfigInterface) className.newInstance();
        JSONObject response = impl.getClusterConfigDetails();
        return response;
    }

    /**
     * Retrieves the existing HA configuration details from the ME Product if it is already configured.
     * 
     * @param request the HTTPServlet Request in which is used get the HA related configuration details.
     * @return the existing HA details from the product.
     * @throws Exception when error occurs.
     */
    public static JSONObject getExistingHADetails(HttpServletRequest request) throws Exception {
        // Describes an HA setup that is configured outside the cluster tables. The only deployment
        // mode offered is FAILOVER and the only access mode is SAME_SUBNET, and the enabled, PPM
        // and existing-HA flags are always true. All node data comes from the HA settings of the
        // current product.
        JSONObject response = new JSONObject();

        JSONArray deploymentModes = new JSONArray();
        deploymentModes.put("FAILOVER");
        response.put("AVAILABLE_DEPLOYMENT_MODES", deploymentModes);

        JSONArray accessModes = new JSONArray();
        accessModes.put("SAME_SUBNET");
        response.put("AVAILABLE_ACCESS_MODES", accessModes);

        JSONObject clusterConfig = new JSONObject();
        clusterConfig.put("ACCESS_MODE", "SAME_SUBNET");
        clusterConfig.put("CONFIG_TYPE", "FAILOVER");
        response.put("CLUSTER_CONF", clusterConfig);

        response.put("IS_ENABLED", true);
        response.put("IS_PPM_APPLIED", true);
        response.put("IS_EXISTING_HA_CONFIGURED", true);
        logger.log(Level.FINE, "Existing HA Configured");
        JSONObject haSettings = HAHandler.getHASettings(CommonUtil.getProductName());
        // IS_PRIMARY tells whether the machine running this code is the HA master, decided by
        // comparing this host with MASTER_SERVER_NAME.
        if (CommonUtil.isSameHost(haSettings.optString("MASTER_SERVER_NAME"))) {
            response.put("IS_PRIMARY", true);
        } else {
            response.put("IS_PRIMARY", false);
        }
        JSONObject accessConfig = new JSONObject();
        accessConfig.put("VIRTUAL_IP", haSettings.optString("PUBLIC_IP"));
        // An empty virtual host name is sent as "-", so the client never receives a blank field
        // here.
        accessConfig.put("VIRTUAL_HOST_NAME", haSettings.optString("VIRTUAL_HOST_NAME").isEmpty() ? "-" : haSettings.optString("VIRTUAL_HOST_NAME"));
        response.put("ACCESS_CONFIG", accessConfig);
        JSONObject haMasterSettings = HAAPI.getInstance().getMasterSettings(request, CommonUtil.getProductName());
        JSONObject nodeStatus = HAHandler.getNodeStatus();
        JSONObject primary = new JSONObject();
        // Node status is looked up by the lower-cased server name. Code 3 means DOWN; anything
        // else, including a missing key (optInt gives 0), means ACTIVE. Only code 2 sets
        // IS_LB_SERVING_NODE. Example: nodeStatus {"hosta": 2} with MASTER_SERVER_NAME "HostA"
        // gives STATUS "ACTIVE" and IS_LB_SERVING_NODE true.
        primary.put("STATUS", nodeStatus.optInt(haSettings.optString("MASTER_SERVER_NAME").toLowerCase()) == 3 ? "DOWN" : "ACTIVE");
        primary.put("IS_LB_SERVING_NODE", nodeStatus.optInt(haSettings.optString("MASTER_SERVER_NAME").toLowerCase()) == 2);
        primary.put("NODE_DISPLAY_NAME", haSettings.optString("MASTER_SERVER_NAME"));
        // Port and protocol come from the master settings for both nodes, so the secondary is
        // reported with the master's port and protocol.
        primary.put("NODE_PORT", haMasterSettings.optString("PORT"));
        primary.put("NODE_PROTOCOL", haMasterSettings.optString("PROTOCOL"));
        // The server name doubles as NODE_IP; no address lookup is done.
        primary.put("NODE_IP", haSettings.optString("MASTER_SERVER_NAME"));
        response.put("PRIMARY", primary);

        // The secondaries array always holds exactly one entry, the HA slave.
        JSONArray secondaryArray = new JSONArray();
        JSONObject secondary = new JSONObject();
        secondary.put("STATUS", nodeStatus.optInt(haSettings.optString("SLAVE_SERVER_NAME").toLowerCase()) == 3 ? "DOWN" : "ACTIVE");
        secondary.put("IS_LB_SERVING_NODE", nodeStatus.optInt(haSettings.optString("SLAVE_SERVER_NAME").toLowerCase()) == 2);
        secondary.put("NODE_DISPLAY_NAME", haSettings.optString("SLAVE_SERVER_NAME"));
        secondary.put("NODE_PORT", haMasterSettings.optString("PORT"));
        secondary.put("NODE_PROTOCOL", haMasterSettings.optString("PROTOCOL"));
        secondary.put("NODE_IP", haSettings.optString("SLAVE_SERVER_NAME"));
        secondaryArray.put(secondary);

        response.put("SECONDARIES", secondaryArray);
        return response;
    }

    /**
     * Updates the details of the given node and adds or removes its fail over details as requested.
     * 
     * @param updatedNodeDetails the node details of the node to be updated.
     * @param rb the resource bundle.
     * @return retuns JSONObject which states that the node details are updated for the given node successfully. 
     */
    public static synchronized JSONObject updateNodeDetails(JSONObject updatedNodeDetails, ADSResourceBundle rb) {
        // Synchronized on the class, as updateSecondaryDisplayName is, so two edits cannot
        // interleave their read-modify-write of the node and failover rows. The method never
        // throws. Success puts a localized message under sSTATUS, and any failure puts a resolved
        // message under eSTATUS.
        JSONObject response = new JSONObject();
        try {
            ClusterConfigurationUtil.updatePreCheck(updatedNodeDetails);
            String nodeName = updatedNodeDetails.optString("NODE_NAME", null);
            // Starts from the stored row, so IS_PRIMARY and other columns not in the request keep
            // their stored values. The four fields set below overwrite the stored ones, and a
            // field missing from the request becomes null.
            Map<String, Object> nodeDetails = getNodeDetails(nodeName);
            nodeDetails.put("NODE_IP", updatedNodeDetails.optString("NODE_IP", null));
            nodeDetails.put("NODE_PROTOCOL", updatedNodeDetails.optString("NODE_PROTOCOL", null));
            nodeDetails.put("NODE_PORT", updatedNodeDetails.optString("NODE_PORT", null));
            nodeDetails.put("NODE_DISPLAY_NAME", updatedNodeDetails.optString("NODE_DISPLAY_NAME", null));
            // The map holds IS_SERVING only when the node has a failover row, because
            // getNodeDetails(String) merges those columns when clustering is enabled; null
            // therefore means "no row". A node newly marked as LB failover gets a non-serving row
            // with priority one above the current highest.
            if (updatedNodeDetails.optBoolean("IS_LB_FAILOVER_NODE") && (getNodeDetails(nodeName).get("IS_SERVING") == null)) {
                addRowWithBooleanValue("ADSClusterFosDetails", "IS_SERVING", false, nodeName);
            }
            // Node details are read again here instead of reusing nodeDetails, so a row added just
            // above is seen. A failover row is removed only when it is not serving and the request
            // clears IS_LB_FAILOVER_NODE; the serving node's row is never deleted here. Example:
            // stored IS_SERVING false and request IS_LB_FAILOVER_NODE false delete the row for
            // that NODE_ID.
            if ((getNodeDetails(nodeName).get("IS_SERVING") != null) && (getNodeDetails(nodeName).get("IS_SERVING").equals(false))) {
                if (!updatedNodeDetails.optBoolean("IS_LB_FAILOVER_NODE")) {
                    Long nodeId = ClusterUtil.getNodeId(nodeName);
                    Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, 0);
                    CommonUtil.getPersistence().delete(criteria);
                }
            }
            // The node row is written last, after the failover changes. If this write fails, the
            // failover changes above are already stored.
            updateNodeDetails(nodeDetails);
            response.put("sSTATUS", rb.getString("ads.cluster.update_node_details.success"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updatedNodeDetails", e);
            String message = ClusterUtil.resolveException(e, rb.getString("ads.cluster.update_node_details.error"));
            try {
                response.put("eSTATUS", message);
            } catch (JSONException ex) {
                logger.log(Level.INFO, "", ex);
            }
        }
        return response;
    }

    /**
     * Udpates the display name for the node specified the node details provided in the argument. 
     * 
     * @param updatedNodeDetails the node details of the node whose display need to be updated.
     * @param rb the resource bundle.
     * @return the message stating that the node display name was successfully updated for the node.
     */
    public static synchronized JSONObject updateSecondaryDisplayName(JSONObject updatedNodeDetails, ADSResourceBundle rb) {
        // Same contract as updateNodeDetails(JSONObject, ...), but only the display name is
        // written. The pre-check still runs on the whole request first.
        JSONObject response = new JSONObject();
        try {
            ClusterConfigurationUtil.updatePreCheck(updatedNodeDetails);
            ClusterHandler.updateDisplayNameDetails(updatedNodeDetails.optString("NODE_NAME"), updatedNodeDetails.optString("NODE_DISPLAY_NAME"));
            response.put("sSTATUS", rb.getString("ads.cluster.update_node_details.success"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updateSecondaryDisplayName", e);
            String message = ClusterUtil.resolveException(e, rb.getString("ads.cluster.update_node_details.error"));
            try {
                response.put("eSTATUS", message);
            } catch (JSONException ex) {
                logger.log(Level.INFO, "", ex);
            }
        }
        return response;
    }

    /**
     * Removes the cluster params associated with the given node.
     * 
     * @param nodeName the name of the node.
     */
    protected static void removeClusterParams(String nodeName) {
        try {
            // Deletes the cluster param rows selected by comparing PARAM_NAME with "_" + nodeName
            // under comparison code 11, for example "_Node2" for node "Node2". Failures are logged
            // and swallowed, so the caller cannot tell whether anything was removed.
            Criteria paramCriteria = new Criteria(Column.getColumn("ADSCLUSTERPARAMS", "PARAM_NAME"), "_" + nodeName, 11);
            CommonUtil.getPersistence().delete(paramCriteria);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Returns the number of the last secondary node, taken from its node name.
     *
     * @return the number of the last secondary node.
     */
    public static long getLastNodeNumber() {
        // Takes the last entry of ClusterUtil.getSecondaryNodeDetails() and removes the first
        // "Node" from its name: "Node7" gives 7. With no secondaries the list access throws, and a
        // name that is not "Node" plus digits throws NumberFormatException; neither is caught.
        List<Map<String, Object>> secs = ClusterUtil.getSecondaryNodeDetails();
        String nodeName = (String) secs.get(secs.size() - 1).get("NODE_NAME");
        return Long.parseLong(nodeName.replaceFirst("Node", ""));
    }

    /**
     * Returns the value of the given key from each of the given node details.
     *
     * @param nodeDetails the node details
     * @param key the key whose value is collected
     *
     * @return the values of the key, in the order of the node details.
     */
    public static List<String> getValues(JSONArray nodeDetails, String key) throws JSONException {
        // Adds one entry per array element, in the same order. A missing key adds null instead of
        // being skipped, so the result always has nodeDetails.length() entries. An element that is
        // not a JSON object makes getJSONObject throw.
        List<String> nodeNames = new ArrayList<String>();
        for (int i = 0; i < nodeDetails.length(); i++) {
            JSONObject node = nodeDetails.getJSONObject(i);
            nodeNames.add(node.optString(key, null));
        }
        return nodeNames;
    }

    /**
     * Returns the node names from the given node details.
     *
     * @param nodeDetails the node details
     *
     * @return the node names.
     */
    protected static List<String> getNodeNames(List<Map> nodeDetails) {
        // Keeps the input order. A map without NODE_NAME adds null, and a non-String value throws
        // ClassCastException.
        Iterator<Map> iterator = nodeDetails.iterator();
        List<String> nodeNames = new ArrayList<String>();
        while (iterator.hasNext()) {
            Map map = iterator.next();
            nodeNames.add((String) map.get("NODE_NAME"));
        }
        return nodeNames;
    }

    /**
     * Updates the status of all the nodes in the cluster.
     */
    public static void checkAndUpdateNodeStatus() {
        // Runs only while the cluster instance reports itself active; otherwise no status changes.
        // Any exception, from any node, ends the loop and is logged, so later nodes keep their old
        // status until the next call.
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            boolean isActive = ClusterUtil.getClusterInstance().isActive();
            if (isActive) {
                logger.log(Level.FINE, "Checking and updating node status");
                List<Map<String, Object>> nodes = ClusterUtil.getAllNodeDetails(true, false);
                for (Map<String, Object> node : nodes) {
                    String nodeName = (String) node.get("NODE_NAME");
                    String nodeStatus = (String) node.get("STATUS");
                    Long nodeId = (Long) node.get("NODE_ID");
                    // Nodes marked RESTARTING, which addNode sets for every node it inserts, are
                    // skipped and keep that status.
                    if (nodeStatus.equalsIgnoreCase("RESTARTING")) {
                        continue;
                    }
                    // Version rule: a node with no <name>_BUILD_NO param is always
                    // INCOMPATIBLE_VERSION. A node that has one is incompatible only when
                    // PRIMARY_BUILD_NO exists and differs. Example: PRIMARY_BUILD_NO "6200" and
                    // Node2_BUILD_NO "6100" give INCOMPATIBLE_VERSION; with PRIMARY_BUILD_NO
                    // absent, Node2 passes. Both params are read through the cached path on every
                    // iteration.
                    String buildNo = ClusterHandler.getClusterParam("PRIMARY_BUILD_NO");
                    if (ClusterHandler.getClusterParam(nodeName + "_BUILD_NO") == null || (buildNo != null && !buildNo.equals(ClusterHandler.getClusterParam(nodeName + "_BUILD_NO")))) {
                        updateStatus(nodeName, "INCOMPATIBLE_VERSION", rb.getString("ads.cluster.cluster_status.build_num_mismatch"));
                        continue;
                    }

                    // A node counts as reachable only if the cluster instance knows an address for
                    // its name. isActive is reused for this per-node result; the outer check has
                    // already run, so overwriting it affects only this iteration.
                    isActive = ClusterUtil.getClusterInstance().getAddress(nodeName) != null;
                    if (!isActive) {
                        updateStatus(nodeId, "INACTIVE", "");
                    } else {
                        updateStatus(nodeId, "ACTIVE", rb.getString("ads.cluster.status.server_is_up"));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in checkAndUpdateNodeStatus", e);
        }
    }

    /**
     * Updates the parent product with the access host, protocol and port of this product.
     */
    public static void updateParentProduct() {
        // Returns at once when the product is not integrated. Otherwise it reports the access URL
        // (host, upper-cased protocol, integer port) to the parent product through the
        // CLUSTER_UPDATE_PARENT_PRODUCT REST action. A missing PORT is sent as 0, because optInt
        // defaults to 0. Failures are logged only.
        if (!CommonUtil.isProductIntegrated()) {
            return;
        }
        try {
            RestAPI restAPI = new RestAPI();
            Properties param = new Properties();
            JSONObject balancer = CommonUtil.getAccessUrlAsJSON();
            param.put("HOST", balancer.optString("SERVER_NAME"));
            param.put("PROTOCOL", balancer.optString("PROTOCOL").toUpperCase());
            param.put("PORT", balancer.optInt("PORT"));
            restAPI.execute(CommonUtil.getParentProductId(), "CLUSTER_UPDATE_PARENT_PRODUCT", param);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Updates the parent product with the host and port of this product.
     */
    protected static void updateParentProductWithProductHost() {
        // Like updateParentProduct, but sends this node's own host and port from
        // ClusterUtil.getIPPort() as strings and no protocol. Failures, including one from the
        // integration check, are logged only.
        try {
            if (!CommonUtil.isProductIntegrated()) {
                return;
            }
            RestAPI restAPI = new RestAPI();
            Properties param = new Properties();
            Properties props = ClusterUtil.getIPPort();
            param.put("HOST", props.getProperty("host"));
            param.put("PORT", props.getProperty("port"));
            restAPI.execute(CommonUtil.getParentProductId(), "CLUSTER_UPDATE_PARENT_PRODUCT", param);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Retrieves the details of the customer specific customer-config.xml file.
     * 
     * @return the customer configuration details.
     */
    public static Properties getCustomerConfigData() {
        // Reads conf/customer-config.xml under the server.home system property. Its values map is
        // stored under CONFIG_VALUES and its property sets under CONFIG_PROPS. If parsing fails,
        // the returned Properties is empty, so callers must treat missing keys as "no customer
        // config".
        Properties conf = new Properties();
        try {
            String customerConfig = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            ConfigurationParser configParser = new ConfigurationParser(customerConfig);
            HashMap<String, String> configValues = configParser.getConfigurationValues();
            HashMap<String, Properties> configProps = configParser.getConfigurationProps();

            conf.put("CONFIG_VALUES", configValues);
            conf.put("CONFIG_PROPS", configProps);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return conf;
    }

    /**
     * Removes the cluster params kept for the proxy nodes.
     */ 
    public static void removeProxyClusterParams() {
        try {
            // Deletes, in one call, the cluster param rows matching either "_DOWNTIME_NOTIFIED" or
            // "_CERTIFICATE_CHECKSUM`, each under comparison code 11, joined with OR. Failures are
            // logged only.
            Criteria paramCriteria = new Criteria(Column.getColumn("ADSCLUSTERPARAMS", "PARAM_NAME"), "_DOWNTIME_NOTIFIED", 11);
            paramCriteria = paramCriteria.or(new Criteria(Column.getColumn("ADSCLUSTERPARAMS", "PARAM_NAME"), "_CERTIFICATE_CHECKSUM", 11));
            CommonUtil.getPersistence().delete(paramCriteria);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Adds the Access Mode and Configuration details for Reverse Proxy.
     * 
     * @throws Exception when any error occurs.
     */
    public static void addClusterConfigDetailsForReverseProxy() throws Exception {
        // Keeps a single config-vs-access-mode mapping row pointing at the REVERSE_PROXY access
        // mode and config type. The first row is updated in place, or a row is created when the
        // table is empty. An unknown name makes the id lookups return null, and null is stored as
        // it is.
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = persistence.get("ADSClusterConfigVsAccessMode", (Criteria) null);
        Row row = dataObject.isEmpty() ? new Row("ADSClusterConfigVsAccessMode"): dataObject.getFirstRow("ADSClusterConfigVsAccessMode");
        row.set("ACCESS_MODE_ID", getAccessModeId("REVERSE_PROXY"));
        row.set("CONFIG_ID", getClusterConfigId("REVERSE_PROXY"));
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }

        // Then marks the REVERSE_PROXY config type enabled. Other types keep their IS_ENABLED
        // value, so a caller that needs only one enabled type must clear the rest first, as
        // switchDeploymentMode does.
        JSONObject rowsAsJSON = new JSONObject();
        rowsAsJSON.put("IS_ENABLED", Boolean.TRUE);
        Criteria configTypeCriteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_ID"), getClusterConfigId("REVERSE_PROXY"), 0);
        DBUtil.updateRow("ADSClusterConfigType", configTypeCriteria, rowsAsJSON);
    }

    /**
     * Retrieves the cluster node details for the given criteria for PPM.
     * 
     * @param criteria the criteria used to retrieve the node details.
     * @return the cluster node details.
     */
    protected static ArrayList<Map<String, Object>> getNodeDetailsForPPM(Criteria criteria) {
        // Reads node rows, sorted by NODE_NAME, on a separate connection while any running
        // transaction is suspended, so the read does not join that transaction. Only the seven
        // columns below are returned. On error the message is logged and the rows read so far are
        // returned.
        ArrayList<Map<String, Object>> nodeDetails = new ArrayList<Map<String, Object>>();

        Connection conn = null;
        DataSet ds = null;
        Transaction tx = null;
        try {
            tx = DataAccess.getTransactionManager().suspend();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));
            selectQuery.addSortColumn(new SortColumn("ADSClusterNodeDetails", "NODE_NAME", true));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }

            final RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery, conn);
            while (ds.next()) {
                Map<String, Object> node = new HashMap<String, Object>();
                node.put("NODE_NAME", ds.getValue("NODE_NAME"));
                node.put("NODE_PROTOCOL", ds.getValue("NODE_PROTOCOL"));
                node.put("NODE_IP", ds.getValue("NODE_IP"));
                node.put("NODE_PORT", ds.getValue("NODE_PORT"));
                node.put("IS_SCHEDULER_NODE", ds.getValue("IS_SCHEDULER_NODE"));
                node.put("IS_PRIMARY", ds.getValue("IS_PRIMARY"));
                node.put("PRODUCT_ID", ds.getValue("PRODUCT_ID"));
                nodeDetails.add(node);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
        } finally {
            // The connection is closed before the suspended transaction is resumed. A failure to
            // resume is ignored.
            CommonUtil.closeSilently(conn, ds);
            try {
                if (tx != null) {
                    DataAccess.getTransactionManager().resume(tx);
                }
            } catch (Exception e) {}
        }

        return nodeDetails;
    }

    /**
     * Applies/Migrates the load balancing PPM changes to the new cluster flow.
     */
    public static void migrateLoadBalancingToUpdatedFlow() {
        try {
            // Converts an older load-balancing setup to the table layout the rest of this class
            // uses, in a fixed order: mapping row, node columns, failover rows, file history,
            // scheduler rows, virtual access config, enable flag. Each step writes directly. A
            // failure is logged at SEVERE and skips the remaining steps, and steps already
            // finished are not undone here.
            JSONObject configRow = new JSONObject();
            configRow.put("ACCESS_MODE_ID", getAccessModeId("DIFFERENT_SUBNET"));
            configRow.put("CONFIG_ID", getClusterConfigId("LOAD_BALANCING"));
            DBUtil.addRow("ADSClusterConfigVsAccessMode", configRow);

            long primaryNodeId = 0;
            long schedulerNodeId = 0;
            String primaryNodeProt = null;
            String primaryIp = null;
            // One pass over all nodes collects the primary's id, protocol and IP, and the id of
            // the node named by the SCHEDULER_NAME system property. If no node matches, that id
            // stays 0 and later rows refer to node 0.
            Iterator rows = DBUtil.getRows("ADSClusterNodeDetails", (Criteria) null, false);
            if (rows != null) {
                while (rows.hasNext()) {
                    Row nodeRow = (Row) rows.next();
                    // IS_PRIMARY is unboxed, so a node row with a null IS_PRIMARY throws and stops
                    // the migration.
                    if ((Boolean) nodeRow.get("IS_PRIMARY")) {
                        primaryNodeId = (Long) nodeRow.get("NODE_ID");
                        primaryNodeProt = (String) nodeRow.get("NODE_PROTOCOL");
                        primaryIp = (String) nodeRow.get("NODE_IP");
                        ClusterHandler.setClusterParam("CONFIGURED_PRIMARY_NODE", (String) nodeRow.get("NODE_NAME"));
                    }
                    if (nodeRow.get("NODE_NAME").equals(System.getProperty("SCHEDULER_NAME"))) {
                        schedulerNodeId = (Long) nodeRow.get("NODE_ID");
                    }
                    Criteria nodeCrit = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_ID"), nodeRow.get("NODE_ID"), 0);
                    // Every node gets its own name as display name, is a file watcher exactly when
                    // it is primary, and is tied to the LOAD_BALANCING config type.
                    DBUtil.updateColumn("ADSClusterNodeDetails", nodeCrit, "NODE_DISPLAY_NAME", nodeRow.get("NODE_NAME"));
                    DBUtil.updateColumn("ADSClusterNodeDetails", nodeCrit, "IS_FILE_WATCHER_NODE", nodeRow.get("IS_PRIMARY"));
                    DBUtil.updateColumn("ADSClusterNodeDetails", nodeCrit, "CONFIG_ID", ClusterHandler.getClusterConfigId("LOAD_BALANCING"));
                }
            }

            // The primary becomes the serving LB node at priority 0. Every file history row is
            // then marked as last modified by the primary's id, written as a string.
            JSONObject fosRow = new JSONObject();
            fosRow.put("NODE_ID", primaryNodeId);
            fosRow.put("IS_SERVING", true);
            fosRow.put("PRIORITY", 0);
            fosRow.put("COUNTER", 0);
            DBUtil.addRow("ADSClusterFosDetails", fosRow);
            DBUtil.updateRows("ADSClusterFileHistory", null, "LAST_MODIFIED_NODE", String.valueOf(primaryNodeId));

            List<Map<String, Object>> secNodes = ClusterUtil.getSecondaryNodeDetails();
            // Picks the scheduler's failover node: the first secondary, in the order returned,
            // whose id differs from the scheduler node's. Example: Node2 (id 2) is the scheduler
            // and the secondaries are Node2 and Node3 (id 3), so Node3 is chosen. -1 marks "none
            // found".
            long schedulerFOSNodeId = -1;
            for (int i = 0; i < secNodes.size(); i++) {
                String nodeName = (String) secNodes.get(i).get("NODE_NAME");
                Long nodeId = ClusterUtil.getNodeId(nodeName);
                if ((schedulerFOSNodeId == -1) && (nodeId.longValue() != schedulerNodeId)) {
                    schedulerFOSNodeId = nodeId;
                }
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, 0);
                DataObject lBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", criteria);
                // Secondaries without a failover row get a non-serving one, with priority one
                // above the highest at that moment. Existing rows are left as they are.
                if (lBDetailsDo.isEmpty()) {
                    Row row = new Row("ADSClusterFosDetails");
                    row.set("NODE_ID", nodeId);
                    row.set("IS_SERVING", false);
                    row.set("PRIORITY", ClusterUtil.getHighestPriority() + 1);
                    row.set("COUNTER", 0);
                    lBDetailsDo.addRow(row);
                    CommonUtil.getPersistence().add(lBDetailsDo);
                }
            }

            // Two scheduler rows result: the scheduler node, serving at priority 0, and its
            // failover at priority 1. When no other secondary exists, the primary is used as the
            // failover.
            JSONObject schedulerRow = new JSONObject();
            schedulerRow.put("NODE_ID", schedulerNodeId);
            schedulerRow.put("IS_SERVING", true);
            schedulerRow.put("PRIORITY", 0);
            DBUtil.addRow("ADSClusterSchedulerConfig", schedulerRow);

            JSONObject schedulerFosRow = new JSONObject();
            schedulerFosRow.put("NODE_ID", (schedulerFOSNodeId == -1) ? primaryNodeId : schedulerFOSNodeId);
            schedulerFosRow.put("IS_SERVING", false);
            schedulerFosRow.put("PRIORITY", 1);
            DBUtil.addRow("ADSClusterSchedulerConfig", schedulerFosRow);

            JSONObject accessConfig = new JSONObject();
            // The virtual access row starts with status "Down", the port from the BALANCER_PORT
            // product detail, the primary's protocol, and the primary's IP as host name. A
            // non-numeric BALANCER_PORT throws and ends the migration.
            accessConfig.put("PORT", Integer.parseInt(StartupUtil.getProductDetails("BALANCER_PORT")));
            accessConfig.put("STATUS", "Down");
            accessConfig.put("PROTOCOL", primaryNodeProt);
            accessConfig.put("IS_ENABLED", true);
            accessConfig.put("VIRTUAL_HOST_NAME", primaryIp);
            accessConfig.put("ACCESS_MODE_MAPPING_ID", ClusterHandler.getAccessModeMappingId());
            DBUtil.addRow("ADSClusterVirtualAccessConfig", accessConfig);

            Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_ID"), ClusterHandler.getClusterConfigId("LOAD_BALANCING"), 0);
            DBUtil.updateColumn("ADSClusterConfigType", criteria, "IS_ENABLED", Boolean.valueOf(true));

            // IS_PPM_APPLIED is set only when clustering is enabled, so the flag records the
            // migration only on a clustered setup.
            if (ClusterUtil.isClusteringEnabled(false)) {
                ClusterHandler.setClusterParam("IS_PPM_APPLIED", "true");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error in applying ppm ", e);
        }
    }

    public static Long getClusterConfigMappingId() {
        // Returns the ACCESS_MODE_MAPPING_ID of the first config-vs-access-mode row, or null when
        // the table is empty or the read fails.
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterConfigVsAccessMode", (Criteria) null);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("ADSClusterConfigVsAccessMode");
            return (Long) row.get("ACCESS_MODE_MAPPING_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            return null;
        }
    }

    public static Long getClusterConfigId(String configName) {
        // Looks up the CONFIG_TYPE by exact name and returns the id of the first match. It returns
        // null when no type has that name or the read fails, and callers can store that null
        // without noticing.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_TYPE"), configName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterConfigType", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("ADSClusterConfigType");
            return (Long) row.get("CONFIG_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            return null;
        }
    }

    protected static Long getAccessModeId(String accessModeName) {
        // Returns the id of the first ADSClusterAccessModes row with that ACCESS_MODE name, or
        // null when there is none or on error.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterAccessModes", "ACCESS_MODE"), accessModeName, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterAccessModes", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("ADSClusterAccessModes");
            return (Long) row.get("ACCESS_MODE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            return null;
        }
    }

    /**
     * Enables the cluster configuration type.
     * 
     * @param details the config details to be enabled in the database.
     * @throws Exception when an error occurs.
     */
    public static void enableClusterConfigType(JSONObject details) throws Exception {
        // Points the mapping row at the requested CONFIG_TYPE and ACCESS_MODE, creating it if
        // absent, and then flags that config type enabled. Only this type is set; clearing
        // IS_ENABLED on other types is left to the caller, as switchDeploymentMode does.
        Persistence persistence = CommonUtil.getPersistence();
        Long accessModeMappingId = getAccessModeMappingId();
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigVsAccessMode", "ACCESS_MODE_MAPPING_ID"), accessModeMappingId, 0);
        DataObject dataObject = persistence.get("ADSClusterConfigVsAccessMode", criteria);
        Long configId = getClusterConfigId(details.optString("CONFIG_TYPE"));
        Long accessId = getAccessModeId(details.optString("ACCESS_MODE"));
        logger.log(Level.INFO, "Deployment Mode: " + details.optString("CONFIG_TYPE"));
        logger.log(Level.INFO, "Access Mode: " + details.optString("ACCESS_MODE"));
        Row row = dataObject.isEmpty() ? new Row("ADSClusterConfigVsAccessMode"): dataObject.getFirstRow("ADSClusterConfigVsAccessMode");
        row.set("ACCESS_MODE_ID", accessId);
        row.set("CONFIG_ID", configId);
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            persistence.add(dataObject);

        } else {
            // When the mapping row already exists, every node row's CONFIG_ID is also set to the
            // new type, in one update with no criteria.
            dataObject.updateRow(row);
            persistence.update(dataObject);
            DBUtil.updateColumn("ADSClusterNodeDetails", null, "CONFIG_ID", configId);
        }
        // Then each node's CONFIG_ID is set again, by node name, to the id of the type that
        // ClusterUtil.getClusteringType() reports at this point.
        if (!ClusterUtil.getAllNodeDetails().isEmpty()) {
            List<Map<String, Object>> allNode = ClusterUtil.getAllNodeDetails();
            for (Map<String, Object> node : allNode) {
                updateRowsWithLongValue("ADSClusterNodeDetails", "CONFIG_ID", getClusterConfigId(ClusterUtil.getClusteringType()), (String) node.get("NODE_NAME"));
            }
        }
        // Last step: IS_ENABLED true for the new config id. getClusterImpl reads the first enabled
        // row, so if several types are enabled, the implementation chosen depends on row order.
        JSONObject rowsAsJSON = new JSONObject();
        rowsAsJSON.put("IS_ENABLED", Boolean.TRUE);
        Criteria configTypeCriteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_ID"), configId, 0);
        DBUtil.updateRow("ADSClusterConfigType", configTypeCriteria, rowsAsJSON);
    }

    /**
     * Retrieves the cluster node details for the given criteria.
     * 
     * @param criteria the criteria used to retrieve the node details.
     * @return the cluster node details.
     */
    public static ArrayList<Map<String, Object>> getNodeDetails(Criteria criteria) {
        // Reads fresh data, not the cache, and includes failover and virtual-access fields when
        // the cluster enables them.
        return getNodeDetails(criteria, false, true);
    }

    /**
     * Retrieves the cluster node details for the given criteria and whether to use cached persistence or not.
     * 
     * @param criteria the criteria used to retrieve the node details.
     * @param useCachedPersistence whether to use cached persistence or not.
     * @param includeNodeDetails whether to include the fail over and virtual access details or not.
     * 
     * @return the cluster node details.
     */
    public static ArrayList<Map<String, Object>> getNodeDetails(Criteria criteria, boolean useCachedPersistence, boolean includeNodeDetails) {
        // Builds one map per node, sorted by NODE_NAME, from a single query. The query joins
        // status and scheduler config, plus failover rows when requested and enabled. The criteria
        // may test any joined table: getSchedulerNodeName filters on
        // ADSClusterSchedulerConfig.IS_SERVING, which works because that join is always added. On
        // error the message is logged and the nodes built so far are returned.
        ArrayList<Map<String, Object>> nodeDetails = new ArrayList<Map<String, Object>>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));
            Join join = new Join("ADSClusterNodeDetails", "ADSClusterNodeStatus", new String[] { "NODE_ID" }, new String[] { "NODE_ID" }, 1);
            selectQuery.addJoin(join);
            if (includeNodeDetails) {
                // The failover join and the failover fields further down share the same condition,
                // so those lookups only run when the join is present.
                if (ClusterUtil.isAccessModeEnabled() && ClusterUtil.isClusteringEnabled()) {
                    Join join2 = new Join("ADSClusterNodeDetails", "ADSClusterFosDetails", new String[] { "NODE_ID" }, new String[] { "NODE_ID" }, 1);
                    selectQuery.addJoin(join2);
                }
            }
            Join join3 = new Join("ADSClusterNodeDetails", "ADSClusterSchedulerConfig", new String[] { "NODE_ID" }, new String[] { "NODE_ID" }, 1);
            selectQuery.addJoin(join3);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn("ADSClusterNodeDetails", "NODE_NAME", true));
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            DataObject dO;
            if (useCachedPersistence) {
                dO = CommonUtil.getCachedPersistence().get(selectQuery);
            } else {
                dO = CommonUtil.getPersistence().get(selectQuery);
            }
            Iterator iterator = dO.getRows("ADSClusterNodeDetails");
            while (iterator.hasNext()) {
                Row nodeDetailsRow = (Row) iterator.next();
                HashMap<String, Object> node= new HashMap<String, Object>();
                node.put("NODE_ID", nodeDetailsRow.get("NODE_ID"));
                node.put("NODE_NAME", nodeDetailsRow.get("NODE_NAME"));
                node.put("NODE_DISPLAY_NAME", nodeDetailsRow.get("NODE_DISPLAY_NAME"));
                node.put("NODE_PROTOCOL", nodeDetailsRow.get("NODE_PROTOCOL"));
                node.put("NODE_IP", nodeDetailsRow.get("NODE_IP"));
                node.put("NODE_PORT", nodeDetailsRow.get("NODE_PORT"));
                node.put("IS_FILE_WATCHER_NODE", nodeDetailsRow.get("IS_FILE_WATCHER_NODE"));
                node.put("IS_PRIMARY", nodeDetailsRow.get("IS_PRIMARY"));

                Long nodeId = (Long) nodeDetailsRow.get("NODE_ID");
                Criteria clusterNodeStatusCriteria = new Criteria(Column.getColumn("ADSClusterNodeStatus", "NODE_ID"), nodeId, 0);
                // The status row is used without a null check. A node lacking one raises an
                // exception that ends the scan, leaving only the earlier nodes in the result.
                Row clusterNodeStatusRow = dO.getRow("ADSClusterNodeStatus", clusterNodeStatusCriteria);
                node.put("STATUS", clusterNodeStatusRow.get("STATUS"));
                node.put("DESCRIPTION", clusterNodeStatusRow.get("DESCRIPTION"));

                Criteria clusterScheduleConfigCriteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "NODE_ID"), nodeId, 0);
                Row clusterScheduleConfigRow = dO.getRow("ADSClusterSchedulerConfig", clusterScheduleConfigCriteria);
                // Any scheduler row, serving or not, makes the node a scheduler failover
                // candidate. IS_SCHEDULER_NODE carries that row's IS_SERVING, so the serving
                // scheduler has both flags true.
                if (clusterScheduleConfigRow != null) {
                    node.put("IS_SCHEDULER_NODE", clusterScheduleConfigRow.get("IS_SERVING"));
                    node.put("SCHEDULER_PRIORITY", clusterScheduleConfigRow.get("PRIORITY"));
                    node.put("IS_SCHEDULER_FAILOVER_NODE", true);
                } else {
                    node.put("IS_SCHEDULER_FAILOVER_NODE", false);
                }
                if (includeNodeDetails) {
                    if (ClusterUtil.isAccessModeEnabled() && ClusterUtil.isClusteringEnabled()) {
                        Criteria clusterFOSDetailsCriteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, 0);
                        Row clusterFOSDetailsRow = dO.getRow("ADSClusterFosDetails", clusterFOSDetailsCriteria);
                        // With no failover row the node takes no part in LB failover.
                        // IS_LB_SERVING_NODE and PRIORITY are then absent from the map, not false
                        // or 0.
                        if (clusterFOSDetailsRow != null) {
                            node.put("IS_LB_SERVING_NODE", clusterFOSDetailsRow.get("IS_SERVING"));
                            node.put("PRIORITY", clusterFOSDetailsRow.get("PRIORITY"));
                            node.put("FAILOVER_COUNTER", clusterFOSDetailsRow.get("COUNTER"));
                            node.put("IS_TAKEOVER_FAILED", clusterFOSDetailsRow.get("IS_TAKEOVER_FAILED"));
                            node.put("IS_LB_FAILOVER_NODE", true);
                        } else {
                            node.put("IS_LB_FAILOVER_NODE", false);
                        }
                        // The virtual access config is read once per node, and its first row's
                        // PROTOCOL and PORT are copied into every node's map, so all maps carry
                        // the same balancer values.
                        DataObject dataObject;
                        if (useCachedPersistence) {
                            dataObject = CommonUtil.getCachedPersistence().get("ADSClusterVirtualAccessConfig", (Criteria) null);
                        } else {
                            dataObject = CommonUtil.getPersistence().get("ADSClusterVirtualAccessConfig", (Criteria) null);
                        }
                        if (!dataObject.isEmpty()) {
                            Row row = dataObject.getFirstRow("ADSClusterVirtualAccessConfig");
                            node.put("PROTOCOL", row.get("PROTOCOL"));
                            node.put("PORT", row.get("PORT"));
                        }
                    }
                }

                nodeDetails.add(node);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
        }
        return nodeDetails;
    }

    public static void updateRowsWithLongValue(String table, String column, Long value, String nodeName) {
        // Resolves the node id by name and then delegates. The lookup runs outside the delegate's
        // try, so its failures reach the caller.
        updateRowsWithLongValue(table, column, value, Long.valueOf(ClusterUtil.getNodeId(nodeName)));
    }

    public static void updateRowsWithLongValue(String table, String column, Long value, Long nodeId) {
        // Sets one column to the value on every row of the table whose NODE_ID matches. Failures
        // are logged and swallowed.
        try {
            JSONObject rowsAsJSON = new JSONObject();
            rowsAsJSON.put(column, value);
            Criteria criteria = new Criteria(Column.getColumn(table, "NODE_ID"), nodeId, 0);
            DBUtil.updateRow(table, criteria, rowsAsJSON);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updateRowsWithLongValue()", e);
        }
    }

    public static void updateRowsWithBooleanValue(String table, String column, Boolean value, String nodeName) {
        // Same as the Long variant but for a Boolean. Here the node-id lookup runs inside the try,
        // so its failures are logged too.
        try {
            JSONObject rowsAsJSON = new JSONObject();
            rowsAsJSON.put(column, value);
            Criteria criteria = new Criteria(Column.getColumn(table, "NODE_ID"), ClusterUtil.getNodeId(nodeName), 0);
            DBUtil.updateRow(table, criteria, rowsAsJSON);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updateRowsWithBooleanValue()", e);
        }
    }

    public static void addRowWithBooleanValue(String table, String column, Boolean value, String nodeName) {
        // Inserts a row for the node with one boolean column set and a PRIORITY chosen by table.
        // ADSClusterFosDetails gets one above the current highest priority; any other table gets 0
        // for true and 1 for false. Example: IS_SERVING false in ADSClusterSchedulerConfig gives
        // priority 1. A null value fails on unboxing and is logged. No duplicate check is made.
        try {
            JSONObject rowsAsJSON = new JSONObject();
            rowsAsJSON.put(column, value);
            rowsAsJSON.put("NODE_ID", ClusterUtil.getNodeId(nodeName));
            if (table.equals("ADSClusterFosDetails")) {
                rowsAsJSON.put("PRIORITY", ClusterUtil.getHighestPriority() + 1);
            } else {
                rowsAsJSON.put("PRIORITY", value ? 0 : 1);
            }
            DBUtil.addRow(table, rowsAsJSON);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in addRowsWithBooleanValue()", e);
        }
    }

    /**
     * Retrieves the node information for the specified node name.
     * 
     * @param nodeName the name of the node.
     * @return the node information for the given node name.
     */
    public static Map<String, Object> getNodeDetails(String nodeName) {
        // Copies every column of the node's row into the map, then, when clustering is enabled,
        // every column of its failover row. Same-named columns such as NODE_ID take the failover
        // row's value. For an unknown name the node part stays empty and the failover lookup is
        // made with a null NODE_ID. Errors are logged, and the map is returned as far as it was
        // filled.
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            Criteria nodeDetailsCriteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeName, 0);
            DataObject nodeDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", nodeDetailsCriteria);
            Row nodeDetailsRow = nodeDetailsDO.getRow("ADSClusterNodeDetails", nodeDetailsCriteria);
            if (nodeDetailsRow != null) {
                List columns = nodeDetailsRow.getColumns();
                Iterator nodeDetailsColumn = columns.iterator();
                while (nodeDetailsColumn.hasNext()) {
                    String key = (String) nodeDetailsColumn.next();
                    map.put(key, nodeDetailsRow.get(key));
                }
            }
            if(ClusterUtil.isClusteringEnabled()) {
                // Callers treat IS_SERVING in this map as meaning "the node has a failover row",
                // as updateNodeDetails(JSONObject, ...) does.
                Criteria fosDetailsCriteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), map.get("NODE_ID"), 0);
                DataObject fosDetailsDO = CommonUtil.getPersistence().get("ADSClusterFosDetails", fosDetailsCriteria);
                if (!(fosDetailsDO.isEmpty())) {
                    Row fosDetailsRow = fosDetailsDO.getRow("ADSClusterFosDetails", fosDetailsCriteria);
                    if (fosDetailsRow != null) {
                        List fosDetailsColumns = fosDetailsRow.getColumns();
                        Iterator fosDetailsColumn = fosDetailsColumns.iterator();
                        while (fosDetailsColumn.hasNext()) {
                            String key = (String) fosDetailsColumn.next();
                            map.put(key, fosDetailsRow.get(key));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in ClusterHandler.getNodeDetails()", e);
        }
        return map;
    }

    /**
     * Adds the node details of the specified node.
     * 
     * @param nodeDetails the node details of the node.
     */
    public static void addNode(JSONObject nodeDetails) throws DataAccessException, JSONException {
        // Inserts the node only when no row has the same NODE_NAME; a duplicate name returns
        // silently and changes neither the stored values nor the status. NODE_PORT and IS_PRIMARY
        // are required, since getInt and getBoolean throw when they are missing. The display name
        // defaults to the node name, and CONFIG_ID comes from the current cluster config.
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeDetails.optString("NODE_NAME", null), 0);
        DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
        if (clusterDetailsDO.isEmpty()) {
            Row row = new Row("ADSClusterNodeDetails");
            row.set("CONFIG_ID", getClusterConfig().get("CONFIG_ID"));
            row.set("NODE_NAME", nodeDetails.optString("NODE_NAME", null));
            row.set("NODE_PORT", nodeDetails.getInt("NODE_PORT"));
            row.set("NODE_DISPLAY_NAME", nodeDetails.optString("NODE_DISPLAY_NAME", nodeDetails.optString("NODE_NAME", null)));
            row.set("NODE_IP", nodeDetails.optString("NODE_IP", null));
            row.set("NODE_PROTOCOL", nodeDetails.optString("NODE_PROTOCOL", null));
            row.set("IS_PRIMARY", nodeDetails.getBoolean("IS_PRIMARY"));
            // Only a primary is flagged as file watcher here. For any other node the column is not
            // set by this insert.
            if (nodeDetails.getBoolean("IS_PRIMARY")) {
                row.set("IS_FILE_WATCHER_NODE", nodeDetails.getBoolean("IS_PRIMARY"));
            }
            clusterDetailsDO.addRow(row);
            CommonUtil.getPersistence().add(clusterDetailsDO);
            // A new node starts as RESTARTING, which checkAndUpdateNodeStatus skips until
            // something else changes the status.
            updateStatus((String)nodeDetails.get("NODE_NAME"), "RESTARTING", "");
        }
    }

    /**
     * Updates the node details of the given node.
     * 
     * @param nodeDetails the updated node details of the node.
     */
    public static void updateNodeDetails(Map<String, Object> nodeDetails) throws DataAccessException {
        // Overwrites port, IP, protocol, primary flag and display name of an existing node with
        // the map's values, nulls included. The row is fetched without a null check, so an unknown
        // NODE_NAME throws.
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeDetails.get("NODE_NAME"), 0);
        DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
        Row row = clusterDetailsDO.getRow("ADSClusterNodeDetails", criteria);
        row.set("NODE_PORT", nodeDetails.get("NODE_PORT"));
        row.set("NODE_IP", nodeDetails.get("NODE_IP"));
        row.set("NODE_PROTOCOL", nodeDetails.get("NODE_PROTOCOL"));
        row.set("IS_PRIMARY", nodeDetails.get("IS_PRIMARY"));
        row.set("NODE_DISPLAY_NAME", nodeDetails.get("NODE_DISPLAY_NAME"));
        clusterDetailsDO.updateRow(row);
        CommonUtil.getPersistence().update(clusterDetailsDO);
    }

    /**
     * Updates the diaplay name of the given node.
     * 
     * @param nodeName the name of the node.
     * @param nodeDisplayName the new display name of the node.
     */
    public static void updateDisplayNameDetails(String nodeName, String nodeDisplayName) throws DataAccessException {
        // Changes only NODE_DISPLAY_NAME. The node must exist, because the fetched row is used
        // directly.
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"),nodeName,0);
        DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
        Row row = clusterDetailsDO.getRow("ADSClusterNodeDetails", criteria);
        row.set("NODE_DISPLAY_NAME", nodeDisplayName);
        clusterDetailsDO.updateRow(row);
        CommonUtil.getPersistence().update(clusterDetailsDO);
    }

    /**
     * Updates the status in the cluster node status for the specified node name.
     * 
     * @param nodeName the name of the node.
     * @param status the status of the node.
     * @param description the description of the status of the node.
     * @throws DataAccessException when an error occurs.
     */
    public static void updateStatus(String nodeName, String status, String description) throws DataAccessException {
        // Resolves the node id by name, then delegates to the id-based update.
        updateStatus(Long.valueOf(ClusterUtil.getNodeId(nodeName)), status, description);
    }

    /**
     * Updates the status in the cluster node status for the node's id.
     * 
     * @param nodeId the id of the node.
     * @param status the status of the node.
     * @param description the description of the status of the node.
     * 
     * @throws DataAccessException when an error occurs.
     */
    public static void updateStatus(Long nodeId, String status, String description) throws DataAccessException {
        // Upserts a node's status row. When none exists, one is created with status and
        // description; otherwise both are overwritten on the first row found. Persistence
        // exceptions propagate.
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
     * Updates the node details of the primary node of the cluster to the database.
     * 
     * @throws Exception when any error occurs.
     */
    public static void configurePrimaryNodeDetails() throws Exception {
        // The primary's details come from the active cluster config implementation and may arrive
        // as either a JSONObject or a Map; both are handled.
        JSONObject nodeDetails = ClusterHandler.getClusterDetails();
        Object node = nodeDetails.get("PRIMARY");

        JSONObject primary = (node instanceof JSONObject) ? (JSONObject) node : new JSONObject((Map) node);
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), primary.optString("NODE_NAME", null), 0);
        DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
        // The primary row is inserted only once. On insert it is marked ACTIVE and its name is
        // stored as the NODE_NAME product detail; an existing row is left untouched.
        if (clusterDetailsDO.isEmpty()) {
            Row row = new Row("ADSClusterNodeDetails");
            row.set("CONFIG_ID", getClusterConfig().get("CONFIG_ID"));
            row.set("NODE_NAME", primary.optString("NODE_NAME", null));
            row.set("NODE_PORT", primary.getInt("NODE_PORT"));
            row.set("NODE_DISPLAY_NAME", primary.optString("NODE_DISPLAY_NAME", null));
            row.set("NODE_IP", primary.optString("NODE_IP", null));
            row.set("NODE_PROTOCOL", primary.optString("NODE_PROTOCOL", null));
            row.set("IS_PRIMARY", primary.getBoolean("IS_PRIMARY"));
            if (primary.getBoolean("IS_PRIMARY")) {
                row.set("IS_FILE_WATCHER_NODE", primary.getBoolean("IS_PRIMARY"));
            }
            clusterDetailsDO.addRow(row);
            CommonUtil.getPersistence().add(clusterDetailsDO);

            updateStatus((String) primary.get("NODE_NAME"), "ACTIVE", "");
            StartupUtil.setProductDetails("NODE_NAME", primary.optString("NODE_NAME", null));
        }
        // If no scheduler config exists yet, the primary becomes the serving scheduler at priority
        // 0. The node is found through ClusterUtil.getPrimaryNodeName(), so the row inserted above
        // must be visible to that lookup.
        DataObject schedulerDetailsDO = CommonUtil.getPersistence().get("ADSClusterSchedulerConfig", (Criteria) null);
        if (schedulerDetailsDO.isEmpty()) {
            Row row = new Row("ADSClusterSchedulerConfig");
            row.set("IS_SERVING", true);
            row.set("PRIORITY", 0);
            row.set("NODE_ID", Long.valueOf(ClusterUtil.getNodeId(ClusterUtil.getPrimaryNodeName())));
            schedulerDetailsDO.addRow(row);
            CommonUtil.getPersistence().add(schedulerDetailsDO);
        }
    }

    /**
     * Retrieves the cluster configuration details.
     * 
     * @return the cluster configuration details.
     */
    public static Map<String, Object> getClusterConfig() {
        try {
            // Joins the mapping row with its config type and access mode through the cached
            // persistence. With several mapping rows the last one iterated wins, because every key
            // is overwritten. No rows yields an empty map; any error, including a missing joined
            // row, yields null.
            Map<String, Object> configDetails = new HashMap<String, Object>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSClusterConfigVsAccessMode"));

            Join join = new Join("ADSClusterConfigVsAccessMode", "ADSClusterConfigType", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1);
            Join join2 = new Join("ADSClusterConfigVsAccessMode", "ADSClusterAccessModes", new String[] {"ACCESS_MODE_ID"}, new String[] {"ACCESS_MODE_ID"}, 1);
            sq.addJoin(join2);
            sq.addJoin(join);
            sq.setCriteria(null);
            sq.addSelectColumn(new Column(null, "*"));

            DataObject dO = CommonUtil.getCachedPersistence().get(sq);
            Iterator iterator = dO.getRows("ADSClusterConfigVsAccessMode");
            while (iterator.hasNext()) {
                Row clusterConfigVsAccessModeRow = (Row) iterator.next();
                Long accessModeId = (Long) clusterConfigVsAccessModeRow.get("ACCESS_MODE_ID");
                Long configId = (Long) clusterConfigVsAccessModeRow.get("CONFIG_ID");

                configDetails.put("ACCESS_MODE_ID", accessModeId);
                Criteria clusterAccessModesCriteria = new Criteria(Column.getColumn("ADSClusterAccessModes", "ACCESS_MODE_ID"), accessModeId, 0);
                Row clusterAccessModesRow = dO.getRow("ADSClusterAccessModes", clusterAccessModesCriteria);
                configDetails.put("ACCESS_MODE", clusterAccessModesRow.get("ACCESS_MODE"));

                Criteria clusterConfigTypeCriteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_ID"), configId, 0);
                Row clusterConfigTypeRow = dO.getRow("ADSClusterConfigType", clusterConfigTypeCriteria);
                configDetails.put("CONFIG_TYPE", clusterConfigTypeRow.get("CONFIG_TYPE"));
                configDetails.put("CONFIG_ID", clusterConfigTypeRow.get("CONFIG_ID"));
                configDetails.put("CONFIG_IMPL", clusterConfigTypeRow.get("CONFIG_IMPL"));
            }
            return configDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getClusterConfig", e);
            return null;
        }
    }

    /**
     * Retrieves only the access mode and the configuration type, reading directly from the database.
     * 
     * @return the access mode and configuration type, null if an error occurs.
     */
    public static Map<String, Object> getMinimalClusterConfig() {
        // Same join as getClusterConfig, but read on a direct connection with no cache and no
        // suspended transaction, returning only ACCESS_MODE and CONFIG_TYPE. The last row wins.
        // Returns null on error, and the connection is closed on every path.
        Connection conn = null;
        DataSet ds = null;
        try {
            Map<String, Object> configDetails = new HashMap<String, Object>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSClusterConfigVsAccessMode"));
            Join join = new Join("ADSClusterConfigVsAccessMode", "ADSClusterConfigType", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 1);
            Join join2 = new Join("ADSClusterConfigVsAccessMode", "ADSClusterAccessModes", new String[] { "ACCESS_MODE_ID" }, new String[] { "ACCESS_MODE_ID" }, 1);
            sq.addJoin(join2);
            sq.addJoin(join);
            sq.setCriteria(null);
            sq.addSelectColumn(new Column(null, "*"));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                configDetails.put("ACCESS_MODE", ds.getValue("ACCESS_MODE"));
                configDetails.put("CONFIG_TYPE", ds.getValue("CONFIG_TYPE"));
            }
            return configDetails;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMinimalClusterConfig", e);
            return null;
        } finally {
            CommonUtil.closeSilently(conn, ds);
        }
    }

    public static String getStickyCookieName() {
        // Uses the BALANCER_STICKY_COOKIE_NAME param when set, else "ADSLBCOOKIE_" plus the
        // product tag name; for example, tag "XYZ" gives "ADSLBCOOKIE_XYZ".
        return ClusterHandler.getClusterParam("BALANCER_STICKY_COOKIE_NAME", "ADSLBCOOKIE_" + CommonUtil.getProductTagName());
    }

    protected static Long getAccessModeMappingId() {
        // Returns the id of the first mapping row, or null when there is none or on error.
        // enableClusterConfigType and addAccessModeVsReverseProxyDetails key their writes on it.
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterConfigVsAccessMode", (Criteria) null);
            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("ADSClusterConfigVsAccessMode");
            return (Long) row.get("ACCESS_MODE_MAPPING_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            return null;
        }
    }

    protected static void addAccessModeVsReverseProxyDetails() throws Exception {
        // Links the current mapping row to the reverse proxy id only when the link table is empty.
        // An existing link is kept, even if it points at another mapping or proxy.
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dataObject = persistence.get("ADSClusterAccessModeVsProxy", (Criteria) null);

        if (dataObject.isEmpty()) {
            Row row = new Row("ADSClusterAccessModeVsProxy");
            Long accessModeMappingId = getAccessModeMappingId();
            Long proxyId = ReverseProxyHandler.getProxyId();
            row.set("ACCESS_MODE_MAPPING_ID", accessModeMappingId);
            row.set("PROXY_ID", proxyId);
            dataObject.addRow(row);
            persistence.add(dataObject);
        }
    }

    public static boolean IsServingReverseProxyNode() {
        // True only when the first serving failover row belongs to the current node. No serving
        // row, or no node row for the current name, gives false. If several rows are serving, only
        // the first one read is compared.
        boolean isServing = false;
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "IS_SERVING"), true, 0);
        Row row = DBUtil.getFirstRow("ADSClusterFosDetails", criteria);
        if (row != null) {
            Long servingNodeId = (Long) row.get("NODE_ID");
            Criteria currNodeCriteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), ClusterUtil.getCurrNodeName(), 0);
            Row currentNodeRow = DBUtil.getFirstRow("ADSClusterNodeDetails", currNodeCriteria);
            if (currentNodeRow != null) {
                isServing = servingNodeId.longValue() == ((Long) currentNodeRow.get("NODE_ID")).longValue();
            }
        }
        return isServing;
    }

    public static void setClusterParam(String key, String value) {
        // Reads the existing row through the regular persistence before writing.
        setClusterParam(key, value, false);
    }

    public static void setClusterParam(String key, String value, boolean useDataAccess) {
        // Upserts PARAM_NAME = key: a missing row is added, else the first row's value is
        // replaced. useDataAccess only changes where the row is read from; the write always goes
        // through CommonUtil.getPersistence().update. Only DataAccessException is caught and
        // logged.
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), key, 0);
        try {
            DataObject dataObject;

            if (useDataAccess) {
                dataObject = DataAccess.get("ADSClusterParams", criteria);
            } else {
                dataObject = CommonUtil.getPersistence().get("ADSClusterParams", criteria);
            }

            if (dataObject.isEmpty()) {
                Row row = new Row("ADSClusterParams");
                row.set("PARAM_NAME", key);
                row.set("PARAM_VALUE", value);
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getFirstRow("ADSClusterParams");
                row.set("PARAM_VALUE", value);
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Exception in setClusterParam", e);
        }
    }

    /**
     * Retrieve the cluster param for the specified key from the database.
     * 
     * @param key the param key.
     * @return the parameter value for the given key, null if no value exists in the database.
     */
    public static String getClusterParam(String key) {
        // Reads through the cached persistence by default; call getClusterParam(false, key) to
        // read the table directly.
        return getClusterParam(true, key);
    }

    /**
     * Retrieve the cluster param for the specified key from the database and the cached persistence.
     * 
     * @param useCachedData whether to use cached persistence or not.
     * @param key the param key.
     * @return the parameter value for the given key, null if no value exists in the database.
     */
    public static String getClusterParam(boolean useCachedData, String key) {
        // Returns the first row's PARAM_VALUE, or null when the key is absent or the read fails.
        // Callers cannot tell these two cases apart.
        try {
            Criteria criteria1 = new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), key, 0);
            DataObject dataObject;
            if (useCachedData) {
                dataObject = CommonUtil.getCachedPersistence().get("ADSClusterParams", criteria1);
            } else {
                dataObject = CommonUtil.getPersistence().get("ADSClusterParams", criteria1);
            }

            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("ADSClusterParams");
            return (String) row.get("PARAM_VALUE");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getClusterParam", e);
            return null;
        }
    }

    public static String getClusterParam(String key, String defaultValue) {
        // The default applies only when the param is absent. An empty stored value is returned as
        // it is.
        String val = getClusterParam(key);
        return (val != null) ? val : defaultValue;
    }

    public static Long getClusterParam(String key, Long defaultValue) {
        // An absent or unparsable value gives the default. Example: stored "abc" logs a parse
        // message and returns defaultValue.
        Long val = null;
        try{
            String param = getClusterParam(key);
            if(param != null){
                val = Long.parseLong(param);
            }
        }catch(Exception e){
            logger.info("Parsing exception while fetching cluster param "+ e.getMessage());
        }
        return (val != null) ? val : defaultValue;
    }

    public static Boolean getClusterParam(String key, Boolean defaultValue) {
        // Any stored text other than "true" (case ignored) gives false. Example: "yes" gives
        // false, not the default.
        String val = getClusterParam(key);
        return (val != null) ? Boolean.parseBoolean(val) : defaultValue;
    }
    public static int getClusterParam(String key, int defaultValue) {
        // Zero stands for "no value", so an absent param, an unparsable one and a stored "0" all
        // give defaultValue. Example: stored "0" with default 5 returns 5.
        int val = 0;
        try{
            String param = getClusterParam(key);
            if(param != null){
                val = Integer.parseInt(param);
            }
        }catch(Exception e){
            logger.info("Parsing exception while fetching cluster param "+ e.getMessage());
        }
        return (val != 0) ? val : defaultValue;
    }
    
    /**
     * Retrieves the implementation of the cluster configuration 
     * used in the current cluster configuration setup of the product.
     */
    public static String getClusterImpl() {
        // Returns the CONFIG_IMPL of the first config type whose IS_ENABLED is true, or null when
        // none is enabled. getClusterDetails uses it to override the default implementation.
        String classImpl = null;
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigType", "IS_ENABLED"), Boolean.TRUE, 0);
        Row row = DBUtil.getFirstRow("ADSClusterConfigType", criteria, false);
        if (row != null) {
            classImpl = (String) row.get("CONFIG_IMPL");
        }
        return classImpl;
    }

    /**
     * Retrieves the Reverse Proxy Details using the given criteria.
     * 
     * @param criteria the criteria used to retrieve the Reverse Proxy Details.
     * @return the Reverse Proxy Details.
     */
    public static JSONArray getReverseProxyDetails(Criteria criteria) {
        // Lists reverse proxy nodes joined with their proxy details, ordered by PROXY_NODE_ID, on
        // a direct connection while any running transaction is suspended. When the query fails it
        // returns null, not an empty array; switchDeploymentMode calls length() on the result.
        Connection conn = null;
        DataSet ds = null;
        Transaction tx = null;
        JSONArray configArr = new JSONArray();
        try {
            tx = DataAccess.getTransactionManager().suspend();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSStandaloneReverseProxyNodes"));
            Join join = new Join("ADSStandaloneReverseProxyNodes", "ADSStandaloneReverseProxyDetails", new String[] { "PROXY_ID" }, new String[] { "PROXY_ID" }, 1);
            query.addJoin(join);
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID", true));
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);
            while (ds.next()) {
                JSONObject configDetails=new JSONObject();
                configDetails.put("ID", ds.getValue("ID"));
                configDetails.put("PROXY_SERVER_IP", ds.getValue("PROXY_SERVER_IP"));
                configDetails.put("BUILD_NUMBER", ds.getValue("BUILD_NUMBER"));
                configDetails.put("ACCESS_HOST", ds.getValue("ACCESS_HOST"));
                configDetails.put("PROXY_PORT", ds.getValue("PROXY_PORT"));
                configDetails.put("PROXY_PROTOCOL", ds.getValue("PROXY_PROTOCOL"));
                configDetails.put("IS_SYNC_ENABLED", ds.getValue("IS_SYNC_ENABLED"));
                configDetails.put("PROXY_ID", ds.getValue("PROXY_ID"));
                configDetails.put("PROXY_NODE_ID", ds.getValue("PROXY_NODE_ID"));
                configArr.put(configDetails);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in fetching getReverseProxyDetails()", e);
            return null;
        } finally {
            // The finally block still runs after the early null return, so the connection is
            // closed and the transaction resumed on both paths.
            CommonUtil.closeSilently(conn, ds);
            try {
                if (tx != null) {
                    DataAccess.getTransactionManager().resume(tx);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "", e);
            }
        }
        return configArr;
    }

    /**
     * Retrieves the Minimal Reverse Proxy Details using the given criteria.
     * 
     * @param criteria the criteria used to retrieve the Reverse Proxy Details.
     * @return the Reverse Proxy Details.
     */
    public static JSONArray getMinimalReverseProxyDetails(Criteria criteria) {
        // Like getReverseProxyDetails, but ordered by ID and with sync times formatted for
        // display. A failure on any row, such as a null LAST_SYNC_TIME, aborts the whole read and
        // returns null.
        Connection conn = null;
        DataSet ds = null;
        Transaction tx = null;
        JSONArray configArr = new JSONArray();
        try {
            tx = DataAccess.getTransactionManager().suspend();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSStandaloneReverseProxyNodes"));
            Join join = new Join("ADSStandaloneReverseProxyNodes", "ADSStandaloneReverseProxyDetails", new String[] { "PROXY_ID" }, new String[] { "PROXY_ID" }, 1);
            query.addJoin(join);
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSStandaloneReverseProxyNodes", "ID", true));
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);
            while (ds.next()) {
                JSONObject configDetails=new JSONObject();
                configDetails.put("PROXY_SERVER_IP", ds.getValue("PROXY_SERVER_IP"));
                configDetails.put("BUILD_NUMBER", ds.getValue("BUILD_NUMBER"));
                // The next sync time is the ReverseProxyScheduler's schedule time, the same for
                // every row but read again per row. Its text must parse as "yyyy-MM-dd HH:mm:ss".
                // It is rewritten as "dd MMM yyyy hh:mm a", a 12-hour clock with an AM/PM marker,
                // in the default locale and time zone.
                Object scheduleTime = SchedulerUtil.getScheduleTime(SchedulerUtil.getScheduleID("ReverseProxyScheduler"));
                String nextSyncTime = scheduleTime.toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy hh:mm a");               
                Date date1=sdf.parse(nextSyncTime);
                String nextSyncTime1=sdf2.format(date1);
                configDetails.put("NEXT_SYNC_TIME", nextSyncTime1);
                // LAST_SYNC_TIME holds epoch milliseconds. Its text is parsed as a long and
                // formatted with the same 12-hour pattern.
                Date date = new Date(Long.parseLong(ds.getValue("LAST_SYNC_TIME").toString()));
                String formattedDate = sdf2.format(date);
                configDetails.put("ID", ds.getValue("ID"));
                configDetails.put("LAST_SYNC_TIME", formattedDate);
                configDetails.put("ACCESS_HOST", ds.getValue("ACCESS_HOST"));
                configDetails.put("PROXY_PORT", ds.getValue("PROXY_PORT"));
                configDetails.put("PROXY_PROTOCOL", ds.getValue("PROXY_PROTOCOL"));
                configDetails.put("IS_SYNC_ENABLED", ds.getValue("IS_SYNC_ENABLED"));
                configDetails.put("STATUS", ds.getValue("STATUS"));
                configArr.put(configDetails);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in fetching getMinimalReverseProxyDetails()", e);
            return null;
        } finally {
            CommonUtil.closeSilently(conn, ds);
            try {
                if (tx != null) {
                    DataAccess.getTransactionManager().resume(tx);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "", e);
            }
        }
        return configArr;
    }

    /**
     * Adds the Fail Over Details for the list of node details.
     * 
     * @param nodes the node details of the list of nodes.
     */
    public static void addFOSDetails(JSONArray nodes) {
        // Rejects a null array. Each element is handled as a single node, and a failure on one
        // node is logged there without stopping the others.
        if (nodes == null) {
            throw new IllegalArgumentException("Invalid node details");
        }
        for (int i = 0 ; i < nodes.length(); i++) {
            JSONObject details = nodes.getJSONObject(i);
            addFOSDetails(details);
        }
    }
    
    /**
     * Adds the Fail Over Details for the node details, if not already present.
     * 
     * @param nodeDetails the node details of the node.
     */
    public static void addFOSDetails(JSONObject nodeDetails) {
        try {
            // Only the primary, or a node flagged IS_LB_FAILOVER_NODE, gets a failover row, and
            // only when it has none. The primary is serving at priority 0; any other node is not
            // serving, at one above the highest priority. Example: highest priority 2 gives a new
            // secondary priority 3. IS_PRIMARY is required; without it getBoolean throws and the
            // error is logged.
            Long nodeId = ClusterUtil.getNodeId((String) nodeDetails.get("NODE_NAME"));
            if (nodeDetails.getBoolean("IS_PRIMARY") || nodeDetails.optBoolean("IS_LB_FAILOVER_NODE", false)) {
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, 0);
                DataObject lBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", criteria);
                if (lBDetailsDo.isEmpty()) {
                    Row row = new Row("ADSClusterFosDetails");
                    row.set("NODE_ID", nodeId);
                    row.set("IS_SERVING", nodeDetails.optBoolean("IS_PRIMARY", false));
                    if (!nodeDetails.getBoolean("IS_PRIMARY")) {
                        row.set("PRIORITY", ClusterUtil.getHighestPriority() + 1);
                    } else {
                        row.set("PRIORITY", 0);
                    }
                    row.set("COUNTER", 0);
                    lBDetailsDo.addRow(row);
                    CommonUtil.getPersistence().add(lBDetailsDo);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addFOSDetails", e);
        }
    }

    /**
     * Retrieves the Virtual Access Config details which has the Fail Over details serving true in it.
     * 
     * @return the Virtual Access Config details.
     */
    public static JSONObject getVirtualAccessConfig() {
        // Reads the virtual access settings of the serving failover node by joining the node,
        // failover, mapping and virtual access tables. Each result row overwrites the same keys,
        // so the last row wins. No serving row gives an empty object, and an error gives whatever
        // was filled so far.
        Connection conn = null;
        DataSet ds = null;
        Transaction tx = null;
        JSONObject configDetails = new JSONObject();
        try {
            tx = DataAccess.getTransactionManager().suspend();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));

            Join joinFosDetails = new Join("ADSClusterNodeDetails", "ADSClusterFosDetails", new String[] { "NODE_ID" }, new String[] { "NODE_ID" }, 1);
            query.addJoin(joinFosDetails);
            Join joinConfigVsAccessMode = new Join("ADSClusterNodeDetails", "ADSClusterConfigVsAccessMode", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, 1);
            query.addJoin(joinConfigVsAccessMode);
            Join joinVirtualAccessConfig = new Join("ADSClusterConfigVsAccessMode", "ADSClusterVirtualAccessConfig", new String[] { "ACCESS_MODE_MAPPING_ID" }, new String[] { "ACCESS_MODE_MAPPING_ID" }, 1);
            query.addJoin(joinVirtualAccessConfig);

            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "IS_SERVING"), Boolean.TRUE, 0);
            query.setCriteria(criteria);
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);
            while (ds.next()) {

                configDetails.put("NODE_IP", ds.getValue("NODE_IP"));
                configDetails.put("NODE_PORT", ds.getValue("NODE_PORT"));
                configDetails.put("NODE_PROTOCOL", ds.getValue("NODE_PROTOCOL"));
                configDetails.put("PRIORITY", ds.getValue("PRIORITY"));
                configDetails.put("PORT", ds.getValue("PORT"));
                configDetails.put("IS_ENABLED", ds.getValue("IS_ENABLED"));
                configDetails.put("VIRTUAL_HOST_NAME", ds.getValue("VIRTUAL_HOST_NAME"));
                // VIRTUAL_IP is included only in SAME_SUBNET access mode, so in other modes a
                // comparison against it sees an empty string.
                if(ClusterUtil.getAccessMode() != null && ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
                    configDetails.put("VIRTUAL_IP", ds.getValue("VIRTUAL_IP"));
                }
                configDetails.put("PROTOCOL", ds.getValue("PROTOCOL"));
                configDetails.put("STATUS", ds.getValue("STATUS"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getVirtualAccessConfig", e);
        } finally {
            CommonUtil.closeSilently(conn, ds);
            try {
                if (tx != null) {
                    DataAccess.getTransactionManager().resume(tx);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "", e);
            }
        }
        return configDetails;
    }

    /**
     * Retrieves the name of the scheduler node.
     * 
     * @return the name of the scheduler node.
     */
    public static String getSchedulerNodeName() {
        try {
            // Among nodes whose scheduler row is serving, returns the first by NODE_NAME, read
            // through the cached path. Returns null when there is none or on error.
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), Boolean.TRUE, 0);
            ArrayList<Map<String, Object>> nodeDetails = ClusterHandler.getNodeDetails(criteria, true, false);
            Map<String, Object> schedulerNodeDetails = (!nodeDetails.isEmpty()) ? nodeDetails.get(0) : null;
            if (schedulerNodeDetails == null) {
                return null;
            }
            return (String) schedulerNodeDetails.get("NODE_NAME");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getSchedulerNodeName()", e);
            return null;
        }

    }

    /**
     * Retrieves the Fail Over Scheduler Node Name.
     * 
     * @return the name of the Fail Over scheduler node.
     */
    public static String getFailOverSchedulerNode() {
        try {
            // Returns the node of the first non-serving scheduler row, or null when there is none
            // or on error.
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), Boolean.FALSE, 0);
            DataObject schedulerDo = CommonUtil.getPersistence().get("ADSClusterSchedulerConfig", criteria);
            if (schedulerDo.isEmpty()) {
                return null;
            }
            Row row = schedulerDo.getFirstRow("ADSClusterSchedulerConfig");
            return ClusterUtil.getNodeName((Long) row.get("NODE_ID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getFailOverSchedulerNode", e);
            return null;
        }
    }

    protected static List<String> getAllProxyServerHostNames() {
        // Returns the PROXY_SERVER_IP of every reverse proxy node, in the order the rows are read.
        // On error, the names read so far are returned.
        List<String> hostNames = new ArrayList<String>();
        try {
            Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", (Criteria) null);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                hostNames.add((String) row.get("PROXY_SERVER_IP"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getAllProxyServerHostNames", e);
        }
        return hostNames;
    }

    /**
     * Saves the latest build number updated in the primary node
     * @param buildNo the build number to save
     * @throws DataAccessException
     */
    public static void setClusterPrimaryUpdatedBuildNo(int buildNo) throws DataAccessException {
        // Acts only on a node whose product details mark it both cluster-enabled and primary;
        // elsewhere the call does nothing. Reads and writes through DataAccess directly, not the
        // persistence used by setClusterParam, and upserts the single
        // CLUSTER_PRIMARY_UPDATED_BUILD_NO param.
        if("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED", null)) && "true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY", null))){
            logger.log(Level.INFO, "Since this is a primary node, updating latest build number{0}", buildNo);
            DataObject dataObject = DataAccess.get("ADSClusterParams", new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), "CLUSTER_PRIMARY_UPDATED_BUILD_NO", 0));
            if (dataObject.isEmpty()) {
                Row row = new Row("ADSClusterParams");
                row.set("PARAM_NAME", "CLUSTER_PRIMARY_UPDATED_BUILD_NO");
                row.set("PARAM_VALUE", String.valueOf(buildNo));
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getRow("ADSClusterParams");
                row.set("PARAM_NAME", "CLUSTER_PRIMARY_UPDATED_BUILD_NO");
                row.set("PARAM_VALUE", String.valueOf(buildNo));
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
        }
    }

    /**
     * Returns the latest build number updated in the primary node, 0 if none is saved.
     */
    public static int getClusterPrimaryUpdatedBuildNumber() {
        // 0 means none saved: an absent row and a value that does not parse as an int both give 0.
        int buildNo = 0;
        try{
            DataObject dataObject = DataAccess.get("ADSClusterParams", new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), "CLUSTER_PRIMARY_UPDATED_BUILD_NO", 0));
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getRow("ADSClusterParams");
                buildNo = Integer.valueOf((String) row.get("PARAM_VALUE"));
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return buildNo;
    }

    public static String getNodeName(String host, int port) {
        try{
            // Matches on both NODE_IP and NODE_PORT through the cached path and returns the first
            // match's name. Returns an empty string, not null, when nothing matches or the read
            // fails.
            ReadOnlyPersistence pers = CommonUtil.getCachedPersistence();
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_IP"), host, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_PORT"), port, 0));
            DataObject dataObject = pers.get("ADSClusterNodeDetails", criteria);
            if (dataObject.isEmpty()) {
                return "";
            }
            Row row = dataObject.getFirstRow("ADSClusterNodeDetails");
            return (String) row.get("NODE_NAME");
        } catch(Exception e){
            logger.log(Level.INFO, "Error in getting node name for host:" + host + ", port:" + port, e);
            return "";
        }
    }

    public static JSONArray getAvailableDeploymentModes() {
        // Returns only visible config types, sorted ascending by CONFIG_ID in memory. Errors give
        // an empty or partial array.
        JSONArray deploymentModes = new JSONArray();
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigType", "IS_VISIBLE"), Boolean.TRUE, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterConfigType", criteria);
            dataObject.sortRows("ADSClusterConfigType", new SortColumn[]{ new SortColumn(new Column("ADSClusterConfigType", "CONFIG_ID"), true)});
            if(!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("ADSClusterConfigType");
                if (rows != null) {
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        deploymentModes.put(row.get("CONFIG_TYPE"));
                    }
                }
            }
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in getAvailableDeploymentModes()", e);
        }
        return deploymentModes;
    }

    public static JSONArray getAvailableAccessModes() {
        // Returns every access mode row, in the order read, with no visibility filter.
        JSONArray accessModes = new JSONArray();
        try{
            Iterator rows = DBUtil.getRows("ADSClusterAccessModes", (Criteria) null);
            if (rows != null) {
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    accessModes.put(row.get("ACCESS_MODE"));
                }
            }
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in getAvailableAccessModes()", e);
        }
        return accessModes;
    }

    /**
     * Retrieves the configured implementation of ADSCustomDispatchStrategy.
     * @return the configured implementation of ADSCustomDispatchStrategy,
     * else null if no implementation is configured
     */
    public static ADSCustomDispatchStrategy getClusterCustomDispatchStrategyListenerImpl() {
        return (ADSCustomDispatchStrategy) getObject("LB_CUSTOM_DISPATCH_STRATEGY", null, DispatchingStrategy.class.getCanonicalName());
    }

    /**
     * Retrieves the configured implementation of LoadBalancerPreCheck interface.
     * @return the configured implementation of LoadBalancerPreCheck interface,
     * else null if no implementation is configured
     */
    public static LoadBalancerPreCheck getLBPrecheckInterface() {
        // The configured class is checked against the LoadBalancerPreCheck interface name before
        // instantiation and is cached under LB_PRE_CHECK_IMPL.
        return ((LoadBalancerPreCheck) getObject("LB_PRE_CHECK_IMPL", null, LoadBalancerPreCheck.class.getCanonicalName()));
    }

    /**
     * Retrieves the configured implementation of LoadBalancerPrePostConfig interface.
     * @return the configured implementation of LoadBalancerPrePostConfig interface;
     * if no implementation is configured, returns DefaultPrePostConfigImpl 
     */
    public static LoadBalancerPrePostConfig getLBPrePostConfigInterface() {
        return ((LoadBalancerPrePostConfig) getObject("LB_PRE_POST_CONFIG_IMPL", "com.calvodex.ads.fw.clustering.impl.DefaultPrePostConfigImpl", LoadBalancerPrePostConfig.class.getCanonicalName()));
    }

    // Instances are created once per implementation key and cached.
    private static Object getObject(String implName, String defaultClass, String interfaceName) {
        try {
            // Instances are shared per key for the life of the class. The first successful call
            // creates one through the whitelisted reflection handler, checked against
            // interfaceName, and later calls return it even if the product param changes. A
            // failure returns null and caches nothing, so the next call tries again.
            if(objCache.has(implName)) {
                return objCache.get(implName);
            }
            String implClass = CommonUtil.getProductParamValue(implName, defaultClass);
            Object newInstance = new WhitelistedReflectionHandler().forName(implClass, "", interfaceName).newInstance();
            objCache.put(implName, newInstance);
            return newInstance;
        } catch(Exception e) {
            return null;
        }
    }

    public static ClusterMessageListener getClusterMessageListenerImpl() throws JSONException {
        // Cached under CLUSTER_MESSAGE_LISTENER with no default class; null when no instance can
        // be created.
        return (ClusterMessageListener) getObject("CLUSTER_MESSAGE_LISTENER", null, ClusterMessageListener.class.getCanonicalName());
    }

    public static LoadBalancerSyncAction getLBSyncAction() {
        // Cached under LB_SYNC_ACTION_IMPL with no default class; null when no instance can be
        // created.
        return (LoadBalancerSyncAction) getObject("LB_SYNC_ACTION_IMPL", null, LoadBalancerSyncAction.class.getCanonicalName());
    }

    public static ClusteringInterface getClusterClassImpl() {
        // Cached under CLUSTERING_CLASS with no default class; null when no instance can be
        // created.
        return (ClusteringInterface) getObject("CLUSTERING_CLASS", null, ClusteringInterface.class.getCanonicalName());
    }
    
    public static JSONObject removeExistingHAConfiguration(HttpServletRequest request, ADSResourceBundle rb) {
        // Disables the existing HA setup by saving the current HA settings with STATUS "false".
        // Master and slave both get the master's port and protocol, and the context path comes
        // from the request. When the formatted response has sSTATUS, the product is restarted
        // through the wrapper. Returns null if anything throws before formatting.
        JSONObject responseJson = null;
        try {
            String productName = CommonUtil.getProductName();
            JSONObject masterSettings = HAAPI.getInstance().getMasterSettings(request, productName);
            JSONObject settings = new JSONObject();
            settings = HAHandler.getSettings(productName);
            // PORT must be an Integer in the master settings. Any other type throws
            // ClassCastException, which the catch logs.
            settings.put("MASTER_SERVER_PORT", (Integer) masterSettings.get("PORT"));
            settings.put("MASTER_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
            settings.put("SLAVE_SERVER_PORT", (Integer) masterSettings.get("PORT"));
            settings.put("SLAVE_SERVER_PROTOCOL", (String) masterSettings.get("PROTOCOL"));
            settings.put("SERVER_CONTEXT_PATH", HAHandler.getContextPathValue(request));
            settings.put("STATUS", "false");
            settings.put("HA_PRODUCT", productName);
            logger.log(Level.INFO, "Going to remove existing HA configuration.");
            JSONObject statusMsg = HAHandler.saveSettings(settings);
            responseJson = getFormattedResponse(statusMsg, rb);
            if(responseJson.has("sSTATUS")) {
                logger.log(Level.INFO, "Going to restart the product after removing HA configuration.");
                WrapperHandler.restartAndReturn();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeExistingHAConfiguration() " + e);
        }
        return responseJson;
    }
    
    public static JSONObject getFormattedResponse(JSONObject response, ADSResourceBundle rb) {
        // Maps an HA save result key to a message key, then formats the localized text with the
        // product name. STATUS "error" gives eSTATUS; anything else gives sSTATUS. Example:
        // MESSAGE "ads_admin_product_settings_ha_settings_disabled" with STATUS "success" gives
        // sSTATUS with the text of "ads.cluster.client.status.loading.existing_ha_removed". A key
        // missing from the bundle yields an empty object, which removeExistingHAConfiguration
        // treats as failure.
        JSONObject responseJson = new JSONObject();
        String status = null;
        try {
            status = response.optString("MESSAGE");
            if(status.equals("ads_admin_product_settings_ha_settings_configured") || status.equals("ads_admin_product_settings_ha_settings_disabled")) {
                status = "ads.cluster.client.status.loading.existing_ha_removed";
            } else if(status.equals("ads_admin_product_settings_ha_not_running_as_service")){
                status = response.optString("CLUSTER_MESSAGE");
            } else if(status.equals("ads_admin_product_settings_ha_settings_not_disabled") && response.optString("CLUSTER_MESSAGE").equals("ads_admin_product_settings_ha_slave_down")){
                status = "ads_admin_product_settings_ha_restart_slave";
            }
            responseJson.put((response.optString("STATUS").equals("error") ? "eSTATUS" : "sSTATUS"), MessageFormat.format(rb.getString(status), CommonUtil.getProductName()));
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getFormattedResponse() "+e);
        }
        return responseJson;
    }

    public static JSONObject modifyDeploymentMode(JSONObject request) {
        // The request must carry RESOURCE_BUNDLE. This lookup sits outside the try, so a missing
        // entry throws to the caller instead of becoming eSTATUS.
        ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
        JSONObject status = new JSONObject();
        try {
            // Changes are accepted only on the primary, when the request carries no accessGateway
            // value and IS_VIRTUAL_URL is not true.
            if(ClusterUtil.isPrimaryNode() && (request.optString("accessGateway", null) == null) && !request.optBoolean("IS_VIRTUAL_URL")) {
                // With FORCE_INSTALL_AS_SERVICE true, the node must be installed as a service and
                // currently launched as one. Each failed check returns its own error.
                if(ClusterHandler.getClusterParam("FORCE_INSTALL_AS_SERVICE", Boolean.valueOf(false))) {
                    if(!WrapperUtil.isInstalledAsService()) {
                        status.put("eSTATUS", rb.getString("ads.cluster.precheck.install_as_service"));
                        return status;
                    }
                    if(!WrapperManager.isLaunchedAsService()) {
                        status.put("eSTATUS", rb.getString("ads.cluster.precheck.launch_as_service"));
                        return status;
                    }
                }
                // CONFIG arrives as a string and is parsed here. A missing CONFIG becomes an empty
                // object, which the mode checks below read as a change to empty names.
                JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
                JSONObject oldAccessUrl = CommonUtil.getAccessUrlAsJSON();

                // Three outcomes: a mode change goes through switchDeploymentMode, a change to
                // values only goes through updateAccessConfigValues, and no change is an error
                // asking the user to modify something first.
                if(isDeploymentModeModified(config) || isAccessModeModified(config)) {
                    status = switchDeploymentMode(config, rb, request.optString("REQUEST_LOCAL_ADDRESS"));
                } else if(isAccessConfigValuesModified(config)) {
                    logger.log(Level.INFO, "Access config values are modified. Updating the values.");
                    updateAccessConfigValues(config, rb, request.optString("REQUEST_LOCAL_ADDRESS"));
                    status.put("sSTATUS", rb.getString("ads.cluster.successfully_switched"));
                } else {
                    status.put("eSTATUS", rb.getString("ads.cluster.client.status.failure.modify_before_updating"));
                }
                // The post hook runs only on success and is told whether the public host changed.
                // The new host is VIRTUAL_HOST_NAME, or VIRTUAL_IP when that is empty, compared
                // with the old access URL's SERVER_NAME. A partial reverse-proxy sync returns
                // wSTATUS, which skips the hook and keeps SKIP_TAKEOVER_FAILURE_MAIL.
                if(status.has("sSTATUS")) {
                    JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
                    String hostName = accessConfig.optString("VIRTUAL_HOST_NAME", null);
                    hostName = (hostName != null && !hostName.isEmpty()) ? hostName : accessConfig.optString("VIRTUAL_IP");
                    ClusterHandler.getLBPrePostConfigInterface().postModifyDeploymentMode(!oldAccessUrl.optString("SERVER_NAME").equals(hostName));
                    ClusterUtil.removeClusterParam("SKIP_TAKEOVER_FAILURE_MAIL");
                }
            } else {
                status.put("eSTATUS", rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in modifyDeploymentMode()", e);
            try {
                String error = ClusterUtil.resolveException(e, "Unknown error occurred");
                status.put("eSTATUS", error);
            } catch (JSONException ex) {
                logger.log(Level.INFO, "Exception in modifyDeploymentMode()", ex);
            }
        }
        return status;
    }

    private static boolean isDeploymentModeModified(JSONObject config) {
        boolean result = false;
        try {
            // CLUSTER_CONF is read with optString and parsed again, so both a nested object and a
            // JSON string work. A missing CLUSTER_CONF gives CONFIG_TYPE "", which differs from
            // any configured type and counts as modified. An exception counts as not modified.
            JSONObject clusterConfig = new JSONObject(config.optString("CLUSTER_CONF", new JSONObject().toString()));
            if(!ClusterUtil.getClusteringType().equals(clusterConfig.optString("CONFIG_TYPE"))) {
                result = true;
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in isDeploymentModeModified()", e);
        }
        return result;
    }

    private static boolean isAccessModeModified(JSONObject config) {
        boolean result = false;
        try {
            // Same parsing as above. If no access mode is configured, the comparison throws, which
            // is logged and reported as not modified.
            JSONObject clusterConfig = new JSONObject(config.optString("CLUSTER_CONF", new JSONObject().toString()));
            if(!ClusterUtil.getAccessMode().equals(clusterConfig.optString("ACCESS_MODE"))) {
                result = true;
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in isAccessModeModified()", e);
        }
        return result;
    }

    private static boolean isAccessConfigValuesModified(JSONObject config) {
        boolean result = false;
        try {
            // Unlike the two checks above, this one needs CLUSTER_CONF and ACCESS_CONFIG as nested
            // objects. Reverse proxy mode has no editable access values, so it always reports
            // false.
            if(config.getJSONObject("CLUSTER_CONF").optString("ACCESS_MODE").equals("REVERSE_PROXY")) {
                return result;
            }
            JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
            JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");
            JSONObject virtualAccessConfig = ClusterHandler.getVirtualAccessConfig();
            // The port is compared only for LOAD_BALANCING, using 80 when the request has none.
            // Example: no PORT in the request and 8080 stored gives true. VIRTUAL_IP and
            // VIRTUAL_HOST_NAME are compared as strings in every non-proxy mode.
            if(clusterConfig.optString("CONFIG_TYPE").equals("LOAD_BALANCING") &&
                    (accessConfig.optInt("PORT", 80) != virtualAccessConfig.optInt("PORT"))) {
                return true;
            }
            if(!accessConfig.optString("VIRTUAL_IP").equals(virtualAccessConfig.optString("VIRTUAL_IP"))) {
                return true;
            }
            if(!accessConfig.optString("VIRTUAL_HOST_NAME").equals(virtualAccessConfig.optString("VIRTUAL_HOST_NAME"))){
                return true;
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in isAccessConfigValuesModified()", e);
        }
        return result;
    }

    public static void preCheckModifyModes(JSONObject config, ADSResourceBundle rb, String requestLocalAddress) throws Exception {
        // Validates a mode change before anything is written. Each failed rule throws
        // ClusterException, and nothing after it runs.
        JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");
        String newConfigType = clusterConfig.optString("CONFIG_TYPE");
        String newAccessMode = clusterConfig.optString("ACCESS_MODE");
        if (isDeploymentModeModified(config)) {
            logger.log(Level.INFO, "Deployment mode is modified from {0} to {1}", new Object[]{ClusterUtil.getClusteringType(), newConfigType});
            // Failover without a reverse proxy requires every node to use the primary's port.
            // Example: primary on 8443 and Node2 on 8444 throws. The same rule runs again for an
            // access mode change, with its own message key.
            if(newConfigType.equals("FAILOVER") && !newAccessMode.equals("REVERSE_PROXY")) {
                List<Map<String,Object>> allNodeDetails = ClusterUtil.getAllNodeDetails();
                int primaryPort = (Integer) ClusterUtil.getPrimaryNodeDetails().get("NODE_PORT");
                for(int i = 0; i < allNodeDetails.size(); i++) {
                    Map<String,Object> nodeDetails = allNodeDetails.get(i);
                    int nodePort = (Integer) nodeDetails.get("NODE_PORT");
                    if(primaryPort != nodePort) {
                        throw new ClusterException("ads.cluster.network.ha_port_check_failed");
                    }
                }
            }
        }
        if(isAccessModeModified(config)) {
            logger.log(Level.INFO, "Access mode is modified from {0} to {1}", new Object[]{ClusterUtil.getAccessMode(), newAccessMode});
            // Moving to SAME_SUBNET requires each node's host to resolve to an address for which
            // AccessModeHandler finds a local IP.
            if(newAccessMode.equals("SAME_SUBNET")) {
                List<String> hostNames = ClusterUtil.getAllNodeHostNames();
                for(int i = 0; i < hostNames.size(); i++) {
                    String hostName = hostNames.get(i);
                    JSONObject ipDetails = new JSONObject();
                    ipDetails.put("VIRTUAL_IP", CommonUtil.getIPAddress(hostName));
                    JSONObject validDetails = AccessModeHandler.getValidLocalIp(ipDetails);
                    if(!validDetails.has("LOCAL_IP")) {
                        throw new ClusterException("ads.cluster.network.node_not_in_samesubnet");
                    }
                }
            }
            if(newConfigType.equals("FAILOVER") && !newAccessMode.equals("REVERSE_PROXY")) {
                List<Map<String,Object>> allNodeDetails = ClusterUtil.getAllNodeDetails();
                int primaryPort = (Integer) ClusterUtil.getPrimaryNodeDetails().get("NODE_PORT");
                for(int i = 0; i < allNodeDetails.size(); i++) {
                    Map<String,Object> nodeDetails = allNodeDetails.get(i);
                    int nodePort = (Integer) nodeDetails.get("NODE_PORT");
                    if(primaryPort != nodePort) {
                        throw new ClusterException("ads.cluster.network.access_mode.ha_port_check_failed");
                    }
                }
            }
        }
        // Access values are validated for every non-proxy target, whether or not the modes
        // changed.
        if(!newAccessMode.equals("REVERSE_PROXY")) {
            ClusterHandler.preCheckAccessConfigValues(config, rb, requestLocalAddress);
        }
    }

    private static JSONObject switchDeploymentMode(JSONObject config, ADSResourceBundle rb, String requestLocalAddress) throws Exception {
        // Applies a deployment and/or access mode change in a fixed order: validation, config type
        // switch, scheduler and failover reset when the type changes, then access teardown and
        // setup. Each step writes directly, so a failure after the config switch leaves the new
        // type enabled.
        preCheckModifyModes(config, rb, requestLocalAddress);
        JSONObject response = new JSONObject();

        JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
        JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");
        String newConfigType = clusterConfig.optString("CONFIG_TYPE");
        String newAccessMode = clusterConfig.optString("ACCESS_MODE");
        String currentAccessMode = ClusterUtil.getAccessMode();
        String currentConfigType = ClusterUtil.getClusteringType();

        // All config types are disabled before enableClusterConfigType runs, so only the type it
        // enables stays enabled.
        DBUtil.updateRows("ADSClusterConfigType", null, "IS_ENABLED", "false");
        enableClusterConfigType(clusterConfig);

        if (!currentConfigType.equals(newConfigType)) {
            boolean isSchedulerRestartRequired = false;
            // When the current node is not the scheduler node, the scheduler there is stopped
            // first. It is restarted on this node after the scheduler rows are rebuilt.
            if (!ClusterUtil.getCurrNodeName().equals(ClusterHandler.getSchedulerNodeName())) {
                ClusterSchedulerUtil.stopSchedulerInNode(ClusterUtil.getCurrNodeName(), ClusterHandler.getSchedulerNodeName());
                isSchedulerRestartRequired = true;
            }

            // Scheduler rows are rebuilt from scratch, starting with the primary.
            DBUtil.deleteRows("ADSClusterSchedulerConfig", null);
            JSONObject primary = ClusterUtil.getCurrNodeDetails(new JSONObject(ClusterUtil.getPrimaryNodeDetails()));
            ClusterSchedulerUtil.addSchedulerDetails(primary);

            // Load balancing adds the first secondary as a scheduler row and sets the balancer
            // header locally and across the cluster; it needs at least one secondary, since
            // getJSONObject(0) throws otherwise. Failover removes the header and rebuilds the
            // failover rows only when IS_MODIFY_LB_FAILOVER_ENABLED is true.
            if (newConfigType.equals("LOAD_BALANCING")) {
                JSONArray secNodes = new JSONArray(ClusterUtil.getSecondaryNodeDetails());
                ClusterSchedulerUtil.addSchedulerDetails(secNodes.getJSONObject(0));
                AccessModeHandler.setBalancerHeaderValue();
                ClusterWideChangeHandler.resetBalancerHeaderValueInCluster();
            } else if (newConfigType.equals("FAILOVER")) {
                AccessModeHandler.removeBalancerHeaderValue();
                if(getClusterParam("IS_MODIFY_LB_FAILOVER_ENABLED", Boolean.valueOf(false)))
                    repopulateFOSDetailsForModeSwitch();
            }
            if (isSchedulerRestartRequired) {
                ClusterSchedulerUtil.startScheduler();
                logger.log(Level.INFO, "Scheduler started in current node");
            }
        }

        // For a reverse proxy target, each proxy is synced by ID. Any sync failure returns wSTATUS
        // at once, with the mode already switched.
        if (newAccessMode.equals("REVERSE_PROXY")) {
            boolean isSyncSuccess = true;
            JSONArray revProxyDetails = getReverseProxyDetails(null);
            for (int i = 0; i < revProxyDetails.length(); i++) {
                JSONObject node = revProxyDetails.getJSONObject(i);
                JSONObject syncConfig = new JSONObject();
                JSONObject id = new JSONObject();
                id.put("ID", node.get("ID").toString());
                syncConfig.put("CONFIG", id);
                JSONObject syncStatus = ReverseProxyHandler.sync(syncConfig, rb);
                if (syncStatus.has("eSTATUS")) {
                    isSyncSuccess = false;
                }
            }
            if (!isSyncSuccess) {
                response.put("wSTATUS", rb.getString("ads.cluster.successfully_switched.partially_sync_failed"));
                return response;
            }
        } else {
            // For other targets, the current access setup is torn down first. The balancer stops
            // if the current type is LOAD_BALANCING, and the IP is unbound in SAME_SUBNET; when
            // leaving reverse proxy mode, all reverse proxy config is removed instead.
            if (!currentAccessMode.equals("REVERSE_PROXY")) {
                if (currentConfigType.equals("LOAD_BALANCING")) {
                    AccessModeHandler.stopBalancerInNode();
                }
                if (currentAccessMode.equals("SAME_SUBNET")) {
                    AccessModeHandler.unBindIpInNode();
                }
            } else if (currentAccessMode.equals("REVERSE_PROXY")) {
                ReverseProxyHandler.removeAllReverseProxyConfig(rb);
                logger.log(Level.INFO, "Access Gateway Cluster configuration removed successfully");
            }
            // A failed virtual IP bind is only logged, and the switch still reports success.
            if (newAccessMode.equals("SAME_SUBNET")) {
                try {
                    AccessModeHandler.bindVirtualIp(accessConfig);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in bindVirtualIp" + e.getMessage());
                }
            }
            // The primary is made the serving node if it is not, before the access details are
            // stored with both flags set.
            if(!ClusterUtil.isServingNode()) {
                logger.log(Level.INFO, "Primary is not serving node. Updating primary as serving node");
                updatePrimaryAsServingNode();
            }
            AccessModeHandler.updateAccessModeDetails(config, true, true);
        }
        response.put("sSTATUS", rb.getString("ads.cluster.successfully_switched"));
        return response;
    }

    public static void preCheckAccessConfigValues(JSONObject config, ADSResourceBundle rb, String requestLocalAddress) throws Exception {
        // Throws ClusterException with localized text when the new access values cannot work. It
        // writes nothing.
        JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
        JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");
        String newConfigType = clusterConfig.optString("CONFIG_TYPE");
        String newAccessMode = clusterConfig.optString("ACCESS_MODE");
        JSONObject virtualAccessConfig = ClusterHandler.getVirtualAccessConfig();
        JSONArray secondaries = new JSONArray(ClusterUtil.getSecondaryNodeDetails());
        if(newConfigType.equals("LOAD_BALANCING") && !newAccessMode.equals("REVERSE_PROXY")) {
            // The balancer port must differ from the serving node's own port; with no serving
            // node, the reference port is 0. Example: serving node on 8080 and requested PORT 8080
            // fails.
            int servingNodePort = (ClusterUtil.getServingNodeDetails() != null) ? ((Integer) ClusterUtil.getServingNodeDetails().get("NODE_PORT")).intValue() : 0;
            if(accessConfig.optInt("PORT") == servingNodePort) {
                throw new ClusterException(rb.getString("ads.cluster.balancer.port_occupied"));
            }

            // Only a changed port is probed, first locally through isBalancerPortAvailable and
            // then on each LB failover secondary. A TCP connection that succeeds within 3000 ms
            // means the port is taken, and the error names that node's IP.
            if (accessConfig.optInt("PORT", 80) != virtualAccessConfig.optInt("PORT")) {
                if(!AccessModeHandler.isBalancerPortAvailable(accessConfig, AccessModeHandler.isBalancerEnabled())) {
                    throw new ClusterException(rb.getString("ads.cluster.balancer.port_occupied"));
                }
                for(int i = 0; i < secondaries.length(); i++) {
                    if(secondaries.getJSONObject(i).optBoolean("IS_LB_FAILOVER_NODE")) {
                        String ip2 = (String) secondaries.getJSONObject(i).get("NODE_IP");
                        if(JumpToHandler.quickTestConnection(ip2, accessConfig.optInt("PORT"), 3000)) {
                            throw new ClusterException(MessageFormat.format(rb.getString("ads.cluster.balancer.port_occupied_in"), ip2));
                        }
                    }
                }
            }
        }
        // A new virtual IP is refused when this node is serving and the request arrived on that
        // same address. Otherwise the IP is validated against the local adapter and must resolve
        // to a local IP.
        if(newAccessMode.equals("SAME_SUBNET")) {
            if(!accessConfig.optString("VIRTUAL_IP").equals(virtualAccessConfig.optString("VIRTUAL_IP"))) {
                if(ClusterUtil.isServingNode() && requestLocalAddress.equals(accessConfig.optString("VIRTUAL_IP"))) {
                    throw new ClusterException(rb.getString("ads.cluster.network.try_update_from_primary"));
                }
                String publicIp = accessConfig.optString("VIRTUAL_IP", null);

                JSONObject ipDetails = AccessModeHandler.getValidLocalIp(accessConfig);
                AccessModeHandler.validateVirtualIp(publicIp,ipDetails.optString("LOCAL_IP_ADAPTER_NAME"));
                if(!ipDetails.has("LOCAL_IP")) {
                    throw new ClusterException(rb.getString("ads.cluster.network.unable_to_fetch_ip"));
                }
            }
        }
    }

    public static void updateAccessConfigValues(JSONObject config, ADSResourceBundle rb, String requestLocalAddress) throws Exception {
        // Applies changed access values without a mode switch. Validation runs first, with the
        // same rules as for a switch.
        preCheckAccessConfigValues(config, rb, requestLocalAddress);
        boolean isBalancerStartRequired = false;
        boolean isVirtualIpModified = false;
        JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
        JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");
        String newConfigType = clusterConfig.optString("CONFIG_TYPE");
        String newAccessMode = clusterConfig.optString("ACCESS_MODE");
        JSONObject virtualAccessConfig = ClusterHandler.getVirtualAccessConfig();
        // A new LB port needs a balancer restart; a new virtual IP in SAME_SUBNET needs a restart
        // and a rebind. Example: DIFFERENT_SUBNET load balancing with PORT 8080 changed to 9090
        // stops the balancer, skips the rebind and stores with restart true.
        if(newConfigType.equals("LOAD_BALANCING") && (accessConfig.optInt("PORT", 80) != virtualAccessConfig.optInt("PORT"))) {
            logger.log(Level.INFO, "Load Balancing Port is modified.");
            isBalancerStartRequired = true;
        }
        if(newAccessMode.equals("SAME_SUBNET") && !accessConfig.optString("VIRTUAL_IP").equals(virtualAccessConfig.optString("VIRTUAL_IP"))) {
            logger.log(Level.INFO, "Virtual IP is modified.");
            isBalancerStartRequired = true;
            isVirtualIpModified = true;
        }
        if(isBalancerStartRequired) {
            if(newConfigType.equals("LOAD_BALANCING")) {
                AccessModeHandler.stopBalancerInNode();
            }
            // The IP is rebound when it changed, or in SAME_SUBNET when this primary is not the
            // serving node, so the address moves to this node.
            if(isVirtualIpModified || (!ClusterUtil.isServingNode() && newAccessMode.equals("SAME_SUBNET"))) {
                AccessModeHandler.unBindIpInNode();
                AccessModeHandler.bindVirtualIp(accessConfig);
            }
            if(!ClusterUtil.isServingNode()) {
                logger.log(Level.INFO, "Primary is not serving node. Updating primary as serving node");
                updatePrimaryAsServingNode();
            }
        }
        // Details are stored in every case. The restart flag is passed on, so unchanged values do
        // not restart the balancer.
        AccessModeHandler.updateAccessModeDetails(config, isBalancerStartRequired, true);
    }

    public static void updatePrimaryAsServingNode() {
        try {
            // Two writes: every failover row is set not serving, then the primary's row is set
            // serving. Between them no node is serving, and if the second write fails none stays
            // serving. Errors are logged only.
            DBUtil.updateRows("ADSClusterFosDetails", null, "IS_SERVING", "false");

            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"),
                    ClusterUtil.getNodeId(ClusterUtil.getPrimaryNodeName()), 0);

            JSONObject rowsAsJSON = new JSONObject();
            rowsAsJSON.put("IS_SERVING", true);
            DBUtil.updateRow("ADSClusterFosDetails", criteria, rowsAsJSON);
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in updatePrimaryAsServingNode()", e);
        }
    }

    public static void repopulateFOSDetailsForModeSwitch() throws DataAccessException {

        // Deletes the failover rows selected by a criterion over the ids of all nodes, comparison
        // code 8, then recreates them. The primary is serving at priority 0, and each secondary is
        // not serving at one above the highest priority read after the previous insert.
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), ClusterUtil.getNodeIds(ClusterUtil.getAllNodeNames()).toArray(), 8));

        JSONObject fosRow = new JSONObject();
        fosRow.put("NODE_ID", ClusterUtil.getNodeId(ClusterUtil.getPrimaryNodeName()));
        fosRow.put("IS_SERVING", true);
        fosRow.put("PRIORITY", 0);
        fosRow.put("COUNTER", 0);
        DBUtil.addRow("ADSClusterFosDetails", fosRow);

        List<Map<String, Object>> secNodes = ClusterUtil.getSecondaryNodeDetails();
        for(int i=0; i < secNodes.size(); i++) {
            String nodeName = (String) secNodes.get(i).get("NODE_NAME");
            Long nodeId = ClusterUtil.getNodeId(nodeName);
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, 0);
            DataObject lBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", criteria);
            if (lBDetailsDo.isEmpty()) {
                Row row = new Row("ADSClusterFosDetails");
                row.set("NODE_ID", nodeId);
                row.set("IS_SERVING", false);
                row.set("PRIORITY", ClusterUtil.getHighestPriority() + 1);
                row.set("COUNTER", 0);
                lBDetailsDo.addRow(row);
                CommonUtil.getPersistence().add(lBDetailsDo);
            }
        }
    }

    public static void resetFOSDetailsPriority() {
        try {
            // Renumbers failover priorities without adding rows: the primary gets 0, and
            // secondaries with a row get 1, 2, 3… in list order. The counter advances only for
            // nodes that have a row. Example: Node2 and Node4 with rows and Node3 without give
            // Node2 1 and Node4 2. An error stops the renumbering and is logged.
            Criteria primaryCriteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), ClusterUtil.getNodeId(ClusterUtil.getPrimaryNodeName()), 0);
            DataObject primaryLBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", primaryCriteria);
            if (!primaryLBDetailsDo.isEmpty()) {
                Row row = primaryLBDetailsDo.getFirstRow("ADSClusterFosDetails");
                row.set("PRIORITY", 0);
                primaryLBDetailsDo.updateRow(row);
                CommonUtil.getPersistence().update(primaryLBDetailsDo);
            }

            int priority = 1;
            List<Map<String, Object>> secNodes = ClusterUtil.getSecondaryNodeDetails();
            for(int i=0; i < secNodes.size(); i++) {
                String nodeName = (String) secNodes.get(i).get("NODE_NAME");
                Long nodeId = ClusterUtil.getNodeId(nodeName);
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, 0);
                DataObject lBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", criteria);
                if (!lBDetailsDo.isEmpty()) {
                    Row row = lBDetailsDo.getFirstRow("ADSClusterFosDetails");
                    row.set("PRIORITY", priority++);
                    lBDetailsDo.updateRow(row);
                    CommonUtil.getPersistence().update(lBDetailsDo);
                }
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in resetFOSDetailsPriority()", e);
        }
    }
    
    public static void sendPromoteFailureMail() {
        try {
            // Sends the promote-failure mail only when the mail settings contain ADMIN_MAIL_ID;
            // otherwise nothing happens. Subject and body are localized and formatted with the
            // product name, and the body also with the primary URL. Failures to build or send are
            // logged only.
            String toAddress = null;
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject mailSettings = MailHandler.getMailSettings();
            if(mailSettings.has("ADMIN_MAIL_ID")) {
                toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
            }
            if(toAddress != null) {
                String productName = CommonUtil.getProductName();
                JSONObject settings = new JSONObject();
                settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
                settings.put("TO_ADDRESSES", toAddress);
                settings.put("SUBJECT", MessageFormat.format(rb.getString("ads.cluster.promote_failure.subject"), productName));
                settings.put("MESSAGE", MessageFormat.format(rb.getString("ads.cluster.promote_failure.body"), productName, ClusterUtil.getPrimaryUrl()));
                MailAction.sendMail(settings);
                logger.log(Level.INFO, "Promote failure mail sent successfully.");
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in sendPromoteFailureMail()", e);
        }
    }
}
