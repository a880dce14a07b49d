/*
 * Validates Elasticsearch node requests that arrive as JSON, passes accepted ones to a single
 * background worker, and keeps node, component and cluster-setting rows in the database.
 * validateRequest turns the request into a NodeConfiguration. validate then runs action-specific
 * checks, stores a Windows or Linux handler in the shared static esHandler, and checks
 * reachability and credentials. After that it either answers directly or queues a ClusterTask on
 * esaction. The other static methods read and write the ADSESNodeDetails, ADSESComponentDetails
 * and ADSESClusterSettings tables, and addComponentToDB and deleteComponentFromDB build on
 * getComponentDetails, getComponentStatus and updateComponentStatus.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.BaseOSHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.LinuxHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.WindowsHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the request from the UI and inserts the request into the queue
 */
public class ClusterHandler {
// Executor service used to execute the actions.
    public static ExecutorService esaction = Executors.newSingleThreadExecutor();
    // Node handler object.
    private static BaseOSHandler esHandler;
// Logger constant.
    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * This enum represents the actions that can be executed on the Elasticsearch Nodes.
     */

    public enum Action {
        /**
         * getAction never returns UPDATE_STATIC_SETTING, because no request string maps to it;
         * validate still lists it among the actions that need a stored node.
         */
        ADD_NODE, START, EDIT_CONFIGURATION, DELETE, STOP, UPDATE_STATIC_SETTING, RETRY, RESTART, DELETE_NOW, VERIFY_CREDENTIAL, START_CLUSTER, STOP_CLUSTER, RESTARTES, REVERT;

        /**
         * Matching is exact and case-sensitive, so "stopCluster" works but "STOPCLUSTER" does not.
         * Any unmatched string, including the empty default used by validateRequest, returns null,
         * and a null argument makes the string switch throw NullPointerException.
         */
        public static Action getAction(String action) {
            switch (action) {
                case "ADDNODE":
                    return ADD_NODE;
                case "STARTSERVER":
                    return START;
                case "EDITCONFIGURATION":
                    return EDIT_CONFIGURATION;
                case "DELETENODE":
                    return DELETE;
                case "STOPSERVER":
                    return STOP;
                case "RETRY":
                    return RETRY;
                case "RESTART":
                    return RESTART;
                case "DELETENOW":
                    return DELETE_NOW;
                case "VERIFY_CREDENTIALS":
                    return VERIFY_CREDENTIAL;
                case "stopCluster":
                    return STOP_CLUSTER;
                case "RESTARTES":
                    return RESTARTES;
                case "startCluster":
                    return START_CLUSTER;
                case "REVERT":
                    return REVERT;
            }
            return null;
        }
    }

    /**
     * This method is used to validate the request recieved from the UI layer.
     *
     * @return
     * @throws java.lang.Exception
     */

    public static JSONObject validateRequest(JSONObject details) throws Exception {
        logger.info("Started Validating request for the action " + details.optString("ACTION", ""));
        // An absent ACTION becomes the empty string here, which getAction turns into null.
        Action action = Action.getAction(details.optString("ACTION", ""));
        // PRODUCT_ID is the only key read with getString, so a request without it fails here with
        // JSONException before any check runs.
        String productID = details.getString("PRODUCT_ID");
        String product = CommonUtil.getProductName(productID);
        String host = details.optString("HOSTNAME", "");
        String user = details.optString("USERNAME", "");
        String pass = details.optString("PASSWORD", "");
        String os = details.optString("OS", "");
        String domain = details.optString("DOMAIN", "");
        // When DIRECTORY is absent, the default_directory property from the Elasticsearch settings
        // is used.
        String directory = details.optString("DIRECTORY", ESFileUtils.getESProperty("default_directory", String.class));
        // Both port fields go through Integer.parseInt below, so a non-numeric value throws
        // NumberFormatException to the caller; an absent TCPPORT becomes -1 and an absent remote
        // port becomes 9300.
        String tcpport = details.optString("TCPPORT", "-1");
        String remoteProductIP = details.optString("REMOTEPRODUCTIP", "");
        String remoteProductTcpPort = details.optString("REMOTEPRODUCTTCPPORT", "9300");
        details.optString("HEAPSIZE", "500m");
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other value, or
        // a missing key, means no forced delete.
        boolean forceDelete = Boolean.parseBoolean(details.optString("FORCEDELETE", String.valueOf(false)));

        NodeConfiguration prop = new NodeConfiguration(host, user, pass, os,
                domain, directory, Integer.parseInt(tcpport), product);
        prop.setRemoteProductIP(remoteProductIP);
        prop.setRemoteProductTcpPort(Integer.parseInt(remoteProductTcpPort));
        prop.setForceDelete(forceDelete);
        prop.setHeapSize(0.5f);
        // forceDelete is also passed on its own, because validate replaces prop with the stored
        // configuration for DELETE and that object lacks the request's flag.
        return validate(prop, action, forceDelete);

    }

