/*
 * Prepares an action for queued execution, splitting bulk payloads into batches, and later
 * delivers the action group's completion callback. doPreProcess records an executable action group
 * row, then adds either the single action or batches of cloned sub-actions to one queue, and
 * submits that queue only if something was added. sendCallback proceeds only when it gets the
 * per-group lock: it loads the group row, decodes the stored callback, stores the group id in
 * cache storage under the callback's ref id, drops the sync key, then runs onComplete and cleanup.
 * The limited data sync cache key that doPreProcess may write is the one that sendCallback
 * removes.
 */
package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.lock.APFLockUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFActionEngine {

	private static final Logger LOGGER = Logger.getLogger(APFActionEngine.class.getName());

	public static void doPreProcess(APFActionBean action) throws Exception {

		APFActionInput actionInput = action.getActionInput();
		APFActionQueueBean queue = new APFActionQueueBean();

		Persistence persistence = CommonUtil.getPersistence();
		DataObject executableActionsDO = persistence.constructDataObject();
		HashMap properties = actionInput.getProperties();

		// Executable Action Group Add
		Row executableActionGroupRow = APFActionEngineUtil.addExecutableActionGroupEntry(action, actionInput, executableActionsDO);
		// The default module name is written back onto the action so that bulk sub-actions, which
		// copy it, inherit it too.
		String moduleName = action.getModuleName() != null ? action.getModuleName() : "ACTION_EXECUTION";
		action.setModuleName(moduleName);

		// An action outside an executable event group takes its reference id from its own
		// callback.
		if (action.getExecutableEventGroupId() == null) {
			actionInput.setRefId(action.getActionCallback().getRefId());
		}

		// If actions not Bulk
		if (properties == null || !properties.containsKey("BULK")) {
			// Executable Action Add
			APFActionEngineUtil.addActionExecutionInQueue(executableActionGroupRow, new ArrayList<>(Collections.singletonList(action)), executableActionsDO, queue, 0, moduleName);

		} else {

			ArrayList<APFActionBean> subActionGroup = new ArrayList<>();
			// BULK holds a list of property maps, one map per sub-action.
			ArrayList<HashMap> propertiesArray = (ArrayList) properties.get("BULK");
			int batchSize = APFActionEngineUtil.getActionBatchSize(actionInput);
			// This is the 1-based position of the current payload, so when it equals the list size
			// the current element is the last one.
			Long propertiesArrayIndex = 1L;
			for (HashMap propertiesObject : propertiesArray) {

				// Executable client Action
				APFActionInput subActionInput = actionInput.clone();
				subActionInput.setProperties(propertiesObject);
				if (propertiesObject.containsKey("UNIQUE_IDENTIFIER")) {
					subActionInput.setRequestId(propertiesObject.get("UNIQUE_IDENTIFIER"));
				}

				APFActionBean subAction = new APFActionBean(action.getEventVsActionId(), action.getActionExecutionId(), subActionInput, action.getActionResult().clone()).build();
				subAction.setModuleName(action.getModuleName());
				// The group index is the position within the current batch, and it restarts at 0
				// after each flush.
				subAction.setGroupIndex((long) subActionGroup.size());
				// A batch is flushed when it reaches batchSize or at the last payload. With 5
				// payloads and batch size 2, flushes happen after items 2, 4 and 5. With 3
				// payloads and batch size 10, one flush happens at item 3.
				subActionGroup.add(subAction);

				// Bulk execution
				if ( (batchSize == propertiesArray.size() && batchSize == subActionGroup.size() ) ||

						(batchSize > propertiesArray.size() && propertiesArrayIndex.equals((long) propertiesArray.size()) ) ||

						(batchSize < propertiesArray.size() &&
								(batchSize == subActionGroup.size() || propertiesArrayIndex.equals((long) propertiesArray.size()) ) )) {

					// Executable Action Add
					APFActionEngineUtil.addActionExecutionInQueue(executableActionGroupRow, subActionGroup, executableActionsDO, queue, 1, moduleName);

					// Recreate to avoid mutable data object insert row issue.
					executableActionsDO = persistence.constructDataObject();
					subActionGroup.clear();
				}
				// The index is incremented after the check so that it matches the 1-based position
				// of the next payload.
				propertiesArrayIndex++;
			}
			// An empty BULK list adds nothing to the queue, so the action is only logged and never
			// submitted.
			if (queue.isEmpty()) {
				LOGGER.log(Level.INFO, "Action is skipped for [{0}] due to empty payload", action.getEventVsActionId());
			}
		}

		// The group's sync key is mapped to the callback's sync key, so sendCallback can find it
		// later by group id and remove it.
		if (action.getActionCallback() != null && APFAMCommonUtil.hasLimitedDataSyncKey(action.getActionCallback().getRefId().toString())) {
			CacheHandler.put(APFAMCommonUtil.getLimitedDataSyncKey(action.getExecutableActionGroupId().toString()), APFAMCommonUtil.getLimitedDataSyncKey(action.getActionCallback().getRefId().toString()));
		}

		// The queue is submitted only when at least one execution was added.
		if (!queue.isEmpty()) {
			LOGGER.log(Level.INFO, "Executable Action Group Created With ExecutableActionGroupId :: " + executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID") + " & ExecutableEventGroupId :: " + executableActionGroupRow.get("EXECUTABLE_EVENT_GROUP_ID") + " & Ref Id :: " + APFActionParserUtil.getCallbackReferenceId(action.getExecutableEventGroupId() != null ? action.getExecutableEventGroupId() :  (Long) executableActionGroupRow.get("EXECUTABLE_ACTION_GROUP_ID"), action.getExecutableEventGroupId() != null));
			queue.submitQueue();
		}
	}

	public static void sendCallback(Long executableActionGroupId, Long executableActionId) throws Exception {
		// If the lock for this group is not acquired, the method returns without sending anything.
		if (APFLockUtil.lock("ACTION_CALLBACK_LOCK_KEY" + executableActionGroupId)) {
			try {

				// fetch callback
				Row executableActionGroupRow = (Row) DBUtil.getRowFromTable("APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID", executableActionGroupId);
				// The callback is stored on the group row as a Base64 string and decoded back into
				// the callback interface.
				APFEventActionCallbackInterface actionCallback = (APFEventActionCallbackInterface) APFCommonUtil.decodeObjectFromBase64String(executableActionGroupRow.get("CALLBACK_INSTANCE").toString());
				// A null result from the cache put is logged as a failure, but the steps below
				// still run.
				if (APFCacheStorageUtil.put(actionCallback.getRefId().toString(), executableActionGroupId.toString()) == null) {
					LOGGER.log(Level.SEVERE, "Unable to send action callback sent for :: [" + executableActionId + " ," + executableActionGroupId + "]");
				}

				// Removing data sync key
				String limitedSyncKey = APFAMCommonUtil.getLimitedDataSyncKey(executableActionGroupId.toString());
				if (CacheHandler.containsKey(limitedSyncKey)) {
					CacheHandler.removeCache(limitedSyncKey);
				}

				LOGGER.log(Level.INFO, "Action callback sent for :: [{0} ,{1}]", new Object[]{executableActionId, executableActionGroupId});

				// Call onComplete
				try {
					// Cleanup runs only if onComplete does not throw, and any exception is logged
					// here rather than passed to the caller.
					actionCallback.onComplete();
					APFAMCommonUtil.processCleaning(executableActionGroupId,false); //cleaner
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred on callback handling for :: [" + executableActionId + " ," + executableActionGroupId + "]", e);
				}
			} finally {
				// The unlock is in finally, so the lock is released even if the row lookup or the
				// decoding throws.
				APFLockUtil.unlock("ACTION_CALLBACK_LOCK_KEY" + executableActionGroupId);
			}
		}
	}
}
