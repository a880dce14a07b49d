/*
 * Adds the single GC listener, paired with the GC filter, to every garbage collector MX bean. The
 * initialized flag stops repeat calls from adding the listener twice.
 */
package com.adventnet.sym.adsm.common.server.performance.gc;

import com.adventnet.sym.adsm.common.server.performance.PerformanceUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

public class GCLoggerUtil {
    private static boolean initialized = Boolean.FALSE;
    private static final NotificationListener LISTENER = new GCListener();
    private static final NotificationFilter FILTER = new GCFilter();

    public static void initialize() {
        try {
            if (!initialized) {
                PerformanceUtil.PERF_LOGGER.info("Initializing the GC listener...");

                for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
                    // The cast relies on the platform GC beans being notification emitters. A
                    // ClassCastException would land in the catch below.
                    NotificationEmitter emitter = (NotificationEmitter)gcBean;
                    // No handback object is needed, because the listener ignores it.
                    emitter.addNotificationListener(LISTENER, FILTER, null);
                }

                // The flag is set only after every bean has the listener. If registration fails
                // partway, the earlier beans keep theirs, and a later call adds it to them again.
                initialized = Boolean.TRUE;
                PerformanceUtil.PERF_LOGGER.info("GC listener initialized successfully!");
            }
        } catch (Exception exp) {
            PerformanceUtil.PERF_LOGGER.info("Unexpected error occurred while initializing the GC listener");
            exp.printStackTrace();
        }
    }
}
