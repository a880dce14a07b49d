/*
 * Reads node, shard, cluster and index information from an Elasticsearch cluster and changes
 * settings on it. It uses two clients from ESHandler: the low-level REST client, whose raw JSON is
 * parsed with org.json, and the high-level client, which has typed requests and responses. Most
 * public methods hand off to a *WithRetry twin that takes a client and a retry count. On an
 * exception that ESUtils.isRetryableException accepts, while the count is below
 * ESUtils.RETRY_COUNT, the twin gets a fresh client keyed by the increased count, calls itself,
 * and closes that client before returning. A failure that is not retried is logged and ends in
 * null, false, or an empty or partial result; it is not thrown.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESStatsRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ESStatsRetriever for the 6.5.4 REST clients; it keeps no state between calls apart
 * from the logger.
 */
public class ESStatsDataRetriever implements ESStatsRetriever {

	/**
	 * Logger.getLogger returns the same named logger instance to every caller that asks for
	 * "ESLogger", so its level and handlers are shared with other code using that name.
	 */
	private Logger logger =  Logger.getLogger("ESLogger");

	/**
	 * Method to fetch the details about the nodes in cluster
	 */
	@Override
	public JSONArray getAllNodeDetails() {
		// Lists all nodes with one request, then sends one cluster-stats request per node, with
		// the node id as a query parameter, to fill in sizes, heap and disk. If that first request
		// fails, the method returns an empty array.
		Request request = new Request("GET", "/_nodes/_all");
		JSONArray nodeDetails = new JSONArray();
		try {
			Response response = ESHandler.getLowLevelRestClient().performRequest(request);
			JSONObject nodesResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
			JSONObject nodesList = nodesResponse.getJSONObject("nodes");
			for (Iterator nodeIds = nodesList.keys(); nodeIds.hasNext();) {
				String nodeId = nodeIds.next().toString();
				// Each node has its own try block, so a node whose JSON lacks a field is logged
				// and skipped while the other nodes are still added.
				try {
					JSONObject nodeStats = nodesList.getJSONObject(nodeId);
					String nodeName = nodeStats.getString("name");
					JSONObject details = new JSONObject();
					details.put("NODE_ID", nodeId);
					details.put("NODE_NAME", nodeName);
					details.put("HOST_NAME", nodeStats.getString("host"));
					details.put("IP", nodeStats.getString("ip"));
					// DISPLAY_NAME comes from ESClusterUtil.resolveHostName applied to the host
					// field, while HOST_NAME keeps the raw value.
					details.put("DISPLAY_NAME", ESClusterUtil.resolveHostName(nodeStats.getString("host")));

					Response clusterResponse = ESHandler.getLowLevelRestClient()
							.performRequest(new Request("GET", "/_cluster/stats?nodeId=" + nodeId));
					JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
					JSONObject storeInfo = clusterRespObj.getJSONObject("indices").getJSONObject("store");
					// BACKUP_SIZE stays in raw bytes, unlike DOCUMENTS_SIZE below, which is
					// converted to fractional gigabytes.
					details.put("BACKUP_SIZE", storeInfo.getLong("size_in_bytes"));
					
					JSONObject nodeInfo = clusterRespObj.getJSONObject("nodes");
					details.put("DOCUMENTS_COUNT", nodeInfo.getJSONObject("docs").getLong("count"));
					// getGbFrac divides by 1024^3 as a double, so 1610612736 bytes becomes 1.5.
					details.put("DOCUMENTS_SIZE",
							new ByteSizeValue(nodeInfo.getJSONObject("store").getLong("size_in_bytes")).getGbFrac());
					
					JSONObject jvmStats = nodeInfo.getJSONObject("jvm");
					// max_uptime_in_millis is the longest JVM uptime among the nodes the stats
					// response covers.
					String uptime = new TimeValue(jvmStats.getLong("max_uptime_in_millis")).toString();
					// Keeps only the text before "and" in the formatted uptime, or the whole
					// formatted text when it has no "and".
					details.put("UPTIME", uptime.indexOf("and") >= 0 ? uptime.substring(0,uptime.indexOf("and")) : uptime);
					
					JSONObject memStats = jvmStats.getJSONObject("mem");
					// getMb uses whole-number division, so 1073741824 bytes gives 1024 and any
					// remainder below one megabyte is dropped.
					details.put("TOTAL_HEAP",
							new ByteSizeValue(memStats.getLong("heap_max_in_bytes")).getMb());
					details.put("USED_HEAP",
							new ByteSizeValue(memStats.getLong("heap_used_in_bytes")).getMb());

					JSONObject fsInfo = nodeInfo.getJSONObject("fs");
					// Disk totals come from the fs section of the same stats response and, like
					// DOCUMENTS_SIZE, are given in fractional gigabytes.
					details.put("TOTAL",
							new ByteSizeValue(fsInfo.getLong("total_in_bytes")).getGbFrac());
					details.put("AVAILABLE",
							new ByteSizeValue(fsInfo.getLong("available_in_bytes")).getGbFrac());

					// These three values are constants, so every node that gets this far is
					// reported with the same status key whatever the response says.
					details.put("STATUS", "ads.elasticsearch.node.active");
					details.put("COMPONENT", "Unknown");
					details.put("PRODUCT_NAME", "Unknown");
					nodeDetails.put(details);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Error while getting node details : ", ex);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting all node details : ", e);
		}
		return nodeDetails;
	}

	@Override
	public Map<String, String> getNodeVsId() {
		// Starts the retry chain at count 0 with the shared low-level client; only clients created
		// for a retry are closed by the chain.
		return getNodeVsIdWithRetry(ESHandler.getLowLevelRestClient(),0);
	}
	
	private Map<String, String> getNodeVsIdWithRetry(RestClient client,int retriedCount) {
		Request request = new Request("GET", "/_nodes/_all");
		// Maps node name to node id. If two nodes share a name, the later put overwrites the
		// earlier one. The iteration order of JSONObject keys is not defined.
		Map<String, String> nodeVsId = new HashMap<>();
		try {
			Response response = client.performRequest(request);
			JSONObject nodesResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
			JSONObject nodesList = nodesResponse.getJSONObject("nodes");
			for (Iterator nodeIds = nodesList.keys(); nodeIds.hasNext();) {
				String nodeId = nodeIds.next().toString();
				JSONObject nodeStats = nodesList.getJSONObject(nodeId);
				String nodeName = nodeStats.getString("name");
				nodeVsId.put(nodeName, nodeId);
			}
		} catch (Exception e) {
			// If parsing fails partway through the loop and no retry happens, the entries added so
			// far are returned as a partial map. A successful retry replaces that map with the
			// retry's own result.
			logger.log(Level.INFO,"Error while getNodeVsIdWithRetry ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry getShardCount operation: " + retriedCount);
				RestClient retryRestClient = ESHandler.getLowLevelRestClientForRetry(retriedCount);
				Map<String, String> result = getNodeVsIdWithRetry(retryRestClient,  retriedCount);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return nodeVsId;
	}

	@Override
	public Integer getShardCount(String... indexPattern) {
		// Returns the active shard count from cluster health limited to the given index patterns,
		// or null once retries are used up.
		return getShardCountWithRetry(ESHandler.getRestClient() , 0, indexPattern);
	}
	
	private Integer getShardCountWithRetry(RestHighLevelClient client, int retriedCount, String... indexPattern) {
		try {
			ClusterHealthRequest request = new ClusterHealthRequest();
			request.indices(indexPattern);
			// getActiveShards counts active primaries and active replicas together.
			return client.cluster().health(request, RequestOptions.DEFAULT).getActiveShards();
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while getShardCount : " + indexPattern, e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry getShardCount operation: " + retriedCount);
				RestHighLevelClient retryRestClient = ESHandler.getRestClientForRetry(retriedCount);
				Integer result = getShardCountWithRetry(retryRestClient,   retriedCount,indexPattern);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return null;
	}

	/**
	 * A call with a single String argument resolves to this non-varargs overload, because Java
	 * tries fixed-arity methods before varargs ones. To get the index-pattern version with one
	 * pattern, a caller must pass an array.
	 */
	@Override
	public Integer getShardCount(String nodeId) {
		return getShardCountWithRetry(ESHandler.getLowLevelRestClient() , nodeId, 0);
	}
	
	/**
	 * Reads indices.shards.total from the cluster stats response for the node. The total counts
	 * every shard copy the stats report, not only active ones.
	 */
	private Integer getShardCountWithRetry(RestClient client, String nodeId, int retriedCount) {
		try {
			Response clusterResponse = client.performRequest(new Request("GET", "/_cluster/stats?nodeId=" + nodeId));
			JSONObject clusterRespObj = new JSONObject(EntityUtils.toString(clusterResponse.getEntity()));
			JSONObject shardInfo = clusterRespObj.getJSONObject("indices").getJSONObject("shards");
			return shardInfo.getInt("total");
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while getShardCount nodeId : "+ nodeId, e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry getShardCount operation: " + retriedCount);
				RestClient retryRestClient = ESHandler.getLowLevelRestClientForRetry(retriedCount);
				Integer result = getShardCountWithRetry(retryRestClient,   nodeId,  retriedCount);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return null;
	}

	@Override
	public JSONObject getShardDetails() {
		return getShardDetailsWithRetry(ESHandler.getRestClient(),0);
	}
	
	/**
	 * A health request with no indices set describes the whole cluster, so these counts are
	 * cluster-wide.
	 */
	private JSONObject getShardDetailsWithRetry( RestHighLevelClient restClient, int retriedCount ) {
		try {
			JSONObject details = new JSONObject();
			ClusterHealthRequest request = new ClusterHealthRequest();
			ClusterHealthResponse response = restClient.cluster().health(request, RequestOptions.DEFAULT);
			details.put("RELOCATING_SHARDS", response.getRelocatingShards());
			details.put("ACTIVE_SHARDS", response.getActiveShards());
			details.put("ACTIVE_PRIMARY_SHARDS", response.getActivePrimaryShards());
			// getActiveShardsPercent is a double, such as 100.0 when every shard is active.
			details.put("ACTIVE_SHARDS_PERCENT", response.getActiveShardsPercent());
			details.put("UNASSIGNED_SHARDS", response.getUnassignedShards());
			details.put("DELAYED_UNASSIGNED_SHARDS", response.getDelayedUnassignedShards());
			return details;
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while getShardDetails : ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry getShardDetails operation: " + retriedCount);
				RestHighLevelClient retryRestClient = ESHandler.getRestClientForRetry(retriedCount);
				JSONObject result = getShardDetailsWithRetry( retryRestClient,   retriedCount);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return null;
	}

	@Override
	public JSONObject getClusterDetails() {
		return getClusterDetailsWithRetry(ESHandler.getRestClient(), ESHandler.getLowLevelRestClient(), 0);
	}
	
	/**
	 * Takes both client kinds because it combines a typed health call with a raw node-listing
	 * call. A retry replaces both clients together.
	 */
	private JSONObject getClusterDetailsWithRetry( RestHighLevelClient restClient , RestClient  client , int retriedCount) {
		try {
			JSONObject details = new JSONObject();
			ClusterHealthRequest request = new ClusterHealthRequest();
			ClusterHealthResponse response = restClient.cluster().health(request, RequestOptions.DEFAULT);
			details.put("NAME", response.getClusterName());
			details.put("DATA_NODES", response.getNumberOfDataNodes());
			details.put("TOTAL_NODES", response.getNumberOfNodes());
			details.put("STATUS", response.getStatus().name());
			// The master:true filter lists only master-eligible nodes, so the number of keys under
			// nodes gives MASTER_ELIGIBLE.
			Response nodeResponse = client.performRequest(new Request("GET", "/_nodes/master:true"));
			JSONObject nodeResponseObj = new JSONObject(EntityUtils.toString(nodeResponse.getEntity()));
			JSONObject masterNode = nodeResponseObj.getJSONObject("nodes");
			details.put("MASTER_ELIGIBLE", masterNode.length());
			// getShardDetails runs its own retry chain on the shared high-level client, not on the
			// client passed in here. If it returns null, org.json's put removes the key, so
			// SHARD_DETAILS is then missing.
			details.put("SHARD_DETAILS", getShardDetails());
			return details;
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while getShardDetails : ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry getShardDetails operation: " + retriedCount);
				RestHighLevelClient retryRestClient = ESHandler.getRestClientForRetry(retriedCount);
				RestClient retryRestLowLevelClient = ESHandler.getLowLevelRestClientForRetry(retriedCount);
				JSONObject result = getClusterDetailsWithRetry( retryRestClient,  retryRestLowLevelClient, retriedCount);
				// Both retry clients are closed only after the recursive call has finished with
				// them.
				ESHandler.closeClient(retryRestClient);
				ESHandler.closeClient(retryRestLowLevelClient);
				return result;
			}
		}
		return null;
	}

	@Override
	public boolean updateSettings(String settingKey, String value, String... indices) {
		  // Returns whether the cluster acknowledged the change, true for a missing index, and
		  // false after a non-retryable failure or when retries are used up.
		  return updateSettingsWithRetry(ESHandler.getRestClient() , 0, settingKey, value, indices);
	}
	
	private boolean updateSettingsWithRetry(RestHighLevelClient client, int retriedCount,String settingKey, String value, String... indices) {
		try {
			Settings settings =
				    Settings.builder()
				        .put(settingKey, value)
				        .build();
			// Any key containing the substring "cluster" goes to the cluster API and ignores
			// indices. For example, "cluster.routing.allocation.enable" is set on the cluster,
			// while "index.number_of_replicas" is applied to the given indices.
			if(settingKey.contains("cluster")) {
				ClusterUpdateSettingsRequest request = new ClusterUpdateSettingsRequest();
				// Persistent cluster settings remain after a full cluster restart, unlike
				// transient ones.
				request.persistentSettings(settings);
				ClusterUpdateSettingsResponse response =
					    client.cluster().putSettings(request, RequestOptions.DEFAULT);
				  return response.isAcknowledged();
			}
			else {
				UpdateSettingsRequest request = new UpdateSettingsRequest(indices);
				request.settings(settings);
				return client.indices().putSettings(request, RequestOptions.DEFAULT).isAcknowledged();
			}
		} catch (Exception e) {
			// A message containing "no such index", compared case-insensitively, counts as success, so
			// updating a missing index returns true without a retry.
			if(e.getLocalizedMessage() != null && e.getLocalizedMessage().toLowerCase().contains("no such index")) {
				return true;
			}
			logger.log(Level.INFO,"Error while updateSettingsWithRetry : ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry updateSettingsWithRetry operation: " + retriedCount);
				RestHighLevelClient retryRestClient = ESHandler.getRestClientForRetry(retriedCount);
				boolean result = updateSettingsWithRetry( retryRestClient,   retriedCount, settingKey,value,indices);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return false;
	}

	@Override
	public JSONArray getRoutingNodeShard(String nodeId) {
		try {
			// Fetches the full cluster state and takes the shard list under routing_nodes.nodes
			// for this node. An unknown node id makes getJSONArray throw, which is logged and
			// gives null, with no retry.
			Request request = new Request("GET", "/_cluster/state");
			Response response = ESHandler.getLowLevelRestClient().performRequest(request);
			JSONObject statsResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
			JSONArray shardRouting = statsResponse.getJSONObject("routing_nodes").getJSONObject("nodes")
					.getJSONArray(nodeId);
			return shardRouting;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public ClusterHealthResponse getClusterHealth(boolean waitForGreenStatus, Long timeout) {
		// Not retried. Only IOException is caught here, so any runtime exception from the client
		// reaches the caller.
		ClusterHealthRequest request = new ClusterHealthRequest();
		if(waitForGreenStatus) 
			request.waitForGreenStatus();
		// The timeout is in milliseconds, so 30000 waits up to 30 seconds. A timed-out response is
		// still returned; callers must check isTimedOut themselves.
		if(timeout != null)
			request.timeout(TimeValue.timeValueMillis(timeout));
		try {
			return ESHandler.getRestClient().cluster().health(request, RequestOptions.DEFAULT);
		} catch (IOException e) {
			logger.severe("Failed to get Cluster Health ::"+e.getMessage());
		}
		return null;
	}

	@Override
	public JSONObject fetchNodesStats() {
		// Builds one entry per node, keyed by node name. A later node with the same name
		// overwrites an earlier one.
		JSONObject json = new JSONObject();
		try {
			Request request = new Request("GET", "/_nodes/stats");
			Response response = ESHandler.getLowLevelRestClient().performRequest(request);
			JSONObject nodesStats = new JSONObject(EntityUtils.toString(response.getEntity()));
			JSONObject nodes = nodesStats.getJSONObject("nodes");
			Iterator<String> nodeIds = nodes.keys();
			while (nodeIds.hasNext()) {
				JSONObject node = nodes.getJSONObject(nodeIds.next());
				// Each node is read in its own try block, so a node missing the jvm, os or process
				// sections is logged and left out while the others remain.
				try {
					JSONObject mem = node.getJSONObject("jvm").getJSONObject("mem");
					ByteSizeValue heapCommitted = new ByteSizeValue(mem.getLong("heap_committed_in_bytes"));
					ByteSizeValue heapUsed = new ByteSizeValue(mem.getLong("heap_used_in_bytes"));
					long heapUsedPercent = mem.getLong("heap_used_percent");
					ByteSizeValue nonHeapCommitted = new ByteSizeValue(mem.getLong("non_heap_committed_in_bytes"));
					ByteSizeValue nonHeapUsed = new ByteSizeValue(mem.getLong("non_heap_used_in_bytes"));
					JSONObject swap = node.getJSONObject("os").getJSONObject("swap");
					ByteSizeValue swapTotal = new ByteSizeValue(swap.getLong("total_in_bytes"));
					ByteSizeValue swapUsed = new ByteSizeValue(swap.getLong("used_in_bytes"));
					// process.cpu is the node process's own CPU use and os.cpu is the whole
					// host's, which is why they are stored separately.
					long esCpuUsed = node.getJSONObject("process").getJSONObject("cpu").getLong("percent");
					long totalCpuUsed = node.getJSONObject("os").getJSONObject("cpu").getLong("percent");

					JSONObject nodeJson = new JSONObject();
					nodeJson.put("HEAP_COMMITTED", heapCommitted);
					nodeJson.put("HEAP_USED", heapUsed);
					nodeJson.put("HEAP_USED_PERCENT", heapUsedPercent);
					nodeJson.put("NON_HEAP_COMMITTED", nonHeapCommitted);
					nodeJson.put("NON_HEAP_USED", nonHeapUsed);
					nodeJson.put("SWAP_TOTAL", swapTotal);
					nodeJson.put("SWAP_USED", swapUsed);
					nodeJson.put("ES_CPU_USED_PERCENT", esCpuUsed);
					nodeJson.put("TOTAL_CPU_USED_PERCENT", totalCpuUsed);

					json.put(node.getString("name"), nodeJson);
				} catch (Exception e) {
					logger.severe("Failed to get NodesStats for a node ::"+e.getMessage());
				}
			}
		}catch(Exception e) {
			logger.severe("Failed to get NodesStats ::"+e.getMessage());
		}
		return json;
	}

	@Override
	public ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> getIndicesMapping(String... indexPattern) {
		return getIndicesMappingWithRetry(ESHandler.getRestClient(),0, indexPattern);
	}
	/**
	 * In the 6.x response, mappings are keyed first by index name and then by mapping type.
	 */
	private ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> getIndicesMappingWithRetry(RestHighLevelClient client, int retriedCount, String... indexPattern) {
		try {
			GetMappingsRequest request = new GetMappingsRequest();
			request.indices(indexPattern);
			GetMappingsResponse response = client.indices().getMapping(request, RequestOptions.DEFAULT);
			return response.getMappings();
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while fetching index mappings :: ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry updateSettingsWithRetry operation: " + retriedCount);
				RestHighLevelClient retryRestClient = ESHandler.getRestClientForRetry(retriedCount);
				ImmutableOpenMap<String, ImmutableOpenMap<String, MappingMetaData>> result = getIndicesMappingWithRetry( retryRestClient,   retriedCount, indexPattern);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return null;
	}

	@Override
	public ImmutableOpenMap<String, Settings> getIndicesSettings(String... indexPattern) {
		return getIndicesSettingsWithRety(ESHandler.getRestClient(), 0, indexPattern);
	}
	/**
	 * getIndexToSettings maps each matched index name to its Settings, including settings the
	 * index inherits rather than only those set explicitly.
	 */
	private ImmutableOpenMap<String, Settings> getIndicesSettingsWithRety(RestHighLevelClient client, int retriedCount, String... indexPattern) {
		try {
			GetSettingsRequest request = new GetSettingsRequest().indices(indexPattern);
			GetSettingsResponse response = client.indices().getSettings(request, RequestOptions.DEFAULT);
			return response.getIndexToSettings();
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while fetching index settings :: ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry getIndicesSettingsWithRety operation: " + retriedCount);
				RestHighLevelClient retryRestClient = ESHandler.getRestClientForRetry(retriedCount);
				ImmutableOpenMap<String, Settings> result = getIndicesSettingsWithRety( retryRestClient,   retriedCount, indexPattern);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return null;
	}

	@Override
	public JSONObject getIndicesMappingAsJSON(String... indices) {
		return getIndicesMappingAsJSONWithRetry(ESHandler.getLowLevelRestClient(),0, indices);
	}
	
	/**
	 * Public, so callers can give their own client and starting count. The retry clients it
	 * creates are closed here, but the client passed in is not.
	 */
	public JSONObject getIndicesMappingAsJSONWithRetry(RestClient client, int retriedCount,String... indices) {
		try {
			StringBuilder indicesString = new StringBuilder();
			for(String index: indices) {
				indicesString.append(index).append(",");
			}
			// Joins the indices and drops the trailing comma, so ["a","b"] gives "a,b/_mappings".
			// With no indices, substring(0, -1) throws, and that exception goes into the catch
			// block below.
			Response response = client.performRequest(new Request("GET", indicesString.substring(0, indicesString.length()-1)+"/_mappings"));
			return new JSONObject(EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while fetching index mappings as JSON :: ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry getIndicesMappingAsJSONWithRetry operation: " + retriedCount);
				RestClient retryRestClient = ESHandler.getLowLevelRestClientForRetry(retriedCount);
				JSONObject result = getIndicesMappingAsJSONWithRetry( retryRestClient,   retriedCount, indices);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return null;
	}

	@Override
	public JSONObject getIndicesSettingsAsJSON(String... indices) {
		return getIndicesSettingsAsJSONWithRetry(ESHandler.getLowLevelRestClient(), 0,  indices);
	}
	
	@Override
	public boolean waitForClusterStatus(ClusterHealthStatus status, Long timeOutInSec) {
		// The first client comes from ESStartupHandler.getRestClientForRetry with timeOutInSec/60
		// cut to an int, for example 300 seconds gives 5; a null timeout gives 5. The retry count
		// still starts at 0.
		return waitForClusterStatusWithRetry(ESStartupHandler.getRestClientForRetry(timeOutInSec!=null ? (int)(timeOutInSec/60) : 5),status,timeOutInSec,0);
	}
	
	public boolean waitForClusterStatusWithRetry(RestHighLevelClient retryClient, ClusterHealthStatus status, Long timeOutInSec,int retriedCount) {
		try {
			// Waits on the server until the cluster reaches the requested status or a better one,
			// or until the timeout passes: timeOutInSec seconds, or five minutes if null.
			ClusterHealthRequest request = new ClusterHealthRequest()
					.timeout(timeOutInSec != null ? TimeValue.timeValueSeconds(timeOutInSec) : TimeValue.timeValueMinutes(5)).waitForStatus(status);
			ClusterHealthResponse response = retryClient.cluster().health(request, RequestOptions.DEFAULT);
			// A timed-out response becomes an exception so it takes the same path as a failed
			// call. Whether it is retried depends on isRetryableException for a plain Exception.
			if(response.isTimedOut()) {
				throw new Exception("timeout while waiting for cluster status");
			}
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while getting index health : ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.severe("Going to retry getIndicesHealth operation: " + retriedCount);
				// Retry clients here come from ESStartupHandler rather than ESHandler, but they
				// are closed through ESHandler.closeClient.
				RestHighLevelClient retryRestClient = ESStartupHandler.getRestClientForRetry(retriedCount);
				Boolean isSuccess = waitForClusterStatusWithRetry(retryRestClient, status, timeOutInSec, retriedCount);
				ESHandler.closeClient(retryRestClient);
				return isSuccess;
			}
		}
		return false;
	}

	/**
	 * Reads the settings of the named indices through the low-level client and returns the raw
	 * JSON, with the same retry rules as the mappings variant.
	 */
	private JSONObject getIndicesSettingsAsJSONWithRetry(RestClient client, int retriedCount,String... indices) {
		try {
			StringBuilder indicesString = new StringBuilder();
			for(String index: indices) {
				indicesString.append(index).append(",");
			}
			// Here the trailing comma is kept, so ["a","b"] gives "a,b,/_settings". With no
			// indices the path is just "/_settings".
			Response response = client.performRequest(new Request("GET", indicesString+"/_settings"));
			return new JSONObject(EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while fetching index settings as JSON :: ", e);
			boolean isRetryableException = ESUtils.isRetryableException(e);
			if (isRetryableException && retriedCount < ESUtils.RETRY_COUNT) {
				retriedCount++;
				logger.info("Going to retry getIndicesSettingsAsJSONWithRetry operation: " + retriedCount);
				RestClient retryRestClient = ESHandler.getLowLevelRestClientForRetry(retriedCount);
				JSONObject result = getIndicesSettingsAsJSONWithRetry( retryRestClient,   retriedCount, indices);
				ESHandler.closeClient(retryRestClient);
				return result;
			}
		}
		return null;
	}
	
}
