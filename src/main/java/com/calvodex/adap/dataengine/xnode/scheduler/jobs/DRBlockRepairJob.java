/*
 * Quartz job that first write-compacts the database and then asks each AuditLogDR repository to
 * merge its cold block segments. The Quartz annotations stop runs of the same job detail from
 * overlapping and save its job data after each run. Any Exception is logged and swallowed rather
 * than passed to Quartz as a JobExecutionException.
 */
package com.calvodex.adap.dataengine.xnode.scheduler.jobs;

import com.calvodex.adap.dataengine.xnode.database.DBManager;
import com.calvodex.adap.dataengine.xnode.datarepository.AuditLogDR;
import com.calvodex.adap.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.adap.dataengine.xnode.datarepository.DataRepositoryManager;

import java.util.concurrent.ConcurrentHashMap;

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
public class DRBlockRepairJob implements Job {

    private static final Logger LOGGER = LogManager.getLogger("Scheduler");
    private static final Logger XNODE_LOGGER = LogManager.getLogger("XNode");

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            JobKey jobKey = context.getJobDetail().getKey();

            // Holds the start timestamp; the end log subtracts it and divides by 1000, so 4500 ms
            // elapsed logs 4.5 secs.
            long elapsedTime = System.currentTimeMillis();

            LOGGER.info("DRBlockRoutineJob STARTED [KEY : " + jobKey + "] [Fire Time : " + context.getFireTime() + "] [Next Fire Time : " + context.getNextFireTime());

            XNODE_LOGGER.info("Started to WRITE-COMPACT DB...");
            // Compaction runs before the merges, and an exception here skips the merge loop for
            // this run.
            DBManager.writeCompact();
            XNODE_LOGGER.info("Completed WRITE-COMPACT DB!");

            ConcurrentHashMap<String, DataRepository> dataRepositoryMap = DataRepositoryManager.getDataRepositories();
            for (DataRepository dataRepository : dataRepositoryMap.values()) {
                // Only AuditLogDR repositories have cold segments merged; other repository types
                // are left as they are.
                if (dataRepository instanceof AuditLogDR) {
                    ((AuditLogDR) dataRepository).mergeColdBlockSegments();
                }
            }


            LOGGER.info("DRBlockRoutineJob ENDED [RunTime : " + ((System.currentTimeMillis() - elapsedTime) / 1000d) + " secs]");
        } catch (Exception e) {
            LOGGER.error("DRBlockRoutineJob ERROR");
            e.printStackTrace();
        }
    }

}
