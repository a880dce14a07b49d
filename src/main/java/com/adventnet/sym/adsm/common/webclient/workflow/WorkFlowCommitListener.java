package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.CommitListener;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Subclasses supply the per-object work by overriding commit, and may override
 * performTaskWithResultList and updateObjects. Fields such as loginId, rb, baseTableName,
 * reportId, queueRegID, delayedTaskDO, domainName, ouAndExcludeMap and the group include and
 * exclude lists are not declared here, so they come from ModifyUserListener and are shared with
 * it.
 */
public abstract class WorkFlowCommitListener extends ModifyUserListener implements CommitListener {

    /**
     * A single static logger shared by every instance and subclass. Entry calls log at INFO, and
     * CommitAction logs its result list at FINE.
     */
    protected static Logger out = Logger.getLogger("WFLogger");

    public WorkFlowCommitListener(){
        super();
        // loginId is inherited and read during construction, so the auth object reflects its value
        // at that moment.
        this.authObject = new ADMPAuthObject(loginId);
    }
    
    /**
     * Written by both action-thread constructors through the outer instance and read by
     * setO365OprerationValues, getSourceAction and processDelayTasks. It therefore holds the id of
     * the most recently constructed action on this listener.
     */
    protected Long requestId = null;
    /**
     * Starts as "success" and turns to "error" through updateResult or an exception in the monitor
     * thread. Nothing in this class sets it back.
     */
    private String commitStatus = "success";
    /**
     * In the monitor path this flag is cleared before each commit call, and its negation is stored
     * as IS_SUCCESS for that object's result row.
     */
    protected Boolean errorOccurred = false;
    /**
     * Polled through isCompleted(). The monitor thread clears it at the start of its work and sets
     * it in its finally block, and CommitAction sets it after its loop or in its catch.
     */
    protected boolean isCompleted = false;
    /**
     * When true, both threads run initiateSync on the domains they touched, followed by
     * syncCompleted. A subclass can clear it to skip the directory sync.
     */
    protected boolean isPostSyncNeeded = true;
    /**
     * Refreshed from getAttributeList() at the start of each run and handed to initiateSync.
     */
    protected ArrayList attributeList = null;
    /**
     * Stays null unless the request mode is 1 and the action is a group action. Then it maps each
     * domain name to its include/exclude group OU table, filled lazily in the object loops, and
     * isAuthorizedGroup(String, String) reads it.
     */
    protected Hashtable domainVsincludeExcludeGroupOUMap = null;
    /**
     * Set only by setO365OprerationValues. It is the AD domain whose linked M365 tenant is looked
     * up.
     */
    protected String automationDomainName = null;
    /**
     * Built by setO365OprerationValues with keys processLogicalJoin, isDirSync, immutableIdProps,
     * attributePropsList, tenantId and waadDomainId. It stays null until that method finds a
     * domain, and stays empty if the tenant lookup throws.
     */
    protected Hashtable O365OprerationMap = null;
    /**
     * Refreshed from the OU_BASED_DELEGATION SyM parameter inside both object loops.
     * processRemoveGroupList reads the latest value.
     */
    protected Boolean isOUBasedDelegation = false;
    /**
     * Set for each object by the monitor loop. When false, getExistingMemberOf queries as the
     * admin login without the auth object.
     */
    protected Boolean isAutoExecution = false;
    /**
     * Returns "success" or "error". Callers should read it only after isCompleted() is true,
     * because the worker thread may still change it.
     */
    public String getCommitStatus() {
        return commitStatus;
    }

    String keyLdapName = "OBJECT_GUID";
    String defaultNamingContext = "";
    /**
     * Filled by the seven-argument commitReqMonitorFollowRequestTask. While it is set, its value
     * replaces the mode-derived module label.
     */
    String productName = null;
    /**
     * The raw token given by the seven-argument overload. The monitor thread overwrites it with a
     * masked form before writing it into the audit header.
     */
    String authTokenUsed = null;
    /**
     * Collects orchestration action keys chosen in the monitor thread from REQUEST_ACTION. When it
     * is not empty, it goes to the OrchestrationTrigger constructor that accepts an action list.
     */
    List<String> actionIdlist = new ArrayList<String>();
    
