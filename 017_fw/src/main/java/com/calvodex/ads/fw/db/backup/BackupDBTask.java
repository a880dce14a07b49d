/*
 * Task-engine entry point that runs AutoBackupHandler.doBackup on each execution; stopping the
 * task only writes a log line.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupDBTask implements Task {

	private Logger logger = Logger.getLogger("ADSLogger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        AutoBackupHandler.doBackup();
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO, "BackupDB task Stopped");    }
}
