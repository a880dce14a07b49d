/*
 * Serves the compliance-reporting screens as public handler methods that each take the servlet
 * request and response, write a JSON reply themselves and return null. Most follow one path: wrap
 * the request in a ClientRequestHandler, parse the "params" parameter with getRequestJSON, let
 * ComplianceHandler.handleDemoMode short-circuit the call, check isOperationAuthorized for
 * changes, then delegate to ComplianceHandler, ComplianceManager, ComplianceCriteriaHandler or
 * ComplianceUtils. A BaseStatusCode thrown anywhere becomes the reply status, while other
 * exceptions are only logged. The reply is always written after the try block, so a failure still
 * produces a JSON body. The only shared state is the single instance handed out by getInstance.
 */
package com.calvodex.ads.fw.common.compliance.reporter.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.ComplianceManager;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request fields, so the one shared instance can serve concurrent requests; every
 * handler builds its own ClientRequestHandler and ResponseBuilder.
 */
public class ComplianceConfigAPI
{
	private static final Logger LOGGER = Logger.getLogger(ComplianceConfigAPI.class.getName());

	/**
	 * Declared volatile so that the unlocked read in getInstance cannot see a reference to a
	 * partly constructed object under the Java memory model.
	 */
	private static volatile ComplianceConfigAPI instance = null;

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private ComplianceConfigAPI(){

	}

