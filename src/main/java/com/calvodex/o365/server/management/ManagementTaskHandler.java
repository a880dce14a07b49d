package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The state of the input objects of a management task run (O365MgmtTaskInputVsObjs, by
 * TASK_INPUT_ID).
 */
public class ManagementTaskHandler {

	private static final Logger logger = Logger.getLogger("O365Logger");

	private static final String INPUT_OBJECTS = "O365MgmtTaskInputVsObjs";

	/**
	 * The order matters: a code in more than one category is counted only under the first.
	 */
	private static final String[] STATUS_CATEGORIES = {"SUCCESS", "PARTIAL_SUCCESS", "FAILURE", "UNDER_EXECUTION", "NOT_PROCESSED"};

	/**
	 * Marks the objects of the run that were not processed yet (IS_PROCESSED false) as STOPPED, so a
	 * stopped run neither shows them as pending nor resumes them.
	 */
	public static void updateStoppedGenerationForUnprocessedObjects(Long taskInputId) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl(INPUT_OBJECTS);
		updateQuery.setUpdateColumn("STATUS_CODE", TaskStatus.getStatusCode(TaskStatus.STOPPED));
		// Setting IS_PROCESSED true means a repeated call matches nothing. Objects already
		// processed keep their status.
		updateQuery.setUpdateColumn("IS_PROCESSED", true);
		updateQuery.setCriteria(new Criteria(Column.getColumn(INPUT_OBJECTS, "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(INPUT_OBJECTS, "IS_PROCESSED"), false, QueryConstants.EQUAL)));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	/**
	 * How the objects of an automation run (its history row's TASK_INPUT_ID) ended: TOTAL and the
	 * count of each status category (SUCCESS, PARTIAL_SUCCESS, FAILURE, UNDER_EXECUTION,
	 * NOT_PROCESSED). Only TOTAL 0 when the row names no input.
	 */
	public static JSONObject getExecutionSummaryByStatus(Row historyRow, Long userId, Long accountId) throws Exception {
		JSONObject summary = new JSONObject();
		for (String category : STATUS_CATEGORIES) {
			summary.put(category, 0);
		}
		// Every key is present with 0, so callers can read them without checking.
		summary.put("TOTAL", 0);
		Object taskInputId = historyRow == null ? null : historyRow.get("TASK_INPUT_ID");
		if (taskInputId == null) {
			logger.log(Level.FINE, "ManagementTaskHandler:: no task input for the run summary of user " + userId + ", account " + accountId);
			return summary;
		}
		DataObject objects = CommonUtil.getPersistenceLite().get(INPUT_OBJECTS, new Criteria(Column.getColumn(INPUT_OBJECTS, "TASK_INPUT_ID"), taskInputId, QueryConstants.EQUAL));
		Iterator<?> rows = objects.getRows(INPUT_OBJECTS);
		int total = 0;
		while (rows.hasNext()) {
			Object status = ((Row) rows.next()).get("STATUS_CODE");
			// TOTAL counts every row, including null codes and codes outside all categories. It
			// can therefore exceed the sum of the categories.
			total++;
			if (status == null) {
				continue;
			}
			int code = ((Number) status).intValue();
			for (String category : STATUS_CATEGORIES) {
				if (java.util.Arrays.asList(TaskStatus.getStatusArray(category)).contains(code)) {
					summary.put(category, summary.getInt(category) + 1);
					break;
				}
			}
		}
		summary.put("TOTAL", total);
		return summary;
	}

	/**
	 * Starts a single-task run: records its O365TaskExecutionDetails row (TASK_EXECUTION_ID) and
	 * queues the task for the management thread pool. taskProps carries what ManagementTask reads
	 * (TASK_ID, USER_ID, O365_ACCOUNT_ID, TASK_INPUT_ID, OPERATION_DETAILS).
	 */
	public static ManagementTask executeTask(JSONObject taskProps) throws Exception {
		// The execution row must exist first, because its TASK_EXECUTION_ID goes into taskProps
		// before the task is queued.
		JSONObject execution = TaskStatusHandler.addTaskToList(taskProps);
		if (execution == null) {
			throw new Exception("Unable to record the execution of task " + taskProps.opt("TASK_ID"));
		}
		taskProps.put("TASK_EXECUTION_ID", execution.get("TASK_EXECUTION_ID"));
		return (ManagementTask) ManagementThreadPool.addTaskToQueue(taskProps);
	}

	/** Queues a policy run (IS_POLICY set) as an AutomationMgmtTask running the policy's flow. */
	public static AutomationMgmtTask executePolicy(JSONObject taskProps) throws Exception {
		// Sets IS_POLICY in the caller's object itself. Unlike executeTask, no execution row is
		// recorded here.
		taskProps.put("IS_POLICY", true);
		return (AutomationMgmtTask) ManagementThreadPool.addTaskToQueue(taskProps);
	}
}
