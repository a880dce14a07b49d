/*
 * Shared base for per-server executors: holds the server id, the server's lock and a priority
 * queue of pending actions that subclasses drain in run. startAction(Runnable) wraps a plain task
 * as a POLL-priority action.
 */
package com.calvodex.ads.fw.common.threat.action;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ThreatActionExecutor implements Runnable {

	protected final long serverId;
	protected final ReentrantLock serverActionsLock;
	/**
	 * Ordered by ascending priority int, so POLL (ordinal 0) is polled before LOAD (1) and CONFIG
	 * (2); actions with equal priority have no defined order.
	 */
	protected final PriorityQueue<ThreatAction> serverActions = new PriorityQueue<>(1, new Comparator<ThreatAction>() {
		@Override
		public int compare(ThreatAction o1, ThreatAction o2) {
			if (o1 == null || o2 == null) {
				return -1;
			}
			return Integer.compare(o1.getPriority(), o2.getPriority());
		}
	});

	protected ThreatActionExecutor(long serverId, ReentrantLock serverActionsLock) {
		this.serverId = serverId;
		this.serverActionsLock = serverActionsLock;
	}

	public void startAction(Runnable runnable) {
		serverActions.add(new ThreatAction(ThreatAction.Priority.POLL.ordinal()) {

			@Override
			public void run() {
				runnable.run();
			}
		});
	}

	public abstract void startAction(ThreatAction threatAction);

	public abstract boolean stop();

	public abstract boolean stopAction(ThreatAction.Priority threatActionPriority);

	public abstract boolean stopAction(ThreatAction.Priority threatActionPriority, Object actionIdentifier);
}
