/*
 * Runs a report schedule, either on the task engine's timer through executeTask or on demand
 * through runNow.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleReportsTask implements Task{
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * This calls the two-argument executeSchedule with true, while the engine path uses the
     * three-argument form with an audit ID and false. Exceptions propagate to the caller here.
     */
    public static void runNow(Long scheduleId) throws Exception {
        ScheduleHandler.executeSchedule(scheduleId, true);
    }

    @Override
    public void stopTask() {

    }

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "Scheduler Task - Starting Time : {0}", System.currentTimeMillis());
        try {
            // The audit ID comes from the engine's audit row for this run. A failure is logged
            // with the schedule ID, and the ending time is still logged.
            ScheduleHandler.executeSchedule((taskContext.getScheduleID()), (Long) taskContext.getAuditRow().get("AUDIT_ID"), false);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error schedule Automatic for ScheduleId :" + taskContext.getScheduleID(), ex);
        }
        logger.log(Level.INFO, "Scheduler Task - Ending Time : {0}", System.currentTimeMillis());
    }

}
