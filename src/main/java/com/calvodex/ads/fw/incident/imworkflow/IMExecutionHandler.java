/*
 * Runs IMExecuteTemplateAction tasks on a single shared fixed-size thread pool and keeps track of
 * them by execution id and by template id, so that callers can interrupt them or check whether
 * they are still running. addTask submits a task to the pool first and records both mappings only
 * when the pool accepts it. Each task calls removeTask at the end of its own run. Both maps are
 * Hashtables, and every per-template list of execution ids is locked on itself whenever it is read
 * or changed.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IMExecutionHandler {
	protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
	/**
	 * Created lazily by getInstance; the constructor sets up the static maps and the pool.
	 */
	private static IMExecutionHandler handler = null;
	private ThreadPoolExecutor imWorkflowThreadpoolExec = null;
	/**
	 * Maps each execution id to its running task; entries are added by addTaskMapping and removed
	 * by removeTask.
	 */
	private static Hashtable<Long, IMExecuteTemplateAction> executionIdWorkflowHash = null;
	/**
	 * Maps each template id to the execution ids started for it; a list stays in the map after its
	 * last id is removed.
	 */
	private static Hashtable<Long, ArrayList<Long>> templateIdVsExecutionIds = null;
	/**
	 * Defaults to 10 unless the MAX_THREADPOOL_SIZE product parameter is set; a value that is not
	 * a number makes parseInt throw.
	 */
	private static int maxPoolSize = 10;
	
	public static IMExecutionHandler getInstance() {
		if(handler == null) {
			synchronized (IMExecutionHandler.class) {
				if(handler == null) {
					handler = new IMExecutionHandler();
				}
			}
		}
		return handler;
	}
	
	private IMExecutionHandler() {
		executionIdWorkflowHash = new Hashtable<Long,IMExecuteTemplateAction>();
		templateIdVsExecutionIds = new Hashtable<Long,ArrayList<Long>>();
		if(CommonUtil.getProductParamValue("MAX_THREADPOOL_SIZE")!=null)
		{
			maxPoolSize = Integer.parseInt(CommonUtil.getProductParamValue("MAX_THREADPOOL_SIZE"));
		}
		LOGGER.log(Level.INFO,"IM Executor initializing, max size :: " + maxPoolSize);
		// A fixed pool runs at most maxPoolSize workflows at once and queues the rest.
		imWorkflowThreadpoolExec = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxPoolSize); 
	}
	
	/**
	 * On rejection nothing is recorded; the execution is audited as finished with code 0 and false
	 * is returned.
	 */
	public Boolean addTask(IMExecuteTemplateAction task, Long executionId, Long templateId) {
		Boolean taskAdded = addToPool(task);
		if (taskAdded) {
			addTaskMapping(task, executionId, templateId);	
		}
		else {
			IMUtil.auditExecutionCompleted(executionId, 0, "ads.incident_workflow.task_rejected");	
			LOGGER.log(Level.INFO,"Failed to add task :: " + executionId);
		}

		return taskAdded;
	}
	
	private Boolean addToPool(IMExecuteTemplateAction task) {
		Boolean taskAdded = false;
		try {
			imWorkflowThreadpoolExec.execute(task);
			taskAdded = true;
		}
		catch(RejectedExecutionException e) {
			LOGGER.log(Level.INFO,"Task rejected by threadpool");
		}
		return taskAdded;
	}

	/**
	 * Copies the id list under its lock so that interrupting tasks doesn't hold the lock; it
	 * returns true even when no task was interrupted.
	 */
	public boolean interruptTask(Long templateId, Long userId) {
		boolean isSuccess = true;
		LOGGER.log(Level.INFO,"Template :: " + templateId + ". Interrupted by :: " + userId);
		if(templateIdVsExecutionIds.get(templateId) != null) { 
			ArrayList<Long> sharedList = templateIdVsExecutionIds.get(templateId);
			ArrayList<Long> executionIdList;
			synchronized (sharedList) {
				executionIdList = new ArrayList<Long>(sharedList);
			}
			for(int i=0;i<executionIdList.size();i++) {
				IMExecuteTemplateAction task = executionIdWorkflowHash.get(executionIdList.get(i));
				if(task == null || task.getIsCompleted()) {
					LOGGER.log(Level.INFO,"Unable to interrupt execution, either task is null or task is completed :: " + executionIdList.get(i));
				}
				else {
					task.interruptExecution();
				}
			}
		}
		else {
			LOGGER.log(Level.INFO,"No active executions found for this templateId");
		}
		return isSuccess;
	}

	/**
	 * Returns true only if the execution id is listed for this template and its task exists and
	 * isn't completed yet.
	 */
	public boolean interruptExecution(Long templateId, Long userId, Long executionId) {
		boolean isSuccess = false;
		LOGGER.log(Level.INFO,"Template :: {0}. Interrupted by :: {1}. Execution ID :: {2}", new Object[]{templateId, userId, executionId});
		if(templateIdVsExecutionIds.get(templateId) != null) {
			ArrayList<Long> executionIdList = templateIdVsExecutionIds.get(templateId);
			boolean found;
			synchronized (executionIdList) {
				found = executionIdList.contains(executionId);
			}
			if(found) {
				IMExecuteTemplateAction task = executionIdWorkflowHash.get(executionId);
				if(task == null || task.getIsCompleted()) {
					LOGGER.log(Level.INFO,"Unable to interrupt execution, either task is null or task is completed :: {0}", executionId);
				}
				else {
					task.interruptExecution();
					isSuccess = true;
				}				
			}
			else {
				LOGGER.log(Level.INFO,"Execution ID :: {0} not found for template ID :: {1}", new Object[]{executionId, templateId});
			}
		}
		else {
			LOGGER.log(Level.INFO,"No active executions found for this templateId");
		}
		return isSuccess;
	}
	
	/**
	 * Removes matching ids from the template's list under its lock, then drops the task entry
	 * whether or not the template was found.
	 */
	public void removeTask(Long templateId, Long executionId) {
		LOGGER.log(Level.INFO,"Removing workflow task :: " + executionId);
		// Remove from template-executionIds hashmap
		if(templateIdVsExecutionIds.get(templateId) != null) {
			ArrayList<Long> executionIdList = templateIdVsExecutionIds.get(templateId);
			synchronized (executionIdList) {
				for(int i=0;i<executionIdList.size();i++) {
					if(executionId.equals(executionIdList.get(i))) {
						executionIdList.remove(i);
						LOGGER.log(Level.FINE,"Removed from execution list.");
					}
				}
			}
		}
		else {
			LOGGER.log(Level.INFO,"No active executions found for this templateId!!");
		}
		
		// Remove from execution-task hashmap
		executionIdWorkflowHash.remove(executionId);
	}
	
	private void addTaskMapping(IMExecuteTemplateAction task, Long executionId, Long templateId) {
		// Add to execution-task hashmap
		executionIdWorkflowHash.put(executionId, task);
		
		// Add to template-execution hashmap
		ArrayList<Long> executionIdList = new ArrayList<Long>();
		// An existing list is shared with other threads, so the add happens under its lock; a new
		// list is built first and only then put in the map.
		if(templateIdVsExecutionIds.get(templateId) != null) {
			executionIdList = templateIdVsExecutionIds.get(templateId);
			synchronized (executionIdList) {
				executionIdList.add(executionId);
			}
		}
		else
		{
			executionIdList.add(executionId);	
			templateIdVsExecutionIds.put(templateId, executionIdList);
		}
	}
	
	/**
	 * True when at least one execution listed for the template still has a task that has not
	 * completed.
	 */
	public boolean isTemplateExecuting(Long templateId) {
		if(templateIdVsExecutionIds.get(templateId) != null) {
			ArrayList<Long> executionIdList = templateIdVsExecutionIds.get(templateId);
			synchronized (executionIdList) {
				for(int i=0;i<executionIdList.size();i++) {
					IMExecuteTemplateAction task = executionIdWorkflowHash.get(executionIdList.get(i));	
					if(task != null && !task.getIsCompleted()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Looks only at the task map, so an id never added or already removed gives false.
	 */
	public boolean checkTemplateExecuting(Long executionId) {
		IMExecuteTemplateAction task = executionIdWorkflowHash.get(executionId);	
		if(task != null && !task.getIsCompleted()){
			return true;
		}
		return false;
	}
	
	
}
