/*
 * Handles a low-memory callback: it logs the used percentage and prints product statistics. Above
 * 90% it also writes a note to a file, and in every case it then generates a thread dump and logs
 * its path.
 */
package com.calvodex.o365.server.performance.memory;

import com.calvodex.o365.server.admin.ProductStatistics;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.performance.cpu.CPUUtil;
import com.calvodex.o365.server.scheduler.tasks.MemoryMgmtTask;

import java.util.logging.Level;

import org.json.JSONObject;

public class M365LowMemoryHandling implements M365MemoryListener {

    /** Low memory handling */
    @Override
    public void memoryUsageLow(long usedMemory, long maxMemory) {
        // For example, 900 used of 1000 max gives 90.0, which is not above 90, so no file note is
        // written.
        double percentageUsed = (((double) usedMemory) / maxMemory) * 100.0;
        CommonConstants.logger.log(Level.INFO, "M365LowMemoryHandling:: Low Memory! percentageUsed = " + percentageUsed + "%");
        ProductStatistics.printStatistics(new JSONObject());

        if (percentageUsed > 90.0) {
            String message = "M365LowMemoryHandling:: Range Exceed % of Total Memory used: " + percentageUsed;
            CommonConstants.logger.log(Level.INFO, message);
            MemoryMgmtTask.writeToFile(message);
        }

        CommonConstants.logger.log(Level.INFO, "Generating thread dump from M365LowMemoryHandling");
        CPUUtil cpuUtil = new CPUUtil();
        String filePath = cpuUtil.generateThreadDump();
        CommonConstants.logger.log(Level.INFO, "Thread Dump Path: " + filePath);
    }

}
