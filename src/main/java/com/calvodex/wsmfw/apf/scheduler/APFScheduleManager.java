/*
 * Static entry point for creating, updating, enabling, disabling and deleting scheduled jobs
 * through one SchedulerAdapter chosen when the class loads. One-time jobs go straight to the
 * adapter, while repeating schedules are built from a settings JSON by SchedulerUtil, which calls
 * back into the add and update methods here. addOrUpdateSchedule picks add or update by whether
 * scheduleJobId is present. An update that switches between hourly periodic and calendar
 * repetition replaces the schedule and returns a new ID.
 */
package com.calvodex.wsmfw.apf.scheduler;

import com.calvodex.ads.fw.common.scheduler.SchedulerAdapter;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFScheduleManager {

    /**
     * Set once in the static block; it stays null if loading the implementation fails, and then
     * every method that reaches it throws NullPointerException.
     */
    private static final SchedulerAdapter SCHEDULE_ADAPTER;
    private static final Logger LOGGER = Logger.getLogger(APFScheduleManager.class.getName());

    static {
        SchedulerAdapter scheduler;
        try {
            APFProductType moduleType = APFProductImplHandler.getProductType();
            Class<?> clazz;
            // The SAS product type gets APFSaSSchedulerImpl and every other type gets the
            // on-premises implementation, both loaded by class name and built with their
            // no-argument constructor.
            if(moduleType == APFProductType.SAS) {
                clazz = Class.forName("com.calvodex.wsmfw.apf.scheduler.APFSaSSchedulerImpl");
            } else {
                clazz = Class.forName("com.calvodex.wsmfw.apf.scheduler.onpremise.APFOnPremSchedulerImpl");
            }
            scheduler = (SchedulerAdapter) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LOGGER.severe("Cannot obtain Scheduler from Object Factory, setting SaSScheduler");
            scheduler = null;
        }
        SCHEDULE_ADAPTER = scheduler;
    }


    public static JSONObject scheduleOneTimeJob(String jobName, String jobClass, HashMap<String, String> defaultInputs)throws Exception {
        // Runs with no module, no retry criteria and forceAdd false.
        return scheduleOneTimeJob(jobName, jobClass, null, null, defaultInputs, false);
    }

    public static JSONObject scheduleOneTimeJob(String jobName, String jobClass, String moduleName, JSONObject scheduleRetryCriteria, HashMap<String, String> defaultInputs, boolean forceAdd) throws Exception {
        try {
            JSONObject jobParams = new JSONObject();
            jobParams.put(SchedulerConstants.SCHEDULE_NAME, jobName);
            jobParams.put(SchedulerConstants.SCHEDULE_CLASS, jobClass);
            // One-time jobs always use the pool resolved for the SYNC module, with the schedule
            // time set to the current moment.
            jobParams.put(SchedulerConstants.THREAD_POOL,
                    SchedulerUtil.getThreadPoolName(SchedulerUtil.APF_THREAD_POOL_MODULE.SYNC.name()));
            jobParams.put("SCHEDULE_TIME", System.currentTimeMillis());
            // In org.json, putting a null value removes the key, so a null module or retry
            // criteria leaves these keys out of jobParams.
            jobParams.put(SchedulerConstants.MODULE, moduleName);
            jobParams.put(SchedulerConstants.RETRY_TIME, scheduleRetryCriteria);
            return SCHEDULE_ADAPTER.addOneTimeSchedule(jobParams, defaultInputs, forceAdd);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while adding oneTimeScheduledJob for JobName = " + jobName, e);
            throw new Exception("Exception while adding oneTimeScheduledJob for JobName = " + jobName, e);
        }
    }

    public static Long addCalendarSchedule(JSONObject params, HashMap<String,String> jobInputs)throws Exception{
        JSONObject jsonObject = SCHEDULE_ADAPTER.addCalenderRepetitiveSchedule(params,jobInputs);
        // The adapter's reply must carry ScheduleId, or getLong throws.
        return jsonObject.getLong("ScheduleId");
    }

    public static Long addPeriodicSchedule(JSONObject params, HashMap<String,String> jobInputs)throws Exception{
        JSONObject jsonObject = SCHEDULE_ADAPTER.addPeriodicRepetitiveSchedule(params,jobInputs);
        return jsonObject.getLong("ScheduleId");
    }

    public static void enableOrDisableSchedule(Long scheduleId, boolean status) throws Exception{
        // The adapter takes a JSON array of IDs, so the single ID is wrapped in one.
        SCHEDULE_ADAPTER.enableOrDisableSchedule(new JSONArray().put(scheduleId),status);
    }

    public static void deleteSchedule(Long scheduleId) throws Exception{
        SCHEDULE_ADAPTER.deleteSchedule(new JSONArray().put(scheduleId));
    }

    public static void updateCalenderSchedule(Long scheduleId, JSONObject params)throws Exception{
        SCHEDULE_ADAPTER.updateCalenderRepetitiveSchedule(scheduleId,params);
    }

    public static void updatePeroidicSchedule(Long scheduleId, JSONObject params)throws Exception{
        SCHEDULE_ADAPTER.updatePeriodicRepetitiveSchedule(scheduleId,params);
    }

    public static Long addSchedule(JSONObject schProps, HashMap<String, String> jobInputs) throws Exception {
        // Only the HOURLY interval type (code 0) counts as periodic; an unknown code throws from
        // getIntervalType.
        Boolean isPeriodicSchedule = SchedulerUtil.isNewPeriodic(SchedulerConstants.APFScheduleIntervalType.getIntervalType(schProps.getInt("intervalType")));
        return SchedulerUtil.addScheduleWithParams(schProps,jobInputs,isPeriodicSchedule);
    }

    public static Long updateSchedule(JSONObject schProps, HashMap<String, String> jobInputs) throws Exception {
        // A missing scheduleJobId becomes -1, which is passed on to the adapter as is.
        Long scheduleJobId = schProps.optLong("scheduleJobId",-1);
        Boolean isNewPeriodicSchedule = SchedulerUtil.isNewPeriodic(SchedulerConstants.APFScheduleIntervalType.getIntervalType(schProps.getInt("intervalType")));
        Boolean isPreviousPeriodicSchedule = SCHEDULE_ADAPTER.isPreviousPeriodic(scheduleJobId);

        // When the repetition kind changes, the old schedule and its APFScheduleConfig rows are
        // removed and a new schedule is created, so the caller must keep the returned ID in place
        // of the old one.
        if(isNewPeriodicSchedule != isPreviousPeriodicSchedule) {
                //delete the schedule if new periodic and old periodic are different
                deleteSchedule(scheduleJobId);
                SchedulerUtil.deleteSchedulerConfig(scheduleJobId);
                scheduleJobId = SchedulerUtil.addScheduleWithParams(schProps,jobInputs,isNewPeriodicSchedule);
                return scheduleJobId;
        }
        // These two keys make getScheduleParams copy the inputs and ID into the update parameters,
        // which the SAS implementation uses to store the new job inputs.
        schProps.put("JOB_INPUTS",jobInputs);
        schProps.put("SCHEDULE_JOB_ID",scheduleJobId);
        SchedulerUtil.updateScheduleWithParams(schProps,isNewPeriodicSchedule);
        // isScheduleEnabled is required; getBoolean throws when it is missing, after the update
        // has already been applied.
        enableOrDisableSchedule(scheduleJobId, schProps.getBoolean("isScheduleEnabled"));
        return scheduleJobId;
    }

    public static Long addOrUpdateSchedule(JSONObject schProps,HashMap<String,String> jobInputs) throws Exception {
        Long scheduleJobId = schProps.optLong("scheduleJobId",-1);
        // -1 marks a schedule that has not been created yet.
        if (scheduleJobId == -1) {
            return addSchedule(schProps,jobInputs);
        } else {
            return updateSchedule(schProps,jobInputs);
        }
    }
}
