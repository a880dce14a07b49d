/*
 * Exposes the schedule-export operations as servlet entry points through one lazily created shared
 * instance. Each public method builds an anonymous ScheduleExportRequestHandler. Its constructor
 * parses the "request" parameter into a JSONObject. Its getResult runs the overridden execute,
 * turns success or the caught exception into a status, and writes the JSON reply through
 * ClientRequestHandler. The execute bodies add values to reqJSONObject and pass it to
 * ScheduleExportHandler, or put the JSON that handler returns into the response builder. Every
 * public method returns null, because the reply goes straight to the servlet response.
 */
package com.calvodex.ads.fw.common.scheduleexport;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleExportAPI {

    private static final Logger LOGGER = Logger.getLogger(ScheduleExportAPI.class.getName());

    /**
     * Marked volatile so that the double-checked locking in getInstance hands a fully constructed
     * instance to threads that read it without taking the lock.
     */
    private static volatile ScheduleExportAPI instance = null;

    private ScheduleExportAPI(){}

    public static ScheduleExportAPI getInstance(){
        if(instance == null){
            synchronized (ScheduleExportAPI.class){
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if(instance == null){
                    instance = new ScheduleExportAPI();
                }
            }
        }
        return instance;
    }

    public String createSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response)
        {
            @Override
            void execute() throws Exception
            {
                // Sets server-side values before the handler sees the JSON: the caller's user ID,
                // a new random UUID on every call, and the request locale. Values a client sent
                // under these keys are overwritten.
                reqJSONObject.put(ScheduleExportConstants.USER_ID,requestHandler.getUserID());
                reqJSONObject.put(ScheduleExportConstants.UNIQUE_ID, UUID.randomUUID().toString());
                reqJSONObject.put(ScheduleExportConstants.LOCALE,requestHandler.getLocale()); // No I18N
                ScheduleExportHandler.createSchedule(reqJSONObject);
            }
        }.getResult();
    }

    public String enableOrDisableSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response)
        {
            @Override
            void execute() throws Exception
            {
                ScheduleExportHandler.enableOrDisableSchedule(reqJSONObject);
            }
        }.getResult();
    }

    public String deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response)
        {
            @Override
            void execute() throws Exception
            {
                ScheduleExportHandler.deleteSchedule(reqJSONObject);
            }
        }.getResult();
    }

    public String editSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response)
        {
            @Override
            void execute() throws Exception
            {
                // Adds the same three values as createSchedule, so each edit carries a freshly
                // generated unique ID rather than reusing an earlier one.
                reqJSONObject.put(ScheduleExportConstants.USER_ID,requestHandler.getUserID());
                reqJSONObject.put(ScheduleExportConstants.UNIQUE_ID, UUID.randomUUID().toString());
                reqJSONObject.put(ScheduleExportConstants.LOCALE,requestHandler.getLocale()); // No I18N
                ScheduleExportHandler.editSchedule(reqJSONObject);
            }
        }.getResult();
    }

    public String getScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response)
        {
            @Override
            void execute() throws Exception
            {
                JSONObject result = ScheduleExportHandler.getScheduleDetails(reqJSONObject);
                responseBuilder.setResponse(result);
                // Sets the success code that getResult passes to getBaseStatusCode after execute
                // returns normally.
                status = 0;
            }
        }.getResult();
    }

    public String getInitialData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return new ScheduleExportRequestHandler(request, response)
        {
            @Override
            void execute() throws Exception
            {
                JSONObject result = ScheduleExportHandler.getInitialData();
                responseBuilder.setResponse(result);
                status = 0;
            }
        }.getResult();
    }

    public String downloadExport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response)
        {
            @Override
            void execute() throws Exception
            {
                 // The download writes to the raw servlet response. Once it completes, getResult
                 // does not write its JSON status.
                 ScheduleExportHandler.downloadExport(requestHandler, this.response);
                 // If downloadExport throws before this line, the flag stays false, and getResult
                 // writes a JSON error onto the same response.
                 responseWritten = true;
            }
        }.getResult();
    }

    /**
     * Handles one request: the constructor reads the input, the subclass supplies execute, and
     * getResult runs execute and writes the reply. The fields are package-visible so that
     * anonymous subclasses can set status, responseWritten and the builder's content.
     */
    abstract static class ScheduleExportRequestHandler
    {

        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        HttpServletResponse response;
        /**
         * The code looked up after a normal execute. It is 0 unless execute changes it.
         */
        int status = 0;
        boolean responseWritten = false;
        JSONObject reqJSONObject;

        ScheduleExportRequestHandler(HttpServletRequest req, HttpServletResponse res)
        {
            response = res;
            this.requestHandler = new ClientRequestHandler(req, res);
            responseBuilder = new ResponseBuilder();
            // When the parameter is absent, reqJSONObject stays null, and an execute body that
            // uses it throws; getResult maps that to 65535. A malformed parameter makes the
            // JSONObject constructor throw here, before getResult runs, so no JSON reply is
            // written.
            if(requestHandler.getRequestParameter(ScheduleExportConstants.REQUEST) != null){
                reqJSONObject = new JSONObject(requestHandler.getRequestParameter(ScheduleExportConstants.REQUEST));
            }
        }

        abstract void execute() throws Exception;

        public String getResult() throws IOException
        {
            try
            {
                // The status is set only when execute returns normally; any exception skips
                // straight to a catch branch.
                execute();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
            }
            catch (BaseStatusCode e)
            {
                // A BaseStatusCode thrown by a handler is itself used as the reply status.
                LOGGER.log(Level.SEVERE, "Exception occurred executing ScheduleExportAPI", e); //No I18N
                responseBuilder.setStatus(e);
            }
            catch (JSONException e)
            {
                // A JSONException raised inside execute, such as a missing key, maps to code 7427.
                LOGGER.log(Level.SEVERE, "Exception occurred executing ScheduleExportAPI", e); //No I18N
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            catch (Exception e)
            {
                // Any other exception, including a NullPointerException, maps to 65535. This
                // branch must come last because it catches the broadest type.
                LOGGER.log(Level.SEVERE, "Exception occurred executing ScheduleExportAPI", e); //No I18N
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
            // Skipped when execute already used the servlet response for a download, so no JSON is
            // added to that response.
            if(!responseWritten){
                // The status message is resolved for the caller's locale before the JSON is
                // written.
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            }
            return null;
        }

    }
}
