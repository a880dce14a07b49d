/*
 * Contract every flow node implements. execute runs the node and must set the next node in
 * FlowState, getNodeObjects lists successors for initialization, and order 0 marks the start node.
 */
package com.calvodex.ads.fw.flow;

import java.util.ArrayList;

import org.json.JSONObject;

public interface FlowObject {

    Object execute(Object obj,FlowState state);
    void build(Object obj) throws Exception;
    void bindNode(FlowObject nextFlowObject, String connectionType);
    void setType(int type);
    int getType();
    public ArrayList<FlowObject> getNodeObjects();
    public Long getId();
    public String getName();
    public void initialize(Flow flow,FlowObject currentFlow,Long executionId, JSONObject input) throws Exception;
    public int getOrder();
    public void setOrder(int order);
}
