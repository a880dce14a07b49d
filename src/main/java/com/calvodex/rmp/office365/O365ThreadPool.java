package com.calvodex.rmp.office365;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool that runs the Microsoft 365 backup collectors; collectors beyond its size wait in its queue.
 */
public class O365ThreadPool
{
	private static final int POOL_SIZE = 5;

	private static final O365ThreadPool INSTANCE = new O365ThreadPool();

	private final ExecutorService executorService;

	private O365ThreadPool()
	{
		// Five fixed threads over an unbounded queue: no collector is rejected, and the sixth
		// waits for a free thread.
		executorService = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
			Thread thread = new Thread(runnable, "O365ThreadPool");
			// Daemon threads do not hold the JVM open at shutdown.
			thread.setDaemon(true);
			return thread;
		});
	}

	public static O365ThreadPool getInstance()
	{
		return INSTANCE;
	}

	public ExecutorService getExecutorService()
	{
		return executorService;
	}
}
