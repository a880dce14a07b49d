/*
 * Static support for per-server actions: a fixed five-thread pool with an unbounded queue, maps
 * from server id to its current executor and to its Future, and one lock per server id. Executors
 * remove themselves from the executor map once their queue empties, and cancelServerFuture
 * interrupts a running one. init marks servers left in POLLING as POLLING_FAILED, and both the
 * shutdown hook and shutdownActionService stop the pool in the same steps.
 */
package com.calvodex.ads.fw.common.threat.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.threat.Configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreatActionExecutorServiceAPI {

	private static final Logger LOGGER = Logger.getLogger(ThreatActionExecutorServiceAPI.class.getName());

	/*
	 * This service is responsible for performing the backend operations for a Server.
	 */
	private static final ExecutorService ACTION_SERVICE = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {

		// Each worker is renamed before every task, so all five threads share one name in thread
		// dumps and logs.
		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			t.setName("threatmanagement[action]");
		}
	};
	/*
	 * The map containing the current executing task for each server
	 */
	protected static final Map<Long, ThreatActionExecutor> SERVER_EXECUTOR_MAP = Collections.synchronizedMap(new HashMap<Long, ThreatActionExecutor>());
	/**
	 * Unlike the executor map, this map is a plain HashMap without a synchronization wrapper.
	 */
	protected static final Map<Long, Future<?>> SERVER_FUTURE_MAP = new HashMap<>();

	/*
	 * The action lock for each server
	 */
	private static final Map<Long, ReentrantLock> SERVER_ACTION_LOCKS_MAP = new HashMap<>();

	static {
		// At JVM exit, this waits up to five seconds for running and queued tasks. Past that, or
		// on interrupt, shutdownNow interrupts the workers and returns the queued tasks that never
		// started, and their count is logged.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				LOGGER.log(Level.INFO, "Shutting down action service");
				ACTION_SERVICE.shutdown();
				try {
					if (!ACTION_SERVICE.awaitTermination(5, TimeUnit.SECONDS)) {
						List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();

						LOGGER.log(Level.SEVERE, "Failed to stop {0} poll tasks", failedTasks.size());
					} else {
						LOGGER.log(Level.INFO, "Action service safely shut-down");
					}
				} catch (InterruptedException iE) {
					List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
					LOGGER.log(Level.SEVERE, "Interrupted {0} poll tasks", failedTasks.size());
				}
			}
		}));
	}

	/**
	 * Rewrites rows whose ANALYTICS_SERVER_STATUS matches the POLLING ordinal to the
	 * POLLING_FAILED ordinal; any failure is logged and swallowed rather than thrown.
	 */
	public static void init(Persistence persistence) {
		try {
			UpdateQuery threatServerUpdateQuery = new UpdateQueryImpl("ADSThreatAnalyticsServers");
			Criteria pollingStatusCriteria = new Criteria(Column.getColumn("ADSThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"), Configuration.ThreatServerStatus.POLLING.ordinal(), 0);
			threatServerUpdateQuery.setCriteria(pollingStatusCriteria);
			threatServerUpdateQuery.setUpdateColumn("ANALYTICS_SERVER_STATUS", Configuration.ThreatServerStatus.POLLING_FAILED.ordinal());
			persistence.update(threatServerUpdateQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to reset statuses: ", e);
		}
	}

	public static void cancelServerFuture(long serverId){
		Future<?> serverFuture = SERVER_FUTURE_MAP.get(serverId);

		if(serverFuture != null){
			// cancel(true) interrupts the worker; the executor notices only after its current
			// action finishes, when it checks the flag under the server lock.
			serverFuture.cancel(true);
		}
	}

	/**
	 * Synchronized, so callers for the same id share one lock; locks are created on first request
	 * and never removed here.
	 */
	protected static synchronized ReentrantLock getServerActionLock(Long serverId) {
		if (SERVER_ACTION_LOCKS_MAP.containsKey(serverId)) {
			return SERVER_ACTION_LOCKS_MAP.get(serverId);
		}
		ReentrantLock reentrantLock = new ReentrantLock();
		SERVER_ACTION_LOCKS_MAP.put(serverId, reentrantLock);
		return reentrantLock;
	}

	public static void removeServerActionExecutor(Long serverId) {
		SERVER_EXECUTOR_MAP.remove(serverId);
	}

	public static void shutdownActionService() {
		ACTION_SERVICE.shutdown();
		try {
			if (!ACTION_SERVICE.awaitTermination(5, TimeUnit.SECONDS)) {
				List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();

				LOGGER.log(Level.SEVERE, "Failed to stop {0} poll tasks", failedTasks.size());
			} else {
				LOGGER.log(Level.INFO, "Action service safely shut-down");
			}
		} catch (InterruptedException iE) {
			List<Runnable> failedTasks = ACTION_SERVICE.shutdownNow();
			LOGGER.log(Level.SEVERE, "Interrupted {0} poll tasks", failedTasks.size());
		}
	}
}
