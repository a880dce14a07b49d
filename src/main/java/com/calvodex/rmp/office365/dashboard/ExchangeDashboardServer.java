/*
 * Builds the JSON payloads for an Office 365 backup dashboard. These cover chart series for
 * backup, restore and export runs, mailbox and organization totals, repository listings and
 * license counts, all read from the RMPO365 and RMPStorageRepository tables through query
 * builders. getOperationInfo is the shared reader: it lists one account's backup, restore or
 * export runs under common aliases, and the three summary chart methods walk its newest-first
 * output. getTimeFilterCriteria supplies the date cut-off for the two chart methods that take a
 * JSON request. Most methods catch their own exceptions, log the stack trace to the office365 log
 * and return whatever they had built, often an empty object (refreshRepositoryData returns false
 * instead). Every method is static and the class keeps no fields, so the database is the only
 * shared state.
 */
package com.calvodex.rmp.office365.dashboard;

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
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.es.node.NodeConfiguration;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.backup.O365BackupUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeDashboardServer {
    /**
     * Turns a dashboard time filter into a criteria on the given table and column. Outside demo
     * mode, the filter picks a day count with retention type 1, ignoring case: LAST_7_DAYS gives
     * 7, LAST_15_DAYS gives 15, and any other value, such as LAST_30_DAYS or an unknown string,
     * falls back to 30. In demo mode the filter string is ignored and a fixed count of 5 with
     * retention type 3 is used. O365BackupUtil.getRetentionDate turns those details into a date,
     * and the column is compared to it with comparator 5.
     */
    public static Criteria getTimeFilterCriteria(String timeFilterStr, String tableName, String columnName) throws Exception {
        JSONObject dateDetails = new JSONObject();
        if (!LicenseUtil.isDemo()) {
            // The filter string is dereferenced here, so a null filter throws outside demo mode.
            // Both JSON chart callers then log the error and return an empty result.
            int daysCount = timeFilterStr.equalsIgnoreCase("LAST_7_DAYS")?7:(timeFilterStr.equalsIgnoreCase("LAST_15_DAYS")?15:30);   
            dateDetails.put("RETENTION_COUNT", daysCount).put("RETENTION_TYPE", 1);
        }
        else {
            dateDetails.put("RETENTION_COUNT", 5).put("RETENTION_TYPE", 3);
        }
        // The current time is the reference point, so the cut-off moves with every call.
        Date calculatedDate = O365BackupUtil.getRetentionDate(dateDetails, new Date());
        return new Criteria(Column.getColumn(tableName, columnName), calculatedDate, 5);  
    }

    /**
     * Builds a stacked restore-job chart from a request holding O365_ACCOUNT_ID, EXCHANGE_TYPE and
     * TIME_FILTER, where an account id of -1 means every tenant. Each restore row in the time
     * window adds one label to RESTORE_JOB_NAMES and one point to each of three parallel series.
     * Index i of the labels therefore lines up with index i of every data array. Both result keys
     * are put only after the loop, so any failure leaves the returned object empty.
     */
    public static JSONObject getRestoreChartData(JSONObject inputJsonObject) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONArray restoreJobNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray skippedSeries = new JSONArray();

            Long o365AccountID = inputJsonObject.getLong("O365_ACCOUNT_ID");
            String organizationName = "";
            // -1 is the all-tenants marker; in that mode the organization name is resolved per row
            // instead of once here.
            boolean getAllTenantsData = o365AccountID.longValue() == -1L;     
            if (!getAllTenantsData) {
                // For a single tenant the name is looked up once and reused as the label for every
                // row.
                organizationName = TenantConfigurationServer.getO365AccountProps(o365AccountID).get("O365_ACCOUNT").toString();
            }

            // Pairs each restore row with its account configuration, which is needed so the
            // account's EXCHANGE_TYPE can filter restores.
            Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), 
            Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), 0);

            Criteria exchangeTypeCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 
            inputJsonObject.getInt("EXCHANGE_TYPE"), 0);

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
            query.addJoin(new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", joinCriteria, 2));
            query.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "*"));
            // false sorts descending, so the newest restores come first in every array.
            query.addSortColumn(new SortColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"), false));
            Criteria criteria = getTimeFilterCriteria(inputJsonObject.getString("TIME_FILTER"), "RMPO365RestoreOperation", "RESTORE_TIME");
            // Keeps rows whose STATUS passes comparator 1 against -1, together with the time
            // window and exchange type. The tenant filter is added only when one account is
            // requested.
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365RestoreOperation", "STATUS"), -1, 1));
            criteria = criteria.and(exchangeTypeCriteria);
            if (!getAllTenantsData) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), o365AccountID, 0));
            }
            query.setCriteria(criteria);

            DataObject restoreOperationsDobj = DataAccess.get(query);
            Iterator restoreOpsIter = restoreOperationsDobj.getRows("RMPO365RestoreOperation");
            while(restoreOpsIter.hasNext()) {
                Row scheduleRow = (Row)restoreOpsIter.next();
                // In all-tenants mode each row can belong to a different account, so the name is
                // fetched once per restore row.
                if (getAllTenantsData) {
                    organizationName = TenantConfigurationServer.getO365AccountProps((Long)scheduleRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT").toString();
                }
                restoreJobNames.put(new JSONObject().put("x", scheduleRow.get("RESTORE_JOB_NAME").toString())
                .put("ORGANIZATION_NAME", organizationName));
                // These are unboxing casts from the row values. A null count throws inside the
                // try, which aborts the whole chart rather than one row.
                successSeries.put((long)scheduleRow.get("SUCCESS_COUNT"));
                failedSeries.put((long)scheduleRow.get("FAILURE_COUNT"));
                skippedSeries.put((long)scheduleRow.get("SKIPPED_COUNT"));
            }

            // The series order skipped, failed, success fixes the stacking and legend order; each
            // data array holds one entry per job label.
            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.skipped")).put("data", skippedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("data", successSeries));

            retObj.put("RESTORE_JOB_NAMES", restoreJobNames);
            retObj.put("SERIES_DATA", seriesData);
        } catch(Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retObj;
    }

    /**
     * Logs the call and returns ESClusterDetails repository data with both flags false. Nothing is
     * caught here, so a runtime failure reaches the caller.
     */
    public static JSONObject getTopRepositories() {
        LogWriter.office365.info("API called: ExchangeDashboardServer.getTopRepositories()");
        return ESClusterDetails.getESRepositories(false, false);
    }

    /**
     * Reads NODE_NAME, HOST_NAME and REPOSITORY_ID from the request and asks NodeConfiguration to
     * update that repository's usage. Returns true on success. Any exception, including a missing
     * or mistyped key, is logged and returns false.
     */
    public static boolean refreshRepositoryData(JSONObject reqParams) {
        try {
            NodeConfiguration prop = new NodeConfiguration(reqParams.getString("NODE_NAME"), reqParams.getString("HOST_NAME"), reqParams.getLong("REPOSITORY_ID"));
            prop.updateRepositoryUsage();

        } catch(Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Charts the ten most recent backup runs of one account that have STATUS 1. It asks
     * getOperationInfo for all backup runs newest first (no limit key, so no paging) and walks
     * them, skipping other statuses, until ten are kept or the list ends. Each kept run adds one
     * point with its count and an HTML tooltip to each of three series. For example, if the only
     * rows have statuses 1, 3, 1, two points go to each series.
     */
    public static JSONObject getBackupSummaryChartData(String accountName, int exchangeType) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        int recentItemsLimit = 10;
        int count = 0;
        try {
            JSONArray scheduleNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray warningSeries = new JSONArray();

            // If getOperationInfo failed, OPERATIONS is absent and getJSONArray throws, so this
            // method logs the error and returns an empty object.
            JSONObject operationsInfo = getOperationInfo(accountName, new JSONObject().put("pageNo", 1).put("opType", "Backup").put("isAsc", false));
            JSONArray operations = operationsInfo.getJSONArray("OPERATIONS");

            // count rises only for kept runs, so the loop may scan many non-matching rows before
            // reaching the limit.
            for (int index = 0; index < operations.length() && count < recentItemsLimit; index++) {
                JSONObject operationInfo = operations.getJSONObject(index);
                if (operationInfo.getInt("STATUS") == 1) {
                    // Only the operation name is HTML-escaped. TIME is cast to Timestamp because
                    // getOperationInfo stores the raw database value under that alias.
                    successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT"))
                    .put("tooltip", StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME")) + "<br>Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + operationInfo.get("SUCCESS_COUNT")));
                    warningSeries.put(new JSONObject().put("y", operationInfo.getInt("WARNING_COUNT"))
                    .put("tooltip", StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME")) + "<br>Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.common.text.warning") + ": " + operationInfo.get("WARNING_COUNT")));
                    failedSeries.put(new JSONObject().put("y", operationInfo.getInt("FAILURE_COUNT"))
                    .put("tooltip", StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME")) + "<br>Time: "+ DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" +resBundle.getString("rmp.o365.backup.failed") + ": " + operationInfo.get("FAILURE_COUNT")));
                    count++;
                }
            }

            JSONArray seriesData = new JSONArray();
            // Colors and the failed, warning, success order are fixed. The three data arrays
            // always have equal length because each kept run adds to all of them.
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.common.text.warning")).put("color", "#229fe0").put("data", warningSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));

            retObj.put("SCHEDULE_NAMES", scheduleNames);
            retObj.put("SERIES_DATA", seriesData);
            // True when no run qualified; the success array serves as the gauge because all series
            // grow together.
            retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.length() == 0);
        } catch(Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }
 
    /**
     * Charts up to five recent restore runs of one account, newest first, keeping only runs whose
     * success, failure and skipped counts sum to more than zero; STATUS is not checked here. For
     * example, runs with success/failure/skipped of 0/0/0, 4/1/0 and 2/0/3 drop the first and give
     * success 4, 2, failure 1, 0 and skipped 0, 3.
     */
    public static JSONObject getRestoreSummaryChartData(String accountName, int exchangeType) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        int recentItemsLimit = 5;
        int count = 0;
        try {
            JSONArray scheduleNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray warningSeries = new JSONArray();

            JSONObject operationsInfo = getOperationInfo(accountName, new JSONObject().put("pageNo", 1).put("opType", "Restore").put("isAsc", false));
            JSONArray operations = operationsInfo.getJSONArray("OPERATIONS");

            for (int index = 0; index < operations.length() && count < recentItemsLimit; index++) {
                JSONObject operationInfo = operations.getJSONObject(index);
                // A run with zero items in all three counts is passed over, so it does not take
                // one of the five slots.
                if ((operationInfo.getInt("SUCCESS_COUNT") + operationInfo.getInt("FAILURE_COUNT") + operationInfo.getInt("SKIPPED_COUNT")) > 0) { 
                    successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT"))
                    .put("tooltip", StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME")) + "<br>Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + operationInfo.get("SUCCESS_COUNT")));
                    // The array named for warnings carries SKIPPED_COUNT here, matching the
                    // skipped label it gets below.
                    warningSeries.put(new JSONObject().put("y", operationInfo.getInt("SKIPPED_COUNT"))
                    .put("tooltip", StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME")) + "<br>Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.skipped") + ": " + operationInfo.get("SKIPPED_COUNT")));
                    failedSeries.put(new JSONObject().put("y", operationInfo.getInt("FAILURE_COUNT"))
                    .put("tooltip", StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME")) + "<br>Time: "+ DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" +resBundle.getString("rmp.o365.backup.failed") + ": " + operationInfo.get("FAILURE_COUNT")));
                    count++;
                }
            }
            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.skipped")).put("color", "#229fe0").put("data", warningSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));

            retObj.put("SCHEDULE_NAMES", scheduleNames);
            retObj.put("SERIES_DATA", seriesData);
            retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.length() == 0);
        } catch(Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Charts up to five recent export runs of one account with STATUS 1, newest first, as a failed
     * series and a success series. Export rows have no failure column, so the failure figure is
     * derived from mailbox totals.
     */
    public static JSONObject getExportSummaryChartData(String accountName, int exchangeType) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        int recentItemsLimit = 5;
        int count = 0;
        try {
            JSONArray scheduleNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();

            JSONObject operationsInfo = getOperationInfo(accountName, new JSONObject().put("pageNo", 1).put("opType", "Export").put("isAsc", false));
            JSONArray operations = operationsInfo.getJSONArray("OPERATIONS");

            for (int index = 0; index < operations.length() && count < recentItemsLimit; index++) {
                JSONObject operationInfo = operations.getJSONObject(index);
                if (operationInfo.getInt("STATUS") == 1) {
                    // Failures are mailboxes not exported: TOTAL_COUNT (aliased from
                    // MAILBOXES_COUNT) minus SUCCESS_COUNT (aliased from
                    // SUCCESSFUL_MAILBOXES_COUNT). For example, 12 mailboxes with 9 successes
                    // gives 3.
                    int failureCount = operationInfo.getInt("TOTAL_COUNT") - operationInfo.getInt("SUCCESS_COUNT");
                    successSeries.put(new JSONObject().put("y", operationInfo.getInt("SUCCESS_COUNT"))
                    .put("tooltip", StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME")) + "<br>Time: " + DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" + resBundle.getString("rmp.o365.backup.success") + ": " + operationInfo.get("SUCCESS_COUNT")));
                    failedSeries.put(new JSONObject().put("y", failureCount)
                    .put("tooltip", StringEscapeUtils.escapeHtml4(operationInfo.getString("OPERATION_NAME")) + "<br>Time: "+ DateTimeUtil.formatDate((Timestamp) operationInfo.get("TIME")) + "<br>" +resBundle.getString("rmp.o365.backup.failed") + ": " + failureCount));
                    count++;
                }
            }
            JSONArray seriesData = new JSONArray();
            // Only two series here, failed then success, using the same colors as the other
            // summaries.
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));

            retObj.put("SCHEDULE_NAMES", scheduleNames);
            retObj.put("SERIES_DATA", seriesData);
            retObj.put("SHOW_NO_DATA_AVAILABLE", successSeries.length() == 0);
        } catch(Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Lists the storage repositories used by one account's backup schedules, joining repository to
     * backup schedule to account configuration. Each repository row becomes a JSON object keyed by
     * the selected column names. Every value is turned into a string, and nulls become an empty
     * string. On failure the REPOSITORIES key is absent.
     */
    public static JSONObject getRepositoryInfo(String accountName) {
        JSONObject retObj = new JSONObject();
        try {
            JSONArray repositoryDetails = new JSONArray();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPStorageRepository"));
            // This list drives both the select clause and the keys written per row, so a column
            // added here also appears in the output.
            List<Column> columnList = new ArrayList<Column>();
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_NAME"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_PATH"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_CAPACITY"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_FREE_SPACE"));
            columnList.add(new Column("RMPStorageRepository", "BACKUP_SIZE"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_TYPE"));
            columnList.add(new Column("RMPStorageRepository", "IS_DELETED"));
            columnList.add(new Column("RMPStorageRepository", "REPOSITORY_ID"));

            selectQuery.addSelectColumns(columnList);

            Join repoJoinBackupSchedule = new Join("RMPStorageRepository", "RMPO365BackupSchedule",new String[]{"REPOSITORY_ID"}, new String[]{"REPOSITORY_ID"}, 2);
            selectQuery.addJoin(repoJoinBackupSchedule);
            Join accountConfJoin = new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
            selectQuery.addJoin(accountConfJoin);

            // The account name is matched exactly (comparator 0), as in getOperationInfo.
            selectQuery.setCriteria(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 0));

            // Read through CommonUtil's persistence handle, unlike the other queries here, which
            // go through DataAccess or RelationalAPI.
            DataObject dobj = CommonUtil.getPersistence().get(selectQuery);

            Iterator iterator = dobj.getRows("RMPStorageRepository");
            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject repositoryInfo = new JSONObject();
                for (int columnId = 0; columnId<columnList.size(); columnId++) {
                    Column column = columnList.get(columnId);
                    // Values are stringified, so numbers such as REPOSITORY_CAPACITY and flags
                    // such as IS_DELETED reach the client as strings.
                    repositoryInfo.put(column.getColumnName(), row.get(column.getColumnName()) != null?row.get(column.getColumnName()).toString():"");
                }    
                repositoryDetails.put(repositoryInfo);
            }

            retObj.put("REPOSITORIES", repositoryDetails);
        } catch(Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Charts backup schedules from a request with O365_ACCOUNT_ID (-1 for all tenants),
     * EXCHANGE_TYPE and TIME_FILTER. Schedules whose LAST_RUN_TIME passes the time filter are
     * listed by SCHEDULE_ID descending. For each schedule, its backup operations are counted by
     * BACKUP_STATUS into success, failed and running series. Several queries run per schedule on
     * top of the schedule query, so cost grows with the number of schedules. Index i of
     * SCHEDULE_NAMES lines up with index i of every data array.
     */
    public static JSONObject getBackupChartData(JSONObject inputJsonObject) {
        JSONObject retObj = new JSONObject();
        RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONArray scheduleNames = new JSONArray();
            JSONArray successSeries = new JSONArray();
            JSONArray failedSeries = new JSONArray();
            JSONArray runningSeries = new JSONArray();

            Long o365AccountID = inputJsonObject.getLong("O365_ACCOUNT_ID");
            String organizationName = "";
            boolean getAllTenantsData = o365AccountID.longValue() == -1L;     
            if (!getAllTenantsData) {
                organizationName = TenantConfigurationServer.getO365AccountProps(o365AccountID).get("O365_ACCOUNT").toString();
            }

            Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), 
                                                Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), 0);
            Criteria exchangeTypeCriteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 
                                                        inputJsonObject.getInt("EXCHANGE_TYPE"), 0);

            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
            query.addJoin(new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration", joinCriteria, 2));
            query.addSelectColumn(Column.getColumn("RMPO365BackupSchedule", "*"));
            // Highest schedule ids come first; unlike the restore chart, the order is by id rather
            // than by time.
            query.addSortColumn(new SortColumn("RMPO365BackupSchedule", "SCHEDULE_ID", false));
            Criteria criteria = getTimeFilterCriteria(inputJsonObject.getString("TIME_FILTER"), "RMPO365BackupSchedule", "LAST_RUN_TIME");
            if (!getAllTenantsData) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), o365AccountID, 0));
            }
            // The exchange type is ANDed last, after the optional tenant filter.
            query.setCriteria(criteria.and(exchangeTypeCriteria));

            DataObject backupSchedulesDobj = DataAccess.get(query);
            Iterator backupSchedulesIterator = backupSchedulesDobj.getRows("RMPO365BackupSchedule");
            while(backupSchedulesIterator.hasNext()) {
                Row scheduleRow = (Row)backupSchedulesIterator.next();
                if (getAllTenantsData) {
                    organizationName = TenantConfigurationServer.getO365AccountProps((Long)scheduleRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT").toString();
                }
                scheduleNames.put(new JSONObject().put("x", scheduleRow.get("BACKUP_SCHEDULE_NAME").toString()).put("ORGANIZATION_NAME", organizationName));

                // One query object serves every per-schedule count. Each count replaces its
                // criteria before running, so each setCriteria call must stay directly before its
                // matching get.
                SelectQuery operationsQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
                operationsQuery.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
                Criteria backupIDCriteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), scheduleRow.get("BACKUP_ID"), 0);
                operationsQuery.setCriteria(backupIDCriteria);

                DataObject backupOperationsDobj = DataAccess.get(operationsQuery);
                // A size of -1 is treated as zero, as in the success and failed counts below.
                int totalBackupOperationsCount = backupOperationsDobj.size("RMPO365BackupOperation");
                totalBackupOperationsCount = totalBackupOperationsCount==-1?0:totalBackupOperationsCount;

                // Success: this schedule's operations whose BACKUP_STATUS matches 1 under
                // comparator 0, the exact match used for the account name elsewhere in this class.
                Criteria successOpsCriteria = backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), 1, 0));
                operationsQuery.setCriteria(successOpsCriteria);
                int successfulBackupOperationsCount = DataAccess.get(operationsQuery).size("RMPO365BackupOperation");
                successfulBackupOperationsCount = successfulBackupOperationsCount==-1?0:successfulBackupOperationsCount;

                // Failed: operations whose BACKUP_STATUS passes comparator 1 against each of 1,
                // -1, 8, 10, 11 and 12 at once. Every clause is ANDed, and repeating
                // backupIDCriteria inside each clause does not change the result.
                Criteria failedOpsCriteria = backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), 1, 1));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), -1, 1)));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), 8, 1)));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), 10, 1)));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), 11, 1)));
                failedOpsCriteria = failedOpsCriteria.and(backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), 12, 1)));
                operationsQuery.setCriteria(failedOpsCriteria);
                int failedBackupOperationsCount = DataAccess.get(operationsQuery).size("RMPO365BackupOperation");
                failedBackupOperationsCount = failedBackupOperationsCount==-1?0:failedBackupOperationsCount;

                // Running: status compared to -1 with comparator 0. Here any negative size, not
                // only -1, is mapped to zero.
                Criteria runningOpsCriteria = backupIDCriteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation","BACKUP_STATUS"), -1, 0));
                operationsQuery.setCriteria(runningOpsCriteria);
                int runningBackupOperationsCount = DataAccess.get(operationsQuery).size("RMPO365BackupOperation");
                runningBackupOperationsCount = runningBackupOperationsCount<0?0:runningBackupOperationsCount;

                successSeries.put(successfulBackupOperationsCount);
                failedSeries.put(failedBackupOperationsCount);
                runningSeries.put(runningBackupOperationsCount);
            }

            // Running counts fill the middle series under the warning label; the series order is
            // failed, warning, success.
            JSONArray seriesData = new JSONArray();
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.failed")).put("color", "#71c4ef").put("data", failedSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.common.text.warning")).put("color", "#229fe0").put("data", runningSeries));
            seriesData.put(new JSONObject().put("name", resBundle.getString("rmp.o365.backup.success")).put("color", "#1d648b").put("data", successSeries));

            retObj.put("SCHEDULE_NAMES", scheduleNames);
            retObj.put("SERIES_DATA", seriesData);
        } catch(Exception e) {
            LogWriter.office365.info(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Computes totals for one exchange type: organizations, mailboxes, licensed mailboxes,
     * mailboxes with backup objects, and summed backup size. An accountName of "All" covers every
     * account; any other value restricts every count except the organization count. One query
     * object is reused and widened step by step, so each count depends on the criteria and joins
     * set before it. All keys are put at the end, so an exception leaves the result empty, and a
     * null accountName throws at the first comparison and ends that way.
     */
    public static JSONObject getMailboxesData(int exchangeType, String accountName) {
        JSONObject retObj = new JSONObject();
        Connection connection = null;
        DataSet dsub = null;
        try { 
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
            query.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "*"));
            query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));

            // Join condition pairing each mailbox with its account configuration, so account
            // fields can filter mailboxes.
            Criteria o365AccountIDCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), 0);
            Join o365AccountIdJoin = new Join("RMPO365Mailboxes", "RMPO365AccountConfiguration", o365AccountIDCrit, 2);
            query.addJoin(o365AccountIdJoin);

            Criteria exchangeTypeCrit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), exchangeType, 0);
            exchangeTypeCrit = exchangeTypeCrit.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, 0));
            query.setCriteria(exchangeTypeCrit);
            // Organization count: account configuration rows of this exchange type whose
            // IS_DELETED is false, reached through the mailbox join. No account-name filter
            // applies here.
            int totalOrgsCount = DataAccess.get(query).size("RMPO365AccountConfiguration");
            totalOrgsCount = totalOrgsCount==-1?0:totalOrgsCount;

            // The mailbox count adds a not-deleted check on mailboxes and compares MAILBOX_TYPE to
            // O365Constants.UNSHOWABLE_MAILBOX_TYPES with comparator 9.
            Criteria isDeletedCriteria = exchangeTypeCrit.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, 0));
            Criteria countCri = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), O365Constants.UNSHOWABLE_MAILBOX_TYPES, 9);
            query.setCriteria(countCri.and(isDeletedCriteria));
            // Any name other than the literal "All" is matched against O365_ACCOUNT; for this
            // count the name goes through QueryUtil.mickeyCriteriaEscape first.
            if(!accountName.equals("All")){
                countCri = countCri.and((new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), QueryUtil.mickeyCriteriaEscape(accountName), 0)));
            }
            query.setCriteria(countCri.and(isDeletedCriteria));
            int totalMailboxesCount = DataAccess.get(query).size("RMPO365Mailboxes");
            totalMailboxesCount = totalMailboxesCount==-1?0:totalMailboxesCount;

            // The licensed count is delegated to MailboxManagerServer: null criteria for "All",
            // otherwise an exact account-name criteria.
            int totalLicensedMailboxesCount = MailboxManagerServer.getLicensedMailboxCount(accountName.equals("All") ? null : new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 0), exchangeType);
            totalLicensedMailboxesCount = totalLicensedMailboxesCount==-1?0:totalLicensedMailboxesCount;

            // From here the query also joins RMPO365BackupObjects on MAILBOX_ID, so mailboxes are
            // counted through their backup objects.
            query.addSelectColumn(Column.getColumn("RMPO365BackupObjects", "*"));
            Criteria mailboxIdCrit = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"), Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), 0);
            Join mailboxIdJoin = new Join("RMPO365Mailboxes", "RMPO365BackupObjects", mailboxIdCrit, 2);
            query.addJoin(mailboxIdJoin);

            // Backed-up count: O365_OBJ_ID compared to null with comparator 1, plus the exchange
            // type, the account not-deleted filter and the optional account name. This criteria
            // replaces the mailbox-type and mailbox IS_DELETED filters set above.
            Criteria backedUpMailboxesCriteria = new Criteria(new Column("RMPO365BackupObjects", "O365_OBJ_ID"), null, 1);
            backedUpMailboxesCriteria = backedUpMailboxesCriteria.and(exchangeTypeCrit);
            if(!accountName.equals("All")){
                backedUpMailboxesCriteria = backedUpMailboxesCriteria.and(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 0));
            }
            query.setCriteria(backedUpMailboxesCriteria);
            int totalSuccessfullyBackedupMailboxes = DataAccess.get(query).size("RMPO365Mailboxes");
            totalSuccessfullyBackedupMailboxes = totalSuccessfullyBackedupMailboxes==-1?0:totalSuccessfullyBackedupMailboxes;

            // Backup size: BACKUP_SIZE summed over the operations of matching accounts' schedules,
            // read back under the alias BACKUP_SIZE_SUM.
            SelectQuery sizeQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
            Column sizeColumn = new Column("RMPO365BackupOperation", "BACKUP_SIZE").summation();
            sizeColumn.setColumnAlias("BACKUP_SIZE_SUM");
            sizeQuery.addSelectColumn(sizeColumn);
            Join scheduleJoin = new Join("RMPO365BackupOperation", "RMPO365BackupSchedule", new String[]{ "BACKUP_ID" }, new String[] {"BACKUP_ID"}, 2);
            Join accountJoin = new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration", new String[] {"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2);
            sizeQuery.addJoin(scheduleJoin);
            sizeQuery.addJoin(accountJoin);
            if(!accountName.equals("All")){
                // This reassignment comes after every count that reused exchangeTypeCrit has run.
                // Moving it earlier would also put the account filter on the organization count.
                exchangeTypeCrit = exchangeTypeCrit.and(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 0));
            }
            sizeQuery.setCriteria(exchangeTypeCrit);
            List gbcList = new ArrayList();
            GroupByClause gbc = new GroupByClause(gbcList);
            sizeQuery.setGroupByClause(gbc);

            long totalBackupSize = 0l;
            connection = RelationalAPI.getInstance().getConnection();
            // The DataSet reads over the connection opened just above, which is why both are
            // released together in finally.
            dsub = RelationalAPI.getInstance().executeQuery(sizeQuery, connection);
            // A null sum is skipped, so with no matching operations the total stays 0.
            while(dsub.next()) {
                if(dsub.getValue("BACKUP_SIZE_SUM") != null) {
                    totalBackupSize += Long.parseLong(dsub.getValue("BACKUP_SIZE_SUM").toString());
                }
            }

            retObj.put("NO_OF_ORGS", totalOrgsCount);
            // EXIST is derived from the organization count alone.
            retObj.put("EXIST", totalOrgsCount > 0);
            retObj.put("MAILBOXES_COUNT", totalMailboxesCount);
            retObj.put("LICENSED_MAILBOXES_COUNT", totalLicensedMailboxesCount);
            retObj.put("SUCCESSFULLY_BACKEDUP_MAILBOXES_COUNT", totalSuccessfullyBackedupMailboxes);
            retObj.put("BACKUP_SIZE", totalBackupSize);
        } catch (Exception ex) {   
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        finally {
            // Runs on success and failure alike; both handles may still be null if the failure
            // came before they were opened.
            DBUtil.closeDataSetAndConnection(dsub, connection);
        }
        return retObj;
    } 

    /**
     * Calls getMailboxesData twice for the same account name: exchange type 1 under TENANTS and 2
     * under ORGANIZATIONS. Each call opens its own connection. Because getMailboxesData catches
     * its own errors, a failure there shows up here as an empty nested object.
     */
    public static JSONObject getOrganizationsData(String accountName) {
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("TENANTS",getMailboxesData(1, accountName));
            retObj.put("ORGANIZATIONS",getMailboxesData(2, accountName));
        }
        catch (Exception ex) {
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        return retObj;
    }

    /**
     * Lists one account's backup, restore or export operations, chosen by params.opType; the
     * default is Backup, and any value other than Backup or Restore selects export. Each branch
     * picks the table, a time sort column, the joins reaching RMPO365AccountConfiguration, and
     * columns under shared aliases (IDENTIFIER, OPERATION_NAME, TIME, DURATION, STATUS,
     * SUCCESS_COUNT plus type-specific ones). The result holds pageNo, totalRows across all
     * matching rows, and OPERATIONS for the requested page, or every row when no limit is given.
     * On failure OPERATIONS may be missing.
     */
    public static JSONObject getOperationInfo(String accountName, JSONObject params) {
        JSONObject operationInfo = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String operationType = params.optString("opType","Backup");
            int pageNo = params.optInt("pageNo", 1);
            operationInfo.put("pageNo", pageNo);

            JSONArray operations = new JSONArray();
            List<Column> columnList = new ArrayList<Column>();
            List<Join> joinList = new ArrayList<Join>(); 
            Criteria criteria = null;
            String tableName;
            SortColumn sortColumn;

            if(operationType.equals("Backup")) {
                tableName = "RMPO365BackupOperation";
                // isAsc defaults to false, giving newest first; the summary charts rely on that
                // order.
                sortColumn = new SortColumn(new Column(tableName, "BACKUP_TIME"), params.optBoolean("isAsc", false));
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_IDENTIFIER", "IDENTIFIER"));  
                columnList.add(new Column("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME", "OPERATION_NAME"));
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_TIME", "TIME"));  
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_DURATION", "DURATION"));  
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_STATUS", "STATUS"));
                columnList.add(new Column("RMPO365BackupOperation", "SUCCESS_COUNT","SUCCESS_COUNT"));
                columnList.add(new Column("RMPO365BackupOperation", "WARNING_COUNT","WARNING_COUNT"));
                columnList.add(new Column("RMPO365BackupOperation", "FAILURE_COUNT","FAILURE_COUNT"));
                joinList.add(new Join("RMPO365BackupOperation", "RMPO365BackupSchedule", new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, 2));
                joinList.add(new Join("RMPO365BackupSchedule", "RMPO365AccountConfiguration", new String[] {"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2));
                // Optional filter on the schedule name using comparator 12; only this Backup
                // branch passes the extra false argument to the Criteria constructor.
                if(params.has("opName")) {
                    criteria = new Criteria(new Column("RMPO365BackupSchedule", "BACKUP_SCHEDULE_NAME"), params.optString("opName",""), 12, false);
                }
            }
            else if(operationType.equals("Restore")) {
                tableName = "RMPO365RestoreOperation";
                sortColumn = new SortColumn(new Column(tableName, "RESTORE_TIME"), params.optBoolean("isAsc", false));
                columnList.add(new Column("RMPO365RestoreOperation", "RESTORE_IDENTIFIER", "IDENTIFIER"));  
                columnList.add(new Column("RMPO365RestoreOperation", "RESTORE_JOB_NAME", "OPERATION_NAME"));
                columnList.add(new Column("RMPO365RestoreOperation", "RESTORE_TIME", "TIME"));  
                columnList.add(new Column("RMPO365RestoreOperation", "RESTORE_DURATION", "DURATION"));  
                columnList.add(new Column("RMPO365RestoreOperation", "STATUS", "STATUS"));
                columnList.add(new Column("RMPO365RestoreOperation", "SUCCESS_COUNT","SUCCESS_COUNT"));
                columnList.add(new Column("RMPO365RestoreOperation", "SKIPPED_COUNT","SKIPPED_COUNT"));
                columnList.add(new Column("RMPO365RestoreOperation", "FAILURE_COUNT","FAILURE_COUNT"));
                // Restore rows also carry the BACKUP_ID of the backup run they came from, reached
                // by joining on BACKUP_IDENTIFIER.
                columnList.add(new Column("RMPO365BackupOperation", "BACKUP_ID", "BACKUP_ID"));
                joinList.add(new Join("RMPO365RestoreOperation", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2));
                joinList.add(new Join("RMPO365RestoreOperation", "RMPO365BackupOperation", new String[] { "BACKUP_IDENTIFIER" }, new String[] { "BACKUP_IDENTIFIER" }, 2));
                if(params.has("opName")) {
                    criteria = new Criteria(new Column("RMPO365RestoreOperation", "RESTORE_JOB_NAME"), params.optString("opName","") , 12);
                }
            } 
            else {
                tableName = "RMPO365ExportOperation";
                sortColumn = new SortColumn(new Column(tableName, "EXPORT_TIME"), params.optBoolean("isAsc", false));
                columnList.add(new Column("RMPO365ExportOperation", "EXPORT_IDENTIFIER", "IDENTIFIER"));  
                columnList.add(new Column("RMPO365ExportOperation", "EXPORT_JOB_NAME", "OPERATION_NAME"));
                columnList.add(new Column("RMPO365ExportOperation", "EXPORT_TIME", "TIME"));  
                columnList.add(new Column("RMPO365ExportOperation", "EXPORT_DURATION", "DURATION"));  
                columnList.add(new Column("RMPO365ExportOperation", "STATUS", "STATUS"));
                // Export columns are renamed SUCCESS_COUNT and TOTAL_COUNT so that
                // getExportSummaryChartData can derive failures from them.
                columnList.add(new Column("RMPO365ExportOperation", "SUCCESSFUL_MAILBOXES_COUNT","SUCCESS_COUNT"));
                columnList.add(new Column("RMPO365ExportOperation", "MAILBOXES_COUNT","TOTAL_COUNT"));
                joinList.add(new Join("RMPO365ExportOperation", "RMPO365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 2));
                if(params.has("opName")) {
                    criteria = new Criteria(new Column("RMPO365ExportOperation", "EXPORT_JOB_NAME"), params.optString("opName","") , 12);
                }
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumns(columnList);
            query.addSortColumn(sortColumn);

            for(int joinId = 0; joinId<joinList.size(); joinId++) {
                query.addJoin(joinList.get(joinId));
            }

            // The account filter always applies by exact name, so "All" here matches only an
            // account literally named that.
            Criteria accountCriteria = new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 0);
            if(criteria != null) {
                criteria = criteria.and(accountCriteria);
            }
            else {
                criteria = accountCriteria;
            }
            query.setCriteria(criteria);
            // totalRows is counted with the full range before any paging range is set, so it
            // reflects every matching row, not just the page.
            query.setRange(DBUtil.FULL_RANGE);
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel)viewData.getModel();
            operationInfo.put("totalRows", model.getRowCount());

            if(params.has("limit")) {
                // Page window: start (pageNo-1)*limit + 1 and limit rows. For example, pageNo 3
                // with limit 25 starts at 51 and returns up to 25 rows. Without a limit key the
                // full range stays in place.
                query.setRange(new Range((pageNo-1)*params.getInt("limit") + 1, params.getInt("limit")));
            }

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while(dataSet.next()) {
                JSONObject operation = new JSONObject();
                for(int columnId = 0; columnId<columnList.size(); columnId++) {
                    Column column = columnList.get(columnId); 
                    // Values are read by alias and stored unconverted, so TIME keeps the database
                    // value that the chart tooltips cast to Timestamp.
                    operation.put(column.getColumnAlias(), (Object)dataSet.getValue(column.getColumnAlias()));
                }
                operations.put(operation);
            }
            operationInfo.put("OPERATIONS", operations);
        } catch (Exception ex) {   
            LogWriter.office365.info(LogWriter.getStackTrace(ex));
        }
        finally {
            // Runs on success and failure alike, releasing whatever was opened.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return operationInfo;
    }

    /**
     * Returns two licensed-mailbox counts for exchange type -1. "used" applies the account name
     * with comparator 0, and "others" applies the same name with comparator 1. Unlike most methods
     * here, exceptions propagate to the caller.
     */
    public static JSONObject getUsedLicenseCount(String accountName) throws Exception {
        JSONObject usedLicenseDetails = new JSONObject();
        usedLicenseDetails.put("used", MailboxManagerServer.getLicensedMailboxCount(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 0), -1));
        usedLicenseDetails.put("others", MailboxManagerServer.getLicensedMailboxCount(new Criteria(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"), accountName, 1), -1));
        return usedLicenseDetails;
    }
}
