/*
 * Static helpers that build JSON for a compliance report screen. They cover the OU picker popup
 * data, the list of domains from the login's auth object, attribute metadata for the chosen view
 * columns, display details for selected and excluded OUs, reuse of an earlier manual report
 * generation, and a last-N-days date range. The methods share no state. Each one reads domain or
 * OU utilities or the persistence layer, then either returns JSON or fills a JSON object or array
 * that the caller passes in. getGenerationIdBasedOnCriteria compares OU lists through
 * getOUDataListFromJsonObject using the "ouDN" key, which is the same shape that getOUDetails
 * produces. Several methods catch every exception, print the stack trace and return a partial or
 * empty result.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.AdvancedFilterObject;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupManager;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelection;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.PopupTabObject;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log360ComplianceReportsUtil {
	
	/**
	 * Builds the OU selection popup data for the requested domain and view type
	 */
	public static JSONObject fetchOUList(Long loginID, ADMPAuthObject admpAuthObject, String clientIP, AdventNetResourceBundle rb, JSONObject configStatusObj) {
		// Starts as an empty object, so any failure below still returns {} and never null.
		JSONObject listoutput = new JSONObject();
		try {
			
			// The caller's configStatusObj is changed in place: it gains popupId, exchType,
			// domainName, objectTypeId, popupDataModelId, viewModelId and authObject, and the
			// whole object then becomes the input of PopupReqParams.
			configStatusObj.put("popupId", 21);
			configStatusObj.put("exchType", 2003);
			// getString throws when currentSelection is absent; the catch below then leaves the
			// result empty.
			String domainNameFromRequest = configStatusObj.getString("currentSelection");
			Properties domainProperties = DomainUtil.getDomainDetails(domainNameFromRequest);		     				
			// Uses the domain's naming-context DN when the domain details have one; otherwise the
			// raw request value is passed on and is resolved further down.
			configStatusObj.put("domainName", domainProperties.getProperty("DEFAULT_NAMING_CONTEXT") != null ? domainProperties.getProperty("DEFAULT_NAMING_CONTEXT")  : domainNameFromRequest);
			
			// The selection is looked up under the same popup id that was written into
			// configStatusObj above.
			PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(Long.valueOf(21), loginID);
			
			// Any value other than "tree", in any case, becomes "list"; for example "Grid" gives
			// "list" and "TREE" gives "tree".
			String viewtype = configStatusObj.optString("VIEW_TYPE", "LIST").toLowerCase();
		
			if(!viewtype.equalsIgnoreCase("tree")) {
				viewtype = "list";
			}
			
			ArrayList<PopupTabObject> verifyPopupTabs = popupSelection.getPopupTabs();		
			
	        // objectTypeId is overwritten on each tab, so the value from the last tab is the one
	        // that reaches PopupReqParams.
	        for(int i = 0; i < verifyPopupTabs.size() ; i++) {
	            PopupTabObject popupTabObj = verifyPopupTabs.get(i);
	            int objectTypeId = popupTabObj.getObjectTypeId();
	            configStatusObj.put("objectTypeId", objectTypeId);
	            
	            ArrayList<AdvancedFilterObject> advancedFilterObjectList = (ArrayList<AdvancedFilterObject>)popupTabObj.getAfoList();

	            for(int k=0;k < advancedFilterObjectList.size();k++)
	            {
	                AdvancedFilterObject advancedFO = advancedFilterObjectList.get(k);
	                ArrayList<PopupDataModel> popupDataModelList = advancedFO.getPopupDataModelList();
	                
	                
	               // Get DataModel ID based on list or tree view
	                for(int j = 0; j < popupDataModelList.size(); j++) 
	                {
	                    PopupDataModel popupDataModel = popupDataModelList.get(j);
	                    String viewmodelName = popupDataModel.getViewModelName().toLowerCase();
	                    
	                    // This is a lowercase substring match that runs across every tab and
	                    // filter, and the last data model that matches wins; for example, with
	                    // names "ouListView" and "ouTreeView" and viewtype "tree", only the second
	                    // one sets the ids.
	                    if(viewmodelName.contains(viewtype)) {
	                    	Long popupDataModelId = popupDataModel.getPopupDataModelId();
		                	configStatusObj.put("popupDataModelId",popupDataModelId);
		                	int viewmodelId = popupDataModel.getViewModelId();        
		                	configStatusObj.put("viewModelId", viewmodelId);
	                    }
	                    
	                  
	                }           
	             }        

	         }
			
			

			// The auth object must be in the map before PopupReqParams is built from it.
			configStatusObj.put("authObject", admpAuthObject);
			PopupReqParams reqParams = new PopupReqParams(configStatusObj);
			reqParams.setLoginId(loginID);
			reqParams.setSessionId(clientIP);
			reqParams.setRb(rb);
			String domainDN = reqParams.getDomainName();
			// Stays empty when reqParams has no DN, so the action check below would then ask for
			// the actions of "".
			String domainName =new String("");
    		if(domainDN != null)
			{
				domainName = DomainUtil.getDomainName(domainDN);
				// A null here means the value was a plain domain name rather than a DN: it is kept
				// as the name and converted to its naming context for reqParams.
				if(domainName == null) {
					domainName = domainDN;
					domainDN = DomainUtil.getDefaultNamingContext(domainName);
					reqParams.setDomainName(domainDN);
				}
			
			}
    		
    		JSONObject inputParamsJson = reqParams.getInputParamsMap();    		
			// Replaces the input params with a map from each action id string to whether the auth
			// object grants that action in this domain; a non-numeric id makes parseLong throw and
			// the whole result stays empty.
			if(inputParamsJson.has("actions")){
				JSONArray actions = (JSONArray) inputParamsJson.get("actions");
				JSONObject actionIsAuth = new JSONObject();
				for(int i = 0; i < actions.length(); i++) {
					boolean isAuth = false;
					String action = (String) actions.get(i);
					HashSet<Long> actionList = admpAuthObject.getActionList(domainName);
					if (actionList != null) {
						isAuth = actionList.contains(Long.parseLong(action));
					}
					actionIsAuth.put(action, isAuth);
				}
				reqParams.setInputParamsMap(actionIsAuth);
			}
			
			
			// The OU list for this login is fetched only when the request did not already carry
			// authOUList; the domain is resolved from the DN in reqParams, or from the domainName
			// stored earlier.
			if (!configStatusObj.has("authOUList")) {
			    String domain = DomainUtil.getDomainName(
			        reqParams.getDomainName() != null
			        ? reqParams.getDomainName()
			        : (String) configStatusObj.get("domainName")
			    );
			    reqParams.setAuthOUList(
			        HelpdeskUtil.getOUList(domain, loginID)
			    );
			}
			
			// toJSONObject is called twice, and the object from the second call is the one
			// returned.
			DataModel iDataModel = PopupManager.getDataModel(reqParams);
			
			if(iDataModel.toJSONObject() != null)
			{
				listoutput = iDataModel.toJSONObject();
			}
			
			// After the data is built, a requested range change is saved as this login's default
			// range for the module of the selected data model.
			if (configStatusObj.has("rangeChange") && configStatusObj.getBoolean("rangeChange")) {
				PopupSelection psl = PopupSingleton.getInstance().getPopupSelection(reqParams.getPopupId(), reqParams.getLoginId());
				PopupDataModel pdmObject = psl.getPDM(reqParams.getPDMId());
				NavigateRangeUtil.setDefaultRange(pdmObject.getModuleName(), reqParams.getRange(), loginID);
			}
			
		
		}
		
		catch(Exception e) {
			// Every failure is swallowed here; the caller receives whatever listoutput held at
			// that point.
			e.printStackTrace();
		}
		
		return listoutput;
		
	}
	
	
	/**
	 * The method is used to get all configured domains, each marked as needing its OU list
	 */
	public static JSONObject getConfiguredDomains(JSONObject criteriaJSON, ADMPAuthObject admpAuthObject) {
		JSONArray domainDetailsArray = new JSONArray();
		JSONObject domainNames = new JSONObject();
		JSONObject returnJSONObject = new JSONObject();
		try {
			// Domains come only from the auth object that is passed in, never from a wider lookup.
			ArrayList<Properties> domainsList = admpAuthObject.getDomainList();
			Iterator itr = domainsList.iterator();
			JSONArray selectedElements = new JSONArray();
			JSONArray selectedElementsFromRequest = new JSONArray();
			if(criteriaJSON.has("SELECTED_ELEMENTS")){
				selectedElementsFromRequest = criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
			}
			// The requested selections are copied into a list so that contains() can test each
			// configured domain's DN.
			List<String> selectedElementsFromRequestList = new ArrayList<>();

			for(int i=0;i<selectedElementsFromRequest.length();i++) {
				selectedElementsFromRequestList.add(selectedElementsFromRequest.getString(i));
			}
			while(itr.hasNext()) {
				JSONObject domainDetails = new JSONObject();
				Properties domainProperties = (Properties) itr.next();
				String domainName = domainProperties.getProperty("DOMAIN_NAME");
				String domainFlatName = domainProperties.getProperty("DOMAIN_FLAT_NAME");
				String domainDefaultName = domainProperties.getProperty("DEFAULT_NAMING_CONTEXT");
				domainDetails.put("ELEMENT_DISPLAY_NAME", domainFlatName);
				// ELEMENT_ID carries the naming-context DN and ELEMENT_BACKUP_ID carries
				// DOMAIN_NAME; each element asks the client to load its OU list.
				domainDetails.put("ELEMENT_ID", domainDefaultName);
				domainDetails.put("ELEMENT_BACKUP_ID", domainName);
				domainDetails.put("ADDITIONAL_CRITERIA", new JSONObject().put("OU_LIST_NEEDED",true));
				domainDetailsArray.put(domainDetails); 
				// A requested selection survives only if it matches a configured domain's DN. For
				// example, a request of [DC=a,DC=com, DC=old,DC=com] with only the first domain
				// configured gives [DC=a,DC=com]. When nothing matches, SELECTED_ELEMENTS is left
				// out.
				if(selectedElementsFromRequestList.contains(domainDefaultName)){
					selectedElements.put(domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"));
					returnJSONObject.put("SELECTED_ELEMENTS",selectedElements);
				}

			}
			domainNames.put("ELEMENTS", domainDetailsArray);
			JSONArray domainArray = new JSONArray();	
			// GROUP_DATA is a one-element array that wraps all domains as a single group.
			domainArray.put(domainNames);
			returnJSONObject.put("GROUP_DATA",domainArray);
			returnJSONObject.put("CRITERIA_NAME", "domainList");
		}
		catch(Exception e) {
			// If an error occurs, the partly built object is returned, possibly without GROUP_DATA
			// or CRITERIA_NAME.
			e.printStackTrace();
		}
		return returnJSONObject;
	}
	
	/**
	 * The method is used to get the view fields data
	 */
	public static void getViewFieldsData(JSONObject criteriaJSON,Integer reportId,JSONArray viewList) throws JSONException, DataAccessException {
		// VIEW_FIELDS is required; a missing key throws a JSONException to the caller.
		JSONArray viewFieldsArray = criteriaJSON.getJSONArray("VIEW_FIELDS");
		String[] viewFieldsName = new String[viewFieldsArray.length()];
		for(int i=0;i < viewFieldsArray.length() ;i++) {					
			viewFieldsName[i] = viewFieldsArray.getString(i);
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMTotalReports"));
		selectQuery.addSelectColumn(Column.getColumn("ADSMTotalReports", "REPORT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSMTotalReports", "LOGIN_ID"));
		// Joins by ATTRIB_ID so that each report attribute link comes with its attribute metadata
		// rows.
		selectQuery.addJoin(new Join("ADSMTotalReports", "ADSMAttributeDetails",new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
		selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"),  reportId, 0);
		// Limits the rows to the given report and to the attribute column names listed in
		// VIEW_FIELDS.
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), viewFieldsName, 8));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
		
		Iterator<Row> attrRows = dataObject.getRows("ADSMAttributeDetails");
		while(attrRows.hasNext())
		{
			Row attrRow = attrRows.next();
			JSONObject prop = new JSONObject();
			// org.json drops a key that is put with a null value, so attributes with a null value
			// are left out of prop; the two fields below get defaults instead.
			prop.put("ATTRIB_ID", attrRow.get("ATTRIB_ID"));
			prop.put("ATTRIB_DISP_NAME", attrRow.get("ATTRIB_DISP_NAME"));
			prop.put("ATTRIB_LDAP_NAME", attrRow.get("ATTRIB_LDAP_NAME"));
			prop.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
			prop.put("DATA_HANDLER_TYPE", attrRow.get("DATA_HANDLER_TYPE"));
			prop.put("TABLE_NAME",attrRow.get("TABLE_NAME"));
			prop.put("ATTRIB_COLUMN_NAME",attrRow.get("ATTRIB_COLUMN_NAME"));
			prop.put("SHOW_SEARCH",attrRow.get("SHOW_SEARCH"));
			prop.put("IS_SORT",attrRow.get("IS_SORT"));
			prop.put("TRANSFORMER_CLASS",attrRow.get("TRANSFORMER_CLASS"));
			prop.put("TRIM_SIZE",attrRow.get("TRIM_SIZE"));
			prop.put("HELP_TEXT",attrRow.get("HELP_TEXT")!= null?attrRow.get("HELP_TEXT"):"");
			prop.put("IAMAPP_ID",attrRow.get("IAMAPP_ID")!= null?attrRow.get("IAMAPP_ID"):1);				
			// Results are appended to the caller's viewList, so calling this twice with the same
			// list adds the rows twice.
			viewList.put(prop);
		}
	}
	
	/**
	 * This method is used to get the ou details
	 */
	public static JSONObject getOUDetails(String domainName, JSONObject criteriaJSON) throws JSONException {
		
		JSONObject jsonObject = new JSONObject();
		// The domain's naming-context DN is the key of all three per-domain maps in the result.
		Properties domainProp = DomainUtil.getDomainDetails(domainName);
		String distinguishedName = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
		// Only the keys of SELECTED_LIST and UNSELECTED_LIST are used, and they are OU DNs; when
		// either list is absent it counts as empty.
		JSONObject selectedOUs = criteriaJSON.optJSONObject("SELECTED_LIST");
		if (selectedOUs == null) {
			selectedOUs = new JSONObject();
		}
		JSONObject excludedOus = criteriaJSON.optJSONObject("UNSELECTED_LIST");
		if (excludedOus == null) {
			excludedOus = new JSONObject();
		}
		Boolean isExcludeChildOU = criteriaJSON.optBoolean("IS_EXCLUDE_CHILD_OU", false);
		JSONArray list = new JSONArray();
		Iterator itr = selectedOUs.keys();
		while(itr.hasNext()) {			
			String selectedOUDN = (String)itr.next();
			JSONObject ouProp = new JSONObject();
			// When the domain root is selected, it is shown as "FLAT [DNS]", for example "CORP
			// [corp.example.com]", and its name is the DNS name.
			if(selectedOUDN.equalsIgnoreCase(distinguishedName)) {
				String rootName = domainProp.getProperty("DOMAIN_FLAT_NAME")+" ["+domainProp.getProperty("DOMAIN_DNS_NAME")+"]";
				ouProp.put("ouPath", rootName);
				ouProp.put("ouName",domainProp.getProperty("DOMAIN_DNS_NAME"));
			}
			else {
				Properties prop = OUUtil.getOULocationProp(domainName, selectedOUDN, distinguishedName);
				ouProp.put("ouPath", prop.getProperty("OU_PATH"));
				ouProp.put("ouName", prop.getProperty("OU_NAME"));
			}
			ouProp.put("ouDN", selectedOUDN);
			list.put(ouProp);			
		}
		// With no OUs selected, the exclude-child flag is forced to false.
		if(list.length() == 0) {
			isExcludeChildOU = false;
		}   
		JSONArray excludeOUList = new JSONArray();
		itr = excludedOus.keys();
		while(itr.hasNext()) {						
			String excludedOUDN = (String) itr.next();
			boolean isParentSelected = false;
			// An exclusion is kept only if its DN ends with a selected OU's DN. For example,
			// OU=Temp,OU=Sales,DC=corp,DC=com is kept when OU=Sales,DC=corp,DC=com is selected.
			// This suffix test is case-sensitive, unlike the root match above, and when nothing is
			// selected every exclusion is dropped.
			for(int i=0;i<list.length();i++) {
				JSONObject selectedOUProp = (JSONObject) list.get(i);
				String ouDN = selectedOUProp.getString("ouDN");
				if(excludedOUDN.endsWith(ouDN)) {
					isParentSelected = true;
					break;
				}
			}
			if(isParentSelected) {
				Properties prop = OUUtil.getOULocationProp(domainName, excludedOUDN, distinguishedName);				
				JSONObject excludedOuProp = new JSONObject();			
				excludedOuProp.put("ouPath", prop.getProperty("OU_PATH"));
				excludedOuProp.put("ouName",prop.getProperty("OU_NAME"));
				excludedOuProp.put("ouDN", excludedOUDN);
				excludeOUList.put(excludedOuProp);				
			}						
		}

		jsonObject.put("domainVsOUList", new JSONObject().put(distinguishedName, list));
		jsonObject.put("domainVsExcludeOUList", new JSONObject().put(distinguishedName, excludeOUList));
		jsonObject.put("domainVsExcludeChildOU", new JSONObject().put(distinguishedName, isExcludeChildOU));
		// selectedDomains holds the domain name as it was passed in, not its DN.
		jsonObject.put("selectedDomains", new JSONArray().put(domainName));			

		return jsonObject;
	}
	
	/**
	 * This method is used to get the generation id which matches with the criteria used
	 */
	public static Long getGenerationIdBasedOnCriteria(String domainName, Integer reportId, Long loginId, Long startTime, JSONArray ouList) {
		// Stays null when no earlier generation matches or when any error occurs.
		Long ret = null;
		try {
			SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"));
			Column col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_ID");
			Criteria criteria = new Criteria(col, reportId, 0);
			col = Column.getColumn("ADSMObjectGenerationDetails","LOGIN_ID");
			criteria = criteria.and(col, loginId, 0);
			col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_TYPE");
            criteria = criteria.and(col, new Integer[] { ReportHandler.MANUAL_GENERATION }, 8);
			// The creation-time bound applies only for a positive startTime; null or 0 searches
			// every matching generation.
			if(startTime!=null && startTime.longValue()>0){
				col = Column.getColumn("ADSMObjectGenerationDetails","CREATION_TIME");
				criteria = criteria.and(col, startTime, 4);
			}
			Column column = Column.getColumn("ADSMObjectGenerationDetails","CREATION_TIME");
			SortColumn sortCol = new SortColumn(column, false);
			sq.addSortColumn(sortCol);
			sq.setCriteria(criteria);
     		DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(sq);

			if(!dataObj.isEmpty()){
				Iterator<Row> iterator = dataObj.getRows("ADSMObjectGenerationDetails");
				// LinkedHashSet keeps the ids in the query's creation-time sort order, so the
				// first id that passes the checks below is the one returned.
				LinkedHashSet<Long> generationIdSet = new LinkedHashSet<Long>();
				while(iterator.hasNext()){
					Row objectGenerationRow = iterator.next();
					generationIdSet.add((Long)objectGenerationRow.get("REPORT_GENERATION_ID"));
				}
				if(generationIdSet.size()>0){
					SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSMReportDomainDetails"));
					selectQuery.addSelectColumn(Column.getColumn("ADSMReportDomainDetails","INPUT_ID"));
					selectQuery.addSelectColumn(Column.getColumn("ADSMReportDomainDetails","DOMAIN_NAME"));
					selectQuery.addSelectColumn(Column.getColumn("ADSMReportDomainDetails","REPORT_GENERATION_ID"));
					// The domain rows for all candidate generations are fetched in one query and
					// then filtered per generation in memory.
					Criteria criteria1 = new Criteria(Column.getColumn("ADSMReportDomainDetails", "REPORT_GENERATION_ID"), generationIdSet.toArray(),8);
					selectQuery.setCriteria(criteria1);
					DataObject reportDomainDetailsDO = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(selectQuery);
					if(!reportDomainDetailsDO.isEmpty()) {
						for(Long generationId : generationIdSet) {
							int rowsCount = 0;
							boolean domainMatched = false;
							Criteria criteria2 = new Criteria(Column.getColumn("ADSMReportDomainDetails", "REPORT_GENERATION_ID"), generationId, 0);
							Iterator<Row> domainDetailsRowIterator = reportDomainDetailsDO.getRows("ADSMReportDomainDetails",  criteria2);
							// Only generations made for exactly one domain are considered
							while(domainDetailsRowIterator.hasNext()) {
								// At most two rows are read, which is enough to reject a
								// generation with several domains. For example, rows [corp, other]
								// reach a count of 2 and are rejected, while [corp] reaches a
								// count of 1 and matches.
								if(rowsCount <= 1) {
									Row domainDetailsRow = domainDetailsRowIterator.next();
									String domain = (String) domainDetailsRow.get("DOMAIN_NAME");
									if(domain.equalsIgnoreCase(domainName)) {
										domainMatched = true;
									}
									rowsCount++;
								} else {
									break;
								}
							}
							if(rowsCount == 1 && domainMatched) {
								// With no OUs requested, only a single-domain match that has no OU
								// mapping is returned.
								if(ouList == null) {
									ouList = new JSONArray();
								}
								// The OU mapping is queried separately for each generation that
								// passes the domain check.
								SelectQuery ouMappingSelectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSMReportOUMappingDetails"));
								ouMappingSelectQuery.addSelectColumn(Column.getColumn("ADSMReportOUMappingDetails","REPORT_GENERATION_ID"));
								ouMappingSelectQuery.addSelectColumn(Column.getColumn("ADSMReportOUMappingDetails","OU_NAME"));
								ouMappingSelectQuery.setCriteria(new Criteria(Column.getColumn("ADSMReportOUMappingDetails", "REPORT_GENERATION_ID"), generationId, 0));
								DataObject ouMappingDO = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(ouMappingSelectQuery);
								ArrayList<String> generatedOUList = new ArrayList<String>();
								if(!ouMappingDO.isEmpty()) {
									Iterator<Row> ouMappingIterator = ouMappingDO.getRows("ADSMReportOUMappingDetails");
									while(ouMappingIterator.hasNext()) {
										Row ouMappingRow = ouMappingIterator.next();
										generatedOUList.add((String)ouMappingRow.get("OU_NAME"));
									}
								}
								// Request OUs are read from each entry's "ouDN". The two-way
								// containsAll makes this a set comparison that ignores order and
								// duplicates: [A,B] against [B,A] matches, but [A] against [A,B]
								// does not.
								ArrayList<String> requestOUList = getOUDataListFromJsonObject(ouList, "ouDN");
								if(requestOUList.size() == 0 && generatedOUList.size() == 0 || (generatedOUList.containsAll(requestOUList) && requestOUList.containsAll(generatedOUList))) {
								    ret = generationId;
								    // Returns as soon as a match is found, so later generations in
								    // the sort order are never examined.
								    return ret;
								}
							}	
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * This method is used to get the last n days criteria to generate the report
	 */
	public static void getLastNDaysCriteria(JSONObject criteriaJSON, JSONObject requestParamsJSON) {
		try {
			// Dates are formatted as a two-digit day, a US English month abbreviation and a
			// four-digit year.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
			Calendar cal=Calendar.getInstance();

			requestParamsJSON.put("dateLable", "");
			Integer days = 7;
			// LDAP_CRITERIA and DAYS are read only when ADDITIONAL_CRITERIA is present; otherwise
			// the range defaults to 7 days.
			if(criteriaJSON != null && criteriaJSON.has("ADDITIONAL_CRITERIA")) {
				if(criteriaJSON.has("LDAP_CRITERIA")) {
					requestParamsJSON.put("ldapcriteria", criteriaJSON.getString("LDAP_CRITERIA"));
				}
				if(criteriaJSON.has("DAYS")) {
					// DAYS may be a number or a string. A non-integer value throws
					// NumberFormatException, which is not caught here and reaches the caller.
					days = Integer.parseInt(criteriaJSON.get("DAYS").toString());
				}
			}

			requestParamsJSON.put("dateCriteriaId","19");
			requestParamsJSON.put("dateLable","admp.common.matching_criteria.last_N_days");
			requestParamsJSON.put("ndaysval",days);
			// The end date is formatted before the calendar is moved back, because both dates come
			// from the same Calendar; reversing these steps would make the two dates equal.
			requestParamsJSON.put("endDate",simpleDateFormat.format(cal.getTime()));

			// With DAYS = 30, startDate is the calendar day 30 days before today and endDate is
			// today.
			cal.add(Calendar.DATE, (-days));
			requestParamsJSON.put("startDate",simpleDateFormat.format(cal.getTime()));
		}
		catch(JSONException jse) {
			jse.printStackTrace();
		}		
	}
	
	
	/**
	 * Each element must be a Hashtable or a ClassCastException is thrown; a missing key adds null,
	 * so the result has the same length as the input.
	 */
	public static ArrayList<String> getOUDataListFromArrayList(ArrayList domainVsOUList,String key){		
		ArrayList<String> ouPathList = new ArrayList<String>();
		for(int i=0;i<domainVsOUList.size();i++){
			Hashtable singleOu = (Hashtable)domainVsOUList.get(i);
			ouPathList.add((String)singleOu.get(key));
		}
		return ouPathList;
	}
	
	/**
	 * An element without the key is skipped after its JSONException is printed, so the result can
	 * be shorter than the input; an element that is not a JSONObject throws an uncaught
	 * ClassCastException.
	 */
	public static ArrayList<String> getOUDataListFromJsonObject(JSONArray domainVsOUList,String key){
		ArrayList<String> ouPathList = new ArrayList<String>();
		for(int i=0;i<domainVsOUList.length();i++){
			JSONObject singleOu = null;
			try {
				singleOu = (JSONObject)domainVsOUList.get(i);
				ouPathList.add(singleOu.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return ouPathList;
	}
	
}