    /**
     * Reports the flag that the action threads maintain. It is the signal to wait on, because the
     * start methods return as soon as the thread starts.
     */
    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Lets a caller or subclass set the completion flag directly. The worker threads still set it
     * themselves when they finish.
     */
    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    /**
     * Picks a resource-bundle key for the module from the request's workflow type, makes sure
     * REPORT_ID exists, and starts the monitor thread without waiting for it. For example, a
     * request whose type equals REQUEST_ROBO_MODE gets "admp.auto.automation.heading.automation".
     * A type that matches no branch leaves MODULE_NAME as "".
     */
    public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
        out.log(Level.INFO, " Inside commit listener commit request called.: requestid " + requestId + "loginId :" + loginId + " inputdetails " + inputDetails);
        // rb is kept on the listener because commit, the helpers and the triggers all localize
        // messages with it.
        this.rb = rb;
        String moduleName = "";
        // When productName is null, this value must not be null, because the first equals call
        // below is made on it.
        Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
        // productName is set by the overload below. When it is present, it replaces the
        // mode-derived label as the module name.
        if(productName == null){
            if(requestMode.equals(AutomationConstants.REQUEST_SSP_API_MODE)){
                moduleName = "admp.workflow.listrequest.request_mode.ssp_api_request";
            } 
            else if(requestMode.equals(AutomationConstants.REQUEST_REST_API_MODE)){
                moduleName = "admp.workflow.listrequest.request_mode.rest_api_request";
            }     
            else if(requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE)){
                moduleName = "admp.auto.automation.heading.automation";
            }
            else if(requestMode.equals(AutomationConstants.REQUEST_MANUAL_MODE)){
                moduleName = "admp.home.feature.heading.workflow";
            }
            else if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
                moduleName = "admp.auto.acc.heading";
            }
            else if(requestMode.equals(AutomationConstants.SELF_REQUEST_MODE)){
                moduleName = "admp.workflow.listrequest.request_mode.self_request";
            } 
        }
        else{
            moduleName = productName;
        }
        // The thread reads MODULE_NAME for the audit header, for the automation-only delegation
        // check, and to choose the join in setO365OprerationValues.
        inputDetails.put("MODULE_NAME", moduleName);
        if(inputDetails.get("REPORT_ID") == null){
            // Downstream code unboxes REPORT_ID as Integer, so a missing value defaults to 0.
            inputDetails.put("REPORT_ID", 0);
        }
        // The constructor already queries the request row on the calling thread to read CATEGORY
        // and SUB_CATEGORY. The rest of the work happens in run().
        ReqMonitorFollowCommitAction action = new ReqMonitorFollowCommitAction(requestId, reqMonitorTaskId, loginId, inputDetails, rb);
        action.start();        
    }
    
    /**
     * Supplies an explicit module label and the API token used, then hands off to the
     * five-argument version.
     */
    public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb, String moduleName, String tokenUsed) {
        // These values stay set on the listener and also apply to later calls on the same
        // instance.
        this.productName = moduleName;
        this.authTokenUsed = tokenUsed;
        this.commitReqMonitorFollowRequestTask(requestId, reqMonitorTaskId, loginId, inputDetails, rb);
    }
    
    /**
     * Same setup as the monitor entry point, except that there is no access-certification branch
     * and productName is ignored. The work then runs in a CommitAction against the request's
     * ADSMWorkFlowResult rows.
     */
    public void commitRequest(Long requestId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {        
        out.log(Level.INFO, " Inside commit listener commit request called.: requestid " + requestId + "loginId :" + loginId + " inputdetails " + inputDetails);
        this.rb = rb;
        String moduleName = "";
        Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);

        if(requestMode.equals(AutomationConstants.REQUEST_SSP_API_MODE)){
           moduleName = "admp.workflow.listrequest.request_mode.ssp_api_request";
        } 
        else if(requestMode.equals(AutomationConstants.REQUEST_REST_API_MODE)){
            moduleName = "admp.workflow.listrequest.request_mode.rest_api_request";
        }     
        else if(requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE)){
            moduleName = "admp.auto.automation.heading.automation";
        }
        else if(requestMode.equals(AutomationConstants.REQUEST_MANUAL_MODE)){
            moduleName = "admp.home.feature.heading.workflow";
        }
        else if(requestMode.equals(AutomationConstants.SELF_REQUEST_MODE)){
            moduleName = "admp.workflow.listrequest.request_mode.self_request";
        } 
        // An unmatched workflow type leaves MODULE_NAME as "", which also turns off the automation
        // delegation check in CommitAction.
        inputDetails.put("MODULE_NAME", moduleName);
        
        if(inputDetails.get("REPORT_ID") == null){
            inputDetails.put("REPORT_ID",0);
        }
        // The thread's constructor looks up the subcategory synchronously before the thread
        // starts.
        CommitAction action = new CommitAction(requestId, loginId, inputDetails, rb);
        action.start();  
    }

    /**
     * Both object loops call this lazily when ouAndExcludeMap is still null, passing the domain of
     * the object being processed. It rebuilds authObject for the given loginId, which replaces the
     * object created in the constructor.
     */
    private void initOUDelegationDetails(Long loginId, String domainName){
        // Loaded once per listener. Include and exclude group lists are filled only when OU-based
        // delegation is on.
        isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if(isOUBasedDelegation){
            authObject = new ADMPAuthObject(loginId);            
            ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);
            Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, true, authObject);
            // HelpdeskUtil.isAuthorizedGroup in both loops and in processRemoveGroupList reads
            // these lists as the delegated include and exclude sets.
            groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
            groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
        }
    }
    /**
     * Subclasses override this to apply one object's change. The returned string becomes that
     * object's MESSAGE and audit error_msg. In the monitor path the object counts as successful
     * only if this text contains one of the localized success phrases, so the default "" never
     * counts as success by itself.
     */
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,DataObject audit_obj) {
        return "";
    }

    /**
     * Only errors are recorded. A later success never resets commitStatus back to success.
     */
    protected void updateResult(String key, String msg, Boolean isError) {
        if(isError){
            this.errorOccurred = isError;
            this.commitStatus = "error";            
        }
    }

    /**
     * The monitor thread calls this hook once with the full result list, after the audit header
     * exists and before the per-object loop. The default does nothing.
     */
    public void performTaskWithResultList(HashMap requestActionDetails, ArrayList result, Integer subCategoryId) {
    }

    /**
     * The monitor thread calls this hook once after the per-object loop and before
     * endTableUpdateQueue. The default does nothing.
     */
    public void updateObjects() {
    }

    /**
     * Background worker for one request-monitor task. It loads the task and its result-detail
     * rows, commits each target object, updates each row's MESSAGE and IS_SUCCESS, then persists
     * and fires the orchestration, notification and custom-action triggers.
     */
    protected class ReqMonitorFollowCommitAction extends Thread {

        private Long loginId = null;
        private Long reqMonitorTaskId = null;
        private Long reqActionId = null;
        private HashMap inputDetails = null;
        private AdventNetResourceBundle rb = null;
        /**
         * These come from the request's detail row and stay null when no row is found.
         * getObjectName and getDomainName need subcategoryId, and the license check needs
         * categoryId.
         */
        Integer subcategoryId = null;
        Integer categoryId = null;
        /**
         * Writes the outer listener's requestId, so every outer helper used during run() sees this
         * request.
         */
        public ReqMonitorFollowCommitAction(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
            WorkFlowCommitListener.this.requestId = requestId;
            this.loginId = loginId;
            this.reqMonitorTaskId = reqMonitorTaskId;
            this.inputDetails = inputDetails;
            this.rb = rb;
            Row row = WorkFlowUtil.getWFRequestDetailsRow(WorkFlowCommitListener.this.requestId);
            if(row != null){
                this.subcategoryId = (Integer)row.get("SUB_CATEGORY");
                this.categoryId = (Integer)row.get("CATEGORY");
            }
            // The fixed name makes this worker easy to pick out in thread dumps and logs.
            this.setName("ReqMonitorFollowCommitActionThread");
        }

        /**
         * Loads the ADSMReqMonitorTask row for reqMonitorTaskId joined to its
         * ReqMonitorTaskResultDetails rows, so one DataObject holds both the task row and each
         * object's result row. The run loop then updates these rows in memory and persists them
         * together. On any exception it prints the trace and returns null.
         */
        private DataObject initRequiredDataObject() {
            DataObject dataObject = null;
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
                query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), this.reqMonitorTaskId, 0));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskResultDetails", new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));                
                dataObject = CommonUtil.getPersistence().get(query);
            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return dataObject;
        }

        @Override
        public void run() {
            DataObject actionDetailsHistoryDO = initRequiredDataObject();
            boolean isOrchestration = false;
            try {
                // If the query in initRequiredDataObject failed, actionDetailsHistoryDO is null
                // and this throws NullPointerException outside the try block.
                Row reqAction = actionDetailsHistoryDO.getRow("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), this.reqMonitorTaskId, 0));
                if(reqAction != null) {
                    this.reqActionId = (Long)reqAction.get("REQUEST_ACTION");
                }
            }catch(DataAccessException e) {
                e.printStackTrace();
            }
            // reqActionId stays null when the task row is not found or the read throws a
            // DataAccessException. Then only the else branch at the end runs.
            if(reqActionId != null) {
                // Builds the column descriptors to fetch for this request and action. Extra
                // columns are appended below before the fetch.
                ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId, reqActionId);
                // Group add, group remove and user group-membership actions append the column for
                // attribute id 1023, so every fetched result map also carries that value for
                // commit.
                if(reqActionId.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0 || (reqActionId.compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID) == 0))
                {
                    ArrayList<String> attribIds = new ArrayList<String>();
                    attribIds.add("1023");

                    ArrayList colList = WFAttributeHandler.getDefaultViewRequestColumnList(attribIds, false);
                    columnList.addAll(colList);
                }
                else if(reqActionId.compareTo(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0){
                    //for Computers Add to group and Remove from group actions.
                    ArrayList<String> attribIds = new ArrayList<String>();
                    attribIds.add("3022");

                    ArrayList colList = WFAttributeHandler.getDefaultViewRequestColumnList(attribIds, false);
                    columnList.addAll(colList);
                }
                // The first column descriptor decides the base table for the entire request, so
                // getCommitColumnList must return at least one entry.
                HashMap h = (HashMap) columnList.get(0);
                // baseTableName is shared with the superclass and with addingManagerDnColumn, and
                // it also selects the ObjectClass below.
                baseTableName = (String) h.get("TABLE_NAME"); //NO I18N
                // The manager column must be added before the fetch so that getManagerDn finds its
                // attribute in each result map.
                addingManagerDnColumn(columnList, baseTableName);
                // Each element is a HashMap of one object's values keyed by Integer attribute id,
                // plus the "OBJECT_GUID" string key that the loop reads.
                ArrayList resultList = WorkFlowCommit.getReqMonitorTaskGUIDResult(reqMonitorTaskId, requestId, columnList, baseTableName);
                // Clears any completion left from an earlier run before the long work begins, so
                // pollers wait again.
                isCompleted = false;
                // The action id comes from the caller's inputDetails, not from the task row, and
                // must be present or the comparisons throw.
                Long actionToPerform = (Long) inputDetails.get("REQUEST_ACTION");
                // Unlock requests are audited and triggered under the unlock report id, and other
                // actions keep the inherited reportId.
                if(actionToPerform.compareTo(WorkFlowUtil.UNLOCK_USER_ACTION_ID) == 0){
                    reportId = ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID;
                }
                // These independent checks each append an orchestration key when REQUEST_ACTION
                // equals the tested constant. Later, a non-empty actionIdlist selects the
                // list-taking OrchestrationTrigger constructor.
                if(actionToPerform.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0) {
                    actionIdlist.add("Enable_1208");
                }
                if(actionToPerform.compareTo(WorkFlowUtil.DISABLE_USER_ACTION_ID) == 0) {
                    actionIdlist.add("Disable_1208");
                }
                if(actionToPerform.compareTo(WorkFlowUtil.ACCOUNT_EXPIRES_ACTION_ID) == 0) {
                    actionIdlist.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
                }
                if(actionToPerform.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID) == 0) {
                    actionIdlist.add(DelegationUtil.REMOVE_FROM_GROUP.toString());
                }
                if(actionToPerform.compareTo(WorkFlowUtil.GROUP_MEMBERSHIP_GROUP_ACTION_ID) == 0) {
                    actionIdlist.add("1099");
                }
                if(actionToPerform.compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) == 0){
                    actionIdlist.add(MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID.toString());
                }
                if(actionToPerform.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0){
                    // MultipleInputs must hold at least one AdmpInput, and only the first one is
                    // read. An empty list throws and skips the whole try.
                    ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>)inputDetails.get("MultipleInputs");
                    AdmpInput admpInput = multipleInputs.get(0);
                    Boolean isRemoveFromAllGroup = false;

                    // only the first multi input option is checked
                    ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                    Iterator iterator = multiInputDetailsList.iterator();

                    // Only the first multi-input option is read; remove-from-all applies only when
                    // its label is isRemoveAllGroup.
                    if (iterator.hasNext()) {
                        FcOption fcoption = (FcOption) iterator.next();
                        String value = fcoption.getValue();
                        if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
                            isRemoveFromAllGroup = Boolean.parseBoolean(value);
                        }
                    }
                    // A true isRemoveAllGroup option picks the remove-from-all key. A missing
                    // option or any other label picks the plain remove-from-group key.
                    if(isRemoveFromAllGroup){
                        actionIdlist.add(MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID.toString());
                    }
                    else {
                        actionIdlist.add(MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID.toString());
                    }
                }
                // The same first-option check as the user remove branch, applied to group objects
                // with the group action keys.
                if(actionToPerform.compareTo(WorkFlowUtil.GROUP_REMOVEFROM_GROUP_ACTION_ID) == 0){
                    ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>)inputDetails.get("MultipleInputs");
                    AdmpInput admpInput = multipleInputs.get(0);
                    Boolean isRemoveFromAllGroup = false;

                    // only the first multi input option is checked
                    ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                    Iterator iterator = multiInputDetailsList.iterator();

                    if (iterator.hasNext()) {
                        FcOption fcoption = (FcOption) iterator.next();
                        String value = fcoption.getValue();
                        if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
                            isRemoveFromAllGroup = Boolean.parseBoolean(value);
                        }
                    }
                    if(isRemoveFromAllGroup){
                        actionIdlist.add(MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID.toString());
                    }
                    else {
                        actionIdlist.add(MgmtActionIdConstants.GROUP_REMOVEFROMGROUP_ACTIONID.toString());
                    }
                }

                if(actionToPerform.compareTo(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID) == 0){
                    actionIdlist.add(MgmtActionIdConstants.GROUP_ADDTOGROUP_ACTIONID.toString());
                }

                // This repeats the lookup from the entry method because the value is also stored
                // into inputDetails for commit and used for the mode-1 authorization rule below.
                Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
                // When true, every object's manager DN in the audit info becomes the value of the
                // first multi-input option.
                boolean isModifyManager = (actionToPerform.compareTo(WorkFlowUtil.MODIFY_MANAGED_BY_OF_COMPUTERS) == 0);
                
                boolean isGroupWFAction = actionToPerform.compareTo(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) == 0 ||
                                        actionToPerform.compareTo(WorkFlowUtil.MOVE_GROUP_WF_ACTION_ID) == 0 ||
                                        actionToPerform.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0 ||
                                        actionToPerform.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0;
                // Mode 1 is automation. Only there do group actions collect per-domain
                // include/exclude group OU maps, which isAuthorizedGroup reads.
                boolean checkGroupAuthorization = requestMode.equals(1L) && isGroupWFAction;
                // The table starts empty here, and the loop adds one entry per new domain it
                // meets.
                if(checkGroupAuthorization) {
                    domainVsincludeExcludeGroupOUMap = new Hashtable();
                    //We are getting included,excluded group ou map when the commit action is Processed for the first task
                    
                }                
                // The attribute list is captured before any commit, so the post-commit sync works
                // on the attributes that were requested.
                attributeList = getAttributeList();
                
                // The ObjectClass gives objectId for all three triggers and the class name for
                // each audit object row. A base table with no mapped class makes getId throw
                // outside the try.
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
                Integer objectId = objectClass.getId();
                
                // auditObjectIdList, guidOUName, objectOUList and nameVsValue collect only objects
                // judged successful, while namevsDetails collects every processed object. The
                // triggers after the loop read these collections.
                ArrayList<Long> auditObjectIdList=new ArrayList<Long>();
                ArrayList objectOUList = new ArrayList<>();
                Hashtable nameVsValue=new Hashtable();
                Hashtable auditDO =new Hashtable<>();
                Long audit_id=null;
                Hashtable namevsDetails=new Hashtable();
                LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
                DataObject auditDataObj = null;

                try {
                    // An empty DataObject collects the audit header and object rows written by
                    // HDTAuditUtil. It is persisted only at the end of the try.
                    auditDataObj = CommonUtil.getPersistence().constructDataObject();
                    // The audit host column here gets the JVM's user.name property. CommitAction
                    // uses server.name instead.
                    String hostId = System.getProperty("user.name");
                    ArrayList objectIds = getObjIdList();
                    // Registers the object ids and table columns for update tracking, and keeps
                    // the id in queueRegID. The loop's changes are bracketed between this call and
                    // endTableUpdateQueue.
                    queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
                    updateResult = false;

                    // The subcategory label goes into the audit header. The M365 branch below may
                    // replace it.
                    String subCategoryName = (String) inputDetails.get("SUB_CATEGORY_NAME");

                    String domainName = null;
                    HashMap<String, HashMap<String, String>> userVsManagerDetails = null;
                    // M365 management actions, CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER and the
                    // access-certification M365 revoke actions take this branch. It resolves the
                    // tenant, fetches each object's manager from the tenant, and relabels the
                    // subcategory.
                    if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(this.reqActionId) || this.reqActionId.equals(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(this.reqActionId)){ 
                        setO365OprerationValues(((String) inputDetails.get("MODULE_NAME")));
                        userVsManagerDetails = new HashMap<>();
                        // Manager lookup happens only when there are objects and a tenant id was
                        // found. Otherwise userVsManagerDetails stays empty and directory manager
                        // DNs are used.
                        if(!resultList.isEmpty() && O365OprerationMap != null && O365OprerationMap.get("tenantId") != null){
                            O365RestAPIExecutor.getManagerDetailsOfM365User((String)O365OprerationMap.get("tenantId"), getObjectIdList(resultList),userVsManagerDetails);
                        }
                        // These are compared with == on Long objects. The match relies on the Long
                        // cache, which covers values from -128 to 127, so 5036L never matches by
                        // identity and falls through to the modification label.
                        if(this.reqActionId == 86L || this.reqActionId == 87L || this.reqActionId == 5036L){
                            subCategoryName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_group_management";
                        } else if(this.reqActionId == 77L || this.reqActionId == 78L || this.reqActionId == 79L || this.reqActionId == 83L){
                            subCategoryName = "admp.mgmt.user_mgmt.mgmtcategory.exchange_mailbox_tasks";
                        }else if(this.reqActionId == 76L){
                            subCategoryName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_creation";
                        }else{
                            subCategoryName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_modification";
                        }
                        // A domain found at the request level is used for every object in the
                        // loop. When it stays null, each object's own domain is used.
                        domainName = AutomationUtil.getDomainNameForRequestId(requestId);
                        if(domainName == null && this.reqActionId.equals(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER)) {
                            // For M365 account creation on an existing AD user with no request
                            // domain, the domain comes from the first result row's attribute 1143.
                            // This assumes resultList is not empty.
                            HashMap temp = (HashMap)resultList.get(0);
                            domainName = (String)temp.get(1143);
                        }
                    }                 
                    // This restricts lookups to this task's result rows. Each object's row is
                    // found by adding its GUID to this criteria.
                    Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","REQ_MONITOR_TASK_ID"),this.reqMonitorTaskId,0);
                    // Masks the token for the audit trail by keeping characters 0-3 and 31-35. The
                    // token must be at least 36 characters long, or substring throws and the whole
                    // task body aborts into the catch.
                    if(authTokenUsed != null)
                        authTokenUsed = authTokenUsed.substring(0, 4) + "******************" + authTokenUsed.substring(31, 36);
                    
                    // Computer custom-script requests are audited under the general custom-script
                    // action name.
                    if(((String)inputDetails.get("WF_ACTION_NAME")).equals("admp.reports.report_actions.create_request.options.computer_custom_script")){
                        inputDetails.put("WF_ACTION_NAME", "admp.reports.report_actions.create_request.options.custom_script");
                    }
                    // REPORT_ID must be an Integer, because it is cast before widening to Long,
                    // which is why the entry methods default it to 0. The returned audit_id links
                    // every object row written in the loop.
                    audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID")).intValue()), (String) inputDetails.get("WF_ACTION_NAME"), subCategoryName, null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"),requestId,authTokenUsed);
                    // A timestamp-based batch name, for example "ADMP_Export_" followed by the
                    // current milliseconds, keeps each run's export distinct.
                    inputDetails.put("batchName", "ADMP_Export_" + System.currentTimeMillis());
                    // This stays null for actions outside the M365 branch, so commit must derive
                    // the domain from the object when it needs one.
                    inputDetails.put("domainName", domainName);
                    out.log(Level.INFO, " resultList for comiiting :" + resultList);
                   
                    ArrayList<String> pendingGuids = new ArrayList<>();
                    ArrayList<String> approvedGuids = new ArrayList<>();
                    
                    // Both values are placed in inputDetails so the hook and commit can tell which
                    // mode and task they run under.
                    inputDetails.put("REQUEST_MODE", requestMode);
                    inputDetails.put("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
                    
                    // Only access-certification requests load these GUID lists. Otherwise both
                    // stay empty and no object is skipped.
                    if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){                        
                        pendingGuids = WFAccessCertificationHandler.getCertificationStatusObjs(reqMonitorTaskId, ACCConstants.PENDING_STATUS);
                        approvedGuids = WFAccessCertificationHandler.getCertificationStatusObjs(reqMonitorTaskId, ACCConstants.APPROVED_STATUS);
                    }
                    
                    // The hook sees every object before any per-object commit, so a subclass can
                    // batch work across the list.
                    performTaskWithResultList(inputDetails, resultList, subcategoryId);
                    
                    // Each domain is collected once, whether its objects succeed or not, and the
                    // list is the sync scope after the loop.
                    ArrayList domains = new ArrayList();
                    String guid, objName, managerValue, managerDn;
                    for (int i = 0; i < resultList.size(); i++) {
                        HashMap result = (HashMap) resultList.get(i);                     
                        // categoryId is copied into every result map so commit can read it from
                        // its result argument.
                        result.put("categoryId", categoryId);
                        guid = (String) result.get("OBJECT_GUID");
                        // For this action, the object name is the raw value of attribute 1005,
                        // without the null and "-" normalization of getValue.
                        if(this.reqActionId.equals(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER)) {
                            objName = (String) result.get(1005);
                        }
                        else {
                            objName = getObjectName(result, subcategoryId);
                        }
                        // Starts from the directory manager DN. A modify-manager action or an M365
                        // manager lookup can replace it before the audit info is built.
                        managerValue = getManagerDn(result);
                        managerDn = managerValue;
                        if(isModifyManager){
                            ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>)inputDetails.get("MultipleInputs");
                            AdmpInput admpInput = multipleInputs.get(0);

                            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                            Iterator iterator = multiInputDetailsList.iterator();

                            // Uses only the first option's value as the new manager DN; the loop
                            // always breaks after one pass.
                            while (iterator.hasNext()) {
                                FcOption fcoption = (FcOption) iterator.next();
                                String value = fcoption.getValue();
                                managerDn = value;
                                break;
                            }                            
                        }
                        String O365managerEmail = "";
                        // Objects already approved or still pending in a certification campaign
                        // are marked successful with a status message and skipped. commit is never
                        // called for them.
                        if(approvedGuids.contains(guid) || pendingGuids.contains(guid)) {
                            String msg = approvedGuids.contains(guid) ? "admp.workflow.certification_status_approved_success" : "admp.acc.no_action_taken_status";
                            Criteria reqResultDetailsCriteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, 0));
                            // The row lookup assumes every fetched GUID has a result-detail row. A
                            // missing row makes set throw, and the rest of the run is aborted.
                            Row autoReqResultGuidRow = actionDetailsHistoryDO.getRow("ReqMonitorTaskResultDetails", reqResultDetailsCriteria);
                            autoReqResultGuidRow.set("MESSAGE", rb.getString(msg));
                            autoReqResultGuidRow.set("IS_SUCCESS", true);
                            actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);
                            continue;
                        }
                        
                        // For M365 actions, the manager looked up from the tenant by object id
                        // 17001 overrides the directory manager DN.
                        if(userVsManagerDetails != null && userVsManagerDetails.get((String)result.get(17001)) != null){
                            managerDn = userVsManagerDetails.get((String)result.get(17001)).getOrDefault("MANAGER_NAME", "");
                            O365managerEmail = userVsManagerDetails.get((String)result.get(17001)).getOrDefault("MANAGER_EMAIL", "");
                        }

                        // A request-level domain wins. When there is none, the object's domain
                        // attribute is picked by subcategory.
                        String resultDomainName = domainName;
                        if(resultDomainName == null) {
                            resultDomainName = getDomainName(result, subcategoryId);
                        }
                        // The table exists only for mode-1 group actions, and each domain's
                        // include/exclude map is fetched the first time that domain appears.
                        if(domainVsincludeExcludeGroupOUMap != null && domainVsincludeExcludeGroupOUMap.get(resultDomainName) == null){
                            //get included , excluded group Ou map
                            domainVsincludeExcludeGroupOUMap.put(resultDomainName, HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, resultDomainName));
                        }         
                        // Writes this object's audit row and returns its id. The id goes into
                        // audit_info and, on success, into auditObjectIdList.
                        Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName,guid, resultDomainName, auditDataObj,objectClass.getObjectClass());
                        Hashtable audit_info=new Hashtable();
                        audit_info.put("object_id", object_id);                        
                        if(domains.contains(resultDomainName) == false) {
                            domains.add(resultDomainName);
                        }
                        
                        Criteria reqResultDetailsCriteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guid, 0));
                        // The result row updated below for this object, matched by task id and
                        // GUID.
                        Row autoReqResultGuidRow = actionDetailsHistoryDO.getRow("ReqMonitorTaskResultDetails", reqResultDetailsCriteria);
                        String statusMessage = "";
                        Boolean isAuthorized = true;
                        // The OU-delegation setting and the automation flag are re-read for every
                        // object, so a setting change can take effect partway through a batch.
                        isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                        isAutoExecution = AutomationUtil.isAutomationExecutionEnabled(requestId);
                        
                        // The delegation check runs only for automation requests with execution
                        // enabled, while OU-based delegation is on, and when MODULE_NAME is
                        // exactly the automation label, ignoring case.
                        if(isAutoExecution && isOUBasedDelegation && ((String) inputDetails.get("MODULE_NAME")).equalsIgnoreCase("admp.auto.automation.heading.automation")){
                            
                            // Delegation maps are loaded once, from the first object's domain.
                            // Later objects in other domains are checked against that same map.
                            if(ouAndExcludeMap == null){                                
                                initOUDelegationDetails(loginId, resultDomainName);
                            }                            
                            // An object with no DN attribute is not checked and stays authorized.
                            String objectDN = getObjectDN(result);
                            if(objectDN != null){                                
                                // M365 management actions skip the OU check and stay authorized.
                                // Group automation actions also consult the group include and
                                // exclude lists, and all other actions use only the OU map.
                                if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(this.reqActionId)){
                                    if(Arrays.asList(WorkFlowUtil.GROUP_AUTOMATION_ACTION_ID).contains(this.reqActionId)){
                                        isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, objectDN);
                                    }
                                    else {
                                        isAuthorized = HelpdeskUtil.isAuthorizedObject(objectDN, ouAndExcludeMap);
                                    }
                                }
                                if(!isAuthorized){
                                    statusMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
                                }
                            }                            
                        }
                        
                        // An unauthorized object is never passed to commit, and the access-denied
                        // text becomes its MESSAGE.
                        if(isAuthorized) {
                            
                            // categoryId is unboxed here, so a missing request row makes it null
                            // and throws NullPointerException.
                            if(categoryId == 1 && CommonUtil.isLicenseExceeded("userMgmt")){
                                statusMessage = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
                            }
                            else{
                                // Reset before each commit so IS_SUCCESS reflects only this
                                // object. updateResult sets the flag back to true on error.
                                errorOccurred = false;
                                statusMessage = commit(result, inputDetails, loginId, rb, audit_info, auditDataObj);
                            }
                        }
                        // Once any object's subcategory label matches the orchestration label, the
                        // flag stays true. It counts every later object as successful and
                        // suppresses the orchestration trigger after the loop.
                        if(subCategoryName.equalsIgnoreCase(rb.getString("admp.orchestration.custommgmt.text"))){
                            isOrchestration = true;
                        }
                        // The status message is written both to the audit info and to the result
                        // row, so the audit and the request history show the same text.
                        audit_info.put("error_msg", statusMessage);  
                        autoReqResultGuidRow.set("MESSAGE", statusMessage);
                        autoReqResultGuidRow.set("IS_SUCCESS", !errorOccurred);
                        actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);
                        boolean isScriptExecuted = false;
                        // commit can put an isExecutionSuccess Boolean into the result map, and a
                        // true value counts the object as successful whatever the message says.
                        if(result.get("isExecutionSuccess") != null){
                             isScriptExecuted = (Boolean) result.get("isExecutionSuccess");
                        }
                        // Success is inferred by matching localized success phrases inside the
                        // status message. Only matched objects feed the audit list, OU map,
                        // notifications and custom actions.
                        if(statusMessage.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase())
                                || statusMessage.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successful").toLowerCase()) 
                                || statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.common.statmsg.successfully_modified").toLowerCase()) 
                                || statusMessage.toLowerCase().contains(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user").toLowerCase())
                                || statusMessage.toLowerCase().contains(rb.getString("admp.common.text.success").toLowerCase())
                                || isScriptExecuted || isOrchestration) {
                            // Only successful objects reach the orchestration, notification and
                            // custom-action triggers through these collections.
                            auditObjectIdList.add(object_id);
                            String ouName = getObjectOUName(result, subcategoryId);
                            guidOUName.put(guid, ouName);
                            if(managerDn!=null && !managerDn.equals("")){
                                 audit_info.put("manager", managerDn);
                            }
                            
                            if(O365managerEmail!=null && !O365managerEmail.equals("")){
                                 audit_info.put("O365managerEmail", O365managerEmail);
                            } 
                            // nameVsValue is keyed by object name, so two objects with the same
                            // name keep only the later audit info. namevsDetails below works the
                            // same way.
                            nameVsValue.put(objName, audit_info);
                            objectOUList.add(ouName);
                        }
                        namevsDetails.put(objName, audit_info);
                        // Stores this object's final status in the audit DataObject, using the
                        // error_msg just placed in audit_info.
                        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
                    }
                    // The post-loop hook runs before the update queue is closed, so its changes
                    // still fall inside the tracked update window.
                    updateObjects();
                    // Closes the update registration made before the loop, before any sync is
                    // started.
                    endTableUpdateQueue();
                     
                    //sync database
                    if(isPostSyncNeeded) {
                        // A random generation id in [0, 1e9) tags this sync run's rows.
                        resultTableName = "ADSMWorkFlowResult";
                        Random randomGenerator = new Random();
                        generationId = (long) randomGenerator.nextInt(1000000000);
                        // Syncs the attributes in attributeList for every domain touched in the
                        // loop. syncCompleted then runs on the same thread.
                        initiateSync(domains, attributeList, true);
                        syncCompleted();
                    }
                   
                    // The criteria is on ReqMonitorTaskResultDetails, yet it is matched against
                    // ADSMReqMonitorTask rows here. When no row is found, the audit and result
                    // updates are skipped entirely.
                    Row taskMonitorRow = actionDetailsHistoryDO.getRow("ADSMReqMonitorTask", criteria);
                    if(taskMonitorRow !=null){
                        // Clears the task row's RESULT_STATUS. The audit data is then persisted
                        // before the result rows.
                        taskMonitorRow.set("RESULT_STATUS", "");
                        actionDetailsHistoryDO.updateRow(taskMonitorRow);
                        auditDO.put("auditDO",auditDataObj);
                        CommonUtil.getPersistence().update(auditDataObj);
                        CommonUtil.getPersistence().update(actionDetailsHistoryDO);
                    }                    
                    
                } catch (Exception ex) {
                    // Any exception aborts the remaining objects. The audit and result DataObjects
                    // are saved only at the end of the try, so nothing from this run is persisted,
                    // and commitStatus becomes "error".
                    ex.printStackTrace();
                    commitStatus = "error";
                    System.out.println("Error occured while updating the results of the executed task");
                } finally {
                    // Completion is flagged here, before the orchestration, notification and
                    // custom-action triggers below are started.
                    isCompleted = true;
                }
                
                
                //orchestration trigger only if no delayed task added to queue.
                if(!isOrchestration && (delayedTaskDO == null || delayedTaskDO.isEmpty())){
                    sIMFLogger.log(Level.INFO,"Orchestration check starts for report Id :: "+reportId+ " :: 1018");
                    OrchestrationTrigger orchestrationTrigger = null;
                    // A non-empty actionIdlist selects the constructor that also receives the
                    // action keys. Otherwise the shorter constructor is used.
                    if(!actionIdlist.isEmpty()){
                       orchestrationTrigger= new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUName,objectId,namevsDetails,loginId,reportId,actionIdlist,domainName,rb);
                    }
                    else{
                                orchestrationTrigger = new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUName,objectId,namevsDetails,loginId,reportId,domainName,rb);
                            }
                    orchestrationTrigger.start();        
                }
                NotificationTrigger trigger = null;
                // Notifications are sent only when a macro is registered for this request id and
                // its automationId has notification enabled.
                NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(requestId);
                if(macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))){
                    String filePath =  new File(System.getProperty("server.home")).getAbsolutePath();
                    // Rewrites a Windows path ending in \bin\.. to \audit-data. Other path forms
                    // are left unchanged.
                    filePath=filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                    filePath = filePath + File.separator+ "Notification";
                    // Notification files are written under a per-technician directory named from
                    // the login id, inside the Notification folder.
                    String storageDir=NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId,filePath);
                    NotificationMacro notificationMacro=new AutomationNotificationMacro();
                    // auditDO now gains the trigger inputs. It already holds the persisted audit
                    // DataObject under "auditDO" if the task row was found.
                    auditDO.put("objectId",objectId);
                    auditDO.put("auditObjectIdList",auditObjectIdList);
                    auditDO.put("list",nameVsValue);
                    auditDO.put("storageDir",storageDir);
                    auditDO.put("reportId",reportId);
                    auditDO.put("automationId",macro.getIds().get("automationId"));
                    auditDO.put("autoRaisedId",macro.getIds().get("autoRaisedId"));
                    auditDO.put("requestId",macro.getIds().get("requestId"));
                    auditDO.put("actionId",inputDetails.get("REQUEST_ACTION"));
                    auditDO.put("isAutomation",true);
                    auditDO.put("errorMessage",macro.getIds().get("errorMessage"));
                    auditDO.put("reqTaskId",reqMonitorTaskId);
                    notificationMacro.init(auditDO);
                    // Each template selected for the automation is loaded with its details and
                    // attached to the trigger.
                    ArrayList<Long> templateList=ScheduledMgmtUtil.getSelectedTemplateList((Long)macro.getIds().get("automationId"));
                    ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                    for(Long notificationTemplateId:templateList){
                        JSONObject jsonObject=NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
                        NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
                        associatedTemplates.add(notificationTemplate);
                    }
                    String automationName=AutomationUtil.getAutomationNameFromAutomationId((Long)auditDO.get("automationId"));
                    // domainName is the request-level domain and can be null for actions outside
                    // the M365 branch.
                    trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro,"Automation",automationName);
                    trigger.setNotificationTemplates(associatedTemplates);
                    trigger.start();
                }
                
                // The custom-action trigger starts whenever reqActionId was found, even after an
                // exception in the loop, and receives only successful objects' audit ids and OU
                // names.
                CustomActionTrigger customActionTrigger=new CustomActionTrigger(auditObjectIdList, objectId, null, loginId, reportId, domainName, rb,objectOUList);
                customActionTrigger.start();
            }
            else{
                // With no request action, nothing is committed, but callers polling isCompleted
                // still see completion.
                isCompleted = true;
            }
        }  
    }
    
    /**
     * Picks the manager attribute id for a known base table, and appends its descriptors to the
     * column list through the same handler as other request columns. Only the monitor thread calls
     * this, so CommitAction results carry no manager column.
     */
    protected void addingManagerDnColumn(ArrayList columnList, String baseTableName) {
        ArrayList<String> attribIds = new ArrayList<String>();

        // Adds the manager attribute for known object tables. Other tables get no manager column.
        if(baseTableName.equals("ADSMUserGeneralDetails"))
            attribIds.add("1251");
        else if(baseTableName.equals("ADSMGroupGeneralDetails"))
            attribIds.add("2065");
        else if(baseTableName.equals("ADSMComputerGeneralDetails"))
            attribIds.add("3040");
        else if(baseTableName.equals("ADSMContactGeneralDetails"))
            attribIds.add("10071");

        if(attribIds.size() > 0){
            ArrayList colList = WFAttributeHandler.getDefaultViewRequestColumnList(attribIds, false);
            columnList.addAll(colList);
        }
    }
    
     /**
      * When several manager attributes are present, the later checks win, in the order 1251, 3040,
      * 2065, 10071.
      */
     protected String getManagerDn(HashMap result){
        String managerDN = null;
        if (result.get(1251) != null) {
            managerDN = (String) result.get(1251);
        }
        if (result.get(3040) != null) {
            managerDN = (String) result.get(3040);
        }
        if (result.get(2065) != null) {
            managerDN = (String) result.get(2065);
        }
         if (result.get(10071) != null) {
            managerDN = (String) result.get(10071);
        }
        return managerDN;
    }
     
    /**
     * When several DN attributes are present, the later checks win, in the order 1004, 3020, 2003,
     * 10004.
     */
    protected String getObjectDN(HashMap result){
        String objectDN = null;
        if (result.get(1004) != null) {
            objectDN = (String) result.get(1004);
        }
        if (result.get(3020) != null) {
            objectDN = (String) result.get(3020);
        }
        if (result.get(2003) != null) {
            objectDN = (String) result.get(2003);
        }
        if (result.get(10004) != null) {
            objectDN = (String) result.get(10004);
        }
        return objectDN;       
    }

    /**
     * Background worker that commits every object in a request's ADSMWorkFlowResult rows, writing
     * only each row's MESSAGE. It has no access-certification skip, no M365 branch and no
     * triggers.
     */
    protected class CommitAction extends Thread {

        private Long loginId = null;
        private HashMap inputDetails = null;
        private AdventNetResourceBundle rb = null;
        /**
         * Set in the constructor, but run() reads a freshly fetched local variable of the same
         * name.
         */
        Integer subcategoryId = null;

        /**
         * Writes the outer requestId and fetches the subcategory on the calling thread before the
         * worker starts.
         */
        public CommitAction(Long requestId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
            WorkFlowCommitListener.this.requestId = requestId;
            this.loginId = loginId;
            this.inputDetails = inputDetails;
            subcategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
            this.rb = rb;
            this.setName("WFCommitActionThread");
        }

        /**
         * Loads every ADSMWorkFlowResult row for the request, to be updated in memory and saved
         * after the loop. It returns null if the read throws.
         */
        private DataObject initRequiredDataObject() {
            DataObject dataObject = null;
            try {
                Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowResult", "REQUEST_ID"), requestId, 0);
                dataObject = CommonUtil.getPersistence().get("ADSMWorkFlowResult", crit);
            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return dataObject;
        }

        @Override
        public void run() {          
            // Unlike the monitor path, no group or manager columns are appended, so getManagerDn
            // and attribute 1023 are not available to commit here.
            ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId);
            Integer subcategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
            // The column list must not be empty. Its first descriptor names the base table, and
            // this code runs before the try, so a failure here leaves isCompleted false.
            HashMap h = (HashMap) columnList.get(0);
            baseTableName = (String) h.get("TABLE_NAME"); //NO I18N
            ArrayList resultList = WorkFlowCommit.getRequestGUIDResult(requestId, columnList, baseTableName);
            DataObject actionDetailsHistoryDO = null;
            actionDetailsHistoryDO = initRequiredDataObject();
            // REQUEST_ACTION must be in inputDetails, or the comparison throws outside the try.
            Long actionToPerform = (Long) inputDetails.get("REQUEST_ACTION");
            // 5 is compared literally here, where the other task path uses UNLOCK_USER_ACTION_ID.
            if(actionToPerform.compareTo(Long.valueOf(5)) == 0) {
                reportId = ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID;
            }
            boolean isGroupWFAction = actionToPerform.compareTo(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) == 0 ||
                                        actionToPerform.compareTo(WorkFlowUtil.MOVE_GROUP_WF_ACTION_ID) == 0 ||
                                        actionToPerform.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0 ||
                                        actionToPerform.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0;            
            Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
            // As in the monitor path, only mode 1 with a group action creates the per-domain group
            // OU table.
            boolean checkGroupAuthorization = requestMode.equals(1L) && isGroupWFAction;
            if(checkGroupAuthorization) {
                domainVsincludeExcludeGroupOUMap = new Hashtable();
                //We are getting included,excluded group ou map when the commit action is Processed for the first task
                
            }
            attributeList = getAttributeList();
            out.log(Level.FINE, " resultList for comiiting :" + resultList);
            try {
                 ArrayList objectIds = getObjIdList();
                // The update registration is made inside the try here, so a failure while
                // registering still reaches the catch that marks completion.
                queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
                updateResult = false;
                DataObject auditDataObj=CommonUtil.getPersistence().constructDataObject();
                // The audit host column here gets the server.name property.
                String hostId = System.getProperty("server.name");
                // This audit header overload receives no auth token, and SUB_CATEGORY_NAME from
                // inputDetails is used unchanged.
                Long audit_id=HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID")).intValue()), (String) inputDetails.get("WF_ACTION_NAME"), (String) inputDetails.get("SUB_CATEGORY_NAME"), null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"),requestId);
                ArrayList domains=new ArrayList();
                for (int i = 0; i < resultList.size(); i++) {
                   
                    HashMap result = (HashMap) resultList.get(i);
                    String guid = (String) result.get("OBJECT_GUID");
                    String objName = getObjectName(result, subcategoryId);
                     // The domain always comes from the object's subcategory attribute, because
                     // this path has no request-level domain.
                     String resultDomainName=getDomainName(result, subcategoryId);
                     if(domains.contains(resultDomainName) == false) {
                            domains.add(resultDomainName);
                        }
                     if(domainVsincludeExcludeGroupOUMap != null && domainVsincludeExcludeGroupOUMap.get(resultDomainName) == null){
                            //get included , excluded group Ou map
                            domainVsincludeExcludeGroupOUMap.put(resultDomainName, HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, resultDomainName));
                        }         
                    // This audit overload records only the name and domain, without GUID or object
                    // class.
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, resultDomainName, auditDataObj);
                   
                    Hashtable audit_info=new Hashtable();
                    audit_info.put("object_id", object_id);
                    // The row is matched by GUID alone, because actionDetailsHistoryDO already
                    // holds only this request's rows.
                    Criteria reqResultDetailsCriteria = new Criteria(Column.getColumn("ADSMWorkFlowResult", "OBJECT_GUID"), guid, 0);
                    Row autoReqResultGuidRow = actionDetailsHistoryDO.getRow("ADSMWorkFlowResult", reqResultDetailsCriteria);
                    String statusMessage = "";
                    Boolean isAuthorized = true;
                        isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                        // Unlike the monitor path, this check does not require automation
                        // execution to be enabled, only OU-based delegation and the automation
                        // module label.
                        if(isOUBasedDelegation && ((String) inputDetails.get("MODULE_NAME")).equalsIgnoreCase("admp.auto.automation.heading.automation")){
                            
                            if(ouAndExcludeMap == null){                                
                                initOUDelegationDetails(loginId, resultDomainName);
                            }                            
                            String objectDN = getObjectDN(result);
                            if(objectDN != null){                              
                                if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionToPerform)){
                                    if(Arrays.asList(WorkFlowUtil.GROUP_AUTOMATION_ACTION_ID).contains(actionToPerform)){
                                        isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, objectDN); 
                                    }
                                    else {
                                        isAuthorized = HelpdeskUtil.isAuthorizedObject(objectDN, ouAndExcludeMap);
                                    }
                                }
                                if(!isAuthorized){
                                    statusMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
                                }
                            }                            
                        }
                        
                        if(isAuthorized) {
                            // categoryId is the outer field. This thread never sets it, so unless
                            // some other code does, it is null and unboxing throws.
                            if(categoryId == 1 && CommonUtil.isLicenseExceeded("userMgmt")){
                                statusMessage = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
                            }
                            else{
                                // errorOccurred is not reset before commit here, and IS_SUCCESS is
                                // not written. Only the message text records the outcome.
                                statusMessage = commit(result, inputDetails, loginId, rb, audit_info, auditDataObj);
                            }
                        }                    
                    audit_info.put("error_msg", statusMessage);  
                    autoReqResultGuidRow.set("MESSAGE", statusMessage);
                    actionDetailsHistoryDO.updateRow(autoReqResultGuidRow);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
                }
                // Completion is flagged before the sync and persistence updates, so pollers may
                // read results that are not yet saved.
                isCompleted = true;
                // The update registration is closed after all objects are processed and before the
                // sync.
                endTableUpdateQueue();
                //sync database
                if(isPostSyncNeeded) {
                    initiateSync(domains, attributeList, true);
                   syncCompleted();
                }
                // Result rows are persisted before the audit data, which is the reverse of the
                // monitor path.
                CommonUtil.getPersistence().update(actionDetailsHistoryDO);
                CommonUtil.getPersistence().update(auditDataObj);
           }catch (Exception ex) {
               // On failure nothing is persisted, and unlike the monitor path commitStatus is left
               // unchanged, so only the stack trace records the error.
               ex.printStackTrace();
               isCompleted = true;
           }
        }
        
  }

    @Override
    public void fillAttribs(ArrayList list, String attribName, Object attribValue) {
        // Only the first Properties entry in the list is filled. For list values,
        // ATTRIB_VALUE_COUNT is fixed at 2.
        Properties prop = (Properties)list.get(0);
        prop.put("ATTRIB_LDAP_NAME", attribName);
        // String values are stored as text. A value that is neither a String nor an ArrayList
        // leaves ATTRIB_VALUE unset.
        if (attribValue instanceof String)
            prop.put("ATTRIB_VALUE", attribValue.toString());
        else if (attribValue instanceof ArrayList) {
            prop.put("ATTRIB_LDAP_NAME", attribName);
            prop.put("ATTRIB_VALUE_COUNT", new Long(2));
            prop.put("ATTRIB_VALUE", attribValue);
        }
    }

    /**
     * Subcategories 1-4 and 11-14 pair up by object type; any other id gives an empty domain.
     */
    public String getDomainName(HashMap h, Integer subcategoryId) {
        String domainName = "";
        // The value is read straight from the map, so a missing attribute yields null rather than
        // "". A null subcategoryId throws.
        if(subcategoryId.compareTo(Integer.valueOf(1)) == 0 || subcategoryId.compareTo(Integer.valueOf(11)) == 0) {
            domainName = (String) h.get(1143);
        }
        else if(subcategoryId.compareTo(Integer.valueOf(2)) == 0 || subcategoryId.compareTo(Integer.valueOf(12)) == 0) {
                domainName = (String) h.get(2021);
        }
        else if(subcategoryId.compareTo(Integer.valueOf(3)) == 0 || subcategoryId.compareTo(Integer.valueOf(13)) == 0) {
            domainName = (String) h.get(3016);
        }
        else if(subcategoryId.compareTo(Integer.valueOf(4)) == 0 || subcategoryId.compareTo(Integer.valueOf(14)) == 0) {
            domainName = (String) h.get(10048);
        }
        return domainName;
    }

    /**
     * Returns a display name by trying attribute ids in order for the object type and keeping the
     * first non-empty value after getValue normalization. For example, subcategory 1 with 1006
     * absent and 1010 equal to "-" falls through to 17004. An unknown subcategory returns "".
     */
    public String getObjectName(HashMap h, Integer subcategoryId) {
        String objName = "";
        if(subcategoryId.compareTo(Integer.valueOf(1)) == 0 || subcategoryId.compareTo(Integer.valueOf(11)) == 0) {
            objName = getValue(h, new Integer(1006));
            // getValue returns the literal "" for missing values, so the identity comparison with
            // "" catches those. A real empty string stored in the map would not match.
            if(objName == ""){
                objName = getValue(h, new Integer(1010));
            }
            if(objName == ""){
                objName = getValue(h, new Integer(17004));
            }
        }
        else if(subcategoryId.compareTo(Integer.valueOf(2)) == 0 || subcategoryId.compareTo(Integer.valueOf(12)) == 0) {
            objName = getValue(h,new Integer(2047));
            if(objName == ""){
                        String dn = getValue(h,new Integer(2003));
                        // When the group's first name attribute is empty, the name is parsed from
                        // its DN, and an empty DN keeps the result "".
                        objName = dn.isEmpty() ? "" : DirectoryObjectUtil.getNameFromDN(dn);
            }   
            if(objName == ""){
                objName = getValue(h, new Integer(18002));
            }
        }
        else if(subcategoryId.compareTo(Integer.valueOf(3)) == 0  || subcategoryId.compareTo(Integer.valueOf(13)) == 0) {
            objName = getValue(h, new Integer(3001));
            if(objName == ""){
                objName = getValue(h, new Integer(3032));
            }
        }
        else if(subcategoryId.compareTo(Integer.valueOf(4)) == 0  || subcategoryId.compareTo(Integer.valueOf(14)) == 0) {
            objName = getValue(h, new Integer(10008));
        }

        return objName;
    }

    /**
     * Parses the OU from the DN attribute that matches the subcategory pair. A missing DN is
     * passed to the parser as "" after normalization, and an unknown subcategory returns "".
     */
    public String getObjectOUName(HashMap h, Integer subcategoryId) {
        String ouName = "";
        if(subcategoryId.compareTo(Integer.valueOf(1)) == 0 || subcategoryId.compareTo(Integer.valueOf(11)) == 0) {
            ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(h, new Integer(1004)));
        }
        else if(subcategoryId.compareTo(Integer.valueOf(2)) == 0 || subcategoryId.compareTo(Integer.valueOf(12)) == 0) {
            ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(h,new Integer(2003)));
        }
        else if(subcategoryId.compareTo(Integer.valueOf(3)) == 0 || subcategoryId.compareTo(Integer.valueOf(13)) == 0) {
            ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(h, new Integer(3020)));
        }
        else if(subcategoryId.compareTo(Integer.valueOf(4)) == 0 || subcategoryId.compareTo(Integer.valueOf(14)) == 0) {
            ouName = DirectoryObjectUtil.getOUNameFromDN(getValue(h, new Integer(10004)));
        }
        return ouName;
    }
    /**
     * Values that are null, "null" or "-" all normalize to an empty string.
     */
    public String getValue(HashMap h, Integer i) {
        // The cast assumes String values. Another value type under this key throws
        // ClassCastException, while "-", "NULL" or an absent key all give "".
        String s = (String) h.get(i);
        if (s == null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("-")) {
            s = "";
        }
        return s;
    }
    
    /**
     * Collects the attribute 17001 value of each map that has one, in list order. The monitor
     * thread passes this list to the M365 manager lookup.
     */
    public ArrayList getObjectIdList(ArrayList details) {
        ArrayList objectIds = new ArrayList();
        for (int i = 0; i < details.size(); i++){
            HashMap userDetails = (HashMap) details.get(i);
            // Null is checked using the boxed int key, while the add uses Integer.valueOf. Both
            // give equal keys.
            if(userDetails.get(17001) != null){
                objectIds.add(userDetails.get(Integer.valueOf(17001)));
            }
        }
        return objectIds;
    }
    
    public String getPrimaryEmailFromProxyAddresses(String proxyAddresses) {
        ArrayList<String> proxyAddressList = new ArrayList<>();
        try{
            String[] mailList = proxyAddresses.split(",");
            for (int k = 0; k < mailList.length; k++) {
                proxyAddressList.add(mailList[k]);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // A null input throws inside the try, which leaves the list empty, so the loop is skipped
        // and "" is returned.
        for(String currentEmail : proxyAddressList){
            // Returns the first entry containing SMTP, with any uppercase "SMTP:" prefix removed.
            // Returns "" when there is no match or the input is null.
            if(currentEmail.contains("SMTP")){
                return currentEmail.replace("SMTP:", "");
            }
        }
        return "";
    }
    @Override
    protected void checkAttributeList(ArrayList attributeList) { }    

    @Override
    public void doAction(String domainName, Long loginId,String key, ArrayList list, NativeListener listener) throws Exception {
    }
    
    //allowed group check
    public boolean isAuthorizedGroup(String groupDN, String domainName) {      
        if(domainVsincludeExcludeGroupOUMap != null) {
            Hashtable includeExcludeGroupOUMap = (Hashtable)domainVsincludeExcludeGroupOUMap.get(domainName);
            if(includeExcludeGroupOUMap != null) {
                ArrayList groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
                ArrayList groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
                if(HelpdeskUtil.isExcludedGroup(groupDN, groupExcludeList) || !HelpdeskUtil.isAuthorizedGroup(groupDN, groupIncludeList)) {
                    return false;
                }
            }
            
        }
        return true;
    }
    
    /**
     * Finds the AD domain tied to the request through a join that depends on the module label,
     * then loads that domain's linked M365 tenant settings into O365OprerationMap. A module label
     * outside the three cases does no lookup and keeps any earlier automationDomainName.
     */
    public void setO365OprerationValues(String moduleName){
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
        query.addSelectColumn(new Column(null,"*"));
        Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
        if(moduleName.equalsIgnoreCase("admp.auto.automation.heading.automation")){
            query.addJoin(new Join("ADSMRequests", "AutoRaisedToRequestMap", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
            query.addJoin(new Join("AutoRaisedToRequestMap", "ADSMAutoRequests", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 1));
            query.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
            query.setCriteria(criteria);
            try{
                DataObject requestObject = DataAccess.get(query);
                if(!requestObject.isEmpty()){
                    // An automation request takes its domain from the automation request row that
                    // it was raised from.
                    automationDomainName = (String)requestObject.getFirstValue("ADSMAutoRequests", "DOMAIN_NAME");
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        else if(moduleName.equalsIgnoreCase("admp.home.feature.heading.workflow") || moduleName.equalsIgnoreCase("admp.workflow.listrequest.request_mode.self_request")){
            query.addJoin(new Join("ADSMRequests", "ManualRaisedToRequestMap", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
            query.addJoin(new Join("ManualRaisedToRequestMap", "ADSMManualRequests", new String[]{"MANUAL_REQ_ID"}, new String[]{"MANUAL_REQ_ID"}, 1));
            query.setCriteria(criteria);
            try{
                DataObject requestObject = DataAccess.get(query);
                if(!requestObject.isEmpty()){
                    // Manual and self requests take the domain from their manual request row.
                    automationDomainName = (String)requestObject.getFirstValue("ADSMManualRequests", "DOMAIN_NAME");
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        else if(moduleName.equalsIgnoreCase("admp.auto.acc.heading")){
            query.addJoin(new Join("ADSMRequests", "ADSMAccRequestHistory", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
            query.setCriteria(criteria);
            try{
                DataObject requestObject = DataAccess.get(query);
                if(!requestObject.isEmpty()){
                    // An access-certification request stores its domain inside the campaign
                    // details JSON of its history row.
                    JSONObject campaignDetails = new JSONObject((String)requestObject.getFirstValue("ADSMAccRequestHistory", "CAMPAIGN_DETAILS"));
                    // Prefers the campaign's "Domain" key and falls back to DOMAIN_NAME.
                    automationDomainName = campaignDetails.optString("Domain", null) == null ? campaignDetails.getString("DOMAIN_NAME") : campaignDetails.getString("Domain");
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        // automationDomainName is an instance field. A value from an earlier call is reused when
        // this lookup finds nothing.
        if(automationDomainName != null){
            // Each call creates a new map and discards the previous one, even if the lookups below
            // then throw.
            O365OprerationMap = new Hashtable();
            String tenantId = "";
            String tenantPwd = "";
            HashMap immutableIdProps = new HashMap();
            Boolean isDirSync = false;
            Boolean processLogicalJoin = false;
            ArrayList attributePropsList = new ArrayList();
            try{
                 Criteria waadCrit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), automationDomainName, 0);
                 waadCrit =  waadCrit.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), FcLayoutConstants.OFFICE_365_APPID, 0));
                 DataObject waadIdDo = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails", waadCrit);
                Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails");
                // Takes the first linked M365 domain. When there is none, next() throws and the
                // operation map stays empty.
                Row r = (Row) it.next();
                // The id is parsed through its string form, so any numeric column type becomes a
                // Long.
                Long waadDomainId = Long.parseLong(String.valueOf(r.get("WAAD_DOMAIN_ID")));
                DataObject waadDO = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadDomainId, 0));
                Iterator it2 = waadDO.getRows("ADSMWAADDomainConfiguration");
                Row r2 = (Row) it2.next();
               tenantId = (String) r2.get("O365_TENANT");
               immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(waadDomainId, "user");
               isDirSync = (Boolean) r2.get("IS_DIR_SYNC_ENABLED");
                processLogicalJoin = false;
                // Collects each distinct ATTRIB_LDAP_NAME from the attributes of every table the
                // report handler returns for these arguments. These names form the attribute list
                // for M365 operations.
                ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(Integer.valueOf(46), "o365user");
                for(int i = 0; i < tableNames.size(); i++) {                    
                    ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i), Integer.valueOf(46));
                    for(int j = 0; j < l.size(); j++){
                        Properties p = (Properties)l.get(j);
                        if(!attributePropsList.contains(p.get("ATTRIB_LDAP_NAME"))) {
                            attributePropsList.add(p.get("ATTRIB_LDAP_NAME"));
                        }
                    }
                }
                // Without directory sync, immutable-id attributes are dropped. A logical join is
                // used instead if a WAAD matching attribute is configured.
                if(!isDirSync){
                    attributePropsList.remove("ImmutableId");
                    attributePropsList.remove("DecodedImmutableId");
                    if((String)immutableIdProps.get("WAAD_ATTRIB_NAME") != null){
                        processLogicalJoin = true;   
                    }
                }
                // These keys are set only after every lookup above succeeded. An exception leaves
                // the map empty, and then the monitor thread's tenantId check skips the manager
                // lookup.
                O365OprerationMap.put("processLogicalJoin", processLogicalJoin);
                O365OprerationMap.put("isDirSync", isDirSync);
                O365OprerationMap.put("immutableIdProps", immutableIdProps);
                O365OprerationMap.put("attributePropsList", attributePropsList);
                O365OprerationMap.put("tenantId", tenantId);
                O365OprerationMap.put("waadDomainId", waadDomainId);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
    }
    
    // collects the groups the object is a member of
    public void getExistingMemberOf(ArrayList groupList, String domainName, Long loginId, String searchStr, int dataLevel) {
        try {
            ADMPAuthObject authObject1 = authObject;
            String scope = "";
            // Without automation execution, group lookup runs as the admin login with no auth
            // object. Delegation restrictions then do not filter the memberOf result.
            if(!isAutoExecution) {
                loginId = CommonUtil.ADMIN_LOGIN_ID;
                authObject1 = null;
            }
            scope = "cross-forest";
            // dataLevel 1 limits group resolution to the forest; any other value searches
            // cross-forest.
            if(dataLevel == 1) {
                // The scope string is passed to the group property lookup and limits which domains
                // it resolves groups in.
                scope = "forest";
            }

            ArrayList<String> ldapNameArray = new ArrayList<>();
            ldapNameArray.add("memberOf");

            // The trusted domains for this dataLevel bound the memberOf search below.
            ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, dataLevel);

            Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, searchStr, ldapNameArray, true, domainList);
            if(valuesProp == null){
                return;
            }
            ArrayList groupDNList = (ArrayList) valuesProp.get("memberOf");
            if(groupDNList == null || groupDNList.isEmpty()){
                return;
            }

            // The memberOf DNs are turned into group properties under the management automation
            // action id, filtered by authObject1 when automation execution is on.
            Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupDNList, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject1, scope);
            Iterator itr = groupProps.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                Properties props = (Properties) groupProps.get(key);

                String dn = props.getProperty("DISTINGUISHED_NAME");
                String sid = props.getProperty("SID_STRING");

                Properties temp = new Properties();
                temp.put("distinguishedName", dn);
                temp.put("objectSID", sid);
                temp.put("cn", props.getProperty("GROUP_NAME"));
                temp.put("domainName", props.getProperty("DOMAIN_NAME"));
                groupList.add(temp);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Resolves SIDs to groups and sorts each new group: same-domain groups go to groupList by DN
     * and back into addToGroupSidList, and other-domain groups whose GROUPTYPE has bit 0x1 clear
     * go into addToOtherDomainGroups per domain. For example, three new SIDs split as same-domain,
     * foreign with the bit clear and foreign with the bit set return 2, because the last one is
     * counted and then taken back.
     */
    public int processAddGroupList(Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups, ArrayList addToGroupSidList, ArrayList groupList, String domainName, ArrayList existingList) {
        int count = 0;
        try {
           
            Hashtable<String, Properties> groupProps = GroupHandler.getGroupPropsFromSid(addToGroupSidList);
            // The input SID list is reused as an output. After this call it holds only SIDs of new
            // same-domain groups.
            addToGroupSidList.clear();
            Iterator<String> itr = groupProps.keySet().iterator();
            while(itr.hasNext()){
                String key = itr.next();
                Properties props = groupProps.get(key);

                String groupDomain = props.getProperty("DOMAIN_NAME");
                String groupDN = props.getProperty("DISTINGUISHED_NAME");
                String groupSid = props.getProperty("SID_STRING");
                // A missing or non-numeric GROUPTYPE throws here. The catch then returns the count
                // reached so far, with the remaining groups left unsorted.
                int groupType = Integer.parseInt(props.getProperty("GROUPTYPE"));
                // Groups already in existingList are neither counted nor added. The returned count
                // covers only new memberships that will be applied or queued.
                if (!(existingList.contains(groupDN))){
                    count++;
                } else {
                    continue;
                }
                if(domainName.equalsIgnoreCase(groupDomain)){
                    groupList.add(groupDN);
                    addToGroupSidList.add(groupSid);
                } else if((groupType & 0x00000001) != 0x00000001){
                    ArrayList<Properties> tempList = addToOtherDomainGroups.get(groupDomain);
                    if(tempList == null){
                        tempList = new ArrayList<>();
                        addToOtherDomainGroups.put(groupDomain, tempList);
                    }
                    tempList.add(props);
                } else {
                    --count;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       return count;
    }
    
    /**
     * Returns how many groups in grouplistProps are authorized for removal. For each authorized
     * group the object currently belongs to, it adds the SID and cn to the same-domain lists, or
     * the DN to removeOtherDomainGroups under the group's domain.
     */
    public int processRemoveGroupList(ArrayList grouplistProps, ArrayList removeFromGroupSidList, ArrayList removeFromGroupNameList, Long requestMode, ArrayList ouList, ArrayList existingMemberOfSidsList, Hashtable<String, ArrayList<String>> removeOtherDomainGroups){
        int totalCount = 0;
        try {
            // Both caches live only for this call, so foreign-domain OU and delegation lookups are
            // repeated across calls.
            Hashtable<String, ArrayList> cachedOUList = new Hashtable<>();
            Hashtable<String, Hashtable> cachedOUExclInclMap = new Hashtable<>();
            for (int index = 0; index < grouplistProps.size(); index++) {
                Properties props = (Properties) grouplistProps.get(index);
                if (props != null) {
                    String dnObject = props.getProperty("distinguishedName");
                    String groupDomain = props.getProperty("domainName");
                    boolean isAuthorized = false;

                    // Request modes 0, 3 and access certification check the group against the
                    // requester's OU list. Other modes use automation delegation rules, or allow
                    // everything when automation execution is off.
                    if(requestMode.equals(0L) || requestMode.equals(3L) || requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
                        if(domainName.equalsIgnoreCase(groupDomain)){
                            isAuthorized = HelpdeskUtil.isAuthorizedGroup(dnObject, ouList);
                        } else {
                            ArrayList tempOUList = cachedOUList.get(groupDomain);
                            // This replaces the requestMode parameter with the stored mode, and
                            // that value then drives the remaining checks for the whole loop. The
                            // OU list is cached per domain only for modes 0 and 3. Otherwise the
                            // lookup repeats and a null list is passed to the check.
                            if ((tempOUList == null) && (requestId != null)) {
                                Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
                                requestMode = (Long) requesterProps.get("REQUEST_MODE");
                                Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
                                if (requestMode.equals(0L) || requestMode.equals(3L)) {
                                    tempOUList = WFRequesterUtil.getOUListDN(groupDomain, requesterId);
                                    cachedOUList.put(groupDomain, tempOUList);
                                }
                            }
                            isAuthorized = HelpdeskUtil.isAuthorizedGroup(dnObject, tempOUList);
                        }
                    } else {
                        // Outside modes 0, 3 and access certification, a request without
                        // automation execution allows every group.
                        if(!AutomationUtil.isAutomationExecutionEnabled(requestId)){
                            isAuthorized = true;
                        } else if(isOUBasedDelegation){
                            if(domainName.equalsIgnoreCase(groupDomain)){
                                isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, dnObject);
                            } else {
                                HashMap tempOUExclMap = null;
                                Hashtable tempIncExOUMap = null;
                                Hashtable tempHash = new Hashtable<>();
                                // Delegation maps for foreign domains are fetched once per domain
                                // for the duration of this call.
                                if(!cachedOUExclInclMap.containsKey(groupDomain)){
                                    tempOUExclMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);                                    
                                    tempIncExOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, groupDomain, AutomationConstants.MGMT_AUTOMATION_ACTION_ID, true, authObject);
                                    tempHash.put("ouExclMap", tempOUExclMap);
                                    tempHash.put("tempIncExOUMap", tempIncExOUMap);
                                    cachedOUExclInclMap.put(groupDomain, tempHash);
                                }
                                tempHash = cachedOUExclInclMap.get(groupDomain);
                                tempOUExclMap = (HashMap)tempHash.get("ouExclMap");
                                tempIncExOUMap = (Hashtable)tempHash.get("tempIncExOUMap");
                                isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList)tempIncExOUMap.get("INCLUDED_GROUPOU"), (ArrayList)tempIncExOUMap.get("EXCLUDED_GROUPOU"), tempOUExclMap, loginId, dnObject);
                            }
                        } else{
                           // Without OU-based delegation, the per-domain include/exclude table
                           // from the object loop decides, and a domain with no entry is allowed.
                           isAuthorized = isAuthorizedGroup(dnObject, groupDomain);
                        }
                    }
                    if(isAuthorized){
                        ++totalCount;
                        String grpSID = props.getProperty("objectSID");
                        // A group counts toward totalCount when it is authorized, even if the
                        // object is not currently a member of it. Only current memberships are
                        // scheduled for removal.
                        if(existingMemberOfSidsList.contains(grpSID)) {
                            // Same-domain removals are returned to the caller by SID and name,
                            // while cross-domain removals are grouped by domain as DNs for the
                            // queued task.
                            if(domainName.equalsIgnoreCase(groupDomain)){
                                removeFromGroupSidList.add(grpSID);
                                removeFromGroupNameList.add(props.getProperty("cn"));
                            } else {
                                ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
                                if(tempList == null){
                                    tempList = new ArrayList<>();
                                    removeOtherDomainGroups.put(groupDomain, tempList);
                                }
                                tempList.add(dnObject);
                            }
                        } 
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       return totalCount; 
    }
    /**
     * Convenience overload that never adds the successive-task and request-id rows to the
     * same-domain task.
     */
    protected void processDelayTasks(ArrayList grpList, ArrayList toBeRemovedGroupList, Hashtable<String, ArrayList<Properties>> otherDomainGrpList, Hashtable<String, ArrayList<String>> crossDomainRemoveList, String objGuid, String objDN){
        processDelayTasks(grpList, toBeRemovedGroupList, otherDomainGrpList, crossDomainRemoveList, objGuid, objDN, Boolean.FALSE);
       
    }

    /**
     * Builds background-task rows in a new delayedTaskDO: one task for same-domain lists over
     * 10000 entries and one for any cross-domain groups. Nothing is saved or queued here, because
     * addDelayedTasks does that. Exceptions are printed, leaving delayedTaskDO partly built.
     */
    protected void processDelayTasks(ArrayList grpList, ArrayList toBeRemovedGroupList, Hashtable<String, ArrayList<Properties>> otherDomainGrpList, Hashtable<String, ArrayList<String>> crossDomainRemoveList, String objGuid, String objDN, boolean hasRevertAction) {
        try {            
            // This replaces any earlier delayedTaskDO. A later addDelayedTasks call queues only
            // the rows built by this call.
            delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
            // Both labels are copied into every task row built here.
            String actionName = getActionName();
            String sourceAction = getSourceAction();
            // Lists with more than 10000 entries are not written here; they go to a background
            // queue row with TASK_ID 1. Each DN is copied into BackgroundTaskMultiInputDetails and
            // then removed from the caller's list, so the caller only acts on what is left. Lists
            // of 10000 or fewer stay untouched.
            if(toBeRemovedGroupList.size() > 10000 || grpList.size() > 10000){
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID", loginId);
                r.set("SOURCE_ACTION", sourceAction);
                r.set("ACTION_NAME", actionName);
                r.set("DOMAIN_NAME", domainName);
                r.set("TASK_ID", 1);
                delayedTaskDO.addRow(r);
                // The generated TASK_QUEUE_ID is needed as the foreign key of every input row
                // below, so values are filled before it is read.
                DataAccess.fillGeneratedValues(delayedTaskDO);
                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
                // Each task row gets its object-identity input rows and REPORT_ID before its group
                // inputs.
                fillDelayedTaskInputDetails(delayedTaskId, objGuid, objDN);
                if(!grpList.isEmpty()){
                    // With a revert action, the same-domain add task is marked as having a
                    // successive task, and the request id is recorded for it.
                    if(hasRevertAction){
                        r = new Row("BackgroundTaskInputDetails");
                        r.set("TASK_QUEUE_ID", delayedTaskId);
                        r.set("ATTRIB_NAME", "HAS_SUCCESSIVE_TASK");
                        r.set("VALUE", "true");
                        delayedTaskDO.addRow(r);
                        
                        r = new Row("BackgroundTaskInputDetails");
                        r.set("TASK_QUEUE_ID", delayedTaskId);
                        r.set("ATTRIB_NAME", "REQUEST_ID");
                        r.set("VALUE", requestId.toString());
                        delayedTaskDO.addRow(r);
                    }
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_GROUPS");
                    // ADD_GROUPS here carries an empty VALUE, while the REMOVE_GROUPS row below
                    // stores the list size.
                    r.set("VALUE", "");
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    // TASK_INPUT_ID has to exist before the multi-value child rows can reference
                    // it.
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    // Iterate over a clone because grpList itself is shrunk inside the loop;
                    // iterating the original while removing would throw
                    // ConcurrentModificationException.
                    ArrayList tempList = (ArrayList)grpList.clone();
                    Object obj;
                    Iterator it = tempList.iterator();
                    while(it.hasNext()){
                        obj = it.next();
                        String dn = (String) obj;
                        r = new Row("BackgroundTaskMultiInputDetails");
                        r.set("TASK_INPUT_ID", taskInputId);
                        r.set("VALUE", dn);
                        // remove drops the first equal entry, so each cloned entry removes one
                        // occurrence, and even with duplicates grpList ends empty.
                        grpList.remove(dn);
                        delayedTaskDO.addRow(r);
                    }
                }
                if(!toBeRemovedGroupList.isEmpty()){
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_GROUPS");
                    r.set("VALUE", toBeRemovedGroupList.size());
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    // Same clone-then-remove pattern as the add list, so toBeRemovedGroupList ends
                    // up empty once its entries are queued.
                    ArrayList tempList = (ArrayList)toBeRemovedGroupList.clone();
                    Object obj;
                    Iterator it = tempList.iterator();
                    while(it.hasNext()){
                        obj = it.next();
                        String dn = (String) obj;
                        r = new Row("BackgroundTaskMultiInputDetails");
                        r.set("TASK_INPUT_ID", taskInputId);
                        r.set("VALUE", dn);
                        toBeRemovedGroupList.remove(dn);
                        delayedTaskDO.addRow(r);
                    }
                }                
            }
            // Groups in other domains always go to a second queued task with TASK_ID 2, whatever
            // their count. Both input maps are cleared afterwards so the caller does not apply
            // them directly.
            if(!otherDomainGrpList.isEmpty() || !crossDomainRemoveList.isEmpty()){
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID", loginId);
                r.set("SOURCE_ACTION", sourceAction);
                r.set("ACTION_NAME", actionName);
                r.set("DOMAIN_NAME", domainName);
                r.set("TASK_ID", 2);
                delayedTaskDO.addRow(r);
                DataAccess.fillGeneratedValues(delayedTaskDO);
                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
                fillDelayedTaskInputDetails(delayedTaskId, objGuid, objDN);
                if(!otherDomainGrpList.isEmpty()){
                    if(hasRevertAction){
                        r = new Row("BackgroundTaskInputDetails");
                        r.set("TASK_QUEUE_ID", delayedTaskId);
                        r.set("ATTRIB_NAME", "HAS_SUCCESSIVE_TASK");
                        r.set("VALUE", "true");
                        delayedTaskDO.addRow(r);
                    }
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_GROUPS");
                    // VALUE is the number of domain keys, not of groups. For example, five groups
                    // spread over two domains store 2.
                    r.set("VALUE", otherDomainGrpList.size());
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    ArrayList<String> addDomains = new ArrayList<>();
                    Properties prop;
                    Enumeration<String> k = otherDomainGrpList.keys();
                    while(k.hasMoreElements()){
                        String domName = k.nextElement();
                        if(!addDomains.contains(domName)) {
                            addDomains.add(domName);
                        }
                        ArrayList<Properties> propList = otherDomainGrpList.get(domName);
                        Iterator it = propList.iterator();
                        while(it.hasNext()){
                            prop = (Properties)it.next();
                            // The DN is read from the DISTINGUISHED_NAME key that
                            // processAddGroupList's group properties carry.
                            String dn = prop.getProperty("DISTINGUISHED_NAME");
                            r = new Row("BackgroundTaskMultiInputDetails");
                            r.set("TASK_INPUT_ID", taskInputId);
                            r.set("VALUE", dn);
                            delayedTaskDO.addRow(r);
                        }
                    }
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_DOMAINS");
                    // The domain list is stored as a comma-joined string by stripping the brackets
                    // from List.toString(). For example, [a.com, b.com] is stored as "a.com,
                    // b.com".
                    String domainStr = addDomains.toString();                    
                    r.set("VALUE", domainStr.substring(1, domainStr.length()-1));
                    r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                    delayedTaskDO.addRow(r);
                    otherDomainGrpList.clear();
                }
                if(!crossDomainRemoveList.isEmpty()){
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_GROUPS");
                    // As with the add list, VALUE counts domains in the map, not group DNs.
                    r.set("VALUE", crossDomainRemoveList.size());
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    ArrayList<String> removeDomains = new ArrayList<>();
                    String grpDN;
                    Enumeration<String> k = crossDomainRemoveList.keys();
                    while(k.hasMoreElements()){
                        String domName = k.nextElement();
                        if(!removeDomains.contains(domName)) {
                            removeDomains.add(domName);
                        }
                        ArrayList<String> tempList = crossDomainRemoveList.get(domName);
                        Iterator it = tempList.iterator();
                        while(it.hasNext()){
                            grpDN = (String)it.next();
                            r = new Row("BackgroundTaskMultiInputDetails");
                            r.set("TASK_INPUT_ID", taskInputId);
                            r.set("VALUE", grpDN);
                            delayedTaskDO.addRow(r);
                        }
                    }
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_DOMAINS");
                    String domainStr = removeDomains.toString();                 
                    r.set("VALUE", domainStr.substring(1, domainStr.length()-1));
                    r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                    delayedTaskDO.addRow(r);
                    crossDomainRemoveList.clear();
                }
                r = new Row("BackgroundTaskInputDetails");
                r.set("TASK_QUEUE_ID", delayedTaskId);
                r.set("ATTRIB_NAME", "REQUEST_ID");
                // Every cross-domain task records the request id, so requestId must be set. If it
                // is null, toString throws and the catch leaves the task without this row.
                r.set("VALUE", requestId.toString());
                delayedTaskDO.addRow(r);
            }            
        } catch (Exception e) {
            e.printStackTrace();
         }
        
    }

    /**
     * The returned label key is written to SOURCE_ACTION on each queued background task row.
     */
    protected String getSourceAction() {
        String sourceAction = "admp.mgmt.delayed_task.wf_task";
        Long requestMode = WorkFlowUtil.getWorkFlowType(requestId);
        // Mode 1 is labelled as automation; every other mode is labelled as a workflow task.
        if(requestMode.equals(1L)){// Automation
            sourceAction = "admp.mgmt.delayed_task.automation_task";
        }
        return sourceAction;
    }
    
    
    /**
     * Appends the identity rows for one queued task to delayedTaskDO, plus a REPORT_ID input
     * through DelayedTaskUtil. reportId must be non-null, or toString throws to the caller.
     */
    protected void fillDelayedTaskInputDetails(Long delayedTaskId, String objGuid, String objectDN) throws Exception {
        String objectName = "";
        Row r = new Row("BackgroundTaskInputDetails");
        // OBJECT_NAME comes from the DN when one is given, otherwise from resolving the GUID, and
        // otherwise stays empty.
        if(objectDN != null && !objectDN.isEmpty()){
            objectName = StrUtil.getNameFromDN(objectDN);            
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME", "distinguishedName");
            r.set("VALUE", objectDN);
            delayedTaskDO.addRow(r);
        }
        if(objGuid != null && !objGuid.isEmpty()) {
            if(objectName.isEmpty()){
                // When only a GUID is given, the name is resolved against the inherited domainName
                // field.
                objectName = CommonUtil.getNameFromID(objGuid, domainName, Boolean.FALSE);
            }
            r = new Row("BackgroundTaskInputDetails");
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME", "objectGUID");
            r.set("VALUE", objGuid);
            delayedTaskDO.addRow(r);
        }
        r = new Row("BackgroundTaskInputDetails");
        r.set("TASK_QUEUE_ID", delayedTaskId);
        r.set("ATTRIB_NAME", "OBJECT_NAME");
        r.set("VALUE", objectName);
        delayedTaskDO.addRow(r);
        DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId, "REPORT_ID", reportId.toString());
    }
    
    /**
     * Stamps each queued task row, wraps the whole of delayedTaskDO in one MemberOfTask and adds
     * it to the background queue. It returns a list with that task's id, or an empty list when
     * nothing was built or queuing throws.
     */
    protected ArrayList<Long> addDelayedTasks(Long object_id){
        ArrayList<Long> taskList = new ArrayList<>();
        try{
            if(delayedTaskDO != null && !delayedTaskDO.isEmpty()){
                Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    // Every queued task gets the same audit object id and queue time before the
                    // whole set is handed to one MemberOfTask.
                    r.set("OBJECT_ID", object_id);
                    r.set("QUEUED_TIME", System.currentTimeMillis());
                }
                DelayedTask task = new MemberOfTask(delayedTaskDO);
                // After the task is added to the queue, its delayed task id is read back for the
                // returned list.
                BGTaskUtil.addToQueue(task);
                Long delayedTaskId = task.getDelayedTaskId();
                if(!taskList.contains(delayedTaskId)){
                    taskList.add(delayedTaskId);
                }            
            }
        } catch (Exception e) {
            e.printStackTrace();
         }
        return taskList;
    }
}
