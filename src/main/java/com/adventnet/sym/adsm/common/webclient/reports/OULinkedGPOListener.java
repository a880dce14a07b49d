/*
 * Report listener that builds its description from a resource-bundle message and, when run, passes
 * the domain, login id and attribute list to ADHandlerGPO.getOULinkedGPOs, which delivers results
 * through the given NativeListener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

public class OULinkedGPOListener extends GPOListener
{
	
	@Override
	public void getDescription(Object[] args)
	{
		// MessageFormat fills the message's placeholders from args in order, so the caller's array
		// has to line up with them.
		desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.ou_linked.reportdesc_ou_linked_gpos_of_the_domains"),args);
	}
	
	protected void doAction(String domainName, Long loginId, String distinguishedName,ArrayList attributeList,NativeListener listener)throws Exception
	{
		reportLogger.log(Level.INFO, "GPOSS : attributeList :" + attributeList);
		ADHandlerGPO.getOULinkedGPOs(domainName,loginId,attributeList,listener);
	}
}
