/*
 * Runs as a scheduled task that fires due SLA escalations on workflow requests and then processes
 * expired access-certification requests. executeTask reads every WFRequestSLA row whose schedule
 * time has passed and, for each one, either runs the configured escalation action classes or
 * records why it skipped them. Audit rows and notification scheduling all go into one shared
 * DataObject, which is persisted once after the loop. Priority changes that actions left in the
 * shared addon JSON are applied in the same pass. Due rows are then deleted, and
 * checkForExpiredRequests runs on every call, even when the SLA phase throws.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaUtil;
import com.adventnet.sym.adsm.common.server.workflow.sla.WorkflowEscalation;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Task implementation whose executeTask the task engine calls on each scheduled run.
 */
public class WFSLATask implements Task {

    private static final Logger WF_LOGGER = Logger.getLogger("WFLogger");

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestSLA"));

            // Get all the scheduled SLA actions that need to be executed (SCHEDULE_TIME <= now)
            Criteria criteria = new Criteria(Column.getColumn("WFRequestSLA", "SCHEDULE_TIME"), System.currentTimeMillis(), 6);
            // All columns are selected, and each full row is later passed to addRequestSlaAudit.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            // Rows are processed in SCHEDULE_TIME order.
            query.addSortColumn(new SortColumn(Column.getColumn("WFRequestSLA", "SCHEDULE_TIME"), Boolean.TRUE));

