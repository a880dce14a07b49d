/*
 * Drives the life cycle of one row in the MgmtFwActionExecution table. A fresh run first inserts a
 * STARTED row. Every run, fresh or retried, then asks the action's input data handler to fetch and
 * transform data, and passes the result to the action's executor. Callers later record object
 * counts, raise the retry counter against the action's limit, and close the row with a final
 * status and end time. Database failures surface as MgmtFwException.DBError and data-handling
 * failures as DataError.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.executor.MgmtFwActionExecutor;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.MgmtFwInputDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.param.MgmtFwActionParam;

import java.util.HashSet;
import java.util.Optional;

/**
 * Manages all the steps related to the MgmtFw Action starting , handling handle data and performing actions
 * 
 *
 */
public class MgmtFwActionManager {
	
	/**
	 * Starts a fresh execution with no predecessor, so the input data handler receives a null
	 * previous execution id.
	 */
	public static void initiateAction(String actionId, Long subProcessExecId) {
        initiateAction(null, actionId, subProcessExecId);
    }

	/**
	 * The execution row is inserted before any data is handled, so a failure in data handling
	 * leaves the row in STARTED state. A fresh start is never treated as a retry.
	 */
	public static void initiateAction(Long prevActionExecId, String actionId, Long subProcessExecId) {
		MgmtFwProcessAction action = MgmtFwProcessAction.getActionObject(actionId);
		Long actionExecId = startAction(actionId, subProcessExecId, action.isDataSyncRequired());
		initiateAction(prevActionExecId, actionExecId, action, false);
	}
	
	/**
	 * Entry point for an execution row that already exists. No new row is inserted, the previous
	 * execution id is null, and the caller decides the retry flag.
	 */
	public static void initiateAction(Long actionExecId, MgmtFwProcessAction action, boolean isRetry) {
        initiateAction(null, actionExecId, action, isRetry);
    }

	/**
	 * An empty result aborts the run with ACTION_START_ERROR before the executor is even looked
	 * up. handleInputData returns empty when the handler gives back null.
	 */
	public static <D> void initiateAction(Long prevActionExecId, Long actionExecId, MgmtFwProcessAction action, boolean isRetry) {
		Optional<D> handledData = handleInputData(prevActionExecId, action, actionExecId, isRetry);
		if(!handledData.isPresent()) {
			throw new MgmtFwException.ActionError(String.format("Exception while handling data for %s action; actionExecution ID - %d", action.getName(), actionExecId), MgmtFwException.ActionError.ErrorType.ACTION_START_ERROR);
		}
		performAction(actionExecId, action.getActionExecutor(), action.getActionParams(), handledData);
	}
	
	private static Long startAction(String actionId, Long subProcessExecId, Boolean isSyncDataRequired) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("MgmtFwActionExecution");
			row.set("ACTION_ID", actionId);
			row.set("SUB_PROCESS_EXEC_ID", subProcessExecId);
			row.set("STATUS", MgmtFwEnums.ActionState.STARTED);
			row.set("IS_DATA_SYNC_REQUIRED", isSyncDataRequired);
			// One clock reading feeds both START_TIME and LAST_UPDATED_TIMESTAMP, so the two are
			// equal on a new row.
			long timestampMillis = System.currentTimeMillis();
		    row.set("START_TIME", timestampMillis);
			row.set("LAST_UPDATED_TIMESTAMP", timestampMillis);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
			
