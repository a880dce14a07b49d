/*
 * Turns JSON scheduler requests into periodic or calendar schedules built through SchedulerUtil,
 * and edits existing schedules by loading their Schedule rows joined with Periodic or Calendar
 * rows. Edits change those rows and hand the whole DataObject to the scheduler's updateSchedule.
 * The one-time and periodic add methods, single and bulk, all go through getPeriodicRepetition.
 * That method applies whichever optional keys are present, calls createSchedule and returns a JSON
 * summary of the resulting schedule. Calendar adds follow the same pattern in their own method,
 * and the bulk methods walk two parallel lists index by index.
 */
package com.calvodex.ads.fw.onpremise.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.ads.fw.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.PeriodicScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so each call depends only on its arguments plus the shared SchedulerUtil and
 * DBHandler entry points.
 */
public class OnPremSchedulerImpl implements SchedulerAdapter{
 
    /**
     * Needs a TIME object and an int FREQUENCY in schedulerParams, or the org.json getters throw.
     * Optional values such as dates, UNITS_OF_TIME and DEPENDENT_DO are cast directly, so the JSON
     * must hold the Java objects themselves, not strings. Passing a string for END_DATE, for
     * example, fails with a ClassCastException.
     */
    private JSONObject getPeriodicRepetition(JSONObject schedulerParams, HashMap<String,String> defaultTaskInput) throws Exception {
        
        JSONObject schedulerData=new JSONObject();
                
        JSONObject timeJSON = schedulerParams.getJSONObject("TIME");
        // Writes into the caller's own TIME object, so the caller sees the added key too. If
        // MINUTES is absent, opt returns null and org.json's put with a null value removes
        // EVERY_MINUTES rather than storing null.
        timeJSON.put("EVERY_MINUTES", timeJSON.opt("MINUTES"));
        
        // Receives the whole params object, so it can read the EVERY_MINUTES value copied just
        // above; the copy must stay before this call.
        PeriodicScheduleImpl periodicRepeatSchedule = SchedulerUtil.getPeriodicSchedule(schedulerParams.getInt("FREQUENCY"), schedulerParams);
        if (schedulerParams.has("END_DATE")) {
            periodicRepeatSchedule.setEndDate((Date) schedulerParams.get("END_DATE"));
        }

        if (schedulerParams.has("START_DATE")) {
            periodicRepeatSchedule.setStartDate((Date) schedulerParams.get("START_DATE"));
        }

        if (schedulerParams.has("TIME_PERIOD")) {
            periodicRepeatSchedule.setTimePeriod(schedulerParams.getLong("TIME_PERIOD"));
        }
        if (schedulerParams.has("EXECUTE_IMMEDIATELY")) {
            periodicRepeatSchedule.setExecuteImediately(schedulerParams.getBoolean("EXECUTE_IMMEDIATELY"));
        }
        if (schedulerParams.has("INITIAL_SCHEDULE_TIME")) {
            periodicRepeatSchedule.setInitialScheduleTime((Date) schedulerParams.get("INITIAL_SCHEDULE_TIME"));
        }
        if (schedulerParams.has("SKIP_MISSED_SCHEDULE")) {
            periodicRepeatSchedule.setSkipMissedSchedule(schedulerParams.getBoolean("SKIP_MISSED_SCHEDULE"));
        }
        if (schedulerParams.has("UNITS_OF_TIME")) {
            periodicRepeatSchedule.setUnitsOfTime((BaseScheduleImpl.UnitofTime) schedulerParams.get("UNITS_OF_TIME"));
        }
        if (schedulerParams.has("DEPENDENT_DO")) {
            periodicRepeatSchedule.addDependentDO((DataObject) schedulerParams.get("DEPENDENT_DO"));
        }
        // All the setters above run before createSchedule, so their values are set before the
        // schedule is created.
        periodicRepeatSchedule.createSchedule();
        // The default task input is applied after createSchedule, and a null map is skipped. The
        // calendar path applies it before createSchedule instead.
        if (defaultTaskInput != null) {
            periodicRepeatSchedule.setDefaultTaskInput(defaultTaskInput);
        }
        // Summary values are read back from the schedule object after creation, not copied from
        // the request.
        schedulerData.put("ConfigRow", periodicRepeatSchedule.getConfigRow());
        schedulerData.put("EndDate", periodicRepeatSchedule.getEndDate());
        schedulerData.put("StartDate", periodicRepeatSchedule.getStartDate());
        schedulerData.put("TimePeriod", periodicRepeatSchedule.getTimePeriod());
        schedulerData.put("ScheduledDataObject", periodicRepeatSchedule.getDataObject());
        schedulerData.put("InitialScheduleTime", periodicRepeatSchedule.getInitialScheduleTime());
        schedulerData.put("ScheduleExecutor", periodicRepeatSchedule.getScheduleExecutor());
        schedulerData.put("ScheduleId", periodicRepeatSchedule.getScheduleId());
        schedulerData.put("UnitsOfTime", periodicRepeatSchedule.getUnitsOfTime());
        // Set unconditionally, because any failure above leaves this method through an exception
        // instead of returning a summary.
        schedulerData.put("JobCreated", true);
        return schedulerData;
    }


