package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.onpremise.loadbalancing.balancer.BalancerHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class contains the steps to perform prechecks before performing the create and update cluster operations.
 *
 */
public class ClusterPreChecks
{
    /**
     * Stays null if the bundle lookup fails in the static block, so later getString calls here
     * would then throw a NullPointerException.
     */
    private static ADSResourceBundle adsResourceBundle = null;

    static
    {
        try
        {
            adsResourceBundle = I18N.getInstance().getBundle();
        }
        catch (Exception ex)
        {
            Logger.getLogger("ADSLogger").log(Level.INFO, "", ex);
        }
    }

    /**
     * Verifies whether the data permissible for cluster creation.
     * The user is allowed to perform cluster creation if the precheck throws no exception
     * 
     * @param request
     *            contains the details of the input received in the servlet request
     * @throws Exception
     */

    static void preCheckForCreateCluster(JSONObject request) throws Exception
    {
        // Creating a cluster is rejected outright when clustering is already on, before any
        // product or network checks run.
        if (ClusterUtil.isClusteringEnabled())
        {
            throw new ClusterException("ads.cluster.prechecks.cluster_already_enabled");
        }

        // The product-specific checks run before the request is even parsed, so they apply
        // whatever the configuration holds; their boolean result is ignored and only an exception
        // stops creation.
        LoadBalancerPreCheck lbPreCheckInterface = ADSObjectBuilder.getInstance().getLBPrecheckInnterface();
        // Product specific prechecks for the load balanced scenario
        lbPreCheckInterface.createClusterPreCheck();
        // A missing CONFIG becomes an empty object, and the later getJSONObject("BALANCER") call
        // then throws a JSONException that is not caught here.
        JSONObject config = new JSONObject(request.optString("CONFIG", new JSONObject().toString()));

        if (HAHandler.isHAEnabled())
        {
            throw new ClusterException("ads.cluster.precheck.ha_enabled");
        }

        /**
         * Checks if the port is occupied.
         */
        if (!BalancerHandler.checkPort(config.getJSONObject("BALANCER")))
        {
            throw new ClusterException(adsResourceBundle.getString("ads.cluster.balancer.port_occupied"));
        }

        // The primary must advertise a host other than a loopback address or "localhost", because
        // other nodes have to reach it by that host.
        String host = StartupUtil.getProductDetails("HOST", null);

        if (host == null || CommonUtil.isLoopbackAddress(host) || host.equals("localhost"))
        {
            throw new ClusterException("ads.cluster.prechecks.check_primary_ip_for_non_loopback");
        }

        try
        {
            JSONArray secondaries = config.getJSONArray("SECONDARIES");
            JSONObject primary = config.getJSONObject("PRIMARY");
            // Fills in the current node's own details, so IS_PRIMARY reflects this machine rather
            // than what the client sent.
            primary = ClusterHandler.getCurrNodeDetails(primary);

            if (!primary.getBoolean("IS_PRIMARY"))
            {
                throw new ClusterException("ads.cluster.precheck.only_curr_node_primary");
            }

            String protocol = primary.optString("NODE_PROTOCOL", null);

            // Every secondary must use the primary's protocol; a missing NODE_PROTOCOL on a
            // secondary throws a JSONException, which is reported as invalid node details.
            for (int i = 0; i < secondaries.length(); i++)
            {
                if (!secondaries.getJSONObject(i).get("NODE_PROTOCOL").equals(protocol))
                {
                    throw new ClusterException("ads.cluster.precheck.sec_protocol_different");
                }
            }

            List<String> nodeNames = new ArrayList<String>();

            for (int i = 0; i < secondaries.length(); i++)
            {
                JSONObject node = secondaries.getJSONObject(i);
                // A missing name is kept as null, so two secondaries without a name also count as
                // duplicates.
                String nodeName = node.optString("NODE_NAME", null);

                // Checks for the node name which should be always unique
                if (nodeNames.contains(nodeName))
                {
                    throw new ClusterException("ads.cluster.precheck.node_name_unique");
                }

                nodeNames.add(nodeName);
            }

            for (int i = 0; i < secondaries.length(); i++)
            {
                JSONObject node = secondaries.getJSONObject(i);

                // The request must list exactly one primary, and no secondary may claim that role.
                if (node.optBoolean("IS_PRIMARY"))
                {
                    throw new ClusterException("ads.cluster.precheck.invalid_node_details");
                }
            }

            /**
             * Performs a check to avoid duplicate nodes
             */
            for (int i = 0; i < secondaries.length(); i++)
            {
                int count = 0;
                JSONObject node = secondaries.getJSONObject(i);

                if (node.optString("NODE_IP").equalsIgnoreCase(primary.optString("NODE_IP")) && node.optString("NODE_PORT").equalsIgnoreCase(primary.optString("NODE_PORT")))
                {
                    count++;
                }

                for (int j = 0; j < secondaries.length(); j++)
                {
                    JSONObject sec = secondaries.getJSONObject(j);

                    if (node.optString("NODE_IP").equalsIgnoreCase(sec.optString("NODE_IP")) && node.optString("NODE_PORT").equalsIgnoreCase(sec.optString("NODE_PORT")))
                    {
                        count++;
                    }
                }

                if (count > 1)
                {
                    throw new ClusterException("ads.cluster.precheck.same_node_not_allowed");
                }
            }
        }
        catch (JSONException e)
        {
            // Any missing or mistyped field inside the node data is reported as one generic error.
            throw new ClusterException("ads.cluster.precheck.invalid_node_details");
        }
    }

