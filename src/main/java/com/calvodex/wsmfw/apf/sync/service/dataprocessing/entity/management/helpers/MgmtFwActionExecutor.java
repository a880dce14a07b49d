/*
 * Creates a management task, collects entity objects into a template data file for it, then either
 * closes the task at once or records it against the sync process and schedules a one-time job to
 * run it. The constructor creates the task first, because the container name and the file handler
 * depend on its id; the operation chooses how the handler is built. Callers write objects through
 * writeObjectsToTemplate and only then call initiateManagementTask, which checks whether any write
 * succeeded. Construction and initiation failures both mark the task and process as FAILURE.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.helpers;

import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.utils.TemplateDataFileHandler;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.history.APFSyncHistoryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MgmtFwActionExecutor {
    Long taskId;
    Long sourceAppConfigId;
    Long destinationAppConfigId;
    Long appEntityId;
    Long templateId;
    TemplateDataFileHandler templateDataFileHandler;
    MgmtFwTaskRequest<String> mgmtRequest = null;
    /**
     * Set to true only after a write to the template succeeds; initiateManagementTask reads it to
     * decide whether there is anything to schedule.
     */
    Boolean hasDataForWrite = false;
    Long processUniqueId;
    String mgmtAction;
    SyncConstants.APFSyncMgmtTaskOperation apfSyncMgmtTaskOperation;
    String requestCallback;
    String callbackClass;
    String containerName;

    public String getContainerName() {
        return containerName;
    }

    public Long getTaskId() {
        return taskId;
    }

    private static final Logger LOGGER = Logger.getLogger(MgmtFwActionExecutor.class.getName());
    /**
     * Used both when the task is created and in the job inputs; the callbackClass passed to the
     * constructor goes only into the history entry.
     */
    private static final String MGMT_CALLBACK_CLASS = "com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks.APFUDProvisioningCallback";


    public MgmtFwActionExecutor(Long sourceAppConfigId, Long destinationAppConfigId, Long appEntityId, Long templateId,
                                String mgmtAction, String callbackClass, String requestCallback,
                                Long processUniqueId, SyncConstants.APFSyncMgmtTaskOperation operation) throws Exception {

        try {
            LOGGER.log(Level.INFO, "initialising MgmtFwActionExecutor : "+sourceAppConfigId+" destinationAppConfigId : "+destinationAppConfigId
                                                                +" appEntityId : "+appEntityId+" templateId : "+templateId
                                                                    +" mgmtAction : "+mgmtAction+" callbackClass : "+callbackClass
                                                                        +" requestCallback : "+requestCallback+" processUniqueId : "+processUniqueId
                                                                        +" operation : "+operation);

            this.destinationAppConfigId = destinationAppConfigId;
            this.mgmtAction = mgmtAction;
            this.apfSyncMgmtTaskOperation = operation;
            this.appEntityId = appEntityId;
            this.sourceAppConfigId = sourceAppConfigId;

            this.callbackClass = callbackClass;
            this.requestCallback = requestCallback;
            // mgmtAction and requestCallback must already be assigned here, since createMgmtTask
            // reads them from the fields; if this call throws, taskId is still null when the catch
            // block writes the failure status.
            this.taskId = createMgmtTask();

            LOGGER.log(Level.INFO, "MgmtFwActionExecutor :taskId : "+taskId);

            this.templateId = templateId;
            this.processUniqueId = processUniqueId;

            // Derived from the new task id, e.g. task 42 gives "task-input-42"; the CREATE branch
            // uses this same name for its storage bucket.
            containerName = "task-input-"+taskId;

            if(operation.equals(SyncConstants.APFSyncMgmtTaskOperation.UPDATE)){
                this.templateDataFileHandler = new TemplateDataFileHandler(this.taskId,destinationAppConfigId,templateId,null
                        ,true,false,containerName);
            }else if(operation.equals(SyncConstants.APFSyncMgmtTaskOperation.CREATE)){
                // The bucket is created only when absent, so the CREATE handler has a container to
                // write into.
                if(!APFDataStorageUtil.isBucketExists(containerName)){
                    APFDataStorageUtil.createBucket(containerName);
                }
                this.templateDataFileHandler = new TemplateDataFileHandler(this.taskId,destinationAppConfigId,templateId,true,containerName);

            }else{
                // Operations other than UPDATE and CREATE build the handler without a container
                // name.
                this.templateDataFileHandler = new TemplateDataFileHandler(this.taskId,destinationAppConfigId,templateId);
            }



        } catch (Exception e) {
            // Any setup failure is logged, recorded as FAILURE for both task and process, then
            // rethrown wrapped, so callers receive no partly built executor.
            LOGGER.log(Level.SEVERE, "Exception while initialising MgmtFwActionExecutor : " +e.getMessage(), e);
            APFSyncHistoryHandler.updateMgmtTaskStatus(this.taskId,
                    SyncConstants.APFSyncMgmtTaskStatus.FAILURE, SyncConstants.APFSyncProcessStatus.FAILURE);
            throw new Exception("While initialising Template processor", e);
        }
    }

    private Long createMgmtTask() {
        return  MgmtFwProcessManagement.createManagementTask(
                this.mgmtAction,
                MGMT_CALLBACK_CLASS,
                this.requestCallback,
                1);
    }

    /**
     * Passes null ids, so whether a job is scheduled depends only on hasDataForWrite.
     */
    public void initiateManagementTask() {
        initiateManagementTask(null);
    }
    /**
     * Exceptions from any step, including scheduling, are not rethrown; they only mark the task
     * and process as FAILURE.
     */
    public void initiateManagementTask(ArrayList<Long> aaaObjectIds) {
        try {
            LOGGER.log(Level.INFO,"Initiating the management task :"+this.mgmtAction);
            // Skips only when no write succeeded and no object ids were given; then the task
            // completes as SUCCESS with no history entry and no job. Given ids, the job is
            // scheduled even if nothing was written.
            if(!hasDataForWrite && (aaaObjectIds == null || aaaObjectIds.isEmpty())) {
                // If there is no data write to template then it should not initiate the management task
                LOGGER.log(Level.INFO,"No data to write to template file. So skipping the management task :"+this.mgmtAction);
                updateTaskCompletion(SyncConstants.APFSyncMgmtTaskStatus.SUCCESS, SyncConstants.APFSyncProcessStatus.SUCCESS);
                return;
            }
            // Non-CREATE handlers are closed before the history entry and job are created; the
            // CREATE handler is left open here.
            if(!apfSyncMgmtTaskOperation.equals(SyncConstants.APFSyncMgmtTaskOperation.CREATE)){
                this.templateDataFileHandler.safeClose();
            }
            // The process-to-task history entry is written before the job is scheduled, so a
            // record for this task id exists by the time the job is queued.
            APFSyncHistoryHandler.createNewSyncProcessVsMgmtTaskEntry(this.taskId,
                    this.processUniqueId,this.sourceAppConfigId, this.appEntityId, this.mgmtAction,
                    this.callbackClass, this.apfSyncMgmtTaskOperation);
            LOGGER.log(Level.INFO,"Scheduling the management task :"+this.mgmtAction);
            scheduleOneTimeJob(aaaObjectIds);
        }
        catch(Exception e){
            //If any exception occurs during the process, need to mark the SyncManagementTaskStatus & SyncProcessVsMgmtTask entry as Failure
            updateTaskCompletion(SyncConstants.APFSyncMgmtTaskStatus.FAILURE,SyncConstants.APFSyncProcessStatus.FAILURE);
        }

    }

    private void scheduleOneTimeJob(ArrayList<Long> aaaObjectIds ) throws Exception {
        LOGGER.log(Level.INFO,"Scheduling the management task :" + this.mgmtAction);
        // Passed to the scheduler as the job's time setting, with a value of one minute.
        JSONObject time=new JSONObject();
        time.put("MINUTES", 1);
        HashMap<String, String> jobInputs=new HashMap<>();
        jobInputs.put("TASK_ID", String.valueOf(this.taskId));
        jobInputs.put("MGMT_ACTION_ID", this.mgmtAction);
        jobInputs.put("SYNC_CALLBACK_TYPE",this.requestCallback);
        jobInputs.put("CALLBACK_CLASS", MGMT_CALLBACK_CLASS);
        // The job receives the template file name from the handler, so this must be the same
        // handler the writes went into.
        jobInputs.put("INPUT_FILE_NAME",this.templateDataFileHandler.getFileName());
        jobInputs.put("TEMPLATE_ID",String.valueOf(this.templateId));
        jobInputs.put("APP_CONFIG_ID",String.valueOf(this.destinationAppConfigId));
        // Every job input is a string, so ids and the operation code are converted with
        // String.valueOf.
        jobInputs.put("MGMT_OPERATION",String.valueOf(this.apfSyncMgmtTaskOperation.getOperationCode()));
        jobInputs.put("ZUID",String.valueOf(ADSSaSThreadLocal.getCurrentZuid()));
        // Added only for a non-empty list, as its toString form, e.g. ids 12 and 34 give "[12,
        // 34]".
        if(aaaObjectIds!=null && !aaaObjectIds.isEmpty())
            jobInputs.put("SELECTED_OBJECT_IDS",aaaObjectIds.toString());

        APFScheduleManager.scheduleOneTimeJob("APFManagementTask", "com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFsyncEntityManagementJob","Entity Management", time, jobInputs, true);
        LOGGER.log(Level.INFO,"Scheduled the management task :"+this.mgmtAction);
    }

    /**
     * A failed write is logged and swallowed without setting hasDataForWrite; if every write fails
     * and no ids are given, initiateManagementTask ends the task as SUCCESS without scheduling.
     */
    public void writeObjectsToTemplate(Long discObjectId, Long entityId, Map<Long, Object> longObjectMap, List<MgmtFwEntityDetails> mgmtFwEntityDetails) {
        try {
            this.templateDataFileHandler.writeObject(discObjectId, entityId, longObjectMap, mgmtFwEntityDetails);
            hasDataForWrite = true;
        } catch (Exception e) {
            Logger.getLogger("APF").severe("Exception while writing object to template file for disc Object id : "+discObjectId+" : "+e.getMessage());
        }
    }

    /**
     * Same as the overload above but without an entity id; failures are likewise logged and
     * swallowed.
     */
    public void writeObjectsToTemplate(Long discObjectId, Map<Long, Object> longObjectMap, List<MgmtFwEntityDetails> mgmtFwEntityDetails) {
        try {
            this.templateDataFileHandler.writeObject(discObjectId, longObjectMap, mgmtFwEntityDetails);
            hasDataForWrite = true;
        } catch (Exception e) {
            Logger.getLogger("APF").severe("Exception while writing object to template file for disc Object id : "+discObjectId+" : "+e.getMessage());
        }
    }
    /**
     * Records the given statuses in sync history and sets the task result cache to COMPLETED
     * whether the outcome is success or failure.
     */
    public void updateTaskCompletion(SyncConstants.APFSyncMgmtTaskStatus taskStatus, SyncConstants.APFSyncProcessStatus processStatus){
        APFSyncHistoryHandler.updateMgmtTaskStatus(this.taskId,
                taskStatus, processStatus);
        MgmtFwProcessManagement.updateTaskResultCacheStatus(this.taskId, MgmtFwEnums.TaskState.COMPLETED);
    }
}
