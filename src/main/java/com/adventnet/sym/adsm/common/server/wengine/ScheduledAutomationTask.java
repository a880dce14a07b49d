/*
 * Runs one scheduled automation when the task engine fires its schedule, and either raises a
 * workflow request for the automation or records that none was raised. The schedule id from the
 * task context is resolved to an automation id, and a ScheduledRequest built from it carries the
 * automation's settings, the collected object lists and the error codes through every later step.
 * When the module is licensed, the run checks report and policy permissions, then takes one of two
 * paths. A single-action automation imports data or collects object GUIDs; a policy-based
 * automation collects object ids unless the policy creates objects. A request that was created is
 * then auto-committed or handed to the rule executor; otherwise an empty-result history row is
 * stored and notifications are sent. The run-now status is updated last, even after a failure.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocaleThreadLocal;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AdmpTask;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationObjectsFilter;
import com.adventnet.sym.adsm.common.server.automation.AutomationPolicy;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no per-run state. Everything a run needs lives in locals of executeTask, so one instance
 * can serve successive runs.
 */
public class ScheduledAutomationTask implements Task
{
    /**
     * Most steps are logged twice: once to this workflow log and once to the SIMF log, with
     * slightly different wording.
     */
    protected static java.util.logging.Logger workflowLogger = java.util.logging.Logger.getLogger("WFLogger");
    /**
     * The SIMF log also gets the build number, the automation name and the robo's error-code list
     * and values.
     */
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Builds the task with nothing to set up; all work happens in executeTask.
     */
    public ScheduledAutomationTask()
    {
    }

