/*
 * Runnable that carries a Priority for ordering; its run does nothing, so a subclass must override
 * run for a task to do work.
 */
package com.calvodex.ads.fw.common.executors.processor.queue.priority;

public class PriorityQueueFieldRunnable extends PriorityQueueComparator
        implements Runnable {

    public PriorityQueueFieldRunnable() {}

    public PriorityQueueFieldRunnable(Priority priority) {
        super(priority);
    }

    @Override
    public void run() {
        // Nothing to add
    }
}
