/*
 * Task-engine entry point for log retention: executeTask logs its start and calls
 * LogRetentionHandler.deleteOldArchive, catching and logging any exception so none reaches the
 * scheduler, while stopTask does nothing.
 */
package com.calvodex.ads.fw.onpremise.logretention;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class LogRetentionTask.
 */
public class LogRetentionTask implements Task{

	/**
	 * {@inheritDoc}
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Logger logger = Logger.getLogger("ADSLogger");
		try{
			logger.log(Level.INFO, "Log Retention task started");
			LogRetentionHandler.deleteOldArchive();
		}catch(Exception e){
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void stopTask() throws TaskExecutionException{		
	}
}
