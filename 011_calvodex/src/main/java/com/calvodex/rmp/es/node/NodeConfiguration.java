package com.calvodex.rmp.es.node;

import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;

/**
 * A repository's Elasticsearch node as the framework has it configured (host, account, password),
 * and the product's per-node flags in RMPESNodesDetails.
 */
public class NodeConfiguration
{
	private static final String NODES_TABLE = "RMPESNodesDetails";

	private final com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration node;

	private NodeConfiguration(com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration node)
	{
		this.node = node;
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
		return node.getHostName();
	}

	/**
	 * The account the node runs under, as DOMAIN\\user (just the user when there is no domain).
	 */
	public String getDomainUserName()
	{
		String domain = node.getDomain();
		return domain == null || domain.isEmpty() ? node.getUserName() : domain + "\\" + node.getUserName();
	}

	public String getPassword()
	{
		return node.getPassword();
	}
}
