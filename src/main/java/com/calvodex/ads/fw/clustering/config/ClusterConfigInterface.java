package com.calvodex.ads.fw.clustering.config;

import org.json.JSONObject;

/**
 * Sets up one kind of cluster (failover or load balancing): enables clustering with the nodes of
 * the request, changes it, moves the scheduler to another node, and gives the configured details.
 */
public interface ClusterConfigInterface {

    /**
     * Each method takes the request of the clustering screen and returns the resulting details.
     */
    JSONObject enableClustering(JSONObject request) throws Exception;

    JSONObject modifyClustering(JSONObject request) throws Exception;

    /**
     * Moves the scheduler to the node named in the request.
     */
    JSONObject updateSchedulerNode(JSONObject request) throws Exception;

    JSONObject getClusterConfigDetails();
}
