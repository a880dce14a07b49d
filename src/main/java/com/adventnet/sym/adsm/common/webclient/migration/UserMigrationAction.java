/*
 * Serves the web side of the user migration wizard: most methods read the session login id and
 * request parameters, call ADMigrationUtil, UserMigrationListener or MigrationController, and
 * write one JSON object to the response. getUserMigrateDetails fills the shared
 * conflictLDAPAttributes list, which getUserMigrationPreview later hands to a new listener. A
 * preview call without a migration id creates a listener, registers it with MigrationController
 * under a new id and renders every tab. Later preview, review and start calls reuse that id.
 * retryFailedMigration starts a new id seeded from an earlier one, and export delegates the file
 * output to MigrationAction.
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
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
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

public class UserMigrationAction
{
	/**
	 * Created lazily by getInstance; volatile so a thread reading it sees the fully assigned
	 * reference.
	 */
	private static volatile UserMigrationAction instance=null;
	/**
	 * One list shared by every request and session. getInstance sets it to an empty list, and each
	 * getUserMigrateDetails call replaces it with the list returned by ADMigrationUtil.
	 */
	private static ArrayList<String> conflictLDAPAttributes;
	
	/**
	 * Synchronized, so two first calls cannot both create an instance. The conflict list is
	 * created in the same step, so it is non-null once the instance exists.
	 */
	public static synchronized UserMigrationAction getInstance()
	{
		if(instance == null)
		{
			instance = new UserMigrationAction();
			conflictLDAPAttributes = new ArrayList<String>();
		}
		
		return instance;
	}
	
/**
 * Builds the first wizard page: the authorized, forest and trusted domain lists, the logon name
 * formats, and the license state. Any exception is only printed, and the JSON written at the end
 * then holds whatever keys were set before the failure.
 */
