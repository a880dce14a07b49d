/*
 * Handles POST requests whose "request" parameter holds a JSON object, dispatching on its
 * OPERATION value to report handlers, either via adapters from the ReportsFactory singleton or via
 * static ReportsHandler methods. Each handler fills the shared ResponseBuilder and returns an int
 * status that is converted to a BaseStatusCode. Parse and other failures map to fixed codes
 * instead. The builder's response, with its message resolved for the client's locale, is then
 * written back.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.ReportsHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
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

public class ReportsServlet extends HttpServlet
{
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(ReportsServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// Stays 0xffff when OPERATION matches no case, and that value is then passed to
		// getBaseStatusCode unchanged.
		int status = 0xffff;
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		
		String request = requestHandler.getRequestParameter("request");
		if(request != null)
		{
	    	try 
	    	{
	    		JSONObject  reqJSONObject = new JSONObject(request);
	    		// A missing OPERATION yields null, and switching on a null String throws
	    		// NullPointerException, which lands in the generic Exception block as 7429.
	    		String operation = reqJSONObject.optString("OPERATION", null);
	    		switch(operation)
	    		{
	    			case "GET_OUTER_FRAME_DATA":
	    				status = ReportsFactory.getInstance().getOuterFrameHandlerAdapter().getOuterFrameData(reqJSONObject, responseBuilder, requestHandler); break;
	    				
	    			case "GET_INNER_FRAME_DATA":
	    				status = ReportsFactory.getInstance().getInnerFrameHandlerAdapter().getInnerFrameData(reqJSONObject, responseBuilder, requestHandler); break;
	    				
	    			case "GET_VIEW_TAB_DATA":
	    				status = ReportsHandler.getViewTabData(reqJSONObject, responseBuilder, requestHandler); break;
	    			
	    			case "GET_TOP_LEAST_DATA":
	    				status = ReportsHandler.getTopLeastData(reqJSONObject, responseBuilder, requestHandler); break;
	    				
	    			case "GET_FILTER_FIELDS":
	    				status = ReportsHandler.getFilterFields(reqJSONObject, responseBuilder, requestHandler); break;
	    				
	    			// Both operations share pinToDashboard.
	    			case "PIN_TO_DASHBOARD":
	    			case "GET_PIN_TO_DASHBOARD_DETAILS":
	    				status = ReportsHandler.pinToDashboard(reqJSONObject, responseBuilder, requestHandler); break;
	    			
	    			// Unlike the cases above, these two handlers get no requestHandler.
	    			case "GET_FIELDS" :
	    				status = ReportsHandler.getFields(reqJSONObject, responseBuilder); break;
		    		
	    			case "SAVE_FIELDS" :
	    				status = ReportsHandler.saveFields(reqJSONObject, responseBuilder); break;
		    		      		
	    		}
	    		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
	    	}
	    	catch (BaseStatusCode exp)
	    	{
	    	    responseBuilder.setStatus(exp);
	    	}
		    catch(JSONException jsonexp)
		    {
	            LOGGER.log(Level.INFO, jsonexp.getMessage(), jsonexp);
	            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	        }
	        catch(Exception e)
	        {
	            LOGGER.log(Level.INFO, e.getMessage(), e);
	            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
	        }
		}
	    else
	    {
	        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
	    }
	    
	    // The status message is resolved against the request locale just before writing.
	    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

}
