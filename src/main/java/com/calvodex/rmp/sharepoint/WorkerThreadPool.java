/*
 * Runs tasks on a fixed-size thread pool and tracks them two ways: runTask keeps each submitted
 * task's Future for later cancellation, and worker threads add and remove themselves through
 * register and unRegister while they run. terminate shuts the pool down and, depending on its
 * flags, records a reason, cancels queued futures, tells registered workers to stop and waits for
 * the pool to finish.
 */
package com.calvodex.rmp.sharepoint;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool for running worker threads.
 */
public class WorkerThreadPool
{
	public ExecutorService executorService;
	/**
	 * Guarded by this, through the synchronized methods and the synchronized block in terminate.
	 */
	private List<Future> futures;
	public List<WorkerThread> runningWorkerThreads;
	/**
	 * Set only when terminate receives a non-null reason, after which checkForTermination throws.
	 */
	public boolean forceTerminate;
	public String terminationReason;

	public WorkerThreadPool(int threadCount)
	{
		// The casts to ThreadPoolExecutor elsewhere depend on this factory returning that type.
		executorService = Executors.newFixedThreadPool(threadCount);
		futures = new ArrayList<>();
		runningWorkerThreads = new ArrayList<WorkerThread>();
	}

	public synchronized void runTask(List<Runnable> tasks) throws Exception
	{
		for (Runnable task : tasks)
		{
			runTask(task);
		}
	}

	public synchronized Future runTask(Runnable task)
	{
		try
		{
			// Rejected tasks are put back on the queue, blocking until there is room.
			((ThreadPoolExecutor) executorService).setRejectedExecutionHandler
			(
				new RejectedExecutionHandler()
				{
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
					{
						try
						{
							// put blocks until the queue has room; if interrupted, the task is
							// logged and dropped.
							executor.getQueue().put(r);
						}
						catch (InterruptedException e)
						{
							LogWriter.sharepoint.severe("Exception in WorkerThreadPool.runTask(): " + LogWriter.getStackTrace(e));
						}
					}
				}
			);

			return addFuture(executorService.submit(task));
		}
		catch (Exception rejEx)
		{
			LogWriter.sharepoint.severe("Exception in WorkerThreadPool.runTask(): " + LogWriter.getStackTrace(rejEx));
			// Callers get null instead of a Future when submission fails.
			return null;
		}
	}

	private Future addFuture(Future future)
	{
		futures.add(future);
		return future;
	}

	public synchronized int getQueueSize()
	{
		BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
		return queue.size();
	}

	public void shutdown()
	{
		executorService.shutdown();
	}

	public void register(WorkerThread workerThread) throws Exception
	{
		// Checked before adding, so a worker cannot join the list once a forced termination is
		// recorded.
		checkForTermination();

		synchronized (runningWorkerThreads)
		{
			runningWorkerThreads.add(workerThread);
		}
	}

	public void unRegister(WorkerThread workerThread)
	{
		synchronized (runningWorkerThreads)
		{
			runningWorkerThreads.remove(workerThread);
		}
	}

	public boolean isTerminated()
	{
		try
		{
			return executorService.isTerminated();
		}
		catch (Exception e)
		{
			LogWriter.sharepoint.severe("Exception in WorkerThreadPool.isTerminated(): " + LogWriter.getStackTrace(e));
			// A failed check is reported as terminated.
			return true;
		}
	}

	public void terminateAndAwaitTermination()
	{
		// Waits for queued and running tasks to finish, cancelling nothing and recording no
		// reason.
		terminate(true, false, false, null);
	}

	public void terminate(boolean awaitTermination, boolean cancelFutureTasks, boolean cancelRunningTasks, String terminationReason)
	{
		shutdown();

		if (terminationReason != null)
		{
			forceTerminate = true;
			this.terminationReason = terminationReason;
		}

		if (cancelFutureTasks)
		{
			synchronized (this)
			{
				for (Future future : futures)
				{
					// cancel(false) does not interrupt tasks that have started; those are reached
					// only through cancelRunningTasks.
					future.cancel(false);
				}

				futures.clear();
			}
		}

		if (cancelRunningTasks)
		{
			synchronized (runningWorkerThreads)
			{
				for (WorkerThread workerThread : runningWorkerThreads)
				{
					// Passes the stored reason, which may come from an earlier call or be null.
					workerThread.terminate(this.terminationReason);
				}
			}
		}

		if (awaitTermination)
		{
			try
			{
				// A wait of Long.MAX_VALUE seconds has no practical limit; interruption only
				// prints the trace and returns.
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void checkForTermination() throws Exception
	{
		if (forceTerminate)
		{
			throw new Exception(terminationReason);
		}
	}
}
