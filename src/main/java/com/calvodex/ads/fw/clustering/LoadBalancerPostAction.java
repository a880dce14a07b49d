package com.calvodex.ads.fw.clustering;

import org.json.JSONObject;

/**
 * The product's own steps around a load balancer configuration (LB_POST_ACTION_IMPL
 * implementation): before the success response is sent, after the configuration succeeded,
 * after a node was promoted as primary, and the dispatch strategy details sent to the
 * reverse proxy.
 */
public interface LoadBalancerPostAction {

    /**
     * Runs before the success response of the configuration is sent, and gets that response.
     */
    void preSuccessOperation(JSONObject response) throws Exception;

    /**
     * Runs after the load balancer configuration succeeded, with both its request and its
     * response.
     */
    void postSuccessConfiguration(JSONObject request, JSONObject response) throws Exception;

    /**
     * Called after the node named in the request was promoted as primary successfully.
     */
    void promoteAsPrimaryNodePostActions(JSONObject request) throws Exception;

    /**
     * @return the product's dispatch strategy details, sent to the reverse proxy as
     * "strategy_details" with its configuration
     */
    JSONObject getStrategyDetails() throws Exception;
}
