package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

// Handles the server-side actions behind the report pages: fetching management
// report results, polling dynamic updates, exporting reports, and listing output filters.
public class ReportAction extends DispatchAction
{
	/**
	 * <p>
	 * Gets a page of the generated management result rows and builds the response as JSON. 
	 * The management report results use additional pagination.
	 * 
	 * @param request
	 * @param response
	 */
	public void getMgmtReportResult(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long mgmtGenerationId = requestParams.getLong("mgmtGenerationId");
			Integer mgmtReportId = requestParams.getInt("mgmtReportId");
			Boolean isReportRunning = requestParams.optBoolean("isReportRunning", false);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			requestParams.put("loginId", loginId);
			Integer reportId = requestParams.getInt("reportId");
			AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
			DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
			Row r = obj.getFirstRow("ADSMReports");
			if(ReplicationUtil.isReplicationReport(reportId)) {
				listener.mgmtResultTableName = "ADSMReplMgmtResult";
			}
			else {
				listener.mgmtResultTableName = (String) r.get("RESULT_TABLE_NAME");
			}
			listener.mgmtGenerationId = mgmtGenerationId;
			JSONArray attributeIds = new JSONArray();
			JSONArray modifiedList = ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId, attributeIds);
			JSONObject pageNavigation = requestParams.optJSONObject("pageNavigation");

