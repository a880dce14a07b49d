/*
 * Serves the technician audit endpoints: reading and saving the current user's audit fields, and
 * listing technician groups. Each method wraps the servlet request and response in a
 * ClientRequestHandler and delegates the work to TechnicianAuditFieldHandler or
 * TechnicianAuditHandler. It then writes a JSON body whose status code is 0 on success or 65535
 * when any exception was thrown. Exceptions are logged rather than passed on, and each method
 * returns null because the body has already been written to the servlet response.
 */
package com.calvodex.ads.fw.common.technicianaudit;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.technicianaudit.fields.TechnicianAuditFieldHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianAuditAPI {
	
	private TechnicianAuditAPI() {
		
	}
	
	private static final Logger LOGGER = Logger.getLogger(TechnicianAuditAPI.class.getName());
	/**
	 * Declared volatile so that a thread reading a non-null instance outside the lock also sees it
	 * fully constructed.
	 */
	private static volatile TechnicianAuditAPI instance = null;
	
	public static TechnicianAuditAPI getInstance() {
		if(instance == null) {
			synchronized(TechnicianAuditAPI.class) {
				// The check is repeated inside the lock so that two threads that both saw null
				// still create only one instance.
				if(instance == null) {
					instance = new TechnicianAuditAPI();
				}
			}
		}
		return instance;
	}
	
	public String getFields(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		// Starts as the failure code and is reset to 0 only after the handler call returns, so any
		// exception in the try leaves 65535 as the status.
		int errorCode = 65535;
		try {
			responseBuilder.setResponse(TechnicianAuditFieldHandler.getFields(UserHandler.getUserId()));
			errorCode = 0;
		} 
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getFields()", e);
		}
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(errorCode));
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// The status message is resolved for the request's locale before the body is written
		// straight to the servlet response.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	public String saveFields(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		int errorCode = 65535;
		try {
			String requestString = request.getParameter("request");
			// The "request" parameter must hold a JSON object; if it does not parse, the catch
			// below sets status 65535.
			JSONObject requestJSON = new JSONObject(requestString);
			// FIELDS is turned into a string and parsed again, so it may be either a JSON array or
			// a string holding one; if the key is missing, get throws and the catch handles it.
			JSONArray fields = new JSONArray(String.valueOf(requestJSON.get("FIELDS")));
			TechnicianAuditFieldHandler.setFields(UserHandler.getUserId(), fields);
			errorCode = 0;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while saveFields()", e);
		}
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(errorCode));
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	public String getTechnicianGroups(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Unlike the two methods above, the status is set in each branch rather than through an
		// errorCode variable.
		try {
			responseBuilder.setResponse(TechnicianAuditHandler.getTechnicianDetails());
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		}
		catch(Exception e) {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			LOGGER.log(Level.SEVERE, "Exception while getTechnicianGroups()", e);
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
}
