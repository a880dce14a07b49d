/*
 * Scheduled task that starts archiving through ArchiveUtil, but only when no ES data deletion is
 * running, so the two never start together from this task. Errors are logged and not rethrown.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.o365.server.admin.ESDataDeletionHandler;
import com.calvodex.o365.server.archive.ArchiveUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class O365ArchiveTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) {
        try {
            logger.log(Level.INFO, "O365ArchiveTask begins");
            // A run that is skipped is not retried here; archiving waits for the next scheduled
            // run.
            if (!ESDataDeletionHandler.isDeleteRunning()) {
                ArchiveUtil.startArchive();
            } else {
                logger.log(Level.INFO, "O365ArchiveTask Skipped as ES Data Deletion process is running");
            }
            logger.log(Level.INFO, "O365ArchiveTask ends");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

    }

    @Override
    public void stopTask() {

    }
}
