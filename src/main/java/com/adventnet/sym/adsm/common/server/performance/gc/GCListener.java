/*
 * Logs a summary of a garbage collection only when it took over 500 ms or the collector's name
 * contains "full". The summary gives the collector name, cause, JVM start and end times and
 * duration. It then gives the young and old generation usage before and after the collection, with
 * the committed size after it. Usage is summed across all heap pools whose names match each
 * generation.
 */
package com.adventnet.sym.adsm.common.server.performance.gc;

import com.adventnet.sym.adsm.common.server.performance.PerformanceUtil;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

class GCListener implements NotificationListener {
    /**
     * Non-heap pools, skipped so that only heap usage enters the totals.
     */
    private static final List<String> EXCLUDED_SPACE = new ArrayList<String>(Arrays.asList("Code Cache", "Compressed Class Space", "Metaspace"));
    /**
     * Compared against GcInfo.getDuration, which is in milliseconds.
     */
    private static final long MAX_GC_DURATION = 500L;

    @Override
    public void handleNotification(Notification notification, Object handback) {
        // The cast holds because GCFilter admits only GC notifications, whose user data is
        // CompositeData.
        GarbageCollectionNotificationInfo gcNotificationInfo = GarbageCollectionNotificationInfo.from((CompositeData)notification.getUserData());

        String gcName = gcNotificationInfo.getGcName();
        GcInfo gcInfo = gcNotificationInfo.getGcInfo();
        // The name is lowercased first, so "Full" also matches. A 120 ms minor collection is not
        // logged, but a 600 ms one is.
        if (gcInfo.getDuration() > MAX_GC_DURATION || gcName.toLowerCase().contains("full")) {
            String gcCause = gcNotificationInfo.getGcCause();

            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(String.format("%s (%s) :: JVM time: %s -> %s :: Time elapsed: %sms\n", 
                gcName, gcCause, gcInfo.getStartTime(), gcInfo.getEndTime(), gcInfo.getDuration()));

            Map<String, MemoryUsage> memoryUsageBeforeGcMap = gcInfo.getMemoryUsageBeforeGc();
            Map<String, MemoryUsage> memoryUsageAfterGcMap = gcInfo.getMemoryUsageAfterGc();

            // All totals start at zero, so a generation with no matching pool prints "0B".
            long youngBefore = 0;
            long youngAfter = 0;
            long youngCommit = 0;
            long oldBefore = 0;
            long oldAfter = 0;
            long oldCommit = 0;

            // Only pools in the after-GC map are visited. A pool present only in the before-GC map
            // is ignored.
            for (String spaceName : memoryUsageAfterGcMap.keySet()) {
                if (EXCLUDED_SPACE.contains(spaceName)) {
                    continue;
                }

                MemoryUsage memoryUsageBeforeGc = memoryUsageBeforeGcMap.get(spaceName);
                MemoryUsage memoryUsageAfterGc = memoryUsageAfterGcMap.get(spaceName);

                // A pool missing from either map is skipped instead of risking a
                // NullPointerException.
                if (memoryUsageBeforeGc == null || memoryUsageAfterGc == null) {
                    continue;
                }

                // Substring matching lets pools with collector-specific prefixes count as young
                // generation. The old generation is matched by the "Old Gen" or "Tenured Gen" pool
                // names used by the standard collectors.
                if (spaceName.contains("Eden Space") || spaceName.contains("Survivor Space")) {
                    youngBefore += memoryUsageBeforeGc.getUsed();
                    youngAfter += memoryUsageAfterGc.getUsed();
                    // The committed size is taken after the collection and describes the
                    // generation's current capacity.
                    youngCommit += memoryUsageAfterGc.getCommitted();
                } else if (spaceName.contains("Old Gen") || spaceName.contains("Tenured Gen")) {
                    oldBefore += memoryUsageBeforeGc.getUsed();
                    oldAfter += memoryUsageAfterGc.getUsed();
                    oldCommit += memoryUsageAfterGc.getCommitted();
                }
            }

            // Each total is formatted separately; for example, 52428800 bytes prints as "50MB".
            sBuilder.append(String.format("\tYoung Generation: %s -> %s(%s)\n",
                PerformanceUtil.getFormattedMemoryUnit(youngBefore),
                PerformanceUtil.getFormattedMemoryUnit(youngAfter),
                PerformanceUtil.getFormattedMemoryUnit(youngCommit)));
            sBuilder.append(String.format("\tOld Generation: %s -> %s(%s)",
                PerformanceUtil.getFormattedMemoryUnit(oldBefore),
                PerformanceUtil.getFormattedMemoryUnit(oldAfter),
                PerformanceUtil.getFormattedMemoryUnit(oldCommit)));

            PerformanceUtil.PERF_LOGGER.info(sBuilder.toString());
        }
    }
}
