/*
 * Fills a popup table with ADSTFATrust trusted-browser records that match the requesting login's
 * name and domain, narrowed by the search text on USER_AGENT. fillTableDataModel calls init,
 * builds one Criteria through getCriteria, and passes it to getTrustedBrowserCount for the total
 * and to getTrustedBrowserList for one page of Properties records. Each record becomes the same
 * cells twice: a positional row in tableData and a map keyed by column name in tableViewData. The
 * action column gets an HTML remove link and TIME gets a formatted date. getCriteria reads the
 * popupReqParams field, so init must run before it.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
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
import java.util.Properties;

public class TrustedBrowserDataSource implements FillDataModel 
{
	protected Long pdmId=(long)1;
	protected PopupDataModel pdmObject=null;
	protected PopupReqParams popupReqParams=null;

	/**
	 * Stores the request and resolves this popup's data model by popup id, login id and PDM id,
	 * which sets pdmObject for the module name and selection mode.
	 */
	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams = popupReqParams;
		this.pdmId =  popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}
	
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
	{
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		init(popupReqParams);
		
		try {     
			// The selection mode is set to 0 first and replaced with the PDM's mode only at the
			// end. If anything fails partway through, it stays 0.
			popupTableModel.setIsSingleOrMultiple(0);
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			
			ArrayList toBeExcludeEscapeHtmlColumnIndexes = new ArrayList();
			
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// Every column map must have non-null unique flags, because unboxing a null Boolean
			// throws and ends the fill in the catch.
			for(int k =0; k< totalColumn.size(); k++){
				HashMap map =(HashMap)totalColumn.get(k);
				Boolean isUniqueColumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			Criteria criteria = getCriteria();
			
			// The count and the page use the same criteria object, so the total and the paged rows
			// are computed over the same match set.
			Integer count = getTrustedBrowserCount(criteria);
			ArrayList objectList =  getTrustedBrowserList(popupReqParams.getStartingIndex(), popupReqParams.getRange(),criteria);
			
			ArrayList columns=popupTableModel.getColumnList();
			HashMap mapDetails;
			
			// Both maps come from the loop above. If no column was flagged, the map is null and
			// building the first row throws.
			HashMap uniqueColumnMap=popupTableModel.getUniqueColumnMap();
			HashMap uniqueDisplayColumnMap=popupTableModel.getUniqueDisplayColumnMap();
			ArrayList tableData = new ArrayList();
			if(objectList!= null){
				for(int i=0; i<objectList.size(); i++)
				{
					Properties prop = (Properties)objectList.get(i);
					System.out.println("Prop : "+prop);
					ArrayList tableRow = new ArrayList();
					String columnName="";
					
					// Each row starts with the unique value and the unique display value, followed
					// by one cell per view column. This two-cell prefix is why view column
					// positions are shifted by two below.
					columnName=(String)uniqueColumnMap.get("COLUMN_NAME");
					tableRow.add(prop.get(columnName));
					columnName=(String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					tableRow.add(prop.get(columnName));
				
					for(int index=0; index<columns.size(); index++)
					{ 
						 mapDetails = (HashMap)columns.get(index);
						 columnName= (String)mapDetails.get("COLUMN_NAME");
						 
						 // The action cell holds a remove link that carries the record ID. Its
						 // cell position is recorded once, so view index 3 gives cell 5, and the
						 // model then leaves that HTML unescaped.
						 if(columnName.equalsIgnoreCase("action")){
							 tableRow.add("<a class=\"greenlinktxt\" href=\"javascript:TFASelfConfig.deleteTFATrustedBrowsers('"+(Long)prop.get("ID")+"','false')\" alt=\"Remove\">" +rb.getString("admp.common.text.remove")+"</a>");
							 if(!toBeExcludeEscapeHtmlColumnIndexes.contains(index+2)){
								 toBeExcludeEscapeHtmlColumnIndexes.add(index+2);
							 }
						 }
						 else if(columnName.equalsIgnoreCase("TIME")){
							 // TIME is read as a Long and formatted for the requesting login
							 // through DateTimeUtil.
							 Long fileTime = (Long)prop.get(columnName);
							 String val = DateTimeUtil.formatDate(fileTime, popupReqParams.getLoginId());
							 tableRow.add(val);
						 }
						 else{
							 // Every other view column is cast to String, so these columns must
							 // hold text values.
							 tableRow.add((String)prop.get(columnName));	 
						 }
					}
					tableData.add(tableRow);
				}
			}
			
			ArrayList tableViewData = new ArrayList();
			// Builds the same content keyed by column name. When a view column is the action
			// column, UNIQUE_ID is also set to the record ID.
			if(objectList!= null){
				for(int i=0; i<objectList.size(); i++)
				{
					Properties prop = (Properties)objectList.get(i);
					HashMap tableRow = new HashMap();
					String columnName="";
					columnName=(String)uniqueColumnMap.get("COLUMN_NAME");
					tableRow.put(columnName,prop.get(columnName));
					columnName=(String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					tableRow.put(columnName,prop.get(columnName));
				
					for(int index=0; index<columns.size(); index++)
					{ 
						 mapDetails = (HashMap)columns.get(index);
						 columnName= (String)mapDetails.get("COLUMN_NAME");
						 
						 if(columnName.equalsIgnoreCase("action")){
							 tableRow.put(columnName,"<a class=\"greenlinktxt\" href=\"javascript:TFASelfConfig.deleteTFATrustedBrowsers('"+(Long)prop.get("ID")+"','false')\" alt=\"Remove\">" +rb.getString("admp.common.text.remove")+"</a>");
							 tableRow.put("UNIQUE_ID",((Long)prop.get("ID")));
							 if(!toBeExcludeEscapeHtmlColumnIndexes.contains(index+2)){
								 toBeExcludeEscapeHtmlColumnIndexes.add(index+2);
							 }
						 }
						 else if(columnName.equalsIgnoreCase("TIME")){
							 Long fileTime = (Long)prop.get(columnName);
							 String val = DateTimeUtil.formatDate(fileTime, popupReqParams.getLoginId());
							 tableRow.put(columnName,val);
						 }
						 else{
							 tableRow.put(columnName,(String)prop.get(columnName));	 
						 }
					}
					tableViewData.add(tableRow);
				}
			}
			popupTableModel.setToBeExcludeEscapeHtmlColumnIndexes(toBeExcludeEscapeHtmlColumnIndexes);
			popupTableModel.setTableData(tableData);
			popupTableModel.setTableViewData(tableViewData);
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/*
	 * This method returns the number of trusted browsers matching the criteria
	 */

	private Integer getTrustedBrowserCount(Criteria criteria)
	{
		// Runs COUNT(*) over ADSTFATrust with the given criteria, or with no criteria if it is
		// null, on its own connection, which is closed in finally. On any exception, count stays
		// 0.
		Connection connection = null;
		DataSet dataSet = null;
		Integer count = 0;
		try{
			
			Long userId = 1L;
			String tableName = "ADSTFATrust";
			Criteria crit = new Criteria(Column.getColumn(tableName, "USER_ID"),userId,0);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			
			if(criteria != null){
				query.setCriteria(criteria);	
			}
			
			
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());		
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			while(dataSet.next())
			{
				// The aggregate is read as an Integer from the first result column. If several
				// rows came back, the last one would win.
				count = (Integer) dataSet.getValue(1);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}
	
	/**
	 * Resolves the login id to its AaaLogin NAME and DOMAINNAME. It then combines a USER_AGENT
	 * condition on the search text with conditions on LOGIN_NAME and DOMAIN_NAME. If the login row
	 * is missing or the lookup throws DataAccessException, name and domainName keep their initial
	 * values.
	 */
	private Criteria getCriteria()
	{
		Long loginId=popupReqParams.getLoginId();
		Long userId = 0L;
		String name = "";
		String domainName = "";
		Criteria crit= null;
		try{
			crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),
				loginId, 0);
			DataObject obj = CommonUtil.getPersistence().get("AaaLogin", crit);
			if(!obj.isEmpty()){
				Row r = obj.getRow("AaaLogin");
				userId = (Long)r.get("USER_ID");
				name =(String)r.get("NAME");
				domainName = (String)r.get("DOMAINNAME");
			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		crit = new Criteria(Column.getColumn("ADSTFATrust", "USER_AGENT"), popupReqParams.getSearchTxt(), 12);
		
		crit = crit.and(new Criteria(Column.getColumn("ADSTFATrust", "LOGIN_NAME"), name, 0));
		crit = crit.and(new Criteria(Column.getColumn("ADSTFATrust", "DOMAIN_NAME"), domainName, 0));

		
		return crit;
	}
	
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
	}
	
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
	}

	public void fillSearchDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {
	}
	
	
	/**
	 * Selects ID, LOGIN_NAME, IP, USER_AGENT and TIME from ADSTFATrust, sorted by TIME. The result
	 * is converted through CommonUtil.getList into the list that the caller reads as Properties. A
	 * startingIndex of -1 skips the Range and returns every match. No matching rows, or an
	 * exception, leaves the list empty.
	 */
	public static ArrayList getTrustedBrowserList(Integer startingIndex, Integer range,  Criteria criteria)
	{
		ArrayList objectList = new ArrayList();
		DataObject dataObj = null;
		String tableName = "ADSTFATrust";
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			
			sq.setCriteria(criteria);
			sq.addSortColumn(new SortColumn("ADSTFATrust" ,"TIME",true));
			if ( startingIndex.intValue()!=-1 ){
				sq.setRange(new Range(startingIndex,range));
			}
			String [] columns = {"ID","LOGIN_NAME","IP","USER_AGENT","TIME"};
			for(String column: columns){
				sq.addSelectColumn(Column.getColumn(tableName, column));
			}
			
			dataObj = CommonUtil.getPersistence( ).get(sq);
			if ( !dataObj.isEmpty() ) {
				objectList = CommonUtil.getList(dataObj, columns,tableName);
			}
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return objectList;
	}
}
