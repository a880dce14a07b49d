/*
 * Runs a fixed sequence of periodic maintenance steps each time the task engine fires. The steps
 * are tenant validation, report and alert cleanup, a conditional restart of the ES migration, job
 * and audit pruning, an announcement mail, a technician group refresh and old ES data deletion.
 * All steps share one try block, so an exception in any step skips every step after it and is only
 * logged, while the ending message is still written. The migration runs on a detached thread, so
 * executeTask can return before it finishes.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.ESDataDeletionHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianGroupHandler;
import com.calvodex.o365.server.alert.AlertHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Office365Synchronizer implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            logger.log(Level.INFO, "Office 365 Synchronizer Task - Starting.....");
            Office365Handler.validateTenants();
            ReportHandler.cleanObjectReportResults();
            AlertHandler.deleteOldAlerts();

            // resume an ES migration that was started but is neither running nor completed
            if (!ESMigrationHandler.getInstance().isMigrationRunning() && !Boolean.parseBoolean(ProductHandler.getParam("IS_ES_MIGRATION_COMPLETED", null, null)) && Boolean.parseBoolean(ProductHandler.getParam("IS_ES_MIGRATION_STARTED", null, null))) {
                // The migration gets its own thread so it does not hold up the remaining cleanup
                // steps. The thread is never joined, and exceptions thrown inside it do not reach
                // the catch below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ESMigrationHandler.getInstance().checkAndStartMigration();
                    }
                }).start();
            }

            JobManager.clearExcessJobsFromDB();

            PostBuildUpdateUtil.LegacyMfaMigrationHandler.sendAnnouncementMail();
            AuditHandler.cleanManagementAPIContentDetails();
            TechnicianGroupHandler.updateGroupTechnicianDetails();
            ESDataDeletionHandler.deleteOldData();
        } catch (Exception ex) {
            // The exception is logged at INFO and not rethrown, so no TaskExecutionException
            // reaches the task engine from this method.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        logger.log(Level.INFO, "Office 365 Synchronizer Task - Ending.....");
    }

    @Override
    public void stopTask() throws TaskExecutionException {}
}
