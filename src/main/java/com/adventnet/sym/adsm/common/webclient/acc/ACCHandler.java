/*
 * Serves the access certification campaign pages and their PDF export. The listing and count
 * methods apply the same owner, name-search and domain or status filters to the campaign details
 * table. The listing folds the rows of one campaign's entitlement actions into a single JSON
 * entry. The bulk enable or disable and delete methods check each campaign's scheduler permission,
 * act on it, and write a summary message, status and per-campaign list into the response object
 * they are given. exportReport reads lists and maps from finalData under fixed keys and draws them
 * with the table builders, while the other export helpers produce rows, audit maps and selection
 * lines in those shapes.
 */
package com.adventnet.sym.adsm.common.webclient.acc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.export.PdfPageHandler;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.MgmtActionTransformer;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.google.gson.internal.LinkedTreeMap;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state here beyond what they pass as
 * arguments or read from the database.
 */
public class ACCHandler {

    /**
     * Returns one JSON object per campaign for the requested page. Each element of columns needs a
     * columnName and may name a tableName. Only columns that name a table are added to the query,
     * while the formatting below is chosen by column name. The query yields one row per campaign
     * and entitlement action, and consecutive rows of the same campaign are merged. Any exception
     * is printed and the entries built so far are returned, so the caller gets a partial or empty
     * array rather than an error.
     */
    public static JSONArray getACCResultList(JSONArray columns, Long loginId, int startIndex, int range, String searchTxt,
                                             boolean isSortOrder, String sortCol, String filterCategory, String filterValue, AdventNetResourceBundle rb) {
        DataSet dataSet = null;
        Connection connection = null;
        JSONArray accList = new JSONArray();
        try {
            // These five columns are always selected because every row read below uses the status,
            // schedule id, owner, campaign id and name, whatever the caller's column list holds.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE));
            selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CREATED_BY"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_NAME"));
            for(int i = 0; i < columns.length(); i++) {
                JSONObject col = columns.getJSONObject(i);
                String columnName = col.getString("columnName");
                String tableName = col.optString("tableName");
                // Columns without a table are skipped. CAMPAIGN_NAME and CREATED_BY are also
                // skipped because they were already added above, and selecting them again would
                // repeat them in the query.
                if(!"".equals(tableName) && !"CAMPAIGN_NAME".equalsIgnoreCase(columnName) && !"CREATED_BY".equalsIgnoreCase(columnName)) {
                    selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
                }
            }
            // All three joins are inner joins, so a campaign without an entitlement action row or
            // without a Scheduled_Task row is not listed. A campaign with three actions produces
            // three rows, which the loop later folds into one entry.
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE,
                    new String[]{"CAMPAIGN_ID"}, new String[]{"CAMPAIGN_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_TO_ENTITLEMENT_TABLE, ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE,
                    new String[]{"ENTITLEMENT_ACTION_ID"}, new String[]{"ENTITLEMENT_ACTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "Scheduled_Task",
                    new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            Criteria criteria = null;
            // Only the admin login sees every campaign. Any other login is limited to campaigns
            // whose CREATED_BY equals its own id.
            if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CREATED_BY"), loginId, QueryConstants.EQUAL);
            }
            if(!"".equals(searchTxt)) {
                // The text is wrapped in asterisks for the LIKE criterion, so a search for Q1
                // becomes *Q1*. The reassignment changes only the local copy of the parameter.
                searchTxt = "*" + searchTxt + "*";
                if(criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_NAME"), searchTxt, QueryConstants.LIKE));
                }
                else {
                    criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_NAME"), searchTxt, QueryConstants.LIKE);
                }
            }
            // The owner map is fetched with the owner and search criteria only, before any domain
            // or status filter is added. Its keys are scheduler ids, which the CREATED_BY column
            // uses below to show the owner instead of the stored id.
            Hashtable schedulerIdVsOwnersMap = SchedulerUtil.getSchedulerOwners(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CREATED_BY", criteria);
            // The category strings match the option values built by getACCFilterList, so a filter
            // chosen there is applied here. An unknown category adds no criterion.
            if ("domainCategory".equalsIgnoreCase(filterCategory)) {
                Criteria filterCriteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "DOMAIN_NAME"), filterValue, QueryConstants.EQUAL);
                criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
            } else if("statusCategory".equalsIgnoreCase(filterCategory)) {
                Criteria filterCriteria = new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), filterValue, QueryConstants.EQUAL);
                criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
            }
            selectQuery.setCriteria(criteria);
            // The range counts joined rows, one per campaign and entitlement action. A page of 10
            // rows whose campaigns each have two actions therefore yields five entries.
            selectQuery.setRange(new Range(startIndex, range));
            // The anonymous list subclass fills itself in its initializer. The caller's column and
            // direction come first, and ENTITLEMENT_ACTION_ID ascending orders rows that share a
            // value of that column. The merge below joins only rows that arrive one after another.
            List<SortColumn> sortColumnList = new ArrayList<SortColumn>() {
                {
                    add(new SortColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, sortCol), isSortOrder));
                    add(new SortColumn(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_ACTIONS_TABLE, "ENTITLEMENT_ACTION_ID"), true));
                }
            };
            selectQuery.addSortColumns(sortColumnList);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            // Starts at -1, so a first row with any other campaign id opens a new entry.
            Long lastCampaignId = -1L;
            while(dataSet.next()) {
                JSONObject campaignDetails = new JSONObject();
                Long campaignId = dataSet.getAsLong("CAMPAIGN_ID");
                Long schedulerId = dataSet.getAsLong("SCHEDULE_ID");
                // ADMIN_STATUS is read as text and parsed. A value that is not a number throws,
                // and the catch below ends the loop with the entries already built.
                Integer status = Integer.parseInt(dataSet.getAsString("ADMIN_STATUS"));
                // A row that repeats the previous campaign id only appends its translated action
                // name to the last entry, giving for example "Action A, Action B". This reads
                // ENTITLEMENT_ACTION_NAME from that entry, so columns must include that name;
                // without it getString throws and the catch ends the listing.
                if(campaignId.equals(lastCampaignId)) {
                    int lastIndex = accList.length() - 1;
                    campaignDetails = accList.getJSONObject(lastIndex);
                    campaignDetails.put("ENTITLEMENT_ACTION_NAME", campaignDetails.getString("ENTITLEMENT_ACTION_NAME") + ", " +
                            rb.getString(dataSet.getAsString("ENTITLEMENT_ACTION_NAME")));
                }
                else {
                    // For a new campaign, each requested column is formatted by name. The name
                    // checks run before the tableName check, so these special columns are
                    // formatted whatever their tableName, while any other column is copied as text
                    // only when it names a table.
                    for(int i = 0; i < columns.length(); i++) {
                        JSONObject col = columns.getJSONObject(i);
                        String columnName = col.getString("columnName");
                        String tableName = col.optString("tableName");
                        if("TIME_SUMMARY".equalsIgnoreCase(columnName)) {
                            // TIME_SUMMARY holds a stored value that ACCClientUtil turns into
                            // readable text with the resource bundle.
                            campaignDetails.put(columnName, ACCClientUtil.getTimeSummaryString(dataSet.getAsString(columnName), rb));
                        } else if("ENTITLEMENT_ACTION_NAME".equalsIgnoreCase(columnName)) {
                            // Action names are stored as resource keys and are shown translated.
                            campaignDetails.put(columnName, rb.getString(dataSet.getAsString(columnName)));
                        } else if("CREATED_BY".equalsIgnoreCase(columnName)) {
                            campaignDetails.put(columnName, schedulerIdVsOwnersMap.get(schedulerId));
                        } else if("MODIFIED_TIME".equalsIgnoreCase(columnName) || "START_DATE".equalsIgnoreCase(columnName) || "END_DATE".equalsIgnoreCase(columnName)) {
                            Long time = dataSet.getAsLong(columnName);
                            String timeStamp;
                            // A stored time of zero is shown as the localized "never" text. Any
                            // other value is taken as milliseconds since the epoch and formatted
                            // with the date format of the caller's login.
                            if (time.equals(0L)) {
                                timeStamp = rb.getString("admp.mgmt.user_mgmt.enab_dis_users.input.never");
                            } else {
                                timeStamp = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                            }
                            campaignDetails.put(columnName, timeStamp);
                        } else if("CAMPAIGN_NAME".equalsIgnoreCase(columnName) || "DESCRIPTION".equalsIgnoreCase(columnName)) {
                            // Name and description values are looked up in the resource bundle, so
                            // the stored values are used as resource keys.
                            campaignDetails.put(columnName, rb.getString(dataSet.getAsString(columnName)));
                        } else if(!"".equals(tableName)) {
                            campaignDetails.put(columnName, dataSet.getAsString(columnName));
                        }
                    }
                    // Status 3 marks an enabled campaign: enableDisableACC writes 3 for enable and
                    // 4 otherwise, and getACCFilterList offers 3 and 4 as its status options.
                    // Every other value is shown as DEACTIVATED with IS_ENABLED false.
                    String Status = "DEACTIVATED";
                    campaignDetails.put("IS_ENABLED", false);
                    if (status == 3) {
                        Status = "ACTIVE";
                        campaignDetails.put("IS_ENABLED", true);
                    }
                    // inputValues gives the transformer the schedule name, status text, scheduler
                    // and campaign ids, run-now status and owner id. From these it renders the
                    // RUN_NOW cell, whose HTML is stored as text under isRunNowHtml.
                    HashMap inputValues = new HashMap<>();
                    inputValues.put("SchedulerName",dataSet.getValue("CAMPAIGN_NAME"));
                    // The run-now status comes from the shared ACC run-now object, per login and
                    // scheduler. The text PROCESSING, in any case, marks the campaign as running
                    // below.
                    SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();
                    String runNowStatus = runNowObj.getSchedulerStatus(loginId, schedulerId);
                    if (status == 3) {
                        Status ="ACTIVE";
                    }
                    inputValues.put("Status", Status);
                    inputValues.put("schedulerId", schedulerId);
                    inputValues.put("runNowStatus",runNowStatus);
                    inputValues.put("automationId", campaignId);
                    inputValues.put("CREATED_BY", dataSet.getAsLong("CREATED_BY"));
                    Transformers uiTransformer = new MgmtActionTransformer();
                    Object runNowText = uiTransformer.renderCell(rb, "RUN_NOW", schedulerId, new HashMap<>(), inputValues, false);
                    campaignDetails.put("isRunNowHtml",runNowText.toString());
                    campaignDetails.put("isRunning", runNowStatus.equalsIgnoreCase("PROCESSING"));
                    campaignDetails.put("Status", Status);
                    // The campaign id serves as both the row id and the checkbox id.
                    campaignDetails.put("uniqueId", campaignId);
                    campaignDetails.put("chkBoxId", campaignId);
                    campaignDetails.put("schedulerId",schedulerId);
                    accList.put(campaignDetails);
                }
                // Updated for both the new and the merged case, so the next row is compared with
                // the campaign just handled.
                lastCampaignId = campaignId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, and releases the data set and the connection taken
            // from RelationalAPI.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return accList;
    }

    /**
     * Counts campaigns using the same owner, search and filter rules as getACCResultList, but on
     * the details table alone. Each campaign therefore counts once, however many entitlement
     * actions it has. Returns 0 if the query fails.
     */
    public static Integer getACCCount(String searchTxt, Long loginId, String filterCategory, String filterValue) {
        Integer count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID").count());
            Criteria criteria = null;
            if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CREATED_BY"), loginId, QueryConstants.EQUAL);
            }
            if(!"".equals(searchTxt)) {
                // Uses the same asterisk wrapping as the listing, so both methods match the same
                // names.
                searchTxt = "*" + searchTxt + "*";
                if(criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_NAME"), searchTxt, QueryConstants.LIKE));
                }
                else {
                    criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_NAME"), searchTxt, QueryConstants.LIKE);
                }
            }
            if ("domainCategory".equalsIgnoreCase(filterCategory)) {
                Criteria filterCriteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "DOMAIN_NAME"), filterValue, QueryConstants.EQUAL);
                criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
            } else if("statusCategory".equalsIgnoreCase(filterCategory)) {
                // Scheduled_Task is joined only for the status filter, because that is the one
                // criterion that reads a column from it. Other counts read only the details table.
                selectQuery.addJoin(new Join(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "Scheduled_Task",
                        new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
                Criteria filterCriteria = new Criteria(Column.getColumn("Scheduled_Task", "ADMIN_STATUS"), filterValue, QueryConstants.EQUAL);
                criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
            }
            selectQuery.setCriteria(criteria);
            count = DBUtil.getCount(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Applies enable or disable to each campaign and reports the outcome into responseObj. Each
     * Properties entry must hold SCHEDULE_ID and SLA_ID as Long values and CAMPAIGN_NAME as a
     * string. The action text, matched without regard to case, picks the stored scheduler status
     * and the messages, and its lower-case form is built into the summary resource keys.
     */
    public static void enableDisableACC(ArrayList<Properties> campaignDetails, String action, Long taskId, JSONObject responseObj, Long loginId, AdventNetResourceBundle rb) {
        Integer totalCount = campaignDetails.size();
        Integer successCount = 0, errorCount = 0;
        JSONArray statusObjList = new JSONArray();
        // An enable action stores scheduler status 3 and turns the SLA on. Any other action stores
        // 4 and turns the SLA off.
        Integer status = action.equalsIgnoreCase("enable") ? 3 : 4;
        boolean slaStatus = action.equalsIgnoreCase("enable");
        for (Properties properties : campaignDetails) {
            JSONObject statusObj = new JSONObject();
            String message = "";
            Long scheduleId = (Long) properties.get("SCHEDULE_ID");
            // A campaign whose scheduler this login may not act on is counted as an error with an
            // access-denied message and left unchanged.
            if (SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId)) {
                message = rb.getString("admp.auto.acc.successfully_campaign_enabled");
                if(action.equalsIgnoreCase("disable")) {
                    message = rb.getString("admp.auto.acc.successfully_campaign_disabled");
                }
                try {
                    Long slaId = (Long) properties.get("SLA_ID");
                    // An SLA id of 0 means there is no SLA to update. The comparison unboxes
                    // SLA_ID, so a missing value throws inside the try and the campaign counts as
                    // an error.
                    if (slaId != 0) {
                        WFSlaUtil.setSlaStatus(slaId, slaStatus);
                    }
                    SchedulerHandler.enableDisableScheduler(scheduleId, taskId, status);
                    successCount++;
                } catch (Exception e) {
                    errorCount++;
                    message = rb.getString("admp.auto.acc.campaign_error_in_updating_status");
                    e.printStackTrace();
                }
            }
            else {
                message = rb.getString("admp.reports.sche_report.action.access_denied.donot_have_access_to_do_this_opertaion");
                errorCount++;
            }
            statusObj.put("campaignName", properties.getProperty("CAMPAIGN_NAME"));
            statusObj.put("statusMessage", message);
            statusObjList.put(statusObj);
        }
        String bulkMessageType = "success";
        String bulkStatusMessage = null;
        // A single campaign is reported by its own message, with error type when it failed, and
        // the per-item list is cleared so only that message is shown. For several campaigns the
        // counts pick the message. With 5 campaigns of which 2 fail, the type is warning and the
        // partial-success text receives 2. When all fail, the failure text receives the error
        // count and the first item's message.
        if (totalCount.intValue() == 1) {
            if (errorCount == 1) {
                bulkMessageType = "error";
            }
            bulkStatusMessage = (String) ((JSONObject) statusObjList.get(0)).get("statusMessage");
            statusObjList = new JSONArray();
        } else {
            if (errorCount > 0 && successCount > 0) {
                bulkMessageType = "warning";
                // The key is built from the action, so enable gives
                // admp.auto.acc.status_msg.partial_success_enable_acc and disable gives the
                // matching disable key.
                bulkStatusMessage = MessageFormat.format(rb.getString("admp.auto.acc.status_msg.partial_success_"+action.toLowerCase()+"_acc"), errorCount);
            } else if (errorCount > 0 && successCount == 0) {
                bulkMessageType = "error";
                bulkStatusMessage = MessageFormat.format(rb.getString("admp.auto.acc.status_msg.failure_"+action.toLowerCase()+"_acc"), errorCount, ((JSONObject) statusObjList.get(0)).get("statusMessage"));
            } else if (errorCount == 0 && successCount > 0) {
                bulkStatusMessage = MessageFormat.format(rb.getString("admp.auto.acc.status_msg.successful_"+action.toLowerCase()+"_acc"), successCount);
            }
        }
        // With an empty input list no branch above matches, so the response carries a null
        // message, the success type and an empty list.
        responseObj.put("message", bulkStatusMessage);
        responseObj.put("status", bulkMessageType);
        responseObj.put("statusList", statusObjList);
    }

    /**
     * Deletes each permitted campaign's schedule and reports into responseObj in the same shape as
     * enableDisableACC. For each campaign the steps run in order: SLA, robo requester, run-now
     * status, and then, only when deleteAll is set, the requests tied to CAMPAIGN_ID. A failure at
     * any step counts that campaign as an error and skips its remaining steps.
     */
    public static void deleteCampaignScheduler(ArrayList<Properties> campaignDetails, JSONObject responseObj, boolean deleteAll, Long loginId, AdventNetResourceBundle rb){
        Integer totalCount = campaignDetails.size();
        Integer successCount = 0,errorCount =0;
        JSONArray statusObjList = new JSONArray();
        for (Properties properties : campaignDetails) {
            Long scheduleId = (Long) properties.get("SCHEDULE_ID");
            JSONObject statusObj = new JSONObject();
            String message = "";
            // Access is checked per scheduler. A denied campaign is counted as an error and none
            // of its steps run.
            if (SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId)) {
                message = rb.getString("admp.auto.acc.successfully_campaign_deleted");
                try {
                    Long slaId = (Long) properties.get("SLA_ID");
                    // The SLA is deleted first. If that fails, this campaign is reported as an
                    // error and the loop moves on to the next campaign.
                    if (slaId != 0) {
                        boolean acState = WFSlaUtil.deleteSla(slaId);
                        if (!acState) {
                            throw new Exception("SLA deletion failed for schedule " + scheduleId);
                        }
                    }
                    ScheduledMgmtUtil.deleteRoboRequester(scheduleId);
                    // Marks the deleted schedule's run-now state as completed in the shared ACC
                    // run-now object, the same object the listing reads its run status from.
                    SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();
                    runNowObj.setCompletedStatusForDeletedSchedule(scheduleId);
                    if (deleteAll) {
                        Long campaignId = (Long) properties.get("CAMPAIGN_ID");
                        ACCUtil.deleteACCAssociatedRequests(campaignId);
                    }
                    successCount++;
                } catch (Exception e) {
                    errorCount++;
                    message = rb.getString("admp.auto.acc.campaign_error_in_deleting");
                    e.printStackTrace();
                }
            }
            else {
                message = rb.getString("admp.reports.sche_report.action.access_denied.donot_have_access_to_do_this_opertaion");
                errorCount++;
            }
            statusObj.put("campaignName", properties.getProperty("CAMPAIGN_NAME"));
            statusObj.put("statusMessage", message);
            statusObjList.put(statusObj);
        }
        String bulkMessageType = "success";
        String bulkStatusMessage = null;
        // A single-item delete takes its own message as the bulk message. Every processed
        // campaign has an entry in the list here.
        if (totalCount.intValue() == 1) {
            if(errorCount == 1){
                bulkMessageType = "error";
            }
            bulkStatusMessage = (String)((JSONObject)statusObjList.get(0)).get("statusMessage");
            statusObjList = new JSONArray();
        }
        else{
            if (errorCount > 0 && successCount > 0) {
                bulkMessageType = "warning";
                // Unlike enableDisableACC, the message keys here are fixed to delete. With 4
                // campaigns of which 1 fails, the partial-success text is formatted with 1.
                bulkStatusMessage = MessageFormat.format(rb.getString("admp.auto.acc.status_msg.partial_success_delete_acc"), errorCount );
            } else if (errorCount >0 && successCount == 0) {
                bulkMessageType = "error";
                bulkStatusMessage = MessageFormat.format(rb.getString("admp.auto.acc.status_msg.failure_delete_acc"), errorCount, ((JSONObject)statusObjList.get(0)).get("statusMessage"));
            }
            else if(errorCount == 0 && successCount > 0){
                bulkStatusMessage = MessageFormat.format(rb.getString("admp.auto.acc.status_msg.successful_delete_acc"), successCount);
            }
        }
        responseObj.put("message",bulkStatusMessage);
        responseObj.put("status",bulkMessageType);
        responseObj.put("statusList",statusObjList);
    }
    /**
     * Builds the two filter groups for the listing: domains taken from the caller's campaigns, and
     * status options. Their value fields, domainCategory and statusCategory, are the category
     * strings that getACCResultList and getACCCount test. The domain group is appended only after
     * its query and loop succeed, so an exception there returns an empty array.
     */
    public static JSONArray getACCFilterList(Long loginId, AdventNetResourceBundle rb) {
        JSONArray filterList = new JSONArray();
        try {
            JSONObject domainFilter = new JSONObject();
            JSONArray domainLists = new JSONArray();
            domainFilter.put("label", rb.getString("admp.auto.common.text.domains"));
            domainFilter.put("value", "domainCategory");
            domainFilter.put("optionList", domainLists);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "DOMAIN_NAME"));
            // Non-admin logins only see the domains of their own campaigns, which matches the
            // owner rule of the listing.
            if(!CommonUtil.ADMIN_LOGIN_ID.equals(loginId)){
                selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CREATED_BY"), loginId, QueryConstants.EQUAL));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE);
            ArrayList<String> domains = new ArrayList<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String domainName = (String) row.get("DOMAIN_NAME");
                // Domains repeat across campaigns, so only the first occurrence is kept, in the
                // order the rows are read. Campaigns in domains A, B and A give the options A and
                // B.
                if (domains.contains(domainName)) {
                    continue;
                }
                domains.add(domainName);
                JSONObject domainDetails = new JSONObject();
                domainDetails.put("label", domainName);
                domainDetails.put("value", domainName);
                domainLists.put(domainDetails);
            }
            filterList.put(domainFilter);
            JSONObject statusFilter = new JSONObject();
            JSONArray statusList = new JSONArray();
            statusFilter.put("label",rb.getString("admp.admin.export_mailbox.status"));
            statusFilter.put("value","statusCategory");
            statusFilter.put("optionList",statusList);
            JSONObject filterDetails = new JSONObject();
            filterDetails.put("label",rb.getString("admp.mgmt.user_mgmt.ts_env.input.enable"));
            // Option values 3 and 4 are compared with Scheduled_Task ADMIN_STATUS when the status
            // filter is applied. They are the same values that enableDisableACC stores.
            filterDetails.put("value","3");
            statusList.put(filterDetails);
            filterDetails = new JSONObject();
            filterDetails.put("label",rb.getString("admp.mgmt.user_mgmt.ts_env.input.disable"));
            filterDetails.put("value","4");
            statusList.put(filterDetails);
            filterList.put(statusFilter);
        } catch (Exception e){
            e.printStackTrace();
        }
        return filterList;
    }

    /**
     * Builds a section title in 12 point bold dark grey with 10 points of space after it. It is
     * used for report sections and for the title row of createObjectSummaryTable.
     */
    private static Paragraph heading(String titleValue, HashMap<String, BaseFont> fontsInfo) {
        BaseFont defaultFont = fontsInfo.get("defaultFont");
        BaseFont defaultBoldFont = fontsInfo.get("defaultBoldFont");
        Paragraph title = new Paragraph(titleValue, getFont(defaultBoldFont, 12, new Color(60, 60, 60)));
        title.setSpacingAfter(10);
        return title;
    }

    /**
     * A null color leaves the font's default color, so only the font and size are set.
     */
    public static Font getFont(BaseFont baseFont, float fontSize, Color color) {
        Font font = new Font(baseFont);
        font.setSize(fontSize);
        if (color != null) {
            font.setColor(color);
        }
        return font;
    }

    /**
     * Sets size, style and an RGB color in one call, for example 10 point normal grey with 60, 60,
     * 60.
     */
    public static Font getFont(BaseFont baseFont, float fontSize, int style, int red, int green, int blue) {
        Font font = new Font(baseFont);
        font.setSize(fontSize);
        font.setStyle(style);
        font.setColor(red, green, blue);
        return font;
    }

    /**
     * Streams a PDF report to the response. finalData must hold CampaignName, summaryData,
     * selectedEntitlement, selectedObjects, AllEntitlements, groupUsersLists,
     * individualMemberAudits, objectGUIDVsFullNames and taskList, and may hold maxColumnWidth and
     * password. Exceptions are printed, and the document is closed in the finally block.
     */
    public static void exportReport(HttpServletResponse response, HashMap finalData, AdventNetResourceBundle rb, Long loginId) throws IOException {
        Document doc = new Document();
        try {
            // Fonts are chosen by locale and login. Every table builder reads defaultFont and
            // defaultBoldFont from this same map.
            HashMap<String, BaseFont> fontsInfo = ExportUtil.getFonts(rb.getLocale(), loginId);
            BaseFont defaultFont = fontsInfo.get("defaultFont");
            BaseFont defaultBoldFont = fontsInfo.get("defaultBoldFont");
            // The page is as wide as the widest table needs, at least 595 points, plus 60 for the
            // side margins. A maxColumnWidth of 400 gives 595 + 60 = 655, and one of 900 gives
            // 960. The height stays 842.
            float pageColumnWidth = 0;
            if (finalData.get("maxColumnWidth") != null) {
                pageColumnWidth = Float.valueOf(finalData.get("maxColumnWidth").toString());
            }
            if (pageColumnWidth < 595) {
                pageColumnWidth = 595;
            }
            // The download header is set before the writer takes the output stream, because
            // response headers cannot be changed once the body has started.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + "ADMPReport" + ".pdf\"");
            pageColumnWidth += 60;
            // This sized document replaces the one created before the try, and the finally block
            // closes whichever one is current.
            doc = new Document(new Rectangle(pageColumnWidth, 842));
            // Left and right margins of 30 each add up to the 60 added to the width above, so the
            // content keeps the full computed width.
            doc.setMargins(30, 30, 36, 36);
            PdfWriter writer = PdfWriter.getInstance(doc, response.getOutputStream());
            PdfPageHandler.initPageHandler(writer, defaultFont, 0, rb);
            // A non-empty password encrypts the file, using the same bytes as both the user and
            // the owner password.
            String password = finalData.get("password") != null ? String.valueOf(finalData.get("password")) : null;
            if ((password != null) && (!password.equalsIgnoreCase(""))) {
                writer.setEncryption(password.getBytes(), password.getBytes(), 2052, 2);
            }
            String logoImgPath = JRFieldDesignUtil.getLogoPath("pdf");
            // A logo path whose file does not exist becomes empty, and then no logo image is
            // loaded, so the logo cell stays empty.
            if (logoImgPath != null) {
                // Quotes are removed before the file check and again before the image is loaded,
                // so a quoted path is accepted.
                File logoFile = new File(logoImgPath.replace("\"", ""));
                if(!logoFile.exists()) {
                    logoImgPath = "";
                }
            }
            Image logoImg = null;
            if (logoImgPath != null && !logoImgPath.isEmpty()) {
                logoImg = Image.getInstance(logoImgPath.replace("\"", ""));
                // scaleToFit keeps the aspect ratio while fitting the logo inside a 200 by 45
                // point box.
                logoImg.scaleToFit(200, 45);
            }
            float[] headerTableColwidths = new float[2];
            // The header table has two equal columns. The logo goes on the left, and on the right
            // the report heading sits above the campaign name in 16 point bold, both right
            // aligned.
            float tableColwidth = pageColumnWidth / 2;
            Arrays.fill(headerTableColwidths, tableColwidth);
            PdfPTable headingTable = new PdfPTable(headerTableColwidths);
            PdfPCell headerLogoCell = logoImg != null ? new PdfPCell(logoImg) : new PdfPCell();
            headerLogoCell.setHorizontalAlignment(4);
            headerLogoCell.setBorder(Rectangle.NO_BORDER);
            Paragraph heading = new Paragraph(rb.getString("admp.acc.export.report.heading"));
            heading.setFont(new Font(defaultFont, 10));
            heading.setAlignment(Element.ALIGN_RIGHT);
            Paragraph accName = new Paragraph((String) finalData.get("CampaignName"), new Font(defaultBoldFont, 16));
            accName.setAlignment(Element.ALIGN_RIGHT);
            PdfPCell accNameCell = new PdfPCell();
            accNameCell.setBorder(Rectangle.NO_BORDER);
            accNameCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            accNameCell.addElement(heading);
            accNameCell.addElement(accName);
            headingTable.addCell(headerLogoCell);
            headingTable.addCell(accNameCell);
            headingTable.setWidthPercentage(100);
            headingTable.setSpacingAfter(15);
            // The document is opened only now, after the writer and page handler are attached,
            // because content cannot be added before open.
            doc.open();
            doc.add(headingTable);
            // report summary
            PdfPTable reportSummaryTable = createReportSummaryTable((LinkedHashMap<String, Object>) finalData.get("summaryData"), new Color(244, 244, 244), null, 1, fontsInfo);
            reportSummaryTable.setSpacingAfter(12);
            reportSummaryTable.setWidthPercentage(100);
            doc.add(reportSummaryTable);
            // selected Entitlements Heading
            doc.add(heading(rb.getString("admp.acc.heading.selectedEntitlements"), fontsInfo));
            // select Entitlements Table
            PdfPTable selectedEntitlementsTable = createListTable((ArrayList<LinkedHashMap<String, Object>>) finalData.get("selectedEntitlement"), 1, null, pageColumnWidth, rb, fontsInfo);
            selectedEntitlementsTable.setSpacingAfter(12);
            selectedEntitlementsTable.setWidthPercentage(100);
            doc.add(selectedEntitlementsTable);
            // Selected Object Heading.
            doc.add(heading(rb.getString("admp.reports.export.selected_objects"), fontsInfo));
            PdfPTable selectedObjectsTable = createReportSummaryTable((LinkedHashMap<String, Object>) finalData.get("selectedObjects"), null, new Color(228, 228, 228), 2, fontsInfo);
            selectedObjectsTable.setSpacingAfter(12);
            selectedObjectsTable.setWidthPercentage(100);
            doc.add(selectedObjectsTable);
            // Entitlements Summary and Name
            ArrayList<LinkedHashMap<String, Object>> AllEntitlements = (ArrayList<LinkedHashMap<String, Object>>) finalData.get("AllEntitlements");
            HashMap hashMap = (HashMap) finalData.get("groupUsersLists");

            for (LinkedHashMap<String, Object> EntitlementMap : AllEntitlements) {
                for (Map.Entry<String, Object> entitlement : EntitlementMap.entrySet()) {
                    PdfPTable objectSummaryTable = createObjectSummaryTable((LinkedHashMap<String, Object>) entitlement.getValue(), pageColumnWidth, rb.getString(entitlement.getKey()), fontsInfo);
                    objectSummaryTable.setSpacingAfter(12);
                    objectSummaryTable.setWidthPercentage(100);
                    doc.add(objectSummaryTable);
                    HashMap<String, String> tableTypeProps = new HashMap<>();
                    tableTypeProps.put("linklabel", rb.getString("admp.acc.export.report.view.audit"));
                    ArrayList<ArrayList<LinkedHashMap<String, Object>>> groupUsersLists = (ArrayList<ArrayList<LinkedHashMap<String, Object>>>) hashMap.get(entitlement.getKey());
                    // Each inner list becomes a separate table with its own repeating header row.
                    for (ArrayList<LinkedHashMap<String, Object>> groupUsersList : groupUsersLists) {
                        PdfPTable objectTable = createListTable(groupUsersList, 3, tableTypeProps, pageColumnWidth, rb, fontsInfo);
                        objectTable.setSpacingAfter(12);
                        objectTable.setWidthPercentage(100);
                        doc.add(objectTable);
                    }
                }
            }
            // The audit sections use three parallel lists indexed alike. The loop runs over
            // objectGUIDVsFullNames, so individualMemberAudits and taskList need at least as many
            // entries. The taskList entries are resource keys for the section heading.
            ArrayList<HashMap<String, ArrayList<LinkedHashMap<String, Object>>>> individualMemberAudits = (ArrayList<HashMap<String, ArrayList<LinkedHashMap<String, Object>>>>) finalData.get("individualMemberAudits");
            ArrayList<HashMap> objectGUIDVsFullNames = (ArrayList<HashMap>) finalData.get("objectGUIDVsFullNames");
            ArrayList<String> taskList = (ArrayList<String>) finalData.get("taskList");
            for (int i = 0; i < objectGUIDVsFullNames.size(); i++) {
                for (Map.Entry<String, ArrayList<LinkedHashMap<String, Object>>> entry : individualMemberAudits.get(i).entrySet()){
                    Chunk destinationPhrase = new Chunk(rb.getString(taskList.get(i)) + " " + rb.getString("admp.acc.export.report.entitlement.audit.details") + " - " + objectGUIDVsFullNames.get(i).get(entry.getKey()));
                    // The object id becomes a named destination. This is the target that
                    // createListTable's type 3 rows set with setLocalGoto, so a view-audit link in
                    // an object table jumps to this section.
                    destinationPhrase.setLocalDestination(entry.getKey());
                    Paragraph autditHeadline = new Paragraph(destinationPhrase);
                    autditHeadline.setFont(getFont(defaultBoldFont, 10, new Color(60, 60, 60)));
                    autditHeadline.setSpacingAfter(10);
                    doc.add(autditHeadline);
                    // The audit rows are drawn as a type 2 table, with every value in its own
                    // cell.
                    PdfPTable auditTable = createListTable(entry.getValue(), 2, null, pageColumnWidth, rb, fontsInfo);
                    auditTable.setSpacingAfter(12);
                    auditTable.setWidthPercentage(100);
                    doc.add(auditTable);
                }
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            doc.close();
        }
    }

   /**
    * Returns null when data is null or empty. Headings are the keys of the first row, translated
    * through the resource bundle, and each column gets an equal share of pageColumnWidth. Type 1
    * draws entitlement rows, type 2 copies every value of each row, and type 3 adds a link column.
    * Type 3 without tableTypeProps, or any other type, draws only the header row.
    */
   public static PdfPTable createListTable(ArrayList<LinkedHashMap<String, Object>> data,Integer tableType, HashMap<String, String> tableTypeProps, float pageColumnWidth, AdventNetResourceBundle rb, HashMap<String, BaseFont> fontsInfo) {
    if(data != null && data.size() > 0) {
        BaseFont defaultFont = fontsInfo.get("defaultFont");
        BaseFont defaultBoldFont = fontsInfo.get("defaultBoldFont");
        Set<String> heading = data.get(0).keySet();
        float[] tableColwidths = new float[heading.size()];
        float tableColwidth = pageColumnWidth / heading.size();
        Arrays.fill(tableColwidths, tableColwidth);
        if(tableType.equals(3)){

        }
        PdfPTable table = new PdfPTable(tableColwidths);
        // The first row is marked as a header, so it repeats at the top of each page the table
        // spans.
        table.setHeaderRows(1);
        table.setHeadersInEvent(true);
        table.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
        for (String key : heading) {
            Paragraph header = new Paragraph(rb.getString(key), new Font(defaultFont, 10, Font.NORMAL, Color.WHITE));
            PdfPCell headerCell = new PdfPCell(header);
            headerCell.setBorder(Rectangle.NO_BORDER);
            headerCell.setBackgroundColor(new Color(85, 96, 103));
            headerCell.setPaddingLeft(2);
            headerCell.setPaddingTop(5);
            headerCell.setPaddingRight(2);
            headerCell.setPaddingBottom(10);
            headerCell.setMinimumHeight(20);
            table.addCell(headerCell);
        }
        if (tableType == 1) {
            Boolean flip = false;
            for (LinkedHashMap<String,Object> entitlementVsInputDetails : data) {
                // Type 1 rows must hold the entitlement text under admp.auto.acc.entitlements and
                // a HashMap of input names to values under admp.reports.common.text.input_details.
                // With two headings, each row fills exactly two cells.
                String Entitlement = (String) entitlementVsInputDetails.get("admp.auto.acc.entitlements");
                Paragraph entitlementPara = new Paragraph(Entitlement, getFont(defaultFont, 9, null));
                PdfPCell EntitlementCell = new PdfPCell(entitlementPara);
                EntitlementCell.setBorderColor(new Color(228, 228, 228));
                EntitlementCell.setPaddingLeft(2);
                EntitlementCell.setPaddingTop(5);
                EntitlementCell.setPaddingRight(2);
                EntitlementCell.setPaddingBottom(10);
                EntitlementCell.setMinimumHeight(20);
                table.addCell(EntitlementCell);

                Paragraph nestedValues = new Paragraph();
                // Each input detail becomes one line with a bold name and a plain value, so inputs
                // a=1 and b=2 give the lines "a: 1" and "b: 2" in the map's iteration order.
                for (Map.Entry<String, String> entry : ((HashMap<String, String>) entitlementVsInputDetails.get("admp.reports.common.text.input_details")).entrySet()) {
                    Chunk key = new Chunk(entry.getKey() + ": ", getFont(defaultBoldFont, 9, null));
                    Chunk value = new Chunk(entry.getValue(), getFont(defaultFont, 9, null));
                    Phrase phrase = new Phrase();
                    phrase.add(key);
                    phrase.add(value);
                    phrase.add(Chunk.NEWLINE);
                    nestedValues.add(phrase);
                }
                PdfPCell inputDetailsCell = new PdfPCell(nestedValues);
                inputDetailsCell.setBorderColor(new Color(228, 228, 228));
                inputDetailsCell.setPaddingLeft(2);
                inputDetailsCell.setPaddingTop(5);
                inputDetailsCell.setPaddingRight(2);
                inputDetailsCell.setPaddingBottom(10);
                inputDetailsCell.setMinimumHeight(20);
                table.addCell(inputDetailsCell);
                if(flip) {
                    EntitlementCell.setBackgroundColor(new Color(244, 244, 244));
                    inputDetailsCell.setBackgroundColor(new Color(244, 244, 244));
                }
                flip = !flip;
            }

        } else if (tableType == 2) {
            Boolean flip = false;
            for (LinkedHashMap<String, Object> iterator1 : data) {
                for (Map.Entry<String, Object> entryMap : iterator1.entrySet()) {
                    // Each value is written with toString, so a null value throws and ends the
                    // export through its catch.
                    Object val = entryMap.getValue();
                    Paragraph valuePara = new Paragraph(val.toString(), getFont(defaultFont, 10, null));
                    PdfPCell headerCell = new PdfPCell(valuePara);
                    headerCell.setBorderColor(new Color(228, 228, 228));
                    headerCell.setPaddingLeft(2);
                    headerCell.setPaddingTop(5);
                    headerCell.setPaddingRight(2);
                    headerCell.setPaddingBottom(10);
                    headerCell.setMinimumHeight(20);
                    if (flip) {
                        headerCell.setBackgroundColor(new Color(244, 244, 244));
                    }
                    table.addCell(headerCell);
                }
                flip = !flip;
            }
        } else if (tableType == 3 && tableTypeProps != null) {
            Boolean flip = false;
            for (LinkedHashMap<String, Object> tableViewData : data) {
                // The audit entry is removed from each row before its cells are drawn, which also
                // changes the caller's map. The header row was drawn earlier and kept that column.
                // A row of three data values plus the audit entry therefore fills four columns
                // with three value cells and the link cell. Rendering the same list again would
                // find no audit entry.
                String objectGUID = String.valueOf(tableViewData.remove("admp.acc.export.report.audit"));
                for (Map.Entry<String, Object> entry : tableViewData.entrySet()) {
                    Object val = entry.getValue();
                    // Empty values are shown as a dash so that no cell is left blank.
                    if(val.equals("")){
                        val = "-";
                    }
                    Paragraph valuePara = new Paragraph(String.valueOf(val), getFont(defaultFont, 10, null));
                    PdfPCell headerCell = new PdfPCell(valuePara);
                    headerCell.setBorderColor(new Color(228, 228, 228));
                    headerCell.setPaddingLeft(2);
                    headerCell.setPaddingTop(5);
                    headerCell.setPaddingRight(2);
                    headerCell.setPaddingBottom(10);
                    headerCell.setMinimumHeight(20);
                    if (flip) {
                        headerCell.setBackgroundColor(new Color(244, 244, 244));
                    }
                    table.addCell(headerCell);
                }
                Paragraph paragraph = new Paragraph();
                // getExportTableResult stores a dash for pending objects, which get a plain dash
                // here. Any other id becomes a link to the destination named by that id.
                if (objectGUID.equalsIgnoreCase("-")) {
                    paragraph.setFont(getFont(defaultFont, 10, new Color(78, 164, 199)));
                    paragraph.add("-");
                } else {
                    paragraph.add(new Chunk(tableTypeProps.get("linklabel"), getFont(defaultFont, 10, new Color(78, 164, 199))).setLocalGoto(objectGUID));
                }
                PdfPCell linkCell = new PdfPCell(paragraph);
                linkCell.setBorderColor(new Color(228, 228, 228));
                linkCell.setPaddingLeft(2);
                linkCell.setPaddingTop(5);
                linkCell.setPaddingRight(2);
                linkCell.setPaddingBottom(10);
                linkCell.setMinimumHeight(20);
                if (flip) {
                    linkCell.setBackgroundColor(new Color(244, 244, 244));
                }
                table.addCell(linkCell);
                flip = !flip;
            }
        }
        return table;
    }
    return null;
    }

    /**
     * Draws a list of strings as a one-column table, one cell per string, each with the given
     * border flags. A null list yields an empty table.
     */
    public static PdfPTable arrayListToTable(ArrayList<String> data, Integer border, HashMap<String, BaseFont> fontsInfo) {
        BaseFont defaultFont = fontsInfo.get("defaultFont");
        PdfPTable pdfTable = new PdfPTable(1);
        if(data == null) {
            return pdfTable;
        }
        for(String value : data) {
            Paragraph paragraph2 = new Paragraph();
            paragraph2.setFont(new Font(defaultFont, 10));
            paragraph2.add(value);
            PdfPCell headerCell2 = new PdfPCell(paragraph2);
            headerCell2.setBorder(border);
            pdfTable.addCell(headerCell2);
        }
        return pdfTable;
    }

    /**
     * Returns null for null or empty data. Type 1 expects each value to be a map of labels to
     * values and draws it as a small label, colon and value table placed in a two-column grid.
     * Type 2 expects each value to be a list of strings and draws all entries as rows of one inner
     * table inside a single cell.
     */
    public static PdfPTable createReportSummaryTable(LinkedHashMap<String, Object> data, Color bGcolor, Color border, Integer tableType, HashMap<String, BaseFont> fontsInfo) throws DocumentException {
        PdfPTable pdfTable = null;
        if (data != null && data.size() > 0) {
            BaseFont defaultFont = fontsInfo.get("defaultFont");
            BaseFont defaultBoldFont = fontsInfo.get("defaultBoldFont");
            float[] tableColwidths = new float[3];
            if (tableType == 1) {
                pdfTable = new PdfPTable(2);
                for (Map.Entry<String, Object> iterator : data.entrySet()) {
                    // tableColwidths has three entries, so each section table has three columns:
                    // label, colon and value.
                    PdfPTable lhsVsRhsTable = new PdfPTable(tableColwidths);
                    lhsVsRhsTable.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
                    for (Map.Entry<String, Object> entry : ((LinkedHashMap<String, Object>) iterator.getValue()).entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        Paragraph paragraph1 = new Paragraph(key, getFont(defaultFont, 10, Font.NORMAL, 60, 60, 60));
                        paragraph1.setKeepTogether(true);
                        PdfPCell headerCell1 = new PdfPCell(paragraph1);
                        headerCell1.setBorder(Rectangle.NO_BORDER);
                        headerCell1.setPadding(5);

                        Paragraph paragraph2 = new Paragraph(String.valueOf(value), getFont(defaultFont, 10, null));
                        PdfPCell headerCell2 = new PdfPCell(paragraph2);
                        headerCell2.setBorder(Rectangle.NO_BORDER);
                        headerCell2.setPadding(5);

                        Paragraph colonParagraph = new Paragraph(": ", getFont(defaultFont, 10, null));
                        PdfPCell colonCell = new PdfPCell(colonParagraph);
                        colonCell.setBorder(Rectangle.NO_BORDER);
                        colonCell.setPadding(5);

                        lhsVsRhsTable.addCell(headerCell1);
                        lhsVsRhsTable.addCell(colonCell);
                        lhsVsRhsTable.addCell(headerCell2);
                        // The relative widths 120, 10 and 275 give the label about 30 percent of
                        // the row (120 of 405) and the value about 68 percent.
                        lhsVsRhsTable.setWidths(new float[]{120f, 10f, 275f});

                    }
                    PdfPCell rowCell = new PdfPCell(lhsVsRhsTable);
                    // A fixed leading of 1.5 plus one times the font size sets the line spacing
                    // inside the section cell.
                    rowCell.setLeading(1.5f,1f);
                    rowCell.setBorder(Rectangle.NO_BORDER);
                    rowCell.setPadding(15);
                    if(bGcolor != null) {
                        rowCell.setBackgroundColor(bGcolor);
                    }
                    if(border != null) {
                        rowCell.setBorderColor(border);
                    }
                    // A two-column table draws only complete rows, so an odd number of entries
                    // is padded with an empty cell after the loop.
                    pdfTable.addCell(rowCell);
                }
                // Three sections fill the first row and half of the second, and the empty cell
                // completes it. Four sections need no padding.
                if (data.size() % 2 != 0) {
                    PdfPCell emptyCell = new PdfPCell();
                    emptyCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable.addCell(emptyCell);
                }
            } else if(tableType == 2) {
                pdfTable = new PdfPTable(1);
                PdfPTable innerTable = new PdfPTable(3);
                innerTable.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);

                PdfPCell borderCell = new PdfPCell();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    String key = entry.getKey();
                    // A null list still produces a cell, because arrayListToTable returns an empty
                    // table for null.
                    ArrayList<String> value = (ArrayList<String>) entry.getValue();
                    Paragraph paragraph1 = new Paragraph(key, getFont(defaultFont, 10, Font.NORMAL, 60, 60, 60));
                    paragraph1.setKeepTogether(true);
                    PdfPCell headerCell1 = new PdfPCell(paragraph1);
                    headerCell1.setBorder(Rectangle.NO_BORDER);
                    headerCell1.setPadding(15);

                    PdfPCell headerCell2 = new PdfPCell(arrayListToTable(value, Rectangle.NO_BORDER, fontsInfo));
                    headerCell2.setBorder(Rectangle.NO_BORDER);
                    headerCell2.setPadding(15);

                    Paragraph colonParagraph = new Paragraph(": ", getFont(defaultFont, 10, null));
                    PdfPCell colonCell = new PdfPCell(colonParagraph);
                    colonCell.setBorder(Rectangle.NO_BORDER);
                    colonCell.setPadding(15);

                    if(bGcolor != null) {
                        borderCell.setBackgroundColor(bGcolor);
                    }
                    if(border != null) {
                        borderCell.setBorderColor(border);
                    }

                    innerTable.addCell(headerCell1);
                    innerTable.addCell(colonCell);
                    innerTable.addCell(headerCell2);
                    // The widths 0.2, 0.05 and 0.75 are relative, giving the label 20, the colon 5
                    // and the values 75 percent of the row.
                    innerTable.setWidths(new float[]{0.2f, 0.05f, 0.75f});
                    innerTable.setWidthPercentage(100);

                }
                // The inner table collects every entry and is added to the border cell once.
                borderCell.addElement(innerTable);
                pdfTable.addCell(borderCell);
            }
        }
        return  pdfTable;
    }

    /**
     * Draws one entitlement's summary as a two-column table. The first row is a title spanning
     * both columns. The second is a grey row with the input heading and the "heading - total"
     * count. The third is a grey row with the input detail grid beside the object count grid. data
     * must hold inputdetailsHeading, totalobjectsheading, total, inputdetails as a map of strings,
     * and objectcounts as a map of names to integers.
     */
    public static PdfPTable createObjectSummaryTable(LinkedHashMap<String, Object> data, float pageColumnWidth, String entitlementTitle, HashMap<String, BaseFont> fontsInfo) throws DocumentException {
        float[] tableColwidths = new float[2];
        float tableColwidth = pageColumnWidth / 2;
        Arrays.fill(tableColwidths, tableColwidth);
        PdfPTable table = new PdfPTable(tableColwidths);
        // The two header rows, the title and the heading row, repeat on every page the table
        // spans.
        table.setHeaderRows(2);
        table.setHeadersInEvent(true);
        PdfPCell entitlementTitleCell = new PdfPCell();
        entitlementTitleCell.setColspan(2);
        entitlementTitleCell.addElement(heading(entitlementTitle, fontsInfo));
        entitlementTitleCell.setBorder(Rectangle.NO_BORDER);
        table.addCell(entitlementTitleCell);
        BaseFont defaultFont = fontsInfo.get("defaultFont");
        BaseFont defaultBoldFont = fontsInfo.get("defaultBoldFont");
        Paragraph inputPara = new Paragraph(String.valueOf(data.get("inputdetailsHeading")), getFont(defaultBoldFont, 8, null));
        PdfPCell inputDetails = new PdfPCell(inputPara);
        inputDetails.setBorder(Rectangle.NO_BORDER);
        inputDetails.setPaddingLeft(10);
        inputDetails.setPaddingTop(10);
        inputDetails.setBackgroundColor(new Color(244, 244, 244));
        table.addCell(inputDetails);

        // With totalobjectsheading "Objects" and total 12, the cell reads "Objects - 12".
        Paragraph countPara = new Paragraph(data.get("totalobjectsheading") + " - " + data.get("total"), getFont(defaultBoldFont, 8, null));
        PdfPCell inputDetailsCount = new PdfPCell(countPara);
        inputDetailsCount.setBorder(Rectangle.NO_BORDER);
        inputDetailsCount.setPaddingLeft(10);
        inputDetailsCount.setPaddingTop(10);
        inputDetailsCount.setBackgroundColor(new Color(244, 244, 244));
        table.addCell(inputDetailsCount);


        // Each input detail is drawn as name, dash and value, with relative widths of 20, 5 and 75
        // percent.
        tableColwidths = new float[3];
        PdfPTable nestedValuesTable = new PdfPTable(tableColwidths);
        for (Map.Entry<String, String> entry : ((HashMap<String, String>) data.get("inputdetails")).entrySet()) {
            Paragraph header1 = new Paragraph(entry.getKey(), new Font(defaultFont, 8, Font.NORMAL, new Color(60, 60, 60)));
            header1.setKeepTogether(true);
            PdfPCell headerCell1 = new PdfPCell(header1);
            headerCell1.setBorder(Rectangle.NO_BORDER);
            headerCell1.setPadding(0);

            Paragraph header2 = new Paragraph(entry.getValue(), new Font(defaultFont, 8));
            PdfPCell headerCell2 = new PdfPCell(header2);
            headerCell2.setBorder(Rectangle.NO_BORDER);
            headerCell2.setPadding(0);

            Paragraph colon = new Paragraph("- ", new Font(defaultFont, 8));
            PdfPCell nestedCell = new PdfPCell(colon);
            nestedCell.setBorder(Rectangle.NO_BORDER);
            headerCell2.setPadding(0);

            nestedValuesTable.addCell(headerCell1);
            nestedValuesTable.addCell(nestedCell);
            nestedValuesTable.addCell(headerCell2);
            nestedValuesTable.setWidths(new float[]{0.2f, 0.05f, 0.75f});
        }

        PdfPCell nestedValuesCell = new PdfPCell(nestedValuesTable);
        nestedValuesCell.setBorder(Rectangle.NO_BORDER);
        nestedValuesCell.setPaddingLeft(10);
        nestedValuesCell.setPaddingTop(5);
        nestedValuesCell.setPaddingBottom(10);
        nestedValuesCell.setBackgroundColor(new Color(244, 244, 244));
        table.addCell(nestedValuesCell);


        float[] tableColwidths1 = new float[3];
        // Each count column is a third of half the page. For a page width of 655 that is 655 / 2 /
        // 3, about 109 points.
        float tableColwidth1 = pageColumnWidth / 2/ 3;
        Arrays.fill(tableColwidths1, tableColwidth1);
        PdfPTable objcounts = new PdfPTable(tableColwidths1);

        // The counts fill a three-column grid, and a short last row is padded with empty cells.
        for (Map.Entry<String, Integer> entry : ((LinkedHashMap<String, Integer>) data.get("objectcounts")).entrySet()) {
            Paragraph header1 = new Paragraph(entry.getKey(), new Font(defaultFont, 8, Font.NORMAL, new Color(60, 60, 60)));
            header1.setKeepTogether(true);
            String value = entry.getValue().toString();
            Paragraph header2 = new Paragraph(value, new Font(defaultFont, 8, Font.BOLD, new Color(60, 60, 60)));
            header2.setKeepTogether(true);

            PdfPCell headerCell1 = new PdfPCell();
            headerCell1.addElement(header1);
            headerCell1.addElement(header2);
            headerCell1.setBorder(Rectangle.NO_BORDER);
            headerCell1.setPadding(0);
            objcounts.addCell(headerCell1);

        }
        // The loop starts at the count's remainder by three and adds cells until it reaches 3.
        // Four counts give remainder 1 and two empty cells, five counts give one, and three or six
        // counts start at 0 and add none.
        int objCountSize = ((Map) data.get("objectcounts")).size();
        for (int i = objCountSize % 3; i > 0 && i < 3; i++) {
            PdfPCell emptyCell = new PdfPCell();
            emptyCell.setBorder(Rectangle.NO_BORDER);
            objcounts.addCell(emptyCell);
        }
        PdfPCell objCountCell = new PdfPCell(objcounts);
        objCountCell.setBorder(Rectangle.NO_BORDER);
        objCountCell.setPaddingLeft(10);
        objCountCell.setPaddingTop(5);
        objCountCell.setPaddingBottom(10);
        objCountCell.setBackgroundColor(new Color(244, 244, 244));
        table.addCell(objCountCell);
        return table;
    }

    /**
     * Turns result rows into display maps for the object tables of the export. For each result
     * row, the columns follow the iteration order of coloumnIdVsColoumnName. Its keys are compared
     * with Integer ids and the string OBJECT_GUID, so a result row must use keys of the same
     * types. Values missing from the row become a dash. Any exception is printed and the rows
     * built so far are returned.
     */
    public static ArrayList<LinkedHashMap<String, Object>> getExportTableResult(Integer ObjectType,Long reqActionId, ArrayList<Hashtable<Object, String>> resultList, Hashtable multipleValuesSids, HashMap coloumnIdVsColoumnName, AdventNetResourceBundle rb) {
        ArrayList<LinkedHashMap<String, Object>> listToTableMapping = new ArrayList<>();
        try {
            for (Hashtable<Object, String> result : resultList) {
                LinkedHashMap<String, Object> coloumnIdVsColoumnNameForUsers = new LinkedHashMap<>();
                for (Object key : coloumnIdVsColoumnName.keySet()) {
                    // certification status column holds a resource key
                    if (key.equals(1101455)) {
                        coloumnIdVsColoumnNameForUsers.put((String) coloumnIdVsColoumnName.get(key), rb.getString(result.get(key)));
                    } else {
                        coloumnIdVsColoumnNameForUsers.put((String) coloumnIdVsColoumnName.get(key), (result.get(key) == null) ? "-" : result.get(key));
                    }
                }
                // Objects listed in multipleValuesSids have several values for some columns. Each
                // list is joined into one cell by dropping the brackets from its text, so [a, b]
                // becomes "a, b". Group membership actions replace column 1021, and O365 revoke
                // actions replace 17400 and also 17348 and 17349 when the column map holds them.
                // Other actions keep the single values.
                if (multipleValuesSids.containsKey(result.get("OBJECT_GUID"))) {
                    if(!reqActionId.equals(WorkFlowUtil.GROUP_MEMBERSHIP_USER_ACTION_ID) && !reqActionId.equals(WorkFlowUtil.GROUP_MEMBERSHIP_GROUP_ACTION_ID)) {
                        if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
                            coloumnIdVsColoumnNameForUsers.put((String) coloumnIdVsColoumnName.get(17400), ((ArrayList) ((Hashtable) multipleValuesSids.get(result.get("OBJECT_GUID"))).getOrDefault(17400, new ArrayList())).toString().replace("[", "").replace("]", ""));
                            if(coloumnIdVsColoumnName.containsKey(17348)) {
                                coloumnIdVsColoumnNameForUsers.put((String) coloumnIdVsColoumnName.get(17348), ((ArrayList) ((Hashtable) multipleValuesSids.get(result.get("OBJECT_GUID"))).getOrDefault(17348, new ArrayList())).toString().replace("[", "").replace("]", ""));
                            }
                            if(coloumnIdVsColoumnName.containsKey(17349)) {
                                coloumnIdVsColoumnNameForUsers.put((String) coloumnIdVsColoumnName.get(17349), ((ArrayList) ((Hashtable) multipleValuesSids.get(result.get("OBJECT_GUID"))).getOrDefault(17349, new ArrayList())).toString().replace("[", "").replace("]", ""));
                            }
                        }
                    } else{
                        coloumnIdVsColoumnNameForUsers.put((String) coloumnIdVsColoumnName.get(1021), ((ArrayList) ((Hashtable) multipleValuesSids.get(result.get("OBJECT_GUID"))).getOrDefault(1021, new ArrayList())).toString().replace("[", "").replace("]", ""));
                    }
                }
                // The audit entry is put last, so it lands in the last column of the type 3 table.
                // A row whose raw status equals the pending text gets a dash, which
                // createListTable draws as plain text. Other rows carry OBJECT_GUID, which becomes
                // the target of the view-audit link.
                String pendingMsg = ACCConstants.CERTIFICATION_STATUS_TEXT[ACCConstants.PENDING_STATUS];
                coloumnIdVsColoumnNameForUsers.put("admp.acc.export.report.audit", pendingMsg.equals(result.get(1101455)) ? "-" : result.get("OBJECT_GUID"));
                listToTableMapping.add(coloumnIdVsColoumnNameForUsers);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return listToTableMapping;
    }

    /**
     * Collects the audit trail of one certification task. Returns a map from each object unique id
     * to its audit rows, where each row is a map keyed by translated column headings. It also
     * fills the caller's objectIDVsFullName with a display name for each id. On any exception the
     * error is printed and whatever was gathered is returned.
     */
    public static HashMap<String, ArrayList<LinkedHashMap<String, Object>>> getIndividualMemberAuditDetails(WFTask task, HashMap objectIDVsFullName, AdventNetResourceBundle rb) {

        DataSet dataSet = null;
        Connection connection = null;
        HashMap<String, ArrayList<LinkedHashMap<String, Object>>> auditDetailObj = new HashMap<>();
        try {
            String detailsTableName = null;
            String selectionKey = "";
            String joinKey = "OBJECT_GUID";
            boolean isACCResultFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(task.getRequestActionId());
            // The details table and its key column depend on the request action. O365 group revoke
            // actions read O365Groups by GROUP_ID, and other O365 revoke actions read O365Users by
            // OBJECT_ID, both showing DISPLAY_NAME. All other actions take the table from the
            // request, showing FULL_NAME for ADSMUserGeneralDetails and GROUP_NAME otherwise.
            if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(task.getRequestActionId())) {
                if(ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(task.getRequestActionId())) {
                    detailsTableName = "O365Groups";
                    joinKey = "GROUP_ID";
                } else {
                    detailsTableName = "O365Users";
                    joinKey = "OBJECT_ID";
                }
                selectionKey = "DISPLAY_NAME";
            } else {
                detailsTableName = WorkFlowUtil.getDetailsTableName(task.getRequestId());
                selectionKey = detailsTableName.equalsIgnoreCase("ADSMUserGeneralDetails") ? "FULL_NAME" : "GROUP_NAME";
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP));
            Join join1 = new Join(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP), Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS), new String[]{"TASK_OBJECT_ID_MAP"}, new String[]{"TASK_OBJECT_ID_MAP"}, 2);
            Join join2 = new Join(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS), Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS), new String[]{"CERTIFIED_OBJECT_ID"}, new String[]{"CERTIFIED_OBJECT_ID"}, 1);
            Join join3 = new Join(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP), Table.getTable("ADSMBOARDS"), new String[]{"BOARD_ID"}, new String[]{"BOARD_ID"}, 1);
            // Links each certified object to its row in the chosen details table through
            // OBJECT_UNIQUE_ID and that table's key column, which supplies the display name.
            Join join4 = new Join(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS), Table.getTable(detailsTableName), new String[]{"OBJECT_UNIQUE_ID"}, new String[]{joinKey}, 1);
            query.addJoin(join1);
            query.addJoin(join2);
            query.addJoin(join3);
            query.addJoin(join4);
            query.addSelectColumn(Column.getColumn("ADSMBOARDS", "BOARD_NAME"));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "MODIFIED_TIME"));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "CERTIFICATION_STATUS"));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "COMMENTS"));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS, "NAME"));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "TECHNICIAN_NAME"));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "OBJECT_UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(detailsTableName, selectionKey));
            // Only the objects mapped to this task's monitor task id are read.
            Criteria criteria1 = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP, "REQ_MONITOR_TASK_ID"), task.getReqMonitorTaskId(), QueryConstants.EQUAL);
            query.setCriteria(criteria1);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                LinkedHashMap<String, Object> auditObj = new LinkedHashMap<>();
                auditObj.put(rb.getString("admp.auto.acc.certifier_selection"), rb.getString(dataSet.getAsString("BOARD_NAME")));
                // MODIFIED_TIME is taken as milliseconds since the epoch and formatted with the
                // date format DateTimeUtil returns for id 1.
                auditObj.put(rb.getString("admp.auto.acc_export_request_hirstory_certified_time"),DateTimeUtil.getDateFormat(1L).format(new Date(dataSet.getAsLong("MODIFIED_TIME"))));
                // CERTIFICATION_STATUS indexes the status text array, and the resulting text is
                // translated. A value outside the array throws and ends the loop through the
                // catch.
                auditObj.put(rb.getString("admp.mgmt.common.text.status"),rb.getString(ACCConstants.CERTIFICATION_STATUS_TEXT[((Integer) dataSet.getValue("CERTIFICATION_STATUS")).intValue()]));
                auditObj.put(rb.getString("admp.workflow.object_history.comments"), (dataSet.getAsString("COMMENTS") == null) ? "-" : dataSet.getAsString("COMMENTS"));
                auditObj.put(rb.getString("admp.acc.export.report.modified.access"), (dataSet.getAsString("NAME") == null) ? "-" : dataSet.getAsString("NAME"));
                auditObj.put(rb.getString("admp.acc.export.report.certified.by"), dataSet.getAsString("TECHNICIAN_NAME"));
                // Rows are grouped by object. The first row for an id starts its list, and later
                // rows, for example one per modified input NAME, are appended in query order.
                if (!auditDetailObj.containsKey(dataSet.getAsString("OBJECT_UNIQUE_ID"))) {
                    ArrayList<LinkedHashMap<String, Object>> last = new ArrayList<>();
                    last.add(auditObj);
                    auditDetailObj.put(dataSet.getAsString("OBJECT_UNIQUE_ID"), last);
                } else {
                    auditDetailObj.getOrDefault(dataSet.getAsString("OBJECT_UNIQUE_ID"),new ArrayList<>()).add(auditObj);
                }
                // The name map is written on every row, so the last row read for an id sets its
                // value.
                objectIDVsFullName.put(dataSet.getAsString("OBJECT_UNIQUE_ID"), dataSet.getAsString(selectionKey));
            }
            // For result-flow actions, the names are read again from the task result table. Its
            // UNIQUE_ID is matched against the collected ids and joined to the details table by
            // object id, and the names found replace those from the first query.
            if (isACCResultFlow) {
                // The ids come from the name map, which holds every object read above along with
                // any ids the caller had already put there.
                List uniqIds = (List) objectIDVsFullName.keySet().stream().collect(Collectors.toList());
                query = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
                query.addJoin(new Join(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, detailsTableName, new String[]{ACCConstants.OBJECT_ID}, new String[]{joinKey}, 2));
                query.addSelectColumn(Column.getColumn(detailsTableName, selectionKey));
                query.addSelectColumn(Column.getColumn(detailsTableName, joinKey));
                query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"));
                query.setCriteria(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"), uniqIds.toArray(), QueryConstants.IN));
                dataSet = relationalAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    objectIDVsFullName.put(dataSet.getAsString("UNIQUE_ID"), dataSet.getAsString(selectionKey));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return auditDetailObj;
    }

    /**
     * Builds the lines of the selected objects section as a map from translated heading to lines,
     * the shape that createReportSummaryTable type 2 draws. For all and custom selections, an
     * object type other than user or group adds nothing. An unknown selection type returns an
     * empty map.
     */
    public static LinkedHashMap<String, ArrayList<String>> getObjectSelectionDetails(Integer objectSelectionType, Integer objectType,LinkedTreeMap reportInput, Properties dataSetOutput, AdventNetResourceBundle rb) {
        LinkedHashMap<String, ArrayList<String>> selectedObjects = new LinkedHashMap<>();
        if (objectSelectionType.equals(ACCConstants.ALL_OBJECT_SELECTION)) {
            ArrayList<String> subSelectedObjects = new ArrayList<>();
            if (objectType.equals(ACCConstants.USER_OBJECT)) {
                subSelectedObjects.add(rb.getString("reports.advanced_filter.all"));
                selectedObjects.put(rb.getString("admp.common.text.selected_users"), subSelectedObjects);
            } else if (objectType.equals(ACCConstants.GROUP_OBJECT)) {
                subSelectedObjects.add(rb.getString("admp.reports.group_reports.report_tab_links.all_groups"));
                selectedObjects.put(rb.getString("reports.groups_report.selected_groups"), subSelectedObjects);
            }
        } else if (objectSelectionType.equals(ACCConstants.REPORT_SELECTION)) {
            // Only the first report in reportList is described. reportInput holds JSON parsed by
            // Gson, which is why its nested values are cast to LinkedTreeMap and ArrayList.
            LinkedTreeMap reportList = (LinkedTreeMap) ((ArrayList) reportInput.get("reportList")).get(0);
            ArrayList<String> reportNameArr = new ArrayList<>();
            reportNameArr.add(String.valueOf(reportList.get("reportName")));
            selectedObjects.put(rb.getString("admp.reports.dashboard.report_name"), reportNameArr);
            ArrayList<LinkedTreeMap> inputComponentsList = (ArrayList) reportList.get("inputComponents");
            ArrayList<String> inputDetailsArr = new ArrayList<>();
            for (LinkedTreeMap<String, Object> inputComponent : inputComponentsList) {
                String reportInputDetails = "";
                String name = String.valueOf(inputComponent.get("name"));
                LinkedTreeMap<String, Object> data = (LinkedTreeMap) inputComponent.get("data");
                // Text boxes and searchable selects give "TITLE : value". Checkboxes give one line
                // each with their CHECKED value, or false when it is unset.
                if (name.equalsIgnoreCase("input-textbox") || name.equalsIgnoreCase("searchable-select-box")) {
                    reportInputDetails = data.get("TITLE") + " : " + data.get("selectedValue");
                    inputDetailsArr.add(reportInputDetails);
                } else if (name.equalsIgnoreCase("input-checkbox")) {
                    ArrayList<LinkedTreeMap<String, String>> checkboxList = (ArrayList<LinkedTreeMap<String, String>>) data.get("checkboxes");
                    for (LinkedTreeMap<String, String> checkbox : checkboxList) {
                        reportInputDetails = checkbox.get("LABEL") + " : " + checkbox.getOrDefault("CHECKED", "false");
                        inputDetailsArr.add(reportInputDetails);
                    }
                } else {
                    // Other components count only when they carry selectedValue. LABLE wins over
                    // TITLE, and with neither the line starts with " : ". A component with LABLE
                    // "Days" and value 30 gives "Days : 30".
                    if (data.containsKey("selectedValue")) {
                        reportInputDetails = data.containsKey("TITLE") ? String.valueOf(data.get("TITLE")) : reportInputDetails;
                        reportInputDetails = data.containsKey("LABLE") ? String.valueOf(data.get("LABLE")) : reportInputDetails;
                        reportInputDetails += " : " + data.get("selectedValue");
                        inputDetailsArr.add(reportInputDetails);
                    }
                }
            }
            // Input details and column filters are added only when they hold entries, so an empty
            // group never appears as a heading with no lines.
            if(!inputDetailsArr.isEmpty()) {
                selectedObjects.put(rb.getString("admp.reports.common.text.input_details"), inputDetailsArr );
            }
            ArrayList<String> columnFilterList = (ArrayList<String>) dataSetOutput.get("filterDetails");
            if(columnFilterList != null && columnFilterList.size() > 0) {
                selectedObjects.put(rb.getString("admp.acc.heading.reportFilter"), columnFilterList);
            }
        } else if (objectSelectionType.equals(ACCConstants.CUSTOM_SELECTION)) {
            // Custom selections are passed through as stored under customeSelected. A missing list
            // stays null, which arrayListToTable draws as an empty table.
            ArrayList<String> customSelectionArr = (ArrayList<String>) dataSetOutput.get("customeSelected");
            if (objectType.equals(ACCConstants.USER_OBJECT)) {
                selectedObjects.put(rb.getString("admp.common.text.selected_users"), customSelectionArr);
            } else if (objectType.equals(ACCConstants.GROUP_OBJECT)) {
                selectedObjects.put(rb.getString("reports.groups_report.selected_groups"), customSelectionArr);
            }
        }
        return selectedObjects;
    }
}
