/*
 * Pulls records from an external mssql or oracle table over JDBC and works out which rows were
 * added, modified or deleted since the last run by comparing them with a local mirror table named
 * from the config id and schedule id. Construction loads the config, opens the connection, reads
 * the mapping between generic attribute names and source columns, and creates the mirror table
 * when it is absent. readData then runs the source query and, depending on the sync type, either
 * checks source rows against a snapshot of the mirror or finds mirror rows missing from a
 * temporary copy of the source, recording each outcome in the data-source history report.
 * postExecutionUpdate afterwards rewrites the mirror from the source and clears the per-run
 * collections. Most methods share the connection, config map, mappings, key columns and history id
 * held in fields, so readData must run before the history-writing helpers that read primaryColumn,
 * External_DS_Column and dataSourceHistoryId.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.webclient.automation.MgmtAutomationAction;
import com.microsoft.sqlserver.jdbc.SQLServerColumnEncryptionAzureKeyVaultProvider;
import com.microsoft.sqlserver.jdbc.SQLServerColumnEncryptionKeyStoreProvider;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Subclasses supply the database-specific pieces, and getInstance picks one from the config's db
 * type. One instance serves one config, and optionally one schedule, keeping the source connection
 * and the per-run state in the fields below.
 */
public abstract class DBInputDataSource extends InputDataSource {
	/**
	 * Most messages go to SIMFLogger; a few milestones are also written to WFLogger.
	 */
	private static Logger out = Logger.getLogger("WFLogger");
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	/**
	 * String settings returned by the subclass's getConfigData; keys read here include
	 * INPUT_TABLE_NAME, TABLE_NAME, DB_TYPE, USER_NAME, PASSWORD and the encryption entries.
	 */
	Hashtable<String,String> configData = null;
	//GenericData where record to be updated based on the database.
	GenericData genData = new GenericData();
	//GenericData which contains all records received from the source.
	GenericData allGenericData = new GenericData();
	/**
	 * Holds the db type from DBDataSourceUtil.getDBType, which is compared against mssql, not a
	 * database name; it is also passed to getProcessedWhereCriteria.
	 */
	String dbName = null;
	int configId;
	/**
	 * Id of the history report for this run; set by init on connection failure or by readData, and
	 * attached to every history entry written afterwards.
	 */
	Long dataSourceHistoryId;
	/**
	 * DB column reported next to primaryColumn in history entries, chosen by getExternalDSColumn
	 * in readData.
	 */
	String External_DS_Column;
	/**
	 * Set only when a schedule id was supplied; it makes getLocalTableName append scheduleId.
	 */
	boolean isSchedule = false;
	Long scheduleId;
	/**
	 * The single source connection opened in init and used by every metadata lookup and query; it
	 * is released only by closeConnection.
	 */
	Connection connection = null;
	/**
	 * Sync type of the current run: init sets all, readData stores its argument, and
	 * addCurrentRecordsToDB forces GET_ADDED, which decides the query updateLocalDBColumns runs.
	 */
	String syncType;
	/**
	 * Snapshot of the mirror table, loaded once by readData and reused for the added and modified
	 * checks.
	 */
	DataObject recordCheckDO = null;
	Long integAdvncCriteriaId = null;
	/**
	 * Generic attribute name to source DB column, filled by initAttrMapping with accountStatus
	 * stored as userAccountControl.
	 */
	Hashtable mappingDataLDAPvsDB = new Hashtable();
	/**
	 * Inverse of mappingDataLDAPvsDB, from source DB column to generic name; readData uses it to
	 * key the record values it hands on.
	 */
	Hashtable mappingDataDBvsLDAP = new Hashtable();
	/**
	 * The scheduled request this run reports errors and history ids to; null when built through
	 * the single-argument getInstance.
	 */
	ScheduledRequest robo = null;
	/**
	 * Every DB_COLUMN in this config's mapping rows, loaded by init.
	 */
	HashSet<String> configuredDBColumns = new HashSet<String>();
	/**
	 * Columns read from the source and kept in the mirror: configured columns, key columns and,
	 * through getEssentialColumns, not-null columns; shared by the read and mirror-update methods.
	 */
	HashSet<String> essentialColumns = new HashSet<String>();
	/**
	 * Key column used to identify records in history entries; set by readData and
	 * updateLocalDBColumns.
	 */
	String primaryColumn = null;
	/**
	 * JVM-wide flag so the key store provider is registered at most once.
	 */
	private static boolean isKeyStoreProviderRegistered = false;
	
	/**
	 * Registers the Azure Key Vault column-encryption provider with the SQL Server driver at most
	 * once per JVM. The flag is set only after registration returns, so a failed attempt is logged
	 * and tried again on the next encrypted connection; a null client id or key skips registration
	 * without any message.
	 */
	private static void registerAzureKeyStoreProvider(String azureClientID,String azureClientKey) {

		if( !isKeyStoreProviderRegistered && azureClientID != null && azureClientKey != null) {
			try {
				final SQLServerColumnEncryptionAzureKeyVaultProvider akvProvider = new SQLServerColumnEncryptionAzureKeyVaultProvider(azureClientID,
						azureClientKey);
				Map<String, SQLServerColumnEncryptionKeyStoreProvider> keyStoreMap = new HashMap <String, SQLServerColumnEncryptionKeyStoreProvider>();
				keyStoreMap.put(akvProvider.getName(), akvProvider);
				SQLServerConnection.registerColumnEncryptionKeyStoreProviders(keyStoreMap);
				isKeyStoreProviderRegistered = true;
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE,"Exception occured while registering Azure Key Store Provider. Error message: "+ e.getMessage());
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Selects the AutoIntegAdvancCriteriaDetails rows used by getAdvancedSelectQuery and
	 * getAdvancedCriteria; leaving it null means neither adds a filter.
	 */
	public void setIntegAdvncCriteriaId(Long integAdvncCriteriaId) {
		this.integAdvncCriteriaId = integAdvncCriteriaId;
	}
	
	/**
	 * Reading may start only when the mandatory mapping check passes and no two source rows share
	 * the same primary-column values. Config is reloaded through DBDataSourceUtil here rather than
	 * taken from configData, and the input table is INPUT_TABLE_NAME when present, else
	 * TABLE_NAME. Any db type other than mssql takes the oracle branch. Finding duplicates also
	 * records DUPLICATE_ROWS_FOUND_IN_DATASOURCE on robo.
	 */
	@Override
	public boolean canProceedToRead(String syncType) {
		boolean mandatoryAttrib = checkMandatoryAttribMapping(syncType, configId, "TPIntegrationAttrMapping",robo);
		boolean duplicateRowsAvailable = false;
		
		Hashtable configData = DBDataSourceUtil.getConfigDetails(configId);
		String dbType = (String) configData.get("DB_TYPE");
		if ( dbType.equalsIgnoreCase( "mssql" ) ) {
			
			Integer serverID = (Integer)configData.get("SERVER_ID");
			String databaseName = (String)configData.get("DATABASE_NAME");
			String sqlTableName = configData.containsKey("INPUT_TABLE_NAME") ?  (String) configData.get( "INPUT_TABLE_NAME" ) : (String) configData.get( "TABLE_NAME" );
			
			String selectQueryToCheckDuplicateRows = getSelectQueryToCheckDuplicates(configId, sqlTableName,"mssql");
			// The string false is a sentinel for no primary mapping rows or a failure to build the
			// query; the duplicate check is then skipped and counts as finding none.
			if(!selectQueryToCheckDuplicateRows.equalsIgnoreCase("false")) {
				duplicateRowsAvailable = MSSQLDataSourceUtil.isDuplicateRowsAvailable(serverID, databaseName, selectQueryToCheckDuplicateRows);
			}
		} else {
			Integer serverID = (Integer)configData.get("SERVER_ID");
			String sid = (String)configData.get("SID");
			String sqlTableName = configData.containsKey("INPUT_TABLE_NAME") ?  (String) configData.get( "INPUT_TABLE_NAME" ) : (String) configData.get( "TABLE_NAME" );
			String selectQueryToCheckDuplicateRows = getSelectQueryToCheckDuplicates(configId, sqlTableName,"oracle");
			if(!selectQueryToCheckDuplicateRows.equalsIgnoreCase("false")) {
				duplicateRowsAvailable = OracleDataSourceUtil.isDuplicateRowsAvailable(serverID, sid, selectQueryToCheckDuplicateRows);
			}
		}

		if(duplicateRowsAvailable) {
			robo.addErrorCode(AutomationConstants.DUPLICATE_ROWS_FOUND_IN_DATASOURCE);
		}
		return mandatoryAttrib && !duplicateRowsAvailable;
	}
	
	/**
	 * Builds a GROUP BY ... HAVING count(*) > 1 query over the DB columns mapped as primary for
	 * this config. Example for mssql with primary columns EMP_ID and DEPT and input table
	 * hr.Staff: SELECT EMP_ID,DEPT,count(*) FROM [hr].[Staff] GROUP BY EMP_ID,DEPT HAVING count(*)
	 * > 1. Column names go in unquoted, and for oracle the table name is used as given. Returns
	 * the string false when there are no primary rows or anything throws.
	 */
	private static String getSelectQueryToCheckDuplicates(int configId,String inputTableName,String dbType) {
		String resultQuery = "";
		StringBuffer queryColumns = new StringBuffer();
		if(dbType.equalsIgnoreCase("mssql")) {
			String schemaName = "dbo";
			String tableName = "";
			// Only the first dot separates schema from table, since the table part uses split
			// limit 2: a.b.c becomes schema a and table b.c, and a name without a dot gets the dbo
			// schema.
			if(inputTableName.contains(".")) {
				schemaName = inputTableName.split("\\.")[0];
				tableName = inputTableName.split("\\.", 2)[1];
			} else {
				tableName = inputTableName;
			}
			inputTableName = "["+schemaName+"].["+tableName+"]";
		}
		try {
			Table table = Table.getTable("TPIntegrationAttrMapping");
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn( "TPIntegrationAttrMapping", "CONFIG_ID" ), configId,
					0);
			criteria = criteria.and(Column.getColumn( "TPIntegrationAttrMapping", "IS_PRIMARY" ), true, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null,"*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(dataObject.isEmpty()) {
				return "false";
			}
			Iterator it = dataObject.getRows( "TPIntegrationAttrMapping" );
			while ( it.hasNext() ) {
				Row row = (Row) it.next();
				String dbColumnName = (String) row.get( "DB_COLUMN" );
				queryColumns.append(dbColumnName+",");
			}
			
			// Drops the trailing comma the loop leaves; the isEmpty check above ensures at least
			// one column was appended.
			String selectionCriteria = queryColumns.toString().substring(0, queryColumns.length()-1);
								
			resultQuery = "SELECT "+selectionCriteria+",count(*) FROM "+inputTableName+" GROUP BY "+selectionCriteria +" HAVING count(*) > 1";
		} catch (Exception e ) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting select query to check duplicates. Error message: "+ e.getMessage());
			e.printStackTrace();
			return "false";
		}
		
		return resultQuery;
	}
	/**
	 * Rebuilds the shared essentialColumns set as the union of the configured mapping columns, the
	 * input table's primary keys and the columns the source connection's metadata reports as not
	 * nullable for the name from getLocalTableName, then returns that same field. Any IS_NULLABLE
	 * value other than YES, in any case, counts as not nullable. If an exception occurs midway the
	 * set keeps whatever was added before it.
	 */
	private HashSet<String> getEssentialColumns(){

		ResultSet resultSet = null;
		try {
			DatabaseMetaData meta = connection.getMetaData();
			String sqlTableName = configData.get("INPUT_TABLE_NAME");
			ArrayList<String> pkList = getDBPrimaryKeys(sqlTableName);
			ArrayList<String> notNullColumnsList = new ArrayList<>();
			// Cleared so columns gathered by earlier calls on this instance do not linger.
			essentialColumns.clear();
			essentialColumns.addAll(configuredDBColumns);
			essentialColumns.addAll(pkList);
			String generatedTableName = getLocalTableName();
			resultSet = meta.getColumns(null, null, generatedTableName, "%");
			while (resultSet.next()) {
				String colName = resultSet.getString("COLUMN_NAME");
				String isNullable  =  resultSet.getString("IS_NULLABLE");
				if(!isNullable.equalsIgnoreCase("yes")) {
					notNullColumnsList.add(colName);
				}
			}
			essentialColumns.addAll(notNullColumnsList);
        } catch(Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while getting Essential Columns. Error message: "+ e.getMessage());
            e.printStackTrace();
        } 
        finally{
           if(resultSet != null) {
             try{
            	 	resultSet.close();
             }catch(SQLException e) {
            	 	e.printStackTrace();
             }
           }
        }
		return essentialColumns;
	}
   
