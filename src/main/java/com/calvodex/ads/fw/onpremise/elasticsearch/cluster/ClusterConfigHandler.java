/*
 * Applies Elasticsearch index and cluster settings and keeps a process-wide map of nodes that
 * shards should stay off. The updateSettings overloads lead into one method that checks replica
 * changes, calls ESHandler and may record the value in the DB. Each returns a JSON status.
 * loadDynamicSettings replays the stored settings onto all indices without writing them back. The
 * exclusion map is changed by the add and remove methods. Those changes reach the cluster only
 * when applyRoutingAllocationExcludeSetting is called.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ClusterConfigHandler {
	public static Logger logger = Logger.getLogger("ESLogger");
	public static String replica = "number_of_replicas";
	public static String indexRoutingAllocationExclude = "index.routing.allocation.exclude._name";
	public static String clusterRoutingRebalanceEnable = "cluster.routing.rebalance.enable";
	public static String indexRoutingAllocationRequire = "index.routing.allocation.require._name";

	/**
	 * The key is the node name and the value is the unknownNode flag given when it was added.
	 * removeUnknownExcludeNodes drops the entries flagged true. The ConcurrentHashMap lets that
	 * loop remove entries while it iterates without a ConcurrentModificationException.
	 */
	private static ConcurrentHashMap<String, Boolean> nodesTobeExcluded = new ConcurrentHashMap<String, Boolean>();
	private static int esDiskWatermark = 95;
	/**
	 * These setting names are skipped when loadDynamicSettings replays settings for a child
	 * product.
	 */
	private static final HashSet<String> EXCLUDE_FOR_CHILD_PROD = new HashSet<String>(
			Arrays.asList(replica));

	public static JSONObject updateSettings(String settingName, String value, String... index) {
		return updateSettings(settingName, value, true, index);
	}

	public static JSONObject updateSettings(String settingName, String value, boolean updateInDB, String... index) {
		try {
			if (settingName.equalsIgnoreCase(ClusterConfigHandler.replica)) {
				// Raising replicas to "1" needs canReplicateData to report success. Otherwise it
				// returns Failed with that message and applies nothing.
				if (value.equalsIgnoreCase("1")) {
					JSONObject canRepicateResponse = ESClusterUtil.canReplicateData();
					if (!canRepicateResponse.getString("STATUS").equalsIgnoreCase("Success")) {
						return ESClusterUtil.responseBuilder("Failed", canRepicateResponse.getString("MESSAGE"));
					}
				}
				if (updateInDB) {
					// The "replica" key is written before the cluster call, so it keeps the new
					// value even if the call fails. After a successful call the value is stored a
					// second time under the full setting name.
					ESClusterUtil.updateSettingInDB("replica", value);
				}
			}
			// An exception from any step gives the same Failed response with
			// FAILED_APPLY_SETTINGS.
			boolean response = ESHandler.updateSettings(settingName, value, index);
			if (response) {
				if (updateInDB) {
					ESClusterUtil.updateSettingInDB(settingName, value);
				}
				return ESClusterUtil.responseBuilder("Success");
			} else {
				return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS.getError());
			}

		} catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS.getError());
		}
	}

	public static JSONObject updateSettings(String templateName, List<String> pattern,
			Map<String, Object> templateSettings) {
		// The template overload never writes to the DB.
		boolean status = ESHandler.updateTemplateSettings(templateName, pattern, templateSettings);
		if (status) {
			return ESClusterUtil.responseBuilder("Success");
		}
		return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS.getError());
	}

	public static JSONObject loadDynamicSettings() {
		return loadDynamicSettings(false);
	}

	public static JSONObject loadDynamicSettings(boolean isChildProduct) {
		try {
			logger.info("Loading Dynamic setting");
			ClusterHealthResponse healthResponse = ESHandler.getClusterHealth(true, ESUtils.getDynamicSettingsTimeout());
			// The health result is only logged, and a timeout does not stop the replay. Only
			// JSONException is caught, so other exceptions propagate to the caller.
			if (healthResponse.isTimedOut()) {
				logger.info("cluster not in green state!");
			} else {
				logger.info("cluster ready and in green state.");
			}
			JSONObject response = ClusterHandler.getSettingsDetails(true);
			// The MESSAGE field is itself a JSON string that maps each setting name to its value.
			JSONObject settings = new JSONObject(response.getString("MESSAGE"));
			Iterator<?> itr = settings.keys();
			while (itr.hasNext()) {
				String key = itr.next().toString();
				if (!isChildProduct || !EXCLUDE_FOR_CHILD_PROD.contains(key)) {
					// updateInDB is false because these values were read from storage. The result
					// of each call is ignored, so the method reports Success even when a setting
					// fails.
					updateSettings(key, settings.getString(key), false, "_all");
				} else {
					logger.info("Skipping " + key + " Dynamic setting as the product is a child product");
				}
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return ESClusterUtil.responseBuilder("Failed");
		}
		return ESClusterUtil.responseBuilder("Success");
	}

	public static Boolean updateDataSharing(boolean sharedata) {
		ESClusterUtil.updateSettingInDB("sharedata", Boolean.toString(sharedata));
		// true maps to "ALL" and false to "none". The DB is written first whatever happens in the
		// cluster, and the method always returns true.
		updateSettings(clusterRoutingRebalanceEnable, sharedata ? "ALL" : "none", "_all");
		return true;
	}

	public static void addNodeTobeExcluded(String nodeName, boolean unknownNode) {
		if (nodesTobeExcluded.size() == 0) {
			nodesTobeExcluded.put(nodeName, unknownNode);
		} else if (!nodesTobeExcluded.containsKey(nodeName)) {
			nodesTobeExcluded.put(nodeName, unknownNode);
		}

	}

	public static void removeNodeTobeExcluded(String nodeName) {
		if (nodesTobeExcluded.size() == 0) {
			return;
		}
		nodesTobeExcluded.remove(nodeName);
	}

	public static JSONObject applyRoutingAllocationExcludeSetting() {
		String value = "";
		// For nodes {a, b} the value becomes "a,b", in map iteration order. An empty map sends "",
		// which clears the exclusion. The default overload also stores the value in the DB.
		if (nodesTobeExcluded != null && nodesTobeExcluded.size() != 0) {
			Set<String> keyset = nodesTobeExcluded.keySet();
			for (String nodeName : keyset) {
				value += nodeName + ",";
			}
			value = value.substring(0, value.length() - 1);
		}

		return updateSettings(ClusterConfigHandler.indexRoutingAllocationExclude, value, "_all");
	}

	public static int getEsDiskWatermark() {
		return esDiskWatermark;
	}

	public static void setEsDiskWatermark(int esDiskWatermark) {
		ClusterConfigHandler.esDiskWatermark = esDiskWatermark;
	}

	public static void removeUnknownExcludeNodes() {
		if (nodesTobeExcluded == null || nodesTobeExcluded.size() == 0) {
			return;
		}
		Set<String> keyset = nodesTobeExcluded.keySet();
		for (String nodeName : keyset) {
			if (nodesTobeExcluded.get(nodeName)) {
				nodesTobeExcluded.remove(nodeName);
			}
		}

	}

	/**
	 * The parameter name hides the static field of the same name. The arguments are reordered into
	 * setting, value, flag and index for the main overload.
	 */
	public static JSONObject updateSettings(String indexRoutingAllocationRequire, String masterNodeName,
			String indexName, boolean updateInDB) {
		return updateSettings(indexRoutingAllocationRequire, masterNodeName, updateInDB, indexName);
	}
}
