/*
 * Serves two JSON endpoints for report view tabs: one reads view fields, and the other adds,
 * updates, deletes, enables or disables, and reorders tabs. Both parse the request parameter as
 * JSON, dispatch on its OPERATION value to a static ReportsViewsHandler method, and map each
 * failure to a status on a ResponseBuilder. Whatever the outcome, a response is written at the
 * end, with the status message resolved for the request locale. getInstance hands out one shared
 * instance.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.ReportsViewsHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsViewsServletAPI {

    private static final Logger LOGGER = Logger.getLogger(ReportsViewsServletAPI.class.getName());
    /**
     * Created eagerly when the class loads; the class holds no per-request fields, so callers
     * share this one object across requests.
     */
    private static final ReportsViewsServletAPI INSTANCE = new ReportsViewsServletAPI();

    public static synchronized ReportsViewsServletAPI getInstance() {
        return INSTANCE;
    }

    public void getViewsDetails(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");

        // A missing request parameter skips all processing and reports status 7427, the same code
        // used for malformed JSON.
        if (request != null) {
            try {
                JSONObject reqJSONObject = new JSONObject(request);
                String operation = reqJSONObject.getString("OPERATION");

                // ReportsUtil adjusts the request JSON before dispatch; viewsActions does not make
                // this call.
                ReportsUtil.modifyReportsRequest(reqJSONObject, requestHandler);

                switch (operation) {
                    case "GET_VIEW_FIELDS": {
                        ReportsViewsHandler.getViewFields(reqJSONObject, requestHandler, responseBuilder);
                        // Status 0 is set only after the handler returns, and the handler adds its
                        // data to the same responseBuilder.
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        break;
                    }
                    default: {
                        // An unknown operation is thrown as a BaseStatusCode, so the
                        // BaseStatusCode catch returns it with that status.
                        throw BaseStatusCode.getBaseStatusCode(65535);
                    }
                }
            } catch (JSONException e) {
                // The catches go from specific to general, and the final Exception catch turns
                // anything else into 65535, so a response is still written.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            } catch (BaseStatusCode e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        // Reached on every path, whether processing succeeded, failed or was skipped.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    public void viewsActions(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, res);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");

        if (request != null) {
            try {
                JSONObject reqJSONObject = new JSONObject(request);
                String operation = reqJSONObject.getString("OPERATION");

                // Each case passes only the parsed JSON, so these handlers receive neither the
                // request handler nor the response builder.
                switch (operation) {
                    case "ADD_VIEW_TAB": {
                        ReportsViewsHandler.addViewTab(reqJSONObject);
                        break;
                    }
                    case "UPDATE_VIEW_TAB": {
                        ReportsViewsHandler.updateViewTab(reqJSONObject);
                        break;
                    }
                    case "DELETE_VIEW_TAB": {
                        ReportsViewsHandler.deleteViewTab(reqJSONObject);
                        break;
                    }
                    case "ENABLE_DISABLE_VIEW_TAB": {
                        ReportsViewsHandler.enableDisableViewTab(reqJSONObject);
                        break;
                    }
                    case "REORDER_VIEW_TABS": {
                        ReportsViewsHandler.reOrderViewTabs(reqJSONObject);
                        break;
                    }
                    default: {
                        throw BaseStatusCode.getBaseStatusCode(65535);
                    }
                }
                // Set after the switch, so success is reported only when the chosen handler
                // returned without throwing.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            } catch (BaseStatusCode e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
