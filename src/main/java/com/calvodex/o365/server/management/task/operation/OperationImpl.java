/*
 * Runs one management operation as an ordered chain of sub-operations over a single input row and
 * folds their outputs into one result object. An instance is built with its id, given its title,
 * name, category, break-on-failure and delay flags through setters, and filled with executors via
 * addExecutor; executeOperation then walks the executors in insertion order. Before each
 * sub-operation runs, validateForOperationExecution checks license-assigning operations against
 * technician, domain and virtual-tenant quotas through validateLicenseRestrictionAndLimit. After a
 * sub-operation reports no error, updateAppliedAttributesToResult records the applied inputs and
 * turns license changes into status messages. Status entries, status levels, modified attributes
 * and delegation flags are collected and returned together.
 */
package com.calvodex.o365.server.management.task.operation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds an ordered list of sub-operations and the operation-level flags that steer how
 * executeOperation stops, defers or reports them; all state is per instance except the static list
 * of validated operation names.
 */
public class OperationImpl implements OperationInterface {

    private Long operationId;
    private String operationTitle;
    private String operationName;
    private String operationCategory;
    /**
     * Operation-level flag, read only in the rule-validation catch of executeOperation; a
     * sub-operation's own isBreakOnFailure decides whether the loop stops after a reported
     * FAILURE.
     */
    private boolean breakOnFailure;
    /**
     * Run in insertion order; addExecutor appends to this list and getExecutors returns the list
     * itself, so changes made through either are seen by executeOperation.
     */
    private List<SubOperationInterface> executors = new ArrayList<>();
    /**
     * Boxed flag that executeOperation unboxes after every sub-operation that runs, because it is
     * the left operand of the deferral check, so it has to be set before execution; a null makes
     * that check throw, and the generic catch then records an unexpected error.
     */
    private Boolean delayOperation;
    /**
     * Operation names for which validateForOperationExecution runs license checks; for any other
     * name it returns an empty object, which executeOperation reads as no error.
     */
    private static List<String> operationsListTobeValidated = Arrays.asList("ASSIGN_LICENSE","MODIFY_LICENSE","REPLACE_ALL_LICENSE","USER_CREATION_WITH_LICENSE","USER_CREATION");

    /**
     * Sets only the id; name and category are dereferenced by executeOperation when a
     * sub-operation hits a missing object, so they must be set through the setters before it runs.
     */
    public OperationImpl(Long operationId) {
        this.operationId = operationId;
    }

    @Override
    public Long getOperationId() {return operationId;}

    @Override
    public String getOperationTitle() {return operationTitle;}

    @Override
    public String getOperationName() {return operationName;}

    @Override
    public String getOperationCategory() {return operationCategory;}

    @Override
    public boolean breakOnFailure() {return breakOnFailure;}

    @Override
    public void setOperationTitle(String operationTitle) {this.operationTitle = operationTitle;}

    @Override
    public void setOperationName(String operationName) {this.operationName = operationName;}

    @Override
    public void setOperationCategory(String operationCategory) {this.operationCategory = operationCategory;}

    @Override
    public void setBreakOnFailure(boolean breakOnFailure) {this.breakOnFailure = breakOnFailure;}

