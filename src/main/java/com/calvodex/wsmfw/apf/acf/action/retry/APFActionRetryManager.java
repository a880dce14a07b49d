package com.calvodex.wsmfw.apf.acf.action.retry;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retries of failed actions by the retry rule of their entity action (APFEntityActionRetryMapping
 * to APFRetryRules): TOTAL_ATTEMPTS retries, the n-th one ATTEMPTS_FREQUENCY[n] minutes after the
 * failure. A retried action is stored again under its own reference and put in the retry queue
 * (APFExecutableRetryActionQueue).
 */
public class APFActionRetryManager {

	private static final Logger LOGGER = Logger.getLogger(APFActionRetryManager.class.getName());

	private static final String RETRY_ATTEMPT_KEY_PREFIX = "APF_RETRY_ATTEMPT_";

	/**
	 * Queues the action for its next retry. isFirstFailure starts the attempt count afresh; a
	 * retried action that fails again passes false. Answers false when the action has no retry
	 * rule or its attempts are used up.
	 */
	public static boolean sentActionForRetry(APFActionBean action, boolean isFirstFailure) {
		Long executableActionId = action.getExecutableActionId();
		String attemptKey = RETRY_ATTEMPT_KEY_PREFIX + executableActionId;
		try {
			Row rule = getRetryRule(action.getActionInput());
			// Without a rule or an executable action id there is nothing to retry.
			if (rule == null || executableActionId == null) {
				return false;
			}
			// A first failure ignores any stored count and starts again at attempt 0.
			Object storedAttempt = isFirstFailure ? null : CacheHandler.get(attemptKey);
			int attempt = storedAttempt == null ? 0 : Integer.parseInt(storedAttempt.toString());
			int totalAttempts = Integer.parseInt(String.valueOf(rule.get("TOTAL_ATTEMPTS")));
			String[] frequency = String.valueOf(rule.get("ATTEMPTS_FREQUENCY")).split(",");
			// Bounded by both the total and the number of listed delays. With TOTAL_ATTEMPTS 3 and
			// ATTEMPTS_FREQUENCY "5,15,60", attempts 0, 1 and 2 wait 5, 15 and 60 minutes, and
			// attempt 3 stops.
			if (attempt >= totalAttempts || attempt >= frequency.length) {
				LOGGER.log(Level.INFO, "Retry attempts are over for the action {0}", executableActionId);
				CacheHandler.removeCache(attemptKey);
				return false;
			}
			// Minutes to milliseconds: "15" gives 900000. Non-numeric text throws, and the method
			// then answers false.
			long delay = Long.parseLong(frequency[attempt].trim()) * 60 * 1000L;

			// One reference per attempt, e.g. APF_RETRY_ACTION_42_2 for the second retry.
			String refName = "APF_RETRY_ACTION_" + executableActionId + "_" + (attempt + 1);
			action.setDFSRefName(refName);
			ArrayList<APFActionBean> batch = new ArrayList<>(Collections.singletonList(action));
			APFCacheStorageUtil.put(refName, CacheUtil.serializeObject(batch));

			// The manager row is pointed at the new reference, so status updates and stops by
			// reference reach this action.
			UpdateQuery reference = new UpdateQueryImpl("APFExecutableActionManager");
			reference.setCriteria(new Criteria(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"), executableActionId, QueryConstants.EQUAL));
			reference.setUpdateColumn("ACTION_DATA_REFERENCE", refName);
			CommonUtil.getPersistence().update(reference);

			String moduleName = action.getModuleName() != null ? action.getModuleName() : APFActionQueueUtil.RETRY_ACTION_QUEUE;
			APFActionQueueUtil.getActionQueueImpl().createRetryActionQueueRow(refName, System.currentTimeMillis() + delay, moduleName);
			// The count is stored only after the queue row exists. A failure before that leaves
			// the previous count in place.
			CacheHandler.put(attemptKey, String.valueOf(attempt + 1));
			LOGGER.log(Level.INFO, "Action {0} is queued for retry {1} of {2}", new Object[]{executableActionId, attempt + 1, totalAttempts});
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to queue the action " + executableActionId + " for retry", e);
			return false;
		}
	}

	private static Row getRetryRule(APFActionInput actionInput) throws Exception {
		if (actionInput == null || actionInput.getAppEntityActionId() == null) {
			return null;
		}
		SelectQuery query = DBUtil.getJoinQuery("APFEntityActionRetryMapping", "APFRetryRules", "RULE_ID", "RULE_ID", Join.INNER_JOIN,
				new Criteria(Column.getColumn("APFEntityActionRetryMapping", "APP_ENTITY_ACTION_ID"), actionInput.getAppEntityActionId(), QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("APFRetryRules", "*"));
		query.addSelectColumn(Column.getColumn("APFEntityActionRetryMapping", "*"));
		DataObject ruleDO = CommonUtil.getPersistence().get(query);
		return ruleDO.containsTable("APFRetryRules") ? ruleDO.getFirstRow("APFRetryRules") : null;
	}

	/** Sets QUEUE_STATUS of a retry queue entry (see APFActionQueueUtil.QUEUE_STATUS). */
	public static void updateActionQueueStatus(Long queueId, int status) throws Exception {
		APFActionQueueUtil.getActionQueueImpl().updateRetryActionQueueStatus(queueId, status);
	}
}