    @Override
    public JSONObject addPeriodicRepetitiveSchedule(JSONObject schedulerParams, HashMap<String,String> defaultTaskInput) throws Exception {
        JSONObject schedulerData = getPeriodicRepetition(schedulerParams, defaultTaskInput);
        return schedulerData;
    }

    @Override
    public JSONObject forceAddOneTimeSchedule(JSONObject schedulerParams,HashMap<String, String> defaultTaskInput) throws Exception {
        JSONObject schedulerData = getPeriodicRepetition(schedulerParams, defaultTaskInput);
        return schedulerData;
    }

    @Override
    public JSONObject addOneTimeSchedule(JSONObject schedulerParams, HashMap<String, String> defaultTaskInput,boolean forceAdd) throws Exception {
        JSONObject schedulerData = getPeriodicRepetition(schedulerParams, defaultTaskInput);
        return schedulerData;
    }

    /**
     * Unlike the periodic path, this does not rewrite TIME and ignores START_DATE, END_DATE and
     * TIME_PERIOD. Its summary accordingly has no EndDate, StartDate or TimePeriod keys.
     */
    @Override
    public JSONObject addCalenderRepetitiveSchedule(JSONObject schedulerParams, HashMap<String, String> defaultTaskInput) throws Exception {
        JSONObject schedulerData = new JSONObject();
        
        CalendarScheduleImpl clendarSchedule = SchedulerUtil.getCalendarSchedule(schedulerParams.getInt("FREQUENCY"), schedulerParams);
        if (defaultTaskInput != null) {
            clendarSchedule.setDefaultTaskInput(defaultTaskInput);
        }
        if (schedulerParams.has("EXECUTE_IMMEDIATELY")) {
            clendarSchedule.setExecuteImediately(schedulerParams.getBoolean("EXECUTE_IMMEDIATELY"));
        }
        if (schedulerParams.has("INITIAL_SCHEDULE_TIME")) {
            clendarSchedule.setInitialScheduleTime((Date) schedulerParams.get("INITIAL_SCHEDULE_TIME"));
        }
        if (schedulerParams.has("SKIP_MISSED_SCHEDULE")) {
            clendarSchedule.setSkipMissedSchedule(schedulerParams.getBoolean("SKIP_MISSED_SCHEDULE"));
        }
        if (schedulerParams.has("UNITS_OF_TIME")) {
            clendarSchedule.setUnitsOfTime((BaseScheduleImpl.UnitofTime) schedulerParams.get("UNITS_OF_TIME"));
        }
        if (schedulerParams.has("DEPENDENT_DO")) {
            clendarSchedule.addDependentDO((DataObject) schedulerParams.get("DEPENDENT_DO"));
        }
        clendarSchedule.createSchedule();
        schedulerData.put("ConfigRow", clendarSchedule.getConfigRow());
        schedulerData.put("ScheduledDataObject", clendarSchedule.getDataObject());
        schedulerData.put("InitialScheduleTime", clendarSchedule.getInitialScheduleTime());
        schedulerData.put("ScheduleExecutor", clendarSchedule.getScheduleExecutor());
        schedulerData.put("ScheduleId", clendarSchedule.getScheduleId());
        schedulerData.put("UnitsOfTime", clendarSchedule.getUnitsOfTime());
        schedulerData.put("JobCreated", true);

        return schedulerData;
    }

    @Override
    public JSONObject addOneTimeSchedule(JSONObject schedulerParams, HashMap<String, String> defaultTaskInput) throws Exception {
        JSONObject schedulerData = getPeriodicRepetition(schedulerParams, defaultTaskInput);
        return schedulerData;
    }

