/*
 * Handles POST calls for tag operations. It reads the REQUEST parameter as JSON and dispatches on
 * its OPERATION value to the matching method of the shared TagAPI instance. That method receives
 * the raw request and response, so it writes the reply itself. If the parameter is not valid JSON,
 * a fixed status-code response is written instead.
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

public class TagAPIServlet extends HttpServlet
{

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            JSONObject request = new JSONObject(req.getParameter("REQUEST"));
            String operation = request.optString("OPERATION", null);
            // Only the seven listed operations are handled; any other string matches no case, and
            // the servlet writes nothing.
            switch (operation)
            {

                case "ADD":                                //No I18N

                    TagAPI.getInstance().add(req, resp);
                    break;

                case "SHOW":                               //No I18N

                    TagAPI.getInstance().show(req, resp);
                    break;

                case "GET_CRITERIA":                       //No I18N

                    TagAPI.getInstance().getCriteria(req, resp);
                    break;

                case "GET_NOTES":                          //No I18N

                    TagAPI.getInstance().getNotes(req, resp);
                    break;

                case "UPDATE":                             //No I18N

                    TagAPI.getInstance().update(req, resp);
                    break;

                case "EDIT":                       //No I18N

                    TagAPI.getInstance().edit(req, resp);
                    break;

                case "DELETE":                            //No I18N

                    TagAPI.getInstance().delete(req, resp);
                    break;

            }
        }
        catch (JSONException je)
        {

            // Any JSONException raised in the try block, including one thrown inside a TagAPI
            // call, lands here and produces the status 7427 response through the common request
            // handler.
            ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            requestHandler.writeResponse(responseBuilder.getResponse());

        }
    }

}