    /**
     * This is the prechecks performed while updating the node details of a secondary node
     * 
     * @param updatedNodeDetails
     * @throws ClusterException
     */
    static void updatePreCheck(JSONObject updatedNodeDetails) throws ClusterException
    {
        // Node updates are only accepted on the primary.
        if (!ClusterUtil.isPrimaryNode())
        {
            throw new ClusterException("ads.cluster.precheck.node_update_primary");
        }

        try
        {
            /** Validate the node details by fetching the data of the details. **/
            ClusterUtil.getNodeDetails(CommonUtil.getProductId().toString(), updatedNodeDetails.optString("NODE_NAME", null));
        }
        catch (Exception e)
        {
            throw new ClusterException("ads.cluster.precheck.invalid_node_details");
        }
    }

    /**
     * Performs initial prechecks before adding new secondary nodes
     * 
     * @param newNodes
     * @throws Exception
     */

    static void addNewNodesPreCheck(JSONArray newNodes) throws Exception
    {
        if (!ClusterUtil.isPrimaryNode())
        {
            throw new ClusterException("ads.cluster.precheck.node_update_primary");
        }

        // Names of the nodes already registered, used to reject new nodes that reuse one.
        List<Map<String, Object>> existingNodes = ClusterUtil.getAllNodeDetails();
        List<String> existingNodeNames = new ArrayList<String>();

        for (int i = 0; i < existingNodes.size(); i++)
        {
            Map<String, Object> temp = existingNodes.get(i);
            existingNodeNames.add((String) temp.get("NODE_NAME"));
        }

        /**
         * Checks if the protocol of every secondary node that is being added is same as primary node
         */
        for (int i = 0; i < newNodes.length(); i++)
        {
            JSONObject nodeData = newNodes.getJSONObject(i);

            // The primary's details are fetched again on every pass, and a missing protocol
            // becomes an empty string, which fails the match.
            if (!nodeData.optString("NODE_PROTOCOL").equals(ClusterUtil.getPrimaryNodeDetails().get("NODE_PROTOCOL")))
            {
                throw new ClusterException("ads.cluster.precheck.sec_protocol_different");
            }

            if (nodeData.optBoolean("IS_PRIMARY"))
            {
                throw new ClusterException("ads.cluster.externaldb.error_fetching_db_config");
            }

            String nodeName = nodeData.optString("NODE_NAME");

            if (existingNodeNames.contains(nodeName))
            {
                throw new ClusterException("ads.cluster.externaldb.error_fetching_db_config");
            }

        }
    }

    /**
     * Performs the prechecks before performing a remove node operation
     * 
     * @param nodeName
     * @throws Exception
     */

    static void preRemoveCheck(String nodeName) throws Exception
    {
        if (!ClusterUtil.isPrimaryNode())
        {
            throw new ClusterException("ads.cluster.precheck.node_update_primary");
        }

        // The primary itself can never be removed through this path.
        if (ClusterUtil.getPrimaryNodeDetails().get("NODE_NAME").equals(nodeName))
        {
            throw new ClusterException("ads.cluster.externaldb.error_fetching_db_config");
        }
    }

    /**
     * This method returns the cluster related errors while the application startup
     * 
     * @return JSONArray with error description if one are found pertaining to cluster.
     */
    public static JSONArray clusterStartupChecks()
    {
        JSONArray err = new JSONArray();

        // Nodes that are not clustered never report cluster startup errors.
        if (!ClusterUtil.isClusteringEnabled())
        {
            return err;
        }

        if (!checkBuildNumber())
        {
            err.put(adsResourceBundle.getString("ads.cluster.cluster_status.build_num_mismatch"));
        }

        // A true result here means a problem: the node is meant to run the scheduler but it was
        // turned off through the ignore.scheduler system property.
        if (checkScheduler())
        {
            err.put(adsResourceBundle.getString("ads.cluster.cluster_status.scheduler_not_running_restart_needed"));
        }

        return err;
    }

