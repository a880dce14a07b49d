/*
 * Fills a popup table with attribute-schema rows from ADSMAttributeSchemaDetails, leaving out rows
 * flagged as default or defunct. fillTableDataModel first calls init to resolve the popup data
 * model, then reads the module's column configuration and marks its unique-value and
 * unique-display columns. If the request asks for a refresh, it refreshes each domain's attribute
 * schema. It then builds one criteria from the type filter and search text, and uses it for a
 * distinct-name count and for a paged list that keeps one row per attribute name. The tree,
 * add/remove and search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * <p>
 * Handles requests regards with datasources for popup
 * </p>
 * 
 */
public class CustomAttributeDataSource implements FillDataModel{

	/**
	 * Holds 1 until init replaces it with the request's data-model id.
	 */
	private Long pdmId = (long) 1;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;

	/**
	 * Stores the request and looks up the popup data model for this popup and login; getCriteria
	 * reads both fields, so init must run before it.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}
		
	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel){
		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
		Connection connection = null;
		DataSet dataSet = null;
		init(popupReqParams);
		int count=0;
		try{
			// The view is looked up under the admin login id, not the requester's, so every user
			// gets the same column set for the module.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);			
			Long loginId = popupReqParams.getLoginId();
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			int k;
			ArrayList totalColumn =  ColumnConfiguration.getTotalColumnList(cvId);
			// Each column map must hold both Boolean flags; a missing key unboxes null, throws,
			// and lands in the catch below with the model only partly filled.
			for(k=0;k<totalColumn.size();k++){
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}	
			}
			ArrayList totalColumns = new ArrayList();
			ArrayList column = popupTableModel.getColumnList();
			ArrayList columnNames = new ArrayList();
			HashMap columnMap;
			Iterator itr = totalColumn.iterator();
			while(itr.hasNext()){
				columnMap = (HashMap)itr.next();
				columnNames.add((String)columnMap.get("COLUMN_NAME"));
			}
			// Refresh the attribute schema of every domain when a refresh is requested
			ArrayList domainList=DomainUtil.getDomainList();
			for(int i=0;i<domainList.size();i++){
				Properties domainProp = (Properties)domainList.get(i);
				String domainName = (String)domainProp.get("DOMAIN_NAME");
				Properties domainProperties = DomainUtil.getDomainProperties(domainName);
				String domainDN =(String) domainProperties.get("DEFAULT_NAMING_CONTEXT");
				if(domainName == null){
					domainName = domainDN ;
				}
				// getRefreshFlag must be non-null and is compared case-insensitively with "true";
				// the refresh runs before the count and list queries so that both read the updated
				// schema rows.
				if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
					DomainHandler.updateDomainDatas(domainName,loginId,  new String[]{"AttributeSchema"});	
				}	
			}
			// The same criteria drives the count and the page query, so the total matches the
			// filtered list.
			Criteria criteria = getCriteria(column);
			Integer iCount= getCustomAttributesCount(criteria);
		    count = iCount.intValue();
			DataObject dataObj = getCustomAttributesList(popupReqParams.getStartingIndex(),popupReqParams.getRange(), criteria,popupReqParams.getsortColumn(),popupReqParams.getisAscDesc(),totalColumn);
			popupTableModel.setTableDataWithDO(dataObj,"ADSMAttributeSchemaDetails");
			// An empty page with a non-zero count, for example count 12 with starting index 20 and
			// range 10, is reported as a total of 0.
			if((dataObj.isEmpty()) && (count != 0)) {
			  count = 0;
			}
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{
	}
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel idataModel)
	{
	}
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel iDataModel)
	{
	}
	/**
	 * Builds a DATA_TYPE filter and an ATTRIBUTE_NAME search, joined with AND when both apply, and
	 * returns null when neither applies; on an exception it prints the trace and returns whatever
	 * was built so far.
	 */
	protected Criteria getCriteria(ArrayList column){
		Criteria crit = null;
		String filterText;
		Criteria filterCriteria = null;
		try{
			// The filter arrives as a display label and is mapped to the resource key stored in
			// DATA_TYPE; a label outside this list still adds the criterion with filtervalue at
			// its initial value.
			if(!popupReqParams.getFilterValue().equals(""))
			{
				filterText = popupReqParams.getFilterValue();
				String filtervalue = "";
				if(filterText.equalsIgnoreCase("Unicode String")){
					filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_unicode_string";
				}else if(filterText.equalsIgnoreCase("Integer")){
					filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_integer";
				}else if(filterText.equalsIgnoreCase("Large Integer")){
					filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_large_integer";
				}else if(filterText.equalsIgnoreCase("Boolean")){
					filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_boolean";
				}else if(filterText.equalsIgnoreCase("Multivalue")){
					filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_multivalue_string";
				}else if(filterText.equalsIgnoreCase("UTC Coded Time")){
					filtervalue = "admp.admin.custom_settgs.ldap_attrbs.attribvalue_utc_coded_time";
				}
				filterCriteria = new Criteria(Column.getColumn("ADSMAttributeSchemaDetails", "DATA_TYPE"),filtervalue,QueryConstants.LIKE);

				crit = filterCriteria;
				
			}
			// Search text is used only when the popup's menu offers SEARCH or
			// SEARCH_OR_CUSTOM_ADD.
			if((pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) || (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH_OR_CUSTOM_ADD))){

				String tableName = "ADSMAttributeSchemaDetails";
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				if((searchText != null) && (!searchText.equals(""))){
					// Backslashes are doubled so the LIKE pattern reads them literally, then the
					// text is wrapped in * wildcards for a contains match: a\b becomes *a\\b*.
					searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
					searchText= "*"+searchText+"*" ;
					columnSearchCriteria = new Criteria(Column.getColumn(tableName, "ATTRIBUTE_NAME"),searchText,
							QueryConstants.LIKE,false);

					if(crit == null)
					{
						crit = columnSearchCriteria;
					}
					else
					{
						crit = crit.and(columnSearchCriteria);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}
	/**
	 * Counts distinct attribute names among rows that are neither default nor defunct, with the
	 * caller's criteria ANDed in when non-null; it returns 0 if the query fails.
	 */
	public static Integer getCustomAttributesCount(Criteria inputCrit)
	{
		Integer count=0;
		
		try
		{
			String tableName = "ADSMAttributeSchemaDetails";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			
			// Counting distinct names keeps rows that share an ATTRIBUTE_NAME from being counted
			// twice, which matches the one-row-per-name list query.
			Column distColumn = Column.getColumn(tableName, "ATTRIBUTE_NAME").distinct();
			Criteria crit = new Criteria(Column.getColumn(tableName,"IS_DEFAULT"),false,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName,"IS_DEFUNCT"),false,QueryConstants.EQUAL));
			if(inputCrit!=null)
			{
				crit = crit.and(inputCrit);
			}
			query.setCriteria(crit);

			query.addSelectColumn(distColumn.count());
			
			count = DBUtil.getCount(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}	
	/**
	 * Sorts by ATTRIBUTE_NAME unless colName is non-empty, and selects every COLUMN_NAME in
	 * totalColumns; it returns null if the query throws.
	 */
	public static DataObject getCustomAttributesList(int startIndex,int numOfObjects,Criteria crit,String colName,boolean isAscDesc,ArrayList totalColumns) throws Exception
	{
		String sortColumn = "ATTRIBUTE_NAME";
		if((colName != null) && (!colName.isEmpty())){
			sortColumn = colName;
		}
		DataObject dataObj = null;
		try{
			String tableName = "ADSMAttributeSchemaDetails";
		
			SelectQuery subquery = new SelectQueryImpl(Table.getTable(tableName));
			// The subquery yields MAX(UNIQUE_ID) for each ATTRIBUTE_NAME; for example, rows with
			// ids 4 and 9 under one name give only 9.
			Column maxCount = Column.getColumn(tableName,"UNIQUE_ID").maximum();
			subquery.addSelectColumn(maxCount);
			
			ArrayList list = new ArrayList();
        	list.add(Column.getColumn(tableName,"ATTRIBUTE_NAME"));
			GroupByClause gpc = new GroupByClause(list);
            
			subquery.setGroupByClause(gpc);
			DerivedColumn column=new DerivedColumn("DerivedColAlias", subquery);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSortColumn(new SortColumn(tableName,sortColumn,isAscDesc));
			int i;
			HashMap map;
			for(i=0;i<totalColumns.size();i++){
			  map = (HashMap) totalColumns.get(i);	
			  query.addSelectColumn(Column.getColumn(tableName,((String)map.get("COLUMN_NAME"))));

	  		}
			// UNIQUE_ID IN the derived column keeps just the highest-id row of each name, which is
			// the same dedup the count query gets from DISTINCT.
			Criteria criteria = new Criteria(new Column(tableName, "UNIQUE_ID"),column,QueryConstants.IN);
			criteria = criteria.and(new Criteria(new Column(tableName, "IS_DEFAULT"),false,QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(tableName,"IS_DEFUNCT"),false,QueryConstants.EQUAL));

			if(crit != null){
				// The caller's criteria come first and the fixed dedup and flag conditions are
				// ANDed onto them.
				crit = crit.and(criteria);
				query.setCriteria(crit);
			}else{
				query.setCriteria(criteria);
			}
		
			// A starting index of -1 turns off paging and returns every matching row.
			if(startIndex != -1){
				query.setRange(new Range(startIndex,numOfObjects));
			}

			dataObj = CommonUtil.getPersistence().get(query);

		}catch(Exception e){
			e.printStackTrace();
		}
		return dataObj;	
	}

}
