/*
 * Serves the web steps for copying directory groups from a source domain to a target domain:
 * loading the form options, building the preview and review tabs, retrying a failed run, starting
 * the run and exporting its results. Each handler reads session and request parameters, calls
 * ADMigrationUtil or a GroupMigrationListener to read or store migration rows, and writes one JSON
 * reply through ClientUtil. A migration id links the calls. Preview or retry creates it and
 * registers the listener with MigrationController, and later preview, review, start and export
 * requests carry it back. The static conflict attribute list is filled by the details call and
 * read by preview, so details must run first.
 */
package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMigrationAction {
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static volatile GroupMigrationAction instance=null;
	/**
	 * Holds the list that ADMigrationUtil.getLogonFormatAndValues returns in
	 * getGroupMigrateDetails. It is null until that method has run once and is shared by every
	 * session, so each details call replaces the value that the next new preview passes to
	 * setGroupsFromGuidList.
	 */
	private static ArrayList<String> conflictLDAPAttributes=null;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances; every later call
	 * returns the same object.
	 */
	public static synchronized GroupMigrationAction getInstance()
	{	
		if(instance==null)
		{				
			instance=new GroupMigrationAction();
		}
		return instance;
	}

	/**
	 * Builds the first-page data: the authorization flag, the selectable domains split into
	 * same-forest and trusted lists, the logon-name format options and the license status. Any
	 * exception is printed and swallowed, so the client still gets a reply holding whatever keys
	 * were set before the failure.
	 */
	public void getGroupMigrateDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			// Unauthorized callers get only isAuthorized false; no domain, format or license keys
			// are added.
			if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(1937L))){
				responseObj.put("isAuthorized", false);
			}else{
				responseObj.put("isAuthorized", true);
				//		Getting Forest Domains
				ArrayList<String> authorizedDomainList = DomainUtil.getAuthorizedDomainList(request, 1937L);
				// With no authorized domains, the domains, forestDomains and trustedDomains keys
				// are all absent from the reply.
				if(!authorizedDomainList.isEmpty()){
					responseObj.put("domains", FcJSONUtility.listToJSONArray(authorizedDomainList));
					// The first authorized domain is the reference. Example: authorized [A,B,C,D],
					// forest of A [A,B,X], cross-forest list [B,C,Y]. The forest list keeps [A,B],
					// and the trusted list keeps [B,C], then drops B to give [C]. Removing A
					// leaves forestDomains [B]. Both lists hold only authorized domains and never
					// overlap.
					String domainName = authorizedDomainList.get(0);
					ArrayList<String> forestDomains = DomainHandler.getForestDomains(domainName);
					forestDomains.retainAll(authorizedDomainList);
					ArrayList<String> trustedDomains = DomainUtil.getDomainListByScope("cross-forest", domainName, loginId, authorizedDomainList,null,false);
					trustedDomains.retainAll(authorizedDomainList);
					trustedDomains.removeAll(forestDomains);
					// This removal comes after the removeAll above, so the reference domain, still
					// in forestDomains at that point, is also kept out of trustedDomains.
					forestDomains.remove(domainName);
					responseObj.put("forestDomains", FcJSONUtility.listToJSONArray(forestDomains));
					responseObj.put("trustedDomains", FcJSONUtility.listToJSONArray(trustedDomains));
				}
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				// Both lists start empty and are filled by getLogonFormatAndValues as output
				// arguments; its return value replaces the shared conflict attribute list.
				ArrayList<Hashtable<String, ArrayList>> logonNameFormat = new ArrayList<Hashtable<String,ArrayList>>();
				ArrayList<Hashtable<String, ArrayList>> logonNameFormatValues = new ArrayList<Hashtable<String,ArrayList>>();
				conflictLDAPAttributes = ADMigrationUtil.getLogonFormatAndValues(FcExecuteActionConstants.groupCreationTemplateCategoryId , rb, logonNameFormat, logonNameFormatValues);
				responseObj.put("logonNameFormats", logonNameFormat);
				responseObj.put("logonNameFormatValues", logonNameFormatValues);
				
				boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("ADMigration");
				String licenseErrorMessage = LicenseMgr.getInstance().getlicenseMessage("ADMigration", rb);
				boolean isDemo = CommonUtil.isDemo();
				// In demo mode the license text is replaced by the demo notice, while isLicensed
				// is still sent as computed.
				if(isDemo){
					licenseErrorMessage = rb.getString("admp.common.alert.this_option_disable_online_demo");	//No I18N
				}
				responseObj.put("isLicensed", isLicensed);
				responseObj.put("licenseErrorMessage", licenseErrorMessage);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	/**
	 * Returns the tab structure for the preview grid without querying any migration rows. Tabs 0
	 * and 1 are always present; tab 2 is added only when members are copied outside an ADMT run.
	 * pageNavigation holds the same default paging object once per tab, in tab order.
	 */
	public void getGroupMigrationPreviewLayout(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONArray displayColumns = ADMigrationUtil.getGroupMigrationPreviewColumns(true);	//Flag to display and not to display mapping in preview
		// A missing parameter or any value other than true yields false.
		boolean copyGrpMembers = request.getParameter("copyGrpMembers") != null && Boolean.parseBoolean(request.getParameter("copyGrpMembers"));	//No I18N
		boolean admtMigration = request.getParameter("admtMigration") != null && Boolean.parseBoolean(request.getParameter("admtMigration"));	//No I18N
		JSONObject out = new JSONObject();
		JSONArray pgNavList = new JSONArray();
		JSONObject pgNav = ReportClientUtil.getDefaultNavigationConfig(loginId);
		pgNavList.put(0, pgNav);
		// The first preview column becomes the initial sort column, with sortingOrder true, so the
		// column list must not be empty.
		JSONObject column = displayColumns.getJSONObject(0);
		String columnName = column.getString("ATTRIB_COLUMN_NAME");
		out.put("sortAttribColumn",columnName);
		out.put("sortingOrder",true);
		JSONArray tabList = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("TabName","admp.mgmt.migration.conflict").put("TabId", "0").put("previewcolumns", displayColumns);	//No I18N
		tabList.put(0, json);
		json = new JSONObject();
		json.put("TabName","admp.mgmt.user_mgmt.cre_single_user.text_selected_groups").put("TabId", "1").put("previewcolumns", displayColumns);	//No I18N
		tabList.put(1, json);
		pgNavList.put(1, pgNav);
		if(copyGrpMembers && !admtMigration) {
			json = new JSONObject(); //Copying of members will not happen in ADMigration
			json.put("TabName","admp.mgmt.migration.associatedmembers").put("TabId", "2").put("previewcolumns", ADMigrationUtil.getGroupMigrationPreviewColumns(false));	//No I18N
			tabList.put(2, json);
			pgNavList.put(2, pgNav);
		}
		out.put("pageNavigation", pgNavList);
		out.put("migTabList", tabList);
		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * Fills the preview tabs for one migration. Without a usable migrationId parameter, it starts
	 * a new migration from the posted group GUIDs and fills every tab; with one, it refreshes only
	 * currentTabId. Each processed tab's paging entry gets a totalCount and, if needed, a
	 * corrected startIndex, and the whole pageNavigateData array is echoed back.
	 */
	public void getGroupMigrationPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Rejected requests get only isAuthorized false with a JSON content type, before any
		// parameter is parsed.
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(1937L))){
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);		//No I18N
			response.setContentType("application/json");	//No I18N
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		HttpSession session = request.getSession();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject params = new JSONObject(request.getParameter("params"));
		JSONObject options = new JSONObject(request.getParameter("options"));
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		JSONArray groupGuidList = params.getJSONArray("migPreviewGuidList");
		int tabId=params.getInt("currentTabId");
		String migId = request.getParameter("migrationId");
		
		// Only the first key the iterator yields is used as the target OU; when there are no keys,
		// the target is the empty string.
		JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");
		String targetOUDN = "";
		if(selectedOUDNHash.keys().hasNext()) {
			targetOUDN = selectedOUDNHash.keys().next();
		}
		String domainName = params.getString("domainName");
		String targetDomainName = params.getString("targetDomainName");
		// optString gives an empty string when searchText is absent. The replaceAll doubles every
		// backslash, so a\b becomes a\\b before it reaches the count and row queries.
		String searchText=params.optString("searchText").replaceAll("\\\\", "\\\\\\\\");
		boolean admtMigration=options.optBoolean("admtMigration");//No I18N
		String ouOption = options.getString("ouOption");
		JSONObject conflictHandling = options.getJSONObject("conflictHandling");
		boolean copyGrpMembers=options.optBoolean("copyGrpMembers");
		Long migrationId;
		// Default for an existing migration: only the requested tab is filled.
		int[] tabIds=new int[] {tabId};
		GroupMigrationListener listener = new GroupMigrationListener();
		listener.setResourceBundle(rb);
		listener.setDomainName(domainName);
		listener.setTargetDomainName(targetDomainName);
		listener.setOuOption(ouOption);
		listener.setTargetOUDN(targetOUDN);

		// The literal undefined is treated like a missing id. In this branch the new listener only
		// receives the id; registering with MigrationController and loading groups happen only in
		// the new-migration branch.
		if(migId != null && !migId.equals("undefined")){
			migrationId =Long.valueOf(migId) ;
			listener.setMigrationId(migrationId);
		}else{
			// addMigrationParams must run before getMigrationId, which reads the id it creates.
			// The listener is registered under that id before the groups are loaded, and loading
			// uses the conflict attributes stored by getGroupMigrateDetails.
			listener.addMigrationParams(domainName, "", loginId);	// new migration
			listener.setConflictHandling(conflictHandling);
			migrationId = listener.getMigrationId();
			MigrationController.getInstance().updateMigrationIdVsListener(migrationId,listener);
			listener.setGroupsFromGuidList(groupGuidList, conflictLDAPAttributes);
			if(copyGrpMembers && !admtMigration) { //Copying of members will not happen in ADMigration
				listener.getAssociatedObjectsFromAD(groupGuidList, domainName, loginId);
				// On a new migration every tab is filled, in the order 2, 1, 0.
				tabIds = new int[] {2,1,0};
			}else{
				tabIds = new int[] {1,0};
			}
		}
		JSONArray tabList = new JSONArray();
		JSONObject mappingList = new JSONObject();
		JSONObject out = new JSONObject();
		// pageNavigateData is indexed by tab id, so it must hold an entry at each index in tabIds,
		// which means three entries when tab 2 is shown.
		for (final int tab : tabIds) {
			int startIndex = ((JSONObject)pageNavigateData.get(tab)).getInt("startIndex");
			int numOfObjects = ((JSONObject)pageNavigateData.get(tab)).getInt("range");
			if(((JSONObject)pageNavigateData.get(tab)).has("isNavigate")) {
				boolean isNavigate = ((JSONObject)pageNavigateData.get(tab)).getBoolean("isNavigate");
				if(isNavigate){
					// The range is saved as the ReportResult default only when the client sends
					// isNavigate true.
					NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject)pageNavigateData.get(tab)).getInt("range"), loginId);
				}
			}
			// The count ends up as this tab's totalCount; paging entries of tabs not in tabIds
			// keep their incoming values.
			int count = 0;
			if(tab==0) {
				JSONObject json = new JSONObject();
				count =  ADMigrationUtil.getConflictObjCount(migrationId, searchText);
				if(startIndex>count) {
					// Pulls a start index past the end back to the start of the last page.
					// Example: count 45, range 20 and startIndex 61 give (45/20)*20+1 = 41. With
					// count 0, any start of 1 or more becomes 1. The range must be non-zero for
					// this division.
					startIndex = (count/numOfObjects)*numOfObjects +1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex",startIndex);
				}
				JSONArray conflictList = null;
				if(count!=0) {
					// Rows are filled unresolved-first. Unresolved conflicts take up to
					// numOfObjects rows, then getConflictedObjectsProp adds already-mapped
					// conflicts into the same array for the remaining slots. Example: range 20
					// with 15 unresolved leaves 5 slots for mapped rows.
					conflictList = ADMigrationUtil.getUnresolvedConflictedObjectsProp(startIndex,numOfObjects,migrationId,domainName,searchText,rb);	//In the first preview call it will fetch conflicted objects which do not have mapping. 
					int unresolvedConflicts = conflictList.length();
					ADMigrationUtil.getConflictedObjectsProp(startIndex,(numOfObjects-unresolvedConflicts),migrationId,domainName,targetDomainName,targetDomainName,searchText,conflictList,rb);	//The if count(already mapped objects) is not satisfied it will fetch all conflicted objects which has mapped objects
					// The length beyond the unresolved rows is what getConflictedObjectsProp
					// added. resolvedConflictObjAbsent is true when it added none, and the key is
					// absent when count is 0.
					if(conflictList.length()-unresolvedConflicts>0){
						out.put("resolvedConflictObjAbsent", false);
					}else{
						out.put("resolvedConflictObjAbsent", true);
					}
				}
				else if(searchText!=null && !searchText.equals("")) {
					conflictList = new JSONArray();
				}
				// With a search and no matches, tab 0 carries an empty row list; with no conflicts
				// and no search, it is an empty object without TabName or rows.
				if(conflictList!=null) {
					json.put("TabName","admp.mgmt.migration.conflict").put("TabId", "0");	//No I18N
					json.put("previewRowDatalist", conflictList);	//No I18N
				}
				tabList.put(0, json);
			}
			else if(tab==1) {
				count =  ADMigrationUtil.getSelectedObjectsCount(migrationId, searchText);
				if(startIndex>count) {
					startIndex = (count/numOfObjects)*numOfObjects +1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex",startIndex);
				}
				JSONArray resultList;
				if(count!=0) {
					// The last argument passes whether members are copied, the same condition that
					// adds tab 2.
					resultList = ADMigrationUtil.getSelectedObjectProp(startIndex,numOfObjects,migrationId,domainName,targetDomainName,searchText,"groupType",rb,(copyGrpMembers && !admtMigration));
				}
				else {
					resultList = new JSONArray();	
				}
				JSONObject json = new JSONObject();
				json.put("TabName","admp.mgmt.user_mgmt.cre_single_user.text_selected_groups").put("TabId", "1");	//No I18N
				json.put("previewRowDatalist",resultList);	//No I18N
				tabList.put(1, json);
			}
			else if(tab==2) {
				count = ADMigrationUtil.getAssociatedObjectsCount(migrationId, searchText);
				if(startIndex>count) {
					startIndex = (count/numOfObjects)*numOfObjects +1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex",startIndex);
				}
				// Unlike tabs 0 and 1, this query runs even when count is 0. mappingList is
				// created once per request and shared across the loop.
				JSONArray associatedObjs = ADMigrationUtil.getAssociatedListsForGroup(domainName,targetDomainName,searchText,migrationId,startIndex, numOfObjects, mappingList, rb);
				JSONObject json = new JSONObject();
				json.put("TabName","admp.mgmt.migration.associatedmembers").put("TabId", "2");	//No I18N
				json.put("previewRowDatalist", associatedObjs);	//No I18N
				tabList.put(2, json);
			}
			((JSONObject)pageNavigateData.get(tab)).put("totalCount", count);	//No I18N
		}
		out.put("migrationId", migrationId);
		out.put("pageNavigateData", pageNavigateData);
		out.put("migTabList", tabList);
		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * Returns the review grid columns and one default paging entry for the review step; it reads
	 * no migration rows.
	 */
	public void getGroupMigrationReviewLayout(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONArray reviewColumns = GroupMigrationListener.getGroupMigrationReviewColumns();
		JSONObject out = new JSONObject();
		JSONArray pgNavList = new JSONArray();
		pgNavList.put(0, ReportClientUtil.getDefaultNavigationConfig(loginId));
		out.put("reviewColumns", reviewColumns);
		out.put("pageNavigation", pgNavList);
		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * Pages through review rows for an existing migration. There is no new-migration branch here,
	 * so the migrationId parameter must be numeric.
	 */
	public void getGroupMigrationReview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(1937L))){
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);		//No I18N
			response.setContentType("application/json");//No I18N
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONArray reviewColumns = GroupMigrationListener.getGroupMigrationReviewColumns();
		JSONObject params = new JSONObject(request.getParameter("params"));
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		JSONArray groupGuidList = params.getJSONArray("migSelectedGuidList");
		String migId = request.getParameter("migrationId");
		long migrationId = Long.valueOf(migId);
		int startIndex = ((JSONObject)pageNavigateData.get(0)).getInt("startIndex");
		int numOfObjects = ((JSONObject)pageNavigateData.get(0)).getInt("range");
		String sortAttribColumn = params.optString("sortAttribColumn","");
		boolean sortingOrder = params.optBoolean("sortingOrder",true);
		String searchText = params.optString("searchText").replaceAll("\\\\", "\\\\\\\\");
		// The posted GUID list is saved through updateReviewObjects on every call except the first
		// page of a search, that is, startIndex 1 with search text set.
		if((startIndex!=1)||(searchText.equals(""))) {
			ADMigrationUtil.updateReviewObjects(groupGuidList,migrationId);
		}
		// The count is read after that update, so it reflects the latest saved selection. It is
		// stored as totalCount before the start index is clamped the same way as in the preview
		// tabs.
		int count = ADMigrationUtil.getReviewCount(migrationId, searchText);
		((JSONObject)pageNavigateData.get(0)).put("totalCount", count);
		if(startIndex>count) {
			startIndex = (count/numOfObjects)*numOfObjects +1;
			((JSONObject)pageNavigateData.get(0)).put("startIndex",startIndex);
		}
		boolean isNavigate = false;
		if(((JSONObject)pageNavigateData.get(0)).has("isNavigate")) {
			isNavigate = ((JSONObject)pageNavigateData.get(0)).getBoolean("isNavigate");
		}
		if(isNavigate){
			NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject)pageNavigateData.get(0)).getInt("range"), loginId);
		}
		JSONArray resultList;
		if(count!=0) {
			// sortAttribColumn defaults to an empty string and sortingOrder to true when they are
			// absent.
			resultList = ADMigrationUtil.getReviewProp(startIndex,numOfObjects,migrationId,searchText,sortAttribColumn,sortingOrder);
		}
		else {
			resultList = new JSONArray();
		}
		JSONObject out = new JSONObject();
		out.put("resultList",resultList);
		out.put("pageNavigateData", pageNavigateData);
		out.put("reviewColumns", reviewColumns);
		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * Starts a new migration seeded from a previous one: it registers a fresh listener, copies
	 * rows from previousMigrationId under the new id, then fills the tabs with no search text
	 * applied.
	 */
	public void retryFailedGroupMigration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(1937L))){
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);		//No I18N
			response.setContentType("application/json");//No I18N
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		HttpSession session = request.getSession();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject params = new JSONObject(request.getParameter("params"));
		JSONObject options = new JSONObject(request.getParameter("options"));
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		long previousMigrationId = params.getLong("previousMigrationId");
		String domainName = params.getString("domainName");
		String targetDomainName = params.getString("targetDomainName");
		boolean copyGrpMembers=options.optBoolean("copyGrpMembers");
		boolean admtMigration=options.optBoolean("admtMigration");//No I18N
		String ouOption = options.getString("ouOption");
		JSONObject conflictHandling = options.getJSONObject("conflictHandling");
		JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");
		String targetOUDN = "";
		if(selectedOUDNHash.keys().hasNext()) {
			targetOUDN = selectedOUDNHash.keys().next();
		}
		GroupMigrationListener listener = new GroupMigrationListener();
		listener.addMigrationParams(domainName, targetDomainName, loginId);	// new migration
		listener.setResourceBundle(rb);
		listener.setDomainName(domainName);
		// The listener's target domain is set to targetDomainName, which also goes into
		// addMigrationParams and the tab queries.
		listener.setTargetDomainName(targetDomainName);
		listener.setOuOption(ouOption);
		listener.setTargetOUDN(targetOUDN);
		listener.setConflictHandling(conflictHandling);
		Long migrationId = listener.getMigrationId();
		// The new id is registered with MigrationController before the previous migration's rows
		// are copied under it.
		MigrationController.getInstance().updateMigrationIdVsListener(migrationId,listener);
		// Both are filled by updateRetryObjectsFromMigrationId and returned to the client as
		// selectedGroupList and selectedGroupListTxt.
		JSONObject selectedGroupList = new JSONObject();
		StringBuffer selectedGroupListTxt = new StringBuffer();
		ADMigrationUtil.updateRetryObjectsFromMigrationId(migrationId, previousMigrationId, selectedGroupListTxt, selectedGroupList, domainName, ouOption, targetOUDN);
		int[] tabIds;
		// The tab order matches a new preview: 2, 1, 0 when members are copied, otherwise 1, 0.
		// pageNavigateData must hold an entry for each tab.
		if(copyGrpMembers && !admtMigration) {  //Copying of members will not happen in ADMigration
			tabIds = new int[] {2,1,0};
		}
		else {
			tabIds = new int[] {1,0};
		}
		JSONArray tabList = new JSONArray();
		JSONObject mappingList = new JSONObject();
		for (final int tab : tabIds) {
			int startIndex = ((JSONObject)pageNavigateData.get(tab)).getInt("startIndex");
			int numOfObjects = ((JSONObject)pageNavigateData.get(tab)).getInt("range");
			if(((JSONObject)pageNavigateData.get(tab)).has("isNavigate")) {
				boolean isNavigate = ((JSONObject)pageNavigateData.get(tab)).getBoolean("isNavigate");
				if(isNavigate){
					NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject)pageNavigateData.get(tab)).getInt("range"), loginId);
				}
			}
			int count = 0;
			if(tab==0) {
				JSONObject json = new JSONObject();
				count =  ADMigrationUtil.getConflictObjCount(migrationId, "");
				if(startIndex>count) {
					startIndex = (count/numOfObjects)*numOfObjects +1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex",startIndex);
				}
				// With no conflicts, tab 0 is sent as an empty object. This reply has no
				// search-specific branch and no resolvedConflictObjAbsent flag.
				if(count!=0) {
					JSONArray conflictList = ADMigrationUtil.getUnresolvedConflictedObjectsProp(startIndex,numOfObjects,migrationId,domainName,"",rb);	//In the first preview call it will fetch conflicted objects which do not have mapping. 
					int unresolvedConflicts = conflictList.length();
					// Same unresolved-first filling as in the preview: mapped conflicts fill only
					// the slots left after the unresolved rows.
					ADMigrationUtil.getConflictedObjectsProp(startIndex,(numOfObjects-unresolvedConflicts),migrationId,domainName,targetDomainName,"","",conflictList,rb);	//The if count(already mapped objects) is not satisfied it will fetch all conflicted objects which has mapped objects
					json.put("TabName","admp.mgmt.migration.conflict").put("TabId", "0");	//No I18N
					json.put("previewRowDatalist", conflictList);	//No I18N
				}
				tabList.put(0, json);
			}
			else if(tab==1) {
				count =  ADMigrationUtil.getSelectedObjectsCount(migrationId, "");
				if(startIndex>count) {
					startIndex = (count/numOfObjects)*numOfObjects +1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex",startIndex);
				}
				JSONArray resultList;
				if(count!=0) {
					resultList = ADMigrationUtil.getSelectedObjectProp(startIndex,numOfObjects,migrationId,domainName,targetDomainName,"","groupType",rb,(copyGrpMembers && !admtMigration));
				}
				else {
					resultList = new JSONArray();	
				}
				JSONObject json = new JSONObject();
				json.put("TabName","admp.mgmt.user_mgmt.cre_single_user.text_selected_groups").put("TabId", "1");	//No I18N
				json.put("previewRowDatalist",resultList);	//No I18N
				tabList.put(1, json);	
			}
			else if(tab==2) {
				count = ADMigrationUtil.getAssociatedObjectsCount(migrationId, "");
				if(startIndex>count) {
					startIndex = (count/numOfObjects)*numOfObjects +1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex",startIndex);
				}
				// Calls getAssociatedObjects rather than the preview's getAssociatedListsForGroup,
				// with empty search arguments.
				JSONArray associatedObjs = ADMigrationUtil.getAssociatedObjects(domainName,targetDomainName,"","",migrationId,startIndex, numOfObjects, mappingList, rb);
				JSONObject json = new JSONObject();
				json.put("TabName","admp.mgmt.migration.associatedmembers").put("TabId", "2");	//No I18N
				json.put("previewRowDatalist", associatedObjs);	//No I18N
				tabList.put(2, json);
			}
			((JSONObject)pageNavigateData.get(tab)).put("totalCount", count);	//No I18N
		}
		JSONObject out = new JSONObject();
		out.put("migrationId", migrationId);
		out.put("migTabList", tabList);
		out.put("pageNavigateData", pageNavigateData);
		out.put("selectedGroupList", selectedGroupList);
		out.put("selectedGroupListTxt", selectedGroupListTxt.toString());
		// The reply is serialised to a string here, while the other handlers pass the JSONObject
		// itself.
		ClientUtil.writeJSONResponse(response, out.toString());
	}

	public void startGroupMigration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(1937L))){
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);		//No I18N
			response.setContentType("application/json");	//No I18N
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		// Passes the whole request to MigrationController.migrateAdObjects and sends back the
		// migration id it returns.
		Long migrationId = MigrationController.getInstance().migrateAdObjects(request);
		JSONObject out = new JSONObject();
		out.put("migrationId", migrationId);
		ClientUtil.writeJSONResponse(response, out);
	}

	public void exportGroupMigration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(1937L))){
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);		//No I18N
			response.setContentType("application/json");	//No I18N
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		// The export attribute list is built from the result columns by
		// FcJSONUtility.JSONArrayToList using the properties key.
		ArrayList attributeList = (ArrayList)FcJSONUtility.JSONArrayToList(ADMigrationUtil.getMigrationResultColumns(true,false), "properties");

		// Writing the export is delegated to MigrationAction, with the group migration heading key
		// as its title.
		MigrationAction.getInstance().exportMigration(request, response, "admp.mgmt.sub_heading.group_migration", attributeList);
	}
}
