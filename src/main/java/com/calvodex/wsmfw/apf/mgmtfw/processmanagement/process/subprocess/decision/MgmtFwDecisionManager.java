/*
 * Decides what happens after an action execution finishes. A failed action is retried while
 * retries remain; otherwise the action is closed as FAILED or COMPLETED and the next eligible
 * action in its sub-process is started. When no eligible action follows, the sub-process is
 * completed and the connection manager is notified. Retries with short delays run on a
 * java.util.Timer thread, and longer ones become one-time scheduler jobs run by
 * MgmtFwActionJobExecutor, while decision handlers loaded by class name can skip actions in the
 * sequence.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.decision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.scheduler.SaSSchedulerImpl;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwActionJobExecutor;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwActionManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.decision.MgmtFwActionDecision;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.decision.MgmtFwActionDecisionHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.sequence.MgmtFwActionSequence;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.connector.MgmtFwProcessConnectionManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.MgmtFwSubProcessManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.MgmtFwSubProcessUtils;
import com.calvodex.wsmfw.apf.scheduler.SchedulerUtil;

import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MgmtFwDecisionManager {
	
	/**
	 * Entry point for an action's outcome. The sub-process exec id is read first because both the
	 * retry job and the next-action lookup need it. A failed action is finished only when
	 * checkAndUpdateRetryCount reports no retry left.
	 */
	public static void onActionCompletion(Long actionExecId, MgmtFwProcessAction action, boolean isError) {
		
		try {
			Long subProcessExecId = getSubProcessExecId(actionExecId);
			
			if(isError) {

				boolean retryAvailable = MgmtFwActionManager.checkAndUpdateRetryCount(actionExecId, action);

				if(retryAvailable) {
					retryAction(actionExecId, action, subProcessExecId);
				}
				else {
					completeActionAndInitiateNext(actionExecId, action, subProcessExecId, true);
				}
			}
			else {
				completeActionAndInitiateNext(actionExecId, action, subProcessExecId, false);
			}
		} 
		catch (Exception e) {
			throw new MgmtFwException.ActionError("Error occurred while taking decision on action - "+action.getActionId(), MgmtFwException.ActionError.ErrorType.UNKNOWN_ERROR, e);
		}
	}

	private static void retryAction(Long actionExecId, MgmtFwProcessAction action, Long subProcessExecId) throws MgmtFwException.DBError {
		
		// Short delays are retried in-process; longer ones go through the scheduler
		if(action.getDelayTime() <= 30000L) {
			Timer timer = new Timer();
			// The task runs on the timer's own thread after getDelayTime() milliseconds, so
			// failures inside initiateAction there do not reach onActionCompletion's catch block.
			// A delay of exactly 30000 ms still takes this path.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					MgmtFwActionManager.initiateAction(actionExecId, action, true);
				}
			}, action.getDelayTime());
		}
		else {
			
			// The task state is set to SCHEDULED before the job is created, so it is set even if
			// scheduling then fails.
			MgmtFwProcessManagement.updateTaskState(null, MgmtFwEnums.TaskState.SCHEDULED);
			scheduleActionExecution(actionExecId, action, subProcessExecId);
		}
	}
	
	/**
	 * The same isError flag sets both the action state and the sub-process outcome. A failed
	 * action followed by another action still starts that next action, and only a failed last
	 * action completes the sub-process with error.
	 */
	private static void completeActionAndInitiateNext(Long actionExecId, MgmtFwProcessAction action, Long subProcessExecId, boolean isError) {

		MgmtFwActionManager.completeAction(actionExecId, isError ? MgmtFwEnums.ActionState.FAILED : MgmtFwEnums.ActionState.COMPLETED);

		String nextActionId = getNextAvailableAction(subProcessExecId, action, actionExecId);
		if(nextActionId != null) {
			// The finished action's exec id is passed along with the next action id and the
			// sub-process exec id.
			MgmtFwActionManager.initiateAction(actionExecId, nextActionId, subProcessExecId);
		}
		else {
			completeSubProcess(subProcessExecId, isError);
		}
	}

	/**
	 * Builds a one-time job whose name carries the action exec id and whose inputs hold the three
	 * ids as strings, which MgmtFwActionJobExecutor receives.
	 */
	private static void scheduleActionExecution(Long actionExecId, MgmtFwProcessAction action, Long subProcessExecId) {

		try {
			String className = MgmtFwActionJobExecutor.class.getName();

			JSONObject jobParams = new JSONObject();
			jobParams.put("SCHEDULE_NAME", "MGMTFW_ACTION_EXECUTION - "+actionExecId);
			jobParams.put("SCHEDULE_CLASS", className);
			jobParams.put("FAIL_MAX_COUNT", 2L);
			jobParams.put("THREAD_POOL", SchedulerUtil.getThreadPoolName(SchedulerUtil.APF_THREAD_POOL_MODULE.DEFAULT.name()));
			jobParams.put("MODULE", "MgmtFw");

			Instant now = Instant.now();
			Instant retryTime = now.plusMillis(action.getDelayTime());
			// The schedule time is now plus the delay in epoch milliseconds; a 60000 ms delay at
			// 1000000 gives 1060000.
			jobParams.put("SCHEDULE_TIME", retryTime.toEpochMilli());

			HashMap<String, String> jobInputs = new HashMap<String, String>();
			jobInputs.put("ACTION_EXEC_ID", actionExecId.toString());
			jobInputs.put("ACTION_ID", action.getActionId());		
			jobInputs.put("SUB_PROCESS_EXEC_ID", subProcessExecId.toString());		

			SaSSchedulerImpl scheduler = new SaSSchedulerImpl();
			scheduler.addOneTimeSchedule(jobParams, jobInputs);
		} 
		catch (Exception e) {
			// Any scheduling failure becomes a PROCESS_SCHEDULE_ERROR that keeps the cause.
			throw new MgmtFwException.ProcessError("Error occurred while scheduling process for action - "+action.getActionId(), MgmtFwException.ProcessError.ErrorType.PROCESS_SCHEDULE_ERROR, e);
		}
	}
	
	/**
	 * The search starts at the sequence entry after the finished action within this sub-process
	 * execution.
	 */
	private static String getNextAvailableAction(Long subProcessExecId, MgmtFwProcessAction action, Long actionExecId) {
		
		MgmtFwActionSequence actionSequence = MgmtFwSubProcessUtils.getNextAction(subProcessExecId, action.getActionId());
		return getNextAvailableAction(actionSequence, action, actionExecId);
	}
	
	/**
	 * A recursive walk: an entry without a decision is taken as it is, and an entry with a
	 * decision is taken only if its handler approves; otherwise the walk moves on past that
	 * entry's order. For example, with entries A (handler rejects) then B (no decision), B is
	 * returned. A null entry returns null, which ends the sub-process.
	 */
	private static String getNextAvailableAction(MgmtFwActionSequence actionSequence, MgmtFwProcessAction previousAction, Long prevActionExecId) {
		
		if(actionSequence != null && actionSequence.getDecision().isPresent()) {
	
			try {
				// A new handler is built by reflection on every check, so the named class needs an
				// accessible no-argument constructor. A class that does not implement
				// MgmtFwActionDecisionHandler throws a ClassCastException, which the catch below
				// does not list.
				Class<?> decisionHandlerClass = Class.forName(actionSequence.getDecision().get().getDecisionHandler());
				MgmtFwActionDecisionHandler decisionHandler = (MgmtFwActionDecisionHandler) decisionHandlerClass.getDeclaredConstructor().newInstance();
				
				// The handler gets the candidate's action id together with the previous action and
				// its exec id, not the candidate sequence entry itself.
				if(decisionHandler.canPerformAction(actionSequence.getActionId(), previousAction, prevActionExecId)) {
					return actionSequence.getActionId();
				}
				else {
					
					MgmtFwActionSequence nextActionSequence = MgmtFwSubProcessUtils.getNextAction(actionSequence, actionSequence.getOrder());
					return getNextAvailableAction(nextActionSequence, previousAction, prevActionExecId);
				}
			} 
			catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new MgmtFwException.ActionError("Error while taking decision for the action - "+actionSequence.getActionId(), MgmtFwException.ActionError.ErrorType.UNKNOWN_ERROR, e);
			}
		}
		else if(actionSequence != null){
			return actionSequence.getActionId();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns null when no MgmtFwActionExecution row has this id; otherwise it returns the
	 * SUB_PROCESS_EXEC_ID of the first matching row.
	 */
	private static Long getSubProcessExecId(Long actionExecId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("MgmtFwActionExecution", criteria);
			
			if(dataObject.isEmpty()) {
				return null;
			}
			else {
				Row row = dataObject.getFirstRow("MgmtFwActionExecution");
				return (Long) row.get("SUB_PROCESS_EXEC_ID");
			}
		} 
		catch (DataAccessException e) {
			throw new MgmtFwException.DBError("Error retrieving subProcess execution Id for action - " + actionExecId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
		}
	}
	
	/**
	 * The sub-process state is written before the connection manager is notified. The error flag
	 * maps to COMPLETED_WITH_ERROR or COMPLETED_SUCCESSFULLY and is also passed on with false as
	 * the third argument.
	 */
	private static void completeSubProcess(Long subProcessExecId, Boolean isError) {
		
		MgmtFwSubProcessManager.completeSubProcess(subProcessExecId, isError ? MgmtFwEnums.SubProcessState.COMPLETED_WITH_ERROR : MgmtFwEnums.SubProcessState.COMPLETED_SUCCESSFULLY);
		MgmtFwProcessConnectionManager.onSubProcessCompletion(subProcessExecId, isError, false);
	}
}
