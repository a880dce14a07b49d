/*
 * Runs the clustering part of the service lifecycle. create records the scheduler status when the
 * failover feature is configured, and subscribes a listener that marks the server as started once
 * a startup notification arrives. start corrects the stored primary flag, registers the product
 * access URL for the cluster's access mode, then starts clustering or runs the one-time cleanup
 * after a cluster is removed. stop releases the virtual IP and stops clustering. For subnet access
 * modes, getUpdatedClusterAccessURL builds the URL from the current access URL or the virtual
 * access config, plus this node's protocol and port.
 */
package com.calvodex.ads.fw.clustering.service;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.clustering.AccessModeHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterSchedulerUtil;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.reverseproxy.config.ReverseProxyHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClusteringService implements Service {
    private static Logger logger = Logger.getLogger("ADSLogger");
    public static Service clusteringService;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static Service getInstance() {
        if (clusteringService == null) {
            clusteringService = new ClusteringService();
        }
        return clusteringService;
    }

    @Override
    public void create(DataObject dataObject) throws Exception {
        if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
            ClusterUtil.setSchedulerStatus();
        }

        // set_server_started key for cluster scheduler on Server Started
        MessageListener listener = (Object mbean) -> {
            ClusterSchedulerUtil.setServerStarted();
        };
        Messenger.subscribe("startupNotification", listener, true, null);
    }

    @Override
    public void start() throws Exception {
        // A node that is no longer primary but still has IS_CLUSTER_PRIMARY stored as "true" gets
        // the flag reset to "false", so later reads of product details agree with ClusterUtil.
        if (!ClusterUtil.isPrimaryNode() && "true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY", null))) {
            StartupUtil.setProductDetails("IS_CLUSTER_PRIMARY", "false");
        }
        Map<String, Object> clusterConfig = ClusterHandler.getClusterConfig();
        // A null or empty cluster config skips URL registration and goes straight to
        // startClustering.
        if (clusterConfig != null && !clusterConfig.isEmpty()) {
            Properties props = ClusterUtil.getIPPort();
            ClusterUtil.updateCurrentNodeDetails(props);
            // Any access mode not listed here falls to default and registers no access URL.
            switch ((String) clusterConfig.get("ACCESS_MODE")) {
                case "REVERSE_PROXY":
                    JSONArray revProxyDetails = ClusterHandler.getReverseProxyDetails(null);
                    // Only the first reverse proxy entry supplies the protocol, host and port of
                    // the access URL.
                    JSONObject node = revProxyDetails.getJSONObject(0);
                    CommonUtil.addProductAccessUrl(node.getString("PROXY_PROTOCOL"), node.getString("ACCESS_HOST"), node.getInt("PROXY_PORT"));
                    break;
                case "SAME_SUBNET":
                case "DIFFERENT_SUBNET":
                    // This node's own port replaces the stored port only for FAILOVER configs. For
                    // other config types the port comes from the current access URL or the virtual
                    // access config, and optInt gives 0 when it is missing.
                    JSONObject updatedClusterAccessURL = getUpdatedClusterAccessURL(props, "FAILOVER".equals(clusterConfig.get("CONFIG_TYPE")));
                    CommonUtil.addProductAccessUrl(updatedClusterAccessURL.getString("PROTOCOL"), updatedClusterAccessURL.getString("SERVER_NAME"), updatedClusterAccessURL.optInt("PORT"));
                    break;
                default:
                    break;
            }
        }

        startClustering();

        if (ClusterUtil.isStandAloneReverseProxyEnabled()) {
            ReverseProxyHandler.syncAllNodes();
        }
    }

    @Override
    public void stop() throws Exception {
        // Errors are logged and not rethrown, so a failure to unbind the virtual IP also skips
        // stopClustering but still lets the stop call return.
        try {
            AccessModeHandler.unBindVirtualIP();
            if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
                ClusterUtil.stopClustering();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void destroy() throws Exception {
    }

    /**
     * Does nothing unless the feature is enabled. With clustering on, a node still marked
     * RESTARTING is set ACTIVE before clustering starts. Otherwise, on the first restart after
     * cluster removal, it re-enables centralized SSL, syncs the DB with subscribers and clears the
     * flag so the cleanup runs once. Errors are logged at INFO level.
     */
    private void startClustering() {
        try {
            if (FeatureUtil.isFeatureEnabled("FAILOVER_LB_RP")) {
                if (ClusterUtil.isClusteringEnabled()) {
                    if (ClusterUtil.getCurrentNodeDetails().get("STATUS").toString().equalsIgnoreCase("RESTARTING")) {
                        ClusterHandler.updateStatus(ClusterUtil.getCurrNodeName(), "ACTIVE", "");
                    }
                    ClusterUtil.startClustering();
                } else if (ClusterUtil.isFirstRestartAfterClusterRemoval()) {
                    JSONObject featureDetails = FeatureUtil.getFeatureDetails("CENTRALIZED_SSL");
                    // Only an explicit false triggers re-enabling; a missing IS_ENABLED key leaves
                    // the feature as it is.
                    if (featureDetails.has("IS_ENABLED") && !featureDetails.getBoolean("IS_ENABLED")) {
                        FeatureUtil.enableFeature("CENTRALIZED_SSL");
                    }
                    DBSynchronizer.syncWithSubscribers();
                    ClusterUtil.setFirstRestartAfterClusterRemoval("false");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Example: with an empty current URL, virtual config {VIRTUAL_HOST_NAME: "vip", PORT: 8443},
     * props protocol "https" and port "9251", includePort true gives {SERVER_NAME: "vip", PORT:
     * "9251", PROTOCOL: "https"}. With includePort false, PORT stays 8443.
     */
    private JSONObject getUpdatedClusterAccessURL(Properties props, boolean includePort) {
        JSONObject clusterAccessURL = new JSONObject();
        JSONObject currentAccessURL = CommonUtil.getAccessUrlAsJSON();
        if (currentAccessURL.isEmpty()) {
            JSONObject virtualAccessConfig = ClusterHandler.getVirtualAccessConfig();
            // VIRTUAL_IP wins when present; VIRTUAL_HOST_NAME is the fallback.
            clusterAccessURL.put("SERVER_NAME", virtualAccessConfig.optString("VIRTUAL_IP", virtualAccessConfig.optString("VIRTUAL_HOST_NAME")));
            clusterAccessURL.put("PORT", virtualAccessConfig.optInt("PORT"));
        } else {
            clusterAccessURL.put("SERVER_NAME", currentAccessURL.optString("SERVER_NAME"));
            clusterAccessURL.put("PORT", currentAccessURL.optInt("PORT"));
        }

        // org.json's put removes the key when the value is null, so a missing protocol or port
        // property leaves that key absent.
        clusterAccessURL.put("PROTOCOL", props.get("protocol"));
        if (includePort) {
            clusterAccessURL.put("PORT", props.get("port"));
        }

        return clusterAccessURL;
    }
}
