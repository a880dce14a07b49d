package com.calvodex.ads.fw.clustering;

import org.json.JSONObject;

/**
 * The product's own steps around a load balancer configuration (LB_POST_ACTION_IMPL
 * implementation): before the success response is sent, and after the configuration succeeded.
 */
public interface LoadBalancerPostAction {

    void preSuccessOperation(JSONObject response) throws Exception;

    void postSuccessConfiguration(JSONObject request, JSONObject response) throws Exception;
}
