/*
 * Gates the inherited auto-download task by build region. Only a build whose region equals GLOBAL
 * runs the parent task. Any other region, including null, just logs a skip.
 */
package com.calvodex.o365.server.roboupdate;

import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.logging.Level;

public class AutoDownload extends com.calvodex.ads.fw.roboupdate.AutoDownload {
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		if ("GLOBAL".equals(ProductHandler.getBuildRegion())) {
			super.executeTask(taskContext);
		} else {
			CommonConstants.logger.log(Level.INFO, "Auto Update skipped for TAA Build");
		}
	}
}
