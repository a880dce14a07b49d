/*
 * Reacts to the end of one sub-process execution. It either starts the next sub-process of the
 * same process execution, or it closes the process and, once every process execution of the task
 * has ended, the task as well. onSubProcessCompletion is the entry point: it maps the sub-process
 * execution to its process execution, asks MgmtFwProcessUtils for the next sub-process execution,
 * and then takes one of three paths. The private helpers read MgmtFwSubProcessExecution and
 * MgmtFwProcessExecution rows through the persistence layer and turn DataAccessException into
 * MgmtFwException.DBError. determineTaskState folds the process states of one task into a single
 * task state.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.connector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.MgmtFwProcessManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.MgmtFwProcessUtils;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.MgmtFwSubProcessManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence.MgmtFwSubProcessSequence;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence.MgmtFwSubProcessSequenceLoader;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MgmtFwProcessConnectionManager {

    /**
     * Three outcomes. A successful sub-process that has a successor simply hands over to that
     * successor. A failed sub-process that is not primary, but has a successor, marks the process
     * PARTIALLY_SUCCESSFUL and still starts the successor. Every other case ends the process:
     * there is no successor, or the failed sub-process is primary, and isPrimarySubProcess also
     * counts a missing row as primary. In that case the process gets FAILED when isFailed and
     * failedDueToException are both true, and otherwise a state derived from its sub-process rows.
     */
    public static void onSubProcessCompletion(Long subProcessExecId, boolean isFailed, boolean failedDueToException) {
        Long execId = getProcessExecId(subProcessExecId);
        Long nextSubProcessExecId = MgmtFwProcessUtils.getNextSubProcessExecId(execId, subProcessExecId);

        if (!isFailed && nextSubProcessExecId != null) {
            MgmtFwSubProcessManager.startSubProcessExecution(nextSubProcessExecId, execId);
        } else if (!isPrimarySubProcess(subProcessExecId) && nextSubProcessExecId != null) {
            // The process is given an end state here, yet the chain continues with the next
            // sub-process on the following line.
            MgmtFwProcessManager.endProcess(execId, MgmtFwEnums.ProcessState.PARTIALLY_SUCCESSFUL);
            MgmtFwSubProcessManager.startSubProcessExecution(nextSubProcessExecId, execId);
        } else {
            DataObject subProcessesDO = MgmtFwProcessUtils.getSubProcessDO(execId);
            MgmtFwProcessManager.endProcess(execId, (isFailed && failedDueToException) ? MgmtFwEnums.ProcessState.FAILED : MgmtFwProcessUtils.determineProcessState(subProcessesDO));

            // The task's rows are read only after endProcess, so the check below sees this
            // process's row as endProcess left it.
            DataObject taskProcessDO = getTaskProcessDO(execId);
            if (areAllProcessesExecuted(taskProcessDO)) {
                // The task state is written only when no process execution of the task is still
                // open; otherwise the task stays as it is until a later completion closes the last
                // one.
                MgmtFwProcessManagement.updateTaskState(execId, (isFailed && failedDueToException) ? MgmtFwEnums.TaskState.FAILED : determineTaskState(taskProcessDO));
            }
        }
    }

    /**
     * Loads every MgmtFwProcessExecution row, all columns, whose TASK_ID equals the TASK_ID of the
     * row with this EXEC_ID. The derived-column subquery does this, so the result holds the given
     * execution together with its sibling executions under the same task.
     */
    private static DataObject getTaskProcessDO(Long executionId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwProcessExecution"));
        query.addSelectColumn(new Column("MgmtFwProcessExecution", "*"));

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("MgmtFwProcessExecution"));

        subQuery.setCriteria(new Criteria(Column.getColumn("MgmtFwProcessExecution", "EXEC_ID"), executionId, 0));
        subQuery.addSelectColumn(Column.getColumn("MgmtFwProcessExecution", "TASK_ID"));

        query.setCriteria(new Criteria(Column
                .getColumn("MgmtFwProcessExecution", "TASK_ID"), new DerivedColumn("TASK_ID", subQuery), 0));

        try {
            return CommonUtil.getPersistenceLite().get(query);
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to get MgmtFwProcess's from database.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * Returns false at the first row whose END_TIME is null and true otherwise. If the iterator
     * yields no rows, the result is true.
     */
    private static boolean areAllProcessesExecuted(DataObject dataObject) {
        try {
            Iterator<Row> rows = dataObject.getRows("MgmtFwProcessExecution");
            for (; rows.hasNext(); ) {
                Row row = rows.next();
                if (row.get("END_TIME") != null) continue;
                return false;
            }
            return true;
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to access MgmtFwProcess state's from database.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * The first FAILED process returns FAILED at once. COMPLETED_WITH_ERROR downgrades the result
     * to COMPLETED_WITH_ERRORS. Any other state except COMPLETED_SUCCESSFULLY sets FAILED, and a
     * later COMPLETED_WITH_ERROR row does not overwrite it. With no rows the result is COMPLETED.
     */
    public static MgmtFwEnums.TaskState determineTaskState(DataObject dataObject) {
        MgmtFwEnums.TaskState taskState = MgmtFwEnums.TaskState.COMPLETED;
        try {
            Iterator<Row> rows = dataObject.getRows("MgmtFwProcessExecution");
            for (; rows.hasNext(); ) {
                Row row = rows.next();

                String processStateString = (String)row.get("STATUS");
                // Enum valueOf throws IllegalArgumentException for a STATUS text that names no
                // ProcessState, and NullPointerException for a null STATUS; neither is caught
                // here.
                MgmtFwEnums.ProcessState processState = MgmtFwEnums.ProcessState.valueOf(processStateString);
                if (processState == MgmtFwEnums.ProcessState.FAILED)
                    return MgmtFwEnums.TaskState.FAILED;
                if (processState == MgmtFwEnums.ProcessState.COMPLETED_WITH_ERROR) {
                    // The downgrade applies only from COMPLETED, so it never lifts a FAILED set by
                    // an earlier row. Example: rows COMPLETED_SUCCESSFULLY then
                    // COMPLETED_WITH_ERROR give COMPLETED_WITH_ERRORS.
                    if (taskState == MgmtFwEnums.TaskState.COMPLETED)
                        taskState = MgmtFwEnums.TaskState.COMPLETED_WITH_ERRORS;
                }
                else if (processState != MgmtFwEnums.ProcessState.COMPLETED_SUCCESSFULLY) {
                    taskState = MgmtFwEnums.TaskState.FAILED;
                }
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to access MgmtFwProcess states from database.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
        return taskState;
    }

    /**
     * Reads the sub-process execution row together with MgmtFwProcessExecution rows and takes
     * PROCESS_ID and SUB_PROCESS_ID from the first row of each. It then returns the primary flag
     * of the first configured sequence of that process whose sub-process id matches. No matching
     * sequence gives false; no row at all gives true.
     */
    private static boolean isPrimarySubProcess(Long subProcessExecId) {
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get(Arrays.asList(new String[]{"MgmtFwSubProcessExecution", "MgmtFwProcessExecution"}), new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"), subProcessExecId, 0));

            if (dataObject.isEmpty()) return true;

            Row processRow = dataObject.getFirstRow("MgmtFwProcessExecution");
            String processId = (String)processRow.get("PROCESS_ID");

            String subProcessId = (String)dataObject.getFirstRow("MgmtFwSubProcessExecution").get("SUB_PROCESS_ID");

            List<MgmtFwSubProcessSequence> sequences = MgmtFwSubProcessSequenceLoader.getSubProcessSequences().get(processId);

            return sequences.stream().filter(sequence -> sequence.getSubProcessId().equals(subProcessId)).findFirst().map(MgmtFwSubProcessSequence::isPrimarySubProcess).orElse(false);
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to get MgmtFwSubProcess's from database.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * Returns EXEC_ID from the sub-process execution row, or null when no row matches the id.
     */
    private static Long getProcessExecId(Long subProcessExecId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"), subProcessExecId, 0);

            DataObject dataObject = CommonUtil.getPersistenceLite().get("MgmtFwSubProcessExecution", criteria);

            if (dataObject.isEmpty()) return null;

            Row row = dataObject.getFirstRow("MgmtFwSubProcessExecution");

            return (Long)row.get("EXEC_ID");
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to get executionId of sub-process - " + subProcessExecId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

}
