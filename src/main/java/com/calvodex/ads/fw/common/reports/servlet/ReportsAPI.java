/*
 * Exposes the general report endpoints as servlet entry points built on one inner template,
 * ReportRequestHandler. These cover frame data, top and least data, filter and criteria fields,
 * categories, pinning, annotations and the default time period. Each public method instantiates an
 * anonymous subclass whose execute forwards reqJSONObject to a static ReportsHandler method or to
 * an adapter from ReportsFactory, and stores the returned int in status. Some calls also pass the
 * ResponseBuilder, the ClientRequestHandler, the user ID or the locale. getResult adjusts the
 * request through ReportsUtil, runs execute, maps the outcome to a status, sets the JSON content
 * type, writes the response and returns null.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.adapter.ReportsHandlerInterface;
import com.calvodex.ads.fw.common.reports.handler.ReportsHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsAPI {

    private static final Logger LOGGER = Logger.getLogger(ReportsAPI.class.getName());
    /**
     * volatile lets the double-checked lazy initialisation in getInstance hand a fully constructed
     * instance to other threads.
     */
    private volatile static ReportsAPI instance = null;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ReportsAPI() {
    }

    public static ReportsAPI getInstance() {
        // The first check avoids locking once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (ReportsAPI.class) {
                if (instance == null) {
                    instance = new ReportsAPI();
                }
            }
        }
        return instance;
    }

    public String getOuterFrameData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // The adapter is looked up on every call rather than cached here.
                ReportsHandlerInterface reportHandler = ReportsFactory.getInstance().
                        getOuterFrameHandlerAdapter();
                // When the factory returns null, execute leaves status untouched, so the client
                // receives the default 65535.
                if (reportHandler != null) {
                    status = reportHandler.getOuterFrameData(reqJSONObject, responseBuilder, requestHandler);
                }
            }
        }.getResult();
    }

    public String getInnerFrameData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Same null guard as the outer frame: a null inner-frame adapter leaves status at
                // 65535.
                ReportsHandlerInterface reportHandler = ReportsFactory.getInstance().
                        getInnerFrameHandlerAdapter();
                if (reportHandler != null) {
                    status = reportHandler.getInnerFrameData(reqJSONObject, responseBuilder, requestHandler);
                }
            }
        }.getResult();
    }

    public String getPinnedTimePeriod(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                    // Static ReportsHandler methods like this one are called directly, without the
                    // factory lookup used for frame data.
                    status = ReportsHandler.fetchPinnedTimeperiod(reqJSONObject, responseBuilder, requestHandler);
            }
        }.getResult();
    }

    public String getViewTabData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.getViewTabData(reqJSONObject, responseBuilder, requestHandler);
            }
        }.getResult();
    }

    public String getTopLeastData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.getTopLeastData(reqJSONObject, responseBuilder, requestHandler);
            }
        }.getResult();
    }

    public String getTopData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.getTopData(reqJSONObject, responseBuilder, requestHandler);
            }
        }.getResult();
    }

    public String getLeastData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.getLeastData(reqJSONObject, responseBuilder, requestHandler);
            }
        }.getResult();
    }

    public String getFilterFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.getFilterFields(reqJSONObject, responseBuilder, requestHandler);
            }
        }.getResult();
    }

    public String getPinToDashboardDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Alias: both entry points run the same pinToDashboard flow and produce the same response.
        return pinToDashboard(request, response);
    }

    public String pinToDashboard(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.pinToDashboard(reqJSONObject, responseBuilder, requestHandler);

            }
        }.getResult();
    }

    public String getFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Field listing and saving get the JSON and the builder but no request handler.
                status = ReportsHandler.getFields(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }

    public String saveFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.saveFields(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }
    
    public String getAllCategories(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Only the user ID is passed here, not the whole request handler.
                status = ReportsHandler.getAllCategories(reqJSONObject, responseBuilder, requestHandler.getUserID());
            }
        }.getResult();
    }

    public String getReportListforCategory(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.getReportListforCategory(reqJSONObject, responseBuilder);
            }
        }.getResult();
    }

    public String addRemoveFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.addRemoveFields(reqJSONObject, responseBuilder, requestHandler);
            }
        }.getResult();
    }

    public String getCriteriaFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.getCriteriaFields(reqJSONObject, responseBuilder, requestHandler);
            }
        }.getResult();
    }

    public String getReportDetailsForUITable(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                status = ReportsHandler.getReportDetailsForUITable(reqJSONObject, requestHandler, responseBuilder);
            }
        }.getResult();
        
    }
    
    public String getSelectedReportDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // The handler gets the caller's locale in place of the full request handler.
                status = ReportsHandler.getSelectedReportDetails(reqJSONObject, responseBuilder, requestHandler.getLocale());
            }
        }.getResult();
    }

    public String saveAnnotation(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ReportRequestHandler(request, response){
            @Override
            void execute() throws Exception{
                status = ReportsHandler.saveAnnotation(reqJSONObject,responseBuilder);
            }
        }.getResult();
    }

     public String getAnnotation(HttpServletRequest req, HttpServletResponse res) throws IOException {
        return new ReportRequestHandler(req, res){
            @Override 
            void execute() throws Exception{
                status = ReportsHandler.getAnnotation(reqJSONObject,responseBuilder);
            }
        }.getResult();
    }     
    
    public String setDefaultTimePeriod(HttpServletRequest request, HttpServletResponse response) throws IOException{
        return new ReportRequestHandler(request, response){
            @Override
            void execute() throws Exception{
                // Only the JSON is passed; this call puts nothing in the response body, so the
                // client sees just the returned status.
                status = ReportsHandler.setDefaultTimePeriod(reqJSONObject);
            }
        }.getResult();
    }
    
    /**
     * Template for every endpoint above. One instance per HTTP call holds the client wrapper, the
     * builder, the parsed JSON and the status that execute fills in.
     */
    abstract class ReportRequestHandler {

        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        /**
         * Default used when execute does not assign, for example when a frame adapter is null; the
         * response then carries 65535.
         */
        int status = 65535;
        JSONObject reqJSONObject;

        ReportRequestHandler(HttpServletRequest req, HttpServletResponse res) {
            requestHandler = new ClientRequestHandler(req, res);
            responseBuilder = new ResponseBuilder();
            // The whole API payload arrives as one JSON string in this request parameter.
            String request = requestHandler.getRequestParameter("request");
            // Without it, reqJSONObject stays null and getResult answers 7427 without running
            // modifyReportsRequest or execute.
            if (request != null) {
                reqJSONObject = new JSONObject(request);
            }

        }

        /**
         * Each implementation assigns status from its handler's return value; throwing a
         * BaseStatusCode instead replaces that value.
         */
        abstract void execute() throws Exception;

        public String getResult() throws IOException {
            if (reqJSONObject != null) {
                 try {
                    // Adjusts the parsed request with client context before execute, so every
                    // handler works on the modified object; its exceptions fall into the catches
                    // below.
                    ReportsUtil.modifyReportsRequest(reqJSONObject, requestHandler);
                    execute();
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
                } catch (BaseStatusCode e) {
                    responseBuilder.setStatus(e);
                } catch (JSONException e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred at ReportsAPI", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred at ReportsAPI", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                }
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            // Set on every path just before writing, including the error branches.
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            // The output has already been written to the servlet response, so callers always
            // receive null.
            return null;
        }

    }
}
