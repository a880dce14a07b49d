/*
 * Base worker loop that repeatedly pulls elements from a ConcurrentQueue and passes each non-null
 * one to the subclass's process method. run wraps the loop in preInvoke and postInvoke, which keep
 * a static count of running processors across every instance, and checks processStatus before each
 * poll. Other threads end the loop through stop, which takes effect at the next check, or
 * stopIfQueueIsEmpty, which lets the loop drain the remaining elements first. The flags are atomic
 * or volatile so that those calls are seen by the running thread.
 */
package com.calvodex.ads.fw.executors.processor;

import com.calvodex.ads.fw.executors.queue.ConcurrentQueue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public abstract class CommonQueueProcessor<E> implements QueueProcessor<E>
{

	private final long defaultDelay = 1000l;
	/**
	 * Static, so it counts the running loops of all processors in the JVM, not just this instance.
	 */
	protected static final AtomicInteger TOTAL_RUNNING_THREADS = new AtomicInteger();
	protected ConcurrentQueue<E> queue = null;
	protected volatile boolean isCompleted = false;
	protected AtomicBoolean stop = new AtomicBoolean( false ), stopQueueIfempty = new AtomicBoolean( false );
	protected boolean stopIfIntruppted = false;
	private final static Logger LOGGER = Logger.getLogger( CommonQueueProcessor.class.getName() );

	public CommonQueueProcessor( ConcurrentQueue<E> queue ) throws IllegalArgumentException
	{
		if ( queue == null )
		{
			throw new IllegalArgumentException( "Queue Instance cannot be null" );
		}
		this.queue = queue;
	}

	protected E getData() throws InterruptedException
	{
		// defaultDelay is passed where the queue expects nanoseconds, so each poll waits at most
		// 1000 ns and may return null, which run skips.
		return queue.get( defaultDelay );
	}

	public void run()
	{
		preInvoke();
		while ( processStatus() )
		{
			try
			{
				E data = getData();
				if ( data != null )
				{
					process( data );
				}
			}
			catch ( InterruptedException exp )
			{
				LOGGER.fine( "Processor interrupted" );
				// When stopIfIntruppted is false the interrupt is only logged, and the loop checks
				// processStatus again.
				if ( stopIfIntruppted )
				{
					LOGGER.info( "Dispatcher is trying to stop processor" );
					break;
				}
			}
			catch ( Exception exp )
			{
				// A failure in process is logged and the loop moves on to the next element, so one
				// bad element does not end the thread.
				LOGGER.info( "Exception received from process data, details " + exp.getMessage() );
				exp.printStackTrace();
			}
		}
		postInvoke();
	}

	public boolean processStatus()
	{
		if ( stop.get() )
		{
			return false;
		}
		else if ( stopQueueIfempty.get() && queue.size() == 0 )
		{
			return false;
		}
		return true;
	}

	public void preInvoke()
	{
		LOGGER.info( "Total Processors running ,at new start: " + TOTAL_RUNNING_THREADS.incrementAndGet() );
	}

	public int getCurrentRunningThreads()
	{
		return TOTAL_RUNNING_THREADS.get();
	}

	public void postInvoke()
	{
		LOGGER.info( "Total Processors running ,at end : " + TOTAL_RUNNING_THREADS.decrementAndGet() );
		isCompleted = true;
	}

	public abstract void process( E data ) throws Exception;

	public Thread start()
	{
		Thread thred = new Thread( this );
		thred.start();
		return thred;
	}

	public void waitForCompletion() throws InterruptedException
	{
		/**
		 * Method designed to block the current running thread to enter wait state. This method needs to be overridden
		 * and handled as per the implementor logic
		 * 
		 */
	}

	public boolean isCompleted()
	{
		return isCompleted;
	}

	public void stop()
	{
		stop.set( true);
	}

	public void stopIfQueueIsEmpty()
	{
		stopQueueIfempty.set( true );
	}

}
