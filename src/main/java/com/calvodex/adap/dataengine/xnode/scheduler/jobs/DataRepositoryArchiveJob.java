/*
 * Quartz job that archives old data repository blocks and then unloads old archive blocks, logging
 * start, end and run time. Runs of the same job detail never overlap, job data is saved after each
 * run, and any Exception is logged and swallowed.
 */
package com.calvodex.adap.dataengine.xnode.scheduler.jobs;

import com.calvodex.adap.dataengine.xnode.datarepository.DataRepositoryManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DataRepositoryArchiveJob implements Job {

    private final static Logger LOGGER = LogManager.getLogger("Scheduler");

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            JobKey jobKey = context.getJobDetail().getKey();

            long elapsedTime = System.currentTimeMillis();

            LOGGER.info("DataRepositoryArchiveJob STARTED [KEY : " + jobKey + "] [Fire Time : " + context.getFireTime() + "] [Next Fire Time : " + context.getNextFireTime());

            // Archiving runs before unloading; if it throws, the unload step is skipped for this
            // run.
            DataRepositoryManager.archiveOldBlocks();

            DataRepositoryManager.unloadOldArchiveBlocks();

            LOGGER.info("DataRepositoryArchiveJob ENDED [RunTime : " + ((System.currentTimeMillis() - elapsedTime) / 1000d) + " secs]");
        } catch (Exception e) {
            LOGGER.error("DataRepositoryArchiveJob ERROR");
            e.printStackTrace();
        }
    }

}
