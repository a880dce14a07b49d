/*
 * Drains one server's priority queue of actions on a pool thread, running each action outside the
 * shared server lock and polling the next one inside it. When the queue is empty, it removes this
 * server's executor from the service's executor map. stop empties the queue, and both
 * priority-based stopAction variants throw UnsupportedOperationException.
 */
package com.calvodex.ads.fw.common.threat.action;

import java.util.concurrent.locks.ReentrantLock;

public class CreatorActionExecutor extends ThreatActionExecutor {

	public CreatorActionExecutor(long serverId, ReentrantLock serverActionsLock) {
		super(serverId, serverActionsLock);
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
				// After an interrupt, such as one from cancelling the server's future, the flag is
				// cleared and run returns, leaving queued actions and this executor's map entry in
				// place.
				if (Thread.currentThread().isInterrupted()) {
					Thread.interrupted();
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
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean stopAction(ThreatAction.Priority threatActionPriority, Object actionIdentifier) {
		throw new UnsupportedOperationException();
	}
}
