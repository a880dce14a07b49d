/*
 * Converts MSSQL column types so the database matches the persistence metadata. start() opens the
 * shared static connection through initialize(), and only when DBName is "mssql" does it run two
 * jobs. The first turns metadata CHAR columns stored as VARCHAR/TEXT into NCHAR, unless the
 * SEQNAME column of SeqGenState already reads as NVARCHAR. The second rewrites TEXT/NTEXT columns
 * when the adapter reports that text type as deprecated. Every helper uses the relationalAPI and
 * con fields, so initialize() must run first, and closeConnection() runs in a finally block.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.update.state.StateKeeper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static state and methods, so each call of start() goes through the same two fields
 * below.
 */
class DataTypeHandler {
    private static final Logger OUT = Logger.getLogger(DataTypeHandler.class.getName());

    /**
     * Set once by initialize() and reused by every helper for SQL generation, raw execution and
     * ALTER execution.
     */
    private static RelationalAPI relationalAPI = null;
    /**
     * A single connection shared by the metadata lookups, the TEXT conversion and raw ALTER
     * execution; start() closes it on exit.
     */
    private static Connection con = null;

    static void start() throws SQLException, QueryConstructionException, MetaDataException, DataAccessException, CloneNotSupportedException {
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        try {
            initialize();
            if (dbName.equals("mssql")) {
                // Handle treat.char.as.nchar
                Properties dbProperties = PersistenceInitializer.getDefaultDBProps();
                // An absent property counts as "false", so the CHAR conversion runs only when it
                // is set explicitly.
                if (Boolean.parseBoolean(dbProperties.getProperty("treat.char.as.nchar", "false"))) { //No I18N
                    // One sentinel column stands in for the whole schema; if it is already
                    // NVARCHAR, no table is examined.
                    if (isCharColumnCreatedAsNCHAR()) {
                        OUT.log(Level.INFO, "CHAR columns were already created as NVARCHAR/NTEXT type column in DB.");
                    } else {
                        convertAllCHARColumnsAsNCHARColumns();
                    }
                } else {
                    OUT.log(Level.WARNING, "Since the property \"treat.char.as.nchar\" is set as false. CHAR to NCHAR type conversion of CHAR columns is skipped.");
                }

                //Handle NTEXT type deprecation
                if(((MssqlDBAdapter) RelationalAPI.getInstance().getDBAdapter()).isTextDataTypeDeprecated()){
                    convertTextDataType();
                    OUT.log(Level.INFO,"NTEXT columns are converted to NVARCHAR(MAX) and TEXT columns are converted to VARCHAR(MAX)");
                }
            } else {
                OUT.log(Level.INFO, "DB is not postgres neither mssql.");
            }
            // Reached on every successful path, including the non-mssql branch and the runs where
            // both conversions were skipped.
            StateKeeper.set("CHAR_CONVERTED_TO_NCHAR");
        } finally {
            // Runs even when a conversion throws, so the shared connection is released on failure
            // too.
            closeConnection();
        }
    }
     
    /**
     * Builds raw ALTER COLUMN SQL for an archive table, whose name is not in the metadata. It
     * reuses the live table's column definition, so type, nullability and default match the live
     * column. For example, a NOT NULL column with a default yields "ALTER TABLE <t>  ALTER COLUMN
     * <c><type> NOT NULL<default> ; ".
     */
    private static String getModifyColumnSqlForArchivedTable(String archivedTableName, ColumnDefinition cd) throws QueryConstructionException {
        StringBuilder query = new StringBuilder();
        SQLGenerator sqGen = relationalAPI.getDBAdapter().getSQLGenerator();
        query.append("ALTER TABLE ").append(sqGen.getDBSpecificTableName(archivedTableName)).append(" "); //NO I18N                           

        query.append(" ALTER COLUMN "); //NO I18N
        query.append(sqGen.getDBSpecificColumnName(cd.getColumnName()));
        query.append(sqGen.getDBDataType(cd));
        if (!cd.isNullable()) {
            query.append(" NOT NULL");
        }
        Object newDefVal = cd.getDefaultValue();
        if (null != newDefVal) {
            // A DEFAULT clause is added only when the definition carries a non-null default; the
            // MSSQL generator formats it from the column's data type.
            query.append(((MssqlSQLGenerator) sqGen).getDefaultValue(cd.getDataType(), newDefVal, cd));
        }
        query.append(" ; ");                                         

        return query.toString();
    } 
    
