/*
 * Loads popup data from the database into table and tree models. fillTableDataModel reads the
 * user's column configuration and may count matching rows and move start to the last page.
 * getTableData then builds the query through getDataSourceQuery and updateQuery, adds sort and
 * range, and turns each row into a JSON object. fillTreeDataModel chooses search data, a tree
 * rebuilt by constructTree, or a node from constructNode, and the hooks that supply these return
 * null here. Each fill method stores the request parameters in a field that getTableData reads to
 * resolve its sort column.
 */
package com.calvodex.ads.fw.common.popup.datasource;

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
import com.calvodex.ads.fw.common.popup.ColumnConfiguration;
import com.calvodex.ads.fw.common.popup.PopupModel;
import com.calvodex.ads.fw.common.popup.PopupReqParams;
import com.calvodex.ads.fw.common.popup.filldatamodel.FillTableDataModel;
import com.calvodex.ads.fw.common.popup.filldatamodel.FillTreeDataModel;
import com.calvodex.ads.fw.common.popup.paramshandler.TablePopupParams;
import com.calvodex.ads.fw.common.popup.paramshandler.TreePopupParams;
import com.calvodex.ads.fw.common.popup.popupmodel.TableModel;
import com.calvodex.ads.fw.common.popup.popupmodel.treemodel.PopupTreeNode;
import com.calvodex.ads.fw.common.popup.popupmodel.treemodel.TreeModel;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonDataSource implements FillTableDataModel, FillTreeDataModel {
	protected PopupReqParams popupReqParams;
	protected TreeModel treeModel;
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, PopupModel dataModel) throws Exception {
		TableModel popupTableModel = (TableModel) dataModel;

		this.popupReqParams = popupReqParams;
		TablePopupParams tablePopupParams = (TablePopupParams) popupReqParams;
		ColumnConfiguration columnConfiguration = new ColumnConfiguration(
				popupReqParams.getModuleName(), UserHandler.getUserId(), popupReqParams.getPopupHandler());
		ArrayList<HashMap<String, Object>> requiredColumns = columnConfiguration.getRequiredColumnList();

		if (tablePopupParams.getTotalCountRequired()) {
            Long count = getTotalCount(requiredColumns, tablePopupParams.getSearchTxt());
			popupTableModel.setTotalResultCount(count);
			if (tablePopupParams.getLastDataRequired()) {
				// Moves start to the first row of the last page, counting from 1. With count 103
				// and range 25, (102 % 25) + 1 gives 3 rows on that page, so start is 103 - 3 + 1
				// = 101. A count of 100 gives 76 and a count of 0 gives 1, while a range of 0
				// throws ArithmeticException.
				tablePopupParams.setStart((int) ((count - ((count - 1) % tablePopupParams.getRange() + 1)) + 1));
			}
        }
		if (tablePopupParams.getTableDataRequired())
		{
			popupTableModel.setColumns(columnConfiguration.getViewColumnList());
			popupTableModel.setTotalColumns(columnConfiguration.getTotalColumnList());
			// Each flagged column is handed to its setter in list order, so when several columns
			// are flagged, the last one in the list is set last.
			for (int k=0;k<requiredColumns.size();k++) {
				HashMap<String,Object> map=requiredColumns.get(k);
				if(map.get("IS_UNIQUE_VALUE_COLUMN")!=null&&(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN"))
				{
					popupTableModel.setUniqueColumnMap(map);
				}
				if(map.get("IS_UNIQUE_DISPLAY_COLUMN")!=null&&(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN"))
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			// Rows are read with the required columns, so each JSON row carries a key for every
			// required COLUMN_NAME.
			JSONArray tableData = getTableData(tablePopupParams.getStart(), tablePopupParams.getRange(), tablePopupParams.getSortColumnNameId(), tablePopupParams.getAscDesc(), requiredColumns, tablePopupParams.getSearchTxt());
			popupTableModel.setTableData(tableData);
		}

	}

	/**
	 * The first column's TABLE_NAME becomes the base table, and an empty list throws
	 * IndexOutOfBoundsException. No joins are added here for columns that name other tables.
	 */
	public SelectQuery getDataSourceQuery(ArrayList columns,String searchText) {
		String tableName = (String) ((HashMap) columns.get(0)).get("TABLE_NAME");
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		updateQuery(query,columns,searchText);
		return query;
	}

	public JSONArray getTableData(int startIndex, int numOfObjects, String sortColumnNameId, boolean isAscDesc, ArrayList totalColumns,String searchText) {
		Connection connection = null;
		DataSet dataSet = null;
		JSONArray tableData = new JSONArray();
		try {
			SelectQuery query = getDataSourceQuery(totalColumns,searchText);
			if (sortColumnNameId != null) {
				HashMap<String, Object> columnDetails = popupReqParams.getPopupHandler().getColumnInfo(sortColumnNameId);
				query.addSortColumn(new SortColumn((String) columnDetails.get("TABLE_NAME"), (String) columnDetails.get("COLUMN_NAME"), isAscDesc));
			}
			// A startIndex of -1 skips the range so that every matching row is read; otherwise
			// numOfObjects rows are read from startIndex.
			if (startIndex != -1) {
				query.setRange(new Range(startIndex, numOfObjects));
			}

			RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				JSONObject tableRowInfo = new JSONObject();

				for (int index = 0; index < totalColumns.size(); index++) {
					HashMap columnDetail = (HashMap) totalColumns.get(index);
					String columnName = (String) columnDetail.get("COLUMN_NAME");
					// Null values become "-" so that each row keeps a key for every column.
					tableRowInfo.put(columnName, dataSet.getValue(columnName) == null ? "-" : dataSet.getValue(columnName));
				}
				tableData.put(tableRowInfo);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DBUtil.safeClose((ResultSet) null, dataSet, (Statement) null, (PreparedStatement) null, connection);
		}
		return tableData;
	}

	/**
	 * Counts with the same query, including the search criteria, that getTableData uses, but
	 * without sort or range. Any failure yields 0.
	 */
	public Long getTotalCount(ArrayList viewColumns, String searchText) {
		Long count = 0L;
		try {
			SelectQuery query = getDataSourceQuery(viewColumns, searchText);
			count = (long) DBUtil.getUnmodifiedQueryCount(query);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	/**
	 * Adds a select column for each entry. When searchText is non-empty, it also ORs in a
	 * criterion (comparator 12 on the formatted text) for each column with VISIBILITY 1 and
	 * IS_SEARCHABLE true. Criteria already on the query are ORed with the search terms, not ANDed.
	 */
	public void updateQuery(SelectQuery query,ArrayList<HashMap<String,Object>> columns,String searchText){
		Criteria searchCrt = query.getCriteria();
		try {
			for (int index = 0; index < columns.size(); index++) {
				HashMap<String, Object> columnDetail = columns.get(index);
				String tableName = (String) columnDetail.get("TABLE_NAME");
				String columnName = (String) columnDetail.get("COLUMN_NAME");

				query.addSelectColumn(Column.getColumn(tableName,columnName));
				if(searchText != null) {
					// These keys are unboxed only when searchText is non-null. A missing key
					// throws, and the catch then skips setCriteria, leaving on the query only the
					// select columns added so far.
					boolean isSearchable = (((Integer) columnDetail.get("VISIBILITY")).intValue() == 1) && ((Boolean) columnDetail.get("IS_SEARCHABLE"));
					if (isSearchable && (!StringUtil.isNullOrEmpty(searchText))) {
						if (searchCrt == null) {
							searchCrt = new Criteria(new Column(tableName, columnName), StringUtil.formatCriteriaValue(searchText, 12), 12, false);
						} else {
							searchCrt = searchCrt.or(new Criteria(new Column(tableName, columnName), StringUtil.formatCriteriaValue(searchText, 12), 12, false));
						}
					}
				}
			}
			query.setCriteria(searchCrt);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, PopupModel dataModel) throws Exception {
		treeModel = (TreeModel) dataModel;
		this.popupReqParams = popupReqParams;

		TreePopupParams treePopupParams = (TreePopupParams) popupReqParams;

		// With search text, even empty text, only search data is set and the root stays null. An
		// empty nodeClicked rebuilds the whole tree, and any other value goes to constructNode.
		PopupTreeNode node = null;
		if (treePopupParams.getSearchText() != null) {
			treeModel.setSearchData(getSearchData());
		} else if (treePopupParams.getNodeClicked().isEmpty()) {
			HashMap<Object, ArrayList<PopupTreeNode>> nodesMap = getAllNodesMap();
			node = constructTree(nodesMap);
		} else {
			node = constructNode();
		}
		treeModel.setRootNode(node);

	}

	/**
	 * nodesMap maps a parent id to its children, and its "root" key holds the root first. The tree
	 * is filled breadth-first from that root. A null map gives null, a missing "root" key throws,
	 * and a cycle among ids keeps the queue from emptying.
	 */
	public PopupTreeNode constructTree(HashMap<Object, ArrayList<PopupTreeNode>> nodesMap) {
		PopupTreeNode root=null;
		if (nodesMap != null) {
			root = nodesMap.get("root").get(0);

			Queue<PopupTreeNode> qu = new ArrayDeque<>();
			qu.add(root);

			while (!qu.isEmpty()) {
				PopupTreeNode node = qu.poll();
				ArrayList<PopupTreeNode> childNodes = nodesMap.get(node.getId());
				if (childNodes != null) {
					node.setChildNodes(childNodes);
					qu.addAll(childNodes);
				}
			}

		}
		return root;
	}

	/**
	 * Returns null in this class, so a node click sets a null root unless a subclass overrides
	 * this method.
	 */
	public PopupTreeNode constructNode() throws Exception {
		return null;
	}

	public HashMap<Object, ArrayList<PopupTreeNode>> getAllNodesMap() throws Exception {
		return null;
	}

	public JSONObject getSearchData() throws Exception {
		return null;
	}
}
