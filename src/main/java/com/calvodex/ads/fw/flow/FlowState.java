/*
 * Mutable record passed through every node of one Flow.execute run. It carries the current
 * outcome, the next node to run, results by node id and an error message.
 */
package com.calvodex.ads.fw.flow;

import java.util.HashMap;

public class FlowState {
    public enum State {START,SUCCESS,FAILURE,ERROR,DEFAULT,FUTURE,TERMINATE,PAUSE,END}
    State state = null;
    HashMap resultMap ;
    String error = null;
    FlowObject nextFlowObject = null;
    public FlowState(){
        resultMap= new HashMap();
    }
    public void setResult(long flowObjectId,Object result){
        // The long id is boxed to a Long key, so lookups must also use a Long, not an Integer.
        resultMap.put(flowObjectId,result);
    }
    public HashMap getresultMap(){
        return resultMap;
    }
    public FlowObject getNextFlowObject() {
        return nextFlowObject;
    }
    public void setNextFlowObject(FlowObject nextFlowObject) {
        this.nextFlowObject = nextFlowObject;
    }
    public State getState() {
        return state;
    }
    public void setState(State state) {
        this.state = state;
    }
    public void setError(Exception e){
        // Setting ERROR here also makes Flow.execute stop after the current node.
        this.state = State.ERROR;
        this.error = e.getMessage();
    }
    public String getError(){
        return this.error;
    }
}
