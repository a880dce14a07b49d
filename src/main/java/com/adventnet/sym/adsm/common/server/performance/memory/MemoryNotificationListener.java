package com.adventnet.sym.adsm.common.server.performance.memory;

import com.adventnet.sym.adsm.common.server.performance.PerformanceUtil;
import com.adventnet.sym.adsm.common.server.performance.cpu.CPUUtil;

import java.lang.management.MemoryUsage;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Listener to memory notifications.
 * <p/>
 * <br> This listener logs the tenured space details and generates a thread dump when the
 * memory utilization of the application hits the threshold set for the tenured space.
 */
class MemoryNotificationListener implements NotificationListener {
    /**
     * Logs the tenured space details to the performance logger and generates a thread dump.
     */
    @Override
    public void handleNotification(Notification notification, Object handback) {
        // The pool is logged first so its figures are taken before the thread dump adds its own
        // work.
        logLowTenuredSpace();
        CPUUtil.generateThreadDump();
    }

    private void logLowTenuredSpace() {
        final MemoryUsage tenuredGenPoolUsage  = MemoryLoggerUtil.getTenuredGenPool().getUsage();
        final long        usedMemory           = tenuredGenPoolUsage.getUsed();
        final long        maxMemory            = tenuredGenPoolUsage.getMax();
        final String      usedMem              = PerformanceUtil.getFormattedMemoryUnit(usedMemory);
        final String      maxMem               = PerformanceUtil.getFormattedMemoryUnit(maxMemory);
        // Example: 900 of 1000 bytes used gives 90.00%. A max of -1 (undefined) would give a
        // negative figure.
        final double      percentUsed          = (((double)usedMemory / maxMemory) * 100);
        final String      info                 = String.format("!!Low Tenured space:: Used memory: %s; Maximum memory: %s; Percentage used: %.2f%%", usedMem, maxMem, percentUsed);
        PerformanceUtil.PERF_LOGGER.info(info);
    }
}
