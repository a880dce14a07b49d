/*
 * Turns a changed persistence Row into one event row. Its operation index and original table name
 * pick the module through tableModuleMap, and the Publisher sequence createRow, addColumn,
 * addRowtoEvent records it. Each synced column is built by constructColumn, which names it by
 * MODULE_COLUMN_NAME and maps its current and original values. The one-argument addRow chooses
 * columns by operation, while the two-argument form publishes whatever operation the row carries
 * over a caller-given column list widened with the module's unique columns.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Turns persistence rows into event rows, translating table and column names to module names
 * through DBSyncModulesContainer.
 */
public class PublisherImpl extends Publisher {
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	/**
	 * Filled once when the class loads; a table missing from it gives a null module name.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	@Override
	public void addRow(Row row) throws Exception {
		// This overload only handles delete (3), which publishes just the unique columns that
		// identify the row, and add (1), which publishes every synced column; other operations add
		// nothing.
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		if (operation == 3) {
			createRow(moduleName, operation);
			List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
			for (String uniqueColumn : uniqueColumns) {
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, uniqueColumn);
				// Unique columns with no sync details for this table are left out of the row.
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);
					addColumn(column.getString("NAME"), column.getString("VALUE"),column.getString("ORIGINAL_VALUE"));
				}
			}
			addRowtoEvent();
		} else if (operation == 1) {
			List<String> columnList = row.getColumns();
			createRow(moduleName, operation);
			for (Object columnName : columnList) {
				JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName,columnName.toString());
				if (columnSyncDetails != null) {
					JSONObject column = constructColumn(row, columnSyncDetails);
					// optString with a null default turns the JSONObject.NULL placeholders back
					// into Java null, which addColumn then stores as a missing key.
					addColumn(column.getString("NAME"), column.optString("VALUE", null),column.optString("ORIGINAL_VALUE", null));
				}
			}
			addRowtoEvent();
		}
	}

	@Override
	public void addRow(Row row, List<String> columnList) throws Exception {
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		// The unique columns must travel with the row, because the executor finds the existing
		// record for an update by their ORIGINAL_VALUE.
		List<String> uniqueColumns = DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName);
		for (String uniqueColumn : uniqueColumns) {
			if (!columnList.contains(uniqueColumn)) {
				// The caller's list is changed in place, and columns already present are not added
				// twice: [NAME] with unique [ID] becomes [NAME, ID].
				columnList.add(uniqueColumn);
			}
		}
		createRow(moduleName, operation);
		for (String columnName : columnList) {
			JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(
					tableName, columnName);
			if (columnSyncDetails != null) {
				JSONObject column = constructColumn(row, columnSyncDetails);
				addColumn(column.getString("NAME"),
						column.optString("VALUE", null),
						column.optString("ORIGINAL_VALUE", null));
			}
		}
		addRowtoEvent();
	}

	/**
	 * The current and original values go through the same getColumnValue mapping. Null values are
	 * stored as JSONObject.NULL so that the NAME, VALUE and ORIGINAL_VALUE keys are always
	 * present.
	 */
	private JSONObject constructColumn(Row row, JSONObject columnSyncDetails)
			throws Exception {
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue = row.getOriginalValue(columnSyncDetails
				.getString("COLUMN_NAME"));

		if (columnSyncDetails != null) {
			value = row.get(columnSyncDetails
					.getString("COLUMN_NAME"));
			String stringValue = (value == null) ? null : value.toString();
			// The value is stringified before mapping, so getColumnValue receives a String or null
			// here.
			value = DBSyncModulesContainer.getColumnValue(
					row.getOriginalTableName(), columnSyncDetails
							.getString("COLUMN_NAME"),
					stringValue, columnSyncDetails);
			stringValue = (originalValue == null) ? null : originalValue
					.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(
					row.getOriginalTableName(), columnSyncDetails
							.getString("COLUMN_NAME"),
					stringValue, columnSyncDetails);
		}

		// The module-side name is what the receiving side uses to look up sync details and unique
		// columns.
		result.put("NAME",
				columnSyncDetails.getString("MODULE_COLUMN_NAME"));
		if (value != null) {
			result.put("VALUE", value.toString());
		} else {
			result.put("VALUE", JSONObject.NULL);
		}

		if (originalValue != null) {
			result.put("ORIGINAL_VALUE", originalValue.toString());
		} else {
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		}


		return result;
	}

}
