/*
 * Scheduler task whose execute method takes a job id and returns without doing any work.
 */
package com.calvodex.wsmfw.apf.sync.jobs;

import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;

public class APFSyncJob extends TaskEngineTask
{
    public void execute(long jobID) throws Exception
    {

    }
}
