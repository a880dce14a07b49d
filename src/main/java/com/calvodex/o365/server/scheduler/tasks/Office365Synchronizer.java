/*
 * Runs one maintenance pass when the task engine fires it: checks tenants against the database,
 * deletes report results and old alerts, may resume an Elasticsearch migration, trims stored jobs,
 * and sends an announcement mail. The steps share one try block in a fixed order, so an exception
 * in any step skips every later step. The exception is only logged, and the closing message is
 * still written.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertHandler;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Office365Synchronizer implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            logger.log(Level.INFO, "Office 365 Synchronizer Task - Starting.....");

//			Sync Tenant and database
            Office365Handler.validateTenants();

//			Deletion of Report Results
            ReportHandler.cleanObjectReportResults();

//			Deletion of old alerts
            AlertHandler.deleteOldAlerts();

//          Triggering of ES Migration
            if (!ESMigrationHandler.getInstance().isMigrationRunning() && !Boolean.parseBoolean(ProductHandler.getParam("IS_ES_MIGRATION_COMPLETED", null, null))
                    && Boolean.parseBoolean(ProductHandler.getParam("IS_ES_MIGRATION_STARTED", null, null))) {
                // Reached only when no migration is running, the completed flag is not "true" and
                // the started flag is "true", so a migration that began but never finished is
                // resumed. Boolean.parseBoolean treats a null param as false. The thread is not
                // joined, so the pass goes on while the migration runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ESMigrationHandler.getInstance().checkAndStartMigration();
                    }
                }).start();
            }

            JobManager.clearExcessJobsFromDB();

//          Legacy MFA Point of Announcement Mail Sync
            PostBuildUpdateUtil.LegacyMfaMigrationHandler.sendAnnouncementMail();
        } catch (Exception e) {
            // Failures are logged at INFO and never rethrown, so the engine always sees this task
            // as finished normally.
            logger.log(Level.INFO, e.getMessage(), e);
        }

        logger.log(Level.INFO, "Office 365 Synchronizer Task - Ending.....");

    }

    /**
     * Empty, so a pass already running is not interrupted.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }


}