			if(pageNavigation == null) {
				pageNavigation = ReportClientUtil.getDefaultNavigationConfig(loginId);
			}
			JSONObject resultJSON = ReportResultUtil.setModifyResult(requestParams, listener, mgmtReportId, listener.mgmtGenerationId, listener.mgmtResultTableName, pageNavigation, isReportRunning);
			JSONArray resultList = resultJSON.getJSONArray("list");
			resultList = ReportResultUtil.getUICustomizedData(modifiedList, resultList, resultJSON.getJSONObject("multipleValuesSids"), loginId, listener, "OBJECT_GUID", Boolean.FALSE,Boolean.TRUE);
			// To get the report count when real time data is executing
			Integer count = ReportResultUtil.getMgmtReportCount(listener.mgmtGenerationId, listener.mgmtResultTableName ,isReportRunning);
			responseObj.put("pageNavigation", pageNavigation);
			responseObj.put("columns", modifiedList);
			responseObj.put("attributeIds", attributeIds);
			responseObj.put("exportDescription", "exportDescription");
			responseObj.put("resultList", resultList);
			responseObj.put("count", count);
			responseObj.put("sortAttribId", resultJSON.getInt("sortAttribId"));
			responseObj.put("sortingOrder", resultJSON.getBoolean("ascending"));
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Returns the current status of the management report generation as JSON.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getDynamicUpdateMgmtDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{

		JSONObject jsonObject = null;		
		try {
			request.getSession();
			JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
			Long mgmtGenerationId = Long.parseLong(request.getParameter("mgmtGenerationId"));
			StatusUpdater dynamicUpdator =  ReportController.getInstance().getStatusUpdater(mgmtGenerationId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			if(dynamicUpdator == null){
				jsonObject = new JSONObject();
				jsonObject.put("isCompleted", true);
			}else {
				jsonObject = dynamicUpdator.getJSONObject(reqJSONObject,rb);
			}
			if(jsonObject.has("isCompleted") && jsonObject.getBoolean("isCompleted")) {
				ReportController.getInstance().removeGenId(mgmtGenerationId);
			}

			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(jsonObject.toString());
			out.flush();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Exports a report based on the request details specified via {@code request} in a specific format like 
	 * CSV, XLSX, etc., and writes the export to {@code response}. 
	 * 
	 * @param request
	 * @param response
	 */
	public void exportReport(HttpServletRequest request, HttpServletResponse response)
	{
	String tile = "printPage";
	try
	{  
		String viewOf="Default";
		JSONObject getparams = new JSONObject(request.getParameter("params"));
		if((getparams.has("viewOf")) && (getparams.get("viewOf")!=null)){
			viewOf = (String)getparams.get("viewOf");
		}
		request.setAttribute("export", true);
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
		Long actionId = ClientUtil.getActionId(reportId);
		Boolean isRisk = Boolean.valueOf(request.getParameter("isRisk"));
		String module = "scheduleReport";
		if (isRisk) {
			actionId = DelegationUtil.AD_SECURITY_RISK_ASSESSMENT;
			module = "riskReport";
		}
		Long generationId = Long.parseLong(request.getParameter("generationId"));
		if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
			if (!checkDomainBasedAuthorization(generationId, request, actionId)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
		}
		Integer mgmtReportId = null;
		if (request.getParameter("mgmtReportId") != null)
		{
			mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
		}
		Long menuId = null;
		if ( request.getParameter("menuId")!=null)
		{
			menuId = Long.valueOf(request.getParameter("menuId")); 
		}
		Map inputParams = new HashMap();
		AbstractListener listener = null;
		if(CustomReportUtil.isCustomReport(reportId) || CustomReportUtil.isADSearch(reportId) || (RiskReportUtil.isRiskReport(reportId) && mgmtReportId!=null)) {
			listener = ReportClientUtil.getReportListener(mgmtReportId, request);
		}else {
			listener = ReportClientUtil.getReportListener(reportId, request);
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
		Long time=(Long)row.get("CREATION_TIME");
		String genTime=DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
		HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId, generationId,Boolean.FALSE);
		String description = exportSettings.get("description").toString();
		String fileName	= exportSettings.get("fileName").toString();		
		boolean showLogo	= (Boolean) exportSettings.get("showLogo");
		boolean showSerialNumber = (Boolean) exportSettings.get("showSerialNumber");
		boolean showHyphen = (Boolean) exportSettings.get("showHyphen");
		Long  exportRowLimit = (Long)exportSettings.get("rowLimit");
		inputParams.put("reportId", reportId);
		inputParams.put("generationId", generationId);
		inputParams.put("desc",description);
		inputParams.put("fileName",fileName);
		inputParams.put("date",genTime);
		inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
		inputParams.put("showLogo", showLogo);
		inputParams.put("showSerialNumber", showSerialNumber);
		inputParams.put("showHyphen", showHyphen);
		inputParams.put("exportRowLimit", exportRowLimit);
		inputParams.put("module", module);
		inputParams.put("isRisk", isRisk);
		if (isRisk) {
			LinkedHashMap riskSummaryParams = new LinkedHashMap<>();
			DataObject reportDO = ReportHandler.getReportDetails(reportId);
			Row reportRow = reportDO.getFirstRow("ADSMReports");
			riskSummaryParams.put("admp.risk.report.indicator_name", rb.getString((String)reportRow.get("REPORT_NAME")));
			String reportDescription = rb.getString((String)reportRow.get("DESCRIPTION"));
			riskSummaryParams.put("admp.common.attrib_disp_name.desc", reportDescription);
			ArrayList domainList = ListenerUtil.getDomainList(generationId);
			String domainStr = "";
			for (int i=0;i<domainList.size();i++) {
				if (i==0)
					domainStr = (String) domainList.get(i);
				else
					domainStr = domainStr + "," + (String) domainList.get(i);
			}
			riskSummaryParams.put("admp.deleg.hdt_deleg.rmp.Settings", exportSettings.get("riskInputSettings").toString());
			riskSummaryParams.put("admp.risk.report.objects_assessed", 0);
			String dateString = DateTimeUtil.getOnlyDateFormat(loginId).format(new Date(time.longValue()));
			String timeString = DateTimeUtil.getOnlyTimeFormat(loginId).format(new Date(time.longValue()));
			String dateAtTimeString = dateString + " "+rb.getString("admp.risk.report.at")+" " + timeString;
			riskSummaryParams.put("admp.risk.report.report_generated_on", dateAtTimeString);
			riskSummaryParams.put("admp.common.attrib_disp_name.dn_domain_name", domainStr);
			inputParams.put("RISK_PARAMS",riskSummaryParams);
			inputParams.put("DOMAIN_NAME", domainStr);
		}
		if(getparams.has("checkSIDs")) {
			JSONObject checkSIDs = (JSONObject) getparams.get("checkSIDs");
			JSONArray selectedSids = (JSONArray) checkSIDs.get("selectedSids");
			if (selectedSids.length() > 0) {
				inputParams.put("selectedSids", selectedSids );
			}
			JSONArray deSelectedSids = (JSONArray) checkSIDs.get("deSelectedSids");
			if (deSelectedSids.length() > 0) {
				inputParams.put("deSelectedSIDs", deSelectedSids );
			}
		}
		String intersect = request.getParameter("intersect");

		JSONObject reqParamsJSON = new JSONObject(request.getParameter("params"));
			ReportReqParams reqParams =new ReportReqParams(reqParamsJSON);
			reqParams.setLoginId(loginId);
			reqParams.setGenerationId(generationId);
			if(reportId>=20000) {
				reqParams.setReportId(mgmtReportId);
			}
			else {
				reqParams.setReportId(reportId);
			}
			reqParams.setRb(rb);

			ArrayList attributelist = null ;
			String reportList = request.getParameter("reportList");
			if(reportList.equals("true"))
			{
				attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId, null, loginId,(ArrayList)null,viewOf);
			}
			else
			{

				if(reportId<20000){
					attributelist = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);

				}else{
					attributelist = ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId);
				}

				DataObject mgmtActionDataObject = ReportHandler.getReportDetails(mgmtReportId); 
				Row mgmtActionRow = mgmtActionDataObject.getFirstRow("ADSMReports");
				String descActionName = (String)mgmtActionRow.get("REPORT_NAME");
				if (menuId != null){
					Hashtable  menuProps =CategoryHandler.getMenuProps(menuId);
					descActionName = (String)menuProps.get("MENU_NAME");
				}
				inputParams.put("desc",rb.getString(descActionName));
				inputParams.put("Description", rb.getString("Action") );
				inputParams.put("isMgmtReport", true);
				if(mgmtReportId.equals(442)) {
					listener.setMgmtResultTableName("ADSMReplMgmtResult");
				}
				else {
					listener.setMgmtResultTableName((String) mgmtActionRow.get("RESULT_TABLE_NAME"));
				}				
				listener.setMgmtGenerationId(generationId);

			}

			JSONArray columns =  ReportAttributeHandler.getInstance().getViewColumn(reportId, null, loginId,rb,new JSONArray(),viewOf);
			HashMap modifiedData = listener.updateAttributeList(generationId, reportId, request, columns);
			if(modifiedData != null){
				if(modifiedData.containsKey("baseTableName")){
					listener.baseTableName=(String)modifiedData.get("baseTableName");
				}
				attributelist = new ArrayList(FcJSONUtility.JSONArrayToList(columns, "properties"));
			}
			String reportType = request.getParameter("reportType");
			if (reportType == null)
				reportType = "";
		DataObject  obj = ReportHandler.getReportDetails(reportId);
		Row r = obj.getFirstRow("ADSMReports"); 
		listener.actionId = (Long)r.get("ACTION_ID");
		ArrayList trusteesList = null;
		HashMap inputvalues = ListenerUtil.getInputValues(generationId, reportId, request);
		if(inputvalues.containsKey("trusteesList")) {
			trusteesList = (ArrayList) inputvalues.get("trusteesList");
		}else if(inputvalues.containsKey("operatingSystem")) {
			trusteesList = (ArrayList) inputvalues.get("operatingSystem");
		}
		ArrayList sharesList = (ArrayList) inputvalues.get("path");
		if((trusteesList != null) && (trusteesList.size() != 0))
		{
			if(intersect != null && intersect.equalsIgnoreCase("true"))
			{
				listener.exportReport(r,reportType,attributelist,inputParams,request,response, reportList,listener,trusteesList,reqParams,intersect);        
			}
			else
			{
				listener.exportReport(r,reportType,attributelist,inputParams,request,response, reportList,listener,trusteesList,reqParams);        
			}
		}
		else if((sharesList != null) && (sharesList.size() != 0)&& (inputvalues.containsKey("searchPath")))
		{
			listener.exportReport(r, reportType, attributelist, inputParams, request, response, reportList, listener, sharesList,reqParams);        
		}
		else
		{
			listener.exportReport(r,reportType,attributelist,inputParams,request,response, reportList, listener,reqParams);
		}
		if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
			DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports" ,(String) r.get("REPORT_NAME") ,reportId, "-", Boolean.FALSE, listener.getExportFileName(), reportType.toLowerCase(), "-", listener.getExportRowCount());
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}

	}	

