/*
 * Fills popup data models from the database. For a table popup it builds a select query over the
 * configured required columns, can count the matching rows, and fetches one page of rows as JSON.
 * For a tree popup it links a map of parent ids to child nodes into a tree. Each fill method
 * stores the request parameters in a shared field, and getTableData reads that field to resolve
 * the sort column, so a fill method must run first. getDataSourceQuery and updateQuery shape the
 * query for both the count and the page fetch, so both use the same columns and search criteria.
 */
package com.calvodex.ads.fw.common.mgmt.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.mgmt.popup.ColumnConfiguration;
import com.calvodex.ads.fw.common.mgmt.popup.PopupModel;
import com.calvodex.ads.fw.common.mgmt.popup.PopupReqParams;
import com.calvodex.ads.fw.common.mgmt.popup.filldatamodel.FillTableDataModel;
import com.calvodex.ads.fw.common.mgmt.popup.filldatamodel.FillTreeDataModel;
import com.calvodex.ads.fw.common.mgmt.popup.paramshandler.TablePopupParams;
import com.calvodex.ads.fw.common.mgmt.popup.paramshandler.TreePopupParams;
import com.calvodex.ads.fw.common.mgmt.popup.popupmodel.TableModel;
import com.calvodex.ads.fw.common.mgmt.popup.popupmodel.treemodel.PopupTreeNode;
import com.calvodex.ads.fw.common.mgmt.popup.popupmodel.treemodel.TreeModel;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonDataSource implements FillTableDataModel, FillTreeDataModel{
	
	private static final Logger LOGGER = Logger.getLogger(CommonDataSource.class.getName());
	
	/**
	 * Set by either fill method before any query runs. getTableData reads its popup handler to
	 * look up the sort column.
	 */
	protected PopupReqParams popupReqParams;
	
	/**
	 * Holds the tree model passed to the most recent fillTreeDataModel call.
	 */
	protected TreeModel treeModel;
	
	/**
	 * Casts the model and the parameters to their table types, so it accepts only a TableModel and
	 * TablePopupParams; a ClassCastException reaches the caller.
	 */
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, PopupModel dataModel) throws Exception
	{
		TableModel popupTableModel = (TableModel) dataModel;
		this.popupReqParams = popupReqParams;
		
        TablePopupParams tablePopupParams = (TablePopupParams) popupReqParams;
		
        // The column configuration depends on the module, the current user and the popup handler.
        // Its required columns drive both the count query and the page query.
        ColumnConfiguration columnConfiguration = new ColumnConfiguration(popupReqParams.getModuleName(), UserHandler.getUserId(), popupReqParams.getPopupHandler());
        ArrayList<HashMap<String, Object>> requiredColumns = columnConfiguration.getRequiredColumnList();
        
        if(tablePopupParams.getTotalCountRequired())
        {
            Long count = getTotalCount(requiredColumns, tablePopupParams.getSearchTxt());
            popupTableModel.setTotalResultCount(count);
            
            // Example with 53 rows and a range of 25: (52 / 25) * 25 + 1 = 51, so the last page
            // starts at row 51. With 0 rows, long division gives -1 / 25 = 0, so the start becomes
            // 1.
            if(tablePopupParams.getLastDataRequired())
            {
            	// get start index for last data i.e the range below total count for last data
                tablePopupParams.setStart((int) (((count - 1) / tablePopupParams.getRange()) * tablePopupParams.getRange() + 1));
            }
        }
        
        // The view and total column lists are set only when rows are requested, so a count-only
        // request leaves them untouched.
        if(tablePopupParams.getTableDataRequired())
        {
            popupTableModel.setColumns(columnConfiguration.getViewColumnList());
            popupTableModel.setTotalColumns(columnConfiguration.getTotalColumnList());
            
            // The flags are boxed Booleans in the column maps. A null entry is skipped, and each
            // column flagged true is passed to the matching setter.
            for(int k=0; k<requiredColumns.size(); k++){
                HashMap<String,Object> map = requiredColumns.get(k);
                if(map.get("IS_UNIQUE_VALUE_COLUMN")!=null && (boolean)map.get("IS_UNIQUE_VALUE_COLUMN")){
                    popupTableModel.setUniqueColumnMap(map);
                }
                if(map.get("IS_UNIQUE_DISPLAY_COLUMN")!=null && (boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN")){
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }

            // Uses the start index, which may have been moved to the last page above.
            JSONArray tableData = getTableData(tablePopupParams.getStart(), tablePopupParams.getRange(), tablePopupParams.getSortColumnNameId(), tablePopupParams.getAscDesc(), requiredColumns, tablePopupParams.getSearchTxt());
                
            popupTableModel.setTableData(tableData);
        }
		
	}
	
	/**
	 * Get select query with required columns
	 * @param columns
	 * 				required columns
	 * @return
	 * 				SelectQuery
	 */
	public SelectQuery getDataSourceQuery(ArrayList columns, String searchText)
    {
        // The base table comes from the first column's TABLE_NAME, so the list must not be empty.
        // An empty list throws IndexOutOfBoundsException, which getTableData and getTotalCount
        // catch and log.
        String tableName = (String) ((HashMap)columns.get(0)).get("TABLE_NAME");
        SelectQuery query =  new SelectQueryImpl(Table.getTable(tableName));
        
        updateQuery(query, columns, searchText);
        return query;
    }
	
	/**
	 * Get table data as JSON objects. @See {@link TableModel}
	 * 
	 * @param startIndex
	 * 				Starting index of data required.
	 * @param numOfObjects
	 * 				Number of data required (Range).
	 * @param sortColumnId
	 * 				Sort column name id. If this column id is null, no sort column is required.
	 * @param isAsc
	 * 				Sort column's order. If true ascending order, else descending order.
	 * @param totalColumns
	 * 				Required columns to fetch table data.
	 * @param searchText
	 * 				Search query text. If null, search will be disabled.
	 * @return
	 * 				Returns table data as JSON Objects.
	 */
	public JSONArray getTableData(int startIndex, int numOfObjects, String sortColumnId, boolean isAsc, ArrayList totalColumns,String searchText)
    {
        // Failures are logged, not thrown. Callers get whatever rows were collected before the
        // error, which may be an empty array.
        Connection connection = null;
        DataSet dataSet = null;
        JSONArray tableData = new JSONArray();
        
        try {   
            SelectQuery query = getDataSourceQuery(totalColumns, searchText);
            
            // The sort details come from the popup handler, so popupReqParams must already be set
            // by a fill method.
            if(sortColumnId != null)
            {
            	HashMap<String, Object> columnDetails = popupReqParams.getPopupHandler().getColumnInfo(sortColumnId);
            	query.addSortColumn(new SortColumn((String) columnDetails.get("TABLE_NAME"),(String) columnDetails.get("COLUMN_NAME"),isAsc));
            }
            // a startIndex of -1 fetches all rows without a range
            if(startIndex!=-1)
            {
            	query.setRange(new Range(startIndex, numOfObjects));
            }
            
            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query,connection);
            while(dataSet.next())
            {
                JSONObject tableRowInfo = new JSONObject();
                // Each row becomes an object keyed by COLUMN_NAME. A null value is stored as "-",
                // because org.json's put with null would drop the key.
                for(int i=0; i<totalColumns.size(); i++)
                {
                    HashMap columnDetail = (HashMap) totalColumns.get(i);
                    String columnName = (String) columnDetail.get("COLUMN_NAME");
                    tableRowInfo.put(columnName,(dataSet.getValue(columnName)==null?"-":dataSet.getValue(columnName)));
                }
                tableData.put(tableRowInfo);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while fetching table data in getTableData.", e);
        }
        finally
        {
            // Closes the data set and the connection whether or not the query failed; the other
            // arguments are passed as null.
            DBUtil.safeClose((ResultSet)null, dataSet, (Statement)null, (PreparedStatement)null, connection);
        }
        return tableData;
    }
	
	/**
	 * Get total count of table data.
	 * @param viewColumns
	 * 				Required columns to fetch table data.
	 * @param searchText
	 * 				Search query text. If null, search will be disabled.
	 * @return
	 * 				Returns ToalCOunt of table data.
	 */
	public Long getTotalCount(ArrayList viewColumns, String searchText)
    {
        // Stays 0 when building or counting the query fails, so an error looks like an empty
        // result.
        Long count = 0L;
        try
        {
            SelectQuery query = getDataSourceQuery(viewColumns,searchText);
            // Counts against the query from getDataSourceQuery, which has no range or sort, so the
            // total covers every matching row.
            count = (long) DBUtil.getUnmodifiedQueryCount(query);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred in getTotalCount: "+e.getMessage(),e);
        }       
        return count;
    }
	
	public void updateQuery(SelectQuery query, ArrayList<HashMap<String, Object>> columns, String searchText)
    {
        // Starts from the query's existing criteria, so search conditions are ORed onto it rather
        // than replacing it.
        Criteria searchCrt = query.getCriteria();
        try
        {
            // Every column is added as a select column. A column adds a search condition only when
            // searchText is non-empty, VISIBILITY equals 1 and IS_SEARCHABLE is true.
            for(int i=0; i<columns.size() ; i++)
            {
                HashMap<String, Object> columnDetail = columns.get(i);
                String tableName = (String) columnDetail.get("TABLE_NAME");
                String columnName = (String) columnDetail.get("COLUMN_NAME");
                query.addSelectColumn(Column.getColumn(tableName, columnName));
                
                if(searchText != null)
                {
                    // When searchText is non-null, a missing VISIBILITY or IS_SEARCHABLE makes the
                    // unboxing cast throw. The catch then skips setCriteria, leaving only the
                    // columns added so far and the original criteria.
                    boolean isSearchable = ((int) columnDetail.get("VISIBILITY") == 1) && (boolean) columnDetail.get("IS_SEARCHABLE");
                    
                    if(isSearchable && (!StringUtil.isNullOrEmpty(searchText)))
                    {
                        if(searchCrt == null)
                        {
                            // Each searchable column gets the same formatted search value and
                            // comparator code, so a row matches if any searchable column matches.
                            searchCrt = new Criteria(new Column(tableName, columnName), StringUtil.formatCriteriaValue(searchText, 12), 12, false);
                        }
                        else
                        {
                            searchCrt = searchCrt.or(new Criteria(new Column(tableName, columnName), StringUtil.formatCriteriaValue(searchText, 12), 12, false));
                        }
                    }
                    
                }
                
            }
            // Runs after the loop so all conditions are applied together. If no column added a
            // condition, this writes back the original criteria.
            query.setCriteria(searchCrt);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred in updateQuery.",e);
        }
        
    }
	
	/**
	 * Chooses one of three paths. It returns search data when searchText is non-null, the full
	 * tree when no node was clicked, and otherwise a single node. The root node is set even when
	 * it is null, as it is on the search path.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, PopupModel dataModel) throws Exception
	{
		treeModel = (TreeModel) dataModel;
		this.popupReqParams = popupReqParams;

		TreePopupParams treePopupParams = (TreePopupParams) popupReqParams;
		
		PopupTreeNode node = null;
		
		if(treePopupParams.getSearchText()!=null) 
        {
			// Search data is only required
            treeModel.setSearchData(getSearchData());
        }
        else if(treePopupParams.getNodeClicked().isEmpty())
        {
        	// if any node is not clicked. Need to construct complete tree
        	HashMap<Object, ArrayList<PopupTreeNode>> nodesMap = getAllNodesMap();	
        	node = constructTree(nodesMap);
        }
        else
        {
        	// need to construct a single node(fill child nodes) 
        	node = constructNode();
        }
		
		treeModel.setRootNode(node);		
	}
	
	public PopupTreeNode constructTree(HashMap<Object, ArrayList<PopupTreeNode>> nodesMap)
	{
		PopupTreeNode root = null;
		if(nodesMap!=null)
		{	
			// The map keys child lists by parent id, and the list under "root" holds the top node.
			// A missing "root" entry throws NullPointerException.
			root = nodesMap.get("root").get(0);
			
			// Breadth-first walk: each dequeued node gets the list stored under its id as its
			// children, and those children are queued in turn. The map must not contain a cycle,
			// or the walk never ends.
			Queue<PopupTreeNode> qu = new ArrayDeque<PopupTreeNode>();
			qu.add(root);
			
			while(!qu.isEmpty())
			{
				PopupTreeNode node = qu.poll();
				ArrayList<PopupTreeNode> childNodes = nodesMap.get(node.getId());
				
				if(childNodes!=null)
				{
					node.setChildNodes(childNodes);
					qu.addAll(childNodes);
				}
			}
		}
		
		return root;
	}
    
    /**
     * Returns null in this class, so the clicked-node path sets a null root unless a subclass
     * overrides it.
     */
    public PopupTreeNode constructNode() throws Exception
    {
		return null;
    	
    }
    
    /**
     * Returns null in this class, which makes constructTree return a null root.
     */
    public HashMap<Object, ArrayList<PopupTreeNode>> getAllNodesMap() throws Exception
    {
    	return null;
    }
    
    /**
     * Returns null in this class, so the search path sets null search data unless a subclass
     * overrides it.
     */
    public JSONObject getSearchData() throws Exception
    {
    	return null;
    }
}
