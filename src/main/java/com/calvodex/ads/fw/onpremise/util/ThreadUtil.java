/*
 * Submits work to one cached thread pool shared by the whole JVM, which creates threads on demand
 * and reuses idle ones.
 */
package com.calvodex.ads.fw.onpremise.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadUtil {
	private static ExecutorService executorService =  Executors.newCachedThreadPool();
	
	public static void executeTask(Runnable runnable) {
		executorService.submit(runnable);
	}
	
	/**
	 * Futures come back in the order of the callables, and submitting does not wait for any of
	 * them.
	 */
	public static <T> List<Future<T>> executeTask(List<Callable<T>> callables) {
		List<Future<T>> futures = new ArrayList<Future<T>>();
		for (int i = 0; i < callables.size(); i++) {
			Future<T> future = executorService.submit(callables.get(i));
			futures.add(future);
		}

		return futures;
	}

	public static ExecutorService getExecutorService() {
		return executorService;
	}
}
