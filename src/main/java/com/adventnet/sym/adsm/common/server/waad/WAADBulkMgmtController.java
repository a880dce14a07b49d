/*
 * Keeps one process-wide map from bulk-action generation id to its StatusUpdater. Callers register
 * an updater, look it up while the action runs and remove it when done. Hashtable synchronizes
 * each call and rejects null keys or values.
 */
package com.adventnet.sym.adsm.common.server.waad;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.Hashtable;

/**
 * Holds the status updater of each bulk action by generation id.
 *
 */
public class WAADBulkMgmtController {
	
	private Hashtable generationIdVsStatusUpdatorMap = null;
	private static WAADBulkMgmtController instance = null;
	
	private WAADBulkMgmtController(){
		generationIdVsStatusUpdatorMap = new Hashtable();
	}
	
	/**
	 * Creates the single instance lazily on first call, rechecking under the class lock so that
	 * concurrent first callers share one map.
	 */
	public static WAADBulkMgmtController getInstance(){
		if(instance == null){
			synchronized(WAADBulkMgmtController.class){
				if(instance == null){
					instance = new WAADBulkMgmtController();
				}				
			}
		}
		
		return instance;
	}
	
	public void addStatusUpdator(Long generationId, StatusUpdater statusupdater){
		generationIdVsStatusUpdatorMap.put(generationId, statusupdater);
	}
	
	public StatusUpdater removeStatusUpdator(Long generationId){
		return (StatusUpdater)generationIdVsStatusUpdatorMap.remove(generationId);
	}
	
	/**
	 * Returns null when no updater is registered for the id.
	 */
	public StatusUpdater getStatusUpdator(Long generationId){
		if(generationIdVsStatusUpdatorMap.get(generationId) != null){
			return (StatusUpdater)generationIdVsStatusUpdatorMap.get(generationId);
		}
		return null;
	}
}
