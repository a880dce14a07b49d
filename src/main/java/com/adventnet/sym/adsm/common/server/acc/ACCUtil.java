/*
 * Static helpers that read, build, update and delete campaign data in the access certification
 * details table and the tables linked to it by CAMPAIGN_ID or SCHEDULE_ID: entitlement mappings,
 * certifiers, object details and the request history. Most lookups follow one pattern: build a
 * Criteria on one column, fetch a DataObject through CommonUtil's persistence, and copy a few
 * columns into a Long, JSONObject or list. Every method catches its own exceptions, prints them
 * and returns its default value, so callers get null, -1, 0, an empty string or an empty JSON
 * instead of an exception. Several flows chain these helpers: getACCampaignDO feeds ACCObject,
 * which then drives request expiry, certifier assignment, history rendering and report-input
 * building. A few methods use RelationalAPI connections directly and close them in finally blocks.
 */
package com.adventnet.sym.adsm.common.server.acc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.charts.DonutChart;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.HistoryRetentionUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACCUtil
{
    /**
     * Shared logger; of the methods here, only the history clean-up writes to it, while the others
     * print stack traces and messages to the console.
     */
    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Looks up the campaign row whose SCHEDULE_ID equals the argument and returns the CAMPAIGN_ID
     * of the first such row. Any failure in the lookup, including reading a row that is not there,
     * is printed and leaves the result null, so callers must handle null.
     */
    public static Long getCampaignId(Long sheduleId)
    {
        Long campaignId = null;
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "SCHEDULE_ID"), sheduleId, QueryConstants.EQUAL));
            campaignId = (Long) dataObj.getFirstRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE).get("CAMPAIGN_ID");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return campaignId;
    }
    
    /**
     * Returns the campaign snapshot stored as JSON text in the CAMPAIGN_DETAILS column of the
     * history row for the given request. When no row matches, or the text cannot be parsed, an
     * empty JSONObject is returned instead of null.
     */
    public static JSONObject getCampaignDetails(Long requestId)
    {
        try
        {
            SelectQuery reqDetailsQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_REQUESTS_HISTORY));
            // Selecting every column keeps the whole history row in the DataObject, including
            // CAMPAIGN_DETAILS read below.
            reqDetailsQuery.addSelectColumn(Column.getColumn(null,"*"));
            reqDetailsQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(reqDetailsQuery);
            if(!dataObject.isEmpty())
            {
                Row accReqRow = dataObject.getRow(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
                return new JSONObject((String) accReqRow.get("CAMPAIGN_DETAILS"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new JSONObject();
    }
    
    /**
     * Collects the ENTITLEMENT_ACTION_ID of every entitlement mapping row for the campaign, in the
     * order the DataObject yields them. Duplicate action ids are kept, and an unknown campaign or
     * a failed query gives an empty list.
     */
    public static ArrayList<Long> getRequestActions(Long campaignId)
    {
        ArrayList<Long> actionIds = new ArrayList<>();
        try
        {
           Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL);
           DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, criteria);
           Iterator itr = dataObject.getRows(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE);
           while (itr.hasNext())
           {
               Row row = (Row) itr.next();
               actionIds.add((Long) row.get("ENTITLEMENT_ACTION_ID"));
           }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return actionIds;
    }
    
    /**
     * Reads the five certification option columns for the campaign row or rows whose column named
     * by columnName equals uniqId, so the same method serves lookups by CAMPAIGN_ID, SCHEDULE_ID
     * or any other key column. If several rows match, each later row overwrites the keys set by
     * the earlier one. With no match the JSON stays empty.
     */
    public static JSONObject getACCSettings(Long uniqId, String columnName)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // These names double as the select columns and the JSON keys, so adding an option here
            // adds it to both the query and the result.
            String[] selectedColumns = new String[] {"COMMENTS_ON_CERTIFY", "COMMENTS_ON_REVOKE", "ALLOW_REASSIGNMENT", "ALLOW_BULK_CERTIFICATION", "PREVENT_SELF_CERTIFICATION"};
            SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE));
            query.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, columnName), uniqId, QueryConstants.EQUAL));
            // CAMPAIGN_ID is selected along with the options, but it is not copied into the
            // returned JSON.
            query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"));
            for(int index = 0; index < selectedColumns.length; index++)
            {
                query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, selectedColumns[index]));
            }
            // This query runs through getPersistenceNT, whereas the other lookups in this class
            // use getPersistence.
            DataObject dataObject = CommonUtil.getPersistenceNT().get(query);
            Iterator itr = dataObject.getRows(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                for(int index = 0; index < selectedColumns.length; index++)
                {
                    jsonObject.put(selectedColumns[index], row.get(selectedColumns[index]));
                }
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        return jsonObject;
    }
    
     
    /**
     * Returns the campaign's CLOSING_ACTION and its creator, exposed under the key CAMPAIGN_OWNER.
     * If no campaign row is found, or the lookup fails, the JSON is returned empty.
     */
    public static JSONObject getCampaignClosingDetails(Long campaignId)
    {
        JSONObject closingDetails = new JSONObject();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL);
            Row row = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, criteria).getRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
            if(row != null)
            {
                closingDetails.put("CLOSING_ACTION", row.get("CLOSING_ACTION"));
                closingDetails.put("CAMPAIGN_OWNER", row.get("CREATED_BY"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return closingDetails;    
    }

    /**
     * Builds a one-entry JSON object that maps the certifier's id (as a string) to a display name.
     * For the HDT certifier type, the id is the certifier login and the name comes from
     * HelpdeskUtil. For any other type, the id is the certification rule and the name is that
     * rule's RULE_NAME. For example, rule 12 named R gives {"12": R}.
     */
    public static JSONObject getCertifierSelectionDetails(ACCObject accObject)
    {
        JSONObject selectedCertifier = new JSONObject();
        Integer certifierType = accObject.getCertifierType();
        try
        {
            if(ACCConstants.HDT_CERTIFIER.equals(certifierType))
            {
                Long loginId = accObject.getCertifierId();
                selectedCertifier.put(String.valueOf(loginId), HelpdeskUtil.getName(loginId));
            }
            else
            {
                Long ruleId = accObject.getCertificationRuleId();
                Properties properties = WFRuleHandler.getRuleDetails(ruleId);
                selectedCertifier.put(String.valueOf(ruleId), properties.get("RULE_NAME"));
            }
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
        return selectedCertifier;
    }

    /**
     * Returns a list of scheduler detail tables for the campaign rows attached to the given
     * schedule. The campaign's CAMPAIGN_NAME is exposed as SCHEDULER_NAME, and SCHEDULE_ID is
     * stored as a string. A null schedule id, or no matching row, yields an empty list.
     */
    public static ArrayList getACCDetails(Long schedule_id)
    {
        ArrayList ScedulerDetails = new ArrayList();
        try
        {
            Hashtable Schedulers = new Hashtable();
            if (schedule_id != null)
            {
                Column col = Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "SCHEDULE_ID");
                Criteria crit = new Criteria(col, schedule_id, QueryConstants.EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, crit);
                if (!dataObj.isEmpty())
                {
                    Iterator it = dataObj.getRows(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
                    while (it.hasNext())
                    {
                        Row r = (Row) it.next();
                        Schedulers.put("SCHEDULE_ID", r.get("SCHEDULE_ID").toString());
                        Schedulers.put("DOMAIN_NAME", r.get("DOMAIN_NAME"));
                        Schedulers.put("DESCRIPTION", r.get("DESCRIPTION"));
                        Schedulers.put("SCHEDULER_NAME", r.get("CAMPAIGN_NAME"));
                        Schedulers.put("TIME_SUMMARY", r.get("TIME_SUMMARY"));
                        Schedulers.put("CUSTOM_SCHEDULER", r.get("CUSTOM_SCHEDULER"));
                        ScedulerDetails.add(Schedulers);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ScedulerDetails;
    }

    /**
     * Returns the ACTION_CLASS_NAME configured for an entitlement action. When no action row
     * matches, or the lookup fails, the result is an empty string rather than null.
     */
    public static String getEntitlementClass(Long entitlementActionId)
    {
        String className = "";
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, "ENTITLEMENT_ACTION_ID"), entitlementActionId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, criteria);
            if (!dataObject.isEmpty())
            {
                Row row = dataObject.getRow(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE);
                className = (String) row.get("ACTION_CLASS_NAME");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return className;
    }

    /**
     * Loads a campaign together with its related rows in one query. The joins bring in entitlement
     * mappings and, through them, their inputs and action definitions, plus the certifiers, object
     * details, the request sub-category matched by OBJECT_TYPE, and the scheduled report mappings
     * for the campaign's schedule. ACCObject is built from this DataObject throughout the class.
     * The result is null if the query fails.
     */
    public static DataObject getACCampaignDO(Long campaignId)
    {
        DataObject dataObject = null;
        try
        {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, new String[]{"CAMPAIGN_ID"}, new String[]{"CAMPAIGN_ID"}, 1));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, ACCConstants.ADSM_ACCESS_CERTIFIERS_TABLE, new String[]{"CAMPAIGN_ID"}, new String[]{"CAMPAIGN_ID"}, 1));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, ACCConstants.ADSM_ACC_OBJECT_DETAILS_TABLE, new String[]{"CAMPAIGN_ID"}, new String[]{"CAMPAIGN_ID"}, 1));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, new String[]{"ENTITLEMENT_MAPPING_ID"}, new String[]{"ENTITLEMENT_MAPPING_ID"}, 1));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, new String[]{"ENTITLEMENT_ACTION_ID"}, new String[]{"ENTITLEMENT_ACTION_ID"}, 1));
            // The campaign's OBJECT_TYPE is matched against SUB_CATEGORY, not against an id
            // column.
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "ADSMRequestSubCategory", new String[]{"OBJECT_TYPE"}, new String[]{"SUB_CATEGORY"}, 1));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "ADSMScheduleReportsMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn(null,"*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL));
            dataObject = CommonUtil.getPersistence().get(selectQuery);        
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Reverse of getCampaignId: returns the SCHEDULE_ID of the first campaign row with the given
     * CAMPAIGN_ID, or null when the lookup throws.
     */
    public static Long getScheduleIdForCampaign(Long campaignId)
    {
        Long scheduleId = null;
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL));
            scheduleId = (Long) dataObj.getFirstRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE).get("SCHEDULE_ID");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return scheduleId;
    }

    /**
     * Returns the campaign that uses the given SLA; when several campaigns share it, only the
     * first row's id is returned.
     */
    public static Long getCampaignIdForSla(Long slaId)
    {
        // -1 : No Sla is applied to any access certification
        Long campaignId = -1L;
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "SLA_ID"), slaId, QueryConstants.EQUAL));
            if (!dataObj.isEmpty())
            {
                campaignId = (Long) dataObj.getFirstRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE).get("CAMPAIGN_ID");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return campaignId;
    }

    /**
     * A history row counts as open while its END_TIME is null. This method returns the REQUEST_ID
     * of the first open row for the campaign, or -1 when there is none or the query fails.
     */
    public static Long getCurrentACCOpenRequest(Long campaignId)
    {
        Long requestId = -1L;
        try
        {
            Criteria crit = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "END_TIME"), null, QueryConstants.EQUAL));
            DataObject dataObj = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, crit);
            if (!dataObj.isEmpty())
            {
                Row row = dataObj.getFirstRow(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
                requestId = (Long) row.get("REQUEST_ID");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return requestId;
    }

    /**
     * Expires a campaign request and then notifies people. The workflow is first moved to the
     * expired status, acting as the campaign creator. Only if that succeeds does the method stamp
     * the history row, look up the rule's templates for the expired status, and start an
     * email-style notification and a push notification to the requester. Any failure is printed
     * and the method returns normally.
     */
    public static void processExpiredRequests(WFViewRequest wfViewRequest, AdventNetResourceBundle rb)
    {
        try
        {
            Long requestId = wfViewRequest.getRequestId();
            Long campaignId = wfViewRequest.getCampaignId();
            DataObject accDO = ACCUtil.getACCampaignDO(campaignId);
            ACCObject accObject = new ACCObject(accDO, rb);

            // Everything after this point depends on this call returning true, so a request that
            // cannot be expired produces no history update and no notifications.
            if (WorkFlow.modifyRequestWorkflow(wfViewRequest, accObject.getCreatedBy(), rb.getString("admp.workflow.request_expired_comments"), WorkFlowUtil.WORKFLOW_STATUS_EXPIRED, WorkFlowUtil.WORKFLOW_REQUEST_STAUS_EXPIRED))
            {
                // The history update has its own try block, so a failure there is printed but the
                // notifications below are still sent.
                try
                {
                    DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ACC_RAISED_ID"), wfViewRequest.getRaisedRequestId(), QueryConstants.EQUAL));
                    Row accReqRow = dataObject.getFirstRow(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
                    accReqRow.set("END_TIME", System.currentTimeMillis());
                    accReqRow.set("STATUS_MESSAGE", rb.getString("admp.workflow.view_request.status.expired_desc"));
                    dataObject.updateRow(accReqRow);
                    CommonUtil.getPersistence().update(dataObject);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                Integer statusId = wfViewRequest.getWorkflowStatus();
                BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId());
                // Asks the business workflow rule for the element that follows the current status
                // and processed count; the push notification below is tagged with this value.
                int currentWorkFlow = businessWorkflowRule.getNextElement(statusId, wfViewRequest.getwFProcessedCount());
                WFAssignToRule ruledetails = new WFAssignToRule(wfViewRequest.getWfRuleId(), rb);
                // The rule's result data must be initialised before its notification template ids
                // can be read.
                ruledetails.initRuleResultData(true);
                Long[] expiredNotificationTemplateIds = ruledetails.getNotificationTemplateIdList((long) WorkFlowUtil.WORKFLOW_REQUEST_STAUS_EXPIRED);
                ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
                // A rule with no templates for the expired status returns null here, and the
                // trigger is then given an empty template list.
                if (expiredNotificationTemplateIds != null)
                {
                    for (Long notificationTemplateId : expiredNotificationTemplateIds)
                    {
                        JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                        NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                        associatedTemplates.add(notificationTemplate);
                    }
                }
                NotificationMacro macro = new WFNotificationMacro();
                // The macro map identifies the request, the workflow status it had as the trigger,
                // and the expired status, so the templates can be filled in for this request.
                Hashtable macroDetailsMap = new Hashtable();
                macroDetailsMap.put("requestId", requestId);
                macroDetailsMap.put("triggerId", Long.valueOf(wfViewRequest.getWorkflowStatus()));
                macroDetailsMap.put("adsmWorkFlowStatusID", Long.valueOf(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_EXPIRED));
                macro.init(macroDetailsMap);
                NotificationTrigger trigger = new NotificationTrigger(accObject.getDomainName(), rb, wfViewRequest.getRequester(), macro, "Workflow", accObject.getCampaignName());
                trigger.setNotificationTemplates(associatedTemplates);
                trigger.start();
                new PushNotificationTrigger(wfViewRequest.getRequester(), (long) currentWorkFlow, requestId, new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes the history rows of open requests raised by campaigns in the given domain, and then
     * deletes every campaign row of that domain. The two steps are in separate try blocks, so the
     * campaign rows are still deleted even if the history step fails.
     */
    public static void deleteACCAndRequestDetails(String domainName) 
    {
        ArrayList<Long> accRaisedList = new ArrayList<Long>();
        System.out.println("Going to delete the delete Access certification campaign And RequestDetails which created by the domainName " + domainName);
        SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_REQUESTS_HISTORY));
        // Both joins use the same join type, so only history rows that have both a matching
        // request and a matching campaign are picked up by the domain and status criteria.
        query.addJoin(new Join(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ADSMRequests", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
        query.addJoin(new Join(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, new String[]{"CAMPAIGN_ID"}, new String[]{"CAMPAIGN_ID"}, 2));

        Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "DOMAIN_NAME"), (Object) domainName, QueryConstants.EQUAL);
        // Only requests whose status is open are selected; history rows of requests in any other
        // status are not part of this selection.
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "STATUS"), WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ACC_RAISED_ID"));
        try 
        {
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObj.getRows(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                accRaisedList.add((Long) (row.get("ACC_RAISED_ID")));
            }

            System.out.println("Going to delete the ACC and its associated request details " + accRaisedList);
            Criteria crit = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ACC_RAISED_ID"), accRaisedList.toArray(), QueryConstants.IN);
            // Deletion goes by Criteria on ACC_RAISED_ID, so exactly the history rows collected
            // above are removed.
            CommonUtil.getPersistence().delete(crit);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            System.out.println("Deleted the ACC now ");
            Criteria crit = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "DOMAIN_NAME"), (Object) domainName, QueryConstants.EQUAL);
            // Removes every campaign row whose DOMAIN_NAME equals the argument.
            CommonUtil.getPersistence().delete(crit);
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
    }

    /**
     * Builds a donut chart configuration from per-status percentages and counts. The Revoked,
     * Pending and Approved values are read under the local names high, medium and low. The points
     * are added in the order Approved, Revoked, Pending, each labelled with its localized name, a
     * line break and its count. Missing percentages become 0 through Math.round(NaN), and missing
     * counts become 0 through optLong. The total is shown as HTML in the chart title.
     */
    public static JSONObject getStatusChartSumamry(JSONObject overallStats,JSONObject levelCounts,int totalcount,AdventNetResourceBundle rb)
    {
        DonutChart summaryChart = new DonutChart();
        // For example, Revoked 33.33 rounds to 33, and 66.67 rounds to 67; the rounded values can
        // therefore add up to 99 or 101.
        Long highPer = (Math.round(overallStats.optDouble("Revoked")));
        Long mediumPer = (Math.round(overallStats.optDouble("Pending")));
        Long lowPer = (Math.round(overallStats.optDouble("Approved")));
        Long highCount = levelCounts.optLong("Revoked");
        Long mediumCount = levelCounts.optLong("Pending");
        Long lowCount = levelCounts.optLong("Approved");
        Properties chartCuztomization = new Properties();

        // The three colours are given in the same order as the data points added below.
        JSONArray colorPalette = new JSONArray();
        colorPalette.put("#00d088");
        colorPalette.put("#ed5566");
        colorPalette.put("#efbe4c");
        chartCuztomization.put("colors", colorPalette);
        chartCuztomization.put("showLegend", true);
        chartCuztomization.put("series", true);
        
        Properties plotOptions = new Properties();
        // These two percentages are passed as the plot's center setting.
        JSONArray center = new JSONArray();
        center.put("10%");
        center.put("30%");

        JSONObject dataLabels =  new JSONObject();
        dataLabels.put("enabled", false);

        plotOptions.put("showInLegend", true);
        plotOptions.put("center", center);
        plotOptions.put("dataLabels", dataLabels);
        chartCuztomization.put("plotOptions", plotOptions);
        
        Properties chart = new Properties();
        chart.put("width", 390);
        chart.put("height", 120);
        chartCuztomization.put("chart", chart);
        
        Properties legend = new Properties();
        legend.put("layout", "horizontal");
        legend.put("itemMarginTop", 7);
        legend.put("itemMarginBottom", 7);
        legend.put("useHTML", true);
        legend.put("floating", true);
        legend.put("x", -20);
        legend.put("y",2);

        
        Properties title = new Properties();
        // The title is rendered with useHTML, so the CSS classes in this div style the total count
        // that appears inside the chart.
        title.put("text", "<div class='admp-fc-black admp-fs-13 admp-thin-bold admp-align-center admp-lh-16 admp-ml-5'>" + totalcount);
        title.put("align", "center");
        title.put("verticalAlign", "middle");
        title.put("useHTML", true);
        title.put("x", -143);
        title.put("y", -3);
        
        
        JSONObject itemStyle =  new JSONObject();
        itemStyle.put("fontWeight", "normal");
        itemStyle.put("fontSize", "11px");
        itemStyle.put("fontFamily", "verdana");

        legend.put("itemStyle", itemStyle);
        chartCuztomization.put("legend", legend);
        chartCuztomization.put("title", title);
       
        
        // The customisation is applied first, and the configuration is read only after
        // fillChartData has added the data series.
        summaryChart.customizeChart(chartCuztomization, rb);
        

        Properties chartData = new Properties();

        chartData.put("name", "Percentage");
        // An innerSize below the full size is what turns the pie into a ring.
        chartData.put("innerSize", "60%"); // for donuts
        chartData.put("size", "80%");
        chartData.put("colorByPoint", true);

        Properties dataPoints = new Properties();
        ArrayList keys = new ArrayList();
        ArrayList values = new ArrayList();

        keys.add(rb.getString("admp.auto.acc_wf_request_approve_action") + "<br>" + lowCount);
        values.add(lowPer);

        keys.add(rb.getString("admp.auto.acc_wf_request_revoke_action") + "<br>" +  highCount);
        values.add(highPer);

        keys.add(rb.getString("admp.workflow.pending_certification_status") + "<br>" + mediumCount);
        values.add(mediumPer);

        dataPoints.put("keys", keys);
        dataPoints.put("values", values);
        chartData.put("data", dataPoints);

        summaryChart.fillChartData(chartData,rb);
        JSONObject chartConfig = summaryChart.getChartConfig();
        return chartConfig;
    }


/**
 * Builds the history view for a campaign. Request history rows are read newest first. Each row is
 * turned into a map with times, a localized summary, the campaign snapshot, the certifier, and one
 * donut chart per workflow task. Consecutive rows that share a start date are then grouped as
 * {date, data}. The raw connection and data set are closed in the finally block whether or not an
 * exception occurs.
 */
public static ArrayList getAccHistoryDetails(Long campaignId, Long loginId, AdventNetResourceBundle rb)
    {
        ArrayList historyData = new ArrayList();
    ArrayList rawData = new ArrayList();
    ArrayList data = new ArrayList();
    DataSet dataset = null;
    Connection connection = null;
    try {
    SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_REQUESTS_HISTORY));
    query.addJoin(new Join(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ADSMRequests", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
    // The sort is descending on START_TIME, so the newest requests come first, and the date
    // grouping below sees all rows of one date next to each other.
    query.addSortColumn(new SortColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "START_TIME"), false));
    query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "STATUS_MESSAGE"));
    query.addSelectColumn(Column.getColumn("ADSMRequests", "STATUS"));
    query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "START_TIME"));
    query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "END_TIME"));
    query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "REQUEST_ID"));
    query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "CAMPAIGN_DETAILS"));
    query.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL));
    RelationalAPI relationalAPI = RelationalAPI.getInstance();
    connection = relationalAPI.getConnection();
    dataset = relationalAPI.executeQuery(query, connection);
        HashMap history = new HashMap();
        while(dataset.next())
        {
           HashMap rowData = new HashMap();
           Long startTime = dataset.getAsLong("START_TIME");
           // The formatted timestamp is expected to hold the date, then a space, then the time;
           // the split below relies on that layout.
           String startTimeStamp = DateTimeUtil.getDateFormat(loginId).format(new Date(startTime));
           // A missing or zero start time shows "-", and no startDate is set for that row.
           if(startTime == null || startTime.equals(0L))
           {
               rowData.put("startTime", "-");
           }
           else
           {
               rowData.put("startTime", startTimeStamp.split(" ")[1]);
               rowData.put("startDate", startTimeStamp.split(" ")[0]);
           }
           Long endTime = dataset.getAsLong("END_TIME");
           if(endTime == null || endTime.equals(0L))
           {
               rowData.put("endTime", "-");
           }
           else
           {
              rowData.put("endTime", DateTimeUtil.getDateFormat(loginId).format(new Date(endTime)));
           }

           // A stored STATUS_MESSAGE is treated as a resource key and takes priority. Without one,
           // request status 1 or 2 maps to a fixed label, and any other status leaves the summary
           // empty.
           String summary = "";
           if(dataset.getAsString("STATUS_MESSAGE") != null)
           {
              summary = rb.getString(dataset.getAsString("STATUS_MESSAGE"));
           }
           else if(dataset.getAsString("STATUS") != null)
           {
               Integer requestStatus = Integer.parseInt(dataset.getAsString("STATUS"));
               if(requestStatus == 1)
               {
                   summary = rb.getString("admp.common.text.workflow.successive_task.status.yet_to_be_executed");
               }
               else if(requestStatus == 2)
               {
                   summary = rb.getString("admp.workflow.view_request.workflow_status.committed");
               }   
           }
           rowData.put("summary", summary);

           JSONObject campaignDetails = new JSONObject(dataset.getAsString("CAMPAIGN_DETAILS"));
           String createdBy = campaignDetails.optString("CreatedBy");
           // The creator is read from CreatedBy and falls back to CREATED_BY when that key is
           // empty, so snapshots written under either key give the same TechName.
           if(createdBy.isEmpty())
           {
               createdBy = campaignDetails.optString("CREATED_BY");
           }
           campaignDetails.put("TechName", createdBy);
           rowData.put("campaignDetails", campaignDetails);
           // The campaign DataObject is reloaded for every history row, even though campaignId
           // does not change inside the loop.
           DataObject accDO = getACCampaignDO(campaignId);
           ACCObject accObject = new ACCObject(accDO, rb);
           rowData.put("certifierDetails", getCertifierSelectionDetails(accObject));
           rowData.put("requestId", dataset.getAsString("REQUEST_ID"));
           Long requestId = dataset.getAsLong("REQUEST_ID");

           // A REQUEST_ID of 0 marks a history row that has no request to drill into, so the
           // more-details link is turned off for it.
           rowData.put("showMoreDetails", !requestId.equals(0L));

           WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
           ArrayList<WFTaskSet> wfTaskSetList = wfviRequest.getInstantTaskSetList();
           ArrayList entitlementList = new ArrayList();
           for(WFTaskSet wfTaskSet: wfTaskSetList)
           {
               for(WFTask workFlowTask: wfTaskSet.getAdmpTaskList())
               {
                    HashMap requestTask = new HashMap();
                    HashMap<String, Integer> accObjectStatus = new HashMap<String, Integer>();
                    // Each task's counts map has status names as keys and object counts as values;
                    // these become both the chart counts and the base for the percentages.
                    accObjectStatus = WFRequestUtil.getCertificationDetailsCount(loginId, false, "", workFlowTask);
                    JSONObject accObjectStatusObject = new JSONObject(accObjectStatus);
                    requestTask.put("inputList", workFlowTask.getAdmpInputJSONArray().get(0));
                    requestTask.put("chartName", workFlowTask.getReqActionName());
                    int total = 0;
                    for(Map.Entry<String, Integer> entry: accObjectStatus.entrySet())
                    {
                        total +=entry.getValue();
                    }

                    JSONObject levelperc = new JSONObject();
                    Iterator<String> keys = accObjectStatusObject.keys();
                    // The total != 0 check prevents division by zero; when the total is 0,
                    // levelperc stays empty and the chart shows zeros. For example, Approved 3,
                    // Revoked 1 and Pending 0 give 75.0, 25.0 and 0.0.
                    while(keys.hasNext() && total != 0)
                    {
                        String key = keys.next();
                        Long counts =  accObjectStatusObject.optLong(key);
                        Double perc = (counts / (double) total) * 100;
                        levelperc.put(key,perc);

                    }

                    JSONObject objectSummaryChart = getStatusChartSumamry(levelperc,accObjectStatusObject,total,rb);
                    requestTask.put("objectSummaryChart", objectSummaryChart);
                    entitlementList.add(requestTask);
               }
           }

           rowData.put("entitlementList", entitlementList);
           rawData.add(rowData);
        }
        // Groups rows into date buckets. For example, start dates D1, D1, D2 give [{date D1, data
        // [r1, r2]}, {date D2, data [r3]}]. A new bucket starts whenever the date changes, and the
        // last bucket is added when the iterator runs out.
        Iterator I = rawData.iterator();
        String currentDate ="";
        String previousDate ="";

        while(I.hasNext())
        {
          HashMap next = (HashMap)I.next();
          currentDate = next.get("startDate").toString();
          // On the first row, previousDate is seeded from the row itself, so that row goes into
          // the first bucket.
          if(previousDate.equals(""))
          {
             previousDate = currentDate;
          }
          if(previousDate.equals(currentDate))
          {
              history.put("date", previousDate);
              historyData.add(next);
              history.put("data",historyData);
              previousDate = currentDate;
          }
          else
          {
              previousDate = currentDate;
              // The finished bucket is stored before fresh history and historyData objects are
              // created, so earlier buckets are not changed by later rows.
              data.add(history);
              history = new HashMap();
              historyData = new ArrayList();
              history.put("date" , previousDate);
              historyData.add(next);
              history.put("data",historyData);
          }
          if(!I.hasNext())
              data.add(history);
        }

    }
    catch(Exception e)
    {
         e.printStackTrace();
    }
    finally
    {
        DBUtil.closeDataSetAndConnection(dataset, connection);
    }
    return data;
    }

    /**
     * Collects the campaign's selected reports and their column filters into one JSON object. For
     * each report, its id, its localized name and its serialized filter configuration for the
     * campaign's schedule are added. The JSON is then passed to
     * ReportInputUtil.fillInputComponentsData so that the input components can be filled in. An
     * exception at any step returns whatever has been built up to that point.
     */
    public static JSONObject getReportInputDetails(ACCObject accObject, Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject retJson = new JSONObject();
        try
        {

            JSONArray selectedReportsDetail = new JSONArray();
            JSONArray selectedReportIds = new JSONArray();
            JSONArray selectedReportNames = new JSONArray();
            String reportName;
            /*To get report details which maps to specific schedule*/
            ArrayList selReports = accObject.getReportIDS();
            for (Object reports : selReports)
            {
                Hashtable report = (Hashtable) reports;

                // Each selected report entry is a Hashtable whose report_id holds an Integer; any
                // other type would make this cast throw.
                Integer reportID = (Integer) report.get("report_id");
                // List of selected report IDs
                selectedReportIds.put(reportID);
                //To get Report Name
                DataObject obj = ReportHandler.getReportDetails(reportID);
                Row r = obj.getFirstRow("ADSMReports");
                reportName = rb.getString((String) r.get("REPORT_NAME"));
                // List of selected report names
                selectedReportNames.put(reportName);

                /*To get the filter details w.r.to report*/
                ReportFilterConfig rfConfig = new ReportFilterConfig();
                rfConfig.setRb(rb);
                // The filter configuration is loaded for this report as saved under the campaign's
                // schedule, for the given login.
                rfConfig.init(reportID, accObject.getScheduleId(), loginId);
                JSONObject rfConfigJson = rfConfig.serializeToJsonObject();

                if (rfConfigJson.has("columnFilterList"))
                {
                    JSONArray cfJsonArray = rfConfigJson.getJSONArray("columnFilterList");
                    for (int i = 0; i < cfJsonArray.length(); i++)
                    {
                        JSONObject curObj = cfJsonArray.getJSONObject(i);
                        curObj.put("componentVals", AutomationUtil.getComponentDetails(curObj, accObject.getDomainName(), loginId,
                                                                                       rb));
                        // Match criteria are upper-cased for the input components. The first
                        // filter's criterion is then blanked, so only filters after the first
                        // carry one.
                        curObj.put("processMatchCriteria", curObj.getString("processMatchCriteria").toUpperCase());
                        if (i == 0)
                        {
                            curObj.put("processMatchCriteria", "");
                        }
                    }
                }
                selectedReportsDetail.put(rfConfigJson);
            }
            retJson.put("reportList", selectedReportsDetail);

            //List of selected report details
            retJson.put("reportList", selectedReportsDetail);

            // List of report IDs
            retJson.put("selectedReportIds", selectedReportIds);
            // List of report names
            retJson.put("selectedReportNames", selectedReportNames);

            /**Invoking ReportInputUtil.fillInputComponentsData through reflection*/
            Class fillInputComponentsDataClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil");
            // The class is looked up by name at runtime, so this server class needs no
            // compile-time reference to it. Invoking with a null target requires
            // fillInputComponentsData to be static, taking a JSONObject and a resource bundle, and
            // it fills retJson in place.
            Method fillInputComponentsDataFunction = fillInputComponentsDataClassName.getMethod("fillInputComponentsData", JSONObject.class, AdventNetResourceBundle.class);
            if(rb!= null)
            {
                fillInputComponentsDataFunction.invoke(null, retJson, rb);
            }
            else
            {
                fillInputComponentsDataFunction.invoke(null, retJson, null);
            }
        }
                
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retJson;
    }

    /**
     * Returns a one-element JSON array holding the comma-joined names of the objects selected for
     * the campaign. Object type 1 reads FULL_NAME from the user details table; any other type
     * reads GROUP_NAME from the group details table. Getting the connection happens before the try
     * block, so a failure there is thrown to the caller instead of being caught.
     */
    public static JSONArray getcustomSelection(Long campaignId, Integer objectType, AdventNetResourceBundle rb) throws SQLException, QueryConstructionException
    {
        JSONArray customerSelection = new JSONArray();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = relationalAPI.getConnection();
        DataSet d2 = null;
        try
        {
            String temp = new String();
            String baseDetailTable = objectType == 1 ? "ADSMUSERGENERALDETAILS" : "ADSMGROUPGENERALDETAILS";
            String columnName = objectType == 1 ? "FULL_NAME" : "GROUP_NAME";
            SelectQuery q2 = new SelectQueryImpl(Table.getTable("ADSMACCOBJECTDETAILS"));
            q2.addJoin(new Join("ADSMACCOBJECTDETAILS", baseDetailTable, new String[]{"OBJECT_UNIQUE_ID"}, new String[]{"OBJECT_GUID"}, 2));
            q2.setCriteria(new Criteria(Column.getColumn("ADSMACCOBJECTDETAILS", "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL));
            q2.addSelectColumn(Column.getColumn(baseDetailTable, columnName));
            d2 = relationalAPI.executeQuery(q2, connection);
            while (d2.next())
            {
                // Each name is prefixed with a comma, and the first character is cut off
                // afterwards. For example, A and B give ",A,B" and then "A,B". With no rows, the
                // array holds a single empty string.
                temp = temp + "," + d2.getValue(columnName);
            }

            if(temp.length() > 0)
            {
                temp = temp.substring(1, temp.length());
            }
            customerSelection.put(temp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
         }
        finally
        {
            DBUtil.closeDataSetAndConnection(d2, connection);
        }
        return customerSelection;
    }

    /**
     * Turns the schedule's saved report column filters into readable lines, one per row, in
     * ascending PROCESSING_ORDER. Each line is "<match criteria> <attribute name> <criteria name>
     * <value>", with the attribute and criteria names looked up in the resource bundle. As in
     * getcustomSelection, a failure to get the connection is thrown to the caller.
     */
    public static JSONArray getFilterDetails(Long scheduleId, AdventNetResourceBundle rb) throws SQLException, QueryConstructionException
    {
        JSONArray filterObjects = new JSONArray();
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = relationalAPI.getConnection();
        DataSet d2 = null;
        try
        {
            // Each map entry adds one table and column pair to the select list through the forEach
            // below; the map keeps one column per table key.
            HashMap tableVsColumn = new HashMap();
            tableVsColumn.put("SCHEDULEREPORTCFROWDETAILS", "PROCESSING_ORDER");
            tableVsColumn.put("SCHEDULEREPORTCFROWDETAILS", "PROCESS_MATCH_CRITERIA");
            tableVsColumn.put("ADSMREPORTS", "REPORT_NAME");
            tableVsColumn.put("ADSMATTRIBUTEDETAILS", "ATTRIB_DISP_NAME");
            tableVsColumn.put("ADMPMGMTRULESMATCHCRITERIAS", "MATCH_CRITERIA_NAME");
            tableVsColumn.put("SCHEDULEREPORTCFINPUTDETAILS", "VALUE");

            SelectQuery q2 = new SelectQueryImpl(Table.getTable("ADSMSCHEDULEREPORTSMAPPING"));
            q2.addJoin(new Join("ADSMSCHEDULEREPORTSMAPPING", "ADSMREPORTS", new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},2));
            q2.addJoin(new Join("ADSMSCHEDULEREPORTSMAPPING", "ADSMSCHEDULERVALUES", new String[]{"SCHEDULER_VALUES_MAPPING"}, new String[]{"REPORT_VALUE_ID"}, 2));
            q2.addJoin(new Join("ADSMSCHEDULEREPORTSMAPPING", "SCHEDULEREPORTCFROWDETAILS", new String[]{"SCHEDULER_VALUES_MAPPING"}, new String[]{"SCHEDULER_VALUES_MAPPING"}, 1));
            q2.addJoin(new Join("SCHEDULEREPORTCFROWDETAILS","ADSMATTRIBUTEDETAILS",new String[]{"COLUMN_ID"},new String[] {"ATTRIB_ID"},1));
            q2.addJoin(new Join("SCHEDULEREPORTCFROWDETAILS","ADMPMGMTRULESMATCHCRITERIAS",new String[]{"MATCH_CRITERIA_ID"},new String[] {"MATCH_CRITERIA_ID"},1));
            q2.addJoin(new Join("SCHEDULEREPORTCFROWDETAILS","SCHEDULEREPORTCFINPUTDETAILS",new String[]{"COLUMN_FILTER_DETAILS_ID"},new String[] {"COLUMN_FILTER_SINGLE_INPUT_ID"},1));
            q2.addSortColumn(new SortColumn(Column.getColumn("SCHEDULEREPORTCFROWDETAILS", "PROCESSING_ORDER"), true));

            // The scheduler value column gets the alias INPUT_VALUE so that it is kept apart from
            // the filter input VALUE column read in the loop.
            q2.addSelectColumn(Column.getColumn("ADSMSCHEDULERVALUES", "VALUE", "INPUT_VALUE"));
            tableVsColumn.forEach((k, v) -> q2.addSelectColumn(Column.getColumn((String) k, (String) v)));
            q2.setCriteria(new Criteria(Column.getColumn("ADSMSCHEDULEREPORTSMAPPING", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            d2 = relationalAPI.executeQuery(q2, connection);

            while (d2.next())
            {
                filterObjects.put(d2.getValue("PROCESS_MATCH_CRITERIA") + " " + rb.getString(d2.getAsString("ATTRIB_DISP_NAME")) + " " + rb.getString(d2.getAsString("MATCH_CRITERIA_NAME")) + " " + d2.getValue("VALUE"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(d2, connection);
        }
        return filterObjects;
    }

    /**
     * Returns CAMPAIGN_ID and SCHEDULE_ID for every campaign created by any of the given logins.
     * Each entry is read back as a Hashtable by deleteCampaignForLoginIds.
     */
    public static ArrayList getCampaignDetailsFromLoginId(String[] loginIds)
    {
        ArrayList campaignDetails = new ArrayList();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CREATED_BY"), loginIds, QueryConstants.IN);
            DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, criteria);
            campaignDetails = CommonUtil.getList(dataObject, new String[]{"CAMPAIGN_ID", "SCHEDULE_ID"}, ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        return campaignDetails;
    }

    /**
     * For each campaign created by the given logins, removes the scheduled requester tied to its
     * schedule and then deletes the campaign's open requests. An exception stops the loop, so
     * campaigns after the failing one are left untouched.
     */
    public static void deleteCampaignForLoginIds(String[] loginIds)
    {
        try
        {
            ArrayList campaignDetails = getCampaignDetailsFromLoginId(loginIds);
            for (int index = 0; index < campaignDetails.size(); index++)
            {
                Hashtable hashtable = (Hashtable) campaignDetails.get(index);
                Long campaignId = (Long) hashtable.get("CAMPAIGN_ID");
                Long scheduleId = (Long) hashtable.get("SCHEDULE_ID");
                ScheduledMgmtUtil.deleteRoboRequester(scheduleId);
                deleteACCAssociatedRequests(campaignId);
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Deletes the request rows of the campaign's open requests, found through the history table's
     * REQUEST_ID links. The size check skips the delete call when no open request exists.
     */
    public static void deleteACCAssociatedRequests(Long campaignId)
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_REQUESTS_HISTORY));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ADSMRequests", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "REQUEST_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ACC_RAISED_ID"));
            
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "CAMPAIGN_ID"), campaignId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "STATUS"), WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL));
            
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
            ArrayList<Long> requestIds = new ArrayList<Long>();
            while(iterator.hasNext())
            {
                Row row = iterator.next();
                requestIds.add((Long) row.get("REQUEST_ID"));
            }
            if(requestIds.size() > 0)
            {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestIds.toArray(), QueryConstants.IN));                
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a request monitor task to its entitlement action through the task's REQUEST_ACTION and
     * the WF action mapping table. The result is 0 when no mapping row exists or the query fails.
     */
    public static Long getEntitlementActionIdForWFTask(Long reqMonitorTaskId)
    {
        Long entiltlementActionId = 0L;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ENTITLEMENT_TO_WF_ACTION_MAPPING));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ENTITLEMENT_TO_WF_ACTION_MAPPING, "*"));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ENTITLEMENT_TO_WF_ACTION_MAPPING, "ADSMReqMonitorTask", new String[]{"WF_ACTION_ID"}, new String[]{"REQUEST_ACTION"}, 2));
            
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            Row row = CommonUtil.getPersistence().get(selectQuery).getFirstRow(ACCConstants.ADSM_ENTITLEMENT_TO_WF_ACTION_MAPPING);
            if(row != null)
            {
                entiltlementActionId = (Long) row.get("ENTITLEMENT_ACTION_ID");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return entiltlementActionId;
    }
    
    /**
     * Seeds a default campaign for the domain. This happens only when at most one domain is
     * configured and the default assigning rule exists; otherwise the method returns without
     * writing. The campaign row, its entitlement mapping and the mapping's input row are placed in
     * one DataObject and written with a single add call.
     */
    public static void addDefaultCampaign(String domainName)
    {
        try
        {
            if(DomainInfoCache.getInstance().getconfiguredDomainList().size() > 1) { return; }
            
            Criteria ruleCriteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_NAME"), "admp.workflow.assigningrule.default_assigning_rule_5", QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMWorkflowRule", ruleCriteria);
            if(dataObject.isEmpty()) { return; }
            
            Long ruleId = (Long) dataObject.getFirstRow("ADSMWorkflowRule").get("RULE_ID");
            dataObject = CommonUtil.getPersistence().constructDataObject();
            // The campaign is tied to the scheduler registered under the default campaign name, so
            // that scheduler must exist before this runs.
            Long scheduleId = SchedulerUtil.getSchedulerId(ACCConstants.DEFAULT_CAMPAIGN);
            
            Row accRow = new Row(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
            accRow.set("CAMPAIGN_NAME", ACCConstants.DEFAULT_CAMPAIGN);
            accRow.set("SCHEDULE_ID", scheduleId);
            accRow.set("SLA_ID", 0L);
            accRow.set("DESCRIPTION", ACCConstants.DEFAULT_CAMPAIGN);
            accRow.set("DOMAIN_NAME", domainName);
            accRow.set("PRIORITY", 1);
            accRow.set("CREATED_BY", CommonUtil.ADMIN_LOGIN_ID);
            accRow.set("OBJ_SELECTION_TYPE", 1);
            accRow.set("OBJECT_TYPE", 1);
            accRow.set("CERTIFIER_TYPE", 2);
            accRow.set("CERTIFICATION_RULE", ruleId);
            accRow.set("START_DATE", System.currentTimeMillis());
            accRow.set("END_DATE", 0);
            // The schedule summary and expiration values are stored as literal text in the same
            // form the scheduler and campaign screens read.
            accRow.set("TIME_SUMMARY", "{\"client.reports.SchedulerAction.monthly_on\":[1,10,0]}");
            accRow.set("CUSTOM_SCHEDULER", false);
            accRow.set("EXPIRATION", "{1 : \"Days\"}");
            accRow.set("MODIFIED_TIME", System.currentTimeMillis());
            accRow.set("CLOSING_ACTION", 1);
            accRow.set("COMMENTS_ON_CERTIFY", true);
            accRow.set("COMMENTS_ON_REVOKE", true);
            accRow.set("ALLOW_REASSIGNMENT", false);
            accRow.set("PREVENT_SELF_CERTIFICATION", true);
            accRow.set("ALLOW_BULK_CERTIFICATION", true);
            
            dataObject.addRow(accRow);
            
            String domainSID = "";
            Hashtable domainSIDs = DomainInfoCache.getInstance().getDomainSidCache();
            // Searches the cached domain properties case-insensitively for this domain's SID. If
            // several entries match, the last one read wins.
            Iterator it = domainSIDs.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                Properties domainProp = (Properties)entry.getValue();
                if(domainName.equalsIgnoreCase((String)domainProp.get("DOMAIN_NAME")))
                {
                    domainSID = (String)domainProp.get("DOMAIN_SID");
                }
            }
            
            ArrayList<String> groupSIDS = new ArrayList<String>();
            groupSIDS.add(domainSID.concat("-519"));
           
            Row entitlementRow = new Row(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE);
            // The child rows copy CAMPAIGN_ID and ENTITLEMENT_MAPPING_ID from their parent rows
            // before the add, so the parent and child rows carry the same values when written
            // together.
            entitlementRow.set("CAMPAIGN_ID", accRow.get("CAMPAIGN_ID"));
            entitlementRow.set("ENTITLEMENT_ACTION_ID", 1L);
            dataObject.addRow(entitlementRow);
            
            Row entitlementMappingRow = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
            entitlementMappingRow.set("ENTITLEMENT_MAPPING_ID", entitlementRow.get("ENTITLEMENT_MAPPING_ID"));
            entitlementMappingRow.set("NAME", "Enterprise Admins");
            entitlementMappingRow.set("VALUE", domainSID.concat("-519"));
            
            dataObject.addRow(entitlementMappingRow);
            
            CommonUtil.getPersistence().add(dataObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores in prop, under propName, the REPEAT_FREQUENCY of every calendar entry whose schedule
     * belongs to a campaign, joined by ", ". For example, rows monthly and weekly give "monthly,
     * weekly". With no campaigns, an empty string is stored.
     */
    public static void getACCSchedulerFrequencyForMETrack(String propName, Properties prop)
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Calendar"));
            selectQuery.addSelectColumn(Column.getColumn("Calendar", "*"));
            selectQuery.addJoin(new Join(Table.getTable("Calendar"), Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("Calendar");
            
            StringBuilder frequencyString = new StringBuilder();
            while(iterator.hasNext())
            {
                Row row = iterator.next();
                if(frequencyString.length() == 0)
                {
                    frequencyString = new StringBuilder((String) row.get("REPEAT_FREQUENCY"));
                }
                else
                {
                    frequencyString.append(", ").append((String) row.get("REPEAT_FREQUENCY"));
                }
            }
            prop.put(propName, frequencyString.toString());            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores in prop, under propName, a summary of the reports attached to campaign schedules.
     * Built-in reports are listed by their English names, and custom reports are only counted. For
     * example, reports A and B plus two custom reports give "A, B and 2 custom reports"; three
     * custom reports alone give "3 custom reports".
     */
    public static void getACCSelectedReportsForMETrack(String propName, Properties prop)
    {
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULER_VALUES_MAPPING"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"));
            selectQuery.addJoin(new Join(Table.getTable("ADSMScheduleReportsMapping"), Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("ADSMScheduleReportsMapping");
            
            StringBuilder reportNames = new StringBuilder();
            int customReportCount = 0;
            // A fixed en_US bundle is used, so the stored summary is in English whatever the
            // user's locale.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(new Locale("en", "US"));
            while(iterator.hasNext())
            {
                Row row = iterator.next();
                
                Integer reportId = row.getInt("REPORT_ID");
                if(CustomReportUtil.isCustomReport(reportId))
                {
                    customReportCount = customReportCount + 1;
                    continue;
                }
                String reportName = rb.getString(ReportHandler.getReportName(reportId));
                if(reportNames.length() > 0)
                {
                    reportNames.append(", ");                    
                }
                reportNames.append(reportName);
            }
            if(customReportCount != 0)
            {
                if(reportNames.length() != 0)
                {
                    reportNames.append(" and ");
                }
                reportNames.append(customReportCount).append(" custom reports");
            }
            prop.put(propName, reportNames.toString());            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Closes a history row by stamping the current time as END_TIME and saving the given status
     * message. Because END_TIME is then set, getCurrentACCOpenRequest no longer treats that row as
     * open.
     */
    public static void updateACCRequestHistoryStatus(Long accRaisedId, String statusMsg)
    {
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ACC_RAISED_ID"), accRaisedId, QueryConstants.EQUAL));
            Row accReqRow = dataObject.getFirstRow(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
            accReqRow.set("END_TIME", System.currentTimeMillis());
            accReqRow.set("STATUS_MESSAGE", statusMsg);
            dataObject.updateRow(accReqRow);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * For campaigns with the HDT certifier type only, assigns the request to the configured
     * certifier under the default ACC assigning rule, after adding or updating its SLA. If the
     * certifier is not a COMMITTER technician, the admin login is assigned instead.
     */
    public static void updateDefaultCertifierForACCRequest(WFViewRequest wfViewRequest, AdventNetResourceBundle rb)
    {
        try
        {
            ACCObject accObject = new ACCObject(getACCampaignDO(wfViewRequest.getCampaignId()), rb);
            if(!ACCConstants.HDT_CERTIFIER.equals(accObject.getCertifierType()))
            {
                return;
            }
            Long defaultRuleId = WFAssigningRuleUtil.getRuleId(ACCConstants.DEFAULT_ACC_RULE);
            Properties properties = new Properties();
            properties.setProperty("CLASSTYPE", "USER");
            properties.setProperty("LOGIN_ID", accObject.getCertifierId().toString());
            
            ArrayList<Properties> technicianList = new ArrayList<Properties>();
            technicianList.add(properties);
            
            boolean isExecutor = WorkFlowUserHandler.isTechnician("COMMITTER", accObject.getCertifierId());
            if(!isExecutor)
            {
                // The properties object is already in technicianList, so changing LOGIN_ID here
                // changes the entry that is passed to the assignment below.
                properties.setProperty("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID.toString());
            }
            WFSlaHandler.addOrUpdateSLaForRequest(wfViewRequest.getRequestId(), rb);
            WFAssigningRuleUtil.assignRequestToTechnician(technicianList, new ArrayList(), false, wfViewRequest.getRequestId(), defaultRuleId, 1L, false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true when the access certification add-on is licensed or when RiskReportUtil reports
     * the complimentary mode; it returns false only when neither holds.
     */
    public static boolean isACCLicensed() 
    {
        boolean isACCAddonLicensed = LicenseMgr.getInstance().isModuleLicensed(LicenseUtil.ACCESS_CERTIFICATION);
        boolean isACCComplimentary = RiskReportUtil.isRAComplimentary();
        if(!isACCAddonLicensed && !isACCComplimentary)
        {
            return false;
        }
        return true;
    }

    /**
     * Removes old history rows once a retention timestamp is configured for ACCESS_CERTIFICATION;
     * when none is configured, nothing is removed. Only rows whose REQUEST_ID is null are
     * considered, together with the END_TIME comparison against the retention timestamp. The
     * collected ACC_RAISED_ID values are logged and then deleted in one call.
     */
    public static void cleanUpACCHistory()
    {
        try
        {
            Long targetTime = HistoryRetentionUtil.getRetentionTimestamp("ACCESS_CERTIFICATION");
            if(targetTime != null)
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_REQUESTS_HISTORY));
                query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ACC_RAISED_ID"));
                Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "END_TIME"), targetTime, 6);
                criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "REQUEST_ID"), null, QueryConstants.EQUAL));
                query.setCriteria(criteria);
                ArrayList<Long> accRaisedIds = new ArrayList<Long>();
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Iterator<Row> iterator = dataObj.getRows(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
                while (iterator.hasNext())
                {
                    Row row = iterator.next();
                    Long accRaisedId = (Long) row.get("ACC_RAISED_ID");
                    accRaisedIds.add(accRaisedId);
                }
                out.log(Level.INFO, "Deleting the ACC request details: " + accRaisedIds);
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "ACC_RAISED_ID"), accRaisedIds.toArray(), QueryConstants.IN));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
