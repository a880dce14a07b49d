/*
 * Runs a tamper scan whenever the task engine fires this task, passing true as the first flag of
 * instantScan where the on-demand API passes false; stopping only logs.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTamperDetectionTask implements Task
{
	private Logger logger = Logger.getLogger("ADSLogger");
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		FileTamperDetectionUtil.instantScan(true, false, false);
	}

	@Override
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.INFO,"File Tamper Detection task Stopped");
	}
}
