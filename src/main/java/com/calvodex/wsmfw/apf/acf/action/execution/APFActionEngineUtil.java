package com.calvodex.wsmfw.apf.acf.action.execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.action.retry.APFActionRetryManager;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Book-keeping of executable actions: the action group (APFExecutableActionGroup), one manager row
 * per action (APFExecutableActionManager, ACTION_TYPE 0 single / 1 bulk, ACTION_DATA_REFERENCE the
 * cache key of the serialized batch) and its execution audit (APFActionExecutionAudit.EXECUTED_STATUS).
 * <p>
 * Statuses: 0 created, 1 queued for a worker, 2 running, 7/8 executed with a true/false result, 9
 * exception; final statuses 3 success, 4 failure, 5 exception, 6 stopped.
 */
public class APFActionEngineUtil {

	private static final Logger LOGGER = Logger.getLogger(APFActionEngineUtil.class.getName());

	/** Actions of a bulk request put in one queue entry when the input names no BATCH_SIZE. */
	public static final int DEFAULT_ACTION_BATCH_SIZE = 50;

	/**
	 * Statuses after which an action does no more work. isActionCompleted waits only for these.
	 */
	private static final int[] FINAL_STATUSES = {3, 4, 5, 6};

	/** Adds the group row of the action to dO (not yet saved); its callback is kept Base64-encoded. */
	public static Row addExecutableActionGroupEntry(APFActionBean action, APFActionInput actionInput, DataObject dO) throws Exception {
		Row groupRow = new Row("APFExecutableActionGroup");
		// The action's own event group id wins over the one in its input.
		Long eventGroupId = action.getExecutableEventGroupId() != null ? action.getExecutableEventGroupId() : actionInput.getExecutableEventGroupId();
		groupRow.set("EXECUTABLE_EVENT_GROUP_ID", eventGroupId);
		if (action.getActionCallback() != null) {
			groupRow.set("CALLBACK_INSTANCE", APFCommonUtil.encodeObjectToBase64String(action.getActionCallback()));
		}
		dO.addRow(groupRow);
		return groupRow;
	}

	/** BATCH_SIZE of the input properties when it is a positive number, else the default. */
	public static int getActionBatchSize(APFActionInput actionInput) {
		HashMap<Object, Object> properties = actionInput.getProperties();
		// "20" gives 20. A missing value, "0", "-5" or non-numeric text gives the default, and
		// non-numeric text also logs a warning.
		Object batchSize = properties != null ? properties.get("BATCH_SIZE") : null;
		if (batchSize != null) {
			try {
				int size = Integer.parseInt(batchSize.toString());
				if (size > 0) {
					return size;
				}
			} catch (NumberFormatException e) {
				LOGGER.log(Level.WARNING, "Invalid batch size {0}, default is used", batchSize);
			}
		}
		return DEFAULT_ACTION_BATCH_SIZE;
	}

	/**
	 * Records the actions of one batch, saves dO (with the group row when it is still there),
	 * stores the batch under one cache reference and adds that reference to the queue.
	 * Answers the executable action ids, in the order of the actions.
	 */
	public static ArrayList<Long> addActionExecutionInQueue(Row groupRow, ArrayList<APFActionBean> actions, DataObject dO, APFActionQueueBean queue, int actionType, String moduleName) throws Exception {
		// Ids are generated before the save so the reference name and manager rows can carry the
		// group id. A row that already has one keeps it.
		if (groupRow.get("EXECUTABLE_ACTION_GROUP_ID") == null) {
			DataAccess.generateValues(groupRow);
		}
		Long groupId = (Long) groupRow.get("EXECUTABLE_ACTION_GROUP_ID");
		Long eventGroupId = (Long) groupRow.get("EXECUTABLE_EVENT_GROUP_ID");
		// The nanoTime suffix keeps the batches of one group under separate references.
		String refName = "APF_ACTION_" + groupId + "_" + System.nanoTime();

		ArrayList<Long> executableActionIds = new ArrayList<>();
		for (APFActionBean action : actions) {
			// Every action of the batch gets the same reference, so status updates and stops by
			// reference reach the whole batch.
			Long actionId = addActionRows(dO, groupId, actionType, refName);
			setIds(action, eventGroupId, groupId, actionId);
			action.setDFSRefName(refName);
			if (action.getModuleName() == null) {
				action.setModuleName(moduleName);
			}
			executableActionIds.add(actionId);
		}
		// Rows are saved before the batch is stored and queued, so lookups by the reference find
		// them.
		CommonUtil.getPersistence().update(dO);

		// Only the first action's ref id is kept, under the event group id when there is one.
		// isActionStopped reads the same key.
		if (!actions.isEmpty() && actions.get(0).getActionInput().getRefId() != null) {
			CacheHandler.put(APFAMCommonUtil.getRefIdKey(eventGroupId != null ? eventGroupId : groupId), actions.get(0).getActionInput().getRefId().toString());
		}
		// Serialized after the ids and reference were set, so the stored copies carry them.
		APFCacheStorageUtil.put(refName, CacheUtil.serializeObject(actions));
		queue.addToQueue(refName, moduleName);
		return executableActionIds;
	}

