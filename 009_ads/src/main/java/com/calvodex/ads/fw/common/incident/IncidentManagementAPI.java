/*
 * Handles the admin screens that list incident tools, read a tool's settings, test its connection
 * and login, and save settings, each answered as JSON. Every public method follows the same path:
 * it wraps the request in a JSON ClientRequestHandler, checks UserHandler.isAdmin(), hands work to
 * an IncidentManagementHandler method that fills a ResponseBuilder, and then writes the localised
 * result. A failed check gives status 7426, and any exception is logged and gives 7427. Saving is
 * also refused when CommonUtil.isDemo() is true. One shared instance is built lazily and holds no
 * state of its own.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IncidentManagementAPI{

	/**
	 * Declared volatile so that a thread reading it outside the lock in getInstance sees the fully
	 * built object another thread assigned.
	 */
	private static volatile IncidentManagementAPI instance = null;

	/**
	 * Private, so the only way to get an instance is through getInstance.
	 */
	private IncidentManagementAPI()
	{
	}

	public static IncidentManagementAPI getInstance() // Double-checked locking
	{
		if (instance == null)
		{
			synchronized (IncidentManagementAPI.class)
			{
				// Checked again inside the lock because two threads can both pass the first check;
				// only the first to lock creates the object.
				if (instance == null)
				{
					instance = new IncidentManagementAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Reads no request parameters; the tool list depends only on the admin check.
	 */
	public String getAllIncidentTools(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {  
		ClientRequestHandler requestHandler = getRequestHandler(request,response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{  
			if (UserHandler.isAdmin()) {
				// The handler returns the builder to use, so the result is reassigned and that
				// object is the one written below.
				responseBuilder = IncidentManagementHandler.getAllToolsList(responseBuilder);
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.getAllIncidentTools : ",e);
			// If the handler threw, the assignment above never ran, so this status goes on the
			// builder created at the top of the method.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));      
		}
		// Sits outside the try so every path, failures included, sends a body; resolveStatusMsg
		// turns the status into text for the request's locale, and an error while writing is not
		// caught here.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse()); 
		// The answer has already been written to the response, so nothing is returned.
		return null;
	
	}

	public String getConfigurationDetails(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		
		ClientRequestHandler requestHandler =getRequestHandler(request,response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{  
			if (UserHandler.isAdmin()) {
				// The tool name is passed on as received, with no check here.
				String toolName=requestHandler.getRequestParameter("SELECTED_TOOL");;
				responseBuilder = IncidentManagementHandler.getConfigDetails(toolName,responseBuilder);
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.getConfigurationDetails : ",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));      
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse()); 
		return null;
	}
	
	public String testToolConnection(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		
		ClientRequestHandler requestHandler =getRequestHandler(request,response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{  
			if (UserHandler.isAdmin()) {
						String toolName=requestHandler.getRequestParameter("SELECTED_TOOL");;
						// Unlike getConfigDetails, the test calls also get the resource bundle for
						// the request, so their messages can be localised.
						responseBuilder = IncidentManagementHandler.testConnection(toolName,I18N.getInstance().getBundle(request),responseBuilder);
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.testToolConnection : ",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));      
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse()); 
		return null;
	}
	
	public String testToolAuthentication(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		
		ClientRequestHandler requestHandler =getRequestHandler(request,response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{  
			if (UserHandler.isAdmin()) {
					String toolName=requestHandler.getRequestParameter("SELECTED_TOOL");;
					responseBuilder = IncidentManagementHandler.testAuthentication(toolName,I18N.getInstance().getBundle(request),responseBuilder);
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.testToolAuthentication : ",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));      
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	public String saveConfigurationDetails(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
	
		ClientRequestHandler requestHandler =getRequestHandler(request,response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{  
			// In demo mode even an admin gets the same 7426 status as a non-admin.
			if (UserHandler.isAdmin() && !CommonUtil.isDemo()) {
						// The whole request is passed, so the handler reads the submitted settings
						// itself.
						responseBuilder = IncidentManagementHandler.saveConfigurations(request,I18N.getInstance().getBundle(request),responseBuilder);
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			}
		}
		catch(Exception e)
		{
			IncidentManagementUtil.log("Error Occurred in IncidentManagementAPI.saveConfigurationDetails : ",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));      
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		 
		return null;
		
	}
	
	/**
	 * A new handler is made for each call, and JSON is set as the content type before anything is
	 * written.
	 */
	private ClientRequestHandler getRequestHandler(HttpServletRequest request,HttpServletResponse response)
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		return requestHandler;
		
	}
}
