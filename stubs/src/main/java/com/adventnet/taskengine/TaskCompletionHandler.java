// Stand-in for the host framework's task completion callback
// (com.adventnet.taskengine.TaskCompletionHandler): named by the default task input
// "task.completion.handler" of a task instance; the Scheduler calls it after each run.
package com.adventnet.taskengine;

public interface TaskCompletionHandler {

    void onSuccess(TaskContext taskContext) throws Exception;

    void onFailure(TaskContext taskContext) throws Exception;
}
