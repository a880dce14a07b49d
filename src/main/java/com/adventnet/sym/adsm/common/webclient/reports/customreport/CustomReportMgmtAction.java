/*
 * Serves the custom report screens over HTTP: it creates and updates custom reports, manages
 * report sub categories, deletes reports or checks edit rights, supplies editor and AD Search
 * inputs, saves AD Search defaults, and shares reports with technicians. Each handler reads
 * request parameters and the ADMP_SESSION_LOGIN_ID session attribute, checks delegation through
 * ClientAuthorizationUtil, passes the work to CustomReportHandler and CustomReportUtil, and prints
 * one JSON object to the response. Changes that succeed are recorded through the audit handlers,
 * using before and after snapshots of the report or its sharing. The singleton keeps no
 * per-request fields, so concurrent requests share only the static logger. Any exception is caught
 * and printed, which can leave the response body empty.
 */
package com.adventnet.sym.adsm.common.webclient.reports.customreport;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.automation.AutomationClientUtil;
import com.adventnet.sym.adsm.common.webclient.dashboard.DashboardUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomAttribUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomReportMgmtAction {

	/**
	 * Volatile is needed for the double-checked locking in getInstance, so that no thread sees a
	 * reference to an object that is only partly built.
	 */
	private static volatile CustomReportMgmtAction instance = null;
	private static Logger reportLogger = Logger.getLogger(CustomReportMgmtAction.class.getName());

	/**
	 * The outer null check skips the lock once the instance exists. The inner check, made under
	 * the class lock, stops two threads that both saw null from each creating an instance.
	 */
	public static CustomReportMgmtAction getInstance() {
		if (instance == null) {
			synchronized (CustomReportMgmtAction.class) {
				if (instance == null) {
					instance = new CustomReportMgmtAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the object. The static
	 * getReportBasedFilterDetails needs no instance at all.
	 */
	private CustomReportMgmtAction() {

	}

	// function to identify the call on save/update
	public void save(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Both report and rfConfig must be JSON object text. A missing or malformed value
			// throws here, the exception is printed below, and no response body is written.
			JSONObject reportData = new JSONObject(request.getParameter("report"));
			String action = request.getParameter("action");
			JSONObject rfConfigData = new JSONObject(request.getParameter("rfConfig"));
			JSONObject resultParams = new JSONObject();
			String status = "";
			// The value goes through String.valueOf so that a JSON number and a numeric string
			// both parse. For example, 12 and "12" both give 12L.
			Long subCategoryId = Long.parseLong(String.valueOf(reportData.get("subCategoryId")));
			JSONObject existingCRDetails = new JSONObject();
			JSONObject newCRDetails = new JSONObject();
			Integer auditAction = AdminAuditConstants.ACTION_CREATED;
			Long createdBy = 0L;
			// The id stays 0 when the report JSON has no reportId, which is the case for a new
			// report. The creator lookup on the next line still runs with 0.
			Integer reportId = 0;
			if (reportData.has("reportId")) {
				reportId = Integer.parseInt(String.valueOf(reportData.get("reportId")));
			}
			createdBy = CustomReportUtil.getCreatedBy(reportId, rb);
			// Access needs the custom report management delegation plus one of: the action is
			// save, the caller created the report, the caller has full permission, or the action
			// is update and the caller has edit permission. For example, action update, login 5,
			// creator 3, edit permission only: allowed. The same caller with full permission
			// removed and action other than save or update would be refused.
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && (action.equalsIgnoreCase("save") || loginId.equals(createdBy) || CustomReportUtil.hasFullPermission(reportId,loginId) || (action.equalsIgnoreCase("update") && CustomReportUtil.hasEditPermission(reportId, loginId)))) {
				// The sub category is checked before either branch, so a report is neither created
				// nor updated under a sub category that no longer exists.
				if (CustomReportUtil.isSubCategoryExists(subCategoryId)) {
					if (action.equalsIgnoreCase("save")) {
						// A true result from this check is reported as name_already_exist. The
						// flag is false here for a new report and true in the update branch.
						if (!CustomReportUtil.checkCustomReportAvailable(reportData, false)) {
							auditAction = AdminAuditConstants.ACTION_CREATED;
							resultParams = CustomReportHandler.addCustomReportDetails(loginId, reportData, rb, rfConfigData);
							// The handler's returned object becomes the whole response. Quick
							// link, role refresh and audit follow only when its status_message
							// equals Success, ignoring case.
							if (resultParams.getString("status_message").equalsIgnoreCase("Success")) {
								DashboardUtil.addCustomReportQuickLink(resultParams.getInt("reportId"));
								// The auth object stored in the session is used if present.
								// Otherwise a fresh one is built from the login id and is not put
								// back into the session. Either way its role details are reloaded
								// after the report has been created.
								ADMPAuthObject authObject = null;
								if (session.getAttribute("ADMP_AUTH_OBJECT") != null) {
									authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
								}
								else {
									authObject = new ADMPAuthObject(loginId);
								}
								authObject.initRoleDetails(loginId);
								// reportId is replaced by the newly generated id, so the details
								// snapshot and the audit call below refer to the new report and
								// not to 0.
								reportId = resultParams.getInt("reportId");
								newCRDetails = CustomReportHandler.getReportDetails(request, reportId, loginId, rb);
							}
						}
						else {
							resultParams.put("status_message", rb.getString("admp.reports.custom_reports.name_already_exist"));
						}
					}
					else {
						if (!CustomReportUtil.checkCustomReportAvailable(reportData, true)) {
							auditAction = AdminAuditConstants.ACTION_MODIFIED;
							// The before snapshot must be taken ahead of
							// updateCustomReportDetails. Otherwise the audit would compare the new
							// values with themselves and record no change.
							existingCRDetails = CustomReportHandler.getReportDetails(request, reportId, loginId, rb);
							status = CustomReportHandler.updateCustomReportDetails(loginId, reportData, rb, rfConfigData);
							// The dashboard quick link is refreshed from the submitted report
							// data, and then the after snapshot is read for the audit.
							DashboardUtil.updateCustomReportQuickLink(reportData);
							newCRDetails = CustomReportHandler.getReportDetails(request, reportId, loginId, rb);
							// The update status string is passed through unchanged, so only a
							// status equal to success, ignoring case, leads to an audit entry.
							resultParams.put("status_message", status);
						}
						else {
							resultParams.put("status_message", rb.getString("admp.reports.custom_reports.name_already_exist"));
						}
					}
				}
				else {
					resultParams.put("status_message", rb.getString(
							"admp.reports.custom_reports.custom_report_mgmt_status.subcategory_not_exists"));
				}
			}
			else {
				resultParams.put("status_message", rb.getString(
						"admp.reports.custom_reports.custom_report_mgmt_status.custom_mgmt_not_delegated"));
			}
			// Every branch sets status_message, so this read does not fail. For a creation,
			// existingCRDetails is still the empty object, and the audit receives ACTION_CREATED
			// together with only the new details.
			if (((resultParams.getString("status_message")).equalsIgnoreCase("success"))) {
				CustomReportAdminAuditHandler.fillCustomReportDetails(reportId, loginId, existingCRDetails, newCRDetails, auditAction, rb);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(resultParams.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike save, this needs only the management delegation; no per-report permission applies to
	 * sub categories.
	 */
	public void addSubCategory(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject resultParams = new JSONObject();
			// On the authorized path, resultParams is replaced entirely by the handler's returned
			// object, so this preset text survives only if that object sets no message of its own.
			resultParams.put("status_message", "Error occurred while adding the new sub category.");
			String subCategory = request.getParameter("subCategory");
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
				resultParams = CustomReportHandler.addSubCategory(subCategory, rb);
			}
			else {
				resultParams.put("status_message", rb.getString(
						"admp.reports.custom_reports.custom_report_mgmt_status.technician_not_authorized"));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(resultParams.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeSubCategory(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject resultParams = new JSONObject();
			resultParams.put("status_message", "Error occurred while deleting the new sub category.");
			// The id is parsed before the authorization check, so a missing or non-numeric
			// subCategoryId throws, is printed, and leaves the response without a body.
			Long subCategoryId = Long.parseLong(request.getParameter("subCategoryId"));
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
				String status = CustomReportHandler.removeSubCategory(subCategoryId, rb);
				resultParams.put("status_message", status);
			}
			else {
				resultParams.put("status_message", rb.getString(
						"admp.reports.custom_reports.custom_report_mgmt_status.technician_not_authorized"));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(resultParams.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateSubCategory(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

			JSONObject resultParams = new JSONObject();
			resultParams.put("status_message", "Error occurred while updating the new sub category.");
			// As in removeSubCategory, a bad id fails here before authorization. The new name is
			// passed on without any checks in this method.
			Long subCategoryId = Long.parseLong(request.getParameter("subCategoryId"));
			String newSubCategoryName = request.getParameter("newSubCategoryName");

			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
				String status = CustomReportHandler.updateSubCategory(subCategoryId, newSubCategoryName, rb);
				resultParams.put("status_message", status);
			}
			else {
				resultParams.put("status_message", rb.getString(
						"admp.reports.custom_reports.custom_report_mgmt_status.technician_not_authorized"));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(resultParams.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers whether the caller may edit or delete a report. For delete it also removes the
	 * report when nothing uses it. For edit it only reports the permission result and changes
	 * nothing.
	 */
	public void editOrDelete(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject jsonObj = new JSONObject();
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// A missing reportId becomes the string "0". The permission check compares this string
			// and does not parse it.
			String reportId = request.getParameter("reportId") != null ? request.getParameter("reportId") : "0";
			String statusType = "success";
			String action = request.getParameter("action");
			// Per-report permission is checked only when the id is not "0" and the login id is not
			// 1. Either condition lets the request through as success without any delegation
			// check.
			if(!reportId.equalsIgnoreCase("0") && !loginId.equals(1L)){
				Long createdBy = CustomReportUtil.getCreatedBy(Integer.parseInt(reportId), rb);
				// Edit needs the delegation and one of: creator, full permission, or edit
				// permission. Delete accepts only creator or full permission, because edit
				// permission counts only when the action is edit.
				if(!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && (loginId.equals(createdBy) || CustomReportUtil.hasFullPermission(Integer.parseInt(reportId), loginId) || (action.equalsIgnoreCase("edit") && CustomReportUtil.hasEditPermission(Integer.parseInt(reportId), loginId))))){
					jsonObj.put("status", rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.permission_not_delegated_to_this_action"));
					statusType = "error";
				}
			}
			// A denied request already has statusType error, so the delete work is skipped and
			// only the status, statusType and reportId are returned.
			if(action.equalsIgnoreCase("delete") && statusType.equalsIgnoreCase("success")){
				Row reportRow = ReportHandler.getReportDetailsRow(Integer.parseInt(reportId));
				// The stored REPORT_NAME is resolved through the resource bundle, so a name kept
				// as a bundle key is shown localized in messages and in the audit entry.
				String reportName = rb.getString((String) reportRow.get("REPORT_NAME"));
				ArrayList crSchedules= SchedulerUtil.getSchedulesWithCustomReport(Integer.parseInt(reportId));
				ArrayList crAutomations= AutomationUtil.getAutomationsWithCustomReport(Integer.parseInt(reportId));
				List<String> crDashboardTechs= DashboardUtil.getCRDashboardTechs(Integer.parseInt(reportId), rb);
				// Deletion happens only when no schedule, automation or dashboard technician
				// refers to the report. Otherwise the method builds a warning that lists every
				// use.
				if(crSchedules.size()==0 && crAutomations.size()==0 && crDashboardTechs.size()==0){
					reportLogger.log(Level.INFO, "Deleting the custom report : "+reportName);
					String status = CustomReportHandler.deleteCustomReportDetails(Integer.parseInt(reportId));
					// The handler returns a bundle key. Its text is formatted with the
					// HTML-escaped report name as argument {0}.
					jsonObj.put("status", MessageFormat.format(rb.getString(status), ClientUtil.htmlEscape(reportName)));
					// Only this specific error key marks the result as error. Any other returned
					// key is treated as a successful delete.
					if(status.equalsIgnoreCase("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_deleting_custom_report")){
						statusType = "error";
					}
					else{
						reportLogger.log(Level.INFO, "Successfully deleted the custom report : "+reportName);
						// After a delete, the quick link is removed and an audit entry is saved
						// under the technician's full name, with the report id widened to Long and
						// an empty map of extra details.
						DashboardUtil.removeCustomReportQuickLink(Integer.parseInt(reportId));
						String technicianName = WorkFlowUtil.getFullName(loginId);
						AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.CUSTOM_REPORT_CATEGORY_ID, reportName, AdminAuditConstants.ACTION_DELETED, loginId,
								Long.valueOf(Integer.parseInt(reportId)),new HashMap<>());	
					}
				}
				else{
					// Each kind of use adds its own bracketed group to the using_in text. For
					// example, schedules S1 and S2 plus automation A1 give the text followed by "
					// [<schedule label> : S1, S2] [<automation label> : A1]".
					statusType = "warning";
					String status = MessageFormat.format(rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.using_in"),  ClientUtil.htmlEscape(reportName));
					if(crSchedules.size() >0){
						String crSchedulesStatus = " ["+rb.getString("admp.reports.common.text.schedule_reports")+" : ";
						for (int i = 0; i < crSchedules.size(); ++i) {
							// Schedule names are HTML-escaped in the same way as the report name.
							// Only the first name has no leading ", ".
							String scheduleName = ClientUtil.htmlEscape((String)crSchedules.get(i));
							if(i==0)
								crSchedulesStatus = crSchedulesStatus + scheduleName;
							else
								crSchedulesStatus = crSchedulesStatus + ", "+scheduleName;
						}
						status = status + crSchedulesStatus +"]";
					}
					if(crAutomations.size() > 0){
						String crAutomationsStatus = " ["+rb.getString("admp.common.text.automation")+" : ";
						for (int i = 0; i < crAutomations.size(); ++i) {
							String automationName = ClientUtil.htmlEscape((String)crAutomations.get(i));
							if(i==0)
								crAutomationsStatus = crAutomationsStatus + automationName;
							else
								crAutomationsStatus = crAutomationsStatus + ", "+automationName;
						}
						status = status + crAutomationsStatus+"]";
					}
					if(crDashboardTechs.size() > 0){
						String crDashboardStatus = " ["+rb.getString("admp.common.text.dashboard")+" : ";
						for (int i = 0; i < crDashboardTechs.size(); ++i) {
							// Technician names come as a typed List of String, so they need no
							// cast, unlike the schedule and automation lists.
							String techName = ClientUtil.htmlEscape(crDashboardTechs.get(i));
							if(i==0)
								crDashboardStatus = crDashboardStatus + techName;
							else
								crDashboardStatus = crDashboardStatus + ", "+techName;
						}
						status = status + crDashboardStatus+"]";
					}
					jsonObj.put("status", status);
				}
				
			}
			// statusType is always success, error or warning. reportId is echoed back as the
			// string that was received, or "0".
			jsonObj.put("statusType", statusType);
			jsonObj.put("reportId", reportId);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to get the list of input params to be shown in the UI.
	 *
	 * @param request
	 * @param response
	 */
	public void getInputParams(HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			JSONObject inputParams = new JSONObject();
			// An unauthorized caller receives only isAuthorized false, with none of the editor
			// inputs.
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
				inputParams.put("isAuthorized", false);
			}
			else{
				inputParams.put("isAuthorized", true);
				inputParams.put("actionId", DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID);
				// List of categories
				JSONArray categoryList = new JSONArray();
				// The empty array created above is discarded; the handler's list decides which
				// object types appear.
				categoryList = CustomReportHandler.getSubCategoryList(rb);
				inputParams.put("categories", categoryList);
				// List of objects
				JSONArray objectList = new JSONArray();
				objectList = CustomReportHandler.getAvailableObjects(rb);
				inputParams.put("objectTypes", objectList);
				// inputs for LDAP filter
				JSONObject ldapFilterInputs = new JSONObject();
				//inputs for DB filter
				JSONObject dbFilterInputs = new JSONObject();
				// inputs for available columns
				JSONObject availableCols = new JSONObject();
				// list of custom columns
				JSONObject customCols = new JSONObject();
				// list of available management actions
				JSONObject mgmtActions = new JSONObject();
				JSONObject mandatoryCols = new JSONObject();
				// Every per-type map is keyed by the object id as a string, so each of them has
				// exactly one entry per element of objectTypes.
				for (int i = 0; i < objectList.length(); i++) {
					JSONObject objectType = objectList.getJSONObject(i);
					// The cast requires that the handler stored objectId as an Integer in the
					// JSON. Any other numeric type throws ClassCastException here.
					Integer objectId = (Integer) objectType.get("objectId");
					ldapFilterInputs.put(Integer.toString(objectId), CustomReportHandler.getColumnFilterInputs(objectId, rb));
					// DB filter inputs are always built against
					// CustomReportUtil.ADSEARCH_REPORT_ID and the caller's login id, not against a
					// specific custom report.
					dbFilterInputs.put(Integer.toString(objectId), CustomReportHandler.getDBColumnFilterInputs(objectId, CustomReportUtil.ADSEARCH_REPORT_ID, loginId, rb));
					availableCols.put(Integer.toString(objectId), CustomReportHandler.getAvailableColumns(objectId, rb));
					mandatoryCols.put(Integer.toString(objectId), CustomReportHandler.getMandatoryAttribs(objectId, rb));
					mgmtActions.put(Integer.toString(objectId), CustomReportUtil.getMgmtActions(objectId,rb, null));
					// Custom attributes need the ObjectClass for the id, which comes from
					// DirectoryObjectAPI. The returned list is converted to a JSON array.
					ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
					customCols.put(Integer.toString(objectId), FcJSONUtility.listToJSONArray(CustomAttribUtil.getCustomAttribForReport(objectClass)));
				}
				inputParams.put("ldapFilterInputs", ldapFilterInputs);
				inputParams.put("dbFilterInputs", dbFilterInputs);
				inputParams.put("availableCols", availableCols);
				inputParams.put("customCols", customCols);
				inputParams.put("mandatoryCols", mandatoryCols);
				inputParams.put("mgmtActions", mgmtActions);
				//Domain List
				ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID, authObject);
				JSONArray domainList = DomainUtil.getDomainJsonArray(delegatedDomainList);
				inputParams.put("domainList", domainList);

				// The automation sub category maps are sent to the client as JSON objects, and the
				// same list is given to the handler to build reportJSON.
				ArrayList<HashMap> subCategoryDetails = AutomationClientUtil.getAutomationSubCategoryDetails();
				JSONArray subCategoryArray = new JSONArray();
				for (HashMap data : subCategoryDetails) {
					JSONObject obj = new JSONObject(data);
					subCategoryArray.put(obj);
				}

				JSONObject reportJSON = CustomReportHandler.getReportJSONList(subCategoryDetails, rb);

				inputParams.put("subCategoryList", subCategoryArray);
				inputParams.put("reportJSON", reportJSON);

				// The preselected sub category is always 11, whatever the request contains.
				Integer userCategory = Integer.valueOf(11);
				inputParams.put("selSubCategory", userCategory);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(inputParams.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to get the details of the given custom report
	 *
	 * @param request
	 * @param response
	 */
	public void getReportDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject reportDetails = new JSONObject();
			boolean isFromCopyReport = false;
			boolean isFromSaveAsNewReport = false;
			// Both flags stay false when their parameter is absent. Boolean.parseBoolean gives
			// true only for "true" in any letter case.
			if(request.getParameter("isFromCopyReport") != null) {
				isFromCopyReport = Boolean.parseBoolean(request.getParameter("isFromCopyReport").toString());
			}
			if(request.getParameter("isFromSaveAsNewReport") != null) {
				isFromSaveAsNewReport = Boolean.parseBoolean(request.getParameter("isFromSaveAsNewReport").toString());
			}
			// reportId is required; a missing value throws and no body is written.
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			// A caller without the delegation receives an empty JSON object, with no isAuthorized
			// key at all.
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
				Long createdBy = CustomReportUtil.getCreatedBy(reportId, rb);
				Boolean hasEditPermission = CustomReportUtil.hasEditPermission(reportId, loginId);
				// AD Search reports are never returned here. Any other report is returned for id
				// 0, login id 1, its creator, a caller with edit permission, or when either
				// request flag is true.
				if(!CustomReportUtil.isADSearch(reportId) && (reportId.equals(0) || loginId.equals(1L) || loginId.equals(createdBy) || isFromCopyReport || hasEditPermission || isFromSaveAsNewReport)){
					reportDetails = CustomReportHandler.getReportDetails(request, reportId, loginId, rb);
					// The input component data is added into the same details object before
					// isAuthorized is set.
					ReportInputUtil.fillInputComponentsDataForCR(reportDetails, rb);
					reportDetails.put("isAuthorized", true);
				}else{
					reportDetails.put("isAuthorized", false);
				}
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(reportDetails.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to get the filter field details of the given input component
	 *
	 * @param request
	 * @param response
	 */
	public void getFilterFieldComponent(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String domainName = request.getParameter("domainName");
			JSONObject fieldDetailsJsonObj = new JSONObject(request.getParameter("fieldDetails"));
			// An empty fieldDetails object produces no response body. The componentId field is
			// read only after the component details have been fetched.
			if (fieldDetailsJsonObj.length() > 0) {
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				JSONObject componentDetailsObj = AutomationUtil.getComponentDetails(fieldDetailsJsonObj, domainName, loginId, rb);
				Long componentId = fieldDetailsJsonObj.getLong("componentId");
				// component 130 wraps its details in a "value" object
				if (componentId.longValue() == 130L) {
					componentDetailsObj = (JSONObject)componentDetailsObj.get("value");
				}
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.println(componentDetailsObj.toString());
				out.flush();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to update the query string based on user selection
	 *
	 * @param request
	 * @param response
	 */
	public void updateQueryString(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Getting the selected domains
			JSONArray selectedDomains = new JSONArray(request.getParameter("selectedDomains"));
			// The selected domains are turned into a plain list, the form getSearchString takes.
			ArrayList domainList = (ArrayList) FcJSONUtility.JSONArrayToList(selectedDomains);
			// Getting the additional filter details
			JSONArray filterDetails = new JSONArray(request.getParameter("filterDetails"));
			JSONObject ldapQueries = new JSONObject(request.getParameter("ldapQueries"));
			JSONObject rfConfigData = new JSONObject(request.getParameter("rfConfig"));
			// A request with no filter rows writes nothing to the response.
			if (filterDetails.length() > 0) {
				JSONObject json = new JSONObject();
				// The search string is built from the LDAP queries, the filter rows, the rf
				// configuration, the chosen domains and the caller's login id.
				String searchString = CustomReportUtil.getSearchString(ldapQueries, filterDetails, rfConfigData, domainList, loginId, rb);
				json.put("searchString", searchString);
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.println(json.toString());
				out.flush();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to get the custom reports supported for scheduling
	 *
	 * @param request
	 * @param response
	 */
	public void getCustomReportDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseJson = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// This method makes no delegation check; the list is computed from the session login
			// id alone.
			responseJson = CustomReportHandler.getSupportedReportsForSchedule(loginId, rb);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseJson.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to get the filter details and other report info for the given autoCR report
	 *
	 * @param request
	 * @param response
	 */
	public static void getReportBasedFilterDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			JSONObject responseObj = new JSONObject();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			// The filter details are fetched only for a caller holding the custom report
			// management delegation.
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
				JSONArray reportDataList = CustomReportUtil.getAdvancedFilterDetails(loginId,reqParams,rb);
				// The wrapper object exists only to be passed to fillInputComponentsDataForCR.
				// Only the reportDataList array is copied into the response, so the wrapper itself
				// is dropped.
				JSONObject reportDetails = new JSONObject();
				reportDetails.put("reportDataList", reportDataList);
				ReportInputUtil.fillInputComponentsDataForCR(reportDetails, rb);
				responseObj.put("reportDataList", reportDataList);
				responseObj.put("isAuthorized", true);
			}else{
				responseObj.put("isAuthorized", false);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to get the default details for the AD Search page
	 *
	 * @param request
	 * @param response
	 */
	public void getSearchDefaultInputs(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseJson = new JSONObject();
			// This method is gated by the AD Search delegation, not by the custom report
			// management delegation.
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID)) {
				responseJson.put("isAuthorized", false);
			}
			else {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				// Inputs are built for these four fixed object ids. The same ids are listed in
				// getSearchDefaultDetails.
				Integer[] objectList = {
					1, 2, 3, 4
					};
				// mandatory filter attribute for each object type
				Hashtable<Integer, JSONArray> mandatoryFilterList = new Hashtable<>();
				mandatoryFilterList.put(1, new JSONArray().put(1008));
				mandatoryFilterList.put(2, new JSONArray().put(2001));
				mandatoryFilterList.put(3, new JSONArray().put(3001));
				mandatoryFilterList.put(4, new JSONArray().put(10006));
				// inputs for available columns
				JSONObject availableCols = new JSONObject();
				// list of mandatory view columns
				JSONObject mandatoryViewCols = new JSONObject();
				// inputs for available filter columns
				JSONObject availableFilters = new JSONObject();
				// list of mandatory filter columns
				JSONObject mandatoryFilterCols = new JSONObject();
				// list of mgmt actions
				JSONObject mgmtActions = new JSONObject();
				// Each result map is keyed by the object id as a string, so all five maps cover
				// the same four ids.
				for (int i = 0; i < objectList.length; i++) {
					Integer objectId = objectList[i];
					availableCols.put(Integer.toString(objectId), CustomReportHandler.getADSearchViewColumns(objectId, rb));
					mandatoryViewCols.put(Integer.toString(objectId), CustomReportHandler.getMandatoryAttribs(objectId, rb));
					availableFilters.put(Integer.toString(objectId), CustomReportHandler.getADSearchFilterColumns(objectId, rb));
					mandatoryFilterCols.put(Integer.toString(objectId), mandatoryFilterList.get(objectId));
					mgmtActions.put(Integer.toString(objectId), CustomReportUtil.getMgmtActions(objectId,rb, null));
				}
				responseJson.put("defaultViewColumnList", availableCols);
				responseJson.put("mandatoryViewColumnList", mandatoryViewCols);
				responseJson.put("defaultMgmtActionsList", mgmtActions);
				responseJson.put("mandatoryFilterColumnList", mandatoryFilterCols);
				responseJson.put("defaultFilterColumnList", availableFilters);
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseJson.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to get the default details for the AD Search page
	 *
	 * @param request
	 * @param response
	 */
	public void getSearchDefaultDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseJson = new JSONObject();
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID)) {
				responseJson.put("isAuthorized", false);
			}
			else {
				Boolean hideGlobalOption = true;
	            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
	            // Only login id 1 sees the global option. Every other login has it hidden.
	            if(loginId==1){
	                hideGlobalOption = false;
	            }
				// The saved defaults are renamed for the client: defaultColumnList becomes
				// searchViewColList, defaultfilterColumnList becomes searchFilterColList and
				// defaultMgmtAction becomes searchMgmtActionsList.
				JSONObject searchDefaults = CustomReportHandler.getSearchDefaultDetails(loginId);
				responseJson.put("objectIdList", new int[]{1, 2, 3, 4});
				responseJson.put("searchViewColList", searchDefaults.get("defaultColumnList"));
				responseJson.put("searchFilterColList", searchDefaults.get("defaultfilterColumnList"));
				responseJson.put("searchMgmtActionsList", searchDefaults.get("defaultMgmtAction"));
				responseJson.put("hideGlobalOption", hideGlobalOption);
				responseJson.put("isGlobalOptionSelected", searchDefaults.get("isGlobalOptionSelected"));
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseJson.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to save the AD Search defaults
	 *
	 * @param request
	 * @param response
	 */
	public void saveSearchDefaults(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseJson = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject searchDetails = new JSONObject(request.getParameter("params"));
			HttpSession session = request.getSession();
			String status = "";
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID)) {
				// The session copy is replaced before the defaults are persisted, so it holds the
				// new values even when the update does not return success.
				session.setAttribute("adSearchDetails",searchDetails.get("adSearchParams"));
				status = CustomReportHandler.updateSearchDefaultDetails(request, searchDetails, rb);
				responseJson.put("isAuthorized", true);
			}else{
				responseJson.put("isAuthorized", false);
			}
			// status stays empty for an unauthorized caller, so isSuccess is false in that case.
			responseJson.put("isSuccess", status.equalsIgnoreCase("success"));
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseJson.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to share the custom report with the list of technicians
	 *
	 * @param request
	 * @param response
	 */
	public void shareCustomReport(HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject responseJson = new JSONObject();
			String statusMessage = "";
			String level = "success";
			String params = request.getParameter("params");
			JSONObject json = new JSONObject(params);
			Integer reportId = json.getInt("reportId");
			Long createdBy = CustomReportUtil.getCreatedBy(reportId, rb);
			// Sharing needs the delegation and either authorship or full permission. Edit
			// permission alone is not enough.
			if(!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && (loginId.equals(createdBy) || CustomReportUtil.hasFullPermission(reportId, loginId)))){
				statusMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
				level = "error";
			}
			// The inner try turns any failure during sharing into an error message, so a response
			// is still written.
			try {
				if(level.equalsIgnoreCase("success")){
					ArrayList<Long> userTechnicianList = new ArrayList<Long>();
					ArrayList<Long> groupTechnicianList = new ArrayList<Long>();
					// The before snapshot is taken ahead of any change so the audit can compare it
					// with newData.
					JSONObject oldData = CustomReportHandler.getSharedCRTechnicians(reportId, null);
					Boolean shareWithAll =(Boolean)json.getBoolean("shareWithAll");
					JSONArray userTechnicianJson = json.getJSONArray("userTechnicianList");//User ID List
					JSONArray groupTechnicianJson = json.getJSONArray("groupTechnicianList");//Group Ids List
					String permission = json.getString("permission");
					HashMap<Long, String> existingHDTs = new HashMap<Long, String>();
					HashMap<Long, String> existingDelegatedGroup = new HashMap<Long, String>();
					ArrayList<String> existingHDTNames = new ArrayList<String>();
					JSONArray hdtArray = oldData.getJSONArray("shareWithDetails");
					for (int i = 0; i < hdtArray.length(); i++) {
						JSONObject hdtObj = hdtArray.getJSONObject(i);
						// Entries whose techType is TECHNICIAN_USER or -1 are counted as
						// already-shared users, and TECHNICIAN_GROUP entries as already-shared
						// groups, each keyed by id.
						if(hdtObj.get("techType").equals(DelegationUtil.TECHNICIAN_USER) || hdtObj.get("techType").equals(-1)){
							existingHDTs.put(hdtObj.getLong("value"),hdtObj.getString("fullName"));
						}
						else if(hdtObj.get("techType").equals(DelegationUtil.TECHNICIAN_GROUP)){
							existingDelegatedGroup.put(hdtObj.getLong("value"),hdtObj.getString("fullName"));
						}
					}				
					// The loops are skipped only when both lists are empty, or when shareWithAll
					// is true and no groups were sent. If groups are present, the user list is
					// also scanned.
					if((!shareWithAll && !userTechnicianJson.isEmpty()) || !groupTechnicianJson.isEmpty()){
						for (int i = 0; i < userTechnicianJson.length(); i++) {
							Long techId = (userTechnicianJson.getLong(i));
							// Ids that already have access are not shared again. Their stored
							// names are resolved through the bundle and collected for the warning
							// message.
							if(existingHDTs.get(techId) == null){
								userTechnicianList.add(techId);
							}
							else{
								existingHDTNames.add(rb.getString(existingHDTs.get(techId)));
							}
						}
						for (int i = 0; i < groupTechnicianJson.length(); i++) {
							Long techId = (groupTechnicianJson.getLong(i));
							if(existingDelegatedGroup.get(techId) == null){
								groupTechnicianList.add(techId);
							}else{
								existingHDTNames.add(rb.getString(existingDelegatedGroup.get(techId)));
							}
						}
					}
					// The handler is called only when there is something new to share, or when
					// share-with-all was asked for.
					if(shareWithAll || !userTechnicianList.isEmpty() || !groupTechnicianList.isEmpty()){
						CustomReportHandler.shareCustomReport(reportId, shareWithAll, userTechnicianList, groupTechnicianList, permission, loginId);
					}
					// Each new user id and each new group id counts as one, and share-with-all
					// adds one. For example, 2 new users, 1 new group and no share-with-all give
					// 3.
					int sharedCount = userTechnicianList.size()+groupTechnicianList.size() +(shareWithAll ? 1 : 0);
					if (shareWithAll) {
						statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.successfully_shared_with_all_technicians");
					}
					else if(sharedCount > 0){
						statusMessage = MessageFormat.format(rb.getString("admp.reports.sche_report.share_scheduler.statmsg.successfully_shared_with_technicians"), sharedCount);
					}
					else{
						// Nothing new was shared, so the message names who already had access.
						// With names A, B, C and D it shows "A, B" and the count 2 for the rest.
						if(existingHDTNames.size() == 1){
							statusMessage = MessageFormat.format(rb.getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg_single"), existingHDTNames.get(0));
						}
						else if(existingHDTNames.size() <= 2){
							statusMessage = MessageFormat.format(rb.getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg"), existingHDTNames.get(0) ,existingHDTNames.get(1));
						}
						else{
							statusMessage = MessageFormat.format(rb.getString("admp.reports.sche_report.share_scheduler.existing_perm_error_msg_more"), existingHDTNames.get(0)+", "+existingHDTNames.get(1),existingHDTNames.size()-2);
						}
						level = "warning";
					}
					// The after snapshot is compared with oldData to record the sharing change in
					// the audit.
					JSONObject newData = CustomReportHandler.getSharedCRTechnicians(reportId, null);
					CustomReportAdminAuditHandler.fillSharedCustomReportDetails(loginId, newData,oldData, reportId, rb);
				}
			} catch (Exception e) {
				statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.error_occured.error_while_sharing");
				level = "error";
				e.printStackTrace();
			}
			responseJson.put("statusMessage",statusMessage);
			responseJson.put("level", level);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseJson.toString());
			out.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to update the permissions of the selected technician
	 *
	 * @param request
	 * @param response
	 */
	public void updateSharedTechPermissions(HttpServletRequest request, HttpServletResponse response) {
		try{
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject responseJson = new JSONObject();
			String statusMessage = "";
			String level = "success";
			try {
				// The id is parsed inside the inner try, so a bad reportId yields the sharing
				// error message and not an empty response.
				Integer reportId = Integer.parseInt(request.getParameter("reportId"));
				Long createdBy = CustomReportUtil.getCreatedBy(reportId, rb);
				// The same rule as sharing applies: delegation plus authorship or full permission.
				if(!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && (loginId.equals(createdBy) || CustomReportUtil.hasFullPermission(reportId, loginId)))){
					statusMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
					level = "error";
				}
				if(level.equalsIgnoreCase("success")){
					JSONObject oldData = CustomReportHandler.getSharedCRTechnicians(reportId, null);
					Long techId = Long.parseLong(request.getParameter("techId"));
					Integer technicianType = Integer.parseInt(request.getParameter("techType"));
					String action = request.getParameter("action");
					String permission = request.getParameter("permission");
					// The handler applies the action and permission for the given technician id
					// and type. The message below depends only on the action.
					CustomReportHandler.updateSharedTechPermissions(loginId, reportId, techId, technicianType, permission, action);
					
					if (action.equalsIgnoreCase("remove")) {
						statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.remove_permission_updated");
                        // A technician id of -1 selects the remove-for-all message in place of the
                        // single-technician text.
                        if (techId.equals(-1L)) {
                            statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.remove_permission_updated_for_all");
                        }
					}
					else {
						statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.permission_updated");
					}
					// The after snapshot is taken once the change has been applied, so the audit
					// records the difference from oldData.
					JSONObject newData = CustomReportHandler.getSharedCRTechnicians(reportId, null);
					CustomReportAdminAuditHandler.fillSharedCustomReportDetails(loginId, newData, oldData, reportId, rb);
				}
			} catch (Exception e) {
				statusMessage = rb.getString("admp.reports.sche_report.share_scheduler.error_occured.error_while_sharing");
				level = "error";
				e.printStackTrace();
			}
			responseJson.put("statusMessage",statusMessage);
			responseJson.put("level", level);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseJson.toString());
			out.flush();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
