/*
 * Serves the report-management screens through one shared instance. getReportsManagementDetails
 * answers read operations with data from ReportsUtil, and reportsManagementActions performs
 * enable, disable and reorder operations through ReportManagementHandler for the current user.
 * Both parse the JSON in the "request" parameter, dispatch on its required OPERATION field, set
 * status 0 on success and map failures to status codes. They then write the JSON response with a
 * locale-resolved message, keeping no state between calls.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.ReportManagementHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsManagementServletAPI {

	private static final Logger LOGGER = Logger.getLogger(ReportsManagementServletAPI.class.getName());
	/**
	 * Created when the class loads, so getInstance only returns it; the synchronized modifier adds
	 * a lock but no lazy creation.
	 */
	private static final ReportsManagementServletAPI INSTANCE = new ReportsManagementServletAPI();
	
	public static synchronized ReportsManagementServletAPI getInstance() {
		
		return INSTANCE;
	}

	public void getReportsManagementDetails(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
		ClientRequestHandler requestHandler  = new ClientRequestHandler(req, res);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request  = requestHandler.getRequestParameter("request");
	if(request != null){
		try{
			JSONObject reqJSONObject = new JSONObject(request);
			// getString throws JSONException when OPERATION is absent, so a missing operation
			// yields 7427 rather than the 65535 used for unknown ones.
			String operation = reqJSONObject.getString("OPERATION");
			switch(operation){
			case "GET_PREDEFINED_REPORT_MODULES":
			
				responseBuilder.setResponse(ReportsUtil.getReportModules(requestHandler.getUserID()));
				break;
			case "GET_ALL_REPORT_CATEGORIES":
				
				// optLong gives 0 when MODULE is absent, so categories are fetched for module 0
				// instead of failing.
				responseBuilder.setResponse(ReportsUtil.getReportCategories(requestHandler.getUserID(), reqJSONObject.optLong("MODULE")));
				break;
			case "GET_REPORT_GROUPS_REPORTS":
				
				// REPORT_GROUP_ID is required: getLong throws JSONException, mapped to 7427, when
				// it is missing or not numeric.
				responseBuilder.setResponse(ReportsUtil.getReportGroups(requestHandler.getUserID(), reqJSONObject.getLong("REPORT_GROUP_ID")));
				break;

			
			// An unrecognised operation throws the 65535 status, which the BaseStatusCode catch
			// below sends back.
			default: throw BaseStatusCode.getBaseStatusCode(65535);

			}
			// Reached only when a case completed, so the response body set above is sent together
			// with status 0.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		}catch(JSONException e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// Failures in this class are logged at SEVERE, whereas the other servlets log them at
			// INFO.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}catch(DataAccessException e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}catch(BaseStatusCode e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			responseBuilder.setStatus(e);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
	}else{
		// Without a "request" parameter, no operation runs and 7427 is returned.
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	}
	requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
	
	public void reportsManagementActions(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ClientRequestHandler requestHandler  = new ClientRequestHandler(req, res);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request  = requestHandler.getRequestParameter("request");
	if (request != null) {
		try{
			JSONObject reqJSONObject = new JSONObject(request);
			// Uses the same dispatch as getReportsManagementDetails, but these calls set no
			// response body, so success carries only status 0.
			String operation = reqJSONObject.getString("OPERATION");
			switch(operation){
			case "ENABLE_DISABLE_REPORT_CATEGORIES":
				
				// Each handler receives the whole request object and the user ID, and it decides
				// which keys to read.
				ReportManagementHandler.enableOrDisableReportCategories(reqJSONObject, requestHandler.getUserID());
				break;
			case "ENABLE_DISABLE_REPORT_GROUPS":
				
				ReportManagementHandler.enableOrDisableReportGroups(reqJSONObject, requestHandler.getUserID());
				break;
			case "ENABLE_DISABLE_REPORTS":
				
				ReportManagementHandler.enableOrDisableReports(reqJSONObject, requestHandler.getUserID());
				break;
			case "REPORT_CATEGORY_REORDER":
			
				ReportManagementHandler.reorderReportsCategory(reqJSONObject, requestHandler.getUserID());
				break;
			case "REPORT_GROUP_REORDER":
		
				ReportManagementHandler.reorderReportGroups(reqJSONObject, requestHandler.getUserID());
				break;
			case "REPORT_REORDER":
			
				ReportManagementHandler.reorderReports(reqJSONObject, requestHandler.getUserID());
				break;
				default: throw BaseStatusCode.getBaseStatusCode(65535);
			}
			// Reached only if the handler returned without throwing; any exception from it skips
			// this line and is mapped below.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		}catch(JSONException e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}catch(DataAccessException e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		}catch(BaseStatusCode e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			responseBuilder.setStatus(e);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
		}
	}else{
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	}
	// Written after either branch, with the message resolved for the client's locale.
	requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
}