	/**
	 * Returns the subclass's source query for the essential columns, extended with a where clause
	 * from the stored advanced criteria when integAdvncCriteriaId is set. Criteria rows are read
	 * in PROCESSING_ORDER order and folded left, each row wrapping everything before it in
	 * parentheses. Rows flagged CHANGE_REQUIRED have their value recomputed and written back
	 * before use, and the final query is logged only when criteria apply.
	 */
	public String getAdvancedSelectQuery() {
	    String query = getSelectQuery(getEssentialColumns());
        if (integAdvncCriteriaId != null) {
            try {
                Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID" ), integAdvncCriteriaId,
                        0);
                SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
                critQuery.addSelectColumn(Column.getColumn(null,"*"));
                critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "PROCESSING_ORDER"), true));
                critQuery.setCriteria(c);
                DataObject obj = DataAccess.get(critQuery);
                String criteria ="";
                
                if(obj!=null) {
                	DebugUtil.printAdvancedCriteria(obj);
                	Iterator it = obj.getRows( "AutoIntegAdvancCriteriaDetails");
                	boolean columnValuesChanged = false;
                	while(it.hasNext()){
                       Row row = (Row) it.next();
                       
                       // The joining word comes from the current row's PROCESS_MATCH_CRITERIA and
                       // is skipped for the first row. Example with rows A, B marked AND and C
                       // marked OR: (A), then ((A) AND B), then (((A) AND B) OR C), so each join
                       // applies to the whole expression built so far.
                       if( !criteria.isEmpty() ) {
                           criteria = criteria+" "+ (String) row.get( "PROCESS_MATCH_CRITERIA" );
                       }
                       
                       String dbColumnName = row.get("COLUMN_NAME").toString();
                       String columnValue = row.get("COLUMN_VALUE").toString();
                       Integer changeRequiredFlag = (Integer)row.get( "CHANGE_REQUIRED" );
                       String matchCriteria = row.get("MATCH_CRITERIA").toString();
                       JSONObject columnTypeMap = new JSONObject();
                       columnTypeMap = DBDataSourceUtil.getColumnNameVsTypeMapping(configId);
                       // When the stored row asks for a change, getNewColumnValue derives a new
                       // value from the stored one and the column's type in the config's
                       // column-type map; a null result throws.
                       if(changeRequiredFlag == 1)
                       {
                    	   String dataType= (String )columnTypeMap.get( dbColumnName );
                    	   String updatedColumnValue = MgmtAutomationAction.getNewColumnValue(columnValue,dataType);
                    	   if(updatedColumnValue == null)
                    	   {
                    		   sIMFLogger.log(Level.SEVERE,"Automation Execution must be stopped, data conflict in advanced filter");
                    	       throw new Exception("Automation Execution must be stopped, data conflict in advanced filter");
                    	   }
                    	   if(updatedColumnValue != columnValue)
                    	   {
                    		   if(!matchCriteria.equals("1")){ //criteria other than 1: move the value to the next day and use match criteria 26
                    			   //Get changed to next day
                    			   Date dt = new Date(updatedColumnValue);
                    			   // Calendar.add rolls over month and year boundaries, so the
                    			   // last day of a month moves to the first day of the next.
                    			   Calendar current= Calendar.getInstance();
                    			   current.setTime(dt);
                    			   current.add(Calendar.DATE, 1);
	                	        	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    			   updatedColumnValue = df.format(current.getTime());
                    			   matchCriteria = "26";
                    		   }
                    		   //Update the stored criteria
                    		   row.set("COLUMN_VALUE", updatedColumnValue );
                    		   // COMPONENT_ID is set to 151 along with the new value and match
                    		   // criteria; these edits stay in memory until the single update
                    		   // after the loop.
                    		   row.set("COMPONENT_ID", 151);
                    		   row.set("MATCH_CRITERIA", Integer.parseInt(matchCriteria));
                    		   columnValue = updatedColumnValue;
                    	   }
                    	   columnValuesChanged = true;
                    	   // CHANGE_REQUIRED is cleared even when the value came back unchanged,
                    	   // so the next call reads the row as needing no change.
                    	   row.set("CHANGE_REQUIRED", 0 );
                    	   obj.updateRow(row);
                       }
                       // Quoting differs per db type: mssql always gets [name]; others get double
                       // quotes only when the name contains a space, so First Name is quoted and
                       // EMP_ID stays bare.
                       String dbType = configData.get("DB_TYPE");
                       if(dbType.equalsIgnoreCase("mssql")) {
                    	   dbColumnName="["+dbColumnName+"]";
                       } else {
                    	   dbColumnName = dbColumnName.contains(" ") ? "\""+dbColumnName+"\"" : dbColumnName;
                       }
                       
                       criteria =  criteria + " " + DBDataSourceUtil.getProcessedWhereCriteria(dbColumnName , columnValue, Integer.parseInt( matchCriteria ), dbName);
                       criteria = "("+criteria.trim() + ")";
                    }
                	// All changed criteria rows are persisted in one update, and only when at
                	// least one row had CHANGE_REQUIRED set.
                	if(columnValuesChanged)
                	{
                		CommonUtil.getPersistence().update(obj); 
                	}
                }
                
                if( !criteria.isEmpty() ) {
                    query = query + " where " + criteria;
                }
            } catch( Exception e ) {
            	sIMFLogger.log(Level.SEVERE,"Exception occured while getting Advanced Select Query. Error message: "+ e.getMessage());
                e.printStackTrace();
            }
            System.out.println("Generated Query to gather the data from datasource: "+query);
            sIMFLogger.log(Level.INFO,"Generated Query to gather the data from datasource: "+query);
            return query;
        }
        
        return query;
    }
    
    /**
     * getConfigData, getUrlString and getDriverClass are called from the constructors through
     * init, before any subclass constructor body or field initializer runs, so they can rely only
     * on fields set here. getSelectQuery receives a set of column names, and its result is
     * executed on the shared connection.
     */
    protected abstract String getUrlString();
    protected abstract String getDriverClass();
    protected abstract String getSelectQuery(HashSet columns);
    protected abstract Hashtable getConfigData(int configId);
    protected abstract boolean isTableExists(String tableName);
    
    /**
     * Each constructor sets configId before getConfigData and init because both read it; init
     * throws when no connection can be opened, so every instance that is returned has a
     * connection.
     */
    public DBInputDataSource(int configId, String secondarySource) throws Exception {
        this.configId = configId;
        configData = getConfigData(configId);
        init();
    }
    
    public DBInputDataSource(int configId) throws Exception {
        this.configId = configId;
        configData = getConfigData(configId);
        init();
    }
    
    /**
     * A non-null scheduleId marks the instance as scheduled, which adds the schedule id to the
     * local table name; robo is stored before init so a connection failure can be recorded against
     * it.
     */
    public DBInputDataSource(int configId, Long scheduleId, ScheduledRequest robo) throws Exception {
        this.configId = configId;
        this.robo = robo;
        if(scheduleId!=null){
            isSchedule = true;
            this.scheduleId = scheduleId;
        }
        configData = getConfigData(configId);
        init();
    }
    
    /**
     * Passes no schedule and no ScheduledRequest, so the local table name carries only the config
     * id.
     */
    public static DBInputDataSource getInstance(int configId) throws Exception {
        return getInstance(configId, null, null);
    }
    
    /**
     * Picks the subclass from the config's db type, matched case-sensitively against mssql and
     * oracle. Any other value, or an exception from a constructor such as a failed connection,
     * yields null, so callers must check the result.
     */
    public static DBInputDataSource getInstance(int configId, Long scheduleId, ScheduledRequest robo) {
        String dbType = DBDataSourceUtil.getDBType(configId);
        try {
            if(dbType.equals("mssql")) {
                return new MSSQLInputDataSource(configId, scheduleId, robo);
            }   
            else if(dbType.equals("oracle")) {
                return new OracleInputDataSource(configId, scheduleId, robo);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Order matters here: dbName must be set before getConnection reads it, and the connection and
     * configured columns must exist before createTable queries source metadata. syncType starts as
     * all.
     */
    private void init() throws Exception {

        dbName = DBDataSourceUtil.getDBType(configId);
        connection = getConnection();
        syncType = "all";
        if(connection == null) {
            if(robo != null)
            {
            	// For policy-based automation the first policy request action id is used,
            	// otherwise the request's own action; the history entry is created with
            	// CONNECTION_FAILURE and empty key column names, and its id is handed to robo.
            	Long reqAction = robo.isPolicyBasedAutomation() ? (Long)robo.getPolicyRequestActionIDS().get( 0 ) : robo.getRequestAction();
                dataSourceHistoryId = ADMPExternalDSHistoryReportUtil.initHistoryReportData( getDataSourceIdForScheduleId(scheduleId), reqAction,"","",configId,robo.getSubCategory(),ADMPExternalDSHistoryReportUtil.CONNECTION_FAILURE);
                robo.setDataSourceHistoryId(dataSourceHistoryId);
            }
            sIMFLogger.log(Level.SEVERE,"thirdparty connection issue while initializing.");
            // The exception aborts construction; getInstance catches it and returns null.
            throw new Exception("admp.auto.integ.thirdparty.connection_issue");
        }
        // Fills both mapping tables from TPIntegrationAttrMapping, using GENERIC_COLUMN as the
        // generic name and DB_COLUMN as the source column.
        initAttrMapping( "GENERIC_COLUMN","DB_COLUMN", mappingDataLDAPvsDB, mappingDataDBvsLDAP, configId, "TPIntegrationAttrMapping" );
        sIMFLogger.log(Level.FINE,"configId: "+configId+" configuration mapping details for this automation: "+ mappingDataLDAPvsDB );
        configuredDBColumns = getConfigColumns();
        createTable();
    }
    
    /**
     * Returns the existing connection if set, else opens a new one from the subclass's URL and
     * driver class with the USER_NAME and PASSWORD entries. For mssql with IS_DATA_ENCRYPTED true,
     * column encryption is enabled on the URL, after registering the Azure key store provider when
     * KEYSTORE_PROVIDER is azure. On failure the exception message is recorded on robo under
     * SQL_EXCEPTION_GENERIC and null is returned, which init turns into an exception.
     */
    private Connection getConnection() {
        if(connection != null) {
            return connection;
        }
        try {
            String userName = configData.get("USER_NAME");
            String password = configData.get("PASSWORD");
            String url = getUrlString();
            String driverClass = getDriverClass();
            Class.forName(driverClass);
            if(dbName.equalsIgnoreCase("mssql") && configData.containsKey("IS_DATA_ENCRYPTED") && configData.get("IS_DATA_ENCRYPTED").equalsIgnoreCase("true")) {
            		// KEYSTORE_PROVIDER has to be present whenever IS_DATA_ENCRYPTED is true; a
            		// missing entry throws here and ends in the failure path below.
            		if(configData.get("KEYSTORE_PROVIDER").equalsIgnoreCase("azure")) {	
            			registerAzureKeyStoreProvider(configData.get("AZURE_CLIENT_ID"), configData.get("AZURE_CLIENT_KEY"));
            		}
            		// The setting is appended as one more URL property, so a URL u becomes
            		// u;columnEncryptionSetting=Enabled;.
            		url = url+";columnEncryptionSetting=Enabled;";
            }
            Connection conn = DriverManager.getConnection(url, userName, password);
            return conn;
        } catch (Exception e) {
        	robo.addErrorCode(AutomationConstants.SQL_EXCEPTION_GENERIC);
    		HashMap errDetailsMap = new HashMap();
    		errDetailsMap.put("exception", e.getMessage());
    		robo.setErrorCodeValues(AutomationConstants.SQL_EXCEPTION_GENERIC, errDetailsMap);
            System.out.println( "Connection exception occurred..." );
            sIMFLogger.log(Level.SEVERE,"Connection exception occured... Error message: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
   /**
    * Copies every source row into a temporary table named after the mirror plus _temp, created
    * from the mirror's definition with its own primary key named after the temp table plus _PK
    * over the same columns; for example IntegrationDBRecords_7 gives IntegrationDBRecords_7_temp.
    * Non-null values are trimmed and passed through getUpdatedValue with the generic-to-DB
    * mapping. All rows are written in one update, and getDeletedUsersCriteria later compares
    * against this table and drops it.
    */
   private void addResultSetToTempTable( ResultSet rs,String generatedTableName ) {
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            String tempTableName = generatedTableName+"_temp";
            if(tableDef!=null){
                tableDef.setTableName(tempTableName);
                PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
                ArrayList<String> pkList = new ArrayList<>(primaryKeyDef.getColumnList());
                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName( tempTableName+"_PK" );
                for(String col : pkList){
                    pkDef.addColumnName( col );
                }
                pkDef.setTableName( tempTableName );
                tableDef.setPrimaryKey(pkDef);
                DynamicTableUtil.createDynamicTable( tableDef );
            }
            ResultSetMetaData columns = rs.getMetaData();
            
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            while(rs.next()){
                Row row = new Row(tempTableName);
                for ( int i = 1; i <= columns.getColumnCount(); i++ ) {
                    String dbColumnName = columns.getColumnName( i );
                    Integer dbColumnType = columns.getColumnType( i );
                    // Values are read by column label, so the temp table needs a column under each
                    // name the query returns.
                    String col = rs.getString(dbColumnName);
                    if ( col!= null ){
                        row.set( dbColumnName, getUpdatedValue( dbColumnName, col.trim(), mappingDataLDAPvsDB ) );
                    } else {
                    	// A null becomes null in INTEGER columns and an empty string in any other
                    	// column.
                    	if ( dbColumnType == Types.INTEGER ){
                    		row.set( dbColumnName, null);  
                    	} else {//for non-integer columns
                    		row.set( dbColumnName, "");	
                    	}
                    }
                }
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().update(dataObject); 
        } catch(Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while adding ResultSet to temporary table. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
    } 
   
   /**
    * Builds the stored advanced criteria as a persistence Criteria on columns of
    * generatedTableName instead of SQL text, converting each stored match criteria through
    * getMickeyMatchCriteria. The first row starts the expression; each later row is joined with or
    * or and per its PROCESS_MATCH_CRITERIA, compared case-insensitively, and a row with any other
    * value is left out. Stored values are used as they are, without the CHANGE_REQUIRED step.
    * Returns null when no id is set or no rows exist, and on an exception whatever was built so
    * far.
    */
   public Criteria getAdvancedCriteria(String generatedTableName) {
       Criteria advncCriteria = null;
       try {
           if ( integAdvncCriteriaId != null ) {
               Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID" ),
                                         integAdvncCriteriaId, 0);
               SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
               critQuery.addSelectColumn(Column.getColumn(null, "*"));
               critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails",
                                                                       "PROCESSING_ORDER"), true));
               critQuery.setCriteria(c);
               DataObject obj = DataAccess.get(critQuery);
               if(obj!=null) {
               	DebugUtil.printAdvancedCriteria(obj);
               	Iterator it = obj.getRows( "AutoIntegAdvancCriteriaDetails");
               	while(it.hasNext()){
               		Row r = (Row) it.next();
                       Column column = Column.getColumn(generatedTableName, (String)r.get("COLUMN_NAME"));
                       String columnValue  = (String)r.get("COLUMN_VALUE");
                       int matchCriteria = getMickeyMatchCriteria(Integer.parseInt(r.get("MATCH_CRITERIA").toString()));

                       Criteria crit = new Criteria(column, columnValue, matchCriteria);
                       
                       if(advncCriteria == null)
                           advncCriteria = crit;
                       else if(((String)r.get( "PROCESS_MATCH_CRITERIA" )).equalsIgnoreCase("or"))
                           advncCriteria = advncCriteria.or(crit);
                       else if(((String)r.get( "PROCESS_MATCH_CRITERIA" )).equalsIgnoreCase("and"))
                           advncCriteria = advncCriteria.and(crit);
                   }
               }
           }
       } catch(Exception e) {
           sIMFLogger.log(Level.SEVERE,"Exception occured while getting Advanced Criteria. Error message: "+ e.getMessage());
           e.printStackTrace();
       }
       return advncCriteria;
   }
   
	/**
	 * Finds mirror rows whose key columns have no match in the temp table, meaning the source no
	 * longer returns them, and returns one Criteria covering those rows: an OR of per-row ANDs
	 * over the key columns of the mirror. Rows still present get a status 1 history entry under
	 * primaryColumn and External_DS_Column, so readData must have set those and
	 * dataSourceHistoryId. Example: mirror rows 1, 2, 3 with temp rows 1 and 3 leave only row 2,
	 * so the result covers row 2; an empty mirror or no unmatched rows gives null.
	 */
	private Criteria getDeletedUsersCriteria(String generatedTableName) {

		Criteria missingInTPTableCrit = null;
		String tempTableName = generatedTableName + "_temp";
		try {
			List<String> pkList = DBUtil.getPrimaryKeysForTable(generatedTableName);
			DataObject dataObject = CommonUtil.getPersistence().get(generatedTableName, (Criteria) null);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows(generatedTableName);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Criteria singleUserCrit = null;
					for (String key : pkList) {
						Criteria singleKeyCrit = new Criteria(Column.getColumn(tempTableName, key), row.get(key),
								0);
						if (singleUserCrit == null) {
							singleUserCrit = singleKeyCrit;
						} else {
							singleUserCrit = singleUserCrit.and(singleKeyCrit);
						}
					}
					// One persistence lookup per mirror row, so the cost grows with the mirror's
					// size.
					DataObject missingRecords = CommonUtil.getPersistence().get(tempTableName, singleUserCrit);
					// Reset so the same variable can be rebuilt against the mirror's columns
					// instead of the temp table's.
					singleUserCrit = null;
					if (missingRecords.isEmpty()) {
						for (String key : pkList) {
							Criteria singleKeyCrit = new Criteria(Column.getColumn(generatedTableName, key),
									row.get(key), 0);
							if (singleUserCrit == null) {
								singleUserCrit = singleKeyCrit;
							} else {
								singleUserCrit = singleUserCrit.and(singleKeyCrit);
							}
						}

						if (missingInTPTableCrit == null) {
							missingInTPTableCrit = singleUserCrit;
						} else {
							missingInTPTableCrit = missingInTPTableCrit.or(singleUserCrit);
						}

					} else {
						ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String) row.get(primaryColumn),
								(String) row.get(External_DS_Column), dataSourceHistoryId,
								1, null);
					}
				}
			}
			// The temp table is dropped here on success and again in the catch on failure, so it
			// does not outlive this call.
			CommonUtil.getPersistence().dropTable(tempTableName);
		} catch (Exception ex) {
			sIMFLogger.log(Level.SEVERE,
					"Exception occured while getting Deleted Users Criteria. Error message: " + ex.getMessage());
			ex.printStackTrace();
			try {
				CommonUtil.getPersistence().dropTable(tempTableName);
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE,
						"Exception occured while trying to remove temp table. Error message: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return missingInTPTableCrit;
	}

    /**
     * The advanced criteria narrows the deleted set: with both present the result is missing AND
     * advanced; with no unmatched rows it is null whatever the advanced criteria, and with no
     * advanced criteria the unmatched-row criteria is returned alone. getDeletedUsersCriteria runs
     * first, so the temp table is already dropped when getAdvancedCriteria reads the criteria
     * table.
     */
    private Criteria getDeletedUsersAdvncCriteria( String generatedTableName ) {
        Criteria missingInTPTableCrit = getDeletedUsersCriteria( generatedTableName );
        Criteria advncCriteria = getAdvancedCriteria( generatedTableName );
        if ( missingInTPTableCrit != null && advncCriteria != null ) {
            missingInTPTableCrit = missingInTPTableCrit.and(advncCriteria);
        }
        return missingInTPTableCrit;
    }
    
	/**
	 * Chooses a second DB column to identify records in history entries next to the primary
	 * column. The fixed list of generic names is scanned in order and the first one mapped to a DB
	 * column other than primaryColumn wins; the first mapped column equal to primaryColumn is kept
	 * as a fallback. Failing that, any mapping whose generic name is outside the list and not
	 * equal to primaryColumn is taken, in Hashtable order. Example: mail mapped to EMAIL with
	 * primary EMP_ID gives EMAIL; only employeeID mapped to EMP_ID gives EMP_ID; an empty mapping
	 * gives an empty string.
	 */
	public String getExternalDSColumn(String primaryColumn) {
		String columnName = "";
		String newColumnName = "";
		Vector UNIQUE_LDAPS = new Vector(
				Arrays.asList("mail", "sAMAccountName", "userPrincipalName", "givenName", "employeeID", "name"));
		for (int i = 0; i < UNIQUE_LDAPS.size(); i++) {
			if (mappingDataLDAPvsDB.containsKey(UNIQUE_LDAPS.get(i))) {
				if (!primaryColumn.equals(mappingDataLDAPvsDB.get(UNIQUE_LDAPS.get(i)))) {
					columnName = (String) mappingDataLDAPvsDB.get(UNIQUE_LDAPS.get(i));
					break;
				} else {
					if (newColumnName.isEmpty()) {
						newColumnName = (String) mappingDataLDAPvsDB.get(UNIQUE_LDAPS.get(i));
					}
				}
			}
		}
		if (columnName.isEmpty()) {
			for (Object key : mappingDataLDAPvsDB.keySet()) {
				if (!UNIQUE_LDAPS.contains(key) && !primaryColumn.equals(key)) {
					columnName = (String) mappingDataLDAPvsDB.get(key);
					break;
				}
			}
		}
		return columnName.isEmpty() ? newColumnName : columnName;
	}
	
	/**
	 * Reads the source and returns the records this sync type should act on, also filling
	 * allGenericData with every source row on the added and modified paths. It resolves the key
	 * and reporting columns, opens a history report and picks the query, then follows either the
	 * deleted path, which compares the mirror with a temp copy of the source, or the row-by-row
	 * path that checks each source row against the mirror snapshot. Returns genData, or null on
	 * any exception.
	 */
	@Override
	public GenericData readData(final String syncType) {
	    ResultSet rs = null;
	    Iterator it = null;
	    this.syncType = syncType;
	    try {
	        Statement stmt = connection.createStatement();
	        String selectQuery = "";
	        
	        String sqlTableName = configData.containsKey("INPUT_TABLE_NAME") ?  configData.get( "INPUT_TABLE_NAME" ) : configData.get( "TABLE_NAME" );
	        ArrayList<String> pkList = getDBPrimaryKeys(sqlTableName);
	        // primaryColumn is the first entry of a list built from a HashSet, so with a composite
	        // key which column is chosen is not fixed; when neither metadata nor mapping gives a
	        // key, get(0) throws and readData returns null.
	        primaryColumn = pkList.get(0);
	        sIMFLogger.log(Level.INFO,"sqlTableName: "+ sqlTableName );
	        sIMFLogger.log(Level.INFO,"Primary key list: "+ pkList );
	        
	        External_DS_Column = getExternalDSColumn(pkList.get(0));
	        // robo is used without a null check, so readData needs an instance built with a
	        // ScheduledRequest.
	        Long reqAction = robo.isPolicyBasedAutomation() ? (Long)robo.getPolicyRequestActionIDS().get( 0 ) : robo.getRequestAction();
            // Starts the history report with DATA_PARSING_SUCCESS; every later history entry in
            // this run is attached to this id.
            dataSourceHistoryId = ADMPExternalDSHistoryReportUtil.initHistoryReportData( getDataSourceIdForScheduleId(scheduleId), reqAction,primaryColumn,External_DS_Column,configId,robo.getSubCategory(), ADMPExternalDSHistoryReportUtil.DATA_PARSING_SUCCESS);
            robo.setDataSourceHistoryId(dataSourceHistoryId);
            
            essentialColumns.addAll(configuredDBColumns);
        	essentialColumns.addAll(pkList);
            
            // Deleted-row detection needs every source row, so it uses the plain query; the added
            // and modified paths use the advanced query, so filtered-out rows are never compared.
            if ( syncType.equalsIgnoreCase( AutomationConstants.GET_DELETED ) ) {
                selectQuery = getSelectQuery(getEssentialColumns());
            } else {
            	selectQuery = getAdvancedSelectQuery();
            }
            rs = stmt.executeQuery(selectQuery);    
            rs.getMetaData(); 
            
            String generatedTableName = getLocalTableName();
            Row generatedTableRow = new Row(generatedTableName);
            new ArrayList<>(generatedTableRow.getColumns());
            DBDataSourceUtil.getDBAttrMapping(configId);
            DBDataSourceUtil.getDbColumntoLdapMapping(configId);
            
            if(syncType.equalsIgnoreCase(AutomationConstants.GET_DELETED)){
                // The deleted path works in the local database: source rows go to the temp table,
                // then the mirror rows absent from it are fetched with the criteria from
                // getDeletedUsersAdvncCriteria.
                addResultSetToTempTable( rs,generatedTableName );
                Criteria missingInTPTableCrit = getDeletedUsersAdvncCriteria( generatedTableName );
                sIMFLogger.log(Level.FINE,"generated missingInTPTable Criteria: \n" + missingInTPTableCrit );
                
                if( missingInTPTableCrit != null ) {
                    DataObject generatedTableObj = CommonUtil.getPersistence().get( generatedTableName, missingInTPTableCrit );
                    it = generatedTableObj.getRows( generatedTableName);
                    while(it.hasNext()){
                        Hashtable record = new Hashtable();
                        Hashtable chkRecord = new Hashtable();
                        Row r = (Row) it.next();
                        // record maps generic names to values for mapped, non-null columns only,
                        // while chkRecord keeps each essential column by DB name with an empty
                        // string for null, so every essential column has a string entry.
                        for(String columnName:essentialColumns) {
                        	String columnValue = "";
                        	if(r.get( columnName )!=null){
                        		columnValue = r.get( columnName ).toString().trim();
	                            if(mappingDataDBvsLDAP.get( columnName ) != null){
	                            	String lDAPName = mappingDataDBvsLDAP.get( columnName ).toString();
	                            	if ( lDAPName != null ) {
	                                    record.put( lDAPName, columnValue );
	                                }                       
	                            }
	                                                                                     
                        	}
	                        chkRecord.put(columnName, columnValue);
                        }
                        
                        // Each reported row gets a history entry with status 5, and its id is
                        // stored in chkRecord under UNIQUE_ID before the pair is added to genData.
                        Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)chkRecord.get( primaryColumn ), (String)chkRecord.get( External_DS_Column ), dataSourceHistoryId, 5, null);
                        chkRecord.put("UNIQUE_ID", uniqueId.toString());
                        genData.addRecord( record, chkRecord );
                    }
                }
            } else {
                // handleDataSync receives the schedule id and mirror table; when it reports
                // deleted rows the run logs that a full sync cleared the mirror.
                boolean rowsDeleted = handleDataSync(scheduleId, generatedTableName);
                if(rowsDeleted){
                    out.log(Level.INFO,"Full Sync Option Enabled, All Existing Rows are deleted.");
                    sIMFLogger.log(Level.INFO,"Full Sync Option Enabled, All Existing Rows are deleted.");
                }
                // The mirror snapshot is loaded once per instance and reused by recordPresentInDB
                // and isRecordModified for every source row, so those checks do not query the
                // database row by row; a load failure is printed and leaves it null.
                if(recordCheckDO==null)
                {
                	try {
                		recordCheckDO = CommonUtil.getPersistence().get(generatedTableName,(Criteria)null);
                    	}
                	catch(Exception e) {
                		e.printStackTrace();
                	}
                }
                int rs_size = 0;
                while (rs.next ()) {
                    Hashtable record = new Hashtable();
                    Hashtable chkRecord = new Hashtable();
                    // Unlike the deleted path, null columns are left out of chkRecord entirely.
                    // Reading by essential column name means the source query must return each
                    // essential column under that label, or getString throws an SQLException that
                    // ends the read.
                    for(String columnName:essentialColumns) {
                        
                        if ( rs.getString ( columnName ) != null ) {
                            String columnValue  = rs.getString ( columnName ).trim();
                            
                            //Source Data
                            if(mappingDataDBvsLDAP.get( columnName ) != null){
                                String lDAPName = mappingDataDBvsLDAP.get( columnName ).toString();
                                if ( lDAPName != null ) {
                                    record.put( lDAPName, columnValue );
                                }                        
                            }
                            chkRecord.put(columnName, columnValue );
                            
                        }
                    }
                    //Collect all records received from the source
                    allGenericData.addRecord( record, chkRecord );
                    //analyzing and suggesting actions(modify/update/none)
                    if(syncType.equalsIgnoreCase( AutomationConstants.GET_ADDED )){
                        // recordPresentInDB also writes the row's history entry and UNIQUE_ID,
                        // whether or not the row is new.
                        if(!recordPresentInDB( chkRecord )) { 
                            genData.addRecord( record, chkRecord );
                        }
                    } else {
                        // Any sync type other than GET_ADDED reaching here is treated as a
                        // modification check; unmodified rows get their history entry inside
                        // isRecordModified, modified ones here with status 5.
                        if(isRecordModified( chkRecord)) {
                            Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)chkRecord.get(primaryColumn), (String)chkRecord.get( External_DS_Column ), dataSourceHistoryId, 5, null);
                            chkRecord.put("UNIQUE_ID", uniqueId.toString());
                            genData.addRecord( record, chkRecord );
                          }
                    }                                 
                    rs_size++;
                }
                sIMFLogger.log(Level.INFO,"Total records received from the source is "+ rs_size);
            }
            sIMFLogger.log(Level.INFO,"After applying the criteria given by user, filtered response contains "+genData.toJSONArray().length() +" records.");
            sIMFLogger.log(Level.FINE,"Filtered response data which contains records added/deleted/modified and satisfied advanced criteria: \n" + genData.toJSONArray());
        } catch(SQLException e) {
            robo.addErrorCode(AutomationConstants.SQL_EXCEPTION_GENERIC);
    		HashMap errDetailsMap = new HashMap();
    		errDetailsMap.put("exception", e.getMessage());
    		robo.setErrorCodeValues(AutomationConstants.SQL_EXCEPTION_GENERIC, errDetailsMap);
            ADMPExternalDSHistoryReportUtil.updateExtDSHistoryPreviewStatus(dataSourceHistoryId, ADMPExternalDSHistoryReportUtil.CONNECTION_FAILURE);
            sIMFLogger.log(Level.SEVERE,"SQLException occured while reading data. Error message: "+ e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
        	sIMFLogger.log(Level.SEVERE,"Exception occured while reading data. Error message: "+ e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return genData;
    }

    /**
     * Names the local mirror: config 7 with schedule 42 gives IntegrationDBRecords_7_42, and an
     * unscheduled instance for config 7 gives IntegrationDBRecords_7, so scheduled and unscheduled
     * runs of one config keep separate mirrors.
     */
    @Override
    public String getLocalTableName() {
        if(isSchedule){
            return "IntegrationDBRecords_"+configId+"_"+scheduleId;
        } else {
            return "IntegrationDBRecords_"+configId;
        }
    }
    
    /**
     * Compares only data type, max length and nullability; differences in description or any other
     * column property do not count as a change.
     */
    private boolean isColumnModified(ColumnDefinition newColumn, ColumnDefinition oldColumn) {
        
        if(!newColumn.getDataType().equals(oldColumn.getDataType()))
            return true;
        if(newColumn.getMaxLength() != oldColumn.getMaxLength())
            return true;
        if(newColumn.isNullable() != oldColumn.isNullable())
            return true;
        
        return false;
    }
    
    /**
     * Rewrites the mirror from the current source so the next run compares against it, then
     * replaces every per-run collection with an empty one. The attribute mappings and configured
     * columns are filled only by init, which runs from the constructors. The status returned is
     * that of addCurrentRecordsToDB.
     */
    @Override
    public boolean postExecutionUpdate(String syncType) {
        boolean status = true;
        status = addCurrentRecordsToDB();
        genData = new GenericData();
        allGenericData = new GenericData();
        mappingDataLDAPvsDB = new Hashtable();
        mappingDataDBvsLDAP = new Hashtable();
        configuredDBColumns = new HashSet<String>();
        essentialColumns = new HashSet<String>();
        return status;
    }
    
    /**
     * Clears the mirror, brings its columns in line with the source, then inserts one row per
     * record in the given GenericData, setting every input-record entry except UNIQUE_ID as a
     * column. Returns false if any step throws, possibly after the delete has already emptied the
     * mirror.
     */
    private boolean removeAllOldRecordsAndAppend (GenericData allGenericData){

        boolean status = true;
        String generatedTableName = getLocalTableName();
        ArrayList<GenericData.GenericDataRecord> records = allGenericData.getRecords();
        getDBPrimaryKeys( configData.get( "INPUT_TABLE_NAME" ) );
        try{
            //remove all records
            DataAccess.delete(generatedTableName,(Criteria) null);
            //column updation
            updateLocalDBColumns();
            DataObject dataObjectToAdd = CommonUtil.getPersistence().get(generatedTableName, (Criteria)null);
            for(GenericData.GenericDataRecord record : records){
                Hashtable userInput = record.getInputRecord();
                Row r = new Row(generatedTableName);
                Set<String> keys = userInput.keySet();
                Iterator<String> itr = keys.iterator();
                while(itr.hasNext()){
                    String pk = itr.next();
                    if(!pk.equals( "UNIQUE_ID" ))
                    {
                    	r.set(pk,userInput.get(pk));
                    }
                }
                dataObjectToAdd.addRow(r); 
            }
            CommonUtil.getPersistence().update(dataObjectToAdd);   
        } catch (Exception e) {
            status = false;
            sIMFLogger.log(Level.SEVERE,"Exception occured while removing all old records and append. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
        return status;
    }
    
    /**
     * Deletes from the mirror each record of genData, identified by the key columns taken from the
     * record's input map by DB column name. The whole mirror is loaded first, rows are removed
     * from that DataObject, and a single update writes the deletions; any exception returns false.
     */
    private boolean deleteLocalRecords (GenericData genData){
        boolean status = true;
        ArrayList<GenericData.GenericDataRecord> records = genData.getRecords();
        ArrayList<String> pkList = getDBPrimaryKeys( configData.get( "INPUT_TABLE_NAME" ) );
        String generatedTableName = getLocalTableName();
        try{
            DataObject dataObject = CommonUtil.getPersistence().get(generatedTableName, (Criteria)null);
            for(GenericData.GenericDataRecord record : records){
                Hashtable userInput = record.getInputRecord();
                Row r = new Row(generatedTableName);
                for(String pk : pkList){
                    r.set(pk,userInput.get(pk));
                }
                dataObject.deleteRow(r); 
            }
            CommonUtil.getPersistence().update(dataObject);   
        } catch (Exception e) {
            status = false;
            sIMFLogger.log(Level.SEVERE,"Exception occured while deleting local records. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
        return status;
    }
    
    /**
     * Returns the DB columns flagged IS_PRIMARY in this config's mapping rows, without duplicates
     * and in no fixed order; a DataAccessException yields an empty list, which createTable then
     * uses as it is.
     */
    private ArrayList<String> getPrimaryKeysFromConfig(int configId) {
        Set primaryColList = new HashSet();
        try {
            Criteria criteria = new Criteria( Column.getColumn( "TPIntegrationAttrMapping", "CONFIG_ID" ), configId,
                    0 );
            criteria = criteria.and( new Criteria( Column.getColumn("TPIntegrationAttrMapping", "IS_PRIMARY"),true, 0 ) );
            DataObject dataObject = CommonUtil.getPersistence().get( "TPIntegrationAttrMapping", criteria );
            if(dataObject!=null){
                Iterator it = dataObject.getRows( "TPIntegrationAttrMapping" );
                while ( it.hasNext() ) {
                    Row row = (Row) it.next();
                    primaryColList.add( (String) row.get( "DB_COLUMN" ) );
                }
            }
        } catch( DataAccessException e )  {
            sIMFLogger.log(Level.SEVERE,"Exception occured while getting primary keys from config. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
        return new ArrayList<String>(primaryColList);
    }

    /**
     * Reports whether the source record's key already exists in the mirror snapshot, building an
     * AND of per-key criteria from the record's values by DB column name. It also writes the
     * record's history entry, status 5 when absent and status 1 when present, and stores the
     * returned id under UNIQUE_ID. recordCheckDO must be loaded first, as readData does.
     */
    private boolean recordPresentInDB(Hashtable record){
        try {
            String generatedTableName = getLocalTableName();
            ArrayList<String> pkList = getDBPrimaryKeys( configData.get( "INPUT_TABLE_NAME" ) );
            Criteria crit = null;
            if(pkList.size()!=0){
                String colName = pkList.get(0);
                crit = new Criteria(Column.getColumn(generatedTableName, colName), (String)record.get( colName ), 0);
                for(int i=1;i<pkList.size();i++){
                    colName = pkList.get(i);
                    crit = crit.and(new Criteria(Column.getColumn(generatedTableName, colName), (String)record.get( colName ), 0));
                }
            }
            // The lookup runs against the in-memory snapshot, not the database, so rows written
            // during this run are not seen.
            Row r = recordCheckDO.getRow(generatedTableName,crit);
            if(r == null){
            	Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)record.get( primaryColumn ), (String)record.get( External_DS_Column ), dataSourceHistoryId, 5, null);
                record.put("UNIQUE_ID", uniqueId.toString());
            	return false;
            }else {
            	Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)record.get( primaryColumn ), (String)record.get( External_DS_Column ), dataSourceHistoryId, 1, null);
                record.put("UNIQUE_ID", uniqueId.toString());
            }
            return true;
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while checking record present in dB. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
        // An exception is logged and the row is reported as not present.
        return false;
    }
    
    /**
     * Delegates the comparison to InputDataSource.isRecordModified with the mirror snapshot, the
     * key columns and the configured columns. Only the unmodified case writes a status 1 history
     * entry here; readData writes the entry for modified rows.
     */
    private boolean isRecordModified(Hashtable record) {
    	Boolean isModified = InputDataSource.isRecordModified(record,recordCheckDO,getLocalTableName(),getDBPrimaryKeys( configData.get( "INPUT_TABLE_NAME" ) ) ,configuredDBColumns);
    	if(!isModified) {
    		Long uniqueId = ADMPExternalDSHistoryReportUtil.addRecordsToHistoryTable((String)record.get( primaryColumn ), (String)record.get( External_DS_Column ), dataSourceHistoryId, 1, null);
            record.put("UNIQUE_ID", uniqueId.toString());
    	}
    	return isModified;
    }
    /**
     * Collects every DB_COLUMN mapped for this config, key or not; a DataAccessException returns
     * an empty or partial set.
     */
    private HashSet<String> getConfigColumns() {
    HashSet colList = new HashSet();
    try {
        Criteria criteria = new Criteria(Column.getColumn( "TPIntegrationAttrMapping", "CONFIG_ID" ), configId , 0 );
        DataObject dataObject = CommonUtil.getPersistence().get("TPIntegrationAttrMapping", criteria );
        if(dataObject!=null){
            Iterator it = dataObject.getRows( "TPIntegrationAttrMapping" );
            while(it.hasNext()){
                Row row = (Row) it.next();
                colList.add((String)row.get( "DB_COLUMN" ));
            }
        }
    } catch( DataAccessException e ) {
        sIMFLogger.log(Level.SEVERE,"Exception occured while getting config columns. Error message: "+ e.getMessage());
        e.printStackTrace();
    }
    return colList;
    }

    /**
     * Creates the local mirror table when the persistence layer has no definition for it, leaving
     * an existing table untouched. Columns come from the source table's JDBC metadata, restricted
     * to configured and key columns, with types mapped by getMickeyColumnType; the primary key is
     * the source's declared key, else the mapping's primary columns, named after the mirror plus
     * _PK. Column changes on an existing table are left to updateLocalDBColumns.
     */
    private void createTable() {
        String generatedTableName = getLocalTableName();
        ResultSet resultSet = null;
        try{
    	  // Get table definition
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName( generatedTableName );
            // Creating the table
            if( tableDef == null ) {
                String sqlTableName = configData.get( "INPUT_TABLE_NAME" );
                ArrayList<String> pkList = getDBPrimaryKeys( sqlTableName );
                tableDef = new TableDefinition();
                tableDef.setTableName( generatedTableName );
                DatabaseMetaData meta = connection.getMetaData();
                // Second fallback to mapping rows flagged IS_PRIMARY, reached only when
                // getDBPrimaryKeys returned an empty list.
                if(pkList.isEmpty()){
                    pkList = getPrimaryKeysFromConfig(configId);
                }
                String schemaName = null;
                String tableName = "";
                // Only the first two dot-separated parts are used: schema before the first dot and
                // table from the segment after it, so a.b.c gives schema a and table b. Without a
                // dot the schema stays null, so the metadata lookup does not narrow by schema.
                if(sqlTableName.contains(".")) {
                	schemaName = sqlTableName.split("\\.")[0];
                	tableName = sqlTableName.split("\\.")[1];
                }  else {
                	tableName = sqlTableName;
                }
                resultSet = meta.getColumns(null, schemaName, tableName, "%");
                DBDataSourceUtil.getDBAttrMapping(configId);
                HashMap<String,String> dbColumntoLdapMapping = DBDataSourceUtil.getDbColumntoLdapMapping(configId);
                while (resultSet.next()) {
                    String colName        = resultSet.getString("COLUMN_NAME");
                    // Only configured or key columns are mirrored; other source columns are
                    // skipped.
                    if(!configuredDBColumns.contains(colName)&& !pkList.contains(colName)) {
                    	continue;
                    }
                    // The hasColumn check keeps the first definition when metadata returns the
                    // same column name more than once, as can happen when the table name matches
                    // in several schemas.
                    if(!tableDef.hasColumn(colName)) {
	                    String configuredLdap = dbColumntoLdapMapping.containsKey(colName)?dbColumntoLdapMapping.get(colName):"";
	                    int dataType          = resultSet.getInt("DATA_TYPE");
	                    int columnSize        = resultSet.getInt("COLUMN_SIZE");
	                    // Columns mapped to accountStatus are stored as VARCHAR whatever their
	                    // source type.
	                    if(configuredLdap.equalsIgnoreCase( "accountStatus" )) {
	                    	 dataType = Types.VARCHAR;
	                    }
	                    String isNullable     = resultSet.getString("IS_NULLABLE");
	                    String mickeyColumnType = getMickeyColumnType(dataType);
	                    ColumnDefinition coldef = new ColumnDefinition();
	                    coldef.setColumnName(colName);
	                    coldef.setDescription(" ");
	                    coldef.setDataType(mickeyColumnType);
	                    // Key columns are capped at 255: a source key of size 400 gets max length
	                    // 255, while a non-key column of size 400 keeps 400.
	                    if(pkList.contains(colName) && columnSize > 255){
	                        coldef.setMaxLength(255);
	                    } else {
	                        coldef.setMaxLength(columnSize);
	                    }
	                    if(isNullable.equalsIgnoreCase("yes")){
	                        coldef.setNullable(true);
	                    } else {
	                        coldef.setNullable(false);    
	                    }
	                    tableDef.addColumnDefinition(coldef);
                    }
                }
                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName( generatedTableName+"_PK" );
                for(String col : pkList){
                    pkDef.addColumnName( col );
                }
                pkDef.setTableName( generatedTableName );
                tableDef.setPrimaryKey(pkDef);
                DynamicTableUtil.createDynamicTable( tableDef );
                out.log(Level.INFO,"Created table :  " + generatedTableName);
                sIMFLogger.log(Level.INFO,"Created table :  " + generatedTableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            out.log(Level.INFO,"Exception message :  " + message);
            sIMFLogger.log(Level.INFO,"Exception message :  " + message);
        } finally {
            if(resultSet != null) {
                try {
                    resultSet.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the mirror's contents with the current source rows: it deletes every row, aligns
     * the columns through updateLocalDBColumns, loads the now empty table as a DataObject, adds
     * one row per source row and writes them in one update. Returns false on an exception, by
     * which time the delete may already have run.
     */
    @Override
    public boolean addCurrentRecordsToDB(){
        boolean status = true;
        ResultSet rs = null;
        try{
            String generatedTableName = getLocalTableName();
            out.log(Level.INFO,"DB Entries are being updated to " + generatedTableName + " table");
            sIMFLogger.log(Level.INFO,"DB Entries are being updated to " + generatedTableName + " table");
            //remove all rows from the table
            DataAccess.delete(generatedTableName,(Criteria) null);
            // syncType is forced to GET_ADDED so updateLocalDBColumns reads column metadata from
            // the advanced query rather than the plain one.
            syncType = AutomationConstants.GET_ADDED;
            //updating columns
            updateLocalDBColumns();
            DataObject dataObject = CommonUtil.getPersistence().get(generatedTableName, (Criteria) null);
            Statement stmt = connection.createStatement();
            // The rows written come from the plain essential-column query, so the mirror holds
            // every source row regardless of the advanced criteria.
            String selectQuery = getSelectQuery(getEssentialColumns());
            rs = stmt.executeQuery(selectQuery);
            ResultSetMetaData columns = rs.getMetaData();
            ArrayList<String> columnNames = new ArrayList<String>();
    		for (int i = 1; i <= columns.getColumnCount(); i++ ) {
                columnNames.add( columns.getColumnName( i ) );
            }
            while(rs.next()){
                Row row = new Row(generatedTableName);
                for ( int i = 1; i <= columns.getColumnCount(); i++ ) {
                    String dbColumnName = columns.getColumnName( i );
                    columns.getColumnType( i );
                    String col = rs.getString(dbColumnName);
                    // Null source values stay null here, unlike the temp table copy, which stores
                    // an empty string in non-integer columns.
                    if ( col != null){
                        row.set( dbColumnName, getUpdatedValue( dbColumnName,col.trim() ,mappingDataLDAPvsDB ) );
                    } else {
                            row.set( dbColumnName, null);  
                    }
                }
                // A row that cannot be added is logged and skipped so the rest of the source still
                // reaches the mirror.
                try {
                    dataObject.addRow(row);
                } catch(Exception e) {
                    out.log(Level.INFO,"Error in setting details for the row :"+ e.getMessage());
                    sIMFLogger.log(Level.INFO,"Error in setting details for the row :"+ e.getMessage());
                }
            }
            CommonUtil.getPersistence().update(dataObject);
            out.log(Level.INFO,generatedTableName + " table updated");
            sIMFLogger.log(Level.INFO,generatedTableName + " table updated");
        } catch (Exception e) {
        	sIMFLogger.log(Level.SEVERE,"Exception occured while adding current records to DB. Error message: "+ e.getMessage());
        	status = false;
        	e.printStackTrace();
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }
    
    /**
     * Returns the source table's primary key columns from JDBC metadata, deduplicated through a
     * HashSet so the order is not fixed. A schema.table name is split at the dots as in
     * createTable. If metadata yields nothing or throws, the mapping's IS_PRIMARY columns are
     * returned instead, so the list is empty only when both give none.
     */
    protected ArrayList getDBPrimaryKeys( String inputTableName ) {
        ArrayList<String> pkList = new ArrayList<String>();
        ResultSet primaryKeyRS = null;
        try {
            //get primary keys from DB
            DatabaseMetaData meta = connection.getMetaData();
            String schemaName = null;
            String tableName = "";
            if(inputTableName.contains(".")) {
            	schemaName = inputTableName.split("\\.")[0];
            	tableName = inputTableName.split("\\.")[1];
            }  else {
            	tableName = inputTableName;
            }
            primaryKeyRS = meta.getPrimaryKeys(null,schemaName,tableName);
            HashSet dBPKeysSet = new HashSet();
            while (primaryKeyRS.next()) {
                dBPKeysSet.add(primaryKeyRS.getString("COLUMN_NAME"));
            }
            pkList = new ArrayList<String>(dBPKeysSet);
        } catch(Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while getting DB Primary keys. Error message: "+ e.getMessage());
            e.printStackTrace();
        } finally {
            if(primaryKeyRS != null) {
                try {
                    primaryKeyRS.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        //get primary keys from attribute mapping
        if(pkList.size() == 0) {
            pkList = getPKListInAttrMapping();
        }
        return pkList;
    }
   
    /**
     * Gives the same columns as getPrimaryKeysFromConfig, but loads all mapping rows for the
     * config and filters IS_PRIMARY in Java; an exception returns the columns collected up to that
     * point.
     */
    public ArrayList getPKListInAttrMapping() {
        Set<String> hash_Set = new HashSet<String>();
        try {
            String tableName = "TPIntegrationAttrMapping";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn( tableName, "CONFIG_ID" ), configId,
                                             0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(dataObject.isEmpty()) {
            }
            Iterator it = dataObject.getRows(tableName, (Criteria) null);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                if((Boolean)r.get("IS_PRIMARY"))
                    hash_Set.add((String)r.get("DB_COLUMN"));
            }
        } catch(Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while getting Primary key list in Attribute mapping. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
        return new ArrayList<String>(hash_Set);
    }
    
    /**
     * Brings the mirror's column set in line with the source query's result: essential columns
     * missing from the mirror are added, ones whose type, length or nullability changed are
     * modified, and mirror columns no longer essential are removed. Each alteration is tried on
     * its own and a failure is logged without stopping the rest; failures outside those blocks end
     * the method with only a stack trace. The statement and result set are closed in finally.
     */
    public void updateLocalDBColumns() {
    	ResultSet rs = null;
        Iterator it = null;
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            String selectQuery = "";
            
            String sqlTableName = configData.containsKey("INPUT_TABLE_NAME") ?  configData.get( "INPUT_TABLE_NAME" ) : configData.get( "TABLE_NAME" );
            ArrayList<String> pkList = getDBPrimaryKeys(sqlTableName);
            // Sets primaryColumn as readData does; an empty key list throws here and the outer
            // catch prints it, leaving the mirror's columns unchanged.
            primaryColumn = pkList.get(0);
            sIMFLogger.log(Level.INFO,"sqlTableName: "+ sqlTableName );
            sIMFLogger.log(Level.INFO,"Primary key list: "+ pkList );
        	
            essentialColumns.addAll(configuredDBColumns);
        	essentialColumns.addAll(pkList);
            HashMap<String,String> dbColumntoLdapMapping = DBDataSourceUtil.getDbColumntoLdapMapping(configId);
            
            if(syncType.equalsIgnoreCase(AutomationConstants.GET_DELETED)){
                selectQuery = getSelectQuery(getEssentialColumns());
            } else {
            	selectQuery = getAdvancedSelectQuery();
            }
            rs = stmt.executeQuery(selectQuery);
            ResultSetMetaData columns = rs.getMetaData();
            
            String generatedTableName = getLocalTableName();
            Row generatedTableRow = new Row(generatedTableName);
            ArrayList<String> localColumnList = new ArrayList<String>(generatedTableRow.getColumns());
            
            TableDefinition generatedTabledefinition = SchemaBrowserUtil.getTableDefinition(generatedTableName);
            
            for(int i=1;i<=columns.getColumnCount();i++) {
                String colName = columns.getColumnName(i);
                if(essentialColumns.contains(colName)) {
	                ColumnDefinition generatedTableColumnDefinition = generatedTabledefinition.getColumnDefinitionByName(colName);
	                String configuredLdap = dbColumntoLdapMapping.containsKey(colName)?dbColumntoLdapMapping.get(colName):"";
	                int dataType = columns.getColumnType(i);
	                // Length here is the result set's display size, not the COLUMN_SIZE used by
	                // createTable, and isColumnModified compares it with whatever the mirror
	                // currently holds.
	                int columnSize = columns.getColumnDisplaySize(i);
	                if(configuredLdap.equalsIgnoreCase( "accountStatus" )) {
	                	dataType = Types.VARCHAR;
                    }
	                String mickeyColumnType = getMickeyColumnType(dataType);
	                ColumnDefinition coldef = new ColumnDefinition();
	                coldef.setColumnName(colName);
	                coldef.setDescription(colName);
	                coldef.setDataType(mickeyColumnType);
	                if(pkList.contains(colName) && columnSize > 255){
	                    coldef.setMaxLength(255);
	                } else {
	                    coldef.setMaxLength(columnSize);
	                }
	                // 1 is ResultSetMetaData.columnNullable; columnNoNulls and
	                // columnNullableUnknown both produce a not-nullable definition.
	                if(columns.isNullable(i) == 1){
	                    coldef.setNullable(true);
	                } else {
	                    coldef.setNullable(false);
	                }
	                try{
	                    AlterTableQuery alterQuery = new AlterTableQueryImpl(generatedTableName);
	                    // Missing columns are added; existing ones are altered only when
	                    // isColumnModified finds a difference.
	                    if(!localColumnList.contains(colName)){
	                        alterQuery.addColumn(coldef);
	                        CommonUtil.getPersistence().alterTable(alterQuery);
	                    } else if(isColumnModified(coldef,generatedTableColumnDefinition)) {
	                        alterQuery.modifyColumn(colName, coldef);
	                        CommonUtil.getPersistence().alterTable(alterQuery);
	                    }
	                    out.log(Level.INFO,"'"+colName+"' column added/updated ");    
	                }catch(Exception e) {
	                    sIMFLogger.log(Level.SEVERE,"Exception occurred while updating the column properties in temp table. Error Message: "+ e.getMessage());
	                    e.printStackTrace();
	                }
	                out.log(Level.INFO,"'"+colName+"' column added/updated ");
	                sIMFLogger.log(Level.INFO,"'"+colName+"' column added/updated ");
                }
            }
            // Uses the definition read before the additions above, so only columns that existed
            // then are checked for removal.
            List<String> columnList = generatedTabledefinition.getColumnNames();
            for(int i=0;i<columnList.size();i++) {
                String colName = columnList.get(i);
                
                if(!essentialColumns.contains(colName)) {
                    AlterTableQuery alterQuery = new AlterTableQueryImpl(generatedTableName);
                    try{
                        // A key column is first taken out of the primary key, which is rebuilt
                        // under its existing name from the remaining key columns with the current
                        // source key columns appended, before the column itself is removed.
                        if(generatedTabledefinition.getPrimaryKey().getColumnList().contains(colName)) {
                            PrimaryKeyDefinition primaryKeyDef = generatedTabledefinition.getPrimaryKey();
                            
                            ArrayList<String> primarykList = new ArrayList<>(primaryKeyDef.getColumnList());
                            primarykList.remove(colName);
                            primarykList.addAll(pkList);
                            
                            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                            pkDef.setName(generatedTabledefinition.getPrimaryKey().getName());
                            for(String col : primarykList){
                                pkDef.addColumnName( col );
                            }
                            pkDef.setTableName( generatedTableName );
                            alterQuery.modifyPrimaryKey(pkDef); 
                            CommonUtil.getPersistence().alterTable(alterQuery);
                        }
                            
                            AlterTableQuery alterQuery1 = new AlterTableQueryImpl(generatedTableName);
                            alterQuery1.removeColumn(colName,true);   
                            CommonUtil.getPersistence().alterTable(alterQuery1);
                            out.log(Level.INFO,"'"+colName+"' column removing ");
                    }catch(Exception e) {
                        sIMFLogger.log(Level.SEVERE,"Exception occurred while removing the column properties in temp table. Error Message: "+ e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the mapping rows for configId from tableName and fills both maps, taking the generic
     * name from localColumn and the DB column from sourceColumn. The generic name accountStatus is
     * replaced by userAccountControl in both directions, so accountStatus mapped to STATUS gives
     * STATUS to userAccountControl and userAccountControl to STATUS. Later rows overwrite earlier
     * ones with the same key. No rows, or a null name that Hashtable rejects, is logged and leaves
     * the maps empty or partial without propagating.
     */
    public void initAttrMapping( String localColumn, String sourceColumn,  Hashtable mappingDataLDAPvsDB, Hashtable mappingDataDBvsLDAP, int configId, String tableName )  {
    	Hashtable customAttribToLDAPMapping = new Hashtable();
        customAttribToLDAPMapping.put("accountStatus","userAccountControl");
 	try {
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn( tableName, "CONFIG_ID" ), configId,
                    0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(dataObject.isEmpty()) {
                sIMFLogger.log(Level.SEVERE,"EXCEPTION: No rows found for config id "+ configId +"' in table 'TPIntegrationAttrMapping'" );
                throw new Exception("No rows found for config id "+ configId+"' in table 'TPIntegrationAttrMapping'");
            }
            Iterator it = dataObject.getRows(tableName, (Criteria) null);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String ldapValue = (String) r.get(localColumn);
                String dbColumn = (String) r.get(sourceColumn);
                
                if(customAttribToLDAPMapping.containsKey(ldapValue)){
                	mappingDataDBvsLDAP.put(dbColumn,customAttribToLDAPMapping.get(ldapValue));
                }else{
                	mappingDataDBvsLDAP.put(dbColumn,ldapValue);
                }
                if (customAttribToLDAPMapping.containsKey(ldapValue))
                {
                	mappingDataLDAPvsDB.put(customAttribToLDAPMapping.get(ldapValue), dbColumn);
                }else{
                	mappingDataLDAPvsDB.put(ldapValue, dbColumn);
                }
            }
        } catch(Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while initializing attribute mapping. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the mapping field itself: 0 gives generic name to DB column, any other value DB
     * column to generic name.
     */
    public Hashtable getAttrMapping(int resultFormat) {
        if(resultFormat == 0){
            return mappingDataLDAPvsDB;
        }else {
            return mappingDataDBvsLDAP;
        }
    }
   
    /**
     * Closes the shared source connection if one was opened and logs any error; the field keeps
     * the closed object afterwards.
     */
    public void closeConnection() {
        try {
            if(connection != null) {
                connection.close();
            }
        } catch(SQLException e) {
        	sIMFLogger.log(Level.SEVERE,"Exception occured while closing connection. Error message: "+ e.getMessage());
            e.printStackTrace();
        }
    }
}
