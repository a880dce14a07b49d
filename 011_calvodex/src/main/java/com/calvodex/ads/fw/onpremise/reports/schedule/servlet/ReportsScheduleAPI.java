/*
 * Exposes report export schedule operations as servlet entry points, and each one writes a JSON
 * status response. Every public method wraps one ReportsScheduleHandler call in an anonymous
 * subclass of ReportScheduleRequestHandler. That handler's constructor reads the user, the locale
 * and the "request" parameter. Its getResult then runs execute, picks a status from the outcome
 * and writes the response. One shared instance comes from getInstance, and all per-request data
 * lives in handler objects built fresh for each call.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.reports.schedule.handler.ReportsScheduleHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsScheduleAPI {

    private static final Logger LOGGER = Logger.getLogger(ReportsScheduleAPI.class.getName());
    /**
     * volatile makes sure a thread reading the field outside the synchronized block sees a fully
     * constructed instance.
     */
    private static volatile ReportsScheduleAPI instance = null;

    public static ReportsScheduleAPI getInstance() {
        // Double-checked locking: two threads can both pass the outer null test, and the second
        // test inside the lock stops them from each creating an instance.
        if (instance == null) {
            synchronized (ReportsScheduleAPI.class) {
                if (instance == null) {
                    instance = new ReportsScheduleAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Per-request template: the constructor fills these fields once and execute in a subclass
     * reads them. A new object is built per call, so requests never share these fields.
     */
    abstract class ReportScheduleRequestHandler {
        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        JSONObject reqJSONObject;
        Long userId;
        Locale locale;

        ReportScheduleRequestHandler(HttpServletRequest req, HttpServletResponse res) {
            requestHandler = new ClientRequestHandler(req, res);
            userId = requestHandler.getUserID();
            locale = requestHandler.getLocale();
            this.responseBuilder = new ResponseBuilder();
            // The body arrives as a JSON string in the "request" parameter. When it is absent,
            // reqJSONObject stays null and getResult skips execute. A malformed string makes the
            // JSONObject constructor throw here, before getResult's handlers are in place.
            String request = requestHandler.getRequestParameter("request");
            if (request != null) {
                this.reqJSONObject = new JSONObject(request);
            }
        }

        abstract void execute() throws Exception;

        /**
         * Always returns null, because the result goes out through requestHandler.writeResponse.
         * Exactly one response is written per call, whichever status path is taken.
         */
        public String getResult() throws IOException {
            if (reqJSONObject != null) {
                try {
                    // A status is set before execute so the builder already holds one while
                    // execute runs. It is replaced after a normal return, or by a catch block.
                    this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0xFFFF));
                    execute();
                    this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0x0000));
                } catch (BaseStatusCode exception) {
                    this.responseBuilder.setStatus(exception);
                } catch (JSONException exception) {
                    LOGGER.log(Level.INFO, exception.getMessage(), exception);
                    this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0x1D03));
                } catch (Exception exception) {
                    LOGGER.log(Level.INFO, exception.getMessage(), exception);
                    this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0x1D05));
                }
            } else {
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0x1D03));
            }
            // Messages are resolved for the caller's locale only now, after whichever status was
            // set above.
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            return null;
        }
    }

    /* This method is to make entries in export configuration and scheduling */
    public String addOrUpdateSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return (new ReportScheduleRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // The handler's return value becomes the response body.
                this.responseBuilder.setResponse(ReportsScheduleHandler.addOrUpdateSchedule(userId, this.reqJSONObject, locale));
            }
        }).getResult();
    }

    /* This method is to enable or disable Schedule */
    public String enableDisableSchedules(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return (new ReportScheduleRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Nothing is added to the response, so only the status reports the outcome to the
                // caller.
                ReportsScheduleHandler.enableDisableSchedules(userId, this.reqJSONObject);
            }
        }).getResult();
    }

    /* This method is to delete a Schedule */
    public String deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return (new ReportScheduleRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                ReportsScheduleHandler.deleteSchedule(userId, this.reqJSONObject);
            }
        }).getResult();
    }

    /* This method is to get export configuration details for Edit popup */
    public String getExportDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return (new ReportScheduleRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Two handler calls feed one response. If the second throws, the SCHEDULE_DETAILS
                // key stays in the builder, but the status comes from the catch.
                this.responseBuilder.addKeyPair("SCHEDULE_DETAILS", ReportsScheduleHandler.getExportDetails(userId, this.reqJSONObject));
                this.responseBuilder.setCustomResponse(ReportsScheduleHandler.getReportScheduleInfo(userId, this.reqJSONObject));
            }
        }).getResult();
    }

    /* This method is to get report groups data */
    public String getGroupElementData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return (new ReportScheduleRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // This call does not read reqJSONObject, yet getResult still requires the
                // "request" parameter before it runs execute.
                this.responseBuilder.setCustomResponse(ReportsScheduleHandler.getGroupElementData());
            }
        }).getResult();
    }

    /* This method is to get schedule filter fields */
    public String reportScheduleFilterFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return (new ReportScheduleRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                this.responseBuilder.setCustomResponse(ReportsScheduleHandler.getScheduleFilterFields(this.reqJSONObject));
            }
        }).getResult();
    }
}
