/*
 * Contract for a pool that runs queue processors: adding one more up to a changeable limit,
 * waiting, graceful or forced shutdown, and counts.
 */
package com.calvodex.ads.fw.executors.processor;

public interface ProcessorPoolExecutor
{

	void addProcessor() throws IllegalAccessException;

	void waitForCompletion() throws InterruptedException;

	void shutdown() throws InterruptedException;

	void forceShutdown() throws InterruptedException;

	long getCurrentProcessors();

	long getMaxProcessors();

	void setMaxProcessors( long max_processor );

}
