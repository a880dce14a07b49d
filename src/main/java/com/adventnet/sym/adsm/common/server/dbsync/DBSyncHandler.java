/*
 * Feeds technician changes into database synchronization and triggers the push to subscribers.
 * Rows go to the shared publisher, the resulting event is recorded with DBSyncLogHandler, and
 * synchronizeNow then schedules syncWithSubscribers on a shared executor, but only in integrated
 * mode. Batches of technicians are published on a separate thread that holds the caller's map lock
 * while it works and clears the map afterwards. Delegation details list each technician's domains
 * with the names of the roles assigned there.
 */
package com.adventnet.sym.adsm.common.server.dbsync;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.calvodex.ads.fw.common.executors.processor.extended.CommonFixedThreadExecutor;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.Priority;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.dbsync.Publisher;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncHandler {

	private static final Logger LOGGER = Logger.getLogger(DBSyncHandler.class.getName());
	/**
	 * Triggers a background sync with the subscribers when the product is integrated.
	 * 
	 * @param message
	 */
	public static void synchronizeNow(String message) {
		// When the product is not integrated, nothing is scheduled; exceptions from scheduling are
		// only printed.
		try {
			if(CommonUtil.isProductIntegrated())
			{
				LOGGER.log(Level.INFO, "Calling Synchronize , "+message);
				CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.MEDIUM) {
					@Override
					public void run() {
						LOGGER.info("Triggered from wait state for sync : "+message);
						DBSynchronizer.syncWithSubscribers();
					}
				});
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Builds [{domain: [role names]}, ...] for the row's LOGIN_ID, e.g. two domains give two
	 * one-key objects; on failure, the entries built so far are returned.
	 */
	public static JSONArray getTechnicianSyncDelegDetails(Row row){
		JSONArray delegationArray=new JSONArray();
		Long loginId = (Long) row.get("LOGIN_ID");
		try {
			ArrayList<String> domainList = HDTDomainHandler.getDomainNamesList(loginId,false);
			for(String domain : domainList) {
				JSONArray roleList = new JSONArray();
				ArrayList<Long> roleIds = ADMPRoleHandler.getAssignedRolesForTechnician(loginId,domain); 
				for (Long roleId : roleIds) {
					roleList.put(ADMPRoleHandler.getRoleName(roleId));
				}
                delegationArray.put(new JSONObject().put(domain, roleList));
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return delegationArray;
	}

	public static void publishTechnicianSyncModules() {
		String isTechSyncComplete = CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");
		// Runs once: an absent or "false" flag starts the thread, and the flag is set to "true"
		// before publishing, so a publish that throws is not retried on a later call.
		if(isTechSyncComplete==null || isTechSyncComplete.equals("false")) {
			try {
				new Thread(()->{
					LOGGER.log(Level.INFO, "Publishing Technician Sync Modules after upgrade : starts");
					CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_TECH_SYNC_COMPLETE", "true");
					DBSyncModulesContainer.publishExistingData(new String[]{"TechnicianRoleSync", "TechnicianSync"});
					DBSynchronizer.syncWithSubscribers();
					LOGGER.log(Level.INFO, "Publishing Technician Sync Modules after upgrade : completed");
				}, "TechnicianRoleSyncThread").start();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Publishing Technician Sync Modules after upgrade : fails");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Publishes one row and records its event before scheduling the sync; any syncType other than
	 * ADD is logged as an update.
	 */
	public static void runDBSync(Row userRow, String syncType) throws Exception {
		Publisher publisher = DBSyncModulesContainer.getPublisher();
		publisher.addRow(userRow);
		JSONObject toBePublishedEvent = publisher!= null ? publisher.getEventToPublish() : null;
		DBSyncLogHandler.addEvent(toBePublishedEvent);
		if(syncType.equalsIgnoreCase("ADD")) {
			DBSyncHandler.synchronizeNow("Technician add Sync");
		}
		else {
			DBSyncHandler.synchronizeNow("Technician update Sync");
		}
	}

	private static class Action extends Thread
	{
		/**
		 * The caller's own map, not a copy; run locks it and clears it after publishing.
		 */
		private HashMap<Long, String> loginIdVsDBSyncType;
		
		public Action(HashMap<Long,String> loginIdVsDBSyncType)
		{
			this.loginIdVsDBSyncType=loginIdVsDBSyncType;
		}
	
		@Override
		public void run()
		{
			try
			{
				// Holding the map's lock for the whole batch keeps entries from being cleared
				// before they are published, as long as other writers lock the same map.
				synchronized(loginIdVsDBSyncType)
				{
					Iterator iterator = loginIdVsDBSyncType.entrySet().iterator();
					Publisher publisher = DBSyncModulesContainer.getPublisher();
					while(iterator.hasNext()) 
					{
						Map.Entry entry = (Map.Entry)iterator.next();
						Long loginId = (Long)entry.getKey();
						Row userRow = TechnicianHandler.getAccountRow(loginId.toString());
						// All technicians go into one event, which is taken once after the loop.
						publisher.addRow(userRow);
					}
					JSONObject toBePublishedEvent = publisher!= null ? publisher.getEventToPublish() : null;

					DBSyncLogHandler.addEvent(toBePublishedEvent);

					LOGGER.log(Level.INFO,"Going to Trigger DB Sync for Technicians : "+loginIdVsDBSyncType.keySet());
					DBSyncHandler.synchronizeNow("Technician add/update Sync");
					// If an earlier step throws, the map is left uncleared and the error is only
					// printed.
					loginIdVsDBSyncType.clear();
				}
			}
			catch (Exception e) 
			{				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns immediately; the batch is published on a new Action thread.
	 */
	public static void runDBSyncForTechnician(HashMap<Long, String> loginIdVsDBSyncType){ 
		Action action=new Action(loginIdVsDBSyncType);
		action.start();
	}

}
