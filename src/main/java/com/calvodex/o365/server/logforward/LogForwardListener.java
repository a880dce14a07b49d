/*
 * Batches JSON log messages on a background thread and forwards them one by one through
 * LogForwardHandler. Producers call addToQueue, which appends to a shared list under LOCK. The run
 * loop wakes every 100 ms and swaps the list for an empty one when 50 messages are waiting or 5
 * seconds have passed since it first saw messages. It then sends the swapped batch outside the
 * lock. After stopListening clears the flag and the loop exits, shutdown flushes whatever is left
 * and saves the category timestamps.
 */
package com.calvodex.o365.server.logforward;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogForwardListener extends Thread
{
	private static Logger logger = Logger.getLogger("O365Logger");
	private static volatile LogForwardListener instance = null;
	public static Boolean listen = false;
	private static final int BATCH_COUNT = 50;
	/**
	 * The list is replaced rather than cleared on each flush, so adders must read it inside LOCK
	 * to reach the current list.
	 */
	public static ArrayList<JSONObject> messageQueue = new ArrayList<>(BATCH_COUNT);
	public static final Object LOCK = new Object();

	public static LogForwardListener getInstance()
	{
		if(instance == null)
		{
			synchronized (LogForwardListener.class)
			{
				if(instance == null)
				{
					instance = new LogForwardListener();
				}
			}
		}
		return instance;
	}
	public static void stopListening()
	{
		listen = false;
	}
	public static void addToQueue(JSONObject message)
	{
		try
		{
			synchronized (LOCK)
			{
				messageQueue.add(message);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * A finished Thread cannot be started again, so a dead instance is discarded and a new one is
	 * built; an alive instance is left untouched.
	 */
	public synchronized void startThread()
	{
		try
		{
			if(!LogForwardListener.instance.isAlive() )
			{
				instance = null;
				getInstance();
				// The flag is set before start so that the new thread's loop does not exit at
				// once.
				LogForwardListener.listen = true;
				LogForwardListener.getInstance().start();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	@Override
	public void run()
	{
		try
		{
			// Holds the time the queue was first seen non-empty, and null when no wait is pending;
			// for example, a message first seen at 0 ms is flushed on the first poll after 5000
			// ms, at about 5100 ms.
			Long counter = null;
			while(listen)
			{
				sleep(100);
				// Flush when the batch is full or the oldest queued message has waited more than 5 seconds
				if(messageQueue.size() >= BATCH_COUNT || (counter != null && System.currentTimeMillis()-counter > 5*1000))
				{
					ArrayList<JSONObject> logs= null;
					counter = null;
					synchronized (LOCK)
					{
						// Swapping under the lock lets producers keep adding while the old batch
						// is sent without holding LOCK.
						logs = messageQueue;
						messageQueue = new ArrayList<>(BATCH_COUNT);
					}
					sendLogs(logs);
				}
				else if(messageQueue.size() >0 && counter == null)
				{
					counter = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			shutdown();
		}
	}

	/**
	 * An exception from one message is logged and skips the remaining messages of that batch.
	 */
	private void sendLogs(ArrayList<JSONObject> logs)
	{
		try
		{
			for(int i=0;i<logs.size();i++)
			{
				LogForwardHandler.sendMessage(logs.get(i));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
	private void shutdown()
	{
		try
		{
			if(!messageQueue.isEmpty())
			{
				ArrayList<JSONObject> logs= null;
				synchronized (LOCK)
				{
					logs = messageQueue;
					messageQueue = new ArrayList<>(BATCH_COUNT);
				}
				sendLogs(logs);
			}

		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			// Runs in finally so the timestamps are saved even when the final flush throws.
			LogForwardHandler.saveCategoryVsTimestamp();
		}
	}
}
