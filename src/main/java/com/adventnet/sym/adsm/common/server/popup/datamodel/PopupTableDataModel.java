/*
 * Holds the rows and column metadata for a popup selection table and serializes them into one JSON
 * object for the client. Column descriptors are HashMaps read by the keys "COLUMN_NAME",
 * "DISPLAY_NAME" and "COLUMN_VISIBLE_SIZE". The unique-ID, unique-display and image maps name the
 * row fields that lead each row. setTableDataWithDO walks one table's rows in a DataObject and
 * builds two parallel forms: positional lists in tableData and name-keyed maps in tableViewData.
 * The column maps and descriptors must be set before any builder runs, because every row read
 * looks up field names in them.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.popup.SelectionTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.event.TableModelListener;

import org.json.JSONObject;

/**
 * Model to represent a table.
 *
 */

public class PopupTableDataModel implements DataModel, SelectionTableModel{
	/**
	 * Positional rows, each an ArrayList holding the unique ID value, the unique display value,
	 * the image value when an image column is set, and then one value per entry of columns; read
	 * by getRowCount and getValueAt.
	 */
	private List tableData;
	/**
	 * Rows as maps from source field name to value; when non-null, toJSONObject sends these as
	 * "tableData" instead of tableData.
	 */
	private List tableViewData;
	/**
	 * Visible column descriptors; their order fixes the order of the trailing values in each
	 * tableData row.
	 */
	private ArrayList columns;
	private ArrayList totalColumns;
	private int totalResultCount;
	/**
	 * Each of these three maps holds a row field name under "COLUMN_NAME"; an empty map counts as
	 * no such column in getColumnCount and, for the image map, in the row builders.
	 */
	private HashMap uniqueColumnMap;
    private HashMap uniqueDisplayColumnMap;
    private HashMap imageColumnMap;
    /**
     * Sent to the client as "isSingle"; the constructor sets it to 1.
     */
    private Integer isSingle;
    private Hashtable status = null;
    /**
     * Per-row extra info keyed by unique display value, plus entries such as
     * "includeHDTClassImage" and "ADD_INFO_COL_NAMES"; sent as "additonalInfo".
     */
    private JSONObject additionalInfoObj = new JSONObject();
    /**
     * Row field names whose values setTableDataWithDO gathers into additionalInfoObj for each row.
     */
    private ArrayList<String> additionalInfoColName = new ArrayList<String>();
    private ArrayList toBeExcludeEscapeHtmlColumnIndexes;
    private String emptyDataText =  null;
    private boolean isBrowsable = true;
    /**
     * Echoed in the JSON; the constructor sets both names to empty, while setDetailsProperties
     * turns null or empty input into "-".
     */
    private String ObjectName = null;
    private String DomainName = null;
    private boolean HideTotalCount = false;

	/**
	 * Starts with empty descriptors and maps, so getColumnCount returns 0; tableData and
	 * tableViewData stay null until a setter or builder runs.
	 */
	public PopupTableDataModel() {
		columns = new ArrayList();
		totalColumns = new ArrayList();
		totalResultCount = 0;
		this.uniqueColumnMap = new HashMap();
		this.uniqueDisplayColumnMap = new HashMap();
		this.imageColumnMap = new HashMap();
		this.isSingle = 1;
		this.toBeExcludeEscapeHtmlColumnIndexes =  new ArrayList();
		this.isBrowsable = true;
		this.ObjectName = "";
		this.DomainName = "";
	}
	
