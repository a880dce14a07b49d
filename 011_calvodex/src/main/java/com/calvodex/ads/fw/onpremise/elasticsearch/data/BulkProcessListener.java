/*
 * Tracks the outcome of bulk indexing batches run by an Elasticsearch BulkProcessor. beforeBulk
 * counts batches going in, and both afterBulk overloads count batches coming out, so
 * waitForCompletion can poll until the two counts match or an hour passes. Item successes and
 * failures build up in atomic counters, and the last failure message is kept. A batch that fails
 * with a socket timeout or an unreachable cluster is marked retryable. It is then stored either in
 * a disk-backed BulkResponseHandler or in an in-memory list, and processFailedRequest later feeds
 * it back into a BulkProcessor. reset and resetExecutionAndTimeout clear state between runs, and
 * destroy releases the handler.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFailureHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.transport.NoNodeAvailableException;

public class BulkProcessListener implements org.elasticsearch.action.bulk.BulkProcessor.Listener
{
	private static final Logger LOGGER = Logger.getLogger("ESLogger");
	/**
	 * executionIdsIn minus executionIdsOut is the number of batches still in flight, which
	 * waitForCompletion waits to reach zero.
	 */
	private long executionIdsIn = 0;
	private long executionIdsOut = 0;
	/**
	 * Set by either afterBulk on any failure or by a wait timeout. reset always clears it;
	 * resetExecutionAndTimeout clears it only while failureMessage is null.
	 */
	private boolean hasFailures = false;
	private final AtomicLong successfulItemsCount = new AtomicLong(0);
	private final AtomicLong failedItemsCount = new AtomicLong(0);
	private String failureMessage = null;
	/**
	 * Set by afterBulk(Throwable) on a socket timeout or cluster-down error, and cleared only by
	 * reset or resetExecutionAndTimeout; hasRetryableRequests reports it.
	 */
	private boolean retryableException = false;
	private String name;
	private boolean timeoutException = false;
	private final Object lock = new Object();
	private final Object listenerLock = new Object();
	/**
	 * Holds retryable batches only when the disk-based queue is off.
	 */
	private final List<BulkRequest> requestsToBeRetried = new ArrayList<>();
	private boolean waitForCompletionFailed = false;
	private BulkResponseHandler bulkResponseHandler = null;
	/**
	 * Read once at class load from property failed.requests.queue, default true, and shared by
	 * every instance: it picks BulkResponseHandler or requestsToBeRetried as the retry store.
	 */
	private static Boolean useDiskBasedFailedRequestsQueue = ESFileUtils.getESProperty("failed.requests.queue", Boolean.class, true);

	public BulkProcessListener(String name)
	{
		this.name = name;
		if (useDiskBasedFailedRequestsQueue)
		{
			// When the disk queue is off, bulkResponseHandler stays null, and each method that
			// uses it checks the same flag first.
			bulkResponseHandler = new BulkResponseHandler(name);
		}
	}

	public void beforeBulk(long executionID, BulkRequest request)
	{
		synchronized (this.listenerLock)
		{
			this.executionIdsIn += 1;
			LOGGER.info("ExecutionID:" + executionID + ". " + this.name + " - indexing " + request.numberOfActions() + " logs (" + request.estimatedSizeInBytes() + " bytes) through bulk index API...");
		}
	}

	public void afterBulk(long executionID, BulkRequest request, Throwable throwable)
	{
		hasFailures = true;
		synchronized (listenerLock)
		{
			executionIdsOut += 1;
			LOGGER.log(Level.INFO, "ExecutionID: {0} . {1} exception while bulk indexing - count = : {2}", new Object[]
			{ executionID, name, request.numberOfActions() });
			LOGGER.log(Level.INFO, throwable.getMessage(), throwable);
		}

		// With no message to inspect, the printed stack trace is matched instead. Text starting
		// with java.net.SocketTimeoutException makes the batch retryable; anything else is only
		// logged as severe.
		if (throwable.getMessage() == null)
		{
			StringWriter sWriter = new StringWriter(); 
			PrintWriter pWriter = new PrintWriter(sWriter, true);
			throwable.printStackTrace(pWriter);
			if(sWriter.getBuffer().toString().startsWith("java.net.SocketTimeoutException")){
				retryableException = true;
			}
			else {
				LOGGER.severe("ES afterBulk failure : " + sWriter.getBuffer().toString());
			}
		}
		
		// NoNodeAvailableException, a stopped I/O reactor or a refused ConnectException means the
		// cluster can't be reached. The failure handler is told asynchronously, through a new
		// Exception carrying only the message, and the batch becomes retryable.
		if(isESDownException(throwable)) {
			ESFailureHandler.handleFailureAsync(null,new Exception(throwable.getMessage()));
			retryableException = true;
		}
		
		// The flag is instance-wide and not cleared here, so after one retryable failure every
		// later failed batch is also stored for retry until a reset.
		if (this.retryableException) {
			if (useDiskBasedFailedRequestsQueue) { 
				try {
				bulkResponseHandler.addReqToFailedQueue(request);			
				}
				catch(InterruptedException e){
					// If storing is interrupted, the error is logged and this batch is not kept
					// for retry.
					LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
				}
			}
			else requestsToBeRetried.add(request);
		}
		// All actions in the batch count as failed, whether or not they were stored for retry.
		failedItemsCount.addAndGet(request.numberOfActions());
	}

	public void afterBulk(long executionID, BulkRequest request, BulkResponse response)
	{
		synchronized (listenerLock)
		{
			this.executionIdsOut += 1;
		}
		// Without item failures, the whole item count is added as successes. Otherwise each item
		// is counted on its own: for example, 100 items with 3 failed adds 97 successes and 3
		// failures. failureMessage keeps only the last failed item's text.
		if (response.hasFailures())
		{
			LOGGER.info("Error while indexing data : " + executionID + " Message: " + " " + response.buildFailureMessage());
			BulkItemResponse[] bulkItemResponses = response.getItems();
			for (BulkItemResponse bulkItemResponse : bulkItemResponses)
			{
				if (bulkItemResponse.isFailed())
				{
					this.hasFailures = true;
					this.failureMessage = "ES Failure: " + bulkItemResponse.getFailureMessage();
					// When an item carries no failure message, its underlying cause is logged
					// instead.
					if (bulkItemResponse.getFailureMessage() == null)
					{
						LOGGER.log(Level.SEVERE, "ES bulk failure {0} : ", this.name);
						LOGGER.log(Level.SEVERE, bulkItemResponse.getFailure().getCause().getMessage(), bulkItemResponse.getFailure().getCause());
					}
					this.failedItemsCount.incrementAndGet();
				}
				else
				{
					this.successfulItemsCount.incrementAndGet();
				}
			}
		}
		else
		{
			this.successfulItemsCount.addAndGet(response.getItems().length);
		}
		LOGGER.info("ExecutionID:" + executionID + "." + this.name + " indexed " + request.numberOfActions() + " in " + response.getTook().getMillis() + "ms for ES");
	}

	public void waitForCompletion()
	{
		try
		{
			// This holds lock, not listenerLock, so the bulk callbacks can still update
			// executionIdsOut while this loop sleeps.
			synchronized (this.lock)
			{
				long startTime = System.currentTimeMillis();
				// Try 1 hour.
				long maxTimeToWait = 60 * 60 * 1000;
				// Polls once a second. After one hour, "Time limit exceeded." is recorded as a
				// failure and thrown. The catch logs it and sets waitForCompletionFailed, as it
				// also does for an interrupted sleep, and the summary line is logged either way.
				while (this.executionIdsIn > this.executionIdsOut)
				{
					Thread.sleep(1000);
					if (System.currentTimeMillis() - startTime > maxTimeToWait)
					{
						this.hasFailures = true;
						this.failureMessage = "Time limit exceeded.";
						throw new Exception(this.failureMessage);
					}
				}
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			waitForCompletionFailed = true;
		}
		finally
		{
			LOGGER.info("ESIndexer.BulkProcessorListener - " + name + ": waitForCompletion done. BulkSuccess: " + successfulItemsCount.get() + " BulkFailure: " + failedItemsCount.get() + (this.hasFailures ? " BulkFailureMessage: " + this.failureMessage : ""));
		}
	}

	public boolean isFailed()
	{
		return this.hasFailures;
	}

	public String getFailureMessage()
	{
		return this.failureMessage;
	}

	public long getSuccessfulItemsCount()
	{
		return this.successfulItemsCount.get();
	}

	public long getFailedItemsCount()
	{
		return this.failedItemsCount.get();
	}

	/**
	 * Clears the counters and failure state but leaves requestsToBeRetried as it is.
	 */
	public void reset()
	{
		synchronized (this.lock)
		{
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
	 * Keeps the item counters, clears the in-memory retry list, and keeps hasFailures when a
	 * failure message was recorded, such as item failures or a wait timeout.
	 */
	public void resetExecutionAndTimeout()
	{
		synchronized (this.lock)
		{
			this.executionIdsIn = 0;
			this.executionIdsOut = 0;
			this.retryableException = false;
			this.requestsToBeRetried.clear();
			if (this.failureMessage == null)
			{
				this.hasFailures = false;
			}
		}
	}

	public boolean hasRetryableRequests()
	{
		return retryableException;
	}

	/**
	 * Returns a new list, so a later clear of requestsToBeRetried in resetExecutionAndTimeout
	 * doesn't empty a list already handed out.
	 */
	public List<BulkRequest> getRequestsToBeRetried()
	{
		return new ArrayList<>(requestsToBeRetried);
	}
	
	private boolean isESDownException(Throwable throwable) {
		boolean resp = false;
		if(throwable != null) {
			if(throwable instanceof NoNodeAvailableException) {
				resp = true;
			}
			else if(throwable.getMessage() != null && (throwable.getMessage().contains("I/O reactor status: STOPPED") || (throwable instanceof ConnectException && throwable.getMessage().contains("Connection refused")))){
				resp = true;
			}
		}
		return resp;
	}
	
	/**
	 * Without the disk queue this reports empty even while requestsToBeRetried holds batches; that
	 * list is reached through getRequestsToBeRetried instead.
	 */
	public boolean isfailedBulkRequestsEmpty(){
		if (useDiskBasedFailedRequestsQueue)
		{
			return bulkResponseHandler.isfailedBulkRequestsEmpty();
		}
		else{
			return true;
		}
	}
	
	/**
	 * In disk mode the requestsToBeRetried argument is ignored and isAsync picks a background or
	 * blocking drain. In memory mode each document request is re-added on its own, so the
	 * BulkProcessor regroups them into new batches by its own limits.
	 */
	public void processFailedRequest(BulkProcessor bulkProcessor, List<BulkRequest> requestsToBeRetried, Boolean isAsync){
		if (useDiskBasedFailedRequestsQueue)
		{	
			if(isAsync){
				bulkResponseHandler.processFailedRequestAsync(bulkProcessor);
			}
			else{
				bulkResponseHandler.processFailedRequest(bulkProcessor);
			}
		}
		else{
			if(requestsToBeRetried!=null)
			{
				for (BulkRequest bulkRequest : requestsToBeRetried)
				{
					for (DocWriteRequest<?> docWriteRequest : bulkRequest.requests())
					{
						bulkProcessor.add(docWriteRequest);
					}
				}
			}
			
		}
	}
	
	
	public void destroy() {
		if (useDiskBasedFailedRequestsQueue)
		{
			bulkResponseHandler.shutDown();
		}
	}
	
}
