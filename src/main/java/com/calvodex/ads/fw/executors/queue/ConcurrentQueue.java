/*
 * Queue contract used by the processors: lock and unlock, three get variants (timed, wait flag,
 * blocking), membership checks, and releaseAll for waking waiting readers.
 */
package com.calvodex.ads.fw.executors.queue;

public interface ConcurrentQueue<E> extends CommonQueue<E>
{
	void lock();

	void unlock();

	int size();

	boolean remove( E data ) throws IllegalArgumentException;

	int getDefaultMaxSize();

	void releaseAll();

	E get( long nanosec ) throws InterruptedException;

	E get( boolean waitFlag ) throws InterruptedException;

	E get() throws InterruptedException;

	boolean contains( E data );
}
