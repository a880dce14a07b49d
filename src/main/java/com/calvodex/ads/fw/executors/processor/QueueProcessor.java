/*
 * Runnable contract for a worker that drains a queue: lifecycle hooks around the run, stop
 * requests, completion checks and waiting, and per-element processing.
 */
package com.calvodex.ads.fw.executors.processor;

public interface QueueProcessor<E> extends Runnable
{

	void preInvoke();

	void postInvoke();

	void stop() throws InterruptedException;

	Thread start();

	boolean isCompleted();

	void waitForCompletion() throws InterruptedException;

	int getCurrentRunningThreads();

	void process( E data ) throws Exception;

	void stopIfQueueIsEmpty();

	boolean processStatus();
}
