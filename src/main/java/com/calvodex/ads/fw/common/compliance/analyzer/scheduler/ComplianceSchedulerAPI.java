/*
 * Serves HTTP requests that read a compliance policy's analysis schedule status, start its
 * analysis schedules, and update the repeating analysis schedule. Each handler wraps the servlet
 * request and response in a ClientRequestHandler, builds a JSON body with a ResponseBuilder and
 * writes it. The database and scheduling work is delegated to ComplianceSchedulerUtil,
 * ComplianceHandler and the scheduler from ObjectFactory. Failures in starting or saving are
 * logged and answered through writeFailureResponse with a status code: 9002, unless the exception
 * is itself a BaseStatusCode.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Used to expose the API for initiating and fetching status from various Compliance scheduler
 */
public class ComplianceSchedulerAPI
{
	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully built
	 * instance. The first null check skips the lock once the instance is set, and the second stops
	 * two threads that both saw null from each creating one.
	 */
	private static volatile ComplianceSchedulerAPI instance = null;

	public static ComplianceSchedulerAPI getInstance()
	{
		if(instance==null)
		{
			synchronized(ComplianceSchedulerAPI.class)
			{
				if(instance==null)
				{
					instance = new ComplianceSchedulerAPI();
				}
			}
		}
		return instance;
	}	
	
	
	private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerAPI.class.getName());
	
	
	
	/**
	 * Reads POLICY_ID and folds the history of that policy's schedules through
	 * ComplianceSchedulerUtil.getScheduleDetails. It answers with SCHEDULE_STATUS (RUNNING,
	 * COMPLETED, FAILED or PARTIALLY_COMPLETED) plus the policy id, with isCustomCompliance fixed
	 * to false.
	 */
	public static void getScheduleStatus(HttpServletRequest request, HttpServletResponse response) throws InstantiationException, IllegalAccessException, DataAccessException
	{
		try
		{
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			I18N.getInstance().getBundle(requestHandler.getLocale());
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			// A missing or non-numeric POLICY_ID makes parseLong throw, and the catch below only
			// logs it, so this method writes no body in that case.
			Long compliancePolicyId=Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
			boolean isCustomCompliance=false;
			HashMap scheduleDetails = ComplianceSchedulerUtil.getScheduleDetails(compliancePolicyId,isCustomCompliance);
			responseBuilder.addKeyPair("SCHEDULE_STATUS", scheduleDetails.get("SCHEDULE_STATUS"));
			responseBuilder.addKeyPair("POLICY_ID", compliancePolicyId);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}

		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in fetching compliance schedules history | {0}", e);
		} 
	}
	
	/**
	 * Does the same work as initiateAnalysisSchedules and returns what it writes.
	 */
	public static void runAnalysis(HttpServletRequest request, HttpServletResponse response) throws InstantiationException, IllegalAccessException, DataAccessException
	{
		initiateAnalysisSchedules(request, response);
	}
	
	
	public static void initiateAnalysisSchedules(HttpServletRequest request, HttpServletResponse response) throws InstantiationException, IllegalAccessException, DataAccessException
	{
		try
		{
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			I18N.getInstance().getBundle(requestHandler.getLocale());
			// When handleDemoMode returns true, nothing is started and the builder is written as
			// handleDemoMode left it. Otherwise usage is tracked and the schedules are started.
			if(!ComplianceHandler.handleDemoMode(null, "RUN_COMPLIANCE_ANALYSIS", responseBuilder))
			{
				ComplianceHandler.trackModuleUsage(requestHandler);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);
				Long compliancePolicyId=Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
				boolean isCustomCompliance=false;
				// Returns once the schedules are marked STARTED and submitted to the thread pool,
				// while the analysis itself runs on pool threads. The success code written here
				// therefore means the run started, not that it finished.
				ComplianceSchedulerUtil.initiateAnalysisSchedules(compliancePolicyId,  isCustomCompliance, null);
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			}
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in starting compliance schedules | {0}", e);
			// BaseStatusCode is itself an exception type, so an error raised with a specific code
			// is sent back as it is, and any other exception maps to code 9002.
			writeFailureResponse(request, response, e instanceof BaseStatusCode ? (BaseStatusCode) e : BaseStatusCode.getBaseStatusCode(9002));
		} 
	}
	
	/**
	 * Handles the request to update the repetitive schedule of the compliance analysis
	 * @param request
	 * @param response 
	 */
	public static void saveAnalysisSchedule(HttpServletRequest request, HttpServletResponse response) {
		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		// The builder starts out holding code 9002 and is switched to 0 only after both the update
		// and the lookup of the next run succeed.
		responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(9002));
		// Parsed outside the try, so a missing or malformed params value, or one without
		// SCHEDULE_REQUEST_PARAMS, throws from this method instead of producing the 9002 response.
		JSONObject params = new JSONObject(clientRequestHandler.getRequestParameter("params")).getJSONObject("SCHEDULE_REQUEST_PARAMS");
		try {
			Long scheduleId = (Long) ComplianceHandler.getAnalyzerScheduleDetails().get("SCHEDULE_ID");
			ObjectFactory.getInstance().getScheduler().updateCalenderRepetitiveSchedule(scheduleId, params);
			// Schedule details are read again after the update so that NEXT_SCHEDULE_TIME reflects
			// the new repetition. The millisecond value is formatted in the client's time zone
			// with the user's DATE_TIME_FORMAT, falling back to yyyy-MM-dd HH:mm:ss.
			responseBuilder.addKeyPair("NEXT_SCHEDULE_TIME", CommonUtil.millisecondsToDate(Long.parseLong(ComplianceHandler.getAnalyzerScheduleDetails().get("NEXT_SCHEDULE_TIME").toString()), PersonalizeUtil.getDateTimeFormat(clientRequestHandler.getUserID(), request).optString("DATE_TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"), clientRequestHandler.getTimeZone()));
			responseBuilder.setResponse(BaseStatusCode.getBaseStatusCode(0));
			clientRequestHandler.writeResponse(responseBuilder.getResponse());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in saveAnalysisSchedule request {0}", e);
			writeFailureResponse(request, response, BaseStatusCode.getBaseStatusCode(9002));
		}
	}

	/**
	 * Writes a JSON body that holds only the given status code. Any error while writing is logged
	 * and swallowed, so the failure paths that call it never throw to the servlet.
	 */
	private static void writeFailureResponse(HttpServletRequest request, HttpServletResponse response, BaseStatusCode statusCode)
	{
		try
		{
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder = new ResponseBuilder();
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			responseBuilder.setResponse(statusCode);
			requestHandler.writeResponse(responseBuilder.getResponse());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in writing compliance schedule response", e);
		}
	}
	
	
	
	
}
