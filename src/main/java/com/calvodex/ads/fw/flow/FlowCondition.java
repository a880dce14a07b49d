/*
 * Branches a flow on the outcome the previous node left in FlowState, choosing one of three
 * successors bound by connection type. It changes only the next-node pointer, never the state
 * itself.
 */
package com.calvodex.ads.fw.flow;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowCondition extends AbstractFlowObject {


    FlowObject onSuccess     = null;
    FlowObject onFailure     = null;
    FlowObject defaultCondition     = null;

    FlowCondition(Long id,String name){
        this.id = id;
        this.name = name;
    }

    @Override
    public Object execute(Object arg, FlowState state) {
        // Example: with state SUCCESS and onSuccess unbound, control falls through to
        // defaultCondition. If that is also unbound, the next node becomes null and Flow.execute
        // stops.
        if(state.getState().equals(FlowState.State.SUCCESS) && onSuccess != null ){
            state.setNextFlowObject(onSuccess);
        }
        else if(state.getState().equals(FlowState.State.FAILURE) && onFailure != null){
            state.setNextFlowObject(onFailure);
        }
        else{
            state.setNextFlowObject(defaultCondition);
        }
        return null;
    }

    @Override
    public void build(Object obj) throws JSONException, IllegalAccessException, InstantiationException, ClassNotFoundException {

    }

    @Override
    public void bindNode(FlowObject nextFlowObject, String connectionType) {
        // Connection types match case-insensitively and any other type is ignored. Binding the
        // same type again replaces the earlier node.
        if("success".equalsIgnoreCase(connectionType)){
            onSuccess = nextFlowObject;
        }
        else if("failure".equalsIgnoreCase(connectionType)){
            onFailure = nextFlowObject;
        }
        else if("bottomDefault".equalsIgnoreCase(connectionType)){
            defaultCondition = nextFlowObject;
        }
    }

    @Override
    public ArrayList<FlowObject> getNodeObjects() {
        // Successors come in success, failure, default order for Flow's initialization walk. A
        // node bound under two types appears twice but is initialized only once.
        ArrayList<FlowObject> nodes = new ArrayList<FlowObject>();
        if(onSuccess != null){
            nodes.add(onSuccess);
        }
        if(onFailure != null ){
            nodes.add(onFailure);
        }
        if(defaultCondition != null ){
            nodes.add(defaultCondition);
        }
        return nodes;
    }

    @Override
    public void initialize(Flow flow, FlowObject currentFlow, Long executionId, JSONObject input) {

    }

    public FlowObject getOnSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(FlowObject onSuccess) {
        this.onSuccess = onSuccess;
    }

    public FlowObject getOnFailure() {
        return onFailure;
    }

    public void setOnFailure(FlowObject onFailure) {
        this.onFailure = onFailure;
    }

    public FlowObject getDefaultCondition() {
        return defaultCondition;
    }

    public void setDefaultCondition(FlowObject defaultCondition) {
        this.defaultCondition = defaultCondition;
    }
}
