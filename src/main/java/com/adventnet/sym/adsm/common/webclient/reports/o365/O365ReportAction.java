/*
 * Serves the JSON and export endpoints for the M365 tenant reports. A report id from the request
 * selects a report listener, either created by reflection from the report's class name or fetched
 * through ReportClientUtil. getReportResultLayout returns the column layout and UI flags for a
 * report. getReportResultRows checks that the login may use the tenant, stores any page-size
 * change and returns customized rows. exportReport first checks the same tenant access, then
 * gathers export settings into an input map, adds risk header fields for risk report ids and hands
 * the work to the listener before writing an optional audit record.
 */
package com.adventnet.sym.adsm.common.webclient.reports.o365;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowAction;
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

public class O365ReportAction extends DispatchAction {

	/**
	 * Volatile, so that a thread reading a non-null value in getInstance also sees the fully built
	 * action.
	 */
	private static volatile O365ReportAction instance = null;

	/**
	 * Double-checked lazy creation: the unlocked null test skips the lock once the instance
	 * exists, and the second test inside the lock stops two racing threads from each building one.
	 */
	public static O365ReportAction getInstance() {
		if (instance == null) {
			synchronized (WorkFlowAction.class) {
				if (instance == null) {
					instance = new O365ReportAction();
				}
			}
		}
		return instance;
	}


	/**
	 * Writes the layout JSON the client needs before it asks for rows: columns, attribute ids,
	 * filter flags, navigation config and an empty management-action block. Any exception is only
	 * printed, so the client may then get no body at all.
	 */
	public void getReportResultLayout(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
					.getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request
					.getParameter("reportId"));

			String action = "";
			if (request.getParameter("action") != null) {
				action = request.getParameter("action");
			}

			Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
			String className = (String) reportDetailsRow.get("CLASS_NAME");
			// The listener class comes from the report's CLASS_NAME column; trim guards against
			// stray spaces stored around the name. The class must have a public no-argument
			// constructor and extend AbstractListener, or the catch below is reached.
			Class classToInvoke = Class.forName(className.trim());
			AbstractListener listener = (AbstractListener) classToInvoke
					.newInstance();
			listener.init(request, reportDetailsRow);
			JSONObject reportResult = new JSONObject();

			JSONArray attributeIds = new JSONArray();
			// attributeIds is passed in empty and is then sent back to the client under the same
			// name next to the columns.
			JSONArray columns = ReportAttributeHandler.getInstance()
					.getViewColumn(reportId, loginId, rb, attributeIds);

