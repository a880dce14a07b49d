/*
 * Runs one shared QueueProcessor instance on several pool threads: each addProcessor call submits
 * the same object again, so all threads share its queue and stop flags. A fixed-size
 * ThreadPoolExecutor supplies the threads, while max_proceesors is a separate admission limit
 * checked against the active count. Both shutdown forms wait on the processor's own
 * waitForCompletion before shutting the pool; the forced form first calls stop on the processor.
 */
package com.calvodex.ads.fw.executors.processor;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorPoolExecutorImpl<E> implements ProcessorPoolExecutor
{
	private final AtomicLong max_proceesors = new AtomicLong( 0 );
	private final ThreadPoolExecutor threadPoolExecutor;
	private final QueueProcessor<E> processor;
	private final static Logger LOGGER = Logger.getLogger( ProcessorPoolExecutorImpl.class.getName() );

	public ProcessorPoolExecutorImpl( QueueProcessor<E> processor, int maxProcessors ) throws IllegalArgumentException
	{
		this( processor, processor.getClass().getName(), maxProcessors );
	}

	public ProcessorPoolExecutorImpl( QueueProcessor<E> processor, String threadName, int maxProcessors ) throws IllegalArgumentException
	{
		max_proceesors.set( maxProcessors );
		this.processor = Objects.requireNonNull( processor );
		// Core and maximum sizes are both maxProcessors and the work queue is unbounded, so the
		// pool never grows past that count. A value below 1 makes the constructor throw
		// IllegalArgumentException. Each worker is renamed to threadName before every task.
		threadPoolExecutor = new ThreadPoolExecutor( maxProcessors, maxProcessors, 0l, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>() )
		{
			@Override
			protected void beforeExecute( Thread thread, Runnable runnable )
			{
				thread.setName( threadName );
				super.beforeExecute( thread, runnable );
			}
		};
	}

	@Override
	public void addProcessor() throws IllegalAccessException
	{
		LOGGER.info( "addProcessor called from TempFileWriter currentProcessor : " + threadPoolExecutor.getActiveCount() );
		// getActiveCount is an approximate count. A refused call throws IllegalAccessException
		// carrying the JSON from toString.
		if ( threadPoolExecutor.getActiveCount() < max_proceesors.get() )
		{
			threadPoolExecutor.execute( processor );
		}
		else
		{
			throw new IllegalAccessException( "Unable to allocate resource, " + toString() );
		}
	}

	@Override
	public long getCurrentProcessors()
	{
		return threadPoolExecutor.getActiveCount();
	}

	@Override
	public void shutdown() throws InterruptedException
	{
		// Without an earlier stop request this returns only once the processor threads end on
		// their own, for example after stopIfQueueIsEmpty has drained the queue.
		waitForCompletion();
		threadPoolExecutor.shutdown();
	}

	@Override
	public void forceShutdown() throws InterruptedException
	{
		processor.stop();
		waitForCompletion();
		threadPoolExecutor.shutdown();
	}

	@Override
	public void waitForCompletion() throws InterruptedException
	{
		long time = System.currentTimeMillis();
		LOGGER.info( "In WaitBlock of ProcessorPoolExecutor at time :  " + System.currentTimeMillis() );
		processor.waitForCompletion();
		LOGGER.info( "Releasing from WaitBlock of ProcessorPoolExecutor at time :  " + System.currentTimeMillis() );
		LOGGER.info( "Wait Time in ProcessorPoolExecutor : " + ( System.currentTimeMillis() - time ) );
	}

	@Override
	public long getMaxProcessors()
	{
		return max_proceesors.get();
	}

	@Override
	public void setMaxProcessors( long maxProcessor )
	{
		// Zero and negative values are ignored. Only the admission limit changes: raising it from
		// 2 to 3 on a pool built with 2 lets a third submission through, but that task waits in
		// the pool's queue until a thread is free.
		if ( maxProcessor > 0 )
		{
			max_proceesors.set( maxProcessor );
		}
	}

	@Override
	public String toString()
	{
		JSONObject jon = new JSONObject();
		try
		{
			jon.put( "CURRENT_PROCESSOR", threadPoolExecutor.getActiveCount() );
			jon.put( "MAX_PROCESSOR", max_proceesors.get() );
		}
		catch ( JSONException e )
		{
			LOGGER.info( "Error while inserting into JSONObject" );
		}
		return jon.toString();
	}
}
