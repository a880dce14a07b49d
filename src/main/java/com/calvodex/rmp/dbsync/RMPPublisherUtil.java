package com.calvodex.rmp.dbsync;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.rmp.common.LogWriter;

/**
 * Publishes the product's data to the products subscribed to it through DB sync.
 */
public class RMPPublisherUtil {

	/**
	 * Once (until IS_TECH_SYNC_COMPLETE is set), publishes the technician and technician role
	 * sync modules and syncs them with the subscribers, on a thread of its own. The flag is set
	 * before publishing, so a failed publish is not retried.
	 */
	public static void publishTechnicianSyncModules() {
		String isTechSyncComplete = CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");
		// Only a missing value or exactly "false" starts the sync; any other text counts as done.
		if (isTechSyncComplete == null || isTechSyncComplete.equals("false")) {
			try {
				new Thread(() -> {
					LogWriter.general.info("Publishing Technician Sync Modules : starts");
					// Set before publishing, so a publish that throws is not started again by a
					// later call.
					CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_TECH_SYNC_COMPLETE", "true");
					DBSyncModulesContainer.publishExistingData(new String[] { "TechnicianRoleSync", "TechnicianSync" });
					DBSynchronizer.syncWithSubscribers();
					LogWriter.general.info("Publishing Technician Sync Modules : completed");
				}, "TechnicianRoleSyncThread").start();
			} catch (Exception e) {
				// Catches only failures in creating or starting the thread; exceptions inside the
				// thread do not reach this catch.
				LogWriter.general.severe("Publishing Technician Sync Modules fails : " + LogWriter.getStackTrace(e));
			}
		}
	}
}
