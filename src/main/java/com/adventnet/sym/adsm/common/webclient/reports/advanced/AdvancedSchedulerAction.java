/*
 * Backs the advanced scheduled-reports screens: each public handler reads request parameters and
 * session attributes (login id, auth object), and most check the advanced-schedule action id
 * before writing a JSON response. Listing works in two steps: listSchedules and listSchHistory
 * send column headers and empty paging defaults, then listSchedulesRows and listSchHistoryRows
 * fetch the rows through SchedulerInputsUtil using the same column-view lookup. save turns the
 * timing form into a scheduler (create or update), stores its details and answers with a status
 * message. getNewAdvScheduledReportDetails and getAdvScheduledReportDetails build the create and
 * edit forms, both drawing the report catalogue from getAvailableReports. Most failures are caught
 * and printed, leaving the response body empty, while save still writes a status after an
 * exception.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerLicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logger is the only instance field, so the shared object from getInstance carries no
 * per-request state between concurrent calls; every handler works only from its own request,
 * session and persistence lookups.
 */
public class AdvancedSchedulerAction extends DispatchAction {

	/**
	 * Declared volatile so a thread that skips the synchronized block in getInstance sees a fully
	 * constructed object and never a half-built one.
	 */
	private static volatile AdvancedSchedulerAction instance = null;
	
