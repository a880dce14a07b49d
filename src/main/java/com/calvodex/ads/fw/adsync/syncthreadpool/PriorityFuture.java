package com.calvodex.ads.fw.adsync.syncthreadpool;

import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A sync task queued with its priority, so a priority queue of a thread pool can order waiting
 * tasks: comp puts the lowest priority value first, as ComparatorUtil orders sync handlers.
 */
public class PriorityFuture<T> implements RunnableFuture<T> {

    /**
     * Runnables that are not PriorityFuture rank as Integer.MAX_VALUE, behind every prioritized
     * task. Equal priorities compare as 0, so a priority queue keeps no fixed order among them.
     */
    public static final Comparator<Runnable> comp = (first, second) -> {
        int firstPriority = first instanceof PriorityFuture ? ((PriorityFuture<?>) first).getPriority() : Integer.MAX_VALUE;
        int secondPriority = second instanceof PriorityFuture ? ((PriorityFuture<?>) second).getPriority() : Integer.MAX_VALUE;
        // Integer.compare rather than subtraction: -1 minus Integer.MAX_VALUE would overflow and
        // flip the order.
        return Integer.compare(firstPriority, secondPriority);
    };

    private final RunnableFuture<T> task;
    private final int priority;

    public PriorityFuture(RunnableFuture<T> task, int priority) {
        this.task = task;
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public void run() {
        // The wrapped task records its own result and exception; get reads them from it.
        task.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean isDone() {
        return task.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return task.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return task.get(timeout, unit);
    }
}
