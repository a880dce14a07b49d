/*
 * Records the outcome of a compliance analyzer schedule run from an HTTP request. A lazily created
 * shared instance exposes updateScheduleHistory. That method parses the JSON "request" parameter
 * and resolves SCHEDULE_NAME to its SCHEDULE_ID through ComplianceDBUtil. It then passes the
 * status and times to ComplianceSchedulerUtil.updateScheduleStatus and writes a JSON response.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer.scheduler;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.db.ComplianceDBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ComplianceSchedulerAPI {

    private static volatile ComplianceSchedulerAPI instance = null;
    private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerAPI.class.getName());

    /**
     * The null check runs a second time inside the lock so that threads racing past the first
     * check create only one instance. The volatile field makes that instance visible fully built
     * to other threads.
     */
    public static ComplianceSchedulerAPI getInstance() {
        if(instance == null) {
            synchronized (ComplianceSchedulerAPI.class) {
                if (instance == null) {
                    instance = new ComplianceSchedulerAPI();
                }
            }
        }
        return instance;
    }

    public void updateScheduleHistory(final HttpServletRequest request, final HttpServletResponse response) {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(7428));
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // Code 0 is set only after a successful update. A request with no "request" parameter is
        // answered with the status set before the try block.
        responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(9002));
        try {
            String paramString = clientRequestHandler.getRequestParameter("request");
            if (paramString != null) {
                final JSONObject params = new JSONObject(paramString);
                // A missing SCHEDULE_NAME or STATUS makes the JSON parsing throw. The catch below
                // then logs it, and no response body is written.
                Long scheduleId = (Long) ComplianceDBUtil.getComplianceAnalyzerSchedulerRow(params.getString("SCHEDULE_NAME")).get("SCHEDULE_ID");
                String status = params.getString("STATUS");
                // END_TIME and START_TIME each fall back to the clock when absent. Because the two
                // calls run one after the other, omitting both gives an end time read before the
                // start time.
                Long endTime = params.optLong("END_TIME",System.currentTimeMillis());
                Long startTime = params.optLong("START_TIME",System.currentTimeMillis());
                ComplianceSchedulerUtil.updateScheduleStatus(scheduleId,status,startTime,endTime);
                responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(0));
            }
            // The response is written only inside the try block, so any earlier exception skips
            // writing it.
            clientRequestHandler.writeResponse(responseBuilder.getResponse());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in saveAnalysisScheduleHistory request {0}", e);
        }
    }
}
