/*
 * Overrides only the additional-attributes hook: on creation, copies idMember from the payload
 * into ID_MEMBER when the key is present. Every other operation, and a payload without the key,
 * leave the row unchanged.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import org.json.JSONObject;

public class APFTrelloSyncBaseImpl extends APFSyncBaseImpl {
    @Override
    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject, String mgmtOperation) throws Exception {
        if (mgmtOperation.equals("CREATION")) {
            if (dataAsJSONObject.has("idMember")) {
                discoveryRow.set("ID_MEMBER", dataAsJSONObject.getString("idMember"));
            }
        }
    }
}
