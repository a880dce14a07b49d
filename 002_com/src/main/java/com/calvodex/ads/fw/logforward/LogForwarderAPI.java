/*
 * Queues log messages and delivers them on one background thread to each named forwarder profile.
 * The first getInstance call creates the singleton and submits it to a single-thread executor,
 * which starts the worker. sendMessage only enqueues, using either the given profile names or the
 * default profiles. run drains the queue and looks up each profile's cached config and forwarder
 * in LogForwardHandler.
 */
package com.calvodex.ads.fw.logforward;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogForwarderAPI implements Runnable{

	private static Logger logger=Logger.getLogger("ADSLogger");
	/**
	 * With a single thread, messages are delivered in the order they were queued.
	 */
	private static final ExecutorService THREADEXECUTOR=Executors.newFixedThreadPool(1);
    private static LogForwarderAPI instance = null;
	private  LinkedBlockingQueue<MessageObject> messageQueue=new LinkedBlockingQueue<>();
	public static synchronized LogForwarderAPI getInstance()
	{
		if(instance==null)
		{
			instance =  new LogForwarderAPI();
            THREADEXECUTOR.execute(instance);
		}
		return instance;
	}
	public static void ExecutorServiceShutdown()
	{
		THREADEXECUTOR.shutdown();
	}
	/**
	 * The list must hold strings, because run iterates it as String. A non-string element throws
	 * there, and the outer catch skips the rest of that message.
	 */
	public void sendMessage(JSONObject msg,List profiles)
	{
		try
		{
			MessageObject obj=new MessageObject(msg,profiles);
			messageQueue.put(obj);
			
		}
		catch(InterruptedException e)
		{
			logger.log(Level.INFO,"LogForwarderAPI.sendMessage",e);
		}
		
	}
	public void sendMessage(JSONObject msg)
	{
		try
		{
			// Default profiles are resolved when the message is queued, not when it is sent.
			MessageObject obj=new MessageObject(msg,LogForwardHandler.getInstance().getDefaultProfiles());
			messageQueue.put(obj);
		}
		catch(InterruptedException e)
		{
			logger.log(Level.INFO,"LogForwarderAPI.sendMessage",e);
		}
	}
	@Override
	public void run() {
		
		MessageObject obj=null;
		// Polls every 300 ms while the queue is empty and exits once the executor is shut down or
		// the thread is interrupted.
		while(!THREADEXECUTOR.isShutdown() && !Thread.currentThread().isInterrupted()) {
			if(!messageQueue.isEmpty())
			{
				
				try {
					// The queue was checked as non-empty, and this thread is its only consumer, so
					// take returns without waiting.
					obj=messageQueue.take();
					for(String profile : obj.getProfiles()) {
						try {
							JSONObject config=LogForwardHandler.getInstance().getLogForwarderConfig(profile);
							// Disabled or unknown profiles are skipped. A null instance, from a failed
							// class load, throws, and only that profile is skipped; the remaining
							// profiles of that message are still sent.
							if(config!=null && config.getBoolean("IS_ENABLED")) {
								LogForwardInterface instance = LogForwardHandler.getInstance().getLogForwarderInstance(config);
								instance.sendMessage(obj.getMesssage(),config);
							}
						}
						catch(Exception e) {
							logger.log(Level.INFO,"LogForwarderAPI.run",e);
						}
					}
				}
				catch(Exception e) {
					if(e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
					logger.log(Level.INFO,"LogForwarderAPI.run",e);
				}
				

			}
			else
			{
				
				try
				{
					Thread.sleep(300);
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
					logger.log(Level.INFO,"LogForwarderAPI.run",e);
				}
			}
			
		}
		
	}

}
