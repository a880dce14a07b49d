/*
 * Serves table filter and view lookups. It parses the "request" parameter as JSON, adds the
 * caller's locale to it and sends it to ADSUITableFilterDataProvider according to its OPERATION
 * value. GET is routed to POST, so both verbs behave alike. Data and status collect in one
 * ResponseBuilder. Its status message is resolved in the caller's locale and written once after
 * the try/catch, so the success path and both caught-exception paths end in the same write.
 */
package com.calvodex.ads.fw.common.table.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.table.filter.ADSUITableFilterDataProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSUITableFiltersServlet extends HttpServlet{
	private static final Logger LOGGER = Logger.getLogger(ADSUITableFiltersServlet.class.getName());

    protected void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException,IOException{
        doPost(req,resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req,resp);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // The whole request arrives as one JSON string. When the parameter is absent the try body
        // is skipped, nothing is added and no status is set here.
        String request = requestHandler.getRequestParameter("request");

        try{
            JSONObject reqJSONObject = null;
            if(request != null) {
                reqJSONObject = new JSONObject(request);
                // The providers below receive reqJSONObject, so this key is how they learn the
                // caller's locale.
                reqJSONObject.put("conversionLocale", requestHandler.getLocale());
                Long userId = requestHandler.getUserID();
                String tableName = reqJSONObject.optString("TABLE_NAME", null);
                requestHandler.setContentType(ResponseType.APPLICATIONJSON);
                String operation = reqJSONObject.optString("OPERATION", null);
                // A missing OPERATION, or a value matching no case, adds no data and sets no
                // status.
                if (operation != null) {
                    switch (operation) {
                        case "GET_ALL_FILTERS":
                            // Only this case and GET_ALL_VIEWS pass the user id;
                            // GET_FILTER_CRITERIA works from the table name and request alone.
                            JSONArray resultArray = ADSUITableFilterDataProvider.getFilters(userId, tableName, reqJSONObject);
                            responseBuilder.addKeyPair("filterData", resultArray);
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                            break;
                        case "GET_FILTER_CRITERIA":
                            JSONArray filterData = ADSUITableFilterDataProvider.getFilterModelData(tableName, reqJSONObject);
                            responseBuilder.addKeyPair("filterData", filterData);
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                            break;
                        case "GET_ALL_VIEWS":
                            // Unlike the other cases, the provider's result becomes the whole
                            // response rather than a filterData entry.
                            responseBuilder.setResponse(ADSUITableFilterDataProvider.getAllViews(userId, tableName, reqJSONObject));
                            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                            break;
                    }
                }
            }
        } catch(BaseStatusCode bsc){
            // A thrown BaseStatusCode is used directly as the status, without logging.
            responseBuilder.setStatus(bsc);
        } catch (Exception e){
            LOGGER.log(Level.INFO, "Exception while getting filter data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

}
