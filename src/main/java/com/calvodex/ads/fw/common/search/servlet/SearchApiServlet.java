/*
 * Receives search API POSTs, reads a JSON request from the lowercase request parameter, and routes
 * it by its OPERATION string to the matching method of the shared SearchAPI instance, which writes
 * the response itself.
 */
package com.calvodex.ads.fw.common.search.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchApiServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        try {
            // Malformed JSON here throws a JSONException, which the handler below turns into a
            // response.
            JSONObject request = new JSONObject(req.getParameter("request"));
            // When OPERATION is absent this yields null, and switching on null throws
            // NullPointerException, which the JSONException handler does not catch.
            String operation = request.optString("OPERATION", null);
            // An OPERATION that matches no case falls through, and this method writes no response
            // for it.
            switch (operation) {
                case "GET_TABLE_DATA":
                    SearchAPI.getInstance().getTableData(req, resp);
                    break;
                case "GET_GRAPH_DATA":
                    SearchAPI.getInstance().getGraphData(req, resp);
                    break;
                case "GET_TOP_LEAST":
                    SearchAPI.getInstance().getTopLeast(req, resp);
                    break;
                case "GET_INITIAL_DATA":
                    SearchAPI.getInstance().getInitialData(req, resp);
                    break;
                case "GET_LOGTYPES_FIELDS_SS_TAGS":
                    SearchAPI.getInstance().getLogTypesFieldsSSTags(req, resp);
                    break;
                case "SAVE_SEARCH":
                    SearchAPI.getInstance().saveSearch(req, resp);
                    break;
                case "DELETE_SEARCH":
                    SearchAPI.getInstance().deleteSearch(req, resp);
                    break;
                case "SAVE_LOG_TYPE_FIELDS":
                    SearchAPI.getInstance().saveLogTypeFields(req, resp);
                    break;
                case "GET_FS_LOG_TYPES_AND_FIELDS":
                    SearchAPI.getInstance().getFSLogTypesAndFields(req, resp);
                    break;
            }
        } catch (JSONException je) {
            ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            requestHandler.writeResponse(responseBuilder.getResponse());
        }

    }
    
    
}