    @Override
    public void deleteSchedule(JSONArray scheduleIds) {
        SchedulerUtil.deleteSchedule(scheduleIds);
    }

    @Override
    public JSONArray enableOrDisableSchedule(JSONArray scheduleIds, Boolean isEnableJob) throws Exception {
        // The flag is passed through as given, and the method returns null whatever the outcome.
        SchedulerUtil.enableDisableSchedule(scheduleIds, isEnableJob);
        return null;

     }

    @Override
    public void preProcessJob(Row oneTimeRow, HashMap<String,String> defaultTaskInput) throws Exception {
    }

    @Override
    public void bulkAddOneTimeJobs(List<JSONObject> defaultTaskInputs, String scheduleName) throws Exception {
    }

    @Override
    public JSONArray bulkAddOneTimeJobs(List<JSONObject> defaultTaskInputs,List<HashMap<String, String>> defaultTaskInputList, String scheduleName) throws Exception {
        JSONArray scheduleInfo = new JSONArray();
        for (int i = 0; i < defaultTaskInputs.size(); i++) {
            JSONObject oneTimeData = getPeriodicRepetition(defaultTaskInputs.get(i), defaultTaskInputList.get(i));
            scheduleInfo.put(oneTimeData);
        }
        return scheduleInfo;
    }

