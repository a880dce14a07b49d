/*
 * Queued management task that runs an automation flow over a set of input objects once its
 * sessions are ready. onSessionPrepared starts run on a new thread. run loads the flow, builds the
 * UI input handler and TaskInputProvider, and then either starts a new flow execution (recording
 * its id in O365AutomationHistory) or resumes a stored one for timer tasks. startFlow executes the
 * flow once per input object, and updateCurrentObject turns each flow state into a TaskStatus and
 * records per-object results, audit inputs and delayed-task schedules. afterPolicyExecution always
 * runs afterwards to release the session, complete the job and prune finished tasks from the pool.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.flow.Flow;
import com.calvodex.o365.server.flow.FlowObject;
import com.calvodex.o365.server.flow.FlowState;
import com.calvodex.o365.server.flow.FlowTimer;
import com.calvodex.o365.server.flow.FlowUtil;
import com.calvodex.o365.server.management.input.InputStatusHandler;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.QueueObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomationMgmtTask extends QueueObject implements Runnable
{

	public Long taskId, o365AccountId, vTenantId, userId, flowId, taskInputId;
	public JSONObject taskProps;
	public volatile Boolean isStopping = false;
	public TaskInputProvider inputProvider;
	public UIInputHandler uiInputHandler;
	public Flow flow = null;
	long flowExecutionId;
	private boolean isCompleted = false;
	private InputStatusHandler inputStatusHandler;
	public AutomationJob job = null;
	/**
	 * The schedule id is shared by every paused result in this run, and isPaused records whether
	 * any result paused.
	 */
	private Boolean isPaused = false;
	private Long scheduleId = null;
	/**
	 * True when RESUME_TIMER is set; it selects the resume path in run and the start node in
	 * startFlow.
	 */
	private boolean isTimerTask;

	public AutomationMgmtTask(JSONObject taskProps) throws Exception
	{
		// The parent receives the module key from getModule, the account credential and the
		// session types required by the modules in OPERATION_DETAILS.
		super(getModule(taskProps), true,Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID")),1,TaskUtils.getRequiredSessions(TaskUtils.getRequiredModules(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS"))),Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"))));
		this.userId = taskProps.getLong("USER_ID");
		this.o365AccountId = taskProps.getLong("O365_ACCOUNT_ID");
		this.vTenantId = taskProps.getLong("VTENANT_ID");
		this.taskProps = taskProps;
		this.flowId = taskProps.getLong("FLOW_ID");
		// optLong gives 0 rather than null when AUTOMATION_EXECUTION_ID is missing, so the job
		// always holds an id.
		this.job = new AutomationJob(taskProps.optString("TASK_TITLE", null),this.taskProps.getLong("USER_ID"), this.taskProps.getLong("O365_ACCOUNT_ID"),this.taskId, null, taskProps.optLong("AUTOMATION_EXECUTION_ID"), true);
		this.isTimerTask = taskProps.optBoolean("RESUME_TIMER");
		// The flag is added to the same props object that is later handed to InputStatusHandler.
		taskProps.put("IS_AUTOMATION", true);
	}

	public void onSessionPrepared()
	{
		this.runningStatus = 0;
		this.job.setRunning(true);
		// The flow runs on its own thread so the caller returns immediately.
		Thread t = new Thread(this);
		t.start();
	}

	private void updateFlowExecutionIdToHistory(long automationExecutionId,Long executionId) throws DataAccessException
	{
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
		updateQuery.setUpdateColumn("FLOW_EXECUTION_ID",executionId);
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationExecutionId, 0));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	public void onFailed(Exception ne)
	{
		this.runningStatus = 2;
		this.job.setError(ne.getMessage(),true);
		this.job.completeJob();
		ManagementThreadPool.removeFinishedTasks();
	}

	public int getType()
	{
		return 2;
	}

	public Boolean getCompleted()
	{
		return this.isCompleted;
	}

	/**
	 * taskInputId stays null without TASK_INPUT_ID; for example, 10 objects with 2 not processed
	 * give a total of 10 and an error count starting at 2, and those 2 are then flagged through
	 * updateProcessedFlag.
	 */
	private void setInputProvider(JSONArray operations, List<String> identifiers) throws Exception 
	{
		if(taskProps.has("TASK_INPUT_ID"))
		{
			taskInputId = taskProps.getLong("TASK_INPUT_ID");
		}
		this.inputProvider = new TaskInputProvider(taskInputId);
		this.inputProvider.setDataTable(taskProps.optString("DATA_TABLE_NAME", null));
		this.inputProvider.setOperationDetails(operations);
		this.inputProvider.setIdentifiers(identifiers);
		if(taskProps.has("TIMER_SCHEDULE_ID"))
		{
			this.inputProvider.setTimerCriteria(taskProps.getLong("TIMER_SCHEDULE_ID"));
		}
		this.inputProvider.build();
		this.job.setTotal(inputProvider.getCount());

		Long notProcessedCount = this.inputProvider.getNotProcessedCount();
		this.job.increaseErrorCount(notProcessedCount);
		if(notProcessedCount>0)
		{
			this.inputProvider.updateProcessedFlag();
		}
	}

	private void startFlow() throws Exception
	{
		// A resumed timer task continues from the node following the timer
		if(isTimerTask){
			// Execution restarts at the first node after the timer object named by TIMER_ID, or
			// with a null start object when the timer has no following node.
			ArrayList<FlowObject> nodes = flow.getFlowObject(taskProps.getLong("TIMER_ID")).getNodeObjects();
			if(nodes.size()>0) {
				flow.setStartObject(nodes.get(0));
			}else{
				flow.setStartObject(null);
			}
		}
		// An exception for one object is logged, leaves that object's counters unchanged and does
		// not stop the loop.
		while (this.inputProvider.hasNext()) {
			try {
				JSONObject o = this.inputProvider.next();
				// The provider travels inside the object so flow nodes can reach it.
				o.put("INPUT_PROVIDER", this.inputProvider);
				FlowState state = this.flow.execute(o);
				DataSourceConstants.logger.log(Level.FINE, "Flow executed for flow id: " + flowId + "account id: " + o365AccountId + " with state " + state.getState().name() + " and errors " + state.getErrors());
				ArrayList result = state.getResult();
				// FUTURE means the flow stopped at a timer, so the current object is cast to
				// FlowTimer for its schedule id, and the object counts as waiting rather than as a
				// success or an error.
				if(state.getState().equals(FlowState.State.FUTURE)){
					Long timerId = ((FlowTimer)state.getCurrentFlowObject()).getScheduleId();
					this.updateCurrentObject(result, true, o, uiInputHandler,timerId,state);
					this.job.increaseWaitingCount();
				}
				else {
					this.updateCurrentObject(result, true, o, uiInputHandler,null,state);
					if(state.getErrors() > 0){
						this.job.increaseErrorCount();
					}
					else{
						this.job.increaseSuccessCount();
					}
				}
			} catch (Exception e) {
				DataSourceConstants.logger.log(Level.INFO, "", e);
			}
		}
	}

	public void updateCurrentObject(ArrayList results, boolean isProcess, JSONObject o, UIInputHandler uiInputHandler,Long timerId,FlowState flowState)
	{
		JSONArray l = new JSONArray();
		FlowState.State state = flowState.getState();
		// FUTURE and PAUSE map to PAUSE; SUCCESS and END map to FAILURE when errors were counted
		// (END with 2 errors gives FAILURE) and to SUCCESS otherwise; START maps to NOT_PROCESSED;
		// FAILURE and TERMINATE map to FAILURE; ERROR and any other state stay ERROR.
		TaskStatus taskStatus = TaskStatus.ERROR;
		switch(state)
		{
			case FUTURE:
				taskStatus = TaskStatus.PAUSE;
				break;
			case ERROR:
				taskStatus = TaskStatus.ERROR;
				break;
			case SUCCESS:
			case END:
				if(flowState.getErrors() > 0){
					taskStatus = TaskStatus.FAILURE;
				}
				else{
					taskStatus = TaskStatus.SUCCESS;
				}
				break;
			case START:
				taskStatus = TaskStatus.NOT_PROCESSED;
				break;
			case PAUSE:
				taskStatus = TaskStatus.PAUSE;
				break;
			case FAILURE:
			case TERMINATE:
				taskStatus = TaskStatus.FAILURE;
				break;
		}
		int status = TaskStatus.getStatusCode(taskStatus);
		try
		{
			Hashtable attribs = new Hashtable();
			ArrayList attributes = new ArrayList();
			// putAll overwrites, so resultAll keeps the last value per key; the RESULT_ATTRIBUTES
			// used for the data tables come from the last result that carried them.
			Hashtable resultAll = new Hashtable();
			HashMap<String,String> uiInputsForAudit = new HashMap();
			for (int i = 0; i < results.size(); i++) {
				Hashtable result = (Hashtable)results.get(i);
				resultAll.putAll(result);
				JSONArray extendedProps = (JSONArray)result.get("SUB_OPERATION_DETAILS");
				Hashtable resultAttributes = (Hashtable)result.get("RESULT_ATTRIBUTES");
				ArrayList attributes1 = (ArrayList)result.get("ATTRIBUTES");
				if (attributes1 != null) {
					attributes.addAll(attributes1);
				}
				if (resultAttributes != null) {
					attribs.putAll(resultAttributes);
				}
				// The first paused result creates a single delayed task whose id is reused for the
				// rest of the run. Because status is local, PENDING_DELAYED_TASK then applies to
				// this result and to all later results of the same object.
				if ((result.get("STATUS") != null) && (((Integer)result.get("STATUS")).intValue() == TaskStatus.getStatusCode(TaskStatus.PAUSE))) {
					if (scheduleId == null) {
						scheduleId = DelayTaskUtil.createDelayedTask(null, (Long)result.get("TASK_ID"), (Long)result.get("VALUE_MAP_ID"), this.inputProvider.taskInputId, uiInputHandler.templateId, o365AccountId, null);
					}
					status = TaskStatus.getStatusCode(TaskStatus.PENDING_DELAYED_TASK);
					isPaused = true;
				}
				if(state.equals(FlowState.State.FUTURE) && timerId != null){
					this.inputProvider.updateCurrentObjectFutureState(l,TaskStatus.getStatusCode(TaskStatus.FUTURE),timerId);
				}
				boolean isDelayedObject = status == TaskStatus.getStatusCode(TaskStatus.PENDING_DELAYED_TASK);
				// The schedule id is passed only for objects pending a delayed task.
				this.inputProvider.updateCurrentObjectState(isProcess, extendedProps, status, (Long)result.get("TASK_ID"),timerId,isDelayedObject ? scheduleId : null);
				HashMap<String,String> uiInputsForAuditFromResult = (HashMap<String,String>) result.get("UI_INPUTS_FOR_AUDIT");
				if(uiInputsForAuditFromResult != null)
				{
					uiInputsForAudit.putAll(uiInputsForAuditFromResult);
				}
			}
			// After the loop, one status record is written per input object, using the merged
			// attributes and the final status.
			this.inputStatusHandler.addInputStatus(this.inputProvider.getCurrentObject(), attribs, o, status, attributes, null, uiInputHandler.getUIElements());
			this.inputProvider.updateCurrentObjectToDataTables((Hashtable)resultAll.get("RESULT_ATTRIBUTES"));
		}
		catch(Exception e)
		{
			DataSourceConstants.logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	public Long getFlowExecutionId()
	{
		return this.flow.getExecutionId();
	}

	public void run()
	{
		try
		{
			this.flow = FlowUtil.getFlowById(this.flowId);
			uiInputHandler = new UIInputHandler(taskProps.has("VALUE_MAP_ID") ? taskProps.getLong("VALUE_MAP_ID") : null, taskProps.has("TEMPLATE_ID")?taskProps.getLong("TEMPLATE_ID") : null,userId);
			this.setInputProvider(taskProps.getJSONArray("OPERATION_DETAILS"), (List) taskProps.get("OBJECT_IDENTIFIERS"));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("SESSION_INFO",sessionInfo);
			jsonObject.put("TASK_INPUT_ID",taskInputId);
			jsonObject.put("USER_ID",userId);
			jsonObject.put("O365_ACCOUNT_ID",o365AccountId);
			jsonObject.put("VTENANT_ID",vTenantId);
			// A fresh run initializes a new execution and stores its id in the history row. A
			// timer run instead reuses the stored FLOW_EXECUTION_ID and passes SKIP_TIMER_CREATION
			// and the existing timer schedules to resume.
			if(!isTimerTask){
				flow.initialize(jsonObject);
				updateFlowExecutionIdToHistory(taskProps.getLong("AUTOMATION_EXECUTION_ID"),flow.getExecutionId());
			}else{
				jsonObject.put("FLOW_EXECUTION_ID",taskProps.getLong("FLOW_EXECUTION_ID"));
				jsonObject.put("SKIP_TIMER_CREATION",true);
				HashMap timerScheuleMap = FlowUtil.getTimerSchedules(taskProps.getLong("FLOW_EXECUTION_ID"));
				jsonObject.put("TIMER_SCHEDULES",(Object) timerScheuleMap);
				flow.resume(taskProps.getLong("FLOW_EXECUTION_ID"),jsonObject);
			}
			// This must exist before startFlow, because updateCurrentObject writes through it.
			inputStatusHandler = new InputStatusHandler(taskProps,userId);
			this.startFlow();
			DataSourceConstants.logger.log(Level.INFO,"Completed automation policy");
			if(!isPaused && scheduleId != null){
				try{
					DelayTaskUtil.enableDisableSchedule(scheduleId,false);
				}catch(Exception e)
				{
					DataSourceConstants.logger.log(Level.INFO,e.getMessage(),e);
				}

			}
		}
		catch(Exception e)
		{
			DataSourceConstants.logger.log(Level.SEVERE, "Exception while running automation management task thread.", e);
			// The job is marked as failed here, but finally still completes it.
			this.job.setError(e.getMessage(),true);
		}
		finally
		{
			afterPolicyExecution();
		}
	}
	
	private void afterPolicyExecution()
	{
		// This runs from finally, so the session is released whether the flow succeeded or threw.
		sessionInfo.releaseSession();
		this.isCompleted = true;
		this.job.completeJob();
		ManagementThreadPool.removeFinishedTasks();
	}
	
	private static String getModule(JSONObject taskProps) throws Exception
	{
		String module = "MANAGEMENT";
		O365CredentialProvider.O365Credential credential = Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"));
		O365SessionHandler.SessionType[] requiredSessions = TaskUtils.getRequiredSessions(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS")),credential);
		// The key is the module name plus the credential's maximum session count for the first
		// required session type; for example, a maximum of 3 gives "MANAGEMENT_3", and a null
		// credential gives plain "MANAGEMENT".
		return credential!=null?module+"_"+credential.getMaxSessionCount(requiredSessions[0]):module;
	}

	@Override
	public int getRunningCount()
	{
		// The running count is scoped to this job's account.
		return ManagementThreadPool.getRunningCount(this.job.getAccountId());
	}
}
