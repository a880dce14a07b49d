package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.filter.ADSUITableFilterDataProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The servlet class used to provide table filter data for the client.
 * 
 */
public class ADSUITableFiltersServlet extends HttpServlet{

	/**
	 * POST method to handle requests to fetch table filter's data. Currently this servlet will deliver
	 * only alert related filter's data.
	 * 
	 * @param req The <code>HttpServletRequest</code> request object
	 * @param resp The <code>HttpServletResponse</code> response object
	 * 
	 * @throws ServletException As declared by the servlet contract
	 * @throws IOException As declared by the servlet contract
	 * 
	 * @see ResponseBuilder
	 * @see ClientRequestHandler
	 * @see ADSUITableFilterDataProvider
	 * @see com.calvodex.ads.fw.common.response.BaseStatusCode
	 */
	@Override 
	protected void doPost(HttpServletRequest req,HttpServletResponse resp)throws ServletException,IOException{
		// As in the add-on servlet, every path falls through to the single writeResponse call at
		// the end.
		ClientRequestHandler requestHandler=new ClientRequestHandler(req,resp);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		String request = requestHandler.getRequestParameter("request");
		try 
		{
			JSONObject reqJSONObject = null;
			// With no "request" parameter the response carries no filter data and no explicit
			// status.
			if(request != null)
			{
				reqJSONObject = new JSONObject(request);
	            // The user ID is read before TABLE_NAME and passed to the provider, so filters can
	            // depend on the caller.
	            Long userId=requestHandler.getUserID();
				String tableName=reqJSONObject.getString("TABLE_NAME");
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);
				String operation=reqJSONObject.getString("OPERATION");
				if (operation!=null) {
					// Only GET_ALL_FILTERS is handled; any other operation leaves the response
					// without data or status.
					switch(operation){
					case "GET_ALL_FILTERS":
						// The whole request object is passed on, so the provider may read further
						// keys beyond TABLE_NAME and OPERATION.
						JSONArray resultArray = ADSUITableFilterDataProvider.getFilters(userId,tableName,reqJSONObject);
						responseBuilder.addKeyPair("filterData", resultArray);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
						break;
					}
				}
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			// Parse errors, missing keys and provider failures all collapse into status 7427.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

}//end of ADSUITableFiltersServlet class
