package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAction extends DispatchAction
{
	public void getAvailableReports(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			final HttpSession session = request.getSession();
			final ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

			JSONArray availableReports;
			JSONArray availableReportsList = new JSONArray();
			
			authObject.getActionArray();
			availableReports = CategoryHandler.getCategories(authObject.getActionArray(), rb, "report");
			
			for(int i=0; i < availableReports.length(); i++)
			{
				JSONObject availableReport = (JSONObject) availableReports.getJSONObject(i);
				
				if(availableReport.getLong("REPORT_CATEGORY_ID") == 12)
				{
					JSONArray childList = availableReport.getJSONArray("CHILD_LIST");
					for (int j = 0; j < childList.length(); j++)
					{
						JSONObject child = (JSONObject) childList.getJSONObject(j);
						if(child.getLong("SUB_CATEGORY_ID") == 707L)
						{
							JSONArray actionList = child.getJSONArray("ACTION_ITEMS");
							
							if(ClientUtil.checkAuthorization(request, 4003L))
							{
								actionList.put(getLinkForReport(-1, "delegation_adminauditreport", rb.getString("admp.deleg.hdt_deleg.hdd_reports.deleg_audit"), ""));
							}
							if(ClientUtil.checkAuthorization(request, 2002L)) 
							{
								actionList.put(getLinkForReport(-2, "delegation_auditreport", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.audit_reports"), ""));
							}
							if(PrivacyHandler.getInstance().isExportAuditEnabled() && ClientUtil.checkAuthorization(request, 2002L))
							{
								actionList.put(getLinkForReport(-3, "delegation_dataadministration", rb.getString("admp.deleg.hdt_deleg.data_administration.heading"), ""));
							}
						}
					}

				}
				if(availableReport.getLong("REPORT_CATEGORY_ID") != 14 && availableReport.getLong("REPORT_CATEGORY_ID") != 17)  //No I18N
				{
					availableReportsList.put(availableReport);
				}
			}
			JSONObject responseObj = new JSONObject().put("availableReports" , availableReportsList);
			
			if(ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(31512L)))
			{
				responseObj.put("isSchedulerAuthorized", true);
			}
			if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_SECURITY_RISK_ASSESSMENT))
			{
				responseObj.put("isRAAuthorized", true);
			}
			responseObj.put("showNeedMoreFeature", FcLayoutUtil.getRefValue("REMOVE_NEED_FEATURE_OPTION").booleanValue() == false || authObject.getLoginId() == 1);
			if(ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(31513L)))
			{
				responseObj.put("isAdvancedSchedulerAuthorized", true);
			}
			Hashtable iamAccountVsDetails = authObject.getAuthorizedIamAppAccountDetails();
			Enumeration e = iamAccountVsDetails.keys();
			boolean isO365AccountDelegated = false;
			while(e.hasMoreElements()) {
				String iamAppAccount = (String) e.nextElement();
				Hashtable iamAccountDetails = (Hashtable) iamAccountVsDetails.get(iamAppAccount);
				int iamAppId = (int) iamAccountDetails.get("iamAppId");
				if(iamAppId == 3 && (boolean) iamAccountDetails.get("isWaadAccountSelected")) {
					isO365AccountDelegated = true;
					break;
				}
			}
			boolean isADSearchDelegates = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID);
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID) || isO365AccountDelegated || isADSearchDelegates) {
				responseObj.put("isAuthorized", true);
			} else {
				responseObj.put("isAuthorized", false);
			} 
			responseObj.put("isADSearchDelegates", isADSearchDelegates);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
	}
		
	public JSONObject getReportToMgmtActions(Integer reportId,Long loginId, Long[] actionIds,HttpServletRequest request)
	{
		JSONObject mgmtAction = new JSONObject();
		try
		{
			AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
			
			if(reportId != 431 && reportId != 21 && reportId != 212 && 
					reportId != 903 && reportId != 6052 && reportId != 442 && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.DENY_BULK_MODIFY_ACTION_ID)) {
					 mgmtAction.put("reportActions",CategoryHandler.getReportActionsAsJSONArray(listener.getCategoryId(), actionIds));
			}
			else {
				 mgmtAction.put("reportActions",new JSONArray());
			}
			JSONArray menus = CategoryHandler.getReportMenusAsJSONArray(reportId, actionIds);
			JSONArray reportMenus = new JSONArray();
			JSONArray workFlowMenus = new JSONArray();
			for(int i=0; i < menus.length(); i++)
			{
				JSONObject menu = (JSONObject) menus.getJSONObject(i);
				
				if(menu.getInt("MENU_ID") == 11)
				{   
					workFlowMenus = CategoryHandler.getWorkFlowMenusAsJSONArrays(reportId, "", loginId, true);					
				}
				else {
					reportMenus.put(menu);
				}
			}
			
			mgmtAction.put("menus",reportMenus);                                                   
			mgmtAction.put("workFlowMenus",workFlowMenus);        
			HttpSession session = request.getSession();
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			
			ArrayList domainList = authObject.getDomainList();
			Properties domainprop = (Properties) domainList.get(0);            
			String selectedDomainName = domainprop.getProperty("DOMAIN_NAME");
			final boolean deleteProp = DeprovisionUtil.checkDeleteProp(selectedDomainName);
			boolean isFirstDelete = false;
			if(ClientUtil.checkAuthorization(request, selectedDomainName,5000L))
			{
				isFirstDelete = AdminUtil.getRefValue("IS_FIRST_DELETE");
			}
		
			JSONObject moreData = new JSONObject();
			moreData.put("deleteProp", deleteProp);
			moreData.put("isFirstDelete", isFirstDelete);
			moreData.put("resultTable", listener.getResultTableName());
			moreData.put("hasBusinessWFPerms", ClientUtil.checkAuthorization(request, new long[]{8000L}));
			mgmtAction.put("moreData", moreData);
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		return mgmtAction;
	}
	
	public JSONArray getDomainListJSON(ADMPAuthObject authObject, Long actionId) throws Exception{
		
		JSONArray domains = new JSONArray();
		JSONArray domainList = authObject.getDomainListJSON();
		
		for (int i = 0; i < domainList.length(); i++) {
			JSONObject domain = (JSONObject) domainList.getJSONObject(i);
			
			if (ClientAuthorizationUtil.isAuthorized(authObject,domain.getString("DOMAIN_NAME"), actionId)) {
				domains.put(domain);
			}
		}
		return domains;
	}
	
	public void getReportInputs(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			Integer reportId = Integer.parseInt((String) request.getParameter("reportId"));
			Long actionId = ClientUtil.getActionId(reportId);
			Boolean isRisk = Boolean.parseBoolean(request.getParameter("isRisk"));
			if (isRisk) actionId = DelegationUtil.AD_SECURITY_RISK_ASSESSMENT;
			JSONObject reportInputs = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId))
			{
				reportInputs.put("isAuthorized", false);
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.println(reportInputs.toString());
				out.flush();
				return;
			}
			reportInputs.put("isAuthorized", true);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			final HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			authObject.getActionArray();
			Boolean isCrReportsAuthorized=true;
			
			Row row = ReportHandler.getReportDetailsRow(reportId);
			reportInputs.put("reportId",reportId);
			reportInputs.put("actionId",actionId);
			reportInputs.put("reportName",rb.getString((String)row.get("REPORT_NAME")));
			reportInputs.put("description",rb.getString((String)row.get("DESCRIPTION")));
			reportInputs.put("isFreeEdition",LicenseMgr.getInstance().isFreeEdition());
			reportInputs.put("helpLink",(String)row.get("HELP_LINK"));
			reportInputs.put("domains", getDomainListJSON(authObject, actionId));
            if(CommonUtil.isADMPLimitedFeatureupdated())
			{
				Properties securityMitigationProps = ReportHandler.getSecurityMitigationDetails(reportId);
				if(securityMitigationProps != null && securityMitigationProps.size() > 0)
				{
					reportInputs.put("securityMitigationDetails",securityMitigationProps);
				}
			}
	
			String baseTableName = (String) row.get("BASE_TABLE_NAME") ;
	
			if(ReportHandler.REPORT_FILTER_SUPPORTED_TABLE_NAMES_LIST.contains(baseTableName) && reportId != 953)
			{
				Integer objectId = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName).getId();
				JSONObject dbFilterInputs = new JSONObject();
				JSONArray dbFilterDetails = new JSONArray();
				dbFilterInputs.put(Integer.toString(objectId),CustomReportHandler.getDBColumnFilterInputs(objectId, reportId, loginId,rb));
				reportInputs.put("dbFilterInputs",dbFilterInputs);
	
				JSONObject dbFilterProp = new JSONObject();
				dbFilterProp.put("objectId", objectId);
				dbFilterProp.put("filters",new JSONArray());
				dbFilterDetails.put(dbFilterProp);
				reportInputs.put("dbFilterDetails",dbFilterDetails);
				reportInputs.put("presetdbFilterDetails",dbFilterDetails);

				//for logged in operator actionId checking mapped dbfiter actionId for the customReport affected. 
				if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID))
				{
				isCrReportsAuthorized=false;
				}
			}
			reportInputs.put("isCrReportAuthorized", isCrReportsAuthorized);
			final boolean isAuthorizedForAdvReport = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.DETAILED_GROUP_MEMBERS_ACTION_ID);
			if(isAuthorizedForAdvReport && (reportId == 110 || reportId == 10)){
				reportInputs.put("hasAdvReportLink",true);
			}else{
				reportInputs.put("hasAdvReportLink",false);
			}
			ReportInputUtil.fillReportInputs(reportId,reportInputs);
	
			if(request.getParameter("isDomainSettings") != null)
			{
				String domainName = request.getParameter("domainName");
				Long generationId = ReportHandler.getLastSyncReplReportId(reportId,loginId,domainName);
				if(generationId == null)
				{
					throw new Exception("Generation Id not found for report from domain setting redirect link - "+domainName);
				}
				reportInputs.put("generationId",generationId);
				HashMap selectedInputs = ListenerUtil.getInputValues(generationId,reportId, request);
				ReportInputUtil.fillSelectedValues(reportId, reportInputs.getJSONArray("inputComponents"),selectedInputs,rb);
			}
			else if(request.getParameter("dashboardReportMapping") == null)
			{
				Long generationId = ReportHandler.getRecentlyGeneratedReportId(reportId,loginId);
				if(isRisk && request.getParameter("generationId") != null)
				{
					generationId = Long.parseLong(request.getParameter("generationId"));
					
				}
				
				if(!(generationId == null || generationId==0))
				{
					reportInputs.put("generationId",generationId);
					Long dashboardReportMapping = DashboardReportUtil.getDashboardMappingFromGenerationId(generationId);
					if(dashboardReportMapping.compareTo(0L) == 0)
					{
						HashMap selectedInputs = ListenerUtil.getInputValues(generationId,reportId, request);
						ReportInputUtil.fillSelectedValues(reportId, reportInputs.getJSONArray("inputComponents"),selectedInputs,rb);
					}
					else
					{
						HashMap selectedInputs = ListenerUtil.getInputValuesForDashBoard(dashboardReportMapping,reportId, request);
						ReportInputUtil.fillSelectedValues(reportId, reportInputs.getJSONArray("inputComponents"),selectedInputs,rb);
						if(selectedInputs.containsKey("dashBoardReportResultFilters")){
							ReportInputUtil.fillDashBoardReportResultFilters(reportInputs,selectedInputs);
						}
					}
					
				}
			}
			else
			{
				if(request.getParameter("generationId") != null)
				{
					reportInputs.put("generationId",Long.parseLong(request.getParameter("generationId")));
				}
				Long dashboardReportMapping = Long.parseLong(request.getParameter("dashboardReportMapping"));
				HashMap selectedInputs = ListenerUtil.getInputValuesForDashBoard(dashboardReportMapping,reportId, request);
				ReportInputUtil.fillSelectedValues(reportId,reportInputs.getJSONArray("inputComponents"),selectedInputs,rb);
				if(selectedInputs.containsKey("dashBoardReportResultFilters")){
					ReportInputUtil.fillDashBoardReportResultFilters(reportInputs,selectedInputs);
				}
			}
	
			reportInputs.put("isProtectExportFilesEnabled",PrivacyHandler.getInstance().isProtectExportFilesEnabled());

			boolean viewTypeAvailable = false;
			
			if(!(Arrays.asList(528).contains(reportId)))
			{
				JSONArray viewOptions = ReportHandler.getMultivaluesFilter(reportId);
				
				if(viewOptions.length() > 1)
				{
					viewTypeAvailable = true;
				}
                reportInputs.put("viewOptions",viewOptions);
			}
			reportInputs.put("viewTypeAvailable", viewTypeAvailable);
			
			// Getting sub_category_id from report details table for reportId
			Long catId = (Long) row.get("SUB_CATEGORY_ID");
			
			Long parCatID = CategoryHandler.getCatIdFromSubCat(catId);
			
			String moduleName = LicenseMgr.getInstance().getLicenseModuName(parCatID);
			
			String licenseErrorMessage = LicenseMgr.getInstance().getlicenseMessage(moduleName, rb);
			
			Boolean isLicensed = true;
			
			if(!StringUtils.isEmpty(licenseErrorMessage))
			{
				isLicensed = LicenseMgr.getInstance().isModuleLicensed(moduleName);
			}
			
			reportInputs.put("isLicensed",isLicensed);
			
			reportInputs.put("moduleName",moduleName);
			
			reportInputs.put("licenseErrorMessage",licenseErrorMessage);
			
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(reportInputs.toString());
			out.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void createRequest(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject responseObj = new JSONObject();
			request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			Integer reportId = Integer.parseInt((String) request.getParameter("reportId"));
			ClientUtil.getActionId(reportId);
			
			String menuId = request.getParameter("menuId");
			 
			if (menuId != null && menuId.equalsIgnoreCase(WorkFlowUtil.CREATE_REQUEST_MENUID +"")) {
				JSONObject params = new JSONObject();
	
				params.put("subject", request.getParameter("subject"));
				params.put("description", request.getParameter("description"));
				params.put("priority", request.getParameter("priority"));
				params.put("requestAction", request.getParameter("requestAction"));
	
				Row r = ReportHandler.getReportDetailsRow(reportId);
				String resultTableName = (String) r.get("RESULT_TABLE_NAME");
				String baseTableName = (String) r.get("BASE_TABLE_NAME");
				Long generationID = Long.parseLong(request.getParameter("generationId"));
	
				if ((baseTableName == null || baseTableName.equalsIgnoreCase(""))
						&& request.getParameter("objectId") != null) {
					ObjectClass objClass = com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI
							.getInstance().getObjectClass(
									Integer.parseInt(request.getParameter("objectId")));
					baseTableName = objClass.getBaseTable();
				}
	
				ArrayList selectedSIDsList = new ArrayList();
				
				JSONObject selectedSidsJson = new JSONObject(request.getParameter("selectedSids"));
				
				selectedSIDsList = ReportResultInputUtil.getSelectedSids(selectedSidsJson, resultTableName,
						generationID, baseTableName, request.getParameter("domainName"));
	
	
				if (selectedSIDsList.size() > 0) {
					if (request.getParameter("domainName") != null) {
						params.put("domainName", request.getParameter("domainName"));
					}
	
					if (request.getParameter("inputValue") != null) {
						params.put("inputValue", request.getParameter("inputValue"));
					}
	
					if (WorkFlowClientUtil.createRequest(request, params, selectedSIDsList, reportId)) {
						responseObj.put("success", true);
					} else {
						responseObj.put("success", false);
					}
					responseObj.put("resultmsg",request.getAttribute("message"));
					responseObj.put("requestId",request.getAttribute("requestId"));
				} else {
					responseObj.put("success", false);
					responseObj.put("resultmsg",rb.getString("admp.reports.reports_to_wkflow.alert.please_select_any_object_for_domain"));
				}
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
