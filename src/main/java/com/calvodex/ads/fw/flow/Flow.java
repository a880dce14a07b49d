/*
 * Holds one flow's graph of FlowObject nodes and runs it from a start node. initialize walks the
 * graph from start, so each reachable node gets the run's execution id and the JSON input. execute
 * then passes a single FlowState from node to node, and each node names the next. initialize has
 * to come first, since timer nodes work out their wait there.
 */
package com.calvodex.ads.fw.flow;

import static com.calvodex.ads.fw.flow.FlowConstants.FLOW_OBJECT_NAME;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Flow {

    /**
     * Only addFlowObject fills this list. getFlowObject and start selection use flowMap, so a node
     * must also go through addFlowObjectInMap to be found by id.
     */
    ArrayList<FlowObject> flowObjects = new ArrayList<FlowObject>();
    HashMap<Long,FlowObject> flowMap = new HashMap<Long,FlowObject>();
    FlowObject start =  null;
    String name=null;
    private Long flowId;
    private Long executionId;
    /**
     * Keyed by identity, so two distinct nodes that compare equal are each initialized.
     */
    private Set<FlowObject> initializedNodes = Collections.newSetFromMap(new IdentityHashMap<FlowObject,Boolean>());
    int success = 0;
    int future = 0;
    int error = 0;
    int executed = 0;
    Flow(Long flowId,String name){
        this.flowId = flowId;
        this.name = name;
    }

    public void addFlowObject(FlowObject flowObject){
        flowObjects.add(flowObject);
    }
    public void addFlowObjectInMap(FlowObject flowObject){
        flowMap.put(flowObject.getId(),flowObject);
        // A later node with order 0 replaces an earlier start.
        if(flowObject.getOrder() == 0){
            start = flowObject;
        }
    }
    public FlowObject getFlowObject(Long flowObjectId){
        return flowMap.get(flowObjectId);
    }
    public FlowState execute(Object input){
        FlowState state = new FlowState();

        state.setState(FlowState.State.START);
        // start stays null until a node with order 0 is registered, and it runs whatever state it
        // is handed.
        start.execute(input,state);
        FlowObject currentFlow = state.getNextFlowObject();
        while(currentFlow != null){
            FlowState.State currentState = state.getState();
            // The state checked is the one the previous node left, so a node reporting FUTURE or
            // ERROR has already set its next node. With a future timer whose successor is N, the
            // loop breaks and the returned state still points at N.
            if(currentState.equals(FlowState.State.FUTURE) || currentState.equals(FlowState.State.ERROR)){
                break;
            }
            currentFlow.execute(input,state);
            currentFlow = state.getNextFlowObject();
        }

        executed++;
        return state;
    }
    JSONObject toJSON() throws JSONException{
        JSONObject json = new JSONObject();
        json.put(FLOW_OBJECT_NAME,name);
        return json;
    }
    public void initialize(JSONObject input) throws Exception{
        this.executionId = FlowUtil.getExecutionId(this);
        initializedNodes.clear();
        initNodes(this,start,executionId,input);
    }
    /**
     * Children are initialized before their parent, depth-first. Each node is initialized only
     * once per run, so cycles and shared nodes are visited a single time.
     */
    private void initNodes(Flow flow, FlowObject currentFlow, Long executionId,JSONObject input) throws Exception {
        // The node is marked before its children are visited, so a cycle leading back here returns
        // before this node's own initialize has run.
        if(!initializedNodes.add(currentFlow)){
            return;
        }
        ArrayList<FlowObject> nodeObjects = currentFlow.getNodeObjects();
        if(!nodeObjects.isEmpty()){
            for(FlowObject node : nodeObjects){
                initNodes(this,node,executionId,input);
            }
        }
        currentFlow.initialize(this,currentFlow,executionId,input);
    }
    public Long getFlowId() {
        return flowId;
    }
    public Long getExecutionId(){
        return this.executionId;
    }

}
