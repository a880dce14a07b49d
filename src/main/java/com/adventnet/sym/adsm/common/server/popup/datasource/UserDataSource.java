/*
 * Fills a popup's user table with one page of directory users, plus the total number of matches,
 * for the requesting login. fillTableDataModel loads the popup's settings through init, resolves
 * the domain, and works out which OUs the caller may see. It then builds the query in one of three
 * ways: OU filters on popup 88, group-membership filters on other popups, or a plain filtered list
 * when no filters are given. getCriteria turns the search text and OU scope into one query
 * condition. It reads the pdmObject, popupReqParams and isExcludeChildOu fields, so init and the
 * OU-scope step must run before it.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataSource implements FillDataModel {

	/**
	 * Starts at 1 and is replaced by the request's PDM id in init.
	 */
	protected Long 						pdmId 			= 1L;
	/**
	 * Popup settings (module name, menu items, single or multiple selection) for this popup and
	 * login, fetched from PopupSingleton in init.
	 */
	protected PopupDataModel			pdmObject 		= null;
	protected PopupReqParams 			popupReqParams 	= null;
	/**
	 * Set only on the workflow requester path; getCriteria reads it to match OU DNs exactly
	 * instead of by suffix.
	 */
	protected Boolean isExcludeChildOu = false;
	public UserDataSource() {
	}

	/**
	 * Must run before getCriteria or any use of pdmObject, because both fields it sets are read
	 * later without null checks.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		this.pdmId 	= popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().
						getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).
						getPDM(pdmId);
		
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
    	DataSet dataSet = null;
    	Connection connection = null;

		Long loginId = popupReqParams.getLoginId();
		
		init(popupReqParams);
		try{
			ResourceBundleMgr.getInstance().getBundle();
			// The custom view id is looked up under the admin login id, but the view and total
			// column lists use the caller's login id, so each login gets its own column choice
			// within one shared view.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList viewColumn = ColumnConfiguration.getViewColumnList(cvId, loginId);
			popupTableModel.setColumnList(viewColumn);	

			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId, loginId);
			popupTableModel.setTotalColumns(totalColumn);
			
			Boolean isUniqueColumn = null;
			Boolean isUniqueDisplayColumn= null;;
			HashMap map = null;
			for(int k = 0; k < totalColumn.size(); k++){
				map = (HashMap)totalColumn.get(k);
				isUniqueColumn	=	(Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				// Each column flagged as unique value or unique display is handed to the model in
				// list order.
				if(isUniqueColumn)
				{
					popupTableModel.setUniqueColumnMap(map);
				}
				isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
		
			ArrayList TableDataArrayList= new ArrayList();
			
			ArrayList column = popupTableModel.getColumnList();
			ArrayList<String> columnNames = new ArrayList<String>(); 
			for(HashMap columnMap : (ArrayList<HashMap>) totalColumn){
				columnNames.add((String) columnMap.get("COLUMN_NAME"));
			}
			boolean appendAdditionInfo = false;
			ArrayList additionalInfo = new ArrayList();
			ArrayList<String> additionalColumnList = new ArrayList();
			String additionInfoIds = popupReqParams.getAdditionalInfo();
			// Drops the first and last character, taking off the enclosing brackets of a list such
			// as "[3,7]" to leave "3,7". A null value or one shorter than two characters gives "".
			additionInfoIds = StrUtil.removeFirstAndLastChar(additionInfoIds);
	
			// After bracket removal, "[3,7]" becomes "3,7" and splits into ids "3" and "7". Their
			// column names are appended to columnNames, so the group-membership query also selects
			// them.
			if(additionInfoIds != null && !additionInfoIds.isEmpty() && !additionInfoIds.equalsIgnoreCase("[]"))
			{
				additionalInfo = new ArrayList<String>(Arrays.asList(additionInfoIds.split(",")));
				additionalColumnList = ColumnConfiguration.getColumnNames(additionalInfo);
				popupTableModel.setAdditionalInfoColName(additionalColumnList);
				columnNames.addAll(additionalColumnList);
				appendAdditionInfo = true;
			}
			
			String searchTxt =popupReqParams.getSearchTxt();
			String defaultNamingContext =popupReqParams.getDomainName();
			String domainName = null;
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			try {
				// A copy-object popup can name a domain other than the request's. The naming
				// context is then derived from that domain, and a JSON error only logs and keeps
				// the request's value.
				if(inputParamsMap.has("copyObjectSelectedDomainName")) {
					domainName = inputParamsMap.getString("copyObjectSelectedDomainName");
					defaultNamingContext =  DomainUtil.getDefaultNamingContext(domainName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// When a naming context is known, the domain name is always derived from it, so both
			// values stay consistent.
			if(!defaultNamingContext.equals(""))
			{
				domainName = DomainUtil.getDomainName(defaultNamingContext);
			}
			// Popup 317 sends a domain name rather than a naming context in that field, so the
			// pair is rebuilt the other way round.
			if(popupReqParams.getPopupId() == 317)
			{
				domainName =popupReqParams.getDomainName();
				defaultNamingContext =  DomainUtil.getDefaultNamingContext(domainName);
			}
			if(domainName == null){
				// No domain given: fall back to the first configured domain of the login
				ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
				// An empty configured-domain list makes get(0) throw; the outer catch logs it and
				// the model is left without a count.
				domainName = configuredDomainList.get(0);
				defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				
			}
			
			
			ArrayList list 	= new ArrayList();
			HashMap ouAndExcludeMap = null;
			// Both spellings of the workflow flag are accepted.
			boolean isWorkflow = inputParamsMap.optBoolean("isWorkFlow", false) || inputParamsMap.optBoolean("isWorkflow", false);
			boolean forRequestCreation = false;
			if(inputParamsMap.has("forRequestCreation"))
			{
				forRequestCreation = inputParamsMap.getBoolean("forRequestCreation");
			}
			// A requester editing an existing request is scoped the same way as one creating a
			// request.
			if (isWorkflow && !forRequestCreation && inputParamsMap.has("requestId") )
			{
				forRequestCreation = WorkFlow.isRequesterEdit(inputParamsMap.getLong("requestId"), loginId);
			}
			
			// Requesters are limited to their configured OUs. The DNs are escaped only when child
			// OUs are included, because only then does getCriteria match them as suffixes.
			if(isWorkflow && WorkFlowUserHandler.isRequester(loginId) && forRequestCreation)
			{
				list = WFRequesterUtil.getOUListDN(domainName, loginId);
				isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
				if(!isExcludeChildOu){
					for(int i=0; i< list.size(); i++){
						list.set(i, EscapeUtil.getEscapedOuDN((String) list.get(i)));
					}
				}
			}
			else
			{
				// Returning inside the try still runs the finally block, but skips setting the
				// count and selection mode.
				if(popupReqParams.getRoleActionId().equals(0L))
				{
					// No role action given, nothing to list
					return;
				}
				
				// With OU-based delegation, the OU list is the key set of the OU-to-exclusions map
				// for this role action. A null map leaves the list empty.
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
					ouAndExcludeMap = HelpdeskUtil.getDelegatedEscapedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
						if(ouAndExcludeMap != null) {
							list = new ArrayList(ouAndExcludeMap.keySet());
						}
				}
				else {
					list 	= HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
				}
			}
			Criteria criteria = getCriteria(column, domainName, loginId, list, ouAndExcludeMap);
			
			int count = 0;
			// The raw search text becomes a wildcard pattern: "smith" gives "*smith*" and empty
			// text gives "*". Backslashes are then doubled, so "a\b" becomes "a\\b". getCriteria
			// builds its own pattern from the raw request text.
			if(!searchTxt.equals("")){
				
				searchTxt = "*" + searchTxt + "*";
			}
			else{
				searchTxt = "*";
			}
			
			searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
			// A refresh request resyncs the domain's User data before querying, so the page
			// reflects the directory state.
			if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true"))
						DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"User"});
			
			// request parameter to return the flat name of the current domain in the popup
			if(inputParamsMap.has("returnDomainFlatName") && inputParamsMap.get("returnDomainFlatName").toString().equalsIgnoreCase("true")) 
				popupTableModel.setDomainFlatName(domainName);
			
			DataObject dataObj = null;
			JSONObject filtersList = popupReqParams.getFiltersList();
			
			// On popup 88 the filter keys are either the domain's naming context or OU GUIDs. Each
			// one becomes a DN condition, the conditions are ORed, and the result is ANDed with
			// the search and OU-scope criteria.
			if(filtersList.length() != 0 && popupReqParams.getPopupId().equals(88L))
			{
				// Restrict the users to the selected OUs
				
				Criteria ouCrit = null;
				Iterator it = filtersList.keys();
				while(it.hasNext())
				{
					String key = (String) it.next();
					String dn = null;
					if(key.equalsIgnoreCase(DomainUtil.getDefaultNamingContext(domainName)))
					{
						dn = DomainUtil.getDefaultNamingContext(domainName);
					}
					else
					{
						dn = OUUtil.getOUDNFromGUID(key);
						// A GUID missing from the local OU table triggers a blocking OU sync of
						// the domain, followed by one more lookup.
						if(dn == null) {
							ADSyncUtil.runSyncAndWaitForCompletion(domainName, "OU_REPORTS", StrUtil.getList(ADSyncConstants.OU_SYNC_ATTR));
						    dn = OUUtil.getOUDNFromGUID(key);
						}
					}
					dn = EscapeUtil.getEscapedOuDN(dn);
					Criteria crite = new Criteria( Column.getColumn("ADSMUserGeneralDetails","DISTINGUISHED_NAME"), dn, 11);
					if(ouCrit == null)
					{
						ouCrit = crite;
					}
					else
					{
						ouCrit = ouCrit.or(crite);
					}
				}
				if(criteria == null)
				{
					criteria = ouCrit;
				}
				else
				{
					criteria  = criteria.and(ouCrit);
				}
				String[] searchColumns = new String[viewColumn.size()];
				for(int i=0; i< searchColumns.length; i++)
				{
					searchColumns[i] = (String) ((HashMap)viewColumn.get(i)).get("COLUMN_NAME");
				}
				count = UserHandler.getUserCount(domainName,searchTxt,list,criteria,searchColumns,ouAndExcludeMap);
				// The request's sort column is passed through unchanged on this path, unlike the
				// no-filter path.
				dataObj = UserHandler.getUserListDO(defaultNamingContext,popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria,popupReqParams.getsortColumn(),popupReqParams.getisAscDesc());
				popupTableModel.setTableDataWithDO(dataObj,"ADSMUserGeneralDetails");
			}
			else if(filtersList.length() != 0)
			{
				// Users that are members of the selected groups
				Iterator it = filtersList.keys();
				
				
				// Here the filter keys identify groups; the cache maps each one to the group's
				// unique id, whose member links are read next.
				ArrayList<Long> uniqIdList = new ArrayList<>();
				while(it.hasNext())
				{
					String key = (String) it.next();
					Long uniqueId = ObjectUVHCache.getInstance().getGroupUVH(key);
					uniqIdList.add(uniqueId);
				}			
				
				SelectQuery sq = LinkedAttributesUtil.getForwardLinkValues(uniqIdList,"ADSMLinkedAttrMemberDetails",new Integer[] {1});
								
				// Joining each link's back-link object to a user's UNIQUE_ID turns the group links
				// into rows for the member users.
				sq.addJoin(new Join("ADSMLinkedAttrMemberDetails", "ADSMUserGeneralDetails",new String[] {"BACKLINK_OBJECT_ID"},new String[] {"UNIQUE_ID"},2));
								
				Criteria sqCrit = sq.getCriteria();
				
				Criteria ouCrit  = null;
				// The two checks are exclusive: a non-empty delegation map gives its
				// exclusion-aware OU condition, otherwise the plain OU list is matched by DN
				// suffix.
				if(ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()) {
					ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", list);
				}
				if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
					ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap);	
				}
				if(ouCrit != null)
					
				{
					if(sqCrit != null)
					{
						sqCrit = sqCrit.and(ouCrit);
					}
					else
					{
						sqCrit = ouCrit;
					}
				}
				
				Criteria searchCrit = null;
				// Every total and additional column is selected. When there is search text, one
				// condition per column is ORed, so a match in any column keeps the row.
				for(String col : columnNames)
				{
					Column selectColumn = Column.getColumn("ADSMUserGeneralDetails", col);
					sq.addSelectColumn(selectColumn);
					
					if(!searchTxt.equals("*"))
					{
						if(searchCrit != null)
						{
							searchCrit = searchCrit.or(new Criteria(selectColumn, searchTxt, 2,false));
						}
						else
						{
							searchCrit = new Criteria(selectColumn, searchTxt, 2,false);
						}
					}
				}
					
				if(searchCrit != null)
				{
					if(sqCrit != null)
					{
						sqCrit = sqCrit.and(searchCrit);
					}
					else
					{
						sqCrit = searchCrit;
					}
				}
				// The IS_DELETED condition is ANDed onto every query of this branch, including the
				// count.
				Criteria notDeletedCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0);
				if(sqCrit != null) {
					sqCrit = sqCrit.and(notDeletedCriteria);
				}
				else {
					sqCrit = notDeletedCriteria;
				}
				sq.setCriteria(sqCrit);
				// The count is taken from a clone made before sorting, the UNIQUE_ID column and
				// the range are added, so it covers all matches rather than one page.
				SelectQuery countSQ = (SelectQuery)sq.clone();
				List<Column> colList = countSQ.getSelectColumns(); 		// remove existing columns
				for (int i = 0; i < colList.size(); i++) {
					countSQ.removeSelectColumn(0);
                }
				countSQ.addSelectColumn(Column.getColumn(null, "*").count());
				count = DBUtil.getCount(countSQ);
				
				// This branch always sorts by FULL_NAME ascending, whatever sort the request asked
				// for.
				sq.addSortColumn(new SortColumn("ADSMUserGeneralDetails","FULL_NAME",true));
				sq.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
				sq.setRange(new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
				dataObj = CommonUtil.getPersistence().get(sq);
				popupTableModel.setTableDataWithDO(dataObj,"ADSMUserGeneralDetails");
			}
			else
			{
				// The requested sort column is used only if it is one of the view columns. For
				// example, a sort on "EMAIL" with view columns FULL_NAME and LOGON_NAME falls back
				// to FULL_NAME.
				String sortColumn = popupReqParams.getsortColumn();
				boolean viewColHasSortCol = false;
				String[] searchColumns = new String[viewColumn.size()];
				for(int i=0; i< searchColumns.length; i++)
				{
					String columnName = (String) ((HashMap)viewColumn.get(i)).get("COLUMN_NAME");
					searchColumns[i] = columnName;
					
					if (!viewColHasSortCol) {
						viewColHasSortCol = columnName.equalsIgnoreCase(sortColumn);
					}
				}
				count = UserHandler.getUserCount(domainName,searchTxt,list,criteria,searchColumns,ouAndExcludeMap);
				
				if (!viewColHasSortCol) {
					sortColumn = (String) ((HashMap)viewColumn.get(0)).get("COLUMN_NAME");
				}
				
				dataObj = UserHandler.getUserListDO(defaultNamingContext,popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria,sortColumn,popupReqParams.getisAscDesc(),viewColumn);
				popupTableModel.setTableDataWithDO(dataObj,"ADSMUserGeneralDetails");
			}
			// Each branch that completes sets count, so the total reflects whichever query path
			// ran.
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}catch(Exception e){
			e.printStackTrace();
		}finally{
    		DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
	
	}
	/**
	 * Builds the list's query condition: search text ORed across the view columns, ANDed with the
	 * OU scope. On an exception it logs and returns whatever was built so far, which may be null.
	 */
	protected Criteria getCriteria(ArrayList column,String domainName,Long loginId, ArrayList ouList, HashMap ouAndExcludeMap)
	{
		Criteria crit = null;
		try{
		// The search condition is built only when the popup's menu offers search or
		// search-or-custom-add; otherwise only the OU scope applies.
		if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH) ||
				pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH_OR_CUSTOM_ADD))
		{
			Criteria columnSearchCriteria = null;
			String searchText = popupReqParams.getSearchTxt();

			HashMap mapDetails 	= null;
			int index 			= 0;
			if(searchText != null && !searchText.equals(""))
			{
				// Backslashes are doubled before the wildcards are added, so "a\b" becomes
				// "*a\\b*". Each view column's own table name is used to build its condition.
				searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
				searchText = "*" + searchText + "*";
	
				while(column.size() > index)
				{
					mapDetails = (HashMap)column.get(index);
					
					if(columnSearchCriteria == null)
					{
						columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText , 2);
					}
					else
					{
						columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText , 2));
					}
					
					index++;
				}
			}
			
			if(crit == null)
			{
				crit = columnSearchCriteria;
			}
			else
			{
				crit = crit.and(columnSearchCriteria);
			}
		}
			
			Criteria ouCrit  = null;
			// A non-empty delegation map takes priority over the OU list. With a list alone, exact
			// DN matching is used when child OUs are excluded and suffix matching otherwise.
			if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
				ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap,null,true);
			}
			else if(ouList != null && !ouList.isEmpty()) {
				if(isExcludeChildOu)
				{
					 ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMUserGeneralDetails", ouList);
				}
				else
				{
					ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", ouList);
				}
			}
			
			if(crit == null ){
				crit = ouCrit;
			}
			else
			{				
				if(ouCrit != null){
					crit = crit.and(ouCrit);
				}				
			}
		}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return crit;

	}

}
