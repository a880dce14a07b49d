/*
 * Holds a result-view page as row maps and column descriptor maps, and resolves cells not stored
 * in the row from a side table of multi-valued attributes. Callers fill the model through the
 * setters. getValueAt first looks a cell up by attribute id in the row, then follows the row's
 * join key, named in the details table, into multipleValueSids. Setters store the caller's objects
 * themselves rather than copies, and the sort id and order are stored and returned as given.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.sym.adsm.common.server.resultview.IDataModel;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.event.TableModelListener;

public class RVTableModel implements IDataModel,SelectionTableModel{

	Logger logger = Logger.getLogger("ReportLogger");

	private List tableData;
	private ArrayList columns;
	private Long totalResultCount;
	private HashMap uniqueColumnMap;
	private HashMap uniqueColumnIdentityMap;
	private Integer isSelectable;
        private Hashtable multipleValueSids;
	private int uniqueId;
        private Hashtable details;
        /**
         * -1 until setSortColumnId is called; sortOrder starts as true.
         */
        private Integer sortAttributeID = -1;
        private boolean sortOrder = true;

	public RVTableModel(){
		columns = new ArrayList();
		totalResultCount = 1L;
		uniqueColumnMap = new HashMap();
		uniqueColumnIdentityMap =  new HashMap();
		isSelectable = 1;
		tableData = new ArrayList();
                multipleValueSids = new Hashtable();
                uniqueId = 1;
                details = new Hashtable();

	}

	/**
	 * Counts header columns plus one when setUniqueColumnMap gave a non-empty map; with 4
	 * descriptors and a unique map that gives 5, while getHeaderColumnCount still gives 4.
	 */
	public int getColumnCount(){
		int cnt = columns.size();
		if(!uniqueColumnMap.isEmpty()){
			cnt++;
		}
		return cnt;
	}

	public String getColumnName(int columnIndex){
		HashMap mapDetails = (HashMap) columns.get(columnIndex);
		String columnName = "ColumnName";//NO I18N
		if(mapDetails.get("ATTRIB_DISP_NAME") != null){//NO I18N
			columnName = (String)mapDetails.get("ATTRIB_DISP_NAME");//NO I18N
		}else if(mapDetails.get("DISPLAY_NAME") != null){//NO I18N
			columnName = (String)mapDetails.get("DISPLAY_NAME");//NO I18N
		}
		return columnName;
	}

	public int getRowCount(){
		return tableData.size();
	}

	public Object getValueAt(int rowIndex, int attributeId){
		Object columnValue = null;
		// The row is keyed by the attribute id boxed as an Integer. Only when that gives null and
		// the row has a value under the key named by the details entry JOIN_TABLE_KEY is the
		// multi-value table consulted; otherwise the null is returned as is.
		HashMap mapDeatails = (HashMap) tableData.get(rowIndex);

		/*Now check if the value is available in mapDetails with attributeId key or not. 
                Incase of grouping of multiple values on a selectable column,
                the value would be found in multipleValueSids*/
                columnValue = mapDeatails.get(attributeId);
		//Incase of no columnValue is not available with attributeID as Key then, value is available
                //in multipleValuesSids
		if((columnValue==null) && (mapDeatails.get((String)details.get("JOIN_TABLE_KEY")) != null)){

			// Example: a row {"OBJECT_GUID":"g1"}, JOIN_TABLE_KEY "OBJECT_GUID" and
			// multipleValueSids {"g1": {7: [a, b]}} make getValueAt(r, 7) return StrUtil.getString
			// of that list, while getValueAt(r, 8) finds nothing and returns "-".
			Object objectGuid = mapDeatails.get((String)details.get("JOIN_TABLE_KEY")); //NO I18N
			Hashtable attributeIds = (Hashtable)multipleValueSids.get(objectGuid);

			if(attributeIds != null){
				columnValue = attributeIds.get(attributeId);
                                // A list value is flattened into one display value with
                                // StrUtil.getString.
                                if(columnValue instanceof ArrayList){
                                    columnValue = StrUtil.getString((ArrayList)columnValue);
                                }
				if(columnValue instanceof Hashtable){
					Hashtable multipleValues = (Hashtable)columnValue;
					
					//Only valuesStr is displayed.
					columnValue = multipleValues.get("valuesStr");
				}
                                // Any attribute missing from the object's entry, including a
                                // Hashtable without valuesStr, displays as "-".
                                if(columnValue == null){
                                        columnValue = "-";
                                }
			}else{
	                        //No multiple values stored for this object, so return "-".
                                columnValue = "-";
			}

		}
		return columnValue;
	}

	public Integer getIsSingleOrMultiple(){
		// Selection mode comes from the SELECTABLE entry of the details table, and is null until
		// such an entry exists.
		return (Integer)details.get("SELECTABLE");
	}
	public void setIsSingleOrMultiple(Integer integer){
		this.isSelectable = integer;
	}

	public Long getTotalResultCount(){
		return totalResultCount;
	}

	public int getHeaderColumnCount(){
		return this.columns.size();
	}

	public Object getRowProp(int rowIndex,String name){
		HashMap mapDeatails = (HashMap) tableData.get(rowIndex);
		// The value under that name must be a String or null; any other type fails the cast.
		Object columnValue = (String)mapDeatails.get(name);
		return columnValue;
	}

	public HashMap getColumnMap(int columnIndex){
		HashMap mapDetails = (HashMap) columns.get(columnIndex);
		return mapDetails;
	}

        public Hashtable getDetails(){
                return this.details;
        }
        
        public int getUniqueId(){
                return this.uniqueId;
        }

	public boolean isSortableColumn(int columnIndex){
		HashMap mapDetails = (HashMap) columns.get(columnIndex);
		// Each descriptor must hold a Boolean IS_SORT; a missing entry throws NullPointerException
		// when it is unboxed for the return.
		Boolean isSort = (Boolean)mapDetails.get("IS_SORT");
		return isSort;
	}

	public boolean isSearchableColumn(int columnIndex){
		HashMap mapDetails = (HashMap) columns.get(columnIndex);
		// SHOW_SEARCH must likewise be present as a Boolean; the MESSAGE descriptor built for
		// management results sets both flags to false.
		Boolean isSearch = (Boolean)mapDetails.get("SHOW_SEARCH");
		return isSearch;
	}

	public Object getUniqueColumnValue(int rowIndex){
		HashMap mapDeatails = (HashMap) tableData.get(rowIndex);
		// The row's unique value is read from the fixed key "unique_column_name" and must be a
		// String or null.
		Object columnValue = (String)mapDeatails.get("unique_column_name");//NO I18N
		return columnValue;
	}

        public Hashtable getMultipleValueSids(){
                return this.multipleValueSids;
        }

	public void setTotalResultCount(Long totalResultCount){
		this.totalResultCount = totalResultCount;
	}

	public void setTableData(List tableData){
		this.tableData = tableData;
	}

	public void setColumnList(ArrayList columnList){
		this.columns = columnList;
	}

        public void setMulitpleValuesSids(Hashtable multipleValueSids){
                this.multipleValueSids = multipleValueSids;
        }

        public void setDetails(Hashtable details){
                this.details = details;
        }

        public HashMap getUniqueColIdentityMap(){
                return this.uniqueColumnIdentityMap;
        }

        public void setUniqueColIdentityMap(HashMap uniqueColumnIdentityMap){
                this.uniqueColumnIdentityMap = uniqueColumnIdentityMap;
        }

	public List getTableData(){
		return this.tableData;
	}

	public ArrayList getColumnList(){
		return columns;
	}

	//Sets the map which contains information about the unique column
	public void setUniqueColumnMap(HashMap map){
		// In this class only the map's emptiness is used, by getColumnCount.
		uniqueColumnMap = map;
	}

	public HashMap getUniqueColumnMap(){
		return uniqueColumnMap;
	}

	public void addTableModelListener(TableModelListener tablemodellistener){

	}

	public Class getColumnClass(int i){
		return null;
	}

	//Cell is not editable 
	public boolean isCellEditable(int i,int j){
		return false;
	}

	public void removeTableModelListener(TableModelListener tablemodellistener){

	}

	public void setValueAt(Object obj,int rowIndex,int colIndex){

	}

        public void setUniqueId(int uniqueId){
                this.uniqueId = uniqueId;
        }

        public Integer getSortColumnId() {
                return sortAttributeID;
        }   

        public void setSortColumnId(Integer sortAttributeID) {
                this.sortAttributeID = sortAttributeID;
        }

        public boolean getSortColumnOrder() {
                return sortOrder;
        }

        public void setSortColumnOrder(boolean sortOrder) {
                this.sortOrder = sortOrder;
        }

        public ArrayList getColumns() {
               return this.columns;
        }
}
