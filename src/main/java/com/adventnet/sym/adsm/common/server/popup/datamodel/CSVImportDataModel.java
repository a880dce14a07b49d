/*
 * Carries CSV import data and table rows for a popup. toJSONObject wraps them with the unique
 * value and display column names, each under a COLUMN_NAME key, and a fixed isSingle of 2.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVImportDataModel implements DataModel {

	private JSONObject CSVImportData;
	private JSONArray tableData;
	/**
	 * Defaults that setUniqueColumnMap and setUniqueDisplayColumnMap can override before
	 * serialization.
	 */
	private String uniqueColumnMap = "objectSid";
	private String uniqueDisplayColumnMap = "name";
	
	public CSVImportDataModel(){
		CSVImportData = new JSONObject();
		tableData = new JSONArray();
	}
	
	@Override
	public JSONObject toJSONObject() {
		try {
			// A fresh object is built on each call; on JSONException an empty object is returned
			// rather than a partly filled one.
			JSONObject result = new JSONObject();
			result.put("CSVImportData", CSVImportData);
			result.put("tableData", tableData);
			// Each name is wrapped as {"COLUMN_NAME": name}, the same shape PopupSearchDataModel
			// reads from its unique column maps.
			result.put("uniqueColumnMap", new JSONObject().put("COLUMN_NAME", uniqueColumnMap));
			result.put("uniqueDisplayColumnMap", new JSONObject().put("COLUMN_NAME", uniqueDisplayColumnMap));
			result.put("isSingle", 2);
			return result;
		}
		catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
		
	}
	
	public JSONObject getCSVImportData() {
		return CSVImportData;
	}

	public void setCSVImportData(JSONObject CSVImportData) {
		this.CSVImportData = CSVImportData;
	}

	public JSONArray getTableData() {
		return tableData;
	}

	public void setTableData(JSONArray tableData) {
		this.tableData = tableData;
	}
	
	/**
	 * Returns a new empty object rather than null.
	 */
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return new JSONObject();
	}
	
	public void setUniqueColumnMap(String columnName)
	{
		this.uniqueColumnMap = columnName;
	}
	
	public void setUniqueDisplayColumnMap(String columnName)
	{
		this.uniqueDisplayColumnMap = columnName;
	}

}
