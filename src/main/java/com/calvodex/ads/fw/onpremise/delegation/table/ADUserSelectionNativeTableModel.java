/*
 * Serves a paged, searchable list of Active Directory users, read live through the native handler,
 * to administrators only, and flags users who already have a login for the domain. execute turns
 * away non-admins with status 7426 before the base class runs. loadResult builds an LDAP filter,
 * fetches one page sorted by sAMAccountName and turns each entry into a row.
 * customizeSearchResults then fills blank display names and marks rows that have a matching
 * AaaLogin row. Paging is keyset-style: the session attribute USER_SELECTION_AD_MAP keeps the
 * domain, start, limit, search text, total count and the first and last account names of the last
 * page, so the next page is fetched relative to those names.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.transformer.CommonConfigTransformer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.LDAPUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADUserSelectionNativeTableModel extends ClientTableModel {
	
	private static Logger logger = Logger.getLogger(ADUserSelectionNativeTableModel.class.getName());
	/**
	 * Set by loadResult from DOMAIN_NAME and read by customizeSearchResults, so the latter depends
	 * on loadResult having run earlier on this same instance.
	 */
	private String domainName;
	
	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
		try {
			// A failure while checking the admin role is treated like a non-admin: the response is
			// reset and gets status 7426 instead of running the table request.
			if (!TechnicianUtil.isAdmin(requestHandler.getUserID())) {
				responseBuilder.reset();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
				return;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred in ADSUserSelectionTableModel table request", e);
			responseBuilder.reset();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			return;
		}
		super.execute(requestHandler, requestJSON, responseBuilder);
	}
	
	@Override
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
		return new BaseClientTableRequestHandler(requestJSON, locale);
	}
	
	@Override
	public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
		JSONArray resultJsonArray = new JSONArray();
		try {
			HashMap<String, String> userADMap = new HashMap<>();
			HttpSession session = requestHandler.getRequest().getSession();
			// The map holds only strings; LIMIT, STARTFROM and TOTAL_COUNT are parsed back with
			// Integer.parseInt below.
			if(session.getAttribute("USER_SELECTION_AD_MAP") != null) { // No I18N
				userADMap = (HashMap) session.getAttribute("USER_SELECTION_AD_MAP"); // No I18N
			}
			boolean isAutoCompleteSearchRequest = tableRequestHandler.getOptBoolean("IS_AUTOCOMPLETE"); // No I18N
			if (isAutoCompleteSearchRequest) {
				return resultJsonArray;
			}

			int searchLimit = tableRequestHandler.getInt("LIMIT"); // No I18N
			// A page size above 100 is refused with an empty result rather than clamped.
			if (searchLimit > 100) {
				logger.log(Level.INFO,"AD user search limit exceeds");
				return resultJsonArray;
			}
			String domainId = tableRequestHandler.getString("DOMAIN_ID"); // No I18N
			int startFrom = tableRequestHandler.getInt("STARTFROM"); // No I18N
			boolean isRefresh = tableRequestHandler.getOptBoolean("IS_REFRESH"); // No I18N
			boolean isSearchRequest = tableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST"); // No I18N
			String searchValue = null;
			if(isSearchRequest) {
				searchValue = tableRequestHandler.getString("SEARCH_VALUE"); // No I18N
			}
			boolean isBackwardNavigation = false;
			String sortAttribute = "sAMAccountName"; // No I18N
			String previousFirstName = null;
			
			// Base filter for user objects, with the outer AND left unclosed so the branches below
			// can append terms before it is closed further down.
			String searchString = "(&(objectClass=user)(!(objectClass=computer))(!(sAMAccountType=805306370))(!(sAMAccountName=krbtgt))"; // No I18N
			
			if (userADMap.containsKey("DOMAIN_ID") && domainId.equals(userADMap.get("DOMAIN_ID"))) {
				int previousSearchLimit = Integer.parseInt(userADMap.get("LIMIT"));
				String previousSearchValue = userADMap.containsKey("SEARCH_VALUE") ? userADMap.get("SEARCH_VALUE") : ""; // No I18N
				// A page continues from the saved state only when the domain matches, the start is
				// not 1, the page size is unchanged, this is not a refresh and, for searches, the
				// search text is the same; otherwise the state is dropped and the query starts
				// over. Example: after STARTFROM 1 with LIMIT 25, a request for STARTFROM 26 with
				// LIMIT 25 continues, while STARTFROM 1 or LIMIT 50 restarts.
				if(startFrom != 1 && searchLimit == previousSearchLimit && !isRefresh && (!isSearchRequest || searchValue.equals(previousSearchValue))) {
					previousFirstName = userADMap.get("FIRST_AD_USER_NAME"); // For backward navigation
					String previousLastName = userADMap.get("LAST_AD_USER_NAME");
					int previousStartFrom = Integer.parseInt(userADMap.get("STARTFROM"));
					// A start lower than the saved one means paging back, e.g. from STARTFROM 51
					// to 26, so the filter is bounded by the first account name of the last page
					// instead of the last.
					if(startFrom < previousStartFrom) {
						isBackwardNavigation = true;
						if(isSearchRequest) {
							searchString += "(sAMAccountName<="+LDAPUtil.ldapEscape(previousFirstName)+")(|(sAMAccountName=*"+LDAPUtil.ldapEscape(searchValue)+"*)(name=*"+LDAPUtil.ldapEscape(searchValue)+"*))"; // No I18N
						} else {
							searchString += "(sAMAccountName<="+LDAPUtil.ldapEscape(previousFirstName)+")"; // No I18N
						}
					}
					else {
						if(isSearchRequest) {
							searchString += "(sAMAccountName>="+LDAPUtil.ldapEscape(previousLastName)+")(|(sAMAccountName=*"+LDAPUtil.ldapEscape(searchValue)+"*)(name=*"+LDAPUtil.ldapEscape(searchValue)+"*))"; // No I18N
						} else {
							searchString += "(sAMAccountName>="+LDAPUtil.ldapEscape(previousLastName)+")"; // No I18N
						}
					}
					// The <= and >= bounds include the boundary user already shown, so one extra
					// entry is requested and later removed; e.g. LIMIT 25 fetches 26 and keeps 25.
					searchLimit++;
				}
				else {
					userADMap.clear();
					session.removeAttribute("USER_SELECTION_AD_MAP");
				}
			}
			else {
				userADMap.clear();
				session.removeAttribute("USER_SELECTION_AD_MAP"); // No I18N
			}
			
			// Only a fresh query adds the search term here; a continued query already added it
			// together with the bound above, so it is not appended twice.
			if(!userADMap.containsKey("DOMAIN_ID") && isSearchRequest) {
				searchString += "(|(sAMAccountName=*"+LDAPUtil.ldapEscape(searchValue)+"*)(name=*"+LDAPUtil.ldapEscape(searchValue)+"*))"; // No I18N
			}
			
			searchString += ")"; // No I18N

			domainName = tableRequestHandler.getString("DOMAIN_NAME"); // No I18N
			Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
			Properties domainDetails = new ADSDomainHandler().getDetails(domainName);
			domainDetails.putAll(domainProperties);
			
			ArrayList attributeList = new ArrayList();
			attributeList.add("objectGUID");
			attributeList.add("sAMAccountName");
			attributeList.add("distinguishedName");
			attributeList.add("name"); 
			int totalCount;
			// A continued query reuses the saved total instead of counting against the directory
			// again.
			if (userADMap.containsKey("DOMAIN_ID")) {
				totalCount = Integer.parseInt(userADMap.get("TOTAL_COUNT"));
			} else {
				totalCount = ADSNativeHandler.getObjectCount(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), domainName, searchString);
			}

			// A count of -1 is logged as the domain not being operational, and 0 reports no result
			// found; both clear the saved state and return an empty page with total 0.
			if (totalCount == -1 || totalCount == 0) {
				session.removeAttribute("USER_SELECTION_AD_MAP");
				if (totalCount == 0) {
					JSONObject responseStatus = new JSONObject();
					responseStatus.put("STATUS", "ads.common.text.no_result_found");
					responseBuilder.setStatus(responseStatus);
				} else {
					logger.log(Level.INFO, "Domain not operational");
				}
				responseBuilder.setTotalCount(0L);
				return resultJsonArray;
			}
			responseBuilder.setTotalCount((long) totalCount);
			ArrayList<Properties> userList = ADSNativeHandler.getSortedObjectsWithOutListener(domainDetails,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),attributeList,searchString,sortAttribute,isBackwardNavigation,searchLimit);

			// On a continued query the first returned entry is the boundary user from the previous
			// page and is dropped; for backward paging the rest of the list is then reversed.
			if(userADMap.containsKey("DOMAIN_ID")) {
				userList.remove(0);
				if(isBackwardNavigation) {
					Collections.reverse(userList);
				}
			}
			// The saved state is rebuilt from scratch; STARTFROM and LIMIT are stored as the
			// request sent them, so the incremented searchLimit is never saved.
			userADMap.clear();
			userADMap.put("DOMAIN_ID", domainId);
			userADMap.put("STARTFROM", tableRequestHandler.getString("STARTFROM")); // No I18N
			userADMap.put("LIMIT", tableRequestHandler.getString("LIMIT")); // No I18N
			userADMap.put("TOTAL_COUNT", Integer.toString(totalCount));
			if(isSearchRequest) {
				userADMap.put("SEARCH_VALUE", searchValue);
			}
			if(userList != null && userList.size() > 0) {
				CommonConfigTransformer commonConfigTransformer = new CommonConfigTransformer();
				for(int i=0;i<userList.size();i++) {
					Properties userDetails = userList.get(i);
					JSONObject userDetailsJson = new JSONObject();
					// The first and last account names of this page become the bounds for the next
					// request; with a single result only FIRST_AD_USER_NAME is stored.
					if(i==0) {
						userADMap.put("FIRST_AD_USER_NAME", (String) ((ArrayList)userDetails.get("sAMAccountName")).get(0));
					}
					else if(i == userList.size()-1) {
						userADMap.put("LAST_AD_USER_NAME", (String) ((ArrayList)userDetails.get("sAMAccountName")).get(0));
					}
					// An entry that fails to convert is logged and still added, possibly with only
					// some fields set.
					try {
						userDetailsJson.put("ADSADUserGeneralDetails_UNIQUE_ID", ((ArrayList) userDetails.get("objectGUID")).get(0));
						userDetailsJson.put("ADSADUserGeneralDetails_DISPLAY_NAME",((ArrayList) userDetails.get("name")).get(0));
						String distinguishedName = commonConfigTransformer.getNameFromDN(((ArrayList<String>)userDetails.get("distinguishedName")).get(0), new HashMap<>(), new HashMap<>());//No I18N
						userDetailsJson.put("ADSADUserGeneralDetails_DISTINGUISHED_NAME",distinguishedName);
						userDetailsJson.put("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME",((ArrayList) userDetails.get("sAMAccountName")).get(0));

					} catch (Exception ex) {
						logger.log(Level.SEVERE, "Exception in ADUserSelectionNativeTableModel - loadResult iterate : " + ex);
					}
					resultJsonArray.put(userDetailsJson);
				}
			}
			session.setAttribute("USER_SELECTION_AD_MAP",userADMap);
		} catch (Exception e) {
			// Any failure in the load is logged, not rethrown, and the rows built so far are
			// returned.
			logger.log(Level.SEVERE, "Exception in ADUserSelectionNativeTableModel - loadResult: " + e);
		}
		return resultJsonArray;
	}
	
	/**
	 * Empty display names take the account name; then AaaLogin rows in domainName whose NAME is
	 * among this page's account names set isCheckedDisabled on their rows. Names are indexed in
	 * lower case so a login row finds its result row regardless of case.
	 */
	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
		try {
			HashMap<String, Integer> userMap = new HashMap<>();
			int position = 0;
			String[] userNames = new String[resultJsonArray.length()];
			for (int i = 0; i < resultJsonArray.length(); i++) {
				JSONObject jsonObject = resultJsonArray.getJSONObject(i);
				String userName = (String) jsonObject.get("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME");
				if(!jsonObject.has("ADSADUserGeneralDetails_DISPLAY_NAME") || jsonObject.getString("ADSADUserGeneralDetails_DISPLAY_NAME").equals("")) {
					jsonObject.put("ADSADUserGeneralDetails_DISPLAY_NAME", userName);
				}
				userNames[position++] = userName;
				userMap.put(userName.toLowerCase(), i);
			}
			Criteria userCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userNames, 8, false);
			userCriteria = DBUtil.andCriteria(userCriteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", userCriteria);
			Iterator iterator = dataObject.getRows("AaaLogin");
			while (iterator.hasNext()) {
				String userName = (String) ((Row) iterator.next()).get("NAME");
				resultJsonArray.getJSONObject(userMap.get(userName.toLowerCase())).put("isCheckedDisabled", true);
			}
		} catch (Exception e) {
			// Errors are only logged; the array is returned with whatever changes were made before
			// the failure.
			logger.log(Level.INFO, "Exception occurred in processing ad user table response", e);
		}
		return resultJsonArray;
	}
}
