/*
 * Collects one report run as a thread and stores each collected record as rows of the report's
 * result tables through the shared DB queue. init copies the request into fields and registers one
 * queued table per result table, mapping each column to a record attribute and a data type.
 * Records then arrive either from run(), which executes the request's PowerShell command, or from
 * REST API callbacks through processResponse. Either way each record goes through updateData and
 * storeRow into every table. completeReport flushes and deregisters the tables, runs any post DB
 * updation, and writes the generation status. A static map guarded by its own lock records which
 * users are running which report of an account.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandlerInterface;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportConstants;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.handler.CommandHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.postdbupdation.PostDBUpdation;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the report collectors. It holds the report run (account, report, generation, job), the
 * result tables of the report with their column to attribute mapping, stores collected records
 * into them through the DB queue, and keeps the registry of the reports running per user.
 */
public abstract class AbstractListener extends Thread implements ReportTask, RestAPIDataListener {

    protected static final Logger LOGGER = Logger.getLogger("O365Logger");
    protected static final Logger reportLogger = LOGGER;

    /** "accountId_reportId" + suffix (_REPORT / _GRAPH) to the users running it and their generation type. */
    private static final HashMap<String, HashMap<Long, ReportHandler.GenerationType>> runningReports = new HashMap<>();

    protected JSONObject reportProps = new JSONObject();
    protected Long accountId = null;
    protected Long reportId = null;
    protected Long generationId = null;
    protected Long loginId = null;
    protected ReportsJob reportJob = null;
    protected String title = null;
    protected String baseTableName = null;
    protected String objectTypeDetails = null;
    protected boolean isGraph = false;
    protected boolean isUnlimitedLicenseApplicable = false;
    protected boolean isMultiThreadCollection = false;
    /**
     * Volatile so that a stop set by another thread through stopReport is seen by the collecting
     * loop in run on its next record.
     */
    protected volatile boolean isStopInvoked = false;
    protected O365SessionHandler.SessionType sessionType = null;
    protected O365SessionHandler.SessionInfo sessionInfo = null;
    /**
     * When set, storeRow converts each attribute value through it; when null, the raw JSON value
     * is stored.
     */
    protected DataHandlerInterface dataHandler = null;
    /**
     * When set, each record is transformed in place before any table reads its attributes.
     */
    protected JSONTransformer jsonTransformer = null;
    /**
     * Shared queue instance that the tables are registered with and that rows are handed to.
     */
    protected DBQueue dbQueue = DBQueue.getInstance();
    /** Result tables of the report, registered for this generation. */
    protected List<DBTable> tables = new ArrayList<>();
    /** Values every row may need, such as O365_ACCOUNT_ID. */
    protected JSONObject cacheDetails = new JSONObject();
    /**
     * Stays null unless setPostDBUpdation loads a class; completeReport runs it only when the run
     * neither failed nor was stopped.
     */
    protected PostDBUpdation postDBUpdation = null;

    /**
     * Reads the report run from its request and registers the report's result tables: every
     * O365ReportColumnDetails row of the report gives a column of its RESULT_TABLE_NAME, filled
     * from the attribute named by ATTRIB_COLUMN_NAME (ATTRIB_NAME when not given).
     */
    @Override
    public void init(JSONObject props) {
        // Any exception is logged and swallowed, so the listener keeps whatever fields were set
        // before the failure.
        try {
            // A null request keeps the previous state, including the tables already registered.
            if (props == null) {
                return;
            }
            reportProps = props;
            if (props.has("O365_ACCOUNT_ID")) {
                accountId = props.getLong("O365_ACCOUNT_ID");
            }
            if (props.has("REPORT_ID")) {
                reportId = props.getLong("REPORT_ID");
            }
            // The generation, user and job are taken only when not already set, so values given
            // earlier through the setters win; account and report ids are overwritten on every
            // call.
            if (generationId == null && props.has(ReportConstants.GENERATION_ID)) {
                generationId = props.getLong(ReportConstants.GENERATION_ID);
            }
            if (loginId == null && props.has("USER_ID")) {
                loginId = props.getLong("USER_ID");
            }
            if (reportJob == null && props.opt("JOB") instanceof ReportsJob) {
                reportJob = (ReportsJob) props.get("JOB");
            }
            // optString with the current value as default keeps the field when the key is missing.
            title = props.optString("REPORT_NAME", title);
            baseTableName = props.optString("BASE_TABLE_NAME", baseTableName);
            objectTypeDetails = props.optString("OBJECT_TYPE_DETAILS", objectTypeDetails);
            isGraph = props.optBoolean("IS_GRAPH", isGraph);
            if (props.opt("SESSION_INFO") instanceof O365SessionHandler.SessionInfo) {
                sessionInfo = (O365SessionHandler.SessionInfo) props.get("SESSION_INFO");
            }
            if (props.opt("SESSION_TYPE") instanceof O365SessionHandler.SessionType) {
                sessionType = (O365SessionHandler.SessionType) props.get("SESSION_TYPE");
            }
            // With org.json, putting a null account id removes the key instead of storing it.
            cacheDetails.put("O365_ACCOUNT_ID", accountId);
            // Runs last because the table instance names and properties use accountId, reportId
            // and generationId.
            registerTables();
        } catch (Exception e) {
            reportLogger.log(Level.INFO, "AbstractListener:: init() Exception: " + e.getMessage(), e);
        }
    }

