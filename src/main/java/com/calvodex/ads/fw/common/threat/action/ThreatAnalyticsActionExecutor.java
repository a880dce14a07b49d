/*
 * Runs the same drain loop as CreatorActionExecutor, but supports stopping by POLL priority, and
 * an interrupt leaves the thread's interrupt flag set when run returns.
 */
package com.calvodex.ads.fw.common.threat.action;

import java.util.concurrent.locks.ReentrantLock;

public class ThreatAnalyticsActionExecutor extends ThreatActionExecutor {

	public ThreatAnalyticsActionExecutor(long serverId, ReentrantLock serverActionsLock) {
		super(serverId, serverActionsLock);
	}

	@Override
	public void startAction(ThreatAction threatAction) {
		serverActions.add(threatAction);
	}

	@Override
	public boolean stop() {
		serverActions.clear();
		return true;
	}

	@Override
	public boolean stopAction(ThreatAction.Priority threatActionPriority) {
		// A POLL stop clears queued actions of every priority, not only POLL ones; any other
		// priority is refused with false.
		if (threatActionPriority == ThreatAction.Priority.POLL) {
			serverActions.clear();
			return true;
		}
		return false;
	}

	@Override
	public boolean stopAction(ThreatAction.Priority threatActionPriority, Object actionIdentifier) {
		// The identifier is ignored, so stopping works by priority alone.
		return stopAction(threatActionPriority);
	}

	@Override
	public void run() {
		ThreatAction threatAction = serverActions.poll();
		if (threatAction == null) {
			return;
		}

		do {
			threatAction.run();

			serverActionsLock.lock();
			try {
				// The interrupt flag is set again, and run returns without polling, so queued
				// actions stay and this executor stays registered in the map.
				if (Thread.currentThread().isInterrupted()) {
					Thread.currentThread().interrupt();
					return;
				}

				threatAction = serverActions.poll();
				if (threatAction == null) {
					ThreatActionExecutorServiceAPI.removeServerActionExecutor(serverId);
				}
			} finally {
				serverActionsLock.unlock();
			}
		} while (threatAction != null);
	}
}
