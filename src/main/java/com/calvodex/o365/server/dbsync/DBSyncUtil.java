/*
 * Triggers replication of local data changes to subscribers. synchronizeNow queues an asynchronous
 * sync on a shared executor, and synchronize runs one directly and returns its result.
 */
package com.calvodex.o365.server.dbsync;

import com.calvodex.ads.fw.common.executors.processor.extended.CommonFixedThreadExecutor;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.Priority;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DBSyncUtil {
	private static Logger logger = Logger.getLogger("O365Logger");

	public static synchronized void synchronizeNow(String message) {
		try {
			// In an integrated product, only tenant add and delete messages trigger a sync. Either
			// way, the product must report itself as integrated.
			if(!ProductHandler.isIntegratedProduct || message.equals("Tenant Added") || message.equals("Tenant Deleted"))	//No I18N
			{
				if(CommonUtil.isProductIntegrated())
				{
					logger.log(Level.INFO, "Calling Synchronize : " + message);
					// The sync runs later on the shared fixed pool at MEDIUM priority, so this
					// method returns before syncing finishes.
					CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.MEDIUM) {
						public void run() {
							logger.info("Triggered from wait state for syn : " + message);//No I18N
							DBSynchronizer.syncWithSubscribers();
						}
					});
				}
			}
		} catch (Exception ex) {
			// Exceptions from queuing the sync are logged, not thrown.
			logger.log(Level.INFO, "Exception occured while syncing " + ex.getMessage(), ex);//No I18N
		}
	}

	public static JSONArray synchronize(boolean... forcePublish) throws Exception {
		// Each call uses a fresh synchronizer and passes the optional force flags through
		// unchanged.
		return new DBSynchronizer().synchronize(forcePublish);
	}
}
