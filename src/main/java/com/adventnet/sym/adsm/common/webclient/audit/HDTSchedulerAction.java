/*
 * Serves the browser pages that list, create, edit, enable, disable, delete and save scheduled
 * audit reports for help desk technicians, replying to each request with a JSON object. Each
 * public request handler first checks the schedule-report permission and puts isAuthorized in the
 * reply. It fills the rest of the reply only when the user is allowed, and then writes the reply
 * through ClientUtil. The handlers load the request's resource bundle into the static field rb,
 * which getAuditReportSchDetails and setScheduleTimeDetails read later, so a handler must set it
 * before those helpers run. Saving builds the scheduler through SchedulerHandler and then writes
 * its ADSMAuditScheduler row, mail ids and technicians in addAuditSchedulerDetails; editing reads
 * those rows back and reverses the encodings used when saving.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.AuditSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action whose public methods taking a request and a response are the entry
 * points; the other public methods build parts of the replies and can also be called on the shared
 * instance.
 */
public class HDTSchedulerAction extends DispatchAction
{
	/**
	 * Bundle loaded by the most recent handler call; because it is static it is shared by all
	 * requests, and the helpers that localise labels read whatever bundle the last handler stored
	 * here.
	 */
	public static AdventNetResourceBundle rb = null;
	
	/**
	 * Lazily created shared instance; volatile so the double-checked locking in getInstance
	 * publishes a fully built object to other threads.
	 */
	private static volatile HDTSchedulerAction instance = null;
    /**
     * Creates the instance at most once: the outer null test avoids locking once it exists, and
     * the inner test stops a thread that waited on the lock from building a second one.
     */
    public static HDTSchedulerAction getInstance(){
        if(instance == null){
                synchronized(HDTSchedulerAction.class){
                        if(instance == null){
                                instance = new HDTSchedulerAction();
                }
            }
        }
        return instance;
    }
	
	/**
	 * Sends the empty first state of the scheduler list view: column definitions, paging defaults,
	 * demo and mail-settings flags, and whether the user may see every technician's audit data.
	 * The result list is empty here; rows arrive later from getAuditReportSchedulers.
	 */
	public void getTableLayoutDetails(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
		
		try {
			
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
			responseObj.put("isAuthorized", isAuthorized);
			if(isAuthorized) {
				
				// The bundle must be stored before getScheduleAuditColumns and the technician name
				// lookup below use it.
				rb = ResourceBundleMgr.getInstance().getBundle(request);
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			
				responseObj.put("resultList", new JSONArray());
				responseObj.put("cols", getScheduleAuditColumns(rb));
				JSONObject navObject = setPageNavigationData("SchAuditReport", loginId);
				responseObj.put("pageNavigateData", navObject);
				responseObj.put("isDemo", CommonUtil.isDemo());
				responseObj.put("isServerSettingsDelegated", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.MAIL_SETTINGS_ACTION_ID));
				// The mailserver key is added only when mail properties exist and name a server,
				// so the page tells a configured server from none by the key being absent.
				Properties prop = MailServerUtil.getMailProps();
				if(prop != null && prop.get("MAIL_SERVER") != null)
				{
					responseObj.put("mailserver",prop.get("MAIL_SERVER"));
				}
				
				// A user without the allow-all permission sees only their own data, so the reply
				// carries their login id and a name looked up in the bundle from the session
				// username; users with the permission get no technicianDetails key at all.
				JSONObject technicianDetails = new JSONObject();
				if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA)) {
					technicianDetails.put("LOGIN_ID", loginId);
					technicianDetails.put("FULL_NAME", rb.getString((String) session.getAttribute("username")));
					responseObj.put("technicianDetails", technicianDetails);
				}
				
