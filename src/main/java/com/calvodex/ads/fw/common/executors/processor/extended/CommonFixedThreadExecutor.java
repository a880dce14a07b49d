package com.calvodex.ads.fw.common.executors.processor.extended;

import com.calvodex.ads.fw.common.executors.processor.queue.priority.Priority;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.PriorityQueueComparator;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.PriorityQueueFieldRunnable;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool for short background jobs of the framework: a fixed number of daemon threads
 * (one per processor, at least two) taking waiting jobs by priority (HIGH first); jobs that carry
 * no priority run at DEFAULT priority.
 */
public class CommonFixedThreadExecutor extends ThreadPoolExecutor {

    /**
     * volatile so that the double-checked lock in getInstance never hands out a partly built pool.
     */
    private static volatile CommonFixedThreadExecutor instance;

    private CommonFixedThreadExecutor(int threads) {
        // Core and maximum sizes are equal and core threads are not allowed to time out, so the
        // pool never grows or shrinks; the priority queue is unbounded, so jobs are never refused
        // for lack of room.
        super(threads, threads, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "CommonFixedThreadExecutor-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM running at shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static CommonFixedThreadExecutor getInstance() {
        if (instance == null) {
            synchronized (CommonFixedThreadExecutor.class) {
                if (instance == null) {
                    // At least two threads, even on a single-processor machine.
                    instance = new CommonFixedThreadExecutor(Math.max(2, Runtime.getRuntime().availableProcessors()));
                }
            }
        }
        return instance;
    }

    @Override
    public void execute(Runnable command) {
        // A job that is not a PriorityQueueComparator is wrapped at DEFAULT priority so the queue
        // can order it; jobs given through submit arrive as a FutureTask and so run at DEFAULT.
        if (command instanceof PriorityQueueComparator) {
            super.execute(command);
        } else {
            super.execute(new PriorityQueueFieldRunnable(Priority.DEFAULT) {
                @Override
                public void run() {
                    command.run();
                }
            });
        }
    }
}
