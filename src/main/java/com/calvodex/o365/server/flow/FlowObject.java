package com.calvodex.o365.server.flow;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A node of an automation flow: it is built from its stored properties, bound to the nodes that
 * follow it, initialized for an execution and then executed for every input object.
 */
public interface FlowObject {

    /** Runs the node for one input and records the outcome (and the next node) in the state. */
    FlowState execute(JSONObject input, FlowState state);

    /** Reads the node's stored properties (ADSFlowObjectData, by name). */
    void build(Object data) throws Exception;

    /** Binds the node that follows this one on the given source node of the connection. */
    void bindNode(FlowObject next, FlowObject current, String sourceNode);

    /**
     * The nodes bound to follow this one; empty when there are none.
     */
    ArrayList<FlowObject> getNodeObjects();

    /**
     * Prepares the node for one execution. It runs before execute, and may create state such as a
     * schedule.
     */
    void initialize(Flow flow, FlowObject current, Long executionId, JSONObject input) throws Exception;

    Long getId();

    String getName();

    int getType();

    void setType(int type);

    int getOrder();

    void setOrder(int order);
}
