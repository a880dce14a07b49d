/*
 * Contract for a runnable background task that the persistent queue can store, rank by priority,
 * gate by condition and finish with a post-run step.
 */
package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.persistence.DataObject;

public interface DelayedTask extends Runnable {

    // Task Priority //
    static final int EXECUTE = 25;
    /**
     * The queue sorts priorities in descending order, so EXECUTE (25) runs before RUN_NOW, HIGH,
     * NORMAL and LOW.
     */
    static final int RUN_NOW = 20;
    static final int HIGH = 15;
    static final int NORMAL = 10;
    static final int LOW = 5;

    /**
     * Values of the STATUS column. The queue only fetches rows whose status is QUEUED (2).
     */
    static final int COMPLETED = 0;
    static final int RUNNING = 1;
    static final int QUEUED = 2;
    static final int SUSPENDED=3;
    static final int FAILED = 4;


    public void setPriority(int priority);
    public int getPriority();
    public Long getDelayedTaskId();
    public DataObject getDataObject();
    public boolean isConditionSatisfied();
    public boolean postRunAction();
  
}
