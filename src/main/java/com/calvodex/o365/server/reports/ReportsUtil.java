/*
 * Builds database select queries and reads report settings for the reporting layer. Both query
 * builders start from one table with an account condition and sort columns, and the mailbox query
 * can also add joins and filters. Each narrows rows to one report generation when
 * ReportsActionHandler returns a REPORT_GENERATION_ID for the given report, user and account. The
 * remaining helpers read request filter JSON, the product execution policy, custom date parameters
 * and the ALL_USERS generation row, falling back to a fixed default or null when the setting is
 * absent.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsUtil 
{
    /**
     * Selects non-deleted mailboxes of one account, sorted by MAILBOX_UPN; objectType is checked
     * first, so objectTypeDetails matters only when the type is not ARCHIVE_MAILBOX.
     */
    public static SelectQuery getMailboxObjectsQuery(Long accountId, Long userId, String objectType, String objectTypeDetails) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DN"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "GUID"));
        Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, 0));
        if ("ARCHIVE_MAILBOX".equalsIgnoreCase(objectType)) {
            selectQuery.addJoin(new Join("O365Mailboxes", "O365ArchiveMailboxes", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
            // The joined table's OBJECT_ID is aliased as ARC_MBX_OBJECT_ID so it does not clash
            // with the mailbox column of the same name.
            selectQuery.addSelectColumn(Column.getColumn("O365ArchiveMailboxes", "OBJECT_ID",  "ARC_MBX_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365ArchiveMailboxes",  "ARCHIVE_GUID"));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ArchiveMailboxes", "ARCHIVE_GUID"), "00000000-0000-0000-0000-000000000000", 1));
        }
        else if ("MAILBOX_STATISTICS".equalsIgnoreCase(objectTypeDetails)) {
            // The statistics branch joins O365MailboxProperties on OBJECT_ID in the same way,
            // adding MAX_ITEM_SIZE and the aliased MBX_OBJECT_ID.
            selectQuery.addJoin(new Join("O365Mailboxes", "O365MailboxProperties", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1));
            selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties", "OBJECT_ID",  "MBX_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties",  "MAX_ITEM_SIZE"));
        }
        try {
            // When managed criteria apply, the license handler's recipient criteria are added
            // instead of the DiscoveryMailbox condition on RECIPIENT_TYPE_DETAILS; only one of the
            // two is ever added.
            if(ReportsActionHandler.isManagedCriteriaApplicable(accountId)){
                criteria = criteria.and(ManageLicenseHandler.getManageRecipientCriteria("O365Mailboxes"));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes",
                        "RECIPIENT_TYPE_DETAILS"), "DiscoveryMailbox",
                        1, false));
            }
        } catch (DataAccessException dx) {
            // If the check fails with DataAccessException, the query is still built, with neither
            // recipient condition.
            CommonConstants.logger.log(Level.INFO, dx.getMessage(), dx);
        }
        // The generation filter uses the O365_MAILBOXES report id, whatever objectType was
        // requested.
        JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(ReportHandler.getReportId("O365_MAILBOXES"), userId, accountId, false, null, false); 
        if(repGenDetails.has("REPORT_GENERATION_ID")){
            criteria = criteria.and(Column.getColumn("O365Mailboxes", "GENERATION_ID"), repGenDetails.getLong("REPORT_GENERATION_ID"), 4);
        }
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"), true);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Returns true at the first UPN_GROUP_FILTER component whose objects include a
     * NON_GROUP_MEMBER_UPN_FILTER target with a non-empty OBJECT_IDS array; a missing
     * DB_FILTER_ARRAY gives false.
     */
    public static boolean isNonGroupMemberComponentApplied(JSONObject requestDetails) {
        JSONArray dbFilterArray = requestDetails.optJSONArray("DB_FILTER_ARRAY");
        if (dbFilterArray == null) {
            return false;
        }
        for (int i = 0; i < dbFilterArray.length(); i++) {
            JSONObject filterObj = dbFilterArray.getJSONObject(i);
            // optString returns an empty string for a missing COMPONENT_TYPE, so such an entry
            // just fails the comparison.
            if (filterObj.optString("COMPONENT_TYPE").equalsIgnoreCase("UPN_GROUP_FILTER")) {
                // getJSONArray throws a JSONException when a matching component has no OBJECTS
                // array.
                JSONArray objectsArray = filterObj.getJSONArray("OBJECTS");
                for (int j = 0; j < objectsArray.length(); j++) {
                    JSONObject obj = objectsArray.getJSONObject(j);
                    if ("NON_GROUP_MEMBER_UPN_FILTER".equals(obj.optString("TARGET_TYPE"))) {
                        JSONArray objectIds = obj.optJSONArray("OBJECT_IDS");
                        if (objectIds != null && !objectIds.isEmpty()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Defaults to 10 threads; a per-report entry under RESTAPI_OBJECT_THREAD_COUNT overrides it,
     * e.g. {"RESTAPI_OBJECT_THREAD_COUNT":{"R":4}} gives 4 for report "R" and 10 for any other
     * name.
     */
    public static int getThreadPoolSize(String reportName) {
        int threadPoolSize = 10;
        JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
        if (executionPolicy.has("RESTAPI_OBJECT_THREAD_COUNT")) {
            JSONObject object = executionPolicy.getJSONObject("RESTAPI_OBJECT_THREAD_COUNT");
            if (object.has(reportName)) {
                threadPoolSize = object.getInt(reportName);
                CommonConstants.logger.log(Level.INFO, "ReportsUtil:: Custom thread pool size set for report: " + reportName + " is: " + threadPoolSize);
            }
        }
        return threadPoolSize;
    }

    /**
     * Selects the account's Exchange role groups sorted by GUID, narrowed to the
     * EXCHANGE_ROLE_GROUPS generation when one is recorded.
     */
    public static SelectQuery getRoleGroupSelectQuery(Long accountId, Long userId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ExchangeRoleGroups"));
        selectQuery.addSelectColumn(Column.getColumn("O365ExchangeRoleGroups", "GUID"));
        selectQuery.addSelectColumn(Column.getColumn("O365ExchangeRoleGroups", "IDENTITY"));
        selectQuery.addSelectColumn(Column.getColumn("O365ExchangeRoleGroups", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("O365ExchangeRoleGroups", "NAME"));
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365ExchangeRoleGroups", "GUID"), true);
        selectQuery.addSortColumn(sortColumn);
        Criteria criteria = new Criteria(Column.getColumn("O365ExchangeRoleGroups", "O365_ACCOUNT_ID"), accountId, 0, true);
        JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(ReportHandler.getReportId("EXCHANGE_ROLE_GROUPS"), userId, accountId, false, null, false);
        if(repGenDetails.has("REPORT_GENERATION_ID")){
            criteria = criteria.and(Column.getColumn("O365ExchangeRoleGroups", "GENERATION_ID"), repGenDetails.getLong("REPORT_GENERATION_ID"), 4);
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    /**
     * Returns startDate and endDate in epoch milliseconds, defaulting to the range from 30 days
     * ago to now.
     */
    public static JSONObject getDateTimeParams(Long reportId, Long userId, Long accountId, JSONObject reportProps){
        String pattern = "yyyy-MM-dd HH:mm:ss";
        int initialCollectionDays = 30;
        JSONObject dateTime = new JSONObject();
        dateTime.put("startDate", TimeZoneHandler.getPastDateMillis(initialCollectionDays));
        dateTime.put("endDate", System.currentTimeMillis());
        try{
            // Cmdlet parameters take priority: CUSTOM_PARAMETER holds the date range text and
            // IS_UTC says whether it is already UTC; saved custom params are read only when
            // CMDLET_PARAMS is absent.
            if(reportProps.has("CMDLET_PARAMS")){
                // The value must be a java.util.Properties; any other type raises
                // ClassCastException, which the catch below logs.
                Properties props = (Properties) reportProps.get("CMDLET_PARAMS");
                String dateString = props.getProperty("CUSTOM_PARAMETER");
                boolean isUTC = Boolean.parseBoolean(props.getProperty("IS_UTC"));
                HashMap <String, Long> extractedDateMap = TimeZoneHandler.extractStartAndEndDatesToUTC(dateString, isUTC);
                dateTime.put("startDate", extractedDateMap.get("startDateMillis"));
                dateTime.put("endDate", extractedDateMap.get("endDateMillis"));
            }else{
                Properties properties = CommandHandler.loadCustomParams(reportId, userId, new JSONObject().put("O365_ACCOUNT_ID", accountId), false, pattern);
                // Both keys are needed; with only one present the defaults stay.
                if(properties.containsKey("startDate") && properties.containsKey("endDate")){
                    boolean isRelativeTimePeriod = Boolean.parseBoolean(properties.getProperty("isRelativeTimePeriod"));
                    // Relative periods are converted with getUTCTime and absolute ones with
                    // getFormattedMillis, both using the yyyy-MM-dd HH:mm:ss pattern.
                    dateTime.put("startDate", isRelativeTimePeriod ? TimeZoneHandler.getUTCTime(properties.getProperty("startDate"), pattern).longValue() : TimeZoneHandler.getFormattedMillis(properties.getProperty("startDate"), pattern));
                    dateTime.put("endDate", isRelativeTimePeriod ? TimeZoneHandler.getUTCTime(properties.getProperty("endDate"), pattern).longValue() : TimeZoneHandler.getFormattedMillis(properties.getProperty("endDate"), pattern));
                }
            }
        }catch(Exception e){
            // After a failure the method returns whatever was put so far, so any key not yet
            // replaced keeps its default.
            CommonConstants.logger.log(Level.INFO, "ReportsUtil:: Exception in getDateTimeParams() "+e.getMessage(), e);
        }
        return dateTime;
    }

    /**
     * Looks up the ALL_USERS generation row for the default admin user and returns its
     * REPORT_GENERATION_ID, or null when no row exists.
     */
    public static Long getAllUsersReportGenerationId(Long accountId) throws Exception{
        Row row = ReportsActionHandler.getReportGenRow(ReportHandler.getReportId("ALL_USERS"), RoleHandler.getDefaultAdminUserId(), accountId, false, null, false);
        return row !=  null ? (Long) row.get("REPORT_GENERATION_ID") : null;
    }
}
