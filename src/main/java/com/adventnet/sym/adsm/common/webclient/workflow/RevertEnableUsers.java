/*
 * Schedules a follow-up task set that runs a disableUsers input, at a computed time, against the
 * objects handled by a request's original tasks. executeAction parses the duration and its type
 * from the JSON in the inherited value field into two fields. It then loads the request's data
 * object and passes it on. For the revert action with a non-zero duration, createRevertSchedule
 * builds every row in one data object: a task set, its time-based schedule, a summary row, and one
 * new task per original task carrying that task's object GUIDs. The whole data object is then
 * added to persistence in one call.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class RevertEnableUsers extends AdditionalExecutionActions {
    /**
     * Both stay empty when the JSON lacks the key. createRevertSchedule reads them, so
     * executeAction must fill them first.
     */
    String duration = "";
    String durationType = "";
    
    @Override
    public void executeAction() {
        try {
            // Malformed JSON in value, or any later exception, ends the action through the catch
            // below, which only prints the error.
            JSONObject durationJSON = new JSONObject(value);
            
            if(durationJSON.has("duration")){    
                duration = durationJSON.getString("duration");
            }
            
            if(durationJSON.has("durationType")){
                durationType = durationJSON.getString("durationType");
            }
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId,QueryConstants.EQUAL);
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            // A request with no matching data object schedules nothing.
            if(dataObject != null){
                executeActionForRequest(dataObject);
            }
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only the revert action with a duration other than the string "0" schedules anything. An
     * empty duration passes this check but throws when parsed, and executeAction catches the
     * exception.
     */
    private void executeActionForRequest(DataObject requestDO) throws Exception {
        //Create a schedule according to the duration and then the tasks and its corresponding inputs
        if(this.actionId.equals(AdditionalExecutionActions.REVERT_ENABLE_USER_DURATION) && !duration.equals("0")) {
            createRevertSchedule(requestDO);
        }
    }
    
    private void createRevertSchedule(DataObject requestDO) throws Exception {
        DataObject dataObject = (DataObject)CommonUtil.getPersistence().constructDataObject();
        //Create schedule
        Long reqMonitorId = (Long)requestDO.getFirstValue("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID");
        Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
        reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorId);
        // 0 is a placeholder until fillTimeBasedSchedule supplies the real schedule id below.
        reqMonitorTaskSetRow.set("SCHEDULE_ID", Long.valueOf(0L));
        reqMonitorTaskSetRow.set("IS_EXECUTED", Boolean.valueOf(true));
        reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", Boolean.valueOf(true));
        reqMonitorTaskSetRow.set("EXECUTION_STATUS", Integer.valueOf(WorkFlowUtil.TASKSET_SCHEDULER_STARTED));
        dataObject.addRow(reqMonitorTaskSetRow);
        // Generated keys are filled now so the task-set id is known before persisting; it names
        // the schedule and links every new task row.
        DataAccess.fillGeneratedValues(dataObject);
        Long taskSetId = (Long)reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
        // There is no separator between the id and the time: task set 42 at millis 5000 gives
        // "Automaton_425000".
        String scheduleName = "Automaton_"+taskSetId+""+System.currentTimeMillis();
        
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setScheduleType("None");
        
        Calendar cal = Calendar.getInstance();
        // A "date" duration is an absolute time in yyyy/MM/dd HH:mm:ss, and any other type is an
        // integer offset from now. Example: "3" with "hours" at 10:15:00 gives 13:15:00. An
        // unrecognised type leaves the time at now.
        if(durationType.equalsIgnoreCase("date")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = sdf.parse(duration);
            long millis = date.getTime();
            cal.setTimeInMillis(millis);
        } else {
            Integer revertTime = Integer.parseInt(duration);
            cal.setTimeInMillis(System.currentTimeMillis());
            if(durationType.equalsIgnoreCase("minutes")) {
                cal.add(Calendar.MINUTE, revertTime);
            } else if(durationType.equalsIgnoreCase("hours")) {
                cal.add(Calendar.HOUR, revertTime);
            } else if(durationType.equalsIgnoreCase("days") || durationType.equalsIgnoreCase("ndays")) {
                cal.add(Calendar.DATE, revertTime);
            }
        }
        
        calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        // Calendar.MONTH is zero-based (January is 0) and is passed unchanged.
        calRowConf.setStartDate(cal.get(Calendar.DATE), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        Row calRow = calRowConf.toCalendarRow();
        
        Long scheduleId = fillTimeBasedSchedule(dataObject, scheduleName, calRow);
        // Replaces the 0 placeholder with the created schedule's id.
        reqMonitorTaskSetRow.set("SCHEDULE_ID", scheduleId);
        
        CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(cal.get(Calendar.DATE),cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        CalendarRowConfig.Time1 time = new CalendarRowConfig.Time1(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        
        Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
        timeBasedAutoRow.set("SCHEDULE_ID", scheduleId);
        timeBasedAutoRow.set("CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
        // A readable summary built from the same date and time parts as the schedule.
        timeBasedAutoRow.set("TIME_SUMMARY", date.toString()+" "+time.toString());
        dataObject.addRow(timeBasedAutoRow);
        
        // One new task is created per original task of the request. REQUEST_ACTION 1 and the
        // disableUsers variable are the same for all of them.
        Iterator monitorTaskIt = requestDO.getRows("ADSMReqMonitorTask");
        while(monitorTaskIt.hasNext()) {
            Row taskRow = (Row)monitorTaskIt.next();
            String actionName = "disableUsers";
            Long requestAction = 1L;
            Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
            reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID",reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
            reqMonitorTaskRow.set("REQUEST_ACTION", requestAction);
            reqMonitorTaskRow.set("CREATION_TIME",Long.valueOf(System.currentTimeMillis()));
            dataObject.addRow(reqMonitorTaskRow);
            Criteria crit  = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), taskRow.get("REQ_MONITOR_TASK_ID"), QueryConstants.EQUAL);
            DataObject guidDO = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails",crit);
            
            // Copies every OBJECT_GUID recorded for the original task onto the new task, so the
            // new task covers the same objects.
            Iterator guidIt = guidDO.getRows("ReqMonitorTaskResultDetails");
            while(guidIt.hasNext()){
               Row r = (Row)guidIt.next();
               String guidRow = r.get("OBJECT_GUID").toString(); 
               Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
               reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID",reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
               reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", guidRow);
               dataObject.addRow(reqMonitorTaskResultDetailsRow);
            }
             
            // Names the variable and flags it multi-valued; no value column is set here.
            Row reqMonitorTaskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
            reqMonitorTaskInputDetailsRow.set("VARIABLE_NAME", actionName);
            reqMonitorTaskInputDetailsRow.set("IS_MULTIPLE_VALUE", Boolean.valueOf(true));
            reqMonitorTaskInputDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
            dataObject.addRow(reqMonitorTaskInputDetailsRow);
        }
             
        // All rows built above are written in one add. An exception here propagates to
        // executeAction, which prints it.
        CommonUtil.getPersistence().add(dataObject);
        
    }

}
