/*
 * Answers table add-on structure requests by reading a JSON "request" parameter and, for OPERATION
 * "GET_CATEGORY_DETAILS", returning the category structure of TABLE_NAME under the key
 * "alertWidgetData". GET and POST behave the same. After the try block, the status is resolved to
 * a message in the caller's locale and the response is written. That status is code 0 on success
 * and 7427 when any exception is caught.
 */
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

public class ADSUITableAddOnStructureServlet extends HttpServlet {

    /**
     * Delegating here makes GET and POST requests take the same path.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler requestHandler	= new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder		= new ResponseBuilder();

        String request = requestHandler.getRequestParameter("request");

        try {
            JSONObject reqJSONObject = null;
            // When the parameter is absent, nothing is added and no status is set before the
            // response is written.
            if (request != null) {
                reqJSONObject = new JSONObject(request);
                String tableName = reqJSONObject.optString("TABLE_NAME", null);
                requestHandler.getUserID();

                // Runs only once the parameter is present, so a request without it is answered
                // without the content type being set here.
                requestHandler.setContentType(ResponseType.APPLICATIONJSON);
                String operation = reqJSONObject.optString("OPERATION", null);

                // A missing or unrecognised OPERATION falls through without adding data or setting
                // a status.
                if (operation != null) {
                    switch (operation) {
                        case "GET_CATEGORY_DETAILS":
                            // tableName is null when TABLE_NAME is absent and is passed on as is;
                            // the locale decides the language of the returned structure.
                            JSONArray resultArray = ADSUITableAddOnStructureProvider.getCategoryStructure(tableName, requestHandler.getLocale());

                            responseBuilder.addKeyPair("alertWidgetData",resultArray);
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
