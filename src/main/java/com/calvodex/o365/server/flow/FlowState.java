/*
 * Carries the outcome of running flow objects: the latest state, an error message, the current and
 * next object, results in the order added, and counters of success, future and failure states.
 * setState updates the counters; setError does not.
 */
package com.calvodex.o365.server.flow;

import java.util.ArrayList;

public class FlowState {

    public enum State { START , SUCCESS , FAILURE , ERROR , DEFAULT , FUTURE , TERMINATE , PAUSE , END }


    State state = null;
    String error = null;

    /**
     * Appends the result; id is not stored.
     */
    public void setResult(long id,Object result) {
        this.result.add(result);
    }
    public ArrayList getResult() {
        return result;
    }

    FlowObject nextFlowObject = null;
    public FlowObject getNextFlowObject() {
        return nextFlowObject;
    }

    public void setNextFlowObject(FlowObject nextFlowObject) {
        this.nextFlowObject = nextFlowObject;
    }

    private int errors = 0;
    private int success = 0;
    private int future = 0;
    FlowObject currentFlowObject = null;
    ArrayList result = new ArrayList();
    public FlowObject getCurrentFlowObject() {
        return currentFlowObject;
    }
    public void setCurrentFlowObject(FlowObject currentFlowObject) {
        this.currentFlowObject = currentFlowObject;
    }
    public State getState() {
        return state;
    }
    /**
     * Every call counts, so setting SUCCESS twice adds two; ERROR, START and the remaining states
     * are not counted.
     */
    public void setState(State state) {
        this.state = state;
        if(state==State.SUCCESS)
        {
            success++;
        } else if (state == State.FUTURE) {
            future++;
        } else if (state == State.FAILURE) {
            errors++;
        }

    }

    /**
     * Sets ERROR directly and keeps only the message, leaving every counter unchanged.
     */
    public void setError(Exception e) {
        this.state = State.ERROR;
        this.error = e.getMessage();
    }

    public String getError() {
        return error;
    }

    public int getErrors()
    {
        return errors;
    }

    public int getSuccess()
    {
        return success;
    }

    public int getFuture()
    {
        return this.future;
    }

    /**
     * Latest result added, or null before any has been added.
     */
    public Object getRecentResult() {
        if(result.size()==0)
        {
            return null;
        }
        return result.get(result.size()-1);
    }
}
