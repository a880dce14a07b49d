/*
 * A scheduled task that starts a full object sync for every app entity of the app config named by
 * the FS_APP_CONFIG_ID job input. It first restores the current ZUID from the ZUID input when the
 * thread has none. Any exception is logged at SEVERE and not rethrown, so execute returns normally
 * even when the sync could not start.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.sync;

import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.discovery.sync.APFObjectSyncHandler;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class APFDiscoveryDataFullSyncTask extends TaskEngineTask {

	private static final Logger LOGGER = Logger.getLogger("APFLogger");

	public void execute(long jobId) throws Exception {
		try {
			// A missing or non-numeric input makes Long.valueOf throw NumberFormatException, which
			// the catch below logs.
			Long appConfigId = Long.valueOf(defaultInputs.get("FS_APP_CONFIG_ID"));

			// An existing thread ZUID is kept; the input is used only when none is set and the key
			// is present.
			if ((ADSSaSThreadLocal.getCurrentZuid() == null) && defaultInputs.containsKey("ZUID")) {
				long zuid = Long.parseLong(defaultInputs.get("ZUID"));
                ADSSaSThreadLocal.setCurrentZuid(zuid);
            }
			List<APFAppEntity> appEntities = APFApplicationCommonUtil.getAppEntities(appConfigId);
			List<Long> appEntityIds = appEntities.stream().map(APFAppEntity::getAppEntityId).collect(Collectors.toList());

			APFObjectSyncHandler.initiateAzureFullSyncObjects(appConfigId, appEntityIds);
		} catch (Exception e) {
			// Only the exception's text is logged, without its stack trace.
			LOGGER.log(Level.SEVERE, "Exception occurred while execute syncNow :: " + e);
		}
	}

}
