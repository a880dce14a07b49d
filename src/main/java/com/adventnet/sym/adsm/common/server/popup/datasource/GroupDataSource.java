/*
 * Supplies the rows of a group-selection popup table. fillTableDataModel calls init to load the
 * popup's data-model entry, reads the custom-view columns, request filters and JSON input
 * parameters, then builds domain, group type/scope, OU-scope and search criteria before asking
 * GroupHandler for a total count and one page of groups. The OU scope comes from one of three
 * sources: workflow requester settings, OU-based delegation for the role action, or the helpdesk
 * OU list of the login. getCriteria reads pdmObject and popupReqParams, so init must run before
 * it. The tree, add/remove and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDataSource implements FillDataModel
{
	/**
	 * Starts at 1 and is replaced by the request's PDM id in init.
	 */
	protected Long pdmId = new Long(1);
	/**
	 * Set by init; getCriteria reads its menu item list, and fillTableDataModel reads its module
	 * name and single/multiple setting.
	 */
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
        /**
         * Starts false and is assigned only in the workflow request-creation branch, so otherwise
         * it keeps whatever value it last held on this instance; it is passed to both the group
         * count and the group fetch.
         */
        protected Boolean isExcludeChildOu = Boolean.FALSE;

	public GroupDataSource()
	{
		
    }
	
	/**
	 * Initialize variables and objects
	 * @param popupReqParams
	 */
	public void init(PopupReqParams popupReqParams)
	{
		// Kept in a field so that getCriteria can read the search text and OU filters without
		// being passed the request.
		this.popupReqParams	= popupReqParams;
		this.pdmId = popupReqParams.getPDMId();

		// The selection is found by popup id and login id, then the entry by PDM id; getPDM is
		// called directly on the looked-up selection.
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
	}
	
	/**
     * Fills the tabular data in the data model
	 * @param popupReqParams 
	 * @param dataModel 
	 * 
     */
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel dataModel)
	{
		PopupTableDataModel popupTableModel = (PopupTableDataModel)dataModel;
		
		Long loginId = popupReqParams.getLoginId();
        Connection connection = null;
        DataSet dataSet = null;
        // Must run before getCriteria at the criteria step, because that method reads the fields
        // set here.
        init(popupReqParams);
		try
		{
			// get the current custom view associated with loginId for the module
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), loginId);
			// A login with no custom view of its own for this module uses the admin login's view.
			if(cvId== null)
			{
				cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			}
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId, loginId));

			ArrayList totalColumn=ColumnConfiguration.getTotalColumnList(cvId,loginId);
			popupTableModel.setTotalColumns(totalColumn);
			ArrayList<String> totalColumnList = new ArrayList<String>();
			// Each column map must carry both Boolean flags, since unboxing a missing flag throws
			// and sends control to the outer catch.
			for(int k=0; k<totalColumn.size(); k++) {
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
				String columnName = (String)map.get("COLUMN_NAME");
				totalColumnList.add(columnName);
			}	
			// UNIQUE_ID is always fetched, even when the view does not list it.
			if(!totalColumnList.contains("UNIQUE_ID")) {
				totalColumnList.add("UNIQUE_ID");
			}

			boolean appendAdditionInfo = false;
			ArrayList additionalInfo =null;
			ArrayList<String> additionalColumnList = new ArrayList<String>();            
			String additionInfoIds = popupReqParams.getAdditionalInfo();

			// The value arrives as a bracketed comma list: "[3,7]" has its brackets stripped to
			// "3,7" and splits into ["3","7"], which are mapped to column names.
			if(additionInfoIds !=null&& !(additionInfoIds.equals("[]")) && !additionInfoIds.isEmpty())
			{				
				additionInfoIds = additionInfoIds.substring(1, additionInfoIds.length()-1);
				additionalInfo = new ArrayList<String>(Arrays.asList(additionInfoIds.split(",")));
				additionalColumnList = ColumnConfiguration.getColumnNames(additionalInfo);
				appendAdditionInfo = true;
			}

			ArrayList column = popupTableModel.getColumnList();

			String defaultNamingContext = popupReqParams.getDomainName();
			
			String groupType = null;           
			String groupScope = null;
			boolean isExcludeBuiltInLocalGroups = false;
			String filterValue = popupReqParams.getFilterValue();
			String field = null;
			// A non-empty filter value becomes the initial group type; a "groupType" input
			// parameter read later overrides it.
			if(filterValue != null && !filterValue.equals(""))
			{
				groupType = filterValue;
			}
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            String userDomain = null;
			boolean isWorkflowMode = false;
			boolean forRequestCreation = false;
			boolean isSelfRequest = false;
            try {
				// Copy-object requests query the naming context of the domain chosen for the copy
				// instead of the popup's domain.
				if(inputParamsMap.has("copyObjectSelectedDomainName"))
				{
					String domainName = inputParamsMap.getString("copyObjectSelectedDomainName");
					defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				}
				// Both "isWorkFlowMode" and "isWorkflow" set workflow mode; "isWorkflow" is read
				// later, so it wins when both are present.
				if(inputParamsMap.has("isWorkFlowMode")) {
					isWorkflowMode = inputParamsMap.getBoolean("isWorkFlowMode");
				}
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }
			Criteria groupTypeCriteria = null; 
			try {
					
				if(inputParamsMap.has("groupType")) {
					groupType = inputParamsMap.getString("groupType");
				}
				if(inputParamsMap.has("groupScope")) {
					groupScope = inputParamsMap.getString("groupScope");
				}
				if(inputParamsMap.has("field")) {
					field = inputParamsMap.get("field").toString();
				}
				if(inputParamsMap.has("isWorkflow")) {
					isWorkflowMode = inputParamsMap.getBoolean("isWorkflow");
				}
				// optBoolean yields false when the key is absent.
				forRequestCreation = inputParamsMap.optBoolean("forRequestCreation");
				isSelfRequest = inputParamsMap.optBoolean("isSelfRequest");
				if(inputParamsMap.has("userDomain")) {
					userDomain = inputParamsMap.getString("userDomain");
				}
				if(inputParamsMap.has("excludeBuiltInLocalGroups")) {
					isExcludeBuiltInLocalGroups = inputParamsMap.getBoolean("excludeBuiltInLocalGroups");
				}
				String selectedDomainName = popupReqParams.getDomainName();
				Criteria tempCriteria = null;
				String tempDomainName = selectedDomainName;
				// If no naming context is found for the selected value, it is taken to be a naming
				// context and converted to a domain name, so tempDomainName can be compared with
				// userDomain.
				if(DomainUtil.getDefaultNamingContext(selectedDomainName)==null){
					tempDomainName = DomainUtil.getDomainName(selectedDomainName);
				}
                boolean isDomainLocalGrp = Boolean.FALSE;
				if(groupScope != null && (groupScope.equalsIgnoreCase("Domain Local") || groupScope.equalsIgnoreCase("DomainLocal"))){
					isDomainLocalGrp = Boolean.TRUE;
				}
				// For a user from another domain, unless the scope is domain local: in the same
				// forest, universal security or distribution groups or domain local groups are
				// allowed; in another forest, only domain local groups. This is ANDed with the
				// type/scope criteria below.
				if(userDomain != null && !tempDomainName.equalsIgnoreCase(userDomain) && !isDomainLocalGrp){
					Long forestId = ForestHandler.getForestId(userDomain);
					Long selectedForestId = ForestHandler.getForestId(tempDomainName);
					if(forestId.equals(selectedForestId)){
						tempCriteria = GroupHandler.getCriteria("security", "universal", isExcludeBuiltInLocalGroups);
						tempCriteria = tempCriteria.or(GroupHandler.getCriteria("distribution", "universal", isExcludeBuiltInLocalGroups));
					}
					Criteria domainLocCrit = GroupHandler.getCriteria(null, "Domain Local", isExcludeBuiltInLocalGroups);
					if(tempCriteria==null){
						tempCriteria = domainLocCrit;
					}
					else{
						tempCriteria = tempCriteria.or(domainLocCrit);
					}
				}
				// Example: groupType "security" with a cross-forest user gives (security
				// type/scope criteria) AND (domain local criteria).
				groupTypeCriteria = GroupHandler.getCriteria(groupType, groupScope, isExcludeBuiltInLocalGroups);
				if(tempCriteria!=null){
					if(groupTypeCriteria!=null){
						groupTypeCriteria = groupTypeCriteria.and(tempCriteria);
					}
					else{
						groupTypeCriteria = tempCriteria;
					}
				}
			} catch (JSONException e) {
				
			}
			// An empty naming context falls back to the domain selected for this login in the
			// helpdesk settings.
			if(defaultNamingContext.equals(""))
			{
				Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(loginId);
				defaultNamingContext = defaultDomainProp.getProperty("DEFAULT_NAMING_CONTEXT");
			}
			
			// get the list of ou
			ArrayList ouList = null;
			// When no domain name is found for the value, it is treated as a domain name and
			// converted to its naming context, because the cache lookup below is keyed by naming
			// context.
			String isDefNamCxt = DomainUtil.getDomainName(defaultNamingContext);
    		if(isDefNamCxt == null || isDefNamCxt.isEmpty())
    		{
    			defaultNamingContext = DomainUtil.getDefaultNamingContext(defaultNamingContext);
    		}
			String domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(defaultNamingContext);

			HashMap ouAndExcludeMap = new HashMap();       
			boolean isWFReqCreation = false;
			// In workflow mode, a request that this login may edit as requester is treated like
			// request creation.
			if(isWorkflowMode && !forRequestCreation){	
				if(inputParamsMap.has("requestId")){
					forRequestCreation = WorkFlow.isRequesterEdit(inputParamsMap.getLong("requestId"), loginId);	
				}
			}
			// Self requests take the OU list and child-OU exclusion from the self-requester
			// settings; other workflow requests use the requester settings for this login.
			if(isWorkflowMode && forRequestCreation) {

				if(isSelfRequest){
					ouList = SelfRequesterUtil.getOuDnListWithExcludeChildOu(domainName);
                    isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
				} else {
                    isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
					ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
				}
				isWFReqCreation = true;
			} else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
				// With OU-based delegation, a role action id of 0 returns with only the column
				// setup done, leaving no rows or count in the model.
				if(popupReqParams.getRoleActionId().equals(0L)){
					return;
				}
				ouAndExcludeMap =  HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
				// Delegated OUs are the map's keys; the whole map is also passed to the queries. A
				// null map leaves ouList null.
				if(ouAndExcludeMap!=null){
					ouList = new ArrayList(ouAndExcludeMap.keySet());
				}
			} else {
				ouList =  HelpdeskUtil.getOUList(domainName,loginId);
			}
			
			// Search and OU-filter criteria are ANDed with the group type criteria; either side
			// may be null.
			Criteria criteria = getCriteria(column,ouList);
			if(groupTypeCriteria!=null){
				if(criteria!=null){
					criteria = criteria.and(groupTypeCriteria);
				}
				else{
					criteria = groupTypeCriteria;
				}
			}
			// get the data from DB
			int count = GroupHandler.getGroupsCount(defaultNamingContext, null, groupType,groupScope, loginId, ouList,popupReqParams.getRefreshFlag(), field, criteria, isWFReqCreation, ouAndExcludeMap, isExcludeChildOu, isExcludeBuiltInLocalGroups);
			DataObject dataObj = GroupHandler.getGroups(defaultNamingContext, null, groupType,groupScope,popupReqParams.getStartingIndex(), popupReqParams.getRange(),criteria,loginId,ouList, isWFReqCreation,totalColumnList.toArray(new String[0]), additionalColumnList.toArray(new String[0]), ouAndExcludeMap, isExcludeChildOu, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(), isExcludeBuiltInLocalGroups);
			// set in table model
			if(appendAdditionInfo)
			{

				popupTableModel.setAdditionalInfoColName(additionalColumnList);
			}
			// The flag is compared as a string ignoring case, so both the JSON boolean true and
			// "TRUE" enable it.
			if(inputParamsMap.has("returnDomainFlatName") && inputParamsMap.get("returnDomainFlatName").toString().equalsIgnoreCase("true")) {
				popupTableModel.setDomainFlatName(domainName);
			}
			popupTableModel.setTableDataWithDO(dataObj, "ADSMGroupGeneralDetails");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
          }
        catch(Exception e)
        {
			// Any failure is only printed; the model keeps whatever was set before the failure.
			e.printStackTrace();
		}
        finally
        {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
	}
	
	/**
     * Fills the tree data in the data model
	 * @param popupReqParams 
	 * @param dataModel 
	 * 
     */
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel)
	{		
	}
	
	/**
     * Fills the add remove data in the data model
	 * @param popupReqParams 
	 * @param dataModel 
	 * 
     */
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel dataModel)
	{		
	}
	
	/**
     * Fills the search data in the data model
	 * @param popupReqParams 
	 * @param dataModel 
	 * 
     */
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel dataModel)
	{			
	}

	/**
	 * gets the criteria data from column and ouList
	 * @param column
	 *            fetched columns specified in popupdata model (accessible from popup req params)
	 * @param ouList
	 *            list of Ou
	 * @return criteria of the details
	 */
	protected Criteria getCriteria(ArrayList column, ArrayList ouList)
	{
		Criteria crit = null;
		try
		{
			// if menu item list contains search parameter , search text would have some  value
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH) || pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH_OR_CUSTOM_ADD))
			{
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				// default text to search would be "" so if we could move only if the textSearch is not empty
				if(searchText != null && !(searchText.equals("")))
				{
					// Backslashes are doubled before database wildcard escaping, then the text is
					// wrapped in asterisks: a\b becomes *a\\b* before wildcard escaping is applied
					// to the middle.
					searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
					searchText = DBUtil.escapeDBWildChars(searchText);
					searchText = "*"+searchText+"*";
					//constructing a criteria like *Administrators* etc
					for(int index=0;index<column.size();index++)
					{
						HashMap mapDetails = (HashMap)column.get(index);
						if(columnSearchCriteria == null)
						{
							columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText , 2);
						}
						else
						{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText , 2));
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
			}
			JSONObject filtersList = popupReqParams.getFiltersList();
			boolean isExcludeChildOU = popupReqParams.getIsExcludeChildOU();
			// Filter keys are OU GUIDs, each resolved to an OU DN.
			if(filtersList.length() != 0)
			{
				Criteria ouCrit = null;
				Iterator it = filtersList.keys();
				while(it.hasNext()) {
					String key = (String) it.next();
					String dn = OUUtil.getOUDNFromGUID(key);
					// The escaped DN is used only in the DISTINGUISHED_NAME comparison; when child
					// OUs are excluded, the raw DN is compared with the group's OU_DN_NAME.
					if(!isExcludeChildOU)
					{
						dn = EscapeUtil.getEscapedOuDN(dn);
					}
					//to add Group OU DN's
					Criteria crite = null;
					if(!isExcludeChildOU)
					{
						crite = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), dn, 11);
					}
					else{
						crite = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OU_DN_NAME"), dn, 0);
					}
					// Each selected OU adds an alternative, so a group in any selected OU matches;
					// the combined OU criterion is then ANDed with the search criterion.
					if(ouCrit ==null)
					{
						ouCrit =crite;
					}
					else
					{
						ouCrit = ouCrit.or(crite);
					}
				}
				if(crit==null)
				{
					crit = ouCrit;
				}
				else
				{
					crit = crit.and(ouCrit);
				}
		    }
		}
		catch(Exception e)
		{
			// On error, whatever criterion was built so far is returned.
			e.printStackTrace();
		}
		// Null when there is no search text and no OU filter, which the caller treats as no extra
		// restriction.
		return crit;
    }
}
