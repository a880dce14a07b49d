package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.structure.ADSUITableAddOnStructureProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The servlet class used to provide table add-on structure data for the client.
 * 
 */
public class ADSUITableAddOnStructureServlet extends HttpServlet{

	/**
	 * POST method to handle requests to fetch table structure add-on data.
	 * Currently this servlet will deliver only alert related table category details
	 * 
	 * @param req The <code>HttpServletRequest</code> request object
	 * @param resp The <code>HttpServletResponse</code> response object
	 * 
	 * @throws ServletException As declared by the servlet contract
	 * @throws IOException As declared by the servlet contract
	 * 
	 * @see ResponseBuilder
	 * @see ClientRequestHandler
	 * @see ADSUITableAddOnStructureProvider
	 * @see com.calvodex.ads.fw.common.response.BaseStatusCode
	 */
	@Override 
	protected void doPost(HttpServletRequest req,HttpServletResponse resp)throws ServletException,IOException{
		// Every path below ends in the single writeResponse call at the bottom, so the response is
		// written exactly once even when parsing fails.
		ClientRequestHandler requestHandler=new ClientRequestHandler(req,resp);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		String request = requestHandler.getRequestParameter("request");
		try 
		{
			JSONObject reqJSONObject = null;
			// A missing "request" parameter is not an error here: the response is still written,
			// but with no data and with whatever default status the builder holds.
			if(request != null)
			{
				reqJSONObject = new JSONObject(request);
				// getString throws when TABLE_NAME is absent, and the catch block turns that into
				// status 7427.
				String tableName=reqJSONObject.getString("TABLE_NAME");
				// The returned user ID is discarded; only the side effects of the call, if any,
				// are kept.
				requestHandler.getUserID();
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);
				String operation=reqJSONObject.getString("OPERATION");
				if (operation!=null) {
					// Any operation other than GET_CATEGORY_DETAILS matches no case, so no data
					// and no explicit status are set.
					switch(operation){
					case "GET_CATEGORY_DETAILS":
						JSONArray resultArray = ADSUITableAddOnStructureProvider.getCategoryStructure(tableName);
						responseBuilder.addKeyPair("alertWidgetData", resultArray);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}
				}
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, including malformed JSON, is reported to the client as status 7427
			// instead of being propagated.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

}//end of ADSUITableAddOnStructureServlet class
