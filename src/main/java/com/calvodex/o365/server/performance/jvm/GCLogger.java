/*
 * Logs slow or full garbage collections when the gc_logging system property is true, by
 * registering one notification listener on each garbage-collector MXBean. Each GC notification is
 * decoded into GcInfo. A collection is reported if it lasted longer than max_gc_duration
 * milliseconds (default 500) or if its collector name contains "full". The report goes to the
 * GCLogger logger and gives the collector name, the cause, and young and old pool usage before and
 * after the collection. The static initialized flag skips registration once it has succeeded.
 */
package com.calvodex.o365.server.performance.jvm;

import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DataHandler;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public class GCLogger {
    /**
     * GC reports go to this named logger, while the single line showing the startup settings goes
     * to CommonConstants.logger.
     */
    private static final Logger GC_LOGGER = Logger.getLogger("GCLogger");
    /**
     * Set only after the listeners are registered, which needs gc_logging to be true; a call made
     * with logging off leaves it false, so a later call can still register.
     */
    private static boolean initialized = false;

    /**
     * Non-heap pools, matched by exact name, that are skipped before the young/old classification.
     */
    private static final ArrayList<String> EXCLUDED_MEMORY_SPACES = new ArrayList<>(
            Arrays.asList(
                    "Metaspace",
                    "Code Cache",
                    "Compressed Class Space"
            )
    );

    /**
     * A non-numeric max_gc_duration makes Long.parseLong throw before any listener is registered;
     * the exception is caught and dropped, and initialized stays false.
     */
    public static void initializeGCLogger() {
        try {
            if (!initialized) {
                String gc_logging = System.getProperty("gc_logging");
                long maxDuration = Long.parseLong(System.getProperty("max_gc_duration", "500"));
                CommonConstants.logger.log(Level.INFO, "GCLogger:: initializeGCLogger: gc_logging: " + gc_logging + " maxDuration: " + maxDuration);
                if (Boolean.parseBoolean(gc_logging)) {
                    NotificationListener notificationListener = (notification, handback) -> {
                        GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
                        GcInfo gcInfo = info.getGcInfo();
                        // getDuration is in milliseconds. With the default of 500, a 600 ms
                        // collection is logged, while a 300 ms one is logged only if its collector
                        // name contains "full" in any letter case.
                        if (gcInfo.getDuration() > maxDuration || info.getGcName().toLowerCase().contains("full")) {
                            long youngBefore = 0;
                            long youngAfter = 0;
                            long youngCommit = 0;
                            long oldBefore = 0;
                            long oldAfter = 0;
                            long oldCommit = 0;
                            StringBuilder log = new StringBuilder();
                            log.append("GC Name: ").append(info.getGcName()).append("- Cause: ").append(info.getGcCause()).append(":: ");
                            Map<String, MemoryUsage> before = gcInfo.getMemoryUsageBeforeGc();
                            Map<String, MemoryUsage> after = gcInfo.getMemoryUsageAfterGc();
                            // Walks the after-GC pools and looks up the same name in the before-GC
                            // map; a pool that matches neither the young nor the old pattern adds
                            // nothing.
                            for (Map.Entry<String, MemoryUsage> stringMemoryUsageEntry : after.entrySet()) {
                                String name = stringMemoryUsageEntry.getKey();
                                if (!EXCLUDED_MEMORY_SPACES.contains(name)) {
                                    MemoryUsage beforeMem = before.get(name);
                                    MemoryUsage afterMem = stringMemoryUsageEntry.getValue();
                                    if (name.toLowerCase().contains("eden space") || name.toLowerCase().contains("survivor space")) {
                                        // Shifting right by 10 divides bytes by 1024, so the sums
                                        // are in KiB; for example, 3,145,728 used bytes add 3072.
                                        // Eden and survivor pools are summed together as young,
                                        // and the committed size comes from the after-GC usage.
                                        youngBefore += beforeMem.getUsed() >> 10;
                                        youngAfter += afterMem.getUsed() >> 10;
                                        youngCommit += afterMem.getCommitted() >> 10;
                                    } else if (name.toLowerCase().contains("old gen")) {
                                        oldBefore += beforeMem.getUsed() >> 10;
                                        oldAfter += afterMem.getUsed() >> 10;
                                        oldCommit += afterMem.getCommitted() >> 10;
                                    }
                                }
                            }
                            // When all six sums are zero, as when no pool name matched the
                            // patterns, the young/old section is left out and only the name and
                            // cause are logged.
                            if (youngAfter != 0 || youngBefore != 0 || youngCommit != 0 || oldBefore != 0 || oldAfter != 0 || oldCommit != 0) {
                                log.append("young: ").append(DataHandler.getUICustomizedSize(youngBefore)).append("->").append(DataHandler.getUICustomizedSize(youngAfter)).append("(committed memory: ").append(DataHandler.getUICustomizedSize(youngCommit)).append(") ");
                                log.append("old: ").append(DataHandler.getUICustomizedSize(oldBefore)).append("->").append(DataHandler.getUICustomizedSize(oldAfter)).append("(committed memory: ").append(DataHandler.getUICustomizedSize(oldCommit)).append(") ");
                            }
                            GC_LOGGER.info(log.toString());
                        }
                    };

                    for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
                        NotificationEmitter emitter = (NotificationEmitter) gcBean;
                        // The filter lets through only garbage-collection notifications. The same
                        // listener instance serves every collector and uses the maxDuration
                        // captured when it was registered.
                        emitter.addNotificationListener(notificationListener, n -> "com.sun.management.gc.notification".equals(n.getType()), null);
                    }
                    initialized = true;
                }
            }
        } catch (Exception e) {
        }
    }
}
