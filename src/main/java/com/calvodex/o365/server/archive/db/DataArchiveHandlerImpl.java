/*
 * Moves aged rows out of archive tables into password-protected zip files, and loads archived
 * files back for viewing. archiveDataEngineToFile waits until other archiving, migration,
 * collection and alert work is idle. For each enabled archive configuration it then copies
 * matching profile rows older than a per-profile day threshold into CSV files, adds each CSV to
 * the configuration's zip, records it, and deletes the copied rows only when copy and record both
 * succeed. restoreFileToDataEngine extracts one recorded CSV into a new restore table, which is
 * moved into a search index when Elasticsearch is enabled, and dropRestoredFile drops that table
 * and resets the record. A static set of busy file ids makes a second restore or drop of the same
 * id return early, and a static flag guarded by SYNC stops overlapping archive runs.
 */
package com.calvodex.o365.server.archive.db;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.schedule.ESIndexSplitterTask;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.DataArchiveHandler;
import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.audit.AuditReportHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBQueryBuilder;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.es.ESMigrator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Reached through getInstance, but every piece of shared state is static, so all callers share the
 * busy-id set, the run flag and the exclusion map.
 */
public class DataArchiveHandlerImpl implements DataArchiveHandler {

    /**
     * Lock for the test-and-set of isArchiveToFileInProgress, so two concurrent calls cannot both
     * see it false.
     */
    private static final Object SYNC = new Object();
    /**
     * Ids of archived files whose restore or drop is running; both methods add the id before
     * working and remove it on normal and exceptional exit, and hasFile reports membership.
     */
    public static volatile HashSet<Long> fileIds = new HashSet<Long>();
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Written only under SYNC, but isIsArchiveToFileInProgress reads it without the lock.
     */
    private static boolean isArchiveToFileInProgress = false;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile DataArchiveHandlerImpl instance = null;
    /**
     * Built once at class load; maps a parent table name to the columns handed to copyFileToTable
     * as exclusions during restore.
     */
    private static Hashtable<String, List<String>> tableVsExcludeColumns = loadExcludeColumns();

