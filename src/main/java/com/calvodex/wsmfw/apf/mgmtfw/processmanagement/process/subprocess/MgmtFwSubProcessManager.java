/*
 * Moves a MgmtFwSubProcessExecution row through its life. Starting marks it STARTED with a start
 * time and then passes control to the first configured action; completing stamps the given status
 * and an end time. Both writes look the row up by SUB_PROCESS_EXEC_ID, set LAST_UPDATED_TIMESTAMP
 * equal to the start or end time, write the DataObject back, and turn DataAccessException into
 * MgmtFwException.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwActionManager;

public class MgmtFwSubProcessManager {

    /**
     * The row is marked STARTED before the first action is looked up. If no action is configured,
     * ActionError is thrown while the row stays STARTED.
     */
    public static void startSubProcessExecution(Long subProcessExecId, Long executionId) {
        startSubProcessExecution(subProcessExecId);

        // Fetch the first actionSequence and initiate action

        String firstActionId = MgmtFwSubProcessUtils.getActionId(subProcessExecId);
        if (firstActionId == null) {
            throw new MgmtFwException.ActionError("No actions could be retrieved for the sub-process - " + subProcessExecId, MgmtFwException.ActionError.ErrorType.ACTION_INITIALIZATION_ERROR);
        }
        MgmtFwActionManager.initiateAction(firstActionId, subProcessExecId);
    }

    private static void startSubProcessExecution(Long subProcessExecId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("MgmtFwSubProcessExecution", new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"), subProcessExecId, 0));
            Row row = dataObject.getFirstRow("MgmtFwSubProcessExecution");

            // When no row matches the id, nothing is written and no error is raised.
            if (!dataObject.isEmpty()) {
                row.set("STATUS", MgmtFwEnums.SubProcessState.STARTED);

                // One clock reading is used for both columns, so START_TIME and
                // LAST_UPDATED_TIMESTAMP hold the same millisecond value.
                long timestampMillis = System.currentTimeMillis();
                row.set("START_TIME", timestampMillis);
                row.set("LAST_UPDATED_TIMESTAMP", timestampMillis);

                dataObject.updateRow(row);
                CommonUtil.getPersistence(new boolean[0]).update(dataObject);
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.ProcessError("Failed to start sub-process execution - " + subProcessExecId, MgmtFwException.ProcessError.ErrorType.SUB_PROCESS_EXECUTION_ERROR);
        }
    }

    /**
     * The id is matched against SUB_PROCESS_EXEC_ID. The given status and a shared END_TIME and
     * LAST_UPDATED_TIMESTAMP are written only when a row matches.
     */
    public static void completeSubProcess(Long processExecId, MgmtFwEnums.SubProcessState status) {
        try {
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("MgmtFwSubProcessExecution", new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"), processExecId, 0));

            Row row = dataObject.getFirstRow("MgmtFwSubProcessExecution");

            if (!dataObject.isEmpty()) {
                row.set("STATUS", status);

                long timestampMillis = System.currentTimeMillis();
                row.set("END_TIME", timestampMillis);
                row.set("LAST_UPDATED_TIMESTAMP", timestampMillis);

                dataObject.updateRow(row);
                CommonUtil.getPersistence(new boolean[0]).update(dataObject);
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to complete the sub-process for process execution - " + processExecId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
}
