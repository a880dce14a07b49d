package com.calvodex.rmp.gsuite.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The objects a backup run still has to back up (such as the ids of the mails found while listing
 * a mailbox), kept in RMPGSuiteBackupTemp so that a large mailbox need not be held in memory. Rows
 * are buffered and written in batches of BATCH_SIZE; each row holds the run, the user or team drive
 * (USER_UNIQUE_ID), the object's id (OBJ_ID), its kind (OBJ_TYPE, the service: 0 mail, 1 contacts,
 * 2 calendar, 3 drive) and its state (OBJ_STATUS, 0 to be backed up).
 */
public class GBackupTempTableDumper
{
	private static final String TABLE = "RMPGSuiteBackupTemp";
	/**
	 * For example, 1200 added rows are written as two batches of 500 on the 500th and 1000th add.
	 * The last 200 wait for flush().
	 */
	private static final int BATCH_SIZE = 500;

	private final long backupIdentifier;
	private final List<Row> pendingRows = new ArrayList<>();

	public GBackupTempTableDumper(long backupIdentifier)
	{
		this.backupIdentifier = backupIdentifier;
	}

	/** Buffers a row; a full buffer is written. */
	public synchronized void addRow(long userUniqueId, String objId, int objType, int objStatus)
	{
		Row row = new Row(TABLE);
		row.set("BACKUP_IDENTIFIER", backupIdentifier);
		row.set("USER_UNIQUE_ID", userUniqueId);
		row.set("OBJ_ID", objId);
		row.set("OBJ_TYPE", objType);
		row.set("OBJ_STATUS", objStatus);
		pendingRows.add(row);
		// Rows reach the table only on flush. Call flush() before getCount or getRows, or the
		// buffered rows are not seen.
		if (pendingRows.size() >= BATCH_SIZE)
		{
			flush();
		}
	}

	/** Writes the buffered rows. */
	public synchronized void flush()
	{
		if (pendingRows.isEmpty())
		{
			return;
		}
		try
		{
			DataObject dataObject = new WritableDataObject();
			for (Row row : pendingRows)
			{
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().add(dataObject);
			// The buffer is cleared only after a successful write. On failure the rows stay, and
			// since the buffer is still full, every later addRow tries the write again. The
			// failure reaches the caller unchecked.
			pendingRows.clear();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			throw new IllegalStateException(e);
		}
	}

	/** Number of written rows of the user with the kind and state. */
	public int getCount(long userUniqueId, int objType, int objStatus) throws Exception
	{
		// Loads every matching row just to count it.
		return CommonUtil.getPersistence().get(TABLE, getCriteria(userUniqueId, objType, objStatus)).size(TABLE);
	}

	/**
	 * Written rows of the user with the kind and state, from the row from (1-based), at most size;
	 * additionalCriteria narrows them and sortColumn orders them (by the order of writing when null).
	 */
	public Iterator<Row> getRows(long userUniqueId, int objType, int objStatus, int from, int size, Criteria additionalCriteria, SortColumn sortColumn) throws Exception
	{
		Criteria criteria = getCriteria(userUniqueId, objType, objStatus);
		if (additionalCriteria != null)
		{
			criteria = criteria.and(additionalCriteria);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
		query.addSelectColumn(Column.getColumn(TABLE, "*"));
		query.setCriteria(criteria);
		// UNIQUE_ID ascending gives the order of writing.
		query.addSortColumn(sortColumn != null ? sortColumn : new SortColumn(TABLE, "UNIQUE_ID", true));
		// from is 1-based: from 501, size 500 gives rows 501 to 1000.
		query.setRange(new Range(from, size));
		@SuppressWarnings("unchecked")
		Iterator<Row> rows = CommonUtil.getPersistence().get(query).getRows(TABLE);
		return rows;
	}

	private Criteria getCriteria(long userUniqueId, int objType, int objStatus)
	{
		// Every read is bound to this run's identifier, so runs never see each other's rows.
		return new Criteria(Column.getColumn(TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TABLE, "USER_UNIQUE_ID"), userUniqueId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn(TABLE, "OBJ_TYPE"), objType, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn(TABLE, "OBJ_STATUS"), objStatus, QueryConstants.EQUAL));
	}
}
