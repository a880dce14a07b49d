/*
 * Runs a task's operations in order against one shared input object and folds their results into
 * one status code and result table. Operations are added with addOperation and run by
 * executeOperation, which writes user, account, tenant and task name into the input before each
 * call. It gathers each returned status, attributes and applied inputs, and ends early when a
 * failing operation asks to break or when stopTask has set isStopping. Afterwards
 * updateAppliedAttributesRecord uses the merged applied inputs to adjust license usage counts.
 * Task name, type and object type are set through setters after construction.
 */
package com.calvodex.o365.server.management.task;

import com.google.common.base.Optional;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskImpl implements TaskInterface {

    /**
     * List to store the operations of the Task
     */
    public List<OperationInterface> list = new ArrayList<>();

    /**
     * To identify whether Task is stopped
     */
    public boolean isStopping;

    /**
     * Id of the Task
     */
    private Long taskId;

    /**
     * Passed to operations as TASK_NAME and matched against the user creation task names to choose
     * how the virtual tenant is found for license counts.
     */
    private String taskName;

    private Integer taskType;

    private String objectType;

    private Long userId;

    private Long accountId;

    private Long vTenantId;

    public TaskImpl(Long taskId, Long userId, Long accountId, Long vTenantId) {
        this.taskId = taskId;
        this.userId = userId;
        this.accountId = accountId;
        this.vTenantId = vTenantId;
    }

    /**
     * To execute the operations
     */
    @Override
    public Hashtable executeOperation(JSONObject inputObj) {
        // The returned table holds STATUS (a TaskStatus code), ATTRIBUTES and RESULT_ATTRIBUTES.
        // JOB_ERROR is present on every outcome but a plain success. SUB_OPERATION_DETAILS is
        // present only when at least one operation returned a result.
        Hashtable result = new Hashtable();
        JSONArray executionStatus = null;
        JSONObject appliedInputsRow = new JSONObject();
        List<Parameter> appliedInputParametersList = new ArrayList<>();
        Hashtable resultAttributes = new Hashtable();
        List<String> attributes = new ArrayList<>();
        // The first counter counts operations run while a delegation error is flagged in the input
        // or by the operation; the second counts operations that report a stopping one. Together
        // they pick the delegation variant of the final status.
        int delegationErrorCount = 0;
        int stoppingDelegationErrorCount = 0;
        int i = 0;
        int status;
        Boolean scheduleTask = false;
        // An input already marked FAILURE_WITH_DELEGATION_ERROR runs no operations and keeps that
        // status; any other input, including one with no STATUS_CODE, runs the list.
        if (!inputObj.has("STATUS_CODE") || inputObj.getLong("STATUS_CODE") != TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_ERROR)) {
            List<TaskStatus> statusList = new ArrayList<>();

            for (; i < list.size() && !isStopping; i++) {
                OperationInterface operationHandler = list.get(i);
                boolean inputHasDelegationError = inputObj.has("STATUS_CODE") ? inputObj.getLong("STATUS_CODE") == TaskStatus.getStatusCode(TaskStatus.DELEGATION_ERROR) : false;

                // These keys are written into the caller's own object, which every operation in
                // the list receives in turn.
                inputObj.put("USER_ID", userId);
                inputObj.put("ACCOUNT_ID", accountId);
                inputObj.put("VTENANT_ID", vTenantId);
                inputObj.put("TASK_NAME", taskName);
                JSONObject operationResult = operationHandler.executeOperation(inputObj);

                // Some operations return no result

                if(operationResult != null) {
                    // Each non-null result must carry ATTRIBUTES, SCHEDULE_TASK,
                    // IS_STOPPING_DELEGATION_ERROR and, unless the input already flags a
                    // delegation error, IS_DELEGATION_ERROR. A missing one throws while unboxing
                    // or adding, and that exception leaves this method.
                    TaskStatus statusLevel = (TaskStatus) operationResult.get("STATUS_LEVEL");
                    statusList.add(statusLevel);

                    if (executionStatus == null) {
                        executionStatus = new JSONArray();
                    }
                    executionStatus.put(operationResult.remove("STATUS"));
                    attributes.addAll((ArrayList) operationResult.remove("ATTRIBUTES"));
                    // One operation asking for scheduling is enough to pause the whole task below.
                    scheduleTask |= (Boolean) operationResult.remove("SCHEDULE_TASK");
                    JSONUtil.mergeJSON((JSONObject) operationResult.remove("APPLIED_INPUTS_ROW"), appliedInputsRow,false);
                    List<Parameter> appliedAttribsForOperation = (List<Parameter>) operationResult.remove("APPLIED_INPUT_PARAMETERS");
                    // Copies what is left of the result. STATUS_LEVEL was read with get rather
                    // than removed, so it is copied and later read by
                    // updateAppliedAttributesRecord; the two delegation flags below are removed
                    // only after this copy.
                    CollectionUtil.jsonobjectToHashtable(resultAttributes, operationResult);
                    if (appliedAttribsForOperation != null) {
                        appliedInputParametersList.addAll(appliedAttribsForOperation);
                    }
                    // The || short-circuits: when the input already carries DELEGATION_ERROR,
                    // every operation with a result counts, and its IS_DELEGATION_ERROR flag is
                    // not read.
                    delegationErrorCount += (inputHasDelegationError || (Boolean) operationResult.remove("IS_DELEGATION_ERROR")) ? 1 : 0;
                    stoppingDelegationErrorCount += ((Boolean) operationResult.remove("IS_STOPPING_DELEGATION_ERROR")) ? 1 : 0;
                    // A failure ends the run only when the operation asks for it; otherwise later
                    // operations still run.
                    if (TaskStatus.FAILURE.equals(statusLevel) && operationHandler.breakOnFailure()) {
                        i++;
                        break;
                    }
                }

            }

            // Only operations that returned a result contribute a level to this combined state.
            TaskStatus finalState = TaskStatus.getTaskStatus(statusList);

            if (TaskStatus.SUCCESS.equals(finalState)) {
                // If the combined state is success but no operation returned a result (an empty
                // list or only null results), the task is reported as an invalid attribute set and
                // flagged JOB_ERROR.
                if (list.size() > 0 && executionStatus != null) {
                    status = TaskStatus.getStatusCode(delegationErrorCount == 0 ? TaskStatus.SUCCESS : TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION);
                } else {
                    status = TaskStatus.getStatusCode(delegationErrorCount == 0 ? TaskStatus.INVALID_ATTRIB_SET_ERROR : TaskStatus.INVALID_ATTRIB_SET_WITH_DELEGATION_EXCLUSION);
                    result.put("JOB_ERROR", true);
                }
            } else {
                result.put("JOB_ERROR", true);
                if (TaskStatus.FAILURE.equals(finalState)) {
                    // Example: with a FAILURE state, counts of 1 and 0 give
                    // FAILURE_WITH_DELEGATION_EXCLUSION, and counts of 1 and 1 give
                    // FAILURE_WITH_DELEGATION_ERROR. A delegation count of 0 gives plain FAILURE
                    // whatever the stopping count; partial success follows the same pattern.
                    status = TaskStatus.getStatusCode(delegationErrorCount == 0 ? TaskStatus.FAILURE : stoppingDelegationErrorCount == 0 ? TaskStatus.FAILURE_WITH_DELEGATION_EXCLUSION : TaskStatus.FAILURE_WITH_DELEGATION_ERROR);
                } else {
                    status = TaskStatus.getStatusCode(delegationErrorCount == 0 ? TaskStatus.PARTIAL_SUCCESS : stoppingDelegationErrorCount == 0 ? TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION : TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_ERROR);
                }
            }

            // Scheduling overrides every outcome computed above, even a failure: the task is
            // paused and JOB_ERROR cleared.
            if (scheduleTask) {
                result.put("JOB_ERROR", false);
                status = TaskStatus.getStatusCode(TaskStatus.PAUSE);
            }
            // Runs after the status is fixed, so its license count updates cannot change it. It
            // reads STATUS_LEVEL from resultAttributes and may write into the caller's INPUT_ROW.
            updateAppliedAttributesRecord(inputObj, appliedInputsRow, appliedInputParametersList, resultAttributes);
        } else {
            // ATTRIBUTES and RESULT_ATTRIBUTES are still returned, empty, on this path.
            result.put("JOB_ERROR", true);
            status = TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_ERROR);
        }
        result.put("ATTRIBUTES", attributes);
        result.put("RESULT_ATTRIBUTES", resultAttributes);
        if (executionStatus != null) {
            result.put("SUB_OPERATION_DETAILS", executionStatus);
        }
        result.put("STATUS", status);
        return result;
    }

    /**
     * For each applied parameter of type O365_LICENSE_SERVICES, adjusts license usage counts from
     * the merged applied-inputs row. Parameters with no data type count as NCHAR and, like every
     * other type, are ignored. Any exception is logged at INFO and ends the loop, not the task.
     */
    public void updateAppliedAttributesRecord(JSONObject inputObj, JSONObject inputRow, List<Parameter> parameterList, Hashtable resultAttributes) {
        try {
            List<String> userCreationTasks = Arrays.asList("USER_CREATION_WITH_LICENSE",
                    "USER_CREATION_WITHOUT_LICENSE", "SINGLE_USER_CREATION", "USER_CREATION_CSV");
            Parameter parameter;
            for (Iterator<Parameter> iter = parameterList.iterator(); iter.hasNext();) {
                parameter = iter.next();
                ColumnDataType dataType = (ColumnDataType) Optional.fromNullable(parameter.getDataType()).or(ColumnDataType.NCHAR);
                JSONObject licenseModifications;
                JSONObject licenseModificationsUI;
                boolean isSkuId;

                switch (dataType) {
                    case O365_LICENSE_SERVICES:
                        // Removing the key means only the first license-services parameter in the
                        // list finds it; a later one reads null, and the resulting exception is
                        // logged below.
                        licenseModifications = (JSONObject)inputRow.remove("LicenseModifications");
                        // Built by merging inputObj into a new object and then given the applied
                        // row as INPUT_ROW, so the tenant lookup sees the applied values.
                        JSONObject taskInputObj = JSONUtil.mergeJSON(inputObj,new JSONObject(),false );
                        taskInputObj.put("INPUT_ROW",inputRow);
                        isSkuId = licenseModifications.optBoolean("isSkuId");

                        String domainName = TaskUtils.getDomainNameFromInputRow(inputRow, accountId);
                        JSONObject vTenant = TaskUtils.getVTenantForTaskInput(taskInputObj, userCreationTasks.contains(taskName));
                        String[] newlyAddedLicenses = JSONUtil.getStringArray(licenseModifications.has("NewlyAddedLicenses") ? licenseModifications.getJSONArray("NewlyAddedLicenses") : new JSONArray());
                        // Counts change only when the STATUS_LEVEL in resultAttributes reads
                        // SUCCESS; a missing STATUS_LEVEL throws here and is logged.
                        if(resultAttributes.get("STATUS_LEVEL").toString().equals("SUCCESS")) {
                            if (newlyAddedLicenses.length > 0) {
                                // The three calls update the technician user, the row's domain
                                // and, when one was found, the virtual tenant in turn. The last
                                // flag is true for added licenses and false for the removals
                                // below.
                                TechnicianUserHandler.updateLicenseUsageCount(userId, null, null, accountId, newlyAddedLicenses, isSkuId, true);
                                TechnicianUserHandler.updateLicenseUsageCount(null, domainName, null, accountId, newlyAddedLicenses, isSkuId, true);
                                if(vTenant != null) {
                                    TechnicianUserHandler.updateLicenseUsageCount(null, null, vTenant.getLong("VIRTUAL_TENANT_ID"), accountId, newlyAddedLicenses, isSkuId, true);
                                }
                            }

                            String[] removedLicenses = JSONUtil.getStringArray(licenseModifications.has("RemovedLicenses") ? licenseModifications.optJSONArray("RemovedLicenses") : new JSONArray());
                            if (removedLicenses.length > 0) {
                                TechnicianUserHandler.updateLicenseUsageCount(userId, null, null, accountId, removedLicenses, isSkuId, false);
                                TechnicianUserHandler.updateLicenseUsageCount(null, domainName, null, accountId, removedLicenses, isSkuId, false);
                                if(vTenant != null) {
                                    TechnicianUserHandler.updateLicenseUsageCount(null, null, vTenant.getLong("VIRTUAL_TENANT_ID"), accountId, removedLicenses, isSkuId, false);
                                }
                            }
                        }
                        // The UI copy of the modifications is moved into the caller's INPUT_ROW
                        // whatever the status level, so inputObj must hold an INPUT_ROW object.
                        licenseModificationsUI = (JSONObject) inputRow.remove("LicenseModificationsUI");
                        if (licenseModificationsUI != null) {
                            JSONObject taskInputRow = inputObj.getJSONObject("INPUT_ROW");
                            taskInputRow.put("LicenseModificationsUI", licenseModificationsUI);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * To stop the Task
     */
    @Override
    public void stopTask() {
        isStopping = true;
    }

    /**
     * To add operation for the task
     */
    @Override
    public void addOperation(OperationInterface operation) {
        list.add(operation);
    }

    /**
     * To get the TaskName
     */
    @Override
    public String getTaskName() {
        return taskName;
    }

    /**
     * To set TaskName
     */
    @Override
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * To get the TaskType of the Task
     */
    @Override
    public Integer getTaskType() {
        return taskType;
    }

    /**
     * To set the TaskType of the Task
     */
    @Override
    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    /**
     * To get the ObjectType of the Task
     */
    @Override
    public String getObjectType() {
        return objectType;
    }

    /**
     * To set the ObjectType of the Task
     */
    @Override
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

}
