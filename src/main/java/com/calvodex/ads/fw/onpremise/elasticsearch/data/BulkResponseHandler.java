/*
 * Keeps failed bulk batches for one named listener in an ObjectMessenger. The ObjectMessenger has
 * an in-memory part sized by queueSize and files named name + ".dmp" in a shared directory.
 * addReqToFailedQueue stores and counts batches. processFailedRequest drains them in the calling
 * thread, and processFailedRequestAsync drains them on a single-thread executor; both re-add each
 * document request to a BulkProcessor. A static scheduled task shared by all instances checks the
 * directory's file count every 300 seconds and can trigger a notification. shutDown stops both
 * executors' work and deletes this name's files unless they are preserved.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.util.queue.ObjectMessenger;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.common.unit.ByteSizeValue;

public class BulkResponseHandler
{
	private static final Logger LOGGER = Logger.getLogger("ESLogger");
	private String name = "";
	/**
	 * Built from the server.home system property. Every instance shares this directory and finds
	 * its own files by its name prefix.
	 */
	private static final String FAILED_REQUESTS_DIR = System.getProperty("server.home") + File.separator + "data" + File.separator + "es" + File.separator + "failedrequests";
	/**
	 * Property failed.requests.disk.files.preserve, default false. It decides whether async
	 * draining runs, how the blocking drain loop ends, and whether shutDown deletes files.
	 */
	private static final Boolean PRESERVE_DISK_FILES = ESFileUtils.getESProperty("failed.requests.disk.files.preserve", Boolean.class, false);
	/**
	 * A single thread, so async drains queued by repeated calls run one after another.
	 */
	private final ExecutorService bulkResponseHandlerService = Executors.newFixedThreadPool(1);
	private ObjectMessenger<BulkRequest> failedBulkRequestsQueue;
	private static double queueSize = getQueueSize();
	/**
	 * Counts batches stored since the last processFailedRequest; when files aren't preserved, it
	 * sets how many batches that call takes.
	 */
	private AtomicInteger failedRequestsCount = new AtomicInteger(0);
	private final AtomicBoolean hasLoggedDiskWriteNotice = new AtomicBoolean(false);
	/**
	 * Static and created by the first instance; later instances reuse it.
	 */
	private static ScheduledExecutorService failedRequestsMonitorService = null;

	public BulkResponseHandler(String name) {
		this.name = name;
		initDiskBasedQueue();
	}

	public void addReqToFailedQueue (BulkRequest request) throws InterruptedException
	{
		LOGGER.info("Adding Failed Request To Queue");
		failedBulkRequestsQueue.storeMessage(request);
		int currentCount = failedRequestsCount.incrementAndGet();

		// Logs once per instance. For example, with queueSize 2.5 the third stored batch passes
		// the check.
		if (currentCount > queueSize && hasLoggedDiskWriteNotice.compareAndSet(false, true))
		{
			LOGGER.info(name + " - Failed requests in-memory queue size exceeded threshold (" + queueSize + ").");
		}
	}

	private void initDiskBasedQueue() {
		LOGGER.info("Creating Failed Queue for " + this.name);
    	File failedrequestsfolder = new File(FAILED_REQUESTS_DIR);
		if (!failedrequestsfolder.exists()) {
			failedrequestsfolder.mkdirs();
		}

		// queueSize is rounded to the nearest int, for example 81.92 becomes 82.
		failedBulkRequestsQueue = new ObjectMessenger<BulkRequest>(FAILED_REQUESTS_DIR, this.name + ".dmp", (int)Math.round(queueSize));
		// Only the first instance schedules the monitor; it runs at once and then 300 seconds
		// after each run ends.
		if(failedRequestsMonitorService == null) {
			failedRequestsMonitorService = Executors.newSingleThreadScheduledExecutor();
			failedRequestsMonitorService.scheduleWithFixedDelay(() -> {analyzeFailedRequests();}, 0l, 300l, TimeUnit.SECONDS);
		}
    }

    private static void analyzeFailedRequests() {
    	try {
			LOGGER.info("Analyzing Failed Requests File Count");
			// The notifier is looked up on every run, and nothing is checked when none is
			// registered. The catch keeps any exception, including a missing directory listing,
			// from ending the scheduled task.
			FailedRequestsNotifier notifier = ((FailedRequestsNotifier)ObjectFactory.getInstance().getImpl("FAILED_REQUESTS_NOTIFIER_IMPL"));
			if(notifier != null) {
				int limit = ESFileUtils.getESProperty("failed.requests.disk.files.threshold",Integer.class,100);
				int failedRequestsFileCount = Objects.requireNonNull(new File(FAILED_REQUESTS_DIR).list()).length;
				LOGGER.info("Failed Requests File Count Limit : " + limit);
				LOGGER.info("Failed Requests File Count : " + failedRequestsFileCount);
				// The count covers every instance's files in the directory, and the default
				// threshold is 100.
				if(failedRequestsFileCount >= limit) {
					notifier.sendNotification(failedRequestsFileCount);
				}
			}
		}
    	catch(Exception ex) {
    		LOGGER.log(Level.INFO,"Exception while analyzing failed requests file count", ex);
		}
	}

	public void processFailedRequestAsync(BulkProcessor bulkProcessor)
	{
		LOGGER.info("Checking Condition : " + PRESERVE_DISK_FILES + " is queue empty : " + isfailedBulkRequestsEmpty());
		// Only acts when files are preserved and work is pending; otherwise the call does nothing.
		if (PRESERVE_DISK_FILES && !isfailedBulkRequestsEmpty())
		{
			// The Thread passed in is never started itself; the pool thread calls its run method.
			bulkResponseHandlerService.execute(new Thread(() ->
                    {
                        // ensures that only one thread processes failed requests at a time,
                        // by executing the thread from single thread pool
                        while (!isfailedBulkRequestsEmpty())
                        {
                            BulkRequest bulkRequest = failedBulkRequestsQueue.getMessage();
                            LOGGER.info("Adding [" + bulkRequest.requests().size() + "] failed requests to bulk processor");
                            try
                            {
                                for (DocWriteRequest<?> request : bulkRequest.requests())
                                {
                                    bulkProcessor.add(request);
                                }
                            }
                            catch (Exception e)
                            {
                                LOGGER.info("Exception while processing failed bulk requests" + e);
                                // Shutting the queue down on a failed add also ends the loop.
                                failedBulkRequestsQueue.shutdown();
                                break;
                            }
                        }
                    }));
		} 
	}


	public void processFailedRequest(BulkProcessor bulkProcessor){
		// The count is read and zeroed before draining, so batches stored during the drain are
		// counted for the next call.
		long failedCount = failedRequestsCount.get();
		failedRequestsCount.set(0);
		if (!isfailedBulkRequestsEmpty())
		{
			long processedFailedRequestsCount = 0;
			LOGGER.info("Going to process failed bulk requests");
			// Here && binds tighter than ||. Without preserved files, exactly failedCount batches
			// are taken, for example 5 stored means 5 getMessage calls. With preserved files,
			// draining goes on until memory and this name's files are both empty.
			while(!PRESERVE_DISK_FILES && failedCount > processedFailedRequestsCount || PRESERVE_DISK_FILES && !isfailedBulkRequestsEmpty())
			{
				BulkRequest bulkRequest = failedBulkRequestsQueue.getMessage();
				LOGGER.info("Adding [" + bulkRequest.requests().size() + "] failed requests to bulk processor");
				try
				{
					for (DocWriteRequest<?> request : bulkRequest.requests())
					{
						bulkProcessor.add(request);
					}
					// Incremented only on success; a failing add ends the loop.
					processedFailedRequestsCount++;
				}
				catch (Exception e)
				{
					LOGGER.info("Exception while processing failed bulk requests" + e);
					// A failed add shuts the queue down and ends the drain with the remaining
					// batches unprocessed.
					failedBulkRequestsQueue.shutdown();
					break;
				}
			}	
			LOGGER.info("Finished processing failed bulk requests");
		}	
	}


	public boolean isfailedBulkRequestsEmpty(){
		// Empty only when the in-memory queue is empty and no file in the directory starts with
		// this name. The prefix match means a name such as "a" also counts files of "ab".
		return failedBulkRequestsQueue.isEmpty() && new File(FAILED_REQUESTS_DIR).listFiles((dir, name) -> name.startsWith(this.name)).length == 0;
	}

	/**
	 * Reads failed_bulk_requests_queue_size. A value of -1 or 0, or one that can't be parsed,
	 * switches to computing the size: 10% of max heap in MB divided by the bulk_size setting,
	 * raised to 2 if the result is 1 or less. For example, a 4096 MB heap gives 409.6, and with
	 * bulk_size 5 that is 81.92; with bulk_size 512 it is 0.8, so 2 is used. Any other parsed
	 * value is used as given.
	 */
	private static double getQueueSize() {
		double queueSize = -1.0;
		try {
			queueSize = Double.parseDouble(ESStarter.getESProperties().getProperty("failed_bulk_requests_queue_size","-1"));
		}catch (NumberFormatException ex) {
			LOGGER.log(Level.INFO,"key failed_bulk_requests_queue_size has invalid value",ex);
		}
		if(queueSize == -1 || queueSize == 0){
			double heapAllocatedToProduct = new ByteSizeValue(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()).getMbFrac();
			LOGGER.info("Computing failed requests in-memory queue size threshold.");
			LOGGER.info("Heap allocated to the product : " + heapAllocatedToProduct);
			double heapSize = heapAllocatedToProduct * 0.1;//Taking 10% heap and reserving for the bulk request
			Map<String, Integer> settings = ESUtils.getBulkProcessorSettings();
			queueSize = (double)(heapSize / settings.get("bulk_size").intValue());
			queueSize = (queueSize <= 1) ? 2 : queueSize;
			LOGGER.info("10 % of Heap allocated to the product : " + heapSize);
			LOGGER.info("Bulk Size : " + settings.get("bulk_size"));
		}
		else {
			LOGGER.info("Taken failed requests in-memory queue size threshold from properties file : " + queueSize);
		}

		LOGGER.info("Failed requests in-memory queue size threshold : " + queueSize);
		return queueSize;
	}

	/**
	 * Executor shutdown stops new async drains. Unless files are preserved, each regular file
	 * starting with this name is deleted, and a failed deletion is logged without stopping the
	 * rest.
	 */
	public void shutDown(){
		bulkResponseHandlerService.shutdown();
		failedBulkRequestsQueue.shutdown();
		failedRequestsCount.set(0);
		try {
			if(!PRESERVE_DISK_FILES) {
				Files.walk(Paths.get(FAILED_REQUESTS_DIR))
						.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().startsWith(name))
						.forEach(file -> {
							try {
								Files.delete(file);
								LOGGER.log(Level.INFO, "Deleted: " + file);
							} catch (IOException e) {
								LOGGER.log(Level.WARNING, "Failed to delete: " + file);
							}
						});
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Error while deleting cahced files", e);
		}
	}
	
}
