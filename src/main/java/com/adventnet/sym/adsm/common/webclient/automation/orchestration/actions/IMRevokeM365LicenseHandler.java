/*
 * Revokes the Microsoft 365 licenses of the workflow's target user as an orchestration block.
 * execute reads the block input through initialize, finds the domain id for tenantId, calls the
 * REST executor and keeps the text it returns as the status message. A successful result also adds
 * a licenses audit attribute. Every path, including both exception handlers, ends in
 * windUp(status), which reports the outcome.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.o365.M365RestApiExecutor;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMRevokeM365LicenseHandler extends IMM365BlockAction {
    @Override
    public void execute(HashMap input, Properties status) {
        try {
            initialize(input, status);
            reportID = ReportsUtil.REVOKE_O365_LICENSE;
            long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
            executionStatusMsg = M365RestApiExecutor.revokeLicense(o365UserObjectId, waadDomainId);
            // Success is judged by whether the returned text contains the localized success
            // string, so any other wording leaves executionStatus unchanged and adds no audit
            // attribute.
            if (executionStatusMsg.contains(rb.getString("o365.mgmt.common.success"))) {
                executionStatus = 2;
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.reports.o365.Licenses"));
                auditProp.put("ATTRIB_VALUE", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lic_mgmt_revoke_all"));
                auditAttributesList.add(auditProp);
            }
            sIMFLogger.log(
                Level.INFO,
                "Revoke Microsoft 365 user license - Status Message: {0}",
                executionStatusMsg
            );
        } catch(LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch(Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(status);
    }
}
