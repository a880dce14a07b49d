package com.calvodex.ads.fw.common.workinghours;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AdvancedWorkingHoursAPI {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile AdvancedWorkingHoursAPI instance = null;

    private static final Logger LOGGER = Logger.getLogger(AdvancedWorkingHoursAPI.class.getName());

    public static AdvancedWorkingHoursAPI getInstance() {
        if (instance == null) {
            synchronized (AdvancedWorkingHoursAPI.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new AdvancedWorkingHoursAPI();
                }
            }
        }
        return instance;
    }

    /**
     * This method is used to Get the active working hours
     * There is no request param for this API
     *
     * @param req of type {@link HttpServletRequest}
     * @param resp of type {@link HttpServletResponse}}
     * @throws Exception
     */
    public static void getWorkingHours(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Each endpoint subclasses RequestPreExecutor, so every request gets a JSON response and
        // the same error mapping.
        new RequestPreExecutor(req, resp) {
            @Override
            void execute(ResponseBuilder responseBuilder) throws Exception {
                responseBuilder.setCustomResponse(advancedWorkingHourHandler.getWorkingHours());
            }
        }.getResult();
    }

    /**
     * This method is used to add custom working hours
     * The request param contains the below details
     * {@link AdvancedWorkingHour}
     *
     * @param req of type {@link HttpServletRequest}
     * @param resp of type {@link HttpServletResponse}}
     * @throws Exception
     */
    public static void addWorkingHours(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        new RequestPreExecutor(req, resp) {
            @Override
            void execute(ResponseBuilder responseBuilder) throws Exception {
                String requestString =  this.req.getParameter("request");
                // A missing "request" parameter becomes an empty object, so the handler sees
                // missing keys rather than a null request.
                JSONObject request = requestString == null ? new JSONObject() : new JSONObject(requestString);
                advancedWorkingHourHandler.addWorkingHours(request);
            }
        }.getResult();
    }

    /**
     * This method is used to update custom working hours
     * The request param contains the below details
     * {@link AdvancedWorkingHour}
     *
     * @param req of type {@link HttpServletRequest}
     * @param resp of type {@link HttpServletResponse}}
     * @throws Exception
     */
    public static void updateWorkingHours(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        new RequestPreExecutor(req, resp) {
            @Override
            void execute(ResponseBuilder responseBuilder) throws Exception {
                String requestString =  this.req.getParameter("request");
                JSONObject request = requestString == null ? new JSONObject() : new JSONObject(requestString);
                AdvancedWorkingHour advancedWorkingHour = advancedWorkingHourHandler.updateWorkingHours(request);
                // The updated hours are stored on the request under "WORKING_HOURS" so later
                // processing of this same request can read them.
                this.req.setAttribute("WORKING_HOURS", advancedWorkingHour.workingHours);
                // The updated record is echoed back only when the caller sets
                // isUpdateResponseRequired. Otherwise the response carries status alone.
                if(request.optBoolean("isUpdateResponseRequired", false)) {
                    responseBuilder.setCustomResponse(new JSONObject(advancedWorkingHour.toString()));
                }
            }
        }.getResult();
    }

    /**
     * This method is used to enable or disable custom working hours
     * The request param contains the below details
     * {@link AdvancedWorkingHour}
     *
     * @param req of type {@link HttpServletRequest}
     * @param resp of type {@link HttpServletResponse}}
     * @throws Exception
     */
    public static void enableOrDisableWorkingHours(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        new RequestPreExecutor(req, resp) {
            @Override
            void execute(ResponseBuilder responseBuilder) throws Exception {
                String requestString =  this.req.getParameter("request");
                JSONObject request = requestString == null ? new JSONObject() : new JSONObject(requestString);
                // getBoolean throws when enableStatus is absent. getResult then reports the
                // generic failure status.
                advancedWorkingHourHandler.enableOrDisableWorkingHours(request, request.getBoolean("enableStatus"));
            }
        }.getResult();
    }

    /**
     * This method is used to set the default working hours
     * The request param contains the unique_id of the working hours
     *
     * @param req of type {@link HttpServletRequest}
     * @param resp of type {@link HttpServletResponse}}
     * @throws Exception
     */
    public static void setDefaultWorkingHours(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        new RequestPreExecutor(req, resp) {
            @Override
            void execute(ResponseBuilder responseBuilder) throws Exception {
                String requestString =  this.req.getParameter("request");
                JSONObject request = requestString == null ? new JSONObject() : new JSONObject(requestString);
                // A missing or non-numeric unique_id throws here and is reported as the generic
                // failure status.
                advancedWorkingHourHandler.setDefaultWorkingHours(request.getLong("unique_id"));
            }
        }.getResult();
    }

    /**
     * This method is used to delete custom working hours
     * The request param contains the unique_id of the working hours
     *
     * @param req of type {@link HttpServletRequest}
     * @param resp of type {@link HttpServletResponse}}
     * @throws Exception
     */
    public static void deleteWorkingHours(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        new RequestPreExecutor(req, resp) {
            @Override
            void execute(ResponseBuilder responseBuilder) throws Exception {
                String requestString =  this.req.getParameter("request");
                JSONObject request = requestString == null ? new JSONObject() : new JSONObject(requestString);
                advancedWorkingHourHandler.deleteWorkingHours(request.getLong("unique_id"));
            }
        }.getResult();
    }

    /**
     * Builds the client handler and looks up the configured AdvancedWorkingHourHandler before
     * execute runs. Subclasses read the request through the req field.
     */
    abstract static class RequestPreExecutor {
        ClientRequestHandler requestHandler;
        AdvancedWorkingHourHandler advancedWorkingHourHandler;
        HttpServletRequest req;

        public RequestPreExecutor(HttpServletRequest req, HttpServletResponse resp) throws Exception {
            requestHandler = new ClientRequestHandler(req, resp);
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // The handler implementation comes from the "WORKING_HOURS_IMPL_CLASS" entry, so the
            // concrete class is chosen by configuration.
            advancedWorkingHourHandler = (AdvancedWorkingHourHandler) ObjectFactory.getInstance().getImpl("WORKING_HOURS_IMPL_CLASS");
            this.req = req;
        }

        abstract void execute(ResponseBuilder responseBuilder) throws Exception;

        public void getResult() throws Exception {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            try {
                execute(responseBuilder);
            }catch (BaseStatusCode bsc) {
                responseBuilder.setStatus(bsc);
            } catch (Exception e) {
                // Any other exception is logged and answered with the catch-all status 65535
                // instead of propagating.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
                LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
            }
            // The response is written in both the success and the failure path, with the status
            // message resolved in the client's locale.
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }
    }
}