    /**
     * Lazy singleton: the second null check inside the lock lets only one of two racing threads
     * create the instance.
     */
    public static DataArchiveHandlerImpl getInstance() {
        if (instance == null) {
            synchronized (DataArchiveHandlerImpl.class) {
                if (instance == null) {
                    instance = new DataArchiveHandlerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Each list replaces, not extends, the default exclusions used in restore; for O365MailTrace
     * the six listed columns are excluded, but CLIENT_IP_COUNTRY_CODE, which is in the default
     * list, is not.
     */
    private static Hashtable<String, List<String>> loadExcludeColumns() {
        Hashtable<String, List<String>> excludeColumns = new Hashtable<String, List<String>>();
        List<String> mailTraceList = new ArrayList<String>();
        mailTraceList.add("DETAILS");
        mailTraceList.add("SENDER_MAILBOX_TYPE");
        mailTraceList.add("RECIPIENT_MAILBOX_TYPE");
        mailTraceList.add("MESSAGE_TRACE_ID");
        mailTraceList.add("CONNECTOR_DETAILS");
        mailTraceList.add("GENERATION_ID");

        List<String> exchangeAdminList = new ArrayList<String>();
        exchangeAdminList.add("GENERATION_ID");
        exchangeAdminList.add("CLIENT_IP_COUNTRY_CODE");
        exchangeAdminList.add("CLIENT_IP");
        

        List<String> sharepointList = new ArrayList<String>();
        sharepointList.add("CLIENT_IP_COUNTRY_CODE");
        sharepointList.add("APPLICATION_DISPLAY_NAME");
        sharepointList.add("CORRELATION_ID");
        sharepointList.add("DO_NOT_DISTRIBUTE_EVENT");
        sharepointList.add("CUSTOMIZED_DOC_LIB");
        sharepointList.add("FROM_APP");
        sharepointList.add("IS_DOC_LIB");
        sharepointList.add("LIST_BASE_TEMPLATE_TYPE");
        sharepointList.add("LIST_BASE_TYPE");
        sharepointList.add("LIST_COLOR");
        sharepointList.add("LIST_ICON");
        sharepointList.add("LIST_SOURCE");
        sharepointList.add("TEMPLATE_TYPE_ID");
        sharepointList.add("LIST_TITLE");
        sharepointList.add("ASSERTING_APPLICATION_ID");
        sharepointList.add("VERSION");
        sharepointList.add("APPLICATION_ID");
        sharepointList.add("LIST_ID");
        sharepointList.add("WEB_ID");
        sharepointList.add("ITEM_COUNT");
        sharepointList.add("LIST_ITEM_UNIQUE_ID");
        
        List<String> complianceList = new ArrayList<String>();
        complianceList.add("END_TIME");
        complianceList.add("EDISCOVERY_CASE");
        complianceList.add("CASE_ID");
        complianceList.add("CASE_NAME");
        complianceList.add("EXCHANGE_LOCATION");
        complianceList.add("SHAREPOINT_LOCATIONS");
        complianceList.add("QUERY");
        complianceList.add("PUBLIC_FOLDER_LOCATIONS");
        complianceList.add("EXTENDED_PROPERTIES");
        complianceList.add("OBJECT_TYPE");
        complianceList.add("EDISCOVERY_PARAMETERS");
        complianceList.add("CLIENT_IP_COUNTRY_CODE");

        excludeColumns.put("O365MailTrace", mailTraceList);
        excludeColumns.put("O365ExchangeAdminActivity", exchangeAdminList);
        excludeColumns.put("O365ComplianceAuditLogs", complianceList);
        excludeColumns.put("O365SharePointAuditLogs", sharepointList);

        return excludeColumns;
    }

    /**
     * Archives one configuration when archiveConfigId is given, otherwise every enabled one;
     * returns at once with no error if a run is already active, and throws an Exception whose
     * message is a resource key when any step failed.
     */
    @Override
    public void archiveDataEngineToFile(Long archiveConfigId) throws Exception {

        // Holds the resource key of the latest failure; it is never reset per configuration, so
        // after one failure every later configuration in the same run gets that key as its status.
        String error = null;
        File tempFolder = null;
        // Test and set happen in one synchronized block; a concurrent caller returns instead of
        // waiting for the running archive.
        synchronized (SYNC) {
            if (isArchiveToFileInProgress) {
                return;
            }
            isArchiveToFileInProgress = true;
        }
        try {
            // The chosen archiver is used only to poll whether its own archiving is in progress.
            DataArchiver inst = ProductHandler.isESEnabled() ? com.calvodex.o365.server.archive.es.DataArchiverImpl.getInstance() : DataArchiverImpl.getInstance();
            // Raised for the duration of the wait below and lowered once every condition is idle.
            ArchiveUtil.isArchiveWaitingForNativeQueue = true;
            
            // Wait until archiving, migration, data collection and alerts are idle
            while (inst.isArchiveInProgress() || ArchiveUtil.isMigratingData || ArchiveUtil.isArchiveSupportedReportsCollectingData() || AlertListener.isAlertRunning) {
                // Polls every 5 seconds with no time limit, so the call blocks as long as any of
                // the four conditions stays true.
                Thread.sleep(5000);
            }
            
            

            ArchiveUtil.isArchiveWaitingForNativeQueue = false;

            DBQueryBuilder dbQueryBuilder = DBUtil.getQueryBuilder();
            // One joined fetch over these tables brings every setting, profile, column, criteria
            // and parameter row the loop needs; later lookups use getRow/getRows on this in-memory
            // DataObject.
            List<String> tables = new ArrayList<String>();
            tables.add("O365ProfileArchiveSettings");
            tables.add("O365ArchiveConfiguration");
            tables.add("O365AccountConfiguration");
            tables.add("O365ProfileDetails");
            tables.add("O365ProfileVsTables");
            tables.add("O365ProfileVsColumns");
            tables.add("O365ProfileColumnDetails");
            tables.add("O365ProfileCriteriaMap");
            tables.add("O365AuditVsActions");
            tables.add("O365Parameters");
            tables.add("O365ParameterValues");
            // Restricts the fetch to profiles with archiving enabled, criteria-map rows of type
            // 1L, and a COLUMN_TYPE criterion built from four ColumnDataType values.
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ARCHIVE_ENABLED"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 1L, 0));

            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), new Object[]{ColumnDataType.BH_DAY_OF_WEEK.getColumnDataType(), ColumnDataType.BH_MINUTE_OF_DAY.getColumnDataType(),
                ColumnDataType.SENDER_DOMAIN.getColumnDataType(), ColumnDataType.RECIPIENT_DOMAIN.getColumnDataType()}, 9));
            

            // Without an id the fetch covers all configurations; the parameter is later
            // overwritten per configuration row.
            if (archiveConfigId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_CONFIG_ID"), archiveConfigId, 0));
            }

            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
            // An empty result ends the run with no status written and no error.
            if (!dataObject.isEmpty()) {
                // Disabled configurations may be in the fetch but are skipped here and get no
                // status update.
                Criteria configCrit = new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_ENABLED"), true, 0);
                Iterator<Row> configs = dataObject.getRows("O365ArchiveConfiguration", configCrit);

                while (configs.hasNext()) {
                    Row archiveConfigRow = configs.next();
                    String orgfolderpath = (String) archiveConfigRow.get("ARCHIVE_TO_DIRECTORY");
                    // Runs before the temp folder is made for this configuration.
                    ArchiveUtil.checkArchiveFolderPermission(orgfolderpath);
                    boolean isAddedToZip;

                    archiveConfigId = (Long) archiveConfigRow.get("ARCHIVE_CONFIG_ID");
                    Long accountId = (Long) archiveConfigRow.get("O365_ACCOUNT_ID");
                    String password = (String) archiveConfigRow.get("ARCHIVE_PASSWORD");
                    // Every CSV produced for this configuration goes into this one zip under
                    // ARCHIVE_TO_DIRECTORY.
                    String zipFile = archiveConfigRow.get("ARCHIVE_ZIP_FILE_NAME") + ".zip";

                    // A fresh temp folder per configuration, named by the current millisecond; it
                    // is deleted after the configuration's profiles and again in finally for the
                    // last one created.
                    String folderpath = System.getProperty("java.io.tmpdir") + "\\" + System.currentTimeMillis();
                    tempFolder = new File(folderpath);
                    FileUtils.forceMkdir(tempFolder);

                    // Profile settings that belong to the current configuration only.
                    Iterator<Row> rows = dataObject.getRows("O365ProfileArchiveSettings", new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"), archiveConfigId, 0));

                    while (rows.hasNext()) {

                        Row r = rows.next();
                        Long profileId = (Long) r.get("PROFILE_ID");
                        Long profileArchiveConfigId = (Long) r.get("PROFILE_ARCHIVE_CONFIG_ID");
                        // The profile's criteria-map row leads to a column whose TABLE_NAME is the
                        // base table and whose COLUMN_NAME is the operation column matched against
                        // audit actions.
                        Row crit = dataObject.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), r.get("PROFILE_ID"), 0));
                        Row columnRow = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), 0));
                        String table = (String) columnRow.get("TABLE_NAME");

                        Long days = (Long) r.get("ARCHIVE_DAYS_THRESHOLD");
                        // Cutoff in epoch millis; with days = 30 it is now minus 30 × 86,400,000 =
                        // 2,592,000,000 ms.
                        Long daysInMillis = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L);
                        // Each archive table derived from the base table is processed separately
                        // below.
                        ArrayList<String> archivedTables = DBMetaDataHandler.getInstance().getMetaTableNames(table, null, null, DBMetaDataHandler.MetaTable.archive);
                        String operation = (String) columnRow.get("COLUMN_NAME");
                        // Looks up the profile's event-date column, whose name is used for the
                        // cutoff comparison and stored with each file record.
                        Criteria criteria1 = new Criteria(Column.getColumn("O365ProfileVsColumns", "EVENT_DATE_COLUMN"), true, 0);
                        criteria1 = criteria1.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, 0));
                        crit = dataObject.getRow("O365ProfileVsColumns", criteria1);
                        columnRow = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), 0));
                        String eventColumn = (String) columnRow.get("COLUMN_NAME");
                        // Select over the base table with the profile's columns; it is used for
                        // the row-count gate and to build the column map for the workload
                        // criteria.
                        SelectQuery selectUnion = new SelectQueryImpl(Table.getTable(table, table));

                        Iterator<Row> columns = dataObject.getRows("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, 0));
                        // Maps each profile COLUMN_ID to its select column, consumed by
                        // AuditReportHandler.getWorkLoadCriteria.
                        HashMap<Long, DBColumn> profileColumnIdvsColumns = new HashMap<Long, DBColumn>();

                        while (columns.hasNext()) {
                            Row columnObj = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), columns.next().get("COLUMN_ID"), 0));
                            String col = (String) columnObj.get("COLUMN_NAME");
                            String tab = (String) columnObj.get("TABLE_NAME");
                            Long columnType = (Long) columnObj.get("COLUMN_TYPE");

                            // Types in the range [2300, 2400) are wrapped in MAX_VARCHAR with the
                            // same tab/col alias; a type of 2350 is wrapped, 2400 is selected
                            // plainly.
                            if (columnType >= 2300 && columnType < 2400) {
                                Function column = Column.createFunction("MAX_VARCHAR", new Object[]{Column.getColumn(tab, col, tab + "/" + col)});
                                column.setType(Types.VARCHAR);
                                column.setColumnAlias(tab + "/" + col);
                                selectUnion.addSelectColumn(column);
                                profileColumnIdvsColumns.put((Long) columnObj.get("COLUMN_ID"), new DBColumn(column));
                            } else {
                                Column c = Column.getColumn(tab, col, tab + "/" + col);
                                selectUnion.addSelectColumn(c);
                                profileColumnIdvsColumns.put((Long) columnObj.get("COLUMN_ID"), new DBColumn(c));
                            }

                        }

                        DBQuery dbQuery = new DBQuery(selectUnion);
                        // Archiving for this profile happens only when the base-table query counts
                        // more than 1000 rows; at 1000 or fewer the profile is skipped.
                        if (dbQuery.getCount() > 1000L) {
                            for (String archiveTable : archivedTables) {
                                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(archiveTable);
                                // Archive tables without a table definition are skipped.
                                if (tableDefinition != null) {
                                    Column operationCol = Column.getColumn(archiveTable, operation);
                                    Criteria operationsCrit = null;
                                    // Builds an OR of every audit action value of the profile
                                    // against the operation column; VALUE_TYPE 2L uses operator 0
                                    // and all other types use 12.
                                    Iterator<Row> it = dataObject.getRows("O365AuditVsActions", new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), 0));
                                    while (it.hasNext()) {
                                        Row auditParam = it.next();
                                        Row param = dataObject.getRow("O365ParameterValues", new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), auditParam.get("PARAMETER_VALUE_ID"), 0));
                                        int queryConst = 12;
                                        if (param.get("VALUE_TYPE").equals(2L)) {
                                            queryConst = 0;
                                        }
                                        if (operationsCrit == null) {
                                            operationsCrit = new Criteria(operationCol, param.get("PARAMETER_VALUE"), queryConst);
                                        } else {
                                            operationsCrit = operationsCrit.or(new Criteria(operationCol, param.get("PARAMETER_VALUE"), queryConst));
                                        }

                                    }
                                    if (operationsCrit == null) {
                                        continue;
                                    }
                                    // Built for the archive table from the profile's column map
                                    // and added by DBUtil.andCriteria below.
                                    Criteria workloadCriteria = AuditReportHandler.getWorkLoadCriteria(profileId, profileColumnIdvsColumns, archiveTable);
                                    // A profile with no audit actions is skipped above; the cutoff
                                    // (operator 6 against the cutoff timestamp), the account and
                                    // the workload criteria are AND-ed onto the OR of actions.
                                    operationsCrit = operationsCrit.and(new Criteria(Column.getColumn(archiveTable, eventColumn), new Timestamp(daysInMillis), 6));
                                    operationsCrit = operationsCrit.and(new Criteria(Column.getColumn(archiveTable, "O365_ACCOUNT_ID"), accountId, 0));
                                    operationsCrit = DBUtil.andCriteria(operationsCrit, workloadCriteria);

                                    // The same criteria drive the count, the CSV copy and the
                                    // final delete, so only copied rows are removed.
                                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(archiveTable, archiveTable));
                                    selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                                    selectQuery.setCriteria(operationsCrit);

                                    int count = DBUtil.getQueryResultCount(selectQuery);
                                    // A zero count creates no file record and no CSV.
                                    if (count > 0) {

                                        // The file record is created before copying, with a clone
                                        // of the criteria; its id forms the CSV name, e.g. table
                                        // T, profile 12, id 345 gives T_12_345.csv.
                                        Long fileId = ArchiveUtil.getArchiveFileId(archiveConfigId, orgfolderpath, table, archiveTable, profileId, count, accountId, zipFile, password, profileArchiveConfigId, eventColumn, (Criteria) operationsCrit.clone());
                                        String fileName = archiveTable + "_" + profileId + "_" + fileId + ".csv";
                                        logger.log(Level.INFO, "Moving data to " + fileName);
                                        String path = tempFolder.getAbsolutePath() + "\\" + fileName;
                                        String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
                                        // Writes the SELECT * result straight to the temp CSV
                                        // through the server's query builder.
                                        boolean isSuccess = dbQueryBuilder.copySelectToFile(query, path, null, null, null);
                                        // Reset for each table so a failed copy counts as not
                                        // zipped.
                                        isAddedToZip = false;
                                        if (isSuccess) {
                                            File dat = new File(path);
                                            ArrayList files = new ArrayList();
                                            files.add(dat);
                                            File zFile = new File(orgfolderpath + "\\" + zipFile);
                                            // Adds only this CSV to the configuration's zip,
                                            // protected by the configured password.
                                            ZipUtil.makeZip(zFile, files, password);
                                            // Records the CSV name on the file record; its result
                                            // decides whether the source rows may be deleted.
                                            isAddedToZip = ArchiveUtil.updateFileName(fileName, fileId, archiveConfigId, orgfolderpath, table, archiveTable, profileId, count, accountId, zipFile, password, profileArchiveConfigId);
                                            logger.log(Level.INFO, fileName + " added to zip " + orgfolderpath + "\\" + zipFile + " " + isAddedToZip);

                                        } else {
                                            logger.log(Level.INFO, "Failed copy to " + fileName);
                                        }

                                        // Rows are deleted only if both copy and record update
                                        // succeeded; otherwise the file record is removed, the
                                        // error key set, and the rows stay for a later run while
                                        // the loop moves on.
                                        if (isAddedToZip && isSuccess) {
                                            CommonUtil.getPersistenceLite().delete(operationsCrit);

                                        } else {
                                            ArchiveUtil.deleteArchiveFile(fileId);
                                            logger.log(Level.INFO, "Deleted file Id " + fileId);
                                            error = "o365.archive.archive_error";
                                        }
                                    }
                                }
                            }

                        }
                    }

                    // Per-configuration cleanup and status; the status is success only if no
                    // failure was recorded so far in this run.
                    FileUtils.deleteDirectory(tempFolder);
                    archiveConfigRow.set("LAST_ARCHIVE_TIME", new Timestamp(System.currentTimeMillis()));
                    archiveConfigRow.set("LAST_ARCHIVE_STATUS", error != null ? error : "o365.common.text.success");
                    dataObject.updateRow(archiveConfigRow);

                }

                // One update persists all configuration rows; an exception before this point
                // leaves every status unsaved, although rows already deleted stay deleted.
                CommonUtil.getPersistenceLite().update(dataObject);
            }

        } catch (FileNotFoundException io) {
            logger.log(Level.INFO, io.getMessage(), io);
            error = "o365.archive.permission_error";
        } catch (IOException io) {
            logger.log(Level.INFO, io.getMessage(), io);
            error = "o365.archive.permission_error";
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            error = "o365.archive.archive_error";
        } finally {
            // Deletes the temp folder of the configuration being processed when the run ended.
            try {
                if (tempFolder != null) {
                    FileUtils.deleteDirectory(tempFolder);
                }
            } finally {
                // The in-progress flag is cleared even if the directory delete throws.
                synchronized (SYNC) {
                    isArchiveToFileInProgress = false;
                }
            }
        }
        // Callers receive the resource key as the exception message.
        if (error != null) {
            throw new Exception(error);
        }
    }

    /**
     * Expects ARCHIVED_FILE_ID in props; drops the restore table of that file, resets the record
     * to Archived, and mirrors the reset fields into props for the caller.
     */
    @Override
    public void dropRestoredFile(JSONObject props) throws Exception {
        Long fileID = null;
        try {
            fileID = props.getLong("ARCHIVED_FILE_ID");
            // Set before the busy check, so a call that finds the id busy returns with IN_USE left
            // true.
            props.put("IN_USE", true);
            if (fileIds.contains(fileID)) {
                return;
            }

            // Marks the id busy before any database work.
            fileIds.add(fileID);
            Criteria c = new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), fileID, 0);
            DataObject dO = CommonUtil.getPersistenceLite().get("O365ArchivedFiles", c);
            // An unknown id changes nothing but still clears the busy mark.
            if (!dO.isEmpty()) {
                Row r = dO.getFirstRow("O365ArchivedFiles");
                String metaTable = (String) r.get("ARCHIVED_FILE_RESTORED_TABLE");
                // The table is dropped before the row is reset; if the drop throws, the record
                // stays unchanged.
                DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
                r.set("ARCHIVED_FILE_RESTORED_TABLE", null);
                r.set("ARCHIVED_FILE_RESTORED", false);
                r.set("ARCHIVED_FILE_STATUS", "Archived");
                r.set("RESTORED_DATE", null);
                props.remove("ARCHIVED_FILE_RESTORED_TABLE");
                props.put("ARCHIVED_FILE_RESTORED", false);
                // The caller sees "-" for the cleared restore date, while the stored value is
                // null.
                props.put("RESTORED_DATE", "-");
                props.put("ARCHIVED_FILE_STATUS", "Archived");
                dO.updateRow(r);

                CommonUtil.getPersistenceLite().update(dO);
            }
            fileIds.remove(fileID);
            props.put("IN_USE", false);
        } catch (Exception e) {
            props.put("IN_USE", false);
            fileIds.remove(fileID);
            throw e;
        }

    }

    /**
     * Reads the run flag without taking SYNC.
     */
    @Override
    public boolean isIsArchiveToFileInProgress() {
        return isArchiveToFileInProgress;
    }

    /**
     * True while a restore or drop for this id is running.
     */
    @Override
    public boolean hasFile(Long fileId) {
        return fileIds.contains(fileId);
    }

    /**
     * Extracts one archived CSV from its zip into a new restore table, moves it into a search
     * index when Elasticsearch is enabled, and marks the record Restored; any failure surfaces as
     * an Exception carrying a resource key or message.
     */
    @Override
    public void restoreFileToDataEngine(JSONObject props) throws Exception {
        String tempFile = null;
        String error = null;
        Long fileID = null;
        try {

            fileID = props.getLong("ARCHIVED_FILE_ID");
            // A busy id returns silently with IN_USE true; no error is raised.
            if (fileIds.contains(fileID)) {
                props.put("IN_USE", true);
                return;
            }
            fileIds.add(fileID);
            props.put("IN_USE", true);

            // Fetched by file id: the file record, its configuration, its profile-file link and
            // the profile settings.
            List<String> tables = new ArrayList<String>();
            tables.add("O365ArchiveConfiguration");
            tables.add("O365ProfileArchiveSettings");
            tables.add("O365ArchivedFiles");
            tables.add("O365ProfileArchivedFiles");

            List<String> profile = new ArrayList<String>();
            profile.add("O365ProfileDetails");
            profile.add("O365ProfileVsColumns");
            profile.add("O365ProfileColumnDetails");

            Criteria c = new Criteria(Column.getColumn("O365ArchivedFiles", "ARCHIVED_FILE_ID"), fileID, 0);

            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getFirstRow("O365ArchivedFiles");
                Row archiveConfigRow = dataObject.getFirstRow("O365ArchiveConfiguration");
                Row profileArc = dataObject.getFirstRow("O365ProfileArchivedFiles");
                // The profile-file link selects the profile settings row, whose PROFILE_ID drives
                // a second fetch of profile details and columns.
                Row profileRow = dataObject.getRow("O365ProfileArchiveSettings", new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ARCHIVE_CONFIG_ID"), profileArc.get("PROFILE_ARCHIVE_CONFIG_ID"), 0));

                Criteria criteria = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileRow.get("PROFILE_ID"), 0);
                DataObject profDO = CommonUtil.getPersistenceLite().get(profile, criteria);

                // The profile's event-date column; its name is passed to updateArchivedTableRange
                // after loading.
                Criteria criteria1 = new Criteria(Column.getColumn("O365ProfileVsColumns", "EVENT_DATE_COLUMN"), true, 0);
                criteria1 = criteria1.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileRow.get("PROFILE_ID"), 0));
                Row crit = profDO.getRow("O365ProfileVsColumns", criteria1);
                Row columnRow = profDO.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), 0));

                // Zip location is the recorded path plus the recorded zip name; only the entry
                // named ARCHIVED_FILE_NAME is extracted.
                String path = r.get("ARCHIVED_FILE_PATH") + "\\" + r.get("ARCHIVED_FILE_ZIP_NAME");
                String password = (String) r.get("ARCHIVED_FILE_PASSWORD");
                String fileName = (String) r.get("ARCHIVED_FILE_NAME");

                File zipFile = new File(path);
                // A missing zip yields a localized message rather than a resource key.
                if (zipFile.exists()) {
                    ZipFile zip = new ZipFile(zipFile);
                    zip.setPassword(password.toCharArray());
                    String dir = (String) archiveConfigRow.get("ARCHIVE_TO_DIRECTORY");
                    // Extraction goes to a new subfolder per call under ARCHIVE_TO_DIRECTORY,
                    // removed after loading.
                    dir = dir + File.separator + System.currentTimeMillis();
                    if (zip.isValidZipFile()) {
                        zip.extractFile(fileName, dir);
                        // A new empty restore table shaped like the parent table; its columns
                        // define the load order.
                        String metaTable = DataArchiverImpl.createEmptyMetaTable((String) r.get("ARCHIVED_FILE_PARENT_TABLE"), DBMetaDataHandler.MetaTable.restore);
                        Row row = new Row(metaTable);
                        tempFile = dir + File.separator + fileName;
                        List<String> columns = row.getColumns();
                        boolean isSuccess;
                        // True when the recorded file format differs, case-insensitively, from the
                        // current database server name.
                        boolean isNeedTerminator = !((String) r.get("ARCHIVED_FILE_FORMAT")).equalsIgnoreCase(DBUtil.getDBServer());
                        // Defaults used only for parent tables absent from tableVsExcludeColumns.
                        List<String> excludeColumns = new ArrayList<String>();
                        excludeColumns.add("GENERATION_ID");
                        excludeColumns.add("CLIENT_IP_COUNTRY_CODE");
                        if (tableVsExcludeColumns.containsKey((String) r.get("ARCHIVED_FILE_PARENT_TABLE"))) {
                            excludeColumns = tableVsExcludeColumns.get((String) r.get("ARCHIVED_FILE_PARENT_TABLE"));
                        }
                        // Files recorded as postgres use "|" fields and "\\n" rows; all other
                        // formats use "|**|" fields and "|**|**|\\n" rows.
                        isSuccess = DBUtil.getQueryBuilder().copyFileToTable(metaTable, columns, tempFile, ((String) r.get("ARCHIVED_FILE_FORMAT")).equalsIgnoreCase("postgres") ? "|" : "|**|", ((String) r.get("ARCHIVED_FILE_FORMAT")).equalsIgnoreCase("postgres") ? "\\n" : "|**|**|\\n", null, excludeColumns, isNeedTerminator);

                        
                        String indexName = metaTable;
                        // With Elasticsearch enabled and a successful load, data moves from the
                        // restore table into a newly created index; migrateData returning 0 counts
                        // as success.
                        if(ProductHandler.isESEnabled && isSuccess){
                            indexName = ESMigrationHandler.getMigrationIndexName(metaTable, false);
                            indexName = ESIndexSplitterTask.createNewIndex(indexName, null, 2);
                            isSuccess = ESMigrator.getInstance().migrateData(metaTable, indexName) == 0;
                            ESHandler.refreshIndices(new String[]{indexName});
                            ESIndexSplitterTask.updateSplittedIndex(indexName, null);
                        }
                         
                        boolean metaUpdated = false;
                        if (isSuccess) {
                            
                            if(ProductHandler.isESEnabled){
                                // Missing start or end times are recomputed through
                                // updateArchivedFilesTable, then both are converted with
                                // getUTCDate before storing.
                                Long startTime = (Long) r.get("START_TIME_IN_MILLIS");
                                Long endTime = (Long) r.get("END_TIME_IN_MILLIS");
                                if(startTime == null || endTime == null){
                                    JSONObject dateObj = ArchiveUtil.updateArchivedFilesTable((Long) r.get("ARCHIVED_FILE_ID"));
                                    startTime = dateObj.getLong("START_TIME_IN_MILLIS");
                                    endTime = dateObj.getLong("END_TIME_IN_MILLIS");
                                }
                                r.set("ARCHIVED_FILE_FORMAT", "RESTORED_IN_ELASTICSEARCH");
                                // Parent table becomes the part of the index name before the first
                                // underscore; an index named a_b gives a.
                                r.set("ARCHIVED_FILE_PARENT_TABLE", indexName.split("_")[0]);
                                r.set("START_TIME_IN_MILLIS", TimeZoneHandler.getUTCDate(startTime).getTime());
                                r.set("END_TIME_IN_MILLIS", TimeZoneHandler.getUTCDate(endTime).getTime());
                                
                            }
                            r.set("ARCHIVED_FILE_STATUS", "Restored");
                            // Without Elasticsearch indexName still equals metaTable, so the
                            // record points at the restore table.
                            r.set("ARCHIVED_FILE_RESTORED_TABLE", indexName);
                            r.set("RESTORED_DATE", new Timestamp(System.currentTimeMillis()));
                            r.set("ARCHIVED_FILE_RESTORED", true);
                            dataObject.updateRow(r);

                            // The record is saved only when the range update succeeds; otherwise
                            // the meta-data key is set and nothing is persisted.
                            metaUpdated = DBMetaDataHandler.getInstance().updateArchivedTableRange(metaTable, (String) columnRow.get("COLUMN_NAME"));
                            if (metaUpdated) {
                                CommonUtil.getPersistenceLite().update(dataObject);

                                // props receive the restore table name and a restore date
                                // formatted for the current user's time zone.
                                props.put("ARCHIVED_FILE_RESTORED_TABLE", metaTable);
                                SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
                                props.put("RESTORED_DATE", sdf.format(r.get("RESTORED_DATE")));
                                props.put("ARCHIVED_FILE_RESTORED", true);
                                props.put("ARCHIVED_FILE_STATUS", "Restored");
                            } else {
                                error = "o365.archive.meta_data_error";
                            }

                        } else {
                            error = "o365.archive.restore_error";
                        }
                        // The restore table is dropped on any failure, and always under
                        // Elasticsearch since its data now lives in the index.
                        if (!isSuccess || !metaUpdated || ProductHandler.isESEnabled) {
                            DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
                        }

                        // Extracted files are removed whether or not loading succeeded.
                        FileUtils.deleteQuietly(new File(dir));
                    } else {
                        error = "o365.archive.invalid_zip";
                    }
                } else {
                    error = HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.archive.exception.file_not_found");
                }

            }
            // Clears the busy mark before raising a recorded error, which the catch below rethrows
            // with the same message.
            props.put("IN_USE", false);
            fileIds.remove(fileID);
            if (error != null) {

                throw new Exception(error);
            }
        } catch (Exception e) {
            fileIds.remove(fileID);
            props.put("IN_USE", false);
            logger.log(Level.INFO, e.getMessage(), e);
            error = error != null ? error : "o365.archive.restore_error";
            throw new Exception(error);
        }
    }

}
