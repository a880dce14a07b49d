/*
 * Serves a paged, searchable table of Active Directory groups for one domain, shown only to
 * administrators, and flags groups that already have technician records. `execute` checks the
 * caller's role before handing control to the base table flow. `loadResult` then queries the
 * directory through the native handler. It keeps paging state in the HTTP session so that later
 * pages can continue from the previous page's first or last `sAMAccountName`.
 * `customizeSearchResults` runs on the rows returned and reads the `domainName` field that
 * `loadResult` sets on this instance, so `loadResult` must run first.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.transformer.CommonConfigTransformer;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.LDAPUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class ADGroupSelectionNativeTableModel extends ClientTableModel {

	private static Logger logger = Logger.getLogger(ADGroupSelectionNativeTableModel.class.getName());

	/**
	 * Set from the request's `DOMAIN_NAME` in `loadResult` and read later by
	 * `customizeSearchResults` to find the domain's database id.
	 */
	private String domainName;

	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder)
			throws BaseStatusCode, IOException {
		// The admin check runs before any table work. A failed lookup is treated the same as a
		// non-admin and gets the same status, so an exception never falls through to
		// `super.execute`.
		try {
			if(!TechnicianUtil.isAdmin(requestHandler.getUserID())){
				responseBuilder.reset();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
				return;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred in ADSUserSelectionTableModel table request",e);
			responseBuilder.reset();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			return;
		}
		super.execute(requestHandler, requestJSON, responseBuilder);
	}

	@Override
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
		return new BaseClientTableRequestHandler(requestJSON,locale);
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
		JSONArray resultJsonArray = new JSONArray();
		try{
			boolean isSearchRequest;
			int totalCount,searchLimit,startFrom;
			String sortAttribute;
			String previousSearchValue,previousFirstName=null,previousLastName=null;

			boolean isBackwardNavigation=false;
			String searchString;

			// Paging state from the previous request in this session, with keys `DOMAIN_ID`,
			// `STARTFROM`, `LIMIT`, `TOTAL_COUNT`, `SEARCH_VALUE`, `FIRST_AD_GROUP_NAME` and
			// `LAST_AD_GROUP_NAME`, all stored as strings.
			HashMap<String, String> groupADMap = new HashMap<>();
			HttpSession session = requestHandler.getRequest().getSession();
			if (session.getAttribute("GROUP_SELECTION_AD_MAP") != null) {
				groupADMap = (HashMap<String, String>) session.getAttribute("GROUP_SELECTION_AD_MAP");
			}

			boolean isAutoCompleteSearchRequest =  tableRequestHandler.getOptBoolean("IS_AUTOCOMPLETE");
			// Autocomplete requests and limits above 100 both get an empty array with no directory
			// query.
			if(isAutoCompleteSearchRequest){
				return resultJsonArray;
			}
			searchLimit=tableRequestHandler.getInt("LIMIT");
			if(searchLimit>100){
				logger.log(Level.INFO,"AD group search limit exceeds");
				return resultJsonArray;
			}

			String domainId=tableRequestHandler.getString("DOMAIN_ID");
			startFrom = tableRequestHandler.getInt("STARTFROM");
			boolean isRefresh= tableRequestHandler.getOptBoolean("IS_REFRESH");
			isSearchRequest = tableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST");

			String searchValue=null;
			if(isSearchRequest){
				searchValue=tableRequestHandler.getString("SEARCH_VALUE");
			}
			sortAttribute="sAMAccountName";
			searchString = "(&(objectClass=group)";
			// The saved state is reused only for the same domain. Going back to page one, changing
			// the limit, refreshing or changing the search text all discard it and start a fresh
			// query.
			if (groupADMap.containsKey("DOMAIN_ID") && domainId.equals(groupADMap.get("DOMAIN_ID"))) {
				int previousSearchLimit = Integer.parseInt(groupADMap.get("LIMIT"));
				previousSearchValue = groupADMap.containsKey("SEARCH_VALUE") ? groupADMap.get("SEARCH_VALUE") : "";
				if (startFrom == 1 || searchLimit != previousSearchLimit || isRefresh || (isSearchRequest && !searchValue.equals(previousSearchValue))) {
					groupADMap.clear();
					session.removeAttribute("GROUP_SELECTION_AD_MAP");
				} else {
					previousFirstName = groupADMap.get("FIRST_AD_GROUP_NAME");
					previousLastName = groupADMap.get("LAST_AD_GROUP_NAME");
					int previousStartFrom = Integer.parseInt(groupADMap.get("STARTFROM"));
					// A lower `STARTFROM` than last time means the user moved back a page. The
					// filter then takes names up to and including the previous page's first name;
					// otherwise it takes names from the previous page's last name onward.
					if (startFrom < previousStartFrom) {
						isBackwardNavigation = true;
						if(isSearchRequest){
							searchString += "(sAMAccountName<=" + LDAPUtil.ldapEscape(previousFirstName) + ")(|(sAMAccountName=*" + LDAPUtil.ldapEscape(searchValue) + "*)(name=*" + LDAPUtil.ldapEscape(searchValue) + "*))";			// to prevent Injection attacks
						}
						else{
							searchString += "(sAMAccountName<=" + LDAPUtil.ldapEscape(previousFirstName) + ")";
						}
					} else {
						if(isSearchRequest){
							searchString += "(sAMAccountName>=" + LDAPUtil.ldapEscape(previousLastName) + ")(|(sAMAccountName=*" + LDAPUtil.ldapEscape(searchValue) + "*)(name=*" + LDAPUtil.ldapEscape(searchValue)+ "*))";			// to prevent Injection attacks
						}
						else {
							searchString += "(sAMAccountName>=" + LDAPUtil.ldapEscape(previousLastName) + ")";
						}
					}
					searchLimit++;
				}
			} else {
				groupADMap.clear();
				session.removeAttribute("GROUP_SELECTION_AD_MAP");
			}
			// With no usable saved state, the search clause is added here without a name bound. In
			// the continuation branch it was already added next to the bound.
			if (!groupADMap.containsKey("DOMAIN_ID") && isSearchRequest) {
				searchString += "(|(sAMAccountName=*" + LDAPUtil.ldapEscape(searchValue) + "*)(name=*" + LDAPUtil.ldapEscape(searchValue)+ "*))";			// to prevent Injection attacks
			}
			searchString += ")";

			domainName = tableRequestHandler.getString("DOMAIN_NAME");
			Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
			Properties domainDetails = new ADSDomainHandler().getDetails(domainName);
			domainDetails.putAll(domainProperties);

			ArrayList attributeList = new ArrayList();
			attributeList.add("objectGUID");
			attributeList.add("sAMAccountName");
			attributeList.add("distinguishedName");
			attributeList.add("description");

			// The total is counted in the directory only on a fresh query. Later pages reuse the
			// stored count, so the count is not repeated on each page.
			if (groupADMap.containsKey("DOMAIN_ID")) {
				totalCount = Integer.parseInt(groupADMap.get("TOTAL_COUNT"));
			}
			else {			// fetch the count from the directory
				totalCount = ADSNativeHandler.getObjectCount(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), domainName, searchString);
			}
			// A count of -1 is treated as an unreachable domain and 0 as no matches. Both clear
			// the session state and return an empty page with a total of 0.
			if (totalCount != -1 && totalCount !=0) {
				responseBuilder.setTotalCount((long) totalCount);
			} else {						// No results, or domain not operational
				session.removeAttribute("GROUP_SELECTION_AD_MAP");
				if(totalCount == 0){
					JSONObject responseStatus = new JSONObject();
					responseStatus.put("STATUS", "ads.common.text.no_result_found");
					responseBuilder.setStatus(responseStatus);
				}
				else {
					logger.log(Level.INFO, "Domain not operational");
				}
				responseBuilder.setTotalCount((long) 0);
				return resultJsonArray;
			}

			// The backward flag goes to the sorted query. The result is reversed below so that a
			// previous page lists its groups in the same order as forward pages.
			ArrayList groupList = ADSNativeHandler.getSortedObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString, sortAttribute, isBackwardNavigation, searchLimit);
			if (groupADMap.containsKey("DOMAIN_ID")) {
				groupList.remove(0);
				if (isBackwardNavigation) {
					Collections.reverse(groupList);
				}
			}

			// The state is rebuilt from the request's own `STARTFROM` and `LIMIT` strings rather
			// than the incremented `searchLimit`, so the next request compares against the limit
			// the client actually sent.
			groupADMap.clear();
			groupADMap.put("DOMAIN_ID", domainId);
			groupADMap.put("STARTFROM", tableRequestHandler.getString("STARTFROM"));
			groupADMap.put("LIMIT", tableRequestHandler.getString("LIMIT"));
			groupADMap.put("TOTAL_COUNT", Integer.toString(totalCount));
			if(isSearchRequest){
				groupADMap.put("SEARCH_VALUE", searchValue);
			}

			if (groupList != null && groupList.size() > 0) {
				CommonConfigTransformer commonConfigTransformer = new CommonConfigTransformer();
				for (int i = 0; i < groupList.size(); i++) {
					Properties groupDetails = (Properties) groupList.get(i);
					JSONObject groupDetailsJson = new JSONObject();
					// The first and last names on this page become the boundaries for the next
					// backward or forward request.
					if (i == 0) {
						groupADMap.put("FIRST_AD_GROUP_NAME", (String) ((ArrayList) groupDetails.get("sAMAccountName")).get(0));
					}
					if (i == groupList.size() - 1) {
						groupADMap.put("LAST_AD_GROUP_NAME", (String) ((ArrayList) groupDetails.get("sAMAccountName")).get(0));
					}

					try {
						groupDetailsJson.put("ADSADGroupGeneralDetails_UNIQUE_ID", ((ArrayList) groupDetails.get("objectGUID")).get(0));
						// Groups without a description get an empty string instead of a missing
						// key.
						groupDetailsJson.put("ADSADGroupGeneralDetails_DESCRIPTION", ((ArrayList) groupDetails.getOrDefault("description", new ArrayList<>(Arrays.asList("")))).get(0));

						String distinguishedName = (String) ((ArrayList) groupDetails.get("distinguishedName")).get(0);
						// The distinguished name is shortened by `getNameFromDN`, called with
						// empty maps.
						distinguishedName = commonConfigTransformer.getNameFromDN(distinguishedName, new HashMap(), new HashMap());
						groupDetailsJson.put("ADSADGroupGeneralDetails_DISTINGUISHED_NAME", distinguishedName);

						groupDetailsJson.put("ADSADGroupGeneralDetails_SAM_ACCOUNT_NAME", ((ArrayList) groupDetails.get("sAMAccountName")).get(0));
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception in ADGroupSelectionNativeTableModel - loadResult iterate : " + e);
					}
					resultJsonArray.put(groupDetailsJson);
				}
			}
			// The session state is saved only after a successful page. An exception earlier leaves
			// the previous session attribute as it was.
			session.setAttribute("GROUP_SELECTION_AD_MAP", groupADMap);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in ADGroupSelectionNativeTableModel - loadResult: " + e);
		}
		return resultJsonArray;
	}

	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
		try {
			// Maps each GUID to its index in the result array, so that matching database rows can
			// be written back to the right entry. If a GUID appears twice, the later index wins.
			HashMap<String, Integer> groupMap = new HashMap<>();
			String[] groupGUIDs = new String[resultJsonArray.length()];
			int position = 0;
			for (int i = 0; i < resultJsonArray.length(); i++) {
				JSONObject jsonObject = resultJsonArray.getJSONObject(i);
				String groupGUID = (String) jsonObject.get("ADSADGroupGeneralDetails_UNIQUE_ID");
				if (!jsonObject.has("ADSADGroupGeneralDetails_UNIQUE_ID")) {
					jsonObject.put("ADSADGroupGeneralDetails_UNIQUE_ID", groupGUID);
				}
				groupGUIDs[(position++)] = groupGUID;
				groupMap.put(groupGUID, i);
			}
			// The domain's numeric id is looked up by the name saved in `loadResult`. If that
			// lookup fails, the exception is caught below and the array is returned without any
			// flags.
			Criteria crit = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSDomainConfiguration", crit);
			Row domainRow = dataObject.getFirstRow("ADSDomainConfiguration");
			long domainID = (Long) domainRow.get("DOMAIN_ID");

			// Selects the technician group records whose `GROUP_GUID` is among this page's GUIDs,
			// limited to this domain.
			Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), groupGUIDs, 8);
			criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainID, 0));
			dataObject = CommonUtil.getPersistence().get("FwTechnicianGroupDetails", criteria);
			Iterator iterator = dataObject.getRows("FwTechnicianGroupDetails");
			while (iterator.hasNext()) {
				String guid = (String) ((Row) iterator.next()).get("GROUP_GUID");
				// Each group that already has a technician record is marked `isCheckedDisabled`,
				// so its checkbox can be shown as disabled.
				resultJsonArray.getJSONObject(groupMap.get(guid).intValue()).put("isCheckedDisabled", true);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occurred in processing ad user table response", e);
		}
		return resultJsonArray;
	}
}
