/*
 * Supplies rows for the compliance custom table. When the request has REPORT_ID, it fetches report
 * data through ComplianceHandler.getReportData. When it instead has both CRITERIA_COMPONENT_ID and
 * COMPONENT_ID, it fetches additional-criteria rows. For on-demand reports it sets a status object
 * that tells the client whether to poll again. Failures end as a status on the builder instead of
 * propagating.
 */
package com.calvodex.ads.fw.compliance.table.model;

import com.calvodex.ads.fw.compliance.constants.ComplianceConstants.OnDemandReportStatus;
import com.calvodex.ads.fw.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.compliance.handler.ComplianceHandler;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.response.ResponseBuilder;
import com.calvodex.ads.fw.table.model.ADSUITableModel;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;

import java.io.IOException;

import org.json.JSONObject;

public class ComplianceCustomTableDataHandler implements ADSUITableModel {
	
	public void execute(ClientRequestHandler requestHandler, JSONObject reqJsonObject, ResponseBuilder responseBuilder)
			throws IOException {
		try {
			if (!reqJsonObject.isNull("REPORT_ID")) {
				//Report Data
				reqJsonObject.put("Timezone", requestHandler.getTimeZone().getID());
				final JSONObject response = ComplianceHandler.getReportData(requestHandler.getLoginID(), reqJsonObject,
						requestHandler.getLocale());

				// If the report returned ROWS they become the table body. Otherwise the on-demand
				// flags decide what status to report.
				if (response.has("ROWS")) {
					responseBuilder.setResponse(response.optJSONArray("ROWS"));
				}

				else if (response.has("IS_ON_DEMAND_REPORT_GENERATED")) {
					JSONObject responseStatusObject = new JSONObject();
					// With no REPORT_STATUS in the response, the report is treated as NOT_STARTED.
					OnDemandReportStatus onDemandReportStatus = OnDemandReportStatus.NOT_STARTED;
					if (response.has("REPORT_STATUS")) {
						String reportStatus = response.getString("REPORT_STATUS");
						onDemandReportStatus = OnDemandReportStatus.getOnDemandReportStatus(reportStatus);
					}
					// A report that is running or started asks the client to check again, passing
					// 5000 as CHECK_INTERVAL. Finished, failed or unstarted reports stop polling
					// and pass the generated flag through.
					if (onDemandReportStatus.equals(OnDemandReportStatus.RUNNING)
							|| onDemandReportStatus.equals(OnDemandReportStatus.STARTED)) {
						responseStatusObject.put("CHECK_FOR_COMPLETION", true);
						responseStatusObject.put("CHECK_INTERVAL",
								5000);
					} else if (onDemandReportStatus.equals(OnDemandReportStatus.NOT_STARTED)
							|| onDemandReportStatus.equals(OnDemandReportStatus.FAILED)
							|| onDemandReportStatus.equals(OnDemandReportStatus.COMPLETED)) {
						responseStatusObject.put("CHECK_FOR_COMPLETION", false);
						responseStatusObject.put("IS_ON_DEMAND_REPORT_GENERATED",
								response.getBoolean("IS_ON_DEMAND_REPORT_GENERATED"));
					}
					responseStatusObject.put("STATUS_MESSAGE", onDemandReportStatus.getMessageString());
					responseStatusObject.put("IS_ON_DEMAND_REPORT", true);
					responseBuilder.setStatus(responseStatusObject);
				}

				//Only when no custom status has been set yet
				if (!responseBuilder.getResponseJson().has("CUSTOM_STATUS")
						&& response.has("IS_ON_DEMAND_REPORT_GENERATED")) {
					final JSONObject responseStatusObject = new JSONObject();
					responseStatusObject.put("IS_ON_DEMAND_REPORT", true);
					responseStatusObject.put("IS_ON_DEMAND_REPORT_GENERATED",
							response.get("IS_ON_DEMAND_REPORT_GENERATED"));
					responseBuilder.setStatus(responseStatusObject);
				}

				// A missing COUNT gives a total of 0.
				responseBuilder.setTotalCount(response.optLong("COUNT", 0));

				if (response.has("deviceNotAvailable")) {
					final JSONObject customStatus = new JSONObject();
					customStatus.put("deviceNotAvailable", response.get("deviceNotAvailable"));
					responseBuilder.setStatus(customStatus);
				}
			}
			
			else if(!reqJsonObject.isNull("CRITERIA_COMPONENT_ID") && !reqJsonObject.isNull("COMPONENT_ID")){
				// Additional criteria data
				JSONObject response = ComplianceCriteriaHandler.getInstance().getAdditionalCriteria(reqJsonObject);
				responseBuilder.setResponse(response.optJSONArray("ROWS"));
				// getLong throws if COUNT is missing. The generic catch then turns that into
				// status 7427.
				responseBuilder.setTotalCount(response.getLong("COUNT"));
			}
			else{
				// A request with neither REPORT_ID nor the two criteria IDs cannot be served and
				// gets status 7427.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		} catch (BaseStatusCode bsc) {
			bsc.printStackTrace();
			responseBuilder.setStatus(bsc);
		} catch (Exception exp) {
			exp.printStackTrace();
			// Any other failure, including JSON errors, is reported with the same 7427 status.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
	}
}
