/*
 * Scheduled task that turns its string inputs into a management task request and hands it to
 * MgmtFwProcessManagement. It first sets up the thread-local context from ZUID. It then copies the
 * callback, template, input file and operation settings into the request. When SELECTED_OBJECT_IDS
 * is present, each id becomes an entity object on the destination app config before the task is
 * started.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management;

import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwEntityObject;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwSelectedObjects;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFsyncEntityManagementJob extends TaskEngineTask {

	private static final Logger LOGGER = Logger.getLogger(APFsyncEntityManagementJob.class.getName());

	@SuppressWarnings("unchecked")
	public void execute(long jobId) throws Exception {

		// This runs before anything else, so the thread-local context is set before the request is
		// built and started. A missing or non-numeric ZUID makes Long.valueOf throw before any
		// work is done.
		ADSSaSThreadLocal.initialize(Long.valueOf((String) defaultInputs.get("ZUID")), ADSSaSThreadLocal.getCurrentZaaid());
		Long destinationAppConfigId = Long.valueOf((String) defaultInputs.get("APP_CONFIG_ID"));
		Long taskId = Long.valueOf((String) defaultInputs.get("TASK_ID"));

		LOGGER.log(Level.INFO, "APFsyncEntityManagementJob started for task id : " + taskId);
		MgmtFwTaskRequest mgmtRequest = new MgmtFwTaskRequest();
		mgmtRequest.setManagementId((String) defaultInputs.get("MGMT_ACTION_ID"));
		mgmtRequest.setCallBackClass((String) defaultInputs.get("CALLBACK_CLASS"));
		mgmtRequest.setCallBackType((String) defaultInputs.get("SYNC_CALLBACK_TYPE"));
		// The AAA-users flag is true for every operation code except CREATE. For example, a CREATE
		// code gives false, and any other code gives true.
		mgmtRequest.setAAAUsers(Integer.parseInt((String) defaultInputs.get("MGMT_OPERATION")) != SyncConstants.APFSyncMgmtTaskOperation.CREATE.getOperationCode() ? true : false);
		mgmtRequest.setSourceConfigId(destinationAppConfigId);
		mgmtRequest.setInputData(defaultInputs.get("INPUT_FILE_NAME"));
		mgmtRequest.setTemplateId(Long.valueOf((String) defaultInputs.get("TEMPLATE_ID")));
		
		
		if(defaultInputs.containsKey("SELECTED_OBJECT_IDS")) {
		// The string is converted to a list of ids, and each id becomes a user object bound to the
		// destination app config through its app instance id.
		List<Long> objectIDs = (List<Long>) APFSyncHandler.convertStringToLongList((String) defaultInputs.get("SELECTED_OBJECT_IDS"));
		List<MgmtFwEntityObject> deletedUserObjects = new ArrayList<>();
		
			for(Long aaaUserID :objectIDs) {
				
				 MgmtFwEntityObject mgmtObj = new MgmtFwEntityObject();
				 mgmtObj.setUserId(aaaUserID);
				 mgmtObj.setAppInstanceId(destinationAppConfigId);
				 deletedUserObjects.add(mgmtObj);
			}
			
			MgmtFwSelectedObjects mgmtFwSelectedObjects = new MgmtFwSelectedObjects();
			mgmtFwSelectedObjects.setUserObjects(deletedUserObjects);
			mgmtRequest.setSelectedObjects(mgmtFwSelectedObjects);
		}
		
		MgmtFwProcessManagement.initiateManagementTask(taskId, mgmtRequest);
		LOGGER.log(Level.INFO, "APFsyncEntityManagementJob completed for task id : " + taskId);
	}
}
