/*
 * Triggers the disk space analysis through DiskSpaceAnalyseHandler on each scheduled run, logging
 * before and after.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.admin.DiskSpaceAnalyseHandler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskSpaceAnalysisTask implements Task {
    
    private static Logger logger = Logger.getLogger("DiskSpaceAnalysisTask");
    
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException{
        try {
            logger.log(Level.INFO, "Executing DiskSpaceAnalysis Task");
            DiskSpaceAnalyseHandler.executeDiskSpaceAnalysisTask();
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the completion message below is logged even
            // when the analysis failed, and the engine sees no error.
            e.printStackTrace();
        }
        logger.log(Level.INFO, "DiskSpaceAnalysis Task Completed");
    }
    
    @Override
    public void stopTask() throws TaskExecutionException {
        // Don't require any implementation
    }
    
}
