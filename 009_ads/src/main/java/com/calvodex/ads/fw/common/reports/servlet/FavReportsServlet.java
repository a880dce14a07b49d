/*
 * Handles POSTs that manage a user's favourite and default reports. The JSON in the "request"
 * parameter names an OPERATION, and the matching FavReportsHandler method runs with the caller's
 * user ID. The int status that method returns is turned into a BaseStatusCode on the shared
 * ResponseBuilder, and the read operations also fill that builder with data. Every path ends by
 * resolving the status message for the request locale and writing the JSON response.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.FavReportsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class FavReportsServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(FavReportsServlet.class.getName());

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		
		// This starting value is kept when OPERATION matches no case, so an unknown operation
		// still reaches getBaseStatusCode with 65535 instead of a handler result.
		int status= 65535;
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request=requestHandler.getRequestParameter("request");

		if(request!=null) {
			try {
				JSONObject reqJSONObject= new JSONObject(request);
				// A missing OPERATION gives null here, and switching on a null String throws
				// NullPointerException, which falls to the last catch and sets 7429.
				String operation = reqJSONObject.optString("OPERATION", null);
				switch(operation) {
				case "GET_FAV_DEF_STATUS"		: 	status=FavReportsHandler.getFavDefStatus(requestHandler.getUserID(),reqJSONObject,responseBuilder);
													break;
				
				case "GET_FAVORITES" 			: 	status=FavReportsHandler.getFavorites(requestHandler.getUserID(),responseBuilder);
													break;
				
				case "ADD_FAVORITE" 			:	status=FavReportsHandler.addFavorite(requestHandler.getUserID(),reqJSONObject);
													break;
				
				case "REMOVE_FAVORITE" 			:	status=FavReportsHandler.removeFavorite(requestHandler.getUserID(),reqJSONObject);
													break;
				
				case "SET_DEFAULT" 				:	status=FavReportsHandler.setDefault(requestHandler.getUserID(),reqJSONObject);
													break;
				
				case "REMOVE_DEFAULT" 			:	status=FavReportsHandler.removeDefault(requestHandler.getUserID(),reqJSONObject);
													break;
				
				}
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
				
			} catch(BaseStatusCode e) {
				// BaseStatusCode is an exception type, and one thrown from a handler is used as
				// the response status as it is.
				responseBuilder.setStatus(e); 
			} catch(JSONException e) {
				LOGGER.log(Level.INFO,e.getMessage(), e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			} catch(Exception e){
				LOGGER.log(Level.INFO,e.getMessage(), e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			}
		}
		else {
			// A missing request parameter gets the same status, 7427, as JSON that fails to parse.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}

		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());		

	}
}
