/*
 * Processor variant in which one instance runs on several threads at once, coordinated by a fair
 * lock. Its reads block on the queue's notEmpty condition instead of polling. For that reason stop
 * and stopIfQueueIsEmpty set their flag and then call releaseAll to wake the blocked threads,
 * which receive null and check processStatus again. threadsPerObject counts this instance's
 * running threads, and only the last one to finish marks the instance completed and signals the
 * callers of waitForCompletion.
 */
package com.calvodex.ads.fw.executors.processor;

import com.calvodex.ads.fw.executors.queue.ConcurrentQueue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public abstract class ConcurrentQueueProcessor<E> extends CommonQueueProcessor<E>
{
	private final static Logger LOGGER = Logger.getLogger( ConcurrentQueueProcessor.class.getName() );
	protected final ReentrantLock lock = new ReentrantLock( true );
	protected final Condition isExited = lock.newCondition();
	protected AtomicInteger threadsPerObject = new AtomicInteger();

	public ConcurrentQueueProcessor( ConcurrentQueue<E> queue ) throws IllegalArgumentException
	{
		super( queue );
	}

	protected E getData() throws InterruptedException
	{
		// Blocks while the queue is empty unless drain mode is set; in drain mode an empty queue
		// returns null at once, so processStatus then ends the loop.
		return queue.get( !stopQueueIfempty.get() );
	}

	public void stop()
	{
		lock.lock();
		try
		{
			LOGGER.info( "Stop processor hook called in ConcurrentQueueProcessor" );
			super.stop();
			queue.releaseAll();
		}
		finally
		{
			lock.unlock();
		}

	}

	public void stopIfQueueIsEmpty()
	{
		lock.lock();
		try
		{
			LOGGER.info( "stopIfQueueIsEmpty hook called in ConcurrentQueueProcessor , current queue size :" + queue.size() );
			super.stopIfQueueIsEmpty();
			queue.releaseAll();
		}
		finally
		{
			lock.unlock();
		}

	}

	public void preInvoke()
	{
		lock.lock();
		try
		{
			LOGGER.info( "Total Processors running for current Object,at start : " + threadsPerObject.incrementAndGet() );
			super.preInvoke();
		}
		finally
		{
			lock.unlock();
		}
	}

	public void postInvoke()
	{
		lock.lock();
		try
		{
			LOGGER.info( "Total Processors running for current Object ,at end : " + threadsPerObject.decrementAndGet() );
			super.postInvoke();
			// Overrides the true that super.postInvoke set. With 3 threads, the first two exits
			// leave the count at 2 and then 1, so isCompleted stays false until the third exits.
			isCompleted = threadsPerObject.get() == 0;
			if ( isCompleted )
			{
				LOGGER.info( "going to process SignalAll" );
				isExited.signalAll();
				LOGGER.info( "SignalAll sent" );
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	public void waitForCompletion() throws InterruptedException
	{
		lock.lock();
		try
		{
			if ( !isCompleted )
			{
				LOGGER.info( "Processor is queued in wait block" );
				isExited.await();
				LOGGER.info( "Processor is dequeued from wait block" );
			}
			else
			{
				LOGGER.info( "Processor already completed its itearations" );
			}
		}
		finally
		{
			lock.unlock();
		}

	}

}
