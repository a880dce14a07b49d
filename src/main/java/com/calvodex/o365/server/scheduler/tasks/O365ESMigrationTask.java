/*
 * Scheduled task that starts ES migration at once through the ESMigrationHandler singleton,
 * logging the schedule id and the start time in milliseconds. A failure is logged without the
 * exception itself and not rethrown.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.es.ESMigrationHandler;

import java.util.logging.Logger;

public class O365ESMigrationTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            logger.info("Migration Schedule starts id : " + taskContext.getScheduleID() + " on :" + System.currentTimeMillis());
            ESMigrationHandler.getInstance().migrateNow();
        } catch (Exception e) {
            logger.info("Error while Starting ES Migration...");
        }
    }

    public void stopTask() throws TaskExecutionException {
    }

}
