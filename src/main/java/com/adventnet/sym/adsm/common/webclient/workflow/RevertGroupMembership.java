/*
 * Schedules the automatic reversal of group memberships that a workflow request granted, for a set
 * duration or until a set date. executeAction reads the duration from the JSON `value` and loads
 * the request's data object. executeActionForRequest then creates a task set, a one-time schedule
 * and remove-from-group tasks, and links any delayed tasks to them. The scheduleId and taskSetId
 * fields are filled by createRevertSchedule and read by updateDelayedTaskDetails, so the two must
 * run in that order. getCompressedTasks packs the group-to-users success map into as few tasks as
 * it can.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RevertGroupMembership extends AdditionalExecutionActions {
	
	/**
	 * Both fields come from the action's JSON `value`; a key missing from that JSON leaves the
	 * field as it was.
	 */
	String duration = "";
	String durationType = "";
	/**
	 * Filled by createRevertSchedule and passed on by updateDelayedTaskDetails to each delayed
	 * task as an input.
	 */
	Long scheduleId = 0l;
	Long taskSetId = 0l;
	
	public RevertGroupMembership() {
	}
	
	@Override
	public void executeAction() {
		try {
			JSONObject durationJSON = new JSONObject(value);
			// "duration" is read with toString, so a number or a string both work; it holds a
			// count or a date text, depending on durationType.
			if (durationJSON.has("duration")) {
				duration = durationJSON.get("duration").toString();
			}
			if (durationJSON.has("durationType")) {
				durationType = durationJSON.getString("durationType");
			}
			// Limits the workflow data object fetched to rows mapped to this request.
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
			DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
			if (dataObject != null) {
				executeActionForRequest(dataObject);
			}
			
		} catch (Exception e) {
			// Any failure, including a bad duration format or a persistence error, is only
			// printed, so no revert schedule is made.
			e.printStackTrace();
		}
	}
	
	private void executeActionForRequest(DataObject requestDO) throws Exception {
		// Runs only when at least one group membership succeeded or some delayed tasks are
		// waiting; otherwise there is nothing to revert or link.
		if ((actionId.equals(REVERT_MEMBERSHIP_DURATION)) && (!duration.equals("0")) && ((!groupUserSuccessMap.isEmpty()) || (delayedTaskProps != null && !delayedTaskProps.isEmpty()))) // if duration value is 0 ,it means  no revert monitor task
		{
			createRevertSchedule(requestDO);
			updateDelayedTaskDetails();	
		}
		
	}
	
	/**
	 * Builds the task set, schedule, summary and revert tasks in one data object, then persists it
	 * all with a single add at the end.
	 */
	private void createRevertSchedule(DataObject requestDO) throws Exception{
		HashMap<String,ArrayList<String>> toRevertGroupUsers = groupUserSuccessMap;
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Long reqMonitorId = (Long) requestDO.getFirstValue("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID");
		Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
		reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorId);
		reqMonitorTaskSetRow.set("SCHEDULE_ID", 0l);
		reqMonitorTaskSetRow.set("IS_EXECUTED", true);
		reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", true);
		reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_STARTED);
		dataObject.addRow(reqMonitorTaskSetRow);
		// The generated task set id is needed right away, for the schedule name and as the foreign
		// key of each new task row.
		DataAccess.fillGeneratedValues(dataObject);
		taskSetId = (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
		// The current time in milliseconds is appended so that repeated runs for the same task set
		// get distinct schedule names.
		String scheduleName = "Automaton_"+taskSetId+""+ System.currentTimeMillis();
		CalendarRowConfig calRowConf = new CalendarRowConfig();
		calRowConf.setScheduleType("None");
		Calendar cal = Calendar.getInstance();
		// For "date" the duration is an absolute time, either "yyyy/MM/dd HH:mm:ss" or "yyyy-MM-dd
		// HH:mm:ss", chosen by whether it contains a slash.
		if (durationType.equalsIgnoreCase("date")) {
			SimpleDateFormat sdf;
            if(duration.contains("/")){
            	sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            }else{
            	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            Date date = sdf.parse(duration);
            long millis = date.getTime(); 
            cal.setTimeInMillis(millis);
		}
		else {
			// For other types the duration is a count added to now: for example, "hours" with "3"
			// at 10:15:00 gives 13:15:00. Any other type leaves the time at now, and non-numeric
			// text throws.
			Integer revertTime = Integer.parseInt(duration);
			cal.setTimeInMillis(System.currentTimeMillis());
			if (durationType.equalsIgnoreCase("minutes")) {
				cal.add(Calendar.MINUTE, revertTime);
			} 
			else if (durationType.equalsIgnoreCase("hours")) 
			{
				cal.add(Calendar.HOUR, revertTime);
			} 
			else if (durationType.equalsIgnoreCase("days") || durationType.equalsIgnoreCase("ndays")) 
			{
				cal.add(Calendar.DAY_OF_MONTH, revertTime);
			}
		}
		// The schedule's time and start date are taken from the same calendar, so together they
		// name one exact instant.
		calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
				
		calRowConf.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH),
		cal.get(Calendar.YEAR));
		
        Row calRow = calRowConf.toCalendarRow();
           
		// The schedule id is written back into the task set row, which until now held the
		// placeholder 0.
		scheduleId = fillTimeBasedSchedule(dataObject, scheduleName, calRow);
		reqMonitorTaskSetRow.set("SCHEDULE_ID", scheduleId); 
        CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(cal.get(Calendar.DATE),cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
        CalendarRowConfig.Time1 time = new CalendarRowConfig.Time1(cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
        // Stores a readable date and time of the planned revert with the schedule id.
        Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
        timeBasedAutoRow.set("SCHEDULE_ID", scheduleId);
        timeBasedAutoRow.set("CREATION_TIME", System.currentTimeMillis());
        timeBasedAutoRow.set("TIME_SUMMARY", date.toString()+" "+time.toString());
        dataObject.addRow(timeBasedAutoRow);
        
		Iterator monitorTaskIt=requestDO.getRows("ADSMReqMonitorTask");
		while (monitorTaskIt.hasNext()) {
			Row taskRow = (Row)monitorTaskIt.next();
			// This holds the original action id of the task. It maps an add-to-group action to its
			// matching remove action. Task rows of any other action are skipped.
			Long requestId = (Long)taskRow.get("REQUEST_ACTION");
			// Only these five add-to-group actions have a matching remove action below.
			if (!WorkFlowUtil.ADDTO_GROUP_ACTION_ID.equals(requestId) && !WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID.equals(requestId)
					&& !WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID.equals(requestId) && !WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID.equals(requestId)
					&& !WorkFlowUtil.ADD_USER_TO_O365_GROUP.equals(requestId)) {
				continue;
			}
			// Group names are looked up from the request's first task input row. The duration
			// entry is excluded so that it is not mistaken for a group.
			Row lastInputRow = requestDO.getRow("ReqMonitorTaskInputDetails");
			Criteria crit2 = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","TASK_SINGLE_INPUT_ID"),lastInputRow.get("TASK_SINGLE_INPUT_ID"),QueryConstants.EQUAL);
			crit2 = crit2.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","CLIENT_VALUE"), "REVERT_GROUP_MEMBERSHIP_DURATION", QueryConstants.NOT_EQUAL));
			Iterator groupSidIt = requestDO.getRows("ReqMonitorTaskMultiInput",crit2);
			HashMap sidToGroupNameMap = new HashMap();
			while (groupSidIt.hasNext()) {
				Row groupSidRow = (Row)groupSidIt.next();
				sidToGroupNameMap.put(groupSidRow.get("SERVER_VALUE"), groupSidRow.get("CLIENT_VALUE"));
			}
			// Only the first add-to-group task row gets the compressed revert tasks.
			Iterator taskIt = getCompressedTasks(toRevertGroupUsers).entrySet().iterator();
			while (taskIt.hasNext()) {
				Map.Entry task = (Map.Entry) taskIt.next();
				HashMap<String, ArrayList<String>> taskDetails = (HashMap) task.getValue();
				// One remove task is made per compressed task, and its action is the counterpart
				// of the original add action.
				Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
				reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
				if(requestId.equals(WorkFlowUtil.ADDTO_GROUP_ACTION_ID))
				{
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID);
				}
				else if(requestId.equals(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID))
				{
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.GROUP_REMOVEFROM_GROUP_ACTION_ID);
				}
				else if(requestId.equals(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID))
				{
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID);
				}
				else if(requestId.equals(WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID))
				{
					
					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.CONTACT_REMOVEFROM_GROUP_ACTION_ID);
				}
				else if(requestId.equals(WorkFlowUtil.ADD_USER_TO_O365_GROUP))
				{

					reqMonitorTaskRow.set("REQUEST_ACTION", WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP);
				}
				reqMonitorTaskRow.set("CREATION_TIME", System.currentTimeMillis());
				dataObject.addRow(reqMonitorTaskRow);
				Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","REQ_MONITOR_TASK_ID"),taskRow.get("REQ_MONITOR_TASK_ID"),QueryConstants.EQUAL);
				CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails",crit);		
					// Each user GUID in the compressed task becomes a result row of the new task,
					// marking it as an object to remove.
					Iterator guidIt =  taskDetails.get("TaskUsers").iterator();
					while (guidIt.hasNext()) {
						String guidRow = (String)guidIt.next();
						Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
						reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
						reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", guidRow);
						dataObject.addRow(reqMonitorTaskResultDetailsRow);
					}	
					// A single multi-value input named "RemoveFromGroup" carries all groups of
					// this task.
					Row reqMonitorTaskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
					reqMonitorTaskInputDetailsRow.set("VARIABLE_NAME", "RemoveFromGroup");
					reqMonitorTaskInputDetailsRow.set("IS_MULTIPLE_VALUE", true);
					reqMonitorTaskInputDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
					dataObject.addRow(reqMonitorTaskInputDetailsRow);
					Iterator sidIt = taskDetails.get("TaskGroups").iterator();
					while (sidIt.hasNext()) {
						String groupSid = (String)sidIt.next();
						Row reqMonitorTaskMulitInputRow = new Row("ReqMonitorTaskMultiInput");
						reqMonitorTaskMulitInputRow.set("TASK_SINGLE_INPUT_ID", reqMonitorTaskInputDetailsRow.get("TASK_SINGLE_INPUT_ID"));
						// A SID missing from the request's inputs gets a null group name here.
						reqMonitorTaskMulitInputRow.set("CLIENT_VALUE", sidToGroupNameMap.get(groupSid));
						reqMonitorTaskMulitInputRow.set("SERVER_VALUE", groupSid);
						dataObject.addRow(reqMonitorTaskMulitInputRow);
					}
				}
				// Stops after the first matching add task, so the revert tasks are created only
				// once, even if the request has several add tasks.
				break;
			}
		CommonUtil.getPersistence().add(dataObject);
	}
	
	/**
	 * Returns a map of "Task0", "Task1" and so on, each holding "TaskUsers" and "TaskGroups"
	 * lists, so that every user in a task leaves every group in it. For example, G1:[u2,u1],
	 * G2:[u1,u2], G3:[u3] gives Task0 users [u1,u2] with groups [G1,G2], and Task1 users [u3] with
	 * group [G3].
	 */
	private HashMap getCompressedTasks(HashMap<String,ArrayList<String>> groupUserMap){
		
		HashMap<String,ArrayList<String>> userGroupMap = new HashMap<String,ArrayList<String>>();
		HashMap<String,ArrayList<String>> inputMap = new HashMap<String,ArrayList<String>>();
		HashMap<String,HashMap<String,ArrayList<String>>> taskList = new HashMap<String,HashMap<String,ArrayList<String>>>();
		ArrayList<String> userList = new ArrayList<String>();
		
		Iterator i = groupUserMap.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry groupUsers = (Map.Entry) i.next();
			// Sorts the caller's lists in place, so equal member sets compare equal as lists
			// whatever order they came in.
			Collections.sort((ArrayList)groupUsers.getValue());
			for(String user: (ArrayList<String>)groupUsers.getValue()) {
				if(!userList.contains(user)) {
					userList.add(user);
					userGroupMap.put(user, new ArrayList<String>());
				}
				ArrayList<String> groups = userGroupMap.get(user);
				groups.add(groupUsers.getKey().toString());				
			}
		}
		i = userGroupMap.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry userGroups = (Map.Entry) i.next();
			Collections.sort((ArrayList)userGroups.getValue());
		}
		Collection groupUserValues = groupUserMap.values();
		Collection userGroupValues = userGroupMap.values();
		// Counts the distinct member lists on each side, to pick the view that merges into fewer
		// tasks.
		Set<ArrayList<String>> uniqueGroupUserValues = new HashSet<ArrayList<String>>(groupUserValues);
		Set<ArrayList<String>> uniqueUserGroupValues = new HashSet<ArrayList<String>>(userGroupValues);
		
				
		boolean userCheck = true;
		inputMap = groupUserMap;
		// The user-to-groups view is used only when it has strictly fewer distinct lists; on a tie
		// the group view is kept.
		if(uniqueGroupUserValues.size() > uniqueUserGroupValues.size()) {
			inputMap = userGroupMap;
			userCheck = false;
		}
		
		i = inputMap.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry mapRows = (Map.Entry) i.next();
			boolean included = false;
			
			// Joins this entry to an existing task whose list equals its own, adding its key to
			// that task's other list.
			Iterator taskIterator = taskList.entrySet().iterator();
			while (taskIterator.hasNext()) {
				Map.Entry task = (Map.Entry) taskIterator.next();
				HashMap<String, ArrayList<String>> taskDetails = (HashMap) task.getValue();
				if (taskDetails.get(userCheck?"TaskUsers":"TaskGroups").equals(mapRows.getValue()))
				{
					taskDetails.get(userCheck?"TaskGroups":"TaskUsers").add(mapRows.getKey().toString());
					included = true;
					break;
				}
				
			}
			
			// In the new task the entry's own list is reused as is, not copied, and its key starts
			// the other list.
			if(!included) {
				HashMap<String, ArrayList<String>> taskDetails = new HashMap<String, ArrayList<String>>();
				ArrayList<String> taskUsers = new ArrayList<String>();
				taskUsers.add(mapRows.getKey().toString());
				taskDetails.put(userCheck?"TaskUsers":"TaskGroups", (ArrayList)mapRows.getValue());
				taskDetails.put(userCheck?"TaskGroups":"TaskUsers", taskUsers);
				taskList.put("Task"+(taskList.size()), taskDetails);
			}			
		}
		return taskList;
	}
	
	/**
	 * Chains the delayed tasks into one dependency line and gives each the revert schedule and
	 * task set ids.
	 */
	private void updateDelayedTaskDetails() throws Exception{
		
		if(delayedTaskProps != null && !delayedTaskProps.isEmpty()){
			DataObject delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
			int delayedTaskCount = delayedTaskProps.size();
			int count= 0;
			Iterator itr = delayedTaskProps.keySet().iterator();
			// Holds the id last handled across all GUIDs, so the chain continues from one GUID's
			// list into the next.
			Long prevDelayedTaskId = 0L;
			while(itr.hasNext()){
				count++;
				String guid = (String) itr.next();
				ArrayList delayedTaskIds = (ArrayList) delayedTaskProps.get(guid);
				
				for(int i=0;i<delayedTaskIds.size();i++){
					// Ids are parsed through their string form, so both numbers and numeric
					// strings are accepted.
					Long delayedTaskId = Long.parseLong(String.valueOf(delayedTaskIds.get(i)));
					// The first id has no predecessor. For example, {a:[1,2], b:[3]} makes 2
					// depend on 1 and 3 depend on 2, in map iteration order.
					if(!prevDelayedTaskId.equals(0L))
					{
						DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId, "dependent_task_id", prevDelayedTaskId.toString());
					}
					DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId, "SCHEDULE_ID", scheduleId.toString());
					DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId, "REQ_MON_TASK_SET_ID", taskSetId.toString());
					
					// Only the very last delayed task, the last id of the last GUID, gets the
					// duration and its type.
					if(count == delayedTaskCount && i == delayedTaskIds.size()-1){
						DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId, "duration", duration);
						DelayedTaskUtil.addInputrow(delayedTaskDO, delayedTaskId, "duration_type", durationType);
					}
					prevDelayedTaskId = delayedTaskId;
				}
			}
			// All input rows are saved in one update call.
			CommonUtil.getPersistence().update(delayedTaskDO);	
		}
	}

}
