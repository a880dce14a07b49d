/*
 * Loads one workflow request from the persistence layer into a view object and carries out the
 * actions a user can take on it. The three-argument constructor reads the header fields through
 * setRequestDetails first. It then splits the request's task-set rows into instant sets, which are
 * run together at commit, and successive sets, which are run one at a time through executedWFTask
 * or executeWFTaskSet. Commit, delete, execute, reject and close all walk these two lists, and
 * reject and close also rewrite the stored task-set and automation rows. History is built either
 * as time-ordered AdmpInput rows or as a JSON array whose entries carry timestamps. Lookups by
 * task id work only after updateWFTaskDetails has filled the id map.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflow;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View model of one workflow request: its header fields from ADSMRequests/ADSMRequestDetails, its
 * instant and successive task sets, and the actions run on them (commit, delete, execute, reject,
 * close, history).
 */
public class WFViewRequest {

    /**
     * Defaults below stay in place when setRequestDetails finds no request row or fails partway,
     * so getters can return these initial values.
     */
    private Long requestId = 0L;
    /**
     * Id of the manual, automation or access-certification record that raised this request. It
     * stays 0 when the matching source row is missing. Commit, reject and close use it to find the
     * record they update.
     */
    private Long raisedRequestId = 0L;
    /**
     * Read from IS_POLICYBASED_REQUEST and only reported back through the getter and the JSON
     * snapshot.
     */
    private boolean isPolicyBasedRequest = false;//is polcy based request or not
    /**
     * Defaults to true and is overwritten from IS_REQ_MONITOR_FOLLOWED by setRequestDetails, so
     * only a missing request row leaves the default in effect.
     */
    private boolean isReqMonitorFlow = true;//is new db redesign flow
    /**
     * Source mode of the request. It decides which table setRequestDetails reads the source fields
     * from, and whether commit, reject and close update the automation record or the
     * access-certification history. The default 0 is kept only when no request row is found.
     */
    private Long requestMode = 0L;
    /**
     * Creation time in milliseconds. Both history builders use it as the time of the creation
     * entry, and the JSON form also stores it as that entry's timestamp.
     */
    private Long createdTime = null;
    /**
     * Login id of the requester. Its full name labels the creation history entry, unless a
     * REQUESTED history entry supplies a replacement name.
     */
    private Long requester = null;
    /**
     * Set only for automation-raised requests whose source row was found. A non-null value makes
     * getSource return automationName instead of a task action name.
     */
    private Long automationId = null;
    private String automationName = null;
    /**
     * Filled only for access-certification requests, from the history row and its CAMPAIGN_DETAILS
     * JSON text.
     */
    private Long campaignId = null;
    private String campaignName = null;
    /**
     * Business workflow rule id. fillAssigneeAuditDetails combines it with the processed count to
     * work out which step an assignment was made for.
     */
    private Long wfRuleId = 1L;
    /**
     * Until a request row loads, the priority and status texts below hold resource-bundle keys for
     * normal priority, open status and the created workflow status. setRequestDetails then
     * replaces them with the texts WorkFlow derives from the stored codes.
     */
    private Integer priority = 1;
    private String priorityText = "admp.workflow.view_request.priority.normal";
    private String wfReqStatusText = "admp.workflow.view_request.status.open";
    private String wfStatusText = "admp.workflow.view_request.workflow_status.created";
    /**
     * Looked up in WF_CREATEREQUEST_REPORTID using the request's CATEGORY. Together with the
     * sub-category, it decides whether additional execution actions apply.
     */
    private Integer reportId = 0;
    /**
     * Copied to each successive task set at load time and to every additional action at commit.
     * When true, executedWFTask takes the CVC execute path and skips report regeneration and the
     * GUID refresh.
     */
    private Boolean isCVCRequest = false;
    /**
     * Guards the additional-action loop at the end of the req-monitor commit path. Its default
     * false means no additional action runs unless setRequestDetails sets it.
     */
    Boolean hasAdditionalExeActions = false;
    /**
     * Each entry's properties carry at least actionId and actionClass, which the commit path reads
     * to decide whether to run the action and how to instantiate it.
     */
    ArrayList<Properties> additionalExeActions = null;
    /**
     * Ids chosen by the caller through setAdditionalExecutionActions. While it is null, only
     * action ids 1, 2 and 3 are executed.
     */
    ArrayList<Long> selectedAdditionalActionList = null;
    /**
     * Per-group user lists taken from the last instant task set that reported one during commit.
     * Only additional action 2 receives this map.
     */
    private HashMap<String, ArrayList<String>> taskSetGroupUserMap = null;

    /**
     * Used to translate keys when loading task sets. Several methods take their own bundle
     * argument and use that one instead.
     */
    AdventNetResourceBundle rb = null; //for I18N translation

    /**
     * Workflow process count from WORKFLOW_PROCESS_COUNT. It is passed with the rule id when the
     * next step is worked out for assignment audit entries.
     */
    private Long wFProcessedCount = 0L;

    /**
     * Sub-category from ADSMRequestDetails. It is used with reportId to decide on additional
     * actions and is included in the JSON snapshot.
     */
    private Integer reportSubCategory = null;
    private String subject = null;
    private String description = null;
    /**
     * Current workflow step code. It is passed to WFTaskSet.deleteTask, feeds the status texts,
     * and is checked in isUnclosedCommittedRequest.
     */
    private Integer workflowStatus = 0;
    private String wfReqExecutionTime = "";
    /**
     * Request status code. regenerateReportForTasksetId leaves all tasks unchanged while it equals
     * the cancelled status.
     */
    private Integer requestStatus = 0;
    /**
     * Empty until a source row supplies a domain. For access-certification requests it comes from
     * the CAMPAIGN_DETAILS JSON instead of a column.
     */
    private String domainName = "";

    /**
     * Only set and read through its own accessors; no other method in this class consults it.
     */
    private Boolean isRejectedByAllTech = false;

    /**
     * Keyed by REQ_MONITOR_TASK_ID and empty until updateWFTaskDetails runs; getWFTask, getSource
     * and getRequestDetails depend on it being filled.
     */
    private Hashtable<Long, WFTask> taskDetails = new Hashtable<Long, WFTask>();
    /**
     * Stays null until a request row loads or a caller sets it, and is serialized as is.
     */
    private Integer nextWorkflowStatus;
    private Long expiryTime = 0L;

    /**
     * Task sets whose execution status is yet-to-commit or committed. In the older design this
     * list instead holds the single set built by initAdmpTaskSet.
     */
    ArrayList<WFTaskSet> instantTaskSetList = new ArrayList<WFTaskSet>();
    /**
     * Task sets in the started state. Only these are searched by deleteWFTask, executedWFTask and
     * executeWFTaskSet, and only these have their schedules passed to the scheduler on reject and
     * close.
     */
    ArrayList<WFTaskSet> successiveTaskSetList = new ArrayList<WFTaskSet>();

    /**
     * Bare instance without any database load; every field keeps its initial value.
     */
    public WFViewRequest(final AdventNetResourceBundle rb) {
        this.rb = rb;
    }

    /**
     * Delegates with login id 0, which the task-set loaders pass on to each WFTaskSet.
     */
    public WFViewRequest(Long requestId, final AdventNetResourceBundle rb) {
        this(requestId, 0L, rb);
    }

