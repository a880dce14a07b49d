package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowUtil {
	private static Logger out = Logger.getLogger("WFLogger");
	public static int WORKFLOW_STATUS_SCHEDULED = 8;

	/**
	 * This is sorted by WF_ACTION_ID and read through the cached persistence, so callers see
	 * actions in id order.
	 */
	private static DataObject getWorkFlowActionsDO() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkFlowActions"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), true));
		return CommonUtil.getCachedPersistence().get(query);
	}

	/**
	 * Rows come in UNIQUE_ID order. A null VALUE_TYPE becomes "", since Properties rejects null
	 * values. On failure, the rows read so far are returned.
	 */
	public static ArrayList<Properties> getRequestRevertDurations() {
		ArrayList<Properties> durations = new ArrayList<Properties>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ReqRevertPermissionDurations"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ReqRevertPermissionDurations", "UNIQUE_ID"), true));
			DataObject dO = CommonUtil.getCachedPersistence().get(query);
			Iterator it = dO.getRows("ReqRevertPermissionDurations");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long durationId = (Long) r.get("UNIQUE_ID");
				String name = (String) r.get("NAME");
				String durationText = (String) r.get("DISPLAY_TEXT");
				Long value = (Long) r.get("VALUE");
				String valueType = (String) r.get("VALUE_TYPE");

				Properties props = new Properties();
				props.put("UNIQUE_ID", durationId);
				props.put("NAME", name);
				props.put("DISPLAY_TEXT", durationText);
				props.put("VALUE", value);
				props.put("VALUE_TYPE", (valueType != null) ? valueType : "");
				durations.add(props);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return durations;
	}

	/**
	 * This builds the same data as getRequestRevertDurations, in JSON form and with the same
	 * ordering and null handling.
	 */
	public static JSONArray getRequestRevertDurationsList() {
		JSONArray durations = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ReqRevertPermissionDurations"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ReqRevertPermissionDurations", "UNIQUE_ID"), true));
			DataObject dO = CommonUtil.getCachedPersistence().get(query);
			Iterator it = dO.getRows("ReqRevertPermissionDurations");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long durationId = (Long) r.get("UNIQUE_ID");
				String name = (String) r.get("NAME");
				String durationText = (String) r.get("DISPLAY_TEXT");
				Long value = (Long) r.get("VALUE");
				String valueType = (String) r.get("VALUE_TYPE");

				JSONObject json = new JSONObject();
				json.put("UNIQUE_ID", durationId);
				json.put("NAME", name);
				json.put("DISPLAY_TEXT", durationText);
				json.put("VALUE", value);
				json.put("VALUE_TYPE", (valueType != null) ? valueType : "");
				durations.put(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return durations;
	}

	public static boolean checkBoardMember(Long loginId, Long boardId) {
		try {
			// The admin login counts as a member of every board without a lookup.
			if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) { // admin
				return true;
			}//end if
			// Only ACTIVE membership rows grant access. Any lookup failure is treated as not a
			// member.
			return (DBUtil.hasRow(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, 
					new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"), loginId, QueryConstants.EQUAL)
					.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), boardId, QueryConstants.EQUAL)
					.and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static Hashtable getRequestWorkFlowDetails(ArrayList<Long> reqIdList, Long currentLoginId, AdventNetResourceBundle rb){
		Hashtable reqWorkFlowDetails = new Hashtable();
		try {
			// Null or empty input returns an empty table without querying.
			if(reqIdList == null || reqIdList.isEmpty()) {
				return reqWorkFlowDetails;
			}
			String wfStatusKeys[] = {
					"admp.workflow.view_request.wf_status.resent_who_and_what_time",
					"admp.workflow.view_request.wf_status.reviewer_who_and_what_time",
					"admp.workflow.view_request.wf_status.approver_who_and_what_time",
					"admp.workflow.view_request.wf_status.committer_who_and_what_time",
					"admp.workflow.view_request.wf_status.rejected_who_and_what_time",
					"admp.workflow.view_request.wf_status.close_who_and_what_time",
					"admp.workflow.view_request.wf_status.cancel_who_and_what_time",
					"admp.workflow.view_request.wf_status.scheduled_who_and_what_time",
					"",
					"admp.workflow.view_request.wf_status.requested_who_and_what_time"
			};

			SelectQuery q = new SelectQueryImpl(Table
					.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
			q.addJoin(new Join(WFRuleConstants.ADSMRequestWorkflowDetails,
					WFRuleConstants.ADSMWorkFlowStatus,
					new String[] { "WORKFLOW_STATUS" },
					new String[] { "WORKFLOW_STATUS" }, 1));
			q.addSelectColumn(Column.getColumn(null, "*"));
			int chunkSize = 2000;
			int reqListSize = reqIdList.size();
			// Request ids go to the IN clause in batches of 2000. For example, 4500 ids run three
			// queries covering 0-1999, 2000-3999 and 4000-4499.
			for(int index=0; index<reqListSize; index=index+chunkSize) {
				ArrayList<Long> subReqList = new ArrayList<Long>(reqIdList.subList(index, Math.min(index + chunkSize, reqListSize)));
				Criteria c = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), subReqList.toArray(), QueryConstants.IN);
				q.setCriteria(c);
				DataObject wfDO = DataAccess.get(q);
				// A batch with no workflow rows is skipped, so its ids get no entry in the result
				// at all, not even an empty list.
				if(wfDO == null || wfDO.isEmpty()) {
					continue;
				}
				Iterator reqIdItr = subReqList.iterator();
				while (reqIdItr.hasNext()) {
					Long requestId = (Long)reqIdItr.next();
					Criteria cri = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
					Iterator reqDOItr = wfDO.getRows(WFRuleConstants.ADSMRequestWorkflowDetails, cri);
					ArrayList wfDetails = new ArrayList();
					Map detailsMap = new HashMap();
					while (reqDOItr.hasNext()) {
						Row r = (Row) reqDOItr.next();
						Hashtable reqMap = new Hashtable();
						int wfId = (Integer) r.get("WORKFLOW_STATUS");
						String fullName = getFullName((Long)r.get("MODIFIER"));
						String requestorDetails = "";
						// WORKFLOW_STATUS is 1-based into wfStatusKeys: status 1 maps to the
						// "resent" key and status 8 (WORKFLOW_STATUS_SCHEDULED) to the "scheduled"
						// key. Statuses past the array length get an empty description. Status 9
						// picks the empty key, and a status of 0 or below would index out of range
						// and abandon the whole result.
						if((wfId - 1) < wfStatusKeys.length){
							requestorDetails = MessageFormat.format(rb.getString(wfStatusKeys[wfId-1]),rb.getString(fullName) , DateTimeUtil.formatDate((Long) r.get("MODIFIED_TIME"), currentLoginId));
						}
						String comments = (String) r.get("COMMENTS");
						reqMap.put("description",requestorDetails);
						reqMap.put("comments",comments);
						detailsMap.put((Long) r.get("MODIFIED_TIME"),reqMap);
					}//end while
					// Rows are keyed by MODIFIED_TIME, so two entries for one request with the
					// same timestamp collapse to the last one read. The TreeMap then orders the
					// history oldest first.
					Map<Long,Hashtable> sortedMap = new TreeMap(detailsMap);
					for(Long modifiedTime : sortedMap.keySet()) {
						wfDetails.add(sortedMap.get(modifiedTime));
					}
					reqWorkFlowDetails.put(requestId, wfDetails);
				}//End of reqIdItr
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reqWorkFlowDetails;
	}
	
	public static Hashtable getRequestsDetails(ArrayList<Long> reqIdList, Long loginId, AdventNetResourceBundle rb){
		Hashtable requestDetailsHash = new Hashtable();
		Connection conn = null;
		DataSet dS = null;
		try{
			// Null or empty input returns an empty table before a connection is taken.
			if(reqIdList == null || reqIdList.isEmpty()) {
				return requestDetailsHash;
			}
			SelectQuery query = new SelectQueryImpl(Table
					.getTable(WFRuleConstants.ADSMRequests));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests,"REQUEST_ID"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests,"CREATION_TIME"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "SUBJECT"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addJoin(new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestDetails,new String[]{"REQUEST_ID"},new String[]{"REQUEST_ID"},1));
			query.addJoin(new Join(WFRuleConstants.ADSMRequests, "AaaLogin",new String[]{"REQUESTER"},new String[]{"LOGIN_ID"},1));
			query.addJoin(new Join("AaaLogin", "AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},1));
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = (Connection) relAPI.getConnection();
			int chunkSize = 2000;
			int reqListSize = reqIdList.size();
			for(int index=0; index<reqListSize; index=index+chunkSize) {
				ArrayList<Long> subReqList = new ArrayList<Long>(reqIdList.subList(index, Math.min(index + chunkSize, reqListSize)));
				Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests,"REQUEST_ID"),subReqList.toArray(),QueryConstants.IN);
				query.setCriteria(criteria);
				// Each batch reassigns dS, so the finally block only closes the last DataSet. The
				// connection is shared across all batches and released there.
				dS = (DataSet) relAPI.executeQuery(query, conn);
				while(dS.next()){
					Hashtable reqDetails = new Hashtable();
					Long requestId = (Long) dS.getValue("REQUEST_ID");
					// FULL_NAME is used as a resource key, so a name with no bundle entry depends
					// on how rb handles missing keys.
					String requestorName = rb.getString((String)dS.getValue("FULL_NAME"));
					String creationTime = DateTimeUtil.formatDate((Long)dS.getValue("CREATION_TIME"), loginId);
					String reqMsg = MessageFormat.format(rb.getString("admp.workflow.viewrequest.attribname.requestor_who_and_what_time"),
							requestorName, creationTime);
					reqDetails.put("description", reqMsg);
					reqDetails.put("subject", (String)dS.getValue("SUBJECT"));
					// Requests with no matching rows through the joins are simply absent from the
					// result.
					requestDetailsHash.put(requestId, reqDetails);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dS, conn);
		}
		return requestDetailsHash;
	}//End of getRequestsDetails

    public static String createWFRequestScheduleTask(Long requestId, String WFExecutionValue, Long loginId, String comment, Long preWFStatusId, String additionalActionsSt) {
	    String startingDate = "";
	    SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    Hashtable customProp = new Hashtable();
	    // The execution time string, relative or absolute, is computed once here and reused for
	    // the scheduler, the ADSMRequests row and the return value, so all three agree.
	    String executionTime = getWFReqExecutionTime(WFExecutionValue);
	    // This relies on the deprecated Date(String) parser accepting the "dd-MMM-yyyy HH:mm:ss"
	    // text built above. An empty string makes this constructor throw before any scheduler is
	    // created.
	    Date startsDate = new Date(executionTime);
	    startingDate = formatter1.format(startsDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(startsDate); // set the time in calendar
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        // "repnone" with the hour and minute of the execution time makes this a single run on
        // startingDate.
        customProp.put("repType", "repnone");
        customProp.put("skipFrequency", 0);
        customProp.put("startingDate", startingDate);
        Long scheduleId = SchedulerHandler.createScheduler("WFReqExecTask_"+requestId,"custom",hours,minutes,0,0,"WFRequestExecutionSchedule", customProp);
        
        out.log(Level.INFO, "createWFRequestScheduleTask - executionTime :: "+executionTime);
        // The request is marked WORKFLOW_STATUS_SCHEDULED together with its execution time. The
        // mapping row stored next keeps the previous status and actions for when the schedule
        // fires.
        updateWFRequestExecutionTime(requestId, executionTime); //updating the WF_EXECUTION_TIME column in ADSMRequests table
        updateWFReqestScheduleMapping(requestId, scheduleId, loginId, comment, preWFStatusId, additionalActionsSt);
        
        return executionTime;
    }
	
	public static String getWFReqExecutionTime(String WFExecutionValue) {
		String executionTime = "";
		try {
		    SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MMM/yyyy hh:mm a", Locale.US);
		    SimpleDateFormat formatter2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
		    Long timeInMinutes = 0L;
		    Date executeTime = null;
		    if(WFExecutionValue.equalsIgnoreCase("30Minutes")){//Minutes
		    	timeInMinutes = 30L;
		    } else if(WFExecutionValue.equalsIgnoreCase("1Hour")){//Hours
		    	timeInMinutes = 60L;
		    } else if(WFExecutionValue.equalsIgnoreCase("2Hours")){//Hours
		    	timeInMinutes = 120L;
		    } else if(WFExecutionValue.equalsIgnoreCase("1Day")){//Days
		    	timeInMinutes = 1440L;
		    } else if (WFExecutionValue.startsWith("Afterdays")) { // For N number of days case
		    	// The count follows the 9-character "Afterdays" prefix. For example, "Afterdays3"
		    	// gives 3 * 24 * 60 = 4320 minutes. A non-numeric suffix throws, is caught below,
		    	// and leaves the result empty.
		    	long ndaysValue = Long.parseLong(WFExecutionValue.substring(9));
		    	System.out.println("getWFReqExecutionTime - N days value is :: "+ndaysValue);
	    		timeInMinutes = ndaysValue * 24 * 60 ;
	    	}
	    	// Zero minutes means no relative keyword matched. The value is then taken as an
	    	// absolute time in the form "dd/MMM/yyyy hh:mm a", and an empty value yields "".
	    	if(timeInMinutes != 0){
		    	long ONE_MINUTE_IN_MILLIS=60000;//millisecs
		    	Calendar date = Calendar.getInstance();
		    	long currentTime = date.getTimeInMillis();
		    	executeTime = new Date(currentTime + (timeInMinutes * ONE_MINUTE_IN_MILLIS));
		    	
		    } else if(!WFExecutionValue.equals("")){
		    	executeTime = formatter1.parse(WFExecutionValue);
		    }
	    	if(executeTime != null){
	    		// The result is always "dd-MMM-yyyy HH:mm:ss" in Locale.US, or "" when nothing
	    		// could be computed.
	    		executionTime = formatter2.format(executeTime);
	    	}
		} catch (Exception e){
			e.printStackTrace();
		}
		return executionTime;
	}
	
	/**
	 * This does nothing when no ADSMRequests row has the id. Errors are only printed.
	 */
	public static void updateWFRequestExecutionTime(Long requestId, String executionTime) {
	    try {
	    	DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequests",
					new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMRequests");
				r.set("WF_EXECUTION_TIME", executionTime);
				r.set("WORKFLOW_STATUS", WORKFLOW_STATUS_SCHEDULED);
				dataObj.updateRow(r);
				CommonUtil.getPersistence().update(dataObj);
			}
        } catch(Exception e){
	        e.printStackTrace();
        }
    }

	public static void updateWFReqestScheduleMapping(Long requestId, Long scheduleId,
			Long loginId, String comment, Long preWFStatusId, String additionalActionsSt) {
	    try {
	    	DataObject reqDataObject = CommonUtil.getPersistence().constructDataObject();
			Row requestRow = new Row("WFRequestScheduleMapping");
			requestRow.set("REQUEST_ID", requestId);
			requestRow.set("SCHEDULE_ID", scheduleId);
			requestRow.set("LOGIN_ID",loginId);
			requestRow.set("COMMENT",comment);
			requestRow.set("PREV_WORKFLOW_STATUS",preWFStatusId);
			requestRow.set("ADDITIONAL_ACTIONS",additionalActionsSt);
			reqDataObject.addRow(requestRow);
			CommonUtil.getPersistence().add(reqDataObject);
        } catch(Exception e){
	        e.printStackTrace();
        }
    }
	
	/**
	 * columnName must be a WFRequestScheduleMapping column. Only the first matching row is
	 * returned, and the table is empty when nothing matches.
	 */
	public static Hashtable getWFReqestScheduleMapping(String columnName, Long columnValue)
	{
		Hashtable requestDetails = new Hashtable();
		try{
			DataObject dataObj = CommonUtil.getPersistence().get("WFRequestScheduleMapping",
	    			new Criteria(Column.getColumn("WFRequestScheduleMapping", columnName), columnValue, 
						    			QueryConstants.EQUAL));
		    	if (!dataObj.isEmpty()) {
		    	    Row r = dataObj.getFirstRow("WFRequestScheduleMapping");
		    	    requestDetails.put("REQUEST_ID", r.get("REQUEST_ID"));
		    	    requestDetails.put("SCHEDULE_ID", r.get("SCHEDULE_ID"));
		    	    requestDetails.put("LOGIN_ID", r.get("LOGIN_ID"));
		    	    requestDetails.put("COMMENT", r.get("COMMENT"));
		    	    requestDetails.put("PREV_WORKFLOW_STATUS", r.get("PREV_WORKFLOW_STATUS"));
		    	    requestDetails.put("ADDITIONAL_ACTIONS", r.get("ADDITIONAL_ACTIONS"));
		    	}
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return requestDetails;
	}

	/**
	 * This overwrites SCHEDULE_TIME for every Task_Input row of the schedule, with no existence
	 * check.
	 */
	public static void updateTaskInputSchedulerTime(Long scheduleId, String executionTime) {
		try {
			UpdateQuery uq = new UpdateQueryImpl("Task_Input");
			uq.setUpdateColumn("SCHEDULE_TIME", executionTime);
			uq.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			DataAccess.update(uq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mapping rows owned by any of the given logins are reassigned to the admin login, so the
	 * schedules survive removal of those users.
	 */
	public static void changeOwnerForAllWFSchedulers(Long[] loginIds) {
	    try {
            	Criteria crit = new Criteria(Column.getColumn("WFRequestScheduleMapping", "LOGIN_ID"), loginIds, QueryConstants.IN);		
            	DataObject dataObj = CommonUtil.getPersistence().get("WFRequestScheduleMapping", crit);
            	Iterator it = dataObj.getRows("WFRequestScheduleMapping");
            	while (it.hasNext()) {
            	    Row row = (Row) it.next();
            	    row.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
            	    dataObj.updateRow(row);
            	}
            CommonUtil.getPersistence().update(dataObj);
            out.log(Level.INFO, "Workflow request Schedulers created by loginIds : "+Arrays.toString(loginIds) + " successfully moved to admin");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * The time summaries are matched to schedule ids by position, so both lists must be in the
	 * same order. Only the first schedule with an id greater than scheduleId is rescheduled,
	 * relative to scheduleTime.
	 */
	public static void scheduleNextSuccessiveTask(Long requestId, Long scheduleId, Long scheduleTime, Long reqMonitorId) {
		try{
			Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
			Long autoPolicyId =  AutomationUtil.getMgmtPolicyId(automationId);
			// Without a management policy there are no successive tasks to move.
			if(autoPolicyId !=null){
			    Long parentScheduleId = AutomationUtil.getSchedulerId(automationId);
				ArrayList<Long> scheduleIdList  = AutomationUtil.getSuccessiveTaskScheduleIdList(reqMonitorId,parentScheduleId);
				ArrayList<String> timeSummaryList = AutomationUtil.getTimeSummaryList(autoPolicyId);
				for(int i=0;i<scheduleIdList.size();i++){
					if(scheduleIdList.get(i)>scheduleId){
						scheduleTime = getSuccessiveTaskExecutionTime(timeSummaryList.get(i),scheduleTime);
						SchedulerUtil.updateNextScheduleTime(scheduleIdList.get(i),scheduleTime);
						updateSuccessiveTaskScheduleHistoryTime(scheduleIdList.get(i),scheduleTime);
						break;
					}
				}
			}else{
				out.log(Level.INFO, "Workflow request or Automation without any successive task");
			}
		}catch(Exception e){
			  out.log(Level.INFO, "Error in scheduling the next successive task");
			  e.printStackTrace();
		}
	}
	
	public static void updateSuccessiveTaskScheduleHistoryTime(Long scheduleId, Long time) {
	    try {
        	DataObject dataObj = CommonUtil.getPersistence().get("ADSMTIMEBASEDAUTOMATION",
        			new Criteria(Column.getColumn("ADSMTIMEBASEDAUTOMATION", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        	if (!dataObj.isEmpty()) {
        	    Row r = dataObj.getFirstRow("ADSMTIMEBASEDAUTOMATION");
        	    // TIME_SUMMARY is rewritten in the text form produced by getTimeString, so it
        	    // matches the new schedule time.
        	    r.set("TIME_SUMMARY",getTimeString(time));
        	    dataObj.updateRow(r);
        		CommonUtil.getPersistence().update(dataObj);
        	}
        }catch(Exception e){
	        e.printStackTrace();
        }
    }
	
	/**
	 * This formats the time as the Date1 text plus "H:M" in the default time zone. Minutes are not
	 * zero-padded, so 9:05 becomes "9:5". It returns null on failure.
	 */
	public static String getTimeString(Long time){
		String stringTime = null;
		try{
			Calendar curTaskCalendar = Calendar.getInstance();
            curTaskCalendar.setTimeInMillis(time);
            CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(curTaskCalendar.get(Calendar.DATE), curTaskCalendar.get(Calendar.MONTH), curTaskCalendar.get(Calendar.YEAR));
            stringTime = date.toString() + " " + curTaskCalendar.get(Calendar.HOUR_OF_DAY) + ":" + curTaskCalendar.get(Calendar.MINUTE);
		}catch(Exception e){
			e.printStackTrace();
		}
		return stringTime;
	}
}
