package com.calvodex.ads.fw.common.executors.processor.queue;

/**
 *
 * Common interface for both queued implementation
 * ({@link CommonQueueImpl})
 *
 * @see CommonQueueImpl
 *
 */

public interface CommonQueue<E>{

    /**
     * Add data to the queue. throws exception if data not able to add
     * @param data | queue object
     *
     * @throws Exception
     */

    public void add(E data) throws Exception;

    /**
     * Wait until data able to put to Queue then after put data
     * @param data
     *
     * @throws Exception
     */

    public void put(E data) throws Exception;

}
