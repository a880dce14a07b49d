/*
 * Builds, drops and recreates database tables for queue processing, mostly temporary copies of
 * existing tables whose names end with a registration ID. The builders read a source table's
 * metadata through MetaDataUtil and copy each chosen column's name, description, data type, length
 * and (usually) nullability into a new TableDefinition. Each then hands that definition to
 * DynamicTableUtil, asking for MyISAM storage. Some variants add a generated integer key, or extra
 * indexes and column changes when the configured database is MySQL. The class also caches the file
 * encoding and field delimiter that the query generator reports for bulk file loading.
 */
package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class QueueUtil {
    /**
     * Filled once when the class loads, by asking the query generator for its field delimiter. The
     * QueryGeneratorFactory must therefore be usable before any member of this class is touched.
     * If the lookup throws, class initialisation fails.
     */
    public static String COPY_FILE_TO_DB_DELIMITER = getDBSpecificDelimiter();
    /**
     * Starts null and holds the first non-null encoding that getFileEncoding obtains, so later
     * calls skip the query generator.
     */
    private static String fileEncoding = null;

    /**
     * Joins the table name and the registration ID with an underscore, then cuts the result to at
     * most 50 characters. For example, "USERS" with ID 42 gives "USERS_42". With long names the
     * cut can remove the ID suffix, so two IDs may map to the same name.
     */
    public static String getTempTableName(String tableName, Long registrationID) {
        String name = tableName + "_" + registrationID.toString();
        if (name.length() > 50) {
            name = name.substring(0, 50);
        }
        return name;
    }

    public static void dropTempTable(String tableName) {
        DynamicTableUtil.dropDynamicTable(tableName);
    }

    /**
     * Checks for the table first, so a name that was never created or was already dropped does not
     * reach dropDynamicTable.
     */
    public static void checkAndDropTempTable(String tableName) {
        if (DynamicTableUtil.isTableExists(tableName)) {
            DynamicTableUtil.dropDynamicTable(tableName);
        }

    }

    /**
     * Creates a temp table whose key is a new non-null INTEGER column named "TEMP_ID" plus the
     * registration ID, followed by copies of the listed source columns in list order. Every name
     * in columns must exist in the source table; otherwise getColumnDefinitionByName yields
     * nothing to copy from. Returns the name built by getTempTableName.
     */
    public static String createTempTableWithID(String tableName, Long registrationID, List<String> columns) throws Exception {

        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        TableDefinition tempTableDef = new TableDefinition();
        String tempTableName = getTempTableName(tableName, registrationID);
        tempTableDef.setTableName(tempTableName);

        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName("TEMP_ID" + registrationID.toString());

        // The key column is added before the copied columns so it comes first in the definition.
        // Its name must match the name given to pkDef further down.
        ColumnDefinition tempPKColDef = new ColumnDefinition();
        tempPKColDef.setColumnName("TEMP_ID" + registrationID.toString());
        tempPKColDef.setDataType("INTEGER");
        tempPKColDef.setNullable(false);
        tempTableDef.addColumnDefinition(tempPKColDef);

        for (int i = 0; i < columns.size(); i++) {

            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
            ColumnDefinition tempColDef = new ColumnDefinition();
            tempColDef.setColumnName(colDef.getColumnName());
            tempColDef.setDescription(colDef.getDescription());
            tempColDef.setDataType(colDef.getDataType());
            tempColDef.setMaxLength(colDef.getMaxLength());
            tempColDef.setNullable(colDef.isNullable());
            tempTableDef.addColumnDefinition(tempColDef);
        }

        pkDef.addColumnName("TEMP_ID" + registrationID.toString());
        pkDef.setTableName(tempTableName);
        tempTableDef.setPrimaryKey(pkDef);
        tempTableDef.setModuleName("adsm");

        DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");

        return tempTableName;

    }

    /**
     * Shorthand for the five-argument form: no explicit key column and nullability copied from the
     * source.
     */
    public static void createTempTable(String tableName, Long registrationID, List<String> columns) throws Exception {
        createTempTable(tableName, registrationID, columns, null, false);
    }

    /**
     * Drops any temp table of the same derived name first, so each call starts from a fresh table
     * rather than failing on an existing one. The key is chosen in one of two ways. If
     * primaryColumn is given, it is the only key column, matched case-insensitively. Otherwise,
     * every listed column that belongs to the source's primary key joins the key, in list order.
     * Key columns left out of the list are left out of the key too.
     */
    public static void createTempTable(String tableName, Long registrationID, List<String> columns, String primaryColumn, boolean excludeConstraints) throws Exception {
        String tempTableName = getTempTableName(tableName, registrationID);
        TableDefinition t1 = MetaDataUtil.getTableDefinitionByName(tempTableName);
        if (t1 != null) {
            dropTempTable(tempTableName);
        }
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        TableDefinition tempTableDef = new TableDefinition();
        tempTableDef.setTableName(tempTableName);
        PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
        List<String> primaryColumns = primaryKeyDef.getColumnList();
        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName(primaryKeyDef.getName() + registrationID.toString());
        for (int i = 0; i < columns.size(); i++) {
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
            ColumnDefinition tempColDef = new ColumnDefinition();
            String columnName = colDef.getColumnName();
            tempColDef.setColumnName(colDef.getColumnName());
            tempColDef.setDescription(colDef.getDescription());
            tempColDef.setDataType(colDef.getDataType());
            tempColDef.setMaxLength(colDef.getMaxLength());
            // When excludeConstraints is true, nullability is not copied and stays at the
            // ColumnDefinition default. This loosens the copy's null rules relative to the source.
            if (!excludeConstraints) {
                tempColDef.setNullable(colDef.isNullable());
            }
            tempTableDef.addColumnDefinition(tempColDef);
            if (primaryColumn != null) {
                // The name added to the key is the caller's spelling, not the column's. For
                // example, "objectid" would match a column named OBJECTID and be added as
                // "objectid".
                if (primaryColumn.equalsIgnoreCase(columnName)) {
                    pkDef.addColumnName(primaryColumn);
                }
            } else if (primaryColumns.contains(columnName)) {
                pkDef.addColumnName(columnName);
            }
        }
        pkDef.setTableName(tempTableName);
        tempTableDef.setPrimaryKey(pkDef);
        tempTableDef.setModuleName("adsm");

        DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");

    }

    /**
     * Merges columns from several source tables, mapped in the Properties from table name to
     * column list, into one temp table named from newTableName and the registration ID. Properties
     * is a Hashtable, so tables are visited in no fixed order. Each value must be a List of column
     * names, since the value is cast to one.
     */
    public static String createTempTable(Properties tableNameVsColumns, Long registrationID, String newTableName) throws Exception {

        String tempTableName = getTempTableName(newTableName, registrationID);
        TableDefinition tempTableDef = new TableDefinition();
        tempTableDef.setTableName(tempTableName);

        // For every source table, a key definition is built from its primary-key columns in the
        // list and set on the temp definition. Each pass replaces the key set by the pass before.
        for (Enumeration enumCol = tableNameVsColumns.keys(); enumCol.hasMoreElements();) {
            String tabName = (String) enumCol.nextElement();
            List<String> columns = (List) tableNameVsColumns.get(tabName);
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tabName);

            PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
            List<String> primaryColumns = primaryKeyDef.getColumnList();
            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(primaryKeyDef.getName() + registrationID.toString());

            for (int i = 0; i < columns.size(); i++) {

                ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
                ColumnDefinition tempColDef = new ColumnDefinition();
                tempColDef.setColumnName(colDef.getColumnName());
                tempColDef.setDescription(colDef.getDescription());
                tempColDef.setDataType(colDef.getDataType());
                tempColDef.setMaxLength(colDef.getMaxLength());
                tempColDef.setNullable(colDef.isNullable());
                tempTableDef.addColumnDefinition(tempColDef);

                String columnName = colDef.getColumnName();
                if (primaryColumns.contains(columnName)) {
                    pkDef.addColumnName(columnName);
                }
            }
            pkDef.setTableName(tempTableName);
            tempTableDef.setPrimaryKey(pkDef);
            tempTableDef.setModuleName("adsm");
        }
        DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");

        return tempTableName;

    }

    /**
     * Produces the same layout as createTempTableWithID: a non-null INTEGER "TEMP_ID<id>" key plus
     * the listed columns with their source nullability.
     */
    public static String createTempTableWithNullCols(String tableName, Long registrationID, List<String> columns) throws Exception {

        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        TableDefinition tempTableDef = new TableDefinition();
        String tempTableName = getTempTableName(tableName, registrationID);
        tempTableDef.setTableName(tempTableName);

        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName("TEMP_ID" + registrationID.toString());

        ColumnDefinition tempPKColDef = new ColumnDefinition();
        tempPKColDef.setColumnName("TEMP_ID" + registrationID.toString());
        tempPKColDef.setDataType("INTEGER");
        tempPKColDef.setNullable(false);
        tempTableDef.addColumnDefinition(tempPKColDef);

        for (int i = 0; i < columns.size(); i++) {

            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
            ColumnDefinition tempColDef = new ColumnDefinition();
            tempColDef.setColumnName(colDef.getColumnName());
            tempColDef.setDescription(colDef.getDescription());
            tempColDef.setDataType(colDef.getDataType());
            tempColDef.setMaxLength(colDef.getMaxLength());
            tempColDef.setNullable(colDef.isNullable());
            tempTableDef.addColumnDefinition(tempColDef);
        }

        pkDef.addColumnName("TEMP_ID" + registrationID.toString());
        pkDef.setTableName(tempTableName);
        tempTableDef.setPrimaryKey(pkDef);
        tempTableDef.setModuleName("adsm");

        DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");

        return tempTableName;

    }

    /**
     * Like createTempTableWithID, but the key column is named "TEMP_ID_" plus the ID (with an
     * underscore). It is also given a unique-value generator, so inserts can have key values
     * assigned by that generator.
     */
    public static String createTempTableWithUVHID(String tableName, Long registrationID, List<String> columns) throws Exception {

        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        TableDefinition tempTableDef = new TableDefinition();
        String tempTableName = getTempTableName(tableName, registrationID);
        tempTableDef.setTableName(tempTableName);

        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName("TEMP_ID_" + registrationID);

        ColumnDefinition tempPKColDef = new ColumnDefinition();
        tempPKColDef.setColumnName("TEMP_ID_" + registrationID);
        tempPKColDef.setDataType("INTEGER");
        // The generator name is the temp table name followed by ".LAYOUT_ID". Two temp tables
        // whose names are cut to the same 50 characters would therefore share a generator name.
        UniqueValueGeneration generator = new UniqueValueGeneration();
        generator.setGeneratorName(tempTableName + ".LAYOUT_ID");
        tempPKColDef.setUniqueValueGeneration(generator);
        tempPKColDef.setNullable(false);
        tempTableDef.addColumnDefinition(tempPKColDef);

        for (int i = 0; i < columns.size(); i++) {

            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
            ColumnDefinition tempColDef = new ColumnDefinition();
            tempColDef.setColumnName(colDef.getColumnName());
            tempColDef.setDescription(colDef.getDescription());
            tempColDef.setDataType(colDef.getDataType());
            tempColDef.setMaxLength(colDef.getMaxLength());
            tempColDef.setNullable(colDef.isNullable());
            tempTableDef.addColumnDefinition(tempColDef);
        }

        pkDef.addColumnName("TEMP_ID_" + registrationID);
        pkDef.setTableName(tempTableName);
        tempTableDef.setPrimaryKey(pkDef);
        tempTableDef.setModuleName("adsm");

        DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");

        return tempTableName;

    }

    /**
     * Copies every column of the source table into a table with the caller's exact name, keeping
     * the source's primary-key columns as the key. Any exception, including a missing source table
     * or an unset DBName setting, is printed and swallowed, so callers get no sign of failure.
     * This variant does not check for or drop an existing table of that name.
     */
    public static void createTempTable(String tableName, String tempTableName, Long registrationID) {

        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            TableDefinition tempTableDef = new TableDefinition();
            tempTableDef.setTableName(tempTableName);

            PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
            List<String> primaryColumns = primaryKeyDef.getColumnList();
            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(primaryKeyDef.getName() + registrationID.toString());

            List<ColumnDefinition> columns = tableDef.getColumnList();

            for (ColumnDefinition colDef : columns) {
                ColumnDefinition tempColDef = new ColumnDefinition();
                tempColDef.setColumnName(colDef.getColumnName());
                tempColDef.setDescription(colDef.getDescription());
                tempColDef.setDataType(colDef.getDataType());
                tempColDef.setMaxLength(colDef.getMaxLength());
                tempColDef.setNullable(colDef.isNullable());
                tempTableDef.addColumnDefinition(tempColDef);

                String columnName = colDef.getColumnName();
                if (primaryColumns.contains(columnName)) {
                    pkDef.addColumnName(columnName);
                }
            }
            pkDef.setTableName(tempTableName);
            tempTableDef.setPrimaryKey(pkDef);
            tempTableDef.setModuleName("adsm");

            // i numbers the temp indexes and must keep counting past the OBJECT_GUID index,
            // because the DISPLAY_MEMBERS index added after creation takes the next number. For
            // example, a source with two indexes gives _Idx1 and _Idx2, OBJECT_GUID gets _Idx3,
            // and DISPLAY_MEMBERS gets _Idx4.
            int i = 1;
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            if (dbServerName.equalsIgnoreCase("mysql")) {
                List<IndexDefinition> indexes = tableDef.getIndexes();
                // Only the first column of each source index is carried over, so a multi-column
                // source index becomes a single-column index on the copy.
                for (IndexDefinition index : indexes) {
                    IndexDefinition tempIndex = new IndexDefinition();
                    tempIndex.setName(tempTableName + "_Idx" + Integer.toString(i));
                    tempIndex.addColumn(index.getColumns().get(0));
                    tempTableDef.addIndex(tempIndex);
                    i++;
                }
                // Assumes the source table has an OBJECT_GUID column. The later ALTER statements
                // also assume DISPLAY_MEMBERS and GROUP_MEMBER_OBJECTGUID exist.
                IndexDefinition tempIndex = new IndexDefinition();
                tempIndex.setName(tempTableName + "_Idx" + Integer.toString(i));
                tempIndex.addColumn("OBJECT_GUID");
                tempTableDef.addIndex(tempIndex);
                i++;
            }

            DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");

            // These steps run after creation because they go through raw SQL, not the table
            // definition. The DISPLAY_MEMBERS index covers only the first 250 characters of that
            // column, and the two GUID columns are switched to VARBINARY(50).
            if (dbServerName.equalsIgnoreCase("mysql")) {
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String indexQuery = queryGen.getAddIndexQuery(tempTableName, tempTableName + "_Idx" + Integer.toString(i), "DISPLAY_MEMBERS", 250);
                DBUtil.executeQuery(indexQuery);

                String query = "ALTER TABLE " + tempTableName + " MODIFY OBJECT_GUID VARBINARY(50)";
                DBUtil.executeQuery(query);
                query = "ALTER TABLE " + tempTableName + " MODIFY GROUP_MEMBER_OBJECTGUID VARBINARY(50)";
                DBUtil.executeQuery(query);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads the index list from the table's metadata and drops every index in a single ALTER. The
     * table's actual indexes are not consulted, so only indexes known to the metadata are removed.
     * Errors are printed, not thrown.
     */
    public static void deleteTempTableIndexes(String tableName) {
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            List<IndexDefinition> indexes = tableDef.getIndexes();
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            for (IndexDefinition index : indexes) {
                String indexName = index.getName();
                atq.dropIndex(indexName);
            }

            DataAccess.alterTable(atq);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * The definition is fetched before the drop because it is needed to recreate the table
     * afterwards. The net effect is an empty table with the same structure. If the drop succeeds
     * but the create fails, the exception is only printed and the table stays missing.
     */
    public static void dropAndCreateTable(String tableName) {

        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            CommonUtil.getPersistence().dropTable(tableName);
            DynamicTableUtil.createDynamicTable(tableDef);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Does nothing when metadata already knows the table. Otherwise it parses the data dictionary
     * file under the "server.dir" system property at conf/adsm/data-dictionary.xml and creates the
     * table from the definition found there. A table absent from that file leaves tableDef null
     * for the create call. Any failure is printed.
     */
    public static void checkAndCreateTable(String tableName) {
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (tableDefinition != null) {
                return;
            }
            URL url = new File(System.getProperty("server.dir") + "/conf/adsm/data-dictionary.xml").toURL();
            DataDictionary ddObj = DataDictionaryParser.getDataDictionary(url);
            TableDefinition tableDef = ddObj.getTableDefinitionByName(tableName);

            DynamicTableUtil.createDynamicTable(tableDef);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the three-argument form, this one returns at once if a table named tempTableName is
     * already known to metadata, so an existing copy is kept as it is. The key is named
     * tempTableName plus "_PK". The MySQL-only indexes and column changes follow the same
     * numbering described above.
     */
    public static void createTempTable(String tableName, String tempTableName) {
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
            if (tableDef != null) {
                return;
            }
            tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            TableDefinition tempTableDef = new TableDefinition();
            tempTableDef.setTableName(tempTableName);
            PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
            List<String> primaryColumns = primaryKeyDef.getColumnList();

            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(tempTableName + "_PK");

            List<ColumnDefinition> columns = tableDef.getColumnList();

            for (ColumnDefinition colDef : columns) {
                ColumnDefinition tempColDef = new ColumnDefinition();
                tempColDef.setColumnName(colDef.getColumnName());
                tempColDef.setDescription(colDef.getDescription());
                tempColDef.setDataType(colDef.getDataType());
                tempColDef.setMaxLength(colDef.getMaxLength());
                tempColDef.setNullable(colDef.isNullable());
                tempTableDef.addColumnDefinition(tempColDef);

                String columnName = colDef.getColumnName();
                if (primaryColumns.contains(columnName)) {
                    pkDef.addColumnName(columnName);
                }
            }
            // When the database is not MySQL, i stays at 1 and is never read, because both MySQL
            // blocks are skipped.
            int i = 1;
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            if (dbServerName.equalsIgnoreCase("mysql")) {
                List<IndexDefinition> indexes = tableDef.getIndexes();
                for (IndexDefinition index : indexes) {
                    IndexDefinition tempIndex = new IndexDefinition();
                    tempIndex.setName(tempTableName + "_Idx" + Integer.toString(i));
                    tempIndex.addColumn(index.getColumns().get(0));
                    tempTableDef.addIndex(tempIndex);
                    i++;
                }
                IndexDefinition tempIndex = new IndexDefinition();
                tempIndex.setName(tempTableName + "_Idx" + Integer.toString(i));
                tempIndex.addColumn("OBJECT_GUID");
                tempTableDef.addIndex(tempIndex);
                i++;
            }

            pkDef.setTableName(tempTableName);
            tempTableDef.setPrimaryKey(pkDef);
            tempTableDef.setModuleName("adsm");
            DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");
            if (dbServerName.equalsIgnoreCase("mysql")) {
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String indexQuery = queryGen.getAddIndexQuery(tempTableName, tempTableName + "_Idx" + Integer.toString(i), "DISPLAY_MEMBERS", 250);
                DBUtil.executeQuery(indexQuery);

                String query = "ALTER TABLE " + tempTableName + " MODIFY OBJECT_GUID VARBINARY(50)";
                DBUtil.executeQuery(query);
                query = "ALTER TABLE " + tempTableName + " MODIFY GROUP_MEMBER_OBJECTGUID VARBINARY(50)";
                DBUtil.executeQuery(query);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a table from columns of several source tables, passed as a Hashtable of table name to
     * ArrayList of column names. A leading UNIQUE_ID BIGINT column is added first and made the
     * sole primary key, named tableName plus "_pk". Unlike the other builders, it uses tableName
     * as given, with no registration suffix.
     */
    public static void createMDCTempTable(String tableName, Hashtable columns) throws Exception {
        TableDefinition tempTableDef = new TableDefinition();
        tempTableDef.setTableName(tableName);
        ColumnDefinition guidcol = null;
        ColumnDefinition tempColDef = new ColumnDefinition();
        tempColDef.setColumnName("UNIQUE_ID");
        tempColDef.setDataType("BIGINT");
        tempColDef.setMaxLength(50);
        tempColDef.setNullable(true);
        tempTableDef.addColumnDefinition(tempColDef);

        Enumeration e = columns.keys();
        while (e.hasMoreElements()) {
            String tn = (String) e.nextElement();
            ArrayList cols = (ArrayList) columns.get(tn);
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tn);

            // A null column list for a table is skipped. A column name already added from another
            // table is not added again, so the first table enumerated decides that column's type
            // and length. Hashtable enumeration order is not fixed.
            for (int i = 0; (cols != null && i < cols.size()); i++) {
                String colName = (String) cols.get(i);
                // getColumnNames may return null before any column is registered. The empty list
                // stands in so contains can be called.
                List existCol = tempTableDef.getColumnNames();
                if (existCol == null) {
                    existCol = new ArrayList();
                }
                if (!existCol.contains(colName)) {
                    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
                    tempColDef = new ColumnDefinition();
                    tempColDef.setColumnName(colDef.getColumnName());
                    tempColDef.setDescription(colDef.getDescription());
                    tempColDef.setDataType(colDef.getDataType());
                    tempColDef.setMaxLength(colDef.getMaxLength());
                    tempColDef.setNullable(colDef.isNullable());
                    tempTableDef.addColumnDefinition(tempColDef);
                }
            }
        }


        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName(tableName + "_pk");
        pkDef.addColumnName("UNIQUE_ID");
        pkDef.setTableName(tableName);
        tempTableDef.setPrimaryKey(pkDef);
        tempTableDef.setModuleName("adsm");

        DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");

    }

    /**
     * Caches the query generator's file encoding after the first non-null answer. A null answer is
     * not cached, so the generator is asked again on the next call.
     */
    public static String getFileEncoding() {
        if (fileEncoding != null) {
            return fileEncoding;
        }
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        fileEncoding = queryGen.getFileEncoding();
        return fileEncoding;
    }

    /**
     * Used only to fill COPY_FILE_TO_DB_DELIMITER during class loading, so it runs once per class
     * load.
     */
    private static String getDBSpecificDelimiter() {
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        return queryGen.getFieldDelimiter();
    }
}
