/*
 * Computes per-site statistics on O365SPSites in three steps. First it runs the inherited
 * statistics pass, configured here with O365SPLists rows grouped by SITE_ID and the
 * LIST_COUNT/DRIVE_COUNT columns. Next it counts direct sub sites for each parent. That step reads
 * this account's sites that have a PARENT_SITE_GUID, maps each parent GUID to an integer through
 * the shared lookup, and tallies counts in a disk cache keyed by that integer. The tallies are
 * written back as SITE_COUNT rows through a FileToDBUpdater. Finally, any site of the account
 * still without a SITE_COUNT is set to 0.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.DiskCache;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.ehcache.Cache;

/**
 * The Class SiteStatsPostDBUpdation updates object count column
 */
public class SiteStatsPostDBUpdation extends ObjectStatisticsUpdation {
    /**
     * The sub site statistics.
     */
    private DiskCache subSiteStatistics = null;

    /**
     * Super runs first, and the fields below are then set on top of the base setup so the
     * inherited pass reads O365SPLists rows joined to O365SPSites.OBJECT_ID through SITE_ID.
     */
    @Override
    public void setBasicDetails() {

        super.setBasicDetails();

        objectKeyColumn = Column.getColumn("O365SPSites", "OBJECT_ID");

        memberShipKeyColumn = Column.getColumn("O365SPLists", "SITE_ID");
        memberShipHashIdColumn = Column.getColumn("O365SPLists", "HASH_ID");
        // TEMPLATE_NAME is fetched because getObjectType classifies each list row by it.
        memberShipTableColumns.add(memberShipKeyColumn);
        memberShipTableColumns.add(Column.getColumn("O365SPLists", "TEMPLATE_NAME"));
        memberShipTableColumns.add(Column.getColumn("O365SPLists", "PARENT_SITE_GUID"));

        // Each count column pairs with an ObjectType that getObjectType can return: Drive goes
        // with DRIVE_COUNT and List with LIST_COUNT, while Unknown has no column here.
        columnVsType.put("LIST_COUNT", ObjectType.List);
        columnVsType.put("DRIVE_COUNT", ObjectType.Drive);

    }

    /**
     * @throws Exception update objects count and sub site count
     */
    @Override
    public void update() throws Exception {
        // The null reset runs last, so only sites that received no SITE_COUNT row from the
        // sub-site pass end up with 0.
        populateStatisticsData();
        populateSubSiteCount();
        resetNullSiteValues();
    }

    /**
     * @return object type derived from TEMPLATE_NAME
     */
    @Override
    protected ObjectType getObjectType(DataSet dataSet) throws Exception {
        String templateName = dataSet.getAsString("TEMPLATE_NAME");
        if (templateName != null) {
            // Checks run in order, so a name containing documentLibrary is a Drive even if it also
            // contains webTemplateExtensionsList. For example, "documentLibrary" gives Drive,
            // "webTemplateExtensionsList" gives Unknown and "genericList" gives List.
            return templateName.contains("documentLibrary") ? ObjectType.Drive : templateName.contains("webTemplateExtensionsList") ? ObjectType.Unknown : ObjectType.List;
        }
        // A missing template name yields Unknown, which maps to no column in columnVsType.
        return ObjectType.Unknown;
    }

    /**
     * computes sub site count
     *
     * @throws Exception
     */
    private void populateSubSiteCount() throws Exception {
        Long startTime = System.currentTimeMillis();
        String processName = "Sub Site Count Update";
        logStart(processName);
        boolean success = true;
        try {
            CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration();
            cacheConfiguration.setKeyClass(Integer.class).setValueClass(Integer.class);
            // The cache name embeds the report and account ids, so each report/account pair gets
            // its own cache. Keys are parent reference ids and values are running sub-site counts.
            subSiteStatistics = new DiskCache("SUB_SITE_CACHE_" + reportTask.getReportId() + "_" + reportTask.getAccountId(), cacheConfiguration);
            populateSubSiteCache();
            processSubSiteCount();
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            // Cleared in finally, so the disk-backed counts are dropped whether or not the write
            // succeeded.
            if (subSiteStatistics != null) {
                subSiteStatistics.clearCacheSpace();
            }
            logEnd(processName, null, startTime, success);
        }
    }

