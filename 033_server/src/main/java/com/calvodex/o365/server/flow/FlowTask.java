/*
 * Runs one configured task as a step in a flow and passes its result on to the next step. build
 * reads the task id, the optional value map id and the optional template id from the
 * O365FlowObjectTaskMap row for this object's id. initialize then creates the UIInputHandler and
 * the task object from those ids and from the account and user context of the execution. execute
 * merges the previous step's result attributes into INPUT_ROW, runs the task, stores the result in
 * the FlowState under this id and turns its status into SUCCESS or FAILURE. The calls must come in
 * the order build, initialize, execute.
 */
package com.calvodex.o365.server.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class FlowTask extends AbstractFlowObject {
	public TaskInterface getTask() {
		return task;
	}

	public void setTask(TaskInterface task) {
		this.task = task;
	}

	/**
	 * This is the only successor. getNodeObjects returns it, and execute passes it to the
	 * FlowState as the next step.
	 */
	FlowObject nextObject = null;
	FlowObject previousObject = null;
	public TaskInterface task = null;
	JSONObject data = new JSONObject();
	/**
	 * Filled by build. initialize uses it to load the task, and execute uses it to tag the result
	 * map.
	 */
	Long taskId = null;
	private Long valueMapId = null;
	private Long templateId = null;
	private Long scheduleId = null;

	/**
	 * Created in initialize and read by execute. If execute runs before initialize, the
	 * NullPointerException lands in execute's catch and the state becomes ERROR.
	 */
	private UIInputHandler uiInputHandler;

	public FlowTask(Long id, String name) throws Exception {
		this.id = id;
		this.name = name;
	}

	@Override
	public FlowState execute(JSONObject jsonObject,FlowState flowState) {
		try{
			// The previous step's RESULT_ATTRIBUTES are copied into INPUT_ROW, so an earlier
			// step's outputs become this task's inputs. When there is no earlier result, this step
			// is skipped.
			Hashtable recentResult = (Hashtable) flowState.getRecentResult();
			if(recentResult!=null){
				CollectionUtil.hastableToJsonobject(jsonObject.getJSONObject("INPUT_ROW"),
						(Hashtable) recentResult.get("RESULT_ATTRIBUTES"));
			}
			// The final flag is true when the task type counts as a create type according to
			// SubOperationImpl.Type.
			TaskInputPreprocessor.processData(uiInputHandler,jsonObject.getJSONObject("INPUT_ROW"), SubOperationImpl.Type.isCreateType(task.getTaskType()));
			InputHandlerImpl.fillInputObjectWithParamAliases(jsonObject.getJSONObject("INPUT_ROW"),
					((TaskInputProvider) jsonObject.get("INPUT_PROVIDER")).getParamVsAliases());
			// The successor is set before the task runs, so the flow state already points to it
			// even if executeOperation throws.
			flowState.setNextFlowObject(nextObject);
			Hashtable res = task.executeOperation(jsonObject);
			res.put("TASK_ID", taskId);
			if(uiInputHandler.valueMapId!=null) {
				res.put("VALUE_MAP_ID",uiInputHandler.valueMapId);
			}
			flowState.setResult(id, res);
			// Two status codes count as success, and any other code gives FAILURE. If STATUS is
			// missing, unboxing it throws, and the catch sets ERROR.
			Boolean result = (((int) res.get("STATUS") == TaskStatus.getStatusCode(TaskStatus.SUCCESS))
					|| ((int) res.get("STATUS") == TaskStatus.getStatusCode(TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION)));
			if(result == Boolean.TRUE) {
				flowState.setState(FlowState.State.SUCCESS);
			}else if(result == Boolean.FALSE) {
				flowState.setState(FlowState.State.FAILURE);
			}else {
				flowState.setState(FlowState.State.DEFAULT);
			}
		}catch (Exception e){
			// The exception is kept on the flow state, and the same flowState object is returned
			// in every case.
			flowState.setError(e);
			flowState.setState(FlowState.State.ERROR);
			e.printStackTrace();
		}
		return flowState;
	}

	@Override
	public void build(Object flowObject) throws Exception {
		// 0 is the equality comparator
		Criteria c = new Criteria(Column.getColumn("O365FlowObjectTaskMap", "UNIQUE_FLOW_OBJECT_ID"),getId(), 0);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("O365FlowObjectTaskMap",c);
        Row r = dataObject.getFirstRow("O365FlowObjectTaskMap");
		this.taskId =  (Long) r.get("TASK_ID");
		// TASK_VALUE_ID and TEMPLATE_ID may be null. When they are, the fields stay null and
		// UIInputHandler receives null for them.
		if(r.get("TASK_VALUE_ID")!=null){
			this.valueMapId = (Long) r.get("TASK_VALUE_ID");
		}
		if(r.get("TEMPLATE_ID")!=null){
			this.templateId = (Long) r.get("TEMPLATE_ID");
		}
	}

	@Override
	public void bindNode(FlowObject passcondition,FlowObject source, String node) {
		// The node name is ignored, because a task has only one successor.
		this.nextObject = passcondition;
		this.previousObject = source;
	}

	@Override
	public FlowObject getPreviousObject() {
		return this.previousObject;
	}

	@Override
	public ArrayList<FlowObject> getNodeObjects() {
		ArrayList<FlowObject> nodes = new ArrayList<FlowObject>();
		if(this.nextObject != null) {
			nodes.add(this.nextObject);
		}
		return nodes;
	}

	@Override
	public void initialize(Flow flow,FlowObject nodeObject,Long executionId,JSONObject jsonObject) {
		try{
			JSONObject taskProps = TaskUtils.getTask(taskId);
			// jsonObject must contain O365_ACCOUNT_ID, USER_ID, TASK_INPUT_ID and VTENANT_ID.
			// getLong throws JSONException when one is missing; the exception is only printed, and
			// no task is set.
			taskProps.put("OPERATION_DETAILS", TaskUtils.getOperationDetailsForTask(taskId,Long.valueOf(jsonObject.getLong("O365_ACCOUNT_ID")),Long.valueOf(jsonObject.getLong("USER_ID"))));
			taskProps.put("O365_ACCOUNT_ID", jsonObject.getLong("O365_ACCOUNT_ID"));
			taskProps.put("TASK_INPUT_ID", jsonObject.getLong("TASK_INPUT_ID"));
			taskProps.put("USER_ID", jsonObject.getLong("USER_ID"));
			taskProps.put("VTENANT_ID", jsonObject.getLong("VTENANT_ID"));
			UIInputHandler uiInputHandler=new UIInputHandler(valueMapId,templateId,null);
			this.uiInputHandler = uiInputHandler;
			((FlowTask)nodeObject).setTask(TaskUtils.getTaskObject(taskProps, uiInputHandler, (O365SessionHandler.SessionInfo)jsonObject.get("SESSION_INFO")));
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
