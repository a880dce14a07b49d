/*
 * Keeps a registry of Elastic nodes keyed by host, filled one node at a time through addNode from
 * an indexed properties handle, and remembers the node that reports itself as local. Lifecycle
 * calls go to every registered node, and the bulk start() derives a GREEN, ORANGE or RED state
 * from how many node services end up running. The registry, the local node and the state are
 * static, so all instances share them.
 */
package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestAdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestDRNetCalls;
import com.calvodex.dataengine.controller.engine.node.winservice.WinServiceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

public class ElasticNodes extends DENodes {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Shared aggregate state that only start() changes, and it writes upper-case values, so before
     * the first start the field still holds its lower-case initial value.
     */
    private static String elasticNodesState = "red"; // green, orange, red

    private static HashMap<String, ElasticNode> elasticNodes = null;

    private static ElasticNode localNode = null;

    /**
     * Replaces the shared static map, so a second instance drops every node added through the
     * first, while localNode is left as it was.
     */
    public ElasticNodes() {
        elasticNodes = new HashMap<>();
    }

    @Override
    public String getState() {
        return elasticNodesState;
    }

    /**
     * Does not query any node and just returns what start() last computed.
     */
    @Override
    public String refreshState() {
        return elasticNodesState;
    }

    @Override
    public void start() throws Exception {
        int upCount = 0;
        for (ElasticNode node : elasticNodes.values()) {
            node.start();
            // A node counts as up only if its Windows service reports RUNNING after start, and
            // only such nodes get the startup repository sync.
            if (node.getWinService().getServiceState() == WinServiceState.RUNNING) {
                upCount++;
                //check has dr sync enabled
                LOGGER.info("Going to SYNC datarepository with node " + node.getNodeHost());
                if ((boolean) node.getSettings().elastic_dr_sync_onstartup.value()) {
                    node.createIndexTemplates();
                    LOGGER.info("SYNCED datarepository with node " + node.getNodeHost());
                } else {
                    LOGGER.info("Datarepository SYNC DISABLED for node " + node.getNodeHost());
                }
            }
        }
        //check available
        if (elasticNodes.size() == upCount) {
            elasticNodesState = "GREEN";
        } else if (upCount == 0) {
            elasticNodesState = "RED";
        } else {
            elasticNodesState = "ORANGE";
        }
    }

    @Override
    public void stop() throws Exception {
        for (ElasticNode node : elasticNodes.values()) {
            node.stop();
        }
    }

    @Override
    public void start(String nodeHost) throws Exception {
        ElasticNode node = node(nodeHost);
        node.start();
    }

    @Override
    public void stop(String nodeHost) throws Exception {
        ElasticNode node = node(nodeHost);
        node.stop();
    }

    @Override
    public ElasticRestAdminNetCalls admin(String nodeHost) {
        return node(nodeHost).admin();
    }

    @Override
    public ElasticRestDRNetCalls DR(String nodeHost) {
        return node(nodeHost).DR();
    }

    @Override
    public ElasticNode node(String nodeHost) {
        ElasticNode node = elasticNodes.get(nodeHost);
        if (node == null) {
            if (nodeHost.equalsIgnoreCase("localhost") || nodeHost.equalsIgnoreCase("local") || nodeHost.equalsIgnoreCase("127.0.0.1")) {
                node = localNode;
            } else {
                throw new NoSuchElementException("EXCEPTION : Elastic Node for " + nodeHost + " not found!");
            }
        }
        return node;
    }

    @Override
    public ElasticNode localNode() {
        return localNode;
    }

    /**
     * Copies the values into a new list, so callers can change it without touching the registry.
     */
    @Override
    public ArrayList<DENode> nodes() {
        return new ArrayList(elasticNodes.values());
    }
    
    
    /**
     * A node with an already registered host replaces the earlier one, and each local node added
     * replaces localNode, so the last one wins.
     */
    @Override
    public void addNode(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) throws Exception {
	ElasticNode node = ElasticNode.build(propFileHandler, index);
	elasticNodes.put(node.getNodeHost(), node);
	if(node.isLocal()) {
	    localNode = node;
	}
    }


}
