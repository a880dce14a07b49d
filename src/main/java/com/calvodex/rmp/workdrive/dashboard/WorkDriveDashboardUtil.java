/*
 * Builds the JSON payloads a dashboard shows for one team: recent backup, restore and download
 * charts, connected storage repositories, and user, license and backup-size totals. The three
 * chart methods all call getOperationInfo, which queries the backup or restore operation table
 * joined through to the account configuration, filters by team name and returns rows keyed by
 * column alias; each chart method then turns those rows into series with HTML tooltips.
 * getUsersData runs several count queries and calls getUsedLicenseCount; getTeamsData just wraps
 * its result. All methods are static and share no state, and all but getUsedLicenseCount log
 * exceptions and return whatever they had built so far.
 */
package com.calvodex.rmp.workdrive.dashboard;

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
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.QueryUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.workdrive.licensemanager.WDLicenseManagerServer;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkDriveDashboardUtil {

    /**
     * Returns one "success" series with a point for each of the newest backups that saved at least
     * one item, plus a flag for an empty chart. If getOperationInfo failed and has no OPERATIONS
     * array, getJSONArray throws, the catch logs it and the returned object has no keys.
     */
    public static JSONObject getBackupSummaryChartData(String accountName) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        // Caps the chart at ten points; it counts only the operations that are plotted, not every
        // operation read.
        int recentItemsLimit = 10;
        int count = 0;
        try {
            JSONArray schNames = new JSONArray();
            JSONArray success_data = new JSONArray();
            // No "limit" is passed, so getOperationInfo returns every backup of the team, newest
            // first because isAsc is false; the cap is applied here instead.
            JSONObject opInfo = getOperationInfo(accountName, new JSONObject().put("pageNo", 1).put("opType", "Backup").put("isAsc", false));
            JSONArray opArray = opInfo.getJSONArray("OPERATIONS");

            // Stops at the end of the list or once ten points exist. For example, if the first
            // three operations saved nothing, operations four to thirteen fill the chart.
            for (int op = 0; op < opArray.length() && count < recentItemsLimit; op++) {

                JSONObject backupOperation = opArray.getJSONObject(op);


                // Backups with a zero item count give no point, so they neither take a slot in the
                // ten nor show as empty bars.
                if (backupOperation.getInt("BACKUP_ITEMS_COUNT") > 0) {
                    // The schedule name is HTML-escaped because the tooltip is built as HTML with
                    // <br> breaks; the time and count are numbers formatted by the code and are
                    // not escaped.
                    success_data.put(new JSONObject().put("y", backupOperation.getInt("BACKUP_ITEMS_COUNT")).put("tooltip", StringEscapeUtils.escapeHtml4((backupOperation.getString("OPERATION_NAME"))) + "<br>" + "Time: " + DateTimeUtil.formatDate(backupOperation.getLong("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + backupOperation.get("BACKUP_ITEMS_COUNT")));
                    count += 1;
                }
            }

            JSONArray summaryData = new JSONArray();
            summaryData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", success_data));

            retObj.put("SCHEDULE_NAMES", schNames);
            retObj.put("SERIES_DATA", summaryData);

            // True only when no backup had a positive item count, including when there were no
            // backups at all.
            retObj.put("SHOW_NO_DATA_AVAILABLE", (success_data.length() == 0));
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return retObj;
    }

    /**
     * Like the backup chart, but gives three series (success, skipped, failed) for the newest ten
     * restores that handled at least one item.
     */
    public static JSONObject getRestoreSummaryChartData(String accountName) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        int recentItemsLimit = 10;
        int count = 0;
        try {
            JSONArray schNames = new JSONArray();
            JSONArray s_data = new JSONArray();
            JSONArray f_data = new JSONArray();
            JSONArray bs_data = new JSONArray();
            JSONObject opInfo = getOperationInfo(accountName, new JSONObject().put("pageNo", 1).put("opType", "Restore").put("isAsc", false));
            JSONArray opArray = opInfo.getJSONArray("OPERATIONS");

            for (int op = 0; op < opArray.length() && count < recentItemsLimit; op++) {

                JSONObject backupOperation = opArray.getJSONObject(op);


                // A restore is plotted when success, failure and skipped counts sum above zero,
                // e.g. 0 + 2 + 0 = 2 is plotted while 0 + 0 + 0 is skipped.
                if ((backupOperation.getInt("SUCCESS_COUNT") + backupOperation.getInt("FAILURE_COUNT") + backupOperation.getInt("SKIPPED_COUNT")) > 0) {
                    // All three arrays receive a point for the same operation in the same pass, so
                    // index i in each series refers to the same restore.
                    s_data.put(new JSONObject().put("y", backupOperation.getInt("SUCCESS_COUNT")).put("tooltip", StringEscapeUtils.escapeHtml4((backupOperation.getString("OPERATION_NAME"))) + "<br>" + "Time: " + DateTimeUtil.formatDate(backupOperation.getLong("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + backupOperation.get("SUCCESS_COUNT")));
                    bs_data.put(new JSONObject().put("y", backupOperation.getInt("SKIPPED_COUNT")).put("tooltip", StringEscapeUtils.escapeHtml4((backupOperation.getString("OPERATION_NAME"))) + "<br>" + "Time: " + DateTimeUtil.formatDate(backupOperation.getLong("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.skipped") + ": " + backupOperation.get("SKIPPED_COUNT")));
                    f_data.put(new JSONObject().put("y", backupOperation.getInt("FAILURE_COUNT")).put("tooltip", StringEscapeUtils.escapeHtml4((backupOperation.getString("OPERATION_NAME"))) + "<br>" + "Time: " + DateTimeUtil.formatDate(backupOperation.getLong("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.failed") + ": " + backupOperation.get("FAILURE_COUNT")));

                    count += 1;

                }
            }
            JSONArray summaryData = new JSONArray();
            // The series are added in the order failed, skipped, success, and the chart receives
            // them in that order.
            summaryData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", f_data));
            summaryData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.skipped")).put("color", "#229fe0").put("data", bs_data));
            summaryData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", s_data));

            retObj.put("SCHEDULE_NAMES", schNames);
            retObj.put("SERIES_DATA", summaryData);

            // Checking only the success array is enough, since the three arrays always have the
            // same length.
            retObj.put("SHOW_NO_DATA_AVAILABLE", (s_data.length() == 0));
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return retObj;
    }

    /**
     * Builds success and failure series for downloads; unlike the other two charts, this loop has
     * no ten-item cap, so every download with status 1 becomes a point.
     */
    public static JSONObject getDownloadSummaryChartData(String accountName) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();

        try {
            JSONArray schNames = new JSONArray();
            JSONArray s_data = new JSONArray();
            JSONArray f_data = new JSONArray();
            JSONObject opInfo = getOperationInfo(accountName, new JSONObject().put("pageNo", 1).put("opType", "Download").put("isAsc", false));
            JSONArray opArray = opInfo.getJSONArray("OPERATIONS");

            for (int op = 0; op < opArray.length(); op++) {

                JSONObject backupOperation = opArray.getJSONObject(op);

                // Only operations whose STATUS equals 1 are plotted; any other status is skipped
                // without counting toward anything.
                if (backupOperation.getInt("STATUS") == 1) {
                    s_data.put(new JSONObject().put("y", backupOperation.getInt("SUCCESS_COUNT")).put("tooltip", StringEscapeUtils.escapeHtml4((backupOperation.getString("OPERATION_NAME"))) + "<br>" + "Time: " + DateTimeUtil.formatDate(backupOperation.getLong("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + backupOperation.get("SUCCESS_COUNT")));
                    f_data.put(new JSONObject().put("y", backupOperation.getInt("FAILURE_COUNT")).put("tooltip", StringEscapeUtils.escapeHtml4((backupOperation.getString("OPERATION_NAME"))) + "<br>" + "Time: " + DateTimeUtil.formatDate(backupOperation.getLong("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.failed") + ": " + backupOperation.getInt("FAILURE_COUNT")));
                }
            }
            JSONArray summaryData = new JSONArray();
            summaryData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", f_data));
            summaryData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", s_data));

            retObj.put("SCHEDULE_NAMES", schNames);
            retObj.put("SERIES_DATA", summaryData);

            retObj.put("SHOW_NO_DATA_AVAILABLE", (s_data.length() == 0));
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return retObj;
    }

    /**
     * Lists the storage repositories used by any backup schedule of the given team, limited to
     * repositories whose status matches one of two status strings.
     */
    public static JSONObject getRepositoryInfo(String accountName) {
        JSONObject retObj = new JSONObject();
        try {
            JSONArray finalArr = new JSONArray();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            List<Column> columnList = new ArrayList<Column>();
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_NAME"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_PATH"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_CAPACITY"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));
            columnList.add(new Column("RMPStorageRepository", "BACKUP_SIZE"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_TYPE"));
            columnList.add(new Column("RMPStorageRepository", "IS_DELETED"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_ID"));
            sq.addSelectColumns(columnList);

            // Repositories are reached through the chain repository to backup schedule
            // (REPOSITORY_ID) to account configuration (ACCOUNT_ID), so the TEAM_NAME criterion
            // can filter them.
            Join rmp_joinSche = new Join("RMPStorageRepository", "RMPWDBackupSchedules", new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, 2);
            sq.addJoin(rmp_joinSche);
            Join rmp_joinAccConf = new Join("RMPWDBackupSchedules", "RMPWDAccountConfiguration", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2);
            sq.addJoin(rmp_joinAccConf);

            Criteria accCri = new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_NAME"), accountName, 0);
            // The status is tested against two different strings, and a repository passes if
            // either one matches.
            Criteria repoStatusCri = new Criteria(new Column("RMPStorageRepository", "REPOSITORY_STATUS"), "rmp.admin.repo.connected", 12).or(new Criteria(new Column("RMPStorageRepository", "REPOSITORY_STATUS"), "Connected", 12));
            Criteria finalCri = accCri.and(repoStatusCri);
            sq.setCriteria(finalCri);

            // The persistence layer returns a DataObject grouped by table, so only the
            // RMPStorageRepository rows are read back here.
            DataObject dobj = CommonUtil.getPersistence().get(sq);
            Iterator<Row> itr = dobj.getRows("RMPStorageRepository");
            while (itr.hasNext()) {
                Row row = itr.next();
                JSONObject temp = new JSONObject();
                for (int i = 0; i < columnList.size(); i++) {
                    Column column = columnList.get(i);
                    // Every value is sent as a string keyed by its column name, and a null column
                    // becomes an empty string, so the client always sees all eight keys.
                    temp.put(column.getColumnName(), (row.get(column.getColumnName()) != null ? row.get(column.getColumnName()).toString() : ""));
                }
                finalArr.put(temp);
            }

            retObj.put("REPOSITORIES", finalArr);
        } catch (Exception e) {
            WDUtil.getLogger().logExceptionStackTrace(e);
        }
        return retObj;
    }

    /**
     * Gathers the dashboard counters: enabled teams, users, licensed users, users with backed-up
     * objects, and total backup size; accountName "All" removes the team filter from every count
     * except the team count.
     */
    public static JSONObject getUsersData(String accountName) {
        JSONObject retObj = new JSONObject();
        Connection connection = null;
        DataSet dsub = null;
        try {
            // The connection is opened up front but used only by the backup-size query at the end;
            // the finally block releases it.
            connection = RelationalAPI.getInstance().getConnection();

            SelectQuery selQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selQuery.addSelectColumn(Column.getColumn("RMPWDAccountConfiguration", "*"));
            selQuery.addSelectColumn(Column.getColumn("RMPWDUsers", "*"));

            Criteria AccCri = new Criteria(Column.getColumn("RMPWDUsers", "ACCOUNT_ID"), Column.getColumn("RMPWDAccountConfiguration", "ACCOUNT_ID"), 0);
            Join joinAdded = new Join("RMPWDUsers", "RMPWDAccountConfiguration", AccCri, 2);
            selQuery.addJoin(joinAdded);

            Criteria cri = new Criteria(Column.getColumn("RMPWDAccountConfiguration", "IS_ENABLED"), true, 0);
            selQuery.setCriteria(cri);

            // This first query filters only on IS_ENABLED, so NO_OF_TEAMS counts enabled account
            // configuration rows regardless of accountName.
            DataObject dataObject = DataAccess.get(selQuery);
            int noOfTeams = dataObject.size("RMPWDAccountConfiguration");
            // A size of -1 is mapped to 0 so that the counts in the response are never negative.
            noOfTeams = (noOfTeams == -1) ? 0 : noOfTeams;

            Criteria cr = cri.and(new Criteria(Column.getColumn("RMPWDUsers", "STATUS"), WDConstants.INACTIVE_USER_STATUSES, 9));
            // "All" is compared case-sensitively; any other value, even in a different case, is
            // treated as a team name.
            if (!accountName.equals("All")) {
                // The team name is passed through QueryUtil.mickeyCriteriaEscape here, while the
                // later team criteria in this method use accountName as given.
                cr = cr.and(new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_NAME"), QueryUtil.mickeyCriteriaEscape(accountName), 0));
            }

            selQuery.setCriteria(cr);

            dataObject = DataAccess.get(selQuery);
            int usersCount = dataObject.size("RMPWDUsers");
            usersCount = (usersCount == -1) ? 0 : usersCount;

            // The license lookup can throw; that exception is caught below, and the response then
            // holds none of the counts.
            JSONObject licenseObj = getUsedLicenseCount(accountName);
            int totalLicenseCount = licenseObj.getInt("used");

            // selQuery is reused here, so the criteria from before are replaced by bCri, which
            // repeats the enabled, inactive-status and team filters. Adding a new join also
            // changes what the next count covers.
            selQuery.addSelectColumn(Column.getColumn("RMPWDBackupObjects", "*"));
            Criteria bCri = new Criteria(Column.getColumn("RMPWDUsers", "UNIQUE_ID"), Column.getColumn("RMPWDBackupObjects", "USER_ID"), 0);
            Join joinAdded2 = new Join("RMPWDUsers", "RMPWDBackupObjects", bCri, 2);
            selQuery.addJoin(joinAdded2);

            // Builds a fresh criteria chain on WD_OBJ_ID of the newly joined backup objects, then
            // re-adds the enabled and status filters, because setCriteria below replaces the
            // earlier chain.
            bCri = new Criteria(new Column("RMPWDBackupObjects", "WD_OBJ_ID"), null, 1).and(cri).and(new Criteria(Column.getColumn("RMPWDUsers", "STATUS"), WDConstants.INACTIVE_USER_STATUSES, 9));
            if (!accountName.equals("All")) {
                bCri = bCri.and(new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_NAME"), accountName, 0));
            }

            selQuery.setCriteria(bCri);


            DataObject dataObject2 = DataAccess.get(selQuery);
            // Counts distinct RMPWDUsers rows in the DataObject, so a user with several backup
            // objects is counted once.
            int backupUsersCount = dataObject2.size("RMPWDUsers");
            backupUsersCount = (backupUsersCount == -1) ? 0 : backupUsersCount;


            // Backup size uses a separate aggregate query over backup operations, joined to
            // schedules and then to account configuration so the team filter can apply.
            SelectQuery bQuery = new SelectQueryImpl(Table.getTable("RMPWDBackupOperations"));

            Column bCol = (new Column("RMPWDBackupOperations", "BACKUP_SIZE")).summation();
            bCol.setColumnAlias("BACKUP_SIZE_SUM");
            bQuery.addSelectColumn(bCol);

            Join bJoin = new Join("RMPWDBackupOperations", "RMPWDBackupSchedules", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, 2);
            Join bJoin2 = new Join("RMPWDBackupSchedules", "RMPWDAccountConfiguration", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2);
            bQuery.addJoin(bJoin);
            bQuery.addJoin(bJoin2);

            // Starts from the enabled-only criteria, so this total is not limited by user status.
            Criteria bKCri = cri;
            if (!accountName.equals("All")) {
                bKCri = bKCri.and(new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_NAME"), accountName, 0));
            }

            bQuery.setCriteria(bKCri);

            // The group-by list is empty, and the summed column is the only selected column.
            List bgbcList = new ArrayList();
            GroupByClause bgbc = new GroupByClause(bgbcList);
            bQuery.setGroupByClause(bgbc);

            dsub = RelationalAPI.getInstance().executeQuery(bQuery, connection);
            long backupSize = 0;
            // Each returned row's sum is added, with null treated as 0; e.g. one row with 5000
            // gives BACKUP_SIZE 5000, and a null sum (no operations) gives 0.
            while (dsub.next()) {

                backupSize += (dsub.getValue("BACKUP_SIZE_SUM") == null) ? 0 : Long.parseLong(dsub.getValue("BACKUP_SIZE_SUM").toString());

            }

            retObj.put("NO_OF_TEAMS", noOfTeams);
            // EXIST reflects whether any enabled team exists at all, not whether the requested
            // team exists.
            retObj.put("EXIST", (noOfTeams > 0));
            retObj.put("USERS_COUNT", usersCount);
            retObj.put("LICENSED_USERS_COUNT", totalLicenseCount);
            retObj.put("SUCCESSFULLY_BACKEDUP_USERS_COUNT", backupUsersCount);
            retObj.put("BACKUP_SIZE", backupSize);
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            // Runs on success and on failure, so the data set and connection from the size query
            // are released either way.
            DBUtil.closeDataSetAndConnection(dsub, connection);
        }
        return retObj;
    }

    /**
     * Wraps getUsersData's result under the key "TEAMS"; getUsersData logs its own exceptions, so
     * the wrapper always holds an object.
     */
    public static JSONObject getTeamsData(String teamName) {
        JSONObject retObj = new JSONObject();
        try {
            JSONObject userData = getUsersData(teamName);
            retObj.put("TEAMS", userData);
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
        return retObj;
    }

    /**
     * Reads operations of one type (Backup, Restore or Download) for one team, sorted by time, and
     * returns "pageNo", "totalRows" and an "OPERATIONS" array whose items use the same alias keys
     * for every type. Paging applies only when params contains "limit".
     */
    public static JSONObject getOperationInfo(String accountName, JSONObject params) {
        JSONObject operationInfo = new JSONObject();

        Connection connection = null;
        DataSet dataSet = null;

        try {
            // Missing params default to a Backup query on page 1; the chosen pageNo is echoed back
            // even if the query later fails.
            String operationType = params.optString("opType", "Backup");
            int pageNo = params.optInt("pageNo", 1);
            operationInfo.put("pageNo", pageNo);
            JSONArray operations = new JSONArray();
            String tableName = "";
            List<Column> newColumnList = new ArrayList<>();
            SortColumn newSortCol = null;
            List<Join> newJoinList = new ArrayList<>();
            Criteria criteria = null;

            // Backup rows come from the backup operation table, reaching the team through the
            // schedule; BACKUP_ITEMS_COUNT and WARNING_COUNT exist only in this branch's rows.
            if (operationType.equals("Backup")) {
                tableName = "RMPWDBackupOperations";
                newSortCol = new SortColumn(new Column(tableName, "BACKUP_TIME"), params.optBoolean("isAsc", false));
                newColumnList.add(new Column("RMPWDBackupOperations", "BACKUP_IDENTIFIER", "IDENTIFIER"));
                newColumnList.add(new Column("RMPWDBackupSchedules", "BACKUP_SCHEDULE_NAME", "OPERATION_NAME"));
                newColumnList.add(new Column("RMPWDBackupOperations", "BACKUP_TIME", "TIME"));
                newColumnList.add(new Column("RMPWDBackupOperations", "BACKUP_DURATION", "DURATION"));
                newColumnList.add(new Column("RMPWDBackupOperations", "BACKUP_ITEMS_COUNT", "BACKUP_ITEMS_COUNT"));
                newColumnList.add(new Column("RMPWDBackupOperations", "BACKUP_STATUS", "STATUS"));
                newColumnList.add(new Column("RMPWDBackupOperations", "SUCCESS_COUNT", "SUCCESS_COUNT"));
                newColumnList.add(new Column("RMPWDBackupOperations", "WARNING_COUNT", "WARNING_COUNT"));
                newColumnList.add(new Column("RMPWDBackupOperations", "FAILURE_COUNT", "FAILURE_COUNT"));
                newJoinList.add(new Join("RMPWDBackupOperations", "RMPWDBackupSchedules", new String[]{"BACKUP_ID"}, new String[]{"BACKUP_ID"}, 2));
                newJoinList.add(new Join("RMPWDBackupSchedules", "RMPWDAccountConfiguration", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
                // Without "opName" the Backup branch sets no criteria, so only the team criterion
                // added below filters it.
                if (params.has("opName")) {
                    criteria = new Criteria(new Column("RMPWDBackupSchedules", "BACKUP_SCHEDULE_NAME"), params.optString("opName", ""), 12, false);
                }
            } else if (operationType.equals("Restore")) {
                // Restore and Download read the same restore table with the same columns and
                // joins; they differ only in the OPERATION_ID value they select.
                tableName = "RMPWDRestoreOperations";
                newSortCol = new SortColumn(new Column(tableName, "RESTORE_TIME"), params.optBoolean("isAsc", false));
                newColumnList.add(new Column("RMPWDRestoreOperations", "RESTORE_IDENTIFIER", "IDENTIFIER"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "RESTORE_JOB_NAME", "OPERATION_NAME"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "RESTORE_TIME", "TIME"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "RESTORE_DURATION", "DURATION"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "STATUS", "STATUS"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "SUCCESS_COUNT", "SUCCESS_COUNT"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "SKIPPED_COUNT", "SKIPPED_COUNT"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "FAILURE_COUNT", "FAILURE_COUNT"));
                newColumnList.add(new Column("RMPWDBackupOperations", "BACKUP_ID", "BACKUP_ID"));
                newJoinList.add(new Join("RMPWDRestoreOperations", "RMPWDAccountConfiguration", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
                newJoinList.add(new Join("RMPWDRestoreOperations", "RMPWDBackupOperations", new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, 2));
                // The stored OPERATION_ID is compared with the enum's ordinal, so the order of
                // constants in WDConstants.WDOperationType must match the stored values.
                criteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "OPERATION_ID"), WDConstants.WDOperationType.RESTORE.ordinal(), 0);
                if (params.has("opName")) {
                    criteria = criteria.and(new Criteria(new Column("RMPWDRestoreOperations", "RESTORE_JOB_NAME"), params.optString("opName", ""), 12));
                }
            } else if (operationType.equals("Download")) {
                // Same query shape as Restore but selects rows whose OPERATION_ID equals the
                // DOWNLOAD ordinal.
                tableName = "RMPWDRestoreOperations";
                newSortCol = new SortColumn(new Column(tableName, "RESTORE_TIME"), params.optBoolean("isAsc", false));
                newColumnList.add(new Column("RMPWDRestoreOperations", "RESTORE_IDENTIFIER", "IDENTIFIER"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "RESTORE_JOB_NAME", "OPERATION_NAME"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "RESTORE_TIME", "TIME"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "RESTORE_DURATION", "DURATION"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "STATUS", "STATUS"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "SUCCESS_COUNT", "SUCCESS_COUNT"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "SKIPPED_COUNT", "SKIPPED_COUNT"));
                newColumnList.add(new Column("RMPWDRestoreOperations", "FAILURE_COUNT", "FAILURE_COUNT"));
                newColumnList.add(new Column("RMPWDBackupOperations", "BACKUP_ID", "BACKUP_ID"));
                newJoinList.add(new Join("RMPWDRestoreOperations", "RMPWDAccountConfiguration", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
                newJoinList.add(new Join("RMPWDRestoreOperations", "RMPWDBackupOperations", new String[]{"BACKUP_IDENTIFIER"}, new String[]{"BACKUP_IDENTIFIER"}, 2));
                criteria = new Criteria(Column.getColumn("RMPWDRestoreOperations", "OPERATION_ID"), WDConstants.WDOperationType.DOWNLOAD.ordinal(), 0);
                if (params.has("opName")) {
                    criteria = criteria.and(new Criteria(new Column("RMPWDRestoreOperations", "RESTORE_JOB_NAME"), params.optString("opName", ""), 12));
                }
            }

            // An opType other than the three leaves tableName empty, with no sort column, joins or
            // type criteria; an exception from building or running that query is logged, and the
            // result keeps only pageNo.
            SelectQuery newSelectQuery = new SelectQueryImpl(Table.getTable(tableName));
            newSelectQuery.addSelectColumns(newColumnList);
            newSelectQuery.addSortColumn(newSortCol);

            for (int joinid = 0; joinid < newJoinList.size(); joinid++) {
                newSelectQuery.addJoin(newJoinList.get(joinid));
            }

            // Every operation type is narrowed to one team with this criteria, matching the team
            // name exactly.
            Criteria accCriteria = new Criteria(new Column("RMPWDAccountConfiguration", "TEAM_NAME"), accountName, 0);

            if (criteria != null) {
                criteria = criteria.and(accCriteria);
            } else {
                criteria = accCriteria;
            }

            newSelectQuery.setCriteria(criteria);
            // The full range is set before counting, so totalRows covers every matching operation,
            // not just the requested page.
            newSelectQuery.setRange(DBUtil.FULL_RANGE);

            CustomViewRequest request = new CustomViewRequest(newSelectQuery);
            CustomViewManager manager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = manager.getData(request);
            CVTableModel model = (CVTableModel) viewData.getModel();
            // The row count comes from the table view model over the unpaged query; the rows
            // themselves are fetched separately below.
            operationInfo.put("totalRows", model.getRowCount());

            // Paging is set only after counting: for pageNo 3 and limit 20 the range starts at (3
            // - 1) * 20 + 1 = 41 with 20 as its second argument. A pageNo of 1 starts at 1.
            if (params.has("limit")) {
                newSelectQuery.setRange(new Range(((pageNo - 1) * (params.getInt("limit"))) + 1, params.getInt("limit")));
            }

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(newSelectQuery, connection);
            // Each row becomes an object keyed by column alias, and values are read by alias too,
            // so every column added above must carry an alias.
            while (dataSet.next()) {
                JSONObject operation = new JSONObject();
                for (int index = 0; index < newColumnList.size(); index++) {
                    Column col = newColumnList.get(index);
                    // org.json's put with a null value removes the key, so a null column leaves
                    // that key absent from the operation.
                    operation.put(col.getColumnAlias(), dataSet.getValue(col.getColumnAlias()));
                }
                operations.put(operation);
            }
            operationInfo.put("OPERATIONS", operations);
        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return operationInfo;
    }

    /**
     * Returns "used" (licensed users for the team) and "others" (the overall licensed count minus
     * used); it does not catch, so failures reach the caller.
     */
    public static JSONObject getUsedLicenseCount(String accountName) throws Exception {
        JSONObject usedLicenseObj = new JSONObject();
        WDResponse response = WDLicenseManagerServer.getLicensedUsers(new JSONObject().put("team_name", accountName));
        JSONArray licensedUsers = response.getJSONArray("USERS");
        // When COUNT is 0 "used" is stored as the string "0"; org.json's getLong and getInt parse
        // numeric strings, so later reads still get 0.
        if ((response.getLong("COUNT")) == 0) {
            usedLicenseObj.put("used", "0");
        } else {
            usedLicenseObj.put("used", licensedUsers.getJSONObject(0).getLong("TOTAL_LICENSED_USERS_COUNT"));

        }
        // Example: an overall LICENSED_USERS_COUNT of 100 and used 35 give others 65; if that key
        // is missing optInt yields 0, giving -35.
        usedLicenseObj.put("others", (WDLicenseManagerServer.getLicenseDetails().optInt("LICENSED_USERS_COUNT") - usedLicenseObj.getLong("used")));
        return usedLicenseObj;
    }
}