    /**
     * This method is used to validate the request based on the type of action
     *
     * @param prop
     * @param action
     * @return
     * @throws java.lang.Exception
     */
    private static JSONObject validate(NodeConfiguration prop, Action action, Boolean forceDelete) throws Exception {
        NodeConfiguration oldNode;

        // First pass: checks that need only the host name or the stored record. A failing check
        // returns a Failed response at once and nothing is queued.
        switch (action) {
            case ADD_NODE:
                // ADD_NODE rejects the machine this code runs on and any host that already matches
                // a stored node by name or by a resolved address.
                if (isLocalhost(prop.getHostName())) {
                    logger.severe("Finished Validating request for the action : LOCALHOST_NOT_ALLOWED");
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.LOCALHOST_NOT_ALLOWED.getError());
                }
                if (isAddedAlready(prop.getHostName())) {
                    logger.severe("Finished Validating request for the action : DUPLICATE_HOST");
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.DUPLICATE_HOST.getError());
                }
                break;
            case VERIFY_CREDENTIAL:
                if (isLocalhost(prop.getHostName())) {
                    logger.severe("Finished Validating request for the action : LOCALHOST_NOT_ALLOWED");
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.LOCALHOST_NOT_ALLOWED.getError());
                }
                break;
            case DELETE:
                // From here on DELETE uses the stored configuration for the host, so OS,
                // credentials and node name come from the database instead of the request.
                prop = NodeHandler.getNodeProperties(prop.getHostName());
                if (!forceDelete) {
                    // Without force, checkDeletePossible decides, and its response goes back to
                    // the caller unchanged when its STATUS is anything but Success.
                    JSONObject status = ESClusterUtil.checkDeletePossible(true, prop.getNodeName(), prop.getProductName(), ESUtils.isBundled(), prop.getHostName());
                    if (!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
                        logger.info("Finished Validating request for the action : DELETE_NOT_POSSIBLE");
                        return status;
                    }
                    break;
                }
                // The flag must be set again because the stored configuration loaded above does
                // not carry the value validateRequest put on the request's object.
                prop.setForceDelete(forceDelete);
                logger.info("Finished Validating request for the action : DELETE Force Delete");
                break;
            case START:
            case EDIT_CONFIGURATION:
            case STOP:
            case UPDATE_STATIC_SETTING:
            case RETRY:
            case RESTART:
            case DELETE_NOW:
            case REVERT:
                // These actions require a stored record for the host; a missing one returns Failed
                // with no error code.
                oldNode = NodeHandler.getNodeProperties(prop.getHostName());
                if (oldNode == null) {
                    logger.severe("Finished Validating request for the action :  PROPERTIES NOT AVAILABLE");
                    return ESClusterUtil.responseBuilder("Failed", "Failed");
                } else if (action == Action.EDIT_CONFIGURATION) {
                    oldNode.setPassword(prop.getPassword());
                    oldNode.setUserName(prop.getUserName());
                    oldNode.setDirectory(prop.getDirectory());
                    oldNode.setTcpPort(prop.getTcpPort());
                    oldNode.setHeapSize(prop.getHeapSize());
                    prop = oldNode;
                }
                break;

            // Reached by START_CLUSTER, STOP_CLUSTER and RESTARTES, which the first switch does
            // not handle.
            default:
                logger.severe("Finished Validating request for the action : UNKNOWN Action");
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.UNKNOWN_NODE.getError());
        }

        //based on the OS type, created the object.
		if ("WINDOWS".equalsIgnoreCase(prop.getOS())) {
            esHandler = new WindowsHandler();
        } else {
            esHandler = new LinuxHandler();
        }

        // Every action that passed the first switch must have a reachable host and accepted
        // credentials before anything is stored or queued.
        if (!prop.isNodeReachable()) {
            logger.severe("Finished Validating request for the action : HOST_NOT_REACHABLE");
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.HOST_NOT_REACHABLE.getError());
        }
		//verify credential.	
		JSONObject status = esHandler.verifyCredentials(prop);
        if (!status.get("STATUS").toString().equalsIgnoreCase("Success")) {
            logger.severe("Finished Validating request for the action :  verifyCredentials failed");
            return status;
        }

        // Second pass: ADD_NODE gets further checks and is stored. VERIFY_CREDENTIAL and
        // EDIT_CONFIGURATION return here without queueing, and all other actions fall through to
        // the queue.
        switch (action) {
            case ADD_NODE:
                // For ADD_NODE, folder permission and the TCP port are checked before
                // addToDatabase runs, so a failed check writes no node row.
                JSONObject response = esHandler.checkFolderPermission(prop);
                if (!response.getString("STATUS").equalsIgnoreCase("Success")) {
                    logger.severe("Finished Validating request for the action : checkFolderPermission failed");
                    return response;
                }
                JSONObject portCheck = prop.checkTCPPort();
                if (!portCheck.get("STATUS").toString().equalsIgnoreCase("Success")) {
                    logger.severe("Finished Validating request for the action :  checkTCPport failed");
                    // Only the MESSAGE of the port check is passed on, wrapped in a new Failed
                    // response.
                    return ESClusterUtil.responseBuilder("Failed", portCheck.get("MESSAGE").toString());
                }
                if (!prop.addToDatabase()) {
                    logger.severe("Finished Validating request for the action : ERROR_ADDING_TO_DATABASE " ); 
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.ERROR_ADDING_TO_DATABASE.getError());
                }
                break;
            case VERIFY_CREDENTIAL:
                return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.credentials_verified");
            case EDIT_CONFIGURATION:
                // Edits run synchronously through the OS handler and never reach the background
                // executor.
                return esHandler.editConfiguration(prop);
        }
        logger.info("Finished Validating request for the action " + action);
        // esaction has one thread, so queued tasks run one at a time in submission order. The
        // Success reply below only means the task was queued.
        esaction.execute(new ClusterTask(action, prop));
        return ESClusterUtil.responseBuilder("Success", "ads.elasticsearch.node.initiated");
    }

    /**
     * This method checks whether a node with the host is added previously.
     *
     * @param host
     * @return
     */

    private static boolean isAddedAlready(String host) {
        // First looks up the raw host in the stored node properties, then checks every name and
        // address the host resolves to against HOST_NAME in ADSESNodeDetails.
        boolean flag = false;
        NodeConfiguration prop = NodeHandler.getNodeProperties(host);
        if (prop != null) {
            return true;
        }
        host = ESClusterUtil.resolveHostName(host);		
        try {
            // Each resolved address adds three strings: host name, canonical name and IP text. A
            // host with two addresses gives a six-entry list.
            InetAddress[] allAddresses = InetAddress.getAllByName(host);
            ArrayList<String> list = new ArrayList<>();
            for (InetAddress address : allAddresses) {
                list.add(address.getHostName());
                list.add(address.getCanonicalHostName());
                list.add(address.getHostAddress());
            }
            // The collected strings form the value array of the HOST_NAME criteria, and any
            // returned row counts as a duplicate.
            Criteria cri = new Criteria(Column.getColumn("ADSESNodeDetails", "HOST_NAME"),
                    list.toArray(new String[list.size()]), 8);
            DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSESNodeDetails", cri);
            if (!dataObj.isEmpty()) {
                flag = true;
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return flag;
    }

    /**
     * This method is used to validate whether the host being added is localhost.
     *
     * @param host
     * @return
     */

    private static boolean isLocalhost(String host) {
        // Only the single address from getByName is compared. If the host cannot be resolved, addr
        // stays null, neither comparison below matches, and the result is false.
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(host);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        try {
            // Compares first with the local machine's own address, then with every address of
            // 127.0.0.1. An error in the first step moves on to the second; an error in the second
            // returns false.
            if (addr != null && addr.equals(InetAddress.getLocalHost())) {
                return true;
            }
        } catch (Exception e) {
            logger.info("error getting ip of localhost " + e.getLocalizedMessage());
        }
        try {
            InetAddress[] addrs = InetAddress.getAllByName("127.0.0.1");
            for (InetAddress addr1 : addrs) {
                if (addr1.equals(addr)) {
                    return true;
                }
            }
            return false;
        } catch (Exception exp) {
            logger.info("error getting ip of localhost " + exp.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Delegates with includeDynamic set to false.
     */
    public static JSONObject getSettingsDetails() throws JSONException {
        return getSettingsDetails(false);
    }

    /**
     * This method is used to retrieve details of all the cluster settings from the Database.
     *
     * @return
     * @throws org.json.JSONException
     */
    public static JSONObject getSettingsDetails(boolean includeDynamic) throws JSONException {
        JSONObject obj = new JSONObject();
        try {
            // Rows are filtered on IS_DYNAMIC, with includeDynamic as the compared value.
            DataObject dobj = CommonUtil.getPersistenceLite().get("ADSESClusterSettings"
                    , new Criteria(new Column("ADSESClusterSettings", "IS_DYNAMIC"), includeDynamic, 0));
            Iterator itr = dobj.getRows("ADSESClusterSettings");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // Each row becomes one name-value pair of strings; a repeated SETTING_NAME keeps
                // the last row read.
                obj.put(row.get("SETTING_NAME").toString(), row.get("VALUE").toString());
            }
            // The settings go back as a JSON string inside the response message rather than as a
            // nested object; with no matching rows that string is "{}".
            return ESClusterUtil.responseBuilder("Success", obj.toString());

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // Any failure, including a null SETTING_NAME or VALUE, returns Failed with the
            // exception message instead of throwing.
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * For a product that ESUtils.isBundled reports as not bundled, first ensures a master
     * ADSESNodeDetails row, then ensures an active ADSESComponentDetails row. Existing rows are
     * kept and only their status changes.
     */
    public static Boolean addComponentToDB(JSONObject componentDetails) throws Exception {
        try {
            logger.info("Adding in ESCOMPONENT_DETAILS");
            DataObject obj = new WritableDataObject();
        if(!ESUtils.isBundled(componentDetails.getString("PRODUCTNAME"))){
            JSONObject prop = getComponentDetails(componentDetails.getString("PRODUCTNAME"));
            // getComponentDetails returns null both when no master row exists and when its query
            // fails, so a query error also leads to an insert.
            if (prop == null) {
                
                Row newRow = new Row("ADSESNodeDetails");
                newRow.set("HOST_NAME", componentDetails.getString("HOST"));
                newRow.set("USER_NAME", componentDetails.optString("USERNAME", ""));
                newRow.set("PASSWORD", componentDetails.optString("PASSWORD", ""));
                newRow.set("TCP_PORT", componentDetails.optInt("TCPPORT", -1));
                newRow.set("PRODUCT_NAME", componentDetails.getString("PRODUCTNAME"));
                // Without NODENAME, the node name is derived from the product name and the
                // lower-cased HOST. The catch block uses the same derivation, and the default is
                // computed even when NODENAME is present.
                newRow.set("NODE_NAME", componentDetails.optString("NODENAME", ESClusterUtil.getRemoteNodeName(componentDetails.getString("PRODUCTNAME"), componentDetails.getString("HOST").toLowerCase())));
                // New rows start as a master node waiting for the node to come up, with both
                // notification flags cleared.
                newRow.set("STATUS", "ads.elasticsearch.node.waiting_fornode_tobelive");
                newRow.set("IS_MASTER", true);
                newRow.set("NOTIFIED_FOR_STATUS", false);
                newRow.set("NOTIFIED_FOR_STORAGE", false);
				newRow.set("IS_SUCCESSFUL", true);
                obj.addRow(newRow);
                CommonUtil.getPersistence().update(obj);
            } else {
                // An existing master row keeps its data; only its status is set back to waiting,
                // found by the stored node name.
                NodeConfiguration.updateStatusByNodename(prop.getString("NODENAME"), "ads.elasticsearch.node.waiting_fornode_tobelive");
            }
        }
            JSONObject iscomponentin = getComponentStatus(componentDetails.getString("PRODUCTNAME"));
            if (iscomponentin == null) {
                Row row = new Row("ADSESComponentDetails");
                row.set("PRODUCT_ID", CommonUtil.getProductId(componentDetails.getString("PRODUCTNAME")));
                row.set("STATUS", "ads.elasticsearch.node.active");
                // A fresh data object holds only the component row, so the node row added earlier
                // is not part of this update.
                obj = new WritableDataObject();
                obj.addRow(row);
                CommonUtil.getPersistence().update(obj);
            } else {
                updateComponentStatus(componentDetails.getString("PRODUCTNAME"), "ads.elasticsearch.node.active");
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the values in database" + e.getMessage());
            // A duplicate-key error, detected by its message text, means the rows already exist.
            // Both statuses are then set to waiting, with the node found by the derived name
            // rather than any NODENAME in the request, and the method still returns false.
            if (e.getMessage() != null && e.getMessage().contains("duplicate key value violates unique constraint")) {
                updateComponentStatus(componentDetails.getString("PRODUCTNAME"), "ads.elasticsearch.node.waiting_fornode_tobelive");
                NodeConfiguration.updateStatusByNodename(ESClusterUtil.getRemoteNodeName(componentDetails.getString("PRODUCTNAME"), componentDetails.getString("HOST").toLowerCase()), "ads.elasticsearch.node.waiting_fornode_tobelive");
            }
            return false;
        }

    }
    
    /**
     * Returns only the STATUS of the component row for the product's ID. Null means no row, and
     * errors are logged and also give null.
     */
    public static JSONObject getComponentStatus(String productName) {
        try {

           
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSESComponentDetails"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("ADSESComponentDetails", "PRODUCT_ID"), CommonUtil.getProductId(productName), 0);
            sq.setCriteria(c1);
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

            DataObject dO = persistence.get(sq);
            Iterator itr = dO.getRows("ADSESComponentDetails");
            if (!itr.hasNext()) {
                return null;
            }
            Row row = (Row) itr.next();
            JSONObject resp = new JSONObject();
            resp.put("STATUS", row.get("STATUS").toString());
            return resp;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception. No entry with productName=" + productName + e.getMessage());

        }
        return null;
    }

    /**
     * This method is used to retrieve the details of the elasticsearch node.
     *
     * @param productName
     * @return
     * @throws org.json.JSONException
     */

    public static JSONObject getComponentDetails(String productName) throws JSONException {
        // Returns the first master node row for the product with renamed keys, such as HOST for
        // HOST_NAME and NODENAME for NODE_NAME, which addComponentToDB relies on. Null means no
        // matching row or a failed query.
        try {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSESNodeDetails"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("ADSESNodeDetails", "PRODUCT_NAME"), productName, 0);
            c1 = c1.and(new Criteria(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), true, 0));
            sq.setCriteria(c1);
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dO = persistence.get(sq);
            Iterator itr = dO.getRows("ADSESNodeDetails");

            if (!itr.hasNext()) {
                return null;
            }
            Row row = (Row) itr.next();
            JSONObject resp = new JSONObject();
            resp.put("HOST", row.get("HOST_NAME").toString());
            resp.put("USER_NAME", row.get("USER_NAME").toString());
            resp.put("PASSWORD", row.get("PASSWORD").toString());
            resp.put("PRODUCTNAME", row.get("PRODUCT_NAME").toString());
            resp.put("NODENAME", row.get("NODE_NAME").toString());
            resp.put("STATUS", row.get("STATUS").toString());
            return resp;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception. No entry with productName=" + productName + e.getMessage());
        }
        return null;
    }

    /**
     * This method is used to delete the respective product from the Database Table.
     *
     * @param productName
     * @param indexregex
     * @return
     */
    public static Boolean deleteComponentFromDB(String productName, String... indexregex) {
        // Deletes the product's master node row, sets the component back to active, then sets the
        // ClusterConfigHandler.indexRoutingAllocationRequire setting to an empty string for the
        // indexregex patterns. An exception at any step skips the later steps and returns false.
        try {
            logger.info("Deleting productName= " + productName + " from ESNodesdetails ");

            DeleteQuery dQ = new DeleteQueryImpl("ADSESNodeDetails");
            Criteria c1 = new Criteria(Column.getColumn("ADSESNodeDetails", "PRODUCT_NAME"), productName, 0);
            c1 = c1.and(new Criteria(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), true, 0));
            dQ.setCriteria(c1);
            DataAccess.delete(dQ);
            // The component row is kept and set to active, not deleted.
            updateComponentStatus(productName, "ads.elasticsearch.node.active");
            ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire, "", indexregex);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Deleting PRODUCT from database" + productName + e.getMessage());
        }
        return false;
    }

    public static boolean updateComponentStatus(String productName, String status) {
        // Sets STATUS on the ADSESComponentDetails row whose PRODUCT_ID equals the product's ID as
        // text, and returns updateDB's boolean result.
        return NodeConfiguration.updateDB("ADSESComponentDetails",
                "PRODUCT_ID", CommonUtil.getProductId(productName).toString(),
                "STATUS", status);
    }

}
