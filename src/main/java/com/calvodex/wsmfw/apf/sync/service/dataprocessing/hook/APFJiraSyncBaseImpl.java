/*
 * On creation only, sets DISPLAY_NAME and IS_ACTIVE for a new user, with active defaulting to
 * true.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import org.json.JSONObject;

public class APFJiraSyncBaseImpl extends APFSyncBaseImpl {

    @Override
    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject, String mgmtOperation) throws Exception {
        if (mgmtOperation.equals("CREATION")) {
            // The fallback argument is evaluated before optString runs, so emailAddress must be
            // present even when displayName is given, or getString throws; without displayName,
            // the text before the first '@' is used.
            discoveryRow.set("DISPLAY_NAME", dataAsJSONObject.optString("displayName", dataAsJSONObject.getString("emailAddress").split("@")[0]));
            discoveryRow.set("IS_ACTIVE", dataAsJSONObject.optBoolean("active", true));
        }
    }
}
