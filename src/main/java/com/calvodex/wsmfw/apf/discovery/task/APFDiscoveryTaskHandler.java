/*
 * Runs discovery synchronization for each process id of a job, and closes every listed process as
 * FAILED when that fails. discProcessSynchronization first loads the per-history properties and
 * installs them in APFDiscProps, before any service call can read them. It then refuses jobs that
 * are re-running and synchronizes the processes one at a time.
 * handleDiscProcessSynchronizationException is the caller's catch path and works only from the ids
 * and exception it is given.
 */
package com.calvodex.wsmfw.apf.discovery.task;

import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscProps;
import com.calvodex.wsmfw.apf.discovery.service.APFDiscoveryService;
import com.calvodex.wsmfw.apf.discovery.service.queue.APFDiscQueueService;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFDiscoveryTaskHandler {
	private static final Logger LOGGER = Logger.getLogger(APFDiscoveryTaskHandler.class.getName());
	
	public static void discProcessSynchronization(long jobId,long appConfigId,String refId,long discHistoryId,APFDiscoveryTaskInputModel discoveryTaskInputModel,List<Long> discProcessIds) throws Exception{
		Properties discoveryProperties = APFDiscUtil.getDiscoveryProperties(discHistoryId);
		// A missing property set becomes an empty one, so PERFORM_FULL_SYNC then falls back to
		// false.
		if(discoveryProperties == null) {
			discoveryProperties = new Properties();
		}
		APFDiscProps.initialize(discoveryTaskInputModel.getCurrentUserId());
		APFDiscProps.setProperties(discoveryProperties);
		// This is thrown after the properties are installed, and the caller's catch then marks
		// every process in the list as failed.
		if(APFApplicationCommonUtil.isJobReRunning(String.valueOf(jobId))) {
			throw new APFDiscException("job is re-running");
		}
		boolean performFullSync = (Boolean) discoveryProperties.getOrDefault("PERFORM_FULL_SYNC", false);
		// Processes run in list order, each with a fresh service instance. An exception stops the
		// loop, so later ids are left unsynchronized.
		for(Long discProcessId : discProcessIds) {
			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(refId, discHistoryId, discProcessId, "Starting discovery data synchronization"));
			Long discProfileId = APFDiscUtil.getDiscProfileIdFromDiscProcessId(discProcessId);
			APFDiscoveryService discSynchronizer = new APFDiscoveryService(appConfigId);
			discSynchronizer.synchronizeDiscProcess(refId, discHistoryId, discProcessId, discoveryProperties, discProfileId, performFullSync);
			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(refId, discHistoryId, discProcessId, "Completed discovery data synchronization"));
		}
	}
	
	public static void handleDiscProcessSynchronizationException(long jobId,long appConfigId,String refId,long discHistoryId,List<Long> discProcessIds,Exception e){
		LOGGER.log(Level.INFO, "Exception occurred while executing " + APFDiscoveryTask.class.getSimpleName() + " with job id "+jobId, e);
		APFDiscProfileStatus discProfileStatus = APFDiscProfileStatus.FAILED;
		String remark = APFDiscUtil.getDiscProcessFailedRemark(e);
		// Every id gets the same FAILED status and remark, including ids that the synchronization
		// loop had already finished before the failure.
		for(Long discProcessId : discProcessIds) {			
			APFDiscQueueService.completeDiscProcess(appConfigId, refId, discHistoryId, discProcessId, discProfileStatus, remark);
		}
	}
}
