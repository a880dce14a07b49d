/*
 * Builds row data for compliance tables from a JSON request. With REPORT_ID set, it adds time
 * zone, user and session IDs to the request and fetches report data from ComplianceHandler. It
 * then returns either the rows or, for an on-demand report, a status telling the client whether to
 * poll again. With CRITERIA_COMPONENT_ID and COMPONENT_ID set instead, it returns the
 * additional-criteria rows. Any other request, and any failure, ends as status code 7427 on the
 * response builder rather than a thrown exception.
 */
package com.calvodex.ads.fw.common.compliance.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.constants.ComplianceConstants;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceCustomTableDataHandler extends ClientTableModel {

    private static Logger logger = Logger.getLogger(ComplianceCustomTableDataHandler.class.getName());

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws IOException {
        try {
            // isNull is true both for a missing key and for an explicit JSON null.
            if (!reqJsonObject.isNull("REPORT_ID")) {
                // The request handler's time zone is the default, and a TIME_ZONE_STRING sent by
                // the client replaces it.
                String timeZone = requestHandler.getTimeZone().getID();
                if (reqJsonObject.has("TIME_ZONE_STRING")) {
                    timeZone = reqJsonObject.getString("TIME_ZONE_STRING");
                }
                // These keys are written into the caller's own request object, which is then
                // passed to getReportData.
                reqJsonObject.put("TIME_ZONE", timeZone);
                reqJsonObject.put("USER_ID", requestHandler.getUserID());
                reqJsonObject.put("UNIQUE_ID", requestHandler.getRequest().getSession().getId());

                JSONObject response = ComplianceHandler.getReportData(reqJsonObject, requestHandler.getLocale());
                // ROWS takes priority: when present, the on-demand status branch is skipped even
                // if the flag is also set.
                if (response.has("ROWS")) {
                    responseBuilder.setResponse(response.optJSONArray("ROWS"));
                } else if (response.has("IS_ON_DEMAND_REPORT_GENERATED")) {
                    JSONObject responseStatusObject = new JSONObject();
                    // If no REPORT_STATUS comes back, the status is treated as NOT_STARTED.
                    ComplianceConstants.OnDemandReportStatus onDemandReportStatus = ComplianceConstants.OnDemandReportStatus.NOT_STARTED;

                    if (response.has("REPORT_STATUS")) {
                        String reportStatus = response.optString("REPORT_STATUS", null);
                        onDemandReportStatus = ComplianceConstants.OnDemandReportStatus.getOnDemandReportStatus(reportStatus);
                    }

                    // While the report is RUNNING or STARTED, the client is told to check again
                    // with a CHECK_INTERVAL of 5000. The three end states stop polling and pass on
                    // the generated flag.
                    if (onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.RUNNING) || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.STARTED)) {
                        responseStatusObject.put("CHECK_FOR_COMPLETION", true);
                        responseStatusObject.put("CHECK_INTERVAL", 5000);
                    } else if (onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.NOT_STARTED) || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.FAILED) || onDemandReportStatus.equals(ComplianceConstants.OnDemandReportStatus.COMPLETED)) {
                        responseStatusObject.put("CHECK_FOR_COMPLETION", false);
                        // getBoolean throws if the flag is not a boolean, and that lands in the
                        // generic catch as 7427.
                        responseStatusObject.put("IS_ON_DEMAND_REPORT_GENERATED", response.getBoolean("IS_ON_DEMAND_REPORT_GENERATED"));
                    }
                    responseStatusObject.put("STATUS_MESSAGE", onDemandReportStatus.getMessageString());
                    responseStatusObject.put("IS_ON_DEMAND_REPORT", true);

                    responseBuilder.setStatus(responseStatusObject);
                }

                // This runs after both branches: if no CUSTOM_STATUS exists yet, a status with
                // just the two on-demand flags is set. That also covers a ROWS reply that carries
                // the flag.
                if (!responseBuilder.getResponseJson().has("CUSTOM_STATUS") && response.has("IS_ON_DEMAND_REPORT_GENERATED")) {
                    JSONObject responseStatusObject = new JSONObject();
                    responseStatusObject.put("IS_ON_DEMAND_REPORT", true);
                    responseStatusObject.put("IS_ON_DEMAND_REPORT_GENERATED", response.get("IS_ON_DEMAND_REPORT_GENERATED"));
                    responseBuilder.setStatus(responseStatusObject);
                }
                // A missing COUNT gives a total of 0.
                responseBuilder.setTotalCount(response.optLong("COUNT", 0));
                if (response.has("deviceNotAvailable")) {
                    JSONObject customStatus = new JSONObject();
                    customStatus.put("deviceNotAvailable", response.get("deviceNotAvailable"));
                    responseBuilder.setStatus(customStatus);
                }
            } else if (!reqJsonObject.isNull("CRITERIA_COMPONENT_ID") && !reqJsonObject.isNull("COMPONENT_ID")) {
                // Unlike the report path, getLong requires COUNT here, so its absence becomes
                // status 7427.
                JSONObject response = ComplianceCriteriaHandler.getInstance().getAdditionalCriteria(reqJsonObject);
                responseBuilder.setResponse(response.optJSONArray("ROWS"));
                responseBuilder.setTotalCount(response.getLong("COUNT"));
            } else {
                // This is thrown only to be caught just below and set as the response status.
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } catch (BaseStatusCode bsc) {
            logger.log(Level.INFO, "", bsc);
            responseBuilder.setStatus(bsc);
        } catch (Exception exp) {
            logger.log(Level.INFO, "", exp);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
    }
}
