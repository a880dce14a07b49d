package com.calvodex.o365.server.flow;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Waits before the next node. Short waits (up to waitThreshold) sleep in the running thread; longer
 * ones schedule the timer task and leave the input in FUTURE state until it fires.
 */
public class FlowTimer extends AbstractFlowObject {

    private Long waitInMillis = null;
    /**
     * Five minutes, which is 300000 ms.
     */
    private Long waitThreshold = 5 * 60 * 1000L;
    boolean isFutureTimer = false;
    private Long timerValue;
    String timerUnit;
    private Long scheduleId = null;
    FlowObject nextObject = null;

    FlowTimer(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public FlowState execute(JSONObject input, FlowState state) {
        try {
            if (isFutureTimer) {
                state.setState(FlowState.State.FUTURE);
            } else {
                // waitInMillis must already be set by initialize.
                Thread.sleep(this.waitInMillis);
                state.setState(FlowState.State.SUCCESS);
            }
        } catch (InterruptedException e) {
            // On interrupt the error is recorded, but the next node is still set below.
            state.setError(e);
        }
        // Every outcome carries the same single next node.
        state.setNextFlowObject(nextObject);
        return state;
    }

    @Override
    public void build(Object data) {
    }

    @Override
    public void bindNode(FlowObject next, FlowObject current, String sourceNode) {
        // A timer has one successor. current and sourceNode are not used, and a later bind
        // replaces the earlier one.
        this.nextObject = next;
    }

    @Override
    public ArrayList<FlowObject> getNodeObjects() {
        ArrayList<FlowObject> nodes = new ArrayList<FlowObject>();
        if (nextObject != null) {
            nodes.add(nextObject);
        }
        return nodes;
    }

    /**
     * Converts the timer value to milliseconds (a month is 30 days, a year 365). A longer wait than
     * the threshold is scheduled once per execution; a resumed execution (SKIP_TIMER_CREATION)
     * takes its schedule from TIMER_SCHEDULES.
     */
    @Override
    public void initialize(Flow flow, FlowObject current, Long executionId, JSONObject input) throws Exception {
        // An unknown or null unit leaves the value as milliseconds. For example, 2 DAILY gives 2 *
        // 86400000 = 172800000 ms.
        this.waitInMillis = timerValue;
        if ("MINUTES".equalsIgnoreCase(timerUnit)) {
            this.waitInMillis = waitInMillis * 60 * 1000L;
        } else if ("HOURLY".equalsIgnoreCase(timerUnit)) {
            this.waitInMillis = waitInMillis * 60 * 60 * 1000L;
        } else if ("DAILY".equalsIgnoreCase(timerUnit)) {
            this.waitInMillis = waitInMillis * 24 * 60 * 60 * 1000L;
        } else if ("WEEKLY".equalsIgnoreCase(timerUnit)) {
            this.waitInMillis = waitInMillis * 7 * 24 * 60 * 60 * 1000L;
        } else if ("MONTHLY".equalsIgnoreCase(timerUnit)) {
            this.waitInMillis = waitInMillis * 30 * 24 * 60 * 60 * 1000L;
        } else if ("YEARLY".equalsIgnoreCase(timerUnit)) {
            this.waitInMillis = waitInMillis * 365 * 24 * 60 * 60 * 1000L;
        }
        // For example, 5 MINUTES (300000 ms) sleeps in the thread, while 6 MINUTES (360000 ms) is
        // scheduled.
        if (waitInMillis != null && waitInMillis > waitThreshold) {
            isFutureTimer = true;
            if (input != null && input.optBoolean("SKIP_TIMER_CREATION", false)) {
                Object schedules = input.opt("TIMER_SCHEDULES");
                if (schedules instanceof Map) {
                    // The map is keyed by node id; a missing entry leaves scheduleId null.
                    this.scheduleId = (Long) ((Map) schedules).get(getId());
                }
            } else {
                this.scheduleId = FlowUtil.createTimer(executionId, flow, this);
            }
        }
    }

    public Long getScheduleId() {
        return scheduleId;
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
}
