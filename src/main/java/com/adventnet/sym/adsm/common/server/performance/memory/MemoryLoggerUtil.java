package com.adventnet.sym.adsm.common.server.performance.memory;

import com.adventnet.sym.adsm.common.server.performance.PerformanceUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * To log the memory details when the tenured space of the JVM goes beyond the threshold.
 */
public class MemoryLoggerUtil {
    /**
     * Set only after the listener is registered, so a failed initialize() can be retried on a
     * later call.
     */
    private static boolean initialized = Boolean.FALSE;
    /**
     * Volatile so the double-checked lookup below never hands out a half-published reference.
     */
    private static volatile MemoryPoolMXBean MEMORY_POOL_BEAN;
    private static final NotificationListener LISTENER = new MemoryNotificationListener();
    private static final NotificationFilter FILTER     = new MemoryThresholdExceedFilter();

    /**
     * This class should not be instantiated.
     *
     * @see MemoryLoggerUtil#initialize()
     */
    private MemoryLoggerUtil() {
        // Don't let anyone instantiate this class
    }

    /**
     * Returns the MemoryPoolMXBean object for the Tenured Space.
     *
     * @return MemoryPoolMXBean object for Tenured space.
     * @throws RuntimeException if the tenured space of the JVM is not found.
     */
    protected static MemoryPoolMXBean getTenuredGenPool() throws RuntimeException {
        // Lazy lookup under the class lock, checked twice so the pool list is scanned at most
        // once.
        if (MEMORY_POOL_BEAN == null) {
            synchronized (MemoryLoggerUtil.class) {
                if (MEMORY_POOL_BEAN == null) {
                    // There is no break, so the last HEAP pool that supports a usage threshold is
                    // kept.
                    for (MemoryPoolMXBean memoryPoolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
                        if (memoryPoolMXBean.getType().equals(MemoryType.HEAP) && memoryPoolMXBean.isUsageThresholdSupported()) {
                            MEMORY_POOL_BEAN = memoryPoolMXBean;
                        }
                    }
                }
            }
        }

        // Reached when no heap pool supports a usage threshold; callers get a RuntimeException
        // rather than null.
        if (MEMORY_POOL_BEAN == null) {
            throw new RuntimeException("Could not find the Tenured space!");
        }

        return MEMORY_POOL_BEAN;
    }

    /**
     * Initialize the listener by registering a {@link MemoryNotificationListener} to the
     * {@link MemoryMXBean} object.
     */
    public static void initialize() {
        try {
            // A second call after success does nothing, so the listener is never added twice.
            if (!initialized) {
                PerformanceUtil.PERF_LOGGER.info("Initializing the Memory listener...");

                // The threshold is set before the listener is added; if no pool is found, the
                // exception skips registration.
                setThresholdForTenuredSpace();

                final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
                // The platform MemoryMXBean is a NotificationEmitter, so this cast holds on
                // standard JVMs.
                final NotificationEmitter emitter = (NotificationEmitter) memoryBean;
                emitter.addNotificationListener(LISTENER, FILTER, null);

                initialized = Boolean.TRUE;

                PerformanceUtil.PERF_LOGGER.info("Memory listener initialized successfully!");
            }
        } catch (Exception e) {
            PerformanceUtil.PERF_LOGGER.info("Unexpected error occurred while initializing the Memory listener");
            e.printStackTrace();
        }
    }

    protected static void setThresholdForTenuredSpace() {
        // The default notification point is 90% of the pool's max.
        final double defaultThresholdPercent = 0.9;
        setThresholdForTenuredSpace(defaultThresholdPercent);
    }

    protected static void setThresholdForTenuredSpace(final double percent) {
        // Both bounds are exclusive; an out-of-range value only prints a trace and leaves the
        // current threshold as it is.
        if (percent <= 0 || percent >= 1) {
           new IllegalArgumentException(String.format("Threshold percent: %s for the tenured space is not in range", percent)).printStackTrace();
        } else {
            final MemoryPoolMXBean tenuredGenPool = getTenuredGenPool();
            final long maxMemory  = tenuredGenPool.getUsage().getMax();
            // Example: a max of 1000 MB at 0.9 gives a threshold of 900 MB, truncated to whole
            // bytes.
            final long thresholdMemory = (long) (maxMemory * percent);

            tenuredGenPool.setUsageThreshold(thresholdMemory);
        }
    }
}
