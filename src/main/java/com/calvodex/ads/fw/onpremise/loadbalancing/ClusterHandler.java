/*
 * Drives an application-server cluster from the primary node. It creates the cluster, adds,
 * updates and removes secondary nodes, moves the scheduler role, and disables clustering again; it
 * also holds the handlers that run on secondaries. The primary first reaches each secondary over
 * HTTP (startClusterInSecondary) to hand over shared keys and start group membership. After that
 * it sends operation-tagged maps through ClusterManager, such as CONFIGURE_SECONDARY, RESTART,
 * SET_PRODUCT_DETAILS and the UNDO_* operations. Each step writes node rows, cluster params,
 * product details and the extended persistence configuration, and the undo routines roll these
 * writes back when create or add fails. Public entry points report results as JSON with sSTATUS or
 * eSTATUS instead of throwing.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.BalancerHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.JGEncrypt;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.file.FileWatcher;
import com.calvodex.ads.fw.onpremise.loadbalancing.persistence.ADSCacheRepoImpl;
import com.calvodex.ads.fw.onpremise.loadbalancing.persistence.ADSClusterMetaDataListener;
import com.calvodex.ads.fw.onpremise.loadbalancing.persistence.IntegerSequenceGenerator;
import com.calvodex.ads.fw.onpremise.loadbalancing.persistence.LongSequenceGenerator;
import com.calvodex.ads.fw.onpremise.util.ThreadUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.wrapper.WrapperHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.SuspectedException;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clustering Handler
 */
public class ClusterHandler {
    private static final String ENABLE_CLUSTER_API_ENDPOINT = "/RestAPI/Clustering/startClusterInSecondary";
    /**
     * Held only through registerPersistenceCacheRepo and read back by getAdsCacheRepoImpl; it
     * stays null until something registers an instance.
     */
    private static ADSCacheRepoImpl adsCacheRepository = null;
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static ADSResourceBundle adsResourceBundle;

    static {
        // Every user-facing status string below comes from this bundle; if loading it throws, the
        // field stays null and only the exception message is logged.
        try {
            adsResourceBundle = I18N.getInstance().getBundle();

        } catch (Exception e) {
            logger.log(Level.INFO, "" + e.getMessage());
        }
    }