	/**
	 * Lazily builds one shared instance with double-checked locking, so callers outside the
	 * request dispatch can reuse the handlers without creating new objects.
	 */
	public static AdvancedSchedulerAction getInstance()
	{
		if (instance == null) {   
			// if not then lock
		    // another thread which has NOT
		   // passed the first if/(instance variable is null) 
		  // gets BLOCKED at the following line until
		 // the first thread (the one owning the lock)
		// exits the synchronization section
			synchronized (AdvancedSchedulerAction.class) {   
				// again check:
				if (instance == null) {
					instance = new AdvancedSchedulerAction();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Written to only by save, which logs duplicate checks, new and updated scheduler ids and
	 * failures.
	 */
	private Logger logger = Logger.getLogger(AdvancedSchedulerAction.class.getName());

	/**
	 * Sends the input components a report needs when scheduling it. The session auth object is
	 * passed on so the filled inputs can depend on the user, and the reportId parameter must parse
	 * as an integer or the exception is printed and nothing is written.
	 */
	public void getReportInputs(HttpServletRequest request,HttpServletResponse response)
	{
		try 
		{
			JSONObject reportInputs = new JSONObject();
			HttpSession session = request.getSession();
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			// fillSchAdvancedReportInputs fills reportInputs in place and returns the outer
			// response object; the loop below reads "inputComponents" from the filled object, so
			// this call must come first.
			JSONObject responseObj = ReportInputUtil.fillSchAdvancedReportInputs(reportId, reportInputs, authObject);
			JSONArray compArray = reportInputs.getJSONArray("inputComponents");
			for(int i=0;i<compArray.length();i++)
			{
				JSONObject compbj = compArray.getJSONObject(i);
				String component = compbj.getString("name");
				// Only the csv-report-input component is retitled; the match ignores case, and
				// every other component keeps the title it came with.
				if(component.equalsIgnoreCase("csv-report-input"))
				{
					compbj.getJSONObject("data").put("TITLE", "admp.workflow.robo_requester.add_robo_requester.location_csv");
				}
				// Every component, csv or not, gets the advanced-schedule action id in its data,
				// so later requests from that component carry this action id.
				compbj.getJSONObject("data").put("actionId", DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID);
			}
			responseObj.put("reportInputs", reportInputs);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			
		} 
		catch (Exception e) 
		{
			// The exception is only printed; no JSON is written, so the client gets an empty body
			// instead of an error object.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored column-view-configuration data for one report, after the
	 * advanced-schedule authorization check. The data id requested is echoed back as
	 * cvcDataModelId so the client can tell which model it received.
	 */
	public void getCVCDataModel(HttpServletRequest request,HttpServletResponse response)
	{
		try 
		{
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID))
			{
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// All three parameters must be present and numeric; a missing or malformed one throws,
			// which is printed and leaves the response empty.
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Long cvcId = Long.parseLong(request.getParameter("cvcId"));
			Long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
			JSONObject jsonObject = CVCDataUtil.getCVCData(cvcDataId, reportId, cvcId);
			jsonObject.put("cvcDataModelId", cvcDataId);
			response.setContentType("application/json");
			response.getWriter().write(jsonObject.toString());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the header part of the schedules page: the tab list, and for the advanced tab the
	 * column layout, paging defaults and mail server. The rows themselves come later from
	 * listSchedulesRows, which is why resultList is empty and totalCount is 0 here.
	 */
	public void listSchedules(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID))
			{
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
			}
			else
			{
				// The three arrays are parallel by index: tab j has id tabIds[j], label
				// tabNames[j] and gating action id actionIds[j].
				String[] tabIds = {"Schedule","Advschedule"};
				String[] tabNames = {rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.standard_scheduled_reports"),rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.advanced_scheduled_reports")};
				Long[] actionIds = {31512L,DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID};
				JSONArray tablist = new JSONArray();
				for(int j=0;j<tabIds.length;j++)
				{
					JSONObject tab = new JSONObject();
					String tabId = tabIds[j];
					tab.put("tabId", tabId);
					tab.put("tabName", tabNames[j]);
					// Only the advanced tab is gated; the standard tab is always added. When the
					// user lacks the advanced action the continue drops that tab and none of the
					// column, paging or mail keys are written.
					if(tabId.equalsIgnoreCase("Advschedule"))
					{
						if(!ClientAuthorizationUtil.isAuthorized(request, actionIds[j]))
						{
							continue;
						}
						responseObj.put("isAdvScheduleAuthorized",true);
						responseObj.put("resultList", new JSONArray());
						// A user without a saved column view falls back to the default view, and
						// listSchedulesRows resolves the view the same way so headers and row
						// cells stay aligned.
						Long cvId = ColumnConfiguration.getCVId("VIEWADVSCHEDULER",loginId);
						if (cvId == null) 
						{
							cvId = ColumnConfiguration.getDefaultCvId("VIEWADVSCHEDULER");
						}
						ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
						JSONArray cols = new JSONArray();
						JSONObject col = new JSONObject();
						col.put("columnName", "actions");
						col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
						col.put("colWidth", "11%");
						cols.put(col);
						// The actions column takes a fixed 11% and the rest of the 89% is split
						// evenly over the name column, each view column and the run-now column.
						// With 4 view columns, 89/(2+4) = 14 in integer division, so each gets
						// "14%".
						int remainingColWidth = (89)/(2+viewColumnList.size());
						String remColWidth =""+remainingColWidth+"%";
						col = new JSONObject();
						col.put("columnName", "SCHEDULER_NAME");
						col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduler_name"));
						col.put("colWidth", remColWidth);
						col.put("IS_SORT", true);
						cols.put(col);
						for(int i=0;i<viewColumnList.size();i++)
						{
							HashMap columnProp = (HashMap) viewColumnList.get(i);
							col = new JSONObject();
							String columnName = (String) columnProp.get("COLUMN_NAME");
							col.put("columnName", columnName);
							col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
							col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
							col.put("colWidth", remColWidth);
							// The DOMAIN_NAME column links to a list view with a "more" link,
							// since one schedule can cover several domains in that cell.
							if(columnName.equals("DOMAIN_NAME"))
							{
								col.put("linkResultView", "listView");
								col.put("isMoreLink", true);
							}
							cols.put(col);
						}
						col = new JSONObject();
						col.put("columnName", "runNow");
						col.put("columnDispName", rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
						col.put("colWidth", remColWidth);
						col.put("isRunNow",rb.getString("admp.reports.schedule_reports.scheduler.run_now"));
						cols.put(col);
						responseObj.put("cols", cols);
						JSONObject jsonObj = new JSONObject();
						// Paging starts at row 1 and ends at the user's default range for the
						// ScheduleReports module; isNavigate false keeps navigation off until rows
						// arrive.
						ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
						Integer range = NavigateRangeUtil.getDefaultRange("ScheduleReports", loginId);
						jsonObj.put("startIndex", 1);
						jsonObj.put("toIndex", range);
						jsonObj.put("rangeList", new JSONArray(rangeList));
						jsonObj.put("range", range);
						jsonObj.put("isMiniNav", false);
						jsonObj.put("totalCount", 0);
						jsonObj.put("isNavigate", false);
						responseObj.put("pageNavigateData", jsonObj);
						// The initial sort is on CREATED_TIME with sortingOrder false, and the
						// client sends these back in the params of the row request.
						responseObj.put("sortCol", "CREATED_TIME");
						responseObj.put("sortingOrder", false);
						// The configured mail server is sent so the page can tell whether mail
						// delivery of reports is set up.
						Properties prop = MailServerUtil.getMailProps();
						String mailserver = (String) prop.get("MAIL_SERVER");
						responseObj.put("mailserver", mailserver);
					}
					tablist.put(tab);
				}
				responseObj.put("tablist",tablist);
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(responseObj.toString());
				writer.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the schedule rows for the advanced tab. The client must send a "params" JSON string
	 * (paging and sorting state); missing or malformed JSON throws and is printed with no response
	 * body.
	 */
	public void listSchedulesRows(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID))
			{
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Resolves the column view exactly as listSchedules does; if the two differed, row
			// cells would not line up with the headers sent earlier.
			Long cvId = ColumnConfiguration.getCVId("VIEWADVSCHEDULER",loginId);
			if (cvId == null) 
			{
				cvId = ColumnConfiguration.getDefaultCvId("VIEWADVSCHEDULER");
			}
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			JSONObject responseObj = SchedulerInputsUtil.getAdvSchedulerList(request,reqParams,viewColumnList,loginId,rb);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the header part of the schedule history page: columns, empty result list and paging
	 * defaults, with rows fetched later by listSchHistoryRows.
	 */
	public void listSchHistory(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			JSONObject responseObj = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID))
			{
				responseObj.put("isAuthorized",false);
				ClientUtil.writeJSONResponse(response, responseObj);
			}
			else
			{
				responseObj.put("resultList", new JSONArray());
				Long cvId = ColumnConfiguration.getCVId("ADVSCHEDULERHISTORY",loginId);
				if (cvId == null) 
				{
					// Users without a saved history view fall back to the fixed view id 32;
					// listSchHistoryRows uses the same fallback so both requests read one layout.
					cvId= 32l;
				}
				ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
				// colWidth here is the number of header columns, not a percentage; with 5 columns
				// every column gets colWidth 5.
				int colWidth = viewColumnList.size();
				JSONArray cols = new JSONArray();
				for(int i=0;i<viewColumnList.size();i++)
				{
					HashMap columnProp = (HashMap) viewColumnList.get(i);
					JSONObject col = new JSONObject();
					String columnName = (String) columnProp.get("COLUMN_NAME");
					col.put("columnName", columnName);
					col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
					col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
					col.put("colWidth", colWidth);
					// REPORT_DETAILS cells carry file details, so they are flagged to skip
					// escaping and to be shown as file details.
					if(columnName.equals("REPORT_DETAILS"))
					{
						col.put("EXCLUDE_ESCAPE_HANDLE", true);
						col.put("FILE_DETAILS", true);
					}
					cols.put(col);
				}
				responseObj.put("cols", cols);
				JSONObject jsonObj = new JSONObject();
				ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("ScheduleReports");
				Integer range = NavigateRangeUtil.getDefaultRange("ScheduleReports", loginId);
				jsonObj.put("startIndex", 1);
				jsonObj.put("toIndex", range);
				jsonObj.put("rangeList", new JSONArray(rangeList));
				jsonObj.put("range", range);
				jsonObj.put("isMiniNav", false);
				jsonObj.put("totalCount", 0);
				jsonObj.put("isNavigate", false);
				responseObj.put("pageNavigateData", jsonObj);
				// History starts sorted on SCHEDULE_START_TIME with sortingOrder false.
				responseObj.put("sortCol", "SCHEDULE_START_TIME");
				responseObj.put("sortingOrder", false);
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(responseObj.toString());
				writer.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns history rows for the "params" JSON sent by the client, resolving the column view
	 * with the same fallback id as listSchHistory.
	 */
	public void listSchHistoryRows(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID))
			{
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long cvId = ColumnConfiguration.getCVId("ADVSCHEDULERHISTORY",loginId);
			if (cvId == null) 
			{
				cvId = 32l;
			}
			ArrayList viewColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
			// Besides the header columns, the full column list of the view is passed so the row
			// builder can read columns that are not displayed.
			ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			JSONObject responseObj = SchedulerInputsUtil.getAdvSchedulerHistoryList(reqParams, viewColumnList, totalColumnList,loginId,rb);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates (action "1") or updates (action "2") an advanced scheduler from the schedulerData
	 * and TimeFrequencyData JSON parameters, then stores its details. status and statusMessage
	 * start as a create success and are overwritten on each failure path; whatever they hold at
	 * the end is written as messageType and message.
	 */
	public void save(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject jsonObj = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String statusMessage = rb.getString("client.reports.SchedulerAction.successfully_created_the_scheduler");
        String status = "success";
        try 
        {
			// Without the advanced-schedule action none of the work below runs, and only the
			// access-denied status is sent.
			if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID)) 
			{
				status = "error";
                statusMessage = rb.getString("client.DomainAction.access_is_denied");	
			}
			else
			{
				HttpSession session = request.getSession();
				Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				// Stays 0 unless the create branch returns a new id or the update branch reads
				// schedulerId from the posted JSON.
				Long scheduleId = 0L;
	    		boolean duplicate = false;
	    		boolean isUpdate = false;
	    		JSONObject schedulerDataJsonObject = new JSONObject(request.getParameter("schedulerData"));
	    		String action = request.getParameter("action");
	    		String schedulerName = schedulerDataJsonObject.getString("schedulerName");
	    		Long reportId = Long.valueOf(schedulerDataJsonObject.get("reportId").toString());
	    		// The license flag is a string; it is compared case-insensitively with "true" to
	    		// allow work and with "false" for the final license error.
	    		String isLicensed = LicenseMgr.getInstance().getLicenseProperty("Scheduler", "Scheduler");
	            JSONObject durationJson = new JSONObject(request.getParameter("TimeFrequencyData"));
	            JSONObject time = new JSONObject();
	            JSONArray timeArray = new JSONArray();
	            int day = 0;
	            int date = 0;
	            // dailysel1 and dailysel2 are read for every schedule type; for hourly schedules
	            // dailysel1 holds the repeat interval in hours, not a clock hour.
	            int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
	    		int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
	    		int repInterval=1;
	    		Hashtable customProp = new Hashtable();
	    		String scheduleType = durationJson.getString("repSchedule");
	    		// time maps a resource key naming the schedule type to an array of its values,
	    		// e.g. daily at 9:30 gives {"client.reports.SchedulerAction.daily": [9, 30]}; its
	    		// text is stored later by addSchedulerDetails.
	    		if (scheduleType.equalsIgnoreCase("daily")) 
	            {
	                timeArray.put(hours);
	                timeArray.put(minutes);
	                time.put("client.reports.SchedulerAction.daily", timeArray);
	            }
	            else if (scheduleType.equalsIgnoreCase("weekly")) 
	            {
	                // Index 0 is empty so that weeklysel1 values 1 to 7 map to Sunday to Saturday;
	                // weeklysel1 = 2 stores the Monday key. A value outside 0 to 7 throws and the
	                // outer catch reports it.
	                String[] weekDays = {"", "admp.common.days.sunday","admp.common.days.monday", "admp.common.days.tuesday", "admp.common.days.wednesday", "admp.common.days.thursday", "admp.common.days.friday", "admp.common.days.saturday"};
	                day = Integer.parseInt(durationJson.get("weeklysel1").toString());
	                timeArray.put(weekDays[day]);
	                timeArray.put(hours);
	                timeArray.put(minutes);
	                time.put("client.reports.SchedulerAction.weekly_on", timeArray);
	            } 
	            else if (scheduleType.equalsIgnoreCase("monthly")) 
	            {
	                date = Integer.parseInt(durationJson.get("monthsel1").toString());
	                timeArray.put(date);
	                timeArray.put(hours);
	                timeArray.put(minutes);
	                time.put("client.reports.SchedulerAction.monthly_on", timeArray);
	            } 
	            else if (scheduleType.equalsIgnoreCase("hourly"))
	            {
	            	timeArray.put(hours);
	                time.put("client.reports.SchedulerAction.for_each", timeArray);
	            }
	            else if(scheduleType.equalsIgnoreCase("custom"))
	            {
	            	// Custom schedules collect their settings in customProp, which is passed to
	            	// createScheduler or updateScheduler. Optional fields fall back to repdays,
	            	// interval 1, "date" mode, day of month 1, week 1 and day of week 1 when
	            	// absent.
	            	String startingDate = durationJson.get("startDate").toString();
	                String freqType = durationJson.get("frequency").toString();	                
	                String repType = "repdays";
	                if(durationJson.has("repeatType"))
	                {
	                	repType = durationJson.getString("repeatType");	                	
	                }
	                // A frequency of "repnone" overrides any posted repeatType, so a one-time
	                // custom schedule is saved as repnone.
	                if(freqType.equals("repnone"))
	                {
	                	repType = freqType;
	                }
	                if(durationJson.has("repeatInterval"))
	                {
	                	repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
	                }
	                String monthdaydate = "date";
	                if(durationJson.has("monthdaydate"))
	                {
	                	monthdaydate = durationJson.get("monthdaydate").toString();
	                }
	                int monthsel2 = 1;
	                if(durationJson.has("monthsel2"))
	                {
	                	monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
	                }
	                int weekofmonth = 1;
	                if(durationJson.has("weekofmonth"))
	                {
	                	weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
	                }
	                int weeklysel2 = 1;
	                if(durationJson.has("weeklysel2"))
	                {
	                	weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
	                }
	                // "date" mode stores a fixed day of the month; "day" mode stores a week of
	                // month plus a day of week, e.g. week 2 and day 3. Any other value stores
	                // neither.
	                if(monthdaydate.equalsIgnoreCase("date"))
	                {
	                	customProp.put("dayofmonth",monthsel2);
	                }
	                else if(monthdaydate.equalsIgnoreCase("day"))
	                {
	                	customProp.put("weekofmonth",weekofmonth);
	                	customProp.put("dayofweek",weeklysel2);
	                }
	                String selectedDayValues = "";
	                String selectedMonthValues = "";
	                if(durationJson.has("selectedDayValues"))
	                {
	                	selectedDayValues = durationJson.get("selectedDayValues").toString();
	                }
	                if(durationJson.has("selectedMonthValues"))
	                {
	                	selectedMonthValues = durationJson.get("selectedMonthValues").toString();
	                }
	                customProp.put("monthdaydate",monthdaydate);
	                customProp.put("repType",repType);
	                customProp.put("skipFrequency",repInterval);
	                customProp.put("selectedDays",selectedDayValues);
	                customProp.put("selectedMonths",selectedMonthValues);
	                customProp.put("startingDate",startingDate);
	                // For custom schedules the display object is rebuilt by SchedulerInputsHandler
	                // from every custom field, replacing the empty object set earlier.
	                time = SchedulerInputsHandler.getTimeString(repType,repInterval,startingDate, hours, minutes, selectedDayValues,monthdaydate,monthsel2,weekofmonth,weeklysel2, selectedMonthValues, rb);
	            }
	    		// Reports in the O365 scheduled-report list are rejected: status becomes error,
	    		// and the message depends on whether the user holds the OMP report action. The
	    		// create and update branches both exclude this case.
	    		Boolean isO365Schedule = Arrays.asList(SchedulerInputsUtil.O365_SCH_REPORT_ID).contains(reportId);
	            if(isO365Schedule){
                	status="error";
                    if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.OMP_REPORT_ACTION_ID)){
                    	statusMessage = rb.getString("admp.reports.sche_reports.statmsg.error_migrated");
                    }else{
                    	statusMessage = rb.getString("admp.reports.sche_reports.statmsg.error_o365_migrated");
                    }
	            }
	    		// Creation needs the license flag to be "true"; when it is not, this branch is
	    		// skipped and the license check at the end sets the error.
	    		if(action.equalsIgnoreCase("1") && isLicensed.equalsIgnoreCase("true") && !isO365Schedule)
	    		{
	    			try {
	    				// The scheduler restriction check runs before the duplicate-name check and
	    				// signals a breach by throwing; the catch below then reports the error.
	    				SchedulerLicenseUtil.checkSchedulerRestriction("Scheduler", rb);
		    			duplicate = SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName);
			            logger.log(Level.FINE,"Duplicate check for schedulename "+schedulerName+" bnool "+duplicate); 
			            if(!duplicate)
			            {
				            // The audit entry reads the scheduler name back by the new id rather
				            // than reusing the posted name.
				            scheduleId = SchedulerHandler.createScheduler(schedulerName, scheduleType, hours, minutes, day, date, "AdvancedScheduleReports", customProp);
				            logger.log(Level.FINE," New scheduler id "+scheduleId); 
				            AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID, SchedulerUtil.getSchedulerName(scheduleId),
				                                AdminAuditConstants.ACTION_CREATED, loginId, scheduleId,new HashMap<>());
			            }
			            else
			            {
			            	statusMessage = rb.getString("admp.reports.scheduled_reports.error_occured_creating_check_scheduler_with_same_name");
				            status="error";
			            }
	    			} catch (Exception e) {
	    				logger.log(Level.INFO,"Exception occurs while adding new Advanced scheduler"+e.getMessage());
		    			e.printStackTrace();
		    			status="error";
	    				// The exception message is looked up as a resource-bundle key to form the
	    				// user message.
	    				statusMessage = rb.getString(e.getMessage());
	    			}
	    			
	    		}
	    		else if(action.equalsIgnoreCase("2") && !isO365Schedule)
	    		{
	    			// The update path takes the scheduler id from the posted JSON and checks that
	    			// this login may act on that scheduler.
	    			scheduleId = schedulerDataJsonObject.getLong("schedulerId");
	    			if(!scheduleId.equals(-1))
			        {
			        	if(!SchedulerUtil.isSchedulerAuthorized(scheduleId,loginId, true, true,null))
			        	{
							// An unauthorized update answers only isAuthorized false and returns,
							// so the status message at the end is not written.
							response.setContentType("application/json");
		    				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
		    				return;
			        	}
			        }
	    			String currentScheduleName = SchedulerUtil.getSchedulerName(scheduleId);
	    			// Keeping the current name (ignoring case) skips the duplicate check; renaming
	    			// checks the new name, so an update cannot collide with another scheduler's
	    			// name.
	    			if(currentScheduleName.equalsIgnoreCase(schedulerName)) 
			        {
			            duplicate = false;
			        }
			        else
			        {
			        	duplicate  = SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName);
			        }
	    			logger.log(Level.FINE,"Going to update the existing scheduler "+scheduleId+" :L "+duplicate);
	    			if(!duplicate)
	    			{
	    				// updateScheduler reports success as a boolean; isUpdate is set either
	    				// way, so addSchedulerDetails treats this as an update of an existing
	    				// scheduler.
	    				boolean Status = SchedulerHandler.updateScheduler(scheduleId, schedulerName, scheduleType, hours, minutes, day, date, customProp);
	    				isUpdate = true;
	    				if(Status)
	    				{
	    					statusMessage = rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler");
	    					AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID, SchedulerUtil.getSchedulerName(scheduleId),
	    									AdminAuditConstants.ACTION_MODIFIED, loginId, scheduleId,new HashMap<>());
	    				}
	    				else
	    				{
	    					status = "error";
	    					statusMessage = "Error occurred while updating the scheduler";
	    				}
	    			}
	    			else
	    			{
	    				statusMessage = rb.getString("admp.reports.scheduled_reports.error_occured_creating_check_scheduler_with_same_name");
	    				status="error";
	    			}
	    		}
	    		System.out.println("Status "+status+" statusmessagvb "+statusMessage);
	    		// Details (reports, formats, recipients and the time description from
	    		// time.toString()) are stored only when no earlier step set an error and the
	    		// license is "true".
	    		if(!(status.equals("error")) && isLicensed.equalsIgnoreCase("true")) 
				{
					SchedulerInputsUtil.addSchedulerDetails(scheduleId, loginId,request, isUpdate, time.toString());
				}
				else
				{
					logger.log(Level.INFO,"Status is false "+status);
				}
	    		// An explicit "false" license overrides any earlier status, so an unlicensed user
	    		// always receives the license error.
	    		if(isLicensed.equalsIgnoreCase("false")){
	    			status = "error";
	    			statusMessage = rb.getString("admp.reports.sche_reports.common.license_error");
	    		}
			}
		}
        catch(Exception e)
        {
        	// Any exception not caught above, including JSON parsing or number format errors, ends
        	// as an error whose message is the raw exception text.
        	e.printStackTrace();
        	status = "error";
        	statusMessage = e.getMessage();
        }
		// The status object is written on every path except the unauthorized-update return.
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		jsonObj.put("messageType", status);
        jsonObj.put("message", statusMessage);
        writer.print(jsonObj.toString());
	}
	/**
	 * Passes 0 and 0L as the current report and data ids, so every report takes its data id from
	 * AdvancedReportsUtil unless a report's id is 0.
	 */
	private JSONArray getAvailableReports(HttpServletRequest request) throws Exception{
		return getAvailableReports(request,0,0L);
	}
	/**
	 * Builds the catalogue of schedulable reports the user may open, grouped as application, then
	 * sub-category, then reports. A first query finds the schedule-capable reports and their
	 * sub-categories; a second fetches those sub-categories and reports in priority order for
	 * output. currentSchedulerReportId and currentCvcDataId let an edit form keep the scheduler's
	 * saved data id for its own report.
	 */
	private JSONArray getAvailableReports(HttpServletRequest request, Integer currentSchedulerReportId, Long currentCvcDataId) throws Exception
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// Reads the reports that have IS_SCHEDULE_SUPPORT true, joined to their report rows,
		// through the cached persistence, sorted by IAM_APP_ID.
		SelectQuery selQ = new SelectQueryImpl(Table.getTable("ADMPReportsCVC"));
		selQ.addJoin(new Join("ADMPReportsCVC", "ADSMReports", new String[] { "REPORT_ID" }, new String[] { "REPORT_ID" }, Join.INNER_JOIN));
		selQ.addSelectColumn(Column.getColumn(null, "*"));
		selQ.addSortColumn(new SortColumn("ADMPReportsCVC","IAM_APP_ID",true));
		Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVC", "IS_SCHEDULE_SUPPORT"), "true", QueryConstants.EQUAL);
		selQ.setCriteria(crit);
		DataObject dataObj = CommonUtil.getCachedPersistence().get(selQ);
		
		Iterator itr;
		Hashtable<Integer,ArrayList<Long>> iamAppIdVsSubCategoryIds = new Hashtable<Integer,ArrayList<Long>>(); 
		ArrayList<Integer> supportedReportIds = new ArrayList<Integer>();
		ArrayList<Integer> iamAppIds = new ArrayList<Integer>();
		for(itr = dataObj.getRows("ADMPReportsCVC");itr.hasNext();)
		{
			Row row = (Row) itr.next();
			Integer reportId = (Integer) row.get("REPORT_ID");
			// The report id itself is checked as an action id, so only reports the user may open
			// enter the catalogue.
			if(ClientAuthorizationUtil.isAuthorized(request, reportId))
			{
				Integer iamAppId = (Integer) row.get("IAM_APP_ID");
				// The Hashtable keeps no order, so iamAppIds records each application the first
				// time it is seen; with the sort above, categories come out in IAM_APP_ID order.
				if(iamAppIdVsSubCategoryIds.get(iamAppId)==null)
				{
					iamAppIdVsSubCategoryIds.put(iamAppId,new ArrayList<Long>());
					iamAppIds.add(iamAppId);
				}
				ArrayList subCategoryIds = iamAppIdVsSubCategoryIds.get(iamAppId);
				Row reportRow = dataObj.getRow("ADSMReports", new Criteria(Column.getColumn("ADSMReports","REPORT_ID"),reportId,QueryConstants.EQUAL));
				Long subCategoryId = (Long) reportRow.get("SUB_CATEGORY_ID");
				if(!subCategoryIds.contains(subCategoryId))
				{
					subCategoryIds.add(subCategoryId);
				}
				supportedReportIds.add(reportId);
			}	
		}
		// Loads the kept sub-categories and reports together, sorted by sub-category priority and
		// then report priority, so the lists below follow that order.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSubCategory"));
		query.addJoin(new Join("ADSMSubCategory","ADSMReports", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, Join.INNER_JOIN));
		query.addSortColumn(new SortColumn("ADSMSubCategory","PRIORITY",true));
		query.addSortColumn(new SortColumn("ADSMReports","PRIORITY",true));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Integer[] supportedReports =new Integer[supportedReportIds.size()];
		supportedReportIds.toArray(supportedReports);
		// Restricting to the authorized report ids means the per-sub-category report lists below
		// hold only reports that passed the check.
		query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), supportedReports, QueryConstants.IN));
		DataObject reportObj = CommonUtil.getPersistence().get(query);
		JSONArray reportCategoryList = new JSONArray();
		for(int i=0;i<iamAppIds.size();i++)
		{
			Integer iamAppId = iamAppIds.get(i);
			JSONObject repCategory = new JSONObject();
			// The category label is the resource key "admp.common.text.iamapp_report_" followed by
			// the application id.
			repCategory.put("label",rb.getString("admp.common.text.iamapp_report_" + iamAppId));
			repCategory.put("value",iamAppId);
			JSONArray subCategoryList = new JSONArray();
			ArrayList<Long> subCategoryIds = iamAppIdVsSubCategoryIds.get(iamAppId);
			Long[] subCategories = new Long[subCategoryIds.size()];
			subCategoryIds.toArray(subCategories);
			for (itr = reportObj.getRows("ADSMSubCategory", new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), subCategories, QueryConstants.IN)); itr.hasNext();) {
				Row catRow = (Row) itr.next();
				Long subCategoryId = (Long) catRow.get("SUB_CATEGORY_ID");
				JSONObject subCategory = new JSONObject();
				subCategory.put("subCategoryId", subCategoryId);
				subCategory.put("subCategoryName", rb.getString((String)catRow.get("SUB_CATEGORY_NAME")));
				JSONArray repList = new JSONArray();
				// Reports are taken from the second query by sub-category; the CVC row from the
				// first query supplies each report's CVC id.
				for(Iterator it1= reportObj.getRows("ADSMReports",new Criteria(Column.getColumn("ADSMReports","SUB_CATEGORY_ID"),subCategoryId,QueryConstants.EQUAL));it1.hasNext();)
				{
					Row reportRow = (Row) it1.next();
					Integer reportId = (Integer) reportRow.get("REPORT_ID");
					Row row = dataObj.getRow("ADMPReportsCVC",new Criteria(Column.getColumn("ADMPReportsCVC","REPORT_ID"),reportId,QueryConstants.EQUAL));
					JSONObject details = new JSONObject();
					Long cvcId = (Long) row.get("CVC_ID");
					Long cvcDataId = AdvancedReportsUtil.getCVCDataId(reportId, loginId,session.getId());
					details.put("reportName",rb.getString((String)reportRow.get("REPORT_NAME")));						
					details.put("reportId",reportId);
					details.put("cvcId",cvcId);
					details.put("actionId",(Long)reportRow.get("ACTION_ID"));
					// For the report the scheduler already uses, the saved data id is sent instead
					// of a per-session one, so editing keeps its stored configuration; the key is
					// "cvcDataUd" as the client reads it.
					if(reportId.equals(currentSchedulerReportId)){
						details.put("cvcDataUd",currentCvcDataId);
					}
					else{
						details.put("cvcDataUd",cvcDataId);
					}
					repList.put(details);
				}
				subCategory.put("repList",repList);
				subCategoryList.put(subCategory);
			}
			repCategory.put("subCategoryList",subCategoryList);
			reportCategoryList.put(repCategory);
		}
		// Users with custom-report management get one more category, appended last, holding their
		// schedulable custom reports.
		if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID))
		{
			reportCategoryList.put(CustomReportHandler.getSupportedReportsForSchedule(loginId,rb));
		}
		return reportCategoryList;
	}

	/**
	 * Builds the empty create form: report catalogue, export formats, storage location,
	 * schedule-type options with hourly defaults, a start time a few minutes ahead and default
	 * export settings.
	 */
	public void getNewAdvScheduledReportDetails(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			JSONObject jsonObj = new JSONObject();
        	if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID))
    		{
    			jsonObj.put("isAuthorized", false);
    			ClientUtil.writeJSONResponse(response, jsonObj);
    			return;
    		}
			AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(request);
			request.getSession();
			// Called without current ids, since a new scheduler has no saved report or data id.
			jsonObj.put("reportCategoryList", getAvailableReports(request));
			JSONArray formatList = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{"PDF","HTML","XLSX","CSV"}));
			JSONArray formatListDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{rb.getString("admp.common.export_type.pdf"),rb.getString("admp.common.export_type.html"),rb.getString("admp.common.export_type.xlsx"),rb.getString("admp.common.export_type.csv")}));
			// XLS is added only when the product setting allows it, after the other four formats.
			if(CommonUtil.isIncludeXLSExportOption())
			{
				formatList.put("XLS");
				formatListDisp.put("admp.common.export_type.xls");
			}
			jsonObj.put("formatList",formatList);
			jsonObj.put("formatListDisp", formatListDisp);
			jsonObj.put("FILE_SERVER_PATH", EnvUtil.getDefaultSchedulerStorageLocation());
			JSONObject scheduleDurationObj = new JSONObject();
			jsonObj.put("scheduleDuration",scheduleDurationObj);
			JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")}));
			JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{"hourly","daily","weekly","monthly"}));
			JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")}));
			JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{"repdays","repweeks","repmonths","repyears","repminutes"}));
			scheduleDurationObj.put("schTypesDisp",schTypesDisp);
			scheduleDurationObj.put("schTypes",schTypes);
			scheduleDurationObj.put("cusSchTypesDisp",cusSchTypesDisp);
			scheduleDurationObj.put("cusSchTypes",cusSchTypes);
			// Starts as a plain hourly schedule with no custom repetition; the same keys are read
			// back by save from TimeFrequencyData.
			scheduleDurationObj.put("repSchedule","hourly");
			scheduleDurationObj.put("frequency","repnone");
			scheduleDurationObj.put("repeatType","repdays");
			scheduleDurationObj.put("selectedMonthValues","");
			scheduleDurationObj.put("selectedDayValues","");
			scheduleDurationObj.put("startDate","");
			scheduleDurationObj.put("isCustomSch",false);
			Calendar cal = Calendar.getInstance();
	        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
	        int currentMinute = cal.get(Calendar.MINUTE);
	        // Rounds the current time up to the next multiple of five minutes: 10:42 becomes 10:45
	        // and 10:45 becomes 10:50. From minute 55 on it moves to minute 0 of the next hour
	        // without wrapping the hour, so 23:57 gives hour 24.
	        if(currentMinute>=55)
	        {
	        	currentMinute = 0;
	        	currentHour++;
	        }
	        else
	        {
	        	currentMinute = currentMinute-(currentMinute%5)+5;
	        }
			scheduleDurationObj.put("dailysel1",currentHour);
			scheduleDurationObj.put("dailysel2",currentMinute);
			// Defaults for the report file: logo, serial numbers, hyphens, a file name of
			// %REPORTNAME% and export to separate files.
			JSONObject advancedSettings = new JSONObject();
			advancedSettings.put("showLogo", true);
			advancedSettings.put("showSerialNumber", true);
			advancedSettings.put("showHyphen", true);
			advancedSettings.put("reportName", "%REPORTNAME%");
			advancedSettings.put("exportViewType","admp.reports.advanced_members.export_to_separate_files");
			jsonObj.put("advancedSettings",advancedSettings);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}	
	
	/**
	 * Builds the edit form for one scheduler from its stored rows. It fills the same keys as the
	 * create form, then overwrites them with saved values so save can post them back unchanged.
	 */
	public void getAdvScheduledReportDetails(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			JSONObject jsonObj = new JSONObject();
        	if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.ADVANCE_SCHEDULE_REPORT_ACTION_ID))
    		{
    			jsonObj.put("isAuthorized", false);
    			ClientUtil.writeJSONResponse(response, jsonObj);
    			return;
    		}
			AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// Requires the edit permission on this scheduler for the login; otherwise only
			// isAuthorized false is sent.
			if(SchedulerUtil.isActionsAllowedForScheduler(Long.valueOf(request.getParameter("scheduleId")), loginId, "edit"))
			{
				Long schedulerId = Long.valueOf(request.getParameter("scheduleId"));
				ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
				// Periodic and Calendar are left-joined because a schedule has one or the other;
				// which table holds data decides the schedule type below.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
				sq.addJoin(new Join("Schedule","ADSMAdvancedScheduler",new String [] {"SCHEDULE_ID"},new String []{"SCHEDULE_ID"},Join.INNER_JOIN));
				sq.addJoin(new Join("Schedule","Periodic",new String [] {"SCHEDULE_ID"},new String []{"SCHEDULE_ID"},Join.LEFT_JOIN));
				sq.addJoin(new Join("Schedule","Calendar",new String [] {"SCHEDULE_ID"},new String []{"SCHEDULE_ID"},Join.LEFT_JOIN));
				sq.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler", "*"));
				sq.addSelectColumn(Column.getColumn("Periodic", "*"));
				sq.addSelectColumn(Column.getColumn("Calendar", "*"));
				Criteria crit =  new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),schedulerId,QueryConstants.EQUAL);
				sq.setCriteria(crit);
				DataObject dataObject = CommonUtil.getPersistence().get(sq);
				Row currentSchedulerRow = dataObject.getRow("ADSMAdvancedScheduler");
				boolean custom = (Boolean)currentSchedulerRow.get("CUSTOM_SCHEDULER");
				String timeStr = (String)currentSchedulerRow.get("TIME");
				// The stored TIME text is turned into display text for the custom-schedule
				// summary.
				timeStr = SchedulerInputsUtil.getTimeStringFromJson(timeStr, rb);
				Integer curSelectedReportId = (Integer)currentSchedulerRow.get("REPORT_ID");
				// Older or non-CVC schedulers may have no CVC_DATA_ID, so the value stays null and
				// is sent as such.
				Long currentCvcDataId = null;
				if(currentSchedulerRow.get("CVC_DATA_ID")!=null)
				{
					currentCvcDataId = (Long)currentSchedulerRow.get("CVC_DATA_ID");
				}
				jsonObj.put("curSelectedReportId",curSelectedReportId.intValue());
				jsonObj.put("schName",currentSchedulerRow.get("SCHEDULER_NAME"));
				jsonObj.put("schDesc",currentSchedulerRow.get("DESCRIPTION"));
				jsonObj.put("schId",schedulerId);
				jsonObj.put("schName",currentSchedulerRow.get("SCHEDULER_NAME"));
				jsonObj.put("MAIL_SUBJECT",currentSchedulerRow.get("MAIL_SUBJECT"));
				jsonObj.put("MAIL_CONTENT",currentSchedulerRow.get("MAIL_CONTENT"));
				jsonObj.put("selectedFormat",currentSchedulerRow.get("MAILING_FORMAT"));
				if(currentSchedulerRow.get("FILE_SERVER_PATH")!=null)
				{
					jsonObj.put("FILE_SERVER_PATH",currentSchedulerRow.get("FILE_SERVER_PATH"));
				}
				else
				{
					jsonObj.put("FILE_SERVER_PATH", "");
				}
				jsonObj.put("attachmentType",currentSchedulerRow.get("ATTACHMENT_TYPE"));
				jsonObj.put("isEnableAttachment",currentSchedulerRow.get("IS_ATTACHMENT"));
				jsonObj.put("isSendLink",currentSchedulerRow.get("IS_SEND_LINK"));
				jsonObj.put("OVERWRITE_FILES", (Boolean) currentSchedulerRow.get("OVERWRITE_FILES"));
				jsonObj.put("DONT_CREATE_EXTRA_FOLDER", (Boolean) currentSchedulerRow.get("DONT_CREATE_EXTRA_FOLDER"));
				jsonObj.put("isCustomSch",(Boolean)currentSchedulerRow.get("CUSTOM_SCHEDULER"));
				// The mail ids of the scheduler are read by its ADMP_SCHEDULE_ID and joined into
				// one string for the form.
				jsonObj.put("mailId",StrUtil.getString(AdvancedSchedulerUtil.getAdvancedSchedulerMailIds((Long)currentSchedulerRow.get("ADMP_SCHEDULE_ID"), false)));
				jsonObj.put("DISABLE_MAIL_NOTIFICATION", (Boolean) currentSchedulerRow.get("DISABLE_MAIL_NOTIFICATION"));
				JSONObject scheduleDurationObj = new JSONObject();
				jsonObj.put("scheduleDuration",scheduleDurationObj);
				JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")}));
				JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{"hourly","daily","weekly","monthly"}));
				JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")}));
				JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{"repdays","repweeks","repmonths","repyears","repminutes"}));
				scheduleDurationObj.put("schTypesDisp",schTypesDisp);
				scheduleDurationObj.put("schTypes",schTypes);
				scheduleDurationObj.put("cusSchTypesDisp",cusSchTypesDisp);
				scheduleDurationObj.put("cusSchTypes",cusSchTypes);
				// These defaults match the create form; the schedule-type branches below replace
				// the ones that apply to the saved schedule.
				scheduleDurationObj.put("repSchedule","hourly");
				scheduleDurationObj.put("frequency","repnone");
				scheduleDurationObj.put("repeatType","repdays");
				scheduleDurationObj.put("selectedMonthValues","");
				scheduleDurationObj.put("selectedDayValues","");
				scheduleDurationObj.put("startDate","");
				scheduleDurationObj.put("isCustomSch",custom);
				scheduleDurationObj.put("cusDetailsTxt",timeStr);
				// Export settings are stored per scheduler and report, so the mapping row is
				// looked up by both ids.
				Criteria criteria = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), schedulerId, QueryConstants.EQUAL);
				criteria = criteria.and( new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), currentSchedulerRow.get("REPORT_ID"), QueryConstants.EQUAL) );
				DataObject schdataObj = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", criteria);
				JSONObject advancedSettings = new JSONObject();
				// With no saved mapping the create-form defaults are used; only report 40 also
				// gets the separate-files export view.
				if(schdataObj.isEmpty())
				{
					advancedSettings.put("showLogo", true);
					advancedSettings.put("showSerialNumber", true);
					advancedSettings.put("showHyphen", true);
					advancedSettings.put("reportName", "%REPORTNAME%");
					if(curSelectedReportId == 40)
					{
						advancedSettings.put("exportViewType",ReportsUtil.getExportDataViewDescription("SEPARATE_FILES"));
					}
				}
				else
				{
					Row schExpRow = schdataObj.getRow("ADSMScheduleReportsMapping");
					advancedSettings.put("showLogo", schExpRow.get("SHOW_LOGO"));
					advancedSettings.put("showSerialNumber", schExpRow.get("SHOW_SERIAL_NUMBER"));
					advancedSettings.put("showHyphen", schExpRow.get("SHOW_HYPHEN"));
					advancedSettings.put("reportName", schExpRow.get("REPORT_FILE_NAME"));
					if(schExpRow.get("EXPORT_DATA_VIEW")!=null)
					{
						advancedSettings.put("exportViewType",ReportsUtil.getExportDataViewDescription((String)schExpRow.get("EXPORT_DATA_VIEW")));
					}
				}
				jsonObj.put("advancedSettings",advancedSettings);
				// The rounded current time is a fallback; non-hourly schedules overwrite both
				// fields with the stored time, while plain hourly schedules overwrite only
				// dailysel1.
				Calendar cal = Calendar.getInstance();
				int currentHour = cal.get(Calendar.HOUR_OF_DAY);
				int currentMinute = cal.get(Calendar.MINUTE);
				if(currentMinute>=55)
				{
					currentMinute = 0;
					currentHour++;
				}
				else
				{
					currentMinute = currentMinute-(currentMinute%5)+5;
				}
				scheduleDurationObj.put("dailysel1",currentHour);
				scheduleDurationObj.put("dailysel2",currentMinute);
				// A schedule with a Periodic row is hourly; otherwise the Calendar row's
				// REPEAT_FREQUENCY (Daily, Weekly, Monthly, Yearly or None) names the type.
				String scheduleType = "hourly";
				if(!dataObject.containsTable("Periodic"))
				{
					Row r2 = dataObject.getFirstRow("Calendar");
					scheduleType = (String)r2.get("REPEAT_FREQUENCY");
				}
				ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType, schedulerId);
				// Only the first entry of the time details is used.
				Hashtable hash = (Hashtable)timeDetails.get(0);
				if(scheduleType.equalsIgnoreCase("hourly"))
				{
					String UNIT_OF_TIME = (String)hash.get("UNIT_OF_TIME");
					Long TIME_PERIOD = (Long)hash.get("TIME_PERIOD");
					// A custom hourly schedule is shown as a custom repeat every TIME_PERIOD
					// minutes with its own start date and time.
					if(custom)
					{
						scheduleDurationObj.put("repeatInterval",TIME_PERIOD.intValue());
						scheduleDurationObj.put("startDate",(String)hash.get("startDate"));
						scheduleDurationObj.put("dailysel1",(Integer)hash.get("hours"));
						scheduleDurationObj.put("dailysel2",(Integer)hash.get("minutes"));
						scheduleDurationObj.put("repeatType","repminutes");
						scheduleDurationObj.put("frequency","repeat");
						scheduleDurationObj.put("repSchedule","custom");
					}
					else
					{
						// A plain hourly schedule puts its period into dailysel1, the field save
						// reads as the interval for hourly schedules.
						scheduleDurationObj.put("dailysel1",TIME_PERIOD.intValue());
						scheduleDurationObj.put("repSchedule","hourly");
					}
				}
				else
				{
					Integer startDate = (Integer)hash.get("DATE_OF_MONTH");
					Integer startMonth = (Integer)hash.get("MONTH_OF_YEAR");
					Integer startYear = (Integer)hash.get("YEAR_OF_DECADE");
					Integer skipFrequency = (Integer)hash.get("SKIP_FREQUENCY");
					String executionTime = (String)hash.get("EXECUTION_TIME");
					// EXECUTION_TIME is split at the first and last colon, so "09:30:00" gives
					// hour 9 and minute 30.
					String hrs = executionTime.substring(0,executionTime.indexOf(':'));
					String mns = executionTime.substring(executionTime.indexOf(':')+1 ,executionTime.lastIndexOf(':'));
					Integer hours = Integer.parseInt(hrs);
					Integer minutes = Integer.parseInt(mns);
					scheduleDurationObj.put("dailysel1",hours);
					scheduleDurationObj.put("dailysel2",minutes);
					if(scheduleType.equalsIgnoreCase("Daily"))
					{
						if(custom)
						{	
							scheduleDurationObj.put("repeatType","repdays");
							scheduleDurationObj.put("frequency","repeat");
						}
						else
						{
							scheduleDurationObj.put("repSchedule","daily");
						}
					}
					else if(scheduleType.equalsIgnoreCase("Weekly"))
					{
						if(custom)
						{
							// Custom weekly schedules can run on several days, so the int array is
							// boxed into a JSON list of selected day values.
							int[] daysOfWeek = (int[])hash.get("DAYS_OF_WEEK");
							Integer[] seldayval = new Integer[daysOfWeek.length];
							for(int i=0;i<daysOfWeek.length;i++)
							{
								seldayval[i]=daysOfWeek[i];
							}
							JSONArray selDayVal = FcJSONUtility.listToJSONArray(Arrays.asList(seldayval));
							scheduleDurationObj.put("selectedDayValues",selDayVal);
							scheduleDurationObj.put("repeatType","repweeks");
							scheduleDurationObj.put("frequency","repeat");
						}
						else
						{
							// For DAY_OF_WEEK 1 to 7 this lookup returns the same number, which
							// save then uses as an index into its weekday keys.
							Integer[] days = new Integer[]{1,2,3,4,5,6,7};
							Integer DAY_OF_WEEK = (Integer)hash.get("DAY_OF_WEEK");
							scheduleDurationObj.put("weeklysel1",days[DAY_OF_WEEK-1]);
							scheduleDurationObj.put("repSchedule","weekly");
						}
					}
					else if(scheduleType.equalsIgnoreCase("Monthly"))
					{
						Integer DATE_OF_MONTH = (Integer)hash.get("DATE_OF_MONTH");
						if(custom)
						{
							startDate = 1;
							// DATE_OF_MONTH -1 selects the weekday form: week of month plus the
							// first stored day of week; any other value is the fixed day of the
							// month.
							if(DATE_OF_MONTH!=-1)
							{
								scheduleDurationObj.put("monthsel2",DATE_OF_MONTH);
								scheduleDurationObj.put("monthdaydate","date");
							}
							else
							{
								int[] daysOfWeek = (int[])hash.get("DAYS_OF_WEEK");
								Long weekOfMonth = (Long)hash.get("WEEK_OF_MONTH");
								scheduleDurationObj.put("weekofmonth",weekOfMonth.intValue());
								scheduleDurationObj.put("weeklysel2",daysOfWeek[0]);
								scheduleDurationObj.put("monthdaydate","day");
							}
							scheduleDurationObj.put("repeatType","repmonths");
							scheduleDurationObj.put("frequency","repeat");
						}
						else
						{
							scheduleDurationObj.put("monthsel1",DATE_OF_MONTH);
							scheduleDurationObj.put("repSchedule","monthly");
						}
					}
					else if(scheduleType.equalsIgnoreCase("Yearly"))
					{
						startMonth = 1;
						startDate = 1;
						int[] months = (int[])hash.get("MONTHS");
						Integer[] selmonthval = new Integer[months.length];
						for(int i=0;i<months.length;i++)
						{
							// Each stored month value is shifted up by one for the form, so 0
							// becomes 1.
							selmonthval[i] = months[i]+1;
						}
						JSONArray selMonthVal = FcJSONUtility.listToJSONArray(Arrays.asList(selmonthval));
						scheduleDurationObj.put("selectedMonthValues",selMonthVal);
						scheduleDurationObj.put("repeatType","repyears");
						scheduleDurationObj.put("frequency","repeat");
						Integer DATE_OF_MONTH = (Integer)hash.get("DATE_OF_MONTH");
						if(DATE_OF_MONTH!=-1)
						{
							scheduleDurationObj.put("monthsel2",DATE_OF_MONTH);
							scheduleDurationObj.put("monthdaydate","date");
						}
						else
						{
							int[] daysOfWeek = (int[])hash.get("DAYS_OF_WEEK");
							Long weekOfMonth = (Long)hash.get("WEEK_OF_MONTH");
							scheduleDurationObj.put("weekofmonth",weekOfMonth.intValue());
							scheduleDurationObj.put("weeklysel2",daysOfWeek[0]);
							scheduleDurationObj.put("monthdaydate","day");
						}
					}
					else if(scheduleType.equalsIgnoreCase("None"))
					{
						scheduleDurationObj.put("frequency","repnone");
					}
					// Every custom calendar schedule is shown as custom with its stored start date
					// and a repeat interval of the skip frequency plus one, so skip frequency 2
					// shows an interval of 3.
					if(custom)
					{
						scheduleDurationObj.put("repeatInterval",skipFrequency.intValue()+1);
						scheduleDurationObj.put("startDate",hash.get("START_DATE"));
						scheduleDurationObj.put("repSchedule","custom");
					}
				}
				// The report name is read from the report row and localized.
				jsonObj.put("curSelectedReportName",rb.getString(RVUtil.getReportColumnValue(curSelectedReportId,"REPORT_NAME")));
				DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPReportsCVC",new Criteria(Column.getColumn("ADMPReportsCVC","REPORT_ID"),curSelectedReportId,QueryConstants.EQUAL));
				// The CVC ids are sent only when the report has a CVC row; otherwise both keys are
				// left out.
				if(!dataObj.isEmpty())
				{
					Row row = dataObj.getFirstRow("ADMPReportsCVC");
					jsonObj.put("curSelectedReportCvcId", (Long)row.get("CVC_ID"));
					jsonObj.put("curSelectedReportCvcDataId",currentCvcDataId);
				}
				// The catalogue is built with this scheduler's report and data id so its own entry
				// keeps the stored data id.
				jsonObj.put("reportCategoryList", getAvailableReports(request,curSelectedReportId,currentCvcDataId));
				JSONArray formatList = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{"PDF","HTML","XLSX","CSV"}));
				JSONArray formatListDisp = FcJSONUtility.listToJSONArray(Arrays.asList(new String[]{rb.getString("admp.common.export_type.pdf"),rb.getString("admp.common.export_type.html"),rb.getString("admp.common.export_type.xlsx"),rb.getString("admp.common.export_type.csv")}));
				if(CommonUtil.isIncludeXLSExportOption())
				{
					formatList.put("XLS");
					formatListDisp.put("admp.common.export_type.xls");
				}
				jsonObj.put("formatList",formatList);
				jsonObj.put("formatListDisp", formatListDisp);
				ClientUtil.writeJSONResponse(response, jsonObj);
			}
			else
			{
				// Reached when the scheduler exists but this login may not edit it.
				jsonObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, jsonObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}	
}
