/*
 * Builds the filter option JSON for the technician table's sub-filters. getTechnicianFilterOptions
 * walks the request's SUB_FILTERS, finds each one's ADSUITableFilters row in the supplied
 * DataObject, stamps a default type and then reflectively calls the static method named in
 * FILTER_METHOD with that sub-filter, which fills in its id and valueOptions. A method that
 * returns a non-null value gets its sub-filter dropped, while void methods and null returns keep
 * it. The resource bundle from the request is kept in a static field that the role and auth type
 * builders read, so they rely on getTechnicianFilterOptions storing it first.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.table.filter.ADSUITableFilterDataProviderOptions;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianFilterOptions extends ADSUITableFilterDataProviderOptions {
	private static final Logger LOGGER = Logger.getLogger(TechnicianFilterOptions.class.getName());
	
	/**
	 * Shared by all callers: each getTechnicianFilterOptions call overwrites it, and
	 * setRoleFilterData and getTechnicianAuthTypeFilterOption read it, so it holds the bundle of
	 * the latest request.
	 */
	static private ADSResourceBundle resourceBundle;


	/**
	 * Gets Filter and setting data in JSON JSONObject 
	 */
	private static void setFilterOptionData(Row filterRow, JSONObject filterJSON){
		
		try {
			// Type 103 is written to each matched sub-filter before its filter method runs, so a
			// method such as getTechnicianNameFilterOption can overwrite it with its own type.
			filterJSON.put("type", 103);
			filterJSON.put("runTimeType", 103);
		} 
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
		}
	}
	
	/**
	 * Returns Technician filter options
	 */
	public static JSONArray getTechnicianFilterOptions(JSONObject requestObj) {
		
		JSONArray resultArr = new JSONArray();
		try {
			JSONArray subFilters = requestObj.optJSONArray("SUB_FILTERS");
			DataObject filterDo = (DataObject) requestObj.opt("DATA_OBJECT");
			resourceBundle = (ADSResourceBundle) requestObj.opt("RESOURCE_BUNDLE");
			
			for (int index = 0; index < subFilters.length(); index += 1) {
				JSONObject subFilter = subFilters.getJSONObject(index);
				// Matches the sub-filter to its row by TABLE_FILTER_ID; a sub-filter with no
				// matching row is left as it is and no method is called for it.
				Row filterRow = filterDo.getRow("ADSUITableFilters",
						new Criteria(Column.getColumn("ADSUITableFilters", "TABLE_FILTER_ID"), subFilter.opt("TABLE_FILTER_ID"), 0));
				
				// Validation to avoid NPE
				if(filterRow != null){
					String filterMethodName = (String)filterRow.get("FILTER_METHOD");
					setFilterOptionData(filterRow, subFilter);
					// The lookup needs a declared method taking exactly one JSONObject; if
					// FILTER_METHOD names none, it throws and the catch below ends the loop for
					// all remaining sub-filters.
					Method filterMethod = TechnicianFilterOptions.class.getDeclaredMethod(filterMethodName, JSONObject.class);
					// The receiver is null because the filter methods are static; a void method
					// yields null through invoke, so only a method that returns an object, such as
					// an empty JSONObject, removes the sub-filter.
					if(filterMethod.invoke(null, subFilter) != null){
						subFilters.remove(index);
						// The next filter has shifted into this position
						index -= 1;
					}
				}
				
			}
			requestObj.put("SUB_FILTERS", subFilters);
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
		}
		return resultArr;
	}
	
	/**
	 * Method sets filter option for the technician name column
	 */
	public static void getTechnicianNameFilterOption(JSONObject filterJSON) {

		// Replaces the default 103 with 102; the id pairs the login name column with the group
		// name column, separated by a comma.
		filterJSON.put("type", 102);
		filterJSON.put("runTimeType", 102);
		filterJSON.put("id", "AaaLogin:NAME,FwTechnicianGroupDetails:GROUP_NAME");		
	}

	/**
	 * Method to get Technician Domain filter data
	 */
	public static Object getTechnicianDomainFilterOption(JSONObject filterJSON){
		
		try {
			// A null Criteria fetches every row of the domain table.
			DataObject dataObject = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, (Criteria) null);
			Iterator<Row> iterator = dataObject.getRows(ADSDomainHandler.tableName);
			JSONArray domainList = new JSONArray();
			JSONObject domainJSON = new JSONObject();
			while (iterator.hasNext()) {
				domainJSON = new JSONObject();
				domainList.put(domainJSON);
				Row row = iterator.next();

				domainJSON.put("value", row.get("DOMAIN_ID"));
				domainJSON.put("id", row.get("DOMAIN_ID"));
				domainJSON.put("title", row.get("DOMAIN_NAME"));
			}
			// The non-null return makes getTechnicianFilterOptions drop this sub-filter, and
			// filterJSON gets no valueOptions.
			if (domainList.isEmpty()) {
				return new JSONObject();
			}
			filterJSON.put("valueOptions", domainList);
			filterJSON.put("id", "AaaLogin:DOMAINNAME"+"<col_separator>"
					+"FwTechnicianGroupDetails:DOMAIN_ID");
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
		}
		return null;
	}

	/**
	 * Method to get Technician Auth Type filter data
	 */
	public static Object getTechnicianAuthTypeFilterOption(JSONObject filterJSON){
		
		try {
			JSONArray authTypeList = new JSONArray();
			// The first option is product authentication: its id and value are the domain column
			// pair, then <separator>, then the application's own domain name, and its title is a
			// resource key, not translated text.
			JSONObject authJSON = new JSONObject();
			
			/* ADS Product authentication value */
			authJSON.put("value", "AaaLogin:DOMAINNAME"+"<col_separator>"
							+"FwTechnicianGroupDetails:DOMAIN_ID"+"<separator>"+CommonUtil.getApplicationDomainName());
			authJSON.put("id", "AaaLogin:DOMAINNAME"+"<col_separator>"
							+"FwTechnicianGroupDetails:DOMAIN_ID"+"<separator>"+CommonUtil.getApplicationDomainName());
			authJSON.put("title", "ads.tech_mgmt.auth_type.product_authentication");
			authTypeList.put(authJSON);

			JSONObject domainList = new JSONObject();
			// Reuses the domain builder on a scratch object; if there are no domains or loading
			// fails, valueOptions stays unset and the empty default array skips the domain group.
			getTechnicianDomainFilterOption(domainList);
			JSONArray domainArray = domainList.optJSONArray("valueOptions", new JSONArray());
			if(!domainArray.isEmpty()){
				for (int index = 0; index < domainArray.length(); index += 1) {
					JSONObject domain = domainArray.getJSONObject(index);
					// Prefixes each domain with the column pair id, so a domain with DOMAIN_ID 5
					// gets id and value
					// AaaLogin:DOMAINNAME<col_separator>FwTechnicianGroupDetails:DOMAIN_ID<separator>5,
					// the same shape as the product authentication option.
					domain.put("id", (String)domainList.get("id")+"<separator>"+domain.get("id"));
					domain.put("value", (String)domainList.get("id")+"<separator>"+domain.get("value"));
				}
				authJSON = new JSONObject();
				// The domains are nested under one OPT_GROUP entry with a translated LABEL instead
				// of being listed flat.
				authJSON.put("OPT_GROUP", domainArray);
				authJSON.put("LABEL", resourceBundle.getString("ads.centralised_technician.manage_tech_table.domain"));
				authTypeList.put(authJSON);
			}
			CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface = (CentralisedTechnicianTableAdapter) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_TABLE_ADAPTER_IMPL");
			// The adapter registered under CENTRALISED_TECHNICIAN_TABLE_ADAPTER_IMPL receives the
			// same list and bundle, so it can append more auth type options before the list is
			// stored.
			centralisedTechnicianTableInterface.addCustomAuthTypeFilterOptions(authTypeList, resourceBundle);

			filterJSON.put("valueOptions", authTypeList);
			filterJSON.put("id", "ADSTechnician:AUTH_TYPE");
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
		}
		return null; 
	}
	
	/**
	 * Method sets filter option for the technician role column
	 */
	public static void getTechnicianRoleFilterOption(JSONObject filterJSON) {
		
		try {
			JSONArray rolesList = new JSONArray(); 
			
			// The product parameter IS_ADS_ROLES_ENABLED selects the role table and its name
			// column; both tables supply ROLE_ID.
			if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")){
				setRoleFilterData(rolesList, "ADSRoles", "ROLE_NAME", "ROLE_ID");
			}
			else{
				setRoleFilterData(rolesList, "AaaRole", "NAME", "ROLE_ID");
			}
			filterJSON.put("valueOptions", rolesList);
			filterJSON.put("id", "ADSRoles:ROLE_ID,ADSRoles:ROLE_ID");
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
		}
	}

	/**
	 * Sets Role Data for tables - ADSRoles and AaaRole in ADS
	 * @param rolesList
	 * @param tableName  ADSRoles or AaaRole
	 * @param roleNameKey	ROLE_NAME or NAME
	 * @param roleIdKey		ROLE_ID
	 */
	private static void setRoleFilterData(JSONArray rolesList,String tableName,String roleNameKey,String roleIdKey){
		
		try{
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			Iterator<Row> iterator = dataObject.getRows(tableName);
			while (iterator.hasNext()) {
				JSONObject roleJSON = new JSONObject();
				Row row = iterator.next();
				rolesList.put(roleJSON);
				String role = (String)row.get(roleNameKey);
				// Each role name is looked up under the ads.delegation.parent. prefix; if the
				// returned text still contains ads.delegation., it counts as untranslated and the
				// raw role name is shown.
				String i18role = resourceBundle.getString("ads.delegation.parent." + role);
				role = i18role.contains("ads.delegation.") ? role : i18role;
	
				roleJSON.put("value", row.get(roleIdKey).toString());
				roleJSON.put("id", row.get(roleIdKey).toString());
				roleJSON.put("title", role);
			}
		}
		catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
		}
	}

	/**
	 * Method sets filter options for the Technician Type column
	 */
	public static Object getTechnicianTypeFilterOption(JSONObject filterJSON) {

		// Type options are built only on Windows; on other systems the non-null return removes
		// this sub-filter.
		if (CommonUtil.isWindows()) {
			String objectType[] = { "Users", "Groups", "Ous"};
			JSONArray groupList = new JSONArray();
			for (String type : objectType) {
				JSONObject groupJSON = getTypeFilterJSON(type);
				groupList.put(groupJSON);
			}
			filterJSON.put("valueOptions", groupList);
			filterJSON.put("id", "ADSTechnician:OBJECT_TYPE");
		} else {
			return new JSONObject();
		}
		return null;
	}

	/**
	 * Method sets filter options for the Technician status column
	 */
	public static void getTechnicianStatusFilterOption(JSONObject filterJSON) {

		JSONArray statusList = new JSONArray();

		JSONObject statusJSON = new JSONObject();
		// Value and id join the status keyword and its numeric flag with a colon; the titles are
		// fixed English text, not resource keys.
		statusJSON.put("value", "ACTIVE:1");
		statusJSON.put("id", "ACTIVE:1");
		statusJSON.put("title", "Enabled Technician");
		statusList.put(statusJSON);

		statusJSON = new JSONObject();
		statusJSON.put("value", "DISABLED:0");
		statusJSON.put("id", "DISABLED:0");
		statusJSON.put("title", "Disabled Technician");
		statusList.put(statusJSON);

		filterJSON.put("valueOptions", statusList);
		filterJSON.put("id", "AaaUserStatus:STATUS,FwTechnicianGroupDetails:GROUP_STATUS");

	}
	
	/**
	 * Builds a single filter option entry
	 * @param statusType value of the column in the database
	 */
	private static JSONObject getTypeFilterJSON(String statusType) {
		JSONObject statusJson = new JSONObject();
		statusJson.put("value", statusType);
		statusJson.put("id", statusType);
		statusJson.put("title", statusType);
		return statusJson;
	}
}
