package com.calvodex.rmp.es.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.respository.cloud.s3.S3StorageUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Elasticsearch nodes that hold the backup repositories (RMPESNodesDetails, joined to their
 * repository in RMPStorageRepository), with their state in the running cluster.
 */
public class ESClusterDetails
{
	private static Logger out = Logger.getLogger("es");

	private static final String NODES_TABLE = "RMPESNodesDetails";
	private static final String REPOSITORY_TABLE = "RMPStorageRepository";
	/**
	 * 1073741824 bytes, for comparing the watermark against the free bytes the cluster reports.
	 */
	private static final long GB = 1024L * 1024L * 1024L;

	/** STATUS_MSG of a node that answers in the cluster. */
	public static final String NODE_SUCCESSFUL = "rmp.admin.dm.node_successful";

	private static DataObject getNodeRows(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(NODES_TABLE));
		query.addJoin(new Join(NODES_TABLE, REPOSITORY_TABLE, new String[] { "REPOSITORY_ID" }, new String[] { "REPOSITORY_ID" }, 2));
		query.addSelectColumn(Column.getColumn(NODES_TABLE, "*"));
		query.addSelectColumn(Column.getColumn(REPOSITORY_TABLE, "*"));
		if (criteria != null)
		{
			query.setCriteria(criteria);
		}
		return DataAccess.get(query);
	}

	private static void putColumns(JSONObject details, Row row)
	{
		// Null columns are left out rather than stored as JSON null, so callers see the key as
		// absent.
		for (String column : row.getColumns())
		{
			Object value = row.get(column);
			if (value != null)
			{
				details.put(column, value);
			}
		}
	}

	/**
	 * Each node with the columns of its repository row, keyed by REPOSITORY_ID. Nodes of deleted
	 * repositories only with includeDeleted; with liveStats each node also gets its state in the
	 * cluster (STATUS_MSG, FREE_SPACE_AVAILABLE, FREE_SPACE).
	 */
	public static JSONObject getESRepositories(boolean includeDeleted, boolean liveStats)
	{
		JSONObject nodes = new JSONObject();
		try
		{
			// Without includeDeleted, only nodes whose repository row has IS_DELETED false are
			// read.
			Criteria criteria = includeDeleted ? null : new Criteria(Column.getColumn(REPOSITORY_TABLE, "IS_DELETED"), false, 0);
			DataObject dobj = getNodeRows(criteria);
			// The cluster is asked once per call, not once per node.
			JSONObject liveNodes = liveStats ? getNodesFsStats() : null;
			for (Iterator<?> rows = dobj.getRows(NODES_TABLE); rows.hasNext();)
			{
				Row nodeRow = (Row) rows.next();
				JSONObject node = new JSONObject();
				Row repositoryRow = dobj.getRow(REPOSITORY_TABLE, new Criteria(Column.getColumn(REPOSITORY_TABLE, "REPOSITORY_ID"), nodeRow.get("REPOSITORY_ID"), 0));
				// A node with no repository row still gets its own columns.
				if (repositoryRow != null)
				{
					putColumns(node, repositoryRow);
				}
				// Node columns go in after repository columns, so the node's value wins when both
				// have the same column name.
				putColumns(node, nodeRow);
				if (liveNodes != null)
				{
					putLiveStatus(node, liveNodes);
				}
				// Keyed by REPOSITORY_ID, so when two nodes share a repository only the one read
				// last is kept.
				nodes.put(String.valueOf(node.get("REPOSITORY_ID")), node);
			}
		}
		catch (Exception e)
		{
			// On failure, the nodes gathered so far are returned.
			out.log(Level.SEVERE, "Could not read the repository nodes", e);
		}
		return nodes;
	}

	/**
	 * The node that keeps the index data of a backup repository, as getESRepositories gives it
	 * (deleted repositories included) with its id also as NODE_ID: an S3 type storage keeps it in
	 * its meta repository, any other repository in itself. An empty object when there is no node.
	 */
	public static JSONObject getMetaRepositoryNode(Long repositoryId)
	{
		Long metaRepositoryId = repositoryId;
		int repositoryType = RepositoryUtil.getRepositoryType(repositoryId);
		if (repositoryType == RepositoryConstants.RepositoryTypes.AWS_S3.repositoryType || repositoryType == RepositoryConstants.RepositoryTypes.WASABI.repositoryType)
		{
			// Falls back to the repository itself when the storage details have no
			// META_REPOSITORY_ID.
			metaRepositoryId = S3StorageUtil.getStorageDetails(repositoryId).optLong("META_REPOSITORY_ID", repositoryId);
		}
		JSONObject node = getESRepositories(true, false).optJSONObject(String.valueOf(metaRepositoryId));
		if (node == null)
		{
			return new JSONObject();
		}
		// NODE_ID is a copy of the node's UNIQUE_ID.
		node.put("NODE_ID", node.get("UNIQUE_ID"));
		return node;
	}

	/**
	 * The node of the given name (case ignored) as getESRepositories gives it; an empty object
	 * when there is no such node.
	 */
	public static JSONObject getESRepositories(String nodeName, boolean liveStats)
	{
		JSONObject nodes = getESRepositories(false, liveStats);
		for (Iterator<String> keys = nodes.keys(); keys.hasNext();)
		{
			JSONObject node = nodes.getJSONObject(keys.next());
			// The first match in key order is returned. Deleted repositories are never searched.
			if (nodeName.equalsIgnoreCase(node.optString("NODE_NAME")))
			{
				return node;
			}
		}
		return new JSONObject();
	}

	/**
	 * File system stats of the running nodes, keyed by lower-case node name.
	 */
	private static JSONObject getNodesFsStats()
	{
		JSONObject byName = new JSONObject();
		try
		{
			String body = EntityUtils.toString(ESHandler.getLowLevelRestClient().performRequest(new Request("GET", "/_nodes/stats/fs")).getEntity());
			JSONObject nodes = new JSONObject(body).optJSONObject("nodes");
			if (nodes != null)
			{
				for (Iterator<String> ids = nodes.keys(); ids.hasNext();)
				{
					JSONObject node = nodes.getJSONObject(ids.next());
					// Names are lower-cased so putLiveStatus can match them regardless of case. On
					// failure the map is empty and every node reads as not running.
					byName.put(node.getString("name").toLowerCase(), node);
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not read the nodes stats", e);
		}
		return byName;
	}

	private static void putLiveStatus(JSONObject node, JSONObject liveNodes)
	{
		String nodeName = node.optString("NODE_NAME").toLowerCase();
		JSONObject stats = liveNodes.optJSONObject(nodeName);
		if (stats == null)
		{
			// A node that is not running gets no FREE_SPACE key at all.
			node.put("STATUS_MSG", "Node " + nodeName + " is not running in the cluster");
			node.put("FREE_SPACE_AVAILABLE", false);
			return;
		}
		// When fs.total is missing, the free space counts as 0.
		long available = stats.optJSONObject("fs") != null && stats.getJSONObject("fs").optJSONObject("total") != null
				? stats.getJSONObject("fs").getJSONObject("total").optLong("available_in_bytes", 0L) : 0L;
		node.put("STATUS_MSG", NODE_SUCCESSFUL);
		node.put("FREE_SPACE", available);
		// The comparison is in bytes, e.g. a low watermark of 10 needs at least 10 * 1073741824 =
		// 10737418240 bytes available.
		node.put("FREE_SPACE_AVAILABLE", available >= ESConstants.esWatermarkLow * GB);
	}

	/**
	 * The given node (by NODE_NAME, else by HOST_NAME) with its live state, as a one-element
	 * array; empty when it is not configured.
	 */
	public static JSONArray refreshNode(JSONObject nodeDetails, boolean includeDeleted)
	{
		JSONArray result = new JSONArray();
		JSONObject nodes = getESRepositories(includeDeleted, true);
		for (Iterator<String> keys = nodes.keys(); keys.hasNext();)
		{
			JSONObject node = nodes.getJSONObject(keys.next());
			// When NODE_NAME is present it decides the match alone, even if HOST_NAME would
			// differ.
			boolean sameNode = nodeDetails.has("NODE_NAME")
					? nodeDetails.getString("NODE_NAME").equalsIgnoreCase(node.optString("NODE_NAME"))
					: nodeDetails.optString("HOST_NAME").equalsIgnoreCase(node.optString("HOST_NAME"));
			if (sameNode)
			{
				result.put(node);
			}
		}
		if (result.length() == 0)
		{
			out.info("Node " + nodeDetails.optString("NODE_NAME", nodeDetails.optString("HOST_NAME")) + " is not configured");
		}
		return result;
	}

	/**
	 * The live state of the given node under "nodeDetails" (see refreshNode); with update the
	 * state is also logged.
	 */
	public static JSONObject updateRepositoryUsage(JSONObject nodeDetails, boolean update)
	{
		// Deleted repositories are excluded. A REPOSITORY_ID in nodeDetails plays no part in the
		// match.
		JSONArray nodes = refreshNode(nodeDetails, false);
		if (update)
		{
			out.info("Repository node usage : " + nodes);
		}
		return new JSONObject().put("nodeDetails", nodes);
	}

	/**
	 * The product's cluster settings (ADSESClusterSettings), SETTING_NAME to VALUE, e.g.
	 * alertForNodeStatus, alertForNodeStorage and storageValueForAlert; empty on failure.
	 */
	public static JSONObject getClusterSettings()
	{
		JSONObject settings = new JSONObject();
		try
		{
			DataObject dobj = DataAccess.get("ADSESClusterSettings", (Criteria) null);
			for (Iterator<?> rows = dobj.getRows("ADSESClusterSettings"); rows.hasNext();)
			{
				Row row = (Row) rows.next();
				// A null VALUE becomes the text "null".
				settings.put(String.valueOf(row.get("SETTING_NAME")), String.valueOf(row.get("VALUE")));
			}
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not read the cluster settings", e);
		}
		return settings;
	}

	/**
	 * Every configured node (see getESRepositories) with its live state in the cluster.
	 */
	public static JSONArray getConfiguredNodes()
	{
		JSONArray result = new JSONArray();
		JSONObject nodes = getESRepositories(false, true);
		for (Iterator<String> keys = nodes.keys(); keys.hasNext();)
		{
			result.put(nodes.getJSONObject(keys.next()));
		}
		return result;
	}

	/**
	 * The configured node named by the request's NODE_NAME (case ignored), with its live state
	 * when liveStats; empty when there is none.
	 */
	public static JSONArray getConfiguredNodes(JSONObject request, boolean liveStats)
	{
		JSONArray result = new JSONArray();
		// getString throws when the request has no NODE_NAME.
		JSONObject node = getESRepositories(request.getString("NODE_NAME"), liveStats);
		if (node.length() > 0)
		{
			result.put(node);
		}
		return result;
	}

	/**
	 * TOTAL_RUNNING_NODES_COUNT: the number of nodes the product runs (rows of RMPESNodesDetails).
	 */
	public static JSONObject getRunningNodesCount()
	{
		int count = 0;
		try
		{
			// Counts configured rows whatever their state in the cluster. The count is 0 when the
			// read fails.
			count = DataAccess.get(NODES_TABLE, (Criteria) null).size(NODES_TABLE);
		}
		catch (Exception e)
		{
			out.log(Level.SEVERE, "Could not count the nodes", e);
		}
		return new JSONObject().put("TOTAL_RUNNING_NODES_COUNT", count);
	}
}
