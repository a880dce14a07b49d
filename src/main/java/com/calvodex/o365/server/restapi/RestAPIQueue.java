package com.calvodex.o365.server.restapi;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs REST API jobs, each kind of job on its own pool so that slow Exchange object collections
 * do not hold back the other reports. A job that is a thread is started and waited for, so its
 * thread state tells whether it still runs.
 */
public class RestAPIQueue {

	private static final Logger logger = Logger.getLogger("O365Logger");

	public enum RestAPIQueueType {
		REST_API_QUEUE(ThreadConstants.REST_API_QUEUE_COUNT),
		ADVANCED_REST_API_QUEUE(ThreadConstants.ADVANCED_REST_API_QUEUE_COUNT),
		EXCHANGE_OBJECTS_REST_API_QUEUE(ThreadConstants.EXCHANGE_OBJECTS_REST_API_QUEUE_COUNT);

		private final int threadCount;

		RestAPIQueueType(int threadCount) {
			this.threadCount = threadCount;
		}

		public int getThreadCount() {
			return threadCount;
		}
	}

	private static final Map<RestAPIQueueType, ExecutorService> queues = new EnumMap<>(RestAPIQueueType.class);

	/**
	 * Synchronized so that concurrent first calls cannot create two pools for one type. Pools are
	 * never shut down.
	 */
	private static synchronized ExecutorService getQueue(RestAPIQueueType queueType) {
		return queues.computeIfAbsent(queueType, type -> Executors.newFixedThreadPool(type.getThreadCount()));
	}

	public static void addToQueue(RestAPILifeCycleListener listener, JSONObject props, RestAPIQueueType queueType) {
		// Jobs beyond the pool's thread count wait in the pool's queue.
		getQueue(queueType).submit(() -> {
			try {
				listener.setProps(props);
				if (listener instanceof Thread) {
					Thread thread = (Thread) listener;
					// The pool thread stays busy until the job's thread ends. Submitting the same
					// Thread a second time throws, and ends in onError.
					thread.start();
					thread.join();
				} else {
					listener.run();
				}
				// An exception thrown inside a started Thread does not reach this code, so
				// onComplete is still called.
				listener.onComplete();
			} catch (Exception e) {
				logger.log(Level.INFO, "RestAPIQueue:: " + queueType + " job failed: " + e.getMessage(), e);
				listener.onError();
			}
		});
	}
}