    /**
     * Loads the request header first, then the task sets. The order matters because the branch
     * below reads isReqMonitorFlow and the task sets read requestMode and isCVCRequest, all of
     * which setRequestDetails sets. If loading fails, the lists stay empty or partly filled.
     */
    public WFViewRequest(Long requestId, Long loginId, final AdventNetResourceBundle rb) {
        this.requestId = requestId;
        this.rb = rb;
        this.setRequestDetails();
        try {
            if (isReqMonitorFlow) {
                // Selects this request's mapping rows. The loaders below filter
                // ADSMReqMonitorTaskSet rows out of the returned data object, so both lists come
                // from one fetch.
                final Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
                final DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
                initInstantTaskSetList(dataObject, loginId, rb);
                initSuccessiveTaskSetList(dataObject, loginId, rb);
            } else {
                // Requests outside the req-monitor design get one set loaded by request id, and no
                // successive sets at all.
                final WFTaskSet admpTaskSet = new WFTaskSet();
                admpTaskSet.initAdmpTaskSet(requestId);
                instantTaskSetList.add(admpTaskSet);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Rereads only the header fields. The task-set lists and the task id map are not rebuilt.
     */
    public void updateWFViewRequestBasicDetails() {
        this.setRequestDetails();
    }

    /**
     * Fills header fields from the request and its details row, then the source-specific fields
     * (raised id, domain, automation or campaign) from the manual, access-certification or
     * automation tables, depending on requestMode. Any exception is printed and the fields
     * assigned so far are kept.
     */
    private void setRequestDetails() {
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
        // Joins the details table on REQUEST_ID, so one fetch yields both the ADSMRequests row and
        // the ADSMRequestDetails row that are read below.
        query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
        DataObject dataObject1 = null;
        try {
            final DataObject dataObject = CommonUtil.getPersistence().get(query);
            // An empty result keeps every default field value and skips the source lookup
            // entirely.
            if (!dataObject.isEmpty()) {
                final Row requestRow = dataObject.getRow("ADSMRequests");
                // isPolicyBasedRequest and isReqMonitorFlow are primitive booleans, so a null
                // column value throws while unboxing. The remaining fields then keep their
                // defaults and the catch below prints the error.
                this.isPolicyBasedRequest = (Boolean) requestRow.get("IS_POLICYBASED_REQUEST");
                this.requestMode = (Long) requestRow.get("REQUEST_MODE");
                this.isReqMonitorFlow = (Boolean) requestRow.get("IS_REQ_MONITOR_FOLLOWED");
                this.requestMode = (Long) requestRow.get("REQUEST_MODE");
                this.workflowStatus = (Integer) requestRow.get("WORKFLOW_STATUS");
                this.nextWorkflowStatus = (Integer) requestRow.get("NEXT_WORKFLOW_STATUS");
                this.requester = (Long) requestRow.get("REQUESTER");
                this.createdTime = (Long) requestRow.get("CREATION_TIME");
                this.wfRuleId = (Long) requestRow.get("RULE_ID");
                this.wfReqExecutionTime = (String) requestRow.get("WF_EXECUTION_TIME");
                this.wFProcessedCount = (Long) requestRow.get("WORKFLOW_PROCESS_COUNT");
                this.requestStatus = (Integer) requestRow.get("STATUS");
                this.priority = (Integer) requestRow.get("PRIORITY");
                // The three texts are derived from the numeric codes read just above, so after a
                // successful load they match the stored row.
                this.priorityText = WorkFlow.getPriorityText(this.priority);
                this.wfReqStatusText = WorkFlow.getWFRequestStatusText(requestStatus);
                this.wfStatusText = WorkFlow.getWFStatusText(workflowStatus);
                this.isCVCRequest = (Boolean) requestRow.get("IS_CVC_REQUEST");
                this.expiryTime = (Long) requestRow.get("EXPIRY_TIME");

                final Row requestDetailsRow = dataObject.getRow("ADSMRequestDetails");
                this.description = (String) requestDetailsRow.get("DESCRIPTION");
                this.reportSubCategory = (Integer) requestDetailsRow.get("SUB_CATEGORY");
                this.subject = (String) requestDetailsRow.get("SUBJECT");
                final Integer category = (Integer) requestDetailsRow.get("CATEGORY");
                // CATEGORY is used as an index into WF_CREATEREQUEST_REPORTID. An out-of-range
                // value throws, which skips every assignment after this line.
                this.reportId = WorkFlowUtil.WF_CREATEREQUEST_REPORTID[category];
                // Needs reportSubCategory and reportId, both of which are assigned just above.
                this.hasAdditionalExeActions = WorkFlowUtil.hasAdditionalExeActions(this.reportSubCategory, this.reportId);
                // Loaded whether or not hasAdditionalExeActions is true. Only the commit path
                // reads the list.
                this.additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId, true, rb);

                // Manual requests read ADSMManualRequests, access-certification requests read the
                // ACC history table, and every other mode is treated as an automation request.
                if (WorkFlowUtil.isManualRequest(requestMode)) {
                    final SelectQuery reqDetailsQuery = new SelectQueryImpl(Table.getTable("ADSMManualRequests"));
                    // The map table links manual request ids to workflow request ids. The criteria
                    // filters on the map side using this request's id.
                    reqDetailsQuery.addJoin(new Join("ADSMManualRequests", "ManualRaisedToRequestMap", new String[]{"MANUAL_REQ_ID"}, new String[]{"MANUAL_REQ_ID"}, 2));
                    reqDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
                    reqDetailsQuery.setCriteria(new Criteria(Column.getColumn("ManualRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
                    dataObject1 = CommonUtil.getPersistence().get(reqDetailsQuery);
                    if (!dataObject1.isEmpty()) {
                        final Row manualReqRow = dataObject1.getRow("ManualRaisedToRequestMap");
                        this.raisedRequestId = (Long) manualReqRow.get("MANUAL_REQ_ID");
                        final Row detailsRow = dataObject1.getRow("ADSMManualRequests");
                        this.domainName = (String) detailsRow.get("DOMAIN_NAME");
                    }
                } else if (requestMode.compareTo(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) == 0) {
                    final SelectQuery reqDetailsQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_REQUESTS_HISTORY));
                    reqDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
                    reqDetailsQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "REQUEST_ID"), requestId, 0));
                    dataObject1 = CommonUtil.getPersistence().get(reqDetailsQuery);
                    if (!dataObject1.isEmpty()) {
                        final Row accReqRow = dataObject1.getRow(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
                        this.raisedRequestId = (Long) accReqRow.get("ACC_RAISED_ID");
                        // Domain and campaign name come from the CAMPAIGN_DETAILS JSON text.
                        // getString throws if either key is absent, and the campaign id is then
                        // left unset.
                        final JSONObject campaginDetails = new JSONObject((String) accReqRow.get("CAMPAIGN_DETAILS"));
                        this.domainName = campaginDetails.getString("Domain");
                        this.campaignId = (Long) accReqRow.get("CAMPAIGN_ID");
                        this.campaignName = campaginDetails.getString("CampaignName");
                    }
                } else {
                    // Automation-raised requests are found through the AutoRaisedToRequestMap
                    // link. They also supply the automation id and name that getSource prefers
                    // over task names.
                    final SelectQuery reqDetailsQuery = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
                    reqDetailsQuery.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToRequestMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
                    reqDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
                    reqDetailsQuery.setCriteria(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
                    dataObject1 = CommonUtil.getPersistence().get(reqDetailsQuery);
                    if (!dataObject1.isEmpty()) {
                        final Row autoReqRow = dataObject1.getRow("AutoRaisedToRequestMap");
                        this.raisedRequestId = (Long) autoReqRow.get("AUTO_RAISED_ID");
                        final Row detailsRow = dataObject1.getRow("ADSMAutoRequests");
                        this.domainName = (String) detailsRow.get("DOMAIN_NAME");
                        this.automationId = (Long) detailsRow.get("AUTOMATION_ID");
                        this.automationName = (String) detailsRow.get("AUTOMATION_NAME");
                    }
                }
            }
        } catch (final Exception ex) {
            // Failures are only printed. Callers get an object holding whatever fields were set
            // before the error.
            ex.printStackTrace();
        }
    }

    /**
     * Instant task sets are those whose EXECUTION_STATUS is yet-to-commit or committed. The
     * requestMode is copied to each one before it initialises.
     */
    private void initInstantTaskSetList(final DataObject dataObject, final Long loginId, final AdventNetResourceBundle rb) {
        try {
            // Filters the rows already held in the passed data object instead of querying again,
            // keeping only the two listed status constants.
            final Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), new Integer[]{WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT, WorkFlowUtil.TASKSET_SCHEDULER_COMMITED}, 8);
            Iterator taskSetRowIterator;
            taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet", criteria);
            while (taskSetRowIterator.hasNext()) {
                final Row row = (Row) taskSetRowIterator.next();
                final WFTaskSet taskSet = new WFTaskSet();
                // The mode is set before initInstantTaskSet runs, so the set already has it while
                // it loads.
                taskSet.setRequestMode(this.requestMode);
                taskSet.initInstantTaskSet(row, dataObject, requestId, loginId, rb);
                instantTaskSetList.add(taskSet);
            }
        } catch (final Exception ex) {
            // An error ends the loop. Sets added before it stay in the list, and later rows are
            // not loaded.
            ex.printStackTrace();
        }
    }

