/*
 * Queues log messages and delivers them from one background thread to each named forwarder
 * profile. getInstance creates the singleton and starts its run loop on a single-thread executor.
 * The sendMessage overloads wrap a message, a profile list (given or the handler's defaults) and
 * an optional time into a MessageObject and enqueue it. run takes each message and, for every
 * enabled profile, gets the forwarder from LogForwardHandler and sends it the message.
 */
package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class LogForwarderAPI implements Runnable {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * With one thread, messages are delivered one at a time in the order they were enqueued.
	 */
	private static final ExecutorService THREADEXECUTOR = Executors.newFixedThreadPool(1);
	private static LogForwarderAPI instance = null;
	private LinkedBlockingQueue<MessageObject> messageQueue = new LinkedBlockingQueue<MessageObject>();

	/**
	 * Being synchronized means concurrent first calls create one instance and start one loop.
	 */
	public synchronized static LogForwarderAPI getInstance() {
		if (instance == null) {
			instance = new LogForwarderAPI();
			THREADEXECUTOR.execute(instance);
		}
		return instance;
	}
	
	/**
	 * shutdown does not interrupt the loop; run sees isShutdown at its next check and exits, after
	 * the current message or sleep of up to 300 ms.
	 */
	public static void ExecutorServiceShutdown() {
		THREADEXECUTOR.shutdown();
	}

	public void sendMessage(JSONObject msg, List profiles) {
		try {
			MessageObject obj = new MessageObject(msg, profiles);
			// The queue is unbounded, so put does not wait for space; if the thread is
			// interrupted, the message is logged and dropped.
			messageQueue.put(obj);
		} catch (InterruptedException e) {
			logger.log(Level.INFO, "LogForwarderAPI.sendMessage", e);
		}

	}

	public void sendMessage(JSONObject msg) {
		try {
			// Default profiles are resolved when the message is queued, not when it is delivered.
			MessageObject obj = new MessageObject(msg, LogForwardHandler.getInstance().getDefaultProfiles());
			messageQueue.put(obj);
		} catch (InterruptedException e) {
			logger.log(Level.INFO, "LogForwarderAPI.sendMessage", e);
		}
	}

	public void sendMessage(JSONObject msg, Long time) {
		try {
			MessageObject obj = new MessageObject(msg, LogForwardHandler.getInstance().getDefaultProfiles(), time);
			messageQueue.put(obj);
		} catch (InterruptedException e) {
			logger.log(Level.INFO, "LogForwarderAPI.sendMessage", e);
		}
	}

	@Override
	public void run() {
		MessageObject obj = null;
		// Ends once the executor is shut down or the thread is interrupted.
		while (!THREADEXECUTOR.isShutdown() && !Thread.currentThread().isInterrupted()) {
			// The loop polls and sleeps instead of blocking in take, so it can keep checking the
			// shutdown flag.
			if (!messageQueue.isEmpty()) {
				try {
					obj = messageQueue.take();
					for (String profile : obj.getProfiles()) {
						try {
							HashMap config = LogForwardHandler.getInstance().getLogForwarderConfig(profile);
							if (config != null) {
								// The handler's current time zone is added to the config handed to
								// the forwarder.
								config.put("TIMEZONE", LogForwardHandler.getInstance().getTimeZone());
							}
							// IS_ENABLED is cast to String, so a config holding a Boolean there
							// throws, and only that profile is skipped.
							if (config != null && Boolean.parseBoolean((String) config.get("IS_ENABLED"))) {
								LogForwardInterface logForwardInterface = LogForwardHandler.getInstance().getLogForwarderInstance(config);
								// A null time selects the two-argument send; otherwise the stored
								// time is passed too.
								boolean sent = obj.getTime() == null ? logForwardInterface.sendMessage(obj.getMessage(), config) : logForwardInterface.sendMessage(obj.getMessage(), config, obj.getTime());
							}
						} catch (Exception e) {
							// A failure for one profile is logged and the remaining profiles are
							// still tried.
							logger.log(Level.INFO, "LogForwarderAPI.run", e);
						}
					}
				} catch (Exception e) {
					if (e instanceof InterruptedException) {
						// Restoring the interrupt flag makes the while condition end the loop.
						Thread.currentThread().interrupt();
					}
					logger.log(Level.INFO, "LogForwarderAPI.run", e);
				}
			} else {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.log(Level.INFO, "LogForwarderAPI.run", e);
				}
			}
		}
	}
}
