/*
 * Declares read-only cluster introspection: node, shard and cluster details, index mappings and
 * settings, and health. Results are given as JSON or as Elasticsearch's own types. updateSettings
 * and waitForClusterStatus are the only members that change settings or block.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.Map;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.json.JSONArray;
import org.json.JSONObject;

public interface ESStatsRetriever {

    JSONObject fetchNodesStats();

    JSONArray getAllNodeDetails();

    Map<String, String> getNodeVsId();

    Integer getShardCount(String... indices);

    Integer getShardCount(String index);

    JSONObject getShardDetails();

    JSONObject getClusterDetails();

    boolean updateSettings(String indices, String key, String... values);

    JSONArray getRoutingNodeShard(String nid);

    /**
     * ESRecoveryHandler reaches this through ESHandler with true and 10000L, and treats a null
     * response as not yet recovered.
     */
    ClusterHealthResponse getClusterHealth(boolean thread, Long refreshInterval);

    ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> getIndicesMapping(String... indices);

    ImmutableOpenMap<String, Settings> getIndicesSettings(String... indices);

    JSONObject getIndicesMappingAsJSON(String... indices);

    JSONObject getIndicesSettingsAsJSON(String... indices);

    boolean waitForClusterStatus(ClusterHealthStatus healthStatus, Long timeOut);
}