            // One read returns all due rows, and the loop below works from this snapshot.
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // With no due rows nothing is written or deleted, but expired requests are still
            // checked below.
            if (!dataObj.isEmpty()) {
                JSONObject addonJson = new JSONObject();
                // Loaded once per run and maps each SLA ID to a table read for its slaName and
                // isEnabled entries.
                Hashtable<Long, Hashtable<String, Object>> slaIDsWithNameAndStatus = WFSlaUtil.getSlaIDsWithNameAndStatus();
                // Collects every audit row and notification schedule across the loop. It is stored
                // in addonJson, so each action class receives this same object.
                DataObject addRowDataObj = CommonUtil.getPersistence().constructDataObject();
                addonJson.put("dataObject", addRowDataObj);
                for (Iterator<?> it = dataObj.getRows("WFRequestSLA"); it.hasNext(); ) {
                    Row row = (Row) it.next();
                    Long requestId = (Long) row.get("REQUEST_ID");
                    Long slaID = (Long) row.get("SLA_ID");
                    // An SLA ID missing from the map yields an empty name rather than an error.
                    String slaName = slaIDsWithNameAndStatus.containsKey(slaID) ? (String) slaIDsWithNameAndStatus.get(slaID).get("slaName") : "";
                    int level = (int) row.get("LEVEL");
                    boolean isScheduledNotification = (boolean) row.get("IS_SCHEDULED_NOTIFICATION");
                    try {
                        // An SLA ID missing from the map falls back to an empty table, so it
                        // counts as disabled.
                        Boolean isEnabled = (Boolean) slaIDsWithNameAndStatus.getOrDefault(slaID, new Hashtable<>()).getOrDefault("isEnabled", false);
                        if (isEnabled) {
                            JSONObject infoJson = new JSONObject();
                            infoJson.put("slaName", slaName);
                            infoJson.put("wfStatus", row.get("WORKFLOW_STATUS"));
                            infoJson.put("nextWfStatus", row.get("NEXT_WORKFLOW_STATUS"));
                            infoJson.put("ruleId", row.get("RULE_ID"));
                            // additionalInfo is overwritten for each row, so an action sees only
                            // the current row's SLA details, while other keys in addonJson persist
                            // from row to row.
                            addonJson.put("additionalInfo", infoJson);

                            // Actions run only while the request status equals the open constant.
                            // Any other status is audited as cancelled in the else branch.
                            Integer requestStatus = WorkFlowUtil.getWorkflowRequestStatus(requestId);
                            if (requestStatus.equals(WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN)) {
                                long auditTime = System.currentTimeMillis();
                                // The code below looks up action IDs in this JSON as string keys
                                // "1" to "4". An empty object means the level has nothing to run.
                                JSONObject actionsInput = WFSlaHandler.getEscalationActionsInput(slaID, level);
                                // The continue skips both the notification scheduling and the
                                // success audit further down.
                                if (actionsInput.isEmpty()) {
                                    WFSlaHandler.addRequestSlaAudit(addRowDataObj, row, slaName, auditTime, 1);
                                    WF_LOGGER.log(Level.INFO, String.format("SLA execution actions cancelled due to SLA Level: %s is disabled. Request ID: %s, SLA Name: %s", level, requestId, slaName));
                                    continue;
                                }
                                // Check for Escalation Notify only - Escalation action which is executed at scheduled time interval.
                                if (isScheduledNotification) {
                                    // A scheduled notification row runs only the action with ID 4,
                                    // even when the level configures other actions.
                                    String className = WFSlaUtil.getSlaActionClassName(4);
                                    Class<?> actionClass = Class.forName(className);
                                    WorkflowEscalation slaActionClass = (WorkflowEscalation) actionClass.newInstance();
                                    slaActionClass.setActionInput(actionsInput.optJSONObject(String.valueOf(4)));
                                    slaActionClass.setAddonJson(addonJson);
                                    slaActionClass.setRequestId(requestId);
                                    slaActionClass.execute();
                                    WF_LOGGER.log(Level.INFO, String.format("Successfully notified the escalated SLA. Request ID: %s, SLA Name: %s, Escalation Level: %s", requestId, slaName, level));
                                } else {
                                    // Each configured action with an ID from 1 to 4 is loaded by
                                    // class name and run in ascending ID order. An exception from
                                    // any of them skips the remaining ones and jumps to the
                                    // per-row catch.
                                    for (int actionId = 1; actionId <= 4; actionId++) {
                                        if (actionsInput.has(String.valueOf(actionId))) {
                                            String className = WFSlaUtil.getSlaActionClassName(actionId);
                                            Class<?> actionClass = Class.forName(className);
                                            WorkflowEscalation slaActionClass = (WorkflowEscalation) actionClass.newInstance();
                                            slaActionClass.setActionInput(actionsInput.optJSONObject(String.valueOf(actionId)));
                                            slaActionClass.setAddonJson(addonJson);
                                            slaActionClass.setRequestId(requestId);
                                            slaActionClass.execute();
                                        }
                                    }
                                    WF_LOGGER.log(Level.INFO, String.format("Successfully executed the SLA actions. Request ID: %s, SLA Name: %s, Escalation Level: %s", requestId, slaName, level));
                                }
                                // scheduleNextNotification is called with the shared DataObject
                                // whenever the level configures action 4, for both the scheduled
                                // and the regular path.
                                if (actionsInput.has(String.valueOf(4))) {
                                    WFSlaHandler.scheduleNextNotification(addRowDataObj, requestId, slaID, level);
                                }
                                // The success audit uses the time captured before the actions ran,
                                // with code 0. The cancelled paths pass 1 and the failure path
                                // passes 2.
                                WFSlaHandler.addRequestSlaAudit(addRowDataObj, row, slaName, auditTime, 0);
                            } else {
                                WFSlaHandler.addRequestSlaAudit(addRowDataObj, row, slaName, System.currentTimeMillis(), 1);
                                WF_LOGGER.log(Level.INFO, String.format("SLA execution actions cancelled due to request status=%s. Request ID: %s, SLA Name: %s, Escalation Level: %s", requestStatus, requestId, slaName, level));
                            }
                        } else {
                            WFSlaHandler.addRequestSlaAudit(addRowDataObj, row, slaName, System.currentTimeMillis(), 1);
                            WF_LOGGER.log(Level.INFO, String.format("SLA execution actions cancelled due to the SLA is disabled. Request ID: %s, SLA Name: %s, Escalation Level: %s", requestId, slaName, level));
                        }
                    } catch (Exception e) {
                        // A failure affects only this row: it is audited with code 2 and the loop
                        // moves on to the next due row.
                        e.printStackTrace();
                        WFSlaHandler.addRequestSlaAudit(addRowDataObj, row, slaName, System.currentTimeMillis(), 2);
                        WF_LOGGER.log(Level.INFO, String.format("SLA execution actions failed due to some error occurred during SLA action execution. Request ID: %s, SLA Name: %s, Escalation Level: %s", requestId, slaName, level));
                    }
                }
                // Nothing in this class writes priorityChange. It is read once after all rows, so
                // changes from every action go out together; it is null and skipped when no action
                // set it.
                bulkUpdatePriority(addonJson.optJSONObject("priorityChange"));
                // Audit rows are saved before the due rows are removed. If add throws, the delete
                // is skipped and the same rows are selected again on the next run.
                CommonUtil.getPersistence().add(addRowDataObj);
                // Reuses the query's criteria, so the deleted rows are those due at the timestamp
                // taken at the start. This includes rows that were skipped or failed.
                CommonUtil.getPersistence().delete(criteria);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This call sits outside the outer try, so expired requests are handled even when the SLA
        // phase fails.
        checkForExpiredRequests();
    }

