/*
 * Runs a database backup through DBUtil when scheduled and prints the status it returns; stopTask
 * has no effect on a backup in progress.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

public class DBBackUpTask implements Task{
    
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        System.out.println(" back Up Status :"+DBUtil.executeDBBackupOperation());
    }
    
    @Override
    public void stopTask() throws TaskExecutionException {        
    }
    
}
