/*
 * Serves table data for compliance report screens. A request with REPORT_ID gets time zone, user
 * id and session id added and is passed to ComplianceHandler.getReportData. The result's rows,
 * on-demand report status, ADDITIONAL_DETAILS, COUNT and deviceNotAvailable flag are then copied
 * into the ResponseBuilder. A request with both CRITERIA_COMPONENT_ID and COMPONENT_ID gets its
 * rows and count from ComplianceCriteriaHandler instead. Errors are not thrown: a BaseStatusCode
 * becomes the response status as is, and any other request or exception ends as status code 7427.
 */
package com.calvodex.ads.fw.common.compliance.reporter.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.constants.ComplianceConstants.OnDemandReportStatus;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ComplianceCustomTableDataHandler extends ClientTableModel
{
	
	private static final Logger LOGGER = Logger.getLogger(ComplianceCustomTableDataHandler.class.getName());
	
	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject reqJsonObject, ResponseBuilder responseBuilder) throws IOException
	{
		try
		{
			if (!reqJsonObject.isNull("REPORT_ID"))
			{
				// The session's time zone is the default. TIME_ZONE_STRING in the request
				// overrides it, and the chosen value travels on as TIME_ZONE.
				String timeZone = requestHandler.getTimeZone().getID();
				if (reqJsonObject.has("TIME_ZONE_STRING"))
				{
					timeZone = reqJsonObject.getString("TIME_ZONE_STRING");
				}
				reqJsonObject.put("TIME_ZONE", timeZone);
				reqJsonObject.put("USER_ID", requestHandler.getUserID());
				// UNIQUE_ID is the session id, so every request from one session carries the same
				// value.
				reqJsonObject.put("UNIQUE_ID",requestHandler.getRequest().getSession().getId());
				JSONObject response = ComplianceHandler.getReportData(reqJsonObject, requestHandler.getLocale());
				// Rows take precedence: the on-demand status block is built only when the result
				// has no ROWS.
				if (response.has("ROWS"))
				{
					responseBuilder.setResponse(response.optJSONArray("ROWS"));
				}
				else if (response.has("IS_ON_DEMAND_REPORT_GENERATED"))
				{
					JSONObject responseStatusObject = new JSONObject();
					// NOT_STARTED is the status assumed when REPORT_STATUS is absent.
					OnDemandReportStatus onDemandReportStatus = OnDemandReportStatus.NOT_STARTED;
					if (response.has("REPORT_STATUS"))
					{
						String reportStatus = response.optString("REPORT_STATUS",null);
						onDemandReportStatus = OnDemandReportStatus.getOnDemandReportStatus(reportStatus);
					}
					// While the report is STARTED or RUNNING, the client is told to check again
					// with CHECK_INTERVAL 5000. The three finished states instead report whether
					// the report was generated. Any other status gets only the message and
					// IS_ON_DEMAND_REPORT.
					if(onDemandReportStatus.equals(OnDemandReportStatus.RUNNING) || onDemandReportStatus.equals(OnDemandReportStatus.STARTED))
					{
						responseStatusObject.put("CHECK_FOR_COMPLETION", true);
						responseStatusObject.put("CHECK_INTERVAL", 5000);
					}
					else if(onDemandReportStatus.equals(OnDemandReportStatus.NOT_STARTED) || onDemandReportStatus.equals(OnDemandReportStatus.FAILED) || onDemandReportStatus.equals(OnDemandReportStatus.COMPLETED))
					{
						responseStatusObject.put("CHECK_FOR_COMPLETION", false);
						// getBoolean throws if the value is not a boolean. That ends in the
						// generic catch as status 7427.
						responseStatusObject.put("IS_ON_DEMAND_REPORT_GENERATED", response.getBoolean("IS_ON_DEMAND_REPORT_GENERATED"));
					}
					responseStatusObject.put("STATUS_MESSAGE", onDemandReportStatus.getMessageString());
					responseStatusObject.put("IS_ON_DEMAND_REPORT", true);
					responseBuilder.setStatus(responseStatusObject);
				}
				// Runs only when the response JSON has no CUSTOM_STATUS key. It then adds a
				// minimal status holding just the two on-demand flags.
				if (!responseBuilder.getResponseJson().has("CUSTOM_STATUS") && response.has("IS_ON_DEMAND_REPORT_GENERATED"))
				{
					JSONObject responseStatusObject = new JSONObject();
					responseStatusObject.put("IS_ON_DEMAND_REPORT", true);
					responseStatusObject.put("IS_ON_DEMAND_REPORT_GENERATED", response.get("IS_ON_DEMAND_REPORT_GENERATED"));
					responseBuilder.setStatus(responseStatusObject);
				}
				responseBuilder.addKeyPair("ADDITIONAL_DETAILS", response.optJSONObject("ADDITIONAL_DETAILS"));
				// COUNT defaults to 0 when the result lacks it.
				responseBuilder.setTotalCount(response.optLong("COUNT", 0));
				// Set last, after any on-demand status chosen above.
				if (response.has("deviceNotAvailable"))
				{
					JSONObject customStatus = new JSONObject();
					customStatus.put("deviceNotAvailable", response.get("deviceNotAvailable"));
					responseBuilder.setStatus(customStatus);	
				}
			}
			else if (!reqJsonObject.isNull("CRITERIA_COMPONENT_ID") && !reqJsonObject.isNull("COMPONENT_ID"))
			{
				JSONObject response = ComplianceCriteriaHandler.getInstance().getAdditionalCriteria(reqJsonObject);
				responseBuilder.setResponse(response.optJSONArray("ROWS"));
				// Unlike the report branch, getLong throws when COUNT is missing, which turns into
				// status 7427.
				responseBuilder.setTotalCount(response.getLong("COUNT"));
			}
			else
			{
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		}
		catch (BaseStatusCode bsc)
		{
			// The BaseStatusCode, including the 7427 thrown for a request matching neither branch,
			// is sent to the client as its own status.
			LOGGER.log(Level.SEVERE, "Exception in ComplianceCustomTableDataHandler" , bsc);
			responseBuilder.setStatus(bsc);
		}
		catch (Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Exception in ComplianceCustomTableDataHandler" , exp);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
	}
}
