package com.calvodex.ads.fw.onpremise.elasticsearch.schedule;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.NodeDownNotification;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.NodeStorageNotification;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESHealthCheckTask {

    private static Logger logger = Logger.getLogger("ESLogger");
    private static String statusNotificationName = "NODE_DOWN_NOTIFIER";
    private static String storageNotificationName = "NODE_STORAGE_NOTIFIER";

    /**
     * "High" when a live node uses more of its disk than the StorageValueForAlert cluster setting
     * (a percentage), else "Normal". With checkNotified, only nodes not yet flagged in
     * NOTIFIED_FOR_STORAGE count, and the flag is set for them and cleared for nodes back under
     * the threshold.
     */
    public static String diskStatus(boolean checkNotified) {
        int storageLowNodes = 0;
        try {
            float threshold = Float.parseFloat(ESClusterUtil.getSettingValue(ESConstants.STORAGE_VALUE_ALERT));
            JSONArray nodes = ESHandler.getAllNodeDetails();
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                double total = node.getDouble("TOTAL");
                // Nodes reporting no total disk size are skipped, which also keeps the percentage
                // below from dividing by zero.
                if (total <= 0) {
                    continue;
                }
                // For example, TOTAL 200 and AVAILABLE 30 give (200 - 30) / 200 * 100 = 85. That
                // is "High" against a threshold of 80. The test is strict, so a node exactly at
                // the threshold stays normal.
                double percentageUsed = ((total - node.getDouble("AVAILABLE")) / total) * 100;
                String nodeName = node.getString("NODE_NAME");
                if (percentageUsed > threshold) {
                    if (!checkNotified) {
                        storageLowNodes++;
                    } else if (!Boolean.parseBoolean(ESClusterUtil.getColumnValueFromDB("ADSESNodeDetails", "NODE_NAME", nodeName, "NOTIFIED_FOR_STORAGE", 0))) {
                        storageLowNodes++;
                        NodeConfiguration.updateColumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "true");
                    }
                } else if (checkNotified) {
                    // Clearing the flag once a node is back under lets a later rise be reported
                    // again.
                    NodeConfiguration.updateColumnByNodeName(nodeName, "NOTIFIED_FOR_STORAGE", "false");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to check the disk status of elasticsearch nodes", e);
        }
        return storageLowNodes > 0 ? "High" : "Normal";
    }

    /**
     * Stores an enabled, non-dismissable warning. Returns the store's result, or false when
     * building or storing threw.
     */
    public static boolean setNodeStorageNotification() {
        boolean flag = false;
        try {
            JSONObject obj = new JSONObject();
            obj.put("ICON", NotificationConstants.Icon.WARNING);
            obj.put("MESSAGE", "ads.notification_center.node_running_out_of_space");
            obj.put("ACTION_TEXT", "ads.notification_center.view_details");
            obj.put("ACTION", "redirectToESConfig");
            obj.put("NOTIFICATION_NAME", storageNotificationName);
            obj.put("NOTIFICATION_ID", 0);
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", false);
            flag = NodeStorageNotification.getInstance().setNotification(obj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to set the node storage notification", e);
        }
        return flag;
    }

    /**
     * inactiveNodes is the response of ESClusterUtil.inactiveNodesCount, whose MESSAGE holds the
     * count. A count of zero stores a disabled notification.
     */
    public static boolean setESNotification(JSONObject inactiveNodes) throws Exception {
        JSONObject obj = new JSONObject();
        // MESSAGE must hold an int; anything else throws before a notification is stored.
        boolean flag = inactiveNodes.getInt("MESSAGE") > 0;
        if (flag) {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("MESSAGE", "ads.notification_center.node_disconnected");
            obj.put("ACTION_TEXT", "ads.notification_center.view_details");
            obj.put("ACTION", "redirectToESConfig");
            obj.put("NOTIFICATION_NAME", statusNotificationName);
            obj.put("NOTIFICATION_ID", 0);
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", false);
        } else {
            obj.put("IS_ENABLED", false);
        }
        // The returned flag depends only on the count, not on what storing returned.
        NodeDownNotification.getInstance().setNotification(obj);
        return flag;
    }
}
