package com.calvodex.ads.fw.common.calendar.servlet;

import com.calvodex.ads.fw.common.calendar.TimePeriodOperationHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * It is a servlet class to save, delete and fetch time period details
 */
public class CalendarAPI {
	private static final Logger LOGGER = Logger.getLogger(CalendarAPI.class.getName());
	private static volatile CalendarAPI instance = null;
	/**
	 * This field is never read here; each handler keeps its own local status, which shadows it.
	 */
	int status = 65535;

	/**
	 * Lazily creates the single shared instance with double-checked locking; the field is volatile
	 * so that another thread never sees a partly constructed object.
	 */
	public static CalendarAPI getInstance() {
		if (instance == null) {
			synchronized (CalendarAPI.class) {
				if (instance == null) {
					instance = new CalendarAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * This will be used to add a new Time Period to the Periods List table
	 *
	 * @param request http servlet request; its "request" parameter holds the expected json data
	 * @param response http servlet response
	 * 
	 * {
	 * "calenderName" : "calendar_name",
	 * "userId": "6679731838163514",
	 * "description": "Description",
	 * "weekDaysTimePeriods" :{
	 * 		"0" : [ { "startTime" : "0800", "endTime" : "1700" } ],
	 * 		"1" : [ { "startTime" : "0800", "endTime" : "1500" } ],
	 * 		"2" : [ { "startTime" : "1000", "endTime" : "1400" } ],
	 * 		"3" : [ { "startTime" : "0800", "endTime" : "1700" } ],
	 * 		"4" : [ { "startTime" : "0900", "endTime" : "1500" } ],
	 * 		"5" : [ { "startTime" : "0800", "endTime" : "1200" } ],
	 * 		"6" : [ { "startTime" : "1500", "endTime" : "1700" }, { "startTime" : "0000", "endTime" : "1730" } ]
	 * 				},
	 * "specificDays" : "11092018-0800-1200,11102018-1000-1400" 
	 * }
	 * 
	 * @return null; the response JSON is written to the servlet response
	 * 
	 * 			Response for Add Calendar
	 * 			==========================
	 * 			
	 * 			if status success
	 * 			{
	 * "data":{
	 * "calendarId":"91920319011319018"
	 * },
	 * "status":"success",
	 * "statusCode":"fw.response.success",
	 * "statusMsg":"Success"
	 * }
	 * 			
	 *        	if status failure
	 *        	{
	 * "status":"failure",
	 * "statusCode":"<Error code>",
	 * "statusMsg":"Error Message"
	 * }
	 * @throws IOException 
	 */
	
	public String saveTimePeriod(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Every handler builds a fresh request handler and response builder per call, so the
		// shared singleton holds no per-request state.
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		requestHandler.setContentType(ResponseType.PLAINORHTML);
		try {
			// A missing or malformed "request" parameter makes this constructor throw, which is
			// caught below and answered with status 7427.
			JSONObject reqJsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
			// The implementation class is looked up under "CALENDAR_IMPL_CLASS"; the cast fails
			// and falls to the catch block if it is not a TimePeriodOperationHandler.
			TimePeriodOperationHandler timePeriod = (TimePeriodOperationHandler)ObjectFactory.getInstance().getImpl("CALENDAR_IMPL_CLASS");
			// The returned int is a status code that is mapped straight to a BaseStatusCode, so
			// the implementation decides success or failure.
			int status=timePeriod.saveTimePeriod(reqJsonObject, requestHandler.getUserID(), requestHandler.getTimeZone());
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured with e in saveTimePeriods: ",e);
			// Any failure, whether parsing, lookup or save, is reported with the same status 7427;
			// the stack trace is logged only at INFO.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		// The response is written even after a failure, and the method returns null because the
		// body has already gone out through the servlet response.
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 *  This will delete Time Periods from the Periods List table.
	 *  
	 * @param request http servlet request; its "request" parameter holds the expected json data
     * @param response http servlet response
     * 
     *   { 
     * 	 "calendarIds" : "1236547898741251,1596320784516448",
     *   "calendarNames" : "calendar1,calendar2"‬
     * }
     *  
	 * 
	 * @return null; the response JSON is written to the servlet response
	 * 
	 * if status success
	 * 			{
     * "status":"success",
     * "statusCode":"fw.response.success",
     * "statusMsg":"Success"
     * }
	 * 			
     *       	if status failure
     *       	{
     * "status":"failure",
     * "statusCode":"<Error code>",
     * "statusMsg":"Error Message"
     * }
	 * @throws IOException 
	 */
	public String deleteTimePeriods(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		requestHandler.setContentType(ResponseType.PLAINORHTML);
		try {
			JSONObject reqJsonObject = new JSONObject(requestHandler.getRequestParameter("request"));
			TimePeriodOperationHandler timePeriod = (TimePeriodOperationHandler)ObjectFactory.getInstance().getImpl("CALENDAR_IMPL_CLASS");
			// Unlike a save, deletion passes no time zone, only the parsed request and the
			// caller's user id.
			int status=timePeriod.deleteTimePeriods(reqJsonObject, requestHandler.getUserID());
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured with e in deleteTimePeriods: ",e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	  /**
	   * Returns the already created time periods
	 * @param request http servlet request
	 * @param response http servlet response
	 * @return null; the time periods are written to the servlet response
	 */
	@SuppressWarnings("all")
	  public  String fetchTimePeriods(HttpServletRequest request, HttpServletResponse response)
			    throws IOException {
			  ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			  ResponseBuilder responseBuilder = new ResponseBuilder();
			  // This handler answers as JSON, while save and delete use PLAINORHTML.
			  requestHandler.setContentType(ResponseType.APPLICATIONJSON);
			  try {
				  // parsed only to reject a malformed request
				  JSONObject reqJsonObject = new JSONObject(
						  requestHandler.getRequestParameter("request"));
				  TimePeriodOperationHandler timePeriod = (TimePeriodOperationHandler)ObjectFactory.getInstance().getImpl("CALENDAR_IMPL_CLASS");
				  // The user id comes from UserHandler here rather than from the request handler
				  // as in save and delete.
				  long userId=UserHandler.getUserId();
				  JSONObject calendarRanges=new JSONObject();
				  // The fetched periods are wrapped under the key "calendarRanges" and set as the
				  // response body; no status is set on success.
				  calendarRanges.put("calendarRanges",timePeriod.fetchTimeperiods(userId));
				  responseBuilder.setResponse(calendarRanges);
			  } catch (Exception e) {
				  LOGGER.log(Level.INFO, "Exception occured with e in fetchTimePeriods: ",e);
				  // On failure only the status is set, so the response carries no "calendarRanges"
				  // key.
				  responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			  }
			  requestHandler.writeResponse(responseBuilder.resolveStatusMsg(
					  requestHandler.getLocale()).getResponse());
			  return null;
		}

}
