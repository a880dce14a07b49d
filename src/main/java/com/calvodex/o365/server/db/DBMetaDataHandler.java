/*
 * Keeps an in-memory index of archived tables, grouped by the name of the table they were archived
 * from, and keeps it in step with the O365ArchivedTableDetails metadata table. getTableInstance
 * registers a new archive by inserting a metadata row with status -1 and returns its instance
 * number. updateArchivedTableRange later fills in that row's min and max event times, sets status
 * 1 and adds the entry to the cache. getMetaTables rebuilds the cache from rows that are not
 * deleted and have status 1, and the lookup methods filter cached entries by type and by overlap
 * with a time range. dropMetaTable and dropIfEmpty remove a physical table, its cache entries and
 * its metadata row.
 */
package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBMetaDataHandler
{
	private static final String META_TABLE = "O365ArchivedTableDetails";
	/**
	 * Cache keyed by actual table name; each list holds one entry per archived table added for
	 * that name, in the order they were added.
	 */
	public static volatile Hashtable<String, ArrayList<MetaTable>> metaTables = new Hashtable<String, ArrayList<MetaTable>>();
	public static volatile Hashtable<String, HashMap<String, Date>> metaTablesDate = new Hashtable<String, HashMap<String, Date>>();

	private static volatile DBMetaDataHandler instance = null;

	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Double-checked locking: the volatile field plus the second null check inside the lock mean
	 * only one instance is created, even when several threads race on the first call.
	 */
	public static DBMetaDataHandler getInstance()
	{
		if (instance == null)
		{
			synchronized (DBMetaDataHandler.class)
			{
				if (instance == null)
				{
					instance = new DBMetaDataHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Appends without checking for an existing entry of the same archived name, so two calls with
	 * the same tableName leave two entries in the list.
	 */
	public synchronized void addMetaTable(String tableName, String actualTableName, Long minDateInMillis, Long maxDateInMillis, Long type)
	{
		if (metaTables == null)
		{
			metaTables = new Hashtable<String, ArrayList<MetaTable>>();
		}

		if (metaTables.containsKey(actualTableName))
		{
			metaTables.get(actualTableName).add(new MetaTable(tableName, actualTableName, minDateInMillis, maxDateInMillis, type));
		}
		else
		{
			ArrayList<MetaTable> list = new ArrayList<MetaTable>();
			list.add(new MetaTable(tableName, actualTableName, minDateInMillis, maxDateInMillis, type));
			if (metaTables == null)
			{
				metaTables = new Hashtable<String, ArrayList<MetaTable>>();
			}
			metaTables.put(actualTableName, list);
		}
	}

	/**
	 * The physical table is dropped first; if that throws, removeMetaTable is never reached and
	 * both the cache entry and the metadata row stay.
	 */
	public synchronized void dropMetaTable(String metaTable) throws DataAccessException, SQLException
	{
		CommonUtil.getPersistenceLite().dropTable(metaTable);
		getInstance().removeMetaTable(metaTable);
	}
	
	/**
	 * Drops the archive only when the count is exactly zero; a count of -99 is passed over, and
	 * any exception is logged at INFO instead of thrown.
	 */
	public void dropIfEmpty(String archiveTable) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(archiveTable));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DBQuery dbQuery = new DBQuery(selectQuery);
			int count = dbQuery.getCount(false);
			if(count != -99) {
				if(count == 0) {
					dropMetaTable(archiveTable);
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	
 
	/**
	 * Removes the name from the cache before deleting the metadata row, so a failing delete still
	 * leaves the cache without the entry.
	 */
	public synchronized void removeMetaTable(String metaTable) throws DataAccessException 
	{
		if (metaTables != null) {
			// The cache is keyed by actual table name, so the archived table is also removed from
			// the list it is grouped under.
			metaTables.remove(metaTable);
			for (ArrayList<MetaTable> list : metaTables.values())
			{
				for (Iterator<MetaTable> it = list.iterator(); it.hasNext();)
				{
					if (it.next().tableName.equalsIgnoreCase(metaTable))
					{
						it.remove();
					}
				}
			}
		}
		Criteria c = new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_NAME"), metaTable, QueryConstants.EQUAL);
		CommonUtil.getPersistenceLite().delete(c);
	}

	/**
	 * Loads the cache only if it is null; otherwise it returns from whatever is already cached,
	 * possibly stale relative to the database.
	 */
	public synchronized ArrayList<MetaTable> getMetaTables(String table, Long minDateInMillis, Long maxDateInMillis)
	{
		ArrayList<MetaTable> result = new ArrayList<MetaTable>();
		if (metaTables == null)
		{
			getMetaTables();
		}
		if (metaTables != null)
		{
			if (metaTables.containsKey(table))
			{
				ArrayList<MetaTable> metaTables = DBMetaDataHandler.metaTables.get(table);
				if (metaTables != null)
				{
					for (DBMetaDataHandler.MetaTable metaTable : metaTables)
					{
						if (metaTable.actualTableName.equalsIgnoreCase(table))
						{
							// A null or -1 for either query bound selects every entry of the
							// table; otherwise the entry needs both bounds and the two ranges must
							// overlap inclusively. Example: stored 100..200 with query 150..300
							// matches by the first clause, while query 50..80 matches none and is
							// skipped.
							if ((minDateInMillis == null || minDateInMillis.equals(-1L)) || (maxDateInMillis == null || maxDateInMillis.equals(-1L)) || (metaTable.minDateInMillis != null && metaTable.maxDateInMillis != null && ((metaTable.minDateInMillis <= minDateInMillis && minDateInMillis <= metaTable.maxDateInMillis)
									|| (metaTable.minDateInMillis <= maxDateInMillis && maxDateInMillis <= metaTable.maxDateInMillis) || (minDateInMillis <= metaTable.minDateInMillis && metaTable.minDateInMillis <= maxDateInMillis)
									|| (minDateInMillis <= metaTable.maxDateInMillis && metaTable.maxDateInMillis <= maxDateInMillis))))
							{
								result.add(metaTable);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first cached entry, in list order, whose inclusive range contains value; entries
	 * with a null bound never match.
	 */
	public synchronized MetaTable getFirstMetaTableWithinRange(String table, Long value)
	{
		if (table == null || value == null)
		{
			logger.log(Level.FINE, "Null Value in getFirstMetaTableWithinRange:: table, value = " + table +", " + value);
			return null;
		}
		if (metaTables == null)
		{
			getMetaTables();
		}
		if (metaTables != null)
		{
			if (metaTables.containsKey(table))
			{
				ArrayList<MetaTable> metaTables = DBMetaDataHandler.metaTables.get(table);
				if (metaTables != null)
				{
					for (DBMetaDataHandler.MetaTable metaTable : metaTables)
					{
						if (metaTable.actualTableName.equalsIgnoreCase(table))
						{
							if (metaTable.getMinDateInMillis() != null && metaTable.getMinDateInMillis() <= value && metaTable.getMaxDateInMillis() != null
									&& metaTable.getMaxDateInMillis() >= value)
							{
								return metaTable;
							}
						}
					}
				}
			}
		}
		return null;
	}

	public ArrayList<String> getMetaTableNames(String table, Long minDateInMillis, Long maxDateInMillis)
	{
		return getMetaTableNames(table, minDateInMillis, maxDateInMillis, null);
	}

	/**
	 * A null type accepts entries of any type; a non-null type needs an exact match on the entry's
	 * type.
	 */
	public synchronized ArrayList<String> getMetaTableNames(String table, Long minDateInMillis, Long maxDateInMillis, Long type)
	{
		ArrayList<String> result = new ArrayList<String>();
		// Clearing the field forces getMetaTables to rebuild the cache from the database on every
		// call to this method.
		metaTables = null;
		if (metaTables == null)
		{
			getMetaTables();
		}
		if (metaTables != null)
		{
			if (metaTables.containsKey(table))
			{
				ArrayList<MetaTable> metaTables = DBMetaDataHandler.metaTables.get(table);
				if (metaTables != null)
				{
					for (DBMetaDataHandler.MetaTable metaTable : metaTables)
					{
						if(type == null || (metaTable.type != null && metaTable.type.equals(type))) {
							if (metaTable.actualTableName.equalsIgnoreCase(table)
									&& ((minDateInMillis == null || minDateInMillis.equals(-1L)) || (maxDateInMillis == null || maxDateInMillis.equals(-1L))
											|| (metaTable.minDateInMillis != null && metaTable.maxDateInMillis != null && (((metaTable.minDateInMillis <= minDateInMillis && minDateInMillis <= metaTable.maxDateInMillis) || (metaTable.minDateInMillis <= maxDateInMillis && maxDateInMillis <= metaTable.maxDateInMillis))
											|| ((minDateInMillis <= metaTable.minDateInMillis && metaTable.minDateInMillis <= maxDateInMillis))
											|| (minDateInMillis <= metaTable.maxDateInMillis && metaTable.maxDateInMillis <= maxDateInMillis)))))
							{
								// Unlike getMetaTables, this returns only the archived table
								// names, not the MetaTable objects.
								result.add(metaTable.tableName);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the whole cache before querying, so if the query fails the cache is left empty
	 * rather than null, and callers will not retry the load on their own.
	 */
	public synchronized void getMetaTables()
	{
		try
		{
			metaTables = new Hashtable<String, ArrayList<MetaTable>>();
			// Only rows whose range has been filled in by updateArchivedTableRange (status 1) and
			// that are not marked deleted are cached.
			Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_STATUS"), 1L, QueryConstants.EQUAL));
			DataObject metaObject = CommonUtil.getPersistence().get(META_TABLE, criteria);
			if (!metaObject.isEmpty())
			{
				Iterator<Row> rows = metaObject.getRows(META_TABLE);
				while (rows.hasNext())
				{
					Row r = rows.next();
					addMetaTable((String) r.get("ARCHIVED_TABLE_NAME"), (String) r.get("ACTUAL_TABLE_NAME"), (Long) r.get("MIN_EVENT_TIME_IN_MILLIS"), (Long) r.get("MAX_EVENT_TIME_IN_MILLIS"),
							(Long) r.get("ARCHIVED_TYPE"));
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	public Long getTableInstance(String tableToArchive, Long tableVersion) throws Exception
	{
		return getTableInstance(tableToArchive, tableVersion, MetaTable.archive);
	}

	/**
	 * Reserves the next instance number for the source table and records it with status -1, which
	 * keeps it out of the cache until its range is set.
	 */
	public synchronized Long getTableInstance(String tableToArchive, Long tableVersion, Long type) throws Exception
	{
		Long instance = null;
		String actualTable = null;
		// The source table is the text before the first underscore. Example: "AuditLog_Mailbox"
		// gives "AuditLog", and a name with no underscore is used whole.
		if (tableToArchive.contains("_"))
		{
			actualTable = tableToArchive.substring(0, tableToArchive.indexOf("_"));
		}
		else
		{
			actualTable = tableToArchive;
		}
		if (tableVersion == null)
		{
			tableVersion = getTableVersion(actualTable);
		}

		Criteria criteria = new Criteria(Column.getColumn(META_TABLE, "ACTUAL_TABLE_NAME"), actualTable, QueryConstants.EQUAL, false);
		DataObject metaObject = CommonUtil.getPersistence().get(META_TABLE, criteria);
		if (!metaObject.isEmpty())
		{
			// Sorting on ARCHIVED_TABLE_ID selects the row whose instance id is incremented; if
			// that row has instance 3, the new archive is named tableToArchive + "_4".
			SortColumn sortColumn = new SortColumn(META_TABLE, "ARCHIVED_TABLE_ID", false);
			metaObject.sortRows(META_TABLE, new SortColumn[] { sortColumn });
			Row r = metaObject.getFirstRow(META_TABLE);
			instance = (Long) r.get("ARCHIVED_TABLE_INSTANCE_ID") + 1L;
		}
		else
		{
			instance = 1L;
		}

		DataObject archiveDO = CommonUtil.getPersistence().constructDataObject();
		Row metaRow = new Row(META_TABLE);
		metaRow.set("ACTUAL_TABLE_NAME", actualTable);
		metaRow.set("ARCHIVED_TABLE_NAME", tableToArchive + "_" + instance);
		metaRow.set("ARCHIVED_TABLE_INSTANCE_ID", instance);
		metaRow.set("ARCHIVED_TIME", new Timestamp(System.currentTimeMillis()));
		metaRow.set("ARCHIVED_TYPE", type);
		metaRow.set("ARCHIVED_TABLE_SCHEMA_VERSION", tableVersion);
		metaRow.set("ARCHIVED_TABLE_STATUS", -1l);

		archiveDO.addRow(metaRow);
		CommonUtil.getPersistence().add(archiveDO);

		return instance;
	}
	
	/**
	 * Returns the TABLE_SCHEMA_VERSION of the first matching policy row, or null when the table
	 * has no archive policy.
	 */
	private Long getTableVersion(String tableToArchive) throws DataAccessException {
       Long version = null;
       Criteria criteria = new Criteria(Column.getColumn("O365TableArchivePolicy", "TABLE_NAME"), tableToArchive, QueryConstants.EQUAL, false);
       DataObject metaObject = CommonUtil.getPersistence().get("O365TableArchivePolicy", criteria);
       if (!metaObject.isEmpty())
       {
          version = (Long) metaObject.getFirstRow("O365TableArchivePolicy").get("TABLE_SCHEMA_VERSION");
       }
       return version;
    }

	/**
	 * Returns true only when the metadata update and the cache add both finish; a null dateColumn
	 * or a missing metadata row returns false without querying.
	 */
	public boolean updateArchivedTableRange(String newTableName, String dateColumn)
	{
		boolean isSuccess = false;
		try {
		if(dateColumn != null) {
			DataObject archiveDO = CommonUtil.getPersistenceLite().get(META_TABLE, new Criteria(Column.getColumn(META_TABLE, "ARCHIVED_TABLE_NAME"), newTableName, QueryConstants.EQUAL));
		
			if(!archiveDO.isEmpty()) {

				Row metaRow = archiveDO.getFirstRow(META_TABLE);

				// A single aggregate query reads both the MIN and the MAX of the date column,
				// under the aliases used when reading the result.
				Column maxDate = Column.getColumn(newTableName, dateColumn).maximum();
				maxDate.setColumnAlias("MAX_VALUE");
				Column minCol = Column.getColumn(newTableName, dateColumn).minimum();
				minCol.setColumnAlias("MIN_VALUE");

				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(newTableName));
				selectQuery.addSelectColumn(maxDate);
				selectQuery.addSelectColumn(minCol);
				// Get the associated connection
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				Connection connection = null;
				DataSet dataset = null;

				try {
					connection = relationalAPI.getConnection();
					dataset = relationalAPI.executeQuery(selectQuery, connection);
					if (dataset.next()) {
						// An empty archived table gives null MIN and MAX, so the millis columns
						// are stored as null; range lookups then return it only when a query bound
						// is null or -1.
						metaRow.set("MIN_EVENT_TIME_IN_MILLIS", (dataset.getAsTimestamp("MIN_VALUE") != null ? ((Long) dataset.getAsTimestamp("MIN_VALUE").getTime()) : null));
						metaRow.set("MIN_EVENT_TIME", dataset.getValue("MIN_VALUE"));
						metaRow.set("MAX_EVENT_TIME_IN_MILLIS", (dataset.getAsTimestamp("MAX_VALUE") != null ? ((Long) dataset.getAsTimestamp("MAX_VALUE").getTime()) : null));
						metaRow.set("MAX_EVENT_TIME", dataset.getValue("MAX_VALUE"));
						metaRow.set("ARCHIVED_TABLE_STATUS", 1l);
					}
					// The row is written even when the query returned no row, leaving its status
					// unchanged.
					archiveDO.updateRow(metaRow);
					CommonUtil.getPersistence().update(archiveDO);

					// Adds the entry to the cache directly, so a cache already loaded by
					// getMetaTables sees the new archive without a reload.
					addMetaTable(newTableName, (String) metaRow.get("ACTUAL_TABLE_NAME"), (Long) metaRow.get("MIN_EVENT_TIME_IN_MILLIS"), (Long) metaRow.get("MAX_EVENT_TIME_IN_MILLIS"),
							(Long) metaRow.get("ARCHIVED_TYPE"));
					isSuccess = true;
				} catch (Exception e) {
					logger.log(Level.INFO, e.getMessage(), e);
				} finally {
					// Runs on both success and failure so the connection and dataset are released
					// either way.
					DBUtil.safeClose(connection, dataset);
				}

			}
		}
		}catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

		return isSuccess;
	}

	/**
	 * Unlike the cache lookups, this queries the database and keeps only tables wholly inside the
	 * window, with no filter on status or deletion. Example: window 100..300 keeps a table
	 * spanning 120..250 but skips one spanning 50..150.
	 */
	public ArrayList<String> getArchivedTables(String actualTable, Long startTime, Long endTime)
	{
		ArrayList<String> tables = new ArrayList<String>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("O365ArchivedTableDetails", "ACTUAL_TABLE_NAME"), actualTable, QueryConstants.EQUAL);
			if (startTime != null)
			{
				// 4: greater than or equal
				criteria = criteria.and(new Criteria(Column.getColumn("O365ArchivedTableDetails", "MIN_EVENT_TIME_IN_MILLIS"), startTime, 4));
			}
			if (endTime != null)
			{
				// 6: less than or equal
				criteria = criteria.and(new Criteria(Column.getColumn("O365ArchivedTableDetails", "MAX_EVENT_TIME_IN_MILLIS"), endTime, 6));
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ArchivedTableDetails", criteria);
			Iterator<Row> rows = dataObject.getRows("O365ArchivedTableDetails");
			while (rows.hasNext())
			{
				Row row = rows.next();
				tables.add((String) row.get("ARCHIVED_TABLE_NAME"));
			}
		} catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		// Returns whatever names were collected before any exception, which may be an empty list.
		return tables;
	}

	/**
	 * One cached archived table: its own name, its source table name, its inclusive event-time
	 * range in millis, and its type.
	 */
	public static class MetaTable
	{

		/**
		 * Type values stored in ARCHIVED_TYPE; the two-argument getTableInstance uses archive.
		 */
		public static Long restore = 2L;
		public static Long archive = 1L;
		public String tableName;
		protected String actualTableName;
		protected Long minDateInMillis;
		protected Long maxDateInMillis;
		protected Long type = null;

		private MetaTable(String tableName, String actualTableName, Long minDateInMillis, Long maxDateInMillis, Long type)
		{
			this.tableName = tableName;
			this.actualTableName = actualTableName;
			this.minDateInMillis = minDateInMillis;
			this.maxDateInMillis = maxDateInMillis;
			this.type = type;
		}

		public Long getType()
		{
			return type;
		}

		public String getActualTableName()
		{
			return actualTableName;
		}

		public Long getMaxDateInMillis()
		{
			return maxDateInMillis;
		}

		public Long getMinDateInMillis()
		{
			return minDateInMillis;
		}

		public String toString()
		{
			return "tableName = " + tableName + "\t" + "actualTableName = " + actualTableName + "\t" + "minDateInMillis = " + minDateInMillis + "\t" + "maxDateInMillis = " + maxDateInMillis + "\t"
					+ "type = " + type;
		}
	}

}
