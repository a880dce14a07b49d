/*
 * A base worker loop that repeatedly takes elements from a ConcurrentQueue and hands each non-null
 * one to the subclass's process method. It runs until the stop flag is set, or until the queue is
 * empty after stopIfQueueIsEmpty was called. preInvoke and postInvoke bracket the loop, raising
 * and lowering a thread count shared by every processor in the JVM and marking this instance
 * complete at the end.
 */
package com.calvodex.ads.fw.common.executors.processor;

import com.calvodex.ads.fw.common.executors.queue.ConcurrentQueue;
import com.calvodex.ads.fw.executors.processor.QueueProcessor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CommonQueueProcessor<E> implements QueueProcessor<E> {

    /**
     * Passed to queue.get(long), which reads it as nanoseconds, so each poll waits at most 1
     * microsecond before the loop re-checks processStatus.
     */
    private final long defaultDelay = 1000L;
    protected final static AtomicInteger TOTAL_RUNNING_THREADS = new AtomicInteger();
    protected ConcurrentQueue<E> queue = null;
    protected volatile boolean isCompleted = false;
    protected AtomicBoolean stop = new AtomicBoolean(false);
    protected AtomicBoolean stopQueueIfempty = new AtomicBoolean(false);
    protected boolean stopIfIntruppted = false;
    private static final Logger LOGGER = Logger.getLogger(CommonQueueProcessor.class.getName());
    

    public CommonQueueProcessor(ConcurrentQueue<E> queue) throws IllegalArgumentException {
        if (queue == null) {
            throw new IllegalArgumentException("Queue Instance cannot be null");
        }
        this.queue = queue;
    }

    protected E getData() throws InterruptedException {
        return queue.get(defaultDelay);
    }

    @Override
    public void run() {
        preInvoke();
        // Exceptions from process are logged and the loop moves on to the next element. An
        // interrupt ends the loop only when stopIfIntruppted is true; otherwise polling resumes.
        while (processStatus()) {
            try {
                E data = this.getData();
                if (data != null) {
                    this.process(data);
                }
            } catch (InterruptedException exp) {
                LOGGER.fine("Processor interrupted");
                if (stopIfIntruppted) {
                    LOGGER.info("Dispatcher is trying to stop processor");
                    break;
                }
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception received from process data, details", exp);
            }
        }
        this.postInvoke();
    }

    @Override
    public boolean processStatus() {
        if (stop.get()) {
            return false;
        }
        // The queue is drained first: with 3 elements left this keeps returning true until size
        // reaches 0.
        if (stopQueueIfempty.get() && queue.size() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void preInvoke() {
        LOGGER.log(Level.INFO, "Total Processors running ,at new start: {0}", TOTAL_RUNNING_THREADS.incrementAndGet());
    }

    @Override
    public int getCurrentRunningThreads() {
        return TOTAL_RUNNING_THREADS.get();
    }

    @Override
    public void postInvoke() {
        LOGGER.log(Level.INFO, "Total Processors running ,at end : {0}", TOTAL_RUNNING_THREADS.decrementAndGet());
        this.isCompleted = true;
    }

    @Override
    public abstract void process(E data) throws Exception;

    @Override
    public Thread start() {
        Thread thred = new Thread(this);
        thred.start();
        return thred;
    }

    @Override
    public void waitForCompletion() throws InterruptedException {
    }

    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

    @Override
    public void stop() {
        stop.set(true);
    }

    @Override
    public void stopIfQueueIsEmpty() {
        stopQueueIfempty.set(true);
    }
}
