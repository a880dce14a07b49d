package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.controller.connector.netcalls.XNodeTcpAdminNetCalls;
import com.calvodex.dataengine.controller.connector.netcalls.XNodeTcpDRNetCalls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * Registry of XNodes keyed by host. The group state is GREEN when every node is GREEN, RED when
 * none is, and ORANGE in between.
 */
public class XNodes extends DENodes {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * RED until start() or refreshState() first computes it; getState() returns the stored value
     * and never polls the nodes.
     */
    private volatile String xnodesState = DENode.STATE_RED;

    /**
     * Insertion-ordered, so start(), stop() and refreshState() visit nodes in the order addNode()
     * added them.
     */
    private final LinkedHashMap<String, XNode> xnodes = new LinkedHashMap<>();

    private XNode localNode = null;

    @Override
    public String getState() {
        return xnodesState;
    }

    @Override
    public String refreshState() {
        int upCount = 0;
        for (XNode node : xnodes.values()) {
            if (DENode.STATE_GREEN.equalsIgnoreCase(node.refreshState())) {
                upCount++;
            }
        }
        xnodesState = groupState(upCount);
        return xnodesState;
    }

    /**
     * An exception from one node's start() ends the loop, so later nodes are not started and
     * xnodesState keeps its previous value.
     */
    @Override
    public void start() throws Exception {
        int upCount = 0;
        for (XNode node : xnodes.values()) {
            node.start();
            if (DENode.STATE_GREEN.equalsIgnoreCase(node.getState())) {
                upCount++;
            }
        }
        xnodesState = groupState(upCount);
        LOGGER.info("XNodes state : " + xnodesState);
    }

    @Override
    public void stop() throws Exception {
        for (XNode node : xnodes.values()) {
            node.stop();
        }
    }

    @Override
    public void start(String nodeHost) throws Exception {
        node(nodeHost).start();
    }

    @Override
    public void stop(String nodeHost) throws Exception {
        node(nodeHost).stop();
    }

    @Override
    public XNodeTcpAdminNetCalls admin(String nodeHost) {
        return node(nodeHost).admin();
    }

    @Override
    public XNodeTcpDRNetCalls DR(String nodeHost) {
        return node(nodeHost).DR();
    }

    @Override
    public void addNode(PropertiesFileUtil.PropertiesFileHandle propFileHandler, int index) throws Exception {
        XNode node = XNode.build(propFileHandler, index);
        // A repeated host replaces the earlier node; localNode keeps the last local node added.
        xnodes.put(node.getNodeHost(), node);
        if (node.isLocal()) {
            localNode = node;
        }
    }

    @Override
    public XNode node(String nodeHost) {
        XNode node = xnodes.get(nodeHost);
        if (node == null) {
            // The local aliases are tried only after an exact, case-sensitive key lookup fails. A
            // null nodeHost throws NullPointerException here.
            if (nodeHost.equalsIgnoreCase("localhost") || nodeHost.equalsIgnoreCase("local") || nodeHost.equalsIgnoreCase("127.0.0.1")) {
                node = localNode;
            }
            if (node == null) {
                throw new NoSuchElementException("EXCEPTION : XNode for " + nodeHost + " not found!");
            }
        }
        return node;
    }

    @Override
    public XNode localNode() {
        return localNode;
    }

    @Override
    public ArrayList<DENode> nodes() {
        // A new list on each call, so callers may change it without touching the registry.
        return new ArrayList<DENode>(xnodes.values());
    }

    /**
     * Example: 3 nodes with 2 GREEN gives ORANGE, 0 gives RED, 3 gives GREEN. Size is tested
     * first, so an empty registry is GREEN.
     */
    private String groupState(int upCount) {
        if (upCount == xnodes.size()) {
            return DENode.STATE_GREEN;
        } else if (upCount == 0) {
            return DENode.STATE_RED;
        }
        return DENode.STATE_ORANGE;
    }
}
