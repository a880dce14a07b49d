/*
 * Counts, for each object, its related membership rows by object type and writes those counts into
 * a statistics table. update() runs three stages in order. First, membership rows of the account
 * are read page by page, sorted by key, and grouped into one ObjectStatistics per key in a disk
 * cache. Next, the cached entries are streamed into the object table through a FileToDBUpdater,
 * and finally stat columns still null for the account are set to 0. The key, object and
 * stat-column fields are only read in this class, so they must be filled, and setReportTask
 * called, before update() runs.
 */
package com.calvodex.o365.server.reports.postdbupdation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.cache.CacheReader;
import com.calvodex.o365.server.cache.CacheSpace;
import com.calvodex.o365.server.cache.IndexedDiskCache;
import com.calvodex.o365.server.cache.objects.ObjectStatistics;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.FileToDBUpdater;
import com.calvodex.o365.server.reports.ReportTask;
import com.calvodex.o365.server.util.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class ObjectStatisticsUpdation extends PostDBUpdation {

	/**
	 * Progress is logged only at multiples of this count.
	 */
	protected static int logBatchCount = 10000;
	protected static int recordsPerPage = 500000;
	protected static int batchQuerySize = 5000;

	/**
	 * Maps each string key to a small integer so cached ObjectStatistics hold ints; addStatistics
	 * maps the integer back to the string. The first key seen gets 1.
	 */
	protected DualHashBidiMap<String, Integer> lookup = new DualHashBidiMap<String, Integer>();
	protected int lookupIndex = 0;
	protected DBQueue dbQueue = DBQueue.getInstance();

	IndexedDiskCache cache;

	protected Column memberShipKeyColumn, objectKeyColumn;
	protected Column memberShipDeletedColumn = null, memberShipHashIdColumn = null;
	protected List<Column> memberShipTableColumns = new ArrayList<Column>();
	/**
	 * Maps each stat column name to the object type whose count it receives. It is also the list
	 * of columns registered and reset to 0.
	 */
	protected HashMap<String, ObjectType> columnVsType = new HashMap<String, ObjectType>();

	/**
	 * When null, no generation condition is added to the membership query.
	 */
	protected Long generationId = null;

	protected String defaultLog = "" ;

	public enum ObjectType {

		Unknown(0), Member(1), User(2), Guest(3), Group(4), Contact(5), Device(6), Owner(7), Site(8), List(9), Drive(10),
		ServicePrincipal(11);

		int typeId;

		ObjectType(int typeId) {
			this.typeId = typeId;
		}

		public int getTypeId() {
			return this.typeId;
		}

		/**
		 * Matches a type name case-insensitively, for example "user" gives User. Null or unmatched
		 * names give Unknown, type id 0.
		 */
		public static ObjectType getValue(String type) {

			for (ObjectType objectType : ObjectType.values()) {
				if(objectType.name().equalsIgnoreCase(type))
					return objectType;
			}
			return ObjectType.Unknown;
		}
	}

	@Override
	public void setReportTask(ReportTask reportTask) {
		this.reportTask = reportTask;
		// Needs a non-null task, since it reads the account and report ids for the log prefix.
		this.defaultLog = this.getClass().getSimpleName() + " :  Account Id - " + this.reportTask.getAccountId()
		+ " : Report Id - " + this.reportTask.getReportId() + " : ";
		setBasicDetails();
	}
	
	public void setBasicDetails() {
		generationId = this.reportTask.getGenerationId();
	}

	protected void logStart(String processName) {
		logger.log(Level.INFO, defaultLog + processName + " started.");
	}

	protected void logProgress(String processName, Integer processedCount) {
		// Count is incremented before this call, so the first log appears at 10000, then at 20000,
		// and so on.
		if (processedCount % logBatchCount == 0)
			logger.log(Level.FINE, defaultLog + processName + " :  Processed Count - "+processedCount);
	}

	protected void logError(String processName, Exception e) {
		if (e instanceof NullPointerException)
			logger.log(Level.SEVERE, defaultLog + processName+" :  Null Pointer Exception Occurred.", e);
		else
			logger.log(Level.SEVERE, defaultLog + processName+" : "+e.getMessage(), e);
	}

	protected void logEnd(String processName, Integer count,Long startTime,boolean success) {
		// A null count leaves the total out of the message.
		if (count == null)
			logger.log(Level.INFO, defaultLog + processName+" : Time Taken - "
					+ CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime)+" : Success - "+success);
		else
			logger.log(Level.INFO, defaultLog + processName + " : Total Count - " + count
					+ " : Time Taken - " + CommonUtil.getReadableTimeFormat(System.currentTimeMillis() - startTime)+" : Success - "+success);
	}

	@Override
	public void update() throws Exception {
		populateStatisticsData();
	}

	public void populateStatisticsData() throws Exception {

		Long startTime = System.currentTimeMillis();
		String processName = "Statistics Update";
		logStart(processName);

		boolean success = true;
		try {

			CacheSpace.CacheConfiguration cacheConfiguration = CacheSpace.newCacheConfiguration();
			cacheConfiguration.setKeyClass(Integer.class).setValueClass(ObjectStatistics.class);

			// The cache name is unique per report and account. The finally block clears the cache
			// space after success or failure.
			cache = new IndexedDiskCache("STATISTICS_CACHE_"+reportTask.getReportId()+"_"+reportTask.getAccountId(), cacheConfiguration);

			// Stage order matters: the cache must be full before it is written out, and null
			// values are reset only after the new rows reach the table.
			populateStatisticsCache();
			processStatisticsCache();
			resetNullValues();

		} catch (Exception e) {
			success = false;
			logError(processName, e);
			throw e;
		} finally {
			if(cache !=null){
				cache.clearCacheSpace();
			}
			logEnd(processName, null, startTime,success);
		}
	}

	private void populateStatisticsCache() throws Exception{

		Long startTime = System.currentTimeMillis();
		String processName = "Cache Population";
		logStart(processName);

		boolean success = true;
		DataSet dataSet = null;
		Connection connection = null;
		int count = 0;

		try{

			SelectQuery query = new SelectQueryImpl(Table.getTable(memberShipKeyColumn.getTableAlias()));
			Criteria c = new Criteria(Column.getColumn(memberShipKeyColumn.getTableAlias(), "O365_ACCOUNT_ID"),
					reportTask.getAccountId(), 0);
			if(generationId != null) {
				// Further narrows the rows by GENERATION_ID compared with generationId.
				c = c.and(new Criteria(Column.getColumn(memberShipKeyColumn.getTableAlias(), "GENERATION_ID"), generationId, 4));
			}
			query.setCriteria(c);

			for (Column column : memberShipTableColumns)
				query.addSelectColumn(column);

			if (memberShipDeletedColumn != null)
				query.addSelectColumn(memberShipDeletedColumn);
			// Sorting by key places all rows of one object next to each other, which the grouping
			// below relies on. The hash id, when present, orders rows within a key so paging stays
			// stable.
			query.addSortColumn(new SortColumn(memberShipKeyColumn, true));
			if(memberShipHashIdColumn != null) {
				query.addSortColumn(new SortColumn(memberShipHashIdColumn, true));
			}

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			ObjectStatistics objectStats = null;
			// objectStats and lastId persist across pages, so an object whose rows span a page
			// boundary still yields a single entry.
			String lastId = null;

			boolean hasNext;
			int startIndex = 1;

			do {

				hasNext = false;
				// Pages start at 1, then 500001, then 1000001, and so on. The loop stops after the
				// first page that returns no rows.
				query.setRange(new Range(startIndex, recordsPerPage));
				startIndex += recordsPerPage;

				dataSet = relationalAPI.executeQuery(query, connection);

				while (dataSet.next()) {

					hasNext = true;
					count++;

					logProgress(processName, count);

					String id = dataSet.getAsString(memberShipKeyColumn.getColumnAlias());

					if (!lookup.containsKey(id))
						lookup.put(id, ++lookupIndex);

					int referenceId = lookup.get(id);

					ObjectType objectType = getObjectType(dataSet);

					// A new key closes the previous group into the cache and starts a new entry
					// with the next cache index.
					if (!id.equals(lastId)) {

						if (objectStats != null) {
							cache.setObject(objectStats.getIndex(), objectStats);
							cache.indexField(objectStats.getIndex(), String.valueOf(objectStats.getId()));
						}

						int index = cache.getNextIndex();

						objectStats = new ObjectStatistics(referenceId);
						objectStats.setIndex(index);
						lastId = id;
					}

					// Deleted rows still create the object's entry but add nothing to its counts,
					// so an object whose rows are all deleted is written with zero counts.
					if (memberShipDeletedColumn == null
							|| !dataSet.getAsBoolean(memberShipDeletedColumn.getColumnAlias()))
						objectStats.addCount(objectType.getTypeId());

					// Hook called once per row after counting; it does nothing here.
					notifyStatisticsData(dataSet);

				}

				dataSet.close();

			} while (hasNext);

			// The last group is written here, because the loop writes only when a new key arrives.
			if (objectStats != null) {
				cache.indexField(objectStats.getIndex(), String.valueOf(objectStats.getId()));
				cache.setObject(objectStats.getIndex(), objectStats);
			}

		} catch (Exception e) {
			success = false;
			logError(processName, e);
			throw e;
		} finally {
			DBUtil.safeClose(connection, dataSet);
			logEnd(processName, count, startTime,success);
		}
	}

	protected ObjectType getObjectType(DataSet dataSet) throws Exception {
		// Reads MEMBER_TYPE from the current row. Unrecognised values are counted under Unknown.
		return ObjectType.getValue(dataSet.getAsString("MEMBER_TYPE"));
	}

	protected void notifyStatisticsData(DataSet dataSet) throws Exception {

	}

	/**
	 * Updates cache data to DB
	 * @throws Exception
	 */
	private void processStatisticsCache() throws Exception {

		Long startTime = System.currentTimeMillis();
		String processName = "Cache Processor";
		logStart(processName);

		boolean success = true;
		int count = 0;


		try {

			DBTable table = registerTable();

			CacheReader reader = cache.getCacheReader();

			while (reader.hasNext()) {

				count++;
				logProgress(processName, count);

				ObjectStatistics stats = (ObjectStatistics) reader.next();
				addStatistics(table, stats);
			}

			// Closing the updater flushes the queued rows. The table is deregistered before the
			// error check, so a failed write still releases its registration.
			FileToDBUpdater fileToDBUpdater = (FileToDBUpdater) table.dbTableUpdater;
			fileToDBUpdater.close();

			dbQueue.deRegisterTableWithInstance(table.getInstanceId());

			if (fileToDBUpdater.isError())
				throw new Exception(fileToDBUpdater.getCustomErrorMessage());

		} catch (Exception e) {
			success = false;
			logError(processName, e);
			throw e;
		} finally {
			logEnd(processName, count, startTime,success);
		}
	}

	/**
	 * Register DBTable for DB updation
	 * @return DbTable
	 */
	private DBTable registerTable(){

		String tableName = objectKeyColumn.getTableAlias();
		// The instance name is unique per report, account, table and generation, for example
		// "12_34_<table>_REPORT_56".
		String instance = reportTask.getReportId() + "_"+reportTask.getAccountId() + "_" + tableName + "_REPORT_"
				+ reportTask.getGenerationId();

		DBTable dbTable = dbQueue.registerTableWithInstance(tableName, instance);
		dbTable.setProperty("REPORT_ID", reportTask.getReportId());
		dbTable.setProperty("O365_ACCOUNT_ID", reportTask.getAccountId());

		FileToDBUpdater fileToDBUpdater = new FileToDBUpdater(dbTable);
		dbTable.setDbTableUpdater(fileToDBUpdater);

		List<DBTable.DBTableColumn> columns = new ArrayList<DBTable.DBTableColumn>();
		Hashtable<String, DBTable.DBTableColumn> dbTableColumnsMap = dbTable.getDbTableColumnsMap();

		DBTable.DBTableColumn dbTableColumn = dbTableColumnsMap.get(objectKeyColumn.getColumnAlias());
		// Columns are registered in this order: the object key as NCHAR, the account id as BIGINT,
		// then each stat column as BIGINT in the iteration order of columnVsType.
		dbTable.setColumnType(objectKeyColumn.getColumnAlias(), ColumnDataType.NCHAR);
		columns.add(dbTableColumn);

		dbTableColumn = dbTableColumnsMap.get("O365_ACCOUNT_ID");
		dbTable.setColumnType("O365_ACCOUNT_ID", ColumnDataType.BIGINT);
		columns.add(dbTableColumn);

		for (String columnName : columnVsType.keySet()) {

			dbTableColumn = dbTableColumnsMap.get(columnName);
			dbTable.setColumnType(columnName,ColumnDataType.BIGINT);
			columns.add(dbTableColumn);
		}

		dbTable.setUpdatingColumn(columns);

		return dbTable;
	}

	/**
	 * add ObjectStatistics to DbTable rows which is to be updated
	 * @param table
	 * @param stats
	 */
	private void addStatistics(DBTable table, ObjectStatistics stats) {

		String id = lookup.getKey(stats.getId());

		List<DBTable.DBTableColumn> dbTableUpdatingColumns = table.getUpdatingColumns();

		// The array is sized to every table column. Only the updating columns are filled; all
		// other slots stay null.
		Object[] values = new Object[table.getColumns().size()];

		for (int j = 0; j < dbTableUpdatingColumns.size(); j++) {

			DBTable.DBTableColumn dbTableColumn = dbTableUpdatingColumns.get(j);
			String columnName = dbTableColumn.getName();

			if (objectKeyColumn.getColumnAlias().equals(columnName)) {
				values[dbTableColumn.index] = id;
			} else if (columnName.equals("O365_ACCOUNT_ID")) {
				values[dbTableColumn.index] = reportTask.getAccountId();
			} else if (columnVsType.containsKey(columnName)) {
				// A stat column gets the count for its mapped type id.
				values[dbTableColumn.index] = stats.getCount(columnVsType.get(columnName).getTypeId());
			}

		}

		// The row key is whatever value sits in the primary-key column's slot of values.
		Object guid = values[table.getPkDBColumn().index];
		DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(guid, values);

		table.addRowDBUpdater(dbTableRow, guid);
	}

	private void resetNullValues() throws Exception{

		Long startTime = System.currentTimeMillis();
		String processName = "Null Values Update";

		logStart(processName);

		boolean success = true;
		try {

			UpdateQuery updateQuery = new UpdateQueryImpl(objectKeyColumn.getTableAlias());

			Criteria updateCriteria = new Criteria(
					Column.getColumn(objectKeyColumn.getTableAlias(), "O365_ACCOUNT_ID"), reportTask.getAccountId(),
					0);

			updateCriteria = updateCriteria
					.and(new Criteria(Column.getColumn(objectKeyColumn.getTableAlias(), columnVsType.keySet().iterator().next()), null, 0));

			updateQuery.setCriteria(updateCriteria);

			for (String columnName : columnVsType.keySet()) {
				updateQuery.setUpdateColumn(columnName, 0);
			}

			com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().update(updateQuery);
		} catch (Exception e) {
			success = false;
			logError(processName, e);
			throw e;
		} finally {
			logEnd(processName, null, startTime,success);
		}
	}
	
	protected Long getLastSuccessfulGenerationId(Long reportId, int generationType) throws Exception{
		SelectQuery sQ=new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
		Criteria criteria=new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"),reportId,0);
		// Only generations whose STATUS is checked against "SUCCESS" and "Started" are considered,
		// together with the report, account and generation-type conditions.
		criteria=criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"),new String[]{"SUCCESS","Started"},8, false));
		criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"),reportTask.getAccountId(),0));
		criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TYPE"),generationType,0));
		sQ.setCriteria(criteria);
		sQ.addSortColumn(new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false));
		// Sorting by generation id descending with a range of one row returns the newest matching
		// generation's id.
		sQ.setRange(new Range(0, 1));
		sQ.addSelectColumns(DBUtil.getSelectColumnList("O365ReportGenerationDetails", new String[] {"REPORT_GENERATION_ID", "REPORT_GENERATION_VERSION"}));
		DataObject dOJ=com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(sQ);
		
		return (Long) dOJ.getRow("O365ReportGenerationDetails").get("REPORT_GENERATION_ID");
	}
}
