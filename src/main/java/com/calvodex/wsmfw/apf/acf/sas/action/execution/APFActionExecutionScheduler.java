/*
 * Runs one scheduled action job by loading its input map stored under "JOB_INPUTS_" plus the job
 * name, first from APF storage and otherwise from the cache. It sets the current user from USER_ID
 * and passes the schedule config id and inputs to the configured APFSchedulerInterface
 * implementation. completeTask then deletes those inputs from whichever store supplied them.
 */
package com.calvodex.wsmfw.apf.acf.sas.action.execution;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.interfaces.scheduler.APFSchedulerInterface;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.HashMap;

public class APFActionExecutionScheduler extends TaskEngineTask {
	/**
	 * Set by execute when the inputs came from the cache; completeTask reads it, so execute must
	 * run first on the same instance.
	 */
	boolean isRedis = false;
        
	public void execute(long scheduleConfigId) throws Exception {
		HashMap<String, String> defaultInputs = null;
		String inputs = APFCacheStorageUtil.get("JOB_INPUTS_" + jobName);
		if(inputs != null) {
			defaultInputs = (HashMap<String, String>) CacheUtil.deSerializeObject(inputs);
		}
		// Inputs not found in storage, fall back to the Redis cache
		if(inputs == null) {
			isRedis = true;
			defaultInputs = (HashMap<String, String>) CacheHandler.get("JOB_INPUTS_" + jobName, true);
		}
		// USER_ID must be present as a numeric string, otherwise parsing throws before the
		// implementation is created.
		ADSSaSThreadLocal.setCurrentZuid(Long.parseLong(defaultInputs.get("USER_ID")));
		APFSchedulerInterface executionSchedulerImpl = (APFSchedulerInterface) ObjectFactory.getClassImpl("APF_ACTION_EXECUTION_SCHEDULER_IMPL").getConstructor(Long.class, HashMap.class).newInstance(scheduleConfigId, defaultInputs);
		executionSchedulerImpl.executeSchedule();
	}

	@Override
    public void completeTask(long jobId, int failedCount, int status) throws Exception {
        super.completeTask(jobId, failedCount, status);
        if(isRedis) {
        	CacheHandler.removeCache("JOB_INPUTS_" + jobName, true);
        } else {
        	APFCacheStorageUtil.remove("JOB_INPUTS_" + jobName);
        }
    }

}
