/*
 * Fills per-site statistics for SharePoint sites after a report's data is stored. setBasicDetails
 * points the inherited ObjectStatisticsUpdation at list rows grouped by SITE_ID, and getObjectType
 * sorts each list into a drive, list or unknown type by its template name. update runs three
 * passes in order: the inherited statistics population, a sub-site tally that counts sites per
 * parent GUID in a disk cache and writes SITE_COUNT rows through a FileToDBUpdater, and a final
 * query that puts 0 into SITE_COUNT values still null. The inherited lookup and lookupIndex turn
 * parent GUID strings into integer cache keys and back again.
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

public class SiteStatsPostDBUpdation extends ObjectStatisticsUpdation {

    /**
     * Disk cache from a parent site's integer reference id to its number of sub-sites;
     * populateSubSiteCount creates it for one run and clears it in its finally block.
     */
    private DiskCache subSiteStatistics = null;

    @Override
    public void setBasicDetails () throws Exception
    {
        super.setBasicDetails();

        objectKeyColumn = Column.getColumn("O365SPSites","OBJECT_ID");
        memberShipKeyColumn = Column.getColumn("O365SPLists","SITE_ID");
        memberShipHashIdColumn = Column.getColumn("O365SPLists","HASH_ID");

        // The membership query reads SITE_ID, TEMPLATE_NAME and PARENT_SITE_GUID from O365SPLists;
        // TEMPLATE_NAME is the value getObjectType classifies by.
        memberShipTableColumns.add(memberShipKeyColumn);
        memberShipTableColumns.add(Column.getColumn("O365SPLists","TEMPLATE_NAME"));
        memberShipTableColumns.add(Column.getColumn("O365SPLists","PARENT_SITE_GUID"));

        // Each count column is tied to one object type, so lists and document libraries are
        // tallied into separate columns.
        columnVsType.put("LIST_COUNT",ObjectType.List);
        columnVsType.put("DRIVE_COUNT",ObjectType.Drive);
    }

    @Override
    public void update() throws Exception
    {
        // The null reset must come last: sites that got no row in the sub-site pass still have a
        // null SITE_COUNT at that point, and end with 0.
        populateStatisticsData();
        populateSubSiteCount();
        resetNullSiteValues();
    }

    /**
     * A null template gives Unknown; one containing "documentLibrary" gives Drive; one containing
     * "webTemplateExtensionsList" gives Unknown; any other text gives List. For example,
     * "genericList" maps to List.
     */
    @Override
    protected ObjectType getObjectType (DataSet dataSet) throws Exception
    {
        String templateName = (String)dataSet.getAsString("TEMPLATE_NAME");
        return templateName != null ? templateName.contains("documentLibrary") ? ObjectType.Drive : (templateName.contains("webTemplateExtensionsList") ? ObjectType.Unknown : ObjectType.List) : ObjectType.Unknown;

    }

    /**
     * Builds the cache, fills it from the sites table, then writes one row per parent; any
     * exception is logged and rethrown, and the finally block clears the cache space even on
     * failure.
     */
    private void populateSubSiteCount() throws Exception
    {
        Long startTime = System.currentTimeMillis();
        String processName = "Sub Site Count Update";

        logStart(processName);

        boolean success = true;

        try{
            CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration();
            cacheConfiguration.setKeyClass(Integer.class).setValueClass(Integer.class);

            // The name combines report and account ids; for example, report 5 and account 12 give
            // SUB_SITE_CACHE_5_12.
            subSiteStatistics = new DiskCache<>("SUB_SITE_CACHE_"+reportTask.getReportId()+"_"+reportTask.getAccountId(), cacheConfiguration);

            populateSubSiteCache();

            processSubSiteCount();
        }
        catch (Exception ex){
            success = false;
            logError(processName, ex);
            throw ex;
        }
        finally {
            if(subSiteStatistics != null)
            {
                subSiteStatistics.clearCacheSpace();
            }
            logEnd(processName,null,startTime,success);
        }
    }

    /**
     * Reads this account's sites whose PARENT_SITE_GUID passes the null criterion and whose
     * GENERATION_ID is compared with the last successful SP_SITE_COLLECTION generation, then
     * counts the rows per parent GUID.
     */
    private void populateSubSiteCache() throws Exception
    {
        Long startTime = System.currentTimeMillis();
        String processName = "Sub Site Cache Population";

        logStart(processName);

        boolean success = true;
        DataSet dataSet = null;
        Connection connection = null;
        int count = 0;

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365SPSites"));

            Criteria c = new Criteria(Column.getColumn("O365SPSites","O365_ACCOUNT_ID"),reportTask.getAccountId(),0);
            c = c.and(Column.getColumn("O365SPSites","PARENT_SITE_GUID"), null, 1);
            c = c.and(Column.getColumn("O365SPSites","GENERATION_ID"),getLastSuccessfulGenerationId(ReportHandler.getReportId("SP_SITE_COLLECTION"),1),4);

            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365SPSites","OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("O365SPSites","PARENT_SITE_GUID"));
            query.addSortColumn(new SortColumn(Column.getColumn("O365SPSites", "PARENT_SITE_GUID"), true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();

            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            while(dataSet.next())
            {
                count++;

                logProgress(processName,count);

                String parentSiteId = (String) dataSet.getAsString("PARENT_SITE_GUID");

                // The first time a GUID appears it takes the next index, lookupIndex + 1; later
                // rows with that GUID reuse the same index.
                if(!lookup.containsKey(parentSiteId))
                    lookup.put(parentSiteId, ++lookupIndex);

                int parentSiteReferenceId = (int) lookup.get(parentSiteId);

                // The count is read, then incremented, then written back. For three rows under one
                // parent, the missing entry becomes 1, then 2, then 3.
                Integer subSiteCount = (Integer) subSiteStatistics.get(parentSiteReferenceId);

                subSiteCount = subSiteCount == null ? 0 : subSiteCount;
                subSiteCount++;

                subSiteStatistics.set(parentSiteReferenceId, subSiteCount);
            }

        }
        catch (Exception ex){
            success = false;
            logError(processName, ex);
            throw ex;
        }
        finally {
            // Closes the connection and the data set on both success and failure.
            DBUtil.safeClose(connection,dataSet);
            logEnd(processName,count,startTime,success);
        }

    }

    /**
     * Writes one row per cache entry through the registered table. The updater is closed and the
     * table instance is deregistered before its error flag is checked, so the instance is released
     * even when the write failed.
     */
    private void processSubSiteCount() throws Exception
    {

        String processName = "Sub Site Cache Processor";
        Long startTime = System.currentTimeMillis();
        boolean success = true;
        int count = 0;

        try{
            DBTable table = registerSiteTable();

            Iterator iterator = subSiteStatistics.getIterator();

            while(iterator.hasNext())
            {
                count++;

                logProgress(processName,count);

                Cache.Entry<Integer,Integer> entry = (Cache.Entry) iterator.next();

                addSiteStatistics(table,entry.getKey(),entry.getValue());
            }


            FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) table.dbTableUpdater;
            fileToDBUpdater.close();

            dbQueue.deRegisterTableWithInstance(table.getInstanceId());

            if(fileToDBUpdater.isError()){
                // The failure is raised as an exception that carries the updater's own error
                // message.
                throw new Exception(fileToDBUpdater.getCustomErrorMessage());
            }

        }
        catch (Exception ex){
            success = false;
            logError(processName, ex);
            throw ex;
        }
        finally {
            logEnd(processName,count,startTime,success);
        }
    }

    /**
     * Registers the sites table under an instance name built from the report, account, table name
     * and generation id. It attaches a FileToDBUpdater and marks only OBJECT_ID, SITE_COUNT and
     * O365_ACCOUNT_ID as updating columns; other columns are left out of the list.
     */
    private DBTable registerSiteTable () {

        String tableName = "O365SPSites";
        String instance = reportTask.getReportId() + "_" + reportTask.getAccountId() + "_" + tableName + "_REPORT_" +reportTask.getGenerationId();

        DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
        dbTable.setProperty("REPORT_ID",reportTask.getReportId());
        dbTable.setProperty("O365_ACCOUNT_ID",reportTask.getAccountId());

        FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
        dbTable.setDbTableUpdater(fileToDBUpdater);


        List<DBTable.DBTableColumn> columns = new ArrayList<>();

        Hashtable<String,DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();

        for(String columnName : dbTableColumnsMap.keySet())
        {
            DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(columnName);

            switch (columnName){
                case "OBJECT_ID":

                    dbTableColumn.setAttribute("ObjectId");
                    dbTable.setColumnType(columnName, ColumnDataType.NCHAR);

                    columns.add(dbTableColumn);

                    break;

                case "SITE_COUNT":
                    dbTableColumn.setAttribute("Count");
                    dbTable.setColumnType(columnName,ColumnDataType.BIGINT);

                    columns.add(dbTableColumn);

                    break;

                case "O365_ACCOUNT_ID":
                    dbTableColumn.setAttribute("accountId");
                    dbTable.setColumnType(columnName,ColumnDataType.O365_ACCOUNT_ID);

                    columns.add(dbTableColumn);

                    break;

            }

            dbTable.setUpdatingColumn(columns);
        }
        return dbTable;
    }

    /**
     * Maps the reference id back to its parent GUID and builds a values array sized to every table
     * column. Only the updating columns are filled; for example, reference 3 with count 2 yields
     * that GUID in OBJECT_ID and 2 in SITE_COUNT.
     */
    private void addSiteStatistics (DBTable table, Integer objectReferenceId, Integer groupCount)
    {
        String objectId = (String) lookup.getKey(objectReferenceId);

        List<DBTable.DBTableColumn> dbTableUpdatingColumns = table.getUpdatingColumns();

        Object values[] = new Object[table.getColumns().size()];

        for(int j = 0; j < dbTableUpdatingColumns.size(); j++)
        {
            DBTable.DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
            String columnName = dbTableColumn.getName();

            switch (columnName)
            {
                case "OBJECT_ID":
                    values[dbTableColumn.index] = objectId;
                    break;

                case "SITE_COUNT":
                    values[dbTableColumn.index] = groupCount;
                    break;

                case "O365_ACCOUNT_ID":
                    values[dbTableColumn.index] = reportTask.getAccountId();
                    break;

            }
        }

        // The row key is the value stored at the primary-key column's index in the same array.
        Object guid = values[table.getPkDBColumn().index];
        DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid,values);

        table.addRowDBUpdater(dbTableRow, guid);
    }

    /**
     * Sets SITE_COUNT to 0 on this account's site rows selected by a null SITE_COUNT criterion.
     * Any exception is logged and rethrown.
     */
    private void resetNullSiteValues() throws Exception
    {
        Long startTime = System.currentTimeMillis();
        String processName = "Null Values Update";

        logStart(processName);

        boolean success = true;

        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("O365SPSites");

            Criteria updateCriteria = new Criteria(Column.getColumn("O365SPSites", "O365_ACCOUNT_ID"),reportTask.getAccountId(),0);
            updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("O365SPSites", "SITE_COUNT"),null,0));
            updateQuery.setCriteria(updateCriteria);
            updateQuery.setUpdateColumn("SITE_COUNT",0);

            CommonUtil.getPersistenceLite().update(updateQuery);

        }
        catch (Exception ex){
            success = false;
            logError(processName, ex);
            throw ex;
        }
        finally {
            logEnd(processName,null, startTime, success);
        }
    }
}
