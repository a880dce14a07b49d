/*
 * Builds the JSON payloads for a backup dashboard: chart series for recent backup, restore and
 * download operations, the connected storage repositories of an account, totals of sites and
 * backup size, and license usage per tenant. getOperationInfo is the shared query builder. The
 * three chart methods call it for page 1 with newest operations first, then turn each returned
 * operation map into one point per chart series. The other methods run their own queries through
 * the persistence layer or RelationalAPI and return plain JSON objects with upper-case keys. Seven
 * of the nine methods catch and log every exception and return whatever was filled in so far, so
 * callers may get an empty or partial object; the two license methods let exceptions propagate.
 */
package com.calvodex.rmp.sharepoint.dashboard;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.sites.SPLicenseManagerServer;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and declares no fields, so no state is shared between calls and they
 * may be made in any order.
 */
public class SPDashboardUtil
{

    
    /**
     * Returns SERIES_DATA with one series of backed-up item counts, one point per recent backup
     * operation, plus SHOW_NO_DATA_AVAILABLE; an exception leaves retObj empty or partly filled.
     */
    public static JSONObject getBackupSummaryChartData(String orgId)
    {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        
        // The cap of 10 counts only the points actually added, not the operations scanned, so
        // operations with no items do not use up a slot.
        int recentItemsLimit = 10;
        int count = 0;
        
        try
        {
            JSONArray schedulesName = new JSONArray();
            JSONArray backupSeries = new JSONArray();
            // No "limit" key is passed, so getOperationInfo returns every backup operation of the
            // account, sorted by time descending; the loop then takes the newest ones.
            JSONObject operationsInfo = getOperationInfo(orgId, new JSONObject().put("pageNo", 1).put("opType", "Backup").put("isAsc", false));
            // If getOperationInfo failed it has no OPERATIONS key, so getJSONArray throws here and
            // the catch below returns an empty retObj.
            JSONArray operations= operationsInfo.getJSONArray("OPERATIONS");
            for(int i=0; i<operations.length() && count<recentItemsLimit;i++)
            {
                JSONObject operationInfo = operations.getJSONObject(i);
                // Operations with a zero item count are skipped. For example, if the three newest
                // have 0 items, the chart shows the 4th through 13th operations, provided those
                // have items.
                if (operationInfo.getInt("BACKUP_ITEMS_COUNT")>0)
                {
                    // The tooltip is HTML joined with <br>, so the operation name is HTML-escaped
                    // before it is inserted. TIME is cast to Timestamp because getOperationInfo
                    // stores the raw column value unchanged.
                    backupSeries.put(new JSONObject().put("y", operationInfo.getInt("BACKUP_ITEMS_COUNT")).put("tooltip", 
                                    StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME"))+
                                    "<br>Time: "+DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME"))+
                                    "<br>"+resBundle.getString("rmp.o365.backup.success")+": "+operationInfo.get("BACKUP_ITEMS_COUNT")));
                    
                    count++;
                }
            }
            
            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", backupSeries));
            
            retObj.put("SCHEDULE_NAMES", schedulesName);
            retObj.put("SERIES_DATA", seriesData);
            // True only when no operation in the list had a positive item count.
            retObj.put("SHOW_NO_DATA_AVAILABLE", backupSeries.length() == 0);
        }
        catch(Exception e)
        {
            // Failures are logged and not rethrown; the caller gets whatever keys were already
            // put.
            LogWriter.sharepoint.info(LogWriter.getStackTrace(e));
        }
        
        return retObj;
    }
    