    /**
     * Successive task sets are those whose EXECUTION_STATUS is started. The CVC flag is copied to
     * each one before it initialises.
     */
    private void initSuccessiveTaskSetList(final DataObject dataObject, final Long loginId, final AdventNetResourceBundle rb) {
        try {
            final Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_STARTED, 0);
            Iterator taskSetRowIterator;
            taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet", crit);
            while (taskSetRowIterator.hasNext()) {
                final Row row = (Row) taskSetRowIterator.next();
                final WFTaskSet taskSet = new WFTaskSet();
                // The CVC flag is set before initSuccessiveTaskSet runs. Sets created here keep
                // that value even if setIsCVCRequest is called later.
                taskSet.setIsCVCRequest(this.isCVCRequest);
                taskSet.initSuccessiveTaskSet(row, dataObject, requestId, loginId, rb);
                successiveTaskSetList.add(taskSet);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the id-to-task lookup from both lists. A task id present in both lists ends up mapped
     * to the successive entry, because that list is processed second.
     */
    public void updateWFTaskDetails() {

        // Calling this again puts the same keys again, so repeated calls do not duplicate entries.
        // Hashtable rejects null keys, so a task without a reqMonitorTaskId would throw here.
        for (final WFTaskSet wfTaskSet : instantTaskSetList) {
            for (final WFTask wfTask : wfTaskSet.admpTaskList) {
                taskDetails.put(wfTask.reqMonitorTaskId, wfTask);
            }
        }
        for (final WFTaskSet wfTaskSet : successiveTaskSetList) {
            for (final WFTask wfTask : wfTaskSet.admpTaskList) {
                taskDetails.put(wfTask.reqMonitorTaskId, wfTask);
            }
        }
    }

    /**
     * Every task's modify-request-data permission is taken from the business workflow, based on
     * whether that task is already executed.
     */
    public void updateWfTasksAllowToModifyReqData(final BusinessWorkflow businessWF) {
        // Instant and successive sets are treated alike. The business workflow decides for each
        // task from its executed flag alone.
        for (final WFTaskSet wfTaskSet : instantTaskSetList) {
            for (final WFTask wfTask : wfTaskSet.admpTaskList) {
                wfTask.setAllowToModReqData(businessWF.isAllowToModifyRequestData(wfTask.isExecuted()));
            }
        }
        for (final WFTaskSet wfTaskSet : successiveTaskSetList) {
            for (final WFTask wfTask : wfTaskSet.admpTaskList) {
                wfTask.setAllowToModReqData(businessWF.isAllowToModifyRequestData(wfTask.isExecuted()));
            }
        }
    }

    /**
     * Returns the number of workflow-detail rows this request has for the given workflow status,
     * or 0 when there are none or the query fails.
     */
    public Long getWFStatusVsProcessedCount(final Integer wfElementId, final Long loginId) {

        Long currentWfElementIdPrcessedCount = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), this.requestId, 0);
            // The status is converted to a Long before it is matched against WORKFLOW_STATUS.
            criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"), Long.valueOf(wfElementId.intValue()), 0));
            final DataObject dataObject = CommonUtil.getPersistence().get(WFRuleConstants.ADSMRequestWorkflowDetails, criteria);
            Iterator it;
            it = dataObject.getRows(WFRuleConstants.ADSMRequestWorkflowDetails);
            // The row check only guards the size call. When rows exist, the result is their count;
            // for example, three stored entries for the status give 3.
            if (it.hasNext()) {
                currentWfElementIdPrcessedCount = (long) dataObject.size(WFRuleConstants.ADSMRequestWorkflowDetails);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return currentWfElementIdPrcessedCount;
    }

    /**
     * True only when the latest "created" (resent) entry is strictly newer than the latest entry
     * for wfElementId. If neither exists, both times are 0 and the result is false. Errors also
     * give false.
     */
    public boolean processResentRequest(final Integer wfElementId) {
        try {
            // Example: a resend recorded at 2000 and a status entry at 1500 give true, while equal
            // times give false.
            final Long reqResentTime = this.getRecentModifiedTime(WorkFlowUtil.WORKFLOW_STATUS_CREATED);
            final Long wfModifiedTime = this.getRecentModifiedTime(wfElementId);
            if (reqResentTime <= wfModifiedTime) {
                return false;
            }
            return true;
        } catch (final Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the latest MODIFIED_TIME for this request and status, or 0 when no row matches.
     */
    public Long getRecentModifiedTime(final Integer wfElementId) {
        Long modifiedTime = 0L;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
            // Only three columns are fetched, and MODIFIED_TIME is the only one read.
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIED_TIME"));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), this.requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"), wfElementId, 0));
            query.setCriteria(criteria);
            // Descending sort, so the first row read is the most recent one.
            final SortColumn sortColumn = new SortColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIED_TIME"), false);
            query.addSortColumn(sortColumn);
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The connection opened here is closed in the finally block together with the data
            // set, whether or not the query succeeds.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // Only the first row is read. Because of the descending sort, it holds the latest
            // time.
            if (dataSet.next()) {
                modifiedTime = (Long) dataSet.getValue("MODIFIED_TIME");
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return modifiedTime;
    }

    /**
     * Builds the row-per-event history: the creation entry always comes first, then actions,
     * assignee changes and removed tasks in ascending time order, and finally an optional
     * successive-task-disabled note.
     */
    public ArrayList<ArrayList<AdmpInput>> getRequestHistory(final Long loginId, final AdventNetResourceBundle rb) {
        final ArrayList<ArrayList<AdmpInput>> historyInputList = new ArrayList<ArrayList<AdmpInput>>();
        // Each entry is a map with modifier, modified_time, workflow_element_id and comments keys,
        // as read in the loop below.
        final ArrayList<HashMap> requestHistoryDetails = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId, true);
        // Keyed by event time in milliseconds, so two events with the same timestamp keep only the
        // one stored last.
        final HashMap<Long, ArrayList> timeVsDetails = new HashMap<Long, ArrayList>();
        AdmpInput admpInput = null;
        final ArrayList<AdmpInput> creationList = new ArrayList<AdmpInput>();
        // Starts from the requester's full name passed through the bundle. A REQUESTED entry in
        // the loop may replace it.
        String requesterName = rb.getString(WorkFlowUtil.getFullName(requester));
        for (final HashMap actionDetails : requestHistoryDetails) {
            final ArrayList<AdmpInput> list = new ArrayList<AdmpInput>();
            // The modifier value is passed through the bundle like a key before it is compared or
            // shown.
            final String modifier = rb.getString((String) actionDetails.get("modifier"));
            final Long modifiedTime = (Long) actionDetails.get("modified_time");
            final Integer workflowElementId = (Integer) actionDetails.get("workflow_element_id");
            String i18nKey = "";

            // Each workflow step maps to its own audit message key, and all of those messages take
            // the modifier and the time.
            if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CREATED) == 0) {
                i18nKey = "admp.workflow.view_request.wf_status.resent_who_and_what_time";
            } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED) == 0) {
                i18nKey = "admp.workflow.view_request.wf_status.reviewer_who_and_what_time";
            } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_APPROVED) == 0) {
                i18nKey = "admp.workflow.view_request.wf_status.approver_who_and_what_time";
            } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) == 0) {
                i18nKey = "admp.workflow.view_request.wf_status.committer_who_and_what_time";
            } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) == 0) {
                i18nKey = "admp.workflow.view_request.wf_status.rejected_who_and_what_time";
            } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CLOSED) == 0) {
                i18nKey = "admp.workflow.view_request.wf_status.close_who_and_what_time";
            } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) == 0) {
                i18nKey = "admp.workflow.view_request.wf_status.cancel_who_and_what_time";
            } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED) == 0) {
                i18nKey = "admp.workflow.view_request.wf_status.scheduled_who_and_what_time";
            } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REQUESTED) == 0) {
                // A REQUESTED entry adds no row. It only supplies the requester name when the
                // stored name resolved to the unknown text and the modifier did not. Example: the
                // requester shows as unknown and the modifier is a real name, so the creation
                // entry uses the modifier.
                if (!modifier.equalsIgnoreCase(rb.getString("admp.workflow.viewrequest.common.text.unknown")) && requesterName.equalsIgnoreCase(rb.getString("admp.workflow.viewrequest.common.text.unknown"))) {
                    requesterName = modifier;
                }
                continue;
            }
            final String comments = (String) actionDetails.get("comments");
            // The message pattern receives the modifier as {0} and the formatted time as {1}.
            final String auditText = MessageFormat.format(rb.getString(i18nKey), modifier, DateTimeUtil.formatDate(modifiedTime, loginId));
            admpInput = new AdmpInput("auditEntry", auditText, false);
            list.add(admpInput);
            // Comments become a second input in the same row, and only when they are not empty.
            if (comments != null && !comments.equals("")) {
                admpInput = new AdmpInput("comments", comments, false);
                list.add(admpInput);
            }
            timeVsDetails.put(modifiedTime, list);
        }

        // Built after the loop, so it uses the requester name as it stands after any REQUESTED
        // entry.
        final String creationText = MessageFormat.format(rb.getString("admp.workflow.viewrequest.attribname.requestor_who_and_what_time"), requesterName, DateTimeUtil.formatDate(createdTime, loginId));
        creationList.add(new AdmpInput("auditEntry", creationText, false));

        historyInputList.add(creationList);

        // Assignee audit rows go into the same time map, so they interleave with the action
        // entries by time.
        fillAssigneeAuditDetails(this.requestId, this.getWfRuleId(), this.getwFProcessedCount(), loginId, rb, timeVsDetails);

        try {
            // Removed tasks come from a separate table that stores the technician name and
            // deletion time directly, not a workflow status.
            final Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorRemovedTask", "REQUEST_ID"), this.requestId, 0);
            final DataObject dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorRemovedTask", criteria);
            if (!dataObject.isEmpty()) {
                final Iterator iterator = dataObject.getRows("ADSMReqMonitorRemovedTask");
                while (iterator.hasNext()) {
                    final ArrayList<AdmpInput> list = new ArrayList<AdmpInput>();
                    final Row row = (Row) iterator.next();
                    final String modifier = (String) row.get("TECHNICIAN_NAME");
                    final Long deletedTime = (Long) row.get("DELETED_TIME");
                    final String modifiedTime = DateTimeUtil.formatDate(deletedTime, loginId);
                    final String remarks = (String) row.get("REMARKS");
                    final Long requestActionId = (Long) row.get("REQUEST_ACTION");
                    // The action id is first turned into a name key, and that key is then
                    // translated.
                    final String wfActionName = rb.getString(AutomationUtil.getActionName(requestActionId));
                    // The pattern receives the technician as {0}, the action name as {1} and the
                    // formatted deletion time as {2}.
                    String auditText = MessageFormat.format(rb.getString("admp.workflow.view_request.workflow_status.deleted_by"), modifier, wfActionName, modifiedTime);
                    // For access-certification requests, the generic "deleted by" text is replaced
                    // by a fixed removed-task message followed by the action name.
                    if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
                        auditText = rb.getString("admp.auto.acc.rejectd.task_removed_message") + " : " + wfActionName;
                    }
                    admpInput = new AdmpInput("auditEntry", auditText, false);
                    list.add(admpInput);
                    if (remarks != null && !remarks.equals("")) {
                        admpInput = new AdmpInput("comments", remarks, false);
                        list.add(admpInput);
                    }
                    timeVsDetails.put(deletedTime, list);
                }
            }
            // Sorting by timestamp puts these entries in chronological order after the creation
            // entry.
            final TreeMap<Long, ArrayList> sortedMap = new TreeMap<Long, ArrayList>(timeVsDetails);
            final Set<Map.Entry<Long, ArrayList>> entries = sortedMap.entrySet();
            for (final Map.Entry<Long, ArrayList> entry : entries) {
                historyInputList.add(entry.getValue());
            }
            boolean isSuccessiveTaskDisabled = false;
            // Automation info is looked up by request id. A null result adds no disabled note.
            final Hashtable autoProps = AutomationUtil.getAutomationInfo(requestId);
            if (autoProps != null) {
                // The cast needs the isSuccessiveTaskDisabled key to be present whenever
                // automation info exists.
                isSuccessiveTaskDisabled = (Boolean) autoProps.get("isSuccessiveTaskDisabled");
            }
            // The disabled note has no timestamp, so it is appended after all the time-ordered
            // rows.
            if (isSuccessiveTaskDisabled) {
                final ArrayList<AdmpInput> list = new ArrayList<AdmpInput>();
                admpInput = new AdmpInput("auditEntry", rb.getString("admp.workflow.view_request.successive_task.disabled_by"), false);
                list.add(admpInput);
                historyInputList.add(list);
            }
        } catch (final Exception ex) {
            // The creation row was added before this block, so an error here still returns the
            // creation row and any rows added so far.
            ex.printStackTrace();
        }
        return historyInputList;
    }

    /**
     * JSON form of the history. Unlike the list form, entries stay in the order they are appended
     * (actions, creation, SLA, assignment, priority, removed tasks) and each carries a "timestamp"
     * so the caller can sort them. It also handles EXPIRED entries.
     */
    public JSONArray getRequestHistory(final AdventNetResourceBundle rb, final Long loginId, final Format timeFormatter) {
        final ArrayList<HashMap> requestHistoryDetails = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId, true);
        final JSONArray auditDetails = new JSONArray();
        try {
            final JSONObject creationMap = new JSONObject();
            creationMap.put("action", rb.getString("admp.workflow.viewrequest.history.requested"));
            // createdTime is used as milliseconds for the display time and is stored unformatted
            // as the sort timestamp below.
            creationMap.put("time", timeFormatter.format(new Date(this.createdTime)));
            String requesterName = rb.getString(WorkFlowUtil.getFullName(this.requester));
            creationMap.put("imgPath", "emberapp/assets/images/avatar.png");
            creationMap.put("timestamp", this.createdTime);
            for (final HashMap actionDetails : requestHistoryDetails) {
                final JSONObject actionMap = new JSONObject();
                final String modifier = rb.getString((String) actionDetails.get("modifier"));
                final Long modifiedTime = (Long) actionDetails.get("modified_time");
                final Integer workflowElementId = (Integer) actionDetails.get("workflow_element_id");
                String i18nKey = "";

                // Unlike the list form, these labels are not formatted with the modifier and time.
                // Those values go into separate requestorName and time fields.
                if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CREATED) == 0) {
                    i18nKey = "admp.workflow.viewrequest.history.resent";
                } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED) == 0) {
                    i18nKey = "admp.workflow.viewrequest.history.reviewed";
                } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_APPROVED) == 0) {
                    i18nKey = "admp.workflow.viewrequest.history.approved";
                } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) == 0) {
                    i18nKey = "admp.workflow.viewrequest.history.committed";
                } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) == 0) {
                    i18nKey = "admp.workflow.viewrequest.history.rejected";
                } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CLOSED) == 0) {
                    i18nKey = "admp.workflow.viewrequest.history.closed";
                } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) == 0) {
                    i18nKey = "admp.workflow.viewrequest.history.cancelled";
                } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED) == 0) {
                    i18nKey = "admp.workflow.viewrequest.history.scheduled";
                }  else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_EXPIRED) == 0) {
                    // Expired entries reuse a password-expiry label and are marked with an error
                    // style class.
                    i18nKey = "admp.reports.user.pwd_exp_date.expired";
                    actionMap.put("actionTypeClass", "error-txt");
                } else if (workflowElementId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REQUESTED) == 0) {
                    if (!modifier.equalsIgnoreCase(rb.getString("admp.workflow.viewrequest.common.text.unknown")) && requesterName.equalsIgnoreCase(rb.getString("admp.workflow.viewrequest.common.text.unknown"))) {
                        requesterName = modifier;
                    }
                    continue;
                }
                final String comments = (String) actionDetails.get("comments");
                actionMap.put("action", rb.getString(i18nKey));
                actionMap.put("time", timeFormatter.format(new Date(modifiedTime)));
                actionMap.put("requestorName", modifier);
                actionMap.put("imgPath", "emberapp/assets/images/avatar.png");
                actionMap.put("timestamp", modifiedTime);
                // Comments are attached only when they are not empty, so readers must treat the
                // key as optional.
                if (comments != null && !comments.isEmpty()) {
                    actionMap.put("comments", comments);
                }
                auditDetails.put(actionMap);
            }
            // The requester name is set only after the loop, because a REQUESTED entry may still
            // replace it.
            creationMap.put("requestorName", requesterName);
            auditDetails.put(creationMap);
            // The SLA, assignment and priority helpers append their own entries to the same array,
            // after the action and creation entries.
            WFRequestListViewController.fillSlaAuditDetails(auditDetails, this.requestId, rb, timeFormatter);
            WFRequestListViewController.fillAssignmentAuditDetails(auditDetails, this.requestId, this.getWfRuleId(), this.getwFProcessedCount(), loginId, rb, timeFormatter);
            WFRequestListViewController.fillPriorityAuditDetails(auditDetails, this.requestId, rb, timeFormatter);
            final Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorRemovedTask", "REQUEST_ID"), this.requestId, 0);
            final DataObject dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorRemovedTask", criteria);
            if (!dataObject.isEmpty()) {
                final Iterator iterator = dataObject.getRows("ADSMReqMonitorRemovedTask");
                while (iterator.hasNext()) {
                    final JSONObject actionMap = new JSONObject();
                    final Row row = (Row) iterator.next();
                    final String modifier = (String) row.get("TECHNICIAN_NAME");
                    final Long deletedTime = (Long) row.get("DELETED_TIME");
                    DateTimeUtil.formatDate(deletedTime, loginId);
                    final String remarks = (String) row.get("REMARKS");
                    final Long requestActionId = (Long) row.get("REQUEST_ACTION");
                    final String wfActionName = rb.getString(AutomationUtil.getActionName(requestActionId));
                    // Only the technician as {0} and the action name as {1} go into this message.
                    // The deletion time goes into the time field instead.
                    String auditText = MessageFormat.format(rb.getString("admp.workflow.viewrequest.history.deleted_by"), modifier, wfActionName);
                    if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
                        auditText = rb.getString("admp.auto.acc.rejectd.task_removed_message") + " : " + wfActionName;
                    }
                    actionMap.put("action", auditText);
                    actionMap.put("time", timeFormatter.format(new Date(deletedTime)));
                    actionMap.put("requestorName", modifier);
                    actionMap.put("imgPath", "emberapp/assets/images/avatar.png");
                    // The raw deletion time lets the caller sort removed-task entries together
                    // with the other entries by timestamp.
                    actionMap.put("timestamp", deletedTime);
                    if (remarks != null && !remarks.isEmpty()) {
                        actionMap.put("comments", remarks);
                    }
                    auditDetails.put(actionMap);
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return auditDetails;
    }

    /**
     * Returns the automation name for automation-raised requests. Otherwise it returns the action
     * name of one task, filling the task map on first use. Hashtable order is unspecified, so
     * which task is used is not fixed. Returns "" when there are no tasks.
     */
    public String getSource() {
        String source = "";
        // The automation id, not the name, decides this branch, so a null automationName is
        // returned as it is.
        if (automationId != null) {
            source = automationName;
        } else {
            // Lazy fill: the map is built from both lists the first time it is needed and reused
            // afterwards.
            if (taskDetails.isEmpty()) {
                updateWFTaskDetails();
            }
            final Iterator iterator = taskDetails.keySet().iterator();
            if (iterator.hasNext()) {
                final Long id = (Long) iterator.next();
                source = taskDetails.get(id).getReqActionName();
            }
        }
        return source;
    }

    /**
     * Adds one audit row per assignment to timeVsDetails. The label (review, approve or execute,
     * with or without SLA) depends on the step that follows the recorded status under the
     * request's rule and processed count.
     */
    public static void fillAssigneeAuditDetails(final Long requestId, final Long ruleId, final Long processedCount, final Long loginId, final AdventNetResourceBundle rb, final HashMap<Long, ArrayList> timeVsDetails) {
        try {
            final String table = "WFRequestAssigneeAudit";
            final Criteria crit = new Criteria(Column.getColumn(table, "REQUEST_ID"), requestId, 0);
            // Fetches every assignee audit row for the request in one call. Rows are processed in
            // the order they are returned.
            final Iterator<?> it = CommonUtil.getPersistence().get(table, crit).getRows(table);
            while (it.hasNext()) {
                final Row row = (Row) it.next();
                final ArrayList<AdmpInput> list = new ArrayList<AdmpInput>();
                String auditText = "";
                final Long assigneeId = (Long) row.get("LOGIN_ID");
                // The login details supply the domain name and login name used to label the
                // assignee.
                final Properties props = HelpdeskUtil.getLoginUserDetails(assigneeId);
                final String domainName = props.getProperty("LOGIN_DOMAIN_NAME");
                // Users of the built-in "ADManager Plus Authentication" domain are shown by their
                // login display name; all others are shown as DOMAIN\login.
                final String assignedTo = domainName.equalsIgnoreCase("ADManager Plus Authentication") ? rb.getString(HelpdeskUtil.getLoginUserName(assigneeId)) : domainName + "\\" + props.getProperty("LOGIN_NAME");
                final Integer status = (Integer) row.get("WORKFLOW_STATUS");
                final Long time = (Long) row.get("ASSIGNED_TIME");
                // Unboxed into a primitive, so IS_CHANGED_BY_SLA must be non-null for the row to
                // be handled.
                final boolean isChangedBySla = (Boolean) row.get("IS_CHANGED_BY_SLA");
                // Example: if the rule's step after the recorded status is approval, the text says
                // the request was assigned for approval, with the SLA wording when the change came
                // from the SLA.
                final Integer nextWorkflowStatus = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(status, processedCount);
                if (nextWorkflowStatus == WorkFlowUtil.WORKFLOW_STATUS_REVIEWED) {
                    auditText = isChangedBySla ? "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_review_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_review";
                } else if (nextWorkflowStatus == WorkFlowUtil.WORKFLOW_STATUS_APPROVED) {
                    auditText = isChangedBySla ? "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_approve_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_approve";
                } else if (nextWorkflowStatus == WorkFlowUtil.WORKFLOW_STATUS_COMMITED) {
                    auditText = isChangedBySla ? "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_execution_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_execution";
                }
                // The pattern receives the assignee as {0} and the formatted assignment time as
                // {1}.
                auditText = MessageFormat.format(rb.getString(auditText), assignedTo, DateTimeUtil.formatDate(time, loginId));
                final AdmpInput admpInput = new AdmpInput("auditEntry", auditText, false);
                list.add(admpInput);
                timeVsDetails.put(time, list);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Commits with isEnoughToUpdateWFStatus false and no module name or auth token.
     */
    public String commitRequestedTask(final Long loginId, final String comments, final AdventNetResourceBundle rb) {
        return commitRequestedTask(loginId, comments, rb, false);
    }

    /**
     * Passes a null module name and a null auth token to the full commit.
     */
    public String commitRequestedTask(final Long loginId, final String comments, final AdventNetResourceBundle rb, final boolean isEnoughToUpdateWFStatus) {
        return commitRequestedTask(loginId, comments, rb, isEnoughToUpdateWFStatus, null, null);
    }

    /**
     * Runs every instant task set, clears the notification macros for this request, and commits
     * the request. It then updates GUIDs for successive tasks when a create task ran, writes the
     * result back to the automation or ACC record, and runs additional actions. The return value
     * is the resource-bundle text for the final status key.
     */
    public String commitRequestedTask(final Long loginId, final String comments, final AdventNetResourceBundle rb, final boolean isEnoughToUpdateWFStatus, final String moduleName, final String authTokenUsed) {
        // Holds a resource-bundle key, not display text, until it is translated at the return. The
        // same key is written to the automation record or the access-certification history.
        String resultStaus = "";
        if (this.isReqMonitorFlow) {
            try {
                boolean isCreateTaskAvailable = false;
                boolean isM365CreateUserForExistingTaskAvailable = false;
                Properties delayedTaskProps = null;
                for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                    // Each set gets its own update data object, fetched by the set's
                    // REQ_MONITOR_ID and handed to executeAdmpTaskSet.
                    final DataObject updateTaskDetailsDO = AutomationUtil.getUpdateDOForTaskDetails(wfTaskSet.getReqMonitorId(), "REQ_MONITOR_ID");
                    wfTaskSet.setRequestMode(this.requestMode);
                    // Each set overwrites resultStaus, so after the loop it reflects the last task
                    // set; the flags below stay true once any set reports them. The group-user map
                    // and delayed props keep the last non-null or present value.
                    resultStaus = wfTaskSet.executeAdmpTaskSet(requestId, loginId, updateTaskDetailsDO, rb, moduleName, authTokenUsed);
                    isCreateTaskAvailable = isCreateTaskAvailable || wfTaskSet.isCreateTaskAvailable();
                    isM365CreateUserForExistingTaskAvailable = isM365CreateUserForExistingTaskAvailable || wfTaskSet.isM365CreateUserTaskAvailable();
                    if (wfTaskSet.getTaskGroupUserMap() != null) {
                        taskSetGroupUserMap = wfTaskSet.getTaskGroupUserMap();
                    }
                    if (wfTaskSet.hasDelayedTask()) {
                        delayedTaskProps = wfTaskSet.getDelayedTaskProps();
                    }
                }

                // Cached notification macros for this request are dropped once the tasks have
                // executed.
                NotificationTemplateHandler.macroMap.remove(this.requestId);

                // The key from the last task set goes into commitRequest together with the task
                // map. That map is empty unless updateWFTaskDetails ran earlier.
                resultStaus = WorkFlowCommit.commitRequest(this.requestId, loginId, comments, resultStaus, isEnoughToUpdateWFStatus, this.taskDetails);

                // The successive tasks are revisited only when at least one instant set reported a
                // create task.
                if (isCreateTaskAvailable) { //Need to update task details
                    boolean guidUpdate = false;
                    // Built once and shared by every GUID update call in the loop below.
                    final ArrayList<Long> reqMonitorTaskIdList = this.getSuccessiveTaskIdList();
                    for (final WFTaskSet wfTaskSetsuc : successiveTaskSetList) {
                        for (final WFTask admpTask : wfTaskSetsuc.admpTaskList) {
                            // GUID update is attempted task by task until one call reports
                            // success; after that, the remaining tasks only get the modify-user
                            // object-creation update.
                            if (!guidUpdate) {
                                guidUpdate = RequestExecutionFlow.checkAndUpdateGuidForWFTask(admpTask.reqMonitorTaskId, this.raisedRequestId, loginId, reqMonitorTaskIdList, admpTask, this.requestId, isM365CreateUserForExistingTaskAvailable, successiveTaskSetList);
                            }
                            // Modify-user tasks get the object-creation update whether or not a
                            // GUID update has already succeeded.
                            if (admpTask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                                RequestExecutionFlow.checkAndUpdateGuidForObjectCreation(raisedRequestId, loginId, admpTask);
                            }
                        }
                    }
                }
                // Automation requests get the current time as END_TIME and the commit key as
                // STATUS_MESSAGE on their raised record.
                if (this.requestMode.compareTo(AutomationConstants.REQUEST_ROBO_MODE) == 0) { //Robo Request
                    try {
                        final DataObject updateDO = CommonUtil.getPersistence().get("ADSMAutoRequests", new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), this.raisedRequestId, 0));
                        final Row autoRequestRow = updateDO.getFirstRow("ADSMAutoRequests");
                        autoRequestRow.set("END_TIME", System.currentTimeMillis());
                        autoRequestRow.set("STATUS_MESSAGE", resultStaus);
                        updateDO.updateRow(autoRequestRow);
                        CommonUtil.getPersistence().update(updateDO);
                    } catch (final Exception ex) {
                        // A failure here is printed and does not stop the additional actions
                        // below.
                        ex.printStackTrace();
                    }
                } else if (requestMode.compareTo(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) == 0) { // ACC Request
                    // Access-certification requests store the same status key in their history
                    // record.
                    ACCUtil.updateACCRequestHistoryStatus(raisedRequestId, resultStaus);
                }
                if (this.hasAdditionalExeActions) {
                    // Example: with actions 1, 4 and 5 configured and only 5 selected, actions 1
                    // and 5 run and action 4 is skipped.
                    for (final Properties actionProp : additionalExeActions) {
                        final Long actionId = (Long) actionProp.get("actionId");
                        // Action ids 1, 2 and 3 always run; other action ids run only if they are
                        // in the selected list set through setAdditionalExecutionActions.
                        if ((this.selectedAdditionalActionList != null && this.selectedAdditionalActionList.contains(actionId)) || actionId.equals(1L) || actionId.equals(2L) || actionId.equals(3L)) {
                            final String actionClassName = (String) actionProp.get("actionClass");
                            // The action is instantiated by reflection from the stored class name,
                            // so the class needs a public no-argument constructor and must
                            // implement AdditionalExecutionActionInterface.
                            final Class actionClass = Class.forName(actionClassName);
                            final AdditionalExecutionActionInterface action = (AdditionalExecutionActionInterface) actionClass.newInstance();
                            if (actionId.equals(2L)) {
                                // Only action 2 receives the per-group user result map gathered
                                // from the task sets.
                                actionProp.put("groupUserSuccessMap", this.taskSetGroupUserMap);
                            }
                            // Props, the CVC flag and the delayed-task props are all set before
                            // executeAction runs. The delayed props are null when no instant set
                            // had a delayed task.
                            action.setActionProps(actionProp);
                            action.setIsCVCRequest(this.isCVCRequest);
                            action.setDelayedTaskProps(delayedTaskProps);
                            action.executeAction();
                        }
                    }
                }
            } catch (final Exception ex) {
                // An exception anywhere in this block ends the commit path early. The translated
                // return value is whatever key was assigned last.
                ex.printStackTrace();
            }
        } else {
            // The older design commits through WorkFlowCommit.commit without any task-set
            // handling.
            System.out.println("Old db design flow.. Going to executed..");
            resultStaus = WorkFlowCommit.commit(loginId, this.requestId, comments, rb);
        }
        // Both paths translate the final key through the bundle argument, not the field.
        return rb.getString(resultStaus);
    }

    /**
     * True when any instant task is a create-user action. Always false outside the req-monitor
     * flow.
     */
    public boolean isTemplateBasedWFActionAvailable() {
        // The scan continues after a match, but the result is the same as stopping at the first
        // one.
        boolean isTemplateBasedActionAvailable = false;
        if (this.isReqMonitorFlow) {
            for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                for (final WFTask admptask : wfTaskSet.admpTaskList) {
                    if (admptask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) {
                        isTemplateBasedActionAvailable = true;
                    }
                }
            }
        }
        return isTemplateBasedActionAvailable;
    }

    /**
     * Returns the first instant create-user task, or null when there is none or the request is not
     * in the req-monitor flow.
     */
    public WFTask getTemplateBasedWFTask() {
        if (this.isReqMonitorFlow) {
            for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                for (final WFTask admptask : wfTaskSet.admpTaskList) {
                    if (admptask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) {
                        // Returns at the first match, in list order and then task order.
                        return admptask;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns USER_CREATION_ID for the last matching create, bulk-create or modify-user instant
     * task, or null when none matches.
     */
    public Long getADMPTaskForNotification() {
        Long objectCreationID = null;
        if (this.isReqMonitorFlow) {
            for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                for (final WFTask admptask : wfTaskSet.admpTaskList) {
                    // Later matches overwrite earlier ones. For example, with a create task
                    // followed by a modify task, the modify task's creation id is returned.
                    if (admptask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || admptask.getRequestActionId().compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || admptask.getRequestActionId().compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                        if (admptask != null) {
                            final Long reqMonitorTaskId = admptask.getReqMonitorTaskId();
                            final HashMap objectDetails = WorkFlowCommit.getReqTaskUserCreationDetails(reqMonitorTaskId);
                            // The USER_CREATION_ID entry of the map returned for this task becomes
                            // the result.
                            objectCreationID = (Long) objectDetails.get("USER_CREATION_ID");
                        }
                    }
                }
            }
        }
        return objectCreationID;
    }

    /**
     * True when any instant task is a password action. Always false outside the req-monitor flow.
     */
    public boolean getIsResetPasswordAction() {
        boolean isResetPassword = false;
        if (this.isReqMonitorFlow) {
            for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                for (final WFTask admptask : wfTaskSet.admpTaskList) {
                    if (admptask.getRequestActionId().compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                        isResetPassword = true;
                    }
                }
            }
        }
        return isResetPassword;
    }

    /**
     * Returns user names resolved from the result GUIDs of the last password-action instant task.
     * Returns an empty map when there is none.
     */
    public HashMap getResetPasswordNotification() {
        HashMap userProps = new HashMap();
        if (this.isReqMonitorFlow) {
            for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                for (final WFTask admptask : wfTaskSet.admpTaskList) {
                    if (admptask.getRequestActionId().compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                        if (admptask != null) {
                            try {
                                // Reads this task's result rows by task id, then resolves their
                                // OBJECT_GUID values to full names.
                                final Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), admptask.getReqMonitorTaskId(), 0);
                                final DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
                                final Iterator it = dataObject.get("ReqMonitorTaskResultDetails", "OBJECT_GUID");
                                // Each match replaces userProps, so only the last password task's
                                // names are returned.
                                userProps = UserHandler.getFullNameFromObjectGuid(it, "", true);
                            } catch (final Exception e) {
                                // A failure for one task is printed, and the map from an earlier
                                // task, if any, is kept.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return userProps;
    }

    /**
     * Removes stored passwords for the GUIDs in the results of every password-action instant task.
     */
    public void deletePasswordFromDBForResetPasswordAction() {
        if (this.isReqMonitorFlow) {
            for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                for (final WFTask admptask : wfTaskSet.admpTaskList) {
                    if (admptask.getRequestActionId().compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
                        if (admptask != null) {
                            try {
                                final Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), admptask.getReqMonitorTaskId(), 0);
                                // Passwords are removed for each GUID in the task's result rows.
                                // An error for one task does not stop the others.
                                final DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", criteria);
                                final Iterator it = dataObject.get("ReqMonitorTaskResultDetails", "OBJECT_GUID");
                                UserHandler.deletePasswordForGuid(it);
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only successive task sets are searched; instant tasks can never be deleted here. Returns
     * false when the id is not found.
     */
    public boolean deleteWFTask(final Long loginId, final Long reqMonitorTaskId, final String comments, final AdventNetResourceBundle rb) {
        boolean isDeleted = false;
        if (!isDeleted) {
            // Every matching task calls deleteTask, and the result of the last match is returned.
            for (final WFTaskSet wfTaskSet : successiveTaskSetList) {
                for (final WFTask admpTask : wfTaskSet.admpTaskList) {
                    if (reqMonitorTaskId.compareTo(admpTask.getReqMonitorTaskId()) == 0) {
                        // The request's current workflow status is passed on to the task set.
                        isDeleted = wfTaskSet.deleteTask(loginId, reqMonitorTaskId, workflowStatus, comments, rb);
                    }
                }
            }
        }
        return isDeleted;
    }

    /**
     * Runs one successive task by id. Non-CVC requests first regenerate the report and refresh
     * GUIDs; CVC requests use the CVC execute path. Returns "" when the id is not found.
     */
    public String executedWFTask(final Long loginId, final Long reqMonitorTaskId, final String comments, final AdventNetResourceBundle rb) {
        String resultStaus = "";
        // Built before the loop so that the GUID update sees every successive task id.
        final ArrayList<Long> reqMonitorTaskIdList = this.getSuccessiveTaskIdList();
        try {
            for (final WFTaskSet wfTaskSet : successiveTaskSetList) {
                for (final WFTask admpTask : wfTaskSet.admpTaskList) {
                    if (reqMonitorTaskId.compareTo(admpTask.getReqMonitorTaskId()) == 0) {
                        if (!this.isCVCRequest) {
                            // For the matching task, the report is regenerated, then GUIDs are
                            // refreshed, and only then does the task run.
                            this.regenerateReportForTaskId(reqMonitorTaskId, loginId, rb);
                            RequestExecutionFlow.checkAndUpdateGuidForWFTask(admpTask.reqMonitorTaskId, this.raisedRequestId, loginId, reqMonitorTaskIdList, admpTask, this.requestId);
                            resultStaus = wfTaskSet.executeTask(loginId, reqMonitorTaskId, comments, rb);
                        } else {
                            resultStaus = wfTaskSet.executeCVCTask(loginId, reqMonitorTaskId, comments, rb);
                        }
                    }
                }
                // Runs after each set is scanned, whether or not the task was found in that set.
                NotificationTemplateHandler.macroMap.remove(this.requestId);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return resultStaus;
    }

    /**
     * Ids of all successive tasks, in list order; used by the GUID update helpers.
     */
    private ArrayList<Long> getSuccessiveTaskIdList() {

        // Follows list order and then task order, the same order the GUID helpers receive.
        final ArrayList<Long> reqMonitorTaskIdList = new ArrayList<Long>();
        for (final WFTaskSet wfTaskSet : successiveTaskSetList) {
            for (final WFTask wfTask : wfTaskSet.admpTaskList) {
                reqMonitorTaskIdList.add(wfTask.getReqMonitorTaskId());
            }
        }
        return reqMonitorTaskIdList;
    }

    /**
     * Runs the successive task set with the given id after regenerating its report and updating
     * GUIDs (stopping at the first success). Returns "" when no set matches.
     */
    public String executeWFTaskSet(final Long loginId, final Long reqMonitorTaskIdSet, final DataObject updateTaskDetailsDO, final AdventNetResourceBundle rb, final Boolean isAutomationTask) {
        String resultStaus = "";
        try {
            boolean guidUpdate = false;
            final ArrayList<Long> reqMonitorTaskIdList = this.getSuccessiveTaskIdList();
            for (final WFTaskSet wfTaskSet : successiveTaskSetList) {
                // The given id is compared with getReqMonitorTaskSetId of each successive set, not
                // with task ids.
                if (wfTaskSet.getReqMonitorTaskSetId().compareTo(reqMonitorTaskIdSet) == 0) {
                    // isAutomationTask is passed only to the report regeneration.
                    this.regenerateReportForTasksetId(reqMonitorTaskIdSet, loginId, rb, isAutomationTask);
                    for (final WFTask admpTask : wfTaskSet.admpTaskList) {
                        // guidUpdate is shared across the loop, so once one task reports success,
                        // the remaining tasks in this set are not updated.
                        if (!guidUpdate) {
                            guidUpdate = RequestExecutionFlow.checkAndUpdateGuidForWFTask(admpTask.reqMonitorTaskId, this.raisedRequestId, loginId, reqMonitorTaskIdList, admpTask, this.requestId);
                        }
                    }
                    // This overload of executeAdmpTaskSet takes no module name or auth token.
                    resultStaus = wfTaskSet.executeAdmpTaskSet(requestId, loginId, updateTaskDetailsDO, rb);
                }
            }
            NotificationTemplateHandler.macroMap.remove(this.requestId);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return resultStaus;
    }

    /**
     * Finds the task set that owns the task and regenerates that set's report as a non-automation
     * task.
     */
    public void regenerateReportForTaskId(final Long reqMonitorTaskId, final Long loginId, final AdventNetResourceBundle rb) {

        try {
            // Only the task's REQ_MONITOR_TASKSET_ID is needed from this row.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
            query.addSelectColumn(Column.getColumn(null, "*"));
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Row taskRow = dataObj.getRow("ADSMReqMonitorTask");
            final Long reqMonitorTasksetId = (Long) taskRow.get("REQ_MONITOR_TASKSET_ID");
            this.regenerateReportForTasksetId(reqMonitorTasksetId, loginId, rb, Boolean.FALSE);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recomputes the target objects for each unexecuted task in the set from a fresh report run
     * and audits the ones found. It then removes the report mapping for the set's current
     * schedule. Nothing happens when getReqMonitorTaskSet returns null.
     */
    public void regenerateReportForTasksetId(final Long reqMonitorTasksetId, final Long loginId, final AdventNetResourceBundle rb, final Boolean isAutomationTask) {

        try {
            final DataObject dataObject = getReqMonitorTaskSet(reqMonitorTasksetId);
            if (dataObject != null) {
                // The data object holds every pending set of the req-monitor, so the row for the
                // given set id is picked out by criteria.
                final Row taskSetRow = dataObject.getRow("ADSMReqMonitorTaskSet", new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), reqMonitorTasksetId, 0));
                final Long scheduleIdForRegenerateReport = (Long) taskSetRow.get("REGENERATE_REPORT_SCHEDULE_ID");
                final Long currentTaskScheduleId = (Long) taskSetRow.get("SCHEDULE_ID");
                final Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                // Runs the report of the regenerate schedule to get fresh object GUID and object
                // id lists.
                final HashMap selectedGUIDs = getGuidList(reqMonitorId, scheduleIdForRegenerateReport, currentTaskScheduleId, loginId, rb);
                // A second view is built with reqMonitorId passed as its request id, and its task
                // map is filled so that each task row below can be resolved to a WFTask.
                final WFViewRequest wfViewRequest = new WFViewRequest(reqMonitorId, rb);
                wfViewRequest.updateWFTaskDetails();
                new BusinessWorkflow(reqMonitorId, loginId);
                // Tasks from every set in the data object are visited, not only those of the given
                // set.
                final Iterator it = dataObject.getRows("ADSMReqMonitorTask");
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    final Long reqMonitorTaskId = (Long) r.get("REQ_MONITOR_TASK_ID");
                    final WFTask wfTask = wfViewRequest.getWFTask(reqMonitorTaskId);
                    // Executed tasks, and all tasks of cancelled requests, are left unchanged.
                    if ((!wfTask.isExecuted()) && (!this.requestStatus.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED))) {
                        ArrayList selectedGUIDsList = new ArrayList();
                        // Microsoft 365 management actions match on object ids; every other action
                        // matches on object GUIDs.
                        if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId())) {
                            selectedGUIDsList = (ArrayList) selectedGUIDs.get("ObjectIds");
                        } else {
                            selectedGUIDsList = (ArrayList) selectedGUIDs.get("ObjectGuids");
                        }
                        // Each task is audited against whichever list matches its action type.
                        this.updateRegeneratedReport(reqMonitorId, reqMonitorTaskId, selectedGUIDsList, loginId, rb);
                    }
                }
                // Runs after the task loop and is keyed by the set's SCHEDULE_ID, not by the
                // regenerate schedule id.
                DataAccess.delete("ADSMScheduleReportsMapping", new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), currentTaskScheduleId, 0));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the set has no regenerate schedule (REGENERATE_REPORT_SCHEDULE_ID is -1)
     * or on error. Otherwise it returns every yet-to-commit or started set of the same
     * req-monitor, joined with its tasks.
     */
    public DataObject getReqMonitorTaskSet(final Long reqMonitorTasksetId) {
        DataObject dataObj = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet")); // NO I18N
            query.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), reqMonitorTasksetId, 0)); // NO I18N
            query.addSelectColumn(Column.getColumn(null, "*")); // NO I18N
            final DataObject dataObject = CommonUtil.getPersistence().get(query);
            // This first query reads only the given set, to check its regenerate schedule and find
            // its req-monitor id.
            final Row taskSetRow = dataObject.getRow("ADSMReqMonitorTaskSet");
            final Long scheduleIdForRegenerateReport = (Long) taskSetRow.get("REGENERATE_REPORT_SCHEDULE_ID"); // NO I18N
            if (!scheduleIdForRegenerateReport.equals(-1L)) {
                final Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID"); // NO I18N
                query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet")); // NO I18N
                query.addSelectColumn(Column.getColumn(null, "*")); // NO I18N
                // The second query joins tasks to sets, so the caller can read both
                // ADSMReqMonitorTaskSet and ADSMReqMonitorTask rows.
                query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2)); // NO I18N
                Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"), reqMonitorId, 0); // NO I18N
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), new Integer[]{WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT, WorkFlowUtil.TASKSET_SCHEDULER_STARTED}, 8)); // NO I18N
                query.setCriteria(criteria);
                dataObj = CommonUtil.getPersistence().get(query);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    /*
        returns object ids for task exclusively.
     */
    public HashMap getGuidList(final Long reqMonitorId, final Long scheduleIdForRegenerateReport, final Long currentTaskScheduleId, final Long loginId, final AdventNetResourceBundle rb) {
        // Empty when any step below fails. The caller reads its ObjectGuids and ObjectIds lists.
        HashMap selectedGUIDs = new HashMap();
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet")); // NO I18N
            // Looks up the req-monitor's set that is scheduled under the regenerate schedule id,
            // joined with its tasks.
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"), reqMonitorId, 0); // NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"), scheduleIdForRegenerateReport, 0)); // NO I18N
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*")); // NO I18N
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2)); // NO I18N
            final DataObject dataObject = CommonUtil.getPersistence().get(query);
            // One task row supplies the CREATION_TIME used as the start time of the report run.
            final Row row = dataObject.getRow("ADSMReqMonitorTask"); // NO I18N
            // CREATION_TIME is stored as text here and must parse as a long, or the method returns
            // an empty map.
            final Long initialTime = Long.parseLong((String) row.get("CREATION_TIME"));
            // A ScheduledRequest is built for the automation behind the regenerate schedule,
            // starting from that creation time. Its collected ids are returned as the map.
            final Long automationId = AutomationUtil.getAutomationId(scheduleIdForRegenerateReport);
            final ScheduledRequest robo = new ScheduledRequest(automationId, scheduleIdForRegenerateReport, rb);
            robo.setInitialTimeForRegenerateReport(initialTime);
            robo.setPolicyBasedAutomationDetails();
            selectedGUIDs = RequestExecutionFlow.getIDsMapFromAllSource(robo);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return selectedGUIDs;
    }

    /**
     * Audits the task result rows for this task whose OBJECT_GUID matches the criteria against
     * guidList. No audit is written when no row matches.
     */
    public void updateRegeneratedReport(final Long reqMonitorId, final Long reqMonitorTaskId, final ArrayList guidList, final Long loginId, final AdventNetResourceBundle rb) {

        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails")); // NO I18N
            query.addSelectColumn(Column.getColumn(null, "*")); // NO I18N
            Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0); // NO I18N
            // The task id criteria is combined with a criteria over all guidList values. A null
            // guidList throws here, and nothing is audited.
            crit = crit.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), guidList.toArray(), 9));
            query.setCriteria(crit);
            final DataObject dataObject = CommonUtil.getPersistence().get(query);
            final JSONArray selectedGuidList = new JSONArray();
            Iterator it;
            it = dataObject.getRows("ReqMonitorTaskResultDetails");

            while (it.hasNext()) {
                final Row row = (Row) it.next();
                selectedGuidList.put((String) row.get("OBJECT_GUID"));
            }
            if (selectedGuidList.length() != 0) {
                // The audit uses the comment text from the not_available_in_regenerated_report
                // key. The matched GUIDs go in the last argument, with an empty JSON object, -1
                // and an empty array for the other arguments.
                final WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(reqMonitorId, reqMonitorTaskId, loginId);
                auditActivities.updateBoardId();
                auditActivities.updateIsCSVImportActionType();
                auditActivities.setComments(rb.getString("admp.workflow.workflow_result.comments.not_available_in_regenerated_report")); // NO I18N
                auditActivities.updateAuditActivities(new JSONObject(), -1L, new JSONArray(), selectedGuidList);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For automation requests, disables the schedules of every successive set, marks every task
     * set committed and executed, and stamps the automation record as rejected. For ACC requests,
     * only the ACC history status is updated.
     */
    public void updateRejectRequestTaskStatus() {
        if (this.requestMode.compareTo(AutomationConstants.REQUEST_ROBO_MODE) == 0) {
            try {
                DataObject dataObject1 = null;
                // One schedule slot per successive set. Instant set schedules are not passed to
                // the scheduler.
                final Long[] scheduleIdArray = new Long[successiveTaskSetList.size()];
                // Holds the instant set ids first, then the successive ones; the array size is the
                // total of both lists, so every slot is filled.
                final Long[] reqMonitorTaskSetArray = new Long[successiveTaskSetList.size() + instantTaskSetList.size()];
                // totalTaskCount indexes the combined array, and successiveTaskCount indexes the
                // schedule array. Example: 2 instant and 3 successive sets give set ids in slots 0
                // to 4 and schedule ids in slots 0 to 2.
                int successiveTaskCount = 0;
                int totalTaskCount = 0;
                for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                    reqMonitorTaskSetArray[totalTaskCount] = wfTaskSet.getReqMonitorTaskSetId();
                    totalTaskCount++;
                }
                for (final WFTaskSet wfTaskSet : successiveTaskSetList) {
                    final Long scheduleId = wfTaskSet.getScheduleId();
                    scheduleIdArray[successiveTaskCount] = scheduleId;
                    reqMonitorTaskSetArray[totalTaskCount] = wfTaskSet.getReqMonitorTaskSetId();
                    totalTaskCount++;
                    successiveTaskCount++;
                }
                // The successive schedules are passed to the scheduler together with the task id
                // looked up for WorkFlow.
                final Long taskId = SchedulerUtil.getTaskID("WorkFlow");
                SchedulerHandler.enableDisableScheduler(scheduleIdArray, taskId, 4);
                // Every task set of the request, instant and successive, is loaded by id and
                // marked committed and executed.
                Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetArray, 8);
                dataObject1 = CommonUtil.getPersistence().get("ADSMReqMonitorTaskSet", criteria);
                Iterator iterator;
                iterator = dataObject1.getRows("ADSMReqMonitorTaskSet");
                while (iterator.hasNext()) {
                    final Row updateTaskSetRow = (Row) iterator.next();
                    updateTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
                    updateTaskSetRow.set("IS_EXECUTED", true);
                    dataObject1.updateRow(updateTaskSetRow);
                }
                // All marked rows are saved in one update call.
                CommonUtil.getPersistence().update(dataObject1);
                dataObject1 = CommonUtil.getPersistence().get("ADSMAutoRequests", new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), this.raisedRequestId, 0));
                final Row autoRequestRow = dataObject1.getFirstRow("ADSMAutoRequests");
                autoRequestRow.set("END_TIME", System.currentTimeMillis());
                // The status message here is literal text, while the commit path stores a bundle
                // key in the same column.
                autoRequestRow.set("STATUS_MESSAGE", "Request rejected");
                dataObject1.updateRow(autoRequestRow);
                CommonUtil.getPersistence().update(dataObject1);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        } else if (this.requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
            // Access-certification requests only get the rejected status key in their history.
            // Their task sets are not touched.
            ACCUtil.updateACCRequestHistoryStatus(raisedRequestId, "admp.workflow.viewrequest.statmsg.rejected_success");
        }
    }

    /**
     * Same as the reject path, and additionally sets RESULT_STATUS to "closed" on every task of
     * those sets.
     */
    public void updateClosedRequestTaskStatus() {
        if (this.requestMode.compareTo(AutomationConstants.REQUEST_ROBO_MODE) == 0) {
            try {
                DataObject dataObject1 = null;
                // Builds the same schedule and set id arrays as the reject path, using the same
                // slot layout.
                final Long[] scheduleIdArray = new Long[successiveTaskSetList.size()];
                final Long[] reqMonitorTaskSetArray = new Long[successiveTaskSetList.size() + instantTaskSetList.size()];
                int successiveTaskCount = 0;
                int totalTaskCount = 0;
                for (final WFTaskSet wfTaskSet : instantTaskSetList) {
                    reqMonitorTaskSetArray[totalTaskCount] = wfTaskSet.getReqMonitorTaskSetId();
                    totalTaskCount++;
                }
                for (final WFTaskSet wfTaskSet : successiveTaskSetList) {
                    final Long scheduleId = wfTaskSet.getScheduleId();
                    scheduleIdArray[successiveTaskCount] = scheduleId;
                    reqMonitorTaskSetArray[totalTaskCount] = wfTaskSet.getReqMonitorTaskSetId();
                    totalTaskCount++;
                    successiveTaskCount++;
                }
                final Long taskId = SchedulerUtil.getTaskID("WorkFlow");
                SchedulerHandler.enableDisableScheduler(scheduleIdArray, taskId, 4);
                Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetArray, 8);
                dataObject1 = CommonUtil.getPersistence().get("ADSMReqMonitorTaskSet", criteria);
                Iterator iterator = dataObject1.getRows("ADSMReqMonitorTaskSet");
                while (iterator.hasNext()) {
                    final Row updateTaskSetRow = (Row) iterator.next();
                    updateTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
                    updateTaskSetRow.set("IS_EXECUTED", true);
                    dataObject1.updateRow(updateTaskSetRow);
                }
                CommonUtil.getPersistence().update(dataObject1);
                // A second pass loads every task of those sets by REQ_MONITOR_TASKSET_ID and sets
                // its RESULT_STATUS.
                criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetArray, 8);
                dataObject1 = CommonUtil.getPersistence().get("ADSMReqMonitorTask", criteria);
                iterator = dataObject1.getRows("ADSMReqMonitorTask");
                while (iterator.hasNext()) {
                    final Row updateTaskSetRow = (Row) iterator.next();
                    updateTaskSetRow.set("RESULT_STATUS", "closed");
                    dataObject1.updateRow(updateTaskSetRow);
                }
                CommonUtil.getPersistence().update(dataObject1);
                dataObject1 = CommonUtil.getPersistence().get("ADSMAutoRequests", new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), this.raisedRequestId, 0));
                final Row autoRequestRow = dataObject1.getFirstRow("ADSMAutoRequests");
                autoRequestRow.set("END_TIME", System.currentTimeMillis());
                // The automation record gets the same literal message as a rejection.
                autoRequestRow.set("STATUS_MESSAGE", "Request rejected");
                dataObject1.updateRow(autoRequestRow);
                CommonUtil.getPersistence().update(dataObject1);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        } else if (this.requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
            try {
                // Here the access-certification update has its own try block, so a failure is
                // printed and the method returns.
                ACCUtil.updateACCRequestHistoryStatus(raisedRequestId, "admp.workflow.viewrequest.statmsg.rejected_success");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the field itself, so changes made by callers affect getWFTask, getSource and
     * getRequestDetails.
     */
    public Hashtable<Long, WFTask> getTaskDetails() {
        return this.taskDetails;
    }

    /**
     * Returns the field itself; commit, execute and reject read this same list.
     */
    public ArrayList<WFTaskSet> getInstantTaskSetList() {
        return this.instantTaskSetList;
    }

    /**
     * Returns the field itself; delete, execute, reject and close read this same list.
     */
    public ArrayList<WFTaskSet> getSuccessiveTaskSetList() {
        return this.successiveTaskSetList;
    }

    /**
     * Returns null for an unknown id or before updateWFTaskDetails has filled the map.
     */
    public WFTask getWFTask(final Long reqMonitorTaskId) {
        return taskDetails.get(reqMonitorTaskId);
    }

    /**
     * Snapshot of the header fields plus both task-set lists. The instant sets get the current
     * requestMode before they are serialized.
     */
    public JSONObject serializeToJsonObject() throws Exception {
        final JSONObject jsonObject = new JSONObject();
        // Fields that never loaded are written with their initial values, including the default
        // bundle keys in the text fields.
        jsonObject.put("requestId", this.requestId);
        jsonObject.put("reportSubCategory", this.reportSubCategory);
        jsonObject.put("requestMode", this.requestMode);
        jsonObject.put("subject", this.subject);
        jsonObject.put("description", this.description);
        jsonObject.put("priorityText", this.priorityText);
        jsonObject.put("createdTime", this.createdTime);
        jsonObject.put("workflowStatusText", this.wfStatusText);
        jsonObject.put("workflowStatus", this.workflowStatus);
        jsonObject.put("nextWorkflowStatus", this.nextWorkflowStatus);
        jsonObject.put("requestStatusText", this.wfReqStatusText);
        jsonObject.put("requestStatus", this.requestStatus);
        jsonObject.put("requester", this.requester);
        jsonObject.put("policyBasedRequest", this.isPolicyBasedRequest);
        jsonObject.put("reqMonitorFlow", this.isReqMonitorFlow);
        jsonObject.put("raisedRequestId", this.raisedRequestId);
        // Readers look this value up under the key exactly as it is spelled here.
        jsonObject.put("wfReqExectuionTime", this.wfReqExecutionTime);
        jsonObject.put("instantTaskSetArray", getInsantTaskJSONArray());
        jsonObject.put("successiveTaskSetArray", getSuccessiveTaskJSONArray());
        jsonObject.put("domainName", this.getDomainName());
        return jsonObject;
    }

    /**
     * Returns null, not an empty array, when the history list is empty or building it fails.
     */
    public JSONArray getRequestHistoryJSONArray(final Long loginId, final AdventNetResourceBundle rb) throws Exception {
        JSONArray history = null;
        try {
            // Uses the list form of the history, so each inner array is one time-ordered row of
            // serialized inputs.
            final ArrayList<ArrayList<AdmpInput>> historylist = this.getRequestHistory(loginId, rb);

            if (!historylist.isEmpty()) {
                history = new JSONArray();
                for (final ArrayList<AdmpInput> instant : historylist) {
                    final JSONArray instantObj = new JSONArray();
                    for (final AdmpInput admpInput : instant) {
                        instantObj.put(admpInput.serializeToJsonObject());
                    }
                    history.put(instantObj);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return history;
    }

    public JSONArray getInsantTaskJSONArray() throws Exception {

        final JSONArray instantTaskSetArray = new JSONArray();
        for (final WFTaskSet taskSet : instantTaskSetList) {
            // Setting requestMode here changes each set's state as a side effect of serializing.
            taskSet.setRequestMode(this.requestMode);
            instantTaskSetArray.put(taskSet.serializeToJsonObject());
        }
        return instantTaskSetArray;
    }

    public JSONArray getSuccessiveTaskJSONArray() throws Exception {

        // Successive sets are serialized as loaded, without requestMode being set on them.
        final JSONArray instantTaskSetArray = new JSONArray();
        for (final WFTaskSet taskSet : successiveTaskSetList) {
            instantTaskSetArray.put(taskSet.serializeToJsonObject());
        }
        return instantTaskSetArray;
    }

    public void setIsRejectedByAllTech(final Boolean isRejectedByAllTech) {
        this.isRejectedByAllTech = isRejectedByAllTech;
    }

    public Boolean getIsRejectedByAllTech() {
        return this.isRejectedByAllTech;
    }

    /**
     * Changes only the id used by later queries. Loaded fields and task lists stay as they are
     * until updateWFViewRequestBasicDetails rereads the header.
     */
    public void setRequestId(final Long requestId) {
        this.requestId = requestId;
    }

    public Long getRequestId() {
        return this.requestId;
    }

    public Long getRaisedRequestId() {
        return this.raisedRequestId;
    }

    public boolean isPolicyBasedRequest() {
        return this.isPolicyBasedRequest;
    }

    public boolean isReqMonitorFlow() {
        return this.isReqMonitorFlow;
    }

    public Long getRequestMode() {
        return this.requestMode;
    }

    public Integer getReportSubCategory() {
        return this.reportSubCategory;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPriorityText() {
        return priorityText;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public String getWfReqStatusText() {
        return this.wfReqStatusText;
    }

    public String getWfStatusText() {
        return this.wfStatusText;
    }

    public String getWfReqExecutionTime() {
        return this.wfReqExecutionTime;
    }

    /**
     * Empty by default. For access-certification requests it comes from the CAMPAIGN_DETAILS JSON.
     */
    public String getDomainName() {
        return this.domainName;
    }

    public Long getCreatedTime() {
        return this.createdTime;
    }

    public void setDomainName(final String domainName) {
        this.domainName = domainName;
    }

    /**
     * Null unless the request took the automation branch of setRequestDetails and its source row
     * was found.
     */
    public Long getAutomationId() {
        return automationId;
    }

    public String getAutomationName() {
        return automationName;
    }

    /**
     * 0 until a request row loads.
     */
    public Long getExpiryTime() {
        return expiryTime;
    }

    public Long getCampaignId() {
        return this.campaignId;
    }

    public String getCampaignName() {
        return this.campaignName;
    }

    public Long getwFProcessedCount() {
        return this.wFProcessedCount;
    }

    /**
     * Affects the next-step lookup for assignment history built after this call.
     */
    public void setwFProcessedCount(final Long wFProcessedCount) {
        this.wFProcessedCount = wFProcessedCount;
    }

    /**
     * Does not refresh wfStatusText. That happens later through setRequestStatus or
     * setWfReqStatusText.
     */
    public void setWorkflowStatus(final Integer workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public void setNextWorkflowStatus(final Integer nextWorkflowStatus) {
        this.nextWorkflowStatus = nextWorkflowStatus;
    }

    /**
     * Also refreshes wfReqStatusText, and through that setter wfStatusText, so workflowStatus
     * should be set before this call.
     */
    public void setRequestStatus(final Integer requestStatus) {
        this.requestStatus = requestStatus;
        this.setWfReqStatusText(WorkFlow.getWFRequestStatusText(requestStatus));
    }

    /**
     * Besides storing the given text, this recomputes wfStatusText from the current
     * workflowStatus.
     */
    public void setWfReqStatusText(final String wfReqStatusText) {
        this.wfReqStatusText = wfReqStatusText;
        this.setWfStatusText(WorkFlow.getWFStatusText(this.workflowStatus));
    }

    /**
     * Sets the text directly. The next setWfReqStatusText call replaces it with the text for
     * workflowStatus.
     */
    public void setWfStatusText(final String wfStatusText) {
        this.wfStatusText = wfStatusText;
    }

    public Long getWfRuleId() {
        return this.wfRuleId;
    }

    public Long getRequester() {
        return this.requester;
    }

    public Integer getWorkflowStatus() {
        return this.workflowStatus;
    }

    public Integer getNextWorkflowStatus() {
        return this.nextWorkflowStatus;
    }

    public Integer getRequestStatus() {
        return this.requestStatus;
    }

    /**
     * Task details come from the task map, so updateWFTaskDetails must run first or TASK_DETAILS
     * is empty. History is formatted with login id 1.
     */
    public JSONObject getRequestDetails(final AdventNetResourceBundle rb) {
        final JSONObject requestDetails = new JSONObject();
        try {
            // Iterates the field map, so tasks appear in Hashtable order, not task-set order.
            final Hashtable<Long, WFTask> taskDetails = this.getTaskDetails();
            final JSONArray taskList = new JSONArray();
            for (final Long key: taskDetails.keySet()) {
                final WFTask task = taskDetails.get(key);
                // setReportId is called on each task before its details are serialized.
                task.setReportId();
                taskList.put(task.getTaskDetails(rb));
            }
            requestDetails.put("REQUEST_DETAILS", this.serializeToJsonObject());
            requestDetails.put("TASK_DETAILS", taskList);
            requestDetails.put("HISTORY_DETAILS", getRequestHistoryJSONArray(1L, rb));
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return requestDetails;
    }

    /**
     * Affects only the commit and execute paths from now on. Successive sets that are already
     * loaded keep the flag they were given.
     */
    public void setIsCVCRequest(final Boolean isCVCRequest) {
        this.isCVCRequest = isCVCRequest;
    }

    /**
     * Ids of optional actions to run during commit. Actions 1, 2 and 3 run whatever this list
     * holds.
     */
    public void setAdditionalExecutionActions(final ArrayList<Long> selectedActionList) {
        this.selectedAdditionalActionList = selectedActionList;
    }

    /**
     * True when the request is still open although its workflow has reached the committed step.
     */
    public boolean isUnclosedCommittedRequest() {
        // Example: an open status with the committed workflow step gives true, while a closed
        // request at the committed step gives false.
        if (this.requestStatus == WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN && this.workflowStatus == WorkFlowUtil.WORKFLOW_STATUS_COMMITED) {
            return true;
        }
        return false;
    }

}