    /**
     * Reads every TEXT/NTEXT column from INFORMATION_SCHEMA and re-issues it using its metadata
     * definition. Live tables go through AlterTableQuery; archive tables get hand-built SQL. Rows
     * whose table has neither metadata nor an archive mapping are skipped silently. A column
     * missing from the metadata throws and stops the loop, and the columns already altered stay
     * altered.
     */
    private static void convertTextDataType() throws MetaDataException, DataAccessException, SQLException, QueryConstructionException{
    	
    	// The bracketed names are T-SQL column aliases; the loop reads the results by position, so
    	// only the column order matters.
    	String sql = "SELECT table_name [Table Name], column_name [Column Name] FROM INFORMATION_SCHEMA.COLUMNS where DATA_TYPE = 'TEXT' OR DATA_TYPE = 'NTEXT' ";
    	
        PreparedStatement pstmt =null;
        ResultSet rs = null;
        
        try{
        	pstmt = con.prepareStatement(sql);
        	rs = pstmt.executeQuery();
        
        	String tableName = null;
        	String colName = null;
        	TableDefinition td = null;
        	ColumnDefinition cd = null;
        	String alterSql = null;
        	String actualTableName = null;
        	AlterTableQuery atq = null;
        
        	while(rs.next()){
        		
        			tableName = rs.getString(1);
        			colName = rs.getString(2);
        		
        			// Returns null for names unknown to the metadata, which sends archive tables
        			// to the else branch.
        			td = MetaDataUtil.getTableDefinitionByName(tableName);
        		
        		if(td!=null){
        			
        			cd = td.getColumnDefinitionByName(colName);
        			
        			OUT.info("Going to change the datatype of column : "+colName+" in the table: "+tableName);
        			
        			if(cd == null){
        				throw new IllegalArgumentException("The column "+colName+" information is missing in the metadata of the table "+tableName);
        			}
        			
        			// The column definition comes unchanged from metadata, so the new DB type is
        			// whatever the adapter generates for the metadata type, not the TEXT/NTEXT
        			// value read from the DB.
        			atq = getATQForModifyColumn(tableName, cd);
        			OUT.info("Going to execute the alter sql: "+getAlterQuey(atq));
        			relationalAPI.getDBAdapter().alterTable(con, atq);
        			OUT.info("Changed the datatype of column : "+colName+" in the table: "+tableName);
        			
        		}else{
        			// Table names that are neither in the metadata nor archive tables fall through
        			// with no action and no log entry.
        			if(TableArchiverUtil.isArchiveTableExists(tableName)){
        				
        				actualTableName = TableArchiverUtil.getActualTable(tableName);
        				td = MetaDataUtil.getTableDefinitionByName(actualTableName);
        				
        				if(td == null){
        					throw new IllegalArgumentException("Metadata of the table "+actualTableName+" is not present for the archieved table "+tableName);
        				}
        				
        				cd = td.getColumnDefinitionByName(colName);
        				
        				OUT.info("Going to change the datatype of column : "+colName+" in the table: "+tableName);
        				if(cd == null){
            				throw new IllegalArgumentException("The column "+colName+" information is missing" +
            						" in the metadata of the table "+actualTableName);
            			}
        				
        				// AlterTableQuery is not used here because the archive table name has no
        				// TableDefinition of its own.
        				alterSql = getModifyColumnSqlForArchivedTable(tableName, cd);
        				OUT.info("The alter sql formed for archive table is "+alterSql);
        				relationalAPI.execute(con, alterSql);
        				OUT.info("Changed the column datatype of column : "+colName+" in the table: "+tableName);
        				
        			}
        		}
        		
        	}
        }finally {
        	 // The result set is closed before its statement; the connection itself stays open for
        	 // the caller.
        	 if (rs != null) {
             	rs.close();
             }
             if (pstmt != null) {
               	pstmt.close();
             }      
       }
    }
    /**
     * Converts CHAR columns table by table, walking the sorted names from the end. fks gathers
     * every dropped foreign key in drop order and also serves as the by-name duplicate check.
     * del_indexes maps each table to the indexes dropped for it. Nothing dropped is re-added until
     * every table has been processed.
     */
    private static void convertAllCHARColumnsAsNCHARColumns() throws DataAccessException, MetaDataException, QueryConstructionException,
            SQLException, CloneNotSupportedException {
        List<String> sortedTableNames = getSortedTableNames();

        AlterTableQuery atq;
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        Map<String, List<IndexDefinition>> del_indexes = new HashMap<>();

        // Walk the tables in reverse sorted order, converting CHAR columns that exist as VARCHAR/TEXT in DB
        for (int i = sortedTableNames.size() - 1; i >= 0; i--) {
            String tableName = sortedTableNames.get(i);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            // Only creatable tables are examined; the lookup is expected to return a definition
            // for each name from getSortedTableNames().
            if (td.creatable()) {
                // Iterate over a copy of the column list
                List<ColumnDefinition> columns = new ArrayList<>(td.getColumnList());
                for (ColumnDefinition cd : columns) {
                    // This runs for every column, not only CHAR ones, so a metadata column absent
                    // from the DB throws IllegalArgumentException and aborts the whole conversion.
                    String dbType = getDBType(tableName, cd.getColumnName());
                    // The comparisons are exact and case-sensitive against the JDBC TYPE_NAME. A
                    // column already reported as "NVARCHAR" does not match, so a column converted
                    // earlier is not converted again.
                    if (cd.getDataType().equals("CHAR") && (dbType.equals("VARCHAR") || dbType.equals("TEXT"))) { //No I18N
                        // all referring FKs are to be dropped
                        List<ForeignKeyDefinition> referringFKs = new ArrayList<>(MetaDataUtil.getReferringForeignKeyDefinitions(tableName,
                                cd.getColumnName()));
                        for (ForeignKeyDefinition fk : referringFKs) {
                            // A key that references two converted columns is dropped and recorded
                            // only once, since the check compares names.
                            if (containsFK(fks, fk)) {
                                continue;
                            }
                            fks.add(fk);
                            atq = getATQForDropFK(fk);
                            OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                            DataAccess.alterTable(atq);
                        }

                        // Foreign keys that this table owns on the column are dropped as well. An
                        // FK already dropped earlier is skipped, so it is re-added only once.
                        referringFKs = new ArrayList<>(td.getForeignKeyList());
                        for (ForeignKeyDefinition fk : referringFKs) {
                            // This covers keys where this table is the child, and only those that
                            // include the column being converted.
                            if (fk.childColumnNames().contains(cd.getColumnName()) && !containsFK(fks, fk)) {
                                fks.add(fk);
                                atq = getATQForDropFK(fk);
                                OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                                DataAccess.alterTable(atq);
                            }
                        }

                        // Drop indexes containing the particular column which are to be added back
                        if (td.getIndexes() != null) {
                            List<IndexDefinition> indexes = new ArrayList<>(td.getIndexes());
                            List<IndexDefinition> idxs = new ArrayList<>();
                            for (IndexDefinition idx : indexes) {
                                // Composite indexes are included: any index that lists the column
                                // is dropped, whatever its other columns are.
                                if (idx.getColumns().contains(cd.getColumnName())) {
                                    idxs.add(idx);
                                    atq = getATQForDropIDX(tableName, idx);
                                    OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                                    DataAccess.alterTable(atq);
                                }
                            }
                            if (!idxs.isEmpty()) {
                                // Indexes dropped for every converted column of the table are
                                // collected, so all of them are re-created below.
                                del_indexes.computeIfAbsent(tableName, k -> new ArrayList<>()).addAll(idxs);
                            }
                        }

                        // Change the column to NCHAR in DB
                        ColumnDefinition newColDef = (ColumnDefinition) cd.clone();
                        newColDef.setDataType("NCHAR");
                        atq = getATQForModifyColumn(tableName, newColDef);
                        OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                        // This is the only step that changes the column's type in the database.
                        DataAccess.alterTable(atq);
                        // Restore CHAR as the data type without executing it in DB
                        newColDef.setDataType("CHAR");
                        AlterTableQuery atq2 = getATQForModifyColumn(tableName, newColDef);
                        // Marked non-executable, so only the metadata side is changed back to
                        // CHAR. The metadata keeps CHAR while the DB column now holds the national
                        // type.
                        atq2.setIsExecutable(false);
                        OUT.log(Level.INFO, "Going to execute with IsExecutable as FALSE :: " + getAlterQuey(atq2));
                        DataAccess.alterTable(atq2);

                    }
                }
            }
        }

        // Tables come back in HashMap order. Indexes are re-created before foreign keys, so any
        // unique index a re-added key references already exists when the key is created.
        for (String tableName : del_indexes.keySet()) {
            for (IndexDefinition idx : del_indexes.get(tableName)) {
                atq = getATQForAddIDX(tableName, idx);
                OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                DataAccess.alterTable(atq);
            }
        }

        // Add all FKs
        for (ForeignKeyDefinition fk : fks) {
            atq = getATQForAddFK(fk);
            OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
            DataAccess.alterTable(atq);
        }
    }