	public JSONObject toJSONObject(){
		JSONObject jsonObject = new JSONObject();
		// Any exception is printed and the object built so far is returned, so a failure midway
		// gives a partial payload.
		try { 	
			jsonObject.put("isSingle", this.isSingle);
			jsonObject.put("uniqueColumnMap",FcJSONUtility.mapToJSONObject(this.uniqueColumnMap));
			jsonObject.put("uniqueDisplayColumnMap",FcJSONUtility.mapToJSONObject(this.uniqueDisplayColumnMap));
			jsonObject.put("imageColumnMap",FcJSONUtility.mapToJSONObject(this.imageColumnMap));
			jsonObject.put("columns",FcJSONUtility.listToJSONArray(this.columns));
			jsonObject.put("totalColumns",FcJSONUtility.listToJSONArray(this.totalColumns));
	   		// If neither row form is set, an empty array is sent so the "tableData" key is still
	   		// present.
	   		if(this.tableViewData != null){
    			jsonObject.put("tableData",FcJSONUtility.listToJSONArray(this.tableViewData));
	   		}else if(this.tableData != null){
    			jsonObject.put("tableData",FcJSONUtility.listToJSONArray(this.tableData));
	   		}else{
    			jsonObject.put("tableData",FcJSONUtility.listToJSONArray(new ArrayList()));
	   		}
			// The key is left out entirely when no empty-data text was set.
			if(this.emptyDataText != null ){
				jsonObject.put("emptyDataText",this.emptyDataText);
			}
			jsonObject.put("totalResultCount", this.totalResultCount);	
			jsonObject.put("hideTotalCount", this.HideTotalCount);	
			jsonObject.put("isBrowsable", this.isBrowsable);
			jsonObject.put("ObjectName",this.ObjectName);
			jsonObject.put("DomainName",this.DomainName);
			jsonObject.put("additonalInfo",additionalInfoObj);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/** Implementation methods for TableModel **/
    public int getColumnCount() {
    	// Counts the configured columns plus one for each non-empty ID, display and image map,
    	// matching the leading row entries; e.g. 4 columns with ID and display maps set but no
    	// image map gives 6.
    	int cnt = this.columns.size();
    	if(!this.uniqueColumnMap.isEmpty()){
    		cnt++;
    	}
    	if(!this.uniqueDisplayColumnMap.isEmpty()){
    		cnt++;
    	}
    	if(!this.imageColumnMap.isEmpty()){
    		cnt++;
    	}
        return cnt;
    }

    public boolean getIsBrowsable(){
    	return this.isBrowsable;
    }
    public int getHeaderColumnCount() {
		// Only the configured columns, without the leading ID, display or image entries.
		return this.columns.size();
	}

    public String getColumnName(int columnIndex) {
    	// columnIndex indexes columns, not row positions; in tableData rows the same column sits
    	// after the leading entries.
    	HashMap mapDetails = ((HashMap)this.columns.get(columnIndex));
    	String columnName = (String)mapDetails.get("DISPLAY_NAME");
    	return columnName;
    }
    
	 public void setDetailsProperties(ArrayList Details){
		 // Expects at least two elements, object name at index 0 and domain name at index 1.
		 String ObjName = ((String)Details.get(0));
		 String DomName = ((String)Details.get(1));
		 if(ObjName != null && !ObjName.equals("")){
			 this.ObjectName=ObjName;
		 }else{
			 this.ObjectName="-";
		}
		if(DomName!=null && !DomName.equals("")){
			this.DomainName=DomName;
		}else{
			this.DomainName = "-";
		}
	}
	
	public void setDomainFlatName(String DomName){
		// Reverse lookup: takes the first cache entry whose value equals DomName ignoring case and
		// stores its key, turning an empty key into "-"; with no match DomainName keeps its
		// previous value. DomName must be non-null.
		Hashtable<String , String> DomainFlatNameVsDomainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName();
		for(Map.Entry entry : DomainFlatNameVsDomainName.entrySet()){
			if(DomName.equalsIgnoreCase((String)entry.getValue())){
				if(((String)entry.getKey()).equals("")){
					this.DomainName = "-";
				}else{
					this.DomainName = (String)entry.getKey();
				}
				break;
			}
		}
	}
	
	public Integer getColumnVisibleSize(int columnIndex) {
    	HashMap mapDetails = ((HashMap)this.columns.get(columnIndex));
    	// Returns null when the descriptor has no "COLUMN_VISIBLE_SIZE" entry.
    	Integer columnVisibleSize = (Integer)mapDetails.get("COLUMN_VISIBLE_SIZE");
    	return columnVisibleSize;
    }

    public int getRowCount() {
    		// tableData starts null, so a setter or builder must run before this is called.
    		return this.tableData.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // columnIndex is a position within the row list, where 0 is the unique ID value and 1 the
        // display value.
        ArrayList row = (ArrayList)this.tableData.get(rowIndex);
        return row.get(columnIndex);
    }

    public Class getColumnClass(int columnIndex) {
    		return null;
    }

    /**
     * Cells are read-only; setValueAt and the listener methods below do nothing.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
    	return false;
    }
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    }
    public void addTableModelListener(TableModelListener l) {
    }

    public void removeTableModelListener(TableModelListener l) {
    }
    public void initModel(Properties prop) {
    }

	public void setIsBrowsable( boolean bool ){
		this.isBrowsable = bool;
	}
    public void setTableData(List tableData) {
    	this.tableData = tableData;
    }
    public void setTableViewData(List tableData) {
    	// Once set, toJSONObject sends these map rows instead of tableData.
    	this.tableViewData = tableData;
    }
    public void setColumnList(ArrayList columnList) {
    		this.columns = columnList;
    }
    public void setTotalColumns(ArrayList totalColumns) {
    	this.totalColumns = totalColumns;
    }

    public List getTableData() {
    	return this.tableData;
    }
    public List getTableViewData() {
    	return this.tableViewData;
    }
    public ArrayList getColumnList() {
    		return this.columns;
    }
    public ArrayList getTotalColumns() {
    	return this.totalColumns;
    }
	public void setIsSingleOrMultiple(Integer isSingle) {
		this.isSingle = isSingle;
	}
	public Integer getIsSingleOrMultiple() {
		return this.isSingle;
	}
	public void setUniqueColumnMap(HashMap map) {
		this.uniqueColumnMap = map;
    }
    public HashMap getUniqueColumnMap() {
    	return this.uniqueColumnMap;
    }
    public void setUniqueDisplayColumnMap(HashMap map) {
		this.uniqueDisplayColumnMap = map;
    }
    public HashMap getUniqueDisplayColumnMap() {
    	return this.uniqueDisplayColumnMap;
    }
    public void setImageColumnMap(HashMap map) {
		this.imageColumnMap = map;
    }
    public HashMap getImageColumnMap() {
    	return this.imageColumnMap;
    }
    public void setTotalResultCount(int resultCount) {
    	this.totalResultCount = resultCount;
    }
    public int getTotalResultCount() {
    	return this.totalResultCount;
    }
    
    
    public void setStatus(Hashtable ht){
        // A null argument leaves the previous status in place.
        if(ht != null)
        {
            this.status = ht;
        }
    }
    
    public Hashtable getStatus(){
        return this.status;
    }

    public ArrayList getToBeExcludeEscapeHtmlColumnIndexes() {
    	return this.toBeExcludeEscapeHtmlColumnIndexes;
    }
    public void setToBeExcludeEscapeHtmlColumnIndexes(ArrayList list) {
    	this.toBeExcludeEscapeHtmlColumnIndexes = list;
    }
    
    public void setAdditionalInfoColName(ArrayList additionalInfoColName){
    	this.additionalInfoColName = additionalInfoColName;
    }
        
    public JSONObject getAdditionalInfoObj() {
    	return this.additionalInfoObj;
    }
    
    public void setAdditionalInfoObj(JSONObject additionalInfo) {
    	this.additionalInfoObj = additionalInfo;
    }
    
    public void includeHDTClassImage(){
    	try {
    		// Stored as the string "true", not a boolean.
    		this.additionalInfoObj.put("includeHDTClassImage","true");
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void putInfoColNameStr(ArrayList addInfoCols) {
    	try {
    		// The names are joined into a single string stored under "ADD_INFO_COL_NAMES", not a
    		// JSONArray.
    		String colNameStr = "[";
    		Iterator itr = addInfoCols.iterator();
    		while(itr.hasNext()) {
    			String colName = (String)itr.next();
    			colNameStr += "\""+colName+"\",";
    		}
    		colNameStr += "]";
    		this.additionalInfoObj.put("ADD_INFO_COL_NAMES", colNameStr);
		}catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    public void putInfoColNameStr(String uniqueDisplayColumnValue, String additionalInfoVal) {
    	try {
    		// Same shape as the per-row entry setTableDataWithDO writes: key is the display value.
    		this.additionalInfoObj.put(uniqueDisplayColumnValue, additionalInfoVal);
		}catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    public void setTableDataWithDO(DataObject dataObj, String tableName) {
    	try {
    		// Construct table data.
    		this.tableData = new ArrayList();
    		Iterator it = dataObj.getRows(tableName);
    		while(it.hasNext()) {
    			Row r = ((Row)it.next());
    			ArrayList tableRow = new ArrayList();
    			String additionalInfo = "";
    			// The ID and display entries are added whether or not their maps are set, so every
    			// row starts with these two values.
    			String columnName = (String)this.uniqueColumnMap.get("COLUMN_NAME");
    			tableRow.add(r.get(columnName));
    			
    			columnName = (String)this.uniqueDisplayColumnMap.get("COLUMN_NAME");
    			// The display field must hold String values, or the cast throws and aborts the
    			// build.
    			String uniqueDisplayColumnValue = (String)r.get(columnName);
    			tableRow.add(uniqueDisplayColumnValue);
    			
    			// The image entry is added only when an image map is set, which shifts every later
    			// column one position right.
    			if(!this.imageColumnMap.isEmpty()){
    				columnName = (String)this.imageColumnMap.get("COLUMN_NAME");
        			String imageType = (String)r.get(columnName);
        			tableRow.add(imageType);
    			}
    			
    			// Appended in descriptor order, so row position 2, or 3 with an image column,
    			// holds column index 0.
    			for(int index = 0; index < this.columns.size(); index++) {
    				HashMap mapDetails = ((HashMap)this.columns.get(index));
                	columnName = (String)mapDetails.get("COLUMN_NAME");
        			tableRow.add(r.get(columnName));
    			}
    			if(this.additionalInfoColName!=null && !this.additionalInfoColName.isEmpty()) {
    				Iterator listItr = additionalInfoColName.iterator();
    				while(listItr.hasNext()) {
    					String colName = (String)listItr.next();
    					Object value = r.get(colName);
    					if(value != null) {
    						// Only fields with non-null values contribute to the row's info
    						// string.
    						additionalInfo += colName+"=\""+value.toString()+"\"";
    					}
    				}
    				// Rewrites the "ADD_INFO_COL_NAMES" entry on every row, with the same list
    				// each time.
    				this.putInfoColNameStr(this.additionalInfoColName);
    			}
    			// Keyed by display value, so rows sharing a label leave only the last row's info,
    			// and rows with a null label store nothing.
    			if(uniqueDisplayColumnValue != null && this.additionalInfoColName != null){
    				this.additionalInfoObj.put(uniqueDisplayColumnValue,additionalInfo);
    			}
    			this.tableData.add(tableRow);
    		}
    		
    		// Builds the map form from the same rows so both forms list the same records in the
    		// same order.
    		this.setTableDataWithDO(dataObj, tableName, true);
    		
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void setTableDataWithDO(DataObject dataObj, String tableName, boolean forFaltView) {
    	try {
    		// Construct table data.
    		this.tableViewData = new ArrayList();
    		Iterator it = dataObj.getRows(tableName);
    		while(it.hasNext()) {
    			Row r = ((Row)it.next());
    			HashMap tableRow = new HashMap();
    			String columnName = (String)this.uniqueColumnMap.get("COLUMN_NAME");
    			tableRow.put(columnName,r.get(columnName));
    			
    			columnName = (String)this.uniqueDisplayColumnMap.get("COLUMN_NAME");
    			String uniqueDisplayColumnValue = (String)r.get(columnName);
    			tableRow.put(columnName, uniqueDisplayColumnValue);
    			
    			if(!this.imageColumnMap.isEmpty()){
    				columnName = (String)this.imageColumnMap.get("COLUMN_NAME");
        			String imageType = (String)r.get(columnName);
        			tableRow.put(columnName, imageType);
    			}
    			
    			for(int index = 0; index < this.columns.size(); index++) {
    				HashMap mapDetails = ((HashMap)this.columns.get(index));
                	columnName = (String)mapDetails.get("COLUMN_NAME");
                	tableRow.put(columnName, r.get(columnName));
    			}
    			this.tableViewData.add(tableRow);	
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void setUniqueIdAndValueInTableDataWithDO(DataObject dataObj, String tableName, boolean reint) {
    	try {
    		// Construct table data.
    		if(reint)
    		{
    			// With reint false, rows are appended to the existing lists, which must then be
    			// non-null; configured columns and the image map are ignored here.
    			this.tableViewData = new ArrayList();
    			this.tableData = new ArrayList();
    		}
    		Iterator it = dataObj.getRows(tableName);
    		while(it.hasNext()) {
    			Row r = ((Row)it.next());
    			ArrayList tableRow = new ArrayList();
    			HashMap tableRowData = new HashMap();
    			String columnName = (String)this.uniqueColumnMap.get("COLUMN_NAME");
    			tableRow.add(r.get(columnName));
    			// Each map row has just "value" (the ID) and "label" (the display value), while
    			// tableData gets the matching two-element list.
    			tableRowData.put("value",r.get(columnName));
    			
    			columnName = (String)this.uniqueDisplayColumnMap.get("COLUMN_NAME");
    			String uniqueDisplayColumnValue = (String)r.get(columnName);
    			tableRow.add(uniqueDisplayColumnValue);
    			tableRowData.put("label",uniqueDisplayColumnValue);
    			
    			this.tableData.add(tableRow);	
    			this.tableViewData.add(tableRowData);	
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    public void setEmptyDataText(String text) {
    	this.emptyDataText = text;
    }

	@Override
	public String getSortColumnName(int columnIndex) {
		// Gives the source field name of a configured column rather than its display name.
		HashMap mapDetails = ((HashMap)this.columns.get(columnIndex));
    	String columnName = (String)mapDetails.get("COLUMN_NAME");
    	return columnName;
	}

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		
		// This model returns null here; its JSON comes from toJSONObject.
		return null;
	}

	@Override
	public void setHideTotalCount(boolean hideTotalCount) {
		// Sent to the client as "hideTotalCount".
		this.HideTotalCount=hideTotalCount;
		
	}

	@Override
	public boolean getHideTotalCount() {
		return this.HideTotalCount;
	}

}
