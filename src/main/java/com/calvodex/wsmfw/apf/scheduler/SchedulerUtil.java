/*
 * Turns schedule settings JSON into the parameter object the scheduler adapter expects and
 * dispatches it to APFScheduleManager's add and update methods, choosing periodic or calendar
 * repetition by interval type. getScheduleParams also works out the first run time. For hourly
 * schedules this is the current time plus the configured hours; otherwise it is the next
 * occurrence of the configured time of day, weekday or day of month in the personalized time zone.
 * The class also reads and deletes stored APFScheduleConfig rows and resolves thread pool names
 * through the product hook.
 */
package com.calvodex.wsmfw.apf.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerUtil {
    private static final Logger LOGGER = Logger.getLogger(SchedulerUtil.class.getName());

    /**
     * Fallback pool name that getThreadPoolName returns when the product hook gives none.
     */
    public static final String DEFAULT_THREAD_POOL = "com.calvodex.idmpod.v1.DefaultThreadPool";
    public static final String SYNC_THREAD_POOL = "com.calvodex.idmpod.v1.APFSyncThreadPool";

    /**
     * The names of these constants are the module strings passed to getThreadPoolName.
     */
    public static enum APF_THREAD_POOL_MODULE {
        DEFAULT, SYNC
    }

    private static final Long DEFAULT_FAIL_MAX_COUNT = 0L;

    /**
     * Joins APFScheduleConfig to APFScheduleSettings on SCHEDULE_CONFIG_ID and filters by the
     * settings' APP_CONFIG_ID. Returns the first config row as JSON with SCHEDULE_CONFIG_ID added,
     * or null when nothing matches or when any exception occurs, which is only logged.
     */
    public static JSONObject getSchedulerConfig(Long appConfigId) {
        JSONObject scheduleConfig = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("APFScheduleConfig"));
            selectQuery.addSelectColumn(Column.getColumn("APFScheduleConfig", "*"));
            selectQuery.addSelectColumn(Column.getColumn("APFScheduleSettings", "*"));

            Join join = new Join("APFScheduleConfig", "APFScheduleSettings", new String[]{"SCHEDULE_CONFIG_ID"},
                    new String[]{"SCHEDULE_CONFIG_ID"}, Join.INNER_JOIN);

            Criteria scheduleConfigCriteria = new Criteria(Column.getColumn("APFScheduleSettings", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            selectQuery.setCriteria(scheduleConfigCriteria);
            selectQuery.addJoin(join);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // With an inner join, no matching settings row means no config row either, so the
            // method returns null.
            if (dataObject.containsTable("APFScheduleConfig")) {
                Row schedulerConfigRow = dataObject.getFirstRow("APFScheduleConfig");
                Row schedulerSettingRow = dataObject.getFirstRow("APFScheduleSettings");
                scheduleConfig = DBUtil.getRowAsJSON(schedulerConfigRow);
                scheduleConfig.put("SCHEDULE_CONFIG_ID", (Long)schedulerSettingRow.get("SCHEDULE_CONFIG_ID"));
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, " Exception :: ", exception);
        }
        return scheduleConfig;
    }

    public static void deleteSchedulerConfig(Long scheduleConfigId)throws Exception{
        // The argument is matched against SCHEDULE_JOB_ID, not SCHEDULE_CONFIG_ID; updateSchedule
        // passes the scheduler job ID here, and every config row with that ID is deleted.
        Criteria criteria = new Criteria(Column.getColumn("APFScheduleConfig", "SCHEDULE_JOB_ID"), scheduleConfigId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(criteria);
    }

    public static Long addScheduleWithParams(JSONObject schConfig, HashMap<String, String> jobInputs, Boolean isPeriodicSchedule)throws Exception{
        JSONObject params = getScheduleParams(schConfig);
        Long schJobId = null;
        if (isPeriodicSchedule) {
            schJobId = APFScheduleManager.addPeriodicSchedule(params, jobInputs);
        } else {
            schJobId = APFScheduleManager.addCalendarSchedule(params, jobInputs);
        }
        return schJobId;
    }

    public static void updateScheduleWithParams(JSONObject schConfig,Boolean isPeriodicSchedule)throws Exception{
        JSONObject params = getScheduleParams(schConfig);
        // Reads the camel-case scheduleJobId key, which must be present; this is separate from the
        // upper-case SCHEDULE_JOB_ID that getScheduleParams copies.
        Long schJobId = schConfig.getLong("scheduleJobId");
        if (isPeriodicSchedule) {
            APFScheduleManager.updatePeroidicSchedule(schJobId,params);
            return;
        }
        APFScheduleManager.updateCalenderSchedule(schJobId,params);
    }

    public static JSONObject getScheduleParams(JSONObject schConfig)throws Exception{
        // The required settings are scheduleClass, intervalType, hours and minutes, plus dayOfWeek
        // for weekly and dayOfMonth for monthly schedules; a missing one throws a JSONException.
        JSONObject params = new JSONObject();
        params.put(SchedulerConstants.THREAD_POOL , schConfig.optString("threadPool",getThreadPoolName(APF_THREAD_POOL_MODULE.DEFAULT.name())));
        params.put(SchedulerConstants.SCHEDULE_NAME, schConfig.optString("scheduleName",""));
        params.put(SchedulerConstants.SCHEDULE_CLASS, schConfig.getString("scheduleClass"));
        params.put(SchedulerConstants.FAIL_MAX_COUNT, schConfig.optLong("failMaxCount",DEFAULT_FAIL_MAX_COUNT));
        params.put(SchedulerConstants.IS_COMMON_REPETITION, schConfig.optBoolean("commonRepetition",false));
        // Maps the interval code to FREQUENCY: 1 gives 2, 2 gives 3, 3 gives 4, and any other
        // code, including 0 and 4, gives 0. An invalid code is rejected only later, by
        // getIntervalType.
        params.put("FREQUENCY" , schConfig.getInt("intervalType") == 1 ? 2 : (schConfig.getInt("intervalType") == 2 ? 3 : (schConfig.getInt("intervalType") == 3 ? 4 : 0)));
        // Both keys are copied only when both are present; updateSchedule sets both before calling
        // in.
        if(schConfig.has("JOB_INPUTS") && schConfig.has("SCHEDULE_JOB_ID")) {
            params.put("JOB_INPUTS", schConfig.get("JOB_INPUTS"));
            params.put("SCHEDULE_JOB_ID", schConfig.get("SCHEDULE_JOB_ID"));
        }

        SchedulerConstants.APFScheduleIntervalType schIntervalType =  SchedulerConstants.APFScheduleIntervalType.getIntervalType(schConfig.getInt("intervalType"));
        params.put(SchedulerConstants.REPETITION_TYPE, schIntervalType.toString());
        JSONObject time = new JSONObject();
        time.put(SchedulerConstants.HOUR, schConfig.getInt("hours"));
        time.put(SchedulerConstants.MINUTES, schConfig.getInt("minutes"));
        // TIME gets DAY_OF_WEEK only for weekly schedules and DATE_OF_MONTH only for monthly ones;
        // calculateTimeOfExecution reads whichever applies.
        if (schIntervalType.equals(SchedulerConstants.APFScheduleIntervalType.WEEKLY)) {
            int day = schIntervalType.equals(SchedulerConstants.APFScheduleIntervalType.WEEKLY) ? schConfig.getInt("dayOfWeek") : schConfig.getInt("dayOfMonth");
            time.put(SchedulerConstants.DAY_OF_WEEK, day);
        }
        if (schIntervalType.equals(SchedulerConstants.APFScheduleIntervalType.MONTHLY)) {
            time.put(SchedulerConstants.DATE_OF_MONTH, schConfig.getInt("dayOfMonth"));
        }
        // Hourly schedules start the configured number of hours from now; all others start at the
        // next calendar occurrence computed by calculateTimeOfExecution.
        if (isNewPeriodic(schIntervalType)) {
            params.put(SchedulerConstants.EXECUTION_TIME, getTimeOfExecution(schConfig));
        } else {
            params.put(SchedulerConstants.EXECUTION_TIME, calculateTimeOfExecution(time, schIntervalType));
        }
        params.put(SchedulerConstants.TIME, time);
        return params;
    }

    public static Boolean isNewPeriodic(SchedulerConstants.APFScheduleIntervalType intervalType) {
    return intervalType.equals(SchedulerConstants.APFScheduleIntervalType.HOURLY);
    }

    /**
     * Adds the hours setting to the current time in the personalized zone; at 10:15 with hours 3
     * the result is 13:15 today, as epoch milliseconds.
     */
    public static Long getTimeOfExecution(JSONObject schConfig) throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(PersonalizeUtil.getTimeZone()));
        c.setTime(new Date());
        c.add(Calendar.HOUR_OF_DAY, schConfig.getInt("hours"));
        return c.getTimeInMillis();
    }

    /**
     * Returns the next epoch millisecond at which the configured hour and minute fall, or 0 when a
     * weekly day or monthly date is out of range. Seconds stay 0 on the getScheduleParams path,
     * because it never sets SECONDS.
     */
    private static long calculateTimeOfExecution(JSONObject time,SchedulerConstants.APFScheduleIntervalType schIntervalType) {
        long milliseconds = 0;

        int minutes = time.optInt("MINUTES"), seconds = time.optInt("SECONDS"), hour = time.optInt("HOUR");
        int day = time.optInt("DAY_OF_WEEK");

        Calendar targetTime = Calendar.getInstance();
        targetTime.set(Calendar.HOUR_OF_DAY, hour);
        targetTime.set(Calendar.MINUTE, minutes);
        targetTime.set(Calendar.SECOND, seconds);
        targetTime.set(Calendar.MILLISECOND, 0);
        targetTime.setTimeZone(TimeZone.getTimeZone(PersonalizeUtil.getTimeZone()));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(PersonalizeUtil.getTimeZone()));
        // Weekly example: day 2 (Monday in Calendar numbering) at 09:00, checked on a Monday at
        // 10:00, is already past, so seven days are added to reach the following Monday.
        if (schIntervalType.equals(SchedulerConstants.APFScheduleIntervalType.WEEKLY)) {

            if (day >= 1 && day <= 7) {
                targetTime.set(Calendar.DAY_OF_WEEK, day);
                if (now.after(targetTime)) {
                    targetTime.add(Calendar.DATE, 7);
                }
                milliseconds = targetTime.getTimeInMillis();
            }
        } else if (schIntervalType.equals(SchedulerConstants.APFScheduleIntervalType.MONTHLY)) {

            int dateOfMonth = time.optInt("DATE_OF_MONTH");
            // A date already past this month moves one month on; for example, date 5 at 08:00
            // checked on the 10th gives the 5th of next month.
            if (dateOfMonth >= 1 && dateOfMonth <= 31) {
                targetTime.set(Calendar.DAY_OF_MONTH, dateOfMonth);
                if (now.after(targetTime)) {
                    targetTime.add(Calendar.MONTH, 1);
                }
                milliseconds = targetTime.getTimeInMillis();
            }
        } else {
            // Any other type, DAILY and YEARLY included, takes the configured time today, or
            // tomorrow if that time has already passed.
            if (now.after(targetTime)) {
                targetTime.add(Calendar.DATE, 1);
            }
            milliseconds = targetTime.getTimeInMillis();
        }
        return milliseconds;
    }

    public static String getThreadPoolName(String module) {
        String threadPoolName = DEFAULT_THREAD_POOL;
        // a null module falls back to the default pool
        module = Optional.ofNullable(module).orElse(APF_THREAD_POOL_MODULE.DEFAULT.name());
        // A non-empty pool name from the product hook wins; otherwise DEFAULT_THREAD_POOL is
        // returned for every module, SYNC included.
        String poolName = APFProductImplHandler.getThreadPoolName(module);
        if (poolName != null && !poolName.isEmpty()) {
            threadPoolName = poolName;
        }
        return threadPoolName;
    }
}
