/*
 * Keeps a process-wide registry from an object-creation id to the StatusUpdater that tracks it.
 * Callers register an updater with addStatusUpdator, fetch it by id, and remove it when done. The
 * single instance is created lazily on first getInstance. The underlying Hashtable synchronizes
 * each individual put, get and remove.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.Hashtable;
import java.util.logging.Logger;

public class FcBulkLayoutController {
	private static Logger logger = Logger.getLogger("FcLogger");
	
	//objectCreationId vs status updater
	private Hashtable objectCreationIdVsStatusMap=null;
		
	private static FcBulkLayoutController handler=null;
	
	private FcBulkLayoutController(){
		objectCreationIdVsStatusMap=new Hashtable();
	}
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static FcBulkLayoutController getInstance(){
		if(handler==null) {
			synchronized(FcBulkLayoutController.class) {
				if (handler == null) {
					handler = new FcBulkLayoutController();
				}
			}
		}
		return handler;
	}
	
	/**
	 * Hashtable refuses null keys and values, so both arguments must be non-null.
	 */
	public void addStatusUpdator(Long  objectCreationId,StatusUpdater statusupdater){
		objectCreationIdVsStatusMap.put(objectCreationId, statusupdater);
	}
	
	public void removeStatusUpdator(Long objectCreationId){
		objectCreationIdVsStatusMap.remove(objectCreationId);
	}
	
	/**
	 * Returns null when no updater is registered under the id.
	 */
	public StatusUpdater getStatusUpdator(Long objectCreationId){
		if(objectCreationIdVsStatusMap.get(objectCreationId)!=null)
			return (StatusUpdater)objectCreationIdVsStatusMap.get(objectCreationId);
		else
			return null;
	}
		
}
