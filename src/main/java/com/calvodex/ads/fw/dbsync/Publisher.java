/*
 * Builds one outgoing sync event at a time. createRow starts a row, and creates the event with
 * PRODUCT_ID and an empty ROWS when none is pending. addColumn appends columns to that row, and
 * addRowtoEvent appends the row to the event. getEventToPublish hands the event over and clears
 * it, so the next createRow starts a fresh event.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Publisher {
	private JSONObject event;

	private static Long productId = CommonUtil
			.getProductId(CommonUtil.getProductName());

	private JSONObject currentRow;

	public abstract void addRow(Row row) throws Exception;

	public abstract void addRow(Row row, List<String> columnList)
			throws Exception;

	public final JSONObject getEventToPublish() {
		JSONObject result = event;
		this.event = null;
		return result;
	}

	/**
	 * The number of rows in the pending event; 0 when there is none.
	 */
	public final int getEventRowCount() {
		if (this.event == null) {
			return 0;
		}
		JSONArray rows = this.event.optJSONArray("ROWS");
		return rows == null ? 0 : rows.length();
	}

	private final void createEvent() throws Exception {
		event = new JSONObject();
		event.put("PRODUCT_ID", productId);
		JSONArray rows = new JSONArray();
		event.put("ROWS", rows);
	}

	public final void createRow(String moduleName, int operation)
			throws Exception {
		if (this.event == null) {
			createEvent();
		}
		this.currentRow = new JSONObject();
		this.currentRow.put("MODULE_NAME", moduleName);
		this.currentRow.put("OPERATION", operation);
		this.currentRow.put("COLUMNS", new JSONArray());
	}

	/**
	 * org.json drops a key put with a null value, so a null value or originalValue leaves that key
	 * out of the column. Calling this before the first createRow throws a NullPointerException.
	 */
	public final void addColumn(String columnName, String value,
			String originalValue) throws Exception {
		JSONObject column = new JSONObject();
		column.put("NAME", columnName);
		column.put("VALUE", value);
		column.put("ORIGINAL_VALUE", originalValue);
		this.currentRow.accumulate("COLUMNS", column);
	}

	public final void addRowtoEvent() throws Exception {
		event.accumulate("ROWS", currentRow);
	}
}