    /**
     * Returns three aligned series (failed, skipped, success) for up to 10 recent restore
     * operations, plus SHOW_NO_DATA_AVAILABLE.
     */
    public static JSONObject getRestoreSummaryChartData(String orgId)
    {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        
        int recentItemsLimit = 10;
        int count = 0;
        
        try
        {
            JSONArray schedulesName = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray warningSeries = new JSONArray();
            JSONObject operationsInfo = getOperationInfo(orgId, new JSONObject().put("pageNo", 1).put("opType", "Restore").put("isAsc", false));
            JSONArray operations= operationsInfo.getJSONArray("OPERATIONS");
            for(int i=0; i<operations.length() && count<recentItemsLimit;i++)
            {
                JSONObject operationInfo = operations.getJSONObject(i);
                
                // An operation is charted when its three counts sum to more than zero. For
                // example, 0 success, 0 failed and 2 skipped is still charted, while 0/0/0 is
                // skipped and uses no slot.
                if (operationInfo.getInt("SUCCESS_COUNT")+operationInfo.getInt("FAILURE_COUNT")+operationInfo.getInt("SKIPPED_COUNT")>0)
                {
                    // Each charted operation adds exactly one point to each of the three series,
                    // so index i in every series refers to the same operation.
                    successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT")).put("tooltip", 
                                    StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME"))+
                                    "<br>Time: "+DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME"))+
                                    "<br>"+resBundle.getString("rmp.o365.backup.success")+": "+operationInfo.get("SUCCESS_COUNT")));
                    
                    warningSeries.put(new JSONObject().put("y", operationInfo.getInt("SKIPPED_COUNT")).put("tooltip", 
                                    StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME"))+
                                    "<br>Time: "+DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME"))+
                                    "<br>"+resBundle.getString("rmp.o365.backup.skipped")+": "+operationInfo.get("SKIPPED_COUNT")));
                    
                    failedSeries.put(new JSONObject().put("y", operationInfo.getInt("FAILURE_COUNT")).put("tooltip",
                                    StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME"))+
                                    "<br>Time: "+DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME"))+
                                    "<br>"+resBundle.getString("rmp.o365.backup.failed")+": "+operationInfo.get("FAILURE_COUNT")));
                    count++;
                }
            }
            
            JSONArray seriesData = new JSONArray();
            // The series are listed as failed, skipped, success; this order is what the chart
            // consumer receives.
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.skipped")).put("color", "#229fe0").put("data", warningSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));
            
            retObj.put("SCHEDULE_NAMES", schedulesName);
            retObj.put("SERIES_DATA", seriesData);
            // All three series always have the same length, so checking the success series alone
            // is enough to detect an empty chart.
            retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.length() == 0);
        }
        catch(Exception e)
        {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(e));
        }
        
        return retObj;
    }
    
    /**
     * Unlike the backup and restore charts, this one has no cap of 10. Every download operation
     * with STATUS 1 is charted, newest first.
     */
    public static JSONObject getDownloadSummaryChartData(String orgId)
    {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        
        try
        {
            JSONArray backupsName = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONObject operationsInfo = getOperationInfo(orgId, new JSONObject().put("pageNo", 1).put("opType", "Download").put("isAsc", false));
            JSONArray operations= operationsInfo.getJSONArray("OPERATIONS");
            for(int i=0; i<operations.length();i++)
            {
                JSONObject operationInfo = operations.getJSONObject(i);
                // Operations with any STATUS other than 1 are left out of both series entirely, so
                // the two series stay the same length.
                if (operationInfo.getInt("STATUS")==1)
                {
                    successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT")).put("tooltip", 
                                    StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME"))+
                                    "<br>Time: "+DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME"))+
                                    "<br>"+resBundle.getString("rmp.o365.backup.success")+": "+operationInfo.get("SUCCESS_COUNT")));
                    failedSeries.put(new JSONObject().put("y", operationInfo.getInt("FAILURE_COUNT")).put("tooltip",
                                    StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME"))+
                                    "<br>Time: "+DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME"))+
                                    "<br>"+resBundle.getString("rmp.o365.backup.failed")+": "+operationInfo.getInt("FAILURE_COUNT")));
                }
            }   
            
            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));
            
            retObj.put("SCHEDULE_NAMES", backupsName);
            retObj.put("SERIES_DATA", seriesData);
            // True when no download operation had STATUS 1.
            retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.length() == 0);
        }
        catch(Exception e)
        {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(e));
        }
        
        return retObj;
    }
    
/**
 * Returns REPOSITORIES, a list of string maps for the repositories in connected status that are
 * used by backup jobs of the given account.
 */
