/*
 * Holds search results for a popup table as rows of VALUE/LABEL maps, along with the column list,
 * the selection mode and the unique column maps, and serializes them for the client. Results
 * arrive either as a prebuilt list or from a DataObject table. In the second case each row's value
 * and label columns are named by the COLUMN_NAME entries of uniqueColumnMap and
 * uniqueDisplayColumnMap, so those maps must be set before setSearchDataWithDO.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PopupSearchDataModel extends PopupTableDataModel  {

	private List searchViewData;
	private ArrayList columns;
	private int totalResultCount;
	private HashMap uniqueColumnMap;
	private HashMap uniqueDisplayColumnMap;
	private HashMap imageColumnMap;
	private Integer isSingle;
	private Hashtable status = null;
	private JSONObject additionalInfoObj = new JSONObject();
	private ArrayList<String> additionalInfoColName = new ArrayList<String>();
	private String emptyDataText =  null;

	public PopupSearchDataModel() {
		this.columns = new ArrayList();
		this.totalResultCount = 0;
		this.uniqueColumnMap = new HashMap();
		this.uniqueDisplayColumnMap = new HashMap();
		this.imageColumnMap = new HashMap();
		// The selection mode starts at 1 until setIsSingleOrMultiple changes it.
		this.isSingle = 1;
	}

	/**
	 * tableData comes from searchViewData, which stays null until one of its setters runs.
	 * emptyDataText is added only when it has been set.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("isSingle",isSingle);
			jsonObject.put("uniqueColumnMap",FcJSONUtility.mapToJSONObject(uniqueColumnMap));
			jsonObject.put("uniqueDisplayColumnMap",FcJSONUtility.mapToJSONObject(uniqueDisplayColumnMap));
			jsonObject.put("columns", FcJSONUtility.listToJSONArray(columns));
			jsonObject.put("tableData", FcJSONUtility.listToJSONArray(searchViewData));
			if(emptyDataText != null)
			{
				jsonObject.put("emptyDataText", emptyDataText);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return jsonObject;
	}

	public void setSearchDataWithDO(DataObject dataObj, String tableName)
	{
		try
		{
			// Each call starts a new list, replacing any earlier results.
			this.searchViewData = new ArrayList();
			Iterator it = dataObj.getRows(tableName);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				HashMap tableRow = new HashMap();
				// Example: uniqueColumnMap {COLUMN_NAME: "ID"} and uniqueDisplayColumnMap
				// {COLUMN_NAME: "NAME"}, with a row holding ID=5 and NAME="Sales", give {VALUE: 5,
				// LABEL: "Sales"}.
				String columnName = (String)this.uniqueColumnMap.get("COLUMN_NAME");
				tableRow.put("VALUE", r.get(columnName));
				columnName = (String)this.uniqueDisplayColumnMap.get("COLUMN_NAME");
				// The label is cast to String, so a non-string display column throws
				// ClassCastException. The catch below then keeps only the rows added before it.
				String uniqueDisplayColumnValue = (String)r.get(columnName);
				tableRow.put("LABEL",uniqueDisplayColumnValue);
				this.searchViewData.add(tableRow);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setSearchViewData(List searchViewData) {
		this.searchViewData = searchViewData;
	}

	public void setColumnList(ArrayList columnList) {
		columns = columnList;
	}

	public ArrayList getColumnList() {
		return columns;
	}

	/**
	 * Stored as the isSingle value that toJSONObject emits.
	 */
	public void setIsSingleOrMultiple( Integer isSigleOrMultiple){
		this.isSingle = isSigleOrMultiple;
	}

	public Integer getIsSingleOrMultiple(){
		return isSingle;
	}

	public void setUniqueColumnMap(HashMap map) {
		uniqueColumnMap = map;
	}

	public HashMap getUniqueColumnMap() {
		return uniqueColumnMap;
	}

	public void setUniqueDisplayColumnMap(HashMap map) {
		uniqueDisplayColumnMap = map;
	}

	public HashMap getUniqueDisplayColumnMap() {
		return uniqueDisplayColumnMap;
	}
}
