package com.calvodex.o365.server.graphs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shapes report rows for the charts.
 */
public class GraphHandler {

	/**
	 * The rows ({"COLUMNS":[{COLUMN_NAME, COLUMN_DISPLAY_NAME, COLUMN_INDEX, COLUMN_DATA,
	 * UNFORMATED_COLUMN_DATA},..]}) as Highcharts data columns: one array per column, its display
	 * name first and then its values, the category column (categoryColumnName) first. With
	 * useUnformattedDates, date columns give their epoch milliseconds instead of the formatted text.
	 */
	public static JSONArray parseToHighchartsColumnsFormat(JSONArray rows, String categoryColumnName, boolean useUnformattedDates) {
		List<String> columnNames = new ArrayList<>();
		List<JSONArray> columns = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			// Entries that are not objects, or that have no COLUMNS, are skipped.
			JSONArray rowColumns = row != null ? row.optJSONArray("COLUMNS") : null;
			if (rowColumns == null) {
				continue;
			}
			for (int j = 0; j < rowColumns.length(); j++) {
				JSONObject column = rowColumns.getJSONObject(j);
				String name = column.optString("COLUMN_NAME");
				// Columns are matched by COLUMN_NAME across rows, in first-seen order. A column
				// absent from a row gets no value for that row.
				int index = columnNames.indexOf(name);
				if (index == -1) {
					columnNames.add(name);
					// Falls back to COLUMN_NAME when there is no display name.
					columns.add(new JSONArray().put(column.optString("COLUMN_DISPLAY_NAME", name)));
					index = columns.size() - 1;
				}
				Object value = column.opt("COLUMN_DATA");
				if (useUnformattedDates && column.has("UNFORMATED_COLUMN_DATA")) {
					Object date = column.get("UNFORMATED_COLUMN_DATA");
					// A Date becomes epoch milliseconds; any other value is passed through as it
					// is.
					value = date instanceof java.util.Date ? ((java.util.Date) date).getTime() : date;
				}
				columns.get(index).put(value);
			}
		}
		JSONArray result = new JSONArray();
		// For example, with columns A, B, C and category C, the result is C, A, B. A null or
		// unknown category keeps the first-seen order.
		int categoryIndex = categoryColumnName != null ? columnNames.indexOf(categoryColumnName) : -1;
		if (categoryIndex != -1) {
			result.put(columns.get(categoryIndex));
		}
		for (int i = 0; i < columns.size(); i++) {
			if (i != categoryIndex) {
				result.put(columns.get(i));
			}
		}
		return result;
	}
}
