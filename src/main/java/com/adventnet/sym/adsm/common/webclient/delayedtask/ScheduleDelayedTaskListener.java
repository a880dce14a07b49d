/*
 * Base for delayed-task listeners. executeTask loads the task's stored inputs and hands them to a
 * background thread. That thread opens audit records, calls the subclass's execute, then records
 * the outcome and persists the audit. Subclasses report through setExecutionStatus and
 * setStatusMessage and append rows to auditPropList, and isCompleted and getExecutionStatus expose
 * the result once the thread finishes.
 */
package com.adventnet.sym.adsm.common.webclient.delayedtask;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.delayedtask.IDelayedTaskListener;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

/** 
 * Abstract class with method executeTask to implement Scheduler DelayedTaskListener 
 */
public abstract class ScheduleDelayedTaskListener implements IDelayedTaskListener {

	/**
	 * Stays false until a subclass reports success, so a task that throws reads as failed.
	 */
	private boolean execStatus = false;
	/**
	 * Reset at the start of each run and set only after execute and the audit status are recorded;
	 * an exception thrown earlier leaves it false.
	 */
	protected boolean isCompleted = false;
	/**
	 * Treated as a resource key: run passes it to rb.getString for the audit error message.
	 */
	private String statusMessage = "";
	/**
	 * Rows appended by the subclasses' audit builders and handed to their audit calls.
	 */
	ArrayList auditPropList = new ArrayList();
	HashMap taskDetails = new HashMap();
	protected static Logger logger = Logger.getLogger("WFLogger");

	public boolean getExecutionStatus() {
		return execStatus;
	}

	public void setStatusMessage(String statusMessage){
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage(){
		return this.statusMessage;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	/**
	 * No-op default; subclasses override it to do the work and set the status and message.
	 */
	protected void execute(Properties taskProp, HashMap taskDetails, Long loginId,AdventNetResourceBundle rb, Hashtable audit_info,DataObject auditDataObj) {
	}

	public void setExecutionStatus(boolean execStatus) {
		this.execStatus = execStatus;
	}

	/**
	 * Loads the input details of the given delayed task and runs it on a separate thread.
	 * @param taskProp Properties
	 * @param loginId Long
	 * @param delayedTaskId Long
	 * @param rb AdventNetResourceBundle
	 */
	public void executeTask ( Properties taskProp , Long loginId, Long delayedTaskId, AdventNetResourceBundle rb ) {
		// Loaded on the calling thread. The Thread.start that follows makes this assignment
		// visible to run.
		taskDetails = DelayedSchedulerUtil.getInputDetails(delayedTaskId);
		TaskExecuteAction action = new TaskExecuteAction (taskProp, loginId, delayedTaskId, rb );
		action.start();
	}

	protected class TaskExecuteAction extends Thread {

		private Properties taskProp = null;
		private Long loginId = null;
		private Long delayedTaskId = null;
		private AdventNetResourceBundle rb = null;

		public TaskExecuteAction ( Properties taskProp, Long loginId, Long delayedTaskId , AdventNetResourceBundle rb ) {
			this.delayedTaskId = delayedTaskId;
			this.loginId = loginId;
			this.taskProp = taskProp;
			this.rb = rb;
			super.setName("ScheduleDelayedTaskActionThread");
		}

		@Override
		public void run() {
			isCompleted = false;
			try {
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				String hostId = System.getProperty("user.name");
				Long actionId = (Long) taskProp.get("ACTION_ID");
				// Opens the audit entry; the task and subtask names in taskProp are resource keys,
				// resolved here.
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, actionId, rb.getString((String)taskProp.get("SUB_TASK_NAME")),
						rb.getString((String)taskProp.get("TASK_NAME")), null, auditDataObj, rb,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt"));

				Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, (String)taskProp.get("OBJECT_NAME"),
						(String)taskProp.get("DOMAIN_NAME"), auditDataObj);
				Hashtable audit_info = new Hashtable();
				audit_info.put("object_id", object_id);
				execute ( taskProp, taskDetails, loginId, rb, audit_info , auditDataObj );
				// statusMessage is read only after execute returns, so the message the subclass
				// set is what gets audited.
				audit_info.put("error_msg",rb.getString(statusMessage));
				HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
				// Marked complete before the audit is persisted, so completion does not wait on
				// the update.
				isCompleted = true;
				CommonUtil.getPersistence().update(auditDataObj);
			} catch (Exception ex) {
				// Failures are only printed; if one happens before the line above, isCompleted
				// stays false.
				ex.printStackTrace();
			}
		}
	}
}