    @Override
    public void updatePeriodicRepetitiveSchedule(Long scheduleId, JSONObject schedulerParams) throws Exception {
        // A single id becomes an EQUAL criterion; the array overload below builds an IN criterion,
        // and both reach the same private update.
        updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL), schedulerParams);
    }
    @Override
    public void updatePeriodicRepetitiveSchedule(Long[] scheduleIds, JSONObject schedulerParams) throws Exception {
        updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleIds,QueryConstants.IN), schedulerParams);
    }

    
    @Override
    public void updateCalenderRepetitiveSchedule(Long schedule_ids, JSONObject schedulerParams) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        SelectQuery calenderQuery = new SelectQueryImpl(Table.getTable("Schedule"));
        calenderQuery.addSelectColumn(new Column("Schedule", "*"));
        Join scheduleJoin = new Join("Schedule", "Calendar", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
        calenderQuery.addJoin(scheduleJoin);
        calenderQuery.addSelectColumn(new Column("Calendar", "*"));
        calenderQuery.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_ID"), schedule_ids, QueryConstants.EQUAL));
        DataObject dataObject = persistence.get(calenderQuery);
        Row row = dataObject.getRow("Calendar");

        JSONObject scheduledTime = schedulerParams.getJSONObject("TIME");
        // optInt falls back to 0, so a missing HOUR or MINUTES counts as zero rather than failing.
        int minute = scheduledTime.optInt("MINUTES");
        int hour = scheduledTime.optInt("HOUR");
        int freq = schedulerParams.getInt("FREQUENCY");

        // Both fields are reset before the branch, so only the one the new frequency uses keeps a
        // value. Switching a weekly schedule to daily, for example, clears its old DAY_OF_WEEK.
        row.set("DATE_OF_MONTH", -1);
        row.set("DAY_OF_WEEK", -1);

        // Any frequency other than daily or weekly is treated as monthly, which then requires TIME
        // to hold DATE_OF_MONTH; getInt throws if it is absent.
        if (SchedulerUtil.Frequency.getFrequency(freq) == SchedulerUtil.Frequency.DAILY) {
            row.set("REPEAT_FREQUENCY", CalendarScheduleImpl.RepeatFrequency.DAILY);
        } else if (SchedulerUtil.Frequency.getFrequency(freq) == SchedulerUtil.Frequency.WEEKLY) {
            row.set("REPEAT_FREQUENCY", CalendarScheduleImpl.RepeatFrequency.WEEKLY);
            row.set("DAY_OF_WEEK", scheduledTime.getInt("DAY_OF_WEEK"));
        } else {
            row.set("REPEAT_FREQUENCY", CalendarScheduleImpl.RepeatFrequency.MONTHLY);
            row.set("DATE_OF_MONTH", scheduledTime.getInt("DATE_OF_MONTH"));
        }
        // Time of day in seconds
        row.set("TIME_OF_DAY", hour * 60 * 60L + minute * 60L);
        // For HOUR 14 and MINUTES 30 the value stored above is 14*3600 + 30*60 = 52200 seconds.
        // The long literals keep that arithmetic in long. The row change is recorded in the
        // DataObject before the scheduler receives it.
        dataObject.updateRow(row);
        SchedulerUtil.getScheduler().updateSchedule(dataObject);

    }

    /**
     * Every matched Periodic row gets the same new period. A schedule with no Periodic row is
     * dropped by the inner join and left untouched.
     */
    private void updatePeriodicRepetitiveSchedule(Criteria criteria,JSONObject schedulerParams) throws Exception {
        Persistence persistence = DBHandler.getPersistenceObject();
        SelectQuery periodicQuery = new SelectQueryImpl(Table.getTable("Schedule"));
        periodicQuery.addSelectColumn(new Column("Schedule", "*"));
        Join scheduleJoin = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
        periodicQuery.addJoin(scheduleJoin);
        periodicQuery.addSelectColumn(new Column("Periodic", "*"));
        periodicQuery.setCriteria(criteria);
        DataObject dataObject = persistence.get(periodicQuery);
        // Every Periodic row matched by the criteria is changed.
        Iterator<?> rows = dataObject.getRows("Periodic");

        JSONObject scheduledTime = schedulerParams.getJSONObject("TIME");
        // optLong defaults to 0, so MINUTES 0 and a missing MINUTES both take the whole-hours
        // branch.
        long minute = scheduledTime.optLong("MINUTES");
        long hour = scheduledTime.optLong("HOUR");
        while (rows.hasNext()) {
        Row row = (Row) rows.next();
        // Whole hours are stored in hours, anything else in minutes
        if (minute == 0) {
            // HOUR 2 with MINUTES 0 stores 2 Hours. HOUR 0 with MINUTES 0 stores 0 Hours.
            row.set("TIME_PERIOD", hour);
            row.set("UNIT_OF_TIME", "Hours");
        } else {
            // HOUR 1 with MINUTES 30 stores 1*60 + 30 = 90 Minutes.
            row.set("TIME_PERIOD", hour * 60 + minute);
            row.set("UNIT_OF_TIME", "Minutes");
        }
        dataObject.updateRow(row);
        }
        // Runs once after the loop with every changed row, even when the criteria matched nothing.
        SchedulerUtil.getScheduler().updateSchedule(dataObject);

    }

    @Override
    public void updateOneTimeJob(Long schedule_ids, JSONObject schedulerParams) throws Exception {
        // A single id is wrapped in an IN criterion and handled by the periodic update. A one-time
        // job is therefore changed only through its Periodic row.
        updatePeriodicRepetitiveSchedule(new Criteria(new Column("Schedule", "SCHEDULE_ID"), schedule_ids, QueryConstants.IN), schedulerParams);
    }

   
    @Override
    public Long getNextScheduleTime(Long periodicScheduleId)throws Exception {
        return null;

    }

    @Override
    public void postProcessJob(Long schedule_ids, HashMap<String,String> jobDetails) {
    
    }

   
    @Override
    public JSONArray bulkAddPeriodicRepetitiveSchedule(List<JSONObject> defaultTaskInputs, List<HashMap<String, String>> defaultTaskInputList, String scheduleName) throws Exception {
        // Same pairing and length rule as bulkAddOneTimeJobs. An exception from any entry
        // propagates, and the array built so far is not returned.
        JSONArray scheduleInfo = new JSONArray();
        for (int i = 0; i < defaultTaskInputs.size(); i++) {
            JSONObject periodicData = getPeriodicRepetition(defaultTaskInputs.get(i), defaultTaskInputList.get(i));
            scheduleInfo.put(periodicData);
        }
        return scheduleInfo;
    }
    
    @Override
    public JSONArray bulkAddCalendarRepetitiveSchedule(List<JSONObject> defaultTaskInputs, List<HashMap<String, String>> defaultTaskInputList, String scheduleName) throws Exception {
        // Each entry goes through addCalenderRepetitiveSchedule, so every params object needs its
        // own FREQUENCY. As in the periodic bulk add, the lists are paired by index.
        JSONArray scheduleInfo = new JSONArray();
        for (int i = 0; i < defaultTaskInputs.size(); i++) {
            JSONObject calendarData = addCalenderRepetitiveSchedule(defaultTaskInputs.get(i), defaultTaskInputList.get(i));
            scheduleInfo.put(calendarData);
        }
        return scheduleInfo;
    }
    
     @Override
     public Boolean isPreviousPeriodic(Long scheduleId) throws Exception {
        return false;
    }
}
