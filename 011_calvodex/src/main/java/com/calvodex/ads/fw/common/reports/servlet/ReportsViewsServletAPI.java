/*
 * Exposes report view operations as servlet entry points that share one request template: fields,
 * preview data, view tabs and their customizations. Each public method creates an anonymous
 * subclass of the inner ReportsViewRequestHandler. That subclass's execute calls a single
 * ReportsViewsHandler method and stores the returned int in status. getResult runs
 * ReportsUtil.modifyReportsRequest, then execute, then the status mapping, in that order. It
 * writes the JSON response itself and returns null, so every public method here returns null.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.ReportsViewsHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsViewsServletAPI {

    private static final Logger LOGGER = Logger.getLogger(ReportsViewsServletAPI.class.getName());
    /**
     * Built at class load; getInstance simply returns it.
     */
    private static final ReportsViewsServletAPI INSTANCE = new ReportsViewsServletAPI();

    public static synchronized ReportsViewsServletAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a fresh handler object, so no request state is shared between calls or
     * threads.
     */
    public String getViewFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // The JSON, requestHandler and responseBuilder are all passed, so this handler has
                // client context and can fill the response body; its return value becomes the
                // status.
                status = ReportsViewsHandler.getViewFields(reqJSONObject, requestHandler, responseBuilder);
            }
        }.getResult();
    }

    public String getPreviewData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsViewsHandler.getPreviewData(reqJSONObject, requestHandler, responseBuilder);
            }
        }.getResult();
    }

    public String getViewFieldsRows(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Only the JSON and the builder are passed here; the request handler is not.
                status = ReportsViewsHandler.getViewFieldsRows(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }

    public String addViewTab(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Tab mutations receive only the JSON, so the response carries just the status
                // they return.
                status = ReportsViewsHandler.addViewTab(reqJSONObject);
            }
        }.getResult();
    }

    public String updateViewTab(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsViewsHandler.updateViewTab(reqJSONObject);
            }
        }.getResult();
    }

    public String deleteViewTab(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsViewsHandler.deleteViewTab(reqJSONObject);
            }
        }.getResult();
    }

    public String enableViewTab(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // enableViewTab and disableViewTab call the same handler method with only
                // reqJSONObject. Whether a tab ends up enabled or disabled is therefore decided
                // from the request JSON alone.
                status = ReportsViewsHandler.enableDisableViewTab(reqJSONObject);
            }
        }.getResult();
    }

    public String disableViewTab(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsViewsHandler.enableDisableViewTab(reqJSONObject);
            }
        }.getResult();
    }

    public String reOrderViewTabs(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsViewsHandler.reOrderViewTabs(reqJSONObject);
            }
        }.getResult();
    }

    public String updateViewCustomizations(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportsViewRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsViewsHandler.updateViewCustomizations(reqJSONObject);
            }
        }.getResult();
    }

    /**
     * Non-static inner template; its fields are package-private so the anonymous subclasses in the
     * outer methods can read the request and assign status.
     */
    abstract class ReportsViewRequestHandler {

        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        /**
         * Starts at 65535, so an execute that returns without assigning status reports that code.
         */
        int status = 65535;
        JSONObject reqJSONObject;

        ReportsViewRequestHandler(HttpServletRequest req, HttpServletResponse res) {
            requestHandler = new ClientRequestHandler(req, res);
            responseBuilder = new ResponseBuilder();
            String request = requestHandler.getRequestParameter("request");
            if (request != null) {
                // reqJSONObject stays null when the request parameter is missing, and getResult
                // then answers 7427 without calling execute.
                reqJSONObject = new JSONObject(request);
            }
        }

        abstract void execute() throws Exception;

        public String getResult() throws IOException {
            if (reqJSONObject != null) {
                try {
                    // Runs before execute, so every handler sees the JSON as this call leaves it;
                    // any exception it throws goes through the same catches.
                    ReportsUtil.modifyReportsRequest(reqJSONObject, requestHandler);
                    execute();
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
                } catch (BaseStatusCode e) {
                    responseBuilder.setStatus(e);
                } catch (JSONException e) {
                    LOGGER.log(Level.INFO, "Exception occurred at ReportsViewsServletAPI", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception occurred at ReportsViewsServletAPI", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                }
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            // Output has already gone to the servlet response above, so the return value carries
            // nothing.
            return null;
        }

    }
}
