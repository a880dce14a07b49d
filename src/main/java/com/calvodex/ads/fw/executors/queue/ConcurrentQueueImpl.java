/*
 * Wraps a BlockingQueue, bounded to 1000 elements by default. A stopQueue flag, toggled by lock
 * and unlock, refuses inserts, and a notEmpty condition is what blocking reads in get(boolean)
 * wait on. Every successful add or put signals one waiter, and releaseAll signals all of them so
 * that blocked readers can exit. The timed and no-argument get calls use the underlying queue
 * directly and ignore the condition.
 */
package com.calvodex.ads.fw.executors.queue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentQueueImpl<E> implements ConcurrentQueue<E>
{
	protected BlockingQueue<E> queue = null;
	private boolean stopQueue = false;
	private final int default_maxsize = 1000;
	protected final ReentrantLock lock = new ReentrantLock();
	protected final Condition notEmpty = lock.newCondition();


	public ConcurrentQueueImpl()
	{
		queue = new ArrayBlockingQueue<>( default_maxsize );
	}

	/**
	 * ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
	 */
	public ConcurrentQueueImpl( int maxSize )
	{
		this( new ArrayBlockingQueue<E>( maxSize ) );
	}

	public ConcurrentQueueImpl( BlockingQueue<E> queue )
	{
		this.queue = queue;
	}

	public boolean remove( E data ) throws IllegalArgumentException
	{
		boolean status = true;
		if ( data == null )
		{
			throw new IllegalArgumentException( "Invalid value requested" );
		}
		if(contains(data) )
		{

			status = queue.remove( data );
		}
		return status;
	}

	public int size()
	{
		return queue.size();
	}

	public E get( long nanosec ) throws InterruptedException
	{
		E data = queue.poll( nanosec, TimeUnit.NANOSECONDS );
		return data;
	}

	public E get( boolean waitFlag ) throws InterruptedException
	{
		lock.lock();
		E data = null;
		try
		{
			// Waits at most once: if releaseAll sends a signal and nothing has been added, poll
			// returns null rather than waiting again.
			if ( ( queue.size() == 0 ) && ( waitFlag ) )
			{
				notEmpty.await();
			}
			data = queue.poll();
		}
		finally
		{
			lock.unlock();
		}
		return data;
	}

	public E get() throws InterruptedException
	{
		E data = queue.take();
		return data;
	}

	public void add( E data ) throws Exception
	{
		if ( data == null )
		{
			throw new IllegalArgumentException( "Null value not allowed" );
		}
		if ( stopQueue )
		{
			throw new IllegalStateException( "The Queue has been locked, please unlock before add data" );
		}

		// For a bounded queue, add throws IllegalStateException when the queue is full, whereas
		// put blocks until space is free.
		queue.add( data );
		signal();
	}

	private void signal()
	{
		lock.lock();
		try
		{
			notEmpty.signal();
		}
		finally
		{
			lock.unlock();
		}
	}

	private void signalAll()
	{
		lock.lock();
		try
		{
			notEmpty.signalAll();
		}
		finally
		{
			lock.unlock();
		}
	}

	public void put( E data ) throws Exception
	{
		if ( data == null )
		{
			throw new IllegalArgumentException( "Null value not allowed" );
		}
		if ( stopQueue )
		{
			throw new IllegalStateException( "The Queue has been locked, please unlock before add data" );
		}
		queue.put( data );
		signal();
	}

	public void lock()
	{
		// Only sets a flag that add and put check; it does not take the ReentrantLock.
		stopQueue = true;
	}

	public void unlock()
	{
		stopQueue = false;
	}

	public int getDefaultMaxSize()
	{
		return default_maxsize;
	}

	public void releaseAll()
	{
		signalAll();
	}

	public boolean contains( E data )
	{
		return queue.contains(data);
	}
}
