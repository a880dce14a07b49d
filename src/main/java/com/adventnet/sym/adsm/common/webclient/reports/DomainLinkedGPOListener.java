/*
 * Lists GPOs linked at the domain level. The description is formatted from a resource key with the
 * domains passed in. The search goes through ADHandlerGPO and uses only the domain, login and
 * attributes, not the container DN.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

public class DomainLinkedGPOListener extends GPOListener {

	@Override
	public void getDescription(Object[] args) {
		desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.domain_linked.reportdesc_domain_linked_gpos_of_the_domains"),args);
	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		reportLogger.log(Level.INFO,"GPOSS : attributeList :"+attributeList);
		ADHandlerGPO.getDomainLinkedGPOs(domainName, loginId, attributeList, listener);
	}
}
