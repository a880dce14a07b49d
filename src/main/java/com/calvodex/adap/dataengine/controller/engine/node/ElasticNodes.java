/*
 * Holds the Elastic nodes keyed by host and tracks one group state string: "green" when every
 * node's service is running after start, "red" when none is, "yellow" otherwise. On start, each
 * running node with sync on startup enabled creates its missing index templates. Lookups by host
 * fall back to the local node for the local host aliases. Its fields are static, so they are
 * shared by all instances.
 */
package com.calvodex.adap.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.adap.dataengine.controller.connector.netcalls.ElasticRestAdminNetCalls;
import com.calvodex.adap.dataengine.controller.connector.netcalls.ElasticRestDRNetCalls;
import com.calvodex.adap.dataengine.controller.engine.node.winservice.WinServiceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

public class ElasticNodes extends DENodes {
	
	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	/**
	 * Starts at "red" and changes only when start() finishes without throwing.
	 */
	private static String elasticNodesState = "red";
	private static HashMap<String, ElasticNode> elasticNodes;
	private static ElasticNode localNode = null;
	
	public ElasticNodes() {
		// Replaces the shared static map, discarding nodes added through any earlier instance;
		// localNode is not reset.
		elasticNodes = new HashMap<>();
	}
	
	@Override
	public String getState() {
		return elasticNodesState;
	}

	@Override
	public void start() throws Exception {
		
		// number of running nodes
		int upCount = 0;
		
		// start loop
		for (ElasticNode node : elasticNodes.values()) {
			node.getWinService().start();
			
			// Only nodes whose service reports RUNNING are counted and synced; nodes that failed
			// to start are skipped silently.
			if (node.getWinService().getServiceState() == WinServiceState.RUNNING) {
				++upCount;
				LOGGER.info("Going to SYNC datarepository with node " + node.getNodeHost());
				if (node.getSettings().elastic_dr_sync_onstartup.value()) {
					node.createIndexTemplates();
					LOGGER.info("SYNCED datarepository with node " + node.getNodeHost());
				} else {
					LOGGER.info("Datarepository SYNC DISABLED for node " + node.getNodeHost());
				}
			}
		}
		
		// setting state
		if (elasticNodes.size() == upCount) {
			// With zero nodes, size and upCount are both 0, so the state becomes green; with 3
			// nodes of which 2 run, neither branch above matches and it becomes yellow.
			elasticNodesState = "green";
		} else if (upCount == 0){
			elasticNodesState = "red";
		} else {
			elasticNodesState = "yellow";
		}
	}

	@Override
	public void stop() throws Exception {
		for (ElasticNode node : elasticNodes.values()) {
			node.getWinService().stop();
		}
	}

	@Override
	public void start(String host) throws Exception {
		node(host).getWinService().start();
	}

	@Override
	public void stop(String host) throws Exception {
		node(host).getWinService().stop();
	}
	
	@Override
	public ElasticRestAdminNetCalls admin(String host) {
		return node(host).admin();
	}
	
	@Override
	public ElasticRestDRNetCalls DR(String host) {
		return node(host).DR();
	}
	
	@Override
	public ElasticNode node(String host) {
		// Exact, case-sensitive lookup on the host string as configured.
		ElasticNode node = elasticNodes.get(host);
		if (node == null) {
			// A node configured as "LOCALHOST" is reached by "localhost" through this fallback; if
			// no local node was added, null is returned instead of an exception.
			if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("local") || host.equalsIgnoreCase("127.0.0.1")) {
				node = localNode;
			} else {
				throw new NoSuchElementException("EXCEPTION : Elastic Node for " + host + " not found!");
			}
		}
		return node;
	}
	
	@Override
	public ElasticNode localNode() {
		return localNode;
	}
	
	@Override
	public ArrayList<DENode> nodes() {
		// Returns a new list, so callers can change it without affecting the map.
		return new ArrayList<DENode>(elasticNodes.values());
	}
	
	@Override
	public void addNode(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) throws Exception {
		ElasticNode node = ElasticNode.build(propFileHandler, index);
		// A second node with the same host string replaces the first; if several nodes are local,
		// the last one added becomes localNode.
		elasticNodes.put(node.getNodeHost(), node);
		
		if (node.isLocal()) {
			localNode = node;
		}
	}
}
