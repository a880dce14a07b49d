/*
 * Answers the compliance screens' JSON calls. Each public method wraps the servlet request in a
 * ClientRequestHandler and reads the mTCall parameter (or an ACTION field) plus the params JSON
 * built by getRequestJSON. It asks ComplianceHandler.handleDemoMode whether to stop there; if not,
 * it calls a compliance handler and puts the results into a fresh ResponseBuilder. A
 * BaseStatusCode thrown on the way becomes the response status in every method but addSchedule.
 * Each method ends by writing the builder's locale-resolved JSON and returning null. The single
 * shared instance keeps no request state, since all request data lives in locals.
 */
package com.calvodex.ads.fw.common.compliance.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.ComplianceManager;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.util.ComplianceUtils;
import com.calvodex.ads.fw.common.customcomponent.CustomComponentsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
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

public class ComplianceConfigAPI {


	/**
	 * One logger shared by every endpoint. All failures are logged at SEVERE with the exception
	 * attached, so stack traces reach the log even when the client only sees a status.
	 */
	private static final Logger LOGGER = Logger.getLogger(ComplianceConfigAPI.class.getName());

	/**
	 * Lazily created shared instance. volatile makes a fully constructed object visible to threads
	 * that read it outside the synchronized block in getInstance.
	 */
	private static volatile ComplianceConfigAPI instance = null;
	
    /**
     * Private so the only way to get an instance is getInstance.
     */
    private ComplianceConfigAPI () {}

