/*
 * Moves audit and archived table data from the relational database into Elasticsearch indices and
 * reports progress on the move. A run starts either from migrateNow, on a new thread, or from
 * checkAndStartMigration, on the calling thread. Both stop audit collection, switch Elasticsearch
 * on and then call startMigration, which passes the fixed base tables and then each live archived
 * table through migrate and ESMigrator. Flags, error type and text, and time taken are stored as
 * product params, and each table gets an O365ESMigrationDetails row, so an interrupted run can
 * resume and skip finished tables. The singleton's counters are loaded once in getInstance, raised
 * by migrate, and turned into a progress view by getMigrationStatus.
 */
package com.calvodex.o365.server.es;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESIndexSplitterTask;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.es.DataArchiverImpl;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.jobs.CommonJob;
import com.calvodex.o365.server.profiles.ProfilesTaskPool;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.scheduler.ScheduleConstants;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.indices.forcemerge.ForceMergeRequest;
import org.elasticsearch.action.admin.indices.forcemerge.ForceMergeResponse;
import org.elasticsearch.client.RequestOptions;
import org.json.JSONObject;

public class ESMigrationHandler {

    /**
     * Lazily created singleton. The shared counters below live on this one object, and
     * prepareESMigration reaches them through this static reference.
     */
    private static ESMigrationHandler instance = null;
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Set while a run is in progress. checkAndStartMigration returns early when it is set, so two
     * runs cannot be started through that path. It is cleared in the finally blocks of
     * migrateNow's thread and of checkAndStartMigration.
     */
    private boolean isMigrationRunning = false;
    /**
     * Number of tables expected in a run: live archived tables plus the base tables. It is the
     * denominator of the completion percent and of the remaining-time estimate.
     */
    private long totalTables = 0;
    /**
     * Summed size of all tables to migrate, read once in getInstance. It drives the estimated time
     * shown by getMigrationStatus.
     */
    private long initialTablesSize = 0;
    /**
     * Tables whose detail row has STATUS 0. Loaded in getInstance and incremented in migrate after
     * each successful table.
     */
    private long completedTables = 0;
    /**
     * Total migration time in milliseconds across restarts. It is reloaded from the
     * ES_MIGRAITION_TIME_TAKEN param and written back after every table.
     */
    private long timeTakenInMillis = 0;
    /**
     * Rows moved so far, summed from detail rows and raised by ESMigrator's migrationCount after
     * each table.
     */
    private long dataMigrated = 0;
    private Long migrationStartTime = null;
    private Long migrationEndTime = null;
    /**
     * Call counter that spaces out the status log lines in getMigrationStatus.
     */
    private int statusLogCounter = 0;
    /**
     * Once set by setProductStopTriggered, updateMigrationStatus stops recording errors.
     */
    private boolean isProductStopTriggered = false;
    /**
     * Static because it is set inside the static getInstance. It is set true in the finally block
     * even when loading fails, so getMigrationStatus stops returning early after the first load
     * attempt.
     */
    private static boolean isDetailsFetched = false;

