/*
 * Runs scheduled and resumed automations and records each run as a row in the
 * O365AutomationHistory table. runTaskByScheduleId, runTaskByAutomationId and resumeTimer load a
 * task JSON and send it to executeAutomationTask when AUTOMATION_TYPE is 1, or to
 * executeAutomationPolicy otherwise. Both executors check the creator's delegation, write or reuse
 * a history row, add data source, filter and CSV header settings to the task JSON, read the input
 * objects, and start a management job. A JobNotifier on that job writes the final status and
 * counts through updateAutomationStatus. Errors raised before the job starts are turned into a
 * STATUS code on the same history row.
 */
package com.calvodex.o365.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.datasource.DataSourceConstants;
import com.calvodex.o365.server.datasource.DataSourceUtil;
import com.calvodex.o365.server.datasource.report.ReportConfigImpl;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.flow.FlowUtil;
import com.calvodex.o365.server.jobs.JobNotifier;
import com.calvodex.o365.server.management.AutomationJob;
import com.calvodex.o365.server.management.AutomationMgmtTask;
import com.calvodex.o365.server.management.ManagementJob;
import com.calvodex.o365.server.management.ManagementTask;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.management.input.PolicyInputHandler;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and keeps no state of its own. Calls share work only through the task
 * JSONObject they change and through the O365AutomationHistory row.
 */
public class AutomationExecutor {
    
    /**
     * Entry point for a schedule firing. A task whose ENABLED flag is missing or false is skipped
     * without writing any history.
     */
    public static void runTaskByScheduleId(Long scheduleId) throws Exception {
        
        JSONObject task = AutomationUtil.getAutomationTaskByScheduleId(scheduleId);
        if(task.optBoolean("ENABLED")) {
            // automation type 1 is a single task, anything else is a policy
            if(1 == task.getInt("AUTOMATION_TYPE")) {
                executeAutomationTask(task);
            } else {
                executeAutomationPolicy(task);
            }
        }
    }
    
