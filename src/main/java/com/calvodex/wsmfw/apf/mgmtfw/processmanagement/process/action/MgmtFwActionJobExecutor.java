/*
 * Scheduler task that reruns an existing action execution. It reads the execution id and action id
 * from the job inputs, resolves the cached action, marks the task state PENDING, and hands off to
 * MgmtFwActionManager as a retry with no previous execution id.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action;

import com.calvodex.ads.fw.sas.scheduler.SchedulerUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;

import java.util.HashMap;

public class MgmtFwActionJobExecutor extends TaskEngineTask{
	
	@Override
	public void execute(long jobId) throws Exception {
		HashMap<String, String> jobInputs = SchedulerUtil.getJobInputs(jobId);
		
		Long actionExecId = Long.parseLong(jobInputs.get("ACTION_EXEC_ID"));
		MgmtFwProcessAction<?,?> action = MgmtFwProcessAction.getActionObject(jobInputs.get("ACTION_ID"));
		MgmtFwProcessManagement.updateTaskState(null, MgmtFwEnums.TaskState.PENDING);
		
		MgmtFwActionManager.initiateAction(actionExecId, action, true);
	}
}
