/*
 * Runs as a periodic job over each space id it receives, asking the discovery controller to stop
 * discovery history entries that have run past a fixed limit. The space id is set on the current
 * thread before each controller call, and errors are logged per space.
 */
package com.calvodex.wsmfw.apf.periodic_execution;

import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.discovery.api.APFDiscoveryController;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFDiscErrorHandler implements APFPeriodicExecutionJob {

    private static final Logger LOGGER = Logger.getLogger(APFDiscErrorHandler.class.getName());
    /**
     * 3600 seconds times 6 gives 21600 seconds, which is passed to the controller as the limit.
     */
    private static final int DISC_FAILING_TIME_THRESHOLD_IN_SECONDS = 3600 * 6; // 6 hours

    @Override
    public void run(List<String> zaaIds) {
        LOGGER.info("Starting checking for discProcesses that are running for more than the threshold time");
        // Each space has its own try, so a failure in one space does not skip the remaining spaces
        // for this run.
        for(String zaaId : zaaIds) {
            try {
                ADSSaSThreadLocal.setCurrentZaaid(zaaId);
                APFDiscoveryController.stopDiscHistoryExceedingThresholdTime(zaaId, DISC_FAILING_TIME_THRESHOLD_IN_SECONDS);
            }catch (Throwable throwable) {
                LOGGER.log(Level.SEVERE, "Exception while stopping syncHistory running for more than threshold limit for zaaId " + zaaId, throwable);
            }
        }
        LOGGER.info("Completing checking for discProcesses that are running for more than the threshold time");
    }
}
