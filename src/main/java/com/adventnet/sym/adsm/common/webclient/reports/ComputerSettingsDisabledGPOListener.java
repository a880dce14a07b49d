/*
 * Lists GPOs whose computer settings are disabled. doAction runs an LDAP search for group policy
 * containers through ADHandlerGPO.getGPOsWithListener, and the security descriptor is requested
 * along with the caller's attributes.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

public class ComputerSettingsDisabledGPOListener extends GPOListener {
    
    public void getDescription(Object[] args) {
        desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.comp_setgs_disabled.reportdesc_comp_setgs_disabled_gpos_of_the_domains"), args);
    }
    
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
        reportLogger.log(Level.INFO, "Computer Settings Disabled GPOs Report : attributeList :"+attributeList);
        // Matches objects that are group policy containers by both category and class and whose
        // flags attribute equals 2 or 3.
        String searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(|(flags=3)(flags=2)))";
        // Appended to the caller's list with no check for an existing entry, so reusing the same
        // list adds it again on each call.
        attributeList.add("nTSecurityDescriptor");
        ADHandlerGPO.getGPOsWithListener(domainName, loginId, searchQuery, attributeList, listener);
    }
}