    /**
     * @throws Exception populate sub site cache from the sites in O365SPSites that have a parent site
     */
    private void populateSubSiteCache() throws Exception {
        Long startTime = System.currentTimeMillis();
        String processName = "Sub Site Cache Population";
        logStart(processName);
        boolean success = true;
        DataSet dataSet = null;
        Connection connection = null;
        int count = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365SPSites"));
            // Only this account's sites with a non-null PARENT_SITE_GUID are read, and
            // GENERATION_ID is compared with the last successful SP_SITE_COLLECTION generation.
            Criteria c = new Criteria(Column.getColumn("O365SPSites", "O365_ACCOUNT_ID"), reportTask.getAccountId(), 0);
            c = c.and(Column.getColumn("O365SPSites", "PARENT_SITE_GUID"), null, 1);
            c = c.and(Column.getColumn("O365SPSites", "GENERATION_ID"), getLastSuccessfulGenerationId(ReportHandler.getReportId("SP_SITE_COLLECTION"), 1), 4);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365SPSites", "OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("O365SPSites", "PARENT_SITE_GUID"));
            query.addSortColumn(new SortColumn(Column.getColumn("O365SPSites", "PARENT_SITE_GUID"), true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                count++;
                logProgress(processName, count);
                String parentSiteId = dataSet.getAsString("PARENT_SITE_GUID");
                // Parent GUIDs become integer reference ids through the inherited lookup, so the
                // cache key stays an Integer, and a new GUID gets lookupIndex + 1. For example,
                // parents P, Q, P with lookupIndex 0 yield ids 1, 2, 1 and cache counts {1: 2, 2:
                // 1}.
                if (!lookup.containsKey(parentSiteId)) {
                    lookup.put(parentSiteId, ++lookupIndex);
                }
                int parentSiteReferenceId = lookup.get(parentSiteId);
                Integer subSiteCount = (Integer) subSiteStatistics.get(parentSiteReferenceId);
                // An absent key means this is the parent's first sub site, so counting starts from
                // 0.
                subSiteCount = subSiteCount == null ? 0 : subSiteCount;
                subSiteCount++;
                subSiteStatistics.set(parentSiteReferenceId, subSiteCount);
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            // The connection and data set are closed in finally even when reading fails.
            DBUtil.safeClose(connection, dataSet);
            logEnd(processName, count, startTime, success);
        }
    }

