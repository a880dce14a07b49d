package com.adventnet.sym.adsm.common.server.resultview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * A Swing TableModel that also carries selection mode, total count, column metadata, per-row
 * details and sort state for a result view table.
 */
public interface SelectionTableModel extends TableModel  {

    // To set the value the row is single (or) multiple
	public void setIsSingleOrMultiple(Integer  isSingleOrMultiple);
    public Integer getIsSingleOrMultiple();
    
    // Count of the result view
    public Long getTotalResultCount();
    
    // Count of the Header Column
    public int getHeaderColumnCount();

    // Column details and row properties
    public HashMap getColumnMap(int columnIndex);
    /**
     * Reads a named property of a row rather than a cell value by column index.
     */
    public Object getRowProp(int rowIndex,String columnName);

    // To Set and get the unique Identifier of the Table 
    public void setUniqueId(int uniqueId);
    public int getUniqueId();

     // Store the Values of Index and the ColumnId
    // This Map will store the corresponding ColumnId for the identity.
    public HashMap getUniqueColIdentityMap();
    
    // Rowdetails stored here in the hash table
    // Individual rows can contain many details
    public Hashtable getDetails();

    // Set the table data
    public void setTableData(List tableData);

    // Result View row count
    public void setTotalResultCount(Long totalResultCount);

    // Column list 
    public void setColumnList(ArrayList columnsList);

    // For Showing the multiple selections 
    public void setMulitpleValuesSids(Hashtable multipleValueSids);

    // Set the Details.
    public void setDetails(Hashtable details);

    // Set the unique Identity for the RV Table Rows
    public void setUniqueColIdentityMap(HashMap uniqueColIdentityMap);

    
    /**
     * The sort column id and its order together describe the current sort of the table data.
     */
    public Integer getSortColumnId();
    public void setSortColumnId(Integer sortColumnId);

    public boolean getSortColumnOrder();
    public void setSortColumnOrder(boolean sortColumnOrder);

    // Get the Column list
    public ArrayList getColumns();

    // To get The Table Data.
    public List getTableData();

    // To get the Multiple Values SId
    public Hashtable getMultipleValueSids();

}
