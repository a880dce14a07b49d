/*
 * Runs as a scheduler job that reads every row of the APFPeriodicExecutionJobs table from the
 * common database and runs each row's job class whose repetition interval has passed since its
 * last completed time. Space ids are fetched first, and with no spaces or no job rows nothing
 * runs. An eligible job is created by reflection and given all space ids. On success its
 * LAST_COMPLETED_TIME is set to now, which gates its next run, while a failing job is logged and
 * the loop goes on.
 */
package com.calvodex.wsmfw.apf.periodic_execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.zoho.scheduler.RunnableJob;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFPeriodicJobExecutor implements RunnableJob {

    private static final Logger LOGGER = Logger.getLogger(APFPeriodicJobExecutor.class.getName());

    @Override
    public void run(long schedulerJobId) throws Exception {
        LOGGER.info("Starting APFPeriodic Jobs :: jobId :: "+schedulerJobId);
        Persistence commonDBPersistence = APFProductImplSasHandler.getCommonDBPersistence();
        List<String> allZAAIds = APFProductImplSasHandler.getAllSpaceIds();
        if(allZAAIds != null && !allZAAIds.isEmpty()) {
            DataObject commonScheduledJobsDO = getAllCommonJobs(commonDBPersistence);
            if(commonScheduledJobsDO.isEmpty()) {
                LOGGER.info("No common job configured, unnecessary repetitive job is running");
                return;
            }
            // Each row is judged on its own, so one scheduler tick can run zero, one or several
            // jobs, one after another on this thread.
            Iterator<Row> jobsToScheduleRows = commonScheduledJobsDO.getRows("APFPeriodicExecutionJobs");
            while(jobsToScheduleRows.hasNext()) {
                Row jobToScheduleRow = jobsToScheduleRows.next();
                Long jobId = (Long) jobToScheduleRow.get("PERIODIC_JOB_ID");
                String jobName = (String) jobToScheduleRow.get("JOB_NAME");
                String jobClassName = (String) jobToScheduleRow.get("JOB_CLASS");
                Integer repetitionTimeIntervalInMinutes = (Integer) jobToScheduleRow.get("REPETITION_INTERVAL_IN_MINUTES");
                Long lastRunTime =(Long) jobToScheduleRow.get("LAST_COMPLETED_TIME");
                boolean jobEligibleToRun = isJobEligibleToRun(repetitionTimeIntervalInMinutes, lastRunTime);
                if(!jobEligibleToRun) {
                    continue;
                }
                LOGGER.info("Starting running Job Name :: "+jobName);
                runJobAndUpdateTime(jobId, jobName, jobClassName, allZAAIds, commonDBPersistence);
                LOGGER.info("Completed running Job Name :: "+jobName);
            }
            LOGGER.info("Completing APFPeriodic Jobs :: jobId :: "+schedulerJobId);
        }else {
            LOGGER.severe("No space is available");
        }
    }

    /**
     * Stamps the job's row with the time of completion rather than the start, so the interval is
     * measured from when the last run finished.
     */
    private void updateTimeForJob(Long jobId, Persistence commonDBPersistence) throws DataAccessException {
        UpdateQuery commonJobUQ = new UpdateQueryImpl("APFPeriodicExecutionJobs");
        commonJobUQ.setUpdateColumn("LAST_COMPLETED_TIME", System.currentTimeMillis());
        Criteria jobIdCriteria = new Criteria(Column.getColumn("APFPeriodicExecutionJobs", "PERIODIC_JOB_ID"), jobId, QueryConstants.EQUAL);
        commonJobUQ.setCriteria(jobIdCriteria);
        commonDBPersistence.update(commonJobUQ);
    }

    private void runJobAndUpdateTime(Long jobId, String jobName, String jobClassName, List<String> allZAAIds, Persistence commonDBPersistence) {
        try{
            runJob(jobClassName, allZAAIds);
            // The time is updated only after runJob returns; if the job throws, the row keeps its
            // old time and the job stays eligible on the next scheduler tick.
            updateTimeForJob(jobId, commonDBPersistence);
        }catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Exception while running common job :: "+jobName, throwable);
        }
    }

    /**
     * The class must have a no-argument constructor, which may be non-public because of
     * setAccessible, and must implement APFPeriodicExecutionJob or the cast throws
     * ClassCastException; a new instance is made on every run, so no instance state carries over
     * between runs.
     */
    private void runJob(String jobClassName, List<String> allZAAIds) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        Class<?> jobClass = Class.forName(jobClassName);
        Constructor<?> jobConstructor = jobClass.getDeclaredConstructor();
        jobConstructor.setAccessible(true);
        APFPeriodicExecutionJob commonJob = (APFPeriodicExecutionJob) jobConstructor.newInstance();
        commonJob.run(allZAAIds);
    }

    /**
     * A last time of 0 means the job has never completed, so it runs at once. Otherwise elapsed
     * whole minutes are compared with the interval. toMinutes truncates, so with an interval of 60
     * and 59 minutes 59 seconds elapsed the result is 59 and the job waits, while at 60 minutes it
     * runs.
     */
    private boolean isJobEligibleToRun(Integer repetitionTimeIntervalInMinutes, Long lastRunTime) {
        if(lastRunTime == 0L) {
            return true;
        }
        Instant currentTimeInstant = Instant.ofEpochMilli(System.currentTimeMillis());
        Instant lastRunTimeInstant = Instant.ofEpochMilli(lastRunTime);
        Duration durationBetweenLastRunTime = Duration.between(lastRunTimeInstant, currentTimeInstant);
        return durationBetweenLastRunTime.toMinutes() >= repetitionTimeIntervalInMinutes;
    }

    private DataObject getAllCommonJobs(Persistence commonDBPersistence) throws DataAccessException {
        SelectQuery commonScheduledJobsSQ = new SelectQueryImpl(Table.getTable("APFPeriodicExecutionJobs"));
        // Selects all columns so that job id, name, class, interval and last completed time are
        // all available to run.
        commonScheduledJobsSQ.addSelectColumn(Column.getColumn(null, "*"));
        return commonDBPersistence.get(commonScheduledJobsSQ);
    }
}
