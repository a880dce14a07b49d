/*
 * Models one task of a task set: an action id, its priority, the owning set, the linked form
 * component and a list of AdmpInput values. A task is built either from client JSON, through three
 * constructors that differ in HTML sanitizing, template checks and domain-specific defaults, or
 * from stored rows through init. It is written back as ADSMTaskSetDetails and ADSMTaskInputDetails
 * rows by addAdmpTaskRow, or as JSON by serializeToJsonObject. When a request runs,
 * addAdmpTaskHistoryRow records an ADSMReqMonitorTask row and then either imports data for create
 * and modify actions or lists the selected objects. The inputList field is shared by all these
 * paths, and addAdmpTaskHistoryRow appends to it.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.GroupAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.SelectContainer;
import com.adventnet.sym.adsm.common.server.layout.component.TemplateSelection;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This Class represents each task of an AdmpTaskSet
 */
public class AdmpTask{

    public void setAdTaskDetailsId(Long adTaskDetailsId) {
        this.adTaskDetailsId = adTaskDetailsId;
    }

    /**
     * Action id, compared with the WorkFlowUtil action constants and with
     * AutomationActions.WF_ACTION_ID; it is -1 after the no-argument constructor.
     */
    private Long taskId = null;
    private Long taskSetId = null;
    private String taskName = "";
    public String getTaskName() {
        return this.taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    /**
     * The default of 1 stays in place when the third JSON constructor is used, because that
     * constructor never reads "priority".
     */
    private Integer priority = 1;
    /**
     * In the third constructor this flag decides whether inputs come from the data provider class
     * named below or from "fieldValues".
     */
    private boolean isDomainSpecificField = false;
    private String domainSpecificDataProviderClass = "";
    /**
     * Key of this task's ADSMTaskInputDetails rows; init and updateTaskInputDetails filter and
     * delete by it.
     */
    private Long adTaskDetailsId= null;
    private Long componentId = null;
    private String commitListenerClassName = null;
    /**
     * Stays null in the first two JSON constructors if a required key fails before the list is
     * created there.
     */
    ArrayList<AdmpInput> inputList=null;
    private Integer subCategory = null;
    private String subCategoryName = null;

    private   Long autoReqResultId = null;
    private UniqueValueHolder uvhHolderForTaskDetailsId = null;
    /**
     * Fixed value written to JSON as "moduleName"; no constructor reads it back.
     */
    private String moduleName = "AutomationPolicy";

    /**
     * Generated id of the history row created by addAdmpTaskHistoryRow; null until that call
     * succeeds.
     */
    private Long reqMonitorTaskId = null;

    /**
     * Only the first JSON constructor assigns it, so it is 0 for tasks built any other way.
     */
    private Long loginId = 0L;

    /**
     * -1 marks componentId and taskId as unset, and the empty list lets loops and add calls run
     * without null checks.
     */
    public AdmpTask() {
        this.componentId = -1L;
        this.taskId = -1L;
        this.inputList=new ArrayList<>();
    }

    public Long getTaskSetId() {
        return taskSetId;
    }

    public void setTaskSetId(Long taskSetId) {
        this.taskSetId = taskSetId;
    }

    public AdmpTask(JSONObject admpTaskJson, Long loginId, AdventNetResourceBundle rb) {
        try {
            // Assigned first so the orchestration template check below can use it.
            this.loginId = loginId;
            // Each getLong, getInt and getBoolean throws JSONException when its key is missing or
            // not convertible. The catch then leaves later fields at their defaults and inputList
            // null, since the list is only created after these reads.
            this.taskId = admpTaskJson.getLong("taskId");
            this.taskSetId = admpTaskJson.getLong("taskSetId");
            this.adTaskDetailsId = admpTaskJson.getLong("taskDetailsId");
            this.componentId = admpTaskJson.getLong("componentId");
            this.priority = admpTaskJson.getInt("priority");
            this.isDomainSpecificField = admpTaskJson.getBoolean("isDomainSpecificField");
            if(admpTaskJson.has("domainSpecificDataProviderClass")) {
                this.domainSpecificDataProviderClass = admpTaskJson.getString("domainSpecificDataProviderClass");
            }

            this.inputList=new ArrayList<>();
            if(admpTaskJson.has("fieldValues")) {
                JSONArray inputJson = admpTaskJson.getJSONArray("fieldValues");
                for(int i=0; i<inputJson.length(); i++) {
                    AdmpInput admpInput = new AdmpInput(inputJson.getJSONObject(i));
                    // Only the "InsideMessage" option of the "IsSendAutoReply" input is passed
                    // through CommonUtil.checkAndSanitizeHTML, and the cleaned text replaces the
                    // option value in place before the input is stored.
                    if (admpInput.getName().equals("IsSendAutoReply")){
                        for( FcOption fcOption : admpInput.getMultipleInput()){
                            if ( fcOption.getLabel().equals("InsideMessage")){
                                fcOption.setValue(CommonUtil.checkAndSanitizeHTML(fcOption.getValue()));
                            }
                        }
                    }
                    if (admpInput.getName().equals("orchestration")) {
                        ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                        // The templates this login may use are fetched and parsed per
                        // orchestration input; the keys of the resulting object are the allowed
                        // template values.
                        String jsonString = FcTemplateAuthorization.getAllAuthorizedTemplates(loginId, rb, false);
                        JSONObject layoutJsonObject = new JSONObject(jsonString);
                        for (int j=0; j < inputsList.size(); j++) {
                            FcOption input = inputsList.get(j);
                            String inputValue = input.getValue();
                            // Every option value must be a key of that object. For example,
                            // options "12" and "15" against keys {"12"} fail on "15". The
                            // exception is caught below, so this input and every later one in
                            // fieldValues are left out, while earlier inputs stay in inputList.
                            if (!layoutJsonObject.has(inputValue)) {
                                throw new Exception("invalid orchestration template");
                            }
                        }
                    }
                    this.inputList.add(admpInput);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing and sanitizing as the login-aware constructor, but orchestration inputs are not
     * checked against authorized templates, and only JSONException is caught.
     */
    public AdmpTask(JSONObject admpTaskJson){
        try {
            this.taskId = admpTaskJson.getLong("taskId");
            this.taskSetId = admpTaskJson.getLong("taskSetId");
            this.adTaskDetailsId = admpTaskJson.getLong("taskDetailsId");
            this.componentId = admpTaskJson.getLong("componentId");
            this.priority = admpTaskJson.getInt("priority");
            this.isDomainSpecificField = admpTaskJson.getBoolean("isDomainSpecificField");
            if(admpTaskJson.has("domainSpecificDataProviderClass")) {
                this.domainSpecificDataProviderClass = admpTaskJson.getString("domainSpecificDataProviderClass");
            }

            this.inputList=new ArrayList<>();
            if(admpTaskJson.has("fieldValues")) {
                JSONArray inputJson = admpTaskJson.getJSONArray("fieldValues");
                for (int i = 0; i < inputJson.length(); i++) {
                    AdmpInput admpInput = new AdmpInput(inputJson.getJSONObject(i));
                    if (admpInput.getName().equals("IsSendAutoReply")) {
                        for (FcOption fcOption : admpInput.getMultipleInput()) {
                            if (fcOption.getLabel().equals("InsideMessage")) {
                                fcOption.setValue(CommonUtil.checkAndSanitizeHTML(fcOption.getValue()));
                            }
                        }
                    }
                    this.inputList.add(admpInput);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Priority is not read here and no HTML sanitizing is done; the "isWorkFlowMode" key is read
     * only on the domain-specific path.
     */
    public AdmpTask(JSONObject admpTaskJson, String domainName,
                            AdventNetResourceBundle rb, Long loginId){
        try {
            this.taskId = admpTaskJson.getLong("taskId");
            this.taskSetId = admpTaskJson.getLong("taskSetId");
            this.adTaskDetailsId = admpTaskJson.getLong("taskDetailsId");
            this.componentId = admpTaskJson.getLong("componentId");
            this.isDomainSpecificField = admpTaskJson.getBoolean("isDomainSpecificField");
            this.inputList = new ArrayList<>();
            // On this path "fieldValues" is ignored and the inputs come from the component's
            // default values.
            if(this.isDomainSpecificField) {
                this.domainSpecificDataProviderClass = admpTaskJson.getString("domainSpecificDataProviderClass");
                try {
                    // getComponentDetails returns an empty object when no component row is found;
                    // getString then throws JSONException, caught by the outer catch, and
                    // inputList stays empty.
                    JSONObject componentJsonObj = getComponentDetails(this.componentId);
                    String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
                    Class componentProviderClass = Class.forName(providerClassName);

                    IComponent iComponent = (IComponent) componentProviderClass.newInstance();
                    // For component ids 103, 106 and 107 the instance is cast to the named type
                    // and given this task id. A mismatched class throws ClassCastException, which
                    // none of these catches handle, so it reaches the caller.
                    if (this.componentId == 103) {
                        TemplateSelection templateSelection = (TemplateSelection) iComponent;
                        templateSelection.setTemplateCategoryId(this.taskId);
                    } else if (this.componentId == 106) {
                        GroupAttribute groupAttribute = (GroupAttribute) iComponent;
                        groupAttribute.setGroupWFActionId(this.taskId);
                    } else if (this.componentId == 107) {
                        SelectContainer selectContainer = (SelectContainer) iComponent;
                        selectContainer.setActionId(this.taskId);
                    }
                    Class domainSpecificDataProviderClass = Class.forName(this.domainSpecificDataProviderClass);
                    IDataProvider iDataProvider = (IDataProvider) domainSpecificDataProviderClass.newInstance();
                    // The provider values are built for this login and domain, with
                    // "isWorkFlowMode" added (false when absent) before the provider fills the
                    // component's defaults.
                    Hashtable dpvalues = FcLayoutUtil.getDPValues(loginId, domainName, rb);
                    Boolean isWorkFlowMode = false;
                    if (admpTaskJson.has("isWorkFlowMode")) {
                        isWorkFlowMode = admpTaskJson.getBoolean("isWorkFlowMode");
                    }
                    dpvalues.put("isWorkFlowMode", isWorkFlowMode);
                    iDataProvider.setDefaultValue(dpvalues, iComponent, this.componentId.intValue(), domainName, rb, loginId);
                    ArrayList<AdmpInput> admpInputList = iComponent.getAdmpInputList();
                    // The component's list replaces inputList. If either class cannot be loaded or
                    // instantiated, the empty list created above is kept.
                    this.inputList = admpInputList;

                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            } else {
                // Inputs are copied as given, with no HTML sanitizing and no template check.
                if(admpTaskJson.has("fieldValues") ) {
                    JSONArray inputJson = admpTaskJson.getJSONArray("fieldValues");
                    for (int i = 0; i < inputJson.length(); i++) {
                        AdmpInput admpInput = new AdmpInput(inputJson.getJSONObject(i));
                        this.inputList.add(admpInput);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Like the similar checks below, this is true only when taskId equals its WorkFlowUtil
     * constant. Long.equals compares values, so ids boxed from rows or JSON still match.
     */
    public boolean isCreateUserTaskAvailable() {
        boolean isCreateUser = false;
        if(taskId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)) {
            isCreateUser = true;
        }
        return isCreateUser;
    }
    public boolean isModifyUserTaskAvailable() {
        boolean isModifyUser = false;
        if(taskId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
            isModifyUser = true;
        }
        return isModifyUser;
    }
    public boolean isCreateComputerTaskAvailable() {
        boolean isCreateComputer = false;
        if(taskId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)) {
            isCreateComputer = true;
        }
        return isCreateComputer;
    }
    public boolean isCreateContactTaskAvailable() {
        boolean isCreateContact = false;
        if(taskId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)) {
            isCreateContact = true;
        }
        return isCreateContact;
    }
    public boolean isCreateGroupTaskAvailable() {
        boolean isCreateGroup = false;
        if(taskId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)) {
            isCreateGroup = true;
        }
        return isCreateGroup;
    }

    public boolean isModifyPhotoTaskAvailable() {
        boolean isModifyPhoto = false;
        if(taskId.equals(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID)) {
            isModifyPhoto = true;
        }
        return isModifyPhoto;
    }

    /**
     * Only the modify-user-attributes action is handled; any other task id does nothing. The
     * delete runs at once through persistence, while the new rows are only added to dataObject and
     * stored when the caller commits it.
     */
    public void updateTaskInputDetails(JSONObject inputDetails, DataObject dataObject) throws Exception {
        if(taskId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)){

            Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMTaskInputDetails", "ADTASK_DETAILS_ID"), adTaskDetailsId,0);
            CommonUtil.getPersistence().delete(deleteCriteria);

            // One parent row marked multiple-value holds "modifyUserAttributes", and each key of
            // inputDetails becomes a child row. For example, {"title":"Lead"} gives one child with
            // CLIENT_VALUE "title" and SERVER_VALUE "Lead".
            Row inputRow = new Row("ADSMTaskInputDetails");
            inputRow.set("ADTASK_DETAILS_ID",adTaskDetailsId);
            inputRow.set("VARIABLE_NAME","modifyUserAttributes");
            inputRow.set("IS_MULTIPLE_VALUE",true);
            dataObject.addRow(inputRow);

            Iterator inputKeys = inputDetails.keys();
            while(inputKeys.hasNext()){
                String key = (String) inputKeys.next();
                Row multiInputRow = new Row("ADSMTaskMultipleInputDetails");
                // Children are linked through TASK_SINGLE_INPUT_ID, set from the parent row's
                // ADTASK_DETAILS_ID value.
                multiInputRow.set("TASK_SINGLE_INPUT_ID",inputRow.get("ADTASK_DETAILS_ID"));
                multiInputRow.set("CLIENT_VALUE",key);
                multiInputRow.set("SERVER_VALUE",inputDetails.getString(key));
                dataObject.addRow(multiInputRow);

            }
        }
    }
    /**
     * Returns an object with the single key taskId.toString() mapped to true when taskId is among
     * actionIds, and an empty object otherwise. For example, taskId 5 with actionIds {3,5} gives
     * {"5":true}; duplicate ids just rewrite the same key.
     */
    public JSONObject isTaskAvailable(Long[] actionIds){
        boolean isCreateUser = false;
        JSONObject jsonObject = new JSONObject();
        for(Long requestActionId : actionIds){
            try {
                if (taskId.equals(requestActionId)) {
                    isCreateUser = true;
                    jsonObject.put(taskId.toString(), isCreateUser);
                }
            }catch (org.json.JSONException e){

            }
        }
        return jsonObject;
    }
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getAdTaskDetailsId() {
        return adTaskDetailsId;
    }

    public Long getComponentId() {
        return componentId;
    }

    /**
     * Reads the FcComponents row with this id and returns its DATA_PROVIDER_CLASS and
     * LAYOUTDATA_TABLE_NAME. It returns an empty object when nothing matches or the lookup throws,
     * so callers must handle the missing keys.
     */
    public static JSONObject getComponentDetails(Long componentId) {
        Criteria cri = null;
        JSONObject componentJsonObj = new JSONObject();
        try{
            cri = new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), componentId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("FcComponents", cri);
            if(!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("FcComponents");
                componentJsonObj.put("DATA_PROVIDER_CLASS", (String) r.get("DATA_PROVIDER_CLASS"));
                componentJsonObj.put("LAYOUTDATA_TABLE_NAME", (String) r.get("LAYOUTDATA_TABLE_NAME"));
            }
        }catch(DataAccessException e1) {
            e1.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return componentJsonObj;
    }

    /**
     * Rebuilds the task from an ADSMTaskSetDetails row, looks up the action metadata in the
     * database, and takes the inputs from the given dataObject.
     */
    public void init(Row row, DataObject dataObject,AdventNetResourceBundle rb){
        this.taskId =(Long) row.get("ADTASK_ID");
        this.taskSetId = (Long) row.get("ADTASK_SET_ID");
        this.priority =(Integer) row.get("PRIORITY");
        this.adTaskDetailsId = (Long) row.get("ADTASK_DETAILS_ID");
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // AutomationActions is joined to ADSMWorkFlowActions on WF_ACTION_ID and to
            // ADSMRequestSubCategory on SUB_CATEGORY, so one query filtered on this task id yields
            // the component, commit listener, name and sub-category.
            query.addJoin(new Join("AutomationActions", "ADSMWorkFlowActions", new String[] {"WF_ACTION_ID"}, new String[] {"WF_ACTION_ID"},2));
            query.addJoin(new Join("AutomationActions", "ADSMRequestSubCategory", new String[] {"SUB_CATEGORY"}, new String[] {"SUB_CATEGORY"},2));
            query.setCriteria(new Criteria(Column.getColumn("AutomationActions", "WF_ACTION_ID"), this.taskId, 0));
            DataObject actionDataObject = CommonUtil.getPersistence().get(query);
            // When no action row matches, these fields keep their earlier values, such as taskName
            // "" and componentId -1 from the no-argument constructor.
            if(!actionDataObject.isEmpty()) {
                Row actionRow = actionDataObject.getFirstRow("AutomationActions");
                this.componentId = (Long)actionRow.get("COMPONENT_ID");
                this.isDomainSpecificField =  (Boolean) actionRow.get("IS_DOMAIN_SPECIFIC_FIELD");
                this.domainSpecificDataProviderClass = (String) actionRow.get("DOMAIN_SPECIFIC_DP_CLASS");
                this.subCategory = (Integer) actionRow.get("SUB_CATEGORY");
                Row actionDetailsRow =actionDataObject.getFirstRow("ADSMWorkFlowActions");
                this.commitListenerClassName = (String)actionDetailsRow.get("CLASS_NAME");
                // WF_ACTION_NAME is used as a resource key, so taskName holds the text from rb,
                // not the stored value.
                this.taskName = rb.getString((String)actionDetailsRow.get("WF_ACTION_NAME"));
                Row subCategoryDetailsRow=actionDataObject.getFirstRow("ADSMRequestSubCategory");
                this.subCategoryName = (String)subCategoryDetailsRow.get("SUB_CATEGORY_NAME");
            }
        }catch(DataAccessException e){
            e.printStackTrace();
        }
        // Only the dataObject's ADSMTaskInputDetails rows for this adTaskDetailsId are used. Each
        // AdmpInput.init gathers its multiple values from ADSMTaskMultipleInputDetails through
        // TASK_SINGLE_INPUT_ID.
        this.inputList = new ArrayList<>();
        try{
            Iterator itr=dataObject.getRows("ADSMTaskInputDetails",new Criteria(Column.getColumn("ADSMTaskInputDetails", "ADTASK_DETAILS_ID"),adTaskDetailsId,0));
            while(itr.hasNext()){
                Row r=(Row)itr.next();
                AdmpInput input=new AdmpInput();
                input.init(r,dataObject, "ADSMTaskMultipleInputDetails","TASK_SINGLE_INPUT_ID",rb);
                this.inputList.add(input);
            }
        }catch(DataAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the same map shape that addAdmpTaskHistoryRow reads from
     * ScheduledMgmtUtil.getMgmtAutomationActionDetails. "MultipleInputs" holds a reference to this
     * task's own inputList.
     */
    public HashMap getTaskInputDetailsMap(){
        HashMap inputDetails = new HashMap<>();
        ArrayList<HashMap> inputList = new ArrayList<>();
        inputDetails.put("REQUEST_ACTION", this.getTaskId());
        inputDetails.put("WF_ACTION_NAME", this.getTaskName());
        inputDetails.put("SUB_CATEGORY_NAME",this.getSubCategoryName());
        inputDetails.put("SUB_CATEGORY",this.getSubCategory());
        inputDetails.put("MultipleInputs", this.getInputList());
        return inputDetails;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public Integer getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(Integer subCategory) {
        this.subCategory = subCategory;
    }

    public void setCommitListenerClassName(String commitListenerClassName) {
        this.commitListenerClassName = commitListenerClassName;
    }

    /**
     * Records one run of this task under the given task-set history row. Rows are added to
     * dataObject and stored only when the caller commits it.
     */
    public void addAdmpTaskHistoryRow(DataObject dataObject, Row reqMonitorTaskSetRow, ScheduledRequest robo) throws Exception {
        try {
            Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
            reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID",reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
            reqMonitorTaskRow.set("REQUEST_ACTION",this.taskId);
            reqMonitorTaskRow.set("CREATION_TIME",System.currentTimeMillis());
            dataObject.addRow(reqMonitorTaskRow);
            // Fills the generated key so REQ_MONITOR_TASK_ID can be read at once; every row added
            // below references it, so this must come first.
            DataAccess.fillGeneratedValues(dataObject);
            reqMonitorTaskId = (Long)reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");
            // Create user, group, contact and computer and modify user go through data import;
            // every other action records one result row per selected object.
            if(taskId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || taskId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || taskId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)|| taskId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)||taskId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)){
                HashMap actionDetailsMap = new HashMap();
                // A non-empty CSV location becomes a single "csvLocation" input; otherwise the
                // first action-details entry of the automation supplies the inputs. Both cases
                // append to this task's inputList, so calling again on the same object adds them
                // again, and an empty details list throws on get(0).
                if(!robo.getCsvFileLocation().isEmpty()){

                    AdmpInput admpInput = new AdmpInput();
                    admpInput.setName("csvLocation");
                    admpInput.setValue(robo.getCsvFileLocation());
                    inputList.add(admpInput);
                }else{
                    ArrayList<HashMap> actionsDetails = ScheduledMgmtUtil.getMgmtAutomationActionDetails(robo.getAutomationId());
                    HashMap details = actionsDetails.get(0);
                    ArrayList<AdmpInput> automationMultiInputs = (ArrayList<AdmpInput>) details.get("MultipleInputs");
                    inputList.addAll(automationMultiInputs);

                }

                // Each action id selects its own template category constant for the import.
                actionDetailsMap.put("MultipleInputs",inputList);
                if(taskId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)){
                    RequestExecutionFlow.importDataForCreateRequest(robo, actionDetailsMap, FcExecuteActionConstants.userCreationTemplateCategoryId);
                }else if(taskId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)){
                    RequestExecutionFlow.importDataForCreateRequest(robo, actionDetailsMap, FcExecuteActionConstants.contactCreationTemplateCategoryId);
                }else if(taskId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)){
                    RequestExecutionFlow.importDataForCreateRequest(robo, actionDetailsMap, FcExecuteActionConstants.computerCreationTemplateCategoryId);
                }else if(taskId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)){
                    RequestExecutionFlow.importDataForCreateRequest(robo, actionDetailsMap, FcExecuteActionConstants.groupCreationTemplateCategoryId);
                }else if(taskId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)){
                    // When data was already imported and the error code list contains 5, the
                    // imported flag is cleared before the modify-user import runs.
                    if(robo.isDataImported()){
                    ArrayList errorList = robo.getErrorCodeList();
                    if(errorList!=null && errorList.contains(5)){
                        robo.setIsDataImported(false);
                    }}
                    RequestExecutionFlow.importDataForCreateRequest(robo, actionDetailsMap, FcExecuteActionConstants.userModificationTemplateCategoryId);
                }

                // Read after the import call; when it is null, neither the CSV import row nor the
                // template row is written.
                Long userCreationId = robo.getUserCreationId();
                if(userCreationId!=null){
                    Row csvImportUpdateRow = new Row("ReqMonitorTaskCSVImportResult");
                    csvImportUpdateRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                    csvImportUpdateRow.set("USER_CREATION_ID", userCreationId);
                    dataObject.addRow(csvImportUpdateRow);
                }



                // One history row per input, including the inputs appended above.
                for(AdmpInput input : this.inputList){
                    input.addMgmtInputHistoryRow(dataObject, reqMonitorTaskRow);
                }

                if(userCreationId!=null) {
                    // If the lookup returns -1, the layout id comes from the input named
                    // "template" (case-insensitive). The last match wins and is parsed with
                    // Long.parseLong, which throws on non-numeric text; with no match it stays -1.
                    Long layoutId = WorkFlowCommit.getLayoutIdForUserCreationId(userCreationId);
                    if (layoutId == -1) {
                        for (AdmpInput input : this.inputList) {
                            if (input.getName().equalsIgnoreCase("template")) {
                                layoutId = Long.parseLong(input.getValue());
                            }
                        }
                    }
                    Row taskInputToWFBoradRow = new Row("ReqMonitorTaskInputToADSMBoard");
                    taskInputToWFBoradRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
                    taskInputToWFBoradRow.set("WF_ELEMENT_ID", WorkFlowUtil.WORKFLOW_STATUS_CREATED);
                    taskInputToWFBoradRow.set("VARIABLE_NAME", "templateName");
                    taskInputToWFBoradRow.set("VALUE", layoutId);
                    dataObject.addRow(taskInputToWFBoradRow);
                }

            }else{

                // O365 action ids use the object id list and all others use the GUID list; a null
                // list yields no rows, and each entry is stored through toString.
                ArrayList selectedGUIDsList =  Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(taskId)? robo.getObjectIdList(): robo.getGUIDList();
                System.out.println("Policy Based Request but Other create user actionid "+taskId+" guidList size"+selectedGUIDsList);
                for( int index = 0; selectedGUIDsList != null && index < selectedGUIDsList.size(); index++){

                    Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
                    reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                    reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", selectedGUIDsList.get(index).toString());
                    dataObject.addRow(reqMonitorTaskResultDetailsRow);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public Long getReqMonitorTaskId() {
        return reqMonitorTaskId;
    }

    /**
     * The set id comes from admpTaskSetRow, not from the taskSetId field. Each input gets an
     * ADSMTaskInputDetails row carrying the task row's ADTASK_DETAILS_ID, and AdmpInput.addRow
     * links its multiple values through TASK_SINGLE_INPUT_ID. Errors are printed but not thrown,
     * so part of the rows may stay in dataObject.
     */
    public void addAdmpTaskRow(DataObject dataObject,Row admpTaskSetRow,Row mgmtPolicyRow){
        Row taskRow=new Row("ADSMTaskSetDetails");
        taskRow.set("ADTASK_ID", this.taskId);
        taskRow.set("ADTASK_SET_ID", admpTaskSetRow.get("ADTASK_SET_ID"));
        taskRow.set("PRIORITY", this.priority);
        try{
            dataObject.addRow(taskRow);
            for(AdmpInput input : this.inputList){
                Row inputRow=new Row("ADSMTaskInputDetails");
                inputRow.set("ADTASK_DETAILS_ID", taskRow.get("ADTASK_DETAILS_ID"));
                input.addRow(inputRow,dataObject, "ADSMTaskMultipleInputDetails","TASK_SINGLE_INPUT_ID");
            }
        }catch(DataAccessException e){
            e.printStackTrace();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getCommitListenerClassName() {
        return commitListenerClassName;
    }

    public UniqueValueHolder getUVHHolderForTaskDetailsId() {
        return uvhHolderForTaskDetailsId;
    }

    public ArrayList<AdmpInput> getInputList() {
        return inputList;
    }

    public Long getTaskId() {
        return taskId;
    }

    /**
     * Writes the keys the JSON constructors read, so the output can be parsed again; the provider
     * class is written under two names, and "moduleName" is not read back. JSONObject.put leaves
     * out a key whose value is null, and the constructors then fail on that key.
     */
    public JSONObject serializeToJsonObject() throws Exception {
        JSONObject taskJSONObject = new JSONObject();

        taskJSONObject.put("taskId", taskId);
        taskJSONObject.put("taskSetId", taskSetId);
        taskJSONObject.put("componentId", componentId);
        taskJSONObject.put("priority", priority);
        taskJSONObject.put("taskDetailsId", adTaskDetailsId);
        taskJSONObject.put("isDomainSpecificField", isDomainSpecificField);
        taskJSONObject.put("domainSpecificDataProviderClassName", domainSpecificDataProviderClass);
        taskJSONObject.put("domainSpecificDataProviderClass", domainSpecificDataProviderClass);
        taskJSONObject.put("moduleName", moduleName);
        taskJSONObject.put("fieldValues", getAdmpInputJSONArray());

        return taskJSONObject;
    }

    /**
     * Inputs are serialized in list order, which is the order the constructors rebuild them in.
     */
    public JSONArray getAdmpInputJSONArray() throws Exception {
        JSONArray admpInputArray = new JSONArray();
        for(AdmpInput admpInput : inputList){
            admpInputArray.put(admpInput.serializeToJsonObject());
        }
        return admpInputArray;
    }



}
