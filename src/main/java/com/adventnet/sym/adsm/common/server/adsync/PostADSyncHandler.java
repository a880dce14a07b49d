/*
 * Brings the layout and value tables up to date after a directory sync, in two main paths. In the
 * first, updateDNObjectsTable bulk-loads changed objects (GUID, DN, name) from a file into the
 * temp table ADSMUpdatedDNObjectDetails, which getDNObjDetailsTable creates when it is missing.
 * Then updateDNsInLayoutTables removes duplicate GUIDs, pushes the new DN and NAME into twelve
 * layout tables, and drops and recreates the temp table. In the second, the remaining methods copy
 * values between base detail tables and layout or bulk tables in both directions: by GUID to
 * refresh DNs, and by DN to fill in GUIDs. Bulk tables are limited to the object index ids that
 * getIndexIdsForWorkFlowRequestStatus returns, sent in batches of 100. Two static lock objects are
 * shared by all callers, and most failures are printed and swallowed rather than thrown.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, so the logger and both lock objects are shared by every caller of this
 * class.
 */
public class PostADSyncHandler {

    static Logger logg = Logger.getLogger("DomainLogger");
    /**
     * Held by updateDNObjectsTable while it loads and by updateDNsInLayoutTables for the whole
     * dedupe, update and recreate sequence, so a new load cannot add rows to the temp table while
     * it is being applied or dropped.
     */
    private static Object obj = new Object();

    /**
     * Guards both the check-and-create in getDNObjDetailsTable and the drop-and-recreate in
     * updateDNsInLayoutTables; the latter takes it while already holding obj, so the nesting order
     * is obj then tableObj.
     */
    private static Object tableObj = new Object();

