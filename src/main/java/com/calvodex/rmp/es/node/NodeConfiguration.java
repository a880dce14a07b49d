package com.calvodex.rmp.es.node;

import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;
import com.calvodex.rmp.es.cluster.ESClusterDetails;

import org.json.JSONObject;

/**
 * A repository's Elasticsearch node as the framework has it configured (host, account, password),
 * and the product's per-node flags in RMPESNodesDetails.
 */
public class NodeConfiguration
{
	/**
	 * Must name the same table as ESClusterDetails reads nodes from.
	 */
	private static final String NODES_TABLE = "RMPESNodesDetails";

	/** The framework's configuration of the node; null for a node given by name only. */
	private final com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration node;

	private String nodeName;
	private String hostName;
	private Long repositoryId;

	/**
	 * repositoryId stays null here, so updateRepositoryUsage sends no REPOSITORY_ID for framework
	 * nodes.
	 */
	private NodeConfiguration(com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration node)
	{
		this.node = node;
		this.nodeName = node.getNodeName();
		this.hostName = node.getHostName();
	}

	/**
	 * The node that serves the repository, by its node and host names.
	 */
	public NodeConfiguration(String nodeName, String hostName, Long repositoryId)
	{
		// Without a framework node, getDomainUserName and getPassword return null.
		this.node = null;
		this.nodeName = nodeName;
		this.hostName = hostName;
		this.repositoryId = repositoryId;
	}

	/**
	 * Reads the node's current state in the cluster (running, free space) and logs it; returns
	 * it as ESClusterDetails.updateRepositoryUsage does.
	 */
	public JSONObject updateRepositoryUsage()
	{
		// JSONObject.put with a null value drops the key. A null nodeName therefore makes
		// refreshNode match by HOST_NAME.
		JSONObject details = new JSONObject().put("NODE_NAME", nodeName).put("HOST_NAME", hostName);
		if (repositoryId != null)
		{
			details.put("REPOSITORY_ID", repositoryId);
		}
		return ESClusterDetails.updateRepositoryUsage(details, true);
	}

	/**
	 * The data node configured on the host; null when the framework has none.
	 */
	public static NodeConfiguration getNodeProperties(String hostName)
	{
		com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration node = NodeHandler.getNodeProperties(hostName);
		return node == null ? null : new NodeConfiguration(node);
	}

	/**
	 * Sets the column of the node's row in RMPESNodesDetails; true when the update went through.
	 */
	public static boolean updateColoumnByNodeName(String nodeName, String columnName, Object value)
	{
		return com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration.updateDB(NODES_TABLE, "NODE_NAME", nodeName, columnName, value);
	}

	public String gethostName()
	{
		return hostName;
	}

	/**
	 * The account the node runs under, as DOMAIN\\user (just the user when there is no domain).
	 */
	public String getDomainUserName()
	{
		if (node == null)
		{
			return null;
		}
		String domain = node.getDomain();
		// A domain "CORP" and user "svc" give "CORP\svc". A null or empty domain gives "svc"
		// alone.
		return domain == null || domain.isEmpty() ? node.getUserName() : domain + "\\" + node.getUserName();
	}

	public String getPassword()
	{
		return node == null ? null : node.getPassword();
	}
}
