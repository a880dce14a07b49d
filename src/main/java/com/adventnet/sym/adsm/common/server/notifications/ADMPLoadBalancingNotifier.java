/*
 * Reports availability whenever clustering is enabled and, on each getNotification call, asks
 * ClusterUtil afresh for node states, returning between zero and two alert entries. A primary-down
 * entry and a scheduler entry are decided independently, and the scheduler part picks at most one
 * of a restart warning or a down alert. No state is kept between calls, and setNotification and
 * notificationAction store or do nothing.
 */
package com.adventnet.sym.adsm.common.server.notifications;

import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds cluster alerts on every call instead of caching them. MESSAGE holds resource keys, not
 * translated text.
 */
public class ADMPLoadBalancingNotifier implements NotificationInterface, NotificationConstants {

    /**
     * Parsed to the integer 0 for every entry, so all entries in one returned array carry the same
     * id.
     */
    private static final String NOT_RCONFIGURED="0";
    private static final String NOTIFICATION_NAME = "LOAD_BALANCING_NOTIFIER";
    
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        // Depends only on the cluster setting; userId is ignored, so there is no per-user
        // dismissal check here.
        if(ClusterUtil.isClusteringEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        // Stays empty on a node that is both the primary and the scheduler node, because every
        // condition below then fails.
        JSONArray notifications = new JSONArray();
        // Raised only on a secondary node that sees the primary as inactive.
        if(!ClusterUtil.isPrimaryNode() && !ClusterUtil.isPrimaryNodeActive()) {
            JSONObject obj = new JSONObject();
            obj.put(NOTIFICATION_ICON, Icon.CRITICAL);
            obj.put(NOTIFICATION_MESSAGE, "admp.cluster.notification.primary_node_down_alert_title");
            // Action text and action are empty strings, unlike the other notifiers, so these
            // entries name no action.
            obj.put(NOTIFICATION_ACTION_TEXT, "");
            obj.put(NOTIFICATION_ACTION, "");
            obj.put(NOTIFICATION_NAME, NOTIFICATION_NAME);
            obj.put(NOTIFICATION_ID, Integer.parseInt(NOT_RCONFIGURED));
            obj.put(ENABLE_STATUS, true);
            // Non-dismissable, matching the fact that no dismissal state is consulted for this
            // notifier.
            obj.put(NOTIFICATION_IS_DISMISSABLE, false);
            notifications.put(obj);
        }
        // Any node other than the scheduler node gets the restart warning while the scheduler node is active.
        if(!ClusterUtil.isSchedulerRunningNode() && ClusterUtil.isNodeActive(ClusterUtil.getSchedulerRunningNode())) {
            JSONObject obj = new JSONObject();
            obj.put(NOTIFICATION_ICON, Icon.WARNING);
            obj.put(NOTIFICATION_MESSAGE, "admp.cluster.notification.scheduler_node_restarted_alert_title");
            obj.put(NOTIFICATION_ACTION_TEXT, "");
            obj.put(NOTIFICATION_ACTION, "");
            obj.put(NOTIFICATION_NAME, NOTIFICATION_NAME);
            obj.put(NOTIFICATION_ID, Integer.parseInt(NOT_RCONFIGURED));
            obj.put(ENABLE_STATUS, true);
            obj.put(NOTIFICATION_IS_DISMISSABLE, false);
            notifications.put(obj);
        }else if(!ClusterUtil.isSchedulerRunningNode() && !ClusterUtil.isNodeActive(ClusterUtil.getSchedulerRunningNode())) {
            JSONObject obj = new JSONObject();
            obj.put(NOTIFICATION_ICON, Icon.CRITICAL);
            obj.put(NOTIFICATION_MESSAGE, "admp.cluster.notification.scheduler_node_down_alert_title");
            obj.put(NOTIFICATION_ACTION_TEXT, "");
            obj.put(NOTIFICATION_ACTION, "");
            obj.put(NOTIFICATION_NAME, NOTIFICATION_NAME);
            obj.put(NOTIFICATION_ID, Integer.parseInt(NOT_RCONFIGURED));
            obj.put(ENABLE_STATUS, true);
            obj.put(NOTIFICATION_IS_DISMISSABLE, false);
            notifications.put(obj);
        }
        
        // Example: a secondary node that sees both the primary and a separate scheduler node as
        // inactive returns two critical entries.
        return notifications;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // Returns null instead of a Boolean, since alerts are rebuilt on every call and nothing is
        // saved.
        return null;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        return null;
    }
    
}
