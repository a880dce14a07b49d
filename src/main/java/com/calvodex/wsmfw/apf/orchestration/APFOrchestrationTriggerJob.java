/*
 * Runs one scheduled orchestration job. It loads the job row and inputs, then reads an
 * orchestration payload that names a trigger action and carries per-user attribute values. It
 * finds the enabled orchestration profiles for that action and narrows each profile's users by the
 * profile's criteria. For each enabled linked app action it starts management tasks, and for each
 * notification row it schedules a notification job. run manages the job lifecycle and retry
 * counting, execute does the work, each private start method builds and launches one kind of
 * management task, and completeTask cleans up on final failure. execute fills the fields actionId,
 * udIdList and appConfigIdToRemoveMapping, and completeTask reads them again, so what it can undo
 * depends on how far execute got.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.sas.scheduler.SchedulerUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationHandler;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwEntityObject;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwSelectedObjects;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.utils.TemplateDataFileHandler;
import com.calvodex.wsmfw.apf.module.accessmanagement.handler.APFAccessManagementHandler;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.templates.APFTemplate;
import com.calvodex.wsmfw.apf.templates.APFTemplateAppConfigDetails;
import com.calvodex.wsmfw.apf.templates.APFTemplateExecutionHandler;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;
import com.calvodex.wsmfw.apf.templates.datamanager.StorageType;
import com.calvodex.wsmfw.apf.templates.datamanager.TemplateClientDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited TaskEngineTask fields such as maxFailCount, poolName, module, defaultInputs
 * and spaceName. run fills them from the job row before execute and completeTask read them.
 */
public class APFOrchestrationTriggerJob extends TaskEngineTask {
    private static final Logger LOGGER = Logger.getLogger("APFLogger");
    /**
     * User ids parsed from the keys of the payload's RESPONSE object. It stays unset until execute
     * reaches that step, which is why completeTask checks it for null before undoing mappings.
     */
    private ArrayList<Long> udIdList;
    /**
     * Trigger action read from the payload's ACTION field. Only DELETE_USER and SYNC_USER_UPDATE
     * lead to mapping cleanup, both at the end of execute and in completeTask.
     */
    private String actionId;
    /**
     * Set only when the payload has PRIMARY_APP_CONFIG_ID. It is consulted only for
     * SYNC_USER_UPDATE, to remove the users' mappings for that single app config.
     */
    private Long appConfigIdToRemoveMapping;

    /**
     * Drives one attempt of the job. It reads the retry counters and context from the job row,
     * marks the job running, sets the space thread-locals, runs execute, and always hands the
     * final status and failure count to completeTask. Retries happen by rethrowing with a Retry
     * status, while a final failure keeps the Failure status so completeTask cleans up.
     */
    public void run(long jobId) throws Exception {
        int failedCount = 0;
        // Limit used if the job row cannot be read. A failure in getJobRow then compares against
        // 5: failedCount goes from 0 to 1, which is below 5, so the job is retried.
        maxFailCount = 5;
        int status = SchedulerUtil.TaskEngineStatus.Failure.getValue();

        try {
            Row row = SchedulerUtil.getJobRow(jobId);
            Objects.requireNonNull(row, "APFOrchestration :: No row present for the orchestration job with id : " + jobId);

            // Both counters come from the job row. A null in either column fails the unboxing and
            // goes straight to the catch with the locals still at their defaults.
            failedCount = (Integer) row.get("FAILED_COUNT");
            maxFailCount = (Integer) row.get("MAX_FAIL_COUNT");

            // The status is switched to Running before any of the job's own work, so the scheduler
            // sees the job as active while execute runs.
            SchedulerUtil.updateJob(jobId, new String[]{"STATUS"}, new Object[]{SchedulerUtil.TaskEngineStatus.Running.getValue()});

            poolName = (String) row.get("THREAD_POOL_NAME");
            jobName = (String) row.get("JOB_NAME");
            module = (String) row.get("MODULE");
            // These inputs carry ORCHESTRATION_CONTAINER_NAME, ORCHESTRATION_BATCH_ID and USER_ID,
            // which execute and completeTask read.
            defaultInputs = SchedulerUtil.getJobInputs(jobId);
            spaceName = ((Long) row.get("ZAAID")).toString();
            repetitionName = (String) row.get("REPETITION_NAME");
            retryRepetitionName = (String) row.get("RETRY_REPETITION_NAME");
            LOGGER.log(Level.INFO, "APFOrchestration :: TaskEngineTask [Job id - {0}, Pool name - {1}, module - {2}, Repetition name - {3} and Space name - {4} ] is started", new Object[]{jobId, poolName, module, repetitionName, spaceName});

            ObjectFactory.getInstance().getScheduler().preProcessJob(row, defaultInputs);

            // The space thread-locals are set before canExecute and execute run. The finally block
            // clears them so they do not carry over to whatever runs next on this thread.
            ADSSaSThreadLocal.setCurrentZaaid(spaceName);
            ADSSaSThreadLocal.setCommonZIDInfo();

            // A wait on earlier jobs is signalled only by this exact message. The catch matches
            // the text to retry without counting a failure, so the two strings must stay
            // identical.
            if (!APFTaskEngineTaskUtil.canExecute(jobId)) {
                throw new Exception("Jobs created previously have not yet finished executing");
            }

            execute(jobId);
            // Status becomes Success only when execute returns normally. Any exception leaves it
            // at Failure unless the catch switches it to Retry.
            status = SchedulerUtil.TaskEngineStatus.Success.getValue();
            LOGGER.log(Level.INFO, "APFOrchestration :: TaskEngineTask [Job id - {0}, Pool name - {1}, module - {2}, Repetition name - {3} and Space name - {4} ] is ended", new Object[]{jobId, poolName, module, row.get("REPETITION_NAME"), spaceName});

        } catch (Exception e) {
            // The still-waiting case is retried without incrementing failedCount, so time spent
            // waiting never uses up the retry budget. The exception is still rethrown after the
            // finally block runs.
            if (e.getMessage() != null && e.getMessage().equals("Jobs created previously have not yet finished executing")) {
                LOGGER.log(Level.INFO, "APFOrchestration :: JobId: " + jobId + " " + e.getMessage());
                status = SchedulerUtil.TaskEngineStatus.Retry.getValue();
                throw e;
            }
            LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while executing TaskEngineTask with jobId: " + jobId + " ", e);
            // Worked example: FAILED_COUNT 3 and MAX_FAIL_COUNT 5 gives 4, which is below 5, so
            // the status is Retry and the exception is rethrown. With FAILED_COUNT 4 the count
            // reaches 5, the status stays Failure, and the exception is swallowed here.
            failedCount++;
            if (failedCount < maxFailCount) {
                status = SchedulerUtil.TaskEngineStatus.Retry.getValue();
                throw e;
            }
            // failedCount is reset before the finally block passes it to completeTask. Cleanup
            // there runs because the status it receives is still Failure.
            failedCount = 0;
            LOGGER.log(Level.SEVERE, "APFOrchestration :: TaskEngineTask Failed count exceeded MaxFailCount [Job id - {0}, Pool name - {1}, module - {2}, Repetition name - {3} and Space name - {4} ]", new Object[]{jobId, poolName, module, repetitionName, spaceName});
        } finally {
            // Runs on every path, including the rethrowing ones. It receives whichever status the
            // try or catch settled on.
            completeTask(jobId, failedCount, status);
            ADSSaSThreadLocal.clean();
        }
    }

