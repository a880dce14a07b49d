/*
 * Serves the REST and mobile management API calls that search users, computers and OUs, list
 * groups and shared mailboxes, return one user's or computer's details, generate reports and page
 * through their results, and list technicians. The search entry points check each requested domain
 * against the caller's ADMPAuthObject, store the accepted names in the request attributes
 * "domainList" and "domainName", and then call the matching list builder. The builder reads
 * paging, search, sort, select and filter parameters, builds per-domain delegated OU maps, and can
 * run an attribute sync and wait for it before querying. It returns an ADObject that the entry
 * point turns into a JSON answer with status, statusMessage, count and the rows. Every method
 * expects the "ADMP_SESSION_LOGIN_ID" and "ADMP_AUTH_OBJECT" request attributes to be set already,
 * and the report calls share state through a generationId: generateReport, then getReportStatus,
 * then getReportObjectList.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.refresh.RefreshListener;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.InputHandler;
import com.adventnet.sym.adsm.common.server.reports.OUHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.reports.UserAccountControl;
import com.adventnet.sym.adsm.common.server.usermanagement.RestAPISearchFilterCriteriaBuilder;
import com.adventnet.sym.adsm.common.server.usermanagement.SingleObjectModificationUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportController;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyPhotoListener;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.sym.adsm.serverapi.ADObject;
import com.adventnet.sym.adsm.serverapi.AdUser;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so all per-call state travels through the
 * HttpServletRequest parameters and attributes. A search entry point can therefore hand values to
 * its list builder by setting request attributes first.
 */
public class MReportAPIcall
{

