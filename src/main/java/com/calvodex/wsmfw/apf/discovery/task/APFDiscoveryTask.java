/*
 * Scheduler job action that runs discovery synchronization. It reads the job id and task inputs
 * from the job's string map and hands them to APFDiscoveryTaskHandler. Any exception from that
 * call goes to the handler's failure path, which closes out the listed discovery processes as
 * failed.
 */
package com.calvodex.wsmfw.apf.discovery.task;

import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.scheduler.jobs.JobAction;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFDiscoveryTask implements JobAction {

	private static final Logger LOGGER = Logger.getLogger(APFDiscoveryTask.class.getName());

	@Override
	public void execute(HashMap<String, String> defaultInputs) throws Exception {
		// This is parsed before the try block, so a missing or non-numeric JOB_ID throws out of
		// execute without marking any process failed. The same is true for the input conversion on
		// the next lines.
		long jobId = Long.parseLong(defaultInputs.get("JOB_ID"));
		LOGGER.log(Level.INFO, "Starting " + APFDiscoveryTask.class.getSimpleName() + " with job id :: " + jobId);
		APFDiscoveryTaskInputModel discoveryTaskInputModel = APFDiscUtil.convertJobInputMapToTaskInputModel(defaultInputs);
		String refId = discoveryTaskInputModel.getRefId();
		Long discHistoryId = discoveryTaskInputModel.getDiscHistoryId();
		Long appConfigId = discoveryTaskInputModel.getAppConfigId();
		List<Long> discProcessIds = discoveryTaskInputModel.getDiscProcessIds();
		try {
			APFDiscoveryTaskHandler.discProcessSynchronization(jobId, appConfigId, refId, discHistoryId, discoveryTaskInputModel, discProcessIds);
		}catch (Exception e) {
			APFDiscoveryTaskHandler.handleDiscProcessSynchronizationException(jobId, appConfigId, refId, discHistoryId, discProcessIds, e);
		}
	}
}