public void getUserMigrateDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();

		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			// An unauthorized caller gets only isAuthorized false. No domain, format or license
			// data is added.
			if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(1934L)))
			{
				responseObj.put("isAuthorized", false);
			}

			else
			{
				responseObj.put("isAuthorized", true);

				ArrayList<String> authorizedDomainList = DomainUtil.getAuthorizedDomainList(request, 1934L);

				// With no authorized domain, the domains, forestDomains and trustedDomains keys
				// are left out of the response.
				if (!authorizedDomainList.isEmpty())
				{
					responseObj.put("domains", FcJSONUtility.listToJSONArray(authorizedDomainList));
					
					// The first authorized domain is the reference. Example: authorized [a, b.a,
					// x], forest of a [a, b.a, c.a] gives forest [a, b.a]. Cross-forest [x, b.a,
					// y] gives trusted [x, b.a], then [x] after removing forest members. Finally
					// forest becomes [b.a]. Because trusted removes the forest list before a is
					// dropped from it, a never appears in either list.
					String domainName = authorizedDomainList.get(0);
					ArrayList<String> forestDomains = DomainHandler.getForestDomains(domainName);
					forestDomains.retainAll(authorizedDomainList);
					ArrayList<String> trustedDomains = DomainUtil.getDomainListByScope("cross-forest", domainName, loginId, authorizedDomainList, null, false);
					trustedDomains.retainAll(authorizedDomainList);
					trustedDomains.removeAll(forestDomains);
					forestDomains.remove(domainName);
					responseObj.put("forestDomains", FcJSONUtility.listToJSONArray(forestDomains));
					responseObj.put("trustedDomains", FcJSONUtility.listToJSONArray(trustedDomains));
					
				}

				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				ArrayList<Hashtable<String, ArrayList>> logonNameFormat = new ArrayList<Hashtable<String,ArrayList>>();
				ArrayList<Hashtable<String, ArrayList>> logonNameFormatValues = new ArrayList<Hashtable<String,ArrayList>>();
				// The two lists are passed empty and filled by the call. Its return value replaces
				// the shared conflict list used by later preview requests.
				conflictLDAPAttributes = ADMigrationUtil.getLogonFormatAndValues(FcExecuteActionConstants.userCreationTemplateCategoryId, rb, logonNameFormat, logonNameFormatValues);
				responseObj.put("logonNameFormats", logonNameFormat);
				responseObj.put("logonNameFormatValues", logonNameFormatValues);
				
				boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("ADMigration");
				String licenseErrorMessage = LicenseMgr.getInstance().getlicenseMessage("ADMigration", rb);
				boolean isDemo = CommonUtil.isDemo();

				// The demo message replaces the license message, but isLicensed still reports the
				// real module license state.
				if(isDemo)
				{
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
	
	/**
	 * Describes the preview tabs for the client. Each tab's position in migTabList and
	 * pageNavigation equals its TabId, and getUserMigrationPreview later indexes pageNavigateData
	 * by that id. The same navigation object is placed at every index.
	 */
	public void getUserMigrationPreviewLayout(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HttpSession session = request.getSession();
		Long loginId  = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONArray displayColumns =ADMigrationUtil.getUserMigrationPreviewColumns(true);
		boolean migrateAssociated = request.getParameter("migrateAssociated") != null && Boolean.parseBoolean(request.getParameter("migrateAssociated"));
		boolean admtMigration = Boolean.parseBoolean(request.getParameter("admtMigration"));
				
		JSONObject out = new JSONObject();
		JSONArray pgNavList = new JSONArray();
		JSONObject pgNav = ReportClientUtil.getDefaultNavigationConfig(loginId);
		pgNavList.put(0, pgNav);
		// The first preview column becomes the default sort column. An empty column array makes
		// getJSONObject throw.
		JSONObject column = displayColumns.getJSONObject(0);
		String	columnName = column.getString("ATTRIB_COLUMN_NAME");
		out.put("sortAttribColumn", columnName);
		out.put("sortingOrder", true);
		
		JSONArray tabList = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("TabName", "admp.mgmt.migration.conflict").put("TabId","0").put("previewcolumns", displayColumns);
		tabList.put(0,json);
		json = new JSONObject();
		json.put("TabName", "admp.reports.user_reports.common.reportinputtxt.selected_users").put("TabId","1").put("previewcolumns", displayColumns);
		tabList.put(1,json);
	
		
		pgNavList.put(1, pgNav);
		// Tab 2 is added only with migrateAssociated true and admtMigration false, which is the
		// same test the preview uses to choose its tab ids.
		if (migrateAssociated && !admtMigration)							//ADMigrationTool client does not get the associated members tab
		{
			json = new JSONObject();
			json.put("TabName", "admp.mgmt.migration.associatedmembers").put("TabId","2").put("previewcolumns", ADMigrationUtil.getUserMigrationPreviewColumns(false));
			tabList.put(2,json);
			
			pgNavList.put(2, pgNav);
		}
		
		out.put("pageNavigation", pgNavList);
		out.put("migTabList", tabList);
		ClientUtil.writeJSONResponse(response, out);
	}
	
	
	/**
	 * Returns one page of rows for one or more preview tabs. With no usable migrationId, it first
	 * creates and registers a listener, loads the selected users and, if asked, their associated
	 * objects, then renders every tab. With an existing id, only currentTabId is rendered.
	 * pageNavigateData entries are updated in place and echoed back.
	 */
	public void getUserMigrationPreview(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(1934L)))
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		HttpSession session = request.getSession();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId  = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject params = new JSONObject(request.getParameter("params"));
		String domainName = params.getString("domainName");
		
		JSONObject options = new JSONObject(request.getParameter("options"));		
		
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		JSONArray userGuidList = params.getJSONArray("migPreviewGuidList");
		// Entries starting with "s-" in any case are treated as SIDs and replaced in place by the
		// GUID looked up in the source domain. Other entries are kept as given.
		for(int i=0;i<userGuidList.length();i++)
		{
			if(userGuidList.get(i).toString().toLowerCase().startsWith("s-"))
			{
				userGuidList.put(i, SidTableUtil.getGUIDFromSID((String)userGuidList.get(i), domainName));		
			}
		}
		
		int tabId = params.getInt("currentTabId");
		String migId = request.getParameter("migrationId");
		JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");
		// The target OU is the first key of selectedOUDNHash, or empty when it has no keys. With
		// several keys, the one taken depends on the object's key iteration.
		String targetOUDN = "";
		if(selectedOUDNHash.keys().hasNext())
			targetOUDN = selectedOUDNHash.keys().next();
		String targetDomainName = params.getString("targetDomainName");
		// optString gives an empty string for a missing key, so searchText is never null. The
		// regex turns each backslash into two, so a\b becomes a\\b.
		String searchText = params.optString("searchText").replaceAll("\\\\", "\\\\\\\\");	//No I18N

		boolean migrateAssociated = options.optBoolean("migrateAssociated");
		boolean admtMigration = options.optBoolean("admtMigration");
		String upnSuffix = options.getString("upnSuffix");
		String ouOption = options.getString("ouOption");
		JSONObject conflictHandling = options.getJSONObject("conflictHandling");
		
		// Default case: only the tab the client is on is rendered.
		int []tabIds = {tabId};
		UserMigrationListener listener = new UserMigrationListener();
		listener.setResourceBundle(rb);
		listener.setDomainName(domainName);
		listener.setTargetDomainName(targetDomainName);
		listener.setOuOption(ouOption);
		listener.setTargetOUDN(targetOUDN);
		Long migrationId;
		// A missing id or the literal string undefined from the client starts a new migration. The
		// listener is registered with the controller under its id before users are loaded into it.
		if(migId == null || migId.equals("undefined"))
		{
			listener.addMigrationParams(domainName, targetDomainName, loginId);
			listener.setConflictHandling(conflictHandling);
			listener.setUpnSuffix(upnSuffix);
			migrationId = listener.getMigrationId();
			MigrationController.getInstance().updateMigrationIdVsListener(migrationId, listener);
			// Uses the conflict attribute list stored by the latest getUserMigrateDetails call
			// from any session.
			listener.setUsersFromGuidList(userGuidList,conflictLDAPAttributes,upnSuffix);
			if (migrateAssociated && !admtMigration)
			{
				listener.getAssociatedObjectsFromAD(userGuidList, domainName, loginId);
				// A new migration renders every tab, so the client gets rows and totalCount for
				// each at once. The associated tab comes first when it exists.
				tabIds = new int[] {2,1,0};
			}
			else
			{
				tabIds = new int[] {1,0};
			}
		}
		else
		{
			// A non-numeric id makes Long.valueOf throw NumberFormatException.
			migrationId = Long.valueOf(migId);
		}		
		
		JSONArray tabList = new JSONArray();
		JSONObject mappingList = new JSONObject();
		JSONObject out = new JSONObject();
		for(int tab : tabIds)
		{
			
			
			
			// pageNavigateData is indexed by tab id, so the client must send an entry at each
			// index in tabIds. For a new migration with associated objects, that means indexes 0
			// to 2.
			int startIndex = ((JSONObject)pageNavigateData.get(tab)).getInt("startIndex");
			int numOfObjects = ((JSONObject)pageNavigateData.get(tab)).getInt("range");
				
			// When isNavigate is true, the page size is saved as the login's default range for
			// ReportResult.
			if(((JSONObject)pageNavigateData.get(tab)).has("isNavigate"))	
			{
				boolean isNavigate = ((JSONObject)pageNavigateData.get(tab)).getBoolean("isNavigate");
				if(isNavigate)
				NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject)pageNavigateData.get(tab)).getInt("range"), loginId);		
			}
			
			int count = 0;
			if(tab == 0) //Conflict Tab
			{
				JSONObject json = new JSONObject();
				count = ADMigrationUtil.getConflictObjCount(migrationId, searchText);
				if(startIndex > count)
				{
					// A start past the end moves to the last page; indexes are 1-based. Example:
					// count 45, range 20, start 61 gives 45/20 = 2, so start 41. With count 0 the
					// start becomes 1. A range of 0 reaching this line throws ArithmeticException.
					startIndex = (count/numOfObjects) * numOfObjects + 1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex", startIndex);
				}
				JSONArray conflictList = null;
				if(count != 0)
				{
					// Unresolved conflicts fill the page first. Resolved conflicts are appended
					// into the same array only for the remaining slots. Example: range 20 with 7
					// unresolved leaves room for 13 resolved rows.
					conflictList = ADMigrationUtil.getUnresolvedConflictedObjectsProp(startIndex,numOfObjects,migrationId,domainName,searchText,rb);
					int unresolvedConflicts = conflictList.length();
					ADMigrationUtil.getConflictedObjectsProp(startIndex,numOfObjects-unresolvedConflicts,migrationId,domainName,targetDomainName,upnSuffix,searchText,conflictList,rb);
					// The array length minus the unresolved count is the number of resolved rows
					// the second call appended.
					if(conflictList.length()-unresolvedConflicts > 0)
					{
						out.put("resolvedConflictObjAbsent",false);
					}
					else
					{
						out.put("resolvedConflictObjAbsent",true);
					}
				}
				else if(searchText != null && !searchText.equals(""))
				{
					conflictList = new JSONArray();
				}
				if(conflictList != null)
				{
					json.put("TabName", "admp.mgmt.migration.conflict").put("TabId", "0");
					json.put("previewRowDatalist", conflictList);
				}
				tabList.put(0, json);
			}
			else if(tab == 1) //SelectedUsers Tab
			{				
				
				count = ADMigrationUtil.getSelectedObjectsCount(migrationId, searchText);
				if(startIndex > count)
				{
					startIndex = (count/numOfObjects) * numOfObjects + 1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex", startIndex);
				}
				JSONArray resultList;
				if(count != 0)
				{
					// The last argument is true only when associated objects are part of this
					// migration, matching the tab 2 condition.
					resultList = ADMigrationUtil.getSelectedObjectProp(startIndex,numOfObjects,migrationId,domainName,targetDomainName,upnSuffix, searchText,"upn",(migrateAssociated && !admtMigration));
				}

				else
				{
					resultList = new JSONArray();			
				}

				JSONObject json = new JSONObject();
				json.put("TabName", "admp.reports.user_reports.common.reportinputtxt.selected_users").put("TabId", "1");
				json.put("previewRowDatalist", resultList);
				tabList.put(1, json);

			}
			else if(tab == 2)//AssociatedObjects
			{
				count = ADMigrationUtil.getAssociatedObjectsCount(migrationId, searchText);	
				if(startIndex > count)
				{
					startIndex = (count/numOfObjects) * numOfObjects + 1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex", startIndex);
				}
				// Unlike the other tabs, the associated objects are fetched even when count is 0.
				JSONArray associatedObjs = ADMigrationUtil.getAssociatedObjects(domainName, targetDomainName, upnSuffix, searchText, migrationId,startIndex,numOfObjects,mappingList,rb);
				JSONObject json = new JSONObject();
				json.put("TabName", "admp.mgmt.migration.associatedmembers").put("TabId", "2");
				json.put("previewRowDatalist", associatedObjs);
				tabList.put(2, json);
			}
			((JSONObject)pageNavigateData.get(tab)).put("totalCount", count);
		}
		// The id is returned so the client can pass it as migrationId on later preview, review and
		// start calls.
		out.put("migrationId", migrationId);
		out.put("pageNavigateData", pageNavigateData);
		out.put("migTabList", tabList);
		ClientUtil.writeJSONResponse(response, out);
	}
	
	/**
	 * Gives the review grid its columns and a single navigation entry, which
	 * getUserMigrationReview reads at index 0.
	 */
	public void getUserMigrationReviewLayout(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HttpSession session = request.getSession();
		Long loginId  = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONArray reviewColumns = UserMigrationListener.getUserMigrationReviewColumns();
		
		JSONObject out = new JSONObject();
		JSONArray pgNavList = new JSONArray();
		pgNavList.put(0, ReportClientUtil.getDefaultNavigationConfig(loginId));
		
		out.put("reviewColumns", reviewColumns);
		out.put("pageNavigation", pgNavList);
		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * Returns one page of the review list for an existing migration. migrationId must be numeric;
	 * a missing or non-numeric value makes Long.valueOf throw.
	 */
	public void getUserMigrationReview(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(1934L)))
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		HttpSession session = request.getSession();
		Long loginId  = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject params = new JSONObject(request.getParameter("params"));
		
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		JSONArray userMigSelectedGuidList = params.getJSONArray("migSelectedGuidList");
		String migId = request.getParameter("migrationId");
		long migrationId = Long.valueOf(migId);
		
		int startIndex = ((JSONObject)pageNavigateData.get(0)).getInt("startIndex");
		int numOfObjects = ((JSONObject)pageNavigateData.get(0)).getInt("range");
		
		String sortAttribColumn = params.optString("sortAttribColumn");
		boolean sortingOrder = params.optBoolean("sortingOrder");
		String searchText = params.optString("searchText").replaceAll("\\\\", "\\\\\\\\");	//No I18N
		
		// The update runs before the count, so the totalCount on this page reflects the newly sent
		// selection.
		if(startIndex == 1 && searchText.equals("")) //review objects are refreshed only for the first page of an unfiltered request
			ADMigrationUtil.updateReviewObjects(userMigSelectedGuidList, migrationId);

		
		// totalCount is stored before any start clamp, using the same searchText as the row query.
		int count = ADMigrationUtil.getReviewCount(migrationId, searchText);
		((JSONObject)pageNavigateData.get(0)).put("totalCount", count);
		
		if(startIndex > count)
		{
			startIndex = (count/numOfObjects) * numOfObjects + 1;
			((JSONObject)pageNavigateData.get(0)).put("startIndex", startIndex);
		}
		
		// A missing isNavigate is treated as false, so the default range is left unchanged.
		boolean isNavigate = false;
		if(((JSONObject)pageNavigateData.get(0)).has("isNavigate"))
			isNavigate = ((JSONObject)pageNavigateData.get(0)).getBoolean("isNavigate");
		if(isNavigate)
			NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject)pageNavigateData.get(0)).getInt("range"), loginId);		
		
		JSONArray resultList;
		// With count 0 no query is made, and an empty list is returned.
		if(count != 0)
		{
			resultList = ADMigrationUtil.getReviewProp(startIndex,numOfObjects,migrationId,searchText,sortAttribColumn, sortingOrder);
		}
		else
		{
			resultList = new JSONArray();
		}
			
		
		JSONObject out = new JSONObject();
		out.put("resultList", resultList);
		out.put("pageNavigateData", pageNavigateData);
		
		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * Re-runs a failed migration as a new one. It builds and registers a fresh listener with the
	 * submitted options. It then copies the retry objects from previousMigrationId into the new
	 * id, and renders every tab with no search filter.
	 */
	public void retryFailedMigration(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(1934L)))
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		HttpSession session = request.getSession();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Long loginId  = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONObject params = new JSONObject(request.getParameter("params"));
		
		JSONObject options = new JSONObject(request.getParameter("options"));	
		JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
		long previousMigrationId = params.getLong("previousMigrationId");
		String domainName = params.getString("domainName");
		String targetDomainName = params.getString("targetDomainName");
		boolean migrateAssociated = options.optBoolean("migrateAssociated");
		boolean admtMigration = options.optBoolean("admtMigration");
		String upnSuffix = options.getString("upnSuffix");
		String ouOption = options.getString("ouOption");
		JSONObject conflictHandling = options.getJSONObject("conflictHandling");
		
		JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");
		String targetOUDN = "";
		if(selectedOUDNHash.keys().hasNext())
			targetOUDN = selectedOUDNHash.keys().next();

		UserMigrationListener listener = new UserMigrationListener();
		listener.addMigrationParams(domainName, targetDomainName, loginId);
		listener.setResourceBundle(rb);
		listener.setDomainName(domainName);
		listener.setTargetDomainName(targetDomainName);
		listener.setOuOption(ouOption);
		listener.setTargetOUDN(targetOUDN);
		listener.setConflictHandling(conflictHandling);
		listener.setUpnSuffix(upnSuffix);
		// The id is read after addMigrationParams, as in the preview path, and registered before
		// the retry objects are copied under it.
		Long migrationId = listener.getMigrationId();
		MigrationController.getInstance().updateMigrationIdVsListener(migrationId, listener);
		JSONObject selectedUsersList = new JSONObject();
		StringBuffer selectedUserListTxt = new StringBuffer();
		// The StringBuffer and JSONObject are passed empty and filled by the call. Both are
		// returned to the client as the selected user list and its text.
		ADMigrationUtil.updateRetryObjectsFromMigrationId(migrationId,previousMigrationId,selectedUserListTxt,selectedUsersList,domainName,ouOption,targetOUDN);
		
		// Tab order and the associated tab condition match a new migration in
		// getUserMigrationPreview.
		int tabIds[];
		if (migrateAssociated && !admtMigration)
		{
			tabIds = new int[] {2,1,0};
		}
		else
		{
			tabIds = new int[] {1,0};
		}
		JSONArray tabList = new JSONArray();
		JSONObject mappingList = new JSONObject();
		
		for(int tab : tabIds)
		{
			
			int startIndex = ((JSONObject)pageNavigateData.get(tab)).getInt("startIndex");
			int numOfObjects = ((JSONObject)pageNavigateData.get(tab)).getInt("range");
				
			if(((JSONObject)pageNavigateData.get(tab)).has("isNavigate"))	
			{
				boolean isNavigate = ((JSONObject)pageNavigateData.get(tab)).getBoolean("isNavigate");
				if(isNavigate)
				NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject)pageNavigateData.get(tab)).getInt("range"), loginId);		
			}
			
			int count = 0;
			if(tab == 0) //Conflict Tab
			{
				JSONObject json = new JSONObject();
				count = ADMigrationUtil.getConflictObjCount(migrationId, "");
				if(startIndex > count)
				{
					startIndex = (count/numOfObjects) * numOfObjects + 1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex", startIndex);
				}
				// With no conflicts, tab 0 is an empty object. Unlike the preview, no
				// resolvedConflictObjAbsent flag is written.
				if(count != 0)
				{
					JSONArray conflictList = ADMigrationUtil.getUnresolvedConflictedObjectsProp(startIndex,numOfObjects,migrationId,domainName,"",rb);
					int unresolvedConflicts = conflictList.length();
					ADMigrationUtil.getConflictedObjectsProp(startIndex,numOfObjects-unresolvedConflicts,migrationId,domainName,targetDomainName,upnSuffix,"",conflictList,rb);
					json.put("TabName", "admp.mgmt.migration.conflict").put("TabId", "0");
					json.put("previewRowDatalist", conflictList);
				}
				// Tabs are placed at their own id, the same layout the preview uses.
				tabList.put(tab, json);
			}
			else if(tab == 1) //SelectedUsers Tab
			{				
				
				count = ADMigrationUtil.getSelectedObjectsCount(migrationId, "");
				if(startIndex > count)
				{
					startIndex = (count/numOfObjects) * numOfObjects + 1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex", startIndex);
				}
				JSONArray resultList;
				if(count != 0)
				{
					resultList = ADMigrationUtil.getSelectedObjectProp(startIndex,numOfObjects,migrationId,domainName,targetDomainName,upnSuffix, "","upn",(migrateAssociated && !admtMigration));
				}
				else
				{
					resultList = new JSONArray();			
				}
					
				
				JSONObject json = new JSONObject();
				json.put("TabName", "admp.reports.user_reports.common.reportinputtxt.selected_users").put("TabId", "1");
				json.put("previewRowDatalist", resultList);
				tabList.put(tab, json);

			}
			else if(tab == 2)//AssociatedObjects
			{	
				count = ADMigrationUtil.getAssociatedObjectsCount(migrationId, "");	
				if(startIndex > count)
				{
					startIndex = (count/numOfObjects) * numOfObjects + 1;
					((JSONObject)pageNavigateData.get(tab)).put("startIndex", startIndex);
				}
				JSONArray associatedObjs = ADMigrationUtil.getAssociatedObjects(domainName, targetDomainName, upnSuffix, "", migrationId,startIndex,numOfObjects,mappingList,rb);
				JSONObject json = new JSONObject();
				json.put("TabName", "admp.mgmt.migration.associatedmembers").put("TabId", "2");
				json.put("previewRowDatalist", associatedObjs);
				tabList.put(tab, json);
			}
			((JSONObject)pageNavigateData.get(tab)).put("totalCount", count);
		}
		JSONObject out = new JSONObject();
		out.put("migrationId", migrationId);
		out.put("pageNavigateData", pageNavigateData);
		out.put("migTabList", tabList);
		out.put("selectedUserList", selectedUsersList);
		out.put("selectedUserListTxt", selectedUserListTxt);
		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * MigrationController reads the rest of the request itself and returns the migration id, which
	 * is passed back to the client.
	 */
	public void startUserMigration(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(1934L)))
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Long migrationId = MigrationController.getInstance().migrateAdObjects(request);
		JSONObject out = new JSONObject();
		out.put("migrationId", migrationId);
		ClientUtil.writeJSONResponse(response, out);
	}

	/**
	 * After the permission check, the file output is delegated to MigrationAction.exportMigration,
	 * so no JSON is written here.
	 */
	public void exportUserMigration(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(1934L)))
		{
			JSONObject responseObj = new JSONObject();
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		// The attribute list is the properties value taken from each result column.
		ArrayList attributeList = (ArrayList) FcJSONUtility.JSONArrayToList(ADMigrationUtil.getMigrationResultColumns(true, false),"properties");
		MigrationAction.getInstance().exportMigration(request, response, "admp.mgmt.sub_heading.user_migration", attributeList);
	}
}