    /**
     * Reads the orchestration payload, then processes each matching profile in its own try block
     * so that one failing profile does not stop the others. Finally it removes user mappings
     * according to the trigger action and deletes the input bucket. Any exception it lets escape
     * goes to run's retry accounting, and the bucket and mapping cleanup at its end are then
     * skipped, leaving them to completeTask.
     */
    public void execute(long jobId) throws Exception {

        ArrayList<String> actionIdList = new ArrayList<String>();
        HashSet<Object> udIdsToBeRemovedInCallback = new HashSet<>();
        String containerName = defaultInputs.get("ORCHESTRATION_CONTAINER_NAME");
        String batchId = defaultInputs.get("ORCHESTRATION_BATCH_ID");
        String userZuid = defaultInputs.get("USER_ID");
        // USER_ID must be a numeric string. A missing or non-numeric value throws here, before any
        // profile work starts.
        ADSSaSThreadLocal.setCurrentZuid(Long.parseLong(userZuid));
        ADSSaSThreadLocal.setCurrentUserId(Long.parseLong(userZuid));
        // The payload is read from the container and batch named in the job inputs. It must have
        // string fields ENTITY and ACTION and a RESPONSE field, or getString and get throw.
        JSONObject orchestrationInputs =  APFOrchestrationTriggerJobUtil.retrieveOrchestrationInput(containerName, batchId);
        String entityType = orchestrationInputs.getString("ENTITY");

        // The list holds only this one trigger action. It filters the profile query and is passed
        // to the start methods, which cache its first element against each task id.
        actionIdList.add(orchestrationInputs.getString("ACTION"));
        actionId = orchestrationInputs.getString("ACTION");

        Object responseObject = orchestrationInputs.get("RESPONSE");
        // This is read before the RESPONSE type check, so completeTask can still use actionId and
        // this id if that check fails. udIdList is not yet assigned at that point.
        if (orchestrationInputs.has("PRIMARY_APP_CONFIG_ID")) {
            Object primaryConfigId = orchestrationInputs.get("PRIMARY_APP_CONFIG_ID");
            if (primaryConfigId != null) {
                appConfigIdToRemoveMapping = (Long) primaryConfigId;
            }
        }
        // RESPONSE must be a JSON object keyed by user id. Any other type makes the whole attempt
        // fail and go through run's retry path.
        if (!(responseObject instanceof JSONObject)) {
            throw new Exception("Invalid orchestration trigger response object");
        }

        JSONObject responseJObj = (JSONObject) responseObject;
        // Each key becomes a Long. For example, a RESPONSE of {"101":{...},"102":{...}} gives
        // [101, 102], in keySet order. A non-numeric key throws NumberFormatException and ends the
        // attempt.
        udIdList = new ArrayList<Long>(responseJObj.keySet().stream().map(Long::valueOf).collect(Collectors.toList()));

        // One query loads each profile with its action rows, notification rows, the app config of
        // each action and that config's application. The loop below then walks these related rows
        // in memory.
        SelectQuery query = new SelectQueryImpl(Table.getTable("APFOrchestrationProfile"));
        query.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsAction", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
        query.addJoin(new Join("APFOrchestrationProfile", "APFOrchestrationProfileVsNotification", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
        query.addJoin(new Join("APFOrchestrationProfileVsAction", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
        query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));

        Criteria actionCriteria = new Criteria(Column.getColumn("APFOrchestrationProfile", "ACTION_ID"), actionIdList.toArray(), 8);
        Criteria isProfileEnabledCriteria = new Criteria(Column.getColumn("APFOrchestrationProfile", "IS_PROFILE_ENABLED"), Boolean.TRUE, 0);
        Criteria isActionEnabledCriteria = new Criteria(Column.getColumn("APFOrchestrationProfile", "IS_ACTION_ENABLED"), Boolean.TRUE, 0);
        Criteria isNotificationEnabledCriteria = new Criteria(Column.getColumn("APFOrchestrationProfile", "IS_NOTIFICATION_ENABLED"), Boolean.TRUE, 0);
        // A profile is selected when its ACTION_ID matches the trigger action, its profile flag is
        // set, and at least one of its action or notification flags is set. Each branch below
        // rechecks the flag it needs.
        Criteria criteria = actionCriteria.and(isProfileEnabledCriteria).and(isActionEnabledCriteria.or(isNotificationEnabledCriteria));
        query.setCriteria(criteria);
        // Selecting every column keeps all joined tables in the DataObject. The later getRows and
        // getRow lookups read from it without querying again.
        query.addSelectColumn(Column.getColumn(null, "*"));

        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if (!dataObject.isEmpty()) {
            Iterator<Row> profileRows = dataObject.getRows("APFOrchestrationProfile");
            while (profileRows.hasNext()) {
                // Built fresh for each profile, so users matched by one profile are never carried
                // into the next.
                ArrayList<Object> applicableUDIDList = new ArrayList<Object>();
                Row profileRow = profileRows.next();
                Long profileId = (Long) profileRow.get("PROFILE_ID");
                Long profileCriteriaId = (Long) profileRow.get("CRITERIA_ID");
                try {
                    if (APFOrchestrationUtil.getCriteriaService().isValidCriteria(profileCriteriaId)) {
                        Criteria profileCriteria = APFOrchestrationUtil.getCriteriaService().getDBCriteria(profileCriteriaId);
                        // A valid criteria id with no database criteria means the profile applies
                        // to every user in the payload.
                        if (profileCriteria == null) {
                            applicableUDIDList.addAll(udIdList);
                        } else {

                            SelectQuery selectQuery = APFOrchestrationTriggerJobUtil.constructQuery(profileCriteria);
                            // The profile criteria are ANDed with a filter on the payload's user
                            // ids. Only users from this payload who also meet the profile's
                            // conditions are returned.
                            Criteria aaaUserCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), udIdList.toArray(), 8);
                            aaaUserCriteria = aaaUserCriteria.and(profileCriteria);
                            selectQuery.setCriteria(aaaUserCriteria);

                            LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Logging query to get users applicable for orchestration profile: " + RelationalAPI.getInstance().getSelectSQL(selectQuery));

                            DataObject aaaUserDO = CommonUtil.getPersistence().get(selectQuery);
                            // Values come back as plain Objects, unlike the Long entries copied
                            // from udIdList. The start methods cast them back to Long per user.
                            Object[] applicableUDIDArray = DBUtil.getValuesFromDO(aaaUserDO, "AaaUser", "USER_ID");
                            if (applicableUDIDArray != null && applicableUDIDArray.length > 0) {
                                applicableUDIDList.addAll(Arrays.asList(applicableUDIDArray));
                            }
                        }

                        // With no matching users the profile is skipped entirely, and neither
                        // actions nor notifications are started for it.
                        if (!applicableUDIDList.isEmpty()) {
                            LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Logging the list of applicable UDIDs: " + applicableUDIDList);
                            if (Boolean.parseBoolean(profileRow.get("IS_ACTION_ENABLED").toString())) {
                                // Only the action rows related to this profile row are returned,
                                // taken from the DataObject loaded above.
                                Iterator<Row> profileVsActionRows = dataObject.getRows("APFOrchestrationProfileVsAction", profileRow);
                                if (profileVsActionRows.hasNext()) {
                                    while (profileVsActionRows.hasNext()) {
                                        try {
                                            Row profileVsActionRow = profileVsActionRows.next();
                                            // A missing TEMPLATE_ID is passed on as 0 rather than
                                            // null. containerId and uniqueId stay null when their
                                            // columns are empty, and the start methods branch on
                                            // that.
                                            Long templateId = (long) 0;
                                            Long containerId = null;
                                            Long uniqueId = null;
                                            String actionToBePerformedId = profileVsActionRow.get("ACTION_ID").toString();
                                            Long appConfigId = (Long) profileVsActionRow.get("APP_CONFIG_ID"); // Target app to perform the action
                                            if (profileVsActionRow.get("TEMPLATE_ID") != null) {
                                                templateId = (Long) profileVsActionRow.get("TEMPLATE_ID"); // template
                                            }
                                            if (profileVsActionRow.get("CONTAINER_ID") != null) {
                                                containerId = (Long) profileVsActionRow.get("CONTAINER_ID"); // containerId
                                            }

                                            if (profileVsActionRow.get("UNIQUE_ID") != null) {
                                                uniqueId = (Long) profileVsActionRow.get("UNIQUE_ID"); // uniqueId
                                            }

                                            // An action runs only if its target app config is
                                            // enabled. A null IS_ENABLED fails the Boolean
                                            // unboxing and is caught by this action row's try
                                            // block.
                                            Row appConfigRow = dataObject.getRow("APFAppConfig", profileVsActionRow);
                                            if ((Boolean) appConfigRow.get("IS_ENABLED")) {
                                                // Each case catches its own exception, so a failed
                                                // task start is only logged. An action id matching
                                                // no case starts nothing, yet still reaches the line
                                                // below.
                                                switch (actionToBePerformedId) {
                                                    case "ORCH_USER_CREATION":
                                                        try {
                                                            Row appRow = dataObject.getRow("APFApplications", appConfigRow);
                                                            boolean isDirectory = appRow.get("APP_TYPE").equals(ApplicationConstants.DIRECTORY_APP_TYPE);
                                                            startUserCreationMgmtTask(jobId, profileId, appConfigId, actionToBePerformedId, templateId, containerId, uniqueId, applicableUDIDList, (JSONObject) responseObject, isDirectory, actionIdList);
                                                        } catch (Exception e) {
                                                            LOGGER.log(java.util.logging.Level.INFO, e.getMessage(), e);
                                                        }
                                                        break;
                                                    case "ORCH_USER_UPDATE":
                                                        try {
                                                            startUserUpdateMgmtTask(jobId, profileId, appConfigId, actionToBePerformedId, templateId, containerId, uniqueId, applicableUDIDList, (JSONObject) responseObject, actionIdList);
                                                        } catch (Exception e) {
                                                            LOGGER.log(java.util.logging.Level.INFO, e.getMessage(), e);
                                                        }
                                                        break;
                                                    case "ORCH_DELETE_USER":
                                                        try {
                                                            startUserDeleteMgmtTask(jobId, profileId, appConfigId, actionToBePerformedId, applicableUDIDList, actionIdList);
                                                        } catch (Exception e) {
                                                            LOGGER.log(java.util.logging.Level.INFO, e.getMessage(), e);
                                                        }
                                                        break;
                                                    case "ORCH_CHANGE_USER_STATUS_DISABLED":
                                                        try {
                                                            startChangeUserStatusMgmtTask(jobId, profileId, appConfigId, actionToBePerformedId, applicableUDIDList, actionIdList);
                                                        } catch (Exception e) {
                                                            LOGGER.log(java.util.logging.Level.INFO, e.getMessage(), e);
                                                        }
                                                        break;
                                                    case "BULK_USERS_ACCESS_MANAGEMENT":
                                                        try {
                                                            startAccessMgmtTask(jobId, profileId, appConfigId, actionToBePerformedId, templateId, containerId, uniqueId, applicableUDIDList, actionIdList);
                                                        } catch (Exception e) {
                                                            LOGGER.log(java.util.logging.Level.INFO, e.getMessage(), e);
                                                        }
                                                        break;
                                                }
                                                // Users are recorded once the app config is enabled,
                                                // whether or not the task start succeeded. The
                                                // DELETE_USER cleanup at the end then leaves these
                                                // users out.
                                                udIdsToBeRemovedInCallback.addAll(applicableUDIDList);
                                            } else {
                                                LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Orchestration Post action {0} not executed for appConfigId {1}, as app/directory is disabled", new Object[]{actionToBePerformedId, appConfigId});
                                            }

                                        } catch (Exception e) {
                                            LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while processing orchestration profile action for orchestration jobId: " + jobId + " profileId: " + profileId, e);
                                        }
                                    }
                                } else {
                                    LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: No actions applicable for this profile with profileId: " + profileId);
                                }
                            }

                            // The notification flag is checked on its own, so a profile can both
                            // run actions and send notifications for the same users.
                            if (Boolean.parseBoolean(profileRow.get("IS_NOTIFICATION_ENABLED").toString())) {
                                Iterator<Row> profileVsNotificationRows = dataObject.getRows("APFOrchestrationProfileVsNotification", profileRow);
                                if (profileVsNotificationRows.hasNext()) {
                                    while (profileVsNotificationRows.hasNext()) {
                                        try {
                                            Row profileVsNotificationRow = profileVsNotificationRows.next();

                                            // The MINUTES value of 2 is the time object passed to
                                            // scheduleOneTimeJob. One job is scheduled for each
                                            // notification row.
                                            JSONObject time = new JSONObject();
                                            time.put("MINUTES", 2);
                                            HashMap<String, String> jobInputs = new HashMap<>();
                                            jobInputs.put("NOTIFICATION_TEMPLATE_ID", profileVsNotificationRow.get("NOTIFICATION_TEMPLATE_ID").toString());
                                            jobInputs.put("ENTITY_TYPE", entityType);
                                            // The user list travels as its toString form. For
                                            // example, [101, 102] becomes the string "[101, 102]".
                                            jobInputs.put("UDIdList", applicableUDIDList.toString());
                                            jobInputs.put("ZUID", userZuid);
                                            JSONObject result = APFScheduleManager.scheduleOneTimeJob("Orchestration Notification", "com.calvodex.idmpod.server.orchestration.APFOrchestrationNotificationJob", "Orchestration", time, jobInputs, true);
                                            LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Notification Job created with jobId: " + result.getLong("ScheduleId"));
                                        } catch (Exception e) {
                                            LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while processing orchestration profile notification for orchestration jobId: " + jobId + " profileId: " + profileId, e);
                                        }
                                    }
                                } else {
                                    LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: No notification templates applicable for this profile with profileId: " + profileId);
                                }
                            }
                        } else {
                            LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: No UD object matches the profile Criteria for profileId: " + profileId + " with criteriaId: " + profileCriteriaId);
                        }
                    } else {
                        LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Criteria is invalid for orchestration profileId: " + profileId + " with criteriaId: " + profileCriteriaId);
                    }
                } catch (Exception e) {
                    LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while executing orchestration for jobId: " + jobId + " profileId: " + profileId + " criteriaId: " + profileCriteriaId, e);
                }

            }
        } else {
            LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: No profiles matching the UD actionId criteria");
            if (actionIdList.contains("DELETE_USER")) {
                APFOrchestrationTriggerJobUtil.deleteAllMappingsForUsers(udIdList);
            }
        }
        // For DELETE_USER, mappings are removed directly only for users that no enabled profile
        // action claimed. For example, if udIdList is [1, 2, 3] and actions took [1, 2], only [3]
        // is removed here.
        if (actionId.equals("DELETE_USER")) {
            ArrayList<Long> udIds = new ArrayList(udIdList);
            udIds.removeAll(udIdsToBeRemovedInCallback);
            if (!udIds.isEmpty()) {
                APFOrchestrationTriggerJobUtil.deleteAllMappingsForUsers(udIds);
            }
        } else if (actionId.equals("SYNC_USER_UPDATE") && appConfigIdToRemoveMapping != null) {
            // For SYNC_USER_UPDATE with a primary config, the mappings to that config are removed
            // for every payload user, regardless of which profiles matched.
            APFOrchestrationTriggerJobUtil.deleteMappingsForUsers(udIdList, appConfigIdToRemoveMapping);
        }
        // This is the same container the payload was read from. It is removed only after all
        // profiles are handled, so a run that throws earlier leaves it for completeTask.
        String bucketName = defaultInputs.get("ORCHESTRATION_CONTAINER_NAME");
        if(bucketName != null) {
            APFDataStorageUtil.removeBucket(bucketName);
        }
    }

