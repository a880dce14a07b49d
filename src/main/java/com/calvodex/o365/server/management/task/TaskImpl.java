/*
 * Runs a task as an ordered chain of operations over one shared JSON input. It folds each
 * operation's result into one status code and a set of attribute tables, then adjusts license
 * usage counts for the licenses those operations applied. executeOperation walks the public
 * operation list filled by addOperation and checks the stop flag set by stopTask, then ends by
 * passing the merged applied-input row and parameters to updateAppliedAttributesRecord. The task
 * name set beforehand is copied into the input and chooses the virtual-tenant lookup mode.
 */
package com.calvodex.o365.server.management.task;

import com.google.common.base.Optional;
import com.calvodex.ads.fw.common.util.JSONUtil;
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
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskImpl implements TaskInterface {

	/**
	 * Operations run in insertion order; executeOperation walks this list by index.
	 */
	public List<OperationInterface> list = new ArrayList<>();
	private Long taskId;
	private String taskName;
	private Integer taskType;
	private String objectType;
	private Long userId;
	private Long accountId;
	private Long vTenantId;
	/**
	 * Set by stopTask and checked only before each operation starts, so an operation already
	 * running completes and its result is still merged.
	 */
	public boolean isStopping;

	/**
	 * Constructor of TaskImpl
	 */
	public TaskImpl(Long taskId, Long userId, Long accountId, Long vTenantId) {
		this.taskId = taskId;
		this.userId = userId;
		this.accountId = accountId;
		this.vTenantId = vTenantId;
	}

	/**
	 * Returns STATUS as a TaskStatus code, plus ATTRIBUTES, RESULT_ATTRIBUTES and, when any
	 * operation returned a result, SUB_OPERATION_DETAILS; JOB_ERROR is put as true only on error
	 * paths, or as false when the task is paused.
	 */
	@Override
	public Hashtable executeOperation(JSONObject inputObj) {
		Hashtable result = new Hashtable();
		JSONArray executionStatus = null;
		JSONObject appliedInputsRow = new JSONObject();
		List<Parameter> appliedInputParametersList = new ArrayList<Parameter>();
		Hashtable resultAttributes = new Hashtable();
		List<String> attributes = new ArrayList<String>();
		int delegationErrorCount = 0;
		int stoppingDelegationErrorCount = 0;
		int status;
		int i=0;
                Boolean scheduleTask =  Boolean.FALSE;
		// An input already marked as failing with a delegation error skips every operation and the
		// applied-attribute update, and returns that status with empty attribute collections.
		if (inputObj.has("STATUS_CODE") && inputObj.getLong("STATUS_CODE") == TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_ERROR)) {
                    result.put("JOB_ERROR", true);
                        status = TaskStatus.getStatusCode(TaskStatus.FAILURE_WITH_DELEGATION_ERROR);
                } else {
			List<TaskStatus> statusList = new ArrayList<TaskStatus>();
			for (; i < list.size() && !isStopping; i++) {
				OperationInterface operationHandler = list.get(i);
				boolean inputHasDelegationError = inputObj.has("STATUS_CODE") && inputObj.getLong("STATUS_CODE") == TaskStatus.getStatusCode(TaskStatus.DELEGATION_ERROR);
				// These identifiers are written into the same inputObj that every operation
				// receives, so each operation also sees whatever earlier operations changed in it.
				inputObj.put("USER_ID", userId);
				inputObj.put("ACCOUNT_ID", accountId);
				inputObj.put("VTENANT_ID", vTenantId);
				inputObj.put("TASK_NAME", taskName);
				JSONObject operationResult = operationHandler.executeOperation(inputObj);
				if (operationResult != null) {
					TaskStatus statusLevel = (TaskStatus) operationResult.get("STATUS_LEVEL");
					statusList.add(statusLevel);
					if (executionStatus == null) {
						executionStatus = new JSONArray();
					}
					executionStatus.put(operationResult.remove("STATUS"));
					attributes.addAll((ArrayList) operationResult.remove("ATTRIBUTES"));
                                        scheduleTask = scheduleTask | (Boolean)operationResult.remove("SCHEDULE_TASK");
					JSONUtil.mergeJSON((JSONObject) operationResult.remove("APPLIED_INPUTS_ROW"), appliedInputsRow, false);
					List<Parameter> appliedAttribsForOperation = (List<Parameter>) operationResult.remove("APPLIED_INPUT_PARAMETERS");
					// Reserved keys are removed before the rest of the result is copied here;
					// STATUS_LEVEL is only read, so it stays in resultAttributes for
					// updateAppliedAttributesRecord, while the two delegation flags are removed
					// only after this copy.
					CollectionUtil.jsonobjectToHashtable(resultAttributes, operationResult);
					if (appliedAttribsForOperation != null) {
						appliedInputParametersList.addAll(appliedAttribsForOperation);
					}
					// An operation counts at most once: either the input arrived with
					// DELEGATION_ERROR or the operation reported one, and when the first holds the
					// operation's flag is not read.
					delegationErrorCount += inputHasDelegationError || (Boolean) operationResult.remove("IS_DELEGATION_ERROR") ? 1 : 0;
					stoppingDelegationErrorCount += (Boolean) operationResult.remove("IS_STOPPING_DELEGATION_ERROR") ? 1 : 0;
					// A FAILURE halts the chain only if the operation asks for it through
					// breakOnFailure; otherwise later operations still run.
					if (TaskStatus.FAILURE.equals(statusLevel) && operationHandler.breakOnFailure()) {
						i++;
						break;
					}
				}
			}
			TaskStatus finalState = TaskStatus.getTaskStatus(statusList);
			if (TaskStatus.SUCCESS.equals(finalState)) {
				// A SUCCESS final state without any recorded operation result is reported as an
				// invalid attribute set and a job error.
				if (list.size() > 0 && executionStatus != null) {
					status = TaskStatus.getStatusCode(delegationErrorCount == 0 ? TaskStatus.SUCCESS : TaskStatus.SUCCESS_WITH_DELEGATION_EXCLUSION);
				} else {
					status = TaskStatus.getStatusCode(delegationErrorCount == 0 ? TaskStatus.INVALID_ATTRIB_SET_ERROR : TaskStatus.INVALID_ATTRIB_SET_WITH_DELEGATION_EXCLUSION);
					result.put("JOB_ERROR", true);
				}
			} else {
				result.put("JOB_ERROR", true);
				if (TaskStatus.FAILURE.equals(finalState)) {
					// Delegation counts refine the base state: three operations ending in FAILURE
					// with one delegation error and no stopping one give
					// FAILURE_WITH_DELEGATION_EXCLUSION, while any stopping error gives
					// FAILURE_WITH_DELEGATION_ERROR instead.
					status = TaskStatus.getStatusCode(delegationErrorCount == 0 ? TaskStatus.FAILURE : (stoppingDelegationErrorCount == 0 ? TaskStatus.FAILURE_WITH_DELEGATION_EXCLUSION : TaskStatus.FAILURE_WITH_DELEGATION_ERROR));
				} else {
					status = TaskStatus.getStatusCode(delegationErrorCount == 0 ? TaskStatus.PARTIAL_SUCCESS : (stoppingDelegationErrorCount == 0 ? TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_EXCLUSION : TaskStatus.PARTIAL_SUCCESS_WITH_DELEGATION_ERROR));
				}
			}
                        // If any operation asked to be scheduled, that overrides every status
                        // above with PAUSE and clears JOB_ERROR.
                        if (scheduleTask)
                        {
                            result.put("JOB_ERROR", false);
                            status  = TaskStatus.getStatusCode(TaskStatus.PAUSE);
                        }
			this.updateAppliedAttributesRecord(inputObj, appliedInputsRow, appliedInputParametersList, resultAttributes);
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
	 * For each applied parameter of license-service type, takes the LicenseModifications entry out
	 * of the row. Only when STATUS_LEVEL in resultAttributes reads SUCCESS, it raises usage counts
	 * for added licenses and lowers them for removed ones, at the technician, the row's domain
	 * and, when found, the virtual tenant. Any exception is logged and swallowed, so a failed
	 * count update never changes the returned status.
	 */
	public void updateAppliedAttributesRecord(JSONObject inputObj, JSONObject inputRow, List<Parameter> parameterList, Hashtable resultAttributes) {
		try {
			List<String> userCreationTasks = Arrays.asList("USER_CREATION_WITH_LICENSE", "USER_CREATION_WITHOUT_LICENSE", "SINGLE_USER_CREATION", "USER_CREATION_CSV");
			for (Parameter parameter : parameterList) {
				// A parameter without a data type falls back to NCHAR, which has no case here and
				// is skipped.
				ColumnDataType dataType = Optional.fromNullable(parameter.getDataType()).or(ColumnDataType.NCHAR);
				switch (dataType) {
					case O365_LICENSE_SERVICES:
						JSONObject licenseModifications = (JSONObject) inputRow.remove("LicenseModifications");
						// The copy of the task input carries the row as INPUT_ROW so the
						// virtual-tenant lookup can see it; the boolean marks whether this task is
						// one of the user-creation tasks listed above.
						JSONObject taskInputObj = JSONUtil.mergeJSON(inputObj, new JSONObject(), false);
						taskInputObj.put("INPUT_ROW", inputRow);
						boolean isSkuId = licenseModifications.optBoolean("isSkuId");
						String domainName  = TaskUtils.getDomainNameFromInputRow(inputRow, accountId);
						JSONObject vTenant = TaskUtils.getVTenantForTaskInput(taskInputObj, userCreationTasks.contains(taskName));
						String[] newlyAddedLicenses = JSONUtil.getStringArray(licenseModifications.has("NewlyAddedLicenses") ? licenseModifications.getJSONArray("NewlyAddedLicenses") : new JSONArray());
						if (resultAttributes.get("STATUS_LEVEL").toString().equals("SUCCESS")) {
							if(newlyAddedLicenses.length > 0){
								// The last argument is true here to add usage; the removal calls
								// below pass false.
								TechnicianUserHandler.updateLicenseUsageCount(userId,null,null,accountId,newlyAddedLicenses,isSkuId,true);
								TechnicianUserHandler.updateLicenseUsageCount(null,domainName,null,accountId,newlyAddedLicenses,isSkuId,true);
								if(vTenant!=null) {
									TechnicianUserHandler.updateLicenseUsageCount(null,null,vTenant.getLong("VIRTUAL_TENANT_ID"),accountId,newlyAddedLicenses,isSkuId,true);
								}
							}

							String[] removedLicenses = JSONUtil.getStringArray(licenseModifications.has("RemovedLicenses") ? licenseModifications.optJSONArray("RemovedLicenses") : new JSONArray());
							if(removedLicenses.length > 0) {
								TechnicianUserHandler.updateLicenseUsageCount(userId, null, null, accountId, removedLicenses,isSkuId,false);
								TechnicianUserHandler.updateLicenseUsageCount(null,domainName,null,accountId,removedLicenses,isSkuId,false);
								if(vTenant!=null) {
									TechnicianUserHandler.updateLicenseUsageCount(null,null,vTenant.getLong("VIRTUAL_TENANT_ID"),accountId,removedLicenses,isSkuId,false);
								}
							}
						}

						// The UI form of the modifications moves from the applied row into the
						// task input's own INPUT_ROW, which must already exist there or
						// getJSONObject throws and the exception is logged.
						JSONObject licenseModificationsUI = (JSONObject) inputRow.remove("LicenseModificationsUI");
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
	 * Only sets the flag; a running executeOperation stops before its next operation.
	 */
	@Override
	public void stopTask() {
		isStopping = true;
	}

	@Override
	public long getAccountId() {
		return accountId;
	}

	@Override
	public void addOperation(OperationInterface operation) {
		list.add(operation);
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	@Override
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Override
	public Integer getTaskType() {
		return taskType;
	}

	@Override
	public void setTaskType(Integer taskType) {
		this.taskType = taskType;
	}

	@Override
	public String getObjectType() {
		return objectType;
	}

	@Override
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
}
