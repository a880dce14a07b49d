/*
 * Adds a pending follow-up sub-process row for each app instance in the process data other than
 * the process's own, where the data maps instance id to app name. Each sub-process id is looked up
 * from the app name joined to the process id, and execution orders count up from the sequence's
 * order.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.builder;

import com.adventnet.persistence.DataObject;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessData;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence.MgmtFwSubProcessSequence;

import java.util.HashMap;

public class MgmtFwPrimaryDirSubProcessBuilder extends MgmtFwSubProcessBuilder {
	
	/**
	 * Keys are the app name, an underscore, then the process id; any other combination looks up
	 * null.
	 */
	HashMap<String, String> dirSubProcessIdMap = new HashMap<String, String>() {
		{
			put("AZURE_DIRECTORY_ZOHO_CHANGE_USER_STATUS_PROCESS", "FOLLOW-UP_AAD_CHANGE_USER_STATUS");
			put("SALESFORCE_ZOHO_CHANGE_USER_STATUS_PROCESS", "FOLLOW-UP_SALESFORCE_CHANGE_USER_STATUS");
			put("AZURE_DIRECTORY_ZOHO_DELETE_USER_PROCESS", "FOLLOW-UP_AAD_DELETE_USER");
			put("SALESFORCE_ZOHO_DELETE_USER_PROCESS", "FOLLOW-UP_SALESFORCE_DELETE_USER");
		}
	};
	
	@Override
	public DataObject initiateDynSubProcessExecution(DataObject dataObject, Long execId, MgmtFwSubProcessSequence sequence, MgmtFwProcessData processData) {
		
		Integer sequenceOrder = sequence.getOrder();
		
		@SuppressWarnings("unchecked")
		HashMap<Long, String> appConfigMap = (HashMap<Long, String>) processData.getProcessData();
		
		// Orders are handed out in HashMap iteration order, so with start order 2 and three other
		// instances the orders are 2, 3 and 4, but which instance gets which is not fixed.
		for(Long appInstanceId : appConfigMap.keySet()){ 
			if(appInstanceId.equals(processData.getAppInstanceId())) {
				continue;
			}
			
			String appName = appConfigMap.get(appInstanceId);
			
			// The process id comes from processData, so the same app name yields different
			// follow-up sub-processes for status changes and deletions.
			String subProcessId = dirSubProcessIdMap.get(appName+"_"+processData.getProcessId());
			MgmtFwSubProcessBuilder.initiateSubProcessExecution(dataObject, execId, subProcessId, appInstanceId, sequenceOrder);
			sequenceOrder++;
		}
		
		return dataObject;
	}
}
