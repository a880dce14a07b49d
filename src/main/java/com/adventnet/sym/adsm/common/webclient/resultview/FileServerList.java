/*
 * Builds one page of a file-server result table. initDataSource reads the configured header
 * columns and queries ADSMFileServers joined to ADSMComputerGeneralDetails for those columns plus
 * OBJECT_GUID, using the IS_DELETED criterion, optional search terms and the request's index
 * range. Each result row becomes a map in tableData, and a second count query over the same join
 * and criteria sets totalResultCount. View flags from the menu tables go into details. The getters
 * return empty collections and zero until initDataSource has run.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FileServerList implements com.adventnet.sym.adsm.common.server.resultview.DataSource, TableDataSource
{
	/**
	 * One HashMap per fetched row, appended by initDataSource and never cleared, so calling it
	 * twice on one instance adds the second page after the first.
	 */
	private List tableData = new ArrayList();
	private ArrayList totalColumnList = new ArrayList();
	/**
	 * Count of all matching rows regardless of the page range; stays 0 if an exception occurs
	 * before the count query.
	 */
	private Long  totalResultCount = 0L;
	private Hashtable multipleValueSids = new Hashtable();
	private Hashtable details = new Hashtable();
	private HashMap uniqueColumnIdentityMap = new HashMap();
    private int uniqueId;
	
	@Override
	public List getTableData()
	{
		return tableData;
	}
	
	@Override
    public Long getTotalResultCount() 
	{
        return totalResultCount;
    }
	
	@Override
	public Hashtable getMulitpleValuesSids()
	{
		return multipleValueSids;
	}

	@Override
	public ArrayList getColumnList()
	{
		return totalColumnList;
	}
	
	public int getUniqueId() 
	{
        return uniqueId;
    }
	
	public HashMap getUniqueColIdentityMap()
	{
		// Both entries are put on every call with the same keys, so the map always holds exactly
		// these two mappings.
		uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
		uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
		return uniqueColumnIdentityMap;
	}

	public Hashtable getDetails()
	{
		return details;
	}

	@Override
	public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler)
	{
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			// The filter id doubles as the unique id; setDetails stores the same value under
			// "uniqueId".
			setUniqueId(reqParams.getFilterId());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ArrayList headerColumnList = new ArrayList();
			Long cvId = ColumnConfiguration.getCVId("FileServerList", DelegationUtil.ADMIN_LOGIN_ID);
			// If setDetails throws, for example when no menu mapping row matches the filter id,
			// the catch skips the query and tableData stays empty.
			setDetails(dataObject, reqParams);
			headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
			// The loop below adds SHOW_SEARCH and ATTRIB_COLUMN_NAME to these same maps, so
			// getColumnList returns headers carrying those keys.
			setTotalColumnList(headerColumnList);
			
			String baseTableName = "ADSMFileServers";
			String joinTableName = "ADSMComputerGeneralDetails";
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			Join join = new Join(baseTableName,joinTableName,new String[] {"OBJECT_GUID"},new String[] {"OBJECT_GUID"},2);
			query.addJoin(join);
			
			ArrayList selectColumnList = new ArrayList();
			for(int colList=0;colList < totalColumnList.size();colList++)
			{
				HashMap colDetails = (HashMap) totalColumnList.get(colList);
				String columnName = (String) colDetails.get("COLUMN_NAME");
				// Every header COLUMN_NAME is read as a column of ADSMFileServers, so each
				// configured column must exist on that table.
				selectColumnList.add(Column.getColumn("ADSMFileServers", columnName));
				colDetails.put("SHOW_SEARCH", "true");
				colDetails.put("ATTRIB_COLUMN_NAME", columnName);
			}
			// OBJECT_GUID is selected even when it is not a header, so every row can carry its
			// identifier.
			selectColumnList.add(Column.getColumn("ADSMFileServers", "OBJECT_GUID"));
			query.addSelectColumns(selectColumnList);
			
			query.addSortColumn(new SortColumn(baseTableName, "NAME",true));
			Criteria deletedCriteria = new Criteria(Column.getColumn(joinTableName,"IS_DELETED"),Integer.valueOf(1),0);
			
			String matchingCriteria = reqParams.getMatchCriteria();
			JSONObject searchJsonObj = reqParams.getSearchStringJson();
			Criteria searchCrit = null;
			if(searchJsonObj != null)
			{
				Iterator keys = searchJsonObj.keys();
				while(keys.hasNext())
				{
					  String key = (String) keys.next();
					  String value = searchJsonObj.getString(key);
					  Criteria crit = new Criteria(Column.getColumn(baseTableName, key), value,	12);
					  if(searchCrit == null)
					  {
						  searchCrit = crit;
					  }
					  else
					  {
						  // The match mode is consulted only from the second key on: keys NAME and
						  // OS with "OR" give NAME-term OR OS-term. Any other mode keeps only the
						  // first term, and a null mode throws here.
						  if(matchingCriteria.equalsIgnoreCase("OR"))
						  {
							  searchCrit = searchCrit.or(crit);
						  }
						  else if(matchingCriteria.equalsIgnoreCase("AND"))
						  {
							  searchCrit = searchCrit.and(crit);
						  }
					  }
				 }
			}
			if(searchCrit != null)
			{
				// Search terms are ANDed onto the deleted criterion, and this combined criterion
				// is reused by the count query.
				deletedCriteria = deletedCriteria.and(searchCrit);
			}
			query.setCriteria(deletedCriteria);
			reqParams.getLoginId();
			// The second argument is toIndex minus fromIndex plus one: from 0 to 24 gives 25, so
			// both indexes are inclusive.
			Range range = new Range(reqParams.getFromIndex(),reqParams.getToIndex()-reqParams.getFromIndex()+1);
			query.setRange(range);
			dataSet = relationalAPI.executeQuery(query, connection);
			HashMap rowData = null;
			
			while(dataSet.next())
			{
				rowData = new HashMap();
				HashMap inputValues = null;
				// A null OBJECT_GUID leaves the key absent rather than mapped to null.
				if(dataSet.getValue("OBJECT_GUID") != null)
				{
					rowData.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
				}
				for(int index=0;index < totalColumnList.size();index++)
				{
					inputValues = new HashMap();
					HashMap details = (HashMap) totalColumnList.get(index);
					Integer columnId = (Integer) details.get("COLUMN_ID");
					String columnName = (String) details.get("COLUMN_NAME");
					// Cells are keyed by the Integer column id, not by name; a non-String value
					// fails the cast and ends row filling through the catch.
					rowData.put(columnId, (String) dataSet.getValue(columnName));
				}
				// Every row gets the same client-side click handler.
				rowData.put("ONCLICK_ACTION_SCRIPT", "RVTableView.onRowSelect(this)");
				tableData.add(rowData);
			}
			
			// Total count over the same join and criteria, without the paging range
			query = new SelectQueryImpl(Table.getTable(baseTableName));
		    join = new Join(baseTableName,joinTableName,new String[] {"OBJECT_GUID"},new String[] {"OBJECT_GUID"},2);
		    query.addJoin(join);
		    // Counting OBJECT_GUID without a range gives the total for paging; intValue narrows
		    // the count before it widens to long.
		    query.addSelectColumn(Column.getColumn("ADSMFileServers","OBJECT_GUID").count());
		    query.setCriteria(deletedCriteria);
			setTotalResultCount((long) DBUtil.getCount(query).intValue());
		}
		catch(Exception ex)
		{
			// Failures are only printed, and the fields keep whatever was filled before the
			// exception.
			ex.printStackTrace();
		}
		finally
		{
			// Runs on success and failure, releasing the connection even when dataSet is still
			// null.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
	public void setTotalResultCount(Long totalResultCount) 
	{
        this.totalResultCount = totalResultCount;
    }
	
	public void setTotalColumnList(ArrayList columnList) 
	{
		totalColumnList = columnList;
    }
	
	public void setUniqueId(int uniqueId) 
	{
        this.uniqueId = uniqueId;
    }
	
	private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception
	{
		details.put("uniqueId", reqParams.getFilterId());
		// These four flags are fixed for this view, whatever the menu configuration says.
		details.put("SELECTABLE",2);
		details.put("IS_ACTION_COLUMN",false);
		details.put("RELATIONALTYPE",false);
		Row	viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE, RVCConstants.FILTER_ID), Integer.valueOf(reqParams.getFilterId()), 0));
		// The menu id comes from the mapping row found in the passed dataObject, and the menu
		// details are then loaded from persistence.
		DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(RVCConstants.RVMENUDETAILS_TABLE, new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE, RVCConstants.RV_MENU_ID), (Integer) viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID), 0));
		// When no menu details are returned, SHOW_IMAGE, SHOW_SEARCH, COLUMN_CUSTOM_ENABLE and
		// UNIQUE_COLUMN_NAME are left out of details.
		if(dataObj != null)
		{
			Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
			details.put("SHOW_IMAGE", (Boolean) viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
			details.put("SHOW_SEARCH", (Boolean) viewToObjectTypeMapping.get("SHOW_SEARCH"));
			details.put("COLUMN_CUSTOM_ENABLE", (Boolean) viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
			details.put("UNIQUE_COLUMN_NAME", (String) viewToObjectTypeMapping.get("UNIQUE_COLUMN_NAME"));
		}
	}
	
	/**
	 * ORs one DISTINGUISHED_NAME criterion per entry, so ["A","B"] gives A-term OR B-term. It
	 * returns null for an empty list, and after an exception it returns whatever part of the chain
	 * was built.
	 */
	private static Criteria getCriteria(ArrayList ouList)
	{
		Criteria ouCrit = null;
		try
		{
			for(int i=0;i<ouList.size();i++)
			{
				String ouDN = (String)ouList.get(i);
				Criteria ouCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","DISTINGUISHED_NAME"), ouDN, 11);
				if(ouCrit == null)
				{
					ouCrit = ouCriteria;
				}
				else
				{
					ouCrit = ouCrit.or(ouCriteria);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ouCrit;
	}
}