    /**
     * Returns the singleton and, only on the call that finds it null, loads the migration
     * counters. Persisted params supply the cached table count and size; when they are missing,
     * both are computed from O365ArchivedTableDetails and the base table list and then saved. The
     * completed-table count and migrated row total come from O365ESMigrationDetails rows with
     * STATUS 0. Loading is skipped when Elasticsearch was already enabled, or when the migration
     * is marked both completed and finished. Any failure is logged, and the instance is still
     * returned with zero counters.
     */
    public static ESMigrationHandler getInstance() {
        if (instance == null) {
            synchronized (ESMigrationHandler.class) {
                if (instance == null) {
                    instance = new ESMigrationHandler();
                }
            }

            Connection con = null;
            DataSet ds = null;
            RelationalAPI relapi = RelationalAPI.getInstance();
            try {
                con = relapi.getConnection();
                ArrayList<String> params = new ArrayList<>();
                params.add("IS_ES_MIGRATION_COMPLETED");
                params.add("IS_ES_MIGRATION_FINISHED");
                params.add("IS_ES_ALREADY_ENABLED");
                params.add("ES_MIGRATION_TABLES_COUNT");
                params.add("ES_MIGRATION_TABLES_SIZE");
                JSONObject paramsObj = ProductHandler.getParams(params, null, null);
                // A missing param gives a null string here, and Boolean.parseBoolean(null) is
                // false, so an absent flag counts as not set.
                Boolean status = Boolean.parseBoolean(paramsObj.optString("IS_ES_MIGRATION_COMPLETED", null));
                Boolean finishedStatus = Boolean.parseBoolean(paramsObj.optString("IS_ES_MIGRATION_FINISHED", null));
                Boolean isESEnabledAlready = Boolean.parseBoolean(paramsObj.optString("IS_ES_ALREADY_ENABLED", null));
                // Count and size are cached as params, so a restart reuses them instead of
                // measuring every table again.
                Integer migrationTablesCount = paramsObj.has("ES_MIGRATION_TABLES_COUNT") ? Integer.parseInt(paramsObj.getString("ES_MIGRATION_TABLES_COUNT")) : null;
                Long migrationTablesSize = paramsObj.has("ES_MIGRATION_TABLES_SIZE") ? Long.parseLong(paramsObj.getString("ES_MIGRATION_TABLES_SIZE")) : null;

                // Counters are needed only while a migration can still run. If either completion
                // flag is false, they are loaded.
                if (!isESEnabledAlready && (!status || !finishedStatus)) {
                    Criteria cri = new Criteria(Column.getColumn("O365ArchivedTableDetails", "IS_DELETED"), false, Criteria.EQUAL);
                    cri = cri.and(new Criteria(Column.getColumn("O365ArchivedTableDetails", "ARCHIVED_TABLE_STATUS"), 1L, Criteria.EQUAL));
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ArchivedTableDetails"));
                    selectQuery.setCriteria(cri);
                    selectQuery.addSelectColumn(Column.getColumn(null, "*"));

                    /**
                     * Fetch the ES migration tables count
                     */

                    if (migrationTablesCount == null) {
                        // For example, 5 live archived tables plus the 21 base tables gives 26.
                        // The value is persisted so later calls read it back.
                        migrationTablesCount = DBUtil.getUnmodifiedQueryCount(selectQuery) + baseTables.size();
                        ProductHandler.setParam("ES_MIGRATION_TABLES_COUNT", null, null, migrationTablesCount + "");
                    }
                    // The boxed Integer is unboxed and widened into the long field.
                    instance.totalTables = migrationTablesCount;

                    /**
                     * Calculate tables size for ES migration
                     */

                    if (migrationTablesSize == null) {
                        // Adds the storage size of each live archived table and of each base
                        // table. This can be slow, hence the timing log lines around the loop.
                        migrationTablesSize = 0l;
                        ds = relapi.executeQuery(selectQuery, con);
                        logger.info("Going to fetch table size :  " + System.currentTimeMillis());
                        while (ds.next()) {
                            String tableName = ds.getAsString("ARCHIVED_TABLE_NAME");
                            migrationTablesSize += com.calvodex.ads.fw.db.util.DBUtil.getTableSize(tableName);
                        }
                        for (String table : baseTables) {
                            migrationTablesSize += com.calvodex.ads.fw.db.util.DBUtil.getTableSize(table);
                        }
                        // The result set is closed here because ds is reused for the next query.
                        // The finally block only closes the last set assigned to it.
                        DBUtil.safeClose(ds);
                        logger.info("fetching table size completed :  " + System.currentTimeMillis());
                        ProductHandler.setParam("ES_MIGRATION_TABLES_SIZE", null, null, migrationTablesSize + "");
                    }
                    instance.initialTablesSize = migrationTablesSize;

                    // Aggregates over detail rows with STATUS 0, which migrate writes for tables
                    // that finished successfully. A single row comes back with the count and the
                    // summed rows migrated.
                    SelectQuery completedTablesQuery = new SelectQueryImpl(Table.getTable("O365ESMigrationDetails"));
                    Column col = Column.getColumn("O365ESMigrationDetails", "UNIQUE_ID").count();
                    col.setColumnAlias("COMPLETED_TABLES");
                    completedTablesQuery.addSelectColumn(col);
                    col = Column.getColumn("O365ESMigrationDetails", "TIME_TAKEN").summation();
                    col.setColumnAlias("TIME_TAKEN");
                    completedTablesQuery.addSelectColumn(col);
                    col = Column.getColumn("O365ESMigrationDetails", "ROWS_MIGRATED").summation();
                    col.setColumnAlias("ROWS_MIGRATED");
                    completedTablesQuery.addSelectColumn(col);
                    completedTablesQuery.setCriteria(new Criteria(Column.getColumn("O365ESMigrationDetails", "STATUS"), 0, Criteria.EQUAL));
                    ds = relapi.executeQuery(completedTablesQuery, con);
                    while (ds.next()) {
                        instance.completedTables = ds.getAsLong("COMPLETED_TABLES");
                        instance.dataMigrated = ds.getAsLong("ROWS_MIGRATED");
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error while getting ES Migration instance ::: ", e);
            } finally {
                DBUtil.safeClose(con, ds);
                // Marks the load as attempted whether or not it succeeded, which lets
                // getMigrationStatus go past its early return.
                isDetailsFetched = true;
            }

        }
        return instance;
    }

    /**
     * Fixed tables that are always migrated before the archived ones. None of their names contains
     * an underscore, so migrate never drops them after moving them. The static block fills the
     * list during class initialization, before any outside call can reach getInstance.
     */
    private static List<String> baseTables = new ArrayList<String>();

    static {
        baseTables.add("O365AzureADAuditLogs");
        baseTables.add("O365ComplianceAuditLogs");
        baseTables.add("O365MicrosoftTeamsAuditLog");
        baseTables.add("O365PowerBiAudit");
        baseTables.add("O365SharePointAuditLogs");
        baseTables.add("O365StreamsAuditLogs");
        baseTables.add("O365SwayAuditLogs");
        baseTables.add("O365YammerAudit");
        baseTables.add("O365MailTrace");
        baseTables.add("O365MailTraceDetails");
        baseTables.add("O365AlertMessages");
        baseTables.add("O365ExchangeAdminActivity");
        baseTables.add("O365ExchangeUserActivities");
        baseTables.add("O365UserEmailActivity");
        baseTables.add("O365UserToUserEmailActivity");
        baseTables.add("O365PowerAutomateAuditLogs");
        baseTables.add("O365FormsAuditLogs");
        baseTables.add("O365PowerAppsAuditLogs");
        baseTables.add("O365AADDirectoryLogs");
        baseTables.add("O365AADSigninLogs");
        baseTables.add("O365OutlookMails");

    }

    /**
     * Saves a one-time custom schedule for the O365ESMigrationTask task from the given JSON, which
     * must hold START_DATE and, when editing, SCHEDULE_ID. With SCHEDULE_ID, the existing Schedule
     * rows and their optional periodic, calendar, input and task rows are loaded and overwritten.
     * Without it, a new object is filled, and an O365ScheduleReports row with category
     * ES_MIGRATION is linked to the new schedule id. prepareESMigration and
     * checkAndCompleteMigration later find that row to delete the schedule. Finally the params are
     * set to show migration as configured and to hide the user input prompt.
     */
    public static void scheduleMigration(JSONObject schJo) throws Exception {
        JSONObject freqObj = new JSONObject();
        freqObj.put("SERVER_VALUE", "CUSTOM");
        freqObj.put("CLIENT_VALUE", "o365.common.text.custom");
        schJo.put("FREQUENCY", freqObj);
        schJo.put("REPEAT_TYPE", "RUN_ONCE");
        schJo.put("WEEK_OR_DATE", "date");
        schJo.put("TASK_NAME", "O365ESMigrationTask");
        // Missed runs are not skipped, so a start time that passed while the server was down still
        // triggers the task.
        schJo.put("SKIP_MISSED_SCHEDULE", false);

        DataObject schDo;

        if (schJo.has("SCHEDULE_ID")) {
            List<String> schemas = new ArrayList<>();
            schemas.add("Schedule");
            schemas.add("Periodic");
            schemas.add("Calendar");
            schemas.add("Task_Input");
            schemas.add("Scheduled_Task");
            List<String> optionalTable = new ArrayList<>();
            optionalTable.add("Periodic");
            optionalTable.add("Calendar");
            optionalTable.add("Task_Input");
            optionalTable.add("Scheduled_Task");
            schDo = CommonUtil.getPersistenceLite().get(schemas, optionalTable, new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schJo.get("SCHEDULE_ID"), Criteria.EQUAL));
        } else {
            schDo = new WritableDataObject();
        }

        SchedulerUtil.populateScheduleTables(schJo, schDo);

        if (!schJo.has("SCHEDULE_ID")) {
            // populateScheduleTables must already have added the Schedule row, because its
            // generated SCHEDULE_ID is copied into the report row.
            Row schedRow = schDo.getFirstRow("Schedule");
            Row schedulerRow = new Row("O365ScheduleReports");
            schedulerRow.set("SCHEDULE_ID", schedRow.get("SCHEDULE_ID"));
            schedulerRow.set("START_TIME", schJo.get("START_DATE"));
            schedulerRow.set("SCHEDULE_NAME", schJo.optString("SCHEDULE_NAME", null));
            schedulerRow.set("DESCRIPTION", schJo.optString("DESCRIPTION", null));
            schedulerRow.set("IS_DEFAULT", true);
            schedulerRow.set("SCHEDULER_TYPE", ScheduleConstants.ScheduleType.RUN_ONLY.getValue());
            schedulerRow.set("CATEGORY", "ES_MIGRATION");
            schDo.addRow(schedulerRow);
        }

        CommonUtil.getPersistence().update(schDo);
        ProductHandler.setParam("ES_MIGRATION_CONFIGURED", null, null, "" + true);
        ProductHandler.setParam("IS_ES_MIGRATION_INPUT_ENABLED", null, null, "" + false);
    }

    /**
     * True only when this build is flagged for migration (IS_ES_MIGRATION_BUILD) and the migration
     * is either completed or finished. Any failure while reading params gives false.
     */
    public static boolean isESMigrationCompleted() {
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add("IS_ES_MIGRATION_COMPLETED");
            params.add("IS_ES_MIGRATION_FINISHED");
            params.add("IS_ES_MIGRATION_BUILD");
            JSONObject paramValues = ProductHandler.getParams(params, null, null);
            return Boolean.parseBoolean(paramValues.optString("IS_ES_MIGRATION_BUILD", null)) && (Boolean.parseBoolean(paramValues.optString("IS_ES_MIGRATION_COMPLETED", null)) || Boolean.parseBoolean(paramValues.optString("IS_ES_MIGRATION_FINISHED", null)));
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while checking isESMigrationCompleted : ", e);
            return false;
        }
    }

