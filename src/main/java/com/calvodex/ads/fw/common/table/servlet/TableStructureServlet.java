package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The servlet class used to provide table structure data for the client.
 * 
 */
public class TableStructureServlet extends HttpServlet{

	/**
	 * POST method to handle requests to fetch table structure. Here it can fetch one or more
	 * table's structure. 
	 * 
	 * @param req The <code>HttpServletRequest</code> request object
	 * @param resp The <code>HttpServletResponse</code> response object
	 * 
	 * @throws ServletException As declared by the servlet contract
	 * @throws IOException As declared by the servlet contract
	 * 
	 * @see ResponseBuilder
	 * @see ClientRequestHandler
	 * @see ClientTableStructureHandler
	 * @see com.calvodex.ads.fw.common.response.BaseStatusCode
	 */
	@Override 
	public void doPost(HttpServletRequest req,HttpServletResponse resp)throws ServletException,IOException{
		ClientRequestHandler requestHandler=new ClientRequestHandler(req,resp);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		ResponseBuilder responseBuilder= new ResponseBuilder();
		try 
		{
			// The parameter is read inside the try so that any failure while reading it is also
			// reported as a status.
			String request = requestHandler.getRequestParameter("request");
			if(request != null)
			{
				JSONObject reqJsonObject = new JSONObject(request);
				JSONArray array = reqJsonObject.getJSONArray("TABLES");
				// Each entry yields one key named after its TABLE_NAME, so a repeated name keeps
				// only the later structure.
				for (int index = 0; index < array.length(); index++) {
					String tableName = array.getJSONObject(index).getString("TABLE_NAME");
					// The same array element is read again here, and that element, not the
					// top-level request, builds the identifier.
					JSONObject result = ClientTableStructureHandler.getTableStructure(new TableUniqueIdentifier(array.getJSONObject(index),requestHandler.getLocale()));
					responseBuilder.addKeyPair(tableName, result);
				}
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			else 
			{
				// Throwing a BaseStatusCode routes a missing request through the catch below,
				// which keeps that specific status.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		}
		catch (BaseStatusCode statusCode) {
			responseBuilder.setStatus(statusCode);
		}
		catch(Exception exp)
		{
			// Unlike the other servlets, the exception is not printed before it is mapped to 7427.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

}
