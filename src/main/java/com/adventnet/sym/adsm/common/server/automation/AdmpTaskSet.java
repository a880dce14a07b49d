/*
 * Models one set of automation tasks and its time offset, built from request JSON or from a
 * database row, then written back as policy rows, run-history rows or JSON. The owned AdmpTask
 * list does the per-task work: most methods loop over it and delegate, or combine the per-task
 * answers. A time summary such as a JSON object mapping a unit key to an amount is parsed into
 * timeType and timeValue. For time-based sets, calculateScheduleTime shifts a calendar by that
 * offset, and the result is kept in curTaskCalendar so the caller can chain the next set from it.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmpTaskSet {

  Long taskSetId = null;
  String taskSetName = "";
  Integer regenerateReport = 0;
  Integer priority = 1;
  String timeSummary = "0";
  /**
   * Unit and amount default to 30 days until a time summary is parsed; calculateScheduleTime
   * compares timeType against exactly the three unit keys it handles.
   */
  String timeType = "admp.reports.user_reports.logonhour_report.reportinput.days";
  String timeValue = "30";
  /**
   * Calendar from the last calculateScheduleTime call; addTimeBasedAdmpTaskSetHistoryRow returns
   * it so the next set can start from it.
   */
  Calendar curTaskCalendar = null;
  Long loginId = Long.valueOf(0);

  public void setLoginId(Long loginId) {
    this.loginId = loginId;
  }

  ArrayList<AdmpTask> admpTaskList = new ArrayList<AdmpTask>();

  public ArrayList<AdmpTask> getAdmpTaskList() {
    return admpTaskList;
  }

  // The summary is a JSON object whose first key is the time unit and its value the amount.
  public void setTimeSummary(String timeSummary) {
    // The check reads the stored summary, not the argument, so parsing happens only when the
    // current value is not "0". This is why callers assign timeSummary first and then call this
    // with the same string. A string with no keys leaves the old unit and amount in place.
    if (!this.timeSummary.equalsIgnoreCase("0")) {
      try {
        JSONObject obj = new JSONObject(timeSummary);
        Iterator<String> keys = obj.keys();
        if (keys.hasNext()) {
          String key = keys.next();
          timeType = key;
          timeValue = obj.get(key).toString();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    this.timeSummary = timeSummary;
  }

  private Boolean isAutomaticExecutionEnabled = true;

  public Boolean getIsAutomaticExecutionEnabled() {
    return this.isAutomaticExecutionEnabled;
  }

  public AdmpTaskSet() {
  }

  public void setTaskSetName(String taskSetName) {
    this.taskSetName = taskSetName;
  }

  /**
   * A JSONException is printed and swallowed, so fields read before the failing key keep their new
   * values and the rest keep their defaults. Here the summary is stored raw and timeType/timeValue
   * are not parsed from it.
   */
  public AdmpTaskSet(JSONObject admpTaskSetJson, Long loginId, AdventNetResourceBundle rb) {
    try {
      this.loginId = loginId;
      this.taskSetId = admpTaskSetJson.getLong("taskSetId");
      this.taskSetName = admpTaskSetJson.getString("taskSetName");
      this.priority = admpTaskSetJson.getInt("priority");
      this.isAutomaticExecutionEnabled = admpTaskSetJson.getBoolean("isAutomaticExecutionEnabled");
      this.regenerateReport = admpTaskSetJson.getInt("regenerate_report");
      if (admpTaskSetJson.has("timeSummary")) {
        timeSummary = admpTaskSetJson.get("timeSummary").toString();
      }
      admpTaskList = new ArrayList<AdmpTask>();

      if (admpTaskSetJson.has("admpTaskArray")) {
        JSONArray admpTaskArray = admpTaskSetJson.getJSONArray("admpTaskArray");

        for (int i = 0; i < admpTaskArray.length(); i++) {
          AdmpTask admpTask = new AdmpTask(admpTaskArray.getJSONObject(i), loginId, rb);
          admpTaskList.add(admpTask);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same as the constructor above, but each task is built without a login id or resource bundle.
   */
  public AdmpTaskSet(JSONObject admpTaskSetJson) {
    try {
      this.taskSetId = admpTaskSetJson.getLong("taskSetId");
      this.taskSetName = admpTaskSetJson.getString("taskSetName");
      this.priority = admpTaskSetJson.getInt("priority");
      this.isAutomaticExecutionEnabled = admpTaskSetJson.getBoolean("isAutomaticExecutionEnabled");
      this.regenerateReport = admpTaskSetJson.getInt("regenerate_report");
      if (admpTaskSetJson.has("timeSummary")) {
        timeSummary = admpTaskSetJson.get("timeSummary").toString();
      }
      admpTaskList = new ArrayList<AdmpTask>();

      if (admpTaskSetJson.has("admpTaskArray")) {
        JSONArray admpTaskArray = admpTaskSetJson.getJSONArray("admpTaskArray");

        for (int i = 0; i < admpTaskArray.length(); i++) {
          AdmpTask admpTask = new AdmpTask(admpTaskArray.getJSONObject(i));
          admpTaskList.add(admpTask);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  private Long reqMonitorTaskSetId = null;

  /**
   * Only this constructor also parses the summary into timeType/timeValue, and it builds each task
   * with the domain name.
   */
  public AdmpTaskSet(JSONObject admpTaskSetJson, String domainName, AdventNetResourceBundle rb,
      Long loginId) {
    try {
      this.taskSetId = admpTaskSetJson.getLong("taskSetId");
      this.taskSetName = admpTaskSetJson.getString("taskSetName");
      this.priority = admpTaskSetJson.getInt("priority");
      this.isAutomaticExecutionEnabled = admpTaskSetJson.getBoolean("isAutomaticExecutionEnabled");
      this.regenerateReport = admpTaskSetJson.getInt("regenerate_report");
      if (admpTaskSetJson.has("timeSummary")) {
        timeSummary = admpTaskSetJson.get("timeSummary").toString();
        setTimeSummary(timeSummary);
      }
      admpTaskList = new ArrayList<AdmpTask>();

      if (admpTaskSetJson.has("admpTaskArray")) {
        JSONArray admpTaskArray = admpTaskSetJson.getJSONArray("admpTaskArray");

        for (int i = 0; i < admpTaskArray.length(); i++) {
          AdmpTask admpTask =
              new AdmpTask(admpTaskArray.getJSONObject(i), domainName, rb, loginId);
          admpTaskList.add(admpTask);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  /**
   * True as soon as any task reports one; an empty list gives false. The five checks below follow
   * the same pattern.
   */
  public boolean isCreateUserTaskAvailable() {
    boolean isCreateUser = false;
    for (AdmpTask admpTask : admpTaskList) {
      isCreateUser = admpTask.isCreateUserTaskAvailable();
      if (isCreateUser) {
        break;
      }
    }
    return isCreateUser;
  }

  public boolean isModifyUserTaskAvailable() {
    boolean isModifyUser = false;
    for (AdmpTask admpTask : admpTaskList) {
      isModifyUser = admpTask.isModifyUserTaskAvailable();
      if (isModifyUser) {
        break;
      }
    }
    return isModifyUser;
  }

  public boolean isCreateComputerTaskAvailable() {
    boolean isCreateComputer = false;
    for (AdmpTask admpTask : admpTaskList) {
      isCreateComputer = admpTask.isCreateComputerTaskAvailable();
      if (isCreateComputer) {
        break;
      }
    }
    return isCreateComputer;
  }
  
  public boolean isCreateContactTaskAvailable() {
    boolean isCreateContact = false;
    for (AdmpTask admpTask : admpTaskList) {
    	isCreateContact = admpTask.isCreateContactTaskAvailable();
      if (isCreateContact) {
        break;
      }
    }
    return isCreateContact;
  }
  
  public boolean isCreateGroupTaskAvailable() {
    boolean isCreateGroup = false;
    for (AdmpTask admpTask : admpTaskList) {
    	isCreateGroup = admpTask.isCreateGroupTaskAvailable();
      if (isCreateGroup) {
        break;
      }
    }
    return isCreateGroup;
  }
  
  public boolean isModifyPhotoTaskAvailable() {
	    boolean isModifyPhoto = false;
	    for (AdmpTask admpTask : admpTaskList) {
	    	isModifyPhoto = admpTask.isModifyPhotoTaskAvailable();
	      if (isModifyPhoto) {
	        break;
	      }
	    }
	    return isModifyPhoto;
  }
  
  /**
   * Each task gets the same input object and data object, in list order, and any exception stops
   * the loop.
   */
  public void updateTaskInputDetails(JSONObject inputDetails, DataObject dataObject)
      throws Exception {
    for (AdmpTask admpTask : admpTaskList) {
      admpTask.updateTaskInputDetails(inputDetails, dataObject);
    }

  }

  /**
   * Merges every task's result into one object. When two tasks return the same key, the later
   * task's value wins.
   */
  public JSONObject isTaskAvailable(Long[] actionIds) {
    JSONObject jsonObject = new JSONObject();
    for (AdmpTask admpTask : admpTaskList) {
      JSONObject tempObject = admpTask.isTaskAvailable(actionIds);
      Iterator<String> tempKeys = tempObject.keys();
      while (tempKeys.hasNext()) {
        String tempKey = tempKeys.next();
        jsonObject.put(tempKey, tempObject.get(tempKey));
      }
    }

    return jsonObject;
  }

  public void initForTimeBased(Row row, DataObject dataObject, AdventNetResourceBundle rb) {
    // Stored before setTimeSummary runs, because that method parses only when the stored value is
    // not "0".
    timeSummary = (String) row.get("POLICY_TIME_SUMMARY");
    setTimeSummary(timeSummary);
    initAdmpTaskSet(row, dataObject, rb);
  }

  public void initForInstant(Row row, DataObject dataObject, AdventNetResourceBundle rb) {
    initAdmpTaskSet(row, dataObject, rb);
  }

  /**
   * Joins the task names with ", " and adds "..." when there is more than one task or any task has
   * inputs. For example, a single task "A" with no inputs gives "A", while tasks "A" and "B" give
   * "A, B...".
   */
  public String toString() {
    StringBuilder taskString = new StringBuilder("");
    int index = 0;
    boolean isInputAvailable = false;

    for (AdmpTask admpTask : admpTaskList) {
      if (index != 0) {
        taskString.append(", ");
      }
      taskString.append(admpTask.getTaskName());
      if (!admpTask.inputList.isEmpty()) {
        isInputAvailable = true;
      }
      index++;
    }
    if (isInputAvailable || admpTaskList.size() > 1) {
      taskString.append("...");
    }
    return taskString.toString();
  }

  public String toString(AdventNetResourceBundle rb) {
    StringBuilder taskString = new StringBuilder("");
    int index = 0;
    boolean isTimeBasedTask = true;
    // A summary of "0" marks an instant set, so each task shows only its name.
    if (timeSummary.equals("0")) {
      isTimeBasedTask = false;
    }
    for (AdmpTask admpTask : admpTaskList) {
      if (index != 0) {
        taskString.append(", ");
      }
      if (isTimeBasedTask) {
        // Re-parses the stored summary so that timeType and timeValue match it before the unit
        // label is looked up.
        setTimeSummary(timeSummary);
        String scheduleType = rb.getString(timeType);
        taskString.append(
            MessageFormat.format(rb.getString("admp.workflow.notification.macros.successvie_task_details"),
                timeValue, scheduleType, admpTask.getTaskName()));
      } else {
        taskString.append(admpTask.getTaskName());
      }

      index++;
    }
    return taskString.toString();
  }

  /**
   * The task rows are sorted by PRIORITY and then filtered to this set's id, so tasks are appended
   * in that order. They are added to the existing list, which is not cleared first.
   */
  private void initAdmpTaskSet(Row row, DataObject dataObject, AdventNetResourceBundle rb) {
    this.taskSetId = (Long) row.get("ADTASK_SET_ID");
    this.taskSetName = (String) row.get("TASK_SET_NAME");
    this.priority = (Integer) row.get("PRIORITY");
    this.isAutomaticExecutionEnabled = (Boolean) row.get("AUTOMATIC_EXECUTION_ENABLED");
    this.regenerateReport = (Integer) row.get("REGENERATE_REPORT");
    Iterator itr;
    try {
      SortColumn sortCol = new SortColumn("ADSMTaskSetDetails", "PRIORITY", true);
      dataObject.sortRows("ADSMTaskSetDetails", new SortColumn[] {sortCol});
      itr = dataObject.getRows("ADSMTaskSetDetails", new Criteria(
          Column.getColumn("ADSMTaskSetDetails", "ADTASK_SET_ID"), this.taskSetId, 0));
      while (itr.hasNext()) {
        Row taskRow = (Row) itr.next();
        AdmpTask admpTask = new AdmpTask();
        admpTask.init(taskRow, dataObject, rb);
        admpTaskList.add(admpTask);
      }
    } catch (DataAccessException e) {
      e.printStackTrace();
    }

  }

  /**
   * Writes an already-executed history row under the request's own schedule, with no regeneration
   * schedule. It then adds a history row for each task that points at it.
   */
  public void addInstantAdmpTaskSetHistoryRow(DataObject dataObject, Row reqMonitorRow,
      ScheduledRequest scheduledRequest) throws Exception {
    Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
    reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorRow.get("REQ_MONITOR_ID"));
    reqMonitorTaskSetRow.set("SCHEDULE_ID", scheduledRequest.getSchedulerId());
    reqMonitorTaskSetRow.set("IS_EXECUTED", Boolean.valueOf(true));
    reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", this.isAutomaticExecutionEnabled);
    reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT);
    reqMonitorTaskSetRow.set("REGENERATE_REPORT_SCHEDULE_ID", Long.valueOf(-1L));
    dataObject.addRow(reqMonitorTaskSetRow);
    // Fills in the generated REQ_MONITOR_TASKSET_ID now, so it can be read next and used by the
    // task rows.
    DataAccess.fillGeneratedValues(dataObject);
    this.reqMonitorTaskSetId =
        (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");

    for (AdmpTask admpTask : admpTaskList) {
      admpTask.addAdmpTaskHistoryRow(dataObject, reqMonitorTaskSetRow, scheduledRequest);
    }

  }

  /**
   * Starts from scheduleTime, or from preTaskCalendar when one is given. In that case the passed
   * calendar is shifted in place and returned. For example, a summary of 2 days applied to a
   * previous result of Jan 1 10:00 gives Jan 3 10:00, and a following 3-hour set then gives Jan 3
   * 13:00. An unrecognised unit leaves the time unchanged, and a non-numeric amount makes parseInt
   * throw NumberFormatException.
   */
  public Calendar calculateScheduleTime(String summary, Long scheduleTime, Calendar preTaskCalendar) {
    Calendar calendar = Calendar.getInstance();
    if(preTaskCalendar == null) {
    	calendar.setTimeInMillis(scheduleTime);
    } else {
    	calendar = preTaskCalendar;
    }
    setTimeSummary(summary);
    if (timeType.equalsIgnoreCase("admp.reports.user_reports.logonhour_report.reportinput.days")) {
      calendar.add(Calendar.DATE, Integer.parseInt(timeValue));
    } else if (timeType.equalsIgnoreCase("admp.date_picker.common.text_hours")) {
      calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeValue));
    } else if (timeType.equalsIgnoreCase("admp.date_picker.common.text_minutes")) {
      calendar.add(Calendar.MINUTE, Integer.parseInt(timeValue));
    }
    curTaskCalendar = calendar;
    return calendar;
  }

  /**
   * Creates a separate one-off schedule for this set first. It then records a history row marked
   * not executed against that schedule and adds one history row per task. The returned calendar is
   * the time this set was scheduled for.
   */
  public Calendar addTimeBasedAdmpTaskSetHistoryRow(DataObject dataObject, Row reqMonitorRow,
      ScheduledRequest scheduledRequest, Calendar preTaskCalendar) throws Exception {
    Long scheduleId = createTimeBasedSchedule(scheduledRequest, preTaskCalendar);

    Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
    reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorRow.get("REQ_MONITOR_ID"));
    reqMonitorTaskSetRow.set("SCHEDULE_ID", scheduleId);
    reqMonitorTaskSetRow.set("IS_EXECUTED", Boolean.valueOf(false));
    reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", this.isAutomaticExecutionEnabled);
    reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_STARTED);

    // A value of 1 links the report regeneration to the request's scheduler id. Any other value
    // stores -1.
    if (this.regenerateReport.equals(1)) {
      reqMonitorTaskSetRow.set("REGENERATE_REPORT_SCHEDULE_ID", scheduledRequest.getSchedulerId());
    } else {
      reqMonitorTaskSetRow.set("REGENERATE_REPORT_SCHEDULE_ID", Long.valueOf(-1L));
    }

    dataObject.addRow(reqMonitorTaskSetRow);
    DataAccess.fillGeneratedValues(dataObject);
    this.reqMonitorTaskSetId =
        (Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID");

    Row timeBasedAutoRow = new Row("ADSMTimeBasedAutomation");
    timeBasedAutoRow.set("SCHEDULE_ID", scheduleId);
    timeBasedAutoRow.set("CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
    timeBasedAutoRow.set("TIME_SUMMARY", null);
    dataObject.addRow(timeBasedAutoRow);

    for (AdmpTask admpTask : admpTaskList) {
      admpTask.addAdmpTaskHistoryRow(dataObject, reqMonitorTaskSetRow, scheduledRequest);
    }
    return curTaskCalendar;
  }

  /**
   * Builds the Schedule, calendar, Scheduled_Task and Task_Input rows in one data object, with the
   * time computed from this set's summary. A DataAccessException is printed and 0 is returned. The
   * name joins the set id and the current millis with no separator between them.
   */
  private Long createTimeBasedSchedule(ScheduledRequest scheduledRequest, Calendar preTaskCalendar) {
    Long scheduleId = 0L;
    try {
      DataObject schedulerDataObject = CommonUtil.getPersistence().constructDataObject();
      Row schRow = new Row("Schedule");
      schRow.set("SCHEDULE_NAME",
          "Automaton_" + scheduledRequest.getAutomationId() + "_" + this.taskSetId + ""
              + System.currentTimeMillis());
      schedulerDataObject.addRow(schRow);

      CalendarRowConfig calRowConf = new CalendarRowConfig();
      calRowConf.setScheduleType("None");
      DataObject dataObject = CommonUtil.getPersistence().get("Task_Input",
          new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),
              scheduledRequest.getSchedulerId(), 0));

      dataObject.getRow("Task_Input");

      Long scheduleTime = System.currentTimeMillis();
      Calendar cal = Calendar.getInstance();

      cal = calculateScheduleTime(getTimeSummary(), scheduleTime, preTaskCalendar);
      // Calendar fields 11, 12 and 13 are hour of day, minute and second, and 5, 2 and 1 are day
      // of month, month (zero-based) and year.
      calRowConf.setExecutionTime(cal.get(11), cal.get(12), cal.get(13));
      calRowConf.setStartDate(cal.get(5), cal.get(2), cal.get(1));

      Row calRow = calRowConf.toCalendarRow();
      calRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
      schedulerDataObject.addRow(calRow);

      Row taskRow = new Row("Scheduled_Task");
      taskRow.set("ADMIN_STATUS", Integer.valueOf(3));
      taskRow.set("AUDIT_FLAG", Boolean.valueOf(true));
      taskRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
      taskRow.set("TASK_ID", SchedulerUtil.getTaskID("TimeBasedAutomation"));
      taskRow.set("TRANSACTION_TIME", Integer.valueOf(-1));
      schedulerDataObject.addRow(taskRow);

      Row task_input_row = new Row("Task_Input");
      task_input_row.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
      task_input_row.set("TASK_ID", SchedulerUtil.getTaskID("TimeBasedAutomation"));
      task_input_row.set("SCHEDULE_TIME", null);
      schedulerDataObject.addRow(task_input_row);

      // The generated SCHEDULE_ID is read after filling and before the add, and it is shared by
      // the calendar, task and input rows set above.
      DataAccess.fillGeneratedValues(schedulerDataObject);
      scheduleId = (Long) schRow.get("SCHEDULE_ID");
      schedulerDataObject = CommonUtil.getPersistence().add(schedulerDataObject);
    } catch (DataAccessException e) {
      e.printStackTrace();
    }
    return scheduleId;
  }


  /**
   * Adds an unsaved ADSMTaskSet row under the policy, then lets each task add its own row linked
   * to it. No generated values are filled in here.
   */
  public void addAdmpTaskSetRow(DataObject dataObject, Row mgmtPolicyRow, boolean isTimeBasedTaskSet) {
    try {
      Row newRow = new Row("ADSMTaskSet");
      newRow.set("AUTO_POLICY_ID", mgmtPolicyRow.get("AUTO_POLICY_ID"));
      newRow.set("POLICY_TIME_SUMMARY", timeSummary);
      newRow.set("IS_TIMEBASED_TASKSET", isTimeBasedTaskSet);
      newRow.set("TASK_SET_NAME", taskSetName);
      newRow.set("PRIORITY", priority);
      newRow.set("AUTOMATIC_EXECUTION_ENABLED", isAutomaticExecutionEnabled);
      newRow.set("REGENERATE_REPORT", regenerateReport);

      dataObject.addRow(newRow);

      for (AdmpTask admpTask : admpTaskList) {
        admpTask.addAdmpTaskRow(dataObject, newRow, mgmtPolicyRow);
      }

    } catch (DataAccessException e) {
      e.printStackTrace();
    }
  }

  public String getTaskSetName() {
    return this.taskSetName;
  }
  
  public void setAdmpTaskSetId(Long taskSetId) {
	    this.taskSetId = taskSetId;
  }

public Long getTaskSetId() {
	return taskSetId;
}

public String getTimeSummary() {
    return timeSummary;
}

public String getTimeType() {
    return timeType;
}

public String getTimeValue() {
    return timeValue;
}

public Integer getRegenerateReport() {
    return regenerateReport;
}

/**
 * The task array is written under both "taskSetArray" and "admpTaskArray". The constructors read
 * only "admpTaskArray", and they ignore timeType and timeValue.
 */
public JSONObject serializeToJsonObject() throws Exception {
    JSONObject taskSetJson = new JSONObject();
    taskSetJson.put("taskSetId", taskSetId);
    taskSetJson.put("taskSetName", taskSetName);
    taskSetJson.put("timeSummary", timeSummary);
    taskSetJson.put("timeType", timeType);
    taskSetJson.put("timeValue", timeValue);
    taskSetJson.put("priority", priority);
    taskSetJson.put("regenerate_report", regenerateReport);
    taskSetJson.put("isAutomaticExecutionEnabled", isAutomaticExecutionEnabled);
    taskSetJson.put("taskSetArray", this.getAdmpTaskJSONArray());
    taskSetJson.put("admpTaskArray", this.getAdmpTaskJSONArray());
    return taskSetJson;
  }
  public JSONArray getAdmpTaskJSONArray() throws Exception {
	    JSONArray admpTaskArray = new JSONArray();
	    for (AdmpTask admpTask : admpTaskList) {
	      admpTaskArray.put(admpTask.serializeToJsonObject());
	    }
	    return admpTaskArray;
	  }
}
