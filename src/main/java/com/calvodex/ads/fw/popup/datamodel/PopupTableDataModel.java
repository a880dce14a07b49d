/*
 * Backs a selection popup table. Column definitions are maps with DISPLAY_NAME, COLUMN_NAME and an
 * optional FILTER. Rows are lists of values. The DataObject loaders build each row as the
 * unique-column value, then the display-column value, then one value per defined column. That is
 * why getColumnCount counts the two unique maps while getHeaderColumnCount does not. Listener,
 * editing and setValueAt calls do nothing, so the table is read-only.
 */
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

public class PopupTableDataModel implements DataModel,SelectionTableModel{
	/**
	 * Null until setTableData or one of the DataObject loaders assigns it.
	 */
	private List tableData;
	/**
	 * Each element is a HashMap describing one visible column; list order is column order.
	 */
	private ArrayList columns = new ArrayList();
	/**
	 * Independent of the loaded rows; it changes only through setTotalResultCount.
	 */
	private int totalResultCount = 0;
	/**
	 * Its COLUMN_NAME entry names the DataObject column whose value is placed first in each loaded
	 * row.
	 */
	private HashMap uniqueColumnMap =new HashMap();
	/**
	 * Its COLUMN_NAME entry names the column whose String value is placed second in each loaded
	 * row.
	 */
	private HashMap uniqueDisplayColumnMap =new HashMap();
	/**
	 * Stays 1 until setIsSingleOrMultiple is called.
	 */
	private Integer isSingle = 1;
	@Override
	public void addTableModelListener(TableModelListener l) {

	}

	@Override
	public Class getColumnClass(int columnIndex) {
		return null;
	}

	@Override
	public int getColumnCount() {
		// For example, three defined columns with both unique maps non-empty gives 3 + 1 + 1 = 5,
		// the width of a row built by setTableDataWithDO.
		int cnt = columns.size();
                if(!(uniqueColumnMap.isEmpty())){
                    cnt++;
                }
                if(!(uniqueDisplayColumnMap.isEmpty())){
                    cnt++;
                }
		return cnt;
	}

	@Override
	public int getHeaderColumnCount(){
		// Counts only the defined columns; with both unique maps set, defined column i sits at row
		// position i + 2.
		return columns.size();
	}

	@Override
	public String getColumnName(int index){
		// The index is into the column definitions, not row positions; an index outside them
		// throws IndexOutOfBoundsException.
		HashMap mapDetails = (HashMap)columns.get(index);
		String columnName = (String)mapDetails.get("DISPLAY_NAME");
		return columnName;
	}

	@Override
	public JSONObject getColFilter(int colIndex){
        JSONObject filterObj = null;
        try{
            HashMap mapDetails = (HashMap)columns.get(colIndex);
            // A column without a FILTER entry has no filter, so null is returned.
            if(!(mapDetails.containsKey("FILTER"))){
                return null;
            }
            // The stored FILTER value is turned into text and parsed as JSON; a parse failure is
            // printed and null is returned.
            filterObj = new JSONObject(mapDetails.get("FILTER").toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return filterObj;
    }

	@Override
	public int getRowCount() {
		return tableData.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// columnIndex is a row position, so it counts the leading unique values along with the
		// defined columns.
		ArrayList row = (ArrayList)tableData.get(rowIndex);
		return row.get(columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {

	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

	}

	public void setTableData(List tableData) {
		this.tableData = tableData;
	}

	public void setColumnList(ArrayList columnList) {
		this.columns = columnList;
	}

	public List getTableData() {
		return tableData;
	}

	public ArrayList getColumnList() {
		return columns;
	}

	@Override
	public void setIsSingleOrMultiple(Integer isSingle) {
		this.isSingle = isSingle;
	}

	@Override
	public Integer getIsSingleOrMultiple() {
		return isSingle;
	}
	public void setUniqueColumnMap(HashMap map){
		this.uniqueColumnMap = map;
	}
	public HashMap getUniqueColumnMap(){
		return uniqueColumnMap;
	}
	public void setUniqueDisplayColumnMap(HashMap map){
		this.uniqueDisplayColumnMap = map;
	}
	public HashMap getUniqueDisplayColumnMap(){
		return uniqueDisplayColumnMap;
	}
	public void setTotalResultCount(int resultCount){
		this.totalResultCount = resultCount;
	}

	@Override
	public int getTotalResultCount() {
		return totalResultCount;
	}
        public void initModel(Properties prop){
            
        }
    public void setTableDataWithDO(DataObject dataObj, String tableName){
        try{
            // The old rows are dropped before reading, so an exception partway leaves only the
            // rows read so far, and the error is printed rather than thrown.
            tableData = new ArrayList();
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext()){
                Row row = (Row)it.next();
                ArrayList tableRow = new ArrayList();
                String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
                /* In DO, columns will be with their corresponding table name. 
                 * so directly directly pass uniqueColumnName    
                 */
                tableRow.add(row.get(columnName));
                columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
                /* In DO, columns will be with their corresponding table name. 
                 * so directly directly pass uniqueDisplayColumnName 
                 */
                String uniqueDisplayColumnValue = (String)row.get(columnName);
                tableRow.add(uniqueDisplayColumnValue);
                // Defined columns follow in list order, after the two unique values.
                for(int index = 0; index<columns.size(); index++){
                    HashMap mapDetails = (HashMap)columns.get(index);
                    columnName = (String)mapDetails.get("COLUMN_NAME");
                    tableRow.add(row.get(columnName));
                }
                tableData.add(tableRow);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds two-value rows of unique value and display value only, skipping the defined columns;
     * failures are handled the same way as in setTableDataWithDO.
     */
    public void setUniqueIdAndValueInTableDataWithDO(DataObject dataObj, String tableName){
            try{
                tableData = new ArrayList();
                Iterator it = dataObj.getRows(tableName);
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    ArrayList tableRow = new ArrayList();
                    String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
                    /* In DO, columns will be with their corresponding table name. 
                     * so directly directly pass uniqueColumnName    
                     */
                    tableRow.add(row.get(columnName));
                    columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
                    /* In DO, columns will be with their corresponding table name. 
                     * so directly directly pass uniqueDisplayColumnName 
                     */
                    String uniqueDisplayColumnValue = (String)row.get(columnName);
                    tableRow.add(uniqueDisplayColumnValue);
                    tableData.add(tableRow);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
    }
}