    /**
     * Two definitions are treated as the same key when their names are equal; nothing else is
     * compared.
     */
    private static boolean containsFK(List<ForeignKeyDefinition> fks, ForeignKeyDefinition fk) {
        for (ForeignKeyDefinition f : fks) {
            if (f.getName().equals(fk.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders the SQL for logging only; the caller executes the AlterTableQuery separately.
     */
    private static String getAlterQuey(AlterTableQuery atq) throws QueryConstructionException, SQLException {
        return relationalAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
    }

    /**
     * The drop is issued on the slave (child) table, where the constraint is declared.
     */
    private static AlterTableQuery getATQForDropFK(ForeignKeyDefinition fk) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
        atq.removeForeignKey(fk.getName());
        return atq;
    }

    private static AlterTableQuery getATQForAddFK(ForeignKeyDefinition fk) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
        atq.addForeignKey(fk);
        return atq;
    }

    private static AlterTableQuery getATQForAddIDX(String tableName, IndexDefinition id) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        atq.addIndex(id);
        return atq;
    }

    /**
     * The index is dropped by name only; the full IndexDefinition is kept in del_indexes so it can
     * be re-created.
     */
    private static AlterTableQuery getATQForDropIDX(String tableName, IndexDefinition id) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        atq.dropIndex(id.getName());
        return atq;
    }

