/*
 * A scheduled task that starts a database backup through AutoBackupAction.doBackup each time the
 * task engine runs it; stopping it only writes a log entry.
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
        AutoBackupAction.doBackup();
    }
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO, "BackupDB task Stopped");
    }
}
