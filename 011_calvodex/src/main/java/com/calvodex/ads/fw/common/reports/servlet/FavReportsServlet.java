/*
 * Serves POST requests that read and change a user's favorite and default reports. The "request"
 * parameter is parsed as JSON, and its OPERATION value picks one FavReportsHandler call made with
 * the caller's user ID. That call returns an integer status, which is turned into a BaseStatusCode
 * on a shared ResponseBuilder. Each exception type maps to its own code, and on every path the
 * builder's localized response is written back as JSON.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.FavReportsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FavReportsServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(FavReportsServlet.class.getName());

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Stays 65535 when OPERATION matches no case, so an unknown operation gets the same code
        // as an unexpected exception.
        int status = 65535;
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        if ( request != null ) {
            try {
                JSONObject reqJSONObject = new JSONObject(request);
                String operation = reqJSONObject.optString("OPERATION", null);
                // optString returns null when OPERATION is absent, and a switch on a null String
                // throws NullPointerException, which the last catch turns into 65535.
                switch (operation) {
                    case "GET_FAV_DEF_STATUS":
                        // Only the two read operations hand the builder to the handler for its
                        // payload; the four change operations report through the returned status
                        // alone.
                        status = FavReportsHandler.getFavDefStatus(requestHandler.getUserID(), reqJSONObject, responseBuilder);
                        break;
                    case "GET_FAVORITES":
                        status = FavReportsHandler.getFavorites(requestHandler.getUserID(), responseBuilder);
                        break;
                    case "ADD_FAVORITE":
                        status = FavReportsHandler.addFavorite(requestHandler.getUserID(), reqJSONObject);
                        break;
                    case "REMOVE_FAVORITE":
                        status = FavReportsHandler.removeFavorite(requestHandler.getUserID(), reqJSONObject);
                        break;
                    case "SET_DEFAULT":
                        status = FavReportsHandler.setDefault(requestHandler.getUserID(), reqJSONObject);
                        break;
                    case "REMOVE_DEFAULT":
                        status = FavReportsHandler.removeDefault(requestHandler.getUserID(), reqJSONObject);
                        break;
                }
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }catch (JSONException e) {
                LOGGER.log(Level.SEVERE,"Exception occurred at FavReportsServlet", e);
                // Request text that is not valid JSON gets 7427, the same code as a missing
                // parameter.
                responseBuilder .setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE,"Exception occurred at FavReportsServlet", e);
                responseBuilder .setStatus(BaseStatusCode.getBaseStatusCode(7429));
            } catch ( BaseStatusCode e){
                LOGGER.log(Level.SEVERE,"Exception occurred at FavReportsServlet", e);
                responseBuilder .setStatus(e);
            } catch ( Exception e ) {
                LOGGER.log(Level.SEVERE,"Exception occurred at FavReportsServlet", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Runs after every branch, so a response body is written even on failure; the status text
        // is resolved for the caller's locale.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
