/*
 * Copies rows of relational tables into Elasticsearch indices, and empties each table once every
 * row is confirmed indexed. A lazily created singleton keeps the latest run's times, counts,
 * table, index and status in public fields, so each run overwrites the values of the one before.
 * migrateData streams a whole table through one reused document and reshapes certain columns
 * before each bulk index call: hashed ids, UTC dates with day and minute fields, mail domains and
 * cleaned JSON. migrateContentSearch first indexes mail rows, then updates those mail documents
 * with report-profile lists read from a second table in hash-ordered batches. Both methods check
 * disk space first and compare indexed counts with rows read. On a shortfall they call themselves
 * again from their finally block until the retry count passes MAX_RETRY.
 */
package com.calvodex.o365.server.es;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESMigrator {

	/**
	 * Status codes returned by the migrate methods and kept in migrationStatus; STARTED stays in
	 * the field only while a run has not yet reached its final outcome.
	 */
	public static final int NO_DISK_SPACE = 2;
	public static final int SUCCESS = 0;
	public static final int FAILURE = 3;
	public static final int STARTED = 1;
	public static final int SKIPPED = 4;

	/**
	 * A run retries only while its retryCount is at most 3. Counts 0 through 3 each recurse once
	 * more, and a run with count 4 ends with FAILURE, so one table gets at most five attempts.
	 */
	public static final int MAX_RETRY = 3;

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built object to
	 * other threads.
	 */
	private volatile static ESMigrator instance;
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Results of the latest run, written by every call including each recursive retry; the value
	 * left after a retry is what the outer call returns.
	 */
	public Long startTime = null;
	public Long endTime = null;
	public Long migrationCount = 0L;
	public Long migrationSize = 0L;
	public String migrationTable = null;
	public String migrationIndex = null;
	public int migrationStatus = SUCCESS;

	public static final String ONEDRIVE = "OneDrive";
	public static final String SHAREPOINT = "SharePoint";
	
	public static ESMigrator getInstance()
	{
		if(instance == null)
		{
			synchronized(ESMigrator.class)
			{
				if(instance == null)
				{
					instance = new ESMigrator();
				}
			}
		}
		return instance;
	}
	
	 /**
	  * Builds an id that does not depend on direction. For users "bob" and "ann", the smaller
	  * string goes first, so both orders hash date+"ann"+"bob" to the same SHA-256 hex string.
	  */
	 private static String compareAndGetId(String date, String userA, String userB) {
	        StringBuilder sb = new StringBuilder();
	        sb.append(date);
	        if (userA.compareTo(userB) > 0) {
	            sb.append(userB);
	            sb.append(userA);
	        } else {
	            sb.append(userA);
	            sb.append(userB);
	        }

	        return DigestUtils.sha256Hex(sb.toString());
	     }
	
	public int migrateData(String tableName)
	{
		return migrateData(tableName, null);
	}
	
	/**
	 * With a null index name, the index comes from ESMigrationHandler for this table.
	 */
	public int migrateData(String tableName, String indexName)
	{
		return migrateData(tableName, indexName, 0);
	}
	
	/**
	 * Returns NO_DISK_SPACE without reading any rows, or else SUCCESS or FAILURE after the end
	 * check and any retries. SUCCESS also means the source table was truncated, or that the
	 * truncate attempt was logged.
	 */
	public int migrateData(String tableName, String indexName, int retryCount)
	{
		ESIndexer esIndexer = ESHandler.getESIndexer("ESMigration_"+indexName);
		startTime = System.currentTimeMillis();

		// Runs before the status, table and index fields are touched, so a run refused for space
		// leaves the previous run's values there except startTime and migrationSize.
		if(!isSpaceAvailable(tableName))
		{
			migrationStatus = NO_DISK_SPACE;
			return migrationStatus;
		}

		migrationStatus = STARTED;
		migrationTable 	= tableName;
		migrationIndex 	= indexName!=null?indexName:ESMigrationHandler.getMigrationIndexName(tableName, false);

		logger.info("Going to start Migration for table : "+tableName+" to Index : "+indexName+" . Starttime : "+startTime);

		Connection connection = null;
		DataSet dataSet = null;
		PreparedStatement statement 	= null;
		long total = 0;
		
		try
		{
			// The two email-activity tables get content-derived ids in place of their stored
			// HASH_ID or AUDIT_LOG_ID values.
			boolean isUserEmailActivity = migrationTable.equalsIgnoreCase("O365UserEmailActivity");
			boolean isUserToUserEmailActivity = migrationTable.equalsIgnoreCase("O365UserToUserEmailActivity");
			SimpleDateFormat userEmailActivityDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            userEmailActivityDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String hashValue = null;
			logger.info("Going to get Connection for "+tableName);

			String millisColumn = null;
			// The millis-column map is keyed by the lowercased table name up to the first
			// underscore, so a name like "T_2" is looked up as "t".
			if(ESMigrationUtil.tablesMillisColumnMap.containsKey(migrationTable.split("_")[0].toLowerCase()))
				millisColumn = ESMigrationUtil.tablesMillisColumnMap.get(migrationTable.split("_")[0].toLowerCase());

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection 		= relationalAPI.getConnection();

			// Auto-commit is turned off before the large fetch size is set, because some JDBC
			// drivers stream rows in batches only inside a transaction.
			connection.setAutoCommit(false);

			SelectQuery selectQuery	= new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			statement 	= connection.prepareStatement(relationalAPI.getSelectSQL(selectQuery));
			statement.setFetchSize(100000);

			// Only columns in the primary key set the document id; other hash or object columns
			// are copied into the source map and nothing more.
			Row tableRow = new Row(tableName);
			List pkColumns = tableRow.getPKColumns();
			List<String> columns = new Row(tableName).getColumns();
			// One document object is reused for every row, and each row replaces its source map;
			// the id changes only when an id column sets it.
			ESDocument document = new ESDocument(migrationIndex, "_doc");
			Map<String, Object> source = null;
			dataSet = relationalAPI.executeQuery(statement,selectQuery);
			while(dataSet.next()){

				source = new HashMap<>();

				for(String column : columns){

					switch (column) {
						// For email-activity tables the hash is SHA-256 of the UTC day
						// (yyyy-MM-dd) plus the lowercased recipient, or plus the ordered user
						// pair for the user-to-user table. This gives the same id for the same day
						// and address(es) whatever the stored value.
						case "AUDIT_LOG_ID":
						case "HASH_ID":
							if (!isUserEmailActivity && !isUserToUserEmailActivity) {
                                hashValue = dataSet.getAsString(column);
                            }
                            else {
                                String date = userEmailActivityDateFormat.format(dataSet.getAsTimestamp("DATE"));
                                hashValue = isUserEmailActivity ? DigestUtils.sha256Hex(date + dataSet.getAsString("RECIPIENT").toLowerCase()) : compareAndGetId(date, dataSet.getAsString("USER_A").toLowerCase(), dataSet.getAsString("USER_B").toLowerCase());
                            }
                            if(pkColumns.contains(column))
							{
								document.setDocId(hashValue);
							}
							source.put(column, hashValue);
							break;
						// Used only as the document id and not copied into the source map.
						case "ALERT_UNIQUE_ID":
							document.setDocId(dataSet.getAsString(column));
							break;
						case "OBJECT_ID":
							String value = dataSet.getAsString(column);

							// For Exchange admin activity tables, OBJECT_ID is replaced by the
							// SHA-256 of the row's AUDIT_LOG_ID.
							if(tableName.contains("O365ExchangeAdminActivity"))
							{
								value = DigestUtils.sha256Hex(dataSet.getAsString("AUDIT_LOG_ID"));
							}
							if(pkColumns.contains(column))
							{
								document.setDocId(value);
							}
							source.put(column,value);
							break;
						// Date columns are stored as UTC Dates. A row with a non-null millis
						// column uses that one value for every date column it has; otherwise each
						// column's own timestamp is used, and null when both are missing.
						case "CREATION_TIME":
						case "ACTIVITY_DATETIME":
						case "RECEIVED":
						case "CMDLET_START_TIME":
						case "CREATED_DATETIME":
						case "DATE":
						case "END_TIME":
							DateTime data = null;

							if(millisColumn != null && dataSet.getAsLong(millisColumn) != null) {
								data = new DateTime(dataSet.getAsLong(millisColumn));
							}
							else if(dataSet.getAsTimestamp(column) != null) {
								data = new DateTime(dataSet.getAsTimestamp(column).getTime());
							}

							if(data != null) {
								data=data.withZone(DateTimeZone.UTC);
								source.put(column, data.toDate());
								// BH_DAY_OF_WEEK is Joda's 1 (Monday) to 7 (Sunday) and
								// BH_MINUTE_OF_DAY runs 0 to 1439; 13:45 UTC gives 825. When a row
								// has several qualifying dates, the last one in column order wins.
								if(!column.equals("CMDLET_START_TIME") && !column.equals("END_TIME")) {
									source.put("BH_DAY_OF_WEEK", data.getDayOfWeek());
									source.put("BH_MINUTE_OF_DAY", data.getMinuteOfDay());
								}
							}
							else {
								source.put(column, null);
							}
							break;

						case "RECIPIENT":
						case "SENDER":
							String mailId = dataSet.getAsString(column);
							source.put(column, mailId);
							String domain = null;
							if(mailId != null && mailId.contains("@"))
							{
								domain = mailId.substring(mailId.lastIndexOf("@")+1);
							}
							source.put(column+"_DOMAIN", domain);
							break;
						// An empty JSON object becomes null. Text that is not a JSON object fails
						// to parse, the exception is dropped, and the value is kept as it is.
						case "EXTERNAL_RECEIVED_DOMAINS":
						case "INTERNAL_RECEIVED_DOMAINS":
						case "EXTERNAL_SENT_DOMAINS":
						case "INTERNAL_SENT_DOMAINS":
							Object domainValue = dataSet.getValue(column);
							try {
								if (domainValue != null && new JSONObject(domainValue.toString()).isEmpty()) {
									domainValue = null;
								}
							}
							catch (Exception err) {}
							source.put(column, domainValue);
							break;
						// Each element of the parameter array loses its SerializationData key, and
						// the array is stored back as a string. An element that is not an object
						// throws, which fails the whole run.
						case "CMDLET_PARAMETERS":
							JSONArray cmdletParamsFilteredValue = null;
							Object cmdletParamsValue = dataSet.getValue(column);
							if (cmdletParamsValue != null) {
								cmdletParamsFilteredValue = new JSONArray(cmdletParamsValue.toString());
								JSONObject cmdletParams = null;
								for(int i = 0; i < cmdletParamsFilteredValue.length(); i++)
								{
									cmdletParams = cmdletParamsFilteredValue.getJSONObject(i);
									cmdletParams.remove("SerializationData");
								}
								cmdletParamsValue = cmdletParamsFilteredValue.toString();
							}
							source.put(column, cmdletParamsValue);
							break;
						// A null workload in SharePoint audit logs is derived from SITE_URL: a
						// host ending in -my.sharepoint.<tld> followed by /personal/ is OneDrive,
						// and anything else is SharePoint.
						case "WORKLOAD":
							Object workload = dataSet.getValue(column);
							if(workload == null && tableName.contains("O365SharePointAuditLogs")) {
								String siteurl = dataSet.getAsString("SITE_URL");
								if(siteurl != null) {
									workload = siteurl.matches(".*-my\\.sharepoint\\.[a-z]+/personal/.*") ? ONEDRIVE : SHAREPOINT;
								}
							}
							source.put(column, workload);
							break; 
						default:
							source.put(column, dataSet.getValue(column));
							break;
					}
				}
				document.setDocSource(source);

				esIndexer.indexRecord(document);

				total++;

				// flush and verify the indexed count every 100k records
				if(total%100000 == 0){
					esIndexer.flush();
					esIndexer.waitForCompletion();
					ESHandler.refreshIndices(new String[]{migrationIndex});
					// The indexer's success count is cumulative, so after a full flush it must
					// equal the rows read so far; any gap throws and sends the run to the retry
					// path.
					if(esIndexer.getSuccessfulItemsCount() != total) {
						logger.severe("Migrated Data count and DB data count mismatched in between. Migrated Count "+esIndexer.getSuccessfulItemsCount()+" Indexed count " +total+". Going to Retry Indexing for : "+tableName);
						throw new Exception("Data count mismatched");
					}
				}
			}
			DBUtil.safeClose(null, dataSet, null, statement, connection);
			migrationCount = total;
			logger.info("Exit migraiton of "+tableName);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error while migrating data to Elasticsearch : ",e);
			migrationStatus =  FAILURE;
		}
		finally
		{
			// Closing the data set, statement and connection again here also covers runs that
			// failed before the close in the try block.
			DBUtil.safeClose(null, dataSet, null, statement, connection);

			esIndexer.flush();
			esIndexer.waitForCompletion();

			try {
				// Exceptions from awaitDestroy are dropped, so the count check below runs whether
				// or not shutdown finished in time.
				esIndexer.awaitDestroy(20000);
			} catch (Exception e) {
			}
			// The table is emptied only when every row read was indexed. A failed truncate is
			// logged but does not change SUCCESS.
			if(esIndexer.getSuccessfulItemsCount() == total && migrationStatus != FAILURE)
			{
				migrationStatus = SUCCESS;
				try {
					RelationalAPI.getInstance().truncateTable(tableName);
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Error while truncate migrated table data : ",e);
				}
			}
			else 
			{
				// A bulk failure saying a date field could not be parsed triggers repairAllDates
				// on the table before the retry reads it again.
				if(esIndexer.getFailureMessage() != null && esIndexer.getFailureMessage().matches("(.*)failed to parse field (.*) of type \\[date](.*)")) {
					ESMigrationUtil.repairAllDates(tableName);
				}
				if(retryCount > MAX_RETRY) {
					esIndexer.getFailureMessage();
					logger.severe("Migration didn't completed correcty after retry for table "+tableName+" index "+indexName+". Going to terminate migration...");
					migrationStatus = FAILURE;
				}
				else {
					logger.severe("Migrated Data count and DB data count mismatched. Migrated Count "+esIndexer.getSuccessfulItemsCount()+" Total count " +total+". Going to Retry Indexing for : "+tableName+" retry : "+(++retryCount));
					// The retry runs from inside finally, after this attempt's connection is
					// closed and its indexer shut down, and it gets a fresh indexer from
					// ESHandler.
					migrateData(tableName, indexName, retryCount);
				}
			}
			endTime = System.currentTimeMillis();

			logger.log(Level.INFO, "Migration completed for {0} with {1} within {2} milliseconds.Data Count = {3} ",new Object[]{tableName, migrationStatus, (endTime - startTime), migrationCount});
		}
		return migrationStatus;
	}
	
	/**
	 * Records the table size in migrationSize as a side effect, whatever the answer.
	 */
	private boolean isSpaceAvailable(String tableName)
	{
		long tableSize = DBUtil.getTableSize(tableName);
		
		migrationSize = tableSize;

		if(!ESUtils.isSpaceAvailable(tableSize))
		{
			logger.info("Disk Space not available for "+tableName+". Table Size "+tableSize);
			return false;
		}
		
		return true;
	}
	
	public int migrateContentSearch()
	{
		return migrateContentSearch(0);
	}

	/**
	 * Two phases: mail rows are indexed into o365outlookmails, then report-profile rows update
	 * those same mail documents. The result is FAILURE if either phase failed.
	 */
	public int migrateContentSearch(int retryCount)
	{
		ESIndexer esIndexer = ESHandler.getESIndexer("ESMigration_o365outlookmails");

		startTime 		= System.currentTimeMillis();
		String tableName = "O365OutlookMails";
		if(!isSpaceAvailable(tableName))
		{
			migrationStatus = NO_DISK_SPACE;
			return migrationStatus;
		}

		migrationStatus 	= STARTED;
		migrationTable 		= tableName;
		migrationIndex	 	= "o365outlookmails";

		logger.info("Going to start Migration for table : "+tableName+" to Index : o365outlookmails . Starttime : "+startTime);

		DataSet dataSet 				= null;
		Connection connection 			= null;
		RelationalAPI relationalAPI 	= RelationalAPI.getInstance();
		PreparedStatement statement 	= null;
		long indexed 			= 0;

		try{
			connection = relationalAPI.getConnection();
			connection.setAutoCommit(false);

			SelectQuery selectQuery	= new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			statement 	= connection.prepareStatement(relationalAPI.getSelectSQL(selectQuery));

			// A smaller fetch size than migrateData uses, with a checkpoint every 20000 rows
			// instead of 100000.
			statement.setFetchSize(50000);

			dataSet = relationalAPI.executeQuery(statement,selectQuery);

			new Row(tableName);

			List<String> columns = new Row(tableName).getColumns();
			ESDocument document = new ESDocument(migrationIndex, "_doc");
			Map<String, Object> source = null;

			while(dataSet.next()){

				source = new HashMap<>();

				for(String column : columns){

					switch (column) {

						// HASH_ID is both the document id and a source field; the second phase
						// matches mail documents by this id.
						case "HASH_ID":
							document.setDocId(dataSet.getAsString(column));
							source.put(column, dataSet.getValue(column));
							break;

						// These four columns are read without a null check, so a row missing any
						// of them throws and fails the phase. Only CREATED_DATE_TIME feeds the
						// business-hour fields.
						case "CREATED_DATE_TIME":
						case "LAST_MODIFIED_DATE_TIME":
						case "RECEIVED_DATE_TIME":
						case "SENT_DATE_TIME":
							DateTime data = new DateTime(dataSet.getAsTimestamp(column).getTime());
							data=data.withZone(DateTimeZone.UTC);
							source.put(column, data.toDate());
							if(column.equals("CREATED_DATE_TIME"))
							{
								source.put("BH_DAY_OF_WEEK", data.getDayOfWeek());
								source.put("BH_MINUTE_OF_DAY", data.getMinuteOfDay());
							}
							break;
						default:
							source.put(column, dataSet.getValue(column));
							break;
					}
				}
				// Each mail starts with empty report-profile lists, which the second phase fills
				// through updates.
				source.put("LAST_UPDATED_TIME_FLAG", new ArrayList<>());
				source.put("MAIL_ACTIONS", new ArrayList<>());
				source.put("REPORT_PROFILE_ID", new ArrayList<>());

				document.setDocSource(source);

				esIndexer.indexRecord(document);

				indexed++;
				if(indexed%20000 == 0){
					esIndexer.flush();
					esIndexer.waitForCompletion();
					ESHandler.refreshIndices(new String[]{migrationIndex});

					if(esIndexer.getSuccessfulItemsCount() != indexed) {
						logger.severe("Migrated Data count and DB data count mismatched in between. Migrated Count "+esIndexer.getSuccessfulItemsCount()+" Indexed count " +indexed+". Going to Retry Indexing for : "+tableName);
						throw new Exception("Data count mismatched");
					}
				}
			}
		}
		catch(Exception e)
		{

			logger.log(Level.INFO, "Error while migrating data to Elasticsearch : ",e);
			migrationStatus =  FAILURE;

		}finally{

			esIndexer.flush();
			esIndexer.waitForCompletion();
			try {
				esIndexer.awaitDestroy(20000);
			} catch (InterruptedException e) {
			}
			DBUtil.safeClose(null, dataSet, null, statement, connection);

			// The mail table is truncated only when the indexed count matches and the phase did
			// not fail; otherwise the same retry limit as migrateData applies.
			if(esIndexer.getSuccessfulItemsCount() == indexed && migrationStatus != FAILURE)
			{
				try {
					RelationalAPI.getInstance().truncateTable("O365OutlookMails");
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Error while deleting cting content search data : ",e);
				}
			}
			else if(retryCount > MAX_RETRY) {
				logger.severe("Migration didn't completed correcty after retry for table "+tableName+" index O365OutlookMails. Going to terminate migration...");
				migrationStatus = FAILURE;
			}
			else {
				retryCount++;
				logger.severe("Migrated Data count and DB data count mismatched. Migrated Count "+esIndexer.getSuccessfulItemsCount()+" Total count " +indexed+". Going to Retry Indexing for : "+tableName+" retry : ");
				migrateContentSearch(retryCount);
			}


			logger.log(Level.INFO," 	Migration completed for {0} with {1} within {2} milliseconds.Data Count = {3} ",new Object[]{tableName, migrationStatus,(System.currentTimeMillis() - startTime), migrationCount});
		}

		// Captured before the second phase overwrites migrationStatus, so a failed mail phase
		// still makes the final result FAILURE.
		boolean mailFailed = migrationStatus == FAILURE;
		// The second phase uses its own indexer and connection, and updates documents in the index
		// set above.
		esIndexer = ESHandler.getESIndexer("ESMigration_O365ReportProfileResultMap");
		DataSet reportDataSet 				= null;
		Connection reportConnection 			= null;
		RelationalAPI reportRelationalAPI 	= RelationalAPI.getInstance();
		PreparedStatement reportStatement 	= null;
		long indexedReports 			= 0;

		try {
			reportConnection = reportRelationalAPI.getConnection();

			// Selects each distinct HASH_ID once, in ascending order, so successive ranges split
			// the hashes into stable batches.
			SelectQuery selectQuery	= new SelectQueryImpl(Table.getTable("O365ReportProfileResultMap"));
			selectQuery.addSelectColumn(Column.getColumn("O365ReportProfileResultMap", "HASH_ID"));
			selectQuery.addGroupByColumn(Column.getColumn("O365ReportProfileResultMap", "HASH_ID"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365ReportProfileResultMap", "HASH_ID"), true));

			// The count runs on a clone, leaving selectQuery unchanged for the batch loop.
			int total = com.calvodex.o365.server.db.DBUtil.getUnmodifiedQueryCount((SelectQuery) selectQuery.clone());
			int batch = 500, migrated = 0;
			// With 1200 hashes and batches of 500, migrated goes 0, 500, 1000, 1200, and the last
			// batch holds 200.
			while(total > migrated) {
				selectQuery.setRange(new Range(migrated, batch));
				// The derived table wraps a clone of the ranged query, so its subquery is fixed to
				// this batch's hashes.
				DerivedTable derivedTable = new DerivedTable("O365ReportProfileResultMapDT", (SelectQuery) selectQuery.clone());
				SelectQuery derivedQuery = new SelectQueryImpl(derivedTable);
				derivedQuery.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), "HASH_ID"));

				DerivedColumn derivedColumn = new DerivedColumn("HASH_ID", derivedQuery);

				// Loads, in one call, every result-map row whose HASH_ID is in this batch's
				// subquery; the loop below then picks each hash's rows out of this object.
				DataObject resultMap = CommonUtil.getPersistenceLite().get("O365ReportProfileResultMap",new Criteria(Column.getColumn("O365ReportProfileResultMap", "HASH_ID"), derivedColumn, 8));
				reportDataSet = reportRelationalAPI.executeQuery(selectQuery, reportConnection);
				ESDocument document = new ESDocument(migrationIndex, "_doc");
				Map<String, Object> source  = new HashMap<>();

				// Iterates the same ranged query that fed the subquery, so every hash here has its
				// rows in resultMap.
				while (reportDataSet.next()) {
					String hashId = reportDataSet.getAsString("HASH_ID");

					// Picks from the loaded object the rows of the current hash, one per report
					// profile.
					Iterator mapIterator = resultMap.getRows("O365ReportProfileResultMap",new Criteria(Column.getColumn("O365ReportProfileResultMap", "HASH_ID"), hashId, 0, false));
					List<String> mailActionsList = new ArrayList<>();
					List<String> lastUpdateList = new ArrayList<>();
					List<Long> reportProfileList = new ArrayList<>();

					while(mapIterator.hasNext()) {
						Row reportProfileRow = (Row) mapIterator.next();

						Long reportProfileId = (Long) reportProfileRow.get("REPORT_PROFILE_ID");
						reportProfileList.add(reportProfileId);
						lastUpdateList.add(reportProfileId + "_" + reportProfileRow.get("LAST_UPDATED_TIME_FLAG"));
						// REMOVED maps to an action code joined to the profile id: "new" gives 0,
						// "moved" gives 1, and any other value gives 2, so profile 7 marked
						// "moved" adds "7_1".
						String removed = reportProfileRow.get("REMOVED").toString();
						if (removed.equalsIgnoreCase("new")) {
							mailActionsList.add(reportProfileId + "_" + 0);
						} else if (removed.equalsIgnoreCase("moved")) {
							mailActionsList.add(reportProfileId + "_" + 1);
						} else {
							mailActionsList.add(reportProfileId + "_" + 2);
						}
					}

					source.put("LAST_UPDATED_TIME_FLAG", lastUpdateList);
					source.put("MAIL_ACTIONS", mailActionsList);
					source.put("REPORT_PROFILE_ID", reportProfileList);

					document.setDocId(hashId);
					document.setDocSource(source);

					// An update, not an index call, so the mail document must already exist; the
					// three lists replace the empty ones written in the first phase.
					esIndexer.updateRecord(document);
					indexedReports++;
					// Flushes every 20000 updates, with no count check until the end.
					if(indexedReports % 20000 == 0){
						esIndexer.flush();
					}

				}
				migrated = Math.min(migrated + batch, total);
				com.calvodex.o365.server.db.DBUtil.safeClose(reportDataSet);
			}
			// After this phase, migrationCount is the number of distinct hashes processed, not the
			// number of mail rows.
			migrationCount = Long.valueOf(migrated);
			migrationStatus = SUCCESS;
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while migrating data to Elasticsearch : ", e);
			migrationStatus = FAILURE;
		} finally {
			esIndexer.flush();
			esIndexer.waitForCompletion();
			try {
				esIndexer.awaitDestroy(20000);
			}
			catch(InterruptedException e) {}
			com.calvodex.o365.server.db.DBUtil.safeClose(reportConnection, reportDataSet);

			// The map table is also truncated when the only failure is a missing document, so
			// entries whose mail was never indexed do not cause a retry.
			if ((esIndexer.getSuccessfulItemsCount() == indexedReports && migrationStatus != FAILURE) || (esIndexer.getFailureMessage() != null && esIndexer.getFailureMessage().contains("document_missing_exception"))) {
				try {
					RelationalAPI.getInstance().truncateTable("O365ReportProfileResultMap");
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Error while deleting cting content search data : ", e);
				}
			}
			else if (retryCount > MAX_RETRY) {
				logger.severe("Migration didn't completed correcty after retry for table " + tableName + " index O365OutlookMails. Going to terminate migration...");
				migrationStatus = FAILURE;
			} else {
				retryCount++;
				logger.severe("Migrated Data count and DB data count mismatched. Migrated Count " + esIndexer.getSuccessfulItemsCount() + " Total count " + indexedReports + ". Going to Retry Indexing for : " + tableName + " retry : ");
				migrateContentSearch(retryCount);
			}
			endTime = System.currentTimeMillis();

			// Overrides a successful second phase when the mail phase had failed.
			if(mailFailed) {
				migrationStatus = FAILURE;
			}
			logger.log(Level.INFO, "Migration completed for {0} with {1} within {2} milliseconds.Data Count = {3} ", new Object[]{tableName, migrationStatus, (System.currentTimeMillis() - startTime), migrationCount});
		}
		return migrationStatus;
	}
}