    /**
     * Any exception in the main body is caught and logged rather than rethrown, so the method
     * returns normally to the task engine. The run-now completion step after the try always runs.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {

        // The audit row is used here only for its AUDIT_ID in the log line; a null id is logged as
        // "Empty".
        Row audit_row = taskContext.getAuditRow();
        // Starts at 0 and becomes the automation's creator once the ScheduledRequest loads. If
        // loading fails it stays 0 until the run ends.
        Long loginId = 0L;
        String auditId = ((audit_row.get("AUDIT_ID") == null) ? "Empty" : audit_row.get("AUDIT_ID").toString());
        workflowLogger.log(Level.INFO, "Executing the Scheduled Automation Task... RoboId : " + taskContext.getScheduleID() + ",Task ID : " + taskContext.getTaskID() + ", TaskInstanceID : " + taskContext.getID() + ", and Audit ID : " + auditId);
        workflowLogger.log(java.util.logging.Level.INFO, "Executing the automation task in the thread pool : " + taskContext.getPoolName());
        sIMFLogger.log(Level.INFO, "----------Executing the Scheduled Automation Task... TaskInstanceID : " + taskContext.getID() + ", Schedule Id : " + taskContext.getScheduleID() + ", Build Number : " + CommonUtil.getBuildNumber() + "----------");


        // Both ids are resolved before the try so that the catch block can name the automation in
        // its log message.
        Long scheduleId;
        Long automationId;
        scheduleId = taskContext.getScheduleID();
        automationId = AutomationUtil.getAutomationId(scheduleId);
        // This default bundle is only used to build the ScheduledRequest. It is replaced by the
        // creator's bundle once the license check passes.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Stays null unless a createRequest call returns an id. Null selects the branch that
        // records the run as "request not created".
        Long autoRequestId = null;
        // In demo mode auto-execution is skipped, and a created request goes to the rule executor
        // instead of being committed.
        Boolean isDemo = CommonUtil.isDemo();

        try
        {
            // When the automation module is unlicensed, the whole body is skipped with only a log
            // line. The run-now status below is still updated.
            boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.AUTOMATION);

            // Loads the automation definition for this automation and schedule. The object is
            // mutated by nearly every later step: data source, config ids, GUID lists, error
            // codes.
            ScheduledRequest robo = new ScheduledRequest(automationId, scheduleId, rb);

            sIMFLogger.log(Level.INFO, "Automation Name: " + robo.getRoboName());

            // The creator's id is used from here on as the acting user: for permission checks,
            // request creation, notifications and feature counts.
            loginId = robo.getCreatedBy();
            
            // True when the exclude-objects count is above zero. For example, a count of 3 gives
            // TRUE and turns on filtering of objects already handled by earlier runs; a count of 0
            // leaves filtering off.
            Boolean removeProcessedObjects = robo.getExcludeObjectsAutomationCount()>0 ? Boolean.TRUE : Boolean.FALSE;
            // A default filter exists even when no filtering happens, so getErrorCode and
            // getOldReqIds can be read after either path. It is replaced by a robo-bound filter
            // only where filtering actually runs.
            AutomationObjectsFilter automationObjectsFilter = new AutomationObjectsFilter();
            if (isLicensed)
            {
                // Switches to the creator's bundle and stores its locale in the thread-local.
                // Strings and messages built later in this run then use the creator's language.
                rb = ResourceBundleMgr.getInstance().getBundle(loginId);
                LocaleThreadLocal.set(rb.getLocale());

                // The request is marked as raised in robo mode for the automation's domain. Its
                // policy flag mirrors the automation type.
                WorkFlowRequest wfRequest = new WorkFlowRequest();
                wfRequest.setRequestMode(AutomationConstants.REQUEST_ROBO_MODE);
                wfRequest.setDomainName(robo.getDomainName());
                wfRequest.setPolicyBasedRequest(robo.isPolicyBasedAutomation());

                // Shared by both paths. It is later read for the photo steps and for deciding
                // whether a request is raised.
                ArrayList guidListFromReports = null;

                workflowLogger.log(Level.INFO, "POlicy Based Automation" + robo.isPolicyBasedAutomation() + " FOr the domainName :: " + robo.getDomainName() + " Created by :: " + loginId);
                sIMFLogger.log(Level.INFO, "Policy Based Automation? " + robo.isPolicyBasedAutomation() + " For the domainName :: " + robo.getDomainName() + " Created by :: " + loginId);

                ArrayList<HashMap> actionDetails = null;
                HashMap map = null;
                // Stays empty unless an input named dataSourceType is present. It decides below
                // whether imports run under the lock and with a sync type.
                String dataSourceType = "";

                ArrayList<AdmpInput> inputDetailsListMap = null;
                /**To check whether the custom report is available for the login user.*/
                Boolean isAuthorized = true;
                // Every report is checked and the loop does not stop early. addErrorCode is called
                // once for each custom report the creator cannot read.
                for (Object reportProps : robo.getReportIDS())
                {
                    // Each entry is cast to a Hashtable holding an Integer under report_id.
                    // Another shape throws ClassCastException, which ends the run through the
                    // outer catch.
                    Integer reportId = (Integer) ((Hashtable) reportProps).get("report_id");
                    if (CustomReportUtil.isCustomReport(reportId) && !CustomReportUtil.hasReadPermission(reportId, loginId))
                    {
                        robo.addErrorCode(AutomationConstants.CUSTOM_REPORT_NOT_AUTHORIZED);
                        isAuthorized = false;
                    }
                    
                }
                /**To check whether the automation policy is shared for the login user.*/
                if(robo.isPolicyBasedAutomation() && !AutomationUtil.isAutomationPolicyShared(robo.getRequestAction(), loginId))
                {
                    // A policy not shared with the creator blocks the run. It also leaves
                    // autoRequestId null, so the error codes end up on an empty-result history
                    // row.
                    robo.addErrorCode(AutomationConstants.AUTO_POLICY_NOT_AUTHORIZED);
                    isAuthorized = false;
                }
                // Any failed permission check skips both paths. Execution continues to the status
                // logging and the not-created branch.
                if (isAuthorized)
                {
                    if (!robo.isPolicyBasedAutomation())    // if it is not policy based request we need csv file
                    {
                        // Only the first action entry is used. An empty list throws
                        // IndexOutOfBoundsException, which is caught by the outer handler.
                        actionDetails = robo.getActionDetailsList();
                        map = actionDetails.get(0);

                        // Input names are matched case-insensitively. If a name repeats, the later
                        // entry's value overwrites the earlier one on robo.
                        inputDetailsListMap = (ArrayList<AdmpInput>) map.get("MultipleInputs");

                        for (AdmpInput admpInput : inputDetailsListMap)
                        {
                            if (admpInput.getName().equalsIgnoreCase("dataSourceType"))
                            {
                                dataSourceType = admpInput.getValue();
                                robo.setDataSourceType(dataSourceType);
                            }
                            else if (admpInput.getName().equalsIgnoreCase("dbConfigId"))
                            {
                                // A non-numeric value throws NumberFormatException and ends the
                                // run through the outer catch.
                                Long configID = Long.parseLong(admpInput.getValue());
                                robo.setConfigID(configID);
                            }
                            else if (admpInput.getName().equalsIgnoreCase("integAdvncCriteriaId"))
                            {
                                // A blank value after trimming leaves the advanced-criteria id
                                // unset instead of failing to parse.
                                String integID = admpInput.getValue().trim();
                                if (integID != null && !integID.isEmpty())
                                {
                                    robo.setIntegAdvncCriteriaId(Long.parseLong(integID));
                                }
                            }
                            else if (admpInput.getName().equalsIgnoreCase("template"))
                            {
                                robo.setLayoutId(Long.valueOf(admpInput.getValue()));
                            }
                        }

                        // The chosen action drives the branching below. compareTo(...) == 0 tests
                        // value equality of the Long ids.
                        Long requestAction = (Long) map.get("RequestAction");
                        robo.setRequestAction(requestAction);

                        DebugUtil.printAutomationTaskName(requestAction);

                        // These create and modify actions first import their data (CSV or data
                        // source) into a creation id, and a request is raised from that id. All
                        // other actions go to the GUID-collection branch instead.
                        if (requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 )
                        {
                            workflowLogger.log(Level.INFO, "Create user task..So import csv file and get userCreatIONid");
                            sIMFLogger.log(Level.INFO, "Create/modify user task.. So import csv file and get UserCreationId");

                            // Class.forName throws ClassNotFoundException when the integration
                            // class cannot be loaded. The same Class object is the monitor for the
                            // synchronized imports below, so such imports from external sources
                            // run one at a time across concurrently running tasks.
                            Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil");
                            // fails early when the data source integration is not available
                            className.getMethod("getConfigId", Long.class);

                            // For user creation, an external data source gets sync type GET_ADDED
                            // and a locked import. Any other source imports without a lock and
                            // without setting a sync type.
                            if (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0)
                            {
                                Class className1 = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
                                // A null parameter-type array selects the no-argument method.
                                // invoke(null) then requires getExternalSources to be static.
                                java.lang.reflect.Method getExternalSourceMethod = className1.getMethod("getExternalSources", null);
                                ArrayList externalSource = (ArrayList) getExternalSourceMethod.invoke(null);

                                // A null list, or one without this data source type, takes the
                                // plain import path.
                                if (externalSource != null && externalSource.contains(dataSourceType))
                                {
                                    robo.setIntegSyncType(AutomationConstants.GET_ADDED);
                                    synchronized (className)
                                    {
                                        RequestExecutionFlow.importDataForCreateRequest(robo, map, FcExecuteActionConstants.userCreationTemplateCategoryId);
                                    }
                                }
                                else
                                {
                                    RequestExecutionFlow.importDataForCreateRequest(robo, map, FcExecuteActionConstants.userCreationTemplateCategoryId);
                                }
                            }
                            else if (requestAction.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0)
                            {
                                // Modify-attributes imports follow the same lock rule as user
                                // creation, but set no sync type.
                                Class className1 = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
                                java.lang.reflect.Method getExternalSourceMethod = className1.getMethod("getExternalSources", null);
                                ArrayList externalSource = (ArrayList) getExternalSourceMethod.invoke(null);
                                if (externalSource != null && externalSource.contains(dataSourceType))
                                {
                                    synchronized (className)
                                    {
                                        RequestExecutionFlow.importDataForModifyUserRequest(robo, map);
                                    }
                                }
                                else
                                {
                                    RequestExecutionFlow.importDataForModifyUserRequest(robo, map);
                                }
                            }
                            else if (requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0)
                            {
                                // Group creation mirrors user creation: an external source sets
                                // GET_ADDED and imports under the lock, using the group template
                                // category.
                                Class className1 = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
                                java.lang.reflect.Method getExternalSourceMethod = className1.getMethod("getExternalSources", null);
                                ArrayList externalSource = (ArrayList) getExternalSourceMethod.invoke(null);
                                if (externalSource != null && externalSource.contains(dataSourceType))
                                {
                                    robo.setIntegSyncType(AutomationConstants.GET_ADDED);
                                    synchronized (className)
                                    {
                                        RequestExecutionFlow.importDataForCreateRequest(robo, map, FcExecuteActionConstants.groupCreationTemplateCategoryId);
                                    }
                                }
                                else
                                {
                                    RequestExecutionFlow.importDataForCreateRequest(robo, map, FcExecuteActionConstants.groupCreationTemplateCategoryId);
                                }
                            }
                            else if (requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0)
                            {
                                // Contacts and computers have no external-source check and always
                                // import without the lock.
                                RequestExecutionFlow.importDataForCreateRequest(robo, map, FcExecuteActionConstants.contactCreationTemplateCategoryId);
                            }
                            else if (requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0)
                            {
                                RequestExecutionFlow.importDataForCreateRequest(robo, map, FcExecuteActionConstants.computerCreationTemplateCategoryId);
                            }
                            else if (requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0)
                            {
                                // Modify-user imports with the user-modification template
                                // category, locked only for external sources. Unlike user
                                // creation, it sets no sync type.
                                Class className1 = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
                                java.lang.reflect.Method getExternalSourceMethod = className1.getMethod("getExternalSources", null);
                                ArrayList externalSource = (ArrayList) getExternalSourceMethod.invoke(null);
                                if (externalSource != null && externalSource.contains(dataSourceType))
                                {
                                    synchronized (className)
                                    {
                                        RequestExecutionFlow.importDataForCreateRequest(robo, map, FcExecuteActionConstants.userModificationTemplateCategoryId);
                                    }
                                }
                                else
                                {
                                    RequestExecutionFlow.importDataForCreateRequest(robo, map, FcExecuteActionConstants.userModificationTemplateCategoryId);
                                }
                                // The input is appended to the list taken from map. The action
                                // details handed to the request therefore carry the template
                                // category id.
                                AdmpInput admpInput = new AdmpInput("templateCategoryId", FcExecuteActionConstants.userModificationTemplateCategoryId.toString(), false);
                                inputDetailsListMap.add(admpInput);

                                // After the import, robo holds the matched GUIDs. Filtering here
                                // also passes the creation id, unlike the GUID-collection branch,
                                // which passes null.
                                guidListFromReports = robo.getGUIDList();
                                if(removeProcessedObjects && guidListFromReports!=null && !guidListFromReports.isEmpty())
                                {
                                    automationObjectsFilter = new AutomationObjectsFilter(robo);
                                    automationObjectsFilter.filterAutomationObjects(guidListFromReports, robo.getUserCreationId());
                                }
                            }
                            else if (requestAction.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0)
                            {
                                // The session login id is placed among the CSV properties before
                                // the NTFS import runs.
                                robo.setCSVProp("ADMP_SESSION_LOGIN_ID",loginId);
                                RequestExecutionFlow.importDataForModifyNTFSPermission(robo, map);
                            }
                            // A creation id is always required. Modify-user also needs a non-empty
                            // GUID list. For example, creation id 42 with an empty GUID list
                            // raises a request for create-user but not for modify-user.
                            if (robo.getUserCreationId() != null && (!(requestAction.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) || (guidListFromReports != null && !guidListFromReports.isEmpty())))
                            {
                                workflowLogger.log(Level.INFO, "As user CreationId was available... going to create the reqeust " + robo.getUserCreationId());
                                sIMFLogger.log(Level.INFO, "Going to create the request " + robo.getUserCreationId() + " as UserCreationId was available...");
                                wfRequest.setRequestInputActions(robo.getActionDetailsList());
                                wfRequest.setUserCreationId(robo.getUserCreationId());
                                wfRequest.setRobo(robo);
                                // The creator id and the automation id come from robo. The action
                                // details, creation id and robo were set on wfRequest just above.
                                autoRequestId = wfRequest.createRequest(robo.getCreatedBy(), robo.getAutomationId(), robo.getSubject(), robo.getDescription(), robo.getCategory(), robo.getSubCategory());
                                workflowLogger.log(Level.INFO, "Create user auto requesid " + autoRequestId + " Creationid " + wfRequest.getUserCreationId());
                                sIMFLogger.log(Level.INFO, "Generated AutoRequestId: " + autoRequestId + " and CreationId " + wfRequest.getUserCreationId());

                            }
                            else
                            {
                                // autoRequestId stays null here, so this run is later recorded as
                                // "request not created".
                                sIMFLogger.log(Level.INFO, "UserCreationId and AutoRequestId are not generated!");
                            }
                        }
                        else
                        {
                            // Delete actions mark the sync type GET_DELETED before objects are
                            // gathered. Other actions leave the sync type unset.
                            if (requestAction.compareTo(WorkFlowUtil.DELETE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) == 0)
                            {
                                robo.setIntegSyncType(AutomationConstants.GET_DELETED);
                            }
                            // Collects object GUIDs from the automation's reports, CSV and data
                            // sources. Processed objects are filtered out next when exclusion is
                            // on.
                            guidListFromReports = RequestExecutionFlow.getGUIDListFromAllSource(robo, map);
                            if(removeProcessedObjects && guidListFromReports!=null && guidListFromReports.size() > 0)
                            {
                                automationObjectsFilter = new AutomationObjectsFilter(robo);
                                automationObjectsFilter.filterAutomationObjects(guidListFromReports,null);
                            }
                            String automationResultFolder = null;
                            if (requestAction.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0 && guidListFromReports != null && guidListFromReports.size() > 0)
                            {
                                // Math.floor(Math.random() * 100000) gives a folder name from 0 to
                                // 99999. For example, 0.42317 gives "42317".
                                String tempFolder = "" + (long) Math.floor(Math.random() * 100000);
                                // The path is joined with backslashes and a trailing backslash.
                                // The matched photos for these GUIDs are placed there.
                                automationResultFolder = UserPhotoMgmtUtil.getAutomationResultFolder() + "\\" + tempFolder + "\\";
                                // for automation photo will be stored in the automationResult folder
                                UserMgmtUtil.getMatchedGuidwithFolder(guidListFromReports, robo.getActionDetailsList(), null, robo.getDomainName(), loginId, rb, automationResultFolder);
                            }
                            // A request is raised only for a non-null, non-empty GUID list.
                            // Otherwise autoRequestId stays null.
                            if (guidListFromReports != null && !guidListFromReports.isEmpty())
                            {
                                workflowLogger.log(Level.INFO, "Other than create user task type...Got guidList from report criteria and csv file .. Total guid size " + guidListFromReports.size());
                                sIMFLogger.log(Level.INFO, "Other than create/modify user task type...Got guidList from report criteria and csv file .. Total guid size " + guidListFromReports.size());

                                robo.setGUIDList(guidListFromReports);
                                wfRequest.setRequestInputActions(robo.getActionDetailsList());
                                wfRequest.setRobo(robo);
                                wfRequest.setSelectedGuidList(guidListFromReports);
                                // loginId equals robo.getCreatedBy(), so this call uses the same
                                // creator as the create branch.
                                autoRequestId = wfRequest.createRequest(loginId, automationId, robo.getSubject(), robo.getDescription(), robo.getCategory(), robo.getSubCategory());

                                // Photos are tied to the request only after it has an id. A null
                                // id leaves them in the result folder.
                                if (requestAction.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0 && autoRequestId != null)
                                {
                                    UserPhotoMgmtUtil.updateAutomationResultPhotosForAutoRequest(autoRequestId, automationResultFolder);
                                }
                            }
                            else
                            {
                                sIMFLogger.log(Level.INFO, "guidList from report criteria and csv file doesn't contain any value.");
                            }
                        }
                    }
                    else
                    {

                        // Loads the management policy. getMgmtPolicy() is used right after, so
                        // this must run before any policy check.
                        robo.setPolicyBasedAutomationDetails();
                        // Starts empty, so when the policy contains a create task no object lists
                        // are set and the size check below is never reached.
                        HashMap guidListMap = new HashMap();

                        workflowLogger.log(Level.INFO, "Policy Based request type..There might be first task will Create user..So getting guidList api might throw exception");
                        sIMFLogger.log(Level.INFO, "Policy Based request type..There might be first task will Create user..So getting guidList api might throw exception");

                        workflowLogger.log(Level.INFO, "Create user action selected in policy " + robo.getMgmtPolicy().isCreateUserTaskAvailable());
                        sIMFLogger.log(Level.INFO, "Create user action selected in policy " + robo.getMgmtPolicy().isCreateUserTaskAvailable());

                        // Objects are gathered only when the policy has none of the four create
                        // tasks, because objects to be created do not yet exist.
                        if (!robo.getMgmtPolicy().isCreateUserTaskAvailable() && !robo.getMgmtPolicy().isCreateContactTaskAvailable() && !robo.getMgmtPolicy().isCreateGroupTaskAvailable() && !robo.getMgmtPolicy().isCreateComputerTaskAvailable())
                        {
                            sIMFLogger.log(Level.INFO, "Other than Create User Action. So we need to get the guid list from report or csv");

                            // The map may hold ObjectGuids and ObjectIds lists. Each key is
                            // optional and is handled separately below.
                            guidListMap = RequestExecutionFlow.getIDsMapFromAllSource(robo);
                            if(removeProcessedObjects && guidListMap.size()>0)
                            {
                                automationObjectsFilter = new AutomationObjectsFilter(robo);
                                automationObjectsFilter.filterAutomationPolicyObjects(guidListMap);
                            }

                            // Only a GUID list fills guidListFromReports. With ids alone, the
                            // photo step below is skipped.
                            if (guidListMap.get("ObjectGuids") != null)
                            {
                                robo.setGUIDList((ArrayList) guidListMap.get("ObjectGuids"));
                                guidListFromReports = (ArrayList) guidListMap.get("ObjectGuids");
                                wfRequest.setSelectedGuidList(guidListFromReports);
                            }
                            if (guidListMap.get("ObjectIds") != null)
                            {
                                robo.setObjectIdList((ArrayList) guidListMap.get("ObjectIds"));
                                wfRequest.setSelectedObjectIdList((ArrayList) guidListMap.get("ObjectIds"));
                            }

                        }
                        else
                        {   
                            // Create policies take their objects from the import as newly added
                            // objects, so no report or CSV lookup is done.
                            robo.setIntegSyncType(AutomationConstants.GET_ADDED);
                            workflowLogger.log(Level.INFO, "Create User Action selected in Policy.. So no need get the guid list from report or csv");
                            sIMFLogger.log(Level.INFO, "Create User Action selected in Policy.. So no need get the guid list from report or csv");
                        }
                        // Math.floor(Math.random() * 100000 + 10000) gives a name from 10000 to
                        // 109999. The folder path is built even when no photo task runs.
                        String tempFolder = "" + (long) Math.floor((Math.random() * 100000) + 10000);
                        String automationResultFolder = UserPhotoMgmtUtil.getAutomationResultFolder() + "\\" + tempFolder + "\\";
                        if (guidListFromReports != null && guidListFromReports.size() > 0)
                        {
                            // Both the time-based and the instant task lists are searched for
                            // photo tasks, and the photos for these GUIDs are prepared in the same
                            // folder.
                            UserMgmtUtil.checkTaskList(robo.getMgmtPolicy().getTimeBasedTaskList(), "ManagePhotos", guidListFromReports, robo.getDomainName(), loginId, rb, automationResultFolder);
                            UserMgmtUtil.checkTaskList(robo.getMgmtPolicy().getInstantTaskList(), "ManagePhotos", guidListFromReports, robo.getDomainName(), loginId, rb, automationResultFolder);
                        }
                        wfRequest.setPolicyBasedRequest(true);
                        wfRequest.setRobo(robo);
                        // On the policy path createRequest is called even with no GUIDs, for
                        // example when the policy holds create tasks.
                        autoRequestId = wfRequest.createRequest(robo.getCreatedBy(), automationId, robo.getSubject(), robo.getDescription(), robo.getCategory(), robo.getSubCategory());
                        // Photos are linked to the request only when the policy contains a
                        // modify-photo task and a request id came back.
                        if (robo.getMgmtPolicy().isModifyPhotoTaskAvailable() && autoRequestId != null)
                        {
                            UserPhotoMgmtUtil.updateAutomationResultPhotosForAutoRequest(autoRequestId, automationResultFolder);
                        }
                    }
                }
                workflowLogger.log(Level.INFO, "Request Id for the given inputs " + wfRequest.getRequestInputActions() + " is " + autoRequestId);
                sIMFLogger.log(Level.INFO, "Request Id for the given inputs " + wfRequest.getRequestInputActions() + " is " + autoRequestId);
                workflowLogger.log(Level.INFO, "Is Automatic Execution type flow " + robo.isAutoExecution());
                sIMFLogger.log(Level.INFO, "Is Automatic Execution type flow " + robo.isAutoExecution());

