package com.calvodex.ads.fw.popup.datamodel;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.popup.SelectionTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.event.TableModelListener;

import org.json.JSONObject;

/****************************************************************************************************************************
 * <pre>
 * Table Model used in rendering in Tables. We can do selection using Checkbox 
 * or Radio Button 
 * 
 * Each row holds the unique column value, then the unique display column value,
 * then the values of the listed columns.
 * </pre>	
 ***************************************************************************************************************************/
@SuppressWarnings("unchecked")
public class PopupTableDataModel implements DataModel,SelectionTableModel{
	private List tableData;
	private ArrayList columns = new ArrayList();
	private int totalResultCount = 0;
	private HashMap uniqueColumnMap = new HashMap();
	private HashMap uniqueDisplayColumnMap = new HashMap();
	private Integer isSingle = 1;

	/**
	 * Get the number of columns in the model. <code>PopupTableDataModel</code>
	 * @return	The number of columns in the model
	 */
	public int getColumnCount() {
		int cnt = columns.size();

		if(!uniqueColumnMap.isEmpty()){
			cnt++;
		}
		if(!uniqueDisplayColumnMap.isEmpty()){
			cnt++;
		}
		return cnt;
	}

	/**
	 * @return the column count as contained in the List items
	 * and not adding the 2 columns which needs to be used for selection.
	 */
	public int getHeaderColumnCount(){

		return columns.size();

	}

	/**
	 *  Returns the name of the table column(s).
	 *	@param 	index the column index
	 *  @return	 String	the column name
	 *
	 */
	public String getColumnName(int index){
		HashMap mapDetails = (HashMap) columns.get(index);
		String columnName =(String) mapDetails.get("DISPLAY_NAME");
		return columnName;
	}

	/**
	 *  When we want to include a filter to a Column, we call the below Method.
	 *
	 * @param colIndex
	 * @return the column's FILTER as a JSONObject, or null when it has none
	 */
	public JSONObject getColFilter(int colIndex)  {

		JSONObject filterObj= null;
		try{
			HashMap mapDetails = (HashMap) columns.get(colIndex);
			if(!mapDetails.containsKey("FILTER")){
				return null;
			}
			filterObj=new JSONObject(mapDetails.get("FILTER").toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		return filterObj;
	}

	/**
	 * Gets the number of rows in the model.
	 *
	 * @return The number of rows in the model.
	 */
	public int getRowCount() {
		return this.tableData.size();
	}

	/**
	 * Get data in specific cell
	 *
	 * @param rowIndex		- the row number
	 * @param columnIndex	- the column number
	 * @return	Object with the data
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		ArrayList row = (ArrayList) tableData.get(rowIndex);
		return row.get(columnIndex);
	}

	/**
	 * Not used; always returns null.
	 */
	public Class getColumnClass(int columnIndex) {
		return null;
	}

	/**
	 * Returns false so that the cells of the table are not editable.<br>
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * Set cell value. Not needed in our case.
	 * @param	aValue the Cell Value
	 * @param	rowIndex
	 * @param	columnIndex
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	/**
	 * Do nothing
	 * @param	listener
	 */
	public void addTableModelListener(TableModelListener listener) {}

	/**
	 * Do nothing.
	 * @param	listener
	 */
	public void removeTableModelListener(TableModelListener listener) {}

	/**
	 * Set the table data
	 */
	public void setTableData(List tableData) {
		this.tableData = tableData;
	}

	/**
	 * Set the Column List.
	 */
	public void setColumnList(ArrayList columnList) {
		this.columns = columnList;
	}

	/**
	 * Get the Table Data
	 *
	 * @return List	
	 */
	public List getTableData() {
		return tableData;
	}

	/**
	 * Get the Column List.
	 *
	 * @return
	 */
	public ArrayList getColumnList() {
		return columns;
	}

	/**
	 * Initializes the Model with its properties.
	 *
	 * @param	prop Properties to initialize the Object
	 */
	public void initModel(Properties prop) {
		//Not needed for the moment.
	}

	/**
	 * Fills the table data from the rows of the given table in the DataObject:
	 * unique column, unique display column, then each listed column.
	 *
	 */
	public void setTableDataWithDO(DataObject dataObj, String tableName) {
		try {
			// The old data is dropped before reading. If an exception occurs, the rows added so
			// far stay, and the error is only printed.
			this.tableData = new ArrayList();
			Iterator it = dataObj.getRows(tableName);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				ArrayList tableRow = new ArrayList();
				String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
				tableRow.add(row.get(columnName));
				columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
				// The display value must be a String. Any other type throws ClassCastException,
				// which ends the fill at this row.
				String uniqueDisplayColumnValue = (String) row.get(columnName);
				tableRow.add(uniqueDisplayColumnValue);
				for (int index = 0; index < columns.size(); index++) {
					HashMap mapDetails = (HashMap) columns.get(index);
					columnName = (String) mapDetails.get("COLUMN_NAME");
					tableRow.add(row.get(columnName));
				}
				this.tableData.add(tableRow);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fills the table data when only uniqueColumn and uniqueDisplay can be considered.
	 */
	public void setUniqueIdAndValueInTableDataWithDO(DataObject dataObj, String tableName){
		try {
			// As in setTableDataWithDO, a partial fill is kept if an exception is raised.
			this.tableData = new ArrayList();
			Iterator it = dataObj.getRows(tableName);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				ArrayList tableRow = new ArrayList();
				String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
				tableRow.add(row.get(columnName));
				columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
				String uniqueDisplayColumnValue = (String) row.get(columnName);
				tableRow.add(uniqueDisplayColumnValue);
				this.tableData.add(tableRow);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * @param map The uniqueColumnMap to set.
	 */
	public void setUniqueColumnMap(HashMap map){
		this.uniqueColumnMap = map;
	}
	/**
	 * @return Returns the uniqueColumnMap.
	 */
	public HashMap getUniqueColumnMap() {
		return uniqueColumnMap;
	}

	/**
	 * @param map The uniqueDisplayColumnMap to set.
	 */
	public void setUniqueDisplayColumnMap(HashMap map) {
		this.uniqueDisplayColumnMap = map;
	}
	/**
	 * @return Returns the uniqueDisplayColumnMap.
	 */
	public HashMap getUniqueDisplayColumnMap() {
		return uniqueDisplayColumnMap;
	}

	/**
	 * @param isSingle the selection type, single or multiple.
	 */
	public void setIsSingleOrMultiple(Integer isSingle) {
		this.isSingle = isSingle;

	}
	/**
	 * @return the selection type, single or multiple
	 */
	public Integer getIsSingleOrMultiple() {
		return this.isSingle;

	}


	/**
	 * Pagination Details
	 * @param resultCount the total number of results
	 * @see #getTotalResultCount()
	 */
	public void setTotalResultCount(int resultCount) {
		this.totalResultCount = resultCount;
	}

	/**
	 * @return the total number of results
	 * @see #setTotalResultCount(int)
	 */
	public int getTotalResultCount() {
		return this.totalResultCount;
	}

}
