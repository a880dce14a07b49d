/*
 * Scheduler task that resumes a management process from a job's stored inputs, deserializing its
 * process data and handing it to MgmtFwProcessManager.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement;

import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.sas.scheduler.SchedulerUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.MgmtFwProcessManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder.MgmtFwProcessData;

import java.util.HashMap;

/**
 *
 * The `MgmtFwProcessExecutor` class extends `TaskEngineTask` and is responsible for executing a task
 * related to management framework processes. 
 */
public class MgmtFwProcessExecutor extends TaskEngineTask {

	/**
	 * EXEC_ID and ZUID must be numeric strings in the job inputs, or Long.parseLong throws before
	 * any process call. The zuid is set on the thread first so the calls after it run under that
	 * user. startProcessExecution is called with the id before initiateProcess receives the
	 * deserialized data.
	 */
	public void execute(long jobId) throws Exception {
		HashMap<String, String> jobInputs = SchedulerUtil.getJobInputs(jobId);
		Long executionId = Long.parseLong(jobInputs.get("EXEC_ID"));
		Long zuid = Long.parseLong(jobInputs.get("ZUID"));
		ADSSaSThreadLocal.setCurrentZuid(zuid);
		MgmtFwProcessData processData = (MgmtFwProcessData)CacheUtil.deSerializeObject(jobInputs.get(MgmtFwEnums.MgmtFwConstants.PROCESS_DATA.name()));
		MgmtFwProcessManager.startProcessExecution(executionId);
		MgmtFwProcessManager.initiateProcess(executionId, processData);
	}

}