    /**
     * Empty, so a run already inside executeTask is not interrupted by this method.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * Selects access-certification requests whose expiry time has passed, filtered on workflow
     * status against the committed, expired, canceled and closed constants. Each one is passed
     * through ACCUtil.processExpiredRequests and counted in the feature tracker.
     */
    private void checkForExpiredRequests() {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMRequests"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMRequests", "REQUESTER"));
            // Uses the same comparator as the SLA query above, picking requests whose EXPIRY_TIME
            // is not after now.
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "EXPIRY_TIME"), System.currentTimeMillis(), 6);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"), new Integer[]{WorkFlowUtil.WORKFLOW_STATUS_COMMITED,
                WorkFlowUtil.WORKFLOW_STATUS_EXPIRED, WorkFlowUtil.WORKFLOW_STATUS_CANCELED, WorkFlowUtil.WORKFLOW_STATUS_CLOSED}, 9));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE, 0));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("ADSMRequests");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long requestId = (Long) row.get("REQUEST_ID");
                Long loginId = (Long) row.get("REQUESTER");
                // Each request is loaded into a WFViewRequest with the shared resource bundle. An
                // exception here or in processExpiredRequests ends the whole loop, leaving later
                // requests for the next run.
                WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
                ACCUtil.processExpiredRequests(wfViewRequest, rb);
                // Tracker failures are caught on their own, so they do not stop the remaining
                // expired requests; each request adds 1 for its requester's login ID.
                try {
                    ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.EXPIRED_CAMPAIGN_REQUESTS, METrackerConstantsUtil.REQUESTS_CREATED, 1L, loginId, false, false);
                } catch (Exception ex) {
                    WF_LOGGER.log(Level.INFO, "Exception occured in ME Tracker");
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects priority IDs as keys and JSON arrays of request IDs as values, and builds one update
     * per priority. For example, {"2":[101,102]} sets PRIORITY to 2 on requests 101 and 102.
     */
    private void bulkUpdatePriority(JSONObject priorityJson) {
        if(priorityJson != null) {
            try {
                List<UpdateQuery> queryList = new ArrayList<>();
                for(String priorityId : priorityJson.keySet()) {
                    UpdateQuery query = new UpdateQueryImpl("ADSMRequests");
                    // The JSON array is turned into an Object array of request IDs for the
                    // criteria.
                    query.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), priorityJson.getJSONArray(priorityId).toList().toArray(), 8));
                    query.setUpdateColumn("PRIORITY", Integer.valueOf(priorityId));
                    queryList.add(query);
                }
                // All updates are sent in one call after the loop. A non-numeric key makes
                // Integer.valueOf throw first, so no update is applied.
                DataAccess.update(queryList);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