                String statusMessage = "";
                sIMFLogger.log(Level.INFO, "errorCodeList and errorCodeValues set in the robo: " + robo.getErrorCodeList() + " and " + robo.getErrorCodeValues());
                // Read from whichever filter ended up in use; the default filter covers runs
                // without filtering. A non-zero code is attached to robo in either branch below.
                Integer errorCode = automationObjectsFilter.getErrorCode();
                // Holds the raised-request id of a created request. The not-created branch
                // replaces it with the id of the new history row. It is written to the data-source
                // history at the end.
                Long raisedRequestId = wfRequest.getRaisedRequestId();
                // Both paths meet here. A non-null id means a workflow request exists; otherwise
                // the run is stored as an empty result.
                if (autoRequestId != null)
                {
                    // The request id read from wfRequest is used for single-notify, the macro key,
                    // the commit and push. The rule executor and the audit message use
                    // autoRequestId.
                    Long requestId = wfRequest.getRequestId();
                    
                    // single notify related work
                    if(AutomationSingleNotify.isAutomationWithSingleNotify(automationId))
                    {
                        // Single-notify automations get a success entry tied to the created
                        // request.
                        AutomationSingleNotify.addSingleNotifyEntryForSuccessAutomation(automationId, requestId, null);
                    }
                    
                    // Auto-execution commits the request immediately. Otherwise, and always in
                    // demo mode, the request is left for the workflow rules.
                    if (robo.isAutoExecution() && !isDemo)
                    {
                        workflowLogger.log(Level.INFO, "Automatic type execution...Execution starts");
                        sIMFLogger.log(Level.INFO, "Automatic type execution...Execution starts");
                        // The macro is registered in NotificationTemplateHandler.macroMap under
                        // the request id before the commit runs, so it is in place when the commit
                        // reads it.
                        NotificationMacro notificationMacro = new AutomationNotificationMacro();
                        String filePath = ".." + File.separator + "audit-data";
                        Hashtable ids = new Hashtable();
                        ids.put("automationId", automationId);
                        ids.put("autoRaisedId", wfRequest.getRaisedRequestId());
                        ids.put("requestId", wfRequest.getRequestId());
                        ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
                        notificationMacro.init(ids);
                        NotificationTemplateHandler.macroMap.put(wfRequest.getRequestId(), notificationMacro);

                        WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
                        // Commits the request as the creator, using a localized "automatically
                        // executed" note.
                        wfViewRequest.commitRequestedTask(loginId, rb.getString("admp.workflow.view_request.text.automatically_executed_by_admp"), rb);

                        // The push payload is a JSON object with NA set to 1 and REQUEST_ID set to
                        // the request id. The status sent is committed.
                        new PushNotificationTrigger(loginId, (long) WorkFlowUtil.WORKFLOW_STATUS_COMMITED, wfRequest.getRequestId(), new JSONObject().put("NA", 1).put("REQUEST_ID", wfRequest.getRequestId()), rb).start();
                    }
                    else
                    {

                        // Starts the workflow rules for a request in created status. Only this
                        // branch writes the request id as the audit status message.
                        WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED, autoRequestId, rb, loginId);
                        executeRule.start();
                        workflowLogger.log(Level.INFO, "Created the Request and notified for the Request ID:" + autoRequestId + " for the scheduleId " + scheduleId);
                        sIMFLogger.log(Level.INFO, "Created the Request and notified for the Request ID:" + autoRequestId + " for the scheduleId " + scheduleId);

                        taskContext.setAuditStatusMessage(autoRequestId.toString());
                    }
                    // Feature counts have their own try, so a failure in counting cannot skip the
                    // error-code update that follows.
                    try
                    {
                        // Each created request adds 1 to the general counter. Policy-based and
                        // auto-executed requests also add 1 to their own counters, so a
                        // policy-based auto-executed run raises three counters.
                        ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.ROBO_REQUESTERS_REQUESTS, METrackerConstantsUtil.REQUESTS_CREATED, 1L, loginId, false, false);
                        if (robo.isPolicyBasedAutomation())
                        {
                            ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.POLICY_BASED_ROBO_REQUESTERS_REQUESTS, METrackerConstantsUtil.REQUESTS_CREATED, 1L, loginId, false, false);
                        }
                        if (robo.isAutoExecution())
                        {
                            ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.AUTO_ROBO_REQUESTERS_REQUESTS, METrackerConstantsUtil.REQUESTS_CREATED, 1L, loginId, false, false);
                        }
                    }
                    catch (Exception e)
                    {
                        workflowLogger.log(Level.INFO, "Exception occured in ME Tracker");
                        sIMFLogger.log(Level.INFO, "Exception occured in ME Tracker. Error message: "+e.getMessage());
                        e.printStackTrace();
                    }

                    // A non-zero filter code is recorded with the old request ids that caused the
                    // exclusion.
                    if (errorCode != 0)
                    {
                        HashMap errDetailsMap = new HashMap();
                        String oldReqIds = automationObjectsFilter.getOldReqIds();
                        errDetailsMap.put("oldReqIds", oldReqIds);
                        robo.addErrorCode(errorCode);
                        robo.setErrorCodeValues(errorCode, errDetailsMap);
                    }
                    // Runs after the filter code is added, so the stored codes include it. They
                    // are saved against the raised-request id.
                    robo.updateErrorCode(wfRequest.getRaisedRequestId());
                }
                else
                {
                    workflowLogger.log(Level.INFO, "As guidlist for the selected task was empty, request was not created for this automationId " + automationId + " ScheduleId " + scheduleId);
                    sIMFLogger.log(Level.INFO, "As guidlist for the selected task was empty, REQUEST WAS NOT CREATED for this automationId " + automationId + " ScheduleId " + scheduleId);

                    // Without a request, a history row is written so the run still appears in the
                    // automation history.
                    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                    Row automationReqRow = new Row("ADSMAutoRequests");
                    automationReqRow.set("AUTOMATION_ID", automationId);
                    automationReqRow.set("DOMAIN_NAME", robo.getDomainName());
                    automationReqRow.set("OBJECT_TYPE", robo.getSubCategory());
                    automationReqRow.set("AUTOMATION_DESC", robo.getDescription());
                    automationReqRow.set("AUTOMATION_NAME", robo.getSubject());
                    automationReqRow.set("IS_POLICYBASED_AUTOMATION", robo.isPolicyBasedAutomation());
                    // Start and end are both set when the row is built, so the recorded run takes
                    // no measurable time.
                    automationReqRow.set("START_TIME", System.currentTimeMillis());
                    automationReqRow.set("END_TIME", System.currentTimeMillis());
                    // A resource key is stored rather than localized text. The same key becomes
                    // the task's audit status message below.
                    automationReqRow.set("STATUS_MESSAGE", "admp.workflow.robo_requester.history.empty_result_request_not_created");
                    dataObject.addRow(automationReqRow);
                    // Fills in the generated AUTO_RAISED_ID before the row is added. The id can
                    // then be read and used for error codes, notifications and the data-source
                    // history.
                    DataAccess.fillGeneratedValues(dataObject);
                    Long autoRaisedId = (Long) automationReqRow.get("AUTO_RAISED_ID");
                    // The history update at the end then points at this new row instead of at a
                    // raised request.
                    raisedRequestId = autoRaisedId;
                    // Stores the row on its own; nothing else is added in this call.
                    CommonUtil.getPersistence().add(dataObject);

                    taskContext.setAuditStatusMessage("admp.workflow.robo_requester.history.empty_result_request_not_created");

                    if (errorCode != 0)
                    {
                        HashMap errDetailsMap = new HashMap();
                        String oldReqIds = automationObjectsFilter.getOldReqIds();
                        errDetailsMap.put("oldReqIds", oldReqIds);
                        robo.addErrorCode(errorCode);
                        robo.setErrorCodeValues(errorCode, errDetailsMap);
                    }
                    
                    // Permission and filter error codes gathered during the run are saved against
                    // the new row's id.
                    robo.updateErrorCode(autoRaisedId);
                    
                    // notify about the automation that raised no request
                    NotificationMacro notificationMacro = new AutomationNotificationMacro();
                    // Notifications for runs that raised no request are sent only for automations
                    // with notification enabled.
                    if (AutomationUtil.isNotifyEnabledAutomation(automationId))
                    {
                        String actionName = "";
                        if(robo.isPolicyBasedAutomation())
                        {
                            // For policies, the looked-up policy name is itself used as a resource
                            // key. For single actions, the action name comes from the action id.
                            actionName = rb.getString(AutomationUtil.getPolicyNameFromAutomationID(automationId));
                        }
                        else
                        {
                            actionName = AutomationUtil.getActionName(robo.getRequestAction());
                        }
                        // replaceFirst treats its first argument as a regex matching a backslash,
                        // "bin", a backslash and any two characters. For example, "C:\app\bin\.."
                        // becomes "C:\app\audit-data", and "\Notification" is then appended.
                        String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
                        filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                        filePath = filePath + File.separator + "Notification";
                        // Each creator gets a directory named Technician_ followed by the login id
                        // under the notification folder.
                        String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
                        Hashtable ids = new Hashtable();
                        ids.put("automationId", automationId);
                        ids.put("autoRaisedId", autoRaisedId);
                        ids.put("actionName", actionName);
                        ids.put("storageDir", storageDir);
                        ids.put("domainName", robo.getDomainName());
                        // The error message is the status text of the new history row, in the
                        // creator's language.
                        ids.put("errorMessage", AutomationUtil.getAutoRequestStatus(autoRaisedId, rb, null));

                        // For single actions this is the first action's RequestAction. For
                        // policies it is the first task of the first instant task set. An empty
                        // list throws and the outer catch ends the run.
                        Long requestAction;
                        if (!robo.isPolicyBasedAutomation())
                        {
                            actionDetails = robo.getActionDetailsList();
                            map = actionDetails.get(0);
                            requestAction = (Long) map.get("RequestAction");
                        }
                        else
                        {
                            AutomationPolicy policy = robo.getMgmtPolicy();
                            AdmpTaskSet instantTaskSet = policy.getInstantTaskList().get(0);
                            AdmpTask task = instantTaskSet.getAdmpTaskList().get(0);
                            requestAction = task.getTaskId();
                        }
                        // The action's name key is localized and becomes the action-title macro.
                        Hashtable wfActionDetails = WorkFlowUtil.getWFActionDetails(requestAction);
                        String actiontile = rb.getString((String) wfActionDetails.get("WF_ACTION_NAME"));
                        HashMap requestDetails = new HashMap();
                        requestDetails.put("admp.workflow.notification.macros.actiontile", actiontile);

                        // One timestamp is shared by the single-notify entry and the formatted
                        // action time, so both show the same moment.
                        Long creationTime = System.currentTimeMillis();
                        // fall back to a valid user id
                        if (loginId == null)
                        {
                            loginId = 1L;
                        }
                        // The macro is initialised with the ids before it is cast to
                        // MgmtNotificationMacro for the extra details below.
                        notificationMacro.init(ids);
                        // Single-notify automations record a failure entry. Policy runs pass the
                        // raised id and policy flag; single-action runs also pass the title, time
                        // and action.
                        if (AutomationSingleNotify.isAutomationWithSingleNotify(automationId))
                        {
                            if(robo.isPolicyBasedAutomation()){
                                AutomationSingleNotify.addSingleNotifyEntryForFailedAutomation(automationId,null, autoRaisedId,robo.isPolicyBasedAutomation());
                            }else{
                                AutomationSingleNotify.addSingleNotifyEntryForFailedAutomationNonPolicy(actiontile, creationTime, autoRaisedId, automationId, requestAction);
                            }
                        }

                        // The creation time is formatted for this login id and stored under the
                        // action-time macro.
                        String actionTime = DateTimeUtil.formatDate(creationTime, loginId);
                        requestDetails.put("admp.admin.notification_template.automation.action_time", actionTime);
                        // User name, password and manager are set to empty strings, so these
                        // macros resolve to nothing in this notification.
                        requestDetails.put("jsp.login.user_name", "");
                        requestDetails.put("admp.common.attrib_disp_name.password", "");
                        requestDetails.put("admp.workflow.notification.macros.Manager", "");
                        ((MgmtNotificationMacro) notificationMacro).setAdditionalDetails(requestDetails);
                        // Templates selected for this automation are loaded in the creator's
                        // bundle. With no templates the list is empty and the trigger still
                        // starts.
                        ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList(automationId);

                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();

                        for (Long notificationTemplateId : templateList)
                        {
                            JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                            NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                            associatedTemplates.add(notificationTemplate);
                        }
                        // The trigger uses the domain, the creator, the macro and the automation
                        // name, and is started once the templates are set.
                        NotificationTrigger trigger = new NotificationTrigger(robo.getDomainName(), rb, loginId, notificationMacro, "Automation", robo.getRoboName());
                        trigger.setNotificationTemplates(associatedTemplates);
                        trigger.start();
                    }

                }
                // Runs for both created and empty results. The history row of the data source gets
                // raisedRequestId, either the request's raised id or the new row's id.
                Long dataSourceHistoryId = robo.getDataSourceHistoryId();     
                ADMPExternalDSHistoryReportUtil.updateExtDSTableColumn("AUTO_RAISED_ID", dataSourceHistoryId, raisedRequestId,robo);
            }
            else
            {
                // An unlicensed run leaves no history row and no request; only these log lines
                // record it.
                workflowLogger.log(Level.INFO, "Scheduled Automation task cant able to executed as license restriction");
                sIMFLogger.log(Level.INFO, "Scheduled Automation task can't able to executed as license restriction");
            }

        }
        catch (Exception e)
        {
            // Every failure in the main body ends here: it is printed and logged at SEVERE, and
            // the run-now update below still runs.
            e.printStackTrace();
            workflowLogger.log(Level.SEVERE, "Exception occurred while executing the automated id: " + automationId + " and exception msg is: " + e.getMessage());
            sIMFLogger.log(Level.SEVERE, "Exception occurred while executing the automated id: " + automationId + " and exception msg is: " + e.getMessage());
        }

        // mark the run-now schedule as completed
        Long startedBy = (Long) taskContext.getUserObject();

        // A non-zero Long user object means a user started the schedule with run-now. That user's
        // run-now entry for this schedule is then marked COMPLETED.
        if (startedBy != null && startedBy != 0)
        {
            // Uses the automation-specific run-now instance, and the status uses empty strings for
            // the last two arguments.
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForAutomation();
            runNowObj.updateScheduleStatus(startedBy, scheduleId, "COMPLETED", "", "");
        }

        // Logged on every path, including unlicensed and failed runs, once the run-now update is
        // done.
        workflowLogger.log(Level.INFO, "Finished the ScheduledAutomation task............" + scheduleId);
        sIMFLogger.log(Level.INFO, "--------------Finished the ScheduledAutomation task............" + scheduleId + " TaskInstanceID : " + taskContext.getID() + "--------------");
    }

    /**
     * Does nothing, so a stop request does not interrupt a run already inside executeTask.
     */
    public void stopTask() throws TaskExecutionException
    {
    }
}