	/**
	 * Double-checked locking. The first null test skips the lock once the instance exists. The
	 * second test, inside the lock, stops two threads that both saw null from each building an
	 * object.
	 */
	public static ComplianceConfigAPI getInstance() {
		if(instance == null) {
			synchronized (ComplianceConfigAPI.class) {
				if(instance == null) {
					instance = new ComplianceConfigAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Lists the user's compliance policies. It reads no params JSON, so the demo check gets a null
	 * object and only the mTCall operation.
	 */
	public String complianceLeftPane(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
	
			String operation = requestHandler.getRequestParameter("mTCall");
			// When handleDemoMode returns true, the real lookup is skipped and only what the demo
			// check placed in the builder is sent back.
			if(ComplianceHandler.handleDemoMode(null, operation, responseBuilder)) {
				//do nothing
			}
			else {
				// The second argument is passed as true to getCompliancePolicies; the same call
				// appears in addSchedule.
				JSONArray resultArray = ComplianceHandler.getCompliancePolicies(requestHandler.getUserID(),true);
				responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
			}
	
		}catch(BaseStatusCode bsc)
		{
			// The thrown status object becomes the response status, so the client receives its
			// code and message instead of data.
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			// JSON errors are only logged here; the response still goes out with whatever status
			// the builder already holds.
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		// Content type is set before the body is written, because servlet headers cannot change
		// once the response is committed.
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// The status message is resolved in the request's locale just before serialising, so a
		// status set in any catch block above is included.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		// The response has already been written to the stream, so nothing is returned.
		return null;
	}

	/**
	 * Loads the name, description and act/report list of one compliance layout selected by the
	 * params JSON.
	 */
	public String complianceHomePage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				JSONObject responseObject = ComplianceHandler.getComplianceSpecificReportDetails(requestHandler.getUserID(),reqJSONObject,requestHandler.getLocale());
				// A null result is turned into status 7426. It is thrown so the BaseStatusCode
				// catch below sets it, and none of the three keys are added.
				if(responseObject == null){
					throw BaseStatusCode.getBaseStatusCode(7426);
				}
				
				// optString with a null default means a missing LAYOUT_NAME or DESCRIPTION is sent
				// as a null value rather than failing the call.
				responseBuilder.addKeyPair("COMP_NAME", responseObject.optString("LAYOUT_NAME",null));
				responseBuilder.addKeyPair("COMP_DESC", responseObject.optString("DESCRIPTION",null));
				// optJSONArray yields null when ACT_AND_REPORT_LIST is absent or is not an array.
				responseBuilder.addKeyPair("ACT_AND_REPORT_LIST", responseObject.optJSONArray("ACT_AND_REPORT_LIST"));
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 * Builds the overview left pane: the per-compliance details plus the user's date-time format
	 * and the date-picker component name the client needs to render dates.
	 */
	public String complianceOverviewLeftPane(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				JSONArray resultArray = ComplianceHandler.getComplianceSpecificOverviewLeftPaneDetails(requestHandler.getUserID(), reqJSONObject, requestHandler.getLocale());
				responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
				// Falls back to the pattern YYYY-MM-DD HH:mm:ss when the user's personalisation
				// object has no DATE_TIME_FORMAT entry.
				responseBuilder.addKeyPair("DATE_TIME_FORMAT",PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID(), request).optString("DATE_TIME_FORMAT","YYYY-MM-DD HH:mm:ss"));
				// A new CustomComponentsHandler is made on each call. The entry named
				// COMPLIANCE_DATE_PICKER is taken from the components returned for COMPLIANCE and
				// sent as is, even if that lookup gives null.
				responseBuilder.addKeyPair("DATE_PICKER_COMPONENT_NAME",(new CustomComponentsHandler()).getCustomComponents("COMPLIANCE").get("COMPLIANCE_DATE_PICKER"));
			}			
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 * Returns the tab list for the compliance chosen in the params JSON under TAB_DETAILS.
	 */
	public String getComplianceTabs(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				JSONArray resultArray = ComplianceHandler.getComplianceTabs(requestHandler.getUserID(),reqJSONObject);
				responseBuilder.addKeyPair("TAB_DETAILS", resultArray);
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 * Returns the report criteria for a category under REPORT_CRITERIA, built from the user ID,
	 * the request JSON and the locale.
	 */
	public String getCategoryCriteria(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				responseBuilder.addKeyPair("REPORT_CRITERIA",ComplianceHandler.getCategoryCriteria(requestHandler.getUserID(), reqJSONObject, requestHandler.getLocale()) );
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 * Returns report data for charting. Unlike the other lookups, getReportData is not given the
	 * user ID, only the request JSON and locale.
	 */
	public String getReportGraphData(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				// The GET_GRAPH_DATA flag is written into the same request object that
				// getReportData receives, so it travels with the client's own fields.
				// manageCompliance sets the same flag.
				reqJSONObject.put("GET_GRAPH_DATA", true);
				responseBuilder.addKeyPair("REPORT_GRAPH_DATA", ComplianceHandler.getReportData(reqJSONObject, requestHandler.getLocale()));
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	/**
	 * Triggers enableReportGroupsFromProduct with no request input. No demo-mode check is made
	 * here, and on success the response carries only the builder's default status.
	 */
	public String complianceEnableReportGroups(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
	
		try
		{
			
			ComplianceUtils.enableReportGroupsFromProduct();
			
		}catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}
	
	/**
	 * Single entry point for compliance create, edit, update, delete and enable/disable. The
	 * operation is taken from the ACTION field of the params JSON, not from mTCall, and
	 * ComplianceManager writes its results into the builder it is given.
	 */
	public String manageCompliance(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			// optString returns an empty string when ACTION is missing. If no params were sent,
			// reqJSONObject is null, so this call throws and the generic catch answers with status
			// 65535.
			String action = reqJSONObject.optString("ACTION");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, action, responseBuilder)) {
				//do nothing
			}
			else {
				// Sets GET_GRAPH_DATA on the request object before handing it to
				// ComplianceManager, as getReportGraphData does.
				reqJSONObject.put("GET_GRAPH_DATA", true);
				ComplianceManager.manageCompliance(requestHandler.getUserID(), reqJSONObject, responseBuilder,requestHandler.getLocale());
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			// Unlike the other endpoints, a JSON error here also sets a status (65535), so the
			// client never gets a bare success after a failed change.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 * This and the five methods after it only delegate to manageCompliance. The entry point called
	 * makes no difference; the ACTION field in the body alone picks the operation.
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
	 * Loads what the add-schedule form needs: the compliance policy list and, when available,
	 * business-hour details. There is no demo-mode check and no BaseStatusCode catch in this
	 * method.
	 */
	public String addSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			// Policies are added to the builder before the business-hour lookup runs, so if that
			// later lookup throws, COMPLIANCE_DETAILS is still in the response.
			JSONArray resultArray = ComplianceHandler.getCompliancePolicies(requestHandler.getUserID(),true);
			responseBuilder.addKeyPair("COMPLIANCE_DETAILS", resultArray);
			
			// getRequestJSON returns null when no params parameter was sent, so an empty object
			// stands in for it to carry the detail selector below.
			if(reqJSONObject == null) {
				reqJSONObject = new JSONObject();
			}
			// DETAIL_REQUIRED names which detail getComplianceData should fetch. It overwrites any
			// DETAIL_REQUIRED the client sent.
			reqJSONObject.put("DETAIL_REQUIRED","BUSINESS_HOUR_DETAILS");
			// Keyed by the product ID from CommonUtil, not by the requesting user, with the
			// operation name GET_COMPLIANCE_DATA and two null arguments.
			JSONObject businessHourDetails = ComplianceHandler.getComplianceData(CommonUtil.getProductId(), "GET_COMPLIANCE_DATA",reqJSONObject, null, null);
		
			// BUSINESS_HOUR_DETAILS is copied only when the result exists and holds that key;
			// otherwise the response simply omits it.
			if(businessHourDetails != null && businessHourDetails.has("BUSINESS_HOUR_DETAILS")) {
				responseBuilder.addKeyPair("BUSINESS_HOUR_DETAILS",businessHourDetails.get("BUSINESS_HOUR_DETAILS"));
			}
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		
		return null;
	}
	
	/**
	 * Adds or updates a schedule from the params JSON. The handler receives the builder, so its
	 * results reach the response and this method adds no keys itself.
	 */
	public String addUpdateSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
	
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				ComplianceHandler.addOrUpdateSchedule(requestHandler.getUserID(), reqJSONObject, requestHandler.getLocale(),responseBuilder);
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}
	
	/**
	 * Deletes the schedule described by the params JSON. The handler writes its own outcome into
	 * the builder passed to it.
	 */
	public String deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				ComplianceHandler.deleteSchedule(requestHandler.getUserID(), reqJSONObject, responseBuilder);
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		
		return null;
	}
	
	/**
	 * Despite its name, this only reads: getScheduleInfo fills the builder with the stored
	 * schedule so the client can show it for editing.
	 */
	public String editSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				ComplianceHandler.getScheduleInfo(requestHandler.getUserID(), reqJSONObject, responseBuilder);
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		
		return null;
	}
	
	/**
	 * Switches a schedule on or off according to the params JSON. The result is left to
	 * enableDisableSchedule, which is given the builder.
	 */
	public String enableOrDisableSchedule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				ComplianceHandler.enableDisableSchedule(requestHandler.getUserID(), reqJSONObject, responseBuilder);
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		
		return null;
	}

	/**
	 * Lists a layout's reports grouped by tab, together with the available export modes, for the
	 * export dialog.
	 */
	public String getExportReportList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
	
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		
		ResponseBuilder responseBuilder = new ResponseBuilder();
	
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				// LAYOUT_ID is required; without it status 7427 is thrown and neither list is
				// built.
				if(!reqJSONObject.has("LAYOUT_ID")) {
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
				// getLong throws a JSONException for a value that is not numeric, e.g.
				// {"LAYOUT_ID":"abc"}. That exception is only logged, so the client gets no
				// GROUP_DATA.
				JSONArray reportListTabWiseArray = ComplianceHandler.tabWiseReportList(reqJSONObject.getLong("LAYOUT_ID"), requestHandler.getLocale());
				
				// Export modes do not depend on the layout, so they are fetched without any
				// request data.
				JSONArray exportModes = ComplianceHandler.getExportModes();
				
				responseBuilder.addKeyPair("GROUP_DATA", reportListTabWiseArray);
				responseBuilder.addKeyPair("EXPORT_MODES", exportModes);
			}
		}
		catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	
		return null;
	}

	/**
	 * Fetches data for an additional-criteria component through the ComplianceCriteriaHandler
	 * instance.
	 */
	public String getAdditionalCriteriaComponentData(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
	
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);
			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				JSONObject additionalCriteriaData = ComplianceCriteriaHandler.getInstance().getAdditionalCriteria(reqJSONObject);
				// The whole criteria object is passed to setCustomResponse instead of being added
				// under a key as the other endpoints do.
				responseBuilder.setCustomResponse(additionalCriteriaData);
			}
		}catch(BaseStatusCode bsc)
		{
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",bsc);
		}
		catch(JSONException jex)
		{
			LOGGER.log(Level.SEVERE,"JSON Exception in compliance Servlet",jex);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception in compliance Servlet",ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		
		return null;
	}

	/**
	 * Saves the chosen view fields of a report table and reports the save result as the response
	 * status.
	 */
	public String saveViewFields(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);

		ResponseBuilder responseBuilder = new ResponseBuilder();

		try {
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);

			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				// Only the first entry of TABLES is saved; further entries are ignored. A missing
				// or empty TABLES array throws a JSONException, which is only logged.
				JSONObject requestObject = reqJSONObject.getJSONArray("TABLES").getJSONObject(0);
				// The time-zone ID is added to the table object itself, because getRequestJSON put
				// it only on the outer object.
				requestObject.put("TIME_ZONE", requestHandler.getTimeZone().getID());
				// The value returned by saveViewFields becomes the response status directly; no
				// data keys are added.
				responseBuilder.setStatus(ComplianceHandler.saveViewFields(requestObject, requestHandler.getLocale()));
			}

		} catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", bsc);
		} catch (JSONException jex) {
			LOGGER.log(Level.SEVERE, "JSON Exception in compliance Servlet", jex);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}

	/**
	 * Returns the configured view fields of a report under REPORT_FIELDS.
	 */
	public String getViewFields(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);

		ResponseBuilder responseBuilder = new ResponseBuilder();

		try {
			JSONObject reqJSONObject = getRequestJSON(requestHandler, request);

			String operation = requestHandler.getRequestParameter("mTCall");
			if(ComplianceHandler.handleDemoMode(reqJSONObject, operation, responseBuilder)) {
				//do nothing
			}
			else {
				responseBuilder.addKeyPair("REPORT_FIELDS", ComplianceHandler.getViewFields(reqJSONObject));
			}

		} catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
			LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", bsc);
		} catch (JSONException jex) {
			LOGGER.log(Level.SEVERE, "JSON Exception in compliance Servlet", jex);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", ex);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}

	/**
	 * Turns the params request parameter into a JSON object and adds the caller's time-zone ID,
	 * locale and session ID. Returns null when params is absent; addSchedule substitutes an empty
	 * object in that case.
	 */
	private JSONObject getRequestJSON(ClientRequestHandler requestHandler,HttpServletRequest request) {
		JSONObject reqJSONObject = null;

		String params = requestHandler.getRequestParameter("params");
		if (params != null) {
			// A malformed params string makes the JSONObject constructor throw a JSONException,
			// which the calling endpoint catches and logs.
			reqJSONObject = new JSONObject(params);
			// These three keys are put after parsing, so they always overwrite any TIME_ZONE,
			// LOCALE or UNIQUE_ID the client sent.
			reqJSONObject.put("TIME_ZONE", requestHandler.getTimeZone().getID());
			reqJSONObject.put("LOCALE", requestHandler.getLocale());
			// getSession() creates a session when the request has none, so UNIQUE_ID always holds
			// a session ID.
			reqJSONObject.put("UNIQUE_ID", request.getSession().getId());
		}
		return reqJSONObject;
	}
}