    /**
     *
     * <code>updateDNObjectsTable</code> method is used to import the changed DNs to
     * table which collects DN ObjectGUID mapping
     *
     * @param dirName
     *            parameter represent the file location
     *
     */
    public static void updateDNObjectsTable(final String dirName) {
        try {
            QueryGenerator qGen = QueryGeneratorFactory.getInstance()
                    .getQueryGenerator();
            ArrayList<String> columnsList = new ArrayList<String>(
                    Arrays.asList(new String[] { "OBJECT_GUID",
                            "DISTINGUISHED_NAME", "NAME" }));
            StringBuilder sb = new StringBuilder();
            sb.append("UNIQUE_ID");
            // Produces the load column order "UNIQUE_ID,OBJECT_GUID,DISTINGUISHED_NAME,NAME"; the
            // fields in each line of the input file must come in this order.
            for (int i = 0; i < columnsList.size(); i++) {
                sb.append(",");
                sb.append(columnsList.get(i));
            }
            String columnOrder = sb.toString();
            synchronized (obj) {
                // Loads the file at dirName into the temp table, which must already exist
                // (getDNObjDetailsTable creates it). Lines end with CRLF, fields are split by the
                // generator's delimiter and values may be enclosed in double quotes. A failure is
                // only printed, so the caller is not told that nothing was loaded.
                qGen.loadDataQuery("ADSMUpdatedDNObjectDetails", columnOrder,
                        dirName, qGen.getFieldDelimiter(), "\r\n", "\"", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * <code>getDNObjDetailsTable</code> method is used to get the table definition of
     * DNs collected table, creating the table if it does not exist
     *
     *
     * @return tableDefinition - it consists of table definition information
     *         about DN collect table
     *
     */
    public static TableDefinition getDNObjDetailsTable() {
        // This empty definition is returned only if the metadata lookup itself throws; if the
        // lookup returns null and the fallback below then fails, the method returns null instead.
        TableDefinition tableDef = new TableDefinition();
        synchronized (tableObj) {
            try {
                tableDef = MetaDataUtil
                        .getTableDefinitionByName("ADSMUpdatedDNObjectDetails");

                // A null result means the table is not registered yet. Its definition is then read
                // from conf/adsm/data-dictionary.xml under the server.dir system property, and the
                // table is created from it.
                if (tableDef == null) {
                    URL url = new File(
                            System.getProperty("server.dir")
                                    + "/conf/adsm/data-dictionary.xml").toURL();
                    DataDictionary ddObj = DataDictionaryParser
                            .getDataDictionary(url);
                    tableDef = ddObj
                            .getTableDefinitionByName("ADSMUpdatedDNObjectDetails");
                    // Creation happens while tableObj is held, so two concurrent callers cannot
                    // both see null and both try to create the table.
                    DynamicTableUtil.createDynamicTable(tableDef);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tableDef;
    }

    /**
     *
     * <code>updateDNsInLayoutTables</code> method is used to update the DNs in
     * layout table after collecting the changed DNs
     *
     *
     */

    public static void updateDNsInLayoutTables() {
        try {
            synchronized (obj) {
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance()
                        .getQueryGenerator(Boolean.TRUE);
                // Keeps a single temp row per OBJECT_GUID, using UNIQUE_ID to tell duplicates
                // apart, so the join-based updates in updateLayoutTables find at most one source
                // row for each layout row.
                String sql = queryGen.deleteDuplicateRowsOfGuid(
                        "ADSMUpdatedDNObjectDetails", "OBJECT_GUID", "UNIQUE_ID");
                logg.log(Level.FINE, "delete query for temp table : " + sql);
                DBUtil.executeQuery(sql);
                // Runs while obj is still held, so the rows applied here are exactly the ones
                // dropped below; no load can slip in between.
                updateLayoutTables();
                // Dropping and recreating the temp table from the same dictionary file empties it
                // for the next sync and keeps its definition identical to the one
                // getDNObjDetailsTable would create.
                synchronized (tableObj) {
                    /* Dropping Temp table and recreating it */
                    QueueUtil.dropTempTable("ADSMUpdatedDNObjectDetails");
                    URL url = new File(
                            System.getProperty("server.dir")
                                    + "/conf/adsm/data-dictionary.xml").toURL();
                    DataDictionary ddObj = DataDictionaryParser
                            .getDataDictionary(url);
                    TableDefinition tableDef = ddObj
                            .getTableDefinitionByName("ADSMUpdatedDNObjectDetails");
                    DynamicTableUtil.createDynamicTable(tableDef);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * <code>updateLayoutTables</code> method is used here to update the
     * DNs inside layout tables
     *
     */
    public static void updateLayoutTables() {
        Connection conn=null;
        Statement stat=null;
        try {
            String tempTableName = "ADSMUpdatedDNObjectDetails";
            QueryGenerator qGen = QueryGeneratorFactory.getInstance()
                    .getQueryGenerator();
            // Each of these twelve tables gets its DN-bearing columns refreshed from the temp
            // table. Bulk and creation tables are additionally limited to pending workflow index
            // ids.
            String[] tables = new String[] { "FcMemberOfVals",
                "FcConfigMemberOfWithPGVals", "FcConfigMemberOfVals",
                "FcSelectContainerVals", "FcManagerVals",
                "FcBulkUserMemberOfVals", "FcBulkUserManagerVals",
                "FcBulkUserSelectContainerVals", "FcBulkObjectCreationDetails",
                "FcJoinToDomainVals", "FcBulkComputerJoinVals", "ADSMSchedulersOUMapping" };
            ArrayList<String> tableName = new ArrayList<String>(
                    Arrays.asList(tables));
            // Tables in this list are updated only for OBJECT_INDEX_ID values from pending
            // workflow requests; FcBulkObjectCreationDetails is handled by its own branch.
            List bulkUserTables = Arrays.asList(new String[] { "FcBulkUserMemberOfVals", "FcBulkUserManagerVals", "FcBulkUserSelectContainerVals", "FcBulkComputerJoinVals" });

            // Temp-table source columns; they are passed as the second column list to every
            // updateTempTable call in this method.
            String[] columns2 = new String[] { "DISTINGUISHED_NAME", "NAME" };
            ArrayList<String> columnsList1 = new ArrayList<String>(
                    Arrays.asList(columns2));

        // One connection and one statement serve every table and every batch; both are closed only
        // in the finally block.
        RelationalAPI relAPI = RelationalAPI.getInstance();
        conn = relAPI.getConnection();
        stat = conn.createStatement();
        for (int i = 0; i < tableName.size(); i++) {
            String table_name = tableName.get(i);
            // Default join: a layout row matches the temp row with the same OBJECT_GUID. The
            // branches below replace this for some tables.
            String cri = table_name + ".OBJECT_GUID=" + tempTableName
                    + ".OBJECT_GUID";
                String updateQuery = "";
                ArrayList<String> columnsList = new ArrayList<String>();
                // The columns to overwrite come from the table's metadata, minus the key and
                // bookkeeping columns listed below. For example, a table with UNIQUE_ID,
                // LAYOUT_FIELD_ID, OBJECT_GUID, VALUE and LABEL ends up with columnsList [VALUE,
                // LABEL].
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table_name);
                List<ColumnDefinition> columns = tableDef.getColumnList();
                for (ColumnDefinition colDef : columns) {
                    String columnName = colDef.getColumnName();
                    if (!columnName.equalsIgnoreCase("UNIQUE_ID")
                            && !columnName.equalsIgnoreCase("LAYOUT_FIELD_ID")
                            && !columnName.equalsIgnoreCase("IS_SELECTED")
                            && !columnName.equalsIgnoreCase("IS_REMOVE_EXISTING_GROUP")
                            && !columnName.equalsIgnoreCase("GROUPTYPE")
                            && !columnName.equalsIgnoreCase("OBJECT_GUID")
                            && !columnName.equalsIgnoreCase("OBJECT_INDEX_TYPE")
                            && !columnName.equalsIgnoreCase("OBJECT_INDEX_ID")
                            && !columnName.equalsIgnoreCase("CREATION_TIME")
                            && !columnName.equalsIgnoreCase("LAYOUT_ID")
                            && !columnName.equalsIgnoreCase("DOMAIN_NAME")
                            && !columnName.equalsIgnoreCase("OBJECT_CREATION_ID")
                            && !columnName.equalsIgnoreCase("remove_selected_group")
                            && !columnName.equalsIgnoreCase("OBJECT_TYPE_ID")
                            && !columnName.equalsIgnoreCase("SCHEDULER_OU_MAPPING")
                            && !columnName.equalsIgnoreCase("SCHEDULE_ID")) {
                            columnsList.add(columnName);
                    }
                }
                // This try covers one table only, so an error there (missing metadata, a SQL
                // failure, or a null workflow result) is printed and the loop moves on to the next
                // table.
                try {
                    // Creation details are matched on CONTAINER_GUID rather than OBJECT_GUID, and
                    // only for pending OBJECT_CREATION_ID values, joined into one list such as
                    // "5,9". If no ids are found, updateQuery stays "" and the length check below
                    // skips execution.
                    if (table_name.equalsIgnoreCase("FcBulkObjectCreationDetails")) {
                        DataObject dataobj = getIndexIdsForWorkFlowRequestStatus();
                        if (!dataobj.isEmpty()) {
                            int j = 0;
                            Iterator it = dataobj.getRows("FcBulkObjectCreationDetails");
                            String indexStr = "";
                            while (it.hasNext()) {
                                Row r = (Row) it.next();
                                Long objectCreationId = (Long) r.get("OBJECT_CREATION_ID");
                                if (j == 0) {
                                    indexStr = indexStr + Long.toString(objectCreationId);
                                } else {
                                    indexStr = indexStr + "," + Long.toString(objectCreationId);
                                }
                                j++;
                            }
                            cri = table_name + ".CONTAINER_GUID=" + tempTableName + ".OBJECT_GUID and " + table_name + ".OBJECT_CREATION_ID in (" + indexStr + ")";
                        updateQuery = qGen.updateTempTable(table_name, tempTableName, columnsList, columnsList1, cri, null);
                    }
                } else if (bulkUserTables.contains(table_name)) {
                    DataObject dataobj = getIndexIdsForWorkFlowRequestStatus();
                    int j = 0;
                    // When no workflow request is pending, the bulk table is skipped entirely;
                    // continue leaves this try and goes to the next table.
                    if (dataobj.isEmpty()) {
                        continue;
                    }
                    // Collects OBJECT_INDEX_ID values into comma-separated IN lists of at most 100
                    // ids. With 250 ids, two full batches run inside the loop and the last 50 are
                    // run after the branch.
                    Iterator it = dataobj.getRows("FcBulkObjectIndexDetails");
                    String indexStr = "";
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        Long objectIndexId = (Long) r.get("OBJECT_INDEX_ID");
                        if(j == 0)
                        {
                            indexStr = indexStr + Long.toString(objectIndexId);
                        }
                        else
                        {
                            indexStr = indexStr + "," + Long.toString(objectIndexId);
                        }
                        j++;
                        // Update in batches of 100 index ids
                        if (j == 100) {
                            cri = table_name + ".OBJECT_GUID=" + tempTableName + ".OBJECT_GUID and " + table_name + ".OBJECT_INDEX_ID in (" + indexStr + ")";
                            logg.log(Level.FINE,"object index count" + j);
                            updateQuery = qGen.updateTempTable(table_name, tempTableName, columnsList, columnsList1, cri, null);
                            logg.log(Level.FINE,"Executing bulk table query for 100 entries: " + updateQuery);
                            stat.executeUpdate(updateQuery);
                            logg.log(Level.FINE,"Executed bulk table query for 100 entries.");
                            // Resetting the counter and the id list after each executed batch
                            // makes the next IN list start empty.
                            j  = 0;
                            indexStr = "";
                        }
                    }
                    // The final partial batch is only built here; it is executed by the common
                    // executeUpdate after the if-chain, which runs whatever updateQuery holds.
                    if (j != 0) {
                        cri = table_name + ".OBJECT_GUID=" + tempTableName + ".OBJECT_GUID and " + table_name + ".OBJECT_INDEX_ID in (" + indexStr + ")";
                        logg.log(Level.FINE,"object index count" + j);
                        logg.log(Level.FINE,"updateLayoutTables updateQuery: " + updateQuery);
                        updateQuery = qGen.updateTempTable(table_name, tempTableName, columnsList, columnsList1, cri, null);
                        logg.log(Level.FINE,"Executing bulk table query: " + updateQuery);
                    }
                } else {
                    // Every other layout table is updated through the plain OBJECT_GUID join, with
                    // no id filter.
                    updateQuery = qGen.updateTempTable(table_name, tempTableName, columnsList, columnsList1, cri, null);
                }
                logg.log(Level.FINE, "updateLayoutTables updateQuery: " + updateQuery);
                // Skips the empty string left behind when the creation-details branch found no
                // pending ids.
                if (updateQuery != null && updateQuery.length() > 1) {
                    stat.executeUpdate(updateQuery);
                    logg.log(Level.FINE, "Layout vals table dn updated successfully");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            DBUtil.closeStmtAndConnection(stat, conn);
        }
    }

    /**
     * For each layout table, deletes the rows joined to baseTable on OBJECT_GUID where the base
     * row's IS_DELETED is compared with 0 and its DOMAIN_NAME with domainName. A single try wraps
     * the loop, so the first failure stops all remaining tables.
     */
    public static void deleteFromLayoutValsTables(String[] layoutTables, String baseTable, String domainName) {
        Connection conn = null;
        Statement stat = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            stat = conn.createStatement();
            for (String layoutTable : layoutTables) {
                Join join = new Join(layoutTable, baseTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
                Criteria criteria = new Criteria(Column.getColumn(baseTable, "IS_DELETED"), 0, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, 0));
                // The delete-with-join statement comes from the database adapter's SQL generator
                // rather than from QueryGenerator.
                String deleteQuery = relAPI.getDBAdapter().getSQLGenerator().getSQLForDelete(layoutTable, join, criteria);
                logg.log(Level.INFO, "Remove deleted objects From " + layoutTable + " :: " + deleteQuery);
                int count = stat.executeUpdate(deleteQuery);
                logg.log(Level.INFO, "Removed deleted objects from " + layoutTable + " table successfully. Count :: " + count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeStmtAndConnection(stat, conn);
        }
    }

    /**
     *
     * <code>updateDNForMemberOfVals</code> method is used here to update the DN
     * inside membersof layout tables and bulk user vals tables
     *
     */
    public static void updateDNForMemberOfVals() {
        try {
            // Member-of tables take VALUE and LABEL from the group's DISTINGUISHED_NAME and
            // FULL_NAME, matched by OBJECT_GUID against ADSMGroupGeneralDetails.
            String[] updateTableName = { "FcMemberOfVals",
                "FcConfigMemberOfWithPGVals", "FcConfigMemberOfVals" };
            String[] valsColumns = new String[] { "VALUE", "LABEL" };
            String[] columnName = new String[] { "DISTINGUISHED_NAME",
                "FULL_NAME" };

            for (String tableName : updateTableName) {
                String cri = tableName
                        + ".OBJECT_GUID=ADSMGroupGeneralDetails.OBJECT_GUID";
                updateObjectGUIDToLayoutVals(tableName,
                        "ADSMGroupGeneralDetails", valsColumns, columnName, cri);

            }
            // Runs after the three member-of tables, even if any of them failed, because
            // updateObjectGUIDToLayoutVals catches its own errors.
            updateDNForBulkUserVals();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * <code>updateLayoutvalsTable</code> method is used to update all the
     * layout vals table which requires ObjectGUID of dn in that table.
     *
     */
    public static void updateLayoutvalsTable() {
        // Parallel arrays are read by the same index. FcManagerVals is matched against four base
        // tables in turn, so a DN found in any of them gets its GUID; for example, at i = 1
        // FcManagerVals is matched with ADSMContactGeneralDetails by DISTINGUISHED_NAME.
        String[] tables = new String[] { "FcManagerVals", "FcManagerVals",
            "FcManagerVals", "FcManagerVals", "FcSelectContainerVals" };
        String[] basetable = new String[] { "ADSMUserGeneralDetails",
            "ADSMContactGeneralDetails", "ADSMGroupGeneralDetails",
            "ADSMOUDetails", "ADSMOUDetails" };
        String[] columns = new String[] { "OBJECT_GUID" };

        for (int i = 0; i < tables.length; i++) {
            String cri = tables[i] + ".DISTINGUISHED_NAME="
                    + basetable[i] + ".DISTINGUISHED_NAME";
            // The same one-column array is used on both sides, so OBJECT_GUID of the layout table
            // is set from OBJECT_GUID of the base table.
            updateObjectGUIDToLayoutVals(tables[i], basetable[i], columns,
                    columns, cri);
        }
    }

    /**
     *
     * <code>updateObjectGUIDToLayoutVals</code> method is used here to update
     * the given columns of a layout table from a base table
     *
     * @param tableName
     *            - tableName represent the layout table to be updated
     * @param baseTableName
     *            - baseTableName represent the table from which the values
     *            are taken to update in layout Tables
     * @param tempcolumns
     *            - tempcolumns represent the columns in layout tables
     * @param baseTableColumns
     *            - baseTableColumns represent the corresponding columns in the base table
     * @param cri
     *            - cri represent the condition used here to join the baseTable
     *            and layout tables
     */
    public static void updateObjectGUIDToLayoutVals(String tableName,
            String baseTableName, String[] tempcolumns, String[] baseTableColumns,
            String cri) {
        Connection conn=null;
        Statement stat=null;
        try {

            QueryGenerator qGen = QueryGeneratorFactory.getInstance()
                    .getQueryGenerator(Boolean.TRUE);

            // tempcolumns of tableName are set from baseTableColumns of baseTableName for rows
            // satisfying cri, a raw SQL join condition. A connection is opened only if a query was
            // produced.
            String updateQuery = qGen.updateTempTable(tableName, baseTableName,
                    Arrays.asList(tempcolumns), Arrays.asList(baseTableColumns), cri, null);
            if (updateQuery != null) {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                conn = relAPI.getConnection();
                stat = conn.createStatement();
                logg.log(Level.INFO, "updateObjectGUIDToLayoutVals updateQuery: "
                        + updateQuery);
                stat.executeUpdate(updateQuery);
                logg.log(Level.INFO, "Layout vals table guid updated successfully");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            DBUtil.closeStmtAndConnection(stat, conn);
        }
    }

    /**
     *
     * <code>updateObjectGUIDForManagerandContainerBulkVals</code> method is used here to update the OBJECTGUID inside Manager and
     * container vals tables
     *
     *
     *
     */
    public static void updateObjectGUIDForManagerandContainerBulkVals() {
        try {

            // Six parallel arrays: each index fills OBJECT_GUID of a bulk table by matching the
            // named DN column against a base table's DISTINGUISHED_NAME. Each call runs the
            // workflow query again.
            String[] baseTables = { "ADSMUserGeneralDetails",
                "ADSMContactGeneralDetails",
                "ADSMGroupGeneralDetails", "ADSMOUDetails", "ADSMOUDetails", "ADSMOUDetails" };
            String[] tableNames = { "FcBulkUserManagerVals", "FcBulkUserManagerVals",
                "FcBulkUserManagerVals", "FcBulkUserManagerVals", "FcBulkUserSelectContainerVals", "FcBulkObjectCreationDetails" };
            String[] columnNames = { "MANAGER", "MANAGER", "MANAGER", "MANAGER", "OU_NAME", "CONTAINER_NAME" };
            for (int i = 0; i < baseTables.length; i++) {
                updateObjectGUIDToBulkUserVals(
                        baseTables[i], tableNames[i], columnNames[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * <code>updateDNForBulkUserVals</code> method is used here to update the DNs inside Bulk User Vals tables
     * by matching the OBJECTGUID with the base tables
     *
     */
    public static void updateDNForBulkUserVals()  {
        // Runs in the opposite direction to updateObjectGUIDForManagerandContainerBulkVals: DN
        // columns of the bulk tables are refreshed from base tables by GUID.
        String[] baseTableName = { "ADSMGroupGeneralDetails", "ADSMUserGeneralDetails", "ADSMOUDetails", "ADSMOUDetails" };
        String[] bulkTableName = { "FcBulkUserMemberOfVals", "FcBulkUserManagerVals", "FcBulkUserSelectContainerVals", "FcBulkObjectCreationDetails" };
        String[] bulkTableColName = { "MEMBER_OF", "MANAGER", "OU_NAME", "CONTAINER_NAME" };
        for (int i = 0; i < baseTableName.length; i++) {
            String cri = bulkTableName[i] + ".OBJECT_GUID="
                    + baseTableName[i] + ".OBJECT_GUID";
            // Creation details hold the container's GUID in CONTAINER_GUID, so the join uses that
            // column instead of OBJECT_GUID.
            if (bulkTableName[i].equalsIgnoreCase("FcBulkObjectCreationDetails")) {
                cri = bulkTableName[i] + ".CONTAINER_GUID=" + baseTableName[i] + ".OBJECT_GUID";
            }
            updateObjectGUIDToLayoutVals(bulkTableName[i], baseTableName[i],
                    new String[] { bulkTableColName[i]  }, new String[] { "DISTINGUISHED_NAME" }, cri);
        }
    }

    /**
     *
     * <code>updateObjectGUIDToBulkUserVals</code> method is used here to update the Object GUID in corresponding layout
     * table using Base table
     *
     * @param baseTableName  - baseTableName represents the base table name and used to filter the data in layout tables
     *
     * @param tableName - tableName parameter represents the name of the table which needs to be updated using base table
     *
     * @param columnName - columnName represents the column holding the DN in the table to be updated
     *
     */
    public static void updateObjectGUIDToBulkUserVals(String baseTableName,
            String tableName, String columnName) {
        Connection conn=null;
        Statement stat=null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            stat = conn.createStatement();
            String[] columns = { "OBJECT_GUID" };
            QueryGenerator qGen = QueryGeneratorFactory.getInstance()
                    .getQueryGenerator(Boolean.TRUE);

            // The criterion deliberately ends with "in "; each batch appends its parenthesised id
            // list, giving for example "... OBJECT_INDEX_ID in (5,9)".
            String cri = baseTableName + ".DISTINGUISHED_NAME=" + tableName + "." + columnName
                    + " and " + tableName + ".OBJECT_INDEX_ID in ";
            // A null result, meaning the query failed, makes isEmpty throw; the catch below prints
            // the error and nothing is updated.
            DataObject dataObj = getIndexIdsForWorkFlowRequestStatus();
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("FcBulkObjectIndexDetails");
                int i = 0;
                String indexStr = "";
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long objectIndexId = (Long) r.get("OBJECT_INDEX_ID");
                    if(i == 0)
                    {
                        indexStr = indexStr + Long.toString(objectIndexId);
                    }
                    else
                    {
                        indexStr = indexStr + "," + Long.toString(objectIndexId);
                    }
                    i++;
                    // Update in batches of 100 index ids
                    if (i == 100) {
                        String indexCri = cri + "(" + indexStr + ")";
                        logg.log(Level.INFO,"object index count" + i);
                        // Sets OBJECT_GUID of tableName from baseTableName for rows matching both
                        // the DN equality and the current id batch.
                        String updateQuery = qGen.getUpdateQuery(tableName,
                                baseTableName, Arrays.asList(columns), indexCri, null, new ArrayList<>());
                        logg.log(Level.INFO,"updateObjectGUIDToLayoutVals updateQuery: " + updateQuery);
                        stat.executeUpdate(updateQuery);
                        logg.log(Level.INFO,"Executed bulk table query.");
                        i  = 0;
                        indexStr = "";
                    }
                }
                if (i != 0) {
                    String indexCri = cri + "(" + indexStr + ")";
                    logg.log(Level.INFO,"object index count" + i);
                    String updateQuery = qGen.getUpdateQuery(tableName, baseTableName, Arrays.asList(columns),
                            indexCri, null, new ArrayList<>());
                    logg.log(Level.INFO,"updateObjectGUIDToLayoutVals updateQuery: " + updateQuery);
                    stat.executeUpdate(updateQuery);
                    logg.log(Level.INFO,"Executed bulk table query.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            DBUtil.closeStmtAndConnection(stat, conn);
        }
    }

    /**
     *
     * <code>getIndexIdsForWorkFlowRequestStatus</code> method is used here to get all the object index id to update in base table
     *
     *
     * @return DataObject, or null if the query fails
     *
     */
    public static DataObject getIndexIdsForWorkFlowRequestStatus()  {
        String indexStr = "";
        try{
        // Follows a request through its monitor, task set, task and CSV import result to the bulk
        // creation rows and their per-object index rows.
        Table baseTable = Table.getTable("ADSMRequests");
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
        query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
        query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
        query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"));
        query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult", "USER_CREATION_ID"));
        query.addSelectColumn(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"));
        query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"));
        query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"));
        query.addSelectColumn(Column.getColumn("ADSMRequests", "STATUS"));
        query.addSelectColumn(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"));
        query.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 2));
        query.addJoin(new Join(
                "ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet",
                new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, 2));
        query.addJoin(new Join(
                "ADSMReqMonitorTaskSet", "ADSMReqMonitorTask",
                new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" }, 2));
        query.addJoin(new Join(
                "ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult",
                new String[] { "REQ_MONITOR_TASK_ID" }, new String[] { "REQ_MONITOR_TASK_ID" }, 2));
        // The CSV import result links to creation details through USER_CREATION_ID =
        // OBJECT_CREATION_ID, so only bulk objects created by these tasks are returned.
        query.addJoin(new Join(
                "ReqMonitorTaskCSVImportResult",
                "FcBulkObjectCreationDetails", new String[] { "USER_CREATION_ID" },
                new String[] { "OBJECT_CREATION_ID" }, 2));
        query.addJoin(new Join("FcBulkObjectCreationDetails",
            "FcBulkObjectIndexDetails", new String[] { "OBJECT_CREATION_ID" },
            new String[] { "OBJECT_CREATION_ID" }, 2));
        // Only requests whose STATUS and WORKFLOW_STATUS pass these two criteria contribute ids.
        Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "STATUS"), 1, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"), 4, 7));
        query.setCriteria(criteria);
        // The returned DataObject holds rows per table. Callers read OBJECT_INDEX_ID from
        // FcBulkObjectIndexDetails rows or OBJECT_CREATION_ID from FcBulkObjectCreationDetails
        // rows.
        DataObject dataobj = CommonUtil.getPersistence().get(query);
        return dataobj;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Callers call isEmpty on the result without a null check, so this null surfaces there
            // as an exception caught by their own handlers.
            return null;
        }
    }

    /**
     * <code>updateManagerandContainerBulkVals</code> method is used here to copy the manager and container values
     * from FcBulkUserSingleVals into their bulk vals tables and update the sequence state of those tables
     *
     *
     * @throws Exception
     */
    public static void updateManagerandContainerBulkVals() throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection connection = relapi.getConnection();
        Statement stmt = connection.createStatement();
        ResultSet rs = null;
        try {
            System.out.println("Before Execution first query:: "+System.currentTimeMillis());
            // Copies the rows that have an OU_NAME into the container table, keeping their
            // UNIQUE_ID, OBJECT_INDEX_ID and OBJECT_INDEX_TYPE unchanged.
            String query = "INSERT INTO FcBulkUserSelectContainerVals (UNIQUE_ID,OBJECT_INDEX_ID, OBJECT_INDEX_TYPE, OU_NAME) SELECT UNIQUE_ID,OBJECT_INDEX_ID,OBJECT_INDEX_TYPE,OU_NAME FROM FcBulkUserSingleVals WHERE OU_NAME IS NOT NULL ";
            int ret = stmt.executeUpdate(query);
            System.out.println("after Execution first query :: "+System.currentTimeMillis());
            // executeUpdate returns the number of inserted rows; zero only suppresses the message.
            if(ret != 0) {
                System.out.println("FcBulkUserSelectContainerVals table updated successfully");
            }
            System.out.println("Befroe Execution second query:: "+System.currentTimeMillis());
            // Same copy for rows that have a MANAGER value. A row with both values lands in both
            // tables under the same UNIQUE_ID.
            query = "INSERT INTO FcBulkUserManagerVals (UNIQUE_ID,OBJECT_INDEX_ID, OBJECT_INDEX_TYPE, MANAGER) SELECT UNIQUE_ID,OBJECT_INDEX_ID,OBJECT_INDEX_TYPE,MANAGER FROM FcBulkUserSingleVals WHERE MANAGER IS NOT NULL";
            ret = stmt.executeUpdate(query);
            System.out.println("after Execution second query:: "+System.currentTimeMillis());
            if(ret != 0) {
                System.out.println("FcBulkUserManagerVals table updated successfully");
            }
            // Collects one SEQGENSTATE row per table, recording the highest copied UNIQUE_ID as
            // CURRENTBATCHEND for the sequence named "<table>.UNIQUE_ID".
            DataObject d = new WritableDataObject();
            query = "SELECT MAX(UNIQUE_ID) FROM FcBulkUserSelectContainerVals";
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                // An aggregate MAX with no GROUP BY always returns one row. On an empty table its
                // value is SQL NULL, which getLong reads as 0.
                Long id = rs.getLong(1);
                System.out.println("Max count in FcBulkUserSelectContainerVals :: " + id);
                Row row = new Row("SEQGENSTATE");
                row.set("SEQNAME", "FcBulkUserSelectContainerVals.UNIQUE_ID");
                row.set("CURRENTBATCHEND", id);
                d.addRow(row);
            }
            query = "SELECT MAX(UNIQUE_ID) FROM FcBulkUserManagerVals";
            rs = stmt.executeQuery(query);
            if (rs.next()) {
                Long id = rs.getLong(1);
                System.out.println("Max count in fcbulkusermanagervals"+id);
                Row row = new Row("SEQGENSTATE");
                row.set("SEQNAME", "FcBulkUserManagerVals.UNIQUE_ID");
                row.set("CURRENTBATCHEND", id);
                d.addRow(row);
            }
            if (d != null) {
                // Both SELECT MAX queries always yield a row, so d holds two rows when it is
                // added.
                DataAccess.add(d);
            }
        } catch(Exception e) {
            // Unlike the other methods here, failures reach the caller, which must handle them;
            // the finally block still closes the resources.
            throw e;
        } finally {
            // Closes the statement and connection first, then the result set in its own try, so a
            // failure while closing the result set is only printed.
            DBUtil.closeStmtAndConnection(stmt, connection);
            try {
                if(rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     *
     * <code>updateDNForDelegatedOUs</code> method is used to update the DNs in delegated OU.
     *
     */
    public static void updateDNForDelegatedOUs() {
        try {
            // Both OU mappings take the DN of the OU with the same OBJECT_GUID from ADSMOUDetails.
            String[] updateTableName = { "ADMPUsersOUMapping", "ADMPGroupsOUMapping" };
            String[] columnName = new String[] { "DISTINGUISHED_NAME" };

            for (String tableName : updateTableName) {
                String cri = tableName
                        + ".OBJECT_GUID=ADSMOUDetails.OBJECT_GUID";
                // The users mapping stores the OU's DN in OU_DISTINGUISHED_NAME, while the groups
                // mapping uses DISTINGUISHED_NAME, so the target column differs by table.
                if (tableName.equalsIgnoreCase("ADMPUsersOUMapping")) {
                    updateObjectGUIDToLayoutVals(tableName,
                            "ADSMOUDetails", new String[] { "OU_DISTINGUISHED_NAME"}, columnName, cri);
                }
                else {
                    updateObjectGUIDToLayoutVals(tableName,
                            "ADSMOUDetails", columnName, columnName, cri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
