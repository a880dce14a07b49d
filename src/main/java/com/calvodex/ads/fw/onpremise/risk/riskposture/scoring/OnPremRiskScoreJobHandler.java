/*
 * Runs as a scheduled task that turns the schedule's default input rows into a name-to-value map
 * and hands it to the shared risk score computation. Any failure is logged with the schedule id
 * and rethrown as a task failure.
 */
package com.calvodex.ads.fw.onpremise.risk.riskposture.scoring;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.risk.riskposture.scoring.RiskScoreComputation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On-Premise task for the risk score computation job.
 *
 * Delegates entirely to {@link RiskScoreComputation#execute} using the Resource map
 * built from the task's default inputs.
 */
public class OnPremRiskScoreJobHandler implements Task
{
    private static final Logger LOGGER = Logger.getLogger(OnPremRiskScoreJobHandler.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        try
        {
            HashMap<String, String> resourceMap = new HashMap<>();
            Iterator<?> defaultTaskInputs = taskContext.getDefaultTaskInputs();
            while (defaultTaskInputs.hasNext())
            {
                Row resourceRow = (Row) defaultTaskInputs.next();
                // Each row gives one VARIABLE_NAME/VARIABLE_VALUE pair. If two rows share a name,
                // the later value replaces the earlier one. A non-String column fails the cast,
                // and the catch below turns that into a task failure.
                resourceMap.put((String) resourceRow.get("VARIABLE_NAME"), (String) resourceRow.get("VARIABLE_VALUE"));
            }

            RiskScoreComputation.execute(resourceMap);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "OnPremRiskScoreJobHandler failed for scheduleId " + taskContext.getScheduleID(), e);
            // Wrapping keeps the original exception as the cause.
            throw new TaskExecutionException(e);
        }
    }

    /**
     * Stopping does nothing, so this method does not interrupt a running computation.
     */
    @Override
    public void stopTask() throws TaskExecutionException {}
}
