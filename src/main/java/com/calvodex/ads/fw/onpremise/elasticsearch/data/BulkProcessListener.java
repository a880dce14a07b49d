/*
 * Tracks the batches an Elasticsearch BulkProcessor sends. beforeBulk counts a batch in, either
 * afterBulk counts it out, and waitForCompletion polls until the two counts match or an hour
 * passes. The callbacks also tally successful and failed items and keep the latest failure
 * message. For exceptions judged retryable, they keep the whole BulkRequest for resending. A
 * caller registers one instance, queues work, waits, and reads the status and retry list, then
 * clears state with reset or, between retry rounds, resetExecutionAndTimeout.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;

public class BulkProcessListener implements BulkProcessor.Listener {

    private static final Logger LOGGER = Logger.getLogger("ESLogger");

    /**
     * The difference between these counters is the number of batches still in flight, which
     * waitForCompletion waits to reach zero; both reset methods set them back to zero.
     */
    private volatile long executionIdsIn = 0;
    private volatile long executionIdsOut = 0;

    /**
     * Set by the exception callback, by any failed item or by the wait timeout; the exception
     * callback sets it without a message, so resetExecutionAndTimeout can clear that case.
     */
    private boolean hasFailures = false;
    private final AtomicLong successfulItemsCount = new AtomicLong(0);
    private final AtomicLong failedItemsCount = new AtomicLong(0);
    /**
     * Holds only the latest message: each failed item overwrites it, so after a batch with three
     * failures only the third one's text remains.
     */
    private String failureMessage = null;
    /**
     * Stays true once set until a reset, so any later exception batch in the same run is also
     * added to the retry list.
     */
    private boolean retryableException = false;
    private String name;
    private boolean timeoutException = false;

    /**
     * Guards the wait loop and both resets; the callbacks use listenerLock instead, so they keep
     * counting batches out while waitForCompletion holds this lock and sleeps.
     */
    private final Object lock = new Object();

    private final Object listenerLock = new Object();

    /**
     * Synchronized because callbacks can run on threads other than the caller's;
     * resetExecutionAndTimeout clears it, reset does not.
     */
    private final List<BulkRequest> requestsToBeRetried = Collections.synchronizedList(new ArrayList<>());
    private boolean waitForCompletionFailed = false;

    public BulkProcessListener(String name) {
        this.name = name;
    }

    @Override
    public void beforeBulk(long executionId, BulkRequest bulkRequest) {
        synchronized (listenerLock) {
            executionIdsIn += 1;
            LOGGER.info("ExecutionID:" + executionId + ". " + name + " - indexing " + bulkRequest.numberOfActions() + " logs ("
                    + bulkRequest.estimatedSizeInBytes() + " bytes) through bulk index API...");
        }
    }

    @Override
    public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
        hasFailures = true;
        synchronized (listenerLock) {
            // Counting a failed batch out as well keeps in and out balanced, so waitForCompletion
            // does not sit out the full hour.
            executionIdsOut += 1;
            LOGGER.log(Level.INFO, "ExecutionID: {0} . {1} exception while bulk indexing - count = : {2}", new Object[]{executionId, name, bulkRequest.numberOfActions()});
            LOGGER.log(Level.INFO, throwable.getMessage(), throwable);
        }

        // When the throwable has no message, inspect its stack trace to detect a socket timeout.
        if (throwable.getMessage() == null) {
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter, true);
            throwable.printStackTrace(pWriter);
            // printStackTrace starts with the throwable's toString, which for a null message is
            // just the class name, so a bare SocketTimeoutException matches; a subclass prints its
            // own name and does not.
            if (sWriter.getBuffer().toString().startsWith("java.net.SocketTimeoutException")) {
                retryableException = true;
            } else {
                LOGGER.severe("ES afterBulk failure : " + sWriter.getBuffer().toString());
            }
        }

        if (ESUtils.handleIOReactorStoppedException(throwable)) {
            retryableException = true;
        }

        if (retryableException) {
            requestsToBeRetried.add(bulkRequest);
        }

        // Every action counts as failed, even when the batch is also queued for retry: a
        // 500-action batch adds 500.
        failedItemsCount.addAndGet(bulkRequest.numberOfActions());
    }

    @Override
    public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
        synchronized (listenerLock) {
            executionIdsOut += 1;
        }

        if (bulkResponse.hasFailures()) {
            LOGGER.info("Error while indexing data : " + executionId + " Message:  " + bulkResponse.buildFailureMessage());

            BulkItemResponse[] bulkItemResponses = bulkResponse.getItems();
            // Each item is tallied: 100 items with 3 failures add 97 successes and 3 failures, and
            // keep the third failure's message.
            for (BulkItemResponse bulkItemResponse : bulkItemResponses) {
                if (bulkItemResponse.isFailed()) {
                    hasFailures = true;
                    failureMessage = "ES Failure: " + bulkItemResponse.getFailureMessage();

                    if (bulkItemResponse.getFailureMessage() == null) {
                        LOGGER.log(Level.SEVERE, "ES bulk failure {0} : ", name);
                        LOGGER.log(Level.SEVERE, bulkItemResponse.getFailure().getCause().getMessage(), bulkItemResponse.getFailure().getCause());
                    }
                    failedItemsCount.incrementAndGet();
                } else {
                    successfulItemsCount.incrementAndGet();
                }

            }
        } else {
            successfulItemsCount.addAndGet(bulkResponse.getItems().length);
        }
        LOGGER.info("ExecutionID:" + executionId + "." + name + " indexed " + bulkRequest.numberOfActions() + " in " + bulkResponse.getTook().getMillis() + "ms for ES");
    }

    public void waitForCompletion() {
        try {
            // Held for the whole wait, so a reset from another thread blocks until this returns.
            synchronized (lock) {
                long startTime = System.currentTimeMillis();
                long maxTimeToWait = (60 * 60 * 1000);
                // Checked once a second, with the one-hour limit tested after each sleep, so the
                // timeout can fire up to a second late.
                while (executionIdsIn > executionIdsOut) {
                    Thread.sleep(1000);
                    if (System.currentTimeMillis() - startTime > maxTimeToWait) {
                        hasFailures = true;
                        failureMessage = "Time limit exceeded.";
                        throw new Exception(failureMessage);
                    }
                }
            }
        } catch (Exception e) {
            // The timeout and interrupts end here, so the method never throws; callers learn of a
            // timeout from isFailed and getFailureMessage.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            waitForCompletionFailed = true;
        } finally {
            LOGGER.info("ESIndexer.BulkProcessorListener - " + name + ": waitForCompletion done. BulkSuccess: " + successfulItemsCount.get() + " BulkFailure: " + failedItemsCount.get() + (hasFailures ? " BulkFailureMessage: " + failureMessage : ""));
        }
    }

    public boolean isFailed() {
        return hasFailures;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public long getSuccessfulItemsCount() {
        return successfulItemsCount.get();
    }

    public long getFailedItemsCount() {
        return failedItemsCount.get();
    }

    /**
     * Clears the counters, flags, item counts and message for a fresh run, but leaves the retry
     * list and waitForCompletionFailed as they are.
     */
    public void reset() {
        synchronized (lock) {
            this.executionIdsIn = 0;
            this.executionIdsOut = 0;
            this.hasFailures = false;
            this.failureMessage = null;
            this.retryableException = false;
            this.successfulItemsCount.set(0);
            this.failedItemsCount.set(0);
        }
    }

    /**
     * Keeps the item counts and any failure message. Clears the retry list, so callers must copy
     * it with getRequestsToBeRetried first.
     */
    public void resetExecutionAndTimeout() {
        synchronized (lock) {
            this.executionIdsIn = 0;
            this.executionIdsOut = 0;
            this.retryableException = false;
            this.requestsToBeRetried.clear();
            if (failureMessage == null) {
                this.hasFailures = false;
            }
        }
    }

    /**
     * When this is true the retry list holds at least one request, but after reset the list can
     * still hold entries while this is false.
     */
    public boolean hasRetryableRequests() {
        return retryableException;
    }

    /**
     * Returns a copy, so a later resetExecutionAndTimeout does not empty what the caller already
     * holds.
     */
    public List<BulkRequest> getRequestsToBeRetried() {
        return new ArrayList<>(requestsToBeRetried);
    }
}
