// Stand-in for the maker's update agent: the scheduled task that fetches patches from the maker's
// update service and installs them. No update service is reached from this build, so a run finds
// no patch and installs nothing; it only logs that.
package com.zoho.delta.agent;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Logger;

public class PatchInstallerTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(PatchInstallerTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.info("Update agent: no update service is configured, no patch to install");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
