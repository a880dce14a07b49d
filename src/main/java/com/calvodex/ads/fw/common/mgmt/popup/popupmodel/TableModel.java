/*
 * Holds the data of a table popup and renders it in two JSON shapes. fillDataModel builds the
 * filler class named by the caller through reflection, copies range and rangeList from the
 * request, then hands this model to the filler, which fills the remaining fields through the
 * setters. toJSONObject returns every field under its own key. toLayoutData instead returns the
 * visible column ids and the rows rekeyed from display names to column ids, which requires
 * columns, tableData and uniqueColumnMap to be set first.
 */
package com.calvodex.ads.fw.common.mgmt.popup.popupmodel;

import com.calvodex.ads.fw.common.mgmt.popup.PopupModel;
import com.calvodex.ads.fw.common.mgmt.popup.PopupReqParams;
import com.calvodex.ads.fw.common.mgmt.popup.filldatamodel.FillTableDataModel;
import com.calvodex.ads.fw.common.mgmt.popup.paramshandler.TablePopupParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableModel implements PopupModel {

    private static final Logger LOGGER = Logger.getLogger(TableModel.class.getName());
    
    /**
     * Each map is read by toLayoutData through its VISIBILITY, COLUMN_NAME and COLUMN_NAME_ID
     * entries.
     */
    private ArrayList<HashMap<String,Object>> columns;
    private Long totalResultCount;
    /**
     * Its COLUMN_NAME entry names the row key whose value toLayoutData emits as "$id".
     */
    private HashMap<String,Object> uniqueColumnMap;
    private HashMap<String,Object> uniqueDisplayColumnMap;
    private ArrayList<HashMap<String,Object>> totalColumns;
    private JSONArray tableData;
    private JSONArray rangeList;
    private Integer range;
    @Override
    public void fillDataModel(PopupReqParams popupreqparams, String dataSourceClassName) throws Exception {
        // The named class needs a public no-argument constructor and must implement
        // FillTableDataModel, or the cast fails; surrounding whitespace in the name is trimmed
        // first.
        FillTableDataModel fillTableDataModel = (FillTableDataModel)Class.forName(dataSourceClassName.trim()).newInstance();
        // The request must be a TablePopupParams or the cast throws; range and rangeList are
        // copied before the filler runs, so the filler can read them or replace them through the
        // setters.
        this.range = ((TablePopupParams) popupreqparams).getRange();
        this.rangeList = ((TablePopupParams) popupreqparams).getRangeList();
        fillTableDataModel.fillTableDataModel(popupreqparams,this);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so any unset field is left out
            // of the result rather than written as null.
            object.put("uniqueColumnMap", this.uniqueColumnMap);
            object.put("uniqueDisplayColumnMap", this.uniqueDisplayColumnMap);
            object.put("columns", this.columns);
            object.put("totalColumns", this.totalColumns);
            object.put("tableData", this.tableData);
            object.put("totalResultCount", this.totalResultCount);
            object.put("range", this.range);
            object.put("rangeList", this.rangeList);
        } catch (Exception e) {
            // A failing put is logged rather than rethrown, and the object built up to that point
            // is still returned.
            LOGGER.log(Level.SEVERE, "Exception occurred in toJSONObject.", e);
        }
        return object;
    }

    @Override
    public JSONObject toLayoutData() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uniqueColumnMap", this.uniqueColumnMap);
        jsonObject.put("uniqueDisplayColumnMap", this.uniqueDisplayColumnMap);
        jsonObject.put("columns", this.columns);
        // A column counts as visible only when VISIBILITY equals the Integer 1; a Long 1 or the
        // string "1" fails equals and leaves the column out of view_columns.
        JSONArray colList = new JSONArray();
        HashMap<String,String> colDispToColIdentifierMap = new HashMap<>();
        for(HashMap<String,Object> eachCol : this.columns){
            if(eachCol.get("VISIBILITY").equals(1)){
                colList.put(eachCol.get("COLUMN_NAME_ID"));
            }
            // Every column is mapped here, visible or not, so hidden columns still keep their data
            // in the rows; with a duplicate display name the later column wins.
            colDispToColIdentifierMap.put(eachCol.get("COLUMN_NAME").toString(),eachCol.get("COLUMN_NAME_ID").toString());
        }
        JSONArray newRowList = new JSONArray();
        for(Object rowObj : this.tableData){
            JSONObject rowJson = (JSONObject) rowObj;
            JSONObject newRowJson = new JSONObject();
            for(String key : rowJson.keySet()){
                // Example: for row {"Name":"x","GUID":"g","Extra":1}, with column Name mapped to
                // "name_id" and uniqueColumnMap COLUMN_NAME "GUID", the new row is
                // {"name_id":"x","$id":"g"} and Extra is dropped; a unique column that is also
                // listed in columns is emitted under its id, not "$id".
                if(colDispToColIdentifierMap.containsKey(key)){
                    newRowJson.put(colDispToColIdentifierMap.get(key),rowJson.get(key));
                }else{
                    if(this.uniqueColumnMap.get("COLUMN_NAME").equals(key)){
                        newRowJson.put("$id",rowJson.get(key));
                    }
                }
            }
            newRowList.put(newRowJson);
        }
        JSONObject json = new JSONObject();
        // The result has the shape
        // {"data":{"rows":[...],"view_columns":[...]},"meta":{"no_of_objects":count}}.
        json.put("data", new JSONObject().put("rows", newRowList).put("view_columns", colList));
        json.put("meta", new JSONObject().put("no_of_objects", this.totalResultCount));
        return json;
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
