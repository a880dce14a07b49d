package com.calvodex.rmp.util.workerthreadutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed number of daemon threads, named after the pool, that run WorkerThreads in the order they
 * are given.
 */
public class WorkerThreadPool
{
	private final ExecutorService executorService;

	public WorkerThreadPool(final String poolName, int poolSize)
	{
		final AtomicInteger threadCount = new AtomicInteger();
		executorService = Executors.newFixedThreadPool(poolSize, new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, poolName + "-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void runTask(WorkerThread workerThread)
	{
		executorService.execute(workerThread);
	}
}
