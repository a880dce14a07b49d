/*
 * Runs one management operation as an ordered chain of sub-operation executors and folds their
 * outcomes into a single JSON result. executeOperation walks the executors added through
 * addExecutor in list order. For each one it first runs the license pre-check in
 * validateForOperationExecution and validateLicenseRestrictionAndLimit, then runs the executor on
 * the input row and merges its output into one shared result object.
 * updateAppliedAttributesToResult records, in that same shared object, which input parameters each
 * successful sub-operation applied, and rewrites license-change messages for display. Title, name,
 * category, break-on-failure and delay flags are set by callers before execution and steer how
 * failures, skips and delayed retries are reported.
 */
package com.calvodex.o365.server.management.task.operation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationInterface;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OperationImpl implements OperationInterface
{
    private Long operationId;
    private String operationTitle;
    private String operationName;
    private String operationCategory;
    /**
     * Operation-level flag. In executeOperation it is read only when a sub-operation throws a
     * rule-validation exception, where it helps decide whether that failure is recorded or the
     * sub-operation is silently skipped.
     */
    private boolean breakOnFailure;
    /**
     * Sub-operations in execution order. executeOperation runs them by index, so the order of
     * addExecutor calls decides which runs first.
     */
    private List<SubOperationInterface> executors = new ArrayList<SubOperationInterface>();
    /**
     * Boxed, so it stays null until setDelayOperation is called. When true, an object-not-found
     * outcome stops the run and marks the task for scheduling instead of reporting a plain result.
     */
    private Boolean delayOperation;
    
    /**
     * Operation names for which validateForOperationExecution runs the license pre-check. Any
     * other operation name gets an empty validation result and proceeds straight to execution.
     */
    private static List<String> operationsListTobeValidated = Arrays.asList("ASSIGN_LICENSE","MODIFY_LICENSE","REPLACE_ALL_LICENSE","USER_CREATION_WITH_LICENSE","USER_CREATION");

    
    /**
     * Only the id is set here; title, name, category and the flags come from the setters.
     */
    public OperationImpl(Long operationId)
    {
        this.operationId = operationId;
    }
    
    @Override
    public Long getOperationId()
    {
        return operationId;
    }

    @Override
    public String getOperationTitle()
    {
        return operationTitle;
    }

    @Override
    public String getOperationName()
    {
        return operationName;
    }

    @Override
    public String getOperationCategory()
    {
        return operationCategory;
    }

    @Override
    public boolean breakOnFailure()
    {
        return breakOnFailure;
    }
    
    @Override
    public void setOperationTitle(String operationTitle)
    {
        this.operationTitle = operationTitle;
        
    }
    
    @Override
    public void setOperationName(String operationName)
    {
        this.operationName = operationName;
        
    }
    
    @Override
    public void setOperationCategory(String operationCategory)
    {
        this.operationCategory = operationCategory;
        
    }
    
    @Override
    public void setBreakOnFailure(boolean breakOnFailure)
    {
        this.breakOnFailure = breakOnFailure;
        
    }
    

    /**
     * Returns null when no sub-operation produced a status entry, for example when every executor
     * reported itself skipped. Otherwise returns the merged outputs plus STATUS, SCHEDULE_TASK,
     * STATUS_LEVEL, both delegation flags and the modified attribute list.
     */
    @Override
    public JSONObject executeOperation(JSONObject inputObj)
    {
        JSONObject result = new JSONObject(), executionResult = null, operationStatus = new JSONObject();
        JSONArray executionStatusArray = new JSONArray();
        // Attribute lists reported by the sub-operations, collected in run order and returned
        // under ATTRIBUTES.
        List attributesModified = new ArrayList();
        // schedule keeps its last assigned value across iterations and is returned as
        // SCHEDULE_TASK. delegationError is OR-ed over all sub-operations, and
        // stoppingDelegationError is raised only by an IllegalArgumentException.
        boolean schedule=false,delegationError=false,stoppingDelegationError=false;
        operationStatus.put("OPERATION_TITLE", getOperationTitle());
        List<TaskStatus> statusList = new ArrayList<TaskStatus>();
        String taskName = inputObj.optString("TASK_NAME", "Unknown"), msg;
        // Only the key names of the input row are logged, not its values; null when the input has
        // no INPUT_ROW.
        Set<String> inputAttributes = inputObj.has("INPUT_ROW") ? inputObj.getJSONObject("INPUT_ROW").keySet() : null;
        SubOperationInterface executor;
        Long operationStartTime;
        for (int i = 0 ; i < getExecutors().size() ; i++)
        {
            operationStartTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO,"Management :: Task Name - "+ taskName + " , Operation Name - "+ operationName + " , Status - Started" + " , Input Attributes - "+ inputAttributes);
            executor = getExecutors().get(i);
            // The full input object is handed to the executor before it runs, while execution
            // itself receives only the INPUT_ROW part.
            executor.setInputProperties(inputObj);
            try
            {
                // A fresh object per iteration, passed to the executor as its output container. If
                // the executor writes keys such as ATTRIBUTES or IS_DELEGATION_ERROR into it
                // before throwing, the catch blocks can still read them.
                executionResult = new JSONObject();
                JSONObject preValidationResult = validateForOperationExecution(executor, inputObj);
                // A pre-validation failure is recorded as a FAILURE entry carrying the error list.
                // The loop then moves on to the next executor, whatever the break-on-failure flags
                // say.
                if(preValidationResult.optBoolean("HAS_ERROR", false))
                {
                    statusList.add(TaskStatus.FAILURE);
                    executionStatusArray.put(new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType()).put("MESSAGE", preValidationResult.getString("ERROR_MSG")));
                    LOGGER.log(Level.INFO,"Management :: Task Name - "+ taskName + " , Operation Name - "+ operationName + " , Status - Failed" +  " , Message - "+preValidationResult.getString("ERROR_MSG") + " , Time Taken - "+ CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - operationStartTime));
                    continue;
                }
                executionResult = executor.executeOperation(inputObj.getJSONObject("INPUT_ROW"), executionResult);
                // A skipped sub-operation adds no status entry, no attributes and nothing to the
                // merged result.
                if (executionResult.optBoolean("OPERATION_SKIPPED", false))
                {
                    LOGGER.log(Level.INFO, "Management :: Task Name - " + taskName + " , Operation Name - " + operationName + " , Status - Skipped" + " , Time Taken - " + CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - operationStartTime));
                    continue;
                }
                // STATUS is removed before merging, so each sub-operation's status object goes
                // only into the status array. If STATUS, STATUS_LEVEL or ATTRIBUTES is missing
                // from the executor's result, the failure lands in the generic Exception handler.
                JSONObject executionResultStatus = (JSONObject)executionResult.remove("STATUS");
                // STATUS_LEVEL is read without removal, so it is also merged into the shared
                // result.
                TaskStatus status = (TaskStatus) executionResult.get("STATUS_LEVEL");
                msg = executionResultStatus.optString("MESSAGE_KEY", null);
                statusList.add(status);
                attributesModified.addAll((List) executionResult.remove("ATTRIBUTES"));
                // FQID is removed so it feeds only the not-found check below and is never merged
                // into the result.
                String fqid = (String) executionResult.remove("FQID");
                // Merges the remaining outputs into the shared result, which
                // updateAppliedAttributesToResult later reads for LicenseModifications and
                // STATUS_LEVEL.
                JSONUtil.mergeJSON(executionResult, result, false); // No I18N
                // Object-not-found is detected from the message key, from ORIGINAL_MESSAGE in the
                // result, or from exception names inside FQID. For example, an FQID containing
                // ADNoSuchObjectException counts even when the message key is something else.
                boolean isObjectNotFound = "o365.rest_api.exception.object_not_found".equalsIgnoreCase(msg) || "o365.rest_api.exception.object_not_found".equalsIgnoreCase(executionResult.optString("ORIGINAL_MESSAGE")) || "o365.native.exception.user_object_not_found".equalsIgnoreCase(msg) || "o365.native.exception.usr_not_found".equalsIgnoreCase(msg) || ( fqid != null && (fqid.contains("ManagementObjectNotFoundException") || fqid.contains("ADNoSuchObjectException")) || (msg != null && msg.toLowerCase().contains("o365.native.exception.user_object_not_found"))) || "o365.rest_api.exception.sp_user_not_found".equalsIgnoreCase(msg);// No I18N
                // Delaying applies only when the operation's delay flag is set; without it, a
                // not-found outcome is reported as an ordinary status.
                schedule = isDelayOperation() && isObjectNotFound;
                if (schedule)
                {
                    LOGGER.log(Level.INFO, "Management :: Task Name - " + taskName + " , Operation Name - " + operationName + " , Status - Scheduled" + " , Time Taken - " + CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - operationStartTime));
                    // The flag is stored on this sub-operation's status entry, so the delayed
                    // state shows in the status array as well as in SCHEDULE_TASK.
                    executionResultStatus.put("IS_DELAYED_TASK", schedule);
                }
                else
                {
                    LOGGER.log(Level.INFO,"Management :: Task Name - "+ taskName + " , Operation Name - "+ operationName + " , Status - "+ status.name() + " , Message - "+msg + " , Time Taken - "+ CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - operationStartTime));
                }
                // At most one of these message rewrites applies, checked in this order. The
                // mailbox rewrite needs schedule; the other two need only the not-found outcome.
                if (schedule && operationCategory.equals("MAILBOX"))
                {
                    executionResultStatus.put("MESSAGE", "o365.mgmt.error_msg.error.delay_operation.mailbox_license"); // No I18N
                }
                else if (isObjectNotFound && operationName.equalsIgnoreCase("CONTACTS_CREATION"))
                {
                    executionResultStatus.put("MESSAGE", "o365.mgmt.error_msg.error.contact_creation.object_not_found"); //No I18N
                }
                else if (isObjectNotFound && (operationName.equalsIgnoreCase("ADD_DISTRIBUTION_GROUP_MEMBER") || operationName.equalsIgnoreCase("ADD_OFFICE_365_GRP_MEMBERS") || operationName.equalsIgnoreCase("REST_API_ADD_OFFICE_365_GRP_MEMBERS_CSV")) && executionResultStatus.optInt("STATUS_TYPE", -1) == TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType()) //No I18N
                {
                    // Index 1 of each element is treated as the message key, matching the
                    // [arguments, key] pairs built elsewhere in this file. Overwriting it swaps
                    // the key while keeping the member arguments at index 0.
                    JSONArray messageArray = executionResultStatus.getJSONArray("MESSAGE"), message;
                    for (int messageIndex = 0; messageIndex < messageArray.length(); messageIndex++)
                    {
                        message = messageArray.getJSONArray(messageIndex);
                        message.put(1,"o365.mgmt.error_msg.error.group_member_unavailable_for_addition"); //No I18N
                    }
                }
                // Applied inputs are recorded only when the sub-operation did not flag HAS_ERROR.
                // The shared result is passed in, so APPLIED_INPUTS_ROW accumulates across
                // sub-operations.
                if ((!executionResult.has("HAS_ERROR")) || (!executionResult.getBoolean("HAS_ERROR")))
                {
                    updateAppliedAttributesToResult(executor, inputObj, result, executionResultStatus);
                }
                executionStatusArray.put(executionResultStatus);
                // Stopping here leaves later executors unrun. A scheduled task stops regardless of
                // flags, while a failure stops only if this executor is marked break-on-failure.
                if (schedule || (executor.isBreakOnFailure() && TaskStatus.FAILURE.equals(status)))
                {
                    i += 1;
                    break;
                }
            }
            catch (SubOperationImpl.TaskRuleValidationException e)
            {
                // Breaking for loop in case of data fetch and breakonfailure of operation/suboperation
                if (e.consider() || (breakOnFailure() && (executor.isBreakOnFailure() || (executionStatusArray.length() == 0 && i == getExecutors().size() - 1))))
                {
                    // The failure is recorded when the exception asks to be considered, or when
                    // the operation breaks on failure and either this executor also does or it is
                    // the last executor with nothing recorded yet. For example, with operation
                    // break-on-failure set and three non-breaking executors all failing their
                    // rule, only the third is recorded, so a status is still returned.
                    JSONObject obj = new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.RULE_VALIDATION.getMessageType()).put("MESSAGE", e.getMessage());
                    // Attributes the sub-operation wrote before its rule check failed are moved
                    // onto the failure entry and into the overall list.
                    if(executionResult.has("ATTRIBUTES"))
                    {
                        List attributes = (List) executionResult.remove("ATTRIBUTES");
                        obj.put("ATTRIBUTES", attributes);
                        attributesModified.addAll(attributes);
                    }
                    executionStatusArray.put(obj);
                    statusList.add(TaskStatus.FAILURE);
                    // Removing the flag here keeps the identical check after the try block from
                    // reading it a second time.
                    delegationError |= executionResult.has("IS_DELEGATION_ERROR")?(Boolean)executionResult.remove("IS_DELEGATION_ERROR"):false;
                    LOGGER.log(Level.INFO,"Management :: Task Name - "+ taskName + " , Operation Name - "+ operationName + " , Status - Failure" +  " , Message - "+e.getMessage() + " , Time Taken - "+ CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - operationStartTime)+ " , Rule - "+executor.getAvailabilityRule());
                    // Only an executor-level break flag stops the loop; a failure recorded for the
                    // other reasons lets any remaining executors run.
                    if(executor.isBreakOnFailure())
                    {
                        i+=1;
                        break;
                    }
                }
                else
                {
                    // Not recorded: the sub-operation leaves no status entry, so if every executor
                    // ends up unrecorded the method returns null.
                    LOGGER.log(Level.INFO,"Management :: Task Name - "+ taskName + " , Operation Name - "+ operationName + " , Status - Skipped" +  " , Message - "+e.getMessage() + " , Time Taken - "+ CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - operationStartTime)+ " , Rule - "+executor.getAvailabilityRule());
                }
            }
            catch(IllegalArgumentException e)
            {
                // A blank message falls back to a one-element JSON array of the
                // non-delegated-values key, matching the array-string MESSAGE format of the other
                // failure entries.
                msg = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : new JSONArray().put("o365.mgmt.error_msg.error.non_delegated_values_found").toString(); //No I18N
                LOGGER.log(Level.INFO,"Management :: Task Name - "+ taskName + " , Operation Name - "+ operationName + " , Status - Failure" +  " , Message - "+msg + " , Time Taken - "+ CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - operationStartTime));
                executionStatusArray.put(new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType()).put("MESSAGE", msg));
                statusList.add(TaskStatus.FAILURE);
                // Unlike the other failures, this one reaches the caller through
                // IS_STOPPING_DELEGATION_ERROR; the loop still continues.
                stoppingDelegationError = true;
            }
            catch(Exception e)
            {
                // A NullPointerException is logged by name instead of its message. The status
                // entry always carries the generic unexpected-error key, never the exception text.
                LOGGER.log(Level.INFO,"Management :: Task Name - "+ taskName + " , Operation Name - "+ operationName + " , Status - Failure" +  " , Message - "+ ((e instanceof NullPointerException) ? "Null Pointer Exception" : e.getMessage()) + " , Time Taken - "+ CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - operationStartTime));
                executionStatusArray.put(new JSONObject().put("SUB_OPERATION_TITLE", executor.getSubOperationTitle()).put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType()).put("MESSAGE", new JSONArray().put("o365.rest_api.exception.unexpected").toString())); //No I18N
                statusList.add(TaskStatus.FAILURE);
            }
            // Runs after each iteration that reached the end of the try block or a catch block.
            // The pre-validation failure path and the skip path continue past it.
            delegationError |= executionResult.has("IS_DELEGATION_ERROR")?(Boolean)executionResult.remove("IS_DELEGATION_ERROR"):false;
        }
        // An empty status array means nothing was reported, and the caller gets null instead of a
        // result.
        if (executionStatusArray.length() > 0)
        {
            
            operationStatus.put("STATUS", executionStatusArray.length() > 0 ? executionStatusArray : null);
            result.put("STATUS", operationStatus);
            result.put("SCHEDULE_TASK", schedule);
            // The overall level is derived by TaskStatus from all per-sub-operation statuses,
            // including pre-validation and exception failures.
            result.put("STATUS_LEVEL", TaskStatus.getTaskStatus(statusList));
            result.put("IS_DELEGATION_ERROR", delegationError);
            result.put("IS_STOPPING_DELEGATION_ERROR", stoppingDelegationError);
            result.put("ATTRIBUTES", (Object) attributesModified);
            return result;
        }
        return null;
    }
   
    
	/**
	 * Returns null; executeOperation builds its result itself.
	 */
	@Override
	public JSONObject constructResult() {
		return null;
	}
    
    @Override
    public List<SubOperationInterface> getExecutors()
    {
        return executors;
    }
    
    /**
     * Appends to the end of the list, so executors run in the order they are added; adding the
     * same executor twice makes it run twice.
     */
    @Override
    public void addExecutor(SubOperationInterface executor)
    {
        this.executors.add(executor);
    }
    
    @Override
    public void setDelayOperation(Boolean delayOperation)
    {
        this.delayOperation = delayOperation;
    }
    
    @Override
    public Boolean isDelayOperation()
    {
        return this.delayOperation;
    }
    
    /**
     * Records which input-row values this sub-operation applied and, for license parameters, turns
     * the reported license changes into display names and messages. executionResult is the shared
     * result of executeOperation, so the applied row and parameter list grow across successful
     * sub-operations. Any exception is logged and swallowed, leaving the status message unchanged.
     */
    public void updateAppliedAttributesToResult(SubOperationInterface subOperationHandler,JSONObject inputObj,JSONObject executionResult,JSONObject executionResultStatus){
        
        try {
            JSONObject inputRow = (JSONObject) inputObj.getJSONObject("INPUT_ROW");
            // Reuses the row already stored by earlier sub-operations, so their entries stay and
            // same-named parameters are overwritten with this input's value.
            JSONObject appliedInputsRow = executionResult.has("APPLIED_INPUTS_ROW") ? executionResult.getJSONObject("APPLIED_INPUTS_ROW") : new JSONObject();
            JSONArray messages = new JSONArray();
            // The existing message becomes the first element, so license messages are appended
            // after it; an absent MESSAGE starts the list with an empty string.
            messages.put(executionResultStatus.optString("MESSAGE", ""));
            boolean isStatusModified = false;
            List<Parameter> appliedInputParametersList = new ArrayList<>();
            if(executionResult.has("APPLIED_INPUT_PARAMETERS")){
                appliedInputParametersList.addAll((List) executionResult.get("APPLIED_INPUT_PARAMETERS"));
            }
            
            List<Parameter> parameterList = subOperationHandler.getParameterList();
            for(Parameter parameter : parameterList) {
                // Output-only parameters are skipped, as are parameters the input row does not
                // supply.
                if(inputRow.has(parameter.getName()) && !parameter.isForOutput()) {
                    appliedInputsRow.put(parameter.getName(), inputRow.get(parameter.getName()));
                    appliedInputParametersList.add(parameter);
                    if (parameter.getDataType().equals(ColumnDataType.O365_LICENSE_SERVICES)) {
                        // LicenseModifications is taken out of the shared result and stored as
                        // parsed JSON in the applied row instead. It must be present as a JSON
                        // string, otherwise the resulting exception ends the update in the catch
                        // block.
                        JSONObject licenseModifications = new JSONObject((String) executionResult.remove("LicenseModifications"));
                        appliedInputsRow.put("LicenseModifications", licenseModifications);
                        
                        JSONObject skuIdVsLicenseDetails = new JSONObject();
                        boolean isSkuId = licenseModifications.optBoolean("isSkuId");
                        // When the changes are given as SKU ids, the account's license detail rows
                        // are loaded once and keyed by SKU_ID. Each id can then be mapped to its
                        // OBJECT_ID before the display-name lookup.
                        if(isSkuId) {
                            DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365ServiceLicenseDetails", new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), inputObj.getLong("ACCOUNT_ID"), 0));// No I18N
                            Iterator<Row> rows = dataObject.getRows("O365ServiceLicenseDetails");
                            while(rows.hasNext()) {
                                Row row = rows.next();
                                skuIdVsLicenseDetails.put(row.get("SKU_ID").toString(), DBUtil.rowToJson(row));
                            }
                        }
                        JSONObject licenseModificationsUI = new JSONObject();
                        // Each change list is reported only when it is non-empty and the
                        // accumulated STATUS_LEVEL, read in string form, does not match FAILURE.
                        if(licenseModifications.has("NewlyAddedLicenses") && licenseModifications.getJSONArray("NewlyAddedLicenses").length() > 0 && !executionResult.optString("STATUS_LEVEL", "").toString().equalsIgnoreCase(TaskStatus.FAILURE.name())){// No I18N
                            JSONArray licenses = licenseModifications.getJSONArray("NewlyAddedLicenses");
                            JSONArray licenseNames = new JSONArray();
                            for (int i = 0; i < licenses.length(); i++) {
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId ? skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID") : licenses.getString(i)));
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.newly_added", licenseNames);
                            // The entry is [[names], key]: an argument list whose single argument
                            // is the array of display names, followed by the message key.
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.newly_added"));
                            isStatusModified = true;
                        }
                        
                        if(licenseModifications.has("ModifiedLicenses") && licenseModifications.getJSONArray("ModifiedLicenses").length() > 0 && !executionResult.optString("STATUS_LEVEL", "").toString().equalsIgnoreCase(TaskStatus.FAILURE.name())){// No I18N
                            JSONArray licenses = licenseModifications.getJSONArray("ModifiedLicenses");
                            JSONArray licenseNames = new JSONArray();
                            for (int i = 0; i < licenses.length(); i++) {
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId ? skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID") : licenses.getString(i)));
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.modified", licenseNames);
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.modified"));
                            isStatusModified = true;
                        }
                        
                        if(licenseModifications.has("RemovedLicenses") && licenseModifications.getJSONArray("RemovedLicenses").length() > 0 && !executionResult.optString("STATUS_LEVEL", "").toString().equalsIgnoreCase(TaskStatus.FAILURE.name())){// No I18N
                            JSONArray licenses = licenseModifications.getJSONArray("RemovedLicenses");
                            // unAvailableLicenses must exist whenever RemovedLicenses is
                            // non-empty, since getJSONArray throws otherwise. Its names go only to
                            // the not-removed message and UI entry.
                            JSONArray unAvailableLicenses = licenseModifications.getJSONArray("unAvailableLicenses");// No I18N
                            JSONArray licenseNames = new JSONArray();
                            JSONArray notRemovedLicenseNames = new JSONArray();
                            for (int i = 0; i < licenses.length(); i++) {
                                licenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId ? skuIdVsLicenseDetails.getJSONObject(licenses.getString(i)).getString("OBJECT_ID") : licenses.getString(i)));
                            }
                            for (int i = 0; i < unAvailableLicenses.length(); i++) {
                                notRemovedLicenseNames.put(DataHandler.getDispNameForAccountSKU(isSkuId ? skuIdVsLicenseDetails.getJSONObject(unAvailableLicenses.getString(i)).getString("OBJECT_ID"): unAvailableLicenses.getString(i)));
                            }
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.removed", licenseNames);
                            licenseModificationsUI.put("o365.mgmt.message.license_operations.not_removed", notRemovedLicenseNames);
                            messages.put(new JSONArray().put(new JSONArray().put(licenseNames)).put("o365.mgmt.message.license_operations.removed"));
                            // The not-removed message is added only when some license could not be
                            // removed, while the UI object always gets the list, even when it is
                            // empty.
                            if(!notRemovedLicenseNames.isEmpty()) {
                                messages.put(new JSONArray().put(new JSONArray().put(notRemovedLicenseNames)).put("o365.mgmt.message.license_operations.not_removed"));
                            }
                            isStatusModified = true;
                        }
                        // Written for every license parameter; it is an empty object when all
                        // three lists were empty or the status was FAILURE.
                        appliedInputsRow.put("LicenseModificationsUI", licenseModificationsUI);
                    }
                }
            }
            executionResult.put("APPLIED_INPUTS_ROW", appliedInputsRow);
            executionResult.put("APPLIED_INPUT_PARAMETERS", (Object) appliedInputParametersList);
            // The status message is rewritten into the array-string form only when a license
            // message was added, so plain parameter recording leaves it untouched.
            if(isStatusModified) {
                executionResultStatus.put("MESSAGE", messages.toString());
                executionResultStatus.put("STATUS_TYPE", TaskStatus.MessageType.ARRAY_OF_OBJECTS_STRINGS.getMessageType());
            }
        } catch(Exception e){
            
            LOGGER.log(Level.INFO,e.getMessage(),e);
            
        }
	}
    
    /**
     * Runs the license pre-check for operations in operationsListTobeValidated and reports
     * HAS_ERROR, plus ERROR_MSG as a JSON array string. Other operations get an empty object,
     * which executeOperation treats as no error. Any exception, including a missing INPUT_ROW,
     * becomes an error result with the unexpected-error key instead of propagating.
     */
    public JSONObject validateForOperationExecution(SubOperationInterface subOperationHandler, JSONObject inputObj) throws Exception 
    {
        JSONObject resultObj = new JSONObject();
        try
        {
            JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");
            String operationName = getOperationName();
            if(operationsListTobeValidated.contains(operationName))
            {
                List<Parameter> parameterList = subOperationHandler.getParameterList();
                boolean hasError = false;
                JSONArray errors = new JSONArray();
                for(Parameter parameter : parameterList)
                {
                    // A parameter without a data type falls back to NCHAR, which matches no case,
                    // since switching on a null enum would throw.
                    ColumnDataType dataType = Optional.fromNullable(parameter.getDataType()).or(ColumnDataType.NCHAR);
                    switch(dataType)
                    {
                    case O365_LICENSE_SERVICES:
                        List<String> assignOperationsList = Arrays.asList("ASSIGN_LICENSE","MODIFY_LICENSE","REPLACE_ALL_LICENSE","USER_CREATION_WITH_LICENSE","USER_CREATION");
                        // The license check is skipped when the parameter is absent from the input
                        // row or when the handler is the class named here by its fully qualified
                        // name.
                        if(assignOperationsList.contains(operationName) && inputRow.has(parameter.getName()) && !subOperationHandler.getClass().getName().equalsIgnoreCase("com.calvodex.o365.server.management.task.operation.suboperation.restapi.RestImpl"))
                        {
                            // Each matching parameter's check replaces errors, and hasError stays
                            // true once any check has found errors.
                            errors = validateLicenseRestrictionAndLimit(inputObj);
                            if(!hasError){
                                hasError = errors.length()>0;
                            }
                        }
                        break;
                    }
                }
                resultObj.put("HAS_ERROR", hasError); //No I18N
                if(hasError)
                {
                    resultObj.put("ERROR_MSG", errors.toString()); //No I18N
                }
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO,e.getMessage(),e);
            resultObj.put("HAS_ERROR", true); //No I18N
            resultObj.put("ERROR_MSG", new JSONArray().put("o365.common.msg.unexpected_error").toString()); //No I18N
        }
        return resultObj;
    }
    

    /**
     * Checks every requested license against three scopes, the technician, the domain and the
     * virtual tenant, each looked up for the input's ACCOUNT_ID. A scope whose allowed-license map
     * is empty places no restriction. Otherwise a license missing from the map is not delegated,
     * and one present with MAX_LIMIT other than -1 and REMAINING_COUNT below 1 has reached its
     * limit. For example, MAX_LIMIT 10 with REMAINING_COUNT 0 fails, while MAX_LIMIT -1 with
     * REMAINING_COUNT 0 passes.
     */
    public static JSONArray validateLicenseRestrictionAndLimit(JSONObject inputObj) throws Exception
    {
        boolean hasError = false;
        JSONArray errors = new JSONArray();
        // Messages and display names are localized here with the requesting user's bundle, so the
        // returned errors hold translated text rather than message keys.
        ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle(inputObj.optLong("USER_ID"));
        List<String> userCreationTasks = Arrays.asList("USER_CREATION_WITH_LICENSE","USER_CREATION_WITHOUT_LICENSE", "SINGLE_USER_CREATION", "USER_CREATION_CSV");
        JSONObject inputRow = inputObj.getJSONObject("INPUT_ROW");
        String domainName = TaskUtils.getDomainNameFromInputRow(inputRow, inputObj.getLong("ACCOUNT_ID"));
        // The virtual tenant lookup is told whether TASK_NAME is one of the user-creation tasks. A
        // null tenant leaves the tenant map empty and so unrestricted.
        JSONObject vTenant = TaskUtils.getVTenantForTaskInput(inputObj, (userCreationTasks.contains((String) inputObj.optString("TASK_NAME", null)) ));
        List<String> licenseList = new ArrayList<>();
        // Licenses is held in the row as a JSON array string of objects, and only each object's
        // LICENSE_NAME is checked.
        JSONArray licenses = new JSONArray(inputRow.getString("Licenses"));
        for(int i=0;i<licenses.length();i++){
            licenseList.add(licenses.getJSONObject(i).getString("LICENSE_NAME"));
        }
        JSONObject allowedLicenseDetailsForUser = TechnicianUserHandler.getAllowedLicenseDetails(inputObj.getLong("USER_ID"),null,null, inputObj.getLong("ACCOUNT_ID"));
        JSONObject allowedLicenseDetailsForDomain = TechnicianUserHandler.getAllowedLicenseDetails(null,domainName,null, inputObj.getLong("ACCOUNT_ID"));
        JSONObject allowedLicenseDetailsForVT = new JSONObject();
        if (vTenant != null) 
        {
            allowedLicenseDetailsForVT = TechnicianUserHandler.getAllowedLicenseDetails(null,null,vTenant.getLong("VIRTUAL_TENANT_ID"), inputObj.getLong("ACCOUNT_ID"));
        }
        JSONArray limitReachedLicensesForTechnician = new JSONArray();
        JSONArray licensesRestrictedForTechnician = new JSONArray();
        JSONArray limitReachedLicensesForDomain = new JSONArray();
        JSONArray licensesRestrictedForDomain = new JSONArray();
        JSONArray limitReachedLicensesForVT = new JSONArray();
        JSONArray licensesRestrictedForVT = new JSONArray();
        JSONObject licenseDetail;
        // A license can be flagged in more than one scope, and then appears in each of those
        // scopes' lists.
        for(String licenseName:licenseList){
            if(allowedLicenseDetailsForUser.length()>0){
                if(allowedLicenseDetailsForUser.has(licenseName)){
                    licenseDetail = allowedLicenseDetailsForUser.getJSONObject(licenseName);
                    if(licenseDetail.getLong("MAX_LIMIT")!=-1 && licenseDetail.getLong("REMAINING_COUNT")<1){
                        hasError = true;
                        limitReachedLicensesForTechnician.put(resourceBundle.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                    }
                }else{
                    hasError = true;
                    licensesRestrictedForTechnician.put(resourceBundle.getString(DataHandler.getDispNameForAccountSKU(licenseName)));

                }
            }
            if(allowedLicenseDetailsForDomain.length()>0){
                if(allowedLicenseDetailsForDomain.has(licenseName)){
                    licenseDetail = allowedLicenseDetailsForDomain.getJSONObject(licenseName);
                    if(licenseDetail.getLong("MAX_LIMIT")!=-1 && licenseDetail.getLong("REMAINING_COUNT")<1){
                        hasError = true;
                        limitReachedLicensesForDomain.put(resourceBundle.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                    }
                }else{
                    hasError = true;
                    licensesRestrictedForDomain.put(resourceBundle.getString(DataHandler.getDispNameForAccountSKU(licenseName)));

                }
            }
            if(allowedLicenseDetailsForVT.length()>0){
                if(allowedLicenseDetailsForVT.has(licenseName)){
                    licenseDetail = allowedLicenseDetailsForVT.getJSONObject(licenseName);
                    if(licenseDetail.getLong("MAX_LIMIT")!=-1 && licenseDetail.getLong("REMAINING_COUNT")<1){
                        hasError = true;
                        limitReachedLicensesForVT.put(resourceBundle.getString(DataHandler.getDispNameForAccountSKU(licenseName)));
                    }
                }else{
                    hasError = true;
                    licensesRestrictedForVT.put(resourceBundle.getString(DataHandler.getDispNameForAccountSKU(licenseName)));

                }
            }
            
        }
        // Errors are ordered as limit-reached for technician, domain and tenant, then
        // not-delegated in the same order. Domain and tenant entries add the domain or tenant name
        // as a second argument, shaped as [[[names], domainName], message].
        if(hasError){
            if(limitReachedLicensesForTechnician.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForTechnician)).put(resourceBundle.getString("o365.mgmt.error_msg.license_count_restriction.technician_max_reached_for_licenses")));
            }
            if(limitReachedLicensesForDomain.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForDomain).put(domainName)).put(resourceBundle.getString("o365.mgmt.error_msg.license_count_restriction.domain_max_reached_for_licenses")));
            }
            if(limitReachedLicensesForVT.length()>0){
                // vTenant is non-null here, because the tenant lists can only fill when a tenant
                // was found and its map loaded.
                errors.put(new JSONArray().put(new JSONArray().put(limitReachedLicensesForVT).put(vTenant.getString("VIRTUAL_TENANT_NAME"))).put(resourceBundle.getString("o365.mgmt.error_msg.license_count_restriction.vt_max_reached_for_licenses")));
            }
            if(licensesRestrictedForTechnician.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForTechnician)).put(resourceBundle.getString("o365.mgmt.error_msg.license_count_restriction.technician_license_not_delegated")));
            }
            if(licensesRestrictedForDomain.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForDomain).put(domainName)).put(resourceBundle.getString("o365.mgmt.error_msg.license_count_restriction.domain_license_not_delegated")));
            }
            if(licensesRestrictedForVT.length()>0){
                errors.put(new JSONArray().put(new JSONArray().put(licensesRestrictedForVT).put(vTenant.getString("VIRTUAL_TENANT_NAME"))).put(resourceBundle.getString("o365.mgmt.error_msg.license_count_restriction.vt_license_not_delegated")));
            }
            
        }
        // Empty when every license passed; executeOperation's pre-validation treats a non-empty
        // array as a failure.
        return errors;
    }

}
