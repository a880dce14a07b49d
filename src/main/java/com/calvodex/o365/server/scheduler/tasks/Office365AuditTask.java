/*
 * Runs an audit schedule through AuditHandler, either from the scheduler with the task's schedule
 * id and no user, or on demand through runNow with a given user. The scheduled path logs errors
 * and continues, while runNow reports failure to its caller.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.audit.AuditHandler;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Office365AuditTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.INFO, "Report Scheduler Task - Starting Time : {0}", new Date());
        try {
            Long scheduleId = taskContext.getScheduleID();
            AuditHandler.executeSchedule(scheduleId, null);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "Audit Scheduler Task - Ending Time : {0}", new Date());
    }

    /**
     * Logs the full exception, then rethrows a new Exception that carries only the message, not
     * the original cause.
     */
    public static void runNow(Long scheduleId, Long userId) throws Exception {
        try {
            AuditHandler.executeSchedule(scheduleId, userId);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

}