			JSONObject reportResultFilter = new JSONObject();
			reportResultFilter.put("isRVOutputFilterAvailable",
					listener.isResultViewOutputFilterAvailable());
			// The listener supplies a resource key, not display text, so the label is resolved
			// through the request's bundle.
			reportResultFilter.put("filterDivLabelText",
					rb.getString(listener.getOutputFilterLabelText()));
			JSONObject outputFiltersList = new JSONObject();
			reportResultFilter.put("outputFiltersList", outputFiltersList);
			reportResult.put("outputCheckboxFiltersList",
					listener.outputCheckboxFiltersList());
			reportResult.put("columns", columns);
			reportResult.put("hasPermissionColumn",
					listener.isPermissionColumnIncluded());
			reportResult.put("hasViewACESColumn",
					listener.isViewAceColumnIncluded());
			reportResult.put("attributeIds", attributeIds);
			reportResult.put("pageNavigation",
					ReportClientUtil.getDefaultNavigationConfig(loginId));
			// For "showlist" the client gets an empty mgmtAction object. For any other action,
			// including none, it gets the three keys, each with an empty array.
			if (action.equalsIgnoreCase("showlist")) {
				reportResult.put("mgmtAction", new JSONObject());
			} else {
				JSONObject mgmtAction = new JSONObject();
				mgmtAction.put("reportActions", new JSONArray());
				mgmtAction.put("menus", new JSONArray());
				mgmtAction.put("workFlowMenus", new JSONArray());
				reportResult.put("mgmtAction", mgmtAction);

			}
			reportResult.put("reportResultFilter", reportResultFilter);
			reportResult.put("isAddCustomAttributeLinkAuthorized", false);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(reportResult.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one page of rows. The tenant check runs first, so an unauthorized login gets only
	 * isAuthorized=false and the report id is never parsed.
	 */
	public void getReportResultRows(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			JSONObject resultRows = new JSONObject();

			String viewOf = "Default";
			// This copy of params is used only to read viewOf; the copy parsed again below is the
			// one that receives the columns and goes to the row query.
			JSONObject getparams = new JSONObject(request.getParameter("params"));

			if (getparams.has("viewOf") && getparams.get("viewOf") != null) {
				viewOf = (String) getparams.get("viewOf");
			}

			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String o365TenantId = request.getParameter("o365TenantId");
			boolean isAuthorized = O365MgmtHandler.checkM365TenantAuthorized(o365TenantId, loginId);
			if(!isAuthorized) {
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
				return;
			}
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			
			AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
			
			JSONObject params = new JSONObject(request.getParameter("params"));

			JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
			boolean isNavigate = pageNavigateData.getBoolean("isNavigate");

			// When the user changed the page size, the new range becomes the stored default for
			// this login, so later layout calls return it through getDefaultNavigationConfig.
			if (isNavigate) {
				NavigateRangeUtil.setDefaultRange("ReportResult", pageNavigateData.getInt("range"), loginId);
			}

			JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, null, loginId, rb, new JSONArray(), viewOf);
			params.put("columns", columns);
			
			// The util's result must hold resultRows, multipleValuesSids and uniqueColumn, since
			// each is read with a getter that throws when the key is absent.
			resultRows = O365ReportResultUtil.getO365ReportResultRows(loginId, reportId, params, request);
			// The customized rows are stored under lowercase "resultrows"; the raw "resultRows"
			// from the util also stays in the response.
			resultRows.put("resultrows", ReportResultUtil.getUICustomizedData(reportId, columns, resultRows.getJSONArray("resultRows"), resultRows.getJSONObject("multipleValuesSids"), loginId, resultRows.getString("uniqueColumn"), false, false, false, false));
			resultRows.put("columns", columns);
			resultRows.put("pageNavigateData", pageNavigateData);
			resultRows.put("hasPermissionColumn", listener.isPermissionColumnIncluded());
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(resultRows.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands the export to the listener, which writes the file to the response. The export request
	 * attribute is set before the listener is fetched, so the listener can see it. Unlike the rows
	 * call, the listener is obtained before the tenant check.
	 */
	public void exportReport(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			String viewOf = "Default";
			JSONObject getparams = new JSONObject(request.getParameter("params"));

			if (getparams.has("viewOf") && getparams.get("viewOf") != null) {
				viewOf = (String) getparams.get("viewOf");
			}
			
			request.setAttribute("export", true);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			String module = "riskReport";
			Map<String, Object> inputParams = new HashMap<>();
			AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
		
			String o365TenantId = request.getParameter("o365TenantId");
			boolean isAuthorized = O365MgmtHandler.checkM365TenantAuthorized(o365TenantId, loginId);
			if(!isAuthorized) {
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", Boolean.FALSE));
				return;
			}
			// The tenant id is used as the listener's domain name and, for risk reports, as
			// DOMAIN_NAME in the input map.
			listener.setDomainName(o365TenantId);
			Long o365DomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// Stored per-login export settings supply the defaults. The casts assume showLogo and
			// showSerialNumber are Booleans and rowLimit is a Long.
			HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId, null, false);
			String description = exportSettings.get("description").toString();
			String fileName = exportSettings.get("fileName").toString();
			boolean showLogo = (Boolean) exportSettings.get("showLogo");
			boolean showSerialNumber = (Boolean) exportSettings.get("showSerialNumber");
			Long exportRowLimit = (Long) exportSettings.get("rowLimit");
			// Risk reports replace the stored description with the report's own localized one and
			// add the HEADER_PARAMS block shown above the export.
			if (RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)) {
				Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
				description = rb.getString((String) reportDetailsRow.get("DESCRIPTION"));
				ArrayList<Long> ompReportIds = RiskReportUtil.getADMPVsOMPReportMapping(reportId);
				Long generationTime = null;
				if(!ompReportIds.isEmpty()) {
					Hashtable<Long,JSONObject> reportGenDetails = O365ReportResultUtil.getReportGenerationDetailsForOMP(ompReportIds, o365DomainId, loginId, rb);
					// Generation details count only when one entry came back for each mapped id.
					// The loop then keeps the date and time of the last non-empty entry. For
					// example, with two ids and two non-empty entries the second id's values win;
					// with two ids but one entry returned, no date is set and generationTime stays
					// null.
					if(reportGenDetails.size() == ompReportIds.size()) {
						for(Long riskReportId : ompReportIds) {
							JSONObject object = reportGenDetails.get(riskReportId);
							if(object != null && !object.isEmpty()) {
								inputParams.put("date", object.get("genTime")); //No I18N
								generationTime = object.getLong("time");
							}
						}
					}
				}
				inputParams.put("isRisk", true);	
				LinkedHashMap headerParams = new LinkedHashMap();
				DataObject reportDO = ReportHandler.getReportDetails(reportId);
				Row reportRow = reportDO.getFirstRow("ADSMReports");
				headerParams.put("admp.risk.report.indicator_name", rb.getString((String) reportRow.get("REPORT_NAME")));
				String reportDescription = rb.getString((String) reportRow.get("DESCRIPTION"));
				headerParams.put("admp.common.attrib_disp_name.desc", reportDescription);
				Long riskIndicatorId = RiskReportUtil.REPORT_ID_VS_RISK_ID.get(reportId);
				String settingsInputText = RiskReportUtil.getRiskReportSettingsInputTextForExport(riskIndicatorId, loginId, o365TenantId, reportId, rb);
				// A settings text that is empty or only whitespace adds no Settings line to the
				// header.
				if(!settingsInputText.isEmpty() && !settingsInputText.trim().equalsIgnoreCase("")) {
					headerParams.put("admp.deleg.hdt_deleg.rmp.Settings", settingsInputText);
				}
				// The objects-assessed count is always written as 0 here.
				headerParams.put("admp.risk.report.objects_assessed", 0);
				// generationTime stays null unless every risk id returned non-empty generation
				// details. In that case the generated-on line is left out of the header.
				if (generationTime != null) {
					String dateString = DateTimeUtil.getOnlyDateFormat(loginId).format(new Date(generationTime));
					String timeString = DateTimeUtil.getOnlyTimeFormat(loginId).format(new Date(generationTime));
					String dateAtTimeString = dateString+" "+rb.getString("admp.risk.report.at")+" "+timeString;
					headerParams.put("admp.risk.report.report_generated_on", dateAtTimeString);
				}
				headerParams.put("aad.config.label.tenant", o365TenantId);
				inputParams.put("HEADER_PARAMS", headerParams);	
				inputParams.put("DOMAIN_NAME", o365TenantId);
			}
			inputParams.put("o365TenantId", o365TenantId);
			inputParams.put("o365DomainId", o365DomainId);
			inputParams.put("reportId", reportId);
			inputParams.put("desc", description);
			inputParams.put("fileName", fileName);
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("showLogo", showLogo);
			inputParams.put("showSerialNumber", showSerialNumber);
			inputParams.put("exportRowLimit", exportRowLimit);
			inputParams.put("module", module);
			// An empty selectedSids array leaves the key out of the input map, so only a non-empty
			// selection is passed on.
			if (getparams.has("checkSIDs")) {
				JSONObject checkSIDs = (JSONObject) getparams.get("checkSIDs");
				JSONArray selectedSids = (JSONArray) checkSIDs.get("selectedSids");
				if (!selectedSids.isEmpty()) {
					inputParams.put("selectedSids", selectedSids);
				}
			}

			JSONObject reqParamsJSON = new JSONObject(request.getParameter("params"));
			ReportReqParams reqParams = new ReportReqParams(reqParamsJSON);
			reqParams.setLoginId(loginId);
			reqParams.setReportId(reportId);
			reqParams.setRb(rb);

			ArrayList attributelist = null;
			String reportList = request.getParameter("reportList");
			// reportList must be present. Only the value "true" loads the view's column list;
			// otherwise the listener receives a null attribute list.
			if (reportList.equals("true")) {
				attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId, null, loginId, null, viewOf);
			}

			String reportType = request.getParameter("reportType");
			// A missing reportType becomes an empty string, so the toLowerCase call in the audit
			// below cannot hit null.
			if (reportType == null) {
				reportType = "";
			}
			
			DataObject obj = ReportHandler.getReportDetails(reportId);
			Row r = obj.getFirstRow("ADSMReports");
			// The listener is passed to itself as well. Its export must finish first, because the
			// audit reads the file name and row count that the export records.
			listener.exportReport(r, reportType, attributelist, inputParams, request, response, reportList, listener, reqParams);
			// An audit record is written only when export auditing is switched on. Its module key
			// is always the risk assessment one, for risk and non-risk reports alike.
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId,
						HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(),
						"admp.risk.reports.risk_assessment_report", (String) r.get("REPORT_NAME"), reportId, "-",
						false, listener.getExportFileName(), reportType.toLowerCase(), "-", listener.getExportRowCount());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
