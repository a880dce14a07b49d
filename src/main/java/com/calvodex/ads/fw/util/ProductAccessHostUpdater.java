/*
 * Scheduled task that rebuilds the current product's access-host list through
 * ProductAccessHostHandler.updateRealTimeProductHosts, only while the FW_PRODUCT_ACCESS_HOSTS_SYNC
 * feature is enabled. Any failure is logged and swallowed, so the task engine never sees the task
 * fail; stopTask does nothing.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductAccessHostUpdater implements Task{

	Logger logger = Logger.getLogger(ProductAccessHostUpdater.class.getName());
	
	@Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
			if(FeatureUtil.isFeatureEnabled("FW_PRODUCT_ACCESS_HOSTS_SYNC")) {
				ProductAccessHostHandler.updateRealTimeProductHosts();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating the Product Hosts");
		}
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

}
