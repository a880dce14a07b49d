package com.calvodex.ads.fw.clustering;

import org.json.JSONObject;

/**
 * Applies a module's change on every node of the load-balanced cluster (LB_SYNC_ACTION_IMPL
 * implementation); the flag tells whether the call comes from another node.
 */
public interface LoadBalancerSyncAction {

    /**
     * module and operation name the change, and data carries its details.
     */
    void syncAllProcessor(String module, String operation, JSONObject data, boolean isFromOtherNode) throws Exception;
}
