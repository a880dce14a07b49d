/*
 * Base for background tasks rebuilt from one row of the task queue table. The constructor copies
 * that row's id, owner, status, priority, progress, queue time, retry count, domain and action
 * into fields, and keeps the whole DataObject so the queue can persist it. Subclasses supply run,
 * progress calculation and input loading. The queue calls isConditionSatisfied before handing a
 * task to a worker, and postRunAction stamps the end time once the work is done.
 */
package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class AbstractDelayedTask implements DelayedTask {

    protected int priority = NORMAL;
    protected int status = QUEUED;
    protected int retryCount = 0;
    /**
     * Minimum age in milliseconds, measured from queuedTime, before isConditionSatisfied lets the
     * task run while retries remain.
     */
    protected Long timeInterval = 60*1000L;  //1 Minute;
    protected int completedPrecent = 0;
    protected long queuedTime = 0;
    protected long startTime = 0;
    protected long endTime = 0;
    protected Long delayedTaskId = 0L;
    protected Long objectId = 0L;
    protected Long loginId = CommonUtil.ADMIN_LOGIN_ID;
    protected boolean hasWFSuccessiveTask = false;
    protected Long requestId = 0L;
    protected String domainName;
    protected HashMap resultDetails = new HashMap();
    protected String actionName;

    protected DataObject dataObject;
    protected Logger logg = Logger.getLogger(AbstractDelayedTask.class.getName());
    /**
     * Task queue ids that must have completed before this task may run; they are passed to
     * DelayedTaskUtil on every condition check.
     */
    protected ArrayList<Long> dependentTasks = new ArrayList<Long>();
    protected AdventNetResourceBundle rb;
    protected int MAX_RETRY_COUNT = 5;

    public AbstractDelayedTask(DataObject dObj) throws Exception {

        Row taskDetailsRow = dObj.getRow(BGTaskConstants.DELAYED_TASK_QUEUE_TABLE);

        delayedTaskId = (Long) taskDetailsRow.get(BGTaskConstants.DELAYED_TASK_ID);
        loginId = (Long) taskDetailsRow.get("LOGIN_ID");
        objectId = (Long) taskDetailsRow.get("OBJECT_ID");
        // These Integer columns are unboxed, so a null value in STATUS, PRIORITY,
        // COMPLETED_PERCENT or RETRY_COUNT makes the constructor throw.
        status = (Integer) taskDetailsRow.get("STATUS");
        priority = (Integer) taskDetailsRow.get("PRIORITY");
        completedPrecent = (Integer) taskDetailsRow.get("COMPLETED_PERCENT");
        queuedTime = (Long) taskDetailsRow.get("QUEUED_TIME");
        retryCount = (Integer) taskDetailsRow.get("RETRY_COUNT");
        domainName = (String) taskDetailsRow.get("DOMAIN_NAME");
        actionName = (String) taskDetailsRow.get("ACTION_NAME");

        // The resource bundle is looked up by the login that owns the task, not by the current
        // caller.
        rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        dataObject = dObj;
    }

    @Override
    public abstract void run();

    protected abstract void calculateCompletionPercent();

    protected abstract void fillInputDetails();

    @Override
    public boolean isConditionSatisfied() {
        // The age wait applies only while retries remain. Queued 30 s ago with retryCount 2, this
        // returns false. With retryCount 5, which reaches MAX_RETRY_COUNT, the age check is
        // skipped and only the dependencies decide.
        if ((System.currentTimeMillis() - queuedTime) < timeInterval && retryCount < MAX_RETRY_COUNT) {
            return false;
        }
        if (!DelayedTaskUtil.hasDependentTaskCompleted(dependentTasks)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean postRunAction() {
        endTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public void setPriority(int priority){
        this.priority = priority;
    }

    @Override
    public int getPriority(){
        return this.priority;
    }

    @Override
    public Long getDelayedTaskId() {
        return delayedTaskId;
    }

    @Override
    public DataObject getDataObject() {
        return this.dataObject;
    }

}
