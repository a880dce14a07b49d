/*
 * Logs the server's CPU and memory statistics and a record-reader time-usage summary to the
 * PerformanceLogger on each run. The JVM's memory and operating-system MX beans are fetched on the
 * first run and kept in public static fields. printM365JVMStats then hands those fields to
 * PerformanceUtil.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.performance.PerformanceUtil;
import com.calvodex.o365.server.performance.cpu.RecordReaderSystemTimeUsage;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.util.logging.Level;

public class PerformanceAuditTask implements Task {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("PerformanceLogger");
    public static OperatingSystemMXBean osMxBean;
    public static MemoryMXBean memoryMXBean;

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            // The beans are fetched once and reused across runs. Any failure here or in the
            // logging below is caught and logged, so the task never throws.
            if (memoryMXBean == null) {
                memoryMXBean = ManagementFactory.getMemoryMXBean();
            }
            if (osMxBean == null) {
                osMxBean = ManagementFactory.getOperatingSystemMXBean();
            }
            printM365JVMStats();
            LOGGER.log(Level.INFO, RecordReaderSystemTimeUsage.getInstance().printStats());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while PerformanceAuditTask run(): " + e.getMessage(), e);
        }
    }

    public void stopTask() throws TaskExecutionException {

    }

    /**
     * This relies on executeTask having set both static beans first; called before that, it passes
     * nulls to PerformanceUtil.
     */
    public void printM365JVMStats() {
        LOGGER.log(Level.INFO, "M365 CPU STATS : {0}", PerformanceUtil.getM365CPUStats(osMxBean).toString());
        LOGGER.log(Level.INFO, "M365 MEMORY STATS : {0}", PerformanceUtil.getM365MemoryStats(memoryMXBean).toString());
    }
}
