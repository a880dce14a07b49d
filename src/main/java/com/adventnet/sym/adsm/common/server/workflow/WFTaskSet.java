/*
 * Loads one workflow task set from an ADSMReqMonitorTaskSet row and its ADSMReqMonitorTask rows,
 * wrapping each task row in a WFTask kept in admpTaskList. One init method must run first.
 * initInstantTaskSet sorts the task rows, and initSuccessiveTaskSet builds a formatted time
 * summary from the schedule; both then hand off to the row-based initAdmpTaskSet. After loading,
 * executeTask, executeCVCTask and deleteTask act on a single task id. When the list holds exactly
 * one task they run or remove the whole set instead. updateTaskSetExecutionStatus commits the set
 * and clears its next schedule time once every task reports executed.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFTaskSet
{
	//initial params
	private Long requestId = null;
	/**
	 * Compared with REQUEST_ACCESS_CERTIFICATION_MODE during init and execution, so it must be set
	 * through setRequestMode before initAdmpTaskSet for macro-based task filtering to apply; it is
	 * also copied onto every task when serializing.
	 */
	private Long requestMode = 0L;
	/**
	 * Only read by its getter in this class, so it stays true.
	 */
	private boolean isReqMonitorFlow = true;
	private Long reqMonitorTaskSetId = 1L;
	private Long reqMonitorId = 1L;
	/**
	 * Scheduler key for this set; clearing its next schedule time with a null value is how a
	 * finished or single-task set stops firing.
	 */
	private Long scheduleId = 0L;
	/**
	 * Stays empty unless initSuccessiveTaskSet fills it, and it is copied into each WFTask as that
	 * task is built.
	 */
	private String timeSummary = "";
	/**
	 * Chooses which time-summary helper initSuccessiveTaskSet uses, so it must be set before that
	 * call.
	 */
	private Boolean isCVCRequest = false;
	
	//execution based params
	private HashMap<String, ArrayList<String>> taskGroupUserMap = null;
	/**
	 * Filled from EXECUTION_STATUS by the row-based initAdmpTaskSet; executeAdmpTaskSet compares
	 * it with TASKSET_SCHEDULER_COMMITED to skip sets already run.
	 */
	private Integer executionStatus = null;
	private boolean isExecuted = false;
	/**
	 * Holds one WFTask per task row in iteration order. Its size decides whether execute and
	 * delete act on one task or on the whole set.
	 */
	ArrayList<WFTask> admpTaskList = new ArrayList<>();
	
	//delayed task params
	private boolean isDelayedTask = Boolean.FALSE;
	private Properties delayedTaskProps = null;
    
	
	public void setRequestMode(Long requestMode) {
		this.requestMode = requestMode;
	}
	
	public void initInstantTaskSet(Row r, DataObject dataObject, Long requestId, Long loginId, AdventNetResourceBundle rb) throws Exception
	{
		//ascending sort of ADSMReqMonitorTask by REQ_MONITOR_TASK_ID
		SortColumn sortCol = new SortColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID", true);
		// Sorting ascending by task id makes getRows in initAdmpTaskSet return tasks in id order,
		// which becomes the list order and therefore the execution order.
		dataObject.sortRows("ADSMReqMonitorTask", new SortColumn[] {sortCol});
		this.requestId = requestId;
		initAdmpTaskSet(r, dataObject, loginId, rb);
	}
	
	public void initSuccessiveTaskSet(Row r, DataObject dataObject, Long requestId, Long loginId, AdventNetResourceBundle rb) throws Exception
	{
		this.requestId = requestId;
		this.scheduleId = (Long)r.get("SCHEDULE_ID");
        // Regular time-based sets use the standard summary; additional tasks or CVC requests use
        // the CVC variant.
        if(!AutomationUtil.isAdditionalTask(dataObject) && !isCVCRequest) {
            this.timeSummary = AutomationUtil.getTimeSummaryForTimeBasedTask(this.scheduleId);
        }
        else {
			this.timeSummary = AutomationUtil.getTimeSummaryForTimeBasedTaskForCVC(this.scheduleId);
		}
        // A non-empty summary is parsed with the dd/MM/yyyy HH:mm pattern and re-rendered in the
        // admin login's date format; a ParseException leaves the method before any task is loaded.
        if(this.timeSummary != null && !this.timeSummary.isEmpty()) {
        	Date date = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(this.timeSummary);
    		this.timeSummary = DateTimeUtil.formatDate(date.getTime(), CommonUtil.ADMIN_LOGIN_ID);
        }
        initAdmpTaskSet(r, dataObject, loginId, rb);
	}
	
	/**
	 * IS_EXECUTED is unboxed into a primitive boolean, so the row must carry a non-null value
	 * there.
	 */
	public void initAdmpTaskSet(Row r, DataObject dataObject, Long loginId, AdventNetResourceBundle rb)                                                                                 
	{
		this.reqMonitorTaskSetId = (Long)r.get("REQ_MONITOR_TASKSET_ID");
		this.reqMonitorId = (Long)r.get("REQ_MONITOR_ID");
		this.scheduleId = (Long)r.get("SCHEDULE_ID");
		this.executionStatus = (Integer)r.get("EXECUTION_STATUS");
		this.isExecuted = (Boolean)r.get("IS_EXECUTED");
		
		boolean isMacroBasedTechnician = false;
		String macro = null;
		
		// In access-certification mode, a MACRO entry for this request and login turns on per-task
		// filtering below; without one, every task row is kept.
		if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE))
		{
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			macro = (String)macroHash.get("MACRO");
			if (macro != null)
			{
				isMacroBasedTechnician = true;
			}
		}
		
		try {
			// Selects only the task rows belonging to this task set from the shared data object.
			Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), this.reqMonitorTaskSetId, 0);
			Iterator it = dataObject.getRows("ADSMReqMonitorTask", criteria);

			while (it.hasNext()) {
				Row row = (Row) it.next();
				WFTask admpTask = new WFTask();
				// The time summary and schedule are applied before initAdmpTask reads the row; the
				// request id is set afterwards.
				admpTask.setTimeSummary(this.timeSummary);
				admpTask.setAndCheckIsScheduleTask(this.scheduleId);
				admpTask.initAdmpTask(row, dataObject, rb);
				admpTask.setRequestId(requestId);

				// Tasks that the macro-based technician has no control over are left out of
				// admpTaskList, so later execution and serialization never see them.
				if (isMacroBasedTechnician &&
				        !WFAssigneeMacroHandler.hasTaskControl(macro, requestId, admpTask.reqMonitorTaskId, loginId))
				{
					continue;
				}
				
				this.admpTaskList.add(admpTask);
			}
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed; tasks added before the failure stay in the list.
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a one-task set from the request id alone. The set ids keep their defaults (task set
	 * and monitor 1, schedule 0) and executionStatus stays null.
	 */
	public void initAdmpTaskSet(Long requestId)
	{
		this.requestId = requestId;
		try
		{
			WFTask admpTask = new WFTask();
			admpTask.initAdmpTask(requestId);
			this.admpTaskList.add(admpTask);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when reqMonitorTaskId matches a loaded task. An exception is logged and
	 * the current flag is returned, so true can come back even if the audit insert failed.
	 */
	public boolean deleteTask(Long loginId, Long reqMonitorTaskId, Integer wfStatusId, String comments, AdventNetResourceBundle rb) 
	{
		Long removedTaskId = 0L;
		boolean isDeleted = false;
		try 
		{
			// Single task and taskset scenario
			if (admpTaskList.size() != 1)
			{
				// User wants to delete a single task from the taskset
				for (WFTask admpTask : admpTaskList)
				{
					if (reqMonitorTaskId.compareTo(admpTask.getReqMonitorTaskId()) == 0)
					{
						admpTask.deleteTask();
						removedTaskId = admpTask.getRequestActionId();
						isDeleted = true;
						// Flags the removed task as executed before the completion check at the
						// end of this method.
						admpTask.isExecuted = true;
						break;
					}
				}
			}
			// User wants to delete the full taskset ( single task )
			else
			{
				WFTask admpTask = admpTaskList.get(0);
				if (reqMonitorTaskId.compareTo(admpTask.getReqMonitorTaskId()) == 0)
				{
					removedTaskId = admpTask.getRequestActionId();
					System.out.println("Going to delete the task : " + admpTask.requestActionId);
					// With a single task, the whole set row and its scheduler are removed instead
					// of just the one task.
					deleteTaskSet();
					isDeleted = true;
					SchedulerHandler.deleteScheduler( scheduleId, null );
				}
			}
			
			if (isDeleted)
			{
				// Records an audit row for the removal: the removed task's action id, time,
				// workflow status and the technician name resolved through rb.
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("ADSMReqMonitorRemovedTask");
				row.set("DELETED_TIME", System.currentTimeMillis());
				row.set("REQUEST_ACTION", removedTaskId);
				row.set("REMARKS", "");
				row.set("REQUEST_ID", requestId);
				row.set("WORKFLOW_STATUS", wfStatusId);
				row.set("TECHNICIAN_NAME", rb.getString(WorkFlowUtil.getFullName(loginId)));
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			}
			
			// Runs whether or not anything was deleted. Because it passes a null raised id, no
			// auto-request entries are touched here.
			updateTaskSetExecutionStatus(null, "");
		} 
		catch (Exception ex) 
		{
			System.out.println("Exception occurred while deleting the task. LoginId :  " + loginId);
		}
		
		return isDeleted;
	}
	
	/**
	 * Returns the execution message, or an empty string when no task matches or an exception
	 * occurs.
	 */
	public String executeTask(Long loginId, Long reqMonitorTaskId, String comments, AdventNetResourceBundle rb) 
	{
		String statusMessage = "";
		try 
		{
			Long raisedRequestId = null;
			// Looks up whether this request came from an auto-raised entry; raisedRequestId stays
			// null when the mapping has no row.
			DataObject dataObject1 = CommonUtil.getPersistence().get("AutoRaisedToRequestMap", new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), this.requestId, 0));
			if (dataObject1 != null) {
				Row autoReqRow = dataObject1.getRow("AutoRaisedToRequestMap");
				if (autoReqRow != null) {
					raisedRequestId = (Long) autoReqRow.get("AUTO_RAISED_ID");
				}
			}

			if (admpTaskList.size() != 1) 
			{
				System.out.println("Taskset contains more than one action, so selected task alone going to execute");
				for (WFTask admpTask : admpTaskList) 
				{
					if (reqMonitorTaskId.compareTo(admpTask.getReqMonitorTaskId()) == 0) 
					{

						// The update data object is keyed by REQ_MONITOR_ID, and the chosen task
						// writes its result into it before it is persisted.
						DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(this.getReqMonitorId(), "REQ_MONITOR_ID");
						statusMessage = admpTask.executeWfTask(loginId, updateTaskDetailsDO, rb);
						System.out.println("Statusmessage for execution task is " + statusMessage + " for the selected taskdetailsid : " + reqMonitorTaskId);

						CommonUtil.getPersistence().update(updateTaskDetailsDO);
						break;
					}
				}

				// The set's status is rechecked only when the mapping lookup returned a data
				// object. A null raisedRequestId then just skips the auto-request update.
				if (dataObject1 != null) 
				{
					//To update the Execution status...
					updateTaskSetExecutionStatus(raisedRequestId, statusMessage);
				}

				return statusMessage;
			}

			System.out.println("Taskset contains single action, so going to execute the taskset, "
				+ "and update taskset execution status");
			WFTask admpTask = admpTaskList.get(0);
			if (reqMonitorTaskId.compareTo(admpTask.getReqMonitorTaskId()) == 0) 
			{

				// Single-task path: the whole set runs, which also commits the set row and
				// schedules the next successive set.
				DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(reqMonitorTaskSetId, "REQ_MONITOR_TASKSET_ID");
				statusMessage = executeAdmpTaskSet(requestId, loginId, updateTaskDetailsDO, rb);

				// The scheduler is cleared only for auto-raised requests on this path; otherwise
				// the schedule is left alone here.
				if ((dataObject1 != null) && (raisedRequestId != null)) {
					AutomationUtil.updateAutoRequestEntries(raisedRequestId, statusMessage);
					System.out.println("Taskset contains single action, and execution finished..going to disable "
						+ "the timebased taskset scheduler "); // No I18n
					// disable this scheduler
					SchedulerUtil.updateNextScheduleTime(scheduleId, null);
				}
			}
		} 
		catch (Exception ex) 
		{
			System.out.println("Exception occurred while deleting the task. LoginId :  " + loginId);
		}
		
		return statusMessage;
	}
	
	/**
	 * Acts only on single-task sets. With any other task count, or an unmatched id, nothing runs
	 * and an empty string is returned. A match always clears the schedule and never updates
	 * auto-request entries.
	 */
	public String executeCVCTask(Long loginId, Long reqMonitorTaskId, String comments, AdventNetResourceBundle rb) 
	{
		String statusMessage = "";
		if (admpTaskList.size() == 1) {
			System.out.println("Taskset contains single action, so going to execute the taskset, " + "and update taskset execution status");
			WFTask admpTask = admpTaskList.get(0);
			if (reqMonitorTaskId.compareTo(admpTask.getReqMonitorTaskId()) == 0) 
			{

				DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(reqMonitorTaskSetId, "REQ_MONITOR_TASKSET_ID");
				statusMessage = this.executeAdmpTaskSet(this.requestId, loginId, updateTaskDetailsDO, rb);

				System.out.println("Taskset contains single action, and execution finished..going to disable " + "the timebased taskset scheduler ");
				// disable this scheduler
				SchedulerUtil.updateNextScheduleTime(scheduleId, null);
			}
		}
		return statusMessage;
	}
	
	/**
	 * An empty list counts as all executed because the loop never clears the flag. For example,
	 * tasks flagged true and false leave the set untouched, while true and true commit it.
	 */
	public void updateTaskSetExecutionStatus(Long raisedRequestId, String statusMessage) 
	{
		try 
		{  
			boolean isAllExecuted = true;
			for (WFTask admpTask : admpTaskList) 
			{
			    if (!admpTask.isExecuted()) 
				{
					isAllExecuted = false;
					break;
				}
			}

			System.out.println("Task execution status for all the task is : " + isAllExecuted);
			if (isAllExecuted) 
			{
				DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(reqMonitorTaskSetId, "REQ_MONITOR_TASKSET_ID");
				Row updateTaskSetRow = updateTaskDetailsDO.getFirstRow("ADSMReqMonitorTaskSet");
				updateTaskSetRow.set("EXECUTION_STATUS",WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
				updateTaskSetRow.set("IS_EXECUTED", true);
				updateTaskDetailsDO.updateRow(updateTaskSetRow);
				CommonUtil.getPersistence().update(updateTaskDetailsDO);

				if (raisedRequestId != null)
				{
					AutomationUtil.updateAutoRequestEntries(raisedRequestId, statusMessage);
				}
				System.out.println("All the task associated with this taskset were executed..."
					+ " so going to disable the timebased taskset scheduler" + this.scheduleId);
				SchedulerUtil.updateNextScheduleTime(scheduleId, null);
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes the set row matching this reqMonitorTaskSetId; exceptions go to the caller.
	 */
	public void deleteTaskSet() throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), this.reqMonitorTaskSetId, 0);
		CommonUtil.getPersistence().delete(criteria);  
	}
	
	public String executeAdmpTaskSet(Long requestId, Long loginId, DataObject updateTaskDetailsDO, AdventNetResourceBundle rb) 
	{
		return executeAdmpTaskSet(requestId, loginId, updateTaskDetailsDO, rb, null, null);
	}
	
	/**
	 * Returns an empty string if the set is already committed. Otherwise it runs each
	 * not-yet-executed task in list order and joins their messages with no separator, so "A" then
	 * "B" gives "AB". It then commits the set row in the given data object, persists it and
	 * schedules the successor. Exceptions are printed, and any messages gathered so far are still
	 * returned.
	 */
	public String executeAdmpTaskSet(Long requestId, Long loginId, DataObject updateTaskDetailsDO, AdventNetResourceBundle rb, String moduleName, String authTokenUsed) 
	{
		StringBuilder statusMessage = new StringBuilder();
		System.out.println("TaskSet execution status : " + this.executionStatus + " executed : " + this.isExecuted);
		if (this.executionStatus.compareTo(WorkFlowUtil.TASKSET_SCHEDULER_COMMITED) != 0) 
		{
			try 
			{
				for (WFTask admptask : admpTaskList) 
				{
					if (!admptask.isExecuted()) 
					{
						admptask.setScheduleId(scheduleId);
						// Access-certification runs first update the closing action and remove
						// per-task individual statuses before the task executes.
						if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) 
						{
							WFAccessCertificationHandler.updateClosingAction(scheduleId, admptask.getReqMonitorTaskId(), requestId, rb);
							WFAccessCertificationHandler.deleteIndividualStatus(admptask.getReqMonitorTaskId(), new ArrayList<>());
						}
						String message = admptask.executeWfTask(loginId, updateTaskDetailsDO, rb, moduleName, authTokenUsed);
						statusMessage.append(message);
					}
					// A later task's non-null map replaces an earlier one's; null maps leave the
					// previous value in place.
					if (admptask.getGroupUserMap() != null)
					{
						this.taskGroupUserMap = admptask.getGroupUserMap();
					}
					 
					this.isDelayedTask = admptask.hasDelayedTask();
					this.delayedTaskProps = admptask.getDelayedTaskProps();
				}

				System.out.println("Update Taskset execution status for the tasksetid : " + reqMonitorTaskSetId);
				Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetId, 0);
				// The set row is taken from the caller's data object, so that object must contain
				// this set's ADSMReqMonitorTaskSet row.
				Row updateTaskSetRow = updateTaskDetailsDO.getRow("ADSMReqMonitorTaskSet", criteria);
				updateTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
				updateTaskSetRow.set("IS_EXECUTED", true);
				updateTaskDetailsDO.updateRow(updateTaskSetRow);
				CommonUtil.getPersistence().update(updateTaskDetailsDO);

				// schedule the next successive taskset
				WorkFlowUtil.scheduleNextSuccessiveTask(requestId, (Long) updateTaskSetRow.get("SCHEDULE_ID"), System.currentTimeMillis(), (Long) updateTaskSetRow.get("REQ_MONITOR_ID"));

			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		return statusMessage.toString();
	}
	
	/**
	 * Returns true if any task's action id equals one of five create actions; an empty list gives
	 * false.
	 */
	public boolean isCreateTaskAvailable() 
	{
		for (WFTask admptask : admpTaskList) 
		{
			if (admptask.requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0
				|| admptask.requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
				|| admptask.requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0
				|| admptask.requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
				|| admptask.requestActionId.compareTo(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER) == 0) 
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks only the single action id that isCreateTaskAvailable also includes in its list.
	 */
	public boolean isM365CreateUserTaskAvailable()
	{
		for(WFTask admptask : admpTaskList)
		{
			if(admptask.requestActionId.compareTo(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER)==0)
			{
				return true;
			}
		}
		return false;
	}
	
	public JSONObject serializeToJsonObject() throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("reqMonitorTaskSetId", reqMonitorTaskSetId);
		jsonObject.put("scheduleId", scheduleId);
		jsonObject.put("reqMonitorId", reqMonitorId);
		jsonObject.put("timeSummary", timeSummary);
		jsonObject.put("isExecuted", isExecuted);
		jsonObject.put("executionStatus", executionStatus);
		// Task details are nested under the taskSetArray key.
		jsonObject.put("taskSetArray", getAdmpTaskJSONArray());
		
		return jsonObject;
	}
	
	public JSONArray getAdmpTaskJSONArray() throws Exception
	{
		JSONArray admpTaskArray = new JSONArray();

        for (WFTask admpTask : this.admpTaskList)
        {
        	// Serializing sets requestMode on each task object, so the tasks keep that mode
        	// afterwards.
        	admpTask.setRequestMode(this.requestMode);
        	admpTaskArray.put(admpTask.serializeToJsonObject());
        }

        return admpTaskArray;
	}
	
	public Long getRequestId() {
		return requestId;
	}

	public boolean isReqMonitorFlow() {
		return isReqMonitorFlow;
	}

	public Long getReqMonitorTaskSetId() {
		return reqMonitorTaskSetId;
	}

	public Long getReqMonitorId() {
		return reqMonitorId;
	}
	
	/**
	 * Returns the raw map, which is null until execution has recorded one.
	 */
	public HashMap getTaskGroupUserMap() {
		return taskGroupUserMap;
	}

	public boolean hasDelayedTask() {
		return isDelayedTask;
	}

	public Properties getDelayedTaskProps() {
		return delayedTaskProps;
	}

	public Long getScheduleId() {
		return scheduleId;
	}
	
	public String getTimeSummary() {
		return timeSummary;
	}
	
	public Integer getExecutionStatus() {
		return executionStatus;
	}
	
	public boolean isExecuted() {
		return isExecuted;
	}
	
	/**
	 * Returns the list field itself, so changes made by callers alter this set's tasks.
	 */
	public ArrayList<WFTask> getAdmpTaskList() {
		return admpTaskList;
	}
	
	public Boolean getIsCVCRequest() {
		return isCVCRequest;
	}

	public void setIsCVCRequest(Boolean isCVCRequest) {
		this.isCVCRequest = isCVCRequest;
	}
	
}
