/*
 * Starts a scheduled sync for the app config named in the job inputs. It first sets the current
 * user from the ZUID input if none is set yet, then marks the sync properties as a scheduled sync
 * before passing them to the sync controller.
 */
package com.calvodex.wsmfw.apf.sync.tasks;

import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.sync.service.APFSyncController;

import java.util.Properties;
import java.util.logging.Logger;

public class APFSyncTask extends TaskEngineTask {

    public static final Logger LOGGER = Logger.getLogger(APFSyncTask.class.getName());

    @Override
    public void execute(long jobID) throws Exception {
        LOGGER.info("Starting APF Sync Task with Job Id :: " + jobID);
        Long appConfigID = Long.valueOf(this.defaultInputs.get("APP_CONFIG_ID"));
        // An existing thread-local user is kept, and the input ZUID is used only when no user is
        // set and the key is present.
        if (ADSSaSThreadLocal.getCurrentZuid() == null && this.defaultInputs.containsKey("ZUID")) {
            long zuid = Long.parseLong(this.defaultInputs.get("ZUID"));
            ADSSaSThreadLocal.setCurrentZuid(zuid);
        }
        Properties syncProperties = new Properties();
        APFApplicationUtil.setIsScheduledSyncProperty(syncProperties);
        APFSyncController.initiateSync(appConfigID, syncProperties);
        LOGGER.info("APF Sync Task completed, Job id :: " + jobID);
    }
}
