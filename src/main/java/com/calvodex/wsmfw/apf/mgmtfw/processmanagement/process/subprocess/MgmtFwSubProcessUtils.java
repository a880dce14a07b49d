/*
 * Works out the action order of a sub-process from the sequences loaded by
 * MgmtFwActionSequenceLoader, keyed by sub-process id. For an execution id, it first maps
 * SUB_PROCESS_EXEC_ID to SUB_PROCESS_ID through the database. It then keeps the sequences with a
 * non-null action id, sorts them by order, and returns either the first one or the one after a
 * given action. getActionId relies on this to pick the action that starts a sub-process.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.sequence.MgmtFwActionSequence;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.sequence.MgmtFwActionSequenceLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class MgmtFwSubProcessUtils {

    /**
     * Returns null when the sub-process has no usable action sequences or its execution row is
     * missing.
     */
    public static String getActionId(Long subProcessExecId) {
        MgmtFwActionSequence firstAction = getNextAction(subProcessExecId,null);
        // No action sequence configured for this sub-process
        if (firstAction == null)
            return null;
        return firstAction.getActionId();
    }

    /**
     * A null actionId returns the lowest-order sequence. Otherwise the method returns the sequence
     * right after the first match, or null when the match is last or nothing matches. A
     * sub-process id with no entry gives an empty list and null. Example: actions C, A, B with
     * orders 3, 1, 2 sort to A, B, C; the next after A is B, and the next after C is null.
     */
    public static MgmtFwActionSequence getNextAction(Long subProcessExecId, String actionId) {
        String subProcessId = getSubProcessId(subProcessExecId);
        Map<String,List<MgmtFwActionSequence>> actionSequences = MgmtFwActionSequenceLoader.getActionSequences();

        // Collecting into a new list means the sort below reorders that list and leaves the
        // loader's list as it was.
        List<MgmtFwActionSequence> matchingSequences = actionSequences.getOrDefault(subProcessId, Collections.emptyList()).stream()
                .filter(seq -> seq.getActionId() != null)
                .collect(Collectors.toList());
        // List.sort is stable, so sequences with equal order keep the loader's relative order.
        matchingSequences.sort(Comparator.comparingInt(MgmtFwActionSequence::getOrder));

        if(!matchingSequences.isEmpty()) {
            if(Objects.isNull(actionId))
                return matchingSequences.get(0);
            for(int i = 0; i < matchingSequences.size(); i++) {
                MgmtFwActionSequence seq = matchingSequences.get(i);
                // If an action id appears twice, its first position in sorted order decides the
                // successor.
                if(seq.getActionId().equals(actionId)) {
                    if(i + 1 < matchingSequences.size()) {
                        return matchingSequences.get(i + 1);
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Takes the sub-process id and action id from the given sequence instead of the database.
     * There is no first-action case: an action id that matches nothing yields null.
     */
    public static MgmtFwActionSequence getNextAction(MgmtFwActionSequence actionSequence, Integer order) {
       String actionId = actionSequence.getActionId();
        String subProcessId = actionSequence.getSubProcessId();
        Map<String,List<MgmtFwActionSequence>> actionSequences = MgmtFwActionSequenceLoader.getActionSequences();

        List<MgmtFwActionSequence> matchingSequences = actionSequences.getOrDefault(subProcessId, Collections.emptyList()).stream()
                .filter(seq -> seq.getActionId() != null)
                .collect(Collectors.toList());
        matchingSequences.sort(Comparator.comparingInt(MgmtFwActionSequence::getOrder));

        if(!matchingSequences.isEmpty()) {

            for(int i = 0; i < matchingSequences.size(); i++) {
                MgmtFwActionSequence seq = matchingSequences.get(i);
                if(seq.getActionId().equals(actionId)) {
                    if(i + 1 < matchingSequences.size()) {
                        return matchingSequences.get(i + 1);
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }
    


    /**
     * Returns the configured SUB_PROCESS_ID of the execution row, or null when no row matches; a
     * null result leads getNextAction to an empty sequence list.
     */
    public static String getSubProcessId(Long subProcessExecId) {
        try {

            DataObject dataObject = CommonUtil.getPersistenceLite().get("MgmtFwSubProcessExecution", new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"), subProcessExecId, 0));

            if (dataObject.isEmpty()) return null;

            Row row = dataObject.getFirstRow("MgmtFwSubProcessExecution");
            return (String)row.get("SUB_PROCESS_ID");

        } catch (DataAccessException e) {

            throw new MgmtFwException.DBError("Failed to get the subProcessId for sub-process execution - " + subProcessExecId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
}
