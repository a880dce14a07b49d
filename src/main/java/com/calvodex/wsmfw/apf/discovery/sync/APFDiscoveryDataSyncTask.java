/*
 * Scheduled task that starts an object sync from its stored inputs. APP_CONFIG_ID is a numeric
 * string and SELECTED_OBJECTS is a JSON array string of ids. Unlike syncNow, the ids are passed on
 * without removing duplicates. Any exception is logged and not rethrown, so execute returns
 * normally.
 */
package com.calvodex.wsmfw.apf.discovery.sync;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class APFDiscoveryDataSyncTask extends TaskEngineTask {

    private static final Logger LOGGER = Logger.getLogger("APFLogger");

    @Override
    public void execute(long jobId) throws Exception {
        try {
            // Both inputs are cast to String. A value of another type throws ClassCastException,
            // which the catch below handles.
            Long appConfigId = Long.valueOf((String) defaultInputs.get("APP_CONFIG_ID"));
            JSONArray selectedObjects = new JSONArray((String) defaultInputs.get("SELECTED_OBJECTS"));
            APFObjectSyncHandler.initiateAzureSyncObjects(appConfigId, JSONUtil.toLongList(selectedObjects));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while execute syncNow :: " + e);
        }
    }
}
