/*
 * Routes report-schedule HTTP calls through one shared instance. Each public method wraps the
 * request and response in a fresh handler object, passes this instance to it, and returns that
 * handler's getResult string. Per-call data therefore lives in the handler, not here. The only
 * static state is the logger and the singleton reference.
 */
package com.calvodex.ads.fw.onpremise.reports.schedule.servlet;

import com.calvodex.ads.fw.onpremise.reports.schedule.handler.ReportsScheduleHandler;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportsScheduleAPI {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ReportsScheduleAPI.class.getName());
    /**
     * Volatile is needed for the double-checked locking below, so that another thread never sees a
     * reference to a half-built instance.
     */
    private static volatile ReportsScheduleAPI instance = null;

    public static ReportsScheduleAPI getInstance() {
        if (instance == null) {
            synchronized (ReportsScheduleAPI.class) {
                // A second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (instance == null) {
                    instance = new ReportsScheduleAPI();
                }
            }
        }
        return instance;
    }

    public String addOrUpdateSchedule(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        return new ReportsScheduleAPIClosure(this, request, response).getResult();
    }

    public String enableDisableSchedules(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        return new ReportsScheduleAPIClosure2(this, request, response).getResult();
    }

    public String deleteSchedule(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        return new ReportsScheduleAPIClosure3(this, request, response).getResult();
    }

    public String getExportDetails(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        return new ReportsScheduleAPIClosure4(this, request, response).getResult();
    }

    public String getGroupElementData(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        return new ReportsScheduleAPIClosure5(this, request, response).getResult();
    }

    public String reportScheduleFilterFields(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // This anonymous handler overrides only execute. It reads the parsed request body through
        // the inherited reqJSONObject and sets the filter-field result as the custom response.
        return new ReportScheduleRequestHandler(this, request, response) {

            void execute() throws Exception {
                responseBuilder.setCustomResponse(ReportsScheduleHandler.getScheduleFilterFields(reqJSONObject));
            }
        }.getResult();
    }

    /**
     * Gives other classes in this package access to the private logger.
     */
    static Logger access$000() {
        return LOGGER;
    }

}