	/**
	 * Answers the user search API. It rejects the call if any requested domain is neither an
	 * authorized DNS name nor an authorized flat name. Otherwise it delegates to getUserList and
	 * copies each returned Properties row into a JSON object under "UsersList", with the total
	 * match count and a SUCCESS or SEVERE status.
	 */
	public static JSONObject searchUsers(HttpServletRequest request) throws Exception{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject jsonObject = new JSONObject();
		ADObject adObject = null;
		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();
		ArrayList authorizedDomainListDetails = admpAuthObject.getDomainList();
		// The single domainName parameter is the fallback domain and the one named in every audit
		// entry.
		String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
		String domainListString = request.getParameter("domainList");

		ArrayList<String> domainList = new ArrayList<>();
		// domainList is a comma list, for example "corp.local, ,dev.local" becomes [corp.local,
		// dev.local], because each entry is trimmed and blanks are dropped.
		if (domainListString != null && !domainListString.isEmpty()) {
			domainList = Arrays.stream(domainListString.split(","))
					.map(String::trim)
					.filter(domName -> !domName.equals(""))
					.collect(Collectors.toCollection(ArrayList::new));
		}
		// With no usable domainList the call works on the one domainName, so the loop below always
		// has at least one entry to check.
		if (domainList.isEmpty()) {
			domainList = new ArrayList<>(Collections.singletonList(domainName));
		}
		for (String eachDomainName : domainList) {
			// A name missing from the authorized DNS names may still be a flat (NetBIOS style)
			// name. A case-insensitive match against DOMAIN_FLAT_NAME accepts it and stores the
			// matching DOMAIN_NAME as the "domainName" attribute, which getUserList prefers over
			// the parameter. If several flat names match, the last one wins.
			if(!authorizedDomainList.contains(eachDomainName)) {
				boolean notAuthorized = true;
				for(int i=0;i<authorizedDomainListDetails.size();i++) {
					Properties prop = (Properties) authorizedDomainListDetails.get(i);
					String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
					if(domainFlatName.equalsIgnoreCase(eachDomainName)) {
						request.setAttribute("domainName", prop.getProperty("DOMAIN_NAME"));
						notAuthorized = false;
						break;
					}
				}
				// The first unauthorized domain ends the whole request, even if other listed
				// domains are authorized. Here count is the string "0", whereas the success path
				// puts the numeric count.
				if(notAuthorized) {
					jsonObject.put("status", "SEVERE");
					jsonObject.put("statusMessage", MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.domain_is_not_authorized"), eachDomainName));
					jsonObject.put("count", "0");
					jsonObject.put("UsersList", new JSONArray());
					if (request.getParameter("AuthToken") != null) {
						AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
								rb.getString("admp.auth_token.text.scope_read_user"),
								rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
								domainName);
					}
					return jsonObject;
				}
			}
		}

		// getUserList reads this attribute and normalizes each entry itself, so flat names stay in
		// the list as the caller typed them.
		request.setAttribute("domainList", domainList);

		try {
			// getUserList reports validation problems through ADObject.getErrorMessage instead of
			// throwing, and the message is a resource bundle key that is translated here.
			adObject = MReportAPIcall.getUserList(request);
			if (adObject.getErrorMessage() != null && !adObject.getErrorMessage().equals("")) {
				jsonObject.put("status", "SEVERE");
				jsonObject.put("statusMessage", rb.getString(adObject.getErrorMessage()));
				jsonObject.put("count", "0");
				jsonObject.put("UsersList", new JSONArray());
				return jsonObject;
			}
			DebugUtil.printMsg(adObject.toJSONString(), "ADObject");

			// count is the total number of matches across all pages, while the user list holds
			// only the page selected by startIndex and range.
			Integer count = adObject.getCount();
			ArrayList<Properties> userList = adObject.getUserList();

			JSONArray userListArray = new JSONArray();
			if (count != 0 && userList != null) {
				for (Properties prop : userList) {
					JSONObject userTR = new JSONObject();
					// Each Properties key becomes a JSON field. A null value would be written as
					// "-" so the field is never dropped from the row.
					Enumeration<Object> allKeys = prop.keys();
					while (allKeys.hasMoreElements()) {
						String columnName = (String) allKeys.nextElement();
						Object columnValue = (prop.get(columnName) != null) ? prop.get(columnName) : "-" ;
						userTR.put(columnName, columnValue);
					}
					userListArray.put(userTR);
				}
			}
			jsonObject.put("count", count);
			jsonObject.put("UsersList", userListArray);
			jsonObject.put("status", "SUCCESS");
			jsonObject.put("statusMessage", "");

			// The feature counter records how many rows this page returned, not the total count.
			ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.search_user_api" , METrackerConstantsUtil.OBJECTS_COUNT,
					new Long(userListArray.length()),loginId, false, false);

			// The success audit carries the scope text for reading users, the module name and the
			// final status string.
			AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
					rb.getString("admp.auth_token.text.scope_read_user"),
					rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
					domainName);

		} catch (NumberFormatException e) {
			// Integer.parseInt in getUserList throws NumberFormatException for non-numeric or
			// out-of-int paging values; for example range=99999999999 exceeds Integer.MAX_VALUE
			// and lands here with the integer range message.
			e.printStackTrace();
			jsonObject.put("status", "SEVERE");
			jsonObject.put("statusMessage", rb.getString("admp.restapi.attribvalue_integer_range_exceed"));
			jsonObject.put("count", "0");
			jsonObject.put("UsersList", new JSONArray());

			AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
					rb.getString("admp.auth_token.text.scope_read_user"),
					rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
					domainName);
			return jsonObject;
		}
		catch (JSONException e) {
			// A JSONException while building the answer yields a generic internal error message
			// and then falls through to the common return.
			e.printStackTrace();
			jsonObject.put("status", "SEVERE");
			jsonObject.put("statusMessage", rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
			jsonObject.put("count", "0");
			jsonObject.put("UsersList", new JSONArray());
		}
		return jsonObject;
	}

	/**
	 * Builds one page of users plus the total count for the requested domains. It resolves the
	 * domain, validates range and startIndex, builds the search pattern, gathers delegated OUs per
	 * domain, parses select and filter, optionally syncs, and finally queries UserHandler. Every
	 * validation failure returns early with a bundle key in the error message.
	 */
	public static ADObject getUserList(HttpServletRequest request) throws Exception{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		ADObject adObject = new ADObject();
		Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		// The authorized list for the single-user modify action becomes the ADObject's default
		// domain list, and the request's domain list replaces it further down when present.
		Long actionId = DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID;
		adObject.setAuthobject(admpAuthObject);
		ArrayList authorizedDomainListForActionId = ClientAuthorizationUtil.getAuthorizedDomainList(admpAuthObject, actionId);
		adObject.setDomainList(authorizedDomainListForActionId);

		ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();
		String domainName = "";

		// The "domainName" attribute comes from a flat-name match in searchUsers and takes
		// precedence over the raw parameter.
		if(request.getAttribute("domainName") != null) {
			domainName = (String) request.getAttribute("domainName");//This will come from above Search API
		}
		else {
			domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
		}
		//Set Domain Name
		if (domainName != null) {
			// An unauthorized or unknown name silently falls back to the first authorized domain.
			// With an empty authorized list, get(0) would throw IndexOutOfBoundsException.
			if (!authorizedDomainList.contains(domainName)) {
				domainName = (String) authorizedDomainList.get(0);
			}
		} else if (!authorizedDomainList.isEmpty()) {
			domainName = (String) authorizedDomainList.get(0);
		}
		adObject.setDomainName(domainName);

		// The attribute is set by searchUsers. When the method is called directly without it, an
		// empty list is used and the ADObject keeps the action-based list.
		ArrayList<String> domainListFromRequest = (request.getAttribute("domainList") != null) ? (ArrayList)request.getAttribute("domainList") : new ArrayList();
		if (!domainListFromRequest.isEmpty()) {
			adObject.setDomainList(domainListFromRequest);
		}

		//Set range
		int range = 1000;
		// The upper-case RANGE parameter wins over range. Without either, pages hold 1000 rows.
		String rangeStr = request.getParameter("RANGE");
		if(rangeStr == null) {
			rangeStr = request.getParameter("range");
		}
		if(rangeStr != null) {
			range = Integer.parseInt(rangeStr);
		}
		// Zero or negative ranges are rejected. The audit is skipped when the URI contains
		// "SearchUser", so this method audits only for the calls that reach it without that path.
		if(range <= 0) {
            adObject.setErrorMessage("admp.restapi.invalid_range");
            if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchUser")) {
                AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
                        rb.getString("admp.auth_token.text.scope_read_user"),
                        rb.getString(ADMPAPIUtil.getModuleName(request)), adObject.getErrorMessage(), request.getRemoteHost(),
                        domainName);
            }
            return adObject;
		}
		adObject.setRange(range);

		//Set startIndex
		int startIndex = 1;
		// Paging is one-based: FROM_INDEX or startIndex defaults to 1, and 0 or less is rejected
		// the same way as range.
		String startIndexStr = request.getParameter("FROM_INDEX");
		if(startIndexStr == null) {
			startIndexStr = request.getParameter("startIndex");
		}
		if(startIndexStr != null) {
			startIndex = Integer.parseInt(startIndexStr);
		}
		if(startIndex <= 0) {
            adObject.setErrorMessage("admp.restapi.invalid_start_index");
            if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchUser")) {
                AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
                        rb.getString("admp.auth_token.text.scope_read_user"),
                        rb.getString(ADMPAPIUtil.getModuleName(request)), adObject.getErrorMessage(), request.getRemoteHost(),
                        domainName);
            }
            return adObject;
		}
		adObject.setStartIndex(startIndex);

		//Set searchPattern
		String searchPattern = "";
		// The search pattern uses "*" wildcards. char=a gives "a*" (names starting with a),
		// searchText=smi gives "*smi*", and an empty searchText gives "*". With neither, the
		// pattern stays empty. char also wins over searchText and is copied to a request
		// attribute.
		if (request.getParameter("char") != null) {
			String s = request.getParameter("char");
			searchPattern = s + "*";
			request.setAttribute("char", s);
		} else if (request.getParameter("searchText") != null) {
			String searchText = request.getParameter("searchText");
			if (!searchText.equals("")) {
				searchPattern = "*" + searchText + "*";
			} else {
				searchPattern = "*";
			}
		}

		// As with paging, the upper-case parameter names SORT_COLUMN and ASCENDING take precedence
		// over sortColumn and ascending.
		String sortColumn = request.getParameter("SORT_COLUMN");
		if(sortColumn == null) {
			sortColumn = request.getParameter("sortColumn");
		}
		String sortOrder = request.getParameter("ASCENDING");
		if(sortOrder == null) {
			sortOrder = request.getParameter("ascending");
		}

		// Each listed name is mapped through ADMPAPIUtil.getDomainName, and null or empty results
		// are dropped. If nothing is left, the resolved domainName is used, so the list below is
		// never empty.
		domainListFromRequest = domainListFromRequest.stream()
				.map(ADMPAPIUtil::getDomainName)
				.filter(domain -> (domain == null || domain.equals("")) ? false : true)
				.collect(Collectors.toCollection(ArrayList::new));
		if (domainListFromRequest.isEmpty()) {
			domainListFromRequest = new ArrayList<>(Collections.singletonList(domainName));
		}
		//Set AuthorizedOuList
		Map<String,HashMap> ouAndExcludeMap = new HashMap();
		for (String domainNameStr : domainListFromRequest) {

			HashMap ouMap = HelpdeskUtil.getDelegatedOUList(domainNameStr, loginId, null, false);

			// When a reportId is given and the caller lacks the mobile user management role, the
			// delegation of the report's action replaces the default one. A domain absent from
			// that delegation yields null and is skipped.
			if (request.getParameter("reportId") != null && !ADMPAPIUtil.hasMgmtRole(loginId, DelegationUtil.MOBILE_MGMT_USER_ACTIONS)) {
				Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(loginId, ClientUtil.getActionId(Integer.parseInt(request.getParameter("reportId"))));
				ouMap = ((HashMap) delegatedDomainOUMap.get(domainNameStr));
			}
			if (ouMap != null) {
				// An empty delegation map means no OU restriction, so the domain's default naming
				// context is added with false. The search then covers the whole domain.
				if (ouMap.isEmpty()) {
					ouMap.put(DomainUtil.getDefaultNamingContext(domainNameStr), false);
				}
				ouAndExcludeMap.put(domainNameStr, ouMap);
			}
		}

		ArrayList<String> ouList = new ArrayList();
		// The authorized OU list is the flat union of the OU keys of every domain map.
		for (HashMap value : ouAndExcludeMap.values()) {
			ouList.addAll(value.keySet());
		}
		adObject.setAuthorizedOuList(ouList);

		Long searchProfileId = SearchProfileConstants.REST_API_SEARCH_PROFILE_ID;
		// The search profile decides which columns can be selected and which attributes can be
		// filtered on; mobile-authenticated calls use the mobile user report list profile instead
		// of the REST one.
		if(ADMPAPIUtil.isMobileAuthentication(request)){
			searchProfileId = SearchProfileConstants.MOBILE_APPS_USER_REPORT_LIST_SEARCH_PROFILE_ID;
		}

		String selectedColsStr = request.getParameter("select");
		ArrayList<Properties> selectAttribList;
		try {
			// getSelectAttribList throws with a bundle key as its message, for example for an
			// empty entry in the select list. That key becomes the error message.
			selectAttribList = getSelectAttribList(selectedColsStr, searchProfileId, 1);
		}catch (Exception e){
			adObject.setErrorMessage(e.getMessage());
			if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchUser")) {
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
						rb.getString("admp.auth_token.text.scope_read_user"),
						rb.getString(ADMPAPIUtil.getModuleName(request)), adObject.getErrorMessage(), request.getRemoteHost(),
						domainName);
			}
			return adObject;
		}

		List<Properties> searchAttributeProperties = ADMPAPIUtil.getSearchAttributeProperties(searchProfileId,"user");

		String filterText = request.getParameter("filter");
		Criteria filterTextCriteria;
		try {
			// The filter expression is turned into a Criteria over the profile's search
			// attributes. A parse failure's message, again a bundle key, is returned as the error.
			filterTextCriteria = RestAPISearchFilterCriteriaBuilder.getSearchFilterCriteria(filterText, searchAttributeProperties,1);
		} catch (Exception e) {
			adObject.setErrorMessage(e.getMessage());
			if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchUser")) {
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
						rb.getString("admp.auth_token.text.scope_read_user"),
						rb.getString(ADMPAPIUtil.getModuleName(request)), adObject.getErrorMessage(), request.getRemoteHost(),
						domainName);
			}
			return adObject;
		}

		try{
			// refresh=true syncs only the attributes needed by the select list, search attributes
			// and filter, once per domain. Each sync is waited for before the next starts, and any
			// exception is printed so the listing still runs on the stored data.
			if (request.getParameter("refresh") != null) {
				String refresh = request.getParameter("refresh");
				if (refresh != null && refresh.equals("true")) {
					for (String eachDomain : domainListFromRequest) {
						Random generateRdm = new Random();
						ArrayList<String> reportTypes = new ArrayList<>(Collections.singletonList("USER_REPORTS"));
						boolean isFullSync = false;
						ArrayList<String> attributeListToUpdate = ADMPAPIUtil.getAttributeListToUpdate(selectAttribList, searchAttributeProperties, filterText);
						if (!attributeListToUpdate.isEmpty()) {
							ADSyncStatusObject adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(attributeListToUpdate,
									null, getDomainList(eachDomain, CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), 2, generateRdm.nextLong(), isFullSync);
							// Blocks this request thread until the sync reports that its view is
							// complete.
							waitForCompletion(adSyncStatusObject);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Integer count = 0;
        // The page and the total are two separate queries with the same domains, pattern, OU map,
        // columns and filter. The count therefore does not depend on startIndex or range.
        ArrayList userList = UserHandler.getRestAPIUserList(domainListFromRequest, searchPattern, startIndex, range, sortColumn, sortOrder, searchProfileId, loginId, ouAndExcludeMap, rb, selectAttribList, filterTextCriteria);
        count = UserHandler.getRestAPIUserCount(domainListFromRequest, searchPattern, ouAndExcludeMap, selectAttribList, filterTextCriteria,searchProfileId);

        adObject.setUserList(userList);
		adObject.setCount(count);

		if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchUser")) {
			// Every earlier error path has already returned, so this audit normally records
			// "success".
			String status = (adObject.getErrorMessage() == null) ? "success" : adObject.getErrorMessage();
			AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
					rb.getString("admp.auth_token.text.scope_read_user"),
					rb.getString(ADMPAPIUtil.getModuleName(request)), status, request.getRemoteHost(),
					domainName);
		}
		return adObject;
	}

	/**
	 * Polls the sync's isViewSyncCompleted flag every 100 ms and returns only when it turns true
	 * or the object is null. An interrupt is printed and polling resumes.
	 */
	private static void waitForCompletion(ADSyncStatusObject syncStatusObject) {
		while (syncStatusObject !=null && !syncStatusObject.isViewSyncCompleted) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns one page of shared mailboxes for a single domain, with the total count. The domain
	 * must be configured and the caller must hold the shared mailbox modify action for it. Both
	 * failures return a SEVERE status; the success answer has no status key.
	 */
	public static JSONObject getSharedMailBoxList(HttpServletRequest request) throws Exception{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		Long actionId = DelegationUtil.MODIFY_SHARED_MAILBOX_ACTION_ID;
		JSONObject object = new JSONObject();
		ClientAuthorizationUtil.getAuthorizedDomainList(admpAuthObject, actionId);
		admpAuthObject.getDomainNameList();
		String domainName = "";

        // As in getUserList, a "domainName" request attribute takes precedence over the parameter.
        if(request.getAttribute("domainName") != null) {
            domainName = (String) request.getAttribute("domainName");   //This will come from above Search API
        }
        else {
            domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
        }
		// DomainUtil returns empty Properties for an unconfigured domain, which is reported with
		// the domain name filled into the message.
		Properties domainProp = DomainUtil.getDomainDetails(domainName);
		if(domainProp.isEmpty()) {
			object.put("statusMessage", MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"),domainName));
			object.put("status", "SEVERE");
			return object;
		}
		Hashtable domainVsIds = admpAuthObject.getDomainActionMap();
		// Authorization is checked against the auth object's domain-to-action map for this action
		// id. The message is the fixed English text "Access Denied".
		if(!ClientUtil.checkAuthorization(domainVsIds,domainName,actionId.longValue())) {
			object.put("statusMessage","Access Denied");
			object.put("status", "SEVERE");
			return object;
		}

		//Check range and startIndex
		int range = 1000;
		int startIndex = 1;
		String rangeStr = request.getParameter("range");
		String startIndexStr = request.getParameter("startIndex");
		if(rangeStr != null) {
			range = Integer.parseInt(rangeStr);
		}
		else {
			range = 1000;
		}

		if(startIndexStr != null) {
			startIndex = Integer.parseInt(startIndexStr);
		}

		//Get Search String
		String searchPattern = "";
		// Only searchText is honoured here: a value gives "*value*" and an empty value gives "*".
		if (request.getParameter("searchText") != null) {
			String searchText = request.getParameter("searchText");
			if (!searchText.equals("")) {
				searchPattern = "*" + searchText + "*";
			} else {
				searchPattern = "*";
			}
		}

		//OU Filtering
		ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);

		//Set Refresh Params
		ArrayList mailboxList = new ArrayList();
		try
		{
			if (request.getParameter("refresh") != null) {
				String refresh = request.getParameter("refresh");
				// refresh=true first updates the domain's user data, then re-adds mailbox objects,
				// then runs a RefreshListener as the admin login with the search pattern. A
				// failure is printed and the stored data is listed anyway.
				if (refresh != null && refresh.equals("true")) {
					DomainHandler.updateDomainDatas(domainName, loginId, new String[] {"User"});
					ExchangeHandler.addMailBoxObjects(domainName, loginId, true, true);
					RefreshListener li = new RefreshListener(CommonUtil.ADMIN_LOGIN_ID, domainName, "user", rb);
					li.refresh(searchPattern);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		//Sort Columns
		String sortColumn = request.getParameter("sortColumn");
		String sortOrder = request.getParameter("sortOrder");
		Integer count = 0;
		// Both the page and the count restrict recipients to this single type value, so only
		// shared mailboxes are returned.
		String SHARED_MAILBOX_RECIPIENT_TYPE = "4";
		mailboxList = ExchangeHandler.getMailboxObjectForModification(searchPattern, domainName, startIndex, range, ouList, null,
				new String[]{SHARED_MAILBOX_RECIPIENT_TYPE}, sortColumn, sortOrder, null);
		count = ExchangeHandler.getMailBoxesCount(searchPattern, domainName, ouList, null, new String[]{SHARED_MAILBOX_RECIPIENT_TYPE}, null);
		// The mailbox rows go into the JSON as the ArrayList itself, and count is the total across
		// pages.
		object.put("mailboxList", mailboxList);
		object.put("count", count);
		return object;
	}

	private static ArrayList<Properties> getDomainList(String domainName,Long loginID) throws Exception
	{
		// synchronizeData takes a list of domain Properties, so the configured values of the one
		// domain are wrapped in a one-element list.
		Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginID);
		return new ArrayList<Properties>(Collections.singletonList(domainDetails));
	}

	private static ArrayList<Properties> getSelectAttribList(String selectedColsStr, Long searchProfileId, Integer objectId) throws Exception {
		// A missing or blank select parameter returns every display column of the search profile
		// for the given object id.
		if (selectedColsStr == null || (selectedColsStr = selectedColsStr.trim()).equals("")) {
			ArrayList<Integer> objectList = new ArrayList<>();
			objectList.add(objectId);
			return SearchProfileHandler.getSPAttributeList("ADSMSPDisplayColumns", searchProfileId, objectId);
		} else {
			// The -1 limit keeps trailing empty entries, so "mail,name," splits to [mail, name,
			// ""] and is rejected as an invalid select parameter instead of being quietly
			// shortened.
			List<String> selectedResponseParams = Arrays.stream(selectedColsStr.split(",", -1)).map(String::trim).collect(Collectors.toList());
			if (selectedResponseParams.contains("")) {
				throw new Exception("admp.restapi.invalid_select_param");
			}
			ArrayList<Properties> selectAttribList = SearchProfileHandler.getSPAttributeList(selectedResponseParams, "ADSMSPDisplayColumns", searchProfileId, objectId);
			HashSet<String> uniqueSelectedColumns = new HashSet<>();
			for (Object prop : selectAttribList) {
				Properties properties = (Properties) prop;
				uniqueSelectedColumns.add(properties.getProperty("ATTRIB_LDAP_NAME"));
			}
			// The number of distinct ATTRIB_LDAP_NAME values returned must equal the number of
			// requested names. For example, "mail,mail" asks for two but can map to one distinct
			// name and is rejected, as is any request whose rows do not match one for one.
			if(uniqueSelectedColumns.size() != selectedResponseParams.size()){
				throw new Exception("admp.restapi.invalid_select_param");
			}
			return selectAttribList;
		}
	}
	/**
	 * Returns a user's details as an ordered JSON string: keys "1", "2", ... each hold a {key,
	 * value} pair in attribute order, with the photo as the last entry. Any failure outside the
	 * per-attribute loop is printed and the entries gathered so far are returned, possibly "{}".
	 */
	public static String getUserDetails(HttpServletRequest request) {
		AdUser adUser = new AdUser();
		JSONObject jsonObject = new JSONObject();
		JSONObject orderedJSON = new JSONObject();
		String samAccountName;
		Logger reportLogger = Logger.getLogger("ReportLogger");
		try {
			String hexValOfImage = "";
			Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			String objectGUID = request.getParameter("objectGUID");
			// new Boolean(String) is true only for "true" in any case, so a missing parameter
			// means full details.
			Boolean imageOnlyNeeded = new Boolean(request.getParameter("imageOnlyNeeded"));
			adUser.setObjectGUID(objectGUID);
			// The photo is read from a local file named by the object GUID in braces. On a miss it
			// is fetched from AD by SamAccountName and read again, and it may still be null.
			String photoFolder = ModifyPhotoListener.getPhotoFolder(request, domainName, "thumbnailPhoto");
			hexValOfImage = ModifyPhotoListener.getPhotoFileAsHex(photoFolder, "{" + objectGUID + "}");
			if(hexValOfImage == null){
				samAccountName = request.getParameter("SamAccountName");
				ModifyPhotoListener.getPhotoFromAD(request, domainName, loginId, "thumbnailPhoto", samAccountName);
				hexValOfImage = ModifyPhotoListener.getPhotoFileAsHex(photoFolder, "{" + objectGUID + "}");
			}
			adUser.setImage(hexValOfImage);

			// An image-only request returns the AdUser JSON built from just the GUID and the photo
			// hex.
			if(imageOnlyNeeded){
				return adUser.toJsonObject().toString();
			}

			boolean locked = false;
			ArrayList<String> attribList = new ArrayList<String>();
			// Category=groupDetails narrows the attributes to memberOf and primaryGroupID. Any
			// other call uses the display columns of the mobile user details profile.
			if(request.getParameter("Category") != null && request.getParameter("Category").equalsIgnoreCase("groupDetails")){
				attribList.add("memberOf");
				attribList.add("primaryGroupID");
			}
			else{
				attribList = SearchProfileHandler.getLDAPAttributeList("ADSMSPDisplayColumns", SearchProfileConstants.MOBILE_APPS_USER_DETAILS_SEARCH_PROFILE_ID);
			}

			// Each attribute value in the returned Properties is an ArrayList whose first element
			// is used for single-valued output.
			Properties prop = ADHandler.getObjectFromGUID(domainName, loginId, objectGUID, attribList);

			prop.propertyNames();
			ArrayList list;
			String key;
			Integer order = 0;
			for (String s : attribList) {
				// Each attribute has its own try block, so one bad attribute is printed and
				// skipped. Entries it added before failing stay in the output.
				try{
					key = s;
					list = (ArrayList) prop.get(key);
					switch (key) {
					// These two are not emitted on their own because the userAccountControl branch
					// reads them. If userAccountControl is not in the list, no password status is
					// produced.
					case "pwdLastSet":
					case "msDS-ResultantPSO":
						continue;
					// Emits lockedStatus, accountStatus and accountStatusKey, then pwdDaysToExpire
					// (only for an active password), pwdStatusKey and the translated pwdStatus.
					// Each one takes the next order number.
					case "userAccountControl": {
						locked = UserHandler.getLockoutStatus(domainName, loginId, prop);

						jsonObject = new JSONObject();
						jsonObject.put("key", "lockedStatus");
						jsonObject.put("value", String.valueOf(locked));
						order++;
						orderedJSON.put(order.toString(), jsonObject);

						ArrayList uacValues = (ArrayList) prop.get("userAccountControl");
						// The first userAccountControl value is parsed as an int flag set, and
						// UserAccountControl maps it to a status bundle key.
						Integer obj = new Integer((String) uacValues.get(0));
						int val = obj.intValue();
						AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
						String accountStatusKey = UserAccountControl.getAccountStatus(val);
						jsonObject = new JSONObject();
						jsonObject.put("key", "accountStatus");
						jsonObject.put("value", rb.getString(accountStatusKey));
						order++;
						orderedJSON.put(order.toString(), jsonObject);

						jsonObject = new JSONObject();
						jsonObject.put("key", "accountStatusKey");
						jsonObject.put("value", accountStatusKey);
						order++;
						orderedJSON.put(order.toString(), jsonObject);

						// The domain's default maxPwdAge comes from the policy set fetched with id
						// 1. A resultant PSO below overrides it.
						Properties props = PolicyHandler.getPolicies(domainName,(long) 1);
						//Get Default Max Pwd Age
						String maxPwdAge = props.getProperty("maxPwdAge");

						ArrayList pwdValueList = (ArrayList) prop.get("pwdLastSet");
						Long longObj = new Long((String) pwdValueList.get(0));
						String str = "report.user.password_status.active";
						long daysToExpire = 0;
						// A pwdLastSet of 0 skips the age check and yields the
						// must-change-at-next-logon status.
						if (longObj.longValue() != 0) {
							String days = maxPwdAge;
							long maxPwdAgeTime = 0;
							// The PSO's MAX_PWD_AGE is stored negative, so it is negated and
							// converted to whole days. For example, -36288000000000 becomes
							// 36288000000000 × 0.0000001 = 3628800 seconds, / 86400 = 42 days.
							if (prop.get("msDS-ResultantPSO") != null) {
								ArrayList psoList = (ArrayList) prop.get("msDS-ResultantPSO");
								String resultantPSO = (String) psoList.get(0);
								String psoProp = PolicyHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE");
								if (psoProp != null) {
									maxPwdAgeTime = Long.parseLong(psoProp);
									maxPwdAgeTime = (-1) * maxPwdAgeTime;
									long maxPwdAgeDays;
									// Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE, so
									// that value is treated as 0 days and 0 time. The
									// never-expires branch below then applies.
									if (maxPwdAgeTime == Long.MIN_VALUE) {
										maxPwdAgeDays = 0;
										maxPwdAgeTime = 0;
									} else {
										maxPwdAgeDays = (long) (maxPwdAgeTime * 0.0000001 / (24 * 60 * 60));
									}
									days = String.valueOf(maxPwdAgeDays);
								} else {
									// A PSO without a MAX_PWD_AGE value leaves the status as "-"
									// and skips the expiry arithmetic.
									str = "-";
								}
							}
							ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
							obj = new Integer((String) controlValues.get(0));
							val = obj.intValue();
							// When bit 0x10000 (65536) of userAccountControl is set, the status is
							// never_expires regardless of any age.
							if ((val & 0x10000) == 65536) {
								str = "report.user.password_status.never_expires";
							} else if (str.equals("-")) {
								// no max password age known for the resultant PSO, status stays "-"
							} else if ((days == null || days.equals("0")) && maxPwdAgeTime == 0) {
								str = "report.user.password_status.never_expires";
							} else {
								// Days left = max age in days minus the days since pwdLastSet.
								// With 42 and a password set 50 days ago the result is -8
								// (expired); set 30 days ago it is 12, which stays active.
								long nDays = DateTimeUtil.getNoOfDays(longObj);
								daysToExpire = (Long.parseLong(days) - nDays);
								if (daysToExpire < 0) {
									str = "report.user.password_status.expired";
								}
							}
						} else {
							str = "admp.reports.common.reportresulttxt.must_change_at_next_logon";
						}
						// pwdDaysToExpire is emitted only while the status key is still the active
						// one, so it holds the days computed above.
						if (str.contains("active")) {
							jsonObject = new JSONObject();
							jsonObject.put("key", "pwdDaysToExpire");
							jsonObject.put("value", String.valueOf(daysToExpire));
							order++;
							orderedJSON.put(order.toString(), jsonObject);
						}
						jsonObject = new JSONObject();
						jsonObject.put("key", "pwdStatusKey");
						jsonObject.put("value", str);
						order++;
						orderedJSON.put(order.toString(), jsonObject);
						jsonObject = new JSONObject();
						jsonObject.put("key", "pwdStatus");
						jsonObject.put("value", rb.getString(str));
						order++;
						orderedJSON.put(order.toString(), jsonObject);
                    }	continue;
					// The manager's common name is looked up in ADSMUserGeneralDetails.MANAGER by
					// the user's own distinguishedName, so distinguishedName must be among the
					// fetched attributes. A null name is written as "".
					case "managedBy": {
						jsonObject = new JSONObject();
						String manager;
						manager = InputHandler.getCommonName("ADSMUserGeneralDetails", "MANAGER", domainName, (((ArrayList) prop.get("distinguishedName")).get(0)).toString());
						jsonObject.put("key", "managedBy");
						jsonObject.put("value", (manager == null) ? "" : manager);
						order++;
						orderedJSON.put(order.toString(), jsonObject);
					}	continue;
					case "primaryGroupID": {
						if (list != null) {
							// The primary group RID is turned into a group DN and then into its
							// name. If no name is found, the raw RID is returned instead.
							String pyGrpDN = SidTableUtil.getGroupDNfromRID(domainName, list.get(0).toString());
							String pyGrp = InputHandler.getCommonName("ADSMGroupGeneralDetails", "GROUP_NAME", domainName, pyGrpDN);
							jsonObject = new JSONObject();
							jsonObject.put("key", "primaryGroup");
							if(pyGrp!=null) {
								jsonObject.put("value", pyGrp);
							}
							else{
								jsonObject.put("value", list.get(0).toString());
							}
							order++;
							orderedJSON.put(order.toString(), jsonObject);
						}
					}	continue;
					case "memberOf": {
                        if (list != null) {
                            jsonObject = new JSONObject();
                            jsonObject.put("key", "memberOf");
                            // memberOf is emitted as the list's toString, for example "[CN=A,...,
                            // CN=B,...]", not as a JSON array.
                            jsonObject.put("value", list.toString());
                            order++;
                            orderedJSON.put(order.toString(), jsonObject);
                        }
                    } continue;
					case "maxPwdAge": {
						// used within the userAccountControl case
					}	continue;
					// Any other attribute emits its first value, or "-" when AD returned nothing
					// for it.
					default: {
						list = (ArrayList) prop.get(key);
						jsonObject = new JSONObject();
						jsonObject.put("key", key);
						if (list == null) {
							jsonObject.put("value", "-");
						} else {
							String value = list.get(0).toString();
							jsonObject.put("value", value);
						}
						order++;
						orderedJSON.put(order.toString(), jsonObject);
					}
					}

				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			//orderedJson for Hex val of image
			if(hexValOfImage != null) {
				jsonObject = new JSONObject();
				jsonObject.put("key", "hexValOfImage");
				jsonObject.put("value", hexValOfImage);
				order++;
				orderedJSON.put(order.toString(), jsonObject);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return orderedJSON.toString();
	}

	// Computer management API

	public static JSONObject searchComputers(HttpServletRequest request) throws Exception{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject jsonObject = new JSONObject();
		ADObject adObject = null;
		// longValue() unboxes the attribute right away, so a missing login id fails with a
		// NullPointerException before any checks.
		Long loginId = ((Long) request.getAttribute("ADMP_SESSION_LOGIN_ID")).longValue();
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();
		ArrayList authorizedDomainListDetails = admpAuthObject.getDomainList();
		String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
		String domainListString = request.getParameter("domainList");
		ArrayList<String> domainList = new ArrayList<>();
		if (domainListString != null && !domainListString.equals("")) {
			domainList = Arrays.stream(domainListString.split(","))
					.map(String::trim)
					.filter(domName -> !domName.equals(""))
					.collect(Collectors.toCollection(ArrayList::new));
		}
		if (domainList.isEmpty()) {
			domainList = new ArrayList<>(Collections.singletonList(domainName));
		}
		for (String eachDomainName : domainList) {
			// Same rule as searchUsers: a name that is not an authorized DNS name must match some
			// DOMAIN_FLAT_NAME case-insensitively, or the whole request is refused.
			if(!authorizedDomainList.contains(eachDomainName)) {
				boolean notAuthorized = true;
				for(int i=0;i<authorizedDomainListDetails.size();i++) {
					Properties properties = (Properties) authorizedDomainListDetails.get(i);
					String domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
					if(domainFlatName.equalsIgnoreCase(eachDomainName)) {
						request.setAttribute("domainName", properties.getProperty("DOMAIN_NAME"));
						notAuthorized = false;
						break;
					}
				}
				if(notAuthorized) {
					jsonObject.put("status", "SEVERE");
					jsonObject.put("statusMessage", MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.domain_is_not_authorized"), eachDomainName));
					jsonObject.put("count", "0");
					jsonObject.put("ComputerList", new JSONArray());
					if (request.getParameter("AuthToken") != null) {
						AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
								rb.getString("admp.auth_token.text.scope_read_computer"),
								rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
								domainName);
					}
					return jsonObject;
				}
			}
		}

		// Read back by getComputerList as the domain list from the request.
		request.setAttribute("domainList", domainList);

		try {
			adObject = MReportAPIcall.getComputerList(request);
			// A non-empty error message is a bundle key, for example the invalid start index key
			// that getComputerList sets without returning.
			if (adObject.getErrorMessage() != null && !adObject.getErrorMessage().equals("")) {
				jsonObject.put("status", "SEVERE");
				jsonObject.put("statusMessage", rb.getString(adObject.getErrorMessage()));
				jsonObject.put("count", "0");
				jsonObject.put("ComputerList", new JSONArray());
				if (request.getParameter("AuthToken") != null) {
					AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
							rb.getString("admp.auth_token.text.scope_read_computer"),
							rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
							domainName);
				}
				return jsonObject;
			}
			DebugUtil.printMsg(adObject.toJSONString(), "ADObject");

			Integer count = adObject.getCount();
			ArrayList<Properties> computerList = adObject.getUserList();

			JSONArray computerListArray = new JSONArray();
			if (count != 0 && computerList != null) {
				for (Properties properties : computerList) {
					JSONObject singleComputerProps = new JSONObject();
					Enumeration<Object> allKeys = properties.keys();
					while (allKeys.hasMoreElements()) {
						String columnName = (String) allKeys.nextElement();
						// Properties.getProperty returns null for values that are not Strings, so
						// any such value is written as "-".
						Object columnValue = (properties.getProperty(columnName) != null) ? (properties.getProperty(columnName)) : "-" ;
						singleComputerProps.put(columnName, columnValue);
					}
					computerListArray.put(singleComputerProps);
				}
			}
			jsonObject.put("status", "SUCCESS");
			jsonObject.put("count", count);
			jsonObject.put("ComputerList", computerListArray);
			jsonObject.put("statusMessage", "");

			// Counts the rows of this page, not the total count, under the computer search
			// feature.
			ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.comp_mgmt.mgmtname.search_computer_api" , METrackerConstantsUtil.OBJECTS_COUNT,
					new Long(computerListArray.length()),loginId, false, false);

		} catch (NumberFormatException e) {
			// Raised by parseInt on paging or reportId values in getComputerList; this path audits
			// and returns at once.
			e.printStackTrace();
			jsonObject.put("status", "SEVERE");
			jsonObject.put("statusMessage", rb.getString("admp.restapi.attribvalue_integer_range_exceed"));
			jsonObject.put("count", "0");
			jsonObject.put("ComputerList", new JSONArray());
			if (request.getParameter("AuthToken") != null) {
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
						rb.getString("admp.auth_token.text.scope_read_computer"),
						rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
						domainName);
			}
			return jsonObject;
		}
		catch (JSONException e) {
			e.printStackTrace();
			jsonObject.put("status", "SEVERE");
			jsonObject.put("status", rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
			jsonObject.put("count", "0");
			jsonObject.put("ComputerList", new JSONArray());
		}
		// Reached after success or a JSONException, so one audit covers both with whatever status
		// the JSON ended up holding.
		if (request.getParameter("AuthToken") != null) {
			AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
					rb.getString("admp.auth_token.text.scope_read_computer"),
					rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
					domainName);
		}
		return jsonObject;
	}

	/**
	 * Builds one page of computers plus the total count, like getUserList. However, the OU
	 * delegation and the final query use only the single resolved domainName; the request's domain
	 * list is used only for the ADObject and for refresh syncs.
	 */
	public static ADObject getComputerList(HttpServletRequest request) throws Exception{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		ADObject adObject = new ADObject();
		Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		// The authorized domains for the bulk computer modify action supply both the default
		// ADObject domain list and the fallback domain.
		Long actionId = DelegationUtil.MODIFY_BULK_COMPUTER_ACTION_ID;
		adObject.setAuthobject(admpAuthObject);
		ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(admpAuthObject, actionId);
		adObject.setDomainList(domainList);

		//Get Authorized Domains
		ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();
		String domainName = "";

		// Domain resolution order: the "domainName" attribute set by searchComputers, then the
		// parameter (falling back to the first action-authorized domain if unauthorized), then the
		// first action-authorized domain.
		if(request.getAttribute("domainName") != null) {
			domainName = (String) request.getAttribute("domainName");
		}
		else if(request.getParameter("domainName") != null) {
			domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			if(!authorizedDomainList.contains(domainName)) {
				domainName = (String) domainList.get(0);
			}
		}else if(!domainList.isEmpty())
			domainName = (String) domainList.get(0);
		adObject.setDomainName(domainName);

		ArrayList<String> domainListFromRequest = (request.getAttribute("domainList") != null) ? (ArrayList)request.getAttribute("domainList") : new ArrayList();
		if (!domainListFromRequest.isEmpty()) {
			adObject.setDomainList(domainListFromRequest);
		}
		//Set range
		int range = 1000;
		String rangeStr = request.getParameter("RANGE");
		if(rangeStr == null) {
			rangeStr = request.getParameter("range");
		}
		if(rangeStr != null) {
			range = Integer.parseInt(rangeStr);
		}
		// The audit for a bad range names the raw domainName parameter rather than the resolved
		// domain, and is skipped for URIs containing "SearchComputer".
		if(range <= 0) {
            adObject.setErrorMessage("admp.restapi.invalid_range");
            if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchComputer")) {
                AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
                        rb.getString("admp.auth_token.text.scope_read_computer"),
                        rb.getString(ADMPAPIUtil.getModuleName(request)), adObject.getErrorMessage(), request.getRemoteHost(),
                        request.getParameter("domainName"));
            }
            return adObject;
		}
		adObject.setRange(range);

		//Set startIndex
		int startIndex = 1;
		String startIndexStr = request.getParameter("FROM_INDEX");
		if(startIndexStr == null) {
			startIndexStr = request.getParameter("startIndex");
		}
		if(startIndexStr != null) {
			startIndex = Integer.parseInt(startIndexStr);
		}
		// A non-positive startIndex only records the error and does not return. The query below
		// still runs, and searchComputers then answers with the error.
		if(startIndex <= 0) {
            adObject.setErrorMessage("admp.restapi.invalid_start_index");
		}
		adObject.setStartIndex(startIndex);

		//Set searchPattern
		String searchPattern = "";
		// Same wildcard rules as the user search: char gives "x*", searchText gives "*text*", and
		// an empty searchText gives "*".
		if (request.getParameter("char") != null) {
			String s = request.getParameter("char");
			searchPattern = s + "*";
			request.setAttribute("char", s);
		} else if (request.getParameter("searchText") != null) {
			String searchText = request.getParameter("searchText");
			if (!searchText.equals("")) {
				searchPattern = "*" + searchText + "*";
			} else {
				searchPattern = "*";
			}
		}

		String sortColumn = request.getParameter("SORT_COLUMN");
		if(sortColumn == null) {
			sortColumn = request.getParameter("sortColumn");
		}
		String sortOrder = request.getParameter("ASCENDING");
		if(sortOrder == null) {
			sortOrder = request.getParameter("ascending");
		}
		// Normalizes the listed domains as in getUserList, and falls back to the single resolved
		// domain when none remain.
		domainListFromRequest = domainListFromRequest.stream()
				.map(ADMPAPIUtil::getDomainName)
				.filter(domain -> (domain.equals("")) ? false : true)
				.collect(Collectors.toCollection(ArrayList::new));
		if (domainListFromRequest.isEmpty()) {
			domainListFromRequest = new ArrayList<>(Collections.singletonList(domainName));
		}

		//Set AuthorizedOuList
		ArrayList ouList = new ArrayList();
		HashMap ouAndExcludeMap = new HashMap();

		// The default delegation for the resolved domain can be replaced, when a reportId is given
		// and the caller lacks the mobile computer management role, by the delegation of the
		// report's action.
		HashMap ouMap = HelpdeskUtil.getDelegatedOUList(domainName, loginId, null, false);
		if(request.getParameter("reportId") != null && !ADMPAPIUtil.hasMgmtRole(loginId, DelegationUtil.MOBILE_MGMT_COMPUTER_ACTIONS)) {
			Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(loginId, ClientUtil.getActionId(Integer.parseInt(request.getParameter("reportId"))));
			ouMap = ((HashMap) delegatedDomainOUMap.get(domainName));
		}
		if(ouMap != null) {
			// An empty delegation means the whole domain, expressed as its default naming context
			// with Boolean.FALSE.
			if(ouMap.isEmpty()){
				ouMap.put(DomainUtil.getDefaultNamingContext(domainName), Boolean.FALSE);
			}
			ouAndExcludeMap.putAll(ouMap);
		}

		if (ouAndExcludeMap != null) {
			// ouList gets a single element, itself an ArrayList of all OU keys, which is the shape
			// handed to ComputerHandler below.
			ouList.add(new ArrayList(ouAndExcludeMap.keySet()));
		}
		adObject.setAuthorizedOuList(ouList);

		// Mobile-authenticated calls use the mobile computer report list profile; others use the
		// REST profile.
		Long searchProfileId = SearchProfileConstants.REST_API_SEARCH_PROFILE_ID;
		if(ADMPAPIUtil.isMobileAuthentication(request)){
			searchProfileId = SearchProfileConstants.MOBILE_APPS_COMPUTER_REPORT_LIST_SEARCH_PROFILE_ID;
		}

		String selectedColsStr = request.getParameter("select");
		ArrayList<Properties> selectAttribList;
		try {
			selectAttribList = getSelectAttribList(selectedColsStr, searchProfileId, 3);
		}catch (Exception e){
			adObject.setErrorMessage(e.getMessage());
			if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchComputer")) {
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
						rb.getString("admp.auth_token.text.scope_read_computer"),
						rb.getString(ADMPAPIUtil.getModuleName(request)), adObject.getErrorMessage(), request.getRemoteHost(),
						request.getParameter("domainName"));
			}
			return adObject;
		}

		// Result columns follow the order of the selected attributes, and search columns follow
		// the profile's search attributes for "computer".
		String[] resultColumns = getColumnArray(selectAttribList);
		List<Properties> searchAttribProperties = ADMPAPIUtil.getSearchAttributeProperties(searchProfileId, "computer");
		String[] searchColumns = getColumnArray((ArrayList<Properties>) searchAttribProperties);

		String filterText = request.getParameter("filter");
		Criteria filterTextCriteria;
		try {
			filterTextCriteria = RestAPISearchFilterCriteriaBuilder.getSearchFilterCriteria(filterText, searchAttribProperties, 3);
		} catch (Exception e) {
			adObject.setErrorMessage(e.getMessage());
			if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchComputer")) {
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
						rb.getString("admp.auth_token.text.scope_read_computer"),
						rb.getString(ADMPAPIUtil.getModuleName(request)), adObject.getErrorMessage(), request.getRemoteHost(),
						request.getParameter("domainName"));
			}
			return adObject;
		}

		try{
			// refresh=true syncs the needed computer attributes for each listed domain in turn and
			// waits for each. Failures are printed and the stored data is listed.
			if (request.getParameter("refresh") != null) {
				String refresh = request.getParameter("refresh");
				if (refresh != null && refresh.equals("true")) {
					for (String eachDomain : domainListFromRequest) {
						Random generateRdm = new Random();
						ArrayList<String> reportTypes = new ArrayList<>(Collections.singletonList("COMPUTER_REPORTS"));
						boolean isFullSync = false;
						ArrayList<String> attributeListToUpdate = ADMPAPIUtil.getAttributeListToUpdate(selectAttribList, searchAttribProperties, filterText);
						if (!attributeListToUpdate.isEmpty()) {
							ADSyncStatusObject adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(attributeListToUpdate,
									null, getDomainList(eachDomain, CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), 2, generateRdm.nextLong(), isFullSync);
							waitForCompletion(adSyncStatusObject);
						}
					}
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Integer count = 0;
		ArrayList computerList = new ArrayList();
		ArrayList<String> customSearchColumnsList = new ArrayList<>();
		boolean isMobileRequest = false;
		// Mobile calls also search the custom columns of the mobile computer profile stored in
		// ADSMComputerCustomDetails.
		if (ADMPAPIUtil.isMobileAuthentication(request)) {
			customSearchColumnsList = SearchProfileHandler.getCustomColumnsList("ADSMSPSearchColumns", SearchProfileConstants.MOBILE_APPS_COMPUTER_REPORT_LIST_SEARCH_PROFILE_ID, "ADSMComputerCustomDetails");
			isMobileRequest = true;
		}
		// The page and the total use the same pattern, OUs and filter, so count is independent of
		// startIndex and range.
		computerList = ComputerHandler.getComputerList(domainName, searchPattern, startIndex, range, ouList, ouAndExcludeMap, resultColumns, sortColumn, sortOrder, searchColumns, customSearchColumnsList, filterTextCriteria, isMobileRequest, rb, loginId);
		count = ComputerHandler.getComputerCount(domainName, searchPattern, ouList, ouAndExcludeMap, null, searchColumns, customSearchColumnsList, filterTextCriteria);

		adObject.setUserList(computerList);
		adObject.setCount(count);

		if (request.getParameter("AuthToken") != null && !request.getRequestURI().contains("SearchComputer")) {
			// A startIndex error recorded above is what this audit reports as the status in that
			// case.
			String status = (adObject.getErrorMessage() == null) ? "success" : adObject.getErrorMessage();
			AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
					rb.getString("admp.auth_token.text.scope_read_computer"),
					rb.getString(ADMPAPIUtil.getModuleName(request)), status, request.getRemoteHost(),
					request.getParameter("domainName"));
		}
		return adObject;
	}

	/**
	 * Maps each attribute's ATTRIB_COLUMN_NAME to the same array position. An empty list gives an
	 * empty array, and a missing property gives a null entry.
	 */
	public static String[] getColumnArray(ArrayList<Properties> attribList) {
		String[] columns = new String[attribList.size()];
		for (int i = 0; i < attribList.size(); i++) {
			Properties attributeProps = attribList.get(i);
			columns[i] = attributeProps.getProperty("ATTRIB_COLUMN_NAME");
		}
		return columns;
	}

	/**
	 * Returns a computer's details as an ordered JSONObject with keys "1", "2", ... holding {key,
	 * value} pairs, using the mobile computer details profile's attributes. There is no
	 * per-attribute try, so the first exception ends the loop and the entries gathered so far are
	 * returned.
	 */
	public static JSONObject getComputerDetails(HttpServletRequest request) {
		JSONObject jsonObject = new JSONObject();
		JSONObject orderedJSON = new JSONObject();
		try {
			Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			String objectGUID = request.getParameter("objectGUID");
			ArrayList<String> attribList = SearchProfileHandler.getLDAPAttributeList("ADSMSPDisplayColumns", SearchProfileConstants.MOBILE_APPS_COMPUTER_DETAILS_SEARCH_PROFILE_ID);
			Properties prop = ADHandler.getObjectFromGUID(domainName, loginId, objectGUID, attribList);
			String key;
			ArrayList list;
			int order = 0;
			for (String s : attribList) {
				key = s;
				list = (ArrayList) prop.get(key);
				switch (key) {
				// These password inputs are consumed by the userAccountControl branch and are not
				// listed separately.
				case "maxPwdAge":
				case "pwdLastSet":
				case "ResultantPSO":
					continue;
				// Adds accountStatus, accountStatusKey, pwdStatusKey and pwdStatus. It then uses
				// break rather than continue, so the generic step after the switch also appends
				// the raw userAccountControl value.
				case "userAccountControl": {
					ArrayList uacValues = (ArrayList) prop.get("userAccountControl");
					Integer obj = new Integer((String) uacValues.get(0));
					int val = obj.intValue();
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

					String accountStatus = rb.getString(UserAccountControl.getAccountStatus(val));
					jsonObject = new JSONObject();
					jsonObject.put("key", "accountStatus");
					jsonObject.put("value", accountStatus);
					orderedJSON.put(Integer.toString(++order), jsonObject);

					jsonObject = new JSONObject();
					jsonObject.put("key", "accountStatusKey");
					jsonObject.put("value", UserAccountControl.getAccountStatus(val));
					orderedJSON.put(Integer.toString(++order), jsonObject);

					Properties props = PolicyHandler.getPolicies(domainName, (long) 1);
					//Get Default Max Pwd Age
					String maxPwdAge = props.getProperty("maxPwdAge");

					ArrayList pwdValueList = (ArrayList) prop.get("pwdLastSet");
					Long longObj = new Long((String) pwdValueList.get(0));
					String str = "report.user.password_status.active";
					if (longObj.longValue() != 0) {
						String days = maxPwdAge;
						long maxPwdAgeTime = 0;
						if (prop.get("msDS-ResultantPSO") != null) {
							ArrayList psoList = (ArrayList) prop.get("msDS-ResultantPSO");
							String resultantPSO = (String) psoList.get(0);
							// Unlike getUserDetails, a PSO with no MAX_PWD_AGE makes
							// Long.parseLong(null) throw, which ends the whole loop through the
							// outer catch.
							maxPwdAgeTime = Long.parseLong(PolicyHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE"));
							maxPwdAgeTime = ((-1) * maxPwdAgeTime);
							long maxPwdAgeDays;
							if (maxPwdAgeTime == Long.MIN_VALUE) {
								maxPwdAgeDays = 0;
								maxPwdAgeTime = 0;
							} else {
								maxPwdAgeDays = (long) (maxPwdAgeTime * 0.0000001 / (24 * 60 * 60));
							}
							days = String.valueOf(maxPwdAgeDays);
						}
						ArrayList controlValues = (ArrayList) prop.get("userAccountControl");
						obj = new Integer((String) controlValues.get(0));
						val = obj.intValue();
						// Same decision order as the user details: bit 0x10000 set, or no known
						// maximum age, gives never_expires. Otherwise the remaining days decide
						// between active and expired.
						if ((val & 0x10000) == 65536) {
							str = "report.user.password_status.never_expires";
						} else if ((days == null || days.equals("0")) && maxPwdAgeTime == 0) {
							str = "report.user.password_status.never_expires";
						} else {
							long nDays = DateTimeUtil.getNoOfDays(longObj);
							long daysToExpire = (Long.parseLong(days) - nDays);
							if (daysToExpire < 0) {
								str = "report.user.password_status.expired";
							}
						}
					} else {
						str = "admp.reports.common.reportresulttxt.must_change_at_next_logon";
					}
					jsonObject = new JSONObject();
					jsonObject.put("key", "pwdStatusKey");
					jsonObject.put("value", str);
					orderedJSON.put(Integer.toString(++order), jsonObject);

					// pwdStatus is the localized text of the key stored just before it as
					// pwdStatusKey.
					str = rb.getString(str);
					jsonObject = new JSONObject();
					jsonObject.put("key", "pwdStatus");
					jsonObject.put("value", str);
					orderedJSON.put(Integer.toString(++order), jsonObject);
                } break;
				case "memberOf": {
                    if (list != null) {
                        // Unlike the user details, memberOf is emitted as a JSON array string, for
                        // example ["CN=A,...","CN=B,..."].
                        JSONArray memberOf = new JSONArray();
                        for (int i = 0; i < list.size(); i++) {
                            memberOf.put(list.get(i));
                        }
                        jsonObject = new JSONObject();
                        jsonObject.put("key", "memberOf");
                        jsonObject.put("value", memberOf.toString());
                        orderedJSON.put(Integer.toString(++order), jsonObject);
                    }
                } continue;
				case "OUName": {
					jsonObject = new JSONObject();
					String ouName;
					// The OU's common name is looked up in ADSMComputerGeneralDetails.OU_NAME by
					// the computer's distinguishedName. A null result becomes "".
					ouName = InputHandler.getCommonName("ADSMComputerGeneralDetails", "OU_NAME", domainName, (((ArrayList) prop.get("distinguishedName")).get(0)).toString());
					jsonObject.put("key", "OUName");
					jsonObject.put("value", (ouName == null) ? "" : ouName);
					orderedJSON.put(Integer.toString(++order), jsonObject);
				}	continue;
				case "primaryGroupID": {
					if (list != null) {
						// Resolves the primary group RID to a group name, or falls back to the raw
						// RID.
						String pyGrpDN = SidTableUtil.getGroupDNfromRID(domainName, list.get(0).toString());
						String pyGrp = InputHandler.getCommonName("ADSMGroupGeneralDetails", "GROUP_NAME", domainName, pyGrpDN);
						jsonObject = new JSONObject();
						jsonObject.put("key", "primaryGroup");
						if(pyGrp != null) {
							jsonObject.put("value", pyGrp);
						}
						else {
							jsonObject.put("value", list.get(0).toString());
						}
						orderedJSON.put(Integer.toString(++order), jsonObject);
					}
				}	continue;
				// Attributes without a special case leave the switch and get the generic entry
				// below.
				default: {

				}
				}
				// The generic entry holds the first value, or "-" when the attribute was not
				// returned.
				jsonObject = new JSONObject();
				jsonObject.put("key", key);
				if (list == null)
					jsonObject.put("value", "-");
				else
					jsonObject.put("value", list.get(0).toString());
				orderedJSON.put(Integer.toString(++order), jsonObject);
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
		return orderedJSON;
	}

	/**
	 * Builds one page of groups plus the total count for the domain given as a parameter, with no
	 * check against the caller's authorized domains. Without a domainName parameter, both the
	 * domain and the default naming context stay empty strings.
	 */
	public static ADObject getGroupList(HttpServletRequest request) throws Exception{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		ADObject adObject = new ADObject();
		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		String domainName = "";
		String defaultNamingContext = "";

		if(request.getParameter("domainName") != null) {
			domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
		}

		//Set range
		int range = 1000;
		// Only RANGE and FROM_INDEX are read here, with defaults 1000 and 1 and no check for zero
		// or negative values.
		String rangeStr = request.getParameter("RANGE");
		if(rangeStr != null) {
			range = Integer.parseInt(rangeStr);
		}
		adObject.setRange(range);

		//Set startIndex
		int startIndex = 1;
		String startIndexStr = request.getParameter("FROM_INDEX");
		if(startIndexStr != null) {
			startIndex = Integer.parseInt(startIndexStr);
		}
		adObject.setStartIndex(startIndex);

		//Set searchPattern
		String searchPattern = "";
		if (request.getParameter("char") != null) {
			String s = request.getParameter("char");
			searchPattern = s + "*";
			request.setAttribute("char", s);
		} else if (request.getParameter("searchText") != null) {
			String searchText = request.getParameter("searchText");
			if (!searchText.equals("")) {
				searchPattern = "*" + searchText + "*";
			} else {
				searchPattern = "*";
			}
		}

		//Forest Domains
		ArrayList forestList = HDTDomainHandler.getForestDomains(domainName, loginId);
		adObject.setForestDomains(forestList);

		//Set AuthorizedOuList
		ArrayList ouList = null;
		HashMap ouAndExcludeMap = new HashMap();

		// The OU map starts from the caller's delegation. An actionId parameter replaces it, and
		// an "actionIds" request attribute (a Long[]) replaces that with the union of every listed
		// action's map, where a later action's value wins for a repeated OU.
		HashMap ouMap = HelpdeskUtil.getDelegatedOUList(domainName, loginId, null, false);
		if(request.getParameter("actionId") != null) {
			ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, Long.parseLong(request.getParameter("actionId")), (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT"));
		}
		if(request.getAttribute("actionIds") != null) {
			ouMap = new HashMap();
			HashMap temp;
			Long[] actionIds = ((Long [])request.getAttribute("actionIds"));
			for(int i=0;i<actionIds.length;i++) {
				temp = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionIds[i], (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT"));
				if(temp!=null) {
					ouMap.putAll(temp);
				}
			}
		}

		if(ouMap != null) {
			// An empty map again stands for the whole domain through its default naming context
			// with Boolean.FALSE.
			if(ouMap.isEmpty()){
				ouMap.put(DomainUtil.getDefaultNamingContext(domainName), Boolean.FALSE);
			}
			ouAndExcludeMap.putAll(ouMap);
		}
		if (ouAndExcludeMap != null) {
			// Here ouList is the flat list of OU keys, not the nested form used for computers.
			ouList = new ArrayList(ouAndExcludeMap.keySet());
		}
		adObject.setAuthorizedOuList(ouList);

		String refresh = "false";
		String isPrimaryGroup = "false";
		String groupType = null;
		String groupScope = null;
		if (request.getParameter("refresh") != null) {
			refresh = request.getParameter("refresh");
		}
		if (request.getParameter("isPrimaryGroup") != null) {
			isPrimaryGroup = request.getParameter("isPrimaryGroup");
			// isPrimaryGroup=true limits the result to global security groups.
			if(isPrimaryGroup.equals("true")) {
				groupType = "Security";
				groupScope = "Global";
			}
		}

		Long searchProfileId = SearchProfileConstants.REST_API_SEARCH_PROFILE_ID;
		Criteria criteria = null;

		if (criteria == null) {
			criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), new Integer(1), 0);
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), new Integer(1), 0));
		}

		// The IS_DELETED criterion built above, compared with 1 using comparator 0, is combined
		// with the search pattern for object id 2 by SingleObjectModificationUtil.
		criteria = SingleObjectModificationUtil.getSearchCriteria(searchProfileId, 2, criteria, searchPattern);

		Integer count = 0;
		ArrayList groupList = new ArrayList();
		DataObject dataObj;

		// The profile's display columns decide which fields each group row carries.
		String[] resultColumns = (String[]) SearchProfileHandler.getColumnsList("ADSMSPDisplayColumns", searchProfileId, 2).toArray(new String[0]);

		// Count and page use the same naming context, type, scope, OUs and criteria. The refresh
		// parameter goes only to the count call.
		count = GroupHandler.getGroupsCount(defaultNamingContext, null, groupType, groupScope, loginId, ouList, refresh, null, criteria, false,ouAndExcludeMap,false);
		dataObj = GroupHandler.getGroups(defaultNamingContext, null, groupType, groupScope, startIndex, range, criteria, loginId, ouList, false,resultColumns,ouAndExcludeMap,false,null,true);
		// An empty DataObject leaves an empty group list. Otherwise rows become Properties, and
		// their GROUP_TYPE and GROUP_SCOPE keys are translated.
		if (!dataObj.isEmpty()) {
			groupList = CommonUtil.getList(dataObj, resultColumns, "ADSMGroupGeneralDetails", true, loginId, rb);
			groupList = convertGroupProps(groupList, rb);
		}

		adObject.setCount(count);
		adObject.setGroupList(groupList);

		DebugUtil.printMsg(adObject.toJSONString(), "ADObject");
		return adObject;
	}

	/**
	 * Starts generating a report and returns its generationId. It resolves an authorized domain,
	 * creates the report's listener class from the report row, attaches a status updater, and
	 * hands everything to ReportController. Callers then poll getReportStatus and fetch rows with
	 * getReportObjectList using that id.
	 */
	public static Long generateReport(HttpServletRequest request) throws Exception{
		ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		Long actionId = DelegationUtil.REPORT_TAB_ACTION_ID;
		ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(admpAuthObject, actionId);
		ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();
		String domainName = "";
		// The domain parameter is kept only if authorized; otherwise, or when it is missing, the
		// first domain authorized for the report tab action is used.
		if (request.getParameter("domainName") != null) {
			domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			if (!authorizedDomainList.contains(domainName)) {
				domainName = (String) domainList.get(0);
			}
		} else if (!domainList.isEmpty())
			domainName = (String) domainList.get(0);

		// The report generator receives the domain's DEFAULT_NAMING_CONTEXT, not its DNS name.
		String dncDomainName = DomainUtil.getDomainDetails(domainName).getProperty("DEFAULT_NAMING_CONTEXT");

		// reportId is required: a missing value makes parseInt(null) throw NumberFormatException.
		Integer reportId = Integer.parseInt(request.getParameter("reportId"));

		DataObject obj = ReportHandler.getReportDetails(reportId);
		Row r = obj.getFirstRow("ADSMReports");

		String className = (String) r.get("CLASS_NAME");
		Class classToInvoke = Class.forName(className.trim());
		// The listener is created by reflection from CLASS_NAME, so the class must have a
		// no-argument constructor and extend AbstractListener.
		AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
		listener.init(request.getLocale(), r, loginId);
		Hashtable requestParams = new Hashtable();
		// For these three report ids the period is the last noOfDays days, which is then required.
		// For example, noOfDays=7 gives START_DATE seven days before END_DATE, both written
		// dd-MMM-yyyy.
		if(reportId == 1 || reportId == 201 || reportId == 213) {
			Integer noOfDays =  Integer.parseInt(request.getParameter("noOfDays"));
			Date currentTime = new Date();
			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
			Calendar c = Calendar.getInstance();
			c.setTime(currentTime);
			c.add(Calendar.DAY_OF_MONTH, noOfDays * (-1));
			String startDate = format.format(c.getTime());
			String endDate = format.format(currentTime);
			requestParams.put("START_DATE",startDate);
			requestParams.put("END_DATE",endDate);
			requestParams.put("DATA_LABEL_TEXT","admp.common.matching_criteria.last_N_days");
		}

		//Setting the Status Updator
		String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater";
		// The status updater is created by name and attached to the listener before generation, so
		// getReportStatus can later look it up by generationId.
		StatusUpdater statusUpdater = (StatusUpdater) (Class.forName(dynamicHandlerClassName.trim())).newInstance();
		listener.setStatusController(statusUpdater);
		//Generating report
		Long generationId = ReportController.getInstance().generateReportForAPI(loginId, admpAuthObject, reportId, dncDomainName, listener, statusUpdater, requestParams);

		return generationId;
	}

	/**
	 * Reports a generation's progress. When ReportController still holds a status updater for the
	 * id, its JSON view is returned. Otherwise the answer is just isCompleted, read from the
	 * database under clustering and true without clustering.
	 */
	public static JSONObject getReportStatus(HttpServletRequest request) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
		Long generationId = Long.parseLong(request.getParameter("generationId"));

		JSONObject jsonObject = null;
		JSONObject reqJSONObject;
		// These four report ids use a different fixed attribute id list in the status request.
		// Both reportId and generationId are parsed numbers, so the concatenated text is valid
		// JSON.
		if(reportId == 201||reportId == 210||reportId == 213||reportId == 203) {
			reqJSONObject = new JSONObject("{\"reportId\":"+reportId+",\"generationId\":"+generationId+",\"viewType\":1,\"attributeList\":[3017, 3001, 3015, 3001]}");
		}
		else {
			reqJSONObject = new JSONObject("{\"reportId\":"+reportId+",\"generationId\":"+generationId+",\"viewType\":1,\"attributeList\":[1145, 1006, 1142, 1009]}");
		}

		StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);

		if (dynamicUpdator == null) {
			jsonObject = new JSONObject();
			if(ClusterUtil.isClusteringEnabled())
				jsonObject.put("isCompleted", isReportCompleted(generationId));
			else
				jsonObject.put("isCompleted", true);
		} else {
			jsonObject = dynamicUpdator.getJSONObject(reqJSONObject, rb);
		}
		return jsonObject;
	}

	/**
	 * Looks up ADSMObjectGenerationDetails by REPORT_GENERATION_ID. It returns TRUE when no data
	 * object or row exists, when STATUS is 1, or when the lookup fails with DataAccessException,
	 * and FALSE for any other status.
	 */
	private static Boolean isReportCompleted(Long generationId){
		Boolean completed = Boolean.TRUE;
		Column col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID");
		Criteria criteria = new Criteria(col, generationId, 0);
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);
			if(dataObj ==null)
				return completed;
			Row row = dataObj.getRow("ADSMObjectGenerationDetails");
			if(row== null)
				return completed;

			Integer status = (Integer) row.get("STATUS");
			if(status.intValue() == 1)
				return completed;
			return Boolean.FALSE;
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return completed;
	}

	/**
	 * Returns one page of a finished report's rows plus the total count, restricted to the OUs
	 * delegated for the report's action. It then removes the generationId from ReportController,
	 * so the rows should be fetched once after completion.
	 */
	public static ADObject getReportObjectList(HttpServletRequest request) throws Exception{
		ResourceBundleMgr.getInstance().getBundle(request);
		ADObject adObject = new ADObject();
		Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		Long actionId = DelegationUtil.REPORT_TAB_ACTION_ID;
		adObject.setAuthobject(admpAuthObject);
		ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(admpAuthObject, actionId);
		adObject.setDomainList(domainList);

		ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();
		String domainName = "";

		// The domain parameter must be authorized, else the first report-tab domain is used. With
		// no parameter and no authorized domain it stays "".
		if(request.getParameter("domainName") != null) {
			domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
			if(!authorizedDomainList.contains(domainName)) {
				domainName = (String) domainList.get(0);
			}
		}else if(!domainList.isEmpty()){
			domainName = (String) domainList.get(0);
		}

		//Set Domain Name
		adObject.setDomainName(domainName);

		//Check range and startIndex
		int range = 1000;
		int startIndex = 1;
		String rangeStr = request.getParameter("RANGE");
		String startIndexStr = request.getParameter("FROM_INDEX");
		// Paging reads RANGE and FROM_INDEX with defaults 1000 and 1, and does not reject zero or
		// negative values.
		if(rangeStr != null) {
			range = Integer.parseInt(rangeStr);
		}
		else {
			range = 1000;
		}
		adObject.setRange(range);

		if(startIndexStr != null) {
			startIndex = Integer.parseInt(startIndexStr);
		}
		else {
			startIndex = 1;
		}
		adObject.setStartIndex(startIndex);

		//Get Search String
		String searchPattern = "";
		// Same wildcard rules as the other searches, with char taking precedence over searchText.
		if (request.getParameter("char") != null) {
			String s = request.getParameter("char");
			searchPattern = s + "*";
			request.setAttribute("char", s);
		} else if (request.getParameter("searchText") != null) {
			String searchText = request.getParameter("searchText");
			if (!searchText.equals("")) {
				searchPattern = "*" + searchText + "*";
			} else {
				searchPattern = "*";
			}
		}

		Integer reportId = Integer.parseInt(request.getParameter("reportId"));

		//Set AuthorizedOuList
		ArrayList ouList = new ArrayList();
		HashMap ouAndExcludeMap = new HashMap();

		HashMap ouMap = HelpdeskUtil.getDelegatedOUList(domainName, loginId, null, false);
		// reportId comes from parseInt and is never null, so the report action's delegation always
		// replaces the caller's default OU map.
		if(reportId != null){
			Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(loginId, ClientUtil.getActionId(reportId));
			ouMap = ((HashMap) delegatedDomainOUMap.get(domainName));
		}
		if(ouMap != null) {
			if(ouMap.isEmpty()){
				ouMap.put(DomainUtil.getDefaultNamingContext(domainName), Boolean.FALSE);
			}
			ouAndExcludeMap.putAll(ouMap);
		}
		if (ouAndExcludeMap != null) {
			// As for computers, ouList holds one nested ArrayList of all OU keys.
			ouList.add(new ArrayList(ouAndExcludeMap.keySet()));
		}
		adObject.setAuthorizedOuList(ouList);

		//getting the report details
		Long generationId = Long.parseLong(request.getParameter("generationId"));

		Integer count = 0;
		// to fetch result we need the table name
		Row r = ReportHandler.getReportDetailsRow(reportId);
		String resultTableName = (String) r.get("RESULT_TABLE_NAME");
		String reportBaseTableName = (String) r.get("BASE_TABLE_NAME");
		Long searchProfileId = SearchProfileConstants.MOBILE_APPS_COMPUTER_REPORT_LIST_SEARCH_PROFILE_ID;
		String className = (String) r.get("CLASS_NAME");
		// Loads the report's class only to make an unknown CLASS_NAME fail with
		// ClassNotFoundException; the listener itself comes from ReportClientUtil.
		Class.forName(className.trim());
		AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);

		// Reports over a base table whose name contains "User" use the mobile user report list
		// profile. All others use the mobile computer one.
		if(reportBaseTableName.contains("User")){
			searchProfileId = SearchProfileConstants.MOBILE_APPS_USER_REPORT_LIST_SEARCH_PROFILE_ID;
		}

		ArrayList<Integer> attrlist = SearchProfileHandler.getColumnIdsList("ADSMSPDisplayColumns", searchProfileId);
		ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributeProps(attrlist);
		String tableKey = "OBJECT_GUID";
		// Rows are keyed by OBJECT_GUID. The page and the count use the same generation, tables,
		// pattern, attributes and OU restriction.
		ArrayList reportObjectList = ReportResultUtil.getRowsForAPI(generationId, resultTableName,reportBaseTableName,attributeList,startIndex,range,searchPattern,tableKey,listener, ouList, ouAndExcludeMap);
		count = ReportResultUtil.getRecordsCountForAPI(generationId,resultTableName,reportBaseTableName,searchPattern,attributeList,tableKey,listener, ouList, ouAndExcludeMap);

		// After this the controller no longer tracks the id, so a later getReportStatus for it
		// takes the no-updater path.
		ReportController.getInstance().removeGenId(generationId);

		System.out.println("in apicall "+ count);
		adObject.setUserList(reportObjectList);
		adObject.setCount(count);

		return adObject;
	}
		//TechnicianRole API
    public static void changeTechnicianDetails(ArrayList technicianDetails, AdventNetResourceBundle rb) {
    	
    	//return one technician one combined domainname,technician role
    	for(int i= 0 ; i< technicianDetails.size(); i++){
    		// For each technician the role entries are regrouped per domain, with entries listing
    		// several comma-separated domains split apart. For example, [{a, b: R1}, {a: R2}]
    		// becomes a = "R1,R2" and b = "R1". The order of the output entries follows Hashtable
    		// key enumeration.
    		Hashtable details = new Hashtable();
    		Hashtable technicianHashTable = (Hashtable)technicianDetails.get(i);
    		Hashtable roleDetail = (Hashtable) technicianHashTable.get("ADMP_ROLE_NAME");
    		ArrayList values = (ArrayList)roleDetail.get("values");
    		
    		for(Object roles : values){
    			Hashtable role = (Hashtable)roles;
    			String domainName = (String)role.get("ADMP_DOMAIN_NAME");
    			String rolesForDomain = (String)role.get("ADMP_ROLE_NAME");
    			
    			// Names in a comma list are trimmed, while a single domain name is used as given.
    			if(domainName.contains(",")){
    				String[] domainNames = domainName.split(",");
    				for(String domain : domainNames){
    					domain = domain.trim();
    					if(details.containsKey(domain)){
    						String roleValues = details.get(domain) + "," + rolesForDomain;
    						details.put(domain, roleValues );
    					}
    					else{
        					details.put(domain, rolesForDomain);
    					}
    				}
    			}
    			else{
    				if(details.containsKey(domainName)){
						String roleValues = details.get(domainName) + "," + rolesForDomain;
						details.put(domainName, roleValues );
					}
					else{
    				details.put(domainName, rolesForDomain);
					}
    			}
    		}
    		// The same values list is cleared in place and refilled, so roleDetail keeps the same
    		// list object.
    		values.removeAll(values);
    		Enumeration enu = details.keys();
    		while(enu.hasMoreElements()){
    			Hashtable result = new Hashtable();
    			String domainName = (String)enu.nextElement();
    			result.put("ADMP_DOMAIN_NAME",domainName);
    			result.put("ADMP_ROLE_NAME",details.get(domainName));
    			values.add(result);
    		}
    		roleDetail.put("values",values);
    		technicianHashTable.put("ADMP_ROLE_NAME", roleDetail);
    		technicianDetails.set(i, technicianHashTable);
    	}
    	
    	// If the string form of all technicians exceeds 8000 characters, every technician's roles
    	// are replaced by one entry with domain "-" and the localized limit-exceeded message.
    	if(technicianDetails.toString().length() > 8 * 1000){
    		for(int i= 0 ; i< technicianDetails.size(); i++){
    			Hashtable technicianHashTable = (Hashtable)technicianDetails.get(i);
    			Hashtable roleDetail = (Hashtable) technicianHashTable.get("ADMP_ROLE_NAME");
    			
        		ArrayList values = new ArrayList();
        		Hashtable result = new Hashtable();
    			result.put("ADMP_DOMAIN_NAME","-");
    			result.put("ADMP_ROLE_NAME", rb.getString("admp.admin.sd_plus_od.get_all_technician_limit_exceeds"));
    			values.add(result);
        		roleDetail.put("values",values);
        		technicianHashTable.put("ADMP_ROLE_NAME", roleDetail);
        		technicianDetails.set(i, technicianHashTable);
        	}
    		
    	}
    	
    }

    /**
     * Returns the technician list as a JSON array, optionally paged, with each technician reduced
     * to a fixed set of fields. For appName SDPCLOUD, a shorter field set is used and roles are
     * regrouped per domain by changeTechnicianDetails. The unpaged total is stored in the
     * "technicianCount" request attribute.
     */
    public static JSONArray getAllTechnicianDetails(HttpServletRequest request,String appName) throws Exception {
        String resultResponse = null;
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        ArrayList technicianDetails = new ArrayList();
        boolean groupFilter = "true".equalsIgnoreCase(request.getParameter("groupFilter"));
        // startIndex defaults to 0 here, but paging below happens only when both startIndex and
        // range are given.
        int startIndex = 0;

		String startIndexStr = request.getParameter("startIndex");

		if (startIndexStr != null) {
			startIndex = Integer.parseInt(startIndexStr);
		}

		int range = 100;
		String rangeStr = request.getParameter("range");
		if (rangeStr != null) {
			range = Integer.parseInt(rangeStr);
		}

        try {
            Properties props = new Properties();
            // The filter passed to TechnicianHandler sorts by FULL_NAME ascending unless
            // sortColumn is given, and limits types to "User" when groupFilter=true.
            JSONObject json = new JSONObject();
            json.put("searchText", "");
            json.put("isNavigate", false);
            json.put("sortColumn", "FULL_NAME");
            json.put("ascending", true);
            json.put("viewType", "listView");
            if(groupFilter)
                json.put("typeFilters", "User");
            else
                json.put("typeFilters", "");
            json.put("domainFilters", "");
            if(request.getParameter("techIds") != null){
                String techIdsString = request.getParameter("techIds");
                // techIds must be a JSON array text; anything else throws JSONException, which is
                // printed and rethrown.
                org.json.JSONArray techIds=new JSONArray(techIdsString);
                json.put("techIds", techIds);
            }

            if(request.getParameter("sortColumn") != null){
            	json.put("sortColumn", request.getParameter("sortColumn"));
            }

            technicianDetails = TechnicianHandler.getAvailableTechnicianDetails(json, null, rb);

			Integer totalCount = technicianDetails.size();
			// technicianCount is the total before paging.
			request.setAttribute("technicianCount", totalCount);

			if (startIndexStr != null && rangeStr != null) {
				// Paging is one-based and inclusive. With startIndex=3, range=5 and 6 technicians,
				// toIndex = 7 is capped to 6 and subList(2, 6) keeps four. A start beyond the
				// total, or a non-positive start or range, gives an empty list.
				Integer toIndex = startIndex + range - 1;
				if (technicianDetails.size() < toIndex) {
					toIndex = technicianDetails.size();
				}
				if (startIndex <= totalCount && startIndex > 0 && range > 0)
					technicianDetails = new ArrayList(technicianDetails.subList(startIndex - 1, toIndex));
				else
					technicianDetails= new ArrayList();
			}

            ArrayList<String> requiredFields = new ArrayList<String>();

			if(appName.equalsIgnoreCase("SDPCLOUD")){
				requiredFields = new ArrayList<String>(Arrays.asList("uniqueId", "LOGIN_ID", "NAME", "FULL_NAME", "DOMAINNAME", "ADMP_ROLE_NAME"));
			}
			else{
				requiredFields = new ArrayList<String>(Arrays.asList("uniqueId", "LOGIN_ID", "IS_ENABLED", "ClassType", "NAME", "GROUP_NAME", "STATUS", "DESCRIPTION", "FULL_NAME", "DOMAINNAME", "ADMP_ROLE_NAME"));
			}

            // Fields outside the required set are removed in place from the Hashtables returned by
            // TechnicianHandler.
            for (int i = 0; i < technicianDetails.size(); i++) {
                Hashtable technicianHashTable = (Hashtable) technicianDetails.get(i);
                Enumeration enu = technicianHashTable.keys();
                while (enu.hasMoreElements()) {
                    String currentKey = (String) enu.nextElement();
                    if (!requiredFields.contains(currentKey)) {
                        technicianHashTable.remove(currentKey);
                    }
                }
            }
            
            if(appName.equalsIgnoreCase("SDPCLOUD")){
            	changeTechnicianDetails(technicianDetails, rb);
            }
            
            // The same list is converted twice: once for the "RESPONSE" request attribute and once
            // for the return value.
            request.setAttribute("RESPONSE", FcJSONUtility.listToJSONArray(technicianDetails));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return FcJSONUtility.listToJSONArray(technicianDetails);
    }

    /**
     * Answers the OU search API in the same pattern as searchUsers, delegating to getOUsList and
     * using the read-OU audit scope. Domain refusals and getOUsList errors return at once with
     * their own audit; success and JSON errors are audited once at the end.
     */
    public static JSONObject searchOU(HttpServletRequest request) throws Exception{
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    	JSONObject jsonObject = new JSONObject();
		ADObject adObject = null;
		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();
		ArrayList authorizedDomainListDetails = admpAuthObject.getDomainList();
		String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
		String domainListString = request.getParameter("domainList");

		ArrayList<String> domainList = new ArrayList<>();
		if (domainListString != null && !domainListString.isEmpty()) {
			domainList = Arrays.stream(domainListString.split(","))
					.map(String::trim)
					.filter(domName -> !domName.equals(""))
					.collect(Collectors.toCollection(ArrayList::new));
		}
		if (domainList.isEmpty()) {
			domainList = new ArrayList<>(Collections.singletonList(domainName));
		}
		for (String eachDomainName : domainList) {
			// A name that is not an authorized DNS name must match a DOMAIN_FLAT_NAME
			// case-insensitively, which also sets the "domainName" attribute for getOUsList.
			if(!authorizedDomainList.contains(eachDomainName)) {
				boolean notAuthorized = true;
				for(int i=0;i<authorizedDomainListDetails.size();i++) {
					Properties prop = (Properties) authorizedDomainListDetails.get(i);
					String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
					if(domainFlatName.equalsIgnoreCase(eachDomainName)) {
						request.setAttribute("domainName", prop.getProperty("DOMAIN_NAME"));
						notAuthorized = false;
						break;
					}
				}
				if(notAuthorized) {
					jsonObject.put("status", "SEVERE");
					jsonObject.put("statusMessage", MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.domain_is_not_authorized"), eachDomainName));
					jsonObject.put("count", "0");
					jsonObject.put("OUsList", new JSONArray());
					if (request.getParameter("AuthToken") != null) {
						AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
								rb.getString("admp.auth_token.text.scope_read_ou"),
								rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
								domainName);
					}
					return jsonObject;
				}
			}
		}

		// getOUsList reads this list back and normalizes each entry.
		request.setAttribute("domainList", domainList);
		try {
			adObject = MReportAPIcall.getOUsList(request);
			if (adObject.getErrorMessage() != null && !adObject.getErrorMessage().equals("")) {
				jsonObject.put("status", "SEVERE");
				jsonObject.put("statusMessage", rb.getString(adObject.getErrorMessage()));
				jsonObject.put("count", "0");
				jsonObject.put("OUsList", new JSONArray());
				if (request.getParameter("AuthToken") != null) {
					AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
							rb.getString("admp.auth_token.text.scope_read_ou"),
							rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
							domainName);
				}
				return jsonObject;
			}
			DebugUtil.printMsg(adObject.toJSONString(), "ADObject");

			// count is the total across pages, and the rows are only the requested page.
			Integer count = adObject.getCount();
			ArrayList<Properties> ouList = adObject.getUserList();

			JSONArray ouListArray = new JSONArray();
			if (count != 0 && ouList != null) {
				for (Properties prop : ouList) {
					JSONObject OUsTR = new JSONObject();
					Enumeration<Object> allKeys = prop.keys();
					while (allKeys.hasMoreElements()) {
						String columnName = (String) allKeys.nextElement();
						Object columnValue = (prop.get(columnName) != null) ? prop.get(columnName) : "-" ;
						OUsTR.put(columnName, columnValue);
					}
					ouListArray.put(OUsTR);
				}
			}
			jsonObject.put("count", count);
			jsonObject.put("OuLists", ouListArray);
			jsonObject.put("status", "SUCCESS");
			jsonObject.put("statusMessage", "");

			// The feature counter records the size of this page.
			ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.ou_mgmt.mgmtname.search_ou_api" , METrackerConstantsUtil.OBJECTS_COUNT,
					new Long(ouListArray.length()),loginId, false, false);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			jsonObject.put("status", "SEVERE");
			jsonObject.put("statusMessage", rb.getString("admp.restapi.attribvalue_integer_range_exceed"));
			jsonObject.put("count", "0");
			jsonObject.put("OuLists", new JSONArray());
			if (request.getParameter("AuthToken") != null) {
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
						rb.getString("admp.auth_token.text.scope_read_ou"),
						rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
						domainName);
			}
			return jsonObject;
		}
		catch (JSONException e) {
			e.printStackTrace();
			jsonObject.put("status", "SEVERE");
			jsonObject.put("statusMessage", rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
			jsonObject.put("count", "0");
			jsonObject.put("OuLists", new JSONArray());
		}
		if (request.getParameter("AuthToken") != null) {
			AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"),
					rb.getString("admp.auth_token.text.scope_read_ou"),
					rb.getString(ADMPAPIUtil.getModuleName(request)), jsonObject.getString("status"), request.getRemoteHost(),
					domainName);
		}
		return jsonObject;
    }

    /**
     * Builds one page of OUs plus the total count across the requested domains, like getUserList.
     * It reads only the lower-case parameter names, writes no audit entries, and does not replace
     * the delegation with a report's action.
     */
    public static ADObject getOUsList(HttpServletRequest request) throws Exception{
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		ADObject adObject = new ADObject();
		Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		Long actionId = DelegationUtil.MODIFY_SINGLE_OU_ACTION_ID;
		adObject.setAuthobject(admpAuthObject);
		ArrayList authorizedDomainListForActionId = ClientAuthorizationUtil.getAuthorizedDomainList(admpAuthObject, actionId);
		adObject.setDomainList(authorizedDomainListForActionId);

		ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();
		String domainName = "";

		if(request.getAttribute("domainName") != null) {
			domainName = (String) request.getAttribute("domainName");   //This will come from above searchOU API
		}
		else {
			domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
		}
		//Set Domain Name
		if (domainName != null) {
			if (!authorizedDomainList.contains(domainName)) {
				domainName = (String) authorizedDomainList.get(0);
			}
		} else if (!authorizedDomainList.isEmpty()) {
			domainName = (String) authorizedDomainList.get(0);
		}
		adObject.setDomainName(domainName);

		ArrayList<String> domainListFromRequest = (request.getAttribute("domainList") != null) ? (ArrayList)request.getAttribute("domainList") : new ArrayList();
		if (!domainListFromRequest.isEmpty()) {
			adObject.setDomainList(domainListFromRequest);
		}

		//Set range
		int range = 1000;
		String rangeStr = request.getParameter("range");
		if(rangeStr != null) {
			range = Integer.parseInt(rangeStr);
		}
		// Zero or negative range or startIndex returns at once with the matching error key.
		if(range <= 0) {
            adObject.setErrorMessage("admp.restapi.invalid_range");
            return adObject;
		}
		adObject.setRange(range);

		//Set startIndex
		int startIndex = 1;
		String startIndexStr = request.getParameter("startIndex");
		if(startIndexStr != null) {
			startIndex = Integer.parseInt(startIndexStr);
		}
		if(startIndex <= 0) {
            adObject.setErrorMessage("admp.restapi.invalid_start_index");
            return adObject;
		}
		adObject.setStartIndex(startIndex);

		// search pattern
		String searchPattern = "";
		// Only searchText is used: a value gives "*value*", an empty value gives "*", and no
		// parameter leaves the pattern empty.
		if (request.getParameter("searchText") != null) {
			String searchText = request.getParameter("searchText");
			if (!searchText.equals("")) {
				searchPattern = "*" + searchText + "*";
			} else {
				searchPattern = "*";
			}
		}

		String sortColumn = request.getParameter("sortColumn");
		String sortOrder = request.getParameter("ascending");

		// Normalizes the listed domains and falls back to the resolved domain, so at least one
		// domain is always searched.
		domainListFromRequest = domainListFromRequest.stream()
				.map(ADMPAPIUtil::getDomainName)
				.filter(domain -> (domain == null || domain.equals("")) ? false : true)
				.collect(Collectors.toCollection(ArrayList::new));
		if (domainListFromRequest.isEmpty()) {
			domainListFromRequest = new ArrayList<>(Collections.singletonList(domainName));
		}
		//Set AuthorizedOuList
		Map<String,HashMap> ouAndExcludeMap = new HashMap();
		// Each domain with a delegation map is included; an empty map stands for the whole domain
		// through its default naming context.
		for (String domainNameStr : domainListFromRequest) {

			HashMap ouMap = HelpdeskUtil.getDelegatedOUList(domainNameStr, loginId, null, false);

			if (ouMap != null) {
				if (ouMap.isEmpty()) {
					ouMap.put(DomainUtil.getDefaultNamingContext(domainNameStr), false);
				}
				ouAndExcludeMap.put(domainNameStr, ouMap);
			}
		}

		ArrayList<String> ouList = new ArrayList();
		for (HashMap value : ouAndExcludeMap.values()) {
			ouList.addAll(value.keySet());
		}
		adObject.setAuthorizedOuList(ouList);

		Long searchProfileId = SearchProfileConstants.REST_API_SEARCH_PROFILE_ID;
		String selectedColsStr = request.getParameter("select");
		ArrayList<Properties> selectAttribList;

		try {
			// Column selection and the filter both use the REST search profile with object id 5
			// and the "organizationalUnit" search attributes.
			selectAttribList = getSelectAttribList(selectedColsStr, searchProfileId, 5);
		}catch (Exception e){
			adObject.setErrorMessage(e.getMessage());
			return adObject;
		}

		List<Properties> searchAttributeProperties = ADMPAPIUtil.getSearchAttributeProperties(searchProfileId, "organizationalUnit");

		String filterText = request.getParameter("filter");
		Criteria filterTextCriteria;
		try {
			filterTextCriteria = RestAPISearchFilterCriteriaBuilder.getSearchFilterCriteria(filterText, searchAttributeProperties, 5);
		} catch (Exception e) {
			adObject.setErrorMessage(e.getMessage());
			return adObject;
		}

		try{
			// refresh=true syncs the needed OU attributes for each domain in turn and waits for
			// each. Failures are printed and the stored data is listed.
			if (request.getParameter("refresh") != null) {
				String refresh = request.getParameter("refresh");
				if (refresh != null && refresh.equals("true")) {
					for (String eachDomain : domainListFromRequest) {
						Random generateRdm = new Random();
						ArrayList<String> reportTypes = new ArrayList<>(Collections.singletonList("OU_REPORTS"));
						boolean isFullSync = false;
						ArrayList<String> attributeListToUpdate = ADMPAPIUtil.getAttributeListToUpdate(selectAttribList, searchAttributeProperties, filterText);
						if (!attributeListToUpdate.isEmpty()) {
							ADSyncStatusObject adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(attributeListToUpdate,
									null, getDomainList(eachDomain, CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), 2, generateRdm.nextLong(), isFullSync);
							waitForCompletion(adSyncStatusObject);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Integer count = 0;
		ArrayList ousSearched;

		// Page and count share domains, pattern, OUs, columns and filter, so the count does not
		// depend on paging.
		ousSearched = OUHandler.getRestAPIOUsList(domainListFromRequest,searchPattern, startIndex, range, loginId, ouList, sortColumn,sortOrder, ouAndExcludeMap, rb, selectAttribList, filterTextCriteria, searchProfileId);
		count = OUHandler.getRestAPIOUCount(domainListFromRequest ,searchPattern, loginId, ouList, ouAndExcludeMap, selectAttribList , filterTextCriteria, searchProfileId);

		adObject.setUserList(ousSearched);
		adObject.setCount(count);
		return adObject;
	}

    /**
     * Replaces each group's GROUP_TYPE and GROUP_SCOPE bundle keys with their localized text, in
     * place, and returns the same list. The first exception stops the loop, so groups already
     * processed keep the translated values and the rest keep their keys.
     */
    public static ArrayList convertGroupProps(ArrayList grpList,AdventNetResourceBundle rb) {
        try {
            Iterator iterator = grpList.iterator();
            while (iterator.hasNext()) {
                Properties group = (Properties) iterator.next();
                String groupType = (String) group.get("GROUP_TYPE");
                group.setProperty("GROUP_TYPE", rb.getString(groupType));
                String groupScope = (String) group.get("GROUP_SCOPE");
                group.setProperty("GROUP_SCOPE", rb.getString(groupScope));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return grpList;
    }

}
