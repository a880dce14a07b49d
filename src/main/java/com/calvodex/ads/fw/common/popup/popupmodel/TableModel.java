/*
 * Holds the data for a table popup and turns it into one JSON object. fillDataModel loads a filler
 * class by name and copies the range settings from the request. It then passes this model to the
 * filler, which sets the other fields through the setters. toJSONObject then reads every field
 * into a single object.
 */
package com.calvodex.ads.fw.common.popup.popupmodel;

import com.calvodex.ads.fw.common.popup.PopupModel;
import com.calvodex.ads.fw.common.popup.PopupReqParams;
import com.calvodex.ads.fw.common.popup.filldatamodel.FillTableDataModel;
import com.calvodex.ads.fw.common.popup.paramshandler.TablePopupParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableModel implements PopupModel {

	private ArrayList<HashMap<String, Object>> columns;
	private ArrayList<HashMap<String, Object>> totalColumns;
	private Long totalResultCount;
	private JSONArray rangeList;
	private JSONArray tableData;
	private Integer range;
	private HashMap<String, Object> uniqueColumnMap;
	private HashMap<String, Object> uniqueDisplayColumnMap;

	public void fillDataModel(PopupReqParams popupreqparams,
			String dataSourceClassName) throws Exception {
		// The class name is trimmed before lookup. The class needs a no-argument constructor and
		// must implement FillTableDataModel, or this line throws.
		FillTableDataModel fillModel = (FillTableDataModel) Class.forName(dataSourceClassName.trim()).newInstance();
		// The request must be a TablePopupParams, or the cast throws. Range and rangeList are
		// copied before the filler runs, so the filler can read them through getRange and
		// getRangeList.
		this.range = ((TablePopupParams) popupreqparams).getRange();
		this.rangeList = ((TablePopupParams) popupreqparams).getRangeList();
		fillModel.fillTableDataModel(popupreqparams, this);
	}

    public JSONObject toJSONObject(){
		JSONObject jsonObject = new JSONObject();
		// In org.json, putting a null value removes the key, so any field the filler left unset is
		// absent from the result.
		try {
			jsonObject.put("uniqueColumnMap", this.uniqueColumnMap);
			jsonObject.put("uniqueDisplayColumnMap", this.uniqueDisplayColumnMap);
			jsonObject.put("columns", this.columns);
			jsonObject.put("totalColumns", this.totalColumns);
			jsonObject.put("tableData", this.tableData);
			jsonObject.put("totalResultCount", this.totalResultCount);
			jsonObject.put("range", this.range);
			jsonObject.put("rangeList", this.rangeList);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return jsonObject;
    }


	public ArrayList<HashMap<String, Object>> getColumns() {
		return columns;
	}


	public Long getTotalResultCount() {
		return totalResultCount;
	}


	public HashMap<String, Object> getUniqueColumnMap() {
		return uniqueColumnMap;
	}


	public HashMap<String, Object> getUniqueDisplayColumnMap() {
		return uniqueDisplayColumnMap;
	}

	public ArrayList<HashMap<String, Object>> getTotalColumns() {
		return totalColumns;
	}

	public JSONArray getTableData() {
		return tableData;
	}

	public JSONArray getRangeList() {
		return rangeList;
	}

	public Integer getRange() {
		return range;
	}


	public void setColumns(ArrayList<HashMap<String, Object>> columns) {
		this.columns = columns;
	}


	public void setTotalResultCount(Long totalResultCount) {
		this.totalResultCount = totalResultCount;
	}


	public void setUniqueColumnMap(HashMap<String, Object> uniqueColumnMap) {
		this.uniqueColumnMap = uniqueColumnMap;
	}


	public void setUniqueDisplayColumnMap(HashMap<String, Object> uniqueDisplayColumnMap) {
		this.uniqueDisplayColumnMap = uniqueDisplayColumnMap;
	}

	public void setTotalColumns(ArrayList<HashMap<String, Object>> totalColumns) {
		this.totalColumns = totalColumns;
	}

	public void setTableData(JSONArray tableData) {
		this.tableData = tableData;
	}

	public void setRangeList(JSONArray rangeList) {
		this.rangeList = rangeList;
	}

	public void setRange(Integer range) {
		this.range = range;
	}

}
