/*
 * Stores and reads the product's cluster setup through the persistence layer: node rows, node
 * status, failover (FOS) and scheduler assignment rows, the single mapping between deployment type
 * and access mode, virtual access settings, reverse proxy nodes and a name/value parameter table.
 * The user-facing operations (modifyDeploymentMode, updateNodeDetails, updateThirdPartyConfig and
 * others) take a JSON request, run prechecks that throw ClusterException, then rewrite these
 * tables in a set order and pass control to AccessModeHandler, ReverseProxyHandler and
 * ClusterSchedulerUtil. They report the outcome under sSTATUS, wSTATUS or eSTATUS keys. Pluggable
 * implementations are created by class name from product params and kept in a static cache shared
 * by every caller. Most lookups log and swallow errors, so callers must expect null, empty
 * collections or partial results rather than exceptions.
 */
package com.calvodex.ads.fw.clustering;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.ads.fw.clustering.reverseproxy.StrategyDetails;
import com.calvodex.ads.fw.clustering.reverseproxy.StrategyDetailsImpl;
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

import jakarta.transaction.Transaction;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Every member is static, so the class is used as a set of helper functions and holds no
 * per-instance state.
 */
public class ClusterHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Keyed by the product-param name passed to getObject. An implementation is created the first
     * time its key is asked for and the same instance is handed back afterwards. No member removes
     * entries, so a class change in the product params has no effect on a key that is already
     * cached.
     */
    private static JSONObject objCache = new JSONObject(); //Cache to hold the loaded class objects

    /**
     * Makes sure a ServerStatus row exists for the given server name by inserting one only when
     * the lookup comes back empty. An existing row is not modified.
     */
    public static void addServerStatus(String serverName) {
        try {
            Persistence pers = CommonUtil.getPersistence();
            DataObject dO = pers.get("ServerStatus", new Criteria(Column.getColumn("ServerStatus", "SERVERNAME"), serverName, QueryConstants.EQUAL));
            if (dO.isEmpty()) {
                Row row = new Row("ServerStatus");
                row.set("SERVERNAME", serverName);
                // A newly inserted row starts with STATUS 2. Existing rows keep their status.
                row.set("STATUS", 2);
                dO.addRow(row);
            }
            pers.add(dO);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in addServerStatus", ex.getMessage());
        }
    }

    /**
     * Validates the request, copies the editable fields onto the stored node row and brings the
     * node's FOS row in line with the IS_LB_FAILOVER_NODE flag, then saves. The method is
     * synchronized static, so it shares the class monitor with updateSecondaryDisplayName and the
     * two cannot interleave. Any failure, including a failed precheck, is turned into an eSTATUS
     * message instead of being thrown.
     */
    public synchronized static JSONObject updateNodeDetails(JSONObject updatedNodeDetails, ADSResourceBundle rb) {
        JSONObject response = new JSONObject();
        try {
            ClusterConfigurationUtil.updatePreCheck(updatedNodeDetails);
            String nodeName = updatedNodeDetails.optString("NODE_NAME", null);

            // getNodeDetails(String) merges the node row's columns with its FOS row's columns when
            // clustering is on. IS_SERVING is therefore present only for nodes that already have a
            // FOS row, and the checks below depend on that.
            Map<String, Object> nodeDetails = ClusterHandler.getNodeDetails(nodeName);

            // Only IP, protocol, port and display name come from the request. A missing key stores
            // null. IS_PRIMARY and the other columns keep the stored values, which
            // updateNodeDetails(Map) writes back unchanged.
            nodeDetails.put("NODE_IP", updatedNodeDetails.optString("NODE_IP", null));
            nodeDetails.put("NODE_PROTOCOL", updatedNodeDetails.optString("NODE_PROTOCOL", null));
            nodeDetails.put("NODE_PORT", updatedNodeDetails.optString("NODE_PORT", null));
            nodeDetails.put("NODE_DISPLAY_NAME", updatedNodeDetails.optString("NODE_DISPLAY_NAME", null));

            // A node newly flagged as an LB failover node that has no FOS row yet gets one added
            // as non-serving, with the next free priority, through addRowWithBooleanValue. The
            // details are read again here instead of reusing nodeDetails, so the check sees the
            // current table.
            if (updatedNodeDetails.optBoolean("IS_LB_FAILOVER_NODE") && ClusterHandler.getNodeDetails(nodeName).get("IS_SERVING") == null) {
                ClusterHandler.addRowWithBooleanValue("ADSClusterFosDetails", "IS_SERVING", false, nodeName);
            }

            // The reverse case: a node that has a non-serving FOS row and is no longer flagged as
            // a failover node loses that row. A node whose FOS row is serving keeps it even when
            // the flag is cleared.
            if (ClusterHandler.getNodeDetails(nodeName).get("IS_SERVING") != null && ((ClusterHandler.getNodeDetails(nodeName).get("IS_SERVING")).equals(false)) && !updatedNodeDetails.optBoolean("IS_LB_FAILOVER_NODE")) {
                Long nodeId = ClusterUtil.getNodeId(nodeName);
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL);
                // Deleting by this criteria removes every ADSClusterFosDetails row carrying the
                // node's NODE_ID.
                CommonUtil.getPersistence().delete(criteria);
            }

            // The node row is written only after the FOS reconciliation. If an earlier step
            // throws, the row is left as it was.
            ClusterHandler.updateNodeDetails(nodeDetails);

            response.put("sSTATUS", rb.getString("ads.cluster.update_node_details.success"));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in updatedNodeDetails", ex);
            // resolveException chooses the message to show. The localized generic update error is
            // the fallback.
            String message = ClusterUtil.resolveException(ex, rb.getString("ads.cluster.update_node_details.error"));
            try {
                response.put("eSTATUS", message);
            } catch (JSONException ex1) {
                logger.log(Level.INFO, "", ex1);
            }
        }
        return response;
    }

    /**
     * Same validation and error handling as updateNodeDetails, but only NODE_DISPLAY_NAME changes.
     * optString without a default returns an empty string for a missing key, so a request without
     * a display name stores "".
     */
    public synchronized static JSONObject updateSecondaryDisplayName(JSONObject updatedNodeDetails, ADSResourceBundle rb) {
        JSONObject response = new JSONObject();
        try {

            ClusterConfigurationUtil.updatePreCheck(updatedNodeDetails);

            updateDisplayNameDetails(updatedNodeDetails.optString("NODE_NAME"), updatedNodeDetails.optString("NODE_DISPLAY_NAME"));
            response.put("sSTATUS", rb.getString("ads.cluster.update_node_details.success"));

        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in updateSecondaryDisplayName", ex);
            String message = ClusterUtil.resolveException(ex, rb.getString("ads.cluster.update_node_details.error"));
            try {
                response.put("eSTATUS", message);
            } catch (JSONException ex1) {
                logger.log(Level.INFO, "", ex1);
            }
        }
        return response;
    }

    protected static void removeClusterParams(String nodeName) {
        try {
            // ENDS_WITH on "_" + nodeName removes every parameter scoped to that node. For
            // example, Node2 removes Node2_BUILD_NO and any other name ending in "_Node2".
            Criteria paramCriteria = new Criteria(Column.getColumn("ADSCLUSTERPARAMS", "PARAM_NAME"), "_" + nodeName, QueryConstants.ENDS_WITH);
            CommonUtil.getPersistence().delete(paramCriteria);
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
    }

    /**
     * Picks the configuration class to instantiate. It starts from the DEFAULT_CLUSTER_IMPL param,
     * or BaseClusterConfigImpl when that param is absent, and replaces it with the CONFIG_IMPL of
     * the enabled config type when getClusterImpl finds one.
     */
    public static JSONObject getClusterDetails() throws Exception {
        Class className = Class.forName(getClusterParam("DEFAULT_CLUSTER_IMPL", "com.calvodex.ads.fw.clustering.config.BaseClusterConfigImpl"));
        String clusterImpl = getClusterImpl();
        if (clusterImpl != null){
            className = Class.forName(clusterImpl);
        }
        // newInstance needs an accessible no-argument constructor. Class-loading, instantiation
        // and cast failures all propagate to the caller.
        ClusterConfigInterface impl = ((ClusterConfigInterface) className.newInstance());
        JSONObject response = impl.getClusterConfigDetails();
        return response;
    }

    /**
     * Builds a fixed-shape description of a legacy HA pair in the same layout the cluster screens
     * use. The mode is FAILOVER with SAME_SUBNET access, every flag is true, and there is one
     * PRIMARY and exactly one secondary. The values come from the HA settings and the master
     * settings, and request is used only to read those master settings.
     */
    public static JSONObject getExistingHADetails(HttpServletRequest request) throws Exception {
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

        // This node is reported as primary when its host matches the configured master server
        // name.
        if (CommonUtil.isSameHost(haSettings.optString("MASTER_SERVER_NAME"))) {
            response.put("IS_PRIMARY", true);
        } else {
            response.put("IS_PRIMARY", false);
        }

        JSONObject accessConfig = new JSONObject();
        accessConfig.put("VIRTUAL_IP", haSettings.optString("PUBLIC_IP"));
        // An empty virtual host name is shown as "-" so the field is never blank.
        accessConfig.put("VIRTUAL_HOST_NAME", haSettings.optString("VIRTUAL_HOST_NAME").isEmpty() ? "-" : haSettings.optString("VIRTUAL_HOST_NAME"));
        response.put("ACCESS_CONFIG", accessConfig);

        JSONObject haMasterSettings = HAAPI.getInstance().getMasterSettings(request, CommonUtil.getProductName());
        JSONObject nodeStatus = HAHandler.getNodeStatus();
        JSONObject primary = new JSONObject();
        // Node status is looked up by the lower-cased server name. A value of 3 gives DOWN and
        // anything else gives ACTIVE, including a missing entry, for which optInt returns 0. A
        // value of 2 marks the node as the LB serving node.
        primary.put("STATUS", (nodeStatus.optInt(haSettings.optString("MASTER_SERVER_NAME").toLowerCase()) == 3) ? "DOWN" : "ACTIVE");
        primary.put("IS_LB_SERVING_NODE", (nodeStatus.optInt(haSettings.optString("MASTER_SERVER_NAME").toLowerCase()) == 2) ? true : false);
        primary.put("NODE_DISPLAY_NAME", haSettings.optString("MASTER_SERVER_NAME"));
        // Both entries use the master's port and protocol, because the HA settings hold only one
        // port and protocol pair.
        primary.put("NODE_PORT", haMasterSettings.optString("PORT"));
        primary.put("NODE_PROTOCOL", haMasterSettings.optString("PROTOCOL"));
        // NODE_IP is filled with the server name itself, not with a resolved address.
        primary.put("NODE_IP", haSettings.optString("MASTER_SERVER_NAME"));
        response.put("PRIMARY", primary);
        JSONArray secondaryArray = new JSONArray();
        JSONObject secondary = new JSONObject();
        secondary.put("STATUS", (nodeStatus.optInt(haSettings.optString("SLAVE_SERVER_NAME").toLowerCase()) == 3) ? "DOWN" : "ACTIVE");
        secondary.put("IS_LB_SERVING_NODE", (nodeStatus.optInt(haSettings.optString("SLAVE_SERVER_NAME").toLowerCase()) == 2) ? true : false);
        secondary.put("NODE_DISPLAY_NAME", haSettings.optString("SLAVE_SERVER_NAME"));
        secondary.put("NODE_PORT", haMasterSettings.optString("PORT"));
        secondary.put("NODE_PROTOCOL", haMasterSettings.optString("PROTOCOL"));
        secondary.put("NODE_IP", haSettings.optString("SLAVE_SERVER_NAME"));
        secondaryArray.put(secondary);
        response.put("SECONDARIES", secondaryArray);

        return response;
    }

    /**
     * Takes the last secondary in the order ClusterUtil.getSecondaryNodeDetails returns and strips
     * the first "Node" from its name, so "Node3" gives 3. An empty list makes get(-1) throw
     * IndexOutOfBoundsException, and a name without a numeric suffix makes parseLong throw
     * NumberFormatException.
     */
    public static long getLastNodeNumber() {
        List<Map<String, Object>> secs = ClusterUtil.getSecondaryNodeDetails();
        String nodeName = (String) secs.get((secs.size() - 1)).get("NODE_NAME");
        return Long.parseLong(nodeName.replaceFirst("Node", ""));
    }

    /**
     * Returns one entry per array element, in array order, with null where the key is absent. The
     * result is therefore always as long as the array. An element that is not a JSON object makes
     * getJSONObject throw JSONException.
     */
    public static List<String> getValues(JSONArray nodeDetails, String key) throws JSONException {
        List<String> nodeNames = new ArrayList();
        for (int i = 0; i < nodeDetails.length(); i++) {
            JSONObject node = nodeDetails.getJSONObject(i);
            nodeNames.add(node.optString(key, null));
        }
        return nodeNames;
    }

    /**
     * Collects NODE_NAME from each map in list order. A map without that key adds null.
     */
    protected static List<String> getNodeNames(List<Map> nodeDetails) {
        Iterator<Map> iterator = nodeDetails.iterator();
        List<String> nodeNames = new ArrayList<String>();
        while (iterator.hasNext()) {
            Map map = iterator.next();
            nodeNames.add((String) map.get("NODE_NAME"));
        }
        return nodeNames;
    }

    /**
     * Check and update node status
     * 1. Skip nodes whose status is RESTARTING
     * 2. Update the build no. mismatch status in description
     * 3. Update the node active status
     * */
    public static void checkAndUpdateNodeStatus() {
        // Failures are logged and end the pass, so nodes after the failing one keep their old
        // status until the next call.
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // Nothing is updated unless the cluster instance reports itself active.
            if (ClusterUtil.getClusterInstance().isActive()) {
                logger.log(Level.FINE, "Checking and updating node status");
                List<Map<String, Object>> nodes = ClusterUtil.getAllNodeDetails(true, false);

                for (Map<String, Object> node : nodes) {
                    String nodeName = (String) node.get("NODE_NAME");
                    String nodeStatus = (String) node.get("STATUS");
                    Long nodeId = (Long) node.get("NODE_ID");

                    // RESTARTING is set by addNode for freshly added nodes, so this branch keeps
                    // them from being reported down before they come up.
                    if (nodeStatus.equalsIgnoreCase("RESTARTING")) {
                        // Restarting nodes are left untouched
                    } else {

                        // The primary's build number is read from the cached parameter table on
                        // every iteration.
                        String buildNo = getClusterParam("PRIMARY_BUILD_NO");

                        // Marks a mismatch when the node has never stored a build number, or when
                        // both numbers are known and differ. If the primary's number is unknown
                        // but the node's is present, no mismatch is recorded.
                        if ((getClusterParam(nodeName + "_BUILD_NO") == null) || ((buildNo != null) && !buildNo.equals(getClusterParam(nodeName + "_BUILD_NO")))) {
                            updateStatus(nodeName, "INCOMPATIBLE_VERSION", rb.getString("ads.cluster.cluster_status.build_num_mismatch"));
                        }

                        // A node counts as active when the cluster instance can resolve an address
                        // for its name.
                        boolean isActive = ClusterUtil.getClusterInstance().getAddress(nodeName) != null;
                        if (!isActive) {
                            updateStatus(nodeId, "INACTIVE", "");
                        } else {
                            updateStatus(nodeId, "ACTIVE", rb.getString("ads.cluster.status.server_is_up"));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in checkAndUpdateNodeStatus", ex);
        }
    }

    /**
     * Pushes the balancer access URL (host, upper-cased protocol and numeric port) to the parent
     * product through the CLUSTER_UPDATE_PARENT_PRODUCT REST action. It returns at once when the
     * product is not integrated, and REST failures are only logged.
     */
    public static void updateParentProduct() {
        if (!CommonUtil.isProductIntegrated()) {
            return;
        }
        try {
            RestAPI restAPI = new RestAPI();
            Properties param = new Properties();
            JSONObject balancer = CommonUtil.getAccessUrlAsJSON();
            param.put("HOST", balancer.optString("SERVER_NAME"));
            param.put("PROTOCOL", balancer.optString("PROTOCOL").toUpperCase());
            // PORT is stored as an Integer in the Properties object, unlike HOST and PROTOCOL,
            // which are strings.
            param.put("PORT", balancer.optInt("PORT"));
            restAPI.execute(CommonUtil.getParentProductId(), "CLUSTER_UPDATE_PARENT_PRODUCT", param);
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
    }

    /**
     * Update parent product with product host details.
     *
     */
    protected static void updateParentProductWithProductHost() {
        // Sends the same REST action as updateParentProduct, but with this node's own host and
        // port from ClusterUtil.getIPPort instead of the balancer URL, and without a PROTOCOL
        // entry.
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
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
    }



    /**
     * Returns customer-config values and properties.
     *
     * @return Properties
     */
    public static Properties getCustomerConfigData() {
        Properties conf = new Properties();
        try {
            // The path is built from the server.home system property. If that property is unset,
            // string concatenation puts "null" at the front of the path and parsing fails into the
            // catch block.
            String customerConfig = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            ConfigurationParser configParser = new ConfigurationParser(customerConfig);
            HashMap<String, String> configValues = configParser.getConfigurationValues();
            HashMap<String, Properties> configProps = configParser.getConfigurationProps();
            // On success the result holds two entries, CONFIG_VALUES and CONFIG_PROPS, each a map
            // taken from the parser. On failure the Properties object is empty.
            conf.put("CONFIG_VALUES", configValues);
            conf.put("CONFIG_PROPS", configProps);
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return conf;
    }



    public static void removeProxyClusterParams() {
        try {
            // Removes every parameter whose name ends in either suffix, whatever prefix it has.
            // The two ENDS_WITH criteria are combined with OR.
            Criteria paramCriteria = new Criteria(Column.getColumn("ADSCLUSTERPARAMS", "PARAM_NAME"), "_DOWNTIME_NOTIFIED", QueryConstants.ENDS_WITH);
            paramCriteria = paramCriteria.or(new Criteria(Column.getColumn("ADSCLUSTERPARAMS", "PARAM_NAME"), "_CERTIFICATE_CHECKSUM", QueryConstants.ENDS_WITH));
            CommonUtil.getPersistence().delete(paramCriteria);
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
    }

    /**
     * Points the single config/access-mode mapping row at REVERSE_PROXY for both its access mode
     * and its config type, creating the row when the table is empty. It then enables that config
     * type. It does not disable other config types; switchDeploymentMode does that step itself
     * before calling enableClusterConfigType.
     */
    public static void addClusterConfigDetailsForReverseProxy() throws Exception {
        Persistence persistence = CommonUtil.getPersistence();

        DataObject dataObject = persistence.get("ADSClusterConfigVsAccessMode", (Criteria) null);
        // The mapping table is treated as holding one row. When rows exist, only the first one is
        // reused and updated.
        Row row = dataObject.isEmpty() ? new Row("ADSClusterConfigVsAccessMode") : dataObject.getFirstRow("ADSClusterConfigVsAccessMode");
        row.set("ACCESS_MODE_ID", ClusterHandler.getAccessModeId("REVERSE_PROXY"));
        row.set("CONFIG_ID", ClusterHandler.getClusterConfigId("REVERSE_PROXY"));
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }

        JSONObject rowsAsJSON = new JSONObject();
        rowsAsJSON.put("IS_ENABLED", Boolean.TRUE);
        Criteria configTypeCriteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_ID"), ClusterHandler.getClusterConfigId("REVERSE_PROXY"), QueryConstants.EQUAL);
        DBUtil.updateRow("ADSClusterConfigType", configTypeCriteria, rowsAsJSON);
    }

    /**
     * Get list of complete node details based on specified criteria
     *
     * @param criteria the criteria for getting the information; null value to get all the entries
     * @return list of node details with fields NODE_NAME, NODE_PROTOCOL, NODE_IP, NODE_PORT, IS_SCHEDULER_NODE, IS_PRIMARY, PRODUCT_ID
     *
     * */
    protected static ArrayList<Map<String, Object>> getNodeDetailsForPPM(Criteria criteria) {
        // Reads on a raw connection instead of through the persistence cache. Errors are logged,
        // and whatever rows were already read are returned.
        ArrayList<Map<String, Object>> nodeDetails = new ArrayList<Map<String, Object>>();

        Connection conn = null;
        DataSet ds = null;
        Transaction tx = null;
        try {
            // The caller's transaction is suspended so this read runs outside it. The finally
            // block resumes it after the connection and data set are closed.
            tx = DataAccess.getTransactionManager().suspend();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));
            // Sorting is by NODE_NAME as text, so "Node10" comes before "Node2".
            selectQuery.addSortColumn(new SortColumn("ADSClusterNodeDetails", "NODE_NAME", true));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery, conn);
            while (ds.next()) {
                HashMap<String, Object> node = new HashMap<String, Object>();
                node.put("NODE_NAME", ds.getValue("NODE_NAME"));
                node.put("NODE_PROTOCOL", ds.getValue("NODE_PROTOCOL"));
                node.put("NODE_IP", ds.getValue("NODE_IP"));
                node.put("NODE_PORT", ds.getValue("NODE_PORT"));
                node.put("IS_SCHEDULER_NODE", ds.getValue("IS_SCHEDULER_NODE"));
                node.put("IS_PRIMARY", ds.getValue("IS_PRIMARY"));
                node.put("PRODUCT_ID", ds.getValue("PRODUCT_ID"));
                nodeDetails.add(node);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage());
        } finally {
            // Resources are closed before the transaction is resumed. Failures while resuming are
            // ignored.
            CommonUtil.closeSilently(conn, ds);
            try {
                if (tx != null) {
                    DataAccess.getTransactionManager().resume(tx);
                }
            } catch (Exception ex) {
            }
        }
        return nodeDetails;
    }

    /**
     * Converts an older load-balancing setup to the newer table layout. It creates a
     * DIFFERENT_SUBNET/LOAD_BALANCING mapping and fills the new node columns. It then adds FOS
     * rows (primary serving at priority 0, secondaries non-serving) and scheduler config rows (the
     * SCHEDULER_NAME node serving at priority 0, the others as failover candidates). Finally it
     * adds a virtual access row on the balancer port, enables LOAD_BALANCING and records
     * IS_PPM_APPLIED. Each step is a separate write, and an exception only gets logged and stops
     * the remaining steps.
     */
    public static void migrateLoadBalancingToUpdatedFlow() {
        try {

            JSONObject configRow = new JSONObject();
            configRow.put("ACCESS_MODE_ID", getAccessModeId("DIFFERENT_SUBNET"));
            configRow.put("CONFIG_ID", getClusterConfigId("LOAD_BALANCING"));
            DBUtil.addRow("ADSClusterConfigVsAccessMode", configRow);
            // 0 means no match yet. If no row is primary or none matches SCHEDULER_NAME, the rows
            // written below carry NODE_ID 0.
            long primaryNodeId = 0;
            long schedulerNodeId = 0;
            String primaryNodeProt = null;
            String primaryIp = null;

            Iterator rows = DBUtil.getRows("ADSClusterNodeDetails", (Criteria) null, false);
            if (rows != null) {
                while (rows.hasNext()) {
                    Row nodeRow = (Row) rows.next();

                    // Casting the column value to boolean unboxes it, so a null IS_PRIMARY throws
                    // and stops the migration.
                    if ((boolean) nodeRow.get("IS_PRIMARY")) {
                        primaryNodeId = (long) nodeRow.get("NODE_ID");
                        primaryNodeProt = (String) nodeRow.get("NODE_PROTOCOL");
                        primaryIp = (String) nodeRow.get("NODE_IP");
                        setClusterParam("CONFIGURED_PRIMARY_NODE", (String) nodeRow.get("NODE_NAME"));
                    }
                    // The scheduler node is identified by the SCHEDULER_NAME system property, not
                    // by a table value.
                    if (nodeRow.get("NODE_NAME").equals(System.getProperty("SCHEDULER_NAME"))) {
                        schedulerNodeId = (long) nodeRow.get("NODE_ID");
                    }
                    Criteria nodeCrit = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_ID"), nodeRow.get("NODE_ID"), QueryConstants.EQUAL);
                    // Display name starts as the node name, and only the primary becomes the
                    // file-watcher node.
                    DBUtil.updateColumn("ADSClusterNodeDetails", nodeCrit, "NODE_DISPLAY_NAME", nodeRow.get("NODE_NAME"));
                    DBUtil.updateColumn("ADSClusterNodeDetails", nodeCrit, "IS_FILE_WATCHER_NODE", nodeRow.get("IS_PRIMARY"));
                    DBUtil.updateColumn("ADSClusterNodeDetails", nodeCrit, "CONFIG_ID", getClusterConfigId("LOAD_BALANCING"));
                }
            }
            JSONObject fosRow = new JSONObject();
            fosRow.put("NODE_ID", primaryNodeId);
            fosRow.put("IS_SERVING", true);
            fosRow.put("PRIORITY", 0);
            fosRow.put("COUNTER", 0);
            DBUtil.addRow("ADSClusterFosDetails", fosRow);
            // Every file-history row is attributed to the primary node, with its id written as a
            // string.
            DBUtil.updateRows("ADSClusterFileHistory", null, "LAST_MODIFIED_NODE", String.valueOf(primaryNodeId));

            List<Map<String, Object>> secNodes = ClusterUtil.getSecondaryNodeDetails();
            List<Long> fosSchedulerNodeIds = new ArrayList();
            for (int i = 0; i < secNodes.size(); i++) {
                String nodeName = (String) secNodes.get(i).get("NODE_NAME");
                Long nodeId = ClusterUtil.getNodeId(nodeName);
                // Secondaries other than the scheduler become scheduler failover candidates.
                // Comparing with the primitive schedulerNodeId unboxes nodeId, so a name that
                // resolves to a null id throws.
                if (nodeId != schedulerNodeId) {
                    fosSchedulerNodeIds.add(nodeId);
                }
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL);
                DataObject lBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", criteria);
                // Secondaries that already have a FOS row are skipped, so rerunning this loop adds
                // no duplicate rows for them. The primary's FOS row above is added without this
                // check.
                if (lBDetailsDo.isEmpty()) {
                    Row row = new Row("ADSClusterFosDetails");
                    row.set("NODE_ID", nodeId);
                    row.set("IS_SERVING", false);
                    // Each new row gets one more than the value ClusterUtil.getHighestPriority
                    // returns at that moment, so the secondaries are numbered in list order after
                    // whatever is already stored.
                    row.set("PRIORITY", ClusterUtil.getHighestPriority() + 1);
                    row.set("COUNTER", 0);
                    lBDetailsDo.addRow(row);
                    CommonUtil.getPersistence().add(lBDetailsDo);
                }
            }
            JSONObject schedulerRow = new JSONObject();
            schedulerRow.put("NODE_ID", schedulerNodeId);
            schedulerRow.put("IS_SERVING", true);
            schedulerRow.put("PRIORITY", 0);
            DBUtil.addRow("ADSClusterSchedulerConfig", schedulerRow);
            // The primary also becomes a scheduler failover candidate unless it is the scheduler
            // node itself.
            if (primaryNodeId != schedulerNodeId) {
                fosSchedulerNodeIds.add(primaryNodeId);
            }
            for (Long schedulerFOSNodeId : fosSchedulerNodeIds) {
                JSONObject schedulerFosRow = new JSONObject();
                schedulerFosRow.put("NODE_ID", schedulerFOSNodeId);
                schedulerFosRow.put("IS_SERVING", false);
                // Priorities follow the same "highest plus one" rule, but read through
                // getHighestSchedulerPriority, which is separate from the FOS priorities.
                schedulerFosRow.put("PRIORITY", ClusterUtil.getHighestSchedulerPriority() + 1);
                DBUtil.addRow("ADSClusterSchedulerConfig", schedulerFosRow);
            }

            JSONObject accessConfig = new JSONObject();
            // BALANCER_PORT must parse as an int. A missing or non-numeric value throws here,
            // after the node, FOS and scheduler rows are already written.
            accessConfig.put("PORT", Integer.parseInt(StartupUtil.getProductDetails("BALANCER_PORT")));
            accessConfig.put("STATUS", "Down");
            accessConfig.put("PROTOCOL", primaryNodeProt);
            accessConfig.put("IS_ENABLED", true);
            // The virtual host name starts as the primary's IP, and status starts as Down.
            accessConfig.put("VIRTUAL_HOST_NAME", primaryIp);
            accessConfig.put("ACCESS_MODE_MAPPING_ID", getAccessModeMappingId());

            DBUtil.addRow("ADSClusterVirtualAccessConfig", accessConfig);

            Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_ID"), getClusterConfigId("LOAD_BALANCING"), QueryConstants.EQUAL);
            DBUtil.updateColumn("ADSClusterConfigType", criteria, "IS_ENABLED", true);

            // IS_PPM_APPLIED is recorded only when clustering is already enabled.
            if (ClusterUtil.isClusteringEnabled(false)) {
                setClusterParam("IS_PPM_APPLIED", "true");
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error in applying ppm ", ex);
        }
    }

    /**
     * Returns ACCESS_MODE_MAPPING_ID of the first mapping row. It returns null when the table is
     * empty or the read fails.
     */
    public static Long getClusterConfigMappingId() {
        Long id;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterConfigVsAccessMode", (Criteria) null);
            if (dataObject.isEmpty()) {
                return null;
            } else {
                Row row = dataObject.getFirstRow("ADSClusterConfigVsAccessMode");
                id = (Long) row.get("ACCESS_MODE_MAPPING_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            return null;
        }
        return id;
    }

    /**
     * Get cluster configuration id based on configuration type
     *
     * @param configName
     * @return id corresponding to the configType
     */
    public static Long getClusterConfigId(String configName) {
        // Returns CONFIG_ID of the first config-type row whose CONFIG_TYPE equals configName. It
        // returns null for an unknown name or a failed read, and callers store that null without
        // checking.
        try {
            Long id;
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_TYPE"), configName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterConfigType", criteria);
            if (dataObject.isEmpty()) {
                return null;
            } else {
                Row row = dataObject.getFirstRow("ADSClusterConfigType");
                id = (Long) row.get("CONFIG_ID");
            }
            return id;
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            return null;
        }
    }

    protected static Long getAccessModeId(String accessModeName) {
        // Same lookup pattern as getClusterConfigId, applied to ADSClusterAccessModes: the first
        // match's id, or null.
        try {
            Long id;
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterAccessModes", "ACCESS_MODE"), accessModeName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterAccessModes", criteria);
            if (dataObject.isEmpty()) {
                return null;
            } else {
                Row row = dataObject.getFirstRow("ADSClusterAccessModes");
                id = (Long) row.get("ACCESS_MODE_ID");
            }
            return id;
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            return null;
        }
    }

    /**
     * Makes the mapping row point at the config type and access mode named in details. It then
     * copies the config id into the node rows and enables that config type. It does not disable
     * other types, so switchDeploymentMode clears IS_ENABLED on every type first. An unknown
     * CONFIG_TYPE or ACCESS_MODE name resolves to null and is stored as null.
     */
    public static void enableClusterConfigType(JSONObject details) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();

        // With an empty mapping table the id is null, the query matches nothing, and a new mapping
        // row is added below.
        Long accessModeMappingId = getAccessModeMappingId();
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigVsAccessMode", "ACCESS_MODE_MAPPING_ID"), accessModeMappingId, QueryConstants.EQUAL);
        DataObject dataObject = persistence.get("ADSClusterConfigVsAccessMode", criteria);

        Long configId = getClusterConfigId(details.optString("CONFIG_TYPE"));

        Long accessId = getAccessModeId(details.optString("ACCESS_MODE"));
        logger.log(Level.INFO, "Deployment Mode: " + details.optString("CONFIG_TYPE"));
        logger.log(Level.INFO, "Access Mode: " + details.optString("ACCESS_MODE"));
        Row row = dataObject.isEmpty() ? new Row("ADSClusterConfigVsAccessMode") : dataObject.getFirstRow("ADSClusterConfigVsAccessMode");
        row.set("ACCESS_MODE_ID", accessId);
        row.set("CONFIG_ID", configId);
        if (dataObject.isEmpty()) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
            // When the mapping already existed, every node row gets the new CONFIG_ID, because the
            // criteria is null.
            DBUtil.updateColumn("ADSClusterNodeDetails", null, "CONFIG_ID", configId);
        }
        // Each node's CONFIG_ID is then set again from the type that ClusterUtil.getClusteringType
        // reports, through the per-node update helper.
        if (!ClusterUtil.getAllNodeDetails().isEmpty()) {
            List<Map<String, Object>> allNode = ClusterUtil.getAllNodeDetails();
            for (Map<String, Object> node : allNode) {
                ClusterHandler.updateRowsWithLongValue("ADSClusterNodeDetails", "CONFIG_ID", getClusterConfigId(ClusterUtil.getClusteringType()), (String) node.get("NODE_NAME"));
            }
        }
        JSONObject rowsAsJSON = new JSONObject();
        rowsAsJSON.put("IS_ENABLED", Boolean.TRUE);
        Criteria configTypeCriteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_ID"), configId, QueryConstants.EQUAL);
        // The chosen config type is marked enabled last, after the mapping and node rows point at
        // it.
        DBUtil.updateRow("ADSClusterConfigType", configTypeCriteria, rowsAsJSON);
    }

    /**
     * Reads uncached and includes the FOS and virtual-access fields when the cluster conditions
     * allow.
     */
    public static ArrayList<Map<String, Object>> getNodeDetails(Criteria criteria) {
        return getNodeDetails(criteria, false, true);
    }

    /**
     * Returns one map per node row, ordered by NODE_ID ascending. Each map holds the node columns,
     * its status, its scheduler assignment and, optionally, its FOS and virtual-access values.
     * Everything is read with one joined query, and the per-node related rows are then picked out
     * of the returned data object. Errors are logged, and the nodes collected so far are returned.
     */
    public static ArrayList<Map<String, Object>> getNodeDetails(Criteria criteria, boolean useCachedPersistence, boolean includeNodeDetails) {
        ArrayList<Map<String, Object>> nodeDetails = new ArrayList<Map<String, Object>>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));
            Join join = new Join("ADSClusterNodeDetails", "ADSClusterNodeStatus", new String[]{"NODE_ID"}, new String[]{"NODE_ID"}, 1);
            selectQuery.addJoin(join);
            // FOS data is joined only when the caller asks for full details and both access mode
            // and clustering are enabled. The same condition is checked again when the maps are
            // built, so the keys match the join.
            if (includeNodeDetails && ClusterUtil.isAccessModeEnabled() && ClusterUtil.isClusteringEnabled()) {
                Join join2 = new Join("ADSClusterNodeDetails", "ADSClusterFosDetails", new String[]{"NODE_ID"}, new String[]{"NODE_ID"}, 1);
                selectQuery.addJoin(join2);
            }
            Join join3 = new Join("ADSClusterNodeDetails", "ADSClusterSchedulerConfig", new String[]{"NODE_ID"}, new String[]{"NODE_ID"}, 1);
            selectQuery.addJoin(join3);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn("ADSClusterNodeDetails", "NODE_ID", true));
            if (criteria != null) {
                // The criteria may name joined tables. For example, getSchedulerNodeName filters
                // on ADSClusterSchedulerConfig.IS_SERVING, which keeps only the serving scheduler
                // node.
                selectQuery.setCriteria(criteria);
            }
            DataObject dO;
            // The cached read-only persistence serves frequent reads such as the scheduler-name
            // lookups. The direct DataAccess path reads current table contents.
            if (useCachedPersistence) {
                dO = CommonUtil.getCachedPersistence().get(selectQuery);
            } else {
                dO = DataAccess.get(selectQuery);
            }
            Iterator iterator = dO.getRows("ADSClusterNodeDetails");
            while (iterator.hasNext()) {
                Row nodeDetailsRow = (Row) iterator.next();
                HashMap<String, Object> node = new HashMap<String, Object>();
                node.put("NODE_ID", nodeDetailsRow.get("NODE_ID"));
                node.put("NODE_NAME", nodeDetailsRow.get("NODE_NAME"));
                node.put("NODE_DISPLAY_NAME", nodeDetailsRow.get("NODE_DISPLAY_NAME"));
                node.put("NODE_PROTOCOL", nodeDetailsRow.get("NODE_PROTOCOL"));
                node.put("NODE_IP", nodeDetailsRow.get("NODE_IP"));
                node.put("NODE_PORT", nodeDetailsRow.get("NODE_PORT"));
                node.put("IS_FILE_WATCHER_NODE", nodeDetailsRow.get("IS_FILE_WATCHER_NODE"));
                node.put("IS_PRIMARY", nodeDetailsRow.get("IS_PRIMARY"));
                Long nodeId = (Long) nodeDetailsRow.get("NODE_ID");
                Criteria clusterNodeStatusCriteria = new Criteria(Column.getColumn("ADSClusterNodeStatus", "NODE_ID"), nodeId, QueryConstants.EQUAL);
                Row clusterNodeStatusRow = dO.getRow("ADSClusterNodeStatus", clusterNodeStatusCriteria);
                node.put("STATUS", clusterNodeStatusRow.get("STATUS"));
                node.put("DESCRIPTION", clusterNodeStatusRow.get("DESCRIPTION"));

                Criteria clusterScheduleConfigCriteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "NODE_ID"), nodeId, QueryConstants.EQUAL);
                Row clusterScheduleConfigRow = dO.getRow("ADSClusterSchedulerConfig", clusterScheduleConfigCriteria);

                // A scheduler config row marks the node as a scheduler failover candidate.
                // IS_SCHEDULER_NODE then carries that row's IS_SERVING value, and nodes without a
                // row get no IS_SCHEDULER_NODE key.
                if(clusterScheduleConfigRow != null){
                    node.put("IS_SCHEDULER_NODE", clusterScheduleConfigRow.get("IS_SERVING"));
                    node.put("SCHEDULER_PRIORITY", clusterScheduleConfigRow.get("PRIORITY"));
                    node.put("IS_SCHEDULER_FAILOVER_NODE", true);
                } else {
                    node.put("IS_SCHEDULER_FAILOVER_NODE", false);
                }

                if (includeNodeDetails && ClusterUtil.isAccessModeEnabled() && ClusterUtil.isClusteringEnabled()) {
                    Criteria clusterFOSDetailsCriteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL);
                    Row clusterFOSDetailsRow = dO.getRow("ADSClusterFosDetails", clusterFOSDetailsCriteria);
                    // Likewise, having a FOS row marks the node as an LB failover node and copies
                    // its serving flag, priority, counter and takeover state.
                    if(clusterFOSDetailsRow != null){
                            node.put("IS_LB_SERVING_NODE", clusterFOSDetailsRow.get("IS_SERVING"));
                            node.put("PRIORITY", clusterFOSDetailsRow.get("PRIORITY"));
                            node.put("FAILOVER_COUNTER", clusterFOSDetailsRow.get("COUNTER"));
                            node.put("IS_TAKEOVER_FAILED", clusterFOSDetailsRow.get("IS_TAKEOVER_FAILED"));
                            node.put("IS_LB_FAILOVER_NODE", true);
                            }
                     else {
                        node.put("IS_LB_FAILOVER_NODE", false);
                    }
                    // The virtual access table is read once per node, and its first row's PROTOCOL
                    // and PORT are copied into every node's map.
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
                nodeDetails.add(node);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage());
        }
        return nodeDetails;
    }

    /**
     * Method to update the row in the particular table
     *
     * @param table table name
     * @param column column name
     * @param value column value
     * @param nodeName node name
     *
     */
    public static void updateRowsWithLongValue(String table, String column, Long value, String nodeName) {
        // Resolves the node id from the name and delegates, so a name that resolves to null
        // updates rows whose NODE_ID matches null.
        ClusterHandler.updateRowsWithLongValue(table, column, value, ClusterUtil.getNodeId(nodeName));
    }
    /**
     * Sets one column to value on the rows of table whose NODE_ID equals nodeId, so table must
     * have a NODE_ID column. Errors are logged and not thrown.
     */
    public static void updateRowsWithLongValue(String table, String column, Long value, Long nodeId) {
        try {
            JSONObject rowsAsJSON = new JSONObject();
            rowsAsJSON.put(column, value);
            Criteria criteria = new Criteria(Column.getColumn(table, "NODE_ID"), nodeId, QueryConstants.EQUAL);
            DBUtil.updateRow(table, criteria, rowsAsJSON);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in updateRowsWithLongValue()", ex);
        }
    }

    /**
     * Method to update the row in the particular table
     *
     * @param table table name
     * @param column column name
     * @param value column value
     * @param nodeName node name
     *
     */
    public static void updateRowsWithBooleanValue(String table, String column, Boolean value, String nodeName) {
        // Boolean counterpart of updateRowsWithLongValue, resolving the node id from the name in
        // the same way.
        try {
            JSONObject rowsAsJSON = new JSONObject();
            rowsAsJSON.put(column, value);
            Criteria criteria = new Criteria(Column.getColumn(table, "NODE_ID"), ClusterUtil.getNodeId(nodeName), QueryConstants.EQUAL);
            DBUtil.updateRow(table, criteria, rowsAsJSON);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in updateRowsWithBooleanValue()", ex);
        }
    }

    /**
     * Inserts a row with the given column, the node's id and PRIORITY one above
     * ClusterUtil.getHighestPriority. The table therefore needs NODE_ID and PRIORITY columns, as
     * ADSClusterFosDetails has. COUNTER is not set here.
     */
    public static void addRowWithBooleanValue(String table, String column, Boolean value, String nodeName) {
        try {
            JSONObject rowsAsJSON = new JSONObject();
            rowsAsJSON.put(column, value);
            rowsAsJSON.put("NODE_ID", ClusterUtil.getNodeId(nodeName));
            rowsAsJSON.put("PRIORITY", ClusterUtil.getHighestPriority() + 1);
            DBUtil.addRow(table, rowsAsJSON);

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in addRowsWithBooleanValue()", ex);
        }
    }

    /**
     * Returns every column of the node's row and, when clustering is enabled, every column of its
     * FOS row in the same map. FOS values overwrite node values with the same column name, for
     * example the shared NODE_ID. An unknown name gives an empty map, or only FOS columns if a FOS
     * row matches a null NODE_ID.
     */
    public static Map<String, Object> getNodeDetails(String nodeName) {
        Map<String, Object> map = new HashMap();
        try {
            Criteria nodeDetailsCriteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeName, QueryConstants.EQUAL);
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

            if (ClusterUtil.isClusteringEnabled()) {
                // The FOS lookup depends on NODE_ID read from the node row above. For an unknown
                // node this is null.
                Criteria fosDetailsCriteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), map.get("NODE_ID"), QueryConstants.EQUAL);
                DataObject fosDetailsDO = CommonUtil.getPersistence().get("ADSClusterFosDetails", fosDetailsCriteria);
                if (!fosDetailsDO.isEmpty()) {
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
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ClusterHandler.getNodeDetails()", ex);
        }
        return map;
    }

    /**
     * Inserts a node row only when no row has the same NODE_NAME. A duplicate name is ignored
     * without an error. NODE_PORT and IS_PRIMARY are required, because getInt and getBoolean throw
     * JSONException when either is missing.
     */
    public static void addNode(JSONObject nodeDetails) throws DataAccessException, JSONException {
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeDetails.optString("NODE_NAME", null), QueryConstants.EQUAL);
        DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
        if (clusterDetailsDO.isEmpty()) {
            Row row = new Row("ADSClusterNodeDetails");
            // The new node takes the config id of the currently configured deployment mode.
            row.set("CONFIG_ID", ClusterHandler.getClusterConfig().get("CONFIG_ID"));
            row.set("NODE_NAME", nodeDetails.optString("NODE_NAME", null));
            row.set("NODE_PORT", nodeDetails.getInt("NODE_PORT"));
            // The display name falls back to the node name when the request has none.
            row.set("NODE_DISPLAY_NAME", nodeDetails.optString("NODE_DISPLAY_NAME", nodeDetails.optString("NODE_NAME", null)));
            row.set("NODE_IP", nodeDetails.optString("NODE_IP", null));
            row.set("NODE_PROTOCOL", nodeDetails.optString("NODE_PROTOCOL", null));
            row.set("IS_PRIMARY", nodeDetails.getBoolean("IS_PRIMARY"));
            // Only a primary node is made the file-watcher node. Secondaries leave the column
            // unset.
            if (nodeDetails.getBoolean("IS_PRIMARY")) {
                row.set("IS_FILE_WATCHER_NODE", nodeDetails.getBoolean("IS_PRIMARY"));
            }
            clusterDetailsDO.addRow(row);
            CommonUtil.getPersistence().add(clusterDetailsDO);
            // A new node starts as RESTARTING, which checkAndUpdateNodeStatus skips until the
            // status changes.
            updateStatus((String) nodeDetails.get("NODE_NAME"), "RESTARTING", "");
        }
    }

    /**
     * Overwrites port, IP, protocol, primary flag and display name on the row with the given
     * NODE_NAME. The row must already exist, because no insert path is taken here.
     */
    public static void updateNodeDetails(Map<String, Object> nodeDetails) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeDetails.get("NODE_NAME"), QueryConstants.EQUAL);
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
     * Changes only NODE_DISPLAY_NAME on an existing node row. Persistence errors propagate to the
     * caller.
     */
    public static void updateDisplayNameDetails(String nodeName, String nodeDisplayName) throws DataAccessException {

        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), nodeName, QueryConstants.EQUAL);
        DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
        Row row = clusterDetailsDO.getRow("ADSClusterNodeDetails", criteria);
        row.set("NODE_DISPLAY_NAME", nodeDisplayName);
        clusterDetailsDO.updateRow(row);
        CommonUtil.getPersistence().update(clusterDetailsDO);

    }

    /**
     * Resolves the node id from the name and delegates to the id-based overload.
     */
    public static void updateStatus(String nodeName, String status, String description) throws DataAccessException {
        updateStatus(ClusterUtil.getNodeId(nodeName), status, description);
    }

    /**
     * Upserts the node's single status row. A missing row is inserted with the given status and
     * description, and an existing row has both overwritten.
     */
    public static void updateStatus(Long nodeId, String status, String description) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeStatus", "NODE_ID"), nodeId, QueryConstants.EQUAL);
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
     * Seeds the tables for the primary node from the PRIMARY entry of getClusterDetails. It adds
     * the node row, marks it ACTIVE and records NODE_NAME in the product details. If the scheduler
     * table is empty, it also adds a serving scheduler row for the primary at priority 0. Both
     * steps are skipped when their rows already exist, so repeated calls do not add duplicates.
     */
    public static void configurePrimaryNodeDetails() throws Exception {
        JSONObject nodeDetails = getClusterDetails();

        Object node = nodeDetails.get("PRIMARY");
        JSONObject primary = ((node instanceof JSONObject) ? (JSONObject) node : new JSONObject((Map) node)); //PRIMARY may be held as a Map instead of a JSONObject

        Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), primary.optString("NODE_NAME", null), QueryConstants.EQUAL);
        DataObject clusterDetailsDO = CommonUtil.getPersistence().get("ADSClusterNodeDetails", criteria);
        if (clusterDetailsDO.isEmpty()) {
            Row row = new Row("ADSClusterNodeDetails");
            row.set("CONFIG_ID", ClusterHandler.getClusterConfig().get("CONFIG_ID"));
            row.set("NODE_NAME", primary.optString("NODE_NAME", null));
            // NODE_PORT and IS_PRIMARY must be present in PRIMARY, or getInt and getBoolean throw
            // and nothing is seeded.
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

        // The emptiness check covers the whole scheduler table, so any existing scheduler row, for
        // any node, prevents this insert.
        DataObject schedulerDetailsDO = CommonUtil.getPersistence().get("ADSClusterSchedulerConfig", (Criteria) null);
        if (schedulerDetailsDO.isEmpty()) {
            Row row = new Row("ADSClusterSchedulerConfig");
            row.set("IS_SERVING", true);
            row.set("PRIORITY", 0);
            // The node id is resolved through ClusterUtil.getPrimaryNodeName, which relies on the
            // primary row existing by this point.
            row.set("NODE_ID", ClusterUtil.getNodeId(ClusterUtil.getPrimaryNodeName()));
            schedulerDetailsDO.addRow(row);
            CommonUtil.getPersistence().add(schedulerDetailsDO);
        }

    }

    /**
     * Resolves the current deployment mode by joining the mapping row to its config type and
     * access mode, read through the cached persistence. The result carries ACCESS_MODE_ID,
     * ACCESS_MODE, CONFIG_TYPE, CONFIG_ID and CONFIG_IMPL. If several mapping rows exist, the last
     * one iterated wins. An empty table gives an empty map, and a failure gives null.
     */
    public static Map<String, Object> getClusterConfig() {
        try {
            Map<String, Object> configDetails = new HashMap<String, Object>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSClusterConfigVsAccessMode"));
            Join join = new Join("ADSClusterConfigVsAccessMode", "ADSClusterConfigType", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1);
            Join join2 = new Join("ADSClusterConfigVsAccessMode", "ADSClusterAccessModes", new String[]{"ACCESS_MODE_ID"}, new String[]{"ACCESS_MODE_ID"}, 1);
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
                Criteria clusterAccessModesCriteria = new Criteria(Column.getColumn("ADSClusterAccessModes", "ACCESS_MODE_ID"), accessModeId, QueryConstants.EQUAL);
                Row clusterAccessModesRow = dO.getRow("ADSClusterAccessModes", clusterAccessModesCriteria);
                configDetails.put("ACCESS_MODE", clusterAccessModesRow.get("ACCESS_MODE"));
                Criteria clusterConfigTypeCriteria = new Criteria(Column.getColumn("ADSClusterConfigType", "CONFIG_ID"), configId, QueryConstants.EQUAL);
                Row clusterConfigTypeRow = dO.getRow("ADSClusterConfigType", clusterConfigTypeCriteria);
                configDetails.put("CONFIG_TYPE", clusterConfigTypeRow.get("CONFIG_TYPE"));
                configDetails.put("CONFIG_ID", clusterConfigTypeRow.get("CONFIG_ID"));
                configDetails.put("CONFIG_IMPL", clusterConfigTypeRow.get("CONFIG_IMPL"));
            }
            return configDetails;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getClusterConfig", ex);
            return null;
        }
    }

    /**
     * Runs the same join on a raw connection instead of the cache and returns only ACCESS_MODE and
     * CONFIG_TYPE. The last row read wins, and null is returned on failure after the connection is
     * closed.
     */
    public static Map<String, Object> getMinimalClusterConfig() {
        Connection conn = null;
        DataSet ds = null;
        try {
            Map<String, Object> configDetails = new HashMap<String, Object>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSClusterConfigVsAccessMode"));
            Join join = new Join("ADSClusterConfigVsAccessMode", "ADSClusterConfigType", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1);
            Join join2 = new Join("ADSClusterConfigVsAccessMode", "ADSClusterAccessModes", new String[]{"ACCESS_MODE_ID"}, new String[]{"ACCESS_MODE_ID"}, 1);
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
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getMinimalClusterConfig", ex);
            return null;
        } finally {
            CommonUtil.closeSilently(conn, ds);
        }
    }

    public static String getStickyCookieName() {
        // Uses the BALANCER_STICKY_COOKIE_NAME param when set. Otherwise the cookie name is
        // "ADSLBCOOKIE_" followed by the product tag name.
        return getClusterParam("BALANCER_STICKY_COOKIE_NAME", "ADSLBCOOKIE_" + CommonUtil.getProductTagName());
    }

    /*
     Get ID for the table ADSClusterConfigVsAccessMode for the current configuration
     */
    protected static Long getAccessModeMappingId() {
        // Returns ACCESS_MODE_MAPPING_ID of the first mapping row, or null when the table is empty
        // or the read fails. This is the same result getClusterConfigMappingId gives.
        try {
            Long accessModeMappingId;
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterConfigVsAccessMode", (Criteria) null);
            if (dataObject.isEmpty()) {
                return null;
            } else {
                Row row = dataObject.getFirstRow("ADSClusterConfigVsAccessMode");
                accessModeMappingId = (Long) row.get("ACCESS_MODE_MAPPING_ID");
                return accessModeMappingId;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            return null;
        }
    }

    /**
     * Links the current mapping row to the reverse proxy id, but only when the link table is
     * empty. An existing link row is left unchanged.
     */
    protected static void addAccessModeVsReverseProxyDetails() throws Exception {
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
    
    /**
     * Returns true only when this node's NODE_ID equals the NODE_ID of the first FOS row whose
     * IS_SERVING is true. It is false when no row is serving or the current node has no node row.
     * If several rows are serving, only the first one is compared.
     */
    public static boolean IsServingReverseProxyNode() {
		boolean isServing=false;
		Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "IS_SERVING"), true,QueryConstants.EQUAL);
		Row row = DBUtil.getFirstRow("ADSClusterFosDetails", criteria);
		if(row != null) {
        	Long servingNodeId= (Long) row.get("NODE_ID");
        	Criteria currNodeCriteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), ClusterUtil.getCurrNodeName(),QueryConstants.EQUAL);
        	Row currentNodeRow = DBUtil.getFirstRow("ADSClusterNodeDetails", currNodeCriteria);
        	if(currentNodeRow != null) {
            	isServing = servingNodeId.longValue() == ((Long) currentNodeRow.get("NODE_ID")).longValue();
        	}
		}
		
		return isServing;
	}
    
    /**
     * Set cluster params
     * 
     * @param key
     * @param value
     */
    public static void setClusterParam(String key, String value) {
        // Upserts one parameter by name: a missing row is added and an existing row has its value
        // replaced. Both branches end in the same update call on the data object. Only
        // DataAccessException is caught and logged.
        Criteria criteria1 = new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), key, QueryConstants.EQUAL);

        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterParams", criteria1);
            Row row = null;
            if (dataObject.isEmpty()) {
                row = new Row("ADSClusterParams");
                row.set("PARAM_NAME", key);
                row.set("PARAM_VALUE", value);
                dataObject.addRow(row);
            } else {
                row = dataObject.getFirstRow("ADSClusterParams");
                row.set("PARAM_VALUE", value);
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (DataAccessException ex) {
            logger.log(Level.INFO, "Exception in setClusterParam", ex);
        }
    }
    
    /**
     * Get Cluster param
     * 
     * @param key
     * @return 
     */
    public static String getClusterParam(String key) {
        // Reads through the cached persistence by default.
        return getClusterParam(true, key);
    }
    /**
     * Get Cluster param
     * 
     * @param useCachedData
     * @param key
     * @return 
     */
    public static String getClusterParam(boolean useCachedData, String key) {
        // Returns PARAM_VALUE of the first row named key, or null when the name is absent or the
        // read fails. Passing false reads through DataAccess instead of the cached persistence.
        try {
            Criteria criteria1 = new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), key, QueryConstants.EQUAL);
            DataObject dataObject;
            if(useCachedData){
                dataObject = CommonUtil.getCachedPersistence().get("ADSClusterParams", criteria1);
            }
            else {
                dataObject = DataAccess.get("ADSClusterParams", criteria1);
            }
            if (dataObject.isEmpty()) {
                return null;
            } else {
                Row row = dataObject.getFirstRow("ADSClusterParams");
                return (String) row.get("PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in getClusterParam", ex);
            return null;
        }
    }

    /**
     * Get Cluster param
     * @param key
     * @param defaultValue
     * @return 
     */
    public static String getClusterParam(String key, String defaultValue) {
        // A stored value is returned as is, even when empty. Only a missing parameter falls back
        // to defaultValue.
        String val = getClusterParam(key);
        return (val != null ? val : defaultValue);
    }
    /**
     * A value that does not parse as a long is logged and replaced by defaultValue, the same as a
     * missing one. For example, "abc" with default 30 gives 30.
     */
    public static Long getClusterParam(String key, Long defaultValue) {
        Long val = null;
        try {
            String param = getClusterParam(key);
            if(param != null){
                val = Long.parseLong(param);
            }
        } catch (Exception e) {
            logger.info("Parsing exception while fetching cluster param " + e.getMessage());
        }
        return (val != null ? val : defaultValue);
    }
    
    /**
     * Boolean.parseBoolean accepts only "true", ignoring case. Any other stored text, such as
     * "yes" or "1", gives false rather than the default.
     */
    public static Boolean getClusterParam(String key, Boolean defaultValue){
        String paramValue = getClusterParam(key);
        return (paramValue != null ? Boolean.parseBoolean(paramValue) : defaultValue);
    }
    
    /**
     * 0 doubles as "not set", so a stored "0" also returns defaultValue. For example, "0" with
     * default 5 gives 5, and "abc" with default 5 also gives 5.
     */
    public static int getClusterParam(String key, int defaultValue){
        int val = 0;
        try {
            String param = getClusterParam(key);
            if(param != null){
                val = Integer.parseInt(param);
            }
        } catch (Exception e) {
            logger.info("Parsing exception while fetching cluster param " + e.getMessage());
        }
        return (val != 0) ? val : defaultValue;
    }

    /**
     * Returns CONFIG_IMPL of the first enabled config type, or null when no type is enabled.
     * getClusterDetails uses this to override its default class.
     */
    public static String getClusterImpl() {
        String classImpl = null;
        Criteria criteria = new Criteria(Column.getColumn("ADSClusterConfigType", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
        Row row = DBUtil.getFirstRow("ADSClusterConfigType", criteria, false);
        if(row != null){
            classImpl = (String) row.get("CONFIG_IMPL");
        }

        return classImpl;
    }

    /**
     * Method to get the cluster configuration for reverse proxy server
     *
     * @param criteria
     * @return
     */
    public static JSONArray getReverseProxyDetails(Criteria criteria) {

        // Returns one JSON object per reverse proxy node, joined with its proxy record and ordered
        // by PROXY_NODE_ID. The read runs on a raw connection outside the caller's suspended
        // transaction. Unlike most readers here, it returns null rather than an empty array on
        // failure.
        Connection conn = null;
        DataSet ds = null;
        Transaction tx = null;
        JSONArray configArr = new JSONArray();
        JSONObject configDetails;
        try {
            tx = DataAccess.getTransactionManager().suspend();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSStandaloneReverseProxyNodes"));
            Join join = new Join("ADSStandaloneReverseProxyNodes", "ADSStandaloneReverseProxyDetails", new String[]{"PROXY_ID"}, new String[]{"PROXY_ID"}, 1);
            query.addJoin(join);
            if (criteria != null) {
                query.setCriteria(criteria);
            }

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSStandaloneReverseProxyNodes", "PROXY_NODE_ID", true));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);
            while (ds.next()) {
                configDetails = new JSONObject();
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
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in fetching getReverseProxyDetails()", ex);
            return null;
        } finally {
            CommonUtil.closeSilently(conn, ds);
            try {
                if (tx != null) {
                    DataAccess.getTransactionManager().resume(tx);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
            }
        }
        return configArr;
    }



    /**
     * Method to get the cluster configuration for reverse proxy server
     *
     * @param criteria
     * @return
     */
    public static JSONArray getMinimalReverseProxyDetails(Criteria criteria) {

        // Same join as getReverseProxyDetails, ordered by ID and shaped for display. It adds
        // formatted next and last sync times, the per-node access key and the STATUS column. Any
        // failure, including an unparsable time, makes the whole call return null.
        Connection conn = null;
        DataSet ds = null;
        Transaction tx = null;
        JSONArray configArr = new JSONArray();
        JSONObject configDetails;
        try {
            tx = DataAccess.getTransactionManager().suspend();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSStandaloneReverseProxyNodes"));
            Join join = new Join("ADSStandaloneReverseProxyNodes", "ADSStandaloneReverseProxyDetails", new String[]{"PROXY_ID"}, new String[]{"PROXY_ID"}, 1);
            query.addJoin(join);
            if (criteria != null) {
                query.setCriteria(criteria);
            }

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSStandaloneReverseProxyNodes", "ID", true));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);
            while (ds.next()) {
                configDetails = new JSONObject();
                configDetails.put("PROXY_SERVER_IP", ds.getValue("PROXY_SERVER_IP"));
                configDetails.put("BUILD_NUMBER", ds.getValue("BUILD_NUMBER"));
                // The next run time of the ReverseProxyScheduler job is read once per row. Its
                // text form must match yyyy-MM-dd HH:mm:ss, and it is rewritten as dd MMM yyyy
                // hh:mm a.
                Object scheduleTime = SchedulerUtil.getScheduleTime(SchedulerUtil.getScheduleID("ReverseProxyScheduler"));
                String nextSyncTime = scheduleTime.toString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                Date date1 = sdf.parse(nextSyncTime);
                String nextSyncTime1 = sdf2.format(date1);
                configDetails.put("NEXT_SYNC_TIME", nextSyncTime1);
                // LAST_SYNC_TIME is read as epoch milliseconds. A null or non-numeric value throws
                // and ends the call. Both formats use the JVM's default time zone and locale.
                Date date = new Date(Long.parseLong(ds.getValue("LAST_SYNC_TIME").toString()));
                String formattedDate = sdf2.format(date);
                configDetails.put("LAST_SYNC_TIME", formattedDate);
                Object proxyNodeId = ds.getValue("PROXY_NODE_ID");
                configDetails.put("PROXY_NODE_ID", proxyNodeId);
                configDetails.put("ACCESS_KEY", ReverseProxyHandler.getAccessKey(String.valueOf(proxyNodeId)));
                configDetails.put("ID", ds.getValue("ID"));
                configDetails.put("ACCESS_HOST", ds.getValue("ACCESS_HOST"));
                configDetails.put("PROXY_PORT", ds.getValue("PROXY_PORT"));
                configDetails.put("PROXY_PROTOCOL", ds.getValue("PROXY_PROTOCOL"));
                configDetails.put("IS_SYNC_ENABLED", ds.getValue("IS_SYNC_ENABLED"));
                configDetails.put("STATUS", ds.getValue("STATUS"));
                configArr.put(configDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in fetching getMinimalReverseProxyDetails()", ex);
            return null;
        } finally {
            CommonUtil.closeSilently(conn, ds);
            try {
                if (tx != null) {
                    DataAccess.getTransactionManager().resume(tx);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
            }
        }
        return configArr;
    }


    /**
     * Add the FOS details entry if node is not added
     *
     * @param nodes - JSONArray of all nodes details
     */
    public static void addFOSDetails(JSONArray nodes) {
        // A null array is rejected at once. Each element must be a JSON object and is passed to
        // the single-node overload, which swallows its own errors.
        if (nodes == null) {
            throw new IllegalArgumentException("Invalid node details");
        }
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject details = nodes.getJSONObject(i);
            addFOSDetails(details);
        }
    }

    /**
     * Adds the FOS details entry if node is not added
     *
     * @param nodeDetails -JSON details of node
     */
    public static void addFOSDetails(JSONObject nodeDetails) {
        // Only primary nodes and nodes flagged IS_LB_FAILOVER_NODE get a FOS row, and only when
        // they have none yet. The primary is added serving at priority 0. Others are added
        // non-serving, one above the current highest priority. A missing IS_PRIMARY key makes
        // getBoolean throw, which is logged and adds nothing.
        try {
            Long nodeId = ClusterUtil.getNodeId((String) nodeDetails.get("NODE_NAME"));
            if (nodeDetails.getBoolean("IS_PRIMARY") || nodeDetails.optBoolean("IS_LB_FAILOVER_NODE", false)) {
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL);
                DataObject lBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", criteria);
                if (lBDetailsDo.isEmpty()) {
                    Row row = new Row("ADSClusterFosDetails");
                    row.set("NODE_ID", nodeId);
                    row.set("IS_SERVING", Boolean.valueOf(nodeDetails.optBoolean("IS_PRIMARY", false)));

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
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addFOSDetails", ex);
        }
    }

    /**
     *
     * @return JSONObject of virtual access config details like Port, protocol
     * etc.,
     */
    public static JSONObject getVirtualAccessConfig() {
        // Joins the serving node's FOS row through the config mapping to the virtual access
        // settings, and returns the node address fields plus the virtual port, protocol, host name
        // and status. VIRTUAL_IP is included only in SAME_SUBNET mode. With no serving node the
        // object is empty. If several rows match, the last one read wins.
        Connection conn = null;
        DataSet ds = null;
        Transaction tx = null;
        JSONObject configDetails = new JSONObject();
        try {
            tx = DataAccess.getTransactionManager().suspend();

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));
            Join joinFosDetails = new Join("ADSClusterNodeDetails", "ADSClusterFosDetails", new String[]{"NODE_ID"}, new String[]{"NODE_ID"}, 1);
            query.addJoin(joinFosDetails);
            Join joinConfigVsAccessMode = new Join("ADSClusterNodeDetails", "ADSClusterConfigVsAccessMode", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1);
            query.addJoin(joinConfigVsAccessMode);

            Join joinVirtualAccessConfig = new Join("ADSClusterConfigVsAccessMode", "ADSClusterVirtualAccessConfig", new String[]{"ACCESS_MODE_MAPPING_ID"}, new String[]{"ACCESS_MODE_MAPPING_ID"}, 1);
            query.addJoin(joinVirtualAccessConfig);
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "IS_SERVING"), Boolean.TRUE, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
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
                if (ClusterUtil.getAccessMode() != null) {
                    if (ClusterUtil.getAccessMode().equals("SAME_SUBNET")) {
                        configDetails.put("VIRTUAL_IP", ds.getValue("VIRTUAL_IP"));
                    }
                }
                configDetails.put("PROTOCOL", ds.getValue("PROTOCOL"));
                configDetails.put("STATUS", ds.getValue("STATUS"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getVirtualAccessConfig",ex);
        } finally {
            CommonUtil.closeSilently(conn, ds);
            try {
                if (tx != null) {
                    DataAccess.getTransactionManager().resume(tx);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
            }
        }
        return configDetails;
    }

    /**
     * Maps the first virtual access row to the TP_HOST_NAME, TP_PORT and TP_PROTOCOL keys. When
     * the table is empty or the read fails, the object is empty.
     */
    public static JSONObject getTPAccessConfig() {
        JSONObject configDetails = new JSONObject();
        try {
            Row virtualAccessConfig = DBUtil.getFirstRow("ADSClusterVirtualAccessConfig", (Criteria) null);

            if(virtualAccessConfig != null){
                configDetails.put("TP_HOST_NAME", virtualAccessConfig.get("VIRTUAL_HOST_NAME"));
                configDetails.put("TP_PORT", virtualAccessConfig.get("PORT"));
                configDetails.put("TP_PROTOCOL", virtualAccessConfig.get("PROTOCOL"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getTPAccessConfig", ex);
        }
        return configDetails;
    }

    /**
     * Saves third-party access settings only on the primary node and only when the request did not
     * arrive through the virtual URL. Otherwise it returns the "modify only on primary" error. The
     * request carries its resource bundle under RESOURCE_BUNDLE and its settings as JSON text
     * under CONFIG.
     */
    public static JSONObject updateThirdPartyConfig(JSONObject request) {
        ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
        JSONObject status = new JSONObject();
        try {
            if(ClusterUtil.isPrimaryNode() && !request.optBoolean("IS_VIRTUAL_URL")){
                // A missing CONFIG becomes "{}". getJSONObject then throws for the absent
                // TP_ACCESS_CONFIG, and the error is returned as eSTATUS.
                JSONObject config = new JSONObject(request.optString("CONFIG", (new JSONObject()).toString()));
                AccessModeHandler.updateAccessModeDetailsForThirdParty(config.getJSONObject("TP_ACCESS_CONFIG"));
                status.put("sSTATUS", rb.getString("ads.cluster.tp_config.update_success"));
            }
            else {
                status.put("eSTATUS", rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in updateThirdPartyConfig()", ex);
            try {
                String error = ClusterUtil.resolveException(ex, "Unknown error occurred");
                status.put("eSTATUS", error);
            } catch (JSONException ex1) {
                logger.log(Level.INFO, "Exception in updateThirdPartyConfig()", ex1);
            }
        }
        return status;
    }

    /**
     *
     * @return Scheduler node name
     */
    public static String getSchedulerNodeName() {
        // Selects the node whose scheduler row is serving, using the cached read without FOS
        // details. With several matches, the lowest NODE_ID wins because of the sort order.
        // Returns null when none is found or the read fails.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), Boolean.TRUE, QueryConstants.EQUAL);
            ArrayList<Map<String, Object>> nodeDetails = getNodeDetails(criteria, true, false);
            Map<String, Object> schedulerNodeDetails = (! nodeDetails.isEmpty()) ? nodeDetails.get(0) : null;
            
            if (schedulerNodeDetails == null) {
                return null;
            } else {
                return (String) schedulerNodeDetails.get("NODE_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getSchedulerNodeName()", ex);
        }
        return null;
    }
    
    
    public static String getConfiguredSchedulerNodeDisplayName(){
        try {
            // Priority 0 identifies the configured scheduler node, as set up by
            // configurePrimaryNodeDetails and migrateLoadBalancingToUpdatedFlow. The method
            // returns that node's display name whether or not it is serving now.
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "PRIORITY"), 0, QueryConstants.EQUAL);
            ArrayList<Map<String, Object>> nodeDetails = getNodeDetails(criteria, true, false);
            Map<String, Object> schedulerNodeDetails = (! nodeDetails.isEmpty()) ? nodeDetails.get(0) : null;
            if (schedulerNodeDetails == null) {
                return null;
            } else {
                return (String) schedulerNodeDetails.get("NODE_DISPLAY_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getConfiguredSchedulerNodeDisplayName()", ex);
        }
        return null;
    }

    public static String getActiveSchedulerNodeDisplayName() {
        try {
            // Same filter as getSchedulerNodeName, but returns the display name of the node
            // currently serving as scheduler.
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterSchedulerConfig", "IS_SERVING"), Boolean.TRUE, QueryConstants.EQUAL);
            ArrayList<Map<String, Object>> nodeDetails = getNodeDetails(criteria, true, false);
            Map<String, Object> schedulerNodeDetails = (! nodeDetails.isEmpty()) ? nodeDetails.get(0) : null;
            if (schedulerNodeDetails == null) {
                return null;
            } else {
                return (String) schedulerNodeDetails.get("NODE_DISPLAY_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getActiveSchedulerNodeDisplayName()", ex);
        }
        return null;
    }

    /**
     * Method to get the list of all the host-name of the reverse proxy server
     *
     * @return List
     */
    protected static List<String> getAllProxyServerHostNames() {
        // Collects PROXY_SERVER_IP from every reverse proxy node row. On failure it returns the
        // names gathered so far.
        List<String> hostNames = new ArrayList();
        try {
            Iterator rows = DBUtil.getRows("ADSStandaloneReverseProxyNodes", (Criteria) null);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                hostNames.add((String) row.get("PROXY_SERVER_IP"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in getAllProxyServerHostNames", ex);
        }
        return hostNames;
    }

    /*
     * Method to set the latest build number while updating the primary node.
     * The value is stored only when this node is an enabled cluster primary.
     */
    public static void setClusterPrimaryUpdatedBuildNo(int buildNo) throws DataAccessException {
        // Records the build number only when the product details mark this node as both
        // cluster-enabled and cluster primary. The parameter row is written directly through
        // DataAccess and not through setClusterParam.
        if ("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED", null)) && "true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY", null))) {
            logger.log(Level.INFO, "Since this is a primary node, updating latest build number{0}", buildNo);
            DataObject dataObject = DataAccess.get("ADSClusterParams", new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), "CLUSTER_PRIMARY_UPDATED_BUILD_NO", QueryConstants.EQUAL));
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
     * Method to get the build number of the cluster that is updated recently
     * using the primary node
     * 
     * @return build number
     */
    public static int getClusterPrimaryUpdatedBuildNumber() {
        // Returns 0 when the parameter is absent or its value does not parse as an int.
        int buildNo = 0;
        try {
            DataObject dataObject = DataAccess.get("ADSClusterParams", new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), "CLUSTER_PRIMARY_UPDATED_BUILD_NO", QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("ADSClusterParams");
                buildNo = Integer.valueOf((String) row.get("PARAM_VALUE"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return buildNo;
    }
	
    /**
     * Method to get the node name for the specified host & port
     *
     * @param host
     * @param port
     * @return
     */
    public static String getNodeName(String host, int port) {
        // Finds the node by exact NODE_IP and NODE_PORT match through the cached persistence.
        // Returns an empty string, not null, when no node matches or the lookup fails.
        try {
            ReadOnlyPersistence pers = CommonUtil.getCachedPersistence();
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_IP"), host, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_PORT"), port, QueryConstants.EQUAL));
            DataObject dataObject = pers.get("ADSClusterNodeDetails", criteria);
            if (dataObject.isEmpty()) {
                return "";
            } else {
                Row row = dataObject.getFirstRow("ADSClusterNodeDetails");
                return (String) row.get("NODE_NAME");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in getting node name for host:" + host + ", port:" + port, ex);
            return "";
        }
    }

    public static JSONArray getAvailableDeploymentModes() {
        JSONArray deploymentModes = new JSONArray();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSClusterConfigType", (Criteria) null);
            // Rows are sorted in memory by CONFIG_ID ascending, so modes are listed in id order.
            dataObject.sortRows("ADSClusterConfigType", new SortColumn[]{new SortColumn(new Column("ADSClusterConfigType", "CONFIG_ID"), true)});
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("ADSClusterConfigType");
                if (rows != null) {
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        deploymentModes.put(row.get("CONFIG_TYPE"));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAvailableDeploymentModes()", e);
        }
        return deploymentModes;
    }

    public static JSONArray getAvailableAccessModes() {
        JSONArray accessModes = new JSONArray();
        try {
            // Access modes are listed in the order DBUtil.getRows returns them, with no sorting
            // applied.
            Iterator rows = DBUtil.getRows("ADSClusterAccessModes", (Criteria) null);
            if (rows != null) {
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    accessModes.put(row.get("ACCESS_MODE"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getAvailableAccessModes()", e);
        }

        return accessModes;
    }

    public static ADSCustomDispatchStrategy getClusterCustomDispatchStrategyListenerImpl() {
        // With no default class, the result is null unless the LB_CUSTOM_DISPATCH_STRATEGY product
        // param names a loadable class. A null result is not cached, so each call repeats the
        // lookup.
        return (ADSCustomDispatchStrategy) getObject("LB_CUSTOM_DISPATCH_STRATEGY", null, DispatchingStrategy.class.getCanonicalName());
    }
    
    public static StrategyDetails getClusterDispatchStrategyDetails() {
        // Falls back to StrategyDetailsImpl when the product param is unset.
        return (StrategyDetails) getObject("LB_DISPATCH_STRATEGY_DETAILS", StrategyDetailsImpl.class.getName(), StrategyDetails.class.getCanonicalName());
    }

    public static LoadBalancerPreCheck getLBPrecheckInterface() {
        return (LoadBalancerPreCheck) getObject("LB_PRE_CHECK_IMPL", null, LoadBalancerPreCheck.class.getCanonicalName());
    }

    public static LoadBalancerPrePostConfig getLBPrePostConfigInterface() {
        // This hook has a default implementation class, so modifyDeploymentMode can call it
        // without a null check.
        return (LoadBalancerPrePostConfig) getObject("LB_PRE_POST_CONFIG_IMPL", "com.calvodex.ads.fw.clustering.impl.DefaultPrePostConfigImpl", LoadBalancerPrePostConfig.class.getCanonicalName());
    }

    public static LoadBalancerPostAction getLBPostAction() {
        return (LoadBalancerPostAction) getObject("LB_POST_ACTION_IMPL", null, LoadBalancerPostAction.class.getCanonicalName());
    }
    
    public static LoadBalancerSyncAction getLBSyncAction() {
        return (LoadBalancerSyncAction) getObject("LB_SYNC_ACTION_IMPL", null, LoadBalancerSyncAction.class.getCanonicalName());
    }
    
    
    
    /**
     * Method to load the classes for implementing various interfaces
     *
     * @param implName product param holding the implementation class name
     * @param defaultClass default implementation class name
     * @param interfaceName interface the implementation must satisfy
     * @return Object of any implementation
     */
    private static Object getObject(String implName, String defaultClass, String interfaceName) {
        // Looks up the implementation in the cache by param name. Otherwise it reads the class
        // name from the product params (or defaultClass) and loads it through
        // WhitelistedReflectionHandler, checked against interfaceName. It instantiates the class
        // and caches the instance, so every caller shares one instance per param name. Any failure
        // returns null without caching, so later calls try again.
        try {
            if (objCache.has(implName)) {
                return objCache.get(implName);
            }
            String implClass = CommonUtil.getProductParamValue(implName, defaultClass);
            Object newInstance = new WhitelistedReflectionHandler().forName(implClass, "", interfaceName).newInstance();
            objCache.put(implName, newInstance);
            return newInstance;
        } catch (Exception ex) {
            //skipping exception, it may happen when the implementation class is not defined
        }

        return null;
    }


    /**
     * Method to get the custom message listener object
     *
     * @throws JSONException
     * @return
     */
    public static ClusterMessageListener getClusterMessageListenerImpl() throws JSONException {
        // With no default class, this yields null unless the CLUSTER_MESSAGE_LISTENER param names
        // a loadable class.
        return (ClusterMessageListener) getObject("CLUSTER_MESSAGE_LISTENER", null, ClusterMessageListener.class.getCanonicalName());
    }

    public static ClusteringInterface getClusterClassImpl() {
        return (ClusteringInterface) getObject("CLUSTERING_CLASS", null, ClusteringInterface.class.getCanonicalName());
    }

    /**
     * Removes existing HA configuration and restarts the product on success.
     * 
     * @param request
     * @param rb
     * @return JSONObject
     */
    public static JSONObject removeExistingHAConfiguration(HttpServletRequest request, ADSResourceBundle rb) {
        // Turns off the legacy HA setup by saving its settings with STATUS "false". Port and
        // protocol come from the master settings and are used for both master and slave. The
        // product is restarted only when the formatted result is a success. Returns null if
        // anything fails before the response is built.
        JSONObject responseJson = null;
        try {
            String productName = CommonUtil.getProductName();
            JSONObject masterSettings = HAAPI.getInstance().getMasterSettings(request, productName);
            JSONObject settings = new JSONObject();
            settings = HAHandler.getSettings(productName);
            // The casts require PORT to be an Integer and PROTOCOL a String. Any other type throws
            // and is only logged.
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
            if (responseJson.has("sSTATUS")) {
                logger.log(Level.INFO, "Going to restart the product after removing HA configuration.");
                WrapperHandler.restartAndReturn();
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in removeExistingHAConfiguration() " + ex);
        }

        return responseJson;
    }
    
    /**
     * Returns formatted message while removing HA Configuration
     * 
     * @param response
     * @param rb
     * @return JSONObject
     */
    public static JSONObject getFormattedResponse(JSONObject response, ADSResourceBundle rb) {
        JSONObject responseJson = new JSONObject();
        String status = null;
        try {
            status = response.optString("MESSAGE");
            // Translates the HA layer's message into a resource key. "configured" or "disabled"
            // becomes the existing-HA-removed text. "not running as service" uses CLUSTER_MESSAGE
            // as the key. "not disabled" with the slave down becomes the restart-slave text. Any
            // other MESSAGE is used as the key unchanged.
            if (status.equals("ads_admin_product_settings_ha_settings_configured") || (status.equals("ads_admin_product_settings_ha_settings_disabled"))) {
                status = "ads.cluster.client.status.loading.existing_ha_removed";
            } else if (status.equals("ads_admin_product_settings_ha_not_running_as_service")) {
                status = response.optString("CLUSTER_MESSAGE");
            } else if (status.equals("ads_admin_product_settings_ha_settings_not_disabled") && response.optString("CLUSTER_MESSAGE").equals("ads_admin_product_settings_ha_slave_down")) {
                status = "ads_admin_product_settings_ha_restart_slave";
            }

            // The product name is substituted as argument {0}. A STATUS of "error" files the text
            // under eSTATUS, and anything else under sSTATUS. A failure leaves the object empty.
            responseJson.put((response.optString("STATUS").equals("error") ? "eSTATUS":"sSTATUS"), MessageFormat.format(rb.getString(status),
                                                                                                                CommonUtil.getProductName()));
        } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception in getFormattedResponse() " + e);
        }
        
        return responseJson;
    }
    /**
     * Modifies the current deployment mode to the given access mode
     *
     * @param request
     * @param switchTPDeploymentMode
     * @return
     */
    public static JSONObject modifyDeploymentMode(JSONObject request, boolean switchTPDeploymentMode) {
        // Entry point for changing the deployment mode, the access mode or only the access values.
        // It is allowed only on the primary, with no accessGateway key and not through the virtual
        // URL. The request carries its resource bundle under RESOURCE_BUNDLE, its settings as JSON
        // text under CONFIG and the local address under REQUEST_LOCAL_ADDRESS. Errors end up as
        // eSTATUS through resolveException.
        ADSResourceBundle rb = (ADSResourceBundle) request.get("RESOURCE_BUNDLE");
        JSONObject status = new JSONObject();
        try {
            if (ClusterUtil.isPrimaryNode() && ((request.optString("accessGateway", null) == null) && !request.optBoolean("IS_VIRTUAL_URL"))) {

                // When FORCE_INSTALL_AS_SERVICE is set, the node must be both installed and
                // launched as a service before anything is changed.
                if (getClusterParam("FORCE_INSTALL_AS_SERVICE", false)) {
                    if (!WrapperUtil.isInstalledAsService()) {
                        status.put("eSTATUS", rb.getString("ads.cluster.precheck.install_as_service"));
                        return status;
                    } else if (!WrapperManager.isLaunchedAsService()) {
                        status.put("eSTATUS", rb.getString("ads.cluster.precheck.launch_as_service"));
                        return status;
                    }
                }

                JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
                JSONObject oldAccessUrl = CommonUtil.getAccessUrlAsJSON();
                // Switching to third-party mode sets both CONFIG_TYPE and ACCESS_MODE to
                // EXTERNAL_CONFIGURATION with an empty ACCESS_CONFIG, and skips the prechecks.
                if (switchTPDeploymentMode) {
                    JSONObject clusterConf = new JSONObject();
                    clusterConf.put("CONFIG_TYPE", "EXTERNAL_CONFIGURATION");
                    clusterConf.put("ACCESS_MODE", "EXTERNAL_CONFIGURATION");
                    config.put("CLUSTER_CONF", clusterConf);
                    config.put("ACCESS_CONFIG", new JSONObject());
                    status = switchDeploymentMode(config, rb, null, true);
                } else {
                    // A changed deployment or access mode needs the full switch. Changed port or
                    // address values alone are applied in place. A request that changes nothing is
                    // rejected with an error asking for a change first.
                    if (isDeploymentModeModified(config) || isAccessModeModified(config)) {
                        status = switchDeploymentMode(config, rb, request.optString("REQUEST_LOCAL_ADDRESS"), false);
                    } else if (isAccessConfigValuesModified(config)) {
                        logger.log(Level.INFO, "Access config values are modified. Updating the values.");
                        updateAccessConfigValues(config, rb, request.optString("REQUEST_LOCAL_ADDRESS"));
                        status.put("sSTATUS", rb.getString("ads.cluster.successfully_switched"));
                    } else {
                        status.put("eSTATUS", rb.getString("ads.cluster.client.status.failure.modify_before_updating"));
                    }
                }
                // The post hooks run only on sSTATUS. A reverse-proxy switch whose sync partly
                // failed returns wSTATUS and skips them.
                if (status.has("sSTATUS")) {
                    String hostName;
                    if(! switchTPDeploymentMode){
                        JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");

                        hostName = accessConfig.optString("VIRTUAL_HOST_NAME", null);
                        // The new host is the virtual host name, or the virtual IP when no host
                        // name is given. The hook is told whether it differs from the SERVER_NAME
                        // of the access URL captured before the change.
                        hostName = ((hostName == null || hostName.isEmpty()) ? accessConfig.optString("VIRTUAL_IP") : hostName);
                    }
                    else {
                        hostName = config.getJSONObject("TP_ACCESS_CONFIG").optString("TP_HOST_NAME");
                    }
                    getLBPrePostConfigInterface().postModifyDeploymentMode(! oldAccessUrl.optString("SERVER_NAME").equals(hostName));
                    // The SKIP_TAKEOVER_FAILURE_MAIL parameter is cleared after every successful
                    // change.
                    ClusterUtil.removeClusterParam("SKIP_TAKEOVER_FAILURE_MAIL");
                }
            } else {
                status.put("eSTATUS", rb.getString("ads.cluster.precheck.cluster_modify_only_primary"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in modifyDeploymentMode()", ex);
            try {
                String error = ClusterUtil.resolveException(ex, "Unknown error occurred");
                status.put("eSTATUS", error);
            } catch (JSONException ex1) {
                logger.log(Level.INFO, "Exception in modifyDeploymentMode()", ex1);
            }
        }
        return status;
    }

    private static boolean isDeploymentModeModified(JSONObject config) {
        boolean result = false;
        try {
            // CLUSTER_CONF is read as text and parsed again, which works when it is a nested
            // object. When it is missing, CONFIG_TYPE is "" and counts as modified. Errors, such
            // as a null current type, give false.
            JSONObject clusterConfig = new JSONObject(config.optString("CLUSTER_CONF", (new JSONObject()).toString()));
            if (! ClusterUtil.getClusteringType().equals(clusterConfig.optString("CONFIG_TYPE"))) {
                result = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isDeploymentModeModified()", e);
        }
        return result;
    }

    private static boolean isAccessModeModified(JSONObject config) {
        boolean result = false;
        try {
            // Same comparison for ACCESS_MODE. A missing CLUSTER_CONF counts as a change, and any
            // error counts as no change.
            JSONObject clusterConfig = new JSONObject(config.optString("CLUSTER_CONF", (new JSONObject()).toString()));
            if (! ClusterUtil.getAccessMode().equals(clusterConfig.optString("ACCESS_MODE"))) {
                result = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isAccessModeModified()", e);
        }
        return result;
    }

    private static boolean isAccessConfigValuesModified(JSONObject config) {
        boolean result = false;
        try {
            // Returns false for REVERSE_PROXY, so a reverse-proxy request with no mode change is
            // reported as "nothing modified".
            if (config.getJSONObject("CLUSTER_CONF").optString("ACCESS_MODE").equals("REVERSE_PROXY")) {
                // Access config values are never treated as modified for the access gateway
                return result;
            }

            JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
            JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");
            JSONObject virtualAccessConfig = ClusterHandler.getVirtualAccessConfig();
            if (clusterConfig.optString("CONFIG_TYPE").equals("LOAD_BALANCING")) {
                // The port is compared only for load balancing, and a request without PORT counts
                // as 80. For example, an omitted port against a stored 80 is not a change, but
                // against a stored 8080 it is.
                if (accessConfig.optInt("PORT", 80) != virtualAccessConfig.optInt("PORT")) {
                    result = true;
                }
            }

            // getVirtualAccessConfig omits VIRTUAL_IP outside SAME_SUBNET, so there the stored
            // side reads as "". Any non-empty requested IP then counts as a change.
            if (!accessConfig.optString("VIRTUAL_IP").equals(virtualAccessConfig.optString("VIRTUAL_IP"))) {
                result = true;
            } else if (!accessConfig.optString("VIRTUAL_HOST_NAME").equals(virtualAccessConfig.optString("VIRTUAL_HOST_NAME"))) {
                result = true;
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in isAccessConfigValuesModified()", e);
        }
        return result;
    }

    /**
     * Rejects a mode change that the nodes cannot support, throwing ClusterException with a
     * resource key. FAILOVER without reverse proxy needs every node on the primary's port, so a
     * primary on 8443 with a secondary on 8444 fails. SAME_SUBNET needs every node host to resolve
     * to a valid local IP. Unless the new mode is REVERSE_PROXY, the access values are checked as
     * well.
     */
    public static void preCheckModifyModes(JSONObject config, ADSResourceBundle rb, String requestLocalAddress) throws Exception {
        JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");

        String newConfigType = clusterConfig.optString("CONFIG_TYPE");
        String newAccessMode = clusterConfig.optString("ACCESS_MODE");

        if (isDeploymentModeModified(config)) {
            logger.log(Level.INFO, "Deployment mode is modified from {0} to {1}", new Object[]{ClusterUtil.getClusteringType(), newConfigType});
            if (newConfigType.equals("FAILOVER") && ! newAccessMode.equals("REVERSE_PROXY")) {

                List<Map<String, Object>> allNodeDetails = ClusterUtil.getAllNodeDetails();
                // The (int) casts need NODE_PORT to be held as an Integer. Another numeric type
                // throws ClassCastException.
                int primaryPort = (int) ClusterUtil.getPrimaryNodeDetails().get("NODE_PORT");
                int nodePort;

                for (int i = 0; i < allNodeDetails.size(); i++) {
                    Map<String, Object> nodeDetails = allNodeDetails.get(i);
                    nodePort = (int) nodeDetails.get("NODE_PORT");
                    if (primaryPort != nodePort) {
                        throw new ClusterException("ads.cluster.network.ha_port_check_failed");
                    }
                }
            }
        }

        if (isAccessModeModified(config)) {
            logger.log(Level.INFO, "Access mode is modified from {0} to {1}", new Object[]{ClusterUtil.getAccessMode(), newAccessMode});
            if (newAccessMode.equals("SAME_SUBNET")) {
                List<String> hostNames = ClusterUtil.getAllNodeHostNames();
                for (int i = 0; i < hostNames.size(); i++) {
                    String hostName = hostNames.get(i);
                    JSONObject ipDetails = new JSONObject();
                    ipDetails.put("VIRTUAL_IP", CommonUtil.getIPAddress(hostName));
                    JSONObject validDetails = AccessModeHandler.getValidLocalIp(ipDetails);
                    if (!validDetails.has("LOCAL_IP")) {
                        throw new ClusterException("ads.cluster.network.node_not_in_samesubnet");
                    }
                }
            }

            // The same port rule is applied when only the access mode changes, with a different
            // message key.
            if (newConfigType.equals("FAILOVER") && ! newAccessMode.equals("REVERSE_PROXY")) {

                List<Map<String, Object>> allNodeDetails = ClusterUtil.getAllNodeDetails();
                int primaryPort = (int) ClusterUtil.getPrimaryNodeDetails().get("NODE_PORT");
                int nodePort;

                for (int i = 0; i < allNodeDetails.size(); i++) {
                    Map<String, Object> nodeDetails = allNodeDetails.get(i);
                    nodePort = (int) nodeDetails.get("NODE_PORT");
                    if (primaryPort != nodePort) {
                        throw new ClusterException("ads.cluster.network.access_mode.ha_port_check_failed");
                    }
                }
            }
        }
        
        if(!newAccessMode.equals("REVERSE_PROXY")){
            preCheckAccessConfigValues(config, rb, requestLocalAddress);
        }

    }

    /**
     * Applies a mode switch in a fixed order. It runs the prechecks (skipped for the third-party
     * switch) and enables only the new config type. When the type changes, it rebuilds scheduler
     * assignments. It then either syncs the reverse proxies or tears down the old access mode and
     * sets up the new one. Returns sSTATUS, or wSTATUS when a proxy sync failed.
     */
    private static JSONObject switchDeploymentMode(JSONObject config, ADSResourceBundle rb, String requestLocalAddress, boolean isDeploymentModeSwitchedToThirdParty) throws Exception {

        if(!isDeploymentModeSwitchedToThirdParty){
            preCheckModifyModes(config, rb, requestLocalAddress);
        }

        JSONObject response = new JSONObject();
        JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
        JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");

        String newConfigType = clusterConfig.optString("CONFIG_TYPE");
        String newAccessMode = clusterConfig.optString("ACCESS_MODE");

        // The current modes are captured before any table is changed, because the teardown below
        // depends on the old values.
        String currentAccessMode = ClusterUtil.getAccessMode();
        String currentConfigType = ClusterUtil.getClusteringType();

        // Clearing IS_ENABLED on every type first means only the type enabled next stays enabled.
        DBUtil.updateRows("ADSClusterConfigType", (Criteria) null, "IS_ENABLED", "false");

        enableClusterConfigType(clusterConfig);

        if (! currentConfigType.equals(newConfigType)) {
            boolean isSchedulerRestartRequired = false;
            // If this node is not the scheduler, the scheduler running elsewhere is stopped and
            // this node starts its own once the table is rebuilt. The scheduler node name is read
            // before its rows are deleted.
            if(! ClusterUtil.getCurrNodeName().equals(ClusterHandler.getSchedulerNodeName())){
                ClusterSchedulerUtil.stopSchedulerInNode(ClusterUtil.getCurrNodeName(), getSchedulerNodeName());
                isSchedulerRestartRequired = true;
            }
            // Scheduler rows are rebuilt from scratch: the primary first, and for LOAD_BALANCING
            // or EXTERNAL_CONFIGURATION every secondary as well.
            DBUtil.deleteRows("ADSClusterSchedulerConfig", (Criteria) null);
            JSONObject primary = ClusterUtil.getCurrNodeDetails(new JSONObject(ClusterUtil.getPrimaryNodeDetails()));
            ClusterSchedulerUtil.addSchedulerDetails(primary);
            if (newConfigType.equals("LOAD_BALANCING") || newConfigType.equals("EXTERNAL_CONFIGURATION")) {
                ClusterUtil.updateSchedulerFailoverStatus(true);
                JSONArray secNodes = new JSONArray(ClusterUtil.getSecondaryNodeDetails());
                for (int i = 0; i < secNodes.length(); i++) {
                    ClusterSchedulerUtil.addSchedulerDetails(secNodes.getJSONObject(i));
                }
                AccessModeHandler.setBalancerHeaderValue();
            } else if (newConfigType.equals("FAILOVER")) {
                AccessModeHandler.removeBalancerHeaderValue();
                // FOS rows are rebuilt for failover only when IS_MODIFY_LB_FAILOVER_ENABLED is
                // set.
                if(ClusterHandler.getClusterParam("IS_MODIFY_LB_FAILOVER_ENABLED", false)){
                    repopulateFOSDetailsForModeSwitch();
                }
            }

            if(isSchedulerRestartRequired){
                ClusterSchedulerUtil.startScheduler();
                logger.log(Level.INFO, "Scheduler started in current node");
            }

        }

        // For REVERSE_PROXY each proxy node is synced by its ID. The loop continues past failures,
        // and any failure returns wSTATUS early, skipping the success message.
        if (newAccessMode.equals("REVERSE_PROXY")) {
            JSONObject syncStatus;
            boolean isSyncSuccess = true;
            JSONArray revProxyDetails = getReverseProxyDetails(null);
            for (int i = 0; i < revProxyDetails.length(); i++) {
                JSONObject node = revProxyDetails.getJSONObject(i);
                JSONObject syncConfig = new JSONObject();
                JSONObject id = new JSONObject();
                id.put("ID", node.get("ID").toString());
                syncConfig.put("CONFIG", id);
                syncStatus = ReverseProxyHandler.sync(syncConfig, rb);
                if(syncStatus.has("eSTATUS")){
                    isSyncSuccess = false;
                }
            }
            if(! isSyncSuccess){
                response.put("wSTATUS", rb.getString("ads.cluster.successfully_switched.partially_sync_failed"));
                return response;
            }
        } else {
            // The balancer is stopped only when the old mode was load balancing without reverse
            // proxy.
            if (! currentAccessMode.equals("REVERSE_PROXY") && currentConfigType.equals("LOAD_BALANCING")) {
                AccessModeHandler.stopBalancerInNode();
            }
            // Undoes the old access mode: a same-subnet virtual IP is unbound, and reverse proxy
            // settings are removed.
            if (currentAccessMode.equals("SAME_SUBNET")) {
                AccessModeHandler.unBindIpInNode();
            } else if (currentAccessMode.equals("REVERSE_PROXY")) {
                ReverseProxyHandler.removeAllReverseProxyConfig(rb);
                logger.log(Level.INFO, "Access Gateway Cluster configuration removed successfully");
            }

            if (newAccessMode.equals("SAME_SUBNET")) {
                // A failure to bind the new virtual IP is logged, and the switch still continues
                // and reports success.
                try {
                    AccessModeHandler.bindVirtualIp(accessConfig);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in bindVirtualIp" + e.getMessage());
                }
            }
            // Makes sure the primary is the serving node before the access details are saved.
            if (!ClusterUtil.isServingNode()) {
                logger.log(Level.INFO, "Primary is not serving node. Updating primary as serving node");
                updatePrimaryAsServingNode();
            }

            if (! isDeploymentModeSwitchedToThirdParty) {
                AccessModeHandler.updateAccessModeDetails(config, true, true);
            } else {
                AccessModeHandler.updateAccessModeDetailsForThirdParty(config.getJSONObject("TP_ACCESS_CONFIG"));
            }
        }
        response.put("sSTATUS", rb.getString("ads.cluster.successfully_switched"));
        return response;

    }

    /**
     * Validates new access values and throws ClusterException on the first problem. Load balancing
     * checks the balancer port. SAME_SUBNET checks a changed virtual IP. Both checks compare
     * against the values returned by getVirtualAccessConfig.
     */
    public static void preCheckAccessConfigValues(JSONObject config, ADSResourceBundle rb, String requestLocalAddress) throws Exception {

        JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
        JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");

        String newConfigType = clusterConfig.optString("CONFIG_TYPE");
        String newAccessMode = clusterConfig.optString("ACCESS_MODE");

        JSONObject virtualAccessConfig = getVirtualAccessConfig();
        int servingNodePort;
        JSONArray secondaries = new JSONArray(ClusterUtil.getSecondaryNodeDetails());
        String ip2;
        
        if (newConfigType.equals("LOAD_BALANCING") && !newAccessMode.equals("REVERSE_PROXY")) {
            // The port is 0 when no node is serving, so only a requested port of 0 trips the first
            // check.
            servingNodePort = (ClusterUtil.getServingNodeDetails() != null) ? (int)ClusterUtil.getServingNodeDetails().get("NODE_PORT") : 0;
            if (accessConfig.optInt("PORT") == servingNodePort) {
                throw new ClusterException(rb.getString("ads.cluster.balancer.port_occupied"));
            } else if (accessConfig.optInt("PORT", 80) != virtualAccessConfig.optInt("PORT")) {
            	if(!AccessModeHandler.isBalancerPortAvailable(accessConfig, AccessModeHandler.isBalancerEnabled())) {
                    throw new ClusterException(rb.getString("ads.cluster.balancer.port_occupied"));
                }
                for (int i = 0; i < secondaries.length(); i++) {
                    if (secondaries.getJSONObject(i).optBoolean("IS_LB_FAILOVER_NODE")) {
                        ip2 = (String) secondaries.getJSONObject(i).get("NODE_IP");
                        if (JumpToHandler.quickTestConnection(ip2, accessConfig.optInt("PORT"), 3000)) {
                            throw new ClusterException(MessageFormat.format(rb.getString("ads.cluster.balancer.port_occupied_in"), ip2));
                        }
                    }
                }
            }
        }

        if (newAccessMode.equals("SAME_SUBNET") && (!accessConfig.optString("VIRTUAL_IP").equals(virtualAccessConfig.optString("VIRTUAL_IP")))) {
            // A serving node refuses the change when the request arrived on the new virtual IP
            // itself.
            if (ClusterUtil.isServingNode() && (requestLocalAddress.equals(accessConfig.optString("VIRTUAL_IP")))) {
                throw new ClusterException(rb.getString("ads.cluster.network.try_update_from_primary"));
            }

            String publicIp = accessConfig.optString("VIRTUAL_IP", null);

            // The new IP is validated against the adapter returned by getValidLocalIp. A missing
            // LOCAL_IP means no suitable local interface was found.
            JSONObject ipDetails = AccessModeHandler.getValidLocalIp(accessConfig);
            AccessModeHandler.validateVirtualIp(publicIp, ipDetails.optString("LOCAL_IP_ADAPTER_NAME"));
            if (!ipDetails.has("LOCAL_IP")) {
                throw new ClusterException(rb.getString("ads.cluster.network.unable_to_fetch_ip"));
            }
        }

    }

    /**
     * Applies changed port or virtual IP values without changing modes, after the same checks
     * preCheckAccessConfigValues performs. Restart-related steps run only when the port or the IP
     * actually changed. The access details are saved in every case.
     */
    public static void updateAccessConfigValues(JSONObject config, ADSResourceBundle rb, String requestLocalAddress) throws Exception {
        preCheckAccessConfigValues(config, rb, requestLocalAddress);
        boolean isBalancerStartRequired = false;
        boolean isVirtualIpModified = false;

        JSONObject accessConfig = config.getJSONObject("ACCESS_CONFIG");
        JSONObject clusterConfig = config.getJSONObject("CLUSTER_CONF");

        String newConfigType = clusterConfig.optString("CONFIG_TYPE");
        String newAccessMode = clusterConfig.optString("ACCESS_MODE");

        JSONObject virtualAccessConfig = getVirtualAccessConfig();

        // A request without PORT counts as 80 here, the same as in isAccessConfigValuesModified.
        if (newConfigType.equals("LOAD_BALANCING") && (accessConfig.optInt("PORT", 80) != virtualAccessConfig.optInt("PORT"))) {
            logger.log(Level.INFO, "Load Balancing Port is modified.");
            isBalancerStartRequired = true;
        }

        if (newAccessMode.equals("SAME_SUBNET") && (!accessConfig.optString("VIRTUAL_IP").equals(virtualAccessConfig.optString("VIRTUAL_IP")))) {
            logger.log(Level.INFO, "Virtual IP is modified.");
            isBalancerStartRequired = true;
            isVirtualIpModified = true;
        }

        if (isBalancerStartRequired) {
            if (newConfigType.equals("LOAD_BALANCING")) {
                AccessModeHandler.stopBalancerInNode();
            }

            // The IP is rebound when it changed, or when this node is not serving in SAME_SUBNET
            // mode. The existing binding is removed first.
            if (isVirtualIpModified || (!ClusterUtil.isServingNode() && newAccessMode.equals("SAME_SUBNET"))) {
                AccessModeHandler.unBindIpInNode();
                AccessModeHandler.bindVirtualIp(accessConfig);
            }
            
            if (!ClusterUtil.isServingNode()) {
                logger.log(Level.INFO, "Primary is not serving node. Updating primary as serving node");
                updatePrimaryAsServingNode();
            }

        }

        // isBalancerStartRequired is passed on so the access-mode update knows whether the
        // balancer has to be started again.
        AccessModeHandler.updateAccessModeDetails(config, isBalancerStartRequired, true);
    }
    
    /**
     * Moves the serving role to the primary: IS_SERVING is cleared on every FOS row, then set on
     * the primary's row. If the primary has no FOS row, no node is left serving. Errors are
     * logged.
     */
    public static void updatePrimaryAsServingNode(){
        try {
            DBUtil.updateRows("ADSClusterFosDetails", null, "IS_SERVING", "false");
            
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), ClusterUtil.getNodeId(ClusterUtil.getPrimaryNodeName()), QueryConstants.EQUAL);
            
            JSONObject rowsAsJSON = new JSONObject();
            rowsAsJSON.put("IS_SERVING", true);
            
            DBUtil.updateRow("ADSClusterFosDetails", criteria, rowsAsJSON);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updatePrimaryAsServingNode()", e);
        }
    }

    /**
     * Rebuilds FOS rows for every node. The primary is serving at priority 0 with counter 0, and
     * each secondary is non-serving with the next priority in list order. The delete covers all
     * node ids, so the later "if empty" check only guards against rows added in the same pass.
     * Persistence errors propagate.
     */
    public static void repopulateFOSDetailsForModeSwitch() throws DataAccessException {

        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), ClusterUtil.getNodeIds(ClusterUtil.getAllNodeNames()).toArray(), QueryConstants.IN));
        
        JSONObject fosRow = new JSONObject();
        fosRow.put("NODE_ID", ClusterUtil.getNodeId(ClusterUtil.getPrimaryNodeName()));
        fosRow.put("IS_SERVING", true);
        fosRow.put("PRIORITY", 0);
        fosRow.put("COUNTER", 0);

        DBUtil.addRow("ADSClusterFosDetails", fosRow);

        List<Map<String, Object>> secNodes = ClusterUtil.getSecondaryNodeDetails();
        for (int i = 0; i < secNodes.size(); i++) {
            String nodeName = (String) secNodes.get(i).get("NODE_NAME");
            Long nodeId = ClusterUtil.getNodeId(nodeName);
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL);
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

    /**
     * Renumbers FOS priorities in place: the primary gets 0 and each secondary with a FOS row gets
     * the next number in list order. Secondaries without a row are skipped and do not use up a
     * number. For example, A with a row, B without, C with a row gives A 1 and C 2. Serving flags
     * are not touched.
     */
    public static void resetFOSDetailsPriority(){
        try {
            Criteria primaryCriteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), ClusterUtil.getNodeId(ClusterUtil.getPrimaryNodeName()), QueryConstants.EQUAL);
            DataObject primaryLBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", primaryCriteria);
            if (!primaryLBDetailsDo.isEmpty()) {
                Row row = primaryLBDetailsDo.getFirstRow("ADSClusterFosDetails");
                row.set("PRIORITY", 0);
                primaryLBDetailsDo.updateRow(row);
                CommonUtil.getPersistence().update(primaryLBDetailsDo);
            }

            int priority = 1;
            List<Map<String, Object>> secNodes = ClusterUtil.getSecondaryNodeDetails();
            for (int i = 0; i < secNodes.size(); i++) {
                String nodeName = (String) secNodes.get(i).get("NODE_NAME");
                Long nodeId = ClusterUtil.getNodeId(nodeName);
                Criteria criteria = new Criteria(Column.getColumn("ADSClusterFosDetails", "NODE_ID"), nodeId, QueryConstants.EQUAL);
                DataObject lBDetailsDo = CommonUtil.getPersistence().get("ADSClusterFosDetails", criteria);
                if (!lBDetailsDo.isEmpty()) {
                    Row row = lBDetailsDo.getFirstRow("ADSClusterFosDetails");
                    row.set("PRIORITY", priority++);
                    lBDetailsDo.updateRow(row);
                    CommonUtil.getPersistence().update(lBDetailsDo);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in resetFOSDetailsPriority()", e);
        }
    }

    /**
     * Mails the admin address from the mail settings when one is set, and does nothing otherwise.
     * The subject is formatted with the product name, and the body with the product name and the
     * primary's URL. Send failures are only logged.
     */
    public static void sendPromoteFailureMail() {
        try {
            String toAddress = null;
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject mailSettings = MailHandler.getMailSettings();
            if (mailSettings.has("ADMIN_MAIL_ID")) {
                toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
            }

            if (toAddress != null) {
                String productName = CommonUtil.getProductName();
                JSONObject settings = new JSONObject();
                settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
                settings.put("TO_ADDRESSES", toAddress);

                settings.put("SUBJECT", MessageFormat.format(rb.getString("ads.cluster.promote_failure.subject"), productName));

                settings.put("MESSAGE", MessageFormat.format(rb.getString("ads.cluster.promote_failure.body"), productName, ClusterUtil.getPrimaryUrl()));

                MailAction.sendMail(settings);

                logger.log(Level.INFO, "Promote failure mail sent successfully.");

            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendPromoteFailureMail()", e);
        }
    }
    
}
