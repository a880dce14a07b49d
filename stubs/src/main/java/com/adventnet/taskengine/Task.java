// Stand-in for the host framework's scheduled task contract (com.adventnet.taskengine.Task): the
// Scheduler calls executeTask on each run of the task's schedule and stopTask when the task engine
// stops while the task is running.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
