/*
 * Serves HTTP requests that read a compliance policy's overall schedule status, start an analysis
 * run for a policy, and change a policy's repeating analysis schedule. Each public method builds
 * its own ClientRequestHandler and ResponseBuilder from the request and response. It reads
 * POLICY_ID or a params JSON, hands the work to ComplianceSchedulerUtil, ComplianceHandler or the
 * scheduler from ObjectFactory, and writes a JSON body. Start and save failures become a
 * status-only JSON reply through writeFailureResponse, while a failed status read is only logged.
 * The shared instance keeps no per-request fields, so concurrent requests use it without sharing
 * request data.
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

public class ComplianceSchedulerAPI 
{
	
	/**
	 * Volatile so that a thread which sees a non-null value in the unlocked first check of
	 * getInstance also sees a fully built object.
	 */
	private static volatile ComplianceSchedulerAPI INSTANCE = null;
	private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerAPI.class.getName());
	
	/**
	 * Double-checked lazy creation: the outer check skips locking once the instance exists, and
	 * the inner check under the class lock stops two threads that both saw null from each creating
	 * one.
	 */
	public static ComplianceSchedulerAPI getInstance() 
	{
        if (INSTANCE == null) 
        {
            synchronized (ComplianceSchedulerAPI.class) 
            {
                if (INSTANCE == null) 
                {
                    INSTANCE = new ComplianceSchedulerAPI();
                }
            }
        }
        return INSTANCE;
    }
	
	/**
	 * Replies with SCHEDULE_STATUS and POLICY_ID for the POLICY_ID request parameter. A missing or
	 * non-numeric parameter makes parseLong throw. That exception, like any other here, is only
	 * logged, so no response body is written.
	 */
	public void getScheduleStatus( HttpServletRequest request, HttpServletResponse response )
		throws InstantiationException, IllegalAccessException, DataAccessException 
	{
		try 
		{
			ClientRequestHandler requestHandler	= new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder			= new ResponseBuilder();
			I18N i18n							= I18N.getInstance();
			i18n.getBundle(requestHandler.getLocale());
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			Long compliancePolicyId	= Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
			boolean isCustomCompliance				= false;
			// Only standard compliance is queried. SCHEDULE_STATUS comes back as RUNNING,
			// COMPLETED, PARTIALLY_COMPLETED or FAILED, as getScheduleDetails derives it from the
			// history rows.
			HashMap scheduleDetails				= ComplianceSchedulerUtil.getScheduleDetails(compliancePolicyId, isCustomCompliance);
			responseBuilder.addKeyPair("SCHEDULE_STATUS", scheduleDetails.get("SCHEDULE_STATUS"));
			responseBuilder.addKeyPair("POLICY_ID", compliancePolicyId);
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception in fetching compliance schedules history",e);
		}
	}
	
	/**
	 * Delegates straight to initiateAnalysisSchedules, so both entry points behave the same.
	 */
	public void runAnalysis(HttpServletRequest request, HttpServletResponse response)
		throws InstantiationException, IllegalAccessException, DataAccessException 
	{
		initiateAnalysisSchedules(request, response);
	}

	/**
	 * Runs ComplianceSchedulerUtil.initiateAnalysisSchedules for POLICY_ID on the request thread
	 * and writes the status once that call returns.
	 */
	public void initiateAnalysisSchedules( HttpServletRequest request, HttpServletResponse response )
			throws InstantiationException, IllegalAccessException, DataAccessException 
	{
		try 
		{
			
			ClientRequestHandler requestHandler	= new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder			= new ResponseBuilder();
			// When handleDemoMode returns true, usage tracking and analysis are skipped. The reply
			// is then written from whatever status handleDemoMode left in responseBuilder.
			if(!ComplianceHandler.handleDemoMode( null, "RUN_COMPLIANCE_ANALYSIS", responseBuilder)){
				ComplianceHandler.trackModuleUsage( requestHandler );
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			Long compliancePolicyId	= Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
			boolean isCustomCompliance				= false;
				// A null inclusion criteria leaves each executor's source list as is, because
				// setScheduleSourceList is called only for a non-null array.
				ComplianceSchedulerUtil.initiateAnalysisSchedules(compliancePolicyId, isCustomCompliance, null);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
			requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			}
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
		catch(BaseStatusCode baseStatusCode)
		{
			LOGGER.log(Level.SEVERE, "Exception in starting compliance schedules : Access Denied", baseStatusCode);
			writeFailureResponse(request, response, baseStatusCode);
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception in starting compliance schedules",e);
			writeFailureResponse(request, response, BaseStatusCode.getBaseStatusCode(9002));
		}
		
	}
	/**updating the schedule details through API call.*/
	public void saveAnalysisSchedule(HttpServletRequest request,HttpServletResponse response)
	{
		// Reads params.SCHEDULE_REQUEST_PARAMS, applies it to the policy's analyzer schedule, and
		// replies with the recomputed NEXT_SCHEDULE_TIME. The params parse runs before the try, so
		// a missing or malformed params value throws out of this method and does not produce a
		// 9002 reply.
		ClientRequestHandler 				clientRequestHandler_l			= new ClientRequestHandler(request, response);
		ResponseBuilder 					responseBuilder_l			= new ResponseBuilder();
		clientRequestHandler_l.setContentType(ResponseType.APPLICATIONJSON);
		// The reply starts at 9002 and is replaced by status 0 only after the update and the time
		// lookup both succeed.
		responseBuilder_l.setResponse(BaseStatusCode.getBaseStatusCode(9002));
		JSONObject						scheduleDetails_l				=new JSONObject(clientRequestHandler_l.getRequestParameter("params")).getJSONObject("SCHEDULE_REQUEST_PARAMS");
		try
		{
		
			Long							scheduleID_l				= (Long)ComplianceHandler.getAnalyzerScheduleDetails(scheduleDetails_l.getLong("POLICY_ID")).get("SCHEDULE_ID");
			ObjectFactory.getInstance().getScheduler().updateCalenderRepetitiveSchedule(scheduleID_l, scheduleDetails_l);
			// Schedule details are read again after the update, so NEXT_SCHEDULE_TIME reflects the
			// changed schedule. It is formatted with the user's DATE_TIME_FORMAT, falling back to
			// yyyy-MM-dd HH:mm:ss, and shown in the client's time zone.
			responseBuilder_l.addKeyPair("NEXT_SCHEDULE_TIME", CommonUtil.millisecondsToDate(Long.parseLong(ComplianceHandler.getAnalyzerScheduleDetails(scheduleDetails_l.getLong("POLICY_ID")).get("NEXT_SCHEDULE_TIME").toString()) ,PersonalizeUtil.getDateTimeFormat(clientRequestHandler_l.getUserID(),request).optString("DATE_TIME_FORMAT","yyyy-MM-dd HH:mm:ss"),clientRequestHandler_l.getTimeZone()));
			responseBuilder_l.setResponse(BaseStatusCode.getBaseStatusCode(0));
			clientRequestHandler_l.writeResponse(responseBuilder_l.getResponse());
		
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred in saveAnalysisSchedule request",e);
			writeFailureResponse(request, response, BaseStatusCode.getBaseStatusCode(9002));
		}
	}

	/**
	 * Writes a JSON body that holds only the given status. Any exception while writing is logged
	 * and swallowed, so the catch blocks that call this never throw from it.
	 */
	private void writeFailureResponse(HttpServletRequest request, HttpServletResponse response, BaseStatusCode statusCode)
	{
		try
		{
			ClientRequestHandler requestHandler	= new ClientRequestHandler(request, response);
			ResponseBuilder responseBuilder			= new ResponseBuilder();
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
