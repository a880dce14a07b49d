/*
 * Runs alert updates on one background worker thread, one audit property object at a time, in the
 * order they were queued. getInstance hands out the current worker and replaces it once it has
 * finished or terminated. addToQueue starts the worker on first use, and hands the item to a new
 * worker if this one has finished. run first waits while a data archive is in progress, then
 * passes each item to AlertHandler.updateAlerts until the queue is empty. addToQueue and pollNext
 * lock the same instance, so an item is never added to a worker that has already stopped polling.
 */
package com.calvodex.o365.server.alert;

import com.calvodex.o365.server.archive.ArchiveUtil;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertListener extends Thread {

	private static volatile AlertListener alertListener;
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Holders are ordered by their priority number, so this queue hands items out in arrival
	 * order.
	 */
	private PriorityBlockingQueue<AuditPropHolder> priorityQueue = new PriorityBlockingQueue<>();
	/**
	 * Incremented before each add, so the first item gets 2, the next 3, and so on; the smallest
	 * number is polled first.
	 */
	private int priority = 1;
	private volatile boolean finished = false;
	public static volatile boolean isAlertRunning = false;

	private AlertListener() {
	}

	public static synchronized AlertListener getInstance() {
		if (alertListener == null) {
			alertListener = new AlertListener();
		} else if (alertListener.getState() == State.TERMINATED || alertListener.finished) {
			alertListener = new AlertListener();
		}
		return alertListener;
	}

	public synchronized void addToQueue(JSONObject auditProps) {
		if (finished) {
			getInstance().addToQueue(auditProps);
			return;
		}
		priority++;
		priorityQueue.add(new AuditPropHolder(auditProps, priority));
		logger.info("UpdateAlert Queue Size ::" + priorityQueue.size());
		if (getState() == State.NEW) {
			start();
		}
	}

	@Override
	public void run() {
		isAlertRunning = true;
		// Checks every 5 seconds; an interrupt is only logged and the wait goes on.
		while (ArchiveUtil.isDataArchiveInProgress()) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		AuditPropHolder auditProps = pollNext();

		while (auditProps != null) {
			// An exception from one item is logged and does not stop the remaining items.
			try {
				AlertHandler.updateAlerts(auditProps.auditProps);
				logger.info("Updating alerts profile id:" + auditProps.auditProps.get("PROFILE_ID") + "Queue size ::"
						+ priorityQueue.size() + " MIN TIME:" + auditProps.auditProps.optLong("MIN_EVENT_DATE", -1)
						+ " MAX TIME:" + auditProps.auditProps.optLong("MAX_EVENT_DATE", -1));
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
			auditProps = pollNext();
		}
	}

	private synchronized AuditPropHolder pollNext() {
		AuditPropHolder next = priorityQueue.poll();
		if (next == null) {
			// Cleared here, before a new instance can start and set it again.
			isAlertRunning = false;
			finished = true;
		}
		return next;
	}

	public static class AuditPropHolder implements Comparable<AuditPropHolder> {

		private JSONObject auditProps;
		private int priority;

		private AuditPropHolder(JSONObject jsonObject, int priority) {
			this.auditProps = jsonObject;
			this.priority = priority;
		}

		@Override
		public int compareTo(AuditPropHolder o) {
			return Integer.compare(this.priority, o.priority);
		}

	}

}
