/*
 * Routes POST requests to incident tool operations by the value of the mTCall parameter, calling
 * the matching method on the shared IncidentManagementAPI. Each API method writes its own
 * response. Any other value gets a 7427 status response built here.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IncidentManagementActionServlet extends HttpServlet
{
	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{		
		// Matching is exact and case-sensitive; null is replaced by "" because a switch on a null
		// String throws NullPointerException.
		String mtconstant = request.getParameter("mTCall");
		
		// a missing parameter falls through to the error response
		switch(mtconstant == null ? "" : mtconstant)
		{
			case "getAllIncidentTools":
				IncidentManagementAPI.getInstance().getAllIncidentTools(request, response);
				break;
			case "getConfigurationDetails":
				IncidentManagementAPI.getInstance().getConfigurationDetails(request, response);
				break;
			case "testToolConnection":
				IncidentManagementAPI.getInstance().testToolConnection(request, response);
				break;
			case "testToolAuthentication":
				IncidentManagementAPI.getInstance().testToolAuthentication(request, response);
				break;
			case "saveConfigurationDetails":
				IncidentManagementAPI.getInstance().saveConfigurationDetails(request, response);
				break;
			default:					
				// Unlike the API's handlers, this one does not set JSON as the content type before
				// writing.
				ClientRequestHandler requestHandler=new ClientRequestHandler(request,response); 
				ResponseBuilder responseBuilder=new ResponseBuilder();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
	}
}