public static JSONObject getRepositoryInfo(String orgId)
    {
        JSONObject retObj = new JSONObject();

        try
        {
            JSONArray repositories = new JSONArray();
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            List<Column> columns = new ArrayList<>();
            columns.add(new Column("RMPStorageRepository", "REPOSITORY_NAME"));
            columns.add(new Column("RMPStorageRepository", "REPOSITORY_PATH"));
            columns.add(new Column("RMPStorageRepository", "REPOSITORY_CAPACITY"));
            columns.add(new Column("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));
            columns.add(new Column("RMPStorageRepository", "BACKUP_SIZE"));
            columns.add(new Column("RMPStorageRepository", "REPOSITORY_TYPE"));  
            columns.add(new Column("RMPStorageRepository", "IS_DELETED"));
            columns.add(new Column("RMPStorageRepository", "REPOSITORY_ID"));
            
            query.addSelectColumns(columns);
            //Repository - Schedule mapping
            Join repoJoinBackupSchedule = new Join("RMPStorageRepository", "RMPSPBackupJobs", new String[] {"REPOSITORY_ID"}, new String[] { "REPOSITORY_ID" }, 2);
            query.addJoin(repoJoinBackupSchedule);
            //Schedule - Account mapping
            Join spAccountConfJoin = new Join("RMPSPBackupJobs", "RMPSPConfiguration", new String[] {"SP_ACCOUNT_ID"}, new String[] { "SP_ACCOUNT_ID" }, 2);
            query.addJoin(spAccountConfJoin);
            //Account - Org mapping
            Join accountConfJoin = new Join("RMPSPConfiguration", "RMPO365AccountConfiguration", new String[] {"O365_ACCOUNT_ID"}, new String[] { "O365_ACCOUNT_ID" }, 2);
            query.addJoin(accountConfJoin);
            //Criteria
            Criteria accountIdCriteria = new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), orgId, 0);
            // Either stored form of the connected status matches: the resource key or the literal
            // "Connected".
            Criteria activeRepoCriteria = new Criteria(new Column("RMPStorageRepository", "REPOSITORY_STATUS"), "rmp.admin.repo.connected", 12)
                    .or(new Criteria(new Column("RMPStorageRepository", "REPOSITORY_STATUS"), "Connected", 12));
            Criteria criteria = accountIdCriteria.and(activeRepoCriteria);
            query.setCriteria(criteria);   
            // Only rows of RMPStorageRepository are read from the result; the joined tables serve
            // only to filter.
            DataObject dobj = CommonUtil.getPersistence().get(query);
            Iterator it = dobj.getRows("RMPStorageRepository");
            while (it.hasNext()) 
            {
                Row row = (Row) it.next();
                JSONObject repoInfo = new JSONObject();
                // Every selected column is copied under its column name as a string, with null
                // turned into "". For example, a numeric capacity of 1024 becomes "1024", and a
                // missing free space becomes "".
                for (int i = 0; i < columns.size(); i++) 
                {
                    Column column = columns.get(i);
                    repoInfo.put(column.getColumnName(), row.get(column.getColumnName()) != null ? row.get(column.getColumnName()).toString() : "");
                }
                repositories.put(repoInfo);                  
            }
            
            retObj.put("REPOSITORIES", repositories);

        } 
        catch (Exception e) 
        {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(e));
        }
        
        return retObj;
    }   

    /**
     * Returns organization, site, license and backup-size totals for one exchange type, limited to
     * one tenant unless tenantId is "All". A single SelectQuery is reused for the first four
     * counts: its criteria are replaced each time and a join is added later, so the order of the
     * steps matters.
     */
    public static JSONObject getSitesData(int exchangeType, String tenantId)
    {
        JSONObject retObj = new JSONObject();
        SelectQuery query;
        Connection connection = null;
        DataSet dsub = null;
        try
        {
            query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
            query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
            Criteria spAccountIDCrit = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), Column.getColumn("RMPSPConfiguration", "SP_ACCOUNT_ID"), 0);
            Join spAccountIdJoin = new Join("RMPSPSites", "RMPSPConfiguration", spAccountIDCrit, 2);
            query.addJoin(spAccountIdJoin);
            Criteria o365AccountIDCrit = new Criteria(Column.getColumn("RMPSPConfiguration", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), 0);
            Join o365AccountIdJoin = new Join("RMPSPConfiguration", "RMPO365AccountConfiguration", o365AccountIDCrit, 2);
            query.addJoin(o365AccountIdJoin);
            
            Criteria exchangeTypeCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), exchangeType, 0);
            exchangeTypeCrit = exchangeTypeCrit.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), Boolean.valueOf(false), 0));     
            query.setCriteria(exchangeTypeCrit);

            // The organization count uses only the exchange-type and not-deleted account filters,
            // so it ignores tenantId.
            int noOfOrgs = DataAccess.get(query).size("RMPO365AccountConfiguration");
            // A size of -1 from the DataObject is treated as zero. The same mapping is applied
            // after each count below.
            noOfOrgs = noOfOrgs == -1 ? 0 : noOfOrgs;
            
            //Criteria to get only sites that are not deleted
            Criteria isDeletedCriteria = exchangeTypeCrit.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), Boolean.valueOf(false), 0));
            if(!tenantId.equals("All"))
            {
                isDeletedCriteria = isDeletedCriteria.and(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), tenantId, 0));
            }

            //Count of SP Sites
            Criteria spSiteType = new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(), 0).or(
                    new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.MSTeams.ordinal(), 0));
            // SharePoint and MSTeams site types are counted together as SP_SITES_COUNT.
            query.setCriteria(isDeletedCriteria.and(spSiteType));
            int spSitesCount = DataAccess.get(query).size("RMPSPSites");
            spSitesCount = spSitesCount == -1 ? 0 : spSitesCount;

            //Count of OneDrive Sites
            Criteria onedriveSiteType = new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.OneDrive.ordinal(), 0);
            query.setCriteria(isDeletedCriteria.and(onedriveSiteType));
            int oneDriveSitesCount = DataAccess.get(query).size("RMPSPSites");
            oneDriveSitesCount = oneDriveSitesCount == -1 ? 0 : oneDriveSitesCount;
            
            //To Get The Total Licensed Mailbox count based on exchange type and O365_Account_ID
            int totalLicensedMailboxesCount = MailboxManagerServer.getLicensedMailboxCount(tenantId.equals("All") ? null : new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), tenantId, 0), exchangeType);
            totalLicensedMailboxesCount = totalLicensedMailboxesCount==-1?0:totalLicensedMailboxesCount;
            
            //To Get The Total Successfully Backedup site count based on exchange type and O365_Account_ID
            query.addSelectColumn(Column.getColumn("RMPSPBackupObjects", "*"));
            Criteria mailboxIdCrit = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), Column.getColumn("RMPSPBackupObjects", "SITE_ID"), 0);
            Join mailboxIdJoin = new Join("RMPSPSites", "RMPSPBackupObjects", mailboxIdCrit, 2);
            query.addJoin(mailboxIdJoin);        
            // Requires SP_OBJ_ID to be non-null, so only sites whose join found a backup object
            // are counted.
            Criteria backedUpMailboxesCriteria = new Criteria(new Column("RMPSPBackupObjects", "SP_OBJ_ID"), null, 1);
            backedUpMailboxesCriteria = backedUpMailboxesCriteria.and(exchangeTypeCrit);
            if (!tenantId.equals("All"))
            {
                backedUpMailboxesCriteria = backedUpMailboxesCriteria.and(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), tenantId, 0));
            }
            query.setCriteria(backedUpMailboxesCriteria);
            int totalSuccessfullyBackedupMailboxes = DataAccess.get(query).size("RMPSPSites");
            totalSuccessfullyBackedupMailboxes = totalSuccessfullyBackedupMailboxes==-1?0:totalSuccessfullyBackedupMailboxes;
            
            //To Get The Total backup size of the organization based on exchange type and O365_Account_ID
            SelectQuery sizeQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
            Column sizeColumn = new Column("RMPSPBackupOperations", "BACKUP_SIZE").summation();
            sizeColumn.setColumnAlias("BACKUP_SIZE_SUM");
            sizeQuery.addSelectColumn(sizeColumn);
            
            Join scheduleJoin = new Join("RMPSPBackupOperations", "RMPSPBackupJobs", new String[]{"BACKUP_JOB_ID"}, new String[]{"BACKUP_JOB_ID"}, 2);
            Join spAccountJoin = new Join("RMPSPBackupJobs", "RMPSPConfiguration", new String[]{"SP_ACCOUNT_ID"}, new String[]{"SP_ACCOUNT_ID"}, 2);
            Join accountJoin = new Join("RMPSPConfiguration", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
            sizeQuery.addJoin(scheduleJoin);
            sizeQuery.addJoin(spAccountJoin);
            sizeQuery.addJoin(accountJoin);
            if (!tenantId.equals("All"))
            {
                // The tenant filter for the size query is appended to exchangeTypeCrit at this
                // point, after that criteria was used for the earlier counts.
                exchangeTypeCrit = exchangeTypeCrit.and(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), tenantId, 0));
            }
            sizeQuery.setCriteria(exchangeTypeCrit);
            // An empty GROUP BY list makes the sum run over all matching operations as one
            // aggregate.
            List gbcList = new ArrayList();
            GroupByClause gbc = new GroupByClause(gbcList);
            sizeQuery.setGroupByClause(gbc);
            long totalBackupSize = 0;

            // executeQuery needs a raw connection. It and the DataSet are closed in the finally
            // block, including when an exception is thrown.
            connection = RelationalAPI.getInstance().getConnection();
            dsub = RelationalAPI.getInstance().executeQuery(sizeQuery,connection);
            // Every returned row is added, so the total is correct whether one or several rows
            // come back. A null sum, as when no operations match, leaves totalBackupSize at 0.
            while (dsub.next()) 
            {
                if (dsub.getValue("BACKUP_SIZE_SUM") != null)
                {
                    totalBackupSize += Long.parseLong(dsub.getValue("BACKUP_SIZE_SUM").toString());
                }
            }
            
            // SITES_COUNT is the sum of the two site counts. For example, 12 SharePoint/Teams
            // sites and 30 OneDrive sites give 42. EXIST is true when at least one organization
            // was counted.
            retObj.put("NO_OF_ORGS", noOfOrgs);
            retObj.put("EXIST", noOfOrgs>0);           
            retObj.put("SITES_COUNT", spSitesCount+oneDriveSitesCount);
            retObj.put("SP_SITES_COUNT", spSitesCount);
            retObj.put("ONEDRIVE_SITES_COUNT", oneDriveSitesCount);
            retObj.put("LICENSED_MAILBOXES_COUNT", totalLicensedMailboxesCount);
            retObj.put("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT", totalSuccessfullyBackedupMailboxes);
            retObj.put("BACKUP_SIZE", totalBackupSize);
            
        } 
        catch (Exception e) 
        {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(e));
        } 
        finally
        {
            DBUtil.closeDataSetAndConnection(dsub, connection);
        }

        return retObj;
    }
    
    /**
     * Wraps getSitesData under the key TENANTS with exchange type fixed at 1. orgId is passed as
     * the tenant id, so "All" gives totals over every tenant.
     */
    public static JSONObject getOrganizationsData(String orgId)
    {
        JSONObject retObj = new JSONObject();
        
        try
        {
            retObj.put("TENANTS", getSitesData(1, orgId));
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(ex));
        }
        
        return retObj;
    }
    
    /**
     * Lists backup, restore or download operations of one account as JSON, with the total row
     * count and optional paging. It reads these keys from info: opType (default "Backup"), pageNo
     * (default 1), isAsc (default false), optional opName and optional limit. Each entry in
     * OPERATIONS is keyed by the column aliases set below.
     */
    public static JSONObject getOperationInfo(String orgId, JSONObject info)
    {
        JSONObject operationInfo = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        
        try 
        {
            // Any opType other than Backup, Restore or Download matches no branch, leaving
            // tableName empty and sortColumn null.
            String operationType = info.optString("opType", "Backup");
            int pageNo = info.optInt("pageNo",1);
            // pageNo is echoed back even when the query later fails.
            operationInfo.put("pageNo", pageNo);

            JSONArray operations = new JSONArray();

            String tableName = "";
            List<Column> columnList = new ArrayList<>();
            SortColumn sortColumn = null;
            List<Join> joinList = new ArrayList<>();
            Criteria criteria = null;

            if (operationType.equals("Backup"))
            {
                tableName = "RMPSPBackupOperations";
                // isAsc false sorts newest first, which the chart methods rely on to take the most
                // recent operations.
                sortColumn = new SortColumn(new Column(tableName, "BACKUP_TIME"), info.optBoolean("isAsc", false));
                // The three column lists share the aliases IDENTIFIER, OPERATION_NAME, TIME,
                // DURATION, STATUS, SUCCESS_COUNT and FAILURE_COUNT, so callers can read every
                // operation type with the same keys.
                columnList.add(new Column("RMPSPBackupOperations", "BACKUP_OPERATION_ID", "IDENTIFIER"));
                columnList.add(new Column("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME", "OPERATION_NAME"));
                columnList.add(new Column("RMPSPBackupOperations", "BACKUP_TIME", "TIME"));
                columnList.add(new Column("RMPSPBackupOperations", "BACKUP_DURATION", "DURATION"));
                columnList.add(new Column("RMPSPBackupOperations", "BACKUP_ITEMS_COUNT", "BACKUP_ITEMS_COUNT"));
                columnList.add(new Column("RMPSPBackupOperations", "BACKUP_STATUS", "STATUS"));
                columnList.add(new Column("RMPSPBackupOperations", "SUCCESS_COUNT", "SUCCESS_COUNT"));
                columnList.add(new Column("RMPSPBackupOperations", "WARNING_COUNT", "WARNING_COUNT"));
                columnList.add(new Column("RMPSPBackupOperations", "FAILURE_COUNT", "FAILURE_COUNT"));

                joinList.add(new Join("RMPSPBackupOperations", "RMPSPBackupJobs", new String[]{"BACKUP_JOB_ID"}, new String[]{"BACKUP_JOB_ID"}, 2));
                joinList.add(new Join("RMPSPBackupJobs", "RMPSPConfiguration", new String[]{"SP_ACCOUNT_ID"}, new String[]{"SP_ACCOUNT_ID"}, 2));                
                joinList.add(new Join("RMPSPConfiguration", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2));
                
                if (info.has("opName"))
                {
                    // With opName present, backup operations are filtered on their schedule's
                    // name; without it, criteria stays null and only the account filter applies.
                    criteria = new Criteria(new Column("RMPSPBackupJobs", "BACKUP_SCHEDULE_NAME"), info.optString("opName",""), 12, false);
                }
            }
            else if(operationType.equals("Restore"))
            {
                // Restore rows come from RMPSPRestoreOperation, joined to backup operations so
                // that BACKUP_ID can be returned from the originating backup job.
                tableName = "RMPSPRestoreOperation";
                sortColumn = new SortColumn(new Column(tableName, "RESTORE_TIME"), info.optBoolean("isAsc",false));
                columnList.add(new Column("RMPSPRestoreOperation","RESTORE_IDENTIFIER","IDENTIFIER"));
                columnList.add(new Column("RMPSPRestoreOperation","RESTORE_JOB_NAME","OPERATION_NAME"));
                columnList.add(new Column("RMPSPRestoreOperation","RESTORE_TIME","TIME"));
                columnList.add(new Column("RMPSPRestoreOperation","RESTORE_DURATION","DURATION"));
                columnList.add(new Column("RMPSPRestoreOperation","STATUS","STATUS"));
                columnList.add(new Column("RMPSPRestoreOperation","SUCCESS_COUNT","SUCCESS_COUNT"));
                columnList.add(new Column("RMPSPRestoreOperation","SKIPPED_COUNT","SKIPPED_COUNT"));
                columnList.add(new Column("RMPSPRestoreOperation","FAILURE_COUNT","FAILURE_COUNT"));
                columnList.add(new Column("RMPSPBackupOperations", "BACKUP_JOB_ID", "BACKUP_ID"));
                
                joinList.add(new Join("RMPSPRestoreOperation","RMPSPConfiguration", new String[]{"SP_ACCOUNT_ID"}, new String[]{"SP_ACCOUNT_ID"}, 2));
                joinList.add(new Join("RMPSPConfiguration","RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2));    
                joinList.add(new Join("RMPSPRestoreOperation", "RMPSPBackupOperations", new String[]{"BACKUP_OPERATION_ID"}, new String[]{"BACKUP_OPERATION_ID"}, 2));
                
                // Restores and downloads share one table and differ only in OPERATION_ID, which is
                // compared with the ordinal of the matching SPOperationType.
                criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "OPERATION_ID"), SPConstants.SPOperationType.RESTORE.ordinal(), 0);
                if(info.has("opName"))
                {
                    criteria = criteria.and(new Criteria(new Column("RMPSPRestoreOperation","RESTORE_JOB_NAME"), info.optString("opName",""), 12));
                }
            }
            else if(operationType.equals("Download"))
            {
                // Same table, columns and joins as the restore branch; only the OPERATION_ID value
                // in the criteria differs.
                tableName = "RMPSPRestoreOperation";
                sortColumn = new SortColumn(new Column(tableName, "RESTORE_TIME"), info.optBoolean("isAsc",false));
                columnList.add(new Column("RMPSPRestoreOperation","RESTORE_IDENTIFIER","IDENTIFIER"));
                columnList.add(new Column("RMPSPRestoreOperation","RESTORE_JOB_NAME","OPERATION_NAME"));
                columnList.add(new Column("RMPSPRestoreOperation","RESTORE_TIME","TIME"));
                columnList.add(new Column("RMPSPRestoreOperation","RESTORE_DURATION","DURATION"));
                columnList.add(new Column("RMPSPRestoreOperation","STATUS","STATUS"));
                columnList.add(new Column("RMPSPRestoreOperation","SUCCESS_COUNT","SUCCESS_COUNT"));
                columnList.add(new Column("RMPSPRestoreOperation","SKIPPED_COUNT","SKIPPED_COUNT"));
                columnList.add(new Column("RMPSPRestoreOperation", "FAILURE_COUNT", "FAILURE_COUNT"));
                columnList.add(new Column("RMPSPBackupOperations", "BACKUP_JOB_ID", "BACKUP_ID"));

                joinList.add(new Join("RMPSPRestoreOperation", "RMPSPConfiguration", new String[]{"SP_ACCOUNT_ID"}, new String[]{"SP_ACCOUNT_ID"}, 2));
                joinList.add(new Join("RMPSPConfiguration", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2));    
                joinList.add(new Join("RMPSPRestoreOperation", "RMPSPBackupOperations", new String[]{"BACKUP_OPERATION_ID"}, new String[]{"BACKUP_OPERATION_ID"}, 2));

                criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "OPERATION_ID"), SPConstants.SPOperationType.DOWNLOAD.ordinal(), 0);
                if(info.has("opName"))
                {
                    criteria = criteria.and(new Criteria(new Column("RMPSPRestoreOperation","RESTORE_JOB_NAME"), info.optString("opName",""), 12));
                }
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumns(columnList);
            query.addSortColumn(sortColumn);
            
            for(int i=0; i<joinList.size(); i++)
            {
                query.addJoin(joinList.get(i));
            }
            // The account filter is always ANDed in, so every operation type is limited to the
            // orgId account.
            Criteria accountCriteria = new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), orgId, 0);
            if (criteria != null)
            {
                criteria = criteria.and(accountCriteria);
            }
            else
            {
                criteria = accountCriteria;
            }    
            query.setCriteria(criteria);
            // The full range is set first so the custom-view count below covers every matching
            // row, not just one page.
            query.setRange(DBUtil.FULL_RANGE);
            
            // The total row count comes from the TableViewManager view model and is stored as
            // totalRows before paging is applied.
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            operationInfo.put("totalRows", model.getRowCount());
            if(info.has("limit"))
            {
                // The start index is 1-based: pageNo 3 with limit 10 starts at row 21 and returns
                // 10 rows. Without a limit the full range is kept and every row is returned.
                query.setRange(new Range(((pageNo-1) * info.getInt("limit"))+1 , info.getInt("limit")));
            }
           
            connection = RelationalAPI.getInstance().getConnection();        
            dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
            // Each result row becomes one JSON object with an entry per selected column, in the
            // sort order of the query.
            while(dataSet.next())
            {
                JSONObject operation = new JSONObject();
                for(int i=0; i<columnList.size(); i++)
                {
                    Column column = columnList.get(i);
                    // Values are stored as returned by the DataSet. The chart methods cast TIME to
                    // Timestamp, so converting it here would break them.
                    operation.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias()));
                }
                
                operations.put(operation);
            }
            
            operationInfo.put("OPERATIONS", operations);
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.info(LogWriter.getStackTrace(ex));
        }
        finally
        {
            // Runs on success and on failure. On failure OPERATIONS is absent, and callers that
            // use getJSONArray throw.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
        return operationInfo;
    }
    
    
    /**
     * To get the total count of licensed SharePoint and Onedrive sites count based on O365 tenant 
     * @param tenantId
     * @return   SP_USED_LICENSE_COUNT, ONEDRIVE_USED_LICENSE_COUNT - used count of SharePoint and Onedrive licenses in the O365 tenant
     *           SP_TOTAL_LICENSE_COUNT, ONEDRIVE_TOTAL_LICENSE_COUNT - total count of SharePoint and Onedrive licenses
     * @throws Exception 
     */
    public static JSONObject getLicenseCount(String tenantId) throws Exception
    {
        JSONObject retObj = new JSONObject();
        
        JSONObject licenseDetails = LicenseManager.getLicenseDetails();
        
        String totalSPValue = "0";
        String totalOneDriveValue = "0";
        
        // Each component entry under COMPONENT_DETAILS is itself a JSON string, so it is parsed
        // again before the site-count field is read.
        if (licenseDetails.getJSONObject("COMPONENT_DETAILS").has("SHAREPOINT"))
        {
            totalSPValue =  (String) new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("SHAREPOINT")).get("NumberOfSharePointSites");
        }
        if(licenseDetails.getJSONObject("COMPONENT_DETAILS").has("ONEDRIVE"))
        {
            totalOneDriveValue = (String)new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("ONEDRIVE")).get("NumberOfOneDriveSites");
        }
        int spLicenseCount = 0;
        int oneDriveLicenseCount = 0;
       
        Criteria spCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.SharePoint.ordinal(), 0).or(
                new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.MSTeams.ordinal(), 0));
        Criteria oneDriveCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), SPConstants.SiteType.OneDrive.ordinal(), 0);
        // The tenant id is mapped to its SP account id, and both site-type counts are limited to
        // sites of that account.
        Criteria accountCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), TenantConfigUtil.getSPAccountId(Long.valueOf(Long.parseLong(tenantId))), 0);
        spLicenseCount = SPLicenseManagerServer.getLicensedSitesCountByTenant(spCriteria.and(accountCriteria));
        oneDriveLicenseCount = SPLicenseManagerServer.getLicensedSitesCountByTenant(oneDriveCriteria.and(accountCriteria));
            
        retObj.put("SP_USED_LICENSE_COUNT", spLicenseCount);
        retObj.put("ONEDRIVE_USED_LICENSE_COUNT", oneDriveLicenseCount);
        retObj.put("SP_TOTAL_LICENSE_COUNT", totalSPValue);
        retObj.put("ONEDRIVE_TOTAL_LICENSE_COUNT", totalOneDriveValue);
            
        return retObj;
    }
    
    /**
     * To get the chart data of used licensed SharePoint and Onedrive sites
     * @param tenantId
     * @return   SERIES_DATA - remaining, other and subscribed license series for SharePoint and Onedrive
     *           SHOW_NO_DATA_AVAILABLE - true when there is no subscribed data
     * @throws Exception 
     */    
    public static JSONObject getUsedLicenseCount(String tenantId) throws Exception
    {
        JSONObject retObj = new JSONObject();
        
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        JsMessage jsResourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
        
        JSONArray subscribedSeries = new JSONArray();
        JSONArray otherSeries = new JSONArray();
        JSONArray remainingSeries = new JSONArray();
        
        JSONObject licenseDetails = getLicenseCount(tenantId);
        
        int spLicenseCount = licenseDetails.getInt("SP_USED_LICENSE_COUNT");
        int oneDriveLicenseCount = licenseDetails.getInt("ONEDRIVE_USED_LICENSE_COUNT");
        
        // These in-use counts take only a site type and no tenant criteria. Only the "others" and
        // tooltip values below depend on them.
        int spLicenseInUse = SPLicenseManagerServer.getLicensedSitesCount(SPConstants.SiteType.SharePoint);
        int onedriveLicenseInUse = SPLicenseManagerServer.getLicensedSitesCount(SPConstants.SiteType.OneDrive);
        
        String totalSPValue =  licenseDetails.getString("SP_TOTAL_LICENSE_COUNT");
        String totalOneDriveValue = licenseDetails.getString("ONEDRIVE_TOTAL_LICENSE_COUNT");

        // For a numeric total, y is the total minus this tenant's count, while the tooltip
        // subtracts the in-use count. Example: total 500, tenant 120, in use 200 gives y 380 and
        // tooltip 300. For "unlimited", y is the tenant count plus 100000 and the tooltip shows
        // the word itself.
        remainingSeries.put(new JSONObject().put("y", totalSPValue.equalsIgnoreCase("unlimited") ? spLicenseCount+100000 : Integer.parseInt(totalSPValue)-spLicenseCount)
                                            .put("tooltip", jsResourceBundle.getString("rmp.dashboard.remaining_licenses")+": "+(totalSPValue.equalsIgnoreCase("unlimited") ? totalSPValue : Integer.valueOf(Integer.parseInt(totalSPValue)-spLicenseInUse))));
        subscribedSeries.put(new JSONObject().put("y", spLicenseCount).put("tooltip", resBundle.getString("rmp.dashboard.subscribed_count")+": "+spLicenseCount));
        // Others are the sites in use minus this tenant's sites. In the example above, 200 minus
        // 120 gives 80.
        otherSeries.put(new JSONObject().put("y", spLicenseInUse-spLicenseCount).put("tooltip", resBundle.getString("rmp.o365.backup.others")+": "+(spLicenseInUse-spLicenseCount)));       
        
        remainingSeries.put(new JSONObject().put("y", totalOneDriveValue.equalsIgnoreCase("unlimited") ? oneDriveLicenseCount+100000 : Integer.parseInt(totalOneDriveValue)-oneDriveLicenseCount)
                                            .put("tooltip", jsResourceBundle.getString("rmp.dashboard.remaining_licenses")+": "+(totalOneDriveValue.equalsIgnoreCase("unlimited") ? totalOneDriveValue : Integer.valueOf(Integer.parseInt(totalOneDriveValue)-onedriveLicenseInUse))));
        subscribedSeries.put(new JSONObject().put("y", oneDriveLicenseCount).put("tooltip", resBundle.getString("rmp.dashboard.subscribed_count")+": "+oneDriveLicenseCount));
        otherSeries.put(new JSONObject().put("y", onedriveLicenseInUse-oneDriveLicenseCount).put("tooltip", resBundle.getString("rmp.o365.backup.others")+": "+(onedriveLicenseInUse-oneDriveLicenseCount)));
     
        JSONArray seriesData = new JSONArray();
        // The series order is remaining, others, subscribed, each with a fixed color, and each
        // series carries both site types.
        seriesData.put(new JSONObject().put("name", jsResourceBundle.getString("rmp.dashboard.remaining_licenses")).put("color", "#229fe0").put("data", remainingSeries));
        seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.others")).put("color", "#00D0A1").put("data", otherSeries));
        seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.dashboard.subscribed_count")).put("color", "#71c4ef").put("data", subscribedSeries));
            
        retObj.put("SERIES_DATA", seriesData);
        retObj.put("SHOW_NO_DATA_AVAILABLE", subscribedSeries.length() == 0);
        
        return retObj;
    }
}
