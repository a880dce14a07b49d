/*
 * Task engine job that starts a sync of all domains by calling ADSyncUtil.synchronizeDomains each
 * time it executes.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncTask implements Task
{
	private static Logger logger = Logger.getLogger("ADSLogger");
   
    public void executeTask(TaskContext taskContext)throws TaskExecutionException
    {
    	logger.log(Level.INFO, "Initiating ADSync");
    	ADSyncUtil.synchronizeDomains();
    }
    
    /**
     * Empty, so a stop request does not affect work started by executeTask.
     */
    public void stopTask()throws TaskExecutionException
    {
    	//not implemented
    }
}
