/*
 * Holds scheduler result data for the result view as a passive model: callers fill it through
 * setTableData, setColumnList, setDetails and the other setters, and readers get rows and column
 * descriptors back through the getters. Rows are maps keyed by column index and columns are
 * descriptor maps. The setters store the caller's objects themselves, so later changes made by the
 * caller show through. Listener, edit and sort setters do nothing, and the sort getters return
 * fixed values.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.sym.adsm.common.server.resultview.IDataModel;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.swing.event.TableModelListener;

/**
* Class to provide Scheduler Table Data for Result View in ADMP Web Client.
*/
public class RVSchedulerTableModel implements IDataModel,SelectionTableModel{
	
	private List tableData;
	private ArrayList columns = new ArrayList();
	/**
	 * Reported as 1 until setTotalResultCount replaces it.
	 */
	private Long totalResultCount = 1L;
	private HashMap uniqueColumnMap = new HashMap();
	private HashMap uniqueColumnIdentityMap = new HashMap();
	private Integer isSelectable = 1;
        private Hashtable multipleValueSids;
	private int uniqueId;
        private Hashtable details;

	public RVSchedulerTableModel(){
		tableData = new ArrayList();
                multipleValueSids = new Hashtable();
                uniqueId = 1;
                details = new Hashtable();
	}
	
	public int getRowCount(){
		return tableData.size();
	}
	
	/**
	 * Counts the header columns plus one extra when the unique-column map is non-empty;
	 * getHeaderColumnCount counts the header columns only.
	 */
	public int getColumnCount(){
		int cnt = columns.size();
		if(!uniqueColumnMap.isEmpty()){
			cnt++;
		}
		return cnt;
	}
	
	public String getColumnName(int columnIndex){
		// Falls back from ATTRIB_DISP_NAME to DISPLAY_NAME to the literal "ColumnName"; a
		// descriptor holding only DISPLAY_NAME "Status" yields "Status".
		HashMap mapDetails = (HashMap) columns.get(columnIndex);
		String columnName = "ColumnName";
		if(mapDetails.get("ATTRIB_DISP_NAME") != null){
			columnName = (String)mapDetails.get("ATTRIB_DISP_NAME");
		}else if(mapDetails.get("DISPLAY_NAME") != null){
			columnName = (String)mapDetails.get("DISPLAY_NAME");
		}
		return columnName;
	}
	
	public Class getColumnClass(int columnIndex){
		return null;
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex){
		return false;
	}
	
	public Object getValueAt(int rowIndex, int columnIndex){
		Object columnValue = null;
		// Cells are stored in the row map under the column index boxed as an Integer, so a row
		// written with String or Long keys returns null here.
		HashMap mapDeatails = (HashMap) tableData.get(rowIndex);
		columnValue = mapDeatails.get(columnIndex);
		return columnValue;
	}
	
	public void setValueAt(Object aValue, int rowIndex, int columnIndex){
	
	}
	
	public void addTableModelListener(TableModelListener l){
	
	}
	
	public void removeTableModelListener(TableModelListener l){
	
	}
	
	public void setIsSingleOrMultiple(Integer integer){
		this.isSelectable = integer;
	}

	public Integer getIsSingleOrMultiple(){
		// Selection mode comes from the SELECTABLE entry of the table given to setDetails, and is
		// null until such an entry exists.
		return (Integer)details.get("SELECTABLE");
	}

	public Long getTotalResultCount(){
		return totalResultCount;
	}
	
	public int getHeaderColumnCount(){
		return this.columns.size();
	}
	
	public HashMap getColumnMap(int columnIndex){
		HashMap mapDetails = (HashMap) columns.get(columnIndex);
		return mapDetails;
	}

	public Object getRowProp(int rowIndex,String columnName){
		// Row properties are read by name and cast to String, so a non-String value under that
		// name throws ClassCastException.
		HashMap mapDeatails = (HashMap) tableData.get(rowIndex);
		Object columnValue = (String)mapDeatails.get(columnName);
		return columnValue;
	}

        public void setUniqueId(int uniqueId){
                this.uniqueId = uniqueId;
        }

        public int getUniqueId(){
                return this.uniqueId;
        }

	public HashMap getUniqueColIdentityMap(){
		return uniqueColumnIdentityMap;
	}

        public Hashtable getDetails(){
                return this.details;
        }
        
        public void setTableData(List tableData){
                this.tableData = tableData;
        }

        public void setTotalResultCount(Long totalResultCount){
                this.totalResultCount = totalResultCount;
        }

        public void setColumnList(ArrayList totalColumnList){
                this.columns = totalColumnList;
        }

        public void setMulitpleValuesSids(Hashtable multipleValueSids){
                this.multipleValueSids = multipleValueSids;
        }

        public void setDetails(Hashtable details){
                this.details = details;
        }

        public void setUniqueColIdentityMap(HashMap uniqueColumnIdentityMap){
                this.uniqueColumnIdentityMap = uniqueColumnIdentityMap;
        }

        public Integer getSortColumnId() {
               // Always -1, and the order getter below always returns false, since both sort
               // setters ignore their arguments.
               return -1;
        }

        public void setSortColumnId(Integer sortAttributeID) {
                //Do nothing
        }

        public boolean getSortColumnOrder() {
                return false;
        }

        public void setSortColumnOrder(boolean sortOrder) {
                //Do nothing
        }

        public ArrayList getColumns() {
               return this.columns;
        }

        public List getTableData() {
               return this.tableData;
        }

        public Hashtable getMultipleValueSids(){
                return this.multipleValueSids;
        }
}
