/*
 * Exposes schedule-export operations as servlet entry points through one lazily created shared
 * instance. Each public method builds an anonymous ScheduleExportRequestHandler whose execute()
 * reads or fills in the parsed "request" JSON and passes it to ScheduleExportHandler. getResult()
 * then runs it, maps any exception to a status code and writes the JSON response through
 * ClientRequestHandler. Handlers that return data put it in the shared ResponseBuilder, while
 * downloadExport streams straight to the servlet response and sets responseWritten so that no JSON
 * body follows. Every public method returns null, and the real output goes to the HTTP response.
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

    private static volatile ScheduleExportAPI instance = null;

    private ScheduleExportAPI() {
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads that both saw null
     * from each creating one.
     */
    public static ScheduleExportAPI getInstance() {
        if (instance == null) {
            synchronized (ScheduleExportAPI.class) {
                if (instance == null) {
                    instance = new ScheduleExportAPI();
                }
            }
        }
        return instance;
    }

    public String createSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // The server stamps the caller's user ID, a fresh random uniqueId and the locale
                // onto the client's JSON, replacing any values the client sent under these keys.
                // If no "request" parameter was sent, reqJSONObject is null and these puts throw,
                // which ends in the generic failure status.
                reqJSONObject.put("userId", requestHandler.getUserID());
                reqJSONObject.put("uniqueId", UUID.randomUUID().toString());
                reqJSONObject.put("locale", requestHandler.getLocale());
                ScheduleExportHandler.createSchedule(reqJSONObject);
            }
        }.getResult();
    }

    public String enableOrDisableSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                ScheduleExportHandler.enableOrDisableSchedule(reqJSONObject);
            }
        }.getResult();
    }

    public String deleteSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                ScheduleExportHandler.deleteSchedule(reqJSONObject);
            }
        }.getResult();
    }

    public String editSchedule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Same enrichment as createSchedule, so every edit also gets a new random
                // uniqueId.
                reqJSONObject.put("userId", requestHandler.getUserID());
                reqJSONObject.put("uniqueId", UUID.randomUUID().toString());
                reqJSONObject.put("locale", requestHandler.getLocale());
                ScheduleExportHandler.editSchedule(reqJSONObject);
            }
        }.getResult();
    }

    public String getScheduleDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // Returned data goes into the shared responseBuilder, and getResult adds the
                // status and writes it out.
                JSONObject result = ScheduleExportHandler.getScheduleDetails(reqJSONObject);
                responseBuilder.setResponse(result);
                // Status 0 is what getResult turns into the success status, and it is also the
                // field's starting value.
                status = 0;
            }
        }.getResult();
    }

    public String getInitialData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return new ScheduleExportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                JSONObject result = ScheduleExportHandler.getInitialData();
                responseBuilder.setResponse(result);
                status = 0;
            }
        }.getResult();
    }

    public String downloadExport(HttpServletRequest request, HttpServletResponse response) throws IOException {
        return new ScheduleExportRequestHandler(request, response) {
            @Override
            void execute() throws Exception {
                // The export is streamed straight to the servlet response, so responseWritten is
                // set to keep getResult from writing a second, JSON body after it. If
                // downloadExport throws, the flag stays false and the error status is written
                // instead.
                ScheduleExportHandler.downloadExport(requestHandler, this.response);
                responseWritten = true;
            }
        }.getResult();
    }


    /**
     * Template for one request: the constructor parses the input, a subclass's execute() does the
     * work, and getResult() turns the outcome into a response. The fields are package-private so
     * that the anonymous subclasses above can read and set them directly.
     */
    abstract static class ScheduleExportRequestHandler {
        ClientRequestHandler requestHandler;
        ResponseBuilder responseBuilder;
        /**
         * Code passed to BaseStatusCode.getBaseStatusCode after execute() succeeds; subclasses may
         * change it.
         */
        int status = 0;
        boolean responseWritten = false;
        JSONObject reqJSONObject;
        HttpServletResponse response;

        ScheduleExportRequestHandler(HttpServletRequest req, HttpServletResponse res) {
            this.response = res;
            this.requestHandler = new ClientRequestHandler(req, res);
            this.responseBuilder = new ResponseBuilder();
            // The "request" parameter is optional, and without it reqJSONObject stays null. A
            // malformed value makes the JSONObject constructor throw here, outside getResult's try
            // block, so the error reaches the API method's caller instead of becoming a status.
            if (this.requestHandler.getRequestParameter("request") != null) {
                this.reqJSONObject = new JSONObject(this.requestHandler.getRequestParameter("request"));
            }
        }

        abstract void execute() throws Exception;

        public String getResult() throws IOException {
            try {
                this.execute();
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(this.status));
            } catch (BaseStatusCode e) {
                // A BaseStatusCode thrown by a handler carries its own status and is used as it
                // is; JSON errors map to code 7427 and anything else to 65535. The general
                // Exception catch has to stay last for the narrower catches to apply.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                this.responseBuilder.setStatus(e);
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                this.responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
            // Unless a download already wrote it, the response is written, even on failure, with
            // the status message resolved in the caller's locale.
            if (!this.responseWritten) {
                this.requestHandler.writeResponse(this.responseBuilder.resolveStatusMsg(this.requestHandler.getLocale()).getResponse());
            }
            // Always null: callers get their output only through the HTTP response.
            return null;
        }
    }
}
