/*
 * Batches cluster cache messages by operation and forwards them on a schedule. castMessage appends
 * each payload to a per-operation list in the current table, under syncObj. Once the table holds
 * more than 1000 payloads, the whole table moves onto a queue and a fresh table starts. A
 * single-thread scheduled task runs process: it first drains the queued tables, then swaps out the
 * current table and sends one message per operation. shutDown stops further sending and cancels
 * later runs.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.sym.adsm.common.server.thread.ThreadHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes the cluster cache operations
 *
 */
public class ADMPClusterCacheProcessor {

	private static final String CLUSTER_CACHE_MONITOR_THREAD = "CLUSTER_CACHE_MONITOR_THREAD";
	/**
	 * 20 * 60 = 1200. This is the fixed delay between runs of process; ThreadHandler decides its
	 * time unit.
	 */
	private static final long PROCESS_DELAY = 20 * 60;
	private static Logger logger = Logger.getLogger(ADMPClusterCacheProcessor.class.getName());

	//Class Variables

	private boolean shutDown = false;

	/**
	 * Volatile is required by the double-checked locking in getInstance, so other threads see a
	 * fully built instance.
	 */
	private static volatile ADMPClusterCacheProcessor instance = null;

	/**
	 * Object used as synchronized block
	 */
	private Object syncObj = new Object();

	/**
	 * Operation data stored in Hashtable format
	 */
	private Hashtable<String, ArrayList<HashMap<String, Object>>> operationVsData = null;

	/**
	 * Operations Count
	 */
	private Long operationsStoredCount;

	/**
	 * Operation data stored in Queue format
	 */
	private Queue<Hashtable<String, ArrayList<HashMap<String, Object>>>> operationVsDataQueue;

	/**
	 * Thread Future
	 */
	private ScheduledFuture<?> threadFuture;

	/**
	 * Only the first caller builds the object, which creates the executor and starts the scheduled
	 * task. Later calls return that same object.
	 */
	public static ADMPClusterCacheProcessor getInstance() {
		if (instance == null) {
			synchronized (ADMPClusterCacheProcessor.class) {
				if (instance == null) {
					instance = new ADMPClusterCacheProcessor();
				}
			}
		}

		return instance;
	}

	private ADMPClusterCacheProcessor() {
		// The named executor must exist before init schedules work on it by the same name.
		ThreadHandler.createNewScheduledExecutorService(CLUSTER_CACHE_MONITOR_THREAD, 1);
		init();
	}

	private void init() {
		this.operationVsDataQueue = new ConcurrentLinkedQueue<>();
		this.operationVsData = new Hashtable<>();
		this.operationsStoredCount = 0L;
		// With an initial delay of 0, the first run happens right away and later runs follow
		// PROCESS_DELAY after each one finishes.
		threadFuture = ThreadHandler.scheduleTaskWithFixedDelay(CLUSTER_CACHE_MONITOR_THREAD, () -> process(), 0L,
				PROCESS_DELAY);
	}

	/**
	 * Cancelling with false does not interrupt a run already in progress. That run stops between
	 * operations once processData sees the flag, and payloads still stored here are not forwarded
	 * afterwards.
	 */
	public void shutDown() {
		this.shutDown = true;
		if (threadFuture != null) {
			threadFuture.cancel(false);
		}
	}

	/**
	 * Processes the cache clustering messages
	 */
	private void process() {
		Hashtable<String, ArrayList<HashMap<String, Object>>> toBeProcessingList = null;

		//Process the Queue list data
		while (!(this.operationVsDataQueue.isEmpty())) {
			toBeProcessingList = this.operationVsDataQueue.poll();
			processData(toBeProcessingList);
		}

		// The swap happens under the lock, so addToQueue never adds to a table that is being sent.
		// The sending itself runs outside the lock, so callers are not blocked while messages go
		// out.
		synchronized (this.syncObj) {
			// With nothing stored, no message is sent.
			if (this.operationVsData.size() == 0) {
				return;
			}
			toBeProcessingList = this.operationVsData;
			this.operationVsData = new Hashtable<>();
			this.operationsStoredCount = 0L;
		}

		//Process the remaining data
		processData(toBeProcessingList);

	}

	/**
	 * Processes the data in the given list
	 * @param toBeProcessingList
	 */
	private void processData(Hashtable<String, ArrayList<HashMap<String, Object>>> toBeProcessingList) {
		Enumeration<String> e = toBeProcessingList.keys();
		String operation;
		ArrayList<HashMap<String, Object>> data;
		HashMap<String, Object> mapData;
		// Each operation key produces one cast, following Hashtable enumeration order rather than
		// insertion order. The shutdown flag is checked before each key.
		while (e.hasMoreElements() && !this.shutDown) {
			operation = e.nextElement();
			data = toBeProcessingList.get(operation);

			// A new map per operation carries the whole payload list under "DATA". For example,
			// three adds for one operation become one message whose DATA holds three maps.
			mapData = new HashMap<>();
			mapData.put("DATA", data);

			ClusterWideChangeHandler.castMessage(operation, mapData);
		}
	}

	/**
	 * Caches the cluster data and sends in batches
	 * @param operation
	 * @param data - HashMap need to updated in all the nodes
	 */
	public void castMessage(String operation, HashMap<String, Object> data) {
		// Nothing is sent here; the payload waits for the next scheduled run or for a batch
		// handoff.
		addToQueue(operation, data);
	}

	/**
	 * Add the data to the operationVSData table
	 *
	 * @param operation
	 * @param data
	 */
	private void addToQueue(String operation, HashMap<String, Object> data) {
		logger.log(Level.FINE, "Cache Data : " + data + " for operation : " + operation);

		// A null operation is rejected before the lock is taken. A null data value is still added
		// to the list.
		if (operation == null) {
			throw new NullPointerException();
		}
		ArrayList<HashMap<String, Object>> operationVsDataList = null;
		synchronized (this.syncObj) {
			operationVsDataList = this.operationVsData.get(operation);
			if (operationVsDataList == null) {
				operationVsDataList = new ArrayList<>();
				this.operationVsData.put(operation, operationVsDataList);
			}

			operationVsDataList.add(data);
			// The count covers payloads across all operations, not distinct operation keys.
			this.operationsStoredCount += 1;

			// Because the test is greater than 1000, the 1001st add triggers the handoff. For
			// example, 600 payloads for one operation plus 401 for another move to the queue as
			// one table.
			if (this.operationsStoredCount > 1000) {
				this.operationVsDataQueue.add(this.operationVsData);
				this.operationVsData = new Hashtable<>();
				this.operationsStoredCount = 0L;
			}

		}
	}

}
