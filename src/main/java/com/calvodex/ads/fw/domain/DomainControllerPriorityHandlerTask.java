/*
 * Scheduled task wrapper that queues a DC priority recalculation for every configured domain and
 * then logs a summary with the task's ID and name. Because updateAllDomainDCPriority only queues
 * work on the handler's executor, executeTask finishes before the recalculations do, and their
 * failures never reach this task.
 */
package com.calvodex.ads.fw.domain;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainControllerPriorityHandlerTask implements Task {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    public DomainControllerPriorityHandlerTask() {

    }

    /**
     * Errors reading the domain list are caught inside the handler, so this catch mainly covers
     * building the summary, such as a failure reading the task row. Such exceptions are rethrown
     * as TaskExecutionException to the task engine.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "=== Starting DomainControllerPriorityHandlerTask Execution ===");
        try {
            DomainControllerPriorityHandler.getInstance().updateAllDomainDCPriority();
            StringBuilder sb = new StringBuilder();
            sb.append("\n============================================================================================");
            sb.append("\n Task Execution Summary");
            sb.append("\n--------------------------------------------------------------------------------------------");
            sb.append("\n Task Identifier  : ").append(taskContext.getTaskID());
            sb.append("\n Task Name        : ").append(taskContext.getTaskRow().get("TASK_NAME"));
            sb.append("\n============================================================================================\n");
            LOGGER.log(Level.INFO, sb.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while executing DomainControllerPriorityHandlerTask", e);
            throw new TaskExecutionException("Task execution failed", e);
        }
        LOGGER.log(Level.INFO, "=== Completed DomainControllerPriorityHandlerTask Execution ===");
    }

    /**
     * Only logs; it does not cancel recalculations already queued on the handler's executor.
     */
    public void stopTask() throws TaskExecutionException {
        LOGGER.log(Level.INFO, "Stopping DomainControllerPriorityHandlerTask...");
    }
}
