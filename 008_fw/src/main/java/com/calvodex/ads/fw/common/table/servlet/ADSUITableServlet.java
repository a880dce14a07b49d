/*
 * Serves table requests by parsing the JSON "request" parameter and checking for a table name. It
 * can drop the table's cached structure first, and can attach the structure and filter data to the
 * response. It then passes the request to the model looked up for the table identifier, and the
 * model fills the shared ResponseBuilder. The status comes from the model, the default success
 * branch or the catch blocks, and the response is written after them.
 */
package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.model.ADSUITableModel;
import com.calvodex.ads.fw.common.table.model.ADSUITableModelContainer;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSUITableServlet extends HttpServlet {
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET requests share the POST path, so both read the same "request" parameter.
		doPost(req, resp);
	}
	
	@Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		// The content type is set before the try block, so error responses are also sent as JSON.
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		try {
			JSONObject request = new JSONObject(clientRequestHandler.getRequestParameter("request"));
			// isNull is true when TABLE_NAME is absent or holds JSON null, and both cases end with
			// status 7427.
			if(!request.isNull("TABLE_NAME")) {
				request.optString("TABLE_NAME", null);
				TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(request, clientRequestHandler.getLocale());
				// Removal runs before the structure lookup below, so the lookup happens after the
				// cached entry is gone.
				if(request.optBoolean("clearCache", false)) {
					ClientTableStructureHandler.removeTableStructureFromCache(tableUniqueIdentifier);
				}
				if(request.optBoolean("INCLUDE_STRUCTURE", false)) {
					JSONObject tableStructure = ClientTableStructureHandler.getTableStructure(tableUniqueIdentifier);
					if(request.optBoolean("INCLUDE_FILTER", false)){
						tableStructure.put("filterData", ClientTableStructureHandler.getTableFilterStructure(tableUniqueIdentifier, clientRequestHandler.getUserID(), request));
					}
					responseBuilder.addKeyPair("TABLE_STRUCTURE", tableStructure);
				}
				ADSUITableModel model = ADSUITableModelContainer.getModel(tableUniqueIdentifier);
                model.execute(clientRequestHandler, request, responseBuilder);
                // A status the model set (such as 7426) is kept, because success code 0 is applied
                // only when no STATUS_MSG key exists.
                if(!responseBuilder.hasKey("STATUS_MSG")) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			}
			}
			else{
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}
		catch(BaseStatusCode statuscode) {
			responseBuilder.setStatus(statuscode);
		}
		catch (Exception exp) {
			exp.printStackTrace();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// The status message is resolved for the request locale just before the single write.
		clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	}
}
