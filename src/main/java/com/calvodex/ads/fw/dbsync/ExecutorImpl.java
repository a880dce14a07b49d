/*
 * Applies one sync row to the local database through the persistence layer, chosen by OPERATION: 3
 * deletes, 1 adds, 2 updates, and other values do nothing. Each builder maps the row's JSON column
 * names to table columns through DBSyncModulesContainer sync details and converts values with
 * getColumnValueForExecutor, skipping columns that have no details. The module-to-table map is
 * read once, when the class loads. An update first reads the existing record by its unique
 * columns, then writes the changed record back.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutorImpl implements Executor {
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * A module missing from this map makes canExecute(String) false, and the builders receive a
	 * null table name for it.
	 */
	private static Map<String, String> moduleTableMap = DBSyncModulesContainer.getModuleTableMap();

	/**
	 * Always returns true, so this public check never holds a row back; the module-level check is
	 * the protected overload.
	 */
	public boolean canExecute(JSONObject row) {
		return true;
	}

	/**
	 * False when DB sync is turned off for the module (IS_DB_SYNC_ENABLED) or the module has no
	 * local table; errors leave it true.
	 */
	protected boolean canExecute(String moduleName) {
		boolean canExecute = true;
		try {
			JSONObject moduleDetails = com.calvodex.ads.fw.util.FeatureUtil.getDBSyncModuleDetails(moduleName);
			if (moduleDetails.has("IS_DB_SYNC_ENABLED")) {
				canExecute = moduleDetails.getBoolean("IS_DB_SYNC_ENABLED");
			}
			// Checked after the flag, so a missing table makes the result false even when sync is
			// enabled.
			if (!moduleTableMap.containsKey(moduleName)) {
				canExecute = false;
				out.log(Level.INFO, "Module {0} not available locally, so skipping execution", moduleName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canExecute;
	}

	/**
	 * Returns Success unless an exception occurs; in that case the exception's message, or its
	 * toString, is returned and logged. A null row, an OPERATION other than 1, 2 or 3, or a delete
	 * whose criteria is null also yields Success without any write. Writes go through the bean
	 * named DBSyncPersistence, while getDataObject reads through the one named Persistence.
	 */
	public String execute(JSONObject jsonRow) {
		String result = "Success";
		try {
			if (jsonRow != null) {
				int operation = jsonRow.getInt("OPERATION");
				Persistence p = (Persistence) BeanUtil.lookup("DBSyncPersistence");
				if (operation == 3) {
					Criteria criteria = constructCriteria(jsonRow);
					if (criteria != null) {
						p.delete(criteria);
					}
				} else if(operation == 1){
					Row row = constructRow(jsonRow);
					if (row != null) {
						DataObject dataObject = new WritableDataObject();
						dataObject.addRow(row);
						p.add(dataObject);
					}
				}else if(operation == 2){
					DataObject dataObject = constructDataObject(jsonRow);
					if (dataObject != null) {
						p.update(dataObject);
					}
				}	
			}
		} catch (Exception e) {
			result = (e.getMessage() != null) ? e.getMessage() : e.toString();
			out.log(Level.INFO, "Unable to Execute Row : " + jsonRow+"Reason : "+result);
		}

		return result;
	}

	/**
	 * A delete matches on every column that has sync details, not just the unique ones, ANDed
	 * together with comparator 0 on the new VALUE. If no column has details, the result is null
	 * and execute deletes nothing.
	 */
	private Criteria constructCriteria(JSONObject jsonRow) throws Exception {
		Criteria result = null;
		if (jsonRow != null) {
			String moduleName = jsonRow.getString("MODULE_NAME");
			String tableName = moduleTableMap.get(moduleName);
			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
			for (int i = 0; i < jsonColumns.length(); i++) {
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);
				String columnName = jsonColumn.getString("NAME");
				String columnValue = jsonColumn.optString("VALUE", null);
				JSONObject columnSyncDetails = DBSyncModulesContainer
						.getColumnSyncDetailsForModule(moduleName, columnName);
				if (columnSyncDetails != null) {
					String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName,
							columnSyncDetails.getString("COLUMN_NAME"), columnValue, columnSyncDetails);
					Criteria criteria = new Criteria(new Column(tableName, columnSyncDetails
							.getString("COLUMN_NAME")), value, 0);
					if (result == null) {
						result = criteria;
					} else {
						result = result.and(criteria);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Columns without details, or whose converted value is null or empty, are left unset; the rest
	 * are converted to the column's declared type.
	 */
	private Row constructRow(JSONObject jsonRow) throws Exception {
		Row row = null;
		if (jsonRow != null) {
			String moduleName = jsonRow.getString("MODULE_NAME");
			String tableName = moduleTableMap.get(moduleName);
			JSONArray jsonColumns = jsonRow.getJSONArray("COLUMNS");
			row = new Row(tableName);
			for (int i = 0; i < jsonColumns.length(); i++) {
				JSONObject jsonColumn = jsonColumns.getJSONObject(i);
				String columnName = jsonColumn.getString("NAME");
				String columnValue = jsonColumn.optString("VALUE", null);
				JSONObject columnSyncDetails = DBSyncModulesContainer
						.getColumnSyncDetailsForModule(moduleName, columnName);
				if (columnSyncDetails != null) {
					String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName,
							columnSyncDetails.getString("COLUMN_NAME"), columnValue, columnSyncDetails);
					if (value != null && !value.isEmpty()) {
						row.set(columnSyncDetails.getString("COLUMN_NAME"), MetaDataUtil.convert(value,
								row.getColumnType(columnSyncDetails.getString("COLUMN_NAME"))));
					}
				}
			}
		}
		return row;
	}
	
	/**
	 * Unique columns are matched on ORIGINAL_VALUE, so the record is still found when an update
	 * changes a unique column itself. Every column with details is then written with its new
	 * VALUE, nulls included. If no record matches, the empty DataObject is returned and is still
	 * passed to update. Any failure is rethrown as a RuntimeException, whose message execute
	 * returns.
	 */
	private DataObject constructDataObject(JSONObject jsonRow) {
		DataObject result = null;
		try {
			String moduleName = jsonRow.getString("MODULE_NAME");
			String tableName = moduleTableMap.get(moduleName);
			List<String> uniqueColumnList = DBSyncModulesContainer.getUniqueModuleColumnsForModule(moduleName);
			Map<String, String> uniqueColumnValueMap = new HashMap<String, String>();
			Map<String, String> columnValueMap = new HashMap<String, String>();
			Map<String, String> updatableColumnValueMap = new HashMap<String, String>();
			JSONArray columnArray = jsonRow.getJSONArray("COLUMNS");
			for (int i = 0; i < columnArray.length(); i++) {
				JSONObject jsonColumn = columnArray.getJSONObject(i);
				String columnName = jsonColumn.getString("NAME");
				String columnValue = jsonColumn.optString("VALUE", null);
				// A publisher leaves out a null VALUE or ORIGINAL_VALUE, so a missing key reads as null.
				String originalValue = jsonColumn.optString("ORIGINAL_VALUE", null);
				// uniqueColumnList holds JSON column names, but the lookup map is keyed by the
				// table column name taken from the sync details.
				if (uniqueColumnList.contains(columnName)) {
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName,
							columnName);
					if (columnSyncDetails != null) {
						String value = DBSyncModulesContainer.getColumnValueForExecutor(tableName,
								columnSyncDetails.getString("COLUMN_NAME"), originalValue,
								columnSyncDetails);
						uniqueColumnValueMap.put(columnSyncDetails.getString("COLUMN_NAME"), value);
					}
				}
				// A column name repeated in COLUMNS keeps only its last VALUE.
				columnValueMap.put(columnName, columnValue);
			}

			result = getDataObject(tableName, uniqueColumnValueMap);
			Iterator<String> iterator = columnValueMap.keySet().iterator();
			while (iterator.hasNext()) {
				String columnName = iterator.next();
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetailsForModule(moduleName,
						columnName);
				String value = columnValueMap.get(columnName);;
				if (columnSyncDetails != null) {
					value = DBSyncModulesContainer.getColumnValueForExecutor(tableName,
							columnSyncDetails.getString("COLUMN_NAME"), value,
							columnSyncDetails);
					updatableColumnValueMap.put(columnSyncDetails.getString("COLUMN_NAME"), value);
				}
			}
			if (result.isEmpty() == false) {
				// Only the first matching row is changed, even when several rows match the unique
				// values.
				Row row = result.getFirstRow(tableName);
				iterator = updatableColumnValueMap.keySet().iterator();
				while (iterator.hasNext()) {
					String columnName = iterator.next();
					row.set(columnName,
							MetaDataUtil.convert(updatableColumnValueMap.get(columnName), row.getColumnType(columnName)));
				}
				result.updateRow(row);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException((ex.getMessage() != null) ? ex.getMessage() : ex.toString(), ex);
		}
		return result;
	}

	/**
	 * ANDs one comparator-0 criterion per map entry, in HashMap order. With an empty map, the
	 * criteria passed to get stays null.
	 */
	private DataObject getDataObject(String tableName, Map<String, String> condition) throws Exception {
		DataObject result = null;
		Persistence p = (Persistence) BeanUtil.lookup("Persistence");
		Criteria criteria = null;
		Set<String> keySet = condition.keySet();
		for (String columnName : keySet) {
			if (criteria == null) {
				criteria = new Criteria(new Column(tableName, columnName), condition.get(columnName), 0);
			} else {
				criteria = criteria.and(new Column(tableName, columnName), condition.get(columnName), 0);
			}
		}
		result = p.get(tableName, criteria);
		return result;
	}
}