    /**
     * Maps a source table to its target index name. Any table whose name contains one of the
     * unified audit base names, including suffixed copies, goes to the shared o365unifiedauditlogs
     * index. Other names are cut at the first underscore and lowercased; for example
     * "O365MailTrace_7" gives "o365mailtrace". Names without an underscore are only lowercased.
     */
    public static String getMigrationIndexName(String tableName, boolean isBaseTable) {
        String indexName = null;
        if (tableName.contains("O365AzureADAuditLogs") || tableName.contains("O365ComplianceAuditLogs") || tableName.contains("O365SharePointAuditLogs") || tableName.contains("O365MicrosoftTeamsAuditLog") || tableName.contains("O365PowerBiAudit") || tableName.contains("O365StreamsAuditLogs") || tableName.contains("O365SwayAuditLogs") || tableName.contains("O365YammerAudit") || tableName.contains("O365FormsAuditLogs") || tableName.contains("O365PowerAppsAuditLogs") || tableName.contains("O365PowerAutomateAuditLogs")) {
            indexName = "o365unifiedauditlogs";
        } else if (tableName.contains("_")) {
            indexName = tableName.split("_")[0].toLowerCase();
        } else {
            indexName = tableName.toLowerCase();
        }
        return indexName;
    }

    /**
     * Formats a millisecond span as localized hours and minutes for the given user, dropping
     * seconds. For example, 5,400,000 ms gives 1 hour and 30 minutes, so "1" plus the hours label,
     * then "30" plus the minutes label. When the minutes come to 0 (an exact number of hours, a
     * span under a minute, or 0 and below), minimum is shown instead if given. So 0 ms with
     * minimum 2 prints 2 minutes.
     */
    private static String getCustomTime(long diff, Integer minimum, Long userId) {
        long diffInHrs = 0;
        long diffInMins = 0;
        if (diff > 0) {
            // 3,600,000 ms per hour. The remainder is then split into whole minutes of 60,000 ms.
            diffInHrs = diff / (1000 * 60 * 60);
            diff = diff % (1000 * 60 * 60);
            diffInMins = diff / (1000 * 60);

        }
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        StringBuilder str = new StringBuilder();
        if (diffInHrs > 0) {
            str.append(diffInHrs).append(rb.getString("o365.common.text.hrs")).append(" ");
        }
        str.append(diffInMins > 0 ? diffInMins : (minimum != null ? minimum.intValue() : diffInMins)).append(rb.getString("o365.common.text.mins"));
        return str.toString();
    }

    /**
     * Operator precedence groups this as (ES enabled and not a migration build) or migration
     * completed. A migration build therefore allows archiving only after IS_ES_MIGRATION_COMPLETED
     * is set. A param read error returns false.
     */
    public static boolean canProceedForArchive() {
        try {
            return ProductHandler.isESEnabled && !Boolean.parseBoolean(ProductHandler.getParam("IS_ES_MIGRATION_BUILD", null, null)) || Boolean.parseBoolean(ProductHandler.getParam("IS_ES_MIGRATION_COMPLETED", null, null));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while canProceedForArchive : ", e);
            return false;
        }
    }

    /**
     * Turns the Elasticsearch feature on, starts the engine, and waits for
     * ProductHandler.isESInitCompleted by polling every 5 seconds. The check for timeout comes
     * after each sleep, so the 200th sleep (1000 seconds in all) records error type 3 and throws.
     * After startup it sets index.refresh_interval to -1 on all o365* indices, so indices are not
     * refreshed during the bulk load; checkAndCompleteMigration sets it back to 1s.
     */
    private void enableElasticsearch() throws Exception {
        FeatureUtil.setFeatureDetails(CommonUtil.getProductId(), "ELASTICSEARCH", true, null, null);
        ProductHandler.updateESStatus();
        ProductHandler.initElasticSearch();
        int count = 0;
        do {
            Thread.sleep(5 * 1000);
            if (++count >= 200) {
                updateMigrationStatus(3);
                throw new Exception("o365.migration.es_starting_error");
            }
        } while (!ProductHandler.isESInitCompleted);

        ESHandler.updateSettings("index.refresh_interval", "-1", new String[]{"o365*"});
        ProductHandler.setParam("ES_MIGRATION_CONFIGURED", null, null, "" + true);
        ProductHandler.setParam("IS_ES_MIGRATION_INPUT_ENABLED", null, null, "" + false);

    }

    public boolean isMigrationRunning() {
        return this.isMigrationRunning;
    }

    /**
     * Stores the error message key and the numeric type for the UI. Type 2 means not enough disk
     * space; any other type gets the generic failure message. Type 3 together with a stored
     * message also stops checkAndStartMigration from resuming on its own. Nothing is written once
     * a product stop has been triggered.
     */
    public void updateMigrationStatus(int status) {
        try {
            String statusMsg;
            if (status == 2) {
                statusMsg = "o365.elasticsearch.migration.disk_size_not_enough";
            } else {
                statusMsg = "o365.elasticsearch.migration.fail_contact_support";
            }
            if (isProductStopTriggered) {
                return;
            }
            ProductHandler.setParam("ES_MIGRATION_ERROR", null, null, statusMsg);
            ProductHandler.setParam("ES_MIGRATION_ERROR_TYPE", null, null, status + "");
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while updating migration info : ", e);
        }
    }

