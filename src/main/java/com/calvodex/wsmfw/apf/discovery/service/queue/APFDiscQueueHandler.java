/*
 * Runs the discovery processes of a discovery run (one per profile) through a queue that is shared
 * per app config, and keeps all state in persisted rows rather than fields. initiateDiscProcess
 * registers the processes and their dependencies, then, holding a lock named after the app config,
 * asks which processes may start and schedules them as one-time jobs. handleDiscProcessCompletion
 * records a final status and then cascades it: waiting processes of the same profile on success,
 * dependent children on failure. It then starts the next queued process of the profile, sends
 * entity callbacks, and closes the discovery once it is complete. stopDiscProcess spreads a
 * STOPPED status through child processes and closes the discovery as stopped.
 */
package com.calvodex.wsmfw.apf.discovery.service.queue;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.callback.APFDiscoveryCallback;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscoveryResponse;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscEntityStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileJobExecutionType;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileWaitingMethod;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.input.APFDiscInput;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscProps;
import com.calvodex.wsmfw.apf.discovery.service.APFDiscoveryService;
import com.calvodex.wsmfw.apf.discovery.task.APFDiscoveryTaskInputModel;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleJobNameProviderUtil;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.scheduler.jobs.ScheduledJobHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public final class APFDiscQueueHandler {

	private final static Logger LOGGER = Logger.getLogger(APFDiscQueueHandler.class.getName());

	/**
	 * Registration and dependency persistence run outside the lock; only choosing and scheduling
	 * the startable processes run inside APFLock.synchronize. Discoveries with the same
	 * appConfigId therefore share one lock name for that step.
	 */
	public static void initiateDiscProcess(APFDiscInput discInputData, Long discHistoryId, List<Long> discProfileIds,
			Map<Long, List<Long>> discProfileVsMandatoryDiscProfile) throws Exception {

		Long appConfigId = discInputData.getAppConfigId();
		String refId = discInputData.getRefId();
		APFDiscProfileWaitingMethod discProfileQueueAdditionMethod = discInputData.getDiscProfileWaitingMethod();

		// The DataObject returned by registration is passed to the dependency step, so
		// registration must come first.
		DataObject registeredDiscProcessDO = APFDiscQueueUtil.registerDiscoveryProcess(discHistoryId, discProfileIds);
		APFDiscQueueUtil.persistDiscProcessDirectDependencies(registeredDiscProcessDO, discHistoryId,
				discProfileVsMandatoryDiscProfile);

		String lockName = APFDiscQueueUtil.getDiscoveryQueueLockName(appConfigId);

		APFLock.synchronize(lockName, () -> {

			// The waiting method taken from the input is passed on to the queue util, which
			// returns each process allowed to start now with its execution type.
			Map<Long, APFDiscProfileJobExecutionType> scheduleDiscProcessIds = APFDiscQueueUtil
					.updateAndGetDiscProcessIdsToSchedule(appConfigId, discHistoryId, discProfileQueueAdditionMethod);

			scheduleDiscovery(appConfigId, refId, discHistoryId, scheduleDiscProcessIds);
		});
	}

	/**
	 * Splits the processes by execution type: each DEDICATED_THREAD process gets its own job, and
	 * all SHARED_THREAD processes share one job. For example, {1→DEDICATED_THREAD,
	 * 2→SHARED_THREAD, 3→SHARED_THREAD} gives one job for [1] and one for [2, 3]. An empty map
	 * schedules nothing.
	 */
	private static void scheduleDiscovery(Long appConfigId, String refId, Long discHistoryId,
			Map<Long, APFDiscProfileJobExecutionType> discProcessIds) throws Exception {

		List<Long> multipleScheduleDiscProcessIds = discProcessIds.keySet().stream()
				.filter(discProcessId -> discProcessIds.get(discProcessId)
						.equals(APFDiscProfileJobExecutionType.DEDICATED_THREAD))
				.collect(Collectors.toList());

		scheduleMultipleProcess(appConfigId, refId, discHistoryId, multipleScheduleDiscProcessIds);

		List<Long> sharedScheduleDiscProcessIds = discProcessIds.keySet().stream()
				.filter(discProcessId -> discProcessIds.get(discProcessId)
						.equals(APFDiscProfileJobExecutionType.SHARED_THREAD))
				.collect(Collectors.toList());

		scheduleSharedProcess(appConfigId, refId, discHistoryId, sharedScheduleDiscProcessIds);
	}

	private static void scheduleMultipleProcess(Long appConfigId, String refId, Long discHistoryId,
			List<Long> multipleScheduleDiscProcessIds) throws Exception {

		// Each job carries a singleton list, so the job name comes from a string such as "[42]"
		// and differs for each process.
		for (Long discProcessId : multipleScheduleDiscProcessIds) {

			// The user id is read from APFDiscProps at scheduling time and stored in the job
			// input.
			APFDiscoveryTaskInputModel taskInputModel = new APFDiscoveryTaskInputModel(refId, discHistoryId,
					appConfigId, APFDiscProps.getCurrentUserId(), Collections.singletonList(discProcessId));

			HashMap<String, String> jobInputs = APFDiscQueueUtil.convertTaskInputModelToJobInputMap(taskInputModel);
			String jobName = APFScheduleJobNameProviderUtil
					.getDiscoveryScheduleJobName(taskInputModel.getDiscProcessIds().toString());

			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(refId, discHistoryId, discProcessId,
					"Parallel Scheduling discovery process"));

			APFScheduleManager.scheduleOneTimeJob(jobName, ScheduledJobHandler.getJobImplClass(), jobInputs);
		}
	}

	private static void scheduleSharedProcess(Long appConfigId, String refId, Long discHistoryId,
			List<Long> sharedScheduleDiscProcessIds) throws Exception {

		// Without this guard an empty list would still schedule a job with no process ids.
		if (sharedScheduleDiscProcessIds.isEmpty()) {

			return;
		}

		// All shared processes go into one task input, so a single job handles them; its name
		// comes from the whole list, for example "[2, 3]".
		APFDiscoveryTaskInputModel taskInputModel = new APFDiscoveryTaskInputModel(refId, discHistoryId, appConfigId,
				APFDiscProps.getCurrentUserId(), sharedScheduleDiscProcessIds);

		HashMap<String, String> jobInputs = APFDiscQueueUtil.convertTaskInputModelToJobInputMap(taskInputModel);
		String jobName = APFScheduleJobNameProviderUtil
				.getDiscoveryScheduleJobName(taskInputModel.getDiscProcessIds().toString());

		LOGGER.log(Level.INFO, APFDiscLogger.getMessage(refId, discHistoryId,
				"sequential Scheduling discovery process for discProcessIds " + sharedScheduleDiscProcessIds));

		APFScheduleManager.scheduleOneTimeJob(jobName, ScheduledJobHandler.getJobImplClass(), jobInputs);
	}

	/**
	 * Called when a process finishes, and also recursively for waiting processes and failed
	 * dependents. If the database already shows the process as completed, the call returns at
	 * once. This ends recursion when a process is reached twice, for example a child reached from
	 * two failing parents.
	 */
	public static void handleDiscProcessCompletion(Long appConfigId, String refId, Long discHistoryId,
			Long discProcessId, APFDiscProfileStatus discProfileStatus, String remark) throws Exception {

		LOGGER.log(Level.INFO,
				APFDiscLogger.getMessage(discHistoryId, discProcessId, "completing discProcess with status " + discProfileStatus));

		APFDiscProfileStatus discProcessStatusInDB = APFDiscUtil.getDiscProcessStatus(discProcessId);

		if (discProcessStatusInDB.isCompleted()) {

			LOGGER.log(Level.INFO,
					APFDiscLogger.getMessage(discHistoryId, discProcessId, "discProcess is already marked as completed"));
			return;
		}

		// The status is written before any cascade so that nested calls and decideDiscoveryStatus
		// see this process as completed.
		APFDiscUtil.updateDiscProcessStatusWithRemarks(discProcessId, discProfileStatus, remark, null);

		// If the discovery only becomes completed during the cascade below, a nested call has
		// already finished it, so only a discovery completed at this point is finished here.
		boolean discoveryCompletedBeforeCascade = APFDiscUtil.decideDiscoveryStatus(discHistoryId).isCompleted();

		// On success, waiting processes are released and newly ready processes are scheduled. On
		// failure, the same status and remark are pushed to dependent processes.
		if (discProfileStatus.isSuccess()) {

			handleDiscProcessSuccess(appConfigId, refId, discHistoryId, discProcessId, discProfileStatus, remark);

		} else {

			handleDiscProcessFailure(appConfigId, refId, discHistoryId, discProcessId, discProfileStatus, remark);
		}

		// Whatever the outcome, the next queued or waiting process of the same profile for this
		// app config is started.
		handleQueuedOrWaitingDiscProcess(appConfigId, discProcessId);
		// The entity-level callback runs for every completion with RUNNING, before any final
		// discovery callback.
		handleEntityLevelCompletion(refId, discHistoryId, discProcessId);

		if (discoveryCompletedBeforeCascade) {

			handleDiscoveryLevelCompletion(refId, discHistoryId);
		}
	}

	/**
	 * Processes waiting on this profile are completed with this process's status and remark. The
	 * queue is then asked, using QUEUE_AND_START_PROFILE_AGAIN, which processes of this discovery
	 * can start now.
	 */
	private static void handleDiscProcessSuccess(Long appConfigId, String refId, Long discHistoryId,
			Long discProcessId, APFDiscProfileStatus discProfileStatus, String remark) throws Exception {

		handleWaitingDiscProcess(appConfigId, discProcessId, discProfileStatus, remark);

		Map<Long, APFDiscProfileJobExecutionType> scheduleDiscProcessIds = APFDiscQueueUtil
				.updateAndGetDiscProcessIdsToSchedule(appConfigId, discHistoryId,
						APFDiscProfileWaitingMethod.QUEUE_AND_START_PROFILE_AGAIN);

		scheduleDiscovery(appConfigId, refId, discHistoryId, scheduleDiscProcessIds);
	}

	/**
	 * A null DataObject means nothing is waiting. Each waiting row is joined to its APFDiscHistory
	 * row, so the recursive completion uses the waiting process's own ref id and history id, which
	 * may belong to another discovery.
	 */
	private static void handleWaitingDiscProcess(Long appConfigId, Long discProcessId,
			APFDiscProfileStatus discProfileStatus, String remark) throws Exception {

		Long discProfileId = APFDiscQueueUtil.getDiscProfileId(discProcessId);
		DataObject waitingDiscProcessDO = APFDiscQueueUtil.getWaitingDiscProcessDO(appConfigId, discProfileId);

		if (waitingDiscProcessDO == null) {

			return;
		}

		Iterator<Row> waitingDiscProcessRowItr = waitingDiscProcessDO
				.getRows("APFDiscHistoryVsDiscProfiles");

		while (waitingDiscProcessRowItr.hasNext()) {

			Row waitingDiscProcessRow = waitingDiscProcessRowItr.next();

			Row waitingDiscHistoryRow = waitingDiscProcessDO.getRow("APFDiscHistory", waitingDiscProcessRow);
			String waitingRefId = (String) waitingDiscHistoryRow.get("REF_ID");
			Long waitingDiscHistoryId = (Long) waitingDiscHistoryRow.get("DISC_HISTORY_ID");

			Long waitingDiscProcessId = (Long) waitingDiscProcessRow.get("DISC_PROCESS_ID");

			handleDiscProcessCompletion(appConfigId, waitingRefId, waitingDiscHistoryId, waitingDiscProcessId,
					discProfileStatus, remark);
		}
	}

	/**
	 * Builds a process-to-children map from the stored direct dependencies and completes each
	 * direct child with the same failure status. Deeper descendants are reached through the
	 * recursion, because each child's failure call repeats this step. A process with no children
	 * returns at once.
	 */
	private static void handleDiscProcessFailure(Long appConfigId, String refId, Long discHistoryId, Long discProcessId,
			APFDiscProfileStatus discProfileStatus, String remark) throws Exception {

		Map<Long, List<Long>> discProcessVsMandatoryDiscProcess = APFDiscQueueUtil
				.getDiscProcessDirectDependencies(discHistoryId);

		Map<Long, List<Long>> discProcessVsChildDiscProcess = APFDiscQueueUtil
				.getDiscProcessVsChildDiscProcess(discProcessVsMandatoryDiscProcess);

		if (!discProcessVsChildDiscProcess.containsKey(discProcessId)) {

			return;
		}

		for (Long childDiscProcessId : discProcessVsChildDiscProcess.get(discProcessId)) {

			handleDiscProcessCompletion(appConfigId, refId, discHistoryId, childDiscProcessId, discProfileStatus,
					remark);
		}
	}

	/**
	 * Takes the first row of the queued or waiting processes for the same profile and app config,
	 * marks it STARTED with the running remark, persists it, and schedules it. The rows found by a
	 * second read are then set to WAITING_FOR_DEPENDANT_PROFILE_COMPLETION.
	 */
	private static void handleQueuedOrWaitingDiscProcess(Long appConfigId, Long discProcessId) throws Exception {

		Long discProfileId = APFDiscQueueUtil.getDiscProfileId(discProcessId);
		DataObject queuedOrWaitingDiscProcessDO = APFDiscQueueUtil.getQueuedOrWaitingDiscProcessDO(appConfigId,
				discProfileId);

		// Here emptiness is tested with isEmpty, whereas getWaitingDiscProcessDO is tested for
		// null.
		if (queuedOrWaitingDiscProcessDO.isEmpty()) {

			return;
		}

		Row firstQueuedDiscProcessRow = queuedOrWaitingDiscProcessDO
				.getFirstRow("APFDiscHistoryVsDiscProfiles");
		Row firstQueuedDiscHistoryRow = queuedOrWaitingDiscProcessDO.getRow("APFDiscHistory",
				firstQueuedDiscProcessRow);

		Long firstQueuedDiscProcessId = (Long) firstQueuedDiscProcessRow.get("DISC_PROCESS_ID");
		String firstQueuedDiscHistoryRefId = (String) firstQueuedDiscHistoryRow.get("REF_ID");
		Long firstQueuedDiscHistoryId = (Long) firstQueuedDiscHistoryRow.get("DISC_HISTORY_ID");

		// The row is marked STARTED and persisted before its job is scheduled.
		firstQueuedDiscProcessRow.set("PROFILE_STATUS", APFDiscProfileStatus.STARTED.getStatusCode());
		firstQueuedDiscProcessRow.set("REMARKS", "apf.discovery.status.running");

		queuedOrWaitingDiscProcessDO.updateRow(firstQueuedDiscProcessRow);

		CommonUtil.getPersistence().update(queuedOrWaitingDiscProcessDO);

		Map<Long, APFDiscProfileJobExecutionType> scheduleDiscProcessIds = new HashMap<>();
		// The started process always runs in its own job, whatever the execution type of its
		// profile.
		scheduleDiscProcessIds.put(firstQueuedDiscProcessId, APFDiscProfileJobExecutionType.DEDICATED_THREAD);

		scheduleDiscovery(appConfigId, firstQueuedDiscHistoryRefId, firstQueuedDiscHistoryId,
				scheduleDiscProcessIds);

		// This second read happens after the update above has been persisted.
		DataObject otherQueuedOrWaitingDiscProcessDO = APFDiscQueueUtil
				.getQueuedOrWaitingDiscProcessDO(appConfigId, discProfileId);

		if (otherQueuedOrWaitingDiscProcessDO.isEmpty()) {

			return;
		}

		Iterator<Row> queuedDiscProcessRowItr = otherQueuedOrWaitingDiscProcessDO
				.getRows("APFDiscHistoryVsDiscProfiles");

		while (queuedDiscProcessRowItr.hasNext()) {

			Row otherQueuedDiscProcessRow = queuedDiscProcessRowItr.next();
			int waitingForDependantProfileCompletionStatusCode = APFDiscProfileStatus.WAITING_FOR_DEPENDANT_PROFILE_COMPLETION
					.getStatusCode();

			otherQueuedDiscProcessRow.set("PROFILE_STATUS", waitingForDependantProfileCompletionStatusCode);
			otherQueuedOrWaitingDiscProcessDO.updateRow(otherQueuedDiscProcessRow);
		}

		CommonUtil.getPersistence().update(otherQueuedOrWaitingDiscProcessDO);
	}

	/**
	 * Reports the entity statuses affected by this process under RUNNING. If no entities are
	 * returned, no callback is sent.
	 */
	private static void handleEntityLevelCompletion(String refId, Long discHistoryId, Long discProcessId)
			throws DataAccessException, APFDiscException {

		Map<Long, APFDiscEntityStatus> entityDiscStatus = APFDiscQueueUtil.getEntityDiscoveryStatus(discHistoryId,
				discProcessId);

		if (entityDiscStatus.isEmpty()) {

			return;
		}

		triggerCallback(refId, discHistoryId, APFDiscoveryStatus.RUNNING, entityDiscStatus);
	}

	/**
	 * Re-reads the discovery status. Only when it is completed does this clean up, persist the
	 * final status, and send a callback with the statuses of all entities of the discovery.
	 */
	private static void handleDiscoveryLevelCompletion(String refId, Long discHistoryId)
			throws DataAccessException, APFDiscException {

		APFDiscoveryStatus discoveryStatus = APFDiscUtil.decideDiscoveryStatus(discHistoryId);

		if (!discoveryStatus.isCompleted()) {

			return;
		}

		completeDiscovery(discHistoryId, discoveryStatus, discoveryStatus.getRemark());

		Map<Long, APFDiscEntityStatus> entityDiscStatus = APFDiscQueueUtil.getEntityDiscoveryStatus(discHistoryId);

		triggerCallback(refId, discHistoryId, discoveryStatus, entityDiscStatus);
	}

	/**
	 * Removes the discovery properties and dependency rows before writing the final status; both
	 * normal completion and stopDiscProcess end here.
	 */
	private static void completeDiscovery(Long discHistoryId, APFDiscoveryStatus discoveryStatus, String remark)
			throws DataAccessException {

		APFDiscUtil.removeDiscoveryProperties(discHistoryId);
		APFDiscUtil.removeDiscProcessDirectDependencies(discHistoryId);
		APFDiscUtil.updateDiscoveryStatus(discHistoryId, discoveryStatus, remark);

		LOGGER.log(Level.INFO,
				APFDiscLogger.getMessage(discHistoryId, "discovery completed with status " + discoveryStatus));
	}

	/**
	 * Reads the callback class name from the discovery history row and skips the callback when it
	 * is null. Any exception from lookup, instantiation or onComplete is logged at INFO and not
	 * rethrown, so the caller's completion or stop goes on.
	 */
	private static void triggerCallback(String refId, Long discHistoryId, APFDiscoveryStatus discoveryStatus,
			Map<Long, APFDiscEntityStatus> entityDiscStatus) {

		try {

			DataObject discoveryVsDiscProcessDO = APFDiscUtil.getDiscoveryVsDiscProcessDO(discHistoryId);
			Row discHistoryRow = discoveryVsDiscProcessDO.getRow("APFDiscHistory");

			String callbackClassName = (String) discHistoryRow.get("CALLBACK_CLASS_PATH");

			if (callbackClassName == null) {

				LOGGER.log(Level.INFO, APFDiscLogger.getMessage(refId, discHistoryId,
						"callback class not provided, skipping triggering callback"));

				return;
			}

			APFDiscoveryCallback discoveryCallback = APFDiscUtil.getDiscoveryCallbackInstance(callbackClassName);
			APFDiscoveryResponse discoveryResponseDTO = new APFDiscoveryResponse(refId, discHistoryId, discoveryStatus,
					entityDiscStatus);

			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(refId, discHistoryId, "triggering callback for refId"));
			discoveryCallback.onComplete(discoveryResponseDTO);

		} catch (Exception e) {

			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(refId, discHistoryId,
					"Exception occurred while triggering callback for refId"), e);
		}
	}

	/**
	 * Stops a discovery breadth-first. Each process polled from the queue is marked STOPPED, other
	 * modules are notified, and the queue for its profile is advanced. Its child rows that are not
	 * yet completed are set STOPPED in discProcessDO and added to the queue.
	 */
	public static void stopDiscProcess(DataObject discProcessDO, String refId, Long appConfigId, Long discHistoryId,
			String remark, boolean triggerCallback) throws Exception {

		Map<Long, List<Long>> discProcessDirectDependencies = APFDiscQueueUtil
				.getDiscProcessDirectDependencies(discHistoryId);
		Map<Long, List<Long>> discProcessVsChildDiscProcess = APFDiscQueueUtil
				.getDiscProcessVsChildDiscProcess(discProcessDirectDependencies);

		Queue<Long> discProcessIdsToStopDiscProcess = APFDiscQueueUtil
				.getDiscProcessIdsToStopDiscProcess(discProcessDO);
		APFDiscoveryService discSynchronizer = new APFDiscoveryService(appConfigId);

		while (!discProcessIdsToStopDiscProcess.isEmpty()) {

			Long discProcessId = discProcessIdsToStopDiscProcess.poll();
			Iterator<Row> discProcessToStopItr = APFDiscQueueUtil.getChildDiscProcessItr(discProcessDO, discProcessId,
					discProcessVsChildDiscProcess);

			// The polled process is updated through APFDiscUtil, while child rows are only changed
			// in discProcessDO and persisted together after the loop.
			APFDiscUtil.updateDiscProcessStatusWithRemarks(discProcessId, APFDiscProfileStatus.STOPPED, remark, null);

			long discProfileId = APFDiscUtil.getDiscProfileIdFromDiscProcessId(discProcessId);
			discSynchronizer.notifyStopSignalToOtherModule(discProcessId, discHistoryId, discProfileId);

			handleQueuedOrWaitingDiscProcess(appConfigId, discProcessId);

			while (discProcessToStopItr.hasNext()) {

				Row discProcessToStopRow = discProcessToStopItr.next();
				Long childProcessId = (Long) discProcessToStopRow.get("DISC_PROCESS_ID");

				// Children that are already completed keep their status and are not enqueued.
				if (APFDiscProfileStatus.getStatus((Integer) discProcessToStopRow.get("PROFILE_STATUS")).isCompleted()) {

					continue;
				}

				discProcessToStopRow.set("PROFILE_STATUS", APFDiscProfileStatus.STOPPED.getStatusCode());
				discProcessToStopRow.set("REMARKS", remark);

				discProcessDO.updateRow(discProcessToStopRow);
				discProcessIdsToStopDiscProcess.add(childProcessId);
			}
		}

		// One persistence update saves every child row change gathered in discProcessDO.
		CommonUtil.getPersistence().update(discProcessDO);

		// The discovery always ends as STOPPED. Entity statuses are read even when no callback
		// will be sent.
		APFDiscoveryStatus discoveryStatus = APFDiscoveryStatus.STOPPED;
		completeDiscovery(discHistoryId, discoveryStatus, remark);

		Map<Long, APFDiscEntityStatus> entityDiscStatus = APFDiscQueueUtil.getEntityDiscoveryStatus(discHistoryId);

		if (triggerCallback) {

			triggerCallback(refId, discHistoryId, discoveryStatus, entityDiscStatus);
		}
	}

	/**
	 * Logs the initiation error and stops the discovery without a callback, using the stopped
	 * remark key. The original exception is only logged; an exception thrown while stopping is
	 * wrapped in APFDiscException.
	 */
	public static void handleInitiateDiscoveryException(Exception e, long appConfigId, String refId,
			long discHistoryId) throws APFDiscException {

		try {

			LOGGER.log(Level.SEVERE,
					APFDiscLogger.getMessage(refId, discHistoryId, "Exception occurred while initiate discovery"), e);

			APFDiscQueueService.stopDiscovery(appConfigId, refId, discHistoryId,
					"appfw.universal-directory.sync-status.stopped", false);

		} catch (Exception ex) {

			throw new APFDiscException(ex);
		}
	}
}
