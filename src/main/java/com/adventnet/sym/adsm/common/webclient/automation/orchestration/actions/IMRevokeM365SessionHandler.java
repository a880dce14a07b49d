/*
 * Disconnects all Microsoft 365 sessions of the target user as an orchestration block, passing the
 * user's object id, GUID and tenant to DeleteUtil. The returned resource key becomes the status
 * message, and windUp(status) runs on every path, including after either exception handler.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMRevokeM365SessionHandler extends IMM365BlockAction {
    @Override
    public void execute(HashMap input, Properties status) {
        try {
            initialize(input, status);
            reportID = ReportsUtil.REVOKE_O365_SESSIONS;
            executionStatusMsg = DeleteUtil.disconnectO365Sessions(o365UserObjectId, objectGUID, tenantId);
            // Only an exact match with the success key marks the block done; any other key is
            // reported as it is.
            if(executionStatusMsg.equals("admp.admin.custom_settgs.dis_policy.revoke_o365_sessions_success")) {
                executionStatus = 2;
            }
            sIMFLogger.log(
                Level.INFO,
                "Revoke all Microsoft 365 sessions - Status Message: {0}",
                executionStatusMsg
            );
        } catch(LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch(Exception ex) {
            // Any non-localized exception reports a fixed generic error key instead of its own
            // message.
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(status);
    }
}