			// The generated ACTION_EXEC_ID is read from the same row object after add. This
			// depends on the insert filling it in.
			return (Long) row.get("ACTION_EXEC_ID");
		} catch (DataAccessException e) {
			throw new MgmtFwException.DBError("Error while starting action: " + actionId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
		}
	}
	
	/**
	 * Runs the handler's two phases in order. getDataForAction builds raw input D1 from the
	 * previous execution, the current execution or the retry state, and handleInputData turns D1
	 * into the D2 the executor consumes. A null D2 is returned as an empty Optional.
	 */
	public static <D1, D2> Optional<D2> handleInputData(Long prevActionExecId, MgmtFwProcessAction action, Long actionExecId, boolean isRetry) {
		try {
			Optional<MgmtFwInputDataHandler<D1, D2>> dataHandlerOptional = action.getInputDataHandler();
			if (!dataHandlerOptional.isPresent()) {
				throw new MgmtFwException.ActionError("Error occurred while retrieving input data handler.", MgmtFwException.ActionError.ErrorType.UNKNOWN_ERROR);
			}
			D1 inputData = dataHandlerOptional.get().getDataForAction(prevActionExecId, action, actionExecId, isRetry);
			D2 handledData = dataHandlerOptional.get().handleInputData(action, actionExecId, inputData);

			return Optional.ofNullable(handledData);

		} catch (Exception e) {
			// Every exception raised above, including the missing-handler ActionError and any
			// failure inside the handler, is replaced here by a DataError of type
			// DATA_HANDLING_ERROR.
			throw new MgmtFwException.DataError("Error occurred while handling input data.", MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR);
		}
	}

	public static <D> void performAction(Long actionExecId, Optional<MgmtFwActionExecutor> executorOptional, HashSet<MgmtFwActionParam> actionParams, Optional<D> handledData) {
		// The executor runs only when both the executor and the data are present. If the executor
		// is absent, nothing runs and the next line throws. If only the data is absent, the method
		// returns without running anything.
		executorOptional.ifPresent(executor -> handledData.ifPresent(data -> executor.executeAction(actionExecId, actionParams, data)));
		executorOptional.orElseThrow(() -> new RuntimeException(String.format("Action executor not found.")));
	}

	/**
	 * Writes the final status, END_TIME and LAST_UPDATED_TIMESTAMP. The write happens only when
	 * the lookup found a row for the id.
	 */
	public static void completeAction(Long actionExecId, MgmtFwEnums.ActionState status) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwActionExecution",
					new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL));
			Row row = dataObject.getFirstRow("MgmtFwActionExecution");

			if (!dataObject.isEmpty()) {
				row.set("STATUS", status);
				long timestampMillis = System.currentTimeMillis();
			    row.set("END_TIME", timestampMillis);
				row.set("LAST_UPDATED_TIMESTAMP", timestampMillis);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (DataAccessException e) {
			throw new MgmtFwException.DBError("Error while updating action status.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
		}
	}
	
	/**
	 * Returns true and saves the incremented RETRY_COUNT while the stored count is below the
	 * action's allowed retries; otherwise it returns false without writing. For example, with an
	 * allowed count of 2, a stored 1 becomes 2 and returns true, while a stored 2 returns false. A
	 * missing row also returns false.
	 */
	public static boolean checkAndUpdateRetryCount(Long actionExecId, MgmtFwProcessAction action) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwActionExecution", criteria);
			if (dataObject.isEmpty()) {
				return false;
			}
			Row row = dataObject.getFirstRow("MgmtFwActionExecution");
			Integer currentRetryCount = (Integer) row.get("RETRY_COUNT");
			if (currentRetryCount >= action.getAllowedRetryCount()) {
				return false;
			} else {
				row.set("RETRY_COUNT", ++currentRetryCount);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				return true;
			}
		} catch (DataAccessException e) {
			throw new MgmtFwException.DBError("Error while verifying if retrying is available for the action - " + action.getActionId(), MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
		}
	}
	
	public static void updateAssociatedObjectsCount(Long actionExecId, Long objectsCount) {
		updateCount(actionExecId, objectsCount, "ASSOCIATED_OBJECTS_COUNT");
	}

	public static void updateProcessedObjectsCount(Long actionExecId, Long objectsCount) {
		updateCount(actionExecId, objectsCount, "PROCESSED_OBJECTS_COUNT");
	}

	/**
	 * Shared writer for both count columns. The new value replaces the stored one rather than
	 * adding to it, LAST_UPDATED_TIMESTAMP is refreshed, and an unknown id causes no write.
	 */
	private static void updateCount(Long actionExecId, Long objectsCount, String column) {
		try {
			DataObject actionExecDataObject = CommonUtil.getPersistence().get("MgmtFwActionExecution",
					new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL));
			Row actionExecRow = actionExecDataObject.getFirstRow("MgmtFwActionExecution");
			if (!actionExecDataObject.isEmpty()) {
				actionExecRow.set(column, objectsCount);
				actionExecRow.set("LAST_UPDATED_TIMESTAMP", System.currentTimeMillis());
				actionExecDataObject.updateRow(actionExecRow);
				CommonUtil.getPersistence().update(actionExecDataObject);
			}

		} catch (DataAccessException e) {
			throw new MgmtFwException.DBError("Error while updating objects count.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
		}
	}
	
	/**
	 * Returns null for an unknown execution id. Any failure, not only a database one, is rethrown
	 * as a DBError.
	 */
	public static String getActionId(Long actionExecId) {
		try {
			DataObject actionExecDataObject = CommonUtil.getPersistence().get("MgmtFwActionExecution",
					new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL));

			if (actionExecDataObject.isEmpty()) return null;
			
			Row actionExecRow = actionExecDataObject.getFirstRow("MgmtFwActionExecution");

			return (String) actionExecRow.get("ACTION_ID");

		} catch (Exception e) {
			throw new MgmtFwException.DBError("Error while getting action name.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
		}
	}
	
}
