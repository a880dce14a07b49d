/*
 * Deletes performance-monitor and counter-trend rows older than thirty days and removes old heap
 * and thread dumps. In an integrated product it only logs the start and end messages. Any
 * exception stops the remaining steps and is logged at SEVERE.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.performance.cpu.CPUUtil;
import com.calvodex.o365.server.performance.memory.MemoryUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PerformanceCleanupTask implements Task {
    private static Logger logger = Logger.getLogger("O365Logger");
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            // 2,592,000,000 ms is 30 × 24 × 60 × 60 × 1000, so the cutoff is thirty days before
            // the task started. Both delete criteria compare their time column against this same
            // value.
            Long thirtyDaysBefore = System.currentTimeMillis() - 2592000000L;
            logger.log(Level.INFO, "Performance cleanup task - Starting.....");
            // Integrated installations skip every cleanup step in this block.
            if(!ProductHandler.isIntegratedProduct) {
                DeleteQuery deleteQuery = new DeleteQueryImpl("O365DataCollectionPerformanceMonitor");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("O365DataCollectionPerformanceMonitor","START_TIME"),thirtyDaysBefore,6));
                // Each table is deleted with its own query, so if the second delete fails, the
                // first one has already been applied.
                CommonUtil.getPersistenceLite().delete(deleteQuery);

                deleteQuery = new DeleteQueryImpl("FwPerfCounterTrend");
                deleteQuery.setCriteria(new Criteria(Column.getColumn("FwPerfCounterTrend","TIME"),thirtyDaysBefore,6));
                CommonUtil.getPersistenceLite().delete(deleteQuery);
                // File cleanup runs only after both table deletes succeed.
                MemoryUtil.cleanUpOldHeapDumps();
                CPUUtil.cleanupOldThreadDumps();
            }
            logger.log(Level.INFO, "Performance cleanup task - Ending.....");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured in Performance Cleanup Task ", e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
