/*
 * Archives audit, workflow, orchestration and CVC rows out of the live tables into per-run copies
 * named "<table>_<time>". The copies are backed up to a password-zipped directory through the
 * database-specific QueryGenerator and restored from such backups later. Each copy is recorded as
 * an ADSMAuditMetaTable row (source table, TIME, lookup name, comma-joined column list, audit time
 * range, archived flag), and each backup as an ADSMAuditArchive row; most methods find copies and
 * column lists through these two tables. The row filters from getCriteriaForMoveData name copies
 * made earlier in the same run, so tables are copied in AuditArchiveTask.ALL_TABLES order and
 * deleted from the live tables in reverse order. Restore loads files into their own copies, merges
 * them into one common set of copies whose time is held in the ARCHIVE_TEMP_TABLE_TIME parameter,
 * and can push workflow and orchestration rows back into the live tables, which
 * unmountAuditReportArchive later deletes again.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.cp.WrappedConnection;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.querygenerator.MSSQLQueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.AuditArchiveTask;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.zoho.cp.LogicalConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.core.BaseConnection;

public class MetaTableHandler {
	
	/**
	 * Only used for FINE-level logging of generated CREATE TABLE SQL; progress and query text are
	 * written to standard output instead.
	 */
	private static Logger logger = Logger.getLogger(MetaTableHandler.class.getName());
	
	/**
	 * Maps a live table name to the CREATE TABLE SQL that loadCreateTableSyntax generated from its
	 * metadata. moveAndCreateTable reads it to rebuild the live table after handing it to
	 * alterTable, so the entry must be loaded beforehand; for a table never loaded the lookup
	 * returns null. The map is static and shared by every caller in the JVM.
	 */
	private static HashMap createTableCache = new HashMap();
	
	/**
	 * Tables that resumePreviousArchive sends through moveAndCreateCVCTable (copy, then delete
	 * with deleteOldCVCData) instead of moveAndCreateTable. deleteOldCVCData walks this array in
	 * reverse, and restoreToCommonTempTable only merges from a per-archive copy of these tables
	 * when that copy is defined.
	 */
	public static String[] CVC_TABLES = {"CVConfigurationData", "CVCPermissionData", "CVCFolderSelectionData", "CVCCheckBoxData", "CVCAccessMaskData", "ADSMFolderModificationResult", "ADSMPremissionPreviewResult" , "CVCFolderLevelData"};
	/**
	 * Appended after ADSMAuditDetails and ADSMAuditObjs by loadArchivedOrchResults and
	 * removeArchivedOrchRequests, so these four are processed after the two audit tables and in
	 * the order listed here.
	 */
	public static String[] ORCHESTRATION_AUDIT_TABLES = {"ADSIMExecution", "ADSIMExecutionAudit", "ADSIMExecutionAuditProps", "ADSMOrchestrationExecutionAudit"};
	
	/**
	 * Copies the CVC rows picked by tableCriteria into "<table>_<time>" and records a meta row.
	 * The live table is never renamed or emptied here; deleteOldCVCData removes the rows
	 * afterwards. Errors are printed and rethrown.
	 */
	public static void moveAndCreateCVCTable(String tableName,Long currentTime, String tableCriteria) throws Exception
	{
		// Set when creating the copy fails but a table of that name already exists, which is the
		// state a rerun finds after an interrupted archive.
		boolean isTableAlreadyExists = false;
		Connection connection = null;
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			
			// For example "CVCCheckBoxData" with time 1000 gives "CVCCheckBoxData_1000", unless
			// AuditArchiveTask.TRUNCATED_TABLE_NAMES holds a shorter name for the table.
			String newTableName = getTempTableName(tableName, currentTime);
			
			TableDefinition tableDef=getTableDefinitionByName(tableName);
			// A creation failure is tolerated only when the table is present in the database; any
			// other failure is rethrown and no meta row is written.
			try {
				createAuditTempTable(tableName, newTableName, tableDef);
			} catch (Exception e) {
				if (relationalAPI.getDBAdapter().isTablePresentInDB(connection, null, newTableName)) {
					isTableAlreadyExists = true;
					System.out.println("Table "+ newTableName + " already created during previous archive process.");
				} else {
					e.getMessage();
					throw e;
				}
			}
			
			// Rows are copied into a new copy, or into a leftover copy that is still empty. A
			// leftover copy that already holds rows is kept as it is, so the same rows are not
			// inserted a second time. getRowsCount returns 0 on a query error as well, so such a
			// failure also leads to a fresh insert.
			if (!isTableAlreadyExists || getRowsCount(newTableName, null) == 0) {
				insertDataToTempTable(tableName, newTableName, tableCriteria, tableDef);
			} else if (isTableAlreadyExists) {
				System.out.println("Table "+ newTableName + " has audit data moved from main table during previous archive process.");
			}
			
			// Only ADSMAuditDetails records a real audit time range, read as the earliest (true)
			// and latest (false) AUDIT_TIME of the copy; every other table stores 0 for both.
			// getTempTableTime later compares audit times against this range.
			Long auditStartTime = tableName.equalsIgnoreCase("ADSMAuditDetails") ? getAuditDurationForArchive(newTableName, true) : 0l;
			Long auditEndTime = tableName.equalsIgnoreCase("ADSMAuditDetails") ? getAuditDurationForArchive(newTableName, false) : 0l;
			// IS_ARCHIVED false with an empty archive name marks the copy as a temporary table not
			// yet backed up; archiveAdditionalAuditTables picks these rows up by that flag.
			addMetaTableRow(tableName, newTableName, auditStartTime, auditEndTime, currentTime,  false, "", tableDef);
			
			System.out.println("finished moveAndCreateCVCTable");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				// The connection here serves only the isTablePresentInDB check in the catch block
				// above.
				if (connection != null) {
					connection.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves a whole live table into "<table>_<time>" and leaves an empty live table behind. Its
	 * foreign keys are dropped, the name of the copy is checked by creating a probe table, the
	 * live table is passed to queryGen.alterTable with the copy name, the cached CREATE statement
	 * rebuilds the live table, and the keys are added back. A rerun after an interruption is
	 * handled at each step by checking whether the table already exists. createTableCache must
	 * hold this table, so loadCreateTableSyntax has to run first.
	 */
	public static void moveAndCreateTable(String tableName,Long currentTime) throws Exception
	{
		Connection connection = null;
		Statement statement = null;
		try
		{
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			statement = connection.createStatement();
			
			// Read from the static cache; a table for which loadCreateTableSyntax never ran yields
			// null here.
			String createTableSyntax = (String) createTableCache.get(tableName);
			
			TableDefinition resultTableDefn=getTableDefinitionByName(tableName);
			// Cloned definitions are kept so the same keys can be added back at the end of the
			// method after removeForeignKey drops them from the live table.
			List<ForeignKeyDefinition> fkList = resultTableDefn.getForeignKeyList();
			List<ForeignKeyDefinition> foreignKeyList = new ArrayList<ForeignKeyDefinition>();
			for(ForeignKeyDefinition fkDef : fkList)
			{
				foreignKeyList.add((ForeignKeyDefinition) fkDef.clone());
			}
			// Every foreign key of the live table is removed, one ALTER per key, before the table
			// is handed over to alterTable.
			removeForeignKey(tableName, foreignKeyList, relationalAPI);
			String newTableName = getTempTableName(tableName, currentTime);
			
			boolean isTableAlreadyExists = false;
			try {
				// An empty key list is passed so the probe table gets only columns and a primary
				// key. Its purpose here is to find out whether the copy name is already taken; a
				// freshly created probe is dropped again below.
				createTempTable(resultTableDefn, newTableName, currentTime, new ArrayList<ForeignKeyDefinition>());
			} catch (Exception e) {
				if (relationalAPI.getDBAdapter().isTablePresentInDB(connection, null, newTableName)) {
					isTableAlreadyExists = true;
					System.out.println("Table "+ newTableName + " already created during previous archive process.");
				} else {
					e.getMessage();
					throw e;
				}
			}
			
			// A new or still empty copy is dropped so that its name is free for alterTable, which
			// receives the live table and that name. A copy that already holds rows from an
			// earlier run is left untouched and alterTable is skipped.
			if (!isTableAlreadyExists || getRowsCount(newTableName, null) == 0) {
				statement.executeUpdate("drop table "+  newTableName);
				QueryGenerator queryGen =  QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.TRUE);
				queryGen.alterTable(tableName, newTableName);
			} else if (isTableAlreadyExists) {
				System.out.println("Table "+ newTableName + " has audit data moved from main table during previous archive process.");
			}
			
			// Stays false when the CREATE statement fails because the live table already exists;
			// the key block below then sends the keys to the database as DDL instead of only
			// recording them.
			boolean isTableRecreated = false;
			try {
				logger.log(Level.FINE, "createTableSyntax : "+createTableSyntax);
				// Rebuilds the live table from the cached SQL captured by loadCreateTableSyntax.
				statement.executeUpdate(createTableSyntax);
				isTableRecreated = true;
			} catch(Exception e){
				if (relationalAPI.getDBAdapter().isTablePresentInDB(connection, null, tableName)) {
					System.out.println("Table "+ tableName + " already created during previous archive process.");
				} else {
					e.getMessage();
					throw e;
				}
			}
			
			// Re-adds every key removed at the start, using the clones taken before removal, in
			// one alter query on the live table.
			if(!foreignKeyList.isEmpty())
			{
				AlterTableQuery alterQuery = new AlterTableQueryImpl(tableName);
				for(ForeignKeyDefinition fkDef : foreignKeyList)
				{
					System.out.println("fkDef--"+fkDef);
					alterQuery.addForeignKey(fkDef);
					// When the live table was recreated here, the keys reach the database through
					// the CREATE statement and are recorded as metadata only; otherwise they are
					// executed as DDL.
					alterQuery.setIsExecutable(!isTableRecreated); 
				}
				DataAccess.alterTable(alterQuery);
			}
			
			// Same range rule as in moveAndCreateCVCTable: only ADSMAuditDetails gets its earliest
			// and latest AUDIT_TIME, other tables store 0.
			Long auditStartTime = tableName.equalsIgnoreCase("ADSMAuditDetails") ? getAuditDurationForArchive(newTableName, true) : 0l;
			Long auditEndTime = tableName.equalsIgnoreCase("ADSMAuditDetails") ? getAuditDurationForArchive(newTableName, false) : 0l;
			addMetaTableRow(tableName, newTableName, auditStartTime, auditEndTime, currentTime, false, "", resultTableDefn);
			
			System.out.println("finished moveAndCreateTable");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			// Closes the statement and connection opened at the start; other steps in this method
			// use their own connections.
			DBUtil.closeStmtAndConnection(statement, connection);
		}
	}
	
	/**
	 * Builds a definition for newTableName that copies name, description, data type, maximum
	 * length and nullability of each column of tableDef, adds a primary key named
	 * "<newTableName>_PK" over the same columns, and creates it in the "adsm" module. tableDef
	 * must have a primary key, since its column list is read without a check. The given foreign
	 * key definitions are changed in place, so callers should pass copies.
	 */
	private static void createTempTable(TableDefinition tableDef, String newTableName, Long currentTime, List<ForeignKeyDefinition> foreignKeyList) throws Exception
	{
		TableDefinition tempTableDef = new TableDefinition();
		tempTableDef.setTableName(newTableName);
		
		List<ColumnDefinition> columns = tableDef.getColumnList();
		for(int i = 0; i < columns.size(); i++)
		{
			ColumnDefinition colDef = columns.get(i);
			
			ColumnDefinition tempColDef = new ColumnDefinition();
			tempColDef.setColumnName(colDef.getColumnName());
			tempColDef.setDescription(colDef.getDescription());
			tempColDef.setDataType(colDef.getDataType());
			tempColDef.setMaxLength(colDef.getMaxLength());
			tempColDef.setNullable(colDef.isNullable());
			tempTableDef.addColumnDefinition(tempColDef);
		}

		PrimaryKeyDefinition primaryKeyDef=tableDef.getPrimaryKey();
		List<String> primaryColumns=primaryKeyDef.getColumnList();
		
		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		pkDef.setName(newTableName+"_PK");
		for(String str : primaryColumns)
		{
			pkDef.addColumnName(str);
		}
		pkDef.setTableName(newTableName);
		tempTableDef.setPrimaryKey(pkDef);
		
		// Example: with time 1000 and one key whose master is M, the key is renamed
		// "<newTableName>_FK0", its master becomes M_1000 (or the truncated name) and its slave
		// the new table. IAMApps is the only master kept unchanged.
		if(!foreignKeyList.isEmpty())
		{
			int i = 0;
			for(ForeignKeyDefinition fkDef : foreignKeyList)
			{
				fkDef.setName(newTableName+"_FK"+i);
				String masterTable = fkDef.getMasterTableName();
				if(!masterTable.equalsIgnoreCase("IAMApps")) {masterTable = getTempTableName(masterTable, currentTime);}
				fkDef.setMasterTableName(masterTable);
				fkDef.setSlaveTableName(newTableName);
				tempTableDef.addForeignKey(fkDef);
				i++;
			}
		}

		
		logger.log(Level.FINE, "Creating temp. table "+tempTableDef);
		
		// Persistence createTable both creates the table and registers its definition, which is
		// what later getTableDefinitionByName lookups on the copy find.
		CommonUtil.getPersistence().createTable("adsm", tempTableDef); 
	} 
	
	/**
	 * Drops each listed key from tableName by name, one DataAccess.alterTable call per key; an
	 * empty list does nothing.
	 */
	private static void removeForeignKey(String tableName, List<ForeignKeyDefinition> fkList, RelationalAPI relationalAPI)throws Exception
	{
		for(ForeignKeyDefinition fkDef : fkList) {
			System.out.println("Removing fk..."+fkDef.getName()+" while moving table");
			AlterTableQuery atq=new AlterTableQueryImpl(tableName);
			atq.removeForeignKey(fkDef.getName());
			DataAccess.alterTable(atq);
		}
	}
	
	/**
	 * Finds key names inside CREATE TABLE text with a pattern and drops each through
	 * relationalAPI.alterTable. A match is letters or underscores, then "_FK", at most one digit,
	 * an optional backtick and a space. For "`T_FK1` " the match is "T_FK1` ", reduced to "T_FK1";
	 * a name with digits before "_FK" or two digits after it is not found.
	 */
	private static void removeForeignKey(String tableName, String createTableSyntax, RelationalAPI relationalAPI)throws Exception
	{
		String constraintQuery = createTableSyntax;
		Pattern constraintQueryPattern = Pattern.compile("[A-Za-z_]+_FK[0-9]?[`]? ");
		Matcher mat = constraintQueryPattern.matcher(constraintQuery);
		while(mat.find()){
				String fkName = mat.group();
				fkName = fkName.replace(" ", "").replace("`", "");
				System.out.println("Removing fk..."+fkName+" while moving table");
				AlterTableQuery atq=new AlterTableQueryImpl(tableName);
				atq.removeForeignKey(fkName);
				relationalAPI.alterTable(atq);
		}
	}

	/**
	 * Generates the CREATE TABLE SQL of each named table from its metadata definition and stores
	 * it in createTableCache for moveAndCreateTable. The first failure is printed and ends the
	 * loop, so tables after it stay uncached.
	 */
	public static void loadCreateTableSyntax(String[] tables)
	{
		Connection connection = null;
		Statement  statement  = null;
		ResultSet resultSet = null;
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			statement = connection.createStatement();
			
			for (String tableName : tables) 
			{				
				TableDefinition resultTableDefn = getTableDefinitionByName(tableName);
				String createTableSyntax = RelationalAPI.getInstance().getCreateTableSQL(resultTableDefn);
				
				// A later call for the same table replaces the cached SQL.
				createTableCache.put(tableName, createTableSyntax);
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try 
			{
				if(connection != null) {
					connection.close();
				}
				if(statement != null) {
					statement.close();
				}
				if(resultSet != null)
				{
					resultSet.close();
				}
			} catch (SQLException e) 
			{
			}
		}
	}
	
	/**
	 * Returns every column of the first ADSMAuditArchive row with this ARCHIVE_NAME, keyed by
	 * column name, plus "TIME", the matching ADSMAuditMetaTable time. An empty table is returned
	 * when no archive row exists. Hashtable rejects null values, so a null column or a missing
	 * meta time makes put throw.
	 */
	public static Hashtable getArchiveDetails(String archiveName) throws Exception
	{
		Hashtable archiveDetails = new Hashtable();
		Criteria crit  = new Criteria(Column.getColumn("ADSMAuditArchive", "ARCHIVE_NAME"),archiveName,0);
		DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditArchive", crit);
		if (!dataObj.isEmpty()) {
			Row row =dataObj.getFirstRow("ADSMAuditArchive");
			List colNameList=row.getColumns();
			Iterator colItr=colNameList.iterator();
			while(colItr.hasNext())
			{
				String colName=(String)colItr.next();
				archiveDetails.put(colName,row.get(colName));			
			}
			// false keeps getMetaTableTime from rewriting the ARCHIVE_TEMP_TABLE_TIME parameter,
			// since looking up details must not change which copies count as the common ones.
			archiveDetails.put("TIME", getMetaTableTime((String) archiveDetails.get("ARCHIVE_NAME"), false));
		}
		return archiveDetails;
	}
	
	/**
	 * Mounts the listed archives. Each one with a backup directory is unzipped and loaded into its
	 * own "<table>_<TIME>" copies, then all loaded times are merged into the common copies for
	 * archiveTime, and workflow or orchestration rows are optionally restored into the live
	 * tables. archiveList holds archive names as Strings. unMountAll first drops everything
	 * mounted before and makes archiveTime the new common time.
	 */
	public static void unZipAndLoadArchives(Long archiveTime, ArrayList archiveList, boolean unMountAll, boolean restoreWFTables, boolean restoreOrchTables) throws Exception
	{
		// Unmounting first clears ARCHIVE_TEMP_TABLE_TIME, so the parameter is set only after it,
		// to the time whose copies receive the merged data.
		if (unMountAll) {
			unmountAuditReportArchive();
			ADSMPersUtil.updateSyMParameter("ARCHIVE_TEMP_TABLE_TIME", archiveTime.toString());
		}
		
		ArrayList<Long> restoredTimeList = new ArrayList<>();
		Hashtable<Long, Hashtable> archiveDetailsMap = new Hashtable();
		for (Object object : archiveList) 
		{
			String archiveName = (String)object;
			Hashtable archiveDetails = getArchiveDetails(archiveName);
			String filePath = (String)archiveDetails.get("BACKUP_DIRECTORY");
			// An archive without a backup directory is not unzipped, but its time is still listed
			// for merging below, which only copies from per-archive tables that are present.
			if(filePath!=null)
			{
				unZipAndLoadArchiveFile(archiveName, (Long)archiveDetails.get("ARCHIVE_ID"),(Long)archiveDetails.get("TIME"),filePath);
			}
			restoredTimeList.add((Long)archiveDetails.get("TIME"));
			archiveDetailsMap.put((Long)archiveDetails.get("TIME"), archiveDetails);
		}
		
		// The archive stored at archiveTime itself, if any, is also registered so that meta rows
		// at that time lacking a column list can find their backup directory in
		// getMappingFromAuditMetaTable.
		String archiveName = getArchiveNameFromMetaTableTime(archiveTime);
		if(archiveName != "")
			archiveDetailsMap.put(archiveTime, getArchiveDetails(archiveName));
		
		// Merging must come before the live-table restores below, since those read the common
		// copies for archiveTime.
		restoreToCommonTempTable(archiveTime, restoredTimeList, archiveDetailsMap);
		if (restoreWFTables) {
			loadArchivedRequests(archiveTime);
		}
		if (restoreOrchTables) {
			loadArchivedOrchResults(archiveTime);
		}
	}
	
	/**
	 * For each table in ALL_TABLES, ensures the common copy "<table>_<archiveTime>" exists and
	 * then appends rows from every other restored per-archive copy. A copy is created with the
	 * column list stored for it in the meta table, or with all live columns when none is stored.
	 * Rows whose first primary-key value is already in the common copy are skipped, so repeated
	 * merges do not duplicate them.
	 */
	private static void restoreToCommonTempTable(Long archiveTime, ArrayList<Long> restoredTimeList, Hashtable<Long, Hashtable> archiveDetails) throws Exception 
	{
		
		// Keys of this map are copy names (LOOKUP_TABLENAME); values are comma-joined column
		// lists.
		HashMap<String, String> columnListMap = getMappingFromAuditMetaTable(archiveTime, restoredTimeList, archiveDetails);
		StringBuilder queryStr = null;
		ArrayList columnList =  new ArrayList();
		ArrayList<String> cvcTableList =  new ArrayList(Arrays.asList(CVC_TABLES));
		for (String tableName : AuditArchiveTask.ALL_TABLES) 
		{
			String commonTempTable = getTempTableName(tableName, archiveTime);
			TableDefinition tempTD = getTableDefinitionByName(commonTempTable);
			TableDefinition tableDef = getTableDefinitionByName(tableName);
			
			if(columnListMap.get(commonTempTable)  == null)
			{
				columnList = new ArrayList(tableDef.getColumnNames());
			}
			else
			{
				// Splits on commas with any surrounding whitespace, so "A, B ,C" gives [A, B, C].
				columnList = new ArrayList(Arrays.asList(columnListMap.get(commonTempTable).split("\\s*,\\s*")));
			}
			
			if(tempTD== null) {
				createAuditTableWithColumnList(tableName, commonTempTable, tableDef, columnList);
			}
			
			String pkColName = "";
			if(tableDef.getPrimaryKey()!=null) {
				// Only the first primary-key column is used for the duplicate check, so for a
				// composite key two rows sharing that first value count as the same row.
				pkColName = tableDef.getPrimaryKey().getColumnList().get(0);
			}
			for(Long tempArchiveTime : restoredTimeList)
			{
				String tempTable = getTempTableName(tableName, tempArchiveTime);
				String tempColList = columnListMap.get(tempTable);
				// Merges only from a copy that has a stored column list and is not the common copy
				// itself; for CVC tables the per-archive copy must also be defined, since their
				// archives may lack it.
				if(tempColList != null && !tempArchiveTime.equals(archiveTime) && ( !cvcTableList.contains(tableName) || getTableDefinitionByName(tempTable)!=null ) ) {
					// Example for table T, common time 1000 and archive time 2000 with key ID:
					// INSERT INTO T_1000 (A,B) SELECT A,B FROM T_2000 WHERE T_2000.ID NOT IN
					// (SELECT ID FROM T_1000); the copy's own column list is used on both sides.
					queryStr = new StringBuilder("INSERT INTO "+commonTempTable+" (")
							.append(tempColList).append(") ")
							.append(" SELECT ").append(tempColList).append(" FROM ")
							.append(tempTable)
							.append(" WHERE ").append(tempTable).append(".").append(pkColName)
							.append(" NOT IN (SELECT ").append(pkColName).append(" FROM ").append(commonTempTable).append(");");
					
					System.out.println("Common Table Insert Query: "+queryStr.toString());
					executeQuery(queryStr.toString());
				}
			}
		}
	}
	
	/**
	 * Counts rows of ADSMRequests_<archiveTime> whose REQUEST_ID meets criterion 9 against the
	 * REQUEST_ID values of the live ADSMRequests table. Returns true only for a positive count; a
	 * null or zero count and any exception give false.
	 */
	public static boolean isWFInsertNeeded(Long archiveTime) {
		try {
			String REQUEST_TABLE = "ADSMRequests";
			String REQUEST_ID = "REQUEST_ID";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(REQUEST_TABLE));
			sq.addSelectColumn(Column.getColumn(REQUEST_TABLE, REQUEST_ID));
			String tempTable = REQUEST_TABLE+"_"+archiveTime;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tempTable));
			query.addSelectColumn(Column.getColumn(tempTable,REQUEST_ID).count());
			DerivedColumn derivedCol = new DerivedColumn(REQUEST_ID, sq);
			// The derived column turns the live-table select above into a subquery inside this
			// criterion.
			query.setCriteria(new Criteria(Column.getColumn(tempTable, REQUEST_ID),derivedCol,9));
			Integer count = DBUtil.getCount(query);
			return (count == null || count <= 0) ? false : true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same check as isWFInsertNeeded, applied to EXECUTION_ID of ADSIMExecution_<archiveTime>
	 * against the live ADSIMExecution table; false on any failure.
	 */
	public static boolean isOrchInsertNeeded(Long archiveTime) {
		try {
			String REQUEST_TABLE = "ADSIMExecution";
			String REQUEST_ID = "EXECUTION_ID";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(REQUEST_TABLE));
			sq.addSelectColumn(Column.getColumn(REQUEST_TABLE, REQUEST_ID));
			String tempTable = REQUEST_TABLE+"_"+archiveTime;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tempTable));
			query.addSelectColumn(Column.getColumn(tempTable,REQUEST_ID).count());
			DerivedColumn derivedCol = new DerivedColumn(REQUEST_ID, sq);
			query.setCriteria(new Criteria(Column.getColumn(tempTable, REQUEST_ID),derivedCol,9));
			Integer count = DBUtil.getCount(query);
			return (count == null || count <= 0) ? false : true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies rows from the archive copies at archiveTime back into the live ADSMAuditDetails,
	 * ADSMAuditObjs and orchestration tables, in that order. Rows whose first primary-key value is
	 * already live are skipped, and each table adds its own filter: a fixed subquery for the two
	 * audit tables, or one IN clause per foreign key for the others. Tables with neither a stored
	 * column list nor a copy definition are skipped.
	 */
	public static void loadArchivedOrchResults(Long archiveTime) throws Exception 
	{
		StringBuilder queryStr = null;
		String[] auditTables = {"ADSMAuditDetails", "ADSMAuditObjs"};
		int tablesCount = ORCHESTRATION_AUDIT_TABLES.length + auditTables.length;
		String[] TABLES = new String[tablesCount];
		System.arraycopy(auditTables, 0, TABLES, 0, auditTables.length);
		System.arraycopy(ORCHESTRATION_AUDIT_TABLES, 0, TABLES, auditTables.length, ORCHESTRATION_AUDIT_TABLES.length);
		// Keyed by source TABLE_NAME, not copy name; a value is null when the meta row has no
		// column list, which triggers the fallback below.
		HashMap<String, String> columnMapping = getMappingsFromAuditMetaTable(TABLES, archiveTime);
		for (String tableName : TABLES) 
		{
			String tempTable = getTempTableName(tableName, archiveTime);
			TableDefinition td = getTableDefinitionByName(tableName);
			TableDefinition tempdef1 = getTableDefinitionByName(tempTable);
			String pkColName = "";
			List<ForeignKeyDefinition> fkColNames = new ArrayList<ForeignKeyDefinition>();
			if(td.getPrimaryKey()!=null) {
				pkColName = td.getPrimaryKey().getColumnList().get(0);
			}
			String foreignKeyCriteria = "";
			// Audit objects are restored only when their OBJECT_ID appears in the orchestration
			// audit copy for a profile that still exists in OrchestrationProfile.
			if(tableName.equalsIgnoreCase("ADSMAuditObjs"))
			{
				foreignKeyCriteria = tempTable+".OBJECT_ID IN (SELECT OBJECT_ID FROM "+getTempTableName("ADSMOrchestrationExecutionAudit",archiveTime)+" WHERE "+getTempTableName("ADSMOrchestrationExecutionAudit",archiveTime)+".PROFILE_ID IN (SELECT PROFILE_ID FROM OrchestrationProfile))";
			}
			else if(tableName.equalsIgnoreCase("ADSMAuditDetails"))
			{
				String auditObjTempTable = getTempTableName("ADSMAuditObjs", archiveTime);
				// ADSMAuditDetails comes first in the table order, so "NOT IN (SELECT OBJECT_ID
				// FROM ADSMAuditObjs)" sees the live objects before this method restores any.
				// Details are restored only for copied objects that are not live yet and that
				// belong to orchestration audit rows.
				foreignKeyCriteria = tempTable+".AUDIT_ID IN (SELECT AUDIT_ID FROM "+auditObjTempTable+" WHERE "+auditObjTempTable+".OBJECT_ID NOT IN (SELECT OBJECT_ID FROM ADSMAuditObjs) AND "+auditObjTempTable+".OBJECT_ID IN (SELECT OBJECT_ID FROM "+getTempTableName("ADSMOrchestrationExecutionAudit",archiveTime)+"))";
			}
			else if(td.getForeignKeyList()!=null)
			{
				fkColNames = td.getForeignKeyList();
				int fkColsCount = fkColNames.size();
				// One clause per key, joined with AND. Example with keys C1→M1.R1 and C2→M2.R2 on
				// copy T_1000: "T_1000.C1 IN (SELECT R1 FROM M1) AND T_1000.C2 IN (SELECT R2 FROM
				// M2)"; the checks run against live master tables, which earlier tables in the
				// order have already filled.
				for(int i=0; i < fkColsCount; i++)
				{
					String colName = fkColNames.get(i).getFkRefColumns().get(0);
					String localColName = fkColNames.get(i).getFkColumns().get(0);
					String masterTableName = fkColNames.get(i).getMasterTableName();
					if(i != (fkColsCount-1))
						foreignKeyCriteria += tempTable+"."+localColName+" IN (SELECT "+colName+" FROM "+masterTableName+") AND ";
					else
						foreignKeyCriteria += tempTable+"."+localColName+" IN (SELECT "+colName+" FROM "+masterTableName+")";
				}
			}
			
			String columnList = columnMapping.get(tableName);
			// Without a stored list, all columns of the copy definition are joined with commas,
			// e.g. [A, B, C] gives "A,B,C"; the definition needs at least one column.
			if(tempdef1!=null && columnList == null)
			{
				List colList = tempdef1.getColumnNames();
				StringBuilder sb = new StringBuilder();
				int i;
				for (i=0; i< colList.size()-1; i++) 
				{
					sb.append(colList.get(i));
					sb.append(",");
				}
				sb.append(colList.get(i));
				columnList = sb.toString();
			}
			
			if(columnList!=null)
			{
				// The two forms differ only in the trailing AND filter, which is left out when no
				// filter was built.
				if(!foreignKeyCriteria.equalsIgnoreCase("")) {
					queryStr = new StringBuilder("INSERT INTO "+tableName+" (")
							.append(columnList)
							.append(") SELECT ").append(columnList)
							.append(" FROM ").append(tempTable)
							.append(" WHERE ").append(tempTable).append(".").append(pkColName)
							.append(" NOT IN (SELECT ").append(pkColName).append(" FROM ").append(tableName)
							.append(") AND ").append(foreignKeyCriteria).append(";");
				} else {
					queryStr = new StringBuilder("INSERT INTO "+tableName+" (")
							.append(columnList)
							.append(") SELECT ").append(columnList)
							.append(" FROM ").append(tempTable)
							.append(" WHERE ").append(tempTable).append(".").append(pkColName)
							.append(" NOT IN (SELECT ").append(pkColName).append(" FROM ").append(tableName).append(");");
				}
				System.out.println("Orchestration Query: "+queryStr.toString());
				executeQuery(queryStr.toString());
			}
		}
	}

	/**
	 * Restores workflow rows from the copies at archiveTime into the live tables: WF_TABLES first,
	 * each with a duplicate check on the first primary-key column plus a parent filter, then
	 * WF_LAYOUT_TABLES filtered by getCriteriaForWFLayoutTables. Column lists for both groups come
	 * from one meta-table query.
	 */
	public static void loadArchivedRequests(Long archiveTime) throws Exception {
		StringBuilder queryStr = null;
		int tablesCount = AuditArchiveTask.WF_TABLES.length + AuditArchiveTask.WF_LAYOUT_TABLES.length;
		String[] TABLES = new String[tablesCount];
		System.arraycopy(AuditArchiveTask.WF_TABLES, 0, TABLES, 0, AuditArchiveTask.WF_TABLES.length);
		System.arraycopy(AuditArchiveTask.WF_LAYOUT_TABLES, 0, TABLES, AuditArchiveTask.WF_TABLES.length, AuditArchiveTask.WF_LAYOUT_TABLES.length);
		HashMap<String, String> columnMapping = getMappingsFromAuditMetaTable(TABLES, archiveTime);
		for (String tableName : AuditArchiveTask.WF_TABLES) 
		{
			String tempTable = getTempTableName(tableName, archiveTime);
			TableDefinition td = getTableDefinitionByName(tableName);
			TableDefinition tempdef1 = getTableDefinitionByName(tempTable);
			String pkColName = "";
			List<ForeignKeyDefinition> fkColNames = new ArrayList<ForeignKeyDefinition>();
			if(td.getPrimaryKey()!=null) {
				pkColName = td.getPrimaryKey().getColumnList().get(0);
			}
			String foreignKeyCriteria = "";
			// These two tables are filtered by a fixed parent lookup instead of their foreign-key
			// definitions.
			if(tableName.equalsIgnoreCase("ADSMAutoRequestStatusErrorDetails"))
			{
				foreignKeyCriteria = tempTable+".STATUS_ID IN (SELECT UNIQUE_ID FROM ADSMAutoRequestStatus)";
			}
			else if(tableName.equalsIgnoreCase("ADSMACCRequestStatus"))
			{
				foreignKeyCriteria = tempTable+".TASK_RESULT_DETAILS_ID IN (SELECT UNIQUE_ID FROM ReqMonitorTaskResultDetails)";
			}
			
			else if(td.getForeignKeyList()!=null)
			{
				// For other tables, one IN clause per foreign key against the live master table is
				// joined with AND, so rows whose parents are not live are left in the copy.
				fkColNames = td.getForeignKeyList();
				int fkColsCount = fkColNames.size();
				for(int i=0; i < fkColsCount; i++)
				{
					String colName = fkColNames.get(i).getFkRefColumns().get(0);
					String masterTableName = fkColNames.get(i).getMasterTableName();
					if(i != (fkColsCount-1))
						foreignKeyCriteria += tempTable+"."+fkColNames.get(i).getFkRefColumns().get(0)+" IN (SELECT "+colName+" FROM "+masterTableName+") AND ";
					else
						foreignKeyCriteria += tempTable+"."+fkColNames.get(i).getFkRefColumns().get(0)+" IN (SELECT "+colName+" FROM "+masterTableName+")";
				}
			}
			
			// Falls back to the copy's own column names when the meta row stores no list; a table
			// with neither is skipped.
			String columnList = columnMapping.get(tableName);
			if(tempdef1!=null && columnList == null)
			{
				List colList = tempdef1.getColumnNames();
				StringBuilder sb = new StringBuilder();
				int i;
				for (i=0; i< colList.size()-1; i++) 
				{
					sb.append(colList.get(i));
					sb.append(",");
				}
				sb.append(colList.get(i));
				columnList = sb.toString();
			}
			
			if(columnList!=null)
			{
				if(!foreignKeyCriteria.equalsIgnoreCase("")) {
					queryStr = new StringBuilder("INSERT INTO "+tableName+" (")
							.append(columnList)
							.append(") SELECT ").append(columnList)
							.append(" FROM ").append(tempTable)
							.append(" WHERE ").append(tempTable).append(".").append(pkColName)
							.append(" NOT IN (SELECT ").append(pkColName).append(" FROM ").append(tableName)
							.append(") AND ").append(foreignKeyCriteria).append(";");
				} else {
					queryStr = new StringBuilder("INSERT INTO "+tableName+" (")
							.append(columnList)
							.append(") SELECT ").append(columnList)
							.append(" FROM ").append(tempTable)
							.append(" WHERE ").append(tempTable).append(".").append(pkColName)
							.append(" NOT IN (SELECT ").append(pkColName).append(" FROM ").append(tableName).append(");");
				}
				System.out.println("WF Query: "+queryStr.toString());
				executeQuery(queryStr.toString());
			}
		}
		
		// The layout filters test membership in live parent tables, which the loop above has just
		// filled, so the WF tables must be restored first.
		HashMap<String, String> layoutCriterita = getCriteriaForWFLayoutTables(archiveTime);
		for(String tableName : AuditArchiveTask.WF_LAYOUT_TABLES) {
			String tempTable = getTempTableName(tableName, archiveTime);
			TableDefinition tempdef1 = getTableDefinitionByName(tempTable);
			String criteria = layoutCriterita.get(tableName);
			String columnList = columnMapping.get(tableName);
			if(tempdef1!=null && columnList == null)
			{
				List colList = tempdef1.getColumnNames();
				StringBuilder sb = new StringBuilder();
				int i;
				for (i=0; i< colList.size()-1; i++) 
				{
					sb.append(colList.get(i));
					sb.append(",");
				}
				sb.append(colList.get(i));
				columnList = sb.toString();
			}
			
			if(columnList!=null)
			{
				TableDefinition td = getTableDefinitionByName(tableName);
				String pkColName = "";
				if(td.getPrimaryKey()!=null) {
					pkColName = td.getPrimaryKey().getColumnList().get(0);
				}
				// Every layout table gets the AND filter taken from the layout criteria map,
				// together with the same duplicate check on the first primary-key column.
				queryStr = new StringBuilder("INSERT INTO "+tableName+" (")
						.append(columnList)
						.append(") SELECT ").append(columnList)
						.append(" FROM ").append(tempTable)
						.append(" WHERE ").append(tempTable).append(".").append(pkColName)
						.append(" NOT IN (SELECT ").append(pkColName).append(" FROM ").append(tableName)
						.append(") AND ").append(criteria).append(";");
				System.out.println("WF layout query: "+queryStr.toString());
				executeQuery(queryStr.toString());	
			}
		}
	}

	/**
	 * Unzips "<filePath>.zip" into filePath, loads every table file found there into its
	 * "<table>_<archiveTime>" copy, marks the archive mounted and deletes the extracted files.
	 * When no zip password is configured, the reversed archive name is used, the same rule
	 * archiveAuditData and archiveAdditionalAuditTables apply when zipping, so the rule must stay
	 * the same on both sides.
	 */
	public static void unZipAndLoadArchiveFile(String archiveName ,Long archiveId, Long archiveTime, String filePath) throws Exception
	{
		File file = new File(filePath);
		String backupZip = filePath+".zip";
		// Creates the target directory, including missing parents, before extraction.
		if (!file.exists() && !file.isDirectory()) {
			file.mkdirs();
		}
		String zipPassword = PasswordUtil.getBackupZipPassword();
		if (zipPassword.equals("")) {
			zipPassword = new StringBuilder(archiveName).reverse().toString();
		}
		FileManager.extractZip(backupZip,filePath, zipPassword);
		String backupFile = file.getCanonicalPath();
		// Backslashes become forward slashes, matching the '/' that loadArchiveFile uses to build
		// each table file path.
		backupFile = backupFile.replace('\\', '/');
		loadArchiveFile(archiveTime, backupFile);
		// Reached only after loading returns; loadArchiveFile rethrows its errors, so on failure
		// the archive stays unmounted and the extracted files stay on disk.
		updateArchiveMountStatus(archiveId,true);
		FileManager.deleteFiles(filePath);
	}
	
	/**
	 * Rewrites one exported file in place: lines are read as UTF-8 and split on tabs, "f"/"t" (any
	 * case) become "0"/"1", "\N" becomes an empty field, and fields are joined with delimiter and
	 * written as UTF-16LE, followed by one extra empty line. With delimiter "|", "a\tt\t\N"
	 * becomes "a|1|". Errors are printed, not thrown.
	 */
	public static void updateFileDelimiter(String delimiter,String dir ){
		FileInputStream source = null;
		try {
			source = new FileInputStream(dir);
			BufferedReader reader = new BufferedReader(new InputStreamReader(source, Charset.forName("utf-8")));
			String in;
			ArrayList<String> data = new ArrayList<String>();
			// The whole file is read into memory first, because the same path is opened for
			// writing below, which truncates it.
			while((in=reader.readLine()) != null){
				data.add(in);
			}
			reader.close();
			OutputStream dest = new FileOutputStream(dir);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dest, Charset.forName("utf-16le")));
			for( String readData : data ){
				// String.split drops trailing empty strings, so empty fields at the end of a line
				// are not written and the line has fewer delimiters.
				String[] columns = readData.split("\\t");
				int len = columns.length;
				int index = 0;
				for(String col:columns){
					if(col.equalsIgnoreCase("f") || col.equalsIgnoreCase("t")){
						int val = col.equalsIgnoreCase("f")?0:1;
						writer.write(val+"");
					}
					else if(col.equalsIgnoreCase("\\N")){
						// NULL values are written as empty fields
					}
					else {
						writer.write(col);
					}
					// The delimiter is written after every field except the last; index advances
					// only in this branch, which is where it is counted.
					if( index == len-1){
						// no delimiter after the last column
					}
					else{
						writer.write(delimiter);
						index++;
					}
				}
				writer.newLine();
			}
			writer.newLine();
			writer.close();
		}
		catch (Exception e)
        {
                e.printStackTrace();
        }
		finally {
			try {
				if( source != null){
					source.close();
				}
			}
			catch (Exception e)
            {
                    e.printStackTrace();
            }
		}
	}

	/**
	 * Decides from the first file with any content whether the files in dirPath still use tabs: if
	 * that file's first line lacks the generator's delimiter, every file in the directory is
	 * rewritten by updateFileDelimiter. Empty files are skipped for the decision. A missing
	 * directory makes dir.list() return null, and the resulting exception is printed and nothing
	 * is converted.
	 */
	public static void checkAndChangeDelimiter(String dirPath)
	{
		try {
			QueryGenerator queryGen =  QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.TRUE);
			String delimiter = queryGen.getFieldDelimiter();
			File dir = new File(dirPath);
			String[] files = dir.list();
			int len = files.length;
			boolean changeDelimiterForFile = false;
			for(int i = 0; i < len; i++){
				File file = new File(dirPath+"\\"+files[i]);
				Scanner scn = new Scanner(file);
				if( scn.hasNext() ){
					
					String s = scn.nextLine();
					int index = s.indexOf(delimiter);
					if( index == -1){
						changeDelimiterForFile = true;
					}
					break;	
				}
				else {
					continue;
				}
			}
			// The decision from the first non-empty file is applied to all files, including empty
			// ones.
			if( changeDelimiterForFile){
				for( int i = 0; i < files.length; i++){
					updateFileDelimiter(delimiter,dirPath+"\\"+files[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Normalises the delimiter of the extracted files, then for each table in ALL_TABLES with a
	 * file "<filePath>/<copy name>.txt" creates the copy if it is not yet defined, using the
	 * column list stored or derived for it, and restores the file into it. Tables without a file
	 * are skipped. Errors are printed and rethrown, and the shared connection is always closed.
	 */
	private static void loadArchiveFile(Long archiveTime,String filePath) throws Exception
	{
		Connection con = null;
		boolean tableExists =false;
		try{
			con = RelationalAPI.getInstance().getConnection();
			checkAndChangeDelimiter(filePath);
			for(String tableName : AuditArchiveTask.ALL_TABLES)
			{
				String newTableName = getTempTableName(tableName, archiveTime);
				TableDefinition tempTD = getTableDefinitionByName(newTableName);
				// tableExists is reset for every table, so each table decides on its own whether
				// its copy has to be created.
				if(tempTD != null){
					tableExists = true;
				}
				else{
					tableExists = false;
				}
				String fileDir=filePath+'/'+ newTableName+".txt";
				File file=new File(fileDir);
				
				if(file.exists())
				{
					// The list comes from the meta row, or is derived from the file's field count
					// and stored by createTableColumnMapForArchive, so the copy matches the
					// columns actually present in the file.
					String columnNames = getMappingFromAuditMetaTable(tableName, newTableName,fileDir);
					ArrayList<String> columnList = new ArrayList(Arrays.asList(columnNames.split("\\s*,\\s*")));
					
					TableDefinition tableDef=getTableDefinitionByName(tableName);
					if(!tableExists) {
						createAuditTableWithColumnList(tableName, newTableName, tableDef, columnList);
					}
					// insertDataFromArchive only prints its own failures, so a table that fails to
					// load does not stop the others or the mounting.
					insertDataFromArchive(newTableName,fileDir,con);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally{
			if(con != null)
			{
				try{
					con.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Like createAuditTempTable, but the copy gets only the named columns, in list order, each
	 * taking name, description, type, length and nullability from tableDef. Every name must exist
	 * in tableDef, and tableDef must have a primary key; the key keeps all of its columns even if
	 * the list omits one. The generated SQL is only logged; persistence createTable builds the
	 * table.
	 */
	public static void createAuditTableWithColumnList( String tableName,String newTableName,TableDefinition tableDef,ArrayList columnList) throws Exception {
		try {
			TableDefinition tempTableDef = new TableDefinition();
			tempTableDef.setTableName(newTableName);
			
			Iterator itr = columnList.iterator();
			while(itr.hasNext())
			{
				ColumnDefinition colDef = tableDef.getColumnDefinitionByName((String)itr.next());
				ColumnDefinition tempColDef = new ColumnDefinition();
				tempColDef.setColumnName(colDef.getColumnName());
				tempColDef.setDescription(colDef.getDescription());
				tempColDef.setDataType(colDef.getDataType());
				tempColDef.setMaxLength(colDef.getMaxLength());
				tempColDef.setNullable(colDef.isNullable());
				tempTableDef.addColumnDefinition(tempColDef);
			}

			PrimaryKeyDefinition primaryKeyDef=tableDef.getPrimaryKey();
			List<String> primaryColumns=primaryKeyDef.getColumnList();
			
			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			pkDef.setName(newTableName+"_PK");
			for(String str : primaryColumns)
			{
				pkDef.addColumnName(str);
			}
			pkDef.setTableName(newTableName);
			tempTableDef.setPrimaryKey(pkDef);
			
	        String createTableSyntax = RelationalAPI.getInstance().getCreateTableSQL(tempTableDef);
			logger.log(Level.FINE, "createTableSyntax DEfn : "+createTableSyntax);
			
			CommonUtil.getPersistence().createTable("adsm", tempTableDef);
				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	
	/**
	 * Returns the comma-joined column list stored for copy newTableName, decoded as UTF-8. When
	 * the meta row has no list, one is derived from the live definition and the file at fileDir
	 * and stored by createTableColumnMapForArchive. Returns null when no meta row exists or on any
	 * error.
	 */
	public static String getMappingFromAuditMetaTable(String tableName, String newTableName, String fileDir) {
		String tableColumnMapping = null;
		try
		{
			Criteria crit  = new Criteria(Column.getColumn("ADSMAuditMetaTable", "LOOKUP_TABLENAME"),newTableName,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditMetaTable", crit);
			
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("ADSMAuditMetaTable");
				
				if (row.get("COLUMN_LIST")!=null ) {
					// available() of a ByteArrayInputStream is the number of unread bytes, so one
					// read takes the whole stored value.
					ByteArrayInputStream bInput = (ByteArrayInputStream)row.get("COLUMN_LIST");
					int n = bInput.available();
					byte[] bytes = new byte[n];
					bInput.read(bytes, 0, n);
					
					tableColumnMapping = new String(bytes, StandardCharsets.UTF_8);
				}
				else{
					tableColumnMapping = createTableColumnMapForArchive(tableName, newTableName, fileDir);
				}
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return 	tableColumnMapping;	
	}
	
	/**
	 * Builds a map from copy name to column list for every meta row whose TIME is in timeList or
	 * equals archiveTime. Rows without a stored list get one derived from
	 * "<BACKUP_DIRECTORY>/<copy name>.txt" of the archive registered for that TIME in
	 * archiveDetailsMap. An exception ends the loop, so the map holds only the rows handled before
	 * it.
	 */
	private static HashMap<String, String> getMappingFromAuditMetaTable(Long archiveTime,ArrayList<Long> timeList, Hashtable<Long, Hashtable> archiveDetailsMap) 
	{
		HashMap<String, String> columnMap = new HashMap<String, String>();
		try
		{
			// The list of times and the single archiveTime are joined with OR, so the common
			// copies' rows are included even when archiveTime is not in the list.
			Criteria crit  = new Criteria(Column.getColumn("ADSMAuditMetaTable", "TIME"),timeList.toArray(),8);
			crit = crit.or(new Criteria(Column.getColumn("ADSMAuditMetaTable", "TIME"), archiveTime, 0));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditMetaTable", crit);
			
			if (!dataObj.isEmpty()) 
			{
				Iterator itr = dataObj.getRows("ADSMAuditMetaTable");
				
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					String tableColumnMapping = "";
					
					if (row.get("COLUMN_LIST")!=null ) {
						ByteArrayInputStream bInput = (ByteArrayInputStream)row.get("COLUMN_LIST");
						int n = bInput.available();
						byte[] bytes = new byte[n];
						bInput.read(bytes, 0, n);
						
						tableColumnMapping = new String(bytes, StandardCharsets.UTF_8);
					} else {
						// archiveDetailsMap must hold an entry for this row's TIME;
						// unZipAndLoadArchives adds one for every loaded archive and for the
						// archive stored at archiveTime.
						String lookupTableName = (String)row.get("LOOKUP_TABLENAME");
						Hashtable archiveDetails = archiveDetailsMap.get((Long)row.get("TIME"));
						tableColumnMapping = createTableColumnMapForArchive((String)row.get("TABLE_NAME"), lookupTableName, (String) archiveDetails.get("BACKUP_DIRECTORY") + '/' + lookupTableName + ".txt");
					}
					columnMap.put((String)row.get("LOOKUP_TABLENAME"), tableColumnMapping);
				}
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return 	columnMap;	
	}
	
	/**
	 * Looks up the meta rows of the copies "<table>_<archiveTime>" for all given tables with one
	 * OR query and returns the stored column lists keyed by source TABLE_NAME. A table whose meta
	 * row has no list maps to null, and one with no meta row has no entry; callers fall back to
	 * the copy definition in both cases. Errors are printed and yield whatever was collected.
	 */
	public static  HashMap<String, String> getMappingsFromAuditMetaTable(String[] tables,long archiveTime)
	{
		HashMap<String, String> columnMapping = new HashMap<String, String>();
		try
		{
			Criteria crit = null;
			for (String tableName : tables) {
				String lookupTable = getTempTableName(tableName, archiveTime);
				if(crit == null) {
					crit  = new Criteria(Column.getColumn("ADSMAuditMetaTable", "LOOKUP_TABLENAME"),lookupTable,0);
				} else {
					crit = crit.or(new Criteria(Column.getColumn("ADSMAuditMetaTable", "LOOKUP_TABLENAME"),lookupTable,0));
				}
			}
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditMetaTable", crit);
			if (!dataObj.isEmpty()) {
				Iterator rows = dataObj.getRows("ADSMAuditMetaTable");
				while(rows.hasNext()) {
					Row row = (Row)rows.next();
					String tableColumnMapping = null;
					if (row.get("COLUMN_LIST")!=null ) {
						ByteArrayInputStream bInput = (ByteArrayInputStream)row.get("COLUMN_LIST");
						int n = bInput.available();
						byte[] bytes = new byte[n];
						bInput.read(bytes, 0, n);
						tableColumnMapping = new String(bytes, StandardCharsets.UTF_8);
					}
					// Keyed by the source table name rather than the copy name, which is how
					// loadArchivedRequests and loadArchivedOrchResults look values up.
					columnMapping.put((String)row.get("TABLE_NAME"), tableColumnMapping);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return columnMapping;
	}
	
	/**
	 * Derives the column list of an archived copy from the live definition, removing columns when
	 * the archive file's first line has a given field count, joins it with commas, stores it as
	 * COLUMN_LIST on the copy's meta row and returns it. Only tables in TABLE_LIST with a
	 * non-empty file are checked. Errors are printed and the list built so far, or null, is
	 * returned.
	 */
	public static String createTableColumnMapForArchive(String tableName, String newTableName, String fileDir) {
		String[] TABLE_LIST = {"ADSMAuditDetails","ADSMAUNamingAttributes","FcBulkUserSingleVals"};
		String columnNames = null;
		try {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			List<String> columnList = new ArrayList<String>(tableDef.getColumnNames());
			ArrayList<String> tableList = new ArrayList<String>(Arrays.asList(TABLE_LIST));
			// Tables outside TABLE_LIST keep every live column.
			if(tableList.contains(tableName))
			{
				BufferedReader freader = null;
				int count =0;
				File tableFile = new File(fileDir);
				// An empty file leaves count at 0, as does a read error, and no column is removed
				// in either case.
				if(tableFile.length() != 0)
				{
					try
					{	
						QueryGenerator queryGen =  QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.TRUE);
						// Files for the MSSQLQueryGenerator are read as UTF-16; the character
						// class replaces every '|' and '*' with '@', and fields are split on
						// "@@@@". Example: "a|**|b" becomes "a@@@@b", which gives 2 fields.
						if(queryGen instanceof MSSQLQueryGenerator)
						{
							freader = new BufferedReader(new InputStreamReader(new FileInputStream(tableFile), "UTF-16"));
							String line = freader.readLine();
							
							line = line.replaceAll("[|\\*\\*|]", "@");
							String columns[] = line.split("@@@@");
							count = columns.length;
						}
						else
						{	
							freader = new BufferedReader(new FileReader(tableFile));
							String line = freader.readLine();
							// Other generators are read with the platform charset and split on
							// tabs.
							String columns[] = line.split("\\t");
							count = columns.length;
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					finally {
						if (freader != null) {
							try {
								freader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					if(tableName.equalsIgnoreCase("ADSMAuditObjs"))
					{
						if(count == 9) {
							columnList.remove("FOLDER_INDEX");
							columnList.remove("IS_WORKFLOW_MODE");
						}
						else if (count == 10) {
							columnList.remove("IS_WORKFLOW_MODE");
						}
					}
					// For ADSMAuditDetails, a first line of 9 fields removes REQUEST_ID; the tests
					// below compare the field count with fixed counts per table.
					if(tableName.equalsIgnoreCase("ADSMAuditDetails"))
					{
						if(count == 9) {
							columnList.remove("REQUEST_ID");
						}
					}
					else if(tableName.equalsIgnoreCase("ADSMAUNamingAttributes"))
					{
						if (count == 127) {
							columnList.remove("EXCH_UM_POLICY");
						}
					}
					else if(tableName.equalsIgnoreCase("FCBulkObjectCreationDetails"))
					{
						if (count == 6) {
							columnList.remove("CONTAINER_GUID");
						}
					}
					else if(tableName.equalsIgnoreCase("FCBulkUserMemberOfVals"))
					{
						if (count == 6) {
							columnList.remove("REMOVE_SELECTED_GROUP");
						}
					}
					else if(tableName.equalsIgnoreCase("FcBulkUserSingleVals"))
					{
						// For FcBulkUserSingleVals, 142 fields remove one column and 139 fields
						// remove four; any other count keeps all live columns.
						if (count == 142) {
							columnList.remove("LYNC_MOBILITY_POLICY");
						}
						else if (count == 139) {
							columnList.remove("USER_PHOTO");
							columnList.remove("PHOTO_LDAP_ATTRIBUTE");
							columnList.remove("PHOTO_MGMT_UNIQUE_ID");
							columnList.remove("LYNC_MOBILITY_POLICY");
						}
					}
				}
			}
			
			// Joined without spaces, e.g. [A, B] gives "A,B"; the split in callers also accepts
			// spaces around commas.
			StringBuilder str = new StringBuilder();
			for(int index=0;columnList != null && index<columnList.size(); index++){
			if(str.length() > 0) {str.append(",");}
			str.append(columnList.get(index));
			}	
			columnNames = str.toString();
			Criteria crit  = new Criteria(Column.getColumn("ADSMAuditMetaTable", "LOOKUP_TABLENAME"),newTableName,0);
			DataObject dataObj1 = CommonUtil.getPersistence().get("ADSMAuditMetaTable", crit);
			if (!dataObj1.isEmpty()) {
				Row row1 = dataObj1.getFirstRow("ADSMAuditMetaTable");
				// Stored with the platform default charset through getBytes(), while readers
				// decode COLUMN_LIST as UTF-8.
				byte[] byteArray = columnNames.getBytes();
				row1.set("COLUMN_LIST", byteArray);
				dataObj1.updateRow(row1);
			}
			CommonUtil.getPersistence().update(dataObj1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return columnNames;
	}

	/**
	 * Inserts the ADSMAuditArchive row for a finished backup with IS_MOUNTED false;
	 * unZipAndLoadArchiveFile sets it to true later. Errors are only printed.
	 */
	public static void addArchiveDetails(String archiveName,Long archiveTime, String backupDir)
	{
		try
		{
			DataObject dob = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSMAuditArchive");
			row.set("ARCHIVE_NAME", archiveName);
			row.set("ARCHIVE_TIME", archiveTime);
			row.set("BACKUP_DIRECTORY", backupDir);
			row.set("IS_MOUNTED", false);
			dob.addRow(row);
			CommonUtil.getPersistence().add(dob);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Records one copy in ADSMAuditMetaTable: source table, run TIME, copy name, audit range,
	 * archived flag, archive name, and the definition's columns joined with commas as bytes.
	 * Errors are only printed, and a missing row later shows up as a partial archive in
	 * isPartialArchiveExists.
	 */
	public static void addMetaTableRow(String tableName, String newTableName, Long auditStartTime, Long auditEndTime, long currentTime, boolean isArchived, String archiveName, TableDefinition tableDef)
	{
		try
		{	
			List<String> columnList = tableDef.getColumnNames();
			StringBuilder str = new StringBuilder();
			for(int index=0;columnList != null && index<columnList.size(); index++){
				if(str.length() > 0) {str.append(",");}
				str.append(columnList.get(index));
			}	
			String columnNames = str.toString();
			// Uses the platform default charset; readers of COLUMN_LIST decode it as UTF-8.
			byte[] byteArray = columnNames.getBytes();
			DataObject dob = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSMAuditMetaTable");
			row.set("TABLE_NAME", tableName);
			row.set("TIME", currentTime);
			row.set("LOOKUP_TABLENAME", newTableName);
			row.set("AUDIT_START_TIME", auditStartTime);
			row.set("AUDIT_END_TIME", auditEndTime);
			row.set("IS_ARCHIVED", isArchived);
			row.set("ARCHIVE_NAME", archiveName);
			row.set("COLUMN_LIST", byteArray);
			dob.addRow(row);
			CommonUtil.getPersistence().add(dob);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Runs SELECT COUNT(*) on tableName, with crit when it is not null. Returns 0 both for an
	 * empty table and on any error or null count, so callers cannot tell the two apart.
	 */
	public static Integer getRowsCount(String tableName, Criteria crit) {
		Integer count = 0;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column col=Column.getColumn(null, "*").count();
			sq.addSelectColumn(col);
			if(crit!=null)
			{
				sq.setCriteria(crit);
			}
			Integer tempCount = DBUtil.getCount(sq);
			count = tempCount != null ? tempCount : count;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Creates newTableName in the "adsm" module with every column of tableDef (name, description,
	 * type, length, nullability) and a primary key named "<newTableName>_PK" over the same
	 * columns; no foreign keys are added. tableDef must have a primary key. Errors are printed and
	 * rethrown, which lets callers check whether the table was already present.
	 */
	public static void createAuditTempTable(String tableName, String newTableName, TableDefinition tableDef) throws Exception {
		try {
			TableDefinition tempTableDef = new TableDefinition();
			tempTableDef.setTableName(newTableName);
			
			List<ColumnDefinition> columns = tableDef.getColumnList();
			for(int i = 0; i < columns.size(); i++)
			{
				ColumnDefinition colDef = columns.get(i);
				
				ColumnDefinition tempColDef = new ColumnDefinition();
				tempColDef.setColumnName(colDef.getColumnName());
				tempColDef.setDescription(colDef.getDescription());
				tempColDef.setDataType(colDef.getDataType());
				tempColDef.setMaxLength(colDef.getMaxLength());
				tempColDef.setNullable(colDef.isNullable());
				tempTableDef.addColumnDefinition(tempColDef);
			}

			PrimaryKeyDefinition primaryKeyDef=tableDef.getPrimaryKey();
			List<String> primaryColumns=primaryKeyDef.getColumnList();
			
			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			pkDef.setName(newTableName+"_PK");
			for(String str : primaryColumns)
			{
				pkDef.addColumnName(str);
			}
			pkDef.setTableName(newTableName);
			tempTableDef.setPrimaryKey(pkDef);
			
	        // The SQL text is only logged at FINE level; the table itself is created by
	        // persistence createTable below.
	        String createTableSyntax = RelationalAPI.getInstance().getCreateTableSQL(tempTableDef);
			logger.log(Level.FINE, "createTableSyntax DEfn : "+createTableSyntax);
	  
			CommonUtil.getPersistence().createTable("adsm", tempTableDef);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Archives every table in ALL_TABLES, using the current time both for the copy names and for
	 * the archive name.
	 */
	public static void archiveAuditData(String archiveLocation)
	{
		long currentTime = System.currentTimeMillis();
		archiveAuditData(archiveLocation, currentTime, AuditArchiveTask.ALL_TABLES);
	}

	/**
	 * Archives the given tables under currentTime. Each table is copied into
	 * "<table>_<currentTime>" by its move criterion, backed up into backupDir and recorded in the
	 * meta table as archived. The directory is then zipped, the copied rows are deleted from the
	 * live tables, the archive row is added, and every copy of ALL_TABLES at that time is dropped.
	 * All errors are printed and swallowed, so a failed run leaves copies and meta rows for
	 * resumePreviousArchive to find.
	 */
	public static void archiveAuditData(String archiveLocation, long currentTime, String[] tablesToArchive)
	{	
		Connection connection = null;
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			
			// For example currentTime 1000 gives archive name "Audit_Reports_1000" and backup
			// directory "<archiveLocation>/Audit_Reports_1000".
			String archiveName = "Audit_Reports_"+currentTime;
			String backupDir = archiveLocation+File.separator+archiveName;
			
			QueryGenerator queryGen =  QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.TRUE);
			
			// Built once for all tables. Most criteria select rows by keys in another table's copy
			// at currentTime, so tablesToArchive must keep the ALL_TABLES order in which those
			// copies are filled first.
			HashMap<String, String> criteriaMap = getCriteriaForMoveData(currentTime);
			
			for(String tableName : tablesToArchive) 
			{
				String newTableName = getTempTableName(tableName, currentTime);			
				
				TableDefinition tableDef = getTableDefinitionByName(tableName);
				try {
					createAuditTempTable(tableName, newTableName, tableDef);
				} catch (Exception e){
					// A leftover copy from an interrupted run is emptied and refilled, so its
					// content always matches the current criteria.
					if (relationalAPI.getDBAdapter().isTablePresentInDB(connection, null, newTableName)) {
						System.out.println("Table "+ newTableName + " already created during previous archive process.");
						deletePartialArchiveData(newTableName);
					} else {	
						e.printStackTrace();
						throw e;
					}
				}
				
				insertDataToTempTable(tableName, newTableName, criteriaMap.get(tableName), tableDef);
				
				try {
					// A backup that already exists in backupDir from an earlier attempt is
					// accepted; other backup errors stop the run.
					queryGen.backupTable(newTableName,backupDir);
				} catch (Exception e) {
					if(!e.getMessage().contains("already exists")) {
						throw e;
					}
				}
				
				// Only ADSMAuditDetails records its earliest and latest AUDIT_TIME; other tables
				// store 0.
				Long auditStartTime = tableName.equalsIgnoreCase("ADSMAuditDetails") ? getAuditDurationForArchive(newTableName, true) : 0l;
				Long auditEndTime = tableName.equalsIgnoreCase("ADSMAuditDetails") ? getAuditDurationForArchive(newTableName, false) : 0l;
				addMetaTableRow(tableName, newTableName, auditStartTime, auditEndTime, currentTime,  true, archiveName, tableDef);
			}
			
			String zipPassword = PasswordUtil.getBackupZipPassword();
			if (zipPassword.equals("")) {
				zipPassword = new StringBuilder(archiveName).reverse().toString();
			}
			// Uses the configured zip password, or the reversed archive name when none is set;
			// unZipAndLoadArchiveFile applies the same rule when extracting.
			FileManager.makeZip(backupDir, zipPassword);
			
			// For deletion, ADSMRequests rows are picked by membership in the copy rather than by
			// the status filter again, so exactly the copied requests are removed even if statuses
			// changed meanwhile.
			criteriaMap.put("ADSMRequests", "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")");
			
			// Deletion happens only after the zip is written, and before the archive row is added;
			// isPartialArchiveExists treats an existing archive row as proof that deletion
			// finished.
			deleteOldData(criteriaMap);
			addArchiveDetails(archiveName, currentTime,backupDir);
			
			// Copies of all ALL_TABLES are dropped, not only tablesToArchive, because on a resumed
			// run the other copies were made by the earlier attempt.
			for(String tableName : AuditArchiveTask.ALL_TABLES) {
				String newTableName = getTempTableName(tableName, currentTime);
				System.out.println("Dropping tables while archiving audit report :: "+newTableName);
				CommonUtil.getPersistence().dropTable(newTableName);
			}
			
			// The unzipped backup directory is removed; only the zip file remains for later
			// restores.
			FileManager.deleteFiles(backupDir);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (connection != null) {
					connection.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Empties a leftover copy so that refilling it cannot collide with rows from an interrupted
	 * run. The row count is read again but not used.
	 */
	private static void deletePartialArchiveData(String newTableName) throws Exception {
		String deleteQuery = "DELETE FROM " + newTableName;
		executeQuery(deleteQuery);
		getRowsCount(newTableName, null);
	}
	
	/**
	 * Copies rows from tableName into newTableName: the column list is every column of tableDef in
	 * definition order, and criteria is the WHERE text for the source table. The statement is
	 * built by getInsertQuery and runs in its own committed call to executeQuery.
	 */
	public static void insertDataToTempTable(String tableName, String newTableName, String criteria, TableDefinition tableDef ) throws Exception
	{
		List<String> columnList = new ArrayList<String>();
		List<ColumnDefinition> columns = tableDef.getColumnList();
		for(int i = 0; i < columns.size(); i++)
		{
			ColumnDefinition colDef = columns.get(i);
			String columnName = colDef.getColumnName();
			columnList.add(columnName);
		}	
		String insertQuery = getInsertQuery(tableName, newTableName, columnList, criteria);
		System.out.println("INSERT QUERY : "+insertQuery);
		executeQuery(insertQuery);
	}
	
	/**
	 * Deletes from each live table in ALL_TABLES the rows selected by its criterion, in reverse
	 * list order. Tables later in the list have criteria that read earlier tables' copies;
	 * reversing clears dependent tables before the tables they reference. criteriaMap must hold an
	 * entry for every table.
	 */
	public static void deleteOldData(HashMap criteriaMap) throws Exception
	{
		ArrayList<String> tableList = new ArrayList<String>(Arrays.asList(AuditArchiveTask.ALL_TABLES));
		Collections.reverse(tableList);
		
		for (String tableName : tableList) 
		{
			// Each DELETE is committed on its own by executeQuery, so a failure midway leaves the
			// earlier tables already cleared.
			String deleteQuery = "DELETE FROM "+tableName+" WHERE "+criteriaMap.get(tableName);
			System.out.println("DELETE QUERY : "+deleteQuery);
			
			executeQuery(deleteQuery);
		}
	}
	
	/**
	 * Same as deleteOldData, restricted to CVC_TABLES and also in reverse order;
	 * resumePreviousArchive calls it after copying the CVC tables, since that copy path does not
	 * remove live rows.
	 */
	public static void deleteOldCVCData(HashMap criteriaMap) throws Exception
	{
		ArrayList<String> tableList = new ArrayList<String>(Arrays.asList(CVC_TABLES));
		Collections.reverse(tableList);

		for (String tableName : tableList) 
		{
			String deleteQuery = "DELETE FROM "+tableName+" WHERE "+criteriaMap.get(tableName);
			System.out.println("DELETE QUERY : "+deleteQuery);
			
			executeQuery(deleteQuery);
		}
	}
	
	/**
	 * Builds INSERT INTO target(cols) SELECT source.cols FROM source WHERE criteria. Example: T,
	 * T_1000, [A, B] and "X < 5" give "INSERT INTO T_1000(A,B) SELECT T.A,T.B FROM T WHERE X < 5".
	 * criteria is appended as given, so it must be a complete condition.
	 */
	public static String getInsertQuery(String tableName, String targetTableName, List<String> columns, String criteria)
	{
		StringBuilder sb=new StringBuilder();
		StringBuilder sb1=new StringBuilder();

		sb.append("INSERT INTO "+ targetTableName +"(");
		sb1.append("SELECT ");
		for(int i=0;i<columns.size();i++)
		{
			if(i!=0)
			{
				sb.append(",");
				sb1.append(",");
			}
			sb.append(columns.get(i));
			// Source columns are qualified with the source table name, while target columns are
			// bare.
			sb1.append(tableName+".");
			sb1.append(columns.get(i));
		}
		sb1.append(" FROM "+tableName);
		sb1.append(" WHERE "+criteria);    

		sb.append(") "+sb1.toString());
		
		return sb.toString();
		}
	
	/**
	 * Returns, for every table in ALL_TABLES, the WHERE text that picks rows to move for the run
	 * at currentTime; tables matching no branch get "". The root tables are chosen by time or
	 * status; most others pick rows whose key appears in an earlier table's copy
	 * "<parent>_<currentTime>", which is why copies must be filled in list order. These names are
	 * written out literally, so they line up only with tables that have no truncated name.
	 */
	public static HashMap getCriteriaForMoveData(long currentTime)
	{
		HashMap<String, String> criteriaMap = new HashMap<String, String>();

		boolean isArchiveMounted = false;
		// When an archive is mounted, its time is read from the parameter so that the ADSMRequests
		// criterion below can leave out requests present in the mounted archive's copy, which
		// loadArchivedRequests may have put back into the live table.
		String mountedArchiveTime = ADSMPersUtil.getSyMParameter("ARCHIVE_TEMP_TABLE_TIME");
		if (mountedArchiveTime != null && !mountedArchiveTime.isEmpty()) {
			isArchiveMounted = true;
		}
		
		try
		{
			// The cutoff is the run time itself, so every audit row older than the run is
			// selected; currentTime 1000 gives "AUDIT_TIME < 1000 and ...".
			long diffTime = currentTime;
			
			for (String tableName : AuditArchiveTask.ALL_TABLES) 
			{
				String criteria = "";
				// Rows referenced by ADSMSingleNotificationAuditMapping stay in the live tables.
				if(tableName.equalsIgnoreCase("ADSMAuditDetails")||tableName.equalsIgnoreCase("ADSMAuditObjs"))
				{
					criteria = "AUDIT_TIME < "+diffTime+" and AUDIT_ID not in (select AUDIT_ID from ADSMSingleNotificationAuditMapping)";
				}
				else if(tableName.equalsIgnoreCase("ADSMAuditObjProps"))
				{
					// The child tables follow their parent's copy: audit object properties by
					// OBJECT_ID in ADSMAuditObjs_<time>, attributes by AUDIT_ID in
					// ADSMAuditDetails_<time>.
					criteria= "OBJECT_ID IN (SELECT OBJECT_ID FROM ADSMAuditObjs_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMAuditAttribs"))
				{
					criteria= "AUDIT_ID IN (SELECT AUDIT_ID FROM ADSMAuditDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMAUUserCreation"))
				{
					criteria= "CREATION_TIME < "+diffTime;			
				}
				else if(tableName.equalsIgnoreCase("ADSMAUNamingAttributes"))
				{
					criteria= "USER_CREATION_ID IN (SELECT USER_CREATION_ID FROM ADSMAUUserCreation_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMAUMemberOf")||tableName.equalsIgnoreCase("ADSMAUGroupMembers")||tableName.equalsIgnoreCase("ADSMAUExchUnAuth")
						||tableName.equalsIgnoreCase("ADSMAUExchAuth")||tableName.equalsIgnoreCase("ADSMAUExchPublicDelegates")||tableName.equalsIgnoreCase("ADSMAUProtocolSettings")
				||tableName.equalsIgnoreCase("ADSMAUProxyAddresses")||tableName.equalsIgnoreCase("ADSMAUCustomAttributes"))
				{
					criteria= "USER_INDEX IN (SELECT USER_INDEX FROM ADSMAUNamingAttributes_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("FcBulkUserSingleVals")||tableName.equalsIgnoreCase("FcBulkUserMemberOfVals")||tableName.equalsIgnoreCase("FcBulkUserProxyAddressesVals")
						||tableName.equalsIgnoreCase("FcBulkUserAuthVals")||tableName.equalsIgnoreCase("FcBulkUserUnAuthVals")||tableName.equalsIgnoreCase("FcBulkUserPublicDelegatesVals")
						||tableName.equalsIgnoreCase("FcBulkUserProtocolSettingsVals")||tableName.equalsIgnoreCase("FcBulkUserCustomScriptVals")||tableName.equalsIgnoreCase("FcBulkUserExchUMPolicyVals")
				||tableName.equalsIgnoreCase("FcBulkUserSelectedIamAppVals")||tableName.equalsIgnoreCase("FcBulkUserSendAsVals")||tableName.equalsIgnoreCase("FcBulkUserMemberVals")
				||tableName.equalsIgnoreCase("FcBulkUserCustomAttrVals")||tableName.equalsIgnoreCase("FcRemoteMBProxyAddressesVals")||tableName.equalsIgnoreCase("FcBulkUserLyncPinVals")
				||tableName.equalsIgnoreCase("FcBulkUserAutoReplyVals")||tableName.equalsIgnoreCase("FcBulkExchOnlineSingleVals")||tableName.equalsIgnoreCase("FcBulkO365MemberOfVals")
				||tableName.equalsIgnoreCase("FcBulkUserManagerVals")||tableName.equalsIgnoreCase("FcBulkUserSelectContainerVals")||tableName.equalsIgnoreCase("FcBulkO365TeamsVals")
				||tableName.equalsIgnoreCase("ReqMonitorTaskCSVResultManagerMapping")||tableName.equalsIgnoreCase("FcBulkO365ProxyAddressesVals")||tableName.equalsIgnoreCase("FcBulkUserO365RolesVals"))
				{
					criteria= "OBJECT_INDEX_ID IN (SELECT OBJECT_INDEX_ID FROM FcBulkObjectIndexDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("FcBulkObjectIndexDetails"))
				{
					criteria= "OBJECT_CREATION_ID IN (SELECT OBJECT_CREATION_ID FROM FcBulkObjectCreationDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("FcBulkObjectCreationDetails"))
				{
					// Takes creation rows linked either to archived audit objects through the live
					// FcBulkObjectIndexDetails table or to CSV import results in the
					// ReqMonitorTaskCSVImportResult copy.
					criteria= "OBJECT_CREATION_ID IN (SELECT OBJECT_CREATION_ID FROM FcBulkObjectIndexDetails WHERE OBJECT_INDEX_ID IN (SELECT USER_INDEX FROM ADSMAuditObjs_"+currentTime+")) OR OBJECT_CREATION_ID IN (SELECT USER_CREATION_ID FROM ReqMonitorTaskCSVImportResult_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVConfigurationData"))
				{
					// Selects every configuration row except those tied to monitor tasks being
					// archived in this run, to default models or to the advanced scheduler.
					criteria= "CVC_DATA_ID NOT IN (SELECT CVC_DATA_ID FROM WFCVCDataSummary WHERE REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")) AND CVC_DATA_ID NOT IN (SELECT CVC_DATA_ID FROM DefaultCVCDataModel) AND CVC_DATA_ID NOT IN (SELECT CVC_DATA_ID FROM ADSMAdvancedScheduler)";			
				}
				else if(tableName.equalsIgnoreCase("CVCPermissionData")||tableName.equalsIgnoreCase("CVCFolderSelectionData")|| tableName.equalsIgnoreCase("CVCFolderLevelData"))
				{
					// These CVC children follow the CVConfigurationData copy, so they are moved
					// only after it is filled.
					criteria= "CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM CVConfigurationData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVCCheckBoxData"))
				{
					criteria= "CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM CVConfigurationData_"+currentTime+") AND CVC_DATA_ID NOT IN (SELECT CVC_DATA_ID FROM ADSMAdvancedScheduler)";			
				}
				else if(tableName.equalsIgnoreCase("CVCAccessMaskData"))
				{
					criteria= "PERM_DATA_ID IN (SELECT INPUT_ID FROM CVCPermissionData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMFolderModificationResult"))
				{
					criteria= "CVC_FOLDER_ID IN (SELECT INPUT_ID FROM CVCFolderSelectionData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMPremissionPreviewResult"))
				{
					criteria= "FOLDER_INPUT_ID IN (SELECT INPUT_ID FROM CVCFolderSelectionData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMRequests"))
				{
					// Requests with the listed STATUS values, excluding those mapped to a monitor
					// whose task set has EXECUTION_STATUS 0; the mounted-archive exclusion is
					// appended below when a time is set.
					criteria= "STATUS IN (2,4,5) AND REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequestsToReqMonitorMap WHERE REQ_MONITOR_ID NOT IN (SELECT REQ_MONITOR_ID FROM ADSMReqMonitorTaskSet WHERE EXECUTION_STATUS IN (0)))";			
					// Example: mounted time 500 appends " AND REQUEST_ID NOT IN (SELECT REQUEST_ID
					// FROM ADSMRequests_500)".
					if (isArchiveMounted) {
						Long mountedTime = Long.parseLong(mountedArchiveTime);
						criteria += " AND REQUEST_ID NOT IN (SELECT REQUEST_ID FROM ADSMRequests_"+mountedTime+")";
					}
				}
				else if(tableName.equalsIgnoreCase("ADSMRequestDetails"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("WFRequestScheduleMapping"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMRequestNotes"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMRequestActionDetails"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMRequestActionInputs"))
				{
					criteria= "RADETAILS_ID IN (SELECT RADETAILS_ID FROM ADSMRequestActionDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMWorkFlowResult"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMWorkFlowUserCreation"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMScheduleRequestMap"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("WFRequestVsTechnicianMapping"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("WFRequestSLAAudit"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("WFRequestAssigneeAudit"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("WFRequestPriorityAudit"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMRequestWorkflowDetails"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMRequestsToReqMonitorMap"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMReqMonitor"))
				{
					// The monitor rows are found through the live ADSMRequestsToReqMonitorMap
					// rather than its copy.
					criteria= "REQ_MONITOR_ID IN (SELECT REQ_MONITOR_ID FROM ADSMRequestsToReqMonitorMap WHERE REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+"))";			
				}
				else if(tableName.equalsIgnoreCase("ADSMWorkFlowComment"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ManualRaisedToReqMonitorMap"))
				{
					criteria= "REQ_MONITOR_ID IN (SELECT REQ_MONITOR_ID FROM ADSMReqMonitor_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ManualRaisedToRequestMap"))
				{
					criteria= "MANUAL_REQ_ID IN (SELECT MANUAL_REQ_ID FROM ManualRaisedToReqMonitorMap_"+currentTime+")";			
				}		
				else if(tableName.equalsIgnoreCase("ADSMManualRequests"))
				{
					criteria= "MANUAL_REQ_ID IN (SELECT MANUAL_REQ_ID FROM ManualRaisedToReqMonitorMap WHERE REQ_MONITOR_ID IN (SELECT REQ_MONITOR_ID FROM ADSMReqMonitor_"+currentTime+"))";			
				}
				else if(tableName.equalsIgnoreCase("AutoRaisedToReqMonitorMap"))
				{
					criteria= "REQ_MONITOR_ID IN (SELECT REQ_MONITOR_ID FROM ADSMReqMonitor_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("AutoRaisedToRequestMap"))
				{
					criteria= "AUTO_RAISED_ID IN (SELECT AUTO_RAISED_ID FROM AutoRaisedToReqMonitorMap_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ADSMAutoRequests"))
				{
					criteria= "AUTO_RAISED_ID IN (SELECT AUTO_RAISED_ID FROM AutoRaisedToReqMonitorMap WHERE REQ_MONITOR_ID IN (SELECT REQ_MONITOR_ID FROM ADSMReqMonitor_"+currentTime+"))";			
				}	
				else if(tableName.equalsIgnoreCase("ADSMAutoRequestStatus"))
				{
					criteria= "AUTO_RAISED_ID IN (SELECT AUTO_RAISED_ID FROM ADSMAutoRequests_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ADSMAutoRequestStatusErrorDetails"))
				{
					criteria= "STATUS_ID IN (SELECT UNIQUE_ID FROM ADSMAutoRequestStatus_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ADSMReqMonitorTaskSet"))
				{
					criteria= "REQ_MONITOR_ID IN (SELECT REQ_MONITOR_ID FROM ADSMRequestsToReqMonitorMap_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ADSMReqMonitorTask"))
				{
					criteria= "REQ_MONITOR_TASKSET_ID IN (SELECT REQ_MONITOR_TASKSET_ID FROM ADSMReqMonitorTaskSet_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskResultDetails"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskResultManagerMapping"))
				{
					criteria= "REQ_MONITOR_TASK_RESULT_ID IN (SELECT UNIQUE_ID FROM ReqMonitorTaskResultDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskInputDetails"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskMultiInput"))
				{
					criteria= "TASK_SINGLE_INPUT_ID IN (SELECT TASK_SINGLE_INPUT_ID FROM ReqMonitorTaskInputDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskMultiInputManagerMapping"))
				{
					criteria= "REQ_MONITOR_TASK_MULTIPLE_INPUT_ID IN (SELECT UNIQUE_ID FROM ReqMonitorTaskMultiInput_"+currentTime+")";			
				}
				
				else if(tableName.equalsIgnoreCase("ADSMReqMonitorRemovedTask"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskRemovedGUIDMap"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskRemovedGUID"))
				{
					criteria= "REMOVED_GUID_MAP_ID IN (SELECT REMOVED_GUID_MAP_ID FROM ReqMonitorTaskRemovedGUIDMap_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskModifiedObjIndex"))
				{
					criteria= "REMOVED_GUID_MAP_ID IN (SELECT REMOVED_GUID_MAP_ID FROM ReqMonitorTaskRemovedGUIDMap_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskRemovedObjDetail"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM ReqMonitorTaskModifiedObjIndex_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskModifidObjDetail"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM ReqMonitorTaskModifiedObjIndex_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonintorTaskTemplateDetails"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM ReqMonitorTaskModifiedObjIndex_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskFieldHistory"))
				{
					criteria= "REMOVED_GUID_MAP_ID IN (SELECT REMOVED_GUID_MAP_ID FROM ReqMonitorTaskRemovedGUIDMap_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskCSVImportResult"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("ReqExeAdditionalActionDetails"))
				{
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("WFCVCDataSummary"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("RequestCVCResultGenerationMap"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ReqMonitorTaskInputToADSMBoard"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("CVCReqModifiedObjIndex"))
				{
					criteria= "REMOVED_GUID_MAP_ID IN (SELECT REMOVED_GUID_MAP_ID FROM ReqMonitorTaskRemovedGUIDMap_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVCReqEditActionModifiedDetail"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("CVCReqRemovedObjDetails"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ReqAddExeActionModDetails"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMOrchestrationExecutionAudit"))
				{
					criteria= "OBJECT_ID IN (SELECT OBJECT_ID FROM ADSMAuditObjs_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSIMExecution"))
				{
					criteria= "EXECUTION_ID in (SELECT EXECUTION_ID FROM ADSMOrchestrationExecutionAudit_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSIMExecutionAudit"))
				{
					criteria= "EXECUTION_ID IN (SELECT EXECUTION_ID FROM ADSIMExecution_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSIMExecutionAuditProps"))
				{
					criteria= "AUDIT_ID IN (SELECT AUDIT_ID FROM ADSIMExecutionAudit_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase(ACCConstants.ADSM_ACC_REQUESTS_HISTORY))
				{
					// The ACC tables are chained from the ADSMRequests,
					// ReqMonitorTaskResultDetails and ADSMReqMonitorTask copies, and then from one
					// another's copies, in the same way as the workflow tables above.
					criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE))
				{
					criteria= "TASK_RESULT_DETAILS_ID IN (SELECT UNIQUE_ID FROM ReqMonitorTaskResultDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE))
				{
					criteria= "CERT_STATUS_ID IN (SELECT CERT_STATUS_ID FROM ADSMACCRequestStatus_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS))
				{
					criteria= "TASK_OBJECT_ID_MAP IN (SELECT TASK_OBJECT_ID_MAP FROM ReqMonitorTaskACCObjectIDMap_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS))
				{
					criteria= "CERTIFIED_OBJECT_ID IN (SELECT CERTIFIED_OBJECT_ID FROM ReqMonitorTaskACCObjectIDDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}
				// Every table gets an entry, "" when no branch matched; removeArchivedWFRequests
				// skips such empty entries.
				criteriaMap.put(tableName, criteria);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return criteriaMap;
	}
	
	/**
	 * Returns restore filters for WF_LAYOUT_TABLES, used by loadArchivedRequests: each row must
	 * have its parent in the live table, which the WF tables restore has already filled.
	 * CVConfigurationData is the exception; it is chosen through the WFCVCDataSummary copy at
	 * currentTime for tasks present in the live ADSMReqMonitorTask. Tables matching no branch get
	 * "".
	 */
	public static HashMap<String,String> getCriteriaForWFLayoutTables(long currentTime)
	{
		HashMap<String, String> criteriaMap = new HashMap<String, String>();
		try
		{
			for (String tableName : AuditArchiveTask.WF_LAYOUT_TABLES) 
			{
				String criteria = "";
				if(tableName.equalsIgnoreCase("FcBulkUserSingleVals")||tableName.equalsIgnoreCase("FcBulkUserMemberOfVals")||tableName.equalsIgnoreCase("FcBulkUserProxyAddressesVals")
						||tableName.equalsIgnoreCase("FcBulkUserAuthVals")||tableName.equalsIgnoreCase("FcBulkUserUnAuthVals")||tableName.equalsIgnoreCase("FcBulkUserPublicDelegatesVals")
						||tableName.equalsIgnoreCase("FcBulkUserProtocolSettingsVals")||tableName.equalsIgnoreCase("FcBulkUserCustomScriptVals")||tableName.equalsIgnoreCase("FcBulkUserExchUMPolicyVals")
				||tableName.equalsIgnoreCase("FcBulkUserSelectedIamAppVals")||tableName.equalsIgnoreCase("FcBulkUserSendAsVals")||tableName.equalsIgnoreCase("FcBulkUserMemberVals")
				||tableName.equalsIgnoreCase("FcBulkUserCustomAttrVals")||tableName.equalsIgnoreCase("FcRemoteMBProxyAddressesVals")||tableName.equalsIgnoreCase("FcBulkUserLyncPinVals")
				||tableName.equalsIgnoreCase("FcBulkUserAutoReplyVals")||tableName.equalsIgnoreCase("FcBulkExchOnlineSingleVals")||tableName.equalsIgnoreCase("FcBulkO365MemberOfVals")
				||tableName.equalsIgnoreCase("FcBulkUserManagerVals")||tableName.equalsIgnoreCase("FcBulkUserSelectContainerVals")||tableName.equalsIgnoreCase("FcBulkO365TeamsVals")
				||tableName.equalsIgnoreCase("ReqMonitorTaskCSVResultManagerMapping")||tableName.equalsIgnoreCase("FcBulkO365ProxyAddressesVals")||tableName.equalsIgnoreCase("FcBulkUserO365RolesVals"))
				{
					criteria= "OBJECT_INDEX_ID IN (SELECT OBJECT_INDEX_ID FROM FcBulkObjectIndexDetails)";			
				}
				else if(tableName.equalsIgnoreCase("FcBulkObjectIndexDetails"))
				{
					criteria= "OBJECT_CREATION_ID IN (SELECT OBJECT_CREATION_ID FROM FcBulkObjectCreationDetails)";			
				}
				else if(tableName.equalsIgnoreCase("FcBulkObjectCreationDetails"))
				{
					criteria= "OBJECT_CREATION_ID IN (SELECT USER_CREATION_ID FROM ReqMonitorTaskCSVImportResult)";			
				}
				else if(tableName.equalsIgnoreCase("CVConfigurationData"))
				{
					// Reads the copy of WFCVCDataSummary because that table's own live rows may be
					// restored by this same pass.
					criteria= "CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM WFCVCDataSummary_"+currentTime+" WHERE REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask))";			
				}
				else if(tableName.equalsIgnoreCase("WFCVCDataSummary"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask)";			
				}
				else if(tableName.equalsIgnoreCase("CVCPermissionData")||tableName.equalsIgnoreCase("CVCFolderSelectionData")|| tableName.equalsIgnoreCase("CVCFolderLevelData"))
				{
					criteria= "CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM CVConfigurationData)";			
				}
				else if(tableName.equalsIgnoreCase("CVCCheckBoxData"))
				{
					criteria= "CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM CVConfigurationData)";			
				}
				else if(tableName.equalsIgnoreCase("CVCAccessMaskData"))
				{
					criteria= "PERM_DATA_ID IN (SELECT INPUT_ID FROM CVCPermissionData)";			
				}
				else if(tableName.equalsIgnoreCase("ADSMFolderModificationResult"))
				{
					criteria= "CVC_FOLDER_ID IN (SELECT INPUT_ID FROM CVCFolderSelectionData)";			
				}
				else if(tableName.equalsIgnoreCase("ADSMPremissionPreviewResult"))
				{
					criteria= "FOLDER_INPUT_ID IN (SELECT INPUT_ID FROM CVCFolderSelectionData)";			
				}
				else if(tableName.equalsIgnoreCase("CVCReqModifiedObjIndex"))
				{
					criteria= "REMOVED_GUID_MAP_ID IN (SELECT REMOVED_GUID_MAP_ID FROM ReqMonitorTaskRemovedGUIDMap)";			
				}
				else if(tableName.equalsIgnoreCase("CVCReqEditActionModifiedDetail"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex)";			
				}	
				else if(tableName.equalsIgnoreCase("CVCReqRemovedObjDetails"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex)";			
				}
				else if(tableName.equalsIgnoreCase("ReqAddExeActionModDetails"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex)";			
				}
				criteriaMap.put(tableName, criteria);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return criteriaMap;
	}
	/**
	 * Returns delete filters for WF_LAYOUT_TABLES that match live rows by membership in the copies
	 * at currentTime. removeArchivedWFRequests uses them to take rows restored from an archive out
	 * of the live tables again, so the copies must still exist when it runs.
	 */
	public static HashMap<String,String> getDeleteCriteriaForWFLayoutTables(long currentTime)
	{
		HashMap<String, String> criteriaMap = new HashMap<String, String>();
		try
		{
			for (String tableName : AuditArchiveTask.WF_LAYOUT_TABLES) 
			{
				String criteria = "";
			
				if(tableName.equalsIgnoreCase("FcBulkUserSingleVals")||tableName.equalsIgnoreCase("FcBulkUserMemberOfVals")||tableName.equalsIgnoreCase("FcBulkUserProxyAddressesVals")
						||tableName.equalsIgnoreCase("FcBulkUserAuthVals")||tableName.equalsIgnoreCase("FcBulkUserUnAuthVals")||tableName.equalsIgnoreCase("FcBulkUserPublicDelegatesVals")
						||tableName.equalsIgnoreCase("FcBulkUserProtocolSettingsVals")||tableName.equalsIgnoreCase("FcBulkUserCustomScriptVals")||tableName.equalsIgnoreCase("FcBulkUserExchUMPolicyVals")
				||tableName.equalsIgnoreCase("FcBulkUserSelectedIamAppVals")||tableName.equalsIgnoreCase("FcBulkUserSendAsVals")||tableName.equalsIgnoreCase("FcBulkUserMemberVals")
				||tableName.equalsIgnoreCase("FcBulkUserCustomAttrVals")||tableName.equalsIgnoreCase("FcRemoteMBProxyAddressesVals")||tableName.equalsIgnoreCase("FcBulkUserLyncPinVals")
				||tableName.equalsIgnoreCase("FcBulkUserAutoReplyVals")||tableName.equalsIgnoreCase("FcBulkExchOnlineSingleVals")||tableName.equalsIgnoreCase("FcBulkO365MemberOfVals")
				||tableName.equalsIgnoreCase("FcBulkUserManagerVals")||tableName.equalsIgnoreCase("FcBulkUserSelectContainerVals")||tableName.equalsIgnoreCase("FcBulkO365TeamsVals")
				||tableName.equalsIgnoreCase("ReqMonitorTaskCSVResultManagerMapping")||tableName.equalsIgnoreCase("FcBulkO365ProxyAddressesVals")||tableName.equalsIgnoreCase("FcBulkUserO365RolesVals"))
				{
					criteria= "OBJECT_INDEX_ID IN (SELECT OBJECT_INDEX_ID FROM FcBulkObjectIndexDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("FcBulkObjectIndexDetails"))
				{
					criteria= "OBJECT_CREATION_ID IN (SELECT OBJECT_CREATION_ID FROM FcBulkObjectCreationDetails_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("FcBulkObjectCreationDetails"))
				{
					criteria= "OBJECT_CREATION_ID IN (SELECT USER_CREATION_ID FROM ReqMonitorTaskCSVImportResult_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVConfigurationData"))
				{
					// Unlike the restore variant, every configuration row listed in the
					// WFCVCDataSummary copy is matched, with no check against live tasks.
					criteria= "CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM WFCVCDataSummary_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("WFCVCDataSummary"))
				{
					criteria= "REQ_MONITOR_TASK_ID IN (SELECT REQ_MONITOR_TASK_ID FROM ADSMReqMonitorTask_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVCPermissionData")||tableName.equalsIgnoreCase("CVCFolderSelectionData")|| tableName.equalsIgnoreCase("CVCFolderLevelData"))
				{
					criteria= "CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM CVConfigurationData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVCCheckBoxData"))
				{
					criteria= "CVC_DATA_ID IN (SELECT CVC_DATA_ID FROM CVConfigurationData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVCAccessMaskData"))
				{
					criteria= "PERM_DATA_ID IN (SELECT INPUT_ID FROM CVCPermissionData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMFolderModificationResult"))
				{
					criteria= "CVC_FOLDER_ID IN (SELECT INPUT_ID FROM CVCFolderSelectionData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ADSMPremissionPreviewResult"))
				{
					criteria= "FOLDER_INPUT_ID IN (SELECT INPUT_ID FROM CVCFolderSelectionData_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVCReqModifiedObjIndex"))
				{
					criteria= "REMOVED_GUID_MAP_ID IN (SELECT REMOVED_GUID_MAP_ID FROM ReqMonitorTaskRemovedGUIDMap_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("CVCReqEditActionModifiedDetail"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex_"+currentTime+")";			
				}	
				else if(tableName.equalsIgnoreCase("CVCReqRemovedObjDetails"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex_"+currentTime+")";			
				}
				else if(tableName.equalsIgnoreCase("ReqAddExeActionModDetails"))
				{
					criteria= "MODIFIED_OBJECT_INDEX_MAP_ID IN (SELECT MODIFIED_OBJECT_INDEX_MAP_ID FROM CVCReqModifiedObjIndex_"+currentTime+")";			
				}
				criteriaMap.put(tableName, criteria);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return criteriaMap;
	}
	
	/**
	 * Backs up the temporary copies that moveAndCreateTable and moveAndCreateCVCTable left
	 * unarchived. For each distinct TIME with IS_ARCHIVED false, every listed copy is backed up
	 * and its meta row marked archived under a new archive name, an archive row is added and the
	 * directory zipped. Then the copies of all ALL_TABLES at that time are dropped in reverse
	 * order. Errors are printed and end the whole pass.
	 */
	public static void archiveAdditionalAuditTables(String archiveLocation)
	{
		try
		{
			String metaTableName = "ADSMAuditMetaTable";
			// Times come from getTempTableTimeInfo, unsorted, one archive per time.
			ArrayList<Long> tempTableTimeArray = getTempTableTimeInfo();
			for (Long tempTableTime : tempTableTimeArray) 
			{
				Criteria crit  = new Criteria(Column.getColumn(metaTableName, "IS_ARCHIVED"),false,0);
				crit = crit.and(new Criteria(Column.getColumn(metaTableName, "TIME"),tempTableTime,0));
				DataObject dataObj = CommonUtil.getPersistence().get(metaTableName, crit);
				
				if (!dataObj.isEmpty()) 
				{
					// Each time gets its own archive named from the moment it is processed, not
					// from the copy time, and that moment is also stored as ARCHIVE_TIME.
					long currentTime = System.currentTimeMillis();
					String archiveName = "Audit_Reports_"+currentTime;
					String backupDir = archiveLocation+File.separator+archiveName;
					
					ArrayList<String> tableList = new ArrayList<String>(Arrays.asList(AuditArchiveTask.ALL_TABLES));
					QueryGenerator queryGen =  QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.TRUE);
					
					Iterator iter = dataObj.getRows(metaTableName);    	     
					
					while(iter.hasNext())
					{	  
						Row row = (Row)iter.next();     
						String tableName = (String)row.get("LOOKUP_TABLENAME");
						queryGen.backupTable(tableName, backupDir);
						// The meta row keeps its original TIME, so getMetaTableTime for this
						// archive returns the copy time, which is what the copy names use.
						updateAuditMetaTable(archiveName,tableName);
					}
					
					addArchiveDetails(archiveName, currentTime, backupDir);
					
					String zipPassword = PasswordUtil.getBackupZipPassword();
					if (zipPassword.equals("")) {
						zipPassword = new StringBuilder(archiveName).reverse().toString();
					}
					FileManager.makeZip(backupDir, zipPassword);
					
					// Reversed so copies of dependent tables are dropped before the copies they
					// point to.
					Collections.reverse(tableList);
					for(String tableName : tableList) {
						String tempTableName = getTempTableName(tableName, tempTableTime);
						// Each drop has its own try, so a copy that does not exist does not stop
						// the remaining drops.
						try {
							System.out.println("Dropping table while archiving temp tables in audit report :: "+tempTableName);
							CommonUtil.getPersistence().dropTable(tempTableName);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					FileManager.deleteFiles(backupDir);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the distinct TIME values of meta rows not yet archived, in whatever order the
	 * database returns them; an error gives the values read so far.
	 */
	public static ArrayList<Long> getTempTableTimeInfo()
	{
		ArrayList<Long> tempTableTime = new ArrayList<Long>();
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMAuditMetaTable", "IS_ARCHIVED"),false,0);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditMetaTable"));
			sq.setCriteria(crit);
			Column col = Column.getColumn("ADSMAuditMetaTable", "TIME").distinct();
			sq.addSelectColumn(col);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while(dataSet.next()) {
				tempTableTime.add((Long)dataSet.getValue(1));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return tempTableTime;
	}
	
	/**
	 * Returns the time of the common copies: the ARCHIVE_TEMP_TABLE_TIME parameter when set.
	 * Otherwise, when archiveName is empty, it returns null without querying; else it takes the
	 * largest TIME of all meta rows and stores it in the parameter. archiveName only decides
	 * whether the lookup runs; the query does not filter by it.
	 */
	public static Long getCommonTableTime(String archiveName)
	{
		Long tempTableTime = null;
		String timeStr = ADSMPersUtil.getSyMParameter("ARCHIVE_TEMP_TABLE_TIME");
		if (timeStr != null && !timeStr.isEmpty()) {
			tempTableTime =  Long.parseLong(timeStr);
			return tempTableTime;
		}
		else if(archiveName == null || archiveName.isEmpty()) {
			// unmountAuditReportArchive passes "" so that only an existing parameter value is
			// returned.
			return tempTableTime;
		}
		
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditMetaTable"));
			// Sorting TIME descending and reading the first row yields the latest meta time.
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAuditMetaTable", "TIME"),false));
			Column col = Column.getColumn("ADSMAuditMetaTable", "TIME");
			sq.addSelectColumn(col);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			
			if(dataSet.next()){
				tempTableTime = (Long)dataSet.getValue("TIME");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		if(tempTableTime != null) {
			ADSMPersUtil.updateSyMParameter("ARCHIVE_TEMP_TABLE_TIME", tempTableTime.toString());
		}
		return tempTableTime;
	}
	
	/**
	 * Returns the archive name recorded with the given meta TIME, taking the largest name when
	 * several are distinct, or "" when there is no row, the name is null, or an error occurs.
	 * Copies made by moveAndCreateTable store "" as their name, which also comes back as "".
	 */
	public static String getArchiveNameFromMetaTableTime(Long time)
	{
		String archiveName = "";
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditMetaTable"));
			Column col = Column.getColumn("ADSMAuditMetaTable", "ARCHIVE_NAME");
			sq.addSelectColumn(col);
			sq.setDistinct(true);
			sq.addSortColumn(new SortColumn(col,false));
			sq.setCriteria(new Criteria(Column.getColumn("ADSMAuditMetaTable", "TIME"), time, 0));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			if(dataSet.next()) {
				if(dataSet.getValue("ARCHIVE_NAME")==null)
					return archiveName;
				
				archiveName = (String)dataSet.getValue("ARCHIVE_NAME");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return archiveName;
	}
	
	/**
	 * Same lookup as the two-argument form, and it also stores the found time as the common copy
	 * time.
	 */
	public static Long getMetaTableTime(String archiveName)
	{
		return getMetaTableTime(archiveName, true);
	}
	
	/**
	 * Returns the meta TIME of the first row whose ARCHIVE_NAME equals the part of archiveName
	 * before the first ';', e.g. "Audit_Reports_1000;x" searches for "Audit_Reports_1000". Null or
	 * empty input returns null without a query. With isCommonTempTableTime true, a found time is
	 * written to ARCHIVE_TEMP_TABLE_TIME.
	 */
	public static Long getMetaTableTime(String archiveName, boolean isCommonTempTableTime)
	{
		Long tempTableTime = null;
		Connection connection = null;
		DataSet dataSet = null;
		
		if(archiveName == null || archiveName.isEmpty()) {
			return tempTableTime;
		}
		
		try
		{
			String[] strArr = archiveName.split(";");
			Criteria crit = new Criteria(Column.getColumn("ADSMAuditMetaTable", "ARCHIVE_NAME"), strArr[0], 0);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditMetaTable"));
			sq.setCriteria(crit);
			Column col = Column.getColumn("ADSMAuditMetaTable", "TIME");
			sq.addSelectColumn(col);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			// All meta rows of one archive share a TIME in the shown writers, so the first row is
			// enough.
			if(dataSet.next()){
				tempTableTime = (Long)dataSet.getValue("TIME");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		if(tempTableTime != null && isCommonTempTableTime) {
			ADSMPersUtil.updateSyMParameter("ARCHIVE_TEMP_TABLE_TIME", tempTableTime.toString());
		}
		return tempTableTime;
	}

	/**
	 * Marks the meta row of one copy as archived under archiveName, matching it by
	 * LOOKUP_TABLENAME. Errors are only printed.
	 */
	public static void updateAuditMetaTable(String archiveName,String tableName)  {
		try{
			Criteria crit  = new Criteria(Column.getColumn("ADSMAuditMetaTable", "LOOKUP_TABLENAME"),tableName,0);
			UpdateQuery updateQuery= new UpdateQueryImpl("ADSMAuditMetaTable");
			updateQuery.setCriteria(crit);
			updateQuery.setUpdateColumn("IS_ARCHIVED", true);
			updateQuery.setUpdateColumn("ARCHIVE_NAME",archiveName);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets IS_MOUNTED of the archive with this id; errors are thrown to the caller.
	 */
	public static void updateArchiveMountStatus(Long archiveId,boolean status) throws Exception
	{
		Criteria crit  = new Criteria(Column.getColumn("ADSMAuditArchive", "ARCHIVE_ID"),archiveId,0);
		UpdateQuery updateQuery= new UpdateQueryImpl("ADSMAuditArchive");
		updateQuery.setCriteria(crit);
		updateQuery.setUpdateColumn("IS_MOUNTED", status);
		CommonUtil.getPersistence().update(updateQuery);
		
	}
	
	/**
	 * Returns the earliest (isStartTime true, ascending sort) or latest (false, descending)
	 * AUDIT_TIME of tableName from the first row of the sorted result. Returns 0 for an empty
	 * table or on error, and the table must have an AUDIT_TIME column.
	 */
	public static Long getAuditDurationForArchive(String tableName, boolean isStartTime)
	{	
		Long audit_time = 0L;
		Connection connection = null;
		DataSet dataSet = null;
		
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Column timeColumn = Column.getColumn(tableName, "AUDIT_TIME");
			query.addSelectColumn(timeColumn);
			query.addSortColumn(new SortColumn(timeColumn,isStartTime));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()){
				audit_time = (Long)dataSet.getValue("AUDIT_TIME");
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return audit_time;
	}
	
	/**
	 * Loads one extracted file into its copy through the query generator on the caller's
	 * connection. Errors are printed and not thrown, so the caller goes on with the next table.
	 */
	public static void insertDataFromArchive(String tableName, String filePath,Connection con)
	{
		try
		{
			QueryGenerator queryGen =  QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.TRUE);
			queryGen.restoreTable(tableName, filePath, con);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the interval in SKIP_FREQUENCY of the AuditArchiveScheduler calendar row reduced by
	 * one, e.g. an interval of 3 is saved as 2.
	 */
	public static void updateArchiveInterval(Integer archiveInterval) throws Exception
	{
		Long scheduleId = SchedulerUtil.getSchedulerId("AuditArchiveScheduler");
		UpdateQuery updateQuery = new UpdateQueryImpl("Calendar");
		updateQuery.setUpdateColumn("SKIP_FREQUENCY",archiveInterval-1);
		updateQuery.setCriteria(new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0));
		CommonUtil.getPersistence().update(updateQuery);
	}
	
	/**
	 * Finds archives by the ARCHIVE_TIME criterion against time, deletes each
	 * "<BACKUP_DIRECTORY>.zip" file, and then deletes those ADSMAuditArchive rows by id. A file
	 * that cannot be deleted is reported and its row is still deleted. Meta-table rows of the
	 * archives are left in place.
	 */
	public static void deleteOldArchives(Long time)
	{
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			String archiveTable = "ADSMAuditArchive";
			Criteria criteria = new Criteria(Column.getColumn(archiveTable, "ARCHIVE_TIME"), time, 7);
			SelectQuery sq = new SelectQueryImpl(Table.getTable(archiveTable));
			sq.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_ID"));
			sq.addSelectColumn(Column.getColumn(archiveTable, "BACKUP_DIRECTORY"));
			sq.setCriteria(criteria);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			ArrayList<Long> archiveIds = new ArrayList<Long>();
			while(dataSet.next())
			{
				archiveIds.add((Long)dataSet.getValue("ARCHIVE_ID"));
				// The zip sits next to the backup directory, with the same name plus ".zip", as
				// FileManager.makeZip is given backupDir when archiving.
				String backupFile = (String)dataSet.getValue("BACKUP_DIRECTORY") + ".zip";
				try
				{
					File file = new File(backupFile);
					boolean deleted = file.delete();
					if(!deleted)
					 {
						System.out.println("Error occurred while deleting the file :: "+file.getName());
					 }
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			System.out.println("Deleting archives permanently:: "+archiveIds);
			// Rows are deleted only after all files were tried; an error before this line leaves
			// every row in place.
			Criteria deleteCriteria = new Criteria(Column.getColumn(archiveTable, "ARCHIVE_ID"), archiveIds.toArray(), 8);
			CommonUtil.getPersistence().delete(deleteCriteria);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Unmounts everything. If a common time is set, the workflow and orchestration rows restored
	 * into live tables are deleted first, while the copies their delete criteria read still exist.
	 * Then each archive that is mounted, or whose ARCHIVE_TIME equals the common time, has its
	 * copies dropped and is marked unmounted, and the parameter is cleared. Errors are printed and
	 * end the pass.
	 */
	public static void unmountAuditReportArchive()
	{
		Connection connection =null;
		DataSet dataSet = null;
		try {
			// The empty name makes getCommonTableTime return only an existing parameter value,
			// without searching the meta table.
			Long commonArchiveTime = getCommonTableTime("");
			String archiveTable = "ADSMAuditArchive";
			Criteria mountedCriteria = new Criteria(Column.getColumn(archiveTable, "IS_MOUNTED"), true, 0);
			
			if (commonArchiveTime != null) {
				// Also selects the archive stored at the common time, even when it is not flagged
				// as mounted.
				mountedCriteria = mountedCriteria.or(new Criteria(Column.getColumn(archiveTable, "ARCHIVE_TIME"), commonArchiveTime, 0));
				removeArchivedWFRequests(commonArchiveTime);
				removeArchivedOrchRequests(commonArchiveTime);
			}

			SelectQuery selQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			selQuery.setCriteria(mountedCriteria);
			selQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_ID"));
			selQuery.addSelectColumn(Column.getColumn(archiveTable, "ARCHIVE_NAME"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selQuery, connection);
			while (dataSet.next()) 
			{
				Long archiveId = (Long)dataSet.getValue("ARCHIVE_ID");
				String archiveName = (String)dataSet.getValue("ARCHIVE_NAME");
				System.out.println("Unmounting archive : "+archiveName); 
				// This call rewrites ARCHIVE_TEMP_TABLE_TIME for each archive, which is why the
				// parameter is cleared only after the loop.
				Long archiveTime = getMetaTableTime(archiveName);
				
				for(String tableName : AuditArchiveTask.ALL_TABLES)
				{
					String tempTable = getTempTableName(tableName, archiveTime);
					System.out.println("Dropping table while unmounting archive :: "+tempTable);
					try {
						// Only copies that are defined are dropped; each drop error is printed and
						// the next table is tried.
						TableDefinition tempTD = getTableDefinitionByName(tempTable);
						if(tempTD!= null) {
							CommonUtil.getPersistence().dropTable(tempTable);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				updateArchiveMountStatus(archiveId,false);
			}
				// Cleared even when no archive row matched, so later calls see no common copy
				// time.
				ADSMPersUtil.updateSyMParameter("ARCHIVE_TEMP_TABLE_TIME", "");
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
	/**
	 * Deletes from the live WF and WF layout tables the rows that match the copies at archiveTime,
	 * i.e. rows loadArchivedRequests restored. Only tables whose copy exists are touched, in
	 * forward order, each in its own try so one failure does not stop the rest.
	 */
	public static void removeArchivedWFRequests(Long archiveTime)
	{
		try {
			HashMap<String, String> criteriaMap = getCriteriaForMoveData(archiveTime);
			// Layout delete filters replace move filters for the same table names, since putAll
			// overwrites existing keys.
			criteriaMap.putAll(getDeleteCriteriaForWFLayoutTables(archiveTime));
			int tablesCount = AuditArchiveTask.WF_TABLES.length + AuditArchiveTask.WF_LAYOUT_TABLES.length;
			String[] TABLES = new String[tablesCount];
			System.arraycopy(AuditArchiveTask.WF_TABLES, 0, TABLES, 0, AuditArchiveTask.WF_TABLES.length);
			System.arraycopy(AuditArchiveTask.WF_LAYOUT_TABLES, 0, TABLES, AuditArchiveTask.WF_TABLES.length, AuditArchiveTask.WF_LAYOUT_TABLES.length);

			for (String tableName : TABLES) 
			{
				try
				{
					String tempTable = getTempTableName(tableName, archiveTime);
					TableDefinition tempTD = getTableDefinitionByName(tempTable);
					if(tempTD!=null)
					{
						String criteria = "";
						// ADSMRequests is matched by membership in its copy instead of the
						// status-based move criterion, which would select live requests that never
						// came from the archive.
						if(tableName.equalsIgnoreCase("ADSMRequests"))
						{
							criteria= "REQUEST_ID IN (SELECT REQUEST_ID FROM ADSMRequests_"+archiveTime+")";			
						}
						else
						{
							criteria = criteriaMap.get(tableName);
						}
						
						// Tables whose criterion is missing or "" are skipped with a message,
						// since an empty WHERE would be malformed.
						if(criteria != null && !criteria.isEmpty()) {
							String query = "DELETE FROM " + tableName + " WHERE " + criteria;
							System.out.println("delete WF query: "+query);
							executeQuery(query);
						} else {
							System.out.println("criteria null or empty for table: "+tableName+" while deleteing archives");
						}
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes from the live audit and orchestration tables the rows that match their copies at
	 * archiveTime, reversing what loadArchivedOrchResults inserted. Only tables whose copy exists
	 * are touched, in forward order, each in its own try.
	 */
	public static void removeArchivedOrchRequests(Long archiveTime)
	{
		try {
			HashMap<String, String> criteriaMap = getCriteriaForMoveData(archiveTime);
			String[] auditTables = {"ADSMAuditDetails", "ADSMAuditObjs"};
			int tablesCount = ORCHESTRATION_AUDIT_TABLES.length + auditTables.length;
			String[] TABLES = new String[tablesCount];
			System.arraycopy(auditTables, 0, TABLES, 0, auditTables.length);
			System.arraycopy(ORCHESTRATION_AUDIT_TABLES, 0, TABLES, auditTables.length, ORCHESTRATION_AUDIT_TABLES.length);

			for (String tableName : TABLES) 
			{
				try
				{
					String tempTable = getTempTableName(tableName, archiveTime);
					TableDefinition tempTD = getTableDefinitionByName(tempTable);
					if(tempTD!=null)
					{
						String criteria = "";
						// Both audit tables are matched by membership in their own copies, so
						// every live row present in the copy is deleted, not only orchestration
						// ones.
						if(tableName.equalsIgnoreCase("ADSMAuditObjs"))
						{
							criteria= "OBJECT_ID IN (SELECT OBJECT_ID FROM ADSMAuditObjs_"+archiveTime+")";			
						}
						else if(tableName.equalsIgnoreCase("ADSMAuditDetails"))
						{
							criteria= "AUDIT_ID IN (SELECT AUDIT_ID FROM ADSMAuditDetails_"+archiveTime+")";			
						}
						else
						{
							criteria = criteriaMap.get(tableName);
						}
						
						if(criteria != null && !criteria.isEmpty()) {
							String query = "DELETE FROM " + tableName + " WHERE " + criteria;
							System.out.println("delete Orch query: "+query);
							executeQuery(query);
						} else {
							System.out.println("criteria null or empty for table: "+tableName+" while deleteing archives");
						}
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Among unarchived ADSMAuditDetails meta rows, returns the TIME of the last row, in result
	 * order, whose AUDIT_START_TIME..AUDIT_END_TIME range contains auditTime, or 0 when none does
	 * or on error. Example: rows (1000, 10..20) and (2000, 21..30) with auditTime 25 give 2000.
	 */
	public static Long getTempTableTime(Long auditTime)
	{
		Long tempTableTime = 0L;
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMAuditMetaTable", "IS_ARCHIVED"),false,0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAuditMetaTable", "TABLE_NAME"),"ADSMAuditDetails",0));
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditMetaTable"));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("ADSMAuditMetaTable", "TIME"));
			sq.addSelectColumn(Column.getColumn("ADSMAuditMetaTable", "AUDIT_START_TIME"));
			sq.addSelectColumn(Column.getColumn("ADSMAuditMetaTable", "AUDIT_END_TIME"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while(dataSet.next()) 
			{
				Long auditStartTime = (Long)dataSet.getValue("AUDIT_START_TIME");
				Long auditEndTime = (Long)dataSet.getValue("AUDIT_END_TIME");
				// Both bounds are inclusive, so an audit time equal to a range boundary matches.
				if(auditTime >= auditStartTime && auditTime <= auditEndTime) {
					tempTableTime = (Long)dataSet.getValue("TIME");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return tempTableTime;
	}
	
	/**
	 * Returns a new connection, or null on failure; the caller must close it.
	 */
	public static Connection getConnection() {
		Connection con = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return con;
	}
	
	/**
	 * Unwraps a pooled connection to the PostgreSQL driver's BaseConnection. A WrappedConnection
	 * contributes its first underlying connection (index 0); anything else is treated as a
	 * LogicalConnection directly. Any cast or lookup failure, e.g. for another database, is
	 * printed and yields null.
	 */
	public static BaseConnection getPhysicalConnection(Connection connection) {
		BaseConnection baseConnection = null;
		try {
            if (connection instanceof WrappedConnection) {
                baseConnection = (BaseConnection)((LogicalConnection)((WrappedConnection) connection).getConnection(0)).getPhysicalConnection();
            } else {
            	baseConnection = (BaseConnection)((LogicalConnection)connection).getPhysicalConnection();
            }
        } 
		catch (Exception ex) 
		{
			ex.printStackTrace();
        }
		return baseConnection;
	}
	
	/**
	 * Same as the three-argument form with ArchiveStatus false, i.e. latest unarchived meta time
	 * when the table is ADSMAuditMetaTable.
	 */
	public static Long getLastArchiveTime(String tableName,String columnName){
		return getLastArchiveTime(tableName, columnName, false);
	}
	
	/**
	 * Returns the largest value of columnName by sorting descending and reading the first row. For
	 * ADSMAuditMetaTable the rows are limited to IS_ARCHIVED equal to ArchiveStatus. An empty
	 * result or an error gives 0.
	 */
	public static Long getLastArchiveTime(String tableName,String columnName, boolean ArchiveStatus){
		Long archiveTime = 0L;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Column timeColumn = Column.getColumn(tableName, columnName);
			query.addSelectColumn(timeColumn);
			query.addSortColumn(new SortColumn(timeColumn,false));
			if (tableName.equalsIgnoreCase("ADSMAuditMetaTable")) {
				query.setCriteria(new Criteria(new Column(tableName, "IS_ARCHIVED"), ArchiveStatus, 0));
			}
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			if (dataSet.next()) {
				archiveTime = (Long)dataSet.getValue(columnName);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return archiveTime;
	}
	
	/**
	 * Runs one update statement on a fresh connection, commits it when auto-commit is off, and
	 * returns the affected row count. Each call commits on its own, so a sequence of calls is not
	 * atomic. Statements taking over 2000 ms are printed with their time; failures are printed
	 * with the elapsed time and rethrown.
	 */
	public static int executeQuery(String query) throws Exception
	{
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection con = null;
		Statement stmt = null;
		int count = 0;
		long t1 = System.currentTimeMillis();
	
		try
		{
			con = rapi.getConnection();
			stmt = con.createStatement();

			count = stmt.executeUpdate(query);
			// Committing here makes each statement durable before the next one, which the rerun
			// checks in the archive methods depend on.
			if(!con.getAutoCommit()) {
				con.commit();
			}

			System.out.println("No. of rows updated by query is : "+count);
			long t2 = System.currentTimeMillis() - t1;
			if(t2 > 2000){
				System.out.println("Time taken for executing "+query+" is : "+t2);
			}
		}
		catch (Exception exp)
		{
			System.out.println("Exception in executing query, "+query+" is : "+(System.currentTimeMillis() - t1));
			throw(exp);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(stmt, con);
		}
		return count;
	}

	/**
	 * Reports whether the latest run with IS_ARCHIVED equal to archiveStatus left an incomplete
	 * set of meta rows. A backed-up run that already has its archive row counts as complete.
	 * Otherwise the meta rows at that time are counted, and the result is partial when the count
	 * is not a multiple of ALL_TABLES.length. Example with 20 tables: 20 rows gives false, 13
	 * gives true.
	 */
	public static boolean isPartialArchiveExists(boolean archiveStatus) throws Exception
	{
		boolean isPartialArchiveExists = false;
		try
		{
			String auditMetaTable = "ADSMAuditMetaTable";
			String auditArchiveTable = "ADSMAuditArchive";
			
			// With no such meta rows the time is 0, the count below is 0, and 0 is a multiple, so
			// the result is false.
			Long lastArchiveTime = getLastArchiveTime(auditMetaTable, "TIME",archiveStatus);
			
			if (archiveStatus) {
				String archiveName = getArchiveNameFromMetaTableTime(lastArchiveTime);
				// archiveAuditData adds the archive row only after deleting live data, so its
				// presence means the run got past every step that resumePreviousArchive would
				// redo.
				if (archiveName != "") {
					Criteria criteria = new Criteria(Column.getColumn(auditArchiveTable, "ARCHIVE_NAME"),archiveName,0);
					DataObject dataObj = CommonUtil.getPersistence().get(auditArchiveTable, criteria);
					if (!dataObj.isEmpty()) {
						return isPartialArchiveExists;
					}
				}
			}

			// Counts only the rows at that latest time, so older runs do not affect the result.
			Criteria crit = new Criteria(Column.getColumn(auditMetaTable, "IS_ARCHIVED"), archiveStatus, 0);
			crit = crit.and(new Criteria(Column.getColumn(auditMetaTable, "TIME"),lastArchiveTime,0));
			int auditTempTablesCount = getRowsCount(auditMetaTable, crit);
			
			if(auditTempTablesCount % AuditArchiveTask.ALL_TABLES.length != 0) {
				isPartialArchiveExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
			
		}
		return isPartialArchiveExists;
	}
	
	/**
	 * Finishes the latest interrupted run. isTempTable chooses the copy-only path (IS_ARCHIVED
	 * false) or the backup path (true). The tables already recorded at that time are skipped. For
	 * temporary copies the rest go through moveAndCreateCVCTable or moveAndCreateTable and the
	 * live CVC rows are then deleted; for backups archiveAuditData runs again on the missing
	 * tables with the original time.
	 */
	public static void resumePreviousArchive(boolean isTempTable, String archiveLocation) throws Exception
	{
		Connection connection =null;
		DataSet dataSet = null;
		try 
		{
			String auditMetaTable = "ADSMAuditMetaTable";
			// !isTempTable selects the archived flag matching the run being resumed; the latest
			// TIME with that flag identifies the run.
			Long lastArchiveTime = getLastArchiveTime(auditMetaTable, "TIME", !isTempTable);
			Criteria crit = new Criteria(Column.getColumn(auditMetaTable, "TIME"),lastArchiveTime,0);
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable(auditMetaTable));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(auditMetaTable, "TABLE_NAME"));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			
			ArrayList<String> auditTempTables = new ArrayList<String>();
			while(dataSet.next()) {
				auditTempTables.add((String) dataSet.getValue(1));
			}
			if (isTempTable) {
				ArrayList<String> cvcTableList = new ArrayList<String>(Arrays.asList(CVC_TABLES));
				HashMap<String, String> criteriaMap = getCriteriaForMoveData(lastArchiveTime);
				for (String tableName : AuditArchiveTask.ALL_TABLES) {
					// moveAndCreateTable needs createTableCache to hold each of these tables, so
					// loadCreateTableSyntax must have run before a resume of temporary copies.
					if (!auditTempTables.contains(tableName)) {
						if (cvcTableList.contains(tableName)) {
							moveAndCreateCVCTable(tableName, lastArchiveTime, criteriaMap.get(tableName));
						} else {
							moveAndCreateTable(tableName,lastArchiveTime);
						}
					}
				}
				// Runs for every CVC table, including those recorded before the interruption,
				// because the CVC copy path never removes rows from the live tables.
				deleteOldCVCData(criteriaMap);
			} else {
				ArrayList<String> tablesList = new ArrayList<String>();
				for(String tableName : AuditArchiveTask.ALL_TABLES) {
					if(!auditTempTables.contains(tableName)) {
						tablesList.add(tableName);
					}
				}
				String[] tablesToArchive = tablesList.toArray(new String[0]);
				// Reuses the original time so the new copies, meta rows and archive name line up
				// with those of the interrupted run.
				archiveAuditData(archiveLocation, lastArchiveTime.longValue(),tablesToArchive);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
	/**
	 * Callers use the null result to test whether a copy is defined before creating, merging,
	 * deleting or dropping it.
	 */
	public static TableDefinition getTableDefinitionByName(String tableName){
		TableDefinition tableDef = null;
		try {
			tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (Exception e) {
			// null is returned when the table is not defined
		}
		return tableDef;
	}

	/**
	 * Returns the mounted archive rows, or null rather than an empty object when none is mounted.
	 */
	public static DataObject getMountedArchiveDO() throws Exception
	{
		Criteria crit  = new Criteria(Column.getColumn("ADSMAuditArchive","IS_MOUNTED"),true,0);
		DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditArchive", crit);

		if(!dataObj.isEmpty()){
			return dataObj;
		}
		return null;
	}

	/**
	 * Builds the copy name "<table>_<time>", e.g. "T_1000", or "<short>_<time>" when
	 * AuditArchiveTask.TRUNCATED_TABLE_NAMES maps the table to a shorter name. Criteria strings
	 * elsewhere spell copy names out literally, so they agree with this method only for tables
	 * without such an entry.
	 */
	private static String getTempTableName(String tableName, Long time) {
		String tempTableName = tableName+"_"+time;
		
		if (AuditArchiveTask.TRUNCATED_TABLE_NAMES.get(tableName) != null) {
			tempTableName = AuditArchiveTask.TRUNCATED_TABLE_NAMES.get(tableName)+"_"+time;
		}
		
		return tempTableName;
	}
}
