/*
 * Serves report-schedule requests through one lazily created shared instance. Each public method
 * builds an anonymous subclass of the inner request handler whose execute calls the matching
 * ReportsScheduleHandler operation, then calls getResult. The handler's constructor reads the user
 * id and locale and parses the "request" parameter as JSON. getResult runs execute only when that
 * JSON is present, turns the outcome into a status code, and writes the response. No state is kept
 * between calls, because every request gets its own handler, builder and JSON object.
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

public class ReportsScheduleAPI
{
    private static final Logger LOGGER = Logger.getLogger(ReportsScheduleAPI.class.getName());

    /**
     * volatile makes other threads see a fully built instance once the unlocked null check in
     * getInstance finds it set.
     */
    private static volatile ReportsScheduleAPI instance = null;

    public static ReportsScheduleAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (ReportsScheduleAPI.class)
            {
                // The second check under the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (instance == null)
                {
                    instance = new ReportsScheduleAPI();
                }
            }
        }
        return instance;
    }

    /**
     * As a non-static inner class, each handler is tied to the enclosing instance on which the
     * public method was called.
     */
    abstract class ReportScheduleRequestHandler
    {
        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        JSONObject reqJSONObject;
        Long userId;
        Locale locale;

        ReportScheduleRequestHandler(HttpServletRequest req, HttpServletResponse res)
        {
            requestHandler = new ClientRequestHandler(req, res);
            userId = requestHandler.getUserID();
            locale = requestHandler.getLocale();
            responseBuilder = new ResponseBuilder();
            String request = requestHandler.getRequestParameter("request");
            // Without a "request" parameter, reqJSONObject stays null and getResult reports status
            // 7427 without calling execute. A malformed value throws from the JSONObject
            // constructor here, outside getResult's try block.
            if(request!=null)
            {
                reqJSONObject = new JSONObject(request);
            }
        }

        abstract void execute() throws Exception;

        public String getResult() throws IOException
        {
            if(reqJSONObject!=null)
            {
                try
                {
                    // Set before execute and then replaced by 0 on success, or by the status of
                    // whatever exception is caught.
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                    //Execute json request
                    execute();
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
                catch (BaseStatusCode e)
                {
                    // BaseStatusCode is itself the thrown type, so its own status is passed on
                    // unchanged.
                    responseBuilder.setStatus(e);
                }
                catch (JSONException e)
                {
                    LOGGER.log(Level.INFO, e.getMessage(), e);
                    // A JSON error inside execute gives the same status as a missing request,
                    // while any other exception gives 7429.
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.INFO, e.getMessage(), e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                }
            }
            else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            // Runs on every path, so the client always gets a body with a status message resolved
            // for the request's locale.
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            // Output reaches the client only through the written response, so the returned value
            // is always null.
            return null;
        }
    }

    public String addOrUpdateSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return new ReportScheduleRequestHandler(request, response) {

            @Override
            void execute() throws Exception {
                responseBuilder.setResponse(ReportsScheduleHandler.addOrUpdateSchedule(userId,reqJSONObject,locale));
            }
        }.getResult();
    }

    public String enableDisableSchedules(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return new ReportScheduleRequestHandler(request, response) {

            @Override
            void execute() throws Exception {
                ReportsScheduleHandler.enableDisableSchedules(userId,reqJSONObject);
            }
        }.getResult();
    }

    public String deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return new ReportScheduleRequestHandler(request, response) {

            @Override
            void execute() throws Exception {
                ReportsScheduleHandler.deleteSchedule(userId, reqJSONObject);
            }
        }.getResult();
    }

    public String getExportDetails(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return new ReportScheduleRequestHandler(request, response) {

            @Override
            void execute() throws Exception {
                // Both values go into the same builder: the export details under a named key and
                // the schedule info as the custom response.
                responseBuilder.addKeyPair("SCHEDULE_DETAILS", ReportsScheduleHandler.getExportDetails(userId, reqJSONObject));
                responseBuilder.setCustomResponse(ReportsScheduleHandler.getReportScheduleInfo(userId,reqJSONObject));
            }
        }.getResult();
    }

    public String getSelectedReportDetails(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return new ReportScheduleRequestHandler(request, response) {

            @Override
            void execute() throws Exception {
                // This is the only operation here that passes the locale but not the user id.
                responseBuilder.setResponse(ReportsScheduleHandler.getSelectedReportDetails(reqJSONObject,locale));
            }
        }.getResult();
    }

    public String getGroupElementData(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        return new ReportScheduleRequestHandler(request, response) {

            @Override
            void execute() throws Exception {
                // The request JSON is not used, but it must still be present, because otherwise
                // getResult skips execute.
                responseBuilder.setCustomResponse(ReportsScheduleHandler.getGroupElementData());
            }
        }.getResult();
    }


}
