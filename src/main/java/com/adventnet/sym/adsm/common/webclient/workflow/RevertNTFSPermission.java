/*
 * Schedules a later revert of a permission-change request: it reads a duration from the action's
 * JSON value, builds a new task set with a one-time calendar schedule at the computed time, and
 * copies the original request's tasks into revert tasks under that task set. executeAction parses
 * the input and filters by request kind, executeActionForCVCRequest applies the duration check,
 * and createRevertSchedule builds every row in one DataObject that is persisted in a single add
 * call. The duration and durationType fields are filled by executeAction and read later by the
 * other two methods, so executeAction must run first.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

//Written to create a Revert Task for NTFS permission operation
public class RevertNTFSPermission extends AdditionalExecutionActions {
    /**
     * Raw duration from the action JSON, either a whole number or a "yyyy/MM/dd HH:mm:ss"
     * timestamp depending on durationType; it stays empty when the key is absent.
     */
    String duration = "";
    /**
     * Selects how duration is read: "date" for an absolute timestamp, or "minutes", "hours",
     * "days" or "ndays" for an offset from now; any other value leaves the revert time at the
     * current moment.
     */
    String durationType = "";
    
    @Override
    public void executeAction() {
        try {
            // The inherited value string must be a JSON object; a parse failure falls to the catch
            // below and no schedule is created.
            JSONObject durationJSON = new JSONObject(value);
            if(durationJSON.has("duration")) {
                // Read with get().toString() so both a numeric and a string duration become text,
                // e.g. 30 becomes "30".
                this.duration = durationJSON.get("duration").toString();
            }
            if(durationJSON.has("durationType")) {
                this.durationType = durationJSON.getString("durationType");
            }
            // Only CVC requests and automation tasks get a revert schedule; the request DO is
            // loaded with a criteria matching this requestId.
            if(isCVCRequest || isAutomationTask) {
                Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap","REQUEST_ID"), this.requestId, 0);
                DataObject dataObject = AutomationUtil.getWFRequestDO(this.requestId, criteria);
                if(dataObject != null) {
                    this.executeActionForCVCRequest(dataObject);
                }
            }
        } catch(Exception e) {
            // Every failure, including an unparsable duration or a failed persistence add, is
            // printed and swallowed, so callers never see it.
            e.printStackTrace();
        }
    }
    

    private void executeActionForCVCRequest(DataObject requestDO) throws Exception
    {
        // Only the revert-duration action schedules anything, and a duration of exactly "0" means
        // no revert; an empty duration still passes this check and then fails in parseInt.
        if(this.actionId.equals(AdditionalExecutionActions.REVERT_PERMISSION_DURATION) && !duration.equals("0")) {
            this.createRevertSchedule(requestDO);
        }
    }

    
    private void createRevertSchedule(DataObject requestDO) throws Exception {
        // All new rows are collected in this empty DataObject and stored together at the end, so
        // an exception part way through persists nothing.
        DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
        Long reqMonitorId = (Long) requestDO.getFirstValue("ADSMReqMonitorTaskSet","REQ_MONITOR_ID");
        
        Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
        reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorId);
        // SCHEDULE_ID holds 0 only until the real schedule exists; the same row object is updated
        // with the new id further down, before the add.
        reqMonitorTaskSetRow.set("SCHEDULE_ID", 0L);
        reqMonitorTaskSetRow.set("IS_EXECUTED", true);
        reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", true);
        reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_STARTED);
        dataObject.addRow(reqMonitorTaskSetRow);
        // Fills the generated REQ_MONITOR_TASKSET_ID now, because the schedule name and the child
        // task rows need it before persistence.
        DataAccess.fillGeneratedValues(dataObject);
        
        //Create Schedule
        Long taskSetId = (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
        String scheduleName = "Automaton_" + taskSetId + "" + System.currentTimeMillis();
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setScheduleType("None");
        Calendar cal = Calendar.getInstance();
        // A "date" duration is taken as an absolute time parsed with the JVM default time zone;
        // any other type is an offset added to the current time.
        if(durationType.equalsIgnoreCase("date")){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = sdf.parse(duration);
            long millis = date.getTime();
            cal.setTimeInMillis(millis);
        } else {
            // Throws NumberFormatException for a non-numeric or empty duration, e.g. "", which
            // aborts the whole schedule via executeAction's catch.
            Integer revertTime = Integer.parseInt(duration);
            cal.setTimeInMillis(System.currentTimeMillis());
            if(durationType.equalsIgnoreCase("minutes")) {
                // Example: duration "30" with type "minutes" at 10:45:00 gives 11:15:00 the same
                // day; Calendar rolls the day forward if the offset passes midnight.
                cal.add(Calendar.MINUTE, revertTime);
            } else if(durationType.equalsIgnoreCase("hours")) {
                cal.add(Calendar.HOUR, revertTime);
            } else if(durationType.equalsIgnoreCase("days") || durationType.equalsIgnoreCase("ndays")) {
                cal.add(Calendar.DATE, revertTime);
            }
        }
        // The computed moment is split into hour, minute and second plus day, month and year
        // fields, so the one-time schedule fires at that second.
        calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(cal.MONTH), cal.get(Calendar.YEAR));
        Row calRow = calRowConf.toCalendarRow();
        // The returned id links the schedule to both the task set row and the time-based
        // automation row below.
        Long scheduleId = this.fillTimeBasedSchedule(dataObject , scheduleName, calRow);
        reqMonitorTaskSetRow.set("SCHEDULE_ID", scheduleId);
        
        //Create a time based rule
        CalendarRowConfig.Date1 date = new CalendarRowConfig.Date1(cal.get(Calendar.DAY_OF_MONTH), cal.get(cal.MONTH), cal.get(Calendar.YEAR));
        CalendarRowConfig.Time1 time = new CalendarRowConfig.Time1(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        
        Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
        timeBasedAutoRow.set("SCHEDULE_ID",scheduleId);
        timeBasedAutoRow.set("CREATION_TIME",System.currentTimeMillis());
        // The summary text is built from the same date and time values as the schedule.
        timeBasedAutoRow.set("TIME_SUMMARY",date.toString() + " " +  time.toString());
        dataObject.addRow(timeBasedAutoRow);
        
        // Default request action used for every revert task of a non-automation request;
        // automation tasks overwrite it per source task.
        Long requestAction = 5002L;
        
        //Revert operation is needed here
        Iterator monitorTaskIt = requestDO.getRows("ADSMReqMonitorTask");
        // One new revert task is created under the new task set for each task of the original
        // request.
        while(monitorTaskIt.hasNext()) {
            Row taskRow = (Row)monitorTaskIt.next();
            Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");         
            if(isAutomationTask) {
                Long reqAction = (Long) taskRow.get("REQUEST_ACTION");
                // Source action 5003 maps to 5004 and every other source action to 5008.
                if(reqAction.compareTo(5003L) == 0) {
                    requestAction = 5004L;
                } else {
                    requestAction = 5008L;
                }
            }
            reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
            reqMonitorTaskRow.set("REQUEST_ACTION", requestAction);
            reqMonitorTaskRow.set("CREATION_TIME",System.currentTimeMillis());
            dataObject.addRow(reqMonitorTaskRow);

            if(isAutomationTask) {
                // For automation tasks, every single-input row of the request, with all its
                // multi-input rows, is copied onto the new task.
                Iterator singleInputTaskIt = requestDO.getRows("ReqMonitorTaskInputDetails");
                while(singleInputTaskIt.hasNext()){
                    Row singleInputRow = (Row)singleInputTaskIt.next();
                    Row newSingleInputRow = new Row("ReqMonitorTaskInputDetails");
                    newSingleInputRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                    newSingleInputRow.set("VARIABLE_NAME", singleInputRow.get("VARIABLE_NAME"));
                    newSingleInputRow.set("VALUE", singleInputRow.get("VALUE"));
                    newSingleInputRow.set("IS_MULTIPLE_VALUE", singleInputRow.get("IS_MULTIPLE_VALUE"));
                    dataObject.addRow(newSingleInputRow);
                    Iterator multiInputIt = requestDO.getRows("ReqMonitorTaskMultiInput");
                    while(multiInputIt.hasNext()){
                        Row multiInputRow = (Row)multiInputIt.next();
                        Row newMultiInputRow = new Row("ReqMonitorTaskMultiInput");
                        newMultiInputRow.set("TASK_SINGLE_INPUT_ID", newSingleInputRow.get("TASK_SINGLE_INPUT_ID"));
                        newMultiInputRow.set("CLIENT_VALUE", multiInputRow.get("CLIENT_VALUE"));
                        newMultiInputRow.set("SERVER_VALUE", multiInputRow.get("SERVER_VALUE"));
                        dataObject.addRow(newMultiInputRow);
                    }
                    // Looks up the object GUIDs recorded as results of the original task and
                    // copies each onto the new task's result details.
                    ArrayList<Long> reqMonitorTaskIdList = new ArrayList<Long>();
                    reqMonitorTaskIdList.add((Long)taskRow.get("REQ_MONITOR_TASK_ID"));
                    DataObject dataObj = AutomationUtil.getReqMonitorTaskIdVsGuidListDO(reqMonitorTaskIdList);
                    Iterator itr = dataObj.getRows("ReqMonitorTaskResultDetails");
                    while(itr.hasNext()){
                        Row r = (Row)itr.next();
                        String guid = (String)r.get("OBJECT_GUID");
                        Row newResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
                        newResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                        newResultDetailsRow.set("OBJECT_GUID",guid);
                        dataObject.addRow(newResultDetailsRow);
                    }
                }
            } else {
                Long resultGenerationId = 0L;
                DataObject resultDO = null;
                // The result table name is computed from generation id 0, and resultDO stays null
                // when the task has no generation mapping, in which case no permission rows are
                // matched below.
                String resultTable = FileServerMgmtHandler.getModifyFolderResultTableName(resultGenerationId);
                Row resultGenRow = requestDO.getRow("RequestCVCResultGenerationMap",new Criteria(Column.getColumn("RequestCVCResultGenerationMap","REQ_MONITOR_TASK_ID"), taskRow.get("REQ_MONITOR_TASK_ID"),0));
                if(resultGenRow != null) {
                    resultGenerationId = (Long)resultGenRow.get("REPORT_GENERATION_ID");
                    resultDO = FileServerMgmtUtil.getFolderModificationResult(resultGenerationId);
                }

                Criteria cvcCriteria = new Criteria(Column.getColumn("WFCVCDataSummary","REQ_MONITOR_TASK_ID"),taskRow.get("REQ_MONITOR_TASK_ID"),0);
                cvcCriteria = cvcCriteria.and(new Criteria(Column.getColumn("WFCVCDataSummary","IS_REMOVED"),false,0));
                // cvcDO holds the task's non-removed summary rows with their permission data; it
                // is fetched before the extra ACTION_RESULT condition is added.
                DataObject cvcDO = WorkFlowUtil.getCVCWorkFlowObjectsDO(cvcCriteria);
                // The narrowed criteria selects only rows whose ACTION_RESULT is null from
                // requestDO.
                cvcCriteria = cvcCriteria.and(new Criteria(Column.getColumn("WFCVCDataSummary","ACTION_RESULT"),null,0));
                Iterator cvcDataIt = requestDO.getRows("WFCVCDataSummary", cvcCriteria);              

                while(cvcDataIt.hasNext()) {
                    Row cvcDataRow = (Row)cvcDataIt.next();
                    Long actionId = (Long)cvcDataRow.get("ACTION_ID");                
                    // Group-membership actions are copied as revert rows directly, without the
                    // access-mask filtering applied to the rest.
                    if(actionId.equals(WorkFlowUtil.ADD_TO_GROUP_HAVING_SAME_PERMISSION) || actionId.equals(WorkFlowUtil.ADD_TO_GROUP_ASSIGN_PERMISSION_TO_GROUP)) {
                        this.addCVCDataSummaryRow(dataObject, cvcDataRow, reqMonitorTaskRow,actionId);
                        continue;
                    }

                    String cvcDataJSONStr = (String)cvcDataRow.get("CVC_DATA_SUMMARY");
                    JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
                    Long folderId = null;
                    Long permId = null;
                    if(cvcDataJSON.has("CVC_FOLDER_INPUT_ID"))
                    {
                        folderId = cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID");
                    }
                    if(cvcDataJSON.has("CVC_PERMISSION_INPUT_ID"))
                    {
                        permId = cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID");
                    }
                    // Collects the access-mask ids for this permission input; a missing
                    // CVC_PERMISSION_INPUT_ID leaves permId null in this criteria.
                    Criteria c1 =new Criteria(Column.getColumn("CVCAccessMaskData","PERM_DATA_ID"), permId,0);
                    ArrayList<Long>maskIdList=new ArrayList<Long>();
                    Iterator maskIt = cvcDO.getRows("CVCAccessMaskData",c1);
                    while(maskIt.hasNext()){
                        Row maskRow=(Row)maskIt.next();
                        Long uniqueId = (Long)maskRow.get("UNIQUE_ID");
                        maskIdList.add(uniqueId);
                    }                   
                    Boolean isNtfs=true;
                    JSONArray maskIdJSONArray = new JSONArray();

                    // Keeps result rows for this folder whose permission id is among the collected
                    // masks and whose error code is 0 or -1.
                    c1 =new Criteria(Column.getColumn(resultTable,"CVC_FOLDER_ID"),folderId,0);
                    c1 = c1.and(new Criteria(Column.getColumn(resultTable,"CVC_PERMISSION_ID"),StrUtil.getLongArray(maskIdList),8));
                    c1 = c1.and(new Criteria(Column.getColumn(resultTable,"ERROR_CODE"),new Long[]{0L, -1L},8));
                    if(resultDO != null) {
                        Iterator resultValueIt = resultDO.getRows(resultTable,c1);
                        while(resultValueIt.hasNext()){ 
                            Row resultValueRow =(Row)resultValueIt.next();
                            Long maskId=(Long)resultValueRow.get("CVC_PERMISSION_ID");
                            maskIdJSONArray.put(maskId);
                        }                           
                    }
                    //If no value during result then no need to add
                    if(maskIdJSONArray.length() == 0){
                        continue;
                    }
                    // Replaces the mask list with only the masks found in the results, and writes
                    // the JSON back into the request row so the copy picks it up.
                    cvcDataJSON.put("CVC_ACCESS_MASK_INPUT_ID",maskIdJSONArray);
                    cvcDataRow.set("CVC_DATA_SUMMARY",cvcDataJSON.toString());
                    this.addCVCDataSummaryRow(dataObject, cvcDataRow, reqMonitorTaskRow,actionId);
                }
            }
        }
        // Without any summary row, a non-automation request persists nothing, so the task set and
        // schedule built above are dropped.
        if(dataObject.containsTable("WFCVCDataSummary") || isAutomationTask) {
            CommonUtil.getPersistence(new boolean[0]).add(dataObject);
        }
    }
    
    /**
     * Copies a CVC summary row onto the new revert task, keeping its CVC_DATA_ID, summary JSON and
     * action values, but swapping the edit action for the revert action WorkFlowUtil maps from it
     * and this subCategoryId, and marking it as not yet executed with no multiple edit actions.
     */
    private void addCVCDataSummaryRow(DataObject dataObject, Row cvcDataRow, Row reqMonitorTaskRow, Long editActionId) throws Exception {
        Long revertEditActionId = WorkFlowUtil.getRevertEditActionId(editActionId, this.subCategoryId);
        Row summaryRow = new Row("WFCVCDataSummary");
        summaryRow.set("CVC_DATA_ID",cvcDataRow.get("CVC_DATA_ID"));
        summaryRow.set("CVC_DATA_SUMMARY",cvcDataRow.get("CVC_DATA_SUMMARY"));
        summaryRow.set("REQ_MONITOR_TASK_ID",reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
        summaryRow.set("ACTION_ID", revertEditActionId);
        summaryRow.set("ACTION_VALUE",cvcDataRow.get("ACTION_VALUE"));
        summaryRow.set("ACTION_VALUE_ID",cvcDataRow.get("ACTION_VALUE_ID"));
        summaryRow.set("ACTION_VALUE_DOMAIN",cvcDataRow.get("ACTION_VALUE_DOMAIN"));
        summaryRow.set("IS_EXECUTED",false);
        summaryRow.set("HAS_MULTIPLE_EDIT_ACTIONS",false);
        dataObject.addRow(summaryRow);
    }

}
