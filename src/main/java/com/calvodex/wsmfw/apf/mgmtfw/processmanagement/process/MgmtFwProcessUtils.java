/*
 * Queries the MgmtFwSubProcessExecution table to step through the sub-processes of one process
 * execution and to derive its overall outcome. Sub-processes are ordered by EXECUTION_ORDER.
 * getSubProcessExecId gives the lowest, getNextSubProcessExecId gives the next one after a given
 * sub-process, and null marks the end. determineProcessState reduces the STATUS values of rows,
 * such as those from getSubProcessDO, to one ProcessState.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;

import java.util.Iterator;

public class MgmtFwProcessUtils {

    /**
     * Passing null skips the order filter, so the result is the sub-process with the lowest
     * EXECUTION_ORDER, or null when there is none.
     */
    public static Long getSubProcessExecId(Long execId) {
        return getNextSubProcessExecId(execId, null);
    }

    public static Long getNextSubProcessExecId(Long execId, Long subProcessExecId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwSubProcessExecution"));
            query.addSelectColumn(new Column("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"));
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "EXEC_ID"), execId, QueryConstants.EQUAL);
            // The subquery reads the current sub-process's EXECUTION_ORDER within the same
            // execution, and only rows ordered strictly after it qualify.
            if (subProcessExecId != null) {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("MgmtFwSubProcessExecution"));
                subQuery.setCriteria(
                        new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"), subProcessExecId, QueryConstants.EQUAL)
                                .and(Column.getColumn("MgmtFwSubProcessExecution", "EXEC_ID"), execId, QueryConstants.EQUAL));
                subQuery.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "EXECUTION_ORDER"));
                criteria = criteria.and(new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "EXECUTION_ORDER"),
                        new DerivedColumn("EXECUTION_ORDER", subQuery), QueryConstants.GREATER_THAN));
            }
            query.setCriteria(criteria);
            // An ascending sort with a one-row range returns just the nearest following
            // sub-process; e.g. orders 1, 2 and 5 with the current at 2 yield the row at 5.
            query.addSortColumn(new SortColumn(Column.getColumn("MgmtFwSubProcessExecution", "EXECUTION_ORDER"), true));
            query.setRange(new Range(1, 1));

            DataObject dataObject = CommonUtil.getPersistenceLite().get(query);

            if (dataObject.isEmpty()) {
                return null;
            }
            Row row = dataObject.getFirstRow("MgmtFwSubProcessExecution");
            return (Long) row.get("SUB_PROCESS_EXEC_ID");
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while retrieving next subProcess to execute for process execution - " + execId,
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * Returns all columns of all sub-process rows for the execution, with no sort order set.
     */
    public static DataObject getSubProcessDO(Long executionId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwSubProcessExecution"));
        query.addSelectColumn(new Column("MgmtFwSubProcessExecution", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "EXEC_ID"), executionId, QueryConstants.EQUAL));

        try {
            return CommonUtil.getPersistenceLite().get(query);
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to retrieve subprocess data for execution ID: " + executionId,
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }

    public static MgmtFwEnums.ProcessState determineProcessState(DataObject dataObject) {
        // With no sub-process rows the result stays COMPLETED_SUCCESSFULLY.
        MgmtFwEnums.ProcessState processState = MgmtFwEnums.ProcessState.COMPLETED_SUCCESSFULLY;

        try {
            Iterator<Row> rows = dataObject.getRows("MgmtFwSubProcessExecution");
            while (rows.hasNext()) {
                Row row = rows.next();
                String subProcessStateString = row.getString("STATUS");
                // valueOf throws for a status text not in SubProcessState, and the catch below
                // does not convert that exception.
                MgmtFwEnums.SubProcessState subProcessState = MgmtFwEnums.SubProcessState.valueOf(subProcessStateString);

                if (subProcessState == MgmtFwEnums.SubProcessState.FAILED) {
                    return MgmtFwEnums.ProcessState.FAILED;
                } else if (subProcessState == MgmtFwEnums.SubProcessState.COMPLETED_WITH_ERROR) {
                    // An error on the primary sub-process decides the result at once; on other
                    // sub-processes it is only remembered and the scan goes on.
                    if (row.getBoolean("IS_PRIMARY")) {
                        return MgmtFwEnums.ProcessState.COMPLETED_WITH_ERROR;
                    } else {
                        processState = MgmtFwEnums.ProcessState.COMPLETED_WITH_ERROR;
                    }
                } else if (subProcessState != MgmtFwEnums.SubProcessState.COMPLETED_SUCCESSFULLY) {
                    // Any other status sets FAILED but keeps scanning, so a later non-primary
                    // COMPLETED_WITH_ERROR row overwrites it and the result depends on row order.
                    processState = MgmtFwEnums.ProcessState.FAILED;
                }
            }
            return processState;
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Failed to determine process state from subprocess data.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }
}
