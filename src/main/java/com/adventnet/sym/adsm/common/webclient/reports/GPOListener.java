/*
 * Base GPO report listener that searches the domain for all group policy container objects and
 * streams them to the listener. Subclasses reuse its attribute handling and override doAction or
 * the description.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.logging.Level;

public class GPOListener extends SingleContainerListener
{

	/**
	 * mgmtIds holds four entries, which subclasses may partly overwrite.
	 */
	public GPOListener()
	{

		mgmtIds = new int[] { 6031, 6028, 6021, 6028 };

	}
	
	@Override
	public Long getCategoryId()
	{
		Long categoryId = new Long(-1L);
		return categoryId;
	
	}
	
	/**
	 * GPO rows are identified by objectGUID, so objectSID is taken out.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		attributeList.remove("objectSID");
		attributeList.add("objectGUID");
	}

	/**
	 * Appends nTSecurityDescriptor to the caller's list in place before the search.
	 */
	protected void doAction( String domainName , Long loginId, String objectGuids, ArrayList attributeList, NativeListener listener ) throws Exception {
		reportLogger.log( Level.INFO, "All GPO Report : attributeList :"+attributeList );
		
		attributeList.add("nTSecurityDescriptor");
		
		String searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer))";
		ADHandlerGPO.getGPOsWithListener(domainName, loginId, searchQuery, attributeList, listener);
		
	}
	
}