    /**
     * Runs every task of a flow as one policy, either as a fresh run or as a resumed one. A
     * resumed run has RESUME_TIMER or IS_RESUME set and reuses the history row that matches
     * FLOW_EXECUTION_ID instead of adding a new one.
     */
    public static void executeAutomationPolicy(JSONObject task) throws Exception {
        
        boolean isTimerExecution = task.optBoolean("RESUME_TIMER");
        boolean isResume = task.optBoolean("IS_RESUME");
        // Every task in the flow must be allowed for the creator on this account. The loop stops
        // at the first task that is not allowed, so one revoked task blocks the whole policy.
        ArrayList<Long> tasks = AutomationUtil.getTasks(task.getLong("FLOW_ID"));
        HDTAuthObject hdtAuthObject = HDTAuthObject.getHDTAuthObject(task.getLong("CREATED_BY"));
        boolean taskAllowed = true;
        for(Long taskId : tasks) {
            if(!hdtAuthObject.isTaskAllowed(taskId, task.getLong("O365_ACCOUNT_ID"))) {
                taskAllowed = false;
                break;
            }
        }
        // Copies FLOW_NAME into TASK_TITLE before logAutomationHistory runs, because that method
        // writes TASK_TITLE into the TASK_PERFORMED column.
        task.put("TASK_TITLE",task.get("FLOW_NAME"));
        Row history = null;
        // A fresh run adds a new history row, with the revoked status already set when delegation
        // failed. Otherwise the row gets WAITING, or POLICY_DISABLED if POLICY_ENABLED is false.
        if(!isTimerExecution && !isResume) {
            if(!taskAllowed) {
                history = logAutomationHistory(task, "POLICY_DELEGATION_REVOKED_ERROR");
            } else {
                history = logAutomationHistory(task);
            }
        } else {
            // A resumed run looks up the history row of the earlier run by FLOW_EXECUTION_ID. This
            // keeps its AUTOMATION_EXECUTION_ID and TASK_INPUT_ID for the later steps.
            DataObject dObj = CommonUtil.getPersistenceLite().get("O365AutomationHistory",new Criteria(Column.getColumn("O365AutomationHistory", "FLOW_EXECUTION_ID"), task.get("FLOW_EXECUTION_ID"),0));
            history = dObj.getFirstRow("O365AutomationHistory");
            if(!taskAllowed) {
                history.set("STATUS", "POLICY_DELEGATION_REVOKED_ERROR");
                dObj.updateRow(history);
                CommonUtil.getPersistenceLite().update(dObj);
            }
        }
        // When delegation is revoked, the history status written above is the only outcome and no
        // job is started.
        if(taskAllowed) {
            Exception exception = null;
            String errorCode = null;
            
            try {
                Long accId = task.getLong("O365_ACCOUNT_ID");
                Long userId = task.getLong("CREATED_BY");
                // logId is the key for every later history update, including the ones made from
                // the job notifier after this method has returned.
                final Long logId = (Long)history.get("AUTOMATION_EXECUTION_ID");
                // A disabled policy is closed with END_TIME and POLICY_DISABLED right away. The
                // early return is inside the try block, so the error handling below is skipped.
                if(!task.optBoolean("POLICY_ENABLED", true)) {
                    updateAutomationStatus(logId, "POLICY_DISABLED", null, true, isTimerExecution);
                    return;
                }
                task.put("AUTOMATION_EXECUTION_ID", logId);
                
                Long ds = task.getLong("DATA_SOURCE_CONFIG_ID");
                DataSourceUtil.getDataSourceById(ds, task);
                
                task.put("USER_ID", userId);
                // VTENANT_ID falls back to -1 when the task JSON has none.
                task.put("VTENANT_ID", task.has("VTENANT_ID") ? task.getLong("VTENANT_ID") : -1L);
                // j holds the data source configuration. It is sent to the management module as
                // the single entry of CONFIGURATIONS, so settings placed on j here reach that
                // module.
                JSONObject j = DataSourceUtil.getConfiguration(ds, task.getLong("USER_ID"));
                JSONArray confs = new JSONArray();
                j.put("IS_AUTOMATION", true);
                
                if(task.has("TASK_VALUE_ID")) {
                    task.put("VALUE_MAP_ID", task.opt("TASK_VALUE_ID"));
                }
                // REPORT sources build a query criteria from the report and its filters. CSV
                // sources copy FILE_URL into both j and task, also as CSV_PATH. Any other type
                // adds nothing extra.
                DataSourceConstants.DataSourceType dataSourceType = DataSourceConstants.DataSourceType.getDataSource(task.getInt("DATA_SOURCE_TYPE"));
                if(DataSourceConstants.DataSourceType.REPORT == dataSourceType) {
                    // Uses the domains delegated to this technician on the account. When that list
                    // comes back empty, every domain name of the account is used instead.
                    task.put("DELEGATED_DOMAINS", TechnicianUserHandler.getDelegatedDomains(userId, accId));
                    if(task.has("DELEGATED_DOMAINS") && task.getJSONArray("DELEGATED_DOMAINS").length() == 0) {
                        task.put("DELEGATED_DOMAINS", Office365Handler.getAccountDomainNames(task.getLong("O365_ACCOUNT_ID"), null, true));
                    }
                    DataSourceUtil.convertReportConfigToFilter(ds, task);
                    
                    // Filters come from the optional rule (RULE_ID) plus any FILTER_ARRAY already
                    // in the data source configuration. IS_FILTER is set only when at least one
                    // filter results, so an empty list leaves the report unfiltered.
                    JSONArray filters = new JSONArray();
                    if(task.has("RULE_ID") && task.get("RULE_ID") != null) {
                        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
                        filters = ReportConfigImpl.convertRuleToFilter(task.getLong("RULE_ID"), rb).getJSONArray("FILTERS");
                    }
                    // The configuration's FILTER_ARRAY is passed to appendJSONArray together with
                    // the rule filters. The combined filters are then read from the filters array,
                    // so they are expected to gather there.
                    if(j.has("FILTER_ARRAY")) {
                        JSONUtil.appendJSONArray(j.getJSONArray("FILTER_ARRAY"),filters);
                    }
                    if(!filters.isEmpty()) {
                        task.put("IS_FILTER", true);
                        task.put("FILTER_ARRAY", filters);
                    }
                    // The report criteria is stored on j as AUTO_CRITERIA, which the data source
                    // reads to choose the objects for this run.
                    Criteria criteria = ReportsActionHandler.getReportCriteria(task.getLong("REPORT_ID"), task, null);
                    j.put("AUTO_CRITERIA", criteria);
                } else if(DataSourceConstants.DataSourceType.CSV == dataSourceType) {
                    j.put("CSV_PATH",task.get("FILE_URL"));
                    task.put("CSV_PATH",task.get("FILE_URL"));
                    j.put("FILE_URL",task.get("FILE_URL"));
                    task.put("FILE_URL",task.get("FILE_URL"));
                }
                
                confs.put(j);
                // The first task of the flow sets TASK_ID, the data table and the object type. The
                // full list goes into TASKS. An empty flow throws IndexOutOfBoundsException here,
                // which the generic catch records as ERROR.
                Long taskId = tasks.get(0);
                task.put("TASKS", tasks);
                task.put("TASK_ID", taskId);
                j.put("TASK_ID", taskId);
                j.put("TASKS", tasks);
                
                JSONObject t = TaskUtils.getTask(taskId);
                task.put("DATA_TABLE_NAME", t.get("DATA_TABLE_NAME"));
                // Operation details are worked out for the first task only, within this account
                // and user.
                task.put("OPERATION_DETAILS", TaskUtils.getOperationDetailsForTask(taskId, accId, userId));

                JSONObject ddetails;
                // For a flow that starts with a create task and has more than one task, CSV
                // headers come from the first task alone. For example, a create followed by a
                // license task takes its headers only from the create task. Any other flow merges
                // the headers of all its tasks.
                if((SubOperationImpl.Type.isCreateType(t.getInt("TASK_TYPE")) || SubOperationImpl.Type.isCreateTypeWithoutPassword(t.getInt("TASK_TYPE"))) && tasks.size() > 1) {
                    ddetails = TaskUtils.getDefaultCSVConfig(tasks.subList(0, 1));
                } else {
                    ddetails = TaskUtils.getDefaultCSVConfig(tasks);
                }
                
                // Header lists go to task as raw values and to j as strings, so both the input
                // handler and the configuration see them.
                if(ddetails.has("OPTIONAL_HEADERS")) {
                    task.put("OPTIONAL_HEADERS", ddetails.opt("OPTIONAL_HEADERS"));
                    j.put("OPTIONAL_HEADERS", ddetails.optString("OPTIONAL_HEADERS",null));
                }
                
                if(ddetails.has("MANDATORY_HEADERS")) {
                    task.put("MANDATORY_HEADERS", ddetails.opt("MANDATORY_HEADERS"));
                    j.put("MANDATORY_HEADERS", ddetails.optString("MANDATORY_HEADERS",null));
                }
                
                task.put("CONFIGURATIONS", confs);
                task.put("IS_AUTOMATION",true);
                task.put("OBJECT_TYPE", t.optString("OBJECT_TYPE",null));
                // MULTIPLE_TASKS and IS_POLICY tell the management module to run the whole flow
                // for each object and not just one task.
                task.put("MULTIPLE_TASKS",true);
                task.put("IS_POLICY", true);
                task.put("DATA_SOURCE_TYPE_NAME", j.optString("NAME",null));
                
                // A timer resume does not read the input again. It points the handler at the
                // TASK_INPUT_ID saved on the history row, so the objects taken in at the first run
                // are processed further.
                if(isTimerExecution) {
                    PolicyInputHandler handler = new PolicyInputHandler(task);
                    handler.setTaskInputId((Long) history.get("TASK_INPUT_ID"));
                    task.put("TASK_INPUT_ID", history.get("TASK_INPUT_ID"));
                } else {
                    // A fresh run reads and stores the managed objects. Its TASK_INPUT_ID and the
                    // number of added objects are then written to the history row as TOTAL_COUNT
                    // and WAITING_COUNT.
                    PolicyInputHandler handler =  new PolicyInputHandler(task);
                    task.put("TASK_INPUT_ID", handler.getTaskInputId());
                    handler.checkAndUpdateManagedObjects(task);
                    int count = handler.getAddedObjects();
                    // Only CSV sources move their last-read line count forward by the added
                    // objects, so the next run carries on from there.
                    if(dataSourceType == DataSourceConstants.DataSourceType.CSV) {
                        DataSourceUtil.updateCSVLastReadLinesCount(ds, count);
                    }
                    updateTaskInputId(logId, handler.getTaskInputId(),count);
                }
                task.put("TASK_TITLE", task.opt("FLOW_NAME"));
                // Starts the policy job. This method returns without waiting for it, and the final
                // status arrives later through the notifier below.
                final AutomationMgmtTask mgmt = ManagementTaskHandler.executePolicy(task);
                mgmt.job.addJobNotifier(new JobNotifier() {
                    
                    @Override
                    public void onSuccess() {
                        
                        try {
                            AutomationJob job = mgmt.job;
                            CommonConstants.logger.info(job.toString());
                            // The status is FUTURE when some objects still wait on a later step,
                            // such as a timer, and COMPLETED otherwise. isTimerExecution decides
                            // whether counts are added to the row or replace it.
                            updateAutomationStatus(logId, (job.getFutureCount() > 0 ? "FUTURE" : "COMPLETED"), job, true, isTimerExecution);
                        } catch (DataAccessException e) {
                            // Failures in this callback are only logged, so the history row can
                            // stay in its earlier status.
                            CommonConstants.logger.log(Level.INFO, "", e);
                        }
                    }
                    
                    @Override
                    public void onFailed() {
                        
                        try {
                            AutomationJob job = mgmt.job;
                            CommonConstants.logger.info(job.toString());
                            // Job failure writes COMPLETED_ERROR with whatever counts the job
                            // reached.
                            updateAutomationStatus(logId, "COMPLETED_ERROR", job, true, isTimerExecution);
                        } catch (DataAccessException e) {
                            CommonConstants.logger.log(Level.INFO, "", e);
                        }
                    }
                });
            } catch (IllegalStateException iE) {
                exception = iE;
                errorCode = "MANDATORY_MISSING";
            } catch (FileNotFoundException fE) {
                exception = fE;
                errorCode = "FILE_NOT_FOUND";
            } catch (EOFException fE) {
                exception = fE;
                errorCode = "EOF_ERROR";
            } catch (Exception e) {
                exception = e;
                // String.valueOf turns a null message into the text "null", so the contains checks
                // cannot throw and such errors end up as ERROR.
                String message = String.valueOf(e.getMessage());
                if(message.contains("o365.automation.status.application_not_available")) {
                    errorCode = "APP_ERROR";
                } else if(message.contains("appfw.application.freshservice.error.") || message.contains("appfw.application.common.error.") || message.contains("o365.automation.status.less_than_minimum_interval_time")) {
                    errorCode = e.getMessage();
                } else {
                    errorCode = "ERROR";
                }
            }
            // Exceptions are logged and written as the status. None reach the caller except those
            // raised while writing this status.
            if(exception != null) {
                CommonConstants.logger.log(Level.INFO, "Exception during automation policy execution -> ",exception);
                Criteria crit = new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), history.get("AUTOMATION_EXECUTION_ID"), 0);
                UpdateQuery updateQuery = new UpdateQueryImpl("O365AutomationHistory");
                updateQuery.setUpdateColumn("STATUS", errorCode);
                updateQuery.setCriteria(crit);
                CommonUtil.getPersistence().update(updateQuery);
            }
        }
    }
    
    private static void updateFileReadCount(Long id, int count) {
        
        try {
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365FileDataSource");
            updateQuery.setUpdateColumn("FILE_CONFIG_ID", id);
            updateQuery.setCriteria(new Criteria(Column.getColumn("O365FileDataSource", "FILE_CONFIG_ID"), id, 0));
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (DataAccessException e) {
            CommonConstants.logger.log(Level.INFO, "updateFileReadCount", e);
        }
    }
    
    /**
     * Links a policy run's history row to its stored input and resets the counts. TOTAL_COUNT and
     * WAITING_COUNT both start at count, because nothing has been processed yet.
     */
    private static void updateTaskInputId(Long logId,Long taskInputId,int count) throws DataAccessException {
        
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
        updateQuery.setUpdateColumn("TASK_INPUT_ID", taskInputId);
        updateQuery.setUpdateColumn("TOTAL_COUNT", count);
        updateQuery.setUpdateColumn("WAITING_COUNT", count);
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"),logId,0));
        CommonUtil.getPersistenceLite().update(updateQuery);
    }
    
    /**
     * Runs one task against its data source. Unlike the policy path it always adds a new history
     * row, and a revoked delegation is logged as DELEGATION_REVOKED_ERROR with no further work.
     */
    public static void executeAutomationTask(JSONObject task) throws Exception {
        
        HDTAuthObject hdtAuthObject = HDTAuthObject.getHDTAuthObject(task.getLong("CREATED_BY"));
        boolean taskAllowed = hdtAuthObject.isTaskAllowed(task.getLong("TASK_ID"), task.getLong("O365_ACCOUNT_ID"));
        if(taskAllowed) {
            Row history = logAutomationHistory(task);
            Exception exception = null;
            String errorCode = null;
            
            try {
                Long logId = (Long)history.get("AUTOMATION_EXECUTION_ID");
                
                Long ds = task.getLong("DATA_SOURCE_CONFIG_ID");
                DataSourceUtil.getDataSourceById(ds, task);
                
                task.put("USER_ID", task.getLong("CREATED_BY"));
                task.put("VTENANT_ID", task.has("VTENANT_ID") ? task.getLong("VTENANT_ID") : -1L);
                JSONObject j = DataSourceUtil.getConfiguration(ds, task.getLong("USER_ID"));
                // The merge returns a new object and its result replaces task. Later code
                // therefore sees the data source settings as task fields, while j keeps only the
                // configuration.
                task = com.calvodex.ads.fw.common.util.JSONUtil.mergeJSONObject(task, j);  //Merge data source configuration to task for management module
                JSONArray confs = new JSONArray();
                j.put("IS_AUTOMATION", true);
                j.put("TASK_ID", task.getLong("TASK_ID"));
                // A single task is still passed as a one-item TASKS list, which is the same shape
                // the policy path uses.
                ArrayList tasks = new ArrayList();
                tasks.add(task.getLong("TASK_ID"));
                j.put("TASKS", tasks);
                task.put("TASKS", tasks);
                
                if(task.has("TASK_VALUE_ID")) {
                    task.put("VALUE_MAP_ID", task.opt("TASK_VALUE_ID"));
                }
                // Compares raw type codes, while the policy path maps the code to the enum first.
                int dataSourceType = task.getInt("DATA_SOURCE_TYPE");
                if(dataSourceType == DataSourceConstants.DataSourceType.REPORT.getDataSourceType()) {
                    task.put("DELEGATED_DOMAINS", TechnicianUserHandler.getDelegatedDomains(task.getLong("CREATED_BY"), task.getLong("O365_ACCOUNT_ID")));
                    if(task.has("DELEGATED_DOMAINS") && task.getJSONArray("DELEGATED_DOMAINS").length() == 0) {
                        task.put("DELEGATED_DOMAINS", Office365Handler.getAccountDomainNames(task.getLong("O365_ACCOUNT_ID"), null, true));
                    }
                    DataSourceUtil.convertReportConfigToFilter(ds, task);
                    
                    // Unlike the policy path, this one uses only the rule's filters and does not
                    // combine them with a FILTER_ARRAY from the configuration.
                    if(task.has("RULE_ID") && task.get("RULE_ID") != null) {
                        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(task.getLong("CREATED_BY"));
                        JSONArray filters = ReportConfigImpl.convertRuleToFilter(task.getLong("RULE_ID"), rb).getJSONArray("FILTERS");
                        task.put("IS_FILTER", true);
                        task.put("FILTER_ARRAY", filters);
                    }
                    
                    Criteria criteria = ReportsActionHandler.getReportCriteria(task.getLong("REPORT_ID"), task, null);
                    j.put("AUTO_CRITERIA", criteria);
                } else if(dataSourceType == DataSourceConstants.DataSourceType.CSV.getDataSourceType()) {
                    j.put("FILE_URL", task.get("FILE_URL"));
                    task.put("FILE_URL", task.get("FILE_URL"));
                    // A CSV file missing from disk sets the history status to FILE_NOT_FOUND and
                    // stops before any input is read. If FILE_URL is absent, new File(null) throws
                    // NullPointerException, which the generic catch records as ERROR.
                    File f = new File(task.optString("FILE_URL",null));
                    if(!f.exists()) {
                        updateFileNotFound((Long)history.get("AUTOMATION_EXECUTION_ID"));
                        return;
                    }
                }
                confs.put(j);
                // A null header config is allowed here and just leaves both header lists unset.
                JSONObject ddetails = TaskUtils.getDefaultCSVConfig(task.getLong("TASK_ID"));
                if(ddetails != null){
                    if(ddetails.has("OPTIONAL_HEADERS")) {
                        task.put("OPTIONAL_HEADERS", ddetails.opt("OPTIONAL_HEADERS"));
                        j.put("OPTIONAL_HEADERS", ddetails.optString("OPTIONAL_HEADERS",null));
                    }
                    if(ddetails.has("MANDATORY_HEADERS")) {
                        task.put("MANDATORY_HEADERS", ddetails.opt("MANDATORY_HEADERS"));
                        j.put("MANDATORY_HEADERS", ddetails.optString("MANDATORY_HEADERS",null));
                    }
                }
                
                task.put("CONFIGURATIONS", confs);
                task.put("IS_AUTOMATION",true);
                task.put("DATA_SOURCE_TYPE_NAME", j.optString("NAME",null));
                
                // The input handler must store the objects first, because executeTask needs
                // TASK_INPUT_ID on the task.
                InputHandlerImpl handler =  new InputHandlerImpl(task);
                handler.checkAndUpdateManagedObjects(task);
                task.put("TASK_INPUT_ID", handler.getTaskInputId());
                
                int count = handler.getAddedObjects();
                // The last-read line count of the data source moves forward by the added objects.
                DataSourceUtil.updateCSVLastReadLinesCount(ds, count);
                
                final ManagementTask mgmt = ManagementTaskHandler.executeTask(task);
                // The task execution id and the starting counts are saved before the notifier is
                // attached, so progress can be matched to the history row while the job runs.
                updateTaskExecutionId(logId, mgmt.taskExecutionId,count);
                mgmt.managementJob.addJobNotifier(new JobNotifier() {
                    
                    @Override
                    public void onSuccess() {
                        
                        try {
                            ManagementJob job = mgmt.managementJob;
                            // Non-policy, non-timer mode: success and failure counts come straight
                            // from the job.
                            updateAutomationStatus(logId, "COMPLETED", job, false, false);
                        } catch (DataAccessException e) {
                            CommonConstants.logger.log(Level.INFO, "onSuccess", e);
                        }
                    }
                    
                    @Override
                    public void onFailed() {
                        try {
                            ManagementJob job = mgmt.managementJob;
                            updateAutomationStatus(logId, "COMPLETED_ERROR", job, false, false);
                        } catch (DataAccessException e) {
                            CommonConstants.logger.log(Level.INFO, "onFailed", e);
                        }
                    }
                });
            } catch (IllegalStateException iE) {
                exception = iE;
                errorCode = "MANDATORY_MISSING";
            } catch (FileNotFoundException fE) {
                exception = fE;
                errorCode = "FILE_NOT_FOUND";
            } catch (EOFException fE) {
                exception = fE;
                errorCode = "EOF_ERROR";
            } catch (Exception e) {
                exception = e;
                String message = String.valueOf(e.getMessage());
                if(message.contains("o365.automation.status.application_not_available")) {
                    errorCode = "APP_ERROR";
                } else if(message.contains("appfw.application.freshservice.error.") || message.contains("appfw.application.common.error.") || message.contains("o365.automation.status.less_than_minimum_interval_time")) {
                    errorCode = e.getMessage();
                } else {
                    errorCode = "ERROR";
                }
            }
            if(exception != null) {
                CommonConstants.logger.log(Level.INFO, "Exception during automation task execution -> ",exception);
                Criteria crit = new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), history.get("AUTOMATION_EXECUTION_ID"), 0);
                UpdateQuery updateQuery = new UpdateQueryImpl("O365AutomationHistory");
                updateQuery.setUpdateColumn("STATUS", errorCode);
                updateQuery.setCriteria(crit);
                CommonUtil.getPersistence().update(updateQuery);
            }
        } else {
            logAutomationHistory(task, "DELEGATION_REVOKED_ERROR");
        }
    }
    
    /**
     * TOTAL_COUNT and WAITING_COUNT start at the number of objects added, and PARTIAL_COUNT is
     * cleared to 0.
     */
    private static void updateTaskExecutionId(Long automationExecId, Long taskExecId,int totalCount) throws DataAccessException {
        
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationExecId, 0));
        updateQuery.setUpdateColumn("TASK_EXECUTION_ID", taskExecId);
        updateQuery.setUpdateColumn("TOTAL_COUNT", totalCount);
        updateQuery.setUpdateColumn("WAITING_COUNT", totalCount);
        updateQuery.setUpdateColumn("PARTIAL_COUNT", 0);
        CommonUtil.getPersistenceLite().update(updateQuery);
    }
    
    /**
     * Only STATUS changes; START_TIME from logAutomationHistory stays and END_TIME is not set.
     */
    private static void updateFileNotFound(Long automationExecId) throws DataAccessException {
        
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), automationExecId, 0));
        updateQuery.setUpdateColumn("STATUS", "FILE_NOT_FOUND");
        CommonUtil.getPersistenceLite().update(updateQuery);
    }
    
    /**
     * Sets TASK_EXECUTION_ID on the history row for execId and leaves status and counts as they
     * are.
     */
    private static void updateFlowExecutionId(Long execId, Long taskExecId) throws DataAccessException {
        
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("O365AutomationHistory");
        updateQuery.setCriteria(new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), execId, 0));
        updateQuery.setUpdateColumn("TASK_EXECUTION_ID", taskExecId);
        
        CommonUtil.getPersistenceLite().update(updateQuery);
    }
    
    /**
     * Writes the final status and END_TIME to one history row. An unknown executionId gives an
     * empty result and nothing is written. job may be null, for example on POLICY_DISABLED, and
     * then only status and END_TIME change.
     */
    private static void updateAutomationStatus(Long executionId, String status, ManagementJob job, boolean isPolicyTask, boolean isTimerTask) throws DataAccessException {
        
        DataObject history = CommonUtil.getPersistenceLite().get("O365AutomationHistory", new Criteria(Column.getColumn("O365AutomationHistory", "AUTOMATION_EXECUTION_ID"), executionId, 0));
        if(!history.isEmpty()) {
            Row r = history.getRow("O365AutomationHistory");
            // A timer resume adds to the row the objects that the job finished since it was
            // created. For example, with total 10 and future 4, futureCompleted is 6, so
            // WAITING_COUNT 10 becomes 4 and COMPLETED_COUNT 0 becomes 6. The arithmetic unboxes
            // WAITING_COUNT and COMPLETED_COUNT, so a null in either throws NullPointerException.
            if(isTimerTask) {
                if(job != null) {
                    Long waiting = (Long)r.get("WAITING_COUNT");
                    Long completed = (Long)r.get("COMPLETED_COUNT");
                    Long future = job.getFutureCount();
                    Long total = job.getTotal();
                    Long futureCompleted = total - future;
                    r.set("WAITING_COUNT", waiting - futureCompleted);
                    r.set("COMPLETED_COUNT", completed + futureCompleted);
                }
                r.set("END_TIME", new Timestamp(System.currentTimeMillis()));
                r.set("STATUS", status);
            } else if(isPolicyTask) {
                if(job != null) {
                    r.set("COMPLETED_COUNT", job.getCount());
                    r.set("WAITING_COUNT", job.getFutureCount());
                    r.set("TOTAL_COUNT", job.getTotal());
                }
                r.set("STATUS", status);
                r.set("END_TIME", new Timestamp(System.currentTimeMillis()));
            } else {
                
                // For a single task, waiting is total minus processed. For example, total 10 and
                // count 7 gives WAITING_COUNT 3.
                if(job != null) {
                    r.set("SUCCESS_COUNT", job.getSuccessCount());
                    r.set("FAILURE_COUNT", job.getErrors());
                    r.set("COMPLETED_COUNT", job.getCount());
                    r.set("WAITING_COUNT", job.getTotal() - job.getCount());
                    r.set("TOTAL_COUNT", job.getTotal());
                }
                r.set("STATUS", status);
                r.set("END_TIME", new Timestamp(System.currentTimeMillis()));
            }
            
            // The row must be marked as updated on the DataObject before it is saved, or the
            // changes would not be written.
            history.updateRow(r);
            CommonUtil.getPersistenceLite().update(history);
        }
    }
    
    private static Row logAutomationHistory(JSONObject task) throws JSONException, DataAccessException {

        return logAutomationHistory(task, null);
    }

    /**
     * Adds a new history row with START_TIME set to now. Callers read AUTOMATION_EXECUTION_ID from
     * the returned row once the add has run.
     */
    private static Row logAutomationHistory(JSONObject task, String status) throws JSONException, DataAccessException {

        Row r = new Row("O365AutomationHistory");
        r.set("AUTOMATION_ID", task.get("AUTOMATION_ID"));
        r.set("START_TIME", new Timestamp(System.currentTimeMillis()));
        r.set("O365_ACCOUNT_ID", task.get("O365_ACCOUNT_ID"));
        // An explicit status always wins. Otherwise the row is WAITING, or POLICY_DISABLED when
        // POLICY_ENABLED is false; a missing flag counts as enabled.
        r.set("STATUS", status != null ? status : (task.optBoolean("POLICY_ENABLED", true) ? "WAITING"
                : "POLICY_DISABLED"));
        r.set("TASK_PERFORMED", task.opt("TASK_TITLE"));
        WritableDataObject dObj = new WritableDataObject();
        dObj.addRow(r);
        CommonUtil.getPersistenceLite().add(dObj);
        return r;
    }
    
    /**
     * Runs an automation on demand by its id. Unlike runTaskByScheduleId, it does not check
     * ENABLED.
     */
    public static void runTaskByAutomationId(Long automationId) throws Exception {
        
        JSONObject task = AutomationUtil.getAutomationTaskById(automationId);
        if(1 == task.getInt("AUTOMATION_TYPE")) {
            executeAutomationTask(task);
        } else {
            executeAutomationPolicy(task);
        }
    }
    
    /**
     * Called when a flow timer fires. It finds the automation through the timer's
     * FLOW_EXECUTION_ID and continues the policy from where it waited.
     */
    public static void resumeTimer(Long scheduleId) throws Exception {
        
        JSONObject timer = FlowUtil.getTimerBySchedule(scheduleId);
        JSONObject task = AutomationUtil.getAutomationTaskByFlowExecutionId(timer.getLong("FLOW_EXECUTION_ID"));
        // timers only resume policies (automation type 2)
        if(2 == task.getInt("AUTOMATION_TYPE")) {
            // These flags make executeAutomationPolicy reuse the history row and stored input and
            // not start over, and they also decide how counts are added up.
            task.put("RESUME_TIMER", true);
            task.put("TIMER_ID", timer.get("UNIQUE_FLOW_OBJECT_ID"));
            task.put("TIMER_SCHEDULE_ID", scheduleId);
            task.put("FLOW_EXECUTION_ID", timer.get("FLOW_EXECUTION_ID"));
            executeAutomationPolicy(task);
        } else {
            // If the automation is no longer a policy, the timer cannot resume. The change is
            // logged and the timer row for this schedule is given STATUS ERROR.
            CommonConstants.logger.log(Level.INFO, "Automation type changed for Automation {0} ID {1} Schedule ID {2}", 
                    new Object[]{task.optString("AUTOMATION_NAME",null), task.get("AUTOMATION_ID"), scheduleId});
            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSFlowExecutionDetails",new Criteria(Column.getColumn("ADSFlowTimers", "SCHEDULE_ID"),scheduleId,0));
            Row r = dObj.getFirstRow("ADSFlowTimers");
            r.set("STATUS", "ERROR");
            CommonUtil.getPersistenceLite().update(dObj);
        }
    }
}