	public void exportGroupViewReport(HttpServletRequest request, HttpServletResponse response)
	{
		String tile = "printPage";
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Long actionId = ClientUtil.getActionId(reportId);
			if (!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			Map inputParams = new HashMap();
			Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
			String className = (String) reportDetailsRow.get("CLASS_NAME");
			Class classToInvoke = Class.forName(className.trim());
			AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
			listener.init(request, reportDetailsRow);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long generationId = Long.parseLong(request.getParameter("generationId"));
			Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
			Long time=(Long)row.get("CREATION_TIME");
			String genTime=DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
			HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId, generationId,Boolean.FALSE);		
			String fileName	= exportSettings.get("fileName").toString();
			String description = exportSettings.get("description").toString();
			boolean showLogo	= (Boolean) exportSettings.get("showLogo");
			boolean showSerialNumber = (Boolean) exportSettings.get("showSerialNumber");
			boolean showHyphen = (Boolean) exportSettings.get("showHyphen");
			Long  exportRowLimit = (Long)exportSettings.get("rowLimit");
			inputParams.put("fileName",fileName);
			inputParams.put("addLogoAndTitle", showLogo);
			inputParams.put("showLogo", showLogo);
			if(reportId.equals(ReportConstants.NTFS_PERMISSIONS_FOR_FOLDER_REPORT_ID)||reportId.equals(ReportConstants.NTFS_SHARES_IN_SERVERS_REPORT_ID) ||
					reportId.equals(ReportConstants.NTFS_NON_INHERITABLE_FOLDERS_REPORT_ID) || reportId.equals(ReportConstants.NTFS_FOLDERS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID)){
				inputParams.put("showSerialNumber", false);
			}else{
				inputParams.put("showSerialNumber", showSerialNumber);	
			}
			inputParams.put("showHyphen", showHyphen);
			inputParams.put("exportRowLimit", exportRowLimit);
			DataObject  obj = ReportHandler.getReportDetails(reportId);
			Row r = obj.getFirstRow("ADSMReports");
			if(description!=null && !description.equals(""))
			{
				inputParams.put("desc",description);
			}
			else if((String)row.get("DESCRIPTION")!=null && !((String)row.get("DESCRIPTION")).isEmpty())
			{
				inputParams.put("desc", (String)row.get("DESCRIPTION"));
			}
			else
			{
				inputParams.put("desc",rb.getString((String)r.get("DESCRIPTION")));
			}
			inputParams.put("date",genTime);
			inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("showLogo", showLogo);
			String reportType = request.getParameter("reportType");
			if (reportType == null)
				reportType = "";

			listener.exportReport(r, reportType, inputParams, request, response, listener);
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", (String) r.get("REPORT_NAME"), reportId, "-", Boolean.FALSE, listener.getExportFileName(), reportType.toLowerCase(), "-", listener.getExportRowCount());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	}

	/**
	 * This method fetches the summaries of the output filter.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getOutputFiltersList(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			request.getSession();
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			AbstractListener listener = ReportClientUtil.getReportListener(reportId,request);
			Long generationId	= Long.parseLong(request.getParameter("generationId"));
			Integer fromIndex = 1;
			if (request.getParameter("fromIndex") != null) {
				fromIndex = Integer.parseInt(request.getParameter("fromIndex"));
			}
			String searchText = null;
			if (request.getParameter("searchText") != null) {
				searchText = request.getParameter("searchText");
				searchText = "*" + searchText + "*";
			}
			Integer totalFiltersCount = ReportResultInputUtil.getCVCSelectedInputsCount(reportId,generationId,searchText);

			ArrayList<Hashtable<String ,ArrayList<Hashtable<String ,Object>>>> cvcInputList = ReportResultInputUtil.getCVCSelectedInputList(reportId, generationId, fromIndex, searchText);
			ArrayList<Hashtable<String, Object>> outputFiltersList = listener.getReportInputParam(cvcInputList);
			JSONArray outputFiltersListJson = FcJSONUtility.listToJSONArray(outputFiltersList);

			JSONObject responseObj = new JSONObject();
			responseObj.put("cvcDataId" , Long.valueOf(reportId.intValue()));
			responseObj.put("filtersCount" , totalFiltersCount);
			responseObj.put("filtersList" , outputFiltersListJson);
			responseObj.put("scriptConfigId", ReportsUtil.REPORT_RESULTVIEW_NORMALFLOW_OUTPUTFILTERS_SCRIPTCONFIG_ID); 

			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
