/*
 * Serves the JSON endpoints for custom reports and AD search: the input page, starting a
 * generation, the result layout, progress polling, result rows, stopping a run, export settings,
 * and management actions applied to selected result rows. Each handler reads the login id and auth
 * object from the HTTP session and writes JSON to the response. The session also carries state
 * between calls: saveSearchDetails stores pending search parameters that the next getReportInputs
 * consumes once, and AD search reads its object selection from "adSearchObjSel". The client sends
 * the generationId returned by generateReport back to getDynamicUpdateDetails, getReportRunStatus
 * and getReportResultRows. It sends the mgmtGenerationId returned by mgmtAction back to
 * getDynamicUpdateManagementDetails and getMgmtReportResult. Most handlers catch every exception
 * and print its stack trace instead of propagating it.
 */
package com.adventnet.sym.adsm.common.webclient.reports.customreport;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.riskassessment.RiskReportHandler;
import com.adventnet.sym.adsm.common.webclient.statusupdater.RVMgmtResultStatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state apart from the lazily created singleton. Every handler takes all its
 * inputs from the request, the session and the report controllers.
 */
public class CustomReportAction {

	/**
	 * volatile is needed for the double-checked locking in getInstance, so that no thread can see
	 * a reference to a half-constructed instance.
	 */
	private static volatile CustomReportAction instance = null;
	private static java.util.logging.Logger reportLogger = java.util.logging.Logger.getLogger(CustomReportAction.class.getName());
	/**
	 * The first null check skips locking once the instance exists. The second check, inside the
	 * lock, stops two threads that both saw null from each creating an instance.
	 */
	public static CustomReportAction getInstance(){
		if(instance == null){
			synchronized(CustomReportAction.class){
				if(instance == null){
					instance = new CustomReportAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the handler.
	 */
	private CustomReportAction(){
		
	}
	
	/**
	 * Returns the search parameters that saveSearchDetails stored and removes them from the
	 * session, so they apply to only one page load. If the attribute is missing, an empty object
	 * is returned. If the attribute is not a JSONObject, the cast throws before assignment, so the
	 * initial empty object is returned as well.
	 */
	public JSONObject getSearchDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			responseObj = (JSONObject) session.getAttribute("adSearchDetails");
			session.removeAttribute("adSearchDetails");
			if (responseObj == null) {
				responseObj = new JSONObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}

	
    /**
     * Builds the input-page JSON for a report: authorization, name and description, domain
     * selection, optional AD search input component, audit entries, edit rights, multi-DC flags,
     * tabs and database filter inputs. The JSON is written directly to the response; if any step
     * throws, nothing is written.
     */
    public void getReportInputs(HttpServletRequest request,HttpServletResponse response){
    	try{
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session=request.getSession();			
			Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			String reportIdStr=request.getParameter("reportId");
			// Stays false with mapping 0 unless the request carries dashboardReportMapping, which
			// switches the domain selection to come from the dashboard.
			boolean isReportResultFromDashboard = Boolean.FALSE;
			Long dashboardReportMapping =0l;
			Integer reportId = Integer.parseInt(reportIdStr);
			Boolean isFullScreenView=Boolean.parseBoolean(request.getParameter("isFullScreenView"));
			JSONObject reportDetails=new JSONObject();
			boolean isADSearch = Boolean.FALSE;
			JSONObject searchData  = new JSONObject();
			// For AD search reports, the saved search from the session is used. When there is
			// none, the defaults are an empty search string, the report's own object ids and
			// source "emberTab". AD search is authorized by its own delegation action. Other
			// reports accept either the custom report management delegation or the risk assessment
			// delegation.
			if(CustomReportUtil.isADSearch(reportId)){
				searchData=getSearchDetails(request, response);
				if(searchData.isEmpty()){
					searchData.put("searchString", "");
					searchData.put("objects", FcJSONUtility.getJSONArray(CustomReportUtil.getObjectIds(reportId)));
					searchData.put("source", "emberTab");
				}
				isADSearch = Boolean.TRUE;
				reportDetails.put("isAuthorized",ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID));
			}
			else {
				reportDetails.put("isAuthorized",ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) || ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_SECURITY_RISK_ASSESSMENT));
			}
			Row row=ReportHandler.getReportDetailsRow(reportId);
			reportDetails.put("reportName", rb.getString((String)row.get("REPORT_NAME")));
			reportDetails.put("description", rb.getString((String)row.get("DESCRIPTION")));			
			reportDetails.put("actionId", ClientUtil.getActionId(reportId));			
			// Limits the domains to those the user may act on for the report's ACTION_ID. Both
			// branches below build their domain lists from this result.
			ArrayList domainNameList =	HDTDomainHandler.getDomainListForUser(loginId, (Long)row.get("ACTION_ID"), authObject);
			// Starts from the user's most recent generation of this report. An explicit
			// generationId overrides it only when isRisk is also present. A dashboard request
			// overrides it unconditionally, falling back to 0 when generationId is absent.
			Long generationId = ReportHandler.getRecentlyGeneratedReportId(reportId, loginId);
			if(request.getParameter("isRisk")!=null && request.getParameter("generationId")!=null) {
				generationId = Long.parseLong(request.getParameter("generationId"));
			}
			if(request.getParameter("dashboardReportMapping") != null) {
				isReportResultFromDashboard = Boolean.TRUE;
				dashboardReportMapping =  Long.parseLong(request.getParameter("dashboardReportMapping"));
				if(request.getParameter("generationId")!= null) {
					generationId = Long.parseLong(request.getParameter("generationId"));
				}else {
					generationId =0l;
				}
			}
			// Fresh input mode (generationId cleared) applies outside the dashboard when the
			// report is an AD search not shown full screen, or when there is no earlier
			// generation. Example: a custom report whose last run was 57, with no dashboard
			// parameters, takes the else branch and restores run 57's domains. An AD search with
			// the same history, not full screen, ignores 57.
			if(!isReportResultFromDashboard && ((isADSearch && !isFullScreenView) || generationId==null  || generationId==0l))
			{   generationId = null;
				Hashtable domainDetails= CustomReportUtil.getDomainDetails(reportId, domainNameList);
				if (isADSearch) {
					// A saved search's selectedDomains replace the default selection. Otherwise
					// the default selection is copied into searchData, so the search parameters
					// sent to the object-type component carry it.
					if(searchData.has("selectedDomains")) {
						JSONArray selectedDomains=searchData.getJSONArray("selectedDomains");
						domainDetails.put("selectedDomains",FcJSONUtility.JSONArrayToList(selectedDomains));
					}
					else {
						searchData.put("selectedDomains",FcJSONUtility.listToJSONArray(((ArrayList)domainDetails.get("selectedDomains"))));
					}
				}
				reportDetails.put("domainList", FcJSONUtility.mapToJSONObject(domainDetails));
			} else {
				// Restores the earlier domain selection, either from the dashboard mapping's
				// container details or from the generation. When the dashboard has no container
				// details, the selection falls back to empty.
				HashMap domainDetails = new HashMap();
				ArrayList domainList = CustomReportUtil.getDomainList(reportId, domainNameList);
				if(isReportResultFromDashboard){
					HashMap containerDetails = ListenerUtil.getInputValuesForDashBoard( dashboardReportMapping , reportId , request );
					if(containerDetails.get("containerDetails") != null) {
						domainDetails = (HashMap)containerDetails.get("containerDetails");
					}else {
						domainDetails.put("selectedDomains",new ArrayList());
					}
				}else {
					domainDetails = ListenerUtil.getDomainDetails(generationId, reportId, request);
				}
				// A dashboard request without generationId arrives here as 0, so no generationId
				// or exportDescription is returned. If the generated-report row is missing, the
				// description is empty.
				if(generationId != null && generationId != 0l) {
					Row r=ReportHandler.getGeneratedReportDetails(generationId, loginId);
					reportDetails.put("generationId", generationId);
					reportDetails.put("exportDescription", (r!=null)?(String)r.get("DESCRIPTION"):"");
				}
				// The full list of selectable domains is set after the selection is loaded, so it
				// replaces any "domains" key that the restored details contained.
				domainDetails.put("domains", domainList);
				reportDetails.put("domainList", FcJSONUtility.mapToJSONObject(domainDetails));
			}
			// AD search gets exactly one input component, the object-type selector. It loads its
			// data from the named data source using searchData as parameters. minObjCount 1
			// requires at least one object type to be chosen.
			if(isADSearch) {
				searchData.put("reportId", reportId);
				JSONArray inputComponents=new JSONArray();
				JSONObject component=new JSONObject();
				component.put("name", "object-type-selection");
				JSONObject data=new JSONObject();
				data.put("TITLE", "admp.reports.user_reports.adv_grp_members.label_obj_dispalyed_in_res");
				data.put("hideSelection", false);
				data.put("showAttributeSelection", true);
				data.put("dataSource", "customreport/input/getObjectTypeDetailsForADSearch");
				data.put("dataParams", searchData);
				data.put("minObjCount", 1);
				data.put("isADSearch", isADSearch);
				component.put("data", data);
				inputComponents.put(component);
				reportDetails.put("inputComponents", inputComponents);
			}
			JSONObject auditEntries=CustomReportUtil.getAuditEntries(reportId, loginId, rb);
			reportDetails.put("auditEntries", auditEntries);
			// Edit and save are granted to login id 1, to the report's creator as recorded in the
			// audit entries, or to users holding explicit edit permission. Everyone else gets both
			// flags false.
			Long createdBy = (Long)auditEntries.get("CREATED_LOGIN_ID");
			if(loginId.equals(1L) || loginId.equals(createdBy)
					|| CustomReportUtil.hasEditPermission(reportId, loginId)){
				reportDetails.put("isEditReportAction", true);
				reportDetails.put("isSaveReportAction", true);
			}
			else{
				reportDetails.put("isEditReportAction", false);
				reportDetails.put("isSaveReportAction", false);
			}
			
			// Set to true when either the user class or the computer class has a multi-DC view
			// column in this report's view for this login.
			Boolean isMultidc = Boolean.FALSE;
			reportDetails.put("isMultiDCAttribsInFilters", CustomReportUtil.isMultiDCAttribsInFilters(reportId));
			ArrayList objectIds = CustomReportUtil.getObjectIds(reportId);
			Boolean hasUserMultiDCViewColumn = CustomReportUtil.containMultiDCViewColumn(ADSyncConstants.USER_CLASS_ID, loginId, reportId, objectIds);
			Boolean hasComputerMultiDCViewColumn = CustomReportUtil.containMultiDCViewColumn(ADSyncConstants.COMPUTER_CLASS_ID, loginId, reportId, objectIds);
			if(hasUserMultiDCViewColumn || hasComputerMultiDCViewColumn)
				isMultidc = Boolean.TRUE;
			
			ArrayList objectList=CustomReportUtil.getObjectIds(reportId);
			// The tab list is passed with an empty extra list to obtain the per-user updated tabs
			// and the stored database filters.
			JSONArray tabList=FcJSONUtility.listToJSONArray(CustomReportResultUtil.getTabList(reportId, objectList, rb));
			JSONObject reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(request, reportId, loginId , tabList, new ArrayList(),rb);
			JSONArray updatedTabList = reportTabFilterDetails.getJSONArray("updatedTabList");
			JSONArray dbUpdatedFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails");
			JSONArray dbFilterDetails = new JSONArray();
			JSONObject dbFilterInputs = new JSONObject();
			// Adds one filter-input entry per object id, keyed by the id as a string, and one
			// empty filter set per object. The same dbFilterDetails array is then stored under
			// both dbFilterDetails and presetdbFilterDetails.
			for( int i = 0 ; i < objectList.size() ; i++ ){
				Integer objectId = (Integer) objectList.get(i);
				dbFilterInputs.put(Integer.toString(objectId), CustomReportHandler.getDBColumnFilterInputs(objectId, reportId, loginId, rb));
				JSONObject dbFilterProp = new JSONObject();
				dbFilterProp.put("objectId",objectId);
				dbFilterProp.put("filters", new JSONArray());
				dbFilterDetails.put(dbFilterProp);
			}
			reportDetails.put("dbUpdatedFilters", dbUpdatedFilters);
			reportDetails.put("dbFilterDetails", dbFilterDetails);
			reportDetails.put("tabListWithReportDetails", updatedTabList);
			reportDetails.put("dbFilterInputs", dbFilterInputs);
			reportDetails.put("presetdbFilterDetails",dbFilterDetails);
			reportDetails.put("isMultidc", isMultidc);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(reportDetails.toString());	
			out.flush();	
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Parses the "params" request parameter and keeps it in the session under adSearchDetails for
     * the next getSearchDetails call. The response is written outside the try, so a parse failure
     * still sends a reply, just without isSuccess.
     */
    public void saveSearchDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject responseObj = new JSONObject();
		try {
			HttpSession session = request.getSession();
			String params=request.getParameter("params");
			JSONObject requestParams=new JSONObject(params);
			session.setAttribute("adSearchDetails", requestParams);
			responseObj.put("isSuccess", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}
    
    /**
     * Starts a generation and returns its id at once with isReportRunning true. The client then
     * polls with that id. The status updater is created reflectively from a fixed class name.
     */
    public void generateReport(HttpServletRequest request,HttpServletResponse response) {
    	try{
    		JSONObject jsonObject=new JSONObject();
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session=request.getSession();
			Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String reportIdStr=request.getParameter("reportId");
			Integer reportId = Integer.parseInt(reportIdStr);
			String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.statusupdater.CustomReportStatusUpdater";
			StatusUpdater statusUpdater = (StatusUpdater)Class.forName(dynamicHandlerClassName.trim()).newInstance();
			Long generationId=0l;
			// AD search reports pass the client's "params" as search data. Other reports are
			// generated from their stored definition.
			if(CustomReportUtil.isADSearch(reportId)){
				JSONObject searchData  = new JSONObject(request.getParameter("params"));
				generationId = ReportController.getInstance().searchADObjects(reportId, request, statusUpdater, searchData);
			}
			else {
				generationId=ReportController.getInstance().generateCustomReport(reportId, request, statusUpdater);
			}
			jsonObject.put("generationId",generationId);
			jsonObject.put("isReportRunning",true);
			response.setContentType("application/json");
    		PrintWriter out = response.getWriter();
    		out.println(jsonObject.toString());
    		out.flush();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
	
    /**
     * Describes how results are laid out: tabs, view columns, default sort, per-tab page
     * navigation and per-tab management menus.
     */
    public void getReportResultLayout(HttpServletRequest request,HttpServletResponse response){
    	try{
    		JSONObject jsonObject=new JSONObject();
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session=request.getSession();
			Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			ArrayList objectList=new ArrayList();
			JSONObject defaultMgmtActions=new JSONObject();
			// AD search takes its object list from the session's "adSearchObjSel" and its default
			// management actions from the user's search defaults. Other reports use their stored
			// object ids and an empty set of defaults.
			if(CustomReportUtil.isADSearch(reportId)) {
				objectList=(ArrayList) session.getAttribute("adSearchObjSel");
				JSONObject searchDefaults=CustomReportHandler.getSearchDefaultDetails(loginId);
				defaultMgmtActions=searchDefaults.getJSONObject("defaultMgmtAction");
			}
			else{
				objectList=CustomReportUtil.getObjectIds(reportId);
			}
			JSONArray tabList=FcJSONUtility.listToJSONArray(CustomReportResultUtil.getTabList(reportId, objectList, rb));
			JSONObject columnList = CustomReportResultUtil.getViewColumns(loginId, reportId,objectList,rb);
			Row row=ReportHandler.getReportDetailsRow(reportId);
			ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			Long[] actionIds=authObject.getActionArray();
			ArrayList domainNameList=HDTDomainHandler.getDomainListForUser(loginId, (Long)row.get("ACTION_ID"), authObject);
			
			jsonObject.put("tabs" ,tabList);
			jsonObject.put("columns", columnList);
			// Sort attribute "-1" and sortingOrder true are the defaults the client starts with
			// before any column is sorted.
			jsonObject.put("sortAttributeId" , "-1");
			jsonObject.put("sortingOrder", true);
			JSONObject pageNavigateData = ReportClientUtil.getDefaultNavigationConfig(loginId);
			JSONObject pageNavigation = new JSONObject();
			DataObject dataObject = CustomReportUtil.getSelectedMgmtMenuActions(reportId);
			JSONObject menus = new JSONObject();
			JSONObject reportActions = new JSONObject();
			Properties moreData = new Properties();
			// Each tab gets the same navigation config object and its own menu of management
			// actions, both keyed by the tab id string.
			for(int i=0;i<tabList.length();i++){
				JSONObject tab=(JSONObject)tabList.get(i);	
				Integer tabId=(Integer)tab.get("TAB_ID");
				pageNavigation.put(tabId.toString(), pageNavigateData);
				menus.put(tabId.toString(), CustomReportUtil.getReportToMgmtActions(reportId, loginId, tabId, actionIds,request,rb,dataObject,defaultMgmtActions));
			}
			// The first domain in the user's list drives the delete-property and first-delete
			// checks. An empty list throws here, and the exception handler then leaves the
			// response unwritten.
			Properties domainProp=(Properties)domainNameList.get(0);
			String selectedDomainName=(String)domainProp.get("DOMAIN_NAME");
			boolean deleteProp = DeprovisionUtil.checkDeleteProp(selectedDomainName);
			boolean isFirstDelete = false;
			// isFirstDelete is read only when the user is authorized for action 5000 on that
			// domain; otherwise it stays false.
			if(ClientUtil.checkAuthorization(request, selectedDomainName, 5000L)){
				isFirstDelete = AdminUtil.getRefValue("IS_FIRST_DELETE");
			}
			moreData.put("deleteProp",deleteProp);
			moreData.put("isFirstDelete",isFirstDelete);
			menus.put("moreData",moreData);
			jsonObject.put("pageNavigation",pageNavigation);
			boolean isAddCustomAttributeLinkAuthorized = false;
			if(ClientUtil.checkAuthorization(request,DelegationUtil.ADMINTAB.LDAP_ATTRIBUTES.getValue())){
				isAddCustomAttributeLinkAuthorized = true;
			}
			jsonObject.put("isAddCustomAttributeLinkAuthorized",isAddCustomAttributeLinkAuthorized);
			// reportActions and menus go out as empty arrays. The menu data is sent under
			// mgmtMenuActions, together with the moreData flags.
			jsonObject.put("reportActions", new JSONArray());
			jsonObject.put("menus", new JSONArray());
			jsonObject.put("mgmtMenuActions", menus);
			response.setContentType("application/json");
    		PrintWriter out = response.getWriter();
    		out.println(jsonObject.toString());
    		out.flush();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Progress poll for a running generation. It reports multi-DC per-domain sync status, the
     * running count and message, or completion.
     */
    public void getDynamicUpdateDetails(HttpServletRequest request,HttpServletResponse response) {
		try{
			JSONObject jsonObject=new JSONObject();
			JSONArray domainStatusList = new JSONArray();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session=request.getSession();
			Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Long generationId=Long.parseLong(request.getParameter("generationId"));
			Integer viewType=1;
			// When the controller has no listener for this generation, a new instance of the
			// report's CLASS_NAME stands in. This happens, for example, after getReportRunStatus
			// has removed the listener.
			ReportListener listener=(ReportListener)ReportController.getInstance().getListener(generationId);
			if(listener==null){
				Row row=ReportHandler.getReportDetailsRow(reportId);
				String className=(String)row.get("CLASS_NAME");
				Class classToInvoke = Class.forName(className.trim());
				listener=(ReportListener)classToInvoke.newInstance();
			}
			if(request.getParameter("viewType")!=null){
				viewType=Integer.parseInt(request.getParameter("viewType"));
			}
			JSONObject reqJsonObject=new JSONObject();
			ADSyncStatusObject statusObj = null;
			// viewType 1, the default, polls a result tab: tab and columns come from the request
			// and the sync status is keyed by generationId. Other view types look up the
			// listener's multi-sync registration first, then fall back to the listener's own
			// multi-sync object.
			if(viewType==1){
				Integer tabId=Integer.parseInt(request.getParameter("tabId"));
				reqJsonObject.put("columns", new JSONArray(request.getParameter("columns")));
				reqJsonObject.put("tabId", tabId);
				statusObj=ADSyncStatusUpdater.getInstance().getSyncStatusObject(generationId);
			}else {
				Long multiSyncRegID=listener.getMultiSyncRegID();
				if(multiSyncRegID!=null) {
					statusObj=ADSyncStatusUpdater.getInstance().getSyncStatusObject(multiSyncRegID);
				}
				if(statusObj==null) {
					statusObj=listener.getMultiSyncObject();
				}
			}
			reqJsonObject.put("viewType", viewType);
			Boolean isViewSyncCompleted=Boolean.FALSE;
			if(statusObj != null)
			{
				// For every non-ranged view and every domain, the controllers' statuses are
				// tallied. Example: entries a (status 1, count 120), b (status 2) and c (status 0)
				// give waiting 1, running 1 [{a,120}] and completed 1 with the critical icon, so
				// the domain is not finished. Each domain is appended once per view.
				if(statusObj.isMultiDC)
				{
					for(Long viewId: statusObj.nonRangedViewSyncIDList.keySet())
					{
						ArrayList<Hashtable> list = (ArrayList)statusObj.syncIdVSDomainStatusList.get(viewId);
						for(String domainName : statusObj.domainNameList)
						{
							JSONObject json = new JSONObject();
							Hashtable domainListVsDCList = DomainCacheManager.getInstance().getDomainData(domainName);
							
							ArrayList<String> dcList = (ArrayList<String>) domainListVsDCList.get("DOMAIN_CONTROLLER_LIST");
							
							int waitingDcCount = 0;
							int runningDcCount = 0;
							int completedDcCount = 0;
							JSONArray waitingDCNamesArray = new JSONArray();
							JSONArray runningDCNamesArray = new JSONArray();
							JSONArray completedDCNamesArray =  new JSONArray();
							
							for(Hashtable hash : list) 
							{
								String dcName=(String)hash.get("DC_NAME");
								
								// Entries for controllers not in this domain's cached list are
								// skipped, so each domain counts only its own controllers.
								if(dcList.contains(dcName))
								{
									int count=(Integer)hash.get("COUNT");
									int status=(Integer)hash.get("STATUS");
							
									// status 0: waiting, 1: running, anything else: completed (2 means failed)
									if(status == 0){
										waitingDcCount ++;
										waitingDCNamesArray.put(dcName);
									}else if(status == 1){
										runningDcCount ++;
										JSONObject json3 = new JSONObject();
										json3.put("DC_NAME",dcName);
										json3.put("COUNT",count);
										runningDCNamesArray.put(json3);
									}
									else{
										completedDcCount ++;
										JSONObject json4 = new JSONObject();
										json4.put("DC_NAME",dcName);
										if(status == 2)
											json4.put("IS_SUCCESSFUL_ICON","icn-alert-critical-xsm");
										else
											json4.put("IS_SUCCESSFUL_ICON","icn-alert-success-xsm");
										completedDCNamesArray.put(json4);
									}
								}
							}
							json.put("WAITING_DC_COUNT",waitingDcCount);
							json.put("WAITING_DC_NAMES",waitingDCNamesArray);
							json.put("RUNNING_DC_COUNT",runningDcCount);
							json.put("RUNNING_DC_NAMES",runningDCNamesArray);
							json.put("COMPLETED_DC_COUNT",completedDcCount);
							json.put("COMPLETED_DC_NAMES",completedDCNamesArray);
							json.put("DOMAIN_NAME",domainName);
							// A domain counts as finished once no controller is waiting or
							// running, whether the completed ones succeeded or failed.
							if(waitingDcCount == 0 && runningDcCount == 0) // if there are no DC to wait or run, synchronization is completed
							{
								json.put("IS_SYNC_FINISHED", "true");
								json.put("STATUS_INFO", MessageFormat.format(rb.getString("admp.report.multidc.synced_with"),new Object[] {domainName}));
							}
							else
							{
								json.put("STATUS_INFO", MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"),new Object[] {domainName}));
								json.put("IS_SYNC_FINISHED", "false");
							}
							domainStatusList.put(json);
						}
					}
				}
				else
				{
					// Without multi-DC, only the completion flag is used and no per-domain list is
					// built.
					isViewSyncCompleted=statusObj.isViewSyncCompleted;
				}
			}
			StatusUpdater dynamicUpdator=ReportController.getInstance().getStatus(generationId);
			if(dynamicUpdator==null) {
				// With no status updater, completion of the view sync ends the poll. Otherwise
				// each running entry writes count and message; later entries overwrite earlier
				// ones, so the last running entry wins. Ranged-attribute entries are processed
				// after the non-ranged ones and take precedence over them. The range is fixed at
				// 25.
				if(isViewSyncCompleted) {
					jsonObject=new JSONObject(); 
					jsonObject.put("isCompleted", true);
				} else if(statusObj != null) {
					for(Long viewId: statusObj.nonRangedViewSyncIDList.keySet())
					{
						ArrayList<Hashtable> list = (ArrayList)statusObj.syncIdVSDomainStatusList.get(viewId);
						for(Hashtable hash : list) 
						{
							int count=(Integer)hash.get("COUNT");
							int status=(Integer)hash.get("STATUS");
							String domainName=(String)hash.get("DOMAIN_NAME");

							if(status == 1){
								jsonObject.put("count", count);
								jsonObject.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"),new Object[] {domainName}));
								jsonObject.put("DOMAIN_STATUS_LIST", domainStatusList);
								jsonObject.put("errorCount", 0);
								jsonObject.put("errors", domainStatusList);
								jsonObject.put("isErrorOccurred", Boolean.FALSE);
								jsonObject.put("range", 25);
								jsonObject.put("generatedTime", "");
							}
						}
					}
					for(Long viewId: statusObj.rangedAttrSyncIDList.keySet())
					{
						ArrayList<Hashtable> list = (ArrayList)statusObj.syncIdVSDomainStatusList.get(viewId);
						for(Hashtable hash : list) 
						{
							int count=(Integer)hash.get("COUNT");
							int status=(Integer)hash.get("STATUS");
							String domainName=(String)hash.get("DOMAIN_NAME");

							if(status == 1){
								jsonObject.put("count", count);
								jsonObject.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.member_link"),new Object[] {domainName}));
								jsonObject.put("DOMAIN_STATUS_LIST", domainStatusList);
								jsonObject.put("errorCount", 0);
								jsonObject.put("errors", domainStatusList);
								jsonObject.put("isErrorOccurred", Boolean.FALSE);
								jsonObject.put("range", 25);
								jsonObject.put("generatedTime", "");
							}
						}
					}
				} else {
					// With neither an updater nor a status object, the generation is treated as
					// finished. The method returns early, without the DOMAIN_STATUS_LIST that
					// other paths add.
					jsonObject=new JSONObject(); 
					jsonObject.put("isCompleted", true);
					ClientUtil.writeJSONResponse(response, jsonObject);
					return;
				}	
			} else {
				// The updater's own JSON is the base, replaced wholly by isCompleted once the view
				// sync has completed. Otherwise the running entries from the updater's sync status
				// overlay count and message. If there is no sync status object, the updater's JSON
				// is requested a second time.
				jsonObject=dynamicUpdator.getJSONObject(reqJsonObject,rb);
				if(isViewSyncCompleted) {
					jsonObject=new JSONObject(); 
					jsonObject.put("isCompleted", true);
				} else {
					ADSyncStatusObject statusObj1 = dynamicUpdator.getSyncStatusObject();
					if(statusObj1 != null) {
						for(Long viewId: statusObj1.nonRangedViewSyncIDList.keySet())
						{
							ArrayList<Hashtable> list = (ArrayList)statusObj1.syncIdVSDomainStatusList.get(viewId);
							for(Hashtable hash : list) 
							{
								int count=(Integer)hash.get("COUNT");
								int status=(Integer)hash.get("STATUS");
								String domainName=(String)hash.get("DOMAIN_NAME");
	
								if(status == 1){
									jsonObject.put("count", count);
									jsonObject.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"),new Object[] {domainName}));
								}
							}
						}
						for(Long viewId: statusObj1.rangedAttrSyncIDList.keySet())
						{
							ArrayList<Hashtable> list = (ArrayList)statusObj1.syncIdVSDomainStatusList.get(viewId);
							for(Hashtable hash : list) 
							{
								int count=(Integer)hash.get("COUNT");
								int status=(Integer)hash.get("STATUS");
								String domainName=(String)hash.get("DOMAIN_NAME");
	
								if(status == 1){
									jsonObject.put("count", count);
									jsonObject.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.member_link"),new Object[] {domainName}));
								}
							}
						}
					}
					else {
						jsonObject=dynamicUpdator.getJSONObject(reqJsonObject, rb);
					}
				}
				// Added on every path that has an updater, including the completed one.
				jsonObject.put("countDisplayMessage", rb.getString("admp.reports.common.stat_msg.no_of_objects"));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			// Always written last. It replaces any earlier value and is empty when the sync was
			// not multi-DC.
			jsonObject.put("DOMAIN_STATUS_LIST", domainStatusList);
			out.println(jsonObject.toString());
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
    /**
     * Polls a management action by mgmtGenerationId through the webclient-side ReportController, a
     * different class from the imported server-side one. When the result reports completion, the
     * id is removed, so later polls find no updater and again report isCompleted true.
     */
    public void getDynamicUpdateManagementDetails(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject jsonObject=null;
		try{
			Long mgmtGenerationId=Long.parseLong(request.getParameter("mgmtGenerationId"));
			StatusUpdater dynamicUpdator=com.adventnet.sym.adsm.common.webclient.reports.ReportController.getInstance().getCustomStatusUpdater(mgmtGenerationId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			if(dynamicUpdator==null) {
				jsonObject=new JSONObject(); 
				jsonObject.put("isCompleted", true);
			}else {
				jsonObject= dynamicUpdator.getJSONObject(new JSONObject(),rb);
			}
			if(jsonObject.has("isCompleted") && jsonObject.getBoolean("isCompleted")) {
				com.adventnet.sym.adsm.common.webclient.reports.ReportController.getInstance().removeGenId(mgmtGenerationId);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(jsonObject.toString());
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    /**
     * Final status of a generation: whether results exist, an error message when they do not, and
     * the generation time and export description.
     */
    public void getReportRunStatus(HttpServletRequest request,HttpServletResponse response) {
    	try{
    		JSONObject jsonObject=new JSONObject();
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session=request.getSession();
			Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Long generationId=Long.parseLong(request.getParameter("generationId"));
			jsonObject.put("isResultAvailable", true);
			// isResultAvailable defaults to true and flips to false when no result exists. The
			// message then comes from the listener's errorMessage when it is non-empty, or else
			// the localized no-matching-data text.
			boolean isResultAvailable=AdvancedReportsUtil.isResultAvailableForGenerationId(generationId, reportId, loginId);
			if(!isResultAvailable){
				jsonObject.put("isResultAvailable", false);
				String statusErrorMessage =  rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");
				CustomReportListener listener=(CustomReportListener)ReportController.getInstance().getListener(generationId);
				if(listener!=null && listener.errorMessage!=null && !listener.errorMessage.isEmpty()) {
					statusErrorMessage=listener.errorMessage;
				}
				jsonObject.put("errorMessage", statusErrorMessage);
			}
			Row r=ReportHandler.getGeneratedReportDetails(generationId,loginId);
			if(r!=null){
				Long time=(Long)r.get("CREATION_TIME");
				// CREATION_TIME is epoch milliseconds, formatted with the date format configured
				// for this login.
				String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
				jsonObject.put("genTime", genTime);
				jsonObject.put("exportDescription", (String)r.get("DESCRIPTION"));
			}
			// The listener is released only after its error message has been read.
			ReportController.getInstance().removeReportListener(generationId);
			response.setContentType("application/json");
    		PrintWriter out = response.getWriter();
    		out.println(jsonObject.toString());
    		out.flush();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns one page of result rows for a tab, plus per-tab counts when the client asks for
     * them. Any of the three delegations (custom report management, risk assessment or AD search)
     * grants access.
     */
    public void getReportResultRows(HttpServletRequest request,HttpServletResponse response){
    	try{
    		JSONObject jsonObject=new JSONObject();
    		if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) || ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) || ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID)){
	    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				HttpSession session=request.getSession();
				Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				Integer reportId = Integer.parseInt(request.getParameter("reportId"));
				Long actionId=ClientUtil.getActionId(reportId);
				Long generationId=Long.parseLong(request.getParameter("generationId"));
				JSONObject reqParams=new JSONObject(request.getParameter("params"));
				// Users other than the admin login must be authorized for the specific generation
				// of a risk report. If not, only isAuthorized false is returned.
				if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && RiskReportUtil.isRiskReport(reportId) && !RiskReportHandler.checkRiskGenerationIdAuthorization(generationId, request, actionId)){
					jsonObject.put("isAuthorized", false);
					response.setContentType("application/json");
		    		PrintWriter out = response.getWriter();
		    		out.println(jsonObject.toString());
		    		out.flush();
					return;
				}
				// Columns come from the user's saved view for the tab named in params, and replace
				// whatever the client sent before rows are fetched.
				JSONArray columns=CustomReportResultUtil.getViewColumns(CustomReportUtil.getViewColumnIds(loginId, reportId, (Integer)reqParams.get("tabId")),rb);
				reqParams.put("columns", columns);
				JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
				// When the client has changed the page size, the new range is stored as the user's
				// default for "ReportResult".
				boolean isNavigate = (Boolean) pageNavigateData.get("isNavigate");
				if(isNavigate){
					NavigateRangeUtil.setDefaultRange("ReportResult", pageNavigateData.getInt("range"), loginId);
				}
				jsonObject=CustomReportResultUtil.getReportResultRows(loginId, reportId, generationId, reqParams, rb);
				// The raw rows are replaced by their UI-customized form, using the result's
				// uniqueColumn and multi-value SIDs.
				jsonObject.put("resultRows", ReportResultUtil.getUICustomizedData(reportId, columns, jsonObject.getJSONArray("resultRows"), jsonObject.getJSONObject("multipleValuesSids"), loginId, jsonObject.getString("uniqueColumn"), false, false, false, false));
				jsonObject.put("columns", columns);
				JSONArray tabVscount = new JSONArray();
				// Tab counts are computed only when the client reports it does not have them yet.
				// The object list is chosen as in getReportResultRows' layout counterpart, from
				// the session for AD search.
				if(!reqParams.getBoolean("hasTabCounts")){
					ArrayList objectList=new ArrayList();
					if(CustomReportUtil.isADSearch(reportId)) {
						objectList=(ArrayList) session.getAttribute("adSearchObjSel");
					}
					else{
						objectList=CustomReportUtil.getObjectIds(reportId);
					}	
					tabVscount = CustomReportResultUtil.getTabVsCount(request, loginId, objectList,reportId, generationId,reqParams, rb, new ArrayList());
					jsonObject.put("tabVscount", tabVscount);
				}
	    	}else{
	    		jsonObject.put("isAuthorized", false);
	    	}
    		response.setContentType("application/json");
    		PrintWriter out = response.getWriter();
    		out.println(jsonObject.toString());
    		out.flush();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Marks the generation's status updater as interrupted, then asks the controller to stop the
     * generation. The response body is an empty line.
     */
    public void stopReport(HttpServletRequest request,HttpServletResponse response){
    	try{
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session=request.getSession();
			Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.valueOf(Integer.parseInt(request.getParameter("reportId")));
			Long generationId=Long.parseLong(request.getParameter("generationId"));
			StatusUpdater dynamicUpdator=ReportController.getInstance().getStatus(generationId);
			dynamicUpdator.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
			ReportController.getInstance().stopReport(generationId);
			response.setContentType("application/json");
    		PrintWriter out = response.getWriter();
    		out.println("");
    		out.flush();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Stores per-user export settings for the report; no response body is written. Each flag is
     * true only when its parameter equals "true", ignoring case, and a missing parameter counts as
     * false.
     */
    public void saveExportSettings(HttpServletRequest request,HttpServletResponse response){
    	try{
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session=request.getSession();
			Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			String description=request.getParameter("description");
			String fileName=request.getParameter("fileName");
			boolean logo=request.getParameter("logo")!=null && request.getParameter("logo").equalsIgnoreCase("true");
			boolean serialNo=request.getParameter("serialNumber")!=null && request.getParameter("serialNumber").equalsIgnoreCase("true");
			boolean showHyphen=request.getParameter("showHyphen")!=null && request.getParameter("showHyphen").equalsIgnoreCase("true");
			// A missing or empty file name becomes "ADMPReport".
			fileName=(fileName!=null && !fileName.isEmpty())?fileName:"ADMPReport";
			ReportHandler.updateExportSettings(reportId, loginId, description, fileName, logo, serialNo, showHyphen);
		}catch(Exception e){
    		e.printStackTrace();
    	}
	}
    
    /**
     * Handles "Apply", which starts a management action on selected result rows, and "Stop", which
     * interrupts one. The action name is compared ignoring case.
     */
    public void mgmtAction(HttpServletRequest req,HttpServletResponse response){
    	try{
    		HttpSession session=req.getSession();
			Long loginId= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Hashtable params = new Hashtable();
    		JSONObject responseObj=new JSONObject();
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(req);
    		String action = req.getParameter("action");
    		if(action.equalsIgnoreCase("Apply")){
    			Long menuId = (req.getParameter("menuId") != null ? Long.parseLong(req.getParameter("menuId")) : null);
    			ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
    			Set<Long> actionIds=authObject.getActionList();
    			Hashtable menuProps=CategoryHandler.getMenuProps(menuId);
    			Long mgmtActionId=(Long) menuProps.get("ACTION_ID");
				// Apply proceeds only if the menu's ACTION_ID is in the user's action list.
				// Otherwise the method returns without writing a response.
				if(!actionIds.contains(mgmtActionId)){
					return;
				}
    			Integer reportId = Integer.parseInt(req.getParameter("reportId"));
    			Long generationId = Long.parseLong(req.getParameter("generationId"));
    			String domainName = req.getParameter("domainName");
    			CustomReportListener listener = ReportClientUtil.getReportListener(req,reportId);
    			params.put("listener",listener);
    			JSONObject selectedSidsJson=new JSONObject(req.getParameter("selectedSids"));
    			ArrayList objectIdList=new ArrayList();
				Integer objectId=selectedSidsJson.getInt("objectId");
				params.put("objectId", objectId);
				params.put("oldReportId", reportId);
				if(req.getParameter("dbFilterDetails")!= null) {
					String dbFilterDetailStr= req.getParameter("dbFilterDetails");
					JSONObject dbFilterDetails = new JSONObject(dbFilterDetailStr);
					params.put("dbFilterDetails", dbFilterDetails);
				}
				// Object id 3 gets a fixed set of management ids on the listener.
				if(objectId.equals(3)){
	    			listener.mgmtIds = new int[]{3020, 3018, 3016, 3022};
				}
    			objectIdList.add(objectId);
    			// The listener is reconfigured for the single selected object class and its base
    			// table before the selected SIDs are resolved.
    			String srcTableName=DirectoryObjectAPI.getInstance().getObjectClass(objectId).getBaseTable();
    			listener.baseTableName = srcTableName;
				listener.objectIds = objectIdList;
				if(menuId != null) {
					params.put("menuId", menuId);
				}
				Integer mgmtReportId = null;
    			// When a management report is given, its result table name becomes the listener's
    			// mgmtResultTableName, which is where the selected rows are copied.
    			if(req.getParameter("mgmtReportId")!=null){
    				mgmtReportId = Integer.parseInt(req.getParameter("mgmtReportId"));
    				params.put("mgmtReportId", mgmtReportId);
    				DataObject obj=ReportHandler.getReportDetails(mgmtReportId);
    				Row r=obj.getFirstRow("ADSMReports");
    				listener.mgmtResultTableName = (String)r.get("RESULT_TABLE_NAME");
    			}
    			
    			if(req.getParameter("actionInput") != null) {
    				AdmpInput admpInput = new AdmpInput((new JSONObject(req.getParameter("actionInput"))));
    				params.put("mgmtActionInput", admpInput);
    			}
    			// Resolves the selection against the listener's result table for this generation.
    			// It then copies those rows into the management result table, which yields the
    			// mgmtGenerationId that later polls use.
    			ArrayList selectedSidList=ReportResultInputUtil.getSelectedSids(selectedSidsJson, null, null, listener.resultTableName, generationId, srcTableName, null, null, null, params, rb);
				String description = "Reports to On the fly management from report : "+reportId+" to mgmtAction : "+mgmtReportId;
     			listener.mgmtGenerationId = ReportClientUtil.copyUserResult(selectedSidList, mgmtReportId, listener.mgmtResultTableName, loginId, description);
    			// The updater is initialised and attached, and the bulk and custom-report flags
    			// are set, before the listener is handed to the controller.
    			StatusUpdater statusUpdater=(StatusUpdater)new RVMgmtResultStatusUpdater();
    			statusUpdater.init(null, null);
    			listener.setStatusController(statusUpdater);
    			listener.isBulkModification = Boolean.TRUE;
    			listener.isCustomReportMgmtAction = Boolean.TRUE;
    			com.adventnet.sym.adsm.common.webclient.reports.ReportController.getInstance().mgmtAction(listener.mgmtGenerationId, req, params, listener);
    			req.setAttribute("listener : ", listener);
				// The client needs these ids to poll getDynamicUpdateManagementDetails and fetch
				// getMgmtReportResult.
				responseObj.put("mgmtGenerationId", listener.mgmtGenerationId);
				responseObj.put("mgmtReportId", mgmtReportId);
				responseObj.put("menuId", menuId);
    			responseObj.put("selectedObjectId", objectId);
    		}else if(action.equalsIgnoreCase("Stop")){
    			Long mgmtGenerationId = Long.parseLong(req.getParameter("mgmtGenerationId"));
    			CustomReportListener listener = com.adventnet.sym.adsm.common.webclient.reports.ReportController.getInstance().getCustomReportListener(mgmtGenerationId);
    			StatusUpdater dynamicUpdator=com.adventnet.sym.adsm.common.webclient.reports.ReportController.getInstance().getCustomStatusUpdater(mgmtGenerationId);
    			// Only the login that owns the listener can interrupt it. For anyone else the
    			// request does nothing, but the same response is still sent.
    			if(loginId.equals(listener.loginId)){
    				dynamicUpdator.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
    				listener.stopReport();
    			}
    		}
			// Added for both actions.
			responseObj.put("moreText", "admp.reports.common.reporttablinks.more");
    		response.setContentType("application/json");
    		PrintWriter out = response.getWriter();
    		out.println(responseObj.toString());	
			out.flush();	
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Returns the rows of a management action's result, with modified columns, count, sort state
     * and the hide-password setting. Access is gated like getReportResultRows.
     */
    public void getMgmtReportResult(HttpServletRequest request, HttpServletResponse response){
    	try{
    		JSONObject responseObj=new JSONObject();
    		if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) || ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) || ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID)){
	    		JSONObject requestParams = new JSONObject(request.getParameter("params"));
				Long mgmtGenerationId = requestParams.getLong("mgmtGenerationId");
				Integer mgmtReportId = requestParams.getInt("mgmtReportId");
				Boolean isReportRunning = requestParams.optBoolean("isReportRunning",false);
				HttpSession session  = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				requestParams.put("loginId", loginId);
				Integer reportId = requestParams.getInt("reportId");
    			Integer selectedObjectId= requestParams.getInt("selectedObjectId");
				// The report's listener is repointed at the management result table and generation
				// for the selected object class before the result is read.
				CustomReportListener listener = ReportClientUtil.getReportListener(request,reportId);
				DataObject obj=ReportHandler.getReportDetails(mgmtReportId);
	    		Row r=obj.getFirstRow("ADSMReports");
	    		listener.mgmtResultTableName = (String)r.get("RESULT_TABLE_NAME");
	    		listener.mgmtGenerationId = mgmtGenerationId;
	    		ArrayList objectIdList=new ArrayList();
	    		objectIdList.add(selectedObjectId);
	    		String srcTableName=DirectoryObjectAPI.getInstance().getObjectClass(selectedObjectId).getBaseTable();
    			listener.baseTableName = srcTableName;
				listener.objectIds = objectIdList;
				JSONArray attributeIds = new JSONArray();
				// attributeIds is passed in empty and returned to the client unchanged under
				// "attributeIds".
				JSONArray modifiedList=ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId, attributeIds);
				// When the client sends no pageNavigation, the user's default navigation config is
				// used.
				JSONObject pageNavigation=requestParams.optJSONObject("pageNavigation");
				if(pageNavigation==null){
					pageNavigation = ReportClientUtil.getDefaultNavigationConfig(loginId);
				}
				JSONObject resultJSON = ReportResultUtil.setModifyResult(requestParams,listener, mgmtReportId, listener.mgmtGenerationId, listener.mgmtResultTableName, pageNavigation,isReportRunning);
				JSONArray resultList = resultJSON.getJSONArray("list");
				// Rows are keyed by OBJECT_GUID. The running flag tells both the formatter and the
				// count query whether the action is still in progress.
				resultList = ReportResultUtil.getUICustomizedData(listener.reportId, modifiedList, resultList, resultJSON.getJSONObject("multipleValuesSids"), loginId, "OBJECT_GUID", isReportRunning,false,true,false);
				Integer count = ReportResultUtil.getMgmtReportCount(listener.mgmtGenerationId, listener.mgmtResultTableName,isReportRunning);
				responseObj.put("pageNavigation",pageNavigation);
    			responseObj.put("columns",modifiedList);
    			responseObj.put("attributeIds", attributeIds);
    			responseObj.put("exportDescription", "exportDescription");
    			responseObj.put("resultList", resultList);
    			responseObj.put("count", count);
				// The sort attribute and direction come from the result itself, so the client
				// shows the sort that was actually applied.
				responseObj.put("sortAttribId", resultJSON.getInt("sortAttribId"));
				responseObj.put("sortingOrder", resultJSON.getBoolean("ascending"));
				boolean hidePassword = PasswordUtil.getHidePasswordValue();
	            responseObj.put("hidePassword",hidePassword);
	    		response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.println(responseObj.toString());	
				out.flush();	
    		}else{
    			responseObj.put("isAuthorized", false);
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
}
