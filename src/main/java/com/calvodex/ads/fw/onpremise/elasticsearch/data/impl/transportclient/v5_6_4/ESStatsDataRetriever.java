/*
 * Reads node, shard, cluster-health, mapping and settings information from an Elasticsearch
 * cluster through a transport client, reshaping most of it into JSON with fixed upper-case keys.
 * Each call takes the client from ESHandler, except waitForClusterStatus, which uses
 * ESStartupHandler. Each call then sends one or more admin requests and blocks on actionGet or get
 * for the reply. The only state shared between calls is the static logger. The JSON mapping and
 * settings methods build on getIndicesMapping and getIndicesSettings, and getClusterDetails embeds
 * getShardDetails. Failures become an empty result, null or false in some methods, while others
 * let exceptions reach the caller.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESStatsRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequestBuilder;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsRequest;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.routing.RoutingNode;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.monitor.jvm.JvmStats;
import org.elasticsearch.monitor.os.OsStats;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Client based es stats data retriever class
public class ESStatsDataRetriever implements ESStatsRetriever {

	/**
	 * Looked up by the name "ESLogger", so it is the same java.util.logging logger as any other
	 * code that asks for that name.
	 */
	static Logger logger = Logger.getLogger("ESLogger");

	/**
	 * This method is used to get the information about all the nodes in the cluster
	 */
	@Override
	public JSONArray getAllNodeDetails() {
		try {
			Client client = ESHandler.getClient();
			final NodesStatsResponse nodesStatsResponse = client.admin().cluster().nodesStats(
					new NodesStatsRequest().all())
					.actionGet();
			JSONArray nodeDetails = new JSONArray();
			for (NodeStats node : nodesStatsResponse.getNodes()) {
				JSONObject details = new JSONObject();
				details.put("NODE_NAME", node.getNode().getName());
				details.put("HOST_NAME", node.getHostname());
				// DISPLAY_NAME is the "hostname" node attribute passed through ESClusterUtil,
				// while HOSTNAME_ATTR keeps the raw attribute; org.json's put drops a key whose
				// value is null.
				details.put("DISPLAY_NAME", ESClusterUtil.resolveHostName((String) node.getNode().getAttributes().get("hostname")));
				details.put("HOSTNAME_ATTR", node.getNode().getAttributes().get("hostname"));
				String str = node.getJvm().getUptime().format();
				// Keeps only the text before the first "and" in the formatted uptime; if there is
				// no "and", indexOf returns -1, substring throws, and the outer catch makes the
				// whole method return an empty array.
				str = str.substring(0, str.indexOf("and"));
				details.put("UPTIME", str);
				// Heap figures are whole megabytes (getMb truncates), document size is fractional
				// megabytes, and disk total and free are fractional gigabytes.
				details.put("TOTAL_HEAP", node.getJvm().getMem().getHeapMax().getMb());
				details.put("USED_HEAP", node.getJvm().getMem().getHeapUsed().getMb());
				details.put("DOCUMENTS_COUNT", node.getIndices().getDocs().getCount());
				details.put("DOCUMENTS_SIZE", node.getIndices().getStore().getSize().getMbFrac());
				details.put("TOTAL", node.getFs().getTotal().getTotal().getGbFrac());
				details.put("AVAILABLE", node.getFs().getTotal().getFree().getGbFrac());
				// Every node that appears in the stats response is reported with the same status
				// key; nodes that did not respond are simply absent.
				details.put("STATUS", "ads.elasticsearch.node.active");
				details.put("IP", CommonUtil.getIPAddress(node.getHostname()));
				// An empty string, not a missing key, when the node has no "location" attribute.
				details.put("PATH", node.getNode().getAttributes().containsKey("location") ? node.getNode().getAttributes().get("location") : "");
				details.put("COMPONENT", "Unknown");
				details.put("PRODUCT_NAME", "Unknown");
				nodeDetails.put(details);
			}
			return nodeDetails;
		} catch (Exception e) {
			logger.severe("Exception While getting node details "+e.getMessage());
		}
		// Reached only after an exception, so the caller gets an empty array rather than null.
		return new JSONArray();
	}

	@Override
	public Map<String, String> getNodeVsId() {
		// Maps node name to node id; a repeated name overwrites the earlier id, and a failed
		// request leaves the map empty.
		HashMap<String, String> map = new HashMap<>();
		try {
			Client client = ESHandler.getClient();
			NodesStatsResponse resp = client.admin().cluster().nodesStats(new NodesStatsRequest().all()).actionGet();
			for(NodeStats node: resp.getNodes()) {
				map.put(node.getNode().getName(), node.getNode().getId());
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getNodeIdMap"+e.getMessage(), e);
		}

		return map;	
	}

	@Override
	public Integer getShardCount(String... indexPattern) {

		// The given names or patterns go to the stats request unchanged, and the result is the
		// response's total shard count; failures are not caught here.
		IndicesStatsRequest request = new IndicesStatsRequest();
		request.indices(indexPattern);
		Client client = ESHandler.getClient();
		IndicesStatsResponse response = client.admin().indices().stats(request).actionGet();
		return response.getTotalShards();
	}

	@Override
	public Integer getShardCount(String nodeId) {
		try {
			Client client = ESHandler.getClient();
			ClusterStateResponse resp = client.admin().cluster().state(new ClusterStateRequest()).actionGet();
			// node(nodeId) gives null for an id not in the routing table, which throws here and
			// makes the method return null through the catch.
			Integer shardCount = resp.getState().getRoutingNodes().node(nodeId).numberOfOwningShards();
			return shardCount;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getShardCount"+e.getMessage(), e);
			return null;
		}
	}

	@Override
	public JSONObject getShardDetails() {
		try {
			JSONObject details = new JSONObject();
			Client client = ESHandler.getClient();
			// TOTAL_SHARDS comes from cluster-state metadata while the other counts come from a
			// separate health request, so the two may describe slightly different moments.
			details.put("TOTAL_SHARDS",client.admin().cluster().prepareState().get().getState().getMetaData().getNumberOfShards());
			final ClusterHealthResponse actionGet = client.admin().cluster().health(Requests.clusterHealthRequest()).actionGet();
			details.put("ACTIVE_SHARDS",actionGet.getActiveShards());
			details.put("ACTIVE_PRIMARY_SHARDS",actionGet.getActivePrimaryShards());
			details.put("ACTIVE_SHARDS_PERCENT",actionGet.getActiveShardsPercent());
			details.put("UNASSIGNED_SHARDS",actionGet.getUnassignedShards());
			details.put( "RELOCATING_SHARDS",actionGet.getRelocatingShards());
			details.put("DELAYED_UNASSIGNED_SHARDS",actionGet.getDelayedUnassignedShards());
			return details;
		} catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(),ex);
			// A null here is stored by getClusterDetails under SHARDS_DETAILS, where org.json's
			// put simply omits the key.
			return null;
		}
	}

	@Override
	public JSONObject getClusterDetails() {
		try {
			Client client = ESHandler.getClient();
			final ClusterHealthResponse actionGet = client.admin().cluster().health(Requests.clusterHealthRequest()).actionGet();
			// The status text is read by parsing the health response's JSON rendering and taking
			// its "status" field.
			JSONObject obj = new JSONObject(actionGet.toString());
			String clusterHealth = obj.get("status").toString();
			JSONObject details = new JSONObject();
			details.put("NAME",actionGet.getClusterName());
			details.put("DATA_NODES",actionGet.getNumberOfDataNodes());
			details.put("TOTAL_NODES",actionGet.getNumberOfNodes());
			details.put("STATUS",clusterHealth);
			// Each of these two lines sends its own cluster-state request; only JSONException is
			// caught, so client or null-master failures reach the caller.
			details.put("MASTER_NODE",client.admin().cluster().prepareState().get().getState().getNodes().getMasterNode().getName());
			details.put("MASTER_ELIGIBLE",client.admin().cluster().prepareState().get().getState().nodes().getMasterNodes().size());
			details.put("SHARDS_DETAILS",getShardDetails());
			return details;
		} catch (JSONException ex) {
			logger.log(Level.INFO, ex.getMessage(),ex);
			return null;
		}
	}

	@Override
	public boolean updateSettings(String settingKey, String value, String... indices) {
		Client client = ESHandler.getClient();
		// Any key containing "cluster" anywhere is written as a persistent cluster setting, e.g.
		// "cluster.routing.allocation.enable"; anything else, such as "index.number_of_replicas",
		// goes to the given indices.
		if (settingKey.contains("cluster")) {
			try {
				ClusterUpdateSettingsResponse response = client.admin().cluster()
						.prepareUpdateSettings()
						.setPersistentSettings(Settings.builder().put(settingKey, value))
						.get();
				return response.isAcknowledged();
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				return false;
			}
		} else {
			try {
				UpdateSettingsResponse response = client.admin().indices()
						.prepareUpdateSettings(indices)
						.setSettings(Settings.builder().put(settingKey, value))
						.setIndicesOptions(IndicesOptions.fromOptions(true, true, true, false))
						.get();
				return response.isAcknowledged();
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				// An exception whose message is "no such index" in any letter case counts as
				// success; every other failure returns false.
				return e.getLocalizedMessage().equalsIgnoreCase("no such index") ? true : false;
			}
		}
	}

	@Override
	public JSONArray getRoutingNodeShard(String nodeId) {
		Client client = ESHandler.getClient();
		ClusterStateResponse resp = client.admin().cluster().state(new ClusterStateRequest()).actionGet();
		// An unknown node id gives a null node here, and the exception is not caught in this
		// method.
		RoutingNode node = resp.getState().getRoutingNodes().node(nodeId);
		Iterator<ShardRouting> itr = node.iterator();
		JSONArray array = new JSONArray();
		while(itr.hasNext()) {
			ShardRouting shardRouting = itr.next();
			JSONObject object = new JSONObject();
			object.put("name", shardRouting.getIndexName());
			// Despite the key name, the value is the shard number from getId, so two shards of
			// different indices can share the same value.
			object.put("allocation_id", shardRouting.getId());
			array.put(object);
		}
		return array;
	}
	
	@Override
	public ClusterHealthResponse getClusterHealth(boolean waitForGreenStatus, Long timeout) {
		ClusterHealthRequestBuilder healthResponseBuilder = ESHandler.getClient().admin().cluster().prepareHealth();
		
		if(waitForGreenStatus) {
			// Without this the health request returns immediately with whatever status the cluster
			// has.
			healthResponseBuilder.setWaitForGreenStatus();
		}
		
		if(timeout != null) {
			// The timeout is in milliseconds; null leaves the request's default timeout in place.
			healthResponseBuilder.setTimeout(TimeValue.timeValueMillis(timeout));
		}
		
		return healthResponseBuilder.execute().actionGet();
	}

	@Override
	public JSONObject fetchNodesStats() {
		JSONObject json = new JSONObject();
		
		try {
			// clear() switches off every metric before JVM, OS and process are turned back on, so
			// only those sections are filled in each NodeStats.
			NodesStatsResponse nodeStats = ESHandler.getClient()
					.admin()
					.cluster()
					.prepareNodesStats()
					.clear()
					.setJvm(true)
					.setOs(true)
					.setProcess(true)
					.get();
			
			for(NodeStats node: nodeStats.getNodes()) {
				// The per-node try lets one node with a missing section be logged and skipped
				// while the others are still reported.
				try {
					JvmStats.Mem mem = node.getJvm().getMem();
					ByteSizeValue heapCommitted = mem.getHeapCommitted();
					ByteSizeValue heapUsed = mem.getHeapUsed();
					short heapUsedPercent = mem.getHeapUsedPercent();
					ByteSizeValue nonHeapCommitted = mem.getNonHeapCommitted();
					ByteSizeValue nonHeapUsed = mem.getNonHeapUsed();
					OsStats.Swap swap = node.getOs().getSwap();
					ByteSizeValue swapTotal = swap.getTotal();
					ByteSizeValue swapUsed = swap.getUsed();
					
					short esCpuUsed = node.getProcess().getCpu().getPercent();
					short totalCpuUsed = node.getOs().getCpu().getPercent();
					
					JSONObject nodeJson = new JSONObject();
					
					// ByteSizeValue objects are stored as they are, so when the JSON is serialized
					// they appear as their toString text rather than as byte counts.
					nodeJson.put("HEAP_COMMITTED", heapCommitted);
					nodeJson.put("HEAP_USED", heapUsed);
					nodeJson.put("HEAP_USED_PERCENT", heapUsedPercent);
					nodeJson.put("NON_HEAP_COMMITTED", nonHeapCommitted);
					nodeJson.put("NON_HEAP_USED", nonHeapUsed);
					nodeJson.put("SWAP_TOTAL", swapTotal);
					nodeJson.put("SWAP_USED", swapUsed);
					nodeJson.put("ES_CPU_USED_PERCENT", esCpuUsed);
					nodeJson.put("TOTAL_CPU_USED_PERCENT", totalCpuUsed);

					// Entries are keyed by node name, so two nodes with the same name leave only
					// the later one.
					json.put(node.getNode().getName(), nodeJson);
				} catch(Exception e) {
					logger.severe("Failed to get NodesStats for a node ::"+e.getMessage());
				}
			}
		} catch(Exception e) {
			logger.severe("Failed to get NodesStats ::"+e.getMessage());
		}
		
		return json;
	}
	
	@Override
	public ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> getIndicesMapping(String... indexPattern) {
		GetMappingsRequest request = new GetMappingsRequest();
		request.indices(indexPattern);
		GetMappingsResponse response = ESHandler.getClient().admin().indices().getMappings(request).actionGet();
		
		// The result is keyed first by index name, then by mapping type.
		return response.getMappings();
	}
	
	@Override
	public ImmutableOpenMap<String, Settings> getIndicesSettings(String... indexPattern) {
		GetSettingsRequest request = new GetSettingsRequest();
		request.indices(indexPattern);
		GetSettingsResponse response = ESHandler.getClient().admin().indices().getSettings(request).actionGet();
		return response.getIndexToSettings();
	}
	
	@Override
	public JSONObject getIndicesMappingAsJSON(String... indices) {
		try {
			JSONObject result = new JSONObject();
			
			ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> allMappings = getIndicesMapping(indices);
			for (ObjectCursor<String> index : allMappings.keys()) {
				ImmutableOpenMap<String, MappingMetaData> indexMapping = allMappings.get(index.value);
				java.util.Iterator<ObjectCursor<MappingMetaData>> iterator =  indexMapping.values().iterator();
				while(iterator.hasNext()) {
					MappingMetaData mmeta = iterator.next().value;
					// Keys are the mapping type only, so when two indices both have type "doc" the
					// later index's mapping replaces the earlier one, and index names are not
					// kept.
					result.put(mmeta.type(), new JSONObject(mmeta.source().toString()));
				}
			}
			
			return result;
		} catch(Exception e) {
			logger.log(Level.INFO, "Error while getIndicesMappingAsJSON ", e);
		}
		
		return null;
	}
	
	@Override
	public JSONObject getIndicesSettingsAsJSON(String... indices) {
		try {
			JSONObject result = new JSONObject();
			ImmutableOpenMap<String, Settings> indicesSettings = getIndicesSettings(indices);
			for (ObjectCursor<String> objc : indicesSettings.keys()) {
				// Each index name maps to its settings flattened by getAsMap into dotted keys;
				// only JSONException is caught, so request failures reach the caller.
				result.put((String)objc.value, new JSONObject(indicesSettings.get(objc.value).getAsMap()));
			}
			
			return result;
		} catch (JSONException e) {
			logger.log(Level.INFO, "Error while fetching getIndicesSettingsAsJSON", e);
		}
		
		return null;
	}
	
	@Override
	public boolean waitForClusterStatus(ClusterHealthStatus status, Long timeOutInSec) {
		ClusterHealthRequestBuilder builder = ESStartupHandler.getClient().admin().cluster().prepareHealth();
		builder = builder.setWaitForStatus(status);
		// The timeout is in seconds, e.g. 30 waits up to 30 seconds; null waits up to five
		// minutes.
		ClusterHealthResponse response = builder.setTimeout(timeOutInSec != null ? TimeValue.timeValueSeconds(timeOutInSec) : TimeValue.timeValueMinutes(5)).get();
		// True only when the requested status was reached before the timeout; a timed-out response
		// gives false instead of throwing.
		boolean isStatusAchieved = !response.isTimedOut();
		return isStatusAchieved;
	}
}
