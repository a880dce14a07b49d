/*
 * A processor meant to run one instance on several threads at once, blocking idle threads on the
 * queue's notEmpty condition instead of polling. A per-instance counter tracks how many threads
 * are inside run. The last thread to leave marks the instance complete and wakes every caller of
 * waitForCompletion. stop and stopIfQueueIsEmpty set their flags and then call releaseAll, so
 * blocked threads return null and re-check processStatus.
 */
package com.calvodex.ads.fw.common.executors.processor;

import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ConcurrentQueueProcessor<E> extends CommonQueueProcessor<E> {

    private static final Logger LOGGER = Logger.getLogger(ConcurrentQueueProcessor.class.getName());

    protected final ReentrantLock lock = new ReentrantLock(true);

    protected final Condition isExited = lock.newCondition();

    protected AtomicInteger threadsPerObject = new AtomicInteger();

    public ConcurrentQueueProcessor(ConcurrentQueue<E> queue) throws IllegalArgumentException {
        super(queue);
    }

    @Override
    protected E getData() throws InterruptedException {
        // Blocks until data arrives only while drain-and-stop has not been requested; after that,
        // an empty queue yields null at once so the loop can end.
        return queue.get(!stopQueueIfempty.get());
    }

    @Override
    public void stop() {
        this.lock.lock();
        try {
            LOGGER.info("Stop processor hook called in ConcurrentQueueProcessor");
            super.stop();
            this.queue.releaseAll();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void stopIfQueueIsEmpty() {
        this.lock.lock();
        try {
            LOGGER.log(Level.INFO, "stopIfQueueIsEmpty hook called in ConcurrentQueueProcessor , current queue size : {0}", queue.size());
            super.stopIfQueueIsEmpty();
            this.queue.releaseAll();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void preInvoke() {
        this.lock.lock();
        try {
            LOGGER.log(Level.INFO, "Total Processors running for current Object,at start : {0}", threadsPerObject.incrementAndGet());
            super.preInvoke();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void postInvoke() {
        this.lock.lock();
        try {
            LOGGER.log(Level.INFO, "Total Processors running for current Object ,at end : {0}", threadsPerObject.decrementAndGet());
            super.postInvoke();
            // Overrides the true set by the base postInvoke. With two threads, the first exit
            // leaves the count at 1 and sends no signal; the second brings it to 0 and signals.
            super.isCompleted = this.threadsPerObject.get() == 0;
            if (super.isCompleted) {
                LOGGER.info("going to process SignalAll");
                this.isExited.signalAll();
                LOGGER.info("SignalAll sent");
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void waitForCompletion() throws InterruptedException {
        this.lock.lock();
        try {
            // Checked under the same lock that postInvoke holds when it signals, so a completion
            // cannot slip in between this check and the await.
            if (!isCompleted) {
                LOGGER.info("Processor is queued in wait block");
                this.isExited.await();
                LOGGER.info("Processor is dequeued from wait block");
            } else {
                LOGGER.info("Processor already completed its itearations");
            }
        } finally {
            this.lock.unlock();
        }
    }

}
