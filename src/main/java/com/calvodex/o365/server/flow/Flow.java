package com.calvodex.o365.server.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * An automation flow: its nodes by id, walked from the start node (order 0, or the node a resumed
 * timer continues with) for every input object.
 */
public class Flow {

    HashMap<Long, FlowObject> flowMap = new HashMap<Long, FlowObject>();
    FlowObject start = null;
    String name = null;
    private Long flowId;
    private Long executionId;

    Flow(Long flowId, String name) {
        this.flowId = flowId;
        this.name = name;
    }

    /** Indexes the node by id; the node of order 0 is the start node. */
    public void addFlowObjectInMap(FlowObject flowObject) {
        flowMap.put(flowObject.getId(), flowObject);
        if (flowObject.getOrder() == 0) {
            start = flowObject;
        }
    }

    public FlowObject getFlowObject(Long flowObjectId) {
        return flowMap.get(flowObjectId);
    }

    public void setStartObject(FlowObject start) {
        this.start = start;
    }

    /**
     * Runs the nodes from the start node until none follows, or the state becomes FUTURE (a timer
     * waits) or ERROR. With no start node the input is only marked END.
     */
    public FlowState execute(JSONObject input) {
        FlowState state = new FlowState();
        state.setState(FlowState.State.START);
        FlowObject current = start;
        while (current != null) {
            state.setCurrentFlowObject(current);
            state.setNextFlowObject(null);
            current.execute(input, state);
            FlowState.State currentState = state.getState();
            if (currentState == FlowState.State.FUTURE || currentState == FlowState.State.ERROR) {
                return state;
            }
            current = state.getNextFlowObject();
        }
        if (state.getState() == FlowState.State.START) {
            state.setState(FlowState.State.END);
        }
        return state;
    }

    /** Starts a new execution of the flow and initializes its nodes for it. */
    public void initialize(JSONObject input) throws Exception {
        this.executionId = FlowUtil.getExecutionId(this);
        initNodes(start, input);
    }

    /** Continues an earlier execution (after a timer); its timers are not created again. */
    public void resume(Long executionId, JSONObject input) throws Exception {
        this.executionId = executionId;
        for (FlowObject flowObject : flowMap.values()) {
            flowObject.initialize(this, flowObject, executionId, input);
        }
    }

    /** Initializes the nodes reachable from the given one, the following ones first. */
    private void initNodes(FlowObject current, JSONObject input) throws Exception {
        initNodes(current, input, new HashSet<FlowObject>());
    }

    private void initNodes(FlowObject current, JSONObject input, HashSet<FlowObject> visited) throws Exception {
        if (current == null || !visited.add(current)) {
            return;
        }
        ArrayList<FlowObject> nodeObjects = current.getNodeObjects();
        for (FlowObject node : nodeObjects) {
            initNodes(node, input, visited);
        }
        current.initialize(this, current, executionId, input);
    }

    public Long getFlowId() {
        return flowId;
    }

    public Long getExecutionId() {
        return this.executionId;
    }
}
