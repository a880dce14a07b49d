/*
 * Runs the retry action queue worker under a cache lock keyed "RETRY_ACTION_QUEUE_LOCK_KEY", whose
 * value is a fresh UUID per run. It keeps calling processRetryActionQueue while the returned lock
 * value still equals its own UUID and stopQueue(true) is false. When the queue reports empty, or a
 * Throwable escapes, it deletes its own job, clears the lock and schedules a new run of itself a
 * minute later.
 */
package com.calvodex.wsmfw.apf.acf.sas.action.retry;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.sas.scheduler.SchedulerUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFRetryActionQueueCommonScheduler extends TaskEngineTask {
	private static final Logger LOGGER = Logger.getLogger(APFRetryActionQueueCommonScheduler.class.getName());
	
	public void execute(long scheduleConfigId) throws Exception {
		String currentLockValue = UUID.randomUUID().toString();
		// Starts equal to this run's UUID so the first loop check passes; afterwards it holds the
		// value returned by processing, and a different value ends the loop.
		Object lockValue = currentLockValue;
		LOGGER.log(Level.INFO, "Starting retry action queue worker thread for schedule :: [{0} - {1}] at {2}", new Object[]{scheduleConfigId, currentLockValue, System.currentTimeMillis()});
		ADSSaSThreadLocal.setCurrentZaaid(APFAMCommonUtil.getCommonSpaceName());
		// The lock value is written without checking for an existing one, so this run's UUID
		// replaces any earlier value.
		CacheHandler.put("RETRY_ACTION_QUEUE_LOCK_KEY", currentLockValue, null, true, false, true);
		try {
			// Keep processing while this worker still owns the lock
			while(currentLockValue.equals(lockValue) && !APFAMCommonUtil.stopQueue(true)) {
		        JSONObject processResult = APFActionQueueUtil.processRetryActionQueue(currentLockValue);
		        lockValue = processResult.get("lockValue");
		        if(processResult.getBoolean("isQueueEmpty")) {
		        	initiateRetryQueueWorker(scheduleConfigId);
		        	break;
		        }
			}
			// Reached after an empty queue, a changed lock value or a stop request; only the
			// empty-queue case has already rescheduled.
			LOGGER.log(Level.INFO, "Ending retry action queue worker thread [{0} - {1}] loop because of :: {2} at {3}", new Object[]{scheduleConfigId, currentLockValue, lockValue, System.currentTimeMillis()});
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Exception occurred on retry action queue worker thread for schedule :: [" + scheduleConfigId + " - " + currentLockValue + "] at " + System.currentTimeMillis(), e);
			// Failure uses the same restart as an empty queue; if the restart itself throws, the
			// exception leaves execute.
			initiateRetryQueueWorker(scheduleConfigId);
		}
		LOGGER.log(Level.INFO, "Ending retry action queue worker thread for schedule :: [{0} - {1}] at {2}", new Object[]{scheduleConfigId, currentLockValue, System.currentTimeMillis()});
	}
	
	public void initiateRetryQueueWorker(Long scheduleConfigId) throws Exception {
		// This run's own job is deleted before the lock is cleared and the next run is created.
		SchedulerUtil.deleteTaskEngineJob(new Long[]{scheduleConfigId});
		ADSSaSThreadLocal.setCurrentZaaid(APFAMCommonUtil.getCommonSpaceName());
		CacheHandler.removeCache("RETRY_ACTION_QUEUE_LOCK_KEY", true, false, true);
		
		JSONObject oneTimeTaskParams = new JSONObject();
        oneTimeTaskParams.put("SCHEDULE_NAME", "RETRY_ACTION_QUEUE");
        oneTimeTaskParams.put("SCHEDULE_CLASS", APFRetryActionQueueCommonScheduler.class.getCanonicalName());
        oneTimeTaskParams.put("MODULE_NAME", "RETRY_ACTION_QUEUE");
        // 1 * 60 * 1000 is 60000 ms, so the next worker starts one minute from now.
        oneTimeTaskParams.put("SCHEDULE_TIME", System.currentTimeMillis() + (1 * 60 * 1000));
        APFAMCommonUtil.createOneTimeScheduler(oneTimeTaskParams);
	}
}
