// Stand-in for the host framework's task failure (com.adventnet.taskengine.TaskExecutionException):
// thrown by Task.executeTask; the Scheduler records the run as failed.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskExecutionException(String message) {
        super(message);
    }

    public TaskExecutionException(Throwable cause) {
        super(cause);
    }

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
