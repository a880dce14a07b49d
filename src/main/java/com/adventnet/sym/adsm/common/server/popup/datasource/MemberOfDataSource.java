/*
 * Supplies the data behind a popup for picking directory groups, filling either an add/remove list
 * model or a paged table model. fillAddRemoveDataModel reads options from the request's JSON
 * input, limits groups by domain, OU scope and optional group scope, makes sure the default
 * primary group is listed, and passes label/value maps to the model through a Properties object.
 * fillTableDataModel first calls init, which stores the request and resolves the popup data model;
 * getCriteria reads both, so it only works after init. The table path then loads column
 * configuration, resolves the OU list, counts matching groups and fetches one page with the same
 * criteria. The tree and search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberOfDataSource implements FillDataModel {

	/**
	 * Starts at 1 and is replaced by the request's id in init.
	 */
	protected Long pdmId   = new Long(1);
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	/**
	 * Set only in workflow mode of fillAddRemoveDataModel and kept on the instance afterwards; it
	 * picks exact OU matching over suffix matching.
	 */
	protected boolean isExcludeChildOu = false;


	public MemberOfDataSource() {

	}

	/**
	 * Resolves pdmObject from the popup selection keyed by popup id and login id.
	 * fillTableDataModel calls this, but fillAddRemoveDataModel does not.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
	}

	/**
	 * Builds only the available-groups list; the selected list is handed over empty. Any exception
	 * is printed, and then the model is never initialised.
	 */
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

		PopupAddRemoveDataModel dataModel = (PopupAddRemoveDataModel) iDataModel;
		popupReqParams.getViewModelId();
		try{
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();

			boolean showPrimaryGroup = false;
			boolean isPGMandatory = true;
			boolean showUpDown = false;
			String defaultGroupRID = null;
			String toShowGroupScope = null;
			boolean isWorkflowMode = false;
			// Defaults when a key is absent: showPrimaryGroup false, isPGMandatory true,
			// defaultGroupRID "513", no scope. When the map itself is null, defaultGroupRID stays
			// null, and the SID pattern below becomes "-null".
			if(inputParamsMap != null){
				showPrimaryGroup = inputParamsMap.has("showPrimaryGroup") ? inputParamsMap.getBoolean("showPrimaryGroup") : false;
				isPGMandatory = inputParamsMap.has("isPGMandatory") ? inputParamsMap.getBoolean("isPGMandatory") : true;
				// get(...).toString() accepts the RID as either a JSON number or a string.
				defaultGroupRID = inputParamsMap.has("defaultGroupRID") ? inputParamsMap.get("defaultGroupRID").toString(): "513";
				toShowGroupScope = inputParamsMap.has("groupScope") ?  inputParamsMap.getString("groupScope") : null;
				if (inputParamsMap.has("isWorkflow")) {
					isWorkflowMode = inputParamsMap.getBoolean("isWorkflow");
				}
			}

			String domainName  = popupReqParams.getDomainName();
			DomainUtil.getDefaultNamingContext(domainName);
			Long loginId = popupReqParams.getLoginId();

			ArrayList availableColumnList = new ArrayList();
			ArrayList selectedColumnList = new ArrayList();

			Criteria ouCrit = null;
			if (isWorkflowMode) {
				// In Workflow approver-->get OU list specified for requester.
				ArrayList ouList = new ArrayList();
				// The requester's OU list comes with the exclude-child flag. Exact matching is
				// used when child OUs are excluded, and suffix matching otherwise. A null or empty
				// list leaves ouCrit null, so no OU limit applies.
				isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
				ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
				if (ouList != null && !ouList.isEmpty()) {
					if (isExcludeChildOu) {
						ouCrit = OUUtil
								.getOUCriteriaWithEquals("ADSMGroupGeneralDetails", ouList);
					} else {
						ouCrit = OUUtil
								.getOUCriteriaWithEndsWITH("ADSMGroupGeneralDetails", ouList);
					}
				}

			} else {
				// Outside workflow, the helpdesk OU criteria for this login apply; a null result
				// is skipped at the AND below.
				ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName);

			}

			// Every group query is limited to this domain and to rows whose IS_DELETED is compared
			// against 1.
			Criteria criteria =  new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"),domainName,0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","IS_DELETED"),Integer.valueOf(1),0)); 

			// "domainLocal" accepts either stored form of the scope, the literal or its i18n key.
			// "universal" adds two conditions on the Global forms, joined by and. "global", or any
			// other value, adds nothing.
			if(toShowGroupScope != null){
				if(toShowGroupScope.equalsIgnoreCase("domainLocal")){
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Domain Local", 0)
					                        .or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "admp.reports.group_reports.group_scopes.domain_local", 0)));
				}else if(toShowGroupScope.equalsIgnoreCase("global")){
				}else if(toShowGroupScope.equalsIgnoreCase("universal")){
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Global", 1)
					                       .and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "admp.reports.group_reports.group_scopes.global", 1)));
				}
			}

			if (ouCrit != null) {
				criteria = criteria.and(ouCrit);
			}
			// Groups visible to this login under the combined criteria.
			DataObject dataObj = GroupHandler.getGroupsProps(domainName, loginId, criteria, -1, 0);

			//If the default primary group is not in the result, fetch it with admin scope
			Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","SID_STRING"),"-"+defaultGroupRID,11);
			Row row = dataObj.getRow("ADSMGroupGeneralDetails", crit);
			// When the login's scope hides that group, it is fetched again under ADMIN_LOGIN_ID
			// with only the domain and IS_DELETED conditions. It is then merged in, so it is
			// listed even outside the OU and scope filters.
			if(row == null){
				crit = crit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"),domainName,0));
				crit = crit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails","IS_DELETED"),Integer.valueOf(1),0)); 
				dataObj.merge(GroupHandler.getGroupsProps(domainName, CommonUtil.ADMIN_LOGIN_ID, crit, -1, 0));
			}

			// Each group becomes a map: VALUE is its distinguished name, LABEL its name, and
			// groupType the type number as text. A null type becomes "null".
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows("ADSMGroupGeneralDetails");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					HashMap map = new HashMap();
					map.put("VALUE",(String) r.get("DISTINGUISHED_NAME"));
					map.put("LABEL",(String) r.get("GROUP_NAME"));
					String groupType = String.valueOf((Integer)r.get("GROUPTYPE"));
					map.put("groupType",groupType);
					availableColumnList.add(map);
				}
			}

			// Display flags for the add/remove widget; showUpDown is always false here.
			Hashtable inputSpecificDetails = new Hashtable();
			inputSpecificDetails.put("showUpDown", showUpDown);
			inputSpecificDetails.put("showPrimaryGroup", showPrimaryGroup);
			inputSpecificDetails.put("isPGMandatory", isPGMandatory);

			// The column headings are passed as i18n keys, not display text.
			Properties prop = new Properties();
			prop.put("selectedColumnList",selectedColumnList);
			prop.put("availableColumnList",availableColumnList);
			prop.put("inputSpecificDetails",inputSpecificDetails);
			prop.put("availableColumnName", "admp.mgmt.user_mgmt.cre_single_user.text_available_groups");
			prop.put("selectedColumnName", "admp.mgmt.user_mgmt.cre_single_user.text_selected_groups");

			dataModel.initModel(prop);

		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
		}

	}


	/**
	 * No tree or search view is supplied by this source.
	 */
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}

	/**
	 * Order matters: init must run first, because pdmObject is used for the column view, for the
	 * search criteria and for the selection type.
	 */
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel) {

		PopupTableDataModel popupTableModel = (PopupTableDataModel) idataModel;
		Connection connection = null;
		DataSet dataSet = null;


		init(popupReqParams);
		try {
			// The column view is looked up for the module under the admin login id, so the table
			// layout does not vary by user.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId.longValue()));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());
			for(int k=0; k<totalColumn.size(); k++){
				HashMap map = (HashMap)totalColumn.get(k);
				// Column maps flagged as the unique value column or the unique display column are
				// handed to the table model.
				Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn){
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn){
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}


			boolean appendAdditionInfo = false; 
			ArrayList additionalInfo = new ArrayList();
			ArrayList<String> additionalColumnList =  new ArrayList();		
			// Requested extra-column ids arrive as one string. It is trimmed at both ends and
			// split on commas, e.g. "[3,7]" gives ids "3" and "7", which are mapped to column
			// names.
			String additionInfoIds = popupReqParams.getAdditionalInfo(); 
			additionInfoIds = StrUtil.removeFirstAndLastChar(additionInfoIds);
			if(additionInfoIds != null && !additionInfoIds.isEmpty() &&  !additionInfoIds.equalsIgnoreCase("[]")) {
				additionalInfo = new ArrayList(Arrays.asList(additionInfoIds.split(",")));
				additionalColumnList =  ColumnConfiguration.getColumnNames(additionalInfo);
				appendAdditionInfo  = true;
			}

			ArrayList columnList = popupTableModel.getColumnList();
			int totalResultCount = 0;

			// An empty search becomes "*", and "abc" becomes "*abc*".
			String searchTxt = popupReqParams.getSearchTxt();
			if (!searchTxt.equals("")) {
				searchTxt = "*" + searchTxt + "*";
			} else {
				searchTxt = "*";
			}
			String domainName  = popupReqParams.getDomainName();
			String namingContext = DomainUtil.getDefaultNamingContext(domainName);

			String groupType = null;
			String groupScope = null;
			String field = null;
			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			boolean isWorkflowMode = false;
			// A JSONException leaves every field read before it with its parsed value; the rest
			// keep null or false.
			try{
				if(inputParamsMap.has("groupType")){
					groupType = inputParamsMap.getString("groupType");
				}
				if(inputParamsMap.has("groupScope")){
					groupScope = inputParamsMap.getString("groupScope");
				}
				if(inputParamsMap.has("field")){
					field = inputParamsMap.get("field").toString();
				}        	  
				if (inputParamsMap.has("isWorkflow")) {
					isWorkflowMode = inputParamsMap.getBoolean("isWorkflow");
				}
			}catch(JSONException ignore){};

			// An empty naming context falls back to the DEFAULT_NAMING_CONTEXT of the domain
			// selected for this login.
			if ( namingContext.equals("") ){
				Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(popupReqParams.getLoginId());
				namingContext = defaultDomainProp.getProperty("DEFAULT_NAMING_CONTEXT");
			}

			Long loginId = popupReqParams.getLoginId();
			ArrayList ouList = null; 
			HashMap ouAndExcludeMap = new HashMap();
			// OU source, in priority order: the workflow requester's OU DNs; then, when
			// OU_BASED_DELEGATION is "true" and a role action is set, the OUs delegated for that
			// action (the map keys); otherwise the helpdesk OU list.
			if (isWorkflowMode) {
				ouList = WFRequesterUtil.getOUListDN(domainName, loginId);

			} else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0){
				ouAndExcludeMap =HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
				if(ouAndExcludeMap != null){
					ouList = new ArrayList(ouAndExcludeMap.keySet());
				}
			} else {
				ouList = HelpdeskUtil.getOUList(domainName,loginId);

			}
			// The same criteria drive the count and the page fetch, so the total matches the rows
			// being paged through.
			Criteria criteria = getCriteria(columnList);
			totalResultCount = GroupHandler.getGroupsCount(namingContext,null,groupType, groupScope,loginId,ouList,popupReqParams.getRefreshFlag(),field,criteria,false,ouAndExcludeMap,false);


			// One page, from the starting index for range rows, with the extra columns passed as
			// an array that is empty when none were asked for.
			DataObject dataObj=GroupHandler.getGroups(namingContext,null,groupType, groupScope,popupReqParams.getStartingIndex().intValue(),popupReqParams.getRange().intValue(),criteria,loginId,ouList,false,additionalColumnList.toArray(new String[0]),ouAndExcludeMap,false,null,true);
			if(appendAdditionInfo)
				popupTableModel.setAdditionalInfoColName(additionalColumnList);
			popupTableModel.setTableDataWithDO(dataObj,"ADSMGroupGeneralDetails");
			popupTableModel.setTotalResultCount(totalResultCount);
			Integer pdmType = pdmObject.getIsSingleOrMultiple();
			popupTableModel.setIsSingleOrMultiple(pdmType);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
	}

	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
	}

	/**
	 * Returns null when neither search nor OU filters apply. On an exception it prints it and
	 * returns whatever was combined so far.
	 */
	protected Criteria getCriteria( ArrayList column){

		Criteria crit=null;
		try { 
			//search text is matched against any of the view columns
			if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();

				if (searchText != null && !searchText.equals("")) {
					// e.g. "adm" becomes "*adm*", and each view column gets one match condition,
					// joined by or, so a hit in any column qualifies.
					searchText = "*" + searchText + "*";
					for (int index = 0; index < column.size(); index++) {
						HashMap mapDetails = (HashMap) column.get(index);
						if (columnSearchCriteria == null) {
							columnSearchCriteria = new Criteria(Column.getColumn(
									(String) mapDetails.get("TABLE_NAME"), 
									(String) mapDetails.get("COLUMN_NAME")),
									searchText, 2);
						} else {
							columnSearchCriteria = columnSearchCriteria.or(
									new Criteria(Column.getColumn(
											(String) mapDetails
											.get("TABLE_NAME"), 
											(String) mapDetails
											.get("COLUMN_NAME")),
											searchText, 2));
						}
					}
					if (crit == null)
						crit = columnSearchCriteria;
					else
						crit = crit.and(columnSearchCriteria);
				}
			}
			
			// Each key of the filters list is an OU GUID. It is turned into a DN and matched
			// against the group's distinguished name.
			JSONObject filtersList = popupReqParams.getFiltersList();
			
			// restrict to groups under any of the selected OUs
			if(filtersList.length()!=0)
			{
				Criteria ouCrit=null;
				Iterator it = filtersList.keys();
				while(it.hasNext()){
					String key = (String)it.next();
					String dn  = OUUtil.getOUDNFromGUID(key);
					Criteria crite = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), dn, 11);
					if(ouCrit == null){
						ouCrit = crite;
					}
					else{
						ouCrit = ouCrit.or(crite);
					}

				}
				// When a search criterion exists, the OU filter is ANDed with it, so a row must
				// pass both.
				if(crit==null)
				{
					
					crit = ouCrit;
				}
				else
				{
					crit = crit.and(ouCrit);
				}
				
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}
		return crit;
	}
}
