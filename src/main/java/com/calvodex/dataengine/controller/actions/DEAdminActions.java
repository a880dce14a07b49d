/*
 * Wraps admin calls to engine nodes. Each NodeActions method forwards to deNode.admin() for the
 * node it was built with, except updateSecuritySettings, which ignores that node, applies the
 * configuration to every registered node and returns the last node's reply. The per-node calls
 * therefore need an instance from nodeActions(DENode).
 */
package com.calvodex.dataengine.controller.actions;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.connector.netcalls.AdminNetCalls;
import com.calvodex.dataengine.controller.engine.node.DENode;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class DEAdminActions {

  public abstract boolean isNodeCompatible(DENode deNode) throws Exception;

  public class NodeActions implements AdminNetCalls {
    private DENode deNode;

    public NodeActions() {

    }

    public NodeActions(DENode deNode) {
      this.deNode = deNode;
    }

    @Override
    public String fetchNodeState() throws Exception {
      return deNode.admin().fetchNodeState();
    }

    @Override
    public boolean verifyNodeState(String eStatus) throws Exception {
      return deNode.admin().verifyNodeState(eStatus);
    }

    @Override
    public JSONObject fetchNodeInfo() throws Exception {
      return deNode.admin().fetchNodeInfo();
    }

    @Override
    public JSONObject updateSecuritySettings(JSONObject conf) throws Exception {
      JSONObject jResp = new JSONObject();
      // The reply starts empty, so with no registered nodes an empty JSONObject is returned.
      ArrayList<DENode> deNodes = DE.deNodes().nodes();
      for (DENode deNode : deNodes) {
        jResp = deNode.admin().updateSecuritySettings(conf);
      }
      return jResp;
    }

    @Override
    public void shutdownNode() throws Exception {
      deNode.admin().shutdownNode();
    }
  }

  /**
   * One shared instance without a node, created with the outer object and returned by every
   * nodeActions() call.
   */
  private NodeActions nodeActions = new NodeActions();

  public NodeActions nodeActions() {
    return nodeActions;
  }

  /**
   * Returns a new instance on each call, bound to the given node.
   */
  public NodeActions nodeActions(DENode deNode) {
    return new NodeActions(deNode);
  }

  private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
}
