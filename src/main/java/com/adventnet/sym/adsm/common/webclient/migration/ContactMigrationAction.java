/*
 * Serves the web requests of a contact migration wizard between directory domains, and answers
 * each one with JSON written through ClientUtil. A details request lists the authorized source,
 * forest and cross-forest domains, the logon name formats and the license state. As a side effect
 * it refills the shared static list of attribute names parsed from those formats. The preview
 * request then either builds a ContactMigrationListener, registers it with MigrationController and
 * passes it that list, or reuses the listener found by migrationId, and pages the selected and
 * conflicting contacts. Later status, review, retry and export requests work from the same
 * migrationId, and most handlers check authorization first.
 */
package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.webclient.TemplateAction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactMigrationAction extends TemplateAction
{
	/**
	 * Lazily created single instance; volatile together with the synchronized getter hands every
	 * caller the same object.
	 */
	private static volatile ContactMigrationAction instance = null;
	/**
	 * Attribute names parsed from the logon name formats. It is shared by all sessions, refilled
	 * on each details request and read when a preview builds a new listener, so it stays null
	 * until a details request has run without failing.
	 */
	private static ArrayList<String> conflictLDAPAttributes = null;

	/**
	 * Synchronized as a whole, so two concurrent first calls cannot create two instances.
	 */
	public static synchronized ContactMigrationAction getInstance()
	{
		if(instance==null) {
			instance = new ContactMigrationAction();
		}
		return instance;
	}

	/*
	 * 	This function returns Logon Name Formats and its values for selecting a Logon format option in template.
	 */
	private static void getLogonFormatAndValues(AdventNetResourceBundle rb, ArrayList<Hashtable<String, ArrayList>> logonNameFormat, ArrayList<Hashtable<String, ArrayList>> logonNameFormatValues)
	{
		// Fills both caller-supplied lists with one Hashtable each, under the key "format":
		// localized display names for logonNameFormat and FORMAT_ID values for
		// logonNameFormatValues, both in row order, so index i in each list describes the same
		// format.
		ArrayList<String> formatDisplayList = new ArrayList<String>();
		ArrayList<Long> formatValueList = new ArrayList<Long>();
		ArrayList<String> valueList = new ArrayList<String>();
		try {
			// Four conditions on ADSMFormats are joined with and, so a row is returned only if it
			// meets all of them.
			Criteria criteria = new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), Long.valueOf(-2L), 5);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_VALUE"), "*%samAccountName%*", 3));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_VALUE"), "*%logonName%*", 3));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), (new Long[] {9L, 10L}), 9));
			DataObject dataobject = CommonUtil.getPersistence().get("ADSMFormats", criteria);
			Iterator itr = dataobject.getRows("ADSMFormats");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				// FORMAT_DISPLAY_NAME is used as a resource key, so the client sees the text for
				// the request's locale.
				formatDisplayList.add(rb.getString( (String)row.get("FORMAT_DISPLAY_NAME") ));
				Long formatId = (Long)row.get("FORMAT_ID");
				formatValueList.add(formatId);
				valueList.add((String)row.get("FORMAT_VALUE"));
			}

			Hashtable<String, ArrayList> formatListTable = new Hashtable<String, ArrayList>();
			// ArrayList.clone gives a shallow copy, so the tables hold their own lists rather than
			// the locals.
			ArrayList formatList = (ArrayList)formatDisplayList.clone();
			formatListTable.put("format",formatList);
			logonNameFormat.add(formatListTable);

			formatListTable = new Hashtable<String, ArrayList>();
			formatList = (ArrayList)formatValueList.clone();
			formatListTable.put("format",formatList);
			logonNameFormatValues.add(formatListTable);
			// A new list replaces the old one before parsing, so names from earlier calls do not
			// linger; if the query throws first, the previous list, or null, is kept.
			conflictLDAPAttributes  = new ArrayList<String>();
			for (String s : valueList) {
				// The non-greedy pattern matches from one percent sign to the next:
				// "%givenName%.%sn%" yields "%givenName%" and "%sn%", while in "%a%b%c%" the b is
				// skipped because its percent signs belong to the neighbouring matches.
				Pattern p = Pattern.compile("%.*?%");
				Matcher m = p.matcher(s);
				while (m.find()) {
					// Drops the leading and trailing percent signs, so "%sn%" becomes "sn".
					String ldapName = (String) m.group().subSequence(1, m.group().length() - 1);
					// Keeps each name once, even when several formats use it.
					if (!conflictLDAPAttributes.contains(ldapName)) {
						conflictLDAPAttributes.add(ldapName);
					}
				}
			}
		}
		catch (Exception e) {
			// Errors are only printed; the caller still receives whatever had been added to its
			// lists.
			e.printStackTrace();
		}
	}

	/*
	 * 	This function return the Domain details for contact migration.
	 */
	public void getContactMigrateDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Built up inside the try block and written after it, so when an exception occurs the
		// client still gets the fields set so far.
		JSONObject responseObj = new JSONObject();
		try 
		{
			HttpSession session = request.getSession();
			// The login id stored in the session is needed for the cross-forest domain lookup
			// below.
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			// Every authorization check in this class uses this same permission id.
			if(!ClientAuthorizationUtil.isAuthorized(request, 1938L)) 
			{
				responseObj.put("isAuthorized", false);
			} 
			else 
			{
				responseObj.put("isAuthorized", true);
				ArrayList<String> authorizedDomainList = DomainUtil.getAuthorizedDomainList(request, 1938L);
				if (!authorizedDomainList.isEmpty())
				{
					responseObj.put("domains", FcJSONUtility.listToJSONArray(authorizedDomainList));
					// The first authorized domain is treated as the current one, and the forest
					// and trust lists are computed relative to it.
					String domainName = authorizedDomainList.get(0); // for current domain
					ArrayList<String> forestDomains = DomainHandler.getForestDomains(domainName);
					// Example: authorized [A,B,C,D], forest of A [A,B,X], cross-forest [B,C,Y];
					// forest becomes [A,B], trusted becomes [B,C] and then [C] after the next two
					// steps, and forest ends as [B].
					forestDomains.retainAll(authorizedDomainList);
					ArrayList<String> trustedDomains = DomainUtil.getDomainListByScope("cross-forest", domainName, loginId, authorizedDomainList, null, false);
					trustedDomains.retainAll(authorizedDomainList);
					// Runs while forestDomains still holds the current domain, so the current
					// domain is also kept out of the trusted list.
					trustedDomains.removeAll(forestDomains);

					forestDomains.remove(domainName); // Remove current Domain name
					responseObj.put("forestDomains", FcJSONUtility.listToJSONArray(forestDomains));
					responseObj.put("trustedDomains", FcJSONUtility.listToJSONArray(trustedDomains));
				}
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				ArrayList<Hashtable<String, ArrayList>> logonNameFormat = new ArrayList<Hashtable<String, ArrayList>>();
				ArrayList<Hashtable<String, ArrayList>> logonNameFormatValues = new ArrayList<Hashtable<String, ArrayList>>();
				// Besides filling the two lists, this refills the shared conflictLDAPAttributes
				// that a later preview passes to its listener.
				getLogonFormatAndValues(rb, logonNameFormat, logonNameFormatValues);
				responseObj.put("logonNameFormats", logonNameFormat);
				responseObj.put("logonNameFormatValues", logonNameFormatValues);
				boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("ADMigration");
				String licenseErrorMessage = LicenseMgr.getInstance().getlicenseMessage("ADMigration", rb);
				boolean isDemo  = CommonUtil.isDemo();
				// In demo mode only the message is replaced; isLicensed keeps the value from the
				// license check.
				if(isDemo){
					licenseErrorMessage = rb.getString("admp.common.alert.this_option_disable_online_demo");
				}
				responseObj.put("isLicensed", isLicensed);
				responseObj.put("licenseErrorMessage", licenseErrorMessage);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}
	/*
	 * 	This function is called when Migrate button is pressed.
	 * It starts migration for Selected contacts.
	 */
	public void startContactMigration(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		if(!ClientAuthorizationUtil.isAuthorized(request, 1938L)) {
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		// MigrationController reads the request itself; the id it returns is what the status,
		// review and export requests send back.
		Long migrationId = MigrationController.getInstance().migrateAdObjects(request);
		JSONObject out = new JSONObject();
		out.put("migrationId", migrationId);
		ClientUtil.writeJSONResponse(response, out);
	}
	/*
	 *	This function returns the pageNavigation details and DisplayRow details for previewing the migration status
	 */
	public void getContactMigrationPreviewLayout(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject out = new JSONObject();

		// Both tabs below share this column array and the same navigation config object; index 0
		// is the conflicts tab and index 1 the selected contacts tab.
		JSONArray displayColumns = ContactMigrationListener.getContactMigrationDisplayColumns();
		JSONObject pgNav = ReportClientUtil.getDefaultNavigationConfig(loginId);
		JSONArray pgNavList = new JSONArray();
		JSONObject column = displayColumns.getJSONObject(0);
		// The first display column is given as the default sort column.
		String columnName = column.getString("ATTRIB_COLUMN_NAME");
		JSONArray tabList = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("TabName", "admp.mgmt.migration.conflict").put("TabId", "0").put("previewcolumns", displayColumns);
		tabList.put(0,json);
		// The same pgNav object sits at both indices, so both tabs start from identical paging
		// settings.
		pgNavList.put(0, pgNav);
		json = new JSONObject();
		json.put("TabName", "admp.reports.user_reports.common.reportinputtxt.selected_contacts").put("TabId", "1").put("previewcolumns", displayColumns);
		tabList.put(1,json);
		pgNavList.put(1,pgNav);
		out.put("sortAttribColumn", columnName);
		out.put("sortingOrder", true);
		out.put("pageNavigation", pgNavList);
		out.put("migTabList", tabList);
		ClientUtil.writeJSONResponse(response, out);
	}
	/*
	 *	This function get the preview status based on the pagination data.
	 */
	public void getContactMigrationPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if(!ClientAuthorizationUtil.isAuthorized(request, 1938L)) {
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		HttpSession session = request.getSession();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject out = new JSONObject();
		// Both request parameters must hold JSON object text; if either is absent or malformed,
		// parsing throws and no response is written here.
		JSONObject params = new JSONObject(request.getParameter("params"));
		JSONObject options = new JSONObject(request.getParameter("options"));
		String domainName = params.getString("domainName");
		String targetDomainName = params.getString("targetDomainName");
		// Doubles every backslash in the search text, for example a\b becomes a\\b, before it is
		// passed to the count and lookup calls.
		String searchText = params.optString("searchText").replaceAll("\\\\", "\\\\\\\\");
		JSONArray contactGuidList = params.getJSONArray("migSelectedGuidList");
		JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");
		int tabId = params.getInt("currentTabId");
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		JSONObject conflictHandling = options.getJSONObject("conflictHandling");
		String ouOption = options.getString("ouOption");
		String targetOUDN = "";
		// By default only the tab the user is currently on is recomputed.
		int[] tabIds = {tabId};
		// Only the first key of selectedOUDNHash is used as the target OU DN; an empty hash leaves
		// it as an empty string.
		if(selectedOUDNHash.keys().hasNext()){
			targetOUDN  = selectedOUDNHash.keys().next();
		}
		Long migrationId =-1L;

		// No migrationId means this is the first preview, and the -1 marker selects the creation
		// branch below.
		if(request.getParameter("migrationId")!=null){
			migrationId = Long.parseLong(request.getParameter("migrationId")); // migration Id
		}

		ContactMigrationListener listener = new ContactMigrationListener();
		if(!migrationId.equals(-1L)){
			// Reuses the listener registered by an earlier preview, so its contacts and options
			// are not rebuilt from this request.
			listener = (ContactMigrationListener) MigrationController.getInstance().getListener(migrationId);
		}
		else
		{
			listener.setResourceBundle(rb);
			listener.addMigrationParams(domainName, targetDomainName, loginId);
			listener.setResourceBundle(rb);
			listener.setDomainName(domainName);
			listener.setTargetDomainName(targetDomainName);
			listener.setTargetOUDN(targetOUDN);	
			listener.setOuOption(ouOption);
			listener.setConflictHandling(conflictHandling);
			// Passes the shared attribute list from the last details request together with the
			// selected GUIDs.
			listener.setContactFromGUIDLists(contactGuidList,conflictLDAPAttributes); // Selected contacts

			migrationId = listener.getMigrationId();	// returns the migrationId of the new listener
			// Registered before paging, so later status and review calls can find the listener by
			// this id.
			MigrationController.getInstance().updateMigrationIdVsListener(migrationId, listener);
			// A new migration fills both tabs, with selected contacts first and conflicts second.
			tabIds =  new int[]{1,0};
		}
		JSONArray tabList = new JSONArray();
		// Each tab reads and updates its own entry in pageNavigateData, indexed by the tab id.
		for(int tab:tabIds) {				// returns Preview status data

			int startIndex = ((JSONObject)pageNavigateData.get(tab)).getInt("startIndex");
			int numOfObjects = ((JSONObject)pageNavigateData.get(tab)).getInt("range");
			if(((JSONObject)pageNavigateData.get(tab)).has("isNavigate"))
			{
				boolean isNavigate = ((JSONObject)pageNavigateData.get(tab)).getBoolean("isNavigate");
				if(isNavigate) 
				{
					// Stores the page size as the user's default range for ReportResult.
					NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject)pageNavigateData.get(0)).getInt("range"), loginId);
				}
			}
			int count = 0;
			if(tab==0)
			{
				JSONObject json = new JSONObject();
				count = listener.getObjCount(searchText,true);
				if(startIndex > count) {
					// Moves to the start of the last page: with count 45, range 20 and startIndex
					// 61, this gives (45/20)*20+1 = 41; with count 0 it gives 1.
					startIndex = ((count / numOfObjects) * numOfObjects) + 1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex", startIndex);
				}
				JSONArray conflictList = null;
				if( count != 0 )
				{
					// Unresolved conflicts come first; the resolved ones fill only the remaining
					// slots of the same page.
					conflictList = ADMigrationUtil.getUnresolvedConflictedObjectsProp(startIndex,numOfObjects,migrationId, domainName, searchText, rb);  //Returns unresolved Conflict list
					int unresolvedConflicts = conflictList.length();
					// Appends to conflictList in place; for example, with range 20 and 7
					// unresolved it asks for up to 13 resolved rows.
					ADMigrationUtil.getConflictedObjectsProp(startIndex, (numOfObjects - unresolvedConflicts), migrationId,domainName, targetDomainName, "",searchText,conflictList,rb); //returns resolved Conflict list
					// True when the previous call added no rows, meaning this page holds no
					// resolved conflicts.
					out.put("resolvedConflictObjAbsent", (conflictList.length() - unresolvedConflicts) <= 0);
				}
				else if(searchText != null && !searchText.isEmpty()){
				 conflictList = new JSONArray();
				}
				if(conflictList != null){
					json.put("TabName", "admp.mgmt.migration.conflict").put("TabId", "0");
					json.put("previewRowDatalist", conflictList);					
				}
				// With no conflicts and no search text, slot 0 holds an object without TabName or
				// rows.
				tabList.put(0, json);
			}
			else if(tab==1)
			{
				count = listener.getObjCount(searchText,false);
				if(startIndex > count) {
					// Same clamp as for the conflicts tab, applied to the selected-contacts count.
					startIndex = ((count / numOfObjects) * numOfObjects) + 1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex", startIndex);
				}
				JSONArray resultList;
				if(count !=0) {
					resultList = listener.geObjectsProp(startIndex,numOfObjects,searchText);
				}
				else {
					resultList = new JSONArray();
				}
				JSONObject json = new JSONObject();
				json.put("TabName", "admp.reports.user_reports.common.reportinputtxt.selected_contacts").put("TabId", "1");
				json.put("previewRowDatalist", resultList);
				// With tabs in order {1,0}, putting index 1 into an empty JSONArray pads index 0
				// with null until the conflicts tab replaces it.
				tabList.put(1, json);
			}
			// out holds a reference to pageNavigateData, so the totalCount written after these
			// lines still appears in the response.
			out.put("migrationId", migrationId);
			out.put("pageNavigateData", pageNavigateData);
			out.put("migTabList", tabList);
			((JSONObject)pageNavigateData.get(tab)).put("totalCount", count);
		}
		ClientUtil.writeJSONResponse(response, out);
	}
	/*
	 *	This function returns the status (completed / processing)
	 *	for the given migrationId
	 */
	public void getContactMigrationUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if(!ClientAuthorizationUtil.isAuthorized(request, 1938L)) {
			ClientUtil.writeAsUnauthorizedRequest(response);
			return;
		}
		Locale locale = request.getLocale();
		ResourceBundleMgr.getInstance().getBundle(locale);
		// Throws if migrationId is missing or not a number.
		Long migrationId = Long.valueOf(request.getParameter("migrationId"));
		ContactMigrationListener listener = (ContactMigrationListener) MigrationController.getInstance().getListener(migrationId);
		JSONObject dynamicDetails = new JSONObject();
		// An unknown id, such as one never registered, gets an empty object without isCompleted.
		if(listener == null) {
			ClientUtil.writeJSONResponse(response, dynamicDetails);
			return;
		}
		// Reads the listener's public fields directly, so each poll returns the progress at that
		// moment and converts the whole statusRowList again.
		dynamicDetails.put("isCompleted", listener.isCompleted);
		dynamicDetails.put("rowData", FcJSONUtility.listToJSONArray(listener.statusRowList)); 
		ClientUtil.writeJSONResponse(response, dynamicDetails);
	}
	/*
	 * 	This function return the Result layout for migration
	 */
	public void getContactMigrationResultLayout(HttpServletRequest request, HttpServletResponse response) throws Exception{

		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// This is the same column call the export uses, so the shown columns match the exported
		// ones.
		JSONArray displayColumns = ADMigrationUtil.getMigrationResultColumns(false,false);
		JSONArray filtersList =ADMigrationUtil.getOutputFilter(rb,false);
		JSONArray pgNavList = new JSONArray();
		pgNavList.put(0, ReportClientUtil.getDefaultNavigationConfig(loginId));
		JSONObject out = new JSONObject();
		out.put("columns", displayColumns);
		out.put("pageNavigation", pgNavList);
		JSONObject column = displayColumns.getJSONObject(0);
		String columnName = column.getString("ATTRIB_COLUMN_NAME");
		// As in the other layouts, the first column is the default sort column.
		out.put("sortAttribColumn", columnName);
		out.put("filtersList",filtersList);
		out.put("sortingOrder", true);
		ClientUtil.writeJSONResponse(response, out);
	}	

	/*
	 * 	This function return the Review Layout for the selected contacts
	 */
	public void getContactMigrationReviewLayout(HttpServletRequest request, HttpServletResponse response) throws Exception{

		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

		JSONArray reviewColumns = ContactMigrationListener.getContactMigrationReviewColumns();
		JSONObject out = new JSONObject();
		JSONArray pgNavList = new JSONArray();
		pgNavList.put(0, ReportClientUtil.getDefaultNavigationConfig(loginId));
		out.put("reviewColumns", reviewColumns);
		out.put("pageNavigation", pgNavList);
		ClientUtil.writeJSONResponse(response, out);
	}

	/*
	 * 	This function return the Review details for the selected contacts
	 */
	public void getContactMigrationReview(HttpServletRequest request, HttpServletResponse response) throws Exception{

		if(!ClientAuthorizationUtil.isAuthorized(request, 1938L)) 
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONArray reviewColumns = ContactMigrationListener.getContactMigrationReviewColumns();
		JSONObject params = new JSONObject(request.getParameter("params"));
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		JSONArray contactMigSelectedGuidList = params.getJSONArray("migSelectedGuidList");
		String migId = request.getParameter("migrationId");
		// Unboxed to a long; a missing or non-numeric id throws here.
		long migrationId = Long.valueOf(migId);

		int startIndex = ((JSONObject)pageNavigateData.get(0)).getInt("startIndex");
		int numOfObjects = ((JSONObject)pageNavigateData.get(0)).getInt("range");

		// An empty column name is used when the client sends no sort column.
		String sortAttribColumn = params.has("sortAttribColumn")? params.getString("sortAttribColumn"): "";
		boolean sortingOrder = params.optBoolean("sortingOrder", true);
		String searchText = params.optString("searchText").replaceAll("\\\\", "\\\\\\\\");	

		// The submitted GUID list is skipped only for the first page of a search; paging, or an
		// empty search, sends it to updateReviewObjects first.
		if(startIndex!=1 || searchText.isEmpty()){

			ADMigrationUtil.updateReviewObjects(contactMigSelectedGuidList, migrationId);
		}	
		// The count honours the search text; totalCount is recorded before startIndex is clamped.
		int count = ADMigrationUtil.getReviewCount(migrationId,searchText); 
		((JSONObject)pageNavigateData.get(0)).put("totalCount", count);

		if(startIndex > count) {
			// Clamps to the last page as in the preview: count 45 with range 20 gives 41, and
			// count 0 gives 1.
			startIndex = ((count / numOfObjects) * numOfObjects) + 1;
			((JSONObject)pageNavigateData.get(0)).put("startIndex", startIndex);
		}

		boolean isNavigate = false;
		if(((JSONObject)pageNavigateData.get(0)).has("isNavigate")) {
			isNavigate = ((JSONObject)pageNavigateData.get(0)).getBoolean("isNavigate");
		}

		if (isNavigate) {
			// Saves the chosen page size as the user's default range for ReportResult.
			NavigateRangeUtil.setDefaultRange("ReportResult",((JSONObject)pageNavigateData.get(0)).getInt("range"), loginId);
		}

		JSONArray resultList;
		if(count!=0) {
			resultList = ADMigrationUtil.getReviewProp(startIndex, numOfObjects,migrationId, searchText, sortAttribColumn, sortingOrder);
		}
		else {
			resultList = new JSONArray();
		}

		JSONObject out = new JSONObject();
		out.put("resultList", resultList);
		out.put("pageNavigateData", pageNavigateData);
		out.put("reviewColumns", reviewColumns);
		ClientUtil.writeJSONResponse(response, out);
	}	

	/*
	 * This function is called when Retry button is pressed.
	 * It retries the migration with existing options present in the UI.
	 */
	public void retryFailedContactMigration(HttpServletRequest request, HttpServletResponse response){
		// The whole body is guarded, so any failure is only printed and no response is written.
		try {
			if (!ClientAuthorizationUtil.isAuthorized(request, 1938L)) {
				JSONObject responseObj = new JSONObject();
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject params = new JSONObject(request.getParameter("params"));
			JSONObject options = new JSONObject(request.getParameter("options"));
			JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
			// The earlier migration's id is required; its objects are the source for this retry.
			long previousMigrationId = params.getLong("previousMigrationId");
			String domainName = params.getString("domainName");
			String targetDomainName = params.getString("targetDomainName");
			String ouOption = options.getString("ouOption");
			JSONObject conflictHandling = options.getJSONObject("conflictHandling");
			JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");

			String targetOUDN = "";
			if (selectedOUDNHash.keys().hasNext()) {
				targetOUDN = selectedOUDNHash.keys().next();
			}
			// Unlike the preview, this listener gets neither a GUID list nor the shared attribute
			// list; its contacts are copied from the previous migration below.
			ContactMigrationListener listener = new ContactMigrationListener();
			listener.addMigrationParams(domainName, targetDomainName, loginId);
			listener.setResourceBundle(rb);
			listener.setDomainName(domainName);
			listener.setTargetDomainName(targetDomainName);
			listener.setOuOption(ouOption);
			listener.setTargetOUDN(targetOUDN);
			listener.setConflictHandling(conflictHandling);
			Long migrationId = listener.getMigrationId();
			// Registered before the copy and paging, so the new id can be polled and reviewed like
			// a normal preview.
			MigrationController.getInstance().updateMigrationIdVsListener(migrationId, listener);

			JSONObject selectedContactsList = new JSONObject();
			StringBuffer selectedContactListTxt = new StringBuffer();

			// get the previousMigrationId as input and returns list of selected contacts which is used for migration.
			ADMigrationUtil.updateRetryObjectsFromMigrationId(migrationId,previousMigrationId,selectedContactListTxt,selectedContactsList,domainName,ouOption,targetOUDN);

			// Both tabs are always computed, selected contacts first, and an empty search is used
			// throughout.
			int[] tabIds = { 1, 0 };
			JSONArray tabList = new JSONArray();
			JSONObject json = new JSONObject();
			JSONObject out = new JSONObject();
			for (int tab : tabIds) {
				int startIndex = ((JSONObject) pageNavigateData.get(tab)).getInt("startIndex");
				int numOfObjects = ((JSONObject) pageNavigateData.get(tab)).getInt("range");
				if (((JSONObject) pageNavigateData.get(tab)).has("isNavigate")) {
					boolean isNavigate = ((JSONObject) pageNavigateData.get(tab)).getBoolean("isNavigate");
					if (isNavigate) {
						NavigateRangeUtil.setDefaultRange("ReportResult",((JSONObject) pageNavigateData.get(tab)).getInt("range"), loginId);
					}
				}
				int count = 0;
				if (tab == 0) {
					json = new JSONObject();
					count = listener.getObjCount("", true);
					if (startIndex > count) {
						// Clamps to the last page: count 45 with range 20 gives 41.
						startIndex = ((count / numOfObjects) * numOfObjects) + 1;
						((JSONObject) pageNavigateData.get(tab)).put("startIndex", startIndex);
					}
					JSONArray conflictList = null;
					if (count != 0) {
						// As in the preview, unresolved conflicts fill the page first, and
						// resolved ones take the slots that remain.
						conflictList = ADMigrationUtil.getUnresolvedConflictedObjectsProp(startIndex, numOfObjects, migrationId, domainName, "", rb); // Returns unresolved Conflict list
						int unresolvedConflicts = conflictList.length();
						ADMigrationUtil.getConflictedObjectsProp(startIndex, (numOfObjects - unresolvedConflicts), migrationId, domainName, targetDomainName, "", "", conflictList, rb); // returns resolved Conflict list
						out.put("resolvedConflictObjAbsent", (conflictList.length() - unresolvedConflicts) <= 0);
					}
					if (conflictList != null) {
						json.put("TabName", "admp.mgmt.migration.conflict").put("TabId", "0");
						json.put("previewRowDatalist", conflictList);
					}
					tabList.put(0, json);
				} else {
					count = listener.getObjCount("", false);
					if (startIndex > count) {
						startIndex = ((count / numOfObjects) * numOfObjects) + 1;
						((JSONObject) pageNavigateData.get(tab)).put("startIndex", startIndex);
					}
					JSONArray resultList;
					if (count != 0) {
						resultList = listener.geObjectsProp(startIndex, numOfObjects, "");
					} else {
						resultList = new JSONArray();
					}
					json = new JSONObject();
					json.put("TabName", "admp.reports.user_reports.common.reportinputtxt.selected_contacts").put("TabId", "1");
					json.put("previewRowDatalist", resultList);
					// Here tab is always 1, so index 0 is padded with null until the conflicts tab
					// fills it.
					tabList.put(tab, json);
				}
				((JSONObject) pageNavigateData.get(tab)).put("totalCount", count);
			}
			out.put("migrationId", migrationId);
			out.put("pageNavigateData", pageNavigateData);
			out.put("migTabList", tabList);
			// Both objects were filled by updateRetryObjectsFromMigrationId through the arguments
			// passed to it.
			out.put("selectedContactList", selectedContactsList);
			out.put("selectedContactListTxt", selectedContactListTxt);
			ClientUtil.writeJSONResponse(response, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 *	This function exports the contacts migration result.
	 */
	public void exportContactMigration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		if(!ClientAuthorizationUtil.isAuthorized(request, 1938L)) {
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		// Collects the "properties" value of each result column, so the export uses the same
		// columns as the result layout.
		ArrayList attributeList = (ArrayList)FcJSONUtility.JSONArrayToList(ADMigrationUtil.getMigrationResultColumns(false,false), "properties");
		// Delegates to the shared migration export, with this page's heading key as the title key.
		MigrationAction.getInstance().exportMigration(request,response,"admp.mgmt.sub_heading.contact_migration",attributeList);
	}

}
