/*
 * Builds the JSON model for a dashboard list chart: recent operations for one selected domain,
 * tenant or team, each shown as an alert with a severity type. getDataModel works out which tab is
 * being asked for by matching the tabId parameter against the layout's map of tab label keys to
 * ids. It then fills an alertsList from audit reports (Active Directory, Azure AD), from a Google
 * Workspace helper, or from a union query over operation and settings tables that runs on a
 * connection it opens itself. The database and Google Workspace branches catch their own failures
 * and still store an alertsList. Any other failure reaches the outer handler, which stores an
 * internal-error notice instead.
 */
package com.calvodex.rmp.dashboard.dataproviders;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.Container;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.RMPAuditActionServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.gsuite.dashboard.GoogleDashboardServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.workdrive.util.WDConstants;

import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so each getDataModel call depends only on its arguments, the connections it opens
 * itself and static helpers.
 */
public class ListChartDataProvider implements ComponentDataProvider
{
    /**
     * An enum with no constants, used only as a namespace for the three alert type strings. The
     * strings themselves are what go into each alert's type key.
     */
    public static enum AlertsType
    {
        /**
         * The lone semicolon declares zero enum constants, so AlertsType has no instances and only
         * its static strings are ever read.
         */
        ;
        public static final String CRITICAL="critical";
        public static final String SUCCESS="success";
        public static final String ATTENTION="attention";
    }

