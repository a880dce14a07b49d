/*
 * A flow node that runs one management task on an input row and records its outcome in a
 * FlowState. build reads the task, value map and template ids linked to this node's id; initialize
 * uses them with session details to load the task and its operations and create the input handler;
 * execute merges the previous node's result into the input, preprocesses it and runs the task.
 * Each step reads fields set by the one before, so build, initialize and execute must run in that
 * order.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowTask extends AbstractFlowObject {

    /**
     * Single successor and predecessor, both set by bindNode.
     */
    FlowObject nextObject = null;
    FlowObject previousObject = null;

    public TaskInterface getTask() {
        return task;
    }

    public void setTask(TaskInterface task) {
        this.task = task;
    }

    public TaskInterface task = null;
    JSONObject data = new JSONObject();
    Long taskId = null;
    /**
     * Optional ids read in build; null when the mapping row leaves them empty.
     */
    private Long valueMapId = null;
    private Long templateId = null;
    private Long scheduleId = null;

    public FlowTask(Long id,String name) throws Exception {
        this.id = id;
        this.name = name;
    }
    /**
     * Created in initialize and used by execute, which fails with ERROR if it is still unset.
     */
    private UIInputHandler uiInputHandler;
    public FlowState execute(JSONObject o, FlowState r) {
        try
        {
            // The previous node's last result, when present, is merged into this input row so this
            // task sees attributes it produced.
            Hashtable result = (Hashtable) r.getRecentResult();
            if(result != null)
            {
                  CollectionUtil.hastableToJsonobject(o.getJSONObject("INPUT_ROW"),(Hashtable) result.get("RESULT_ATTRIBUTES"));
                  List<String> returnAttrNames = (List) result.get("ATTRIBUTES");
                  // When the previous task returned a new user principal name, the row's
                  // UserPrincipalName is replaced so this task works on the renamed user.
                  if(returnAttrNames.contains("NewUserPrincipalName"))
                  {
                       o.getJSONObject("INPUT_ROW").put("UserPrincipalName",o.getJSONObject("INPUT_ROW").getString("NewUserPrincipalName"));
                  }
            }
            uiInputHandler.setAccountId(task.getAccountId());
            TaskInputProvider inputProvider = (TaskInputProvider)o.get("INPUT_PROVIDER");
            TaskInputPreprocessor.processData(uiInputHandler,o.getJSONObject("INPUT_ROW"), SubOperationImpl.Type.isCreateType(task.getTaskType()), inputProvider, false, true);
            InputHandlerImpl.fillInputObjectWithParamAliases(o.getJSONObject("INPUT_ROW"),inputProvider.getParamVsAliases());
            // The successor is set before the outcome is known, so the same next object follows
            // success, failure or a duplicate.
            r.setNextFlowObject(nextObject);

            // A duplicate-value error flagged during preprocessing skips the task; a FAILURE
            // result is recorded with empty attributes and the duplicate-prevention status code.
            if(o.has("INPUT_ROW") && o.getJSONObject("INPUT_ROW").has("ERROR_MSG_KEY") && o.getJSONObject("INPUT_ROW").getString("ERROR_MSG_KEY").equals("o365.mgmt.error_msg.duplicate_value_found")){
                r.setState(FlowState.State.FAILURE);
                Hashtable res = new Hashtable();
                res.put("ATTRIBUTES", new ArrayList<>());
                res.put("RESULT_ATTRIBUTES", new Hashtable());
                res.put("SUB_OPERATION_DETAILS", new JSONArray());
                res.put("STATUS", TaskStatus.getStatusCode(TaskStatus.PREVENT_DUPLICATION_FAILURE));
                r.setResult(id,res);
            }else{
                Hashtable res = task.executeOperation(o);
                // The result is tagged with this node's task id and, when the input handler has
                // one, its value map id.
                res.put("TASK_ID",taskId);

            if(uiInputHandler.valueMapId != null)
            {
                res.put("VALUE_MAP_ID",uiInputHandler.valueMapId);
            }
            r.setResult(id,res);
            // SUCCESS and SUCCESS_WITH_DELEGATION_EXCLUSION both count as success; any other
            // status records FAILURE, which FlowState counts among its errors.
            Boolean match = ((int)res.get("STATUS") == TaskStatus.getStatusCode(TaskStatus.SUCCESS) || (int)res.get("STATUS") == TaskStatus.getStatusCode(TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION));

            if(match==Boolean.TRUE)
            {
                r.setState(FlowState.State.SUCCESS);
            } else if(match==Boolean.FALSE) {
                r.setState(FlowState.State.FAILURE);
            }
            else
            {
                r.setState(FlowState.State.DEFAULT);
            }
              }
        } catch(Exception e) {

            // Any exception records ERROR with its message; ERROR adds to none of FlowState's
            // counters.
            r.setError(e);
            r.setState(FlowState.State.ERROR);

            e.printStackTrace();

        }
        return r;
    }

    /**
     * Reads the first O365FlowObjectTaskMap row whose unique flow object id matches this node's
     * id; flowObj is not used.
     */
    public void build(Object flowObj) throws Exception {
        Criteria c = new Criteria(Column.getColumn("O365FlowObjectTaskMap","UNIQUE_FLOW_OBJECT_ID"),getId(),0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("O365FlowObjectTaskMap",c);
        Row r = dataObject.getFirstRow("O365FlowObjectTaskMap");
        taskId = (Long) r.get("TASK_ID");
        if(r.get("TASK_VALUE_ID") != null ){
            valueMapId = (Long) r.get("TASK_VALUE_ID");
        }

        if(r.get("TEMPLATE_ID") != null){
            templateId = (Long) r.get("TEMPLATE_ID");
        }
    }

    /**
     * arg is ignored; the node keeps just one next and one previous object.
     */
    public void bindNode(FlowObject next,FlowObject flowObject,String arg) {
        nextObject = next;
        previousObject = flowObject;
    }

    public FlowObject getPreviousObject() {
        return previousObject;
    }

    /**
     * One element when a successor is bound, otherwise an empty list.
     */
    public ArrayList<FlowObject> getNodeObjects() {
        ArrayList<FlowObject> nodes =new ArrayList();
        if(nextObject!=null)
        {
            nodes.add(nextObject);
        }
        return nodes;
    }

    /**
     * Builds the task description from taskId plus the account, task input, user and tenant ids in
     * sessionInfo, creates this node's input handler and sets the task object on nodeObject.
     * Exceptions are printed and swallowed, so a failure leaves no task assigned by this call.
     */
    public void initialize(Flow flow, FlowObject nodeObject, Long id,JSONObject sessionInfo) {


        try {

            JSONObject task = TaskUtils.getTask(taskId);
            JSONArray operationDetails = TaskUtils.getOperationDetailsForTask(taskId, sessionInfo.getLong("O365_ACCOUNT_ID"), sessionInfo.getLong("USER_ID"));
            task.put("OPERATION_DETAILS",operationDetails);
            task.put("O365_ACCOUNT_ID", sessionInfo.getLong("O365_ACCOUNT_ID"));
            task.put("TASK_INPUT_ID", sessionInfo.getLong("TASK_INPUT_ID"));
            task.put("USER_ID", sessionInfo.getLong("USER_ID"));
            task.put("VTENANT_ID", sessionInfo.getLong("VTENANT_ID"));

            UIInputHandler uiInputHandler = new UIInputHandler(valueMapId,templateId,null);
            this.uiInputHandler = uiInputHandler;
            ((FlowTask) nodeObject).setTask(TaskUtils.getTaskObject(task,uiInputHandler,(O365SessionHandler.SessionInfo) sessionInfo.get("SESSION_INFO")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
