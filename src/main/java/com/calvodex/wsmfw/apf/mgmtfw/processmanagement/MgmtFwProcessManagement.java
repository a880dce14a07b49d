/*
 * Drives a management task from request to execution. A task row is stored as PENDING, the input
 * is validated and processed, process executions are recorded, and each process is then either run
 * at once or handed to the scheduler. Task state is kept in two places side by side: the
 * MgmtFwTask table and a cache entry keyed by the task ID string. When the management allows job
 * addition, each cache update also creates or updates a Job record. Callers create the task first
 * and then initiate it with the returned ID, because every later step looks the task up by that
 * ID.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.jobs.Job;
import com.calvodex.ads.fw.common.jobs.JobsManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.scheduler.SaSSchedulerImpl;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.callback.MgmtFwCallbackManager;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums.MgmtFwConstants;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums.ProcessState;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums.TaskState;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwBaseException;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwInputDataProcessor;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwInputDataValidator;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.MgmtFwProcessManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessBuilder;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessData;
import com.calvodex.wsmfw.apf.scheduler.SchedulerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums.DEFAULT_TIMEOUT;

public class MgmtFwProcessManagement {
    private static Logger logger = Logger.getLogger(MgmtFwProcessManagement.class.getName());

    /**
     * Converts the JSON request to its string form and reads it back with Jackson into a typed
     * request, then delegates to the typed overload. Any failure, whether in parsing or in the
     * database, is logged and yields null, so callers must check the returned ID before
     * initiating.
     */
    public static Long createManagementTask(JSONObject requestObject) {
        ObjectMapper mapper = new ObjectMapper();
        Long taskId = null;
        try {
            String jsonString = requestObject.toString();
            MgmtFwTaskRequest<JSONArray> taskRequest = mapper.readValue(jsonString, new TypeReference<MgmtFwTaskRequest<JSONArray>>(){});
            taskId = createManagementTask(taskRequest);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "An unknown exception occurred: " + e.getMessage(),e);
        }
        return taskId;
    }
    /**
     * Inserts one MgmtFwTask row in PENDING state, stamped with the current thread's user ZUID and
     * the request's callback settings. It returns the TASK_ID read back from the row after the
     * insert. The cache is seeded only after the row exists, because the status update resolves
     * the management and, for a new cache entry, creates the Job record. A DataAccessException
     * becomes a DBError, while a cache failure surfaces as a CacheSaveError even though the row is
     * already stored.
     */
    public static Long createManagementTask(MgmtFwTaskRequest taskRequest) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("MgmtFwTask");
            row.set("MANAGEMENT_ID", taskRequest.getManagementId());
            row.set("STATUS", TaskState.PENDING);
            row.set("ASSOCIATED_OBJECTS_COUNT",taskRequest.getObjectsCount());
            row.set("LOGIN_ID", ADSSaSThreadLocal.getCurrentZuid());
            row.set("CALL_BACK_CLASS", taskRequest.getCallBackClass());
            row.set("CALL_BACK_TYPE", taskRequest.getCallBackType());
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            updateTaskResultCacheStatus((Long) row.get("TASK_ID"), TaskState.PENDING, taskRequest.getManagementId());
            return (Long) row.get("TASK_ID");
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError(
                    "Error while creating task for management: " + taskRequest.getManagementId(),
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }
    /**
     * Performs the same insert and cache seeding as the request-based overload, for callers that
     * hold the fields directly rather than a request object. objectsCount is stored as given,
     * including null.
     */
    public static Long createManagementTask(String managementId, String callBackClass, String callBackType, Integer objectsCount) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("MgmtFwTask");
            row.set("MANAGEMENT_ID", managementId);
            row.set("STATUS", TaskState.PENDING);
            row.set("ASSOCIATED_OBJECTS_COUNT",objectsCount);
            row.set("LOGIN_ID", ADSSaSThreadLocal.getCurrentZuid());
            row.set("CALL_BACK_CLASS", callBackClass);
            row.set("CALL_BACK_TYPE", callBackType);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            updateTaskResultCacheStatus((Long) row.get("TASK_ID"), TaskState.PENDING, managementId);
            return (Long) row.get("TASK_ID");
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while creating task for management: " + managementId,
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }

    /**
     * Only parsing errors, or errors raised while the typed overload records its own failure,
     * reach this catch, because the typed overload handles every other exception itself. On this
     * path only the cache is marked FAILED: the task row keeps its state and no fallback callback
     * is fired.
     */
    public static void initiateManagementTask(Long taskId, JSONObject requestObject) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String jsonString = requestObject.toString();
            MgmtFwTaskRequest<JSONArray> taskRequest = mapper.readValue(jsonString, new TypeReference<MgmtFwTaskRequest<JSONArray>>(){});
            initiateManagementTask(taskId, taskRequest);
        } catch (Exception e) {
            if (!(e instanceof MgmtFwBaseException)) {
                logger.log(Level.SEVERE, "An unknown exception occurred: " + e.getMessage(),e);
            }
            updateTaskResultCacheStatus(taskId, TaskState.FAILED);
        }
    }

    /**
     * It is a programming interface used to initiate a management task
     *
     * @param taskId
     * @param taskRequest
     */
    public static void initiateManagementTask(Long taskId, MgmtFwTaskRequest taskRequest) {
        try {
            Management mgmtObj = Management.getManagementObject(taskRequest.getManagementId());
            try {
                // A false result means the validator rejected the input and has already written
                // FAILED and its error message to the cache. Throwing here sends that rejection
                // down the common failure path.
                if(!processInputData(taskId, mgmtObj, taskRequest)) {
                    throw new MgmtFwException.DataError("Invalid input Provided for the management - " + taskRequest.getManagementId(), MgmtFwException.DataError.ErrorType.INVALID_INPUT);
                }
                createProcessAndInitiateTasks(taskId, mgmtObj, taskRequest);
            } catch (MgmtFwBaseException e) {
                // Framework exceptions log themselves once here and are rethrown, so the outer
                // handler marks the failure without logging them a second time.
                e.log();
                throw e;
            }
        }
        catch (Exception e) {
            // Failure handling runs in a fixed order: cache status FAILED, then database status
            // FAILED, then the fallback callback for the task. If any of these steps throws, that
            // exception escapes to the caller, because nothing here catches it.
            if (!(e instanceof MgmtFwBaseException)) {
                logger.log(Level.SEVERE, "An unknown exception occurred: " + e.getMessage(),e);
            }
            updateTaskResultCacheStatus(taskId, TaskState.FAILED);
            updateFailedTaskState(taskId);
            MgmtFwCallbackManager.fallBackStatusCallback(taskId);
        }
    }

    /**
     * Requires a data processor on the management. A processor that also implements the validator
     * interface validates first, and a rejection returns false without running processInputData. A
     * DataError is rethrown unchanged, including the one raised for a missing processor. Any other
     * exception is wrapped as a DATA_PROCESSING_ERROR DataError with the cause attached.
     */
    private static <D> boolean processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        try {
            Optional<MgmtFwInputDataProcessor> dataProcessorOptional = mgmtObj.getDataProcessor();
            if (!dataProcessorOptional.isPresent()) {
                throw new MgmtFwException.DataError("Data processor not found for the management - " + mgmtObj.getManagementId(), MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
            }
            MgmtFwInputDataProcessor dataProcessor = dataProcessorOptional.get();
            if (dataProcessor instanceof MgmtFwInputDataValidator) {
                MgmtFwInputDataValidator<D> dataValidator = (MgmtFwInputDataValidator<D>) dataProcessor;
                if(!validateInputData(dataValidator, taskId, taskRequest)) {
                    return false;
                }
            }
            dataProcessor.processInputData(taskId, mgmtObj, taskRequest);
            return true;
        }
        catch (MgmtFwException.DataError e) {
            throw e;
        }
        catch (Exception e) {
            throw new MgmtFwException.DataError("Error while processing the input data for management - " + mgmtObj.getManagementId(), MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
        }
    }

    /**
     * Expects the validator's map to hold an IS_VALID Boolean; a missing entry throws on unboxing,
     * which processInputData wraps as a DataError. When the input is valid, VALIDATED_DATA is
     * stored on the request as pre-processed data. When it is invalid, the cache entry is
     * overwritten with STATUS FAILED and the validator's ERROR_MESSAGE. The later FAILED cache
     * update finds this entry and keeps the message, replacing only STATUS.
     */
    private static <D> boolean validateInputData(MgmtFwInputDataValidator<D> dataValidator, Long taskId, MgmtFwTaskRequest taskRequest) throws IOException {
        HashMap<String, D> validationMap = dataValidator.validateInputData(taskId, taskRequest);
        if((Boolean) validationMap.get(MgmtFwConstants.IS_VALID.name())) {
            D validatedData = validationMap.get(MgmtFwConstants.VALIDATED_DATA.name());
            taskRequest.setPreProcessedData(validatedData);
            return true;
        }
        CacheHandler.put(taskId.toString(), CacheUtil.serializeObject(new HashMap(){{
            put(MgmtFwConstants.STATUS.name(), TaskState.FAILED.name());
            put(MgmtFwConstants.ERROR_MESSAGE.name(), validationMap.get(MgmtFwConstants.ERROR_MESSAGE.name()));
        }}), DEFAULT_TIMEOUT, true);
        return false;
    }

    /**
     * The process for the given management is first created using the above method
     * If the management is said to wait till completion process i.e. the management itself is the process
     * we initiate only the process directly
     * If the management job is expected to be scheduled instead
     * All the processes are scheduled instead of being executed right away.
     * The executors will then collect the tasks and execute it on later requests
     *
     * @param taskId
     * @param mgmtObj
     * @param taskRequest
     */
    private static void createProcessAndInitiateTasks(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        // All executions are recorded before any process runs or is scheduled, so each process
        // data already carries its EXEC_ID when it is initiated or serialised into a job.
        HashSet<MgmtFwProcessData> processDataSet = createProcess(taskId, mgmtObj, taskRequest);
        // This value is unboxed in the loop below and in startProcessExecution, so the management
        // must return a non-null value.
        Boolean isWaitTillCompletion = mgmtObj.isWaitTillCompletion();
        startProcess(taskId, processDataSet, isWaitTillCompletion);
        for (MgmtFwProcessData processData : processDataSet) {
            Long executionId = processData.getExecutionId();
            // With wait-till-completion the process runs in the calling thread through the process
            // manager; otherwise it becomes a one-time scheduler job. The SCHEDULED cache update
            // repeats once per process, and an empty set leaves the task at PENDING.
            if (isWaitTillCompletion) {
                MgmtFwProcessManager.initiateProcess(executionId, processData);
            }
            else {
                scheduleProcessExecution(processData, executionId);
                updateTaskResultCacheStatus(taskId, TaskState.SCHEDULED);
            }
        }
    }

    private static void startProcess(Long taskId, HashSet<MgmtFwProcessData> processDataSet, Boolean isWaitTillCompletion) {
        for (MgmtFwProcessData processData : processDataSet) {
            // If job is added to JobQueue, startTime will be set when the execution is actually initiated
            Long executionId = startProcessExecution(taskId, processData, isWaitTillCompletion);
            processData.setExecutionId(executionId);
        }
    }

    /**
     * Inserts one MgmtFwProcessExecution row in CREATED state, linked to the task, process and app
     * instance, and returns the EXEC_ID read back from the row after the insert.
     * LAST_UPDATED_TIME_STAMP always takes the same instant as any START_TIME. A
     * DataAccessException becomes a DBError without the cause attached.
     */
    private static Long startProcessExecution(Long taskId, MgmtFwProcessData processData, boolean addedToJobQueue) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("MgmtFwProcessExecution");
            row.set("PROCESS_ID", processData.getProcessId());
            row.set("TASK_ID", taskId);
            row.set("APP_INSTANCE_ID", processData.getAppInstanceId());
            row.set("STATUS", ProcessState.CREATED);
            long timestampMillis = System.currentTimeMillis();
            if(!addedToJobQueue) {
                row.set("START_TIME", timestampMillis);
            }
            row.set("LAST_UPDATED_TIME_STAMP", timestampMillis);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            return (Long) row.get("EXEC_ID");
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while starting process execution for task - " + taskId,
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * Registers a one-time job that runs MgmtFwProcessExecutor at the current time on the default
     * APF thread pool, with a failure limit of 2. The job inputs are all strings: the EXEC_ID, the
     * process data serialised through CacheUtil, and the ZUID of the current thread's user. Any
     * exception becomes a PROCESS_SCHEDULE_ERROR ProcessError without the cause.
     */
    private static void scheduleProcessExecution(MgmtFwProcessData processData, Long executionId) {
        try {
            String className = MgmtFwProcessExecutor.class.getName();
            long timeOfExecution = System.currentTimeMillis();
            JSONObject jobParams = new JSONObject();
            // The schedule name carries the process ID; for example, process ID 42 yields
            // "MGMTFW_PROCESS_EXECUTION - 42".
            jobParams.put("SCHEDULE_NAME", "MGMTFW_PROCESS_EXECUTION - " + processData.getProcessId());
            jobParams.put("SCHEDULE_CLASS", className);
            jobParams.put("FAIL_MAX_COUNT", 2L);
            jobParams.put("THREAD_POOL", SchedulerUtil.getThreadPoolName(SchedulerUtil.APF_THREAD_POOL_MODULE.DEFAULT.name()));
            jobParams.put("MODULE", "MgmtFw");
            jobParams.put("SCHEDULE_TIME", timeOfExecution);
            HashMap<String, String> jobInputs = new HashMap<>();
            jobInputs.put("EXEC_ID", executionId.toString());
            jobInputs.put(MgmtFwConstants.PROCESS_DATA.name(), CacheUtil.serializeObject(processData));
            jobInputs.put("ZUID", String.valueOf(ADSSaSThreadLocal.getCurrentZuid()));
            new SaSSchedulerImpl().forceAddOneTimeSchedule(jobParams, jobInputs);
        }
        catch (Exception e) {
            throw new MgmtFwException.ProcessError("Error occurred while scheduling process execution - " + executionId,
                    MgmtFwException.ProcessError.ErrorType.PROCESS_SCHEDULE_ERROR);
        }
    }

    /**
     * Asks the management's process builder to build processes for the task and collects its
     * process data into a set. Every failure, whether from the builder or from a missing builder,
     * is caught by the outer handler and rethrown as a PROCESS_START_ERROR ProcessError with a
     * generic message. The PROCESS_CREATE_ERROR and builder-not-found errors built inside
     * therefore never reach the caller as such.
     */
    private static HashSet<MgmtFwProcessData> createProcess(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        HashSet<MgmtFwProcessData> processDataSet = new HashSet<>();
        try {
            Optional<MgmtFwProcessBuilder> processBuilderOptional = mgmtObj.getProcessBuilder();
            processBuilderOptional.ifPresent(pb -> {
                try {
                    pb.createProcess(taskId, mgmtObj.getManagementId(), taskRequest);
                    processDataSet.addAll(pb.getProcessDataSet());
                } catch (Exception e) {
                    throw new MgmtFwException.ProcessError("Error occurred while creating process for task - " + taskId,
                            MgmtFwException.ProcessError.ErrorType.PROCESS_CREATE_ERROR);
                }
            });
            // Runs after ifPresent only to raise an error when no builder exists; when a builder
            // is present it is returned and the result is ignored.
            processBuilderOptional.orElseThrow(()-> new MgmtFwException.ProcessError(String.format("ProcessBuilder not found for %s management task.", mgmtObj.getName()) , MgmtFwException.ProcessError.ErrorType.PROCESS_START_ERROR));
            return processDataSet;
        }
        catch (Exception e) {
            throw new MgmtFwException.ProcessError("Error creating process for task - " + taskId, MgmtFwException.ProcessError.ErrorType.PROCESS_START_ERROR);
        }
    }


    /**
     * This util method is used to update the task state when it fails
     *
     * @param taskId
     */
    public static void updateFailedTaskState(Long taskId) {
        // Sets only the database status; unlike updateTaskState, it leaves the cache, the job
        // record and callbacks untouched.
        TaskState failedState = TaskState.FAILED;
        updateTaskStateUsingId(taskId, failedState);
    }

    /**
     * This util method is used to update the task state in the database depending on the task ID
     *
     * @param taskId
     * @param state
     */
    public static void updateTaskStateUsingId(Long taskId, TaskState state) {
        try {
            // An empty result means no task with this ID exists. The DBError thrown here is not a
            // DataAccessException, so it passes the catch below unchanged as a
            // DATABASE_QUERY_ERROR.
            DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwTask", new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DBError("Error while updating task state for task -" + taskId,
                        MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }
            Row row = dataObject.getRow("MgmtFwTask");
            row.set("STATUS", state);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while updating task state for task -" + taskId,
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }

    /**
     * This util method is used to update the task state in database depending on the execution id that is passed. Which
     *  allows all the child Task Class to update the task state with just the execution Id.
     * This Method calls the updateTaskResultCacheStatus to update the task status cache
     *
     * @param execId
     * @param status
     */
    public static void updateTaskState(Long execId, TaskState status) {
        try {
            List<String> tables = new ArrayList<String>();
            tables.add("MgmtFwTask");
            tables.add("MgmtFwProcessExecution");
            // Reads both tables with a criterion on EXEC_ID, so the result holds the execution row
            // and its task row. The task row, not the execution row, receives the new status.
            DataObject dataObject = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("MgmtFwProcessExecution", "EXEC_ID"), execId, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DBError("Error while updating task state of process executionId -" + execId,
                        MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }
            Row row = dataObject.getFirstRow("MgmtFwTask");
            row.set("STATUS", status);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            updateTaskResultCacheStatus((Long) row.get("TASK_ID"), status);
            // Callbacks fire only for states past PENDING and SCHEDULED, such as COMPLETED,
            // COMPLETED_WITH_ERRORS or FAILED, and receive the updated task row. The cache is
            // written first, so a callback that reads the cache sees the new status.
            if(status != TaskState.PENDING && status != TaskState.SCHEDULED) {
                MgmtFwCallbackManager.triggerCallBackIfRegistered(row);
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while updating task state of process executionId -" + execId,
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }

    // TODO: Check if this requires synchronized method
    public static void updateTaskResultCacheStatus(Long taskId, TaskState status) {
        // Resolves the management ID with a database read first. When the task is not found the ID
        // is null, and any exception that then arises in the three-argument method becomes a
        // CacheSaveError.
        String managementId = getManagementIdFromTaskId(taskId);
        updateTaskResultCacheStatus(taskId, status, managementId);
    }

    /**
     * Does nothing for managements that do not allow job addition. The cache entry is a serialised
     * map keyed by the task ID string. An existing entry keeps its other keys, such as a
     * validation ERROR_MESSAGE; only STATUS is replaced, and the entry is rewritten with
     * DEFAULT_TIMEOUT. A missing entry is created holding STATUS alone, through the put overload
     * without a timeout argument, and its Job record is created at the same time. Any exception
     * becomes a CacheSaveError with the cause dropped.
     */
    private static void updateTaskResultCacheStatus(Long taskId, TaskState status, String managementId) {
        try {
            Management mgmtObj = Management.getManagementObject(managementId);
            if(!mgmtObj.isJobAdditionAllowed()) {
                return;
            }
            if (CacheHandler.containsKey(taskId.toString(), true)) {
                HashMap<Object,Object> resultMap = (HashMap<Object, Object>) CacheUtil.deSerializeObject((String) CacheHandler.get(taskId.toString(), true));
                resultMap.put(MgmtFwConstants.STATUS.name(), status.name());
                CacheHandler.put(taskId.toString(), CacheUtil.serializeObject(resultMap), DEFAULT_TIMEOUT, true);
                updateJobStatus(taskId, mgmtObj, status, false);
            }
            else {
                CacheHandler.put(taskId.toString(), CacheUtil.serializeObject(new HashMap(){{
                    put(MgmtFwConstants.STATUS.name(), status.name());
                }}), true);
                updateJobStatus(taskId, mgmtObj, status, true);
            }
        } catch (Exception e) {
            throw new MgmtFwException.CacheSaveError("Error while updating task status to cache of task -" + taskId,
                    MgmtFwException.CacheSaveError.ErrorType.CACHE_WRITE_ERROR);
        }
    }


    /**
     * New tasks get a Job under the management's module and name with status RUNNING, whatever the
     * given state. Later updates find the job by EVENT_ID under the "Management" module and stop
     * quietly when none exists. The state is then mapped: CREATED and PENDING become RUNNING,
     * COMPLETED_WITH_ERRORS and FAILED become ERROR, and SCHEDULED and COMPLETED keep their names;
     * any other state passes null. Errors are only logged, so a job bookkeeping problem never
     * fails the cache update.
     */
    private static void updateJobStatus(Long taskId, Management mgmtObj, TaskState status, Boolean isNew) {
        try {
            if(isNew) {
                String managementName = getManagementNameFromTaskId(taskId);
                String moduleName = getModuleName(mgmtObj);
                Job job = new Job(moduleName, managementName, taskId);
                job.setStatus("RUNNING");
                job.setHasSuccessDetails(false);
                job.setHasErrorDetails(false);
                JobsManager.addJob(job);
            }
            else {
                JSONArray jobArray = JobsManager.getCustomJobDetails("Management", "EVENT_ID", taskId);
                if(jobArray == null || jobArray.length() <= 0) {
                    return;
                }
                String statusMsg = null;
                switch(status.name()){
                    case "SCHEDULED":
                        statusMsg = "SCHEDULED";
                        break;
                    case "CREATED":
                        statusMsg = "RUNNING";
                        break;
                    case "PENDING":
                        statusMsg = "RUNNING";
                        break;
                    case "COMPLETED":
                        statusMsg = "COMPLETED";
                        break;
                    case "COMPLETED_WITH_ERRORS":
                        statusMsg = "ERROR";
                        break;
                    case "FAILED":
                        statusMsg = "ERROR";
                        break;

                }
                // Only the first matching job is updated, identified by its UNIQUE_ID.
                Long uniqueId = ((JSONObject)jobArray.get(0)).getLong("UNIQUE_ID");
                JobsManager.updateJobStatus(uniqueId, statusMsg);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while updating job status of task -" + taskId,e);
        }
    }

    /**
     * Falls back to "Management" when the management has no module; otherwise the module name is
     * returned as is.
     */
    private static String getModuleName(Management mgmtObj) {
        Function<String, String> getModuleName = (moduleName) -> {
            if(moduleName.equals("Applications")) {
                return "Applications";
            }
            return moduleName;
        };
        return Objects.isNull(mgmtObj.getModule()) ? "Management" : getModuleName.apply(mgmtObj.getModule());
    }

    /**
     * Returns null when the task row is missing or on any exception, which is printed rather than
     * rethrown. A null name is then passed into the new Job.
     */
    private static String getManagementNameFromTaskId(Long taskId) {
        String managementName = null;

        try {
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL);

            // Get the row containing Management ID from the table "MgmtFwTask" using the taskId
            DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwTask", criteria);
            Row row = dataObject.getFirstRow("MgmtFwTask");

            if (row != null) {
                // Get the Management id from the row
                String managementId = (String) row.get("MANAGEMENT_ID");
                // Store the management name of the corresponding taskId
                Management management = Management.getManagementObject(managementId);
                managementName = management.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return managementName;
    }

    /**
     * Returns the MANAGEMENT_ID of the task's row, or null when no row matches or the lookup
     * throws; the exception is printed, not propagated.
     */
    public static String getManagementIdFromTaskId(Long taskId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL);

            // Get the row containing Management ID from the table "MgmtFwTask" using the taskId
            DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwTask", criteria);
            Row row = dataObject.getFirstRow("MgmtFwTask");

            if(row == null) {
                return null;
            }
            // Get the Management id from the row
            String managementId = (String) row.get("MANAGEMENT_ID");
            return managementId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * This task request is used by creation and sync review request
     */
    public static MgmtFwTaskRequest getTaskRequestObj(String managementUserCreationId, String creationCallbackClass,
                                                      String syncRequestCallback) {
        // Builds a request with only the management ID and the callback class and type set; input
        // data, object count and source config are left unset.
        MgmtFwTaskRequest mgmtTaskRequest = new MgmtFwTaskRequest<>();
        mgmtTaskRequest.setManagementId(managementUserCreationId);
        mgmtTaskRequest.setCallBackClass(creationCallbackClass);
        mgmtTaskRequest.setCallBackType(syncRequestCallback);

        return mgmtTaskRequest;
    }

    /**
     * Creates and initiates the user creation management task for the given user data
     * @param appConfigId
     * @param userData
     * @param password
     * @return
     */
    public static Long initiateMgmtForUserCreation(Long appConfigId, Map<String, Object> userData, String password) {
        logger.log(Level.INFO, "Initiating management from createIAMUser for user creation for appConfigId={0}", appConfigId);

        // The password is placed into the caller's userData map as a nested map, under PASSWORD
        // with the key VALUE, so the caller's map is changed.
        HashMap<String, String> passwordProfile = new HashMap<>();
        passwordProfile.put("VALUE", password);
        userData.put("PASSWORD", passwordProfile);

        MgmtFwTaskRequest taskRequest = new MgmtFwTaskRequest<>();
        taskRequest.setManagementId("USER_CREATION_FROM_SYNC_REVIEW");
        taskRequest.setInputData(userData);
        taskRequest.setSourceConfigId(appConfigId);

        // Creation and initiation run one after the other in this thread. Initiation absorbs its
        // own failures, so the task ID is returned even when initiation failed, and the task's
        // recorded state shows the outcome.
        Long taskId = createManagementTask(taskRequest);
        initiateManagementTask(taskId, taskRequest);
        return taskId;
    }

}
