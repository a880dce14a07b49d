package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.Message;
import org.json.JSONObject;

/**
 * This class contains the methods that invokes the methods which executes the cluster wide functionalities. The
 * methods in this class calls ClusterManager to send a unicast or multicast (one type of client-server request within
 * the cluster) to invoke the actual methods which are ready to execute the cluster wide functionalities. All these
 * methods get invoked from the local node but perform the action on either the primary node or in all the secondary
 * nodes of the cluster and prepares a valid response to be sent back to the source caller node.
 * 
 *
 */
public class ClusterWideChangeHandler
{
    /**
     * Each method here sends a map whose OPERATION key selects the handler on the receiving nodes.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * It implements the logic to perform cluster wide changes of IP Restriction Configurations.
     * 
     * @param lastUpdateTimestamp
     * @throws Exception
     */
    public static void castIPRestrictionConfig(long lastUpdateTimestamp) throws Exception
    {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("OPERATION", "IP_RESTRICT_CONFIG_UPDATE");
        data.put("LAST_UPDATE_TSTAMP", lastUpdateTimestamp);
        // A null address list with timeout 0 is the broadcast form that every method in this class
        // uses.
        ClusterManager.getInstance().sendMessage(data, (List<Address>) null, 0L);
    }

    /**
     * It implements the logic to perform cluster wide changes of system settings configurations (Product Params).
     * 
     * @throws Exception
     */
    public static void resetProductParams() throws Exception
    {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("OPERATION", "RESET_PRODUCT_PARAMS");
        ClusterManager.getInstance().sendMessage(data, (List<Address>) null, 0L);
    }

    /**
     * It implements the logic to perform cluster wide resetting of product specific centralized settings in all the
     * nodes of the cluster.
     * 
     * @throws Exception
     */
    public static void resetProductCentralizedSettingsInCluster() throws Exception
    {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("OPERATION", "RESET_PRODUCT_CENT_SETTINGS");
        ClusterManager.getInstance().sendMessage(data, (List<Address>) null, 0L);
    }

    public static void updateIsAnyProductIntegratedInCluster() throws Exception
    {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("OPERATION", "UPDATE_ANY_PDT_INTEGRATED");
        ClusterManager.getInstance().sendMessage(data, (List<Address>) null, 0L);
    }

    /**
     * It implements the logic to perform cluster wide resetting of product features in all the nodes of the
     * cluster.
     * 
     * @throws Exception
     */
    public static void resetProductFeatures() throws Exception
    {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("OPERATION", "RESET_PRODUCT_FEATURES");
        ClusterManager.getInstance().sendMessage(data, (List<Address>) null, 0L);
    }

    /**
     * Used to send the DB event details from the local node to the primary node to add it as a DB sync event.
     * 
     * @param eventObject
     *            the event details
     * @param eventTime
     *            time when it is triggered
     * @throws Exception
     */
    public static void sendEventToDBSyncNode(JSONObject eventObject, long eventTime) throws Exception
    {
        // Failures are logged and then passed on to the caller.
        try
        {
            ClusterManager clusterManager = ClusterManager.getInstance();
            HashMap<String, Object> data = new HashMap<String, Object>();

            data.put("OPERATION", "DB_SYNC_ADD_EVENT");
            data.put("EVENT", eventObject);
            data.put("EVENT_TIME", eventTime);

            // DB sync events always go to the primary node, looked up by its stored node name.
            Address address = clusterManager.getAddress((String) ClusterUtil.getPrimaryNodeDetails().get("NODE_NAME"));
            Message retMsg = clusterManager.sendMessage(data, address, 0L);

            Map<String, Object> result = SerializationUtil.deserailize(retMsg.getBuffer());
            JSONObject response = (JSONObject) result.get("RESPONSE_DATA");
            logger.log(Level.INFO, response.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in sendEventToDBSyncNode - ", e);
            throw e;
        }
    }
}
