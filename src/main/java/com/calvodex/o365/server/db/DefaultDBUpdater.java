/*
 * Writes batches of table rows through the persistence layer in three ways: a keyed batch merged
 * with stored rows, a collection inserted as new rows, and a single row upserted by primary key.
 * The keyed batch loads matching stored rows and updates them in place. It can also delete stored
 * duplicates found by hash, then inserts the leftover rows. Each row's change notifiers can veto
 * column updates, row updates and inserts. In every path, a value equal to DBTable.EMPTY means the
 * column is left untouched. compareRow decides whether a stored row and a new row hold the same
 * data for the duplicate check.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultDBUpdater implements DBTableUpdater {

	private static Logger logger = Logger.getLogger("O365Logger");

	@SuppressWarnings("unchecked")
	@Override
	public void addOrUpdate(DBTable t, Hashtable<Object, DBTable.DBTableRow> rowsMap)  {
		try {
			Set<Object> pks = rowsMap.keySet();
			String tableName = t.getTableName();
			Hashtable<String, Integer> schema = t.getSchema();
			Criteria c = null;

			boolean duplicateHandlingRequired = AbstractListener.duplicateHandlingRequired(t);
			JSONObject o = null;
			if (duplicateHandlingRequired) {
				// The returned object carries MATCHING_CRITERIA, OLD_HASH_VS_NEW_HASH and
				// optionally COLUMNS_TO_COMPARE, all read further down.
				o = ReportHandler.duplicateHandling(rowsMap, t);
				c = (Criteria) o.get("MATCHING_CRITERIA");
			}
			// Stored rows are fetched if they match the duplicate criteria or carry one of the
			// incoming keys; the table's default criteria, when present, then narrows both.
			c = com.calvodex.o365.server.db.DBUtil.orCriteria(c, new Criteria(Column.getColumn(t.getTableName(), t.getPkColumn()), pks.toArray(), 8));
			Criteria defaultCriteria = t.getDefaultCriteria();
			if (defaultCriteria != null) {
				c = c.and(defaultCriteria);
			}
			
			DataObject oldDo = CommonUtil.getPersistenceLite().get(t.getTableName(), c);

			Iterator<Row> rowIterator = oldDo.getRows(t.getTableName());
			Row r, cloneRow;
			String pk;
			Object pkValue;
			int i;
			Object[] row;
			pk = t.getPkColumn();
			List<Object> hashIdsToBeDeleted = new ArrayList<>();
			while (rowIterator.hasNext()) {
				boolean skip = false; 
				r = rowIterator.next();
				cloneRow = (Row) r.clone();
				pkValue = r.get(pk);
				if (duplicateHandlingRequired) {
					String handlingName = (String) t.getProperty("HANDLING");
					switch (handlingName) {
						case "DUPLICATE_HASH_EAA":						
						case "DUPLICATE_HASH":
							String hash = pkValue.toString();
							JSONObject oldHashVsNewHash = o.getJSONObject("OLD_HASH_VS_NEW_HASH");
							JSONArray columnsToCompare = o.optJSONArray("COLUMNS_TO_COMPARE");
							// The mapped value is a comma-separated list of new hashes. The old
							// row is queued for deletion once for each new hash that compares
							// equal, or once for each new hash when no comparison columns are
							// given.
							if (oldHashVsNewHash.has(hash)) {
								String matchingNewHash = oldHashVsNewHash.get(hash).toString();
								for (String h : matchingNewHash.split(",")) {
									if (columnsToCompare == null || compareRow(cloneRow, rowsMap.get(h).getValues(), columnsToCompare, schema, tableName)) {
										hashIdsToBeDeleted.add(pkValue);
									}
									else {
										logger.log(Level.WARNING, "Compare failed -> " + hash + " " + h);
									}
								}
								// old hash rows are not updated; matching ones are deleted below
								continue;
							}
						break;
					}
				}
				// The stored row's key selects the incoming row, whose non-EMPTY values overwrite
				// the stored columns one by one.
				DBTable.DBTableRow dbTableRow = rowsMap.get(pkValue);
				row = dbTableRow.getValues();
				for (String s : schema.keySet()) {
					i = schema.get(s);
					if (DBTable.EMPTY == row[i]) {
						continue;
					}
					if (dbTableRow.getNotifiers() != null) {
						for (DBChangeNotifier notifier : dbTableRow.getNotifiers()) {
							if (notifier.notifyUpdateColumn()) {
								// skip starts false and is OR-ed, so any notifier returning
								// true vetoes the update.
								skip |= notifier.columnUpdate(tableName, s, r, r.get(s), row[i]);
							}
						}
					}
					// Once vetoed, the remaining columns are not copied, and the row is neither
					// passed to row notifiers nor saved.
					if (skip) {
						break;
					}
					r.set(s, row[i]);
				}
				if (!skip && dbTableRow.getNotifiers() != null) {
					for(DBChangeNotifier notifier : dbTableRow.getNotifiers()) {
						if (notifier.notifyUpdateRow()) {
							// Row notifiers see the pre-change clone alongside the modified row,
							// and they can still veto the save.
							skip |= notifier.rowUpdate(t, cloneRow, r, row);
						}
					}
				}
				if (!skip) {
					oldDo.updateRow(r);
				}
				// Removed even when vetoed, so a matched key is never re-inserted by the add loop
				// below.
				rowsMap.remove(pkValue);
			}
			if (hashIdsToBeDeleted.size() > 0) {
				logger.info("Hash deleted -> " + hashIdsToBeDeleted);
				// Duplicates are deleted in their own call, before the single update of oldDo at
				// the end.
				CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(tableName, pk), hashIdsToBeDeleted.toArray(), 8));
			}
			Collection<DBTable.DBTableRow> rows = rowsMap.values();

			Enumeration enu = rowsMap.keys();
			Object key;
			DBTable.DBTableRow dbTableRow;
			// The remaining keys are unmatched incoming rows and the new hashes that replaced old
			// ones. Each becomes a new row holding only its non-EMPTY columns, unless a notifier
			// vetoes the insert.
			while (enu.hasMoreElements()) {
				key = enu.nextElement();
				dbTableRow = rowsMap.get(key);
				row = dbTableRow.getValues();
				r = new Row(t.getTableName());
				for (String s : schema.keySet()) {
					i = schema.get(s);
					if (DBTable.EMPTY != row[i]) {
						r.set(s, row[i]);
					}
				}
				boolean skip = false;
				if (dbTableRow.getNotifiers() != null) {
					for (DBChangeNotifier notifier : dbTableRow.getNotifiers()) {
						if (notifier.notifyAddRow()) {
							skip |= notifier.rowAdd(tableName, r);
						}
					}
				}
				if (!skip) {
					oldDo.addRow(r);
				}
			}
			logger.log(Level.FINE, "UPDATING:"+rowsMap.size());
			// One update call persists the in-place changes and the additions together.
			CommonUtil.getPersistenceLite().update(oldDo);
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Error while updating data DefaultDBUpdater : " + t.getTableName(), e);
		}
	}

	@Override
	public void addOrUpdate(DBTable t, Collection<DBTable.DBTableRow> rows)  {
		try {
			DataObject dObj = new WritableDataObject();
			String tableName = t.getTableName();
			String pkColumn = t.getPkColumn(true);
			Hashtable<String, Integer> schema = t.getSchema();
			for (DBTable.DBTableRow row : rows) {
				Row r = new Row(tableName);
				Object values[] = row.getValues();
				for(String colName : schema.keySet()) {
					if (colName.equals(pkColumn)) {
						continue;
					}
					int index = schema.get(colName);
					if (values[index] == DBTable.EMPTY) {
						continue;
					}
					r.set(colName, values[index]);
				}
				dObj.addRow(r);
			}
			CommonUtil.getPersistenceLite().update(dObj);
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Error while updating data : " + t.getTableName(), e);
		}
	}

	@Override
	public Object addOrUpdate(DBTable t, DBTable.DBTableRow row) {
		Object resultPk = null;
		try {

			String tableName = t.getTableName();
			String pkColumn = t.getPkColumn();
			DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName,
					new Criteria(Column.getColumn(tableName, pkColumn), row.pk, 0));
			Row updateRow;
			if(!dataObject.isEmpty()) {
				updateRow = dataObject.getFirstRow(tableName);
			}
			else {
				updateRow = new Row(tableName);
			}
			Hashtable<String,Integer> schema = t.getSchema();
			Object[] values =  row.getValues();

			for (String column : schema.keySet()) {
				int i = schema.get(column);
				if (values[i] != DBTable.EMPTY)
					updateRow.set(column, values[i]);
			}
				if (dataObject.isEmpty()) {
					dataObject.addRow(updateRow);
				} else {					
					dataObject.updateRow(updateRow);
				}
				// The key is read after the values are copied, so it reflects the incoming key
				// value when one was given; null is returned if anything throws.
				resultPk = updateRow.get(pkColumn);
				dataObject.updateRow(updateRow);
			CommonUtil.getPersistenceLite().update(dataObject);
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Error while addOrUpdate in defaultDBupdate : ",e);
		}
		return resultPk;

	}



	/**
	 * Returns true when both rows agree on every listed column; for the mail trace table, a match
	 * on trace id and recipient returns true before the columns are checked.
	 */
	public static boolean compareRow(Row oldRow, Object[] newRow, JSONArray columns, Hashtable<String, Integer> schema, String tableName) {
		if ("o365mailtrace".equalsIgnoreCase(tableName)) {
			String objectId = oldRow.get("OBJECT_ID").toString();
			String messageTraceId = newRow[schema.get("MESSAGE_TRACE_ID")].toString();
			String recipientOld = oldRow.get("RECIPIENT").toString();
			String recipientNew = newRow[schema.get("RECIPIENT")].toString();
			if (objectId.equalsIgnoreCase(messageTraceId) && recipientOld.equals(recipientNew)) {
				logger.info("duplicate by MessageTraceId and Recipient");
				return true;
			}
		}
		for (int i = 0; i < columns.length(); i++) {
			String col = columns.getString(i);
			Object oldVal = oldRow.get(col);
			Object newVal = newRow[schema.get(col)];
			// A column differs only when a side with real content disagrees with the other: old ""
			// against EMPTY passes, while old "a" against new "b", or old null against new "b",
			// fails.
			if ((oldVal != null && oldVal.toString().length() != 0 && !oldVal.equals(newVal)) 
					|| (newVal != null && newVal != DBTable.EMPTY && newVal.toString().length() != 0 && !newVal.equals(oldVal))) {
				return false;
			}
		}
		return true;
	}

}
