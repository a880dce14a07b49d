/*
 * Base for queued server actions: a Runnable carrying an int priority, where lower values are
 * polled first.
 */
package com.calvodex.ads.fw.common.threat.action;

public abstract class ThreatAction implements Runnable {

	private final int priority;

	public ThreatAction(int priority) {
		this.priority = priority;
	}

	int getPriority() {
		return priority;
	}

	public enum Priority {
		POLL,
		LOAD,
		CONFIG
	}
}