    /**
     * Checks whether the scheduler is not running on the scheduler node
     * 
     * @return true when this is the scheduler node and the scheduler is ignored, false otherwise
     */
    static boolean checkScheduler()
    {
        try
        {
            return ClusterUtil.isSchedulerNode() && "true".equalsIgnoreCase(System.getProperty("ignore.scheduler", "false"));
        }
        catch (Exception e)
        {
            Logger.getLogger("ADSLogger").log(Level.INFO, "", e);
            return false;
        }
    }

    /**
     * This method checks if the build number is the same in the Primary node
     * Returns true if the build number is same
     * 
     * @return buildNumberMatched true if the build number is same in primary node
     */
    public static boolean checkBuildNumber()
    {
        String buildNo = ClusterUtil.getClusterParam("PRIMARY_BUILD_NO");
        boolean buildNumberMatched = false;

        // A missing PRIMARY_BUILD_NO counts as a mismatch.
        if (buildNo != null && buildNo.equals(CommonUtil.getBuildNumber()))
        {
            buildNumberMatched = true;
        }
        return buildNumberMatched;
    }

    /**
     * This method is used to perform PreCheck invocation while updating the node configuration
     * 
     * @param config
     * @throws ClusterException
     * @throws JSONException
     */
    public static void modifyPreCheck(JSONObject config) throws ClusterException, JSONException
    {
        // Errors are collected rather than thrown one at a time, so the user sees every problem in
        // one message.
        JSONArray errArray = new JSONArray();

        if (!ClusterUtil.isPrimaryNode())
        {
            errArray.put(adsResourceBundle.getString("ads.cluster.precheck.cluster_modify_only_primary"));
        }

        // Only nodes marked UPDATED are checked against their live state; nodes marked REMOVED or
        // new ones are skipped here.
        JSONArray updatedNodes = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"), "STATE", "UPDATED");

        for (int i = 0; i < updatedNodes.length(); i++)
        {
            JSONObject node = updatedNodes.getJSONObject(i);
            String nodeName = node.optString("NODE_NAME", null);

            if (!ClusterUtil.isNodeActive(nodeName))
            {
                errArray.put(nodeName + " : " + adsResourceBundle.getString("ads.cluster.precheck.node_inactive_cannot_modify"));
            }
            else
            {
                // Uses the protocol that is stored for the node, not the one in the request.
                String protocol = (String) ClusterUtil.getNodeDetails(nodeName).get("NODE_PROTOCOL");
                String primaryProtocol = (String) ClusterUtil.getPrimaryNodeDetails().get("NODE_PROTOCOL");

                if (!protocol.equalsIgnoreCase(primaryProtocol))
                {
                    errArray.put(nodeName + " : " + adsResourceBundle.getString("ads.cluster.update_node_details.protocol_mismatch"));
                    continue;
                }

                HashMap<String, Object> data = ClusterUtil.constructData("VERIFY_SEC_DETAILS");
                data.put("NODE_DETAILS", node);

                try
                {
                    // Asks the secondary to check the proposed details itself; an eSTATUS in its
                    // reply holds that node's own error text.
                    Message msg = ClusterManager.getInstance().sendMessage(data, nodeName);

                    Map<String, Object> response = SerializationUtil.deserailize(msg.getBuffer());
                    JSONObject resp = (JSONObject) response.get("RESPONSE_DATA");

                    if (resp.has("eSTATUS"))
                    {
                        errArray.put(nodeName + " : " + resp.optString("eSTATUS", null));
                    }
                }
                catch (Exception e)
                {
                    errArray.put(nodeName + " : " + adsResourceBundle.getString("ads.cluster.update_node_details.error"));
                }
            }
        }

        JSONArray removed = JSONUtil.getMatchingJSON(config.getJSONArray("SECONDARIES"), "STATE", "REMOVED");

        // The balancer port is only checked when at least one secondary is kept; if every
        // secondary is removed, the port is not needed.
        if (removed.length() != config.getJSONArray("SECONDARIES").length())
        {
            if (!BalancerHandler.checkPort(config.getJSONObject("BALANCER")))
            {
                errArray.put(adsResourceBundle.getString("ads.cluster.balancer.port_occupied"));
            }
        }

        if (errArray.length() >= 1)
        {
            StringBuilder msg = new StringBuilder();

            for (int i = 0; i < errArray.length(); i++)
            {
                // The collected errors are sent as HTML list items, since the exception message is
                // shown as markup.
                msg.append("<li style=\"margin-left: 10px;\">").append(errArray.optString(i, null)).append("</li>");
            }

            throw new ClusterException(msg.toString());
        }
    }
}
