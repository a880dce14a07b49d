/*
 * A scheduled task that runs a file tamper scan through FileTamperDetectionUtil.instantScan(true);
 * stopping the task only logs a message.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTamperDetectionTask implements Task {

    private Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Passes true, unlike the no-argument instantScan call used by the on-demand API handler.
        FileTamperDetectionUtil.instantScan(true);
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        this.logger.log(Level.INFO, "File Tamper Detection task Stopped");
    }

}
