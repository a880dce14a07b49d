/*
 * Minimal enqueue contract with two insertion methods, add and put.
 */
package com.calvodex.ads.fw.executors.queue;

public interface CommonQueue<E>
{
	void add( E data ) throws Exception;

	void put( E data ) throws Exception;
}
