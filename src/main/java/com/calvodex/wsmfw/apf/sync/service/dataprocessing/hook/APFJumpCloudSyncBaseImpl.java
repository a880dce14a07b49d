/*
 * Maps payload flags onto account-state columns of a discovery row, where later steps can
 * overwrite earlier ones, and fills MFA and lock defaults on creation.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import org.json.JSONObject;

public class APFJumpCloudSyncBaseImpl extends APFSyncBaseImpl {
    @Override
    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject,  String mgmtOperation) throws Exception {
        if (dataAsJSONObject.has("status")){
            // A boolean status maps to ACTIVATED or SUSPENDED, but a state value handled below
            // overwrites USER_STATE.
            discoveryRow.set("USER_STATE", dataAsJSONObject.getBoolean("status") ? "ACTIVATED" : "SUSPENDED");
        }
        if(dataAsJSONObject.optBoolean("unlock_account")) {
            discoveryRow.set("ACCOUNT_LOCKED", false);
            discoveryRow.set("ACCOUNT_LOCKED_DATE", null);
        }
        if(dataAsJSONObject.optBoolean("expire_password")) {
            discoveryRow.set("PASSWORD_NEVER_EXPIRES", false);
            discoveryRow.set("PASSWORD_EXPIRED", true);
            discoveryRow.set("PASSWORD_EXPIRE_DATE", System.currentTimeMillis());
        }
        // STATUS is true only when state is exactly ACTIVATED; on creation without a state, STATUS
        // is false and USER_STATE becomes STAGED.
        if (mgmtOperation.equals("CREATION") || dataAsJSONObject.has("state")){
            discoveryRow.set("STATUS", dataAsJSONObject.optString("state", "").equals("ACTIVATED"));
            discoveryRow.set("USER_STATE",dataAsJSONObject.optString("state", "STAGED"));
        }
        if (!mgmtOperation.equals("CREATION")) {
            // Runs after the expire_password step, so when both flags are true on an update,
            // PASSWORD_EXPIRED ends false and the expire date ends null.
            if (dataAsJSONObject.optBoolean("password_never_expires")) {
                discoveryRow.set("PASSWORD_EXPIRED", false);
                discoveryRow.set("PASSWORD_EXPIRE_DATE", null);
            }
        }
        if(mgmtOperation.equals("CREATION")) {
            discoveryRow.set("ACCOUNT_LOCKED", false);
            discoveryRow.set("MFA_TOTP_STATUS", "NOT_ENROLLED");
            discoveryRow.set("MFA_WEB_AUTH_STATUS", "NOT_ENROLLED");
            discoveryRow.set("MFA_PUSH_STATUS", "NOT_ENROLLED");
            discoveryRow.set("MFA_OVERALL_STATUS", "NOT_ENROLLED");
        }
    }
}