    private void registerTables() throws Exception {
        // Tables are registered at most once per listener, so calling init again with a new
        // request does not add duplicates.
        if (reportId == null || !tables.isEmpty()) {
            return;
        }
        String attribColumn = reportProps.optString("ATTRIB_COLUMN_NAME", "ATTRIB_NAME");
        List<String> tableNames = new ArrayList<>();
        tableNames.add("O365ReportColumnDetails");
        tableNames.add("O365AttributeDetails");
        // Fetches the report's column detail rows, selected by REPORT_ID, and the attribute
        // details table in one DataObject, so attribute lookups below stay in memory.
        DataObject dataObject = CommonUtil.getPersistence().get(tableNames, new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0));
        // Many column rows name the same result table; this map makes each table register once and
        // collect all of its columns.
        HashMap<String, DBTable> tableMap = new HashMap<>();
        Iterator rows = dataObject.getRows("O365ReportColumnDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String tableName = (String) row.get("RESULT_TABLE_NAME");
            String columnName = (String) row.get("RESULT_COLUMN_NAME");
            // A row without a table or column name cannot be placed and is skipped.
            if (tableName == null || columnName == null) {
                continue;
            }
            DBTable table = tableMap.get(tableName);
            if (table == null) {
                // The instance name joins report, account, table and generation. For example,
                // report 5, account 7, table T and generation 9 give "5_7_T_REPORT_9"; a null id
                // appears as "null".
                table = dbQueue.registerTableWithInstance(tableName, reportId + "_" + accountId + "_" + tableName + "_REPORT_" + generationId);
                table.setDbTableUpdater(getTableUpdater());
                table.setProperty("REPORT_ID", reportId);
                table.setProperty("O365_ACCOUNT_ID", accountId);
                // Uses the same condition as getTableUpdater, so the index name is set only when
                // the Elasticsearch updater is chosen.
                if (reportProps.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled) {
                    table.setTableIndexName(reportProps.getString("RESULT_TABLE_INDEX_NAME"));
                }
                // Makes sure the table exists before any of its rows are queued.
                DBUtil.createTableIfMissing(tableName);
                tableMap.put(tableName, table);
                tables.add(table);
            }
            // A column without ATTRIB_ID gets no attribute, so storeRow fills it only for the
            // account or generation id columns, and otherwise with DBTable.EMPTY.
            Row attribRow = row.get("ATTRIB_ID") == null ? null : dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), row.get("ATTRIB_ID"), 0));
            if (attribRow != null) {
                Object attrib = attribRow.get(attribColumn);
                // Falls back to ATTRIB_NAME when the chosen attribute column is null in that row.
                table.setColumnAttribute(columnName, (String) (attrib != null ? attrib : attribRow.get("ATTRIB_NAME")));
            }
            if (row.get("COLUMN_DATA_TYPE") != null) {
                table.setColumnType(columnName, ColumnDataType.getColumnDataType((Integer) row.get("COLUMN_DATA_TYPE")));
            }
        }
    }

    /** Elasticsearch when the report writes to an index and it is enabled, else the database. */
    protected DBTableUpdater getTableUpdater() {
        return (reportProps.has("RESULT_TABLE_INDEX_NAME") && ProductHandler.isESEnabled) ? new ESDataUpdater() : new DefaultDBUpdater();
    }

    /** Starts the collecting thread; collectors run by a REST API queue override this. */
    @Override
    public void executeTask(JSONObject props) {
        // Initializes again only for a different request object. Tables already registered are
        // kept because registerTables skips a non-empty list.
        if (props != null && props != reportProps) {
            init(props);
        }
        // Thread.start may run only once per instance; a second executeTask on the same listener
        // throws IllegalThreadStateException.
        start();
    }

    /**
     * Collects the report through PowerShell: runs the request's COMMAND in the session acquired
     * for it, selecting the report's columns, and stores every returned object.
     */
    @Override
    public void run() {
        JSONObject error = null;
        try {
            if (reportJob != null) {
                reportJob.setRunning(true);
            }
            // Filled by the command call with any native error; it is read only after the call
            // returns.
            NativeException nativeException = new NativeException();
            List<Hashtable> result = PSNativeHandler.executeCommandSyncList(sessionType, reportProps.getString("COMMAND"), CommandHandler.getColumns(reportId), sessionInfo, nativeException);
            // A native error marks the job failed, but any rows returned are still stored.
            if (nativeException.getErrorMessage() != null) {
                error = nativeException.getErrorMessage();
                reportJob.setError(error.optString("NATIVE_ERROR_MESSAGE", null), true);
            }
            if (result != null) {
                // Checks for a stop before each record, so a stop ends collection after the record
                // in progress.
                for (int i = 0; i < result.size() && !isStopped(); i++) {
                    updateData(result.get(i));
                }
            }
        } catch (Exception e) {
            reportLogger.log(Level.INFO, "AbstractListener:: run() Exception: " + e.getMessage(), e);
            reportJob.setError(e.getMessage(), true);
        }
        // These run whether collection succeeded or threw. Status and job completion come first,
        // then the ERROR detail is written, or removed when null. The run leaves the running
        // registry last.
        completeReport();
        setErrorMessage(generationId, error);
        updateMETrack(reportId, reportJob);
        removeRunningReport();
    }

    /** Stores a collected record: a JSONObject or a map of attribute to value. */
    public void updateData(Object data) {
        // Records of any other type are ignored without notice.
        if (data instanceof JSONObject) {
            addResultRows((JSONObject) data);
        } else if (data instanceof Map) {
            addResultRows(new JSONObject((Map) data));
        }
    }

    @Override
    public void updateData(JSONObject data) {
        // The cast sends the call to the Object overload; without it the call would resolve to
        // this method again.
        updateData((Object) data);
    }

    private void addResultRows(JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            if (jsonTransformer != null) {
                // Runs once per record before the loop, so every table sees the same transformed
                // data.
                jsonTransformer.transformInOld(data);
            }
            // The same record feeds every table, and each picks only the attributes mapped to its
            // own columns.
            for (DBTable table : tables) {
                storeRow(table, data);
            }
            if (reportJob != null) {
                // Counted once per record, not once per table row.
                reportJob.increaseCount();
            }
        } catch (Exception e) {
            reportLogger.log(Level.INFO, "AbstractListener:: updateData() Exception: " + e.getMessage(), e);
        }
    }

    /** Adds one row built from the data to the table, keyed on its primary key column. */
    protected void storeRow(DBTable table, JSONObject data) {
        // The schema maps each column name to its position in the values array handed to the
        // queue.
        Hashtable<String, Integer> schema = table.getSchema();
        Hashtable<String, String> attributeMap = table.getAttributeMap();
        Hashtable<String, ColumnDataType> typeMap = table.getColumnTypeMap();
        Object[] values = new Object[schema.size()];
        for (String column : schema.keySet()) {
            int index = schema.get(column);
            String attrib = attributeMap.get(column);
            ColumnDataType type = typeMap.get(column);
            // data.has is true even for an attribute holding JSON null, so such a value is passed
            // on rather than replaced.
            if (attrib != null && data.has(attrib)) {
                values[index] = dataHandler != null ? dataHandler.getDBCustomizedValues(attrib, type, data, cacheDetails) : data.opt(attrib);
            } else if ("O365_ACCOUNT_ID".equals(column)) {
                values[index] = accountId;
            } else if ("REPORT_GENERATION_ID".equals(column) || "GENERATION_ID".equals(column)) {
                values[index] = generationId;
            } else {
                // DBTable.EMPTY marks a column with nothing to fill, which differs from a null
                // value.
                values[index] = DBTable.EMPTY;
            }
        }
        String pkColumn = table.getPkColumn();
        Object pk = null;
        if (pkColumn != null && schema.containsKey(pkColumn)) {
            pk = values[schema.get(pkColumn)];
            // A missing or EMPTY key, or any HASH_ID column, is replaced by a SHA-256 hex digest
            // scoped to the account. A HASH_ID value "abc" with account 7 hashes "abc_7". An EMPTY
            // key hashes the whole record's JSON text, and a null key hashes "null_7".
            if (pk == null || pk == DBTable.EMPTY || "HASH_ID".equalsIgnoreCase(pkColumn)) {
                pk = DigestUtils.sha256Hex(String.valueOf(pk == DBTable.EMPTY ? data : pk) + "_" + accountId);
                values[schema.get(pkColumn)] = pk;
            }
        }
        DBTable.DBTableRow row = new DBTable.DBTableRow(pk, values);
        // Rows with a key are queued with it; rows from tables without a primary key column in the
        // schema are queued without one.
        if (pk != null) {
            dbQueue.addTableRow(table, row, pk);
        } else {
            dbQueue.addTableRow(table, row);
        }
    }

    public List<DBTable> getTables() {
        return tables;
    }

    /** True when this run collects everything again rather than the changes since the last run. */
    public boolean isForceFullSync() {
        // A missing CURRENT_GENERATION_TYPE is read as 1. Any value other than DELTA_SUPPORTED's
        // number counts as a full sync.
        return reportProps.optInt("CURRENT_GENERATION_TYPE", 1) != ReportHandler.GenerationType.DELTA_SUPPORTED.getGenerationType();
    }

    public void setMultiThreadCollection(boolean isMultiThreadCollection) {
        this.isMultiThreadCollection = isMultiThreadCollection;
    }

    /** The PostDBUpdation class named by the request's POST_DB_UPDATION_CLASS, run after the data is stored. */
    public void setPostDBUpdation() {
        String className = reportProps.optString("POST_DB_UPDATION_CLASS", null);
        // A missing or blank class name leaves postDBUpdation null.
        if (className == null || className.trim().isEmpty()) {
            return;
        }
        try {
            // Reflective creation needs an accessible no-argument constructor. On any failure the
            // error is logged and the field stays null, so completeReport skips it.
            postDBUpdation = (PostDBUpdation) Class.forName(className.trim()).newInstance();
            // Gives the loaded class this listener, so it can read the run's ids and tables.
            postDBUpdation.setReportTask(this);
        } catch (Exception e) {
            reportLogger.log(Level.INFO, "AbstractListener:: unable to load post DB updation " + className, e);
        }
    }

    /** Writes what is still queued for the result tables and closes file based updaters. */
    public void closeUpdaters() {
        for (DBTable table : tables) {
            try {
                // Writes rows still queued for the table before its updater is closed.
                dbQueue.updateTable(table);
                if (table.getDbTableUpdater() instanceof FileToDBUpdater) {
                    FileToDBUpdater updater = (FileToDBUpdater) table.getDbTableUpdater();
                    updater.close();
                    // Marks the job failed here, before completeReport reads isHasError, so a file
                    // updater error records the run as FAILURE.
                    if (updater.isError()) {
                        reportJob.setError(updater.getCustomErrorMessage(), true);
                    }
                }
            } catch (Exception e) {
                reportLogger.log(Level.INFO, "AbstractListener:: closeUpdaters() Exception for " + table.getTableName(), e);
            }
        }
    }

    /**
     * Ends the run: stores what is left, runs the post DB updation of a successful run, records the
     * generation status and completes the job.
     */
    public void completeReport() {
        // Must come before the failure check so errors raised while flushing or closing updaters
        // count.
        closeUpdaters();
        for (DBTable table : tables) {
            // Deregistered only after the flush, so no queued rows are left for a table the queue
            // no longer knows.
            if (table.getInstanceId() != null) {
                dbQueue.deRegisterTableWithInstance(table.getInstanceId());
            }
        }
        boolean failed = reportJob != null && reportJob.isHasError();
        // A stop takes priority over a failure; for example, a stopped run that also hit an error
        // is recorded as STOPPED.
        String status = isStopInvoked ? ReportConstants.STOPPED : (failed ? "FAILURE" : "SUCCESS");
        if (!isStopInvoked && !failed && postDBUpdation != null) {
            try {
                postDBUpdation.update();
            } catch (Exception e) {
                reportLogger.log(Level.INFO, "AbstractListener:: post DB updation failed for report " + reportId, e);
            }
        }
        // The message is passed only on failure; otherwise null removes any ERROR_MESSAGE left in
        // DETAILS.
        setGenerationStatus(generationId, status, failed ? reportJob.getMessage() : null);
        if (reportJob != null) {
            // The job is completed only after the generation status has been written.
            reportJob.setRunning(false);
            reportJob.completeJob();
        }
    }

    /** Stores (or clears, when null) the error of a generation in its DETAILS. */
    @Override
    public void setErrorMessage(Long generationId, JSONObject error) {
        // Uses the ERROR key, separate from the ERROR_MESSAGE key that setGenerationStatus writes.
        updateGenerationRow(generationId, null, "ERROR", error);
    }

    @Override
    public void stopReport() {
        // The flag is read by isStopped, which run and processResponse check before each record.
        isStopInvoked = true;
        if (reportJob != null) {
            reportJob.stopJob();
        }
    }

    @Override
    public boolean isStopped() {
        // A stop from either the listener or its job counts.
        return isStopInvoked || (reportJob != null && reportJob.isStopped());
    }

    @Override
    public Thread.State getReportStatus() {
        // The thread's own state: NEW before executeTask starts it, TERMINATED once run has
        // returned.
        return getState();
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        // Array elements that are not JSON objects become null and are rejected by the other
        // overload; its return value is ignored here.
        for (int i = 0; i < values.length(); i++) {
            processResponse(request, previousResult, values.optJSONObject(i));
        }
    }

    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject response) throws Exception {
        // Returns false, storing nothing, for a null response or once the run is stopped.
        if (response == null || isStopped()) {
            return false;
        }
        updateData(response);
        return true;
    }

    void removeRunningReport() {
        // The suffix follows isGraph, which init reads from IS_GRAPH, so the key matches the one
        // addRunningReportsForUser built.
        removeRunningReportForUser(loginId, accountId, reportId, isGraph ? "_GRAPH" : "_REPORT");
        ReportsThreadPool.removeFinishedReports(loginId, accountId, reportId);
    }

    public O365SessionHandler.SessionType getSessionType() {
        return sessionType;
    }

    @Override
    public Long getGenerationId() {
        return generationId;
    }

    @Override
    public Long getReportId() {
        return reportId;
    }

    @Override
    public Long getAccountId() {
        return accountId;
    }

    @Override
    public Long getLoginId() {
        return loginId;
    }

    @Override
    public void setGenerationId(Long generationId) {
        this.generationId = generationId;
    }

    @Override
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    @Override
    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    @Override
    public void setReportJob(ReportsJob reportsJob) {
        this.reportJob = reportsJob;
    }

    /** Sets the STATUS of a generation; a message is kept in its DETAILS as ERROR_MESSAGE. */
    public static void setGenerationStatus(Long generationId, String status, String message) {
        // The status and ERROR_MESSAGE are written in one update of the generation row.
        updateGenerationRow(generationId, status, "ERROR_MESSAGE", message);
    }

    private static void updateGenerationRow(Long generationId, String status, String detailKey, Object detailValue) {
        // Without a generation id there is no row to update, so nothing happens.
        if (generationId == null) {
            return;
        }
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0));
            // A generation with no row is left alone and no row is created.
            if (dataObject.isEmpty()) {
                return;
            }
            Row row = dataObject.getRow("O365ReportGenerationDetails");
            if (status != null) {
                row.set("STATUS", status);
            }
            String details = (String) row.get("DETAILS");
            // DETAILS that do not begin with "{" are discarded. For example, "failed" is replaced
            // by a new object holding only the given key.
            JSONObject detailsJSON = details != null && details.trim().startsWith("{") ? new JSONObject(details) : new JSONObject();
            // A null value removes the key, which is how an earlier error is cleared.
            if (detailValue != null) {
                detailsJSON.put(detailKey, detailValue);
            } else {
                detailsJSON.remove(detailKey);
            }
            row.set("DETAILS", detailsJSON.toString());
            dataObject.updateRow(row);
            CommonUtil.getPersistenceLite().update(dataObject);
        } catch (Exception e) {
            // Failures are logged and not thrown, so callers such as completeReport carry on.
            LOGGER.log(Level.INFO, "AbstractListener:: unable to update generation " + generationId, e);
        }
    }

    /** Records the duration and object count of the run in the report's METrack row. */
    public static void updateMETrack(Long reportId, ReportsJob reportJob) {
        // Does nothing when no job is set.
        if (reportJob != null) {
            reportJob.updateMETrack();
        }
    }

    /** True when the table belongs to a report whose old rows must be matched for duplicates. */
    public static boolean duplicateHandlingRequired(DBTable table) {
        if (table == null) {
            return false;
        }
        List<String> baseTables = null;
        // The account id comes from the table property set in registerTables.
        Object accountId = table.getProperty("O365_ACCOUNT_ID");
        if (accountId != null) {
            baseTables = ReportHandler.baseTableList.get(Long.valueOf(accountId.toString()));
        }
        // The table name is lowercased before the lookup, so it matches only entries stored in
        // lowercase.
        return baseTables != null && baseTables.contains(table.getTableName().toLowerCase());
    }

    private static String getKey(Long accountId, Long reportId, String suffix) {
        // Account comes first. For example, account 7, report 5 and "_GRAPH" give "7_5_GRAPH", the
        // reverse order of the table instance names.
        return accountId + "_" + reportId + suffix;
    }

    public static void addRunningReportsForUser(ReportsThreadPool.Report report) {
        try {
            String suffix = report.request.optBoolean("IS_GRAPH") ? "_GRAPH" : "_REPORT";
            // A generation type that is missing or not the enum counts as NORMAL.
            ReportHandler.GenerationType type = report.request.opt(ReportConstants.GENERATION_TYPE) instanceof ReportHandler.GenerationType ? (ReportHandler.GenerationType) report.request.get(ReportConstants.GENERATION_TYPE) : ReportHandler.GenerationType.NORMAL;
            synchronized (runningReports) {
                // A second run by the same user replaces the stored generation type. A request
                // without USER_ID makes getLong throw, and the report is then left unregistered.
                runningReports.computeIfAbsent(getKey(report.accountId, report.reportId, suffix), k -> new HashMap<>()).put(report.request.getLong("USER_ID"), type);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "AbstractListener:: unable to add running report", e);
        }
    }

    public static void removeRunningReportForUser(Long userId, Long accountId, Long reportId, String suffix) {
        synchronized (runningReports) {
            String key = getKey(accountId, reportId, suffix);
            HashMap<Long, ReportHandler.GenerationType> users = runningReports.get(key);
            if (users != null) {
                users.remove(userId);
                // Keys are dropped once they have no users, so an absent key always means nothing
                // is running.
                if (users.isEmpty()) {
                    runningReports.remove(key);
                }
            }
        }
    }

    /**
     * True while the report runs for the user. The data of a delta supported report is shared by
     * the account, so a run by any user counts for it.
     */
    public static boolean isReportRunningForUser(Long userId, Long accountId, Long reportId, String suffix, ReportHandler.GenerationType generationType) {
        // For a delta supported report the user id is not checked; a run by any user of the
        // account counts.
        if (generationType == ReportHandler.GenerationType.DELTA_SUPPORTED) {
            return isReportRunningForAnyUser(accountId, reportId, suffix, generationType);
        }
        synchronized (runningReports) {
            HashMap<Long, ReportHandler.GenerationType> users = runningReports.get(getKey(accountId, reportId, suffix));
            // Only the user's own entry counts.
            return users != null && users.containsKey(userId);
        }
    }

    public static boolean isReportRunningForAnyUser(Long accountId, Long reportId, String suffix, ReportHandler.GenerationType generationType) {
        synchronized (runningReports) {
            HashMap<Long, ReportHandler.GenerationType> users = runningReports.get(getKey(accountId, reportId, suffix));
            // Any registered user counts; the generation type is not checked.
            return users != null && !users.isEmpty();
        }
    }

    public static String getRunningReportString() {
        synchronized (runningReports) {
            // Built under the lock, so the text is a consistent snapshot of the map.
            return runningReports.toString();
        }
    }
}
