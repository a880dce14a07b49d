/*
 * Handles a low-memory callback by logging the share of maxMemory in use and calling
 * getSessionStats(true). When usage is above 90 percent it also writes a note through
 * MemoryMgmtTask, and in every case it then generates a thread dump and logs its path.
 */
package com.calvodex.o365.server.performance.memory;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.performance.cpu.CPUUtil;
import com.calvodex.o365.server.scheduler.tasks.MemoryMgmtTask;

import java.util.logging.Level;

public class M365LowMemoryHandling implements M365MemoryListener {

    @Override
    public void memoryUsageLow(long usedMemory, long maxMemory) {
        // Example: 950 of 1000 gives 95.0, which takes the branch below, while exactly 90.0 does
        // not. Because the division is in double, a maxMemory of zero gives Infinity or NaN
        // instead of throwing.
        double percentageUsed = ((double) usedMemory / maxMemory) * 100;
        CommonConstants.logger.log(Level.INFO, "M365LowMemoryHandling:: Low Memory! percentageUsed = "+percentageUsed+"%");
        CustomOptionsHandler.getSessionStats(true);
        if(percentageUsed > 90){
            String message1 = "M365LowMemoryHandling:: Range Exceed % of Total Memory used: " + percentageUsed;
            CommonConstants.logger.log(Level.INFO, message1);
            MemoryMgmtTask.writeToFile(message1);
        }
        CommonConstants.logger.log(Level.INFO, "Generating thread dump from M365LowMemoryHandling");
        CPUUtil cpuUtil = new CPUUtil();
        String filePath = cpuUtil.generateThreadDump();
        CommonConstants.logger.log(Level.INFO, "Thread Dump Path: "+filePath);
    }
}
