/*
 * Runnable that runs one scheduled job. It loads the job's input map, stored under JOB_INPUTS_
 * plus the schedule name, then builds the configured scheduler implementation from the schedule
 * config id and those inputs, and runs it. Inputs are looked up first in APF cache storage as a
 * serialized string, and otherwise in CacheHandler. After the run, whether it succeeded or not,
 * the entry is removed from whichever store was used, so each stored input set serves a single
 * run.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.execution;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.scheduler.APFSchedulerInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler to execute the Process
 */
public class APFActionExecutionScheduler implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(APFActionExecutionScheduler.class.getName());
    private Long scheduleConfigId;
    private String scheduleName;
    /**
     * Filled from one of the two caches at the start of run and passed to the scheduler
     * implementation's constructor.
     */
    private HashMap<String, String> defaultInputs;

    public APFActionExecutionScheduler(Long scheduleConfigId, String scheduleName) {
        this.scheduleConfigId = scheduleConfigId;
        this.scheduleName = scheduleName;
    }

    @Override
    public void run() {
        // Records which store supplied the inputs so that cleanup targets the same one. It stays
        // false if the first lookup throws, and cleanup then goes to cache storage.
        boolean isRedis = false;
        try {
            String inputs = APFCacheStorageUtil.get("JOB_INPUTS_" + scheduleName);
            if (inputs != null) {
                defaultInputs = (HashMap<String, String>) CacheUtil.deSerializeObject(inputs);
            }
            if (inputs == null) {
                isRedis = true;
                defaultInputs = (HashMap<String, String>) CacheHandler.get("JOB_INPUTS_" + scheduleName, true);
            }
            // The implementation class is looked up by key and must have a public (Long, HashMap)
            // constructor. Otherwise reflection throws, and the exception is only logged below.
            APFSchedulerInterface executionSchedulerImpl = (APFSchedulerInterface) ObjectFactory.getClassImpl("APF_ACTION_EXECUTION_SCHEDULER_IMPL").getConstructor(Long.class, HashMap.class).newInstance(scheduleConfigId, defaultInputs);
            executionSchedulerImpl.executeSchedule();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while executing a job with scheduleConfigId :: " + scheduleConfigId, e);
        }
        // This sits after the catch, so the inputs entry is removed even when building or running
        // the job failed.
        if (isRedis) {
            CacheHandler.removeCache("JOB_INPUTS_" + scheduleName, true);
        } else {
            APFCacheStorageUtil.remove("JOB_INPUTS_" + scheduleName);
        }
    }
}