    /**
     * createCluster : Creates cluster
     *
     * @param request CONTEXT and CONFIG string holding PRIMARY, SECONDARIES and BALANCER details
     * @return response JSON - STATUS(sSTATUS,eSTATUS)
     */
    synchronized public static JSONObject createCluster(JSONObject request) {
        // Order matters: prechecks, this node's own group membership, secondaries joining over
        // HTTP, node rows, DB preparation, CONFIGURE_SECONDARY, persistence config, cluster flags,
        // balancer, then a restart of this server. Any exception lands in the catch, which turns
        // it into eSTATUS and calls undoCreateCluster. secNodes and isExternalDB are declared
        // outside the try so that rollback sees whatever was set before the failure.
        JSONObject response = new JSONObject();
        JSONArray secNodes = new JSONArray();
        boolean isExternalDB = false;
        try {
            // Throws on an invalid request; the exception is caught below like any other, so the
            // caller receives eSTATUS rather than an exception.
            ClusterPreChecks.preCheckForCreateCluster(request);
            //Additional Details
            JSONObject additionalDetails = new JSONObject();
            additionalDetails.put("CONTEXT", request.optString("CONTEXT"));
            // CONFIG arrives as a JSON string, not a nested object; when it is absent "{}" is
            // parsed, and getJSONArray("SECONDARIES") then throws.
            JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
            secNodes = config.getJSONArray("SECONDARIES");
            // Bundled versus external DB comes from the DB adapter, not the request; it selects
            // the DB branch below and the rollback path.
            isExternalDB = !RelationalAPI.getInstance().getDBAdapter().isBundledDB();
            // Stops setup before any cluster state is written when the submitted PRIMARY does not
            // describe this server's own host and port.
            JSONObject primary = getCurrNodeDetails(config.getJSONObject("PRIMARY"));
            // Creates CLUSTER_AUTH_VALUE only if none is stored; the same value is read again for
            // every secondary in startClusteringInNodes.
            generateAuthKey(false);
            // The primary is appended last, so for secondaries hostA and hostB the member list
            // becomes [hostA, hostB, primaryHost].
            List<String> allNodeHostNames = getValues(secNodes, "NODE_IP"); // primary is not included
            List<String> nodeNames = getValues(secNodes, "NODE_NAME");
            allNodeHostNames.add(primary.optString("NODE_IP", null));        //Add primary node(current server details)
            StartupUtil.setProductDetails("NODE_NAME", primary.optString("NODE_NAME", null));
            ClusterUtil.updateBuildNumber();
            // The primary starts its own membership before any secondary is contacted, because
            // startClusteringInNodes waits for each secondary to show up in this group.
            ClusterManager.getInstance().startCluster(allNodeHostNames, primary.optString("NODE_IP", null),
                    primary.optString("NODE_NAME", null));
            //Send message to all nodes to join cluster
            startClusteringInNodes(allNodeHostNames, secNodes, additionalDetails);
            // Node rows are saved only after every secondary joined; startClusteringInNodes throws
            // otherwise, so a failed join leaves no secondary rows behind.
            ClusterUtil.saveNodeDetails(secNodes);
            ClusterUtil.addNode(primary);
            Properties dbProps = new Properties();

            // startDBServer left null means updateCustomerConfig omits StartDBServer from the
            // persistence config entirely.
            String startDBServer = null, dbType = null;
            dbType = RelationalAPI.getInstance().getDBAdapter().getDBType();
            if (!isExternalDB) {   //bundled
                dbProps.putAll(BundledDBHandler.prepareConfig());
                if ("postgres".equalsIgnoreCase(dbType)) {
                    // The bundled Postgres must listen on all interfaces and allow every cluster
                    // host, including the primary, so that the secondaries can reach the primary's
                    // database.
                    BundledDBHandler.setPostgresConfValue("listen_addresses", "'*'");
                    BundledDBHandler.grantPostgresAccessForHosts(allNodeHostNames);   //Provide access to all hosts

                    String dbPort = String.valueOf(RelationalAPI.getInstance().getDBAdapter().getDBProps().get("Port"));

                    // When the param is absent it defaults to "true": Postgres is installed as a
                    // service under the configured name and port, and the product is told not to
                    // start the DB server itself.
                    if ("true".equalsIgnoreCase(ClusterUtil.getClusterParam("INSTALL_PGSQL_AS_SERVICE", "true"))) {
                        String serviceName = ClusterUtil.getPGSQLServiceName();
                        ClusterUtil.installPostgresAsService(serviceName, dbPort);
                        startDBServer = "false";
                    }
                }
            } else {        //external db
                // For MSSQL the bcp files are copied to each secondary by node name before the
                // external DB configuration is prepared.
                if (DBUtil.isMSSQL()) {
                    //copy bcp files to secondaries
                    ExternalDBHandler.copyBcpFilesToSecondaries(getValues(secNodes, "NODE_NAME"));
                }
                dbProps.putAll(ExternalDBHandler.prepareConfigurationForExternalDB());
                startDBServer = "false";
            }
            ClusterUtil.setClusterParam("IS_EXTERNAL_DB", String.valueOf(isExternalDB));
            // Node names are resolved to group addresses, so only secondaries that joined above
            // receive CONFIGURE_SECONDARY; any secondary reporting an error makes this throw with
            // an HTML list of failures.
            configureSecondaries(ClusterManager.getInstance().getAddrOfNodes(nodeNames), dbProps,
                    String.valueOf(isExternalDB));
            // The DB type is passed as both adapter and DB name, and the existing config is backed
            // up so that revertCustomerConfig in the rollback can restore it.
            updateCustomerConfig(dbType, dbType, startDBServer, true);

            //setting cluster params
            ClusterUtil.setClusterParam("IS_EXTERNAL_DB", String.valueOf(isExternalDB));
            // The enable flag is written in three places: cluster params, this node's product
            // details and, by broadcast, every other node's product details.
            ClusterUtil.setClusterParam("IS_CLUSTER_ENABLED", "true");
            StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "true");
            setProductDetailsInOtherNodes("IS_CLUSTER_ENABLED", "true");
            StartupUtil.setProductDetails("IS_CLUSTER_PRIMARY", "true");
            // Makes the next startClustering on this primary check node status, restart the
            // secondaries, sync and update the parent product, then clear this flag.
            ClusterUtil.setFirstRestartAfterSetup("true");
            // HA, centralized SCA and any enabled smart card config are turned off when the
            // cluster is created.
            disableUnsupportedFeatures();
            //BALANCER      
            JSONObject balancer = config.optJSONObject("BALANCER").put("IP", primary.optString("NODE_IP", null))
                    .put("PROTOCOL", primary.optString("NODE_PROTOCOL", null));
            BalancerHandler.updateConfig(balancer, true);
            // restartAndReturn lets the method continue, so the success status is still put into
            // the response after the restart is requested.
            restart();
            response.put("sSTATUS", adsResourceBundle.getString("ads.cluster.create_setup_success"));
        } catch (Exception e) {
            // A ClusterException keeps its own message, such as the HTML node list built in
            // startClusteringInNodes; any other exception gets the generic text passed here, and
            // create_failed is prefixed.
            String message = resolveException(e, adsResourceBundle.getString("ads.cluster.externaldb.error_fetching_db_config"));
            try {
                response.put("eSTATUS", adsResourceBundle.getString("ads.cluster.common.create_failed") + message);
                undoCreateCluster(secNodes, isExternalDB);
            } catch (Exception e1) {
                logger.log(Level.INFO, "Error in createCluster .." + e1.getMessage(), e1);
            }
        }
        return response;
    }

    /**
     * Makes sure a ServerStatus row exists for the host name a secondary reported after
     * configuration; a new row gets STATUS 2. Errors are only logged, so a failure here does not
     * fail configureSecondaries.
     */
    private static void addServerStatus(String serverName) {
        try {
            Persistence pers = CommonUtil.getPersistence();
            DataObject dO = pers.get("ServerStatus", new Criteria(Column.getColumn("ServerStatus", "SERVERNAME"),
                    serverName, 0));
            if (dO.isEmpty()) {
                Row row = new Row("ServerStatus");
                row.set("SERVERNAME", serverName);
                row.set("STATUS", 2);
                dO.addRow(row);
            }
            pers.add(dO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in addServerStatus", e.getMessage());
        }
    }

    /**
     * Disable unsupported Features
     */
    private static void disableUnsupportedFeatures() {
        // Called when the cluster is created; each failure is logged and the remaining steps of
        // createCluster continue.
        try {
            FeatureUtil.disableFeature("HIGH_AVAILABILITY");
            FeatureUtil.disableFeature("CENTRALIZED_SCA");
            if (SmartCardHandler.isAnySmartCardConfigEnabled()) {
                SmartCardHandler.disableSmartCard();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * This method can be used to re-enable unsupported features in cluster
     */
    private static void enableUnsupportedFeatures() {
        // Reverses only the two feature flags; the smart card configuration turned off in
        // disableUnsupportedFeatures is not switched back on here.
        try {
            FeatureUtil.enableFeature("HIGH_AVAILABILITY");
            FeatureUtil.enableFeature("CENTRALIZED_SCA");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Rolls back createCluster on the primary, and does so only when ClusterManager is active. It
     * first tells the secondaries to undo, then reverts the local DB and persistence config,
     * deletes the secondaries' node rows, clears the flags and stops the group last. The undo
     * message therefore still travels over the live channel.
     */
    private static void undoCreateCluster(JSONArray nodeDetails, boolean isExternalDB) throws JSONException {
        if (ClusterManager.getInstance().isActive()) {
            List<String> nodeNames = getValues(nodeDetails, "NODE_NAME");
            List<Address> addresses = ClusterManager.getInstance().getAddrOfNodes(nodeNames);
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "UNDO_CREATE_CLUSTER");
            try {
                // Secondaries get 10 s to answer; a failed send is logged so the local rollback
                // still runs.
                ClusterManager.getInstance().sendMessage(data, addresses, 10000L);
            } catch (Exception e) {
                logger.log(Level.INFO, "", e);
            }
            // Only the bundled branch of createCluster changed Postgres config and installed the
            // service, so only that case is reverted here.
            if (!isExternalDB) {
                BundledDBHandler.purgePGSQLExtConfig();
                ClusterUtil.removePostgresService(ClusterUtil.getPGSQLServiceName());
                ClusterUtil.revertDBConfig();
            }
            ClusterUtil.revertCustomerConfig();

            // Each secondary row is deleted by product id plus NODE_NAME, taken from the same JSON
            // array that createCluster saved.
            for (int i = 0; i < nodeDetails.length(); i++) {
                Map<String, Object> temp = new HashMap<String, Object>();
                temp.put("PRODUCT_ID", CommonUtil.getProductId());
                temp.put("NODE_NAME", nodeDetails.getJSONObject(i).get("NODE_NAME"));
                ClusterUtil.removeNode(temp);
            }
            //setting cluster params
            ClusterUtil.setClusterParam("IS_CLUSTER_ENABLED", "false");
            // IS_EXTERNAL_DB is cleared with null, not "false", so a later addNewNodes cannot read
            // a stale value.
            ClusterUtil.setClusterParam("IS_EXTERNAL_DB", null);
            StartupUtil.setProductDetails("IS_CLUSTER_PRIMARY", "false");
            StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "false");
            setProductDetailsInOtherNodes("IS_CLUSTER_ENABLED", "false");
            enableUnsupportedFeatures();
            ClusterManager.getInstance().stop();
        }
    }

    /**
     * Reverses on a secondary the stored DB config and persistence config and clears its cluster
     * flag; unlike undoAddNewNodeInSecondary it does not catch exceptions.
     */
    public static void undoCreateClusterInSecondary() {
        BundledDBHandler.purgePGSQLExtConfig();
        ClusterUtil.revertDBConfig();
        ClusterUtil.revertCustomerConfig();
        StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "false");
    }

    /**
     * Sends a SET_PRODUCT_DETAILS key/value pair with a null address list and a 5 s timeout;
     * failures are only logged, so callers always continue.
     */
    private static void setProductDetailsInOtherNodes(String key, String value) {
        try {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "SET_PRODUCT_DETAILS");
            data.put("KEY", key);
            data.put("VALUE", value);
            ClusterManager.getInstance().sendMessage(data, (List<Address>) null, 5000L);
        } catch (Exception e) {//No I18N
            logger.log(Level.INFO, "Error in ClusterHandler.setProductDetailsInOtherNodes", e);//No I18N
        }
    }

    /**
     * Returns the submitted PRIMARY unchanged only when its NODE_IP equals getIPPort's host and
     * its NODE_PORT equals its port. For example, hostP:8443 against hostP:8443 passes, while
     * hostP:8080 throws IllegalArgumentException. A missing NODE_PORT makes port.equals throw
     * NullPointerException instead.
     */
    static JSONObject getCurrNodeDetails(JSONObject primary) throws Exception {
        String host = primary.optString("NODE_IP", null);
        String port = primary.optString("NODE_PORT", null);
        Properties props = ClusterUtil.getIPPort();
        if (props.get("host").equals(host) && port.equals(props.get("port"))) {
            return primary;
        }
        logger.log(Level.INFO, "", props.toString());
        throw new IllegalArgumentException("Primary node details not found");
    }

    /**
     * Copies each JSON object into a new HashMap with the same keys and raw JSON values, appending
     * to the caller's list in array order. The list is filled in place, so addNewNodes keeps
     * whatever was copied even if a later step throws.
     */
    static void getNodeDetails(List<Map> allNodeDetails, JSONArray nodeDetails) throws JSONException {

        for (int i = 0; i < nodeDetails.length(); i++) {
            JSONObject jsonObject = nodeDetails.getJSONObject(i);                                //No I18N
            Iterator<String> iterator = jsonObject.keys();
            Map map = new HashMap();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, jsonObject.get(key));
            }
            allNodeDetails.add(map);
        }
    }

    /**
     * Loads the stored row by product id and NODE_NAME and overwrites only IP, protocol and port;
     * keys absent from the request are stored as null. The balancer is then reloaded so it uses
     * the new address. Prechecks and all failures are reported as eSTATUS.
     */
    synchronized public static JSONObject updateNodeDetails(JSONObject updatedNodeDetails) {
        JSONObject response = new JSONObject();
        try {
            ClusterPreChecks.updatePreCheck(updatedNodeDetails);
            String nodeName = updatedNodeDetails.optString("NODE_NAME", null);
            Map<String, Object> nodeDetails = ClusterUtil.getNodeDetails(String.valueOf(CommonUtil.getProductId()),
                    nodeName);
            nodeDetails.put("NODE_IP", updatedNodeDetails.optString("NODE_IP", null));
            nodeDetails.put("NODE_PROTOCOL", updatedNodeDetails.optString("NODE_PROTOCOL", null));
            nodeDetails.put("NODE_PORT", updatedNodeDetails.optString("NODE_PORT", null));
            ClusterUtil.updateNodeDetails(nodeDetails);
            BalancerHandler.getBalancer().reload();
            response.put("sSTATUS", adsResourceBundle.getString("ads.cluster.update_node_details.success"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in ClusterHandler.updatedNodeDetails", e);
            String message = resolveException(e, adsResourceBundle.getString("ads.cluster.update_node_details.error"));
            try {
                response.put("eSTATUS", message);
            } catch (JSONException e1) {

            }
        }
        return response;
    }

    /**
     * Adding a new node in cluster
     */
    synchronized public static JSONObject addNewNodes(JSONArray newNodes, JSONObject additionalDetails) {
        // Extends a running cluster using the same steps createCluster uses for its secondaries.
        // New nodes join over HTTP, their rows are saved, DB access is prepared for the stored DB
        // kind, and CONFIGURE_SECONDARY is sent. After the flag broadcast and a balancer reload,
        // only the new nodes are restarted; the primary is not.
        JSONObject response = new JSONObject();
        List<Map> newNodeDetails = new ArrayList<Map>();

        try {
            ClusterPreChecks.addNewNodesPreCheck(newNodes);
            // Read back from the param written by createCluster, with no default; the value
            // decides bundled versus external handling below.
            Boolean isExternalDB = ClusterUtil.getClusterParam("IS_EXTERNAL_DB", (Boolean) null);
            // The JSON is copied into maps before any other step, so undoAddNewNode still knows
            // the new node names when a later step fails.
            getNodeDetails(newNodeDetails, newNodes);

            Properties dbProps = new Properties();
            // The member host list comes from rows already stored, because the new nodes are saved
            // only on the next line, after all of them have joined.
            startClusteringInNodes(ClusterUtil.getAllNodeHostNames(), newNodes, additionalDetails);
            ClusterUtil.saveNodeDetails(newNodes);
            if (!isExternalDB) {
                dbProps.putAll(BundledDBHandler.prepareConfig());
                // Only the new hosts are granted Postgres access; grants for existing nodes stay
                // as they were.
                BundledDBHandler.grantPostgresAccessForHosts(getValues(newNodes, "NODE_IP"));
            } else if (isExternalDB) {
                if (DBUtil.isMSSQL()) {
                    //copy bcp files to secondaries
                    ExternalDBHandler.copyBcpFilesToSecondaries(getValues(newNodes, "NODE_NAME"));
                }
                dbProps.putAll(ExternalDBHandler.prepareConfigurationForExternalDB());
            }
            configureSecondaries(ClusterManager.getInstance().getAddrOfNodes(getValues(newNodes, "NODE_NAME")), dbProps,
                    String.valueOf(isExternalDB));
            setProductDetailsInOtherNodes("IS_CLUSTER_ENABLED", "true");
            // Reloading only a running balancer makes it pick up the new node rows; a stopped
            // balancer is left alone.
            if (BalancerHandler.getBalancer().isRunning()) {
                BalancerHandler.getBalancer().reload();
            }
            // Only the new nodes are restarted, by addresses looked up again from their names, so
            // they come up with the configuration just sent.
            restartSecondaries(ClusterManager.getInstance().getAddrOfNodes(getValues(newNodes, "NODE_NAME")));
            response.put("sSTATUS", adsResourceBundle.getString("ads.cluster.add_new_node.success_restarting"));
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Exception in com.calvodex.ads.fw.onpremise.loadbalancing.ClusterHandler.addNewNodes", e); // No I18N
            try {
                String message = resolveException(e, "Problem while adding new nodes.Please try again");
                response.put("eSTATUS", message);
                // Rollback runs after eSTATUS is set; undoAddNewNode handles its own failures.
                undoAddNewNode(newNodeDetails);
            } catch (JSONException e1) {
                logger.log(Level.INFO, "Error in addNewNodes .." + e.getMessage(), e);
            }
        }
        return response;
    }

    /**
     * Rolls back addNewNodes when ClusterManager is active. It sends UNDO_ADD_NODE to the new
     * nodes with a 10 s timeout, then deletes their rows by product id and name. Everything is
     * inside one try, so a failure part way leaves the remaining rows and is only logged.
     */
    private static void undoAddNewNode(List<Map> newNodeDetails) {
        try {
            if (ClusterManager.getInstance().isActive()) {
                List<String> nodeNames = getNodeNames(newNodeDetails);
                List<Address> addresses = ClusterManager.getInstance().getAddrOfNodes(nodeNames);
                HashMap<String, Object> data = ClusterUtil.constructData("UNDO_ADD_NODE");//No I18N
                ClusterManager.getInstance().sendMessage(data, addresses, 10000L);//No I18N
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
     * Secondary-side reversal of the DB files, persistence config and cluster flag; errors are
     * logged, not thrown.
     */
    public static void undoAddNewNodeInSecondary() {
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
     * Removes one secondary. It revokes the secondary's bundled DB access first, then asks the
     * node to drop clustering and restart, and finally deletes its params and row. When only one
     * row remains after that, the primary's row is deleted too and clustering is disabled on this
     * server.
     */
    synchronized public static JSONObject removeNode(String nodeName) {
        JSONObject response = new JSONObject();
        try {
            ClusterPreChecks.preRemoveCheck(nodeName);
            Map<String, Object> nodeDetails = ClusterUtil.getNodeDetails(nodeName);
            // DB access is revoked before the node is told to leave, while its stored details are
            // still available to BundledDBHandler.
            if (ClusterUtil.isBundledDB()) {          //Remove Access to DB from Host to be removed
                BundledDBHandler.removeAccessToDB(nodeDetails);
                BundledDBHandler.cleanUpHostAccess();
            }
            // Messaging the node is best effort: a SuspectedException, raised when the target
            // member is suspected, is ignored, and other errors are logged, so an unreachable node
            // can still be removed.
            try {
                removeClusteringInSecondary((String) nodeDetails.get("NODE_NAME"));
                List<Address> nodeAddresses = new ArrayList<Address>();
                nodeAddresses.add(ClusterManager.getInstance().getAddress((String) nodeDetails.get("NODE_NAME")));
                restartSecondaries(nodeAddresses);
            } catch (SuspectedException e) { //Do nothing
            } catch (Exception e) {
                logger.log(Level.INFO, "" + e.getMessage());
            }
            //Clear cluster Params
            removeClusterParams(nodeName);
            ClusterUtil.removeNode(nodeDetails);
            //Disable cluster when there are no secondary nodes
            if (ClusterUtil.getAllNodeDetails().size() <= 1) {
                ClusterUtil.removeNode(ClusterUtil.getCurrentNodeDetails()); //remove primary node
                disableCluster();
            }
            if (BalancerHandler.getBalancer().isRunning()) {
                BalancerHandler.getBalancer().reload();
            }
            response.put("sSTATUS", adsResourceBundle.getString("ads.cluster.remove_node.success"));
        } catch (Exception e) {
            try {
                String message = resolveException(e, adsResourceBundle.getString("ads.cluster.remove_node.error"));
                response.put("eSTATUS", message);
            } catch (JSONException e1) {
                logger.log(Level.INFO, "Error in addNewNodes .." + e.getMessage(), e);
            }

        }
        return response;
    }

    /**
     * Cleanup Cluster additional params
     *
     * @param nodeName
     */
    private static void removeClusterParams(String nodeName) {
        // Deletes, for this product only, the ADSClusterParams rows tied to the node by name
        // suffix. For node Node2 this covers KEYSTORE_PASSWORD_Node2 and
        // IS_KEYSTORE_ENCRYPTION_ENABLED_Node2. Errors are logged and removal continues.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSClusterParams", "PRODUCT_ID"),
                    CommonUtil.getProductId(), 0);
            // params whose name ends with "_" + nodeName
            Criteria paramCriteria = new Criteria(Column.getColumn("ADSClusterParams", "PARAM_NAME"), "_" + nodeName,
                    11);
            CommonUtil.getPersistence().delete(criteria.and(paramCriteria));
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Sends REMOVE_CLUSTERING to a single node's address with a 10 s timeout; exceptions propagate
     * to removeNode, which decides which ones to ignore.
     */
    private static void removeClusteringInSecondary(String nodeName) throws Exception {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("OPERATION", "REMOVE_CLUSTERING");//No I18N
        ClusterManager.getInstance().sendMessage(data, ClusterManager.getInstance().getAddress(nodeName), 10000);
    }

    /**
     * Disable cluster
     */
    static void disableCluster() {
        // Reverts this server to standalone in a fixed order. The parent product is first pointed
        // back at this host. The balancer is stopped and its config deleted only when a config
        // exists, and then the flags and BALANCER_PORT are reset. Finally features are re-enabled,
        // the persistence config and Postgres service are reverted, and the server restarts.
        // Failures in the revert and restart steps are only logged.
        updateParentProductWithProductHost();
        if (BalancerHandler.getConfig().length() > 0) {
            try {
                BalancerHandler.getBalancer().stop();
                BalancerHandler.deleteConfig();
            } catch (Exception e) {
                logger.log(Level.INFO, "Error in disable cluster", e);
            }
        }
        ClusterUtil.setClusterParam("IS_CLUSTER_ENABLED", "false");
        StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "false");
        StartupUtil.setProductDetails("IS_CLUSTER_PRIMARY", "false");
        StartupUtil.setProductDetails("BALANCER_PORT", String.valueOf(0));
        // Marks the next start as the first after removal, and resets the cluster file history,
        // before the restart below.
        ClusterUtil.setFirstRestartAfterClusterRemoval("true");
        ClusterUtil.resetClusterFileHistory();
        enableUnsupportedFeatures();
        try {
            ClusterUtil.revertCustomerConfig();
            if (ClusterUtil.isBundledDB()) {
                ClusterUtil.removePostgresService(ClusterUtil.getPGSQLServiceName());
            }
            restart();
        } catch (ClusterException e) {
            logger.log(Level.INFO, "", e);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);

        }

    }

    /**
     * Asks every node in nodeDetails, in parallel, to join the group over HTTP, then waits for
     * each to appear as a member. It throws ClusterException with an HTML list of every failed
     * node unless all of them joined. Null arguments are rejected with IllegalArgumentException.
     */
    private static void startClusteringInNodes(final List<String> allNodeHostNames, final JSONArray nodeDetails, final JSONObject additionalDetails) throws ClusterException, Exception {
        if (nodeDetails != null && additionalDetails != null) {
            List<Callable<JSONObject>> callables = new ArrayList<Callable<JSONObject>>();
            for (int i = 0; i < nodeDetails.length(); i++) {
                final JSONObject node = nodeDetails.getJSONObject(i);
                // Each callable builds a form body for one node and returns that node's JSON
                // reply; it never throws, because errors are folded into an "Error" entry.
                callables.add(new Callable<JSONObject>() {  //No i18N

                    @Override
                    public JSONObject call() throws Exception {
                        String host = node.optString("NODE_IP", null);//No I18N
                        String port = node.optString("NODE_PORT", null);//No I18N
                        String nodeName = node.optString("NODE_NAME", null);//No I18N
                        String username = node.optString("USERNAME", "");//NO I18N
                        String password = node.optString("PASSWORD", "");//No I18N
                        String url = node.optString("NODE_PROTOCOL", null) + "://" + host + ":" + port + "/"
                                + additionalDetails.optString("CONTEXT") + ENABLE_CLUSTER_API_ENDPOINT;//No I18N
                        StringBuilder params = new StringBuilder();
                        params.append("mTCall=startClusterInSecondary");//No I18N
                        params.append("&NODE_NAME=").append(URLEncoder.encode(nodeName));//No I18N
                        // The auth and encryption keys are created once and then reused, so every
                        // secondary in the call receives identical values.
                        params.append("&ClusterInitialAuthKey=").append(URLEncoder.encode(generateAuthKey(false)));//No I18N
                        params.append("&ClusterEncryptionKey=").append(URLEncoder.encode(generateEncryptionKey()));//No I18N
                        // The return value is not used; what gets sent is the JGRP_SECRET_KEY
                        // param read on the next line.
                        JGEncrypt.getSecretKey();
                        params.append("&JGRP_SECRET_KEY=")
                                .append(URLEncoder.encode(ClusterUtil.getClusterParam("JGRP_SECRET_KEY")));
                        params.append("&").append("NODE_IP").append("=").append(URLEncoder.encode(host));//No I18N
                        // The full member list is sent as a JSON array string, for example
                        // ["hostA","hostB","hostP"], so the joining node can start with every
                        // member known.
                        params.append("&MEMBER_HOST_NAMES=").append(
                                URLEncoder.encode(JSONUtil.convertListToJSONArray(allNodeHostNames).toString()));//No I18N
                        // The joining node rejects the request unless this build number exactly
                        // equals its own; see startClusterInSecondary.
                        params.append("&PRODUCT_VERSION=").append(URLEncoder.encode(CommonUtil.getBuildNumber()));//No I18N
                        params.append("&USERNAME=").append(URLEncoder.encode(username));//No I18N
                        params.append("&PASSWORD=").append(URLEncoder.encode(password));
                        String respStr = null;
                        JSONObject respJsonObj = new JSONObject();
                        try {
                            respJsonObj.put("NODE_NAME", nodeName);
                            // Waits up to 65 s for the reply; its "data" field is Base64-decoded,
                            // parsed as JSON and merged into {NODE_NAME}. Any failure along the
                            // way becomes the generic Error text.
                            JSONObject connData = RestAPIUtil.getConnectionData(url, params.toString(), false, 65000);
                            respStr = connData.optString("data", null);
                            byte[] temp = Base64.decodeBase64(respStr);
                            respJsonObj = JSONUtil.appendJSON(respJsonObj, new JSONObject(new String(temp)));
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Error in startClusteringInSecondaryNodes .." + e.getMessage(), e);
                            respJsonObj.put("Error", adsResourceBundle
                                    .getString("ads.cluster.clustering.cannot_start_cluster"));
                        }
                        return respJsonObj;
                    }
                });
            }

            // Futures are read in submission order, so error entries follow the order of
            // nodeDetails.
            List<Future<JSONObject>> futures = ThreadUtil.executeTask(callables); //executing in different threads
            int joinedCount = 0;
            StringBuffer errorMsg = new StringBuffer();
            for (int i = 0; i < futures.size(); i++) {
                Future<JSONObject> future = futures.get(i);
                JSONObject resp = future.get();
                // The wait between membership checks comes from JOIN_TIMEOUT, default 20000 ms.
                Long timeout = Long.valueOf(ClusterUtil.getClusterParam("JOIN_TIMEOUT", "20000"));
                String nodeName = resp.optString("NODE_NAME", null);
                if (resp.has("Success")) {
                    // The node's reported bind port, defaulting to 7800, is used only in the error
                    // text beside the primary's own transport bind port.
                    int bindPort = resp.optInt("BIND_PORT", 7800);
                    int tries = 0;
                    // Membership is checked up to three times with two sleeps in between: check,
                    // sleep, check, sleep, check. With the default 20000 ms, a node therefore has
                    // about 40 s to appear before it is reported.
                    while (true) {
                        boolean isJoined = ClusterManager.getInstance().getAddress(nodeName) != null;
                        if (isJoined || tries > 1) {    //Retry until the node has joined or tries run out
                            if (!isJoined) {
                                errorMsg.append("<li style=\"margin-left: 10px;\">")
                                        .append(nodeName)
                                        .append(" : ")
                                                .append(MessageFormat.format(adsResourceBundle
                                                        .getString("ads.cluster.common.check_comm_btn_nodes"),
                                                        bindPort, ClusterManager.getInstance().getTransportBindPort()))
                                        .append("</li>");
                            } else {
                                joinedCount++;
                            }
                            timeout = timeout / 2;
                            break;
                        } else {
                            Thread.sleep(timeout);
                            tries++;
                        }
                    }
                } else if (resp.has("ERROR_CODE")) {
                    errorMsg.append("<li style=\"margin-left: 10px;\">").append(nodeName).append(" : ")
                            .append(adsResourceBundle.getString("ads.cluster.common.problem_in_restapi")).append("</li>");
                } else {
                    errorMsg.append("<li style=\"margin-left: 10px;\">").append(nodeName).append(" : ")
                            .append(resp.optString("Error", null)).append("</li>");
                }
            }
            // Every node must have joined; for example, three nodes with two joined throws with
            // one list item for the missing node.
            if (nodeDetails.length() != joinedCount) {
                throw new ClusterException(errorMsg.toString());
            }
        } else {
            throw new IllegalArgumentException("Node details or additionalDetails are null");
        }
    }

    /**
     * Crypt key for secure transmission of message
     */
    private static String generateEncryptionKey() {
        // Creates CLUSTER_EC_KEY as a random UUID on first use and returns the stored value
        // afterwards. If storing fails, the new value is still returned, so the caller gets a key
        // that was not stored.
        String value = ClusterUtil.getClusterParam("CLUSTER_EC_KEY");
        try {
            if (value == null) {
                value = UUID.randomUUID().toString();
                ClusterUtil.setClusterParam("CLUSTER_EC_KEY", value);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while generating Initial Auth Key for cluster");
        }
        return value;
    }

    /**
     * Clustering Auth Key for Joining in Cluster
     */
    public static String generateAuthKey(boolean regenerate) {
        // With regenerate true a fresh UUID replaces CLUSTER_AUTH_VALUE; with false an existing
        // value is returned unchanged.
        String value = ClusterUtil.getClusterParam("CLUSTER_AUTH_VALUE");
        try {
            if (value == null || regenerate) {
                value = UUID.randomUUID().toString();
                ClusterUtil.setClusterParam("CLUSTER_AUTH_VALUE", value);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while generating Initial Auth Key for cluster");
        }
        return value;
    }

    /**
     * Keeps the maps whose IS_PRIMARY is false; the cast unboxes the value, so every map must
     * carry a Boolean IS_PRIMARY.
     */
    private static List<Map<String, Object>> getSecondaryNodes(List<Map> allNodeDetails) {
        List<Map<String, Object>> secNodes = new ArrayList<Map<String, Object>>();
        for (Iterator<Map> iterator = allNodeDetails.iterator(); iterator.hasNext(); ) {
            Map<String, Object> temp = iterator.next();
            boolean isPrimary = (boolean) temp.get("IS_PRIMARY");
            if (!isPrimary) {
                secNodes.add(temp);
            }
        }
        return secNodes;
    }

    /**
     * Configure Secondary nodes after setting up
     *
     * @param nodesToBeConfigured
     * @param dbProperties
     * @throws ClusterException
     * @throws Exception
     */
    private static void configureSecondaries(List<Address> nodesToBeConfigured, Properties dbProperties, String isExternalDB) throws ClusterException, Exception {

        // Sends CONFIGURE_SECONDARY with the DB properties, DB type and external flag to the given
        // nodes, allowing 30 s for replies. For each reply it resolves the sender's node name and
        // reads the RESPONSE_DATA JSON. On success it records a ServerStatus row and keystore
        // params. Errors from all nodes are collected first and thrown together as one
        // ClusterException.
        HashMap<String, Object> dbPropsData = new HashMap<String, Object>();
        dbPropsData.put("OPERATION", "CONFIGURE_SECONDARY");
        dbPropsData.put("ALL_DB_CONFIG_DATA", dbProperties);
        dbPropsData.put("DB_TYPE", RelationalAPI.getInstance().getDBAdapter().getDBType());
        dbPropsData.put("IS_EXTERNAL_DB", isExternalDB);
        RspList<Object> rspList = ClusterManager.getInstance().sendMessage(dbPropsData, nodesToBeConfigured, 30000L);
        Iterator<Rsp<Object>> configDBResultIter = rspList.iterator();
        StringBuffer errMsg = new StringBuffer("");
        while (configDBResultIter.hasNext()) {
            Rsp<Object> response = configDBResultIter.next();
            String nodeName = ClusterManager.getInstance().getName(response.getSender());
            if (!response.hasException()) {
                Message retMsg = (Message) response.getValue();    //In here exception can be thrown
                Map<String, Object> result = SerializationUtil.deserailize(retMsg.getBuffer());
                JSONObject jsonObject = (JSONObject) result.get("RESPONSE_DATA");
                // On Success, the HOST_NAME and keystore fields are the ones configureSecondary
                // puts into its response.
                if (jsonObject.has("Success")) {
                    addServerStatus(jsonObject.optString("HOST_NAME"));
                    addKeyStorePassDetails(jsonObject, nodeName);
                } else {
                    // The reply's Error value is used as a resource bundle key; when missing, the
                    // error_fetching_db_config key is used.
                    errMsg.append("<li style=\"margin-left: 10px;\">").append(nodeName).append(": ")
                            .append(adsResourceBundle.getString(jsonObject.optString("Error",
                                    "ads.cluster.externaldb.error_fetching_db_config"))).append("</li>");
                }
            } else {
                errMsg.append("<li style=\"margin-left: 10px;\">").append(nodeName).append(": ")
                        .append(adsResourceBundle.getString("ads.cluster.externaldb.error_fetching_db_config"))
                        .append("</li>");
            }
        }
        if (!errMsg.toString().isEmpty()) {
            throw new ClusterException(errMsg.toString());
        }
    }

    /**
     * Add keystore password details of secondaries in primary
     *
     * @param jsonObject
     * @param nodeName
     */
    private static void addKeyStorePassDetails(JSONObject jsonObject, String nodeName) {
        // Stores a secondary's encrypted keystore password, and a true flag, under params suffixed
        // with its node name. This happens only when the secondary reports keystore encryption
        // enabled. removeClusterParams deletes these by the same suffix.
        try {
            boolean isEnabled = jsonObject.optBoolean("IS_KEYSTORE_ENCRYPTION_ENABLED");
            if (isEnabled) {
                ClusterUtil.setClusterParam("KEYSTORE_PASSWORD_" + nodeName,
                        jsonObject.optString("KEYSTORE_PASSWORD"));
                ClusterUtil.setClusterParam("IS_KEYSTORE_ENCRYPTION_ENABLED_" + nodeName, "true");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

    }

    /**
     * Runs on a joining node when the primary's HTTP request arrives. It rejects the request when
     * the build number differs or clustering is already enabled. Otherwise it stores the shared
     * keys and joins the group with the given host list. It returns Success plus this node's
     * transport bind port, which the primary uses in its error message.
     */
    public static JSONObject startClusterInSecondary(JSONObject data) {
        JSONObject response = new JSONObject();
        String name = null;
        try {
            String productVersion = data.optString("PRODUCT_VERSION", "");
            // Exact string match; a missing PRODUCT_VERSION becomes "" and is compared as is.
            if (!productVersion.equals(CommonUtil.getBuildNumber())) {
                response.put("Error", adsResourceBundle.getString("ads.cluster.version_check.not_same"));
                return response;
            }

            if (ClusterUtil.isClusteringEnabled()) {
                response.put("Error", "Node already involved in cluster");
                return response;
            }
            name = data.optString("NODE_NAME", null);
            JSONArray memberHostNames = new JSONArray(data.optString("MEMBER_HOST_NAMES", new JSONArray().toString()));
            String clusterInitialAuthKey = data.optString("ClusterInitialAuthKey", null);
            String clusterECKey = data.optString("ClusterEncryptionKey", null);
            String jgrpEncKey = data.optString("JGRP_SECRET_KEY", null);
            // All three keys are stored together, and only when an auth key was sent; otherwise
            // the keys already stored on this node stay in place.
            if (clusterInitialAuthKey != null) {      //set authcode
                ClusterUtil.setClusterParam("CLUSTER_AUTH_VALUE", clusterInitialAuthKey);
                ClusterUtil.setClusterParam("CLUSTER_EC_KEY", clusterECKey);
                ClusterUtil.setClusterParam("JGRP_SECRET_KEY", jgrpEncKey);
            }
            ClusterManager.getInstance().startCluster(JSONUtil.convertJSONArrayToList(memberHostNames),
                    data.optString("NODE_IP", null), name);
            StartupUtil.setProductDetails("NODE_NAME", name);
            response.put("Success", "Clustering started successfully");
            response.put("BIND_PORT", ClusterManager.getInstance()
                    .getTransportBindPort());
        } catch (Exception e) {
            // Only a ClusterException's own message reaches the primary; any other failure is
            // reported as the fixed joining-error text.
            logger.log(Level.INFO, "", e);
            String message = "Error while joining cluster";
            if (e instanceof ClusterException) {
                message = e.getLocalizedMessage();
            }

            try {
                response.put("Error", message);
            } catch (JSONException e1) {
                logger.log(Level.INFO, "", e.getMessage());
            }
        }
        return response;
    }

    /**
     * Writes every property as a key=value line into the file at getDBParamsConfPath, replacing
     * its contents. There is no escaping, and the line order follows the Properties key
     * enumeration. createNewFile does nothing when the file already exists.
     */
    public static void storeDBConfig(Properties dbProps) throws IOException {
        File confFile = new File(ClusterUtil.getDBParamsConfPath());
        confFile.getAbsoluteFile().createNewFile();
        try (FileWriter writer = new FileWriter(confFile)) {

            Enumeration<Object> keys = dbProps.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String val = dbProps.getProperty(key);
                writer.write(key + "=" + val + "\n");
            }
        }
    }

    /**
     * Requests a restart through the service wrapper and returns to the caller, so work after this
     * call still runs.
     */
    static void restart() throws Exception {
        WrapperHandler.restartAndReturn();
    }

    /**
     * Applies the primary's DB settings on a secondary. It builds the JSON that
     * configureSecondaries reads: Success, HOST_NAME, KEYSTORE_PASSWORD and
     * IS_KEYSTORE_ENCRYPTION_ENABLED, or Error.
     */
    public static JSONObject configureSecondary(Properties dbProps, String dbName, String isExternalDB) {
        JSONObject response = new JSONObject();
        if (dbProps == null || dbProps.size() == 0) {
            try {
                response.put("Error", "Illegal properties");
            } catch (JSONException e) {
                logger.log(Level.INFO, "", e);
            }
        }
        try {
            // Only external databases are prechecked, using the DB name sent by the primary.
            if ("true".equalsIgnoreCase(isExternalDB)) {
                ExternalDBHandler.doPreCheck(dbName, dbProps);
            }
            // The current DB config is backed up before storeDBConfig overwrites it, so
            // revertDBConfig in the undo paths can restore it.
            ClusterUtil.backupDBConfig();
            String productHost = StartupUtil.getProductDetails("HOST", null);
            if (productHost == null) {
                try {
                    productHost = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    logger.log(Level.INFO, "Error while fetching product host name", e.getMessage());
                }
            }
            String startDBServer = null;
            storeDBConfig(dbProps);
            // A secondary is always configured not to start a DB server of its own, whether the
            // database is bundled or external.
            startDBServer = "false";
            // As in createCluster, the DB type is passed as both adapter and DB name, and the
            // existing config is backed up first.
            updateCustomerConfig(dbName, dbName, startDBServer, true);
            SSLInterface ssl = ADSObjectBuilder.getInstance().getSSLImpl();
            response.put("Success", "Secondary configuration successfull.");
            try {
                // The primary stores this host name in ServerStatus; if it cannot be resolved the
                // key is left out, and addServerStatus receives an empty string.
                response.put("HOST_NAME", InetAddress.getLocalHost().getHostName());
            } catch (UnknownHostException e) {
                logger.log(Level.INFO, "", e);
            }
            response.put("KEYSTORE_PASSWORD", ssl.getEncryptedKeystorePass());
            response.put("IS_KEYSTORE_ENCRYPTION_ENABLED", ssl.isKeystoreEncryptionEnabled());
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in configureSecondary .." + e.getMessage(), e);
            try {
                String error = resolveException(e, "Unknown error occurred");
                response.put("Error", error);
            } catch (JSONException e1) {
                logger.log(Level.INFO, "", e);
            }
        }
        return response;
    }

    /**
     * Rewrites the extended persistence config. DSAdapter, DBName and StartDBServer are written
     * only when non-null. The cache repository class and the INTEGER and BIGINT sequence generator
     * classes can be changed through cluster params and default to the classes shown.
     * SeqGenTypeVsClass is written with an empty plain value, and its mapping is passed separately
     * as Properties.
     */
    static void updateCustomerConfig(String dbType, String dbName, String startDBServer, boolean backupConfig)
            throws Exception {
        try {
            if (backupConfig) {
                ClusterUtil.backupCustomerConfig();
            }
            HashMap<String, String> nameVsValue = new HashMap<String, String>();
            HashMap<String, Properties> nameVProps = new HashMap<String, Properties>();
            if (dbType != null) {
                nameVsValue.put("DSAdapter", dbType);
            }
            if (dbName != null) {
                nameVsValue.put("DBName", dbName);
            }
            if (startDBServer != null) {
                nameVsValue.put("StartDBServer", startDBServer);
            }
            nameVsValue.put("CacheRepository",
                    ClusterUtil.getClusterParam("CACHE_REPO_IMPL", ADSCacheRepoImpl.class.getName())); // No I18N
            nameVsValue.put("SeqGenTypeVsClass", "");
            Properties props = new Properties();
            props.setProperty("INTEGER", ClusterUtil.getClusterParam("INTEGER_SEQGEN", IntegerSequenceGenerator.class.getName()));
            props.setProperty("BIGINT", ClusterUtil.getClusterParam("BIGINT_SEQGEN", LongSequenceGenerator.class.getName()));
            nameVProps.put("SeqGenTypeVsClass", props);
            ConfigurationParser.writeExtendedPersistenceConfFile(nameVsValue, nameVProps, null, null);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sends RESTART to the given addresses with a 15 s timeout; startClustering passes null.
     * Failures are only logged, so callers never see them.
     */
    public static void restartSecondaries(List<Address> addresses) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("OPERATION", "RESTART");
        try {
            ClusterManager.getInstance().sendMessage(hashMap, addresses, 15000);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in restartSecondaries", e);
        }
    }

    /**
     * Returns one of two shapes. Without clustering it builds a single-node view: this server as
     * primary Node1 and scheduler node, with NODE_NUMBER 1 and IS_MYSQL. With clustering it
     * returns the stored secondaries and primary, the scheduler config and the highest node
     * number. A JSONException leaves a partly filled object.
     */
    public static JSONObject getClusterDetails() {
        JSONObject config = new JSONObject();
        try {
            config.put("IS_ENABLED", ClusterUtil.isClusteringEnabled());
            config.put("BALANCER", BalancerHandler.getConfig());
            config.put("IS_PRIMARY", ClusterUtil.isPrimaryNode());
            if (!ClusterUtil.isClusteringEnabled()) {
                JSONObject currNodeData = new JSONObject();
                currNodeData.put("NODE_IP", CommonUtil.getServerDetails().optString("HOST_NAME", null));
                currNodeData.put("NODE_PORT", ClusterUtil.getIPPort().getProperty("port"));
                currNodeData.put("NODE_PROTOCOL", ClusterUtil.getIPPort().getProperty("protocol"));
                currNodeData.put("NODE_NAME", "Node1");
                currNodeData.put("IS_PRIMARY", true);
                currNodeData.put("IS_SCHEDULER_NODE", true);
                config.put("PRIMARY", currNodeData);
                config.put("NODE_NUMBER", 1);
                config.put("IS_MYSQL", DBUtil.isMySQL());
            } else {
                JSONArray allNodeDetails = new JSONArray(ClusterUtil.getSecondaryNodeDetails());
                Map<String, Object> primaryDetails = ClusterUtil.getPrimaryNodeDetails();
                config.put("SECONDARIES", allNodeDetails);
                config.putOpt("PRIMARY", primaryDetails);
                config.put("SCHEDULER_CONFIG", getSchedulerConfig());
                config.put("NODE_NUMBER", getLastNodeNumber());
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, "Exception in getClusterDetails", e);
        }
        return config;
    }

    /**
     * Takes NODE_NAME of the last secondary in list order and strips the first "Node", so "Node3"
     * gives 3; names must follow the NodeN pattern.
     */
    private static long getLastNodeNumber() {
        List<Map<String, Object>> secs = ClusterUtil.getSecondaryNodeDetails();
        String nodeName = (String) secs.get(secs.size() - 1).get("NODE_NAME");
        return Long.parseLong(nodeName.replaceFirst("Node", ""));
    }

    /**
     * Returns one entry per array element, null when the key is missing, so index i in the list
     * matches index i in the array.
     */
    private static List<String> getValues(final JSONArray nodeDetails, String key) throws JSONException {
        List<String> nodeNames = new ArrayList<String>();
        for (int i = 0; i < nodeDetails.length(); i++) {
            JSONObject node = nodeDetails.getJSONObject(i);
            nodeNames.add(node.optString(key, null));
        }
        return nodeNames;
    }

    private static List<String> getNodeNames(List<Map> nodeDetails) {
        List<String> nodeNames = new ArrayList<String>();
        for (Iterator<Map> iterator = nodeDetails.iterator(); iterator.hasNext(); ) {
            Map map = iterator.next();
            nodeNames.add((String) map.get("NODE_NAME"));
        }
        return nodeNames;
    }

    /**
     * A ClusterException keeps its localized message and logs its cause if present, otherwise
     * itself; any other exception is replaced by the fallback text and logged.
     */
    private static String resolveException(Exception e, String message) {
        String errMsg;
        if (e instanceof ClusterException) {
            errMsg = e.getLocalizedMessage();
            Throwable exc = e.getCause() == null ? e : e.getCause();
            logger.log(Level.INFO, exc.getMessage(), exc);
        } else {
            errMsg = message;
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return errMsg;
    }

    /**
     * Sets every stored node's status when ClusterManager is active. A node that is not a group
     * member is marked INACTIVE with no reason. A member secondary is asked for its precondition
     * errors; the primary is checked for the scheduler only. Any errors mark the node INACTIVE,
     * with a heading and one error per line, and none mark it ACTIVE.
     */
    public static void checkAndUpdateNodeStatus() {
        try {
            if (ClusterManager.getInstance().isActive()) {
                List<Map<String, Object>> nodes = ClusterUtil.getAllNodeDetails();
                for (Iterator<Map<String, Object>> iterator = nodes.iterator(); iterator.hasNext(); ) {
                    Map node = iterator.next();
                    String nodeName = (String) node.get("NODE_NAME");
                    boolean isPrimary = (boolean) node.get("IS_PRIMARY");
                    Address address = ClusterManager.getInstance().getAddress(nodeName);
                    boolean isActive = address != null;
                    boolean isNodeActive = "ACTIVE".equals(ClusterUtil.getStatus(nodeName));
                    if (!isActive) {
                        ClusterUtil.updateStatus(nodeName, "INACTIVE", "");//No I18N
                    }
                    else {
                        if (isActive) {
                            JSONArray errors = new JSONArray();
                            if (!isPrimary) {
                                errors = checkPreConditions(address);
                            } else if (ClusterPreChecks.checkScheduler()) {
                                errors.put(adsResourceBundle.getString("ads.cluster.cluster_status.scheduler_not_running_restart_needed"));
                            }
                            if (errors.length() > 0) {
                                StringBuffer buffer = new StringBuffer(
                                        adsResourceBundle.getString("ads.cluster.status.the_foll_errors"));
                                for (int i = 0; i < errors.length(); i++) {
                                    buffer.append(errors.get(i)).append(System.lineSeparator());
                                }
                                ClusterUtil.updateStatus(nodeName, "INACTIVE", buffer.toString());//No I18N
                            } else {
                                ClusterUtil.updateStatus(nodeName, "ACTIVE",
                                        adsResourceBundle.getString("ads.cluster.status.server_is_up"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in checkAndUpdateNodeStatus", e);
        }
    }

    /**
     * Sends CLUSTER_PRE_CONDITIONS to one node with timeout -1 and reads RESPONSE_DATA as a
     * JSONArray of error texts; on any failure it logs and returns null.
     */
    private static JSONArray checkPreConditions(Address address) {
        JSONArray errors = null;
        try {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("OPERATION", "CLUSTER_PRE_CONDITIONS");//No I18N
            Message message = ClusterManager.getInstance().sendMessage(data, address, -1);
            byte[] bytes = message.getBuffer();
            Map<String, Object> map = SerializationUtil.deserailize(bytes);
            errors = (JSONArray) map.get("RESPONSE_DATA");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return errors;
    }

    /**
     * Stores the repository instance that getAdsCacheRepoImpl later returns.
     */
    public static void registerPersistenceCacheRepo(ADSCacheRepoImpl adsCacheRepo) {
        adsCacheRepository = adsCacheRepo;
    }

    public static ADSCacheRepoImpl getAdsCacheRepoImpl() {
        return adsCacheRepository;
    }

    /**
     * Does nothing on the primary; on a secondary it reverts the DB and persistence config and
     * clears the cluster flag without restarting.
     */
    public static void removeClusterSecondary() {
        try {
            if (!ClusterUtil.isPrimaryNode()) {
                ClusterUtil.revertDBConfig();
                ClusterUtil.revertCustomerConfig();
                StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "false");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in ClusterHandler.removeClusterSecondary", e);
        }
    }

    /**
     * Marks every stored node, this one included, INACTIVE with the given reason, provided
     * ClusterManager is active.
     */
    public static void markNodesInactive(final List<Address> addresses, final String reason) {
        try {
            if ((ClusterManager.getInstance()).isActive()) {
                List<Map<String, Object>> nodes = ClusterUtil.getAllNodeDetails();
                for (Iterator<Map<String, Object>> iterator = nodes.iterator(); iterator.hasNext(); ) {
                    Map node = iterator.next();
                    ClusterUtil.updateStatus((String) node.get("NODE_NAME"), "INACTIVE", reason);//No I18N
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in checkAndUpdateNodeStatus", e);
        }
    }

    /**
     * Applies an edited cluster layout in a fixed order. New nodes are added first, and a failure
     * there aborts the whole call. Updated nodes come next, each on its own, with failures
     * gathered under UPDATE. Then the balancer config is written. Removed nodes come last, with
     * failures under REMOVE. sSTATUS is set only when no errors were gathered.
     */
    public static JSONObject modifyCluster(JSONObject request) {        //{CONFIG:{PRIMARY:{},SECONDARIES:[{},{},..{STATE:"" IS_PRIMARY:""}..],BALANCER...}}
        JSONObject status = new JSONObject();
        try {
            // A request carrying a lowercase balancer key is rejected before anything changes.
            if (request.optString("balancer", null) != null) {
                status.put("eSTATUS", adsResourceBundle.getString("ads.cluster.precheck.cluster_modify_only_primary"));
                return status;
            }
            JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));
            //Additional Details
            JSONObject additionalDetails = new JSONObject();
            additionalDetails.put("CONTEXT", request.optString("CONTEXT"));

            ClusterPreChecks.modifyPreCheck(config);
            JSONArray newNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"), "STATE", "NEW");
            if (!JSONUtil.isNullOrEmpty(newNodes)) {
                JSONObject addStatus = addNewNodes(newNodes, additionalDetails);
                if (addStatus.has("eSTATUS")) {
                    // addNewNodes has already rolled back by this point; its message is rethrown
                    // so the catch returns it prefixed with modify_failed.
                    throw new ClusterException(addStatus.optString("eSTATUS", null));
                }
            }
            JSONArray updatedNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"), "STATE", "UPDATED");
            if (!JSONUtil.isNullOrEmpty(updatedNodes)) {
                JSONArray errors = new JSONArray();
                for (int i = 0; i < updatedNodes.length(); i++) {
                    JSONObject updateStatus = updateNodeDetails(updatedNodes.getJSONObject(i));
                    if (updateStatus.has("eSTATUS")) {
                        errors.put(updateStatus.optString("eSTATUS", null));
                        // One failed update among two gives {UPDATE:[message]} and no sSTATUS; the
                        // remaining updates and removals still run.
                        status.put("UPDATE", errors);
                    }
                }
            }
            JSONObject balancerConfig = config.optJSONObject("BALANCER");
            // The balancer config is written before removals, so a removal that reloads a running
            // balancer reloads with this config.
            BalancerHandler.updateConfig(balancerConfig, true);

            JSONArray deletedNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"), "STATE", "REMOVED");
            if (!JSONUtil.isNullOrEmpty(deletedNodes)) {
                JSONArray errors = new JSONArray();
                for (int i = 0; i < deletedNodes.length(); i++) {
                    String nodeName = deletedNodes.getJSONObject(i).optString("NODE_NAME", null);
                    JSONObject removeStatus = removeNode(nodeName);
                    if (removeStatus.has("eSTATUS")) {
                        errors.put(removeStatus.optString("eSTATUS", null));
                        status.put("REMOVE", errors);
                    }
                }
            }
            if (status.length() == 0) {
                status.put("sSTATUS", adsResourceBundle.getString("ads.cluster.modify_successfull"));
            }
        } catch (Exception e) {
            String message = resolveException(e, adsResourceBundle.getString("ads.cluster.modify.error"));
            try {
                status.put("eSTATUS", adsResourceBundle.getString("ads.cluster.common.modify_failed") + message);
            } catch (JSONException ignored) {
            }
            logger.log(Level.INFO, "", e);//No I18N
        }
        return status;
    }

    /**
     * Moves the scheduler role only to an active node. It clears IS_SCHEDULER_NODE on the current
     * node, sets it on the new one, and reports RESTART_NEEDED. Naming the current node again,
     * ignoring case, returns success without changes. An exception is logged and leaves the
     * response without a status key.
     */
    synchronized public static JSONObject updateSchedulerNode(final JSONObject request) {
        JSONObject resp = new JSONObject();
        try {

            JSONObject config = new JSONObject(request.optString("SCHEDULER_CONFIG", new JSONObject().toString()));
            String currSchedulerNode = ClusterUtil.getSchedulerNode();
            String newSchedulerNode = config.optString("SCHEDULER_NODE", null);

            if (!currSchedulerNode.equalsIgnoreCase(newSchedulerNode)) {
                if (ClusterUtil.isNodeActive(newSchedulerNode)) {
                    Map<String, Object> nodeDetails = ClusterUtil.getNodeDetails(currSchedulerNode);
                    nodeDetails.put("IS_SCHEDULER_NODE", false);
                    ClusterUtil.updateNodeDetails(nodeDetails);

                    nodeDetails = ClusterUtil.getNodeDetails(newSchedulerNode);
                    nodeDetails.put("IS_SCHEDULER_NODE", true);
                    ClusterUtil.updateNodeDetails(nodeDetails);
                    resp.put("sSTATUS", adsResourceBundle.getString("ads.cluster.scheduler.update_sucess"));
                    resp.put("RESTART_NEEDED", true);
                } else {
                    resp.put("eSTATUS", adsResourceBundle.getString("ads.cluster.scheduler.node_down"));
                }

            } else {
                resp.put("sSTATUS", adsResourceBundle.getString("ads.cluster.scheduler.update_sucess"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

        return resp;
    }

    /**
     * Lists every stored node's name, primary included, together with the current scheduler node;
     * on error the object is returned partly filled.
     */
    public static JSONObject getSchedulerConfig() {
        JSONObject schedulerConfig = new JSONObject();
        try {
            JSONArray nodeNames = new JSONArray(
                    getValues(JSONUtil.convertToJSONArray(ClusterUtil.getAllNodeDetails()), "NODE_NAME"));
            schedulerConfig.put("NODE_NAMES", nodeNames);
            schedulerConfig.put("SCHEDULER_NODE", ClusterUtil.getSchedulerNode());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return schedulerConfig;
    }

    /**
     * This api is used for setting up clustering
     */
    public static void startClustering() {
        // Sets up this node's clustering side. It refreshes the current node row; on the primary
        // it also refreshes balancer details and publishes BALANCER_PORT. It then registers the
        // metadata-change and shutdown listeners. Joining the group and the primary's follow-up
        // work run on one background task, and file watching runs on another.
        ClusterUtil.updateCurrentNodeDetails();
        if (ClusterUtil.isPrimaryNode()) {
            BalancerHandler.updateBalancerDetails();
            StartupUtil.setProductDetails("BALANCER_PORT", BalancerHandler.getConfig().optString("PORT"));
        }

        DataAccess.registerForMetaDataChanges(new ADSClusterMetaDataListener());
        try {
            Messenger.subscribe("SERVER_SHUTDOWN_NOTIFICATION",
                    new ServerShutdownListener(), true, null); // No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot register server shutdown listener", e.getMessage());
        }
        ThreadUtil.executeTask(new Runnable() {

            @Override
            public void run() {
                try {
                    List<String> initialHosts = ClusterUtil.getAllNodeHostNames();
                    // The initial member list is the stored node host names followed by the stored
                    // bind addresses.
                    initialHosts.addAll(ClusterUtil.getAllNodeBindAddr());
                    ClusterManager.getInstance().startCluster(initialHosts, (String) ClusterUtil.getCurrentNodeDetails()
                            .get("NODE_IP"), ClusterUtil.getCurrNodeName());
                    if (ClusterUtil.isPrimaryNode()) {
                        ClusterUtil.updateBuildNumber();
                        // The balancer is started only when enabled and not already running; a
                        // start failure is logged and the remaining setup continues.
                        if (BalancerHandler.isBalancerEnabled() && !BalancerHandler.getBalancer().isRunning()) {
                            try {
                                BalancerHandler.getBalancer().start();
                            } catch (Exception e) {
                                logger.log(Level.INFO, e.getMessage());
                            }
                        } else {
                            logger.log(Level.INFO, "Balancer is not enabled.Hence not started");
                        }
                        ClusterUtil.setClusterParam("SHUTDOWN_DB", String.valueOf(false));//No I8N
                        // Set by createCluster and cleared only after every step in this block
                        // succeeds; if one throws, the flag stays true and the block runs again on
                        // the next start.
                        if (ClusterUtil.isFirstRestartAfterSetup()) {
                            ClusterHandler.checkAndUpdateNodeStatus();
                            // A null address list is passed, as in setProductDetailsInOtherNodes,
                            // rather than named secondaries.
                            ClusterHandler.restartSecondaries(null);
                            DBSynchronizer.syncWithSubscribers();
                            ClusterHandler.updateParentProduct();
                            ClusterUtil.setFirstRestartAfterSetup("false");
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error in setting up clustering - ADSFService", e);
                }
            }
        });
        ThreadUtil.executeTask(new Runnable() {

            @Override
            public void run() {
                FileWatcher.startWatchingFiles();
            }
        });
    }

    /**
     * Only for an integrated product, tells the parent product through
     * CLUSTER_UPDATE_PARENT_PRODUCT to use the balancer's IP and PORT; failures are logged.
     */
    public static void updateParentProduct() {
        if (!CommonUtil.isProductIntegrated()) {
            return;
        }
        try {
            RestAPI restAPI = new RestAPI();
            Properties param = new Properties();
            JSONObject balancer = BalancerHandler.getConfig();
            param.put("HOST", balancer.get("IP"));
            param.put("PORT", balancer.get("PORT"));
            restAPI.execute(CommonUtil.getParentProductId(), "CLUSTER_UPDATE_PARENT_PRODUCT", param);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    //Used when disabling cluster: points the parent product back to this host
    private static void updateParentProductWithProductHost() {
        // Sends the same operation as updateParentProduct, but with this server's own host and
        // port from getIPPort.
        try {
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
     * Stops group membership only when the clustering flag is on.
     */
    public static void stopClustering() {
        if (ClusterUtil.isClusteringEnabled()) {
            ClusterManager.getInstance().stop();
        }
    }

    /**
     * Restarts the scheduler node: this server through the wrapper if it holds the role, otherwise
     * the scheduler node through a RESTART message. Because restartSecondaries logs its own
     * failures, eSTATUS comes only from restart or from the lookup steps.
     */
    public static JSONObject restartSchedulerNode(JSONObject reqJSON) {
        JSONObject response = new JSONObject();
        try {
            if (ClusterUtil.isSchedulerNode()) {
                restart();
            } else {
                String nodeName = ClusterUtil.getSchedulerNode();
                List<Address> addr = new ArrayList<Address>();
                addr.add(ClusterManager.getInstance().getAddress(nodeName));
                restartSecondaries(addr);
            }
            response.put("sSTATUS", adsResourceBundle.getString("ads.cluster.scheduler.restarting_sch_node"));
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            try {
                response.put("eSTATUS", adsResourceBundle.getString("ads.cluster.scheduler.error_restarting"));
            } catch (JSONException ex) {
                logger.log(Level.INFO, "", e);
            }
        }
        return response;
    }

}