    /**
     * Records the run's start time and the started and configured flags in one params write. It
     * then recounts live archived tables and raises the stored total if more have appeared since
     * getInstance. Last, it deletes the pending ES_MIGRATION schedule so the scheduled task does
     * not start a second run. It relies on getInstance having already created the singleton.
     */
    public void prepareESMigration() throws Exception {
        this.migrationStartTime = System.currentTimeMillis();

        Map<String, String> params = new HashMap<>();
        params.put("ES_MIGRATION_CONFIGURED", String.valueOf(true));
        params.put("IS_ES_MIGRATION_INPUT_ENABLED", String.valueOf(false));
        params.put("IS_ES_MIGRATION_STARTED", String.valueOf(true));
        params.put("ES_MIGRATION_START_TIME", String.valueOf(this.migrationStartTime));
        ProductHandler.setParams(params, null, null);

        Criteria cri = new Criteria(Column.getColumn("O365ArchivedTableDetails", "IS_DELETED"), false, Criteria.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("O365ArchivedTableDetails", "ARCHIVED_TABLE_STATUS"), 1L, Criteria.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ArchivedTableDetails"));
        selectQuery.setCriteria(cri);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Integer migrationTablesCount = DBUtil.getUnmodifiedQueryCount(selectQuery) + baseTables.size();
        // The total only grows here, so tables already marked IS_DELETED by earlier runs still
        // count toward the percent.
        if (migrationTablesCount > instance.totalTables) {
            instance.totalTables = migrationTablesCount;
            ProductHandler.setParam("ES_MIGRATION_TABLES_COUNT", null, null, migrationTablesCount + "");
        }

        DataObject scheduleObj = CommonUtil.getPersistenceLite().get("O365ScheduleReports", new Criteria(Column.getColumn("O365ScheduleReports", "CATEGORY"), "ES_MIGRATION", Criteria.EQUAL));
        if (!scheduleObj.isEmpty()) {
            Row scheduleRow = scheduleObj.getFirstRow("O365ScheduleReports");
            DeleteQuery deletQuery = new DeleteQueryImpl("Schedule");
            deletQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), Criteria.EQUAL));
            CommonUtil.getPersistenceLite().delete(deletQuery);
        }

    }

    /**
     * Starts a run requested by the user and returns at once. The running flag is set before
     * preparation, so checkAndStartMigration backs off. The thread stops audit collection, enables
     * Elasticsearch and migrates. Its failures are only logged; startMigration records the error
     * params itself. The flag is cleared when the thread ends.
     */
    public void migrateNow() throws Exception {
        this.isMigrationRunning = true;
        prepareESMigration();

        Thread migrationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkAndStopAuditRunning();
                    enableElasticsearch();
                    startMigration();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Error while migrating data to elasticsearch : ", e);
                } finally {
                    isMigrationRunning = false;
                }
            }
        });
        migrationThread.start();
    }

    /**
     * Builds the progress JSON for the UI, formatting times in the given user's zone. It returns
     * only the two basic flags until getInstance has finished loading, or when Elasticsearch was
     * already enabled. After the migration is marked finished it returns only
     * ES_MIGRATION_FINISHED. Otherwise it reports flags, error, running state, start and end
     * times, counts, estimate, time taken, percent and remaining time. Exceptions are logged, and
     * whatever was filled in so far is returned.
     */
    public JSONObject getMigrationStatus(Long userId) {
        JSONObject status = new JSONObject();
        try {
            boolean isESAlreadyEnabled = Boolean.parseBoolean(ProductHandler.getParam("IS_ES_ALREADY_ENABLED", null, null));

            status.put("IS_BASIC_DETAILS_FETCHED", isDetailsFetched);
            status.put("IS_ES_ALREADY_ENABLED", isESAlreadyEnabled);

            if (!isDetailsFetched || isESAlreadyEnabled) {
                logger.fine(isESAlreadyEnabled ? "ES already enabled so return " : ("Basic details not fetched : So return "));
                return status;
            } else if (!Boolean.parseBoolean(ProductHandler.getParam("IS_ES_MIGRATION_FINISHED", null, null))) {
                ArrayList<String> params = new ArrayList<>();
                params.add("IS_ES_UPDATE_CHECK_COMPLETED");
                params.add("IS_ES_MIGRATION_INPUT_ENABLED");
                params.add("ES_MIGRATION_CONFIGURED");
                params.add("IS_ES_MIGRATION_COMPLETED");
                params.add("IS_ES_MIGRATION_STARTED");
                params.add("ES_MIGRAITION_TIME_TAKEN");
                JSONObject paramsData = ProductHandler.getParams(params, null, null);

                status.put("IS_ES_UPDATE_CHECK_COMPLETED", Boolean.parseBoolean(paramsData.optString("IS_ES_UPDATE_CHECK_COMPLETED", null)));
                status.put("IS_ES_MIGRATION_INPUT_ENABLED", Boolean.parseBoolean(paramsData.optString("IS_ES_MIGRATION_INPUT_ENABLED", null)));
                status.put("ES_MIGRATION_CONFIGURED", Boolean.parseBoolean(paramsData.optString("ES_MIGRATION_CONFIGURED", null)));
                status.put("IS_ES_MIGRATION_COMPLETED", Boolean.parseBoolean(paramsData.optString("IS_ES_MIGRATION_COMPLETED", null)));
                timeTakenInMillis = Long.parseLong(paramsData.optString("ES_MIGRAITION_TIME_TAKEN", "0"));
                status.put("ES_MIGRATION_ERROR", ProductHandler.getParam("ES_MIGRATION_ERROR", null, null));
                // Precedence makes this: running in this process, or else (start flag set while
                // Elasticsearch init is still incomplete, and not yet completed). This covers a
                // run that is waiting for Elasticsearch to come up.
                status.put("IS_MIGRATION_RUNNING", isMigrationRunning || (!ProductHandler.isESInitCompleted && Boolean.parseBoolean(paramsData.optString("IS_ES_MIGRATION_STARTED", null))) && !Boolean.parseBoolean(paramsData.optString("IS_ES_MIGRATION_COMPLETED", null)));
                SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                String strtTime = ProductHandler.getParam("ES_MIGRATION_START_TIME", null, null);
                // The stored param is epoch milliseconds and is formatted. Without it, the raw
                // in-memory start time is sent, which may be null.
                status.put("MIGRATION_START_TIME", strtTime != null ? sdf.format(Long.valueOf(strtTime)) : this.migrationStartTime);
                status.put("MIGRATION_END_TIME", this.migrationEndTime != null ? sdf.format(this.migrationEndTime) : null);
                status.put("MIGRATED_TABLES", completedTables);
                status.put("TOTAL_TABLES", totalTables);
                status.put("DATA_MIGRATED", dataMigrated);
                status.put("INITIAL_TABLES_SIZE", DiskSpaceHandler.getCustomizedSize(initialTablesSize));
                // Assumes about 153,600,000 bytes (150 × 1024 × 1000) per minute plus 2 minutes of
                // overhead. For example, 1,536,000,000 bytes gives 10 + 2 = 12 minutes, and
                // anything at or below the threshold gives 2.
                long estimateTime = initialTablesSize > 150 * 1024 * 1000 ? (initialTablesSize / (150 * 1024 * 1000) + 2) : 2;
                status.put("ESTIMATED_TIME", getCustomTime(estimateTime * 60 * 1000, 1, userId));
                status.put("TIME_TAKEN", getCustomTime(timeTakenInMillis, 2, userId));
                // Integer percent, truncated. For example, 5 of 26 tables gives 19.
                status.put("MIGRATION_COMPLETED_PERCENT", (completedTables > 0 ? (int) (((double) completedTables / totalTables) * 100) : 0));
                long remainingTime = estimateTime * 60 * 1000;
                if (dataMigrated > 0) {
                    // Once data has moved, the estimate switches to the average time per completed
                    // table times the tables left. For example, 600,000 ms over 5 tables is
                    // 120,000 ms per table, times 21 tables, giving 2,520,000 ms, or 42 minutes.
                    remainingTime = (timeTakenInMillis / completedTables) * (totalTables - completedTables);
                }
                status.put("REMAINING_TIME", getCustomTime(remainingTime, 1, userId));
                statusLogCounter++;
                // The first log comes on the 60th call. Because the counter restarts at 1, later
                // logs come every 59 calls, so status polling is not logged on each request.
                if (statusLogCounter % 60 == 0) {
                    statusLogCounter = 1;
                    logger.info("ES Migration status : " + status);
                }
            } else {
                status.put("ES_MIGRATION_FINISHED", true);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while getting ESMigration status", e);
        }
        return status;
    }

    /**
     * Checks whether a run may start. Free disk space must cover 1.5 times the largest live
     * archived table; for example, a 10 GB largest table needs 15 GB. With sizeOnly, passing that
     * check is enough. Otherwise it also requires that no archived tables remain, because those
     * runs wait for the user to choose. Lack of space records error type 2 and returns false.
     */
    private boolean checkCanProceedForMigration(boolean sizeOnly) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("O365ArchivedTableDetails", "IS_DELETED"), false, Criteria.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("O365ArchivedTableDetails", "ARCHIVED_TABLE_STATUS"), 1L, Criteria.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ArchivedTableDetails"));
        selectQuery.setCriteria(cri);
        selectQuery.addSelectColumn(Column.getColumn("O365ArchivedTableDetails", "ARCHIVED_TABLE_NAME"));
        Long largeTableSize = com.calvodex.ads.fw.db.util.DBUtil.getTableHighestSize(RelationalAPI.getInstance().getSelectSQL(selectQuery));
        if (ESUtils.isSpaceAvailable(largeTableSize + (largeTableSize / 2))) {
            logger.info("Disk size available for ES migration...");
            if (sizeOnly) {
                return true;
            }
            /**
             * If any tables are to be migrated, UI input is enabled instead.
             */
            int migrationTableCount = DBUtil.getUnmodifiedQueryCount(selectQuery);
            if (migrationTableCount > 0) {
                logger.info("Migration table count is " + migrationTableCount + ". So enabled UI input from user");
            } else {
                logger.info("checkCanProceedForMigration all conditions succeeded. Can start migration! ");
                return true;
            }
        } else {
            logger.info("Disk size not enough to start ES migration...");
            updateMigrationStatus(2);
        }
        return false;
    }

    /**
     * Runs the migration on the current thread. First each base table is migrated with the archive
     * meta type, then each live archived table from oldest MIN_EVENT_TIME to newest. Time taken is
     * persisted after every table so restarts keep the total. A failure stops the loop. A numeric
     * exception message from migrate becomes the error type; any other failure, including
     * DataAccessException, becomes type 3. The hidden CommonJob is completed and the end time set
     * whatever the outcome.
     */
    private void startMigration() {
        CommonJob migrationJob = null;
        try {
            logger.info("Going to Start ES migration");
            // Clears IS_ES_BASE_TABLE_MIGRATION_COMPLETED. It is set true again below once the
            // base tables are done, and checkAndStopAuditRunning stops audit collection only while
            // it is false.
            updateAuditAndAlert(false);

            boolean isBaseTableMigrationCompleted = Boolean.parseBoolean(ProductHandler.getParam("IS_ES_BASE_TABLE_MIGRATION_COMPLETED", null, null));
            migrationJob = new CommonJob(RoleHandler.getDefaultAdminUserId(), "ES_MIGRATION_JOB");
            migrationJob.setStartTime(migrationStartTime);
            migrationJob.hideJob();
            migrationJob.setRunning(true);

            if (!isBaseTableMigrationCompleted) {
                for (String baseTable : baseTables) {
                    Long startTime = System.currentTimeMillis();
                    // Base tables that already have a completed detail row are skipped inside
                    // migrate, so a resumed run does not move them twice.
                    migrate(baseTable, true, DBMetaDataHandler.MetaTable.archive);
                    timeTakenInMillis += System.currentTimeMillis() - startTime;
                    ProductHandler.setParam("ES_MIGRAITION_TIME_TAKEN", null, null, timeTakenInMillis + "");
                }
            }

            logger.info("Going to migrate archived tables...");
            updateAuditAndAlert(true);

            Criteria cri = new Criteria(Column.getColumn("O365ArchivedTableDetails", "IS_DELETED"), false, Criteria.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("O365ArchivedTableDetails", "ARCHIVED_TABLE_STATUS"), 1L, Criteria.EQUAL));
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ArchivedTableDetails", cri);
            // Oldest data first, so indices fill in time order and the split indices chosen in
            // migrate follow event time.
            dataObject.sortRows("O365ArchivedTableDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ArchivedTableDetails", "MIN_EVENT_TIME"), true)});
            Iterator it = dataObject.getRows("O365ArchivedTableDetails");
            int migratedTableCount = 0;
            String tablesSize = ProductHandler.getParam("ES_MIGRATION_TABLES_SIZE", null, null);
            Long migrationTablesSize = tablesSize != null ? Long.parseLong(tablesSize) : 0l;
            while (it.hasNext()) {
                migratedTableCount++;
                Long startTime = System.currentTimeMillis();
                Row row = (Row) it.next();
                // Archived tables use their own ARCHIVED_TYPE. A restore type sends them to a
                // fresh index in migrate.
                String migratedIndex = migrate(row.get("ARCHIVED_TABLE_NAME").toString(), false, (Long) row.get("ARCHIVED_TYPE"));
                updateRestoredTableStatus(row.get("ARCHIVED_TABLE_NAME").toString(), migratedIndex);

                UpdateQuery updateQuery = new UpdateQueryImpl("O365ArchivedTableDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("O365ArchivedTableDetails", "ARCHIVED_TABLE_ID"), row.get("ARCHIVED_TABLE_ID"), Criteria.EQUAL));
                // Marking the source row deleted takes the table out of every later count and out
                // of this loop's query on a restart.
                updateQuery.setUpdateColumn("IS_DELETED", true);
                CommonUtil.getPersistenceLite().update(updateQuery);
                timeTakenInMillis += System.currentTimeMillis() - startTime;
                ProductHandler.setParam("ES_MIGRAITION_TIME_TAKEN", null, null, timeTakenInMillis + "");
                // On large migrations (over 50 × 1024³ = 53,687,091,200 bytes in total),
                // Elasticsearch is restarted after every 150 tables. A failed restart is logged
                // and the loop goes on.
                if (migratedTableCount % 150 == 0 && migrationTablesSize > (50 * Math.pow(1024, 3))) {
                    logger.info("Migrated table count is" + migratedTableCount + ". So going to restart ES to increase the indexing performance. ");
                    try {
                        ESStartupHandler.restartES();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Error while restarting ES for performance : ", e);
                    }
                }
            }
            logger.info("All table migration completed successfully.. Going to update complete status");
            checkAndCompleteMigration();
        } catch (DataAccessException e) {
            logger.severe("Error while ES migration : DataAccess....");
            logger.log(Level.INFO, e.getMessage(), e);
            updateMigrationStatus(3);
        } catch (Exception e) {
            try {
                logger.log(Level.INFO, "Error while migrating data startMigration() :", e);
                // migrate throws with the ESMigrator status as its message, so a numeric message
                // is kept as the stored error type.
                int status = Integer.parseInt(e.getMessage());
                updateMigrationStatus(status);
            } catch (NumberFormatException ex) {
                updateMigrationStatus(3);
            }
        } finally {
            migrationEndTime = System.currentTimeMillis();
            if (migrationJob != null) {
                migrationJob.completeJob();
            }
        }

    }

    /**
     * Repoints archived files that had been restored into this table at the new index. Each
     * matching O365ArchivedFiles row gets the RESTORED_IN_ELASTICSEARCH format. Missing start or
     * end times are filled from ArchiveUtil, and a row is skipped when none can be found. Both
     * times are converted to UTC. The index becomes the restored table, and the part before its
     * first underscore becomes the parent; for example, "o365mailtrace_3" gives the parent
     * "o365mailtrace". All changes are saved in one update, and any failure is only logged, so it
     * never stops the migration.
     */
    private void updateRestoredTableStatus(String restoredTable, String indexName) {
        try {
            DataObject archivedFilesObject = CommonUtil.getPersistenceLite().get("O365ArchivedFiles", new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_RESTORED"), true, Criteria.EQUAL).and(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_RESTORED_TABLE"), restoredTable, Criteria.EQUAL));
            if (!archivedFilesObject.isEmpty()) {
                Iterator archivedFilesIt = archivedFilesObject.getRows("O365ArchivedFiles");
                while (archivedFilesIt.hasNext()) {
                    Row archivedFileRow = (Row) archivedFilesIt.next();
                    archivedFileRow.set("ARCHIVED_FILE_FORMAT", "RESTORED_IN_ELASTICSEARCH");
                    Object startTime = archivedFileRow.get("START_TIME_IN_MILLIS");
                    Object endTime = archivedFileRow.get("END_TIME_IN_MILLIS");
                    if (startTime == null || endTime == null) {
                        JSONObject dateObj = ArchiveUtil.updateArchivedFilesTable((Long) archivedFileRow.get("ARCHIVED_FILE_ID"));
                        if (!dateObj.has("START_TIME_IN_MILLIS")) {
                            continue;
                        }
                        startTime = dateObj.getLong("START_TIME_IN_MILLIS");
                        endTime = dateObj.getLong("END_TIME_IN_MILLIS");
                    }
                    archivedFileRow.set("START_TIME_IN_MILLIS", TimeZoneHandler.getUTCDate((Long) startTime).getTime());
                    archivedFileRow.set("END_TIME_IN_MILLIS", TimeZoneHandler.getUTCDate((Long) endTime).getTime());
                    archivedFileRow.set("ARCHIVED_FILE_RESTORED_TABLE", indexName);
                    archivedFileRow.set("ARCHIVED_FILE_PARENT_TABLE", indexName.split("_")[0]);
                    archivedFilesObject.updateRow(archivedFileRow);
                    logger.info("updateRestoredTableStatus - Success for table : " + restoredTable + " index : " + indexName);
                }
                CommonUtil.getPersistenceLite().update(archivedFilesObject);
                logger.info("updateRestoredTableStatus - Success");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while updateRestoredTableStatus :", e);
        }
    }

    /**
     * Marks the migration completed and deletes any remaining ES_MIGRATION schedule. It then puts
     * the o365* refresh interval back to 1s, undoing enableElasticsearch, and force merges those
     * indices to compact the segments left by the bulk load. A failure here is thrown back to
     * startMigration after the completed flag is already stored.
     */
    private void checkAndCompleteMigration() throws Exception {
        ProductHandler.setParam("IS_ES_MIGRATION_COMPLETED", null, null, "" + true);
        Criteria crit = new Criteria(Column.getColumn("O365ScheduleReports", "CATEGORY"), "ES_MIGRATION", Criteria.EQUAL);
        DataObject o = CommonUtil.getPersistence().get("O365ScheduleReports", crit);
        if (!o.isEmpty()) {
            Row schedRow = o.getFirstRow("O365ScheduleReports");
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), schedRow.get("SCHEDULE_ID"), Criteria.EQUAL));
        }
        ESHandler.updateSettings("index.refresh_interval", "1s", new String[]{"o365*"});

        ForceMergeRequest request = new ForceMergeRequest(new String[]{"o365*"});
        ForceMergeResponse response = ESHandler.getRestClient().indices().forcemerge(request, RequestOptions.DEFAULT);
        logger.info("Force merge response -  successful shards : " + response.getSuccessfulShards() + "successful shards : " + response.getFailedShards());
    }


    /**
     * Despite its name, it only writes the base table migration flag. Other code reads that flag
     * to decide whether audit collection must be halted.
     */
    private void updateAuditAndAlert(boolean isEnable) throws Exception {
        ProductHandler.setParam("IS_ES_BASE_TABLE_MIGRATION_COMPLETED", null, null, "" + isEnable);
    }


    /**
     * Migrates one table and returns the index it went to, or null when nothing was done. It skips
     * tables that already have a STATUS 0 detail row, and tables for which
     * DBUtil.isMickeyTableMissing is true. Otherwise it picks the index, writes a STATUS 1 detail
     * row, moves the data through ESMigrator, and then updates the row with ESMigrator's times,
     * count and status. A nonzero status is thrown as an exception whose message is the status
     * number. On success, suffixed source tables are dropped and the shared counters are raised.
     */
    private String migrate(String tableName, boolean isBaseTable, Long archivedType) throws Exception {
        /**
         * Checks for If the table migration completed
         */
        Criteria completedCriteria = new Criteria(Column.getColumn("O365ESMigrationDetails", "STATUS"), 0, Criteria.EQUAL).and(Column.getColumn("O365ESMigrationDetails", "TABLE_NAME"), tableName, Criteria.EQUAL, false);
        DataObject dObj = CommonUtil.getPersistenceLite().get("O365ESMigrationDetails", completedCriteria);

        if (!dObj.isEmpty()) {
            logger.fine("Migration Already completed for " + tableName);
        } else if (DBUtil.isMickeyTableMissing(tableName)) {
            logger.info("Table not available, so marked as completed : " + tableName);
        } else {
            logger.info("Going to start migration for : " + tableName);
            /**
             * Resolve the index name to migrate the table into
             */
            String indexName = getMigrationIndexName(tableName, isBaseTable);
            // Restored tables always get a fresh index. Other archived tables reuse the latest
            // split index while it is under 30 × 1024³ = 32,212,254,720 bytes and roll over to a
            // new one at that size. Base tables keep the plain name from getMigrationIndexName.
            if (archivedType.equals(DBMetaDataHandler.MetaTable.restore)) {
                indexName = ESIndexSplitterTask.createNewIndex(indexName, null, Integer.valueOf(2));
            } else if (!isBaseTable) {
                String latestIndex = ESIndexSplittingHandler.getLatestIndex(indexName);
                if (!latestIndex.contains("_")) {
                    /**
                     * Latest index name has no "_" suffix, so no split index exists yet
                     */
                    logger.info("Going to create first new Split Index for " + indexName);
                    indexName = ESIndexSplitterTask.createNewIndex(indexName, null);
                } else {
                    JSONObject stats = ESHandler.getIndicesStats(latestIndex);
                    if (stats.optLong("SIZE_IN_BYTES", 0l) >= (30 * Math.pow(1024, 3))) {
                        logger.info("Size of index is greater than 30GB so creating new index for : " + indexName);
                        indexName = ESIndexSplitterTask.createNewIndex(indexName, null, Integer.valueOf(2));
                    } else {
                        indexName = latestIndex;
                    }
                }
            }
            logger.info("Migrating data into the index : " + indexName);

            Row migrationRow = new Row("O365ESMigrationDetails");
            migrationRow.set("TABLE_NAME", tableName);
            migrationRow.set("INDEX_NAME", indexName);
            migrationRow.set("START_TIME", System.currentTimeMillis());
            // STATUS 1 marks a table as in progress. Only STATUS 0 counts as done, so a table
            // interrupted here is migrated again on the next run.
            migrationRow.set("STATUS", 1);
            dObj.addRow(migrationRow);
            CommonUtil.getPersistenceLite().add(dObj);

            ESMigrator ins = ESMigrator.getInstance();
            // O365OutlookMails goes through the content search path, and every other table goes
            // through the generic table copy into the chosen index.
            int status = tableName.equalsIgnoreCase("O365OutlookMails") ? ins.migrateContentSearch() : ins.migrateData(tableName, indexName);
            // Only split or restore indices that actually received rows are refreshed and
            // registered with the splitter. Base indices and empty migrations skip this.
            if ((archivedType.equals(DBMetaDataHandler.MetaTable.restore) && ins.migrationCount > 0) || (!isBaseTable && !archivedType.equals(DBMetaDataHandler.MetaTable.restore) && ins.migrationCount > 0)) {
                ESHandler.refreshIndices(new String[]{indexName});
                ESIndexSplitterTask.updateSplittedIndex(indexName, null);
            }

            migrationRow.set("END_TIME", ins.endTime);
            migrationRow.set("TIME_TAKEN", ins.endTime != null ? ins.endTime - ins.startTime : null);
            migrationRow.set("ROWS_MIGRATED", ins.migrationCount);
            migrationRow.set("STATUS", ins.migrationStatus);
            dObj.updateRow(migrationRow);
            CommonUtil.getPersistenceLite().update(dObj);

            if (status != 0) {
                throw new Exception(Integer.toString(status));
            } else {
                // Only names with an underscore, which are archived copies, are dropped. A drop
                // failure is logged and still counts the table as migrated.
                if (tableName.contains("_")) {
                    try {
                        CommonUtil.getPersistenceLite().dropTable(tableName);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Error while drop table after migration : " + tableName, e);
                    }
                }
                completedTables++;
                dataMigrated += ins.migrationCount;
                return indexName;
            }
        }
        return null;
    }

    /**
     * Marks the migration finished and deletes the working params of the run in one IN query.
     * After that, getMigrationStatus reports only ES_MIGRATION_FINISHED, and getInstance no longer
     * loads counters.
     */
    public void completeESMigration() throws Exception {
        ProductHandler.setParam("IS_ES_MIGRATION_FINISHED", null, null, "" + true);
        String[] oldParams = {"IS_ES_MIGRATION_INPUT_ENABLED", "ES_MIGRATION_CONFIGURED", "IS_ES_UPDATE_CHECK_COMPLETED", "ES_MIGRATION_ERROR", "ES_MIGRATION_ERROR_TYPE", "IS_ES_MIGRATION_STARTED", "ES_MIGRATION_START_TIME", "ES_MIGRATION_TABLES_COUNT", "ES_MIGRATION_TABLES_SIZE"};
        DeleteQuery deleteQuery = new DeleteQueryImpl("O365ProductParams");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), oldParams, Criteria.IN));
        CommonUtil.getPersistenceLite().delete(deleteQuery);
    }

    public void setProductStopTriggered() {
        this.isProductStopTriggered = true;
    }

    /**
     * Decides at startup whether to begin or resume a migration, and runs it on the calling
     * thread. On the first start after an update, a manual update (no ADSRUMAudit row for this
     * product and build) enables the user input. An automatic update starts at once only if disk
     * space allows and no archived tables remain; otherwise it also waits for input. A run that
     * was started but not completed is resumed when it is configured, disk space allows, and the
     * last error is not type 3 with a message. Integrated products never migrate here.
     */
    public void checkAndStartMigration() {
        if (ProductHandler.isIntegratedProduct) {
            return;
        }
        if (isMigrationRunning) {
            logger.info("Inside of checkAndStartMigration. Retruned due to running already..");
            return;
        }
        try {
            /**
             * Checks for If the table migration started from previously.
             */
            ArrayList<String> params = new ArrayList<>();
            params.add("IS_ES_MIGRATION_STARTED");
            params.add("IS_ES_MIGRATION_COMPLETED");
            params.add("IS_ES_MIGRATION_FINISHED");
            params.add("IS_ES_UPDATE_CHECK_COMPLETED");
            params.add("ES_MIGRATION_ERROR_TYPE");
            params.add("ES_MIGRATION_ERROR");
            params.add("ES_MIGRAITION_TIME_TAKEN");
            JSONObject paramObj = ProductHandler.getParams(params, null, null);
            timeTakenInMillis = Long.parseLong(paramObj.optString("ES_MIGRAITION_TIME_TAKEN", "0"));
            boolean isStarted = Boolean.parseBoolean(paramObj.optString("IS_ES_MIGRATION_STARTED", null));
            // Either completion flag counts as completed, so neither the first-update path nor the
            // resume path runs after completion.
            boolean isCompleted = Boolean.parseBoolean(paramObj.optString("IS_ES_MIGRATION_COMPLETED", null)) || Boolean.parseBoolean(paramObj.optString("IS_ES_MIGRATION_FINISHED", null));
            boolean isUpdateCheckCompleted = Boolean.parseBoolean(paramObj.optString("IS_ES_UPDATE_CHECK_COMPLETED", null));
            String error = paramObj.optString("ES_MIGRATION_ERROR", null);
            Integer errorType = paramObj.has("ES_MIGRATION_ERROR_TYPE") ? Integer.parseInt(paramObj.getString("ES_MIGRATION_ERROR_TYPE")) : null;


            /**
             * If product updated for the first time, then this will trigger and check whether ES migration can be done or not.
             * If any tables need to migrate then it will wait for the user input to migrate
             */
            if (!isUpdateCheckCompleted && !isCompleted) {
                logger.info("Product updated to latest.. Going to check ES migration can be performed or not");
                // A missing ADSRUMAudit row for the current product and build number is taken as a
                // manual update.
                boolean isManualUpdate = CommonUtil.getPersistenceLite().get("ADSRUMAudit", new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), CommonUtil.getProductId(), Criteria.EQUAL).and(Column.getColumn("ADSRUMAudit", "BUILD_NO"), CommonUtil.getBuildNumber(), Criteria.EQUAL)).isEmpty();
                if (isManualUpdate) {
                    logger.info("Product updated manually, so enabled input to get migraiton time...");
                    ProductHandler.setParam("IS_ES_MIGRATION_INPUT_ENABLED", null, null, "" + true);
                } else {
                    boolean canStart = checkCanProceedForMigration(false);
                    if (canStart) {
                        logger.info("Product automatically updated, and no archived table. So going to start migration..");
                        this.isMigrationRunning = true;
                        prepareESMigration();
                        checkAndStopAuditRunning();
                        enableElasticsearch();
                        startMigration();
                    } else {
                        ProductHandler.setParam("IS_ES_MIGRATION_INPUT_ENABLED", null, null, "" + true);
                    }
                }
                // Written after either branch, so the first-update check runs only once, even when
                // the user still has to choose.
                ProductHandler.setParam("IS_ES_UPDATE_CHECK_COMPLETED", null, null, "" + true);
            } else if (isStarted && !isCompleted && !isMigrationRunning && !(errorType != null && errorType.intValue() == 3 && error != null)) {
                /**
                 *  If migration already started, then we need to restart the migration process
                 */
                if (!Boolean.parseBoolean(ProductHandler.getParam("ES_MIGRATION_CONFIGURED", null, null))) {
                    logger.log(Level.INFO, "ES Migration not configured :");
                } else {
                    boolean canStart = checkCanProceedForMigration(true);
                    if (canStart) {
                        this.isMigrationRunning = true;
                        logger.info("checkAndStartMigration: Going to start/restart migration..");
                        this.migrationStartTime = System.currentTimeMillis();
                        Map<String, String> startParams = new HashMap<>();
                        startParams.put("IS_ES_MIGRATION_STARTED", String.valueOf(true));
                        // A resumed run keeps its first stored start time, so the time shown in
                        // the UI covers every attempt.
                        if (ProductHandler.getParam("ES_MIGRATION_START_TIME", null, null) == null) {
                            logger.info("checkAndStartMigration: Going to start migration..");
                            startParams.put("ES_MIGRATION_START_TIME", String.valueOf(this.migrationStartTime));
                        }
                        ProductHandler.setParams(startParams, null, null);
                        checkAndStopAuditRunning();
                        // Elasticsearch may already be on from the interrupted attempt, in which
                        // case its startup wait is skipped.
                        if (!ProductHandler.isESEnabled) {
                            enableElasticsearch();
                        }
                        // Earlier error params are cleared only after the preparation steps
                        // succeed, so a failure in them leaves the old error visible.
                        ProductHandler.setParam("ES_MIGRATION_ERROR", null, null, null);
                        ProductHandler.setParam("ES_MIGRATION_ERROR_TYPE", null, null, null);
                        startMigration();
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while checkAndStartMigration ", e);
        } finally {
            isMigrationRunning = false;
        }

    }

    /**
     * Stops audit collection before base tables move, so their source tables stop receiving rows
     * during the copy. Only while the base table flag is false, all profile tasks are removed. The
     * method then waits, polling every 5 seconds and removing tasks again each time, until every
     * cached account reports no collection in progress. There is no time limit, so it waits as
     * long as collection goes on.
     */
    private void checkAndStopAuditRunning() throws Exception {
        Enumeration<Long> enu = Office365Handler.getAccountsCache().keys();
        Boolean isBaseTableMigrationCompleted = Boolean.parseBoolean(ProductHandler.getParam("IS_ES_BASE_TABLE_MIGRATION_COMPLETED", null, null));
        if (!isBaseTableMigrationCompleted) {
            ProfilesTaskPool.removeAllProfiles();
            while (enu.hasMoreElements()) {
                Long accountId = enu.nextElement();
                while (AbstractListener.isAuditDataCollectingForAccount(accountId)) {
                    logger.info("Audit running in progress,so wait till complete - account id : " + accountId);
                    Thread.sleep(5 * 1000);
                    ProfilesTaskPool.removeAllProfiles();
                }
                logger.info("Audit running status completed for account id " + accountId);
            }
        }
    }

    /**
     * Starts a forced archive of an index during migration when its size exceeds 30,000,000,000
     * bytes and no archive is already running. The default threshold is 90 days. The oldest live
     * archived table not yet migrated into this index can raise it: if that table's MIN_EVENT_TIME
     * is more than 90 days old, the threshold becomes its age in whole days minus 1, so 120 days
     * gives 119. Every failure is logged and none is thrown.
     */
    private void checkAndRunArchive(String index) {
        try {
            if (ArchiveUtil.isDataArchiveInProgress()) {
                logger.info("Archive already running in Migration...");
                return;
            }
            JSONObject stats = ESHandler.getIndicesStats(index);
            if (stats.getLong("SIZE_IN_BYTES") > 30000000000l) {
                logger.info("Index size is greater than 30 GB so, going to start archiving in betwwen of migration... " + index);
                JSONObject archiveDetails = new JSONObject();
                archiveDetails.put("FORCE_ARCHIVE", true);
                archiveDetails.put("INDEX_NAME", index);
                archiveDetails.put("DAYS_THRESHOLD", 90l);

                SelectQuery migratedTablesQuery = new SelectQueryImpl(Table.getTable("O365ESMigrationDetails"));
                migratedTablesQuery.addSelectColumn(Column.getColumn("O365ESMigrationDetails", "TABLE_NAME"));
                migratedTablesQuery.setCriteria(new Criteria(Column.getColumn("O365ESMigrationDetails", "INDEX_NAME"), index, Criteria.EQUAL));
                // Subquery of the tables already migrated into this index. The NOT_IN below leaves
                // only archived tables whose data is not yet in it.
                DerivedColumn dc = new DerivedColumn("TABLE_NAME", migratedTablesQuery);
                Criteria cri = new Criteria(Column.getColumn("O365ArchivedTableDetails", "IS_DELETED"), false, Criteria.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("O365ArchivedTableDetails", "ARCHIVED_TABLE_STATUS"), 1L, Criteria.EQUAL));
                cri = cri.and(new Criteria(Column.getColumn("O365ArchivedTableDetails", "ACTUAL_TABLE_NAME"), (Object) dc, Criteria.NOT_IN));
                DataObject archivedTables = CommonUtil.getPersistenceLite().get("O365ArchivedTableDetails", cri);
                if (!archivedTables.isEmpty()) {
                    archivedTables.sortRows("O365ArchivedTableDetails", new SortColumn[]{new SortColumn(Column.getColumn("O365ArchivedTableDetails", "MIN_EVENT_TIME"), true)});
                    Row row = archivedTables.getFirstRow("O365ArchivedTableDetails");
                    if (row != null) {
                        Timestamp minEventDate = (Timestamp) row.get("MIN_EVENT_TIME");
                        // 90 days is 7,776,000,000 ms. The day count divides by 86,400,000 ms and
                        // drops the remainder before subtracting 1.
                        if ((System.currentTimeMillis() - minEventDate.getTime()) > (90l * 24 * 60 * 60 * 1000)) {
                            archiveDetails.put("DAYS_THRESHOLD", ((System.currentTimeMillis() - minEventDate.getTime()) / (24 * 60 * 60 * 1000)) - 1);
                        }
                        logger.info("minEventDate for archive : " + minEventDate);
                    }
                }
                logger.fine("Going to start index spliting for index " + index + " archive details : " + archiveDetails);
                try {
                    DataArchiverImpl.getInstance().archiveData(archiveDetails);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while arching data for : " + index + " in migration", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while checkAndRunArchive  for : " + index + " in migration", e);
        }
    }
}
