/*
 * A bounded FIFO queue of non-null elements that wraps a BlockingQueue and adds a lock and
 * condition pair, so consumers using get(boolean) can block until a producer signals or until
 * releaseAll wakes them all. add and put insert into the wrapped queue and then signal one waiter
 * on notEmpty. The timed and untimed get methods read the wrapped queue directly and do not use
 * that condition. The lock()/unlock() pair only toggles a flag that makes later add and put calls
 * throw; it does not stop readers.
 */
package com.calvodex.ads.fw.common.executors.queue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentQueueImpl<E> implements ConcurrentQueue<E> {

    /**
     * Every operation delegates to this queue; when it is built from an existing BlockingQueue,
     * its capacity and ordering come from that instance.
     */
    protected BlockingQueue<E> queue = null; 
    private boolean stopQueue = false;
    private final int default_maxsize = 5000;
    protected final ReentrantLock lock = new ReentrantLock();
    protected final Condition notEmpty = lock.newCondition();

    public ConcurrentQueueImpl() {
        queue = new ArrayBlockingQueue<>(default_maxsize);
    }

    public ConcurrentQueueImpl(int maxSize) {
        this(new ArrayBlockingQueue<>(maxSize));
    }

    public ConcurrentQueueImpl(BlockingQueue<E> queue) {
        this.queue = queue;
    }

    @Override
    public boolean remove(E data) throws IllegalArgumentException {
        boolean status = true;
        if (data == null) {
            throw new IllegalArgumentException("Invalid value requested");
        }
        // Returns true when the element was never present, so false means only that it was found
        // but the removal did not succeed.
        if (contains(data)) {
            status = queue.remove(data);
        }
        return status;
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public E get(long nanosec) throws InterruptedException {
        E data = this.queue.poll(nanosec, TimeUnit.NANOSECONDS);
        return data;
    }

    @Override
    public E get(boolean waitFlag) throws InterruptedException{
       this.lock.lock();
        E data = null;
        try {
            // Waits at most once: if releaseAll wakes the thread while nothing is queued, poll
            // returns null instead of waiting again, and this is how stopping processors get out
            // of this call.
            if (queue.size() == 0 && waitFlag) {
                this.notEmpty.await();
            }
            data = this.queue.poll();
        } finally {
            this.lock.unlock();
        }
        return data;
    }

    @Override
    public E get() throws InterruptedException {
        E data = queue.take();
        return data;
    }

    @Override
    public void add(E data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("Null value not allowed");
        }
        if (stopQueue) {
            throw new IllegalStateException("The Queue has been locked, please unlock before add data");
        }
        // ArrayBlockingQueue.add throws IllegalStateException when the queue is full rather than
        // waiting; put below blocks instead.
        queue.add(data);
        signal();
    }

    private void signal() {
        this.lock.lock();
        try {
            this.notEmpty.signal();
        } finally {
            this.lock.unlock();;
        }
    }

    private void signalAll() {
        this.lock.lock();
        try {
            this.notEmpty.signalAll();
        } finally {
            this.lock.unlock();;
        }
    }

    @Override
    public void put(E data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("Null value not allowed");
        }
        if (stopQueue) {
            throw new IllegalStateException("The Queue has been locked, please unlock before add data");
        }
        queue.put(data);
        signal();
    }

    @Override
    public void lock() {
        this.stopQueue = true;
    }

    @Override
    public void unlock() {
        this.stopQueue = false;
    }

    @Override
    public int getDefaultMaxSize() {
        return this.default_maxsize;
    }

    @Override
    public void releaseAll() {
        signalAll();
    }

    @Override
    public boolean contains(E data) {
        return this.queue.contains(data);
    }
}
