/*
 * Runs one scheduled batch of stored actions for a queue entry. executeSchedule fixes the order
 * onInit, onExecute, onComplete; subclasses may override the hooks but not the order. onExecute
 * reads the queue id, reference name and action type from defaultInputs, marks the queue row
 * RUNNING, deserializes the stored action list, runs each action and records its status.
 * postOperation closes out each action and, once its action group or event group reports
 * completion, clears cache entries and sends that group's callback. A stopped reference runs
 * nothing and is stopped instead.
 */
package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngine;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngineUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.scheduler.APFSchedulerInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionExecutionScheduler implements APFSchedulerInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionExecutionScheduler.class.getName());

	/**
	 * Used only in the start and end log lines.
	 */
	protected Long scheduleConfigId = null;
	/**
	 * Holds QUEUE_ID, QUEUE_REF_NAME and ACTION_TYPE for onExecute, which reads it without a null
	 * check; only the two-argument constructor sets it, so instances built otherwise need the
	 * field set before executeSchedule runs.
	 */
	protected HashMap<String, String> defaultInputs = null;

	public APFActionExecutionScheduler() {

	}

    public APFActionExecutionScheduler(Long scheduleConfigId) {

        this.scheduleConfigId = scheduleConfigId;
    }

    public APFActionExecutionScheduler(Long scheduleConfigId, HashMap<String, String> defaultInputs) {

        this.scheduleConfigId = scheduleConfigId;
        this.defaultInputs = defaultInputs;
    }

    @Override
	public final void executeSchedule() throws Exception {
		onInit();
		onExecute();
		onComplete();
	}

	@Override
	public void onInit() throws Exception {


		LOGGER.log(Level.INFO, "Starting action execution for schedule :: {0} at {1}", new Object[]{scheduleConfigId,System.currentTimeMillis()});
	}

	@Override
	public void onExecute() throws Exception {


        // QUEUE_ID may be absent, which gives a null queue id that is passed on to the status
        // updates; a non-numeric value throws NumberFormatException here.
        String queueIdStr = defaultInputs.get("QUEUE_ID");
        Long queueId = queueIdStr == null ? null : Long.parseLong(queueIdStr);
        String refName = defaultInputs.get("QUEUE_REF_NAME");
        Object triggerRefId = null;
        // ACTION_TYPE must be present because equals is called on it; any value other than
        // RETRY_ACTION_EXECUTION takes the normal-queue path.
        boolean isRetryActionExecution = defaultInputs.get("ACTION_TYPE").equals(APFActionQueueUtil.RETRY_ACTION_EXECUTION);
        // The stop check comes first, so a stopped reference never has its queue row marked
        // RUNNING and none of its actions run.
        if(!APFActionEngineUtil.isActionStopped(refName)){
            // Retry runs update their queue row through APFActionRetryManager and normal runs
            // through APFActionQueueUtil; postOperation makes the same split when it marks the row
            // COMPLETED.
            if (isRetryActionExecution) {
                APFActionRetryManager.updateActionQueueStatus(queueId,APFActionQueueUtil.QUEUE_STATUS.RUNNING);
            } else {
                APFActionQueueUtil.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.RUNNING);
            }

            ArrayList<APFActionBean> actionBatch = null;
            // Declared outside the loop so the catch blocks can log and update the id of the
            // action in progress; between iterations it keeps the previous action's id.
            Long executableActionId = null;

            try{
                // Deserializes the cache value stored under the reference name and casts it to the
                // batch list; any failure leaves actionBatch null, so the loop below is skipped.
                actionBatch = (ArrayList<APFActionBean>) CacheUtil.deSerializeObject(APFCacheStorageUtil.get(refName));
            } catch (Exception e){
                LOGGER.log(Level.SEVERE,"Exception occured during action execution as Action is NULL for :: "+executableActionId+", retry action :: "+isRetryActionExecution+" & with action store reference :: "+refName, e);
               APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 9);

                // With no action to read ids from, the group ids come from the stored group row,
                // and postOperation runs with status 5 and no retry so group completion is still
                // checked.
                Row executableActionGroupRow = APFActionEngineUtil.getExecutableGroupRow(refName);
                postOperation(null,queueId,(Long)executableActionGroupRow.get("EXECUTABLE_EVENT_GROUP_ID"),(Long)executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"),executableActionId,refName, 5,false,isRetryActionExecution,false);

            }
            // A null batch, from a failed read or a stored null, runs nothing but still reaches
            // the ending log.
            if (actionBatch != null) {
            for(APFActionBean action : actionBatch){
                try{
                    executableActionId = action.getExecutableActionId();
                    triggerRefId =  action.getActionInput().getRefId();
                    // Copies the executable action id onto the action input before executeProcess
                    // runs.
                    action.getActionInput().setExecutableActionId(action.getExecutableActionId());

                    LOGGER.log(Level.INFO, "Action execution is running for :: {0} & is retry action :: {1} Action store ref name :: {2} trigger Ref Id {3}", new Object[]{executableActionId,isRetryActionExecution,refName,action.getActionInput().getRefId()});

                    int actionStatus;
                    // The result object is fetched before execution and flagged for retry runs;
                    // the same object is read afterwards for its status and retry flag.
                    APFActionResult actionResult = action.getActionResult();
                    actionResult.setIsRetried(isRetryActionExecution);
                    // Status 2 is written before executeProcess; success then writes 7 with
                    // actionStatus 3, failure writes 8 with 4, and postOperation writes
                    // actionStatus last, so a successful action's stored status goes 2, 7, 3.
                    APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 2);
                    action.executeProcess();

                    if (actionResult.getResultStatus()) {
                        actionStatus =  3;
                        APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 7);
                    } else {
                        actionStatus =  4;
                        APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 8);
                    }
                    // Because of short-circuiting, sentActionForRetry is called only when the
                    // result asks for a retry; its second argument is true on a first run and
                    // false on a retry run, and its return value selects postOperation's retry
                    // branch.
                    postOperation(action, queueId, action.getExecutableEventGroupId(), action.getExecutableActionGroupId(), executableActionId, refName, actionStatus, actionResult.isRetryNeeded() && APFActionRetryManager.sentActionForRetry(action, !isRetryActionExecution), isRetryActionExecution, false);
                } catch (Exception e) {

                    // Exceptions from executeProcess, the status updates or the postOperation call
                    // above land here: the action gets status 9 and postOperation runs with status
                    // 5, passing true to sentActionForRetry. An exception inside this block leaves
                    // onExecute and ends the batch.
                    LOGGER.log(Level.SEVERE,"Exception occurred during the action execution of :: "+executableActionId+", retry action :: "+isRetryActionExecution+" & with action reference :: "+refName +"Trigger reference :: " +action.getActionInput().getRefId(), e);
                    APFActionEngineUtil.updateActionExecutionStatus(executableActionId, 9);
                    APFActionResult actionResult = action.getActionResult();
                    postOperation(action, queueId, action.getExecutableEventGroupId(), action.getExecutableActionGroupId(), executableActionId, refName, 5, actionResult.isRetryNeeded() && APFActionRetryManager.sentActionForRetry(action,true),isRetryActionExecution,false);
                }
            }
            }
        }
        else{

            // The stop branch of postOperation uses only the reference name, queue id and retry
            // flag, so the other arguments are null.
            postOperation(null, queueId, null, null, null, refName, 6, false,isRetryActionExecution,true);
        }
        // triggerRefId belongs to the last action whose input was read, or is null when no action
        // ran.
        LOGGER.log(Level.INFO, "Ending action execution for schedule :: {0} at {1} for action trigger : {2}", new Object[]{scheduleConfigId,System.currentTimeMillis(), triggerRefId});
    }


	/**
	 * Branches are tried in order: stop, ready for retry, no event group, event group. Each branch
	 * except stop writes parentActionStatus for the action and marks the queue row COMPLETED; only
	 * the last two can clean up and send a callback.
	 */
	private static void postOperation( APFActionBean action, Long queueId, Long executableEventGroupId, Long executableActionGroupId, Long executableActionId, String refName, int parentActionStatus, boolean isActionReadyForRetry,boolean isRetryActionExecution,boolean isActionStopped) throws Exception {

	    LOGGER.log(Level.INFO, "Going to do post operation for :: {0}, retry action :: {1} & with reference :: {2}",new Object[]{executableActionId,isRetryActionExecution,refName});
		if(isActionStopped){

		    APFActionEngineUtil.stopAction(refName,queueId,isRetryActionExecution);
        }
        else if (isActionReadyForRetry) {

            LOGGER.log(Level.INFO, "Action execution is completed for :: {0}, retry action :: {1} & with reference :: {2}",new Object[]{executableActionId,isRetryActionExecution,refName});
            APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
            if (isRetryActionExecution) {
                APFActionRetryManager.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.COMPLETED);
            } else {
                APFActionQueueUtil.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.COMPLETED);
            }

        }
        else if(executableEventGroupId == null) {

			LOGGER.log(Level.INFO, "Action execution is completed for :: [{0} ,{1} ,{2}], retry action :: {3} & with reference :: {4}", new Object[]{executableActionId,executableActionGroupId,executableEventGroupId,isRetryActionExecution,refName});
			APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
            if (isRetryActionExecution) {
                APFActionRetryManager.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.COMPLETED);
            } else {
                APFActionQueueUtil.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.COMPLETED);
            }
            if (APFActionEngineUtil.isActionCompleted(executableActionGroupId)) {
                if(isRetryActionExecution)
                {
                    APFCacheStorageUtil.remove("BUILDER_CONFIG_"+executableActionId);
                }
                APFCacheStorageUtil.remove(refName);
                LOGGER.log(Level.INFO, "File of the action has been removed");
				APFActionEngine.sendCallback(executableActionGroupId, executableActionId);
			}
		}
		else {
			APFActionEngineUtil.updateActionExecutionStatus(executableActionId, parentActionStatus);
            if (isRetryActionExecution) {
                APFActionRetryManager.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.COMPLETED);
            } else {
                APFActionQueueUtil.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.COMPLETED);
            }
			// With an event group, completion is judged on the event group; this branch does not
			// itself remove the refName entry, only the input entry, the retry builder config and
			// the group's action reference.
			if (APFEventEngineUtil.isEventCompleted(executableEventGroupId)) {

                // If the ids came from the stored group row, executableActionId is null here.
                String key = String.valueOf(executableActionId)+"_INPUT";
                // For action 42 the key is 42_INPUT; a failed removal is only logged, so the later
                // removals and the callback still happen.
                try {
                    APFCacheStorageUtil.remove(key);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"Unable to remove key "+key+" during action execution for :: "+executableActionId+", retry action :: "+isRetryActionExecution+" & with reference :: "+refName, e);
                }
                if(isRetryActionExecution)
                {
                    APFCacheStorageUtil.remove("BUILDER_CONFIG_"+executableActionId);
                }
				// This uses the event group id passed in, since action is null when called from the
				// deserialization failure path.
				APFEventEngineUtil.removeActionReference(executableEventGroupId);
                LOGGER.log(Level.INFO, "File of the action has been removed");
				APFEventEngine.sendCallback(executableEventGroupId, executableActionGroupId, executableActionId);
			}
		}
	}

	@Override
	public void onComplete() {

		// Unlike the other two hooks, this one declares no checked exception.
		LOGGER.log(Level.INFO, "Ending action execution for schedule :: {0} at {1}", new Object[]{scheduleConfigId,System.currentTimeMillis()});
	}
}