    /**
     * When the generator returns the name unchanged, the lower-cased name is searched. For
     * example, "SeqGenState" is looked up as "seqgenstate". If the generator alters the name, the
     * name as given is used instead. Catalog, schema and column pattern are null, so every column
     * of every matching table is returned.
     */
    private static ResultSet getTableMetaData(String tableName) throws SQLException {
        DatabaseMetaData databaseMetaData = con.getMetaData();
        String dbSpecificTableName = relationalAPI.getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
        if (dbSpecificTableName.equals(tableName)) {
            return databaseMetaData.getColumns(null, null, tableName.toLowerCase(Locale.ENGLISH), null);
        }

        return databaseMetaData.getColumns(null, null, tableName, null);
    }
    
    /**
     * Looks only at SeqGenState.SEQNAME, matched exactly in upper case. It returns false when that
     * column is not reported, which lets the full conversion run.
     */
    private static boolean isCharColumnCreatedAsNCHAR() throws SQLException {
        ResultSet tableMetaData = null;
        try {
            tableMetaData = getTableMetaData("SeqGenState");
            while (tableMetaData.next()) {
                if (!tableMetaData.getString("COLUMN_NAME").equals("SEQNAME")) {
                    continue;
                }
                String columnType = tableMetaData.getString("TYPE_NAME");
                OUT.log(Level.INFO, "Type returned from DBMS :: " + columnType);
                // The first SEQNAME row decides the result; any other type name, such as
                // "varchar", gives false.
                return columnType.equalsIgnoreCase("NVARCHAR");
            }
        } finally {
            if (tableMetaData != null) {
                tableMetaData.close();
            }
        }
        return false;
    }
    

    /**
     * Column names are compared case-insensitively and the first match's TYPE_NAME is returned. A
     * missing table or column throws instead of returning null.
     */
    private static String getDBType(String tableName, String columnName) throws SQLException {
        ResultSet tableMetaData = null;
        try {
            tableMetaData = getTableMetaData(tableName);
            while (tableMetaData.next()) {
                if (!tableMetaData.getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
                    continue;
                }
                return tableMetaData.getString("TYPE_NAME");
            }
        } finally {
            if (tableMetaData != null) {
                tableMetaData.close();
            }
        }
        throw new IllegalArgumentException("Either the table \"" + tableName + "\" or the column \"" + tableName + "\".\"" + columnName + "\" is missing in DB.");
    }

    /**
     * Each field is filled only when still null, so repeated calls keep the same API instance and
     * connection.
     */
    private static void initialize() throws SQLException {
        if (relationalAPI == null) {
            relationalAPI = RelationalAPI.getInstance();
        }
        if (con == null) {
            con = relationalAPI.getConnection();
        }
    }

    private static void closeConnection() throws SQLException {
        if (con != null) {
            con.close();
        }
    }

    /**
     * The column name serves both as the column to modify and as the name inside the new
     * definition, so the column is never renamed.
     */
    private static AlterTableQuery getATQForModifyColumn(String tableName, ColumnDefinition columnDefinition) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        atq.modifyColumn(columnDefinition.getColumnName(), columnDefinition);
        return atq;
    }

    /**
     * Collects the names of every table in the metadata and returns them in the order
     * PersistenceUtil.sortTables gives; the caller then walks that list from its end.
     */
    private static List<String> getSortedTableNames() throws MetaDataException, DataAccessException {
        final List<TableDefinition> tables = MetaDataUtil.getTableDefinitions();
        final List<String> tableNames = new ArrayList<>(tables.size());
        for (final TableDefinition td : tables) {
            tableNames.add(td.getTableName());
        }
        return PersistenceUtil.sortTables(tableNames);
    }

}
