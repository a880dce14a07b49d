/*
 * Keeps a row count for each result-data set and, once that count passes a limit, archives the
 * live result table under a timestamped name and starts a fresh empty one. incrementCount adds to
 * the stored count, and checkForTableDataCount compares it with MAX_RESULT_SIZE and calls
 * moveTable when resultTableUsageHash lists nothing for that name. moveTable records each archive
 * in ADMPRDHMetaTable with a time range that starts right after the previous one, and
 * getMetaTableName searches these ranges to find which table held data at a given moment. The
 * getDBString overloads build delimited lines for bulk copying into the tables, and cleanUp drops
 * every archived table and clears the records.
 */
package com.adventnet.sym.adsm.common.server.resultdata;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultDataUtil {
    private static Logger logger = Logger.getLogger(ResultDataUtil.class.getName());
    /**
     * Archive threshold for the stored COUNT. The comparison in checkForTableDataCount is strictly
     * greater, so a count of 500000 keeps the table and 500001 triggers moveTable.
     */
    public static final Long MAX_RESULT_SIZE = 500000L;

    /**
     * Keyed by result-data name. In this class it is only read: a non-empty list for a name makes
     * checkForTableDataCount skip the size check, so the table is not moved while that list has
     * entries.
     */
    public static Hashtable<String, ArrayList> resultTableUsageHash = new Hashtable<>();

    /**
     * Adds count to the COUNT stored in ADMPRDHStatus for the name, so a stored 120 plus 30
     * becomes 150. Any exception, including a missing status row, is only printed, and the stored
     * value is not updated.
     */
    public static void incrementCount(String resultDataName, Integer count) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPRDHStatus", new Criteria(Column.getColumn("ADMPRDHStatus", "RESULT_DATA_NAME"), resultDataName, 0));
            Row row = dataObj.getFirstRow("ADMPRDHStatus");
            Long existingCount = (Long)row.get("COUNT");
            existingCount = existingCount + count.intValue();
            row.set("COUNT", existingCount);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the archived table whose START_TIME to END_TIME range contains time. When no archive
     * covers it, this falls back to TABLE_NAME of the handler row, and it returns null if a lookup
     * throws.
     */
    public static String getMetaTableName(String resultDataName, Date time) {
        String tableName = null;
        try {
            // Operators 6 and 4 select START_TIME <= time and END_TIME >= time. This pairs with
            // the 1 ms gap between archives set in moveTable.
            Criteria criteria = new Criteria(Column.getColumn("ADMPRDHMetaTable", "START_TIME"), time, 6);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPRDHMetaTable", "END_TIME"), time, 4));
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPRDHMetaTable", "RESULT_DATA_NAME"), resultDataName, 0));
            DataObject obj = CommonUtil.getPersistence().get("ADMPRDHMetaTable", criteria);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("ADMPRDHMetaTable");
                tableName = (String)r.get("TABLE_NAME");
            }else{
                // The handler row is read through the cached persistence, while the meta table
                // lookup above reads directly.
                DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPResultDataHandler", new Criteria(Column.getColumn("ADMPResultDataHandler", "RESULT_DATA_NAME"), resultDataName, 0));
                Row row = dataObj.getFirstRow("ADMPResultDataHandler");
                tableName = (String)row.get("TABLE_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableName;
    }

    /**
     * Defaults to no extra column values and no TEMP_ID, so the line is only the generation id and
     * guid, or the guid alone.
     */
    public static String getDBString(String resultDataName,Long generationId,String guid) {
    	return getDBString(resultDataName,generationId,guid,new Hashtable());
    }

    public static String getDBString(String resultDataName,Long generationId,String guid,Hashtable addlResultIps) {
    	return getDBString(resultDataName,generationId,guid,addlResultIps,Boolean.FALSE);
    }
    /**
     * Starts with generationId, the delimiter and guid (or guid alone when generationId is null),
     * then appends the map's values in table-definition column order, each preceded by the
     * delimiter. For columns REPORT_GENERATION_ID, OBJECT_GUID, NAME, SIZE, generationId 7, guid g
     * and map {NAME:a, SIZE:3}, the result is 7, g, a, 3 joined by the delimiter.
     */
    public static String getDBString(String resultDataName,Long generationId,String guid,Hashtable addlResultIps,Boolean useTempPK) {
        StringBuilder sb = new StringBuilder();
        try {
            if(generationId != null) {
                sb.append(generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + guid);
            } else {
                sb.append(guid);
            }
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(resultDataName);
            List<String> columns = tableDef.getColumnNames();
            for (String columnName : columns) {
                // These two columns already lead the line, so they are skipped here to keep them
                // from being written twice.
                if (!columnName.equalsIgnoreCase("REPORT_GENERATION_ID") && !columnName.equalsIgnoreCase("OBJECT_GUID")) {
                    Object val = addlResultIps.get(columnName);
                    // Columns with no value in the map are left out entirely rather than written
                    // as empty fields.
                    if (val != null) {
                        sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + val.toString());
                    }
                }
            }
            // TEMP_ID is written last, and only when useTempPK is true and the map holds the key.
            if(useTempPK && addlResultIps.containsKey("TEMP_ID")) {
	            Object val = addlResultIps.get("TEMP_ID");
                if (val != null) {
                    sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + val.toString());
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Builds a line from props in table-definition column order. The first non-null value is
     * written as is, and each later one is passed through EscapeUtil.getEscapedQuotedString with
     * the delimiter before it. For columns A, B, C and props {A:1, C:x}, the result is 1, the
     * delimiter, then the escaped and quoted x.
     */
    public static String getDBString(String resultDataName,Hashtable props) {
        StringBuilder sb = new StringBuilder();
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(resultDataName);
            List<String> columns = tableDef.getColumnNames();
            for (String columnName : columns) {
                Object val = props.get(columnName);
                if (val != null) {
                    if (sb.length() == 0 ) {
                        sb.append(val.toString()); //for first property(column) append with out delimiter
                        continue;
                    }
                    sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + EscapeUtil.getEscapedQuotedString(val.toString()));// No I18N
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Synchronized on the class, so two calls of this method cannot both see the count over the
     * limit and move the same table twice.
     */
    public synchronized static void checkForTableDataCount(String resultDataName) {
        try {
            ArrayList generationIdList = resultTableUsageHash.get(resultDataName);
            if (generationIdList == null || generationIdList.size() == 0) {
                // The count is read through the cached persistence, while incrementCount writes it
                // through the direct one.
                DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPRDHStatus", new Criteria(Column.getColumn("ADMPRDHStatus", "RESULT_DATA_NAME"), resultDataName, 0));
                Row row = dataObj.getFirstRow("ADMPRDHStatus");
                Long count = (Long)row.get("COUNT");
                if (count > MAX_RESULT_SIZE) {
                    moveTable(resultDataName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads RESULT_TABLE_NAME, the live table that moveTable archives, as opposed to the
     * TABLE_NAME used by the fallback in getMetaTableName. Returns null on any exception.
     */
    public static String getResultTableName(String resultDataName) {
        String resultTableName = null;
        try {
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPResultDataHandler", new Criteria(Column.getColumn("ADMPResultDataHandler", "RESULT_DATA_NAME"), resultDataName, 0));
            Row row = dataObj.getFirstRow("ADMPResultDataHandler");
            resultTableName = (String)row.get("RESULT_TABLE_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultTableName;
    }

    /**
     * Moves the live result table's contents under a new timestamped name, recreates the live
     * table empty, records the archive's time range and resets COUNT to zero. A failure at any
     * step is printed, and the steps after it are not run.
     */
    public static void moveTable(String resultDataName) {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();

            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPResultDataHandler", new Criteria(Column.getColumn("ADMPResultDataHandler", "RESULT_DATA_NAME"), resultDataName, 0));
            Row row = dataObj.getFirstRow("ADMPResultDataHandler");
            String resultTableName = (String)row.get("RESULT_TABLE_NAME");
            long time = System.currentTimeMillis();
            // The suffix is the current time down to milliseconds, so the new name is the live
            // table name, an underscore and 17 digits.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            // The live table's definition is taken before the swap and used later to recreate it
            // empty.
            TableDefinition resultTableDefn = MetaDataUtil.getTableDefinitionByName(resultTableName);
            String newTableName = resultTableName + "_" + df.format(new Timestamp(time));
            // Registers and creates a table under the new name with the same columns and primary
            // key.
            createDuplicateTable(resultTableName, newTableName);
            MetaDataUtil.getTableDefinitionByName(newTableName);
            String resultTableNameCreateSQL = null;

            // The new table is dropped with plain SQL right after it is created, which frees the
            // name in the database before alterTable is handed the live and new names.
            statement.executeUpdate("drop table " + newTableName);

            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            queryGen.alterTable(resultTableName, newTableName);

            // Recreates the live table from the saved definition so later writes go into an empty
            // table.
            resultTableNameCreateSQL = RelationalAPI.getInstance().getCreateTableSQL(resultTableDefn);

            statement.executeUpdate(resultTableNameCreateSQL);

            Criteria criteria = new Criteria(Column.getColumn("ADMPRDHMetaTable", "RESULT_DATA_NAME"), resultDataName, 0);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPRDHMetaTable"));
            sq.addSelectColumn(Column.getColumn("ADMPRDHMetaTable", "END_TIME"));
            sq.addSelectColumn(Column.getColumn("ADMPRDHMetaTable", "RESULT_DATA_NAME"));
            sq.addSelectColumn(Column.getColumn("ADMPRDHMetaTable", "TABLE_NAME"));
            // Sorted descending on END_TIME, so the first row is the latest archive for this name.
            sq.addSortColumn(new SortColumn("ADMPRDHMetaTable", "END_TIME", false));
            sq.setCriteria(criteria);
            // With no earlier archive, the range starts at epoch 0 plus 1 ms.
            Timestamp startTime = new Timestamp(0L);
            DataObject obj = CommonUtil.getPersistence().get(sq);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("ADMPRDHMetaTable");
                startTime = (Timestamp)r.get("END_TIME");
            }
            // Starting 1 ms after the previous archive's END_TIME keeps the ranges from
            // overlapping. A previous end of t gives this archive the range t+1 to now.
            startTime = new Timestamp(startTime.getTime() + 1);
            Row metaRow = new Row("ADMPRDHMetaTable");
            metaRow.set("RESULT_DATA_NAME", resultDataName);
            metaRow.set("TABLE_NAME", newTableName);
            metaRow.set("START_TIME", startTime);
            metaRow.set("END_TIME", new Timestamp(time));
            DataObject newDO = CommonUtil.getPersistence().constructDataObject();
            newDO.addRow(metaRow);
            CommonUtil.getPersistence().update(newDO);
            DataObject rdhDO = CommonUtil.getPersistence().get("ADMPRDHStatus", new Criteria(Column.getColumn("ADMPRDHStatus", "RESULT_DATA_NAME"), resultDataName, 0));
            Row row1 = rdhDO.getFirstRow("ADMPRDHStatus");
            // The count starts again at zero because the live table has just been recreated empty.
            row1.set("COUNT", (0L));
            rdhDO.updateRow(row1);
            CommonUtil.getPersistence().update(rdhDO);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the statement and connection are always closed.
            DBUtil.closeStmtAndConnection(statement, connection);
        }
    }

    /**
     * Copies only each column's name, description, data type, max length and nullability, plus the
     * primary key columns under the name newTableName_PK. The table is created through persistence
     * in the adsm module, and any exception propagates to moveTable.
     */
    private static void  createDuplicateTable(String originalTableName, String newTableName) throws Exception {
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(originalTableName);
        TableDefinition tempTableDef = new TableDefinition();
        tempTableDef.setTableName(newTableName);
        List<ColumnDefinition> columns = tableDef.getColumnList();
        for (int i = 0; i < columns.size(); i++) {
            ColumnDefinition colDef = columns.get(i);
            ColumnDefinition tempColDef = new ColumnDefinition();
            tempColDef.setColumnName(colDef.getColumnName());
            tempColDef.setDescription(colDef.getDescription());
            tempColDef.setDataType(colDef.getDataType());
            tempColDef.setMaxLength(colDef.getMaxLength());
            tempColDef.setNullable(colDef.isNullable());

            tempTableDef.addColumnDefinition(tempColDef);
        }
        PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
        List<String> primaryColumns = primaryKeyDef.getColumnList();
        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName(newTableName+"_PK");
        for(String str : primaryColumns) {
            pkDef.addColumnName(str);
        }
        pkDef.setTableName(newTableName);
        tempTableDef.setPrimaryKey(pkDef);
        logger.log(Level.INFO, "Creating temp. table " + tempTableDef);
        CommonUtil.getPersistence().createTable("adsm", tempTableDef); //NO I18N
    }

    /**
     * Drops every table recorded in ADMPRDHMetaTable, then deletes all the meta rows. An exception
     * outside the per-table drop is printed and ends the cleanup.
     */
    public static void cleanUp() {
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPRDHMetaTable", (Criteria)null);

            Iterator it = dataObj.getRows("ADMPRDHMetaTable");
            while(it.hasNext())
            {
                Row r = (Row)it.next();
                String tableName = (String)r.get("TABLE_NAME");
                try
                {
                    // A failed drop is printed and the loop moves on, so one missing table does
                    // not stop the others from being dropped.
                    CommonUtil.getPersistenceNT().dropTable(tableName);
                }
                catch(Exception e)
                {
                    System.out.println("Exception occured during Cleanup! " + tableName + " exists in ADMPRDHMetaTable but not in TableDetails");//No I18N
                }
            }
            // Every meta row is deleted afterwards, including those whose drop failed.
            dataObj.deleteRows("ADMPRDHMetaTable", (Criteria) null);
            CommonUtil.getPersistence().update(dataObj);

        }catch(Exception e)
        {
            System.out.println("Exception during moved result table cleanup");
            e.printStackTrace();
        }
    }
}
