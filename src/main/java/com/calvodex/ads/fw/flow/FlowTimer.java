/*
 * Flow node that waits before handing control to its single successor. initialize turns timerValue
 * and timerUnit into milliseconds. A wait above waitThreshold is passed to FlowUtil.createTimer
 * and the node then reports FUTURE, which stops Flow.execute. Shorter waits block the running
 * thread inside execute.
 */
package com.calvodex.ads.fw.flow;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowTimer extends AbstractFlowObject  {

    private Long waitInMillis = null;
    /**
     * Five minutes, or 300,000 ms. It must be set before initialize to affect which path a wait
     * takes.
     */
    private Long waitThreshold = 5 * 60 * 1000L; // 5 mins.
    boolean isFutureTimer = false;
    private Long timerValue;
    String timerUnit;
    FlowObject nextObject = null;


    FlowTimer(Long id,String name){
        this.id = id;
        this.name = name;
    }

    @Override
    public Object execute(Object obj, FlowState state) {
        try {
            // initialize must run first; otherwise waitInMillis is null and unboxing it for sleep
            // throws.
            if(isFutureTimer){
                state.setState(FlowState.State.FUTURE);
            }
            else{
                Thread.sleep(this.waitInMillis);
                state.setState(FlowState.State.SUCCESS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        state.setNextFlowObject(nextObject);
        return null;
    }
    @Override
    public void build(Object obj) throws JSONException, IllegalAccessException, InstantiationException, ClassNotFoundException {

    }



    @Override
    public void bindNode(FlowObject nextFlowObject,String connectionType) {
        // The connection type is ignored, and each bind replaces the previous successor.
        this.nextObject = nextFlowObject;
    }

    @Override
    public ArrayList<FlowObject> getNodeObjects() {
        ArrayList<FlowObject> nodes = new ArrayList<FlowObject>();
        if(nextObject != null){
            nodes.add(nextObject);
        }
        return nodes;
    }

    @Override
    public void initialize(Flow flow,FlowObject currentFlow,Long executionId, JSONObject input) throws Exception {
        // Any unit not listed, including null, leaves timerValue as milliseconds. Example: 10
        // MINUTES gives 600,000 ms, over the default 300,000 threshold, so a timer is created; 3
        // MINUTES gives 180,000 ms and is slept in execute. MONTHLY counts 30 days and YEARLY 365.
        this.waitInMillis = timerValue;
        if("MINUTES".equalsIgnoreCase(timerUnit)){
            this.waitInMillis = waitInMillis * 60 * 1000L;
        }
        else if("HOURLY".equalsIgnoreCase(timerUnit)){
            this.waitInMillis = waitInMillis * 60 * 60 * 1000L;
        }
        else if("DAILY".equalsIgnoreCase(timerUnit)){
            this.waitInMillis = waitInMillis * 24 * 60 * 60 * 1000L;
        }
        else if("WEEKLY".equalsIgnoreCase(timerUnit)){
            this.waitInMillis = waitInMillis * 7 * 24 * 60 * 60 * 1000L;
        }
        else if("MONTHLY".equalsIgnoreCase(timerUnit)){
            this.waitInMillis = waitInMillis * 30 * 24 * 60 * 60 * 1000L;
        }
        else if("YEARLY".equalsIgnoreCase(timerUnit)){
            this.waitInMillis = waitInMillis * 365 * 24 * 60 * 60 * 1000L;
        }
        // A wait exactly equal to the threshold is still slept. The flag is set only after
        // createTimer returns, so if that call throws, the node stays a sleeping timer and the
        // exception leaves initialize.
        if(waitInMillis != null && waitInMillis > waitThreshold){
            FlowUtil.createTimer(executionId,flow,this);
            isFutureTimer = true;
        }

    }

    public Long getWaitThreshold() {
        return waitThreshold;
    }

    public void setWaitThreshold(Long waitThreshold) {
        this.waitThreshold = waitThreshold;
    }

    public void setTimerUnit(String timerUnit) {
        this.timerUnit = timerUnit;
    }

    public void setTimerValue(Long timerValue) {
        this.timerValue = timerValue;
    }

    public Long getWaitInMillis() {
        return waitInMillis;
    }

    public String getTimerUnit() {
        return timerUnit;
    }

    public Long getTimerValue() {
        return timerValue;
    }
}
