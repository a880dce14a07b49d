package com.calvodex.ads.fw.common.executors.processor.queue;

/**
 * Queue contract with locking against new entries, removal, and three ways to take the head:
 * timed, signalled and blocking.
 */
public interface ConcurrentQueue<E> extends CommonQueue<E>{

    /**
     * Lock the Queue, No entries will be added into the queue once its locked.
     *
     * Use unlock method to unlock the lock.
     */
    public void lock();
    /**
     * If any lock added to the Queue. It will be removed if you call this unlock method 
     */
    public void unlock();
    /**
     * Size of the Task in Queue.
     *
     * @return the size of the queue
     *
     */

    public int size();
    /**
     * remove method use to delete the task from queue.
     *
     * @param data
     *
     * @throws IllegalArgumentException
     *
     * @return boolean
     */
    public boolean remove(E data) throws IllegalArgumentException;
    /**
     * Retrieve the default size for the queue
     *
     * @return
     *
     */
    public int getDefaultMaxSize();

    /**
     * Release all threads which are suspended due to the waiting for elements of queue.
     */

    public void releaseAll();


    /**
     * Waits up to nanosec nanoseconds and returns null if nothing arrived.
     */
    public E get(long nanosec) throws InterruptedException;

    /**
     * With waitFlag false this never blocks and may return null.
     */
    public E get(boolean waitFlag) throws InterruptedException;

    public E get() throws InterruptedException;
    
    /**
     * check whether the queue contains the requested data or not.
     * @param data
     * 
     * @return boolean value
     *
     */
     public boolean contains(E data);
}
