package com.calvodex.ads.fw.common.scheduleexport;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The job class of a saved export schedule (the service property ads.schedule_export.job_class,
 * which ScheduleExportUtil.getJobParams stores as the schedule's task): each run exports the
 * schedule's files through ScheduleExportManager, keyed by the schedule id.
 */
public class ScheduleExportTask implements Task {

    /**
     * Any failure of the export, checked or not, reaches the task engine as a
     * TaskExecutionException with the original as its cause.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            ScheduleExportManager.getInstance().execute(taskContext.getScheduleID());
        } catch (Exception e) {
            throw new TaskExecutionException(e.getMessage(), e);
        }
    }

    /**
     * A run already in progress is not interrupted.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