    /**
     * @throws Exception Update site count of each parent site
     */
    private void processSubSiteCount() throws Exception {
        String processName = "Sub Site Cache Processor";
        Long startTime = System.currentTimeMillis();
        boolean success = true;
        int count = 0;
        try {
            DBTable table = registerSiteTable();
            Iterator iterator = subSiteStatistics.getIterator();
            // Each cache entry becomes one row: reference id 1 with count 2 is turned back into
            // its parent GUID and written as SITE_COUNT 2 for that OBJECT_ID.
            while (iterator.hasNext()) {
                count++;
                logProgress(processName, count);
                Cache.Entry<Integer, Integer> entry = (Cache.Entry<Integer, Integer>) iterator.next();
                addSiteStatistics(table, entry.getKey(), entry.getValue());
            }
            // The updater is closed and the table deregistered before the error flag is checked,
            // so deregistration happens even when the write failed; the failure is then raised as
            // an exception.
            FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) table.dbTableUpdater;
            fileToDBUpdater.close();
            dbQueue.deRegisterTableWithInstance(table.getInstanceId());
            if (fileToDBUpdater.isError()) {
                throw new Exception(fileToDBUpdater.getCustomErrorMessage());
            }
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            logEnd(processName, count, startTime, success);
        }
    }

    /**
     * @return O365SPSites table object after registering the instance with dbUpdater
     */
    private DBTable registerSiteTable() {
        DBTable dbTable;
        String tableName = "O365SPSites";
        // The instance name combines report id, account id, table name and generation id, so each
        // report generation for an account registers a distinct instance.
        String instance = reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + tableName + "_" + "REPORT_" + reportTask.getGenerationId();
        dbTable = dbQueue.registerTableWithInstance(tableName, instance);
        dbTable.setProperty("REPORT_ID", reportTask.getReportId());
        dbTable.setProperty("O365_ACCOUNT_ID", reportTask.getAccountId());
        FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
        dbTable.setDbTableUpdater(fileToDBUpdater);
        List<DBTable.DBTableColumn> columns = new ArrayList<>();
        DBTable.DBTableColumn dbTableColumn;
        Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();
        // Only OBJECT_ID, SITE_COUNT and O365_ACCOUNT_ID are typed and added to the updating
        // columns; every other column of the map is skipped here.
        for (String columnName : dbTableColumnsMap.keySet()) {
            dbTableColumn = dbTableColumnsMap.get(columnName);
            switch (columnName) {
                case "OBJECT_ID" -> {
                    dbTableColumn.setAttribute("ObjectId");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);
                    columns.add(dbTableColumn);

                }
                case "SITE_COUNT" -> {
                    dbTableColumn.setAttribute("Count");
                    dbTable.setColumnType(columnName, ColumnDataType.BIGINT);
                    columns.add(dbTableColumn);
                }
                case "O365_ACCOUNT_ID" -> {
                    dbTableColumn.setAttribute("accountId");
                    dbTable.setColumnType(columnName, ColumnDataType.O365_ACCOUNT_ID);
                    columns.add(dbTableColumn);
                }
            }
            // The same growing list is passed on each pass, so after the loop it holds every
            // matched column.
            dbTable.setUpdatingColumn(columns);
        }
        return dbTable;
    }

    /**
     * @param table Server DBTable object
     * @param objectReferenceId reference id of siteId
     * @param groupCount sub site count
     */
    private void addSiteStatistics(DBTable table, Integer objectReferenceId, Integer groupCount) {
        // The reference id is mapped back to the parent site GUID through the same lookup that
        // assigned it in populateSubSiteCache.
        String objectId = lookup.getKey(objectReferenceId);
        List<DBTable.DBTableColumn> dbTableUpdatingColumns = table.getUpdatingColumns();
        // The array spans every table column, but only the updating columns are filled; the rest
        // stay null.
        Object[] values = new Object[table.getColumns().size()];
        for (int j = 0; j < dbTableUpdatingColumns.size(); j++) {
            DBTable.DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
            String columnName = dbTableColumn.getName();
            switch (columnName) {
                case "OBJECT_ID" -> values[dbTableColumn.index] = objectId;
                case "SITE_COUNT" -> values[dbTableColumn.index] = groupCount;
                case "O365_ACCOUNT_ID" -> values[dbTableColumn.index] = reportTask.getAccountId();
            }
        }
        // The row key is whatever value was placed at the primary-key column's index in the filled
        // array.
        Object guid = values[table.getPkDBColumn().index];
        DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);
        table.addRowDBUpdater(dbTableRow, guid);
    }

    /**
     * @throws Exception Reset SITE_COUNT as 0 where null
     */
    private void resetNullSiteValues() throws Exception {
        Long startTime = System.currentTimeMillis();
        String processName = "Null Values Update";
        logStart(processName);
        boolean success = true;
        try {
            // Sites with no sub sites never got a row from processSubSiteCount, so their
            // SITE_COUNT is still null; this sets them to 0 for the current account only.
            UpdateQuery updateQuery = new UpdateQueryImpl("O365SPSites");
            Criteria updateCriteria = new Criteria(Column.getColumn("O365SPSites", "O365_ACCOUNT_ID"), reportTask.getAccountId(), 0);
            updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("O365SPSites", "SITE_COUNT"), null, 0));
            updateQuery.setCriteria(updateCriteria);
            updateQuery.setUpdateColumn("SITE_COUNT", 0);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception e) {
            success = false;
            logError(processName, e);
            throw e;
        } finally {
            logEnd(processName, null, startTime, success);
        }
    }

}
