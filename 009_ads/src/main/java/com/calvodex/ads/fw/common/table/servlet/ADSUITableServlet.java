/*
 * Main table endpoint. It parses the "request" parameter and builds a TableUniqueIdentifier from
 * it and the caller's locale. It can clear the cached structure and add it to the response, then
 * looks up the table model and lets it execute, writing its output into the shared
 * ResponseBuilder. Content type is set before parsing, so every response written here is marked as
 * JSON.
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

public class ADSUITableServlet extends HttpServlet{

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		this.doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		try{
		    // Parsing happens inside the try, so a malformed parameter ends in status 7427 rather
		    // than escaping the servlet.
		    JSONObject request = new  JSONObject(clientRequestHandler.getRequestParameter("request"));
		    // isNull is true both when TABLE_NAME is missing and when it holds JSON null; either
		    // case gives status 7427 without touching any model.
		    if(!request.isNull("TABLE_NAME")){
                String tableName = request.optString("TABLE_NAME",null);
		        TableUniqueIdentifier tableIdentifier = new TableUniqueIdentifier(request, clientRequestHandler.getLocale());
                // Checked before INCLUDE_STRUCTURE, so a request with both flags asks for the
                // structure after its cache entry was removed.
                if(request.optBoolean("clearCache",false)){
                    ClientTableStructureHandler.removeTableStructureFromCache(tableIdentifier);
                }
                if(request.optBoolean("INCLUDE_STRUCTURE",false)){
                    responseBuilder.addKeyPair("TABLE_STRUCTURE", ClientTableStructureHandler.getTableStructure(tableIdentifier));
                }
		        ADSUITableModel model= ADSUITableModelContainer.getModel(tableIdentifier);
		        // The model gets the request handler, the parsed JSON and the builder, and adds
		        // its data directly to the builder.
		        model.execute(clientRequestHandler,request,responseBuilder);
                // Reached only when execute returns normally; a BaseStatusCode thrown by the model
                // skips this and is reported by the catch below instead.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		    }
			else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		}
		catch(BaseStatusCode statuscode){
            responseBuilder.setStatus(statuscode);
		}
		catch(Exception exp){
		    exp.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
	}
}
