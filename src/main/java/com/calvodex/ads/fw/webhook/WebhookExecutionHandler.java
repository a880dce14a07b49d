package com.calvodex.ads.fw.webhook;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide pool that runs webhook executions. The pool size is the MAX_THREADPOOL_SIZE product parameter, 10 when it is not set.
 */
public class WebhookExecutionHandler {

	protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static WebhookExecutionHandler handler = null;
	private ThreadPoolExecutor webhookThreadpoolExec = null;
	private static int maxPoolSize = 10;

	public static WebhookExecutionHandler getInstance() {
		// One pool serves the whole process and is created on first use.
		if (handler == null) {
			synchronized (WebhookExecutionHandler.class) {
				if (handler == null) {
					handler = new WebhookExecutionHandler();
				}
			}
		}
		return handler;
	}

	private WebhookExecutionHandler() {
		if (CommonUtil.getProductParamValue("MAX_THREADPOOL_SIZE") != null) {
			// parseInt throws on a non-numeric value, and creating the handler then fails.
			maxPoolSize = Integer.parseInt(CommonUtil.getProductParamValue("MAX_THREADPOOL_SIZE"));
		}
		LOGGER.log(Level.INFO, "Webhook executor initializing, max size :: " + maxPoolSize);
		// A fixed pool runs at most maxPoolSize webhooks at once. The rest wait in the pool's
		// unbounded queue.
		webhookThreadpoolExec = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxPoolSize);
	}

	/**
	 * A task the pool rejects is not kept, and its audit row is closed with code 0.
	 */
	public Boolean addTask(WebhookExecuteAction task, Long auditId) {
		Boolean taskAdded = false;
		try {
			webhookThreadpoolExec.execute(task);
			taskAdded = true;
		} catch (RejectedExecutionException e) {
			WebhookExecuteAction.auditExecutionCompleted(auditId, 0, "ads.incident_workflow.task_rejected");
			LOGGER.log(Level.INFO, "Failed to add webhook task :: " + auditId);
		}
		return taskAdded;
	}
}
