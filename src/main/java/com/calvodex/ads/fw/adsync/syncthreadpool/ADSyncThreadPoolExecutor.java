/*
 * Holds three lazily built fixed-size thread pools whose work queues order waiting tasks by
 * priority. The general pool is sized by the MAX_THREADPOOL_SIZE product parameter, or 5 when it
 * is absent. The total-sync pool has one thread and the ranged-attribute pool has three. The
 * private constructor builds all three at once into static fields, and each static getter runs it
 * under a class lock when its own field is still null. Every pool wraps submitted callables in
 * PriorityFuture carrying the callable's priority, and the queue compares waiting tasks with
 * PriorityFuture.comp.
 */
package com.calvodex.ads.fw.adsync.syncthreadpool;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ADSyncThreadPoolExecutor {
	private static ThreadPoolExecutor executor = null;
	private static ThreadPoolExecutor totalSyncExecutor = null;
	private static ThreadPoolExecutor rangedAttrSyncExecutor = null;
	/**
	 * Default size of the general pool, replaced in the constructor when the product parameter is
	 * set.
	 */
	private static int maxPoolSize = 5;

	private static int rangeAttrSyncMaxPoolSize = 3;
	private static int totalSyncMaxPoolSize = 1;
	public static final Integer VIEW_ATTR_THREAD_POOL_EXECUTOR = 1;
	public static final Integer TOTAL_ATTR_THREAD_POOL_EXECUTOR = 2;
	public static final Integer RANGED_ATTR_THREAD_POOL_EXECUTOR = 3;

	private ADSyncThreadPoolExecutor() {

		// A non-numeric MAX_THREADPOOL_SIZE makes parseInt throw NumberFormatException out of the
		// constructor, and so out of whichever getter triggered it.
		if (CommonUtil.getProductParamValue("MAX_THREADPOOL_SIZE") != null) {
			maxPoolSize = Integer.parseInt(CommonUtil
					.getProductParamValue("MAX_THREADPOOL_SIZE"));
		}

		// Core size equals max size and a PriorityBlockingQueue is unbounded (10 is only its
		// starting capacity), so the pool never grows past maxPoolSize and extra work waits in the
		// queue.
		executor = new ThreadPoolExecutor(maxPoolSize, // Core threadPool size
				maxPoolSize, // Max thread size
				0L, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>(10, PriorityFuture.comp)) {

			@Override
			protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
				RunnableFuture<T> newTaskFor = super.newTaskFor(callable);
				return new PriorityFuture<>(newTaskFor, ((PriorityCallable<T>) callable).getPriority());
			}

		};

		totalSyncExecutor = new ThreadPoolExecutor(totalSyncMaxPoolSize, // Core
																			// threadPool
																			// size
				totalSyncMaxPoolSize, // Max thread size
				0L, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>(10, PriorityFuture.comp)) {

			@Override
			protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
				RunnableFuture<T> newTaskFor = super.newTaskFor(callable);
				return new PriorityFuture<>(newTaskFor, ((PriorityCallable<T>) callable).getPriority());
			}

		};

		rangedAttrSyncExecutor = new ThreadPoolExecutor(rangeAttrSyncMaxPoolSize, // Core
																				// threadPool
																				// size
				rangeAttrSyncMaxPoolSize, // Max thread size
				0L, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>(10, PriorityFuture.comp)) {

			@Override
			protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
				RunnableFuture<T> newTaskFor = super.newTaskFor(callable);
				return new PriorityFuture<>(newTaskFor, ((PriorityCallable<T>) callable).getPriority());
			}

		};

	}

	public static ThreadPoolExecutor getInstance() {
		if (executor == null) {
			synchronized (ADSyncThreadPoolExecutor.class) {
				if (executor == null) {
					// The new instance is discarded; what matters is that the constructor assigns
					// all three static pools, so the first call to any getter initializes every
					// pool.
					new ADSyncThreadPoolExecutor();
				}
			}
		}
		return executor;
	}

	public static ThreadPoolExecutor getTotalSyncInstance() {
		if (totalSyncExecutor == null) {
			synchronized (ADSyncThreadPoolExecutor.class) {
				if (totalSyncExecutor == null) {
					new ADSyncThreadPoolExecutor();
				}
			}
		}
		return totalSyncExecutor;
	}
	
	public static ThreadPoolExecutor getRangedAttrSyncInstance() {
		if (rangedAttrSyncExecutor == null) {
			synchronized (ADSyncThreadPoolExecutor.class) {
				if (rangedAttrSyncExecutor == null) {
					new ADSyncThreadPoolExecutor();
				}
			}
		}
		return rangedAttrSyncExecutor;
	}

}