    /**
     * Runs each sub-operation against inputObj's INPUT_ROW and returns the merged result, or null
     * when no status entry was recorded, for example when every sub-operation was skipped or
     * raised only rule-validation exceptions that were not recorded. The returned STATUS_LEVEL is
     * TaskStatus.getTaskStatus applied to one level per recorded sub-operation.
     */
    @Override
    public JSONObject executeOperation(JSONObject inputObj) {

        // Accumulates merged sub-operation output across iterations;
        // updateAppliedAttributesToResult also writes APPLIED_INPUTS_ROW and
        // APPLIED_INPUT_PARAMETERS into this object.
        JSONObject result = new JSONObject();
        JSONObject executionResult = null;

        JSONObject operationStatus = new JSONObject(); // operationStatus stands for Operation Status
        JSONArray executionStatusArray = new JSONArray();

        List attributesModified = new ArrayList<>();
        // Reassigned after every sub-operation that completes, and the loop breaks as soon as it
        // becomes true, so the returned SCHEDULE_TASK is true only when processing stopped at a
        // deferred sub-operation.
        boolean schedule = false;
        // ORed across sub-operations; stoppingDelegationError is set separately and only when a
        // sub-operation throws IllegalArgumentException.
        boolean delegationError = false;
        boolean stoppingDelegationError = false;

        operationStatus.put("OPERATION_TITLE", getOperationTitle());
        List<TaskStatus> statusList = new ArrayList<>();

        for(int i = 0; i < getExecutors().size(); i++) {

            SubOperationInterface executor = getExecutors().get(i);
            executor.setInputProperties(inputObj);

            // Level count before this sub-operation, so the generic catch can drop any level it
            // already added before adding its single FAILURE.
            int statusCount = statusList.size();
            try {
                // Created before the call and passed in, so anything a sub-operation stores here
                // before throwing stays readable in the catch blocks and in the delegation check
                // at the end of the iteration.
                executionResult = new JSONObject();

                // A pre-validation error records a FAILURE with the validation message and skips
                // this sub-operation without stopping the loop.
                JSONObject preValidationResult = validateForOperationExecution(executor, inputObj);

                if(!preValidationResult.optBoolean("HAS_ERROR",false)) {
                    executionResult = executor.executeOperation(inputObj.getJSONObject("INPUT_ROW"), executionResult);

                    // A skipped sub-operation adds no status, level or attributes; continue also
                    // bypasses the delegation-flag check at the end of the loop body.
                    if(executionResult.optBoolean("OPERATION_SKIPPED",false)) {
                        continue;
                    }

                    // When an operation succeeds/fails, the output(result) should contain
                    // corresponding status objects represented by TaskStatus

                    JSONObject executionResultStatus = (JSONObject) executionResult.remove("STATUS"); // executionResultStatus stands for [Sub-Operation Status]
                    // get throws when STATUS_LEVEL is missing; when STATUS was missing, the
                    // optString call below throws instead, after this level was already added,
                    // which is why the generic catch trims statusList back to statusCount.
                    TaskStatus status = (TaskStatus) executionResult.get("STATUS_LEVEL");
                    statusList.add(status);

                    // Sub-operations are expected to return ATTRIBUTES as a List; a missing entry
                    // makes addAll fail with a NullPointerException, which the generic catch
                    // records as a failure.
                    attributesModified.addAll((List) executionResult.remove("ATTRIBUTES"));
                    // Removed so it is not merged into the result; it is read only by the
                    // missing-object test below.
                    String fqid = (String) executionResult.remove("FQID");
                    JSONUtil.mergeJSON(executionResult, result, false);

                    String msg = executionResultStatus.optString("MESSAGE_KEY",null);
                    // A missing object is detected when MESSAGE_KEY matches one of several
                    // not-found keys, when ORIGINAL_MESSAGE matches the REST not-found key, when
                    // MESSAGE_KEY contains the native user-not-found key, or when FQID names one
                    // of two not-found exception types.
                    boolean isObjectNotFound = "o365.rest_api.exception.object_not_found".equalsIgnoreCase(msg) || "o365.rest_api.exception.object_not_found".equalsIgnoreCase(executionResult.optString("ORIGINAL_MESSAGE"))
                            || "o365.native.exception.user_object_not_found".equalsIgnoreCase(msg) || "o365.native.exception.usr_not_found".equalsIgnoreCase(msg) || (fqid != null && (fqid.contains("ManagementObjectNotFoundException") || fqid.contains("ADNoSuchObjectException"))) || (msg != null && msg.toLowerCase().contains("o365.native.exception.user_object_not_found"))
                            || "o365.rest_api.exception.sp_user_not_found".equalsIgnoreCase(msg);

                    // A missing object only defers the operation when delay is enabled; otherwise
                    // it stays an ordinary result of the sub-operation.
                    schedule = isDelayOperation() && isObjectNotFound;

                    if(schedule) {
                        executionResultStatus.put("IS_DELAYED_TASK", schedule);
                    }

                    // At most one branch rewrites the message: a deferred mailbox operation gets
                    // the delay message, a contact creation that hit a missing object gets its own
                    // key, and the listed member-addition operations with an array-of-objects
                    // status get index 1 of every message entry replaced.
                    if(schedule && operationCategory.equals("MAILBOX")) {
                        executionResultStatus.put("MESSAGE", "o365.mgmt.error_msg.error.delay_operation.mailbox_license");
                    } else if(isObjectNotFound && operationName.equalsIgnoreCase("CONTACTS_CREATION")) {
                        executionResultStatus.put("MESSAGE", "o365.mgmt.error_msg.error.contact_creation.object_not_found");
                    } else if(isObjectNotFound && ((operationName.equalsIgnoreCase("ADD_DISTRIBUTION_GROUP_MEMBER")
                            || operationName.equalsIgnoreCase("ADD_OFFICE_365_GRP_MEMBERS") || operationName.equalsIgnoreCase("REST_API_ADD_OFFICE_365_GRP_MEMBERS_CSV"))
                            && executionResultStatus.optInt("STATUS_TYPE",-1) == TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType())) {

                        JSONArray messageArray = executionResultStatus.getJSONArray("MESSAGE");

                        for(int messageIndex = 0; messageIndex < messageArray.length(); messageIndex++) {
                            JSONArray message = messageArray.getJSONArray(messageIndex);
                            message.put(1,"o365.mgmt.error_msg.error.group_member_unavailable_for_addition");
                        }
                    }

                    // Receives the accumulated result rather than this sub-operation's output, so
                    // applied inputs from successive sub-operations pile up in one place.
                    if(!executionResult.has("HAS_ERROR") || !executionResult.getBoolean("HAS_ERROR")) {
                        updateAppliedAttributesToResult(executor,inputObj,result,executionResultStatus);
                    }

                    executionStatusArray.put(executionResultStatus); // for [Sub-Operation Status]

                    // Stops the loop when the operation was deferred or when a break-on-failure
                    // sub-operation reported FAILURE; later sub-operations then leave no status
                    // entries.
                    if(schedule || (executor.isBreakOnFailure() && TaskStatus.FAILURE.equals(status))) {
                        i++;
                        break;
                    }
                } else{
                    statusList.add(TaskStatus.FAILURE);
                    executionStatusArray.put(new JSONObject()
                            .put("SUB_OPERATION_TITLE", executor.getSubOperationTitle())
                            .put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType())
                            .put("MESSAGE", preValidationResult.getString("ERROR_MSG")));
                }


            } catch (SubOperationImpl.TaskRuleValidationException e) {
                // Recorded only when the exception says to consider it, or when the operation
                // breaks on failure and either this sub-operation breaks on failure or it is the
                // last one with nothing recorded yet; otherwise it is logged at FINE and leaves no
                // trace. Example: breakOnFailure set, three non-breaking sub-operations all
                // failing rules, only the third is recorded, so the result is not null.
                Level level = Level.FINE;
                if (e.consider() || (breakOnFailure() && (executor.isBreakOnFailure() || (executionStatusArray.length() == 0 && i == getExecutors().size() - 1)))) {
                    level = Level.SEVERE;
                    JSONObject obj = new JSONObject()
                            .put("SUB_OPERATION_TITLE", executor.getSubOperationTitle())
                            .put("STATUS_TYPE", TaskStatus.MessageType.RULE_VALIDATION.getMessageType())
                            .put("MESSAGE", e.getMessage());

                    // Attributes the sub-operation stored before throwing are kept both on this
                    // status entry and in the operation's modified list.
                    if (executionResult.has("ATTRIBUTES")) { //No I18N
                        List attributes = ((List) executionResult.remove("ATTRIBUTES")); //No I18N
                        obj.put("ATTRIBUTES", attributes); //No I18N
                        attributesModified.addAll(attributes);
                    }
                    executionStatusArray.put(obj);
                    statusList.add(TaskStatus.FAILURE);
                    // Removed here, so the check at the end of the iteration finds nothing further
                    // to add.
                    delegationError |= executionResult.has("IS_DELEGATION_ERROR") ? (boolean)executionResult.remove("IS_DELEGATION_ERROR") : false; //NO I18N

                    if(executor.isBreakOnFailure()) {
                        i++;
                        break;
                    }
                }

                LOGGER.log(level,"OperationImpl -> executeOperation : Rule Validation Exception for subOperation id : "+executor.getSubOperationId()+" ; subOperation title : "+executor.getSubOperationTitle()+" ; "+executor.getAvailabilityRule()+" -> ",e); //No I18N
            } catch (IllegalArgumentException e) {
                // Treated as input holding non-delegated values: recorded as a FAILURE and flagged
                // as a stopping delegation error, while the loop carries on with the next
                // sub-operation.
                LOGGER.log(Level.INFO, "Non Delegated values found in input ", e);
                // Falls back to a one-element JSON array text holding the default key when the
                // exception carries no message.
                String msg = StringUtils.isNotBlank(e.getMessage())? e.getMessage() : new JSONArray().put("o365.mgmt.error_msg.error.non_delegated_values_found").toString();
                executionStatusArray.put(new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType()).put("MESSAGE", msg));
                statusList.add(TaskStatus.FAILURE);
                stoppingDelegationError = true;
            } catch (Exception e) {
                // Any other exception is logged and recorded as a failure with an unexpected-error
                // status entry, replacing any level this sub-operation had already added.
                LOGGER.log(Level.SEVERE,"OperationImpl -> executeOperation : Exception -> ",e); //No I18N
                // Discards any level this sub-operation added before failing, so it contributes
                // exactly one FAILURE.
                statusList.subList(statusCount, statusList.size()).clear();
                executionStatusArray.put(new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType()).put("MESSAGE", new JSONArray().put("o365.common.msg.unexpected_error").toString()));
                statusList.add(TaskStatus.FAILURE);
            }

            // After a pre-validation error this is the fresh empty object, so no flag is added for
            // that sub-operation.
            delegationError |= executionResult.has("IS_DELEGATION_ERROR")?(boolean)executionResult.remove("IS_DELEGATION_ERROR"):false; //NO I18N
        }

        // Without any status entry the operation returns null rather than a result object.
        if(executionStatusArray.length() > 0) {

            operationStatus.put("STATUS", (executionStatusArray.length() > 0 ? executionStatusArray : null));// Put all Sub Operation Statuses here
            result.put("STATUS", operationStatus);// Put all Operation Statuses here
            result.put("SCHEDULE_TASK", schedule);// Put delayed_task status here
            result.put("STATUS_LEVEL", TaskStatus.getTaskStatus(statusList));// Put Tasks status here &  Put all propagated status levels from all sub-operations
            result.put("IS_DELEGATION_ERROR",delegationError); // put delegation error here
            result.put("IS_STOPPING_DELEGATION_ERROR",stoppingDelegationError);
            // Cast to Object so the List is stored as-is instead of going through the Collection
            // overload, letting readers cast ATTRIBUTES back to List as this class does.
            result.put("ATTRIBUTES",(Object) attributesModified);

            return result;
        }
        return null;
    }

    /**
     * Always returns null; executeOperation assembles its own result.
     */
    @Override
    public JSONObject constructResult() {return null;}

    @Override
    public List<SubOperationInterface> getExecutors() {return executors;}

    @Override
    public void addExecutor(SubOperationInterface executor) {executors.add(executor);}

    @Override
    public void setDelayOperation(Boolean delayOperation) {
        this.delayOperation = delayOperation;
    }

    @Override
    public Boolean isDelayOperation() {
        return delayOperation;
    }

    /**
     * Writes the input-row values of this sub-operation's non-output parameters into the result's
     * APPLIED_INPUTS_ROW and appends those parameters to APPLIED_INPUT_PARAMETERS. For a
     * license-services parameter it also turns the LicenseModifications string into display-name
     * lists and, when any list is reported, rewrites the status MESSAGE as a JSON array of message
     * entries.
     */
    public void updateAppliedAttributesToResult(SubOperationInterface subOperationHandler, JSONObject inputObj, JSONObject executionResult, JSONObject executionResultStatus){
        try {
            JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW"); //No I18N
            // Reuses the existing object, so entries from earlier sub-operations stay and are
            // updated in place.
            JSONObject appliedInputsRow = executionResult.has("APPLIED_INPUTS_ROW")?executionResult.getJSONObject("APPLIED_INPUTS_ROW"):new JSONObject(); //No I18N

            JSONArray messages = new JSONArray();
            // The current MESSAGE, or an empty string, stays first so license entries are appended
            // after it.
            messages.put(executionResultStatus.optString("MESSAGE",""));
            boolean isStatusModified = false;

            List<Parameter> appliedInputParametersList = new ArrayList<>();

            if (executionResult.has("APPLIED_INPUT_PARAMETERS")) { //No I18N
                appliedInputParametersList.addAll((List<Parameter>) executionResult.get("APPLIED_INPUT_PARAMETERS")); //No I18N
            }

            List<Parameter> parameterList = subOperationHandler.getParameterList();

            for(Parameter parameter:parameterList){
                // Only parameters present in the input row count as applied; output parameters are
                // never copied.
                if(inputRow.has(parameter.getName()) && !parameter.isForOutput()){
                    appliedInputsRow.put(parameter.getName(),inputRow.get(parameter.getName())); //No I18N
                    appliedInputParametersList.add(parameter);

                    if(parameter.getDataType().equals(ColumnDataType.O365_LICENSE_SERVICES)){
                        // Expects a JSON string; a missing or non-string value throws and the
                        // catch below abandons the remaining updates. The entry is removed from
                        // the result and moved under APPLIED_INPUTS_ROW.
                        JSONObject licenseModifications = new JSONObject((String)executionResult.remove("LicenseModifications")); //No I18N
                        appliedInputsRow.put("LicenseModifications",licenseModifications); //No I18N
                        JSONObject skuIdVsLicenseDetails = new JSONObject();
                        boolean isSkuId = licenseModifications.optBoolean("isSkuId"); //No I18N

                        // With SKU ids, rows for the account are indexed by SKU_ID so each id can
                        // be mapped to its OBJECT_ID before the display-name lookup.
                        if(isSkuId) {
                            DataObject dObj = CommonUtil.getPersistenceLite().get("O365ServiceLicenseDetails", new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), inputObj.getLong("ACCOUNT_ID"), 0));
                            Iterator<Row> rows = dObj.getRows("O365ServiceLicenseDetails");
                            while(rows.hasNext()){
                                Row r = rows.next();
                                skuIdVsLicenseDetails.put(r.get("SKU_ID").toString(),DBUtil.rowToJson(r));
                            }
                        }

                        JSONObject licenseModificationsUI = new JSONObject();

                        // Each list is reported only when non-empty and the result's STATUS_LEVEL
                        // text is not FAILURE; an entry has the form [[names], key], so one added
                        // license displayed as A yields [[["A"]], newly_added key].
                        if(licenseModifications.has("NewlyAddedLicenses") && licenseModifications.getJSONArray("NewlyAddedLicenses").length()>0 && !executionResult.optString("STATUS_LEVEL","").toString().equalsIgnoreCase("FAILURE")){
                            JSONArray licenses = (licenseModifications.getJSONArray("NewlyAddedLicenses"));
                            JSONArray licenseNames = new JSONArray();
                            for(int i=0;i < licenses.length();i++){
                                // An SKU id with no loaded row makes getJSONObject throw, which
                                // ends the method through the catch.
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId?skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID"):licenses.getString(i))); //No I18N
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.newly_added",licenseNames); //No I18N
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.newly_added")); //No I18N
                            isStatusModified = true;
                        }
                        if(licenseModifications.has("ModifiedLicenses") && licenseModifications.getJSONArray("ModifiedLicenses").length()>0 && !executionResult.optString("STATUS_LEVEL","").toString().equalsIgnoreCase("FAILURE")){
                            JSONArray licenses = (licenseModifications.getJSONArray("ModifiedLicenses"));
                            JSONArray licenseNames = new JSONArray();
                            for(int i=0;i < licenses.length();i++){
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId?skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID"):licenses.getString(i))); //No I18N
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.modified",licenseNames); //No I18N
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.modified")); //No I18N
                            isStatusModified = true;
                        }
                        if(licenseModifications.has("RemovedLicenses") && licenseModifications.getJSONArray("RemovedLicenses").length()>0 && !executionResult.optString("STATUS_LEVEL","").toString().equalsIgnoreCase("FAILURE")){
                            JSONArray licenses = (licenseModifications.getJSONArray("RemovedLicenses"));
                            // Required whenever removed licenses are reported; a missing array
                            // throws.
                            JSONArray unAvailableLicenses = (licenseModifications.getJSONArray("unAvailableLicenses"));
                            JSONArray licenseNames = new JSONArray();
                            JSONArray notRemovedLicenseNames = new JSONArray();
                            for(int i=0;i < licenses.length();i++){
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId?skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID"):licenses.getString(i))); //No I18N
                            }
                            for(int i=0;i < unAvailableLicenses.length();i++){
                                notRemovedLicenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId?skuIdVsLicenseDetails.getJSONObject(unAvailableLicenses.getString(i)).getString("OBJECT_ID"):unAvailableLicenses.getString(i))); //No I18N
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.removed",licenseNames); //No I18N
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.not_removed",notRemovedLicenseNames); //No I18N
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.removed"));
                            // The UI map always gets the not-removed key, but the message list
                            // gets an entry only when some license was not removed.
                            if(!notRemovedLicenseNames.isEmpty()) {
                                messages.put(new JSONArray().put(new JSONArray().put(notRemovedLicenseNames)).put("o365.mgmt.message.license_operations.not_removed"));
                            }
                            isStatusModified = true;
                        }
                        // Stored even when empty, for example when every list was empty or the
                        // level was FAILURE.
                        appliedInputsRow.put("LicenseModificationsUI",licenseModificationsUI); //No I18N
                    }
                }
            }
            executionResult.put("APPLIED_INPUTS_ROW",appliedInputsRow);
            executionResult.put("APPLIED_INPUT_PARAMETERS", (Object) appliedInputParametersList); //No I18N

            // Only when some license list was reported does MESSAGE become JSON array text and
            // STATUS_TYPE switch to the array-of-strings form; otherwise the status keeps the
            // sub-operation's own message.
            if(isStatusModified) {
                executionResultStatus.put("MESSAGE", messages.toString());
                executionResultStatus.put("STATUS_TYPE",TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType());
            }

        }catch (Exception e){
            // Failures are logged and swallowed, so the sub-operation's status stands; entries
            // already put into an existing APPLIED_INPUTS_ROW and a LicenseModifications value
            // already removed are not restored.
            LOGGER.log(Level.INFO,e.getMessage(),e);
        }
    }

    /**
     * Returns HAS_ERROR, with ERROR_MSG as JSON array text when true; for names outside
     * operationsListTobeValidated the object is empty. Any exception becomes HAS_ERROR with the
     * unexpected-error key, so callers get an error object rather than a throw.
     */
    public JSONObject validateForOperationExecution(SubOperationInterface subOperationHandler, JSONObject inputObj) throws Exception{
        JSONObject resultObj = new JSONObject();
        try {
            JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");

            String operationName = getOperationName();

            if(operationsListTobeValidated.contains(operationName)) {

                List<Parameter> parameterList = subOperationHandler.getParameterList();
                boolean hasError = false;
                JSONArray errors = new JSONArray();

                for (Parameter parameter : parameterList) {
                    // A null data type is mapped to NCHAR because switching on a null enum throws
                    // NullPointerException.
                    ColumnDataType dataType = Optional.fromNullable(parameter.getDataType()).or(ColumnDataType.NCHAR);
                    switch (dataType) {
                        case O365_LICENSE_SERVICES:{
                            List<String> assignOperationsList = Arrays.asList(new String[]{"ASSIGN_LICENSE","MODIFY_LICENSE","REPLACE_ALL_LICENSE","USER_CREATION_WITH_LICENSE","USER_CREATION"});
                            // Skips parameters missing from the input row and sub-operations whose
                            // class name equals the RestImpl name, ignoring case.
                            if(assignOperationsList.contains(operationName) && inputRow.has(parameter.getName()) && !subOperationHandler.getClass().getName().equalsIgnoreCase("com.calvodex.o365.server.management.task.operation.suboperation.restapi.RestImpl")){
                                errors = validateLicenseRestrictionAndLimit(inputObj);
                                // Once any license parameter produced errors, hasError stays true
                                // for the rest of the loop.
                                if(!hasError) {
                                    hasError = errors.length() > 0;
                                }
                            }
                        }
                    }
                }
                resultObj.put("HAS_ERROR",hasError);
                if(hasError){
                    resultObj.put("ERROR_MSG",errors.toString());
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO,e.getMessage(),e);
            resultObj.put("HAS_ERROR",true);
            resultObj.put("ERROR_MSG",new JSONArray().put("o365.common.msg.unexpected_error").toString());
        }


        return resultObj;
    }

    /**
     * Returns one error entry per scope and kind, each [[display names, scope name for domain and
     * virtual tenant], key], or an empty array when every requested license is allowed.
     */
    public static JSONArray validateLicenseRestrictionAndLimit(JSONObject inputObj) throws Exception {

        boolean hasError = false;

        JSONArray errors = new JSONArray();

        List<String> userCreationTasks = Arrays.asList("USER_CREATION_WITH_LICENSE","USER_CREATION_WITHOUT_LICENSE","SINGLE_USER_CREATION","USER_CREATION_CSV");

        JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");
        String domainName = TaskUtils.getDomainNameFromInputRow(inputRow,inputObj.getLong("ACCOUNT_ID"));

        // The flag is true for the user-creation task names; a null tenant means no virtual-tenant
        // check.
        JSONObject vTenant =  TaskUtils.getVTenantForTaskInput(inputObj,userCreationTasks.contains(inputObj.optString("TASK_NAME",null)));

        List<String> licenseList = new ArrayList<>();

        // Licenses holds JSON array text whose objects each carry a LICENSE_NAME.
        JSONArray licenses = new JSONArray(inputRow.getString("Licenses")); //No I18N

        for(int i=0;i<licenses.length();i++){
            licenseList.add(licenses.getJSONObject(i).getString("LICENSE_NAME")); //No I18N
        }


        JSONObject allowedLicenseDetailsForUser = TechnicianUserHandler.getAllowedLicenseDetails(inputObj.getLong("USER_ID"),null,null, inputObj.getLong("ACCOUNT_ID")); //No I18N
        JSONObject allowedLicenseDetailsForDomain = TechnicianUserHandler.getAllowedLicenseDetails(null,domainName,null, inputObj.getLong("ACCOUNT_ID")); //No I18N
        // Stays empty without a tenant, and an empty map is read below as no restriction for that
        // scope.
        JSONObject allowedLicenseDetailsForVT = new JSONObject();
        if(vTenant != null){
            allowedLicenseDetailsForVT = TechnicianUserHandler.getAllowedLicenseDetails(null,null,vTenant.getLong("VIRTUAL_TENANT_ID"), inputObj.getLong("ACCOUNT_ID")); //No I18N
        }

        JSONArray limitReachedLicensesForTechnician = new JSONArray();
        JSONArray licensesRestrictedForTechnician = new JSONArray();
        JSONArray limitReachedLicensesForDomain = new JSONArray();
        JSONArray licensesRestrictedForDomain = new JSONArray();
        JSONArray limitReachedLicensesForVT = new JSONArray();
        JSONArray licensesRestrictedForVT = new JSONArray();

        // For each scope with a non-empty map, a license absent from it is not delegated, and a
        // present one is over the limit when its count has run out.
        for(String licenseName:licenseList) {
            if(allowedLicenseDetailsForUser.length()>0) {
                if (allowedLicenseDetailsForUser.has(licenseName)) {
                    JSONObject licenseDetail = allowedLicenseDetailsForUser.getJSONObject(licenseName);
                    // A MAX_LIMIT of -1 skips the count check; with MAX_LIMIT 5, REMAINING_COUNT 0
                    // is over the limit while 1 is allowed.
                    if (licenseDetail.getLong("MAX_LIMIT") != -1 && licenseDetail.getLong("REMAINING_COUNT") < 1) {
                        hasError = true;
                        limitReachedLicensesForTechnician.put(DataHandler.getDispNameForAccountSKU(licenseName));
                    }
                } else {
                    hasError = true;
                    licensesRestrictedForTechnician.put(DataHandler.getDispNameForAccountSKU(licenseName));
                }
            }
            if(allowedLicenseDetailsForDomain.length()>0) {
                if (allowedLicenseDetailsForDomain.has(licenseName)) {
                    JSONObject licenseDetail = allowedLicenseDetailsForDomain.getJSONObject(licenseName);
                    if (licenseDetail.getLong("MAX_LIMIT") != -1 && licenseDetail.getLong("REMAINING_COUNT") < 1) {
                        hasError = true;
                        limitReachedLicensesForDomain.put(DataHandler.getDispNameForAccountSKU(licenseName));
                    }
                } else {
                    hasError = true;
                    licensesRestrictedForDomain.put(DataHandler.getDispNameForAccountSKU(licenseName));
                }
            }
            if(allowedLicenseDetailsForVT.length()>0) {
                if (allowedLicenseDetailsForVT.has(licenseName)) {
                    JSONObject licenseDetail = allowedLicenseDetailsForVT.getJSONObject(licenseName);
                    if (licenseDetail.getLong("MAX_LIMIT") != -1 && licenseDetail.getLong("REMAINING_COUNT") < 1) {
                        hasError = true;
                        limitReachedLicensesForVT.put(DataHandler.getDispNameForAccountSKU(licenseName));
                    }
                } else {
                    hasError = true;
                    licensesRestrictedForVT.put(DataHandler.getDispNameForAccountSKU(licenseName));
                }
            }
        }

        // Over-limit entries come first, then not-delegated ones, each in technician, domain,
        // virtual-tenant order.
        if(hasError){

            if(limitReachedLicensesForTechnician.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForTechnician)).put("o365.mgmt.error_msg.license_count_restriction.technician_max_reached_for_licenses")); //No I18N
            }
            if(limitReachedLicensesForDomain.length()>0){
                // Domain entries carry the domain name as a second argument for the message.
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForDomain).put(domainName)).put("o365.mgmt.error_msg.license_count_restriction.domain_max_reached_for_licenses")); //No I18N
            }
            if(limitReachedLicensesForVT.length()>0){
                // Reached only when the virtual-tenant map was non-empty, which requires a tenant,
                // so vTenant is not null here.
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForVT).put(vTenant.getString("VIRTUAL_TENANT_NAME"))).put("o365.mgmt.error_msg.license_count_restriction.vt_max_reached_for_licenses")); //No I18N
            }
            if(licensesRestrictedForTechnician.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForTechnician)).put("o365.mgmt.error_msg.license_count_restriction.technician_license_not_delegated")); //No I18N
            }
            if(licensesRestrictedForDomain.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForDomain).put(domainName)).put("o365.mgmt.error_msg.license_count_restriction.domain_license_not_delegated")); //No I18N
            }
            if(licensesRestrictedForVT.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForVT).put(vTenant.getString("VIRTUAL_TENANT_NAME"))).put("o365.mgmt.error_msg.license_count_restriction.vt_license_not_delegated")); //No I18N
            }

        }

        return errors;
    }
}
