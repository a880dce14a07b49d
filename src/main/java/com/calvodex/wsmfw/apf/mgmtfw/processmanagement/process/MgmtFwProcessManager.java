/*
 * Creates and drives one process execution from its configured sub-process sequence.
 * initiateProcess first builds and stores the sub-process execution rows for the process in one
 * DataObject. It then hands the ID of the first stored row to MgmtFwSubProcessManager to start
 * running. Dynamic steps let a builder add rows, and an order offset carried through the loop
 * shifts later static steps past them. startProcessExecution and endProcess stamp the
 * MgmtFwProcessExecution row with start time, end time and status.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessData;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.MgmtFwSubProcess;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.MgmtFwSubProcessManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.builder.MgmtFwSubProcessBuilder;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence.MgmtFwSubProcessSequence;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence.MgmtFwSubProcessSequenceLoader;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MgmtFwProcessManager {

    public static void initiateProcess(Long executionId, MgmtFwProcessData processData) {
        // The rows must be persisted before execution starts, since only the returned ID is passed
        // on.
        Long subProcessExecutionId = createSubProcess(executionId, processData);
        MgmtFwSubProcessManager.startSubProcessExecution(subProcessExecutionId, executionId);
    }

    private static Long createSubProcess(Long execId, MgmtFwProcessData processData) {
        // Offset added to the configured order of static steps; it stays 0 until a dynamic step
        // has run.
        Integer executionOrderBuffer = 0;

        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Map<String, List<MgmtFwSubProcessSequence>> subProcessSequencMap = MgmtFwSubProcessSequenceLoader.getSubProcessSequences();
            // A process ID with no sequence gives null here, which fails in the loop and surfaces
            // as the SUB_PROCESS_START_ERROR below.
            List<MgmtFwSubProcessSequence> subProcessSequence = subProcessSequencMap.get(processData.getProcessId());
            // Steps are handled in list order, and each builder call returns the DataObject the
            // next step extends, so all rows are added in one persistence call.
            for (MgmtFwSubProcessSequence sequence : subProcessSequence) {
                if (sequence.isPrimarySubProcess()) {
                    dataObject = MgmtFwSubProcessBuilder.initiatePrimarySubProcessExecution(dataObject, execId, sequence.getSubProcessId(), processData.getAppInstanceId());
                } else if (sequence.isDynamicSubProcess()) {
                    dataObject = initiateDynamicSubProcessExecution(dataObject, execId, sequence, processData);
                    // The offset is recomputed from the rows now held rather than accumulated,
                    // since the row count already includes earlier dynamic rows.
                    executionOrderBuffer = calculateExecutionOrderBuffer(dataObject, sequence, executionOrderBuffer);
                } else {
                    // Static steps use their configured order plus the offset, e.g. order 3 with
                    // offset 2 is stored as 5.
                    dataObject = MgmtFwSubProcessBuilder.initiateSubProcessExecution(dataObject, execId, sequence.getSubProcessId(), processData.getAppInstanceId(), sequence.getOrder() + executionOrderBuffer);
                }
            }
            CommonUtil.getPersistence().add(dataObject);
            // The ID of the first MgmtFwSubProcessExecution row in the DataObject is returned and
            // is the one initiateProcess starts.
            return (Long) dataObject.getFirstRow("MgmtFwSubProcessExecution").get("SUB_PROCESS_EXEC_ID");
        } catch (Exception e) {
            throw new MgmtFwException.ProcessError("Error creating sub-process for process - " + processData.getProcessId(), MgmtFwException.ProcessError.ErrorType.SUB_PROCESS_START_ERROR);
        }
    }

    private static DataObject initiateDynamicSubProcessExecution(DataObject dataObject, Long execId, MgmtFwSubProcessSequence sequence, MgmtFwProcessData processData) {
        try {
            MgmtFwSubProcess subProcess = MgmtFwSubProcess.getSubProcessObject(sequence.getSubProcessId());
            Optional<MgmtFwSubProcessBuilder> subProcessBuilderOptional = subProcess.getSubProcessBuilderClassName();
            if (!subProcessBuilderOptional.isPresent()) {
                throw new MgmtFwException.ProcessError("SubProcess Builder is not found for the process Id - " + processData.getProcessId(), MgmtFwException.ProcessError.ErrorType.SUB_PROCESS_START_ERROR);
            }
            MgmtFwSubProcessBuilder subProcessBuilder = subProcessBuilderOptional.get();
            // The builder decides how many rows this dynamic step adds to the shared DataObject.
            return subProcessBuilder.initiateDynSubProcessExecution(dataObject, execId, sequence, processData);

        } catch (Exception ex) {
            throw new MgmtFwException.ProcessError("Error creating dynamic sub-process for process-" + processData.getProcessId(), MgmtFwException.ProcessError.ErrorType.SUB_PROCESS_START_ERROR);
        }
    }


    /**
     * Returns the row count minus this step's configured order, and keeps the previous offset when
     * the size is -1. Example: a primary row plus three dynamic rows give size 4, and with the
     * dynamic step at order 2 the offset becomes 2, so a following step at order 3 is stored at 5.
     */
    private static Integer calculateExecutionOrderBuffer(DataObject dataObject, MgmtFwSubProcessSequence sequence, Integer executionOrderBuffer) {
        // For dynamic sub process entry
        Integer rowSize = dataObject.size("MgmtFwSubProcessExecution");
        if (rowSize != -1) {
            return rowSize - sequence.getOrder();
        }
        return executionOrderBuffer;
    }


    public static void startProcessExecution(Long execId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwProcessExecution", new Criteria(Column.getColumn("MgmtFwProcessExecution", "EXEC_ID"), execId, QueryConstants.EQUAL));

            Row row = dataObject.getFirstRow("MgmtFwProcessExecution");
            // The row is updated only when the query found one; otherwise nothing is written and
            // no error is raised.
            if (!dataObject.isEmpty()) {
                // Start time and last-update time get the same instant.
                long timestampMillis = System.currentTimeMillis();
                row.set("START_TIME", timestampMillis);
                row.set("LAST_UPDATED_TIME_STAMP", timestampMillis);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while updating start-time of the process execution - " + execId,
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    public static void endProcess(Long execId, MgmtFwEnums.ProcessState status) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwProcessExecution", new Criteria(Column.getColumn("MgmtFwProcessExecution", "EXEC_ID"), execId, QueryConstants.EQUAL));

            Row row = dataObject.getFirstRow("MgmtFwProcessExecution");

            if (!dataObject.isEmpty()) {
                long timestampMillis = System.currentTimeMillis();

                // A stored PARTIALLY_SUCCESSFUL status is never overwritten, so a partial outcome
                // stays recorded whatever status arrives later.
                if (!row.get("STATUS").equals(MgmtFwEnums.ProcessState.PARTIALLY_SUCCESSFUL)) {
                    row.set("STATUS", status);
                }

                // Reporting PARTIALLY_SUCCESSFUL leaves END_TIME unset, so the execution is not
                // closed; any other status sets it to the current time.
                if (!status.equals(MgmtFwEnums.ProcessState.PARTIALLY_SUCCESSFUL)) {
                    row.set("END_TIME", timestampMillis);
                }

                row.set("LAST_UPDATED_TIME_STAMP", timestampMillis);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while updating status of the process execution - " + execId,
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
}
