package com.calvodex.o365.server.performance.memory;

import com.calvodex.o365.server.common.CommonConstants;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.management.NotificationEmitter;

/** Subscription of MemoryPoolMXBean usage threshold to monitor low memory */
public class M365MemoryWarning {

    /**
     * The first heap pool that supports a usage threshold. If none exists, class initialization
     * fails with the AssertionError below.
     */
    private static final MemoryPoolMXBean TEPOOL = findTenuredGenPool();

    /**
     * A percentage from 0 to 100, default 80.
     */
    private static final String THRESHOLD_MEMORY_PERCENTAGE = System.getProperty("M365Threshold", "80");
    private final List<M365MemoryListener> listeners = new ArrayList<M365MemoryListener>();
    double thresholdmemory = 0.8;

    public M365MemoryWarning() {
        try {
            // "80" becomes 0.8. A value outside (0, 100] makes setPercentageUsageThreshold throw;
            // the catch below logs it and no listener is registered.
            thresholdmemory = (Double.parseDouble(THRESHOLD_MEMORY_PERCENTAGE))/100;
            MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
            setPercentageUsageThreshold(thresholdmemory);
            NotificationEmitter emitter = (NotificationEmitter) mbean;
            // The MemoryMXBean emits threshold notifications for every pool, so only the
            // exceeded-threshold type is handled.
            emitter.addNotificationListener((n, hb) -> {
                if (n.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
                    // Read when the notification is handled, so the values can differ from those
                    // at the moment of crossing.
                    long maxMemory = TEPOOL.getUsage().getMax();
                    long usedMemory = TEPOOL.getUsage().getUsed();
                    // Each crossing raises the threshold by 0.05, so the next warning comes at a
                    // higher level. The raise happens only while it is at or below 0.90, so it
                    // never passes 0.95 and stays within the range check.
                    if (thresholdmemory <= 0.90) {
                        thresholdmemory += 0.05;
                        setPercentageUsageThreshold(thresholdmemory);
                    }
                    // The list is read on every notification, so listeners added after
                    // construction are also called.
                    for (M365MemoryListener listener : listeners) {
                        listener.memoryUsageLow(usedMemory, maxMemory);
                    }
                }
            }, null, null);
        } catch(Exception e) {
            CommonConstants.logger.log(Level.INFO, "Exception: Constructor in M365MemoryWarning: ", e);
        }
    }

    /**
     * Sets the percentage of tenured-space usage threshold to trigger notifications.
     *
     * @param percentage The percentage of the tenured space that must be used after
     *                   an garbage-collection event to trigger a notification.
     */
    public static void setPercentageUsageThreshold(double percentage) {
        // Takes a fraction in (0, 1], not a percentage.
        if (percentage <= 0.0 || percentage > 1.0) {
            throw new IllegalArgumentException("Percentage not in range");
        }
        long maxMemory = TEPOOL.getUsage().getMax();
        // Truncated to whole bytes, e.g. 1024 MB max × 0.8 gives 819 MB.
        long warningThreshold = (long) (maxMemory * percentage);
        CommonConstants.logger.log(Level.INFO, "UsageThreshold --> "
                + "Maximum memory= "+(maxMemory/(1024*1024))+"MB"+" warningThreshold Memory= "+(warningThreshold/(1024*1024))+"MB"
                + " Threshold Percentage="+percentage*100+"%");
        TEPOOL.setUsageThreshold(warningThreshold);
    }

    /**
     * Tenured Space Pool can be determined by it being of type HEAP and by it being
     * possible to set the usage threshold.
     */
    private static MemoryPoolMXBean findTenuredGenPool() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP
                    && pool.isUsageThresholdSupported()) {
                return pool;
            }
        }
        // Thrown during static initialization, so the class becomes unusable.
        throw new AssertionError("Could not find tenured space");
    }

    /**
     * Adds a listener to be notified of low memory threat.
     *
     * @param listener the listener to add
     * @return <tt>true</tt> if successfully added, <tt>false</tt> otherwise
     */
    public boolean addListener(M365MemoryListener listener) {
        return listeners.add(listener);
    }

    /**
     * Removes a low memory listener.
     *
     * @param listener the listener to remove
     * @return <tt>true</tt> if listener was found and removed, <tt>false</tt> otherwise
     */
    public boolean removeListener(M365MemoryListener listener) {
        return listeners.remove(listener);
    }

}
