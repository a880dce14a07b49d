/*
 * Handles table data requests. The "request" JSON and the caller's locale form a
 * TableUniqueIdentifier, which selects both the cached structure and the table model. Optional
 * flags first evict the cached structure, then attach the structure and its filter data, and
 * finally the model or its group view executes the request into the shared ResponseBuilder. A
 * status the model sets is kept, otherwise code 0 is used; a thrown BaseStatusCode replaces it,
 * and other failures are logged and mapped to 7427.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSUITableServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(ADSUITableServlet.class.getName());

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req,resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // This is set before parsing, so error responses are also sent as JSON.
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            // A missing or malformed parameter fails here and ends in the generic catch with code
            // 7427.
            JSONObject request = new JSONObject(clientRequestHandler.getRequestParameter("request"));

            // isNull is true both when TABLE_NAME is absent and when it is JSON null, and either
            // case is answered with 7427.
            if(!request.isNull("TABLE_NAME")) {
                request.optString("TABLE_NAME", null);
                TableUniqueIdentifier tableIdentifier = new TableUniqueIdentifier(request, clientRequestHandler.getLocale());
                // Eviction is ordered before the INCLUDE_STRUCTURE lookup within the same request.
                if (request.optBoolean("clearCache", false)) {
                    ClientTableStructureHandler.removeTableStructureFromCache(tableIdentifier);
                }
                if (request.optBoolean("INCLUDE_STRUCTURE", false)) {
                    JSONObject tableStructure = ClientTableStructureHandler.getTableStructure(tableIdentifier);
                    // INCLUDE_FILTER only matters when INCLUDE_STRUCTURE is also true. The filter
                    // data is nested inside TABLE_STRUCTURE under filterData, not added at the top
                    // level.
                    if (request.optBoolean("INCLUDE_FILTER", false)) {
                        tableStructure.put("filterData", ClientTableStructureHandler.getTableFilterStructure(tableIdentifier, clientRequestHandler.getUserID(), request));
                    }
                    responseBuilder.addKeyPair("TABLE_STRUCTURE", tableStructure);
                }
                boolean isGroupModel = false;
                // optString without a default returns a non-null value when VIEW is absent, so
                // this comparison does not throw. Only the exact text GROUP selects the group
                // view.
                if(request.optString("VIEW").equals("GROUP")){
                    isGroupModel = true;
                }
                ADSUITableModel model = ADSUITableModelContainer.getModel(tableIdentifier);
                if(isGroupModel){
                    model = model.getGroupTableView();
                }
                model.execute(clientRequestHandler, request, responseBuilder);
                // Keeps any status the model already set.
                if (!responseBuilder.hasKey("STATUS_MSG")) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }



        } catch(BaseStatusCode statuscode){
            responseBuilder.setStatus(statuscode);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred in ADS-UI Table Servlet's POST Request", exp);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        clientRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(clientRequestHandler.getLocale()).getResponse());
    }
}
