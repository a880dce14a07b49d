/*
 * Runs one management task execution as an item in the native execution queue. The constructor
 * reads the task properties, gives the superclass the credential and the sessions its operations
 * need, and builds the job that tracks counts. When a session is ready, onSessionPrepared starts a
 * thread whose run method configures the input provider, prepares the input and status handlers,
 * creates the task object, executes and records each input row, and finally releases the session.
 * If getting a session fails, onFailed marks the execution stopped and the pending rows failed.
 * stopTask sets a volatile flag that the row loop checks before each row.
 */
package com.calvodex.o365.server.management;

import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.management.input.InputStatusHandler;
import com.calvodex.o365.server.management.input.TaskInputPreprocessor;
import com.calvodex.o365.server.management.input.TaskInputProvider;
import com.calvodex.o365.server.management.input.UIInputHandler;
import com.calvodex.o365.server.management.task.TaskInterface;
import com.calvodex.o365.server.management.task.operation.OperationInterface;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagementTask extends QueueObject implements Runnable {
    public Long taskId;
    private Long userId;

    public JSONObject taskProps;

    public Long taskExecutionId;
    public Long taskInputId;
    public UIInputHandler uiInputHandler;
    private InputStatusHandler inputStatusHandler;
    public TaskInputProvider inputProvider;
    public ManagementJob managementJob = null;
    /**
     * Written by stopTask on a caller's thread and read by the row loop on the worker thread, so
     * volatile makes the change visible before the next row starts.
     */
    public volatile Boolean isStopping = false;
    private boolean isCompleted = false;
    public List<OperationInterface> list = new ArrayList<>();
    public static Logger logger = Logger.getLogger("O365Logger");
    public TaskInterface task;
    /**
     * Set when any row returns the PAUSE status; afterTaskExecution then leaves the delay schedule
     * enabled instead of disabling it.
     */
    private Boolean isPaused = Boolean.FALSE;
    /**
     * Taken from SCHEDULE_ID when present, otherwise created on the first paused row, so every
     * paused row of this execution shares one delayed schedule.
     */
    private Long scheduleId = null;
    private Boolean inputProviderSet = false;


    public ManagementTask(JSONObject taskProps) throws Exception {
        // The credential and required sessions both come from O365_ACCOUNT_ID and
        // OPERATION_DETAILS; getLong throws when USER_ID, TASK_ID, TASK_EXECUTION_ID or
        // TASK_INPUT_ID is missing, so a bad property set fails here before the task is queued.
        super(getModule(taskProps), true, Office365Handler.getCredential(Long.valueOf(taskProps.getLong("O365_ACCOUNT_ID"))), 1, TaskUtils.getRequiredSessions(TaskUtils.getRequiredModules(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS"))), Office365Handler.getCredential(Long.valueOf(taskProps.getLong("O365_ACCOUNT_ID")))));
        this.userId = Long.valueOf(taskProps.getLong("USER_ID"));
        this.taskProps = taskProps;
        this.taskId = Long.valueOf(taskProps.getLong("TASK_ID"));
        if (taskProps.has("SCHEDULE_ID")){
            this.scheduleId = Long.valueOf(taskProps.getLong("SCHEDULE_ID"));
        }
        this.taskExecutionId = Long.valueOf(taskProps.getLong("TASK_EXECUTION_ID"));
        // The provider only receives identifiers here; its data is loaded later by
        // setInputProvider on the worker thread.
        this.inputProvider = new TaskInputProvider(Long.valueOf(taskProps.getLong("TASK_INPUT_ID")));
        this.inputProvider.setScheduleId(this.scheduleId);
        this.inputProvider.setTaskInterceptor(this.taskId);
        this.inputProvider.setTaskProps(this.taskProps);

        // Automation runs get an AutomationJob; other runs get a ManagementJob whose last flag is
        // the negation of IS_RESUME, so a resumed run passes false.
        if (taskProps.optBoolean("IS_AUTOMATION")) {
            this.managementJob = new AutomationJob(taskProps.optString("TASK_TITLE", null), Long.valueOf(this.taskProps.getLong("USER_ID")), Long.valueOf(this.taskProps.getLong("O365_ACCOUNT_ID")), this.taskId, this.taskExecutionId, null, Boolean.valueOf(true));
        } else {
            this.managementJob = new ManagementJob(taskProps.optString("TASK_TITLE", null), Long.valueOf(this.taskProps.getLong("USER_ID")), Long.valueOf(this.taskProps.getLong("O365_ACCOUNT_ID")), this.taskId, this.taskExecutionId, Boolean.valueOf(!taskProps.optBoolean("IS_RESUME")));
        }
    }

    public void setTaskInputId(Long taskInputId) {
        this.taskInputId = taskInputId;
    }

    /**
     * Finishes configuring the provider and calls build; it must run before preSessionPrepared,
     * which reads the row counts from the built provider.
     */
    private void setInputProvider(JSONArray operations, List<String> identifiers) throws Exception {
        if (taskProps.has("TASK_INPUT_ID")) {
            this.taskInputId = Long.valueOf(this.taskProps.getLong("TASK_INPUT_ID"));
        }
        this.inputProvider.setDataTable(taskProps.optString("DATA_TABLE_NAME", null));
        this.inputProvider.setOperationDetails(operations);
        this.inputProvider.setIdentifiers(identifiers);
        this.inputProvider.setResume(taskProps.optBoolean("IS_RESUME"));
        this.inputProvider.build();
        this.inputProviderSet = Boolean.valueOf(true);
    }

    /**
     * Sets the job total from the provider and counts rows that were never processed as errors up
     * front, e.g. 10 rows with 3 unprocessed start the job at total 10 with 3 errors. Checked
     * exceptions are rethrown unchecked so run logs them and its finally block still releases the
     * session.
     */
    private void preSessionPrepared() {

        try{
        this.uiInputHandler = new UIInputHandler(taskProps.has("VALUE_MAP_ID") ? Long.valueOf(this.taskProps.getLong("VALUE_MAP_ID")) : null, taskProps.has("TEMPLATE_ID") ? Long.valueOf(this.taskProps.getLong("TEMPLATE_ID")) : null, this.userId);
        this.inputStatusHandler = new InputStatusHandler(this.taskProps, this.userId);
        this.managementJob.setTotal(inputProvider.getCount());

        Long notProcessedCount = inputProvider.getNotProcessedCount();
        this.managementJob.increaseErrorCount(notProcessedCount);
        // The processed flags are updated only when there is at least one unprocessed row.
        if(notProcessedCount > 0) {
            inputProvider.updateProcessedFlag();
        }

        TaskStatusHandler.updateTaskGenerationDetails(this.taskExecutionId, TaskStatusHandler.RUNNING, "Task is running Running");
        }
        catch(Exception e){
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public Boolean getCompleted() {
        return this.isCompleted;
    }

    public String toString() {
        return "ManagementTask{taskId=" + this.taskId + ", taskProps=" + this.taskProps + ", taskExecutionId=" + this.taskExecutionId + '}';
    }

    /**
     * Called once a session is available: runningStatus 0 is what getRunningTasks treats as
     * running. The job is marked running after the thread starts, so the worker may already be
     * reading rows at that point.
     */
    public void onSessionPrepared() {
        this.runningStatus = Integer.valueOf(0);
        Thread t = new Thread(this);
        t.start();
        this.managementJob.setRunning(true);
    }

    private void startTaskExecution() {
        try {
            // Rows are taken one at a time until the provider is exhausted or stopTask sets the
            // flag; a row already started always finishes.
            while (this.inputProvider.hasNext() && !this.isStopping) {
                JSONObject inputObj = this.inputProvider.next();

                // A password is generated only for create-type tasks on USER objects.
                boolean generatePwd = ((SubOperationImpl.Type.isCreateType(this.taskProps.getInt("TASK_TYPE"))) && ("USER".equals(this.taskProps.optString("OBJECT_TYPE"))));
                Hashtable result = null;
                try {
                    inputObj.put("INPUT_ROW", TaskInputPreprocessor.processData(this.uiInputHandler, inputObj.getJSONObject("INPUT_ROW"), Boolean.valueOf(generatePwd), this.inputProvider, true, false));
                } catch (RuntimeException e) {
                    // A row whose input could not be processed is not run; it is recorded as
                    // failed and the next rows go on.
                    result = new Hashtable();
                    result.put("JOB_ERROR", true);
                    result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.FAILURE));
                    result.put("ATTRIBUTES", new ArrayList<String>());
                    result.put("RESULT_ATTRIBUTES", new Hashtable());
                }

                // A null result means preprocessing succeeded, so only then is the operation
                // executed.
                if (result == null) {
                    result = this.task.executeOperation(inputObj);
                }

                // A row counts as an error only if JOB_ERROR is present and true; a result without
                // that key counts as a success.
                if (result.containsKey("JOB_ERROR") && ((Boolean) result.get("JOB_ERROR"))) {
                    this.managementJob.increaseErrorCount();
                } else {
                    this.managementJob.increaseSuccessCount();
                }

                inputStatusHandler.addInputStatus(inputProvider.getCurrentObject(),
                                                  (Hashtable) result.get("RESULT_ATTRIBUTES"),
                                                   inputObj,
                                                  (Integer)  result.get("STATUS"),
                                                  (ArrayList<String>)result.get("ATTRIBUTES"),
                                                  (String) inputProvider.getCorrelationId(),
                                                  uiInputHandler.getUIElements());

                // A paused row is stored as PENDING_DELAYED_TASK and linked to the schedule; any
                // other row is stored without a schedule and its delay schedule is cleared.
                if(((Integer)result.get("STATUS")) == TaskStatus.getStatusCode(TaskStatus.PAUSE)) {
                    isPaused = true;
                    if (this.scheduleId == null) {
                        this.scheduleId = DelayTaskUtil.createDelayedTask(this.taskExecutionId, null);
                    }
                    result.put("STATUS", TaskStatus.getStatusCode(TaskStatus.PENDING_DELAYED_TASK));
                    inputProvider.updateCurrentObject(result, true, this.taskId, this.scheduleId);
                }
                else{
                    inputProvider.updateCurrentObject(result, true, this.taskId, null);
                    inputProvider.updateDelaySchedule(null);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ManagementTask -> startTaskExecution", e);
            this.managementJob.setError(e.getMessage(), true);
        }
        updateMETrack();
    }

    /**
     * The message defaults to STOPPED. For a NativeException, the Exchange-specific message is
     * used when an EXCHANGE session was required; otherwise the NATIVE_ERROR_MESSAGE field is
     * used, which yields null when that field is absent.
     */
    public void onFailed(Exception e) {
    	logger.log(Level.INFO,"Getting Session failed. Triggered onFailed() callback.");
        String message = "STOPPED";
        this.runningStatus = Integer.valueOf(2);
        if (e instanceof NativeException) {
            for (O365SessionHandler.SessionType type : this.requiredSessions) {
                if (type == O365SessionHandler.SessionType.EXCHANGE) {
                    String exoMsg = CommonUtil.getEXOErrorMessage((NativeException) e);
                    if (exoMsg != null) {
                        message = exoMsg;
                    }
                    break;
                }
            }

            if(message.equals("STOPPED")) {
                message = ((NativeException) e).getErrorMessage() != null ? ((NativeException) e).getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null) : "STOPPED";
            }
        }
        TaskStatusHandler.updateTaskGenerationDetails(this.taskExecutionId, TaskStatusHandler.STOPPED, message);

        // The worker thread never started, so afterTaskExecution and its removeFinishedTasks call
        // never run; the task is removed from the pool list here instead.
        ManagementThreadPool.tasks.remove(this);
        this.managementJob.completeJobWithError(message, true);
        updateMETrack();

        // Every pending input object is marked FAILURE with the same message.
        inputProvider.updateObjectsStateInBulk(message, TaskStatus.getStatusCode(TaskStatus.FAILURE));
    }

    public int getType() {
        return 1;
    }

    /**
     * Runs in run's finally block, so the session is released on both success and failure. When no
     * row paused, an existing delay schedule is disabled; a failure there is only logged.
     */
    private void afterTaskExecution() {
        if(!isPaused){
            if(this.scheduleId != null) {
                try { DelayTaskUtil.enableDisableSchedule(this.scheduleId, false); }
                catch (Exception e) {
                    logger.log(Level.INFO, "ManagementTask::afterTaskExecution() -> ",e);
                }
            }
        }

        this.sessionInfo.releaseSession();
        // Must be set before removeFinishedTasks, which drops only tasks whose getCompleted is
        // true.
        this.isCompleted = true;
        TaskStatusHandler.updateTaskGenerationDetails(this.taskExecutionId, TaskStatusHandler.FINISHED, "Task is finished");
        logger.log(Level.INFO,"Releasing session for executionId ::" + this.taskExecutionId + ", session id: " + this.sessionInfo);
        this.managementJob.completeJob();
        ManagementThreadPool.removeFinishedTasks();
    }

    /**
     * Unprocessed objects are marked stopped and the job is completed at once, while the worker
     * thread, if running, ends after its current row.
     */
    public void stopTask() {
        this.isStopping = true;
        try {

                ManagementTaskHandler.updateStoppedGenerationForUnprocessedObjects(this.taskInputId);
        } catch (Exception e) {
            logger.log(Level.INFO, "ManagementTask -> stopTask", e);
        }
        this.managementJob.completeJob();
    }

    /**
     * Adds this run's error and success counts to the totals stored in the task's report row, e.g.
     * stored 5 failed plus 2 errors gives 7. Automation runs are skipped, and failures are logged
     * only at FINE.
     */
    private void updateMETrack () {
        try {
            if (!taskProps.optBoolean("IS_AUTOMATION")) {
                METrackHandler.getInstance().updateTaskRow(this.taskId, new Function<Row, Row>() {
                    public Row apply(Row row) {

                        Long failureCount = (Long) row.get("FAILED_COUNT");
                        Long successCount = (Long) row.get("SUCCESS_COUNT");

                        row.set("FAILED_COUNT", Long.valueOf(failureCount.longValue() + ManagementTask.this.managementJob.getErrors().longValue()));
                        row.set("SUCCESS_COUNT", Long.valueOf(successCount.longValue() + ManagementTask.this.managementJob.getSuccessCount().longValue()));
                        return row;
                    }
                });
            }
        }
        catch(Exception ex) {
            logger.log(Level.FINE, "Exception while updating failure count in report metrack -> " + ex.getMessage(),ex);
        }
    }

    public void run() {
        try {
            // The identifier attribute list is comma-separated, e.g. "UPN,Mail" becomes ["UPN",
            // "Mail"]; if the key is absent, split on null throws and the catch below records the
            // error.
            setInputProvider(this.taskProps.getJSONArray("OPERATION_DETAILS"), Arrays.asList(taskProps.optString("OBJECT_IDENTIFIER_ATTRIB_NAME", null).split(",")));

            preSessionPrepared();

            // The task object needs uiInputHandler from preSessionPrepared and sessionInfo from
            // the superclass, so it must be created after both.
            this.task = TaskUtils.getTaskObject(this.taskProps, this.uiInputHandler, this.sessionInfo);

            startTaskExecution();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while running management task thread.", e);
            this.managementJob.setError(e.getMessage(), true);
        } finally {
            afterTaskExecution();
        }
    }

    /**
     * Builds the queue module name from the first required session's maximum count, e.g.
     * "MANAGEMENT_3" for a maximum of 3, or just "MANAGEMENT" when no credential is found.
     */
    private static String getModule(JSONObject taskProps) throws Exception {
        String module = "MANAGEMENT";
        O365CredentialProvider.O365Credential credential = Office365Handler.getCredential(taskProps.getLong("O365_ACCOUNT_ID"));
        O365SessionHandler.SessionType[] requiredSessions = TaskUtils.getRequiredSessions(TaskUtils.getModules(taskProps.getJSONArray("OPERATION_DETAILS")), credential);
        return credential != null ? module + "_" + credential.getMaxSessionCount(requiredSessions[0]) : module;
    }

    /**
     * Counts the running tasks that share this job's account.
     */
    public int getRunningCount(){
        return ManagementThreadPool.getRunningCount(managementJob.getAccountId());
    }

}
