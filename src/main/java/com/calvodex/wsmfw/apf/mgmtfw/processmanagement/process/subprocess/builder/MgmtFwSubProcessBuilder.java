/*
 * Base for builders that add pending MgmtFwSubProcessExecution rows to a DataObject supplied by
 * the caller. The static helpers each build one row, and subclasses implement the dynamic variant,
 * which reads the process data and calls initiateSubProcessExecution once per target app instance
 * with rising orders. The same DataObject is returned so calls can be chained.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.builder;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessData;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence.MgmtFwSubProcessSequence;

import java.io.Serializable;

public abstract class MgmtFwSubProcessBuilder implements Serializable {

	private static final long serialVersionUID = 8545861084359881138L;

	/**
	 * Order 1 is what marks a row as primary, so this helper always produces the primary
	 * sub-process row.
	 */
	public static DataObject initiatePrimarySubProcessExecution(DataObject dataObject, Long execId, String subProcessId, Long appInstanceId) {
		return MgmtFwSubProcessBuilder.initiateSubProcessExecution(dataObject, execId, subProcessId, appInstanceId, 1);
	}
	
	/**
	 * Each row starts in PENDING with the current time as its last update. Only order 1 sets
	 * IS_PRIMARY.
	 */
	public static DataObject initiateSubProcessExecution(DataObject dataObject, Long execId, String subProcessId, Long appInstanceId, Integer executionOrder) {
		try {
			Row row = new Row("MgmtFwSubProcessExecution");
			row.set("EXEC_ID", execId);
			row.set("SUB_PROCESS_ID", subProcessId);
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("EXECUTION_ORDER", executionOrder);
			
			// The Integer is unboxed here, so a null executionOrder throws a NullPointerException
			// rather than the DBError below.
			if(executionOrder == 1) {
				row.set("IS_PRIMARY", true);
			}
			
			row.set("LAST_UPDATED_TIMESTAMP", System.currentTimeMillis());
			row.set("STATUS", MgmtFwEnums.SubProcessState.PENDING);
			dataObject.addRow(row);
			return dataObject;
		} 
		catch (DataAccessException e) {
			// A DataAccessException from building or adding the row becomes an unchecked DBError
			// naming the exec id.
			throw new MgmtFwException.DBError("Error while creating sub-process for process execution - "+execId, MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
		}
	}
	
	/**
	 * Subclasses decide which app instances get rows and from which order, using the sequence and
	 * the process data.
	 */
	public abstract DataObject initiateDynSubProcessExecution(DataObject dataObject, Long execId, MgmtFwSubProcessSequence sequence, MgmtFwProcessData processData);
}
