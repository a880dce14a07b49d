/*
 * Writes synchronised directory rows into database tables in batches, serialising writers through
 * per-key locks kept in the shared cache. dbDump runs a list of raw SQL strings under one key.
 * Both dbDumpForBaseTable overloads build a parameterised insert of the primary column,
 * OBJECT_GUID and DOMAIN_ID, append the duplicate-key clause from getDuplicationCriteria, fill a
 * batch and run it under a key made from the domain and target table. On MSSQL the batch goes into
 * a randomly named staging table built by createTempTableForMSSql, which is then copied into the
 * real table through dbDump and dropped. update runs UpdateQuery objects as one statement batch.
 */
package com.calvodex.ads.fw.common.adsync.dbhandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.handler.ADSyncDBDumpInterface;
import com.calvodex.ads.fw.common.adsync.util.ADSyncUtil;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncDBDump {
    private static final Logger LOGGER = Logger.getLogger(ADSyncDBDump.class.getName());
    /**
     * Guards the check-then-put in lock, so two threads in this class cannot both find the same
     * key free and take it.
     */
    private static final Object LOCK_MONITOR = new Object();
    // Waits while the key is held in the cache
    private static void lock(String key) throws Exception
    {
        // A null key is rejected before the cache is touched, because lock and unlock identify a
        // holder only by the key string.
        if(key == null)
        {
            throw new Exception("locking key canot be null ,something went wrong");
        }
        int i = 0;
        // Spins while another caller holds the key, sleeping one second per check. The check and
        // the put are made under one monitor, so only one caller can take a free key.
        while(true)
        {
            synchronized(LOCK_MONITOR)
            {
                if(!CacheHandler.containsKey(key))
                {
                    LOGGER.log(Level.INFO,"Thread is holded for "+i+" seconds");
                    // The stored value is the number of seconds this caller waited, e.g. 3 after
                    // three failed checks; other callers look only at whether the key is present.
                    CacheHandler.put(key,i);
                    return;
                }
            }
            // Sleeping outside the monitor lets other callers make their own checks while this one
            // waits.
            Thread.sleep(1000);
            i++;
        }
    }
    
    /**
     * Frees a key taken by lock by removing it from the cache, so the next waiting caller's check
     * succeeds; it does not check which caller took the key.
     */
    private static void unlock(String key) throws Exception
    {
        if(key == null)
        {
            throw new Exception("locking key canot be null ,something went wrong");
        }
        CacheHandler.removeCache(key);
    }
    
    /**
     * Runs each SQL string in list order on one Statement while holding the lock for key, and logs
     * the row count of each. Any failure, including one in lock, is logged and replaced by a
     * generic Exception, and the key is released in finally.
     */
    public static void dbDump(String key,List<String> sql) throws Exception
    {
        if(key == null || sql == null || sql.isEmpty())
        {
            throw new Exception("key or sql list is null sql :"+sql.toString());
        }
        Connection connection = null;
        Statement statement = null;
        try
        {
            lock(key);
            RelationalAPI relationalAPI=DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            for(String s : sql)
            {
                LOGGER.info("SQL query for  "+key+" is "+s);
                Integer i = statement.executeUpdate(s);
                LOGGER.info("Upserted Rows Count   "+i);
            }
            
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occured with e : ",e);
            throw new Exception("data dumping failed with exception ");
        }
        finally{
            unlock(key);
           if(connection != null)
           {
               connection.close();
           }
           if(statement != null)
           {
               statement.close();
           }
        }
    }
    
    
    /**
     * Upserts primaryColumn, OBJECT_GUID and domainId for every row of every table in dataObject,
     * one batch per table on a shared connection. Each row needs a primaryColumn value whose text
     * parses as a long and a non-null OBJECT_GUID, otherwise parsing or toString throws and the
     * remaining tables are not written.
     */
    public static void dbDumpForBaseTable(DataObject dataObject,Long domainId,String primaryColumn) throws Exception
    {
        if(dataObject == null ||domainId == null || primaryColumn == null)
        {
            throw new Exception("every parameter should have a value to run the task");
        }
        // An empty DataObject returns before any connection is opened.
        if(dataObject.isEmpty())
        {   
            LOGGER.log(Level.INFO,"empty data objects found");
            return;
        }
        List<String> tableNames = dataObject.getTableNames();
        
        RelationalAPI relationalAPI = ObjectFactory.getInstance().getDBAdapter().getRelationalApi();
        try(Connection connection = relationalAPI.getConnection()){
        for(String tableName : tableNames)
        {
            String currTableName = tableName;
            Map majorColumn = new HashMap();
            // Each column maps to the prepared-statement placeholder constant, so getInsertSQL
            // builds an insert with parameters that setLong and setString fill below.
            majorColumn.put(Column.getColumn(tableName, primaryColumn), QueryConstants.PREPARED_STMT_CONST);
            majorColumn.put(Column.getColumn(tableName, "OBJECT_GUID"), QueryConstants.PREPARED_STMT_CONST);
            majorColumn.put(Column.getColumn(tableName, "DOMAIN_ID"), QueryConstants.PREPARED_STMT_CONST);
            String insertQuery = relationalAPI.getInsertSQL(tableName,majorColumn);
            // Gives each table in each call its own staging table name; it is used only when the
            // server is MSSQL.
            String mssqlTempTable = "MSSQL_TEMP" + Math.abs(new Random().nextLong());

            // On MSSQL both the insert target and the lock key switch to the staging table; no
            // duplicate clause is added, because getDuplicationCriteria returns an empty string
            // for any server but mysql and postgres.
            if(CommonUtil.getDBServerName().equalsIgnoreCase("mssql"))
            {
               currTableName = mssqlTempTable;
               insertQuery = relationalAPI.getInsertSQL(mssqlTempTable,majorColumn);
               createTempTableForMSSql(mssqlTempTable,primaryColumn);
            }
            
            StringBuilder insertQueryWithOnDuplicateCond = new StringBuilder(insertQuery);
            // For mysql and column ID this appends ON DUPLICATE KEY UPDATE ID = ID, so a row whose
            // key already exists leaves the stored row unchanged instead of failing the batch.
            insertQueryWithOnDuplicateCond.append(getDuplicationCriteria(primaryColumn,tableName));
            
            
            try(PreparedStatement preparedStatement = connection.prepareStatement(insertQueryWithOnDuplicateCond.toString())){
                Iterator iterator = dataObject.getRows(tableName);
                while(iterator.hasNext())
                {
                    Row row = (Row)iterator.next();
                    preparedStatement.setLong(1, Long.parseLong(row.get(primaryColumn).toString()));
                    preparedStatement.setString(2, row.get("OBJECT_GUID").toString());
                    preparedStatement.setLong(3, domainId);
                    preparedStatement.addBatch();
                }
                
                // Domain 5 and table T give the key 5_T, so writers to the same table in the same
                // domain run one at a time; on MSSQL the random staging name makes the key unique
                // to this call.
                String key = domainId+"_"+currTableName;
                try{
                    lock(key);
                    relationalAPI.executeBatch(preparedStatement);
                }
                finally{
                    unlock(key);
                }
                
                if(CommonUtil.getDBServerName().equalsIgnoreCase("mssql"))
                {
                    // The copy from the staging table is locked on domain and real table name, the
                    // same key the mysql and postgres path uses, so it waits for direct writers to
                    // that table.
                    String mssqlKey = domainId+"_"+tableName;
                    String insertSql = ADSyncUtil.getQueryGeneratorClass().getInsertQuery(tableName, mssqlTempTable, Arrays.asList(new String[] {primaryColumn,"OBJECT_GUID","DOMAIN_ID"}), primaryColumn,null);
                    ArrayList<String> sqlList = new ArrayList();
                    sqlList.add(insertSql);
                    dbDump(mssqlKey,sqlList);
                    // The staging table is dropped only after the copy succeeds; if dbDump throws,
                    // the exception leaves this method before the drop.
                    ADSyncDBDumpInterface dbDumpInterface = (ADSyncDBDumpInterface)ObjectFactory.getInstance().getImpl("ADSYNC_DBHANDLER",true);
                    dbDumpInterface.dropTableIfPossible(mssqlTempTable);
                }
            }
        }
        }
        
        
    }
    /**
     * Builds one batch for baseTableName from the GUIDs that guidList holds for tables in cTables.
     * For each GUID, the primaryColumn value comes from the first child table, in cTables order,
     * whose row has that OBJECT_GUID. The batch and the MSSQL staging path then work as in the
     * other overload.
     */
    public static void dbDumpForBaseTable(DataObject dataObject,String baseTableName , ArrayList<String> cTables,Long domainId,Hashtable<String,ArrayList<String>> guidList,String primaryColumn) throws Exception
    {
        if(dataObject == null ||domainId == null || primaryColumn == null || cTables == null || baseTableName == null || guidList == null)
        {
            throw new Exception("every parameter should have a value to run the task");
        }
        if(dataObject.isEmpty())
        {   
            LOGGER.log(Level.INFO,"empty data object found");
            return;
        }
        String currTable = baseTableName;
        RelationalAPI relationalAPI = ObjectFactory.getInstance().getDBAdapter().getRelationalApi();
        Map majorColumn = new HashMap();
        majorColumn.put(Column.getColumn(baseTableName, primaryColumn), QueryConstants.PREPARED_STMT_CONST);
        majorColumn.put(Column.getColumn(baseTableName, "OBJECT_GUID"), QueryConstants.PREPARED_STMT_CONST);
        majorColumn.put(Column.getColumn(baseTableName, "DOMAIN_ID"), QueryConstants.PREPARED_STMT_CONST);
        String insertQuery = relationalAPI.getInsertSQL(baseTableName,majorColumn);
        String mssqlTempTable = "MSSQL_TEMP"+Math.abs(new Random().nextLong());
        if(CommonUtil.getDBServerName().equalsIgnoreCase("mssql"))
        {
            insertQuery = relationalAPI.getInsertSQL(mssqlTempTable,majorColumn);
            createTempTableForMSSql(mssqlTempTable,primaryColumn);
            currTable = mssqlTempTable;
        }
        
        StringBuilder insertQueryWithOnDuplicateCond = new StringBuilder(insertQuery);
        insertQueryWithOnDuplicateCond.append(getDuplicationCriteria(primaryColumn,baseTableName));
        Connection connection = relationalAPI.getConnection();
        PreparedStatement preparedStatement = connection.prepareStatement(insertQueryWithOnDuplicateCond.toString());
        try
        {
            // The clone is pruned to the tables present in guidList, and cTables stays unchanged
            // for the caller.
            ArrayList<String> childTables = (ArrayList<String>) cTables.clone();
            ArrayList list = new ArrayList();
            for(String table : cTables)
            {
                if(guidList.containsKey(table))
                {
                    // Removing before adding keeps each GUID once and moves repeats to the end,
                    // e.g. lists [a,b] then [b,c] give [a] after the removal, then [a,b,c].
                    list.removeAll(guidList.get(table));
                    list.addAll(guidList.get(table));
                }
                else
                {
                    childTables.remove(table);
                }
            }
        
            for(Object guid :list)
            {
                Object uvh = null;
                for(String childTable : childTables)
                {
                    Criteria uvhCriteria = new Criteria(Column.getColumn(childTable,"OBJECT_GUID"), guid .toString(), 0);
                    Row childRow = dataObject.getRow(childTable,uvhCriteria);
                    if(childRow != null)
                    {
                        uvh = childRow.get(primaryColumn);
                        break;
                    }
                }
                // A GUID that no remaining child table has a row for gives no key value, so it is
                // left out of the batch.
                if(uvh != null)
                {
                    preparedStatement.setLong(1,Long.parseLong(uvh.toString()));
                    preparedStatement.setString(2, guid.toString());
                    preparedStatement.setLong(3, domainId);
                    preparedStatement.addBatch();
                }
            }
        
            // Uses the staging table name on MSSQL, otherwise the base table, matching the table
            // this batch writes to.
            String key = domainId+"_"+currTable;
            try{
                lock(key); 
                relationalAPI.executeBatch(preparedStatement);
            }
            finally{
                unlock(key);
            }
            if(CommonUtil.getDBServerName().equalsIgnoreCase("mssql"))
            {
            
                String mssqlkey = domainId+"_"+baseTableName;
                String insertSql = ADSyncUtil.getQueryGeneratorClass().getInsertQuery(baseTableName,mssqlTempTable, Arrays.asList(new String[] {primaryColumn,"OBJECT_GUID","DOMAIN_ID"}), primaryColumn,null);
                ArrayList<String> sqlList = new ArrayList();
                sqlList.add(insertSql);
                dbDump(mssqlkey,sqlList);
                ADSyncDBDumpInterface dbDumpInterface = (ADSyncDBDumpInterface)ObjectFactory.getInstance().getImpl("ADSYNC_DBHANDLER",true);
                dbDumpInterface.dropTableIfPossible(mssqlTempTable);
                
            }
        }
        finally{
            if(connection != null)
            {
                connection.close();;
            }
            
            if(preparedStatement != null)
            {
                preparedStatement.close();
            }
        }
        
    }
    
    /**
     * Returns the upsert suffix for mysql and postgres and an empty string for any other server
     * name, so other databases run a plain insert. For postgres with column ID and table T it
     * gives ON CONFLICT (ID) DO UPDATE SET ID = T.ID, which rewrites the existing row with its own
     * key value.
     */
    private static String getDuplicationCriteria(String primaryColumn,String tableName)
    {   String DBName = CommonUtil.getDBServerName();
        StringBuilder duplicationCriteria = new StringBuilder();
        if(DBName.equalsIgnoreCase("mysql"))
        {
            duplicationCriteria.append(" ON DUPLICATE KEY UPDATE ");
            duplicationCriteria.append(primaryColumn).append(" = ").append(primaryColumn);
        }
        else if(DBName.equalsIgnoreCase("postgres"))
        {
            duplicationCriteria.append(" ON CONFLICT (").append(primaryColumn).append(") DO UPDATE ");
            duplicationCriteria.append(" SET ").append(primaryColumn).append(" = ").append(tableName).append(".").append(primaryColumn);
        }
        return duplicationCriteria.toString();
    }
    
    /**
     * Defines a staging table with primaryColumn as a BIGINT primary key, DOMAIN_ID as BIGINT and
     * OBJECT_GUID as CHAR of length 50. It then asks the ADSYNC_DBHANDLER implementation to create
     * it under module adsf. If metadata already holds a table by that name, it throws
     * MetaDataException instead of sharing that table with another call.
     */
    private static void createTempTableForMSSql(String mssqlTempTable,String primaryColumn) throws Exception
    {
        if(MetaDataUtil.getTableDefinitionByName(mssqlTempTable) != null)
        {
            throw new MetaDataException("table already exists");
        }
        ADSyncDBDumpInterface dbDumpInterface = (ADSyncDBDumpInterface)ObjectFactory.getInstance().getImpl("ADSYNC_DBHANDLER",true);
        TableDefinition tempTableDef = new TableDefinition();
        tempTableDef.setTableName(mssqlTempTable);
        

        ColumnDefinition tempColDef1 = new ColumnDefinition();
        tempColDef1.setColumnName(primaryColumn);
        tempColDef1.setDataType("BIGINT");
        tempTableDef.addColumnDefinition(tempColDef1);

        ColumnDefinition tempColDef2 = new ColumnDefinition();
        tempColDef2.setColumnName("DOMAIN_ID");
        tempColDef2.setDataType("BIGINT");
       
        ColumnDefinition tempColDef3 = new ColumnDefinition();
        tempColDef3.setColumnName("OBJECT_GUID");
        tempColDef3.setDataType("CHAR");
        tempColDef3.setMaxLength(50);
    
        tempTableDef.addColumnDefinition(tempColDef3);
        tempTableDef.addColumnDefinition(tempColDef2);

        // The key sits on primaryColumn alone, so the staging table holds at most one row per key
        // value.
        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName(mssqlTempTable+"_pk");
        pkDef.addColumnName(primaryColumn);
        pkDef.setTableName(mssqlTempTable);
        tempTableDef.setPrimaryKey(pkDef);
        tempTableDef.setModuleName("adsf");
        dbDumpInterface.createTableIfPossible("adsf", tempTableDef,"TYPE=MyISAM");
    
    }
    
/**
 * Batches the SQL for each UpdateQuery on one statement; entries whose SQL builds to null are
 * skipped. SQL and query-building errors are logged and rethrown as SQLException.
 */
public static void update(List updateQueries) throws SQLException {
	Connection conn = null;
	Statement stmt = null;
    try {
        RelationalAPI relapi = DBHandler.getRelationalAPI();
        conn = relapi.getConnection();
		stmt = conn.createStatement();
		for (Object query : updateQueries) {
			UpdateQuery updateQuery = (UpdateQuery) query;
			String tableName = updateQuery.getTableName();
			Criteria criteria = updateQuery.getCriteria();
			Map values = updateQuery.getUpdateColumns();
            String updatesql = relapi.getUpdateSQL(tableName, values, criteria);
			if (updatesql != null) {
				stmt.addBatch(updatesql);
			}
		}
		// All collected UPDATE strings go to the database as one batch through the RelationalAPI.
		relapi.executeBatch(stmt);
	} catch (SQLException | QueryConstructionException e) {
        LOGGER.log(Level.SEVERE,"Exception occured with e : ",e);
        if (e instanceof SQLException) {
            throw (SQLException) e;
        }
        throw new SQLException(e);
	} finally {
            // Both resources are closed in finally, on success and on failure alike.
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
	}
	}
    
}
