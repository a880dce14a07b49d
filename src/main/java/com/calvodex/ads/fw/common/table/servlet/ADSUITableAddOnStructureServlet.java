/*
 * Answers add-on structure requests for a table. It parses the "request" parameter as JSON and,
 * for OPERATION GET_CATEGORY_DETAILS, returns the table's category bands from
 * ADSUITableAddOnStructureProvider under alertWidgetData. GET is routed to POST. A single catch
 * logs any exception and sets code 7427. The response is then written with its status message
 * resolved in the caller's locale.
 */
package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.structure.ADSUITableAddOnStructureProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSUITableAddOnStructureServlet extends HttpServlet{
    private static final Logger LOGGER = Logger.getLogger(ADSUITableAddOnStructureServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        doPost(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String request = requestHandler.getRequestParameter("request");
        try {
            JSONObject reqJSONObject = null;
            // Without the parameter, nothing is added, no status is set and the content type is
            // left unset.
            if(request != null) {
                reqJSONObject = new JSONObject(request);
                String tableName = reqJSONObject.optString("TABLE_NAME", null);
                requestHandler.getUserID();
                requestHandler.setContentType(ResponseType.APPLICATIONJSON);
                String operation = reqJSONObject.optString("OPERATION", null);
                // Any other OPERATION, or none, leaves the response without data or status.
                if (operation != null) {
                    switch (operation) {
                        case "GET_CATEGORY_DETAILS":
                            // TABLE_NAME is null when absent and is passed on as it is, together
                            // with the caller's locale for the bundle lookup.
                            JSONArray resultArray = ADSUITableAddOnStructureProvider.getCategoryStructure(tableName, requestHandler.getLocale());
                            responseBuilder.addKeyPair("alertWidgetData", resultArray);
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                            break;
                    }
                }
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred in ADS-UI Table AddOnStructure Servlet's POST Request", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