    /**
     * Starts one management task covering all applicable users. It writes each user's target-app
     * attributes into a data file and passes the file's name as the task input. Each user's values
     * are their AaaUser columns overlaid with that user's payload attributes. The task must be
     * created first, because the file handler needs its id.
     */
    private static HashMap<String, Object> startUserCreationMgmtTask(Long jobId, Long profileId, Long appConfigId, String actionToBePerformedId, Long templateId, Long containerId, Long uniqueId, ArrayList<Object> applicableUDIDList, JSONObject responseObject, boolean isDirectory, ArrayList<String> actionIdList) throws Exception {
        if (APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.PROVISIONING)) {
            boolean objectProcessed = false;
            JSONObject aaaUserIdVsAttributeValues = new JSONObject();
            MgmtFwTaskRequest taskRequest = new MgmtFwTaskRequest();
            taskRequest.setManagementId(actionToBePerformedId);
            Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);

            TemplateDataFileHandler creationHandler = null;
            // Without a container, the handler is built from the template id alone. With one, the
            // stored template data is filled in and converted to a component container that the
            // handler uses.
            if (containerId == null) {
                creationHandler = new TemplateDataFileHandler(taskId, appConfigId, templateId);
            } else {
                JSONObject additionalParams = new JSONObject();
                additionalParams.put("APP_CONFIG_ID", appConfigId);
                Optional<APFTemplate> templateOptional = TemplateClientDataManager.fetchTemplateWithUserData(templateId, containerId, uniqueId, StorageType.ZOS_OBJECT, Optional.of(additionalParams));
                // Optional.get throws if no template is found. That exception leaves this method
                // and is logged by the caller's case.
                JSONArray uiElements = TemplateUtils.fillUIComponentData(templateOptional.get().toJSONObject().getJSONArray("TABS"), null);
                ArrayList<HashMap<String, Object>> appConfigDetails = getTemplateAppConfigDetails(templateId, appConfigId);
                APFTemplateExecutionHandler apfTemplateExecutionHandler = new APFTemplateExecutionHandler();
                apfTemplateExecutionHandler.entityName = "user";
                apfTemplateExecutionHandler.actionName = "CREATION";
                apfTemplateExecutionHandler.setAppConfigDetails(appConfigDetails);
                ADSTemplateComponentContainer componentContainer = apfTemplateExecutionHandler.convertExecutionDataToComponentContainer(uiElements, templateId);
                creationHandler = new TemplateDataFileHandler(taskId, appConfigId, templateId, componentContainer, null ,false , false);
            }