	/** Records an action that runs at once, outside the queue, under its own group when it has none. */
	public static void addActionExecutionEntryWithoutQueue(APFActionBean action) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dO = persistence.constructDataObject();
		Long groupId = action.getExecutableActionGroupId();
		Long eventGroupId = action.getExecutableEventGroupId();
		// Without a group, a new group row is saved along with the action. An existing group is
		// reused as it is.
		if (groupId == null) {
			Row groupRow = addExecutableActionGroupEntry(action, action.getActionInput(), dO);
			// Generated now because the manager row needs the group id before the save.
			DataAccess.generateValues(groupRow);
			groupId = (Long) groupRow.get("EXECUTABLE_ACTION_GROUP_ID");
			eventGroupId = (Long) groupRow.get("EXECUTABLE_EVENT_GROUP_ID");
		}
		// Type 0 and no reference, so this action is not found by the reference-based updates or
		// by stopAction.
		Long actionId = addActionRows(dO, groupId, 0, null);
		persistence.update(dO);
		// Ids are set on the action only after a successful save.
		setIds(action, eventGroupId, groupId, actionId);
	}

	private static Long addActionRows(DataObject dO, Long groupId, int actionType, String refName) throws Exception {
		Row managerRow = new Row("APFExecutableActionManager");
		managerRow.set("EXECUTABLE_ACTION_GROUP_ID", groupId);
		managerRow.set("ACTION_TYPE", actionType);
		managerRow.set("ACTION_DATA_REFERENCE", refName);
		// The id is generated first so the audit row can point at it.
		DataAccess.generateValues(managerRow);
		dO.addRow(managerRow);
		Long actionId = (Long) managerRow.get("EXECUTABLE_ACTION_ID");
		Row auditRow = new Row("APFActionExecutionAudit");
		auditRow.set("EXECUTABLE_ACTION_ID", actionId);
		auditRow.set("EXECUTED_STATUS", 0);
		dO.addRow(auditRow);
		return actionId;
	}

	private static void setIds(APFActionBean action, Long eventGroupId, Long groupId, Long actionId) {
		action.setExecutableEventGroupId(eventGroupId);
		action.setExecutableActionGroupId(groupId);
		action.setExecutableActionId(actionId);
		APFActionInput input = action.getActionInput();
		// An action without input gets the ids on the bean only.
		if (input != null) {
			input.setExecutableEventGroupId(eventGroupId);
			input.setExecutableActionGroupId(groupId);
			input.setExecutableActionId(actionId);
		}
	}

	public static void updateActionExecutionStatus(Long executableActionId, int status) throws Exception {
		// A null id is logged at FINE and skipped instead of throwing.
		if (executableActionId == null) {
			LOGGER.log(Level.FINE, "No executable action to set the status {0} on", status);
			return;
		}
		UpdateQuery update = new UpdateQueryImpl("APFActionExecutionAudit");
		update.setCriteria(new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTABLE_ACTION_ID"), executableActionId, QueryConstants.EQUAL));
		update.setUpdateColumn("EXECUTED_STATUS", status);
		CommonUtil.getPersistence().update(update);
	}

	/** Sets the status of every action stored under the batch reference. */
	public static void updateActionExecutionStatus(String refName, int status) throws Exception {
		// One update per action. An unknown reference updates nothing.
		for (Long actionId : getActionIds(refName)) {
			updateActionExecutionStatus(actionId, status);
		}
	}

	private static ArrayList<Long> getActionIds(String refName) throws Exception {
		ArrayList<Long> actionIds = new ArrayList<>();
		DataObject managerDO = CommonUtil.getPersistence().get("APFExecutableActionManager",
				new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), refName, QueryConstants.EQUAL));
		Iterator<Row> rows = managerDO.getRows("APFExecutableActionManager");
		while (rows.hasNext()) {
			actionIds.add((Long) rows.next().get("EXECUTABLE_ACTION_ID"));
		}
		return actionIds;
	}

	/** The group row of the actions stored under the batch reference, or null. */
	public static Row getExecutableGroupRow(String refName) throws Exception {
		SelectQuery query = DBUtil.getJoinQuery("APFExecutableActionGroup", "APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID",
				"EXECUTABLE_ACTION_GROUP_ID", Join.INNER_JOIN,
				new Criteria(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"), refName, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "*"));
		query.addSelectColumn(Column.getColumn("APFExecutableActionManager", "*"));
		DataObject groupDO = CommonUtil.getPersistence().get(query);
		// Null when no manager row carries the reference.
		return groupDO.containsTable("APFExecutableActionGroup") ? groupDO.getFirstRow("APFExecutableActionGroup") : null;
	}

	/** True when a stop signal was raised for the trigger that started the batch's group. */
	public static boolean isActionStopped(String refName) throws Exception {
		Row groupRow = getExecutableGroupRow(refName);
		if (groupRow == null) {
			return false;
		}
		Object eventGroupId = groupRow.get("EXECUTABLE_EVENT_GROUP_ID");
		// Same key choice as in addActionExecutionInQueue: the event group id, else the action
		// group id.
		Long groupId = (Long) (eventGroupId != null ? eventGroupId : groupRow.get("EXECUTABLE_ACTION_GROUP_ID"));
		Object refId = CacheHandler.get(APFAMCommonUtil.getRefIdKey(groupId));
		// With no stored ref id, no stop signal can apply.
		return refId != null && APFAMCommonUtil.hasStopSignal(refId.toString());
	}

	/** Marks the batch's actions and its queue entry stopped and drops the stored batch. */
	public static void stopAction(String refName, Long queueId, boolean isRetryActionExecution) throws Exception {
		LOGGER.log(Level.INFO, "Stopping the actions stored under {0}", refName);
		// Order: statuses first, then the queue entry, then the stored batch. 6 is the stopped
		// status.
		updateActionExecutionStatus(refName, 6);
		if (queueId != null) {
			// Retried batches sit in the retry queue, so their entry is updated there.
			if (isRetryActionExecution) {
				APFActionRetryManager.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.STOPPED);
			} else {
				APFActionQueueUtil.updateActionQueueStatus(queueId, APFActionQueueUtil.QUEUE_STATUS.STOPPED);
			}
		}
		APFCacheStorageUtil.remove(refName);
	}

	/** True when every action of the group reached a final status (3 to 6). */
	public static boolean isActionCompleted(Long executableActionGroupId) throws Exception {
		// Looks for an action of the group whose status is not final, and finding none means
		// completed. A group with no actions, or whose actions have no audit rows, also counts as
		// completed.
		Criteria criteria = new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID"), executableActionGroupId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTED_STATUS"), FINAL_STATUSES, QueryConstants.NOT_IN));
		SelectQuery query = DBUtil.getJoinQuery("APFExecutableActionManager", "APFActionExecutionAudit", "EXECUTABLE_ACTION_ID",
				"EXECUTABLE_ACTION_ID", Join.INNER_JOIN, criteria);
		query.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));
		return !CommonUtil.getPersistence().get(query).containsTable("APFExecutableActionManager");
	}
}
