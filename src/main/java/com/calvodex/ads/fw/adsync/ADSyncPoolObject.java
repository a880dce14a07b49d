/*
 * Queues AD sync tasks and hands them to thread pools one at a time, but only after none of their
 * dependent objects is still being synced. addToPool appends a Hashtable describing each task to
 * syncThreads and starts an Action thread when the action field is null. Action works through the
 * list from the head, polling ADSyncStatusUpdater every 500 ms while the head is blocked. Once the
 * head is free, Action registers the object as in the pool, submits the task to the pool chosen by
 * threadPoolExecutorType and drops the entry.
 */
package com.calvodex.ads.fw.adsync;

import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.adsync.syncthreadpool.ADSyncThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

public class ADSyncPoolObject
{
	protected static Logger adSyncLogger			=  Logger.getLogger("ADSyncLogger");
	/**
	 * Tasks are taken in the order they were added. A blocked head delays every entry behind it.
	 */
	protected ArrayList<Hashtable>				syncThreads			= null;
	private   Action							action;

	public ADSyncPoolObject()
	{
		syncThreads		= new ArrayList<Hashtable>();
	}

	/**
	 * With no dependency list given, the object depends only on itself. It therefore waits while
	 * the same objectId is already being synced.
	 */
	public void addToPool(Long regID, String domainName, Long objectId, AsynchronousADSyncThreadHandler asyncThread, Integer threadPoolExecutorType)
	{
		ArrayList<Long> dependentObjectIds	= new ArrayList<Long>();
		dependentObjectIds.add(objectId);

		addToPool(regID, domainName, objectId, asyncThread, threadPoolExecutorType, dependentObjectIds);
	}
			
	public void addToPool(Long regID, String domainName, Long objectId, AsynchronousADSyncThreadHandler asyncThread, Integer threadPoolExecutorType, ArrayList<Long> dependentObjectIds)
	{
		Hashtable	hash	= new Hashtable();
		hash.put("regID", regID);
		hash.put("domainName", domainName);
		hash.put("objectId", objectId);
		hash.put("asyncThread", asyncThread);
		hash.put("threadPoolExecutorType", threadPoolExecutorType);
		hash.put("dependentObjectIds", dependentObjectIds);

		syncThreads.add(hash);

		if(action == null)
		{
			Action	action	= new Action();
			action.start();
		}
	}

	class Action extends Thread
	{
		public Action()
		{
		}

		@Override
		public void run()
		{
			try
			{
				while(Boolean.TRUE && !syncThreads.isEmpty())
				{
					// The head is read but not removed yet, so a task that is waiting stays in
					// place.
					Hashtable										hash					= syncThreads.get(0);
					Long											regID					= (Long)hash.get("regID");
					String											domainName				= (String)hash.get("domainName");
					Long											objectId				= (Long)hash.get("objectId");
					AsynchronousADSyncThreadHandler					asyncThread				= (AsynchronousADSyncThreadHandler)hash.get("asyncThread");
					Integer											threadPoolExecutorType	= (Integer)hash.get("threadPoolExecutorType");
					ArrayList<Long>									dependentObjectIds		= (ArrayList<Long>)hash.get("dependentObjectIds");

					// Wait until none of the dependent objects is still being synced
					if(ADSyncStatusUpdater.getInstance().isObjectIdInPool(domainName, dependentObjectIds))
					{
						Thread.sleep(500L);
						continue;
					}

					// The object is marked before submission, so later tasks that depend on it
					// wait for it.
					ADSyncStatusUpdater.getInstance().addToPool(domainName, objectId);

					// VIEW and RANGED constants select their pools; any other type goes to the
					// total-sync pool.
					if(threadPoolExecutorType == ADSyncThreadPoolExecutor.VIEW_ATTR_THREAD_POOL_EXECUTOR)
					{
						adSyncLogger.info("regId: "+regID+" - add to viewThreadPool of objectId "+objectId+" for domainName "+domainName);
						ADSyncThreadPoolExecutor.getInstance().submit(asyncThread);
					}
					else if(threadPoolExecutorType == ADSyncThreadPoolExecutor.RANGED_ATTR_THREAD_POOL_EXECUTOR)
					{
						adSyncLogger.info("regId: "+regID+" - add to rangedAttrThreadPool of objectId "+objectId+" for domainName "+domainName);
						ADSyncThreadPoolExecutor.getRangedAttrSyncInstance().submit(asyncThread);
					}
					else
					{
						adSyncLogger.info("regId: "+regID+" - add to totalThreadPool of objectId "+objectId+" for domainName "+domainName);
						ADSyncThreadPoolExecutor.getTotalSyncInstance().submit(asyncThread);
					}
					// The entry is removed only after a successful submit. If submit throws, the
					// entry stays at the head.
					syncThreads.remove(0);
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupt during the sleep, ends this thread.
				e.printStackTrace();
			}
		}
	}
}