            // Per-app attribute ids, computed once for this app config and reused for every user
            // in the loop.
            HashMap<String, List<Long>> udVsTargetAppAttributeIds = APFApplicationHandler.convertToTargetAppUserAttribute(appConfigId);

            // All AaaUser columns of the applicable users are loaded in one query. Each row
            // becomes a JSON map of column to value, keyed by the user id as a string.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn("AaaUser", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), applicableUDIDList.toArray(), 8));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows("AaaUser");
                while(rows.hasNext())
                {
                    Row row = rows.next();
                    JSONObject aaaAttributeValues = new JSONObject();
                    List<String> colList = row.getColumns();
                    for (String col : colList) {
                        aaaAttributeValues.put(col,row.get(col));
                    }
                    aaaUserIdVsAttributeValues.put(String.valueOf(row.getLong("USER_ID")),aaaAttributeValues);
                }
            }
            for (Object udId : applicableUDIDList) {
                try {
                    JSONObject aaaAttributeValues = (JSONObject) aaaUserIdVsAttributeValues.get(udId.toString());
                    JSONObject attributeValues = (JSONObject) responseObject.get(udId.toString());
                    // Payload values override AaaUser columns with the same key. For example,
                    // AaaUser FIRST_NAME "A" and payload FIRST_NAME "B" give "B". A user missing
                    // from either source fails here and is only logged.
                    attributeValues.keySet().forEach(key -> aaaAttributeValues.put(key, attributeValues.get(key)));

                    HashMap<Long, Object> targetAppAttributeMap = APFOrchestrationTriggerJobUtil.getTargetAppUserAttributeValueMap(appConfigId, udVsTargetAppAttributeIds, aaaAttributeValues);
                    creationHandler.writeObjectForOrchestration((Long)udId,targetAppAttributeMap);
                    objectProcessed = true;

                } catch (Exception e) {
                    LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while processing user with aaaUserId: " + udId + " for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId + " templateId: " + templateId, e);
                }
            }

            // The file is closed before its name is read and handed to the task, so the written
            // data is complete when the task starts.
            creationHandler.safeClose();
            String fileName = creationHandler.getFileName();
            // The task is initiated only if at least one user was written. Otherwise the method
            // throws, and the caller logs the exception.
            if (objectProcessed) {
                taskRequest.setTemplateId(templateId);
                taskRequest.setSourceConfigId(appConfigId);
                taskRequest.setInputData(fileName);

                LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Data to be sent to MgmtFw: FileName: " + fileName + " TemplateId: " + templateId + " appConfigId: " + appConfigId);
                LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Initiating management task with taskId: " + taskId + " managementId: " + taskRequest.getManagementId());

                // The trigger action is cached under a key derived from the task id. It is written
                // before initiation, so the entry exists from the moment the task starts.
                storeUdActionNameInCache(taskId, actionIdList.get(0));
                MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);

                HashMap<String, Object> mgmtTaskDetails = new HashMap<String, Object>();
                mgmtTaskDetails.put("TASK_ID", taskId);
                mgmtTaskDetails.put("TASK_REQUEST", taskRequest);
                mgmtTaskDetails.put("FILE_NAME", fileName);

                return mgmtTaskDetails;

            } else {
                throw new Exception("APFOrchestration :: No objects sent to Mgmt Task as input for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId);
            }

        } else {
            throw new Exception("APFOrchestration :: The appConfigId " + appConfigId + " does not have provisioning capability. JobId: " + jobId + " profileId: " + profileId);
        }
    }

    /**
     * Unlike creation, this starts a separate management task and data file for each user. It uses
     * only the payload attributes for that user, and a failure for one user is logged without
     * stopping the rest. The template is fetched again inside the loop for every user when a
     * container is set.
     */
    private static void startUserUpdateMgmtTask(Long jobId, Long profileId, Long appConfigId, String actionToBePerformedId, Long templateId, Long containerId, Long uniqueId, ArrayList<Object> applicableUDIDList, JSONObject responseObject, ArrayList<String> actionIdList) throws Exception {
        if (APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.PROVISIONING)) {
            HashMap<String, List<Long>> udVsTargetAppAttributeIds = APFApplicationHandler.convertToTargetAppUserAttribute(appConfigId);
            for (Object udId : applicableUDIDList) {
                try {
                    MgmtFwTaskRequest taskRequest = new MgmtFwTaskRequest();
                    taskRequest.setManagementId(actionToBePerformedId);
                    Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);

                    ADSTemplateComponentContainer componentContainer;
                    if (containerId == null) {
                        componentContainer = null;
                    } else {
                        JSONObject additionalParams = new JSONObject();
                        additionalParams.put("APP_CONFIG_ID", appConfigId);
                        Optional<APFTemplate> templateOptional = TemplateClientDataManager.fetchTemplateWithUserData(templateId, containerId, uniqueId, StorageType.ZOS_OBJECT, Optional.of(additionalParams));
                        JSONArray uiElements = TemplateUtils.fillUIComponentData(templateOptional.get().toJSONObject().getJSONArray("TABS"), null);
                        ArrayList<HashMap<String, Object>> appConfigDetails = getTemplateAppConfigDetails(templateId, appConfigId);
                        componentContainer = APFTemplateExecutionHandler.convertExecutionDataToComponentContainer(uiElements, templateId, appConfigDetails);
                    }
                    // The handler is bound to this single user. componentContainer is null when
                    // the profile action has no container.
                    TemplateDataFileHandler updateHandler = new TemplateDataFileHandler(taskId, appConfigId, templateId, componentContainer, (Long) udId ,true);
                    // The payload entry for this user id must exist. Otherwise the cast or the
                    // attribute mapping fails, and only this user is skipped.
                    JSONObject attributeValues = (JSONObject) responseObject.get(udId.toString());

                    HashMap<Long, Object> targetAppAttributeMap = APFOrchestrationTriggerJobUtil.getTargetAppUserAttributeValueMap(appConfigId, udVsTargetAppAttributeIds, attributeValues);
                    updateHandler.writeObjectForOrchestration((Long)udId,targetAppAttributeMap);
                    updateHandler.safeClose();
                    String fileName = updateHandler.getFileName();
                    taskRequest.setTemplateId(templateId);
                    taskRequest.setSourceConfigId(appConfigId);
                    taskRequest.setInputData(fileName);

                    LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Data to be sent to MgmtFw: FileName: " + fileName + " TemplateId: " + templateId + " appConfigId: " + appConfigId);
                    LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Initiating management task with taskId: " + taskId + " managementId: " + taskRequest.getManagementId());
                    storeUdActionNameInCache(taskId, actionIdList.get(0));
                    MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);
                } catch (Exception e) {
                    LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while processing user with aaaUserId: " + udId + " for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId + " templateId: " + templateId, e);
                }
            }
        } else {
            throw new Exception("APFOrchestration :: The appConfigId " + appConfigId + " does not have provisioning capability. JobId: " + jobId + " profileId: " + profileId);
        }

    }

    /**
     * Starts one task that lists each applicable user paired with the target app config. No data
     * file is written: the users are passed as selected objects on the request.
     */
    private static HashMap<String, Object> startUserDeleteMgmtTask(Long jobId, Long profileId, Long appConfigId, String actionToBePerformedId, ArrayList<Object> applicableUDIDList, ArrayList<String> actionIdList) throws Exception {
        if (APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.PROVISIONING)) {
            boolean objectProcessed = false;
            MgmtFwTaskRequest taskRequest = new MgmtFwTaskRequest();
            taskRequest.setManagementId(actionToBePerformedId);
            Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);
            MgmtFwSelectedObjects mgmtFwDeletionSelectedObjects = new MgmtFwSelectedObjects();
            List<MgmtFwEntityObject> deletionUserObjects = new ArrayList<MgmtFwEntityObject>();

            for (Object udId : applicableUDIDList) {
                try {

                    MgmtFwEntityObject mgmtObj = new MgmtFwEntityObject();
                    // The cast fails for an id that is not a Long, and that user is only logged.
                    // Each user that passes sets objectProcessed.
                    mgmtObj.setUserId((Long) udId);
                    mgmtObj.setAppInstanceId(appConfigId);
                    deletionUserObjects.add(mgmtObj);

                    objectProcessed = true;
                } catch (Exception e) {
                    LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while processing user with aaaUserId: " + udId + " for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId, e);
                }
            }
            // The task is initiated only when at least one user object was built. Otherwise the
            // created task is left uninitiated and the method throws.
            if (objectProcessed) {
                mgmtFwDeletionSelectedObjects.setUserObjects(deletionUserObjects);
                taskRequest.setSelectedObjects(mgmtFwDeletionSelectedObjects);
                taskRequest.setAAAUsers(true);
                LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Initiating management task with taskId: " + taskId + " managementId: " + taskRequest.getManagementId());

                storeUdActionNameInCache(taskId, actionIdList.get(0));
                MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);
                HashMap<String, Object> mgmtTaskDetails = new HashMap<String, Object>();
                mgmtTaskDetails.put("TASK_ID", taskId);
                mgmtTaskDetails.put("TASK_REQUEST", taskRequest);
                return mgmtTaskDetails;

            } else {
                throw new Exception("APFOrchestration :: No objects sent to Mgmt Task as input for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId);
            }
        } else {
            throw new Exception("APFOrchestration :: The appConfigId " + appConfigId + " does not have provisioning capability. JobId: " + jobId + " profileId: " + profileId);
        }
    }

    /**
     * Builds one status-change task for all applicable users. The enable or disable operation
     * travels as JSON input data, not through the management id.
     */
    private static HashMap<String, Object> startChangeUserStatusMgmtTask(Long jobId, Long profileId, Long appConfigId, String actionToBePerformedId, ArrayList<Object> applicableUDIDList, ArrayList<String> actionIdList) throws Exception {
        if (APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.PROVISIONING)) {
            boolean objectProcessed = false;
            MgmtFwTaskRequest taskRequest = new MgmtFwTaskRequest();
            // The management id is fixed here regardless of the incoming action id. The incoming
            // id only chooses the operation below.
            taskRequest.setManagementId("ORCH_CHANGE_USER_STATUS");
            Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);
            MgmtFwSelectedObjects mgmtFwDisableSelectedObjects = new MgmtFwSelectedObjects();
            List<MgmtFwEntityObject> disableUserObjects = new ArrayList<MgmtFwEntityObject>();

            for (Object udId : applicableUDIDList) {
                try {

                    MgmtFwEntityObject mgmtObj = new MgmtFwEntityObject();
                    mgmtObj.setUserId((Long) udId);
                    mgmtObj.setAppInstanceId(appConfigId);
                    disableUserObjects.add(mgmtObj);

                    objectProcessed = true;
                } catch (Exception e) {
                    LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while processing user with aaaUserId: " + udId + " for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId, e);
                }
            }
            if (objectProcessed) {
                mgmtFwDisableSelectedObjects.setUserObjects(disableUserObjects);
                taskRequest.setSelectedObjects(mgmtFwDisableSelectedObjects);
                taskRequest.setAAAUsers(true);
                JSONArray inputData = new JSONArray();
                JSONObject operationObject = new JSONObject();
                String operationName = "";
                // Any id containing DISABLE selects DISABLE, and every other id selects ENABLE.
                // For example, ORCH_CHANGE_USER_STATUS_DISABLED gives the input
                // [{"OPERATION":"DISABLE"}].
                if (actionToBePerformedId.contains("DISABLE")) {
                    operationName = "DISABLE";
                } else {
                    operationName = "ENABLE";
                }
                operationObject.put("OPERATION", operationName);
                inputData.put(operationObject);
                taskRequest.setInputData(inputData.toString());
                LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Initiating management task with taskId: " + taskId + " managementId: " + taskRequest.getManagementId());
                storeUdActionNameInCache(taskId, actionIdList.get(0));
                MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);
                HashMap<String, Object> mgmtTaskDetails = new HashMap<String, Object>();
                mgmtTaskDetails.put("TASK_ID", taskId);
                mgmtTaskDetails.put("TASK_REQUEST", taskRequest);
                return mgmtTaskDetails;

            } else {
                throw new Exception("APFOrchestration :: No objects sent to Mgmt Task as input for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId);
            }
        } else {
            throw new Exception("APFOrchestration :: The appConfigId " + appConfigId + " does not have provisioning capability. JobId: " + jobId + " profileId: " + profileId);
        }
    }

    /**
     * Needs the access management capability instead of provisioning. It gathers the user ids into
     * a selected-entities JSON and lets APFAccessManagementHandler build the request, which then
     * gets a callback class and type before the task is created and initiated. It does not write
     * the action name to the cache.
     */
    private static HashMap<String, Object> startAccessMgmtTask(Long jobId, Long profileId, Long appConfigId, String actionToBePerformedId, Long templateId, Long containerId, Long uniqueId, ArrayList<Object> applicableUDIDList, ArrayList<String> actionIdList) throws Exception {

        if (APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.ACCESS_MANAGEMENT)) {
            boolean objectProcessed = false;
            JSONObject selectedEntities = new JSONObject();
            JSONArray userObjectsArray = new JSONArray();

            for (Object udId : applicableUDIDList) {
                try {

                    JSONObject userObject = new JSONObject();
                    userObject.put("USER_ID", udId);

                    userObjectsArray.put(userObject);
                    objectProcessed = true;
                } catch (Exception e) {
                    LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Exception occurred while processing user with aaaUserId: " + udId + " for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId, e);
                }
            }
            if (objectProcessed) {
                JSONObject selectedObjects = new JSONObject();
                selectedObjects.put("USER", userObjectsArray);
                // The resulting shape is
                // {"SELECTED_OBJECTS":{"USER":[{"USER_ID":101},{"USER_ID":102}]}} for users 101
                // and 102.
                selectedEntities.put("SELECTED_OBJECTS", selectedObjects);
                JSONArray uiElements = null;

                JSONObject additionalParams = new JSONObject();
                additionalParams.put("APP_CONFIG_ID", appConfigId);
                // Template data is loaded only when both containerId and uniqueId are set.
                // Otherwise uiElements stays null for the request builder.
                if(containerId != null && uniqueId != null){
                    Optional<APFTemplate> templateOptional = TemplateClientDataManager.fetchTemplateWithUserData(templateId, containerId, uniqueId, StorageType.ZOS_OBJECT, Optional.of(additionalParams));
                    uiElements = TemplateUtils.fillUIComponentData(templateOptional.get().toJSONObject().getJSONArray("TABS"), null);
                }

                MgmtFwTaskRequest taskRequest = APFAccessManagementHandler.updateDataForRequest(appConfigId, templateId, uiElements, selectedEntities, actionToBePerformedId);
                taskRequest.setCallBackClass("com.calvodex.wsmfw.apf.orchestration.APFOrchestrationCallback");
                taskRequest.setCallBackType("SYNC_REQUEST_CALLBACK");
                // Here the task is created after the request is fully built, callback settings
                // included, whereas the other start methods create the task first.
                Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);

                LOGGER.log(java.util.logging.Level.INFO, "APFOrchestration :: Initiating management task with taskId: " + taskId + " managementId: " + taskRequest.getManagementId());
                MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);
                HashMap<String, Object> mgmtTaskDetails = new HashMap<String, Object>();
                mgmtTaskDetails.put("TASK_ID", taskId);
                mgmtTaskDetails.put("TASK_REQUEST", taskRequest);

                return mgmtTaskDetails;

            } else {
                throw new Exception("APFOrchestration :: No objects sent to Mgmt Task as input for orchestration jobId: " + jobId + " profileId: " + profileId + " appConfigId: " + appConfigId + " actionToBePerformedId: " + actionToBePerformedId);
            }
        } else {
            throw new Exception("APFOrchestration :: The appConfigId " + appConfigId + " does not have access management capability. JobId: " + jobId + " profileId: " + profileId);
        }

    }

    /**
     * Returns the application row maps for the template's configured app configs. When the
     * template lists none, it falls back to the primary app config alone and passes a null
     * template id to the lookup.
     */
    private static ArrayList<HashMap<String, Object>> getTemplateAppConfigDetails(Long templateId, Long primaryAppConfigId) throws DataAccessException {
        List<Object> selectedAppConfigs = APFTemplateAppConfigDetails.getTemplateAppConfigList(templateId);
        ArrayList<HashMap<String, Object>> appConfigList;
        // The primary id is appended to the list returned by getTemplateAppConfigList, so the
        // lookup covers exactly that one config.
        if (selectedAppConfigs.isEmpty()) {
            selectedAppConfigs.add(primaryAppConfigId);
            appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs, null, primaryAppConfigId);
        } else {
            appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs, templateId, primaryAppConfigId);
        }
        return appConfigList;
    }

    /**
     * Stores the action name under a cache key derived from the task id, so code that knows only
     * the task id can find the action that triggered it.
     */
    private static void storeUdActionNameInCache(Long taskId, String actionName) {
        String orchMgmtCacheKey = APFOrchestrationTriggerJobUtil.getOrchestrationMgmtCacheKey(taskId);
        CacheHandler.put(orchMgmtCacheKey, actionName, null, false, false, true);
    }

    @Override
    public void completeTask(long jobId, int failedCount, int status) throws Exception {
        // Cleanup runs when failedCount equals maxFailCount on entry or the status is a final
        // Failure. It then removes the input bucket and undoes the user mappings that execute
        // would otherwise have handled at the end of a successful run.
        if (failedCount == maxFailCount || status == SchedulerUtil.TaskEngineStatus.Failure.getValue()) {
            String bucketName = defaultInputs.get("ORCHESTRATION_CONTAINER_NAME");
            if(bucketName != null) {
                APFDataStorageUtil.removeBucket(bucketName);
            }
            // These fields are null when execute failed before reading the payload or its RESPONSE
            // keys. In that case nothing can be undone and only a SEVERE log is written.
            if (actionId != null && udIdList != null) {
                if (actionId.equals("DELETE_USER")) {
                    APFOrchestrationTriggerJobUtil.deleteAllMappingsForUsers(udIdList);
                } else if (actionId.equals("SYNC_USER_UPDATE") && appConfigIdToRemoveMapping != null) {
                    APFOrchestrationTriggerJobUtil.deleteMappingsForUsers(udIdList, appConfigIdToRemoveMapping);
                }
            } else {
                LOGGER.log(java.util.logging.Level.SEVERE, "APFOrchestration :: Unable to delete mappings for actionId: " + actionId + " jobId: " + jobId + " udIdList: " + udIdList);
            }
        }
        // The parent completion always runs after any cleanup, with the counts and status passed
        // in unchanged.
        super.completeTask(jobId, failedCount, status);
    }

}
