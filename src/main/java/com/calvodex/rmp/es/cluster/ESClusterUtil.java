package com.calvodex.rmp.es.cluster;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.respository.RepositoryMapper;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Node checks of the repository nodes and the moving of their indices between nodes.
 */
public class ESClusterUtil
{
	private static Logger out = Logger.getLogger("es");

	/**
	 * Whether a node operation (adding, moving or removing the node) runs on the repository, in
	 * which case backups and restores on it wait.
	 */
	public static boolean isNodeInUse(RepositoryMapper repositoryMapper)
	{
		return repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS);
	}

	/**
	 * The value of columnValueToGet in the row whose columnName matches columnValue under the
	 * query comparator; "" when there is none.
	 */
	public static String getColoumnValueFromDB(String tableName, String columnName, String columnValue, String columnValueToGet, int comparator)
	{
		return com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil.getColumnValueFromDB(tableName, columnName, columnValue, columnValueToGet, comparator);
	}

	/**
	 * Inactive repository nodes (not running in the cluster) as InactiveNodes, and how many of
	 * them are not yet flagged NOTIFIED_FOR_STATUS as NodesToBeNotified. With alertStatus the
	 * flag is set on those nodes and cleared on the nodes that run again, so a node alerts once
	 * per outage.
	 */
	public static JSONObject inactiveNodesCount(boolean alertStatus)
	{
		int inactiveNodes = 0, nodesToBeNotified = 0;
		JSONObject nodes = ESClusterDetails.getESRepositories(false, true);
		for (Iterator<String> keys = nodes.keys(); keys.hasNext();)
		{
			JSONObject node = nodes.getJSONObject(keys.next());
			String nodeName = node.optString("NODE_NAME");
			boolean notified = Boolean.parseBoolean(getColoumnValueFromDB("RMPESNodesDetails", "NODE_NAME", nodeName, "NOTIFIED_FOR_STATUS", 0));
			if (!ESClusterDetails.NODE_SUCCESSFUL.equals(node.optString("STATUS_MSG")))
			{
				inactiveNodes++;
				if (!notified)
				{
					nodesToBeNotified++;
					if (alertStatus)
					{
						NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STATUS", "true");
					}
				}
			}
			else if (notified && alertStatus)
			{
				NodeConfiguration.updateColoumnByNodeName(nodeName, "NOTIFIED_FOR_STATUS", "false");
			}
		}
		return new JSONObject().put("InactiveNodes", inactiveNodes).put("NodesToBeNotified", nodesToBeNotified);
	}

	/**
	 * Applies the index settings (e.g. a new routing allocation) to every index allocated to the
	 * repository's node, for the given action (e.g. DELETENOW, before the repository is removed).
	 * Returns status and the names of those indices under "indexes".
	 */
	public static JSONObject updateRoutingAllocation(Long repositoryId, JSONObject settings, String action)
	{
		JSONObject response = new JSONObject().put("status", false).put("indexes", new JSONArray());
		try
		{
			JSONObject node = ESClusterDetails.getESRepositories(true, false).optJSONObject(String.valueOf(repositoryId));
			if (node == null)
			{
				out.info("No node for repository " + repositoryId);
				return response;
			}
			String nodeName = node.getString("NODE_NAME");
			Request get = new Request("GET", "/_all/_settings/" + UpdateDynamicSettings.indexRoutingAllocationInclude);
			get.addParameter("flat_settings", "true");
			JSONObject indices = new JSONObject(EntityUtils.toString(ESHandler.getLowLevelRestClient().performRequest(get).getEntity()));
			JSONArray indexes = new JSONArray();
			for (Iterator<String> names = indices.keys(); names.hasNext();)
			{
				String index = names.next();
				JSONObject indexSettings = indices.getJSONObject(index).optJSONObject("settings");
				if (indexSettings != null && nodeName.equalsIgnoreCase(indexSettings.optString(UpdateDynamicSettings.indexRoutingAllocationInclude)))
				{
					indexes.put(index);
				}
			}
			boolean status = true;
			if (indexes.length() > 0)
			{
				StringBuilder names = new StringBuilder();
				for (int i = 0; i < indexes.length(); i++)
				{
					names.append(i > 0 ? "," : "").append(indexes.getString(i));
				}
				Request put = new Request("PUT", "/" + names + "/_settings");
				put.setEntity(new NStringEntity(new JSONObject().put("index", flatToIndexSettings(settings)).toString(), ContentType.APPLICATION_JSON));
				JSONObject result = new JSONObject(EntityUtils.toString(ESHandler.getLowLevelRestClient().performRequest(put).getEntity()));
				status = result.optBoolean("acknowledged");
			}
			out.info(action + ": routing of " + indexes.length() + " indices of repository " + repositoryId + " updated: " + status);
			response.put("status", status).put("indexes", indexes);
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not update the routing of repository " + repositoryId, e);
		}
		return response;
	}

	/** The flat "index.x.y" keys as the "x.y" keys of the index settings body. */
	private static JSONObject flatToIndexSettings(JSONObject settings)
	{
		JSONObject body = new JSONObject();
		for (Iterator<String> keys = settings.keys(); keys.hasNext();)
		{
			String key = keys.next();
			body.put(key.startsWith("index.") ? key.substring("index.".length()) : key, settings.get(key));
		}
		return body;
	}
}
