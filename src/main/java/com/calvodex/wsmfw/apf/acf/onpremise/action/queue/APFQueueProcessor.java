/*
 * Process-wide holder of two counters, one for the action queue and one for the retry queue, which
 * workers raise, lower, reset and compare with zero. Every method that changes or reads a counter
 * is synchronized on the single instance. Negative counts are clamped to zero only when an
 * emptiness check runs.
 */
package com.calvodex.wsmfw.apf.acf.onpremise.action.queue;

public class APFQueueProcessor {

    private Long queueCount = 0L;
    private Long retryQueueCount = 0L;
    private Long queueEmpty = 0L;
    private static volatile APFQueueProcessor instance = null;

    public static APFQueueProcessor getInstance() {
        if (instance == null) {
            instance = new APFQueueProcessor();
        }
        return instance;
    }

    private void setQueueCount(boolean isRetry, Long queueCount) {
        if (isRetry) {
            this.retryQueueCount = queueCount;
        } else {
            this.queueCount = queueCount;
        }
    }

    public synchronized void decreseQueue() {
        // The decremented value is assigned to the field and then passed to setQueueCount, which
        // stores it again. Nothing stops it from going below zero.
        setQueueCount(false, queueCount = queueCount - 1);
    }

    public synchronized void decreaseRetryQueue() {
        setQueueCount(true, retryQueueCount = retryQueueCount - 1);
    }

    public synchronized void increaseQueue() {
        setQueueCount(false, queueCount = queueCount + 1);
    }

    public synchronized void increaseRetryQueue() {
        setQueueCount(true, retryQueueCount = retryQueueCount + 1);
    }

    /**
     * A negative count is clamped first, so a count of -2 reports empty. The equals call compares
     * the Long values with queueEmpty, which is 0.
     */
    public synchronized boolean isQueueEmpty() {
        setToNormalState(false);
        return queueCount.equals(queueEmpty);
    }

    public synchronized boolean isRetryQueueEmpty() {
        setToNormalState(true);
        return retryQueueCount.equals(queueEmpty);
    }

    public synchronized void setToDefault(boolean isRetry) {
        setQueueCount(isRetry, queueEmpty);
    }

    /**
     * With isRetry true and a retry count of -1, the retry count becomes 0. With isRetry true and
     * a non-negative retry count, the else branch still runs and can reset a negative main queue
     * count.
     */
    public synchronized void setToNormalState(boolean isRetry) {
        if (isRetry && retryQueueCount < 0) {
            setToDefault(isRetry);
        } else if (queueCount < 0) {
            setToDefault(false);
        }
    }

    /**
     * Only raises the count. For example, 5 missing rows over a count of 3 set it to 5, while a
     * count of 8 stays 8.
     */
    public synchronized void reInitiateMissedQueueProcessor(int missedQueueLength) {
        if (missedQueueLength > queueCount) {
            queueCount = (long) missedQueueLength;
        }
    }

    /**
     * Same rule as the non-retry version, applied to the retry counter.
     */
    public synchronized void reInitiateMissedRetryQueueProcessor(int missedRetryQueueLength) {
        if (missedRetryQueueLength > retryQueueCount) {
            retryQueueCount = (long) missedRetryQueueLength;
        }
    }

}
