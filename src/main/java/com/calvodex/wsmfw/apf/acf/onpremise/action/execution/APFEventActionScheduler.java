/*
 * Task-engine task that runs an action execution schedule. It turns the task's default input rows
 * into a name-to-value map, builds the configured scheduler implementation from the task id and
 * that map, and runs it. Failures are logged and not rethrown, so the task engine sees a normal
 * return.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.execution;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.scheduler.APFSchedulerInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFEventActionScheduler implements Task {

    private static final Logger LOGGER = Logger.getLogger(APFEventActionScheduler.class.getName());

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            // Requires a public (Long, HashMap) constructor on the configured class; the task id
            // serves as the Long argument.
            APFSchedulerInterface executionSchedulerImpl = (APFSchedulerInterface) ObjectFactory.getClassImpl("APF_ACTION_EXECUTION_SCHEDULER_IMPL").getConstructor(Long.class, HashMap.class).newInstance(taskContext.getTaskID(), convertIteratorToHashMap(taskContext.getDefaultTaskInputs()));
            executionSchedulerImpl.executeSchedule();
            // Reached only when executeSchedule returns normally; its sole effect is a log line.
            stopTask();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in the jobs :: " + e.getMessage(), e);
        }
    }


    public void stopTask() throws TaskExecutionException {
        LOGGER.log(Level.SEVERE, "Scheduled Task has been finished");
    }

    /**
     * Each row's VARIABLE_NAME becomes a key and its VARIABLE_VALUE the value, both through
     * toString. A later row with the same name replaces the earlier value, and a null column
     * throws a NullPointerException. No rows give an empty map.
     */
    protected static HashMap<String, String> convertIteratorToHashMap(Iterator<Row> taskInputs) throws Exception {
        HashMap<String, String> taskInputMaps = new HashMap<String, String>();
        while (taskInputs.hasNext()) {
            Row taskInput = taskInputs.next();
            taskInputMaps.put(taskInput.get("VARIABLE_NAME").toString(), taskInput.get("VARIABLE_VALUE").toString());
        }
        return taskInputMaps;
    }
}
