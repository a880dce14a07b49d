/*
 * Holds one configured action: its execution id, input and result objects, grouping ids, an
 * optional module name, a DFS reference name and an optional callback. build() fills in the
 * execution method name and the builder, executor and parser ids from the APFActionExecutions row,
 * while buildQuickAction() looks a row up by method name and creates a fresh input and result.
 * executeProcess() and executeQuickAction() then instantiate the class registered for
 * AMF_ACTION_EXECUTION_SERVICE and call, by reflection, the public method named in
 * actionExecutionMethod. For that reason one of the build methods (or setActionExecutionMethod)
 * must run before either execute call.
 */
package com.calvodex.wsmfw.apf.acf.action;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngine;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

import java.io.Serializable;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class APFActionBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 5L;

    /**
     * Starts at 0 rather than null, so getGroupIndex returns 0 until a caller sets it.
     */
    private Long groupIndex = 0L;
    private Long eventVsActionId = null;
    private Long actionExecutionId = null;
    private String actionExecutionMethod = null;

    private APFActionInput actionInput = null;
    private APFActionResult actionResult = null;

    private Long executableEventGroupId = null;
    private Long executableActionGroupId = null;
    private Long executableActionId = null;
    private String dfsRefName = null;
    private String moduleName = null;
    private APFEventActionCallbackInterface actionCallback = null;

    public APFActionBean() {
    }

    /**
     * None of the constructors sets actionExecutionMethod; build() must run before
     * executeProcess() can find a target method.
     */
    public APFActionBean(Long actionExecutionId,APFActionInput actionInput, APFActionResult actionResult) {
        this.actionExecutionId = actionExecutionId;
        this.actionInput = actionInput;
        this.actionResult = actionResult;
    }
    public APFActionBean(Long actionExecutionId,APFActionInput actionInput, APFActionResult actionResult, APFEventActionCallbackInterface actionCallback) {
        this.actionExecutionId = actionExecutionId;
        this.actionInput = actionInput;
        this.actionResult = actionResult;
        this.actionCallback = actionCallback;
    }
    public APFActionBean(Long eventVsActionId,Long actionExecutionId,APFActionInput actionInput, APFActionResult actionResult) {
        this.eventVsActionId = eventVsActionId;
        this.actionExecutionId = actionExecutionId;
        this.actionInput = actionInput;
        this.actionResult = actionResult;
    }

    public APFActionBean build() throws Exception{
        // build() writes into actionInput, so it must be non-null here; after the no-arg
        // constructor, setActionInput has to come first.
        Row appEntityActionRow = (Row)DBUtil.getRowFromTable("APFActionExecutions","ACTION_EXECUTION_ID",actionExecutionId);
        this.actionExecutionMethod = (String)appEntityActionRow.get("ACTION_EXECUTION_METHOD");
        this.actionInput.setBuilderId((Long)appEntityActionRow.get("BUILDER_ID"));
        this.actionInput.setExecutorId((Long)appEntityActionRow.get("EXECUTOR_ID"));
        this.actionInput.setParserId((Long)appEntityActionRow.get("PARSER_ID"));
        return this;
    }

    public APFActionBean buildQuickAction(boolean isCallbackNeeded) throws Exception{
        // The flag only selects between two fixed method names, "quickCallbackAction" and
        // "quickAction", which are matched against ACTION_EXECUTION_METHOD.
        Row actionExecutionRow = APFActionsUtil.getQuickActionExecutionRow(isCallbackNeeded ? "quickCallbackAction" : "quickAction");
        APFActionInput actionInput= new APFActionInput().buildQuickActionInput(actionExecutionRow);
        APFActionResult actionResult= new APFActionResult();

        // Any input or result set earlier is discarded in favour of the new objects.
        this.actionInput=actionInput;
        this.actionResult = actionResult;
        this.actionExecutionId = (Long)actionExecutionRow.get("ACTION_EXECUTION_ID");
        this.actionExecutionMethod = (String)actionExecutionRow.get("ACTION_EXECUTION_METHOD");
        
        return this;
    }

    public void execute() throws Exception {
        // Hands the whole bean to the engine, so the engine sees the current input, result,
        // callback and ids.
        APFActionEngine.doPreProcess(this);

    }
    public void executeProcess() throws Exception{

        // A new service instance is created through its no-arg constructor on every call.
        // getMethod finds only a public method whose parameters are exactly (APFActionBean), and
        // exceptions thrown inside it arrive wrapped in InvocationTargetException.
        Object classHandler= Class.forName(ObjectFactory.getImplClass("AMF_ACTION_EXECUTION_SERVICE")).newInstance();
        Method method=classHandler.getClass().getMethod(actionExecutionMethod,new Class[]{APFActionBean.class});

        method.invoke(classHandler,new Object[]{this});
    }

    public Object executeQuickAction(JSONObject actionValues) throws Exception{

        // JSONObject.get throws JSONException when REQUEST_ID is absent, so actionValues must
        // carry that key before anything is invoked.
        actionInput.setRequestId(actionValues.get("REQUEST_ID"));
        Object classHandler= Class.forName(ObjectFactory.getImplClass("AMF_ACTION_EXECUTION_SERVICE")).newInstance();
        // Unlike executeProcess, the target here must take (APFActionBean, JSONObject); its return
        // value is passed back as is, and it is null when the target is void.
        Method method=classHandler.getClass().getMethod(actionExecutionMethod,new Class[]{APFActionBean.class,JSONObject.class});

        return method.invoke(classHandler,new Object[]{this,actionValues});
    }

    public void setGroupIndex(Long groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setEventVsActionId(Long eventVsActionId) {
        this.eventVsActionId = eventVsActionId;
    }

    public void setActionExecutionId(Long actionExecutionId) {
        this.actionExecutionId = actionExecutionId;
    }

    public void setActionExecutionMethod(String actionExecutionMethod) {
        this.actionExecutionMethod = actionExecutionMethod;
    }
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
    public void setActionInput(APFActionInput actionInput) {
        this.actionInput = actionInput;
    }

    public void setActionResult(APFActionResult actionResult) {
        this.actionResult = actionResult;
    }
    public void setExecutableEventGroupId(Long executableEventGroupId) {
        this.executableEventGroupId = executableEventGroupId;
    }
    public void setExecutableActionGroupId(Long executableActionGroupId) {
        this.executableActionGroupId = executableActionGroupId;
    }
    public void setDFSRefName(String refName) {
        this.dfsRefName = refName;
    }

    public void setExecutableActionId(Long executableActionId) {
        this.executableActionId = executableActionId;
    }

    public void setActionCallback(APFEventActionCallbackInterface actionCallback) {
        this.actionCallback = actionCallback;
    }

    public Long getGroupIndex() {
        return groupIndex;
    }

    public Long getEventVsActionId() {
        return eventVsActionId;
    }

    public Long getActionExecutionId() {
        return actionExecutionId;
    }

    public String getActionExecutionMethod() {
        return actionExecutionMethod;
    }

    public APFActionInput getActionInput() {
        return actionInput;
    }

    public APFActionResult getActionResult() {
        return actionResult;
    }
    public String getDFSRefName() {
        return dfsRefName;
    }
    public String getModuleName() {
        return moduleName;
    }
    public Long getExecutableEventGroupId() {
        return executableEventGroupId;
    }
    public Long getExecutableActionGroupId() {
        return executableActionGroupId;
    }
    public Long getExecutableActionId() {
        return executableActionId;
    }
    public APFEventActionCallbackInterface getActionCallback() {
        return actionCallback;
    }

    /**
     * Only the result is reset; input, ids and callback keep their values, and actionResult must
     * be non-null.
     */
    public APFActionBean reset(){
        this.actionResult.reset();
        return this;
    }


    @Override
    public APFActionBean clone() throws CloneNotSupportedException {
        // super.clone() copies every field by reference, so input and result are then replaced
        // with their own clone() results. The callback and all other fields stay shared with the
        // original, and both input and result must be non-null or this throws.
        APFActionBean clone=(APFActionBean)super.clone();
        clone.setActionInput(clone.getActionInput().clone());
        clone.setActionResult(clone.getActionResult().clone());

        return clone;

    }

}
