package com.calvodex.ads.fw.anomalydetection.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed size pool that runs the anomaly detection processors. Tasks beyond the pool size wait
 * in an unbounded queue. getActiveCount counts the tasks running or waiting, so a caller can
 * poll it until all handed-off work is done.
 */
public class ThreadPool
{
	/**
	 * Numbers the pools of this process, so thread names stay distinct when several pools exist,
	 * e.g. AnomalyDetection-pool-2-thread-3.
	 */
	private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
	private final ThreadPoolExecutor executor;
	/**
	 * Counts tasks handed in and not yet finished. The executor's own active count leaves out
	 * queued tasks, so it cannot tell a poller when all work is done.
	 */
	private final AtomicInteger pending = new AtomicInteger(0);

	public ThreadPool(int poolSize)
	{
		final int poolNo = POOL_NUMBER.getAndIncrement();
		ThreadFactory factory = new ThreadFactory() {
			private final AtomicInteger threadNo = new AtomicInteger(1);
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "AnomalyDetection-pool-" + poolNo + "-thread-" + threadNo.getAndIncrement());
				// Daemon threads do not keep the JVM alive at exit.
				thread.setDaemon(true);
				return thread;
			}
		};
		executor = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
	}

	/**
	 * Hands the task to the pool. An exception thrown by the task is logged.
	 */
	public void runTask(final Runnable task)
	{
		// Incremented before the hand-off, so a poller never sees zero while the task is still
		// queued.
		pending.incrementAndGet();
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					} catch (Throwable t) {
						LogWriter.ANOMALY_DETECTION_ML_LOGGER.severe(LogWriter.getStackTrace(t));
					} finally {
						// Decremented in finally, so the count still returns to zero when the task
						// throws.
						pending.decrementAndGet();
					}
				}
			});
		} catch (RuntimeException e) {
			// A rejected task (for example after shutdown) never runs, so its increment is undone
			// before the exception is rethrown.
			pending.decrementAndGet();
			throw e;
		}
	}

	/**
	 * @return number of tasks handed in and not yet finished (running or queued)
	 */
	public int getActiveCount()
	{
		return pending.get();
	}

	/**
	 * Lets the tasks already handed in finish and then stops the threads.
	 */
	public void shutdown()
	{
		executor.shutdown();
	}
}
