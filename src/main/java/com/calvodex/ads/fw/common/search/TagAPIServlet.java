/*
 * Routes tag API calls to the TagAPI singleton. Both GET and POST parse the REQUEST parameter as
 * JSON and dispatch on its OPERATION value, passing the raw request and response through. GET
 * serves criteria and notes lookups, while POST serves add, show, update, edit and delete. A
 * JSONException in the try block is answered with a response carrying base status code 7427.
 */
package com.calvodex.ads.fw.common.search;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.search.servlet.TagAPI;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TagAPIServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // getParameter returns null when REQUEST is missing from the query or form data.
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            String operation = request.optString("OPERATION", null);
            // An absent OPERATION yields null, and switching on a null String throws
            // NullPointerException, which the JSONException catch does not handle; an unknown
            // operation matches no case and writes nothing.
            switch (operation) {
                case "GET_CRITERIA":
                    TagAPI.getInstance().getCriteria(req, resp);
                    break;
                case "GET_NOTES":
                    TagAPI.getInstance().getNotes(req, resp);
                    break;
            }
        } catch (JSONException je) {
            ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            requestHandler.writeResponse(responseBuilder.getResponse());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            String operation = request.optString("OPERATION", null);
            // Same dispatch rules as doGet: a null OPERATION throws, and an unmatched value leaves
            // the response untouched.
            switch (operation) {
                case "ADD":
                    TagAPI.getInstance().add(req, resp);
                    break;
                case "SHOW":
                    TagAPI.getInstance().show(req, resp);
                    break;
                case "UPDATE":
                    TagAPI.getInstance().update(req, resp);
                    break;
                case "EDIT":
                    TagAPI.getInstance().edit(req, resp);
                    break;
                case "DELETE":
                    TagAPI.getInstance().delete(req, resp);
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
