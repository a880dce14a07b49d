/*
 * Runs one QueueProcessor instance on a fixed-size thread pool, submitting that same instance
 * again for each addProcessor call, so its threads share one queue and one completion state. Every
 * worker thread is renamed to the given name before each task. Shutting down first waits on the
 * processor's own waitForCompletion and only then shuts the pool down. forceShutdown stops the
 * processor before waiting so the wait can end.
 */
package com.calvodex.ads.fw.common.executors.processor;

import com.calvodex.ads.fw.executors.processor.ProcessorPoolExecutor;
import com.calvodex.ads.fw.executors.processor.QueueProcessor;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorPoolExecutorImpl<E> implements ProcessorPoolExecutor {

    private final AtomicLong max_proceesors = new AtomicLong(0);
    private final ThreadPoolExecutor threadPoolExecutor;
    private final QueueProcessor<E> processor;
    private static final Logger LOGGER = Logger.getLogger(ProcessorPoolExecutorImpl.class.getName());
    
    
    public ProcessorPoolExecutorImpl(QueueProcessor<E> processor, int maxProcessors) throws IllegalArgumentException {
        this(processor, processor.getClass().getName(), maxProcessors);
    }

    public ProcessorPoolExecutorImpl(QueueProcessor<E> processor, String threadName, final int maxProcessors) throws IllegalArgumentException {
        this.max_proceesors.set(maxProcessors);
        this.processor = Objects.requireNonNull(processor);
        // Core and maximum size both equal maxProcessors and the work queue is unbounded, so extra
        // submissions are queued rather than rejected.
        threadPoolExecutor = new ThreadPoolExecutor(maxProcessors, maxProcessors, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>()) {

            @Override
            protected void beforeExecute(Thread thread, Runnable runnable) {
                thread.setName(threadName);
                super.beforeExecute(thread, runnable);
            }

        };
    }

    @Override
    public void addProcessor() throws IllegalAccessException {
        LOGGER.log(Level.INFO, "addProcessor called from TempFileWriter currentProcessor : {0}",  threadPoolExecutor.getActiveCount());
        // Counts only threads currently running a task. With a limit of 4 and 4 active, the call
        // throws instead of queueing a fifth run.
        if (threadPoolExecutor.getActiveCount() < max_proceesors.get()) {
            this.threadPoolExecutor.execute(this.processor);
        } else {
            throw new IllegalAccessException("Unable to allocate resource, " + this.toString());
        }
    }

    @Override
    public long getCurrentProcessors() {
        return this.threadPoolExecutor.getActiveCount();
    }

    @Override
    public void shutdown() throws InterruptedException {
        // Unless stop or stopIfQueueIsEmpty was called on the processor beforehand, this waits
        // until its threads end on their own.
        this.waitForCompletion();
        this.threadPoolExecutor.shutdown();
    }

    @Override
    public void forceShutdown() throws InterruptedException {
        this.processor.stop();
        this.waitForCompletion();
        this.threadPoolExecutor.shutdown();
    }

    @Override
    public void waitForCompletion() throws InterruptedException {
        long time = System.currentTimeMillis();

        LOGGER.log(Level.INFO, "In WaitBlock of ProcessorPoolExecutor at time : {0}", System.currentTimeMillis());
        processor.waitForCompletion();
        LOGGER.log(Level.INFO, "Releasing from WaitBlock of ProcessorPoolExecutor at time : {0}", System.currentTimeMillis());

        LOGGER.log(Level.INFO, "Wait Time in ProcessorPoolExecutor : {0}", System.currentTimeMillis() - time);
    }

    @Override
    public long getMaxProcessors() {
        return this.max_proceesors.get();
    }

    @Override
    public void setMaxProcessors(long maxProcessor) {
        // Zero and negative values are ignored. Only the limit checked by addProcessor changes;
        // the pool's thread count set in the constructor stays the same, so runs beyond it wait in
        // the pool's queue.
        if (maxProcessor > 0) {
            this.max_proceesors.set(maxProcessor);
        }
    }

    @Override
    public String toString() {
        JSONObject jon = new JSONObject();
        try {
            jon.put("CURRENT_PROCESSOR", this.threadPoolExecutor.getActiveCount());
            jon.put("MAX_PROCESSOR", this.max_proceesors.get());
        } catch (JSONException e) {
            LOGGER.info("Error while inserting into JSONObject");
        }

        return jon.toString();
    }

}
