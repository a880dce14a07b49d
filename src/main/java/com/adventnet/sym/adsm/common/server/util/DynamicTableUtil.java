/*
 * Builds and drops database tables whose names are chosen at run time, using the persistence
 * layer's metadata classes. Each builder puts a TableDefinition together column by column, adds a
 * primary key named after the table and sometimes indexes, and passes it to createDynamicTable.
 * createDynamicTable does the create while holding one shared static lock. Existence checks, drops
 * and creates all synchronize on that lock, while building definitions and any work after the
 * create run outside it. Builders report success as a boolean and print and swallow any exception,
 * while the two createDynamicTable overloads let exceptions reach the caller.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;

/**
 * All members are static and table names come from callers, so each builder can create any number
 * of tables of one layout under different names.
 */
public class DynamicTableUtil {
    /**
     * Monitor for the synchronized blocks in isTableExists, dropDynamicTable and both
     * createDynamicTable overloads; it holds no data and only orders those metadata calls against
     * one another.
     */
    private static Object obj;
    
    static {
        // Set when the class loads, before any static method can run, so every synchronized block
        // locks the same non-null object.
        DynamicTableUtil.obj = new Object();
    }
    
    /**
     * Looks up the table's definition in the metadata layer and answers false only when that
     * lookup returns null. Example: for a name never created the lookup returns null and the
     * result is false; for a table made through createDynamicTable it is true.
     */
    public static boolean isTableExists(final String tableName) {
        // Starts as true, so a MetaDataException leaves the answer at true: a failed lookup is
        // reported as an existing table.
        Boolean isExists = true;
        // Held around the lookup so it is ordered against creates and drops made through this
        // class.
        synchronized (DynamicTableUtil.obj) {
            try {
                final TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                if (tableDefinition == null) {
                    isExists = false;
                }
            }
            catch (MetaDataException e) {
                // Printed and not rethrown, so the caller cannot tell a failed lookup from a found
                // table.
                e.printStackTrace();
            }
        }
        return isExists;
    }

    
    /**
     * Drops the named table through the persistence layer while holding the shared lock, so it
     * cannot interleave with a create or existence check made through this class.
     */
    public static void dropDynamicTable(final String tableName) {
        synchronized (DynamicTableUtil.obj) {
            try {
                CommonUtil.getPersistence().dropTable(tableName);
            }
            catch (Exception e) {
                // Any failure is only printed and the method returns normally either way; a caller
                // that needs the outcome has to check with isTableExists afterwards.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Creates the table with the fixed first argument "adsm" while holding the lock, and unlike
     * the builders lets exceptions propagate. Every builder in this class goes through this
     * overload.
     */
    public static void createDynamicTable(final TableDefinition tableDef) throws Exception {
        synchronized (DynamicTableUtil.obj) {
            CommonUtil.getPersistence().createTable("adsm", tableDef);
        }
    }
    
    /**
     * Like the overload above, but goes through DataAccess and passes createTableOptions along
     * with the definition; none of the builders in this class call it.
     */
    public static void createDynamicTable(final TableDefinition tableDef, final String createTableOptions) throws Exception {
        synchronized (DynamicTableUtil.obj) {
            DataAccess.createTable("adsm", tableDef, createTableOptions);
        }
    }
    
    /**
     * Builds the five columns REPORT_GENERATION_ID, FOLDER_NAME, FOLDER_PATH, ERROR_CODE and
     * UNIQUE_ID, creates the table, then changes UNIQUE_ID to auto-increment. Unlike
     * createFolderPermissionsTable it does not look for an existing table first.
     */
    public static boolean createModifyResultTable(final String resultTableName) {
        try {
            // A new definition is built on every call and nothing is cached, so nothing carries
            // over from one table name to the next.
            final TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(resultTableName);
            ColumnDefinition coldef = new ColumnDefinition();
            coldef.setColumnName("REPORT_GENERATION_ID");
            coldef.setDescription("Folder Generation ID");
            coldef.setDataType("BIGINT");
            // The default of 0 lets rows that omit a generation id still meet the non-null rule
            // set next.
            coldef.setDefaultValue(0L);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_NAME");
            coldef.setDescription("Generated Folder Path");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(255);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_PATH");
            coldef.setDescription("Generated Folder Path");
            coldef.setDataType("CHAR");
            // This table allows 2500 characters of path, while the share and folder result tables
            // below allow 2000.
            coldef.setMaxLength(2500);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("ERROR_CODE");
            coldef.setDescription("Error Code");
            coldef.setDataType("BIGINT");
            coldef.setDefaultValue(0L);
            // ERROR_CODE has no setNullable call, unlike the other columns here, so its
            // nullability is whatever ColumnDefinition starts with; its default is 0.
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("UNIQUE_ID");
            coldef.setDescription("UniquenID for folder generation");
            coldef.setDataType("BIGINT");
            coldef.setNullable(false);
            // No UniqueValueGeneration is set here; the values come from the auto-increment change
            // made after the table exists.
            coldef.setUnique(true);
            tableDef.addColumnDefinition(coldef);
            final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            // The key name comes from the table name, e.g. table MODRES_7 gives MODRES_7_PK, so
            // each dynamic table gets its own constraint name.
            pkDef.setName(resultTableName + "_PK");
            pkDef.addColumnName("UNIQUE_ID");
            pkDef.setTableName(resultTableName);
            tableDef.setPrimaryKey(pkDef);
            // The definition has to be complete before this call; the lock is held only for the
            // create itself, not while building the definition or during the alter step below.
            createDynamicTable(tableDef);
            final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // Comes after creation because the column must exist before it can be altered. If this
            // throws, the table created just above remains and the method returns false.
            queryGen.alterColumnToAutoIncrement(resultTableName, "UNIQUE_ID");
            return true;
        }
        catch (Exception e) {
            // Any exception from building, creating or altering ends here, so the caller sees only
            // false.
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Follows the pattern of createModifyResultTable with six columns: FOLDER_GENID in place of
     * REPORT_GENERATION_ID, FOLDER_PATH capped at 2000, FOLDER_TYPE and LOCAL_PATH added, and no
     * ERROR_CODE. UNIQUE_ID is again made auto-increment after creation.
     */
    public static boolean createShareResultTable(final String resultTableName) {
        try {
            final TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(resultTableName);
            ColumnDefinition coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_GENID");
            coldef.setDescription("Folder Generation ID");
            coldef.setDataType("BIGINT");
            coldef.setDefaultValue(0L);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_NAME");
            coldef.setDescription("Generated Folder Path");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(255);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_PATH");
            coldef.setDescription("Generated Folder Path");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(2000);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_TYPE");
            coldef.setDescription("SHARE or FOLDER or FILE");
            coldef.setDataType("CHAR");
            // No length is set on FOLDER_TYPE here, so its size comes from ColumnDefinition's own
            // default and not from this code.
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("LOCAL_PATH");
            coldef.setDescription("Local Path of Share");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(2000);
            // LOCAL_PATH is the only column in this table with no setNullable call.
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("UNIQUE_ID");
            coldef.setDescription("UniquenID for folder generation");
            coldef.setDataType("BIGINT");
            coldef.setNullable(false);
            coldef.setUnique(true);
            tableDef.addColumnDefinition(coldef);
            final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(resultTableName + "_PK");
            pkDef.addColumnName("UNIQUE_ID");
            pkDef.setTableName(resultTableName);
            tableDef.setPrimaryKey(pkDef);
            createDynamicTable(tableDef);
            final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // The same post-create step as in createModifyResultTable; a failure here returns
            // false after the table has already been created.
            queryGen.alterColumnToAutoIncrement(resultTableName, "UNIQUE_ID");
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Has the same layout as createShareResultTable, except that MODIFIED_TIME, a non-null BIGINT
     * with default 0, takes the place of LOCAL_PATH. UNIQUE_ID is made auto-increment after the
     * create call.
     */
    public static boolean createFolderResultTable(final String resultTableName) {
        try {
            final TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(resultTableName);
            ColumnDefinition coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_GENID");
            coldef.setDescription("Folder Generation ID");
            coldef.setDataType("BIGINT");
            coldef.setDefaultValue(0L);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_NAME");
            coldef.setDescription("Generated Folder Path");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(255);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_PATH");
            coldef.setDescription("Generated Folder Path");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(2000);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_TYPE");
            coldef.setDescription("SHARE or FOLDER or FILE");
            coldef.setDataType("CHAR");
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("MODIFIED_TIME");
            coldef.setDescription("Modified time..");
            coldef.setDataType("BIGINT");
            // The default of 0 lets inserts leave out the modified time without breaking the
            // non-null rule.
            coldef.setDefaultValue(0L);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("UNIQUE_ID");
            coldef.setDescription("UniquenID for folder generation");
            coldef.setDataType("BIGINT");
            coldef.setNullable(false);
            coldef.setUnique(true);
            tableDef.addColumnDefinition(coldef);
            final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(resultTableName + "_PK");
            pkDef.addColumnName("UNIQUE_ID");
            pkDef.setTableName(resultTableName);
            tableDef.setPrimaryKey(pkDef);
            createDynamicTable(tableDef);
            final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            queryGen.alterColumnToAutoIncrement(resultTableName, "UNIQUE_ID");
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Builds a four-column table keyed on FOLDER_GENID, whose values come from a named
     * UniqueValueGeneration instead of an auto-increment change after the create. So there is no
     * alter step, and success depends only on createDynamicTable.
     */
    public static boolean createFolderGenerationTable(final String generationTableName) {
        try {
            final TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(generationTableName);
            ColumnDefinition coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_GENID");
            coldef.setDescription("UniquenID for folder generation");
            coldef.setDataType("BIGINT");
            coldef.setNullable(false);
            // Marked non-unique at column level, though it becomes the only primary key column
            // below; the primary key is what keeps its values distinct.
            coldef.setUnique(false);
            final UniqueValueGeneration generator = new UniqueValueGeneration();
            // The generator name is the table name plus the column, e.g. FOLDERGEN_3 gives
            // FOLDERGEN_3.FOLDER_GENID, so each dynamic table gets a generator with its own name.
            generator.setGeneratorName(generationTableName + ".FOLDER_GENID");
            coldef.setUniqueValueGeneration(generator);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_PATH");
            coldef.setDescription("Generated Folder Path");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(2000);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("FOLDER_TYPE");
            coldef.setDescription("SERVER or SHARE or FOLDER");
            coldef.setDataType("CHAR");
            // Nullable here, unlike the FOLDER_TYPE columns of the result tables.
            coldef.setNullable(true);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            // A non-null BIGINT with default 0, so a row inserted without a time stores 0.
            coldef.setColumnName("GENERATED_TIME");
            coldef.setDescription("Column to Store Fully Qualified Display Name");
            coldef.setDataType("BIGINT");
            coldef.setDefaultValue(0L);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(generationTableName + "_PK");
            pkDef.addColumnName("FOLDER_GENID");
            pkDef.setTableName(generationTableName);
            tableDef.setPrimaryKey(pkDef);
            createDynamicTable(tableDef);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Creates the permissions table only when the metadata layer has no definition for the name.
     * If one exists it returns true without comparing columns, so an existing table keeps its
     * layout. Any exception, including one from the lookup, gives false.
     */
    public static boolean createFolderPermissionsTable(final String generatedTableName) {
        try {
            // The lookup is called directly, not through isTableExists, so a MetaDataException
            // here goes to the catch and returns false instead of counting as an existing table.
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            if (tableDef == null) {
                tableDef = new TableDefinition();
                tableDef.setTableName(generatedTableName);
                ColumnDefinition coldef = new ColumnDefinition();
                // A plain non-null BIGINT with no key or generator; the first index below is built
                // on it.
                coldef.setColumnName("ACLS_ID");
                coldef.setDescription("Acls Id for the security principal");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACE_TYPE");
                coldef.setDescription("Type of the ACE in String Format. ie (Allow/Deny)");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(100);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("PERMISSION");
                coldef.setDescription("Permission of the ACE in String Format");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(1000);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("APPLIES_TO");
                coldef.setDescription("Applies-To of the ACE in String Format");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(100);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("INPUT_DN");
                coldef.setDescription("Input Path");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(1000);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("INHERITED_ACE");
                coldef.setDescription("Is this an inherited ace");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(100);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("OWNER_ACE");
                coldef.setDescription("Owner ace");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(255);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                // Each ACCESS_MASK_ column here is a non-null CHAR of five characters, and the
                // ones that follow have the same shape, differing only in name and description.
                coldef.setColumnName("ACCESS_MASK_2032127");
                coldef.setDescription("Full Control");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_1245631");
                coldef.setDescription("Modify");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_1179817");
                coldef.setDescription("Read & Execute");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_1179785");
                coldef.setDescription("Read");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_1048854");
                coldef.setDescription("Write");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_131241");
                coldef.setDescription("List folder contents");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_SPECIAL");
                coldef.setDescription("Special");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("CRITERIA_FLAG");
                coldef.setDescription("Criteria flag");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                // The default of 0 means rows need not set this flag.
                coldef.setDefaultValue(0L);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("INPUT_ID");
                coldef.setDescription("Folder input id..");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("PERMISSION_ID");
                coldef.setDescription("Identifier for each Permission");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                final UniqueValueGeneration generator = new UniqueValueGeneration();
                // The generator is named after this table and column, e.g. PERM_5.PERMISSION_ID,
                // the same pattern as the other generated keys in this class.
                generator.setGeneratorName(generatedTableName + ".PERMISSION_ID");
                coldef.setUniqueValueGeneration(generator);
                tableDef.addColumnDefinition(coldef);
                final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName(generatedTableName + "_PK");
                pkDef.addColumnName("PERMISSION_ID");
                pkDef.setTableName(generatedTableName);
                tableDef.setPrimaryKey(pkDef);
                // Two secondary indexes, <table>_Idx on ACLS_ID and <table>_Idx1 on INPUT_ID, are
                // added to the definition before the create call.
                IndexDefinition index = new IndexDefinition();
                index.setName(generatedTableName + "_Idx");
                index.addColumn("ACLS_ID");
                tableDef.addIndex(index);
                index = new IndexDefinition();
                index.setName(generatedTableName + "_Idx1");
                index.addColumn("INPUT_ID");
                tableDef.addIndex(index);
                // Reached only when the lookup returned null; anything thrown here goes to the
                // catch below and becomes false.
                createDynamicTable(tableDef);
            }
            // True covers both outcomes: the table was just created, or it was already there.
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * The same check-then-create flow as createFolderPermissionsTable with fewer columns: ACLS_ID,
     * PERMISSION, ACE_TYPE, INPUT_DN, three ACCESS_MASK_ columns, CRITERIA_FLAG, INPUT_ID and a
     * generated PERMISSION_ID key, with the same two indexes.
     */
    public static boolean createNTFSharePermissionsTable(final String generatedTableName) {
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            if (tableDef == null) {
                tableDef = new TableDefinition();
                tableDef.setTableName(generatedTableName);
                ColumnDefinition coldef = new ColumnDefinition();
                // The same column name and type as in the folder permissions table, with a
                // different description; the _Idx index is still built on it.
                coldef.setColumnName("ACLS_ID");
                coldef.setDescription("Share id");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("PERMISSION");
                coldef.setDescription("Permission of the ACE in String Format");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(1000);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACE_TYPE");
                coldef.setDescription("Type of the ACE in String Format. ie (Allow/Deny)");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(100);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_2032127");
                coldef.setDescription("Full Control");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("INPUT_DN");
                coldef.setDescription("Input Path");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(1000);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_1179817");
                coldef.setDescription("Read & Execute");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("ACCESS_MASK_1245631");
                coldef.setDescription("Modify");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(5);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("CRITERIA_FLAG");
                coldef.setDescription("Criteria flag");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                coldef.setDefaultValue(0L);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("INPUT_ID");
                coldef.setDescription("Folder input id..");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("PERMISSION_ID");
                coldef.setDescription("Identifier for each Permission");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                final UniqueValueGeneration generator = new UniqueValueGeneration();
                // Generator name, e.g. SHAREPERM_2.PERMISSION_ID; it differs from the folder
                // table's generator only through the table name passed in.
                generator.setGeneratorName(generatedTableName + ".PERMISSION_ID");
                coldef.setUniqueValueGeneration(generator);
                tableDef.addColumnDefinition(coldef);
                final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName(generatedTableName + "_PK");
                pkDef.addColumnName("PERMISSION_ID");
                pkDef.setTableName(generatedTableName);
                tableDef.setPrimaryKey(pkDef);
                IndexDefinition index = new IndexDefinition();
                index.setName(generatedTableName + "_Idx");
                index.addColumn("ACLS_ID");
                tableDef.addIndex(index);
                index = new IndexDefinition();
                index.setName(generatedTableName + "_Idx1");
                index.addColumn("INPUT_ID");
                tableDef.addIndex(index);
                // Runs only when no definition was found; an existing table is left alone and the
                // method still returns true.
                createDynamicTable(tableDef);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Creates, if missing, a four-column table that pairs INPUT_DN and TRUSTEE_SID with an
     * optional PRIM_UNIQUE_COL_ID, keyed on a generated UNIQUE_ID and indexed on
     * PRIM_UNIQUE_COL_ID.
     */
    public static boolean createNTFSReportsExportTable(final String generatedTableName) {
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            if (tableDef == null) {
                tableDef = new TableDefinition();
                tableDef.setTableName(generatedTableName);
                ColumnDefinition coldef = new ColumnDefinition();
                coldef.setColumnName("INPUT_DN");
                coldef.setDescription("prim unique col value");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(1000);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("TRUSTEE_SID");
                coldef.setDescription("prim unique col value");
                coldef.setDataType("CHAR");
                coldef.setMaxLength(100);
                coldef.setNullable(false);
                coldef.setUnique(false);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("PRIM_UNIQUE_COL_ID");
                coldef.setDescription("prim unique col value id..");
                coldef.setDataType("BIGINT");
                // The only nullable column in this table, so rows can be inserted before this id
                // is set.
                coldef.setNullable(true);
                tableDef.addColumnDefinition(coldef);
                coldef = new ColumnDefinition();
                coldef.setColumnName("UNIQUE_ID");
                coldef.setDescription("Identifier for prim unique col value");
                coldef.setDataType("BIGINT");
                coldef.setNullable(false);
                final UniqueValueGeneration generator = new UniqueValueGeneration();
                // A named generator, e.g. EXP_9.UNIQUE_ID, supplies the key values, so no alter
                // step follows the create.
                generator.setGeneratorName(generatedTableName + ".UNIQUE_ID");
                coldef.setUniqueValueGeneration(generator);
                tableDef.addColumnDefinition(coldef);
                final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName(generatedTableName + "_PK");
                pkDef.addColumnName("UNIQUE_ID");
                pkDef.setTableName(generatedTableName);
                tableDef.setPrimaryKey(pkDef);
                // One index, <table>_Idx, on PRIM_UNIQUE_COL_ID; unlike the permissions tables
                // there is no _Idx1.
                final IndexDefinition index = new IndexDefinition();
                index.setName(generatedTableName + "_Idx");
                index.addColumn("PRIM_UNIQUE_COL_ID");
                tableDef.addIndex(index);
                createDynamicTable(tableDef);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Builds a six-column table of entry paths: DISPLAY_NAME, ENTRYPATH, TYPE, PARENT_ENTRY_PATH,
     * LAST_MODIFIED and UNIQUE_ID. It tries to create the table without checking whether it
     * exists, and UNIQUE_ID takes its values from a named generator instead of an alter after the
     * create.
     */
    public static boolean createDFSFolderResultTable(final String resultTableName) {
        try {
            final TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(resultTableName);
            ColumnDefinition coldef = new ColumnDefinition();
            coldef.setColumnName("DISPLAY_NAME");
            coldef.setDescription("display the entry path");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(2000);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("ENTRYPATH");
            coldef.setDescription("EntryPath of the file server");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(2000);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("TYPE");
            coldef.setDescription("FOLDER or FILE");
            coldef.setDataType("CHAR");
            // TYPE gets an explicit 255-character limit, unlike the FOLDER_TYPE columns elsewhere
            // in this class.
            coldef.setMaxLength(255);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("PARENT_ENTRY_PATH");
            coldef.setDescription("Entry path of parent file server");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(2000);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("LAST_MODIFIED");
            coldef.setDescription("Last Modified time..");
            coldef.setDataType("BIGINT");
            coldef.setDefaultValue(0L);
            coldef.setNullable(false);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("UNIQUE_ID");
            coldef.setDescription("UniquenID each entry path");
            coldef.setDataType("BIGINT");
            coldef.setNullable(false);
            // UNIQUE_ID here is both unique at column level and backed by a generator, where the
            // result tables pair setUnique with the auto-increment alter.
            coldef.setUnique(true);
            final UniqueValueGeneration generator = new UniqueValueGeneration();
            generator.setGeneratorName(resultTableName + ".UNIQUE_ID");
            coldef.setUniqueValueGeneration(generator);
            tableDef.addColumnDefinition(coldef);
            final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(resultTableName + "_PK");
            pkDef.addColumnName("UNIQUE_ID");
            pkDef.setTableName(resultTableName);
            tableDef.setPrimaryKey(pkDef);
            createDynamicTable(tableDef);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Builds a two-column table keyed on a generated UNIQUE_ID, with one row per MANAGER_DN value;
     * it makes no existence check before creating.
     */
    public static boolean createManagerUpdationTempTable(final String tempTableName) {
        try {
            final TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(tempTableName);
            ColumnDefinition coldef = new ColumnDefinition();
            coldef.setColumnName("UNIQUE_ID");
            coldef.setDescription("Unique id for each dn");
            coldef.setDataType("BIGINT");
            coldef.setNullable(false);
            coldef.setUnique(true);
            final UniqueValueGeneration generator = new UniqueValueGeneration();
            generator.setGeneratorName(tempTableName + ".UNIQUE_ID");
            coldef.setUniqueValueGeneration(generator);
            tableDef.addColumnDefinition(coldef);
            coldef = new ColumnDefinition();
            coldef.setColumnName("MANAGER_DN");
            coldef.setDescription("dn of the deleted objects");
            coldef.setDataType("CHAR");
            coldef.setMaxLength(1000);
            coldef.setNullable(false);
            // Unique as well as the key column, so a second row with the same MANAGER_DN breaks
            // the column's unique constraint and each value can appear at most once.
            coldef.setUnique(true);
            tableDef.addColumnDefinition(coldef);
            final PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(tempTableName + "_PK");
            pkDef.addColumnName("UNIQUE_ID");
            pkDef.setTableName(tempTableName);
            tableDef.setPrimaryKey(pkDef);
            // As with every builder here, a failure inside createDynamicTable is printed and
            // reported as false, not rethrown.
            createDynamicTable(tableDef);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
