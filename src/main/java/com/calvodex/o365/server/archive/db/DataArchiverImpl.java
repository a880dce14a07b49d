/*
 * Splits oversized tables named by archive policy rows (ARCHIVE_TYPE 1) into separate archive
 * tables called <table>_<instance>. archivePreProcess takes the whole live table out of use: it
 * renames it, rebuilds its keys, indexes and UVH generators under the new name, and recreates an
 * empty table under the original name. archiveData instead moves the oldest rows, by the policy's
 * date column, out of a table in batches. Each batch is copied into a freshly created meta table
 * and then deleted from the source by primary key. Both paths skip their work while report data
 * collection or alert processing is running, and both raise the shared static isArchiveInProgress
 * flag while they work.
 */
package com.calvodex.o365.server.archive.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataArchiverImpl implements DataArchiver
{
	/**
	 * Lock object used only by archivePreProcess to test and set isArchiveInProgress as one step.
	 */
	private static final Object SYNC = new Object();
	public static boolean running = false;

	/**
	 * Raised by either archive path once it has decided to do work and lowered on each of its
	 * exits. isArchiveInProgress() reports it, and archiveData refuses to start while it is set.
	 */
	private static volatile boolean isArchiveInProgress = false;
	private static Logger logger = Logger.getLogger("O365Logger");
	private static volatile DataArchiverImpl instance = null;

	/**
	 * Lazy singleton with double-checked locking; because instance is volatile, a thread that
	 * passes the first null check sees a fully constructed object.
	 */
	public static DataArchiverImpl getInstance()
	{
		if(instance == null)
		{
			synchronized (DataArchiverImpl.class)
			{
				if(instance == null)
				{
					instance = new DataArchiverImpl();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the name tableToArchive_<instance> from the instance DBMetaDataHandler issues for the
	 * given type, for example X and 3 give X_3. It then creates a table there with a clone of X's
	 * definition in the same module. Returns null when no instance is issued; if cloning or
	 * creation throws, the error is logged and the already built name is still returned.
	 */
	public static String createEmptyMetaTable(String tableToArchive, Long type)
	{
		boolean tableCreated = false;
		String newTableName = null;
		try
		{
			TableDefinition orgTableDefinition = MetaDataUtil.getTableDefinitionByName(tableToArchive);
			String module = orgTableDefinition.getModuleName();

			Long tableInstance = DBMetaDataHandler.getInstance().getTableInstance(tableToArchive, null, type);

			if(tableInstance != null)
			{
				newTableName = tableToArchive + "_" + tableInstance;
				TableDefinition clonedTableDefinition = DBUtil.cloneTableDefiniton(tableToArchive, newTableName, orgTableDefinition);

				CommonUtil.getPersistenceLite().createTable(module, clonedTableDefinition);

				logger.log(Level.INFO, "Meta Table created:" + newTableName);
			}
		}
		catch (Exception exception)
		{
			logger.log(Level.INFO, exception.getMessage(), exception);
		}

		return newTableName;
	}

	/**
	 * Polls every 10 seconds until report data collection is idle, then claims the progress flag
	 * and renames every policy table whose filtered row count exceeds its threshold. Returns false
	 * only on an exception; a skipped run also returns true.
	 */
	@Override
	public boolean archivePreProcess(JSONObject props)
	{
		
		try {
			logger.log(Level.INFO, "Native Queue:"+ArchiveUtil.isArchiveSupportedReportsCollectingData());
			// The public wait flag is raised for the whole polling loop; if the sleep is
			// interrupted, the catch returns false with the flag still raised.
			ArchiveUtil.isArchiveWaitingForNativeQueue = true;
			while (ArchiveUtil.isArchiveSupportedReportsCollectingData()) {
				Thread.sleep(10000);
			}
			ArchiveUtil.isArchiveWaitingForNativeQueue = false;

			synchronized (SYNC) {
				if (!isArchiveInProgress) {
					isArchiveInProgress = true;
				} else {
					logger.info("Archive Already in db at ... " + System.currentTimeMillis());
					// Another archive already holds the flag, so this call does nothing and
					// reports success.
					return true;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error while process db archivePreProcess : ", e);
			return false;
		}
		// Collection may have restarted since the loop ended, or an alert may be running; the
		// claimed flag is released and the run is skipped.
		if(ArchiveUtil.isArchiveSupportedReportsCollectingData() || AlertListener.isAlertRunning)
		{
			synchronized (SYNC) {
				isArchiveInProgress = false;
			}
			return true;
		}
		else
		{
			try
			{
				DataObject archivePolicyDO = CommonUtil.getPersistenceLite().get("O365TableArchivePolicy", new Criteria(Column.getColumn("O365TableArchivePolicy", "ARCHIVE_TYPE"), Integer.valueOf(1), Criteria.EQUAL));

				if(!archivePolicyDO.isEmpty())
				{
					Iterator<Row> rows = archivePolicyDO.getRows("O365TableArchivePolicy");

					while (rows.hasNext())
					{
						Row r = rows.next();

						/* Getting archive policy */

						Criteria criteria = null;
						if(r.get("ARCHIVE_CRITERIA") != null)
						{
							// The stored criteria string is parsed into a Criteria; with none, the
							// whole table is counted.
							criteria = new Criteria((String) r.get("ARCHIVE_CRITERIA"), false);
						}

						String dateColumn = (String) r.get("DAYS_COLUMN");
						String tableToArchive = (String) r.get("TABLE_NAME");
						Long rowsThreshold = (Long) r.get("ROWS_THRESHOLD");
						Long tableVersion = (Long) r.get("TABLE_SCHEMA_VERSION");

						// Get the count of the table
						Long count = DBUtil.getCount(tableToArchive, criteria);
						logger.log(Level.INFO, tableToArchive + " count=" + count + " threshold=" + rowsThreshold);
						// Strictly greater, so a count equal to the threshold is left alone, e.g.
						// threshold 100000 with count 100001 triggers a rename. A null count or
						// threshold fails on unboxing and aborts the remaining policies through
						// the catch.
						if(count > rowsThreshold)
						{
							logger.log(Level.INFO, "Spliting table " + tableToArchive);
							// The returned name is ignored; failures inside are logged there, and
							// the loop moves on to the next policy.
							archiveDataByRename(tableToArchive, rowsThreshold, dateColumn, criteria, tableVersion);
						}
					}
				}
				else
				{
					logger.info("No Archive Policy to split tables..");
				}

			}
			catch (Exception e)
			{
				// On failure the flag is reset before false is returned.
				logger.log(Level.INFO, "Error while renaming tables while archive ", e);
				synchronized (SYNC) {
					isArchiveInProgress = false;
				}
				return false;
			}

			synchronized (SYNC) {
				isArchiveInProgress = false;
			}
			return true;
		}
	}



	/**
	 * Does work only when collection is idle, no archive is flagged and no alert runs; otherwise
	 * it returns true immediately. The flag is checked and set here without the SYNC lock.
	 */
	@Override
	public boolean archiveData(JSONObject props)
	{
		if(!ArchiveUtil.isArchiveSupportedReportsCollectingData() && !isArchiveInProgress && !AlertListener.isAlertRunning)
		{
			isArchiveInProgress = true;
			try
			{
				DataObject archivePolicyDO = CommonUtil.getPersistenceLite().get("O365TableArchivePolicy", new Criteria(Column.getColumn("O365TableArchivePolicy", "ARCHIVE_TYPE"), Integer.valueOf(1), Criteria.EQUAL));

				if(!archivePolicyDO.isEmpty())
				{
					Iterator<Row> rows = archivePolicyDO.getRows("O365TableArchivePolicy");

					while (rows.hasNext())
					{
						Row r = rows.next();

						/* Getting archive policy */

						Criteria criteria = null;
						if(r.get("ARCHIVE_CRITERIA") != null)
						{
							criteria = new Criteria((String) r.get("ARCHIVE_CRITERIA"), false);
						}

						String dateColumn = (String) r.get("DAYS_COLUMN");
						String tableToArchive = (String) r.get("TABLE_NAME");
						Long rowsThreshold = (Long) r.get("ROWS_THRESHOLD");

						ArrayList<String> metaTables = new ArrayList<String>();
						// optBoolean yields false for absent keys, so by default both the existing
						// archive meta tables and the live parent table are split, meta tables
						// first.
						if(props.optBoolean("IS_META_TABLES_ONLY"))
						{
							metaTables.addAll(DBMetaDataHandler.getInstance().getMetaTableNames(tableToArchive, null, null, DBMetaDataHandler.MetaTable.archive));
						}
						else if(props.optBoolean("IS_PARENT_TABLE_ONLY"))
						{
							metaTables.add(tableToArchive);
						}
						else
						{
							metaTables.addAll(DBMetaDataHandler.getInstance().getMetaTableNames(tableToArchive, null, null, DBMetaDataHandler.MetaTable.archive));
							metaTables.add(tableToArchive);
						}

						for (String metaTable : metaTables)
						{
							// Tables for which DBUtil.isMickeyTableMissing returns true are
							// skipped.
							if(!DBUtil.isMickeyTableMissing(metaTable))
							{
								// Get the count of the table
								Long count = DBUtil.getCount(metaTable, criteria);
								logger.log(Level.INFO, metaTable + " count=" + count);
								// The count is read once and the loop runs count/threshold − 1
								// times using integer division. For example, 350000 rows with
								// threshold 100000 gives 3, so two pulls run, each moving up to
								// 100000 rows. Fewer than twice the threshold means no pull, and a
								// zero threshold throws and returns false.
								for (long loop = count / rowsThreshold; loop > 1; loop--)
								{
									splitTableByPull(metaTable, rowsThreshold, dateColumn, criteria);
								}
							}
						}
					}
				}
				else
				{
					logger.log(Level.INFO, "No Archive Policy to split tables..");
				}
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, e.getMessage(), e);
				return false;
			}
			finally
			{
				// Clears the flag on both the success and the failure return.
				isArchiveInProgress = false;
			}

			return true;
		}
		else
		{
			return true;
		}

	}

	@Override
	public boolean isArchiveInProgress()
	{
		return isArchiveInProgress;
	}

	/**
	 * Synchronized on the singleton, so it never overlaps splitTableByPull. Each key step runs
	 * only if the previous one returned true; the first false stops the chain, leaving the table
	 * renamed with no empty replacement created here. The finally block then recreates the
	 * original table if it is missing.
	 */
	private synchronized String archiveDataByRename(String tableToArchive, Long rowsThreshold, String dateColumn, Criteria criteria, Long tableVersion)
	{
		// Rename the current table, rebuild its keys under the new name, then create a new empty table with the original name
		String newTableName = null;
		try
		{
			boolean tableArchived = false;
			TableDefinition orgTableDefinition = MetaDataUtil.getTableDefinitionByName(tableToArchive);
			String module = orgTableDefinition.getModuleName();

			Long tableInstance = DBMetaDataHandler.getInstance().getTableInstance(tableToArchive, tableVersion);

			if(tableInstance != null)
			{
				newTableName = tableToArchive + "_" + tableInstance;
				// The clone is taken from the original definition before the rename and is later
				// used to recreate the empty table.
				TableDefinition clonedTableDefinition = DBUtil.cloneTableDefiniton(tableToArchive, null, orgTableDefinition);

				logger.log(Level.INFO, tableToArchive + " table renamed to " + newTableName);

				 if( DBUtil.renameTable(tableToArchive, newTableName))
				 {
					 logger.log(Level.INFO, tableToArchive + " table renamed " + newTableName);

					// Drop and add FKs in new table
					List<ForeignKeyDefinition> fkList = orgTableDefinition.getForeignKeyList();
					if(DBUtil.dropForeignKeys(newTableName, orgTableDefinition.getForeignKeyList()))
					{
						logger.log(Level.INFO, "FK dropped");
						if(DBUtil.addForeignKeys(newTableName, fkList))
						{
							logger.log(Level.INFO, "Modified FK added");
							// Drop and add UKs in new table
							List<UniqueKeyDefinition> ukList = orgTableDefinition.getUniqueKeys();
							if(DBUtil.dropUniqueKeys(newTableName, orgTableDefinition.getUniqueKeys()))
							{
							logger.log(Level.INFO, "UK dropped");
								if(DBUtil.addUniqueKeys(newTableName, ukList))
								{
									logger.log(Level.INFO, "Modified UK added");
									//Drop and add indexes in new Table
									List<IndexDefinition> indexList = orgTableDefinition.getIndexes();
									if(DBUtil.dropIndexes(newTableName, orgTableDefinition.getIndexes()))
									{
										logger.log(Level.INFO, "Index dropped");
										if(DBUtil.addIndexes(newTableName, indexList))
										{
											logger.log(Level.INFO, "Modified index dropped");
											// Rename UVH generators in new table
											if(DBUtil.renameUVHGenerators(newTableName,orgTableDefinition.getColumnList()))
											{
												logger.log(Level.INFO, "Renamed UVH Generators");

												 // Rename PK
												PrimaryKeyDefinition pkDef = orgTableDefinition.getPrimaryKey();
												// The renamed table's primary key gets the name
												// <newTableName>_PK, e.g. X_3_PK.
												if(DBUtil.modifyPKName(newTableName, pkDef,pkDef.getName(),newTableName+"_PK"))
												{
													logger.log(Level.INFO, "PK Modified");
													logger.log(Level.INFO,orgTableDefinition.toString());
													logger.log(Level.INFO,clonedTableDefinition.toString());
													// Create the empty table under the original name
													 CommonUtil.getPersistenceLite().createTable(module, clonedTableDefinition);
													 logger.log(Level.INFO, newTableName + " created ");
													 // The result of recording the archived range is only
													 // logged; tableArchived is set whether or not it
													 // succeeded.
													 boolean metaUpdated = DBMetaDataHandler.getInstance().updateArchivedTableRange(newTableName, dateColumn);
													 tableArchived = true;
													 logger.log(Level.INFO, "meta updated:" + metaUpdated);
												}
											}
										}
									}
								}
							}
						}
					}
					else
					{
						 // The rename is reversed only when dropping foreign keys fails; later
						 // failures keep the new name.
						 logger.log(Level.INFO, newTableName + " table renamed "+ tableToArchive);
						 DBUtil.renameTable(newTableName, tableToArchive);
					}
				}
			 }
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			logger.log(Level.INFO, "Error occurred while archving " + tableToArchive + " to " + newTableName);
		}
		finally
		{
			try {
				// Runs even when no instance was issued, in which case newTableName is still null
				// here.
				DBUtil.validateTableKeys(newTableName);
				DBUtil.createTableIfMissing(tableToArchive);

			} catch (Exception exception) {
				logger.log(Level.INFO, exception.getMessage(), exception);
			}
		}
		// A non-null result means only that a name was chosen, not that every step succeeded.
		return newTableName;
	}


	private synchronized void splitTableByPull(String tableToArchive, Long rowsThreshold, String dateColumn, Criteria criteria) throws Exception
	{
		// Create new table, copy the oldest rows into it, then delete them from the source table
		String metaTable = createEmptyMetaTable(tableToArchive, DBMetaDataHandler.MetaTable.archive);
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableToArchive));
			List<String> tableColumns = MetaDataUtil.getTableDefinitionByName(tableToArchive).getColumnNames();

			for (String col : tableColumns)
			{
				// Every column is selected with an alias of the form table/column, in definition
				// order.
				selectQuery.addSelectColumn(Column.getColumn(tableToArchive, col, tableToArchive + "/" + col));
			}

			// Ascending sort on the date column followed by Range(1, threshold) selects the oldest
			// threshold rows, e.g. rows 1 to 100000.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableToArchive, dateColumn, tableToArchive + "/" + dateColumn), true));
			selectQuery.setRange(new Range(1, rowsThreshold.intValue()));

			// The insert uses the SQL produced by DBQuery with union turned off; selectSql is only
			// logged at fine level.
			DBQuery query = new DBQuery(selectQuery);
			query.setUnionQuery(false);
			
			String selectSql = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			
			logger.fine("selectQuery:" + selectSql);
			logger.fine("DbQuery:" + query.getSelectSQL(false));

			List<String> metaColumns = MetaDataUtil.getTableDefinitionByName(metaTable).getColumnNames();
			// The meta table was cloned from the same definition, so metaColumns line up with the
			// selected columns in INSERT INTO ... SELECT.
			String insertQuery = DBUtil.getQueryBuilder().insertIntoTable(metaTable, metaColumns, query.getSelectSQL(false));
			logger.info("Rows:" + insertQuery);

			int rows = DBUtil.executeQuery(insertQuery, true);
			logger.info("Rows:" + rows);

			boolean isSuccess = false;
			// Zero copied rows leaves isSuccess false, and the empty meta table is dropped below.
			if(rows > 0)
			{
				// Add range
				isSuccess = DBMetaDataHandler.getInstance().updateArchivedTableRange(metaTable, dateColumn);

				if(isSuccess)
				{
					SelectQuery pkQuery = new SelectQueryImpl(Table.getTable(metaTable));
					// Only a single-column primary key is handled
					if(MetaDataUtil.getTableDefinitionByName(metaTable).getPrimaryKey().getColumnList().size() == 1)
					{
						String pkCol = MetaDataUtil.getTableDefinitionByName(metaTable).getPrimaryKey().getColumnList().get(0);
						pkQuery.addSelectColumn(Column.getColumn(metaTable, pkCol));
						DerivedColumn pkColumn = new DerivedColumn("PK_COLUMN", pkQuery);
						// delete from tablename where pk in (select pk from metatable)

						DeleteQuery deleteQuery = new DeleteQueryImpl(tableToArchive);
						// The rows deleted from the source are those whose key appears in the meta
						// table, which are exactly the rows just copied.
						deleteQuery.setCriteria(new Criteria(Column.getColumn(tableToArchive, pkCol), pkColumn, Criteria.IN, false));

						String deleteQueryString = RelationalAPI.getInstance().getDeleteSQL(deleteQuery);
						int deleteRows = DBUtil.executeUpdateQuery(deleteQueryString);
						logger.info("Deleted Rows:" + deleteRows);

						// When the delete returns -99, the meta table and its entry are dropped,
						// so the copied rows remain only in the source table.
						if(deleteRows == -99)
						{
							// Drop meta entry and table
							DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
						}
					}
					else
					{
						// With a composite key nothing is deleted from the source; the copy is
						// discarded instead.
						DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
					}
				}
			}

			// Covers both a copy of zero rows and a failed range update.
			if(!isSuccess)
			{
				DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			// Any exception discards the new meta table and is swallowed, so archiveData's loop
			// carries on with its next pull.
			DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
		}
	}
}
