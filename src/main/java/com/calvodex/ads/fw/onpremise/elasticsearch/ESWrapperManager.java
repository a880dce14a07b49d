/*
 * Runs Elasticsearch inside a service wrapper JVM. main starts it with Elasticsearch.main, logs
 * the startup time, and then adds a shutdown hook and a garbage-collection listener. The hook
 * calls shutdown, which closes Elasticsearch under a watchdog timer and then halts the JVM. The
 * listener logs heap usage when a collection runs long while the heap is nearly full, with
 * thresholds read from wrapper properties.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.bootstrap.Elasticsearch;
import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.tanukisoftware.wrapper.WrapperPropertyUtil;

/**
 * ESWrapperManager class for starting elasticsearch via wrapper Java Service (JVM) <br> 
 *
 */
public class ESWrapperManager {
    private static final String SEPARATOR = System.getProperty("line.separator");

    static {
        // Logging is configured here, before LOGGER below is created, because static initializers
        // run in the order they appear.
        LogConfigurator.configureWithoutConfig(Settings.EMPTY);
    }

    private static final Logger LOGGER = Loggers.getLogger(ESWrapperManager.class);

    public static void main(final String[] params) throws Exception {
    	long startTime = System.currentTimeMillis();
        Elasticsearch.main(params);	
        long endTime = System.currentTimeMillis();
        LOGGER.info("ES started in : {}", TimeValue.timeValueMillis(endTime-startTime));

        // The hook and detector are attached only after Elasticsearch.main returns, so an
        // exception thrown during startup leaves neither in place.
        attachShutDownHook();
        attachLowMemoryDetector();
    }

    /** ES specific method with timeout time - halting JVM abruptly(Runtime.halt() method) */
    public static void shutdown(final int status, final long maxDelayMillis) {
        try {
            // The timer halts the JVM with the given status if Elasticsearch.close has not
            // returned within maxDelayMillis.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LOGGER.info("Halting JVM as ES didn't exit in requested time:: ({}) {}", TimeValue.timeValueMillis(maxDelayMillis), SEPARATOR);
                    Runtime.getRuntime().halt(status);
                }
            }, maxDelayMillis);

            Elasticsearch.close(null);
        } catch (Throwable t) {
            LOGGER.error("Shutdown failed. Halting JVM", t);
            Runtime.getRuntime().halt(status);
        } finally {
            // halt runs whether close returns or throws, and it ends the JVM without waiting for
            // other shutdown hooks, so the timer only acts when close blocks longer than the
            // delay.
            Runtime.getRuntime().halt(status);
        }
    }

    /** Hooking shutdown method at a particular time out for ES shutdown */
    public static void attachShutDownHook() {
        // The timeout is 5000 ms when the wrapper property is absent.
        final long shutdownTimeout = WrapperPropertyUtil.getLongProperty("es.shutdown.timeout", 5000);
        LOGGER.info("Attaching shutdown hook, with timeout:: " + TimeValue.timeValueMillis(shutdownTimeout));
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override public void run() {
                shutdown(0, shutdownTimeout);
            }
        }));
    }

    /** Low memory detector for application monitoring */
    private static void attachLowMemoryDetector() {
        // Both thresholds are read as longs and widened to double, defaulting to 75 percent of the
        // maximum heap and 500 ms of collection time.
        final double threshold = WrapperPropertyUtil.getLongProperty("es.low_memory_threshold", 75);
        final double minGcDurationThreshold = WrapperPropertyUtil.getLongProperty("es.min_gc_duration_threshold", 500);
        final MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            NotificationEmitter emitter = (NotificationEmitter) gc;
            emitter.addNotificationListener(new NotificationListener() {
                @Override
                public void handleNotification(Notification n, Object o) {
                    GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData());

                    long gcDuration = info.getGcInfo().getDuration();
                    // For example, a 600 ms collection with 800 MB used of a 1000 MB maximum gives
                    // 80 percent, which is above 75 and is logged; collections of 500 ms or less
                    // are ignored.
                    if (gcDuration > minGcDurationThreshold) {
                        MemoryUsage heapUsage = mxBean.getHeapMemoryUsage();
                        long heapUsed = heapUsage.getUsed();
                        long heapMax = heapUsage.getMax();

                        double heapUsedPercentage = ((double) heapUsed / heapMax) * 100;

                        if (heapUsedPercentage > threshold) {
                            LOGGER.info("Low memory detected :: Heap -> Used: {}({}%), Max {}, Committed: {}",
                                        new ByteSizeValue(heapUsed), heapUsedPercentage, new ByteSizeValue(heapMax), new ByteSizeValue(heapUsage.getCommitted()));
                        }
                    }
                }
            }, new NotificationFilter() {
                @Override
                public boolean isNotificationEnabled(Notification notification) {
                    // Only garbage-collection notifications reach the listener, so the
                    // CompositeData conversion above receives GC payloads.
                    return "com.sun.management.gc.notification".equals(notification.getType());
                }
            }, null);
        }
    }

}
