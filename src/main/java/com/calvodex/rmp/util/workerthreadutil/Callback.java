package com.calvodex.rmp.util.workerthreadutil;

/**
 * Called by a WorkerThread once its task has ended, successfully or not.
 */
public interface Callback
{
	/**
	 * This runs on the worker's own thread, from the finally block of run, so it also follows a
	 * task that threw.
	 */
	void call(WorkerThread workerThread);
}
