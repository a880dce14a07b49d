/*
 * Fills a popup table model with DFS namespace rows from ADSMDFSNamespaces, keeping only those
 * whose OBJECT_GUID also appears in ADSMConfiguredDFSNamespaces through an inner join.
 * fillTableDataModel first calls init, which stores the request and looks up the popup data model
 * through PopupSingleton; getData and fillShareData later read that stored request, so they depend
 * on init having run. The steps are: read the column configuration, build an optional path search
 * criteria, count matches with getCount, fetch one page with getData only when the count is
 * nonzero, and turn the rows into table data with fillShareData. The tree, add-remove and search
 * fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class DFSServerSelection implements FillDataModel {

	Long pdmId=1L;
	/**
	 * Popup data model resolved in init; it supplies the single-or-multiple selection type.
	 */
	PopupDataModel pdmObject = null;
	PopupReqParams popupReqParams=null;
	/**
	 * Column table for the search criteria; getData and getCount query a local copy of the same
	 * table name, so the criteria column matches the queried base table.
	 */
	String resultTableName="ADSMDFSNamespaces";


	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		// The chained lookup needs a popup selection for this popup id and login id, and a PDM
		// under pdmId inside it.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);

	}

	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel idataModel)
	{
		PopupExplorerDataModel popupTableModel = (PopupExplorerDataModel)idataModel ;
		init(popupReqParams);
		Integer selectionType= pdmObject.getIsSingleOrMultiple();
		String cvModule =  "DFSNamespaceSelection";
		boolean isRefresh = false;
		try
		{
			// The column layout comes from the fixed DFSNamespaceSelection view as configured for
			// the admin login, so it does not vary with the requesting login.
			Long cvId = ColumnConfiguration.getCVId(cvModule,DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
			//To get the Unique Column and Unique Display Column
			for(int k =0;  k<totalColumnList.size();k++)
			{
				HashMap map = (HashMap)totalColumnList.get(k);
				// Each column map must hold both flag entries, because they are unboxed directly;
				// a missing one throws, and the catch below ends the fill with the model only
				// partly set.
				Boolean isUniqueColumn  =  (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn)
					popupTableModel.setUniqueColumnMap(map);
				Boolean isUniqueDisplayColumn  =  (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
					popupTableModel.setUniqueDisplayColumnMap(map);
			}
			//set ViewColumnList
			popupTableModel.setColumnList(viewColumnList);
			//set selection Type
			popupTableModel.setIsSingleOrMultiple(selectionType);
			//set child availability in DataModel
			popupTableModel.setIsBrowsable(false);
			//To get the Search Text
			String searchText = popupReqParams.getSearchTxt();
			
			// Stays null when no search text is given, so both queries below run without a filter.
			Criteria criteria =null;			
			if(searchText!=null && !searchText.equals(""))
			{
				// The term is wrapped in asterisks so the LIKE match can hit anywhere in the path,
				// for example input share becomes the pattern *share*.
				searchText ="*"+searchText+"*";
				criteria = new Criteria(Column.getColumn(resultTableName,"EntryPath"),searchText,QueryConstants.LIKE);

			}
			// The count uses the same join and criteria as getData but no range, so it is the
			// total across all pages, not the size of the current page.
			int totalCount = getCount(criteria);
			ArrayList namespaces = new ArrayList();
			// A zero count skips the data query; fillShareData still runs on the empty list, so
			// the model gets empty table data.
			if(totalCount!=0)
			{			
				namespaces = getData(criteria);
			}
			fillShareData(popupTableModel,namespaces);
			popupTableModel.setTotalResultCount(totalCount);
		}catch(Exception e)
		{
			// Failures are only printed; the model keeps whatever was set before the exception.
			e.printStackTrace();
        }
	}
	public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idatamodel)
	{
		
	}
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel idatamodel)
	{
		
	}
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel idatamodel)
	{
		
	}
	/**
	 * Runs the paged, sorted namespace query and copies each row's EntryPath, OBJECT_GUID, State
	 * and DOMAIN_NAME into a Properties object; UNIQUE_ID is selected but not copied. Returns an
	 * empty list when no rows match or the query fails.
	 */
	public ArrayList getData(Criteria criteria)
	{
		String baseTable = "ADSMDFSNamespaces";
	    String configuredDFSTable = "ADSMConfiguredDFSNamespaces";
       	ArrayList resultList = new ArrayList();
		try
		{
			SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTable));

			// The inner join on OBJECT_GUID drops namespaces that have no entry in the configured
			// table.
			Join join = new Join(baseTable,configuredDFSTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);

			sq.addJoin(join);
			
			sq.addSelectColumn(Column.getColumn(baseTable,"UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn(baseTable,"EntryPath"));
			sq.addSelectColumn(Column.getColumn(baseTable,"OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(baseTable,"State"));
			sq.addSelectColumn(Column.getColumn(baseTable,"DOMAIN_NAME"));
			sq.setCriteria(criteria);
			// The paging values come from the request stored by init.
			int startIndex= popupReqParams.getStartingIndex();
			int toIndex=popupReqParams.getRange();
			Range range = new Range(startIndex,toIndex);
			// A starting index of -1 means no range is set, so every matching row is returned.
			if(startIndex!=-1)
				sq.setRange(range);
			// Sorting on EntryPath keeps successive pages in a consistent order.
			sq.addSortColumn(new SortColumn(baseTable,"EntryPath",true));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty())
			{
				for(Iterator iterator = dataObject.getRows(baseTable); iterator.hasNext() ; )
				{
					Row row = (Row) iterator.next();
					Properties prop = new Properties();
					prop.setProperty("EntryPath",(String) row.get("EntryPath"));
					prop.setProperty("OBJECT_GUID",(String) row.get("OBJECT_GUID"));
					prop.setProperty("State",(String) row.get("State"));
					prop.setProperty("DOMAIN_NAME",(String) row.get("DOMAIN_NAME"));

					resultList.add(prop);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultList;
	}
	/**
	 * Counts distinct UNIQUE_ID values over the same join and criteria as getData through
	 * DBUtil.getCount, and returns 0 if the query fails, which the caller treats the same as no
	 * matches.
	 */
	public static int getCount(Criteria crit)
	{
		int count = 0;
		String baseTable = "ADSMDFSNamespaces";
	    String configuredDFSTable = "ADSMConfiguredDFSNamespaces";
		try
		{
			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTable));

			Join join = new Join(baseTable,configuredDFSTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);

			query.addJoin(join);
			
			query.setCriteria(crit);
			Column countColumn = Column.getColumn(baseTable,"UNIQUE_ID");
			// Counting distinct ids keeps a namespace that the join repeats from being counted
			// more than once.
			countColumn = countColumn.distinct();
			query.addSelectColumn(countColumn.count());
			count=DBUtil.getCount(query);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}
	/**
	 * Turns each namespace Properties object into two row forms: a list row for the table data and
	 * a map row keyed by column name for the table view data. It reads the unique and unique
	 * display column maps set in fillTableDataModel, so those must be set before it runs.
	 */
	public void fillShareData(PopupExplorerDataModel popupTableModel,ArrayList namespaces){
		ArrayList columns = popupTableModel.getColumnList();
		String path = popupReqParams.getFolderPath();
		Long loginId = popupReqParams.getLoginId();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		ArrayList tableData = new ArrayList();
		ArrayList tableViewData = new ArrayList();
		for(int i=0;i<namespaces.size();i++)
		{
			Properties prop = (Properties)namespaces.get(i);
			
			ArrayList tableRow = new ArrayList();
			HashMap tableRowMap = new HashMap();
			
			// In the map row, the unique column's name maps to OBJECT_GUID and the unique display
			// column's name maps to EntryPath.
			String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
			String shareName = (String) prop.get("OBJECT_GUID");
			tableRowMap.put(columnName,shareName);
			columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
			path = (String) prop.get("EntryPath");
			tableRowMap.put(columnName,path);
			//To add vale to the table
			tableRow.add(path);
			tableRow.add(shareName);
			//add  all the column details 
			for(int index=0;index<columns.size();index++)
			{
				HashMap mapDetails = (HashMap)columns.get(index);
				columnName = (String)mapDetails.get("COLUMN_NAME");
				Object value =  prop.get(columnName);
				tableRow.add(value);
				tableRowMap.put(columnName,value);
			}
			tableData.add(tableRow);  
			// for viewDialog Add all the table row for the TableView Map
			tableViewData.add(tableRowMap);  
		}
		//set the table data
		popupTableModel.setTableData(tableData);
		popupTableModel.setTableViewData(tableViewData);
	}
}
