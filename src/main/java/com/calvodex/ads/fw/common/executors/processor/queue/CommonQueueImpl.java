package com.calvodex.ads.fw.common.executors.processor.queue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * Implementation of {@link CommonQueue}
 *
 */
public class CommonQueueImpl<E>  implements ConcurrentQueue<E>{

    /**
     * The backing queue stores elements and does its own blocking; the lock and notEmpty below are
     * used only by get(boolean), signal and releaseAll.
     */
    protected BlockingQueue<E> queue = null;

    private boolean stopQueue = false;

    /**
     * Capacity used by the no-argument constructor; getDefaultMaxSize returns 1000 even when
     * another capacity was given.
     */
    private final int default_maxsize = 1000;

    protected final ReentrantLock lock = new ReentrantLock();

    protected final Condition notEmpty = lock.newCondition();

    public CommonQueueImpl() {
        queue = new ArrayBlockingQueue<E>(default_maxsize);
    }

    /**
     * ArrayBlockingQueue refuses a maxSize below 1 with IllegalArgumentException.
     */
    public CommonQueueImpl(int maxSize) {
        this(new ArrayBlockingQueue<E>(maxSize));
    }

    /**
     * The given queue is kept by reference, so its capacity and ordering decide how add, put and
     * the get methods behave.
     */
    public CommonQueueImpl(BlockingQueue<E> queue) {
        this.queue = queue;
    }
    /**
     * This method remove object from queue
     *
     * @param data | object wanted to remove from queue
     *
     * @throws IllegalArgumentException
     *
     * @return <code>true</code> if queue object <code>removed</code> else <code>false</code>
     */
    @Override
    public boolean remove(E data) throws IllegalArgumentException {
        boolean status = false;
        if (data == null) {
            throw new IllegalArgumentException(
                    "Invalid value requested");
        }
        // An element that is not present gives false; null never reaches this check.
        if (contains(data)) {
            status = queue.remove(data);
        }
        return status;
    }
    /**
     * This method used to get the size of the queue
     *
     * @return int | number of queue items existing ins queue
     */
    @Override
    public int size() {
        return queue.size();
    }

    /**
     * Retrieves and removes the head of this queue, waiting up to the
     * specified wait time if necessary for an element to become available.
     *
     * @return the head of this queue, or <tt>null</tt> if the
     *         specified waiting time elapses before an element is available.
     * @throws InterruptedException if interrupted while waiting
     */
    public E get(long nanosec) throws InterruptedException {
        // A zero or negative nanosec returns at once, with null when the queue is empty.
        E data = queue.poll(nanosec, TimeUnit.NANOSECONDS);
        return data;
    }

    /**
     * Retrieves and removes the head of this queue. If the queue is empty and
     * waitFlag is set, waits until signalled.
     *
     * @return the head of this queue, or <tt>null</tt> if the
     *         queue is still empty.
     * @throws InterruptedException if interrupted while waiting
     */
    public E get(boolean waitFlag) throws InterruptedException {
        lock.lock();

        E data = null;
        try {

            // Waits at most once; a signal from add, put or releaseAll ends the wait whether or
            // not an element is still there.
            if (queue.size() == 0 && waitFlag) {
                notEmpty.await();
            }
            // Never blocks; null comes back on an empty queue, for example after releaseAll.
            data = queue.poll();
        } finally {
            lock.unlock();
        }
        return data;
    }

    /**
     * get the queue object from Queue if queue has not object wait until add queue object
     *
     * @throws InterruptedException
     *
     * @return queue object
     */
    @Override
    public E get() throws InterruptedException {
        // Waits inside the backing queue, not on notEmpty, so releaseAll does not wake this call.
        E data = queue.take();
        return data;
    }

    /**
     * Add data to the queue. throws exception if data not able to add
     * @param data | queue object
     *
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     *
     */
    @Override
    public void add(E data) throws Exception {
        // The null check comes first, so null is refused even while the queue is locked.
        if (data == null) {
            throw new IllegalArgumentException("Null value not allowed");
        } else if (stopQueue){
            throw new IllegalStateException("The Queue has been locked, please unlock before add data");
        }

        // Throws IllegalStateException when the backing queue is full; no signal is sent then.
        queue.add(data);
        // Signalling after the insert lets a thread woken in get(boolean) find the element.
        signal();
    }

    /**
     * After add data from queue Singal to the queue to process the queue added object
     *
     */
    private void signal() {
        // Condition.signal needs the lock held, otherwise IllegalMonitorStateException is thrown.
        lock.lock();
        try {
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * If more the one thread waiting at state notEmpty. These all thread undo current state (notEmpty).
     *
     */
    private void signalAll() {
        lock.lock();
        try {
            notEmpty.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds the specified element to this queue, waiting if necessary for
     * space to become available.
     *
     * @param data
     *            the element to add
     *
     * @throws Exception
     */
    @Override
    public void put(E data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("Null value not allowed");
        } else if (stopQueue) {
            throw new IllegalStateException("The Queue has been locked, please unlock before add data");
        }
        // Blocks while the queue is full; on InterruptedException nothing is added or signalled.
        queue.put(data);
        signal();
    }

    // Lock, unlock Methods

    /**
     * To lock the Queue, No entries will be added to the queue once its
     * been locked.
     *
     */

    @Override
    public void lock() {
        // Only add and put read this flag; gets and remove keep working while locked.
        stopQueue = true;
    }

    /**
     *
     * To unlock the Queue, entries can be added to the queue again.
     *
     */
    @Override
    public void unlock() {
        stopQueue = false;
    }

    /**
     * return the default value of the queue
     *
     * @return int
     */

    @Override
    public int getDefaultMaxSize() {
        return default_maxsize;
    }

    /**
     * Release all threads which are suspended due to the waiting for elements of queue.
     */
    @Override
    public void releaseAll() {
        signalAll();
    }

    /**
     * Check if the queue contains the requested object or not.
     *
     * @param data
     *
     * @return boolean
     */

    @Override
    public boolean contains(E data) {
        return queue.contains(data);
    }


}