				responseObj.put("isAllowAllAuditDataEnable", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA));
				
			}

			// The reply is written even for unauthorized users so the page can show the denial; an
			// exception anywhere above skips the write, and the stack trace is only printed.
			ClientUtil.writeJSONResponse(response,responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the paging block for a module: the saved default page size for this login, for
	 * example 25, becomes both range and toIndex, so the first page covers rows 1 to 25.
	 * totalCount starts at 0 until real data arrives, and on error the partly filled object is
	 * returned.
	 */
	public JSONObject setPageNavigationData(String moduleName,Long loginId)
	{
		JSONObject jsonObj = new JSONObject();
		try {
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
			Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range );
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range",range);
			jsonObj.put("isMiniNav",false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Describes the six grid columns in display order with localised headers; the first is the
	 * per-row action column and none of them is sortable. Widths add up to 100 percent, 10 plus
	 * five times 18. If a bundle lookup fails, the columns added so far are returned.
	 */
	public JSONArray getScheduleAuditColumns(AdventNetResourceBundle rb)
	{
		JSONArray cols = new JSONArray();
		try {
		
		JSONObject col = new JSONObject();
    	col.put("columnName","actions");
    	col.put("columnDispName",rb.getString("admp.reports.schedule_reports.scheduler.action"));
    	col.put("colWidth","10%");
    	col.put("IS_SORT", false);
    	cols.put(col);
    		
    	col = new JSONObject(); 
		col.put("columnName","SCHEDULER_NAME");
		col.put("columnDispName",rb.getString("admp.reports.schedule_reports.scheduler.scheduler_name"));
		col.put("colWidth","18%");
		col.put("IS_SORT", false);
		cols.put(col);
			
		col = new JSONObject(); 
		col.put("columnName","DESCRIPTION");
		col.put("columnDispName",rb.getString("admp.reports.schedule_reports.scheduler.description"));
		col.put("colWidth","18%");
		col.put("IS_SORT", false);
		cols.put(col);
		
		col = new JSONObject(); 
		col.put("columnName","TIME");
		col.put("columnDispName",rb.getString("admp.reports.schedule_reports.scheduler.time"));
		col.put("colWidth","18%");
		col.put("IS_SORT", false);
		cols.put(col);
		
		col = new JSONObject(); 
		// Only the notification address column is marked as a more-link that opens a list view,
		// since a row can hold several addresses.
		col.put("columnName","NOTIFICATION_EMAIL_ADDRESS");
		col.put("columnDispName",rb.getString("admp.reports.schedule_reports.scheduler.notification_email_address"));
		col.put("colWidth","18%");
		col.put("IS_SORT", false);
		col.put("isMoreLink",true);
		col.put("linkResultView","listView");
		cols.put(col);
		
		col = new JSONObject(); 
		col.put("columnName","STATUS");
		col.put("columnDispName",rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduler_status"));
		col.put("colWidth","18%");
		col.put("IS_SORT", false);
		cols.put(col);
		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return cols;
	}
    
    /**
     * Returns one page of audit report schedulers matching the search text, reading isNavigate,
     * searchText, startIndex and range from the params JSON.
     */
    public void getAuditReportSchedulers(HttpServletRequest request,HttpServletResponse response)
    {
    	JSONObject responseObj = new JSONObject();
    	try {
    		boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
			responseObj.put("isAuthorized", isAuthorized);
			if(isAuthorized) {
				
				rb= ResourceBundleMgr.getInstance().getBundle(request);
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				JSONObject reqParams = new JSONObject(request.getParameter("params"));
				// isNavigate, startIndex and range are cast directly, so params must carry a JSON
				// boolean and integers; other types throw and no reply is written.
				boolean isNavigate = (Boolean) reqParams.get("isNavigate");
				String searchText = reqParams.getString("searchText");
				// Turns the search text into a pattern for SchedulerInputsUtil: database wildcard
				// characters are escaped first so they match literally, and the text is then
				// wrapped in stars, so abc becomes *abc*. An empty search becomes a lone star.
				if(!searchText.equals("")) {
	            	searchText = DBUtil.escapeDBWildChars(searchText);
	            	searchText = "*"+searchText+"*";
	            }
				else {
            		searchText = "*";
            	}
				
				// When the user changed the page size, it is saved as this login's default, so
				// setPageNavigationData offers it on later visits.
				if(isNavigate) {
					NavigateRangeUtil.setDefaultRange("SchAuditReport", reqParams.getInt("range"), loginId);
				}
				
				JSONObject auditReportObj = SchedulerInputsUtil.getAuditReportSchedulers(loginId, searchText, 
						(Integer) reqParams.get("startIndex"), (Integer) reqParams.get("range"), rb);
				// The keys of the lookup result are merged into the reply beside isAuthorized.
				JSONUtil.mergeJSONObject(responseObj, auditReportObj);
			}
			
			ClientUtil.writeJSONResponse(response,responseObj);	
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Applies the row action named by the action parameter to the scheduler given by schedule_id.
	 * Success status and message are set before acting, so an exception thrown by the action skips
	 * the reply entirely. An action other than Disable, Enable or Delete still replies success
	 * without changing anything.
	 */
	public void updateAuditReportScheduler(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
    	try {
    		boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
			responseObj.put("isAuthorized", isAuthorized);
			if(isAuthorized) {
				rb= ResourceBundleMgr.getInstance().getBundle(request);
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				responseObj.put("status", "success");
            	responseObj.put("message", rb.getString("admp.admin.gen_settgs.connection.statmsg.successfully_updated"));
				String action = request.getParameter("action");
				// Task id of the HDTAuditReports task, which the enable and disable calls need
				// alongside the schedule id; delete needs only the schedule id.
				Long taskId = SchedulerUtil.getTaskID("HDTAuditReports");
				if(action.equalsIgnoreCase("Disable")) {
					SchedulerHandler.enableDisableScheduler(Long.valueOf(request.getParameter("schedule_id")), taskId, 4);
				}
				else if(action.equalsIgnoreCase("Enable")) {
					SchedulerHandler.enableDisableScheduler(Long.valueOf(request.getParameter("schedule_id")), taskId, 3);
				}
				else if(action.equalsIgnoreCase("Delete")) {
					// Logs which login deleted which scheduler to standard output; after the
					// delete, the generic success message is replaced by the deletion message.
					System.out.println("Delete AuditReport scheduler, schedulerId "+request.getParameter("schedule_id")+" LoginId :: "+loginId);
					SchedulerHandler.deleteScheduler(Long.valueOf(request.getParameter("schedule_id")), null);
					responseObj.put("message", rb.getString("admp.domain_settings.add-edit_domain.statmsg.successfully_deleted"));
				}
			}
			
			ClientUtil.writeJSONResponse(response,responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the data for the create or edit dialog: export format codes with their labels, the
	 * date range input, and either defaults for a new scheduler (action Create) or the stored
	 * scheduler (action Edit).
	 */
	public void createOrEditAuditReportScheduler(HttpServletRequest request,HttpServletResponse response)
    {
    	JSONObject responseObj = new JSONObject();
    	try {
    		boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
			responseObj.put("isAuthorized", isAuthorized);
			if(isAuthorized) {
				rb= ResourceBundleMgr.getInstance().getBundle(request);
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				String action = request.getParameter("action");
				// Codes and labels are parallel arrays in the same order, so index 0 is PDF in
				// both; the optional XLS entry is appended to both together to keep them aligned.
				JSONArray formatList = FcJSONUtility.listToJSONArray(Arrays.asList("PDF","HTML","XLSX","CSV"));
				JSONArray formatListDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.common.export_type.pdf"),
																						rb.getString("admp.common.export_type.html"),
																						rb.getString("admp.common.export_type.xlsx"),
																						rb.getString("admp.common.export_type.csv")));
				if(CommonUtil.isIncludeXLSExportOption())
				{
					formatList.put("XLS");
					formatListDisp.put(rb.getString("admp.common.export_type.xls"));
				}
				
				responseObj.put("formatList", formatList);
    			responseObj.put("formatListDisp", formatListDisp);
				
				JSONObject reportInputJson = new JSONObject();		
	    		// Fills the standard report inputs for report id 7003 and keeps only the first
	    		// input component; in edit mode it is passed to getAuditReportSchDetails so its
	    		// data block shows the saved range.
	    		ReportInputUtil.fillReportInputs(Integer.valueOf(7003), reportInputJson);
	    		JSONObject dateDetails = (JSONObject) (JSONObject) reportInputJson.getJSONArray("inputComponents").get(0);
	    		responseObj.put("dateDetails", dateDetails);
				
	    		// Defaults for a new scheduler: hourly schedule, no custom repeat, PDF summary
	    		// report, the default storage location and no mail ids.
	    		if(action.equalsIgnoreCase("Create")) {
	    			JSONObject scheduleDurationObj = new JSONObject();
	    			scheduleDurationObj.put("repSchedule", "hourly");
	    			scheduleDurationObj.put("frequency", "repnone");
	    			scheduleDurationObj.put("repeatType", "repdays");
					scheduleDurationObj.put("selectedMonthValues", "");
					scheduleDurationObj.put("selectedDayValues", "");
					scheduleDurationObj.put("startDate", "");
					scheduleDurationObj.put("isCustomSch", false);
						
					JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),
							rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
							rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")));
					JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList("hourly","daily","weekly","monthly"));
					JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
							rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
							rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")));
					JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("repdays","repweeks","repmonths","repyears","repminutes"));
					scheduleDurationObj.put("schTypesDisp", schTypesDisp);
					scheduleDurationObj.put("schTypes", schTypes);
					scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
					scheduleDurationObj.put("cusSchTypes", cusSchTypes);
					
					// Proposes the next five-minute mark after the current time, with the same
					// rounding as in setScheduleTimeDetails.
					Calendar cal = Calendar.getInstance();
					int currentHour = cal.get(Calendar.HOUR_OF_DAY);
					int currentMinute = cal.get(Calendar.MINUTE);
					if(currentMinute >= 55){
						currentMinute = 0;
						currentHour++;
					}else{
						currentMinute = currentMinute-(currentMinute%5)+5;
					}
					
					scheduleDurationObj.put("dailysel1", currentHour);
					scheduleDurationObj.put("dailysel2", currentMinute);
						
					responseObj.put("scheduleDuration", scheduleDurationObj);
						
					responseObj.put("selectedFormat", "PDF");
					responseObj.put("reportType", "summary");
					responseObj.put("reportTypeDisp", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view"));
					responseObj.put("FILE_SERVER_PATH", EnvUtil.getDefaultSchedulerStorageLocation());
					responseObj.put("mailId", "");
							
	    		}
	    		else if(action.equalsIgnoreCase("Edit")) {
					// scheduleId must parse as a long; otherwise the exception ends the request
					// without a reply.
					String sch_id = request.getParameter("scheduleId");
					Long scheduleId = Long.parseLong(sch_id);
					
					// getAuditReportSchDetails also changes the data block of dateDetails in
					// place, so the dateDetails object already put in the reply carries the saved
					// range.
					JSONObject schedule = getAuditReportSchDetails(scheduleId,dateDetails);
					
					String scheduleTypes = SchedulerUtil.getScheduleType(scheduleId);
					
					JSONObject scheduleDurationObj = setScheduleTimeDetails(scheduleTypes,scheduleId);
					
					scheduleDurationObj.put("cusDetailsTxt", SchedulerUtil.getCustomDetailsTxt("ADSMAuditScheduler", scheduleId));
					
					schedule.put("scheduleDuration", scheduleDurationObj);
					responseObj.put("schedule", schedule);
				  }
	    		}
			
			ClientUtil.writeJSONResponse(response,responseObj);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Reads the ADSMAuditScheduler row for one schedule id and turns it into the edit form's
	 * values, undoing the encodings that addAuditSchedulerDetails applies when saving. It also
	 * writes the saved date range into the data block of dateDetails and joins the notification
	 * addresses. It reads the shared bundle rb, so a handler must load it first. Errors are
	 * printed, and the partly filled object is returned.
	 */
	public JSONObject getAuditReportSchDetails(Long scheduleId,JSONObject dateDetails)
	{
		JSONObject details = new JSONObject();
		try {
			JSONObject data = dateDetails.getJSONObject("data");
			Criteria crit = new Criteria(new Column("ADSMAuditScheduler","SCHEDULE_ID"),scheduleId,0);
			DataObject dataObj =  CommonUtil.getPersistence().get("ADSMAuditScheduler",crit);
			
			Iterator it = dataObj.getRows("ADSMAuditScheduler");
			while(it.hasNext()) {
				Row row = (Row) it.next();
				details.put("scheduleId", (Long) row.get("SCHEDULE_ID"));
				details.put("schedulerName",(String) row.get("SCHEDULER_NAME"));
				details.put("description", (String) row.get("DESCRIPTION")); 
				details.put("ATTACHMENT_TYPE", (String) row.get("ATTACHMENT_TYPE"));
				details.put("MAIL_SUBJECT", (String) row.get("MAIL_SUBJECT"));
				// The stored mail content has the file path written into it; Pattern.quote makes
				// replaceAll match the path literally, so backslashes or dots in it are not read
				// as regex, and the path turns back into the %location% placeholder the form
				// edits.
				String mailContent = (String) row.get("MAIL_CONTENT");
				String filePath = (String) row.get("FILE_SERVER_PATH");
				filePath = Pattern.quote(filePath);
				mailContent = mailContent.replaceAll(filePath, "%location%");
				details.put("MAIL_CONTENT", mailContent);
				// Technicians assigned to the scheduler, after AuditSchedulerUtil removes earlier
				// selections; each entry is a Hashtable with TECHNICIAN_TYPE and TECHNICIAN_ID.
				ArrayList selectedTech = AuditSchedulerUtil.getSchedulerTechnicians(scheduleId);
				ArrayList selectedHDT =AuditSchedulerUtil.removePreviousSelectedHDT(selectedTech,scheduleId);
				JSONArray selTechNames = new JSONArray();
				if(selectedHDT!=null && selectedHDT.size()>0) {
					ArrayList groupList = new ArrayList();
					for(int i=0;i<selectedHDT.size();i++) {
						Hashtable hdt = (Hashtable) selectedHDT.get(i);
						Integer technicianType = (Integer) hdt.get("TECHNICIAN_TYPE");
						Long technicianId = (Long) hdt.get("TECHNICIAN_ID");
						// Type 1 entries are single technicians shown by full name; every other
						// type is collected as a group id and resolved to names in one lookup
						// below, so group names follow the individual names in selTechNames.
						if(technicianType.equals(1)) {
							selTechNames.put(WorkFlowUtil.getFullName(technicianId));
						}
						else {
							groupList.add(technicianId);
						}
					}
					
					if(groupList.size()>0) {
						ArrayList groupHDT = getHDTGroupName(groupList);
						for(int i=0;i<groupHDT.size();i++) {
							selTechNames.put(groupHDT.get(i));
						}
					}
					
				}
				details.put("selTechNames", selTechNames);
				details.put("selectedTechnicians", FcJSONUtility.listToJSONArray(selectedHDT));
				details.put("FILE_SERVER_PATH",(String) row.get("FILE_SERVER_PATH"));
				// MAILING_FORMAT is saved as the format, an underscore and the report type, for
				// example PDF_summary, which splits into PDF and summary. A value without an
				// underscore falls back by format: pdf and html mean summary, and any other format
				// means standard.
				String selectedFormat = (String)row.get("MAILING_FORMAT");
				String reportType = null;
				String reportTypeDisp = null;
				if(selectedFormat.equalsIgnoreCase("pdf") || selectedFormat.equalsIgnoreCase("html"))
				{	
					reportType = "summary";
					reportTypeDisp = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view");
				}
				else {
					reportType = "standard";
					reportTypeDisp = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.standard_view");
				}
				if(selectedFormat.contains("_")) {
					String[] parts =  selectedFormat.split("_");
					selectedFormat = parts[0];
					reportType = parts[1];
					if(reportType.equalsIgnoreCase("summary")) {
						reportTypeDisp = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.summary_view");
					}
					else {
						reportTypeDisp = rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.standard_view");
					}
				}				
				details.put("selectedFormat",selectedFormat);
				details.put("reportType", reportType);
				details.put("reportTypeDisp", reportTypeDisp);
				// Parallel arrays: the stored TIME_PERIOD at index i maps to the date criteria id
				// at the same index, the reverse of the table in addAuditSchedulerDetails; for
				// example the first value maps back to id 22.
				String[] periodValues = {"3600000","7200000","21600000","28800000","43200000","86400000","604800000","2592000000","7776000000"};
				String[] periodIds = {"22","23","25","42","43","44","17","18","41"};
				String timePeriod = (String) row.get("TIME_PERIOD");
				// A custom period restores the saved start and end times as dd-MMM-yyyy strings
				// and selects criteria id 40. Otherwise the matching id is selected and its label
				// is copied from the dateCriteria entry with that ID. A period found in neither
				// leaves the data block unchanged.
				if(timePeriod.equalsIgnoreCase("customPeriod"))
				{
					SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
					data.put("startDate",df.format(new Date((Long) row.get("START_DATE"))));
					data.put("endDate", df.format(new Date((Long) row.get("END_DATE"))));
					data.put("dateCriteriaId","40");
					data.put("dateLable","admp.date_picker.matching_criteria.custom_range");
				}
				else
				{
					for(int i=0;i<periodValues.length; i++)
					{
						if(timePeriod.equalsIgnoreCase(periodValues[i]))
						{
							data.put("dateCriteriaId", periodIds[i]);
							JSONArray dateCriteria = data.getJSONArray("dateCriteria");
							for(int j = 0 ; j<dateCriteria.length();j++)
							{
								JSONObject dateType = dateCriteria.getJSONObject(j);
								String id = dateType.get("ID").toString();
								if(id.equalsIgnoreCase(periodIds[i])) {
									data.put("dateLable", dateType.getString("LABEL"));
								}
							}
						}
					}
				
				}
				dateDetails.put("data", data);
				
			}
			// Joins the notification addresses of the schedule into one comma-separated string,
			// adding a comma only before later entries, so a and b give a,b; with no rows the
			// string stays empty.
			String mailIdStr="";
			Criteria criteria = new Criteria(new Column("ADSMNotificationIds","SCHEDULE_ID"),scheduleId,0);
			DataObject dob = CommonUtil.getPersistence().get("ADSMNotificationIds",criteria); 
			Iterator iterator = dob.getRows("ADSMNotificationIds");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				String mail = (String)row.get("MAIL_ID");
				if(!mailIdStr.equalsIgnoreCase(""))
				{
					mailIdStr=mailIdStr+",";
				}
				mailIdStr=mailIdStr+mail;
			}
			details.put("mailIds", mailIdStr);
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return details;
	}
	
	/**
	 * Rebuilds the schedule form state for an existing scheduler from SchedulerUtil's time
	 * details. It starts from the same defaults used for a new scheduler, then overwrites fields
	 * by schedule type and by whether the scheduler is custom. Only the first time detail entry is
	 * read, and labels come from the shared bundle rb.
	 */
	private static JSONObject setScheduleTimeDetails(String scheduleType, Long scheduleId) throws Exception{
    	ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType, scheduleId);
    	Hashtable hash = (Hashtable) timeDetails.get(0);
    	boolean custom = SchedulerUtil.isCustomScheduler(scheduleId, "ADSMAuditScheduler");
    	
    	JSONObject scheduleDurationObj = new JSONObject();
    	JSONArray schTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.schedule_reports.scheduler_creation.hourly"),
				rb.getString("admp.reports.schedule_reports.scheduler_creation.daily"),rb.getString("admp.reports.schedule_reports.scheduler_creation.weekly"),
				rb.getString("admp.reports.schedule_reports.scheduler_creation.monthly")));
    	JSONArray schTypes = FcJSONUtility.listToJSONArray(Arrays.asList("hourly","daily","weekly","monthly"));
    	JSONArray cusSchTypesDisp = FcJSONUtility.listToJSONArray(Arrays.asList(rb.getString("admp.reports.sched_reports.sch_create.input_text.days"),
				rb.getString("admp.reports.sched_reports.sch_create.input_text.weeks"),rb.getString("admp.reports.sched_reports.sch_create.input_text.months"),
				rb.getString("admp.reports.sched_reports.sch_create.input_text.years"),rb.getString("admp.reports.sched_reports.sch_create.input_text.minutes")));
    	JSONArray cusSchTypes = FcJSONUtility.listToJSONArray(Arrays.asList("repdays","repweeks","repmonths","repyears","repminutes"));
		scheduleDurationObj.put("schTypesDisp", schTypesDisp);
		scheduleDurationObj.put("schTypes", schTypes);
		scheduleDurationObj.put("cusSchTypesDisp", cusSchTypesDisp);
		scheduleDurationObj.put("cusSchTypes", cusSchTypes);
		scheduleDurationObj.put("repSchedule", "hourly");
		scheduleDurationObj.put("frequency", "repnone");
		scheduleDurationObj.put("repeatType", "repdays");
		scheduleDurationObj.put("selectedMonthValues", "");
		scheduleDurationObj.put("selectedDayValues", "");
		scheduleDurationObj.put("startDate", "");
		scheduleDurationObj.put("isCustomSch", custom);
		
//		Get current time
		Calendar cal = Calendar.getInstance();
		int currentHour = cal.get(Calendar.HOUR_OF_DAY);
		int currentMinute = cal.get(Calendar.MINUTE);
		
//		To round up the time in 5 minute interval
		if(currentMinute >= 55){
			currentMinute = 0;
			currentHour++;
		}else{
			currentMinute = currentMinute-(currentMinute%5)+5;
		}
		
		// These proposed times stay only when the type branch below does not replace them.
		scheduleDurationObj.put("dailysel1", currentHour);
		scheduleDurationObj.put("dailysel2", currentMinute);
    	
    	// A custom hourly scheduler is shown as a repeat in minutes, with TIME_PERIOD as the
    	// interval and its saved start date, hour and minute. A plain hourly one puts TIME_PERIOD
    	// in dailysel1, which saveAuditReportScheduler reads back as the hour count.
    	if(scheduleType.equalsIgnoreCase("hourly")){
    		String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
    		Long TIME_PERIOD = (Long) hash.get("TIME_PERIOD");
    		if(custom){
    			scheduleDurationObj.put("repeatInterval", TIME_PERIOD.intValue());
    			scheduleDurationObj.put("startDate", (String) hash.get("startDate"));
    			scheduleDurationObj.put("dailysel1", (Integer) hash.get("hours"));
    			scheduleDurationObj.put("dailysel2", (Integer) hash.get("minutes"));
    			scheduleDurationObj.put("repeatType", "repminutes");
    			scheduleDurationObj.put("frequency", "repeat");
    			scheduleDurationObj.put("repSchedule", "custom");
    		}else {
    			scheduleDurationObj.put("dailysel1", TIME_PERIOD.intValue());
    			scheduleDurationObj.put("repSchedule", "hourly");
    		}
    	}else{
    		// Other types keep the execution time as fields separated by colons: the text before
    		// the first colon gives hours and the text between the first and last colon gives
    		// minutes, so 09:30:00 gives 9 and 30.
    		Integer startDate = (Integer) hash.get("DATE_OF_MONTH");
    		Integer startMonth = (Integer) hash.get("MONTH_OF_YEAR");
    		Integer startYear = (Integer) hash.get("YEAR_OF_DECADE");
    		Integer skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");
    		String executionTime = (String) hash.get("EXECUTION_TIME");
    		String hrs = executionTime.substring(0, executionTime.indexOf(':'));
    		String mns = executionTime.substring(executionTime.indexOf(':')+1, executionTime.lastIndexOf(':'));
    		Integer hours = Integer.parseInt(hrs);
    		Integer minutes = Integer.parseInt(mns);
    		scheduleDurationObj.put("dailysel1", hours);
			scheduleDurationObj.put("dailysel2", minutes);
    		if(scheduleType.equalsIgnoreCase("Daily")){
    			if(custom){
	    			scheduleDurationObj.put("repeatType", "repdays");
	    			scheduleDurationObj.put("frequency", "repeat");
    			}else{
	    			scheduleDurationObj.put("repSchedule", "daily");
    			}
			}else if(scheduleType.equalsIgnoreCase("Weekly")){
				if(custom){
					// Custom weekly schedulers list their selected weekdays; the int values are
					// boxed into Integers so the list converts to a JSON array.
					int[] daysOfWeek = (int[]) (int[]) hash.get("DAYS_OF_WEEK");
					Integer[] seldayval=new Integer[daysOfWeek.length];
			    	for(int i = 0; i< daysOfWeek.length; i++)
			    	{
			    		seldayval[i] = daysOfWeek[i];
			    	}
			    	JSONArray selDayVal = FcJSONUtility.listToJSONArray(Arrays.asList(seldayval));
					scheduleDurationObj.put("selectedDayValues", selDayVal);
					scheduleDurationObj.put("repeatType", "repweeks");
	    			scheduleDurationObj.put("frequency", "repeat");
				}else{
			    // days holds 1 to 7 at indexes 0 to 6, so DAY_OF_WEEK 3 reads days[2] and gives 3
			    // again; a value outside 1 to 7 throws and ends the read.
			    Integer[] days = {1,2,3,4,5,6,7};
			    Integer DAY_OF_WEEK = (Integer) hash.get("DAY_OF_WEEK");
			    scheduleDurationObj.put("weeklysel1", days[DAY_OF_WEEK-1]);
			    scheduleDurationObj.put("repSchedule", "weekly");	
				}
			}else if(scheduleType.equalsIgnoreCase("Monthly")){
    			Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
    			// A custom monthly schedule runs either on a date of the month or, when
    			// DATE_OF_MONTH is -1, on a weekday of a given week, using the first stored
    			// weekday; its displayed start day is reset to 1.
    			if(custom){
    				startDate = 1;
    				if(DATE_OF_MONTH != -1){
    					scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
						scheduleDurationObj.put("monthdaydate", "date");
    				}else {
    					int[] daysOfWeek = (int[]) (int[]) hash.get("DAYS_OF_WEEK");
    					Long weekOfMonth = (Long) hash.get("WEEK_OF_MONTH");
    					scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
    					scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
						scheduleDurationObj.put("monthdaydate", "day");
    				}
    				scheduleDurationObj.put("repeatType", "repmonths");
	    			scheduleDurationObj.put("frequency", "repeat");
    			}else{
        			scheduleDurationObj.put("monthsel1", DATE_OF_MONTH);
        			scheduleDurationObj.put("repSchedule", "monthly");
    			}
    		}else if(scheduleType.equalsIgnoreCase("Yearly")){
    			// The start month and day are reset to 1 for the start date string built below for
    			// custom schedulers.
    			startMonth = 1;
    	        startDate = 1;
    	        
    			int[] months = (int[]) (int[]) hash.get("MONTHS");
				Integer[] selmonthval=new Integer[months.length];
		    	for(int i = 0; i< months.length; i++)
		    	{
		    		// Stored months are one lower than the values the form uses, so 0 is sent as 1
		    		// and 11 as 12.
		    		selmonthval[i] = months[i]+1;
		    	}
		    	JSONArray selMonthVal = FcJSONUtility.listToJSONArray(Arrays.asList(selmonthval));
				scheduleDurationObj.put("selectedMonthValues", selMonthVal);
				scheduleDurationObj.put("repeatType", "repyears");
				scheduleDurationObj.put("frequency", "repeat");
				
				Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
				if(DATE_OF_MONTH != -1){
					scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
					scheduleDurationObj.put("monthdaydate", "date");
				}else{
					int[] daysOfWeek = (int[]) (int[]) hash.get("DAYS_OF_WEEK");
					Long weekOfMonth = (Long) hash.get("WEEK_OF_MONTH");
					scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
					scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
					scheduleDurationObj.put("monthdaydate", "day");
				}
    		}else if(scheduleType.equalsIgnoreCase("None")){
    			scheduleDurationObj.put("frequency", "repnone");
    		}
    		// For custom schedulers the start date becomes year/month/day, with month and day
    		// padded to two digits, so month 3 and day 7 give 03 and 07. The stored skip count
    		// plus one becomes the repeat interval, so a skip of 0 is shown as every 1 period.
    		if(custom){
    			String monthStr = startMonth.toString();
				if(monthStr.length() == 1){
					monthStr = "0" + monthStr;
				}
				String startDateStr = startDate.toString();
				if(startDateStr.length() == 1){
					startDateStr = "0" + startDateStr;
				}
				String dateStr = startYear.toString() + "/" + monthStr + "/" + startDateStr;
				scheduleDurationObj.put("repeatInterval", skipFrequency+1);
				scheduleDurationObj.put("startDate", dateStr);
				scheduleDurationObj.put("repSchedule", "custom");
    		}
    	}
    	return scheduleDurationObj;
    }
	
	/**
	 * Saves the dialog's params JSON as a new scheduler when scheduleId is -1 and otherwise
	 * updates that scheduler. It turns the schedule form state into the arguments for
	 * SchedulerHandler and a time description JSON stored as timeDesc, then writes the report
	 * details through addAuditSchedulerDetails.
	 */
	public void saveAuditReportScheduler(HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
    	try {
    		boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID);
			responseObj.put("isAuthorized", isAuthorized);
			if(isAuthorized) {
				rb= ResourceBundleMgr.getInstance().getBundle(request);
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				String params = request.getParameter("params");
				JSONObject paramsObj = new JSONObject(params);
				String sch_id = paramsObj.get("scheduleId").toString();
				String operation = "Update";
				if(sch_id.equals("-1") ){
					operation = "Create";
				}
				String schedulerName = paramsObj.getString("schedulerName");
				String description = paramsObj.getString("description");
				
				String selectedFormat = paramsObj.getString("selectedFormat");
				String FILE_SERVER_PATH = paramsObj.getString("FILE_SERVER_PATH");
				String MAIL_CONTENT = paramsObj.getString("MAIL_CONTENT");
				String MAIL_SUBJECT = paramsObj.getString("MAIL_SUBJECT");
				String mailIds = paramsObj.getString("mailIds");
				String ATTACHMENT_TYPE = paramsObj.getString("ATTACHMENT_TYPE");
				
				JSONObject durationJson = paramsObj.getJSONObject("scheduleDuration");
				
				JSONObject time = new JSONObject();
    			JSONArray timeArray = new JSONArray();
				// day, date and repInterval keep their defaults of 0, 0 and 1 for types that do
				// not set them; hours and minutes are read from dailysel1 and dailysel2 for every
				// type, and for hourly schedules dailysel1 carries the hour count.
				int day=0 , date=0, hours, minutes,repInterval=1;
    			hours = Integer.parseInt(durationJson.get("dailysel1").toString());
				minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
				String startingDate;
				String repType, monthdaydate,selectedMonthValues="", selectedDayValues="";
    			int monthsel2, weekofmonth, weeklysel2;
				Hashtable customProp = new Hashtable();
				
				// Each plain type stores a message key with its arguments in time, so a daily
				// schedule at 9 and 30 gives the daily key with [9,30]; custom schedules get their
				// whole description from SchedulerInputsHandler.getTimeString.
				String scheduleType = (durationJson.getString("repSchedule"));
				if(scheduleType.equalsIgnoreCase("daily")){
					timeArray.put(hours);
	    			timeArray.put(minutes);
					time.put("client.reports.SchedulerAction.daily", timeArray);
				}else if(scheduleType.equalsIgnoreCase("weekly")){
					// Index 0 is empty so weeklysel1 can index the array directly: 1 picks the
					// Sunday key and 7 the Saturday key.
					String[] weekDays = {
							"", 
							"admp.common.days.sunday",
							"admp.common.days.monday", 
							"admp.common.days.tuesday", 
							"admp.common.days.wednesday", 
							"admp.common.days.thursday", 
							"admp.common.days.friday", 
							"admp.common.days.saturday" 
					};

					day = Integer.parseInt(durationJson.get("weeklysel1").toString());
					timeArray.put(weekDays[day]);
	    			timeArray.put(hours);
	    			timeArray.put(minutes);
					time.put("client.reports.SchedulerAction.weekly_on", timeArray);
				}else if(scheduleType.equalsIgnoreCase("monthly")){
					date = Integer.parseInt(durationJson.get("monthsel1").toString());
					timeArray.put(date);
	    			timeArray.put(hours);
					timeArray.put(minutes);
					time.put("client.reports.SchedulerAction.monthly_on", timeArray);
				}else if(scheduleType.equalsIgnoreCase("hourly")){
					timeArray.put(hours);
					time.put("client.reports.SchedulerAction.for_each", timeArray);
				}else if(scheduleType.equalsIgnoreCase("custom")){
					startingDate = (durationJson.get("startDate").toString());
					String freqType = (durationJson.get("frequency").toString());
					repType = "repdays";
					if(durationJson.has("repeatType")){
						repType = durationJson.getString("repeatType");
					}
					if(freqType.equals("repnone")){
						repType = freqType;
					}
					
					if(durationJson.has("repeatInterval")){
						repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
					}
					
					monthdaydate = "date";
					if(durationJson.has("monthdaydate")){
						monthdaydate = (durationJson.get("monthdaydate").toString());
					}
					
					monthsel2 = 1;
					if(durationJson.has("monthsel2")){
						monthsel2 =Integer.parseInt(durationJson.get("monthsel2").toString());
					}
					
					weekofmonth = 1;
					if(durationJson.has("weekofmonth")){
						weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
					}
					
					weeklysel2 = 1;
					if(durationJson.has("weeklysel2")){
						weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
					}
					
					
					// customProp holds either the day of month (date mode) or the week of month
					// with its weekday (day mode), together with the repeat settings passed to
					// SchedulerHandler.
					if(monthdaydate.equalsIgnoreCase("date")){
						customProp.put("dayofmonth", monthsel2);
					}else if(monthdaydate.equalsIgnoreCase("day")){
						customProp.put("weekofmonth", weekofmonth);
						customProp.put("dayofweek", weeklysel2);
					}
					selectedDayValues = "";
					selectedMonthValues = "";
					if(durationJson.has("selectedDayValues")){
						selectedDayValues = (durationJson.get("selectedDayValues").toString());
					}
					
					if(durationJson.has("selectedMonthValues")){
						selectedMonthValues = (durationJson
								.get("selectedMonthValues").toString());
					}
					customProp.put("monthdaydate", monthdaydate);
					customProp.put("repType", repType);
					customProp.put("skipFrequency", repInterval);
					customProp.put("selectedDays", selectedDayValues);
					customProp.put("selectedMonths", selectedMonthValues);
					customProp.put("startingDate", startingDate);
					time= SchedulerInputsHandler.getTimeString(repType,
							repInterval, startingDate, hours, minutes, selectedDayValues,
							monthdaydate, monthsel2, weekofmonth, weeklysel2,
							selectedMonthValues,rb);
					
				}
				// timeDesc is added to the params so addAuditSchedulerDetails can store it in the
				// TIME column.
				paramsObj.put("timeDesc", time.toString());
				// For a new scheduler the name is cut to 150 characters before the duplicate
				// check, so the checked name and the stored name agree; the details rows are
				// written only when SchedulerHandler returns a non-zero id.
				if(operation.equalsIgnoreCase("Create")){
					if(schedulerName != null && schedulerName.length() > 150){
						schedulerName = schedulerName.substring(0,150);
					}
					boolean duplicate = SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName);
					System.out.println("schedulerName : " +schedulerName +" \t duplicate : " +duplicate);
					if(!duplicate){
						Long scheduleId= SchedulerHandler.createScheduler(schedulerName, 
								scheduleType, hours, minutes, day, date, "HDTAuditReports", customProp);
						if(scheduleId != 0){
							addAuditSchedulerDetails(scheduleId, loginId, paramsObj, rb,false);
						}
						responseObj.put("status", "success");
	    			    responseObj.put("message", rb.getString("client.reports.SchedulerAction.successfully_created_the_scheduler"));
					}else{
						responseObj.put("status", "error");
	    			    responseObj.put("message", rb.getString("admp.reports.scheduled_reports.error_occured_creating_check_scheduler_with_same_name"));
					}
				}
				else{
					// An update is rejected only when the name changed and another scheduler
					// already uses the new name, so keeping the scheduler's own name passes. The
					// details are rewritten whatever updateScheduler returns, but status and
					// message are added only when it returns true.
					if( !(SchedulerUtil.getSchedulerName(Long.parseLong(sch_id)).equalsIgnoreCase(schedulerName)) && SchedulerInputsUtil.checkForDuplicateScheduler(schedulerName))
					{
						responseObj.put("status", "error");
	    			    responseObj.put("message", rb.getString("admp.reports.sched_reports.sch_create.info.scheduler_already_exist"));
					}
					else{
						if(schedulerName != null && schedulerName.length() > 150){
							schedulerName = schedulerName.substring(0,150);
						}
						boolean Status = SchedulerHandler.updateScheduler(Long.parseLong(sch_id), schedulerName, 
										scheduleType, hours, minutes, day, date, customProp);
						addAuditSchedulerDetails(Long.parseLong(sch_id), loginId, paramsObj, rb, true);
						if(Status)
		    			{
		    				responseObj.put("status", "success");
		    			    responseObj.put("message",rb.getString("client.reports.SchedulerAction.successfully_updated_the_scheduler"));
		    			}
					}
					
				}
			}
			
			ClientUtil.writeJSONResponse(response,responseObj);
    	}
    	catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the ADSMAuditScheduler row for a scheduler from the saved params, then its
	 * notification addresses and selected technicians. With update true it overwrites the existing
	 * row but keeps its stored LOGIN_ID, so editing leaves the owner unchanged; otherwise it adds
	 * a new row with the caller's login id.
	 */
	public static void addAuditSchedulerDetails(Long sch_id,Long loginId,JSONObject paramsObj,AdventNetResourceBundle rb, boolean update ) throws Exception
	{
		JSONObject selectedDateRange = (JSONObject) paramsObj.get("selectedDateRange");
		
		// Reverse of the table in getAuditReportSchDetails: the selected dateCriteriaId is looked
		// up in periodIds and the value at the same index is stored, so 22 gives the first value
		// and 40 gives customPeriod; an id not listed leaves an empty string.
		String[] periodValues = {"3600000","7200000","21600000","28800000","43200000","86400000","604800000","2592000000","7776000000","customPeriod"};
		Integer[] periodIds = {22,23,25,42,43,44,17,18,41,40};
		String timePeriod="";
		for(int i=0;i<periodIds.length;i++)
		{
			Integer periodId = periodIds[i];
			if(periodId.equals(Integer.parseInt(selectedDateRange.get("dateCriteriaId").toString()))) {
				timePeriod=periodValues[i];
				break;
			}
		}
		JSONArray selTech = paramsObj.getJSONArray("selectedTechnicians");
		ArrayList<Hashtable<String,Object>> selectedHDT = new ArrayList<Hashtable<String,Object>>();
		// Each selected entry is either a plain technician id or a group entry whose text contains
		// Group, with the id in the part after the first underscore, so Group_15 becomes type 2
		// with id 15; a group entry without an underscore adds an empty Hashtable.
		for(int i=0;i<selTech.length();i++)
		{
			Hashtable<String,Object> ids = new Hashtable<String,Object>();
			String selTechician = selTech.get(i).toString();
			boolean groupTech = selTechician.contains("Group");
			if(groupTech) {
				 String[] grpTech = selTechician.split("_");
				 if(grpTech.length>1) {
					 	ids.put("TECHNICIAN_TYPE",2);
						ids.put("ID",Long.valueOf(grpTech[1]));
				 }
			}
			else {
				ids.put("TECHNICIAN_TYPE",1);
				ids.put("ID",Long.valueOf(selTechician));
			}
			
			selectedHDT.add(ids);
		}
		
		DataObject dob = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row("ADSMAuditScheduler");
		row.set("SCHEDULE_ID", sch_id);
		row.set("LOGIN_ID", loginId);
		// The name is trimmed and cut to 150 characters, the same limit used in
		// saveAuditReportScheduler.
		String schedulerName = (String) paramsObj.get("schedulerName");
		schedulerName = schedulerName.trim();
		if(schedulerName != null && schedulerName.length() > 150){
			schedulerName = schedulerName.substring(0,150);
		}
		row.set("SCHEDULER_NAME", schedulerName);
		row.set("DESCRIPTION", paramsObj.getString("description"));
		row.set("TIME_PERIOD", timePeriod);
		row.set("TIME", paramsObj.get("timeDesc").toString());
		row.set("ATTACHMENT_TYPE", paramsObj.get("ATTACHMENT_TYPE"));
		row.set("MAIL_SUBJECT", paramsObj.get("MAIL_SUBJECT"));
		// Format and report type are joined with an underscore, which getAuditReportSchDetails
		// splits apart again.
		row.set("MAILING_FORMAT", paramsObj.get("selectedFormat")+"_"+paramsObj.get("reportType"));
		row.set("FILE_SERVER_PATH", paramsObj.get("FILE_SERVER_PATH"));
		// The %location% placeholder in the mail text is replaced by the storage path;
		// quoteReplacement keeps backslashes and dollar signs in the path literal, which
		// replaceAll would otherwise read as escapes or group references.
		String mailContent = (String) paramsObj.get("MAIL_CONTENT");
		String filePath = (String) paramsObj.get("FILE_SERVER_PATH");
		filePath = Matcher.quoteReplacement(filePath);
		mailContent = mailContent.replaceAll("%location%",filePath);
		row.set("MAIL_CONTENT", mailContent);
		
		JSONObject durationJson = paramsObj.getJSONObject("scheduleDuration");
		boolean isCustom = false;
		// Flags rows saved with the custom schedule option through the repSchedule value of the
		// form state.
		if(((String)durationJson.get("repSchedule")).equalsIgnoreCase("Custom")) {
			isCustom = true;
		}
		row.set("CUSTOM_SCHEDULER",isCustom);
		
		// Only a custom period stores a start and an end, parsed from dd-MMM-yyyy into epoch
		// milliseconds; getAuditReportSchDetails formats them back with the same pattern.
		if(timePeriod.equalsIgnoreCase("customPeriod")) {
			String startDate = (String)selectedDateRange.get("startDate");
			String endDate = (String)selectedDateRange.get("endDate");
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
			row.set("START_DATE",sdf.parse(startDate).getTime());
			row.set("END_DATE", sdf.parse(endDate).getTime());
		}
		
		// The row is read again so its stored LOGIN_ID replaces the caller's before the update; if
		// no row exists for the id, nothing is written to ADSMAuditScheduler.
		if(update){
			Criteria criteria = new Criteria(new Column("ADSMAuditScheduler","SCHEDULE_ID"),sch_id,0);
			dob = CommonUtil.getPersistence().get("ADSMAuditScheduler",criteria); 
			if(!dob.isEmpty()){
				Row rowVal = dob.getFirstRow("ADSMAuditScheduler");
				loginId = (Long) rowVal.get("LOGIN_ID");
				row.set("LOGIN_ID", loginId);
				dob.updateRow(row);
				CommonUtil.getPersistence().update(dob);
			}
			update = false;
		}else{
			dob.addRow(row);
			CommonUtil.getPersistence().add(dob);
		}
		
		// Addresses and technicians go to their own helpers after the main row, for both new and
		// updated schedulers.
		SchedulerInputsHandler.addIDs((String) paramsObj.get("mailIds"), sch_id);		
		SchedulerInputsUtil.addHDTforScheduler(sch_id,selectedHDT);
		
	}
	
	/**
	 * Resolves group ids to group names in two lookups: group ids to object GUIDs in
	 * ADMPGroupBasedHDT, then GUIDs to names in ADSMGroupGeneralDetails. Names are collected in
	 * the order the rows are read, with no link kept to the id each name came from.
	 */
	public ArrayList getHDTGroupName(ArrayList technicianId) throws DataAccessException
    {
    	DataObject dataobj=CommonUtil.getPersistence().get("ADMPGroupBasedHDT",new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"),(Object)(technicianId.toArray()),8));	
		 ArrayList objectGUID= new ArrayList();
		 ArrayList groupName=new ArrayList();
		
		 if(dataobj != null)
		 {
			Iterator it= dataobj.getRows("ADMPGroupBasedHDT");
			while(it.hasNext())
			{
				Row r=(Row)it.next();
				String guid= (String) r.get("OBJECT_GUID");
				objectGUID.add(guid);
			}
		}
	    
		
		DataObject dataObject=CommonUtil.getPersistence().get("ADSMGroupGeneralDetails",new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"),(Object)(objectGUID.toArray()),8));
        
		if(dataObject != null)
		{
			Iterator it=dataObject.getRows("ADSMGroupGeneralDetails");
			while(it.hasNext())
			{
				Row r=(Row)it.next();
				String obj= (String) r.get("GROUP_NAME");
				groupName.add(obj);
			}
		}
		return groupName;
	}
	
	
}