	/**
	 * Double-checked locking: the first null test skips the lock once the instance exists, and the
	 * second test inside the lock stops two threads that both saw null from each creating one.
	 */
	public static ComplianceConfigAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (ComplianceConfigAPI.class)
			{
				if (instance == null)
				{
					instance = new ComplianceConfigAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the policy list for the left pane plus the gap-analysis add-on details. Unlike most
	 * handlers it reads no "params" JSON and passes null as the request object to handleDemoMode.
	 */
	public String getLeftPaneDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			String operation = requestHandler.getRequestParameter("mTCall");
			// Only the exact lowercase string "true" enables exclusion; "TRUE", any other value or
			// an absent parameter all give false.
			boolean excludeSecurityPosture	= "true".equals(requestHandler.getRequestParameter("excludeSecurityPosture"));
			if(!ComplianceHandler.handleDemoMode(null, operation, responseBuilder)) {
				// Security-posture policies are left out when the caller asked for that or when
				// the user lacks VIEW_RISK_POSTURE. For example, excludeSecurityPosture=false with
				// no VIEW_RISK_POSTURE still excludes them.
				JSONArray complianceDetails	= ComplianceHandler.getCompliancePolicies(requestHandler.getUserID(),true, excludeSecurityPosture || !ComplianceHandler.isOperationAuthorized(null, "VIEW_RISK_POSTURE", null, requestHandler.getUserID()), false);
				JSONObject gapAnalysisDetails = ComplianceHandler.getGapAnalysisDetails();
				// getBoolean throws JSONException if ADD_ON_ENABLED is missing; the catch below
				// only logs it, and neither key is added to the reply.
				boolean isAddOnEnabled = gapAnalysisDetails.getBoolean("ADD_ON_ENABLED");
				boolean isGapAnalysisRestricted = !ComplianceHandler.isOperationAuthorized(request, "VIEW_GAP_ANALYSIS", null, requestHandler.getUserID());
				boolean isSourceConfiguredAnalysisCompliance =false;
				// Edits each policy object in place, so the array added under COMPLIANCE_DETAILS
				// carries the adjusted IS_ANALYSIS_SUPPORTED values. Every policy must carry
				// IS_ANALYSIS_SUPPORTED and IS_SECURITY_POSTURE, or getBoolean throws.
				for(int i=0;i<complianceDetails.length();i++){
					JSONObject complianceObject=complianceDetails.getJSONObject(i);
					if(complianceObject.getBoolean("IS_ANALYSIS_SUPPORTED") && !complianceObject.getBoolean("IS_SECURITY_POSTURE")){
						// Example: an analysis-capable, non-posture policy with the add-on
						// disabled is reported as not analysis-supported. It is still tested for
						// IS_SOURCE_CONFIGURED below, because that check sits in the same outer
						// branch and runs after the flag is cleared.
						if(!isAddOnEnabled || isGapAnalysisRestricted){
							complianceObject.put("IS_ANALYSIS_SUPPORTED",false);
						}
						if(complianceObject.getBoolean("IS_SOURCE_CONFIGURED")){
							isSourceConfiguredAnalysisCompliance =true;
						}
					}
				}
				// The add-on banner is hidden unless at least one analysis-capable, non-posture
				// policy has a configured source and the user may view gap analysis. For example,
				// two such policies with no source configured give SHOW_ADD_ON=false.
				if(!isSourceConfiguredAnalysisCompliance || isGapAnalysisRestricted){
					gapAnalysisDetails.put("SHOW_ADD_ON",false);
				}
				responseBuilder.addKeyPair("GAP_ANALYSIS_DETAILS", gapAnalysisDetails);
				responseBuilder.addKeyPair("COMPLIANCE_DETAILS",complianceDetails);
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		// Runs after every catch, so the client always gets a JSON reply. Its status comes from a
		// caught BaseStatusCode or from whatever the builder already held.
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		// Returns null because the body has already been written to the response directly.
		return null;
	}


	/**
	 * Returns the name, description and act/report list for one compliance layout chosen by the
	 * params JSON.
	 */
	public String complianceHomePage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			// Null when the request has no "params" parameter; the null is passed on as-is to
			// handleDemoMode and the report lookup.
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				JSONObject responseObject =	ComplianceHandler.getComplianceSpecificReportDetails(requestHandler.getUserID(),reqJSONObject, requestHandler.getLocale());
				// A missing layout becomes status 7426 through the BaseStatusCode catch below,
				// instead of a reply with empty keys.
				if(responseObject == null){
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				// optString with a null default makes an absent LAYOUT_NAME or DESCRIPTION appear
				// as null rather than an empty string.
				responseBuilder.addKeyPair("COMP_NAME",responseObject.optString("LAYOUT_NAME",null));
				responseBuilder.addKeyPair("COMP_DESC",responseObject.optString("DESCRIPTION",null));
				responseBuilder.addKeyPair("ACT_AND_REPORT_LIST",responseObject.optJSONArray("ACT_AND_REPORT_LIST"));
				String isCompliancePromotionEnabled = CommonUtil.getProductParamValue("IS_COMPLIANCE_PROMOTION_ENABLED");
				// The promotion flag is added only when the product parameter exists and the user
				// is the default admin. Boolean.parseBoolean turns "false", or any text other than
				// a case-insensitive "true", into false. After disableCompliancePromotion has run,
				// the key is therefore still present, with the value false.
				if(isCompliancePromotionEnabled != null && UserHandler.isDefaultAdmin()){
					responseBuilder.addKeyPair("IS_COMPLIANCE_PROMOTION_ENABLED", Boolean.parseBoolean(isCompliancePromotionEnabled));
				}
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	public String complianceOverviewLeftPane(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				// Usage is recorded before the data is fetched, so it is counted even if the fetch
				// that follows throws.
				ComplianceHandler.trackModuleUsage(requestHandler);
				JSONArray resultArray =	ComplianceHandler.getComplianceSpecificOverviewLeftPaneDetails(requestHandler.getUserID(),reqJSONObject, requestHandler.getLocale());
				responseBuilder.addKeyPair("COMPLIANCE_DETAILS",resultArray);
				// Falls back to "YYYY-MM-DD HH:mm:ss" when the user's personalized settings carry
				// no DATE_TIME_FORMAT entry.
				responseBuilder.addKeyPair("DATE_TIME_FORMAT",PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(),request).optString("DATE_TIME_FORMAT","YYYY-MM-DD HH:mm:ss"));
				responseBuilder.addKeyPair("DATE_PICKER_COMPONENT_NAME",new CustomComponentsHandler().getCustomComponents("COMPLIANCE").get("COMPLIANCE_DATE_PICKER"));
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Returns the tab list for the layout described by the params JSON, under TAB_DETAILS.
	 */
	public String getComplianceTabs(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				JSONArray resultArray =	ComplianceHandler.getComplianceTabs(requestHandler.getUserID(),reqJSONObject);
				responseBuilder.addKeyPair("TAB_DETAILS",resultArray);
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	/**
	 * Returns the criteria for a report category under REPORT_CRITERIA; only the demo-mode gate
	 * applies, with no authorization check.
	 */
	public String getCategoryCriteria(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				responseBuilder.addKeyPair("REPORT_CRITERIA",ComplianceHandler.getCategoryCriteria(requestHandler.getUserID(),reqJSONObject, requestHandler.getLocale()));
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	public String getReportGraphData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				// Changes the request JSON in place, so getReportData receives this flag together
				// with the client's params and the TIME_ZONE, LOCALE and UNIQUE_ID added by
				// getRequestJSON.
				reqJSONObject.put("GET_GRAPH_DATA", true);
				responseBuilder.addKeyPair("REPORT_GRAPH_DATA",ComplianceHandler.getReportData(reqJSONObject, requestHandler.getLocale()));
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Triggers ComplianceUtils.enableReportGroupsFromProduct with no request data, demo-mode gate
	 * or authorization check. On success the reply carries no payload keys.
	 */
	public String complianceEnableReportGroups(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			try {
				ComplianceUtils.enableReportGroupsFromProduct();
			}
			catch (BaseStatusCode bsc)
			{
				responseBuilder.setStatus(bsc);
				LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", bsc);
			}
			catch (JSONException jex)
			{
				LOGGER.log(Level.SEVERE, "JSON Exception in compliance Servlet", jex);
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", ex);
			}

			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			return null;
		}

	/**
	 * Single entry point for the compliance create, edit, update, delete and enable/disable
	 * actions. The operation comes from the ACTION field of the params JSON rather than from the
	 * mTCall parameter used elsewhere.
	 */
	public String manageCompliance(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		long userId = requestHandler.getUserID();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			// optString yields an empty string when ACTION is absent, and that empty string is
			// what the demo-mode and authorization checks receive.
			String action = reqJSONObject.optString("ACTION");
			// The && short-circuits: authorization is checked only when demo mode did not already
			// handle the call. Both checks receive the response builder.
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, action, responseBuilder) && ComplianceHandler.isOperationAuthorized(reqJSONObject, action, responseBuilder, userId) ) {
				reqJSONObject.put("GET_GRAPH_DATA", true);
				// ComplianceManager writes its results into the shared responseBuilder, so nothing
				// is added here after the call returns.
				ComplianceManager.manageCompliance(requestHandler.getUserID(), request, reqJSONObject, responseBuilder, requestHandler.getLocale());
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * This and the five methods below are aliases: each forwards to manageCompliance, so the
	 * action performed depends only on ACTION in the params, not on which entry point was called.
	 */
	public String enableOrDisable(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return manageCompliance(request, response);
	}

	public String loadForAddCompliance(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return manageCompliance(request, response);
	}

	public String createCompliance(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return manageCompliance(request, response);
	}

	public String editCompliance(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return manageCompliance(request, response);
	}

	public String updateCompliance(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return manageCompliance(request, response);
	}

	public String deleteCompliance(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return manageCompliance(request, response);
	}

	/**
	 * Loads the data for the add-schedule form: the policy list and the business-hour details. It
	 * has no demo-mode or authorization gate and no BaseStatusCode catch of its own.
	 */
	public String addSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);

			// Runs before the null check below, so it does not depend on params being present.
			// Security-posture policies are left out when posture is restricted or the user lacks
			// VIEW_RISK_POSTURE.
			responseBuilder.addKeyPair("COMPLIANCE_DETAILS",ComplianceHandler.getCompliancePolicies(requestHandler.getUserID(), false, ComplianceHandler.isSecurityPostureRestricted(null) || !ComplianceHandler.isOperationAuthorized(null, "VIEW_RISK_POSTURE", null, requestHandler.getUserID()), true));
			// Without params, an empty object is used so that DETAIL_REQUIRED can still be set.
			// That object then lacks the TIME_ZONE, LOCALE and UNIQUE_ID added by getRequestJSON.
			if(reqJSONObject==null){
				reqJSONObject = new JSONObject();
			}
			reqJSONObject.put("DETAIL_REQUIRED","BUSINESS_HOUR_DETAILS");
			JSONObject businessHourDetails =ComplianceHandler.getComplianceData(CommonUtil.getProductId(),"GET_COMPLIANCE_DATA", reqJSONObject,null,null);
			// BUSINESS_HOUR_DETAILS is copied into the reply only when the lookup returned an
			// object containing it; otherwise the key is omitted.
			if(businessHourDetails !=null && businessHourDetails.has("BUSINESS_HOUR_DETAILS")){
				responseBuilder.addKeyPair("BUSINESS_HOUR_DETAILS",businessHourDetails.get("BUSINESS_HOUR_DETAILS"));
			}
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}


	/**
	 * Uses the mTCall value both as the demo-mode operation and as the operation name checked for
	 * authorization. The handler writes its own result or status into responseBuilder.
	 */
	public String addUpdateSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		long userId = requestHandler.getUserID();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder) && ComplianceHandler.isOperationAuthorized(reqJSONObject, operation, responseBuilder, userId) ) {
				ComplianceHandler.addOrUpdateSchedule(requestHandler.getUserID(),reqJSONObject,requestHandler.getLocale(), responseBuilder);
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	/**
	 * Same gating as addUpdateSchedule; the schedule to delete is identified inside the params
	 * JSON, and the outcome is written into responseBuilder by the handler.
	 */
	public String deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		long userId = requestHandler.getUserID();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder) && ComplianceHandler.isOperationAuthorized(reqJSONObject, operation, responseBuilder, userId) ) {
				ComplianceHandler.deleteSchedule(requestHandler.getUserID(),reqJSONObject, responseBuilder);
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	/**
	 * Despite being a change-style gate, this only fetches schedule info for editing. It still
	 * requires both the demo-mode pass and authorization for the mTCall operation.
	 */
	public String editSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		long userId = requestHandler.getUserID();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder) && ComplianceHandler.isOperationAuthorized(reqJSONObject, operation, responseBuilder, userId) ) {
				ComplianceHandler.getScheduleInfo(requestHandler.getUserID(),reqJSONObject, responseBuilder);
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Same gating as the other schedule handlers; ComplianceHandler.enableDisableSchedule reads
	 * the target and the new state from the params JSON.
	 */
	public String enableOrDisableSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		long userId = requestHandler.getUserID();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder) && ComplianceHandler.isOperationAuthorized(reqJSONObject, operation, responseBuilder, userId) ) {
				ComplianceHandler.enableDisableSchedule(requestHandler.getUserID(),reqJSONObject, responseBuilder);
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Returns the layout's reports grouped by tab plus the available export modes, for building an
	 * export dialog.
	 */
	public String getExportReportList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		long userId = requestHandler.getUserID();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder) && ComplianceHandler.isOperationAuthorized(reqJSONObject, operation, responseBuilder, userId) ) {
				// LAYOUT_ID is mandatory: without it the call fails with status 7427. A
				// non-numeric value makes getLong throw JSONException, which is only logged.
				if(!reqJSONObject.has("LAYOUT_ID")){
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				JSONArray reportListTabWiseArray =	ComplianceHandler.tabWiseReportList(reqJSONObject.getLong("LAYOUT_ID"), requestHandler.getLocale());
				// Called with false; the mode list is returned unchanged under EXPORT_MODES.
				JSONArray exportModes = ComplianceHandler.getExportModes(false);
				responseBuilder.addKeyPair("GROUP_DATA",reportListTabWiseArray);
				responseBuilder.addKeyPair("EXPORT_MODES",exportModes);
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}


	public String getAdditionalCriteriaComponentData(HttpServletRequest request, HttpServletResponse response) throws  IOException, ServletException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				// The handler's object becomes the whole custom reply body through
				// setCustomResponse, instead of being added under a key as in the other handlers.
				JSONObject additionalCriteriaData = ComplianceCriteriaHandler.getInstance().getAdditionalCriteria(reqJSONObject);
				responseBuilder.setCustomResponse(additionalCriteriaData);
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Saves the chosen report columns and returns the save's own status code.
	 */
	public String saveViewFields(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		long userId = requestHandler.getUserID();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder) && ComplianceHandler.isOperationAuthorized(reqJSONObject, operation, responseBuilder, userId) ) {
				// Only the first entry of the TABLES array is saved; any further entries are
				// ignored. A missing or empty TABLES array throws JSONException.
				JSONObject requestObject = reqJSONObject.getJSONArray("TABLES").getJSONObject(0);
				// The time zone is put on the table object itself, because getRequestJSON added it
				// only to the top-level request object.
				requestObject.put("TIME_ZONE",requestHandler.getTimeZone().getID());
				responseBuilder.setStatus(ComplianceHandler.saveViewFields(requestObject,requestHandler.getLocale()));
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Read-only counterpart of saveViewFields: demo-mode gate only, with the fields returned under
	 * REPORT_FIELDS.
	 */
	public String getViewFields(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			JSONObject reqJSONObject	= getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(!ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				responseBuilder.addKeyPair("REPORT_FIELDS",ComplianceHandler.getViewFields(reqJSONObject));
			}
		}
		catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch (JSONException jex) {
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}

		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Returns null when the request has no "params" parameter, and callers pass that null on.
	 * Malformed JSON makes the JSONObject constructor throw JSONException, which reaches the
	 * caller's catch.
	 */
	private JSONObject getRequestJSON(ClientRequestHandler requestHandler, HttpServletRequest request) {
		JSONObject reqJSONObject = null;
		String params = requestHandler.getRequestParameter("params");
		if (params != null) {
			reqJSONObject = new JSONObject(params);
			// These keys overwrite any that the client sent with the same names. Example: params
			// {"LAYOUT_ID":5} becomes {"LAYOUT_ID":5,"TIME_ZONE":<zone
			// id>,"LOCALE":<locale>,"UNIQUE_ID":<session id>}.
			reqJSONObject.put("TIME_ZONE", requestHandler.getTimeZone().getID());
			reqJSONObject.put("LOCALE",  requestHandler.getLocale());
			// HttpServletRequest.getSession() creates a session if none exists, so a request with
			// params always ends up with a session id here.
			reqJSONObject.put("UNIQUE_ID", request.getSession().getId());
		}
		return reqJSONObject;
	}
	/**
	 * Turns the promotion off by storing "false" in the product parameter that complianceHomePage
	 * reads. Any exception is reported to the client as status 7432, and the call has no demo-mode
	 * or authorization gate.
	 */
	public String disableCompliancePromotion(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			CommonUtil.setProductParamValue("IS_COMPLIANCE_PROMOTION_ENABLED", "false");
		}
		catch (Exception ex) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
}
