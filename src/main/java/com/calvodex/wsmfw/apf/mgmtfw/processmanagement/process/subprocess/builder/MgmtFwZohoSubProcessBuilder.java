/*
 * Adds at most one pending sub-process row, taking its sub-process id and order from the sequence
 * and recording the universal directory app config id as its app instance. The process data is
 * used only to check that the process's own app instance is one of its keys.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.builder;

import com.adventnet.persistence.DataObject;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessData;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence.MgmtFwSubProcessSequence;

import java.util.HashMap;

public class MgmtFwZohoSubProcessBuilder extends MgmtFwSubProcessBuilder {

	@Override
	public DataObject initiateDynSubProcessExecution(DataObject dataObject, Long execId, MgmtFwSubProcessSequence sequence, MgmtFwProcessData processData) {

		try {

			Long zohoAppConfigId = APFApplicationUtil.getUniversalDirectoryAppConfigId();
			
			@SuppressWarnings("unchecked")
			HashMap<Long, String> appConfigMap = (HashMap<Long, String>) processData.getProcessData();

			// HashMap keys are unique, so the row is added at most once; if the process's instance
			// is not a key, the DataObject is returned unchanged.
			appConfigMap.forEach((appInstanceId, appName) -> { 
				if(appInstanceId.equals(processData.getAppInstanceId())) {
					MgmtFwSubProcessBuilder.initiateSubProcessExecution(dataObject, execId, sequence.getSubProcessId(), zohoAppConfigId, sequence.getOrder());
				}
			});

			return dataObject;
		} 
		catch (Exception e) {
			throw new MgmtFwException.ProcessError("Error while creating dynamic sub-process for process execution - "+execId, MgmtFwException.ProcessError.ErrorType.SUB_PROCESS_INIT_ERROR, e);
		}
	}
}
