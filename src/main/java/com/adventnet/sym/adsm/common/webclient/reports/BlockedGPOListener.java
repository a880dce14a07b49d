/*
 * Reports the containers that block GPO inheritance. doAction logs the requested attributes and
 * hands them, with the listener, to ADHandlerGPO.getGPOBlockedInheritanceContainers.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

public class BlockedGPOListener extends GPOListener {

    public void getDescription(Object[] args) {
        // Stores in the inherited desc field the localized template, with args filled into its
        // MessageFormat placeholders.
        desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.gpo_blocked.reportdesc_blocked_gpos_of_the_domains"), args);
    }

    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
        reportLogger.log(Level.INFO, "GPOSS : attributeList :"+attributeList);
        // distinguishedName is not forwarded, so the query is scoped by the domain alone.
        ADHandlerGPO.getGPOBlockedInheritanceContainers(domainName, loginId, attributeList, listener);
    }

}
