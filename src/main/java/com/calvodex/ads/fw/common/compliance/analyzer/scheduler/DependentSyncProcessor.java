/*
 * Lets analysis threads block on a shared condition until another thread releases them:
 * pauseQueueProcessor waits on the condition, and resumeQueueProcessor wakes every waiter.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DependentSyncProcessor {

	private static final Logger LOGGER = Logger.getLogger(DependentSyncProcessor.class.getName());
	protected final ReentrantLock lock = new ReentrantLock();
	protected final Condition schedule = lock.newCondition();

	public void pauseQueueProcessor() {
		lock.lock();
		try {
			// A signal sent before this await starts is not remembered, so a resume that comes
			// first does not release a later pause. An interrupt is logged, and the thread then
			// carries on.
			schedule.await();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception during the Queue Pause ");
		} finally {
			lock.unlock();
		}
	}

	public void resumeQueueProcessor() {
		lock.lock();
		try {
			schedule.signalAll();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception during the Queue Resume ");
		} finally {
			lock.unlock();
		}
	}
}
