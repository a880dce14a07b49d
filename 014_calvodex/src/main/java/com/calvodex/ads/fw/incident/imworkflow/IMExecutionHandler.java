/*
 * Process-wide singleton that runs IMExecuteTemplateAction tasks on a fixed-size thread pool. It
 * tracks them in two tables: execution id to task, and template id to that template's execution
 * ids. addTask submits first and registers mappings only if the pool accepts, and each task
 * deregisters itself through removeTask when run ends. interruptTask and isTemplateExecuting read
 * the tables to stop or query all executions of a template, locking each per-template list on the
 * list itself.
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
	 * Created lazily through double-checked locking in getInstance.
	 */
	private static IMExecutionHandler handler = null;
	private ThreadPoolExecutor imWorkflowThreadpoolExec = null;
	/**
	 * Static but assigned in the private constructor, so these stay null until getInstance first
	 * runs.
	 */
	private static Hashtable<Long, IMExecuteTemplateAction> executionIdWorkflowHash = null;
	private static Hashtable<Long, ArrayList<Long>> templateIdVsExecutionIds = null;
	/**
	 * Default of 10, replaced by the MAX_THREADPOOL_SIZE product parameter when set; a non-numeric
	 * value makes parseInt throw from the constructor.
	 */
	private static int maxPoolSize = 10;
	
	public static IMExecutionHandler getInstance() {
		if(IMExecutionHandler.handler == null) {
			synchronized (IMExecutionHandler.class) {
				if(IMExecutionHandler.handler == null) {
					IMExecutionHandler.handler = new IMExecutionHandler();
				}
			}
		}
		return IMExecutionHandler.handler;
	}

	private IMExecutionHandler() {
		IMExecutionHandler.executionIdWorkflowHash = new Hashtable<Long, IMExecuteTemplateAction>();
		IMExecutionHandler.templateIdVsExecutionIds = new Hashtable<Long, ArrayList<Long>>();		
		if(CommonUtil.getProductParamValue("MAX_THREADPOOL_SIZE") != null) {
			IMExecutionHandler.maxPoolSize = Integer.parseInt(CommonUtil.getProductParamValue("MAX_THREADPOOL_SIZE"));
		}
		LOGGER.log(Level.INFO,"IM Executor initializing, max size :: " + IMExecutionHandler.maxPoolSize);
		// A fixed pool queues extra tasks in an unbounded queue, so tasks beyond the pool size
		// wait instead of being rejected.
		this.imWorkflowThreadpoolExec = (ThreadPoolExecutor)Executors.newFixedThreadPool(IMExecutionHandler.maxPoolSize);		
	}

	/**
	 * On rejection the execution is audited as undefined with a rejection message key and false is
	 * returned; no mapping is kept.
	 */
	public Boolean addTask(IMExecuteTemplateAction task, Long executionId, Long templateId){

		Boolean taskAdded = addToPool(task);
		if(taskAdded){
			addTaskMapping(task, executionId, templateId);
		} else {
			IMUtil.auditExecutionCompleted(executionId, IMWorkflowConstants.EXECUTIONSTATUS_UNDEFINED, "ads.incident_workflow.task_rejected");
			LOGGER.log(Level.INFO, "Failed to add task :: " + executionId);
		}	

		return taskAdded;
	}

	private Boolean addToPool(IMExecuteTemplateAction task) {
		Boolean taskAdded = false;
		try {
			this.imWorkflowThreadpoolExec.execute(task);
			taskAdded = true;			
		}catch(RejectedExecutionException ree) {
			LOGGER.log(Level.INFO, "Task rejected by threadpool");
		}

		return taskAdded;
	}

	/**
	 * Copies the id list under its lock so interruptExecution runs outside the lock; returns true
	 * in every case.
	 */
	public boolean interruptTask(Long templateId, Long userId) {
		boolean isSuccess = true;
		
		LOGGER.log(Level.INFO, "Template :: " + templateId + ". Interrupted by :: " + userId);
		
		if(IMExecutionHandler.templateIdVsExecutionIds.get(templateId) != null) {
			ArrayList<Long> sharedList = IMExecutionHandler.templateIdVsExecutionIds.get(templateId);
			ArrayList<Long> executionIdList;
			synchronized (sharedList) {
				executionIdList = new ArrayList<Long>(sharedList);
			}
			
			for(int i=0; i<executionIdList.size(); i++) {
				IMExecuteTemplateAction task = IMExecutionHandler.executionIdWorkflowHash.get(executionIdList.get(i));
				
				if(task != null && !task.getIsCompleted()) {
					task.interruptExecution();
					
				} else {
					LOGGER.log(Level.INFO, "Unable to interrupt execution, either task is null or task is completed :: " + executionIdList.get(i));
				}
			}
		} else {
			LOGGER.log(Level.INFO, "No active executions found for this templateId");			
		}	
		
		return isSuccess;
	}

	/**
	 * The template's list stays in the table even when emptied; the execution entry is removed
	 * whether or not the template is known.
	 */
	public void removeTask(Long templateId, Long executionId) {		
		LOGGER.log(Level.INFO, "Removing workflow task :: " + executionId);

		if(IMExecutionHandler.templateIdVsExecutionIds.get(templateId) != null) {
			ArrayList<Long> executionIdList = IMExecutionHandler.templateIdVsExecutionIds.get(templateId);

			synchronized (executionIdList) {
				for(int i=0; i<executionIdList.size(); i++) {
					if(executionId.equals(executionIdList.get(i))) {
						executionIdList.remove(i);
						LOGGER.log(Level.FINE, "Removed from execution list.");
					}
				}
			}
		} else {
			LOGGER.log(Level.INFO, "No active executions found for this templateId!!");
		}

		IMExecutionHandler.executionIdWorkflowHash.remove(executionId);
	}

	/**
	 * A new list is stored without locking; later additions lock the existing list.
	 */
	private void addTaskMapping(IMExecuteTemplateAction task, Long executionId, Long templateId) {	
		IMExecutionHandler.executionIdWorkflowHash.put(executionId, task);

		ArrayList<Long> executionIdList = new ArrayList<Long>();		

		// The per-template list is shared; it is mutated in place under its own lock.
		if(IMExecutionHandler.templateIdVsExecutionIds.get(templateId) != null) {
			executionIdList = IMExecutionHandler.templateIdVsExecutionIds.get(templateId);
			synchronized (executionIdList) {
				executionIdList.add(executionId);
			}
		} else {
			executionIdList.add(executionId);
			IMExecutionHandler.templateIdVsExecutionIds.put(templateId, executionIdList);
		}
	}

	/**
	 * True as soon as any registered execution of the template reports it has not completed.
	 */
	public boolean isTemplateExecuting(Long templateId) {
		if(IMExecutionHandler.templateIdVsExecutionIds.get(templateId) != null) {
			ArrayList<Long> executionIdList = IMExecutionHandler.templateIdVsExecutionIds.get(templateId);			

			synchronized (executionIdList) {
				for(int i=0; i<executionIdList.size(); i++) {				
					IMExecuteTemplateAction task = IMExecutionHandler.executionIdWorkflowHash.get(executionIdList.get(i));				

					if(task != null && !task.getIsCompleted()) {					
						return true;
					}
				}
			}
		}
		
		return false;

	}

}