    /**
     * Reads domainName, LAYOUT_ID, containerId and tabId from params and never reads request.
     * Returns an envelope whose DATA holds alertsList and/or noDataErrorInfo. DATA also gets
     * refreshInterval when no exception reaches the outer catch.
     */
    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) 
    {
        // dataModel is the outer envelope; data is the DATA payload that every branch writes into.
        JSONObject dataModel = new JSONObject();
        JSONObject data = new JSONObject();
        // An absent or empty domainName stays null, which later selects the no-data notice instead
        // of any query.
        String domainName = null;
        if(params.has("domainName") && !(params.getString("domainName")).equalsIgnoreCase("")) {
            domainName = params.getString("domainName");
        }
        // Container is used only to look up this container's name, which decides whether the
        // audit-based tabs produce anything.
        Container container = new Container();
        // Shared by all branches. The database branches append to it one row at a time, while the
        // Google Workspace branch replaces it whole.
        JSONArray alertsList = new JSONArray();
        try{
            // A missing or non-numeric LAYOUT_ID, containerId or tabId makes these getters throw.
            // That skips every branch and lands in the outer catch with the internal-error
            // message.
            Long layoutId = params.getLong("LAYOUT_ID"); 
            // The branches below compare tabId with the ids found in this map under fixed label
            // keys rather than with hard-coded numbers.
            HashMap<String,Integer> tabIds = DashboardUtil.getTabsVsIds(layoutId);
            Long contId = params.getLong("containerId");
            int tabId = params.getInt("tabId");
            JSONObject containerDetails = container.getDataModel(contId);
            String containerName = containerDetails.getString("CONTAINER_NAME");
            // Both bundles use the server default locale, not the request's, so the SharePoint and
            // WorkDrive TYPE labels come out in that locale.
            JsMessage jsResourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            // A null domainName skips every tab branch; only refreshInterval is added after this
            // notice.
            if(domainName==null){
                JSONObject noDataErrorInfo = new JSONObject();
                noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                data.put("noDataErrorInfo", noDataErrorInfo);
            }
            else if(tabIds.containsKey("rmp.dashboard.active_directory") && tabId==tabIds.get("rmp.dashboard.active_directory")){
                // Only the recent-actions container is filled; any other container on this tab
                // gets neither an alertsList nor a notice.
                if(containerName.equalsIgnoreCase("rmp.dashboard.recent_actions")) {
                    // Builds the filter object that getHDTActivityReportsData reads: an empty
                    // technician list, module id 1, action categories 1 to 4, the domain as object
                    // name, and a last-30-days window.
                    JSONObject filteringCriteria = new JSONObject();
                    // startIndex stays 0; endIndex is set below once the row count is known.
                    int startIndex = 0, endIndex = -1;
                    filteringCriteria.put("SELECTED_TECHNICIANS", new JSONArray());
                    filteringCriteria.put("LOCAL_TECH_NAME", "");
                    filteringCriteria.put("MODULE_IDS", new JSONArray().put(1));
                    filteringCriteria.put("OBJECT_NAME", params.getString("domainName"));
                    filteringCriteria.put("ACTION_CATEGORYIDS", new JSONArray().put(1).put(2).put(3).put(4));
                    filteringCriteria.put("FILTER_PARENT_LABEL", "Last 30 days");
                    filteringCriteria.put("FILTER_CHILD_LABEL", "");
                    // The START_TIME and END_TIME of the labelled date range fill the parent
                    // window; the child window is left as empty strings.
                    JSONObject actualDate = DateUtil.getDateWithLabel("Last 30 days");
                    filteringCriteria.put("PARENT_START_TIME", actualDate.getString("START_TIME"));
                    filteringCriteria.put("PARENT_END_TIME", actualDate.getString("END_TIME"));
                    filteringCriteria.put("CHILD_START_TIME", "");
                    filteringCriteria.put("CHILD_END_TIME", "");
                    JSONArray reportsData = RMPAuditActionServer.getHDTActivityReportsData(filteringCriteria);
                    if(reportsData.isEmpty()) {
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    } else {
                        // Caps the list at ten rows. With 25 rows, 0+9 < 25 gives endIndex 9, so
                        // indices 0 to 9 are shown. With 4 rows, endIndex becomes 3 and all four
                        // are shown. The empty case is handled above, so endIndex is never -1
                        // here.
                        if((startIndex+9) < reportsData.length()){
                            endIndex = startIndex+9;
                        } else {
                            endIndex = reportsData.length()-1;
                        }
                        // Rows are taken in the order getHDTActivityReportsData returns them.
                        for(int each = startIndex; each <= endIndex ; each++){
                            String operationStatus = reportsData.getJSONObject(each).getString("STATUS");
                            JSONObject alert = new JSONObject();
                            // By default an unmatched status is shown as its raw text with the
                            // success type.
                            String statusMessage = operationStatus;
                            String alertsType = AlertsType.SUCCESS;
                            // Matching here ignores case. PartiallyCompleted and modified become
                            // attention alerts with replacement message keys. The failed key, the
                            // invalid-credentials key and either interrupted key become critical
                            // alerts, and the two interrupted keys share one message key.
                            if(operationStatus.equalsIgnoreCase("PartiallyCompleted")) {
                                statusMessage = "rmp.common.backup_of_gpo_failed";
                                alertsType = AlertsType.ATTENTION;
                            } else if(operationStatus.equalsIgnoreCase("modified")) {
                                statusMessage = "rmp.common.Modified";
                                alertsType = AlertsType.ATTENTION;
                            } else if(operationStatus.equalsIgnoreCase("rmp.dashboard.failed")) {
                                alertsType = AlertsType.CRITICAL;
                                statusMessage = "rmp.o365.configuration.failed"; 
                            } else if(operationStatus.equalsIgnoreCase("rmp.change_password.credentials_invalid")) {
                                statusMessage = operationStatus;
                                alertsType = AlertsType.CRITICAL;
                            } else if(operationStatus.equalsIgnoreCase("rmp.o365.backup.interrupted") || operationStatus.equalsIgnoreCase("rmp.dashboard.interrupted")) {
                                statusMessage = "rmp.o365.backup.interrupted";
                                alertsType = AlertsType.CRITICAL;
                            } 
                            alert.put("type",alertsType);
                            // getString throws if a row lacks one of these fields, and this branch
                            // has no local catch, so the failure goes to the outer handler.
                            alert.put("domain",reportsData.getJSONObject(each).getString("ACTIVITY_OBJECT"));
                            alert.put("operationName",reportsData.getJSONObject(each).getString("ACTIVITY_NAME"));
                            alert.put("technician", reportsData.getJSONObject(each).getString("TECHNICIAN_NAME"));
                            alert.put("operationStatus", statusMessage);
                            alert.put("reportedTime", reportsData.getJSONObject(each).getString("AUDIT_TIME"));
                            alertsList.put(alert);
                        }
                        // Stored only after the loop finishes, so a failure part way through
                        // leaves no alertsList in data and discards the alerts built so far.
                        data.put("alertsList", alertsList);
                    }
                }
            } else if(tabIds.containsKey("rmp.dashboard.azure_ad") && tabId==tabIds.get("rmp.dashboard.azure_ad")){
                // Same container rule as the Active Directory tab.
                if(containerName.equalsIgnoreCase("rmp.dashboard.recent_actions")) {
                    JSONObject filteringCriteria = new JSONObject();
                    int startIndex = 0, endIndex = -1;
                    filteringCriteria.put("SELECTED_TECHNICIANS", new JSONArray());
                    filteringCriteria.put("LOCAL_TECH_NAME", "");
                    // Same filter as the Active Directory tab except for module ids 7 and 8.
                    filteringCriteria.put("MODULE_IDS", new JSONArray().put(7).put(8));
                    filteringCriteria.put("OBJECT_NAME", params.getString("domainName"));
                    filteringCriteria.put("ACTION_CATEGORYIDS", new JSONArray().put(1).put(2).put(3).put(4));
                    filteringCriteria.put("FILTER_PARENT_LABEL", "Last 30 days");
                    filteringCriteria.put("FILTER_CHILD_LABEL", "");
                    JSONObject actualDate = DateUtil.getDateWithLabel("Last 30 days");
                    filteringCriteria.put("PARENT_START_TIME", actualDate.getString("START_TIME"));
                    filteringCriteria.put("PARENT_END_TIME", actualDate.getString("END_TIME"));
                    filteringCriteria.put("CHILD_START_TIME", "");
                    filteringCriteria.put("CHILD_END_TIME", "");
                    JSONArray reportsData = RMPAuditActionServer.getHDTActivityReportsData(filteringCriteria);
                    if(reportsData.isEmpty()) {
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    } else {
                        // Same ten-row cap as the Active Directory tab.
                        if((startIndex+9) < reportsData.length()){
                            endIndex = startIndex+9;
                        } else {
                            endIndex = reportsData.length()-1;
                        }
                        for(int each = startIndex; each <= endIndex ; each++){
                            JSONObject alert = new JSONObject();
                            String operationStatus = reportsData.getJSONObject(each).getString("STATUS");
                            // Unlike the Active Directory tab, matching is case-sensitive and the
                            // status text passes through unchanged. Only exactly
                            // rmp.dashboard.Success, Configured or Modified gives a success alert;
                            // every other value, including an unknown one, gives a critical alert.
                            alert.put("type",(operationStatus.equals("rmp.dashboard.Success") || operationStatus.equals("Configured") || operationStatus.equals("Modified")) ? AlertsType.SUCCESS : AlertsType.CRITICAL);
                            alert.put("domain",reportsData.getJSONObject(each).getString("ACTIVITY_OBJECT"));
                            alert.put("operationName",reportsData.getJSONObject(each).getString("ACTIVITY_NAME"));
                            alert.put("technician", reportsData.getJSONObject(each).getString("TECHNICIAN_NAME"));
                            alert.put("operationStatus", operationStatus);
                            alert.put("reportedTime", reportsData.getJSONObject(each).getString("AUDIT_TIME"));
                            alertsList.put(alert);
                        }
                        data.put("alertsList", alertsList);
                    }
                }
            } else if (tabIds.containsKey("rmp.dashboard.exchange") && tabId==tabIds.get("rmp.dashboard.exchange")){
                // Declared outside the try so the finally block can release them even when the
                // query fails part way.
                Connection connection = null;
                DataSet dataSet = null;
                try{
                    connection = RelationalAPI.getInstance().getConnection();
                    // Each union member gets a constant TYPE column, built with the DUMMY_COL
                    // function and a fixed argument, so rows can be told apart after the union.
                    // The loop below tests this column against TENANT_SETTINGS.
                    Column dummyCol1 = Column.createFunction("DUMMY_COL", new Object[]{"Backup"});
                    dummyCol1.setDataType("CHAR");
                    dummyCol1.setColumnAlias("TYPE");
                    Column dummyCol2 = Column.createFunction("DUMMY_COL", new Object[]{"Restore"});
                    dummyCol2.setDataType("CHAR");
                    dummyCol2.setColumnAlias("TYPE");
                    Column dummyCol3 = Column.createFunction("DUMMY_COL", new Object[]{"Export"});
                    dummyCol3.setDataType("CHAR");
                    dummyCol3.setColumnAlias("TYPE");
                    Column dummyCol4 = Column.createFunction("DUMMY_COL", new Object[]{"TENANT_SETTINGS"});
                    dummyCol4.setDataType("CHAR");
                    dummyCol4.setColumnAlias("TYPE");
                    // All four select lists have seven columns in the same order: id, time,
                    // status, initiator, name, account, TYPE. The loop reads every row by the
                    // backup query's column names, so for example RESTORE_JOB_NAME is read as
                    // BACKUP_SCHEDULE_NAME. Adding or reordering a column in one query needs the
                    // same change in all of them.
                    SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
                    backupQuery.addSelectColumn(new Column("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
                    backupQuery.addSelectColumn(new Column("RMPO365BackupOperation", "BACKUP_TIME"));
                    backupQuery.addSelectColumn(new Column("RMPO365BackupOperation", "BACKUP_STATUS"));   
                    backupQuery.addSelectColumn(new Column("RMPO365BackupOperation", "INITIATOR"));
                    backupQuery.addSelectColumn(new Column("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"));            
                    backupQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT")); 
                    backupQuery.addSelectColumn(dummyCol1);
                    // Each of the four queries compares O365_ACCOUNT with domainName, so all of
                    // them are scoped to the same tenant name.
                    backupQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), domainName, 12, false));
                    // Backup operations reach the account through their schedule: operation to
                    // schedule on BACKUP_ID, then schedule to account on O365_ACCOUNT_ID.
                    Join scheduleJoin = new Join("RMPO365BackupOperation", "RMPO365BackupSchedule",new String[]{"BACKUP_ID"},new String[]{"BACKUP_ID"}, 2);
                    Join backupVsAccountJoin = new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"}, 2);
                    backupQuery.addJoin(scheduleJoin);
                    backupQuery.addJoin(backupVsAccountJoin);
                    SelectQuery restoreQuery = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
                    restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
                    restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "RESTORE_TIME"));
                    // This STATUS lands in the BACKUP_STATUS slot, so restore status codes go
                    // through the same mapping as backup codes; the same holds for export.
                    restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "STATUS"));   
                    restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "INITIATOR"));
                    restoreQuery.addSelectColumn(new Column("RMPO365RestoreOperation", "RESTORE_JOB_NAME"));            
                    restoreQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT")); 
                    restoreQuery.addSelectColumn(dummyCol2);
                    restoreQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), domainName, 12, false));
                    // Restore and export operations join straight to the account on
                    // O365_ACCOUNT_ID, with no schedule table in between.
                    Join restoreVsAccountJoin = new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"}, 2);
                    restoreQuery.addJoin(restoreVsAccountJoin);
                    SelectQuery exportQuery = new SelectQueryImpl(Table.getTable("RMPO365ExportOperation"));
                    exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "EXPORT_IDENTIFIER"));
                    exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "EXPORT_TIME"));
                    exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "STATUS"));
                    exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "INITIATOR"));
                    exportQuery.addSelectColumn(new Column("RMPO365ExportOperation", "EXPORT_JOB_NAME"));            
                    exportQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT")); 
                    exportQuery.addSelectColumn(dummyCol3);
                    exportQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), domainName, 12, false));
                    Join exportVsAccountJoin = new Join("RMPO365ExportOperation", "RMPO365AccountConfiguration",new String[]{"O365_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"}, 2);
                    exportQuery.addJoin(exportVsAccountJoin);
                    // Settings changes come from the audit activity table rather than from an
                    // operations table.
                    SelectQuery tenantSettingsQuery = new SelectQueryImpl(Table.getTable("RMPHDTActivityDetails"));
                    tenantSettingsQuery.addSelectColumn(new Column("RMPHDTActivityDetails", "UNIQUE_ID"));
                    tenantSettingsQuery.addSelectColumn(new Column("RMPHDTActivityDetails", "ACTIVITY_TIME"));
                    // CHARINDEX returns the 1-based position of Success within STATUS, or 0 when
                    // it is absent. Typed as an integer and aliased STATUS, it fills the status
                    // slot of the union. The loop then maps it like a backup code, so a STATUS
                    // starting with Success yields 1 and a success alert.
                    Column searchString=Column.createFunction("CHARINDEX", new Object[]{"Success", Column.getColumn("RMPHDTActivityDetails","STATUS")});
                    searchString.setType(Types.INTEGER);
                    searchString.setColumnAlias("STATUS");
                    tenantSettingsQuery.addSelectColumn(searchString);
                    tenantSettingsQuery.addSelectColumn(new Column("RMPHDTActivityDetails", "TECHNICIAN_NAME"));
                    tenantSettingsQuery.addSelectColumn(new Column("RMPHDTActivityTypes", "ACTIVITY_NAME"));
                    tenantSettingsQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"));
                    tenantSettingsQuery.addSelectColumn(dummyCol4);
                    // Besides the account name, a settings row must name the tenant as
                    // ACTIVITY_OBJECT and belong to the Microsoft 365 module and the settings
                    // category. It must also pass a comparison on the CHARINDEX value.
                    tenantSettingsQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), domainName, 12, false)
                    .and(new Column("RMPHDTActivityDetails", "ACTIVITY_OBJECT"), domainName, 12, false)
                    .and(new Column("RMPHDTActivityDetails", "MODULE_ID"), RMPAuditHandler.MICROSOFT_365, 0)
                    .and(new Column("RMPHDTActivityDetails", "CATEGORY_ID"), RMPAuditHandler.RMP_SETTINGS, 0)
                    .and(searchString, 0, 1));
                    // This join matches ACTIVITY_OBJECT to the account name rather than to an id;
                    // ACTIVITY_NAME comes from the activity types join that follows.
                    Join tenantSettingsJoin = new Join("RMPHDTActivityDetails", "RMPO365AccountConfiguration",new String[]{"ACTIVITY_OBJECT"},new String[]{"O365_ACCOUNT"}, 2);
                    tenantSettingsQuery.addJoin(tenantSettingsJoin);
                    tenantSettingsQuery.addJoin(new Join("RMPHDTActivityDetails", "RMPHDTActivityTypes",new String[]{"ACTIVITY_TYPE_ID"},new String[]{"ACTIVITY_TYPE_ID"}, 1));
                    // The nesting leaves backupQuery leftmost in unionQuery3, which is what gives
                    // the whole result the backup column names used in the loop.
                    UnionQuery unionQuery1 = new UnionQueryImpl(restoreQuery,exportQuery,true);
                    UnionQuery unionQuery2 = new UnionQueryImpl(unionQuery1,tenantSettingsQuery,true);
                    UnionQuery unionQuery3 = new UnionQueryImpl(backupQuery,unionQuery2,true);
                    // The Range and the BACKUP_TIME sort are set on the outer union, so they apply
                    // to rows of all four kinds together rather than to each query separately.
                    unionQuery3.setRange(new Range(1,10));
                    unionQuery3.addSortColumn(new SortColumn("RMPO365BackupOperation", "BACKUP_TIME", false));
                    dataSet = RelationalAPI.getInstance().executeQuery(unionQuery3,connection);
                    // cnt only records whether any row came back.
                    int cnt = 0;
                    while(dataSet.next()) {
                        JSONObject alert = new JSONObject();
                        // Unboxing assumes a non-null Integer in this slot; a null or another type
                        // throws, and the catch below handles it.
                        int operationStatus = (Integer) dataSet.getValue("BACKUP_STATUS");
                        // Status 1 gives success; 2, -1, -2 and -4 give attention; any other value
                        // gives critical.
                        alert.put("type", operationStatus == 1 ? AlertsType.SUCCESS : (operationStatus == 2 || operationStatus == -1 || operationStatus == -2 || operationStatus == -4) ? AlertsType.ATTENTION : AlertsType.CRITICAL);
                        // Settings rows show only the account, because their name slot holds an
                        // activity name. Other rows show name then account, for example
                        // Daily(tenantA).
                        alert.put("domain", dataSet.getAsString("TYPE").equals("TENANT_SETTINGS")? dataSet.getAsString("O365_ACCOUNT") : dataSet.getAsString("BACKUP_SCHEDULE_NAME")+"("+dataSet.getAsString("O365_ACCOUNT")+")");
                        // For settings rows the name slot holds ACTIVITY_NAME, which becomes the
                        // operation name. Other rows use their TYPE label: Backup, Restore or
                        // Export.
                        alert.put("operationName", dataSet.getAsString("TYPE").equals("TENANT_SETTINGS") ? dataSet.getAsString("BACKUP_SCHEDULE_NAME"): dataSet.getAsString("TYPE"));
                        alert.put("technician", dataSet.getAsString("INITIATOR"));
                        // The status text for all four row kinds comes from O365Constants, looked
                        // up by the same numeric code.
                        alert.put("operationStatus", O365Constants.getBackupStatus(operationStatus));
                        // The time slot is read as a timestamp here; the WorkDrive branch reads
                        // the same slot as a long.
                        alert.put("reportedTime", DateTimeUtil.formatDate(dataSet.getAsTimestamp("BACKUP_TIME")));
                        alertsList.put(alert);
                        cnt++;
                    }
                    if(cnt==0){
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    }
                }catch(Exception e){
                    LogWriter.dashboard.severe("Exception at ListChartDataProvider: fetchin data set:" + LogWriter.getStackTrace(e));
                }
                finally{
                    // Releases the result set and connection whether or not the query succeeded.
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                    data.put("alertsList", alertsList);
                }
            } else if(tabIds.containsKey("rmp.dashboard.gsuite") && tabId==tabIds.get("rmp.dashboard.gsuite")){
                try{
                    // The helper's alertsList array is used as is. If the array is missing,
                    // getJSONArray throws and the failure is logged below, leaving alertsList
                    // empty.
                    JSONArray result = GoogleDashboardServer.getGWRecentActions(domainName).getJSONArray("alertsList");
                    if(!result.isEmpty()){
                        // A non-empty result replaces the shared list rather than being appended
                        // to it.
                        alertsList = result;
                    }else {
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    }
                }catch(Exception e){
                    LogWriter.dashboard.severe("Exception at ListChartDataProvider: fetchin data set:" + LogWriter.getStackTrace(e));
                }
                finally{
                    data.put("alertsList", alertsList);
                }
            } else if(tabIds.containsKey("rmp.dashboard.sp_onedrive") && tabId==tabIds.get("rmp.dashboard.sp_onedrive")){
                Connection connection = null;
                DataSet dataSet = null;
                try{
                    // On this tab domainName carries a numeric account id, which is parsed to look
                    // up the tenant name. A non-numeric value throws here, before any connection
                    // is opened, and leads to an empty alertsList and no notice.
                    JSONObject spAccountDetails = TenantConfigurationServer.getAccountDetails(Long.parseLong(domainName), false);
                    // Stays empty when the lookup returns nothing, and that value is what the
                    // settings query then compares ACTIVITY_OBJECT with.
                    String spTenantName = "";
                    if(spAccountDetails != null && !spAccountDetails.isEmpty()) {
                        spTenantName = spAccountDetails.getString("O365_ACCOUNT");
                    }
                    connection = RelationalAPI.getInstance().getConnection();
                    // The TYPE labels here are text from the default-locale bundles, not fixed
                    // words, and they flow straight into operationName. Settings rows keep the
                    // literal TENANT_SETTINGS, so the loop's check does not depend on the locale.
                    Column dummyCol1 = Column.createFunction("DUMMY_COL", new Object[]{resBundle.getString("rmp.common.backup")});
                    dummyCol1.setDataType("CHAR");
                    dummyCol1.setColumnAlias("TYPE");
                    Column dummyCol2 = Column.createFunction("DUMMY_COL", new Object[]{resBundle.getString("rmp.common.Restore")});
                    dummyCol2.setDataType("CHAR");
                    dummyCol2.setColumnAlias("TYPE");
                    Column dummyCol3 = Column.createFunction("DUMMY_COL", new Object[]{jsResourceBundle.getString("rmp.common.download")});
                    dummyCol3.setDataType("CHAR");
                    dummyCol3.setColumnAlias("TYPE");
                    Column dummyCol4 = Column.createFunction("DUMMY_COL", new Object[]{"TENANT_SETTINGS"});
                    dummyCol4.setDataType("CHAR");
                    dummyCol4.setColumnAlias("TYPE");
                    // Uses the same seven-column layout as the Exchange tab, with
                    // BACKUP_OPERATION_ID in the id slot. Every query here filters O365_ACCOUNT_ID
                    // against domainName instead of filtering the account name.
                    SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
                    backupQuery.addSelectColumn(new Column("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
                    backupQuery.addSelectColumn(new Column("RMPSPBackupOperations", "BACKUP_TIME"));
                    backupQuery.addSelectColumn(new Column("RMPSPBackupOperations", "BACKUP_STATUS"));   
                    backupQuery.addSelectColumn(new Column("RMPSPBackupOperations", "INITIATOR"));
                    backupQuery.addSelectColumn(new Column("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"));            
                    backupQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT")); 
                    backupQuery.addSelectColumn(dummyCol1);
                    backupQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), domainName, 0));
                    Join scheduleJoin = new Join("RMPSPBackupOperations", "RMPSPBackupJobs",new String[]{"BACKUP_JOB_ID"},new String[]{"BACKUP_JOB_ID"}, 2);
                    // SharePoint jobs link to the account through SP_ACCOUNT_ID matched against
                    // O365_ACCOUNT_ID.
                    Join backupVsAccountJoin = new Join("RMPSPBackupJobs", "RMPO365AccountConfiguration",new String[]{"SP_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"}, 2);
                    backupQuery.addJoin(scheduleJoin);
                    backupQuery.addJoin(backupVsAccountJoin);
                    SelectQuery restoreQuery = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
                    restoreQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"));
                    restoreQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "RESTORE_TIME"));
                    restoreQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "STATUS"));   
                    restoreQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "INITIATOR"));
                    restoreQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "RESTORE_JOB_NAME"));            
                    restoreQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT")); 
                    restoreQuery.addSelectColumn(dummyCol2);
                    // Restore and download rows both come from RMPSPRestoreOperation and are split
                    // by OPERATION_ID compared with an SPOperationType ordinal. Reordering that
                    // enum therefore changes which rows each query picks.
                    restoreQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), domainName, 0)
                            .and(new Criteria(Column.getColumn("RMPSPRestoreOperation", "OPERATION_ID"), (SPConstants.SPOperationType.RESTORE).ordinal(), 0)));
                    Join restoreVsAccountJoin = new Join("RMPSPRestoreOperation", "RMPO365AccountConfiguration",new String[]{"SP_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"}, 2);
                    restoreQuery.addJoin(restoreVsAccountJoin);
                    SelectQuery downloadQuery = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
                    downloadQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"));
                    downloadQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "RESTORE_TIME"));
                    downloadQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "STATUS"));   
                    downloadQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "INITIATOR"));
                    downloadQuery.addSelectColumn(new Column("RMPSPRestoreOperation", "RESTORE_JOB_NAME"));            
                    downloadQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT")); 
                    downloadQuery.addSelectColumn(dummyCol3);
                    downloadQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), domainName, 0)
                            .and(new Criteria(Column.getColumn("RMPSPRestoreOperation", "OPERATION_ID"), (SPConstants.SPOperationType.DOWNLOAD).ordinal(), 0)));
                    Join downloadVsAccountJoin = new Join("RMPSPRestoreOperation", "RMPO365AccountConfiguration",new String[]{"SP_ACCOUNT_ID"},new String[]{"O365_ACCOUNT_ID"}, 2);
                    downloadQuery.addJoin(downloadVsAccountJoin);
                    SelectQuery tenantSettingsQuery = new SelectQueryImpl(Table.getTable("RMPHDTActivityDetails"));
                    tenantSettingsQuery.addSelectColumn(new Column("RMPHDTActivityDetails", "UNIQUE_ID"));
                    tenantSettingsQuery.addSelectColumn(new Column("RMPHDTActivityDetails", "ACTIVITY_TIME"));
                    Column searchString=Column.createFunction("CHARINDEX", new Object[]{"Success", Column.getColumn("RMPHDTActivityDetails","STATUS")});
                    searchString.setType(Types.INTEGER);
                    searchString.setColumnAlias("STATUS");
                    tenantSettingsQuery.addSelectColumn(searchString);
                    tenantSettingsQuery.addSelectColumn(new Column("RMPHDTActivityDetails", "TECHNICIAN_NAME"));
                    tenantSettingsQuery.addSelectColumn(new Column("RMPHDTActivityTypes", "ACTIVITY_NAME"));
                    tenantSettingsQuery.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"));
                    tenantSettingsQuery.addSelectColumn(dummyCol4);
                    // Settings rows are scoped both by account id and by the tenant name looked up
                    // above, matched as ACTIVITY_OBJECT.
                    tenantSettingsQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), domainName, 0)
                            .and(new Column("RMPHDTActivityDetails", "ACTIVITY_OBJECT"), spTenantName, 12, false)
                            .and(new Column("RMPHDTActivityDetails", "MODULE_ID"), RMPAuditHandler.MICROSOFT_365, 0)
                            .and(new Column("RMPHDTActivityDetails", "CATEGORY_ID"), RMPAuditHandler.RMP_SETTINGS, 0)
                            .and(searchString, 0, 1));
                    Join tenantSettingsJoin = new Join("RMPHDTActivityDetails", "RMPO365AccountConfiguration",new String[]{"ACTIVITY_OBJECT"},new String[]{"O365_ACCOUNT"}, 2);
                    tenantSettingsQuery.addJoin(tenantSettingsJoin);
                    tenantSettingsQuery.addJoin(new Join("RMPHDTActivityDetails", "RMPHDTActivityTypes",new String[]{"ACTIVITY_TYPE_ID"},new String[]{"ACTIVITY_TYPE_ID"}, 1));
                    // The nesting differs from the Exchange tab, but backupQuery is still leftmost
                    // in the whole union, so backup column names label every row.
                    UnionQuery unionQuery1 = new UnionQueryImpl(restoreQuery, downloadQuery, true);
                    UnionQuery unionQuery2 = new UnionQueryImpl(backupQuery, unionQuery1, true);
                    UnionQuery unionQuery3 = new UnionQueryImpl(unionQuery2, tenantSettingsQuery, true);
                    unionQuery3.setRange(new Range(1, 10)); 
                    unionQuery3.addSortColumn(new SortColumn("RMPSPBackupOperations", "BACKUP_TIME", false));
                    dataSet = RelationalAPI.getInstance().executeQuery(unionQuery3, connection);
                    int cnt = 0;
                    while(dataSet.next()){
                        JSONObject alert = new JSONObject();
                        // Same status mapping and display rules as the Exchange tab.
                        int operationStatus = (Integer) dataSet.getValue("BACKUP_STATUS");
                        alert.put("type", operationStatus == 1 ? AlertsType.SUCCESS : (operationStatus == 2 || operationStatus == -1 || operationStatus == -2 || operationStatus == -4) ? AlertsType.ATTENTION : AlertsType.CRITICAL);
                        alert.put("domain", dataSet.getAsString("TYPE").equals("TENANT_SETTINGS")? dataSet.getAsString("O365_ACCOUNT") : dataSet.getAsString("BACKUP_SCHEDULE_NAME")+"("+dataSet.getAsString("O365_ACCOUNT")+")");
                        alert.put("operationName", dataSet.getAsString("TYPE").equals("TENANT_SETTINGS") ? dataSet.getAsString("BACKUP_SCHEDULE_NAME"): dataSet.getAsString("TYPE"));
                        alert.put("technician", dataSet.getAsString("INITIATOR"));
                        alert.put("operationStatus", O365Constants.getBackupStatus(operationStatus));
                        alert.put("reportedTime", DateTimeUtil.formatDate(dataSet.getAsTimestamp("BACKUP_TIME")));
                        alertsList.put(alert);
                        cnt++;
                    }
                    if(cnt==0){
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    }
                }catch(Exception e){
                    // As on the Exchange tab, errors are logged and the finally block still stores
                    // the alerts built so far.
                    LogWriter.dashboard.severe("Exception at ListChartDataProvider: fetching data set:" + LogWriter.getStackTrace(e));
                }
                finally{
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                    data.put("alertsList", alertsList);
                }
            } else if (tabIds.containsKey("rmp.dashboard.workdrive") && tabId==tabIds.get("rmp.dashboard.workdrive")){
                Connection connection = null;
                DataSet dataSet = null;
                try{
                    connection = RelationalAPI.getInstance().getConnection();
                    // WorkDrive has no settings query, so only three TYPE labels are built and the
                    // loop has no TENANT_SETTINGS case.
                    Column dummyCol1 = Column.createFunction("DUMMY_COL", new Object[]{resBundle.getString("rmp.common.backup")});
                    dummyCol1.setDataType("CHAR");
                    dummyCol1.setColumnAlias("TYPE");
                    Column dummyCol2 = Column.createFunction("DUMMY_COL", new Object[]{resBundle.getString("rmp.common.Restore")});
                    dummyCol2.setDataType("CHAR");
                    dummyCol2.setColumnAlias("TYPE");
                    Column dummyCol3 = Column.createFunction("DUMMY_COL", new Object[]{jsResourceBundle.getString("rmp.common.download")});
                    dummyCol3.setDataType("CHAR");
                    dummyCol3.setColumnAlias("TYPE");
                    // Rows are scoped by TEAM_NAME against domainName. Backups reach the account
                    // through their schedule, on BACKUP_ID and then ACCOUNT_ID.
                    SelectQuery backupQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));
                    backupQuery.addSelectColumn(new Column("RMPWDBackupOperations", "BACKUP_IDENTIFIER"));
                    backupQuery.addSelectColumn(new Column("RMPWDBackupOperations", "BACKUP_TIME"));
                    backupQuery.addSelectColumn(new Column("RMPWDBackupOperations", "BACKUP_STATUS"));   
                    backupQuery.addSelectColumn(new Column("RMPWDBackupOperations", "INITIATOR"));
                    backupQuery.addSelectColumn(new Column("RMPWDBackupSchedules", "BACKUP_SCHEDULE_NAME"));            
                    backupQuery.addSelectColumn(new Column("RMPWDAccountConfiguration", "TEAM_NAME")); 
                    backupQuery.addSelectColumn(dummyCol1);
                    backupQuery.setCriteria(new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_NAME"), domainName, 12, false));
                    Join scheduleJoin = new Join("RMPWDBackupOperations", "RMPWDBackupSchedules",new String[]{"BACKUP_ID"},new String[]{"BACKUP_ID"}, 2);
                    Join backupVsAccountJoin = new Join("RMPWDBackupSchedules", "RMPWDAccountConfiguration",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"}, 2);
                    backupQuery.addJoin(scheduleJoin);
                    backupQuery.addJoin(backupVsAccountJoin);
                    SelectQuery restoreQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
                    restoreQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"));
                    restoreQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "RESTORE_TIME"));
                    restoreQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "STATUS"));   
                    restoreQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "INITIATOR"));
                    restoreQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "RESTORE_JOB_NAME"));            
                    restoreQuery.addSelectColumn(new Column("RMPWDAccountConfiguration", "TEAM_NAME")); 
                    restoreQuery.addSelectColumn(dummyCol2);
                    // Restore and download rows share RMPWDRestoreOperations and are told apart by
                    // OPERATION_ID against WDOperationType ordinals. This depends on enum order in
                    // the same way as the SharePoint tab.
                    restoreQuery.setCriteria(new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_NAME"), domainName, 12, false)
                            .and(new Criteria(Column.getColumn("RMPWDRestoreOperations", "OPERATION_ID"), (WDConstants.WDOperationType.RESTORE).ordinal(), 0)));
                    Join restoreVsAccountJoin = new Join("RMPWDRestoreOperations", "RMPWDAccountConfiguration",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"}, 2);
                    restoreQuery.addJoin(restoreVsAccountJoin);
                    SelectQuery downloadQuery = new SelectQueryImpl(Table.getTable("RMPWDRestoreOperations"));
                    downloadQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "RESTORE_IDENTIFIER"));
                    downloadQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "RESTORE_TIME"));
                    downloadQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "STATUS"));   
                    downloadQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "INITIATOR"));
                    downloadQuery.addSelectColumn(new Column("RMPWDRestoreOperations", "RESTORE_JOB_NAME"));           
                    downloadQuery.addSelectColumn(new Column("RMPWDAccountConfiguration", "TEAM_NAME")); 
                    downloadQuery.addSelectColumn(dummyCol3);
                    downloadQuery.setCriteria(new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_NAME"), domainName, 12, false)
                            .and(new Criteria(Column.getColumn("RMPWDRestoreOperations", "OPERATION_ID"), (WDConstants.WDOperationType.DOWNLOAD).ordinal(), 0)));
                    Join downloadVsAccountJoin = new Join("RMPWDRestoreOperations", "RMPWDAccountConfiguration",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"}, 2);
                    downloadQuery.addJoin(downloadVsAccountJoin);
                    // The union has three members with backupQuery leftmost, so the loop reads
                    // BACKUP_STATUS, BACKUP_SCHEDULE_NAME, TEAM_NAME and BACKUP_TIME for every
                    // row.
                    UnionQuery unionQuery1 = new UnionQueryImpl(restoreQuery, downloadQuery, true);
                    UnionQuery unionQuery2 = new UnionQueryImpl(backupQuery, unionQuery1, true);
                    unionQuery2.setRange(new Range(1, 10)); 
                    unionQuery2.addSortColumn(new SortColumn("RMPWDRestoreOperations", "BACKUP_TIME", false));
                    dataSet = RelationalAPI.getInstance().executeQuery(unionQuery2, connection);
                    int cnt = 0;
                    while(dataSet.next()){
                        JSONObject alert = new JSONObject();
                        int operationStatus = (Integer) dataSet.getValue("BACKUP_STATUS");
                        // WorkDrive has its own attention codes: 2, -1 and -3. 1 is success and
                        // any other value is critical, so -2 is critical here although it is
                        // attention on the Exchange and SharePoint tabs.
                        alert.put("type", operationStatus == 1 ? AlertsType.SUCCESS : (operationStatus == 2 || operationStatus == -1 || operationStatus == -3) ? AlertsType.ATTENTION : AlertsType.CRITICAL);
                        // With no settings rows, every entry shows name then team, such as
                        // Weekly(teamA).
                        alert.put("domain", dataSet.getAsString("BACKUP_SCHEDULE_NAME")+"("+dataSet.getAsString("TEAM_NAME")+")");
                        alert.put("operationName", dataSet.getAsString("TYPE"));
                        alert.put("technician", dataSet.getAsString("INITIATOR"));
                        // Status text comes from WDConstants instead of O365Constants.
                        alert.put("operationStatus", WDConstants.OperationStatus.getStatusString(operationStatus));
                        // The time slot is read as a long, unlike the timestamp reads in the other
                        // union branches.
                        alert.put("reportedTime", DateTimeUtil.formatDate(dataSet.getLong("BACKUP_TIME")));
                        alertsList.put(alert);
                        cnt++;
                    }
                    if(cnt==0){
                        JSONObject noDataErrorInfo = new JSONObject();
                        noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
                        noDataErrorInfo.put("message", "rmp.dashboard.no_data_available");
                        data.put("noDataErrorInfo", noDataErrorInfo);
                    }
                }catch(Exception e){
                    LogWriter.dashboard.severe("Exception at ListChartDataProvider: fetching data set:" + LogWriter.getStackTrace(e));
                }
                finally{
                    // Same cleanup and publishing as the other database branches.
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                    data.put("alertsList", alertsList);
                }
            }
            // Set after any tab branch, including one that handled its own failure; skipped only
            // when the outer catch runs.
            data.put("refreshInterval", 30);
        }catch(Exception ex){
            // Reached by failures outside the inner handlers, such as a missing parameter or an
            // audit row lacking a field; alerts not yet stored in data are lost.
            LogWriter.dashboard.severe("Exception at "+ListChartDataProvider.class.getSimpleName()+": "+LogWriter.getStackTrace(ex));
            JSONObject noDataErrorInfo = new JSONObject();
            noDataErrorInfo.put("icon", "fw-inline-icon fw-icn-info-lg fw-valign-top fw-mr-10");
            // Unlike the resource keys used by the other notices, this message is literal text.
            noDataErrorInfo.put("message", "No data available [INT. ERROR]");
            data.put("noDataErrorInfo", noDataErrorInfo);
        }
        // The envelope keys are set on every call, including after the outer catch.
        dataModel.put("DATA",data);
        dataModel.put("NAME","dashboard/list-chart");
        dataModel.put("responseType", "JSON");
        return dataModel;
    }

    @Override
    public boolean isDataAvailable() {
        return false;
    }
 
}
