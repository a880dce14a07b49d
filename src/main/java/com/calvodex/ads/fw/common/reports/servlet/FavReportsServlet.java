/*
 * Handles POSTs about a user's favourite and default reports. It parses the JSON in the "request"
 * parameter, dispatches on its OPERATION to the matching FavReportsHandler method for the current
 * user, and writes the resulting status as a JSON response. The two GET operations fill the
 * response builder, while the others only return a status. Exceptions are mapped to status codes,
 * so each failure still produces a response.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.adventnet.persistence.DataAccessException;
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

public class FavReportsServlet extends HttpServlet {

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		ClientRequestHandler requestHandler  = new ClientRequestHandler(req, res);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Kept when OPERATION matches no case, so an unknown operation is answered with 65535.
		int status  = 65535;
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request  = requestHandler.getRequestParameter("request");
		
		if(request != null){
		
			try{
				JSONObject reqJSONObject = new JSONObject(request);
				
				// optString returns null for a missing OPERATION, and switching on a null String
				// throws NullPointerException, which the last catch maps to 65535.
				switch(reqJSONObject.optString("OPERATION", null)){
				
					case "GET_FAV_DEF_STATUS":
						status = FavReportsHandler.getFavDefStatus(requestHandler.getUserID(),reqJSONObject,  responseBuilder);
						break;
					case "GET_FAVORITES":
						status = FavReportsHandler.getFavorites(requestHandler.getUserID(), responseBuilder);
						break;
					case "ADD_FAVORITE": 
						status = FavReportsHandler.addFavorite(requestHandler.getUserID(), reqJSONObject);
						break;
					case "REMOVE_FAVORITE":
						status = FavReportsHandler.removeFavorite(requestHandler.getUserID(), reqJSONObject);
						break;
					case "SET_DEFAULT":
						status = FavReportsHandler.setDefault(requestHandler.getUserID(), reqJSONObject);
						break;
					case "REMOVE_DEFAULT":
						status = FavReportsHandler.removeDefault(requestHandler.getUserID(), reqJSONObject);
						break;
				}
				
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
			}catch(JSONException e){
				// Malformed request JSON, or a JSON error inside a handler, gives 7427.
				LOGGER.log(Level.INFO, e.getMessage(), e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}catch(DataAccessException e){
				LOGGER.log(Level.INFO, e.getMessage(), e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
			}catch(BaseStatusCode e){
				LOGGER.log(Level.INFO, e.getMessage(), e);
				// A thrown BaseStatusCode is logged and sent unchanged.
				responseBuilder.setStatus(e);
			}catch(Exception e){
				LOGGER.log(Level.INFO, e.getMessage(), e);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
			}
		}else{
			// A request with no "request" parameter is also answered with 7427.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}
	
	/**
	 * Declared after doPost; static fields are initialised when the class loads, so the position
	 * has no effect.
	 */
	private static final Logger LOGGER = Logger.getLogger(FavReportsServlet.class.getName());
}
