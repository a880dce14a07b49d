/*
 * Fills a popup's table with the users of one domain who have a home directory set, limited to the
 * OUs the login may see. fillTableDataModel first calls init, which sets pdmId, pdmObject and
 * popupReqParams from the request, and getCriteria reads those fields, so it must run after init.
 * The domain comes from the request's DN, from an optional copyObjectSelectedDomainName input, or
 * from the first domain configured for the login. The OU scope comes from either the delegated OU
 * map or the login's escaped OU list. The criteria, the user count and one page of user rows are
 * then written into the model, while the tree, add-remove and search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.refresh.RefreshListener;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFolderSelectionDataSource implements FillDataModel{
	
	/**
	 * Holds 1 only until init replaces it with the request's PDM id.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject=null;
	protected PopupReqParams popupReqParams =null;

	public void init(PopupReqParams requestParams)
	{
		this.popupReqParams = requestParams;
		pdmId = requestParams.getPDMId();
		// The PDM is looked up in the popup selection that PopupSingleton keeps per popup id and
		// login id.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(requestParams.getPopupId(),requestParams.getLoginId()).getPDM(pdmId);
	}
	

	public void fillTableDataModel(PopupReqParams requestParams,
			DataModel iDataModel) {

		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
	    	 // init must come first, because pdmObject is used just below and getCriteria reads
	    	 // popupReqParams.
	    	 init(requestParams); 
	    	 HashMap map = null;
	        Boolean isUniqueColumn = false;
	        Boolean isUniqueDisplayColumn = false;
	        try {
	        	AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle();
				// The column view id is looked up with the admin login id, not the request's login
				// id.
				Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
				popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
				
				ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
				// Both flags are unboxed, so every column map is expected to carry both keys.
				for(int k=0; k<totalColumn.size(); k++){
					map = (HashMap)totalColumn.get(k);
					isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
					if(isUniqueColumn){
						popupTableModel.setUniqueColumnMap(map);
					}
					isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn){
						popupTableModel.setUniqueDisplayColumnMap(map);
					}
				}

				ArrayList column = popupTableModel.getColumnList();
				String searchTxt =requestParams.getSearchTxt();
				String domainDn =requestParams.getDomainName();
				Long loginId=requestParams.getLoginId();
				String domainName=null;
				JSONObject inputParamsMap = requestParams.getInputParamsMap();
				try
				{
					// A domain name given in the input params overrides the DN sent with the
					// request, and the DN is derived again from that name; a JSON error is printed
					// and the request's DN is kept.
					if(inputParamsMap.has("copyObjectSelectedDomainName")){
						domainName = inputParamsMap.getString("copyObjectSelectedDomainName");
						domainDn = DomainUtil.getDefaultNamingContext(domainName);
					}
				}
				catch (JSONException jsonEx)
				{
					jsonEx.printStackTrace();
				}
				// An empty DN leaves domainName as set above, which may still be null.
				if(!domainDn.equals(""))
				{
					domainName = DomainUtil.getDomainName(domainDn);
				}
				// Falls back to the first domain configured for the login; an empty list throws
				// here and the outer catch leaves the model unfilled.
				if(domainName == null)
				{
					ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
					domainName = configuredDomainList.get(0);
					domainDn = DomainUtil.getDefaultNamingContext(domainName);
				}
				ArrayList ouList = null;
				HashMap ouAndExcludeMap = new HashMap();
				// With OU-based delegation on and a role action set, the scope is the OUs
				// delegated for that action, and the map values say whether child OUs are
				// excluded; a null map leaves ouList null. Otherwise ouAndExcludeMap stays an
				// empty map.
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && requestParams.getRoleActionId() != 0){
					ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, requestParams.getRoleActionId(), requestParams.getAuthObject());
					if(ouAndExcludeMap != null){
						ouList = new ArrayList(ouAndExcludeMap.keySet());
					}
				}else{
					ouList = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
				}
				
				Criteria criteria = getCriteria(column,domainName,loginId,ouList,ouAndExcludeMap);
				// For example "ann" becomes "*ann*" and an empty text becomes "*", which matches
				// everything; getCriteria builds its own wildcard from the raw request text, not
				// from this value.
				if(!(searchTxt.equals("")))
				{
					searchTxt='*'+searchTxt+'*';
				}
				else
				{
					searchTxt="*";
				}
				// A refresh reloads name, DN and homeDirectory for every user of the domain before
				// counting, so the count and the rows both see the new data.
				if (requestParams.getRefreshFlag().equalsIgnoreCase("true")) { 					
					ArrayList attrList = new ArrayList();
					attrList.add("name");
					attrList.add("distinguishedName");
					attrList.add("homeDirectory");							
					RefreshListener listener = new RefreshListener(CommonUtil.ADMIN_LOGIN_ID, domainName, "User", null,attrList,rb);			                
					listener.refresh("*");   				
               	 
				}
				String[] searchColumns = new String[]{"DISPLAY_NAME", "FULL_NAME", "SAM_ACCOUNT_NAME", "OU_NAME"};
				// The count gets the search text, OU scope and search columns as well as the
				// criteria, while the page query gets only the DN, the paging values and the
				// criteria.
				int count = UserHandler.getUserCount(domainName, searchTxt, ouList, criteria, searchColumns, ouAndExcludeMap);
				DataObject dataObj = UserHandler.getUserListDO(domainDn, requestParams.getStartingIndex(), requestParams.getRange(), criteria);
				popupTableModel.setTableDataWithDO(dataObj, "ADSMUserGeneralDetails");
				popupTableModel.setTotalResultCount(count);
				popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			
	        } 
	        catch (Exception e) 
	        {
	            // Any failure is printed, and the model keeps whatever was set before it.
	            e.printStackTrace();
	        }
	       	}


	public void fillTreeDataModel(PopupReqParams requestParams,
			DataModel iDataModel) {
		
		

	}

	public void fillAddRemoveDataModel(PopupReqParams requestParams,
			DataModel iDataModel) {

	}
	
	/**
	 * Builds the filter as (column search) AND (OU scope) AND a home directory that is neither "-"
	 * nor empty; exceptions are printed and rethrown, so no partial criteria is returned.
	 */
	protected Criteria getCriteria(ArrayList column,String domainName, Long loginId,ArrayList ouList,HashMap ouAndExcludeMap){
		
		Criteria crit = null;
		try{
			// Column search is added only when the popup's menu offers SEARCH. Each view column
			// becomes a LIKE on "*text*", and the columns are ORed: for columns NAME and OU_NAME
			// with text "ann" this gives NAME LIKE *ann* OR OU_NAME LIKE *ann*.
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
		
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				if(searchText != null && !searchText.equals("")){
					searchText = new StringBuilder("*").append(searchText).append("*").toString();
	
					HashMap mapDetails = null;
	
					for(int index=0; index<column.size(); index++){
						mapDetails = (HashMap)column.get(index);
						if(columnSearchCriteria == null){
							columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.LIKE);
						}else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.LIKE));
						}
					}
	
					// crit is still null at this point, so it simply becomes the column search.
					if(crit == null){
						crit = columnSearchCriteria;
					}else{
						crit = crit.and(columnSearchCriteria);
					}
				}
			}
			
			JSONObject filtersList = popupReqParams.getFiltersList();
			// Each filter key is either the request's domain DN itself or an OU GUID that is
			// resolved to a DN. The DN is escaped before it is matched and before it is looked up
			// in the exclude map, so that map's keys must be escaped DNs.
			if(filtersList.length()!=0){
				
				Criteria ouCrit = null;
				for(Iterator it=filtersList.keys();it.hasNext();){
					String key = (String) it.next();
					String dn = "";
					if(key.equalsIgnoreCase(popupReqParams.getDomainName())) {
						dn = key;
					} else {
						dn = OUUtil.getOUDNFromGUID(key);
					}
					dn = EscapeUtil.getEscapedOuDN(dn);
				
					boolean isExcludeChildOu = false;
					if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(dn) != null){
						isExcludeChildOu = (Boolean) ouAndExcludeMap.get(dn);
					}
					Criteria crite = null;
					// With child OUs excluded, only users directly in this OU match, by exact OU
					// DN.
					if(isExcludeChildOu){
						crite = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OU_DN_NAME"),dn,QueryConstants.EQUAL);
					}else{
						// matches users whose DN ends with the OU DN
						crite = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"),dn,11);
					}
					// The chosen OUs are ORed, so a user in any one of them qualifies.
					if(ouCrit==null){
						ouCrit = crite;
					}
					else{
						ouCrit = ouCrit.or(crite);
					}
				}
				
				if(crit==null){
					crit = ouCrit;
				}
				else{
					crit = crit.and(ouCrit);
				}
			}
			else{
				// Without filters, the scope is every OU in ouList; an empty list leaves ouCrit
				// null, and crit then carries no OU limit.
				Criteria ouCrit = null;
				// A null ouList, which happens when the delegation map is null, throws here and
				// no criteria is returned.
				for(int i=0;i<ouList.size();i++){
					String ouDN = (String) ouList.get(i);
					Criteria crite = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"),ouDN,11);
					if(ouCrit==null){
						ouCrit = crite;
					}
					else{
						ouCrit = ouCrit.or(crite);
					}
				}
				if(crit==null){
					crit = ouCrit;
				}
				else{
					crit = crit.and(ouCrit);
				}
			}
		
			
			// The home directory test is added in both branches, so "-" and "" both count as no
			// home directory. For example, with no search and an empty ouList, crit is null here
			// and the result is only HOME_DIRECTORY != "-" AND HOME_DIRECTORY != "".
			if(crit == null){
				crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "HOME_DIRECTORY"),"-",QueryConstants.NOT_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "HOME_DIRECTORY"),"",QueryConstants.NOT_EQUAL));
				
			}else{
				crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "HOME_DIRECTORY"),"-",QueryConstants.NOT_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "HOME_DIRECTORY"),"",QueryConstants.NOT_EQUAL));
				
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return crit;
	}

	public void fillSearchDataModel(PopupReqParams requestParams,
			DataModel iDataModel) {
		
		
		}
	
	

}
