/*
 * Adds a pending sub-process row for every app instance in the process data except the process's
 * own instance, choosing each row's sub-process id from that instance's APP_NAME. Rows go into the
 * caller's DataObject with consecutive execution orders that start at the sequence's order.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.builder;

import com.adventnet.persistence.DataObject;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessData;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.sequence.MgmtFwSubProcessSequence;

import java.util.HashMap;

public class MgmtFwMultiDirEntitySubProcessBuilder extends MgmtFwSubProcessBuilder {
	
	/**
	 * Maps a directory APP_NAME to a user-creation sub-process id; an APP_NAME not listed here
	 * gives null, and that null is passed on as the row's sub-process id.
	 */
	HashMap<String, String> dirSubProcessIdMap = new HashMap<String, String>() {
		{
			put("ZOHO_DIRECTORY", "ZOHO_USER_CREATION");
			put("AD_DIRECTORY", "AD_USER_CREATION");
			put("AZURE_DIRECTORY", "AAD_USER_CREATION");
			put("SALESFORCE", "SALESFORCE_USER_CREATION");
		}
	};

	@Override
	public DataObject initiateDynSubProcessExecution(DataObject dataObject, Long execId, MgmtFwSubProcessSequence sequence, MgmtFwProcessData processData) {
		
		Integer sequenceOrder = sequence.getOrder();
		
		@SuppressWarnings("unchecked")
		HashMap<Long, HashMap<String, Object>> appConfigMap = (HashMap<Long, HashMap<String, Object>>) processData.getProcessData();
		
		// Orders follow HashMap key iteration, not insertion: with a starting order of 3 and two
		// other instances, one gets 3 and the other 4, in an order the map decides.
		for(Long appInstanceId : appConfigMap.keySet()){ 
			if(appInstanceId.equals(processData.getAppInstanceId())) {
				continue;
			}
			
			HashMap<String, Object> appConf = appConfigMap.get(appInstanceId);
			String appName = (String) appConf.get("APP_NAME");
			
			MgmtFwSubProcessBuilder.initiateSubProcessExecution(dataObject, execId, dirSubProcessIdMap.get(appName), appInstanceId, sequenceOrder);
			sequenceOrder++;
		}
		
		return dataObject;
	}
}
