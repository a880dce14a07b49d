/*
 * Static helpers around the persistence layer's relational API: row counts and existence checks,
 * raw update statements, orphan cleanup and a full online database dump before backup, and lookups
 * of where the database server or its data directory lives. Most methods borrow a connection from
 * RelationalAPI and hand it back through closeDataSetAndConnection or closeStmtAndConnection in a
 * finally block, so no connection outlives a call. deleteUnwantedEntriesFromDB feeds fixed
 * parent/child table pairs into deleteOrphanedEntriesFromDB, and the criteria form of getCount
 * builds a distinct-count query and passes it to the query form. Most errors are printed and
 * swallowed, so callers see 0, null, empty results or -1; fillGeneratedValues, hasRow,
 * getPrimaryKeysForTable and getDBServerLocation instead pass exceptions on.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.mssql.ChangeDBServer;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.support.SupportHandler;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUtil {
	
	/**
	 * Exact table names, returned in lower case by getExcludedTableList.
	 */
	private static String[] noBackupTables = {"ADSMUserReportResult","ADSMGroupReportResult","ADSMComputerReportResult","ADSMMRReportResult","ADSMContactReportResult","ADSMComputerOSReportResult", "ADSMNTFSReportResult","ADSMMembersReportResult", "FolderResult","ShareResult", "FolderGen","ADSBackupDBAudit","ADSMMultiUserReportResult","ADSMMultiGroupReportResult","ADSMModifyUserResult","ADSMModifyComputerResult","ADSMModifyContactResult","ADSMModifyGroupResult","ADSMACLsReportResult","ADSMShareReportResult","ADSMNTFSMultiReportResult","ADSMModifyGPOResult","O365ObjectReportResult","AaaAccHttpSession","DBCredentialsAudit"};
	/**
	 * Each entry ends in an underscore; getSkippedTableList returns them in lower case, with the
	 * underscore kept.
	 */
	private static String[] skipBackupTables = {"ADSMUserReportResult_","ADSMGroupReportResult_","ADSMComputerReportResult_","ADSMMRReportResult_","ADSMContactReportResult_","ADSMComputerOSReportResult_", "ADSMNTFSReportResult_","ADSMMembersReportResult_", "FolderResult_", "DFSTargetResult_", "ShareResult_","ADSMMultiUserReportResult_","ADSMMultiGroupReportResult_","ADSMModifyUserResult_","ADSMModifyComputerResult_","ADSMModifyContactResult_","ADSMModifyGroupResult_","ADSMFolderPermissionDetails_","ADSMSharePermissionDetails_","ADSMObjectGeneralDetails_","ADSMUserGeneralDetails_","ADSMGroupGeneralDetails_","ADSMComputerGeneralDetails_","mdc_", "ADSMGroupExchangeDetails_","RDH_","ADSMLinkedAttrUpdateInfo_","ADSMLinkedAttributesDeleteInfo_","ADSMCrossDomainAttrsDeleteInfo_","O365Users_", "MultiDCSyncTemp_","ADSMHighPrivilegeMembers_","ADSMRiskGroupMembersTempTable_","o365groups_"};
	
	private static Logger log = Logger.getLogger(DBUtil.class.getName());
	
	/**
	 * Asks DataAccess to generate values for the row, then swaps any UniqueValueHolder left in a
	 * column for the value it holds, so the row carries real values rather than holders. Columns
	 * are walked by 1-based index: a row with 3 columns is read at 1, 2 and 3.
	 */
	public static void fillGeneratedValues(Row rowToFill) throws DataAccessException {
		DataAccess.generateValues(rowToFill);
		int size=rowToFill.getColumns().size();
		for(int i=1;i<=size;i++) { // No I18N
			Object value = rowToFill.get(i);
			if(value instanceof UniqueValueHolder) {
				rowToFill.set(i, ((UniqueValueHolder)value).getValue());
			}
		}
	}
	
	public static void deleteUnwantedEntriesFromDB() {
		try {
			// The five arrays are parallel: entry i pairs parentTable[i].parentTableUniqueID[i]
			// with childTable[i].childTableUniqueID[i], for example AaaAccSession.SESSION_ID with
			// AaaAccSessionAudit.SESSION_ID.
			String[] parentTable = new String[]{"TableDetails","ConstraintDefinition","ColumnDetails", "TableDetails","AaaAccSession"}; // No I18N
			String[] parentTableUniqueID = new String[]{"TABLE_ID","CONSTRAINT_ID", "COLUMN_ID","TABLE_ID","SESSION_ID"};  // No I18N
			String[] childTable = new String[]{"ColumnDetails","pkDefinition","pkDefinition","ConstraintDefinition","AaaAccSessionAudit"}; // No I18N
			String[] childTableUniqueID = new String[]{"TABLE_ID","PK_ID","PK_COLUMN_ID","TABLE_ID", "SESSION_ID"}; // No I18N

			log.log(Level.INFO, "Before DB backup going to execute deleteUnwantedEntriesFromDB starts");  // No I18N
			deleteOrphanedEntriesFromDB(parentTable, parentTableUniqueID, childTable, childTableUniqueID);
			log.log(Level.INFO, "Before DB backup going to execute deleteUnwantedEntriesFromDB Ends");  // No I18N
		}
		catch (Exception e) {
			// A failure is only printed, so the caller carries on with its backup.
			e.printStackTrace();
		}
	}

	/**
	 * For each index i, deletes child rows whose id has no match among the parent's ids. The other
	 * three arrays are read at every index of parentTable, so they need at least as many entries.
	 * One connection serves all pairs, and an exception stops the pairs that remain.
	 */
	public static void deleteOrphanedEntriesFromDB (String[] parentTable, String[] parentTableUniqueID, String[] childTable, String[] childTableUniqueID){
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			for (int i = 0; i < parentTable.length; i++) {
				// The parent's ids are loaded into a set, so each child id costs one hash lookup.
				HashSet<Long> parenttableUniqueIDList = new HashSet<>();
				HashSet<Long> uniqueIdsNotInParentTable = new HashSet<>();
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(parentTable[i]));  
				selectQuery.addSelectColumn(Column.getColumn(parentTable[i], parentTableUniqueID[i]));
				// A null criteria selects every row of the parent table.
				selectQuery.setCriteria(null);
				dataSet = relationalAPI.executeQuery(selectQuery, connection);
				while (dataSet.next()) {
					Long uniqueID = dataSet.getAsLong(parentTableUniqueID[i]);
					parenttableUniqueIDList.add(uniqueID);
				}
				selectQuery = new SelectQueryImpl(Table.getTable(childTable[i]));  
				// Distinct keeps each child id to one check; for example parent ids {1, 2} and
				// child ids {1, 3, 3} leave {3} to delete.
				selectQuery.addSelectColumn(Column.getColumn(childTable[i], childTableUniqueID[i]).distinct());
				dataSet = relationalAPI.executeQuery(selectQuery, connection);
				while (dataSet.next()) {
					Long uniqueID = dataSet.getAsLong(childTableUniqueID[i]);
					if(!parenttableUniqueIDList.contains(uniqueID)){
						uniqueIdsNotInParentTable.add(uniqueID);
					}
				}
				dataSet.close();
				// The delete runs only when orphans exist, and removes every child row whose id is
				// in the set through a single IN criteria.
				if(!uniqueIdsNotInParentTable.isEmpty()){
					log.log(Level.INFO, "Going to Execute Delete Query for Table : "+childTable[i]);
					DataAccess.delete(childTable[i], new Criteria(new Column(childTable[i], childTableUniqueID[i]), uniqueIdsNotInParentTable.toArray(), QueryConstants.IN));
					log.log(Level.INFO, "Successfully Executed the Query");
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Closes the last data set and the shared connection, even when a pair failed.
			closeDataSetAndConnection(dataSet, connection);
		}

	}

	public static int executeDBBackupOperation() {
		// The status is 0 on success and -1 when the backup throws; the stack trace is printed
		// as well.
		int backUpStatus = 0;
		try{
			String homeDirectory = System.getProperty("server.home"); // No I18N
			// The dump goes under server.home/Backup/DBBackupTask/; the folder is made if it is
			// missing.
			String backupDir = homeDirectory+File.separator+"Backup"+File.separator+"DBBackupTask"+File.separator;  // No I18N
			System.out.println("Backup Directory:" + backupDir);
			File file = new File(backupDir);
			if (!file.exists()  && !file.isDirectory()) {
				file.mkdirs();
			}
			Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm"); // No I18N
			// Named by the current minute, e.g. 20240131-0945.ezip, so two runs in the same minute
			// get the same name.
			String backupFile = sdf.format(c.getTime()) + ".ezip"; // No I18N
			BackupDBParams params = new BackupDBParams();
			params.incrementalBackupEnabled = false;
			params.backupStartTime = System.currentTimeMillis();
			// A full, non-incremental dump taken online, with a wait of 20 for the backup label.
			params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
			params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
			params.backupFolder = new File(backupDir);
			params.backupLabelWaitDuration = 20;
			params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
			params.zipFileName = backupFile;
			BackupHandler backupHandler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
			BackupResult backupResult = backupHandler.doBackup(params);
			// Once the backup returns, the handler cleans up the files its result names.
			backupHandler.doCleanup(backupResult.getFilesToBeCleaned());
		} 
		catch (Exception e) {
			e.printStackTrace();
			backUpStatus = -1;
		}
		return backUpStatus;
	}

	/**
	 * Each resource gets its own try, so a failing data set close still lets the connection close.
	 * Either argument may be null.
	 */
	public static void closeDataSetAndConnection(DataSet dataSet, Connection connection){
		try{
		if(dataSet != null){
			dataSet.close();
		}
		}catch(SQLException sqlException){
			sqlException.printStackTrace();
		}
		try{
			if(connection != null){
				connection.close();
			}
			}catch(SQLException sqlException){
				sqlException.printStackTrace();
		}
	}

	/**
	 * Returns the first column of the last row as an Integer, or null when there is no row or the
	 * query fails. The value must be an Integer, else the cast throws and is caught, giving null.
	 */
	public static Integer getCount(SelectQuery sq) {
		Connection connection = null;
		DataSet dataSet = null;
		Integer ret = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				ret = (Integer)dataSet.getValue(1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			closeDataSetAndConnection(dataSet, connection);
		}
		return ret;
	} 
	
	/**
	 * Counts distinct tableKey values among rows matching c, e.g. COUNT(DISTINCT key). Returns 0
	 * only if building the query throws; if the inner getCount gives null, so does this.
	 */
	public static Integer getCount(Criteria c,String tableName,String tableKey){
		Integer count = 0;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column col = Column.getColumn(tableName, tableKey);
			Column column = col.distinct();
			sq.addSelectColumn(column.count());
			sq.setCriteria(c);
			count =  getCount(sq);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Same pattern as closeDataSetAndConnection, for a plain JDBC statement.
	 */
	public static void closeStmtAndConnection(Statement stmt, Connection connection){
		try{
			if(stmt != null){
				stmt.close();
			}
		}catch(SQLException sqlException){
			sqlException.printStackTrace();
		}
		try{
			if(connection != null){
				connection.close();
			}
		}catch(SQLException sqlException){
				sqlException.printStackTrace();
		}
	}
	
	/**
	 * Counts the rows already held in dataObj that match the criteria; no query is run. Returns
	 * the count reached so far if iteration fails.
	 */
	public static Integer getCount(String tableName, DataObject dataObj, Criteria Criteria) {
		Integer count = 0;
		try
		{
			Iterator iterator = null;
			iterator = (Iterator)dataObj.getRows(tableName, Criteria);
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				count++;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Sorts ascending on every primary key column and asks for a single row, so only whether one
	 * row matches is learned. A null or blank table name is rejected before any metadata lookup.
	 */
	public static boolean hasRow(final String tableName, final Criteria criteria) throws Exception{
        if (tableName == null || tableName.trim().isEmpty()) {
            throw new IllegalArgumentException("Table name cannot be null or empty");
        }
        final SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        for (final String primaryKey : getPrimaryKeysForTable(tableName)) {
            query.addSelectColumn(Column.getColumn(tableName, primaryKey));
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, primaryKey), true));
        }
        query.setCriteria(criteria);
        query.setRange(new Range(1, 1));
        final DataObject dataObject = CommonUtil.getPersistence().get(query);
        return !dataObject.isEmpty();
    }

    public static List<String> getPrimaryKeysForTable(final String tableName) throws Exception{
        // The primary key column names come from the table definition in the metadata cache.
        return MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
    }
    
    /**
     * Runs the SQL text as an update and returns the affected row count, or 0 on failure. Runs
     * over 2000 ms are printed with their time.
     */
    public static int executeQuery(String query){
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection con = null;
		Statement stmt = null;
		int count = 0;
		long t1 = System.currentTimeMillis();
		try {
			con = rapi.getConnection();
			stmt = con.createStatement();
			count = stmt.executeUpdate(query);
			long t2 = System.currentTimeMillis() - t1;
			if(t2 > 2000L) {
				System.out.println("Time taken for executing "+query+" is : "+t2);
			}
		} catch (Exception exp) {
			System.out.println("Exception in executing query, "+query+" is : "+(System.currentTimeMillis() - t1));
			exp.printStackTrace();
		}finally {
			closeStmtAndConnection(stmt, con);
		}
		return count;
	}
    
    /**
     * A new list on each call, so a caller may change it freely.
     */
    public static ArrayList<String> getExcludedTableList(){
    	ArrayList<String> excludeList = new ArrayList<String>();
    	for(String table : noBackupTables) {
    		excludeList.add(table.toLowerCase());
    	}
    	return excludeList;
    }
    
    public static ArrayList<String> getSkippedTableList(){
    	ArrayList<String> skipList = new ArrayList<String>();
    	for(String table : skipBackupTables) {
    		skipList.add(table.toLowerCase());
    	}
    	return skipList;
    }
    
    /**
     * Puts a backslash before each '?' and leaves other characters as they are: "a?b" becomes
     * "a\?b". Null gives null, and a string without '?' is returned unchanged.
     */
    public static String escapeDBWildChars(String str) {
    	if(str == null) {
    		return null;
    	}
    	if(!str.contains("?")) {
    		return str;
    	}
    	return str.replaceAll("\\?", "\\\\?");
    }
    
    /**
     * Each row becomes one Properties keyed by the names in propArray, holding that column's
     * string value. Properties is a Hashtable, so a null value throws; the exception is caught and
     * the rows read so far are returned.
     */
    public static ArrayList fillResult(DataSet dataSet, String[] propArray){
		ArrayList list = new ArrayList();
		try{
		 while(dataSet.next()){
			 Properties p = new Properties();
			 for(int i = 0; i < propArray.length; i++){
				 String s = propArray[i];
				 p.put(s, dataSet.getString(s));
			 }
			 list.add(p);
		 }
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
    
    /**
     * Same walk as fillResult, but into JSON objects; with org.json, putting a null value leaves
     * the key out instead of failing.
     */
    public static JSONArray fillResultJSON(DataSet dataSet, String[] propArray){
		JSONArray list = new JSONArray();
		try{
		 while(dataSet.next()){
			 JSONObject p = new JSONObject();
			 for(int i = 0; i < propArray.length; i++){
				 String s = propArray[i];
				 p.put(s, dataSet.getString(s));
			 }
			 list.put(p);
		 }
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
    
    /**
     * Applies the range to the query, then for each row of baseTable builds a list of column
     * values in attributeList order. Each attributeList entry is a Properties whose
     * ATTRIB_COLUMN_NAME names the column to read.
     */
    public static ArrayList getDataFromQuery(SelectQuery sq,ArrayList attributeList,String baseTable,int start,int limit) {
    	ArrayList result =new ArrayList();
    	try {
    		 sq.setRange(new Range(start, limit)); // No I18N
    		DataObject dataObject = CommonUtil.getPersistence().get(sq);
    	     if(!dataObject.isEmpty()){
    	    	 Iterator iterator=dataObject.getRows(baseTable);
    	    	 while(iterator.hasNext()){
    	    		 Row row=(Row)iterator.next();
    	    		 ArrayList data=new ArrayList();
    	    		 for (int i=0;i<attributeList.size();i++) {    				 
    	    			Properties p = (Properties)attributeList.get(i);
    	    			String columnName = (String)p.get("ATTRIB_COLUMN_NAME"); // No I18N
    	    			data.add((String)row.get(columnName));
    	    		 }
    	    		 result.add(data);
    	    	 }
    	     }	
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Returns GENVALUES from the first UVHValues row whose TABLE_NAME and PATTERN both match
     * exactly, or null when none match or the lookup fails.
     */
    public static Long getUVHValue(String tableName,String uvhString) {
		Long uvh=null;
		try{
			Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, QueryConstants.EQUAL));
            DataObject dataObject=CommonUtil.getPersistence().get("UVHValues", criteria);
            if(!dataObject.isEmpty()){
            	Row row=dataObject.getRow("UVHValues");
            	uvh=(Long)row.get("GENVALUES");
            }
		}catch(Exception e){
		 e.printStackTrace();	
		}
		return uvh;
	}
    
    /**
     * Picks the location by priority: a cloudInstance entry wins for any server, then the HOST for
     * mssql. Otherwise a clustered setup gives the primary node's base folder, a remote host gives
     * its host name, and a local host gives the product home.
     */
    public static String getDBServerLocation() throws Exception{
    	String dbServerName =  PersistenceInitializer.getConfigurationValue("DBName");
		String dbLocation = null;
		HashMap hash = ChangeDBServer.getDBDetails(dbServerName.toLowerCase());
		if( hash.containsKey("cloudInstance")){
			dbLocation = hash.get("cloudInstance").toString();
		}else if(dbServerName.equalsIgnoreCase("mssql")){
			dbLocation = hash.get("HOST").toString();
		}else{
			String hostName = hash.get("HOST").toString(); // No i18n
			String productHome = "";
			if(ClusterUtil.isClusteringEnabled()){
				productHome = ClusterUtil.getPrimaryNodeBaseFolderPath();
			}
			else if(!hostName.toLowerCase().equalsIgnoreCase("localhost") && !hostName.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress())) { // No I18N
				productHome = hostName;
			}
			else{
				productHome= EnvUtil.getCurrentServerProductHome();
				String pgDatabaseDataLocation = getPGDatabaseDataLocation();
				Path startPath = Paths.get(pgDatabaseDataLocation);
				// If the data directory is not under the product home, that directory is returned:
				// home C:/app with data D:/pgdata gives D:/pgdata. The prefix check ignores case.
				if(!startPath.toString().toLowerCase().startsWith(productHome.toLowerCase())) {
					productHome = pgDatabaseDataLocation;
				}
			}			
			dbLocation = productHome;
		}
		return dbLocation;
	}
    
    /**
     * Removes from tableList, in place, each name beginning with multi_dc_ in any case that is not
     * listed in ADSADSyncMultiDCResults.TABLE_NAME. The list must support Iterator.remove. Nothing
     * is removed when that table has no definition.
     */
    public static void removeMultiDCTempTables(List<String> tableList) {
        ArrayList<String> excludedMultiDCTables = new ArrayList<>();
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName("ADSADSyncMultiDCResults");
            if (tableDef != null) {
                System.out.println("Starting removal of Multi-DC temporary tables from the backup list...");
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncMultiDCResults"));
                query.addSelectColumn(Column.getColumn("ADSADSyncMultiDCResults", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSADSyncMultiDCResults", "TABLE_NAME"));
                DataObject dataObject = DataAccess.get(query);
                if (dataObject != null) {
                    Iterator<?> iterator = dataObject.getRows("ADSADSyncMultiDCResults");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        String tableName = (String) row.get("TABLE_NAME");
                        if (tableName != null && !tableName.trim().isEmpty()) {
                            // Listed names are stored in lower case so the later check ignores
                            // case: MULTI_DC_7 listed as multi_dc_7 is kept.
                            excludedMultiDCTables.add(tableName.toLowerCase());
                        }
                    }
                    System.out.println("Excluded Multi-DC Table List: " + excludedMultiDCTables);
                }
                Iterator<String> tableIterator = tableList.iterator();
                while (tableIterator.hasNext()) {
                    String tableName = tableIterator.next();
                    if (tableName.toLowerCase().startsWith("multi_dc_") && !excludedMultiDCTables.contains(tableName.toLowerCase())) {
                        System.out.println("Removed table from backup list: " + tableName);
                        tableIterator.remove();
                    }
                }
                System.out.println("Completed removal of Multi-DC temporary tables from the backup list.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Resolves the file to its canonical path and turns backslashes into forward slashes, so a
     * Windows path reads C:/data/x.csv. The generator then loads that file into the table with its
     * field delimiter, CRLF line ends and double-quote quoting.
     */
    public static void dumpToDatabase(String generatedTableName,String fileName,QueryGenerator queryGenerator,String columOrder) {
    	try{
	    	File tempFile=new File(fileName);
	    	String dirName=tempFile.getCanonicalPath();
	    	dirName = dirName.replace('\\', '/');
	    	queryGenerator.loadDataQuery(generatedTableName, columOrder, dirName, queryGenerator.getFieldDelimiter(), "\r\n", "\"", null); // No I18N
    	}catch(Exception exp){
    		exp.printStackTrace();
    	}
   }
    
    /**
     * Adds one entry to prop: for "Database", the server name or its cloud instance; for
     * "Database_version", the version from SupportHandler. Any other name leaves prop unchanged.
     */
    public static void getMETrackerDBDetails(String propName, Properties prop){
    	try{
    		String dbServerName =  PersistenceInitializer.getConfigurationValue("DBName");
    		HashMap hash = ChangeDBServer.getDBDetails(dbServerName.toLowerCase());
    		if(propName.equalsIgnoreCase("Database")){ // No I18N
    			String databaseName = dbServerName;
    			if( hash.containsKey("cloudInstance")){
    				databaseName = hash.get("cloudInstance").toString();
    			}
    			prop.put(propName, databaseName);
    		}else if(propName.equalsIgnoreCase("Database_version")){ //No I18N
    			String dbVersion = SupportHandler.getDatabseVersion(dbServerName);
    			prop.put(propName, dbVersion);
    		}
    		
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads the data_directory setting from pg_settings over a plain statement. Returns an empty
     * string when no row comes back or the query fails.
     */
    public static String getPGDatabaseDataLocation(){
    	Connection con=null;
		Statement stmt =null;
		ResultSet rs = null;
		String dbLocation = "";
    	String query = null;
		try{
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			query = "SELECT SETTING FROM PG_SETTINGS WHERE NAME = 'data_directory'"; // No I18N
        	rs = stmt.executeQuery(query);
        	if (rs.next()) {
        		dbLocation = (String) rs.getObject("SETTING"); // No I18N
    		}
		}	
	    catch(Exception e){
		    e.printStackTrace();
		 }
		 finally{
			  // The result set is closed in its own try before the statement and connection, so a
			  // failure there still lets them close.
			  try
			 {
			     if(rs != null){
			    	   rs.close();
			      }
			 }
			 catch(SQLException sqlException){
				  sqlException.printStackTrace();
			  }
			 closeStmtAndConnection(stmt,con);
		}
		return dbLocation;
    }
    
}
