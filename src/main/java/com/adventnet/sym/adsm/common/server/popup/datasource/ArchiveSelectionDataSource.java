/*
 * Supplies the archive-selection popup with one page of audit archives as table rows.
 * fillTableDataModel resolves the popup's data model through init and loads the column layout and
 * its unique value and display columns into the PopupTableDataModel. It then calls getArchiveList,
 * which queries archives joined with their audit metadata and returns positional rows while
 * filling a parallel list of column-name maps. Both lists, the total archive count and the
 * single-or-multiple flag go back into the same model. The tree, search and add/remove fills do
 * nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class ArchiveSelectionDataSource implements FillDataModel{
	
	protected Long pdmId=1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	
	/**
	 * Keeps the request and looks up the PopupDataModel for this PDM id from the singleton's
	 * selection, keyed by popup id and login id. pdmObject is read later for the module name and
	 * the selection mode, so this must run before either is used.
	 */
	public void init(PopupReqParams popReq){
		popupReqParams = popReq;
		pdmId=popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection( popupReqParams.getPopupId(), popupReqParams.getLoginId() ).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) 
	{
			// The caller must pass a PopupTableDataModel; any other DataModel fails this cast
			// before the try block, so that exception is not caught here.
			PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
			Connection con = null;
			DataSet ds = null;
			init(popupReqParams);
			
			try 
			{
				ResourceBundleMgr rbMgr = ResourceBundleMgr.getInstance();
				rbMgr.getBundle();
				Long loginID = popupReqParams.getLoginId();
				Long cvId=0L;
				// The view id is looked up with the admin login id instead of the caller's, so
				// every login gets the column layout configured for the admin.
				cvId=ColumnConfiguration.getCVId(pdmObject.getModuleName(), CommonUtil.ADMIN_LOGIN_ID);
				popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
				ArrayList totalColumn=ColumnConfiguration.getTotalColumnList(cvId);
				// Records the columns flagged as unique value and unique display. getArchiveList
				// reads these maps for the first two cells of each row, so this loop must finish
				// before it is called.
				for(int k=0;k<totalColumn.size();k++)
				{
					HashMap map=(HashMap)totalColumn.get(k);
					Boolean isUniqueValuecolumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
					if(isUniqueValuecolumn)
					{
						popupTableModel.setUniqueColumnMap(map);
					}
					Boolean isUniqueDisplaycolumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplaycolumn)
					{
						popupTableModel.setUniqueDisplayColumnMap(map);
					}
				}
				popupReqParams.getSearchTxt();
				popupReqParams.getDomainName();
				
				// The paging total is the row count of ADSMAuditArchive, with null passed as the
				// criteria argument.
				Integer totalResultCount = MetaTableHandler.getRowsCount("ADSMAuditArchive", null);
								
				// Passed into getArchiveList and filled there with one column-name map per row,
				// alongside the returned positional rows.
				ArrayList tableViewData = new ArrayList();
				String sortColumn = popupReqParams.getsortColumn();
				// An empty sort column falls back to ARCHIVE_NAME, which the query sorts on the
				// archive table.
				if(sortColumn.equalsIgnoreCase("")){
					sortColumn = "ARCHIVE_NAME";
				}
				ArrayList tableData = getArchiveList(popupReqParams.getStartingIndex(), popupReqParams.getRange(), popupTableModel, loginID, tableViewData, sortColumn, popupReqParams.getisAscDesc());
				popupTableModel.setTableData(tableData);
				popupTableModel.setTableViewData(tableViewData);
				popupTableModel.setTotalResultCount(totalResultCount);
				popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			}
			catch (Exception e) 
			{
			 e.printStackTrace();
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(ds, con);
			}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}
	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}
	
	/**
	 * Runs one paged, sorted query and turns each result row into two forms. One is a list ordered
	 * as unique value, unique display and then each view column. The other is a map from column
	 * name to the same values, appended to tableViewData. Exceptions are printed and the rows
	 * gathered so far are returned, so a failed query yields an empty list.
	 */
	private ArrayList getArchiveList(int startIndex, int numOfObjects, PopupTableDataModel popupTableModel, Long loginID, ArrayList tableViewData, String sortColumn, boolean isAscDesc) {
		ArrayList  tableData= new ArrayList();
		Connection con = null;
		DataSet ds = null;
		try {
			String tableName = "ADSMAuditArchive";
			String joinTableName = "ADSMAuditMetaTable";

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			// Links each archive to its audit metadata rows through the shared ARCHIVE_NAME
			// column.
			Join archToAudit = new Join(tableName, joinTableName, new String[] { "ARCHIVE_NAME" }, new String[] { "ARCHIVE_NAME" }, 1);
			sq.addSelectColumn(Column.getColumn(tableName, "ARCHIVE_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "ARCHIVE_NAME"));
			sq.addSelectColumn(Column.getColumn(tableName, "ARCHIVE_TIME"));
			sq.addSelectColumn(Column.getColumn(tableName, "BACKUP_DIRECTORY"));
			sq.addSelectColumn(Column.getColumn(joinTableName, "AUDIT_START_TIME"));
			sq.addSelectColumn(Column.getColumn(joinTableName, "AUDIT_END_TIME"));
			sq.addJoin(archToAudit);
			
			// Filters the joined metadata on its TABLE_NAME column against ADSMAuditDetails.
			Criteria detTabCrit = new Criteria(Column.getColumn(
					joinTableName, "TABLE_NAME"), "ADSMAuditDetails",
					0);
			sq.setCriteria(detTabCrit);

			// Pages the result; startIndex and numOfObjects come straight from the request's
			// starting index and range.
			sq.setRange(new Range(startIndex, numOfObjects));
			// ARCHIVE_NAME and ARCHIVE_TIME are sorted on the archive table; any other sort name is
			// looked up on the meta table, so it must be a column there.
			if(sortColumn.equalsIgnoreCase("ARCHIVE_NAME") || sortColumn.equalsIgnoreCase("ARCHIVE_TIME")){
				sq.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), isAscDesc));
			}
			else{
				sq.addSortColumn(new SortColumn(Column.getColumn(joinTableName, sortColumn), isAscDesc));
			}
			
			RelationalAPI relapi = RelationalAPI.getInstance();
			con = relapi.getConnection();
			ds = relapi.executeQuery(sq, con);		
		
			ArrayList columnList = popupTableModel.getColumnList();
			HashMap uniqueColMap=popupTableModel.getUniqueColumnMap();
			HashMap uniqueDisplayColMap=popupTableModel.getUniqueDisplayColumnMap();
			while(ds.next())
			{
				ArrayList row=new ArrayList();
				HashMap hashMap=new HashMap();
				// The unique value and display maps must already have been set by
				// fillTableDataModel; their COLUMN_NAME entries pick the first two cells of the
				// row.
				String columnName=(String) uniqueColMap.get("COLUMN_NAME");
				row.add(ds.getValue(columnName));
				hashMap.put(columnName, ds.getValue(columnName));
				columnName=(String) uniqueDisplayColMap.get("COLUMN_NAME");
				// The display column value is cast to String, so the configured display column
				// must hold text.
				String columnValue=(String)ds.getValue(columnName);
				row.add(columnValue);
				hashMap.put(columnName, columnValue);
				for(int index=0;index<columnList.size();index++)
				{
					HashMap mapDetails=(HashMap)columnList.get(index);
					columnName=(String) mapDetails.get("COLUMN_NAME");
					// ARCHIVE_TIME, AUDIT_START_TIME and AUDIT_END_TIME are read as Long and
					// formatted for the login through DateTimeUtil, and a null time shows as "-".
					// Every other column is copied as stored.
					if(!(columnName.equalsIgnoreCase("ARCHIVE_TIME") || columnName.equalsIgnoreCase("AUDIT_START_TIME") || columnName.equalsIgnoreCase("AUDIT_END_TIME")))
					{
						row.add(ds.getValue(columnName));
						hashMap.put(columnName, ds.getValue(columnName));
					}
					else
					{
						Long timeInMillis  = (Long) ds.getValue(columnName);
						String formattedTime = "-";
						if(timeInMillis!=null)
						{
							formattedTime=DateTimeUtil.formatDate(timeInMillis, loginID);
						}
						row.add((formattedTime));
						hashMap.put(columnName, (formattedTime));
					}
				}
				// Index i of tableData and index i of tableViewData describe the same result row.
				tableData.add(row);
				tableViewData.add(hashMap);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return tableData;
	}
}
