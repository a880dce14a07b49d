/*
 * Lists a domain's computers, one page at a time, in a popup selection table. `init` looks up the
 * popup data model for this popup and login. `fillTableDataModel` then reads the view's columns
 * and resolves the domain, falling back to the selected domain when needed. It takes the OU scope
 * from either the delegation map or the login's escaped OU list, and calls `getCriteria` to AND
 * together the search, filter and OU-scope conditions. The same criteria drive both the total
 * count and the page fetch. `getCriteria` reads the fields that `init` sets, so `init` must run
 * first.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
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
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class ComputerDataSource implements FillDataModel {
	
	/**
	 * Starts at 1 and is replaced by the request's PDM id in `init`.
	 */
	protected Long pdmId = (long)1;
	
	/**
	 * Set by `init`; `getCriteria` reads its menu item list to decide whether search conditions
	 * apply.
	 */
	protected PopupDataModel pdmObject = null;
	
	/**
	 * Kept from the last `init` call so that `getCriteria` can read the request's filters without
	 * taking them as a parameter.
	 */
	protected PopupReqParams popupReqParams = null;
	
	/**
	 * Resolves the popup selection from the singleton by popup id and login id, then picks the
	 * data model for the PDM id.
	 */
	public void init(PopupReqParams popupReqParams){
		//Getting Infos from PopupReqParams
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		//Initializing PDMObject
		pdmObject = (PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId())).getPDM(pdmId);
	}
	
	
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
		
		Connection connection = null;
		DataSet dataSet = null;
		
		// Must run before `getCriteria`, which reads both fields set here.
		init(popupReqParams);
		
		try {
			ResourceBundleMgr.getInstance().getBundle();
			//getting view
			Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
			// These visible columns are the ones `getCriteria` ORs the search pattern across.
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// Scans the full column list, not only the visible columns, for the columns flagged as
			// the unique value and the unique display column. The model uses them to identify and
			// label the selected rows.
			for(int k=0;k<totalColumn.size();k++) {
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			DataObject dataObj;
			ArrayList column = new ArrayList();
			column = popupTableModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();
			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId =  popupReqParams.getLoginId();
			
			String domainName = null;
			// An empty domain parameter, or one that `DomainUtil` cannot map to a name, falls back
			// to the domain selected for the action. That fallback also replaces the naming
			// context used for the page fetch.
			if(!defaultNamingContext.equals("")){
				domainName = DomainUtil.getDomainName(defaultNamingContext);
			}
			if(domainName == null){
				Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(), popupReqParams.getAuthObject());
				domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
				defaultNamingContext = defaultDomainProp.getProperty("DEFAULT_NAMING_CONTEXT");
			}
			HashMap ouAndExcludeMap = new HashMap();
			ArrayList list =  null;
			// With OU-based delegation on and a non-zero role action id, the scope comes from a
			// map of OU DN to its exclude-child flag. Otherwise it comes from the login's escaped
			// OU DN list and the map stays empty.
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() !=0 ){
				ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
				// A null map means no OUs are delegated for the action, so no computers are listed.
				if(ouAndExcludeMap!=null){
					list = new ArrayList(ouAndExcludeMap.keySet());
				}else{
					popupTableModel.setTotalResultCount(0);
					popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
					return;
				}
			}else{
				list = HelpdeskUtil.getEscapedOUDNList( domainName, loginId);
			}
			int count = 0;
			// Wraps the text for a contains-style match, so "pc" becomes "*pc*". Empty text
			// becomes "*", so a search condition is still built whenever SEARCH is in the menu.
			if(!searchTxt.equals("")){
				searchTxt = "*"+searchTxt+"*";
			}else{
				searchTxt = "*";
			}
			Criteria criteria = this.getCriteria(column, domainName, loginId,list,ouAndExcludeMap,searchTxt);
			// Refreshes the stored computer data before counting and fetching, so both reflect the
			// refresh.
			if(this.popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
				DomainHandler.updateDomainDatas(domainName, loginId,new String[] {"Computer"});
			}
			// The count and the page use the same criteria, so the reported total matches the rows
			// that paging walks through.
			count = ComputerMgmtHandler.getComputerCount(domainName, criteria);
			dataObj = ComputerMgmtHandler.getComputerListDO(defaultNamingContext, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj,"ADSMComputerGeneralDetails");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		} catch (Exception exp) {
			exp.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		
	}
	
	/**
	 * Builds the combined criteria as search AND filter AND OU scope, skipping any part that has
	 * nothing to add. It returns whatever was built so far if an exception occurs.
	 */
	protected Criteria getCriteria(ArrayList column ,String domainName, Long loginId,ArrayList ouList,HashMap ouAndExcludeMap,String searchText)
	{
		Criteria crit = null;
		try{
			// For Search
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				Criteria columnSearchCriteria = null;
				
				// Every view column is matched against the same pattern, and the per-column
				// conditions are ORed, so a row matches if any column matches.
				if((searchText!=null) && (!searchText.equals("")))
				{
					HashMap mapDetails = null; 
					for(int index = 0; index < column.size(); index++)
					{
						mapDetails = (HashMap)column.get(index);
						if(columnSearchCriteria ==null){
							columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, 2);
						}else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, 2) );
						}
					}
					if(crit==null)
						crit = columnSearchCriteria;
					else
						crit = crit.and(columnSearchCriteria);
				} 
			}
			//For Filter
			JSONObject filtersList = this.popupReqParams.getFiltersList();
			Criteria ouCrit = null;
			// A non-empty delegation map overrides the passed OU list with its own keys, so the
			// scope below and the exclude flags come from the same source.
			if(ouAndExcludeMap!=null && !ouAndExcludeMap.isEmpty()){
				ouList = new ArrayList(ouAndExcludeMap.keySet());
			}
			// Each filter key is either the domain's default naming context or an OU GUID. A GUID
			// that is not yet known triggers an OU sync and one retry of the lookup.
			if(filtersList.length() != 0)
			{
				Iterator it = filtersList.keys();
				while(it.hasNext()){
					String key = (String)it.next();
					String dn = null;
					if(key.equalsIgnoreCase(DomainUtil.getDefaultNamingContext(domainName))){
						dn = DomainUtil.getDefaultNamingContext(domainName);
					}else{
						dn = OUUtil.getOUDNFromGUID(key);
						if(dn ==null){
							ADSyncUtil.runSyncAndWaitForCompletion(domainName, "OU_REPORTS", StrUtil.getList(ADSyncConstants.OU_SYNC_ATTR));
							dn = OUUtil.getOUDNFromGUID(key);
						}
					}
					// Escaped before it goes into the criteria, as the OU list from `HelpdeskUtil`
					// already is.
					dn = EscapeUtil.getEscapedOuDN(dn);
					Criteria crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"),dn,11);
					if(ouCrit == null){
						ouCrit = crite; 
					}else{
						ouCrit = ouCrit.or(crite);
					}
				}
				// Selected filters are ORed with each other, then ANDed with the search part.
				if(crit==null){
					crit = ouCrit;
				}else{
					crit = crit.and(ouCrit);
				}
			}
			// Reset so the variable can collect the OU-scope conditions separately from the filter
			// conditions.
			ouCrit = null ;
			// With the map {A=true, B=false}, OU A is matched on OU_DN_NAME with code 0 and OU B
			// on DISTINGUISHED_NAME with code 11. The two conditions are ORed.
			for(int i=0;i<ouList.size();i++) {
				String ouDN = (String) ouList.get(i);
				boolean isExcludeChildOu = false;
				if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(ouDN) !=null ){
					isExcludeChildOu = (Boolean)ouAndExcludeMap.get(ouDN);
				}
				Criteria crite;
				if(isExcludeChildOu) {
					crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"),ouDN,0);
				}else {
					crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"),ouDN,11);
				}
				if(ouCrit == null){
					ouCrit = crite;
				}else{
					ouCrit = ouCrit.or(crite); 
				}
			}
			// The scope is ANDed last, so a row must satisfy the search, the filters and the OU
			// scope.
			if(crit==null){
				crit = ouCrit;
			}else{
				crit = crit.and(ouCrit);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		
	}

}
